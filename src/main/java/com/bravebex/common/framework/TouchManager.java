/*
 * Turns raw input callbacks into gesture-aware TouchInfo events and sends them to the active
 * scene. Events are stored per source in lastEvents, so the events between a first DOWN and its UP
 * form one gesture. If the scene does not consume an event, a matching click UP becomes onClick
 * and an app-source UP becomes onBack.
 */
package com.bravebex.common.framework;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.controls.Control;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

class TouchManager
        implements TouchListener
{
	@NonNull
    private final TouchInfo[] lastEvents;
	@NonNull
    private final SceneManager sceneManager;
    private EventBus eventBus = EventBus.getDefault();
    TouchManager(@NonNull final SceneManager sceneManager)
    {
        this.sceneManager = sceneManager;
        lastEvents = new TouchInfo[TouchInfo.SOURCE_MAX];
        Arrays.fill(lastEvents, null);
    }
    public void touchAction(final int source, final int action, final float x, final float y, final float z,
                            final long eventTimestamp, final @Nullable Control target)
    {
        // With no active scene the event is dropped before processTouch, so the per-source gesture
        // state is not updated either.
        final Scene scene = sceneManager.getActiveScene();
        if(scene != null){
        	final TouchInfo resultedTouchInfo = processTouch(source, action, x,y,z, eventTimestamp, target);
    		if(resultedTouchInfo != null)
    		{
    			if(!scene.onTouchEvent(resultedTouchInfo, target)){
                    // A click needs the UP to land on the same control object the gesture started
                    // on. Pressing one control and releasing on another gives no onClick.
                    if(resultedTouchInfo.getSource() == TouchInfo.SOURCE_CLICK
                            && resultedTouchInfo.getAction() == TouchInfo.ACTION_UP
                            && resultedTouchInfo.getInitialControl() == target)
                    {
                        scene.onClick(target);
                    }
                    if(resultedTouchInfo.getSource() == TouchInfo.SOURCE_APP
                            && resultedTouchInfo.getAction() == TouchInfo.ACTION_UP)
                    {
                        scene.onBack();
                    }
                }
    		}
        }
    }

    @Nullable
    private TouchInfo processTouch(final int source, final int action, final float x, final float y, final float z,
                                   final long eventTimestamp, final @Nullable Control target)
    {
    	// source indexes the array directly, so it must be in 0..SOURCE_MAX-1.
    	TouchInfo oldInfo = lastEvents[source];
    	TouchInfo resultInfo = null;
    	// Only DOWN and UP are handled. Any other action leaves resultInfo null, and the caller
    	// ignores it.
    	switch(action){
    		case TouchInfo.ACTION_DOWN:
    			if(oldInfo == null)
    			{
    				resultInfo = new TouchInfo(source, TouchInfo.ACTION_DOWN, x, y, z,
                            eventTimestamp, eventTimestamp, target);
    			}
    			else{
    				// A second DOWN while a gesture is open is reported as MOVE and keeps the
    				// first DOWN's timestamp and control, so repeated downs act as drag updates.
    				resultInfo = new TouchInfo(source, TouchInfo.ACTION_MOVE, x, y, z,
                            eventTimestamp, oldInfo.getInitialTimestamp(), oldInfo.getInitialControl());
    			}
    			break;
    		case TouchInfo.ACTION_UP:
    			if(oldInfo == null)
    			{
    				// An UP with no open gesture has no starting control, so it can never count as
    				// a click.
    				resultInfo = new TouchInfo(source, TouchInfo.ACTION_UP, x, y, z,
                            eventTimestamp, eventTimestamp, null);
    			}
    			else{
    				resultInfo = new TouchInfo(source, TouchInfo.ACTION_UP, x, y, z,
                            eventTimestamp, oldInfo.getInitialTimestamp(), oldInfo.getInitialControl());
    			}
   			break;
    	}
    	if(resultInfo != null){
    		// UP closes the gesture by clearing the slot, and a DOWN or MOVE stores itself as the
    		// open state.
    		lastEvents[source] = action == TouchInfo.ACTION_UP ? null : resultInfo;
    	}
    	return resultInfo;
    }

    /**
     * Drops every open gesture, so the next DOWN from any source starts fresh.
     */
    void reset(){
    	Arrays.fill(lastEvents, null);
    }
}
