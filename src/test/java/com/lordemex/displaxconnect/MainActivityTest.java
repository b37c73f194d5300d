package com.lordemex.displaxconnect;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;

import com.lordemex.displaxconnect.stubs.NativeLibrary;
import com.lordemex.displaxconnect.stubs.UsbHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lordemex.displaxconnect.stubs.UsbHost.name;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Version 2.99 has bcdDevice 0x0299, whose minor byte is 0x99 = 153.
    private static final String HID = "226e:0001:2.99:HID1";
    /**
     * Version 1.00 yields major 1 and minor 0, as in attached(..., 1, 0) for this device.
     */
    private static final String DFU = "226e:0002:1.00:DFU1";
    /**
     * The default screen as told to native code; screenChangeSendsWhatChanged expects the same
     * values with width and height swapped in landscape.
     */
    private static final String SIZE = "notifyScreenSize(width=320, height=470)";
    private static final String GEOMETRY = "notifyScreenGeometry(top=0, bottom=470, left=0, right=320)";

    /**
     * Kept so tests can pause, stop, start, resume, deliver intents and change configuration on
     * the same activity after launch().
     */
    private ActivityController<MainActivity> m_controller;

    @Before
    public void newHost()
    {
        UsbHost.reset();
        NativeLibrary.calls.clear();
    }

    private static UsbDevice plugged(int number, String spec)
    {
        // Plugged without permission and without a broadcast, so only the activity's own search at
        // launch can find it.
        UsbDevice device = UsbHost.device(number, spec);
        UsbHost.plug(device, false, false);
        return device;
    }

    private static String attached(int fd, int major, int minor)
    {
        return "notifyDeviceAttached(fd=" + fd + ", major=" + major + ", minor=" + minor + ")";
    }

    private static String detached(int fd)
    {
        return "notifyDeviceDetached(fd=" + fd + ")";
    }

    /** What native code was told, without the device description, which is the last argument. */
    private static List<String> told()
    {
        List<String> calls = new ArrayList<String>();
        // (?s) lets the pattern cross newlines in the device text, so "…, minor=0,
        // file=UsbDevice[…])" becomes "…, minor=0)".
        for (String call : NativeLibrary.calls)
            calls.add(call.replaceAll("(?s), file=.*\\)$", ")"));
        return calls;
    }

    private static void wait1s()
    {
        // Advances the clock by one second, running the delayed search, the permission answers and
        // any queued broadcasts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void launch()
    {
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        wait1s();
    }

    @Test
    public void launchAnnouncesEachSupportedDeviceAndTheScreenOnce()
    {
        plugged(1, HID);
        plugged(2, DFU);
        launch();

        assertEquals(Arrays.asList(name(2), name(1)), UsbHost.requests);
        // DFU is opened first and gets fd 100; screen size and geometry follow only the first
        // attach; HID then gets fd 101 with 2.99 split as 2 and 153.
        assertEquals(Arrays.asList(attached(100, 1, 0), SIZE, GEOMETRY, attached(101, 2, 153)), told());
        assertTrue(NativeLibrary.calls.get(0).contains("UsbDevice[mName=" + name(2)));
        // HID claims its interface, DFU claims none.
        assertEquals(Arrays.asList(name(1)), UsbHost.claimed);
    }

    @Test
    public void devicesWithoutSerialAreQueuedAndAddedBesideOthers()
    {
        plugged(1, HID.replace("HID1", ""));
        plugged(2, DFU);
        launch();
        // A second HID without serial, with the same vendor and product, is still added as its own
        // device with fd 102.
        UsbHost.plug(UsbHost.device(3, HID.replace("HID1", "")), true, true);
        wait1s();
        assertEquals(Arrays.asList(attached(100, 1, 0), SIZE, GEOMETRY, attached(101, 2, 153), attached(102, 2, 153)), told());
    }

    @Test
    public void refusedDeviceIsNotOpenedNorAskedAgainUntilResume()
    {
        UsbHost.grant = false;
        UsbDevice hid = plugged(1, HID);
        plugged(2, DFU);
        launch();

        // Each refused, and the next queued asked after each answer.
        assertEquals(Arrays.asList(name(2), name(1)), new ArrayList<String>(new LinkedHashSet<String>(UsbHost.requests)));
        assertEquals(Arrays.asList(), told());
        int asked = UsbHost.requests.size();

        UsbHost.unplug(hid);
        // Replugging a refused device with a broadcast must not raise a new request before the
        // next resume.
        UsbHost.plug(hid, false, true);
        wait1s();
        assertEquals(asked, UsbHost.requests.size());

        UsbHost.grant = true;
        m_controller.pause().resume();
        wait1s();
        assertEquals(Arrays.asList(name(2), name(1)), UsbHost.requests.subList(asked, UsbHost.requests.size()));
        assertEquals(Arrays.asList(attached(100, 1, 0), SIZE, GEOMETRY, attached(101, 2, 153)), told());
    }

    @Test
    public void permissionIsAskedForOneDeviceAtATime()
    {
        plugged(1, HID);
        plugged(2, DFU);
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();

        // The delayed search asks for the first device only; its answer is still to come.
        shadowOf(getMainLooper()).runOneTask();
        assertEquals(Arrays.asList(name(2)), UsbHost.requests);
        wait1s();
        assertEquals(Arrays.asList(name(2), name(1)), UsbHost.requests);
    }

    @Test
    public void pluggedInDeviceIsAddedAtOnceWithPermissionOrAfterAsking()
    {
        launch();
        UsbHost.plug(UsbHost.device(1, HID), true, true);
        wait1s();
        assertEquals(Arrays.asList(), UsbHost.requests);
        // Already permitted, so no request is made and the HID is attached at once with fd 100,
        // followed by the screen.
        assertEquals(Arrays.asList(attached(100, 2, 153), SIZE, GEOMETRY), told());

        UsbHost.plug(UsbHost.device(2, DFU), false, true);
        wait1s();
        assertEquals(Arrays.asList(name(2)), UsbHost.requests);
        // Index 3 skips the HID attach and the two screen calls.
        assertEquals(attached(101, 1, 0), told().get(3));
    }

    @Test
    public void deviceOfAnotherVendorOrProductOrAnOpenSerialIsIgnored()
    {
        plugged(1, "1234:0001:1.00:X1");
        launch();
        UsbHost.plug(UsbHost.device(2, HID), true, true);
        wait1s();
        // Only calls after this point are compared; the ignored devices are another vendor, an
        // unknown product of the same vendor, and a second device with the serial HID1 already
        // open.
        NativeLibrary.calls.clear();

        UsbHost.plug(UsbHost.device(3, "1234:0002:1.00:X2"), true, true);
        UsbHost.plug(UsbHost.device(4, "226e:0009:1.00:X3"), false, true);
        UsbHost.plug(UsbHost.device(5, HID), true, true);
        wait1s();
        assertEquals(Arrays.asList(), UsbHost.requests);
        assertEquals(Arrays.asList(), told());
    }

    @Test
    public void unpluggedDeviceIsDetachedAndForgotten()
    {
        UsbDevice hid = plugged(1, HID);
        launch();
        NativeLibrary.calls.clear();

        UsbHost.unplug(hid);
        // Unplugging a device never plugged in, or one already unplugged, produces no detach.
        UsbHost.unplug(UsbHost.device(2, DFU));
        UsbHost.unplug(hid);
        wait1s();
        assertEquals(Arrays.asList(detached(100)), told());
        assertEquals(Arrays.asList(), UsbHost.claimed);
    }

    @Test
    public void pauseDetachesAndResumeDropsUnpluggedDevicesAndAsksForNewOnes()
    {
        plugged(1, HID);
        UsbDevice dfu = plugged(2, DFU);
        launch();
        NativeLibrary.calls.clear();

        m_controller.pause().stop();
        // Devices are detached in reverse order of attachment, and their interfaces are released.
        assertEquals(Arrays.asList(detached(101), detached(100)), told());
        assertEquals(Arrays.asList(), UsbHost.claimed);

        UsbHost.unplug(dfu);
        UsbHost.plug(UsbHost.device(3, DFU.replace("DFU1", "DFU2")), false, true);
        m_controller.start().resume();
        // On resume the HID is announced again with fd 101 and no new request, while the unplugged
        // DFU is dropped and no screen calls follow.
        assertEquals(Arrays.asList(detached(101), detached(100), attached(101, 2, 153)), told());
        assertEquals(Arrays.asList(name(1)), UsbHost.claimed);

        wait1s();
        // The first two requests were made at launch; the new DFU is asked for only after the
        // delay and then gets fd 102.
        assertEquals(name(3), UsbHost.requests.get(2));
        assertEquals(attached(102, 1, 0), told().get(3));
    }

    @Test
    public void usbBroadcastsAreHandledOnlyWhileStarted()
    {
        UsbDevice dfu = UsbHost.device(1, DFU);
        launch();
        m_controller.pause().stop();
        // Broadcasts sent while stopped are not handled; plugging the same device again after
        // start is.
        UsbHost.plug(dfu, true, true);
        wait1s();
        assertEquals(Arrays.asList(), told());

        m_controller.start();
        UsbHost.plug(dfu, true, true);
        wait1s();
        assertEquals(Arrays.asList(attached(100, 1, 0), SIZE, GEOMETRY), told());
    }

    @Test
    public void backKeyStartsTheHomeScreenInsteadOfFinishing()
    {
        launch();
        MainActivity activity = m_controller.get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertFalse(activity.isFinishing());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void usbIntentDeliveredToTheActivityIsHandledAsTheBroadcast()
    {
        UsbDevice dfu = UsbHost.device(1, DFU);
        launch();
        UsbHost.plug(dfu, true, false);
        // The intent is handled at once, without waiting, and yields the same calls as the
        // broadcast.
        m_controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dfu));
        assertEquals(Arrays.asList(attached(100, 1, 0), SIZE, GEOMETRY), told());
    }

    @Test
    public void screenChangeSendsWhatChanged()
    {
        plugged(1, HID);
        launch();
        NativeLibrary.calls.clear();

        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        m_controller.configurationChange(landscape);
        // The second, unchanged configuration sends nothing, and no device is announced again.
        m_controller.configurationChange(landscape);
        assertEquals(Arrays.asList("notifyScreenSize(width=470, height=320)",
                "notifyScreenGeometry(top=0, bottom=320, left=0, right=470)"), told());
    }
}
