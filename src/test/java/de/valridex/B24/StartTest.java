/*
 * Checks where the app goes on launch. With no stored library, the splash screen starts the
 * library search (the register screen) and finishes. With a stored library, the splash screen
 * starts the web view, which loads the WebOPAC root, or the login page once a user is also stored.
 * If the stored library is null, the web view finishes and sends the user to the register screen.
 * The startedWebView helper runs the splash screen and then opens the web view with the intent the
 * splash screen started.
 */
package de.valridex.B24;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * J1: the launcher routes to the library search or to the chosen library's WebOPAC.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs after every test so that no AsyncTask queued during this test is left blocking the
     * shared serial executor for the next one.
     */
    @After
    public void finishBackgroundTasks() {
        TestSupport.finishBackgroundTasks();
    }

    @Test
    public void withoutLibraryTheSearchScreenOpens() {
        BAActivitySplashScreen splash = Robolectric.buildActivity(BAActivitySplashScreen.class).setup().get();

        // Robolectric only records the activity the splash screen starts. Nothing is launched, so
        // the test reads the recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BAActivityRegister.class.getName(), next.getComponent().getClassName());
        assertEquals(true, splash.isFinishing());
    }

    @Test
    public void withStoredLibraryItsWebOpacLoadsAndAStoredUserIsLoggedIn() {
        // Starts the vendor server before the stored library is used. If it does not start, an
        // AssertionError is thrown.
        TestSupport.vendor();
        BASettings settings = new BASettings(RuntimeEnvironment.getApplication());
        settings.setCurrentLibrary(TestSupport.MUSTERSTADT);
        assertEquals(TestSupport.MUSTERSTADT_OPAC, startedWebView().getLastLoadedUrl());

        // Uses the same settings object as before. The second startedWebView call builds a fresh
        // splash screen, which now also finds a stored user.
        settings.setCurrentUser(TestSupport.erika());
        assertEquals(TestSupport.MUSTERSTADT_OPAC + "/user/login.aspx", startedWebView().getLastLoadedUrl());
    }

    @Test
    public void invalidStoredLibrarySendsToTheLibrarySearch() {
        new BASettings(RuntimeEnvironment.getApplication()).setCurrentLibrary(null);
        // Only create() is called, not setup(). The assertions expect the activity to finish and
        // start the register screen already during onCreate.
        BAActivityWebView web = Robolectric.buildActivity(BAActivityWebView.class).create().get();
        assertEquals(true, web.isFinishing());
        assertEquals(BAActivityRegister.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    private static ShadowWebView startedWebView() {
        BAActivitySplashScreen splash = Robolectric.buildActivity(BAActivitySplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BAActivityWebView.class.getName(), next.getComponent().getClassName());
        // Passes the splash screen's intent to the web view, so the web view gets whatever extras
        // the splash screen put on it.
        ActivityController<BAActivityWebView> web = Robolectric.buildActivity(BAActivityWebView.class, next).setup();
        return shadowOf((WebView) web.get().findViewById(R.id.webViewMain));
    }
}
