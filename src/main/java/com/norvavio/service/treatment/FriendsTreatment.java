/*
 * Queries and changes the user's contacts and friend requests on the server, one JSON message per
 * method, through the getAnswer call inherited from LoginTreatment. Each method builds a
 * single-property JsonObject, serializes it with Gson, sends it, parses the reply as a JSON object
 * and reads one or a few keys. Fallbacks apply when the wait is interrupted, the reply is null or
 * empty, or the expected key is missing or holds the wrong type: list methods return an empty
 * list, boolean methods false and the int methods 4. Each method declares IOException and does not
 * catch it around the send.
 */
package com.norvavio.service.treatment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvavio.model.Contact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cette classe va communiquer avec le serveur pour récupérer la liste de contact
 * Ou ajouter un contact
 */
public class FriendsTreatment extends LoginTreatment {

    public FriendsTreatment(Context context) {
        super(context);
    }

    /**
     * Sends {"getContacts":true} and turns the reply's "contacts" array into Contact objects with
     * Gson. For example, a reply {"contacts":[{...},{...}]} yields a two-element list, while a
     * reply with no "contacts" key yields an empty one.
     */
    public List<Contact> getFriends() throws IOException {
        List<Contact> resultList = new ArrayList<Contact>();

        JsonObject contactsRequest = new JsonObject();
        contactsRequest.addProperty("getContacts", true);

        // One Gson instance both serializes the request and, below, deserializes the contact
        // array.
        Gson gson = new GsonBuilder().create();
        String contactsMsg = gson.toJson(contactsRequest);

        String answer;
        try {
            // An interrupted wait gives up and returns the still empty list.
            answer = super.getAnswer(contactsMsg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return resultList;
        }

        Contact[] contacts;
        if(answer != null && !answer.isEmpty()) {
            // The whole reply is printed to standard output before parsing; every method in this
            // class does the same.
            System.out.println("Réponse serveur : " + answer + " fin");

            //Convert JSON string in JSON object
            JsonElement jElement = new JsonParser().parse(answer);
            //Get the content response by the key
            JsonElement contactsJson = jElement.getAsJsonObject().get("contacts");

            if(contactsJson != null) {
                try {
                    // A value that is not an array, or elements that do not match Contact's
                    // fields, throws here; the error is logged and the empty list returned.
                    contacts = gson.fromJson(contactsJson, Contact[].class);
                } catch( Exception e) {
                    System.err.println("Probleme request getContacts : \n" + e.toString());
                    return resultList;
                }
            } else {
                return resultList;
            }

            // A "contacts" value of JSON null makes Gson return null, which leaves the empty list.
            if (contacts != null) {
                // Arrays.asList gives a fixed-size list backed by the array, so on success callers
                // cannot add or remove elements, whereas each fallback returns a growable
                // ArrayList.
                resultList = Arrays.asList(contacts);
            }
        }
        return resultList;
    }

    // Returns 0 when added, the server's error number on refusal, or 4 on an unknown error
    public int addContact(String contactToAdd) throws IOException {
        int addedSuccessfully;

        JsonObject contactsRequest = new JsonObject();
        // The reply is read from three keys: "contactAdded", "contact" and "errorNumber".
        contactsRequest.addProperty("addContact", contactToAdd);

        Gson gson = new GsonBuilder().create();
        String contactsMsg = gson.toJson(contactsRequest);

        String answer;
        try {
            answer = super.getAnswer(contactsMsg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted wait counts as an unknown error.
            return 4;
        }

        if(answer != null && !answer.isEmpty()) {
            System.out.println("Réponse serveur : " + answer + " fin");

            //Convert JSON string in JSON object
            JsonElement jElement = new JsonParser().parse(answer);

            JsonObject jObject = jElement.getAsJsonObject();
            JsonElement contactsAdded = jObject.get("contactAdded");
            if (contactsAdded != null) {
                try {
                    boolean result = contactsAdded.getAsBoolean();
                    // Success needs "contactAdded" true plus a "contact" key, whose value is not
                    // read; true without "contact" gives 4. For example,
                    // {"contactAdded":false,"errorNumber":2} returns 2, and {"contactAdded":false}
                    // returns 4.
                    if (result) {
                        JsonElement contact = jObject.get("contact");
                        if (contact != null) {
                            addedSuccessfully = 0;
                        } else {
                            addedSuccessfully = 4;
                        }
                    } else {
                        JsonElement errorNumber = jObject.get("errorNumber");
                        if (errorNumber != null) {
                            addedSuccessfully = errorNumber.getAsInt();
                        } else {
                            addedSuccessfully = 4;
                        }
                    }
                } catch( Exception e) {
                    System.err.println("Probleme request getContacts : \n" + e.toString());
                    addedSuccessfully = 4;
                }
            } else {
                addedSuccessfully = 4;
            }


        } else {
            addedSuccessfully = 4;
        }
        return addedSuccessfully;
    }

    /**
     * Sends {"deleteContact": name} and returns true only if the reply's "contactDeleted" reads as
     * boolean true. An interrupted wait, an empty reply, a missing key or a non-boolean value
     * leaves false.
     */
    public boolean deleteContact(String contactToDelete) throws IOException {

        boolean isContactDeleted = false;

        JsonObject contactsRequest = new JsonObject();
        contactsRequest.addProperty("deleteContact", contactToDelete);

        Gson gson = new GsonBuilder().create();
        String contactsMsg = gson.toJson(contactsRequest);

        String answer;
        try {
            answer = super.getAnswer(contactsMsg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return isContactDeleted;
        }

        // A null or empty reply skips parsing and returns false.
        if(answer != null && !answer.isEmpty()) {
            System.out.println("Réponse serveur : " + answer + " fin");

            //Convert JSON string in JSON object
            JsonElement jElement = new JsonParser().parse(answer);

            JsonElement contactDeleted = jElement.getAsJsonObject().get("contactDeleted");
            if (contactDeleted!= null) {
                try{
                    // A failure to read the flag is logged, and the method still returns false.
                    isContactDeleted = contactDeleted.getAsBoolean();
                } catch( Exception e) {
                    System.err.println("Probleme request deleteContact : \n" + e.toString());
                }
            }
            }
        return isContactDeleted;
    }

    /**
     * Same flow as getFriends, with request key "getWaitingRequest" and reply key
     * "waitingContacts". Success gives a fixed-size list over the parsed array, and any fallback
     * gives an empty ArrayList.
     */
    public List<Contact> getWaitingRequest() throws IOException {
        List<Contact> resultList = new ArrayList<Contact>();

        JsonObject contactsRequest = new JsonObject();
        contactsRequest.addProperty("getWaitingRequest", true);

        Gson gson = new GsonBuilder().create();
        String contactsMsg = gson.toJson(contactsRequest);

        String answer;
        try {
            answer = super.getAnswer(contactsMsg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return resultList;
        }

        Contact[] contacts;
        if(answer != null && !answer.isEmpty()) {
            System.out.println("Réponse serveur : " + answer + " fin");

            //Convert JSON string in JSON object
            JsonElement jElement = new JsonParser().parse(answer);
            //Get the content response by the key
            JsonElement contactsJson = jElement.getAsJsonObject().get("waitingContacts");

            if(contactsJson != null) {
                try {
                    contacts = gson.fromJson(contactsJson, Contact[].class);
                } catch( Exception e) {
                    System.err.println("Probleme request getWaitingRequest : \n" + e.toString());
                    return resultList;
                }
            } else {
                return resultList;
            }

            if (contacts != null) {
                resultList = Arrays.asList(contacts);
            }
        }
        return resultList;
    }

    /**
     * Same flow as getFriends, with request key "getAskingRequest" and reply key
     * "myAskingContacts", including the empty-list fallbacks and the fixed-size result on success.
     */
    public List<Contact> getMyAskingRequestForFriend() throws IOException {
        List<Contact> resultList = new ArrayList<Contact>();

        JsonObject contactsRequest = new JsonObject();
        contactsRequest.addProperty("getAskingRequest", true);

        Gson gson = new GsonBuilder().create();
        String contactsMsg = gson.toJson(contactsRequest);

        String answer;
        try {
            answer = super.getAnswer(contactsMsg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return resultList;
        }

        Contact[] contacts;
        if(answer != null && !answer.isEmpty()) {
            System.out.println("Réponse serveur : " + answer + " fin");

            //Convert JSON string in JSON object
            JsonElement jElement = new JsonParser().parse(answer);
            //Get the content response by the key
            JsonElement contactsJson = jElement.getAsJsonObject().get("myAskingContacts");

            if(contactsJson != null) {
                try {
                    contacts = gson.fromJson(contactsJson, Contact[].class);
                } catch( Exception e) {
                    System.err.println("Probleme request getMyAskingRequestForFriend : \n" + e.toString());
                    return resultList;
                }
            } else {
                return resultList;
            }

            if (contacts != null) {
                resultList = Arrays.asList(contacts);
            }
        }
        return resultList;
    }

    // Returns 0 when the request is added, the server's error number on refusal, or 4 on an unknown error
    public int addFriendRequest(String contactToAdd) throws IOException {
        // Built like addContact with the same codes, but the reply keys differ. "FriendRequestAdd"
        // true plus a "friendAsking" key gives 0, and false plus "errorNumber" returns that
        // number, so {"FriendRequestAdd":false,"errorNumber":3} returns 3.
        int addedSuccessfully;

        JsonObject contactsRequest = new JsonObject();
        contactsRequest.addProperty("addFriendRequest", contactToAdd);

        Gson gson = new GsonBuilder().create();
        String contactsMsg = gson.toJson(contactsRequest);

        String answer;
        try {
            answer = super.getAnswer(contactsMsg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Interruption is reported as the unknown-error code 4.
            return 4;
        }

        if(answer != null && !answer.isEmpty()) {
            System.out.println("Réponse serveur : " + answer + " fin");

            //Convert JSON string in JSON object
            JsonElement jElement = new JsonParser().parse(answer);

            JsonObject jObject = jElement.getAsJsonObject();
            JsonElement contactsAdded = jObject.get("FriendRequestAdd");
            if (contactsAdded != null) {
                try {
                    boolean result = contactsAdded.getAsBoolean();
                    if (result) {
                        JsonElement contact = jObject.get("friendAsking");
                        if (contact != null) {
                            addedSuccessfully = 0;
                        } else {
                            addedSuccessfully = 4;
                        }
                    } else {
                        JsonElement errorNumber = jObject.get("errorNumber");
                        if (errorNumber != null) {
                            addedSuccessfully = errorNumber.getAsInt();
                        } else {
                            addedSuccessfully = 4;
                        }
                    }
                } catch( Exception e) {
                    // A non-boolean "FriendRequestAdd" or a non-integer "errorNumber" is logged
                    // and gives 4.
                    System.err.println("Probleme request addFriendRequest : \n" + e.toString());
                    addedSuccessfully = 4;
                }
            } else {
                // Without "FriendRequestAdd", only the presence of "friendRequestAdded" is
                // checked. Any value there, even false, gives 0, so {"friendRequestAdded":false}
                // returns 0; with neither key the result is 4.
                JsonElement success = jObject.get("friendRequestAdded");
                if (success != null) {
                    addedSuccessfully = 0;
                } else {
                    addedSuccessfully = 4;
                }
            }
        } else {
            addedSuccessfully = 4;
        }
        return addedSuccessfully;
    }

    /**
     * Sends {"refuseContact": name} and returns true only if the reply's "contactRefused" reads as
     * boolean true. An interruption, an empty reply, a missing key or a non-boolean value leaves
     * false.
     */
    public boolean refuseContact(String contactToRefuse) throws IOException {

        boolean isContactRefused = false;

        JsonObject contactsRequest = new JsonObject();
        contactsRequest.addProperty("refuseContact", contactToRefuse);

        Gson gson = new GsonBuilder().create();
        String contactsMsg = gson.toJson(contactsRequest);

        String answer;
        try {
            answer = super.getAnswer(contactsMsg);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return isContactRefused;
        }

        if(answer != null && !answer.isEmpty()) {
            System.out.println("Réponse serveur : " + answer + " fin");

            //Convert JSON string in JSON object
            JsonElement jElement = new JsonParser().parse(answer);

            JsonElement contactRefused = jElement.getAsJsonObject().get("contactRefused");
            if (contactRefused!= null) {
                try{
                    // A value that is not a boolean is logged and leaves false.
                    isContactRefused = contactRefused.getAsBoolean();
                } catch( Exception e) {
                    System.err.println("Probleme request deleteContact : \n" + e.toString());
                }
            }
        }
        return isContactRefused;
    }

}
