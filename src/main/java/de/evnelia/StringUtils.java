package de.evnelia;

import java.util.regex.Pattern;

/**
 * Various static functions to handle text.
 */
public final class StringUtils {

    /** Compile patterns for quoted strings and comments. */
    static {
        // double-quoted string
        Pattern.compile("\"(?:\\\\.|[^\\\"])*\"");
        // single-quoted string
        Pattern.compile("'(?:\\\\.|[^\\'])*'");
        // line comment
        Pattern.compile("//[ \t\\x0B\\f\\S]*");
        // block comment
        Pattern.compile("/\\*(.|[\\r\\n])*?\\*/");
        // broken block comment
        Pattern.compile("/\\*[ \t\\x0B\\f\\S]*");
    }


    /**
     * Find first instance of a character.
     * @param s     input text which maybe null
     * @param c     character to find
     * @return index of the character, or -1 if the text is null or the character does not occur in the text
     */
    public static int indexOf(String s, char c) {
        // A null text gives -1 instead of throwing.
        return s == null ? -1 : s.indexOf(c);
    }

    /**
     * Find the first instance of any character from a set.
     * @param s         input text which maybe null
     * @param chars     set of characters which maybe null
     * @return smallest index of the characters, or -1 if either string is null or no character was found
     */
    public static int indexOfAny(String s, String chars) {
        if (s == null || chars == null)
            return -1;

        // The text length serves as the "not found yet" value, since it is larger than any real
        // index.
        int pos = s.length();
        for (int i=0; i < chars.length(); i++) {
            int p = indexOf(s, chars.charAt(i));
            // -1 (no character found) should be mapped to the maximum
            if (p == -1 || p >= pos) p = pos;
            // pos only ever shrinks, so after the loop it holds the smallest index found. Example:
            // "a,b;c" with ";," finds ';' at 3, then ',' at 1, giving 1.
            pos = p;
        }
        // The length value is mapped back to -1. An empty set of characters always gives -1.
        return pos == s.length() ? -1 : pos;
    }

    /**
     * Find the first instance of any character from a set.
     * @param s         input text which maybe null
     * @param chars     set of characters which maybe null
     * @param start     index of the first character to search
     * @return smallest index of the characters, or -1 if either string is null or no character was found
     */
    public static int indexOf(String s, String chars, int start) {
        // A start outside 0..length-1 gives -1 instead of throwing, so callers can pass the index
        // just past a separator at the end of the text.
        if (s == null || chars == null || start < 0 || start >= s.length())
            return -1;

        final String rest = s.substring(start);
        final int p = indexOfAny(rest, chars);
        // The hit in the substring is shifted back by start. Example: "a,b,c" from 2 searches
        // "b,c", finds 1 and returns 3.
        return p < 0 ? -1 : (start+p);
    }

    /**
     * Find last instance of a character.
     * @param s     input text which maybe null
     * @param c     character to find
     * @return index of the character, or -1 if the text is null or the character does not occur in the text
     */
    public static int lastIndexOf(String s, char c) {
        return s == null ? -1 : s.lastIndexOf(c);
    }

    /**
     * Find the last instance of any character from a set.
     * @param s         input text which maybe null
     * @param chars     set of characters which maybe null
     * @return largest index of the characters, or -1 if either string is null or no character was found
     */
    public static int lastIndexOfAny(String s, String chars) {
        if (s == null || chars == null)
            return -1;
        // -1 survives Math.max when no character occurs, and also when the set is empty.
        int pos = -1;
        for (int i=0; i < chars.length(); i++) {
            final int p = lastIndexOf(s, chars.charAt(i));
            pos = Math.max(pos, p);
        }
        return pos;
    }

    /**
     * Find first character of a string that is not in a given set of characters.
     * @param s     input text which maybe null
     * @param set   set of characters which maybe null
     * @return index of the first character, or -1 if the text is null or the text contains only the characters
     */
    public static int indexOfFirstNotIn(String s, String set) {
        if (s == null || set == null)
            return -1;
        // An empty text gives -1, the same result as a text made only of set characters. An empty
        // set gives 0 for any non-empty text.
        for (int i=0; i < s.length(); i++) {
            if (set.indexOf(s.charAt(i)) == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Split a text into lines by '\n'.
     * @param text  text to split
     * @return  array of line strings
     */
    public static StringArray splitLines(String text) {
        // Null or empty text gives an empty array without splitting.
        if (FileUtils.isNullOrEmpty(text))
            return new StringArray(new StringList());
        return split(text, "\n");
    }

    /**
     * Split a string into elements using the given separator.
     * The separator can contain multiple characters; any of them could
     * be used as separator. For an undefined input {@code text} the returned list is always empty.
     * Otherwise all elements are split including empty strings between multiple separators.
     * If the text ends with a separator, and empty string is added as last element - otherwise not.
     *
     * @param text          text to split - can be null
     * @param list          output list to append elements to, maybe prefilled; set to null to allocate a new list
     * @param separators    separator string
     * @return output list
     */
    public static StringList splitInto(StringList list, String text, String separators) {
        // Separators must not be empty. With assertions off, an empty set makes the whole trimmed
        // text one element, and null throws below.
        assert !FileUtils.isNullOrEmpty(separators);

        // A supplied list is cleared first, so its earlier contents are dropped, not appended to.
        if (list == null) list = new StringList(); else list.clear();
        if (FileUtils.isNullOrEmpty(text)) return list;

        list.ensureCapacity(10000);
        int idx = 0;
        // A single separator uses String.indexOf directly instead of scanning a set.
        if (separators.length() == 1) {
            final char separator = separators.charAt(0);
            for (int p=text.indexOf(separator); p >= 0; p=text.indexOf(separator, idx)) {
                // Elements are trimmed and empty ones are kept. Example: "a, b,,c" split by ","
                // gives "a", "b", "", "c".
                final String element = text.substring(idx, p).trim();
                list.add(element);
                idx = p+1;
            }
        } else {
            // The first search starts at 0. Later ones start just past the last separator and
            // return -1 once that index reaches the end of the text.
            for (int p=indexOfAny(text, separators); p >= 0; p=indexOf(text, separators, idx)) {
                final String element = text.substring(idx, p).trim();
                list.add(element);
                idx = p +1;
            }
        }
        // If the loop stopped before the end, the rest is the last element. Otherwise the text
        // ended in a separator, and "a,b," gives "a", "b", "".
        if (idx < text.length())
            list.add(text.substring(idx).trim());
        else if (separators.indexOf(text.charAt(text.length()-1)) >= 0)
            // string ends with a separator
            list.add("");

        return list;
    }

    /**
     * Split a string into elements using the given separator.
     *
     * @param text          text to split - can be null
     * @param separator     separator string
     * @return output array
     * @see #splitInto
     */
    public static StringArray split(String text, String separator) {
        // Null or empty text returns the shared EMPTY instance.
        if (FileUtils.isNullOrEmpty(text)) return StringArray.EMPTY;
        return splitInto(null, text, separator).view();
    }

    /**
     * Transform list of arbitrary objects to a list of strings using their {@code toString}
     * operator.
     *
     * @param items items to transform
     * @return list of strings
     */
    public static StringArray fromIterable(Iterable<?> items) {
        final StringList strings = new StringList(20);
        // A null element throws NullPointerException on toString.
        for (Object o : items) {
            strings.add(o.toString());
        }
        return strings.view();
    }
}
