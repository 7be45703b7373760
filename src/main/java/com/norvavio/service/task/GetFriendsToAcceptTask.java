/*
 * Loads the pending friend requests returned by FriendsTreatment.getWaitingRequest on a worker
 * thread and maps each Contact to a User with its login and an avatar from
 * Constants.getAvatarOrDefault. A flag recording an IOException is read in onPostExecute to choose
 * between delivering the list to the listener and calling the connection listener's onFail.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norvavio.ConnectionListener;
import com.norvavio.Constants;
import com.norvavio.model.Contact;
import com.norvavio.model.User;
import com.norvavio.service.task.taskListener.OnGetFriendsToAccept;
import com.norvavio.service.treatment.FriendsTreatment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GetFriendsToAcceptTask extends
		AsyncTask<Void, Void, List<User>> {

	private OnGetFriendsToAccept<List<User>> listener = null;

	private ConnectionListener mConnectionListener;
	private Context mContext;
	/**
	 * Written in doInBackground and read later in onPostExecute.
	 */
	private Boolean bIOException = false;

	public GetFriendsToAcceptTask(Context context,
			ConnectionListener connectionListener) {
		this.mContext = context;
		this.mConnectionListener = connectionListener;
	}

	public void setListener(OnGetFriendsToAccept<List<User>> listener) {
		this.listener = listener;
	}

	@Override
	protected List<User> doInBackground(Void... params) {
		// Created before the request, so a failed request still returns this empty list.
		List<User> userList = new ArrayList<User>();
		try {
			FriendsTreatment friendsTreatment = new FriendsTreatment(mContext);
			List<Contact> contactListCS = friendsTreatment.getWaitingRequest();
			if (contactListCS.size() != 0) {
				// The mapping keeps the server order; two waiting contacts produce two users.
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
		// The list reaches the listener only when no IOException occurred.
		if (!bIOException)
			listener.onGetFriendsToAcceptCompleted(result);
		else
			this.mConnectionListener.onFail();
	}

	@Override
	protected void onCancelled() {
		listener.onGetFriendsToAcceptCanceled();
	}
}
