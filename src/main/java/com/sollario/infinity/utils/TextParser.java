package com.sollario.infinity.utils;

import java.util.ArrayList;

/**
 * Finds placeholders in free text, such as the names in "a %title% b %x%".
 */
public class TextParser {

    /**
     * The names between pairs of the delimiter, in order and without the delimiters.
     */
    public static ArrayList<String> findPlaceholders(String text, String delimiter) {
        ArrayList<String> names = new ArrayList<String>();
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            // The closing delimiter is searched for after the opening one. An unmatched last
            // delimiter is ignored.
            int end = text.indexOf(delimiter, start + delimiter.length());
            if (end < 0)
                break;
            names.add(text.substring(start + delimiter.length(), end));
            // The next search starts after the closing delimiter, so pairs never share one:
            // "%a%b%c%" gives a and c.
            start = text.indexOf(delimiter, end + delimiter.length());
        }
        return names;
    }
}
