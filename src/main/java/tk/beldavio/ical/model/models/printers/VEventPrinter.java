/*
 * Turns an iCalendar event into display text, one labelled line per property. The constructor
 * builds a printer for each supported property name, labelled from Android string resources, and
 * all of them share the same truncate length. append walks vkeys in order and writes each present,
 * non-empty property through its printer, putting "<br>" between entries. keepOnly removes
 * printers so that append skips those properties. The inner subclasses convert dates, the
 * organizer, date lists and status specially; each falls back to the default PrettyPrinter
 * conversion for other input, and all but StatusPrinter also fall back after an exception.
 */
package tk.beldavio.ical.model.models.printers;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.common.base.Joiner;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DateListProperty;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.Status;

import app.resources.AttrIds;
import app.resources.ResourceIds;

import app.ui2.AppConstants;

import app.support.VEventTools;

public class VEventPrinter
{
	/**
	 * Maps a property name to its printer. keepOnly can remove entries, and append prints only the
	 * keys still present here.
	 */
	private Map<String, PrettyPrinter> vPrinters = new HashMap<>();
	/**
	 * Fixes the output order for append. A property is printed only if it appears here and still
	 * has a printer in vPrinters.
	 */
	private static String[] vkeys = {
			Property.SUMMARY,
			Property.STATUS,
			Property.DTSTART,
			Property.DTEND,
			Property.DURATION,
			Property.DESCRIPTION,
			Property.LOCATION,
			Property.ORGANIZER,
			Property.RRULE,
			Property.RDATE,
			Property.EXRULE,
			Property.EXDATE
	};

	/**
	 * The inner printer classes read this outer field in their super calls, so it has to be set
	 * before any of them is constructed.
	 */
	private int truncate;

	public VEventPrinter(int truncate, Resources r)
	{
		this.truncate = truncate;

		vPrinters.put(Property.SUMMARY, new PrettyPrinter(r.getString(ResourceIds._vevent_printer_summary), this.truncate));
		vPrinters.put(Property.DESCRIPTION, new PrettyPrinter(r.getString(ResourceIds._vevent_printer_description), this.truncate));
		vPrinters.put(Property.LOCATION, new PrettyPrinter(r.getString(ResourceIds._vevent_printer_location), this.truncate));
		vPrinters.put(Property.DTSTART, new DateMsPrinter(r.getString(ResourceIds._vevent_printer_start)));
		vPrinters.put(Property.DTEND, new DateMsPrinter(r.getString(ResourceIds._vevent_printer_end)));

		// The status array is indexed by StatusPrinter as 0 tentative, 1 confirmed and 2
		// cancelled, so the resource must list its values in that order.
		vPrinters.put(Property.STATUS,
				new StatusPrinter(r.getString(ResourceIds._vevent_printer_status),
						r.getStringArray(AttrIds._vevent_printer_status_values)));
		vPrinters.put(Property.DURATION,
				new DurationPrinter(r.getString(ResourceIds._vevent_printer_duration),
						r.getStringArray(AttrIds._duration_units_singular),
						r.getStringArray(AttrIds._duration_units_plural),
						this.truncate,
						true)
		);
		vPrinters.put(Property.RDATE, new RandExDatePrinter(r.getString(ResourceIds._vevent_printer_recurr)));
		vPrinters.put(Property.EXDATE, new RandExDatePrinter(r.getString(ResourceIds._vevent_printer_except_recurr)));
		vPrinters.put(Property.RRULE, new PrettyPrinter(r.getString(ResourceIds._vevent_printer_recurr_rule), this.truncate));
		vPrinters.put(Property.EXRULE, new PrettyPrinter(r.getString(ResourceIds._vevent_printer_except_recurr_rule), this.truncate));
		vPrinters.put(Property.ORGANIZER, new OrganizerPrinter(r.getString(ResourceIds._vevent_printer_organizer)));
	}

	/**
	 * Prints DTSTART and DTEND as local time, using the millisecond value that VEventTools
	 * computes from the property.
	 */
	private class DateMsPrinter extends PrettyPrinter
	{
		public DateMsPrinter(String name)
		{
			super(name, truncate);
		}

		@Override
		public String convert(Object obj)
		{
			try
			{
				if (obj instanceof DateProperty)
				{
					// Any exception from converting or printing is swallowed, and the property is
					// then printed by the base conversion.
					long millis = VEventTools.getDateMillis(((DateProperty) obj));
					return printDateToLocalTime(millis);
				}
			}
			catch (Exception e)
			{
			}
			return super.convert(obj);
		}

		@Override
		protected boolean useMapping()
		{
			return true;
		}
	}

