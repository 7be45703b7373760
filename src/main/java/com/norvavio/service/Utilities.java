package com.norvavio.service;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.norvavio.Constants;
import com.norvavio.LoginActivity;
import com.norvavio.model.Sound;
import com.norvavio.service.task.UserLogoutTask;
import com.norvavio.service.treatment.MyUser;

/**
 * Helpers shared by the screens: analytics, progress, the stored user, logging out and sounds.
 */
public class Utilities {

    public static void trackNavigation(Activity activity) {
        trackAction(activity, "Open screen");
    }

    public static void trackAction(Activity activity, String action) {
        GoogleAnalyticsTracker.trackAction(activity, activity.getClass().getName(), action);
    }

    /**
     * Shows the progress view and hides the content, or the reverse.
     */
    public static void showProgress(boolean show, View content, View progress) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        content.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Keeps the logged-in user's login and hashed password in the default preferences.
     */
    public static void editUserInformationInPreferences(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                .putString(Constants.SHARED_PREFERENCES_LOGIN_KEY, MyUser.getInstance().getLogin())
                .putString(Constants.SHARED_PREFERENCES_PWD_KEY, MyUser.getInstance().getPwd())
                .apply();
    }

    public static void clearUserInSharedPreferences(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                .remove(Constants.SHARED_PREFERENCES_LOGIN_KEY)
                .remove(Constants.SHARED_PREFERENCES_PWD_KEY)
                .apply();
    }

    /**
     * Tells the server, then forgets the user and goes back to the login screen.
     */
    public static void launchLogoutTask(Activity activity) {
        new UserLogoutTask(activity.getApplicationContext()).execute();
        logoutIfConnexionCorrupted(activity);
    }

    /**
     * Forgets the user, stored and in memory, and shows the login screen with no logged-in screen
     * left behind it.
     */
    public static void logoutIfConnexionCorrupted(Activity activity) {
        MyUser.getInstance().setLogin(null);
        MyUser.getInstance().setPwd(null);
        clearUserInSharedPreferences(activity);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * @throws IndexOutOfBoundsException for an id this version does not know
     */
    public static Sound getSoundFrom(int id) {
        return Constants.SOUNDS_LIST.get(id);
    }
}
