package com.zaldefen.ulifeplus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldefen.ulifeplus.activity.MainActivity;
import com.zaldefen.ulifeplus.activity.um.LoginActivity;
import com.zaldefen.ulifeplus.ulifeplusmanage.DevAndUserManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.AccountServer;

/**
 * What the tests share: waiting for work that crosses threads, the account server stand-in, a
 * login through the login screen, a device announcing itself on the LAN, and the device list's rows.
 */
public final class TestSupport {
    static {
        // A free port of our own for LanScan, so parallel runs don't meet.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            System.setProperty("lanscan.port", String.valueOf(socket.getLocalPort()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private TestSupport() {
    }

    /** Runs the main looper until cond holds, failing after 15 s. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the account server and points the app at it. */
    public static AccountServer startAccountServer() {
        AccountServer server = AccountServer.start(0);
        System.setProperty("ulife.server.ip", "127.0.0.1");
        System.setProperty("ulife.server.port", String.valueOf(server.getPort()));
        DevAndUserManager.getInstance().clearConfig();
        return server;
    }

    /** Logs in through the login screen and opens the main screen it starts. */
    public static MainActivity loginToMain(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_username)).setText(user);
        ((EditText) login.findViewById(R.id.ed_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor("login", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** A device on the LAN announcing its uid, as LanScan hears it. */
    public static void announce(String uid) {
        byte[] data = uid.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(),
                    Integer.getInteger("lanscan.port")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device list's rows as the user reads them: "name: state". */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txt_device_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.txt_device_state)).getText());
        }
        return rows;
    }

    /** Taps the device list's row at position. */
    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
