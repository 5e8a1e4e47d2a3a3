/*
 * Adds outgoing-call handling on top of BaseActivity, and the listener it installs turns the
 * Core's declined and answered events into callbacks that subclasses can override. call() checks
 * that a call is allowed, turns the dialled text into a SIP address, raises the matching contact's
 * call counter and starts CallingActivity for a result. abortCall ends the call through the Core
 * and then runs onCallAborted.
 */
package se.dalnetro.mymmxtc.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;

public class CallBaseActivity extends BaseActivity {

    private AlertDialog ringingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // Set in onCreate so BaseActivity.onResume can register it; subclasses receive only the
        // two outgoing-call events.
        listener = new CoreEventListener() {
            @Override
            public void onOutgoingCallDeclined(int statusCode) {
                CallBaseActivity.this.onCallDeclined(statusCode);
            }

            @Override
            public void onOutgoingCallAnswered() {
                CallBaseActivity.this.onCallAnswered( );
            }
        };
    }

    public void call(String address) {
        call( address, 0 );
    }

    public void call(String address, int messageNumber) {
        Core core = getCore( );
        // Each guard returns without side effects, so canCall is cleared only once the call will
        // actually start.
        if (!core.canCall( )) {
            Log.d("myMMXtc", "tried to call while already handling a call");
            return;
        }
        if (address == null || address.isEmpty( )) {
            Log.d("myMMXtc", "tried to call empty address");
            return;
        }
        if (Core.getInstance( ).getConnectionManager( ).isConnectionDown( )) {
            Log.d("myMMXtc", "Cannot make call when connection is down");
            return;
        }
        core.setCanCall( false );
        String prefix = core.getSipPrefix();

        // A quick-dial number is replaced by that contact's SIP address. Example: with prefix
        // "sip:" and a contact address "alice@host", the result is "sip:alice@host".
        int contact = Contacts.getContactWithQuickDialNumber( address );
        if (contact >= 0) {
            ContactItem ci = Contacts.getContact( contact );
            ci.setCallCounter( ci.getCallCounter( ) + 1 );
            address = ci.getSipAddress( );
            if (!address.startsWith( prefix )) {
                address = prefix + address;
            }
        } else {
            if (!address.startsWith( prefix )) {
                address = prefix + address;
            }
            // Otherwise a bare number gets the prefix and the Core domain: "1234" becomes prefix +
            // "1234@" + domain. If a contact has that full address, its counter is raised.
            if (!address.contains( "@" )) {
                address = address + "@" + Core.getInstance( ).getDomain( );
            }
            contact = Contacts.containsAddress( address );
            if (contact >= 0) {
                ContactItem ci = Contacts.getContact( contact );
                ci.setCallCounter( ci.getCallCounter( ) + 1 );
            }
        }

        Intent calling = new Intent( ).setClass(
            this, CallingActivity.class );
        calling.putExtra( "address", address );
        if (messageNumber > 0) {
            calling.putExtra( "messageNumber", messageNumber );
        }
        // Request code 100; the address and an optional positive message number travel as extras.
        startActivityForResult( calling, 100 );
    }

    /**
     * onCallAborted can be overridden by subclasses to perform actions when
     * the outgoing call has been aborted.
     */
    public void onCallAborted() {

    }

    /**
     * onCallDeclined can be overridden by subclasses to perform
     * actions when the outgoing call has been declined.
     *
     * @param statusCode : The status code received in the response
     */
    public void onCallDeclined(int statusCode) {

    }

    /**
     * onCallAnswered can be overridden by subclasses to perform
     * actions when the outgoing call has been answered.
     */
    public void onCallAnswered() {

    }


    public void abortCall() {
        Core.getInstance( ).terminateCall( );
        onCallAborted();
    }
}
