/*
 * Holds the string names under which the game reports analytics events, event parameters and
 * errors, plus two switches that decide whether reporting runs at all. The stats tracker reads
 * apiKey and statsDisabled only once, when its single instance is first built, so changing them
 * afterwards has no effect on it.
 */
package org.belrarel.android.puzzlebloxlite;

/**
 * Collection of application relevant constants and codes
 */
public final class AppConstants
{
    /**
     * Code constants for event names
     */
    public static final class EventNames
    {
        /* Start of service-specific event name definitions */
        
        // Flurry Event Names
        public static String tellAFriend = "EVENT.Community.TellAFriend";
        public static String findMoreApps = "EVENT.Community.FindMoreApps";
        public static String joinFacebook = "EVENT.Community.JoinFacebook";
        public static String webSite = "EVENT.Community.WebSite";
        public static String newGame = "EVENT.NewGame";
        /**
         * Prefix for screen events: the tracker appends a dot and the activity's simple class
         * name, so a class named MenuActivity yields EVENT.Activity.MenuActivity.
         */
        public static String activity = "EVENT.Activity";
        public static String updateAvailable = "EVENT.UpdateAvailable";
        public static String appRated = "EVENT.AppRated";
        public static String cbAppsActivated = "EVENT.CBApps.Activated";
        
        // Flurry Parameter Names
        private static String typeKey = "Type";
        public static String difficulty = "Difficulty";
        
        private static String classNameKey = "ClassName";
        public static String currentVersion = "CurrentVersion";
        public static String coupon = "Coupon";
        
        /**
         * Name that the uncaught-exception handler reports crashes under, together with the full
         * stack trace and a description of where the crash started.
         */
        public static String unhandledException = "ERROR.UnhandledException";
        
        public static String marketError = "ERROR.Market";
        public static String accelerometerError = "ERROR.Hardware.Accelerometer";
        
        private static String screenError = "ERROR.Hardware.Screen";
        private static String highScoreServerError = "ERROR.HighScore.ServerError";
        public static String resumeSavedGame = "ERROR.ResumeSavedGame";
        public static String resumePausedGame = "ERROR.ResumePausedGame";
        
        /* End of service-specific event name definitions */
    }
    
    public static boolean statsDisabled = false;
    public static String apiKey = null;
}
