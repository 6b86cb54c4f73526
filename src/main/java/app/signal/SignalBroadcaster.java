/*
 * Sends progress and result signals as package-scoped broadcasts for one sync account (string id)
 * or one schedule (numeric id), and keeps the last one so it can be replayed on request. A static
 * factory fixes the id, the action family and any linked widget. The constructor registers a
 * receiver for the matching resend action, so each instance must be closed to unregister it. Every
 * signal goes through sendSignal, which stamps the ID and current chapter extras, stores the
 * intent and, when a widget is linked, updates it as well. Static helpers build the matching
 * intent filters and parse the ID extra back.
 */
package app.signal;

import android.accounts.Account;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.io.Closeable;

import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.ical.widget.StartWidget;
import tk.beldavio.ical.widget.WidgetInfo;

public class SignalBroadcaster implements Closeable {
    /**
     * Prefixed id such as "S>:<work" or "P>:<42", sent as the ID extra and used in the resend
     * action.
     */
    private String requestId;
    private Context context;
    private SignalActionNamer actionNamer;
    private BroadcastReceiver receiver;
    private WidgetInfo widgetInfo;
    /**
     * Most recent intent built by sendSignal; replayed when a resend broadcast arrives.
     */
    private Intent lastIntent;
    /**
     * Set by startChapter and cleared by finishChapter or failChapter; while set it is attached as
     * CHAPTER_ID to every signal sent.
     */
    private String chapterId;
    /**
     * Only obtained when a widget is linked, matching the null check before widget updates in
     * sendSignal.
     */
    private AppWidgetManager appWidgetManager;

    public static String buildStringId(String id) {
        return "S" + ">:<" + id;
    }

    public static String buildLongId(long id) {
        return "P" + ">:<" + id;
    }

    private SignalBroadcaster(Context context, String id, SignalActionNamer signalActionNamer, WidgetInfo widgetInfo) {
        requestId = id;
        this.context = context;
        actionNamer = signalActionNamer;
        receiver = new ResendReceiver();

        this.widgetInfo = widgetInfo;
        if (this.widgetInfo != null) {
            appWidgetManager = AppWidgetManager.getInstance(context);
        }

        // The action is the resend prefix plus the prefixed id, the same string
        // buildResendStringAction or buildResendLongAction produces, so another component can ask
        // this instance to replay its last signal.
        context.registerReceiver(receiver, new IntentFilter("example.icalimportexport.Broadcaster.Resend." + id));
    }

    /**
     * Covers the sync action of each SIGNAL, the family that string-id broadcasters send.
     */
    public static IntentFilter buildDispatchFilter() {
        IntentFilter intentFilter = new IntentFilter();
        for (SIGNAL signal : SIGNAL.values()) {
            intentFilter.addAction(signal.getSignalSync());
        }
        return intentFilter;
    }

    public static SignalBroadcaster forAccount(Context context, Account account) {
        return forStringId(context, account.name);
    }

    public static SignalBroadcaster forStringId(Context context, String id) {
        return new SignalBroadcaster(context, buildStringId(id), new SignalActionNamer() {
            @Override
            public String actionFor(SIGNAL signal) {
                return signal.getSignalSync();
            }
        }, WidgetInfo.loadByAccountName(PreferencesGen.getInstance(context), id));
    }

    public static SignalBroadcaster forLongId(Context context, long id) {
        return new SignalBroadcaster(context, buildLongId(id), new SignalActionNamer() {
            @Override
            public String actionFor(SIGNAL signal) {
                return signal.getSignalSchedule();
            }
        }, WidgetInfo.loadByScheduleId(PreferencesGen.getInstance(context), id));
    }

