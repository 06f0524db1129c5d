/*
 * Checks the main screen's device list against a local AccountServer on which alice is registered.
 * Devices are bound on the server as getDevSuf() plus a camera ID. Each test logs in with
 * TestSupport.loginToMain, then polls the rows, given as name: state, with waitFor. Reloads come
 * from onRefresh on the first fragment, from the action_devlist_changed broadcast, and from a
 * timed redraw. The ipc.unreachable property is set to keep one camera offline.
 */
package com.zaldefen.ulifeplus.fragment;

import static com.zaldefen.ulifeplus.TestSupport.rows;
import static com.zaldefen.ulifeplus.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.TestSupport;
import com.zaldefen.ulifeplus.activity.MainActivity;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.ulifeplusmanage.DevAndUserManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceListFragmentTest {
    private AccountServer mServer;
    private String mPrefix;

    @Before
    public void setUp() {
        mServer = TestSupport.startAccountServer();
        mServer.addUser("alice", "secret12", "alice@example.com");
        // Server bindings take this prefix before the camera ID, while rows, intents and the
        // database use the bare ID.
        mPrefix = DevAndUserManager.getInstance().getDevSuf();
    }

    @After
    public void tearDown() {
        mServer.stop();
        DevAndUserManager.getInstance().clearConfig();
        System.clearProperty("ulife.server.ip");
        System.clearProperty("ulife.server.port");
        // ipc.unreachable is also cleared here in case a test fails before clearing it itself.
        System.clearProperty("ipc.unreachable");
    }

    @Test
    public void listsServerDevicesAfterLoginAndPullToRefreshAsksTheServer() {
        mServer.addUser("bob", "secret34", "bob@example.com");
        // bob binds CAM00000002 first. alice's later bind of it must be stored as not owner, while
        // CAM00000001 is stored as hers with owner true.
        mServer.bind("bob", mPrefix + "CAM00000002", "Hall", 0);
        mServer.bind("alice", mPrefix + "CAM00000001", "Porch", 0);
        mServer.bind("alice", mPrefix + "CAM00000002", "Hall", 1);
        MainActivity main = TestSupport.loginToMain("alice", "secret12");
        ListView list = main.findViewById(R.id.list_devices);
        // rows(list) gives name: state strings in list order, so the server's order is checked
        // too.
        waitFor("server list", () -> rows(list).equals(asList("Porch: Online", "Hall: Online")));
        List<String> stored = new ArrayList<>();
        for (Device device : main.getDbHelper().getDevices("alice")) {
            stored.add(device.uid + " owner=" + device.isOwner());
        }
        assertEquals(asList("CAM00000001 owner=true", "CAM00000002 owner=false"), stored);

        // Bound elsewhere after the list loaded: a pull asks the server (it used to show only the stored list).
        mServer.bind("alice", mPrefix + "CAM00000003", "Garage", 0);
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_devicelist);
        ((DeviceListFragment) main.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        // The pull must bring in Garage and stop the spinner, after which three devices are
        // stored.
        waitFor("refreshed list", () -> rows(list).equals(asList("Porch: Online", "Hall: Online", "Garage: Online")));
        assertFalse(refresh.isRefreshing());
        assertEquals(3, main.getDbHelper().getDevices("alice").size());

        mServer.stop(); // a pull that gets no answer stops its spinner too
        ((DeviceListFragment) main.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        waitFor("spinner stops", () -> !refresh.isRefreshing());
        // After the unanswered pull the three rows remain.
        assertEquals(3, list.getCount());
    }

    @Test
    public void emptyAccountShowsEmptyViewUntilListChangedBroadcast() {
        MainActivity main = TestSupport.loginToMain("alice", "secret12");
        ListView list = main.findViewById(R.id.list_devices);
        View empty = main.findViewById(R.id.emptyview);
        // With no bound devices, the empty view shows once the load has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, empty.getVisibility());

        mServer.bind("alice", mPrefix + "CAM00000004", "Attic", 0);
        // The broadcast makes the list reload from the server, which now has Attic.
        main.sendBroadcast(new Intent("action_devlist_changed"));
        waitFor("reloaded list", () -> rows(list).equals(asList("Attic: Online")));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void tapOpensPlayerAndAddButtonOpensSetup() {
        mServer.bind("alice", mPrefix + "CAM00000001", "Porch", 0);
        MainActivity main = TestSupport.loginToMain("alice", "secret12");
        ListView list = main.findViewById(R.id.list_devices);
        waitFor("server list", () -> rows(list).equals(asList("Porch: Online")));

        // Tapping the row starts PlayerActivity with the user, the bare UID and the name as
        // extras.
        TestSupport.tapRow(list, 0);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("alice", player.getStringExtra("extra_user"));
        assertEquals("CAM00000001", player.getStringExtra("extra_p2p_uid"));
        assertEquals("Porch", player.getStringExtra("extra_device_name"));

        main.findViewById(R.id.btn_float_adddev).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add button shows SetupStep1Dialog, found by its class name as tag.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SetupStep1Dialog"));
    }

    @Test
    public void unreachableCameraOpensNothingAndItsRowTurnsOnlineOnceItConnects() {
        System.setProperty("ipc.unreachable", "CAM00000005");
        mServer.bind("alice", mPrefix + "CAM00000005", "Cellar", 0);
        MainActivity main = TestSupport.loginToMain("alice", "secret12");
        ListView list = main.findViewById(R.id.list_devices);
        // Waits for a drawn child rather than adapter data, because drawnState reads the on-screen
        // row.
        waitFor("drawn offline row", () -> list.getChildCount() == 1 && drawnState(list).equals("Offline"));
        TestSupport.tapRow(list, 0);
        // Tapping an offline camera starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        System.clearProperty("ipc.unreachable");
        // With the property cleared, the same tap opens the player and the camera goes on to
        // connect.
        TestSupport.tapRow(list, 0);
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        waitFor("camera connected", () -> AppLocal.getIpCamera("CAM00000005").isConnnected());
        // a second after the list resumed its rows are redrawn with their cameras' state, no pull
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Online", drawnState(list));
    }

    /**
     * Reads the state text of the first drawn child, so it needs a laid-out row.
     */
    private static String drawnState(ListView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.txt_device_state)).getText().toString();
    }
}
