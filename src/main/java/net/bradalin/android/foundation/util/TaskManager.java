package net.bradalin.android.foundation.util;

import java.util.ArrayList;
import java.util.List;

/** The tasks an activity or the app has running; a task removes itself when done. */
public class TaskManager {
    /**
     * Holding the tasks keeps them referenced while they run.
     */
    private final List<BradalinTask<?, ?>> tasks = new ArrayList<>();

    /**
     * Synchronized because tasks may add or remove themselves from other threads. The task is
     * returned so that the call can be chained.
     */
    public synchronized <T extends BradalinTask<?, ?>> T add(T task) {
        tasks.add(task);
        return task;
    }

    public synchronized void remove(BradalinTask<?, ?> task) {
        tasks.remove(task);
    }
}
