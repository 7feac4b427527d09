/*
 * Pairs a key string with the sprite that draws it. The key is final, but the sprite field is
 * public and can be replaced. The ACTION_ constants name keyboard actions as fixed strings.
 */
package com.bravebex.common.components;

public class KeyItem {
    public final String key;
    public Sprite sprite;

    public static final String ACTION_SWITCH_LETTERS = "switchLetters";
    public static final String ACTION_SWITCH_CAPLETTERS = "switchCapLetters";
    public static final String ACTION_SWITCH_SYMBOLS = "switchSymbols";
    public static final String ACTION_SWITCH_LANGUAGE = "switchLanguage";
    public static final String ACTION_BACKSPACE = "backspace";
    public static final String ACTION_CLEAR = "clear";
    public static final String ACTION_ENTER = "enter";


    public KeyItem(String key, Sprite sprite) {
        this.key = key;
        this.sprite = sprite;
    }
}
