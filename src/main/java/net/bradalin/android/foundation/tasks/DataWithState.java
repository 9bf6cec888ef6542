/*
 * One snapshot that DataTask hands its observer: the state, plus the data when done or the error
 * when failed, with the other left null by DataTask.
 */
package net.bradalin.android.foundation.tasks;

/** Data with the state of the work that gives it. */
public class DataWithState<T> {
    public enum State {
        STATE_RUNNING, STATE_DONE, STATE_ERROR
    }

    private final State state;
    private final T data;
    private final Exception error;

    public DataWithState(State state, T data, Exception error) {
        this.state = state;
        this.data = data;
        this.error = error;
    }

    public State getState() {
        return state;
    }

    public T getData() {
        return data;
    }

    public Exception getError() {
        return error;
    }
}
