/*
 * Single callback run once the wearable API client has connected.
 */
package se.dalnetro.mymmxtc.androidwear;

interface AndroidWearAction {
    void run();
}
