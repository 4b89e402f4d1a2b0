/*
 * Pager adapter with exactly two pages: messages at position 0 and watchers at position 1. Each
 * fragment is created on first request and kept in a field, so later requests return the same
 * instance. Pages have no titles; getPageIcon gives each one an icon.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.MessagesFragment_;
import com.clockbyte.vkgroupwatcher.activities.WatchersFragment_;

public class MainTabsAdapter extends FragmentPagerAdapter {

    private Context mContext;
    private MessagesFragment_ fragMessages;
    private WatchersFragment_ fragWatchers;

    public MainTabsAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 1 gives the watchers fragment. Any other position, including out-of-range
        // values, gives the messages fragment.
        switch (position) {
            case 1:
                if (fragWatchers != null) return  fragWatchers;
                else {
                    fragWatchers = new WatchersFragment_();
                    return fragWatchers;
                }
            default:
                if (fragMessages != null) return fragMessages;
                else {
                    fragMessages = new MessagesFragment_();
                    return fragMessages;
                }
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) { return null; }

    public Drawable getPageIcon(int position) {
        Drawable img = null;
        // Although default comes first, case 1 still matches position 1; every other position gets
        // the email icon.
        switch (position) {
            default:
                img = ContextCompat.getDrawable(mContext, R.drawable.ic_action_email);
                break;
            case 1:
                img = ContextCompat.getDrawable(mContext, R.drawable.ic_watchdog);
                break;
        }
        return img;
    }
}
