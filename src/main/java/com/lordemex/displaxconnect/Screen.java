/*
 * Holds the display's full size and the window's visible frame, and sends them to native code only
 * when they change. update re-reads both and sets m_new_data on any difference. notifyData sends
 * both values and clears the flag, so repeated calls send nothing until the next change. The
 * constructor sets the flag, so the first notifyData always sends.
 */
package com.lordemex.displaxconnect;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.WindowManager;

public class Screen {
    private Context m_context;
    private Rect    m_geometry;
    private Size    m_size;
    private boolean m_new_data;

    public Screen(Context context)
    {
        m_geometry = new Rect(0, 0, 0, 0);
        m_size = new Size(0, 0);
        m_new_data = true;

        m_context = context;
        update();
    }

    public void update() {
        if (m_context == null)
            return;

        // Display size
        // We use getRealMetrics to take into account the system UI and get the full screen size
        DisplayMetrics metrics = new DisplayMetrics();
        android.view.Display display = ((WindowManager)m_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getRealMetrics(metrics);

        if (m_size.getWidth() != metrics.widthPixels || m_size.getHeight() != metrics.heightPixels) {
            m_size = new Size(metrics.widthPixels, metrics.heightPixels);
            m_new_data = true;
        }

        // Display geometry
        MainActivity app_activity = (MainActivity)m_context;
        // The context must be a MainActivity, because its window supplies the visible frame.
        Rect geom = new Rect();
        app_activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(geom);
        if (!m_geometry.equals(geom)) {
            // set copies into the existing Rect, so a Rect obtained from geometry() sees later
            // updates.
            m_geometry.set(geom);
            m_new_data = true;
        }
    }

    public Rect geometry() { return m_geometry; }

    public Size size() { return m_size; }

    public void notifyData() {
        if (m_new_data) {
            notifyScreenSize(m_size.getWidth(), m_size.getHeight());
            // Geometry is passed as top, bottom, left, right to match the native signature.
            notifyScreenGeometry(m_geometry.top, m_geometry.bottom, m_geometry.left, m_geometry.right);
            m_new_data = false;
        }
    }

    private static native void notifyScreenGeometry(int top, int bottom, int left, int right);

    private static native void notifyScreenSize(int width, int height);
}
