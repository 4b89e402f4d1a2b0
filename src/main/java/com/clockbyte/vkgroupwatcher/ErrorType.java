/*
 * Categories returned by ErrorGroups.get, with Other for anything that does not match.
 */
package com.clockbyte.vkgroupwatcher;

public enum ErrorType {
    VkException,
    NetworkException,
    InternetConnectionException,
    Other
}
