package com.norvavio;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norvavio.dialogfragment.SignupFragment;
import com.norvavio.dialogfragment.popuplistener.OnClickSignup;
import com.norvavio.service.GoogleAnalyticsTracker;
import com.norvavio.service.MServerConnection;
import com.norvavio.service.Utilities;
import com.norvavio.service.task.UserLoginTask;
import com.norvavio.service.task.UserSignupTask;
import com.norvavio.service.task.taskListener.OnLoginTaskFinished;
import com.norvavio.service.task.taskListener.OnTaskSignupFinished;
import com.norvavio.service.treatment.MyUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A login screen that offers login via login/password.
 */
public class LoginActivity extends Activity implements   OnLoginTaskFinished<Boolean>, ConnectionListener, OnTaskSignupFinished<Integer>, OnClickSignup {

	// UI references.
	private AutoCompleteTextView mLoginView;
	private EditText mPasswordView;
	private View mProgressView;
	private View mLoginFormView;
	private UserLoginTask mAuthTask = null;
	private UserSignupTask mSignupTask;
	private SharedPreferences preferences;
	private int cptFail =0;
	private SignupFragment signupFragment;
	private boolean isInForeground = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MServerConnection.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		Utilities.trackNavigation(this);

		preferences = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext());

		//launch async task to open connection if preferences are edited
		String login = preferences.getString(Constants.SHARED_PREFERENCES_LOGIN_KEY, "");
		String password = preferences.getString(Constants.SHARED_PREFERENCES_PWD_KEY, "");
		if ( ! ("".equals(login)) && !"".equals(password)) {
			String userLogin = MyUser.getInstance().getLogin();
			if (userLogin == null || userLogin.isEmpty()) {
				reconnectIfConnexionCorrupted(login, password);
			}
		}

		setUIReferences();

	}

	/**
	 * Set the references to the UI objects
	 */
	private void setUIReferences() {
		// Set up the login form.
		mLoginView = (AutoCompleteTextView) findViewById(R.id.login);
		mLoginFormView = findViewById(R.id.login_form);
		mProgressView = findViewById(R.id.login_progress);

		// custom font for the titles
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Young.ttf");
		TextView minionsTextView = (TextView) findViewById(R.id.minionsText);
		minionsTextView.setTypeface(font);
		TextView pokeTextView = (TextView) findViewById(R.id.pokeText);
		pokeTextView.setTypeface(font);

		checkAndUpdatePreferences();

		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView
		.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id,
					KeyEvent keyEvent) {
				attemptLogin(null);
				return true;
			}
		});
	}

	/**
	 *Try to get the informations about the user in the SharedPreferences
	 *Launch an authentication task if the SharedPreference are valid
	 *OR ask to the user to login
	 */
	private void checkAndUpdatePreferences() {
		// Check if the SharedPreferences contain an user's information
		if (preferences.contains(Constants.SHARED_PREFERENCES_LOGIN_KEY)
				&& preferences.contains(Constants.SHARED_PREFERENCES_PWD_KEY)) {
			Utilities.showProgress(true, mLoginFormView, mProgressView);

			String login =preferences.getString(Constants.SHARED_PREFERENCES_LOGIN_KEY, "");
			String password =preferences.getString(Constants.SHARED_PREFERENCES_PWD_KEY, "");
			// Check if the shared preferences are valid
			if (!(login.isEmpty()) && !(password.isEmpty())) {
				// launch authentication
				launchAuthTask(login, password, false);
			}
		}
	}

	/**
	 * Go to the page with the list of friends
	 */
	private void goToFriendsListPage() {
		Intent intent = new Intent(this, FriendsListActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Display the signup popup
	 */
	public void displaySignUpPopup(View v) {
		SignupDialog();
	}
	
	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (missing fields), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin(View v) {
		trackAction("attempt Login");

		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mLoginView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		String login = mLoginView.getText().toString().trim();
		String originalPwd = mPasswordView.getText().toString().trim();

		final String password = hashString(originalPwd);

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(originalPwd)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid login.
		if (TextUtils.isEmpty(login)) {
			mLoginView.setError(getString(R.string.error_field_required));
			focusView = mLoginView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			Utilities.showProgress(true, mLoginFormView, mProgressView);

			launchAuthTask(login, password, false);
		}
	}

	private void launchAuthTask(String login, String password, boolean isRetry) {
		if (mAuthTask != null && mAuthTask.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		mAuthTask = new UserLoginTask(login, password, getApplicationContext(), this, isRetry);
		mAuthTask.setListener(this);
		mAuthTask.execute();
	}

	/**
	 * Executed when the authentication task is finished
	 * 
	 * @param isAuthenticationSuccessful
	 */
	@Override
	public void OnLoginTaskCompleted(Boolean isAuthenticationSuccessful) {
		trackAction("Login succedeed");
		mAuthTask = null;
		if (isAuthenticationSuccessful) {
			Utilities.editUserInformationInPreferences(this);
			// go to friends page
			goToFriendsListPage();
		} else {
			Utilities.showProgress(false, mLoginFormView, mProgressView);
			Utilities.clearUserInSharedPreferences(this);
			mPasswordView
			.setError(getString(R.string.error_incorrect_password));
			mPasswordView.requestFocus();
		}

	}

	@Override
	public void onLoginTaskCanceled() {
		trackAction("Login failed");
		mAuthTask = null;
		mSignupTask = null;
		Utilities.showProgress(false, mLoginFormView, mProgressView);
	}

	@Override
	protected void onResume() {
		trackAction("Resume app");
		MServerConnection.getInstance(getApplicationContext()).setInForeground(true);
		isInForeground = true;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		//launch async task to open connection if preferences are edited
		String login = preferences.getString(Constants.SHARED_PREFERENCES_LOGIN_KEY, "");
		String password = preferences.getString(Constants.SHARED_PREFERENCES_PWD_KEY, "");	
		if ( ! ("".equals(login)) && !"".equals(password) ) {
			// connect the user only if it is not already connected
			String userLogin = MyUser.getInstance().getLogin();
			if (userLogin == null || userLogin.isEmpty()) {
				reconnectIfConnexionCorrupted(login, password);
			}
		}
		super.onResume();
	}

	/**
	 * Logs the user in again if the connection is corrupted
	 * @param login 
	 * @param pwd hashed 
	 */
	private void reconnectIfConnexionCorrupted(String login, String pwd) {
		launchAuthTask(login, pwd, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isInForeground = false;
	}

	@Override
	public void onFail() {
		trackAction("Connection failed");
		mAuthTask = null;
		mSignupTask = null;
		//if the activity is in foreground
		if ( isInForeground ) {
			//check preferences read if it will be possible to reconnect it
			if ( preferences.contains(Constants.SHARED_PREFERENCES_LOGIN_KEY) && preferences.contains(Constants.SHARED_PREFERENCES_PWD_KEY)) {
				cptFail++;
				if ( cptFail % 15 == 0 ) {
					Toast.makeText(this, R.string.connecting, Toast.LENGTH_SHORT).show();
				}

				String login = preferences.getString(Constants.SHARED_PREFERENCES_LOGIN_KEY, "");
				String password = preferences.getString(Constants.SHARED_PREFERENCES_PWD_KEY, "");
				launchAuthTask( login, password, true);
			} 
			else {
				Toast.makeText(this, R.string.connectionNotEtablished, Toast.LENGTH_LONG).show();
				Utilities.showProgress(false, mLoginFormView,mProgressView);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mAuthTask != null && mAuthTask.getStatus() != AsyncTask.Status.FINISHED ) {
			mAuthTask.cancel(true);
		}
		if ( (mSignupTask != null) && (mSignupTask.getStatus() != AsyncTask.Status.FINISHED) ) {
			mSignupTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Executed when the signup task is finished
	 * 
	 * @param registrationStatus
	 */
	@Override
	public void OnTaskSignupCompleted(Integer registrationStatus) {
		mSignupTask = null;

		Utilities.showProgress(false, mLoginFormView, mProgressView);
		Log.d(Constants.LOGTAG, "Status : "+registrationStatus);
		switch (registrationStatus) {
		case 0:
			trackAction("Sign up succedeed");
			signupFragment.dismiss();
			// put informations about the user in shared preferences
			Utilities.editUserInformationInPreferences(this);
			goToFriendsListPage();
			break;
		case 1:
			trackAction("Sign up issue : login already used");
			// Display a toast if the user do not successfully signed in
			Toast.makeText(this, getString(R.string.loginAlreadyUsed),
					Toast.LENGTH_LONG).show();
			break;
		case 2:
			trackAction("Sign up succedeed");
			Toast.makeText(this, getString(R.string.pbPassword), Toast.LENGTH_LONG).show();
			break;
		default:
			trackAction("Error Occured");
			Toast.makeText(this, getString(R.string.errorOccured),
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	private void trackAction(String action) {
		GoogleAnalyticsTracker.trackAction(this, LoginActivity.class.getName(), action);
	}

	/**
	 * Hashes a String with MD5.
	 * 
	 * @param pwd
	 *            is a String that we want to hash.
	 * @return the hashed String.
	 */
	private static String hashString(String pwd) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
		digest.update(pwd.getBytes());
		byte messageDigest[] = digest.digest();

		// Create Hex String
		StringBuffer hexString = new StringBuffer();
		for (byte b : messageDigest) {
			hexString.append(String.format("%02x", b & 0xFF));
		}
		return hexString.toString();
	}

	@Override
	public void onTaskSignupCanceled() {
		mSignupTask = null;
		Utilities.showProgress(false, mLoginFormView, mProgressView);
		trackAction("Sign up task failed");
	}

	/**
	 * 
	 * Launch the SignUp popup dialog
	 * 
	 */
	private void SignupDialog() {
		trackAction("Show sign up dialog");
		FragmentManager fragmentManager = getFragmentManager();
		if ( signupFragment == null ) {
			signupFragment = new SignupFragment();
			signupFragment.addListener(this);
		}
		signupFragment.show(fragmentManager, "Tag");
	}

	@Override
	public void onSignupClick(String login, String rawPwd) {
		if ( mSignupTask == null ){
			trackAction("Click on sign up btn");
			Utilities.showProgress(true, mLoginFormView, mProgressView);
			String password = hashString(rawPwd);
			mSignupTask = new UserSignupTask(login, password, getApplicationContext(), this);
			mSignupTask.setListener(this);
			mSignupTask.execute();
		}
	}

	@Override
	public void onCancelClick() {
		signupFragment.dismiss();
	}

}
