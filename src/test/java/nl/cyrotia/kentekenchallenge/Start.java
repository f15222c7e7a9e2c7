package nl.cyrotia.kentekenchallenge;

import android.Manifest;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

import gameserver.GameServer;

/*
 * The start, not a test: launches MainActivity under Robolectric, its host here, as Android's
 * launcher would, with the game server's stand-in (stubs/gameserver) on base_url's port, and prints
 * the page the app opened and the settings it stored. -Dtap="camera:// save://1" then follows those
 * special URLs as the page would, the camera app taking a photo.
 *   mvn -q test-compile exec:exec [-Dtap="..."]
 */
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(App.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = RecordingWebView.class)
    public static class App {

        @Test
        public void run() throws IOException {
            GameServer server = Host.startServer();
            try {
                Host host = new Host();
                System.out.println("opened: " + host.page.getLastLoadedUrl());
                System.out.println("settings: " + new TreeMap<>(Host.preferences().getAll()));
                for (String url : System.getProperty("tap", "").trim().split("\\s+")) {
                    if (!url.isEmpty()) {
                        tap(host, url);
                    }
                }
            } finally {
                server.stop();
            }
        }

        private static void tap(Host host, String url) throws IOException {
            System.out.println("tap: " + url);
            if (url.startsWith("camera://")) {
                Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                host.installCamera();
                host.tap(url);
                host.takePhoto(true);
            } else {
                host.tap(url);
            }
            ShadowWebView.LoadDataWithBaseURL shown = host.page.getLastLoadDataWithBaseURL();
            System.out.println("  page: " + (shown != null ? shown.data : host.page.getLastLoadedUrl()));
            if (url.startsWith("save://")) {
                System.out.println("  temp.jpg: " + new File(Environment.getExternalStorageDirectory(), "temp.jpg").length() + " bytes");
            }
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
