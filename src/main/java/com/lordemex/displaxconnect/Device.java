/*
 * Wraps one Android USB device so it can be opened in HID or DFU mode, and hands on its raw file
 * descriptor and device version. open stores the mode. init then opens the connection and reads
 * the serial, interface 0, the descriptor string, the file descriptor and the version, and connect
 * claims that interface in HID mode only. close releases the claim through disconnect before
 * closing the connection. While the connection stays open, connect and disconnect can be called
 * again to regain or drop the claim.
 */
package com.lordemex.displaxconnect;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class Device {
    public enum Mode {
        NONE,
        HID,
        DFU
    }

    private UsbManager m_manager;
    private UsbDevice m_device;
    private UsbDeviceConnection m_connection;
    private UsbInterface m_interface;

    private int m_file_descriptor;
    private int m_version_major;
    private int m_version_minor;
    private String m_object_representation;
    private String m_serial_number;
    private Mode m_mode;

    public Device(UsbManager manager, UsbDevice device)
    {
        m_manager = manager;
        m_device = device;
        m_connection = null;
        m_interface = null;
        m_file_descriptor = -1;
        m_version_major = 0;
        m_version_minor = 0;
        m_object_representation = "";
        m_mode = Mode.NONE;
        m_serial_number = "";
    }

    public int fileDescriptor()
    {
        return m_file_descriptor;
    }

    public int versionMajor()
    {
        return m_version_major;
    }

    public int versionMinor()
    {
        return m_version_minor;
    }

    @Override
    public String toString()
    {
        return m_object_representation;
    }

    public int deviceId()
    {
        return m_device.getDeviceId();
    }

    public String serialNumber()
    {
        return m_serial_number;
    }

    /**
     * Returns true at once when a connection is already open, so repeated open calls keep the
     * first connection and its values. A mode of NONE fails before anything is opened. A device
     * with no interfaces has its connection closed again, so a failed init leaves m_connection
     * null.
     */
    private boolean init()
    {
        if (m_device == null || m_manager == null)
            return false;

        if (m_connection != null)
            return true;

        if (m_mode != Mode.HID && m_mode != Mode.DFU)
            return false;

        m_connection = m_manager.openDevice(m_device);

        if (m_connection == null)
            return false;

        if (m_device.getInterfaceCount() == 0) {
            m_connection.close();
            m_connection = null;
            return false;
        }

        m_serial_number = m_device.getSerialNumber();
        m_interface = m_device.getInterface(0);
        m_object_representation = m_device.toString();
        m_file_descriptor = m_connection.getFileDescriptor();

        // Device version from bytes 12 and 13 of the device descriptor
        byte rawDescriptors[] = m_connection.getRawDescriptors();
        // bcdDevice is little-endian, so byte 13 holds the major part; each byte is read unsigned.
        m_version_major = rawDescriptors[13] & 0xff;
        m_version_minor = rawDescriptors[12] & 0xff;
        return true;
    }

    /**
     * The mode is stored before init because init refuses NONE and connect chooses by mode whether
     * to claim. On a false return the connection may still be open, so the caller closes it.
     */
    public boolean open(Mode mode)
    {
        m_mode = mode;
        return init() && connect();
    }

    public void close()
    {
        if (m_connection != null) {
            disconnect();
            m_connection.close();
            m_connection = null;
            m_interface = null;
        }
    }

    /**
     * DFU mode needs no interface claim, so an open connection is enough there. In HID mode the
     * claim is forced, which lets Android detach a kernel driver holding the interface.
     */
    public boolean connect()
    {
        if (m_connection == null)
            return false;

        if (m_mode == Mode.DFU)
            return true;

        if (m_interface == null)
            return false;

        return m_connection.claimInterface(m_interface, true);
    }

    /**
     * Releases only in HID mode, matching connect, and leaves the connection open so connect can
     * claim again later.
     */
    public void disconnect()
    {
        if (m_connection != null && m_interface != null) {
            if (m_mode == Mode.HID)
                m_connection.releaseInterface(m_interface);
        }
    }
}
