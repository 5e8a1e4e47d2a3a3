/*
 * Drives the app's login and SIP registration and reacts to connectivity changes on Android.
 * init() must run first: it creates the NetworkManager, registers it for connectivity broadcasts
 * and attaches a CoreEventListener to Core, and close() undoes all three. login() starts an
 * XML-RPC login through LoginAsyncTask, and its success calls tryToRegister, which either reuses a
 * per-network configuration stored in Preferences, runs a media-proxy/firewall test, or registers
 * plainly. The listener's registration callbacks then save the working configuration, update the
 * connection banner and move between the login and main-menu activities. The flags isLoggedOut,
 * isLoggingIn, isRegistered, isInLoginView and isLoggingInWithXmlrpc, together with the
 * login-timeout and relogin timers, are shared by all these paths and decide which branch each
 * callback takes.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.BaseTabViewActivity;
import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.activity.SplashScreenActivity;
import se.dalnetro.mymmxtc.asynctask.AsyncTaskExecutor;
import se.dalnetro.mymmxtc.asynctask.GetExternalIpFuture;
import se.dalnetro.mymmxtc.asynctask.GetMessagesAsyncTask;
import se.dalnetro.mymmxtc.asynctask.GoogleCloudAsyncTask;
import se.dalnetro.mymmxtc.asynctask.LoginAsyncTask;
import se.dalnetro.mymmxtc.asynctask.SetUseMediaProxyAsyncTask;
import se.dalnetro.mymmxtc.tabview.TabHistoryManager;

/**
 The ConnectionManager handles the various connection scenarios on android platform.
 */
public class ConnectionManager {
    /**
     * Version of the network settings tester, stored together with a saved network configuration.
     */
    private static String testerVersion = "2.21";

    /**
     * Returns null before init() and again after close().
     */
    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    /**
     * Told about the result of network-settings detection; it may be null, and the callbacks check
     * for that.
     */
    private NetworkTestListener networkTestListener;

    /**
     * A pending network test; when the media-proxy request finishes it clears this flag and starts
     * a SIP register.
     */
    private boolean isTestingNetwork;

    /**
     * Created in init() and removed from Core in close(), so the same instance must be kept
     * between the two calls.
     */
    private CoreEventListener listener;

    /**
     * Non-null exactly while a login timeout is pending; isBlocking() counts a pending timeout as
     * blocking.
     */
    private Timer loginTimeOutTimer;

    private String tempRoute = null;
    private NetworkManager networkManager = null;

    private Context applicationContext = null;

    private Timer keepAliveTimer = null;
    /**
     * Set true only by onSuccessfullRegistration; cleared on registration failure and on logout.
     */
    private boolean isRegistered;

    private boolean isLoggedOut;
    /**
     * Starts true in the constructor and is cleared by a registration success or by a logout.
     */
    private boolean isLoggingIn;
    private boolean isInLoginView = false;
    /**
     * Set while a LoginAsyncTask is in flight, so login() does not start a second XML-RPC login.
     */
    private boolean isLoggingInWithXmlrpc = false;
    /**
     * Delay in milliseconds for the relogin backoff and for media-proxy retries; reset to 5000 on
     * each registration success.
     */
    private int reloginTimerTimeout = 5000;
    private Timer reloginTimer;

    private Timer httpTestTimer = null;

    /**
     * The session starts as logged out but logging in, so an early onNetworkChanged() calls
     * login() instead of returning.
     */
    public ConnectionManager() {
        isTestingNetwork = false;
        isRegistered = false;
        isLoggedOut = true;
        isLoggingIn = true;
    }

    private void setIsTestingNetwork(boolean isTesting) {
        // Stores true only when useAutomaticSettings() also returns true, so asking for a test has
        // no effect unless automatic settings are on.
        isTestingNetwork = (isTesting) && (useAutomaticSettings());
    }

    private boolean isBlocking() {
        // Blocking means: logged out and not logging in, a login timeout still pending, or Core
        // reports that it cannot call. onRegistrationFailure uses this to pick how strongly to
        // react.
        return ((isLoggedOut && !isLoggingIn) || loginTimeOutTimer != null || Core.getInstance().canCall() == false);
    }

    public boolean isLoggedOut() {
        return isLoggedOut;
    }

