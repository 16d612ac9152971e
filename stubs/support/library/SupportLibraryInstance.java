// Stand-in for the support library's holder of the application context; MyApp sets it in onCreate.
package support.library;

import android.content.Context;

public final class SupportLibraryInstance {
    /** The application context. */
    public static Context context;

    private SupportLibraryInstance() {
    }
}
