/*
 * Robolectric tests of the saved login list. Each test instance saves two logins, one for library
 * 101 and one for library 103. It then opens the search screen or the bundle list and checks the
 * badge count, the rows, logging in from a row, deleting a pair, the removal of logins with status
 * -2, and where back leads. Dialogs, toasts and started intents are read through Robolectric
 * shadows and TestSupport helpers.
 */
package de.valridex.B24;

import static de.valridex.B24.TestSupport.clickPositive;
import static de.valridex.B24.TestSupport.dialog;
import static de.valridex.B24.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J8: the saved logins, from the search screen's badge to the list and back.
 */
@RunWith(RobolectricTestRunner.class)
public class BundleListTest {

    /**
     * The second library, id 103, next to TestSupport.MUSTERSTADT, whose id the tests expect to be
     * 101.
     */
    private static final BALibrary BEISPIELHAUSEN = TestSupport.library(103, "Gemeindebücherei Beispielhausen", "Beispielhausen",
            "https://opac.beispielhausen.example/webopac");

    /**
     * Built on the Robolectric application; used both to prepare saved logins and to check what
     * the screens stored.
     */
    private final BASettings mSettings = new BASettings(RuntimeEnvironment.getApplication());

    public BundleListTest() {
        // Marks the update dialog as already handled, so it is not shown over the screens under
        // test.
        BAActivitySplashScreen.isUpdateVersionInfoShown = true;
        // Two saved logins: the search screen's badge should read 2, and an unfiltered list should
        // show two rows.
        mSettings.addLibraryUserBundle(TestSupport.MUSTERSTADT, TestSupport.user("leser1", "geheim1", 3, "M0001", "Erika Mustermann", true));
        mSettings.addLibraryUserBundle(BEISPIELHAUSEN, TestSupport.user("beispiel1", "geheim1", 3, "B0001", "Bea Beispiel", true));
    }

    @After
    public void finishBackgroundTasks() {
        // The flag is static and outlives the test, so it is reset for other test classes.
        BAActivitySplashScreen.isUpdateVersionInfoShown = false;
        TestSupport.finishBackgroundTasks();
    }

