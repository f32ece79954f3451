/*
 * Maps a quality number to fixed AVC encoder settings; any value other than 3 or 2, such as 0 or
 * 5, gets the high settings of 5 000 000 bit/s, 30 fps and a key frame every second.
 */
package video.config;

/** The encoder settings that a compress quality means: 3 = low, 2 = medium, 1 = high. */
public class VideoCompressConfig {
    /**
     * The H.264 MIME type, used both to create the encoder and for its output format.
     */
    public static final String VIDEO_MIME_TYPE = "video/avc";

    public final int videoBitRate;
    public final int frameRate;
    /**
     * Seconds between key frames, as MediaFormat.KEY_I_FRAME_INTERVAL counts them.
     */
    public final int iFrameInterval;

    private VideoCompressConfig(int videoBitRate, int frameRate, int iFrameInterval) {
        this.videoBitRate = videoBitRate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
    }

    public static VideoCompressConfig fromQuality(int quality) {
        switch (quality) {
            case 3:
                return new VideoCompressConfig(1_000_000, 24, 2);
            case 2:
                return new VideoCompressConfig(2_500_000, 30, 2);
            default:
                return new VideoCompressConfig(5_000_000, 30, 1);
        }
    }
}
