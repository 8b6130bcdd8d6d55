// Stand-in for AndroidX Multidex's MultiDexApplication: a plain Application (a JVM needs no
// secondary dex files installed).
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
