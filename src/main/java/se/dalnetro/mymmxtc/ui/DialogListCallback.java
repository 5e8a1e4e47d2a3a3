/*
 * Receives the selected item indices from a DialogList when select is pressed.
 */
package se.dalnetro.mymmxtc.ui;

import java.util.List;

public abstract class DialogListCallback {

    public abstract void selected(List<Integer> selectedIndices);

}
