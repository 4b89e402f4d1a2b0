/*
 * A process-wide singleton that fills ActivityHelpers' string fields from resources. The first
 * getInstance_ call creates it with the application context. Later calls ignore their argument and
 * return the same object. The static OnViewChangedNotifier is set to null while the object is
 * built and restored afterwards.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.content.Context;
import android.content.res.Resources;

import com.clockbyte.vkgroupwatcher.R;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ActivityHelpers_
  extends ActivityHelpers {

  private Context context_;
  private static ActivityHelpers_ instance_;

  private ActivityHelpers_(Context context) {
    context_ = context;
  }

  public static ActivityHelpers_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // Keeps the application context rather than the caller's, so the stored context lives as
      // long as the process.
      instance_ = new ActivityHelpers_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  /**
   * Reads the four strings once, when the singleton is created. Instance dialog methods use them
   * from then on.
   */
  private void init_() {
    Resources resources_ = context_.getResources();
    app_requires_write_external_storage = resources_.getString(R.string.app_requires_write_external_storage);
    need_permission_images = resources_.getString(R.string.need_permission_images);
    action_settings = resources_.getString(R.string.action_settings);
    dont_show = resources_.getString(R.string.dont_show);
  }

}
