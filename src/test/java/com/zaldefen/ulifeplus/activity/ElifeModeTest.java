/*
 * Covers the app when a partner app launches it with "host" and "secretKey" extras: the main
 * screen opens without a login, the device list comes from the eLife cloud and is merged into the
 * local database, the settings hide account items, the add wizard registers the camera with the
 * cloud, and a camera opens only after the cloud authorises it. Each test starts its own cloud
 * server on a free port, and tearDown stops that server and clears CyuLifeApi's static host and
 * key so that no test inherits another's.
 */
package com.zaldefen.ulifeplus.activity;

import static com.zaldefen.ulifeplus.TestSupport.rows;
import static com.zaldefen.ulifeplus.TestSupport.tapRow;
import static com.zaldefen.ulifeplus.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.TestSupport;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.fragment.DeviceListFragment;
import com.zaldefen.ulifeplus.net.cyulife.CyuLifeApi;
import com.zaldefen.ulifeplus.utils.SPUtils;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ElifeCloudServer;

@RunWith(RobolectricTestRunner.class)
public class ElifeModeTest {
    /**
     * The key passed at launch; cameras the cloud holds under any other key must not appear.
     */
    private static final String KEY = "key-one";
    private ElifeCloudServer mCloud;

    @After
    public void tearDown() {
        if (mCloud != null) {
            mCloud.stop();
        }
        // CyuLifeApi keeps host and key in statics that outlive a test, so they are reset here.
        CyuLifeApi.init(null, null);
    }

