/*
 * Central access point for VK. It holds the current authorization and owns a Browser that sends
 * HTTP requests. It also exposes category objects that build parameters and send them back through
 * call or directCall. API calls go to the method endpoint with the access token and API version
 * added, while direct calls post only the caller's parameters to the site address. Auth is
 * replaced as a whole by Authorize, reauthorize and logout, and each call reads Auth.Token when it
 * is sent. Both base addresses pass through vkUrl, so setting ServerUrl moves all traffic to
 * another server.
 */
package com.clockbyte.vkgroupwatcher.vk;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.clockbyte.vkgroupwatcher.Browser;
import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.WebForm;
import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONObject;

/**
 * AndroidAnnotations generates VkApiEx_ from this annotation, and only VkApiEx_.getInstance_ sets
 * CommonPref, so code should obtain the instance there rather than construct this class.
 */
@EBean(scope = EBean.Scope.Singleton)
public class VkApiEx {

    public static final String BASE_DIRECT_URL = "https://vk.com/";
    //VK application id
    public static final int AppId = 0;
    private static final String ACCESS_TOKEN_PARAM = "access_token";
    private static final String VERSION_PARAM = "v";
    private static final String BASE_API_URL = "https://api.vk.com/method/";
    private static final String TAG = "VkApiEx";
    private static String REDIRECT_URL = "https://oauth.vk.com/blank.html";
    /**
     * Base address of a server that answers for VK's site and API, e.g. "http://127.0.0.1:8080";
     * null (the default, unless the system property "vk.server" is given) keeps VK's own addresses.
     */
    public static String ServerUrl = System.getProperty("vk.server");
    public final GroupsCategory Groups;
    public final UsersCategory Users;
    public final BoardCategory Board;
    final WallCategory Wall;
    public final WatchCategory Watch;
    public VkAuthorization Auth;
    private final Browser Browser;
    private final Context Context;
    /**
     * Sent as the "v" parameter on every request made by both call overloads.
     */
    private final String ApiVersion = "5.37";

    @Pref
    CommonPref_ CommonPref;

    /**
     * Auth is loaded before the categories are built, and each category receives this before
     * construction ends. CommonPref is still null at this point because the generated subclass
     * sets it afterwards.
     */
    public VkApiEx(Context context) {
        Context = context;
        Auth = VkAuthorization.loadFromPref(Context);
        Browser = new Browser(context);
        Groups = new GroupsCategory(this);
        Users = new UsersCategory(this);
        Wall = new WallCategory(this);
        Watch = new WatchCategory(this);
        Board = new BoardCategory(this);
    }

    /**
     * Returns true if user is authorized.
     **/
    public boolean isAuthorized() {
        // A stored token can be present but past its lifetime, so both checks are needed.
        // isExpired returns false when no positive lifetime is stored, so such a token stays valid
        // indefinitely.
        return Auth.isAuthorized && !Auth.isExpired();
    }

    /**
     * Reload authorization from preferences.
     **/
    public void reauthorize() {
        Auth = VkAuthorization.loadFromPref(Context);
    }

    /**
     * Returns true if user cookies are expired.
     **/
    public synchronized boolean CookiesIsExpired() {
        return false;
    }

    /**
     * Refresh RemixSid cookie.
     * Returns true if successful.
     */
    public synchronized boolean refreshRemixsidCookies() {
        // Synchronized on the singleton, so concurrent refresh requests run one after another.
        return Browser.refreshRemixsidCookies();
    }

