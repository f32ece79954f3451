/* Stand-in for the uni-app (DCloud) runtime, the host program. */
package io.dcloud.common.DHInterface;

public interface IFrameView {
    IApp obtainApp();
}
