package tk.beldavio.ical;

// runs the fragment stack carried by the launch intent
class ResumeIntentCallback implements StartActivity.ActionCallback {

    final StartLaunchTask task;

    ResumeIntentCallback(final StartLaunchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Uses the intent captured when the task was built, not the activity's current one.
        task.owner.runIntentAction(task.intent);
    }
}
