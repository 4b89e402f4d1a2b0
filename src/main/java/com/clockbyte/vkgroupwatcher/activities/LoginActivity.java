/*
 * Makes the user sign in to VK before continuing. On create it logs out and asks the VK SDK for
 * group, wall and offline access. On success it stores the token in AccessTokenPref_ and
 * reauthorizes the API. If the screen was not started for a result, it opens the main screen, then
 * finishes. On failure it shows a toast and starts login again, and the back key does nothing
 * until the API reports authorization.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.vk.AccessTokenPref_;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx_;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

public class LoginActivity extends AppCompatActivity {

    public final static String TAG = LoginActivity.class.getCanonicalName();

    VkApiEx Api;

    /* ----------------------------------------------------------- *
   * General
   * ----------------------------------------------------------- */

    @Override
    protected void onResume() {
        super.onResume();

        String name = this.getClass().getSimpleName();
        CbLog.i(TAG, "Setting screen name: " + name);
        // The simple class name is the screen name sent to analytics.
        ActivityHelpers.sendAnalyticsScreen(this, name);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Api = VkApiEx_.getInstance_(this);
        NotificationHelper_.getInstance_(this).cancel();
        login();
    }

    /* ----------------------------------------------------------- *
     * Vk
     * ----------------------------------------------------------- */
    protected void login() {
        // Logging out first makes each login start a fresh session, even when a token is already
        // stored.
        Api.logout();
        VKSdk.login(this, VKScope.GROUPS, VKScope.WALL, VKScope.OFFLINE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false for results it does not own; only those reach the
        // base class.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                loginSuccess(res);
            }

            @Override
            public void onError(VKError error) {
                loginFailure(error);
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    void loginSuccess(VKAccessToken auth) {
        CbLog.i(TAG, "Login success");
        setResult(RESULT_OK);

        // Stays -1 when auth.userId is not numeric, so a value like "abc" is stored as -1.
        long userId = -1;
        try {
            userId = Long.parseLong(auth.userId);
        } catch (NumberFormatException nfe) {
            //do nothing
        }

        new AccessTokenPref_(this).edit()
                .createdOn().put(auth.created)
                .token().put(auth.accessToken)
                .expiresInDate().put(auth.expiresIn)
                .userId().put(userId).apply();
        // Preferences applied with apply() update the in-memory values at once, so reauthorize
        // sees the new token even before it is written to disk.
        Api.reauthorize();

        // getCallingActivity is null when the screen was started with startActivity, so only then
        // is the main screen opened; a caller that started it for a result gets RESULT_OK instead.
        if (getCallingActivity() == null) {
            CbLog.i(TAG, "Calling activity isn't defined. Start MainActivity");
            MainContainerActivity_.intent(this).start();
        }

        finish();
    }

    void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    void loginFailure(VKError vke) {
        CbLog.e(TAG, vke.errorMessage, new Exception(vke.errorMessage));
        // The result is set but the activity stays open, because login is retried below.
        setResult(RESULT_CANCELED);

        // For example, a user cancel (VK_CANCELED) shows the "authorization interrupted" toast and
        // then login restarts; unlisted codes show the generic failure message.
        switch (vke.errorCode) {
            case VKError.VK_CANCELED: { //пользователь отменил авторизацию
                showToast("Авторизация прервана");
            }
            break;
            case VKError.VK_API_ERROR: {
                showToast("Не удалось авторизоваться. Проверьте логин и пароль");
            }
            break;
            case VKError.VK_REQUEST_HTTP_FAILED: { //нет соединения
                showToast("Отсутствует соединение с интернет");
            }
            break;
            default: { //прочие ошибки
                showToast("Не удалось авторизоваться");
            }
        }

        // повторяем вход
        login();
    }

    /* ----------------------------------------------------------- *
	 * Handlers
	 * ----------------------------------------------------------- */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // без авторизации кнопка "назад" не работает
        if ((!Api.isAuthorized()) && keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the activity is not finished before the
            // user has authorized.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // onBackPressed is guarded as well, so no route finishes the screen while the API is not
        // authorized.
        if (Api.isAuthorized()) {
            super.onBackPressed();
        }
    }
}
