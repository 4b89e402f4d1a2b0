/*
 * Integer error codes stored in VkException.error_code. They are plain ints rather than an enum,
 * so they compare directly with that field. DirectAuthorizationFiled is raised by
 * VkApiEx.Authorize when the OAuth redirect carries "error=". The other values follow the
 * numbering the VK API uses for its error responses, and several codes can describe one broad
 * cause.
 */
package com.clockbyte.vkgroupwatcher.vk;

/**
 *  ErrorLevel code.
 */
public class VkErrors {
    public static final int ValidationRequired = 17;
    public static final int HTTPAuthorizationFailed = 16;
    public static final int AccessToGroupDeniedGroupBlocked = 15;
    public static final int AccessToGroupDenied = 203;

    public static final int CaptchaNeeded = 14;
    public static final int InternalServerError = 10;
    public static final int FloodControl = 9;
    public static final int InvalidRequest = 8;
    public static final int PermissionToPerformThisActionIsDenied = 7;
    public static final int TooManyRequestsPerSecond = 6;
    public static final int UserAuthorizationFailed = 5;
    public static final int IncorrectSignature = 4;
    public static final int UnknownMethodPassed = 3;
    public static final int ApplicationIsDisabled = 2;
    public static final int UnknownErrorOccurred = 1;

    public static final int OneOfTheParametersSpecifiedWasMissingOInvalid = 100;
    public static final int InvalidApplicationAPIID = 101;
    public static final int InvalidTimestamp = 150;
    public static final int InvalidUserId = 113;

    public static final int PermissionToPerformThisActionIsAllowedOnlyForStandaloneAndOpenAPIApplications = 21;
    public static final int PermissionToPerformThisActionIsDeniedForNonStandaloneApplications = 20;
    public static final int ThisMethodWasDisabled = 23;
    public static final int DirectAuthorizationFiled = 999;
}
