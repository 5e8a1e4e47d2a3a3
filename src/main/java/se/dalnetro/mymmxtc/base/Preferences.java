/*
 * Keeps settings as text in a static in-memory map, with typed get and put overloads that store
 * booleans and integers in their string form. load fills the map from the private file
 * myMMXtcPreferences, and save writes the whole map back to it. The file holds a 4-byte big-endian
 * entry count, then for each entry the key and the value, each as a 4-byte length followed by that
 * many Java-serialized String bytes; save ends with one more 4-byte integer that load never reads.
 * Both use myMMXtcApplication.getContext, so the application's init must have run first.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Set;

public class Preferences extends Serializer {

    /**
     * Shared static state; load adds entries without clearing it, so an entry from the file
     * replaces an in-memory value with the same key.
     */
    static HashMap<String, String> values = new HashMap<String, String>();

    public static String get(String key, String defaultValue) {
        String value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    public static boolean get(String key, boolean defaultValue) {
        String value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Any text other than exactly "true", such as "TRUE" or "1", reads as false.
        return value.equals("true");
    }

    public static int get(String key, Integer defaultValue) {
        String value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static void put(String key, String value) {
        values.put(key, value);
    }

    public static void put(String key, boolean value) {
        values.put(key, "" + (value ? "true" : "false"));
    }

    public static void put(String key, Integer value) {
        // A null value is stored as the text "null", which get later fails to parse and answers
        // with defaultValue.
        values.put(key, "" + value);
    }

    private static String readString(FileInputStream in) throws IOException {
        // Reads the layout writeString produces: the 4-byte length, then that many bytes to
        // deserialize.
        int newSize = getBufferElementSize(in);
        byte[] buffer = new byte[newSize];
        in.read(buffer);
        return (String) fromBytes(buffer);
    }
    private static void writeString(FileOutputStream output, String value) throws IOException {
        byte[] buffer = toBytes(value);
        // ByteBuffer is big-endian by default, so a 300-byte payload gets the prefix 00 00 01 2C.
        byte[] sizeBuf = ByteBuffer.allocate(4).putInt(buffer.length).array();
        output.write(sizeBuf);
        output.write(buffer);
    }

    static void load() {
        FileInputStream in = null;
        try {
            Context context = myMMXtcApplication.getContext();
            if (context.getFilesDir().exists()) {
                in = context.openFileInput("myMMXtcPreferences");
                int size = getBufferElementSize(in);
                Log.d("myMMXtc", "preferences loading " + size + " items");
                // Each entry is read as key then value, the same order save writes them in.
                for (int i = 0; i < size; i++) {
                    String key = readString(in);
                    String value = readString(in);
                    put(key, value);
                }
            }
        }
        catch (FileNotFoundException e) {
            // On first run there is no file, so the map keeps its current contents.
            Log.d("myMMXtc", "file not found: " + e);
        }
        catch (Exception e) {
            Log.d("myMMXtc", "failed to load data", e);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

    }
    public static void save() {
        FileOutputStream out = null;
        try {
            Set<String> keys = values.keySet();
            out = myMMXtcApplication.getContext().openFileOutput("myMMXtcPreferences", Context.MODE_PRIVATE);
            // The count comes first so load knows how many pairs follow.
            byte[] sizeBuf = ByteBuffer.allocate(4).putInt(keys.size()).array();
            out.write(sizeBuf);
            for (String key : keys) {
                writeString(out, key);
                writeString(out, values.get(key));
            }
            sizeBuf = ByteBuffer.allocate(4).putInt(404).array();
            out.write(sizeBuf);
        }
        catch (Exception e) {
            Log.d("myMMXtc", "failed to save data: " + e.getMessage());
        }
        finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