    /**
     * A null filter adds no library extra, so the list shows the logins of all libraries; parent
     * decides where back goes.
     */
    private static BAActivityBundleList openList(Integer libraryFilter, int parent) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BAActivityBundleList.class).putExtra("aBListParent", parent);
        if (libraryFilter != null) {
            // Unboxed to int so that the int overload of putExtra is chosen and the list can read
            // it as an int extra.
            intent.putExtra("aBListLibFilter", (int) libraryFilter);
        }
        return Robolectric.buildActivity(BAActivityBundleList.class, intent).setup().get();
    }

    private static String row(BAActivityBundleList list, int position) {
        ListView lv = list.findViewById(R.id.lvBundles);
        // Builds the row view straight from the adapter, so rows can be read without laying out
        // the ListView.
        View row = lv.getAdapter().getView(position, null, lv);
        return ((TextView) row.findViewById(R.id.tvBundleLibName)).getText() + " / " + ((TextView) row.findViewById(R.id.tvBundleUserId)).getText();
    }

    @Test
    public void badgeCountsSavedLoginsAndPickingOneLogsInThere() {
        BAActivityRegister register = Robolectric.buildActivity(BAActivityRegister.class).setup().get();
        Button count = register.findViewById(R.id.btnLibraryBundleCount);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("2", count.getText().toString());

        register.findViewById(R.id.btnLibraryBundle).performClick();
        Intent intent = shadowOf(register).getNextStartedActivity();
        BAActivityBundleList list = Robolectric.buildActivity(BAActivityBundleList.class, intent).setup().get();
        ListView lv = list.findViewById(R.id.lvBundles);
        assertEquals(2, lv.getAdapter().getCount());
        // Row 0 holds the Beispielhausen login although it was saved second, so the Musterstadt
        // login sits at position 1.
        assertEquals("Gemeindebücherei Beispielhausen / Konto: B0001", row(list, 0));

        // Picking position 1 has to make M0001 at library 101 the current login and open the web
        // view in a cleared task.
        shadowOf(lv).performItemClick(1);
        Intent web = shadowOf(list).getNextStartedActivity();
        assertEquals(BAActivityWebView.class.getName(), web.getComponent().getClassName());
        assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("M0001", mSettings.getCurrentUser().getUserId());
        assertEquals(101, mSettings.getCurrentLibrary().getId());
    }

    @Test
    public void noSavedLoginsHideTheBadge() {
        // With both pairs deleted the count is 0, and the badge and its button are both hidden
        // rather than showing 0.
        mSettings.deleteLibraryUserBundle(TestSupport.MUSTERSTADT, TestSupport.user("leser1", "geheim1", 3, "M0001", "", true));
        mSettings.deleteLibraryUserBundle(BEISPIELHAUSEN, TestSupport.user("beispiel1", "geheim1", 3, "B0001", "", true));
        BAActivityRegister register = Robolectric.buildActivity(BAActivityRegister.class).setup().get();

        assertEquals(View.GONE, register.findViewById(R.id.btnLibraryBundleCount).getVisibility());
        assertEquals(View.GONE, register.findViewById(R.id.btnLibraryBundle).getVisibility());
    }

    @Test
    public void listFilteredByLibraryAndDeleteAsksThenRemovesThePair() {
        // Filter 101 leaves only the Musterstadt row out of the two saved logins.
        BAActivityBundleList list = openList(101, BAActivityBundleList.BUNDLE_LIST_PARENT_TYPE_RESULT);
        ListView lv = list.findViewById(R.id.lvBundles);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Stadtbibliothek Musterstadt / Konto: M0001", row(list, 0));

        View row = lv.getAdapter().getView(0, null, lv);
        row.findViewById(R.id.tvBundleDelete).performClick();
        BADialog confirm = dialog();
        assertEquals(list.getString(R.string.dlgTextDeleteBundle), text(confirm));
        // Only the positive button removes the pair: the list empties, library 101 keeps 0 logins
        // and 1 login remains overall.
        clickPositive(confirm);

        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(0, mSettings.getLibraryUserBundleList(101).size());
        assertEquals(1, mSettings.getLibraryUserBundleListCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Stadtbibliothek Musterstadt"));
    }

    @Test
    public void loginsWithStatusMinusTwoAreRemovedWithANotice() {
        // Three logins are now saved; opening the list drops the one with status -2, shows 2 rows,
        // names it in a notice as "Stadtbibliothek Musterstadt / gesperrt" and leaves 2 saved.
        mSettings.addLibraryUserBundle(TestSupport.MUSTERSTADT, TestSupport.user("gesperrt", "geheim3", -2, "M0003", "Gesa Gesperrt", false));
        BAActivityBundleList list = openList(null, BAActivityBundleList.BUNDLE_LIST_PARENT_TYPE_REGISTER);

        assertEquals(2, ((ListView) list.findViewById(R.id.lvBundles)).getAdapter().getCount());
        BADialog notice = dialog();
        assertTrue(text(notice).contains("Stadtbibliothek Musterstadt / gesperrt"));
        assertEquals(2, mSettings.getLibraryUserBundleListCount());
    }

    @Test
    public void backGoesWhereTheOpenerAsks() {
        BAActivityBundleList fromRegister = openList(null, BAActivityBundleList.BUNDLE_LIST_PARENT_TYPE_REGISTER);
        fromRegister.onBackPressed();
        assertEquals(BAActivityRegister.class.getName(), shadowOf(fromRegister).getNextStartedActivity().getComponent().getClassName());

        BAActivityBundleList fromResults = openList(101, BAActivityBundleList.BUNDLE_LIST_PARENT_TYPE_RESULT);
        fromResults.onBackPressed();
        // Opened from search results, back only finishes the list and starts nothing.
        assertNull(shadowOf(fromResults).getNextStartedActivity());
        assertTrue(fromResults.isFinishing());

        BAActivityBundleList fromWebView = openList(101, BAActivityBundleList.BUNDLE_LIST_PARENT_TYPE_WEBVIEW);
        fromWebView.onBackPressed();
        assertEquals(BAActivityWebView.class.getName(), shadowOf(fromWebView).getNextStartedActivity().getComponent().getClassName());
    }
}
