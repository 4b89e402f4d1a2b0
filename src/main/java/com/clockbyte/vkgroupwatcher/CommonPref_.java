/*
 * Typed access to the CommonPref settings in the private preference file "CommonPref". Each getter
 * returns a field bound to a key equal to its method name, with the default declared in
 * CommonPref. edit() returns a CommonPrefEditor_, whose field methods return the editor again so
 * several writes can be chained. Any key or default changed here must also change in CommonPref,
 * or the two will disagree.
 */
package com.clockbyte.vkgroupwatcher;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class CommonPref_ extends SharedPreferencesHelper {
    public CommonPref_(Context context_) {
        // The file name is fixed, so every instance reads and writes the same preferences;
        // MODE_PRIVATE limits the file to this app.
        super(context_.getSharedPreferences("CommonPref", Context.MODE_PRIVATE));
    }

    /**
     * Each call builds a new editor over the same SharedPreferences, and writes go through that
     * editor rather than through the getter fields.
     */
    public CommonPref_.CommonPrefEditor_ edit() {
        return new CommonPref_.CommonPrefEditor_(this.getSharedPreferences());
    }

    public IntPrefField version() {
        return this.intField("version", 0);
    }

    public BooleanPrefField wifiOnly() {
        return this.booleanField("wifiOnly", false);
    }

    public BooleanPrefField fetchImages() {
        return this.booleanField("fetchImages", true);
    }

    public BooleanPrefField silentMode() {
        return this.booleanField("silentMode", false);
    }

    public BooleanPrefField sound() {
        return this.booleanField("sound", true);
    }

    public BooleanPrefField vibro() {
        return this.booleanField("vibro", true);
    }

    public IntPrefField checkInterval() {
        return this.intField("checkInterval", 1);
    }

    public IntPrefField checkIntervalUnit() {
        return this.intField("checkIntervalUnit", 0);
    }

    public IntPrefField keepHistory() {
        return this.intField("keepHistory", 3);
    }

    public IntPrefField selectedWatcherIndex() {
        return this.intField("selectedWatcherIndex", 0);
    }

    public StringPrefField urlSound() {
        return this.stringField("urlSound", "");
    }

    public BooleanPrefField doNotify() {
        return this.booleanField("doNotify", true);
    }

    public BooleanPrefField showImagePermissionRequired() {
        return this.booleanField("showImagePermissionRequired", true);
    }

    /**
     * The type parameter is the editor itself, so each field's write returns CommonPrefEditor_ and
     * calls can be chained.
     */
    public static final class CommonPrefEditor_ extends EditorHelper<CommonPref_.CommonPrefEditor_> {
        /**
         * Package-private, so callers obtain an editor only through edit().
         */
        CommonPrefEditor_(SharedPreferences sharedPreferences_) {
            super(sharedPreferences_);
        }

        /**
         * Editor fields take no default because they only write; defaults exist only in the
         * getters above.
         */
        public IntPrefEditorField<CommonPref_.CommonPrefEditor_> version() {
            return this.intField("version");
        }

        public BooleanPrefEditorField<CommonPref_.CommonPrefEditor_> wifiOnly() {
            return this.booleanField("wifiOnly");
        }

        public BooleanPrefEditorField<CommonPref_.CommonPrefEditor_> fetchImages() {
            return this.booleanField("fetchImages");
        }

        public BooleanPrefEditorField<CommonPref_.CommonPrefEditor_> silentMode() {
            return this.booleanField("silentMode");
        }

        public BooleanPrefEditorField<CommonPref_.CommonPrefEditor_> sound() {
            return this.booleanField("sound");
        }

        public BooleanPrefEditorField<CommonPref_.CommonPrefEditor_> vibro() {
            return this.booleanField("vibro");
        }

        public IntPrefEditorField<CommonPref_.CommonPrefEditor_> checkInterval() {
            return this.intField("checkInterval");
        }

        public IntPrefEditorField<CommonPref_.CommonPrefEditor_> checkIntervalUnit() {
            return this.intField("checkIntervalUnit");
        }

        public IntPrefEditorField<CommonPref_.CommonPrefEditor_> keepHistory() {
            return this.intField("keepHistory");
        }

        public IntPrefEditorField<CommonPref_.CommonPrefEditor_> selectedWatcherIndex() {
            return this.intField("selectedWatcherIndex");
        }

        public StringPrefEditorField<CommonPref_.CommonPrefEditor_> urlSound() {
            return this.stringField("urlSound");
        }

        public BooleanPrefEditorField<CommonPref_.CommonPrefEditor_> doNotify() {
            return this.booleanField("doNotify");
        }

        public BooleanPrefEditorField<CommonPref_.CommonPrefEditor_> showImagePermissionRequired() {
            return this.booleanField("showImagePermissionRequired");
        }
    }
}
