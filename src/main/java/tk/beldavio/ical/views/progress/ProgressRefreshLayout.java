/*
 * Swipe-to-refresh container that shows the progress of one background job or source, fed by
 * broadcasts. attachToJob or attachToSource picks a SignalMatcher, registers StatusReceiver, and
 * asks for the current status both by a resend broadcast and by a JobService query that replies
 * with ACTION_STATUS; detach must later unregister the receiver. Each received signal drives the
 * refresh indicator, a status TextView found somewhere under this layout, and an optional
 * ProgressFinishedListener. When a run ends the status text stays for three seconds and then fades
 * out.
 */
package tk.beldavio.ical.views.progress;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import app.resources.ViewIds;
import app.signal.MatcherFactory;
import app.signal.SignalBroadcaster;
import app.signal.SignalMatcher;
import app.support.HtmlUtils;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.Success;

public class ProgressRefreshLayout extends SwipeRefreshLayout {

    /**
     * Used both as the reply action passed to JobService and as an extra action in the receiver's
     * filter, so those replies reach StatusReceiver.
     */
    private static final String ACTION_STATUS = "tk.beldavio.ical.actions.JobServiceProgressView.STATUS";

    private TextView statusView;
    private SignalMatcher progressSource;
    /**
     * Chapter id set only by attachToSource; signals whose chapter id equals it add message and
     * counts to the status text.
     */
    private String sourceKey;
    private ProgressFinishedListener finishedListener;
    private BroadcastReceiver statusReceiver = new StatusReceiver();
    /**
     * Posted three seconds after a run ends and cancelled whenever a new signal arrives.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setStatusVisibility(GONE);
        }
    };

    public ProgressRefreshLayout(Context context,
                                 AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The status view is looked up lazily by id when an attach call runs.
     */
    private void ensureStatusView() {
        if (this.statusView == null) {
            this.findStatusView(this);
        }
    }

