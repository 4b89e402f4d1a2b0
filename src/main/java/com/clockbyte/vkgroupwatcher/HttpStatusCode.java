/*
 * Named integer HTTP status codes. Redirect equals 300 only and does not match other 3xx codes.
 */
package com.clockbyte.vkgroupwatcher;

public final class HttpStatusCode {
    public final static int OK = 200;
    public final static int Accepted = 202;
    public final static int Redirect = 300;
    public final static int BadRequest = 400;
    public final static int Unauthorized = 401;
    public final static int Forbidden = 403;
    public final static int NotFound = 404;
    public final static int InternalServerError = 500;
    public final static int NotImplemented = 501;
    public final static int BadGateway = 502;
    public final static int GatewayTimeout = 504;
}
