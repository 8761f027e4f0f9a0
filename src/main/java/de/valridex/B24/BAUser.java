package de.valridex.B24;

import android.util.Log;

import org.w3c.dom.NodeList;

/**
 * The Class BAUser - Values of one BAUser/Borrower
 */
public class BAUser {
    private int mStatus = 0;
    /**
     * Held as a double, so very long barcodes may lose digits beyond double precision.
     */
    private double mBarcode = 0;
    private String mUserId = "";
    private String mUserName = "";
    private String mPassword = "";
    private String mPersonalName = "";
    private boolean mCanB24SelfCheckout = false;
    private String mErrorMsg = "";


    /**
     * Sets the status.
     *
     * @param mStatus the new status
     */
    private void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    /**
     * Sets the barcode.
     *
     * @param mBarcode the new barcode
     */
    public void setBarcode(double mBarcode) {
        this.mBarcode = mBarcode;
    }

    /**
     * Sets the user id.
     *
     * @param mUserId the new user id
     */
    private void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    /**
     * Sets the user name.
     *
     * @param mUserName the new user name
     */
    public void setUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    /**
     * Sets the password.
     *
     * @param mPassword the new password
     */
    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    /**
     * Sets the personal name.
     *
     * @param mPersonalName the new personal name
     */
    public void setPersonalName(String mPersonalName) {
        this.mPersonalName = mPersonalName;
    }

    /**
     * Sets the CanB24SelfCheckout Flag
     *
     * @param mCanB24SelfCheckout true if B24 self checkout allowed
     */
    public void setCanB24SelfCheckout(boolean mCanB24SelfCheckout) {
        this.mCanB24SelfCheckout = mCanB24SelfCheckout;
    }

    /**
     * Sets the error message.
     *
     * @param errorMsg the new error message
     */
    private void setErrorMsg(String errorMsg) {
        // This one server message is swapped for a fuller German explanation; any other text is
        // stored as given.
        if (errorMsg.equals("Kontodaten nicht gültig"))
            mErrorMsg = "Ihr Benutzerkonto bei Ihrem ausgewählten WebOPAC wurde gesperrt. Bitte wenden Sie sich an Ihre Bibliothek für eine weitere Auskunft.";
        else
            mErrorMsg = errorMsg;
    }

    /**
     * Gets the status.
     *
     * @return the status
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Gets the barcode.
     *
     * @return the barcode
     */
    public double getBarcode() {
        return mBarcode;
    }

    /**
     * Gets the user id.
     *
     * @return the user id
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * Gets the user name.
     *
     * @return the user name
     */
    public String getUserName() {
        return mUserName;
    }

    /**
     * Gets the personal name.
     *
     * @return the personal name
     */
    public String getPersonalName() {
        return mPersonalName;
    }

    /**
     * Is user allowed for B24 self checkout?
     *
     * @return True if B24 self checkout allowed
     */
    public boolean getCanB24SelfCheckout() {
        return mCanB24SelfCheckout;
    }

    /**
     * Gets the error message.
     *
     * @return the error message
     */
    public String getErrorMsg() {
        return mErrorMsg;
    }

    /**
     * Gets the password.
     *
     * @return the password
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Fill a user object with nodelist values from the webservice
     *
     * @param user        The user object
     * @param retNodeList The nodelist
     */
    public static void fillUserFromNodeList(BAUser user, NodeList retNodeList) {
        try {
            user.setStatus(Integer.parseInt(retNodeList.item(0).getTextContent()));
        } catch (Exception ex) {
            Log.e("UtilUser", "Cannot set Status from WebService-Result: \n" + ex.toString());
            // A status that cannot be parsed is treated as -1, so the error branch below runs and
            // the other fields keep their defaults.
            user.setStatus(-1);
        }
        // Only statuses -1 and -2 stop the fill early; any other value, 3 included, reads on into
        // barcode, user id, name and flag.
        if (user.getStatus() != 3) {
            if (user.getStatus() == -1 || user.getStatus() == -2) {
                try {
                    // The error text must sit at index 1 when the status is -1 or -2.
                    user.setErrorMsg(retNodeList.item(1).getTextContent());
                } catch (Exception ex) {
                    Log.e("UtilUser", "Cannot set ErrorMsg from WebService-Result: \n" + ex.toString());
                    user.setErrorMsg("Unbekannter Fehler");
                }
                return;
            }
        }

        try {
            // Barcode, user id and status are read by fixed position (2, 3 and 0), so the
            // webservice must keep this element order.
            user.setBarcode(Double.parseDouble(retNodeList.item(2).getTextContent()));
        } catch (Exception ex) {
            Log.e("UtilUser", "Cannot set Barcode from WebService-Result: \n" + ex.toString());
            user.setBarcode(0);
        }

        try {
            user.setUserId(retNodeList.item(3).getTextContent());
        } catch (Exception ex) {
            Log.e("UtilUser", "Cannot set UserId from WebService-Result: \n" + ex.toString());
            user.setUserId("");
        }

        try {
            // Name and flag are looked up by node name instead of position, and the first match
            // wins.
            for (int i = 0; i < retNodeList.getLength(); i++) {
                if (retNodeList.item(i).getNodeName().equals("name")) {
                    user.setPersonalName(retNodeList.item(i).getTextContent());
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e("UtilUser", "Cannot set PersonalName from WebService-Result: \n" + ex.toString());
            // If reading fails mid-loop the name falls back to empty.
            user.setPersonalName("");
        }
        try {
            for (int i = 0; i < retNodeList.getLength(); i++) {
                if (retNodeList.item(i).getNodeName().equals("CanB24SelfCheckout")) {
                    // Only the exact text "True" sets the flag; "true", "1" or a missing node
                    // leave it false.
                    user.setCanB24SelfCheckout(retNodeList.item(i).getTextContent().equals("True"));
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e("UtilUser", "Cannot set CanB24SelfCheckout from WebService-Result: \n" + ex.toString());
            user.setCanB24SelfCheckout(false);
        }
    }

}
