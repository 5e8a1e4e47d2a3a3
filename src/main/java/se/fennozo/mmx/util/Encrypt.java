/*
 * Encodes a string by adding an eight-entry key to each character, cycling through the key, and
 * writes each result as hexadecimal padded to at least three digits, so value 0x41 becomes "041".
 * decrypt reads the text back in three-digit groups, subtracts the key in the same order, keeps
 * the low eight bits and decodes them as ISO-8859-1.
 */
package se.fennozo.mmx.util;

public class Encrypt {

    public static String encrypt(String in) throws Exception {
        char[] key = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        char[] out = new char[in.length()];
        int ci = 0;
        for(int i=0; i<in.length(); i++) {
            out[i] = (char)(in.charAt(i) + key[ci++]);
            if(ci >= key.length) {
                ci=0;
            }
        }
        String o="";
        for(int i=0; i<out.length; i++) {
            String oc = Integer.toHexString(out[i]);
            if(oc.length() < 3) {
                oc = "0"+oc;
            }
            o += oc;
        }
        return o;
    }

    public static String decrypt(String in)
        throws Exception {
        int ci = 0;
        byte[] key = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        byte[] out = new byte[in.length()/3];
        for(int i=0; i<in.length(); i++) {
            int c = Integer.parseInt(in.substring(i,i+3),16);
            out[i>0?i/3:0] = (byte)(((byte)c) - key[ci++]);
            if(ci >= key.length) {
                ci=0;
            }
            i++;i++;
        }
        return new String(out,"ISO-8859-1");
    }

}
