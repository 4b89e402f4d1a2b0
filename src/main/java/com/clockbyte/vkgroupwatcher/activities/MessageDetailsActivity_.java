/*
 * Subclass of MessageDetailsActivity that injects the image loader, reads the FoundMessage from
 * intent extras or saved state, binds the views and the forward button, and queues loadState on
 * the UI thread. onCreate runs init_ while this class's notifier is current, then the parent's
 * onCreate, then sets the layout. Setting the layout triggers onViewChanged and therefore
 * afterViewBinding. IntentBuilder_ starts the activity and attaches the message under the same key
 * that is used for saved state.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.io.ImageLoader_;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MessageDetailsActivity_
    extends MessageDetailsActivity
    implements OnViewChangedListener, HasViews
{

    /**
     * Key for the message both as an intent extra and in the saved-state bundle;
     * IntentBuilder_.Message writes the literal "Message", which must stay equal to this value.
     */
    public final static String MESSAGE_EXTRA = "Message";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier current so the listener registered in init_ is attached to it, then
        // puts the previous one back after the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.message_details);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        ImageLoader = ImageLoader_.getInstance_(this);
        // Extras are read first and saved state second, so after recreation the saved message
        // replaces the one from the launching intent.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MessageDetailsActivity_.IntentBuilder_ intent(Context context) {
        return new MessageDetailsActivity_.IntentBuilder_(context);
    }

    public static MessageDetailsActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MessageDetailsActivity_.IntentBuilder_(fragment);
    }

    public static MessageDetailsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MessageDetailsActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tvText = ((TextView) hasViews.internalFindViewById(R.id.tvText));
        txtMessage = ((TextView) hasViews.internalFindViewById(R.id.txtMessage));
        txtTimeSince = ((TextView) hasViews.internalFindViewById(R.id.txtTimeSince));
        ivImgMsg = ((ImageView) hasViews.internalFindViewById(R.id.ivImgMsg));
        // Unlike the button below, these fields are assigned without a null check; a view missing
        // from the layout leaves its field null.
        img = ((ImageView) hasViews.internalFindViewById(R.id.img));
        {
            // The button is optional in the layout; without it no click handler is attached and
            // forwarding cannot happen.
            View view = hasViews.internalFindViewById(R.id.btnForwardMsg);
            if (view!= null) {
                view.setOnClickListener(new android.view.View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MessageDetailsActivity_.this.onForwardMessage();
                    }

                });
            }
        }
        // Called after every view field is set, so the loadState call inside it finds bound views.
        afterViewBinding();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        // An intent with no extras leaves Message unchanged.
        if (extras_ == null) {
            return ;
        }
        // Message is assigned only when the key is present, so an intent without it keeps any
        // earlier value.
        if (extras_.containsKey(MESSAGE_EXTRA)) {
            Message = ((FoundMessage) extras_.getParcelable(MESSAGE_EXTRA));
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replaced intent is read again at once, so a new Message extra overwrites the current
        // message; the views are not refreshed here.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable(MESSAGE_EXTRA, Message);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        // Unlike injectExtras_, this assigns without checking the key: a bundle that lacks it sets
        // Message to null.
        Message = ((FoundMessage) savedInstanceState.getParcelable(MESSAGE_EXTRA));
    }

    @Override
    protected void loadState() {
        // The parent is always queued rather than run inline, so the views are filled after
        // afterViewBinding returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MessageDetailsActivity_.super.loadState();
            }

        }
        , 0);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MessageDetailsActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MessageDetailsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), MessageDetailsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MessageDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Same order of choice as the other builders: support fragment, then platform
            // fragment, then an Activity context; a plain context only starts the activity and
            // drops the request code.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    if (Build.VERSION.SDK_INT >= 16) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= 16) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public MessageDetailsActivity_.IntentBuilder_ Message(FoundMessage message) {
            // The cast selects the Parcelable overload of extra; the key literal must match
            // MESSAGE_EXTRA so that injectExtras_ finds it.
            return super.extra("Message", (Parcelable) message);
        }

    }

}
