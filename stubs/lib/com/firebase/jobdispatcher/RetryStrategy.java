// Stands in for com.firebase.jobdispatcher.RetryStrategy. The dispatcher stand-in never retries a run (the app
// finishes every run without asking for one), so the strategy is only a token.
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
