/*
 * Sorts a calendar list into sections by account type and name, moves the favorite calendars
 * stored in preferences to the front, and binds calendar rows and section headers. Tapping a row's
 * selection icon toggles favorite status and saves the favorite ids to preferences. It then calls
 * setItems again on the current list so the order and sections refresh. View holders cache each
 * row's views once so binding skips repeated lookups.
 */
package app.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tk.beldavio.icalimportexport.generic.R;
import app.support.HtmlUtils;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import ui.adapters.SectionIndexAdapter;

public class CalendarListAdapter extends SectionIndexAdapter implements View.OnClickListener {
    /**
     * Account types treated as the device-local account; lookups lowercase the calendar's type
     * before checking this set.
     */
    private Set localAccountTypes = new HashSet();
    private List calendars;
    /**
     * Favorite calendars in display order. moveFavoritesToTop rebuilds the list from the saved ids
     * and onClick edits it, then saveFavorites persists it.
     */
    private List favoriteCalendars = new ArrayList();
    /**
     * Prefix placed before the type label in account type text.
     */
    private CharSequence localLabel;
    /**
     * Shown in place of any local account type by accountTypeLabel.
     */
    private String localName;
    private Preferences preferences;

    public CalendarListAdapter(final Context context) {
        this(context, false);

        // Only this constructor assigns preferences, which setItems with a non-null list and
        // onClick both read.
        this.preferences = PreferencesGen.getInstance(context);
    }

    /**
     * Maps a local account type to localName and the type "example.icalimportexport" to "CalDAV";
     * any other type is returned as is. Expects a non-null account type, since it is lowercased
     * first.
     */
    private String accountTypeLabel(final AndroidCalendar calendar) {
        String accountType = calendar.getAccountType();
        if (this.localAccountTypes.contains(accountType.toLowerCase())) {
            return this.localName;
        } else if (TextUtils.equals("example.icalimportexport", accountType)) {
            return "CalDAV";
        }

        return accountType;
    }

    /**
     * Rebuilds favoriteCalendars in saved-id order, matching each id to the first calendar with
     * that id; ids with no match are dropped. The matched calendars are removed from the list and
     * reinserted at its front, mutating it in place. With favorites [7, 3] and list [1, 3, 5, 7],
     * the result is [7, 3, 1, 5]. With no saved ids, favorites end up empty and the list keeps its
     * sorted order.
     */
    @SuppressWarnings("unchecked")
    private void moveFavoritesToTop(final List calendars) {
        final List<Long> favoriteIds = this.preferences.getFavoriteCalendarIds();
        this.favoriteCalendars = new ArrayList();

        if (favoriteIds.isEmpty()) {
            return;
        }

        for (long id : favoriteIds) {
            for (final AndroidCalendar calendar : (List<AndroidCalendar>) calendars) {
                if (calendar.getId() == id) {
                    this.favoriteCalendars.add(calendar);
                    break;
                }
            }
        }

        for (final AndroidCalendar calendar : (List<AndroidCalendar>) this.favoriteCalendars) {
            calendars.remove(calendar);
        }

        calendars.addAll(0, this.favoriteCalendars);
    }

    /**
     * Persists the ids in the current favoriteCalendars order, which moveFavoritesToTop later uses
     * as display order.
     */
    private void saveFavorites() {
        final List<Long> faviroteIds = new ArrayList<Long>();

        for (final AndroidCalendar calendar : (List<AndroidCalendar>) this.favoriteCalendars) {
            faviroteIds.add(calendar.getId());
        }

        this.preferences.setFavoriteCalendarIds(faviroteIds);
    }

