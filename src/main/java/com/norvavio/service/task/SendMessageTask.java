/*
 * Sends a message built from the MinionMessage given to the constructor and reports the integer
 * reply. The sound id is converted from a string to an int before sending. Any exception during
 * parsing or sending is logged and becomes -1, which onPostExecute sends to the connection
 * listener instead of the listener.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.norvavio.ConnectionListener;
import com.norvavio.Constants;
import com.norvavio.model.MinionMessage;
import com.norvavio.service.task.taskListener.OnSendMessageFinished;
import com.norvavio.service.treatment.MessagesTreatment;

public class SendMessageTask extends AsyncTask<MinionMessage, Void, Integer> {

	private OnSendMessageFinished<Integer> listener = null;
	private ConnectionListener mConnectionListener = null;

	private final MinionMessage mMinionMessage;
	private final Context mContext;

	public SendMessageTask(MinionMessage msg, Context context,
			ConnectionListener connectionListener) {
		this.mMinionMessage = msg;
		this.mContext = context;
		this.mConnectionListener = connectionListener;
	}

	public void setListener(OnSendMessageFinished<Integer> listener) {
		this.listener = listener;
	}

	@Override
	protected Integer doInBackground(MinionMessage... params) {
		Integer mResponse;

		try {
			MessagesTreatment messageTreatment = new MessagesTreatment(mContext);
			// parseInt throws NumberFormatException for a sound id such as "12a"; the catch below
			// turns it into -1.
			mResponse = messageTreatment.newMessage(
					mMinionMessage.getReceiver(),
					Integer.parseInt(mMinionMessage.getSoundID()),
					mMinionMessage.getTextMessage());
		} catch (Exception e) {
			Log.e(Constants.LOGTAG, e.toString());
			mResponse = -1;
		}
		return mResponse;
	}

	@Override
	protected void onPostExecute(Integer mResponse) {
		// A -1 returned by newMessage itself is also treated as a failure.
		if (mResponse == -1) {
			this.mConnectionListener.onFail();
		} else {
			listener.OnSendMessageCompleted(mResponse);
		}
	}

	@Override
	protected void onCancelled() {
		listener.onSendMessageCanceled();
	}
}
