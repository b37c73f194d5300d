/*
 * Tracks the supported USB devices the app has opened and reports each attach and detach to native
 * code with the device's file descriptor. Permission, attach and detach intents arrive through
 * onReceive or handleIntent, and each handler runs under this object's lock. Devices wait in
 * DevicePermissionManager's queue until permission is granted; then addDevice opens them and
 * stores them in m_devices keyed by device id. The vendor and product id lists are static and
 * filled by the constructor, so isDeviceSupported and the permission queue depend on a
 * DeviceManager having been built first.
 */
package com.lordemex.displaxconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class DeviceManager extends BroadcastReceiver {
    private static final String TAG = "DeviceManager";
    /**
     * Static so DevicePermissionManager can call isDeviceSupported without an instance; each new
     * DeviceManager overwrites them from resources.
     */
    private static int[]  m_pid_hid;
    private static int[]  m_pid_dfu;
    private static int    m_vendor_id;

    // Attributes
    private Context                         m_context;
    private Screen                          m_screen;
    private UsbManager                      m_usbManager;
    private DevicePermissionManager         m_permissionManager;
    private boolean                         m_started;
    /**
     * Opened devices keyed by UsbDevice id. An entry stays across pause with only its claim
     * released, and is dropped on detach or when resume no longer finds its id.
     */
    private HashMap<Integer, Device>        m_devices;

    // Public
    public DeviceManager(Context context)
    {
        m_context = context;
        m_devices = new HashMap<Integer, Device>();
        m_permissionManager = new DevicePermissionManager(m_context);
        m_screen = new Screen(m_context);
        m_usbManager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
        m_started = false;
        configure();
    }

    public boolean started() { return m_started; }

    private void configure() {
        Resources resources = m_context.getResources();
        m_vendor_id = resources.getInteger(R.integer.vendor_id);
        m_pid_hid = resources.getIntArray(R.array.pid_hid);
        m_pid_dfu = resources.getIntArray(R.array.pid_dfu);
    }

    // Helpers

    public static boolean isDeviceSupported(UsbDevice usbDevice)
    {
       // A device is supported when its vendor id matches and its product id is in either list.
       // For example, a matching vendor with a pid in neither list gives false.
       if (usbDevice == null)
           return false;

        if (usbDevice.getVendorId() != m_vendor_id) {
            return false;
        }

        int pid = usbDevice.getProductId();

        if (!supportedDeviceHID(pid) && !supportedDeviceDFU(pid)) {
            return false;
        }

        return true;
    }

    private boolean hasDevice(UsbDevice usbDevice)
    {
        if (usbDevice == null)
            return false;

        // Matches by serial number, so a device that re-enumerates under a new id still counts as
        // present; a device without a serial never matches.
        String serial = usbDevice.getSerialNumber();
        for (HashMap.Entry<Integer, Device> entry : m_devices.entrySet()) {
            if (serial != null && serial.equals(entry.getValue().serialNumber()))
                return true;
        }

        return false;
    }

    private boolean hasDeviceId(UsbDevice usbDevice)
    {
        // Unlike hasDevice this matches on the id the USB host assigns; searchNewDevices uses it
        // to skip devices already opened.
        if (usbDevice == null)
            return false;

        int id = usbDevice.getDeviceId();

        for (HashMap.Entry<Integer, Device> entry : m_devices.entrySet()) {
            if (entry.getValue().deviceId() == id)
                return true;
        }

        return false;
    }

    private static boolean supportedDevicePid(int pid, int[] ids)
    {
        for (int index = 0; index < ids.length; index++) {
            if (pid == ids[index]) {
                return true;
            }
        }

        return false;
    }

    private static boolean supportedDeviceHID(int pid) {
         return supportedDevicePid(pid, m_pid_hid);
    }

    private static boolean supportedDeviceDFU(int pid) {
        return supportedDevicePid(pid, m_pid_dfu);
    }

    public void start()
    {
        // Registering with the permission manager's filter delivers permission, attach and detach
        // broadcasts to onReceive. m_started keeps the receiver from being registered twice or
        // unregistered when not registered.
        if (!m_started) {
            m_context.registerReceiver(this, m_permissionManager.intentFilter());
            m_started = true;
        }
    }

    public void stop()
    {
        if (m_started) {
            m_started = false;
            m_context.unregisterReceiver(this);
        }
    }

    private void addDevice(UsbDevice usbDevice)
    {
        if (!isDeviceSupported(usbDevice))
            return;

        Device device = new Device(m_usbManager, usbDevice);
        int pid = usbDevice.getProductId();
        Device.Mode device_mode = Device.Mode.NONE;

        // HID is checked first, so a pid listed in both arrays opens as HID.
        if (supportedDeviceHID(pid)) {
            device_mode = Device.Mode.HID;
        } else if (supportedDeviceDFU(pid)) {
            device_mode = Device.Mode.DFU;
        }

        // Only devices that opened enter the map and are announced; a connection left open by a
        // failed claim is closed.
        if (device.open(device_mode)) {
            m_devices.put(device.deviceId(), device);
            notifyDeviceAttached(device.fileDescriptor(), usbDevice.toString(), device.versionMajor(), device.versionMinor());
            m_screen.notifyData();
        } else {
            device.close();
        }
    }

    private void removeDevice(UsbDevice usbDevice, boolean close)
    {
        // Looks the device up by id; an unknown device yields null, which the overload ignores.
        if (usbDevice != null) {
            removeDevice(m_devices.get(usbDevice.getDeviceId()), close);
        }
    }

    private void removeDevice(Device device, boolean close)
    {
         // Native code hears of the detach in both cases. With close false, as in pause, the
         // device stays in the map with its connection open and only its claim released, so resume
         // can reconnect it.
         if (device != null && m_devices.containsKey(device.deviceId())) {
            notifyDeviceDetached(device.fileDescriptor());
            if (close) {
                device.close();
                m_devices.remove(device.deviceId());
            } else {
                device.disconnect();
            }
        }
    }

    public void pause()
    {
        // removeDevice with close false leaves the map unchanged, so iterating directly over it
        // does not disturb the loop.
        for (HashMap.Entry<Integer, Device> entry : m_devices.entrySet()) {
            removeDevice(entry.getValue(), false);
        }
    }

    public void resume()
    {
        HashMap<String, UsbDevice> devices = m_usbManager.getDeviceList();
        boolean found;

        // Emptying the processed cache lets devices already answered before the pause be queued
        // for permission again.
        m_permissionManager.clearCache();
        Iterator<HashMap.Entry<Integer, Device>> iterator = m_devices.entrySet().iterator();
        while (iterator.hasNext()) {
            HashMap.Entry<Integer, Device> entry_local = iterator.next();
            int device_id = entry_local.getValue().deviceId();
            found = false;

            // A device counts as still present when its id appears in the system's current device
            // list.
            for (HashMap.Entry<String, UsbDevice> entry_driver : devices.entrySet()) {
                if (device_id == entry_driver.getValue().getDeviceId()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                // Closes and drops devices unplugged while paused; removing through the iterator
                // avoids ConcurrentModificationException.
                entry_local.getValue().close();
                iterator.remove();
            }
        }

        // Each remaining device is reclaimed and announced again. notifyData sends the screen
        // values at most once here, because it clears its flag after sending.
        for (HashMap.Entry<Integer, Device> entry : m_devices.entrySet()) {
            Device device = entry.getValue();
            if (device.connect()){
                notifyDeviceAttached(device.fileDescriptor(), device.toString(), device.versionMajor(), device.versionMinor());
            }

            m_screen.notifyData();
        }
    }

    public void searchDevices()
    {
        // push filters out unsupported, queued and already answered devices. process(true) then
        // requests permission for the queue head even when it is already granted.
        HashMap<String, UsbDevice> list = m_usbManager.getDeviceList();
        for (HashMap.Entry<String, UsbDevice> entry : list.entrySet()) {
            m_permissionManager.push(entry.getValue());
        }

        m_permissionManager.process(true);
    }

    public void searchNewDevices()
    {
        // Skips devices already opened. With process(false), a request goes out only when the
        // queue head still lacks permission.
        HashMap<String, UsbDevice> list = m_usbManager.getDeviceList();
        for (HashMap.Entry<String, UsbDevice> entry : list.entrySet()) {
            final UsbDevice device = entry.getValue();
            if (device != null && !hasDeviceId(device)) {
                m_permissionManager.push(device);
            }
        }

        m_permissionManager.process(false);
    }

    // USB permission
    private UsbDevice getUsbDevice(Intent intent)
    {
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    private void processActionUsbPermission(Intent intent)
    {
        // Each answer removes the device from the queue and marks it processed, so push will not
        // queue it again until clearCache. process(true) then asks for the next queued device, so
        // requests go out one at a time.
        synchronized (this) {
            // Remove from the queue and set as processed
            UsbDevice usbDevice = getUsbDevice(intent);
            if (usbDevice != null) {
                m_permissionManager.pop(usbDevice);
                m_permissionManager.setDeviceProcessed(usbDevice);
                if (m_permissionManager.permissionGranted(intent)) {
                    addDevice(usbDevice);
                }
            }

            m_permissionManager.process(true);
        }
    }

    private void processActionDeviceAttached(Intent intent)
    {
        synchronized (this) {
            UsbDevice usbDevice = getUsbDevice(intent);
            // Skips devices already held with the same serial. With permission already granted the
            // device opens at once; otherwise it is queued and a request goes out for the queue
            // head.
            if (isDeviceSupported(usbDevice) && !hasDevice(usbDevice)) {
                if (m_permissionManager.hasPermission(usbDevice)) {
                    addDevice(usbDevice);
                } else {
                    m_permissionManager.push(usbDevice);
                    m_permissionManager.process(true);
                }
            }
        }
    }

    private void processActionDeviceDetached(Intent intent)
    {
        synchronized (this) {
            UsbDevice usbDevice = getUsbDevice(intent);
            // A detach always closes the device and removes it from the map.
            removeDevice(usbDevice, true);
        }
    }

    public void handleIntent(Intent intent)
    {
        // Also called by the activity's onNewIntent; actions other than these three are ignored.
        String action = intent.getAction();
        switch (action) {
            case DevicePermissionManager.ACTION_USB_PERMISSION: {
                processActionUsbPermission(intent);
                break;
            }
            case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                processActionDeviceAttached(intent);
                break;
            }
            case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                processActionDeviceDetached(intent);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any exception from a handler is logged rather than thrown out of the broadcast callback.
        try {
            handleIntent(intent);
        } catch (Exception e) {
            Log.d(TAG, "Exception caught: " + e);
        }
    }

    public void updateScreen()
    {
        // update re-reads the display size and visible frame; notifyData then sends them only if
        // either changed.
        m_screen.update();
        m_screen.notifyData();
    }

    /**
     * Implemented in native code; it receives the file descriptor, the device description and the
     * major and minor version.
     */
    private static native void notifyDeviceAttached(int fd, String file, int major, int minor);

    private static native void notifyDeviceDetached(int fd);
}
