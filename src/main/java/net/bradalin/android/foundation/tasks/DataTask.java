/*
 * Runs work() on AsyncTask's shared thread pool and publishes how it goes through LiveData, which
 * observe() turns into calls on a StateObserver. execute() sets the running state at once with
 * setValue, so it must be called on the main thread; the worker then posts either the result or
 * the exception that work() threw. LiveData keeps the last value, so an observer added after the
 * work ended still gets the final state once its owner is started.
 */
package net.bradalin.android.foundation.tasks;

import android.os.AsyncTask;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * Work done in the background, whose state is delivered to an observer while its lifecycle owner
 * is started.
 */
public abstract class DataTask<T> {
    private final MutableLiveData<DataWithState<T>> data = new MutableLiveData<>();

    protected abstract T work() throws Exception;

    public DataTask<T> observe(LifecycleOwner owner, final StateObserver<T> observer) {
        data.observe(owner, new Observer<DataWithState<T>>() {
            @Override
            public void onChanged(DataWithState<T> d) {
                switch (d.getState()) {
                    case STATE_RUNNING:
                        observer.onRunning();
                        break;
                    case STATE_DONE:
                        observer.onDone(d.getData());
                        break;
                    // STATE_ERROR, the only state left, lands here and passes the stored
                    // exception.
                    default:
                        observer.onError(d.getError());
                }
            }
        });
        return this;
    }

    public void execute() {
        data.setValue(new DataWithState<T>(DataWithState.State.STATE_RUNNING, null, null));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // work() runs inside postValue's argument, so an exception from it skips this
                    // post and goes to the error post below.
                    data.postValue(new DataWithState<T>(DataWithState.State.STATE_DONE, work(), null));
                } catch (Exception e) {
                    data.postValue(new DataWithState<T>(DataWithState.State.STATE_ERROR, null, e));
                }
            }
        });
    }
}
