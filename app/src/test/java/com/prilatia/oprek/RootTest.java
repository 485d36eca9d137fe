/*
 * Tests three of the rules that Root's verdict rests on, using Robolectric shadows for the
 * installed packages, the build tags and the system properties. Each test gets a new Root for the
 * test application, so earlier tests leave no logging setting behind.
 */
package com.prilatia.oprek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/** The rules that Root's verdict rests on, none of which depends on the host having su. */
@RunWith(RobolectricTestRunner.class)
public class RootTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Root root = new Root(app);

    @Test
    public void rootManagerAppIsFoundAndMakesTheDeviceRooted() {
        // Without the package installed, none of the root manager names resolves.
        assertFalse(root.detectRootManagementApps());
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(magisk);
        assertTrue(root.detectRootManagementApps());
        // isRooted() is true because its first check, the root manager scan, now returns true.
        assertTrue(root.isRooted());
    }

    @Test
    public void testKeysInBuildTagsAreFoundAndLogged() {
        ShadowBuild.setTags("release-keys");
        assertFalse(root.detectTestKeys());
        ShadowBuild.setTags("dev,test-keys");
        root.setLogging(true);
        assertTrue(root.detectTestKeys());
        // The release-keys call ran before logging was turned on and wrote nothing, so the found
        // line is the first log entry under the Root tag.
        assertEquals("Test keys: found", ShadowLog.getLogsForTag("Root").get(0).msg);
    }

    @Test
    public void debuggableOrInsecureBuildHasDangerousProps() {
        ShadowSystemProperties.override("ro.debuggable", "0");
        ShadowSystemProperties.override("ro.secure", "1");
        // With debuggable set to "0" and secure set to "1", neither rule fires.
        assertFalse(root.checkForDangerousProps());
        ShadowSystemProperties.override("ro.secure", "0");
        // ro.secure set to "0" is enough by itself to count as dangerous.
        assertTrue(root.checkForDangerousProps());
        ShadowSystemProperties.override("ro.secure", "1");
        ShadowSystemProperties.override("ro.debuggable", "1");
        // ro.debuggable set to "1" is also enough by itself, even with ro.secure at "1".
        assertTrue(root.checkForDangerousProps());
    }
}
