package de.valridex.B24;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.navigation.NavigationView;

import dmax.dialog.SpotsDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the library's web OPAC in a WebView and drives login, password change, media search and
 * self checkout through mCurrentState. The app loads a page, and postProcessOnPageFinished moves
 * the state on when the expected URL has finished loading.
 */
public class BAActivityWebView extends AppCompatActivity {

    // INTENT EXTRAS
    public static final String AResultsExtraIsPasswordResetRequired = "IsPasswordResetRequired";
    public static final String AResultsExtraIsRegisterRequired = "IsRegisterRequired";

    // URL DESTINATIONS
    private static final String URL_SUFFIX_INDEX_MOBILE = "/mobile";
    private static final String URL_SUFFIX_LOGIN = "/user/login.aspx";
    private static final String URL_SUFFIX_PASSWORD_RESET = "/user/PasswordReset.aspx";
    private static final String URL_SUFFIX_REGISTER = "/user/ReaderRegistration.aspx";
    private static final String URL_SUFFIX_POST_LOGIN = "/user/account.aspx?data=";
    private static final String URL_SUFFIX_POST_LOGIN_SETTINGS = "/user/settings.aspx";
    private static final String URL_SUFFIX_CHECKOUT = "/mobile/user/checkout.aspx";
    private static final String URL_SUFFIX_CHECKOUT_MEDIA = "/mobile/user/checkout.aspx?media=";
    private static final String URL_SUFFIX_CHECKOUT_MEDIA_SUCCESSFUL_UNLOCK = "/mobile/user/checkout.aspx?unlockSuccessful=true&media=";
    private static final String URL_SUFFIX_LOGOFF = "/user/logout.aspx";
    private static final String URL_SUFFIX_ACCOUNT = "/mobile/user/account.aspx";
    private static final String URL_SUFFIX_SEARCH = "/search.aspx";
    private static final String URL_SUFFIX_RESERVATE = "user/reservate.aspx";
    private static final String URL_SUFFIX_DOCUMENTS_UPLOAD = "/documents/upload/";
    private String mUrlReservate;

    /**
     * mobile state helper properties
     */
    private static final int WEBVIEW_STATE_IDLE = 0;
    private static final int WEBVIEW_STATE_AUTHENTICATING = 256;
    private static final int WEBVIEW_STATE_SEARCHING_MEDIA = 512;
    private static final int WEBVIEW_STATE_BACK_TO_HOME = 768;
    private static final int WEBVIEW_STATE_CHECKING_AUTHENTICATION = 1024;
    private static final int WEBVIEW_STATE_CHECKING_PASSWORD_CHANGE_INITIAL = 1280;
    private static final int WEBVIEW_STATE_CHECKING_PASSWORD_CHANGE = 1536;
    private static final int WEBVIEW_STATE_LOGIN = 1792;
    /**
     * keyword in the settings page indicating a required password change
     */
    private static final String HTML_KEYWORD_PASSWORD_RESET = "Passwort wiederholen";
    /**
     * ISBN of currently marked item
     */
    private String mCurrentIsbnToSearch;
    /**
     * is user currently redirected to (seperate) payment site?
     */
    private boolean mFlagPaymentStarted;
    /**
     * is user currently redirected to (seperate) onleihe site?
     */
    private boolean mFlagOnleihe;
    /**
     * is a reservation URL pending to be loaded after login?
     */
    private boolean mFlagReservate;
    /**
     * result of last HTTP error (used for onReceivedError / onReceivedHttpError / ..)
     */
    private WebResourceResponse mLastHttpError;
    /**
     * flag for app internal result dialog: should the login saving dialog be shown or not.
     */
    private boolean mFlagDontShowSavingDialog;
    /**
     * Weak reference to this activity
     */
    private WeakReference<BAActivityWebView> mActivityWeakReference;
    /**
     * progress dialog
     */
    private AlertDialog mProgressDialog = null;
    /**
     * reference to navigation drawer in this window
     */
    private DrawerLayout mDrawerLayoutMain;
    /**
     * reference to drawer menu in this window
     */
    private Menu mDrawerMenu = null;
    /**
     * reference to webview view
     */
    private WebView mWebViewMain;
    /**
     * reference to no internet view to show in case of no internet
     */
    private RelativeLayout mViewNoInternet = null;
    /**
     * reference to animated progress spinner for WebView
     */
    private ProgressBar mProgressSpinnerWebView = null;
    /**
     * reference to progress background
     */
    private TextView mProgressBackground = null;
    /**
     * client access handler for Web Service access
     * @see de.valridex.B24.BAWebServiceClient
     */
    private BAWebServiceClient mWebServiceClient = null;
    /**
     * result handler for Web Service access
     * @see de.valridex.B24.BAWebServiceClient
     */
    private WebServiceResultHandler mMsgHandler = null;
    /**
     * settings reference
     * @see de.valridex.B24.BASettings
     */
    private BASettings mSettings = null;
    /**
     * current library
     * @see de.valridex.B24.BALibrary
     */
    private BALibrary mCurrentLibrary = null;
    /**
     * current user
     * @see de.valridex.B24.BAUser
     */
    private BAUser mCurrentUser = null;
    /**
     * current state of WebView
     * @see Integer
     */
    private int mCurrentState = WEBVIEW_STATE_IDLE;
    /**
     * previous state of WebView
     * @see Integer
     */
    private int mPreviousState = WEBVIEW_STATE_IDLE;
    /**
     * current state of WebView is loading
     * @see java.util.concurrent.atomic.AtomicBoolean
     */
    private AtomicBoolean mWebViewIsLoading = new AtomicBoolean(false);
    /**
     * is user currently logged in?
     * @see Boolean
     */
    private boolean mIsUserLoggedIn = false;
    /**
     * force user status reload (and saving)
     * @see Boolean
     */
    private boolean mReloadUserStatus = false;
    /**
     * is webview click-able currently or not
     * @see Boolean
     */
    private boolean mIsWebViewClickable = true;
    /**
     * the user is leaving this session by switching the library
     */
    private boolean mLeavingSessionByUserInteraction = false;
    /**
     * counts how often the login page was reached while idle
     */
    private int mSameUrlCount = 0;
    /**
     * last activity result request showed (used to prevent double login dialog request)
     */
    private int mLastShownActivityForResult = 0;

    /**
     * Sets the current state and keeps the former one as previous state
     * @param newCurrentState
     */
    private void setCurrentState(int newCurrentState) {
        // mPreviousState is read when the WebView is idle again, to decide whether to clear
        // history. Assigning mCurrentState directly skips this bookkeeping.
        this.mPreviousState = this.mCurrentState;
        this.mCurrentState = newCurrentState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // gather initial refereces
        mSettings = new BASettings(this);
        mMsgHandler = new WebServiceResultHandler();
        mWebServiceClient = new BAWebServiceClient(mMsgHandler);
        mActivityWeakReference = new WeakReference<>(this);

        // init the activity
        InitializeUserProperties();
        // switchLib() calls finish(), and the set-up below needs a library with a web OPAC URL, so
        // it must not run.
        if (isFinishing()) {
            // no valid library: switchLib() has already sent the user to the library search
            return;
        }
        InitializeUi();
        InitializeWebViewer();
        InitializeFirstRequest();
        InitializeAnimations();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // switchLib sets this flag after deleting the current library, so no cookie is stored for
        // a library the user has left.
        if (!mLeavingSessionByUserInteraction) {
            // save current cookie unless the user is switching the library
            mSettings.setCookieForLibrary(String.valueOf(mCurrentLibrary.getId()), CookieManager.getInstance().getCookie(mCurrentLibrary.getWebOpacUrl()));
        }
    }

    @Override
    protected void onResume() {
        // keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // check for app updates unless the info was already shown
        if (!BAActivitySplashScreen.isUpdateVersionInfoShown) {
            // The version check repeats on every resume until the user has answered the optional
            // update dialog.
            mWebServiceClient.startVersionResultTask();
        }

        if (mCurrentUser != null) {
            String userName = mCurrentUser.getUserName();
            String password = mCurrentUser.getPassword();
            // Set before startAuthenticationProcess, so a result from this silent re-login skips
            // the save-login dialog. processSuccessfulAuth clears it again.
            mFlagDontShowSavingDialog = true;
            // if user appears again after external activity result, we want no authentication.
            // But when the first time the user was here (mLastShownActivityForResult == 0),
            // we want the authentication, when credentials are saved
            if (mLastShownActivityForResult == 0) {
                startAuthenticationProcess(userName, password, false);
            }
        }

        // collect library data
        mWebServiceClient.startSearchResultListTask(BAActivityResults.AResultsSearchTypeString, mSettings.getCurrentLibrary().getCity(), 0, 0, "");

        // get library settings.
        mWebServiceClient.startLibrarySettingsTask(mCurrentLibrary.getWebOpacUrl());

        // reset activity result requests shown
        mLastShownActivityForResult = 0;

        // call overridden method
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        String currentWebViewUrl;

        // Back is ignored while a page loads, so a step of the state machine is not interrupted.
        if (mWebViewIsLoading.get()) {
            // no action allowed here
            return;
        }

        // A checkout page without showdetails=true goes straight to the home page instead of back
        // through the history.
        if (mWebViewMain.getUrl() != null && !GetLastUrlFromWebView().contains("showdetails=true") && mWebViewMain.getUrl().contains(URL_SUFFIX_CHECKOUT)) {
            // if web view URL is /mobile/user/checkout.aspx (but not ?showdetails=true) we want to leave this page directly
            currentWebViewUrl = mCurrentLibrary.getWebOpacUrl();
            mWebViewMain.loadUrl(currentWebViewUrl);
        } else {
            // else check if web view can go back and go back, if not, the user wants to leave this app
            if (mWebViewMain.canGoBack()) {
                mWebViewMain.goBack();
            } else {
                final BADialog dialog;
                // With no history left, leaving the app needs confirmation. finishAndRemoveTask
                // also removes the task from recents.
                dialog = new BADialog(this, "B24", "Wollen Sie die App wirklich verlassen?", "Ja", "Nein");
                dialog.setPositiveButtonOnClick(v -> {
                    dialog.dismiss();
                    BAActivityWebView.this.finishAndRemoveTask();
                });
                dialog.setNegativeButtonOnClick(v -> dialog.dismiss());
                dialog.show();
            }
        }
    }

