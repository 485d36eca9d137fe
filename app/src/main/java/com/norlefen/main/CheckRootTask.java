/*
 * Runs a staged root and hook scan as an AsyncTask. doInBackground walks a counter from 0 to 144,
 * sleeping 70 ms per step, and runs one detector whenever the counter is a nonzero multiple of 8.
 * Each result lands in the shared mIsCheck field, and publishProgress hands the counter to the UI
 * thread, where onProgressUpdate maps it to one image in the supplied list and shows a red cross
 * or a green tick. After the loop a fresh combined verdict is computed and passed to the listener
 * in onPostExecute. The Xposed probes look at class loading, stack frames, the process memory map,
 * the environment, shell output and installed packages.
 */
package com.norlefen.main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.prilatia.oprek.Root;
import com.prilatia.oprek.util.Utils;
import com.norlefen.OprekCek.R;
import com.jaredrummler.android.shell.CommandResult;
import com.jaredrummler.android.shell.Shell;

import de.robv.android.xposed.XposedBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the root and hook checks one after another in the background, marks each check's image
 * with its result and hands the verdict to the listener.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "StringConcatenationInLoop", "all", "TryFinallyCanBeTryWithResources", "AvoidThrowingRawExceptionTypes"})
public class CheckRootTask extends AsyncTask<Boolean, Integer, Boolean> {

    // Callback that receives the final verdict on the UI thread, through onPostExecute.
    public interface OnCheckRootFinishedListener {
        public void onCheckRootFinished(boolean isRooted);
    }

    private static final int ALL_ALLOW = 511;
    private static final String TAG = "CheckRootTask";
    // Delay in milliseconds per loop step; 145 steps make the scan take at least about 10.15
    // seconds.
    private static final int SLEEP_TIME = 70;

    private OnCheckRootFinishedListener mListener;
    private final Context mContext;
    // Images shown in check order: index k belongs to the check run at counter 8 * (k + 1).
    private ArrayList<ImageView> mCheckRootimageViewList;

    // Written on the background thread by each check and read on the UI thread by
    // onProgressUpdate, so a UI update shows the most recent check's result.
    private boolean mIsCheck;

    private Drawable greenTick;
    private Drawable redCross;

    // Package names matched exactly against installed packages by check11.
    private static String[] sXposedModules;
    // Package names compared for exact equality with installed package names in check4.
    private static final String[] XPOSED_APPS_LIST;
    private static final File ZUPER_HOOK_PATH;
    static{
        XPOSED_APPS_LIST = new String[]{
                "de.robv.android.xposed.installer",
                "io.va.exposed",
                "org.meowcat.edxposed.manager",
                "com.topjohnwu.magisk",
                "com.doubee.ig",
                "com.soft.apk008v",
                "com.soft.controllers",
                "biz.bokhorst.xprivacy"
        };

        ZUPER_HOOK_PATH = new File("/system/xbin/ZUPERFAKEFILE");
    }

    // The image list is kept by reference, and its order must match the order of the switch cases
    // in doInBackground.
    public CheckRootTask( Context context, OnCheckRootFinishedListener listener,
                          ArrayList<ImageView> imageViewList) {

        mListener = listener;
        mContext = context;
        mCheckRootimageViewList = imageViewList;
    }

    // Loads both drawables on the UI thread before any progress update can use them.
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        redCross = mContext.getResources().getDrawable(R.drawable.ic_cross_red_24dp);
        greenTick = mContext.getResources().getDrawable(R.drawable.ic_tick_green_24dp);

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        // Maps the counter to an image slot, e.g. 8 gives 0, 16 gives 1 and 144 gives 17; counters
        // below 8 give -1.
        int position = (progress[0] / 8) - 1;

