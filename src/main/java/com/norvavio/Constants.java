/*
 * Holds app-wide values: preference file names and keys, a fixed list of sounds, and the avatars
 * indexed by name with a fallback. It also has helpers for a cached GCM registration ID.
 * getRegistrationId relies on getGCMPreferences and getAppVersion to decide whether a cached ID is
 * still usable.
 */
package com.norvavio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.norvavio.model.Avatar;
import com.norvavio.model.Sound;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constants {
    /**
     * Name of the private preferences file that AvatarActivity reads for the notification toggle;
     * AvatarActivity reads the login and pwd keys below from the default preferences instead.
     */
    public static final String SHARED_PREFERENCES_LABEL = "com.norvavio.application";
    public static final String NOTIFICATION_PREFERENCES_LABEL = "NorvaVio_NotificationStatus";
    public static final String SHARED_PREFERENCES_LOGIN_KEY = "login";
    public static final String SHARED_PREFERENCES_PWD_KEY = "pwd";

    /**
     * Unmodifiable list filled by an anonymous ArrayList initializer; the third constructor
     * argument of each entry equals its position in the list, 0 through 10.
     */
    public static final List<Sound> SOUNDS_LIST = Collections.unmodifiableList(new ArrayList<Sound>() {
        {
            add(new Sound(R.raw.yay, "Yay", 0));
            add(new Sound(R.raw.what, "Whaaat ?!", 1));
            add(new Sound(R.raw.aww, "Aww", 2));
            add(new Sound(R.raw.fight, "Fight", 3));
            add(new Sound(R.raw.bottom2, "Bottom", 4));
            add(new Sound(R.raw.okok, "Ok", 5));
            add(new Sound(R.raw.oh, "Oh", 6));
            add(new Sound(R.raw.bananashort, "Banana", 7));
            add(new Sound(R.raw.bananalong, "Banana (long)", 8));
            add(new Sound(R.raw.tadaaa, "Tadaaa", 9));
            add(new Sound(R.raw.laughing, "Laughing", 10));
        }
    });

    /**
     * Each key equals its avatar's first constructor argument; because this is a HashMap,
     * iteration does not follow the order of the puts.
     */
    public static final Map<String, Avatar> AVATAR_LIST = Collections.unmodifiableMap(new HashMap<String, Avatar>() {
        {
            put("Normal", new Avatar("Normal", R.drawable.avatar_normal_brown, R.string.avatar_normal));
            put("Amused", new Avatar("Amused", R.drawable.avatar_amused_brown, R.string.avatar_amused));
            put("Blase", new Avatar("Blase", R.drawable.avatar_blase_brown, R.string.avatar_blase));
            put("Down", new Avatar("Down", R.drawable.avatar_down_brown, R.string.avatar_down));
            put("Happy", new Avatar("Happy", R.drawable.avatar_happy_brown, R.string.avatar_happy));
            put("Laughing", new Avatar("Laughing", R.drawable.avatar_laughing_brown, R.string.avatar_laughing));
            put("Mad", new Avatar("Mad", R.drawable.avatar_mad_brown, R.string.avatar_mad));
            put("SuperMad", new Avatar("SuperMad", R.drawable.avatar_super_mad_brown, R.string.avatar_superMad));
            put("Sad", new Avatar("Sad", R.drawable.avatar_sad_brown, R.string.avatar_sad));
            put("Surprised", new Avatar("Surprised", R.drawable.avatar_surprised_brown, R.string.avatar_surprised));
            put("Tired", new Avatar("Tired", R.drawable.avatar_tired_brown, R.string.avatar_tired));
        }
    });
    /**
     * Built with the same arguments as the Normal entry but as a separate instance, so it is not
     * the same object as the one the map holds under "Normal".
     */
    public static final Avatar AVATAR_DEFAULT = new Avatar("Normal", R.drawable.avatar_normal_brown, R.string.avatar_normal);

    public static Avatar getAvatarOrDefault(String avatarName){
        // The lookup is case-sensitive: "Happy" returns the map entry, while "happy" or null falls
        // back to AVATAR_DEFAULT.
        return AVATAR_LIST.containsKey(avatarName) ? AVATAR_LIST.get(avatarName) : AVATAR_DEFAULT;
    }

    public static final String APP_TRACKER = "YOUR_TRACKER_ID";

    public static final String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    public static final String LOGTAG = "Minions Poke App";

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";

    public enum userState {
        FRIEND, WAITING_FOR_ANSWER, TO_ANSWER
    }

    /**
     * Returns an empty string when no ID is cached or the cached one is stale, so callers test for
     * emptiness rather than null.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String cachedRegistrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (cachedRegistrationId.isEmpty()) {
            Log.i(LOGTAG, "Registration not found.");
            return "";
        }
        // A registration ID stored under another app version is not returned.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // The Integer.MIN_VALUE default makes a missing stored version differ from the current
        // version code, which sends that case to the empty result too.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(LOGTAG, "App version changed.");
            return "";
        }
        Log.i(LOGTAG, "There " + cachedRegistrationId);
        return cachedRegistrationId;
    }

    public static SharedPreferences getGCMPreferences(Context context) {
        // Uses a private file separate from SHARED_PREFERENCES_LABEL, so the registration ID and
        // its version sit apart from the user settings.
        return context.getSharedPreferences("applicationRegId",
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception is wrapped in an unchecked one, so callers get no sentinel
            // value and need no try block.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
