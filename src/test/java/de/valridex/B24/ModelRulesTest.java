/*
 * Robolectric tests of parsing and storage rules, using an application context only for
 * BASettings. userFrom wraps XML child elements in a "userdata" root, parses them with the JDK's
 * DOM parser and passes the child nodes to BAUser.fillUserFromNodeList. The other tests call
 * BALibrarySettings, BASettings, BAUtil and BAActivityWebView directly with fixed input and
 * compare exact results.
 */
package de.valridex.B24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The rules the jobs rest on: reading a WebOPAC user, library settings, stored logins and cookies,
 * the login input check and the WebOPAC version check.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Stored logins, cookies and the current library go through this object. Each test builds its
     * own data.
     */
    private final BASettings mSettings = new BASettings(RuntimeEnvironment.getApplication());

    @After
    public void finishBackgroundTasks() {
        TestSupport.finishBackgroundTasks();
    }

    private static BAUser userFrom(String children) throws Exception {
        // The children are joined into the string as they are. They must be well-formed XML with
        // no whitespace between elements, because the DOM parser would add that whitespace as text
        // nodes and shift the positions the user is read by.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<userdata>" + children + "</userdata>").getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement().getChildNodes();
        BAUser user = new BAUser();
        BAUser.fillUserFromNodeList(user, nodes);
        return user;
    }

    @Test
    public void userIsReadByPositionThenNameAndFlagByElementName() throws Exception {
        BAUser user = userFrom("<status>3</status><message></message><barcode>40001</barcode><userid>M0001</userid>"
                + "<CanB24SelfCheckout>True</CanB24SelfCheckout><name>Erika Mustermann</name>");
        assertEquals(3, user.getStatus());
        assertEquals(40001, user.getBarcode(), 0);
        assertEquals("M0001", user.getUserId());
        assertEquals("Erika Mustermann", user.getPersonalName());
        assertTrue(user.getCanB24SelfCheckout());

        BAUser withoutName = userFrom("<status>1</status><message></message><barcode>x</barcode><userid>M0002</userid>"
                + "<CanB24SelfCheckout>true</CanB24SelfCheckout>");
        // A non-numeric barcode "x" is read as 0.
        assertEquals(0, withoutName.getBarcode(), 0);
        // Without a name element, the name is an empty string, not null.
        assertEquals("", withoutName.getPersonalName());
        // Here the flag is the fifth element, with the lowercase value "true", and the test
        // expects false.
        assertFalse(withoutName.getCanB24SelfCheckout());
    }

    @Test
    public void refusedUsersKeepOnlyTheirMessage() throws Exception {
        BAUser wrong = userFrom("<status>-1</status><message>Benutzername oder Passwort falsch</message><barcode>1</barcode><userid>M1</userid>");
        assertEquals(-1, wrong.getStatus());
        assertEquals("Benutzername oder Passwort falsch", wrong.getErrorMsg());
        // Status -1 keeps the message but leaves the user id empty, even though a userid element
        // is present.
        assertEquals("", wrong.getUserId());

        BAUser blocked = userFrom("<status>-2</status><message>Kontodaten nicht gültig</message>");
        // Status -2 replaces the server's message with the fixed blocked-account text.
        assertTrue(blocked.getErrorMsg().startsWith("Ihr Benutzerkonto bei Ihrem ausgewählten WebOPAC wurde gesperrt."));

        BAUser garbled = userFrom("<status>kaputt</status>");
        // A status that is not a number becomes -1, with the generic unknown-error message.
        assertEquals(-1, garbled.getStatus());
        assertEquals("Unbekannter Fehler", garbled.getErrorMsg());
    }

    @Test
    public void librarySettingsKeepDefaultsForMissingOrBadKeys() {
        BALibrarySettings settings = new BALibrarySettings();
        BALibrarySettings.fillLibrarySettingFromJson(settings, "{\"B24ShowIdCard\":\"vielleicht\",\"B24ShowMediaScan\":false,"
                + "\"B24ShowAllowCheckout\":\"2\",\"IsReaderRegistrationActive\":true}");
        // "vielleicht" is not a boolean, so the ID card default of true stays.
        assertTrue(settings.isReaderCardEnabled());
        assertFalse(settings.isMediaScanEnabled());
        assertTrue(settings.isRegisterEnabled());
        assertFalse(settings.isPasswordResetEnabled());
        // The string "2" for checkout maps to the RFID constant.
        assertEquals(BALibrarySettings.VALUE_SELF_CHECKOUT_ENABLED_RFID, settings.getCheckoutSetting());
        assertEquals("0.0.0.0", settings.getVersionNumberWebOPAC());

        BALibrarySettings untouched = new BALibrarySettings();
        // Input that is not JSON leaves every default in place: checkout "0" and media scan on.
        BALibrarySettings.fillLibrarySettingFromJson(untouched, "<html>404</html>");
        assertEquals("0", untouched.getCheckoutSetting());
        assertTrue(untouched.isMediaScanEnabled());
    }

    @Test
    public void savedLoginsAreUniquePerLibraryAndUserAndSortedByCity() {
        BALibrary fern = TestSupport.library(104, "Hochschulbibliothek Fernstadt", "Fernstadt", "https://opac.fernstadt.example/webopac");
        mSettings.addLibraryUserBundle(TestSupport.MUSTERSTADT, TestSupport.user("leser1", "geheim1", 3, "M0001", "", true));
        // Same library and same user id with a different password is not added again, and the
        // first password, "geheim1", is kept.
        mSettings.addLibraryUserBundle(TestSupport.MUSTERSTADT, TestSupport.user("leser1", "anders", 3, "M0001", "", true));
        // The same user at another library counts as a separate saved login.
        mSettings.addLibraryUserBundle(fern, TestSupport.user("leser1", "geheim1", 3, "M0001", "", true));
        mSettings.addLibraryUserBundle(TestSupport.MUSTERSTADT, TestSupport.user("leser2", "geheim2", 1, "M0002", "", false));

        List<String> cities = new ArrayList<>();
        for (BALibraryUserBundle bundle : mSettings.getLibraryUserBundleList()) {
            cities.add(bundle.getLibrary().getCity() + ":" + bundle.getUser().getUserId());
        }
        // The list comes back sorted by city, so Fernstadt comes before both Musterstadt entries,
        // whatever order they were added in.
        assertEquals(List.of("Fernstadt:M0001", "Musterstadt:M0001", "Musterstadt:M0002"), cities);
        assertEquals("geheim1", mSettings.getLibraryUserBundleList(101).get(0).getUser().getPassword());

        // Deletion finds the login by library and user id alone. The empty name and password do
        // not matter.
        mSettings.deleteLibraryUserBundle(TestSupport.MUSTERSTADT, TestSupport.user("", "", 0, "M0002", "", false));
        assertEquals(2, mSettings.getLibraryUserBundleListCount());
        // Deleting an id that is not stored changes nothing.
        mSettings.deleteLibraryUserBundle(TestSupport.MUSTERSTADT, TestSupport.user("", "", 0, "M9999", "", false));
        assertEquals(2, mSettings.getLibraryUserBundleListCount());
    }

    @Test
    public void loginsWithWrongStatusGoByNameAndPasswordOrById() {
        mSettings.addLibraryUserBundle(TestSupport.MUSTERSTADT, TestSupport.user("leser1", "geheim1", -2, "M0001", "", false));
        mSettings.addLibraryUserBundle(TestSupport.MUSTERSTADT, TestSupport.user("leser1", "geheim1", -2, "M0009", "", false));
        mSettings.addLibraryUserBundle(TestSupport.MUSTERSTADT, TestSupport.user("leser2", "geheim2", 1, "M0002", "", false));

        // One call removes both "leser1" entries, M0001 by its id and M0009 by its matching name
        // and password, and leaves only M0002.
        mSettings.deleteLibraryUserBundleWithWrongStatus(TestSupport.MUSTERSTADT, TestSupport.user("leser1", "geheim1", -2, "M0001", "", false));
        assertEquals(1, mSettings.getLibraryUserBundleListCount());
        assertEquals("M0002", mSettings.getLibraryUserBundleList().get(0).getUser().getUserId());
        // The id M0007 matches nothing, but "leser2" with "geheim2" does, so the last entry goes
        // too.
        mSettings.deleteLibraryUserBundleWithWrongStatus(TestSupport.MUSTERSTADT, TestSupport.user("leser2", "geheim2", -2, "M0007", "", false));
        assertEquals(0, mSettings.getLibraryUserBundleListCount());
    }

    @Test
    public void cookiesAreStoredPerLibraryWithoutSessionHttpOnlyAndConsentParts() {
        // The session id, HttpOnly and cookie-consent parts are dropped. Each part kept is
        // followed by "; ", the last one included, which gives "a=1; b=2; ".
        mSettings.setCookieForLibrary("101", "a=1; ASP.NET_SessionId=x; HttpOnly; cookieconsent_status=dismiss; b=2");
        mSettings.setCookieForLibrary("104", null);
        assertEquals("a=1; b=2; ", mSettings.getCookieForLibrary("101"));
        // A cookie stored as null reads back as an empty string.
        assertEquals("", mSettings.getCookieForLibrary("104"));
    }

    @Test
    public void changedLibraryKeepsItsOtherDataAndSettings() {
        BALibrary stored = TestSupport.library(101, "Stadtbibliothek Musterstadt", "Musterstadt", "https://opac-alt.musterstadt.example/webopac");
        stored.setSettings(new BALibrarySettings());
        mSettings.setCurrentLibrary(stored);
        // An update with the same id 101 takes the new WebOPAC address.
        mSettings.updateCurrentLibrary(TestSupport.library(101, "anders", "anders", TestSupport.MUSTERSTADT_OPAC));

        BALibrary current = mSettings.getCurrentLibrary();
        assertEquals(TestSupport.MUSTERSTADT_OPAC, current.getWebOpacUrl());
        // The stored name and settings win over those in the update, so "anders" is not applied.
        assertEquals("Stadtbibliothek Musterstadt", current.getCustomerName());
        assertEquals("0", current.getSettings().getCheckoutSetting());
    }

    @Test
    public void loginInputNeedsAUserIdAndAtLeastThreeCharacterPin() {
        assertTrue(BAUtil.checkLoginData("leser1", "abc"));
        assertFalse(BAUtil.checkLoginData("leser1", "ab"));
        // An empty user name fails however long the password is.
        assertFalse(BAUtil.checkLoginData("", "abcdef"));
    }

    @Test
    public void webOpacVersionIsValidFromFourSevenThree() {
        assertTrue(BAActivityWebView.isMinimumVersionValid("4.7.3"));
        // "4.10.0" passes, so the parts are compared as numbers: 10 is greater than 7, while a
        // text comparison would put it lower.
        assertTrue(BAActivityWebView.isMinimumVersionValid("4.10.0"));
        // A version with fewer parts still passes when its first part is higher.
        assertTrue(BAActivityWebView.isMinimumVersionValid("5.0"));
        assertFalse(BAActivityWebView.isMinimumVersionValid("4.7.2.9"));
        assertFalse(BAActivityWebView.isMinimumVersionValid("3.9.9"));
    }
}
