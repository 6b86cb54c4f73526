package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.logging.AndroidLogger;

/**
 * Runs doInBackground on a new thread and delivers the outcome on the thread that called start2.
 * Delivery is skipped if the checker reports the caller gone.
 */
public abstract class AbstractAsyncTask {
	
	private Context context;
	
	private class WorkerRunnable implements Runnable {

		private Object result = null;
		private Exception error = null;
		private Object argument;

        private WorkerRunnable(Object argument) {
            this.argument = argument;
        }

        @Override
		public void run() {
			
			// Any exception is captured and passed to onError rather than escaping the thread.
			try {
				this.result = doInBackground(argument);
			}
			catch (Exception e) {
				this.error = e;
			}
			
			// If the checker fails here, nothing is posted: no callback runs, not even onFinally,
			// and running stays true.
			if (checker.canContinue()) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
                        onTaskComplete(result, error, argument);
					}
				});
			}
		}
	}
	
	private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.android.deprecatedutils.tasks.AbstractAsyncTask2");
	
	private boolean running;
	private Handler handler;
	private ContinueCondition checker;
	
	public AbstractAsyncTask(Activity callingActivity) {
		checker = new ActivityChecker(callingActivity);
		this.context = callingActivity;
	}
	
	public AbstractAsyncTask(Fragment callingFragment) {
		checker = new FragmentChecker(callingFragment);
		// getActivity() is read once, here, and is null if the fragment is not attached.
		this.context = callingFragment.getActivity();
	}

	/**
	 * Does nothing while running or when the checker fails.
	 */
	public synchronized void start2(Object argument) {
		if (!running) {
			
			// new Handler() binds to the calling thread's Looper, so start2 must be called from a
			// thread that has one.
			handler = new Handler();
			
			if (checker.canContinue()) {
                running = true;
				
				// onStart2 runs on the calling thread before the worker thread starts.
				this.onStart2();

                runTask(argument);
			}
		}
	}

    public void onTaskComplete(Object result, Exception error, Object argument) {
        // Checked again on the handler thread, because the caller may have gone since the post.
        if (checker.canContinue()) {

            if (error == null) {
                LOG.debug("Task succeeded.");
                onSuccess(result);
                onSuccessWithResult(result, argument);
            }
            else {
                if (shouldLogErrors()) {
                    // Skip logging if the logger has already printed this exception
                    if (error.hashCode() != AndroidLogger.lastExceptionHash) {
                        LOG.error("Error occured.", error);
                    } else {
                        LOG.info("Exception was already printed…");
                    }
                }
                onError(error);
                onErrorWithResult(error, argument);

            }
            LOG.debug("Task finishing.");
            onFinishing();

            // Cleared only when the checker passes.
            running = false;
        }
        // Runs whether or not the checker passes.
        onFinally();
    }

    protected boolean shouldLogErrors() {
        return true;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public void onStart2() {
        // Do nothing
    }
	
	/**
	 * After this call, callbacks run even when the activity or fragment is gone.
	 */
	public void disableChecker() {
		checker = new ContinueCondition() {
			
			@Override
			public boolean canContinue() {
				return true;
			}
		};
	}

    protected void runTask(Object argument) {
        new Thread(new AbstractAsyncTask.WorkerRunnable(argument)).start();
    }
	
	protected abstract Object doInBackground(Object argument) throws Exception;
	
	public boolean canRun() {
		return checker.canContinue();
	}
	
	protected void onError(Exception e) {}
	protected void onErrorWithResult(Exception e, Object argument) {}
	
	protected void onFinishing() {}
	protected void onFinally() {}
	
	protected void onSuccess(Object result) {}
	protected void onSuccessWithResult(Object result, Object argument) {}

    public void execute() {
        start2(null);
    }

    public Context getContext2 () {
        return context;
    }
}