    /**
     * Sorts in place, moves favorites to the front, and keeps the reference so onClick can rerun
     * this method, then hands the list to setItemsWithSections. A null list skips sorting and
     * favorite handling but is still stored and passed on, and favoriteCalendars keeps its
     * previous contents.
     */
    @Override
    public void setItems(final List items) {
        // Sort for sections
        if (items != null) {
            // Orders local calendars first, then by type, then by account name, then by display
            // name, all compared lowercased. For example, two calendars of one account and type
            // are ordered by display name.
            Collections.sort(items, new Comparator() {
                public int compareCalendars(final AndroidCalendar calendar, final AndroidCalendar calendar2) {
                    String calendarType = calendar.getAccountType().toLowerCase();
                    boolean c1IsLocal = CalendarListAdapter.this.localAccountTypes.contains(calendarType);
                    if (c1IsLocal) {
                        // Collapsing every local spelling to one key keeps them together: "lokal"
                        // and "local" compare equal here and fall through to the account name.
                        calendarType = "local";
                    }
                    String calendarType2 = calendar2.getAccountType().toLowerCase();
                    boolean c2IsLocal = CalendarListAdapter.this.localAccountTypes.contains(calendarType2);
                    if (c2IsLocal) {
                        calendarType2 = "local";
                    }

                    // Put local always to top of the list
                    if (c1IsLocal && !c2IsLocal) {
                        return -1;
                    } else if (!c1IsLocal && c2IsLocal) {
                        return 1;
                    }

                    // Reached only when both calendars are local or both are not.
                    int typeComp = calendarType.compareTo(calendarType2);
                    if (typeComp != 0) {
                        return typeComp;
                    }

                    int nameComp = calendar.getAccountName().toLowerCase().compareTo(
                            calendar2.getAccountName().toLowerCase());
                    if (nameComp != 0) {
                        return nameComp;
                    }

                    return calendar.getDisplayName().toLowerCase().compareTo(calendar2.getDisplayName().toLowerCase());
                }

                // Bridges the raw Comparator; an item that is not an AndroidCalendar throws
                // ClassCastException here.
                @Override
                public int compare(final Object first, final Object second) {
                    return this.compareCalendars((AndroidCalendar) first, (AndroidCalendar) second);
                }
            });
        }

        // Runs after sorting, so the favorites precede the sorted rest instead of being scattered
        // by it.
        if (items != null) {
            this.moveFavoritesToTop(items);
        }
        this.calendars = items;
        super.setItemsWithSections(items);
    }

    /**
     * Returns the same text as getDisplayTitle, so calendars with the same account type label and
     * account name get equal section names.
     */
    @Override
    protected CharSequence getSectionName(final Object item) {
        return this.getDisplayTitle((AndroidCalendar) item);
    }

    @Override
    public CalendarViewHolder createHolder() {
        return new CalendarViewHolder();
    }

    /**
     * Concatenates without a separator, e.g. "CalDAV" and "me@host" give "CalDAVme@host".
     */
    protected String getDisplayTitle(final AndroidCalendar calendar) {
        return this.accountTypeLabel(calendar) + calendar.getAccountName();
    }

    /**
     * Fills a header view from the calendar at the given position. On first use the holder is
     * created and cached in the view's tag, so later calls skip findViewById.
     */
    @Override
    public void updateSectionHeader(final View view, final int sectionPosition, final int position) {
        final AndroidCalendar calendar = (AndroidCalendar) this.getItemAt(position);
        AccountHolder accountHolder = (AccountHolder) view.getTag();
        if (accountHolder == null) {
            accountHolder = new AccountHolder();
            AccountHolder.setBadgeView(accountHolder, view.findViewById(R.id.accountBadge));
            AccountHolder.setAccountTypeView(accountHolder, (TextView) view.findViewById(R.id.accountType));
            AccountHolder.setAccountNameView(accountHolder, (TextView) view.findViewById(R.id.accountName));
            view.setTag(accountHolder);
        }

        AccountHolder.getAccountTypeView(accountHolder).setText(this.localLabel + " " + this.accountTypeLabel(calendar));
        AccountHolder.getAccountNameView(accountHolder).setText(calendar.getAccountName());
    }

