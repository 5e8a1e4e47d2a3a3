// Stands in for Google Play services' com.google.android.gms.common.api.PendingResult: a result that is
// already there when the call returns.
package com.google.android.gms.common.api;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
