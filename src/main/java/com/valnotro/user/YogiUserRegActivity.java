/*
 * Hosts a full-screen WebView on a page of the server given by SDKConfig.getParentServerUrl(), set
 * up from intent extras, with a logo or "LOADING..." text shown until the first page finishes.
 * onCreate reads the extras and builds the start URL through addInfoToInitialUrl and, if asked,
 * signUrl. It then attaches two JavaScript bridges, a WebViewClient and a WebChromeClient. Images
 * the page asks for are picked through the system chooser, kept per child number in mChdImages,
 * shown in the page and posted by submitFileUploads. The activity ends with a result when a page
 * navigates to a finish_activity URL or a bridge listener calls onClose or onDeviceRegistration.
 */
package com.valnotro.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnotro.event.ValnoTro;
import com.valnotro.exception.ApplicationException;
import com.valnotro.exception.AuthorizationException;
import com.valnotro.exception.StorageException;
import com.valnotro.file.AsyncFileUpload;
import com.valnotro.security.SecurityConfig;
import com.valnotro.security.SecurityUtils;
import com.valnotro.util.AppUtils;
import com.valnotro.util.DeviceUtils;
import com.valnotro.util.NetworkUtils;
import com.valnotro.util.SDKConfig;
import com.valnotro.util.StringUtils;
import com.valnotro.util.WebEventListener;
import com.valnotro.util.WebUtils;
import com.valnotro.util.YLog;
import com.valnotro.util.YogiJsHooks;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;

/**
 * All extras are read once in onCreate, so callers must put them on the launching intent; for
 * example goToUrl picks the start page and sign asks for an OAuth-signed start URL.
 */
public class YogiUserRegActivity extends Activity {

    private final static String LOG_TAG = "YogiUserRegActivity";

    // INTENT_KEY_URL is the key to send the URL of the page to open
    public final static String INTENT_KEY_URL = "goToUrl";

    /**
     * Page scripts reach YogiJsHooks under this name; on API 11 and later the image bridge is
     * added under this name plus "Internal".
     */
    public final static String JS_NAME_VALNOTRO = "ValnoTro";
    /**
     * These boolean extras each default to false when absent; closeAfterAuth picks
     * CloseAfterRegListener instead of DefaultWebEventListener.
     */
    public static final String INTENT_KEY_DISABLE_ZOOM = "disableZoom";
    public static final String INTENT_KEY_DISABLE_SCROLLBARS = "disableScrollbars";
    public static final String INTENT_KEY_LANDSCAPE_MODE_DISABLED = "landscapeModeDisabled";
    public static final String INTENT_KEY_ORIGIN = "origin";
    public static final String INTENT_KEY_SIGN_REQ = "sign";
    public static final String CLOSE_AFTER_AUTH_PARAM = "closeAfterAuth";
    public static final String INTENT_KEY_HANDLE_SESSION_TIMEOUT = "handleSessionTimeout";

    /**
     * Appended as the v query parameter, URL-encoded, by addInfoToInitialUrl.
     */
    private final static String PARENT_CENTER_VERSION = "1.0";

    // Those are constants to send parameters used by the webpage.
    public static final String URL_PARAM_DEV_DENSITY = "devicedensity";
    /**
     * Together with devicedensity, these keys carry the screen metrics recorded in onCreate.
     */
    public static final String URL_PARAM_DEV_XDPI = "xdpi";
    public static final String URL_PARAM_DEV_WIDTH_PIXELS = "widthpixels";

    /**
     * Passed to showDialog by onPageStarted and matched in onCreateDialog.
     */
    private static final int DIALOG_ID_TIMEOUT = 1;

    // The session timeout in ms.
    private static final int SESSION_TIMEOUT_ESTIMATE = 1440000; // 24 minutes

    /**
     * Opened from the assets in onCreate; if opening or decoding it throws, a "LOADING..." text
     * view is shown instead.
     */
    public static final String VALNOTRO_LOADING_LOGO = "valnotro_orange_logo.png";

