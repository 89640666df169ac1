/*
 * Stand-in for the old Facebook Android SDK's Facebook class (a sign-in service whose Graph server
 * can't be reached here), with the members this app calls. Log-in completes only with the token
 * that the system property facebook.login.token supplies; requests go over HTTP to the Graph base
 * URL in facebook.graph.url (Graph's own by default).
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onCancel();
    }

    private String accessToken;
    // Milliseconds since the epoch; 0 means the token does not expire.
    private long accessExpires;

    /**
     * appId is ignored, even when it is null, whereas the old SDK's constructor throws
     * IllegalArgumentException for a null app id.
     */
    public Facebook(String appId) {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /** The session's token, or null without a valid session. */
    public String getSession() {
        return isSessionValid() ? accessToken : null;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        String token = System.getProperty("facebook.login.token");
        if (token == null || token.isEmpty()) {
            listener.onCancel();
            return;
        }
        accessToken = token;
        // A zero expiry makes this token never expire, where the SDK takes the expiry from the
        // expires_in value that the login dialog returns.
        accessExpires = 0;
        Bundle values = new Bundle();
        values.putString("access_token", token);
        listener.onComplete(values);
    }

    public String request(String graphPath) throws IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    /** Returns the response body, an error's JSON included, as the old SDK did. */
    public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
        StringBuilder url = new StringBuilder(System.getProperty("facebook.graph.url", "https://graph.facebook.com/"));
        url.append(graphPath.startsWith("/") ? graphPath.substring(1) : graphPath).append('?');
        for (String key : params.keySet())
            url.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(params.getString(key), "UTF-8")).append('&');
        if (accessToken != null)
            url.append("access_token=").append(URLEncoder.encode(accessToken, "UTF-8"));

        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setRequestMethod(httpMethod);
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) != -1; )
            body.write(buffer, 0, n);
        connection.disconnect();
        return body.toString("UTF-8");
    }
}
