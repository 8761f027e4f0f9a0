/*
 * Robolectric tests that drive the search screen, the results screen, the scanner and the web view
 * against the data of a VendorServer, then check the intents they start, their dialogs, toasts and
 * list rows. Each test builds the activity and fires clicks or key events. It passes the intent it
 * captured to startResults, which checks the target and starts BAActivityResults. listed then
 * waits for the adapter to reach the expected size and turns each row into "name / city /
 * distance". Tests change the vendor's version codes and the static update flag, and the @After
 * method sets both back and lets pending background work end.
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

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import vendor.VendorServer;

/**
 * J2 to J6: the search screen and the results screen against the vendor stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrarySearchTest {

    private final VendorServer mVendor = TestSupport.vendor();

    /**
     * Puts the version codes back to 144 and 100 after the update tests raise them to 150, and
     * clears the static flag that the optional update test leaves true. Without this, later tests
     * in the same run would see those values.
     */
    @After
    public void restoreVendorAndUpdateFlag() {
        mVendor.data.latestVersionCode = 144;
        mVendor.data.oldestAllowedVersionCode = 100;
        BAActivitySplashScreen.isUpdateVersionInfoShown = false;
        TestSupport.finishBackgroundTasks();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and click handlers
     * are ready when this returns.
     */
    private static BAActivityRegister startRegister() {
        return Robolectric.buildActivity(BAActivityRegister.class).setup().get();
    }

    /**
     * The assertion makes a test fail on a start of the wrong screen before that screen is built.
     * A null intent fails here on getComponent().
     */
    private static BAActivityResults startResults(Intent intent) {
        assertEquals(BAActivityResults.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BAActivityResults.class, intent).setup().get();
    }

    /**
     * Polls with waitUntil until the adapter holds exactly count rows, then asks the adapter for
     * each row with no view to recycle. Only the first count rows are read. A name search leaves
     * the distance empty, so a row reads "Stadtbibliothek Musterstadt / Musterstadt / ".
     */
    private static List<String> listed(BAActivityResults results, int count) {
        ListView list = results.findViewById(R.id.lvResults);
        waitUntil(count + " results", () -> list.getAdapter().getCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.tvLibName)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.tvCity)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.tvDistance)).getText());
        }
        return names;
    }

    @Test
    public void searchByNameWithEnterListsTheCitysLibraries() {
        BAActivityRegister register = startRegister();
        EditText search = register.findViewById(R.id.etSearchBibName);
        search.setText("musterstadt");
        // Only a key-down event is sent, so the search must react to ENTER on key-down.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        BAActivityResults results = startResults(shadowOf(register).getNextStartedActivity());
        // The query was typed in lower case, yet both Musterstadt libraries come back, in this
        // order and with no distance.
        assertEquals(List.of("Stadtbibliothek Musterstadt / Musterstadt / ", "Stadtteilbibliothek Musterstadt-Nord / Musterstadt / "),
                listed(results, 2));
        // After handing off to the results screen, the search screen finishes itself.
        assertTrue(register.isFinishing());
    }

    @Test
    public void searchButtonWithEmptyTextStaysOnTheScreen() {
        BAActivityRegister register = startRegister();
        register.findViewById(R.id.btnSearch).performClick();

        // With an empty field the button starts nothing and the screen stays open.
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(register.isFinishing());
    }

    @Test
    public void searchByLocationAsksForPermissionThenListsTheNearestWithDistance() {
        BAActivityRegister register = startRegister();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Both location permissions are denied first, so the click has to go through the
        // permission request rather than straight to the location lookup.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        register.findViewById(R.id.btnGps).performClick();
        // The fine location permission must be the first one requested.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(register).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric's shadow only records the request and never answers it. The test therefore
        // calls the callback itself, with request code 1001, which must match the code the
        // activity checks.
        register.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, a dialog stays up while the screen waits for a location fix.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.50);
        here.setLongitude(13.40);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        // Runs the main looper's queued work, so the location callback and the intent it starts
        // happen before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(register).getNextStartedActivity();
        // The fix's latitude is passed on as a double extra. The 0 default would fail the 0.0001
        // tolerance if the extra were missing.
        assertEquals(52.50, next.getDoubleExtra("SearchTypeLocationLatitude", 0), 0.0001);
        // Distances come from the fix at 52.50 / 13.40, printed with two decimals and "km",
        // nearest first. All three libraries are listed, not only the two in Musterstadt.
        assertEquals(List.of("Stadtbibliothek Musterstadt / Musterstadt / 2.25 km",
                        "Stadtteilbibliothek Musterstadt-Nord / Musterstadt / 6.71 km",
                        "Gemeindebücherei Beispielhausen / Beispielhausen / 25.79 km"),
                listed(startResults(next), 3));
    }

    @Test
    public void searchByLocationWithProvidersOffShowsTheSettingsHint() {
        BAActivityRegister register = startRegister();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off and the permission granted, the click reaches the provider check
        // instead of the permission request.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        register.findViewById(R.id.btnGps).performClick();
        BADialog hint = dialog();
        assertEquals(register.getString(R.string.dlgTextSwitchLocationOn), text(hint));
        clickPositive(hint);
        // The positive button of the hint opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(register).getNextStartedActivity().getAction());
    }

    @Test
    public void searchByQrCodeScansTheWebOpacUrlAndListsItsLibrary() {
        BAActivityRegister register = startRegister();
        register.findViewById(R.id.btnQr).performClick();
        Intent scan = shadowOf(register).getNextStartedActivityForResult().intent;
        // The scanner is started for a result, and its intent carries ScanMode 100.
        assertEquals(100, scan.getIntExtra("ScanMode", 0));

        BAActivityScanner scanner = Robolectric.buildActivity(BAActivityScanner.class, scan).setup().get();
        Barcode qr = new Barcode();
        qr.format = Barcode.QR_CODE;
        qr.displayValue = "https://opac.beispielhausen.example/webopac/mobile/index.aspx";
        SparseArray<Barcode> detected = new SparseArray<>();
        detected.put(0, qr);
        // A single QR barcode is fed straight into the scanner's detector callback. The final true
        // marks the detector as operational.
        scanner.receiveDetections(new Detector.Detections<>(detected, new Frame.Metadata(), true));
        // The scanner finishes through the main looper, so the looper must run before its state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // Hands the scanner's own result intent back to the search screen, as Android would after
        // the scanner finishes.
        shadowOf(register).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals("https://opac.beispielhausen.example/webopac", next.getStringExtra("SearchTypeQRUrl"));
        assertEquals(List.of("Gemeindebücherei Beispielhausen / Beispielhausen / "), listed(startResults(next), 1));
    }

    @Test
    public void repeatedSearchAddsNoDuplicates() {
        // Starts the results screen directly, with SearchType 100 and the same city query that the
        // ENTER test types.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BAActivityResults.class)
                .putExtra("SearchType", 100).putExtra("SearchTypeStringValue", "Musterstadt");
        ActivityController<BAActivityResults> controller = Robolectric.buildActivity(BAActivityResults.class, intent).setup();
        listed(controller.get(), 2);

        // Pausing and resuming runs the search again. The wait below lasts until the progress
        // dialog of that second run closes.
        controller.pause().resume();
        waitUntil("the second search", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The second run replaces the first run's rows rather than appending to them: it shows 2
        // rows, not 4.
        assertEquals(2, listed(controller.get(), 2).size());
    }

    @Test
    public void emptyResultShowsNoResultsViewAndOffersTheExternalList() {
        BAActivityResults results = startResults(new Intent(RuntimeEnvironment.getApplication(), BAActivityResults.class)
                .putExtra("SearchType", 100).putExtra("SearchTypeStringValue", "Nirgendwo"));
        BADialog empty = dialog();
        // An empty result shows a dialog and makes the no-results view visible.
        assertEquals(View.VISIBLE, results.findViewById(R.id.rlNoResultsNoInternet).getVisibility());

        clickPositive(empty);
        Intent browser = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The positive button opens the external list address from the string resources in a
        // browser intent.
        assertEquals(results.getString(R.string.dlgUrlEmptyResultList), browser.getDataString());
    }

    @Test
    public void serviceErrorShowsTheErrorDialogWithDiagnosis() {
        List<VendorServer.Library> libraries = mVendor.data.libraries;
        // With the vendor's library list set to null, the search request fails and the screen goes
        // down its error path.
        mVendor.data.libraries = null;
        try {
            BAActivityResults results = startResults(new Intent(RuntimeEnvironment.getApplication(), BAActivityResults.class)
                    .putExtra("SearchType", 400));
            BADialog error = dialog();
            assertEquals(results.getString(R.string.dlgTextWsErrorBase), text(error));
            assertEquals(View.VISIBLE, results.findViewById(R.id.rlNoResultsNoInternet).getVisibility());

            clickNegative(error);
            // The negative button swaps the dialog text for a diagnosis that starts with
            // "Fehlerdiagnose:\n". It does not close the dialog.
            assertTrue(text(error).startsWith("Fehlerdiagnose:\n"));
            assertTrue(error.isShowing());
        } finally {
            // Runs even when an assertion fails, so later tests get the library list back.
            mVendor.data.libraries = libraries;
        }
    }

    @Test
    public void noResultsViewConfirmedShowsAllLibraries() {
        BAActivityResults results = startResults(new Intent(RuntimeEnvironment.getApplication(), BAActivityResults.class)
                .putExtra("SearchType", 100).putExtra("SearchTypeStringValue", "Nirgendwo"));
        // Closes the empty-result dialog with its negative button, so the no-results view can then
        // be tapped on its own.
        clickNegative(dialog());

        // Tapping the no-results view leads through two dialogs, an offer and then a confirmation,
        // before anything is loaded.
        results.findViewById(R.id.rlNoResultsNoInternet).performClick();
        BADialog offer = dialog();
        clickPositive(offer);
        BADialog confirm = dialog();
        assertEquals(results.getString(R.string.dlgTextConfirmAll), text(confirm));
        clickPositive(confirm);

        // After confirming, the list holds 4 libraries: every library in the vendor's data,
        // including ones the city search did not return.
        assertEquals(4, listed(results, 4).size());
    }

    @Test
    public void optionalUpdateIsOfferedAndLaterIsRemembered() {
        // Only the latest version is raised. The oldest allowed version stays at 100, so the
        // update offered is optional.
        mVendor.data.latestVersionCode = 150;
        startRegister();
        BADialog update = dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dlgTextNewUpdateAvailable), text(update));

        // "Later" closes the dialog and sets the static flag, which the @After method clears
        // again.
        clickNegative(update);
        assertFalse(update.isShowing());
        assertTrue(BAActivitySplashScreen.isUpdateVersionInfoShown);
    }

    @Test
    public void forcedUpdateInTheWebViewCannotBeCancelled() {
        // Raising the oldest allowed version to 150 as well turns the offer into a forced update.
        mVendor.data.latestVersionCode = 150;
        mVendor.data.oldestAllowedVersionCode = 150;
        // Stores a current library before the web view starts, because the web view is built
        // without an intent.
        new BASettings(RuntimeEnvironment.getApplication()).setCurrentLibrary(
                TestSupport.library(104, "Hochschulbibliothek Fernstadt", "Fernstadt", "https://opac.fernstadt.example/webopac"));
        BAActivityWebView web = Robolectric.buildActivity(BAActivityWebView.class).setup().get();

        BADialog update = dialog();
        assertEquals(web.getString(R.string.dlgTextNewUpdateAvailableForce), text(update));
        // A forced update hides the negative button and cannot be cancelled.
        assertEquals(View.GONE, update.findViewById(R.id.btnDialogNegative).getVisibility());
        assertFalse(shadowOf(update).isCancelable());
        clickPositive(update);
        // The positive button opens the store page but leaves the dialog up, so the app stays
        // blocked.
        assertTrue(update.isShowing());
        assertTrue(shadowOf(web).getNextStartedActivity().getDataString().contains("play.google.com"));
    }

    @Test
    public void aboutDialogShowsVersionAndYearAndQrHelpShowsAToast() {
        BAActivityRegister register = startRegister();
        // Tapping the main image opens the about dialog.
        register.findViewById(R.id.ivMain).performClick();
        String about = text(dialog());
        assertTrue(about.contains("1.2.12"));
        // The year is read at test time, so the dialog must show the current year rather than a
        // fixed one.
        assertTrue(about.contains(Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));

        register.findViewById(R.id.btnQrDesc).performClick();
        // The QR help button shows a toast, not a dialog.
        assertEquals(register.getString(R.string.dlgTextQrDesc), ShadowToast.getTextOfLatestToast());
    }
}
