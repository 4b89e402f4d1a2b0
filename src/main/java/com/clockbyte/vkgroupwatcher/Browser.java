/*
 * Runs a VK login by acting as a browser over one shared SyncHttpClientEx with a persistent cookie
 * store. Authorize builds the OAuth URL, fetches the login page and posts the filled form; if VK
 * asks for permission, it also posts the allow-access form, and the final redirect URL becomes a
 * VkAuthorization. sendGet and the synchronous sendPost pass through a process-wide 450 ms
 * throttle and follow redirects by hand, sending the original page as Referer. getJson turns
 * posted API forms into JSONObject results or VkException errors. The client's redirect flag is
 * shared state: sendPost turns it off and refreshRemixsidCookies turns it back on.
 */
package com.clockbyte.vkgroupwatcher;

import android.content.Context;

import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.vk.SyncHttpClientEx;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx;
import com.clockbyte.vkgroupwatcher.vk.VkApiResponseHandler;
import com.clockbyte.vkgroupwatcher.vk.VkAuthorization;
import com.clockbyte.vkgroupwatcher.vk.VkAuthorizeDisplay;
import com.clockbyte.vkgroupwatcher.vk.VkAuthorizeScope;
import com.clockbyte.vkgroupwatcher.vk.VkException;
import com.clockbyte.vkgroupwatcher.vk.VkResponse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.net.URI;

