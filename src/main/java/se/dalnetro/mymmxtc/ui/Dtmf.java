/*
 * A layout that inflates the DTMF layout into itself and hides or shows the view with id
 * ui_dialer_menu inside it.
 */
package se.dalnetro.mymmxtc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import se.dalnetro.mymmxtc.R;

public class Dtmf extends LinearLayout {

    public Dtmf(Context context) {
        super(context);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ui_dtmf, this);
        // Called explicitly because inflating children into this view from code does not call it.
        onFinishInflate();
    }

    public Dtmf(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ui_dtmf, this);
        onFinishInflate();
    }

    public void hideMenu() {
        View menu = findViewById(R.id.ui_dialer_menu);
        // GONE frees the menu's space in the layout, not only its drawing.
        menu.setVisibility(View.GONE);
    }

    public void showMenu() {
        View menu = findViewById(R.id.ui_dialer_menu);
        menu.setVisibility(View.VISIBLE);
    }

}
