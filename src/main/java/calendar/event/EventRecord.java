/*
 * Holds one event row's sync fields and recurrence links as read by DirtyEventLoader, plus the ids
 * of its exception rows once loaded. Only deleted and children can change after construction.
 */
package calendar.event;

import java.util.LinkedList;
import java.util.List;

import tk.beldavio.ical.model.models.Event;

public class EventRecord
{
	private long id;

	private boolean deleted;

	private String syncHref;

	private String syncEtag;

	private long originalInstanceTime;

	/**
	 * Zero means no parent; see isRecurrenceException.
	 */
	private long originalId;

	private int status;

	/**
	 * Ids of exception rows, null until setChildren is called.
	 */
	private List children;

	private long dtStart;


	public EventRecord(final long id, final boolean deleted, final String syncHref, final String syncEtag,
					   final long originalInstanceTime, final long originalId, final int status, final long dtStart)
	{
		this.id = id;
		this.deleted = deleted;
		this.syncHref = syncHref;
		this.syncEtag = syncEtag;
		this.originalInstanceTime = originalInstanceTime;
		this.originalId = originalId;
		this.status = status;
		this.dtStart = dtStart;
	}


	/**
	 * Returns a new list with this id first, then any child ids; for id 5 with children 7 and 9 it
	 * yields 5, 7, 9.
	 */
	public List collectIds()
	{
		List list = new LinkedList<Long>();
		list.add(id);

		if (children != null) list.addAll(children);
		return list;
	}


	public List getChildren()
	{
		return children;
	}


	public long getDtStart()
	{
		return dtStart;
	}


	public String getSyncEtag()
	{
		return syncEtag;
	}


	public long getId()
	{
		return id;
	}


	public String getSyncHref()
	{
		return syncHref;
	}


	public long getOriginalId()
	{
		return originalId;
	}


	public long getOriginalInstanceTime()
	{
		return originalInstanceTime;
	}


	public boolean isCancelled()
	{
		return status == Event.STATUS_CANCELED;
	}


	// An exception of a recurring event references its parent event or instance.
	public boolean isRecurrenceException()
	{
		// A row whose original id and original instance time are both 0 is treated as standalone;
		// either being nonzero makes it an exception.
		return originalId != 0 || originalInstanceTime != 0;
	}


	public boolean isDeleted()
	{
		return deleted;
	}


	public boolean hasChildren()
	{
		return children != null && children.size() > 0;
	}


	public void setChildren(final List children)
	{
		this.children = children;
	}


	public void setDeleted(final boolean deleted)
	{
		this.deleted = deleted;
	}
}
