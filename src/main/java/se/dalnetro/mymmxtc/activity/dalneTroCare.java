/*
 * Invisible entry point that carries out one request named by the launching intent's request extra
 * and then finishes. Requests can set the start tab, dump the log, place a call, or return contact
 * and user data to the caller through setResult. No request runs when there is no core or
 * Core.isExited() is true, but the activity still finishes at once.
 */
package se.dalnetro.mymmxtc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.List;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.ImageList;

public class dalneTroCare extends CallBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Core core = getCore();
		if (core != null && !Core.isExited()) {
			onActiveEvent(core, getIntent(), false);
		}
		
		// finish runs after onActiveEvent, so any result set there is delivered to the caller.
		finish();
	}
	
	/**
	 * Starts cls from the core's UI handler and then finishes; a flags value of -1 leaves the
	 * intent's default flags.
	 */
	private void enterAcitivty(final Class<?> cls, final int flags) {
		getCore().getUiHandler().post(new Runnable(){
			@Override
			public void run(){
				Intent intent = new Intent().setClass(dalneTroCare.this, cls);

				if (flags != -1)
					intent.setFlags(flags);
				
				startActivity(intent);
				
				finish();
			}
		});
	}
	
	/**
	 * Records the error code on the core, then opens LoginActivity through enterAcitivty with
	 * default flags.
	 */
	private void enterLogin(int error) {
		getCore().setLoginError(error);
		
		enterAcitivty(LoginActivity.class, -1);
	}
	
	/**
	 * Returns early without setting a result when the extras or the request string are missing.
	 * Request names match case-insensitively, and any other name does nothing.
	 */
	private void onActiveEvent(Core core, Intent intent, boolean enterMainMenu) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			Log.d("myMMXtc", "dalneTroCare onActiveEvent: invalid extras (null)");
			return;
		}
		
		String request = bundle.getString("request");
		if (request == null) {
			Log.d("myMMXtc", "dalneTroCare onActiveEvent: invalid request (null)");
			return;
		}
		
		Log.d("myMMXtc", "executing request: " + request);
		
		if (request.equalsIgnoreCase("activity")) {
			
			String target = bundle.getString("target");
			
			onRequestActivity(core, target, enterMainMenu);
			
		} else if (request.equalsIgnoreCase("logdump")) {
			core.dumpLog("_dump");
			
		} else if (request.equalsIgnoreCase("call")) {
			String address = bundle.getString("address");
			// The address is null when the extra is absent; it is passed unchanged to the
			// inherited call.
			call(address);
			
		} else if (request.equalsIgnoreCase("getContacts")) {
			
			int count = 0;
			
			Intent result = new Intent();
			List<ContactItem> contacts = core.getContactsList();
			// A null contacts list reports a count of 0 instead of failing.
			count += (contacts != null) ? contacts.size() : 0;
			result.putExtra("count", count);
			setResult(Activity.RESULT_OK, result);
			
		} else if (request.equalsIgnoreCase("getContact")) {
			
			int index = bundle.getInt("index");
			List<ContactItem> contacts = core.getContactsList();
			// For a null list or an out-of-range index no result is set, so the caller receives
			// the default canceled result.
			if (contacts == null || index < 0 || index >= contacts.size()) {
				return;
			}
			
			ContactItem item = contacts.get(index);
			
			Intent result = new Intent();
			// info is one string with the display name and SIP address joined by a comma.
			result.putExtra("info", item.getDisplayName() + "," + item.getSipAddress());
			
			Bitmap icon = ImageList.getImage(item.getImageUrl());
			// A contact without a cached image falls back to the bundled default drawable; the
			// bitmap is then PNG-encoded into a byte array for the icon extra.
			if (icon == null)
				icon = BitmapFactory.decodeResource(getResources(), R.drawable.contact_default);
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			icon.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, blob);
			byte[] icon_array = blob.toByteArray();
			result.putExtra("icon", icon_array);
			
			setResult(Activity.RESULT_OK, result);
			
		} else if (request.equalsIgnoreCase("getUserInfo")) {
			
			Intent result = new Intent();
			result.putExtra("username", core.getUsername());
			result.putExtra("sip", core.getDisplaySipAddress());
			result.putExtra("displayname", core.getDisplayAddress());
			setResult(Activity.RESULT_OK, result);
			
		} else if (request.equalsIgnoreCase("sensor_data")) {
			
			int pulse = bundle.getInt("pulse");
			int spo2 = bundle.getInt("spo2");
			
			// Values are sent only while canCall is false. For example, pulse 72 and spo2 98 go
			// out as the text "[DEMO] 72 98" followed by a newline, and missing extras read as 0.
			if (core.canCall() == false) {
				Log.d("myMMXtc", "-- demo sending sensor data: " + pulse + ", " + spo2);
				getCore().sendText("[DEMO] " + pulse + " " + spo2 + "\n", 0);
			}
			
		}
	}
	
	private void onRequestActivity(Core core, String target, boolean enterMainMenu) {
		if (target == null) {
			Log.d("myMMXtc", "dalneTroCare onRequestActivity: invalid target (null)");
			return;
		}
		
		// Target contacts sets desired start tab 1, which getStartupTabIndex maps to the contacts
		// tab; other targets leave the start tab unchanged. onCreate passes enterMainMenu as
		// false, so no activity is opened from there.
		if (target.equalsIgnoreCase("contacts"))
			core.setDesiredStartTab(1);
		
		if (enterMainMenu)
			enterAcitivty(MainMenuActivity.class, -1);
		
	}
	
}
