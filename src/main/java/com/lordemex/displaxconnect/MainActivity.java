/*
 * A Qt activity that drives a DeviceManager from the Android lifecycle. The receiver is registered
 * between onStart and onStop, devices release their claims on pause and are reconnected on resume,
 * and device scans run one second after creation and after each resume. Intents delivered to the
 * running activity and configuration changes are passed to the manager. The back key sends the
 * user to the home screen instead of closing the activity.
 */
package com.lordemex.displaxconnect;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    private final String TAG = "MainActivity";
    private DeviceManager m_deviceManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_deviceManager = new DeviceManager(this);
        // Delay devices search by 1 second
        Handler handler = new Handler();
        // The manager exists before the delayed search is posted; the null check guards the
        // runnable when it fires a second later.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (m_deviceManager != null)
                    m_deviceManager.searchDevices();
            }
        }, 1000);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        m_deviceManager.pause();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        m_deviceManager.start();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        m_deviceManager.stop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        m_deviceManager.resume();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // Delay new devices search by 1 second
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (m_deviceManager != null)
                    m_deviceManager.searchNewDevices();
            }
        }, 1000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the down event stops the default back handling from finishing the activity;
        // the real action happens on key up.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Brings up the home screen and leaves this activity running in the background.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            this.startActivity(intent);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // USB intents routed to the activity, such as an attach intent, go through the same
        // handlers as broadcasts.
        m_deviceManager.handleIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (m_deviceManager != null) {
            // Refreshes the stored values and sends what changed to native code.
            m_deviceManager.updateScreen();
        }
    }
}
