/*
 * Tracks connectivity and tells the ConnectionManager when the active network is lost or replaced.
 * Every connectivity broadcast runs updateNetworkStatus, which records whether a network is
 * connected, reports Wi-Fi versus other to Core, and compares the network name with the stored
 * one. The first connected update after construction only records the name. Later name changes
 * call onNetworkChanged, and every update without a connection calls onNetworkLost.
 */
package se.dalnetro.mymmxtc.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class NetworkManager extends BroadcastReceiver
{
    private boolean isConnected;
    private boolean isPastStartup;
    private String currentNetwork;

    private ConnectionManager connectionManager;
    private ConnectivityManager connectivityManager;

    public NetworkManager(ConnectionManager connectionManager, Context context)
    {
        this.connectionManager = connectionManager;
        isConnected = false;
        isPastStartup = false;
    }

    public boolean isConnected()
    {
        return isConnected;
    }

    public String getCurrentNetworkName()
    {
        return currentNetwork;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        updateNetworkStatus(context);
    }

    public void updateNetworkStatus(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectivityManager == null)
        {
            Log.d("myMMXtc", "unable to retreive CONNECTIVITY_SERVICE");
            return;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        isConnected = networkInfo != null && networkInfo.isConnected();

        if (isConnected)
        {
            Core.getInstance().setNetworkType(getIsWifi(networkInfo));
            Log.d("myMMXtc", "--- network changed, network: " + networkInfo.getExtraInfo());
        }
        else
        {
            // Replacing the stored name with this marker means that reconnecting to the previous
            // network does not match it, so that reconnection counts as a change.
            currentNetwork = "mmx__lostNetwork__mmx";
            Log.d("myMMXtc", "--- network lost");
        }

        if (isConnected)
        {
            String newNetwork = getNetworkName(context, networkInfo);

            if (currentNetwork != null && currentNetwork.equals(newNetwork))
            {
                Log.d("myMMXtc", "--- network already on this network");
                return;
            }

            currentNetwork = newNetwork;

            // Skipped on the first connected update, which only records the initial network.
            if(isPastStartup)
                connectionManager.onNetworkChanged();
            isPastStartup = true;
        }
        else
            connectionManager.onNetworkLost();
    }

    private String getNetworkName(Context context, NetworkInfo networkInfo)
    {
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Wi-Fi networks are identified by SSID; other network types by the NetworkInfo extra
            // info.
            return wifiInfo.getSSID();
        }

        return networkInfo.getExtraInfo();
    }


    private boolean getIsWifi(NetworkInfo networkInfo)
    {
        return (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
