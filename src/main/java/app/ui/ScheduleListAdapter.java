/*
 * Lists accounts and schedules in sections, each row with a radio button marking the one selected
 * item. getItemViewType tells the two row kinds apart: 0 for an Account and 1 for anything else.
 * createHolderForType and initHolderForType build and wire the matching holder, and
 * bindSectionItem fills it. Schedule rows hand their details to one shared ScheduleAdapter styler.
 * Account rows get a one- or two-line name label, and their section is named after the CALDAV
 * type. setSelectedItem stores the choice and triggers a rebind, and binding checks a row's radio
 * only when its item is the same instance as the stored one.
 */
package app.ui;

import android.accounts.Account;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import ui.adapters.SectionIndexAdapter;

import app.resources.StringIds;
import app.resources.ViewIds;
import app.support.HtmlUtils;
import app.support.LineHeightPadding;
import app.ui.adapters.ScheduleAdapter;

import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.caldav.AccountHelper;

public class ScheduleListAdapter extends SectionIndexAdapter
{
    /**
     * One styler serves every schedule row; each row keeps its own style holder, created in
     * createHolderForType and bound to views in initHolderForType.
     */
    private final ScheduleAdapter itemStyler = new ScheduleAdapter(true);
    /**
     * Compared with == in bindSectionItem, so the caller must pass the same instance the list
     * holds; null leaves every radio unchecked.
     */
    private Object                selectedItem = null;

    public ScheduleListAdapter()
    {
        super(StringIds.accountItem, StringIds.scheduleItem);
    }

    /**
     * Appends a line, separated from the previous one by a line break, and marks its end with a
     * {@link LineHeightPadding}.
     *
     * @param builder          The {@link android.text.SpannableStringBuilder} to add the next line to.
     * @param text             The line text.
     * @param manualLineHeight The value passed to the {@link LineHeightPadding}.
     */
    private void appendLine(SpannableStringBuilder builder, CharSequence text, int manualLineHeight)
    {
        // A break is added only when text already exists, so the first line has none: appending
        // "A" then "B" yields "A\nB".
        if (builder.length() > 0)
            builder.append("\n");

        builder.append(text);

        // from and to are equal, so the padding span is zero-width and sits right after the
        // appended line's text.
        int from = builder.length();
        int to = from;

        builder.setSpan(new LineHeightPadding(manualLineHeight), from, to, 0);
    }

    @Override
    public Object createHolderForType(int type)
    {
        // The type values must stay in step with getItemViewType. Here only 0 yields an account
        // holder, while initHolderForType treats only 1 as a schedule, so the two methods agree
        // just for 0 and 1.
        if (type == 0)
        {
            return new AccountViewHolder();
        }
        else
        {
            ScheduleViewHolder holder = new ScheduleViewHolder();
            // Only the style holder is created here; its views are looked up later, when
            // initHolderForType calls itemStyler.initHolder with the row view.
            ScheduleViewHolder.setStyleHolder(holder, itemStyler.createHolder());

            return holder;
        }
    }

    @Override
    public void initHolderForType(View v, Object holder, int type)
    {
        if (type == 1)
        {
            ScheduleViewHolder scheduleViewHolder = (ScheduleViewHolder) holder;

            ScheduleViewHolder.setTypeLabel(scheduleViewHolder, (TextView) v.findViewById(ViewIds.typeLabel));
            ScheduleViewHolder.setRadioButton(scheduleViewHolder, (RadioButton) v.findViewById(ViewIds.scheduleRadio));

            itemStyler.initHolder(v, ScheduleViewHolder.getStyleHolder(scheduleViewHolder));
        }
        else
        {
            AccountViewHolder accountViewHolder = (AccountViewHolder) holder;

            AccountViewHolder.setTypeLabel(accountViewHolder, (TextView) v.findViewById(ViewIds.typeLabel));
            AccountViewHolder.setNameLabel(accountViewHolder, (TextView) v.findViewById(ViewIds.accountName));
            AccountViewHolder.setRadioButton(accountViewHolder, (RadioButton) v.findViewById(ViewIds.accountRadio));
        }
    }

