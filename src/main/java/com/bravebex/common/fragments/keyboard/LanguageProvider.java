/*
 * Reports the index of the language currently in use.
 */
package com.bravebex.common.fragments.keyboard;

public interface LanguageProvider {
    int getCurrentLanguage();
}
