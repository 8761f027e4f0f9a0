/*
 * Immutable pair of a numeric message code and an error message text, both fixed at construction.
 */
package de.valridex.B24;

class BAWebResult {
    private final int mMessageCode;
    private final String mErrorMessage;

    public BAWebResult(int messageCode, String errorMessage) {
        mMessageCode = messageCode;
        mErrorMessage = errorMessage;
    }

    public int getMessageCode() {
        return mMessageCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
