/*
 * Subclass of EditableButton that inflates its layout, finds its three child views, wires their
 * clicks and editor action to the base class handlers, and loads the placeholder text. The order
 * matters. init_ registers this object as a listener on its own notifier during construction.
 * build then calls onFinishInflate, which inflates once and notifies. Finally onViewChanged fills
 * the view fields; until that happens they stay null and the base class's updateView returns
 * early.
 */
package com.clockbyte.vkgroupwatcher.customcontrols;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditableButton_ extends EditableButton implements HasViews, OnViewChangedListener {
    /**
     * Stops the layout from being inflated twice if onFinishInflate is reached more than once.
     */
    private boolean alreadyInflated_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public EditableButton_(Context context) {
        super(context);
        alreadyInflated_ = false;
        init_();
    }

    /**
     * A view built in code is not inflated from XML, so onFinishInflate is called by hand to
     * inflate the layout and bind the child views.
     */
    public static EditableButton build(Context context) {
        EditableButton_ instance = new EditableButton_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.editable_button, this);
            // Runs onViewChanged on the registered listener, which is this view, so the child
            // fields are bound right after inflation.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The static notifier is swapped in only for the registration and then restored. This way
        // this listener goes only to this view's own notifier, and an outer view under
        // construction keeps its own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The placeholder text shown on an empty tag is read from resources here, during
        // construction, before any content is set.
        addTag = getContext().getResources().getString(R.string.addTag);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tvTagContent = (TextView) hasViews.internalFindViewById(R.id.tvTagContent);
        etTagContent = (EditText) hasViews.internalFindViewById(R.id.etTagContent);
        imgTagRemove = (ImageView) hasViews.internalFindViewById(R.id.imgTagRemove);
        // Each listener is attached only when its child was found in the inflated layout.
        if (tvTagContent != null) {
            tvTagContent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditableButton_.this.onContentClick();
                }
            });
        }
        if (imgTagRemove != null) {
            imgTagRemove.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditableButton_.this.onRemoveClick();
                }
            });
        }
        if (etTagContent != null) {
            etTagContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    return EditableButton_.this.onEditorAction(view, actionId, event);
                }
            });
        }
    }
}