    public boolean isLoggingIn() {
        return isLoggingIn;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public boolean isConnectedToNetwork() {
        // Also false before init() and after close(), when there is no NetworkManager.
        return (networkManager != null && networkManager.isConnected());
    }

    public void updateNetworkStatus() {
        // Needs init() to have run, since networkManager and applicationContext are dereferenced
        // here.
        networkManager.updateNetworkStatus(this.applicationContext);
    }

    public void setNetworkTestListener(NetworkTestListener listener) {
        this.networkTestListener = listener;
    }

    /**
     * isInLoginView decides whether a successful registration saves the credentials and opens the
     * main menu, and how XML-RPC login errors are shown.
     */
    public void setIsLogin(boolean isLogin) {
        Log.d("myMMXtc", "---- setIsLogin("+isLogin+")");
        this.isInLoginView = isLogin;
    }

    public boolean isInLoginView() {
        return this.isInLoginView;
    }

    /**
     * Logging out clears the registration and both login-in-progress flags; passing false changes
     * only isLoggedOut and leaves isLoggingIn as it was.
     */
    public void setIsLoggedOut(boolean isLoggedOut) {
        Log.d("myMMXtc", "---- setIsLoggedOut("+isLoggedOut+")");
        this.isLoggedOut = isLoggedOut;
        if(this.isLoggedOut) {
            killKeepAlive();
            isRegistered = false;
            isLoggingIn = false;
            isLoggingInWithXmlrpc = false;
        }
    }

    public String getCurrentNetworkName() {
        if (networkManager != null) {
            return networkManager.getCurrentNetworkName();
        }
        // An empty name is returned when init() has not run or close() has already run.
        return "";
    }

    /**
     * Must be called before every other method that touches the network state; the receiver
     * registered here is unregistered only in close().
     */
    public void init(Context applicationContext) {
        Log.d("myMMXtc", "--- ConnectionManager.init");
        networkManager = new NetworkManager(this, applicationContext);
        this.applicationContext = applicationContext;
        this.applicationContext.registerReceiver(networkManager,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        listener = new CoreEventListener() {

            @Override
            public void onRegistrationSuccess(int expires) {
                Log.d("myMMXtc", "--- onRegistrationSuccess");
                // This also dismisses the progress dialog, because killLoginTimeout always hides
                // it.
                killLoginTimeout();
                setIsLoggedOut(false);
                isLoggingIn = false;
                tempRoute = null;
                // Restarts the relogin backoff at 5 seconds for the next failure.
                reloginTimerTimeout = 5 * 1000;
                // Set current network configuration to the one that is proven to work
                String currentNetwork = networkManager.getCurrentNetworkName();
                Core core = Core.getInstance();
                // Stores the working settings under the network's name with the suffixes _stun,
                // _mediaproxy and _tcp. No _version key is written here, so when Core has a
                // firewall test address, isKnownNetwork still rejects the network until
                // saveNetworkConfiguration has stored the tester version.
                Preferences.put(currentNetwork, "valid");
                Preferences.put(currentNetwork + "_stun", core.isUsingStun());
                Preferences.put(
                        currentNetwork + "_mediaproxy",
                        core.isUsingMediaProxy());
                Preferences.put(currentNetwork + "_tcp", core.getProtocol().equals(Core.NetworkProtocol.Tcp));
                Log.d("myMMXtc", "Saving config: " + "name=" + currentNetwork + ", " + "useTcp=" + core.getProtocol().equals(Core.NetworkProtocol.Tcp) + ", " +
                                "useStun=" + core.isUsingStun() + ", " + "useMediaProxy=" + core.isUsingMediaProxy());
                Preferences.save();

                onSuccessfullRegistration(expires);
            }

            @Override
            public void onRegistrationFailure(int status_code) {
                Log.d("myMMXtc", "--- onRegistrationFailure, status_code=" + status_code);
                // setStatus(false) shows the banner only when the session is logged in and not
                // logging in; it also marks the service offline.
                setStatus(false);
                killLoginTimeout();
                isRegistered = false;
                // Three cases follow, in this order: a blocking state, the splash screen, and a
                // normal session. Within the first and last case, a logged-out session goes to the
                // login screen, and a logged-in one retries.
                if (isBlocking()) {
                    Log.d("myMMXtc", "--- onRegistrationFailure, isBlocking="+isBlocking());
                    if(isLoggedOut) {
                        Log.d("myMMXtc", "--- onRegistrationFailure, isLoggedOut="+isLoggedOut);
                        Core.getInstance().getLinphoneManager().stopSipRegister();
                        // A 404 status is reported as wrong credentials; any other status counts
                        // as no contact with the server.
                        if(status_code == 404) {
                            enterLoginActivity(LoginActivity.CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD);
                        } else {
                            enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
                        }
                    } else {
                        if(status_code == 404) {
                            Log.d("myMMXtc", "--- onRegistrationFailure, status_code == 404");
                            Core.getInstance().getLinphoneManager().stopSipRegister();
                            // For a logged-in session a 404 stops SIP registration and retries the
                            // XML-RPC login after 2 seconds, which fetches fresh credentials.
                            reloginTimer = new Timer();
                            reloginTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    xmlrpcLogin();
                                }
                            },2000);
                        } else {
                            Log.d("myMMXtc", "--- onRegistrationFailure, enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER)");
                            // When the block comes from Core being unable to call, the error
                            // screen is skipped so the current screen is not replaced.
                            if(Core.getInstance().canCall()) {
                                enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
                            }
                        }
                    }
                } else if (getCurrentActivity() instanceof SplashScreenActivity) {
                    Log.d("myMMXtc", "--- onRegistrationFailure, in SplashScreenActivity, enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER)");
                    enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
                } else {
                    if(isLoggedOut) {
                        Log.d("myMMXtc", "--- onRegistrationFailure, isLoggedOut="+isLoggedOut);
                        if(status_code == 404) {
                            Core.getInstance().getLinphoneManager().stopSipRegister();
                            enterLoginActivity(LoginActivity.CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD);
                        } else {
                            enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
                        }
                    } else {
                        if(status_code == 404) {
                            Log.d("myMMXtc", "--- onRegistrationFailure, status_code == 404");
                            Core.getInstance().getLinphoneManager().stopSipRegister();
                            reloginTimer = new Timer();
                            reloginTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    xmlrpcLogin();
                                }
                            },2000);
                        } else {
                            Log.d("myMMXtc", "--- onRegistrationFailure, bara else");
                            // In a normal logged-in session other failures go into the doubling
                            // relogin backoff.
                            restartReregisterTimer();
                        }
                    }

                }
            }

            @Override
            public void onNetworkSettingsDetectionSuccess() {
                Log.d("myMMXtc", "--- onNetworkSettingsDetectionSuccess");
                setIsTestingNetwork(false);
                Core core = Core.getInstance();
                // Copies the newly detected media-proxy choice into the active one before sending
                // it to the server; the true flag marks this as part of a firewall test.
                core.setUsingMediaProxy(core.isUsingMediaProxyNew());
                core.getSettings().setUseStun(core
                        .isUsingStun());
                setUseMediaProxy(core.isUsingMediaProxy(), true);
                killLoginTimeout();
                saveNetworkConfiguration();
                // Detection gives no expiry, so the fixed registration interval is passed as the
                // expires value.
                onSuccessfullRegistration(Core.SIP_REGISTRATION_INTERVAL);
                if (networkTestListener != null) {
                    networkTestListener.onSuccess();
                }
            }

            @Override
            public void onNetworkSettingsDetectionFailure(
                    int errorCode) {
                Log.d("myMMXtc", "--- onNetworkSettingsDetectionFailure, errorCode="+errorCode);
                setIsTestingNetwork(false);
                killLoginTimeout();
                // The network is marked unsolved, and then the same success path as for a
                // successful detection runs; only the listener callback differs.
                Core.getInstance().setIsNetworkSolved(false);
                onSuccessfullRegistration(Core.SIP_REGISTRATION_INTERVAL);
                if (networkTestListener != null) {
                    networkTestListener.onFailure();
                }

            }
        };

        Core.getInstance().addEventListener(listener);
    }

    /**
     * Order: cloud messaging is unregistered, the timers are stopped, and the session is marked
     * logged out before the receiver and listener are released. After this, methods that
     * dereference networkManager must not be called until init() runs again.
     */
    public void close() {
        Log.d("myMMXtc", "--- close");

        unregisterWithGoogleCloud();

        killKeepAlive();
        killLoginTimeout();
        setIsLoggedOut(true);
        if (applicationContext != null && networkManager != null) {
            applicationContext.unregisterReceiver(networkManager);
            networkManager = null;
        }
        Core.getInstance().removeEventListener(listener);
    }

    public void showDialog(int stringId) {
        // Nothing is shown while the app is in the background; applicationContext must be set by
        // init() first.
        if (Core.getInstance().isBackground()) {
            return;
        }
        Core.getInstance().updateProgressDialogMessage(applicationContext.getString(stringId));
    }

    public void hideDialog() {
        Core.getInstance().dismissProgressDialog();
    }


    /**
     * Rebuilds Core or its SIP manager when missing, and cancels a pending relogin timer so it
     * cannot start a second login. A new XML-RPC login then starts only when none is already in
     * flight.
     */
    public void login() {
        if(Core.getInstance()==null) {
            Log.d("myMMXtc","Core is null when trying to login, re-creating...");
            myMMXtcApplication.getInstance().init();
        } else if(Core.getInstance().getLinphoneManager() == null){
            Log.d("myMMXtc","LinphoneManager is null when trying to login, re-creating...");
            Core.getInstance().init(myMMXtcApplication.getContext(),myMMXtcApplication.getInstance().getVersionName());
        }
        if(reloginTimer!=null) {
            reloginTimer.cancel();
            reloginTimer.purge();
            reloginTimer=null;
        }
        // When a login is already running, this call does nothing; the running login's callbacks
        // finish the work.
        if(!isLoggingInWithXmlrpc) {
            Log.d("myMMXtc", "--- newLogin");
            killLoginTimeout();
            xmlrpcLogin();
        }
    }

    /**
     * Going online always hides the banner. Going offline shows it only for a logged-in session
     * that is not logging in, choosing the message from current connectivity. The service status
     * is updated afterwards whenever the service exists and Core has not exited.
     */
    private void setStatus(boolean online) {
        if (online) {
            hideConnectionStatusBanner();
        } else if(!isLoggedOut && !isLoggingIn){
            if (networkManager.isConnected()) {
                showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
            } else {
                showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
            }
        }

        CoreService service = CoreService.getInstance();
        if (service == null || Core.isExited()) {
            return;
        }
        service.setStatus(online ? CoreService.Status.online
                : CoreService.Status.offline);
    }

    private void killKeepAlive() {
    }

    /**
     * Schedules a one-shot wake-up alarm at 80% of the registration lifetime, never earlier than
     * 30 seconds. For example, expires 3600 gives 2,880,000 ms, and expires 30 gives 24,000 ms,
     * which is raised to 30,000. expires*1000 is computed as an int, so expires must stay below
     * 2,147,484.
     */
    private void startKeepAlive(int expires) {
        Log.d("myMMXtc", "--- startKeepAlive expires="+expires);
        killKeepAlive();
        double value = (double)(expires*1000)*0.8;
        int timeoutInMS = (int)value;
        if (timeoutInMS < 30000) {
            timeoutInMS = 30000;
        }
        AlarmManager am = (AlarmManager)myMMXtcApplication.getContext().getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(myMMXtcApplication.getContext(), IntentListener.class);
        intent.putExtra("keepAlive", true);
        // The intent and the request code are the same on every call, so each alarm set here
        // replaces the earlier one rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(myMMXtcApplication.getContext(), 0, intent, 0);
        am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + timeoutInMS, pendingIntent);
    }

    /**
     * A network counts as known only if its name is present and not the text "null", its stored
     * status is "valid", and, when Core has a firewall test address, its stored _version equals
     * testerVersion. A missing status defaults to "invalid", and a missing version to an empty
     * string.
     */
    private boolean isKnownNetwork() {
        if (networkManager == null) {
            return false;
        }

        String currentNetwork = networkManager.getCurrentNetworkName();
        if (currentNetwork == null || currentNetwork.equals("null")) {
            return false;
        }
        String configStatus = Preferences.get(currentNetwork,"invalid");
        if (!configStatus.equals("valid")) {
            return false;
        }
        if(Core.getInstance().hasFirewallSettingsTestAddress()==true) {
            String version = Preferences.get(currentNetwork+"_version", "");
            if(version.equals(testerVersion)==false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same keys as the registration-success callback plus _version, which is what lets
     * isKnownNetwork accept the network later. Nothing is saved for a null or "null" network name.
     */
    private void saveNetworkConfiguration() {
        Core core = Core.getInstance();
        // Set current network configuration to the one that is proven to work
        String currentNetwork = networkManager.getCurrentNetworkName();
        if (currentNetwork != null && !currentNetwork.equals("null")) {
            Log.d("myMMXtc","saving network configuration for: " + currentNetwork);
            Preferences.put(currentNetwork, "valid");
            Preferences.put(currentNetwork + "_stun", core.isUsingStun());
            Preferences.put(
                    currentNetwork + "_mediaproxy",
                    core.isUsingMediaProxy());
            Preferences.put(currentNetwork + "_tcp", core.getProtocol().equals(Core.NetworkProtocol.Tcp));
            Preferences.put(currentNetwork + "_version", testerVersion);
            Preferences.save();
            return;
        }
        Log.d("myMMXtc","unable to save network configuration, invalid network name: " + currentNetwork);
    }

    /**
     * Applies the stored flags for the current network, each defaulting to false, without running
     * a test. Protocol and STUN change only outside the call view. A protocol change forces a full
     * register even when a refresh was asked for, since the old registration used the other
     * transport.
     */
    private void registerWithConfiguration(boolean refreshRegistration) {
        Log.d("myMMXtc", "--- registerWithConfiguration");

        String currentNetwork = networkManager.getCurrentNetworkName();
        String mediaProxyKey = currentNetwork + "_mediaproxy";
        String tcpKey = currentNetwork + "_tcp";
        String stunKey = currentNetwork + "_stun";
        // A network with no saved entry therefore loads as UDP, without STUN and without a media
        // proxy.
        boolean useMediaProxy = Preferences.get(mediaProxyKey, false);
        boolean useStun = Preferences.get(stunKey, false);
        boolean isUsingTcp = Preferences.get(tcpKey, false);
        boolean restartRegistration = false;

        Log.d("myMMXtc","Loaded config: " + "name=" + currentNetwork + ", " +
                "useTcp=" + isUsingTcp + ", " + "useStun=" + useStun + ", " +
                "useMediaProxy=" + useMediaProxy);
        setIsTestingNetwork(false);
        setUseMediaProxy(useMediaProxy, false);

        Core core = Core.getInstance();
        if (!core.isInsideCallView()) {
            Core.NetworkProtocol newProtocol = core.getProtocol();
            Core.NetworkProtocol configurationProtocol = isUsingTcp?Core.NetworkProtocol.Tcp:Core.NetworkProtocol.Udp;
            if (!newProtocol.equals(configurationProtocol)) {
                setStatus(false);
                newProtocol = isUsingTcp ? Core.NetworkProtocol.Tcp : Core.NetworkProtocol.Udp;
                core.setProtocol(newProtocol);
                restartRegistration = true;
            }

            Log.d("myMMXtc", "--- registerWithConfiguration useTcp="+isUsingTcp);
            core.setUseStun(useStun);
            core.getSettings().setUseStun(useStun);
        }
        if (refreshRegistration && restartRegistration==false) {
            core.refreshRegister();
        } else {
            core.sipRegister(Core.SIP_REGISTRATION_INTERVAL);
        }
    }

    /**
     * The protocol argument is only logged; Core's current protocol is what gets registered.
     */
    private void registerWithProtocol(Core.NetworkProtocol protocol) {
        Log.d("myMMXtc", "--- registerWithProtocol protocol="+protocol);
        Core.getInstance().sipRegister(Core.SIP_REGISTRATION_INTERVAL);
    }

    /**
     * The choice is stored in Core at once, but it is sent to the server only while the connection
     * banner is not up. If no request is sent, a pending test is not completed here.
     */
    private void setUseMediaProxy(final boolean enable, final boolean firewallTest) {
        Log.d("myMMXtc", "--- ConnectionManager setUseMediaProxy("+enable+")");
        Core.getInstance().setUsingMediaProxy(enable);
        if (!Core.getInstance().getConnectionManager().isConnectionDown()) {
            AsyncTaskExecutor.executeConcurrently(new SetUseMediaProxyAsyncTask(enable) {

                @Override
                public void setUseMediaProxyResult(boolean success) {
                    Log.d("myMMXtc", "--- setUseMediaProxyResult, isTestingNetwork="+isTestingNetwork);
                    // Ends a pending network test by registering with the proxy setting that was
                    // just applied.
                    if (isTestingNetwork) {
                        isTestingNetwork = false;
                        Core.getInstance().sipRegister(Core.SIP_REGISTRATION_INTERVAL);
                    }
                }

                @Override
                public void connectionFailed() {
                    Log.d("myMMXtc", "--- setUseMediaProxy connectionFailed");
                    // Tries again after the relogin delay, not at once
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            setUseMediaProxy(Core.getInstance()
                                    .getSettings().getUseMediaProxy(), firewallTest);
                        }
                    }, reloginTimerTimeout);

                    setIsTestingNetwork(false);
                }

            });

        }
    }

    /**
     * Shows the testing dialog and begins the test by turning the media proxy off; the callbacks
     * finish the test.
     */
    public void runNetworkTest() {
        showDialog(R.string.message_login_testing_network_settings);
        setIsTestingNetwork(true);
        setUseMediaProxy(false, true);
    }

    public void tryToRegister() {
        tryToRegister(false);
    }

    /**
     * Chooses one of three paths. A known network with automatic settings reuses the saved
     * configuration. With a firewall test address, it either tests (automatic) or registers
     * plainly. Otherwise it refreshes or registers. Any existing call skips the first two paths,
     * so a live call is not disturbed by a configuration change.
     */
    public void tryToRegister(boolean refreshRegistration) {
        Log.d("myMMXtc", "--- tryToRegister, keepAlive: "+refreshRegistration);
        killKeepAlive();

        Core core = Core.getInstance();
        core.setIsNetworkSolved(true);
        // A non-null call in Core is treated as being logged into an event.
        boolean loggedIntoEvent = !core.isCallNull();

        boolean useAutomaticSettings = useAutomaticSettings();

        if (!loggedIntoEvent && isKnownNetwork() && useAutomaticSettings) {
            if(isInLoginView) {
                showDialog(R.string.message_login_logging_in);
            }
            Log.d("myMMXtc","--- tryToRegister, configuration");
            registerWithConfiguration(refreshRegistration);
        } else if (!loggedIntoEvent
                && core.hasFirewallSettingsTestAddress()) {
            Log.d("myMMXtc","--- tryToRegister, automatic/register");
            if (useAutomaticSettings) {
                showDialog(R.string.message_login_testing_network_settings);
                setIsTestingNetwork(true);
                setUseMediaProxy(false, true);
            } else {
                core.sipRegister(Core.SIP_REGISTRATION_INTERVAL);
            }
        } else {
            Log.d("myMMXtc", "--- tryToRegister, register/refresh");
            if (refreshRegistration) {
                core.refreshRegister();
            } else {
                core.sipRegister(Core.SIP_REGISTRATION_INTERVAL);
            }
        }

    }

    /**
     * Refuses to start while a SIP register is running. Otherwise it marks the login in flight,
     * shows offline status, arms a 45-second timeout and stops SIP registration before the XML-RPC
     * request, so the new credentials are used for the next register.
     */
    private void xmlrpcLogin() {
        if (Core.getInstance().isOngoingSipRegistration()) {
            Log.d("myMMXtc",
                    "Cannot perforn a new XMLRPC login during a ongoing SIP register");
            // don't login
            return;
        }
        isLoggingInWithXmlrpc = true;
        setStatus(false);

        // Login timeout in seconds
        startLoginTimeout(45);

        // The dialog is skipped while the banner is up, so only one error indication shows at a
        // time.
        if (!isConnectionDown()) {
            showDialog(R.string.message_login_logging_in);
        }

        Core.getInstance().getLinphoneManager().stopSipRegister();

        new LoginAsyncTask() {

            @Override
            public void loginSuccess() {
                isLoggingInWithXmlrpc = false;
                Log.d("myMMXtc", "--- xmlrpcLogin success");

                new GetMessagesAsyncTask().execute();

                // SIP registration starts only after the XML-RPC login succeeds; cloud-messaging
                // registration follows it.
                tryToRegister();
                registerWithGoogleCloud();
            }

            @Override
            public void loginFailure() {
                isLoggingInWithXmlrpc = false;
                Log.d("myMMXtc", "--- xmlrpcLogin failure");

                killLoginTimeout();
                // In the login view, a lost network shows a network error and anything else shows
                // wrong credentials. Outside it, a lost network only raises the banner, leaving
                // the user on the current screen.
                if(isInLoginView) {
                    if(!networkManager.isConnected()) {
                        enterLoginActivity(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
                    } else {
                        enterLoginActivity(LoginActivity.CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD);
                    }
                } else {
                    if(networkManager.isConnected()) {
                        enterLoginActivity(LoginActivity.CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD);
                    } else {
                        showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
                    }
                }



            }

            @Override
            public void connectionFailed() {
                isLoggingInWithXmlrpc = false;
                Log.d("myMMXtc", "--- xmlrpcLogin network error");
                killLoginTimeout();
                // The banner is used only outside the login view with no network; every other case
                // goes to the login screen with a server error.
                if(isInLoginView==false && networkManager.isConnected()==false) {
                    showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
                } else {
                    enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
                }
                // With auto login, a fresh 45-second timeout is armed, and its expiry shows the
                // error again instead of leaving the state silent.
                if(Core.getInstance().isAutoLogin()==true) {
                    startLoginTimeout(45);
                }
            }

        }.execute();
    }

    /**
     * Registers only when Core has an authorized entity, using the current SIP address; otherwise
     * it only logs.
     */
    private void registerWithGoogleCloud() {
        String googleCloudMessagingAuthorizedEntity = Core.getInstance().getGcmAuthorizedEntity();
        if (googleCloudMessagingAuthorizedEntity != null) {
            AsyncTaskExecutor.executeConcurrently(new GoogleCloudAsyncTask(
                    Core.getInstance().getCurrentSipAddress(),
                    googleCloudMessagingAuthorizedEntity));
        } else {
            Log.d("myMMXtc","registerWithGoogleCloud, no authorized entity!");
        }
    }

    private void unregisterWithGoogleCloud() {
        AsyncTaskExecutor.executeConcurrently(new GoogleCloudAsyncTask(true));
    }

    /**
     * Does nothing in the background or without a current activity. Otherwise it resets the start
     * tab, clears the tab history, stores the error and sets login_use_prev. A LoginActivity that
     * is not the splash screen only refreshes its error message, and any other activity, the
     * splash screen included, is replaced.
     */
    private void enterLoginActivity(final int errorType) {
        if (Core.getInstance().isBackground()) {
            return;
        }
        Log.d("myMMXtc", "--- enterLoginActivity");
        hideDialog();

        final Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.d("myMMXtc", "--- enterLoginActivity, activity == null");
            return;
        }

        Core core = Core.getInstance();
        core.setDesiredStartTab(core.getDefaultStartTab());

        TabHistoryManager.clear();
        if (activity instanceof BaseTabViewActivity) {
            ((BaseTabViewActivity) activity).getTab().setSaveHistory(false);
        }

        Preferences.put("login_use_prev", true);
        core.setLoginError(errorType);

        if (activity instanceof LoginActivity
                && !(activity instanceof SplashScreenActivity)) {
            ((LoginActivity) activity).setupErrorMessage();
        } else {
            enterAcitivty(activity, LoginActivity.class);
        }
    }

    /**
     * Skipped in the background, without a current activity, or when the main menu is already
     * showing, which avoids restarting it.
     */
    private void enterMainActivity() {
        if (Core.getInstance().isBackground()) {
            return;
        }
        Log.d("myMMXtc", "--- enterMainActivity");
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.d("myMMXtc", "--- enterMainActivity, activity == null");
            return;
        }
        if (activity instanceof MainMenuActivity) {
            return;
        }

        enterAcitivty(activity, MainMenuActivity.class);
    }

    /**
     * Returns null in the background as well, so all callers treat a backgrounded app like one
     * with no activity.
     */
    private Activity getCurrentActivity() {
        Activity activity = myMMXtcApplication.getInstance().getCurrentActivity();
        if (activity == null) {
            return null;
        }
        if (Core.getInstance().isBackground()) {
            return null;
        }
        return activity;
    }

    private void enterAcitivty(final Activity currentActivity,
                               final Class<?> destinationActivity) {
        // Callers run on timer and async-task threads, so the switch is posted to the UI handler;
        // the current activity is finished to keep it off the back stack.
        Core.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                currentActivity.startActivity(new Intent().setClass(
                        currentActivity, destinationActivity));
                currentActivity.finish();
            }
        });
    }

    /**
     * Safe to call when no timer is pending; it always hides the progress dialog, so every path
     * that clears the timeout also removes the dialog.
     */
    private void killLoginTimeout() {
        if(loginTimeOutTimer!=null) {
            loginTimeOutTimer.cancel();
            loginTimeOutTimer.purge();
            loginTimeOutTimer = null;
        }
        hideDialog();
    }

    private void startLoginTimeout(int timeoutInSeconds) {
        killLoginTimeout();
        startLoginTimeoutTimer(timeoutInSeconds);
    }

    /**
     * Unlike startLoginTimeout, this replaces the timer without hiding the progress dialog.
     */
    private void reStartLoginTimeout(int timeoutInSeconds) {
        if(loginTimeOutTimer!=null) {
            loginTimeOutTimer.cancel();
            loginTimeOutTimer.purge();
            loginTimeOutTimer = null;
        }
        startLoginTimeoutTimer(timeoutInSeconds);
    }

    /**
     * When the timer expires it clears itself, then either hides the banner if registration got
     * through, or reports no contact with the server: in place on a LoginActivity other than the
     * splash screen, and as a banner elsewhere.
     */
    private void startLoginTimeoutTimer(int timeoutInSeconds) {
        loginTimeOutTimer = new Timer();
        loginTimeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                killLoginTimeout();
                if (isRegistered || Core.getInstance().getLinphoneManager().isSipRegistered()) {
                    hideConnectionStatusBanner();
                } else {
                    if (getCurrentActivity() instanceof LoginActivity && !(getCurrentActivity() instanceof SplashScreenActivity)) {
                        enterLoginActivity(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
                    } else {
                        showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
                    }
                }
            }

        }, timeoutInSeconds * 1000);
    }

    /**
     * After 10 seconds, on the timer's thread, it sends the username and cloud token as query
     * parameters and logs the first read of up to 1000 bytes; any exception is only logged.
     */
    private void startHttpTestTimer() {
        httpTestTimer = new Timer();
        httpTestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.d("myMMXtc","TESTER --- Starting http test timer");
                    URL url = new URL("http://test-server.example:8090/ipv6test?clientid=" + Core.getInstance().getUsername() + "&token=" + Core.getInstance().getGcmToken());
                    Log.d("myMMXtc","TESTER --- Connecting to url " + url.getProtocol() + "://" + url.getAuthority() + url.getPath());
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    byte[] buf = new byte[1000];
                    Log.d("myMMXtc","TESTER --- Reading from stream...");
                    int bytesRead = connection.getInputStream().read(buf);
                    Log.d("myMMXtc","TESTER --- Received: '" + new String(buf, 0, bytesRead) + "'");
                    connection.disconnect();
                    Log.d("myMMXtc","TESTER --- Disconnect");
                }
                catch (Exception e)
                {
                    Log.d("myMMXtc","Exception on http test connection", e);
                }
            }

        },10000);
    }

    /**
     * Marks the session registered, logged in and online, and applies the stored encryption
     * setting. When the login screen is showing, it saves the credentials and opens the main menu.
     * The expires argument is not read here.
     */
    private void onSuccessfullRegistration(int expires) {
        isRegistered = true;
        setIsLoggedOut(false);
        setStatus(true);

        Core core = Core.getInstance();
        Settings settings = core.getSettings();
        int encryption = settings.getEncryption();
        core.setEncryption(encryption);

        // Registration can finish after the login screen is shown without setIsLogin having been
        // called, so the current activity is checked directly.
        if(myMMXtcApplication.getInstance().getCurrentActivity() instanceof  LoginActivity)
            setIsLogin(true);

        Log.d("myMMXtc", "--- onSuccessfullRegistration, isInLoginView="+isInLoginView);
        if (isInLoginView) {
            Preferences.put("validLogin", true);
            Preferences.put("domain", core.getHttpDomain());
            Preferences.put("username", core.getUsername());
            Preferences.put("password", core.getPassword());
            Preferences.put("sip", core.getCurrentSipAddress());
            Preferences.save();
            enterMainActivity();
        }

        Settings sett = core.getSettings();
        if (sett.getIsMediaProxyEnabled()) {
            // Re-apply the media proxy setting when it is enabled
            sett.setUseMediaProxy(sett.getUseMediaProxy());
        }

        // An external IP is stored only when it is non-null and not blank.
        String externalIp = GetExternalIpFuture.getExternalIp();
        if (externalIp != null && !externalIp.trim().isEmpty()) {
            Core.getInstance().setExternalIP(externalIp);
        }
    }

    public void onProtocolChanged(Core.NetworkProtocol protocol) {
        Log.d("myMMXtc", "--- onProtocolChanged");
        registerWithProtocol(protocol);
    }

    /**
     * Shows offline status first. A logged-out session that is not logging in ignores the change.
     * A login in progress starts a new login. Otherwise reachability is switched off and on, so
     * the SIP stack sees the network go away and come back.
     */
    public void onNetworkChanged() {
        Log.d("myMMXtc","--- onNetworkChanged blocking="+isBlocking());
        setStatus(false);
        if(isLoggedOut && !isLoggingIn) {
            // Nothing to do while logged out and not logging in
            return;
        }
        if(isLoggingIn) {
            login();
        } else {
            Core.getInstance().getLinphoneManager().setNetworkReachable(false);
            Core.getInstance().getLinphoneManager().setNetworkReachable(true);
        }
    }

    public void onNetworkLost() {
        Log.d("myMMXtc","--- onNetworkLost");
        setStatus(false);
        if(isBlocking()) {

        }
    }

    /**
     * Returns false when logged out and true otherwise. When the network is down or the session is
     * not registered, the banner shows the matching error. On the splash screen the app moves to
     * the main menu.
     */
    public boolean onEnterForeground() {
        Log.d("myMMXtc","--- onEnterForeground");
        if(isLoggedOut) {
            return false;
        }

        if((networkManager != null && !networkManager.isConnected()) || !isRegistered) {
            Log.d("myMMXtc", "--- onEnterForeground, " + networkManager.isConnected());
            Log.d("myMMXtc", "--- onEnterForeground, " + isRegistered);
            if (networkManager.isConnected()) {
                showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
            } else {
                showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
            }
        }

        if(myMMXtcApplication.getInstance().getCurrentActivity() instanceof  SplashScreenActivity) {
            Log.d("myMMXtc","App enterd forground when in splash screen, go to main");
            enterMainActivity();
        }

        return true;
    }

    public boolean useAutomaticSettings() {
        Core.getInstance();
        return false;
    }

    /**
     * The error code is stored only when positive, and the down flag is set before the UI post, so
     * isConnectionDown() is already true when this returns. A code that matches no case leaves the
     * label's text unchanged but still shows the banner.
     */
    public void showConnectionStatusBanner(final int error) {
        if(error>0) {
            Core.getInstance().setLoginError(error);
        }
        setConnectionDown(true);
        Core.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getCurrentActivity() != null) {
                    Log.d("myMMXtc", "Show connectionStatusBanner");
                    View connectionView = getCurrentActivity().findViewById(R.id.connectionStatusView);
                    if (connectionView != null) {
                        TextView connectionLabelView = (TextView) getCurrentActivity().findViewById(R.id.connectionStatusLabel);
                        switch (error) {
                            case LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER:
                                connectionLabelView.setText(getCurrentActivity().getString(R.string.message_login_no_contact_with_server));
                                break;
                            case LoginActivity.CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD:
                                connectionLabelView.setText(getCurrentActivity().getString(R.string.message_login_wrong_username_or_password));
                                break;
                            case LoginActivity.CONNECTION_ERROR_NETWORK_ERROR:
                                connectionLabelView.setText(getCurrentActivity().getString(R.string.message_login_network_error));
                                break;
                        }
                        connectionView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Clears both the flag and the stored login error at once; the view is hidden later on the UI
     * thread, and only if the current activity has the banner view.
     */
    public void hideConnectionStatusBanner() {
        setConnectionDown(false);
        Core.getInstance().setLoginError(0);
        Core.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("myMMXtc", "Hide connectionStatusBanner");
                if (getCurrentActivity() != null) {
                    View connectionView = getCurrentActivity().findViewById(R.id.connectionStatusView);
                    if(connectionView != null) {
                        connectionView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * While set, setUseMediaProxy sends nothing to the server and xmlrpcLogin shows no progress
     * dialog.
     */
    private boolean connectionDown = false;

    public boolean isConnectionDown() {
        return connectionDown;
    }

    private void setConnectionDown(boolean isDown) {
        this.connectionDown = isDown;
    }

    /**
     * Cancels any pending relogin. No timer is started in the background. Each run first doubles
     * the delay for the next one, capped at 120,000 ms, so from 5000 the delays go 5000, 10000,
     * 20000, 40000, 80000, 120000.
     */
    public void restartReregisterTimer() {
        if(reloginTimer!=null) {
            reloginTimer.cancel();
            reloginTimer.purge();
        }

        if(Core.getInstance().isBackground()==false) {
            reloginTimer = new Timer();
            reloginTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("myMMXtc", "----- restartReregisterTimer, timeout="+reloginTimerTimeout+", isRegistered="+Core.getInstance().getLinphoneManager().isSipRegistered()+", networkConnected="+networkManager.isConnected());
                    reloginTimerTimeout = reloginTimerTimeout*2;
                    if(reloginTimerTimeout>2*60*1000) {
                        reloginTimerTimeout = 2*60*1000;
                    }
                    // Refreshes when already registered and registers otherwise. Without a network
                    // it only reschedules itself, so the backoff keeps growing until the network
                    // returns.
                    if (networkManager.isConnected() == true) {
                        if (Core.getInstance().getLinphoneManager().isSipRegistered()) {
                            Core.getInstance().getLinphoneManager().refreshRegisters();
                        } else {
                            Core.getInstance().getLinphoneManager().register(Core.SIP_REGISTRATION_INTERVAL);
                        }
                    } else {
                        restartReregisterTimer();
                    }
                }

            }, reloginTimerTimeout);
        } else {
            Log.d("myMMXtc", "----- is in background, CoreJobService will handle timer");
        }
    }
}
