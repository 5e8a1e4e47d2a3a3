/*
 * Callback with empty success and failure hooks for subclasses to override.
 */
package se.dalnetro.mymmxtc.base;

public class NetworkTestListener
{
    public void onSuccess() {}
    public void onFailure() {}
}
