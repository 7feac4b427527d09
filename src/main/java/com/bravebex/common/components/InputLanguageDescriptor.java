/*
 * Value holder for an input language: a numeric id, a display name and a description. Equality and
 * hashing use only the id, so two descriptors with the same id and different names count as equal.
 * getDefaultInputLanguageDescriptors builds ids 0 and 1.
 */
package com.bravebex.common.components;

import java.util.Arrays;
import java.util.List;

public class InputLanguageDescriptor {
    private int languageId;
    private String languageName;
    private String languageDescription;

    public static List<InputLanguageDescriptor> getDefaultInputLanguageDescriptors() {
        // Arrays.asList gives a fixed-size list, so add or remove throws
        // UnsupportedOperationException. A new list is built on each call.
        return Arrays.asList(
                new InputLanguageDescriptor(0, "English (US)", "Gboard"),
                new InputLanguageDescriptor(1, "Chinese Pinyin", "Google Pinyin Input")
        );
    }

    public InputLanguageDescriptor(int languageId, String languageName, String languageDescription) {
        this.languageId = languageId;
        this.languageName = languageName;
        this.languageDescription = languageDescription;
    }

    public int getLanguageId() {
        return languageId;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getLanguageDescription() {
        return languageDescription;
    }

    @Override
    public boolean equals(Object other) {
        boolean result;
        if (this == other) {
            result = true;
        } else if (other == null || getClass() != other.getClass()) {
            result = false;
        } else {
            InputLanguageDescriptor that = (InputLanguageDescriptor) other;
            result = this.languageId == that.languageId;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The hash is the id itself, which keeps it consistent with equals.
        return languageId;
    }
}
