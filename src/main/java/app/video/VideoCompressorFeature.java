package app.video;

import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IWebview;

/**
 * The feature VideoCompressor that data/dcloud_properties.xml registers: the host hands each action to it.
 */
public class VideoCompressorFeature implements IFeature {

    @Override
    public String execute(IWebview webview, String action, String[] args) {
        if ("compressVideo".equals(action)) {
            VideoCompressor.getInstance().compressVideo(webview, args);
        }
        return null;
    }
}
