/*
 * Shows the conversation with one friend named in the launching intent, loads its messages through
 * a background task, and lets the user delete that friend or go on to send a sound. On create and
 * on every resume it checks whether the user singleton has a login. If it has none, it logs in
 * again with the stored preference credentials and fetches messages only after that login
 * succeeds; otherwise it fetches at once. A finished fetch fills the adapter, sets tutorial and
 * waiting-for-answer visibility, and hides the progress bar. The activity is handed to the
 * adapter, and a successful delete-message callback starts a new fetch.
 */
package com.norvavio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFloat;
import com.norvavio.adapter.MessagesAdapter;
import com.norvavio.model.Avatar;
import com.norvavio.model.MinionMessage;
import com.norvavio.service.GoogleAnalyticsTracker;
import com.norvavio.service.MServerConnection;
import com.norvavio.service.Utilities;
import com.norvavio.service.task.DeleteFriendTask;
import com.norvavio.service.task.GetMessagesTask;
import com.norvavio.service.task.UserLoginTask;
import com.norvavio.service.task.taskListener.NewVersionListener;
import com.norvavio.service.task.taskListener.OnDeleteFriendFinished;
import com.norvavio.service.task.taskListener.OnDeleteMessageFinished;
import com.norvavio.service.task.taskListener.OnGetMessagesFinished;
import com.norvavio.service.task.taskListener.OnLoginTaskFinished;
import com.norvavio.service.treatment.MyUser;

import java.util.List;

/**
 *This activity displays all the messages that the user received or sent
 *
 */
