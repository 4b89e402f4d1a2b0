/*
 * String names of the GET and POST HTTP methods.
 */
package com.clockbyte.vkgroupwatcher;

public final class HttpMethod {
    public final static String POST = "POST";
    public final static String GET = "GET";
}
