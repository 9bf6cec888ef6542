package net.bradalin.android.foundation.util;

/** A BradalinTask that works for a context, such as the fragment that started it. */
public abstract class BradalinContextTask<C, P, R> extends BradalinTask<P, R> {
    /**
     * The context is held for as long as the task is.
     */
    private final C context;

    public BradalinContextTask(C context, IBradalinActivity activity) {
        super(activity);
        this.context = context;
    }

    public BradalinContextTask(C context, TaskManager taskManager) {
        super(taskManager);
        this.context = context;
    }

    /**
     * The same object that was given when the task was made.
     */
    protected C contextEx() {
        return context;
    }
}