    private static final String DIALOG_TIMEOUT_TITLE = "Session timeout";
    private static final String DIALOG_TIMEOUT_MSG = "Tap 'OK' to return to the previous screen";

    private boolean disableScrollbars = false;
    private boolean disableZoom = false;
    private boolean landscapeModeDisabled = false;

    /**
     * Created lazily by presentLoadUrlProgressDialog and reused; dismissed when progress reaches
     * 100, on back and on destroy.
     */
    private ProgressDialog mLoadUrlProgressDialog;
    /**
     * Set to null by onPageFinished, which shouldOverrideUrlLoading reads as "logo gone", so later
     * in-site navigations show the progress dialog instead.
     */
    private ImageView mLoadingImageView;
    /**
     * Only non-null when the logo asset could not be loaded.
     */
    private TextView mTextView;
    protected WebView mWebView;

    /**
     * Start URL with the extra query parameters but never signed; the timeout dialog signs it
     * again when reloading.
     */
    private String mInitialUrl = null;
    /**
     * Filled in onCreate before addInfoToInitialUrl reads them, so the URL carries real metrics
     * rather than zero.
     */
    private double mScreenDensity = 0;
    private double mXDpi = 0;
    private int mScreenWidthPixels = 0;
    /**
     * The childid extra defaults to -3; only values above -1 add id_chd to the URL.
     */
    private int mChildid = -1;
    private boolean mSignUrl = false;
    private boolean mHandleSessionTimeout = false;

    // Value of the "origin" parameter passed to the web page.
    private String mOrigin;

    // This is the package name of the calling application.
    private String mPkgName;

    // The client's device identifier
    private String mDeviceID;

    // This flag is set by the error callback of the WebView client.
    private static boolean mGotError = false;

    /**
     * Set by openFileChooser; non-null means the next pick answers a page file input rather than
     * an uploadFile call from the internal bridge.
     */
    private ValueCallback<Uri> mUploadMessage = null;
    /**
     * Request code shared by both pick paths, which onActivityResult tells apart by
     * mUploadMessage.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;  

    /**
     * One picked image per child number: a second pick for the same child replaces the first.
     * Filled by onActivityResult and read by submitFileUploads and uploadComplete.
     */
    private Map<Integer, ChildImageData> mChdImages;
    /**
     * Target of the pending uploadFile pick; both fields go back to null and -1 after every result
     * for FILECHOOSER_RESULTCODE.
     */
    private String mCurrImgFieldName = null;
    private int mCurrChildNum = -1;

    /**
     * One picked image: the child number, its content URI and the name of the page element whose
     * src displays it.
     */
    private class ChildImageData {
        public int mChildId;
        public Uri mNewImageUrl;
        public String mFieldName;

        public ChildImageData(int childId, Uri imageUri, String fieldName) {
            this.mChildId = childId;
            this.mNewImageUrl = imageUri;
            this.mFieldName = fieldName;
        }
    }

