package net.bradalin.android.foundation.tasks;

/** Told, on the main thread, how a DataTask goes. */
public interface StateObserver<T> {
    void onRunning();

    /**
     * data is whatever work returned, null included.
     */
    void onDone(T data);

    void onError(Exception error);
}
