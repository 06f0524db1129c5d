/** Stand-in for the camera maker's LAN device discovery: hears devices announce their UID over UDP. */
package android.goscam.net;

import android.goscam.dbg.dbg;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Devices announce themselves with a UDP datagram carrying their UID to 127.0.0.1, port system
 * property "lanscan.port" (default 18600).
 */
public final class LanScan {
    private static final LanScan sInstance = new LanScan();
    private static final List<LanScanCallback> sCallbacks = new CopyOnWriteArrayList<>();

    private DatagramSocket mSocket;

    private LanScan() {
    }

    public static LanScan getInstance() {
        return sInstance;
    }

    public static void addCallback(LanScanCallback cb) {
        if (cb != null && !sCallbacks.contains(cb)) {
            sCallbacks.add(cb);
        }
    }

    public static void removeCallback(LanScanCallback cb) {
        sCallbacks.remove(cb);
    }

    /** Binds the socket and starts listening; does nothing while already listening. */
    public synchronized void start() {
        if (mSocket != null) {
            return;
        }
        int port = Integer.getInteger("lanscan.port", 18600);
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            dbg.e("lanscan: cannot listen on port", port, e);
            return;
        }
        mSocket = socket;
        final long startNanos = System.nanoTime();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(socket, startNanos);
            }
        }, "lanscan");
        thread.setDaemon(true);
        thread.start();
    }

    /** Closes the socket, which ends the listening thread and frees the port. */
    public synchronized void stop() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    public void release() {
        stop();
    }

    public synchronized boolean isRunning() {
        return mSocket != null;
    }

    private static void receive(DatagramSocket socket, long startNanos) {
        byte[] buf = new byte[512];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return; // closed by stop()
            }
            String uid = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                    StandardCharsets.UTF_8).trim();
            if (uid.isEmpty()) {
                continue;
            }
            String ip = packet.getAddress().getHostAddress();
            long costMs = (System.nanoTime() - startNanos) / 1000000L;
            for (LanScanCallback cb : sCallbacks) {
                try {
                    cb.onLanScanCallback(uid, ip, costMs);
                } catch (RuntimeException e) {
                    dbg.e("lanscan: callback failed", cb, e);
                }
            }
        }
    }
}
