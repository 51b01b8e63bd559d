package com.brisavel.uvpatch.utils;

import com.brisavel.uvpatch.BuildConfig;

/**
 * Helper class for some build specific settings
 */

public class BuildUtils
{
    /**
     * Tells if the app is built for Chinese version or not
     * @return true or false
     */
    public static boolean isChinese()
    {
        return BuildConfig.FLAVOR.startsWith("chinese");
    }

    public static boolean isRNI()
    {
        return BuildConfig.FLAVOR.toLowerCase().startsWith("rni");
    }

    public static boolean isDev()
    {
        return BuildConfig.FLAVOR.toLowerCase().endsWith("dev");
    }
}
