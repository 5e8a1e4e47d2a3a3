/*
 * A layout that inflates the dialer layout into itself and can hide or show its menu section.
 */
package se.dalnetro.mymmxtc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import se.dalnetro.mymmxtc.R;

public class Dialer extends LinearLayout {

    public Dialer(Context context) {
        super(context);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ui_dialer, this);
        // Inflating children into this view from code does not call this view's own
        // onFinishInflate, so it is called here explicitly.
        onFinishInflate();
    }

    public Dialer(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ui_dialer, this);
        onFinishInflate();
    }

    public void hideMenu() {
        View menu = findViewById(R.id.ui_dialer_menu);
        // GONE also removes the menu's space from the layout, not only its drawing.
        menu.setVisibility(View.GONE);
    }

    public void showMenu() {
        View menu = findViewById(R.id.ui_dialer_menu);
        menu.setVisibility(View.VISIBLE);
    }

}
