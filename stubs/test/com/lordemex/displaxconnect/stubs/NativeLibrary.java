/*
 * Stand-in for the app's native library (C++, not in this repository): Robolectric shadows of the
 * four static natives of DeviceManager and Screen. Each call is printed as one line and kept, in
 * order, in calls.
 */
package com.lordemex.displaxconnect.stubs;

import com.lordemex.displaxconnect.DeviceManager;
import com.lordemex.displaxconnect.Screen;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public class NativeLibrary {
    public static final List<String> calls = new ArrayList<String>();

    private static void call(String line)
    {
        System.out.println(line.replace("\n", ""));
        calls.add(line);
    }

    @Implements(DeviceManager.class)
    public static class DeviceManagerNatives extends ShadowBroadcastReceiver {
        @Implementation
        protected static void notifyDeviceAttached(int fd, String file, int major, int minor)
        {
            call("notifyDeviceAttached(fd=" + fd + ", major=" + major + ", minor=" + minor + ", file=" + file + ")");
        }

        @Implementation
        protected static void notifyDeviceDetached(int fd)
        {
            call("notifyDeviceDetached(fd=" + fd + ")");
        }
    }

    @Implements(Screen.class)
    public static class ScreenNatives {
        @Implementation
        protected static void notifyScreenGeometry(int top, int bottom, int left, int right)
        {
            call("notifyScreenGeometry(top=" + top + ", bottom=" + bottom + ", left=" + left + ", right=" + right + ")");
        }

        @Implementation
        protected static void notifyScreenSize(int width, int height)
        {
            call("notifyScreenSize(width=" + width + ", height=" + height + ")");
        }
    }
}
