package de.valridex.B24;

/**
 * Constants shared by the screens.
 */
class BAConstants {
    /**
     * URLs holding one of these words are WebOPAC pages and stay in the web view.
     */
    static final String[] KEY_WORDS_FOR_STAYING_IN_WEBVIEW = {"/webopac", "/mobile/"};
}
