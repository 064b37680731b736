// Stand-in for the TRTC SDK's TRTCCloudDef (constants and parameter holders); see TRTCCloud.
package com.tencent.trtc;

public class TRTCCloudDef {
    public static final int TRTC_AUDIO_QUALITY_SPEECH = 1;
    public static final int TRTC_APP_SCENE_VOICE_CHATROOM = 1;

    /** What enterRoom needs; the credentials are taken as given, since sign-in is not rebuilt. */
    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public String strRoomId;
    }

    /** One frame of custom-captured audio. */
    public static class TRTCAudioFrame {
        public int sampleRate;
        public int channel;
        public byte[] data;
        public long timestamp;
    }
}
