/*
 * Bridges JavaScript in a WebView to native code. Each annotated method builds a Message carrying
 * one of the codes below and passes it to the Handler given at construction. dispatchMessage runs
 * the handler synchronously on the calling thread, which for bridge calls is a WebView background
 * thread rather than the Handler's looper, so handling code must not assume the UI thread.
 */
package de.valridex.B24;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.webkit.JavascriptInterface;

public class BAWebJavaScriptInterface {
    private final Handler mHandler;

    /**
     * The receiving handler tells the events apart by these values in the what field.
     */
    static final int WEB_JAVA_INTERFACE_MESSAGE_ON_LOGIN = 0x100;
    static final int WEB_JAVA_INTERFACE_MESSAGE_ON_START_PAYMENT = 0x101;

    static final int WEB_JAVA_INTERFACE_ON_MEDIA_SCAN_CAMERA = 0x102;
    static final int WEB_JAVA_INTERFACE_ON_MEDIA_SCAN_RFID = 0x103;
    static final int WEB_JAVA_INTERFACE_ON_CHECKOUT_SUCCESS = 0x104;

    BAWebJavaScriptInterface(Handler Handler) {
        mHandler = Handler;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onLogin() {
        Message msg = getMessage(WEB_JAVA_INTERFACE_MESSAGE_ON_LOGIN);
        mHandler.dispatchMessage(msg);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onStartPayment() {
        Message msg = getMessage(WEB_JAVA_INTERFACE_MESSAGE_ON_START_PAYMENT);
        mHandler.dispatchMessage(msg);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onMediaScanCamera() {
        Message msg = getMessage(WEB_JAVA_INTERFACE_ON_MEDIA_SCAN_CAMERA);
        mHandler.dispatchMessage(msg);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onMediaScanRfid() {
        Message msg = getMessage(WEB_JAVA_INTERFACE_ON_MEDIA_SCAN_RFID);
        mHandler.dispatchMessage(msg);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onCheckoutSuccess(String virtBAid, String moneyToCheckOut) {
        // Both strings arrive unparsed from JavaScript and travel as a Pair in obj, the id first
        // and the amount second.
        Message msg = getMessageWithParams(WEB_JAVA_INTERFACE_ON_CHECKOUT_SUCCESS, virtBAid, moneyToCheckOut);
        mHandler.dispatchMessage(msg);
    }

    private Message getMessage(int message) {
        Message msg = new Message();
        msg.what = message;
        return msg;
    }

    private Message getMessageWithParams(int message, String param1, String param2) {
        Message msg = new Message();
        msg.what = message;
        msg.obj = new Pair<>(param1, param2);
        return msg;
    }
}
