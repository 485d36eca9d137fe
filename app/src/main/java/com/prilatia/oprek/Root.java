/*
 * Runs a set of root checks against the device as it is at the moment of the call, each returning
 * a boolean, except the Magisk mount check, which returns a count. Most checks pass their result
 * through log(), which writes a "found" or "not found" debug line under the Root tag only after
 * setLogging(true) and then returns the value unchanged. isRooted() joins the checks with
 * short-circuit ORs, so it stops at the first positive one. The two native checks rely on a
 * library loaded once in the static block, and they report false when that load failed.
 */
package com.prilatia.oprek;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.jaredrummler.android.shell.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The root checks. Each one looks at the device as it is now: its installed packages, build,
 * system properties, files and mount table.
 */
public class Root {
    /**
     * Tag for every debug line this class writes; RootTest reads the logs back under this same
     * tag.
     */
    private static final String TAG = "Root";

    /**
     * A package counts as present when the package manager can return info for its exact name.
     */
    private static final String[] ROOT_APPS = {
            "com.noshufou.android.su", "com.noshufou.android.su.elite", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su",
            "com.topjohnwu.magisk", "com.kingroot.kinguser", "com.kingo.root",
            "com.smedialink.oneclickroot", "com.zhiqupk.root.global", "com.alephzain.framaroot"
    };
    private static final String[] DANGEROUS_APPS = {
            "com.koushikdutta.rommanager", "com.koushikdutta.rommanager.license",
            "com.dimonvideo.luckypatcher", "com.chelpus.lackypatch", "com.chelpus.luckypatcher",
            "com.ramdroid.appquarantine", "com.ramdroid.appquarantinepro",
            "com.android.vending.billing.InAppBillingService.COIN",
            "com.android.vending.billing.InAppBillingService.LUCK", "com.blackmartalpha",
            "org.blackmart.market", "com.allinone.free", "com.repodroid.app",
            "org.creeplays.hack", "com.baseappfull.fwd", "com.zmapp",
            "com.dv.marketmod.installer", "org.mobilism.android", "cc.madkite.freedom",
            "com.xmodgame", "com.cih.game_cih", "com.charles.lpoqasert"
    };
    private static final String[] CLOAKING_APPS = {
            "com.devadvance.rootcloak", "com.devadvance.rootcloakplus",
            "de.robv.android.xposed.installer", "com.saurik.substrate",
            "com.zachspong.temprootremovejb", "com.amphoras.hidemyroot",
            "com.amphoras.hidemyrootadfree", "com.formyhm.hiderootPremium", "com.formyhm.hideroot"
    };
    /**
     * Each entry ends with a slash, so binaryPaths can use plain concatenation: "/system/xbin/" +
     * "su" gives "/system/xbin/su".
     */
    private static final String[] BINARY_PATHS = {
            "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/",
            "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/",
            "/system/usr/we-need-root/", "/system/xbin/", "/cache/", "/data/", "/dev/"
    };
    /**
     * Compared for exact equality with the mount-point field of a /proc/mounts line, so
     * "/system/app" does not match "/system".
     */
    private static final String[] SYSTEM_PATHS = {
            "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc"
    };
    private static final String[] SYSTEMLESS_FOLDERS = {"/su", "/su/bin", "/sbin/.core", "/data/adb/su"};
    private static final String[] MAGISK_FOLDERS = {
            "/sbin/.magisk", "/data/adb/magisk", "/data/adb/modules", "/cache/.disable_magisk",
            "/dev/.magisk.unblock", "/data/adb/magisk.db", "/init.magisk.rc"
    };

    /**
     * Read by the native checks before they call countExisting, so a failed load gives false
     * instead of a link error.
     */
    private static boolean sNativeLoaded;

    static {
        try {
            System.loadLibrary("oprek");
            sNativeLoaded = true;
        } catch (Throwable e) {
            sNativeLoaded = false;
        }
    }

    private final Context mContext;
    /**
     * False by default, so the checks stay silent until setLogging(true).
     */
    private boolean mLogging;

    public Root(Context context) {
        mContext = context;
    }

    public void setLogging(boolean logging) {
        mLogging = logging;
    }

    public boolean detectRootManagementApps() {
        return log("Root management apps", isAnyPackageInstalled(ROOT_APPS));
    }

    public boolean detectPotentiallyDangerousApps() {
        return log("Potentially dangerous apps", isAnyPackageInstalled(DANGEROUS_APPS));
    }

    public boolean detectRootCloakingApps() {
        return log("Root cloaking apps", isAnyPackageInstalled(CLOAKING_APPS));
    }

    public boolean detectTestKeys() {
        // contains() matches anywhere in the string, so tags such as "dev,test-keys" count as test
        // keys.
        String tags = Build.TAGS;
        return log("Test keys", tags != null && tags.contains("test-keys"));
    }

    public boolean checkForBusyBoxBinary() {
        return log("BusyBox binary", anyExists(binaryPaths("busybox")));
    }

    public boolean checkForSuBinary() {
        return log("su binary", anyExists(binaryPaths("su")));
    }

    public boolean checkForMagiskBinary() {
        return log("Magisk binary", anyExists(binaryPaths("magisk")));
    }

