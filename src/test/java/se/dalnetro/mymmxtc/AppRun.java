package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.linphone.core.RemoteEnd;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.asynctask.AsyncTaskExecutor;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.activity.SplashScreenActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;
import userinterface.UserInterfaceServer;

/**
 * Runs the app as its host does: the launcher first, each started activity built in turn, the main
 * looper and the engine's iterate driven until what a user waits for shows. The server stand-in runs
 * on loopback for the whole test JVM. The app keeps its state in statics, which a new Android process
 * would start empty; they are set back before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    protected static UserInterfaceServer server;
    protected static int port;
    private static final List<Activity> opened = new ArrayList<>();

    @Before
    public void startServerAndResetApp() throws Exception {
        if (server == null) {
            server = new UserInterfaceServer();
            port = server.start(0);
        }
        resetStatics();
        network("internet");
    }

    /** Android destroys the screens of an ended process; Robolectric leaves them, timers running. */
    @After
    public void stopApp() {
        for (Activity activity : opened) {
            if (!activity.isDestroyed()) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
            }
        }
        opened.clear();
        Core core = Core.getInstance();
        if (core != null && core.getLinphoneManager() != null) {
            core.getLinphoneManager().stop();
        }
        // Work the app handed to other threads ends within this test, not in the next one.
        ThreadPoolExecutor[] pools = {(ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR,
                ReflectionHelpers.getStaticField(AsyncTaskExecutor.class, "concurrentExecutor")};
        int[] quiet = {0}; // a pool's count misses a task between its queue and its thread: look twice
        waitFor("the app's background tasks", () -> (Arrays.stream(pools).allMatch(pool -> pool.getActiveCount() == 0
                && pool.getQueue().isEmpty()) && shadowOf(Looper.getMainLooper()).isIdle() ? ++quiet[0] : (quiet[0] = 0)) > 1);
    }

    private static void resetStatics() throws Exception {
        Object[][] statics = {
                {"base.myMMXtcApplication", "initCalled", false}, {"base.myMMXtcApplication", "exitCalled", false},
                {"base.myMMXtcApplication", "isExiting", false}, {"base.myMMXtcApplication", "canExit", true},
                {"base.Core", "instance", null}, {"base.Core", "exited", false},
                {"base.CoreService", "instance", null}, {"base.CallHistory", "callLog", null},
                {"base.CallHistory", "previousCallLog", null}, {"activity.IncomingCallActivity", "aborted", false},
                {"tabview.TabHistoryManager", "history", null}, {"tabview.TabHistoryManager", "subTabHistory", null},
                {"base.MmxNotificationBrodcastReceiver", "INSTANCE", null},
                {"androidwear.AndroidWearInterface", "apiClient", null}};
        for (Object[] s : statics) {
            Field f = Class.forName("se.dalnetro.mymmxtc." + s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            f.set(null, s[2]);
        }
        for (String name : new String[] {"base.Preferences.values", "base.ImageList.cache", "base.EventManager.listeners"}) {
            int dot = name.lastIndexOf('.');
            Field f = Class.forName("se.dalnetro.mymmxtc." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            f.setAccessible(true);
            Object value = f.get(null);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                ((List<?>) value).clear();
            }
        }
    }

    /** Idles the main looper and lets the app's own threads work until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The intent with which the app last started the activity. */
    protected static Intent started(Class<? extends Activity> expected) {
        Intent[] intent = new Intent[1];
        waitFor(expected.getSimpleName() + " to start", () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(expected.getName())) {
                    intent[0] = i;
                }
            }
            return intent[0] != null;
        });
        return intent[0];
    }

    /** Builds the activity that the app started last, with the intent it was started with. */
    protected static <T extends Activity> T next(Class<T> expected) {
        T activity = Robolectric.buildActivity(expected, started(expected)).setup().get();
        opened.add(activity);
        return activity;
    }

    /**
     * The launcher, then what the platform does next: it creates the service that the app started,
     * and hands the app's new receiver the connectivity broadcast that it keeps.
     */
    protected static Activity launch() {
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        opened.add(activity);
        Robolectric.buildService(CoreService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The phone joins the named mobile network (a phone's has a name, its APN), or loses it (null). */
    protected static void network(String name) {
        NetworkInfo info = null;
        if (name != null) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                    true, NetworkInfo.State.CONNECTED);
            shadowOf(info).setExtraInfo(name);
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in from the launcher as a user does and returns the main menu, once SIP is registered. */
    protected static MainMenuActivity loginAs(String username, String password) {
        launch();
        Activity login = next(LoginActivity.class);
        type(login, R.id.edit_login_domain, "localhost:" + port);
        type(login, R.id.edit_login_username, username);
        type(login, R.id.edit_login_password, password);
        click(login, R.id.check_login_privacy_policy);
        click(login, R.id.check_login_terms_of_use);
        click(login, R.id.btn_login_login);
        MainMenuActivity menu = next(MainMenuActivity.class);
        waitFor("SIP registration", () -> Core.getInstance().getConnectionManager().isRegistered());
        return menu;
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("a user sees and can use the view", view.isShown() && view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the dialog on the screen with the button. */
    protected static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the app last made the engine send to the far side. */
    protected static String last() {
        List<String> sent = RemoteEnd.sent();
        return sent.get(sent.size() - 1);
    }

    /** How many of one kind the app made the engine send, e.g. "INVITE". */
    protected static long count(String kind) {
        return RemoteEnd.sent().stream().filter(s -> s.startsWith(kind)).count();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
