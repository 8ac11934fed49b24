package fr.galreto.utils;

/**
 * State shared by the screens and the services.
 */
public class ToolBox {
    /**
     * Id of the signed-in user, set at sign-in.
     */
    public static long connectedUserId;
    /**
     * The user's notification and vibrate settings, set when the settings screen loads them.
     */
    public static boolean isNotification;
    public static boolean isVibrate;
}
