package nl.cyrotia.kentekenchallenge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

public class MainActivity extends AppCompatActivity implements LocationListener {

    private static final String TAG = "MainActivity";

    private WebView webView;

    /**
     * Screen width in pixels, sent to the server as the w query parameter; onCreate overwrites the
     * 640 from display metrics before the first URL is built.
     */
    private int width = 640;

    private ProgressBar progressBar;

    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Request codes only need to differ from each other so permission and activity results can be
     * routed; storage and camera use 1 and 1234, location uses 42 and sign-in 5678.
     */
    private final static int REQUEST_STORAGE_PERMISSION = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 1234;
    /**
     * FileProvider.getUriForFile throws IllegalArgumentException unless this string matches the
     * authority of a FileProvider configured for the app, so both must change together.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "nl.auto-spelletjes.kentekenchallenge.fileprovider";


    // location
    protected LocationManager locationManager;
    protected LocationListener locationListener;
    private final static int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 42;

    private SharedPreferences sharedPreferences;

    /**
     * Speed samples for the rolling average in onLocationChanged; samples older than 100 minutes
     * are dropped on each update, and stopGPS empties the list.
     */
    private List<tijdSnelheid> snelheden = new ArrayList<>();

    /**
     * App version code sent as v in page URLs; stays 0 when the package lookup in onCreate fails.
     */
    private int versie = 0;

    /**
     * Path of the image returned by BitmapUtils.saveImage, read by AsyncPostForm as the upload
     * source.
     */
    private String fotoFile;
    private static final int SIGN_IN_REQUEST = 5678;

    /**
     * Path of the file the camera app writes into; set in launchCamera and read back in
     * onActivityResult.
     */
    private String mTempPhotoPath;
    private Bitmap mResultsBitmap;

    /**
     * Text used for the share intent; a string read from the page replaces it and is kept for
     * later shares when the page has none.
     */
    private String shareOmschrijving = "Ik speel de Kenteken Challenge";



