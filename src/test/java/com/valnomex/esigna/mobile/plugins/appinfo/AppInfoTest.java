/*
 * Checks that the AppInfo plugin, reached through MainActivity's plugin bridge, answers the
 * manifest's package name, version code and version name as JSON, and answers -1 to any other
 * action.
 */
package com.valnomex.esigna.mobile.plugins.appinfo;

import static org.junit.Assert.assertEquals;

import com.valnomex.esigna.mobile.box.TestSupport;
import com.valnomex.esigna.mobile.box.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    @Test
    public void getAppInfoAnswersTheManifestsPackageAndVersion() throws Exception {
        MainActivity main = TestSupport.startMain();

        // The answer is read from the first recorded result without waiting for it.
        JSONObject info = new JSONObject(TestSupport.call(main, "AppInfo", "getAppInfo", new JSONArray()).results.get(0).getMessage());

        assertEquals("com.valnomex.esigna.mobile.box", info.getString("packageName"));
        assertEquals(25, info.getInt("versionCode"));
        assertEquals("4.0.0", info.getString("versionName"));
        // The message is the JSON form of the string, hence the quotes around -1.
        assertEquals("\"-1\"", TestSupport.call(main, "AppInfo", "other", new JSONArray()).results.get(0).getMessage());
    }
}
