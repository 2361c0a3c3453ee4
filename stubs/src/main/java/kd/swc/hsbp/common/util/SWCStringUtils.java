// Stand-in for the base platform's string helpers.
package kd.swc.hsbp.common.util;

import java.util.Objects;

public class SWCStringUtils {
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
