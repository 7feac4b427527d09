/*
 * Builds the two layouts for Chinese input, lowercase letters and symbols, each an array of 40
 * keys handed to a new layout fragment along with the inherited column count of 10. No
 * capital-letter layout is added, so a state other than letters or symbols leaves no layout
 * visible after updateState. The arrays live only inside initLayouts, which runs from the base
 * constructor before this constructor returns.
 */
package com.bravebex.common.controls.keyboard.layouts;

import com.bravebex.common.components.KeyItem;
import com.bravebex.common.fragments.keyboard.KeyboardFragment;
import com.bravebex.common.fragments.keyboard.KeyboardLayoutFragment;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

public class ChineseKeyboardLayoutsHolder extends AbstractKeyboardLayoutsHolder {
    public ChineseKeyboardLayoutsHolder(SceneManager sceneManager,
                                        ResourcesManager resourcesManager,
                                        SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    protected void initLayouts() {
        // Keys in index order: 0 to 9 are q to p, 10 to 18 a to l, 19 and 20 are "/" and ":", 21
        // to 27 z to m, 28 is ";", then backspace 29, clear 30, language switch 31, apostrophe 32,
        // comma 33, space 34, the "。" full stop with its own china_fullstop_key sprite 35, "?" 36,
        // "!" 37, the symbols switch 38 and enter 39. Index 32 is the slot where the English
        // letter layout has its capital-letter switch instead.
        final KeyItem[] letterKeys = new KeyItem[]{
                new KeyItem("q", resourcesManager.getSprite("q_key")), new KeyItem("w", resourcesManager.getSprite("w_key")), new KeyItem("e", resourcesManager.getSprite("e_key")),
                new KeyItem("r", resourcesManager.getSprite("r_key")), new KeyItem("t", resourcesManager.getSprite("t_key")), new KeyItem("y", resourcesManager.getSprite("y_key")),
                new KeyItem("u", resourcesManager.getSprite("u_key")), new KeyItem("i", resourcesManager.getSprite("i_key")), new KeyItem("o", resourcesManager.getSprite("o_key")),
                new KeyItem("p", resourcesManager.getSprite("p_key")), new KeyItem("a", resourcesManager.getSprite("a_key")), new KeyItem("s", resourcesManager.getSprite("s_key")),
                new KeyItem("d", resourcesManager.getSprite("d_key")), new KeyItem("f", resourcesManager.getSprite("f_key")), new KeyItem("g", resourcesManager.getSprite("g_key")),
                new KeyItem("h", resourcesManager.getSprite("h_key")), new KeyItem("j", resourcesManager.getSprite("j_key")), new KeyItem("k", resourcesManager.getSprite("k_key")),
                new KeyItem("l", resourcesManager.getSprite("l_key")), new KeyItem("/", resourcesManager.getSprite("slash_key")), new KeyItem(":", resourcesManager.getSprite("colon_key")),
                new KeyItem("z", resourcesManager.getSprite("z_key")), new KeyItem("x", resourcesManager.getSprite("x_key")), new KeyItem("c", resourcesManager.getSprite("c_key")),
                new KeyItem("v", resourcesManager.getSprite("v_key")), new KeyItem("b", resourcesManager.getSprite("b_key")), new KeyItem("n", resourcesManager.getSprite("n_key")),
                new KeyItem("m", resourcesManager.getSprite("m_key")), new KeyItem(";", resourcesManager.getSprite("semicolon_key")),
                new KeyItem("backspace", resourcesManager.getSprite("backspace_key")), new KeyItem("clear", resourcesManager.getSprite("clear_key")),
                new KeyItem("switchLanguage", resourcesManager.getSprite("switch_language_key")), new KeyItem("'", resourcesManager.getSprite("apostrophe_key")),
                new KeyItem(",", resourcesManager.getSprite("comma_key")),
                new KeyItem(" ", resourcesManager.getSprite("space_key")), new KeyItem("。", resourcesManager.getSprite("china_fullstop_key")),
                new KeyItem("?", resourcesManager.getSprite("question_mark_key")), new KeyItem("!", resourcesManager.getSprite("exclamation_mark_key")),
                new KeyItem("switchSymbols", resourcesManager.getSprite("switch_key")), new KeyItem("enter", resourcesManager.getSprite("enter_key"))
        };

        // Backspace, clear, space, the switch key and enter sit at the same indices 29, 30, 34, 38
        // and 39 as in the letter layout, so if setItems places keys by index those keys do not
        // move when the layout changes. Index 31 is "+" rather than a language switch, and index
        // 38 holds "switchLetters" with the same switch_key sprite the letters use for
        // "switchSymbols". The "\\" literal is a single backslash character.
        final KeyItem[] symbolKeys = new KeyItem[]{
                new KeyItem("1", resourcesManager.getSprite("one_key")), new KeyItem("2", resourcesManager.getSprite("two_key")), new KeyItem("3", resourcesManager.getSprite("three_key")),
                new KeyItem("4", resourcesManager.getSprite("four_key")), new KeyItem("5", resourcesManager.getSprite("five_key")), new KeyItem("6", resourcesManager.getSprite("six_key")),
                new KeyItem("7", resourcesManager.getSprite("seven_key")), new KeyItem("8", resourcesManager.getSprite("eight_key")), new KeyItem("9", resourcesManager.getSprite("nine_key")),
                new KeyItem("0", resourcesManager.getSprite("zero_key")), new KeyItem("@", resourcesManager.getSprite("at_key")), new KeyItem("$", resourcesManager.getSprite("dollar_key")),
                new KeyItem("%", resourcesManager.getSprite("percent_key")), new KeyItem(";", resourcesManager.getSprite("semicolon_key")), new KeyItem("\\", resourcesManager.getSprite("back_slash_key")),
                new KeyItem(":", resourcesManager.getSprite("colon_key")), new KeyItem("'", resourcesManager.getSprite("apostrophe_key")), new KeyItem("?", resourcesManager.getSprite("question_mark_key")),
                new KeyItem("£", resourcesManager.getSprite("pound_key")), new KeyItem("€", resourcesManager.getSprite("euro_key")), new KeyItem("[", resourcesManager.getSprite("left_bracket_key")),
                new KeyItem("]", resourcesManager.getSprite("right_bracket_key")), new KeyItem("(", resourcesManager.getSprite("left_parenthesis_key")), new KeyItem("|", resourcesManager.getSprite("pipeline_key")),
                new KeyItem(")", resourcesManager.getSprite("right_parenthesis_key")), new KeyItem("&", resourcesManager.getSprite("and_key")), new KeyItem("~", resourcesManager.getSprite("tilda_key")),
                new KeyItem("-", resourcesManager.getSprite("minus_key")), new KeyItem("_", resourcesManager.getSprite("underscore_key")),
                new KeyItem("backspace", resourcesManager.getSprite("backspace_key")), new KeyItem("clear", resourcesManager.getSprite("clear_key")),
                new KeyItem("+", resourcesManager.getSprite("plus_key")), new KeyItem(",", resourcesManager.getSprite("comma_key")), new KeyItem("。", resourcesManager.getSprite("period_key")),
                new KeyItem(" ", resourcesManager.getSprite("space_key")), new KeyItem("*", resourcesManager.getSprite("asterix_key")), new KeyItem("=", resourcesManager.getSprite("equal_key")),
                new KeyItem("#", resourcesManager.getSprite("sharp_key")), new KeyItem("switchLetters", resourcesManager.getSprite("switch_key")), new KeyItem("enter", resourcesManager.getSprite("enter_key"))
        };

        // Each layout gets its own fragment built from the same three managers; appending keys in
        // ascending order lets SparseArray.append add at the end, and a key out of order still
        // lands correctly because append then falls back to put.
        final KeyboardLayoutFragment letters = new KeyboardLayoutFragment(sceneManager, resourcesManager, soundManager);
        letters.setItems(letterKeys, keyColumns);
        layouts.append(KeyboardFragment.LAYOUT_LETTERS, letters);
        // The symbols fragment is the last and only other entry; the letter and symbol layouts
        // both carry 40 keys, an exact multiple of the 10 columns.
        final KeyboardLayoutFragment symbols = new KeyboardLayoutFragment(sceneManager, resourcesManager, soundManager);
        symbols.setItems(symbolKeys, keyColumns);
        layouts.append(KeyboardFragment.LAYOUT_SYMBOLS, symbols);
    }
}
