/*
 * Click listener that disables the clicked view, then after 100 ms runs onClicked on the Core UI
 * handler and re-enables the view.
 */
package se.dalnetro.mymmxtc.base;

import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public abstract class MMXClickListener implements View.OnClickListener {
    private View v;

    @Override
    public void onClick(View v) {
        this.v = v;
        this.v.setClickable(false);

        // Re-enable the view after a short delay to block repeated clicks
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Core.getInstance().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // onClicked runs here rather than at the click itself, so the action is
                        // also delayed by 100 ms and happens on the UI thread.
                        onClicked();
                        MMXClickListener.this.v.setClickable(true);
                    }
                });
            }
        }, 100);
    }

    public abstract void onClicked();
}
