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
 *
 * @param <Params> the argument handed to start2 and to doInBackground
 * @param <Result> what doInBackground returns and onSuccess gets
 */
public abstract class AbstractAsyncTask<Params, Result> {
	
	private Context context;
	
	private class WorkerRunnable implements Runnable {

		private Result result = null;
		private Exception error = null;
		private Params argument;

        private WorkerRunnable(Params argument) {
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
			// and running is cleared.
			if (checker.canContinue()) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
                        onTaskComplete(result, error, argument);
					}
				});
			}
			else {
				synchronized (AbstractAsyncTask.this) {
					running = false;
				}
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
	public synchronized void start2(Params argument) {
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

    public void onTaskComplete(Result result, Exception error, Params argument) {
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
                    if (error.hashCode() != AndroidLogger.lastErrorHash) {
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
        }
        // Cleared whether or not the checker passes.
        synchronized (this) {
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

    protected void runTask(Params argument) {
        new Thread(new AbstractAsyncTask.WorkerRunnable(argument)).start();
    }
	
	/**
	 * The work of the task, run on the worker thread. Tasks override this or runInBackground.
	 */
	protected Result doInBackground(Params argument) throws Exception {
		return runInBackground(argument);
	}

	/**
	 * The same hook under the name some tasks override; doInBackground calls it.
	 */
	protected Result runInBackground(Params argument) throws Exception {
		return null;
	}
	
	public boolean canRun() {
		return checker.canContinue();
	}
	
	protected void onError(Exception e) {}
	protected void onErrorWithResult(Exception e, Params argument) {}
	
	protected void onFinishing() {}
	protected void onFinally() {}
	
	protected void onSuccess(Result result) {}
	protected void onSuccessWithResult(Result result, Params argument) {}

    public void execute() {
        start2(null);
    }

    /**
     * execute(argument), executeWith and start(argument) are the other names that tasks are started
     * with; all run start2.
     */
    public void execute(Params argument) {
        start2(argument);
    }

    public void executeWith(Params argument) {
        start2(argument);
    }

    public void start(Params argument) {
        start2(argument);
    }

    public Context getContext2 () {
        return context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Marks the task as running and shows its start, without running doInBackground here: the
     * work runs elsewhere (DetachedProcessorService) and its outcome comes in through
     * deliverResult.
     */
    public synchronized void start() {
        if (!running && checker.canContinue()) {
            running = true;
            onStart2();
        }
    }

    /**
     * Hands over the outcome of work that ran elsewhere, on the calling thread, as if this task's
     * worker had finished it.
     */
    @SuppressWarnings("unchecked")
    public void deliverResult(Object result, Exception error, Object argument) {
        onTaskComplete((Result) result, error, (Params) argument);
    }
}
