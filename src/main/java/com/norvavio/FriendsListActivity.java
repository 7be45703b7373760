/*
 * Screen that lists the signed-in user's friends, the people they have asked, and the people
 * waiting for their answer, and opens a friend's messages on tap. A load runs as a chain of
 * background tasks: the friends task runs first, its callback starts the messages and
 * requested-friends tasks, and the requested-friends callback starts the to-accept task, whose
 * callback builds the adapter. All callbacks share and extend the one friends list. A null task
 * field means that step may be started again, so each callback clears its own field. When no login
 * is held, a stored-credential login runs first and starts the load on success.
 */
package com.norvavio;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFloat;
import com.norvavio.adapter.UserAdapter;
import com.norvavio.dialogfragment.AddFriendFragment;
import com.norvavio.dialogfragment.popuplistener.AddClickFriend;
import com.norvavio.model.MinionMessage;
import com.norvavio.model.User;
import com.norvavio.service.GcmBroadcastReceiver;
import com.norvavio.service.GcmIntentService;
import com.norvavio.service.GoogleAnalyticsTracker;
import com.norvavio.service.MServerConnection;
import com.norvavio.service.MessagingUtilities;
import com.norvavio.service.Utilities;
import com.norvavio.service.task.AddNewFriend;
import com.norvavio.service.task.GetFriendTask;
import com.norvavio.service.task.GetFriendsToAcceptTask;
import com.norvavio.service.task.GetMessagesTask;
import com.norvavio.service.task.GetRequestedFriendsTask;
import com.norvavio.service.task.UserLoginTask;
import com.norvavio.service.task.taskListener.FriendsListListener;
import com.norvavio.service.task.taskListener.OnAcceptOrRefuseFriend;
import com.norvavio.service.task.taskListener.OnGetFriendsTaskFinished;
import com.norvavio.service.task.taskListener.OnGetFriendsToAccept;
import com.norvavio.service.task.taskListener.OnGetMessagesFinished;
import com.norvavio.service.task.taskListener.OnGetRequestedFriends;
import com.norvavio.service.task.taskListener.OnLoginTaskFinished;
import com.norvavio.service.task.taskListener.OnTaskAddUserFinished;
import com.norvavio.service.treatment.MyUser;

import java.util.Collections;
import java.util.List;

