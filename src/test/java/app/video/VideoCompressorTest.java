/*
 * Drives the VideoCompressor feature through the Robolectric host: a 5000-byte file is registered
 * as one video track, and each call's callback script is reduced to its JSON message. The tests
 * check where the output lands and its reported size, the error codes, and that "low" configures
 * the encoder with a lower bit rate than "high".
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoCompressorTest {
    private final Host host = new Host();
    /**
     * Each test instance writes in.mp4 under the activity's files folder, which the tests name
     * only as "in.mp4".
     */
    private final File src = new File(host.activity.getFilesDir(), "in.mp4");

    public VideoCompressorTest() throws Exception {
        Files.write(src.toPath(), new byte[5000]);
    }

    private JSONObject compress(String json) throws Exception {
        String script = host.callFeature("VideoCompressor", "compressVideo", json);
        // Keeps the text from the first '{' up to, but not including, the last ')', i.e. the
        // object passed as the script's argument, and returns its "message" object.
        return JSON.parseObject(script.substring(script.indexOf('{'), script.lastIndexOf(')'))).getJSONObject("message");
    }

    @Test
    public void compressAnswersTheNewFileInTheTempFolderOrTheAskedFolder() throws Exception {
        Host.registerVideo(src.getPath());
        JSONObject ok = compress("{\"src\":\"in.mp4\",\"quality\":\"low\"}");
        File out = new File(ok.getString("tempFilePath"));
        assertEquals(new File(host.obtainAppTempPath()), out.getParentFile());
        assertEquals(out.length(), ok.getLongValue("size"));
        // The output is as long as the 5000 bytes registered as input.
        assertEquals(5000, out.length());

        // A filename ending in "/" names a folder, so the result lands under files/out.
        ok = compress("{\"src\":\"in.mp4\",\"filename\":\"out/\"}");
        assertEquals(new File(host.activity.getFilesDir(), "out"), new File(ok.getString("tempFilePath")).getParentFile());
    }

    @Test
    public void compressAnswersErrors() throws Exception {
        assertEquals(-1, compress("{bad json").getIntValue("code"));
        // -1 answers JSON that cannot be parsed; -99 answers this call, for which the test
        // registers no track for in.mp4.
        assertEquals(-99, compress("{\"src\":\"in.mp4\"}").getIntValue("code"));
    }

    @Test
    public void theEncoderGetsTheQualitysBitRate() throws Exception {
        // A one-element array lets the anonymous codec hand the configured bit rate back to the
        // test.
        int[] bitRate = new int[1];
        // Replaces Robolectric's AVC encoder with one that copies input to output and records the
        // bit rate it is configured with; both buffer sizes are 1 << 16 = 65 536 bytes.
        ShadowMediaCodec.addEncoder("video/avc", new CodecConfig(1 << 16, 1 << 16, new CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                bitRate[0] = format.getInteger(MediaFormat.KEY_BIT_RATE);
            }
        }));
        Host.registerVideo(src.getPath());
        compress("{\"src\":\"in.mp4\",\"quality\":\"low\"}");
        int low = bitRate[0];
        compress("{\"src\":\"in.mp4\",\"quality\":\"high\"}");
        assertTrue(low > 0 && low < bitRate[0]);
    }
}
