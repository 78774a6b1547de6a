/*
 * Holds permission name strings as constants in the nested permission class, so code can refer to
 * them as Manifest.permission fields instead of repeating the literal text.
 */
package com.callevel.safelight;

public final class Manifest {

    public static final class permission {
        public static final String MESSAGE =
                "com.callevel.safelight.push.permission.MESSAGE";
        public static final String PROCESS_PUSH_MSG =
                "com.callevel.safelight.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER =
                "com.callevel.safelight.permission.PUSH_PROVIDER";
        public static final String MIPUSH_RECEIVE =
                "com.callevel.safelight.permission.MIPUSH_RECEIVE";

        public static final String C2D_MESSAGE="com.callevel.safelight.permission.C2D_MESSAGE";
        public static final String PUSH_WRITE_PROVIDER="com.callevel.safelight.permission.PUSH_WRITE_PROVIDER";
    }
}
