/*
 * Sends a friend request for one login in the background and routes the integer reply either to
 * the connection failure callback or to the listener. doInBackground calls
 * FriendsTreatment.addFriendRequest and turns an IOException into -1, and onPostExecute checks for
 * that value on the UI thread.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norvavio.ConnectionListener;
import com.norvavio.service.task.taskListener.OnTaskAddUserFinished;
import com.norvavio.service.treatment.FriendsTreatment;

import java.io.IOException;

public class AddNewFriend extends AsyncTask<Void, Void, Integer> {

	private OnTaskAddUserFinished<Integer> listener = null;
	private ConnectionListener mConnectionListener = null;

	private final String mLoginToAsk;
	private final Context mContext;

	public AddNewFriend(String mLoginToask, Context mContext,
			ConnectionListener connectionListener) {
		this.mLoginToAsk = mLoginToask;
		this.mContext = mContext;
		this.mConnectionListener = connectionListener;
	}

	public void setListener(OnTaskAddUserFinished<Integer> listener) {
		this.listener = listener;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Integer mResponse;

		try {
			FriendsTreatment friendsTreatment = new FriendsTreatment(mContext);

			mResponse = friendsTreatment.addFriendRequest(mLoginToAsk);

		} catch (IOException e) {
			// -1 is the failure value that onPostExecute checks for.
			mResponse = -1;
		}

		return mResponse;
	}

	@Override
	protected void onPostExecute(Integer mResponse) {
		// Any -1, whether from the exception or returned by addFriendRequest, goes to onFail and
		// the listener is not called; any other value, such as 0, reaches OnTaskAddUserCompleted.
		if (mResponse == -1) {
			this.mConnectionListener.onFail();
		} else {
			listener.OnTaskAddUserCompleted(mResponse);
		}
	}

	@Override
	protected void onCancelled() {
		listener.onTaskAddUserCanceled();
	}
}
