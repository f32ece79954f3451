/* Stand-in for the uni-app (DCloud) runtime, the host program. */
package io.dcloud.common.constant;

import org.json.JSONObject;

public class DOMException {
    public static final String MSG_PARAMETER_ERROR = "Invalid parameter";
    public static final String MSG_USER_CANCEL = "User canceled";

    public static String toJSON(int code, String message) {
        return "{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}";
    }
}
