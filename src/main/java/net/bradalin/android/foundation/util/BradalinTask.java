package net.bradalin.android.foundation.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.bradalin.android.foundation.ui.MinimalProgressDialog;

/**
 * A background task for the Bradalin data layer.
 * When started from an activity, shows a progress dialog while
 * running; the result is delivered to {@link #onSuccess} or
 * {@link #onError} once the work is done.
 */
public abstract class BradalinTask<P, R> extends AsyncTask<P, Void, R> {
	private static final String TAG = BradalinTask.class.getName();

	protected Exception err;
	protected TaskManager taskManager;
	protected WeakReference<Activity> activityRef;
	protected MinimalProgressDialog progress;
	protected boolean showProgress;
	
	public BradalinTask(TaskManager taskManager) {
		this.taskManager = taskManager;
		this.activityRef = null;
	}
	
	/**
	 * Only this constructor sets showProgress, so tasks built from a TaskManager alone never show
	 * a dialog.
	 */
	public BradalinTask(IBradalinActivity activity) {
		this.err = null;
		this.taskManager = activity.tasks();
		// Weak reference, so a running task does not keep a finished activity alive.
		this.activityRef = new WeakReference<Activity>((Activity)activity);
		this.showProgress = true;
	}
	
	/**
	 * Called when the task starts processing. Should do whatever work
	 * is necessary to produce a value and then return the value. If
	 * there are any errors during the processing, no value should
	 * be returned (null) and the errors should be thrown by the method.
	 */
	protected abstract R doWork(P... params) throws Exception;
	/**
	 * Called when the task completes successfully. Is provided with
	 * the result of {@link #doWork}.
	 */
	protected abstract void onSuccess(R result);
	/**
	 * Called if there was an error during the processing of
	 * {@link #doWork}.
	 */
	protected abstract void onError(Exception error);

	/**
	 * Utility method for cleaning up. Not called by the
	 * task framework.
	 */
	public void cleanup() {}
	
	/**
	 * A wrapper around {@link #doWork} that does nothing if the task
	 * was canceled early and catches errors.
	 * @see #doWork
	 */
	@Override
	protected R doInBackground(P... params) {
		// Bail out if the task was cancelled before it started.
		if (isCancelled()) {
			return null;
		}
		R result = null;
		try {
			// Any exception is kept in err and reported on the main thread instead of escaping the
			// background thread.
			result = doWork(params);
		} catch (Exception e) {
			Log.d(TAG, "Task failed: " + this, e);
			err = e;
		}
		return result;
	}
	
	/**
	 * Initializes the progress dialog.
	 */
	@Override
	protected void onPreExecute() {
		if (activityRef != null && showProgress) {
			final Activity activity = activityRef.get();
			if (activity != null) {
				progress = new MinimalProgressDialog(activity) {
					
					@Override
					public void onBackPressed() {
						// Back cancels the task before passing the press on to the activity.
						BradalinTask.this.cancel();
						
						activity.onBackPressed();
					}
				};
				progress.show();
			}
		}
	}
	
	/**
	 * Called when the task completes. Cleans up and removes the task.
	 */
	@Override
	protected void onPostExecute(R result) {
		if (progress != null) {
			// Dismiss can throw if the activity window is already gone; the exception is ignored.
			try {
				progress.dismiss();
			} catch (Exception e) {}
			progress = null;
		}
		
		// If the task was canceled during processing forward an error.
		if (isCancelled()) {
			onError(null);
			return;
		}
		// A null result counts as failure even without an exception, so onError may get null.
		if (err != null || result == null) {
			try {
				onError(err);
			} catch (Exception e) {
				Log.w(TAG, "Failed to process error handler.", e);
			}
		} else {
			try {
				onSuccess(result);
			} catch (Exception e) {
				Log.w(TAG, "Failed to process success handler.", e);
			}
		}

		// Skipped on the cancelled path above; cancel() has already removed the task there.
		taskManager.remove(this);
	}
	
	/**
	 * Called when the task was canceled from outside some time after execute.
	 */
	@Override
	protected void onCancelled() {
		if (activityRef != null) {
			Activity activity = activityRef.get();
			// A finishing activity takes its dialog with it, so nothing is dismissed here.
			if (activity != null && activity.isFinishing()) {
				return;
			}
		}
		
		if (progress != null && progress.isShowing()) {
			try {
				progress.dismiss();
			} catch (Exception e) {}
			progress = null;
		}
	}
	
	/**
	 * Signal that the task should no longer be executed, does not
	 * forward any error or success.
	 */
	public void cancel() {
		// Removed first, so the manager stops tracking the task even if it is already running.
		taskManager.remove(this);
		cancel(true);
	}

}
