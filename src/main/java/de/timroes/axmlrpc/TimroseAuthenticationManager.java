/*
 * Keeps one user name and password pair and, only when both are non-null and non-empty, adds a
 * Basic Authorization header holding the Base64 of "user:pass" to a connection; otherwise it
 * leaves the connection unchanged.
 */
package de.timroes.axmlrpc;

import de.timroes.base64.Base64;

import java.net.HttpURLConnection;

/**
 * This class holds the authentication information for the auth basic
 * method.
 *
 */
public class TimroseAuthenticationManager {


    private String user = null;
    private String pass = null;


    public void clearAuthData() {
        user = null;
        pass = null;
    }

    public void setAuthData(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }

    public void setAuthentication(HttpURLConnection urlConnection) {
        if(user != null && pass != null && user.length() > 0 && pass.length() > 0)
        urlConnection.addRequestProperty("Authorization", "Basic " + Base64.encode(user+":"+pass));
    }

}
