package com.obtetix.util;

public class TextTools {

    /**
     * Capitalises the first letter of each space-separated part and lowercases the rest. For
     * example, "hELLO wORLD" becomes "Hello World".
     */
    public static String getTitleCaseValue(String word) {

        String[] parts = word.split(" ");

        StringBuilder titleCaseValue = new StringBuilder();

        // An empty input splits into one empty part, so the result is an empty string. A leading
        // space gives an empty first part, and the words after it are still converted.
        if (parts[0].length() > 0) {
            titleCaseValue.append(Character.toUpperCase(parts[0].charAt(0)) + parts[0].subSequence(1, parts[0].length()).toString().toLowerCase());
        }
        for (int i = 1; i < parts.length; i++) {
            titleCaseValue.append(" ");
            // consecutive spaces produce empty parts
            if (parts[i].length() > 0) {
                titleCaseValue.append(Character.toUpperCase(parts[i].charAt(0)) + parts[i].subSequence(1, parts[i].length()).toString().toLowerCase());
            }
        }

        return titleCaseValue.toString();
    }
}
