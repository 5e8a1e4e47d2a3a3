package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.activity.SplashScreenActivity;
import se.dalnetro.mymmxtc.base.Core;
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
        // A phone's mobile network has a name (its APN); Robolectric's has none, which the app takes
        // for a new network at each check.
        NetworkInfo network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        ReflectionHelpers.callInstanceMethod(network, "setExtraInfo", ReflectionHelpers.ClassParameter.from(String.class, "internet"));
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

    /** Builds the activity that the app started last, with the intent it was started with. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Class<T> expected) {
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
        T activity = Robolectric.buildActivity(expected, intent[0]).setup().get();
        opened.add(activity);
        return activity;
    }

    protected static Activity launch() {
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        opened.add(activity);
        return activity;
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

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
