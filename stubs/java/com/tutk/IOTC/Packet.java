/** Stand-in for the TUTK SDK's byte-order helpers. */
package com.tutk.IOTC;

public class Packet {

    public static byte[] intToByteArray_Big(int value) {
        return new byte[] {
                (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value
        };
    }

    public static byte[] shortToByteArray_Big(short value) {
        return new byte[] {
                (byte) (value >>> 8), (byte) value
        };
    }
}