    /**
     * Reverses buildStringId and buildLongId: "P>:<42" gives ("P", 42L), and any other two-part
     * value such as "S>:<work" gives ("S", "work"). Returns null for a missing or empty extra or
     * when the split does not give exactly two parts, e.g. an id that itself contains the
     * separator; a non-numeric P value makes Long.parseLong throw.
     */
    public static Pair<String, Object> parseIdExtra(Intent intent) {
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("ID"))) {
            String[] split = intent.getStringExtra("ID").split(">:<");
            if (split.length == 2) {
                if (TextUtils.equals(split[0], "P")) {
                    return new Pair<String, Object>(split[0], Long.parseLong(split[1]));
                } else {
                    return new Pair<String, Object>(split[0], split[1]);
                }

            }
        }
        return null;
    }

    private synchronized void resendLastIntent() {
        Intent resendIntent = lastIntent;
        // Nothing is resent before the first signal has been sent.
        if (receiver != null && resendIntent != null) {
            context.sendBroadcast(resendIntent);
        }
    }

    /**
     * Covers the schedule action of each SIGNAL, the family that numeric-id broadcasters send.
     */
    public static IntentFilter buildBroadcastFilter() {
        IntentFilter intentFilter = new IntentFilter();
        for (SIGNAL signal : SIGNAL.values()) {
            intentFilter.addAction(signal.getSignalSchedule());
        }
        return intentFilter;
    }

    private interface SignalActionNamer {
        String actionFor(SIGNAL signal);
    }

    private void sendSignal(SIGNAL signal, Bundle bundle) {
        // The action family comes from the factory: sync actions for string ids, schedule actions
        // for numeric ids.
        Intent intent = new Intent(actionNamer.actionFor(signal));
        intent.setPackage(context.getPackageName());
        if (bundle != null) {
            // Bundle extras are copied first, so the CHAPTER_ID and ID added afterwards override
            // any same-named keys in it.
            intent.putExtras(bundle);
        }
        if (chapterId != null) {
            intent.putExtra("CHAPTER_ID", chapterId);
        }
        intent.putExtra("ID", requestId);

        // Stored before sending so that a resend request replays the latest signal.
        lastIntent = intent;

        context.sendBroadcast(intent);

        if (widgetInfo != null) {
            StartWidget.handleBroadcastUpdate(context, intent, widgetInfo, appWidgetManager);
        }
    }

    public static String buildResendLongAction(long id) {
        return "example.icalimportexport.Broadcaster.Resend." + buildLongId(id);
    }

    public static String buildResendStringAction(String id) {
        return "example.icalimportexport.Broadcaster.Resend." + buildStringId(id);
    }


    static void resendPending(SignalBroadcaster abstractScheduleBroadcaster) {
        abstractScheduleBroadcaster.resendLastIntent();
    }

    public void startChapter(String key) {
        chapterId = buildChapterId(key);
        emitSignal(SIGNAL.CHAPTER_STARTED);
    }

    /**
     * Keys with the same String.hashCode share a chapter id.
     */
    public static String buildChapterId(String key) {
        return "CHA" + key.hashCode();
    }

    public void finishChapter() {
        // Emitted before the chapter id is cleared so the closing signal still carries CHAPTER_ID.
        emitSignal(SIGNAL.CHAPTER_FINISHED);
        chapterId = null;
    }

    public void failChapter() {
        emitSignal(SIGNAL.CHAPTER_FAILED);
        chapterId = null;
    }

    private void emitSignal(SIGNAL signal) {
        sendSignal(signal, null);
    }

    public void failWrongNetwork() {
        emitSignal(SIGNAL.FAILED_WRONG_NETWORK);
    }

    public void fail() {
        emitSignal(SIGNAL.FAILED);
    }

    public void failBackoff() {
        emitSignal(SIGNAL.FAILED_BACKOFF);
    }

    public void sendProgress(String tag, Success success) {
        Bundle extra = new Bundle();
        if (tag != null) {
            extra.putString("PROGRESS_MESSAGE", tag);
        }
        if (success != null) {
            extra.putSerializable("PROGRESS", success);
        }
        sendSignal(SIGNAL.PROGRESS, extra);
    }

    public void failWithResId(int resId) {
        failWithResIdAndResult(resId, null);
    }

    /**
     * The failure text goes out as the message of a PROGRESS signal rather than a FAILED one;
     * receivers read it through getProgressMessage.
     */
    public void failWithResIdAndResult(int resId, Success success) {
        String string = context.getString(resId);

        sendProgress(string, success);
    }

    public void failWithMessage(String formattedString) {
        sendProgress(formattedString, null);
    }

    public void failNonExistent() {
        emitSignal(SIGNAL.FAILED_NON_EXISTANT);
    }

    public void markStarted() {
        emitSignal(SIGNAL.STARTED);
    }

    /**
     * Ends a run that produced no job, e.g. one skipped by its interval: FINISHED without a
     * JOB_RESULT extra.
     */
    public void finishWithoutResult() {
        emitSignal(SIGNAL.FINISHED);
    }

    /**
     * Same FINISHED signal as finishWithoutResult; receivers tell the two apart by the JOB_RESULT
     * extra.
     */
    public void sendJobResult(Job job) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("JOB_RESULT", job);
        sendSignal(SIGNAL.FINISHED, bundle);

    }

    /**
     * Must be called once the broadcaster is done, since the constructor registered the resend
     * receiver on the context.
     */
    @Override
    public synchronized void close() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    private class ResendReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SignalBroadcaster.resendPending(SignalBroadcaster.this);
        }
    }
}
