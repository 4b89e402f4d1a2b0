/*
 * Callback given the clicked view and the text of the tapped link.
 */
package com.clockbyte.vkgroupwatcher.customcontrols;

import android.view.View;

public interface TextLinkClickListener {
    public void onTextLinkClick(View textView, String clickedString);
}
