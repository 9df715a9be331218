// Stand-in for the support library's MultiDex: from API 21 the platform loads every dex itself, and
// the library then does nothing either.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(Context context) {
    }
}
