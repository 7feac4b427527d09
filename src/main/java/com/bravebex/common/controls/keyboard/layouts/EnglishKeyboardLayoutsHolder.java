/*
 * Builds the three English layouts, lowercase letters, capital letters and symbols, each an array
 * of 40 keys handed to a new layout fragment with the inherited column count of 10. The lowercase
 * and capital arrays match slot for slot, differing only in the 26 letters, their sprites and the
 * toggle at index 32. All three keep backspace, clear, space, the switch key and enter at the same
 * indices, so keys line up across layouts when updateState swaps them. The arrays exist only
 * inside initLayouts, which the base constructor calls.
 */
package com.bravebex.common.controls.keyboard.layouts;

import com.bravebex.common.components.KeyItem;
import com.bravebex.common.fragments.keyboard.KeyboardFragment;
import com.bravebex.common.fragments.keyboard.KeyboardLayoutFragment;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

public class EnglishKeyboardLayoutsHolder extends AbstractKeyboardLayoutsHolder {
    public EnglishKeyboardLayoutsHolder(SceneManager sceneManager,
                                        ResourcesManager resourcesManager,
                                        SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    protected void initLayouts() {
        // Keys in index order: 0 to 9 are q to p, 10 to 18 a to l, 19 and 20 are "/" and ":", 21
        // to 27 z to m, 28 is ";", then backspace 29, clear 30, language switch 31, the
        // "switchCapLetters" toggle with the lower_shift_key sprite 32, comma 33, space 34, "."
        // 35, "?" 36, "!" 37, the symbols switch 38 and enter 39. The Chinese letter layout puts
        // an apostrophe at 32 and "。" at 35 instead.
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
                new KeyItem("switchLanguage", resourcesManager.getSprite("switch_language_key")), new KeyItem("switchCapLetters", resourcesManager.getSprite("lower_shift_key")),
                new KeyItem(",", resourcesManager.getSprite("comma_key")),
                new KeyItem(" ", resourcesManager.getSprite("space_key")), new KeyItem(".", resourcesManager.getSprite("period_key")),
                new KeyItem("?", resourcesManager.getSprite("question_mark_key")), new KeyItem("!", resourcesManager.getSprite("exclamation_mark_key")),
                new KeyItem("switchSymbols", resourcesManager.getSprite("switch_key")), new KeyItem("enter", resourcesManager.getSprite("enter_key"))
        };

        // Identical to the Chinese symbol array except index 33, which is "." here. Digits fill 0
        // to 9, punctuation and currency run to 28, and the controls follow at 29, 30, 34, 38 and
        // 39; index 31 is "+", so this layout has no language switch. The apostrophe, absent from
        // both letter layouts, is only reachable at index 16 here, and "!" is not present at all.
        // The "\\" literal is a single backslash character.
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
                new KeyItem("+", resourcesManager.getSprite("plus_key")), new KeyItem(",", resourcesManager.getSprite("comma_key")), new KeyItem(".", resourcesManager.getSprite("period_key")),
                new KeyItem(" ", resourcesManager.getSprite("space_key")), new KeyItem("*", resourcesManager.getSprite("asterix_key")), new KeyItem("=", resourcesManager.getSprite("equal_key")),
                new KeyItem("#", resourcesManager.getSprite("sharp_key")), new KeyItem("switchLetters", resourcesManager.getSprite("switch_key")), new KeyItem("enter", resourcesManager.getSprite("enter_key"))
        };

