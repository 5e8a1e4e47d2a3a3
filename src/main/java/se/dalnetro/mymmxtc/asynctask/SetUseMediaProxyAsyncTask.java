/*
 * Tells the server whether to use the media proxy and reports the outcome to callbacks that
 * subclasses supply. The background call adds the current SIP address only for non-legacy servers
 * and returns null on failure. onPostExecute calls connectionFailed when the stored cause is an
 * IOException and setUseMediaProxyResult(false) for other failures. Otherwise it reports true only
 * when the reply's result entry is "OK".
 */
package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import de.timroes.axmlrpc.XMLRPCClient;

import java.io.IOException;
import java.util.HashMap;

import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public abstract class SetUseMediaProxyAsyncTask extends BaseAsyncTask {
	
	private boolean enabled;
	/**
	 * Holds only the cause of a failed call, not the exception itself, and onPostExecute
	 * classifies failures by this cause alone.
	 */
	private Throwable cause = null;

	public abstract void setUseMediaProxyResult(boolean result);
	
	public abstract void connectionFailed();
	
	public SetUseMediaProxyAsyncTask(boolean enabled){
		this.enabled = enabled;
	}

	@Override
	protected HashMap<?, ?> doInBackground(Void... params) {
		try { 
			XMLRPCClient client = createClient();

			HashMap<String, String> parameters = getDefaultParameters();
			
			if(!myMMXtcApplication.isLegacyServer())
				parameters.put("currentSipAddress", Core.getInstance().getCurrentSipAddress());
			
			parameters.put("useMediaProxy", (enabled ? "1" : "0"));
			
			Log.d("myMMXtc", "SetUseMediaProxyAsyncTask: doInBackground");
			return (HashMap<?,?>)client.call("userInterface.setUseMediaProxy", parameters);
			
		} catch (Exception e) {
			cause = e.getCause();
			Log.w("myMMXtc","Caught exception when calling setUseMediaProxy: " + e.getMessage(), e);
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(HashMap<?, ?> result) {
		Log.d("myMMXtc", "SetUseMediaProxyAsyncTask: onPostExecute");
		if(result == null){
			if (cause instanceof IOException){
				connectionFailed();
			}
			else { 
				setUseMediaProxyResult(false);
			}
		}else{
			
			String responseString = (String)result.get("result");
			// Only the exact string "OK" counts as success; a reply of "ok" reports false.
			if(responseString.equals("OK")){
				setUseMediaProxyResult(true);
			}else{
				setUseMediaProxyResult(false);
			}
		}
		
		super.onPostExecute(result);
	}
}
