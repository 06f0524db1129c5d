/** Stand-in for the camera SDK's MP4 writer: appends each frame, with its key flag, timestamps and number, to a file. */
package android.goscam.media;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp4Box {

    private final DataOutputStream mOut;

    public Mp4Box(String path) throws IOException {
        mOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
    }

    public synchronized void writeVideoFrame(byte[] data, boolean keyFrame, int pts, int dts, int frmNo) {
        write(1, keyFrame, data, pts, dts, frmNo);
    }

    public synchronized void writeAudioFrame(byte[] data, int pts, int dts, int frmNo) {
        write(0, false, data, pts, dts, frmNo);
    }

    public synchronized void close() throws IOException {
        mOut.close();
    }

    private void write(int video, boolean keyFrame, byte[] data, int pts, int dts, int frmNo) {
        try {
            mOut.writeByte(video);
            mOut.writeByte(keyFrame ? 1 : 0);
            mOut.writeInt(pts);
            mOut.writeInt(dts);
            mOut.writeInt(frmNo);
            mOut.writeInt(data.length);
            mOut.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