    /**
     * Logout.
     **/
    public void logout() {
        CbLog.i(TAG, "Logout");
        // The stored token is cleared first, so the reload below builds Auth from the emptied
        // preferences instead of the old values.
        new AccessTokenPref_(Context).clear();

        Browser.CookieStore.clear();
        Auth = VkAuthorization.loadFromPref(Context);
        //remove cookies
        try {
            final CookieManager cookieManager = CookieManager.getInstance();
            // From Lollipop on, removeAllCookies(null) clears the WebView cookies asynchronously.
            // Older devices need a CookieSyncManager running around removeAllCookie.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(null);
            } else {
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(Context);
                cookieSyncMngr.startSync();

                cookieManager.removeAllCookie();
                cookieSyncMngr.stopSync();
            }
        } catch (Exception e) {
            // Failures here are only logged, so logout still completes with the preferences and
            // the Browser cookie store already cleared.
            CbLog.e(TAG, "error of removing cookies", e);
        }
    }

    /**
     * Get authorizatino token.
     *
     * @param url url used for redirection
     * @throws VkException
     **/
    public Boolean Authorize(String url) throws VkException {
        if (url == null) return false;
        CbLog.i(TAG, "url=" + url);
        // Only the OAuth redirect address carries a result; any other page the login flow passes
        // through returns false so the caller keeps waiting. A redirect containing "error=" means
        // the login was rejected and raises DirectAuthorizationFiled. Any other redirect is parsed
        // and persisted.
        if (url.startsWith(REDIRECT_URL)) {
            if (url.contains("error=")) {
                throw new VkException(VkErrors.DirectAuthorizationFiled, "Invalid login/password", url);
            }

            Auth = VkAuthorization.from(url);
            Auth.saveToPref(Context);

            return true;
        } else
            return false;
    }

    RequestHandle call(String method, VkParameters parameters, VkApiResponseHandler<JSONObject> responseHandler) {
        URI uri = getApiUrl(method);

        // getAll returns an unmodifiable view, so the parameters are copied into a new map. The
        // token and version are put after the copy, so they override any caller entries with the
        // same keys.
        Map<String, String> all = new HashMap<>();
        all.putAll(parameters.getAll());
        all.put(ACCESS_TOKEN_PARAM, Auth.Token);//additional token key and value
        all.put(VERSION_PARAM, ApiVersion);//API version
        WebForm form = WebForm.from(uri, uri, all);

        // This overload returns immediately with a handle and reports through responseHandler. The
        // overload below returns the parsed response directly.
        return Browser.getJson(form, responseHandler);
    }

    VkResponse<JSONObject> call(String method, VkParameters parameters) {
        URI uri = getApiUrl(method);

        Map<String, String> all = new HashMap<>();
        all.putAll(parameters.getAll());
        all.put(ACCESS_TOKEN_PARAM, Auth.Token);//additional token key and value
        all.put(VERSION_PARAM, ApiVersion);//API version
        WebForm form = WebForm.from(uri, uri, all);

        return Browser.getJson(form);
    }

    public RequestHandle directCall(String method, VkParameters parameters, AsyncHttpResponseHandler responseHandler) {
        URI uri = getDirectUrl(method);

        // Direct site calls carry no access token or version; they rely on the Browser's cookies
        // instead.
        Map<String, String> all = new HashMap<>();
        all.putAll(parameters.getAll());
        WebForm form = WebForm.from(uri, uri, all);

        return Browser.sendPost(form, responseHandler);
    }

    public VkResponse<String> directCall(String method, VkParameters parameters) {
        URI uri = getDirectUrl(method);

        Map<String, String> all = new HashMap<>();
        all.putAll(parameters.getAll());
        WebForm request = WebForm.from(uri, uri, all);

        return Browser.sendPost(request);
    }

    private URI getApiUrl(String method) {
        return URI.create(vkUrl(BASE_API_URL) + method);
    }

    private URI getDirectUrl(String method) {
        return URI.create(vkUrl(BASE_DIRECT_URL) + method);
    }

    /**
     * The VK address with its scheme and host replaced by ServerUrl when that is set.
     */
    public static String vkUrl(String url) {
        return ServerUrl == null ? url : url.replaceFirst("^https?://[^/]+", ServerUrl);
    }

    /**
     * Replacements run in the order listed and "&amp;" comes first, so "&amp;lt;" ends up as "<".
     * Null input returns null, and the result is trimmed.
     */
    public static String unescape(String str) {
        if (str == null) return null;
        // Because "<br>" is replaced before "&lt;" and "&gt;" are decoded, "&lt;br&gt;" ends as
        // the literal text "<br>", not a newline.
        return str.replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("<br>", "\n")
                .replace("&gt;", ">")
                .replace("&lt;", "<")
                .replace("<br/>", "\n")
                .replace("&ndash;", "-")
                .trim();
    }

}
