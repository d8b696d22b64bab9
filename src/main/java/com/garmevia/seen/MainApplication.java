/*
 * Application subclass; extending MultiDexApplication enables multidex support for the app.
 */
package com.garmevia.seen;

import androidx.multidex.MultiDexApplication;

public class MainApplication extends MultiDexApplication {
}