    /**
     * Depth-first search from this view; the first match wins and is hidden until a running signal
     * shows it.
     */
    private boolean findStatusView(View view) {
        if (view.getId() == ViewIds.progress_status) {
            this.statusView = (TextView) view;
            this.statusView.setVisibility(GONE);
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (this.findStatusView(parent.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A non-running signal means the whole run is over: the listener gets overallFinished false,
     * with hasErrors true only for FAILED. A chapter end counts only when its id matches sourceKey
     * and always reports (true, false), even for CHAPTER_FAILED.
     */
    private void notifyFinished(SIGNAL chapter, boolean chapterMatches) {
        if (this.finishedListener == null) {
            return;
        }

        if (!chapter.isRunning()) {
            this.finishedListener.onProgressFinished(false, chapter == SIGNAL.FAILED);
        } else if (chapterMatches) {
            if (chapter == SIGNAL.CHAPTER_FINISHED || chapter == SIGNAL.CHAPTER_FAILED) {
                this.finishedListener.onProgressFinished(true, false);
            }
        }

    }

    private void updateStatus(SIGNAL chapter, Intent data, boolean chapterMatches) {

        // Cancelled first so a hide queued by an earlier end cannot hide the status of a run that
        // started again.
        this.removeCallbacks(this.hideRunnable);

        if (chapter.isRunning()) {
            if (!this.isRefreshing()) {
                this.setRefreshing(true);
            }

            this.setStatusVisibility(VISIBLE);

        } else {
            this.setRefreshing(false);
            // Refreshing stops at once, but the last text stays visible for 3000 ms before
            // hideRunnable fades it out.
            this.postDelayed(this.hideRunnable, 3000);
        }
        // Without a status view only the refresh indicator is driven.
        if (this.statusView == null) {
            return;
        }
        StringBuilder result = new StringBuilder();
        result.append("<b>");
        result.append(this.getResources().getString(chapter.getTextRes()));
        result.append("</b>");
        // Example: message Importing with 5 processed, 2 deleted and 10 overall gives the bold
        // chapter label, a line break, then Importing 7/10. Without a chapter match only the label
        // is shown.
        if (chapterMatches) {
            String message = this.progressSource.getProgressMessage(data);
            Success progress = this.progressSource.getProgress(data);
            if (message != null || progress != null) {
                result.append("<br>");
            }
            if (message != null) {
                result.append(message);
            }
            if (progress != null) {
                if (message != null) {
                    result.append(" ");
                }
                this.appendCounts(progress, result);
            }
        }

        this.statusView.setText(HtmlUtils.fromHtml(result.toString()));
    }

    private void setStatusVisibility(int visibility) {
        if (this.statusView == null) {
            return;
        }
        int oldVisibility = this.statusView.getVisibility();

        // Fading in shows the view at once; fading out keeps it visible until the animation ends
        // so the fade can be seen.
        if (oldVisibility == GONE && visibility == VISIBLE) {
            this.statusView.startAnimation(AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_in));
            this.statusView.setVisibility(VISIBLE);
        } else if (oldVisibility == VISIBLE && visibility == GONE) {
            Animation animation = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {


                @Override
                public void onAnimationStart(Animation animation) {
                }


                @Override
                public void onAnimationRepeat(Animation animation) {
                }


                @Override
                public void onAnimationEnd(Animation animation) {
                    ProgressRefreshLayout.this.statusView.setVisibility(GONE);
                }
            });

            this.statusView.startAnimation(animation);

        } else {
            // Any other pair, such as a request equal to the current state, is applied directly.
            this.statusView.setVisibility(visibility);
        }
    }

    public void attachToJob(long jobId) {
        // Has to be paired with a later detach, since the receiver is registered on the context.
        this.progressSource = MatcherFactory.matchLongId(jobId);
        IntentFilter filter = SignalBroadcaster.buildBroadcastFilter();
        filter.addAction(ACTION_STATUS);
        this.getContext().registerReceiver(this.statusReceiver, filter);

        //request current status.
        this.getContext().sendBroadcast(new Intent(SignalBroadcaster.buildResendLongAction(jobId)));

        // Queries JobService, naming ACTION_STATUS as the reply action so the answer is handled by
        // StatusReceiver.
        JobService.requestWhoIsLeft("ProgressView", this.getContext(), ACTION_STATUS);

        // Runs before any reply can be handled, because a receiver registered this way is called
        // later on the main thread.
        this.ensureStatusView();
    }

    public void attachToSource(String source, String sourceKey) {
        this.progressSource = MatcherFactory.matchStringId(source);
        IntentFilter filter = SignalBroadcaster.buildDispatchFilter();
        filter.addAction(ACTION_STATUS);
        this.getContext().registerReceiver(this.statusReceiver, filter);
        // Kept in the form SignalBroadcaster builds, since it is compared with getChapterId of
        // each matched signal.
        this.sourceKey = SignalBroadcaster.buildChapterId(sourceKey);
        //request current status
        this.getContext().sendBroadcast(new Intent(SignalBroadcaster.buildResendStringAction(source)));
        JobService.requestWhoIsLeft("ProgressView", this.getContext(), ACTION_STATUS);

        this.ensureStatusView();
    }

    private void appendCounts(Success progress, StringBuilder result) {
        // Counts processed plus processed-deleted events against overallCount.
        result.append(progress.overallEventsProcessed + progress.overallEventsProcessedDeleted);
        result.append("/");
        result.append(progress.overallCount);
    }

    public void detach() {
        // Unregistering a receiver that is not registered throws, so this belongs once after each
        // attach.
        this.getContext().unregisterReceiver(this.statusReceiver);
    }

    public void setOnProgressFinishedListener(ProgressFinishedListener finishedListener) {
        this.finishedListener = finishedListener;
    }


    public interface ProgressFinishedListener {
        /**
         * @param overallFinished False when the whole job has ended, true when only a chapter has ended.
         * @param hasErrors       True if the whole job ended with {@link SIGNAL#FAILED}.
         */
        void onProgressFinished(boolean overallFinished, boolean hasErrors);
    }

    private class StatusReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent data) {
            // A JobService reply never counts as a chapter match, so only the chapter label is
            // shown; a reply that yields no signal is ignored.
            if (TextUtils.equals(data.getAction(), ACTION_STATUS)) {

                SIGNAL currentChapter = ProgressRefreshLayout.this.progressSource.getSignal(data);

                if (currentChapter != null) {
                    // The whole layout fades in if it was hidden when a status arrives.
                    if (ProgressRefreshLayout.this.getVisibility() == GONE) {
                        Animation anim = AnimationUtils.loadAnimation(ProgressRefreshLayout.this.getContext(), android.R.anim.fade_in);
                        ProgressRefreshLayout.this.startAnimation(anim);
                        ProgressRefreshLayout.this.setVisibility(VISIBLE);
                    }

                    ProgressRefreshLayout.this.updateStatus(currentChapter, data, false);
                }
            } else if (ProgressRefreshLayout.this.progressSource.matchIntent(data)) {
                SIGNAL currentChapter = ProgressRefreshLayout.this.progressSource.getSignalFromAction(data);
                String sourceKey = ProgressRefreshLayout.this.progressSource.getChapterId(data);

                boolean chapterMatches = TextUtils.equals(ProgressRefreshLayout.this.sourceKey, sourceKey);

                ProgressRefreshLayout.this.notifyFinished(currentChapter, chapterMatches);
                ProgressRefreshLayout.this.updateStatus(currentChapter, data, chapterMatches);
            }
        }
    }
}
