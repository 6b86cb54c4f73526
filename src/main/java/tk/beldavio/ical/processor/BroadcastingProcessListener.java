/*
 * Adds progress signals to the counting listener. After each recorded status, merge or finish, it
 * sends the current success counts through the broadcaster, rate-limited by a throttle set to
 * 1500.
 */
package tk.beldavio.ical.processor;

import app.signal.SignalBroadcaster;

import app.support.Throttle;

public class BroadcastingProcessListener extends CountingProcessListener
{
	/**
	 * Both fields are transient, so they are left out when the listener is serialized.
	 */
	private transient SignalBroadcaster broadcaster;
	private transient Throttle throttle = new Throttle(1500);

	public BroadcastingProcessListener(SignalBroadcaster broadcaster)
	{
		this.broadcaster = broadcaster;
	}

	private void broadcastUpdate(String title, boolean force, boolean success)
	{

		// The force flag is handed to the throttle, and only an acquired slot sends a signal.
		// success false sends null instead of the counts.
		if (throttle.tryAcquire(force))
		{
			broadcaster.sendProgress(title, success ? getSuccess() : null);
		}
	}

	@Override
	public void onFinish(String intentAction, boolean intermediate, boolean showNotification)
	{
		super.onFinish(intentAction, intermediate, showNotification);
		// The counts are updated by super first, so the signal carries them. intermediate becomes
		// the force flag, and showNotification decides whether the counts are attached.
		broadcastUpdate(intentAction, intermediate, showNotification);
	}

	@Override
	protected void recordStatus(ProcessListener.TYPE type, ProcessListener.OPERATION op, ProcessListener.STATE state, int count)
	{
		super.recordStatus(type, op, state, count);
		broadcastUpdate(null, false, true);
	}

	@Override
	public void mergeFrom(CountingProcessListener other)
	{
		super.mergeFrom(other);
		broadcastUpdate(null, false, true);
	}
}
