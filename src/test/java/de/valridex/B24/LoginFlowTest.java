/*
 * Robolectric tests of the way from a results list to a logged-in or anonymous web view, and of
 * the data BASettings holds afterwards. chooseLibrary starts the "Musterstadt" search, taps a row
 * and answers the login question, and it keeps the results controller in mResults. logIn fills in
 * the login screen that the results screen started for a result, then returns that result in
 * lifecycle order. logIn uses mResults, so chooseLibrary must run first in the same test.
 */
package de.valridex.B24;

import static de.valridex.B24.TestSupport.clickNegative;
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
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J7: choosing a library, its settings sync, the login screen and the authentication against the
 * vendor stand-in's WebOPAC.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * Reads and writes the same stored app settings that the activities use. Tests check them
     * after the flow or fill them beforehand.
     */
    private final BASettings mSettings = new BASettings(RuntimeEnvironment.getApplication());
    /**
     * Set by chooseLibrary, so logIn can pause and resume the same results screen. Null until
     * then.
     */
    private ActivityController<BAActivityResults> mResults;

    /**
     * JUnit creates a new instance for each test method, so this reset runs before every test and
     * a flag left set by another test cannot carry over.
     */
    public LoginFlowTest() {
        TestSupport.vendor();
        BAActivitySplashScreen.isUpdateVersionInfoShown = false;
    }

    /** Searches the city's libraries, taps the one at the position and answers the login question. */
    private BAActivityResults chooseLibrary(int position, boolean login) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BAActivityResults.class)
                .putExtra("SearchType", 100).putExtra("SearchTypeStringValue", "Musterstadt");
        mResults = Robolectric.buildActivity(BAActivityResults.class, intent).setup();
        BAActivityResults results = mResults.get();
        ListView list = results.findViewById(R.id.lvResults);
        // The city search returns two libraries. Position 0 is library 101 and position 1 the Nord
        // branch, as the tests below show.
        waitUntil("results", () -> list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(position);

        BADialog ask = dialog();
        assertEquals(results.getString(R.string.dlgTextAskForLogin), text(ask));
        if (login) {
            clickPositive(ask);
        } else {
            clickNegative(ask);
        }
        return results;
    }

    /**
     * Fills and submits the login screen the results screen started, and hands its result back in
     * Android's order: the results screen pauses, gets the result, then resumes.
     */
    private void logIn(BAActivityResults results, String userName, String password) {
        // Android pauses the caller, delivers the result, then resumes the caller. Pausing before
        // the login screen runs and resuming only after receiveResult keeps that order.
        mResults.pause();
        Intent loginIntent = shadowOf(results).getNextStartedActivityForResult().intent;
        ActivityController<BAActivityLogin> loginScreen = Robolectric.buildActivity(BAActivityLogin.class, loginIntent).setup();
        BAActivityLogin login = loginScreen.get();
        ((EditText) login.findViewById(R.id.etUserName)).setText(userName);
        ((TextInputLayout) login.findViewById(R.id.etPassword)).getEditText().setText(password);
        login.findViewById(R.id.btnPositiveLogin).performClick();
        // Submitting must finish the login screen. Its result code and intent are read only after
        // that.
        assertTrue(login.isFinishing());
        loginScreen.pause();
        // The results screen gets exactly the code and data that the login screen set.
        shadowOf(results).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        mResults.resume();
    }

    @After
    public void finishBackgroundTasks() {
        TestSupport.finishBackgroundTasks();
    }

    @Test
    public void loginWithSettingsSyncKeepsTheLoginAndOpensTheWebView() {
        BAActivityResults results = chooseLibrary(0, true);
        logIn(results, "leser1", "geheim1");

        BADialog keep = dialog();
        assertEquals(results.getString(R.string.dlgTextStayLoggedIn), text(keep));
        // Confirming "stay logged in" saves the login and opens the web view.
        clickPositive(keep);

        assertEquals(BAActivityWebView.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
        BAUser user = mSettings.getCurrentUser();
        assertTrue(mSettings.isUserLoggedIn());
        assertEquals("M0001", user.getUserId());
        assertEquals("Erika Mustermann", user.getPersonalName());
        assertTrue(user.getCanB24SelfCheckout());
        assertEquals(101, mSettings.getCurrentLibrary().getId());
        // Checkout setting "1" comes from the library settings fetched during login, not from the
        // defaults, which use "0".
        assertEquals("1", mSettings.getCurrentLibrary().getSettings().getCheckoutSetting());
        // Exactly one saved login exists for library 101 after a single successful login.
        assertEquals(1, mSettings.getLibraryUserBundleList(101).size());
    }

    @Test
    public void withoutLoginTheWebViewOpensOnTheLibrary() {
        BAActivityResults results = chooseLibrary(1, false);

        assertEquals(BAActivityWebView.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
        assertEquals("https://opac.musterstadt-nord.example/webopac", mSettings.getCurrentLibrary().getWebOpacUrl());
        // Declining the login question stores the chosen library but no user.
        assertFalse(mSettings.isUserLoggedIn());
    }

    @Test
    public void failedSettingsRequestStillReachesLoginWithDefaults() {
        // Position 1 with a login still reaches the login screen.
        BAActivityResults results = chooseLibrary(1, true);

        Intent loginIntent = shadowOf(results).getNextStartedActivityForResult().intent;
        assertEquals(BAActivityLogin.class.getName(), loginIntent.getComponent().getClassName());
        BAActivityLogin login = Robolectric.buildActivity(BAActivityLogin.class, loginIntent).setup().get();
        // With the library settings at their defaults, the reset and register links stay INVISIBLE
        // rather than GONE.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.tvResetPassword).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.tvRegister).getVisibility());
    }

    @Test
    public void loginScreenRejectsTooShortInput() {
        // Started without an intent, so only the local input check runs.
        BAActivityLogin login = Robolectric.buildActivity(BAActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.etUserName)).setText("leser1");
        ((TextInputLayout) login.findViewById(R.id.etPassword)).getEditText().setText("ab");
        login.findViewById(R.id.btnPositiveLogin).performClick();

        assertFalse(login.isFinishing());
        assertEquals("Prüfen Sie Ihre Daten!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedLoginsExplainTheirStatus() {
        BAActivityResults results = chooseLibrary(0, true);
        logIn(results, "leser1", "falsch");
        BADialog wrong = dialog();
        assertTrue(text(wrong).contains("Benutzername oder Passwort falsch"));
        // A refused login shows its message with only a positive button.
        assertEquals(View.GONE, wrong.findViewById(R.id.btnDialogNegative).getVisibility());
        clickPositive(wrong);
        TestSupport.finishBackgroundTasks();
        // After the error is confirmed and background work ends, no dialog from this attempt may
        // still be showing.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }

        // Each new attempt taps row 0 again and answers yes, because the previous refusal ended
        // the flow.
        shadowOf((ListView) results.findViewById(R.id.lvResults)).performItemClick(0);
        clickPositive(dialog());
        logIn(results, "gesperrt", "geheim3");
        assertTrue(text(dialog()).contains("Ihr Benutzerkonto bei Ihrem ausgewählten WebOPAC wurde gesperrt."));
        clickPositive(dialog());

        shadowOf((ListView) results.findViewById(R.id.lvResults)).performItemClick(0);
        clickPositive(dialog());
        logIn(results, "abgelaufen", "geheim4");
        assertEquals(results.getString(R.string.dlgTextAuthErrorDroppedOut), text(dialog()));
        // An account that has dropped out gets its own text, and no current user is kept.
        assertNull(mSettings.getCurrentUser());
    }

    @Test
    public void resetAndRegisterLinksOpenTheirWebOpacPages() {
        String[][] links = {{"tvResetPassword", "/user/PasswordReset.aspx"}, {"tvRegister", "/user/ReaderRegistration.aspx"}};
        for (String[] link : links) {
            BAActivityResults results = chooseLibrary(0, true);
            Intent loginIntent = shadowOf(results).getNextStartedActivityForResult().intent;
            BAActivityLogin login = Robolectric.buildActivity(BAActivityLogin.class, loginIntent).setup().get();
            // The view id is looked up by its name, so one loop body covers both links.
            View linkView = login.findViewById(login.getResources().getIdentifier(link[0], "id", login.getPackageName()));
            assertEquals(View.VISIBLE, linkView.getVisibility());
            linkView.performClick();
            // Clicking the link finishes the login screen with a result intent. RESULT_OK is
            // passed here instead of the screen's own code.
            shadowOf(results).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());

            Intent web = shadowOf(results).getNextStartedActivity();
            BAActivityWebView webView = Robolectric.buildActivity(BAActivityWebView.class, web).setup().get();
            // The web view loads the Musterstadt WebOPAC base address followed by the page path,
            // for example MUSTERSTADT_OPAC + "/user/PasswordReset.aspx".
            assertEquals(TestSupport.MUSTERSTADT_OPAC + link[1], shadowOf((WebView) webView.findViewById(R.id.webViewMain)).getLastLoadedUrl());
        }
    }

    @Test
    public void savedLoginsOfTheLibraryAreOfferedFirst() {
        // Saves a login for library 101 first, so choosing that library offers the saved logins
        // before the login screen.
        mSettings.addLibraryUserBundle(TestSupport.MUSTERSTADT, TestSupport.user("leser1", "geheim1", 3, "M0001", "Erika Mustermann", true));
        BAActivityResults results = chooseLibrary(0, true);

        BADialog offer = dialog();
        assertEquals(results.getString(R.string.dlgTextLoginsAvailable), text(offer));
        clickPositive(offer);
        Intent list = shadowOf(results).getNextStartedActivity();
        assertEquals(BAActivityBundleList.class.getName(), list.getComponent().getClassName());
        // The list screen gets the library id 101 as its filter and 512 as its parent value.
        assertEquals(101, list.getIntExtra("aBListLibFilter", 0));
        assertEquals(512, list.getIntExtra("aBListParent", 0));
    }
}
