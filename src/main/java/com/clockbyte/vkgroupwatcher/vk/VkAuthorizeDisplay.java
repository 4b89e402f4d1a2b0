/*
 * Fixed set of display styles for the authorization page; the private constructor limits it to
 * these four instances, and toString yields the value that is sent.
 */
package com.clockbyte.vkgroupwatcher.vk;

/**
 * Specify what page style you want to appear.
 */
public class VkAuthorizeDisplay {
    public static final VkAuthorizeDisplay Page = new VkAuthorizeDisplay("page");
    public static final VkAuthorizeDisplay Popup = new VkAuthorizeDisplay("popup");
    public static final VkAuthorizeDisplay Wap = new VkAuthorizeDisplay("wap");
    public static final VkAuthorizeDisplay Mobile = new VkAuthorizeDisplay("mobile");

    private final String _name;

    private VkAuthorizeDisplay(final String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
