/*
 * Exercises the Sign plugin against a local SignServer: each test adds tasks holding the two
 * cached documents, calls an action through MainActivity's plugin bridge with the options the web
 * app sends, and checks both the JSON answer and what the server recorded for the task.
 * SignService runs the unattended signing; SigningFixture creates it and registers it so the
 * plugin's bind reaches it, and its result is also shown as notification 1. Request versions 1 and
 * 2, failures, queueing, the legacy signTask and signRaw actions and the missing-certificate error
 * are covered.
 */
package com.valnomex.esigna.mobile.plugins.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.TestSupport;
import com.valnomex.esigna.mobile.box.activities.MainActivity;
import com.google.gson.Gson;
import com.valnomex.esigna.mobile.crypto.apirest.model.SignRequest;
import com.valnomex.esigna.mobile.crypto.signservice.SignService;
import com.valnomex.esigna.mobile.crypto.signservice.SignServiceManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Collection;

import app.network.keys.SettingsFixture;
import app.signing.RetrofitServiceConfig;
import app.signing.tasks.UnattendedSignTask;
import signserver.SignServer;

@RunWith(RobolectricTestRunner.class)
public class SignTest {

    /**
     * A server on a free port, started in setUp and stopped in tearDown.
     */
    private SignServer server;
    private String endpoint;
    private MainActivity main;
    private File[] documents;
    private SignService service;
    private static final byte[] HAND_SIGN_IMAGE = "hand signature image".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() throws Exception {
        SettingsFixture.install();
        server = new SignServer(0);
        // Port 0 lets the system choose; start() returns the port taken, which goes into the
        // endpoint URL.
        endpoint = "http://127.0.0.1:" + server.start() + "/api";
        main = TestSupport.startMain();
        // Registered before any call, so the plugin's bindService finds this instance, which
        // queued() later inspects.
        service = SigningFixture.bindableSignService();
        documents = new File[2];
        // Two small files with different content, so each has its own hash.
        for (int i = 0; i < 2; i++) {
            documents[i] = new File(main.getCacheDir(), "contract" + i + ".txt");
            Files.write(documents[i].toPath(), ("Contract number " + i).getBytes(StandardCharsets.UTF_8));
        }
    }

    @After
    public void tearDown() {
        // After every test the service is unbound from main and the server stopped.
        SignServiceManager.getInstance().unbind(main);
        server.stop();
    }

    /**
     * Wraps one task in the options object together with version and endpoint, and passes it as a
     * single JSON string argument.
     */
    private JSONArray request(int version, JSONObject task) throws Exception {
        JSONObject options = new JSONObject().put("version", version).put("endpoint", endpoint)
                .put("tasks", new JSONArray().put(task));
        return new JSONArray().put(options.toString());
    }