    /**
     * Tells if more than one library user bundle is stored in the settings.
     * @return True, if more than one library user bundle exists in the settings.
     */
    private boolean containsMultipleLibraryUserBundle() {
        return mSettings.getLibraryUserBundleListCount() > 1;
    }

    /**
     * open drawer
     * @param view
     */
    public void onMovFabPressed(View view) {
        mDrawerLayoutMain.openDrawer(Gravity.END, true);
        // The drawer is otherwise locked closed. It is unlocked while open and locked again in
        // onDrawerClosed.
        mDrawerLayoutMain.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Button pressed to reload this webpage after a connection loss.
     * @param view
     */
    public void onNoInternetView(View view) {
        String currentUrl = mWebViewMain.getUrl();
        // InitializeWebViewer clears all cookies and restores those last saved for this library,
        // so the reload uses that saved session.
        InitializeWebViewer();
        mWebViewMain.loadUrl(currentUrl);
    }

    /**
     * initiates current library reference and current user login status
     */
    private void InitializeUserProperties() {
        mCurrentLibrary = mSettings.getCurrentLibrary();
        mIsUserLoggedIn = mSettings.isUserLoggedIn();
        // no valid library configured: inform the user and switch the library
        if (mCurrentLibrary == null || mCurrentLibrary.getWebOpacUrl() == null || mCurrentLibrary.getWebOpacUrl().isEmpty()) {
            // switchLib deletes the stored user and library and finishes. onCreate checks
            // isFinishing right after this call.
            Toast.makeText(this, "Es ist ein interner Fehler mit Ihren Einstellungen aufgetreten. Falls das nach einmaligem Wechseln der Bibliothek wieder auftritt, bitte installieren Sie die B24 App neu.", Toast.LENGTH_LONG).show();
            switchLib();
        }

        if (mIsUserLoggedIn) {
            // The user is loaded only when settings report a login, so mCurrentUser stays null
            // otherwise.
            mCurrentUser = mSettings.getCurrentUser();
        }
    }

    /*
     * Initialise the User Interface
     */
    private void InitializeUi() {
        NavigationView navigationView = this.findViewById(R.id.drawer_navigation_view_main);
        navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelect);
        mProgressSpinnerWebView = findViewById(R.id.progressSpinnerWebView);
        mProgressSpinnerWebView.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.valridexProductColor), PorterDuff.Mode.MULTIPLY);
        mProgressBackground = findViewById(R.id.progressBackground);
        mViewNoInternet = findViewById(R.id.rlNoInternet);
        mViewNoInternet.setVisibility(View.INVISIBLE);
        View navigationViewHeader = navigationView.getHeaderView(0);
        ((TextView) navigationViewHeader.findViewById(R.id.tvBibName)).setText(mCurrentLibrary.getCustomerName());
        ((TextView) navigationViewHeader.findViewById(R.id.tvCityName)).setText(mCurrentLibrary.getCity());
        mDrawerMenu = navigationView.getMenu();
        mDrawerLayoutMain = this.findViewById(R.id.drawer_layout_main);
        mDrawerLayoutMain.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerLayoutMain.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                mDrawerLayoutMain.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // update the visibility of the drawer menu items when the drawer starts settling
                if (newState == DrawerLayout.STATE_SETTLING) {
                    mDrawerMenu.findItem(R.id.menuSignUp).setVisible(!mIsUserLoggedIn);
                    mDrawerMenu.findItem(R.id.menuSignOut).setVisible(mIsUserLoggedIn);
                    mDrawerMenu.findItem(R.id.menuReaderAccount).setVisible(mIsUserLoggedIn);
                    mDrawerMenu.findItem(R.id.menuSwitchAccount).setVisible(containsMultipleLibraryUserBundle());
                    mDrawerMenu.findItem(R.id.menuReaderCard).setVisible(mCurrentLibrary.getSettings().isReaderCardEnabled());
                    mDrawerMenu.findItem(R.id.menuMediaScan).setVisible(mCurrentLibrary.getSettings().isMediaScanEnabled());
                    // Self checkout needs a checkout setting other than "0", a login and the
                    // user's permission. mIsUserLoggedIn is tested before mCurrentUser, so the
                    // null user is not read when logged out.
                    mDrawerMenu.findItem(R.id.menuSelfCheckoutScan).setVisible(!"0".equals(mCurrentLibrary.getSettings().getCheckoutSetting()) && mIsUserLoggedIn && mCurrentUser.getCanB24SelfCheckout() == true);

                    NavigationView navigationView = findViewById(R.id.drawer_navigation_view_main);
                    View headerView = navigationView.getHeaderView(0);

                    TextView txtUserId = headerView.findViewById(R.id.tvUserId);

                    if (mIsUserLoggedIn) {
                        txtUserId.setVisibility(View.VISIBLE);
                        txtUserId.setText("Konto: " + mCurrentUser.getUserId());
                    } else {
                        txtUserId.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * initialises user interface animations
     * @see Animation
     */
    private void InitializeAnimations() {
        // get references
        final Animation bounceAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        Animation slideAnim = AnimationUtils.loadAnimation(this, R.anim.left_to_right);
        slideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.fabMenu).startAnimation(bounceAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The slide animation runs first, and the bounce starts when it ends.
        findViewById(R.id.fabMenu).startAnimation(slideAnim);
    }

    /**
     * initialising web viewer's event listeners and properties
     * @see WebView
     */
    private void InitializeWebViewer() {
        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // show the loading view while loading, but not for anchor navigation
                setLoadingViewActive(newProgress != 100 && !Objects.requireNonNull(view.getUrl()).contains("#"));
            }
        };

        /*
         * special webviewer client and call backs
         * @see WebViewClient
         */
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // hides all views presented on online or offline problem
                hideViewsNoInternetOrMaintenanceOrOffline();
                // clear last error
                mLastHttpError = null;
                // trigger animation
                setLoadingViewActive(true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Maintenance and offline pages are caught first. Everything else is decided in
                // this order: payment, Onleihe, in-app pages, mail, browser.
                if (checkMaintenanceOrOffline(url)) {
                    return true;
                }

                // clear maintenance or offline notice
                hideViewsNoInternetOrMaintenanceOrOffline();

                // (special) handling for payment redirected websites:
                // the mFlagPaymentStarted is then reset, when normal web opac URL is redirected,
                // else just continue shouldOverrideUrlLoading (return false) the "normal" way
                if (mFlagPaymentStarted) {
                    // While a payment runs, every URL stays in the WebView. The first web OPAC URL
                    // ends it and is handled normally below.
                    if (url.contains(mCurrentLibrary.getWebOpacUrl())) {
                        mFlagPaymentStarted = false;
                    } else {
                        return false;
                    }
                }

                // (special) handling for divibib: opens in separate browser window
                if (mFlagOnleihe && !url.contains(mCurrentLibrary.getWebOpacUrl())) {
                    // One-shot: the first URL outside the web OPAC after an Onleihe page opens
                    // externally and clears the flag.
                    mFlagOnleihe = false;
                    openUrlInSeparateBrowser(url);
                    return true;
                }

                // URLs staying in the web view are preprocessed and loaded there
                if (hasUrlKeyWordsForStayingInWebView(url) && !url.contains(URL_SUFFIX_DOCUMENTS_UPLOAD)) {
                    preProcessOnPageStarted(view, url);
                    return false;
                } else if (url.contains("mailto:")) {
                    try {
                        // A missing mail app shows a toast, and the URL is never loaded in the
                        // WebView.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception exception) {
                        Toast.makeText(BAActivityWebView.this, "Mail-App konnte nicht geöffnet werden: Bitte überprüfen Sie, ob auf Ihrem Gerät eine Mail-App installiert ist.", Toast.LENGTH_LONG).show();
                    }
                    return true;
                } else {
                    // open any other URL in separate browser
                    openUrlInSeparateBrowser(url);
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                postProcessOnPageFinished(view, url);
                setLoadingViewActive(false);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Toast.makeText(BAActivityWebView.this, "Es ist ein Fehler mit dem Zertifikat der Bibliothek aufgetreten:\n" + error.toString(), Toast.LENGTH_LONG).show();
                // cancel() stops the load after the certificate error is shown.
                handler.cancel();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // web opac has offline or maintenance error
                if (Objects.requireNonNull(view.getUrl()).contains(mCurrentLibrary.getWebOpacUrl()) && (errorResponse.getStatusCode() == 403 || errorResponse.getStatusCode() == 503)) {
                    // if the url contains the webopac url, hide spinner and WebView, show maintenance text view
                    // because there is a maintenance or offline case.
                    mLastHttpError = errorResponse;
                    showViewMaintenanceOrOffline(false);
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            /**
             * Shows the no internet view when the connection is lost.
             */
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a disconnected device shows the no-internet view; other load errors are not
                // handled here.
                if (error.getDescription().toString().equals("net::ERR_INTERNET_DISCONNECTED")) {
                    showViewNoInternet();
                }
            }
        };

        // load default web view settings
        mWebViewMain = findViewById(R.id.webViewMain);
        mWebViewMain.setWebChromeClient(chromeClient);
        mWebViewMain.setWebViewClient(webViewClient);
        mWebViewMain.getSettings().setJavaScriptEnabled(true);
        mWebViewMain.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/62.0.3202.84 Mobile Safari/537.36 B24/App");
        mWebViewMain.getSettings().setBuiltInZoomControls(true);
        mWebViewMain.getSettings().setDisplayZoomControls(false);
        mWebViewMain.getSettings().setUseWideViewPort(true);
        mWebViewMain.getSettings().setAllowContentAccess(true);
        mWebViewMain.getSettings().setDomStorageEnabled(true);
        mWebViewMain.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebViewMain.getSettings().setLoadsImagesAutomatically(true);
        mWebViewMain.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        mWebViewMain.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebViewMain.getSettings().setTextZoom(100);
        // Returning true consumes the touch, so the page ignores input while loading.
        mWebViewMain.setOnTouchListener((view, motionEvent) -> !mIsWebViewClickable);

        // add JavaScript interface for the web pages
        mWebViewMain.addJavascriptInterface(new BAWebJavaScriptInterface(mMsgHandler), "B24AppJavascriptInterface");

        mWebViewMain.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength)
                -> {
            Toast.makeText(this, "Dokument wird heruntergeladen...", Toast.LENGTH_SHORT).show();
            String cookie = CookieManager.getInstance().getCookie(url);
            // The file name is whatever is left of Content-Disposition after these tokens are
            // stripped: attachment; filename="a.pdf" becomes " a.pdf", and a.pdf after trim. The
            // tokens are removed anywhere, so a name that itself contains ; or " loses those
            // characters.
            String filename = contentDisposition.replace("attachment", "").replace(";", "").replace("\"", "").replace("filename=", "");
            filename = filename.trim();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            request.setVisibleInDownloadsUi(true);
            request.addRequestHeader("User-Agent", userAgent);
            // The WebView's cookies for this URL are sent along, so the download manager fetches
            // the file with the same web OPAC session as the page.
            request.addRequestHeader("cookie", cookie);
            request.setDescription("Dokument wird heruntergeladen...");
            request.setTitle(filename);
            request.allowScanningByMediaScanner();
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming (true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            try {
                // An enqueue failure only shows a toast.
                dm.enqueue(request);
            } catch (Exception exc) {
               Toast.makeText(this, "Fehler beim Herunterladen des Dokuments!", Toast.LENGTH_SHORT).show();
            }
        });

        // apply cookie manager properties
        CookieManager.getInstance().removeAllCookies(null);
        // Cookies are wiped on every initialisation. The consent cookie and the cookies saved for
        // this library id are then set again.
        CookieManager.getInstance().flush();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setCookie(mCurrentLibrary.getWebOpacUrl(), "cookieconsent_status=dismiss; path=/");
        // restore all saved cookies when reloading the same library opac
        if (!mSettings.getCookieForLibrary(String.valueOf(mCurrentLibrary.getId())).isEmpty()) {
            // The saved string is split on "; ", the separator CookieManager.getCookie uses, and
            // each name=value pair is set for the web OPAC URL.
            for (String _cookie : mSettings.getCookieForLibrary(String.valueOf(mCurrentLibrary.getId())).split("; ")) {
                CookieManager.getInstance().setCookie(mCurrentLibrary.getWebOpacUrl(), _cookie);
            }
        }
        CookieManager.getInstance().flush();
    }

    /**
     * this function is ALWAYS called for all flow data back to this activity
     * @param requestCode
     * @param resultCode
     * @param result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // onActivityResult runs before onResume. The stored request code tells onResume to skip
        // the automatic re-login after returning from any activity started for a result.
        mLastShownActivityForResult = requestCode;
        // scanner result
        if (requestCode == BAActivityRegister.ARegisterRequestCodeScanner && resultCode == Activity.RESULT_OK && result != null) {
            if (result.hasExtra("Barcode") || result.getParcelableExtra("Barcode") != null) {
                Barcode barcode = result.getParcelableExtra("Barcode");
                if (barcode == null) {
                    // nothing to do
                    return;
                }

                if(result.getBooleanExtra("scanForCheckout", false)){
                    // Scanned media to checkout
                    String loadUrl = mCurrentLibrary.getWebOpacUrlWithoutMobile() + URL_SUFFIX_CHECKOUT_MEDIA + barcode.displayValue;
                    mWebViewMain.loadUrl(loadUrl);


                }else{
                    // Scanned media to search
                    mCurrentIsbnToSearch = barcode.displayValue;
                    setCurrentState(WEBVIEW_STATE_SEARCHING_MEDIA);
                    mWebViewMain.loadUrl(mCurrentLibrary.getWebOpacUrlWithoutMobile() + URL_SUFFIX_SEARCH);
                }
            }
        } else if (requestCode == BAActivityNfc.ARegisterRequestCodeNfc)
            {
            // isScanForUnlock is only true with a non-null result, so the unlock branch can read
            // extras from it. A cancelled unlock returns to the home page and warns the user.
            boolean isScanForUnlock = result != null ? result.getBooleanExtra(BAActivityNfc.ExtraScanForUnlock, false) : false;
            if (isScanForUnlock)
            {
                if (resultCode == Activity.RESULT_CANCELED)
                {
                    mWebViewMain.loadUrl(mCurrentLibrary.getWebOpacUrl());
                    showDialogUnlockUnsuccessful();
                }
                else
                {
                    String mediaNo = result.getStringExtra(BAActivityNfc.ExtraMediaNoFromNfc);
                    String loadUrl = mCurrentLibrary.getWebOpacUrlWithoutMobile() + URL_SUFFIX_CHECKOUT_MEDIA_SUCCESSFUL_UNLOCK + mediaNo;
                    mWebViewMain.loadUrl(loadUrl);
                }
            }
            else
            {
                // NFC result
                if (resultCode == Activity.RESULT_CANCELED) {
                    // nothing to do
                    return;
                }

                String mediaNo;

                mediaNo = result == null ? "" : result.getStringExtra(BAActivityNfc.ExtraMediaNoFromNfc);

                // An empty or missing media number ends with a toast and no page load.
                if (mediaNo == null || mediaNo.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Fehler beim Auslesen des RFID-Transponders - (02)", Toast.LENGTH_LONG).show();
                    return;
                }

                String loadUrl = mCurrentLibrary.getWebOpacUrlWithoutMobile() + URL_SUFFIX_CHECKOUT_MEDIA + mediaNo;
                mWebViewMain.loadUrl(loadUrl);
            }
        } else if (requestCode == BAActivityLogin.ARegisterRequestCodeLogin) {
            // Login result, no result
            if (resultCode == Activity.RESULT_CANCELED) {
                if (result == null) {
                    return;
                }
                // Cancelling reloads the page only when the login was requested by the web page.
                if (result.getBooleanExtra(BAActivityLogin.IS_FROM_JS_INTERFACE, false)) {
                    mWebViewMain.reload();
                }
                return;
            }

            // Login result, result filled
            boolean isPasswordReset = result.getBooleanExtra(BAActivityLogin.EXTRA_PASSWORD_RESET, false);
            boolean isRegister = result.getBooleanExtra(BAActivityLogin.EXTRA_REGISTER, false);
            if (isPasswordReset) {
                mWebViewMain.loadUrl(mCurrentLibrary.getWebOpacUrl() + URL_SUFFIX_PASSWORD_RESET);
            } else if (isRegister) {
                mWebViewMain.loadUrl(mCurrentLibrary.getWebOpacUrl() + URL_SUFFIX_REGISTER);
            } else {
                String userName = result.getStringExtra(BAActivityLogin.EXTRA_USERNAME);
                String password = result.getStringExtra(BAActivityLogin.EXTRA_PASSWORD);

                startAuthenticationProcess(userName, password, true);
            }
        } else if (requestCode == BAActivityPasswordChange.ARegisterRequestCodePasswordChange) {
            // password change result
            boolean isCancelEnabled = result.getBooleanExtra(BAActivityPasswordChange.EXTRA_IS_CANCEL_ENABLED, false);

            // Cancel returns to the account page only when cancelling was allowed. A forced change
            // that is cancelled leaves the WebView untouched.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (!isCancelEnabled) {
                    // nothing to do
                } else {
                    // reload account site
                    mWebViewMain.loadUrl(mCurrentLibrary.getWebOpacUrlWithoutMobile() + URL_SUFFIX_ACCOUNT);
                }
                return;
            }

            // change password here
            String newPassword = result.getStringExtra(BAActivityPasswordChange.EXTRA_NEW_PASSWORD);
            // The old password is read here, before changePassword overwrites the current user's
            // password with the new one.
            String oldPassword = mCurrentUser.getPassword();

            // A forced change (cancel disabled) counts as initial and waits for the post-login
            // URL.
            changePassword(newPassword, oldPassword, !isCancelEnabled);
        } else {
            super.onActivityResult(requestCode, resultCode, result);
        }
    }

    /**
     * Drawer menu callback for listener.
     * @param item MenuItem of drawer
     * @return boolean dummy - setting is done internal, not using return value
     */
    private boolean onNavigationItemSelect(MenuItem item) {
        String currentWebViewUrl;
        // close drawer and reset item selection
        mDrawerLayoutMain.closeDrawers();
        item.setChecked(false);

        // handling of menu items
        switch(item.getItemId()) {
            // MENU -> login
            case R.id.menuSignUp:
                onLogin(false);
                break;
            // MENU -> logoff
            case R.id.menuSignOut:
                showDialogLogOff();
                break;
            // MENU -> shortcut to library home page
            case R.id.menuHome:
                setCurrentState(WEBVIEW_STATE_IDLE);
                currentWebViewUrl = mCurrentLibrary.getWebOpacUrl();
                mWebViewMain.loadUrl(currentWebViewUrl);
                break;
            // MENU -> shortcut to reader account
            case R.id.menuReaderAccount:
                setCurrentState(WEBVIEW_STATE_IDLE);
                currentWebViewUrl = mCurrentLibrary.getWebOpacUrlWithoutMobile() + URL_SUFFIX_ACCOUNT;
                // Catches a library URL that still ends in /mobile: "<opac>/mobile" plus the
                // suffix gives "<opac>/mobile/mobile/user/account.aspx", and replaceFirst removes
                // the first "mobile" found anywhere in the URL, giving
                // "<opac>//mobile/user/account.aspx".
                if(currentWebViewUrl.indexOf(URL_SUFFIX_INDEX_MOBILE) != currentWebViewUrl.lastIndexOf(URL_SUFFIX_INDEX_MOBILE)){
                    // remove the duplicate "mobile" part from the URL
                    currentWebViewUrl = currentWebViewUrl.replaceFirst("mobile","");
                }
                mWebViewMain.loadUrl(currentWebViewUrl);
                break;
            // MENU -> change lib - ask yes/no
            case R.id.menuSwitchBib:
                showDialogSwitchLib();
                break;
            // MENU -> reader card activity
            case R.id.menuReaderCard:
                showReaderCardActivity();
                break;
            // MENU -> switch account
            case R.id.menuSwitchAccount:
                startBundleListView(true);
                break;
            // MENU -> show scanner
            case R.id.menuMediaScan:
                showScannerActivity(false);
                break;
            case R.id.menuSelfCheckoutScan:
                String checkoutSetting = mCurrentLibrary.getSettings().getCheckoutSetting();
                if(checkoutSetting.equals(BALibrarySettings.VALUE_SELF_CHECKOUT_ENABLED_CAMERA)){
                    onMediaScanCheckoutCamera();
                }else if(checkoutSetting.equals(BALibrarySettings.VALUE_SELF_CHECKOUT_ENABLED_RFID)){
                    onMediaScanCheckoutRfid();
                }
                break;
            default:
                break;
        }

        // Returning false leaves the item unselected.
        return false;
    }

    /**
     * Reload button when online
     * @param v
     */
    public void onReloadButtonClicked(View v) {
        mDrawerLayoutMain.closeDrawers();
        // A reload finishes a page that the current state would process again, so reloading is
        // allowed only when idle.
        if (mCurrentState != WEBVIEW_STATE_IDLE) {
            return;
        }
        mWebViewMain.reload();
    }

    /**
     * Reader card button when offline
     * @param v
     */
    public void onReaderCardNoInternetClicked(View v) {
        showReaderCardActivity();
    }

    /**
     * before the page is loaded, this function is done
     * @param view
     * @param url
     */
    private void preProcessOnPageStarted(WebView view, String url) {
        // Runs from shouldOverrideUrlLoading for URLs that stay in the WebView, before the page
        // loads. The checks are independent, so one URL can match several.
        if (url.contains(URL_SUFFIX_LOGOFF)) {
            // logoff called
            logOff(true);
        }

        // during authentication from cookie... just log on.
        if (url.contains(URL_SUFFIX_ACCOUNT) && mCurrentState == WEBVIEW_STATE_AUTHENTICATING) {
            // Reaching the account page while authenticating means the session is logged in, so
            // the app goes home and ends the flow.
            view.loadUrl(mCurrentLibrary.getWebOpacUrl());
            setCurrentState(WEBVIEW_STATE_IDLE);
        }

        // Hook for login request
        if (url.contains(URL_SUFFIX_LOGIN) && mCurrentState != WEBVIEW_STATE_AUTHENTICATING && mCurrentState != WEBVIEW_STATE_LOGIN) {
            // no login request here when already authenticating or when manually logging in
            if (!mIsUserLoggedIn) {
                // The login page still loads, because shouldOverrideUrlLoading returns false.
                // Loading the home page replaces it while the app's own login dialog opens.
                onLogin(false);
                view.loadUrl(mCurrentLibrary.getWebOpacUrl());
            } else {
                // Assigned directly rather than through setCurrentState, so mPreviousState keeps
                // its earlier value.
                mCurrentState = WEBVIEW_STATE_AUTHENTICATING;
            }
        }

        // Manually logging in, app has set WebView state to login, but the website don't know that, therefore it has to reload URL
        if (url.contains(URL_SUFFIX_LOGIN) && mCurrentState == WEBVIEW_STATE_LOGIN) {
            onLogin(true);
        }

        // Onleihe
        if (url.contains("divibib.aspx")) {
            mFlagOnleihe = true;
            if (!url.contains("mobile")) {
                // String.replace rewrites every "user": "<opac>/user/divibib.aspx" becomes
                // "<opac>/mobile/user/divibib.aspx". mFlagOnleihe makes the next URL outside the
                // web OPAC open in the browser.
                view.loadUrl(url.replace("user", "mobile/user"));
                Toast.makeText(BAActivityWebView.this, "Die Onleihe wird geöffnet...", Toast.LENGTH_LONG).show();
            }
        }

        // Reservate media
        if (url.contains(URL_SUFFIX_RESERVATE)) {
            // Kept until a login succeeds in CHECKING_AUTHENTICATION, which then loads it instead
            // of the home page.
            mUrlReservate = url;
            mFlagReservate = true;
        }
    }

    /**
     * after the page is loaded, this function is done
     * @param view
     * @param url
     */
    private void postProcessOnPageFinished(WebView view, String url) {
        // When any input is missing, the state is left unchanged.
        if (view == null || url == null || mCurrentLibrary == null) {
            return;
        }

        switch(mCurrentState) {
            // case nothing happened
            case WEBVIEW_STATE_IDLE:
                // after authentication or going back to home the history is cleared
                if (mPreviousState == WEBVIEW_STATE_BACK_TO_HOME || mPreviousState == WEBVIEW_STATE_AUTHENTICATING || mPreviousState == WEBVIEW_STATE_CHECKING_AUTHENTICATION) {
                    mWebViewMain.clearHistory();
                    setCurrentState(WEBVIEW_STATE_IDLE);
                }

                // settings page asking for a password change
                if (url.contains(URL_SUFFIX_POST_LOGIN_SETTINGS)) {
                    setLoadingViewActive(true);
                    // evaluateJavascript delivers the HTML as a JSON-encoded string, so the
                    // keyword is searched in the quoted, escaped markup. The overlay stays up
                    // until the callback decides. When a password change is demanded, the overlay
                    // is left to that flow.
                    view.evaluateJavascript("(function(){return window.document.body.outerHTML})();", html ->
                    {
                        if (html.contains(HTML_KEYWORD_PASSWORD_RESET)) {
                            onChangePassword(false);
                        } else {
                            setLoadingViewActive(false);
                        }
                    });
                }

                // The WebView is idle, but it has switched to login page => The same account has made an error
                // let the user switch to an other account.

                if (url.contains(URL_SUFFIX_LOGIN)) {
                    // The counter is reset only when it reaches 3, so the third idle arrival at
                    // the login page offers the library switch, whether or not the arrivals were
                    // consecutive. The first two arrivals just return to the home page.
                    mSameUrlCount++;
                    if (mSameUrlCount >= 3) {
                        mSameUrlCount = 0;
                        showDialogSwitchLib();
                    } else{
                        view.loadUrl(mCurrentLibrary.getWebOpacUrl());
                    }
                }
                break;
            // case authenticating result happened, so we want the login data to be inserted.
            case WEBVIEW_STATE_AUTHENTICATING:
                // Without a current user, the state stays AUTHENTICATING until a later page.
                if (mCurrentUser != null) {
                    // login page loaded: insert credentials
                    if (url.contains(URL_SUFFIX_LOGIN)) {
                        setCurrentState(WEBVIEW_STATE_CHECKING_AUTHENTICATION);
                        // The state switches first, so the page loaded after the form is submitted
                        // is judged as the login result. The credentials are escaped because the
                        // resource string puts them inside a JavaScript literal.
                        view.loadUrl(getString(R.string.jsInputLoginNamePassword, escapeJsString(mCurrentUser.getUserName()), escapeJsString(mCurrentUser.getPassword())));
                    } else if (url.contains(URL_SUFFIX_POST_LOGIN_SETTINGS)) {
                        view.evaluateJavascript("(function(){return window.document.body.outerHTML})();", html ->
                            {
                                if (html.contains(HTML_KEYWORD_PASSWORD_RESET)) {
                                    onChangePassword(true);
                                }
                            });
                    } else{
                        // others are doing conventional things
                        setCurrentState(WEBVIEW_STATE_IDLE);
                    }
                }
                break;
            // case authentication checking and login form is loaded
            case WEBVIEW_STATE_CHECKING_AUTHENTICATION:
                // Reaching the account URL with ?data= is taken as a successful login. A pending
                // reservation URL takes precedence over the home page and is used only once.
                if (url.contains(URL_SUFFIX_POST_LOGIN)) {
                    setCurrentState(WEBVIEW_STATE_IDLE);
                    // after successful login continue a pending reservation, else go to home page
                    if(mFlagReservate && mUrlReservate != null && mUrlReservate != ""){
                        view.loadUrl(mUrlReservate);
                        mUrlReservate = "";
                        mFlagReservate = false;
                    }else{
                        view.loadUrl(mCurrentLibrary.getWebOpacUrl());
                    }
                } else if (url.contains(URL_SUFFIX_POST_LOGIN_SETTINGS)) {
                    view.evaluateJavascript("(function(){return window.document.body.outerHTML})();", html ->
                    {
                        if (html.contains(HTML_KEYWORD_PASSWORD_RESET)) {
                            // user has to change the password
                            onChangePassword(true);
                        } else {
                            setLoadingViewActive(false);
                            setCurrentState(WEBVIEW_STATE_IDLE);
                            mWebViewMain.reload();
                        }
                    });
                } else if (url.contains(URL_SUFFIX_LOGIN)) {
                    // the user got back to the login screen with wrong credential information:
                    // to get him out of the loop, we go back to webopac home screen as with fresh reset.
                    String userName;
                    String password;

                    // The credentials must be read before logOff, which deletes the stored user
                    // and sets mCurrentUser to null. Authentication then restarts with a progress
                    // dialog while the home page loads.
                    userName = mCurrentUser.getUserName();
                    password = mCurrentUser.getPassword();
                    setCurrentState(WEBVIEW_STATE_IDLE);
                    logOff(true);
                    startAuthenticationProcess(userName, password, true);

                    // reset page and wait for initial login page
                    view.loadUrl(mCurrentLibrary.getWebOpacUrl());
                } else {
                    setCurrentState(WEBVIEW_STATE_IDLE);
                }
                break;
            // searching a media... finished...
            case WEBVIEW_STATE_SEARCHING_MEDIA:
                // insert the media number into the search
                if (url.contains(URL_SUFFIX_SEARCH)) {
                    setCurrentState(WEBVIEW_STATE_IDLE);
                    // The state returns to idle first. The ISBN is escaped because it is placed in
                    // a JavaScript string.
                    view.loadUrl(getString(R.string.jsInputMediaNumberSearch, escapeJsString(mCurrentIsbnToSearch)));
                }
                break;
            // back to home... finished...
            case WEBVIEW_STATE_BACK_TO_HOME:
                // load home page
                setCurrentState(WEBVIEW_STATE_IDLE);
                view.loadUrl(mCurrentLibrary.getWebOpacUrl());
                break;
            // password changing... finished...
            case WEBVIEW_STATE_CHECKING_PASSWORD_CHANGE_INITIAL:
                if (url.contains(URL_SUFFIX_POST_LOGIN)) {
                    setCurrentState(WEBVIEW_STATE_IDLE);
                    Toast.makeText(BAActivityWebView.this, "Ihr Passwort wurde geändert!", Toast.LENGTH_LONG).show();

                    // reload account site
                    view.loadUrl((mCurrentLibrary.getWebOpacUrlWithoutMobile() + URL_SUFFIX_ACCOUNT).replace("mobile/mobile", "mobile"));
                }
                break;
            // changing password... finished...
            case WEBVIEW_STATE_CHECKING_PASSWORD_CHANGE:
                if (url.contains(URL_SUFFIX_POST_LOGIN_SETTINGS)) {
                    setCurrentState(WEBVIEW_STATE_IDLE);
                    Toast.makeText(BAActivityWebView.this, "Ihr Passwort wurde geändert!", Toast.LENGTH_LONG).show();

                    // reload account site
                    view.loadUrl((mCurrentLibrary.getWebOpacUrlWithoutMobile() + URL_SUFFIX_ACCOUNT).replace("mobile/mobile", "mobile"));
                }
                break;
            case WEBVIEW_STATE_LOGIN:
                if (url.contains(URL_SUFFIX_LOGIN)) {
                    setCurrentState(WEBVIEW_STATE_IDLE);
                }
                break;
        }
    }

    /**
     * decides, whether to lock or open view
     * @param activate
     */
    private void setLoadingViewActive(boolean activate) {
        // The flag blocks back navigation while true. With activate false, the overlay is removed
        // only when the state is idle, so multi-step flows keep the page hidden between their
        // loads.
        mWebViewIsLoading.set(activate);
        if (activate) {
            mWebViewMain.animate().alpha(0.001f);
            mIsWebViewClickable = false;
            mProgressBackground.setVisibility(View.VISIBLE);
            mProgressBackground.bringToFront();
            mProgressSpinnerWebView.setVisibility(View.VISIBLE);
            mProgressSpinnerWebView.bringToFront();
        } else {
            if (mCurrentState == WEBVIEW_STATE_IDLE) {
                mProgressBackground.setVisibility(View.GONE);
                mProgressSpinnerWebView.setVisibility(View.GONE);
                mWebViewMain.bringToFront();
                mWebViewMain.animate().alpha(1.0f);
                mIsWebViewClickable = true;
            }
        }
    }

    /**
     * saves a cookie and clears all web view cookies.
     */
    private void clearCookies() {
        // The cookie is saved before removal, so InitializeWebViewer can restore the session when
        // this library is opened again.
        mSettings.setCookieForLibrary(String.valueOf(mCurrentLibrary.getId()), CookieManager.getInstance().getCookie(mCurrentLibrary.getWebOpacUrl()));
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * starts the authentication at the web service, optionally showing a progress dialog.
     * @param username
     * @param password
     * @param callAuthentication
     */
    private void startAuthenticationProcess(String username, String password, boolean callAuthentication) {
        // The dialog is shown only while the activity is not finishing. It is dismissed when the
        // authentication or library settings result arrives.
        if (callAuthentication) {
            // open Progress Dialog
            mProgressDialog = new SpotsDialog.Builder()
                    .setContext(this)
                    .setMessage("Authentifiziere Daten...")
                    .setTheme(R.style.ProgressDialogStyle)
                    .build();
            if (mActivityWeakReference.get() != null && !mActivityWeakReference.get().isFinishing()) {
                mProgressDialog.show();
            }
        }

        // Add version number. If there are no library settings, send empty String.
        String version = mCurrentLibrary.getSettings() != null ? mCurrentLibrary.getSettings().getVersionNumberWebOPAC() : "";

        mWebServiceClient.startAuthenticationResultTask(mCurrentLibrary.getWebOpacUrl(), username, password, version);
    }

    /**
     * if the password is authenticated correctly, this function does what to do
     * @param userFromWeb
     */
    private void processSuccessfulAuth(BAUser userFromWeb) {
        // save current user settings
        mSettings.setCurrentUser(userFromWeb);
        mCurrentUser = userFromWeb;
        // Read back from settings rather than assumed true, so the flag matches what was stored.
        mIsUserLoggedIn = mSettings.isUserLoggedIn();

        // show login saving dialog, if requested flag is false
        if (!mFlagDontShowSavingDialog) {
            showDialogAskForSaveLogin(userFromWeb);
        }
        // Always cleared, so only the one authentication that set it skips the dialog.
        mFlagDontShowSavingDialog = false;
    }

    /**
     * starts the login: offers the stored logins of this library, else asks for login data.
     * @param isManualLogin
     */
    private void onLogin(boolean isManualLogin) {
        // if logins for this library are stored, then offer them.
        if (mSettings.isLibraryInBundleList(mCurrentLibrary)) {
            // Stored logins for this library are offered first. A new login is asked for directly
            // only when none exist.
            showDialogLoginsAvailable(isManualLogin);
        } else {
            showDialogLoginData(isManualLogin);
        }
    }

    /**
     * calls a callback from websites payment button, and marks current state if payment was selected
     */
    private void onStartPayment() {
        // shouldOverrideUrlLoading keeps every following URL in the WebView until one contains the
        // web OPAC URL again.
        mFlagPaymentStarted = true;
    }

    /**
     * Shows the scanner activity when camera scan for media to checkout.
     */
    private void onMediaScanCheckoutCamera() {
        showScannerActivity(true);
    }

    /**
     * Shows the nfc activity when NFC scan for media to checkout.
     */
    private void onMediaScanCheckoutRfid() {

        if (BAUtil.UtilIsNFCAvailableAndEnabled(this.getApplicationContext())) {
            Intent intent = new Intent(this, BAActivityNfc.class);

            startActivityForResult(intent, BAActivityNfc.ARegisterRequestCodeNfc);
        } else {
            showDialogNfcNotAvailableOrNotEnabled();
        }
    }

    private void onCheckoutSuccess(String mediaNo, String mediaName) {
        Intent intent = new Intent(this, BAActivityNfc.class);
        // The NFC result returns with ExtraScanForUnlock set and is handled in the unlock branch
        // of onActivityResult.
        intent.putExtra(BAActivityNfc.ExtraScanForUnlock, true);
        intent.putExtra(BAActivityNfc.ExtraMediaNoForUnlock, mediaNo);
        intent.putExtra(BAActivityNfc.ExtraMediaNameForUnlock, mediaName);
        startActivityForResult(intent, BAActivityNfc.ARegisterRequestCodeNfc);
    }

    /**
     * if password editor is on web page, these callback is called to program dialog events and decide what to do with this event
     * @param initial: the user has just logged in and has to change the password, initial is true, else false
     */
    private void onChangePassword(boolean initial) {
        if (initial) {
            // if initial, then user just logged in... show info dialog
            showDialogChangePasswordInfo();
        } else {
            // else open the password change activity with cancel enabled
            showDialogChangePassword(false);
        }
    }

    /**
     * on web page login button clicked become this dialog shown for user's login/password input
     * @param isFromJsInterface
     */
    private void showDialogLoginData(boolean isFromJsInterface) {
        // Get user credentials via activity
        Intent intent = new Intent(this, BAActivityLogin.class);
        intent.putExtra(BAActivityLogin.IS_FROM_JS_INTERFACE, isFromJsInterface);
        intent.putExtra(BAActivityLogin.EXTRA_IS_REGISTER_ENABLED, mCurrentLibrary.getSettings().isRegisterEnabled());
        intent.putExtra(BAActivityLogin.EXTRA_IS_PASSWORD_RESET_ENABLED, mCurrentLibrary.getSettings().isPasswordResetEnabled());
        startActivityForResult(intent, BAActivityLogin.ARegisterRequestCodeLogin);
    }

    /**
     * dialog, which shows all user login entries the app knows
     * @param isFromJsInterface
     */
    private void showDialogLoginsAvailable(boolean isFromJsInterface) {
        final BADialog dialog = new BADialog(this, getString(R.string.dlgTitleLoginsAvailable), getString(R.string.dlgTextLoginsAvailable), "Anzeigen", "Neue Anmeldung");

        dialog.setPositiveButtonOnClick(v -> {
            dialog.dismiss();
            // show dialog with login history bundle
            startBundleListView(false);
        });
        dialog.setNegativeButtonOnClick(v -> {
            dialog.dismiss();
            // show totally new login data
            showDialogLoginData(isFromJsInterface);
        });

        // A login requested by the web page cannot be dismissed with back or by tapping outside.
        if (isFromJsInterface) {
            dialog.setCancelable(false);
        }
        // Handler results can arrive while the activity is finishing, so the dialog is shown only
        // while it is alive.
        if (mActivityWeakReference.get() != null && !mActivityWeakReference.get().isFinishing()) {
            dialog.show();
        }
    }

    /**
     * informs the user that unlocking the last checked out media was unsuccessful
     */
    private void showDialogUnlockUnsuccessful() {
        final BADialog dialog;
        dialog = new BADialog(this, "Wichtiger Hinweis", "Das Entsichern Ihres letzten ausgeliehenen Mediums hat nicht funktioniert.\n\nBitte wenden Sie sich an das Bibliothekspersonal um das Auslösen eines Alarms zu vermeiden.", "OK", null);
        dialog.setPositiveButtonOnClick(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * starts bundle list to switch account inside the current library, or shows the bundles of all libraries
     */
    private void startBundleListView(boolean showAllLibraries) {
        // Cookies are saved and cleared before the task is replaced. FLAG_ACTIVITY_CLEAR_TASK
        // removes this task, and finish() ends this activity in any case.
        clearCookies();
        Intent intentBundleList = new Intent(BAActivityWebView.this,BAActivityBundleList.class);
        if(!showAllLibraries){
            intentBundleList.putExtra(BAActivityBundleList.ABundleListExtraLibraryFilter,mCurrentLibrary.getId());
        }
        intentBundleList.putExtra(BAActivityBundleList.ABundleListExtraParent,BAActivityBundleList.BUNDLE_LIST_PARENT_TYPE_WEBVIEW);
        intentBundleList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intentBundleList);
        finish();
    }

    /**
     * offers save dialog to save current logged in user bundle
     * @param user
     */
    private void showDialogAskForSaveLogin(BAUser user) {
        final BADialog dialog;
        dialog = new BADialog(this, getString(R.string.dlgTitleStayLoggedIn), getString(R.string.dlgTextStayLoggedIn), "Ja", "Nein");
        dialog.setPositiveButtonOnClick(v -> {
            mSettings.addLibraryUserBundle(mCurrentLibrary, user);
            dialog.dismiss();

            // After a pure status refresh the WebView is left alone. Otherwise the login page is
            // loaded in AUTHENTICATING, so the web session logs in with this user.
            if (!mReloadUserStatus) {
                setCurrentState(WEBVIEW_STATE_AUTHENTICATING);
                mWebViewMain.loadUrl(mCurrentLibrary.getWebOpacUrl() + URL_SUFFIX_LOGIN);
            }
            mReloadUserStatus = false;
        });
        dialog.setNegativeButtonOnClick(v -> {
            dialog.dismiss();

            if (!mReloadUserStatus) {
                setCurrentState(WEBVIEW_STATE_AUTHENTICATING);
                mWebViewMain.loadUrl(mCurrentLibrary.getWebOpacUrl() + URL_SUFFIX_LOGIN);
            }
            mReloadUserStatus = false;
        });
        if (mActivityWeakReference.get() != null && !mActivityWeakReference.get().isFinishing()) {
            dialog.show();
        }
    }

    /**
     * shows a log off dialog for double-check
     */
    private void showDialogLogOff() {
        final BADialog dialog = new BADialog(this, getString(R.string.dlgTitleLogOff), getString(R.string.dlgTextLogOff), "Bestätigen", "Abbrechen");
        dialog.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // logOff(false) also loads the logout page in the WebView.
            logOff(false);
            dialog.dismiss();
            }
        });
        dialog.setNegativeButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * shows a dialog for double-checking library switch
     */
    private void showDialogSwitchLib() {
        final BADialog dialog;
        dialog = new BADialog(this, getString(R.string.dlgTitleSwitchBib), getString(R.string.dlgTextSwitchBib), "Ja", "Nein");
        dialog.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cookies are saved for the old library before switchLib deletes it.
                clearCookies();
                switchLib();
            }
        });
        dialog.setNegativeButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Dialog, that the feature is only available after login
     */
    private void showDialogFeatureNotAvailable() {
        final BADialog dialog;
        dialog = new BADialog(this, getString(R.string.dlgTitleFeatureUnavailable), getString(R.string.dlgTextFeatureUnavailable), "Anmelden", "Abbrechen");
        dialog.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onLogin(false);
            }
        });
        dialog.setNegativeButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Dialog, that to update the status has to be done
     */
    private void showDialogInvalidStatus(){
        final BADialog dialog;
        dialog = new BADialog(this, getString(R.string.dlgTitleInvalidStatus), getString(R.string.dlgTextInvalidStatus), "Aktualisieren", "Abbrechen");
        dialog.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Makes the save-login dialog skip reloading the WebView after this
                // re-authentication.
                mReloadUserStatus = true;
                startAuthenticationProcess(mCurrentUser.getUserName(), mCurrentUser.getPassword(), true);
            }
        });
        dialog.setNegativeButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * optional or forced request to update current app version
     * @param result web version result object
     */
    private void showDialogVersionUpdate(BAVersionRequestResult result) {
        String strDialogMessage;

        strDialogMessage = getString(result.getHasToBlockAppForVersion() ? R.string.dlgTextNewUpdateAvailableForce : R.string.dlgTextNewUpdateAvailable);
        // The extra message is appended on its own line only when it is not empty.
        strDialogMessage += (!result.getAdditionalMessageForVersion().equals("") ? "\n" + result.getAdditionalMessageForVersion() : "");

        final BADialog dialog;
        // A blocking update has no second button and cannot be cancelled, and its positive button
        // does not dismiss, so the dialog stays up. Only the optional dialog sets
        // isUpdateVersionInfoShown, so a blocking one is requested again on every onResume.
        if (!result.getHasToBlockAppForVersion()) {
            dialog = new BADialog(this, getString(R.string.dlgTitleNewUpdateAvailable), strDialogMessage, "Update herunterladen", "Später");
            dialog.setPositiveButtonOnClick(v -> {
                dialog.dismiss();
                BAActivitySplashScreen.isUpdateVersionInfoShown = true;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.valridex.B24")));
            });
            dialog.setNegativeButtonOnClick(v -> {
                dialog.dismiss();
                BAActivitySplashScreen.isUpdateVersionInfoShown = true;
            });
        } else {
            dialog = new BADialog(this, getString(R.string.dlgTitleNewUpdateAvailable), strDialogMessage, "Update herunterladen", null);
            dialog.setPositiveButtonOnClick(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.valridex.B24"))));
            dialog.setCancelable(false);
        }

        dialog.show();
    }

    /**
     * informs the user that the password has to be changed, else the user is logged off
     */
    private void showDialogChangePasswordInfo() {
        AtomicBoolean passwordChangeRequested = new AtomicBoolean(false);

        final BADialog dialog;
        dialog = new BADialog(this, getString(R.string.dlgPasswordChangeTitle), getString(R.string.dlgPasswordChangeText), "Passwort ändern", "Abmelden");
        dialog.setPositiveButtonOnClick(v -> {
            passwordChangeRequested.set(true);
            showDialogChangePassword(true);
            dialog.dismiss();
        });
        dialog.setNegativeButtonOnClick(v -> {
            passwordChangeRequested.set(true);
            // Assigned directly, so mPreviousState is not updated before the logoff.
            mCurrentState = WEBVIEW_STATE_IDLE;
            logOff(false);
            dialog.dismiss();
        });
        dialog.setCancelable(false);
        // If the dialog is cancelled before a button was chosen, it is shown again, so the user
        // must either change the password or log off.
        dialog.setOnCancelListener(dialogInterface -> {
            if (!passwordChangeRequested.get()) {
                dialog.cancel();
                dialog.show();
            }
        });
        dialog.show();
    }

    /**
     * activity to change password
     * @param isPasswordChangeFromLoginScreen: is true, when cancel button is disabled
     */
    private void showDialogChangePassword(boolean isPasswordChangeFromLoginScreen) {
        Intent intent = new Intent(BAActivityWebView.this, BAActivityPasswordChange.class);
        // Cancel is enabled exactly when the change was not forced from the login flow.
        intent.putExtra(BAActivityPasswordChange.EXTRA_IS_CANCEL_ENABLED, !isPasswordChangeFromLoginScreen);
        startActivityForResult(intent, BAActivityPasswordChange.ARegisterRequestCodePasswordChange);
    }

    /**
     * during startup process, library data is requested, and if it has changed, the user has to restart the app data
     */
    private void showDialogLibraryDataChanged() {
        final BADialog dialog;
        dialog = new BADialog(this, getString(R.string.dlgTitleNewLibData), getString(R.string.dlgTextNewLibData), "Neuladen", null);
        dialog.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InitializeUserProperties();
                // Re-reads library and login state from settings and loads the start page again.
                InitializeFirstRequest();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (mActivityWeakReference.get() != null && !mActivityWeakReference.get().isFinishing()) {
            dialog.show();
        }
    }

    /**
     * this happens, if the device does not support NFC or has NFC disabled via device settings
     */
    private void showDialogNfcNotAvailableOrNotEnabled() {
        final BADialog dialog;
        dialog = new BADialog(this, "NFC nicht verfügbar", "Bitte stellen Sie sicher, dass Ihr Gerät NFC-fähig ist.\nSollte Ihr Gerät NFC-fähig sein, prüfen Sie bitte in den System-Einstellungen, ob Sie NFC aktiviert haben.\n\nOhne die aktivierte NFC-Funktion kann die Ausliehe per B24-App nicht erfolgen.", "OK", null);
        dialog.setPositiveButtonOnClick(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * starts reader card activity
     */
    private void showReaderCardActivity() {
        if(mIsUserLoggedIn){
            // Only status 3 may show the reader card. Users with other logged-in statuses are
            // offered a status refresh.
            if(mCurrentUser.getStatus() == 3){
                Intent intent = new Intent(this, BAActivityReaderCard.class);
                intent.putExtra(BAActivityReaderCard.AReaderCardBarcodeValueExtra, mCurrentUser.getUserId());
                intent.putExtra(BAActivityReaderCard.AReaderCardBibNameValueExtra, mCurrentLibrary.getCustomerName());
                intent.putExtra(BAActivityReaderCard.AReaderCardPersonalNameValueExtra, mCurrentUser.getPersonalName());
                startActivity(intent);
            }else{
                showDialogInvalidStatus();
            }
        }else{
            showDialogFeatureNotAvailable();
        }
    }

    /**
     * starts camera (scanner) activity
     */
    private void showScannerActivity(boolean forCheckout) {
        Intent intent = new Intent(this, BAActivityScanner.class);
        intent.putExtra(BAActivityRegister.ARegisterExtraScanMode, BAActivityRegister.ARegisterExtraValueScanModeBarcode);
        intent.putExtra("scanForCheckout", forCheckout);

        this.startActivityForResult(intent, BAActivityRegister.ARegisterRequestCodeScanner);
    }

    /**
     * shows no internet status view - used when the internet connection is lost
     */
    private void showViewNoInternet() {
        mProgressBackground.setVisibility(View.GONE);
        mProgressSpinnerWebView.setVisibility(View.GONE);
        mViewNoInternet.setVisibility(View.VISIBLE);
        // The reader card button stays hidden when the library does not enable reader cards.
        findViewById(R.id.btnReaderCardNoInternet).setVisibility(!mCurrentLibrary.getSettings().isReaderCardEnabled() ? View.INVISIBLE : View.VISIBLE);
        mWebViewMain.setVisibility(View.INVISIBLE);
    }

    /**
     * shows maintenance or offline status view
     */
    private void showViewMaintenanceOrOffline(boolean isOffline) {
        mProgressBackground.setVisibility(View.GONE);
        mProgressSpinnerWebView.setVisibility(View.GONE);
        RelativeLayout maintenanceOrOfflineView = findViewById(R.id.rlMaintenanceOrOffline);

        if (maintenanceOrOfflineView != null) {
            maintenanceOrOfflineView.setVisibility(View.VISIBLE);
            TextView tv = findViewById(R.id.tvMaintenanceOrOffline);
            tv.setText(isOffline ? getText(R.string.der_gew_nschte_webopac_ist_offline_bitte_kontaktieren_sie_ihre_bibliothek_aus_sicherheitsgr_nden_werden_sie_abgemeldet) : getText(R.string.der_gew_nschte_webopac_ist_vor_bergehend_nicht_erreichbar_bitte_versuchen_sie_es_sp_ter_erneut_aus_sicherheitsgr_nden_werden_sie_abgemeldet));
        }

        mWebViewMain.setVisibility(View.INVISIBLE);
    }

    /**
     * hide any error view from internet and maintenance error
     * @see #showViewNoInternet()
     * @see #showViewMaintenanceOrOffline(boolean)
     */
    private void hideViewsNoInternetOrMaintenanceOrOffline() {
        // While the last page reported a 403 or 503, this returns early and keeps the maintenance
        // view up. onPageStarted calls this before it clears mLastHttpError, so the first page
        // started after such an error still leaves the view visible. Only a later call hides it.
        if (mLastHttpError != null) {
            return;
        }
        mViewNoInternet.setVisibility(View.GONE);
        mWebViewMain.setVisibility(View.VISIBLE);
        RelativeLayout maintenanceOrOfflineView = findViewById(R.id.rlMaintenanceOrOffline);
        if (maintenanceOrOfflineView != null) {
            maintenanceOrOfflineView.setVisibility(View.GONE);
        }
    }

    /**
     * changes current logged in user password on this phone
     * @param newPassword
     * @param oldPassword
     */
    private void changePassword(String newPassword, String oldPassword, boolean initialChange) {
        // dots are removed from the old password before it is inserted into the web opac
        oldPassword = oldPassword.replace(".", "");

        // Save new password in current user.
        mCurrentUser.setPassword(newPassword);
        mSettings.setCurrentUser(mCurrentUser);

        // Replace old password by new one in settings.
        if (mSettings.isLibraryInBundleList(mCurrentLibrary)) {
            List<BALibraryUserBundle> bundles = mSettings.getLibraryUserBundleList(mCurrentLibrary.getId());
            for (BALibraryUserBundle bundle : bundles) {
                // Only the first bundle with the same user id is replaced. Deleting and re-adding
                // it stores the new password in the saved login list.
                if (bundle.getUser().getUserId().equals(mCurrentUser.getUserId())) {
                    mSettings.deleteLibraryUserBundle(bundle.getLibrary(), bundle.getUser());
                    mSettings.addLibraryUserBundle(mCurrentLibrary, mCurrentUser);
                    break;
                }
            }
        }
        // The state decides which page counts as success. An initial change waits for the
        // post-login account URL; a later change waits for the settings page.
        setCurrentState(initialChange ? WEBVIEW_STATE_CHECKING_PASSWORD_CHANGE_INITIAL : WEBVIEW_STATE_CHECKING_PASSWORD_CHANGE);
        // Both passwords are escaped because they are placed inside a JavaScript string in a
        // javascript: URL.
        mWebViewMain.loadUrl(getString(R.string.jsInputPasswordChange, escapeJsString(oldPassword), escapeJsString(newPassword)));
    }

    /**
     * Escapes a value for use inside a JavaScript string literal of a javascript: URL.
     * @param value the value to escape
     * @return the escaped value
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                builder.append(c);
            } else {
                builder.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            }
        }
        return builder.toString();
    }

    /**
     * logoff (correctly)
     * @param onlyInternalState
     */
    private void logOff(boolean onlyInternalState) {
        // remove authentication
        mSettings.deleteCurrentUser();
        // Read back from settings rather than set to false.
        mIsUserLoggedIn = mSettings.isUserLoggedIn();
        mCurrentUser = null;

        // With onlyInternalState the WebView is not touched. The callers use this while a page is
        // already loading or being decided.
        if(!onlyInternalState) {
            // load logoff page
            mWebViewMain.loadUrl(mCurrentLibrary.getWebOpacUrl() + URL_SUFFIX_LOGOFF);
        }
    }

    /**
     * clear current settings and go back to activity to select a new library
     */
    private void switchLib() {
        mSettings.deleteCurrentUser();
        mSettings.deleteCurrentLibrary();
        // Set before finish() so that onPause skips saving a cookie for the deleted library.
        mLeavingSessionByUserInteraction = true;
        startActivity(new Intent(this, BAActivityRegister.class));
        finish();
    }

    /**
     * shows an error dialog for a failed web service request
     * @param resultObj the result from task
     */
    private void processWsErrorMessage(BAWebResult resultObj) {
        final BADialog dialog;
        String strDialogMessage;

        // WS_RESULT_ERROR gets the base text; any other failure code gets the default text.
        strDialogMessage = (resultObj.getMessageCode() == BAWebServiceClient.WS_RESULT_ERROR ? getResources().getString(R.string.dlgTextWsErrorBase) : getResources().getString(R.string.dlgTextWsErrorDefault));

        dialog = new BADialog(this, getString(R.string.dlgTitleWsError), strDialogMessage, "OK", "Diagnose");
        dialog.setPositiveButtonOnClick(v -> dialog.dismiss());
        // Diagnose replaces the text with the error message and keeps the dialog open.
        dialog.setNegativeButtonOnClick(v -> dialog.setText("Fehlerdiagnose:\n" + resultObj.getErrorMessage()));
        if (mActivityWeakReference.get() != null && !mActivityWeakReference.get().isFinishing()) {
            dialog.show();
        }
    }

    /**
     * If Web service login result was successful but the user status does not allow login
     * @param status
     * @see Integer
     */
    private void processLoginErrorMessage(int status, String errorMsg) {
        final BADialog dialog;
        String strDialogMessage;

        // -2 and -1 show the wrong-credentials text with the server's message, 0 shows its own
        // text, and every other status shows the default.
        switch (status) {
            case -2:
            case -1:
                strDialogMessage = getResources().getString(R.string.dlgTextAuthErrorWrongAuth) + "\n" + errorMsg + "\n \n" + getResources().getString(R.string.dlgTextAuthErrorWrongAuthNotice);
                break;
            case 0:
                strDialogMessage = getResources().getString(R.string.dlgTextAuthErrorDroppedOut);
                break;
            default:
                strDialogMessage = getResources().getString(R.string.dlgTextAuthErrorDefault);
        }

        dialog = new BADialog(this, getString(R.string.dlgTitleWsError), strDialogMessage, "OK", null);
        dialog.setPositiveButtonOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (mActivityWeakReference.get() != null && !mActivityWeakReference.get().isFinishing()) {
            dialog.show();
        }
    }

    /**
     * checks, if a url is in web offline state or web service is in maintenance
     * @param url the URL to be checked
     * @return boolean if offline or under maintenance or not.
     */
    private boolean checkMaintenanceOrOffline(String url) {
        // "offline.aspx" shows the offline text and "service/message.aspx" the maintenance text.
        // In both cases the user is logged off internally and the URL is not loaded.
        if (url.contains("offline.aspx") || url.contains("service/message.aspx")) {
            // Assigned directly, so mPreviousState keeps the state that was interrupted.
            mCurrentState = WEBVIEW_STATE_IDLE;
            this.logOff(true);
            setLoadingViewActive(false);
            showViewMaintenanceOrOffline(url.contains("offline.aspx"));
            return true;
        }

        return false;
    }

    /**
     * passes URL to default browser
     * @param urlToLoad
     */
    private void openUrlInSeparateBrowser(String urlToLoad) {

        if (!urlToLoad.startsWith("http://") && !urlToLoad.startsWith("https://"))
            urlToLoad = "http://" + urlToLoad;

        Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad));
        try {
            startActivity(intentBrowser);
        } catch (Exception exception) {
            Toast.makeText(BAActivityWebView.this, "Browser konnte nicht geöffnet werden: Bitte überprüfen Sie, ob auf Ihrem Gerät ein Browser installiert ist.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks if the URL contains keywords for URLs that stay in the web view
     * @param url
     * @return boolean if has keywords or not
     */
    private boolean hasUrlKeyWordsForStayingInWebView(String url) {
        for (String keyword : BAConstants.KEY_WORDS_FOR_STAYING_IN_WEBVIEW) {
            if (url.contains(keyword)) {
                return true;
            }
        }

        // non-mobile pages of the library's web opac also stay in the web view
        String baseDomain = mCurrentLibrary.getWebOpacUrl().replace("/mobile", "");
        // baseDomain removes "/mobile" from the web OPAC URL, so "<opac>/mobile" gives "<opac>".
        // Non-mobile pages of the same OPAC therefore stay in the WebView.
        if (!url.contains(URL_SUFFIX_INDEX_MOBILE) && url.contains(baseDomain)) {
            return true;
        }

        return false;
    }

    /**
     * calls home url at beginning
     */
    private void InitializeFirstRequest() {
        // Request reset password first
        if (getIntent().getBooleanExtra(AResultsExtraIsPasswordResetRequired, false)) {
            // Password reset takes precedence over registration, and both take precedence over the
            // login or home page.
            mWebViewMain.loadUrl(mCurrentLibrary.getWebOpacUrl() + URL_SUFFIX_PASSWORD_RESET);
        }else if (getIntent().getBooleanExtra(AResultsExtraIsRegisterRequired, false)) {
            // Request register account
            mWebViewMain.loadUrl(mCurrentLibrary.getWebOpacUrl() + URL_SUFFIX_REGISTER);
        }else{
            // default case to start also after the user has registered or reseted password
            if (mIsUserLoggedIn) {
                // Login at first
                setCurrentState(WEBVIEW_STATE_AUTHENTICATING);
                // AUTHENTICATING makes postProcessOnPageFinished fill the stored credentials into
                // the login form.
                mWebViewMain.loadUrl(mCurrentLibrary.getWebOpacUrl() + URL_SUFFIX_LOGIN);
            } else {
                // Calls home url at beginning
                mWebViewMain.loadUrl(mCurrentLibrary.getWebOpacUrl());
            }
        }
    }

    /**
     * Gets the URL of the current history entry, or an empty string if there is no earlier entry
     * @return
     */
    private String GetLastUrlFromWebView() {
        String url;

        WebBackForwardList history = mWebViewMain.copyBackForwardList();
        // At index 0 an empty string is returned, so onBackPressed never treats the first history
        // entry as a details page.
        if (history.getCurrentIndex() > 0) {
            url = history.getItemAtIndex(history.getCurrentIndex()).getUrl();
        } else {
            url = "";
        }

        return url;
    }

    /**
     * Checks, if the mobile version is at least or more than the service version. This works only if all numbers are in position of their content, if not, this check fails.
     * @param libMobileVersion
     * @return
     */
    public static boolean isMinimumVersionValid(String libMobileVersion) {
        // Fixed reference version. Parts are compared numerically from left to right. "4.8" passes
        // because 8 > 7 ends the loop, "4.6.9" fails because 6 < 7, and "4.7" passes because the
        // loop stops after the shorter list. A part that is not a number makes Integer.parseInt
        // throw NumberFormatException.
        String match = "4.7.3";
        String[] v1 = libMobileVersion.split("\\.");
        String[] v2 = match.split("\\.");
        int i = 0;
        for (; i < v1.length && i < v2.length; i++) {
            int a = Integer.parseInt(v1[i]);
            int b = Integer.parseInt(v2[i]);
            if (a < b) {
                return false;
            }
            if (a > b) {
                break;
            }
        }
        return true;
    }

    // *********************************************************************************************
    //region Handler
    // *********************************************************************************************

    /**
     * Handles the message from web service.
     */
    private class WebServiceResultHandler extends Handler {
        /**
         * Created in onCreate on the main thread, so every web service and JavaScript interface
         * result is handled on the UI thread. Branches that need msg.obj return when it is null.
         */
        @Override
        public void handleMessage(Message msg) {
            BALibrarySettings resultSettings;

            if (msg == null) {
                return;
            }

            switch (msg.what) {
                // library search finished
                case BAActivityResults.WS_MESSAGE_RESULT_LIB_LIST:
                    if (msg.obj == null) {
                        return;
                    }

                    Pair<ArrayList<BALibrary>, BAWebResult> objLibraryListResult = (Pair<ArrayList<BALibrary>, BAWebResult>) msg.obj;
                    if (objLibraryListResult.second == null || objLibraryListResult.second.getMessageCode() != BAWebServiceClient.WS_RESULT_SUCCESS) {
                        return;
                    }

                    if (objLibraryListResult.first == null || objLibraryListResult.first.isEmpty()) {
                        return;
                    }

                    BALibrary newLibrary = null;
                    for (BALibrary lib : objLibraryListResult.first) {
                        // Matching is by library id against the stored current library. If the
                        // list does not contain it, nothing changes.
                        if (lib.getId() == mSettings.getCurrentLibrary().getId()) {
                            newLibrary = lib;
                            break;
                        }
                    }

                    if (newLibrary == null) {
                        return;
                    }

                    // check if web opac URL has changed
                    if (!newLibrary.getWebOpacUrl().equals(mSettings.getCurrentLibrary().getWebOpacUrl())) {
                        // inflict change of library
                        BALibrary backupLib = mSettings.getCurrentLibrary();
                        // The old library is kept so the saved login bundles can be rewritten from
                        // it to the new data before the user is asked to reload.
                        mSettings.updateCurrentLibrary(newLibrary);
                        mSettings.updateSingleLibraryDataOnUserLibraryBundles(backupLib, newLibrary);
                        showDialogLibraryDataChanged();
                        mCurrentLibrary = mSettings.getCurrentLibrary();
                    }
                    break;
                // login finished
                case BAActivityResults.WS_MESSAGE_RESULT_USER_AUTH:
                    if (msg.obj == null) {
                        return;
                    }

                    Pair<BAUser, BAWebResult> resultPairLogin = (Pair<BAUser, BAWebResult>) msg.obj;

                    // The progress dialog from startAuthenticationProcess is closed before the
                    // result is evaluated, whatever the outcome.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    // Statuses 1, 3 and -3 count as a successful login. Any other status goes to
                    // the login error dialog with the server's message.
                    if (resultPairLogin.second.getMessageCode() == BAWebServiceClient.WS_RESULT_SUCCESS) {
                        // process successful auth
                        if (resultPairLogin.first.getStatus() == 1 || resultPairLogin.first.getStatus() == 3 || resultPairLogin.first.getStatus() == -3) {
                            processSuccessfulAuth(resultPairLogin.first);
                        } else {
                            processLoginErrorMessage(resultPairLogin.first.getStatus(), resultPairLogin.first.getErrorMsg());
                        }
                    } else {
                        processWsErrorMessage(resultPairLogin.second);
                    }
                    break;
                // version update required
                case BAActivityResults.WS_MESSAGE_RESULT_VERSION_UPDATE:
                    if (msg.obj == null) {
                        return;
                    }
                    showDialogVersionUpdate((BAVersionRequestResult) msg.obj);
                    break;
                // library settings finished
                case BAActivityResults.WS_MESSAGE_RESULT_LIBRARY_SETTINGS:
                    // A library settings result also closes the authentication progress dialog.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    if (msg.obj == null) {
                        return;
                    }

                    Pair<BALibrarySettings, BAWebResult> resultPair = (Pair<BALibrarySettings, BAWebResult>) msg.obj;

                    resultSettings = new BALibrarySettings();
                    // On failure, the library gets a freshly constructed BALibrarySettings instead
                    // of keeping its previous values, so the drawer and dialogs read that object's
                    // defaults.
                    if (resultPair.second.getMessageCode() == BAWebServiceClient.WS_RESULT_SUCCESS) {
                        resultSettings = resultPair.first;
                    }
                    mCurrentLibrary.setSettings(resultSettings);
                    break;
                // login required
                case BAWebJavaScriptInterface.WEB_JAVA_INTERFACE_MESSAGE_ON_LOGIN:
                    onLogin(true);
                    break;
                // payment started
                case BAWebJavaScriptInterface.WEB_JAVA_INTERFACE_MESSAGE_ON_START_PAYMENT:
                    onStartPayment();
                    break;
                // self checkout via camera
                case BAWebJavaScriptInterface.WEB_JAVA_INTERFACE_ON_MEDIA_SCAN_CAMERA:
                    onMediaScanCheckoutCamera();
                    break;
                // self checkout via RFID
                case BAWebJavaScriptInterface.WEB_JAVA_INTERFACE_ON_MEDIA_SCAN_RFID:
                    onMediaScanCheckoutRfid();
                    break;
                // checkout succeeded, media has to be unlocked
                case BAWebJavaScriptInterface.WEB_JAVA_INTERFACE_ON_CHECKOUT_SUCCESS:
                    if (msg.obj == null) {
                        return;
                    }
                    Pair<String, String> checkoutResultPair = (Pair<String, String>) msg.obj;
                    onCheckoutSuccess(checkoutResultPair.first, checkoutResultPair.second);
                    break;
                default:
                    break;
            }
        }
    }

    //endregion
}
