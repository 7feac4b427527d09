/*
 * Shows text candidates in an AbstractFlowMenu with a column of buttons on the right that expand
 * it to five rows, scroll by row, collapse it and send backspace. The inner adapter feeds the menu
 * from the shared candidates list and reports clicked items by index to the
 * CandidateChoiceListener. The isExpandedMenu flag decides the row count, delimiter height and
 * which buttons show, all applied in updateCandidatesMenuBar. init must run before setCandidates,
 * which uses the menu and buttons init creates.
 */
package com.bravebex.common.fragments.keyboard;

import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.menus.AbstractFlowMenu;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

import java.util.ArrayList;
import java.util.List;

public class CandidatesFragment extends FrameLayout {
    /**
     * Receives the index, in the list last passed to setCandidates, of the clicked candidate.
     */
    public interface CandidateChoiceListener {
        void onCandidateChoose(int index);
    }

    public interface CandidatesMenuListener {
        void onCandidatesMenuExpanded();
        void onCandidatesMenuCollapsed();
        void onBackspaceClicked();
    }

    /**
     * Row count while expanded; it also scales the side delimiter's height.
     */
    private final int EXPANDED_MENU_ROWS_NUMBER = 5;
    /**
     * Set in the constructor so init has a width to split; a caller can change it before init.
     */
    private final float defaultWidth = 20;

    /**
     * Share of the width given to the button column; with width 20 the buttons are 2 wide and the
     * menu 18.
     */
    private final float buttonsBarWidthFraction = 0.1f;

    /**
     * Used in init for the cell height and in every delimiter; changing it after init does not
     * resize menu cells.
     */
    private float candidateHeight = 2;
    private boolean isExpandedMenu = false;
    private List<String> candidates = null;
    private CandidateChoiceListener choiceListener = null;
    private CandidatesMenuListener menuListener = null;
    private AbstractFlowMenu candidatesMenu = null;
    private CandidatesMenuAdapter adapter = null;
    private ButtonControl expandMenu = null;
    private ButtonControl collapseMenu = null;
    private ButtonControl prevRow = null;
    private ButtonControl nextRow = null;
    private ButtonControl backspaceButton = null;
    private RectangleControl buttonsBarDelimiter = null;