        // The slot is updated only for multiples of 8 that fall inside the list, so the steps
        // between checks and any counter past the list's end change nothing.
        if ((position >= 0) & (progress[0] % 8 == 0) & (position < mCheckRootimageViewList.size())) {
            mCheckRootimageViewList.get(position).setImageDrawable(mIsCheck ? redCross : greenTick);
        }
    }

    // Returns true if the final combined checks find root, Xposed, a spoofed signature or a
    // suspicious folder; the parameters are not read.
    @Override
    protected Boolean doInBackground(Boolean ... params) {
        Root root = new Root(mContext);

        root.setLogging(true);
        // Counter runs 0 to 144 inclusive, which gives 18 checks at 8, 16, ..., 144, and the steps
        // between them only sleep and publish.
        for (int i = 0; i < 145; i++) {
            try {
                // An interrupted sleep is ignored, so the loop keeps going and that step is only
                // shorter.
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException ignored) {
            }

            // Each case overwrites mIsCheck, so only the latest check's result is visible to the
            // UI update that follows it.
            switch (i) {
                case 8:
                    mIsCheck = root.detectRootManagementApps();
                    Log.d(TAG, "Root Management Apps " + (mIsCheck ? "detected" : "not detected"));
                    break;
                case 16:
                    mIsCheck = root.detectPotentiallyDangerousApps();
                    Log.d(TAG, "PotentiallyDangerousApps " + (mIsCheck ? "detected" : "not detected"));
                    break;
                case 24:
                    mIsCheck = root.detectTestKeys();
                    Log.d(TAG, "TestKeys " + (mIsCheck ? "detected" : "not detected"));
                    break;
                case 32:
                    mIsCheck = root.checkForBusyBoxBinary();
                    Log.d(TAG, "BusyBoxBinary " + (mIsCheck ? "detected" : "not detected"));
                    break;
                case 40:
                    mIsCheck = root.checkForSuBinary();
                    Log.d(TAG, "SU Binary " + (mIsCheck ? "detected" : "not detected"));
                    break;
                case 48:
                    mIsCheck = root.checkSuExists();
                    Log.d(TAG, "2nd SU Binary check " + (mIsCheck ? "detected" : "not detected"));
                    break;
                case 56:
                    mIsCheck = root.checkForRWPaths();
                    Log.d(TAG, "ForRWPaths " + (mIsCheck ? "detected" : "not detected"));
                    break;
                case 64:
                    mIsCheck = root.checkForDangerousProps();
                    Log.d(TAG, "DangerousProps " + (mIsCheck ? "detected" : "not detected"));
                    break;
                case 72:
                    mIsCheck = root.checkForRootNative();
                    Log.d(TAG, "Root via native check " + (mIsCheck ? "detected" : "not detected"));
                    break;
                case 80:
                    mIsCheck = root.detectRootCloakingApps();
                    Log.d(TAG, "RootCloakingApps " + (mIsCheck ? "detected" : "not detected"));
                    break;
                case 88:
                    mIsCheck = Utils.isSelinuxFlagInEnabled();
                    Log.d(TAG, "Selinux Flag Is Enabled "+ (mIsCheck ? "true" : "false"));
                    break;
                case 96:
                    mIsCheck = root.checkForMagiskBinary();
                    Log.d(TAG, "Magisk "+ (mIsCheck ? "deteced" : "not deteced"));
                    break;
                case 104:
                    mIsCheck = root.checkForMagiskNative();
                    Log.d(TAG, "Magisk "+ (mIsCheck ? "deteced" : "not deteced"));
                    break;
                case 112:
                    mIsCheck = checkForXposed();
                    Log.d(TAG, "Xposed "+ (mIsCheck ? "deteced" : "not deteced"));
                    break;
                case 120:
                    mIsCheck = MainActivity.getSpoof();
                    Log.d(TAG, "Sigspoof "+ (mIsCheck ? "deteced" : "not deteced"));
                    break;
                case 128:
                    mIsCheck = root.checkForSystemless();
                    Log.d(TAG, "Systemless "+ (mIsCheck ? "deteced" : "not deteced"));
                    break;
                case 136:
                    // Counts as detected when the returned mount count is above zero.
                    mIsCheck = root.checkForMagiskMount() > 0;
                    break;
                case 144:
                    mIsCheck = root.checkForSuspiciousFolder();
                    break;
            }

            // Published on every step, including steps that run no check; onProgressUpdate filters
            // out those steps.
            publishProgress(i);

        }


        // Runs the checks again instead of using the per-step results, which serve only the
        // images; || stops at the first check that returns true.
        return (root.isRooted() || checkForXposed() || MainActivity.getSpoof() || root.checkForSuspiciousFolder());
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        mListener.onCheckRootFinished(result);

    }
    // Short-circuits in order, so a hit in an early probe skips all later ones, including the
    // shell call in check7.
    public boolean checkForXposed() {
        return check1()||check2()||check3()||check4()||check5()||check6()||check7()||check8()||check9()||check10()||check11();
    }
    private boolean check1(){
        return testClassLoader("de.robv.android.xposed.XposedHelpers") ||testUseClassDirectly();
    }
    // The class counts as present only if both Class.forName and the system class loader find it;
    // exceptions other than ClassNotFoundException are not caught here.
    private boolean testClassLoader(String className) {
        try {
            Class.forName(className);
            ClassLoader.getSystemClassLoader().loadClass(className);
            return true;
        } catch (ClassNotFoundException e){
            // A ClassNotFoundException without a message is still treated as the class being
            // found.
            String message = e.getMessage();
            return message == null;
        }
    }
    // Calls into the XposedBridge class directly; any Throwable, such as a missing class at
    // runtime, means false.
    private boolean testUseClassDirectly() {
        try {
            XposedBridge.log("fuck");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
    private boolean check2(){
        return checkContains("XposedBridge");
    }
    // Throws and catches an exception only to get the current thread's stack frames, then looks
    // for an XposedBridge frame.
    private boolean check3(){
        try {
            throw new Exception();
        } catch (Exception e) {
            for (StackTraceElement s:e.getStackTrace()) {
                if ("de.robv.android.xposed.XposedBridge".equals(s.getClassName())) {
                    return true;
                }
            }
            return false;
        }
    }
    // Returns true on the first installed package whose name is in XPOSED_APPS_LIST; any failure
    // while listing packages falls through to false.
    private boolean check4(){
        try {
            List<PackageInfo> installedApp = mContext.getPackageManager().getInstalledPackages(0);
            for (PackageInfo packageInfo : installedApp) {
                for (String pack : XPOSED_APPS_LIST) {
                    if (pack.equals(packageInfo.packageName)) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {

        }
        return false;
    }
    // Looks up getStackTrace declared on Throwable and reports whether it carries the native
    // modifier; if the method cannot be found, the result is false.
    private boolean check5(){
        try {
            return Modifier.isNative(Throwable.class.getDeclaredMethod("getStackTrace").getModifiers());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return false;
    }
    private boolean check6(){
        // Reports true only when the JVM system property vxp is set, whatever its value.
        return System.getProperty("vxp") != null;
    }
    // Scans this process's memory map for a mapped name containing key, and returns false on any
    // read error.
    public static boolean checkContains(String key) {
        Set<String> set = new HashSet<>();
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/" + android.os.Process.myPid() + "/maps"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Keeps the last space-separated field, normally the mapped file path, e.g. "...
                // /system/framework/XposedBridge.jar" yields that path; a line with no space is
                // kept whole.
                int n = line.lastIndexOf(" ");
                set.add(line.substring(n + 1));
            }
            // Matching happens only above API 23 and only when at least one line was read.
            // Otherwise the method returns false.
            if(!set.isEmpty() && Build.VERSION.SDK_INT>23){
                for (String element : set) {
                    if(element.contains(key)){
                        return true;
                    }
                }
                return false;
            }

            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }
    // Lists /system/lib through the shell and needs both a successful command and a case-sensitive
    // match on "xposed" or "Xposed" in its output.
    private boolean check7() {
        final String libpath = "/system/lib";
        CommandResult commandResult = Shell.run("sh", "ls " + libpath);
        String output = commandResult.getStdout();
        boolean hook = output.contains("xposed") || output.contains("Xposed");
        return commandResult.isSuccessful() && hook;
    }
    // Any Throwable from the three probes gives false for the whole check.
    private boolean check8(){
        try {
            return checkStatus() || thrower() || checkStatus2();
        } catch (Throwable t) {
            return false;
        }
    }
    // Only map lines ending in .so or .jar are kept, and the set removes duplicate paths before
    // the substring tests.
    private boolean checkStatus() {
        boolean find = false;
        Set<String> maps = new HashSet<>();
        String path = "/proc/" + android.os.Process.myPid() + "/maps";
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.endsWith(".so") || line.endsWith(".jar")) {
                    int n = line.lastIndexOf(" ");
                    maps.add(line.substring(n + 1));
                }
            }
            for (String element : maps) {
                if (element.contains("com.saurik.substrate")) {
                    find = true;
                }
                if (element.contains("XposedBridge.jar")) {
                    find= true;
                }
                if (element.contains("EdHooker")) {
                    find= true;
                }
            }
        } catch (Exception ignored) {
        }
        return find;
    }
    // Unlike checkStatus, keeps whole map lines, so "edxp" can match anywhere in a line, not only
    // in the path.
    private boolean checkStatus2() {
        boolean find = false;
        Set<String> maps = new HashSet<>();
        String path = "/proc/" + android.os.Process.myPid() + "/maps";
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                maps.add(line);
            }
            for (String element : maps) {
                if (element.contains("edxp")) {
                    find = true;
                }
            }
        } catch (Exception ignored) {
        }
        return find;
    }
    // Scans the current stack frames; find becomes true once ZygoteInit shows up twice or once any
    // single test below matches.
    private boolean thrower() {
            try {
                throw new Exception("Deteck hook");
            } catch (Exception e) {
                boolean find = false;
                int zygoteInitCount = 0;
                for (StackTraceElement element : e.getStackTrace()) {
                    if (element.getClassName().equals("com.android.internal.os.ZygoteInit")) {
                        zygoteInitCount++;
                        if (zygoteInitCount == 2) {
                            find= true;
                        }
                    }
                    // Each test below matches on either the class name or the method name alone,
                    // so a frame named invoke, main, handleHookedMethod or hookBridge in any class
                    // is enough.
                    if (element.getClassName().equals("com.saurik.substrate.MS$2") || element.getMethodName().equals("invoke")) {
                        find= true;
                    }
                    if (element.getClassName().equals("de.robv.android.xposed.XposedBridge") || element.getMethodName().equals("main")) {
                        find= true;
                    }
                    if (element.getClassName().equals("de.robv.android.xposed.XposedBridge") || element.getMethodName().equals("handleHookedMethod")) {
                        find= true;
                    }
                    if (element.getClassName().contains("swift.sandhook") || element.getMethodName().equals("hookBridge")) {
                        find= true;
                    }
                }
                return find;
            }
    }
    private boolean check9(){
        boolean found = false;
        try {
            // When CLASSPATH is unset, getenv returns null, the contains call throws
            // NullPointerException and found stays false.
            found = System.getenv("CLASSPATH").contains("XposedBridge");
        } catch (NullPointerException ignored) {
        } return found;
    }

    private boolean check10(){
        return testClassLoader("com.elderdrivers.riru.edxp.config.EdXpConfigGlobal");
    }

    // Same package scan as check4 but against sXposedModules; a Throwable while scanning leads to
    // the path comparison below.
    private boolean check11(){
        try {
            List<PackageInfo> installedApp = mContext.getPackageManager().getInstalledPackages(0);
            for (PackageInfo packageInfo : installedApp) {
                for (String module : sXposedModules) {
                    if (module.equals(packageInfo.packageName)) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {

        }
        // File.equals compares the two abstract pathnames only and reads no file from disk.
        return ZUPER_HOOK_PATH.equals(new File("su"));
    }
}
