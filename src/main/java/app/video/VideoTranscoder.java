/*
 * Re-encodes a file's video track as AVC at the bit rate, frame rate and key-frame interval from a
 * VideoCompressConfig, keeping the source width and height, and copies its audio track unchanged
 * into an MP4. The public transcode opens the source on the caller's thread, then does the work on
 * a new thread and reports through TranscodeListener. The private transcode runs decoder and
 * encoder in one loop in ByteBuffer mode, with no Surface, copying each decoded frame into an
 * encoder input buffer. Audio samples are written only after the video stream has ended.
 */
package app.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import video.config.VideoCompressConfig;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Encodes a file's video track again at the config's settings, in buffer mode, off the caller's thread; copies its audio. */
public class VideoTranscoder {
    /**
     * Timeout for each dequeue, in microseconds: 10 000 µs is 10 ms, so a pass of the loop in
     * which nothing is ready waits up to about 40 ms over its four dequeues.
     */
    private static final long TIMEOUT_US = 10_000;

    /**
     * The single instance has no fields, so callers on several threads share no state through it.
     */
    private static final VideoTranscoder instance = new VideoTranscoder();

    private VideoTranscoder() {
    }

    public static VideoTranscoder getInstance() {
        return instance;
    }

    /**
     * Every callback runs on the thread named "VideoTranscoder", never on the caller's thread.
     * Progress is reported only as 0 once the codecs start and 1 just before completion.
     */
    public interface TranscodeListener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    /**
     * setDataSource runs here, on the caller's thread, so an unreadable src throws IOException
     * before any thread starts; after that every outcome goes to the listener. There are two
     * extractors because track selection and read position belong to each extractor: one reads
     * through the video while the other stays at the start of the audio until the video is done.
     */
    public void transcode(String src, String dest, VideoCompressConfig config, TranscodeListener listener) throws IOException {
        MediaExtractor video = new MediaExtractor();
        video.setDataSource(src);
        MediaExtractor audio = new MediaExtractor();
        audio.setDataSource(src);
        new Thread(() -> {
            try {
                transcode(video, audio, dest, config, listener);
                listener.onTranscodeProgress(1);
                listener.onTranscodeCompleted();
            } catch (Exception e) {
                listener.onTranscodeFailed(e);
            } finally {
                // Both extractors are released after success or failure; the inner transcode
                // releases the codecs and the muxer itself.
                video.release();
                audio.release();
            }
        }, "VideoTranscoder").start();
    }

    /**
     * Selects and returns the first track whose MIME type starts with the prefix, so "video/avc"
     * matches "video/". Returns -1 when no track matches, and then nothing is selected.
     */
    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    private static void transcode(MediaExtractor video, MediaExtractor audio, String dest, VideoCompressConfig config,
                                  TranscodeListener listener) throws IOException {
        int videoIndex = selectTrack(video, "video/");
        // A file with only audio fails here, before any codec or muxer is created.
        if (videoIndex < 0) {
            throw new IOException("No video track");
        }
        // Audio is optional: -1 gives an output with only video.
        int audioIndex = selectTrack(audio, "audio/");
        MediaFormat input = video.getTrackFormat(videoIndex);
        // Only width and height come from the input. For quality 3 the config adds 1 000 000
        // bit/s, 24 fps and a key frame every 2 s.
        MediaFormat output = MediaFormat.createVideoFormat(VideoCompressConfig.VIDEO_MIME_TYPE,
                input.getInteger(MediaFormat.KEY_WIDTH), input.getInteger(MediaFormat.KEY_HEIGHT));
        output.setInteger(MediaFormat.KEY_BIT_RATE, config.videoBitRate);
        output.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
        output.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.iFrameInterval);
        // The encoder is fed bytes copied from the decoder's output buffers rather than a Surface,
        // so a YUV 420 byte layout is declared.
        output.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

