/*
 * Callback that reports only whether a finished task succeeded.
 */
package nl.telvavo.android.utilities;

public interface AsyncTaskCompleteListener<T> {
    public void onTaskComplete(Boolean success);
}
