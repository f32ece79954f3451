/* Stand-in for the uni-app (DCloud) runtime, the host program. */
package io.dcloud.common.DHInterface;

public interface IApp {
    String obtainAppTempPath();

    String convert2AbsFullPath(String path);

    String convert2WebviewFullPath(String webviewUrl, String path);
}
