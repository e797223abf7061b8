/*
 * Tests the hand-signature demo screen. signDemo opens it with the output path as the "path"
 * extra, draws two strokes, clicks handsign_start and runs the main looper. Then one test checks
 * the written file and the points listed per stroke, and the other checks the toast for a path
 * that cannot be written.
 */
package com.valnomex.esigna.mobile.box.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.valnomex.esigna.mobile.box.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HandSignDemoActivityTest {

    /** Draws one stroke from (x1, y1) to (x2, y2) on the view. */
    public static void stroke(View view, float x1, float y1, float x2, float y2) {
        // All three events share the down time "now", with event times 10 ms apart. The MOVE lies
        // at the midpoint, e.g. (30, 25) for (10,10)→(50,40).
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private HandSignDemoActivity signDemo(File out) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HandSignDemoActivity.class)
                .putExtra("path", out.getAbsolutePath());
        HandSignDemoActivity activity = Robolectric.buildActivity(HandSignDemoActivity.class, intent).setup().get();
        View signView = activity.findViewById(R.id.handsign_view);
        stroke(signView, 10, 10, 50, 40);
        stroke(signView, 60, 20, 90, 30);
        activity.findViewById(R.id.handsign_start).performClick();
        // Runs the work the click posted, so the file and text are in place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void savingShowsTheImageAndEachStrokesPoints() {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "demo.png");
        HandSignDemoActivity activity = signDemo(out);

        // File.length() is 0 for a missing file, so this holds only if a non-empty file was
        // written.
        assertTrue(out.length() > 0);
        String text = ((TextView) activity.findViewById(R.id.text)).getText().toString();
        // Strokes are numbered from 0 and listed after a leading newline, each point as "(x , y)
        // -> ". The second stroke starts at (60.0 , 20.0) and ends at (90.0 , 30.0).
        assertTrue(text, text.startsWith("\nTrazo 0\n(10.0 , 10.0) -> "));
        assertTrue(text, text.contains("\nTrazo 1\n(60.0 , 20.0) -> "));
        assertTrue(text, text.contains("(90.0 , 30.0) -> "));
    }

    @Test
    public void aFileThatCannotBeWrittenShowsTheSaveError() {
        // The directory does not exist, so writing the file fails.
        signDemo(new File("/nonexistent-dir/demo.png"));

        assertEquals("Error saving: 102", ShadowToast.getTextOfLatestToast());
    }
}
