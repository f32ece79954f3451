/* Stand-in for the uni-app (DCloud) runtime, the host program. */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

/**
 * Builds a callback script, quoting the message unless isJson, and runs it in the webview.
 */
public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 9;

    public static void execCallback(IWebview webview, String callbackId, String message, int status,
                                    boolean isJson, boolean keepAlive) {
        webview.executeScript("plus.bridge.callbackFromNative(" + JSONObject.quote(callbackId)
                + ", {\"status\":" + status + ",\"message\":" + (isJson ? message : JSONObject.quote(message))
                + ",\"keepCallback\":" + keepAlive + "});");
    }
}
