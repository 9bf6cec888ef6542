package net.bradalin.android.foundation.util;

/** An activity that keeps the tasks it runs. */
public interface IBradalinActivity {
    /**
     * The tasks the activity runs are added here.
     */
    TaskManager tasks();
}
