package com.norvavio.service;

import android.content.Context;

import com.norvavio.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The one connection to the server shared by the whole app: one JSON request a line out, one
 * answer a line back. Opened on first use and opened again after it drops. The server's host and
 * port are the server_host and server_port resources.
 */
public class MServerConnection {

    private static final int TIMEOUT_MS = 10000;

    private static MServerConnection instance;

    private final String host;
    private final int port;
    private Socket socket;
    private BufferedReader reader;
    private Writer writer;
    private volatile boolean inForeground;

    private MServerConnection(Context context) {
        host = context.getString(R.string.server_host);
        port = context.getResources().getInteger(R.integer.server_port);
    }

    public static synchronized MServerConnection getInstance(Context context) {
        if (instance == null) {
            instance = new MServerConnection(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Sends one request and waits for its answer. A connection found dropped is opened again once;
     * an unreachable server throws IOException.
     */
    public synchronized String sendMessageAndGetAnswer(String request) throws IOException, InterruptedException {
        while (true) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            boolean fresh = socket == null;
            try {
                if (fresh) {
                    open();
                }
                writer.write(request + "\n");
                writer.flush();
                String answer = reader.readLine();
                if (answer == null) {
                    throw new IOException("Connection closed by the server");
                }
                return answer;
            } catch (IOException e) {
                close();
                if (fresh) {
                    throw e;
                }
            }
        }
    }

    private void open() throws IOException {
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
        socket = null;
    }

    /**
     * Whether a screen of the app is showing; the push service posts notifications only when not.
     */
    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    public boolean isInForeground() {
        return inForeground;
    }
}