import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class Browser {
    private static final String TAG = "Browser";
    /**
     * Caps the hops that redirectTo follows by hand; the first response is not counted.
     */
    private static final int MaxRedirects = 10;

    private final Context ApplicationContext;
    private final SyncHttpClientEx SyncClient;
    /**
     * Public so other code can read or clear the cookies the login sets. Because the store is
     * persistent, the session outlives the process.
     */
    public final PersistentCookieStore CookieStore;

    public Browser(Context applicationContext) {
        ApplicationContext = applicationContext;
        SyncClient = new SyncHttpClientEx(applicationContext);

        // Attached to the client so that every request sends and stores cookies through it.
        CookieStore = new PersistentCookieStore(ApplicationContext);
        SyncClient.setCookieStore(CookieStore);
    }

    /**
     * If the first GET fails it is returned with a null result, so callers must check IsSuccess
     * before reading Result.
     */
    public VkResponse<VkAuthorization> Authorize(int appId, String login, String password) {
        String authUrl = createAuthorizeUrlFor(appId, VkAuthorizeScope.All, VkAuthorizeDisplay.Mobile);
        VkResponse<String> r = sendGet(authUrl);
        if (r.IsSuccess) {
            return sendLogin(r.Result, r.RequestUrl, login, password);
        } else {
            return r.create(null);
        }
    }

    private VkResponse<VkAuthorization> sendLogin(String html, URI requestUrl, String login, String password) {
        WebForm form = WebForm.from(requestUrl, html);

        // If either credential is empty, the form is posted with only the values the page itself
        // carried.
        if (!StringExtensions.isNullOrEmpty(login) && !StringExtensions.isNullOrEmpty(password)) {
            form
                    .withField("email")
                    .filledWith(login)
                    .and()
                    .withField("pass")
                    .filledWith(password);
        }
        VkResponse<String> post = sendPost(form);
        if (post.IsSuccess) {
            VkAuthorization authResult = VkAuthorization.from(post.RequestUrl);
            // A page that still asks for permission is posted back as a second form. A URL that
            // reports authorization ends the flow at once.
            if (authResult.isAuthorizationRequired) {
                return sendAllowAccess(WebForm.from(post.RequestUrl, post.Result), login, password);
            } else if (authResult.isAuthorized) {
                return post.create(authResult);
            }
        }
        // Any path that yields neither a token nor the permission page ends here with code 999 and
        // status -1, including a failed POST.
        VkException authError = new VkException(999, "Invalid login/password", post.RequestUrl.toString());
        return new VkResponse<>(-1, null, authError, post.RequestUrl);

    }

    /**
     * Fetches the VK home page with redirects on, which refreshes the session cookies in
     * CookieStore. It returns true only if the final response succeeded, and it leaves redirects
     * enabled for later sendGet calls.
     */
    public synchronized boolean refreshRemixsidCookies() {
        SyncClient.setEnableRedirects(true);
        VkResponse<String> r = sendGet(VkApiEx.vkUrl("https://vk.com/"));
        return r.IsSuccess;
    }

    /**
     * Static and shared by all instances, so request spacing holds across the whole process.
     */
    private static final Object locker = new Object();
    private static volatile Long lastRequestTime = null;

    /**
     * Keeps at least 450 ms between request starts. For example, if the last request was at 1000
     * and now is 1200, it sleeps 250 ms. The lock is held while sleeping so concurrent callers
     * queue, and the timestamp is taken after the wait. An interrupt is only logged and the
     * request goes ahead early.
     */
    private static synchronized void checkLastRequestTime() {
        synchronized (locker) {
            long dateNow = System.currentTimeMillis();
            if (lastRequestTime != null && dateNow - lastRequestTime <= 450) {
                try {
                    Thread.sleep(450 - (dateNow - lastRequestTime));
                } catch (InterruptedException e) {
                    CbLog.e(TAG, "Error while waiting between requests", e);
                }
            }
            lastRequestTime = System.currentTimeMillis();
        }
    }

    private VkResponse<VkAuthorization> sendAllowAccess(WebForm form, String login, String password) {
        VkResponse<String> allowAccessReponse = sendPost(form);
        if (allowAccessReponse.IsSuccess) {
            return allowAccessReponse.create(VkAuthorization.from(allowAccessReponse.RequestUrl));
        } else {
            return allowAccessReponse.create(null);
        }
    }

    private static Header find(Header[] headers, String header) {
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].getName().equalsIgnoreCase(header)) {
                return headers[i];
            }
        }

        return null;
    }

    /**
     * Query values are joined without URL encoding, so appId 123 gives "client_id=123&". With
     * response_type=token, the outcome comes back in the redirect URL that sendLogin hands to
     * VkAuthorization.from.
     */
    public static String createAuthorizeUrlFor(int appId, String authorizeScope, VkAuthorizeDisplay authorizeDisplay) {
        String client_id = "client_id=" + appId + "&";
        String scope = "scope=" + authorizeScope + "&";
        String display = "display=" + authorizeDisplay + "&";
        String authUrl =
                "https://oauth.vk.com/authorize?" +
                        client_id +
                        scope +
                        "redirect_uri=https://oauth.vk.com/blank.html&" +
                        display +
                        "response_type=token";
        return authUrl;
    }

    /**
     * Ignores the handler argument, so the asynchronous calls also run through the same
     * SyncHttpClientEx.
     */
    private AsyncHttpClient getClient(AsyncHttpResponseHandler response) {
        return SyncClient;
    }

    /**
     * Whether the client follows redirects itself depends on the last setEnableRedirects call. If
     * it does not, a redirect response is followed by redirectTo with the requested URL as
     * Referer.
     */
    private VkResponse<String> sendGet(String url) {
        checkLastRequestTime();
        VkResponse<String> response = SyncClient.get(url);
        if (response.IsSuccess) {
            return response;
        } else if (response.isRedirect()) {
            return redirectTo(response.Location(), url, 1);
        } else {
            return response;
        }
    }

    /**
     * Synchronized with refreshRemixsidCookies because both change the client's redirect flag.
     * Redirects are off so that each hop goes through redirectTo. The last hop's response is
     * returned, and its RequestUrl carries the outcome.
     */
    public synchronized VkResponse<String> sendPost(WebForm form) {
        checkLastRequestTime();
        SyncClient.setEnableRedirects(false);
        Header[] headers = new Header[]{new BasicHeader("Referer", form.getOriginalUrl())};
        VkResponse<String> r = SyncClient.post(
                form.getActionUrl(),
                headers,
                form.toStringEntity(),
                WebExtensions.ContentType.UrlEncoded);
        if (r.isRedirect()) {
            return redirectTo(r.Location(), form.getOriginalUrl(), 1);
        } else {
            return r;
        }
    }

    /**
     * Unlike the synchronous overload, this skips the throttle and follows at most one redirect,
     * through postHandler.
     */
    public RequestHandle sendPost(WebForm form, final AsyncHttpResponseHandler responseHandler) {
        AsyncHttpClient client = getClient(responseHandler);
        client.setEnableRedirects(false);
        Header[] headers = new Header[]{new BasicHeader("Referer", form.getOriginalUrl())};
        return client.post(
                ApplicationContext,
                form.getActionUrl(),
                headers,
                form.toStringEntity(),
                WebExtensions.ContentType.UrlEncoded,
                postHandler(form, responseHandler));
    }

    private AsyncHttpResponseHandler postHandler(final WebForm form, final AsyncHttpResponseHandler responseHandler) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                responseHandler.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // With redirects off, a 3xx arrives here as a failure. One GET to its Location is
                // made with the caller's handler, so that GET's result goes straight to the
                // caller.
                if (WebExtensions.isRedirect(statusCode)) {
                    Header location = find(headers, "Location");
                    redirectTo(location.getValue(), form.getOriginalUrl(), responseHandler);
                } else {
                    responseHandler.onFailure(statusCode, headers, responseBody, error);
                }
            }
        };
    }

    /**
     * Each hop is requested with empty RequestParams and with the first page's URL as Referer.
     */
    private VkResponse<String> redirectTo(String location, String originalUrl, int redirectCounter) {
        Header[] headers = new Header[]{new BasicHeader("Referer", originalUrl)};
        VkResponse<String> r = SyncClient.get(location, headers, new RequestParams());
        // Each further hop is followed in turn, up to MaxRedirects hops in all.
        if (r.isRedirect() && redirectCounter < MaxRedirects) {
            return redirectTo(r.Location(), originalUrl, redirectCounter + 1);
        }
        return r;
    }

    private RequestHandle redirectTo(String location, String originalUrl, AsyncHttpResponseHandler response) {
        Header[] headers = new Header[]{new BasicHeader("Referer", originalUrl)};
        return getClient(response).get(ApplicationContext, location, headers, new RequestParams(), response);
    }

    public RequestHandle getJson(WebForm form, final VkApiResponseHandler<JSONObject> responseHandler) {
        return sendPost(form, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A missing error body is passed on as an empty string.
                responseHandler.onFailure(errorResponse != null ? errorResponse.toString() : "", throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(response);
            }
        });
    }

    /**
     * Errors are returned inside the VkResponse rather than thrown. An API error object becomes a
     * VkException, and a body that is not JSON becomes the JSONException.
     */
    public VkResponse<JSONObject> getJson(WebForm form) {
        VkResponse<String> response = sendPost(form);
        if (response.IsSuccess) {
            try {
                JSONObject result = new JSONObject(response.Result);
                VkException apiError = checkError(result, form.getOriginalUrl());
                if (apiError != null) {
                    return new VkResponse<>(response.StatusCode, response.Headers, apiError, response.RequestUrl);
                } else {
                    return response.create(result);
                }
            } catch (JSONException ex) {
                return new VkResponse<>(response.StatusCode, response.Headers, ex, response.RequestUrl);
            }
        } else {
            return response.create(null);
        }
    }

    /**
     * "error" takes precedence over "execute_errors", and only the first entry of the latter is
     * used. A missing error_code or error_msg throws JSONException, which getJson returns as the
     * response error. Code 14 also copies captcha_img and captcha_sid, and code 17 copies
     * redirect_uri; optString leaves "" when a key is absent.
     */
    private VkException checkError(JSONObject result, String originalUrl) throws JSONException {
        JSONObject errorObj = null;
        if (!result.isNull("error")) {
            errorObj = result.getJSONObject("error");
        } else {
            if ((!result.isNull("execute_errors")) && (result.getJSONArray("execute_errors").length() > 0)) {
                errorObj = result.getJSONArray("execute_errors").getJSONObject(0);
            }
        }

        if (errorObj != null) {
            int errorCode = errorObj.getInt("error_code");
            String errorMsg = errorObj.getString("error_msg");
            VkException apiError = new VkException(errorCode, errorMsg, originalUrl);
            if (errorCode == 14) {
                apiError.CaptchaImg = errorObj.optString("captcha_img");
                apiError.CaptchaSid = errorObj.optString("captcha_sid");
            } else if (errorCode == 17) {
                apiError.redirect_uri = errorObj.optString("redirect_uri");
            }
            return apiError;
        } else {
            return null;
        }
    }
}
