/*
 * Brings up a local account server and publishes its address through the system properties
 * "ulife.server.ip" and "ulife.server.port". When "elife.secretKey" is set, it also starts a local
 * eLife cloud server and passes its host and the key as launch extras. It then follows the chain
 * of started activities until one starts no further screen, and finally stops the servers.
 */
package com.zaldefen.ulifeplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;
import standin.ElifeCloudServer;

/**
 * The start command (mvn -q -B -Pstart test): starts the stand-in servers, launches the launcher
 * activity under Robolectric and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port; getPort reports the one chosen.
        AccountServer accounts = AccountServer.start(0);
        System.setProperty("ulife.server.ip", "127.0.0.1");
        System.setProperty("ulife.server.port", String.valueOf(accounts.getPort()));
        System.out.println("account server on 127.0.0.1:" + accounts.getPort());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zaldefen.ulifeplus");
        // Without this property the launch intent gets no host or secretKey extras.
        String secretKey = System.getProperty("elife.secretKey");
        ElifeCloudServer cloud = null;
        if (secretKey != null) {
            cloud = ElifeCloudServer.start(0);
            intent.putExtra("host", "http://127.0.0.1:" + cloud.getPort());
            intent.putExtra("secretKey", secretKey);
            System.out.println("eLife cloud on 127.0.0.1:" + cloud.getPort());
        }
        // Ends as soon as a screen starts nothing within its 2 s; a cycle of screens that keep
        // starting one another would never end.
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("screen: " + screen.getSimpleName());
            // Two seconds of looper time let delayed posts run, such as the start screen's 1.5 s
            // wait before MainActivity, before the next started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            intent = shadowOf(activity).getNextStartedActivity();
        }
        accounts.stop();
        if (cloud != null) {
            cloud.stop();
        }
    }
}
