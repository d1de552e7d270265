/*
 * Stand-in for the device's screen, shared by the ad networks' stand-ins in stubs/: a fullscreen
 * ad that a stand-in shows stays on it until the user (a test or the example) clicks or closes it.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

public final class Screen {

    private static Runnable click;
    private static Runnable close;

    private Screen() {
    }

    /**
     * Puts a fullscreen ad on the screen on the main looper, as an SDK's ad activity opens:
     * [opened] runs then, [clicked] on each click, [closed] once when the user closes it.
     */
    public static void show(Runnable opened, Runnable clicked, Runnable closed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            click = clicked;
            close = closed;
            opened.run();
        });
    }

    /** Clicks the ad on the screen; false when none is shown. */
    public static boolean click() {
        Runnable action = click;
        if (action == null) return false;
        action.run();
        return true;
    }

    /** Closes the ad on the screen; false when none is shown. */
    public static boolean close() {
        Runnable action = close;
        if (action == null) return false;
        click = null;
        close = null;
        action.run();
        return true;
    }
}
