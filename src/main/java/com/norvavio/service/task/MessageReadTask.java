/*
 * Marks one message, identified by the id given to the constructor, as read on the server, then
 * reports the result on the UI thread. A stored IOException sends the outcome to the connection
 * listener; otherwise the Boolean from setMessageRead goes to the listener.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norvavio.ConnectionListener;
import com.norvavio.service.task.taskListener.SetMessageReadListener;
import com.norvavio.service.treatment.MessagesTreatment;

import java.io.IOException;

public class MessageReadTask extends AsyncTask<String, Void, Boolean> {

	private SetMessageReadListener<Boolean> listener;
	private ConnectionListener mConnectionListener = null;

	private String mMsgIDToSetRead;
	private final Context mContext;

	/**
	 * Non-null only after setMessageRead threw.
	 */
	private IOException mException;

	public MessageReadTask(String id, Context context,
			ConnectionListener connectionListener) {
		this.mMsgIDToSetRead = id;
		this.mContext = context;
		this.mConnectionListener = connectionListener;
	}

	public void setListener(SetMessageReadListener<Boolean> listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		Boolean state;

		try {
			MessagesTreatment messageTreatment = new MessagesTreatment(mContext);

			state = messageTreatment.setMessageRead(mMsgIDToSetRead);
		} catch (IOException e) {

			mException = e;
			state = false;
		}

		return state;
	}

	@Override
	protected void onPostExecute(Boolean state) {

		// On failure the listener is not told at all.
		if (mException != null) {
			this.mConnectionListener.onFail();
		} else
			listener.onSetMessageReadCompleted(state);

	}

	@Override
	protected void onCancelled() {
		listener.onSetMessageReadCanceled();
	}
}
