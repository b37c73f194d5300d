/*
 * Stand-in for Qt's QtActivity (Qt 5 for Android), which no package registry serves: a plain
 * Activity and nothing more. The real one loads Qt and the app's native library.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
