// Stands in for com.firebase.jobdispatcher.FirebaseJobDispatcher. With no Google Play services to hand jobs
// to, it keeps them by tag for this process and runs them on the main looper: the job's service (a new
// instance) gets onStartJob when the execution window opens, windowStart seconds after scheduling; a
// recurring job runs again every windowEnd seconds (one run in each window-long period), skipped while the
// last run is not finished. cancel(tag) removes the job.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseJobDispatcher {

    private static final Map<String, Scheduled> JOBS = new HashMap<String, Scheduled>();

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Never fails here, so it never throws the real dispatcher's ScheduleFailedException. */
    public void mustSchedule(Job job) {
        synchronized (JOBS) {
            Scheduled current = JOBS.get(job.tag);
            if (current != null) {
                if (!job.replaceCurrent) {
                    return;
                }
                current.handler.removeCallbacks(current);
            }
            Scheduled scheduled = new Scheduled(context, job);
            JOBS.put(job.tag, scheduled);
            scheduled.handler.postDelayed(scheduled, job.trigger.windowStart * 1000L);
        }
    }

    /** Returns 0, the real dispatcher's success code. */
    public int cancel(String tag) {
        synchronized (JOBS) {
            Scheduled scheduled = JOBS.remove(tag);
            if (scheduled != null) {
                scheduled.handler.removeCallbacks(scheduled);
            }
        }
        return 0;
    }

    private static final class Scheduled implements Runnable {

        final Handler handler = new Handler(Looper.getMainLooper());
        final Context context;
        final Job job;
        JobService lastRun;

        Scheduled(Context context, Job job) {
            this.context = context;
            this.job = job;
        }

        @Override
        public void run() {
            synchronized (JOBS) {
                if (JOBS.get(job.tag) != this) {
                    return;
                }
                if (job.recurring) {
                    handler.postDelayed(this, job.trigger.windowEnd * 1000L);
                } else {
                    JOBS.remove(job.tag);
                }
            }
            if (lastRun != null && lastRun.isRunning()) {
                return;
            }
            try {
                lastRun = job.service.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + job.service, e);
            }
            lastRun.run(context, job);
        }
    }
}