    public CandidatesFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);

        setWidth(defaultWidth);
    }

    public void setCandidateChoiceListener(CandidateChoiceListener listener) {
        choiceListener = listener;
    }

    public void setCandidatesMenuListener(CandidatesMenuListener listener) {
        menuListener = listener;
    }

    /**
     * Scrolls back to the first item and refreshes. When collapsed, the expand button and
     * delimiter show only if there are candidates; an empty list also collapses an expanded menu,
     * which notifies the menu listener.
     */
    public void setCandidates(List<String> candidates) {
        this.candidates = candidates;

        candidatesMenu.setIndex(0);
        candidatesMenu.notifyDataSetChanged();

        if (!isExpandedMenu) {
            expandMenu.setVisible(!candidates.isEmpty());
            buttonsBarDelimiter.setVisible(!candidates.isEmpty());
        }

        if (candidates.isEmpty()) {
            if (isExpandedMenu) {
                collapseCandidatesMenu();
            }
        }
    }

    public float getCandidateHeight() {
        return candidateHeight;
    }

    public void setCandidateHeight(float candidateHeight) {
        this.candidateHeight = candidateHeight;
    }

    @Override
    public void init() {
        super.init();

        // Starts empty so the adapter count is zero until setCandidates.
        candidates = new ArrayList<>();
        adapter = new CandidatesMenuAdapter();

        float thisWidth = getWidth();
        float buttonWidth = thisWidth * buttonsBarWidthFraction;
        float menuWidth = thisWidth - buttonWidth;
        // Centre of the button column relative to the frame centre: for width 20, 18/2 + 2/2 + 0.5
        // = 10.5.
        float buttonsXOffset = menuWidth / 2 + buttonWidth / 2 + 0.5f;

        candidatesMenu = new AbstractFlowMenu(getSceneManager(), getResourcesManager(), getSoundManager());
        candidatesMenu.setVisibilityChecking(false);
        candidatesMenu.setPivot(0.5f, 0.5f);
        candidatesMenu.setWidth(menuWidth);
        candidatesMenu.setCellHeight(candidateHeight);
        candidatesMenu.setCellPadding(0.1f);
        candidatesMenu.setWithDelimiters(true);
        candidatesMenu.setAdapter(adapter);
        addControl(candidatesMenu);

        buttonsBarDelimiter = new RectangleControl();
        buttonsBarDelimiter.setColor(50f / 255f, 50f / 255f, 50f / 255f);
        buttonsBarDelimiter.setSize(0.07f, candidateHeight);
        buttonsBarDelimiter.setPivot(0.5f, 0);
        // Sits just past the menu's right edge, e.g. 9.2 for width 20.
        buttonsBarDelimiter.setPosition(menuWidth / 2 + 0.2f, 0, 0);
        addControl(buttonsBarDelimiter);

        // Expand and collapse share one spot and are shown in turn; the three buttons below are
        // stacked at steps of buttonWidth + 0.5, e.g. 2.5, 5 and 7.5.
        expandMenu = addButton("expand", buttonsXOffset, -0.1f, buttonWidth, buttonWidth, new OnControlClick() {
            @Override
            public void click(Control control) {
                expandCandidatesMenu();
            }
        });

        collapseMenu = addButton("collapse", buttonsXOffset, 0, buttonWidth, buttonWidth, new OnControlClick() {
            @Override
            public void click(Control control) {
                collapseCandidatesMenu();
            }
        });

        prevRow = addButton("scroll_up", buttonsXOffset, buttonWidth + 0.5f, buttonWidth, buttonWidth, new OnControlClick() {
            @Override
            public void click(Control control) {
                candidatesMenu.prevRow();
            }
        });

        nextRow = addButton("scroll_down", buttonsXOffset, (buttonWidth + 0.5f) * 2, buttonWidth, buttonWidth, new OnControlClick() {
            @Override
            public void click(Control control) {
                candidatesMenu.nextRow();
            }
        });

        backspaceButton = addButton("back_space", buttonsXOffset, (buttonWidth + 0.5f) * 3, buttonWidth, buttonWidth, new OnControlClick() {
            @Override
            public void click(Control control) {
                if (menuListener != null) {
                    menuListener.onBackspaceClicked();
                }
            }
        });

        // Applies the collapsed layout; with no candidates yet the expand button and delimiter
        // stay hidden.
        updateCandidatesMenuBar();
    }

    private void expandCandidatesMenu() {
        isExpandedMenu = true;
        updateCandidatesMenuBar();

        if (menuListener != null) {
            menuListener.onCandidatesMenuExpanded();
        }
    }

    /**
     * Returns to the first item so the single collapsed row starts at the beginning of the list.
     */
    private void collapseCandidatesMenu() {
        isExpandedMenu = false;

        candidatesMenu.setIndex(0);
        updateCandidatesMenuBar();

        if (menuListener != null) {
            menuListener.onCandidatesMenuCollapsed();
        }
    }

    /**
     * Row count is given through the adapter and notifyDataSetInvalidated makes the menu lay out
     * again. Expanded, the delimiter spans all rows plus padding, e.g. (2 + 0.1) * 5 = 10.5.
     */
    private void updateCandidatesMenuBar() {
        collapseMenu.setVisible(isExpandedMenu);
        prevRow.setVisible(isExpandedMenu);
        nextRow.setVisible(isExpandedMenu);
        backspaceButton.setVisible(isExpandedMenu);

        if (isExpandedMenu) {
            expandMenu.setVisible(false);
            buttonsBarDelimiter.setVisible(true);
            buttonsBarDelimiter.setHeight((candidateHeight + 0.1f) * EXPANDED_MENU_ROWS_NUMBER);
            buttonsBarDelimiter.invalidateSize();
            adapter.setRowsNumber(EXPANDED_MENU_ROWS_NUMBER);
        } else {
            expandMenu.setVisible(!candidates.isEmpty());
            buttonsBarDelimiter.setVisible(!candidates.isEmpty());
            buttonsBarDelimiter.setHeight(candidateHeight);
            buttonsBarDelimiter.invalidateSize();
            adapter.setRowsNumber(1);
        }

        candidatesMenu.notifyDataSetInvalidated();
    }

    /**
     * All buttons share buttonsOnFocusListener and use pivot (0.5, 0), so y gives their top edge.
     */
    private ButtonControl addButton(String spriteName, float x, float y, float width, float height, OnControlClick clickListener) {
        ButtonControl button = new ButtonControl();
        button.setNormalSprite(getResourcesManager().getSprite(spriteName));
        button.setPosition(x, y, -1);
        button.setSize(width, height);
        button.setPivot(0.5f, 0);
        button.setOnFocusListener(buttonsOnFocusListener);
        button.setOnClickListener(clickListener);
        addControl(button);

        return button;
    }

    /**
     * Reads candidates, candidateHeight and choiceListener from the fragment when called, so
     * setCandidates only needs a notify to take effect.
     */
    private class CandidatesMenuAdapter implements AbstractFlowMenu.IMenuAdapterWithVariableLengthItems<TextboxControl> {
        private int rowsNumber = 0;

        public int getRowsNumber() {
            return rowsNumber;
        }

        public void setRowsNumber(int rowsNumber) {
            this.rowsNumber = rowsNumber;
        }

        @Override
        public int getCount() {
            return candidates.size();
        }

        @Override
        public TextboxControl createControl(float height) {
            TextboxControl item = new TextboxControl();
            item.setTextAutowidth(true);
            item.setHeight(height);
            item.setGravityCenter();
            item.setOnFocusListener(new OnControlFocus() {
                @Override
                public void onControlFocused(Control control) {
                    control.setTargetScale(1.2f);
                }

                @Override
                public void onControlUnfocused(Control control) {
                    control.setTargetScale(1f);
                }
            });
            return item;
        }

        @Override
        public void removeControl(TextboxControl control) {

        }

        @Override
        public void bindControl(TextboxControl control, final int position) {
            control.setText(candidates.get(position));
            control.setOnClickListener(new OnControlClick() {
                @Override
                public void click(Control control) {
                    if (choiceListener != null) {
                        choiceListener.onCandidateChoose(position);
                    }
                }
            });
        }

        @Override
        public void unbindControl(TextboxControl control) {

        }

        @Override
        public int getRows() {
            return rowsNumber;
        }

        @Override
        public Control createDelimiter() {
            RectangleControl rect = new RectangleControl();
            rect.setColor(50f / 255f, 50f / 255f, 50f / 255f);
            rect.setAlpha(0.5f);
            rect.setSize(0.07f, candidateHeight);
            return rect;
        }
    }

    /**
     * Scales the side buttons at once with setScale, unlike candidate items, which use a target
     * scale.
     */
    private OnControlFocus buttonsOnFocusListener = new OnControlFocus() {
        @Override
        public void onControlFocused(Control control) {
            control.setScale(1.3f);
        }

        @Override
        public void onControlUnfocused(Control control) {
            control.setScale(1f);
        }
    };
}
