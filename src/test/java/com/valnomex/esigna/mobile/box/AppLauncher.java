/*
 * Walks the app's start in Robolectric. It starts the two loopback servers, grants the storage
 * permissions and resolves the manifest's launcher activity. Then it builds up to five activities
 * in turn, each from the intent the previous one started. For each screen it advances the main
 * looper two seconds, prints visible texts and writes a PNG. When a screen starts nothing,
 * clicking its R.id.omitir view, if present, supplies the next intent.
 */
package com.valnomex.esigna.mobile.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import csserver.CsServer;
import signserver.SignServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The app's start as a user sees it, in Robolectric: `mvn -B test -Dtest=AppLauncher`.
 * (Not a test: its name keeps it out of the test run.)
 * Opens the manifest's launcher activity, follows the screens it leads to (the skip button of the
 * tutorial, the storage permission granted), prints the texts shown and saves a screenshot of each
 * screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The stand-ins in stubs/ for the servers the app talks to, on loopback.
        System.out.println("CS server stand-in on 127.0.0.1:" + new CsServer(CsServer.DEFAULT_PORT).start());
        System.out.println("Signing server stand-in on 127.0.0.1:" + new SignServer(SignServer.DEFAULT_PORT).start());
        // Granting before launch keeps MainActivity off its no-permission notice, the path
        // StartTest checks when nothing is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                com.valnomex.esigna.mobile.box.activities.MainActivity.getRequiredPermissions());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // The intent is made explicit because classOf reads its component. found.get(0) throws if
        // no activity matches the launcher query.
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Intent next = launch;
        // The limit of five ends the walk even if screens keep starting one another.
        for (int screen = 1; next != null && screen <= 5; screen++) {
            Activity activity = Robolectric.buildActivity(classOf(next), next).setup().get();
            // Runs main-looper tasks due within two seconds of looper time, such as a start the
            // splash posts with a delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            show(screen, activity);
            next = shadowOf(activity).getNextStartedActivity();
            View skip = activity.findViewById(R.id.omitir);
            // The skip view is only clicked when the screen started no activity on its own.
            if (next == null && skip != null) {
                skip.performClick();
                next = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        // getComponent() is null for an implicit intent, which makes this throw. The unchecked
        // cast cannot catch a non-Activity class.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void show(int screen, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName());
        printTexts(root);
        // createBitmap rejects a zero width or height, so a root not yet laid out still gets a 1×1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // For example, "1-SplashScreen.png". A later run overwrites the file of the same screen.
        File file = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree, so texts under it are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their non-empty texts print as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
