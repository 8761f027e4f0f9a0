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
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import vendor.VendorServer;

/**
 * The rules the screens rest on: the WebOPAC version decides whether the name is asked for, values
 * put into page scripts are escaped, the web view's states after an authentication, the password
 * rules, and the version answer's message.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    private final VendorServer mVendor = TestSupport.vendor();

    @After
    public void restore() {
        mVendor.data.latestVersionCode = 144;
        mVendor.data.versionMessage = "";
        BAActivitySplashScreen.isUpdateVersionInfoShown = false;
        TestSupport.finishBackgroundTasks();
    }

    private static BAUser authenticate(String webOpacVersion) {
        List<Message> answers = new ArrayList<>();
        BAWebServiceClient client = new BAWebServiceClient(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(Message.obtain(msg));
            }
        });
        client.startAuthenticationResultTask(MUSTERSTADT_OPAC + "/mobile/index.aspx", "leser1", "geheim1", webOpacVersion);
        waitUntil("the authentication", () -> !answers.isEmpty());
        @SuppressWarnings("unchecked")
        Pair<BAUser, BAWebResult> answer = (Pair<BAUser, BAWebResult>) answers.get(0).obj;
        assertEquals(BAWebServiceClient.WS_RESULT_SUCCESS, answer.second.getMessageCode());
        return answer.first;
    }

    @Test
    public void personalNameIsAskedForFromWebOpacVersionFourSevenOne() {
        assertEquals("Erika Mustermann", authenticate("4.7.1.0").getPersonalName());
        assertEquals("Erika Mustermann", authenticate("4.10").getPersonalName());
        assertEquals("", authenticate("4.7.0.9").getPersonalName());
        assertEquals("M0001", authenticate("4.6").getUserId());
    }

    private BAActivityWebView openWebView(BAUser user) {
        BAActivitySplashScreen.isUpdateVersionInfoShown = true;
        return TestSupport.openWebView(MUSTERSTADT, user).get();
    }

    private static void loaded(BAActivityWebView activity, String url) {
        WebView web = activity.findViewById(R.id.webViewMain);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void credentialsAreEscapedForThePageScript() {
        BAActivityWebView web = openWebView(TestSupport.user("o'neil", "ge\"h äim", 3, "M0005", "", false));
        loaded(web, MUSTERSTADT_OPAC + "/user/login.aspx");
        assertEquals(web.getString(R.string.jsInputLoginNamePassword, "o\\u0027neil", "ge\\u0022h\\u0020\\u00e4im"),
                shadowOf((WebView) web.findViewById(R.id.webViewMain)).getLastLoadedUrl());
    }

    @Test
    public void loginPageAgainAfterTheScriptLogsOffAndAuthenticatesAnew() {
        BAActivityWebView web = openWebView(TestSupport.erika());
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.webViewMain));
        loaded(web, MUSTERSTADT_OPAC + "/user/login.aspx");
        loaded(web, MUSTERSTADT_OPAC + "/user/login.aspx");

        assertEquals(MUSTERSTADT_OPAC, page.getLastLoadedUrl());
        waitUntil("the new authentication", () -> new BASettings(web).isUserLoggedIn());
        assertEquals(web.getString(R.string.dlgTextStayLoggedIn), text(dialog()));
    }

    @Test
    public void loginPageThreeTimesWhileIdleOffersToSwitchTheLibrary() {
        BAActivityWebView web = openWebView(TestSupport.erika());
        loaded(web, MUSTERSTADT_OPAC);
        for (int i = 0; i < 3; i++) {
            loaded(web, MUSTERSTADT_OPAC + "/user/login.aspx");
        }
        assertEquals(web.getString(R.string.dlgTextSwitchBib), text(dialog()));
    }

    @Test
    public void newPasswordMustBeRepeatedAndThreeToTwentyLettersOrDigits() {
        BAActivityPasswordChange screen = Robolectric.buildActivity(BAActivityPasswordChange.class).setup().get();
        String[][] tries = {{"abc123", "abc124", "dlgPasswordChangeErrorTextNotSame"}, {"ab", "ab", "dlgPasswordChangeErrorTextWrongData"},
                {"abc-123", "abc-123", "dlgPasswordChangeErrorTextWrongData"}, {"a23456789012345678901", "a23456789012345678901", "dlgPasswordChangeErrorTextWrongData"}};
        for (String[] attempt : tries) {
            ((TextInputLayout) screen.findViewById(R.id.etPwdChgFirstPw)).getEditText().setText(attempt[0]);
            ((TextInputLayout) screen.findViewById(R.id.etPwdChgSecondPw)).getEditText().setText(attempt[1]);
            screen.findViewById(R.id.btnPwdChgPositive).performClick();
            BADialog error = dialog();
            assertEquals(screen.getString(screen.getResources().getIdentifier(attempt[2], "string", screen.getPackageName())), text(error));
            clickPositive(error);
            assertFalse(screen.isFinishing());
        }

        ((TextInputLayout) screen.findViewById(R.id.etPwdChgFirstPw)).getEditText().setText("Ähre2024");
        ((TextInputLayout) screen.findViewById(R.id.etPwdChgSecondPw)).getEditText().setText("Ähre2024");
        screen.findViewById(R.id.btnPwdChgPositive).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Ähre2024", shadowOf(screen).getResultIntent().getStringExtra(BAActivityPasswordChange.EXTRA_NEW_PASSWORD));
    }

    @Test
    public void versionAnswerAppendsItsMessageAndNoNewVersionShowsNothing() {
        Robolectric.buildActivity(BAActivityRegister.class).setup();
        TestSupport.finishBackgroundTasks();
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());

        mVendor.data.latestVersionCode = 150;
        mVendor.data.versionMessage = "Neu: Ausleihe per RFID";
        BAActivityRegister register = Robolectric.buildActivity(BAActivityRegister.class).setup().get();
        assertEquals(register.getString(R.string.dlgTextNewUpdateAvailable) + "\nNeu: Ausleihe per RFID", text(dialog()));
    }
}
