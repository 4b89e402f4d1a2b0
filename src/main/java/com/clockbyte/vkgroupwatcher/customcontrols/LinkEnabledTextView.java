/*
 * TextView that turns @names, #tags, http(s) URLs and registered keywords in its text into
 * clickable spans. setLinksForText collects match positions from the regex and keyword scanners
 * into listOfLinks, attaches an InternalURLSpan to each and then sets the text. Clicks on any span
 * go to the single TextLinkClickListener held in mListener. Keywords added with tryAddKeyword only
 * take effect on the next setLinksForText call. An android:onClick attribute in XML installs a
 * listener that calls a method on the context by reflection.
 */
package com.clockbyte.vkgroupwatcher.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.EView;

/**
 * Marked for AndroidAnnotations, which pairs this class with the LinkEnabledTextView_ subclass
 * that handles inflation notification.
 */
@EView
public class LinkEnabledTextView extends TextView {

    Pattern screenNamePattern = Pattern.compile("(@[a-zA-Z0-9_]+)");
    /**
     * Same shape as the screen-name pattern but starts with # and also allows hyphens, so "#a-b"
     * matches as a whole.
     */
    Pattern hashTagsPattern = Pattern.compile("(#[a-zA-Z0-9_-]+)");
    Pattern hyperLinksPattern = Pattern.compile("([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,''>\\]\\)]*[^\\. ,''>\\]\\)])");

