/*
 * Backs the access-token record with the private SharedPreferences file AccessTokenPref. Each
 * reader method returns a field bound to one key and its default. edit opens an editor whose
 * methods chain over the same keys, so the key strings must match exactly in both halves.
 */
package com.clockbyte.vkgroupwatcher.vk;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class AccessTokenPref_
    extends SharedPreferencesHelper
{


    public AccessTokenPref_(Context context) {
        super(context.getSharedPreferences("AccessTokenPref", Context.MODE_PRIVATE));
    }

    public AccessTokenPrefEditor_ edit() {
        return new AccessTokenPrefEditor_(getSharedPreferences());
    }

    /**
     * The defaults are createdOn 0, token and cookies empty, and expiresInDate and userId -1. A
     * read returns the default until a value has been stored under that key.
     */
    public LongPrefField createdOn() {
        return longField("createdOn", 0);
    }

    public StringPrefField token() {
        return stringField("token", "");
    }

    public LongPrefField expiresInDate() {
        return longField("expiresInDate", -1);
    }

    public LongPrefField userId() {
        return longField("userId", -1);
    }

    public StringPrefField cookies() {
        return stringField("cookies", "");
    }

    /**
     * Each method returns a typed field for one key that hands back this editor, so several puts
     * can be chained before the changes are applied.
     */
    public static final class AccessTokenPrefEditor_
        extends EditorHelper<AccessTokenPrefEditor_>
    {


        AccessTokenPrefEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public LongPrefEditorField<AccessTokenPrefEditor_> createdOn() {
            return longField("createdOn");
        }

        public StringPrefEditorField<AccessTokenPrefEditor_> token() {
            return stringField("token");
        }

        public LongPrefEditorField<AccessTokenPrefEditor_> expiresInDate() {
            return longField("expiresInDate");
        }

        public LongPrefEditorField<AccessTokenPrefEditor_> userId() {
            return longField("userId");
        }

        public StringPrefEditorField<AccessTokenPrefEditor_> cookies() {
            return stringField("cookies");
        }
    }
}
