/*
 * Carries one action code for the comments panel, one of the ACTION_ constants for composing,
 * expanding or returning to the player. The code is stored without any check.
 */
package com.bravebex.remote.events;

public class RemoteVideoCommentsActionEvent {

    public static final int ACTION_COMPOSE_COMMENT = 1;
    public static final int ACTION_EXPAND_COMMENTS = 2;
    public static final int ACTION_RETURN_TO_PLAYER = 3;

    private final int action;

    public RemoteVideoCommentsActionEvent(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
