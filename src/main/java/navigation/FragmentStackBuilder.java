/*
 * Records an ordered list of fragment class names with their argument bundles and a support-dialog
 * flag, and carries them between activities as a Parcelable intent extra. A builder is filled
 * through chained add calls, stored with writeToIntent, read back with fromIntent, then replayed
 * by startFragments. Replay clears the activity's back stack and recreates each fragment in order.
 * The parcel constructor and writeToParcel must keep the same field order.
 */
package navigation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import app.resources.ViewIds;

import app.fragments.BaseCalendarFragment;
import app.fragments.DashboardFragment;
import app.support.DialogFactory;
import app.support.LogReportListener;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;

public class FragmentStackBuilder implements Parcelable
{
    public static final Creator CREATOR = new Creator()
    {
        public FragmentStackBuilder createFromParcel(Parcel in)
        {
            return new FragmentStackBuilder(in);
        }

        public FragmentStackBuilder[] newArray(int size)
        {
            return new FragmentStackBuilder[size];
        }
    };

    /**
     * The two lists are parallel: entry i of the class names belongs with entry i of the bundles,
     * and addFragmentWithArgs appends to both together.
     */
    private final List fragmentClasses = new ArrayList();
    private final List fragmentArgs = new ArrayList();

    private boolean showSupport = false;

    public FragmentStackBuilder()
    {
        // The default stack always starts with the dashboard, so fragments added later sit on top
        // of it.
        addFragment(DashboardFragment.class);
    }

    public FragmentStackBuilder(Parcel in)
    {
        // Reads in the order writeToParcel writes: names, then bundles, then the flag stored as an
        // int.
        in.readStringList(fragmentClasses);
        in.readTypedList(fragmentArgs, Bundle.CREATOR);
        showSupport = in.readInt() != 0;
    }

    public static FragmentStackBuilder fromIntent(Intent target)
    {
        if (target.hasExtra("ExtraStackRebuilder"))
        {
            // Returns null when the extra is absent, so callers must check the result.
            return (FragmentStackBuilder) target.getParcelableExtra("ExtraStackRebuilder");
        }

        return null;
    }

    public FragmentStackBuilder addFragment(Class fragmentClass)
    {
        return addFragmentWithArgs(fragmentClass, null);
    }

    public FragmentStackBuilder addFragmentWithArgs(Class fragmentClass, Bundle arguments)
    {
        fragmentClasses.add(fragmentClass.getName());
        // A null argument becomes an empty Bundle, so the lists stay aligned and getLastArgs has a
        // bundle to return.
        fragmentArgs.add(arguments == null ? new Bundle() : arguments);

        return this;
    }

    public void writeToIntent(Intent target)
    {
        target.putExtra("ExtraStackRebuilder", this);
    }

    public void startFragments(StartActivity startActivity)
    {
        try
        {
            boolean animate = PreferencesGen.getInstance(startActivity).isAnimateFragmentTransitions();

            if(startActivity.getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                // pops the whole back stack inclusively
                startActivity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // The current calendar, when present, is written into every entry's stored bundle, so
            // replaying changes the builder's own bundles.
            AndroidCalendar currentCal = startActivity.getCalendar2();

            for(int i = 0; i < fragmentClasses.size(); ++i)
            {
                String className = (String) fragmentClasses.get(i);

                Bundle fragmentArgument = (Bundle) this.fragmentArgs.get(i);
                fragmentArgument = fragmentArgument == null ? new Bundle() : fragmentArgument;

                // For three entries, i=0 replaces the container's content, while i=1 and i=2 are
                // added with back-stack entries, so pressing back twice returns to the first.
                boolean alreadyDisplayed = i > 0;

                if(currentCal != null)
                {
                    BaseCalendarFragment.putBaseCalendar(fragmentArgument, currentCal);
                }

                // Needs a public no-argument constructor; any failure jumps to the catch block,
                // which ends the loop and skips the support dialog.
                Fragment fragment = (Fragment) Class.forName(className).newInstance();
                fragment.setArguments(fragmentArgument);

                FragmentTransaction transaction = startActivity.getSupportFragmentManager().beginTransaction();
                if(!alreadyDisplayed)
                {
                    transaction.replace(ViewIds.fragmentContainer, fragment, fragment.getClass().getName());
                }
                else
                {
                    if(animate)
                    {
                        // Fades only apply to stacked entries and only when the preference is on;
                        // they cover enter, exit, pop-enter and pop-exit.
                        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android
                                .R.anim.fade_out);
                    }

                    transaction.add(ViewIds.fragmentContainer, fragment, fragment.getClass().getName());
                    transaction.addToBackStack(fragment.getClass().getName());
                }
                transaction.commit();
            }

            // Shown after all transactions are committed, so the dialog opens over the rebuilt
            // stack.
            if (this.showSupport)
            {
                DialogFactory.showFailureDialog(startActivity, new LogReportListener(startActivity, "Support"), null);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeStringList(fragmentClasses);
        dest.writeTypedList(fragmentArgs);
        dest.writeInt(showSupport ? 1 : 0);
    }

    public Bundle getLastArgs()
    {
        // Returns the most recently added bundle so callers can fill it after addFragment; an
        // empty list throws IndexOutOfBoundsException.
        return (Bundle) fragmentArgs.get(fragmentArgs.size() - 1);
    }

    /**
     * Returns this so it can be chained with the add calls.
     */
    public FragmentStackBuilder setShowSupport(boolean showSupport)
    {
        this.showSupport = showSupport;

        return this;
    }
}
