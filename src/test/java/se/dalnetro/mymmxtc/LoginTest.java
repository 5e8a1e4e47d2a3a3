package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.dalnetro.mymmxtc.base.Core;

public class LoginTest extends AppRun {
    @Test
    public void loginReachesMainMenu() {
        loginAs("alice", "secret");
        assertEquals("4670100001", Core.getInstance().getCurrentSipAddress());
    }
}
