/*
 * Drives MainActivity through Host under Robolectric, with RecordingWebView as the WebView's
 * shadow. The tests check what the app does on launch, on page callbacks, on special URLs, on GPS
 * fixes, on permission results and on camera and sign-in results. All tests in the class share one
 * GameServer: the first @Before starts it and @AfterClass stops it, so anything stored on it stays
 * there between tests. Each test builds its own Host, whose constructor idles the main looper, so
 * assertions made right after it see the settled state.
 */
package nl.cyrotia.kentekenchallenge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {

    /**
     * The field is static so that one server outlives the separate instance JUnit creates for each
     * test.
     */
    private static GameServer server;

    @Before
    public void startServer() throws IOException {
        // It is null only before the first test and after stopServer, so the port of base_url is
        // bound once per run of the class.
        if (server == null) {
            server = Host.startServer();
        }
    }

    @AfterClass
    public static void stopServer() {
        // Clearing the field lets a later run of the class in the same JVM start a new server.
        server.stop();
        server = null;
    }

    private static String cookie(String value) {
        // Builds the exact script the app must evaluate to set a page cookie, so comparisons are
        // literal. For example, cookie("gps=false") gives javascript:document.cookie =
        // "gps=false";
        return "javascript:document.cookie = \"" + value + "\";";
    }

    private static ShadowLocationManager locations() {
        return shadowOf((LocationManager) Host.application().getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void startStoresTheDefaultsOpensTheGamePageAndShowsProgress() {
        Host host = new Host();

        // Each default passed to the getter is the opposite of the expected value, so a missing
        // key fails the assertion.
        assertFalse(Host.preferences().getString("uuid", "").isEmpty());
        assertTrue(Host.preferences().getBoolean("settings_push", false));
        assertFalse(Host.preferences().getBoolean("settings_gps", true));
        assertTrue(Host.preferences().getBoolean("settings_sound", false));
        assertEquals(host.gameUrl(), host.page.getLastLoadedUrl());
        // With GPS off by default, no location listener may be registered.
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, host.webView.getSettings().getMixedContentMode());

        View progress = host.activity.findViewById(R.id.progressBar);
        host.client().onPageStarted(host.webView, host.gameUrl(), null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        host.client().onPageFinished(host.webView, host.gameUrl());
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void pageFinishedSendsTheSettingsAndPlaysTheCrashSoundAtZero() {
        // Registers the crash sound's resource URI as known media, 400 ms long with no preparation
        // delay, so the player the app creates can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://nl.cyrotia.kentekenchallenge/" + R.raw.crash),
                new ShadowMediaPlayer.MediaInfo(400, 0));
        List<MediaPlayer> played = new ArrayList<>();
        // Collects each MediaPlayer the app creates, so the test can count plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
        Host host = new Host();

        host.client().onPageFinished(host.webView, host.gameUrl());
        // onPageFinished pushes every setting, the SDK level and version 9 as cookies, and it asks
        // the page for its score.
        assertTrue(host.page.scripts.containsAll(List.of(cookie("gps=false"), cookie("sound=true"), cookie("push=true"), cookie("ad=" + Build.VERSION.SDK_INT), cookie("v=9"))));
        // A score of 3 creates no player, and a score of 0 creates and starts exactly one.
        host.answer("javascript:score;", "3");
        assertTrue(played.isEmpty());
        host.answer("javascript:score;", "0");
        assertEquals(1, played.size());
        assertTrue(played.get(0).isPlaying());

        // commit writes the value synchronously, so the next onPageFinished already reads sound as
        // off.
        Host.preferences().edit().putBoolean("settings_sound", false).commit();
        host.client().onPageFinished(host.webView, host.gameUrl());
        assertTrue(host.page.scripts.contains(cookie("sound=false")));
        host.answer("javascript:score;", "-2");
        // With sound off, a later answer (here -2) must not create a second player.
        assertEquals(1, played.size());
    }

    @Test
    public void settingsFromThePageAreStoredAndStartOrStopGps() throws Exception {
        Host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Host host = new Host();
        // The page's bridge object is registered as "Android", and its method is looked up by
        // reflection because the test doesn't know the object's class.
        Object android = host.page.getJavascriptInterface("Android");
        Method updateCookies = android.getClass().getMethod("updateCookies", String.class);
        updateCookies.setAccessible(true);

        CookieManager.getInstance().setCookie(host.webView.getUrl(), "gps=true");
        CookieManager.getInstance().setCookie(host.webView.getUrl(), "sound=false");
        // The settings come from the cookies set just above on the page's URL, not from the empty
        // argument.
        updateCookies.invoke(android, "");
        // This lets anything updateCookies posted to the main looper run before the assertions.
        Host.idle();
        assertTrue(Host.preferences().getBoolean("settings_gps", false));
        assertFalse(Host.preferences().getBoolean("settings_sound", true));
        // The activity itself is the location listener, and it is registered once.
        assertEquals(List.of(host.activity), locations().getLocationUpdateListeners());

        CookieManager.getInstance().setCookie(host.webView.getUrl(), "gps=false");
        updateCookies.invoke(android, "");
        Host.idle();
        assertFalse(Host.preferences().getBoolean("settings_gps", true));
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
        // Turning GPS off also resets speed and position on the page to 0.
        assertTrue(host.page.scripts.containsAll(List.of(cookie("speed=0"), cookie("lat=0"), cookie("lon=0"))));
    }

    // a fix 11 seconds after the last: the app asks for one each 10 seconds
    private static Location fix(float speed) {
        // Advances the main looper's clock, so this fix is newer than the previous one by more
        // than the request interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(5.25);
        location.setSpeed(speed);
        // Stamps the fix with the advanced clock, not with the time the Location was built.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void gpsSpeedIsTheAverageOfTheLastHundredMinutes() throws Exception {
        Host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.preferences().edit().putBoolean("settings_gps", true).commit();
        Host host = new Host();

        locations().simulateLocation(fix(10));
        locations().simulateLocation(fix(21));
        Host.idle();
        List<String> scripts = host.page.scripts;
        // Speeds 10 and 21 average to 15.5, which is sent rounded as 16 with no change of unit.
        // The last three scripts are speed, lat and lon in that order.
        assertEquals(List.of(cookie("speed=16"), cookie("lat=52.5"), cookie("lon=5.25")), scripts.subList(scripts.size() - 3, scripts.size()));

        Field measured = MainActivity.class.getDeclaredField("snelheden");
        measured.setAccessible(true);
        // The stored measurements are backdated by 101 minutes, beyond the 100-minute window.
        for (Object speed : (List<?>) measured.get(host.activity)) {
            ((tijdSnelheid) speed).tijd = new Date(System.currentTimeMillis() - 101 * 60 * 1000);
        }
        locations().simulateLocation(fix(30));
        Host.idle();
        // The old measurements are dropped, so 30 averages alone to 30.
        assertEquals(cookie("speed=30"), scripts.get(scripts.size() - 3));

        // Destroying the activity must remove its location listener.
        host.controller.destroy();
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void refusedLocationTurnsGpsOffAndTellsThePage() {
        Host.preferences().edit().putBoolean("settings_gps", true).commit();
        Host host = new Host();

        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // The test answers the app's own request with a denial.
        host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(Host.preferences().getBoolean("settings_gps", true));
        // The page learns that GPS was switched off.
        assertTrue(host.page.scripts.contains(cookie("gps=false")));
        assertTrue(locations().getLocationUpdateListeners().isEmpty());

        // approximate location only: the GPS needs the precise one, so it is asked for
        Host.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        Host.preferences().edit().putBoolean("settings_gps", true).commit();
        host = new Host();
        // Even with coarse permission granted, the app asks for fine permission and registers no
        // listener until it has it.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
    }

    // one test: FileProvider keeps the first test's roots for the whole run
    @Test
    public void cameraPhotoIsPostedAndTheAnswerShown() throws IOException {
        Host host = new Host();
        // With no camera feature, the tap is not handled and a toast explains why.
        assertFalse(host.tap("camera://"));
        assertEquals("Sorry, dit toestel heeft geen camera", ShadowToast.getTextOfLatestToast());

        host.installCamera();
        assertTrue(host.tap("camera://"));
        // A camera is present but storage permission is missing, so the app asks for that
        // permission first.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        // The activity started next for a result is the permission request, not the camera.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());

        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(host.tap("camera://"));
        host.takePhoto(false);
        // A cancelled capture must leave no temp file behind in the external cache, and the page
        // shows nothing.
        assertEquals(0, host.activity.getExternalCacheDir().list().length);
        assertNull(host.page.getLastLoadDataWithBaseURL());

        assertTrue(host.tap("camera://"));
        Intent capture = host.takePhoto(true);
        // The camera receives a content URI from the app's FileProvider, not a file path.
        assertEquals("nl.auto-spelletjes.kentekenchallenge.fileprovider", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        String answer = host.page.getLastLoadDataWithBaseURL().data;
        // The server's answer, shown through loadDataWithBaseURL, names the stored photo's id and
        // its byte count.
        Matcher kept = Pattern.compile("Foto (\\d+) ontvangen: (\\d+) bytes").matcher(answer);
        assertTrue(answer, kept.find());
        byte[] photo = server.photo(kept.group(1));
        assertEquals(Integer.parseInt(kept.group(2)), photo.length);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so what arrived is the compressed photo.
        assertEquals((byte) 0xFF, photo[0]);
        assertEquals((byte) 0xD8, photo[1]);
        // After the post, the cache is emptied again.
        assertEquals(0, host.activity.getExternalCacheDir().list().length);
    }

    @Test
    public void savedGaragePhotoIsDownloadedScannedAndToasted() throws IOException {
        // A tiny byte array with JPEG start and end markers is enough, because the bytes are only
        // downloaded and compared.
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        String key = server.keepPhoto(photo);
        Host host = new Host();

        // The server has stored no photo under key 999. The tap is still handled, but it toasts
        // that nothing was saved and sends no media scan.
        assertTrue(host.tap("save://999"));
        assertEquals(Host.application().getString(R.string.image_not_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(Host.application()).getBroadcastIntents().isEmpty());

        assertTrue(host.tap("save://" + key));
        File saved = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        // The download is written byte for byte to temp.jpg in external storage.
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
        // A media scanner broadcast for that same file lets the photo show up in the gallery.
        Intent scan = shadowOf(Host.application()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        assertEquals(Host.application().getString(R.string.image_saved_to_album), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensAChooserWithThePageText() {
        Host host = new Host();

        assertTrue(host.tap("share://"));
        // evaluateJavascript returns strings JSON-encoded, so the app must strip the surrounding
        // quotes.
        host.answer("javascript:shareOmschrijving;", "\"Ik heb 12 punten\"");
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Deel via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Ik heb 12 punten", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void signInReplacesTheUuidAndReloadsAndAFailedOneToasts() {
        Host host = new Host();
        String uuid = Host.preferences().getString("uuid", null);

        assertTrue(host.tap("logingoogle://"));
        Intent signIn = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // A cancelled sign-in returns no account_id, so it toasts a failure, keeps the uuid and
        // does not reload.
        shadowOf(host.activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Login mislukt"));
        assertEquals(uuid, Host.preferences().getString("uuid", null));
        assertEquals(0, host.page.getReloadInvocations());

        assertTrue(host.tap("logingoogle://"));
        signIn = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        shadowOf(host.activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("account_id", "g-1234"));
        // The page receives the old uuid and the new player key as cookies.
        assertTrue(host.page.scripts.containsAll(List.of(cookie("uuid=" + uuid), cookie("player_key=g-1234"))));
        assertEquals("g-1234", Host.preferences().getString("uuid", null));
        // The page is reloaded exactly once, after the uuid is replaced.
        assertEquals(1, host.page.getReloadInvocations());
    }

    @Test
    public void pushTokenIsStoredOnlyWhenTheServerSaysSucces() {
        // no player: the server's answer lacks "succes"
        Host.preferences().edit().putString("uuid", "").commit();
        new Host();
        // With an empty uuid, the server's answer lacks "succes", so no token is stored.
        assertFalse(Host.preferences().contains("device_token"));

        Host.preferences().edit().putString("uuid", "speler-1").commit();
        new Host();
        String token = Host.preferences().getString("device_token", null);
        assertFalse(token.isEmpty());
        // The stored token must be the one the server recorded for this player.
        assertEquals(token, server.pushToken("speler-1"));
    }

    /**
     * Only isForMainFrame matters to the error handler here, and getUrl gives null.
     */
    private static WebResourceRequest request(boolean forMainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return null; }
            public boolean isForMainFrame() { return forMainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void httpErrorsBlankThePageAndReopenTheGame() {
        Host host = new Host();
        int loads = host.page.loadedUrls.size();

        host.client().onReceivedHttpError(host.webView, request(true), new WebResourceResponse("text/html", "UTF-8", 403, "Forbidden", null, null));
        // a missing image of the page leaves the page alone
        host.client().onReceivedHttpError(host.webView, request(false), new WebResourceResponse("image/png", "UTF-8", 404, "Not Found", null, null));
        // Neither a main-frame 403 nor a 404 for a sub-resource loads anything or blanks the page.
        assertEquals(loads, host.page.loadedUrls.size());
        assertNull(host.page.getLastLoadData());
        host.client().onReceivedHttpError(host.webView, request(true), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        // A main-frame 404 blanks the page with "&nbsp;", toasts the status code and loads the
        // game URL once more.
        assertEquals("&nbsp;", host.page.getLastLoadData().data);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": 404"));
        assertEquals(loads + 1, host.page.loadedUrls.size());
        assertEquals(host.gameUrl(), host.page.getLastLoadedUrl());
    }

    @Test
    public void networkErrorOffersToTryAgain() {
        Host host = new Host();
        int loads = host.page.loadedUrls.size();

        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The page is blanked and the toast carries the
        // description.
        host.client().onReceivedError(host.webView, -2, "net::ERR_NAME_NOT_RESOLVED", host.gameUrl());
        assertEquals("&nbsp;", host.page.getLastLoadData().data);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("net::ERR_NAME_NOT_RESOLVED"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Nothing is reloaded until the user confirms the dialog.
        assertEquals(loads, host.page.loadedUrls.size());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the reload that the button click set off.
        Host.idle();
        assertEquals(loads + 1, host.page.loadedUrls.size());
        assertEquals(host.gameUrl(), host.page.getLastLoadedUrl());
    }

    /**
     * A permission request for camera and microphone that records what the chrome client granted
     * or whether it denied the request.
     */
    private static class Request extends PermissionRequest {
        final Uri origin;
        String[] granted;
        boolean denied;

        Request(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    @Test
    public void webPermissionsOnlyForTheGameServer() {
        Host host = new Host();
        Request game = new Request(Host.application().getString(R.string.base_url) + "/");
        Request other = new Request("http://elders.example/");
        // This origin has the same host and port as the game server but the https scheme, so the
        // origin comparison must include the scheme.
        Request otherScheme = new Request(Host.application().getString(R.string.base_url).replace("http:", "https:"));

        host.chrome().onPermissionRequest(game);
        host.chrome().onPermissionRequest(other);
        host.chrome().onPermissionRequest(otherScheme);
        // The game server's own origin gets all the resources it asked for.
        assertArrayEquals(game.getResources(), game.granted);
        assertTrue(other.denied && otherScheme.denied);
        assertNull(other.granted);
    }
}