	private class OrganizerPrinter extends PrettyPrinter
	{
		OrganizerPrinter(String alias)
		{
			super(alias, truncate);
		}

		@Override
		public String convert(Object obj)
		{
			try
			{
				if (obj instanceof Organizer)
				{
					// Returns the calendar address without its URI scheme, so "mailto:x" prints as
					// "x". A missing address or scheme-specific part falls back to the base
					// conversion.
					URI uri = ((Organizer) obj).getCalAddress();
					if (uri != null && uri.getSchemeSpecificPart() != null)
					{
						return uri.getSchemeSpecificPart();
					}
				}
			}
			catch (Exception e)
			{
			}
			return super.convert(obj);
		}
	}

	private class RandExDatePrinter extends PrettyPrinter
	{
		public RandExDatePrinter(String name)
		{
			super(name, truncate);
		}

		private void addConverted(Object obj, List<String> list)
		{
			// DateTime is tested before Date because in ical4j DateTime extends Date. In the other
			// order, date-times would lose their time of day.
			if (obj instanceof DateTime)
			{
				list.add(AppConstants.dateTimeFormat.format((DateTime) obj));
			}
			else if (obj instanceof Date)
			{
				list.add(AppConstants.dateFormat.format((Date) obj));
			}
			else
			{
				list.add(obj.toString());
			}
		}

		@Override
		public String convert(Object obj)
		{
			try
			{
				// Prints explicit dates first. Only when there are none does an RDATE use the
				// start of each of its periods. The results are joined with ", ", so two dates
				// print as "d1, d2".
				if (obj instanceof DateListProperty)
				{
					DateListProperty p = (DateListProperty) obj;
					DateList dateList = p.getDates();
					List<String> stringList = new ArrayList<>();

					if (dateList != null && dateList.size() > 0)
					{
						for (Object o : dateList)
						{
							addConverted(o, stringList);
						}
					}
					else if (p instanceof RDate)
					{
						// rdate may have periods which have a start time
						RDate rd = (RDate) p;
						PeriodList periodList = rd.getPeriods();
						if (periodList != null && periodList.size() > 0)
						{
							for (Period pe : (Iterable<Period>) periodList)
							{
								addConverted(pe.getStart(), stringList);
							}
						}
					}

					if (stringList.size() > 0)
					{
						return Joiner.on(", ").join(stringList);
					}
					// A date-list property that yields no dates or periods prints as an empty
					// string rather than through the base conversion.
					return "";
				}
			}
			catch (Exception e)
			{
			}
			return super.convert(obj);
		}
	}

	private class StatusPrinter extends PrettyPrinter
	{
		private String[] stati = null;

		public StatusPrinter(String alias, String[] translated)
		{
			super(alias, truncate);
			this.stati = translated;
		}

		@Override
		public String convert(Object obj)
		{
			// Status values other than the three mapped ones, and non-Status input, fall back to
			// the base conversion.
			if (obj instanceof Status)
			{
				Status status = (Status) obj;
				if (status.equals(Status.VEVENT_CANCELLED))
				{
					return stati[2];
				}
				if (status.equals(Status.VEVENT_CONFIRMED))
				{
					return stati[1];
				}
				if (status.equals(Status.VEVENT_TENTATIVE))
				{
					return stati[0];
				}
			}
			return super.convert(obj);
		}
	}

	/**
	 * Adds all non-empty properties for which a printer is
	 * registered to the specified string builder.
	 *
	 * @param sb the string builder
	 */
	public StringBuilder append(StringBuilder sb, VEvent event)
	{
		// The separator goes before every entry except the first, so three printed properties get
		// two "<br>" separators and none trails at the end.
		boolean first = true;
		for (String key : vkeys)
		{
			Property p = event.getProperty(key);
			// Skips properties that are absent, that keepOnly has removed, or whose raw value is
			// empty.
			if (p != null && vPrinters.containsKey(key) && !TextUtils.isEmpty(p.getValue()))
			{
				if (first)
				{
					first = false;
				}
				else
				{
					sb.append("<br>");
				}
				vPrinters.get(key).append(sb, p);
			}
		}
		return sb;
	}

	/**
	 * Keeps only the printers whose property names are given. Names with no printer are ignored,
	 * and calling it with no names removes every printer.
	 */
	public void keepOnly(String... names)
	{
		final Set<String> keep = new HashSet<>(Arrays.asList(names));
		// The key set is copied because removing from the map while iterating its live key view
		// would throw ConcurrentModificationException.
		Set<String> all = new HashSet<>(vPrinters.keySet());
		for (String key : all)
		{
			if (!keep.contains(key))
			{
				vPrinters.remove(key);
			}
		}
	}
}
