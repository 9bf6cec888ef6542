package net.bradalin.android.foundation.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

/**
 * A notification's cancel action: stops the job with the id, so that its running work sees that it
 * is stopped, and clears the job's progress notification.
 */
public class CancellationService extends IntentService {
    /**
     * The key is prefixed with the class name so that it can't clash with other extras.
     */
    private static final String EXTRA_JOB_ID = CancellationService.class.getName() + ".EXTRA_JOB_ID";

    public CancellationService() {
        super(CancellationService.class.getSimpleName());
    }

    public static Intent getCancellationIntent(Context ctx, int jobId) {
        return new Intent(ctx, CancellationService.class).putExtra(EXTRA_JOB_ID, jobId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without the extra gives -1.
        int jobId = intent.getIntExtra(EXTRA_JOB_ID, -1);

        // The job and its progress notification share one id, so this id must also be the
        // notification's.
        getSystemService(JobScheduler.class).cancel(jobId);
        getSystemService(NotificationManager.class).cancel(jobId);
    }
}
