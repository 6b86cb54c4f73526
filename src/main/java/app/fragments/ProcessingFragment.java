/*
 * Keeps a handle to a calendar task running in DetachedProcessorService across pause, resume and
 * recreation. The handle is detached while the fragment is paused and reattached on resume with
 * task factories from createProcessors. Saved state is written in onSaveInstanceState and restored
 * once, on the first onResume, from the bundles kept in onCreate.
 */
package app.fragments;

import android.os.Bundle;

import java.io.Serializable;

import app.calendar.task.DialogTask;

import processing.detached.ServiceTransmitter;

import navigation.FragmentStackBuilder;

import tk.beldavio.ical.services.detachedprocessing.DetachedProcessorService;

public abstract class ProcessingFragment extends BaseCalendarFragment {
    private ServiceTransmitter backgroundProcessor;
    /**
     * Starts true so a process started before the first onResume is detached at once.
     */
    private boolean paused = true;
    private Bundle savedInstanceState;
    private Bundle arguments;

    /**
     * Clears the handle when the process completes, so hasProcessor turns false and no later pause
     * or resume touches it.
     */
    private ServiceTransmitter.CompletionCallback processorListener = new ServiceTransmitter.CompletionCallback() {
        @Override
        public void onCompleted() {
            backgroundProcessor = null;
        }
    };

    protected void startProcessing(DialogTask task, Serializable args, FragmentStackBuilder builder) {
        backgroundProcessor = DetachedProcessorService.startProcess(getContext(), task, builder, args);
        backgroundProcessor.setCompletionCallback(processorListener);

        if (paused) {
            backgroundProcessor.detach();
        }
    }

    @Override
    public void onPause() {
        if (backgroundProcessor != null) {
            backgroundProcessor.detach();
        }

        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;

        // Both bundles are cleared after restoring so later resumes do not restore the same
        // process again.
        if (ServiceTransmitter.hasSavedState(arguments, savedInstanceState)) {
            backgroundProcessor = ServiceTransmitter.restoreFromBundles(arguments, savedInstanceState, createProcessors());
            arguments = null;
            savedInstanceState = null;
        }

        if (backgroundProcessor != null) {
            backgroundProcessor.setCompletionCallback(processorListener);
            backgroundProcessor.attach(createProcessors());
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (backgroundProcessor != null) {
            backgroundProcessor.saveState(outState);
        }
    }

    /**
     * Keeps the bundles because restoring needs createProcessors, which is only used in onResume.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        this.arguments = getArguments();
    }

    protected abstract ServiceTransmitter.TransmitterTask[] createProcessors();

    protected boolean hasProcessor() {
        return backgroundProcessor != null;
    }
}
