/*
 * Runs the poker game's HTML front end in a full-screen WebView loaded from bundled assets and
 * links it to native services through a bridge object registered under two names. Script calls
 * such as nativeConnect, socketSend, getAjaxRequest, downloadCache and playSound store their
 * arguments in activity fields and post work to a Handler. That work opens a raw TCP socket, sends
 * NUL-terminated messages, fetches URLs, serves cached files or plays sound assets. Results go
 * back to the page through jsCallonUI as javascript: calls, so socket text reaches onNativeData
 * and connection events reach onNativeConnect and onNativeClose. Outgoing messages queue in
 * sendStringArray and are drained on each send and by a one-second timer, while Facebook login and
 * an avatar upload through the image picker push their results to the page.
 */
package com.fenvedex.facepoker;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	WebView cwv;
    /**
     * Size of the byte buffer used to copy a picked avatar image, and of the char buffer each
     * socket read fills.
     */
    public  int  BUFFER_SIZE   = 2048;
    public  String    response       = "";
    /**
     * Collects text in recieveData until it ends with a NUL; recieveData empties it at the end of
     * every call, whether or not it was split.
     */
    public  String    recieveBuffer  = "";
    /**
     * connectHost and connectPort are set by nativeConnect before OpenConnection reads them on the
     * socket thread.
     */
    public  String    connectHost    = "";
    public  int connectPort            = 0;
    /**
     * loginedUser and loginedPass come from the third and fourth fields of an uploadAvatar confirm
     * message and are posted as form fields with the image.
     */
    public  String loginedUser         = "";
    public  String loginedPass         = "";
    /**
     * callURL and returnFunc hold getAjaxRequest's arguments until the posted getUrlRequest runs;
     * a second call before then overwrites both.
     */
    public  String callURL             = "";
    public  String returnFunc          = "";
    /**
     * Cleared by sendDataWithString1 after each attempt.
     */
    public Boolean pendingSend    = false;
    private boolean keyboardListenersAttached = false;
    public String adsUsername = "";
    public String lastUri      = "";
    /**
     * Target of the avatar POST in onActivityResult, taken from the second field of the
     * uploadAvatar message.
     */
    public String avatarserviceurl="";
    public String portalUrl = "http://www.game-portal.example/pokermobile/";
    /**
     * Seconds since the epoch of the last queue drain; the timer only asks for a drain once this
     * is at least two seconds old.
     */
    public long lastDataSendTime      =  0     ;
    /**
     * jsCacheFileName, jsCacheFileTime and jsCacheFileUrl carry downloadCache's arguments to its
     * posted runnable.
     */
    public String jsCacheFileName   = "";
    public  long jsCacheFileTime   =   0   ;
    public String jsCacheFileUrl = "" ;
    /**
     * The reader thread most recently started by OpenConnection; a reader compares itself with
     * this before clearing sck or connectionState, so an older reader cannot undo a newer
     * connection.
     */
    private Thread socketThread;
    /**
     * Assigned by OpenConnectionEx together with the in reader, both wrapping the streams of sck.
     */
    public DataOutputStream out;
    TcpClient mTcpClient;
    /**
     * onCreate sets both default web font sizes to this minus two, giving 10.
     */
    private final static int FONT_SIZE_MIN = 12;
    /**
     * playAudio stops and releases this player, then replaces it on every call, so at most one
     * sound plays at a time.
     */
    MediaPlayer mediaPlayer  = new MediaPlayer();
    /**
     * Maps sound ids sent by the page to file names under assets www/ses; filled once by
     * loadSoundList in onCreate.
     */
    Map<String,String> sesFiles = new HashMap<String, String>();
    public LinearLayout rootView;
    /**
     * FIFO of outgoing messages; adding and draining synchronize on the list itself, and the 500
     * is an initial capacity, not a limit.
     */
    public ArrayList<String> sendStringArray = new ArrayList<String>(500);
    /**
     * "1" from the moment OpenConnection starts until its reader finishes or CloseConnection runs,
     * "0" otherwise; OpenConnection returns at once while it is "1".
     */
    public  String connectionState = "0";
    /**
     * When true, jsOnClose skips onNativeClose and the reader skips its connection-problem toast;
     * it is set around deliberate closes so they are not reported as drops.
     */
    public Boolean dontWarnDisconnect=false;
    /**
     * Request code 112 for a permission request; onRequestPermissionsResult shows a toast when it
     * is denied.
     */
    private static final int REQUEST_READ_PHONE_STATE = 112;
    /**
     * The same WebView as cwv, assigned in onCreate; every native-to-script call goes through it.
     */
    public  WebView browser;
    /**
     * Passes the argument of tostMessage or openURL to its delayed runnable, so two quick calls
     * can both act on the later value.
     */
    String tostMsg = "";
    /**
     * Activity request code for the image picker; it has the same value, 1, as PICK_FROM_GALLERY,
     * but that one is used only as a permission request code.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    /**
     * Holds the socketSendEx argument until the posted runnable sends it.
     */
    public  String sendSocketData = "";
    public String sendBuffer;
    /**
     * The one socket shared by the UI thread, the reader thread and the timer thread; null means
     * no connection.
     */
    public Socket sck;
    public java.io.BufferedReader in;
    public  String playAudioId = "";
    /**
     * Runs the periodic drain check started in onCreate and is cancelled in onDestroy.
     */
    public Timer sendTimer = new Timer();
    /**
     * Passes every result to the Facebook callback manager first so login results arrive, then
     * handles the picker. It reads the chosen image into memory in BUFFER_SIZE chunks,
     * Base64-encodes it without line breaks, URL-encodes user, pass and avatar into a form body
     * and POSTs it to avatarserviceurl, showing the server's reply as a toast. For example, a
     * 5000-byte image is read as 2048, 2048 and 904 bytes.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);
        callbackManager.onActivityResult (requestCode, resultCode, data);
        if ( requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null ) {
            try {
                InputStream is = getContentResolver().openInputStream(data.getData());
                ByteArrayOutputStream picture = new ByteArrayOutputStream();
                byte[] buf = new byte[BUFFER_SIZE];
                int n;
                while ((n = is.read(buf)) != -1) picture.write(buf, 0, n);
                is.close();
                // getResponseFromUrl blocks until the upload finishes, and here it runs on the UI
                // thread.
                tost(getResponseFromUrl(avatarserviceurl, "user=" + URLEncoder.encode(loginedUser, "UTF-8")
                        + "&pass=" + URLEncoder.encode(loginedPass, "UTF-8")
                        + "&avatar=" + URLEncoder.encode(Base64.encodeToString(picture.toByteArray(), Base64.NO_WRAP), "UTF-8")));
            } catch (IOException e) {
                trace("uploadAvatar error:" + e.toString());
            }
        }
    }
    /**
     * Stops loading and pauses the web view and its timers while the activity is in the
     * background; pauseTimers acts on all WebViews in the process, not just this one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if ( this.browser != null ) {
            this.browser.stopLoading();
            this.browser.onPause();
            this.browser.pauseTimers ();
        }
    }
    /**
     * Builds the full-screen web view, sets it up for the bundled page, registers the script
     * bridge, starts the send timer and registers the Facebook login callback, in that order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll removes the main-thread network and disk checks, so blocking calls made on the
        // UI thread, such as the avatar POST and the token check in the login callback, are not
        // rejected.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        cwv = findViewById (R.id.tutorialView);
        LinearLayout rootView = findViewById(R.id.rootView);
        hideSystemUI ();
        loadSoundList ();
        this.browser=cwv;
        try {
            getActionBar().setDisplayShowHomeEnabled(false);
        } catch (Exception e) {}
        cwv.getSettings ().setJavaScriptEnabled (true);
        cwv.getSettings ().setJavaScriptCanOpenWindowsAutomatically (true);
        cwv.getSettings ().setAllowFileAccess (true);
        cwv.getSettings ().setAllowContentAccess (true);
        cwv.getSettings ().setAllowFileAccessFromFileURLs (true);
        cwv.getSettings ().setDomStorageEnabled(true);
        cwv.getSettings ().setDatabaseEnabled (true);
        cwv.getSettings ().setAllowUniversalAccessFromFileURLs (true);
        // Lets the page start audio and video without a user tap.
        cwv.getSettings ().setMediaPlaybackRequiresUserGesture (false);
        cwv.getSettings ().setSavePassword (false);
        cwv.getSettings().setSaveFormData (false);
        // Fixed font sizes and a text zoom of 100 keep the page layout the same whatever the
        // system font scale is.
        cwv.getSettings ().setDefaultFixedFontSize (FONT_SIZE_MIN-2);
        cwv.getSettings ().setDefaultFontSize (FONT_SIZE_MIN-2);
        cwv.getSettings ().setTextZoom (100);
        cwv.setScrollContainer (false);
        cwv.setHorizontalScrollBarEnabled (false);
        cwv.setVerticalScrollBarEnabled (false);
        // Cached resources are used even when stale; clearCache(false) clears only the in-memory
        // cache and keeps disk files.
        cwv.getSettings ().setCacheMode (android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
        cwv.getSettings ().setAppCacheEnabled(false);
        cwv.clearCache (false);
        cwv.destroyDrawingCache ();
        // The bundled page later calls onInit through the bridge to say it is ready.
        cwv.loadUrl("file:///android_asset/www/index.html");
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Render priority is set only on API 17 and lower.
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            cwv.getSettings ().setRenderPriority (android.webkit.WebSettings.RenderPriority.HIGH);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cwv.getSettings ().setForceDark(WebSettings.FORCE_DARK_OFF);
        }
        // A scale of 0 leaves the initial zoom to the web view's default.
        cwv.setInitialScale (0);
        cwv.setHorizontalFadingEdgeEnabled(false);
        cwv.setVerticalFadingEdgeEnabled(false);
        rootView.setHorizontalFadingEdgeEnabled(false);
        rootView.setVerticalFadingEdgeEnabled(false);
        rootView.setFadingEdgeLength(0);
        // One bridge object is exposed as both JSInterface and android, so page scripts can call
        // either name.
        JSInterface = new JavaScriptInterface(this);
        cwv.addJavascriptInterface(JSInterface, "JSInterface");
        cwv.addJavascriptInterface (JSInterface, "android");
        // The timer starts before any connection exists; its task does nothing while sck is null.
        startSendTimer ();
        // The callback manager must exist before any login result reaches onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    // When the token is valid and no profile has been accepted yet, it checks the
                    // token with the portal's facebookLoginAdapter and parses the JSON reply. A
                    // non-empty err shows the error; an empty err calls only
                    // onFacebookTokenVerified and leaves isFaceLoginOK false; no err key stores
                    // the profile, welcomes the user and marks login done. If the page has already
                    // reported ready, the profile is pushed at once, otherwise onInit pushes it
                    // later.
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();
                        isLoggedIn = accessToken != null && !accessToken.isExpired();
                        System.out.println("Face Login Status:"+isLoggedIn);
                        if ( isLoggedIn ) {
                            // Once a profile has been accepted, later successes skip the check
                            // with the portal.
                            if ( isFaceLoginOK ) return;
                            String response = getResponseFromUrl(portalUrl+"facebookLoginAdapter.php?access_token="+accessToken.getToken());
                            try {
                                JSONObject Jo = new JSONObject(response);
                                if ( Jo.has("err") ) {
                                    if ( !Jo.getString("err").equals("") ) {
                                        tost(Jo.getString("err"));
                                    } else {
                                        onFacebookTokenVerified(Jo,response);
                                    }
                                } else {
                                    tost("Welcome "+Jo.getString("first_name")+" "+Jo.getString("last_name"));
                                    System.out.println(Jo.toString());
                                    facebookInfo = Jo;
                                    isFaceLoginOK = true;
                                    onFacebookTokenVerified(Jo,response);
                                    if ( htmlReady ) {
                                        // Posted to the web view so it runs after the current
                                        // callback returns.
                                        cwv.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                trace("Log:"+facebookInfo.toString());
                                                // The JSON text arrives in onFacebookInfo as a
                                                // quoted string literal, not as an object.
                                                cwv.loadUrl("javascript:onFacebookInfo("+quoteForJavascriptUrl(facebookInfo.toString())+");");
                                            }
                                        });
                                    }
                                }
                            } catch (JSONException e ) {
                                tost("Facebook Login Json error:"+e.getMessage());
                            }
                        }
                        System.out.println("AccesTokenRead:"+accessToken.toString());
                    }
                    // Logs out so the next attempt starts without a half-finished session.
                    @Override
                    public void onCancel() {
                        LoginManager.getInstance().logOut();
                        System.out.println("Face Login CANCEL");
                    }
                    @Override
                    public void onError(FacebookException facebookException) {
                        System.out.println("Face Login  error:"+isLoggedIn);
                        tost("Facebook API  - Login Error");
                    }
                });
        // An intent extra cdvStartInBackground set to true sends the task to the back right after
        // setup.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
        }
        // The keyboard listener puts immersive mode back each time the soft keyboard closes.
        attachKeyboardListeners();
    }
    /**
     * Cancels the timer so it stops touching sck, and sets dontWarnDisconnect before closing so
     * the reader's exit does not call onNativeClose or show a toast.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterKeyboard ();
        sendTimer.cancel();
        dontWarnDisconnect = true;
        CloseConnection();
    }
    /**
     * Immersive flags are lost when focus goes to another window, so they are applied again when
     * focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            hideSystemUI ();
        }
    }
    protected void attachKeyboardListeners () {
        KeyboardVisibilityEvent.setEventListener (
                MainActivity.this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if ( !isOpen ) {
                            hideSystemUI ();
                        }
                    }
                });
    }
    /**
     * Registers a new empty listener and unregisters it at once through the handle that
     * registerEventListener returns.
     */
    public void unRegisterKeyboard () {
        KeyboardVisibilityEvent.registerEventListener(MainActivity.this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) { }
        }).unregister();
    }
    /**
     * Tells the page about the back key, then lets the default handling carry on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(this.getClass().getName(), "back button pressed");
            jsCallonUI("javascript:onBackPress();");
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * The activity is not finished here; the page's onBackPress decides what back means, and
     * immersive mode is applied again.
     */
    @Override
    public void onBackPressed() {
        Log.d("ME", "ONBACK PRESS"); jsCallonUI("javascript:onBackPress();");
        hideSystemUI ();
    }
    /**
     * IMMERSIVE_STICKY lets a swipe show the bars for a moment before they hide again, and the
     * LAYOUT flags keep content laid out as if the bars were hidden, so the page does not resize.
     */
    private void hideSystemUI () {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled (false);
            actionBar.setDisplayHomeAsUpEnabled (false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        getWindow().getDecorView ().setSystemUiVisibility (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    /**
     * Logs the Base64 SHA-1 digest of each signing certificate of this package; any failure is
     * only logged.
     */
    public static void printHashKey(Context pContext) {
        try {
            PackageInfo info = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.i("info", "printHashKey() Hash Key: " + hashKey);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("info", "printHashKey()", e);
        } catch (Exception e) {
            Log.e("info", "printHashKey()", e);
        }
    }
    public class JavaScriptInterface  {
        Context mContext;
        JavaScriptInterface (Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void loginFacebook() {
            System.out.println("JavascriptInterface called******************");
            apiLoginFacebook ();
        }
        @JavascriptInterface
        public void onInit() {
            jsCallonUI("javascript:useNativeConnection();");
            if ( isFaceLoginOK ) {
                cwv.post(() -> cwv.loadUrl("javascript:onFacebookInfo(" + quoteForJavascriptUrl(facebookInfo.toString()) + ");"));
            }
            htmlReady = true;
        }
        @JavascriptInterface
        public void tostMessage(String txt) {
            final Handler handler = new Handler();
            tostMsg = txt;
            handler.postDelayed(() -> tost (tostMsg), 1);
        }
        @JavascriptInterface
        public void openURL(String txt) {
            final Handler handler = new Handler();
            tostMsg = txt;
            handler.postDelayed(() -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tostMsg));
                startActivity(intent);
            }, 0);
        }
        @JavascriptInterface
        public void exitGame() {
            System.exit (0);
        }
        @JavascriptInterface
        public void downloadCache(String fileNam,long cacheTime,String url) {
            jsCacheFileName = fileNam;
            jsCacheFileTime = cacheTime;
            jsCacheFileUrl = url;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCacheFileToJavascript(jsCacheFileName,jsCacheFileTime,jsCacheFileUrl);
                }
            }, 0);
        }
        @JavascriptInterface
        public void hideKeyboard() {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSystemUI ();
                }
            }, 0);
        }
        @JavascriptInterface
        public void nativeConnect(String host,int port) {
            connectHost = host;
            connectPort = port;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    OpenConnection ();
                    System.out.println("OpenConnection call");
                }
            }, 0);
        }
        @JavascriptInterface
        public void getAjaxRequest(String url,String resp) {
            callURL = url;
            returnFunc = resp;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getUrlRequest();
                }
            }, 0);
        }
        @JavascriptInterface
        public void confirm(String txt) {
            onConfirm(browser,txt);
        }
        @JavascriptInterface
        public void closeConnection() {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CloseConnection ();
                    System.out.println("CLOSE CONNECTION CALLES...");
                }
            }, 0);
        }
        @JavascriptInterface
        public void socketSend(final String data) {
            trace("jssocketSend:" +data);
            synchronized (sendStringArray) { sendStringArray.add(data); }
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendDataBufferCheck ();
                }
            }, 0);
        }
        @JavascriptInterface
        public void socketSendEx(String data) {
            sendSocketData = data;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    socketSendData(sendSocketData);
                }
            }, 0);
        }
        @JavascriptInterface
        public void playSound(String id) {
            playAudioId = id;
            final Handler handler = new Handler();
            handler.postDelayed(() -> playAudio(), 0);
        }
    }
    /**
     * Called from the login callback with the parsed reply and its raw text when err is empty or
     * absent.
     */
    public void onFacebookTokenVerified(JSONObject Jo,String strJson) {
    }
    /**
     * Sends DELETE me/permissions with the current token. An error shows a toast, a reply whose
     * success is false returns without logging out, and success true logs out. A reply that cannot
     * be parsed is ignored.
     */
    public void clearFacebookPermissions()
    {
        final GraphRequest.Callback onCompleted = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                try {
                    if (response.getError() != null) {
                        Toast.makeText(MainActivity.this, "failed_to_deauth", Toast.LENGTH_LONG).show();
                    } else {
                        if (!response.getJSONObject().getBoolean("success"))
                            return;
                        LoginManager.getInstance().logOut();
                    }
                } catch (JSONException ex) { }
            }
        };
        final Bundle parameters = new Bundle();
        final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "me/permissions", parameters, HttpMethod.DELETE, onCompleted);
        request.executeAsync();
    }
    /**
     * Logging out first means each call shows the login dialog instead of reusing a session;
     * NATIVE_WITH_FALLBACK tries the installed app and falls back to the web dialog.
     */
    public void apiLoginFacebook()
    {
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(MainActivity.this,
                Arrays.asList("public_profile,email") );
    }
    /**
     * Makes a blocking GET to callURL and hands the body to the page function named in returnFunc.
     */
    public void getUrlRequest()
    {
        String response = getResponseFromUrl(callURL);
        jsCallonUI("javascript:"+returnFunc+"(" + quoteForJavascriptUrl(response)+")");
    }
    public void loadSoundList () {
        sesFiles.put("ses_call","call.ogg");
        sesFiles.put("ses_raise","raise.ogg");
        sesFiles.put("ses_check","check.ogg");
        sesFiles.put("ses_deal","carddeal.ogg");
        sesFiles.put("ses_cardopen2","cardopen2.ogg");
        sesFiles.put("ses_cardopen3","cardopen3.ogg");
        sesFiles.put("ses_cardsp","cardsp.ogg");
        sesFiles.put("ses_dong","dong.ogg");
        sesFiles.put("ses_dong1","dong1.ogg");
        sesFiles.put("ses_fold","fold.ogg");
        sesFiles.put("ses_cipkazan","cipkazan.ogg");
        sesFiles.put("ses_canak","canak.ogg");
        sesFiles.put("ses_aaa","aaa.ogg");
    }
    /**
     * Releases the previous player before creating a new one, then loads the asset from www/ses
     * through its file descriptor, offset and length and plays it once at full volume. openFd
     * needs the asset to be stored uncompressed in the package. Any failure, including a missing
     * file, is only logged.
     */
    public void playAudio() {
        try {
            if ( mediaPlayer != null ) {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                    mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            // For an unknown id the new player stays unprepared and nothing plays.
            if ( !sesFiles.containsKey(playAudioId) ) return;
            String s = sesFiles.get(playAudioId);
            AssetFileDescriptor afd = getAssets().openFd("www/ses/"+s);
            mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1f, 1f); mediaPlayer.setLooping(false);
            mediaPlayer.start();
        } catch (Exception e) {
            trace("soundPlay error:"+e.toString());
            e.printStackTrace();
        }
    }
    /**
     * Sends whatever is in sendSocketData and then empties it.
     */
    public void sendDataSocket() {
        socketSendData(sendSocketData);
        sendSocketData = "";
    }
    /**
     * Overrides display density for this app's resources. For example, 2.0 gives 160 × 2 = 320 dpi
     * for xdpi, ydpi and densityDpi.
     */
    public void changeDensity(float desiredDensity) {
        float densityDpi = DisplayMetrics.DENSITY_DEFAULT*desiredDensity;
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        metrics.density = desiredDensity;
        metrics.xdpi = densityDpi;
        metrics.ydpi = densityDpi;
        metrics.densityDpi = (int)densityDpi;
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.densityDpi = (int)densityDpi;
        resources.updateConfiguration(configuration , metrics);
    }
    public boolean onConfirm(WebView view, String message) {
        // avatar upload messages carry the user's credentials, so only their command is logged
        System.out.println("JSCalling:"+(message.startsWith("uploadAvatar,,") ? "uploadAvatar" : message));
        // The expected form is uploadAvatar,,serviceUrl,,user,,pass; it needs at least four
        // fields, because parts[1] to parts[3] are read directly.
        if ( message.startsWith("uploadAvatar,,") ) {
            String parts[] = message.split(",,");
            avatarserviceurl = parts[1];
            loginedUser = parts[2];
            loginedPass = parts[3];
            openPictureChoiser ();
        }
        return true;
    }
    /**
     * For the gallery request the picker opens only when the first requested permission, read
     * storage, is granted; a denial ends quietly. For request 112 an empty result array, as when
     * the request is cancelled, counts as a denial and shows the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PICK_FROM_GALLERY:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                }
                break;
            }
            case REQUEST_READ_PHONE_STATE : {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    tost("Oyuna giris yapabilmek icin erisim izni vermelisiniz");
                }
                break;
            }
        }
    }
    /**
     * Asks for read and write storage under PICK_FROM_GALLERY when reading is not yet allowed, and
     * the picker then opens from onRequestPermissionsResult; otherwise it opens now. Either way
     * the picked image arrives in onActivityResult under RESULT_LOAD_IMAGE.
     */
    public void openPictureChoiser () {
        try {
            if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PICK_FROM_GALLERY);
            } else {
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, RESULT_LOAD_IMAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Plain GET form of the two-argument overload.
     */
    public String getResponseFromUrl(String url) {
        return getResponseFromUrl(url, null);
    }
    /**
     * A non-null postForm turns the request into a POST with that UTF-8 body. Only a 200 reply has
     * its body read, in 8192-char blocks, so any other status returns an empty string. An
     * exception returns null, since s is only set after the read.
     */
    public String getResponseFromUrl(String url, String postForm) {
        String s=null;
        try {
            StringBuilder sb = new StringBuilder();
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            if ( postForm != null ) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(postForm.getBytes("UTF-8"));
                os.close();
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()), 8192);
                char[] buf = new char[8192]; int n;
                while ((n = br.read(buf)) != -1) {
                    sb.append(buf, 0, n);
                }
                br.close();
            }
            s =  sb.toString();
            return s;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }
    /**
     * Used as the permission request code for the picker; it has the same value as
     * RESULT_LOAD_IMAGE, but the two arrive in different callbacks.
     */
    private static final int PICK_FROM_GALLERY = 1;
    /**
     * Can be called from any thread: it logs right away and shows the toast on the UI thread with
     * the application context.
     */
    public void tost (final String txt) {
        System.out.println("Tost:"+txt);
        Context context = getApplicationContext();
        runOnUiThread(new Runnable() {
            public void run() {Toast.makeText(context,txt, Toast.LENGTH_SHORT).show();}
        });
    }
    /**
     * Closing the socket ends the reader's blocking read, so the reader runs its close path.
     * connectionState drops to "0" at once, so a following OpenConnection is not turned away.
     */
    public void CloseConnection() {
        if ( sck != null ) {
            try {sck.close(); } catch (IOException e) { }
                sck=null;
        }
        connectionState = "0";
    }
    /**
     * Closes and drops the current socket, then posts OpenConnection; that still returns at once
     * while connectionState is "1".
     */
    public void socketConnect() {
        if ( sck != null ) {
            try { if ( sck.isConnected() ) sck.close(); } catch (IOException e) {}
            sck = null;
        }
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OpenConnection ();
                System.out.println("OpenConnection call");
            }
        }, 0);
    }
    /**
     * Does the same as socketConnect.
     */
    public void socketConnectEx() {
        if ( sck != null ) {
            try { if ( sck.isConnected() ) sck.close(); } catch (IOException e) {}
            sck = null;
        }
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OpenConnection ();
                System.out.println("OpenConnection call");
            }
        }, 0);
    }
    /**
     * Runs a TcpClient on a background thread. Each message it receives is published as progress,
     * and onProgressUpdate on the UI thread changes NULs to {chr} and passes the text to the page.
     * run() blocks for the client's lifetime, so doInBackground returns only when it ends.
     */
    public class ConnectTask extends AsyncTask<String, String, TcpClient> {
        @Override
        protected TcpClient doInBackground(String... message) {
            //we create a TCPClient object
            mTcpClient = new TcpClient(new TcpClient.OnMessageReceived() {
                @Override
                //here the messageReceived method is implemented
                public void messageReceived(String message) {
                    //this method calls the onProgressUpdate
                    publishProgress(message);
                }
            });
            mTcpClient.SERVER_IP    = connectHost    ;
            mTcpClient.SERVER_PORT  = connectPort  ;
            mTcpClient.run();
            return null;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            //response received from server
            String data = values[0].replace("\0", "{chr}");

            if ( data == "jsOnConnect" ) {
            	Log.d("test", "CONNECTED jsOnConnect call");
            	jsOnConnect();
            } else {
                jsOnData(data);
            }
            Log.d("test", "response " + values[0]);
        }
    }
    /**
     * AsyncTask.execute uses a serial executor, so a task still blocked in run() holds back any
     * task started after it.
     */
    public void OpenConnectionNew() {
        CloseConnection();
            new ConnectTask().execute("");
    }
    /**
     * Ticks every 1000 ms from the start on the timer thread. With a socket and at least two
     * seconds since the last drain, it asks for a drain on the main thread. For example, after a
     * send at second 100, the tick at 101 does nothing and the tick at 102 drains. Exceptions are
     * swallowed because an exception escaping a TimerTask would cancel the whole Timer.
     */
    public void startSendTimer () {
        sendTimer.schedule (new TimerTask() {
            @Override
            public void run () {
                try {
                    if (sck != null) {
                        if (((System.currentTimeMillis() / 1000)-lastDataSendTime) >= 2) {
                            trace("send Data from TIMER");
                            runOnUI("bufferCheck,,1");
                            lastDataSendTime = (System.currentTimeMillis() / 1000);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, 0, 1000);
    }
    /**
     * Holds the queue lock for the whole drain, including the network writes and the final 50 ms
     * sleep. It sends from the head and removes each message only after a write returns 1, so a
     * failed write returns 0 with that message still first. A socket that reports not connected
     * clears the queue. For example, with [a, b], it sends a, removes it, sends b, removes it,
     * sees the queue empty, sleeps and returns 1.
     */
    public int sendDataBufferCheck() {
        synchronized (sendStringArray) {
            if (sck != null) {
                if (!sck.isConnected()) {
                    sendStringArray.clear();
                    return 1;
                }
                trace("sendBuffer size " + sendStringArray.size());
                if (sendStringArray.size() >= 1) {
                    int cSize = sendStringArray.size();
                    try {
                        int dataSize = 0;
                        lastDataSendTime = (System.currentTimeMillis() / 1000);
                        for (int k = 0; k < cSize; k++) {
                            String sdat = sendStringArray.get(0);
                            trace("size[" + k + "] = " + sendStringArray.get(0));
                            if (sdat == "") {
                                dataSize = 0;
                            } else {
                                // From API 23 messages are written through a character writer, and
                                // below that as UTF-8 bytes; both add a NUL terminator.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    dataSize = sendDataWithString(sdat);
                                } else {
                                    dataSize = sendDataWithString1(sdat);
                                }
                            }
                            if (dataSize != 1) {
                                return 0;
                            } else {
                                if (sendStringArray.size() >= 1) sendStringArray.remove(0);
                                if (k >= cSize || sendStringArray.size() <= 0) {
                                    Thread.sleep(50);
                                    return 1;
                                }
                            }
                        }
                    } catch (Exception e) {
                        tost("sendDataBufferCheck:" + e.toString());
                    }
                    sendBuffer = "";
                }
            } else {
                sendBuffer = "";
            }
            return 1;
        }
    }
    /**
     * Sets connectionState to "1" before starting the thread, so repeated calls from the page
     * before the connection is made return early. The pending queue is cleared, and an old
     * connected socket is closed with warnings suppressed, so its reader's exit is not reported.
     */
    public void OpenConnection() {
            if ( connectionState == "1") return;
            socketThread = null;
            connectionState = "1";
            dontWarnDisconnect=false;
            sendStringArray.clear();
            try {
                if (sck != null) {
                    if (sck.isConnected()) {
                        dontWarnDisconnect=true;
                        sck.close();
                        Thread.sleep(100);
                        sck = null;
                    }
                }
            } catch (Exception e) {
                trace("OpenConnection Exception:" + e.toString());
            }
            sendBuffer = "";
            System.out.println("openConnection :" + connectHost + ":" + connectPort);
            // The reader connects with a blocking Socket constructor, tells the page it is
            // connected, and then passes each read to recieveDataModified. Reads follow TCP
            // boundaries, not message NULs, so the page gets raw chunks with {chr} marking where
            // messages end.
            socketThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (sck == null) {
                            trace("Connect to Lan :" + connectHost);
                            sck = new Socket(connectHost, connectPort);
                            sck.setKeepAlive(true);
                        } else if (sck.isConnected()) {
                            sck.close();
                        }
                        InputStream i = sck.getInputStream();
                        InputStreamReader inr = new InputStreamReader(i);
                        System.out.println("Waiting... connection:");
                        jsOnConnect();
                        dontWarnDisconnect=false;
                        char[] cBuf = new char[BUFFER_SIZE];
                        int nRet = 0;
                        trace("BAGLANILDI....");
                        Thread.sleep(1);
                        while ((nRet = inr.read(cBuf)) != -1) {
                            if ( !sck.isConnected() ) break;
                            if (nRet != -1) {
                                // Only the first nRet chars of the buffer are from this read; the
                                // chars after them are left over from earlier reads and are cut
                                // off.
                                String response = new String(cBuf).substring(0, nRet);
                                recieveDataModified(response);
                            }
                        }
                        trace("********connection losted OpenConnection");
                        jsOnClose();
                        sendStringArray.clear();
                        // Only the current reader clears sck and connectionState, so a reader
                        // replaced by a newer OpenConnection leaves the new socket alone.
                        if (socketThread == Thread.currentThread()) sck=null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trace("Error:" + e.toString());
                        if (!dontWarnDisconnect) tost("Connection Problem:" + e.toString());
                        System.out.print(""+e);
                        trace("connection losted ERROR OpenConnection");
                        jsOnClose();
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.print(""+e);
                        if (!dontWarnDisconnect) tost("Connection Problem:" + e.toString());
                        trace("connection losted ERROR2 OpenConnection");
                        jsOnClose();
                    }
                    if (socketThread == Thread.currentThread()) connectionState="0";
                }
            });
            socketThread.start();
    }
    /**
     * Uses TCP_NODELAY so small messages go out without waiting to be merged, and keeps buffered
     * in and out streams in fields. It does not touch connectionState or socketThread.
     */
    public void OpenConnectionEx() {
        dontWarnDisconnect=false;
        try {
            if (sck != null) {
                if (sck.isConnected()) {
                    dontWarnDisconnect=true;
                    sck.close();
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            trace("OpenConnection Exception:" + e.toString());
        }
        System.out.println("openConnection :" + connectHost + ":" + connectPort);
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (sck == null) {
                        sck = new Socket(connectHost, connectPort);
                        sck.setTcpNoDelay (true);
                        sck.setKeepAlive (true);
                    }
                    InputStream i = sck.getInputStream();
                    InputStreamReader inr = new InputStreamReader(i);
                    in = new BufferedReader(inr);
                    out = new DataOutputStream(sck.getOutputStream());
                    System.out.println("Waiting... connection:");
                    jsOnConnect();

                    dontWarnDisconnect=false;
                    char[] cBuf = new char[BUFFER_SIZE];
                    int nRet = 0;
                    while ((nRet = in.read(cBuf)) != -1) {
                        if ( nRet == -1 ) break ;
                        if (nRet != -1) {
                            String response = new String(cBuf).substring(0, nRet);
                            recieveDataModified(response);
                        }
                    }
                    jsOnClose();
                    sck=null;
                } catch (IOException e) {
                    e.printStackTrace();
                    trace("Error:" + e.toString());
                    if (!dontWarnDisconnect) tost("Connection Problem:" + e.toString());
                    System.out.print(""+e);
                    jsOnClose();
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.print(""+e);
                    if (!dontWarnDisconnect) tost("Connection Problem:" + e.toString());
                    jsOnClose();
                }
            }
        }).start();
    }
    /**
     * Writes to standard output, which Android sends to logcat.
     */
    public void trace(String txt) {
        System.out.println(txt);
    }
    /**
     * Turns apostrophes into {trk} and NULs into {chr}, then percent-encodes the text so it can
     * sit inside a single-quoted literal in a javascript: URL, which the web view percent-decodes.
     * For example, a'b plus a NUL becomes a{trk}b{chr} and then a%7Btrk%7Db%7Bchr%7D.
     */
    public void jsOnData(String txt) {
        jsCallonUI("javascript:onNativeData('" + escapeNewline(txt.replace ("'", "{trk}").replace("\0", "{chr}")) + "');");
    }
    public void jsOnDataEx(String txt) {
        jsCallonUI("javascript:onNativeData('" + escapeNewline(txt.replace ("'", "{trk}").replace("\0", "{chr}")) + "');");
    }
    /**
     * Form encoding turns spaces into +, and changing those to %20 lets a plain percent-decode
     * give the spaces back. A literal + was already encoded as %2B, so it is not changed. For
     * example, "a b+c" becomes a+b%2Bc and then a%20b%2Bc.
     */
    public String escapeNewline(String newl)
    {
        try {newl = URLEncoder.encode(newl, "UTF-8");} catch (UnsupportedEncodingException e) {e.printStackTrace();}
        newl = newl.replace("+", "%20");
        return newl;
    }
    /**
     * When the collected text ends with a NUL, it splits on NULs and runs each message through
     * recieveRunBuffer. StringTokenizer drops empty tokens, so two NULs in a row produce no empty
     * message.
     */
    public void recieveData(String data) {
        try {
            this.recieveBuffer += data;
            if ( this.recieveBuffer.substring ((this.recieveBuffer.length()-1), this.recieveBuffer.length()).endsWith("\0") ) {
                String messages[] = splitEx(this.recieveBuffer, "\0");
                if ( messages.length >= 1 ) {
                    for ( int index=0; index < messages.length; index++) {
                        try {this.recieveRunBuffer(messages[index]);} catch ( ArrayIndexOutOfBoundsException a ) {a.printStackTrace();}
                    }
                }
            }
            this.recieveBuffer = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Passes the chunk to the page with NULs marked, without parsing it.
     */
    public void recieveDataModifiedNew(String data) {
        data = data.replace("\0","{chr}");
        jsOnData(data);
    }
    /**
     * The chunk is sent to the page first and then checked for ping and state messages, as a whole
     * chunk, so when a chunk holds several messages only its first fields are looked at.
     */
    public void recieveDataModified(String data) {
        jsOnData(data.replace("\0","{chr}"));
        recieveRunBuffer(data);
    }
    /**
     * Every character of delimiters separates tokens on its own and runs of them collapse, so "||"
     * splits on each '|': "1||2|x" gives 1, 2 and x, and an empty text gives an empty array.
     */
    public String[] splitEx (String text,String delimiters) {
        StringTokenizer tokenizer = new StringTokenizer (text,delimiters);
        ArrayList<String> stringArray = new ArrayList<String>();
        while (tokenizer.hasMoreTokens()) {stringArray.add(tokenizer.nextToken());}
        return stringArray.toArray(new String[stringArray.size()]);
    }
    /**
     * trim also removes the trailing NUL, because it strips every char up to space. "ping||"
     * answers with "pong||" through the queue; "1||2" sets connectionState to "1" when the socket
     * is connected, and "1||0" sets it to "0". A method of 1 needs a second field.
     */
    public void recieveRunBuffer(String data) {
      if ( !data.contains ("||") ) return;
        data = data.trim();
        String parts[] = splitEx (data, "||");
        String method = parts[0].trim();
        if ( method.equals("ping") ) socketSend("pong||");
        if ( method.equals("1") ) {
            if ( parts[1].equals("2") ) {
                if ( sck != null ) {
                    if ( sck.isConnected() ) {
                        connectionState = "1";
                        trace("login ok");
                    }
                }
            }
            if ( parts[1].equals("0") ) {
                trace("close connection......"+data);
                connectionState = "0";
            }
        }
    }
    /**
     * A closed socket reports the close to the page and drops the text; otherwise the text is
     * queued and drained at once on the calling thread, which is the reader thread when answering
     * a ping. Any exception, including one from a missing socket, ends in a sendError toast.
     */
    public void socketSend(String txt) {
        try {
            if (!sck.equals (null)) {
                if (sck.isClosed()) { jsOnClose (); return; }
                synchronized (sendStringArray) { sendStringArray.add(txt); }
                sendDataBufferCheck ();
            }
        } catch (Exception e) {
            tost("sendError:" + e.toString());
        }
    }
    /**
     * Turns double quotes into %22 before passing the text to the page.
     */
    public void recieveRunBufferEx(String data) {
        trace("onSocketData:"+data);
        data = data.replace(""+'"',  "%22");
        jsOnData(data);
        if ( !data.contains ("||") ) return;
        String parts[] = splitEx (data.trim(), "||");
        String method = parts[0].trim();
    }
    /**
     * Only bufferCheck commands do anything; the Handler is made inside the UI-thread runnable, so
     * the drain is posted to the main looper and runs after the current message.
     */
    public boolean runOnUI(final String command) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( command.startsWith("bufferCheck,,") ) {
                    trace("runOnUi BUFFER CHECK BY TIMER");
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            sendDataBufferCheck();
                        }
                    });
                }
            }
        });
        return true;
    }
    public void jsOnConnect() {jsCallonUI("javascript:onNativeConnect();");}
    /**
     * Suppressed while dontWarnDisconnect is set, so deliberate closes do not reach the page.
     */
    public void jsOnClose() {
        if ( !dontWarnDisconnect ) {
            jsCallonUI("javascript:onNativeClose();");
        }
        trace("********* jsOnClose *************");
    }
    /**
     * Writes the message and a NUL through a new writer on the socket's stream, flushing without
     * closing it, since closing a socket's stream closes the socket. A failed write clears the
     * queue, closes the socket so the reader sees the drop, and returns 0.
     */
    public int sendDataWithString(String STR){
        trace("sendDataWithString:"+STR);
        OutputStream out=null;
            try {
                try {out = this.sck.getOutputStream();} catch (IOException e) { }
                if (out != null) {
                    try {
                        BufferedWriter dout = new BufferedWriter(new OutputStreamWriter(out));
                        dout.write(STR+"\0");
                        dout.flush();
                        return 1;
                    } catch (IOException e) {
                        tost("Send error:" + e.toString());
                        sendStringArray.clear();
                        if ( sck!=null) {
                            if (sck.isConnected()) {
                                try { sck.close(); } catch (Exception e2) { }
                            }
                        }
                        return 0;
                    }
                } else {
                    return 0;
                }
            } catch (Exception e) {
                return 0;
            }
    }
    /**
     * Sends the message as UTF-8 bytes followed by a NUL and returns 1 on success and 0 on an I/O
     * error. With no socket it shows No connection and still returns 1, so a caller treats the
     * message as handled.
     */
    public int sendDataWithString1(String message)
    {
        if ( message != null && sck != null ) {
            try {
                trace("sendDataWithString1:"+message);
                DataOutputStream out = new DataOutputStream(sck.getOutputStream());
                out.write((message + String.valueOf('\0')).getBytes("UTF-8"));
                out.flush();
                pendingSend = false;
                return 1;
            } catch (IOException e) { return 0; }
        } else {if ( sck == null ) { tost("No connection");} }
        pendingSend=false;
        return 1;
    }
    /**
     * Skips the queue: a socket that reports not connected is reported to the page and the data is
     * dropped.
     */
    public void socketSendData(String data) {
        if ( sck != null ) {
            boolean isConnected = true;
            if ( !sck.isConnected() ) {
                trace("Socket not connected...");
                isConnected=false;
                jsOnClose();
            }
            if ( isConnected ) sendDataWithString1(data);
        } else {trace("socket is NULL");}
    }
    /**
     * println adds the platform line separator after the NUL terminator, and autoflush pushes it
     * out.
     */
    public int sendDataWithStringEx(String message)
    {
        try {
            PrintWriter out = new PrintWriter(sck.getOutputStream(), true);
            out.println (message+String.valueOf ('\0'));
            out.close();
        } catch (IOException e)
        {
            tost(e.toString());
        }
        return 1;
    }
    public void sendDataWithString1Ex(String message)
    {
        if ( message != null && sck != null ) {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sck.getOutputStream()));
                out.writeBytes (message+String.valueOf ('\0'));
                out.write((message + String.valueOf('\0')).getBytes("UTF-8"));
                out.flush();
            } catch (IOException e) {
                tost(e.toString());
            }
        } else {
            if ( sck == null ) {
                tost("No connection");
            }
        }
    }

    /**
     * Whole seconds since the epoch, the unit that getCacheOrNetwork uses to compare ages with
     * cacheTime.
     */
    public long timeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The page always gets fileStart and onFileCompleted, with empty content when the lookup
     * threw; the return value is false only in that case.
     */
    public boolean sendCacheFileToJavascript(String filenam, long cacheTime, String url) {
        String s;
        boolean err=false;
        try {
            s = getCacheOrNetwork(filenam, cacheTime, url);
        } catch ( Exception e ) {
            trace("sendCacheFileToJavascript error:"+e.toString());
            s = "";
            err=true;
        }
        fileTransfer(filenam,s);
        if ( err ) {
            return false;
        }
        return true;
    }

    /**
     * fileNam must contain a dot, because the trace line reads file[1] before any try. An existing
     * file with that name in the cache directory is overwritten.
     */
    public boolean createCacheFile(String fileNam, String content) {
        String file[] = fileNam.split("\\.");
        File  cacheFile = null;
        trace(" Create cache file [" + file[0] + "." + file[1] + "] ");
        try { cacheFile = new File (getApplicationContext ().getCacheDir (), fileNam); } catch (Exception e) {
            trace ("create cache file error:"+e.toString());
            return false;
        }
        try {
            FileWriter writer = new FileWriter(cacheFile.getAbsoluteFile ());
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write(content);
            bufferedWriter.close();
            trace("Cache File: Write OK["+content.length ()+"]");
            return true;
        } catch (Exception e) {
            trace ("createCacheFile error:"+e.toString());
        }
        return false;
    }

    /**
     * For an existing non-empty file, its age in seconds is compared with cacheTime. For example,
     * with 3600, a file written 4000 s ago is downloaded again, while one written 100 s ago is
     * read from disk. A new download replaces the file only when it is non-empty; otherwise "" is
     * returned and the stale file is not used. A missing or empty file is downloaded, and the
     * content is returned even if writing the file fails.
     */
    public String  getCacheOrNetwork(String filenam, long cacheTime, String url) {
        File cacheFile = null; String cacheContent ="";
        try { cacheFile = new File (getApplicationContext ().getCacheDir (), filenam); } catch (Exception e) {
            return "";
        }
        if ( cacheFile.exists () == true && cacheFile.length ()>0) {
            long cTime = cacheFile.lastModified ()/1000;
            trace("Cache file time:"+cTime);
            trace("Ne kadar once:"+(timeStamp() - cTime));
            // lastModified gives 0 when the time cannot be read, and that also forces a download.
            if ( (timeStamp() - cTime) >= cacheTime || cTime == 0) {
                cacheContent = getResponseFromUrl(url);
                if ( cacheContent != null && !cacheContent.isEmpty() ) {
                    try {cacheFile.delete ();} catch (Exception e) {trace("Cache file delete error:"+e.toString());}
                    trace("Cache file created:"+filenam);
                    createCacheFile(filenam,cacheContent);
                    return cacheContent;
                }
            } else {
                trace("File loading from cache:"+filenam);
                try {
                    FileInputStream fis = new FileInputStream (new File(getApplicationContext().getCacheDir(),filenam) );
                    StringBuilder sb = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                    char[] buf = new char[8192]; int n;
                    while ((n = br.read(buf)) != -1) {
                        sb.append(buf, 0, n);
                        // Each 8192-char block read sends the running total to the page's
                        // loadingText.
                        jsCallonUI("javascript:loadingText('"+sb.length ()+" bytes readed.');");
                    }
                    trace("Cache load Success:"+filenam);
                    fis.close ();
                    cacheContent=sb.toString();
                    return cacheContent;
                } catch (Exception e) { trace ("Cache file not found in disk.... :"+filenam); }
            }
        } else {
            trace("Cache file not found.. Downloading");
            cacheContent = getResponseFromUrl(url);
            if ( cacheContent != null && !cacheContent.isEmpty() ) {
                trace ("Cache file created :" + filenam);
                if ( createCacheFile(filenam,cacheContent) == true ) {
                    trace (" Cache file write OK");
                } else {
                    trace (" Cache file write FAIL");
                }
                return cacheContent;
            }
        }
        return "";
    }

    /**
     * Splits text into pieces of length size, with a shorter last piece. For example, 12000 chars
     * with size 5000 give a capacity of (12000+4999)/5000 = 3 and pieces of 5000, 5000 and 2000.
     * Empty text gives an empty list, and size must be positive.
     */
    public static List<String> splitEqually(String text, int size) {
        List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);
        for (int start = 0; start < text.length(); start += size) {
            ret.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return ret;
    }
    /**
     * Each piece is sent as its own call in order, between fileStart and onFileCompleted, so the
     * page joins the 5000-char parts before it gets the file name.
     */
    public boolean fileTransfer(String fileName,String fileData) {
           jsCallonUI("javascript:fileStart();");
           List<String> strings = splitEqually (fileData, 5000);
           for ( int i=0; i < strings.size (); i++ ) {
               jsCallonUI("javascript:filePart(" + quoteForJavascriptUrl(strings.get (i)) + ");");
           }
           jsCallonUI("javascript:onFileCompleted('" + fileName + "');");
        return true;
    }
    /** A JavaScript string literal for a javascript: URL; '%' is escaped since the web view percent-decodes the URL. */
    public String quoteForJavascriptUrl(String text) {
        // For example, 50% becomes "50%25" with its quotes, and the web view's decoding gives the
        // page "50%" back.
        return JSONObject.quote(text).replace("%", "%25");
    }
    /**
     * Runs on the UI thread. A URL starting with javascript:reset reloads the bundled page, and a
     * dataPush: payload is sent as 3000-char parts between nativeDataStart and nativeDataEnd. Any
     * other URL is loaded as it is. For example, a 7000-char payload goes out as parts of 3000,
     * 3000 and 1000.
     */
    public boolean jsCallonUI(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( url.startsWith("javascript:reset") ) {
                    browser.loadUrl("file:///android_asset/www/index.html");
                } else {
                    if ( url.startsWith("dataPush:") ) {
                        String data = url.substring (9);
                        String chunks[] = SplitChunks(data,3000,data.length ());
                        callJS ("javascript:nativeDataStart();");
                        for ( int k=0; k< chunks.length;k++) {
                            callJS ("javascript:nativeDataPart(" + JSONObject.quote(chunks[k]) + ");");
                        }
                        callJS ("javascript:nativeDataEnd();");
                    } else {
                        browser.loadUrl(url);
                    }
                }
            }
        });
        return true;
    }
    /**
     * total_chr is limited to the string's length, and the array holds ceil(total_chr / chr_count)
     * pieces. For example, 7000 chars with 3000 give three. An empty string gives an empty array,
     * and chr_count must be positive.
     */
    public static String[] SplitChunks(String chrs, int chr_count, int total_chr) {
        char[] c = chrs.toCharArray();total_chr = Math.min (c.length,total_chr);
        String[] s = new String[(total_chr + chr_count  - 1)/chr_count];
        for (int i = 0, si = 0; i < total_chr; i += chr_count, si++) {
            s[si] = new String (c, i, Math.min (chr_count, total_chr - i));
        }
        return s;
    }
    /**
     * evaluateJavascript reads the leading javascript: as a statement label, so the same string
     * works on both paths; on API 19 and later the code runs without loading a URL, so no
     * percent-decoding happens.
     */
    public void callJS (String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            browser.evaluateJavascript (url, null);
        } else {
            browser.loadUrl(url);
        }
    }
    CallbackManager callbackManager;
    private static final String EMAIL = "email";
    /**
     * isLoggedIn is set from each successful login result; isFaceLoginOK becomes true once the
     * portal accepts a profile, and that profile is kept in facebookInfo.
     */
    boolean isLoggedIn;
    boolean isFaceLoginOK;
    JSONObject facebookInfo;
    /**
     * Set by onInit on the bridge thread and read by the login callback to decide whether to push
     * the profile at once.
     */
    boolean htmlReady;
    JavaScriptInterface JSInterface;
}
