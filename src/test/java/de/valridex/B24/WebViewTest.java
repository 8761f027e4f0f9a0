/*
 * Runs the WebOPAC session in the web view. The test takes the page's part: it reports page loads
 * to the WebViewClient the activity registered, follows links through shouldOverrideUrlLoading,
 * and calls the JavaScript interface the activity added. Each test stores a library and optionally
 * a user, then opens the activity through open(), which fills the fields the helpers share. The
 * checks read the shadow's last loaded URL, the activities started for a result, the dialogs and
 * the stored settings. Script logins, redirects after login, password changes, cookies, downloads,
 * error notices and drawer actions are checked this way.
 */
package de.valridex.B24;

import static de.valridex.B24.TestSupport.MUSTERSTADT;
import static de.valridex.B24.TestSupport.MUSTERSTADT_OPAC;
import static de.valridex.B24.TestSupport.clickPositive;
import static de.valridex.B24.TestSupport.dialog;
import static de.valridex.B24.TestSupport.text;
import static de.valridex.B24.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Date;

/**
 * J9, J10, J15, J16, J18: the WebOPAC session in the web view. The test plays the page's part:
 * it reports loaded pages to the activity's WebViewClient and calls the page's JavaScript interface.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /**
     * The web view loads this page first when a user is stored. Each time it is reported as loaded
     * while a login is due, the login script runs.
     */
    private static final String LOGIN_PAGE = MUSTERSTADT_OPAC + "/user/login.aspx";
    /**
     * A page reached after the login script. Reporting it ends the login, and the web view moves
     * on to the home page or to a page that was waiting.
     */
    private static final String ACCOUNT_AFTER_LOGIN = MUSTERSTADT_OPAC + "/user/account.aspx?data=abc";

    /**
     * Reads and writes the same stored settings as the activity, so the test can check what the
     * activity saved.
     */
    private final BASettings mSettings = new BASettings(RuntimeEnvironment.getApplication());
    /**
     * The five fields below are set together by open(). A second open() replaces them, so the
     * helpers always act on the newest activity.
     */
    private ActivityController<BAActivityWebView> mController;
    private BAActivityWebView mActivity;
    private WebView mWeb;
    private ShadowWebView mShadow;
    private WebViewClient mClient;

    /**
     * JUnit builds a new instance for each test, so every test starts the vendor server and sets
     * the splash screen's static isUpdateVersionInfoShown flag to true first.
     */
    public WebViewTest() {
        TestSupport.vendor();
        BAActivitySplashScreen.isUpdateVersionInfoShown = true;
    }

    @After
    public void finishBackgroundTasks() {
        // Resets the static flag, because it outlives this instance and would otherwise carry over
        // into the next test class.
        BAActivitySplashScreen.isUpdateVersionInfoShown = false;
        TestSupport.finishBackgroundTasks();
    }

    /** Opens the web view on the stored library (and user) and waits for its start requests. */
    private void open(BALibrary library, BAUser user) {
        mController = TestSupport.openWebView(library, user);
        mActivity = mController.get();
        mWeb = mActivity.findViewById(R.id.webViewMain);
        mShadow = shadowOf(mWeb);
        // The client is the one the activity registered during setup. The helpers call it directly
        // to act as the page.
        mClient = mShadow.getWebViewClient();
    }

    /** The page at the URL has loaded. */
    private void loaded(String url) {
        // Only records the page in history and calls the callbacks. It never changes
        // getLastLoadedUrl, which reflects loadUrl calls made by the app alone.
        mShadow.pushEntryToHistory(url);
        mClient.onPageStarted(mWeb, url, null);
        // Started comes before finished, as in a real load. Idling the main looper then runs
        // anything the activity posted before the test asserts.
        mClient.onPageFinished(mWeb, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A link on the page is followed; returns whether the app took it out of the web view. */
    private boolean follow(String url) {
        // True means the app handled the URL itself, for instance by starting another activity.
        // False means the web view would load it, so the load is acted out.
        boolean leaves = mClient.shouldOverrideUrlLoading(mWeb, url);
        if (!leaves) {
            loaded(url);
        }
        return leaves;
    }

    private void menu(int itemId) {
        TestSupport.menu(mActivity, itemId);
    }

    private Intent started() {
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private BAWebJavaScriptInterface page() {
        // The interface is looked up under the name the activity registered and cast to the app's
        // interface type.
        return (BAWebJavaScriptInterface) mShadow.getJavascriptInterface("B24AppJavascriptInterface");
    }

    @Test
    public void storedUserIsLoggedInByScriptThenHome() {
        open(MUSTERSTADT, TestSupport.erika());
        // With a stored user, the first request goes to the login page and not to the root.
        assertEquals(LOGIN_PAGE, mShadow.getLastLoadedUrl());

        loaded(LOGIN_PAGE);
        // The login page's load makes the activity load the jsInputLoginNamePassword script,
        // filled in with the stored user name and password.
        assertEquals(mActivity.getString(R.string.jsInputLoginNamePassword, "leser1", "geheim1"), mShadow.getLastLoadedUrl());
        loaded(ACCOUNT_AFTER_LOGIN);
        assertEquals(MUSTERSTADT_OPAC, mShadow.getLastLoadedUrl());
    }

    @Test
    public void drawerShowsItemsByLoginStateAndLibrarySettings() {
        open(MUSTERSTADT, null);
        // A null view opens the drawer. Idling lets the menu update its items before their
        // visibility is read.
        mActivity.onMovFabPressed(null);
        shadowOf(Looper.getMainLooper()).idle();
        Menu items = ((NavigationView) mActivity.findViewById(R.id.drawer_navigation_view_main)).getMenu();
        assertTrue(items.findItem(R.id.menuSignUp).isVisible());
        assertFalse(items.findItem(R.id.menuSignOut).isVisible());
        assertFalse(items.findItem(R.id.menuSelfCheckoutScan).isVisible());
        assertTrue(items.findItem(R.id.menuReaderCard).isVisible());

        // The first activity runs through pause, stop and destroy before a second one opens with a
        // stored user.
        mController.pause().stop().destroy();
        open(MUSTERSTADT, TestSupport.erika());
        mActivity.onMovFabPressed(null);
        shadowOf(Looper.getMainLooper()).idle();
        items = ((NavigationView) mActivity.findViewById(R.id.drawer_navigation_view_main)).getMenu();
        assertFalse(items.findItem(R.id.menuSignUp).isVisible());
        assertTrue(items.findItem(R.id.menuSignOut).isVisible());
        assertTrue(items.findItem(R.id.menuReaderAccount).isVisible());
        assertTrue(items.findItem(R.id.menuSelfCheckoutScan).isVisible());
        View header = ((NavigationView) mActivity.findViewById(R.id.drawer_navigation_view_main)).getHeaderView(0);
        // The drawer header shows "Konto: " followed by the stored reader id.
        assertEquals("Konto: M0001", ((TextView) header.findViewById(R.id.tvUserId)).getText().toString());
        assertEquals("Stadtbibliothek Musterstadt", ((TextView) header.findViewById(R.id.tvBibName)).getText().toString());
    }

    @Test
    public void loginFromTheDrawerAuthenticatesAndOffersToKeepIt() {
        open(MUSTERSTADT, null);
        // Picking sign-up starts the login screen for a result. logIn() answers it, and the
        // authentication follows.
        menu(R.id.menuSignUp);
        logIn();
        BADialog keep = dialog();
        assertEquals(mActivity.getString(R.string.dlgTextStayLoggedIn), text(keep));
        clickPositive(keep);

        // Accepting the dialog stores the user and exactly one library-and-user bundle, and the
        // login page is then loaded.
        assertEquals("M0001", mSettings.getCurrentUser().getUserId());
        assertEquals(1, mSettings.getLibraryUserBundleListCount());
        assertEquals(LOGIN_PAGE, mShadow.getLastLoadedUrl());
    }

    /** Answers the login screen the web view started with Erika's credentials. */
    private void logIn() {
        // The pending request is consumed here, so a second call would see the next request and
        // not this one.
        Intent loginRequest = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(BAActivityLogin.class.getName(), loginRequest.getComponent().getClassName());
        Intent credentials = new Intent().putExtra(BAActivityLogin.EXTRA_USERNAME, "leser1").putExtra(BAActivityLogin.EXTRA_PASSWORD, "geheim1");
        // Delivers RESULT_OK with the credentials, just as the login screen would return them.
        shadowOf(mActivity).receiveResult(loginRequest, Activity.RESULT_OK, credentials);
    }

    @Test
    public void reservationMetBeforeLoginIsLoadedAfterLogin() {
        open(MUSTERSTADT, null);
        // The reservation link is met while logged out. When the login page follows, the web view
        // loads the home page instead and keeps the reservation for later.
        follow(MUSTERSTADT_OPAC + "/user/reservate.aspx?id=7");
        follow(LOGIN_PAGE);
        assertEquals(MUSTERSTADT_OPAC, mShadow.getLastLoadedUrl());
        logIn();
        // Declines staying logged in. The reservation must still be reached after the script
        // login.
        TestSupport.clickNegative(dialog());

        loaded(LOGIN_PAGE);
        loaded(ACCOUNT_AFTER_LOGIN);
        // After the login page and the account page load, the web view goes to the reservation
        // page it kept.
        assertEquals(MUSTERSTADT_OPAC + "/user/reservate.aspx?id=7", mShadow.getLastLoadedUrl());
    }

    @Test
    public void drawerNavigatesHomeAccountReloadAndLogsOff() {
        open(MUSTERSTADT, TestSupport.erika());
        menu(R.id.menuHome);
        assertEquals(MUSTERSTADT_OPAC, mShadow.getLastLoadedUrl());
        menu(R.id.menuReaderAccount);
        assertEquals(MUSTERSTADT_OPAC + "/mobile/user/account.aspx", mShadow.getLastLoadedUrl());
        // The reload count is read before the click, so reloads done during setup do not affect
        // the check.
        int reloads = mShadow.getReloadInvocations();
        mActivity.onReloadButtonClicked(null);
        assertEquals(reloads + 1, mShadow.getReloadInvocations());

        menu(R.id.menuSignOut);
        clickPositive(dialog());
        // After the sign-out is confirmed, the logout page loads and the stored user is removed.
        assertEquals(MUSTERSTADT_OPAC + "/user/logout.aspx", mShadow.getLastLoadedUrl());
        assertFalse(mSettings.isUserLoggedIn());
        assertNull(mSettings.getCurrentUser());
    }

    @Test
    public void switchingLibraryOrAccountLeavesTheSession() {
        open(MUSTERSTADT, TestSupport.erika());
        menu(R.id.menuSwitchAccount);
        Intent list = started();
        assertEquals(BAActivityBundleList.class.getName(), list.getComponent().getClassName());
        // The bundle list is told it was opened from the web view through the "aBListParent"
        // extra.
        assertEquals(BAActivityBundleList.BUNDLE_LIST_PARENT_TYPE_WEBVIEW, list.getIntExtra("aBListParent", 0));

        // Opens a fresh activity, because started() has already consumed the intent of the first
        // one.
        open(MUSTERSTADT, TestSupport.erika());
        menu(R.id.menuSwitchBib);
        clickPositive(dialog());
        assertEquals(BAActivityRegister.class.getName(), started().getComponent().getClassName());
        // Switching the library clears both the stored library and the login before the register
        // screen starts.
        assertFalse(mSettings.isLibrarySet());
        assertFalse(mSettings.isUserLoggedIn());
    }

    @Test
    public void backOnTheFirstPageAsksBeforeLeaving() {
        open(MUSTERSTADT, null);
        // No page has been reported as loaded, so back is pressed on the first page and a
        // confirmation is asked for.
        mActivity.onBackPressed();
        BADialog leave = dialog();
        assertEquals("Wollen Sie die App wirklich verlassen?", text(leave));
        clickPositive(leave);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void linksStayOrOpenInBrowserOrMail() {
        open(MUSTERSTADT, null);
        // WebOPAC pages, mobile or not, stay in the web view. Other hosts and mailto links leave
        // it through an intent that carries the URL.
        assertFalse(follow(MUSTERSTADT_OPAC + "/mobile/search.aspx?q=x"));
        assertFalse(follow(MUSTERSTADT_OPAC + "/index.aspx"));

        assertTrue(follow("https://www.example.org/about"));
        assertEquals("https://www.example.org/about", started().getDataString());
        assertTrue(follow("mailto:info@musterstadt.example"));
        assertEquals("mailto:info@musterstadt.example", started().getDataString());

        // The divibib page stays, but the web view loads its /mobile/ form.
        assertFalse(follow(MUSTERSTADT_OPAC + "/user/divibib.aspx"));
        assertEquals(MUSTERSTADT_OPAC + "/mobile/user/divibib.aspx", mShadow.getLastLoadedUrl());
        assertTrue(follow("https://onleihe.example/musterstadt"));
        assertEquals("https://onleihe.example/musterstadt", started().getDataString());
    }

    @Test
    public void paymentPagesStayUntilTheWebOpacComesBack() {
        open(MUSTERSTADT, null);
        // Payment mode: a page on a foreign host stays inside until a WebOPAC page loads. After
        // that, the same payment URL leaves the web view again.
        page().onStartPayment();
        assertFalse(follow("https://pay.example.net/checkout"));
        assertFalse(follow(MUSTERSTADT_OPAC + "/user/fees.aspx"));
        assertTrue(follow("https://pay.example.net/checkout"));
    }

    @Test
    public void offlineMaintenanceAndHttpErrorsShowTheNoticeAndLogOff() {
        open(MUSTERSTADT, TestSupport.erika());
        // The offline page is taken out of the web view. The notice view shows the offline text,
        // and the user is logged off.
        assertTrue(follow(MUSTERSTADT_OPAC + "/offline.aspx"));
        assertEquals(mActivity.getString(R.string.der_gew_nschte_webopac_ist_offline_bitte_kontaktieren_sie_ihre_bibliothek_aus_sicherheitsgr_nden_werden_sie_abgemeldet),
                ((TextView) mActivity.findViewById(R.id.tvMaintenanceOrOffline)).getText().toString());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.rlMaintenanceOrOffline).getVisibility());
        assertFalse(mSettings.isUserLoggedIn());

        // Loading the WebOPAC root hides the notice again.
        loaded(MUSTERSTADT_OPAC);
        assertEquals(View.GONE, mActivity.findViewById(R.id.rlMaintenanceOrOffline).getVisibility());
        // Only the response is given; the request is null. The assertions check that a 503 shows
        // the notice with text containing "vorübergehend".
        mClient.onReceivedHttpError(mWeb, null, new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.rlMaintenanceOrOffline).getVisibility());
        assertTrue(((TextView) mActivity.findViewById(R.id.tvMaintenanceOrOffline)).getText().toString().contains("vorübergehend"));
    }

    @Test
    public void lostConnectionShowsTheNoInternetViewWhichRetries() {
        open(MUSTERSTADT, null);
        loaded(MUSTERSTADT_OPAC + "/search.aspx");
        // A connection error shows the no-internet view together with the reader-card button.
        mClient.onReceivedError(mWeb, null, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_INTERNET_DISCONNECTED";
            }
        });
        View noInternet = mActivity.findViewById(R.id.rlNoInternet);
        assertEquals(View.VISIBLE, noInternet.getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.btnReaderCardNoInternet).getVisibility());

        // The click loads the page last reported as loaded, because loaded() itself never set the
        // last loaded URL.
        noInternet.performClick();
        assertEquals(MUSTERSTADT_OPAC + "/search.aspx", shadowOf((WebView) mActivity.findViewById(R.id.webViewMain)).getLastLoadedUrl());
    }

    @Test
    public void pagesRefusePlainHttpContentAndBadCertificates() {
        open(MUSTERSTADT, null);
        // Page content over plain http is never allowed.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mWeb.getSettings().getMixedContentMode());
        // An array, so the anonymous handler can record the call from inside a field the compiler
        // allows it to write.
        boolean[] cancelled = {false};
        mClient.onReceivedSslError(mWeb, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("opac", "unknown", new Date(), new Date()), MUSTERSTADT_OPAC));
        // The test passes only if the activity cancels the load when the certificate is not
        // trusted.
        assertTrue(cancelled[0]);
    }

    @Test
    public void downloadGoesToTheDownloadManagerWithCookieAndName() {
        open(MUSTERSTADT, null);
        String file = MUSTERSTADT_OPAC + "/documents/konto.pdf";
        // A session cookie for the file's URL, which the download request must carry.
        CookieManager.getInstance().setCookie(file, "session=42");
        // The app's DownloadListener gets a content disposition naming the file "konto.pdf" and a
        // length of 100.
        mShadow.getDownloadListener().onDownloadStart(file, "agent", "attachment; filename=\"konto.pdf\"", "application/pdf", 100);

        DownloadManager downloads = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("konto.pdf", shadowOf(request).getTitle().toString());
        // The request has a "cookie" header whose value is CookieManager's full cookie string for
        // that URL.
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("cookie", CookieManager.getInstance().getCookie(file))));
        assertTrue(CookieManager.getInstance().getCookie(file).contains("session=42"));
    }

    @Test
    public void cookiesAreKeptPerLibraryAcrossVisits() {
        open(MUSTERSTADT, null);
        // Three cookies for the library. Only the session id should not be kept.
        CookieManager.getInstance().setCookie(MUSTERSTADT_OPAC, "merkliste=12");
        CookieManager.getInstance().setCookie(MUSTERSTADT_OPAC, "ASP.NET_SessionId=x");
        CookieManager.getInstance().setCookie(MUSTERSTADT_OPAC, "opacLang=de");
        mController.pause().stop().destroy();
        // Destroying the activity stores the cookies under library id "101" as "name=value; "
        // pairs, with ASP.NET_SessionId left out.
        assertEquals("merkliste=12; opacLang=de; ", mSettings.getCookieForLibrary("101"));

        // Clears every cookie, so the next open() must restore them from the stored copy.
        CookieManager.getInstance().removeAllCookies(null);
        open(MUSTERSTADT, null);
        assertTrue(CookieManager.getInstance().getCookie(MUSTERSTADT_OPAC).contains("merkliste=12"));
        assertTrue(CookieManager.getInstance().getCookie(MUSTERSTADT_OPAC).contains("opacLang=de"));
        assertFalse(CookieManager.getInstance().getCookie(MUSTERSTADT_OPAC).contains("ASP.NET"));
    }

    @Test
    public void passwordChangeAfterLoginStoresTheNewPasswordAndFillsTheForm() {
        open(MUSTERSTADT, TestSupport.erika());
        // A saved bundle for the same user, so the new password can be checked there as well.
        mSettings.addLibraryUserBundle(MUSTERSTADT, TestSupport.erika());
        loaded(LOGIN_PAGE);
        loaded(MUSTERSTADT_OPAC + "/user/settings.aspx");
        // Answers the HTML request made on the settings page. A page containing "Passwort
        // wiederholen" starts a password change.
        mShadow.getLastEvaluatedJavascriptCallback().onReceiveValue("<body><label>Passwort wiederholen</label></body>");
        BADialog info = dialog();
        assertEquals(mActivity.getString(R.string.dlgPasswordChangeText), text(info));
        clickPositive(info);

        Intent change = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(BAActivityPasswordChange.class.getName(), change.getComponent().getClassName());
        // Logged in, the change follows an info dialog and cannot be cancelled.
        assertFalse(change.getBooleanExtra(BAActivityPasswordChange.EXTRA_IS_CANCEL_ENABLED, true));
        Intent result = new Intent().putExtra(BAActivityPasswordChange.EXTRA_NEW_PASSWORD, "neu123")
                .putExtra(BAActivityPasswordChange.EXTRA_IS_CANCEL_ENABLED, false);
        shadowOf(mActivity).receiveResult(change, Activity.RESULT_OK, result);

        // The page gets the jsInputPasswordChange script with the old and new password. Both the
        // stored user and the saved bundle take the new one.
        assertEquals(mActivity.getString(R.string.jsInputPasswordChange, "geheim1", "neu123"), mShadow.getLastLoadedUrl());
        assertEquals("neu123", mSettings.getCurrentUser().getPassword());
        assertEquals("neu123", mSettings.getLibraryUserBundleList(101).get(0).getUser().getPassword());
        loaded(ACCOUNT_AFTER_LOGIN);
        assertEquals("Ihr Passwort wurde geändert!", ShadowToast.getTextOfLatestToast());
        // The next account page shows a toast and is then replaced by the mobile account page.
        assertEquals(MUSTERSTADT_OPAC + "/mobile/user/account.aspx", mShadow.getLastLoadedUrl());
    }

    @Test
    public void optionalPasswordChangeFromTheSettingsPageCanBeCancelled() {
        open(MUSTERSTADT, null);
        loaded(MUSTERSTADT_OPAC + "/user/settings.aspx");
        // With no user, the same page text opens the change screen directly with cancel enabled,
        // without the info dialog.
        mShadow.getLastEvaluatedJavascriptCallback().onReceiveValue("<body>Passwort wiederholen</body>");
        Intent change = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertTrue(change.getBooleanExtra(BAActivityPasswordChange.EXTRA_IS_CANCEL_ENABLED, false));

        ActivityController<BAActivityPasswordChange> changeScreen = Robolectric.buildActivity(BAActivityPasswordChange.class, change).setup();
        BAActivityPasswordChange screen = changeScreen.get();
        screen.findViewById(R.id.btnPwdChgNegative).performClick();
        changeScreen.pause();
        // Returns the result code and intent that the real change screen set when cancel was
        // pressed.
        shadowOf(mActivity).receiveResult(change, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(MUSTERSTADT_OPAC + "/mobile/user/account.aspx", mShadow.getLastLoadedUrl());
    }

    @Test
    public void changedWebOpacUrlUpdatesTheLibraryAndSavedLoginsAndReloads() {
        // The same library id, 101, but stored with an older WebOPAC URL.
        BALibrary moved = TestSupport.library(101, "Stadtbibliothek Musterstadt", "Musterstadt", "https://opac-alt.musterstadt.example/webopac");
        mSettings.addLibraryUserBundle(moved, TestSupport.erika());
        open(moved, null);

        BADialog reload = dialog();
        assertEquals(mActivity.getString(R.string.dlgTextNewLibData), text(reload));
        // After the start requests, both the current library and the saved bundle hold
        // MUSTERSTADT_OPAC. Confirming the dialog then loads it.
        assertEquals(MUSTERSTADT_OPAC, mSettings.getCurrentLibrary().getWebOpacUrl());
        assertEquals(MUSTERSTADT_OPAC, mSettings.getLibraryUserBundleList(101).get(0).getLibrary().getWebOpacUrl());
        clickPositive(reload);
        assertEquals(MUSTERSTADT_OPAC, mShadow.getLastLoadedUrl());
    }

    @Test
    public void pageCallbacksReachTheWebViewsHandler() {
        open(MUSTERSTADT, TestSupport.erika());
        // Each interface method stands for a call from the page's script. Its effect is read from
        // the activity started for a result or from the dialog shown.
        page().onLogin();
        Intent login = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertTrue(login.getBooleanExtra(BAActivityLogin.IS_FROM_JS_INTERFACE, false));

        page().onMediaScanCamera();
        Intent scan = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(BAActivityScanner.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("scanForCheckout", false));

        page().onMediaScanRfid();
        // The RFID scan shows a dialog with the title "NFC nicht verfügbar".
        assertEquals("NFC nicht verfügbar", ((TextView) dialog().findViewById(R.id.tvDialogTitle)).getText().toString());

        page().onCheckoutSuccess("M4711", "Der Titel");
        Intent unlock = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(BAActivityNfc.class.getName(), unlock.getComponent().getClassName());
        // A successful checkout opens the NFC screen to unlock the item, and passes its media
        // number and title.
        assertTrue(unlock.getBooleanExtra(BAActivityNfc.ExtraScanForUnlock, false));
        assertEquals("M4711", unlock.getStringExtra(BAActivityNfc.ExtraMediaNoForUnlock));
        assertEquals("Der Titel", unlock.getStringExtra(BAActivityNfc.ExtraMediaNameForUnlock));
    }
}
