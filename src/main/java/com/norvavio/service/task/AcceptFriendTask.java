/*
 * Accepts a pending friend request for one login on a worker thread and brackets the work with
 * begin and end callbacks on the listener. onPreExecute signals begin, doInBackground calls
 * FriendsTreatment.addContact, and onPostExecute reports a connection failure when the result is
 * -1 before signalling end. The listener must be set before execute, because every callback
 * dereferences it.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norvavio.ConnectionListener;
import com.norvavio.service.task.taskListener.OnAcceptOrRefuseFriend;
import com.norvavio.service.treatment.FriendsTreatment;

import java.io.IOException;

public class AcceptFriendTask extends AsyncTask<Void, Void, Integer> {

	private OnAcceptOrRefuseFriend listener = null;
	private ConnectionListener mConnectionListener = null;

	private final String mLoginToAdd;
	private final Context mContext;

	public AcceptFriendTask(String mLoginToAdd, Context mContext,
			ConnectionListener connectionListener) {
		this.mLoginToAdd = mLoginToAdd;
		this.mContext = mContext;
		this.mConnectionListener = connectionListener;
	}

	public void setListener(OnAcceptOrRefuseFriend listener) {
		this.listener = listener;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Integer mResponse;

		try {
			FriendsTreatment friendsTreatment = new FriendsTreatment(mContext);
			mResponse = friendsTreatment.addContact(mLoginToAdd);
		} catch (IOException e) {
			// -1 marks the IOException case for onPostExecute.
			mResponse = -1;
		}

		return mResponse;
	}

	@Override
	protected void onPreExecute() {
		listener.onAcceptOrRefuseFriendBegin();
	}

	@Override
	protected void onPostExecute(Integer mResponse) {
		// A -1 returned by addContact itself is treated the same way as a thrown IOException.
		if (mResponse == -1) {
			this.mConnectionListener.onFail();
		}
		// End is signalled after both success and failure, so the caller can clear whatever the
		// begin callback started.
		listener.onAcceptOrRefuseFriendEnd();
	}

	@Override
	protected void onCancelled() {
		listener.onAcceptOrRefuseFriendEnd();
	}
}
