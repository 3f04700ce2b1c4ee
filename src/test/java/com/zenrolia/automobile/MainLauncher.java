/*
 * Starts the Main activity in Robolectric and reports what a user would see on first launch: the
 * window title, every visible non-empty text on the screen, and the texts of any dialog still
 * showing. It also names the next activity Main asked to start, if any, and renders the decor view
 * to target/main.png. Native graphics mode is what gives the PNG real pixels.
 */
package com.zenrolia.automobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app the way Android does: Main, in Robolectric. Prints the title and the texts on
 * the screen and writes target/main.png. Run: mvn -B test -Dtest=MainLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainLauncher {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume. The idle call then runs
        // whatever those steps posted to the main looper, so dialogs and deferred starts exist
        // before anything is read.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + main.getTitle());
        printTexts(main.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // peek leaves the intent in the queue, so inspecting it here changes nothing for later
        // reads.
        Intent next = shadowOf(main).peekNextStartedActivity();
        if (next != null)
            System.out.println("Started: " + next.getComponent().getClassName());
        writePng(main, "target/main.png");
    }

    /**
     * Walks the view tree depth-first in child order. An invisible or gone view ends the walk for
     * its whole subtree, and text views with empty text are skipped.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    static void writePng(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out with a width and height above zero, because
        // Bitmap.createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + path);
    }
}
