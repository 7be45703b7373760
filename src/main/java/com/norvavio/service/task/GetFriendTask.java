/*
 * Loads the friend list from FriendsTreatment.getFriends in the background and converts each
 * Contact into a User holding its login and an avatar taken through Constants.getAvatarOrDefault.
 * An IOException flag set on the worker thread decides in onPostExecute whether the list goes to
 * the listener or the connection listener is told to fail.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norvavio.ConnectionListener;
import com.norvavio.Constants;
import com.norvavio.model.Contact;
import com.norvavio.model.User;
import com.norvavio.service.task.taskListener.OnGetFriendsTaskFinished;
import com.norvavio.service.treatment.FriendsTreatment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GetFriendTask extends AsyncTask<Void, Void, List<User>> {

	private OnGetFriendsTaskFinished<List<User>> listener = null;

	private ConnectionListener mConnectionListener;
	private Context mContext;
	/**
	 * Shared between doInBackground, which sets it, and onPostExecute, which reads it.
	 */
	private Boolean bIOException = false;

	public GetFriendTask(Context context, ConnectionListener connectionListener) {
		this.mContext = context;
		this.mConnectionListener = connectionListener;
	}

	public void setListener(OnGetFriendsTaskFinished<List<User>> listener) {
		this.listener = listener;
	}

	@Override
	protected List<User> doInBackground(Void... params) {
		// Starts empty, so an empty server reply yields an empty list rather than null.
		List<User> userList = new ArrayList<User>();
		try {
			FriendsTreatment friendsTreatment = new FriendsTreatment(mContext);
			List<Contact> contactListCS = friendsTreatment.getFriends();
			if (contactListCS.size() != 0) {
				// Each contact becomes one User in the same order, so three contacts give three
				// users.
				for (Contact value : contactListCS) {
					User user = new User();
					user.setUsername(value.login);
					user.setAvatar(Constants.getAvatarOrDefault(value.avatar));
					userList.add(user);
				}
			}
		} catch (IOException e){
			bIOException = true;
		}
		return userList;
	}

	@Override
	protected void onPostExecute(List<User> result) {
		// When getFriends throws, userList is still empty and only onFail runs; the listener gets
		// nothing.
		if (!bIOException)
			listener.onGetFriendsTaskCompleted(result);
		else
			this.mConnectionListener.onFail();
	}

	@Override
	protected void onCancelled() {
		listener.onGetFriendsTaskCanceled();
	}
}
