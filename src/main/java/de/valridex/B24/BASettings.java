/*
 * Wraps the app's default SharedPreferences to store the current user, the current library, the
 * saved library/user pairs, a start-animation flag and per-library cookies. Objects are stored as
 * Gson JSON strings, with an empty string meaning none, and separate boolean flags record the
 * logged-in and library-set state. Changes to the pair list read the whole list, change it in
 * memory and write it back through replaceLibraryUserBundleList as one preference. Setting or
 * deleting the current user also starts a BASynchronizeWearableTask, so connected wearables
 * receive the new user id.
 */
package de.valridex.B24;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BASettings {

    private final SharedPreferences mPreferences;
    private final Context mContext;
    private final Resources mResources;

    public BASettings(final Context context) {
        mContext = context;
        mResources = context.getResources();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The user JSON and the logged-in flag are written in two separate edits. The wearable task
     * starts after both are applied, so it reads the new user from the same preferences.
     */
    public void setCurrentUser(final BAUser user) {
        Gson gson = new Gson();
        String json = gson.toJson(user);
        mPreferences.edit().putString(mResources.getString(R.string.prefCurrentUser), json).apply();
        mPreferences.edit().putBoolean(mResources.getString(R.string.prefIsUserLoggedIn), true).apply();
        new BASynchronizeWearableTask().execute(mContext);
    }

    /**
     * Returns null when nothing is stored. Otherwise a new object is deserialised on each call, so
     * changes to the returned user are saved only if it is passed back to setCurrentUser.
     */
    public BAUser getCurrentUser() {
        String json = mPreferences.getString(mResources.getString(R.string.prefCurrentUser), "");
        if (json.equals("")) {
            return null;
        }

        Gson gson = new Gson();
        return gson.fromJson(json, BAUser.class);
    }

    /**
     * Clears the user by writing an empty string instead of removing the key; getCurrentUser reads
     * that as no user.
     */
    public void deleteCurrentUser() {
        mPreferences.edit().putString(mResources.getString(R.string.prefCurrentUser), "").apply();
        mPreferences.edit().putBoolean(mResources.getString(R.string.prefIsUserLoggedIn), false).apply();
        new BASynchronizeWearableTask().execute(mContext);
    }

    public boolean isUserLoggedIn() {
        return mPreferences.getBoolean(mResources.getString(R.string.prefIsUserLoggedIn), false);
    }

    public void setCurrentLibrary(final BALibrary library) {
        Gson gson = new Gson();
        String json = gson.toJson(library);
        mPreferences.edit().putString(mResources.getString(R.string.prefCurrentLibrary), json).apply();
        mPreferences.edit().putBoolean(mResources.getString(R.string.prefIsLibrarySet), true).apply();
    }

    public BALibrary getCurrentLibrary() {
        String json = mPreferences.getString(mResources.getString(R.string.prefCurrentLibrary), "");
        if (json.equals("")) {
            return null;
        }

        Gson gson = new Gson();
        return gson.fromJson(json, BALibrary.class);
    }

    public void deleteCurrentLibrary() {
        mPreferences.edit().putString(mResources.getString(R.string.prefCurrentLibrary), "").apply();
        mPreferences.edit().putBoolean(mResources.getString(R.string.prefIsLibrarySet), false).apply();
    }

    public boolean isLibrarySet() {
        return mPreferences.getBoolean(mResources.getString(R.string.prefIsLibrarySet), false);
    }

    /**
     * Skips the add when a pair with the same library id and user id already exists. Otherwise it
     * appends the pair and writes back the whole list, which is saved in city order because
     * getLibraryUserBundleList sorts on every read.
     */
    void addLibraryUserBundle(final BALibrary library, final BAUser user) {
        if (existsLibraryUserBundleList(library, user)) {
            return;
        }

        List<BALibraryUserBundle> bundleList = getLibraryUserBundleList();
        bundleList.add(new BALibraryUserBundle(library, user));
        replaceLibraryUserBundleList(bundleList);
    }

    boolean isLibraryInBundleList(BALibrary library) {
        List<BALibraryUserBundle> bundleList = getLibraryUserBundleList();

        for(BALibraryUserBundle bundle : bundleList) {
            if(bundle.getLibrary().getId() == library.getId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the first pair with a matching library id and user id and writes the list back without
     * it; an empty list or no match leaves storage untouched.
     */
    void deleteLibraryUserBundle(final BALibrary library, final BAUser user) {
        List<BALibraryUserBundle> bundleList = getLibraryUserBundleList();
        if (bundleList.size() == 0 || !existsLibraryUserBundleList(library, user)) {
            return;
        }

        BALibraryUserBundle bundle = null;

        for(BALibraryUserBundle item : bundleList) {
            if(item.getLibrary().getId() == library.getId() &&
                    item.getUser().getUserId().equals(user.getUserId())) {
                bundle = item;
                break;
            }
        }

        if(bundle == null) {
            return;
        }

        bundleList.remove(bundle);

        replaceLibraryUserBundleList(bundleList);
    }

    /**
     * Removes every pair of this library whose user has either the same user id, or the same user
     * name and password, as the given user; for example, a stored entry with a different id but
     * identical login data is removed too.
     */
    void deleteLibraryUserBundleWithWrongStatus(BALibrary library, BAUser user) {
        List<BALibraryUserBundle> bundleList = getLibraryUserBundleList();
        if (bundleList.size() == 0) {
            return;
        }

        ArrayList<BALibraryUserBundle> userToDelete = new ArrayList<>();


        for(BALibraryUserBundle item : bundleList) {
            if((item.getLibrary().getId() == library.getId() &&
                    item.getUser().getPassword().equals(user.getPassword()) &&
                    item.getUser().getUserName().equals(user.getUserName())) ||
                (item.getLibrary().getId() == library.getId() &&
                     item.getUser().getUserId().equals(user.getUserId()))) {
                userToDelete.add(item);
            }
        }

        if (userToDelete.size() == 0) {
            return;
        }

        for(BALibraryUserBundle item : userToDelete) {
            bundleList.remove(item);
        }

        replaceLibraryUserBundleList(bundleList);
    }

    /**
     * Filters the stored list down to one library. The result keeps the city order of the full
     * read and is a new list, so changing it does not touch storage.
     */
    List<BALibraryUserBundle> getLibraryUserBundleList(int libraryId) {
        List<BALibraryUserBundle> userBundleList = new ArrayList<>();
        for (BALibraryUserBundle item : getLibraryUserBundleList()) {
            if (item.getLibrary().getId() == libraryId) {
                userBundleList.add(item);
            }
        }
        return userBundleList;
    }

    /**
     * An empty stored string gives a new empty list. Otherwise the JSON is parsed through a
     * TypeToken that keeps the generic element type, and the result is sorted by each library's
     * city before it is returned.
     */
    List<BALibraryUserBundle> getLibraryUserBundleList() {
        List<BALibraryUserBundle> userBundleList;
        String json = mPreferences.getString(mResources.getString(R.string.prefLibraryUserBundleList), "");
        Type type = new TypeToken<List<BALibraryUserBundle>>() {
        }.getType();

        if (json.equals("")) {
            return new ArrayList<>();
        }

        Gson gson = new Gson();
        userBundleList = gson.fromJson(json, type);


        Collections.sort(userBundleList, new Comparator<BALibraryUserBundle>() {
            @Override
            public int compare(BALibraryUserBundle bundle1, BALibraryUserBundle bundle2) {
                return bundle1.getLibrary().getCity().compareTo(bundle2.getLibrary().getCity());
            }
        });


        return userBundleList;
    }

    int getLibraryUserBundleListCount() {
        List<BALibraryUserBundle> bundleList = getLibraryUserBundleList();
        return (bundleList == null) ? 0 : bundleList.size();
    }

    /**
     * Copies only the web catalogue URL from the argument into the stored current library and
     * saves it again; the argument's other fields are ignored.
     */
    void updateCurrentLibrary(BALibrary library) {
        BALibrary currentLibrary = getCurrentLibrary();
        currentLibrary.setWebOpacUrl(library.getWebOpacUrl());
        deleteCurrentLibrary();
        setCurrentLibrary(currentLibrary);
    }

    /**
     * Finds pairs by the old library's id and gives them the new library's web catalogue URL; the
     * list is written back even when nothing matched.
     */
    void updateSingleLibraryDataOnUserLibraryBundles(BALibrary oldLibrary, BALibrary newLibrary) {
        List<BALibraryUserBundle>  bundles = getLibraryUserBundleList();
        for(BALibraryUserBundle item : bundles) {
            if(item.getLibrary().getId() == oldLibrary.getId()) {
                item.getLibrary().setWebOpacUrl(newLibrary.getWebOpacUrl());
            }
        }
        replaceLibraryUserBundleList(bundles);
    }

    void setStartAnimationShown() {
        String prf = mResources.getString(R.string.prefIsAnimationShown);
        mPreferences.edit().putBoolean(prf, true).apply();
    }

    boolean getStartAnimationShown() {
        String prf = mResources.getString(R.string.prefIsAnimationShown);
        return mPreferences.getBoolean(prf, false);
    }

    /**
     * Splits the cookie string on semicolons and drops each part that contains "ASP", "HttpOnly"
     * or "consent" anywhere, matching case-sensitively. The remaining parts are joined with "; "
     * and stored under a per-library key, e.g. "a=1; ASP.NET_SessionId=x; path=/; HttpOnly"
     * becomes "a=1; path=/; " with the trailing separator kept. A null id or cookie changes
     * nothing.
     */
    void setCookieForLibrary(final String libId, final String cookie) {
        if(libId != null && cookie != null) {

            final String cookieToRemove1 = "ASP";
            final String cookieToRemove2 = "HttpOnly";                  // always cut if cookie has that value
            final String cookieToRemove3 = "consent";

            String[] rawCookies = cookie.split(";");
            StringBuilder cookieBody = new StringBuilder();

            for(String rawCookie : rawCookies) {
                rawCookie = rawCookie.trim();
                if(!rawCookie.contains(cookieToRemove1) &&
                    !rawCookie.contains(cookieToRemove2) &&
                    !rawCookie.contains(cookieToRemove3)) {

                    cookieBody.append(rawCookie);
                    cookieBody.append("; ");
                }
            }

            mPreferences.edit().putString(mContext.getString(R.string.prefPrefixLibraryCookies) + libId, cookieBody.toString()).apply();
        }
    }

    /**
     * Returns an empty string when no cookie has been saved for that library id.
     */
    String getCookieForLibrary(final String libId) {
        return mPreferences.getString(mContext.getString(R.string.prefPrefixLibraryCookies) + libId, "");
    }


    /**
     * Private Methods
     */
    private boolean existsLibraryUserBundleList(BALibrary library, BAUser user) {
        List<BALibraryUserBundle> bundleList = getLibraryUserBundleList(library.getId());
        if (bundleList == null) {
            return false;
        } else {
            boolean userIsAlreadyInList = false;
            for (BALibraryUserBundle bundle : getLibraryUserBundleList(library.getId())) {
                if (bundle.getUser().getUserId().equals(user.getUserId())) {
                    userIsAlreadyInList = true;
                }
            }
            return userIsAlreadyInList;
        }
    }

    /**
     * An empty list is stored as an empty string, not "[]", which is the marker
     * getLibraryUserBundleList treats as no data.
     */
    private void replaceLibraryUserBundleList(List<BALibraryUserBundle> userBundleList) {
        if (userBundleList.isEmpty()) {
            mPreferences.edit().putString(mResources.getString(R.string.prefLibraryUserBundleList), "").apply();
            return;
        }

        Gson gson = new Gson();
        String value = gson.toJson(userBundleList);
        mPreferences.edit().putString(mResources.getString(R.string.prefLibraryUserBundleList), value).apply();
    }

}
