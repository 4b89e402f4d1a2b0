/*
 * Wrapping flexbox of EditableButton tags whose child at index 0 is kept as an empty tag for
 * entering a new value, while the other children hold existing tags. createTags replaces all
 * children with buttons for the given strings and then restores the empty tag at the front.
 * getTags reads the strings back from index 1 onward. One shared listener handles every button's
 * edit-mode events: it removes a button that reports removal and cancels editing on the others
 * when one starts editing. After any event it closes the soft keyboard and re-adds the leading
 * empty tag if needed.
 */
package com.clockbyte.vkgroupwatcher.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import com.clockbyte.vkgroupwatcher.ParamEvent;
import com.clockbyte.vkgroupwatcher.ParamEventListener;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.ActivityHelpers;
import com.google.android.flexbox.FlexboxLayout;

public class TagsFlowLayout extends FlexboxLayout {

    /**
     * The four colours are copied onto buttons only when the buttons are created; changing them
     * later does not restyle existing buttons.
     */
    private int _emptyTagTextColor;
    private int _filledTagTextColor;
    private int _emptyTagBackgroundColor;
    private int _filledTagBackgroundColor;

    public TagsFlowLayout(Context context) {
        super(context);
        init(context, null);
    }

    public TagsFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TagsFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Without attributes, as with the one-argument constructor, the four colours keep their
        // int default of 0.
        if (attrs != null && context != null) {
            // Empty and filled backgrounds and text colours default to black backgrounds and white
            // text.
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TagsFlowLayout, 0, 0);
            try {
                setEmptyTagBackgroundColor(ta.getColor(R.styleable.TagsFlowLayout_emptyTagBackgroundColor, Color.BLACK));
                setFilledTagBackgroundColor(ta.getColor(R.styleable.TagsFlowLayout_filledTagBackgroundColor, Color.BLACK));
                setEmptyTagTextColor(ta.getColor(R.styleable.TagsFlowLayout_emptyTagTextColor, Color.WHITE));
                setFilledTagTextColor(ta.getColor(R.styleable.TagsFlowLayout_filledTagTextColor, Color.WHITE));
            } finally {
                ta.recycle();
            }
        }

        // wrap, items and lines aligned to flex start
        setFlexWrap(FLEX_WRAP_WRAP);
        setAlignItems(0);
        setAlignContent(0);
        // Runs after the colours are set so the initial empty tag gets them; the layout has no
        // children yet, so one is added.
        addEmptyTagIfNotExist();
    }

    public int getEmptyTagTextColor() {
        return _emptyTagTextColor;
    }

    public void setEmptyTagTextColor(int value) {
        _emptyTagTextColor = value;
    }

    public int getFilledTagTextColor() {
        return _filledTagTextColor;
    }

    public void setFilledTagTextColor(int value) {
        _filledTagTextColor = value;
    }

    public int getEmptyTagBackgroundColor() {
        return _emptyTagBackgroundColor;
    }

    public void setEmptyTagBackgroundColor(int value) {
        _emptyTagBackgroundColor = value;
    }

    public int getFilledTagBackgroundColor() {
        return _filledTagBackgroundColor;
    }

    public void setFilledTagBackgroundColor(int value) {
        _filledTagBackgroundColor = value;
    }

    public void createTags(String[] tags) {
        // This also removes the empty tag, which is re-added at index 0 after the given tags.
        removeAllViews();
        for (String tag : tags) {
            EditableButton btn = EditableButton_.build(getContext());
            btn.setEmptyBackgroundColor(getEmptyTagBackgroundColor());
            btn.setFilledBackgroundColor(getFilledTagBackgroundColor());
            btn.setTextColorEmpty(getEmptyTagTextColor());
            btn.setTextColorFilled(getFilledTagTextColor());
            btn.OnEditModeChanged.addListener(tagEditModeChangedListener);
            addView(btn);
            btn.setContent(tag);
        }

        addEmptyTagIfNotExist();
    }

    private void addEmptyTagIfNotExist() {
        EditableButton firstChild = null;
        // Every child must be an EditableButton, as this cast and the loops below require.
        if(getChildCount()>0) firstChild = (EditableButton)getChildAt(0);
        // Only index 0 is checked, so an empty tag elsewhere does not stop a new one from being
        // inserted at the front.
        if( firstChild == null || !firstChild.IsEmptyTag() ) {
            EditableButton btn = EditableButton_.build(getContext());
            btn.setEmptyBackgroundColor(getEmptyTagBackgroundColor());
            btn.setFilledBackgroundColor(getFilledTagBackgroundColor());
            btn.setTextColorEmpty(getEmptyTagTextColor());
            btn.setTextColorFilled(getFilledTagTextColor());
            btn.setContent("");
            btn.OnEditModeChanged.addListener(tagEditModeChangedListener);
            addView(btn, 0);
        }
    }

    private Activity getContainingActivity()
    {
        Context context = getContext();
        // Null when the view lives in a context that is not an Activity, such as an application
        // context.
        if (context instanceof Activity) return (Activity)context;
        return null;
    }

    public String[] getTags(){
        int count = getChildCount();
        // Zero or one child means only the empty tag is present, so there are no tags.
        if(count<=1) return new String[0];

        // One slot per child after index 0. A slot whose button reports an empty tag is left null,
        // so the array may contain nulls.
        String[] rv = new String[count-1];

        for(int i=1; i<count; i++){
            EditableButton btn = (EditableButton) getChildAt(i);
            if(!btn.IsEmptyTag())
                rv[i-1] = btn.getContent();
        }

        return rv;
    }

    //<editor-fold desc="Tag editing logic">
    public boolean tryCancelActiveEdit(){
        // Cancels only the first button found in edit mode, then returns whether one was found.
        int count = getChildCount();
        for(int i=0; i<count; i++){
            EditableButton button = (EditableButton)getChildAt(i);
            if(button.isEditModeActive()){
                button.cancelEditMode();
                return true;
            }
        }

        return false;
    }

    public boolean hasActiveEditingTag(){
        int count = getChildCount();
        for(int i=0; i<count; i++){
            EditableButton button = (EditableButton)getChildAt(i);
            if(button.isEditModeActive()){
                return true;
            }
        }

        return false;
    }

    /**
     * Shared by every button this layout creates; the parameter codes come from EditableButton's
     * event.
     */
    private final ParamEventListener<Integer> tagEditModeChangedListener = new ParamEventListener<Integer>() {
        @Override
        public void handle(ParamEvent<Integer> event) {
            EditableButton btn = (EditableButton)event.getSource();
            switch (event.getParameter()){
                case 2: // tag removed
                    removeView(btn);
                    break;
                case 4: // tag entered edit mode
                    // Calls cancelEditMode on every other child, so the tag that just started
                    // editing is the one left in edit mode.
                    int cnt = TagsFlowLayout.this.getChildCount();
                    for(int i=0; i<cnt; i++){
                        EditableButton currentBtn = (EditableButton)TagsFlowLayout.this.getChildAt(i);
                        if(!currentBtn.equals(btn))
                            currentBtn.cancelEditMode();
                    }
                    break;
            }
            // Runs for every event parameter, including ones the switch does not handle.
            ActivityHelpers.tryCloseSoftKeyboard(TagsFlowLayout.this.getContainingActivity());
            // If the removed button was at index 0, a new empty tag takes its place.
            addEmptyTagIfNotExist();
        }
    };
    //</editor-fold>

    public void destroy(){
        // Detaches the shared listener from each current child so those buttons stop calling back
        // into this layout.
        if(tagEditModeChangedListener != null) {
            int cnt = getChildCount();
            for (int i = 0; i < cnt; i++) {
                EditableButton child = (EditableButton) getChildAt(i);
                child.OnEditModeChanged.removeListener(tagEditModeChangedListener);
            }
        }
    }

}
