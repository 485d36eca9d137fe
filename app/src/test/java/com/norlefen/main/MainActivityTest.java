/*
 * Drives the launcher screen under Robolectric and checks both a full check run and the task's
 * single rules. Helpers build a resumed activity, find the sheet by its fragment tag after
 * draining the main looper, and read which drawable a check image shows. UI tests go from a click
 * or a direct onCheckRootFinished call to the sheet's mode-dependent title, description and
 * buttons. Because mode, results and the spoof flag are static on MainActivity, each asserted
 * value is whatever the last activity or callback wrote.
 */
package com.norlefen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norlefen.OprekCek.R;
import com.prilatia.oprek.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Draining the main looper first commits pending show and dismiss transactions, so a null
     * result after a button click means the sheet was dismissed rather than still queued.
     */
    private static Fragment sheet(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("MockDialog");
    }

    private static String text(Fragment sheet, int id) {
        return ((TextView) sheet.getView().findViewById(id)).getText().toString();
    }

    private static ArrayList<ImageView> images(MainActivity activity) {
        ArrayList<ImageView> images = new ArrayList<>();
        ViewGroup checks = activity.findViewById(R.id.checks);
        // Steps by two, so it relies on the images sitting at even indexes of the container; a
        // layout that breaks that alternation makes the cast throw ClassCastException.
        for (int i = 0; i < checks.getChildCount(); i += 2) {
            images.add((ImageView) checks.getChildAt(i));
        }
        return images;
    }

    /**
     * Registers a package in Robolectric's package manager; the tests that call this expect a
     * rooted verdict and a positive checkForXposed result.
     */
    private static void installMagisk() {
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(magisk);
    }

    private static int resId(ImageView image) {
        // Compares icons by the resource id the Robolectric shadow recorded when the drawable was
        // created.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startsWithEighteenCheckImages() {
        assertEquals(18, images(start()).size());
    }

    @Test
    public void checkMarksEachImageAndShowsRootFoundSheet() throws Exception {
        installMagisk();
        ShadowBuild.setTags("release-keys");
        MainActivity activity = start();
        long begin = System.currentTimeMillis();
        activity.findViewById(R.id.check).performClick();
        Fragment sheet = null;
        // Polls every 20 ms for up to 60 s; each poll drains the main looper, where the finish
        // callback is delivered, so the sheet appears only after the background work ends.
        while (sheet == null && System.currentTimeMillis() - begin < 60000) {
            Thread.sleep(20);
            sheet = sheet(activity);
        }
        long took = System.currentTimeMillis() - begin;
        // The run must take at least 9 s and under 30 s, so a change to the task's timing fails
        // here even when every verdict is right.
        assertTrue("took " + took, took >= 9000 && took < 30000);
        assertEquals(R.drawable.ic_cross_red_24dp, resId(images(activity).get(0)));
        assertEquals(R.drawable.ic_tick_green_24dp, resId(images(activity).get(2)));
        assertEquals(MainActivity.notpass, MainActivity.mode);
        assertEquals(activity.getString(R.string.verdict_rooted), text(sheet, R.id.title));
    }

    @Test
    public void passSheetShowsDetailsAndOkCloses() {
        MainActivity activity = start();
        activity.onCheckRootFinished(false);
        Fragment sheet = sheet(activity);
        assertEquals(activity.getString(R.string.verdict_clean), text(sheet, R.id.title));
        assertEquals(activity.getString(R.string.details), text(sheet, R.id.desc));
        // On a pass sheet the confirm button is hidden, leaving the virtual button as the way to
        // close it.
        assertEquals(View.GONE, sheet.getView().findViewById(R.id.confirmbutton).getVisibility());
        sheet.getView().findViewById(R.id.virtualbutton).performClick();
        assertNull(sheet(activity));
    }

    @Test
    public void notPassSheetOkShowsVerdictOnHostAndCloses() {
        MainActivity activity = start();
        activity.onCheckRootFinished(true);
        Fragment sheet = sheet(activity);
        assertEquals(activity.getString(R.string.action_yes), text(sheet, R.id.desc));
        sheet.getView().findViewById(R.id.virtualbutton).performClick();
        // On a not-pass sheet the virtual button shows the stored results as a toast on the host
        // before dismissing.
        assertEquals(activity.getString(R.string.verdict_rooted), ShadowToast.getTextOfLatestToast());
        assertNull(sheet(activity));
    }

    @Test
    public void infoSheetOpensStorePageOrCloses() {
        MainActivity activity = start();
        activity.findViewById(R.id.info).performClick();
        Fragment sheet = sheet(activity);
        assertEquals(activity.getString(R.string.app_name), text(sheet, R.id.title));
        assertEquals(activity.getString(R.string.info_details), text(sheet, R.id.desc));
        // Confirm must both start a view intent for the app's store page and dismiss the sheet;
        // the second half reopens it to check that the virtual button alone also closes it.
        sheet.getView().findViewById(R.id.confirmbutton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.norlefen.OprekCek",
                started.getDataString());
        assertNull(sheet(activity));

        activity.findViewById(R.id.info).performClick();
        sheet(activity).getView().findViewById(R.id.virtualbutton).performClick();
        assertNull(sheet(activity));
    }

    @Test
    public void rules() throws Exception {
        MainActivity activity = start();
        ArrayList<ImageView> images = new ArrayList<>();
        for (int i = 0; i < 18; i++) {
            images.add(new ImageView(activity));
        }
        CheckRootTask task = new CheckRootTask(activity, activity, images);
        task.onPreExecute();
        // Feeds progress values to the task directly, without executing it; afterwards only the
        // first and last of the 18 images may hold a drawable.
        for (int tick : new int[] {0, 12, 152, 8, 144}) {
            task.onProgressUpdate(tick);
        }
        for (int i = 0; i < 18; i++) {
            assertEquals("image " + i, i == 0 || i == 17, images.get(i).getDrawable() != null);
        }

        assertFalse(Utils.isSelinuxFlagInEnabled());
        ShadowSystemProperties.override("ro.build.selinux", "1");
        assertTrue(Utils.isSelinuxFlagInEnabled());

        assertFalse(MainActivity.getSpoof());
        PermissionInfo spoof = new PermissionInfo();
        spoof.name = "android.permission.FAKE_PACKAGE_SIGNATURE";
        shadowOf(activity.getPackageManager()).addPermissionInfo(spoof);
        // sSpoof is static and set only in onCreate, so a second activity must be started after
        // adding the permission before getSpoof reports it.
        start();
        assertTrue(MainActivity.getSpoof());

        assertFalse(xposedFromBackground(task));
        installMagisk();
        assertTrue(xposedFromBackground(task));

        // Makes Process.myPid() return the JVM's real pid and forces SDK_INT to 23 before the
        // static check, which is expected to find no match in this process.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        assertFalse(CheckRootTask.checkContains("XposedBridge"));
    }

    /** As the task does: thrower() counts JUnit's own "invoke" frames on the test thread. */
    private static boolean xposedFromBackground(final CheckRootTask task) throws Exception {
        final AtomicBoolean found = new AtomicBoolean();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                found.set(task.checkForXposed());
            }
        });
        thread.start();
        // join waits for the check to end, so found holds its result when read.
        thread.join();
        return found.get();
    }
}
