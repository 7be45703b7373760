/*
 * Builds one JSON request for each messaging action: push registration, sending a message, listing
 * messages, deleting one and marking one read. Each request goes through the inherited
 * `getAnswer(String)`, which tries up to three times and logs in again with the stored credentials
 * when the session has dropped. Each method then reads a single field of the reply. The only
 * shared state is the date formatter, which is fixed to UTC when the object is built. The methods
 * need no particular call order.
 */
package com.norvavio.service.treatment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvavio.model.MinionMessage;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MessagesTreatment extends LoginTreatment{
    private TimeZone tz = TimeZone.getTimeZone("UTC");
    /**
     * The pattern has no zone suffix, so the server gets bare UTC wall-clock times.
     */
    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    {
        // This instance initializer runs after the field initializers above, so `df` already
        // exists when its zone is set to UTC.
        df.setTimeZone(tz);
    }

    public MessagesTreatment(Context context) {
        super(context);
    }

    /**
     * Returns true only when the reply holds a boolean "registration" field set to true. An
     * IOException from the retrying `getAnswer` reaches the caller.
     */
    public boolean gcmRegistration(String registrationID) throws IOException {
        boolean result = false ;
        //construction du json d'enregistrement
        JsonObject registrationJson = new JsonObject();
        registrationJson.addProperty("registrationID", registrationID);
        //Construction du String
        Gson gson = new GsonBuilder().create();
        String registrationMsg = gson.toJson(registrationJson);
        System.out.println("dmd serveur : " + registrationMsg + " fin");


        String answer = "";
        try {
            // Goes through the retrying, re-authenticating `getAnswer` rather than the raw
            // connection, so an expired session is renewed before the reply is read.
            answer = super.getAnswer(registrationMsg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return result;
        }
        // A null or empty reply leaves the result false without parsing.
        if(answer != null && !answer.isEmpty()) {
            System.out.println("Réponse serveur : " + answer + " fin");

            JsonElement jElement = new JsonParser().parse(answer);

            //récupère le boolean qui indique si l'enregistrement s'est bien passe
            JsonElement reg = jElement.getAsJsonObject().get("registration");
            // If the field is missing or is not a boolean, the method reports failure instead of
            // throwing.
            if (reg != null) {
                Boolean registrationDone = false;
                try {
                    registrationDone = reg.getAsBoolean();
                } catch (Exception e) {
                    System.err.println("Probleme request request : \n" + e.toString());
                    return result;
                }
                result = registrationDone;
            }
        }
        return result;
    }

    /**
     * Returns the server's integer "messageStatus", or 3 when there is no usable reply. Unlike the
     * boolean methods, it absorbs IOException itself.
     */
    public int newMessage(String receiver, int soundId, String textMessage) {
        //construction du json du message
        JsonObject messageJson = new JsonObject();
        // For example, a send at 14:30:05 local time in a UTC+2 zone is written as "…T12:30:05".
        String dateAsISO = df.format(new Date());

        messageJson.addProperty("receiver", receiver);
        messageJson.addProperty("soundID", soundId);
        messageJson.addProperty("sendDate", dateAsISO);
        messageJson.addProperty("txtMsg", textMessage);
        //Construction du String

        Gson gson = new GsonBuilder().create();
        String soundMsg = gson.toJson(messageJson);


        // If `getAnswer` throws IOException, `answer` keeps this empty value, so the status falls
        // through to 3.
        String answer = "";
        try {
            answer = super.getAnswer(soundMsg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return 3;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 3 is kept when the reply is empty, lacks "messageStatus", or holds a non-integer there.
        int status = 3;
        if(answer != null && !answer.isEmpty()) {
            System.out.println("Réponse serveur : " + answer + " fin");

            JsonElement jElement = new JsonParser().parse(answer);

            //récupère le statut d'envoi du message
            JsonElement messageStatus = jElement.getAsJsonObject().get("messageStatus");
            if (messageStatus != null){
                try{
                    status = messageStatus.getAsInt();
                }catch (Exception e){
                    System.err.println("Probleme request request : \n" + e.toString());
                }
            }
        }
        return status;
    }

    /**
     * Returns an empty mutable list on interruption, on IOException, or when no messages come
     * back, so callers never get null.
     */
    public List<MinionMessage> getUserMessages() {
        //construction du json de la requete
        JsonObject messageJson = new JsonObject();
        messageJson.addProperty("getMessages", true);
        //Construction du String
        Gson gson = new GsonBuilder().create();
        String getMessagesRequest = gson.toJson(messageJson);

        List<MinionMessage> messages = new ArrayList<>();

        System.out.println("dmd serveur : " + getMessagesRequest + " fin");

        String answer = "";
        try {
            answer = super.getAnswer(getMessagesRequest);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return messages;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A bare "{}" reply stands for no messages and is skipped, because only a JSON array can
        // be read into `MinionMessage[]`.
        if(answer != null && !answer.isEmpty() && !answer.equals("{}")) {

            System.out.println("Réponse serveur : " + answer + " fin");

            // Reuses the Gson built for the request to map each array element onto a
            // `MinionMessage`.
            MinionMessage[] results = gson.fromJson(answer, MinionMessage[].class);
            if (results != null) {
                // The array is copied into an ArrayList so that callers can add or remove entries.
                messages = new ArrayList<>(Arrays.asList(results));
            }
        }
        return messages;
    }

    /**
     * Same flow as `getUserMessages`, except the request names one user under
     * "getMessagesFromUser".
     */
    public List<MinionMessage> getMessagesFromUser(String user) {
        //construction du json de la requete
        JsonObject messageJson = new JsonObject();
        messageJson.addProperty("getMessagesFromUser", user);
        //Construction du String
        Gson gson = new GsonBuilder().create();
        String getMessagesRequest = gson.toJson(messageJson);

        List<MinionMessage> messages = new ArrayList<>();

        System.out.println("dmd serveur : " + getMessagesRequest + " fin");

        String answer = "";
        try {
            answer = super.getAnswer(getMessagesRequest);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return messages;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(answer != null && !answer.isEmpty() && !answer.equals("{}")) {

            System.out.println("Réponse serveur : " + answer + " fin");

            MinionMessage[] results = gson.fromJson(answer, MinionMessage[].class);
            if (results != null) {
                messages = new ArrayList<>(Arrays.asList(results));
            }
        }
        return messages;
    }

    /**
     * Returns the boolean "messageDeleted" from the reply. It is false for an empty reply, a
     * missing field or a non-boolean value, and IOException reaches the caller.
     */
    public boolean deleteMessageFromId(String msgID) throws IOException {
        boolean result = false ;
        //construction du json de suppression
        JsonObject deleteMessage = new JsonObject();
        deleteMessage.addProperty("deleteMessage", msgID);
        //Construction du String
        Gson gson = new GsonBuilder().create();
        String deleteMessageRequest = gson.toJson(deleteMessage);


        String answer = "";
        try {
            answer = super.getAnswer(deleteMessageRequest);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return result;
        }
        if(answer != null && !answer.isEmpty()) {
            System.out.println("Réponse serveur : " + answer + " fin");

            JsonElement jElement = new JsonParser().parse(answer);

            //récupère le boolean qui indique si le message a ete supprime
            JsonElement deletedBool = jElement.getAsJsonObject().get("messageDeleted");
            if (deletedBool != null) {
                Boolean deleted = false;
                try {
                    deleted = deletedBool.getAsBoolean();
                } catch (Exception e) {
                    System.err.println("Probleme request deleteMessageFromId : \n" + e.toString());
                    return result;
                }
                result = deleted;
            }
        }
        return result;
    }

    /**
     * Returns the boolean "messageReadOperation" from the reply, false otherwise. IOException
     * reaches the caller.
     */
    public boolean setMessageRead(String msgID) throws IOException {
        boolean result = false ;
        //construction du json de lecture
        JsonObject readMessage = new JsonObject();
        readMessage.addProperty("messageRead", msgID);
        //Construction du String
        Gson gson = new GsonBuilder().create();
        String readMessageRequest = gson.toJson(readMessage);


        String answer = "";
        try {
            answer = super.getAnswer(readMessageRequest);
        } catch (InterruptedException e) {
            // Here an interruption is only logged. `answer` stays empty, so the check below
            // returns false.
            e.printStackTrace();
        }
        if(answer != null && !answer.isEmpty()) {
            System.out.println("Réponse serveur : " + answer + " fin");

            JsonElement jElement = new JsonParser().parse(answer);

            //récupère le boolean qui indique si le message a ete marque comme lu
            JsonElement readOperationBool = jElement.getAsJsonObject().get("messageReadOperation");
            if (readOperationBool != null) {
                Boolean read = false;
                try {
                    read = readOperationBool.getAsBoolean();
                } catch (Exception e) {
                    System.err.println("Probleme request setMessageRead : \n" + e.toString());
                    return result;
                }
                result = read;
            }
        }
        return result;
    }
}
