/*
 * Stand-in for Facebook's Graph API: "me" with fields=posts.fields(message)[.since(T)].limit(N)
 * over the posts a run adds, and me/permissions; every request needs the run's access token.
 * The Facebook stand-in of stubs/lib reaches it through the facebook.graph.url setting.
 */
package com.garvanix.dictionaryplus.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer extends HttpStandIn {

    private static final Pattern POSTS = Pattern.compile("posts\\.fields\\(message\\)(?:\\.since\\((\\d+)\\))?\\.limit\\((\\d+)\\)");

    private final String accessToken;
    // {seconds since the epoch, message}, oldest first
    private final List<Object[]> posts = new ArrayList<>();

    public GraphServer(String accessToken) throws IOException {
        this.accessToken = accessToken;
        System.setProperty("facebook.graph.url", baseUrl());
    }

    public synchronized void addPost(long createdSeconds, String message) {
        posts.add(new Object[] { createdSeconds, message });
    }

    public synchronized void clear() {
        posts.clear();
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        try {
            if (!accessToken.equals(query.get("access_token"))) {
                send(exchange, 400, "application/json", new JSONObject().put("error", new JSONObject()
                        .put("message", "Invalid OAuth access token.").put("type", "OAuthException").put("code", 190)).toString());
            } else if (path.equals("/me/permissions")) {
                send(exchange, 200, "application/json", new JSONObject().put("data", new JSONArray()
                        .put(new JSONObject().put("permission", "user_posts").put("status", "granted"))).toString());
            } else if (path.equals("/me") && query.containsKey("fields") && POSTS.matcher(query.get("fields")).matches()) {
                Matcher m = POSTS.matcher(query.get("fields"));
                m.matches();
                long since = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
                int limit = Integer.parseInt(m.group(2));
                JSONArray data = new JSONArray();
                for (int i = posts.size() - 1; i >= 0 && data.length() < limit; i--)
                    if ((Long) posts.get(i)[0] >= since)
                        data.put(new JSONObject().put("message", posts.get(i)[1]).put("id", "1_" + i));
                send(exchange, 200, "application/json", new JSONObject().put("id", "1")
                        .put("posts", new JSONObject().put("data", data)).toString());
            } else {
                send(exchange, 404, "application/json", "{\"error\":{\"message\":\"Unknown path\"}}");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
