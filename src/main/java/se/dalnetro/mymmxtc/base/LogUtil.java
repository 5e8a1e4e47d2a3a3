/*
 * Captures recent app log output to a file and offers it by email. sendLog dumps logcat into a
 * timestamped file under the app's external files directory, waits for it to finish, and opens a
 * mail app with the file attached. The path is kept in a static field so deleteLastLogFile can
 * remove that file afterwards.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {

    /**
     * Passed to startActivityForResult so the calling activity can recognise the result coming
     * back from the mail screen.
     */
    public static final int EMAIL_INTENT_REQUEST_CODE = 777;

    private static String lastFileLocation;

    public static void sendLog(Activity activity) {
        try {
            String currentDateTimeString = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
            // The name follows the pattern yyyyMMdd_HHmmss_log.txt, so each call writes a new file
            // and replaces the remembered path.
            lastFileLocation = myMMXtcApplication.getContext().getExternalFilesDir(null) + File.separator + currentDateTimeString + "_log" + ".txt";

            // -d dumps and exits, -t 1000 keeps the last 1000 lines, -v time prefixes timestamps,
            // and -f writes to the file; the mail app opens once it is written.
            Runtime.getRuntime().exec("logcat -d -t 1000 -v time -f " + lastFileLocation + " myMMXtc:V").waitFor();
            openMailApp(activity, lastFileLocation);
        } catch (Exception e) {
            Log.w("myMMXtc", "Caught exception saving log to file: ", e);
        }

    }

    private static void openMailApp(Activity activity, String fileLocation) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "logs@mail.example", null));
        i.putExtra(Intent.EXTRA_SUBJECT, "AndroidLog from " + Core.getInstance().getDisplaySipAddress());
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileLocation));
        try {
            activity.startActivityForResult(i, EMAIL_INTENT_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            Log.w("myMMXtc", "Caught exception sending mail with log ", ex);
        }
    }


    public static void deleteLastLogFile() {
        try {
            // If sendLog has not stored a path yet, the null path throws here and the exception is
            // only logged.
            File f = new File(getLastFileLocation());
            f.delete();
        } catch (Exception e) {
            Log.w("myMMXtc", "Caught exception removing last log file: ", e);
        }
    }

    private static String getLastFileLocation() {
        return lastFileLocation;
    }
}
