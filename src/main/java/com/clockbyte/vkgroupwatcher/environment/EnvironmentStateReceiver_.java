/*
 * Generated receiver subclass that fills the preference and bean fields on every broadcast, before
 * the base onReceive reads them; the manager and API come from their singletons.
 */
package com.clockbyte.vkgroupwatcher.environment;

import android.content.Context;
import android.content.Intent;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx_;

public final class EnvironmentStateReceiver_
        extends EnvironmentStateReceiver
{

    @Override
    public void onReceive(Context context, Intent intent) {
        init_(context);
        super.onReceive(context, intent);
    }

    private void init_(Context context) {
        CommonPref = new CommonPref_(context);
        EnvManager = EnvironmentManager_.getInstance_(context);
        Api = VkApiEx_.getInstance_(context);
    }

}
