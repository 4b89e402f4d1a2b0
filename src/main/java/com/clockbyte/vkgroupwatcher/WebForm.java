/*
 * Represents an HTML form that is ready to send. It is built either from explicit URLs and inputs
 * or by parsing a page that holds exactly one form. Fields are set through a
 * withField(name).filledWith(value) chain. The inputs then become a "key=value&..." string entity
 * or RequestParams. Values go through StringExtensions.encodeUTF8 when parsed and when filled, but
 * keys do not.
 */
package com.clockbyte.vkgroupwatcher;

import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Element;

public final class WebForm {
    private final URI OriginalUrl;
    private final String ActionUrl;
    private final Map<String, String> Inputs;
    /**
     * Set by withField and read by filledWith. It stays set afterwards, so another filledWith
     * overwrites the same field.
     */
    private String _lastName;

    private WebForm(URI originalUrl, URI actionUrl, Map<String, String> inputs) {
        this.OriginalUrl = originalUrl;
        this.ActionUrl = actionUrl.toString();
        Inputs = inputs;
    }

    /**
     * absUrl resolves the action attribute against the page's base URI. An empty result falls back
     * to the page URL. OriginalUrl is assigned first because that fallback reads it through
     * getOriginalUrl.
     */
    private WebForm(URI originalUrl, Element formElement, Map<String, String> inputs) {
        this.OriginalUrl = originalUrl;
        String actionUrl = formElement.absUrl("action");
        this.ActionUrl = (actionUrl == null || actionUrl.isEmpty() ? getOriginalUrl() : actionUrl);
        Inputs = inputs;
    }

    public static WebForm from(URI originalUrl, URI actionUri, Map<String, String> inputs) {
        return new WebForm(originalUrl, actionUri, inputs);
    }

    public static WebForm from(URI originalUrl, String document) {
        // The page URL is the base URI, so a relative form action can be resolved.
        org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(document, originalUrl.toString());
        org.jsoup.select.Elements elements = doc.getElementsByTag("form");

        // A page with no form or with several forms gives null rather than guessing which one to
        // use.
        if (elements.size() != 1)
            return null;

        org.jsoup.nodes.Element fe = elements.get(0);
        Map<String, String> m;
        try {
            m = parseInputs(fe);
        }
        catch (Exception ex) {
            // A failure while reading the inputs also gives null, the same as a page with no
            // usable form.
            return null;
        }
        return new WebForm(originalUrl, fe, m);
    }

    public WebForm withField(String name) {
        _lastName = name;
        return this;
    }

    public WebForm filledWith(String value) {
        // Calling filledWith without a non-empty withField before it throws.
        if (StringExtensions.isNullOrEmpty(_lastName)) throw new IllegalArgumentException("Field name not set!");
        value = StringExtensions.encodeUTF8(value);
        // This writes straight into the map given to the constructor, so a map passed to from(URI,
        // URI, Map) is changed in place.
        Inputs.put(_lastName, value);
        return this;
    }

    public WebForm and() {
        return this;
    }

    public String getActionUrl() {
        return ActionUrl;
    }

    public String getOriginalUrl() {
        return OriginalUrl.toString();
    }

    /**
     * Entries with a null or empty value are dropped. For example, {a=1, b=""} becomes "a=1". With
     * a HashMap the field order in the body is not fixed. If the entity can't be built, the error
     * is logged and null is returned.
     */
    public HttpEntity toStringEntity() {
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, String> p : Inputs.entrySet()) {
            if (StringExtensions.isNullOrEmpty(p.getValue()))
                continue;

            values.add(p.getKey() + "=" + p.getValue());
        }

        String content = StringExtensions.join(values, "&");
        try {
            return new StringEntity(content, WebExtensions.UTF8);
        }
        catch (Throwable e) {
            CbLog.e("WebForm", "toStringEntity error", e);
            return null;
        }
    }

    /**
     * Collects every input element inside the form, nested ones included. Inputs without a name
     * are skipped, and a repeated name keeps the value of the last one.
     */
    private static Map<String, String> parseInputs(org.jsoup.nodes.Element formElement) throws Exception {
        Map<String, String> result = new HashMap<>();
        org.jsoup.select.Elements inputs = formElement.getElementsByTag("input");
        for (int i = 0; i < inputs.size(); i++) {
            org.jsoup.nodes.Element input = inputs.get(i);
            String nameAttr = input.attr("name");
            String valueAttr = input.attr("value");
            if (nameAttr == null) nameAttr = "";
            if (valueAttr == null) valueAttr = "";
            if (!StringExtensions.isNullOrEmpty(nameAttr))
                result.put(nameAttr, StringExtensions.encodeUTF8(valueAttr));
        }
        return result;
    }

    /**
     * The RequestParams are built from the same map, whose values are already encoded.
     */
    public RequestParams getParams() {
        return new RequestParams(Inputs);
    }
}
