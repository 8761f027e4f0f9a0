package de.valridex.B24;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import vendor.VendorServer;

/**
 * Shared test helpers: the vendor stand-in and waiting for the app's background tasks.
 */
final class TestSupport {

    /**
     * Base of every WebOPAC page in the tests; pages append paths such as "/user/login.aspx".
     */
    static final String MUSTERSTADT_OPAC = "https://opac.musterstadt.example/webopac";

    private TestSupport() {
    }

    /**
     * A start failure becomes an AssertionError carrying its cause, so the test fails instead of
     * erroring in setup.
     */
    static VendorServer vendor() {
        try {
            return VendorServer.start();
        } catch (Exception ex) {
            throw new AssertionError("vendor stand-in did not start", ex);
        }
    }

    /** Runs the main looper until the condition holds; AsyncTasks work on real background threads. */
    static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline bounds the wait; fail() throws, which is what ends the loop once the time
        // is up.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Background tasks post their results to the main looper, so the condition can only
            // turn true if the looper is idled while waiting.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                // Keeps the interrupt flag and goes on waiting; the deadline still ends the loop.
                Thread.currentThread().interrupt();
            }
        }
        // One more idle runs whatever was posted just as the condition turned true, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the app's AsyncTasks queued so far have run, so that none of them (a watch sync
     * waiting for the main looper, say) is left to block the serial executor for the next test.
     */
    static void finishBackgroundTasks() {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks in order, so this marker only runs after every task
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil("the background tasks", done::get);
    }

    /** Waits for the app's own dialog (not a progress dialog) and returns it. */
    static BADialog dialog() {
        // isShowing is checked too, because the latest dialog may be one that has already been
        // dismissed.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() instanceof BADialog && ShadowDialog.getLatestDialog().isShowing());
        return (BADialog) ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvDialogText)).getText().toString();
    }

    static void clickPositive(Dialog dialog) {
        dialog.findViewById(R.id.btnDialogPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickNegative(Dialog dialog) {
        dialog.findViewById(R.id.btnDialogNegative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Declared after MUSTERSTADT_OPAC but still safe, since a String constant is inlined and never
     * read uninitialised.
     */
    static final BALibrary MUSTERSTADT = library(101, "Stadtbibliothek Musterstadt", "Musterstadt", MUSTERSTADT_OPAC,
            "{WebOPACVersion:'4.8.0.0',B24ShowAllowCheckout:'1'}");

    /** A library as the results screen stores it: with the settings it synced (the defaults, or these). */
    static BALibrary library(int id, String name, String city, String webOpacUrl, String... settingsJson) {
        BALibrary library = new BALibrary(id, name, city, 0, 0, webOpacUrl, 0);
        // Default settings come first; each JSON then fills over them in order, and with no JSON
        // the defaults stay.
        library.setSettings(new BALibrarySettings());
        for (String json : settingsJson) {
            BALibrarySettings.fillLibrarySettingFromJson(library.getSettings(), json);
        }
        return library;
    }

    /** A user as the app stores it (Gson), e.g. one that authenticated earlier. */
    static BAUser user(String userName, String password, int status, String userId, String personalName, boolean canSelfCheckout) {
        // Gson fills fields by name, so these keys must match BAUser's field names; a key that
        // does not match is ignored and the field keeps its default.
        JsonObject json = new JsonObject();
        json.addProperty("mUserName", userName);
        json.addProperty("mPassword", password);
        json.addProperty("mStatus", status);
        json.addProperty("mUserId", userId);
        json.addProperty("mPersonalName", personalName);
        json.addProperty("mCanB24SelfCheckout", canSelfCheckout);
        return new Gson().fromJson(json, BAUser.class);
    }

    static BAUser erika() {
        return user("leser1", "geheim1", 3, "M0001", "Erika Mustermann", true);
    }

    /** Opens the web view on the stored library (and user) and waits for its start requests. */
    static ActivityController<BAActivityWebView> openWebView(BALibrary library, BAUser user) {
        BASettings settings = new BASettings(RuntimeEnvironment.getApplication());
        settings.setCurrentLibrary(library);
        // With a null user, any user stored earlier is left in place.
        if (user != null) {
            settings.setCurrentUser(user);
        }
        ActivityController<BAActivityWebView> controller = Robolectric.buildActivity(BAActivityWebView.class).setup();
        // Waits for the start requests the setup queued, so callers see their results.
        finishBackgroundTasks();
        return controller;
    }

    /** Picks the drawer's menu item. */
    static void menu(BAActivityWebView activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.drawer_navigation_view_main)).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
