package de.valridex.B24;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import vendor.VendorServer;

/**
 * Shared test helpers: the vendor stand-in and waiting for the app's background tasks.
 */
final class TestSupport {

    static final String MUSTERSTADT_OPAC = "https://opac.musterstadt.example/webopac";

    private TestSupport() {
    }

    static VendorServer vendor() {
        try {
            return VendorServer.start();
        } catch (Exception ex) {
            throw new AssertionError("vendor stand-in did not start", ex);
        }
    }

    /** Runs the main looper until the condition holds; AsyncTasks work on real background threads. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's own dialog (not a progress dialog) and returns it. */
    static BADialog dialog() {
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
}
