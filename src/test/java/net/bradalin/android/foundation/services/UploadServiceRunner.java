package net.bradalin.android.foundation.services;

import static net.bradalin.android.app.Fixture.waitFor;

import org.robolectric.Robolectric;

/** Runs the upload work that was enqueued, as its job would. */
public class UploadServiceRunner {
    public static void run() {
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        while (!RecordingJobScheduler.work.isEmpty()) {
            service.onHandleWork(RecordingJobScheduler.work.remove(0));
        }
        waitFor(() -> true);
    }
}
