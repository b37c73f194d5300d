package com.lordemex.displaxconnect;

import android.os.Looper;

import com.lordemex.displaxconnect.stubs.UsbHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as the host: plugs in the devices of -Ddevices
 * (vendor:product:version:serial, comma-separated), launches MainActivity and lets its delays and
 * the broadcasts run. The native library's stand-in prints what the app tells it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch()
    {
        int number = 1;
        for (String spec : System.getProperty("devices", "").split(",")) {
            if (!spec.isEmpty())
                UsbHost.plug(UsbHost.device(number++, spec), false, false);
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
