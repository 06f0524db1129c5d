/*
 * Runs the add-device wizard while logged in as alice against a local AccountServer, with the
 * phone on Wi-Fi HomeNet. Each test picks an install way in SetupStep1Dialog, feeds a label back
 * through CaptureActivity's result and names the device. It then follows the step dialogs, which
 * helpers look up by simple class name as fragment tag after idling the main looper. Devices
 * appear through TestSupport.announce. assertAdded waits for the main list to reload and checks
 * the stored owner right and that no step is left. tearDown releases the SmartConnection
 * instances, stops the LAN scan and the server, and clears the address properties.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.goscam.anc.AncApi;
import android.goscam.anc.json.CommonRespParser;
import android.goscam.net.LanScan;
import android.goscam.smartconn.SmartConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.TestSupport;
import com.zaldefen.ulifeplus.activity.CaptureActivity;
import com.zaldefen.ulifeplus.activity.MainActivity;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.net.cyulife.CyuLifeApi;
import com.zaldefen.ulifeplus.ulifeplusmanage.DevAndUserManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.AccountServer;
import standin.DeviceApServer;

/** Adding a device from the main screen's add button, one test per install way. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceWizardTest {
    /**
     * Labels carry this bare UID. The server's bindings use getDevSuf() plus the UID, while the
     * list and the database hold the bare UID.
     */
    static final String UID = "ZLK00001111AAAA";
    AccountServer mServer;
    MainActivity mMain;

    @Before
    public void setUp() {
        mServer = TestSupport.startAccountServer();
        mServer.addUser("alice", "secret1", "alice@example.com");
        // Set before login. mMain is still null here, so only the application's WifiManager
        // reports HomeNet.
        onWifi("HomeNet");
        mMain = TestSupport.loginToMain("alice", "secret1");
    }

    @After
    public void tearDown() {
        // Releases the SmartConnection instances selected by 0 and 4 and stops the LanScan
        // singleton, whichever of them a test used.
        SmartConnection.select(0).release();
        SmartConnection.select(4).release();
        LanScan.getInstance().stop();
        mServer.stop();
        System.clearProperty("ulife.server.ip");
        System.clearProperty("ulife.server.port");
        System.clearProperty("zlink.ap");
    }

    @Test
    public void sharingLabelReadByTheCameraAddsTheDeviceAsGuest() throws Exception {
        mServer.addUser("bob", "pw", "bob@example.com");
        // bob owns the device first, so the test expects alice to be stored as a guest (owner
        // false).
        mServer.bind("bob", DevAndUserManager.getInstance().getDevSuf() + UID, "Porch", 0);
        mMain.findViewById(R.id.btn_float_adddev).performClick();
        click(shown(SetupStep1Dialog.class), R.id.btn_setup01_quickinstall);
        Fragment step2 = shown(SetupStep2Dialog.class);
        // Quick install titles step 2 with the sharing text.
        assertEquals(str(R.string.setup_title_share), text(step2, R.id.txt_device_info));
        View add = step2.getView().findViewById(R.id.btn_adddevice);
        type(step2, R.id.ed_devname, "BobsPorch");
        // A name alone does not enable the add button; a UID from a label is also required.
        assertFalse(add.isEnabled());

        click(step2, R.id.btn_get_qrcode);
        // The QR button starts CaptureActivity for a result. The recorded intent builds a real
        // CaptureActivity, so its decoder is exercised.
        Intent started = shadowOf(mMain).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
        // The frame is built at the preview size the camera reports, so it matches what the
        // decoder expects.
        Camera.Size size = Camera.open().getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        BitMatrix qr = new QRCodeWriter().encode("QRC1;S;P;0;" + UID, BarcodeFormat.QR_CODE, w, h);
        // NV21 holds w*h luminance bytes followed by w*h/2 chroma bytes. For a 640x480 preview
        // that is 307200 plus 153600 bytes, and all chroma is set to the neutral 128.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // Byte i is column i % w, row i / w of the row-major luma plane: 0 for a dark QR module,
        // 255 for a light one.
        for (int i = 0; i < w * h; i++) {
            nv21[i] = (byte) (qr.get(i % w, i / w) ? 0 : 255);
        }
        // Calls the preview callback directly with the frame. A successful decode must set
        // RESULT_OK with the label in the result intent.
        capture.onPreviewFrame(nv21, null);
        assertEquals(RESULT_OK, shadowOf(capture).getResultCode());
        // Returns the capture screen's result to the main activity. Step 2 is then expected to
        // show the UID.
        shadowOf(mMain).receiveResult(started, RESULT_OK, shadowOf(capture).getResultIntent());
        idle();
        assertEquals(UID, text(step2, R.id.ed_devuid));
        assertTrue(add.isEnabled());
        // Clearing the name disables the button again, so both the name and the UID are required.
        type(step2, R.id.ed_devname, "");
        assertFalse(add.isEnabled());

        type(step2, R.id.ed_devname, "BobsPorch");
        click(step2, R.id.btn_adddevice);
        assertAdded("BobsPorch", false);
    }

    @Test
    public void smartInstallBindsTheAnnouncedDeviceAsOwner() {
        click(step2(R.id.btn_setup01_install, "QRC1;F;P;2;" + UID, "Hall"), R.id.btn_adddevice);
        Fragment step3 = shown(SetupStep3Dialog.class);
        View next = step3.getView().findViewById(R.id.btn_next_step);
        // Step 3 prefills the SSID from the current Wi-Fi.
        assertEquals("HomeNet", text(step3, R.id.ed_ssid));
        // A 7-character password keeps next disabled. A 21-character one is cut to 20 and shows
        // the too-long toast, and then next is enabled.
        type(step3, R.id.ed_password, "1234567");
        assertFalse(next.isEnabled());
        type(step3, R.id.ed_password, "123456789012345678901");
        assertEquals(str(R.string.wifi_password_too_long), ShadowToast.getTextOfLatestToast());
        assertEquals("12345678901234567890", text(step3, R.id.ed_password));
        assertTrue(next.isEnabled());
        // An empty SSID disables next whatever the password.
        type(step3, R.id.ed_ssid, "");
        assertFalse(next.isEnabled());
        type(step3, R.id.ed_ssid, "HomeNet");
        click(step3, R.id.btn_next_step);
        yes();
        // two minutes without the device: the fail panel, whose first button leads back to step 3
        Fragment step4 = shown(SetupStep4SmartCfgDialog.class);
        // Idling 120 s of looper time runs the two-minute timeout at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(View.VISIBLE, step4.getView().findViewById(R.id.rlay_fial_message).getVisibility());
        click(step4, R.id.btn_return_wifi_setup);
        click(shown(SetupStep3Dialog.class), R.id.btn_next_step);
        yes();
        shown(SetupStep4SmartCfgDialog.class);
        // Once announced, the device is bound and stored with alice as owner.
        TestSupport.announce(UID);
        assertAdded("Hall", true);
    }

    @Test
    public void lanInstallCountsTimeoutsAndBindsTheDeviceFound() {
        // The LAN way skips step 3 and opens step 4 with the step04 tip.
        click(step2(R.id.btn_setup01_install_lan, "QRC1;F;P;1;" + UID, "Garage"), R.id.btn_adddevice);
        Fragment step4 = shown(SetupStep4SmartCfgDialog.class);
        assertEquals(str(R.string.step04_tv_tip_), text(step4, R.id.tv_tip));
        // Each 120 s timeout shows a toast, and next starts another round. Rounds 1 and 2 show the
        // timeout text and round 3 the fail text. The device is still found after the third round.
        for (int i = 1; i <= 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
            assertEquals(str(i < 3 ? R.string.setup04_toast_setwifi_timeout : R.string.setup04_toast_setwifi_fail),
                    ShadowToast.getTextOfLatestToast());
            click(step4, R.id.btn_next_step);
        }
        TestSupport.announce(UID);
        assertAdded("Garage", true);
    }

    @Test
    public void labelWithoutSmartWifiShowsTheWifiAsQrCodeThenWaitsForTheDevice() throws Exception {
        // With this label the install way goes from step 3 to the QR code dialog rather than to
        // smart config.
        click(step2(R.id.btn_setup01_install, "QRC1;F;P;4;" + UID, "Attic"), R.id.btn_adddevice);
        Fragment step3 = shown(SetupStep3Dialog.class);
        type(step3, R.id.ed_password, "sesame-1234");
        click(step3, R.id.btn_next_step);
        Fragment qr = shown(SetupStep4ScanQRCodeDialog.class);
        // The shown bitmap's pixels are decoded with ZXing. They must hold the Wi-Fi payload with
        // HomeNet, WPA and the typed password.
        Bitmap b = ((BitmapDrawable) ((ImageView) qr.getView().findViewById(R.id.img_qrcode)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap read = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
        assertEquals("WIFI:S:HomeNet;T:WPA;P:sesame-1234;;", new QRCodeReader().decode(read).getText());
        // Next leads to LAN scanning, where the announced device is bound.
        click(qr, R.id.btn_next_step);
        shown(SetupStep5LanScanningDialog.class);
        TestSupport.announce(UID);
        assertAdded("Attic", true);
    }

    @Test
    public void hotspotInstallHandsTheWifiToTheDeviceApAndBindsTheDevice() {
        // Port 0 lets the system choose a free port, read back with getPort.
        DeviceApServer ap = DeviceApServer.start(0);
        try {
            System.setProperty("zlink.ap", "127.0.0.1:" + ap.getPort());
            // Here the label is the bare UID. Step 1 closes, and the dialog for joining the
            // device's Wi-Fi comes up.
            click(step2(R.id.btn_setup01_quickinstall6, UID, "Nursery"), R.id.btn_adddevice);
            assertNull(shown(SetupStep1Dialog.class));
            click(shown(ZlinkConnectApWifiDialog.class), R.id.bt_to_set_wifi);
            // That dialog opens the system Wi-Fi settings. Switching to ZMD_SAP and resuming the
            // main screen then leads on to step 3.
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(mMain).getNextStartedActivity().getAction());
            onWifi("ZMD_SAP");
            backFromSettings();
            Fragment step3 = shown(SetupStep3Dialog.class);
            type(step3, R.id.ed_ssid, "HomeNet");
            type(step3, R.id.ed_password, "sesame-1234");
            // no answer from the AP: step 3 says so and stays for another try
            System.setProperty("zlink.ap", "127.0.0.1:" + deadPort());
            click(step3, R.id.btn_next_step);
            yes();
            waitForToast(str(R.string.set_fail));
            // Only the property changes between the two tries, and step 3 stays open, so the
            // second send goes from the same dialog to the live port.
            System.setProperty("zlink.ap", "127.0.0.1:" + ap.getPort());
            click(step3, R.id.btn_next_step);
            yes();
            // The AP's reply is polled for. It must carry the typed SSID and password, and step 4
            // waits until the phone is back on HomeNet.
            TestSupport.waitFor("the device AP's OK", () -> shown(ZlinkConnectOldWifiDilaog.class) != null);
            assertEquals("HomeNet", ap.getSsid());
            assertEquals("sesame-1234", ap.getPassword());
            assertNull(shown(SetupStep4SmartCfgDialog.class));
            onWifi("HomeNet");
            backFromSettings();
            shown(SetupStep4SmartCfgDialog.class);
            TestSupport.announce(UID);
            assertAdded("Nursery", true);
        } finally {
            // In finally, so the AP server stops even when an assertion fails.
            ap.stop();
        }
    }

    @Test
    public void eachWayRefusesTheLabelsItCannotUse() {
        // Each row is an install way, a label and the expected toast. Quick install refuses F
        // labels and bare UIDs. The install way refuses S labels and Wi-Fi codes, and gives
        // elife_start_error for an E label. The LAN way refuses this 2 label, and scan-code
        // refuses a bare UID.
        Object[][] refused = {
                {R.id.btn_setup01_quickinstall, "QRC1;F;P;2;" + UID, R.string.setup_qrcscan_error},
                {R.id.btn_setup01_quickinstall, UID, R.string.setup_qrcscan_error},
                {R.id.btn_setup01_install, "QRC1;S;P;2;" + UID, R.string.setup_qrcscan_error},
                {R.id.btn_setup01_install_lan, "QRC1;F;P;2;" + UID, R.string.setup_qrcscan_error},
                {R.id.btn_setup01_scan_code, UID, R.string.setup_qrcscan_error},
                {R.id.btn_setup01_install, "QRC1;F;E;2;" + UID, R.string.elife_start_error},
                {R.id.btn_setup01_install, "WIFI:S:HomeNet;;", R.string.setup_qrcscan_error},
        };
        for (Object[] c : refused) {
            // Resetting the toast shadow makes shownToastCount cover only this row, so exactly one
            // toast must appear.
            ShadowToast.reset();
            Fragment step2 = step2((Integer) c[0], (String) c[1], "Den");
            // The label is the assertion message, so a failing row names itself.
            assertEquals((String) c[1], str((Integer) c[2]), ShadowToast.getTextOfLatestToast());
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals("", text(step2, R.id.ed_devuid));
            assertFalse(step2.getView().findViewById(R.id.btn_adddevice).isEnabled());
            ((DialogFragment) step2).dismiss();
        }
    }

    @Test
    public void bindAnswersAndDevicesStoredAlreadyAreShown() {
        // nobody owns the device yet: sharing it finds no device (13), and step 2 stays
        Fragment step2 = step2(R.id.btn_setup01_quickinstall, "QRC1;S;P;0;" + UID, "Shed");
        click(step2, R.id.btn_adddevice);
        waitForToast(str(R.string.um_device_not_found));
        // bob owns it now, so the server binds alice; but she has it stored already
        mServer.addUser("bob", "pw", "bob@example.com");
        String prefix = DevAndUserManager.getInstance().getDevSuf();
        mServer.bind("bob", prefix + UID, "Shed", 0);
        mServer.bind("bob", prefix + "ZLK00002222BBBB", "Barn", 0);
        // Because alice already has UID stored locally, the server's successful bind must end in
        // add_device_exist with the UID, and step 2 closes.
        mMain.getDbHelper().addDevice("alice", UID, "Shed", null);
        click(step2, R.id.btn_adddevice);
        waitForToast(str(R.string.add_device_exist, UID));
        assertNull(shown(SetupStep2Dialog.class));
        // bob's other device, found on the LAN: in use (12), and step 4 closes
        click(step2(R.id.btn_setup01_install_lan, "QRC1;F;P;1;ZLK00002222BBBB", "Barn"), R.id.btn_adddevice);
        shown(SetupStep4SmartCfgDialog.class);
        TestSupport.announce("ZLK00002222BBBB");
        waitForToast(str(R.string.um_device_inused));
        assertNull(shown(SetupStep4SmartCfgDialog.class));
        // The in-use answer must not store the device.
        assertFalse(mMain.getDbHelper().hasUid("alice", "ZLK00002222BBBB"));
        // the legacy ANC bind handlers: -261 shows the device in use, 0 stores it
        SetupDialogBase<?>[] legacy = {SetupStep2Dialog.show(mMain, args("OLDANC02")),
                SetupStep4SmartCfgDialog.show(mMain, args("OLDANC04")), SetupStep5LanScanningDialog.show(mMain, args("OLDANC05"))};
        // Lets the three shown dialogs open before their callbacks run.
        idle();
        // Each legacy dialog gets -261 and then 0. The 0 must store that dialog's mP2PUid, taken
        // from args, for alice.
        for (SetupDialogBase<?> dlg : legacy) {
            ShadowToast.reset();
            ((AncApi.IAncApiCallback) dlg).onAncApiCallback(AncApi.EAncApi.Bind, new CommonRespParser(-261));
            assertEquals(str(R.string.um_device_inused), ShadowToast.getTextOfLatestToast());
            ((AncApi.IAncApiCallback) dlg).onAncApiCallback(AncApi.EAncApi.Bind, new CommonRespParser(0));
            assertTrue(mMain.getDbHelper().hasUid("alice", dlg.mP2PUid));
        }
        // Runs whatever the handlers posted before the test ends.
        idle();
    }

    @Test
    public void elifeCloudNotAnsweringTheAddIsShown() {
        ((AppLocal) mMain.getApplication()).setIsFromElife(true);
        // Marks the app as started from elife and points CyuLifeApi at a port with no listener.
        // The announced device's add must then end in msg_error, and nothing is stored.
        CyuLifeApi.init("http://127.0.0.1:" + deadPort(), "key1");
        SetupStep4SmartCfgDialog.show(mMain, args(UID));
        idle();
        TestSupport.announce(UID);
        waitForToast(str(R.string.msg_error));
        assertFalse(mMain.getDbHelper().hasUid("alice", UID));
    }

    // ---- helpers ----

    /** A port on 127.0.0.1 where nothing listens any more. */
    static int deadPort() {
        // Starting on port 0 makes the system choose a port. Stopping at once leaves nothing
        // listening there.
        DeviceApServer server = DeviceApServer.start(0);
        int port = server.getPort();
        server.stop();
        return port;
    }

    /** The add button, the install way in step 1, the label as CaptureActivity returns it, a name. */
    Fragment step2(int way, String label, String name) {
        // Runs steps 1 and 2 as a user would. The CaptureActivity result is supplied directly as a
        // codedContent extra instead of decoding a frame.
        mMain.findViewById(R.id.btn_float_adddev).performClick();
        click(shown(SetupStep1Dialog.class), way);
        Fragment step2 = shown(SetupStep2Dialog.class);
        click(step2, R.id.btn_get_qrcode);
        Intent started = shadowOf(mMain).getNextStartedActivityForResult().intent;
        shadowOf(mMain).receiveResult(started, RESULT_OK, new Intent().putExtra("codedContent", label));
        idle();
        type(step2, R.id.ed_devname, name);
        return step2;
    }

    /**
     * The extras the setup dialogs read: user alice, the device UID and the name Loft.
     */
    static Bundle args(String uid) {
        Bundle args = new Bundle();
        args.putString("extra_user", "alice");
        args.putString("extra_p2p_uid", uid);
        args.putString("extra_device_name", "Loft");
        return args;
    }

    /** Yes in the confirmation before the Wi-Fi is sent. */
    static void yes() {
        // Uses the most recent dialog Robolectric recorded, which must be the confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_self_yes).performClick();
        idle();
    }

    /** Back from the system's Wi-Fi settings. */
    void backFromSettings() {
        // Pausing and resuming the main activity is how the wizard sees the return from settings
        // and reads the Wi-Fi again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mMain);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(mMain);
        idle();
    }

    static void waitForToast(String text) {
        TestSupport.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The step of that type on screen, once the steps posted have opened and closed. */
    <F extends Fragment> F shown(Class<F> type) {
        // 100 ms of looper time lets posted shows and dismissals finish. A step that is not on
        // screen gives null, which some tests assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return type.cast(mMain.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        idle();
    }

    static void type(Fragment f, int id, String text) {
        ((TextView) f.getView().findViewById(id)).setText(text);
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static String str(int res, Object... args) {
        // Also fills format arguments, as for add_device_exist with the UID.
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    /** The phone's current Wi-Fi, as the app and the main screen see it. */
    void onWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Both contexts get the same info. During setUp mMain is null, so only the application is
        // set.
        for (Context c : new Context[] {RuntimeEnvironment.getApplication(), mMain}) {
            if (c != null) {
                shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
            }
        }
    }

    /**
     * The wizard is closed and the list, which the main screen reloads from the server, shows the
     * one device, stored for alice with the right the server gave her.
     */
    void assertAdded(String name, boolean owner) {
        ListView list = mMain.findViewById(R.id.list_devices);
        // Polls until the list holds exactly one row with the given name. The row view is built
        // from the adapter, not read from the screen.
        TestSupport.waitFor("the list to show " + name, () -> list.getAdapter().getCount() == 1
                && ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_device_name))
                        .getText().toString().equals(name));
        List<Device> stored = mMain.getDbHelper().getDevices("alice");
        assertEquals(UID, stored.get(0).uid);
        assertEquals(owner, stored.get(0).isOwner());
        // No SetupDialogBase may remain among the main screen's fragments.
        for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
            assertFalse(f.getClass().getSimpleName(), f instanceof SetupDialogBase);
        }
    }
}
