/*
 * Shows the logged-in user's avatar and nickname, and lets the user change the avatar, toggle
 * notifications and log out. Each server call runs as an async task that reports back through a
 * listener method on this activity. The get-avatar task fills the screen. The set-avatar task is
 * launched from the change popup and is followed by a fresh get. When the user singleton has no
 * login, a login task runs first. The userAvatar field also records whether the views are wired
 * yet: the first avatar result builds the UI and later results only swap the image.
 */
package com.norvavio;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavio.dialogfragment.ChangeAvatarFragment;
import com.norvavio.dialogfragment.popuplistener.ChangeAvatarListener;
import com.norvavio.model.Avatar;
import com.norvavio.service.GcmBroadcastReceiver;
import com.norvavio.service.GcmIntentService;
import com.norvavio.service.MServerConnection;
import com.norvavio.service.Utilities;
import com.norvavio.service.task.GetAvatarTask;
import com.norvavio.service.task.SetAvatarTask;
import com.norvavio.service.task.UserLoginTask;
import com.norvavio.service.task.taskListener.OnGetAvatarFinished;
import com.norvavio.service.task.taskListener.OnLoginTaskFinished;
import com.norvavio.service.task.taskListener.OnSetAvatarFinished;
import com.norvavio.service.treatment.MyUser;

