/*
 * Authenticates a login and password off the main thread through LoginTreatment.authentication and
 * reports back on the main thread. doInBackground folds the outcome into an Integer status.
 * onPostExecute then routes it: a status of zero or more goes to the OnLoginTaskFinished listener
 * as a boolean, and a negative one goes to ConnectionListener.onFail.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norvavio.ConnectionListener;
import com.norvavio.service.task.taskListener.OnLoginTaskFinished;
import com.norvavio.service.treatment.LoginTreatment;

import java.io.IOException;

/**
 * Represents an asynchronous login task used to authenticate
 * the user.
 */
public class UserLoginTask extends AsyncTask<Void, Void, Integer> {

    private final String mLogin;
    private final String mPassword;
    private final Context mContext;
    private final ConnectionListener mConnectionListener;
    private final boolean retry;

    /**
     * Both onPostExecute and onCancelled call this, so it needs to be set before the task
     * completes or is cancelled.
     */
    private OnLoginTaskFinished<Boolean> listener;

    public void setListener(final OnLoginTaskFinished<Boolean> listener) {
        this.listener = listener;
    }

    public UserLoginTask(String login, String password, Context context, ConnectionListener connectionListener, boolean retry) {
        this.mLogin = login;
        this.mPassword = password;
        this.mContext = context;
        this.mConnectionListener = connectionListener;
        this.retry = retry;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Integer status;
        try {
            // A retry waits 100 ms first; if that wait is interrupted, the stack trace is printed
            // and authentication still runs.
            if (retry) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            LoginTreatment loginTreatment = new LoginTreatment(mContext);
            // Status codes: 0 means authenticated and 1 means rejected; an IOException gives -1
            // below.
            status = loginTreatment.authentication(mLogin, mPassword) ? 0 : 1;
        } catch (IOException e) {
            status = -1;
        }
        return status;
    }

    @Override
    protected void onPostExecute(final Integer status) {
        if (status>=0) {
            listener.OnLoginTaskCompleted(status==0);
        } else {
           mConnectionListener.onFail();
        }
    }

    @Override
    protected void onCancelled() {
        listener.onLoginTaskCanceled();
    }
}
