/*
 * Shows a small menu for one widget, built from the WidgetInfo in the "widgetInfo" extra. Its
 * buttons open ModifyWidgetActivity or TransparentStatusActivity with the widget id, or send
 * StartActivity a fragment stack for the widget's schedule type, which StartActivity replays
 * through runIntentAction. Each of these actions finishes the menu once the next screen is
 * started, and a touch outside the menu container also closes it.
 */
package tk.beldavio.ical;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.calendar.create.CalDavScheduleFragment;
import app.resources.DrawableIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.schedule.ExportOptionsFragment;
import app.schedule.ImportSettingsFragment;
import app.schedule.ScheduleDetailFragment;
import app.schedule.TransferSettingsFragment;

import intents.AppSettingsIntents;

import navigation.FragmentStackBuilder;

import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.widget.ModifyWidgetActivity;
import tk.beldavio.ical.widget.WidgetInfo;

/**
 * Menu for a widget: modify it, show its status or open its schedule.
 */
public class TransparentMoreActivity extends AppCompatActivity {

    /**
     * Set in onCreate from the intent. The button handlers need it non-null, which onCreate
     * ensures by finishing early when it is missing.
     */
    private WidgetInfo widgetInfo;

    /**
     * Stores the info under the "widgetInfo" key that onCreate reads back, so the two keys must
     * stay the same.
     */
    public static Bundle createArguments(final WidgetInfo widgetInfo) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("widgetInfo", widgetInfo);
        return bundle;
    }

    private void openModifyWidget() {
        final Intent settingsIntent = new Intent(TransparentMoreActivity.this,
                ModifyWidgetActivity.class);
        // The widget id is passed as the standard app widget id extra.
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                widgetInfo.getWidgetId());
        startActivity(settingsIntent);
        finish();
    }

    /**
     * Builds a back stack whose first fragment is the settings screen for the schedule type. For
     * import, export and transfer, a detail screen for the widget's schedule id goes on top;
     * CalDAV gets only its schedule fragment.
     */
    private void openScheduleAction() {
        final Intent settingsIntent = new Intent(TransparentMoreActivity.this,
                StartActivity.class);

        final FragmentStackBuilder stackBuilder = new FragmentStackBuilder();

        switch (widgetInfo.getType()) {
            case IMPORT:
                stackBuilder.addFragmentWithArgs(ImportSettingsFragment.class, null);
                stackBuilder.addFragmentWithArgs(ScheduleDetailFragment.class,
                        ScheduleDetailFragment
                                .argsWithScheduleId(null, widgetInfo
                                        .getScheduleId(), Schedule.TYPE
                                        .IMPORT));
                break;
            case EXPORT:
                stackBuilder.addFragmentWithArgs(ExportOptionsFragment.class, null);
                stackBuilder.addFragmentWithArgs(ScheduleDetailFragment.class,
                        ScheduleDetailFragment
                                .argsWithScheduleId(null, widgetInfo
                                        .getScheduleId(), Schedule.TYPE
                                        .EXPORT));
                break;
            case CALDAV:
                stackBuilder.addFragmentWithArgs(CalDavScheduleFragment.class, null);
                break;
            case TRANSFER:
                stackBuilder.addFragmentWithArgs(TransferSettingsFragment.class, null);
                stackBuilder.addFragmentWithArgs(ScheduleDetailFragment.class,
                        ScheduleDetailFragment
                                .argsWithScheduleId(null, widgetInfo
                                        .getScheduleId(), Schedule.TYPE
                                        .TRANSFER));
                break;
        }


        // StartActivity reads this stack back with FragmentStackBuilder.fromIntent, in both
        // hasPendingAction and runIntentAction.
        stackBuilder.writeToIntent(settingsIntent);

        // bring StartActivity to the front and clear the activities above it
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(settingsIntent);
        finish();
    }

    private void openStatusWidget() {
        final Intent settingsIntent =
                new Intent(TransparentMoreActivity.this,
                        TransparentStatusActivity.class);
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                widgetInfo.getWidgetId());
        startActivity(settingsIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is reported as RESULT_OK, not as a cancel.
        setResult(RESULT_OK);


        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When redirected, onCreate returns before any layout or listener is set up.
        if (AppSettingsIntents.shouldRedirect(this, StartActivity.class)) {

            return;
        }


        Intent intent = getIntent();
        widgetInfo = (WidgetInfo) (intent.getSerializableExtra
                ("widgetInfo"));

        // Without widget info there is nothing to act on, so the menu closes at once.
        if (null == widgetInfo) {
            finish();
            return;
        }

        setContentView(StringIds.g);

        final Rect mCheckRect = new Rect();
        final int bgResId;
        final View container = findViewById(ViewIds.x);

        // The background drawable depends on whether the widget's theme equals
        // WidgetInfo.formatVersion.
        if (widgetInfo.getTheme() == WidgetInfo.formatVersion) {
            bgResId = DrawableIds.B;
        } else {
            bgResId = DrawableIds.C;
        }

        container.setBackgroundResource(bgResId);

        // Same outside-touch check as the event display activity: a touch outside the container's
        // visible rect closes the menu, and returning false leaves the touch unconsumed.
        getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                container.getGlobalVisibleRect(mCheckRect);
                if (!mCheckRect.contains((int) event.getX(), (int) event.getY())) {
                    finish();
                }
                return false;
            }
        });

        // Button w modifies the widget, z shows its status, y opens its schedule, and v only
        // closes the menu.
        findViewById(ViewIds.w).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openModifyWidget();
            }
        });

        findViewById(ViewIds.z).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openStatusWidget();
            }
        });

        findViewById(ViewIds.y).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openScheduleAction();
            }
        });

        findViewById(ViewIds.v).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });
    }

}
