package com.clockbyte.vkgroupwatcher.model;

import android.text.TextUtils;

import com.clockbyte.vkgroupwatcher.common.CbLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class MatchedMessage{

    long Id;
    String Offsets;

    public MatchedMessage(long id, String offsets) {
        this.Id = id;
        this.Offsets = offsets;
    }

    public long getId() {
        return Id;
    }

    /**
     * Wraps the matched words of the message text in found tags
     * @param text Message text
     * Format of Offsets: space separated numbers; starting from the third item, every group of four
     * begins with the byte offset of a matched word followed by the length of the word in bytes
     * @return the marked text, the unchanged text on error, or null if Offsets is null
     */
    public String extractPhrase(String text){
        if (Offsets == null)
            return null;

        String[] offsetItems = TextUtils.split(Offsets," ");
        List<Integer> offsetBeginArray = new ArrayList<>();
        List<Integer> offsetEndArray = new ArrayList<>();
        // Offsets count bytes of the default-charset encoding. Each word is cut from the bytes and
        // found again in the text, because multibyte characters make byte and char positions
        // differ.
        byte[] bytes = text.getBytes();
        int offsetInText = 0;

        try {
            // Skips the first two items. Each group of four gives start and length, and the other
            // two are ignored.
            for (int offsetIdx = 2; offsetIdx < offsetItems.length; offsetIdx+=4) {
                final int byteStartOffsetPhrase = Integer.valueOf(offsetItems[offsetIdx]);
                final int byteEndOffsetPhraseRelativeStart = Integer.valueOf(offsetItems[offsetIdx + 1]);

                byte[] subarray = Arrays.copyOfRange(bytes, byteStartOffsetPhrase, byteStartOffsetPhrase + byteEndOffsetPhraseRelativeStart);
                String matchedWord = new String(subarray);

                // Searching from the end of the previous match maps repeated words to successive
                // occurrences. A miss gives -1, which makes the insert throw, and the text comes
                // back unchanged.
                offsetInText = text.indexOf(matchedWord, offsetInText);

                // Adding at the front reverses the order, so tags go in from the end of the text
                // and earlier positions stay valid.
                offsetBeginArray.add(0, offsetInText);

                offsetInText += matchedWord.length();

                offsetEndArray.add(0, offsetInText);
            }


            StringBuilder sb = new StringBuilder(text);
            for (int i = 0; i < offsetBeginArray.size(); i++) {
                int beginIdx = offsetBeginArray.get(i);
                int endIndex = offsetEndArray.get(i);

                // The closing tag goes in first so the opening tag does not shift endIndex.
                sb.insert(endIndex, "</found>");
                sb.insert(beginIdx, "<found>");
            }
            return sb.toString();
        }catch (Exception ex){
            CbLog.e("MatchedMessage", ex.getMessage(), ex);

            return text;
        }

    }

    private static final Pattern Space = Pattern.compile("[\\s\\n,.!;:\\?]+");
}
