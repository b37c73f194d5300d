/*
 * Sends USB permission requests one device at a time. Devices wait in a queue, and process
 * requests permission for the queue head. The resulting ACTION_USB_PERMISSION broadcast is handled
 * in DeviceManager, which pops the device and marks it processed. The processed cache keeps push
 * from queueing the same device again until clearCache. This class also owns the intent filter
 * DeviceManager registers with, which covers attach, detach and the permission action.
 */
package com.lordemex.displaxconnect;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Objects;
import java.util.Vector;

public class DevicePermissionManager {
    public static final String ACTION_USB_PERMISSION = "com.lordemex.displaxconnect.USB_PERMISSION";

    private Vector<UsbDevice>   m_deviceQueue;      // Devices to process
    private Vector<UsbDevice>   m_device_cache;     // Processed devices
    private UsbManager          m_usbManager;
    private boolean             m_permissionRequested;
    private IntentFilter        m_filter;
    private Intent              m_intent;
    private PendingIntent       m_permissionIntent;

    public DevicePermissionManager(Context context)
    {
        m_deviceQueue = new Vector<UsbDevice>();
        m_device_cache = new Vector<UsbDevice>();
        m_usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        m_permissionRequested = false;

        // Intent filter
        m_filter = new IntentFilter();
        m_filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        m_filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        m_filter.addAction(ACTION_USB_PERMISSION);

        // Permission intent
        m_intent = new Intent(ACTION_USB_PERMISSION);
        m_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The PendingIntent broadcasts m_intent back to the app, so the answer reaches
        // DeviceManager's receiver carrying the device and EXTRA_PERMISSION_GRANTED.
        m_permissionIntent = PendingIntent.getBroadcast(context, 0, m_intent, 0);
    }

    public IntentFilter intentFilter() { return m_filter; }

    public void push(UsbDevice usbDevice)
    {
        // Drops unsupported devices, devices already queued and devices already answered, so each
        // device waits at most once.
        if (!DeviceManager.isDeviceSupported(usbDevice))
            return;

        if (isDeviceInQueue(usbDevice))
            return;

        if (deviceProcessed(usbDevice))
            return;

        m_deviceQueue.add(usbDevice);
    }

    public void pop(UsbDevice usbDevice)
    {
        if (!m_deviceQueue.isEmpty()) {
            // Acts only while a request is outstanding. It removes every queued entry equal to the
            // device and clears the flag for the next request.
            if (m_permissionRequested) {
                while (m_deviceQueue.remove(usbDevice));
                m_permissionRequested = false;
                setDeviceProcessed(usbDevice);
            }
        }
    }

    public boolean isDeviceInQueue(UsbDevice usbDevice) {
        if (m_deviceQueue.isEmpty() || usbDevice == null) {
            return false;
        }

        boolean found = false;
        String serial = usbDevice.getSerialNumber();
        int id = usbDevice.getDeviceId();

        for (int index = 0; index < m_deviceQueue.size(); index++) {
            // Both serial and id must match; two missing serials count as equal.
            if (Objects.equals(serial, m_deviceQueue.get(index).getSerialNumber())
                    && m_deviceQueue.get(index).getDeviceId() == id) {
                found = true;
                break;
            }
        }

        return found;
    }

    public boolean permissionGranted(Intent intent)
    {
        // A missing extra defaults to false, so it counts as denied.
        return intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
    }

    public boolean hasPermission(UsbDevice usbDevice)
    {
        return m_usbManager.hasPermission(usbDevice);
    }

    public void process(boolean first_in_queue)
    {
        if (m_deviceQueue.isEmpty()) {
            return;
        }

        UsbDevice usbDevice = m_deviceQueue.get(0);

       // With first_in_queue true the head is always asked; with false it is asked only when
       // permission is still missing. The head is not removed here; it leaves the queue in pop.
       if (usbDevice != null && (first_in_queue || !hasPermission(usbDevice)))
       {
           m_usbManager.requestPermission(usbDevice, m_permissionIntent);
           m_permissionRequested = true;
       }
    }

    public void setDeviceProcessed(UsbDevice usbDevice) {
        if (!deviceProcessed(usbDevice)) {
            m_device_cache.add(usbDevice);
        }
    }

    public boolean deviceProcessed(UsbDevice usbDevice) {
        // Uses UsbDevice equality, so a device that re-enumerates as a new UsbDevice is treated as
        // not yet processed.
        return m_device_cache.contains(usbDevice);
    }

    public void clearCache() {
        m_device_cache.clear();
    }
}
