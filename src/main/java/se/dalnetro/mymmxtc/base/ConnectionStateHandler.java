/*
 * Runs the app's login and SIP connection lifecycle as a state machine, with one current state
 * object that receives every connection event. Each public event method logs, then posts a
 * runnable to the UI handler, and the runnable reads `currentState` only when it runs, so the
 * state current at that moment handles the event. States move through `changeState`, arm a single
 * shared timeout with `startTimer`, and switch screens with `changeActivity`. The flow is Initial
 * to Login or LoggingIn after the splash; LoggingIn to Idle on SIP 200; Idle to
 * IdleNoConnectionToServer when registration is lost; and back to Idle on 200. Going to the
 * background stops the timer and schedules a keep-alive job, and returning to the foreground
 * cancels that job.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Intent;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.Timer;
import java.util.TimerTask;

import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.activity.SplashScreenActivity;
import se.dalnetro.mymmxtc.asynctask.GetMessagesAsyncTask;
import se.dalnetro.mymmxtc.asynctask.LoginAsyncTask;

/**
 * Handles connection state.
 *
 */
public class ConnectionStateHandler {

    /**
     * Holds at most one pending timeout. `startTimer` replaces it and `stopTimer` cancels it and
     * clears it.
     */
    private Timer timer = null;
    /**
     * The machine starts here and waits for `splashTimeout`. After that, only `changeState`
     * replaces this field.
     */
    private State currentState = new InitialState();
    /**
     * Built when the field is initialised, so the application context must already be available
     * when the handler is constructed.
     */
    private FirebaseJobDispatcher jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(myMMXtcApplication.getContext()));
    /**
     * Keeps the last keep-alive job that was built. Cancelling goes by tag, not through this
     * reference.
     */
    private Job currentJob = null;

    /**
     * Creates a new state handler.
     */
    public ConnectionStateHandler() {

    }

    /**
     * The new state is constructed as the argument, so its constructor (timers, async tasks,
     * activity changes) runs while `currentState` still holds the old state, and its logs name the
     * old state.
     */
    private void changeState(State newState) {
        Log.d("myMMXtc", "Changing connection state from " + this.currentState + " to " + newState);
        this.currentState = newState;
    }

    /**
     * Cancels any earlier timer first, so only the most recent timeout can fire. The timeout is in
     * seconds, so 5 schedules 5000 ms on the Timer's own background thread.
     */
    private void startTimer(int timeout) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        Log.d("myMMXtc", "Starting timer with timeout " + timeout + " in state " + currentState);
        // The task does not call the arming state directly. It goes through `timeout()`, which
        // posts to the UI thread, so whichever state is current when it fires handles it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("myMMXtc", "Begin timeout in state " + currentState);
                timeout();
                Log.d("myMMXtc", "End timeout in state " + currentState);
            }
        }, timeout * 1000);
    }

    /**
     * Clearing the reference makes a repeated call do nothing.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Like the event methods below, posting to the UI handler serialises events on one thread, and
     * the state is read only when the runnable runs, not when the event arrives.
     */
    public void splashTimeout() {
        Log.d("myMMXtc", "splashTimeout in state " + currentState);
        Core.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("myMMXtc", "Begin splashTimeout in state " + currentState);
                currentState.splashTimeout();
                Log.d("myMMXtc", "End splashTimeout in state " + currentState);
            }
        });
    }

    public void doLogin() {
        Log.d("myMMXtc", "doLogin in state " + currentState);
        Core.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("myMMXtc", "Begin doLogin in state " + currentState);
                currentState.doLogin();
                Log.d("myMMXtc", "End doLogin in state " + currentState);
            }
        });
    }

    public void doLogout() {
        Log.d("myMMXtc", "doLogout in state " + currentState);
        Core.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("myMMXtc", "Begin doLogout in state " + currentState);
                currentState.doLogout();
                Log.d("myMMXtc", "End doLogout in state " + currentState);
            }
        });
    }

    public void doExit() {
        Log.d("myMMXtc", "doExit in state " + currentState);
        Core.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("myMMXtc", "Begin doExit in state " + currentState);
                currentState.doExit();
                Log.d("myMMXtc", "End doExit in state " + currentState);
            }
        });
    }

    public void handleNetworkDown() {
        Log.d("myMMXtc", "Network down in state " + currentState);
        Core.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("myMMXtc", "Begin handleNetworkDown in state " + currentState);
                currentState.handleNetworkDown();
                Log.d("myMMXtc", "End handleNetworkDown in state " + currentState);
            }
        });
    }

    /**
     * The parameters are final so the posted runnable can capture them.
     */
    public void handleNetworkUp(final boolean wwan, final String networkName) {
        Log.d("myMMXtc", "Network up in state " + currentState);
        Core.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("myMMXtc", "Begin handleNetworkUp in state " + currentState);
                currentState.handleNetworkUp(wwan, networkName);
                Log.d("myMMXtc", "End handleNetworkUp in state " + currentState);
            }
        });
    }

    /**
     * `code` is the SIP registration status. The states treat 200 as registered, 100 as still in
     * progress, 404 as its own case, and any other code as a general failure.
     */
    public void handleSipRegistrationResponse(final int code, final String status) {
        Log.d("myMMXtc", "Handle SIP registration response in state " + currentState + ", code=" + code + ", message=" + status);
        Core.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("myMMXtc", "Begin handleSipRegistrationResponse in state " + currentState);
                currentState.handleSipRegistrationResponse(code, status);
                Log.d("myMMXtc", "End handleSipRegistrationResponse in state " + currentState);
            }
        });
    }


    /**
     * No state here overrides `handleResult`, so the call reaches `BaseState` and is only logged.
     */
    public void handleStateResult(final int code, final String message) {
        Log.d("myMMXtc", "Handle result from state " + currentState + ", code=" + code + ", message=" + message);
        Core.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("myMMXtc", "Begin handleResult in state " + currentState);
                currentState.handleResult(code, message);
                Log.d("myMMXtc", "End handleResult in state " + currentState);
            }
        });
    }

    /**
     * Runs directly, without posting. Stopping the timer prevents timeout-driven retries while in
     * the background, and the job takes over keep-alive.
     */
    public void enterBackground() {
        Log.d("myMMXtc", "enterBackground in " + this.currentState);
        stopTimer();
        startJobService();
    }

    /**
     * Only cancels the keep-alive job. No timer is restarted here.
     */
    public void enterForeground() {
        Log.d("myMMXtc", "enterForeground in " + this.currentState);

        stopJobService();
    }

    /**
     * Public so the timer thread can call it. It hops onto the UI thread like the other events.
     */
    public void timeout() {
        Log.d("myMMXtc", "timeout in " + this.currentState);
        Core.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("myMMXtc", "Begin timeout in state " + currentState);
                currentState.timeout();
                Log.d("myMMXtc", "End timeout in state " + currentState);
            }
        });
    }

    /**
     * Starts the target activity from whichever activity is current when the runnable runs, then
     * finishes that activity, so Back does not return to it.
     */
    private void changeActivity(final Class activityClass) {
        Core.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                myMMXtcApplication.getInstance().getCurrentActivity()
                        .startActivity(new Intent().setClass(myMMXtcApplication.getInstance().getCurrentActivity(), activityClass));
                myMMXtcApplication.getInstance().getCurrentActivity().finish();
            }
        });
    }

    /**
     * Schedules a one-shot `CoreJobService` run within 60 to 120 seconds that requires any
     * network, lasts until reboot, and replaces any job with the same tag. `mustSchedule` throws
     * on failure, and that exception is logged here and not passed on.
     */
    private void startJobService() {
        Log.d("myMMXtc", "----- startJobService");
        try {
            currentJob = jobDispatcher.newJobBuilder()
                    .setService(CoreJobService.class)
                    .setTag("mymmxtc-keep-alive")
                    .setRecurring(false)
                    .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                    .setTrigger(Trigger.executionWindow(60, 120))
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(Constraint.ON_ANY_NETWORK)
                    .build();
            jobDispatcher.mustSchedule(currentJob);
        } catch (Exception e) {
            Log.w("myMMXtc", "Caught exception starting job service:", e);
        }
    }

    /**
     * Cancels by the same tag that `startJobService` uses.
     */
    private void stopJobService() {
        Log.d("myMMXtc", "----- stopJobService");
        try {
            jobDispatcher.cancel("mymmxtc-keep-alive");
        } catch (Exception e) {
            Log.w("myMMXtc", "Caught exception stopping job service:", e);
        }
    }

    /**
     * Has one method per event that the handler forwards. Each state reacts only to the events it
     * overrides.
     */
    private interface State {
        void splashTimeout();

        void doLogin();

        void doLogout();

        void doExit();

        void timeout();

        void handleNetworkDown();

        void handleNetworkUp(boolean wwan, String networkName);

        void handleSipRegistrationResponse(int code, String status);

        void handleResult(int code, String message);
    }

    /**
     * By default an event is logged and ignored. `doExit` is the exception: no subclass overrides
     * it, so in every state it stops the Linphone manager and exits the application.
     */
    private class BaseState implements State {

        public String toString() {
            return this.getClass().getSimpleName();
        }

        public void splashTimeout() {
            Log.d("myMMXtc", "splashTimeout not implemented in state " + this);
        }

        public void doLogin() {
            Log.d("myMMXtc", "doLogin not implemented in state " + this);
        }

        public void doLogout() {
            Log.d("myMMXtc", "doLogout not implemented in state " + this);
        }

        public void doExit() {
            Log.d("myMMXtc", "doExit in state " + this);
            Core.getInstance().getLinphoneManager().isSipRegistered();
            Core.getInstance().getLinphoneManager().stop();
            myMMXtcApplication.getInstance().exit();
        }

        public void timeout() {
            Log.d("myMMXtc", "timeout not implemented in state " + this);
        }

        public void handleNetworkDown() {
            Log.d("myMMXtc", "handleNetworkDown not implemented in state " + this);
        }

        public void handleNetworkUp(boolean wwan, String networkName) {
            Log.d("myMMXtc", "handleNetworkUp not implemented in state " + this);
        }

        public void handleSipRegistrationResponse(int code, String status) {
            Log.d("myMMXtc", "handleSipRegistrationResponse not implemented in state " + this);
        }

        public void handleResult(int code, String message) {
            Log.d("myMMXtc", "handleResult not implemented in state " + this);
        }

    }

    /**
     * Waits for the splash timeout, then picks a path from the stored credentials. It only toggles
     * the connection banner when the network changes.
     */
    public class InitialState extends BaseState {


        public InitialState() {
            Log.d("myMMXtc", "Created state " + this);
        }

        public void splashTimeout() {
            String domain = Preferences.get("domain", "");
            String username = Preferences.get("username", "");
            String password = Preferences.get("password", "");

            // A stored "sip:user@domain" username carries its own domain
            if (username != null && username.contains("sip:") && username.contains("@")) {
                // For example, "sip:user@host" gives atPos 8 and sipPos 3, so the username becomes
                // "user" and the domain becomes "host". If nothing follows the '@', the stored
                // domain is kept.
                int atPos = username.indexOf("@");
                int sipPos = username.indexOf(":");
                if (atPos + 1 < username.length())
                    domain = username.substring(atPos + 1);
                username = username.substring(sipPos + 1, atPos);
            }

            // Only the password length is logged.
            Log.d("myMMXtc", "splashTimeout: domain=" + domain + ", username=" + username + ", password=" + password.length());

            // With all three values present, the credentials go into Core and `LoggingInState`
            // starts the login from its constructor. Otherwise `LoginState` shows the login
            // screen.
            if (domain != null && !domain.isEmpty() && username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
                Core core = Core.getInstance();
                core.setDomain(domain);
                core.setUserInfo(username, password);

                changeState(new LoggingInState());
            } else {
                changeState(new LoginState());
            }
        }

        public void handleNetworkDown() {
            Core.getInstance().getConnectionManager().showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
        }

        public void handleNetworkUp(boolean wwan, String networkName) {
            Core.getInstance().getConnectionManager().hideConnectionStatusBanner();
        }
    }

    /**
     * Its constructor switches to `LoginActivity` unless that activity is already current. After
     * that it only waits for `doLogin`.
     */
    public class LoginState extends BaseState {

        public LoginState() {
            Log.d("myMMXtc", "Created state " + this);

            if (myMMXtcApplication.getInstance().getCurrentActivity() instanceof SplashScreenActivity
                    || !(myMMXtcApplication.getInstance().getCurrentActivity() instanceof LoginActivity)) {
                changeActivity(LoginActivity.class);
            }
        }

        /**
         * The credentials are expected to be in Core already, because `LoggingInState` logs in
         * with them.
         */
        public void doLogin() {
            changeState(new LoggingInState());
        }

    }

    /**
     * Re-creates a missing Core or Linphone manager, arms a 5-second timeout, and runs the XML-RPC
     * login. A successful login only starts SIP registration, and the outcome arrives later
     * through `handleSipRegistrationResponse`.
     */
    public class LoggingInState extends BaseState {

        public LoggingInState() {
            Log.d("myMMXtc", "Created state " + this);

            if (Core.getInstance() == null) {
                Log.d("myMMXtc", "Core is null when trying to login, re-creating...");
                myMMXtcApplication.getInstance().init();
            } else if (Core.getInstance().getLinphoneManager() == null) {
                Log.d("myMMXtc", "LinphoneManager is null when trying to login, re-creating...");
                Core.getInstance().init(myMMXtcApplication.getContext(), myMMXtcApplication.getInstance().getVersionName());
            }
            // Armed before the login runs. If no SIP response arrives within 5 seconds, `timeout`
            // shows a banner but stays in this state.
            startTimer(5);
            new LoginAsyncTask() {
                @Override
                public void loginSuccess() {
                    Log.d("myMMXtc", "--- xmlrpcLogin success");
                    Core.getInstance().getConnectionManager().hideConnectionStatusBanner();
                    Core.getInstance().getLinphoneManager().register(Core.SIP_REGISTRATION_INTERVAL);
                }

                @Override
                public void loginFailure() {
                    Log.d("myMMXtc", "--- xmlrpcLogin failure");
                    // With the network up, a failure is treated as wrong credentials and sends the
                    // user back to login. With the network down, only the banner is shown and the
                    // state does not change.
                    if (Core.getInstance().getConnectionManager().getNetworkManager().isConnected()) {
                        Core.getInstance().setLoginError(LoginActivity.CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD);
                        changeState(new LoginState());
                    } else {
                        Core.getInstance().getConnectionManager().showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
                    }
                }

                @Override
                public void connectionFailed() {
                    Log.d("myMMXtc", "--- xmlrpcLogin network error");
                    // In the login view this sets the error and reopens `LoginActivity` without
                    // changing the state. Elsewhere only a banner is shown.
                    if (Core.getInstance().getConnectionManager().isInLoginView()) {
                        Core.getInstance().setLoginError(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
                        changeActivity(LoginActivity.class);
                    } else if (Core.getInstance().getConnectionManager().getNetworkManager().isConnected()) {
                        Core.getInstance().getConnectionManager().showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
                    } else {
                        Core.getInstance().getConnectionManager().showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
                    }
                }

            }.execute();
        }

        /**
         * Network changes are ignored while a login is in progress.
         */
        public void handleNetworkDown() {
        }

        public void handleNetworkUp(boolean wwan, String networkName) {
        }

        /**
         * 200 completes the login, 100 means wait, 404 is reported as wrong credentials, and any
         * other code is reported as no contact with the server.
         */
        public void handleSipRegistrationResponse(int code, String status) {
            switch (code) {
                case 200:
                    int encryption = Preferences.get("encryption", 0);
                    Core.getInstance().setEncryption(encryption);

                    final Core core = Core.getInstance();
                    // Saving the credentials after a confirmed registration is what lets the next
                    // `splashTimeout` log in automatically.
                    Preferences.put("validLogin", Boolean.valueOf(true));
                    Preferences.put("domain", core.getHttpDomain());
                    Preferences.put("username", core.getUsername());
                    Preferences.put("password", core.getPassword());
                    Preferences.put("sip", core.getCurrentSipAddress());
                    Preferences.save();
                    final Settings settings = Core.getInstance().getSettings();
                    // Applies the stored media-proxy choice again, but only when the proxy feature
                    // is enabled.
                    if (settings.getIsMediaProxyEnabled()) {
                        settings.setUseMediaProxy(settings.getUseMediaProxy());
                    }
                    changeState(new IdleState());
                    break;
                case 100:
                    break;
                case 404:
                    Core.getInstance().setLoginError(LoginActivity.CONNECTION_ERROR_WRONG_USERNAME_OR_PASSWORD);
                    changeState(new LoginState());
                    break;
                default:
                    Core.getInstance().setLoginError(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
                    changeState(new LoginState());
                    break;
            }
        }

        @Override
        public void timeout() {
            Core.getInstance().getConnectionManager().showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
        }

    }

    /**
     * This is the logged-in state. Its constructor fetches messages and shows the main menu if
     * another activity is current.
     */
    public class IdleState extends BaseState {

        public IdleState() {
            Log.d("myMMXtc", "Created state " + this);
            new GetMessagesAsyncTask().execute();

            // If not already in main menu, change activity
            if (!(myMMXtcApplication.getInstance().getCurrentActivity() instanceof MainMenuActivity)) {
                changeActivity(MainMenuActivity.class);
            }
        }

        public void doLogout() {
            changeState(new LoginState());
        }

        public void handleNetworkDown() {
        }

        /**
         * Re-registers when the network returns. The result comes back through
         * `handleSipRegistrationResponse`.
         */
        public void handleNetworkUp(boolean wwan, String networkName) {
            Core.getInstance().getLinphoneManager().refreshRegisters();
        }

        /**
         * On 100 in the foreground, a 5-second timer checks later whether registration finished.
         * 200 does not stop that timer. 404 moves to the no-connection state, which immediately
         * re-runs the XML-RPC login, and any other code enters it with -1.
         */
        public void handleSipRegistrationResponse(int code, String status) {
            switch (code) {
                case 200:
                    break;
                case 100:
                    if (!Core.getInstance().isBackground()) {
                        startTimer(5);
                    }
                    break;
                case 404:
                    changeState(new IdleNoConnectionToServerState(404));
                    break;
                default:
                    changeState(new IdleNoConnectionToServerState(-1));
                    break;
            }
        }

        @Override
        public void timeout() {
            // If still registered, nothing happens. If the last code is still 100, only a banner
            // is shown. Otherwise the state moves to no-connection with -1.
            if (Core.getInstance().getLinphoneManager().isSipRegistered()) {
                Log.d("myMMXtc", "----- timeout in still registered");
            } else if (Core.getInstance().getLinphoneManager().getLastSipRegistretionCode() == 100) {
                Core.getInstance().getConnectionManager().showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
            } else {
                Log.d("myMMXtc", "----- timeout in NOT registered");
                changeState(new IdleNoConnectionToServerState(-1));
            }
        }
    }

    /**
     * Shows the banner on entry and retries with a doubling delay. A SIP 200 returns to
     * `IdleState`.
     */
    public class IdleNoConnectionToServerState extends BaseState {
        /**
         * This is per instance, so each entry to this state starts again at 2 seconds.
         */
        private int reloginTimeout = 2;

        public IdleNoConnectionToServerState(int sipRegCode) {
            Log.d("myMMXtc", "Created state " + this + ", errorCode=" + sipRegCode);

            // Only a 404 triggers an immediate XML-RPC login here. With -1 nothing is scheduled,
            // and the next retry comes from a later SIP response or timeout that reaches this
            // state.
            Core.getInstance().getConnectionManager().showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
            if (sipRegCode == 404)
                newXmlRpcLogin();
        }

        @Override
        public void timeout() {
            // A 404 as the last code means logging in again rather than re-registering. In the
            // background nothing runs and no timer is re-armed.
            if (Core.getInstance().getLinphoneManager().getLastSipRegistretionCode() == 404) {
                newXmlRpcLogin();
            } else if (!Core.getInstance().isBackground()) {
                // Registers again; exponential back-off, capped at 120 seconds
                Core.getInstance().getLinphoneManager().register(Core.SIP_REGISTRATION_INTERVAL);
                // The delay doubles before the timer is armed, so the first timeout-driven retry
                // waits 4 seconds, then 8, 16, 32 and 64. The next value, 128, is capped to 120.
                reloginTimeout *= 2;
                if (reloginTimeout > 120)
                    reloginTimeout = 120;
                startTimer(reloginTimeout);
            }
        }

        @Override
        public void handleNetworkDown() {
        }

        @Override
        public void handleNetworkUp(boolean wwan, String networkName) {
        }

        @Override
        public void handleSipRegistrationResponse(int code, String status) {
            // 200 hides the banner and returns to Idle. 404 and other failures re-arm the timer at
            // the current delay without doubling it, and only in the foreground.
            switch (code) {
                case 200:
                    Core.getInstance().getConnectionManager().hideConnectionStatusBanner();
                    changeState(new IdleState());
                    break;
                case 100:
                    break;
                case 404:
                    Core.getInstance().setLoginError(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
                    if (!Core.getInstance().isBackground()) {
                        startTimer(reloginTimeout);
                    }
                    break;
                default:
                    Core.getInstance().getConnectionManager().showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NO_CONTACT_WITH_SERVER);
                    if (!Core.getInstance().isBackground()) {
                        startTimer(reloginTimeout);
                    }
                    break;
            }
        }

        /**
         * A successful login only re-registers with SIP, and the registration response decides
         * what happens next. A failure or a network error shows the banner and re-arms the timer
         * at the current delay.
         */
        private void newXmlRpcLogin() {
            new LoginAsyncTask() {
                @Override
                public void loginSuccess() {
                    Log.d("myMMXtc", "--- xmlrpcLogin success");
                    Core.getInstance().getLinphoneManager().register(Core.SIP_REGISTRATION_INTERVAL);
                }

                @Override
                public void loginFailure() {
                    Log.d("myMMXtc", "--- xmlrpcLogin failure");
                    Core.getInstance().getConnectionManager().showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
                    if (!Core.getInstance().isBackground()) {
                        startTimer(reloginTimeout);
                    }
                }

                @Override
                public void connectionFailed() {
                    Log.d("myMMXtc", "--- xmlrpcLogin network error");
                    Core.getInstance().getConnectionManager().showConnectionStatusBanner(LoginActivity.CONNECTION_ERROR_NETWORK_ERROR);
                    if (!Core.getInstance().isBackground()) {
                        startTimer(reloginTimeout);
                    }
                }

            }.execute();
        }
    }
}
