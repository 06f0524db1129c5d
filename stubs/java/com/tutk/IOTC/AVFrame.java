/** Stand-in for the TUTK AV SDK's frame: one video or audio frame received from a camera. */
package com.tutk.IOTC;

public class AVFrame {

    public static final int MEDIA_CODEC_VIDEO_H264 = 0x4E;
    public static final int MEDIA_CODEC_AUDIO_AAC = 0x88;

    public final int codecId;
    public byte[] frmData;
    /** Milliseconds since the stream started. */
    public int timestamp;
    public int frmNo;
    /** 0 = unknown. */
    public int fps;
    public int camIndex;
    /** A frame before this one was lost; decoding must wait for the next key frame. */
    public boolean lost;
    private final boolean mKeyFrame;

    public AVFrame(int codecId, boolean keyFrame, int frmNo, int timestamp, int fps, byte[] frmData) {
        this.codecId = codecId;
        this.mKeyFrame = keyFrame;
        this.frmNo = frmNo;
        this.timestamp = timestamp;
        this.fps = fps;
        this.frmData = frmData;
    }

    public boolean isKeyFrame() {
        return mKeyFrame;
    }

    public boolean isAACCodec() {
        return codecId == MEDIA_CODEC_AUDIO_AAC;
    }
}
