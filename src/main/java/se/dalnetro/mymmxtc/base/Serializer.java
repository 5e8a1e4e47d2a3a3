/*
 * Low-level helpers for the length-prefixed file format that Preferences uses: reading a 4-byte
 * size, and turning an object into bytes and back with Java object streams.
 */
package se.dalnetro.mymmxtc.base;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

public class Serializer {

    protected static int getBufferElementSize(FileInputStream in) {
        byte[] buffer = new byte[4];
        try {
            // If the read fails the buffer stays zeroed and 0 is returned; bytes 00 00 00 05
            // decode big-endian as 5.
            in.read(buffer);
        }
        catch (IOException e) {
            Log.d("myMMXtc", "failed to read buffer element size", e);
        }
        return ByteBuffer.wrap(buffer).getInt();
    }



    protected static Object fromBytes(byte[] bytes) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois;
        Object object = null;
        try {
            ois = new ObjectInputStream(bais);
            object = ois.readObject();
        } catch (Exception e) {
            Log.d("myMMXtc","Serializer, fromBytes error",e);
        }
        return object;
    }
    protected static byte[] toBytes(Object object) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutput out = new ObjectOutputStream(baos);
            out.writeObject(object);
        } catch (IOException e) {
            // On failure the bytes written so far are still returned, possibly none.
            Log.d("myMMXtc", "Serializer, getBytes error", e);
        }
        return baos.toByteArray();
    }
}
