/*
 * Drives the event list fragment inside a PlayerActivity under Robolectric, with a TemporaryFolder
 * used as the memory card through the ipc.sdcard system property. setUp builds the activity, waits
 * until the camera that AppLocal holds for the UID is connected, then opens the event list.
 * tearDown disconnects that camera and clears the property. The tests walk the date, type and file
 * levels with back navigation, check the notice shown when the card has no folder for the UID, and
 * check the request timeout and pull to refresh. The row helpers build each row through the
 * adapter's getView, so they read text without any layout pass.
 */
package com.zaldefen.ulifeplus.fragment;

import static com.zaldefen.ulifeplus.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.goscam.media.ipc.TutkCamera;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.fragment.player.MediaPlayerFragment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventListFragmentTest {
    private static final String UID = "EVT-UID-1";

    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private ActivityController<PlayerActivity> ctl;
    private PlayerActivity player;

    @Before
    public void setUp() {
        // The property is set before the activity is built, so the event list reads the temporary
        // root; tearDown clears it so tests do not share it.
        System.setProperty("ipc.sdcard", card.getRoot().getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("extra_user", "ann").putExtra("extra_p2p_uid", UID).putExtra("extra_device_name", "Door");
        ctl = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = ctl.get();
        // The event list is opened only once the camera reports a connection; the third test shows
        // that a request to a disconnected camera goes unanswered until it times out.
        waitFor("camera connected", () -> AppLocal.getIpCamera(UID).isConnnected());
        player.findViewById(R.id.btn_player_contrl_event_list).performClick();
    }

    @After
    public void tearDown() {
        // Runs even after the third test has dropped and reconnected the camera, so each test ends
        // with it disconnected.
        AppLocal.getIpCamera(UID).disconnect();
        System.clearProperty("ipc.sdcard");
    }

    @Test
    public void listsDatesThenTypesThenThatDatesFilesAndBackGoesUp() throws Exception {
        // Two date folders: the first holds one video, and the second holds two videos, one
        // picture and a .txt file that should appear in no list.
        for (String f : asList("20240501/files/a.mp4", "20240502/files/b.mp4", "20240502/files/c.mp4",
                "20240502/files/b.jpg", "20240502/files/b.txt")) {
            new File(card.getRoot(), UID + "/" + f).getParentFile().mkdirs();
            new File(card.getRoot(), UID + "/" + f).createNewFile();
        }
        // Runs the work the fragment posted to the main looper before the list is polled.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = player.findViewById(R.id.list_eventlist);
        // Eight-digit folder names come back as rows split with slashes, one per folder, in
        // ascending order.
        waitFor("dates", () -> list.getCount() == 2);
        assertEquals(asList("2024/05/01", "2024/05/02"), rows(list));
        assertEquals("Playback", title());

        // Row 1 is the second date folder: its date becomes the title and the rows are replaced by
        // the two type rows.
        click(list, 1);
        assertEquals("2024/05/02", title());
        assertEquals(asList("Videos", "Pictures"), rows(list));

        // The first folder's a.mp4 and the .txt file are both absent, so the dialog filters by the
        // date folder and by the extension.
        assertEquals(asList("b.mp4", "c.mp4"), filesOf(list, 0, ".mp4"));
        assertEquals(asList("b.jpg"), filesOf(list, 1, ".jpg"));

        // The first back goes up from types to dates and restores the title. The second leaves the
        // event list, puts MediaPlayerFragment back and shows the device name from the intent
        // extra.
        player.onBackPressed();
        assertEquals("Playback", title());
        assertEquals(asList("2024/05/01", "2024/05/02"), rows(list));
        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.player_container) instanceof MediaPlayerFragment);
        assertEquals("Door", title());
    }

    @Test
    public void withoutCardShowsNotTfNoticeWhoseButtonReturnsToPlayer() {
        // No files are created here, so the card has no folder for the UID: the notice's button
        // appears and the refresh layout stays hidden.
        waitFor("not-tf notice", () -> player.findViewById(R.id.btn_not_tf_confirm) != null);
        assertEquals(View.GONE, player.findViewById(R.id.refreshlayout_eventlist).getVisibility());
        ctl.pause().resume(); // asks again, and the card is still missing
        waitFor("second answer", () -> player.findViewById(R.id.coverview).getVisibility() == View.GONE);

        // The notice's confirm button returns the container to the live player.
        player.findViewById(R.id.btn_not_tf_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.player_container) instanceof MediaPlayerFragment);
    }

    @Test
    public void unansweredRequestTimesOutAfterFiveSecondsAndPullToRefreshAsksAgain() throws Exception {
        TutkCamera camera = AppLocal.getIpCamera(UID);
        // The camera is disconnected before the folder exists, so the next request can get no
        // answer.
        camera.disconnect();
        new File(card.getRoot(), UID).mkdirs();
        shadowOf(Looper.getMainLooper()).idle();
        TextView empty = player.findViewById(R.id.txt_event_empty);
        // At 4900 ms the empty text does not yet read the timeout. Another 100 ms reaches 5000 ms,
        // where it does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNotEquals("Request timed out", empty.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Request timed out", empty.getText().toString());

        camera.connect();
        waitFor("camera connected", camera::isConnnected);
        // The fragment is fetched by its tag "5", and onRefresh is called directly, as a pull to
        // refresh would.
        EventListFragment fragment = (EventListFragment) player.getSupportFragmentManager().findFragmentByTag("5");
        fragment.onRefresh();
        // The UID folder exists but holds no date folders, so the empty text reads "No
        // recordings".
        waitFor("no records", () -> empty.getText().toString().equals("No recordings"));

        // Each refresh reads the card again: one new date folder gives one row, and deleting it
        // gives zero rows with the empty text visible.
        new File(card.getRoot(), UID + "/20240601").mkdirs();
        fragment.onRefresh();
        ListView list = player.findViewById(R.id.list_eventlist);
        waitFor("the new date", () -> rows(list).equals(asList("2024/06/01")));

        new File(card.getRoot(), UID + "/20240601").delete();
        fragment.onRefresh();
        waitFor("the date gone", () -> list.getCount() == 0 && empty.getVisibility() == View.VISIBLE);
    }

    private String title() {
        return ((TextView) player.findViewById(R.id.txt_playertitle)).getText().toString();
    }

    /** Picks the type row, checks the dialog's extras, reads its list and closes it. */
    private List<String> filesOf(ListView types, int row, String ext) {
        click(types, row);
        // The dialog gets the date in its displayed slash form, not the folder name, together with
        // the UID and the extension.
        DialogFragment dlg = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("EventListOfFileDialog");
        Bundle args = dlg.getArguments();
        assertEquals(asList("2024/05/02", UID, ext), asList(args.getString("extra_path"),
                args.getString("extra_p2p_uid"), args.getString("extra_event_type")));
        // The dialog uses the same list id as the fragment, so it is looked up inside the dialog's
        // own view.
        ListView files = dlg.getView().findViewById(R.id.list_eventlist);
        waitFor("files", () -> files.getCount() > 0);
        List<String> names = rows(files);
        // Closing with backspace and idling removes the dialog before the next type row is
        // clicked.
        dlg.getView().findViewById(R.id.btn_backspace).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate a fresh row each time, so rows are read
        // even though none has been laid out.
        return list.getAdapter().getView(i, null, list);
    }

    private static void click(ListView list, int i) {
        // The click goes to the name view of a freshly built row, so it reaches the listener that
        // getView attached to that view; idling then runs what the click posted.
        row(list, i).findViewById(R.id.txt_eventfile_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View v = row(list, i);
            // Date rows may be a bare TextView, while type and file rows wrap txt_eventfile_name;
            // both forms are read.
            TextView t = v instanceof TextView ? (TextView) v : v.findViewById(R.id.txt_eventfile_name);
            texts.add(t.getText().toString());
        }
        return texts;
    }
}