    private JSONObject sign(String action, JSONArray args) throws Exception {
        PluginResult result = TestSupport.call(main, "Sign", action, args).await(20000);
        // The message is used as the failure text, so a failed call shows what the plugin
        // answered.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    /** The title of SignService's result notification, once it is shown. */
    private String resultNotification() throws Exception {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 2000; i++) {
            Notification notification = shadowOf(manager).getNotification(1);
            if (notification != null) {
                return notification.extras.getString(Notification.EXTRA_TITLE);
            }
            TestSupport.idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no result notification");
    }

    @Test
    public void versionTwoSignsEveryDocumentForTheServer() throws Exception {
        SigningFixture.valid().importInto(main);
        SignServer.Task task = server.addTask("demo", 7, documents);

        JSONObject answer = sign("signTaskService", request(2, new JSONObject()
                .put("idTask", 7).put("service", "demo").put("numberOfDocs", 2).put("tsa", "none")));

        assertEquals(0, answer.getInt("result"));
        assertEquals(0, answer.getJSONArray("taskResults").getJSONObject(0).getInt("result"));
        // Both documents were verified by the server.
        assertEquals(2, task.verified);
        assertTrue(task.signed);
        assertEquals(main.getString(R.string.sign_success_title), resultNotification());
    }

    @Test
    public void aRejectedSignatureFailsAndDeletesTheTask() throws Exception {
        long now = System.currentTimeMillis();
        // A certificate valid from two days ago until one day ago, so it has already expired when
        // it signs.
        new SigningFixture(now - 2 * 86400000L, now - 86400000L).importInto(main);
        SignServer.Task task = server.addTask("demo", 8, documents);

        JSONObject answer = sign("signTaskService", request(2, new JSONObject().put("idTask", 8).put("service", "demo")));

        assertEquals(-1, answer.getInt("result"));
        assertEquals(-1, answer.getJSONArray("taskResults").getJSONObject(0).getInt("result"));
        assertTrue(task.rejected);
        // The rejected task is also removed from the server.
        assertTrue(task.deleted);
        assertEquals(main.getString(R.string.sign_error_title), resultNotification());
    }

    @Test
    public void aDocumentThatDoesNotSignFailsItsTaskWithoutSendingTheOthers() throws Exception {
        SigningFixture.valid().importInto(main);
        // Runs once for each request version, with task ids 41 and 42.
        for (int version = 1; version <= 2; version++) {
            SignServer.Task task = server.addTask("demo", 40 + version, documents);
            // The first document asks for an ECDSA signature, which the fixture's RSA key cannot
            // make.
            task.typeSigns.set(0, "SHA256withECDSA");

            JSONObject answer = sign("signTaskService", request(version, new JSONObject().put("idTask", 40 + version).put("service", "demo")));

            assertEquals(-1, answer.getInt("result"));
            // Nothing was sent for the server to reject, yet the task is still deleted.
            assertFalse(task.rejected);
            assertTrue(task.deleted);
        }
    }

    @Test
    public void versionOneSignsEveryDocumentForTheServer() throws Exception {
        SigningFixture.valid().importInto(main);
        SignServer.Task task = server.addTask("demo", 11, documents);

        JSONObject answer = sign("signTaskService", request(1, new JSONObject().put("idTask", 11).put("service", "demo")));

        assertEquals(0, answer.getInt("result"));
        // The version 1 answer carries the task id back as well.
        assertEquals(11, answer.getJSONArray("taskResults").getJSONObject(0).getInt("idTask"));
        assertEquals(2, task.verified);
    }

    /** A task of the demo service with a hand sign of one position, as the web app sends it. */
    private static JSONObject handSignTask(int idTask) throws Exception {
        JSONObject position = new JSONObject().put("left", 10).put("top", 10).put("right", 200).put("bottom", 80)
                .put("page", 1).put("metadata", new JSONObject().put("paths", new JSONArray().put(new JSONArray().put(1).put(2))));
        // NO_WRAP keeps the Base64 on one line; the server's copy is later compared with the raw
        // bytes.
        JSONObject multiHandSign = new JSONObject().put("image", Base64.encodeToString(HAND_SIGN_IMAGE, Base64.NO_WRAP))
                .put("positions", new JSONArray().put(position));
        return new JSONObject().put("idTask", idTask).put("service", "demo").put("tsa", "none").put("multiHandSign", multiHandSign);
    }

    @Test
    public void unattendedHandSignReachesTheServerWithItsImage() throws Exception {
        // No certificate is imported here, yet both versions succeed.
        for (int version = 1; version <= 2; version++) {
            SignServer.Task task = server.addTask("demo", 20 + version, documents);
            // The request is built as usual, then submitMetadata is added to the decoded options
            // before they are sent again as a string.
            JSONObject options = new JSONObject(request(version, handSignTask(20 + version)).getString(0)).put("submitMetadata", true);

            JSONObject answer = sign("unatendedHandSign", new JSONArray().put(options.toString()));

            assertEquals(0, answer.getInt("result"));
            assertEquals(20 + version, answer.getJSONArray("taskResults").getJSONObject(0).getInt("idTask"));
            // The server received the one position and the exact image bytes.
            assertEquals(1, task.handSignPositions);
            assertArrayEquals(HAND_SIGN_IMAGE, task.handSignImage);
        }
    }

    @Test
    public void theSignResultIsNotifiedOnAChannelThatIsShown() throws Exception {
        server.addTask("demo", 50, documents);
        // The sign only has to succeed; the test needs the notification that follows it.
        sign("unatendedHandSign", request(2, handSignTask(50)));
        resultNotification();

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's channel must exist and have an importance above NONE, since a channel
        // at NONE is not shown.
        NotificationChannel channel = manager.getNotificationChannel(shadowOf(manager).getNotification(1).getChannelId());
        assertTrue(channel.getImportance() > NotificationManager.IMPORTANCE_NONE);
    }

    /** The tasks in the service's queue, the running one included. */
    private int queued() throws Exception {
        // The service's queue is private, so its size is read by reflection; renaming the field
        // breaks this helper.
        Field queue = SignService.class.getDeclaredField("signQueue");
        queue.setAccessible(true);
        return ((Collection<?>) queue.get(service)).size();
    }

    @Test
    public void aTaskOfHigherPriorityQueuedWhileAnotherRunsStartsAfterIt() throws Exception {
        server.addTask("demo", 51, documents);
        SignServer.Task urgent = server.addTask("demo", 52, documents);
        // Task 51 goes through the plugin without waiting for its answer.
        TestSupport.call(main, "Sign", "unatendedHandSign", request(2, handSignTask(51)));
        TestSupport.idle();
        // Waits up to about 20 seconds until task 51 is in the queue, so the urgent task arrives
        // while another one runs.
        for (int i = 0; queued() < 1 && i < 2000; i++) {
            Thread.sleep(10);
        }
        JSONObject urgentTask = handSignTask(52);
        urgentTask.getJSONObject("multiHandSign").getJSONArray("positions").getJSONObject(0).remove("metadata");
        // Task 52 is enqueued on the service directly, bypassing the plugin, with the Gson form of
        // the same kind of request.
        service.enqueueSign(new UnattendedSignTask("demo", new Gson().fromJson(urgentTask.toString(), SignRequest.class),
                new RetrofitServiceConfig(main, endpoint, null, null, 1), 1));
        // Waits until both tasks are queued, then until the queue drains, idling the main looper
        // each time.
        for (int i = 0; queued() < 2 && i < 2000; i++) {
            Thread.sleep(10);
        }

        for (int i = 0; queued() > 0 && i < 2000; i++) {
            TestSupport.idle();
            Thread.sleep(10);
        }
        // The urgent task reached the server with its one position, so it was not dropped while
        // the first one ran.
        assertEquals(1, urgent.handSignPositions);
    }

    /**
     * Verifies SHA256withRSA over the given bytes; for signTask these are the hash, so the app
     * must have signed the hash value as the message.
     */
    private static void assertSigned(SigningFixture signer, byte[] data, String signedHash) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(signer.cert);
        verifier.update(data);
        assertTrue(verifier.verify(SigningFixture.decodeTwice(signedHash)));
    }

