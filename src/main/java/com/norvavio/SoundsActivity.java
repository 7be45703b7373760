package com.norvavio;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.norvavio.model.Sound;
import com.norvavio.service.MServerConnection;
import com.norvavio.service.Utilities;
import com.norvavio.service.task.UserLoginTask;
import com.norvavio.service.task.taskListener.OnLoginTaskFinished;
import com.norvavio.service.treatment.MyUser;

import java.util.List;

/**
 * Abstraction class for activities using sound panel
 *
 */
public class SoundsActivity extends Parameters implements OnLoginTaskFinished<Boolean>, ConnectionListener {

  /**
   * Same list object as Constants.SOUNDS_LIST, not a copy, so positions here match any adapter
   * built on that constant.
   */
  protected final List<Sound> sounds = Constants.SOUNDS_LIST;
  private UserLoginTask mAuthTask = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String userLogin = MyUser.getInstance().getLogin();
    // A missing or empty login means the session was lost, so log in again with the credentials
    // kept in the default preferences.
    if (userLogin == null || userLogin.isEmpty())
      reconnectIfConnexionCorrupted();
  }

  /**
   * Resume activity and reconnect user if login was lost
   */
  @Override
  protected void onResume() {
    MServerConnection.getInstance(getApplicationContext()).setInForeground(true);
    super.onResume();
    String userLogin = MyUser.getInstance().getLogin();
    if (userLogin == null || userLogin.isEmpty())
      reconnectIfConnexionCorrupted();
  }

  /**
   * Run task to connect user after resuming pause/paused state
   */
  private void reconnectIfConnexionCorrupted() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
      getApplicationContext()
    );

    String savedUserName = sharedPreferences.getString(Constants.SHARED_PREFERENCES_LOGIN_KEY, "");
    String savedPassword = sharedPreferences.getString(Constants.SHARED_PREFERENCES_PWD_KEY, "");

    // Passing true marks a retry: the login task waits a moment before logging in.
    launchAuthTask(savedUserName, savedPassword, true);
  }

  /**
   * Login task to connect to server in background
   *
   * @param savedUserName store user name in SharedPreference (connection/pwd persistence)
   * @param savedPassword store password in SharedPReference (connection/pwd persistence)
   */
  private void launchAuthTask(String savedUserName, String savedPassword, boolean isRetry) {
    if (mAuthTask != null && mAuthTask.getStatus() != AsyncTask.Status.FINISHED)
      return;
    mAuthTask =
      new UserLoginTask(
        savedUserName, savedPassword, getApplicationContext(), this, isRetry);
    mAuthTask.setListener(this);
    mAuthTask.execute();
  }

  /**
   * Listener on login task
   *
   * @param success boolean - task result if failed or successful
   */
  @Override
  public void OnLoginTaskCompleted(Boolean success) {
    // A failed login, or a cancelled one below, logs the user out; only a successful one keeps the
    // session.
    mAuthTask = null;
    if (!success)
      Utilities.logoutIfConnexionCorrupted(this);
  }

  /**
   * Listener on login task cancellation
   */
  @Override
  public void onLoginTaskCanceled() {
    mAuthTask = null;
    Utilities.logoutIfConnexionCorrupted(this);
  }

  /**
   * Lisner on login task fail
   */
  @Override
  public void onFail() {
    // Only shows a message here: mAuthTask stays set and no logout happens.
    Toast
      .makeText(this, R.string.connectionNotEtablished,
        Toast.LENGTH_LONG
      )
      .show();
  }
}
