/*
 * Runs a multi-page tutorial as a scene: each page is a FrameLayout with a dark background and
 * page dots, and it slides in or out with an animation. The page count comes from getPages and the
 * page contents from fillPage; this base returns 0 and adds nothing. Pages are built lazily the
 * first time they are shown. Navigation comes from swipes, unhandled clicks and two action-bar
 * items. Each path goes through nextPage or prevPage and then updateActions, which rebuilds the
 * close and next-or-finish items. Start, close and completion are logged to the action tracker.
 */
package com.bravebex.common.framework;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bravebex.common.R;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.Entity;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.PageDotsControl;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.framework.animation.Animation;
import com.bravebex.common.framework.gestures.TouchpadSwipeDetector;
import com.bravebex.common.logging.IActionTracker;

import java.util.ArrayList;

@SuppressWarnings({"UnusedDeclaration"})
public class TutorialScene
	extends ActionsScene
{
	// Durations scale with distance travelled. Hiding a page from x 0 to -30 lasts 10×30 = 300 ms,
	// and showing one from 40 takes 20×40 = 800 ms.
	private final long HIDE_PAGE_ANIMATION_TIME = 10; // In milliseconds per 1 entity size
	private final long SHOW_PAGE_ANIMATION_TIME = 20; // In milliseconds per 1 entity size
	private final float HIDE_PAGE_ANIMATION_X = 30; // In entity size
	private final float SHOW_PAGE_ANIMATION_START_X = 40; // In entity size

	private final IActionTracker actionTracker;

	private TouchpadSwipeDetector swipeDetector;

	private FrameLayout[] pages;
	// Starts at -1, so the first nextPage in onCreate moves to page 0. hidePage(-1) then returns
	// early without closing.
	private int currentPage;

	private float horizontalDotSpace;
	private float dotSize;
	private float dotMarginBottom;

	public TutorialScene(final SceneManager sceneManager,
			final ResourcesManager resourcesManager,
			final SoundManager soundManager)
	{
		super(sceneManager, resourcesManager, soundManager);

		actionTracker = sceneManager.getActionTracker();

		pages = null;
		currentPage = -1;
		horizontalDotSpace = 0.5f;
		dotSize = 0.5f;
		dotMarginBottom = 2;
		setSize(18, 18);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		final Bundle bundle = new Bundle();
		bundle.putString("TutorialId", getClass().getSimpleName());
		actionTracker.logAction("Tutorial_Start", bundle);

		swipeDetector = new TouchpadSwipeDetector();
		swipeDetector.setSwipeListener(new TouchpadSwipeDetector.TouchpadSwipeListener() {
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

		setZ(10);
		setRangeY((float)Math.PI / 2);
		// With this class's getPages value of 0, the array is empty and nextPage calls onFinish
		// straight away, which dismisses the scene.
		pages = new FrameLayout[getPages()];
		nextPage();
	}

	@Override
	public boolean onClick(final @Nullable Control control) {
		// Clicks the parent scene does not handle advance the page, and every click counts as
		// consumed.
		if(!super.onClick(control))
		{
			nextPage();
		}

		return true;
	}

	@Override
	public boolean onTouchEvent(final @NonNull TouchInfo touchInfo, final @Nullable Control target) {
		// The parent gets the event first, and the swipe detector sees it only if the parent does
		// not consume it.
		return super.onTouchEvent(touchInfo, target) || swipeDetector.onTouchEvent(touchInfo, target);
	}

	// Slides the page towards -direction×30 while fading it out. With closePage set, the scene is
	// dismissed once the page is gone, and also when there is no page to hide.
	protected void hidePage(final int pageIndex, final int direction, final boolean closePage)
	{
		if(pageIndex < 0 || pageIndex >= pages.length)
		{
			if(closePage){
				dismiss();
			}
			return;
		}
		final FrameLayout page = pages[pageIndex];
		if(page == null)
		{
			if(closePage){
				dismiss();
			}
			return;
		}
		final float targetX = -direction * HIDE_PAGE_ANIMATION_X;
		if(null == provider.startAnimation(new Animation() {
			private long duration;
			float start_alpha = 0;
			float x = 0;

			@Override
			public long getStartDelay() {
				return 0;
			}

			@Override
			public int getLoops() {
				return 1;
			}

			@Override
			public long getDuration() {
				return duration;
			}
			@Override
			public void onStart(final Entity target) {
				start_alpha = target.getAlpha();
				x = target.getX();
				final float delta = Math.abs(x - targetX);
				// At least 1 ms, so a page already at its target still gets a running animation.
				duration = Math.max(1, (long) (HIDE_PAGE_ANIMATION_TIME * delta));

				target.setIntValue("visible", 1);
			}
			@Override
			public void onAnimate(final Entity target, final float progress) {
				target.setAlpha(Utilities.interpolate(progress, 0, 1, start_alpha, 0));
				target.setX(Utilities.interpolate(progress, 0, 1, x, targetX));
			}
			@Override
			public void onStop(final Entity target) {
				target.setIntValue("visible", 0);
				if(closePage)
				{
					TutorialScene.this.dismiss();
				}
			}

			@Override
			public void onCancelled(Entity target) {
				if(closePage){
					TutorialScene.this.dismiss();
				}
			}
		}, page, "page_" + pageIndex + "_" + hashCode(), page.getX() == 0 ?
				resourcesManager.getAccelerateInterpolator() : resourcesManager.getLinearInterpolator()))
		{
			// When no animation is started, the hidden end state is applied at once and the
			// dismiss is done here.
			page.setAlpha(0);
			page.setX(targetX);
			page.setVisible(false);
			if(closePage)
			{
				TutorialScene.this.dismiss();
			}
		}
	}

	protected void showPage(int pageIndex, int direction)
	{
		if(pageIndex >= 0 && pageIndex < pages.length)
		{
			FrameLayout page = pages[pageIndex];
			if(page == null)
			{
				page = new FrameLayout(sceneManager, resourcesManager, soundManager);
				page.setSize(getWidth(), getHeight());
				page.setPivot(0.5f, 0.5f);
				// Each later page gets a slightly lower z (-0.125 per index), so stacked pages
				// have distinct depths.
				page.setPosition(direction * SHOW_PAGE_ANIMATION_START_X, 0, -pageIndex * 0.125f);
				page.setAlpha(0);
				addControl(page);

				RectangleControl background = new RectangleControl();
				background.setZ(0.2f);
				background.setSize(getWidth(), getHeight());
				background.setColor(0.12f, 0.12f, 0.12f);
				background.setAlpha(0.8f);
				page.addControl(background);

				PageDotsControl pageDotsControl = new PageDotsControl();
				// Places the dots dotMarginBottom above the bottom edge, across the full page
				// width, with the current index marked active.
				ControlsBuilder.setBaseProperties(pageDotsControl, 0, getHeight() - dotMarginBottom, 0, 0, 0.5f, getWidth(), dotSize);
				pageDotsControl.setActiveSprite(resourcesManager.getSprite("dot_active"));
				pageDotsControl.setNormalSprite(resourcesManager.getSprite("dot_inactive"));
				pageDotsControl.setSpace(horizontalDotSpace);
				pageDotsControl.setSpriteSize(dotSize);
				pageDotsControl.setCount(pages.length);
				pageDotsControl.setIndex(pageIndex);
				page.addControl(pageDotsControl);

				fillPage(page, pageIndex);
				pages[pageIndex] = page;
			}
			// A fully transparent page is moved to the entry side first, so it slides in from the
			// direction of travel. A page still partly visible animates from where it is.
			if(Math.abs(page.getAlpha()) < 0.0001)
			{
				page.setX(direction * SHOW_PAGE_ANIMATION_START_X);
			}
			Animation animation = provider.startAnimation(new Animation() {
				private long duration;
				float start_alpha = 0;
				float x = SHOW_PAGE_ANIMATION_START_X;

				@Override
				public long getStartDelay() {
					return 0;
				}

				@Override
				public int getLoops() {
					return 1;
				}

				@Override
				public long getDuration() {
					return duration;
				}

				@Override
				public void onStart(Entity target) {
					target.setIntValue("visible", 1);
					start_alpha = target.getAlpha();
					x = target.getX();
					final float delta = Math.abs(x);
					duration = Math.max(1, (long)(SHOW_PAGE_ANIMATION_TIME * delta));
				}

				@Override
				public void onAnimate(Entity target, final float progress) {
					target.setAlpha(Utilities.interpolate(progress, 0, 1, start_alpha, 1));
					target.setX(Utilities.interpolate(progress, 0, 1, x, 0));
				}

				@Override
				public void onStop(final Entity target) {
					target.setIntValue("visible", 1);
				}

				@Override
				public void onCancelled(Entity target) {

				}
			}, page, "page_" + pageIndex + "_" + hashCode(), resourcesManager.getDecelerateInterpolator());
			// When no animation is started, the page is placed fully shown at x 0.
			if(animation == null)
			{
				page.setAlpha(1);
				page.setVisible(true);
				page.setX(0);
			}
		}
	}

	// Past the last page, advancing finishes the tutorial instead of showing another page.
	protected void nextPage()
	{
		if(currentPage + 1 < pages.length)
		{
			hidePage(currentPage, 1, false);
			showPage(++currentPage, 1);
			updateActions();
		}
		else
		{
			onFinish();
		}
	}

	protected void prevPage()
	{
		// On the first page, going back does nothing.
		if(currentPage > 0)
		{
			hidePage(currentPage, -1, false);
			showPage(--currentPage, -1);
			updateActions();
		}
	}

	// Number of pages, read once in onCreate to size the pages array.
	public int getPages(){
		return 0;
	}

	@SuppressWarnings({"UnusedParameters"})
	public void fillPage(final FrameLayout page, int pageIndex) {
	}

	@Override
	protected ArrayList<ActionItem> getActions() {
		final ArrayList<ActionItem> result = new ArrayList<ActionItem>();
		result.add(new ActionItem(0, R.drawable.close_icon_normal, R.drawable.close_icon_pressed, resourcesManager.getString(R.string.actionbar_close)));
		if(isLastPage()) {
			result.add(new ActionItem(1, R.drawable.check_icon_normal, R.drawable.check_icon_pressed, resourcesManager.getString(R.string.actionbar_finish)));
		}
		else {
			result.add(new ActionItem(1, R.drawable.skip_normal, R.drawable.skip_pressed, resourcesManager.getString(R.string.actionbar_next)));
		}
		return result;
	}
	public boolean isLastPage(){
		// Also true before onCreate, while pages is still null.
		return pages == null || currentPage >= pages.length - 1;
	}
	@Override
	public void onActionClicked(final int action) {
		switch (action) {
			case 0:
				// Closing hides the current page with closePage set, so dismissal waits for the
				// hide animation to finish or be cancelled.
				hidePage(currentPage, 1, true);

				final Bundle bundle = new Bundle();
				bundle.putString("TutorialId", getClass().getSimpleName());
				bundle.putString("Click", "Close");
				bundle.putInt("CurrentPage", currentPage);
				bundle.putInt("AllPages", pages == null ? 0 : pages.length);

				actionTracker.logAction("Tutorial_Action", bundle);
				break;
			case 1:
				nextPage();
				break;
			default:
				break;
		}
	}

	protected void onFinish() {
		final Bundle bundle = new Bundle();
		bundle.putString("TutorialId", getClass().getSimpleName());
		actionTracker.logAction("Tutorial_Complete", bundle);

		hidePage(currentPage, 1, true);
	}
	// Splits the text on newlines into one centred text box per line, stacked downwards by
	// text_size. Example: "a\nb" at y 5 with size 1 places the lines at y 5 and 6.
	protected void addText(final FrameLayout page, final String text, final float text_size, final float x, float y, final int color) {
		final String[] lines = TextUtils.split(text, "\n");
		for(String line : lines)
		{
			final TextboxControl textBox = new TextboxControl();
			textBox.setSize(0, text_size);
			textBox.setPivot(0.5f, 0.5f);
			textBox.setPosition(x, y, 0);
			textBox.setTextColor(color);
			textBox.setText(line);
			textBox.setGravityCenter();
			textBox.setTextAutowidth(true);
			page.addControl(textBox);
			y += text_size;
		}
	}

	public int getCurrentPage() {
		return currentPage;
	}
}
