/*
 * Immutable pair of player display flags: whether the comment panel starts shown and whether the
 * HUD is available.
 */
package com.bravebex.remote.events;

public class RemoteVideoPlayerConfigurationEvent {
    private final boolean commentPanelShownByDefault;
    private final boolean hudAvailable;

    /**
     * Both flags default to true.
     */
    public RemoteVideoPlayerConfigurationEvent() {
        this(true, true);
    }

    public RemoteVideoPlayerConfigurationEvent(boolean isCommentPanelShownByDefault, boolean isHUDAvailable) {
        this.commentPanelShownByDefault = isCommentPanelShownByDefault;
        this.hudAvailable = isHUDAvailable;
    }

    public boolean getIsCommentPanelShownByDefault() {
        return commentPanelShownByDefault;
    }

    public boolean isHUDAvailable() {
        return hudAvailable;
    }
}
