package com.brisavel.uvpatch.utils;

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
        return "chinese_dev".startsWith("chinese");
    }

    public static boolean isRNI()
    {
        return "chinese_dev".toLowerCase().startsWith("rni");
    }

    public static boolean isDev()
    {
        return "chinese_dev".toLowerCase().endsWith("dev");
    }
}