    /**
     * Handles taps on a selection icon, whose tag holds the calendar set in bindCalendarHolder.
     * The toggled selected state decides whether the calendar is added to or removed from the
     * favorites.
     */
    @Override
    public void onClick(final View v) {
        final AndroidCalendar calendar = (AndroidCalendar) v.getTag();
        final boolean oldSelection = v.isSelected();

        v.setSelected(!oldSelection);

        if (v.isSelected()) {
            if (!this.favoriteCalendars.contains(calendar)) {
                // A new favorite is inserted just before the first existing favorite with the same
                // account name; with no such favorite it goes to the front. For example, favorites
                // [A1, B1] plus new B2 (account B) give [A1, B2, B1].
                int idx = 0;
                boolean found = false;
                for (AndroidCalendar fav : (List<AndroidCalendar>) this.favoriteCalendars) {
                    if (TextUtils.equals(fav.getAccountName(), calendar.getAccountName())) {
                        found = true;
                        break;
                    }

                    idx++;
                }

                this.favoriteCalendars.add(found ? idx : 0, calendar);

                this.saveFavorites();
            }
        } else {
            // Saves only when the calendar was actually in the list.
            if (this.favoriteCalendars.remove(calendar)) {
                this.saveFavorites();
            }
        }

        // Rerunning setItems rebuilds favoriteCalendars from the ids just saved and reorders the
        // list, so the tapped calendar moves into or out of the favorite block.
        this.setItems(this.calendars);
    }

    /**
     * Fills one calendar row. The owner and details texts come from string resources rendered as
     * HTML, with access level and entry count joined by a line break into two lines. showBadge
     * switches the badge between VISIBLE and GONE. The selection icon shows favorite membership
     * and is tagged with the calendar for onClick.
     */
    public void bindCalendarHolder(
            final AndroidCalendar calendar,
            final int position,
            final CalendarViewHolder calendarViewHolder,
            final boolean showBadge) {
        final Resources resources = CalendarViewHolder.getOwnerView(calendarViewHolder).getResources();
        CalendarViewHolder.getTitleView(calendarViewHolder).setText(calendar.getDisplayName());
        CalendarViewHolder.getOwnerView(calendarViewHolder).setText(
                HtmlUtils.fromHtml(resources.getString(R.string.calsettings_calendar_shared_by,
                        calendar.getOwnerAccount())));
        final String accessLevel = resources.getString(R.string.calsettings_accesslevel_info, resources
                .getString(calendar.getAccessLevel().getResId()));
        final String entryCount = resources.getString(R.string.calsettings_entry_count, calendar.getEntryCount());
        final String accessLevelAndEntries = accessLevel + "<br>" + entryCount;
        CalendarViewHolder.getDetailsView(calendarViewHolder)
                .setText(HtmlUtils.fromHtml(accessLevelAndEntries));
        CalendarViewHolder.getColorView(calendarViewHolder).setBackgroundColor(calendar.getColorNoAlpha());
        AccountHolder.getBadgeView(CalendarViewHolder.getAccountHolder(calendarViewHolder))
                .setVisibility(showBadge ? View.VISIBLE : View.GONE);
        AccountHolder.getAccountTypeView(
                CalendarViewHolder.getAccountHolder(calendarViewHolder)).setText(
                this.localLabel + " " + this.accountTypeLabel(calendar));
        AccountHolder.getAccountNameView(CalendarViewHolder.getAccountHolder(calendarViewHolder)).setText(
                calendar.getAccountName());
        CalendarViewHolder.getSelectionView(calendarViewHolder).setSelected(this.favoriteCalendars.contains(calendar));
        CalendarViewHolder.getSelectionView(calendarViewHolder).setTag(calendar);
    }

    /**
     * Looks up each row view once and gives the row its own AccountHolder; this must run before
     * bindCalendarHolder uses the same holder. Registering this adapter as the selection icon's
     * click listener is how onClick receives taps.
     */
    public void initCalendarHolder(final View convertView, final CalendarViewHolder calendarViewHolder) {

        CalendarViewHolder.setTitleView(calendarViewHolder, (TextView) convertView.findViewById(R.id.calendarName));
        CalendarViewHolder.setOwnerView(calendarViewHolder, (TextView) convertView.findViewById(R.id.calendarOwner));
        CalendarViewHolder.setDetailsView(calendarViewHolder, (TextView) convertView.findViewById(R.id.calendarDetails));
        CalendarViewHolder.setColorView(calendarViewHolder, convertView.findViewById(R.id.calendarColor));
        CalendarViewHolder.setAccountHolder(calendarViewHolder, new AccountHolder());
        AccountHolder.setBadgeView(CalendarViewHolder.getAccountHolder(calendarViewHolder),
                convertView.findViewById(R.id.accountBadge));
        AccountHolder.setAccountTypeView(CalendarViewHolder.getAccountHolder(calendarViewHolder),
                (TextView) convertView.findViewById(R.id.accountType));
        AccountHolder.setAccountNameView(CalendarViewHolder.getAccountHolder(calendarViewHolder),
                (TextView) convertView.findViewById(R.id.accountName));
        CalendarViewHolder.setSelectionView(calendarViewHolder,
                (ImageView) convertView.findViewById(R.id.selectionIcon));
        CalendarViewHolder.getSelectionView(calendarViewHolder).setOnClickListener(this);
    }

