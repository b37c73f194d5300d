/*
 * Stand-in for the USB host parts that Robolectric leaves empty: device ids from device names, a
 * connection's file descriptor, raw device descriptor and claimed interfaces, and the system's
 * permission dialog, which answers as grant says. plug() and unplug() do what Android does when a
 * device comes and goes.
 */
package com.lordemex.displaxconnect.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class UsbHost {
    /** The user's answer to each permission request. */
    public static boolean grant = true;
    /** Names of the devices that permission was requested for, in order. */
    public static final List<String> requests = new ArrayList<String>();
    /** Names of the devices whose interface is claimed now. */
    public static final List<String> claimed = new ArrayList<String>();

    private static int s_next_fd = 100;

    /** Unplugs every device and forgets every answer, as on a new host. */
    public static void reset()
    {
        ShadowUsbManager.reset();
        grant = true;
        s_next_fd = 100;
        requests.clear();
        claimed.clear();
    }

    private static UsbManager manager()
    {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** The name of device number 'number' on bus 1. */
    public static String name(int number)
    {
        return String.format("/dev/bus/usb/001/%03d", number);
    }

    /**
     * Makes device number 'number' on bus 1 from "vendor:product:version:serial", all hexadecimal but
     * the serial, and the version "M.mm" as in UsbDevice.getVersion(); an empty serial is none.
     */
    public static UsbDevice device(int number, String spec)
    {
        String[] part = spec.split(":", -1);
        final String serial = part[3].isEmpty() ? null : part[3];
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 3, 0, 0);
        usbInterface.setEndpoints(new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { usbInterface });
        return new UsbDevice.Builder(name(number), Integer.parseInt(part[0], 16), Integer.parseInt(part[1], 16), 0, 0, 0,
                null, null, part[2], new UsbConfiguration[] { configuration }, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) { return serial; }
                });
    }

    /**
     * Plugs the device in, with permission already held (as after "always allow") or not; with
     * notify, tells the app as Android does.
     */
    public static void plug(UsbDevice device, boolean permission, boolean notify)
    {
        shadowOf(manager()).addOrUpdateUsbDevice(device, permission);
        if (notify)
            broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    }

    public static void unplug(UsbDevice device)
    {
        shadowOf(manager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    private static void broadcast(String action, UsbDevice device)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    @Implements(UsbDevice.class)
    public static class Device {
        /** The id of /dev/bus/usb/BBB/DDD is BBB * 1000 + DDD, as in Android's native code. */
        @Implementation
        protected static int native_get_device_id(String name)
        {
            String[] part = name.split("/");
            return Integer.parseInt(part[4]) * 1000 + Integer.parseInt(part[5]);
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection m_real;
        private final int m_fd = s_next_fd++;

        private UsbDevice device()
        {
            return ReflectionHelpers.getField(m_real, "mDevice");
        }

        @Implementation
        protected int getFileDescriptor()
        {
            return m_fd;
        }

        /** An 18-byte device descriptor; bcdDevice, little-endian, in bytes 12 and 13. */
        @Implementation
        protected byte[] getRawDescriptors()
        {
            UsbDevice device = device();
            String[] version = device.getVersion().split("\\.");
            return new byte[] { 18, 1, 0, 2, 0, 0, 0, 64,
                    (byte) device.getVendorId(), (byte) (device.getVendorId() >> 8),
                    (byte) device.getProductId(), (byte) (device.getProductId() >> 8),
                    (byte) Integer.parseInt(version[1], 16), (byte) Integer.parseInt(version[0], 16),
                    0, 0, 0, 1 };
        }

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force)
        {
            claimed.add(device().getDeviceName());
            return super.claimInterface(usbInterface, force);
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface)
        {
            claimed.remove(device().getDeviceName());
            return super.releaseInterface(usbInterface);
        }
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        /** The system's permission dialog: answers at once as grant says. */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi)
        {
            requests.add(device.getDeviceName());
            if (grant)
                grantPermission(device);
            Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant);
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, answer);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
