package de.robv.android.xposed;

/**
 * Stand-in for the Xposed framework's bridge, which no registry serves here. It holds only the
 * member the app calls. The app builds against it and runs without it, as on a device without
 * Xposed.
 */
public final class XposedBridge {
    private XposedBridge() {
    }

    /** Writes the text to the log, here standard error. */
    public static void log(String text) {
        System.err.println("Xposed: " + text);
    }
}
