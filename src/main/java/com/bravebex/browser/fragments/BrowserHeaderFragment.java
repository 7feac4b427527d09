/*
 * Builds a browser header bar from left to right: back, forward and refresh buttons, then a title
 * textbox with a search button at its end, then bookmark and home buttons on the right edge. A
 * progress strip sits along the bottom. Button clicks go to a HeaderButtonsListener, and both the
 * title and the search button call onSearchButtonClick. The availability flags set visibility in
 * updateUiState. updateSize then packs the visible buttons in from both edges and gives the title
 * whatever width is left. init must run before the control setters take effect; until then those
 * setters skip their null controls.
 */
package com.bravebex.browser.fragments;

import android.support.annotation.NonNull;

import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

public class BrowserHeaderFragment extends FrameLayout {

	private ButtonControl homeButtonControl, backButtonControl, forwardButtonControl, bookmarkButtonControl, refreshButtonControl, searchButton;
	private RectangleControl backgroundControl, progressBarControl;
	private TextboxControl titleControl;
	/**
	 * Button side length and the gap between items, in scene units. Both init and updateSize read
	 * them.
	 */
	private float buttonSize = 2f;
	private float progressBarHeight = 0.125f;
	private float padding = 0.5f;
	private HeaderButtonsListener listener;
	/**
	 * The loaded fraction, multiplied by the header width to size the progress strip. For example,
	 * 0.5 on a width of 40 gives 20.
	 */
	private double progressValue = 0;
	private boolean loading = false;
	private boolean isBookmarkActive = false;
	/**
	 * When false, this hides back, forward, home and search and makes the title unclickable.
	 * Refresh and bookmark do not depend on it.
	 */
	private boolean isNavigationAvailable = true;
	private boolean isBookmarksAvailable = false;
	private boolean isHomeAvailable = true;
	private boolean isSearchAvailable = true;

	public BrowserHeaderFragment(SceneManager sceneManager, ResourcesManager resourcesManager,
			SoundManager soundManager) {
		super(sceneManager, resourcesManager, soundManager);
	}
	
