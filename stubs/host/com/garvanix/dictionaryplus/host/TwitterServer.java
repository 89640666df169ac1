/*
 * Stand-in for the Twitter API: OAuth 1.0a request and access tokens, an authorize page that
 * redirects to the app's callback with a verifier, and statuses/user_timeline (page, count,
 * since_id) over the tweets a run adds. twitter4j's own settings point at it.
 */
package com.garvanix.dictionaryplus.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterServer extends HttpStandIn {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(oauth_[a-z_]+)=\"([^\"]*)\"");

    private final List<String> tweets = new ArrayList<>();
    // request token -> callback, request token -> verifier, and the access tokens given out
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final List<String> accessTokens = new ArrayList<>();
    private int issued;

    public TwitterServer() throws IOException {
        String base = baseUrl();
        // twitter4j takes the JVM's http.proxyHost (meant for the word lists) unless told otherwise
        System.setProperty("twitter4j.http.proxyHost", "");
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
    }

    /** Adds a tweet of the user's; the tweet added last is the newest. Its id is returned. */
    public synchronized long addTweet(String text) {
        tweets.add(text);
        // The id is the tweet's 1-based position in the list, so ids run 1, 2, 3 in the order
        // tweets are added, unlike Twitter's large time-based ids.
        return tweets.size();
    }

    public synchronized void clear() {
        tweets.clear();
    }

    // The oauth_ parameters of the Authorization header and of a form body.
    private static Map<String, String> oauth(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find())
                params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        return params;
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        Map<String, String> oauth = oauth(exchange);
        // Any request that carries oauth_consumer_key gets a token here, since neither the
        // consumer key nor the OAuth signature is checked, unlike Twitter, which refuses a request
        // whose signature does not verify.
        if (path.equals("/oauth/request_token") && oauth.containsKey("oauth_consumer_key")) {
            String token = "request-" + (++issued);
            callbacks.put(token, oauth.getOrDefault("oauth_callback", "oob"));
            send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=secret-" + issued + "&oauth_callback_confirmed=true");
        } else if ((path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) && callbacks.containsKey(query.get("oauth_token"))) {
            String token = query.get("oauth_token");
            String verifier = "verifier-" + (++issued);
            verifiers.put(token, verifier);
            exchange.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            send(exchange, 302, "text/plain", "");
        } else if (path.equals("/oauth/access_token") && oauth.get("oauth_verifier") != null
                && oauth.get("oauth_verifier").equals(verifiers.remove(oauth.get("oauth_token")))) {
            String token = "access-" + (++issued);
            accessTokens.add(token);
            send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=secret-" + issued + "&user_id=1&screen_name=user");
        } else if (path.equals("/1.1/statuses/user_timeline.json") && accessTokens.contains(oauth.get("oauth_token"))) {
            send(exchange, 200, "application/json", timeline(query));
        } else if (path.startsWith("/1.1/")) {
            send(exchange, 401, "application/json", "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
        } else {
            send(exchange, 401, "text/plain", "Invalid request token");
        }
    }

    // Newest first; page is 1-based, and since_id keeps only the tweets after that id.
    private String timeline(Map<String, String> query) {
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        // count is used as given, with no upper limit, whereas Twitter's user_timeline caps it at
        // 200.
        int count = Integer.parseInt(query.getOrDefault("count", "20"));
        long sinceId = Long.parseLong(query.getOrDefault("since_id", "0"));
        JSONArray statuses = new JSONArray();
        try {
            int skip = (page - 1) * count;
            for (int id = tweets.size(); id > sinceId && statuses.length() < count; id--) {
                if (skip-- > 0)
                    continue;
                statuses.put(new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", tweets.get(id - 1))
                        .put("created_at", "Tue Dec 15 10:00:00 +0000 2026")
                        .put("user", new JSONObject().put("id", 1).put("screen_name", "user").put("name", "user")
                                .put("created_at", "Tue Dec 15 10:00:00 +0000 2026")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return statuses.toString();
    }
}