public class FriendsListActivity extends Parameters implements OnGetFriendsTaskFinished<List<User>>, OnTaskAddUserFinished<Integer>,
		OnGetMessagesFinished<List<MinionMessage>>, OnGetFriendsToAccept<List<User>>, OnGetRequestedFriends<List<User>>, OnAcceptOrRefuseFriend,
		OnLoginTaskFinished<Boolean>, ConnectionListener, AddClickFriend, FriendsListListener
{
	/**
	 * Also serves as the "load in progress" flag: getFriendsList starts nothing while it is
	 * non-null, so it must be reset on completion, cancellation and onFail.
	 */
	private GetFriendTask						mGetFriendTask				= null;
	/**
	 * The tasks in this and the next three fields are created together by getFriendsList but
	 * executed later, one by one, from earlier callbacks.
	 */
	private GetMessagesTask						mGetMessageTask				= null;
	private GetFriendsToAcceptTask				mGetFriendsToAcceptTask		= null;
	private GetRequestedFriendsTask				mGetRequestedFriendsTask	= null;
	private AddNewFriend						mAddFriendTask				= null;
	private MessagingUtilities					messaging					= null;
	private UserLoginTask						mAuthTask					= null;
	/**
	 * Replaced by each friends load, then appended to by the requested-friends and to-accept
	 * callbacks; list positions are used as click positions.
	 */
	private List<User>							friends;

	// UI references.
	private UserAdapter							mAdapter;
	private ListView							friendsListView;
	private AddFriendFragment					addFriendFragment;
	private View								mProgressView;
	private LinearLayout						tutorial;
	private SwipeRefreshLayout					swipeContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_friendslist);
		// Without a login the load waits for a re-login, whose success callback calls
		// getFriendsList.
		String userLogin = MyUser.getInstance().getLogin();

		if (userLogin == null || userLogin.isEmpty()) {
			reconnectIfConnexionCorrupted();
		}
		else {
			getFriendsList();
		}
		Utilities.trackNavigation(this);
		messaging = new MessagingUtilities(this);
		checkAndRegisterGCM();
		GcmBroadcastReceiver.startWakefulService(getApplicationContext(), new Intent(getApplicationContext(), GcmIntentService.class));

		setUIReferences();
	}

	/**
	 * Envoi une actions a GA
	 * 
	 * @param description
	 */
	private void trackAction(String description)
	{
		GoogleAnalyticsTracker.trackAction(this, FriendsListActivity.class.getName(), description);
	}

	/**
	 * Initialise les references de la vue dans l'activité
	 */
	private void setUIReferences()
	{
		friendsListView = (ListView) findViewById(R.id.friendsListLayout);
		friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// Relies on the adapter showing users in the same order as the friends list,
				// because the clicked position indexes that list directly.
				User selectedFriend = friends.get(position);

				// We cannot access to to message list if user is not friend
				// with him or if it has reply by it to wait
				if (selectedFriend.state == Constants.userState.FRIEND || selectedFriend.state == Constants.userState.WAITING_FOR_ANSWER) {
					// Users in TO_ANSWER state are left out, so tapping a pending request does
					// nothing here.
					goToMessagesActivity(friends.get(position));

				}
			}
		});

		ButtonFloat btnAddFriend = (ButtonFloat) findViewById(R.id.buttonFloat);
		btnAddFriend.setBackgroundColor(getResources().getColor(R.color.actionbar_background));

		ButtonFloat btnSoundsList = (ButtonFloat) findViewById(R.id.btnSoundboard);
		btnSoundsList.setBackgroundColor(getResources().getColor(R.color.actionbar_background));

		mProgressView = findViewById(R.id.getfiends_progress);
		tutorial = (LinearLayout) findViewById(R.id.tutorial);
		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
		// A pull restarts the load, but only if no friends task is pending; the spinner is stopped
		// by the friends task's completion or cancellation callback.
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh()
			{
				getFriendsList();
			}
		});
		// Configure the refreshing colors
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
	}

	/**
	 * Go to the messages activity
	 */
	private void goToMessagesActivity(User selectedUser)
	{
		trackAction("Click on a friend to go to message list (" + selectedUser.getUsername() + ")");
		Intent intent = new Intent(this, MessagesListActivity.class);
		intent.putExtra("friend", selectedUser.getUsername());
		// Assumes every user reaching here has an avatar; a null avatar would throw before the
		// activity starts.
		intent.putExtra("friendAvatar", selectedUser.getAvatar().getName());
		intent.putExtra("friendState", selectedUser.state.toString());
		startActivity(intent);
	}

	/**
	 * Displays AddFriend popup
	 */
	private void AddFriendDialog()
	{
		FragmentManager fragmentManager = getFragmentManager();

		// The fragment is created once, so it keeps the friends list reference it had at that
		// time, and later shows reuse it.
		if (addFriendFragment == null) {
			addFriendFragment = new AddFriendFragment();
			addFriendFragment.setFriends(friends);
		}
		// bien cool, l'activité est un listener il est enregistré pour écouter
		// le click bouton add du dialog
		addFriendFragment.addListener(this);

		addFriendFragment.show(fragmentManager, "Tag");
	}

	@Override
	public void OnAddClickFriend(String friendToAdd)
	{
		trackAction("Click button popup to add friend");
		addFriendTask(friendToAdd);
	}

	/**
	 * Affiche le popup d'ajout d'ami
	 * 
	 * @param v
	 */
	public void displayAddFriendPopup(View v)
	{
		AddFriendDialog();
	}

	/**
	 * Initialise la reception de message GCM
	 */
	private void checkAndRegisterGCM()
	{
		messaging.checkAndRegisterGCM();
	}

	private void getFriendsList()
	{
		// onCreate and onResume both call this at start-up; the null check turns the second call
		// into a no-op while the first friends task is still pending.
		if (mGetFriendTask == null) {
			// Cancel the tasks of a load still under way, so that their callbacks neither run
			// nor clear the tasks of this new load
			for (AsyncTask<?, ?, ?> task : new AsyncTask<?, ?, ?>[] { mGetMessageTask, mGetRequestedFriendsTask, mGetFriendsToAcceptTask }) {
				// cancel(false) does not interrupt a running task.
				if (task != null)
					task.cancel(false);
			}
			// M'est retourné la liste des amis qui ont accepté
			mGetFriendTask = new GetFriendTask(getApplicationContext(), this);
			mGetFriendTask.setListener(this);

			mGetFriendsToAcceptTask = new GetFriendsToAcceptTask(getApplicationContext(), this);
			mGetFriendsToAcceptTask.setListener(this);

			// Ensuite je m'occupe d'aller chercher mes messages
			mGetMessageTask = new GetMessagesTask(getApplicationContext());
			mGetMessageTask.setListener(this);

			mGetRequestedFriendsTask = new GetRequestedFriendsTask(getApplicationContext(), this);
			mGetRequestedFriendsTask.setListener(this);

			// Only the first task runs here; onGetFriendsTaskCompleted executes the next two, so
			// their results can be matched against the fetched friends.
			mGetFriendTask.execute();
		}
	}

	public void addFriendTask(String friend)
	{
		// Attempts to add a friend ?
		if (mAddFriendTask == null) {
			Utilities.showProgress(true, friendsListView, mProgressView);

			mAddFriendTask = new AddNewFriend(friend, getApplicationContext(), this);
			mAddFriendTask.setListener(this);
			mAddFriendTask.execute();
		}
	}

	public void goToSoundboard(View v)
	{
		Intent intent = new Intent(this, SoundBoardActivity.class);
		startActivity(intent);
	}

	@Override
	public void refreshFriendsList()
	{
		// Unlike the pull-to-refresh path, this shows the progress view, which
		// onGetMessagesCompleted or onGetFriendsToAcceptCompleted hide again.
		Utilities.showProgress(true, friendsListView, mProgressView);
		getFriendsList();
	}

	@Override
	public void OnTaskAddUserCompleted(Integer addFriendSuccess)
	{
		// reset the task to enable a new task
		mAddFriendTask = null;

		Utilities.showProgress(false, friendsListView, mProgressView);
		trackAction("Adding friend completed");

		// Result codes: 0 closes the dialog and reloads; 1 or 2 give the "does not exist" message;
		// 3 gives "already added"; any other value, such as 4 or -1, gives the generic error.
		if (addFriendSuccess == 0) {
			addFriendFragment.dismiss();
			getFriendsList(); // > update of the friend list
		}
		else if (addFriendSuccess == 1 || addFriendSuccess == 2) { // error:
																		// friend
																		// does
																		// not
																		// exist
			Toast.makeText(this, getApplicationContext().getText(R.string.friend_does_not_exists), Toast.LENGTH_LONG).show();
		}
		else if (addFriendSuccess == 3) { // error: the friend has already been
														// added
			Toast.makeText(this, getApplicationContext().getText(R.string.already_add_him_without_username), Toast.LENGTH_LONG).show();
		}
		else {
			// another exception
			Toast.makeText(this, getApplicationContext().getText(R.string.errorOccured), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onTaskAddUserCanceled()
	{
		// reset the task to enable a new task
		mAddFriendTask = null;

		// close the popup
		dismissPopup();
		Utilities.showProgress(false, friendsListView, mProgressView);
		trackAction("Adding friend failed");
	}

	@Override
	public void onGetFriendsTaskCompleted(List<User> userList)
	{
		// Cleared before the next steps run, so a new load may start while messages and requested
		// friends are still loading; getFriendsList then cancels those tasks.
		mGetFriendTask = null;
		stopSwipeRefreshing();

		// The list is replaced here; the later callbacks add requested and to-accept users to this
		// same list.
		friends = userList;
		// execute throws IllegalStateException on a task that already ran; it is caught and logged
		// so the chain stops without crashing.
		try {
			// It is mandatory to get back messages after friends, because we
			// need to know the message status of each friend
			mGetMessageTask.execute();
			mGetRequestedFriendsTask.execute();
		} catch (Exception e) {
			Log.e(Constants.LOGTAG, e.toString());
		}
	}

	@Override
	public void onGetMessagesCompleted(List<MinionMessage> messages)
	{
		// The progress view is also hidden by onGetFriendsToAcceptCompleted, whichever callback
		// runs first.
		mGetMessageTask = null;
		Utilities.showProgress(false, friendsListView, mProgressView);

		checkIfFriendsHasNewMessage(messages);
		sortFriendsByNewestMessage();
	}

	private void sortFriendsByNewestMessage()
	{
		// The order comes from User's own compareTo, so the sort only reflects newest messages if
		// that method compares them.
		Collections.sort(friends);
	}

	private void checkIfFriendsHasNewMessage(List<MinionMessage> messages)
	{
		// Check if a friend has sent new messages
		for (User friend : friends) {
			// For example, with three messages from this friend of which two are unread, the
			// friend gets all three appended and an unread count of 2.
			int unreadMessages = 0;
			for (MinionMessage message : messages) {
				// Messages are matched to a friend by sender name equal to username; a message
				// from someone not in the list is not attached to anyone.
				if (message.getSender().equals(friend.getUsername())) {
					// Message is assign to friend
					friend.getMessages().add(message);

					// Check if message is read
					if (!message.isRead()) {
						unreadMessages++;
					}
				}
			}

			// Set the list of unread message to friend
			friend.setUnreadMessages(unreadMessages);
		}
	}

	@Override
	public void onGetMessagesCanceled()
	{
		trackAction("GetMessages failed");
	}

	/**
	 * Stops the swipe refreshing if needed
	 */
	private void stopSwipeRefreshing()
	{
		if (swipeContainer.isRefreshing()) {
			swipeContainer.setRefreshing(false);
		}
	}

	@Override
	public void onGetFriendsTaskCanceled()
	{
		stopSwipeRefreshing();
		trackAction("GetFriends failed");
		// Cleared so that a later pull, resume or re-login can start a new load.
		mGetFriendTask = null;
		Utilities.showProgress(false, friendsListView, mProgressView);
	}

	@Override
	public void onGetFriendsToAcceptCompleted(List<User> friendsToAccept)
	{
		Utilities.showProgress(false, friendsListView, mProgressView);
		Log.i(Constants.LOGTAG, "Friends to add récupérés ! " + friendsToAccept.size());

		// Pour chaque user
		boolean firstSet = true;

		// Only the first user of the list is flagged first; for [a, b, c] a.first is true and b
		// and c are false. An empty list sets no flags.
		for (User user : friendsToAccept) {
			user.first = firstSet;
			if (firstSet)
				firstSet = false;
			// Il faut pouvoir les accepter
			user.state = Constants.userState.TO_ANSWER;
		}

		friends.addAll(friendsToAccept);

		// The tutorial shows only when friends, requested and to-accept users together number
		// zero.
		showTutorialIfNeeded();

		// This callback ends the chain, so only here does the list reach the screen.
		initAdapter();
	}

	@Override
	public void onGetRequestedFriendsCompleted(List<User> requestedUsers)
	{
		// Not concerned of other status
		for (User user : friends) {
			// Runs before the requested users are added, so only users from the friends task
			// become FRIEND; to-accept users are added later and keep TO_ANSWER.
			user.state = Constants.userState.FRIEND;
		}

		// Not concerned of other status
		for (User user : requestedUsers) {
			user.state = Constants.userState.WAITING_FOR_ANSWER;
		}

		// Execute the 3rd task to get friends that are waiting for answer
		friends.addAll(requestedUsers);
		try {
			// Starting the to-accept task only here keeps the adds in a fixed order: friends, then
			// requested, then users to answer.
			mGetFriendsToAcceptTask.execute();
		} catch (Exception e) {
			Log.e(Constants.LOGTAG, e.toString());
		}
	}

	private boolean showTutorialIfNeeded()
	{
		boolean tutorialShown = false;
		if (friends.size() == 0) {
			tutorial.setVisibility(View.VISIBLE);
			tutorialShown = true;
		}
		else {
			tutorial.setVisibility(View.GONE);
		}
		return tutorialShown;
	}

	private void initAdapter()
	{
		// The first adapter is built on the list itself; later loads replace that list, so the
		// adapter is refilled with clear and addAll instead.
		if (mAdapter == null) {
			mAdapter = new UserAdapter(getApplicationContext(), friends, this);
			friendsListView.setAdapter(mAdapter);
		}
		else if (friends != null) {
			mAdapter.clear();
			mAdapter.addAll(friends);
			mAdapter.updateUsersList(friends);
		}
	}

	@Override
	public void onAcceptOrRefuseFriendBegin()
	{

		// Posted with runOnUiThread, so this listener may be called from a worker thread while the
		// views are still updated on the main thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				Utilities.showProgress(true, friendsListView, mProgressView);
			}
		});

	}

	@Override
	public void onAcceptOrRefuseFriendEnd()
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				// The accept or refusal changes user states, so a full reload follows; it is
				// skipped if a friends task is still pending.
				Utilities.showProgress(false, friendsListView, mProgressView);
				// We refresh the friends list
				getFriendsList();
			}
		});
	}

	@Override
	public void onGetRequestedFriendsCanceled()
	{
		trackAction("Get Requested friends failed");
	}

	@Override
	public void onGetFriendsToAcceptCanceled()
	{
		trackAction("Get friends to accept failed");
	}

	@Override
	protected void onDestroy()
	{
		// cancelIfLaunched runs before super.onDestroy, so pending tasks are stopped before the
		// activity is gone.
		cancelIfLaunched();
		dismissPopup();
		super.onDestroy();
	}

	@Override
	public void onFail()
	{
		// reset tasks to enable a new task
		mAddFriendTask = null;
		// Only the add and friends tasks are reset here; the other load tasks keep their
		// references, and getFriendsList cancels them on the next load.
		mGetFriendTask = null;
		Toast.makeText(this, R.string.connectionNotEtablished, Toast.LENGTH_LONG).show();
		Utilities.showProgress(false, friendsListView, mProgressView);
		dismissPopup();
		trackAction("Connection failed");
	}

	private void dismissPopup()
	{
		if (addFriendFragment != null && addFriendFragment.isAdded())
			// close the popup if it is shown (at destroy, the activity's fragments are already gone)
			addFriendFragment.dismiss();
	}

	@Override
	protected void onResume()
	{
		// Marked as foreground before the reload so that the server connection knows the screen is
		// visible.
		MServerConnection.getInstance(getApplicationContext()).setInForeground(true);
		super.onResume();

		String userLogin = MyUser.getInstance().getLogin();

		if (userLogin == null || userLogin.isEmpty()) {
			reconnectIfConnexionCorrupted();
		}
		else {
			getFriendsList();
		}
	}

	private void reconnectIfConnexionCorrupted()
	{
		// we need to reconnect
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Missing stored values come back as empty strings, and the login is started anyway with
		// isRetry true.
		String login = preferences.getString(Constants.SHARED_PREFERENCES_LOGIN_KEY, "");
		String password = preferences.getString(Constants.SHARED_PREFERENCES_PWD_KEY, "");
		launchAuthTask(login, password, true);
	}

	private void launchAuthTask(String login, String password, boolean isRetry)
	{
		// While a login is still pending, a second call is ignored rather than starting a parallel
		// login.
		if (mAuthTask != null && mAuthTask.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		mAuthTask = new UserLoginTask(login, password, getApplicationContext(), this, isRetry);
		mAuthTask.setListener(this);
		mAuthTask.execute();
	}

	@Override
	public void OnLoginTaskCompleted(Boolean success)
	{
		mAuthTask = null;
		if (success) {
			getFriendsList();
		}
		else {
			// On a failed login no load is started; the logout helper decides what happens to the
			// session.
			Utilities.logoutIfConnexionCorrupted(this);
		}
	}

	@Override
	public void onLoginTaskCanceled()
	{
		trackAction("Login failed");
		// Cleared so that a later resume can start a new login attempt.
		mAuthTask = null;
		Utilities.logoutIfConnexionCorrupted(this);
	}

	@Override
	public void onBackPressed()
	{
		// Tasks are cancelled before super.onBackPressed closes the screen.
		cancelIfLaunched();
		dismissPopup();
		super.onBackPressed();
	}

	/**
	 * Cancel the tasks if they have been lauched previously
	 */
	private void cancelIfLaunched()
	{
		// cancel(true) may interrupt a running task; a FINISHED task is skipped because cancelling
		// it has no effect.
		if (mAddFriendTask != null && mAddFriendTask.getStatus() != AsyncTask.Status.FINISHED) {
			mAddFriendTask.cancel(true);
		}
		if (mGetFriendTask != null && mGetFriendTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetFriendTask.cancel(true);
		}
		if (mGetMessageTask != null && mGetMessageTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetMessageTask.cancel(true);
		}
		if (mGetFriendsToAcceptTask != null && mGetFriendsToAcceptTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetFriendsToAcceptTask.cancel(true);
		}
		if (mGetRequestedFriendsTask != null && mGetRequestedFriendsTask.getStatus() != AsyncTask.Status.FINISHED) {
			mGetRequestedFriendsTask.cancel(true);
		}
	}
}
