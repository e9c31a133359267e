package com.obrorix.realtime;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton HTTP REST API client for the cloud service.
 */
public class ObrorixHttpClient {
    private static final String BASE_URL = System.getProperty("obrorix.server", "https://www.vendor.example/");
    private static final String LOGIN_URL = BASE_URL + "app_moodtracker/check_app_login-J.php";
    /**
     * A single client is shared by every call, so all requests use the same cookie store.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private static PersistentCookieStore cookieStore;
    private static Context context;

    /**
     * Initialize the http client.
     * Should be called once before any other method.
     */
    public static void initialize (Context ctx) {
        // Must run before any other method; until then cookieStore is null, and clearing or
        // checking the store throws.
        context = ctx;
        // A PersistentCookieStore keeps cookies across app restarts, so a login can outlast the
        // process.
        cookieStore = new PersistentCookieStore(context);
        client.setCookieStore(cookieStore);
    }

    /**
     * Clears credentials from cookie store
     */
    public static void clearCookieStore() {
        cookieStore.clear();
    }

    /**
     * Check if logged to the cloud service.
     * @return <code>true</code> if logged otherwise <code>false</code>
     */
    public static boolean isEmpaLogged() {
        // Expired cookies are removed first, so a stale session cookie never counts as logged in.
        cookieStore.clearExpired(new Date());
        List<Cookie> cookies = cookieStore.getCookies();
        for (Cookie c : cookies) {
            // A session counts as logged in only if a "session_id" cookie exists for exactly this
            // domain.
            if (c.getDomain().equals(URI.create(BASE_URL).getHost()) && c.getName().equals("session_id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Perform cloud logout. Clears credentials from cookie store
     */
    public static void logout() {
        cookieStore.clear();
    }

    /**
     *
     * Login to the cloud service.
     * Response handlers are called from UI thread.
     *
     * @param user User email
     * @param password User password
     * @param version version string sent with the login request
     * @param handler result callback
     */
    public static void login(String user, String password, String version, AsyncHttpResponseHandler handler) {
        try {
            JSONObject jParams = new JSONObject();
            jParams.put("user", user);
            jParams.put("password", password);
            jParams.put("version", version);
            StringEntity params = new StringEntity(jParams.toString(), "UTF-8");
            client.post(context, LOGIN_URL, params, "application/json", handler);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