	@Override
	public void init() {
		super.init();
		final float width = getWidth();
		final float height = getHeight();
		final float halfHeight = height / 2;
		final ResourcesManager resourcesManager = getResourcesManager();
		
		backgroundControl = ControlsBuilder.createRectangle(0, 0, 0, 0, 0, width, height, 0x7F444444, -100, false, null, null);
		addControl(backgroundControl);
		
		backButtonControl = new ButtonControl();
		ControlsBuilder.setBaseProperties(backButtonControl,
				padding + buttonSize / 2,
				halfHeight, 
				0, 
				0.5f, 
				0.5f,
				buttonSize, 
				buttonSize);
		backButtonControl.setNormalSprite(resourcesManager.getSprite("browser_back_icon_normal"));
		backButtonControl.setActiveSprite(resourcesManager.getSprite("browser_back_icon_hover"));
		backButtonControl.setDisabledSprite(resourcesManager.getSprite("browser_back_icon_empty"));
		// Back and forward start disabled and stay so until setBackButtonEnabled or
		// setForwardButtonEnabled turns them on.
		backButtonControl.setEnabled(false);
		backButtonControl.setOnClickListener(control -> {
			if (listener != null) {
				listener.onBackButtonClick();
			}
		});
		addControl(backButtonControl);
		
		forwardButtonControl = new ButtonControl();
		ControlsBuilder.setBaseProperties(forwardButtonControl,
				padding * 2 + buttonSize * 1.5f,
				halfHeight, 
				0, 
				0.5f, 
				0.5f,
				buttonSize, 
				buttonSize);
		forwardButtonControl.setNormalSprite(resourcesManager.getSprite("browser_forward_icon_normal"));
		forwardButtonControl.setActiveSprite(resourcesManager.getSprite("browser_forward_icon_hover"));
		forwardButtonControl.setDisabledSprite(resourcesManager.getSprite("browser_forward_icon_empty"));
		forwardButtonControl.setEnabled(false);
		forwardButtonControl.setOnClickListener(control -> {
			if (listener != null) {
				listener.onForwardButtonClick();
			}
		});
		addControl(forwardButtonControl);

		refreshButtonControl = new ButtonControl();
		ControlsBuilder.setBaseProperties(refreshButtonControl,
				padding * 3 + buttonSize * 2.5f,
				halfHeight, 
				0, 
				0.5f, 
				0.5f,
				buttonSize, 
				buttonSize);
		refreshButtonControl.setNormalSprite(resourcesManager.getSprite("browser_refresh_icon_normal"));
		refreshButtonControl.setActiveSprite(resourcesManager.getSprite("browser_refresh_icon_hover"));
		refreshButtonControl.setDisabledSprite(resourcesManager.getSprite("browser_refresh_icon_empty"));
		refreshButtonControl.setOnClickListener(control -> {
			if (listener != null) {
				listener.onRefreshButtonClick();
			}
		});
		addControl(refreshButtonControl);
		
		homeButtonControl = new ButtonControl();
		ControlsBuilder.setBaseProperties(homeButtonControl,
				width - padding - buttonSize / 2,
				halfHeight, 
				0,
				0.5f,
				0.5f,
				buttonSize, 
				buttonSize);
		homeButtonControl.setNormalSprite(resourcesManager.getSprite("browser_home_icon_normal"));
		homeButtonControl.setActiveSprite(resourcesManager.getSprite("browser_home_icon_hover"));
		homeButtonControl.setDisabledSprite(resourcesManager.getSprite("browser_home_icon_normal"));
		homeButtonControl.setFocusable(true);
		homeButtonControl.setOnClickListener(control -> {
			if (listener != null) {
				listener.onHomeButtonClick();
			}
		});
		addControl(homeButtonControl);
		
		bookmarkButtonControl = new ButtonControl();
		ControlsBuilder.setBaseProperties(bookmarkButtonControl,
				width - padding * 2 - buttonSize * 1.5f,
				halfHeight,
				0,
				0.5f,
				0.5f,
				buttonSize,
				buttonSize);
		bookmarkButtonControl.setNormalSprite(resourcesManager.getSprite("browser_bookmark_icon_normal"));
		bookmarkButtonControl.setActiveSprite(resourcesManager.getSprite("browser_bookmark_icon_normal_hover"));
		bookmarkButtonControl.setDisabledSprite(resourcesManager.getSprite("browser_bookmark_icon_normal"));
		// Passes the bookmark state as it is now. The header never toggles it itself, so the
		// caller must call setBookmarkActive to change the icon.
		bookmarkButtonControl.setOnClickListener(control -> {
			if (listener != null) {
				listener.onBookmarkButtonClick(isBookmarkActive);
			}
		});
		addControl(bookmarkButtonControl);
		// Applies any bookmark state set before init; setBookmarkActive skipped updateBookmark
		// then because the button was still null.
		updateBookmark();

		OnControlClick startInputListener = control -> {
            if(listener != null)
            {
                listener.onSearchButtonClick();
            }
        };

		titleControl = new TextboxControl();
		// This is only the starting layout; updateSize later recomputes the title width from the
		// buttons that are actually visible.
		final float textboxWidth = width - padding * 7 - buttonSize * 5;
		ControlsBuilder.setBaseProperties(titleControl,
				padding * 4 + buttonSize * 3 + textboxWidth / 2,
				halfHeight,
				0,
				0.5f,
				0.5f,
				textboxWidth,
				buttonSize);
		titleControl.setTextColor(0xFFFFFFFF);
		titleControl.setBackgroundColor(0xFF888888);
		titleControl.setSortIndex(-10);
		titleControl.setOnClickListener(startInputListener);
		addControl(titleControl);

		searchButton = new ButtonControl();
		// Initially centred inside the right end of the title. updateSize later moves it just past
		// the title.
		ControlsBuilder.setBaseProperties(searchButton,
				titleControl.getRight() - buttonSize / 2f,
				titleControl.getY(),
				0,
				0.5f,
				0.5f,
				buttonSize,
				buttonSize);
		searchButton.setNormalSprite(resourcesManager.getSprite("search_icon_normal"));
		searchButton.setActiveSprite(resourcesManager.getSprite("search_icon_pressed"));
		searchButton.setOnClickListener(startInputListener);
		addControl(searchButton);

        progressBarControl = ControlsBuilder.createRectangle(0, height, 0, 0, 1, width, progressBarHeight, 0xFFF68C1F, false);
		addControl(progressBarControl);

		// Applies the availability flags that were set before init, because those setters skip
		// updateUiState while there is no parent.
		updateUiState();
	}

