/*
 * Compares the gray levels of a text color and its background color.
 */
package se.dalnetro.mymmxtc.base;

public class Util {

    public static int textColorNeedsToChange(int textColor, int backgroundColor) {
        int bg = getColorGrayScale(backgroundColor);
        int text = getColorGrayScale(textColor);
        int correctionValue = bg - text;
        int correction = 0;
        // Levels more than 30 apart return 0, meaning no change.
        if (Math.abs(correctionValue) > 30) {
            return correction;
        }
        // Example: bg 100 and text 90 give 10, so -1; bg 20 with text 10 flips -1 to 1, and bg 230
        // with text 240 flips 1 to -1.
        correction = correctionValue >= 0 ? -1 : 1;
        if (correction == -1 && bg <= 30) {
            correction = 1;
        }
        else if (correction == 1 && bg >= 225) {
            correction = -1;
        }
        return correction;
    }
    public static int getColorGrayScale(int color) {
        // the mean of the red, green and blue bytes; alpha is not taken into account
        return (((color >> 16) & 0xFF) + ((color >> 8) & 0xFF) + (color & 0xFF)) / 3;
    }
}
