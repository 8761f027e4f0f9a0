/*
 * Immutable result of a version check: whether a newer version exists, whether the app must be
 * blocked for this version, and an extra message, all fixed in the constructor.
 */
package de.valridex.B24;

class BAVersionRequestResult {
    private final boolean mIsNewVersionAvailable;
    private final boolean mHasToBlockAppForVersion;
    private final String mAdditionalMessageForVersion;


    BAVersionRequestResult(boolean isNewVersionAvailable, boolean hasToBlockAppForVersion, String additionalMessageForVersion) {
        mIsNewVersionAvailable = isNewVersionAvailable;
        mHasToBlockAppForVersion = hasToBlockAppForVersion;
        mAdditionalMessageForVersion = additionalMessageForVersion;
    }

    boolean getIsNewVersionAvailable() {
        return mIsNewVersionAvailable;
    }

    boolean getHasToBlockAppForVersion() {
        return mHasToBlockAppForVersion;
    }

    String getAdditionalMessageForVersion() {
        return mAdditionalMessageForVersion;
    }
}
