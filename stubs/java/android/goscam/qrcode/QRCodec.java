/** Stand-in for the camera maker's setup/share QR code parser, reading our label format. */
package android.goscam.qrcode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Label format (ours): "QRC1;kind;partner;caps;UID" with kind F (factory) or S (sharing), partner
 * E (eLife) or P (public), caps hex (0x1 ethernet slot, 0x2 smart Wi-Fi, 0x4 QR Wi-Fi, bits 0xF0
 * smart module); a bare UID of 8 to 32 letters or digits is a raw UID.
 */
public class QRCodec {
    private static final int CAP_ETHERNET = 0x1;
    private static final int CAP_SMART_WIFI = 0x2;
    private static final int CAP_QR_WIFI = 0x4;

    private static final Pattern RAW_UID = Pattern.compile("[A-Za-z0-9]{8,32}");
    private static final Pattern LABEL = Pattern.compile(
            "QRC1;([FS]);([EP]);([0-9A-Fa-f]{1,8});([A-Za-z0-9]{8,32})");

    public String szDevID;
    public int capability;
    private boolean mFactory;
    private boolean mSharing;
    private boolean mElife;

    private QRCodec() {
    }

    /** Returns the parsed code, or null when the text is neither a label nor a raw UID. */
    public static QRCodec newRecognizedQRC(String text) {
        if (text == null) {
            return null;
        }
        QRCodec qrc = new QRCodec();
        if (RAW_UID.matcher(text).matches()) {
            qrc.szDevID = text;
            return qrc;
        }
        Matcher m = LABEL.matcher(text);
        if (!m.matches()) {
            return null;
        }
        qrc.mFactory = "F".equals(m.group(1));
        qrc.mSharing = "S".equals(m.group(1));
        qrc.mElife = "E".equals(m.group(2));
        qrc.capability = (int) Long.parseLong(m.group(3), 16);
        qrc.szDevID = m.group(4);
        return qrc;
    }

    public boolean hasEthernetSlot() {
        return (capability & CAP_ETHERNET) != 0;
    }

    public boolean hasSmartWifi() {
        return (capability & CAP_SMART_WIFI) != 0;
    }

    public boolean hasScanQrConWifi() {
        return (capability & CAP_QR_WIFI) != 0;
    }

    public boolean isFactoryProduction() {
        return mFactory;
    }

    public boolean isIPCSharing() {
        return mSharing;
    }

    public boolean isElife() {
        return mElife;
    }

    public int getSmartWifiModule() {
        return (capability >> 4) & 0xF;
    }

    public void rawIDToWiFiConfig() {
        capability |= CAP_SMART_WIFI;
    }

    public void rawIDToQRConfig() {
        capability |= CAP_QR_WIFI;
    }

    public void rawIDToLanConfig() {
        capability |= CAP_ETHERNET;
    }

    @Override
    public String toString() {
        String kind = mFactory ? "factory" : mSharing ? "sharing" : "raw";
        return "QRCodec{uid=" + szDevID + ", kind=" + kind + ", elife=" + mElife
                + ", cap=0x" + Integer.toHexString(capability) + "}";
    }
}