public class AvatarActivity extends ActionBarActivity implements OnSetAvatarFinished<Boolean>, OnLoginTaskFinished<Boolean>,
        OnGetAvatarFinished<Avatar>, ChangeAvatarListener,ConnectionListener {
    /**
     * Stays null until the first avatar result arrives; onGetAvatarCompleted uses that null to
     * decide whether to wire the views.
     */
    private Avatar userAvatar = null;
    /**
     * Holds the latest popup shown, so dismissPopup can close it; it stays null until
     * displayChangeAvatarPopup first runs.
     */
    private ChangeAvatarFragment changeAvatarPopup;
    private ImageView currentAvatarImg;
    /**
     * The login task in flight, or null; both login callbacks clear it so launchAuthTask can start
     * another one.
     */
    private UserLoginTask mAuthTask = null;
    private SharedPreferences preferences;


    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar);

        // This private file holds the notification toggle, while reconnectIfConnexionCorrupted
        // reads the stored credentials from the default preferences instead.
        preferences = this.getSharedPreferences(Constants.SHARED_PREFERENCES_LABEL, MODE_PRIVATE);

        Utilities.trackNavigation(this);

        String userLogin = MyUser.getInstance().getLogin();
        // With a known login the avatar is fetched at once; otherwise a login task runs first and
        // its success callback fetches the avatar, so the screen stays unwired until then.
        if(userLogin !=null && !userLogin.isEmpty())
            getAvatarFromTask();
        else
            reconnectIfConnexionCorrupted();
    }

    /**
     * Called from the first avatar result only; userAvatar must already be set because
     * changeCurrentAvatarImg reads it right after the image view is found.
     */
    private void setUIReferences(){
        currentAvatarImg = (ImageView) findViewById(R.id.currentAvatar);
        TextView nickname = (TextView) findViewById(R.id.userNameTv);
        nickname.setText(MyUser.getInstance().getLogin());
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Young.ttf");
        nickname.setTypeface(font);
        changeCurrentAvatarImg();
        logout();
        notificationPreferences();
    }

    /**
     * The result lands in onGetAvatarCompleted and a cancel in onGetAvatarCanceled.
     */
    private void getAvatarFromTask() {
        GetAvatarTask mGetAvatar = new GetAvatarTask(getApplicationContext(), this);
        mGetAvatar.setListener(this);
        mGetAvatar.execute();
    }

    public void displayChangeAvatarPopup(View v) {
        FragmentManager fragmentManager = getFragmentManager();
        // A new fragment is built on each call and replaces the stored reference, so dismissPopup
        // can only close the latest one.
        changeAvatarPopup = new ChangeAvatarFragment();
        changeAvatarPopup.initFragment(userAvatar, this);
        changeAvatarPopup.addListener(this);
        changeAvatarPopup.show(fragmentManager, "Tag");
    }

    public void dismissPopup() {
        if (changeAvatarPopup != null) {
            changeAvatarPopup.dismiss();
        }
    }

    @Override
    public void OnChangeAvatarClick(Avatar selectedAvatar) {
        Utilities.trackAction(this, "Click to change avatar");
        // The popup stays open here; onSetAvatarCompleted dismisses it once the task reports back.
        setAvatarFromTask(selectedAvatar);
    }

    @Override
    public void OnChangeAvatarCancel() {
        Utilities.trackAction(this, "ChangeAvatar failed");
        dismissPopup();
    }

    private void setAvatarFromTask(Avatar selectedAvatar) {
        SetAvatarTask mSetAvatar = new SetAvatarTask(selectedAvatar, getApplicationContext(), this);
        mSetAvatar.setListener(this);
        mSetAvatar.execute();
    }

    @Override
    public void onFail() {
        // Any connection failure reported to this activity closes the popup and ends the screen.
        Toast.makeText(this, R.string.connectionNotEtablished, Toast.LENGTH_LONG).show();
        Utilities.trackAction(this, "Connection failed");
        dismissPopup();
        finish();
    }

    @Override
    public void onSetAvatarCompleted(Boolean success) {
        Context context = getApplicationContext();
        String text = success ? context.getString(R.string.avatar_changed) : context.getString(R.string.errorOccured);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        // The avatar is fetched again instead of reusing the selected one, so the image shows what
        // the get task returns after the change, whether or not it succeeded.
        getAvatarFromTask();
        dismissPopup();
    }

    @Override
    public void onSetAvatarCanceled() {
        Utilities.trackAction(this, "Set avatar failed");
    }

    @Override
    public void onGetAvatarCompleted(Avatar avatar) {
        if (userAvatar == null) {
            userAvatar = avatar;
            setUIReferences();
        } else {
            // This branch leaves the nickname and the click listeners that are already wired
            // untouched and only swaps the drawable.
            userAvatar = avatar;
            changeCurrentAvatarImg();
            currentAvatarImg.invalidate();
        }
    }

    private void changeCurrentAvatarImg(){
        // Needs both userAvatar and currentAvatarImg set, and setUIReferences ensures both on the
        // first result.
        currentAvatarImg.setImageResource(userAvatar.getDrawableResource());
    }

    @Override
    public void onGetAvatarCanceled() {
        Toast.makeText(this, getApplicationContext().getString(R.string.errorOccured), Toast.LENGTH_SHORT).show();
        Utilities.trackAction(this, "Get Current avatar failed");
    }

    private void notificationPreferences(){
        ImageButton imNotification = (ImageButton) findViewById(R.id.ivNotification);
        // A stored true shows the active icon and defaults to true when unset.
        boolean notificationOn = preferences.getBoolean(Constants.NOTIFICATION_PREFERENCES_LABEL,true);
        setChangeableParameterImage(notificationOn);
        imNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is read again on each click rather than captured, so repeated taps
                // keep alternating. Example: a stored false becomes true, the GCM service is
                // started as a wakeful service and the active icon is shown; a second tap stores
                // false, stops the service and shows the off icon.
                boolean notificationOn = preferences.getBoolean(Constants.NOTIFICATION_PREFERENCES_LABEL, true);
                preferences.edit().putBoolean(Constants.NOTIFICATION_PREFERENCES_LABEL, !notificationOn).apply();
                if(!notificationOn) {
                    Intent i = new Intent(getApplicationContext(), GcmIntentService.class);
                    GcmBroadcastReceiver.startWakefulService(getApplicationContext(), i);
                }else {
                    Intent intent = new Intent(getApplicationContext(), GcmIntentService.class);
                    getApplicationContext().stopService(intent);
                }
                setChangeableParameterImage(!notificationOn);
            }
        });
    }

    /**
     * True selects the active icon and false the off icon; the button is looked up again on each
     * call instead of being kept in a field.
     */
    private void setChangeableParameterImage(boolean paramStatus){
        ImageButton imNotification = (ImageButton) findViewById(R.id.ivNotification);
        if(paramStatus) imNotification.setImageDrawable(getResources().
                getDrawable(R.drawable.ic_notifications_active_black_24dp));
        else imNotification.setImageDrawable(getResources().getDrawable
                (R.drawable.ic_notifications_off_black_24dp));
    }

    private void logout(){
        ImageButton imLogout = (ImageButton) findViewById(R.id.ivLogout);
        // Captured as final so the anonymous listener can pass the activity, not itself, to the
        // logout task.
        final Activity activity = this;
        imLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.launchLogoutTask(activity);
            }
        });
    }

    @Override
    protected void onResume() {
        // Marks the shared server connection as in the foreground on every resume, before the
        // login check.
        MServerConnection.getInstance(this.getApplicationContext()).setInForeground(true);

        String userLogin = MyUser.getInstance().getLogin();
        // On a fresh start with no login, onCreate has already launched a login task; no second
        // one is launched while it runs.
        if (userLogin == null || userLogin.isEmpty()) reconnectIfConnexionCorrupted();
        super.onResume();
    }

    private void reconnectIfConnexionCorrupted() {
        // Credentials come from the default preferences, with an empty string standing in for any
        // missing value, and they are passed with the retry flag set.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String login = preferences.getString(Constants.SHARED_PREFERENCES_LOGIN_KEY, "");
        String password = preferences.getString(Constants.SHARED_PREFERENCES_PWD_KEY, "");
        launchAuthTask(login, password, true);
    }

    private void launchAuthTask(String userLogin, String password, boolean isRetry) {
        // Returns without starting anything while a previous task is pending or running; a null or
        // finished task lets a new one start.
        if (mAuthTask != null && mAuthTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        mAuthTask = new UserLoginTask(userLogin, password, this.getApplicationContext(), this, isRetry);
        mAuthTask.setListener(this);
        mAuthTask.execute();
    }

    @Override
    public void OnLoginTaskCompleted(Boolean success) {
        mAuthTask = null;
        // A failed login hands over to the logout helper; a successful one fetches the avatar,
        // which in turn builds the screen.
        if (!success)
            Utilities.logoutIfConnexionCorrupted(this);
        else
            getAvatarFromTask();
    }

    @Override
    public void onLoginTaskCanceled() {
        // A canceled login is handled the same way as a failed one.
        mAuthTask = null;
        Utilities.logoutIfConnexionCorrupted(this);
    }
}