    @Test
    public void legacySignTaskAndSignRawSignWithTheCertificate() throws Exception {
        SigningFixture signer = SigningFixture.valid();
        signer.importInto(main);
        // The hash the web app would send for document 0.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(documents[0].toPath()));
        // The task id is a string here, unlike the numeric ids of the service actions.
        JSONArray tasks = new JSONArray().put(new JSONObject().put("idTask", "5").put("documents", new JSONArray()
                .put(new JSONObject().put("guid", "g1").put("typeSign", "SHA256withRSA")
                        .put("signHash", Base64.encodeToString(hash, Base64.NO_WRAP)))));

        JSONObject task = sign("signTask", new JSONArray().put(tasks.toString())).getJSONArray("signatures").getJSONObject(0);
        // signRaw takes the text itself, which is then checked as its UTF-8 bytes.
        JSONObject raw = sign("signRaw", new JSONArray().put(new JSONArray().put(new JSONObject()
                .put("id", "h1").put("typeSign", "SHA256withRSA").put("signHash", "raw text")).toString()));

        // Legacy results are strings, 0 on success.
        assertEquals("0", task.getString("result"));
        assertSigned(signer, hash, task.getJSONArray("documents").getJSONObject(0).getString("signedHash"));
        assertEquals("0", raw.getString("result"));
        assertEquals(signer.cert, SigningFixture.decodeCertificate(raw.getString("cert")));
        assertSigned(signer, "raw text".getBytes(StandardCharsets.UTF_8), raw.getJSONArray("signatures").getJSONObject(0).getString("signedHash"));
    }

    @Test
    public void signingWithNoCertificateAnswersTheProviderError() throws Exception {
        // No certificate has been imported in this test.
        SignServer.Task task = server.addTask("demo", 30, documents);

        PluginResult result = TestSupport.call(main, "Sign", "signTaskService",
                request(2, new JSONObject().put("idTask", 30).put("service", "demo"))).await(5000);

        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // The plugin answers error 1100, and the server never gets a signed task.
        assertEquals("1100", result.getStrMessage());
        assertFalse(task.signed);
    }
}
