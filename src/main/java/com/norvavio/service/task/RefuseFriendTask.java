/*
 * Declines a friend request from one contact through FriendsTreatment.refuseContact, bracketed by
 * begin and end callbacks on the listener. onPreExecute signals begin on the UI thread, and
 * onPostExecute calls onFail first when the request threw and then signals end either way. The
 * Boolean result is not passed on to the listener.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norvavio.ConnectionListener;
import com.norvavio.service.task.taskListener.OnAcceptOrRefuseFriend;
import com.norvavio.service.treatment.FriendsTreatment;

import java.io.IOException;

public class RefuseFriendTask extends AsyncTask<Void, Void, Boolean> {

	private OnAcceptOrRefuseFriend listener = null;
	private ConnectionListener mConnectionListener;

	private Context mContext;
	private String mContactToRefuse;
	private IOException mException;

	public RefuseFriendTask(String contactToRefuse, Context context,
			ConnectionListener connectionListener) {
		this.mContext = context;
		this.mConnectionListener = connectionListener;
		this.mContactToRefuse = contactToRefuse;
	}

	public void setListener(OnAcceptOrRefuseFriend listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean mResponse;
		try {
			FriendsTreatment friendsTreatment = new FriendsTreatment(mContext);
			mResponse = friendsTreatment.refuseContact(mContactToRefuse);
		} catch (IOException e) {
			// Recorded so that onPostExecute can tell a thrown request apart from a false returned
			// by refuseContact.
			mException = e;
			mResponse = false;
		}

		return mResponse;
	}

	@Override
	protected void onPreExecute() {
		listener.onAcceptOrRefuseFriendBegin();
	}

	@Override
	protected void onPostExecute(Boolean mResponse) {
		if (mException != null) {
			this.mConnectionListener.onFail();
		}
		listener.onAcceptOrRefuseFriendEnd();
	}

	@Override
	protected void onCancelled() {
		// A cancelled task also ends with the end callback, clearing whatever the begin callback
		// started.
		listener.onAcceptOrRefuseFriendEnd();
	}
}
