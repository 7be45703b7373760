package com.norvavio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.norvavio.server.ReplacementServer;
import com.norvavio.service.treatment.MyUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the server replacement runs on the configured port for each test, and
 * no user is logged in or stored when a test starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ReplacementServer server;

    @Before
    public void startServer() throws IOException {
        server = ReplacementServer.start(port());
        MyUser.getInstance().setLogin(null);
        MyUser.getInstance().setPwd(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static int port() {
        return RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.server_port);
    }

    /** Runs the main looper until the condition holds, while the app's tasks work in the background. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the action while the server answers nothing (it answers under its own lock); fails if
     * the action meanwhile waits for a task's result, as a frozen screen would.
     */
    protected void withServerSilent(Runnable action) throws InterruptedException {
        Thread screen = Thread.currentThread();
        CountDownLatch silent = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean waited = new AtomicBoolean();
        new Thread(() -> {
            synchronized (server) {
                silent.countDown();
                try {
                    while (!done.await(10, TimeUnit.MILLISECONDS)) {
                        if (Arrays.stream(screen.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("get")
                                && frame.getClassName().equals(FutureTask.class.getName()))) {
                            waited.set(true);
                            return;
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        silent.await();
        try {
            action.run();
        } finally {
            done.countDown();
        }
        assertFalse("waited for the server", waited.get());
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent waitForStarted(Activity activity) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits until the tasks queued so far on the app's serial AsyncTask executor have run. */
    protected static void finishQueuedTasks() throws Exception {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute().get(10, TimeUnit.SECONDS);
    }

    /** Waits for the popup the activity shows (its dialog fragments' tag is "Tag") and returns its dialog. */
    protected static Dialog popup(Activity activity) {
        DialogFragment[] fragment = new DialogFragment[1];
        waitUntil(() -> (fragment[0] = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Tag")) != null
                && fragment[0].getDialog() != null);
        return fragment[0].getDialog();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Logs the app in as that user, as if the user had logged in earlier. */
    protected static void loggedInAs(String login, String pwd) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("login", login).putString("pwd", pwd).commit();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Another user's own connection to the server replacement. */
    protected class Peer implements AutoCloseable {
        private final String login;
        private final Socket socket;
        private final PrintWriter out;
        private final BufferedReader in;

        /** Signs up that user on a connection of its own. */
        protected Peer(String login, String pwd) throws IOException {
            this.login = login;
            socket = new Socket("127.0.0.1", port());
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            send("{\"loginCreation\":true,\"login\":\"" + login + "\",\"pwd\":\"" + pwd + "\"}");
        }

        protected String send(String request) throws IOException {
            out.println(request);
            return in.readLine();
        }

        /** The other user asks this one, who accepts: they are friends. */
        protected void befriend(Peer other) throws IOException {
            other.send("{\"addFriendRequest\":\"" + login + "\"}");
            send("{\"addContact\":\"" + other.login + "\"}");
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
