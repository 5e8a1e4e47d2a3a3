// Stands in for com.firebase.jobdispatcher.JobParameters: what a JobService is given for a run (the Job
// itself). The app only hands it on.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
