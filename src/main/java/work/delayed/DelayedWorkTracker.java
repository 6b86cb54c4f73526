/*
 * schedule registers an alarm whose runnable launches the work spec through the WorkLauncher, and
 * cancel withdraws it. The runnables map links each spec id to its current runnable, so either
 * call can find and cancel the earlier alarm.
 */
package work.delayed;

import java.util.HashMap;
import java.util.Map;

import work.common.AlarmScheduler;
import work.common.Logs;

import work.model.WorkSpec;

/**
 * Keeps one pending runnable per work spec id and hands the work to the launcher once its delay has passed.
 */
public class DelayedWorkTracker
{
	static final String tag = Logs.tagWithPrefix("DelayedWorkTracker");

	final WorkLauncher scheduler;
	private final AlarmScheduler alarmScheduler;
	private final Map runnables;


	public DelayedWorkTracker(WorkLauncher scheduler, AlarmScheduler alarmScheduler)
	{
		this.scheduler = scheduler;
		this.alarmScheduler = alarmScheduler;
		runnables = new HashMap();
	}


	public void schedule(final WorkSpec workSpec)
	{
		// Rescheduling the same id first cancels its earlier alarm, so only the newest one stays
		// registered.
		Runnable runnable = (Runnable) runnables.remove(workSpec.id);
		if (runnable != null)
		{
			alarmScheduler.cancelAlarm(runnable);
		}
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				Logs.get().debug(tag, "Scheduling work " + workSpec.id);
				scheduler.launch(workSpec);
			}
		};
		runnables.put(workSpec.id, runnable);
		long currentTimeMillis = System.currentTimeMillis();
		// The delay is the trigger time minus now: a trigger 5000 ms ahead gives 5000.
		long l = workSpec.getTriggerTime() - currentTimeMillis;
		alarmScheduler.setAlarm(l, runnable);
	}


	public void cancel(String workSpecId)
	{
		// Unknown ids are ignored.
		Runnable runnable = (Runnable) runnables.remove(workSpecId);
		if (runnable != null)
		{
			alarmScheduler.cancelAlarm(runnable);
		}
	}
}
