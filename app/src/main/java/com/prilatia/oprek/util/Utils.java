/*
 * Reads ro.build.selinux through reflection on the hidden SystemProperties class and reports
 * whether it equals "1".
 */
package com.prilatia.oprek.util;

import java.lang.reflect.Method;

public final class Utils {
    private Utils() throws InstantiationException {
        throw new InstantiationException("This class is not for instantiation");
    }

    public static boolean isSelinuxFlagInEnabled() {
        String result = null;
        try {
            final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            final Method get = systemProperties.getMethod("get", String.class);
            result = (String)get.invoke(systemProperties, "ro.build.selinux");
        } catch (final Exception e) {
        }
        // A reflection failure leaves result null, which yields false.
        return "1".equals(result);
    }
}
