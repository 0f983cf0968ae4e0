// Stand-in for the support library's MultiDex, which registries serve only as an AAR: on the JVM every class is
// on the class path already, so there is no secondary dex to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
