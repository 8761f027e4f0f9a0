/*
 * Pairs one library with one user account, so both are stored, listed and deleted together as one
 * entry.
 */
package de.valridex.B24;

class BALibraryUserBundle {

    private final BALibrary mLibrary;
    private final BAUser mUser;

    BALibraryUserBundle(final BALibrary library, final BAUser user) {
        this.mLibrary = library;
        this.mUser = user;
    }

    BALibrary getLibrary() {
        return mLibrary;
    }

    public BAUser getUser() {
        return mUser;
    }
}
