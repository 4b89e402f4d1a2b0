/*
 * Stems Russian words by stripping endings with regular expressions in a fixed order, and builds
 * prefix search queries from phrases. stem splits a word after its first vowel and changes only
 * the part after it. stemAndAppendWildcard stems each lower-case Cyrillic word and adds a trailing
 * star, so that other forms sharing the stem match.
 */
package com.clockbyte.vkgroupwatcher.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Porter's stemmer for Russian. Turns a phrase into a full-text query whose words match their
 * other forms: "Продам диваны" gives "прод* диван*".
 */
public class Porter {
    /**
     * Endings listed after а or я use a lookbehind, so that vowel stays in the word and only the
     * ending is cut; the same holds for the participle and verb patterns.
     */
    private static final Pattern PERFECTIVEGROUND = Pattern.compile("((ив|ивши|ившись|ыв|ывши|ывшись)|((?<=[ая])(в|вши|вшись)))$");
    private static final Pattern REFLEXIVE = Pattern.compile("(с[яь])$");
    private static final Pattern ADJECTIVE = Pattern.compile("(ее|ие|ые|ое|ими|ыми|ей|ий|ый|ой|ем|им|ым|ом|его|ого|ему|ому|их|ых|ую|юю|ая|яя|ою|ею)$");
    private static final Pattern PARTICIPLE = Pattern.compile("((ивш|ывш|ующ)|((?<=[ая])(ем|нн|вш|ющ|щ)))$");
    private static final Pattern VERB = Pattern.compile("((ила|ыла|ена|ейте|уйте|ите|или|ыли|ей|уй|ил|ыл|им|ым|ен|ило|ыло|ено|ят|ует|уют|ит|ыт|ены|ить|ыть|ишь|ую|ю)|((?<=[ая])(ла|на|ете|йте|ли|й|л|ем|н|ло|но|ет|ют|ны|ть|ешь|нно)))$");
    private static final Pattern NOUN = Pattern.compile("(а|ев|ов|ие|ье|е|иями|ями|ами|еи|ии|и|ией|ей|ой|ий|й|иям|ям|ием|ем|ам|ом|о|у|ах|иях|ях|ы|ь|ию|ью|ю|ия|ья|я)$");
    /**
     * The lazy match splits at the first vowel: group 1 runs up to and including it, and group 2
     * is the rest. A word with no vowel does not match and is returned unchanged.
     */
    private static final Pattern RVRE = Pattern.compile("^(.*?[аеиоуыэюя])(.*)$");
    private static final Pattern I = Pattern.compile("и$");
    private static final Pattern P = Pattern.compile("ь$");
    private static final Pattern NN = Pattern.compile("нн$");
    /**
     * The derivational ending is removed only when a consonant followed by a vowel comes before
     * it.
     */
    private static final Pattern DERIVATIONAL = Pattern.compile(".*[^аеиоуыэюя]+[аеиоуыэюя].*ость?$");
    private static final Pattern DER = Pattern.compile("ость?$");
    private static final Pattern SUPERLATIVE = Pattern.compile("(ейше|ейш)$");
    /**
     * Words holding Latin letters or digits fail this match and are kept whole, getting only the
     * star.
     */
    private static final Pattern RUSSIAN = Pattern.compile("[а-яё]+");
    /**
     * Any run of characters that are neither letters nor digits splits words, so quotes, minus
     * signs and stars typed by the user never reach the query.
     */
    private static final Pattern WORD_SEPARATOR = Pattern.compile("[^\\p{L}\\p{Nd}]+");

    /**
     * Lower-cases the phrase, splits it into words (dropping what the full-text search reads as
     * syntax), stems each Russian word and appends "*" to every word. No words give "".
     */
    public String stemAndAppendWildcard(String phrase) {
        List<String> words = new ArrayList<>();
        // split gives a leading empty string when the phrase starts with a separator; it is
        // skipped below.
        for (String word : WORD_SEPARATOR.split(phrase.toLowerCase(Locale.getDefault()))) {
            if (word.length() == 0) continue;
            words.add((RUSSIAN.matcher(word).matches() ? stem(word) : word) + "*");
        }
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(word);
        }
        return sb.toString();
    }

    public String stem(String word) {
        Matcher m = RVRE.matcher(word);
        if (!m.matches()) return word;
        String pre = m.group(1);
        String rv = m.group(2);
        // Perfective gerund endings are tried first. Only when none is found are the reflexive,
        // adjective (with participle), verb and noun endings tried, in that order.
        String temp = PERFECTIVEGROUND.matcher(rv).replaceFirst("");
        if (temp.equals(rv)) {
            rv = REFLEXIVE.matcher(rv).replaceFirst("");
            temp = ADJECTIVE.matcher(rv).replaceFirst("");
            // Once an adjective ending is cut, a participle suffix before it is cut too, and verb
            // and noun endings are not tried.
            if (!temp.equals(rv)) {
                rv = PARTICIPLE.matcher(temp).replaceFirst("");
            } else {
                temp = VERB.matcher(rv).replaceFirst("");
                // A noun ending is tried only when no verb ending matched.
                rv = temp.equals(rv) ? NOUN.matcher(rv).replaceFirst("") : temp;
            }
        } else {
            rv = temp;
        }
        // A final и left after the ending is dropped in every branch.
        rv = I.matcher(rv).replaceFirst("");
        if (DERIVATIONAL.matcher(rv).matches())
            rv = DER.matcher(rv).replaceFirst("");
        // A final soft sign is removed. Only when there is none are superlative endings removed
        // and a final double н reduced to one.
        temp = P.matcher(rv).replaceFirst("");
        if (temp.equals(rv)) {
            rv = SUPERLATIVE.matcher(rv).replaceFirst("");
            rv = NN.matcher(rv).replaceFirst("н");
        } else {
            rv = temp;
        }
        // For example, продам: the first vowel о gives pre "про" and the rest "дам". No gerund,
        // adjective or verb ending matches, so the noun ending ам is cut, giving "прод".
        return pre + rv;
    }
}
