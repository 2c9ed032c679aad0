/*
 * Tests MainActivity and its WebView with a PiwenServer on a local port. The tests cover the
 * launch title, the bundled page and the permission request, and the server check that either
 * loads the login page or runs the error script. They also cover which links leave the app, the
 * origin checks of setToken and editUser, and the two back presses needed to exit. newProcess
 * clears the Global singleton before each test, so no token, SURL or reader carries over from an
 * earlier test. UsbReaderTest builds its setup from newProcess and launch.
 */
package com.ixmerex.piwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.ixmerex.data.Global;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.PiwenServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Created in setUp and stopped in tearDown. Its url() is the origin that setToken and editUser
     * accept in the tests below.
     */
    private PiwenServer server;

    /** Each test is a new process: a fresh Global, pointed at a new server stand-in. */
    static PiwenServer newProcess() throws Exception {
        // Nulling the static instance field makes getInstance return a new Global for this test.
        ReflectionHelpers.setStaticField(Global.class, "instance", null);
        PiwenServer server = new PiwenServer();
        // SURL is set before any launch so the activity's check goes to this server. Tests that
        // need another answer overwrite SURL before they call launch.
        Global.getInstance().SURL = server.url();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = newProcess();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launched by a user who has granted storage access already, so no permission screen opens. */
    static MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() runs create, start and resume, so unlike the create-only first test, the
        // activity goes on to the server check.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.myweb));
    }

    /**
     * Polls up to 500 times, idling the main looper and then sleeping 10 ms, about five seconds in
     * all. This runs work that other threads post to the main looper. The final assert fails the
     * test if the condition never held.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The WebView shows url, as it would after a user followed a link there. */
    static void open(MainActivity activity, String url) {
        WebView web = activity.findViewById(R.id.myweb);
        // Calls the activity's WebViewClient directly, without loading anything. The tests below
        // show setToken and editUser answering differently depending on the url passed here.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    @Test
    public void launchShowsTitleAndBundledPageAndAsksPermissions() {
        // Created only: the check's answer waits until the WebView is on screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(activity.getString(R.string.app_title), activity.getSupportActionBar().getTitle());
        // The bundled page is loaded at creation, before any answer from the server.
        assertEquals("file:android_asset/main.html", web(activity).getLastLoadedUrl());
        // The storage permission is the second entry of the permission request the activity makes.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        // After create alone, Global already holds a reader, though no device is attached.
        assertNotNull(Global.getInstance().getFAP30UsbReader());
    }

    @Test
    public void passedCheckLoadsLoginPage() throws Exception {
        MainActivity activity = launch();
        // A passed check loads SURL followed by /wxlogin/.
        await(() -> (server.url() + "/wxlogin/").equals(web(activity).getLastLoadedUrl()));
    }

    @Test
    public void otherAnswerShowsErrorAndOneBackExits() throws Exception {
        // An HTTP server on a free local port that answers every path with 200 and the two-byte
        // body no, which is not the answer the check passes on.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("no".getBytes());
            exchange.close();
        });
        other.start();
        Global.getInstance().SURL = "http://127.0.0.1:" + other.getAddress().getPort();
        try {
            MainActivity activity = launch();
            // The failed check ends with the activity loading javascript:err().
            await(() -> "javascript:err()".equals(web(activity).getLastLoadedUrl()));
            // After the error, a single back press finishes the activity, whereas backTwiceExits
            // needs two presses.
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void noServerShowsError() throws Exception {
        int port;
        // Binding port 0 and then closing the socket gives a port that very likely has no
        // listener, so the check cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Global.getInstance().SURL = "http://127.0.0.1:" + port;
        MainActivity activity = launch();
        await(() -> "javascript:err()".equals(web(activity).getLastLoadedUrl()));
    }

    @Test
    public void phoneAndPdfLinksLeaveOthersStay() {
        MainActivity activity = launch();
        WebView web = activity.findViewById(R.id.myweb);
        // A tel: link and a .pdf link on the server are both claimed and handed out as ACTION_VIEW
        // intents carrying the same url.
        for (String url : new String[] {"tel:10086", server.url() + "/doc/a.pdf"}) {
            assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(web, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // No app on the device opens the link: the shell stays up.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Once checkActivities is on, no activity handles the intent, yet the tel link is still
        // claimed without throwing.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        String page = server.url() + "/wxlogin/";
        // An ordinary page on the server is also claimed, but it is loaded in the activity's own
        // WebView, and no activity is started.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(web, page));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(page, web(activity).getLastLoadedUrl());
    }

    @Test
    public void setTokenOnlyFromOwnPagesWithGoodJson() {
        MainActivity activity = launch();
        open(activity, "https://elsewhere.example/");
        // From a foreign page, setToken answers fail and the fresh Global's TOKEN stays unchanged.
        assertEquals("fail", activity.setToken("{\"token\":\"t1\"}"));
        assertEquals("", Global.getInstance().TOKEN);

        open(activity, server.url() + "/wxlogin/");
        assertEquals("ok", activity.setToken("{\"token\":\"t1\"}"));
        assertEquals("t1", Global.getInstance().TOKEN);

        // Bad JSON from the server's own page answers fail, keeps the earlier token and shows the
        // toast asserted next.
        assertEquals("fail", activity.setToken("not json"));
        assertEquals("t1", Global.getInstance().TOKEN);
        assertEquals("传递参数错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editUserAsksForLoginThenOpensEditor() {
        MainActivity activity = launch();
        open(activity, "file:android_asset/main.html");
        // With no token, editUser shows an alert dialog and starts nothing.
        activity.editUser("{\"name\":\"张三\"}");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Global.getInstance().setTOKEN("t1");
        open(activity, "https://elsewhere.example/");
        activity.editUser("{\"name\":\"张三\"}");
        // A token alone is not enough: from a foreign page nothing starts.
        assertNull(shadowOf(activity).getNextStartedActivity());

        open(activity, server.url() + "/wxlogin/");
        activity.editUser("{\"name\":\"张三\"}");
        // UserActivity starts only with both a token and the server's page, and it carries the
        // JSON unchanged in the user extra.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("{\"name\":\"张三\"}", intent.getStringExtra("user"));
    }

    @Test
    public void backTwiceExits() {
        MainActivity activity = launch();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The first press only shows this toast and leaves the activity running.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
