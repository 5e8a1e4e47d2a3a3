/*
 * Receives the color chosen when the picker's select button is pressed.
 */
package se.dalnetro.mymmxtc.ui;

public abstract class ColorPickerCallback {

    public abstract void colorSelected(int color);

}
