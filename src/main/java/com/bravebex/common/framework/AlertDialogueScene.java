/*
 * Shows a dialogue with a title, a message, and either one button or two buttons in confirmation
 * mode. fillPage builds a text panel from a layout, which fades in once rendered, and places the
 * buttons along the bottom. getActions offers the same choices as action items. Both the buttons
 * and the actions call onActionClicked, which records confirmed and hides the page. onDestroy then
 * reports the result to the listener. The setters must be called before fillPage and getActions
 * run, because those methods read the fields.
 */
package com.bravebex.common.framework;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bravebex.common.R;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.ViewControl;

import java.util.ArrayList;

public class AlertDialogueScene extends MessageScene {
    protected ViewControl descriptionLayout = null;

    protected String title = null;
    protected String message = null;

    /**
     * Instance initializers run after the super constructor, so resourcesManager is already set
     * when these strings are read.
     */
    protected String confirmButtonText = resourcesManager.getString(R.string.actionbar_ok);
    protected String closeButtonText = resourcesManager.getString(R.string.actionbar_close);

    protected OnAlertResultListener resultListener = null;
    protected boolean confirmed = false;
    /**
     * Defaults to false, which gives a single button and no cancel path.
     */
    protected boolean isConfirmation;

    protected float buttonHeight = 2f;
    protected float buttonPadding = .5f;
    protected float buttonWidth = 5.6f;

    public AlertDialogueScene(
            final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager
    ) {
        super(sceneManager, resourcesManager, soundManager);

        setSize(18, 18);
        touchForHide = false;
    }

    @Override
    public void fillPage(
            final FrameLayout frameLayout
    ) {
        final float w = frameLayout.getWidth();
        final float h = frameLayout.getHeight();
        final float cx = w / 2;
        // The text panel's height leaves room for the button row. With h = 18, it is 18 - 2 - 0.5
        // = 15.5.
        final float dh = h - buttonHeight - buttonPadding;

        descriptionLayout = new ViewControl(resourcesManager);
        // The pivot is the top centre, so setting x to cx centres the panel horizontally.
        descriptionLayout.setPivot(.5f, 0f);
        descriptionLayout.setLayoutId(R.layout.simple_alert_message);
        descriptionLayout.setFixedSize(w, dh);
        descriptionLayout.setX(cx);
        // The panel starts fully transparent; OnViewRendered raises its target alpha to 1.
        descriptionLayout.setAlpha(0);
        descriptionLayout.setOnInflateListener(new ViewControl.OnViewInflateListener() {

            @Override
            public void OnViewInflated(@NonNull final View view) {
                final TextView titleView = (TextView) view.findViewById(R.id.title);
                // An empty or null title or message leaves the layout's own text in place.
                if (titleView != null && !TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }
                TextView description = (TextView) view.findViewById(R.id.description);
                if (description != null && !TextUtils.isEmpty(message)) {
                    description.setText(message);
                }
            }
        });
        descriptionLayout.setOnRenderListener(new ViewControl.OnRenderListener() {

            @Override
            public void OnViewRendered(@NonNull final ViewControl control) {
                descriptionLayout.setTargetAlpha(1);
            }
        });
        frameLayout.addControl(descriptionLayout);

        // Centre line of the buttons: 18 - 1 - 0.5 = 16.5 when h is 18.
        float y = h - buttonHeight / 2 - buttonPadding;
        // A single button sits at cx. In confirmation mode the two buttons are shifted by ±(2.8 +
        // 0.5). With cx = 9 they centre at 5.7 and 12.3, leaving a gap of 1 between them.
        addButton(frameLayout, confirmButtonText, cx + (isConfirmation ? -buttonWidth / 2 - buttonPadding : 0), y, new OnControlClick() {

            @Override
            public void click(final Control control) {
                onActionClicked(0);
            }
        });
        if (isConfirmation) {
            addButton(frameLayout, closeButtonText, cx + buttonWidth / 2 + buttonPadding, y, new OnControlClick() {

                @Override
                public void click(final Control control) {
                    onActionClicked(1);
                }
            });
        }
    }

    /**
     * Builds one labelled button whose pressed look follows focus. Each state change calls
     * invalidateView so the view is rendered again.
     */
    private void addButton(FrameLayout frameLayout, String title, float x, float y, OnControlClick onControlClick) {
        final ViewControl viewControl = new ViewControl(resourcesManager);
        viewControl.setPivot(.5f, .5f);
        viewControl.setFixedSize(buttonWidth, buttonHeight);
        viewControl.setPosition(x, y, 0.0f);
        viewControl.setLayoutId(R.layout.simple_button);
        viewControl.setOnInflateListener(new ViewControl.OnViewInflateListener() {

            @Override
            public void OnViewInflated(@NonNull final View view) {
                final TextView titleView = ((TextView) view.findViewById(R.id.title));
                titleView.setText(title);

                viewControl.invalidateView();
            }
        });
        viewControl.setOnClickListener(onControlClick);
        viewControl.setOnFocusListener(new OnControlFocus() {

            @Override
            public void onControlFocused(final Control control) {
                if (!viewControl.isPressed()) {
                    viewControl.setPressed(true);
                    viewControl.invalidateView();
                }
            }

            @Override
            public void onControlUnfocused(final Control control) {
                if (viewControl.isPressed()) {
                    viewControl.setPressed(false);
                    viewControl.invalidateView();
                }
            }
        });
        viewControl.invalidateView();
        frameLayout.addControl(viewControl);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    public void setResultListener(OnAlertResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void onDestroy() {
        if (resultListener != null) {
            // A non-confirmation dialogue always reports confirm. A confirmation dialogue reports
            // confirm only after action 0, and cancel in every other case, including a close that
            // never went through onActionClicked.
            if (!isConfirmation || confirmed) {
                resultListener.confirm();
            } else {
                resultListener.cancel();
            }
        }
        super.onDestroy();
    }

    public void setConfirmation(boolean isConfirmation) {
        this.isConfirmation = isConfirmation;
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> result = new ArrayList<>();
        // The ids 0 and 1 match the on-page buttons. The labels come from the string resources,
        // not from confirmButtonText or closeButtonText.
        result.add(new ActionItem(0, R.drawable.check_icon_normal, R.drawable.check_icon_pressed, resourcesManager.getString(R.string.actionbar_ok)));
        if (isConfirmation) {
            result.add(new ActionItem(1, R.drawable.close_icon_normal, R.drawable.close_icon_pressed, resourcesManager.getString(R.string.actionbar_close)));
        }
        return result;
    }

    @Override
    public void onActionClicked(int action) {
        // Any action other than 0 counts as not confirmed.
        confirmed = action == 0;
        hidePage();
    }


    public void setConfirmButtonText(String confirmButtonText) {
        this.confirmButtonText = confirmButtonText;
    }


    public void setCloseButtonText(String closeButtonText) {
        this.closeButtonText = closeButtonText;
    }

    public interface OnAlertResultListener {
        void confirm();

        void cancel();

    }
}
