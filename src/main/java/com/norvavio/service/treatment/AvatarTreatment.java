/*
 * Reads and sets the user's avatar through the getAnswer call inherited from LoginTreatment. Each
 * method sends a one-property JSON request built with Gson, parses the reply as a JSON object and
 * reads a single key. getMyAvatar maps the "avatar" name to an Avatar, and setMyAvatar reports the
 * "setAvatar" flag. If the wait is interrupted, the reply is empty, the key is missing or its
 * value cannot be converted, getMyAvatar gives the default avatar and setMyAvatar gives false.
 */
package com.norvavio.service.treatment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvavio.Constants;
import com.norvavio.model.Avatar;

import java.io.IOException;

public class AvatarTreatment extends LoginTreatment{
    public AvatarTreatment(Context context) {
        super(context);
    }

    public Avatar getMyAvatar() throws IOException  {

        // Starts as the default avatar and is replaced only after a readable "avatar" string is
        // found.
        Avatar avatarResult = Constants.AVATAR_DEFAULT;

        JsonObject avatarRequest = new JsonObject();
        avatarRequest.addProperty("getAvatar", true);

        Gson gson = new GsonBuilder().create();
        String avatarMsg = gson.toJson(avatarRequest);

        String answer;
        try {
            // An interrupted wait returns the default avatar; IOException is not caught and
            // reaches the caller.
            answer = super.getAnswer(avatarMsg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return avatarResult;
        }

        String avatarString;
        // A null or empty reply skips parsing and keeps the default.
        if(answer != null && !answer.isEmpty()) {
            System.out.println("Réponse serveur : " + answer + " fin");

            //Convert JSON string in JSON object
            JsonElement jElement = new JsonParser().parse(answer);
            //Get the content response by the key
            JsonElement avatarJson = jElement.getAsJsonObject().get("avatar");

            if(avatarJson != null) {
                try {
                    avatarString = avatarJson.getAsString();
                } catch( Exception e) {
                    System.err.println("Probleme request request : \n" + e.toString());
                    return avatarResult;
                }
            } else {
                return avatarResult;
            }
            avatarResult = Constants.getAvatarOrDefault(avatarString);

        }
        return avatarResult;
    }

    public boolean setMyAvatar(Avatar avatar) throws IOException {

        boolean isAvatarSetted = false;
        // Only the avatar's name is sent, as {"setAvatar": name}, so the avatar passed in must not
        // be null.
        String avatarName = avatar.getName();

        JsonObject avatarRequest = new JsonObject();
        avatarRequest.addProperty("setAvatar", avatarName);

        Gson gson = new GsonBuilder().create();
        String avatarMsg = gson.toJson(avatarRequest);

        String answer;
        try {
            answer = super.getAnswer(avatarMsg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return isAvatarSetted;
        }

        if(answer != null && !answer.isEmpty()) {
            System.out.println("Réponse serveur : " + answer + " fin");

            //Convert JSON string in JSON object
            JsonElement jElement = new JsonParser().parse(answer);
            //Get the content response by the key
            JsonElement avatarJson = jElement.getAsJsonObject().get("setAvatar");

            if(avatarJson != null) {
                try {
                    // True only when the reply's "setAvatar" value reads as boolean true; a
                    // non-boolean value is logged and leaves false.
                    isAvatarSetted = avatarJson.getAsBoolean();
                } catch( Exception e) {
                    System.err.println("Probleme request request : \n" + e.toString());
                }
            }
        }
        return isAvatarSetted;
    }
}
