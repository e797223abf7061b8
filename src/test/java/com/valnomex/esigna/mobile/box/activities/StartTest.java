/*
 * Tests the start path. On a first run the splash opens the tutorial, whose R.id.omitir click
 * opens MainActivity with its web app and plugins, and a recreated splash starts the tutorial only
 * once. Later runs go straight to MainActivity, and MainActivity without storage permissions shows
 * a notice and builds no web view. The "firstTime" flag in PrefsStore picks the route.
 */
package com.valnomex.esigna.mobile.box.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.TestSupport;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.support.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Feature names that the plugin manager must resolve once MainActivity is created. Each is
     * checked for a non-null plugin.
     */
    private static final String[] PLUGINS = { "AppInfo", "OcultarProgreso", "OpenDoc", "Update", "GoConfiguration",
            "MFileChooser", "ImageViewer", "LoadImage", "HandleCertificate", "Sign", "Login" };

    @Test
    public void firstRunShowsTheTutorialWhoseSkipOpensTheWebApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.getRequiredPermissions());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The tutorial is found only after two seconds of looper time. laterRunGoesStraightToMain
        // reads its intent without idling, so that route starts during setup().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent tuto = shadowOf(splash).getNextStartedActivity();
        assertEquals(TutoActivity.class.getName(), tuto.getComponent().getClassName());
        // getInt falls back to 1, so reading 25 shows the splash stored "version".
        assertEquals(25, PrefsStore.getInstance(splash).getInt("version", 1));

        TutoActivity tutorial = Robolectric.buildActivity(TutoActivity.class, tuto).setup().get();
        tutorial.findViewById(R.id.omitir).performClick();
        Intent main = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // create() alone is enough for the web view field to be set and its URL loaded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).create().get();
        CordovaWebView webView = TestSupport.webView(activity);
        assertEquals("http://127.0.0.1:8080/index.html?locale=en", webView.getUrl());
        for (String name : PLUGINS) {
            assertNotNull(name, webView.getPluginManager().getPlugin(name));
        }
    }

    @Test
    public void aSplashRebuiltOnFirstRunOpensOnlyTheTutorial() {
        PrefsStore.getInstance(RuntimeEnvironment.getApplication()).putBoolean("firstTime", true);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // recreate() destroys the first splash and builds a new one over the same pending looper
        // tasks before any time passes.
        splash.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(TutoActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns. A second null therefore shows
        // exactly one activity was started.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void laterRunGoesStraightToMain() {
        PrefsStore.getInstance(RuntimeEnvironment.getApplication()).putBoolean("firstTime", false);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deniedStorageShowsTheNoticeAndLoadsNothing() {
        // No permissions are granted here, so the activity keeps the web view field null and shows
        // only the notice.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noPermissions).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
        assertNull(TestSupport.webView(activity));
    }
}