    /**
     * Passes the header layout and pinned-header flag to the base adapter and loads the local
     * labels. It then registers "local", "lokal" and the localized local account name as local
     * types. preferences stays null when this constructor is called directly.
     */
    public CalendarListAdapter(final Context context, final boolean disablePinnedHeaders) {
        super(R.layout.calendarlist_section_header, disablePinnedHeaders);

        this.localLabel = HtmlUtils.fromHtml(context.getString(R.string.calsettings_account_local));
        this.localName = context.getString(R.string.local_account);

        this.localAccountTypes.add("local");
        this.localAccountTypes.add("lokal");
        this.localAccountTypes.add(context.getString(R.string.local_account));
    }

    /**
     * View cache for one calendar row, filled by initCalendarHolder and read by bindCalendarHolder
     * through static accessors.
     */
    class CalendarViewHolder {
        private TextView titleView;
        private TextView ownerView;
        private TextView detailsView;
        private ImageView selectionView;
        private View colorView;
        private AccountHolder accountHolder;

        static View getColorView(CalendarViewHolder holder) {
            return holder.colorView;
        }

        static TextView getTitleView(CalendarViewHolder holder) {
            return holder.titleView;
        }

        static TextView getDetailsView(CalendarViewHolder holder) {
            return holder.detailsView;
        }

        static ImageView getSelectionView(CalendarViewHolder holder) {
            return holder.selectionView;
        }

        static AccountHolder getAccountHolder(CalendarViewHolder holder) {
            return holder.accountHolder;
        }

        static TextView getOwnerView(CalendarViewHolder holder) {
            return holder.ownerView;
        }

        static void setColorView(CalendarViewHolder holder, View view) {
            holder.colorView = view;
        }

        static void setTitleView(CalendarViewHolder holder, TextView view) {
            holder.titleView = view;
        }

        static void setDetailsView(CalendarViewHolder holder, TextView view) {
            holder.detailsView = view;
        }

        static void setSelectionView(CalendarViewHolder holder, ImageView view) {
            holder.selectionView = view;
        }

        static void setAccountHolder(CalendarViewHolder holder, AccountHolder acountHolder) {
            holder.accountHolder = acountHolder;
        }

        static void setOwnerView(CalendarViewHolder holder, TextView view) {
            holder.ownerView = view;
        }
    }

    /**
     * Caches the badge, account type and account name views; used inside calendar rows and as the
     * tag of section header views.
     */
    private class AccountHolder {
        private View badgeView;
        private TextView accountNameView;
        private TextView accountTypeView;

        static View getBadgeView(AccountHolder accountHolder) {
            return accountHolder.badgeView;
        }

        static TextView getAccountNameView(AccountHolder accountHolder) {
            return accountHolder.accountNameView;
        }

        static TextView getAccountTypeView(AccountHolder accountHolder) {
            return accountHolder.accountTypeView;
        }

        static void setBadgeView(AccountHolder accountHolder, View view) {
            accountHolder.badgeView = view;
        }

        static void setAccountNameView(AccountHolder accountHolder, TextView view) {
            accountHolder.accountNameView = view;
        }

        static void setAccountTypeView(AccountHolder accountHolder, TextView view) {
            accountHolder.accountTypeView = view;
        }
    }

    /**
     * The base adapter passes an untyped holder; it must be one produced by createHolder.
     */
    @Override
    public void initHolder(final View convertView, final Object holder) {
        initCalendarHolder(convertView, (CalendarViewHolder) holder);
    }

    /**
     * Casts and forwards to bindCalendarHolder; the item must be an AndroidCalendar.
     */
    @Override
    public void bindSectionItem(final Object o, final int position, final Object holder, final boolean showBadge) {
        this.bindCalendarHolder((AndroidCalendar) o, position, (CalendarViewHolder) holder, showBadge);
    }
}
