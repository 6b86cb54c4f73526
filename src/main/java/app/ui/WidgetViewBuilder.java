package app.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import tk.beldavio.ical.TransparentMoreActivity;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.widget.ModifyWidgetActivity;
import tk.beldavio.ical.widget.StartWidget;
import tk.beldavio.ical.widget.WidgetInfo;

import app.resources.DrawableIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.support.PendingIntentFlags;

/**
 * A convenience class for building widgets to update them.
 */
public class WidgetViewBuilder
{
    private RemoteViews    remoteViews;
    private WidgetInfo     widgetInfo;
    private AppWidgetManager appWidgetManager;

    /**
     * Constructor.
     *
     * @param context
     *            The {@link android.content.Context}.
     * @param widgetInfo
     *            The {@link tk.beldavio.ical.widget.WidgetInfo}.
     * @param appWidgetManager
     *            The {@link AppWidgetManager}.
     * @param startWidgetUpdate
     *            if the update is due to the widget update.
     */
    public WidgetViewBuilder(Context context, WidgetInfo widgetInfo, AppWidgetManager appWidgetManager,
            boolean startWidgetUpdate)
    {
        // Must be assigned before isCompactLayout() is called on the next line, which reads it.
        this.widgetInfo = widgetInfo;
        remoteViews = new RemoteViews(context.getPackageName(), isCompactLayout() ? StringIds.widgetCompact : StringIds.widget);
        this.appWidgetManager = appWidgetManager;

        // Without a type the widget gets no type icon and no click actions.
        if (widgetInfo.getType() != null)
        {
            bindTypeIcon();
            bindStartAction(context, startWidgetUpdate);
            bindModifyAction(context);
            bindMoreAction(context);
        }
    }

    private void bindModifyAction(Context context)
    {
        // The "modify" button
        Intent modifyIntent = new Intent(context, ModifyWidgetActivity.class);
        modifyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetInfo.getWidgetId());

