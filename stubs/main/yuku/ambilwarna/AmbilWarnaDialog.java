/*
 * Stand-in for the AmbilWarna colour picker dialog (yuku.ambilwarna), which no registry reachable
 * here serves. Only what CreateCalendarFragment calls: a dialog that starts at the current colour,
 * lets the user change hue, saturation and brightness on three sliders with a preview swatch, and
 * reports the chosen colour (onOk) or the cancel (onCancel) to its listener.
 */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class AmbilWarnaDialog {

    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialog dialog);

        void onOk(AmbilWarnaDialog dialog, int color);
    }

    private final AlertDialog dialog;
    private final View preview;
    private final SeekBar hue;
    private final SeekBar saturation;
    private final SeekBar value;
    private final int alpha;

    /**
     * originalColor is the colour the calendar has; currentColor is where the sliders start (the
     * two differ when the dialog is rebuilt after a configuration change).
     */
    public AmbilWarnaDialog(Context context, int originalColor, int currentColor, final OnAmbilWarnaListener listener) {
        this.alpha = Color.alpha(currentColor);
        float[] hsv = new float[3];
        Color.colorToHSV(currentColor, hsv);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3 * padding));
        hue = addSlider(context, layout, 360, Math.round(hsv[0]));
        saturation = addSlider(context, layout, 100, Math.round(hsv[1] * 100));
        value = addSlider(context, layout, 100, Math.round(hsv[2] * 100));
        updatePreview();

        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onOk(AmbilWarnaDialog.this, getColor()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCancel(AmbilWarnaDialog.this))
                .setOnCancelListener(d -> listener.onCancel(AmbilWarnaDialog.this))
                .create();
    }

    private SeekBar addSlider(Context context, LinearLayout layout, int max, int progress) {
        SeekBar slider = new SeekBar(context);
        slider.setMax(max);
        slider.setProgress(progress);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(slider);
        return slider;
    }

    private void updatePreview() {
        if (preview != null && hue != null && saturation != null && value != null) {
            preview.setBackgroundColor(getColor());
        }
    }

    /** The colour the sliders show now, with the alpha of the starting colour. */
    public int getColor() {
        return Color.HSVToColor(alpha, new float[]{hue.getProgress(), saturation.getProgress() / 100f, value.getProgress() / 100f});
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
