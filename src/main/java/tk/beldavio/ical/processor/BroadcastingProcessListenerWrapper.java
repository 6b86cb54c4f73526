/*
 * Wraps another counting listener and forwards every listener and sink call to it unchanged. After
 * each event callback, status record, merge or finish, it also sends a throttled progress signal.
 * Because getSuccess is delegated too, those signals carry the wrapped listener's counts.
 * Lifecycle, query and persistence calls are only forwarded and send nothing. All counting state
 * lives in listenerSink; what the wrapper inherits from CountingProcessListener is never consulted
 * by these overrides.
 */
package tk.beldavio.ical.processor;

import android.content.ContentValues;
import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.tools.Success;

import app.signal.SignalBroadcaster;

import app.support.Throttle;

import progress.CountingSink;

/**
 * X lets one field serve as both a CountingProcessListener and a CountingSink, so both interfaces'
 * calls can be forwarded to the same object.
 */
public class BroadcastingProcessListenerWrapper<X extends CountingProcessListener & CountingSink> extends CountingProcessListener implements CountingSink
{
	private X listenerSink;
	private transient SignalBroadcaster broadcaster;
	private transient Throttle throttle = new Throttle(1500);

	public BroadcastingProcessListenerWrapper(SignalBroadcaster broadcaster, CountingProcessListener sink)
	{
		this.broadcaster = broadcaster;
		// The cast is unchecked under erasure. A sink that is not really a CountingSink fails only
		// when a sink-only method such as addCount is forwarded.
		this.listenerSink = (X) sink;
	}

	/**
	 * getSuccess is delegated, so a signal reports the wrapped listener's counts. force goes to
	 * the throttle, and success false sends null instead of the counts.
	 */
	private void broadcastUpdate(String title, boolean force, boolean success)
	{

		if (throttle.tryAcquire(force))
		{
			broadcaster.sendProgress(title, success ? getSuccess() : null);
		}
	}

	@Override
	public void onAlarm(ProcessListener.OPERATION operation, ProcessListener.STATE state, long id, VAlarm alarm, ContentValues values, int progress, Exception e)
	{
		// The call is forwarded before broadcasting so that the signal already includes this
		// update. The other event callbacks below follow the same order.
		listenerSink.onAlarm(operation, state, id, alarm, values, progress, e);
		broadcastUpdate(null, false, true);
	}

	@Override
	public void onAttendee(ProcessListener.OPERATION operation, ProcessListener.STATE state, long eventId, Attendee attendee, ContentValues attendeeContentValues, int progress, Exception e)
	{
		listenerSink.onAttendee(operation, state, eventId, attendee, attendeeContentValues, progress, e);
		broadcastUpdate(null, false, true);
	}

	@Override
	public void onFinish(String intentAction, boolean intermediate, boolean showNotification)
	{
		listenerSink.onFinish(intentAction, intermediate, showNotification);
		// intermediate becomes the force flag for the throttle, and showNotification decides
		// whether counts are attached, as in BroadcastingProcessListener.
		broadcastUpdate(intentAction, intermediate, showNotification);
	}

	@Override
	public void onEventRaw(ProcessListener.OPERATION operation, ProcessListener.STATE state, String uid, String rawEventString, int progress, Exception exception)
	{
		listenerSink.onEventRaw(operation, state, uid, rawEventString, progress, exception);
		broadcastUpdate(null, false, true);
	}

	@Override
	protected void recordStatus(ProcessListener.TYPE type, ProcessListener.OPERATION op, ProcessListener.STATE state, int count)
	{
		// recordStatus is protected, but the call compiles because the wrapper is in the same
		// package as CountingProcessListener.
		listenerSink.recordStatus(type, op, state, count);
		broadcastUpdate(null, false, true);
	}

	@Override
	public void mergeFrom(CountingProcessListener other)
	{
		listenerSink.mergeFrom(other);
		broadcastUpdate(null, false, true);
	}

	@Override
	public void onEventResult(ProcessListener.OPERATION operation, ProcessListener.STATE state, long eventId, VEvent event, ContentValues eventValues, int progress, Exception e)
	{
		listenerSink.onEventResult(operation, state, eventId, event, eventValues, progress, e);
		broadcastUpdate(null, false, true);
	}


	@Override
	public void clear()
	{
		// This and the following setup and state calls are forwarded only and never broadcast, so
		// clearing or resetting does not push a signal.
		listenerSink.clear();
	}

	@Override
	public void resetSuccess()
	{
		listenerSink.resetSuccess();
	}

	@Override
	public void updateDirection(StatusObject.DIRECTION direction)
	{
		listenerSink.updateDirection(direction);
	}

	@Override
	public void setListener(ProcessListener listener)
	{
		listenerSink.setListener(listener);
	}

	@Override
	public void onStart()
	{
		listenerSink.onStart();
	}

	@Override
	public void setProgressTitle(String title, int progressResource)
	{
		listenerSink.setProgressTitle(title, progressResource);
	}

	@Override
	public void onTimeZones(VEvent event, TimeZone from, TimeZone to)
	{
		// Time-zone and count notices change nothing the wrapper reports, and no signal follows
		// them.
		listenerSink.onTimeZones(event, from, to);
	}

	@Override
	public void onCount(String type, int value)
	{
		listenerSink.onCount(type, value);
	}

	@Override
	public int countConnectionErrors()
	{
		// Every query from here on answers from the wrapped listener alone.
		return listenerSink.countConnectionErrors();
	}

	@Override
	public Exception getConnectionException()
	{
		return listenerSink.getConnectionException();
	}

	@Override
	public Map getEventMap()
	{
		return listenerSink.getEventMap();
	}

	@Override
	public long getStartTime()
	{
		return listenerSink.getStartTime();
	}

	@Override
	public List getEvents()
	{
		return listenerSink.getEvents();
	}

	@Override
	public boolean shouldCancel()
	{
		return listenerSink.shouldCancel();
	}

	@Override
	public Success getSuccess()
	{
		return listenerSink.getSuccess();
	}

	@Override
	public void showException(Context context, Exception e)
	{
		listenerSink.showException(context, e);
	}

	@Override
	public boolean hasConnectionException()
	{
		return listenerSink.hasConnectionException();
	}

	@Override
	public void addCount(int addedAmount)
	{
		// This sink count update sends no signal; it becomes visible only with the next broadcast
		// from another callback.
		listenerSink.addCount(addedAmount);
	}

	@Override
	public void persist(Context context, Job job) throws IOException
	{
		// An IOException from the wrapped listener reaches the caller unchanged.
		listenerSink.persist(context, job);
	}

	@Override
	public void persistQuietly(Context context, Job job)
	{
		listenerSink.persistQuietly(context, job);
	}
}
