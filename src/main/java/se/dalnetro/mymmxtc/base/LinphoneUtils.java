/*
 * Copies raw resources from the app package into the app's private files directory.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LinphoneUtils {
    public static void copyIfNotExist(Context context, int resourceId, String target) throws IOException {
        File lFileToCopy = new File(target);
        // Existence is tested on the full target path, while the copy below is written under just
        // its file name in the private files directory.
        if (!lFileToCopy.exists()) {
            copyFromPackage(context, resourceId, lFileToCopy.getName());
        }
    }

    public static void copyFromPackage(Context context, int resourceId, String target) throws IOException {
        // MODE_PRIVATE replaces any existing file, and try-with-resources closes both streams even
        // when a read or write throws.
        try (FileOutputStream lOutputStream = context.openFileOutput(target, Context.MODE_PRIVATE);
                InputStream lInputStream = context.getResources().openRawResource(resourceId)) {
            int readByte;
            byte[] buff = new byte[8048];
            while ((readByte = lInputStream.read(buff)) != -1) {
                lOutputStream.write(buff, 0, readByte);
            }
            lOutputStream.flush();
        }
    }
}
