// Stands in for com.firebase.jobdispatcher.GooglePlayDriver. There is no Google Play services to schedule
// with, so the driver only gives the dispatcher stand-in the context its job services run in.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }
}
