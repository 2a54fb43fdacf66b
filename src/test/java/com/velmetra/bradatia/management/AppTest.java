/*
 * Gives app tests a real backend process and helpers that drive screens as a user would. Before
 * each test the backend is started if needed and reset to its seed. After each test the listed
 * singletons and the auth token are cleared, so the next test builds fresh app state. Helpers open
 * activities, type, tap, sign in, and wait on the main looper until background work has posted its
 * result; state lets a test assert on what the backend holds.
 */
package com.velmetra.bradatia.management;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.core.network.ws.AbstractService;
import com.velmetra.bradatia.management.services.TerminalSessionKeeperService;
import com.velmetra.bradatia.management.ui.activity.LoginPasswordActivity;
import com.velmetra.bradatia.management.ui.controls.DTPButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run the app against the stand-in backend (stubs/backend): the backend
 * runs as one process for the whole test run on the port of the bradatia.backend.url setting
 * that the build passes, and each test starts from its seed. The app's singletons outlive a
 * Robolectric test, so they are dropped after each one.
 */
public abstract class AppTest {

    /**
     * Each class named here must have a static field called _instance. A missing class or field
     * makes Class.forName or getDeclaredField throw in dropSingletons, which fails the test.
     */
    private static final String[] SINGLETONS = {
            "com.core.storage.shared.SharedPrefsBase", "com.core.storage.shared.SharedPrefsStorage",
            "com.core.storage.database.DAO", "com.core.storage.database.DatabaseProvider",
            "com.core.network.ws.APIImpl", "com.core.network.ws.ShellRESTServiceImpl",
            "com.core.network.ws.HttpClientProvider", "com.velmetra.bradatia.management.ui.TabState",
            "com.velmetra.bradatia.management.utils.FirebaseHandler",
            "com.velmetra.bradatia.management.terminal.notifications.TerminalSessionNotificationHandler"};

    /**
     * Static, so one process serves every test class in the JVM; it stays null until startBackend
     * first runs.
     */
    private static Process backend;

    protected static String backendUrl() {
        return AbstractService.getBackendUrlSetting();
    }

    @Before
    public void startBackendFromItsSeed() throws Exception {
        startBackend();
        // The reset runs before every test, so no test sees data that another one changed. Its
        // response code is not checked.
        post("_reset", "{}");
    }

    /** Starts the backend once per JVM (a test class may need it before its app starts). */
    protected static void startBackend() throws Exception {
        if (backend == null) {
            // The port comes from the configured backend URL, so the app and the process agree on
            // it. E.g. a URL on port 8080 starts the script with --port 8080.
            int port = new URL(backendUrl()).getPort();
            backend = new ProcessBuilder("python3", new File("stubs/backend/backend.py").getPath(), "--port", String.valueOf(port))
                    .redirectErrorStream(true).start();
            // The hook kills the process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(backend.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // Blocks until the script prints a line starting with LISTENING, so no request arrives
            // before it accepts connections. If the process ends first, readLine returns null and
            // the loop stops.
            while ((line = out.readLine()) != null && !line.startsWith("LISTENING")) {
            }
            // Keeps reading and discarding the output, so the process never stalls on a full pipe.
            new Thread(() -> out.lines().forEach(l -> { })).start();
        }
    }

    @After
    public void dropSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("_instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The token is a separate static, so it is cleared here as well.
        com.core.storage.shared.SharedPrefsBase.AUTH_TOKEN = null;
    }

    /** Sends a request to the backend as a test's own control, e.g. the seed reset. */
    protected static int post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backendUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Asking for the response code sends the written body and waits for the answer.
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    /**
     * Runs the main looper until the condition holds: background tasks post their results there.
     * Its clock goes on as time passes, so that the display's frames (layout) come as they do.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 15000);
    }

    /** As waitFor, giving up after the milliseconds given. */
    protected static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // idleFor advances the looper's clock by 20 ms and runs whatever became due, so both
            // posted results and delayed frames get handled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The timeout is checked after the condition, so the condition always gets at least
            // one look. On timeout the assert throws AssertionError with the message "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for the activity to start another and returns the intent. */
    protected static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it found. getNextStartedActivity removes it
        // from the shadow's queue, so each intent is returned only once.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity of the intent as Android does. */
    protected static <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        // setup runs the activity through create, start and resume, so its views exist when it
        // returns.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    protected static void type(Activity activity, int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }

    /** Taps the view; the app's DTPButton takes its taps on its inner card. */
    protected static void tap(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        (view instanceof DTPButton ? ((DTPButton) view).getCardContentView() : view).performClick();
    }

    /** Signs in as the seed's demo user; returns the device list's intent. */
    protected static Intent signIn() throws Exception {
        return signIn("demo@example.com");
    }

    /** Signs in on the password step, as a user does; returns the device list's intent. */
    protected static Intent signIn(String email) throws Exception {
        LoginPasswordActivity step = open(LoginPasswordActivity.class,
                new Intent().putExtra(LoginPasswordActivity.EXTRA_EMAIL, email));
        // Fills the step's usernameView field with the seed password and taps next; the next
        // started intent is the result.
        type(step, R.id.usernameView, "secret123");
        step.findViewById(R.id.nextButton).performClick();
        return nextStarted(step);
    }

    /** The host's part of binding the terminal session service: the service as Android creates it. */
    protected static void bindSessionService() {
        // Creates the service through Robolectric and registers its binder for that component, so
        // when the app binds to it the shadow hands back this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), TerminalSessionKeeperService.class),
                Robolectric.buildService(TerminalSessionKeeperService.class).create().get().onBind(new Intent()));
    }

    /** The backend's whole state, as its /_state shows it. */
    protected static JSONObject state() throws Exception {
        try (InputStream in = new URL(backendUrl() + "_state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
