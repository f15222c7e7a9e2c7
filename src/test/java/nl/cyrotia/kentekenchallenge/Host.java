package nl.cyrotia.kentekenchallenge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;

import gameserver.GameServer;

// Does what Android and the game's page do around MainActivity under Robolectric, and no more
class Host {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final RecordingWebView page;

    // launches the app as Android's launcher does
    Host() {
        // the app's AsyncTasks run at once, on the thread that starts them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = application();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        page = Shadow.extract(webView);
        idle();
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(application());
    }

    // the stand-in of the game's server, on the port of base_url
    static GameServer startServer() throws IOException {
        return new GameServer(Uri.parse(application().getString(R.string.base_url)).getPort());
    }

    static void grant(String... permissions) {
        shadowOf(application()).grantPermissions(permissions);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String gameUrl() {
        return application().getString(R.string.base_url) + "/kenteken_challenge/index.php?pk="
                + preferences().getString("uuid", null) + "&w=" + application().getResources().getDisplayMetrics().widthPixels + "&v=9";
    }

    WebViewClient client() {
        return page.getWebViewClient();
    }

    WebChromeClient chrome() {
        return page.getWebChromeClient();
    }

    // the page follows a link to one of the app's special URLs
    boolean tap(String url) {
        boolean handled = client().shouldOverrideUrlLoading(webView, url);
        idle();
        return handled;
    }

    // the page's JavaScript answers a script the app evaluated
    void answer(String script, String value) {
        page.callbacks.get(script).onReceiveValue(value);
        idle();
    }

    // a device with a camera app
    void installCamera() {
        PackageManager packageManager = application().getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(packageManager).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    // the camera app takes a photo into the URI it was given, or is cancelled
    Intent takePhoto(boolean taken) throws IOException {
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (taken) {
            Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Bitmap photo = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.BLUE);
            try (OutputStream out = application().getContentResolver().openOutputStream(output)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        shadowOf(activity).receiveResult(capture, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        idle();
        return capture;
    }
}
