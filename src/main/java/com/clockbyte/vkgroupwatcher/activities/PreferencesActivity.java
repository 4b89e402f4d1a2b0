/*
 * Settings screen built from the userpreferences XML over the shared preferences file named by
 * PREF_NAME. onCreate attaches click handlers to action-style preferences: logout, clearing
 * messages, sharing, opening pages, rating and choosing a notification sound. It also attaches a
 * range check to the check interval. While the screen is resumed it listens for preference
 * changes: interval changes make the watcher service recompute its next check time and reschedule
 * the sending job, and any other change starts or stops that service. The annotated fields are set
 * by PreferencesActivity_.init_ before this class's onCreate runs, and the sound picker's reply
 * returns through request code 120.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.ShareCompat;

import com.clockbyte.vkgroupwatcher.AppRater;
import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.database.MessageRepo;
import com.clockbyte.vkgroupwatcher.database.WatcherRepo;
import com.clockbyte.vkgroupwatcher.environment.EnvironmentManager;
import com.clockbyte.vkgroupwatcher.eventing.Broadcasts;
import com.clockbyte.vkgroupwatcher.eventing.IntentKeys;
import com.clockbyte.vkgroupwatcher.service.SendSchedulingService;
import com.clockbyte.vkgroupwatcher.service.WatcherService_;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity()
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
    /**
     * The same name is used for the preference manager and for listener registration, so edits
     * made on this screen reach onSharedPreferenceChanged.
     */
    public static String PREF_NAME = "CommonPref";

    private static final String KEY_BUTTON_LOGOUT = "PREF_BUTTON_LOGOUT";
    private static final String KEY_CHECKING_INTERVAL = "checkInterval";
    private static final String KEY_CHECKING_INTERVAL_UNIT = "checkIntervalUnit";

    private static final String KEY_BUTTON_CLEARMSG = "PREF_BUTTON_CLEARMSG";
    private static final String KEY_BUTTON_SHAREAPP = "PREF_BUTTON_SHAREAPP";
    private static final String KEY_BUTTON_COMMUNITY = "PREF_BUTTON_COMMUNITY";
    private static final String KEY_BUTTON_RATE = "PREF_BUTTON_RATE";
    private static final String KEY_BUTTON_PRIVACY_POLICY = "PREF_BUTTON_PRIVACY_POLICY";
    private static final String KEY_BUTTON_TERMS_CONDITIONS = "PREF_BUTTON_T_AND_C";
    private static final String KEY_SET_SOUND = "PREF_BUTTON_SET_SOUND";

    /**
     * Api, CommonPref, EnvirManager and the string fields below are assigned in
     * PreferencesActivity_.init_, not in this class.
     */
    @Bean
    VkApiEx Api;
    @Pref
    CommonPref_ CommonPref;
    @Bean
    EnvironmentManager EnvirManager;

    @StringRes
    String selectSound, logout, logoutWarningBody, yes, no, cancel, confirm_clear, clear_all, shareApp, shareAppText, installUrl;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before addPreferencesFromResource so that the inflated preferences read
        // and write the PREF_NAME file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(PREF_NAME);
        addPreferencesFromResource(R.xml.userpreferences);

        // Each init method looks up its preference by key. Every key must exist in the XML, or
        // findPreference returns null and setting the listener throws.
        initLogoutButton();
        initClearMsgButton();
        initShareAppButton();
        initCommunityButton();
        initPrivacyPolicyButton();
        initTermsConditionsButton();
        initRateAppButton();
        initSetSoundButton();
        initIntervalTextbox();
    }

    private void initSetSoundButton() {
        Preference myPref = findPreference(KEY_SET_SOUND);
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, selectSound);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                Uri uri = null;
                try {
                    // Uses the stored sound URI, or the system default notification URI as a
                    // string. If no default exists, toString throws, the catch leaves uri null,
                    // and the picker receives a null existing URI.
                    uri = Uri.parse(CommonPref.urlSound().getOr(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
                // The request code 120 must match @OnActivityResult(120) and the case in
                // PreferencesActivity_.onActivityResult, or the picked sound is never saved.
                startActivityForResult(intent, 120);
                return true;
            }
        });
    }

    private void initCommunityButton() {
        Preference myPref = findPreference(KEY_BUTTON_COMMUNITY);
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                ActivityHelpers.sendAnalyticsAction(PreferencesActivity.this, "onCommunityPrefs");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://community.example/group"));
                startActivity(i);
                return true;
            }
        });
    }

    private void initPrivacyPolicyButton() {
        Preference myPref = findPreference(KEY_BUTTON_PRIVACY_POLICY);
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                ActivityHelpers.sendAnalyticsAction(PreferencesActivity.this, "onPrivacyPrefs");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://app.example/privacy-policy"));
                startActivity(i);
                return true;
            }
        });
    }

    private void initTermsConditionsButton() {
        Preference myPref = findPreference(KEY_BUTTON_TERMS_CONDITIONS);
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                ActivityHelpers.sendAnalyticsAction(PreferencesActivity.this, "onTermsPrefs");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://app.example/terms-and-conditions"));
                startActivity(i);
                return true;
            }
        });
    }

    private void initRateAppButton() {
        Preference myPref = findPreference(KEY_BUTTON_RATE);
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                ActivityHelpers.sendAnalyticsAction(PreferencesActivity.this, "onRateAppPrefs");
                // AppRater receives an editor for its own separate preferences file.
                SharedPreferences prefs = getSharedPreferences(AppRater.APPRATER_PREF, Activity.MODE_PRIVATE);
                AppRater.showRateDialog(PreferencesActivity.this, prefs.edit());
                return true;
            }
        });
    }

    private void initLogoutButton() {
        Preference myPref = findPreference(KEY_BUTTON_LOGOUT);
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                onLogoutClick();
                return true;
            }
        });
    }

    /**
     * The dialog offers three choices: "yes" logs out and wipes local data, "no" logs out but
     * keeps the data, and the neutral "cancel" only closes the dialog.
     */
    void onLogoutClick() {
        ActivityHelpers.sendAnalyticsAction(this, "onLogout");
        new AlertDialog.Builder(this)
                .setMessage(logoutWarningBody)
                .setTitle(logout)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        logoutUI(true);
                    }
                }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        logoutUI(false);
                    }

                }).setNeutralButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @UiThread
    void logoutUI(boolean bCleanUpPersonal) {
        // The order is API logout, then the logout broadcast, then the optional wipe of every row
        // in WatcherRepo and MessageRepo. Each repository is closed right after its deleteAll.
        Api.logout();
        Broadcasts.sendLogoutBroadcast(this);
        if (bCleanUpPersonal) {
            WatcherRepo wr = new WatcherRepo(this, false);
            wr.deleteAll();
            wr.close();
            MessageRepo mr = new MessageRepo(this, false);
            mr.deleteAll();
            mr.close();
        }
        // RESULT_CANCELED here, against RESULT_OK in onBackPressed, lets the starting activity
        // tell a logout apart from a normal exit.
        setResult(RESULT_CANCELED);
        this.finish();
    }

    private void initClearMsgButton() {
        Preference clear = findPreference(KEY_BUTTON_CLEARMSG);
        clear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                onClearAllMsg();
                return true;
            }
        });
    }

    private void onClearAllMsg() {
        ActivityHelpers.sendAnalyticsAction(this, "onClearAllMsg");
        new AlertDialog.Builder(this)
                .setMessage(confirm_clear)
                .setTitle(clear_all)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only "yes" deletes. clearAllUI runs through the UI-thread wrapper in
                        // PreferencesActivity_ and is not undone by dismissing the dialog.
                        clearAllUI();
                        dialog.dismiss();
                    }
                }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                })
                .show();
    }

    private void initShareAppButton() {
        Preference share = findPreference(KEY_BUTTON_SHAREAPP);
        share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                onShareApp();
                return true;
            }
        });
    }

    /**
     * Share Application
     */
    public void onShareApp() {
        ActivityHelpers.sendAnalyticsAction(this, "onShareApp");
        try {
            // The shared text is the message and the install link joined by a single space.
            String text = String.format("%s %s", shareAppText, installUrl);

            Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                    .setText(text).setType("text/plain").getIntent();
            startActivity(Intent.createChooser(shareIntent, shareApp));
        } catch (Exception e) {
            CbLog.e("PreferenceActivity", e.getMessage(), e);
        }
    }

    @UiThread
    void clearAllUI() {
        ActivityHelpers.sendAnalyticsAction(this, "ClearAllMessages");
        // Starting from null lets the finally block close the repository only if its constructor
        // succeeded, including when deleteAll throws.
        MessageRepo mr = null;
        try {
            mr = new MessageRepo(this, false);
            mr.deleteAll();
        } finally {
            if (mr != null) mr.close();
        }
    }

    private void initIntervalTextbox() {
        Preference edtCheckPeriod = findPreference(KEY_CHECKING_INTERVAL);
        // The activity itself vets each new interval in onPreferenceChange, before the value is
        // stored.
        edtCheckPeriod.setOnPreferenceChangeListener(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Registering in onResume and unregistering in onPause means preference changes are acted
        // on only while this screen is in the foreground.
        getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys are compared ignoring case. Either the interval or its unit triggers a recompute of
        // the next check time and a reschedule of the sending job.
        if (key.equalsIgnoreCase(KEY_CHECKING_INTERVAL) || key.equalsIgnoreCase(KEY_CHECKING_INTERVAL_UNIT)) {
            // The service intent carries an action, so the service is told to recompute its timing
            // rather than just started.
            Intent intent = WatcherService_.intent(this).get();
            intent.setAction(IntentKeys.ACTION_SERVICE_UPDATE_NEXT_CHEKING_TIME);
            startService(intent);
            // reschedule the sending job
            SendSchedulingService.scheduleJob(getApplication());
        } else //service mgmt
            if (EnvirManager.serviceHasWorkPermission())
                WatcherService_.intent(this).start();
            else
                WatcherService_.intent(this).stop();

    }

    /**
     * Returning false rejects the edit, so the old value stays stored. Only whole numbers from 1
     * to 168 pass: "0", "169" and "abc" are refused, while "1" and "168" are accepted.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final int val;
        try {
            val = Integer.parseInt((String) newValue);
        } catch (NumberFormatException e) {
            return false;
        }
        return (val > 0 && val <= 168);
    }

    @OnActivityResult(120)
    void onSoundPickerResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // A null picked URI is stored as an empty string, so the sound preference is always
            // written when the picker returns RESULT_OK.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            CommonPref_.CommonPrefEditor_ ceCommonPref = CommonPref.edit();
            ceCommonPref.urlSound().put(uri != null ? uri.toString() : "");
            // apply writes in the background, and the next read through CommonPref sees the new
            // value at once.
            ceCommonPref.apply();
        }
    }

    @Override
    public void onDestroy() {
        // This repeats the unregistration done in onPause, so the listener is removed even if the
        // activity is destroyed without pausing again.
        getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not call super. It sets RESULT_OK and starts MainContainerActivity_ with
        // FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above an existing main container,
        // this one included.
        setResult(RESULT_OK);
        MainContainerActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }
}
