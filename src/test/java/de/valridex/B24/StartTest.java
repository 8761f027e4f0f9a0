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

/**
 * J1: the launcher routes to the library search or to the chosen library's WebOPAC.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void finishBackgroundTasks() {
        TestSupport.finishBackgroundTasks();
    }

    @Test
    public void withoutLibraryTheSearchScreenOpens() {
        BAActivitySplashScreen splash = Robolectric.buildActivity(BAActivitySplashScreen.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BAActivityRegister.class.getName(), next.getComponent().getClassName());
        assertEquals(true, splash.isFinishing());
    }

    @Test
    public void withStoredLibraryAndUserTheWebOpacLoginLoads() {
        TestSupport.vendor();
        BASettings settings = new BASettings(RuntimeEnvironment.getApplication());
        settings.setCurrentLibrary(TestSupport.MUSTERSTADT);
        BAUser user = new BAUser();
        user.setUserName("leser1");
        user.setPassword("geheim1");
        settings.setCurrentUser(user);
        BAActivitySplashScreen splash = Robolectric.buildActivity(BAActivitySplashScreen.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BAActivityWebView.class.getName(), next.getComponent().getClassName());
        ActivityController<BAActivityWebView> web = Robolectric.buildActivity(BAActivityWebView.class, next).setup();
        WebView webView = web.get().findViewById(R.id.webViewMain);
        assertEquals(TestSupport.MUSTERSTADT_OPAC + "/user/login.aspx", shadowOf(webView).getLastLoadedUrl());
    }
}
