/** Stand-in for the TUTK SDK's IO-control definitions: the PTZ commands, the recorder frame header and the camera's response messages. */
package com.tutk.IOTC;

import java.nio.ByteBuffer;

public class AVIOCTRLDEFs {

    /** The ordinal is the PTZ code carried by event 20. */
    public enum ENUM_PTZCMD {
        AVIOCTRL_PTZ_STOP,
        AVIOCTRL_PTZ_KEEP_UP,
        AVIOCTRL_PTZ_KEEP_DOWN,
        AVIOCTRL_PTZ_KEEP_LEFT,
        AVIOCTRL_PTZ_KEEP_RIGHT
    }

    /**
     * The 32-byte header put in front of each frame handed to the recorder, big-endian:
     * magic "GREC" (4), is-video (1), key frame (1), reserved (2), fps (4), timestamp ms (4),
     * frame number (4), payload length (4), reserved (8).
     */
    public static class RecoderVideoFrameHeader {

        public static final int SIZE = 32;
        public static final int MAGIC = 0x47524543;

        public static byte[] parse(AVFrame frame, int fps, boolean isVideo) {
            ByteBuffer b = ByteBuffer.allocate(SIZE);
            b.putInt(MAGIC);
            b.put((byte) (isVideo ? 1 : 0));
            b.put((byte) (frame.isKeyFrame() ? 1 : 0));
            b.putShort((short) 0);
            b.putInt(fps != 0 ? fps : frame.fps);
            b.putInt(frame.timestamp);
            b.putInt(frame.frmNo);
            b.putInt(frame.frmData.length);
            return b.array();
        }
    }

    public static class SMsgAVIoctrlBaseResp {
    }

    /** Event 835. result 0 = applied. */
    public static class SMsgAVIoctrlSetWifiResp extends SMsgAVIoctrlBaseResp {
        public int result;
    }

    /** Event 972. result 3 = no SD card; dates as "yyyyMMdd". */
    public static class SMsgAVIoctrlGetMonthedEventListResp extends SMsgAVIoctrlBaseResp {
        public int result;
        public String[] monthevent_list;
    }

    /** Event 974: the files of one date and type. result 3 = no SD card. */
    public static class SMsgAVIoctrlGetEventFileListResp extends SMsgAVIoctrlBaseResp {
        public int result;
        public String date;
        public String type;
        public String[] file_list;
    }

    /** Event 801. result 0 = quality applied. */
    public static class SMsgAVIoctrlSetStreamCtrlResp extends SMsgAVIoctrlBaseResp {
        public int result;
    }

    /** Event 850. reserved[0] 1 = speaking started, 0 = ended. */
    public static class SMsgAVIoctrlSpeakerProcessResp extends SMsgAVIoctrlBaseResp {
        public byte[] reserved = new byte[4];
    }

    /** Event 953. reserved[0] 1 = the ring is playing. */
    public static class SMsgAVIoctrlGetAlarmRingResp extends SMsgAVIoctrlBaseResp {
        public int alarm_ring_no;
        public byte[] reserved = new byte[4];
    }

    /** Event 958. reserved[0] 1 = the ring is playing. */
    public static class SMsgAVIoctrlPlayAlarmRingResp extends SMsgAVIoctrlBaseResp {
        public int result;
        public byte[] reserved = new byte[4];
    }

    /** Event 961. video_quality 0 = HD, 1 = SD. */
    public static class SMsgAVIoctrlGetAllParamResq extends SMsgAVIoctrlBaseResp {
        public String device_id;
        public String macaddr;
        public String soft_ver;
        public String firm_ver;
        public String model_num;
        public String wifi_ssid;
        public int video_quality;
        public int video_mirror_mode;
        public int pir_detect_switch;
        public int motion_detect_sensitivity;
    }

    /** Event 966. */
    public static class SMsgAVIoctrlSetDeviceAuthenticationInfoResp extends SMsgAVIoctrlBaseResp {
        public int result;
    }

    /** Event 968. user_name is a NUL-terminated C string. */
    public static class SMsgAVIoctrlGetDeviceAuthenticationInfoResp extends SMsgAVIoctrlBaseResp {
        public byte[] user_name = new byte[32];
    }

    /** Event 970. */
    public static class SMsgAVIoctrlGetDeviceAbilityResp extends SMsgAVIoctrlBaseResp {
        public String uid;
        public boolean c_speaker_flag;
        public boolean c_mic_flag;
        public boolean c_ptz_flag;
        public boolean c_temperature_flag;
        public int un_resolution_0_flag;
    }

    /** Event 1285. */
    public static class SMsgAVIoctrlGetDeviceAbilityRespV2 extends SMsgAVIoctrlGetDeviceAbilityResp {
    }

    /** Event 1287. */
    public static class SMsgAVIoctrlGetDeviceAbilityRespV3 extends SMsgAVIoctrlGetDeviceAbilityResp {
    }

    /** Event 1002. temperature_type 0 = Celsius, otherwise Fahrenheit. */
    public static class SMsgAVIoctrlGetTemperatureAlarmParamResp extends SMsgAVIoctrlBaseResp {
        public int temperature_type;
        public int curr_temperature_value;
    }
}
