/*
 * Checked exception carrying a VkErrors code and the URL involved; the constructor leaves
 * redirect_uri and the captcha fields null.
 */
package com.clockbyte.vkgroupwatcher.vk;

/**
 * Represent error class
 */
public class VkException extends Exception {
    /**
     * ErrorLevel code.
     * <p/>
     * VkErrors constants...
     */
    public int error_code;
    public String url;
    public String redirect_uri;
    public String CaptchaImg;
    public String CaptchaSid;

    public VkException(int errorCode, String message, String url) {
        super(message);
        this.error_code = errorCode;
        this.url = url;
    }
}