    /** Asks the shell where su is; any path that comes back counts. */
    public boolean checkSuExists() {
        // Output is trimmed, so a bare newline from the shell counts as no path; a real path is
        // added to the log text.
        String path = Shell.run("sh", "which su").getStdout().trim();
        return log("su on the shell's path " + path, !path.isEmpty());
    }

    /** A system path mounted read-write. */
    public boolean checkForRWPaths() {
        boolean found = false;
        // readMounts() gives an empty list when /proc/mounts can't be read, and then this returns
        // false.
        for (String line : readMounts()) {
            // Fields are device, mount point, type, options. For example, "/dev/block/dm-0 /system
            // ext4 rw,seclabel 0 0" gives mount[1] "/system" and option "rw", so it is a hit.
            String[] mount = line.split(" ");
            if (mount.length > 3 && Arrays.asList(SYSTEM_PATHS).contains(mount[1])
                    && Arrays.asList(mount[3].split(",")).contains("rw")) {
                // The loop keeps going after a hit, so each read-write system mount gets its own
                // log line.
                found = log(mount[1] + " mounted read-write", true);
            }
        }
        return log("Read-write system paths", found);
    }

    public boolean checkForDangerousProps() {
        // getProp returns null when the lookup fails, and equals(null) is false, so a missing
        // property never counts as dangerous.
        boolean found = "1".equals(getProp("ro.debuggable")) || "0".equals(getProp("ro.secure"));
        return log("Dangerous props", found);
    }

    public boolean checkForRootNative() {
        // The && is evaluated left to right, so countExisting is only called when the library
        // loaded.
        return log("su through native code",
                sNativeLoaded && countExisting(binaryPaths("su").toArray(new String[0])) > 0);
    }

    public boolean checkForMagiskNative() {
        List<String> paths = binaryPaths("magisk");
        // binaryPaths returns a new ArrayList, so addAll works here, which it would not on the
        // fixed-size list from Arrays.asList.
        paths.addAll(Arrays.asList(MAGISK_FOLDERS));
        return log("Magisk through native code",
                sNativeLoaded && countExisting(paths.toArray(new String[0])) > 0);
    }

    public boolean checkForSystemless() {
        return log("Systemless root folders", anyExists(Arrays.asList(SYSTEMLESS_FOLDERS)));
    }

    public boolean checkForSuspiciousFolder() {
        return log("Magisk folders", anyExists(Arrays.asList(MAGISK_FOLDERS)));
    }

    /** The number of mount-table entries that name Magisk. */
    public int checkForMagiskMount() {
        int count = 0;
        for (String line : readMounts()) {
            // Lower-casing first means "Magisk" and "MAGISK" are counted too; every matching line
            // adds one.
            if (line.toLowerCase().contains("magisk")) {
                count++;
            }
        }
        // This check returns an int, so it logs here itself and does not go through log().
        if (mLogging) {
            Log.d(TAG, "Magisk mounts: " + count);
        }
        return count;
    }

    public boolean isRooted() {
        // Because the ORs short-circuit, the checks after the first positive one do not run, and
        // none of them writes a log line.
        return detectRootManagementApps() || detectPotentiallyDangerousApps()
                || detectRootCloakingApps() || detectTestKeys() || checkForBusyBoxBinary()
                || checkForSuBinary() || checkForMagiskBinary() || checkSuExists()
                || checkForRWPaths() || checkForDangerousProps() || checkForRootNative()
                || checkForMagiskNative() || checkForSystemless() || checkForSuspiciousFolder()
                || checkForMagiskMount() > 0;
    }

    /** Counts the paths that exist, looked up in native code. */
    private static native int countExisting(String[] paths);

    private boolean log(String what, boolean found) {
        if (mLogging) {
            Log.d(TAG, what + (found ? ": found" : ": not found"));
        }
        return found;
    }

    /**
     * There is no early exit, so every installed name on the list is logged, not only the first
     * one.
     */
    private boolean isAnyPackageInstalled(String[] packages) {
        PackageManager pm = mContext.getPackageManager();
        boolean found = false;
        for (String name : packages) {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // the catch just skips that name.
            try {
                pm.getPackageInfo(name, 0);
                found = log(name + " installed", true);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return found;
    }

    /**
     * Builds a new list on each call, which callers can then extend.
     */
    private static List<String> binaryPaths(String name) {
        List<String> paths = new ArrayList<>();
        for (String dir : BINARY_PATHS) {
            paths.add(dir + name);
        }
        return paths;
    }

    /**
     * Like the package scan, this checks every path, so each existing one is logged.
     */
    private boolean anyExists(List<String> paths) {
        boolean found = false;
        for (String path : paths) {
            if (new File(path).exists()) {
                found = log(path, true);
            }
        }
        return found;
    }

    private static List<String> readMounts() {
        List<String> mounts = new ArrayList<>();
        // Try-with-resources closes the reader. An IOException leaves whatever lines were read so
        // far, possibly none.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                mounts.add(line);
            }
        } catch (IOException ignored) {
        }
        return mounts;
    }

    /** Reads a system property the way Utils does, through android.os.SystemProperties. */
    private static String getProp(String key) {
        // Any failure, including a missing class or method, ends in null, which callers treat as
        // not set.
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