    /** The partner app starts us with the cloud's address and a key; 1.5 s later the main screen. */
    private static MainActivity launchFromElife(int port) {
        Intent launch = new Intent().putExtra("host", "http://127.0.0.1:" + port).putExtra("secretKey", KEY);
        StartActivityBase start = Robolectric.buildActivity(StartActivityBase.class, launch).setup().get();
        // The start screen only starts its next screen after a delay; 1.5 s of looper time lets
        // that happen, and the assert checks that it goes straight to MainActivity instead of a
        // login screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Waits until every cloud request has its answer handled. */
    private static void waitForCloud() {
        // Every request from HttpUtils.doGetAsync runs on a thread named "http-get"; once none is
        // left, each answer has been posted to the main looper.
        waitFor("cloud answers", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("http-get")));
        // A thread can post its answer after waitFor's last idle, so one more idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void launchWithoutLoginListsTheKeysCloudCameras() {
        mCloud = ElifeCloudServer.start(0);
        mCloud.addCamera(KEY, "ELF00000001", "Porch");
        mCloud.addCamera(KEY, "ELF00000002", "Hall");
        // Filed under another key, so the expected rows leave "Other" out.
        mCloud.addCamera("key-two", "ELF00000003", "Other");
        // A local device the cloud does not know: it is missing from the rows, yet stays stored
        // with owner=false, ahead of the cloud cameras stored with owner=true.
        AppLocal.getInstance().getDbHelper().addDevice("zaldefen", "ELF00000009", "Old", null);
        MainActivity main = launchFromElife(mCloud.getPort());
        assertFalse(AppLocal.isLogined);
        // A launch from the partner app leaves the user logged out and persists "is_cyu_life_app"
        // as true.
        assertTrue((boolean) SPUtils.getValue("is_cyu_life_app", false));

        ListView list = main.findViewById(R.id.list_devices);
        waitFor("cloud list", () -> rows(list).equals(asList("Porch: Online", "Hall: Online")));
        List<String> stored = new ArrayList<>();
        for (Device device : main.getDbHelper().getDevices("zaldefen")) {
            stored.add(device.uid + " owner=" + device.isOwner());
        }
        assertEquals(asList("ELF00000009 owner=false", "ELF00000001 owner=true", "ELF00000002 owner=true"), stored);

        // With an empty key the cloud answers ret 1; the refresh spinner must still stop on that
        // failure.
        CyuLifeApi.init("http://127.0.0.1:" + mCloud.getPort(), ""); // the cloud answers ret 1
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_devicelist);
        ((DeviceListFragment) main.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        waitFor("spinner stops on ret 1", () -> !refresh.isRefreshing());

        main.findViewById(R.id.btn_tab_settings).performClick();
        idle();
        // In this mode the settings tab hides the user name, password recovery and logout, and
        // keeps contact and about.
        assertEquals(View.GONE, main.findViewById(R.id.txt_usrname).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.item_find_pwd).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_logout).getVisibility());
        assertTrue(main.findViewById(R.id.item_contact_us).isShown());
        assertTrue(main.findViewById(R.id.item_about).isShown());
    }

    @Test
    public void wizardAddsTheCameraToTheCloudAndTheList() {
        mCloud = ElifeCloudServer.start(0);
        MainActivity main = launchFromElife(mCloud.getPort());
        main.findViewById(R.id.btn_float_adddev).performClick();
        idle();
        View step1 = dialog(main, "SetupStep1Dialog");
        // The wizard opens without the quick-install option here.
        assertEquals(View.GONE, step1.findViewById(R.id.btn_setup01_quickinstall).getVisibility());
        step1.findViewById(R.id.btn_setup01_install).performClick();
        idle();
        View step2 = dialog(main, "SetupStep2Dialog");
        // Rejected with setup_qrcscan_error; the accepted label below differs only in its third
        // field.
        scan(main, step2, "QRC1;F;P;2;ELF00000005");
        assertEquals(main.getString(R.string.setup_qrcscan_error), ShadowToast.getTextOfLatestToast());
        scan(main, step2, "QRC1;F;E;2;ELF00000005");
        ((TextView) step2.findViewById(R.id.ed_devname)).setText("Garden");
        step2.findViewById(R.id.btn_adddevice).performClick();
        idle();
        View step3 = dialog(main, "SetupStep3Dialog");
        ((TextView) step3.findViewById(R.id.ed_ssid)).setText("HomeNet");
        ((TextView) step3.findViewById(R.id.ed_password)).setText("password1");
        step3.findViewById(R.id.btn_next_step).performClick();
        // Confirms the dialog that the next-step button brings up.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_self_yes).performClick();
        idle();
        dialog(main, "SetupStep4SmartCfgDialog");

        // A UDP packet with the uid on "lanscan.port" is what finishes the add; the row then reads
        // "Garden: Online".
        TestSupport.announce("ELF00000005");
        ListView list = main.findViewById(R.id.list_devices);
        waitFor("added camera", () -> rows(list).equals(asList("Garden: Online")));
        // Lets the add request reach the cloud first; the later tap only opens the player because
        // the cloud then lists the camera.
        waitForCloud();
        assertTrue(main.getDbHelper().hasUid("zaldefen", "ELF00000005"));
        tapRow(list, 0); // the cloud authorises only cameras on its list
        waitFor("player", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("ELF00000005", shadowOf(main).getNextStartedActivity().getStringExtra("extra_p2p_uid"));
    }

    @Test
    public void opensOnlyCamerasTheCloudAuthorises() throws Exception {
        int port;
        // A free port is reserved and released at once, so the cloud can start on it later while
        // until then every request to it is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        DbHelper db = AppLocal.getInstance().getDbHelper();
        db.addDevice("zaldefen", "ELF00000001", "Porch", "zaldefen");
        db.addDevice("zaldefen", "ELF00000009", "Old", "zaldefen");
        // The first camera-list request fails because nothing is listening yet.
        MainActivity main = launchFromElife(port); // the cloud is not up yet
        ListView list = main.findViewById(R.id.list_devices);
        waitForCloud();
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_devicelist);
        ((DeviceListFragment) main.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        waitFor("spinner stops", () -> !refresh.isRefreshing());
        // With the cloud down, the refresh still ends and the rows come from the local database,
        // both shown as Online.
        waitFor("stored list", () -> rows(list).equals(asList("Porch: Online", "Old: Online")));

        tapRow(list, 0);
        // The toast checked here is the only feedback, and no screen is started.
        waitFor("toast", () -> "鉴权失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());

        // The cloud now lists only Porch under the key.
        mCloud = ElifeCloudServer.start(port);
        mCloud.addCamera(KEY, "ELF00000001", "Porch");
        // Old is missing from the cloud list, so even with the cloud reachable its tap opens
        // nothing.
        tapRow(list, 1);
        waitForCloud();
        assertNull(shadowOf(main).getNextStartedActivity());
        // Porch is on the cloud list, so the player starts with its uid.
        tapRow(list, 0);
        waitFor("player", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("ELF00000001", shadowOf(main).getNextStartedActivity().getStringExtra("extra_p2p_uid"));
    }

    private static View dialog(MainActivity main, String tag) {
        // The wizard steps are dialog fragments found by tag; each must already be added, or the
        // view is missing.
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag, dialog != null && dialog.isAdded());
        return dialog.getView();
    }

    /** Taps "scan" and hands the label back as the capture screen would. */
    private static void scan(MainActivity main, View step2, String label) {
        step2.findViewById(R.id.btn_get_qrcode).performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        // Delivers the label under "codedContent" with RESULT_OK, the way the capture screen
        // returns a scanned code.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("codedContent", label));
    }
}