        MediaCodec decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
        MediaCodec encoder = MediaCodec.createEncoderByType(VideoCompressConfig.VIDEO_MIME_TYPE);
        MediaMuxer muxer = new MediaMuxer(dest, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The finally block releases the codecs and the muxer on every exit; muxer.stop is reached
        // only when both loops finish.
        try {
            decoder.configure(input, null, null, 0);
            encoder.configure(output, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            decoder.start();
            encoder.start();
            listener.onTranscodeProgress(0);
            MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo encoded = new MediaCodec.BufferInfo();
            // Becomes true once the extractor runs out of samples and the end-of-stream buffer has
            // been queued, so no decoder input is dequeued after that.
            boolean extracted = false;
            int frame = -1; // a decoded buffer that waits for an encoder input buffer
            // Muxer track indexes stay -1 until the encoder reports its output format.
            int videoTrack = -1;
            int audioTrack = -1;
            // The loop ends only when the encoder emits a buffer flagged end of stream. Each pass
            // does at most one step of each stage (feed the decoder, take a decoded frame, pass it
            // to the encoder, drain one encoded buffer), so no stage waits on another for more
            // than one timeout.
            while ((encoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                int in = extracted ? -1 : decoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    int size = video.readSampleData(decoder.getInputBuffer(in), 0);
                    // readSampleData returns -1 after the last sample of the selected track.
                    extracted = size < 0;
                    if (extracted) {
                        decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        // The sample time becomes the presentation time, so encoded frames keep
                        // the source timing.
                        decoder.queueInputBuffer(in, 0, size, video.getSampleTime(), 0);
                        video.advance();
                    }
                }
                // A new decoded buffer is taken only when none is still waiting, and no longer
                // once the decoder has given its end-of-stream buffer. Negative answers, such as
                // try-again-later or output-format-changed, leave frame below zero and are
                // dropped.
                if (frame < 0 && (decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                    frame = decoder.dequeueOutputBuffer(decoded, TIMEOUT_US);
                }
                in = frame < 0 ? -1 : encoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    ByteBuffer data = decoder.getOutputBuffer(frame);
                    // Limits the decoded buffer to its valid bytes, so put copies exactly
                    // decoded.size bytes.
                    data.position(decoded.offset).limit(decoded.offset + decoded.size);
                    encoder.getInputBuffer(in).put(data);
                    // The decoder's flags pass on unchanged, so its end-of-stream flag reaches the
                    // encoder and, once the encoder outputs it, ends the loop.
                    encoder.queueInputBuffer(in, 0, decoded.size, decoded.presentationTimeUs, decoded.flags);
                    // The decoded buffer goes back only after its bytes are copied; resetting
                    // frame lets the next pass take a new one.
                    decoder.releaseOutputBuffer(frame, false);
                    frame = -1;
                }
                int out = encoder.dequeueOutputBuffer(encoded, TIMEOUT_US);
                // The encoder's real output format is known only here, so both tracks are added at
                // this point: MediaMuxer accepts no new track after start.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    videoTrack = muxer.addTrack(encoder.getOutputFormat());
                    audioTrack = audioIndex < 0 ? -1 : muxer.addTrack(audio.getTrackFormat(audioIndex));
                    muxer.start();
                } else if (out >= 0) {
                    // Codec-config buffers are skipped because the format given to addTrack
                    // carries that data; empty buffers, such as a bare end-of-stream one, are
                    // skipped too.
                    if (encoded.size > 0 && (encoded.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(videoTrack, encoder.getOutputBuffer(out), encoded);
                    }
                    encoder.releaseOutputBuffer(out, false);
                }
            }
            // One 1 MiB buffer (1 << 20 bytes) is reused for every audio sample.
            ByteBuffer sample = ByteBuffer.allocate(1 << 20);
            // Reuses the encoded BufferInfo: readSampleData gives the size, and set fills in
            // offset, time and flags. With no audio track the loop does not run.
            while (audioTrack >= 0 && (encoded.size = audio.readSampleData(sample, 0)) >= 0) {
                encoded.set(0, encoded.size, audio.getSampleTime(), audio.getSampleFlags());
                muxer.writeSampleData(audioTrack, sample, encoded);
                audio.advance();
            }
            muxer.stop();
        } finally {
            decoder.release();
            encoder.release();
            muxer.release();
        }
    }
}
