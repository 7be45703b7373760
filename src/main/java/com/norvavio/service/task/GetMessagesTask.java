/*
 * Loads messages in the background, either all of the user's messages or only those exchanged with
 * one user, depending on whether execute received a String argument. Failures are logged and yield
 * null, which reaches the listener just like a real list; this task has no connection failure
 * callback.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.norvavio.Constants;
import com.norvavio.model.MinionMessage;
import com.norvavio.service.task.taskListener.OnGetMessagesFinished;
import com.norvavio.service.treatment.MessagesTreatment;

import java.util.List;

public class GetMessagesTask extends
		AsyncTask<String, Void, List<MinionMessage>> {

	private OnGetMessagesFinished<List<MinionMessage>> listener = null;

	private final Context mContext;

	public GetMessagesTask(Context mContext) {
		this.mContext = mContext;
	}

	public void setListener(OnGetMessagesFinished<List<MinionMessage>> listener) {
		this.listener = listener;
	}

	@Override
	protected List<MinionMessage> doInBackground(String... params) {
		
		// Stays null when either call throws, so listeners must accept a null list.
		List<MinionMessage> list = null;

		// execute() with no arguments selects getUserMessages; execute(login) selects
		// getMessagesFromUser, and any arguments after the first are ignored.
		if (params == null || params.length == 0) {
			
			try {
				MessagesTreatment messagesTreatment = new MessagesTreatment(
						mContext);
				list = messagesTreatment.getUserMessages();
				
			} catch (Exception e) {
				// Any Exception, not only IOException, is logged by its toString and swallowed.
				Log.e(Constants.LOGTAG, e.toString());
			}
		} else {
			String user = params[0];
			
			try {
				MessagesTreatment messagesTreatment = new MessagesTreatment(
						mContext);
				list = messagesTreatment.getMessagesFromUser(user);
				
			} catch (Exception e) {
				Log.e(Constants.LOGTAG, e.toString());
			}
		}

		return list;

	}

	@Override
	protected void onPostExecute(List<MinionMessage> mResponse) {
		listener.onGetMessagesCompleted(mResponse);
	}

	@Override
	protected void onCancelled() {
		listener.onGetMessagesCanceled();
	}

}