        // Request codes are an offset times 1000000 plus the widget id, e.g. widget 7 gives
        // 1200000007. Offsets 1000, 1200 and 1300 keep each button of each widget distinct. This
        // holds while widget ids stay below 100000000.
        remoteViews.setOnClickPendingIntent(ViewIds.widgetModify, PendingIntent.getActivity(context, 1000000 * 1200 + widgetInfo.getWidgetId(),
                modifyIntent, PendingIntentFlags.getFlags()));
    }

    private void bindMoreAction(Context context)
    {
        Intent moreIntent = new Intent(context, TransparentMoreActivity.class);
        // Starts the activity as a new task each time rather than joining an existing one.
        moreIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        moreIntent.putExtras(TransparentMoreActivity.createArguments(widgetInfo));

        remoteViews.setOnClickPendingIntent(ViewIds.widgetMore, PendingIntent.getActivity(context, 1000000 * 1300 + widgetInfo.getWidgetId(),
                moreIntent, PendingIntentFlags.getFlags()));
    }

    private void bindStartAction(Context context, boolean startWidgetUpdate)
    {
        Intent startIntent = new Intent(context, StartWidget.class);
        startIntent.setAction("tk.beldavio.icalimportexport.WIDGET_START");
        startIntent.putExtra("startWidgetwidgetId", widgetInfo.getWidgetId());

        // The timestamp is added only when the views are built for a widget update.
        if (startWidgetUpdate)
            startIntent.putExtra("timeStamp", System.currentTimeMillis());

        remoteViews.setOnClickPendingIntent(ViewIds.widgetStart, PendingIntent.getBroadcast(context, 1000000 * 1000 + widgetInfo.getWidgetId(),
                startIntent, PendingIntentFlags.getFlags()));
    }

    private void bindTypeIcon()
    {
        // Uses the same compact check as the layout choice in the constructor, so the icon set
        // matches the layout. An unmatched type leaves the layout's default icon.
        if (isCompactLayout())
        {
            if (widgetInfo.getType() == Schedule.TYPE.CALDAV)
            {
                remoteViews.setImageViewResource(ViewIds.widgetTypeIcon, DrawableIds.icCaldavCompact);
            }
            else if (widgetInfo.getType() == Schedule.TYPE.EXPORT)
            {
                remoteViews.setImageViewResource(ViewIds.widgetTypeIcon, DrawableIds.icExportCompact);
            }
            else if (widgetInfo.getType() == Schedule.TYPE.IMPORT)
            {
                remoteViews.setImageViewResource(ViewIds.widgetTypeIcon, DrawableIds.icImportCompact);
            }
            else if (widgetInfo.getType() == Schedule.TYPE.TRANSFER)
            {
                remoteViews.setImageViewResource(ViewIds.widgetTypeIcon, DrawableIds.icTransferCompact);
            }
        }
        else
        {
            if (widgetInfo.getType() == Schedule.TYPE.CALDAV)
            {
                remoteViews.setImageViewResource(ViewIds.widgetTypeIcon, DrawableIds.icCaldav);
            }
            else if (widgetInfo.getType() == Schedule.TYPE.EXPORT)
            {
                remoteViews.setImageViewResource(ViewIds.widgetTypeIcon, DrawableIds.icExport);
            }
            else if (widgetInfo.getType() == Schedule.TYPE.IMPORT)
            {
                remoteViews.setImageViewResource(ViewIds.widgetTypeIcon, DrawableIds.icImport);
            }
            else if (widgetInfo.getType() == Schedule.TYPE.TRANSFER)
            {
                remoteViews.setImageViewResource(ViewIds.widgetTypeIcon, DrawableIds.icTransfer);
            }
        }
    }

    /**
     * Compact when the widget theme equals WidgetInfo.formatVersion. This decides both the layout
     * and the icon set.
     */
    private boolean isCompactLayout()
    {
        return widgetInfo.getTheme() == WidgetInfo.formatVersion;
    }

    /**
     * Set the visibility of a single widget component by it's id.
     *
     * @param viewId
     *            The id of the view.
     * @param visibility
     *            E.g. {@link android.view.View#VISIBLE}, {@link android.view.View#INVISIBLE} or {@link
     *            android.view.View#GONE}.
     * @return this
     */
    private WidgetViewBuilder setVisibility(int viewId, int visibility)
    {
        remoteViews.setViewVisibility(viewId, visibility);
        return this;
    }

    /**
     * Setter for headerVisibility.
     *
     * @param headerVisibility
     *            the new value.
     * @return this
     */
    public WidgetViewBuilder setHeaderVisibility(int headerVisibility)
    {
        return setVisibility(ViewIds.widgetHeader, headerVisibility);
    }

    /**
     * Setter for modifyVisibility.
     *
     * @param modifyVisibility
     *            the new value.
     * @return this
     */
    public WidgetViewBuilder setModifyVisibility(int modifyVisibility)
    {
        return setVisibility(ViewIds.widgetModify, modifyVisibility);
    }

    /**
     * Setter for badgeVisibility.
     *
     * @param badgeVisibility
     *            the new value.
     * @return this
     */
    public WidgetViewBuilder setBadgeVisibility(int badgeVisibility)
    {
        return setVisibility(ViewIds.widgetBadge, badgeVisibility);
    }

    /**
     * Setter for startVisibility.
     *
     * @param startVisibility
     *            the new value.
     * @return this
     */
    public WidgetViewBuilder setStartVisibility(int startVisibility)
    {
        return setVisibility(ViewIds.widgetStart, startVisibility);
    }

    /**
     * Setter for titleText.
     *
     * @param title
     *            The title to set.
     * @return this
     */
    public WidgetViewBuilder setTitleText(CharSequence title)
    {
        remoteViews.setTextViewText(ViewIds.widgetTitle, title);
        return this;
    }

    /**
     * Setter for subtitleText.
     *
     * @param subTitle
     *            The sub title to set.
     * @return this
     */
    public WidgetViewBuilder setSubtitleText(CharSequence subTitle)
    {
        remoteViews.setTextViewText(ViewIds.widgetSubtitle, subTitle);
        return this;
    }

    /**
     * Convenience method for pusing the changes to the widget manager.
     */
    public void pushUpdate()
    {
        // Sends the accumulated RemoteViews for this widget id.
        appWidgetManager.updateAppWidget(widgetInfo.getWidgetId(), remoteViews);
    }
}
