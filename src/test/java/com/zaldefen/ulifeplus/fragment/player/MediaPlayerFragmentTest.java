/*
 * Tests the live player end to end, starting from a login. setUp starts the AccountServer from
 * TestSupport, binds one camera to a user, logs in to MainActivity and clicks the device row. It
 * then builds PlayerActivity from the intent that MainActivity started and waits for live frames.
 * Tests act through tap and touch, which idle the main looper afterwards. They read results from
 * toasts, button icons and the VideoView's own children. closePlayer destroys the activity, stops
 * the AACRecorder held in a static field, clears ipc.unreachable and stops the server.
 */
package com.zaldefen.ulifeplus.fragment.player;

import static com.zaldefen.ulifeplus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.goscam.media.AACRecorder;
import android.goscam.media.OnMediaEventCallback;
import android.goscam.view.VideoView;
import android.goscam.view.ViewsUtils;
import android.goscam.view.WheelView;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlBaseResp;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.TestSupport;
import com.zaldefen.ulifeplus.activity.MainActivity;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.fragment.DeviceSettingsFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;

/** The live player, opened from the device list as a user does, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerFragmentTest {
    private static final String UID = "CAM0001";

    private AccountServer mServer;
    private ActivityController<PlayerActivity> mController;
    private PlayerActivity mPlayer;
    private VideoView mVideo;

    @Before
    public void openPlayerFromList() {
        mServer = TestSupport.startAccountServer();
        mServer.addUser("ann", "secret123", "ann@example.com");
        mServer.bind("ann", UID, "Front door", 0);
        MainActivity main = TestSupport.loginToMain("ann", "secret123");
        ListView list = main.findViewById(R.id.list_devices);
        waitFor("the device row", () -> list.getAdapter().getCount() == 1);
        // Robolectric only records the activity that MainActivity starts, so the player is built
        // from that recorded intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        mController = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity());
        mPlayer = mController.setup().get();
        mVideo = find(R.id.videoview);
        // Each test starts once frames arrive, capture is enabled and the loading spinner is gone.
        waitFor("live video", () -> mVideo.getFrameCount() > 0 && find(R.id.stbtn_capture).isEnabled()
                && !part(ProgressBar.class).isShown());
    }

    @After
    public void closePlayer() {
        // The activity is taken through pause, stop and destroy before the recorder and server are
        // stopped.
        mController.pause().stop().destroy();
        AACRecorder.api.stop();
        // Cleared here as well, so a test that fails before clearing it does not leave later
        // cameras unreachable.
        System.clearProperty("ipc.unreachable");
        mServer.stop();
    }

    @Test
    public void liveVideoWithControlsByAbilityAndReconnectAfterTimeout() {
        assertEquals("Front door", text(R.id.txt_playertitle));
        for (int id : new int[] {R.id.stbtn_audio, R.id.stbtn_speaker, R.id.stbtn_recorder, R.id.wheelview}) {
            assertTrue(find(id).isEnabled());
        }
        // the camera drops off the network: its session times out (33024)
        System.setProperty("ipc.unreachable", UID);
        // Forces the session to drop while the camera is unreachable. The reconnect button
        // appears, the spinner is hidden, and the current frame count is kept.
        AppLocal.forceReconnect(UID);
        Button reconnect = part(Button.class);
        waitFor("the reconnect button", reconnect::isShown);
        assertFalse(part(ProgressBar.class).isShown());
        int frames = mVideo.getFrameCount();

        System.clearProperty("ipc.unreachable");
        reconnect.performClick();
        // More than three frames beyond the saved count, with the button hidden, shows that the
        // reconnect restarted the video.
        waitFor("video again", () -> mVideo.getFrameCount() > frames + 3 && !reconnect.isShown());
    }

    @Test
    public void audioButtonStartsAndStopsTheCameraAudio() {
        // The callback runs off the main thread, so the frame count and the time of the last frame
        // are atomics.
        AtomicInteger frames = new AtomicInteger();
        AtomicLong lastFrame = new AtomicLong();
        AppLocal.getIpCamera(UID).addEventCallback(new OnMediaEventCallback() {
            public void onNewVideoFrame(String uid, AVFrame frame) {
            }

            public void onNewAudioFrame(String uid, AVFrame frame) {
                frames.incrementAndGet();
                lastFrame.set(System.nanoTime());
            }

            public void onP2PMediaEvent(String uid, int event, SMsgAVIoctrlBaseResp resp, Object... args) {
            }
        });
        // A snapshot of the existing threads, so audioThreadsBut counts only audio threads started
        // from here on.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        tap(R.id.stbtn_audio);
        assertEquals(R.drawable.slt_audio_on, icon(R.id.stbtn_audio));
        // more than the pipe holds: only a player draining it lets the stop through below
        waitFor("camera audio", () -> frames.get() > 20);

        // a reconnect stops all and starts listening again at once: the audio goes on
        fragment().onP2PMediaEvent(UID, 33040, null);
        idle(200);
        int heard = frames.get();
        waitFor("camera audio after the reconnect", () -> frames.get() > heard + 3);
        mController.pause().resume(); // starts listening twice more
        waitFor("the controls back", () -> find(R.id.stbtn_audio).isEnabled());
        // After the reconnect and the two further starts, exactly one new audio thread is running.
        assertEquals(1, audioThreadsBut(before));

        tap(R.id.stbtn_audio);
        assertEquals(R.drawable.slt_audio_off, icon(R.id.stbtn_audio));
        idle(100);
        // Audio counts as stopped once 300 ms (300_000_000 ns) pass with no new audio frame.
        waitFor("camera audio stopped", () -> System.nanoTime() - lastFrame.get() > 300_000_000L);
        waitFor("the audio thread ends", () -> audioThreadsBut(before) == 0);
    }

    private static long audioThreadsBut(Set<Thread> before) {
        // Matches threads by name and skips the ones in the earlier snapshot.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("zaldefen-media-a") && !before.contains(t)).count();
    }

    @Test
    public void holdingTheSpeakerSendsTheTakeAndAShortOneShowsTheHint() throws Exception {
        // A 400 ms hold is too short for a take: releasing shows the too-short hint, and 600 ms
        // later the popup is hidden.
        touchSpeaker(MotionEvent.ACTION_DOWN);
        idle(400);
        touchSpeaker(MotionEvent.ACTION_UP);
        assertTrue(find(R.id.voice_rcd_hint_tooshort).isShown());
        idle(600);
        assertFalse(find(R.id.rcChat_popup).isShown());
        touchSpeaker(MotionEvent.ACTION_DOWN); // let go before the recorder starts: none is left running
        idle(200);
        touchSpeaker(MotionEvent.ACTION_UP);
        idle(600);
        // After the 200 ms hold, no recorder thread remains.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("aac-recorder")));

        // After 400 ms the recording animation shows. The recorder runs in real time rather than
        // on the looper clock, so the wait uses the wall clock to get a take of over a second.
        touchSpeaker(MotionEvent.ACTION_DOWN);
        idle(400);
        assertTrue(find(R.id.voice_rcd_hint_anim_area).isShown());
        long recording = System.currentTimeMillis();
        waitFor("a take of a second", () -> System.currentTimeMillis() - recording > 1000);
        touchSpeaker(MotionEvent.ACTION_UP);
        toast("Sent");
        // Releasing sends the take and leaves it in temp/speaker_temp.aac with content.
        File take = new File(AppLocal.getWorkingDir("temp"), "speaker_temp.aac");
        assertTrue(take.length() > 0);

        // held past 30 s: the take is cut off, and letting go still sends it
        idle(600);
        // The old take is deleted, so a non-zero length proves the new one is written.
        take.delete();
        touchSpeaker(MotionEvent.ACTION_DOWN);
        idle(400);
        waitFor("the take", () -> take.length() > 0);
        // Moving startVoiceT back by 30000 ms makes the next MOVE see 30 s elapsed without
        // waiting.
        Field start = MediaPlayerFragment.class.getDeclaredField("startVoiceT");
        start.setAccessible(true);
        start.setLong(fragment(), start.getLong(fragment()) - 30_000); // as if 30 s went by
        touchSpeaker(MotionEvent.ACTION_MOVE);
        toast("Recording is limited to 30 seconds");
        touchSpeaker(MotionEvent.ACTION_UP);
        toast("Sent");
    }

    @Test
    public void snapshotWritesTheJpegAndCaptureComesBackAfterAFailure() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "ulifeplus/snapshot");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile()); // a file in the folder's place: nothing can be written
        tap(R.id.stbtn_capture);
        // The failed snapshot gives the storage toast and leaves capture enabled.
        toast("Not enough storage space");
        assertTrue(find(R.id.stbtn_capture).isEnabled());

        folder.delete();
        tap(R.id.stbtn_capture);
        // substring(16) drops the 16 characters of "Snapshot saved: ", leaving the file path.
        byte[] jpeg = Files.readAllBytes(new File(toast("Snapshot saved: ").substring(16)).toPath());
        // A JPEG starts with the start-of-image marker 0xFF 0xD8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        idle(500);
        assertTrue(find(R.id.stbtn_capture).isEnabled());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void wheelGetsTheSpaceBelowTheVideoAndA48dipBarOnADenseScreen() {
        Point size = ViewsUtils.getRealSize(mPlayer);
        int min = Math.min(size.x, size.y);
        // The video takes min * 576 / 720 of the long side and the bar takes 144 px, which is 48
        // dip at xxhdpi's 3x scale. For example, 1080x1920 gives 1920 - 864 - 144 = 912, below
        // 1080, so unit is 228 and the edge is 912.
        int unit = Math.min(min, Math.max(size.x, size.y) - min * 576 / 720 - 144) / 4;
        assertEquals(unit * 4, ((WheelView) find(R.id.wheelview)).getEdge());
    }

    @Test
    public void recordingShowsItsTimeAndStopWritesTheFile() {
        tap(R.id.stbtn_recorder);
        toast("Recording started");
        TextView osd = part(TextView.class);
        // The TextView among the VideoView's children is the overlay that shows the elapsed
        // recording time.
        waitFor("a recorded second", () -> osd.getText().toString().equals("REC 00:01"));
        idle(5000); // the button is locked 5 s against repeated taps
        tap(R.id.stbtn_recorder);
        // substring(17) drops the 17 characters of "Recording saved: ", leaving a name without its
        // extension.
        String name = toast("Recording saved: ").substring(17);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ulifeplus/video/" + name + ".mp4").length() > 0);
    }

    @Test
    public void wheelAndSwipesSendPtzCommands() {
        View wheel = find(R.id.wheelview);
        // The four points lie a quarter of the width from the wheel's centre, to the left, right,
        // top and bottom. Each move into a new direction sends that direction, and lifting the
        // finger sends STOP.
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        float r = wheel.getWidth() / 4f;
        touch(wheel, MotionEvent.ACTION_DOWN, x - r, y);
        toast("云台控制成功: AVIOCTRL_PTZ_KEEP_LEFT");
        touch(wheel, MotionEvent.ACTION_MOVE, x + r, y);
        toast("云台控制成功: AVIOCTRL_PTZ_KEEP_RIGHT");
        touch(wheel, MotionEvent.ACTION_MOVE, x, y - r);
        toast("云台控制成功: AVIOCTRL_PTZ_KEEP_UP");
        touch(wheel, MotionEvent.ACTION_MOVE, x, y + r);
        toast("云台控制成功: AVIOCTRL_PTZ_KEEP_DOWN");
        touch(wheel, MotionEvent.ACTION_UP, x, y + r);
        toast("云台控制成功: AVIOCTRL_PTZ_STOP");

        String[] swipes = {"UP", "DOWN", "LEFT", "RIGHT"};
        // Each swipe starts at (100, 100) and ends 80 px away; for example, an end at y = 20 is a
        // swipe up.
        float[][] ends = {{100, 20}, {100, 180}, {20, 100}, {180, 100}};
        for (int i = 0; i < 4; i++) {
            touch(mVideo, MotionEvent.ACTION_DOWN, 100, 100);
            touch(mVideo, MotionEvent.ACTION_UP, ends[i][0], ends[i][1]);
            toast("云台控制成功: AVIOCTRL_PTZ_KEEP_" + swipes[i]);
        }
    }

    @Test
    public void qualitySwitchSendsHdOrSdAndAppliesTheRatio() {
        assertTrue(((CompoundButton) find(R.id.sbtn_video_quality)).isChecked()); // SD
        tap(R.id.sbtn_video_quality);
        toast("Resolution changed");
        idle(20);
        // HD applies 1280x720: a 1280 px wide view would be 720 px high. Idling 20 ms lets the new
        // size apply.
        assertEquals(mVideo.getWidth() * 720 / 1280, mVideo.getHeight());

        // switched while recording, nothing is sent: switching back then asks for what the camera has
        tap(R.id.stbtn_recorder);
        tap(R.id.sbtn_video_quality);
        // Waits out the 5 s lock on the recorder button before stopping the recording.
        idle(5000);
        tap(R.id.stbtn_recorder);
        tap(R.id.sbtn_video_quality);
        toast("Resolution unchanged");
    }

    @Test
    public void alarmRingTogglesAndItsStateShowsOnTheIcon() {
        assertEquals(R.drawable.slt_playalarmmusic, icon(R.id.stbtn_remotemusic));
        tap(R.id.stbtn_remotemusic);
        waitFor("the ring on", () -> icon(R.id.stbtn_remotemusic) == R.drawable.slt_playalarmmusic_hl);

        // a new player page asks the camera (953) and shows the ring still playing
        tap(R.id.btn_player_contrl_more);
        // Going back from the settings page builds a new player page.
        mPlayer.onBackPressed();
        waitFor("the ring state", () -> icon(R.id.stbtn_remotemusic) == R.drawable.slt_playalarmmusic_hl);
        tap(R.id.stbtn_remotemusic);
        waitFor("the ring off", () -> icon(R.id.stbtn_remotemusic) == R.drawable.slt_playalarmmusic);
    }

    @Test
    public void temperaturePanelShowsTheCameraReading() {
        assertTrue(find(R.id.real_time_temp_rl).isShown());
        // Waits for the camera's reading in degrees Celsius to appear in the temperature panel.
        waitFor("the temperature", () -> text(R.id.real_time_temp_tx).equals("23℃"));
    }

    @Test
    public void deviceWifiIsSentFromTheSettingsPage() {
        tap(R.id.btn_player_contrl_more);
        FragmentManager fm = mPlayer.getSupportFragmentManager();
        // The settings page sits in the container under tag "4".
        assertTrue(fm.findFragmentByTag("4") instanceof DeviceSettingsFragment);
        tap(R.id.item_device_wifi);
        View dialog = fm.findFragmentByTag("SetupStep3Dialog").getView();
        assertEquals(mPlayer.getString(R.string.device_wifi_set), text(dialog, R.id.txt_device_info));
        ((EditText) dialog.findViewById(R.id.ed_ssid)).setText("HomeNet");
        ((EditText) dialog.findViewById(R.id.ed_password)).setText("wifi-pass");
        tap(dialog.findViewById(R.id.btn_next_step));
        // The confirmation dialog must be accepted before the setting is sent.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_self_yes));
        toast("Setting saved");
        idle(100);
        // The Wi-Fi dialog is gone once the setting is saved.
        assertNull(fm.findFragmentByTag("SetupStep3Dialog"));
    }

    private MediaPlayerFragment fragment() {
        // The live player is registered under tag "0".
        return (MediaPlayerFragment) mPlayer.getSupportFragmentManager().findFragmentByTag("0");
    }

    private void tap(int id) {
        tap(find(id));
    }

    private void tap(View view) {
        // A disabled control fails with its resource name instead of a click that does nothing.
        // idle(0) then runs the posted work without moving the clock.
        assertTrue(view.getResources().getResourceEntryName(view.getId()) + " enabled", view.isEnabled());
        view.performClick();
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the latest toast to start with prefix, returns it and forgets the toasts. */
    private String toast(String prefix) {
        // String.valueOf turns a missing toast into "null", so polling before any toast does not
        // throw.
        waitFor(prefix, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
        String text = ShadowToast.getTextOfLatestToast();
        // Resetting keeps a later call from matching an older toast.
        ShadowToast.reset();
        return text;
    }

    private void touchSpeaker(int action) {
        touch(find(R.id.stbtn_speaker), action, 10, 10);
        idle(0);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0; only the action and the position matter here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private <T extends View> T find(int id) {
        return mPlayer.findViewById(id);
    }

    private String text(int id) {
        return text(mPlayer.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The drawable a state button shows. */
    private int icon(int id) {
        // The state button's first child group holds the ImageView as its own first child.
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) find(id)).getChildAt(0)).getChildAt(0);
        // Robolectric keeps the resource id each drawable was created from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** The video view's own child of that type (frame, state text, loading, reconnect button). */
    private <T extends View> T part(Class<T> type) {
        for (int i = 0; i < mVideo.getChildCount(); i++) {
            // Uses an exact class match, so subclasses do not count; the first match is returned,
            // and a missing child fails the test.
            if (mVideo.getChildAt(i).getClass() == type) {
                return type.cast(mVideo.getChildAt(i));
            }
        }
        throw new AssertionError(type);
    }
}
