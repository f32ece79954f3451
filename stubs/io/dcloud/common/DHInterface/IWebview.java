/* Stand-in for the uni-app (DCloud) runtime, the host program. */
package io.dcloud.common.DHInterface;

public interface IWebview {
    IApp obtainApp();

    IFrameView obtainFrameView();

    String obtainFullUrl();

    void executeScript(String script);
}
