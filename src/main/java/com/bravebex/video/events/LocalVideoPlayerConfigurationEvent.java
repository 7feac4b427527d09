/*
 * Immutable event telling the local video player whether a HUD is available; the no-argument
 * constructor defaults it to true.
 */
package com.bravebex.video.events;

public class LocalVideoPlayerConfigurationEvent {
  private final boolean hudAvailable;


  public LocalVideoPlayerConfigurationEvent() {
    this(true);
  }

  public LocalVideoPlayerConfigurationEvent(final boolean isHUDAvailable) {
    hudAvailable = isHUDAvailable;
  }

  public boolean isHUDAvailable() {
    return hudAvailable;
  }
}
