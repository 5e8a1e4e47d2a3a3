/*
 * Base for the app's XML-RPC tasks: subclasses override doInBackground, build a client with
 * createClient and send getDefaultParameters as the call arguments.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import de.timroes.axmlrpc.XMLRPCClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import se.fennozo.mmx.util.Encrypt;
import se.dalnetro.mymmxtc.base.Core;

public class BaseAsyncTask extends AsyncTask<Void, Void, HashMap<?, ?>> {

    /**
     * Credentials, server domain and version are read from Core when the task is constructed, so
     * later changes do not reach an existing task.
     */
    private String username = Core.getInstance().getUsername();
    private String password = Core.getInstance().getPassword();
    private String xmlrpcDomain = Core.getInstance().getHttpDomain();
    private String versionName = Core.getInstance().getVersionName();

    protected HashMap<String, String> getDefaultParameters() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        try {
            parameters.put("username", Encrypt.encrypt(username));
            parameters.put("password", Encrypt.encrypt(password));
            parameters.put("version", versionName);
        } catch (Exception e) {
            Log.e("myMMXtc", "Failed to create default parameters for xml request: ", e);
        }
        return parameters;
    }

    protected XMLRPCClient createClient() throws MalformedURLException {
        // Untyped response values are read as strings; the timeout is twenty seconds.
        XMLRPCClient client = new XMLRPCClient(new URL("https://" + xmlrpcDomain + "/user-xmlrpc-interface/userInterface"), XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
        client.setTimeout(20);
        return client;
    }

    @Override
    protected HashMap<?, ?> doInBackground(Void... params) {
        return null;
    }
}