    @Override
    public void bindSectionItem(Object item, int position, Object holder, boolean isFirst)
    {
        TextView label;
        Schedule.TYPE type;

        // The branch is chosen by the item's class, not the holder's, so an item must be bound to
        // the holder made for its view type.
        if (item instanceof Schedule)
        {
            Schedule schedule = (Schedule) item;
            ScheduleViewHolder scheduleViewHolder = (ScheduleViewHolder) holder;

            itemStyler.fillDetails(schedule, position, ScheduleViewHolder.getStyleHolder(scheduleViewHolder), true);

            type = schedule.getType();
            label = ScheduleViewHolder.getTypeLabel(scheduleViewHolder);
            ScheduleViewHolder.getRadioButton(scheduleViewHolder).setChecked(item == selectedItem);
        }
        else
        {
            AccountViewHolder accountHolder = (AccountViewHolder) holder;
            // Account rows take CALDAV as their type, so the header text matches what
            // getSectionName returns for them.
            type = Schedule.TYPE.CALDAV;

            SpannableStringBuilder builder = new SpannableStringBuilder();

            // Built from the name label's context on every bind, to read the account's settings
            // name.
            AccountHelper accountHelper = new AccountHelper(AccountViewHolder.getNameLabel(accountHolder).getContext());
            String accountName = accountHelper.getSettings((Account) item).getName();
            // One sixth of the label's line height, with integer division: a 50-pixel line height
            // gives 8.
            int manualLineHeight = AccountViewHolder.getNameLabel(accountHolder).getLineHeight() / 6;

            // With a settings name, the label shows two lines: the enlarged bold name, then the
            // account name. Without one, it shows just the account name, with no padding spans.
            if (!TextUtils.isEmpty(accountName))
            {
                // The name is HTML-escaped before the <b> wrapper, so characters such as < or &
                // show as text instead of being read as markup.
                appendLine(builder, HtmlUtils.fromHtml("<b>" + TextUtils.htmlEncode(accountName) + "</b>"), manualLineHeight);
                // Scales characters 0 up to the raw name's length by 1.2; the range starts at the
                // first line because the builder was empty before it.
                builder.setSpan(new RelativeSizeSpan(1.2f), 0, accountName.length(), 0);
                appendLine(builder, ((Account) item).name, manualLineHeight);
            }
            else
            {
                builder.append(((Account) item).name);
            }

            AccountViewHolder.getNameLabel(accountHolder).setText(builder);

            label = AccountViewHolder.getTypeLabel(accountHolder);
            AccountViewHolder.getRadioButton(accountHolder).setChecked(item == selectedItem);
        }

        // The type label acts as the section header, shown only on a section's first row. Both
        // branches are needed because recycled rows keep the visibility from their last bind.
        if (isFirst)
        {
            label.setVisibility(View.VISIBLE);
            label.setText(type.getText());
        }
        else
        {
            label.setVisibility(View.GONE);
        }
    }

    @Override
    protected CharSequence getSectionName(Object o)
    {
        // Must give the same text as the header set in bindSectionItem: the schedule's type text,
        // or CALDAV text for any other item.
        if (o instanceof Schedule)
            return ((Schedule) o).getType().getText();
        else
            return Schedule.TYPE.CALDAV.getText();
    }

    @Override
    public int getItemViewType(int position)
    {
        if (getItem(position) instanceof Account)
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }

    /**
     * notifyDataSetChanged rebinds the visible rows so the old and new radio buttons update.
     */
    public void setSelectedItem(Object selectedItem)
    {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    public Object getSelectedItem()
    {
        return selectedItem;
    }

    /**
     * Holds an account row's views; all access goes through static accessors that take the holder
     * as their first argument.
     */
    private static class AccountViewHolder
    {
        private RadioButton radioButton;
        private TextView    typeLabel;
        private TextView    nameLabel;

        /**
         * Setter for radioButton
         *
         * @param accountViewHolder Account view holder
         * @param RadioButton
         *         the new value.
         */
        private static void setRadioButton(AccountViewHolder accountViewHolder, RadioButton RadioButton)
        {
            accountViewHolder.radioButton = RadioButton;
        }

        /**
         * Setter for typeLabel
         *
         * @param accountViewHolder Account view holder
         * @param TextView
         *         the new value.
         */
        private static void setTypeLabel(AccountViewHolder accountViewHolder, TextView TextView)
        {
            accountViewHolder.typeLabel = TextView;
        }

        /**
         * Setter for nameLabel
         *
         * @param accountViewHolder Account view holder
         * @param TextView
         *         the new value.
         */
        private static void setNameLabel(AccountViewHolder accountViewHolder, TextView TextView)
        {
            accountViewHolder.nameLabel = TextView;
        }

        private static RadioButton getRadioButton(AccountViewHolder accountViewHolder)
        {
            return accountViewHolder.radioButton;
        }

        private static TextView getTypeLabel(AccountViewHolder accountViewHolder)
        {
            return accountViewHolder.typeLabel;
        }

        private static TextView getNameLabel(AccountViewHolder accountViewHolder)
        {
            return accountViewHolder.nameLabel;
        }
    }

    /**
     * Pairs the radio button and type label with the shared styler's own holder for the schedule
     * details.
     */
    private static class ScheduleViewHolder
    {
        private RadioButton                radioButton;
        private TextView                   typeLabel;
        private ScheduleAdapter.ScheduleViewHolder2 styleHolder;

        /**
         * Setter for radioButton
         *
         * @param scheduleViewHolder Schedule view holder
         * @param RadioButton
         *         the new value.
         */
        private static void setRadioButton(ScheduleViewHolder scheduleViewHolder, RadioButton RadioButton)
        {
            scheduleViewHolder.radioButton = RadioButton;
        }

        /**
         * Setter for typeLabel
         *
         * @param scheduleViewHolder Schedule view holder
         * @param TextView
         *         the new value.
         */
        private static void setTypeLabel(ScheduleViewHolder scheduleViewHolder, TextView TextView)
        {
            scheduleViewHolder.typeLabel = TextView;
        }

        /**
         * Setter for styleHolder
         *
         * @param scheduleViewHolder Schedule view holder
         * @param styleHolder
         *         the new value.
         */
        private static void setStyleHolder(ScheduleViewHolder scheduleViewHolder, ScheduleAdapter.ScheduleViewHolder2 styleHolder)
        {
            scheduleViewHolder.styleHolder = styleHolder;
        }

        private static RadioButton getRadioButton(ScheduleViewHolder scheduleViewHolder)
        {
            return scheduleViewHolder.radioButton;
        }

        private static TextView getTypeLabel(ScheduleViewHolder scheduleViewHolder)
        {
            return scheduleViewHolder.typeLabel;
        }

        private static ScheduleAdapter.ScheduleViewHolder2 getStyleHolder(ScheduleViewHolder scheduleViewHolder)
        {
            return scheduleViewHolder.styleHolder;
        }
    }
}
