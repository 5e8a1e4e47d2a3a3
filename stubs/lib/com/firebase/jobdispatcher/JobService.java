// Stands in for com.firebase.jobdispatcher.JobService. A run lasts from onStartJob until it returns false or
// until jobFinished is called; while it lasts, the dispatcher stand-in starts no other run of the job.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    private volatile boolean running;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        running = false;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /** Called once on a new instance, on the main thread. */
    final void run(Context context, Job job) {
        attachBaseContext(context);
        running = true;
        if (!onStartJob(job)) {
            running = false;
        }
    }

    final boolean isRunning() {
        return running;
    }
}
