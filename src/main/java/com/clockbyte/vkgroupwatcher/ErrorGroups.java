/*
 * Sorts a Throwable into an ErrorType by testing classes in a fixed order, so the first match
 * wins.
 */
package com.clockbyte.vkgroupwatcher;

import android.accounts.NetworkErrorException;

import com.clockbyte.vkgroupwatcher.vk.VkException;

import java.io.IOException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

public final class ErrorGroups {
    public static ErrorType get(Throwable e) {
        if (e instanceof VkException) {
            return ErrorType.VkException;
        }
        if (e instanceof NetworkErrorException) {
            return ErrorType.NetworkException;

        }
        // The other three classes all extend IOException, so any I/O failure counts as a
        // connection problem. NetworkErrorException is not an IOException and is tested separately
        // above.
        if ((e instanceof ConnectTimeoutException) ||
                (e instanceof HttpResponseException) ||
                (e instanceof SSLPeerUnverifiedException) ||
                (e instanceof IOException)) {
            return ErrorType.InternetConnectionException;
        }
        // A null argument and every unmatched throwable land here.
        return ErrorType.Other;
    }
}
