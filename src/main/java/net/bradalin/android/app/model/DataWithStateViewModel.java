/*
 * Keeps a subclass's data in a LiveData that carries the state of its loading along with it.
 * Subclasses implement update() and report through postRunning, postDone and postError, while
 * observers read from getData().
 */
package net.bradalin.android.app.model;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.tasks.DataWithState;

/** A view model whose data comes with the state of its loading; update() loads it again. */
public abstract class DataWithStateViewModel<T> extends AndroidViewModel {
    protected final BradalinApp app;
    protected final StateData<T> data = new StateData<>();

    public DataWithStateViewModel(Application application) {
        super(application);
        // The cast requires the application to be a BradalinApp; any other application throws a
        // ClassCastException here.
        app = (BradalinApp) application;
    }

    public LiveData<DataWithState<T>> getData() {
        return data;
    }

    public abstract void update();

    /** Set at once on the main thread, posted to it from any other. */
    public static class StateData<T> extends MutableLiveData<DataWithState<T>> {
        void post(DataWithState<T> value) {
            // On the main thread setValue delivers at once. From any other thread postValue hands
            // the value to the main thread, where several posts made before it runs arrive as the
            // last one only.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                setValue(value);
            } else {
                postValue(value);
            }
        }

        public void postDone(T data) {
            // Done carries the data and no error, error carries only the exception, and running
            // carries neither.
            post(new DataWithState<T>(DataWithState.State.STATE_DONE, data, null));
        }

        public void postError(Exception e) {
            post(new DataWithState<T>(DataWithState.State.STATE_ERROR, null, e));
        }

        public void postRunning() {
            post(new DataWithState<T>(DataWithState.State.STATE_RUNNING, null, null));
        }
    }
}