public class MessagesListActivity extends Parameters implements OnGetMessagesFinished<List<MinionMessage>>,
OnDeleteMessageFinished<Boolean>, OnDeleteFriendFinished<Boolean>, OnLoginTaskFinished<Boolean>, NewVersionListener, ConnectionListener{

	// UI references.
	private ListView messagesListView;
	/**
	 * Shown only when the fetched conversation is empty and the sender is a confirmed friend.
	 */
	private LinearLayout tutorial;
	private View mProgressView;
	/**
	 * Holds the latest fetch task; each fetch replaces it, both fetch callbacks clear it, and
	 * onDestroy cancels it if it is still running.
	 */
	private GetMessagesTask mGetMessagesTask;
	private SwipeRefreshLayout swipeContainer;
	private MessagesAdapter mAdapter;

	/**
	 * Friend login taken from the "friend" extra; it is the fetch and delete parameter, the title
	 * text and the receiverName passed on.
	 */
	private String sender;
	private Avatar senderAvatar;
	/**
	 * Stays FRIEND when the intent carries no "friendState" extra.
	 */
	private Constants.userState senderState = Constants.userState.FRIEND;
	
	/**
	 * Non-null while a re-login is pending; launchAuthTask refuses to start another until this one
	 * has finished.
	 */
	private UserLoginTask mAuthTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages_list);
		Utilities.trackNavigation(this);
		// Must run before any fetch, because getMessages passes sender as the task parameter.
		getFriendInformation();

		String userLogin = MyUser.getInstance().getLogin();
		// An empty login on the singleton means the session was lost, so messages are fetched only
		// after the re-login in OnLoginTaskCompleted succeeds.
		if ( userLogin == null || userLogin.isEmpty() ) {
			reconnectIfConnexionCorrupted();
		} else {
			getMessages();
		}

		setUIReferences();
	}

	/**
	 * get the friend information by the intent
	 */
	private void getFriendInformation() {
		Intent intent = getIntent();
		sender = intent.getStringExtra("friend");
		senderAvatar = Constants.AVATAR_LIST.get(intent.getStringExtra("friendAvatar"));

		String friendState = intent.getStringExtra("friendState");
		if (friendState != null) {
			// Enum valueOf throws IllegalArgumentException when the extra does not exactly match a
			// constant name.
			senderState = Constants.userState.valueOf(friendState);
		}
		// Falls back to the default avatar when the lookup gives nothing, for example when the
		// "friendAvatar" extra is missing.
		if (senderAvatar == null) {
			senderAvatar = Constants.AVATAR_DEFAULT;
		}
	}

	private void trackAction(String action) {
		GoogleAnalyticsTracker.trackAction(this, MessagesListActivity.class.getName(), action);
	}
	
	/**
	 * set the UI references
	 */
	private void setUIReferences() {
		messagesListView = (ListView) findViewById(R.id.friendsMessagesListLayout);

		TextView friendNameView = (TextView) findViewById(R.id.friendName);
		friendNameView.setText(sender);

		// custom font for the friend
		Typeface font = Typeface.createFromAsset(getAssets(),"fonts/Young.ttf");		
		friendNameView.setTypeface(font);

		// Set the avatar
		ImageView friendAvatarImgView = (ImageView) findViewById(R.id.friendAvatar);
		friendAvatarImgView.setImageResource(senderAvatar.getDrawableResource());

		// get the progress bar
		mProgressView = findViewById(R.id.getmessages_progress);
		// get the linear layout that contains the tutorial
		tutorial = (LinearLayout) findViewById(R.id.tutorial);
		// set up the tutorial and waiting texts
		TextView textViewNoMessage = (TextView) findViewById(R.id.tvNoMessage);
		// The sender name fills the format argument of the tutorial and waiting strings.
		textViewNoMessage.setText(getString(R.string.tuto_send_mesage, sender));
		TextView waitingFriendText = (TextView) findViewById(R.id.tvWaitingFriend);
		waitingFriendText.setText(getString(R.string.waitingFriend, sender));
		waitingFriendText.setTypeface(font);
		// The list stays hidden behind the progress bar until a fetch completes or is canceled.
		Utilities.showProgress(true, messagesListView, mProgressView);
		
		setUIFloatBtn();
		setUISwipToRefresh();
	}

	private void setUISwipToRefresh() {
		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh starts a new fetch; both fetch callbacks stop the refresh
				// spinner.
				getMessages();
			}
		});
		swipeContainer.setColorSchemeResources(
				android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
	}

	private void setUIFloatBtn() {
		ButtonFloat sendMessage = (ButtonFloat) findViewById(R.id.buttonFloatSendMessage);
		sendMessage.setBackgroundColor(getResources().getColor(R.color.actionbar_background));
		sendMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToSoundsListView();			
			}
		});

	}

	/**
	 * This method is called when the delete friend button is clicked
	 * This shows a dialog and asks the user to confirm/cancel the action 
	 * @param v The view of the activity
	 */
	public void askForDeletingFriendValidation(View v) {
		// Only the positive button deletes; the negative button just closes the dialog.
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.deleteFriend))
		.setMessage(getResources().getString(R.string.areYouSureDeleteFriend))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// the friend is deleted
				deleteFriend();
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//do nothing. The friend is not deleted
				
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}

	private void deleteFriend() {
		trackAction("Delete friend");
		DeleteFriendTask mDeleteFriendTask = new DeleteFriendTask(sender,getApplicationContext(), this);
		mDeleteFriendTask.addListener(this);
		// From Honeycomb on, the thread pool executor lets this task run beside other AsyncTasks
		// instead of queuing on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mDeleteFriendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mDeleteFriendTask.execute();
		}
	}

	/**
	 * get all the new messages, delete the old ones and fill the array adapter
	 */
	private void getMessages() {
		// A new task is created each time because an AsyncTask instance can be executed only once.
		mGetMessagesTask = new GetMessagesTask( getApplicationContext() );
		mGetMessagesTask.setListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mGetMessagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sender);
		} else {
			mGetMessagesTask.execute(sender);
		}
	}

	/**
	 * go to the page where you can choose how is going to pronounce the minion (friend's sound)
	 */
	private void goToSoundsListView() {
		Intent intent = new Intent(this, SoundsListActivity.class);
		// The receiverName extra tells the sounds screen who will receive the message.
		intent.putExtra("receiverName", sender);
		startActivity(intent);
	}

	@Override
	public void onGetMessagesCompleted(List<MinionMessage> messages) {
		trackAction("Get Message succedeed");
		// Stops the refresh indicator only when a pull gesture started this fetch.
		if(swipeContainer.isRefreshing()) {
			swipeContainer.setRefreshing(false);
		}

		mGetMessagesTask = null;
		// The adapter is filled first, then visibility is set from the same list and the sender
		// state, and only then is the progress bar hidden.
		initAdapter(messages);
		showTutorialIfNeeded(messages);
		showWaitingFriendIfNeed();
		hideProgressBar();
	}

	/**
	 * Inits the adapter and set it to the view
	 * @param messages may be an empty list
	 */
	private void initAdapter(List<MinionMessage> messages) {
		// A null list leaves the current adapter contents untouched.
		if ( messages != null ) {
			if ( mAdapter == null ) {
				mAdapter = new MessagesAdapter(getApplicationContext(), messages, this, this);
				messagesListView.setAdapter(mAdapter);
			} else {
				// The existing adapter is reused by clearing it, adding the new list and then
				// calling updateMessagesList.
				mAdapter.clear();
				mAdapter.addAll(messages);
				mAdapter.updateMessagesList();
				
			}
		}
	}

	/**
	 * Show the tutorial if the conversation is empty
	 * Otherwise show the separation bar and the messages
	 * @param messages the list useful to know if the tutorial should be displayed
	 * @return false if the tutorial has been hidden, true otherwise
	 */
	private boolean showTutorialIfNeeded(List<MinionMessage> messages) {	
		// Returns true when messages is null, because no branch runs; an empty list with a FRIEND
		// sender shows the tutorial and returns true, and an empty list with WAITING_FOR_ANSWER
		// hides it and returns false.
		boolean isTutorialDisplayed = true;

		if ( messages != null ) {
			if ( (messages.size() == 0) && (senderState == Constants.userState.FRIEND) ) {
				isTutorialDisplayed = true;
				tutorial.setVisibility(View.VISIBLE);
			} else {
				tutorial.setVisibility(View.GONE);
				isTutorialDisplayed = false;
			}
		}

		return isTutorialDisplayed;
	}

	private void showWaitingFriendIfNeed() {
		TextView waitingFriendText = (TextView) findViewById(R.id.tvWaitingFriend);
		ButtonFloat sendMessage = (ButtonFloat) findViewById(R.id.buttonFloatSendMessage);
		ImageButton deleteFriendBtn = (ImageButton) findViewById (R.id.deleteFriend);
		
		// While the friend request is unanswered, the send and delete buttons are hidden and the
		// waiting text is shown instead.
		if (senderState == Constants.userState.WAITING_FOR_ANSWER) {
			sendMessage.setVisibility(View.GONE);
			waitingFriendText.setVisibility(View.VISIBLE);
			deleteFriendBtn.setVisibility(View.GONE);
		} else {
			sendMessage.setVisibility(View.VISIBLE);
			waitingFriendText.setVisibility(View.GONE);
			deleteFriendBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onGetMessagesCanceled() {
		trackAction("Get Message failed");
		if(swipeContainer.isRefreshing()) {
			swipeContainer.setRefreshing(false);
		}

		mGetMessagesTask = null;
		// A canceled fetch only hides the progress bar and leaves the adapter contents as they
		// were.
		Utilities.showProgress(false, messagesListView, mProgressView);
	}

	@Override
	protected void onResume() {
		MServerConnection.getInstance(getApplicationContext()).setInForeground(true);
		trackAction("Resume app");
		super.onResume();

		// onResume follows onCreate, so a fresh launch passes this check, and starts a fetch or
		// re-login, a second time.
		String userLogin = MyUser.getInstance().getLogin();
		if ( userLogin == null || userLogin.isEmpty() ) {
			reconnectIfConnexionCorrupted();
		} else {
			getMessages();
		}
	}
	
	/**
	 *Log in the user again with the stored credentials
	 */
	private void reconnectIfConnexionCorrupted() {
		// Missing keys come back as empty strings, and the re-login is launched with them as they
		// are.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		//launch async task to open connection if preferences are edited
		String login = preferences.getString(Constants.SHARED_PREFERENCES_LOGIN_KEY, "");
		String password = preferences.getString(Constants.SHARED_PREFERENCES_PWD_KEY, "");
		launchAuthTask(login, password, true);
	}
	
	private void launchAuthTask(String login, String password, boolean isRetry) {
		// Returns while an earlier re-login task is still unfinished, so at most one runs at a
		// time.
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
		mAuthTask = null;
		// A successful login fetches messages; any failure is passed to
		// Utilities.logoutIfConnexionCorrupted.
		if (isAuthenticationSuccessful) {
			getMessages();
		}
		else {
			Utilities.logoutIfConnexionCorrupted(this);
		}
	}
	
	@Override
	public void onLoginTaskCanceled() {
		mAuthTask = null;
		Utilities.logoutIfConnexionCorrupted(this);
	}

	@Override
	protected void onDestroy() {
		// Only an unfinished fetch is canceled; the delete tasks and the re-login task are not
		// tracked here.
		if (mGetMessagesTask != null && mGetMessagesTask.getStatus() != AsyncTask.Status.FINISHED ) {
			mGetMessagesTask.cancel(true);
		}

		super.onDestroy();
	}

	private void showProgressBar() {
		Utilities.showProgress(true, messagesListView, mProgressView);
	}

	private void hideProgressBar() {
		Utilities.showProgress(false, messagesListView, mProgressView);
	}

	@Override
	public void onDeleteMessageBegin() {
		// Wrapped in runOnUiThread so the progress views are changed on the main thread, whichever
		// thread calls it.
		runOnUiThread(new Runnable() {
			public void run() {
				showProgressBar();				
			}
		});
	}

	@Override
	public void onDeleteMessageComplete(Boolean result) {
		trackAction("Delete message succedeed");
		// if everything was fine
		if(result ) {
			// display a toast that display a message
			String toastMessage = getApplicationContext().getResources().getString(R.string.messageDeleted);
			// On success the progress bar stays visible until the new fetch hides it in
			// onGetMessagesCompleted.
			Toast.makeText(getApplicationContext(), toastMessage,Toast.LENGTH_SHORT).show();
			// get all the messages
			getMessages();
		}
		else {
			// Disable the progress bar
			hideProgressBar();
			String toastMessage = getApplicationContext().getResources().getString(R.string.errorOccured);
			Toast.makeText(getApplicationContext(), toastMessage,Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDeleteMessageCanceled() {
		trackAction("Delete message failed");
		hideProgressBar();
	}

	/**
	 * go back to the main page
	 */
	private void goToFriendsListPage() {
		// The friends list is started as a new activity, and this screen is finished so back
		// navigation does not return to the deleted friend.
		finish();
		Intent intent = new Intent(this, FriendsListActivity.class);
		startActivity(intent);
	}

	@Override
	public void onDeleteFriendComplete(Boolean res) {
		trackAction("Delete friend succedeed");
		// The progress bar is hidden before the result is checked, so it clears on both success
		// and failure.
		hideProgressBar();
		
		if ( res ) {
			//if the friend is successfully deleted
			goToFriendsListPage();
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorOccured), Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onDeleteFriendCanceled() {
		trackAction("Delete friend failed");
		hideProgressBar();
	}

	@Override
	public void onFail() {
		trackAction("Connection failed");
		// A connection failure only hides the progress bar; no retry is made from this screen.
		hideProgressBar();
	}

	@Override
	public void DownloadNewVersion() {

		// Offers the store page when a new version with new sounds is announced; OK just closes
		// the dialog.
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.newSound))
		.setMessage(getResources().getString(R.string.newSoundsAvailable))
		.setPositiveButton(R.string.getNewVersion,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				Intent market = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.norvavio"));
				// NEW_TASK is needed because the intent is started from the application context
				// rather than from an activity.
				market.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(
						market);
			}
		})
		.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//do nothing
			}
		})
		.show();
	}
}
