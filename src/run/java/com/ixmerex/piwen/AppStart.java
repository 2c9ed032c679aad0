package com.ixmerex.piwen;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.ixmerex.data.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Fap30Device;
import stubs.PiwenServer;

/**
 * The app's start in its host here, Robolectric: the piwen server stand-in answers, Global.SURL
 * points at it, and MainActivity runs through its lifecycle as Android would launch it; then it
 * prints what a user would see. With -Dreader=plugged the FAP30 reader stand-in is plugged in and
 * the user grants it.
 *   mvn -q test -Dtest=AppStart [-Dreader=plugged]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private MainActivity activity;
    private int toastsShown;

    private void show(String when) {
        System.out.println("== " + when);
        System.out.println("title:  " + activity.getSupportActionBar().getTitle());
        System.out.println("page:   " + shadowOf((WebView) activity.findViewById(R.id.myweb)).getLastLoadedUrl());
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast:  " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
    }

    @Test
    public void start() throws Exception {
        PiwenServer server = new PiwenServer();
        Global.getInstance().SURL = server.url();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        show("created");
        System.out.println("asks:   " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        controller.start().postCreate(null).resume().visible();

        WebView web = activity.findViewById(R.id.myweb);
        for (int i = 0; i < 500 && shadowOf(web).getLastLoadedUrl().startsWith("file:"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        show("server checked");

        if ("plugged".equals(System.getProperty("reader"))) {
            Fap30Device reader = new Fap30Device(activity, "FAP30", "FAP30A0123456789");
            reader.attach();
            shadowOf(Looper.getMainLooper()).idle();
            show("reader plugged in");
            reader.answerPermission(true);
            shadowOf(Looper.getMainLooper()).idle();
            show("reader granted");
        }
        server.stop();
    }
}