	/**
	 * Home and search need both navigation and their own flag. Bookmark depends only on its own
	 * flag, and refresh is always shown.
	 */
	private void updateUiState()
	{
        backButtonControl.setVisible(isNavigationAvailable);
        forwardButtonControl.setVisible(isNavigationAvailable);
        homeButtonControl.setVisible(isNavigationAvailable && isHomeAvailable);
		searchButton.setVisible(isNavigationAvailable && isSearchAvailable);
		bookmarkButtonControl.setVisible(isBookmarksAvailable);
		searchButton.setClickable(isNavigationAvailable && isSearchAvailable);
		titleControl.setClickable(isNavigationAvailable);
        progressBarControl.setVisible(loading);

        // Runs after the visibility changes because updateSize reads isVisible to decide which
        // buttons take space.
        invalidateSize();
	}
    @Override
    public void updateSize() {
        super.updateSize();
        
        final float width = getWidth();
        final float height = getHeight();
		final float halfHeight = height / 2;
		final float halfButtonSize = this.buttonSize / 2;
        // The cursors start half a button outside each edge, so each step of buttonSize + padding
        // puts a centre at padding + buttonSize/2 from the previous slot. Example with width 40,
        // size 2, padding 0.5, all visible: back 1.5, forward 4, refresh 6.5, home 38.5, bookmark
        // 36.
        float currentPositionLeft = -this.buttonSize / 2;
        float currentPositionRight = width + this.buttonSize / 2;
        float sizePadding = this.buttonSize + padding;
		float paddingPair = padding + halfButtonSize;

        backgroundControl.setSize(width, height);

        if(backButtonControl.isVisible())
        {
            currentPositionLeft += sizePadding;
            backButtonControl.setPosition(currentPositionLeft, halfHeight, 0);
        }
        
        if(forwardButtonControl.isVisible()) {
            currentPositionLeft += sizePadding;
            forwardButtonControl.setPosition(currentPositionLeft, halfHeight, 0);
        }
        
        // Refresh always takes a slot, so the left cursor always moves at least once.
        currentPositionLeft += sizePadding;
        refreshButtonControl.setPosition(currentPositionLeft, halfHeight, 0);
        
        if(homeButtonControl.isVisible()) {
            currentPositionRight -= sizePadding;
            homeButtonControl.setPosition(currentPositionRight, halfHeight, 0);
        }

        if(bookmarkButtonControl.isVisible()) {
            currentPositionRight -= sizePadding;
            bookmarkButtonControl.setPosition(currentPositionRight, halfHeight, 0);
        }

		// Moves the cursors from the last button centres to the title edges. In the example, left
		// becomes 8 and right becomes 34.5, which leaves a gap equal to padding.
		currentPositionLeft += paddingPair;
		currentPositionRight -= paddingPair;

		// The search button takes the rightmost button-sized slot of the title area. In the
		// example, it centres at 33.5 and the title's right edge drops to 32.5.
		if (searchButton.isVisible()) {
			searchButton.setPosition(currentPositionRight - halfButtonSize, halfHeight, 0);
			currentPositionRight -= 2 * halfButtonSize;
		}

		// The title width is what remains between the cursors: 24.5 in the example, centred at
		// 20.25.
		titleControl.setWidth(currentPositionRight - currentPositionLeft);
		titleControl.setPosition(currentPositionLeft + titleControl.getWidth() / 2,
				halfHeight,
				0);

		progressBarControl.setY(height);
		// The strip width is recomputed from the stored fraction, so it follows changes in header
		// width.
		progressBarControl.setSize((float) (width * progressValue),
				progressBarHeight);
    }