    /**
     * Receives every span click; while null, clicks do nothing. setOnTextLinkClickListener
     * replaces it rather than adding to it.
     */
    TextLinkClickListener mListener;
    /**
     * Rebuilt by each setLinksForText call, with one entry per match grouped by pattern, not
     * sorted by position.
     */
    private ArrayList<Hyperlink> listOfLinks = new ArrayList<Hyperlink>();
    /**
     * Exact strings marked as links in addition to the pattern matches; tryAddKeyword rejects
     * duplicates and empty strings.
     */
    private List<String> listOfKeywords = new ArrayList<String>();

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Only the text and onClick attributes are handled; any other attribute is ignored.
     */
    private void init(Context context, AttributeSet attrs){
        // Only attributes declared in the LinkEnabledTextView styleable are read, and
        // getIndexCount covers only those actually set in XML.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LinkEnabledTextView);
        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr){
                case R.styleable.LinkEnabledTextView_android_text:
                    // Text from XML goes through the same link parsing as text set at runtime.
                    setLinksForText(a.getString(attr));
                    break;
                case R.styleable.LinkEnabledTextView_android_onClick:
                    if (context.isRestricted()) {
                        throw new IllegalStateException("The android:onClick attribute cannot "
                                + "be used within a restricted context");
                    }

                    final String handlerName = a.getString(attr);
                    if (handlerName != null) {
                        setOnTextLinkClickListener(new TextLinkClickListener() {
                            // Resolved on the first click and cached for later clicks, so a
                            // missing method only surfaces when a link is tapped.
                            private Method mHandler;

                            @Override
                            public void onTextLinkClick(View view, String span) {
                                if (mHandler == null) {
                                    try {
                                        // getMethod sees public methods only, including inherited
                                        // ones, and requires a single View parameter.
                                        mHandler = getContext().getClass().getMethod(handlerName, View.class);
                                    } catch (NoSuchMethodException e) {
                                        // getId returns -1 when no id is set; in that case the
                                        // message leaves out the id part.
                                        int id = getId();
                                        String idText = id == -1 ? "" : " with id '"
                                                + getContext().getResources().getResourceEntryName(id) + "'";
                                        throw new IllegalStateException("Could not find a method " +
                                                handlerName + "(LinkEnabledTextView) in the activity "
                                                + getContext().getClass() + " for onClick handler"
                                                + " on view " + LinkEnabledTextView.this.getClass() + idText, e);
                                    }
                                }

                                try {
                                    // The handler receives only this view as its argument, not the
                                    // clicked span text.
                                    mHandler.invoke(getContext(), LinkEnabledTextView.this);
                                } catch (IllegalAccessException e) {
                                    throw new IllegalStateException("Could not execute non "
                                            + "public method of the activity", e);
                                } catch (InvocationTargetException e) {
                                    throw new IllegalStateException("Could not execute "
                                            + "method of the activity", e);
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
        // Returns the TypedArray to the framework; it must not be read after this.
        a.recycle();
    }

    public void setLinksForText(String text)
    {
        // Null text is rejected before the old links are cleared, so the view keeps its previous
        // state.
        if(text==null)
            throw new NullPointerException();

        // Clearing prevents spans from the previous text from being reapplied to the new one.
        listOfLinks.clear();
        SpannableString linkableText = new SpannableString(text);
        gatherLinks(listOfLinks, linkableText, screenNamePattern);
        gatherLinks(listOfLinks, linkableText, hashTagsPattern);
        gatherLinks(listOfLinks, linkableText, hyperLinksPattern);
        gatherLinks(listOfLinks, text, listOfKeywords);

        for(int i = 0; i < listOfLinks.size(); i++) {
            Hyperlink linkSpec = listOfLinks.get(i);
            // SPAN_EXCLUSIVE_EXCLUSIVE stops a span from growing when text is inserted at its
            // edges. Overlapping matches, such as "#frag" inside a URL, get separate spans over
            // the same characters.
            linkableText.setSpan(linkSpec.span, linkSpec.start, linkSpec.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // LinkMovementMethod is what routes touches to ClickableSpan.onClick. It is installed only
        // when linksClickable is true and none is set yet.
        if (getMovementMethod() == null || !(getMovementMethod() instanceof LinkMovementMethod)) {
            if (getLinksClickable()) {
                setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        // Called after all spans are attached so the view displays the linked version.
        setText(linkableText);
    }

    public void setOnTextLinkClickListener(TextLinkClickListener newListener){
        mListener = newListener;
    }

    /**
     * indexOf finds only the first occurrence of each keyword, and case must match: "cat" in "cat
     * cat" yields one link covering 0..3.
     */
    private void gatherLinks(ArrayList<Hyperlink> links, String text, List<String> keywords){
        for (String specKeyword : keywords) {
            Integer start = text.indexOf(specKeyword);
            if (start >= 0 ) {
                int end = start + specKeyword.length();
                Hyperlink spec = new Hyperlink();
                spec.textSpan  = text.subSequence(start, end);
                spec.span = new InternalURLSpan(spec.textSpan.toString());
                spec.start = start;
                spec.end = end;
                links.add(spec);
            }
        }
    }

    /**
     * Adds one entry per non-overlapping match, scanning left to right; start and end are char
     * offsets, with end exclusive.
     */
    private void gatherLinks(ArrayList<Hyperlink> links, Spannable s, Pattern pattern) {
        Matcher m = pattern.matcher(s);
        while (m.find()) {
            int start = m.start();
            int end   = m.end();
            Hyperlink spec = new Hyperlink();
            spec.textSpan  = s.subSequence(start, end);
            spec.span = new InternalURLSpan(spec.textSpan.toString());
            spec.start = start;
            spec.end = end;
            links.add(spec);
        }
    }

    /**
     * Keeps the exact matched text. The outer view's mListener is read at click time, so a
     * listener set after setLinksForText still gets clicks.
     */
    public class InternalURLSpan extends ClickableSpan {
        private String clickedSpan;

        public InternalURLSpan(String span) {
            clickedSpan = span;
        }

        @Override
        public void onClick(View textView) {
            if(mListener!=null) mListener.onTextLinkClick(textView, clickedSpan);
        }
    }

    /**
     * Returns false for null, empty or already registered keywords and true when the keyword is
     * added. The current text is not reparsed.
     */
    public Boolean tryAddKeyword(String keyword)
    {
        if(keyword == null || keyword.isEmpty())
            return false;

        if(listOfKeywords.contains(keyword))
            return false;
        else
            listOfKeywords.add(keyword);

        return true;
    }

    /**
     * Match record holding the matched text, its span and the [start, end) offsets it covers.
     */
    class Hyperlink {
        CharSequence textSpan;
        InternalURLSpan span;
        int start;
        int end;

    }

}
