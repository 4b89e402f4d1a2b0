/*
 * Declares a private preferences record for the access token and its metadata; expiresInDate and
 * userId default to -1.
 */
package com.clockbyte.vkgroupwatcher.vk;

import org.androidannotations.annotations.sharedpreferences.DefaultLong;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface AccessTokenPref {
    long createdOn();
    String token();

    @DefaultLong(-1)
    long expiresInDate();

    @DefaultLong(-1)
    long userId();

    String cookies();
}
