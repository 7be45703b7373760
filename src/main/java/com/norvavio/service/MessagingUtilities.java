package com.norvavio.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norvavio.Constants;
import com.norvavio.service.treatment.MessagesTreatment;

import java.io.IOException;

/**
 * Registers the app for push messages: asks for a registration id once, hands it to the server
 * and keeps it with the app version in the GCM preferences.
 */
public class MessagingUtilities {

    private final Context context;

    public MessagingUtilities(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Registers in the background when no usable registration id is kept.
     */
    public void checkAndRegisterGCM() {
        if (Constants.getRegistrationId(context).isEmpty()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    registerAndStore();
                    return null;
                }
            }.execute();
        }
    }

    private void registerAndStore() {
        String registrationId = GoogleCloudMessaging.getInstance(context).register(Constants.SENDER_ID);
        try {
            if (new MessagesTreatment(context).gcmRegistration(registrationId)) {
                Constants.getGCMPreferences(context).edit()
                        .putString(Constants.PROPERTY_REG_ID, registrationId)
                        .putInt(Constants.PROPERTY_APP_VERSION, Constants.getAppVersion(context))
                        .apply();
            }
        } catch (IOException e) {
            Log.e(Constants.LOGTAG, "Registration not sent: " + e);
        }
    }
}
