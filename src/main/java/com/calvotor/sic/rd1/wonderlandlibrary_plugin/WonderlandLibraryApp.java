/*
 * Empty Application subclass that adds nothing to the base class.
 */
package com.calvotor.sic.rd1.wonderlandlibrary_plugin;

import android.app.Application;

public class WonderlandLibraryApp extends Application {
}
