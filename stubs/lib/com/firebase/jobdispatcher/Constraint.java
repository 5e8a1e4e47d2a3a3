// Stands in for com.firebase.jobdispatcher.Constraint: the constraint the app names.
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
