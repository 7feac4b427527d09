/*
 * Event carrying an int viewer type, readable only through its getter.
 */
package com.bravebex.common.events;

public class CommonConfigurationEvent {
	private int viewerType;

	/**
	 * The no-argument form sets the viewer type to 0.
	 */
	public CommonConfigurationEvent() {
		this(0);
	}

	public CommonConfigurationEvent(int viewerType) {
		this.viewerType = viewerType;
	}

	public int getViewerType() {
		return viewerType;
	}
}
