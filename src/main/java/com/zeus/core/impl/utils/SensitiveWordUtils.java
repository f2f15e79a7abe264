package com.zeus.core.impl.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds words of a given list in a text (a character tree, matched from each position). With
 * maxMatchType the longest word at a position counts, otherwise the shortest.
 */
public class SensitiveWordUtils {

    public static final int maxMatchType = 2;
    private static final String END = "\u0000end";

    private final Map<Object, Object> tree = new HashMap<>();

    public SensitiveWordUtils(Collection<String> words) {
        for (String word : words) {
            Map<Object, Object> node = tree;
            for (char c : word.toCharArray()) {
                node = (Map<Object, Object>) node.computeIfAbsent(c, key -> new HashMap<>());
            }
            node.put(END, Boolean.TRUE);
        }
    }

    public boolean isContainsSensitiveWord(String text, int matchType) {
        for (int i = 0; i < text.length(); i++) {
            if (matchLength(text, i, matchType) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every character of each word found is replaced by the replacement.
     */
    public String replaceSensitiveWord(String text, int matchType, String replacement) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int length = matchLength(text, i, matchType);
            if (length > 0) {
                for (int k = 0; k < length; k++) {
                    out.append(replacement);
                }
                i += length;
            } else {
                out.append(text.charAt(i));
                i++;
            }
        }
        return out.toString();
    }

    private int matchLength(String text, int start, int matchType) {
        Map<Object, Object> node = tree;
        int found = 0;
        for (int i = start; i < text.length(); i++) {
            node = (Map<Object, Object>) node.get(text.charAt(i));
            if (node == null) {
                break;
            }
            if (node.containsKey(END)) {
                found = i - start + 1;
                if (matchType != maxMatchType) {
                    break;
                }
            }
        }
        return found;
    }
}