	public boolean isBookmarkActive() {
		return isBookmarkActive;
	}

	public void setBookmarkActive(boolean isActive) {
		// Swaps sprites only when the value changes. Before init, updateBookmark does nothing and
		// init applies the state later.
		if (isBookmarkActive != isActive) {
			isBookmarkActive = isActive;
			updateBookmark();
		}
	}

	private void updateBookmark() {
		// The disabled sprite is not touched because init set it to the plain icon for both
		// states.
		if (bookmarkButtonControl != null) {
			final ResourcesManager resourcesManager = getResourcesManager();

			if (isBookmarkActive) {
				bookmarkButtonControl.setNormalSprite(resourcesManager.getSprite("browser_bookmark_icon_active"));
				bookmarkButtonControl.setActiveSprite(resourcesManager.getSprite("browser_bookmark_icon_active_hover"));
			} else {
				bookmarkButtonControl.setNormalSprite(resourcesManager.getSprite("browser_bookmark_icon_normal"));
				bookmarkButtonControl.setActiveSprite(resourcesManager.getSprite("browser_bookmark_icon_normal_hover"));
			}
		}
	}

	/**
	 * Stores the value only, with no relayout. init and the next updateSize read it.
	 */
	public void setButtonSize(float buttonSize) {
		this.buttonSize = buttonSize;
	}
	
	public void setPadding(float padding) {
		this.padding = padding;
	}
	
	public void setTitleText(String titleText) {
		if (titleControl != null) {
			titleControl.setText(titleText);
		}
	}
	
	public void setBackButtonEnabled(boolean isEnable) {
		if (backButtonControl != null) {
			backButtonControl.setEnabled(isEnable);
		}
	}

	public void setForwardButtonEnabled(boolean isEnable) {
		if (forwardButtonControl != null) {
			forwardButtonControl.setEnabled(isEnable);
		}
	}

    public void setNavigationAvailable(final boolean available)
    {
        if(isNavigationAvailable != available)
        {
            isNavigationAvailable = available;

            // Without a parent, only the flag is stored, and init's updateUiState applies it
            // later.
            if(parent != null)
            {
                updateUiState();
            }
        }
    }

	public void setBookmarksAvailable(final boolean available) {
		if(isBookmarksAvailable != available) {
			isBookmarksAvailable = available;

			if(parent != null) {
				updateUiState();
			}
		}
	}

	public void setHomeAvailable(final boolean available) {
		if(isHomeAvailable != available) {
			isHomeAvailable = available;

			if(parent != null) {
				updateUiState();
			}
		}
	}

	public void setSearchAvailable(final boolean available) {
		if(isSearchAvailable != available) {
			isSearchAvailable = available;

			if(parent != null) {
				updateUiState();
			}
		}
	}

	public void setHeaderButtonsListener(HeaderButtonsListener listener) {
		this.listener = listener;
	}
	
	public void setLoadingProgress(double progress) {
		// The fraction is kept even before init, so that updateSize can size the strip later.
		progressValue = progress;
		if (progressBarControl != null) {
			progressBarControl.setWidth((float) (getWidth() * progress));
		}
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
		if (progressBarControl != null) {
			progressBarControl.setVisible(loading);
			// Hiding zeroes the strip width but keeps progressValue.
			if (!loading) {
				progressBarControl.setWidth(0);
			}
		}
		if (bookmarkButtonControl != null) {
			// The bookmark button stays disabled while a page is loading.
			bookmarkButtonControl.setEnabled(!loading);
		}
	}

	/**
	 * Never returns null. It returns the empty string before init or when the textbox holds no
	 * text.
	 */
	public @NonNull String getTitleText() {
		final String text = titleControl != null ? titleControl.getText() : null;

		return text != null ? text : "";
	}
	
	/**
	 * Callbacks for header clicks. The title textbox and the search button share
	 * onSearchButtonClick.
	 */
	public interface HeaderButtonsListener {
		void onSearchButtonClick();
		void onForwardButtonClick();
		void onBackButtonClick();
		void onRefreshButtonClick();
		void onHomeButtonClick();
		void onBookmarkButtonClick(boolean isActive);
	}
}
