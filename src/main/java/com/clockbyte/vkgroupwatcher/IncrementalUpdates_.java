/*
 * Fills in IncrementalUpdates' preference wrapper and context. getInstance_ builds a new object on
 * every call. rebind swaps in another context and builds the wrapper again.
 */
package com.clockbyte.vkgroupwatcher;

import android.content.Context;

public final class IncrementalUpdates_
  extends IncrementalUpdates
{

  private Context context_;

  private IncrementalUpdates_(Context context) {
    context_ = context;
    init_();
  }

  public static IncrementalUpdates_ getInstance_(Context context) {
    return new IncrementalUpdates_(context);
  }

  /**
   * Until this runs, both inherited fields are null, so Update depends on it.
   */
  private void init_() {
    CommonPref = new CommonPref_(context_);
    context = context_;
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
