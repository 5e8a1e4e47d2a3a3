// Stands in for Google Play services' com.google.android.gms.wearable.Node: a connected wearable.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