        // Same 40 slots as letterKeys, with each letter replaced by its capital and a cap_ sprite,
        // while punctuation and control keys reuse the lowercase layout's sprite names. Index 32
        // carries "switchLetters" with the upper_shift_key sprite, the same value the symbols
        // layout uses at index 38, so both keys report one value to the shared listener.
        final KeyItem[] capLetterKeys = new KeyItem[]{
                new KeyItem("Q", resourcesManager.getSprite("cap_q_key")), new KeyItem("W", resourcesManager.getSprite("cap_w_key")), new KeyItem("E", resourcesManager.getSprite("cap_e_key")),
                new KeyItem("R", resourcesManager.getSprite("cap_r_key")), new KeyItem("T", resourcesManager.getSprite("cap_t_key")), new KeyItem("Y", resourcesManager.getSprite("cap_y_key")),
                new KeyItem("U", resourcesManager.getSprite("cap_u_key")), new KeyItem("I", resourcesManager.getSprite("cap_i_key")), new KeyItem("O", resourcesManager.getSprite("cap_o_key")),
                new KeyItem("P", resourcesManager.getSprite("cap_p_key")), new KeyItem("A", resourcesManager.getSprite("cap_a_key")), new KeyItem("S", resourcesManager.getSprite("cap_s_key")),
                new KeyItem("D", resourcesManager.getSprite("cap_d_key")), new KeyItem("F", resourcesManager.getSprite("cap_f_key")), new KeyItem("G", resourcesManager.getSprite("cap_g_key")),
                new KeyItem("H", resourcesManager.getSprite("cap_h_key")), new KeyItem("J", resourcesManager.getSprite("cap_j_key")), new KeyItem("K", resourcesManager.getSprite("cap_k_key")),
                new KeyItem("L", resourcesManager.getSprite("cap_l_key")), new KeyItem("/", resourcesManager.getSprite("slash_key")), new KeyItem(":", resourcesManager.getSprite("colon_key")),
                new KeyItem("Z", resourcesManager.getSprite("cap_z_key")), new KeyItem("X", resourcesManager.getSprite("cap_x_key")), new KeyItem("C", resourcesManager.getSprite("cap_c_key")),
                new KeyItem("V", resourcesManager.getSprite("cap_v_key")), new KeyItem("B", resourcesManager.getSprite("cap_b_key")), new KeyItem("N", resourcesManager.getSprite("cap_n_key")),
                new KeyItem("M", resourcesManager.getSprite("cap_m_key")), new KeyItem(";", resourcesManager.getSprite("semicolon_key")),
                new KeyItem("backspace", resourcesManager.getSprite("backspace_key")), new KeyItem("clear", resourcesManager.getSprite("clear_key")),
                new KeyItem("switchLanguage", resourcesManager.getSprite("switch_language_key")), new KeyItem("switchLetters", resourcesManager.getSprite("upper_shift_key")),
                new KeyItem(",", resourcesManager.getSprite("comma_key")),
                new KeyItem(" ", resourcesManager.getSprite("space_key")), new KeyItem(".", resourcesManager.getSprite("period_key")),
                new KeyItem("?", resourcesManager.getSprite("question_mark_key")), new KeyItem("!", resourcesManager.getSprite("exclamation_mark_key")),
                new KeyItem("switchSymbols", resourcesManager.getSprite("switch_key")), new KeyItem("enter", resourcesManager.getSprite("enter_key"))
        };

        // Fragments are appended in letters, capitals, symbols order, all from the same three
        // managers; if the keys are ascending append adds each at the end, and if not it falls
        // back to put, so lookup by state works either way.
        final KeyboardLayoutFragment letters = new KeyboardLayoutFragment(sceneManager, resourcesManager, soundManager);
        letters.setItems(letterKeys, keyColumns);
        layouts.append(KeyboardFragment.LAYOUT_LETTERS, letters);
        // Unlike the Chinese holder, this one adds a capital-letter layout, so here updateState
        // with the capital state does show a layout instead of hiding them all.
        final KeyboardLayoutFragment capLetters = new KeyboardLayoutFragment(sceneManager, resourcesManager, soundManager);
        capLetters.setItems(capLetterKeys, keyColumns);
        layouts.append(KeyboardFragment.LAYOUT_CAPITAL_LETTERS, capLetters);
        // The symbols fragment is added last; each of the three fragments gets its own key array,
        // and no array is shared between them.
        final KeyboardLayoutFragment symbols = new KeyboardLayoutFragment(sceneManager, resourcesManager, soundManager);
        symbols.setItems(symbolKeys, keyColumns);
        layouts.append(KeyboardFragment.LAYOUT_SYMBOLS, symbols);
    }
}
