// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.utils;

public class StringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
