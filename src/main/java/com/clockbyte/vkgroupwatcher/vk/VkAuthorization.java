/*
 * Holds one VK login: the token, its lifetime in seconds, the user id and the creation time in
 * milliseconds. An instance is built either by parsing an OAuth redirect URL or by reading
 * AccessTokenPref_. saveToPref and loadFromPref round-trip every field except
 * isAuthorizationRequired, which always comes back false. isExpired combines Created and ExpiresIn
 * to decide whether the token is still usable.
 */
package com.clockbyte.vkgroupwatcher.vk;

import android.content.Context;

import com.clockbyte.vkgroupwatcher.common.StringExtensions;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Authorization information.
 */
public class VkAuthorization {
    public final String Token;
    public final long ExpiresIn;
    public final long UserId;
    public final long Created;
    /**
     * Is authorization required or not.
     */
    public final boolean isAuthorizationRequired;
    /**
     * Is authorized or not.
     */
    public final boolean isAuthorized;


    private static final String SHARP = "#";
    private static final String Q_HASH = "__q_hash";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String EXPIRES_IN = "expires_in";
    private static final String USER_ID = "user_id";
    private static final String CREATED = "created";

    private VkAuthorization(URI url) {
        this(url.toString());
    }

    private VkAuthorization(String urlAsString) {
        if (urlAsString.contains(SHARP)) {//strip ?
            // When the URL ends in a lone "?" before the fragment is moved, the "?" is dropped so
            // that turning "#" into "?" leaves a single query separator.
            if (urlAsString.indexOf("?") == urlAsString.length() - 1) urlAsString = urlAsString.replace("?", "");
            // The token arrives in the fragment, which URLEncodedUtils does not read. For example,
            // "...blank.html#access_token=t&expires_in=86400&user_id=42" becomes
            // "...blank.html?access_token=t&expires_in=86400&user_id=42" and yields three
            // parameters.
            urlAsString = urlAsString.replace('#', '?');
        }
        List<NameValuePair> params = URLEncodedUtils.parse(URI.create(urlAsString), "UTF-8");

        String access_token_value = null;
        String expires_in_value = null;
        Long user_id_value = null;
        Long created_value = null;
        Boolean isAuthorizationRequired = false;

        for (NameValuePair param : params) {
            switch (param.getName()) {
                case ACCESS_TOKEN:
                    access_token_value = param.getValue();
                    break;
                case EXPIRES_IN:
                    expires_in_value = param.getValue();
                    break;
                case USER_ID:
                    // A non-numeric user_id or created value throws NumberFormatException out of
                    // the constructor.
                    user_id_value = Long.parseLong(param.getValue());
                    break;
                case CREATED:
                    created_value = Long.parseLong(param.getValue());
                    break;
                case Q_HASH:
                    isAuthorizationRequired = param.getValue() != null;
            }
        }

        Token = access_token_value;
        // Authorized needs both a non-empty token and a parsed user_id; a token without user_id
        // leaves isAuthorized false.
        isAuthorized = !StringExtensions.isNullOrEmpty(Token) && user_id_value != null;
        // -1 marks a missing lifetime, which isExpired treats as never expiring.
        ExpiresIn = StringExtensions.isNullOrEmpty(expires_in_value) ? -1 : Long.parseLong(expires_in_value);
        this.isAuthorizationRequired = isAuthorizationRequired;
        UserId = user_id_value != null ? user_id_value : -1;
        // Without a created parameter, the token's lifetime starts at the moment of parsing.
        Created = created_value != null ? created_value : System.currentTimeMillis();
    }

    private VkAuthorization(String token, long expiresIn, Long userId, Boolean isAuthorizationRequired, long created) {
        Created = created;
        Token = token;
        ExpiresIn = expiresIn;
        UserId = userId;

        // Tokens loaded from preferences follow the same rule, so an empty stored token reads as
        // not authorized.
        isAuthorized = !StringExtensions.isNullOrEmpty(token) && userId != null;
        this.isAuthorizationRequired = isAuthorizationRequired;
    }

    public static VkAuthorization from(URI uri) {
        return new VkAuthorization(uri);
    }

    public static VkAuthorization from(String uri) {
        return new VkAuthorization(uri);
    }

    public void saveToPref(Context context) {
        new AccessTokenPref_(context)
                .edit()
                .createdOn().put(Created)
                .token().put(Token)
                .expiresInDate().put(ExpiresIn)
                .userId().put(UserId)
                .apply();
    }

    /**
     * isAuthorizationRequired is not stored, so a loaded instance always has it false.
     */
    public static VkAuthorization loadFromPref(Context context) {
        AccessTokenPref_ pref = new AccessTokenPref_(context);
        return new VkAuthorization(pref.token().get()
                ,pref.expiresInDate().get()
                ,pref.userId().get()
                ,false
                ,pref.createdOn().get());
    }

    public boolean isExpired() {
        // A lifetime of zero or below means no expiry is known, so the token never counts as
        // expired.
        if (ExpiresIn <= 0) return false;

        // ExpiresIn is in seconds and Created in milliseconds. With Created 1,000,000 and
        // ExpiresIn 60, the token expires once the clock passes 1,060,000.
        return ExpiresIn > 0 && Created + (ExpiresIn * 1000) < System.currentTimeMillis();
    }
}
