package com.clockbyte.vkgroupwatcher.vk;

import android.text.TextUtils;

import com.clockbyte.vkgroupwatcher.common.StringExtensions;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

/**
 * Parameters.
 */
public final class VkParameters {

    private final Map<String, String> Parameters;

    /**
     * Construct an empty parameters container.
     */
    public VkParameters() {
        // Hashtable rejects null keys and values, which is why every put skips or converts nulls.
        Parameters = new Hashtable<>();
    }

    /**
     * Construct an empty parameters with specied capacity.
     *
     * @param capacity
     */
    public VkParameters(int capacity) {
        Parameters = new Hashtable<>(capacity);
    }

    /**
     * Put string value for key and return self.
     *
     * @param key   The name of the parameter.
     * @param value The value of the parameter.
     */
    public VkParameters put(String key, String value) {
        // A null or empty string is skipped, so the key is left out entirely instead of being sent
        // blank.
        if (!StringExtensions.isNullOrEmpty(value))
            Parameters.put(key, value);
        return this;
    }

    /**
     * Put list of values of type 'T' for key and return self.
     *
     * @param key   The name of the parameter.
     * @param value List of values. Each value will be separated by comma.
     */
    public <T> VkParameters put(String key, T... value) {
        // Joins the elements with commas: put("ids", 1, 2, 3) gives "1,2,3". An empty array gives
        // "", which is dropped.
        return put(key, TextUtils.join(",", value));
    }

    /**
     * Put iterable of values of type 'T' for key and return self.
     *
     * @param key   The name of the parameter.
     * @param value Values. Each value will be separated by comma.
     */
    public <T> VkParameters put(String key, Collection<T> value) {
        return put(key, TextUtils.join(",", value));
    }
    /**
     * Put boolean value for key and return self.
     *
     * @param key   The name of the parameter.
     * @param value The value of the parameter. If true then "1" will be set as value to key. Otherwise "0".
     */
    public VkParameters put(String key, Boolean value) {
        // A null Boolean throws NullPointerException on unboxing, unlike the Integer and Long
        // overloads.
        Parameters.put(key, value ? "1" : "0");
        return this;
    }

    /**
     * Put integer value for key and return self.
     *
     * @param key   The name of the parameter.
     * @param value The value of the parameter.
     */
    public VkParameters put(String key, Integer value) {
        if (value != null)
            Parameters.put(key, String.valueOf(value));
        return this;
    }

    /**
     * Put long value for key and return self.
     *
     * @param key   The name of the parameter.
     * @param value The value of the parameter.
     */
    public VkParameters put(String key, Long value) {
        if (value != null)
            Parameters.put(key, String.valueOf(value));
        return this;
    }

    /**
     * Get all parameters.
     *
     * @return Unmodifiable Map<String, String>
     */
    public Map<String, String> getAll() {
        // A read-only view, not a copy, so later put calls show through.
        return Collections.unmodifiableMap(Parameters);
    }
}
