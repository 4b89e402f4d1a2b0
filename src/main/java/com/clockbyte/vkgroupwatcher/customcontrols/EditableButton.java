package com.clockbyte.vkgroupwatcher.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.ParamEventSource;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.ActivityHelpers;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.EditorAction;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * One tag of TagsFlowLayout. It shows its content, is edited in place after a tap and can be
 * removed. An empty tag is the one for typing a new tag in.
 * OnEditModeChanged codes: 1 edit committed, 2 removed, 4 edit started, 8 edit cancelled.
 */
@EViewGroup(R.layout.editable_button)
public class EditableButton extends LinearLayout {

    @ViewById TextView tvTagContent;
    @ViewById EditText etTagContent;
    @ViewById ImageView imgTagRemove;

    @StringRes String addTag;

    public final ParamEventSource<Integer> OnEditModeChanged = new ParamEventSource<Integer>();

    private String content = "";
    private boolean editModeActive = false;

    private int emptyBackgroundColor;
    private int filledBackgroundColor;
    private int textColorEmpty;
    private int textColorFilled;

    public EditableButton(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setEmptyBackgroundColor(int value) {
        emptyBackgroundColor = value;
        updateView();
    }

    public void setFilledBackgroundColor(int value) {
        filledBackgroundColor = value;
        updateView();
    }

    public void setTextColorEmpty(int value) {
        textColorEmpty = value;
        updateView();
    }

    public void setTextColorFilled(int value) {
        textColorFilled = value;
        updateView();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String value) {
        content = value == null ? "" : value;
        updateView();
    }

    public boolean IsEmptyTag() {
        return StringExtensions.isNullOrEmpty(content);
    }

    public boolean isEditModeActive() {
        return editModeActive;
    }

    @Click(R.id.tvTagContent)
    void onContentClick() {
        startEditMode();
    }

    @Click(R.id.imgTagRemove)
    void onRemoveClick() {
        OnEditModeChanged.raiseEvent(this, 2); // tag removed
    }

    @EditorAction(R.id.etTagContent)
    boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            commitEditMode();
            return true;
        }
        return false;
    }

    public void startEditMode() {
        if (editModeActive) return;
        editModeActive = true;
        etTagContent.setText(content);
        etTagContent.setSelection(content.length());
        updateView();
        etTagContent.requestFocus();
        OnEditModeChanged.raiseEvent(this, 4); // edit started
        // the layout closes the keyboard on every event, so it is opened after raising
        Context context = getContext();
        if (context instanceof Activity)
            ActivityHelpers.tryOpenSoftKeyboard((Activity) context);
    }

    /**
     * Takes the typed text as the new content. A filled tag edited down to nothing is removed.
     */
    public void commitEditMode() {
        if (!editModeActive) return;
        boolean wasFilled = !IsEmptyTag();
        editModeActive = false;
        setContent(etTagContent.getText().toString().trim());
        if (wasFilled && IsEmptyTag())
            OnEditModeChanged.raiseEvent(this, 2); // tag removed
        else
            OnEditModeChanged.raiseEvent(this, 1); // edit committed
    }

    /**
     * Leaves edit mode and drops the typed text. Does nothing when the tag is not being edited.
     */
    public void cancelEditMode() {
        if (!editModeActive) return;
        editModeActive = false;
        updateView();
        OnEditModeChanged.raiseEvent(this, 8); // edit cancelled
    }

    private void updateView() {
        if (tvTagContent == null) return;
        boolean empty = IsEmptyTag();
        setBackgroundColor(empty ? emptyBackgroundColor : filledBackgroundColor);
        int textColor = empty ? textColorEmpty : textColorFilled;
        tvTagContent.setTextColor(textColor);
        etTagContent.setTextColor(textColor);
        tvTagContent.setText(empty ? addTag : content);
        tvTagContent.setVisibility(editModeActive ? View.GONE : View.VISIBLE);
        etTagContent.setVisibility(editModeActive ? View.VISIBLE : View.GONE);
        imgTagRemove.setVisibility(editModeActive || empty ? View.GONE : View.VISIBLE);
    }
}