    /**
     * A file-input callback, if pending, gets the URI (or null on cancel) and is cleared;
     * otherwise a successful pick started by uploadFile is stored and shown in the page.
     */
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
        if (requestCode == FILECHOOSER_RESULTCODE) {  
            if (resultCode == Activity.RESULT_OK) {
                if (mUploadMessage != null) {
                    Uri result = intent == null || resultCode != RESULT_OK ? null :
                        intent.getData();
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                } else {
                    Uri image_url = intent.getData();
                    // Only picks started by uploadFile have both fields set. Example:
                    // uploadFile(2, "pic2") and a chosen content URI u stores 2 -> (u, "pic2") and
                    // sets the src of the first element named pic2 to u; an empty field name
                    // stores the image but skips the page update.
                    if (mCurrChildNum != -1 && mCurrImgFieldName != null) {
                        mChdImages.put(mCurrChildNum, new ChildImageData(mCurrChildNum, 
                            image_url, mCurrImgFieldName));
                        if (!mCurrImgFieldName.isEmpty()) {
                            mWebView.loadUrl("javascript:field=document.getElementsByName('" +
                                mCurrImgFieldName + "');" +
                                "if (field.length > 0) {" +
                                    "field[0].src='" + image_url.toString() + "'}");
                        }
                    }
                }
            } else if (mUploadMessage != null) { // the picker was canceled: the page's file input gets no file
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
            // Reset after every outcome so a later pick not started by uploadFile is not stored
            // under a stale child.
            mCurrChildNum = -1;
            mCurrImgFieldName = null;
        } else {
            // Other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The offline check only runs on a fresh start: a first launch without network shows a
        // toast and finishes before any view is built, while a recreated activity continues.
        if (savedInstanceState == null && !NetworkUtils.isOnline(this)) {
            Toast.makeText(this, "Sorry, this requires internet access", Toast.LENGTH_LONG).show();
            finish();
        } else {
            Intent callingIntent = getIntent();

            disableZoom = callingIntent.getBooleanExtra(INTENT_KEY_DISABLE_ZOOM, false);
            disableScrollbars = callingIntent.getBooleanExtra(INTENT_KEY_DISABLE_SCROLLBARS, false);
            landscapeModeDisabled = callingIntent.getBooleanExtra(INTENT_KEY_LANDSCAPE_MODE_DISABLED, false);

            // Locks portrait only when asked; otherwise the orientation follows the device.
            if (landscapeModeDisabled) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Created before the first page loads, so bridge calls and chooser results always find
            // a map.
            mChdImages = new ConcurrentHashMap<Integer, ChildImageData>();
            // by default, go to discover page
            mInitialUrl = callingIntent.getStringExtra(INTENT_KEY_URL);
            if (mInitialUrl == null) {
                // With no goToUrl extra the page under /parent/discover on the configured server
                // is used.
                mInitialUrl = SDKConfig.getParentServerUrl() + "/parent/discover/discover.php";
            }

            // densityDpi is an int, so ceil keeps it; xdpi is a float rounded up, e.g. 160.4
            // becomes 161.0. Both are doubles and print with a ".0" in the URL.
            DisplayMetrics metrics = DeviceUtils.getDisplayMetrics(this);
            mScreenDensity = Math.ceil(metrics.densityDpi);
            mXDpi = Math.ceil(metrics.xdpi);
            mScreenWidthPixels = metrics.widthPixels;

            mChildid = getIntent().getIntExtra("childid", -3);

            mPkgName = AppUtils.getPackageName(this);

            // Read before addInfoToInitialUrl, which appends it as name_dev when the URL lacks
            // that parameter.
            mDeviceID = ValnoTro.getInstance(this).getDeviceId();

            mOrigin = callingIntent.getStringExtra(YogiUserRegActivity.INTENT_KEY_ORIGIN);

            mSignUrl = callingIntent.getBooleanExtra(INTENT_KEY_SIGN_REQ, false);

            // mInitialUrl keeps the unsigned form; only the copy passed to loadUrl is signed.
            mInitialUrl = addInfoToInitialUrl(mInitialUrl);
            String url = mInitialUrl;
            if (mSignUrl) {
                url = signUrl(url);
            }

            mHandleSessionTimeout = callingIntent.getBooleanExtra(INTENT_KEY_HANDLE_SESSION_TIMEOUT, 
                    false);

            // Must run before setContentView, which comes at the end of onCreate.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            RelativeLayout rl = new RelativeLayout(this);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            rl.setLayoutParams(relativeLayoutParams);

            mLoadingImageView = new ImageView(this);
            mTextView = null;

            // The logo sits centred at the top; the text fallback is centred in the layout.
            try {
                InputStream logo = getAssets().open(VALNOTRO_LOADING_LOGO);
                mLoadingImageView.setImageDrawable(Drawable.createFromStream(logo, null));
                logo.close();
                RelativeLayout.LayoutParams imageLP = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                imageLP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                imageLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                mLoadingImageView.setLayoutParams(imageLP);
            } catch (Exception e) {
                mLoadingImageView = null;
                mTextView = new TextView(this);
                RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                textLP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                mTextView.setLayoutParams(textLP);
                mTextView.setText("LOADING...");
                mTextView.setTextColor(Color.MAGENTA);
            }

            mWebView = new WebView(this);
            mWebView.setScrollContainer(true);
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            mWebView.getSettings().setJavaScriptEnabled(true);

            // With zoom disabled the page is laid out at device width with no zoom; otherwise it
            // uses a wide viewport, starts zoomed out and offers the built-in zoom controls.
            if (disableZoom) {
                mWebView.getSettings().setUseWideViewPort(false);
                mWebView.getSettings().setLoadWithOverviewMode(false);
                mWebView.getSettings().setBuiltInZoomControls(false);
                mWebView.getSettings().setSupportZoom(false);
            } else {
                mWebView.getSettings().setUseWideViewPort(true);
                mWebView.getSettings().setLoadWithOverviewMode(true);
                mWebView.getSettings().setBuiltInZoomControls(true);
            }

            mWebView.getSettings().setPluginsEnabled(true);

            if (disableScrollbars) {
                mWebView.setHorizontalScrollBarEnabled(false);
                mWebView.setVerticalScrollBarEnabled(false);
            }

            // CloseAfterRegListener ends the activity with RESULT_OK on device registration; the
            // default listener ignores it and only closes on onClose.
            boolean closeAfterAuth = getIntent()
                    .getBooleanExtra(CLOSE_AFTER_AUTH_PARAM, false);
            YogiJsHooks jsHooks = new YogiJsHooks(this);
            if (closeAfterAuth) {
                jsHooks.setEventListener(new CloseAfterRegListener());
            } else {
                jsHooks.setEventListener(new DefaultWebEventListener());
            }

            mWebView.addJavascriptInterface(jsHooks, JS_NAME_VALNOTRO);
            // The image bridge is only added on API 11 and later, so its functions are absent from
            // the page on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mWebView.addJavascriptInterface(new YogiInternalJsHooks(), JS_NAME_VALNOTRO +
                "Internal");
            }

            // The spinner is shown before the first load and hidden by onProgressChanged when
            // progress reaches 100.
            presentLoadUrlProgressDialog();
            mWebView.loadUrl(url);
            mWebView.setWebViewClient(new InternalWebViewClient());
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    YogiUserRegActivity.this.setTitle("Loading...");
                    // setProgress takes 0 to 10000, so the WebView's 0 to 100 is scaled: 50
                    // becomes 5000.
                    YogiUserRegActivity.this.setProgress(progress * 100);

                    if (progress == 100) {
                        hideLoadUrlProgressDialog();
                        YogiUserRegActivity.this.setTitle("ValnoTro");
                    }
                }

                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message,
                        JsResult result) {
                    // Returning true tells the WebView this client handles the before-unload
                    // prompt, and no dialog is shown here.
                    return true;
                }

                // Declared without @Override: WebView versions that look this method up by name
                // call it for a page's file input. It keeps the callback for onActivityResult and
                // opens an image chooser.
                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    mUploadMessage = uploadMsg;  
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
                    i.addCategory(Intent.CATEGORY_OPENABLE);  
                    i.setType("image/*");  
                    startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);  
                }  
            });

            rl.setScrollContainer(true);
            rl.setGravity(Gravity.TOP);

            rl.addView(mWebView);
            // Exactly one of the two is non-null; it is added after the WebView so it draws on top
            // until onPageFinished hides it.
            if (mLoadingImageView != null) {
                rl.addView(mLoadingImageView);
            } else {
                rl.addView(mTextView);
            }

            setContentView(rl);
        }
    }

    /**
     * Builds the start URL by appending query parameters with "&". Example: density 320, width 720
     * and xdpi 320.1 add "&devicedensity=320.0&widthpixels=720&xdpi=321.0".
     */
    protected String addInfoToInitialUrl(String orgUrl) {
        String url = orgUrl;
        try {
            url = WebUtils.addExtraInfo(this, url);
            // Both steps share one try, so if addExtraInfo throws, the original URL is kept and v
            // is also left out.
            url += "&" + "v" + "=" + URLEncoder.encode(PARENT_CENTER_VERSION, "UTF8");
        } catch (IOException e) {
            YLog.e(LOG_TAG, "error adding extra info to url");
        }

        // The test matches "name_dev" anywhere in the URL, not only as a parameter name.
        if (!url.contains("name_dev")) {
            try {
                url += "&" + "name_dev" + "=" + URLEncoder.encode(mDeviceID, "UTF8");
            } catch (UnsupportedEncodingException e) {
                YLog.e(LOG_TAG, "unsupported encoding, can't add device id", e);
            }
        }

        url += "&"
                + URL_PARAM_DEV_DENSITY
                + "=" + mScreenDensity + "&" + URL_PARAM_DEV_WIDTH_PIXELS + "=" + mScreenWidthPixels
                + "&" + URL_PARAM_DEV_XDPI + "=" + mXDpi;

        // -1, and the -3 default for a missing extra, both leave id_chd out.
        if (mChildid > -1) {
            url += "&id_chd=" + mChildid;
        }

        try {
            url += "&" + "app_id" + "=" + URLEncoder.encode(mPkgName, "UTF8");
        } catch (UnsupportedEncodingException e) {
            YLog.e(LOG_TAG, "url encoding error", e);
        }

        // Origin is encoded with Uri.encode while the other values use URLEncoder.
        if (!StringUtils.isEmpty(mOrigin)) {
            url += "&origin=" + Uri.encode(mOrigin);
        }
        return url;
    }

    /**
     * Signs only when SecurityConfig holds access info; otherwise, or when any listed exception is
     * thrown and logged, the URL comes back unchanged.
     */
    private String signUrl(String url) {
        try {
            SecurityConfig sec = SecurityConfig.getInstance(this);
            if (sec.hasAccessInfo()) {
                OAuthConsumer consumer = SecurityUtils.getOAuthConsumer(this);
                url = consumer.sign(url);
            }
        } catch (StorageException e) {
            YLog.e(LOG_TAG, "storage error", e);
        } catch (IOException e) {
            YLog.e(LOG_TAG, "IO error", e);
        } catch (ApplicationException e) {
            YLog.e(LOG_TAG, "application setup error", e);
        } catch (AuthorizationException e) {
            YLog.e(LOG_TAG, "auth error", e);
        } catch (OAuthException e) {
            YLog.e(LOG_TAG, "signature error", e);
        }
        return url;
    }

    /**
     * Sets the src of each stored image's page element to its URI, then empties the map, so a
     * later submitFileUploads returns false until new images are picked.
     */
    public void uploadComplete() {
        Iterator<Map.Entry<Integer, ChildImageData>> itr = mChdImages.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Integer, ChildImageData> element = itr.next();

            ChildImageData value = element.getValue();
            mWebView.loadUrl("javascript:field=document.getElementsByName('" +
                    value.mFieldName + "');if (field.length > 0) {field[0].src='" + 
                    value.mNewImageUrl.toString() + "'}");
        }
        mChdImages.clear();
    }

    /**
     * Item ids 1 to 3 are the ones onOptionsItemSelected switches on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, "Back");
        menu.add(0, 2, 0, "Refresh");
        menu.add(0, 3, 0, "Forward");
        return true;
    }

    /**
     * Goes back in WebView history unless the error page is showing; returns whether it went back.
     * A page whose original URL contains child_rewards is reloaded first.
     */
    private boolean doGoBack() {
        boolean result = false;
        if (!mGotError && mWebView.canGoBack()) {
            String origUrl = mWebView.getOriginalUrl();
            if (origUrl.contains("child_rewards")) {
                mWebView.reload();
            }
            mWebView.goBack();
            YLog.d(LOG_TAG, "Going back: " + mWebView.getOriginalUrl());
            result = true;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case 1:
            // The return value is ignored; the item counts as handled either way.
            doGoBack();
            break;
        case 2:
            mWebView.reload();
            break;
        case 3:
            if(mWebView.canGoForward()) {
                mWebView.goForward();
            }
            break;
        default:
            result = false;
        }
        return result;
    }

    /**
     * Dismisses the spinner so it is not left showing once the activity closes.
     */
    @Override
    public void onBackPressed() {
        hideLoadUrlProgressDialog();
        super.onBackPressed();
    }

    /**
     * Reloads a child_rewards page whenever the activity pauses.
     */
    @Override
    public void onPause() {
        String originalUrl = null;
        if (mWebView != null) {
            originalUrl = mWebView.getOriginalUrl();
        }
        if (originalUrl != null && originalUrl.contains("child_rewards")) {
            mWebView.reload();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        hideLoadUrlProgressDialog();
        mLoadUrlProgressDialog = null;
        mLoadingImageView = null;
        super.onDestroy();
    }

    /**
     * Used when closeAfterAuth is set: a finished device registration ends the activity with
     * RESULT_OK.
     */
    private class CloseAfterRegListener implements WebEventListener {

        @Override
        public void onLaunchedMarketPlace(String pkgName) {
        }

        @Override
        public void onDeviceRegistration() {
            setResult(Activity.RESULT_OK);
            finish();
        }

        @Override
        public void onClose(int resultCode) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Used by default: only an explicit onClose ends the activity, with the code the page passes.
     */
    private class DefaultWebEventListener implements WebEventListener {

        @Override
        public void onLaunchedMarketPlace(String pkgName) {
        }

        @Override
        public void onDeviceRegistration() {
        }
        
        @Override
        public void onClose(int resultCode) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Does nothing while the activity is finishing; errors from show are logged and not thrown.
     */
    private void presentLoadUrlProgressDialog() {

        if (!isFinishing()) {

            if (mLoadUrlProgressDialog == null) {
                mLoadUrlProgressDialog = new ProgressDialog(this);
                mLoadUrlProgressDialog.setMessage("Loading...");
                mLoadUrlProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mLoadUrlProgressDialog.setCancelable(true);
            }

            try {
                mLoadUrlProgressDialog.show();
            } catch (Exception e) {
                YLog.e(LOG_TAG, "error showing Dialog", e);
            }
        }
    }

    /**
     * Turns special URLs into activity results, keeps navigation to the configured server, swaps
     * load errors for an inline message and watches time between page loads.
     */
    private class InternalWebViewClient extends WebViewClient {

        private static final String FINISH_ACTIVITY_URL = "finish_activity";
        private static final String RESULT_CODE_PARAM = "resultCode";

        /**
         * Start time of the previous page load; it starts at the client's creation time.
         */
        private long mPreviousRequestTime = new Date().getTime();

        /**
         * A URL containing finish_activity ends the activity. Example:
         * "...?finish_activity&resultCode=0" calls setResult(0) and finish; without resultCode the
         * result is RESULT_OK. resultCode must be a decimal integer for parseInt.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            boolean result = false;
            // Cleared on each navigation so doGoBack works again after an error page.
            mGotError = false;
            if (urlStr.contains(FINISH_ACTIVITY_URL)) {
                String resultCodeParamVal = Uri.parse(urlStr).getQueryParameter(RESULT_CODE_PARAM);
                Integer resultCode = Activity.RESULT_OK;
                if (resultCodeParamVal != null) {
                    resultCode = Integer.parseInt(resultCodeParamVal);
                }
                setResult(resultCode);
                finish();
                result = true;
            } else if (!urlStr.startsWith(SDKConfig.getParentServerUrl() + "/")) {
                // links to other sites are not followed: this view hands its pages the hooks
                result = true;
            } else {
                // when loading all pages except finish_activity, show the progress dialog
                // once the loading logo is gone.
                if (mLoadingImageView == null || mLoadingImageView.getVisibility() == View.GONE) {
                    presentLoadUrlProgressDialog();
                }
            }
            return result;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // do not load pages whose server certificate fails validation
            handler.cancel();
        }

        /**
         * Shows an inline network message in place of the failed page; the flag makes doGoBack do
         * nothing until the next navigation.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            mGotError = true;
            view.loadData("<p style='font-size: 28px'>There seems to be a problem accessing " +
                    "ValnoTro.<br>Please check your network connection and try again.</p>", "text/html", "UTF-8");
        }

        /**
         * The first finished page hides the logo or text; nulling the logo lets later navigations
         * show the progress dialog.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (mTextView != null) {
                mTextView.setVisibility(View.GONE);
            }
            if (mLoadingImageView != null) {
                mLoadingImageView.setVisibility(View.GONE);
                mLoadingImageView = null;
            }
            super.onPageFinished(view, url);
        }

        /**
         * When handleSessionTimeout is set, a gap over SESSION_TIMEOUT_ESTIMATE shows the timeout
         * dialog: a load at 1,500,000 ms after the previous one exceeds 1,440,000. The timestamp
         * is updated either way.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            long now = new Date().getTime();
            if (mHandleSessionTimeout && (now - mPreviousRequestTime) > SESSION_TIMEOUT_ESTIMATE) {
                showDialog(DIALOG_ID_TIMEOUT);
            }
            mPreviousRequestTime = now;
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Added under the Internal name; page script calls these to pick, clear and send images.
     */
    private class YogiInternalJsHooks {
        /**
         * Remembers the child and field so onActivityResult can store and display the pick.
         */
        public void uploadFile(int childNum, String imgFieldName) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
            i.addCategory(Intent.CATEGORY_OPENABLE);  
            i.setType("image/*");  
            mCurrChildNum = childNum;
            mCurrImgFieldName = imgFieldName;
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);  
        }
        /**
         * Both arguments are ignored: every stored image is dropped.
         */
        public void clearUploadFile(int childNum, String imgFieldName) {
            mChdImages.clear();
        }
        /**
         * Queues one file part per stored image, named pic_url_chd_ plus the child number, and a
         * childNums list in map order, e.g. "1,3". Returns true only when the map had entries; the
         * map itself is not cleared.
         */
        public boolean submitFileUploads() {
            boolean statusOK = false;
            if (!mChdImages.isEmpty()) {
                AsyncFileUpload asyncUploadFile = new AsyncFileUpload(YogiUserRegActivity.this,
                    SDKConfig.getWSServerUrl() + "/developer_access/file_upload.php");
                Iterator<Map.Entry<Integer, ChildImageData>> itr = mChdImages.entrySet().iterator();
                String childrenList = "";
                while (itr.hasNext()) {
                    Map.Entry<Integer, ChildImageData> element = itr.next();
                    int child_num = element.getKey();
                    if (childrenList.length() > 0) {
                        childrenList += ",";
                    }
                    childrenList += child_num;
                    ChildImageData value = element.getValue();
                    asyncUploadFile.addFilePart("pic_url_chd_" + child_num, value.mNewImageUrl, getContentResolver());
                }
                asyncUploadFile.addPart("childNums", childrenList);
                asyncUploadFile.addPart("name_dev", ValnoTro.getInstance(YogiUserRegActivity.this).
                    mDeviceId);
                asyncUploadFile.doUploadFile();
                statusOK = true;
            }
            return statusOK;
        }
    }

    /**
     * Does nothing when no dialog was ever created.
     */
    private void hideLoadUrlProgressDialog() {
        if (mLoadUrlProgressDialog != null) {
            mLoadUrlProgressDialog.dismiss();
        }
    }

    /**
     * Builds the timeout dialog, which cannot be cancelled; OK reloads the start URL, signed
     * through signUrl whether or not the sign extra was set.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {

        case DIALOG_ID_TIMEOUT:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(DIALOG_TIMEOUT_TITLE);
            builder.setMessage(DIALOG_TIMEOUT_MSG);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String url = signUrl(mInitialUrl);
                    mWebView.loadUrl(url);
                }
            });

            // The message view exists only once the dialog is shown, so centring it comes after
            // show.
            dialog = builder.show();
            ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

}
