/*
 * main passes the optional file path to the test only through the start.file system property,
 * because JUnitCore creates and runs the test class itself. The test builds a MAIN or VIEW intent,
 * sets up the activity, and after idling prints the view tree and any open dialog. It then draws
 * the root view into a bitmap saved as a PNG. The process exit code is 0 only when the run
 * succeeded.
 */
package tk.beldavio.ical;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import tk.beldavio.ical.host.Host;

/**
 * The start: does the host's part (calendar provider, licence server stand-in), starts
 * StartActivity under Robolectric, as the launcher does or, given an .ics path, as Android does
 * when a user opens that file, then prints the view tree and writes target/start.png.
 * Run: mvn -B test-compile exec:java [-Dexec.args=path/to/file.ics]
 */
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // A logging setting given on the command line is kept; otherwise the default is stderr.
        System.setProperty("robolectric.logging", System.getProperty("robolectric.logging", "stderr"));
        if (args.length > 0) {
            // Resolved against the current directory now, so a relative path given on the command
            // line still points to the same file.
            System.setProperty("start.file", new File(args[0]).getAbsolutePath());
        }
        Result result = JUnitCore.runClasses(Run.class);
        // Prints the trace of each failure, since JUnitCore reports nothing by itself.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void start() throws Exception {
            Host.setUp();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            String file = System.getProperty("start.file");
            if (file != null) {
                // A VIEW intent with a file URI and the text/calendar type; without a path the
                // intent stays MAIN.
                intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file)), "text/calendar");
            }
            // The explicit component makes the intent go straight to StartActivity.
            intent.setClassName("tk.beldavio.icalimportexport.generic", StartActivity.class.getName());
            Activity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
            // Gives startup work time to finish before the tree is dumped.
            Host.idleFor(3000);
            View root = activity.getWindow().getDecorView().getRootView();
            System.out.println(Host.dump(root));
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:\n" + Host.dump(dialog.getWindow().getDecorView()));
            }
            // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a width or
            // height of zero, as a root that was never laid out would give.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative path, so the target directory must already exist under the working
            // directory or the FileOutputStream throws.
            File png = new File("target/start.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }
}
