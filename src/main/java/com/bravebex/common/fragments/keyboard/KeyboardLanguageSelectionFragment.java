/*
 * Shows a paged, single-column list of input languages with left and right arrow buttons and
 * horizontal touchpad swipes to move between pages, and reports the id of a tapped language to a
 * LanguageSwitchingListener. Each item is a view-backed control that renders a language name, a
 * description and icons marking whether that language is the one the LanguageProvider reports as
 * current. The adapter reads languageDescriptors and languageProvider whenever it binds or shows
 * items, so a provider must be set before the menu displays. Paging moves the menu index by whole
 * pages, and update recomputes the arrows' visibility and refreshes the menu after each move.
 */
package com.bravebex.common.fragments.keyboard;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravebex.common.R;
import com.bravebex.common.components.InputLanguageDescriptor;
import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.ViewControl;
import com.bravebex.common.controls.menus.AbstractPageMenuControl;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.gestures.TouchpadSwipeDetector;

import java.util.List;

public class KeyboardLanguageSelectionFragment extends FrameLayout implements OnControlClick {
    private static final String TAG = KeyboardLanguageSelectionFragment.class.getSimpleName();
    private AbstractPageMenuControl<LanguageMenuItemHolder> menu;

    private AbstractPageMenuControl.AbstractPageMenuAdapter<LanguageMenuItemHolder> adapter;
    private LanguageSwitchingListener selectionListener;
    /**
     * Filled in init with the default descriptors when none were supplied beforehand.
     */
    private List<InputLanguageDescriptor> languageDescriptors;
    private LanguageProvider languageProvider;
    private ButtonControl prevButton = null;
    private ButtonControl nextButton = null;

    public KeyboardLanguageSelectionFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    public void setLanguageSelectionListener(LanguageSwitchingListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setLanguageProvider(LanguageProvider languageProvider) {
        this.languageProvider = languageProvider;
    }

    /**
     * Before init only the list is stored; after init the menu jumps back to the first page and is
     * invalidated so that items bound to the old list are rebound.
     */
    public void setLanguageDescriptors(List<InputLanguageDescriptor> languageDescriptors) {
        this.languageDescriptors = languageDescriptors;

        if(menu != null) {
            menu.setIndex(0);
            menu.notifyDataSetInvalidated();
            update();
        }
    }

    /**
     * Refreshes the bound items, for example after the current language changes, so their
     * selection marks and alpha follow the provider; menu exists only after init.
     */
    public void invalidate() {
        menu.notifyDataSetChanged();
    }

    @Override
    public void init() {
        super.init();
        ResourcesManager resourcesManager = getResourcesManager();

        adapter = createAdapter();
        menu = new AbstractPageMenuControl<>(getSceneManager(), getResourcesManager(), getSoundManager());
        menu.setAdapter(adapter);
        menu.setSize(15, 12);
        menu.setCellSize(15, 2.5f);
        menu.setPivot(0.5f, 0.5f);
        // A left swipe advances a page and a right swipe goes back; vertical swipes return false
        // so they are left unconsumed.
        menu.setSwipeListener(new TouchpadSwipeDetector.TouchpadSwipeListener() {
            @Override
            public boolean onSwipeLeft() {
                nextPage();
                return true;
            }

            @Override
            public boolean onSwipeRight() {
                prevPage();
                return true;
            }

            @Override
            public boolean onSwipeUp() {
                return false;
            }

            @Override
            public boolean onSwipeDown() {
                return false;
            }
        });
        addControl(menu);

        prevButton = new ButtonControl();
        prevButton.setNormalSprite(resourcesManager.getSprite("arrow_left_normal"));
        prevButton.setActiveSprite(resourcesManager.getSprite("arrow_left_pressed"));
        prevButton.setPivot(0.5f, 0.5f);
        prevButton.setSize(2.0f, 2.0f);
        // With centred pivots the arrow sits 1 unit outside the menu's left edge: for menu width
        // 15 and button width 2 its x is menu.getX() - 1 - 7.5 - 1, that is menu.getX() - 9.5.
        prevButton.setPosition(menu.getX() - 1.0f - menu.getWidth() / 2.0f - prevButton.getWidth() / 2.0f, menu.getY(), -1.0f);
        prevButton.setAlpha(1.0f);
        prevButton.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                prevPage();
            }
        });
        addControl(prevButton);

        nextButton = new ButtonControl();
        nextButton.setNormalSprite(resourcesManager.getSprite("arrow_right_normal"));
        nextButton.setActiveSprite(resourcesManager.getSprite("arrow_right_pressed"));
        nextButton.setAlpha(1.0f);
        nextButton.setSize(2.0f, 2.0f);
        nextButton.setPivot(0.5f, 0.5f);
        // Mirror of the left arrow, giving x = menu.getX() + 9.5 for the same sizes.
        nextButton.setPosition(menu.getX() + 1.0f + menu.getWidth() / 2.0f + nextButton.getWidth() / 2.0f, menu.getY(), -1.0f);
        nextButton.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                nextPage();
            }
        });
        addControl(nextButton);

        if(languageDescriptors == null) {
            languageDescriptors = InputLanguageDescriptor.getDefaultInputLanguageDescriptors();
        }

        update();
    }

    @Override
    public void click(Control control) {
        if (selectionListener != null) {
            selectionListener.onLanguageSwitch(((LanguageMenuItemHolder) control).getLanguageId());
        }
    }

    /**
     * The left arrow shows when the index is past the first item, the right arrow when descriptors
     * remain after the current page; with 7 descriptors and 3 visible items, index 0 shows only
     * the right arrow, index 3 both, and index 6 only the left, since 6 + 3 is not below 7.
     */
    private void update() {
        if(menu.getIndex() > 0) {
            prevButton.setVisible(true);
        } else {
            prevButton.setVisible(false);
        }

        if(menu.getIndex() + menu.getVisibleItems() < languageDescriptors.size()) {
            nextButton.setVisible(true);
        } else {
            nextButton.setVisible(false);
        }

        menu.notifyDataSetChanged();
    }

    /**
     * Steps back only when a full page lies before the index, so index 3 moves to 0 while index 0
     * stays put.
     */
    private void prevPage() {
        if(menu.getIndex() >= menu.getVisibleItems()) {
            menu.setIndex(menu.getIndex() - menu.getVisibleItems());
            update();
        }
    }

    /**
     * Uses the same condition as the right arrow in update, so with 7 descriptors and 3 visible
     * items index 6 does not advance.
     */
    private void nextPage() {
        if(menu.getIndex() + menu.getVisibleItems() < languageDescriptors.size()) {
            menu.setIndex(menu.getIndex() + menu.getVisibleItems());
            update();
        }
    }

    private AbstractPageMenuControl.AbstractPageMenuAdapter<LanguageMenuItemHolder> createAdapter() {
        // Adapter that lays the descriptors out as one column of three rows; removeControl and
        // unbindControl take no action.
        return new AbstractPageMenuControl.AbstractPageMenuAdapter<LanguageMenuItemHolder>() {

            @Override
            public int getCount() {
                return languageDescriptors.size();
            }

            @Override
            public LanguageMenuItemHolder createControl(float width, float height) {
                LanguageMenuItemHolder item = new LanguageMenuItemHolder(getResourcesManager());
                item.setFixedSize(width, height);
                item.setPivot(0.5f, 0.5f);
                item.setVisible(false);
                item.setOnClickListener(KeyboardLanguageSelectionFragment.this);
                item.setOnFocusListener(new OnControlFocus() {
                    @Override
                    public void onControlFocused(Control control) {
                        control.setTargetAlpha(1.0f);
                    }

                    @Override
                    public void onControlUnfocused(Control control) {
                        LanguageMenuItemHolder holder = (LanguageMenuItemHolder) control;
                        control.setTargetAlpha(holder.isSelected() ? 1.0f : holder.getAlphaNotSelected());
                    }
                });

                return item;
            }

            @Override
            public void removeControl(LanguageMenuItemHolder control) {

            }

            @Override
            public void bindControl(LanguageMenuItemHolder control, int position, int index) {
                control.setData(languageDescriptors.get(position));
                control.setSelected(control.getLanguageId() == languageProvider.getCurrentLanguage());
                control.updateView();
                control.setVisible(true);
            }

            @Override
            public void unbindControl(LanguageMenuItemHolder control) {

            }

            @Override
            public int getColumns() {
                return 1;
            }

            @Override
            public int getRows() {
                return 3;
            }

            @Override
            public void showControl(LanguageMenuItemHolder holder, int index, float target_x, float target_y, int direction) {
                holder.setVisible(true);
                holder.setAlpha(languageProvider.getCurrentLanguage() == holder.getLanguageId() ? 1.0f : holder.getAlphaNotSelected());
            }

            @Override
            public void hideControl(LanguageMenuItemHolder holder, int index, float target_x, float target_y, int direction) {
                holder.setVisible(false);
            }
        };
    }

    /**
     * Menu item whose Android view is inflated in init; updateView does nothing until then, and
     * init calls it so that data set earlier appears as soon as the view exists.
     */
    private class LanguageMenuItemHolder extends ViewControl {
        private ImageView keyboardIcon;
        private ImageView okIcon;
        private TextView languageTextView;
        private TextView keyboardSourceTextView;
        private int languageId;

        /**
         * Alpha used for items that do not match the current language.
         */
        private float alphaNotSelected = 0.6f;
        private boolean isInitialized = false;
        private boolean isSelected = false;
        private String languageText = "";
        private String keyboardSource = "";

        private LayoutInflater inflater;

        public LanguageMenuItemHolder(ResourcesManager resourcesManager) {
            super(resourcesManager);
            inflater = LayoutInflater.from(resourcesManager.getContext());
        }

        public int getLanguageId() {
            return languageId;
        }

        public void setLanguageId(int uid) {
            this.languageId = uid;
        }

        public void setLanguageText(String text) {
            this.languageText = text;
        }

        public void setData(InputLanguageDescriptor descriptor) {
            this.languageId = descriptor.getLanguageId();
            this.languageText = descriptor.getLanguageName();
            this.keyboardSource = descriptor.getLanguageDescription();
        }

        public void setKeyboardSource(String source) {
            this.keyboardSource = source;
        }

        public float getAlphaNotSelected() {
            return alphaNotSelected;
        }

        public void setSelected(boolean selected) {
            if (isSelected != selected) {
                isSelected = selected;
            }
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setAlphaNotSelected(float alphaNotSelected) {
            this.alphaNotSelected = alphaNotSelected;
        }

        /**
         * Writes both texts, swaps the keyboard icon, shows or hides the check icon (INVISIBLE
         * keeps its layout space) and sets alpha, then calls invalidateView so the rendered view
         * picks up the changes.
         */
        public void updateView() {
            if (isInitialized) {
                languageTextView.setText(languageText);
                keyboardSourceTextView.setText(keyboardSource);

                if(isSelected) {
                    keyboardIcon.setImageResource(R.drawable.keyboard_active);
                    okIcon.setVisibility(View.VISIBLE);
                    setAlpha(1.0f);
                } else {
                    keyboardIcon.setImageResource(R.drawable.keyboard_inactive);
                    okIcon.setVisibility(View.INVISIBLE);
                    setAlpha(alphaNotSelected);
                }

                invalidateView();
            }
        }

        @Override
        public void init() {
            super.init();

            // Inflated with no parent view.
            setView(inflater.inflate(R.layout.language_selection_menu_item, null));

            keyboardIcon = (ImageView) findViewById(R.id.keyboard_icon);
            okIcon = (ImageView) findViewById(R.id.ok_icon);
            languageTextView = (TextView) findViewById(R.id.tv_language);
            keyboardSourceTextView = (TextView) findViewById(R.id.tv_keyboard_source);

            isInitialized = true;
            updateView();
        }
    }

    //listeners

    public interface LanguageSwitchingListener {
        void onLanguageSwitch(int languageId);
    }
}
