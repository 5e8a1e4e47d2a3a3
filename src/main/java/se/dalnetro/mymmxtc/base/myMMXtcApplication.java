/*
 * Holds process-wide state: this Application instance, the application context other classes read
 * through getContext, the current activity, the version name and the Core. init must run before
 * that context is used; it installs a crash handler, creates and initializes Core, starts
 * CoreService, applies the theme and loads Preferences and Core's settings. If init finds a core
 * already present or Core marked exited, it stops CoreService and ends the process instead. exit
 * finishes the current activity, closes Core and its Linphone manager, marks Core exited, stops
 * the GCM and core services and calls System.exit.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import se.dalnetro.mymmxtc.R;

public class myMMXtcApplication extends Application {

    /**
     * Cleared by reinit so the init it triggers does not start CoreService again.
     */
    private boolean createService = true;
    private Activity activity = null;
    private String versionName = "";
    private Core core;

    private static myMMXtcApplication instance;
    private static Context context;
    private static boolean isExiting = false;
    /**
     * Makes init run once; reinit and exit clear it so init can run again.
     */
    private static boolean initCalled = false;
    /**
     * Only ever set, by setLegacyServer; nothing here resets it.
     */
    private static boolean LEGACY_SERVER = false;

    public static boolean canExit = true;
    public static boolean exitCalled = false;


    public myMMXtcApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance works from here on, but getContext stays null until init runs.
        instance = this;
    }

    public void init() {
        if (initCalled) {
            Log.d("myMMXtc", "application init already called");
            return;
        }
        isExiting = false;
        context = getApplicationContext();
        // Replaces the process default handler: a crash is logged and reported to core.onCrash
        // only once core exists, and no earlier handler is called.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                if (core != null) {
                    final Writer sw = new StringWriter();
                    final PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Log.d("myMMXtc", sw.toString());
                    core.onCrash();
                }
            }
        });
        instance = this;
        try {
            versionName = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // versionName then stays empty.
            Log.w("myMMXtc", "Falied to get version name from manifest", e);
        }
        Log.d("myMMXtc", "myMMXtcApplication starting core = " + core + ", Core.isExited()=" + Core.isExited() + ", initCalled=" + initCalled);
        // Builds Core only on a fresh start: no core on this instance, Core not marked exited, and
        // init not yet done.
        if (core == null && !Core.isExited() && !initCalled) {
            core = new Core();
            core.init(context, versionName);
            if (createService) {
                try {
                    startService(new Intent().setClass(this, CoreService.class));
                }
                catch(Exception e) {
                    Log.w("myMMXtc", "Caught exception starting service: " + e.getMessage());
                }
            }
            setTheme(R.style.AppTheme);
            // Preferences.load reads its file through the context set above.
            Preferences.load();
            core.getSettings().load();
            initCalled = true;
        }
        else {
            // Any other case removes CoreService's status icon, stops the service and ends the
            // process; reinit on an instance that already holds a core lands here.
            if (CoreService.getInstance() != null) {
                CoreService.getInstance().clearStatusIcon();
                CoreService.getInstance().stopSelf();
            }
            System.exit(0);
        }
    }

    public void reinit() {
        initCalled = false;
        createService = false;
        init();
    }

    public Activity getCurrentActivity() {
        return activity;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * null is accepted; only a non-null activity is logged.
     */
    public void setCurrentActivity(Activity pactivity) {
        activity = pactivity;
        if (pactivity != null) {
            Log.d("myMMXtc", "--- Entered activity " + pactivity.getLocalClassName());
        }
    }

    public static myMMXtcApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isExiting() {
        return isExiting;
    }

    //destroy the application from activities
    public void exit() {
        if (!exitCalled) {
            isExiting = true;
            canExit = false;
            Log.d("myMMXtc", "--- Application exiting");
            // Needs a current activity set before exit; API 21 and up also remove its task, older
            // versions only finish it.
            if (!activity.isFinishing()) {
                Log.d("myMMXtc", "--- Application finishing current activity");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.finishAndRemoveTask();
                }
                else {
                    activity.finish();
                }
            }

            Core appCore = Core.getInstance();
            if (appCore != null) {
                appCore.close();
                if (appCore.getLinphoneManager() != null) {
                    appCore.getLinphoneManager().stop();
                }
            }
            // exitCalled makes any later exit call only log.
            exitCalled = true;
            initCalled = false;
            Core.setExited();
            Log.d("myMMXtc", "--- Stopping GcmHandler");
            stopService(new Intent(this, GcmHandler.class));
            Log.d("myMMXtc", "--- Stopping GcmService");
            stopService(new Intent(this, GcmService.class));
            if (CoreService.getInstance() != null) {
                Log.d("myMMXtc", "--- Stopping CoreService");
                CoreService.getInstance().clearStatusIcon();
                CoreService.getInstance().stopSelf();
            }
            Log.d("myMMXtc", "--- exit(0)");
            System.exit(0);
        }
        else {
            Log.d("myMMXtc", "--- Application already exiting");
        }
    }

    public static boolean isLegacyServer() {
        return LEGACY_SERVER;
    }

    public static void setLegacyServer() {
        LEGACY_SERVER = true;
    }
}