    @Override
    protected void onStart() {
        super.onStart();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progressBar = findViewById(R.id.progressBar);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Each default below is written only when its key is absent, so user choices survive
        // restarts; commit() writes synchronously, so the values are in place before the page
        // loads and onPageFinished reads them.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // definieer een uuid bij eerste start
        if(!sharedPreferences.contains(getString(R.string.uuid))) {
            sharedPreferences.edit().putString(getString(R.string.uuid), UUID.randomUUID().toString()).commit();
        }

        // push standaard aanzetten
        if(!sharedPreferences.contains(getString(R.string.settings_push))) {
            sharedPreferences.edit().putBoolean(getString(R.string.settings_push), true).commit();
        }

        // gps standaard uitzetten
        if(!sharedPreferences.contains(getString(R.string.settings_gps))) {
            sharedPreferences.edit().putBoolean(getString(R.string.settings_gps), false).commit();
        }

        // geluid standaard aanzetten
        if(!sharedPreferences.contains(getString(R.string.settings_sound))) {
            sharedPreferences.edit().putBoolean(getString(R.string.settings_sound), true).commit();
        }

        // maak nog een token aan
        if(!sharedPreferences.contains(getString(R.string.device_token))) {
            // A token is requested only while none is stored; sendToken stores it only after the
            // server confirms, so a failed registration is retried on the next onCreate.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) return;

                    // Get new FCM registration token
                    String token = task.getResult();
                    sendRegistrationToServer(token);
                }
            });
        }


        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_client_id))
                .requestId()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


        // verkrijg de beeld breedte
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example: a 1080-pixel-wide display gives width 1080, which appears as w=1080 in the
        // start URL.
        width = displayMetrics.widthPixels;

        webView = findViewById(R.id.webview);

        // Page requests for resources such as camera or microphone go through onPermissionRequest
        // below instead of being denied by default.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                //grant resources to pages of the base url
                Uri origin = request.getOrigin();
                Uri base = Uri.parse(getString(R.string.base_url));
                // Only scheme and host are compared, case-insensitively, against base_url; a
                // request from any other origin, or with a null origin, is denied.
                if (origin != null && base.getHost() != null && base.getScheme() != null
                        && base.getHost().equalsIgnoreCase(origin.getHost())
                        && base.getScheme().equalsIgnoreCase(origin.getScheme())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // zet cookies op true
        CookieManager.getInstance().setAcceptCookie(true);

        // The cache is cleared on each start so the page is fetched from the server again;
        // JavaScript and DOM storage are required because the page keeps its state in script
        // variables and cookies.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // First-party cookies carry the settings, location and keys exchanged with the page, while
        // third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        // Mixed content is never allowed, so an HTTPS page loaded from base_url cannot load HTTP
        // subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Exposed to page scripts as window.Android; updateCookies takes a data argument but reads
        // the settings from the WebView's cookie store instead.
        webView.addJavascriptInterface(new Object()
        {
            @JavascriptInterface
            public void updateCookies(String data)
            {
                // JavascriptInterface methods are called on a background thread, while the
                // WebView, CookieManager lookup by URL and GPS start and stop are handled on the
                // main thread, hence the post to the main looper.
                new Handler(getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String cookies = CookieManager.getInstance().getCookie(webView.getUrl());

                        // Cookie text has the form "a=1; gps=true; sound=false"; each entry is
                        // split on '=' and trimmed, and entries without a value are skipped.
                        String[] cookieList = cookies.split(";");
                        for (String cookie : cookieList ) {

                            String[] nameValue = cookie.split("=");
                            if(nameValue.length > 1) {
                                String name = nameValue[0].trim();
                                String value = nameValue[1].trim();

                                // Any gps value other than "true" counts as off: the preference is
                                // written first, then startGPS or stopGPS is called, so the stored
                                // setting and the tracking state change together.
                                if(name.equals("gps")) {
                                    if(value.equals("true")) {
                                        sharedPreferences.edit().putBoolean(getString(R.string.settings_gps), true).commit();

                                        // meteen locatie updaten
                                        startGPS();

                                    } else {
                                        sharedPreferences.edit().putBoolean(getString(R.string.settings_gps), false).commit();

                                        stopGPS();
                                    }
                                }

                                // Sound follows the same rule; the stored flag is read in
                                // onPageFinished before the crash sound plays.
                                if(name.equals("sound")) {
                                    if(value.equals("true")) {
                                        sharedPreferences.edit().putBoolean(getString(R.string.settings_sound), true).commit();
                                    } else {
                                        sharedPreferences.edit().putBoolean(getString(R.string.settings_sound), false).commit();
                                    }
                                }
                            }

                        }
                    }
                });
            }
        }, "Android");


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true stops the WebView from loading the custom URL; the storage
                // permission is requested first when missing, and launchCamera runs only once it
                // is already granted.
                if (url.startsWith("camera://")) {
                    PackageManager pm = MainActivity.this.getPackageManager();
                    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
                        } else {
                            launchCamera();
                        }

                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), "Sorry, dit toestel heeft geen camera", Toast.LENGTH_LONG).show();

                        return false;
                    }

                }

                // saven van user photo
                if (url.startsWith("save://")) {

                    String[] urlParts = url.split("://");

                    String key = urlParts[1];

                    new GetUserPhoto().execute(key);

                    return true;
                }

                // share functie
                if (url.startsWith("share://")) {

                    // Reads the page's global shareOmschrijving variable; the callback runs on the
                    // main thread, so the chooser is started there.
                    webView.evaluateJavascript("javascript:shareOmschrijving;", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // de waarde komt als JSON terug
                            try {
                                // evaluateJavascript returns the value as JSON, for example "\"Ik
                                // rijd\"" decodes to the string Ik rijd; an undefined variable
                                // yields null, which is not a String, so the previous text stays.
                                Object omschrijving = new JSONTokener(value).nextValue();
                                if (omschrijving instanceof String) {
                                    shareOmschrijving = (String) omschrijving;
                                }
                            } catch (JSONException e) {
                                // geen tekst, de vorige omschrijving blijft
                            }

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareOmschrijving);
                            sendIntent.setType("text/plain");

                            Intent shareIntent = Intent.createChooser(sendIntent, "Deel via");
                            startActivity(shareIntent);
                        }
                    });

                    return true;
                }

                if (url.startsWith("logingoogle://")) {

                    // The result arrives in onActivityResult under SIGN_IN_REQUEST and is passed
                    // to handleSignInResult.
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, SIGN_IN_REQUEST);

                    return true;
                }


                // Any other URL, including ordinary page links, is loaded by the WebView itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After every page load the app reads the score, plays the crash sound when it
                // applies, and pushes its current settings into cookies so the page can show them.
                super.onPageFinished(view, url);

                // haal de score op
                webView.evaluateJavascript("javascript:score;", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                    // crash geluid alleen bij een score van nul of lager
                    try {
                        // The result is JSON text, so a score of 0 arrives as "0" and parses;
                        // "null" or "12.5" throws NumberFormatException, which the catch turns
                        // into silence, so the sound plays only for integer scores of zero or
                        // below with sound enabled.
                        int score = Integer.parseInt(value);
                        if (sharedPreferences.getBoolean(getString(R.string.settings_sound), false)) {

                            if(score <= 0) {
                                MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.crash);
                                // Each playback creates its own MediaPlayer, and the completion
                                // listener releases it so repeated page loads do not hold on to
                                // players.
                                mp.setOnCompletionListener(MediaPlayer::release);
                                mp.start();
                            }
                        }

                    } catch (Exception e) {
                        // geen geldige score, geen geluid
                    }

                }
            });

                // display data storen in cookies voor herladen pagina
                webView.evaluateJavascript("javascript:document.cookie = \"gps=" + (sharedPreferences.getBoolean(getString(R.string.settings_gps), false) ? "true" : "false") + "\";", null);
                // The fallbacks match the defaults seeded in onCreate: gps off, sound and push on.
                // Together with the SDK level in ad and the fixed value 9 in v, these cookies are
                // rewritten on every page load.
                webView.evaluateJavascript("javascript:document.cookie = \"sound=" + (sharedPreferences.getBoolean(getString(R.string.settings_sound), true) ? "true" : "false") + "\";", null);
                webView.evaluateJavascript("javascript:document.cookie = \"push=" + (sharedPreferences.getBoolean(getString(R.string.settings_push), true) ? "true" : "false") + "\";", null);

                // stuur ook nog even de android versie naar javascript door
                webView.evaluateJavascript("javascript:document.cookie = \"ad=" + Build.VERSION.SDK_INT + "\";", null);

                // stuur ook nog even de versie naar javascript door
                webView.evaluateJavascript("javascript:document.cookie = \"v=9\";", null);

                // Hidden here and shown again in onPageStarted, so the bar is visible exactly
                // while a page is loading.
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            public void onReceivedHttpError(
                    WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only main-frame responses with status 500 or 404 are handled; failing images or
                // scripts inside the page are left to the page.
                int responseCode = errorResponse.getStatusCode();

                // error op server, alleen voor de pagina zelf
                if(request.isForMainFrame() && (responseCode == 500 || responseCode == 404)) {

                    // The failing page is replaced by a blank document before the start URL is
                    // requested again.
                    webView.loadData("&nbsp;", "text/html", "UTF-8");
                    progressBar.setVisibility(View.INVISIBLE);

                    // Show the toast
                    Toast.makeText(getBaseContext(), "Fout bij communicatie met server: " + responseCode, Toast.LENGTH_LONG).show();

                    // Built the same way as in onCreate, so the current key, width and version
                    // code are sent again; after sign-in the key is the Google id.
                    final String url = getString(R.string.base_url) + "/kenteken_challenge/index.php?pk=" + sharedPreferences.getString(getResources().getString(R.string.uuid), "no-uuid") + "&w=" + width + "&v=" + versie;
                    webView.loadUrl(url);

                }
            }

            // error display
            public void onReceivedError(WebView view, int code, String description, String failingUrl) {

                // Network-level failures blank the page and show a dialog whose button retries the
                // same start URL; the description from the WebView appears in both the dialog and
                // the toast.
                webView.loadData("&nbsp;", "text/html", "UTF-8");

                progressBar.setVisibility(View.INVISIBLE);

                DialogInterface.OnClickListener tryAgainOnClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progressBar.setVisibility(View.VISIBLE);

                                final String url = getString(R.string.base_url) + "/kenteken_challenge/index.php?pk=" + sharedPreferences.getString(getResources().getString(R.string.uuid), "no-uuid") + "&w=" + width + "&v=" + versie;
                                webView.loadUrl(url);

                            }
                        };

                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(getString(R.string.error_server) + " (" + description + ")")
                        .setPositiveButton(getString(R.string.try_again), tryAgainOnClickListener)
                        .show();

                // Show the toast
                Toast.makeText(getBaseContext(), "Fout bij communicatie met server: " + description, Toast.LENGTH_LONG).show();
            }
        });

        // get the version code
        try {
            // versionCode comes from the installed package; if the lookup throws
            // NameNotFoundException, versie keeps 0.
            String packageName = getPackageName();
            PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            versie = info.versionCode;
        }catch(PackageManager.NameNotFoundException e){}

        // Example: key k1, width 1080 and version 9 give base_url +
        // "/kenteken_challenge/index.php?pk=k1&w=1080&v=9"; "no-uuid" is used only if the key is
        // missing, which the seeding above prevents.
        String url = getString(R.string.base_url) +  "/kenteken_challenge/index.php?pk=" + sharedPreferences.getString(getResources().getString(R.string.uuid), "no-uuid") + "&w=" + width + "&v=" + versie;
        webView.loadUrl(url);


        // Tracking resumes at startup only when the user enabled it earlier; startGPS asks for the
        // permission again if it is not held.
        if(sharedPreferences.getBoolean(getString(R.string.settings_gps), false)) {
            startGPS();
        }
    }


    /**
     * Nothing happens when no app handles ACTION_IMAGE_CAPTURE or when the image file cannot be
     * created; the camera app writes the full image into the file instead of returning it in the
     * intent.
     */
    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;
            try {
                photoFile = BitmapUtils.createTempImageFile(this);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoFile != null) {
                mTempPhotoPath = photoFile.getAbsolutePath();
                Uri photoURI = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled, which only shows a toast
     * and leaves the stored key unchanged.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask)
    {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // Both cookies are written before the key is replaced: the old per-install key as uuid
            // and the Google account id as player_key, so the reloaded page receives both. The
            // account id then becomes the stored key and is sent as pk from then on.
            webView.evaluateJavascript("javascript:document.cookie = \"uuid=" + sharedPreferences.getString(getString(R.string.uuid), "no-uuid") + "\";", null);
            webView.evaluateJavascript("javascript:document.cookie = \"player_key=" + account.getId() + "\";", null);

            // uuid vervangen door het google id
            sharedPreferences.edit().putString(getString(R.string.uuid), account.getId()).commit();


            // reload
            webView.reload();

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Toast.makeText(getApplicationContext(), "handleSignInResult: Login mislukt, error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        // Sign-in results are handled for any result code; getSignedInAccountFromIntent reports
        // failure through the task, which handleSignInResult handles.
        if (requestCode == SIGN_IN_REQUEST) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(resultData);
            handleSignInResult(task);
        }

        // A successful capture is resampled from the temporary file, saved as a separate image and
        // uploaded; any other result, including a cancelled capture, deletes the file at
        // mTempPhotoPath.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            mResultsBitmap = BitmapUtils.resamplePic(this, mTempPhotoPath);

            fotoFile = BitmapUtils.saveImage(this, mResultsBitmap);

            new AsyncPostForm().execute();

        } else  {
            BitmapUtils.deleteImageFile(this, mTempPhotoPath);
        }

    }

    // afhandelen van permissie aanvragen
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startGPS();
                } else {

                    sharedPreferences.edit().putBoolean(getString(R.string.settings_gps), false).commit();
                    webView.evaluateJavascript("javascript:document.cookie = \"gps=" + (sharedPreferences.getBoolean(getString(R.string.settings_gps), false) ? "true" : "false") + "\";", null);
                }

                break;

            default:
                break;

        }
    }



    /**
     * Requests updates from the GPS provider every 10000 ms with no minimum distance, with this
     * activity as listener; without the permission it only asks for it, and
     * onRequestPermissionsResult calls back into this method.
     */
    public void startGPS()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

        } else {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
        }

    }

    public void stopGPS() {
        // Zeroed values replace the last position and speed in the page's cookies so stale data is
        // not shown after tracking stops.
        webView.evaluateJavascript("javascript:document.cookie = \"lat=" + 0 + "\";", null);
        webView.evaluateJavascript("javascript:document.cookie = \"lon=" + 0 + "\";", null);
        webView.evaluateJavascript("javascript:document.cookie = \"speed=" + 0 + "\";", null);

        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        // Clearing the samples makes the next tracking session start its average from new readings
        // only.
        snelheden.clear();

    }

    @Override
    protected void onDestroy() {
        // Stops location callbacks into the activity once it is destroyed.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {

        // Samples whose tijd lies more than 100 * 60 * 1000 = 6,000,000 ms before now are removed
        // before the new sample is added.
        Date minsteTijd = new Date();

        // verwijder metingen ouder dan 100 minuten
        snelheden.removeIf(snelheid -> snelheid.tijd.getTime() < minsteTijd.getTime() - (100 * 60 * 1000));

        snelheden.add(new tijdSnelheid(location.getSpeed()));

        // maak een gemiddelde van de snelheden
        float gemSnelheid = 0.0f;

        for (tijdSnelheid snelheid : snelheden) {
            gemSnelheid += snelheid.snelheid;
        }

        // The list holds at least the sample just added, so the size is never zero here. Example:
        // speeds of 10, 12 and 14 m/s average to 12, written as speed=12; 12.5 rounds to 13.
        gemSnelheid = gemSnelheid / snelheden.size();

        // Latitude and longitude are written as plain decimal text, next to the rounded average
        // speed.
        webView.evaluateJavascript("javascript:document.cookie = \"speed=" + Math.round(gemSnelheid) + "\";", null);
        webView.evaluateJavascript("javascript:document.cookie = \"lat=" + location.getLatitude() + "\";", null);
        webView.evaluateJavascript("javascript:document.cookie = \"lon=" + location.getLongitude() + "\";", null);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }


    /**
     * Uploads the saved photo to the server with the WebView's cookies and shows the server's HTML
     * reply in the WebView; it must run after onActivityResult has set fotoFile.
     */
    class AsyncPostForm extends AsyncTask<Void, Void, String> {

        private String allCookies;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);

            // get cookies from webview
            allCookies = CookieManager.getInstance().getCookie(webView.getUrl());

        }

        protected String doInBackground(Void...unused)
        {
            try {

                URL url = new URL(getString(R.string.base_url) + "/kenteken_challenge/antwoord.php");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // Sending the page's cookies makes the upload part of the same server session as
                // the page.
                con.setRequestProperty("Cookie", allCookies);

                String attachmentName = "foto";
                String attachmentFileName = "camera.jpg";
                String crlf = "\r\n";
                String twoHyphens = "--";
                // A random UUID serves as the multipart boundary, so it does not occur in the JPEG
                // bytes or the headers.
                String boundary = UUID.randomUUID().toString();

                con.setDoOutput(true);

                con.setRequestMethod("POST");
                con.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                OutputStream outputStream = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));

                // The body is CRLF, "--" + boundary, a Content-Disposition header naming field
                // foto and file camera.jpg, a blank line, the raw file bytes, then CRLF, "--" +
                // boundary + "--", CRLF.
                writer.write(crlf + twoHyphens + boundary + crlf);
                writer.write("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + attachmentFileName + "\"" + crlf);
                writer.write(crlf);
                // The text writer and the raw byte copy share one stream; flushing the writer
                // before copying bytes and flushing the stream before writing text again keeps the
                // parts in order.
                writer.flush();

                File file = new File(fotoFile);

                FileInputStream inputStream = new FileInputStream(file);
                byte[] buffer = new byte[1024];

                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();

                writer.write(crlf + twoHyphens + boundary + twoHyphens + crlf);
                writer.flush();

                writer.close();
                outputStream.close();
                inputStream.close();

                ByteArrayOutputStream result = new ByteArrayOutputStream();
                // The whole reply is collected in memory, reusing the 1024-byte buffer; toString
                // decodes it with the platform default charset.
                while ((bytesRead = con.getInputStream().read(buffer)) != -1) {
                    result.write(buffer, 0, bytesRead);
                }

                // remove the images
                BitmapUtils.deleteImageFile(getApplicationContext(), fotoFile);
                BitmapUtils.deleteImageFile(getApplicationContext(), mTempPhotoPath);

                return result.toString();

            } catch (Exception e) {

                return null;

            }

        }

        protected void onPostExecute(String result)
        {
            if(result != null) {
                // The reply is shown with the game folder as base URL so its relative links and
                // resources resolve against the server; on failure the folder itself is loaded.
                webView.loadDataWithBaseURL(getString(R.string.base_url) + "/kenteken_challenge/", result, "text/html", "UTF-8", null);
            } else {
                webView.loadUrl(getString(R.string.base_url) + "/kenteken_challenge/");
            }


            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public class sendToken extends AsyncTask<String, Void, Boolean> {

        /**
         * The "\\A" delimiter matches only the start of input, so next() returns the whole body as
         * one token; an empty body or any exception gives null, and the connection is always
         * disconnected.
         */
        public String getResponseFromHttpUrl(URL url) throws IOException {

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {

                InputStream in = urlConnection.getInputStream();
                Scanner scanner = new Scanner(in);

                scanner.useDelimiter("\\A");

                boolean hasInput = scanner.hasNext();
                if (hasInput) {
                    return scanner.next();
                } else {
                    return null;
                }
            } catch(Exception e) {
                return null;
            } finally {
                urlConnection.disconnect();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Sends the current key as u and the token as t in a GET request; the token is
                // stored only when the reply contains "succes", so other replies leave it
                // unstored.
                String url = getString(R.string.base_url) + "/kenteken_challenge/register_for_push_notifications.php?u=" + sharedPreferences.getString(getResources().getString(R.string.uuid), "no-uuid") + "&t=" + params[0];

                String result = getResponseFromHttpUrl(new URL(url));

                if(result != null) {
                    if(result.contains("succes")) {

                        // alleen door laten gaan als succesvol
                        sharedPreferences.edit().putString(getString(R.string.device_token), params[0]).commit();

                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    private void sendRegistrationToServer(String token) {
        new sendToken().execute(token);
    }


    public class GetUserPhoto extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                // Example: key abc requests base_url + "/api/get_garage_photo.php?pk=" + key +
                // "&k=abc".
                String photoUrl = getString(R.string.base_url) + "/api/get_garage_photo.php?pk=" + sharedPreferences.getString(getResources().getString(R.string.uuid), "no-uuid") + "&k=" + params[0];
                URL url = new URL(photoUrl);
                URLConnection connection = url.openConnection();

                connection.connect();
                // download the file
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                // Output stream
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/temp.jpg");

                byte data[] = new byte[1024];

                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                return true;
            }
            catch (Exception e) {
                // Any failure, such as a network error, missing storage access or HTTP error, is
                // logged and reported as false.
                Log.e("Error: ", String.valueOf(e));
            }

            return false;
        }

        protected void onPostExecute(Boolean result) {
            if(progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            // On failure only a toast is shown; on success the media scanner is told about the
            // file so it appears in gallery apps.
            if(!result) {
                Toast.makeText(getBaseContext(), getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
                return;
            }

            // scan voor album functie
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(Environment.getExternalStorageDirectory().toString() + "/temp.jpg");
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            getBaseContext().sendBroadcast(mediaScanIntent);

            Toast.makeText(getBaseContext(), getString(R.string.image_saved_to_album), Toast.LENGTH_LONG).show();

        }
    }

}
