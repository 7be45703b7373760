/*
 * Replacement for the app's server, which cannot be had here. It speaks the same line protocol
 * (one JSON request per line in, one answer line out, UTF-8) and does the real work in memory:
 * accounts, friend requests, friendships, avatars and messages live as long as the process.
 *
 * Run it alone (Gson on the class path), giving the port to listen on:
 *   javac -cp gson.jar -d /tmp/server stubs/com/norvavio/server/ReplacementServer.java
 *   java -cp gson.jar:/tmp/server com.norvavio.server.ReplacementServer 8080
 * Tests can use ReplacementServer.start(port) and stop() in-process instead.
 */
package com.norvavio.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps all accounts and messages in memory and serves each connection on its own thread.
 * acceptLoop starts a thread running serve for each client. serve reads one line at a time and
 * hands it to answer, which parses the line, picks a kind and, under the server's lock, handles
 * login and creation itself or passes the request to handle. The one-element user array is the
 * only session state, and it lives as long as one connection.
 */
public class ReplacementServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * The STRICT resolver rejects a day that does not exist in its month instead of moving it to
     * the month's last day; STRICT needs the proleptic year uuuu, since yyyy has no era to resolve
     * against.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);
    // The first key of this list found in a request decides its kind.
    private static final String[] KINDS = {"loginCreation", "login", "logoutask", "getContacts",
            "getAskingRequest", "getWaitingRequest", "addFriendRequest", "addContact", "refuseContact",
            "deleteContact", "getAvatar", "setAvatar", "registrationID", "receiver", "soundID",
            "getMessagesFromUser", "getMessages", "deleteMessage", "messageRead"};

    /**
     * For any two users a and b, a.asked contains b exactly when b.askedBy contains a.
     * addFriendRequest, addContact and refuseContact each change both sides together. The TreeSets
     * make contact lists come out in alphabetical order.
     */
    private static class Account {
        final String pwd;
        String avatar = "Normal";
        String registrationId;
        final Set<String> friends = new TreeSet<>();
        final Set<String> asked = new TreeSet<>();    // requests this user sent
        final Set<String> askedBy = new TreeSet<>();  // requests sent to this user

        Account(String pwd) {
            this.pwd = pwd;
        }
    }

    /**
     * Dates are whole seconds, from a parsed sendDate or from the trimmed current time.
     */
    private record Message(long id, String sender, String receiver, int sound, LocalDateTime date, String txt) {
    }

    // All state below is guarded by "this".
    private final Map<String, Account> accounts = new HashMap<>();
    /**
     * Held in insertion order; receivedMessages sorts a copy.
     */
    private final List<Message> messages = new ArrayList<>();
    private final Set<Long> readMessages = new HashSet<>();
    /**
     * Increased on every stored message and never reused, even after a delete, so ids are unique.
     */
    private long nextMessageId = 1;

    private final ServerSocket serverSocket;
    /**
     * clients and stopped are read and written under the lock of clients, which is separate from
     * the lock on this.
     */
    private final Set<Socket> clients = new HashSet<>();
    private boolean stopped;
    private Thread acceptThread;

    private ReplacementServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /**
     * Joining the daemon accept thread keeps the JVM running; with port 0 the system picks a free
     * port, which the printed getLocalPort shows.
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        ReplacementServer server = start(port);
        System.out.println("ReplacementServer listening on port " + server.serverSocket.getLocalPort());
        server.acceptThread.join();
    }

    public static ReplacementServer start(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        // Set before bind so that a port just released by stop can be bound again at once.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        ReplacementServer server = new ReplacementServer(socket);
        server.acceptThread = new Thread(server::acceptLoop, "ReplacementServer-accept");
        // A daemon thread, so a test JVM can exit without calling stop.
        server.acceptThread.setDaemon(true);
        server.acceptThread.start();
        return server;
    }

    /**
     * Closing the server socket makes accept throw, which ends acceptLoop. Closing each client
     * makes its readLine throw, which ends serve. stopped covers a client accepted just as the
     * socket closes.
     */
    public void stop() {
        synchronized (clients) {
            stopped = true;
            closeQuietly(serverSocket);
            for (Socket client : clients) {
                closeQuietly(client);
            }
            clients.clear();
        }
        try {
            acceptThread.join();  // the port is free once accept has returned
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Any IOException, including the one accept throws after stop closes the socket, ends the
     * loop.
     */
    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                synchronized (clients) {
                    if (stopped) {
                        closeQuietly(client);
                        return;
                    }
                    clients.add(client);
                }
                Thread thread = new Thread(() -> serve(client), "ReplacementServer-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        // A one-element array, so answer can log this connection in or out.
        String[] user = {null};  // the login this connection is logged in as, or null
        try (BufferedReader in = new BufferedReader(
                     new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new BufferedWriter(
                     new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String answer;
                try {
                    // A request that throws while being handled gets the line error, and the
                    // connection stays open for further requests.
                    answer = answer(line, user);
                } catch (RuntimeException e) {
                    answer = "error";
                }
                out.write(answer);
                out.write('\n');
                // Each request line gets exactly one answer line, flushed at once, so a client can
                // wait for its answer before sending the next request.
                out.flush();
            }
        } catch (IOException e) {
            // the connection dropped; nothing to do
        } finally {
            synchronized (clients) {
                clients.remove(client);
            }
            closeQuietly(client);
        }
    }

    private String answer(String line, String[] user) {
        JsonElement element;
        try {
            JsonReader reader = new JsonReader(new StringReader(line));
            element = GSON.getAdapter(JsonElement.class).read(reader);
            // Anything after the first JSON value fails the request; for example, {} {} gives
            // error.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                return "error";
            }
        } catch (IOException | RuntimeException e) {
            return "error";
        }
        if (!element.isJsonObject()) {
            return "error";
        }
        JsonObject request = element.getAsJsonObject();
        String kind = null;
        // KINDS order matters: a creation request also carries a login key, and
        // getMessagesFromUser must be checked before getMessages. For example,
        // {"loginCreation":true,"login":"a","pwd":"b"} is a creation request.
        for (String key : KINDS) {
            if (request.has(key)) {
                kind = key;
                break;
            }
        }
        if (kind == null) {
            return "error";
        }
        JsonObject reply = new JsonObject();
        // The whole dispatch runs under one lock, so no request sees another request's changes
        // half done.
        synchronized (this) {
            if (kind.equals("loginCreation")) {
                reply = createAccount(request, user);
            } else if (kind.equals("login")) {
                Account account = accounts.get(str(request, "login"));
                boolean ok = account != null && account.pwd.equals(str(request, "pwd"));
                // A failed login also clears a login held earlier on this connection.
                user[0] = ok ? str(request, "login") : null;
                reply.addProperty("logged", ok);
            } else if (user[0] == null) {
                reply.addProperty("otherRequestWithoutLogged", true);
            } else {
                return GSON.toJson(handle(kind, request, user));
            }
        }
        return GSON.toJson(reply);
    }

    private JsonObject createAccount(JsonObject request, String[] user) {
        JsonObject reply = new JsonObject();
        String login = str(request, "login");
        String pwd = str(request, "pwd");
        // The first problem found decides the error: a blank login gives 3, then a blank password
        // gives 2, then a login already taken gives 1. For example, login "  " with password ""
        // gives 3. Logins are not trimmed.
        int errorType = blank(login) ? 3 : blank(pwd) ? 2 : accounts.containsKey(login) ? 1 : 0;
        reply.addProperty("loginCreated", errorType == 0);
        if (errorType == 0) {
            accounts.put(login, new Account(pwd));
            // A new account also logs this connection in.
            user[0] = login;
        } else {
            reply.addProperty("errorType", errorType);
        }
        return reply;
    }

    // Requests of a logged-in connection; called with the lock held.
    private JsonElement handle(String kind, JsonObject request, String[] user) {
        String me = user[0];
        // Accounts are never removed, and user[0] is only set to an existing login, so mine is not
        // null here.
        Account mine = accounts.get(me);
        // arg is the value of the request's own kind key, read as a string; other is null when arg
        // is absent, not a primitive, or an unknown login.
        String arg = str(request, kind);
        Account other = arg == null ? null : accounts.get(arg);
        JsonObject reply = new JsonObject();
        switch (kind) {
            case "logoutask" -> {
                user[0] = null;
                reply.addProperty("loggedOut", true);
            }
            case "getContacts" -> reply.add("contacts", contacts(mine.friends));
            case "getAskingRequest" -> reply.add("myAskingContacts", contacts(mine.asked));
            case "getWaitingRequest" -> reply.add("waitingContacts", contacts(mine.askedBy));
            case "addFriendRequest" -> {
                // The errors are 1 for an unknown user, 2 for asking oneself, and 3 when the two
                // are already friends or a request is pending in either direction. For example,
                // alice asking bob after bob has asked alice gives 3.
                int error = other == null ? 1 : arg.equals(me) ? 2
                        : mine.friends.contains(arg) || mine.asked.contains(arg) || mine.askedBy.contains(arg) ? 3 : 0;
                reply.addProperty("FriendRequestAdd", error == 0);
                if (error == 0) {
                    mine.asked.add(arg);
                    other.askedBy.add(me);
                    reply.add("friendAsking", contact(arg));
                } else {
                    reply.addProperty("errorNumber", error);
                }
            }
            case "addContact" -> {
                // Only a request sent to this user can be accepted; it becomes a friendship on
                // both sides.
                int error = other == null ? 1 : !mine.askedBy.contains(arg) ? 2 : 0;
                reply.addProperty("contactAdded", error == 0);
                if (error == 0) {
                    mine.askedBy.remove(arg);
                    other.asked.remove(me);
                    mine.friends.add(arg);
                    other.friends.add(me);
                    reply.add("contact", contact(arg));
                } else {
                    reply.addProperty("errorNumber", error);
                }
            }
            // The non-short-circuit & removes both sides even when the first removal finds
            // nothing; the answer is true only when both sets held the entry.
            case "refuseContact" -> reply.addProperty("contactRefused",
                    other != null && (mine.askedBy.remove(arg) & other.asked.remove(me)));
            case "deleteContact" -> reply.addProperty("contactDeleted",
                    other != null && (mine.friends.remove(arg) & other.friends.remove(me)));
            // Always this user's own avatar, which starts as Normal; arg is not used.
            case "getAvatar" -> reply.addProperty("avatar", mine.avatar);
            case "setAvatar" -> {
                if (!blank(arg)) {
                    mine.avatar = arg;
                }
                reply.addProperty("setAvatar", !blank(arg));
            }
            case "registrationID" -> {
                if (!blank(arg)) {
                    mine.registrationId = arg;
                }
                reply.addProperty("registration", !blank(arg));
            }
            // Either key makes the request a send. The status is 0 when the message is stored, 1
            // when the receiver is not a friend, 2 when the sound is out of range, and 3 when the
            // request is malformed.
            case "receiver", "soundID" -> reply.addProperty("messageStatus", sendMessage(request, me));
            case "getMessages" -> {
                // The message kinds answer with a bare JSON array instead of an object.
                return receivedMessages(me, null);
            }
            case "getMessagesFromUser" -> {
                return arg == null ? new JsonArray() : receivedMessages(me, arg);
            }
            default -> {  // deleteMessage or messageRead
                Message message = null;
                for (Message m : messages) {
                    // Ids are compared as strings, so "5" and 5 both match message 5, but "05" or
                    // 5.0 do not. Only the receiver can delete a message or mark it read.
                    if (m.receiver().equals(me) && String.valueOf(m.id()).equals(arg)) {
                        message = m;
                    }
                }
                if (message != null && kind.equals("deleteMessage")) {
                    messages.remove(message);
                    // Deleting also drops the message's read mark.
                    readMessages.remove(message.id());
                } else if (message != null) {
                    readMessages.add(message.id());
                }
                reply.addProperty(kind.equals("deleteMessage") ? "messageDeleted" : "messageReadOperation",
                        message != null);
            }
        }
        return reply;
    }

    private int sendMessage(JsonObject request, String me) {
        String receiver = str(request, "receiver");
        JsonElement soundElement = request.get("soundID");
        // A missing receiver, a missing sound, or a sound that is an object or array is malformed.
        if (receiver == null || soundElement == null || !soundElement.isJsonPrimitive()) {
            return 3;
        }
        BigDecimal sound;
        try {
            // A string such as "3" is parsed as a number; a boolean or non-numeric string throws
            // and gives 3.
            sound = soundElement.getAsBigDecimal();
        } catch (RuntimeException e) {
            return 3;
        }
        // A zero fraction is allowed: 3.0 strips to scale 0 and is stored as 3, while 3.5 keeps
        // scale 1 and gives 3.
        if (sound.stripTrailingZeros().scale() > 0) {
            return 3;
        }
        // The friendship is checked before the sound's range, so a non-friend with sound 11 gets
        // 1, not 2.
        if (!accounts.get(me).friends.contains(receiver)) {  // unknown users are nobody's friends
            return 1;
        }
        // Sounds 0 through 10 inclusive are accepted; 11 or -1 gives 2. Because the range is
        // checked first, intValue below cannot overflow.
        if (sound.signum() < 0 || sound.compareTo(BigDecimal.TEN) > 0) {
            return 2;
        }
        LocalDateTime date;
        try {
            date = LocalDateTime.parse(str(request, "sendDate"), DATE);
        } catch (DateTimeParseException | NullPointerException e) {
            // A missing sendDate makes parse throw NullPointerException, and a malformed one
            // throws a parse error. Either way the current UTC time, cut to whole seconds, is used
            // instead.
            date = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
        }
        String txt = str(request, "txtMsg");
        messages.add(new Message(nextMessageId++, me, receiver, sound.intValue(), date, txt == null ? "" : txt));
        return 0;
    }

    private JsonArray receivedMessages(String me, String fromSender) {
        List<Message> found = new ArrayList<>();
        for (Message m : messages) {
            if (m.receiver().equals(me) && (fromSender == null || m.sender().equals(fromSender))) {
                found.add(m);
            }
        }
        // Newest date first, because reversed applies to the whole comparator. Messages with the
        // same date then come in descending id; for example, ids 4 and 7 give 7 first.
        found.sort(Comparator.comparing(Message::date).thenComparingLong(Message::id).reversed());
        JsonArray array = new JsonArray();
        for (Message m : found) {
            JsonObject json = new JsonObject();
            // msgID and soundID are sent as strings; read comes from readMessages.
            json.addProperty("msgID", String.valueOf(m.id()));
            json.addProperty("sender", m.sender());
            json.addProperty("receiver", m.receiver());
            json.addProperty("soundID", String.valueOf(m.sound()));
            json.addProperty("date", DATE.format(m.date()));
            json.addProperty("txtMsg", m.txt());
            json.addProperty("read", readMessages.contains(m.id()));
            array.add(json);
        }
        return array;
    }

    private JsonArray contacts(Set<String> logins) {
        JsonArray array = new JsonArray();
        for (String login : logins) {
            array.add(contact(login));
        }
        return array;
    }

    private JsonObject contact(String login) {
        JsonObject json = new JsonObject();
        json.addProperty("login", login);
        // Every login in a friend or request set belongs to an existing account, so get finds it.
        json.addProperty("avatar", accounts.get(login).avatar);
        return json;
    }

    // The value of key as a string when it is a JSON string, number or boolean; else null.
    private static String str(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static boolean blank(String s) {
        // True for null, empty, or whitespace-only text.
        return s == null || s.isBlank();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
