/*
 * Closes itself on a touch outside its content container or on either button. It reports RESULT_OK
 * except when the second button sets RESULT_CANCELED.
 */
package tk.beldavio.ical;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.resources.StringIds;
import app.resources.ViewIds;

/**
 * Transparent activity that finishes on a touch outside its content; its two
 * buttons finish it with RESULT_OK or RESULT_CANCELED.
 */
public class TransparentEventDisplayActivity extends AppCompatActivity {



    @Override
    public void onBackPressed() {
        // Back is reported as RESULT_OK rather than cancel, the same result as the first button.
        setResult(RESULT_OK);


        super.onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StringIds.f);

        final Rect mCheckRect = new Rect();
        final View container = findViewById(ViewIds.u);

        // Compares the touch coordinates from the decor view with the container's global visible
        // rect. Returning false leaves the touch unconsumed, so it still reaches other views.
        getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                container.getGlobalVisibleRect(mCheckRect);
                if (!mCheckRect.contains((int) event.getX(), (int) event.getY())) {
                    finish();
                }
                return false;
            }
        });

        findViewById(ViewIds.A).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(ViewIds.B).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

}
