/*
 * Checks the start screen under Robolectric. After setup it must show the start drawable. On the
 * paused main looper it must then wait 1.5 seconds before starting LoginGuiderActivity and
 * finishing itself.
 */
package com.zaldefen.ulifeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.zaldefen.ulifeplus.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityBaseTest {

    @Test
    public void showsStartImageThenOpensLoginGuideAfterOneAndAHalfSeconds() {
        StartActivityBase activity = Robolectric.buildActivity(StartActivityBase.class).setup().get();
        ImageView image = activity.findViewById(R.id.img_fragment_bg);
        assertEquals(R.drawable.zaldefen_start_en, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Idling 1400 ms and then another 100 ms brackets the delay. Nothing has started at 1400
        // ms, and the login guide appears only once the clock reaches 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The next screen is matched by its class-name string.
        assertEquals("com.zaldefen.ulifeplus.activity.um.LoginGuiderActivity", next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
