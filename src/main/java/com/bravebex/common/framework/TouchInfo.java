/*
 * Holds one touch or key-style input event as a fixed snapshot: where it came from, what phase it
 * is in, its coordinates, and the time and control where its gesture started. TouchManager builds
 * these, merges repeated presses into moves and passes them to scenes.
 */
package com.bravebex.common.framework;

import android.support.annotation.Nullable;

import com.bravebex.common.controls.Control;

public class TouchInfo
{
	/**
	 * Source codes run from 0 to SOURCE_MAX-1, and TouchManager uses them directly as array
	 * indices. SOURCE_MAX therefore sets the array size and is not a real source.
	 */
	public static final int SOURCE_NONE = 0;
    public static final int SOURCE_CLICK = 1;
    public static final int SOURCE_APP = 2;
    public static final int SOURCE_HOME = 3;
    public static final int SOURCE_VOLUME_UP = 4;
    public static final int SOURCE_VOLUME_DOWN = 5;
    public static final int SOURCE_TOUCH = 6;
    public static final int SOURCE_MAX = 7;

    public static final int ACTION_NONE = 0;
    public static final int ACTION_DOWN = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_UP = 3;
    public static final int ACTION_MAX = 4;
	private final int source;
	private final int action;
    /**
     * Time of the DOWN that began this gesture. For a standalone event it equals timestamp.
     */
    private final long initialTimestamp;
    private final long timestamp;
    /**
     * Control under the first DOWN of the gesture, or null. TouchManager compares it with the UP
     * target to decide whether a click happened.
     */
    private final Control initialControl;
    private float x = 0;
    private float y = 0;
    private float z = 0;

	public TouchInfo(int source, int action, float x,float y,float z, long newTimeStamp,long initialTimeStamp,
			@Nullable Control activeControl) {
		this.source = source;
		this.action = action;
		this.timestamp = newTimeStamp;
        this.initialTimestamp = initialTimeStamp;
		initialControl = activeControl;
		this.x = x;
		this.y = y;
		this.z = z;
	}

    public long getTimestamp(){
        return timestamp;
    }

    public long getInitialTimestamp(){
        return initialTimestamp;
    }
    public int getAction() {
		return action;
	}

	public int getSource() {
		return source;
	}
	public Control getInitialControl() {
		return initialControl;
	}

    public float getX(){
		return x;
	}

    public float getY(){
		return y;
	}

    public float getZ(){
		return z;
	}

    @Override
    public String toString(){
        String strAction = "";
        switch(action)
        {
            case ACTION_DOWN:
                strAction = "ACTION_DOWN";
                break;
            case ACTION_MOVE:
                strAction = "ACTION_MOVE";
                break;
            case ACTION_UP:
                strAction = "ACTION_UP";
                break;
        }
        String strSource = "";
        switch(source)
        {
            case SOURCE_APP:
                strSource = "APP";
                break;
            case SOURCE_CLICK:
                strSource = "CLICK";
                break;
            case SOURCE_HOME:
                strSource = "HOME";
                break;
            case SOURCE_TOUCH:
                strSource = "TOUCH";
                break;
            case SOURCE_VOLUME_UP:
                strSource = "VOLUME_UP";
                break;
            case SOURCE_VOLUME_DOWN:
                strSource = "VOLUME_DOWN";
                break;
        }
        return "TouchInfo object: Source: "+strSource+", Action: "+strAction+", init timestamp: "+initialTimestamp+", timestamp: "+timestamp+", x: "+x+", y: "+y+", z: "+z;
    }

}
