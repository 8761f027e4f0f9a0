/*
 * Robolectric tests for the devices the web view opens: the reader card, the camera scanner for
 * media search and checkout, and the NFC screen that reads an RFID tag for checkout and writes to
 * it to unlock the medium. Each test opens the web view for a library and user through TestSupport
 * and triggers a menu item. It drives the started activity directly, hands its result back with
 * receiveResult, and checks what the web view loaded last. The scanner gets detections injected
 * through receiveDetections, and NFC tags are built on a proxy INfcTag that records every command.
 */
package de.valridex.B24;

import static de.valridex.B24.TestSupport.MUSTERSTADT;
import static de.valridex.B24.TestSupport.MUSTERSTADT_OPAC;
import static de.valridex.B24.TestSupport.clickPositive;
import static de.valridex.B24.TestSupport.dialog;
import static de.valridex.B24.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * J11 to J14: reader card, media scan and self-checkout by camera or RFID, started from the web
 * view. The camera's detections and an ISO 15693 tag are played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * WebOPAC of library 103; the RFID checkout tests use this library and one of its users.
     */
    private static final String BEISPIELHAUSEN_OPAC = "https://opac.beispielhausen.example/webopac";
    /**
     * The tag UID; it reappears as bytes 2 to 9 of each command the app sends.
     */
    private static final byte[] TAG_ID = {1, 2, 3, 4, 5, 6, 7, 8};

    private final BASettings mSettings = new BASettings(RuntimeEnvironment.getApplication());
    private BAActivityWebView mWebActivity;

    /**
     * Runs before every test, since JUnit builds a new instance per test; the update dialog flag
     * keeps that dialog off the screens.
     */
    public DevicesTest() {
        TestSupport.vendor();
        BAActivitySplashScreen.isUpdateVersionInfoShown = true;
    }

    @After
    public void finishBackgroundTasks() {
        // The static flag is reset so it does not leak into other test classes.
        BAActivitySplashScreen.isUpdateVersionInfoShown = false;
        TestSupport.finishBackgroundTasks();
    }

    private void openWebView(BALibrary library, BAUser user) {
        // Kept for the menu, shadow and result calls below.
        mWebActivity = TestSupport.openWebView(library, user).get();
    }

    private void menu(int itemId) {
        TestSupport.menu(mWebActivity, itemId);
    }

    private String lastLoaded() {
        // The last string passed to loadUrl, so it covers both page loads and the injected script
        // compared in the media scan test.
        return shadowOf((WebView) mWebActivity.findViewById(R.id.webViewMain)).getLastLoadedUrl();
    }

    /** Runs the scanner the web view started, detects the code, and hands the result back. */
    private void scan(String code, int format) {
        // Takes, and so consumes, the activity the web view started for a result; 200 is the media
        // scan mode both camera menus are expected to use.
        Intent request = shadowOf(mWebActivity).getNextStartedActivityForResult().intent;
        assertEquals(200, request.getIntExtra("ScanMode", 0));
        // Built with the web view's own intent, so the scan mode and scanForCheckout extras reach
        // the scanner.
        BAActivityScanner scanner = Robolectric.buildActivity(BAActivityScanner.class, request).setup().get();
        Barcode barcode = new Barcode();
        barcode.format = format;
        barcode.displayValue = code;
        SparseArray<Barcode> detected = new SparseArray<>();
        detected.put(0, barcode);
        // Called directly on the test thread in place of the detector; the idle below runs
        // whatever the scanner posted to the main looper before its result is read.
        scanner.receiveDetections(new Detector.Detections<>(detected, new Frame.Metadata(), true));
        shadowOf(Looper.getMainLooper()).idle();
        // Delivers the scanner's result code and intent to the web view, as the system would after
        // finish.
        shadowOf(mWebActivity).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void readerCardShowsLibraryReaderAndCode39Barcode() {
        openWebView(MUSTERSTADT, TestSupport.erika());
        menu(R.id.menuReaderCard);
        Intent intent = shadowOf(mWebActivity).getNextStartedActivity();
        BAActivityReaderCard card = Robolectric.buildActivity(BAActivityReaderCard.class, intent).setup().get();

        // The library name is split across two lines at its space, and the reader field holds the
        // id and the name on separate lines.
        assertEquals("Stadtbibliothek\nMusterstadt", ((TextView) card.findViewById(R.id.tvLibNameCard)).getText().toString());
        assertEquals("M0001\nErika Mustermann", ((TextView) card.findViewById(R.id.tvReaderId)).getText().toString());
        assertEquals("M0001", ((TextView) card.findViewById(R.id.tvBarcode)).getText().toString());
        Bitmap barcode = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.ivBarcode)).getDrawable()).getBitmap();
        // The bitmap is 600 by 300 pixels; counting black pixels along the middle row at y 150
        // checks for bars, since a blank or solid image would give 0 or 600.
        assertEquals(600, barcode.getWidth());
        assertEquals(300, barcode.getHeight());
        int black = 0;
        for (int x = 0; x < barcode.getWidth(); x++) {
            black += barcode.getPixel(x, 150) == Color.BLACK ? 1 : 0;
        }
        assertTrue(black > 100 && black < 500);
        // The left edge stays white, which gives the bars a margin.
        assertEquals(Color.WHITE, barcode.getPixel(0, 150));
    }

    @Test
    public void readerIdThatCode39CannotEncodeShowsTheIdWithoutBarcode() {
        // € is outside the Code 39 character set, the personal name is empty and the library name
        // has surrounding spaces.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BAActivityReaderCard.class)
                .putExtra("barcodeValue", "M€01").putExtra("libNameValue", " Bücherei ").putExtra("personalNameValue", "");
        BAActivityReaderCard card = Robolectric.buildActivity(BAActivityReaderCard.class, intent).setup().get();

        // No bitmap is drawn, yet the id is still shown as text; with an empty name the reader
        // field holds the id alone, and the library name is trimmed.
        assertEquals(null, ((BitmapDrawable) ((ImageView) card.findViewById(R.id.ivBarcode)).getDrawable()).getBitmap());
        assertEquals("M€01", ((TextView) card.findViewById(R.id.tvBarcode)).getText().toString());
        assertEquals("M€01", ((TextView) card.findViewById(R.id.tvReaderId)).getText().toString());
        assertEquals("Bücherei", ((TextView) card.findViewById(R.id.tvLibNameCard)).getText().toString());
    }

    @Test
    public void readerCardLoggedOutAsksToLogInAndAnOldStatusIsRefreshed() {
        // A null user means logged out: the card is refused with a dialog whose positive button
        // starts the login screen for a result.
        openWebView(MUSTERSTADT, null);
        menu(R.id.menuReaderCard);
        BADialog logIn = dialog();
        assertEquals(mWebActivity.getString(R.string.dlgTextFeatureUnavailable), text(logIn));
        clickPositive(logIn);
        assertEquals(BAActivityLogin.class.getName(), shadowOf(mWebActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A user saved with status 1 gets the invalid-status dialog; confirming it leads to the
        // stay-logged-in dialog and leaves status 1 stored.
        openWebView(MUSTERSTADT, TestSupport.user("leser2", "geheim2", 1, "M0002", "Max Mustermann", false));
        menu(R.id.menuReaderCard);
        BADialog refresh = dialog();
        assertEquals(mWebActivity.getString(R.string.dlgTextInvalidStatus), text(refresh));
        clickPositive(refresh);
        assertEquals(mWebActivity.getString(R.string.dlgTextStayLoggedIn), text(dialog()));
        assertEquals(1, mSettings.getCurrentUser().getStatus());
    }

    @Test
    public void mediaScanSearchesTheNumberInTheWebOpac() {
        openWebView(MUSTERSTADT, null);
        menu(R.id.menuMediaScan);
        // An EAN-13 number first loads the WebOPAC's search page, without filling in the number
        // yet.
        scan("9783161484100", Barcode.EAN_13);
        assertEquals(MUSTERSTADT_OPAC + "/search.aspx", lastLoaded());

        // Only once that page reports finished does the web view load the script that enters the
        // number.
        shadowOf((WebView) mWebActivity.findViewById(R.id.webViewMain)).getWebViewClient()
                .onPageFinished(mWebActivity.findViewById(R.id.webViewMain), MUSTERSTADT_OPAC + "/search.aspx");
        assertEquals(mWebActivity.getString(R.string.jsInputMediaNumberSearch, "9783161484100"), lastLoaded());
    }

    @Test
    public void selfCheckoutByCameraOpensTheCheckoutPageWithTheMedium() {
        openWebView(MUSTERSTADT, TestSupport.erika());
        menu(R.id.menuSelfCheckoutScan);
        // peek leaves the request in place so scan() can still take it; checkout scans carry
        // scanForCheckout set to true.
        Intent request = shadowOf(mWebActivity).peekNextStartedActivityForResult().intent;
        assertTrue(request.getBooleanExtra("scanForCheckout", false));
        scan("M123456", Barcode.CODE_39);
        // The scanned number goes straight into the checkout page's media parameter.
        assertEquals(MUSTERSTADT_OPAC + "/mobile/user/checkout.aspx?media=M123456", lastLoaded());
    }

    // ------------------------------------------------------------------------------------- RFID

    private static Tag tag(byte[] mediaNumberAnswer, List<byte[]> commands) {
        // The unlock answer {0} is the one the successful unlock below runs with.
        return tag(mediaNumberAnswer, new byte[]{0}, commands);
    }

    /** An ISO 15693 tag: answers the read command with the raw media number (null: the tag is lost), the unlock with unlockAnswer, records the commands. */
    private static Tag tag(byte[] mediaNumberAnswer, byte[] unlockAnswer, List<byte[]> commands) {
        // Proxy for the tag service that Tag and NfcV call into, so no NFC service is needed.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isTagUpToDate":
                        case "isPresent":
                            return true;
                        case "transceive":
                            byte[] command = (byte[]) args[1];
                            commands.add(command);
                            if (mediaNumberAnswer == null) {
                                return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
                            }
                            // A command whose second byte is 0x23 gets the media number answer and
                            // every other command gets the unlock answer, so one tag serves both
                            // the read and the write.
                            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, command[1] == 0x23 ? mediaNumberAnswer : unlockAnswer);
                        default:
                            // Zero and false for primitive return types, since a null returned
                            // there would fail when the proxy result is unboxed.
                            return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                    }
                });
        Bundle nfcV = new Bundle();
        nfcV.putByte("respflags", (byte) 0);
        nfcV.putByte("dsfid", (byte) 0);
        // The tech number in the tech list matches the one in setConnectedTechnology, and
        // respflags and dsfid go into that technology's extras.
        Tag tag = new Tag(TAG_ID, new int[]{5}, new Bundle[]{nfcV}, 1, 0, service);
        // Robolectric's NfcV.connect() only marks itself connected; the tag itself is marked here
        tag.setConnectedTechnology(5);
        return tag;
    }

    private static byte[] answer(String mediaNumber, byte packageMarker) {
        // Four leading bytes, the fourth replaced by the marker; for example, answer("P1", 7)
        // gives {0, 0, 0, 7, 'P', '1'}. The tests accept marker 1 as a single medium and refuse 7
        // as a package.
        byte[] raw = ("\0\0\0\0" + mediaNumber).getBytes();
        raw[3] = packageMarker;
        return raw;
    }

    private void enableNfc() {
        // All three are set: the system feature, existing hardware and an enabled adapter; without
        // them the checkout menu shows the no-NFC dialog instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    private ActivityController<BAActivityNfc> nfcScreen(Intent intent) {
        // setup takes the activity through create, start and resume before any tag arrives.
        ActivityController<BAActivityNfc> nfc = Robolectric.buildActivity(BAActivityNfc.class, intent).setup();
        return nfc;
    }

    private static void touch(ActivityController<BAActivityNfc> nfc, Tag tag) {
        // A tag reaches the screen as the system delivers it, in a new TECH_DISCOVERED intent, and
        // idling runs the work that delivery posts.
        nfc.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selfCheckoutByRfidReadsTheTagThenUnlocksTheSameMedium() {
        enableNfc();
        openWebView(TestSupport.library(103, "Gemeindebücherei Beispielhausen", "Beispielhausen", BEISPIELHAUSEN_OPAC),
                TestSupport.user("beispiel1", "geheim1", 3, "B0001", "Bea Beispiel", true));
        menu(R.id.menuSelfCheckoutScan);
        Intent read = shadowOf(mWebActivity).getNextStartedActivityForResult().intent;
        assertEquals(BAActivityNfc.class.getName(), read.getComponent().getClassName());

        ActivityController<BAActivityNfc> nfc = nfcScreen(read);
        List<byte[]> commands = new ArrayList<>();
        touch(nfc, tag(answer("B-0042.7", (byte) 1), commands));
        // The read command is two leading bytes, the UID, then two more bytes; the tag's number
        // "B-0042.7" ends up as media=B00427, with the dash and the dot dropped.
        assertArrayEquals(new byte[]{0x60, 0x23, 1, 2, 3, 4, 5, 6, 7, 8, 0, 2}, commands.get(0));
        assertEquals(Activity.RESULT_OK, shadowOf(nfc.get()).getResultCode());
        shadowOf(mWebActivity).receiveResult(read, Activity.RESULT_OK, shadowOf(nfc.get()).getResultIntent());
        assertEquals(BEISPIELHAUSEN_OPAC + "/mobile/user/checkout.aspx?media=B00427", lastLoaded());

        ((BAWebJavaScriptInterface) shadowOf((WebView) mWebActivity.findViewById(R.id.webViewMain))
                .getJavascriptInterface("B24AppJavascriptInterface")).onCheckoutSuccess("B00427", "Der Titel");
        // A checkout reported by the page starts the NFC screen for a result again, this time to
        // unlock the medium just borrowed.
        Intent unlock = shadowOf(mWebActivity).getNextStartedActivityForResult().intent;
        ActivityController<BAActivityNfc> unlocking = nfcScreen(unlock);
        commands.clear();
        // The unlock screen reads the tag first and then sends a second command to the same UID,
        // so exactly 2 commands are recorded.
        touch(unlocking, tag(answer("B-0042.7", (byte) 1), commands));
        assertEquals(2, commands.size());
        assertArrayEquals(new byte[]{0x20, 0x27, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xC2}, commands.get(1));
        shadowOf(mWebActivity).receiveResult(unlock, shadowOf(unlocking.get()).getResultCode(), shadowOf(unlocking.get()).getResultIntent());
        // The successful write reaches the page as unlockSuccessful=true together with the media
        // number.
        assertEquals(BEISPIELHAUSEN_OPAC + "/mobile/user/checkout.aspx?unlockSuccessful=true&media=B00427", lastLoaded());
    }

    @Test
    public void rfidRefusesPackagesAndReportsFailedReads() {
        enableNfc();
        ActivityController<BAActivityNfc> nfc = nfcScreen(new Intent(RuntimeEnvironment.getApplication(), BAActivityNfc.class));
        // A marker 7 answer is refused with a dialog about media packages, and the screen stays
        // open for another tag.
        touch(nfc, tag(answer("P1", (byte) 7), new ArrayList<>()));
        assertTrue(text(dialog()).startsWith("Medienpakete"));
        assertFalse(nfc.get().isFinishing());

        // An empty number and a lost tag give the read errors (05) and (00) as toasts, again
        // without closing the screen.
        touch(nfc, tag(answer("", (byte) 1), new ArrayList<>()));
        assertEquals("Fehler beim Auslesen des RFID-Transponders - (05)", ShadowToast.getTextOfLatestToast());
        touch(nfc, tag(null, new ArrayList<>()));
        assertEquals("Fehler beim Auslesen des RFID-Transponders - (00)", ShadowToast.getTextOfLatestToast());
        assertFalse(nfc.get().isFinishing());
    }

    @Test
    public void unlockingAnotherMediumOrLeavingEarlyIsRefused() {
        enableNfc();
        Intent unlock = new Intent(RuntimeEnvironment.getApplication(), BAActivityNfc.class)
                .putExtra(BAActivityNfc.ExtraScanForUnlock, true)
                .putExtra(BAActivityNfc.ExtraMediaNoForUnlock, "B00427")
                .putExtra(BAActivityNfc.ExtraMediaNameForUnlock, "Der Titel");
        ActivityController<BAActivityNfc> nfc = nfcScreen(unlock);
        List<byte[]> commands = new ArrayList<>();
        // The tag holds B9999 while B00427 is expected, so the dialog names the expected number
        // and no write is sent: only the read is recorded.
        touch(nfc, tag(answer("B9999", (byte) 1), commands));
        assertTrue(text(dialog()).contains("Mediennummer: B00427"));
        assertEquals(1, commands.size());
        clickPositive(dialog());
        // The right medium with a write answer other than {0} produces the write error toast, and
        // the screen stays open.
        touch(nfc, tag(answer("B00427", (byte) 1), new byte[]{1, 0x12}, commands));
        assertEquals("Fehler beim Beschreiben des RFID-Transponders - (00)", ShadowToast.getTextOfLatestToast());
        assertFalse(nfc.get().isFinishing());

        // Back while an unlock is pending shows a dialog naming the title instead of leaving.
        nfc.get().onBackPressed();
        assertTrue(text(dialog()).contains("Titel: Der Titel"));
        assertFalse(nfc.get().isFinishing());
    }

    @Test
    public void cancelledUnlockReturnsHomeWithTheNoticeAndNoNfcShowsItsNotice() {
        // NFC is not enabled in this test, so the checkout menu ends in the no-NFC dialog.
        openWebView(TestSupport.library(103, "Gemeindebücherei Beispielhausen", "Beispielhausen", BEISPIELHAUSEN_OPAC),
                TestSupport.user("beispiel1", "geheim1", 3, "B0001", "Bea Beispiel", true));
        menu(R.id.menuSelfCheckoutScan);
        BADialog noNfc = dialog();
        assertEquals("NFC nicht verfügbar", ((TextView) noNfc.findViewById(R.id.tvDialogTitle)).getText().toString());
        clickPositive(noNfc);

        ((BAWebJavaScriptInterface) shadowOf((WebView) mWebActivity.findViewById(R.id.webViewMain))
                .getJavascriptInterface("B24AppJavascriptInterface")).onCheckoutSuccess("B00427", "Der Titel");
        Intent unlock = shadowOf(mWebActivity).getNextStartedActivityForResult().intent;
        // A cancelled unlock sends the web view back to the library's WebOPAC URL and shows a
        // notice that the last medium was not unlocked.
        shadowOf(mWebActivity).receiveResult(unlock, Activity.RESULT_CANCELED, new Intent().putExtra(BAActivityNfc.ExtraScanForUnlock, true));
        assertEquals(BEISPIELHAUSEN_OPAC, lastLoaded());
        assertTrue(text(dialog()).startsWith("Das Entsichern Ihres letzten ausgeliehenen Mediums hat nicht funktioniert."));
    }
}
