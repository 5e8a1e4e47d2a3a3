/*
 * Finds the device's public IPv4 address by asking several plain-text lookup services in turn.
 * getExternalIp submits a new instance to a single-thread executor and blocks on its result, so
 * lookups from different callers run one at a time and each caller waits for the whole sequence.
 * call returns the first reply line that is a valid dotted address, or null when every service
 * fails.
 */
package se.dalnetro.mymmxtc.asynctask;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

public class GetExternalIpFuture implements Callable<String>
{
    private static final String[] urls = {
        "http://wtfismyip.com/text",
        "http://checkip.amazonaws.com/",
        "http://ipinfo.io/ip",
        "http://canihazip.com/s"
    };

    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    Pattern pattern = Pattern.compile("^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");


    @Override
    public String call() throws Exception {
                    /*
                 * Here we check all the possible IP resolver services sequentially. If one fails to give
                 * proper response we try the next and so on until one succeeds or we fail if all urls are
                 * bad.
                 */
        String lastResolvedIp = null;
        for (String ipServiceUrl : urls) {
            BufferedReader reader = null;
            try {
                Log.w("myMMXtc", "Get external ip from " + ipServiceUrl);
                URL url = new URL(ipServiceUrl);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setRequestMethod("GET");
                // Only the read is limited to five seconds; no connect timeout is set here.
                httpConnection.setReadTimeout(5000);
                httpConnection.connect();

                reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                // Only the first line of the body is examined.
                String resolvedIp = reader.readLine();
                if (resolvedIp != null && !resolvedIp.trim().isEmpty() && pattern.matcher(resolvedIp).matches()) {
                    Log.d("myMMXtc","Got IP " + resolvedIp);
                    lastResolvedIp = resolvedIp;
                    break;
                }
            } catch (Exception e) {
                // A failure from one service is logged and the loop moves on to the next url.
                Log.w("myMMXtc", "Caught exception reading stream from " + ipServiceUrl + ": " + e.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        return lastResolvedIp;
    }


    public static String getExternalIp() {
        Future<String> task = executor.submit(new GetExternalIpFuture());
        try {
            // Blocks the caller until call finishes; interruption or an exception from call yields
            // null, the same as when no address is found.
            return task.get();
        } catch (InterruptedException e) {
            Log.w("myMMXtc","Caught InterruptedException from future get " + e.getMessage());
        } catch (ExecutionException e) {
            Log.w("myMMXtc","Caught ExecutionException from future get " + e.getMessage());
        }
        return null;
    }
}
