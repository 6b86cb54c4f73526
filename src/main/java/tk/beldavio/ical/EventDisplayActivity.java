package tk.beldavio.ical;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import tk.beldavio.ical.fragments.view.EventDisplayFragment;

/**
 * Shows the event list of an import, archive, delete or export run, or the events of a source
 * before import. It only hosts EventDisplayFragment: the caller hands the data over through the
 * fragment's static setters (setComponentsList, setCalendarComponents) before starting it.
 */
public class EventDisplayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new EventDisplayFragment())
                    .commit();
        }
    }
}
