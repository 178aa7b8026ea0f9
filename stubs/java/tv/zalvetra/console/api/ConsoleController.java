/*
 * Stand-in for the console's controller library, which the game's OuyaInputHandler starts with
 * init(Context). There is no console here: it only keeps the context it was started with.
 */
package tv.zalvetra.console.api;

import android.content.Context;
import android.util.Log;

public final class ConsoleController {
    private static Context context;

    public static void init(Context c) {
        Log.i("CONSOLE", "Controller library started");
        context = c;
    }

    /** The context the library was last started with, or null. */
    public static Context started() {
        return context;
    }
}
