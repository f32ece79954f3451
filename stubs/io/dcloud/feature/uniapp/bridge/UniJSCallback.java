/* Stand-in for the uni-app (DCloud) runtime, the host program. */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
