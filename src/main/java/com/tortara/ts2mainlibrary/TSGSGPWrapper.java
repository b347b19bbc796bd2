package com.tortara.ts2mainlibrary;

public class TSGSGPWrapper {

    /**
     * Always returns false, and the other methods have no effect.
     */
    public static boolean IsSupported() {
        return false;
    }

    public static void CompleteAchievement(String achievementId) {
    }

    public static void ShowAchievement() {
    }

    private static void CompleteAchievementInternal() {
    }
}
