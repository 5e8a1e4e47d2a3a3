package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;

import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;

public class LoginTest extends AppRun {
    @Test
    public void loginReachesMainMenu() {
        launch();
        Activity login = next(LoginActivity.class);
        type(login, R.id.edit_login_domain, "localhost:" + port);
        type(login, R.id.edit_login_username, "alice");
        type(login, R.id.edit_login_password, "secret");
        click(login, R.id.check_login_privacy_policy);
        click(login, R.id.check_login_terms_of_use);
        click(login, R.id.btn_login_login);
        Activity menu = next(MainMenuActivity.class);
        waitFor("registered", () -> Core.getInstance().getConnectionManager().isRegistered());
        assertEquals("4670100001", Core.getInstance().getCurrentSipAddress());
    }
}
