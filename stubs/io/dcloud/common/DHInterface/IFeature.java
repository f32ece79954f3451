/* Stand-in for the uni-app (DCloud) runtime, the host program. */
package io.dcloud.common.DHInterface;

public interface IFeature {
    String execute(IWebview webview, String action, String[] args);
}
