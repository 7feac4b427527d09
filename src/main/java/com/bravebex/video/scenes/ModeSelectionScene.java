/*
 * Scene that lets the user pick a video mode from two tab rows, one for stereo layout and one for
 * projection, and reports the choice when confirmed. Tab listeners keep stereoIndex and
 * projectionIndex in step with the tabs, and setCurrentMode maps an existing mode back to these
 * indices. onCreate reads the indices only once to preset the tabs, so a later setCurrentMode
 * changes what OK reports but not what the tabs show. The OK action looks the pair up in
 * modeMatrix and hands the mode to the registered listener before leaving the scene.
 */
package com.bravebex.video.scenes;

import com.bravebex.VideoConstants;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.Tabs;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.video.R;

import java.util.ArrayList;

public class ModeSelectionScene extends ActionsScene {
  // rows: projection (flat, 180, 270, 360); columns: stereo (2D, horizontal 3D, vertical 3D)
  private static final int[][] modeMatrix = new int[][] {
      new int[] {VideoConstants.MODE_VIDEO_2D, VideoConstants.MODE_VIDEO_H3D, VideoConstants.MODE_VIDEO_V3D},

      new int[] {VideoConstants.MODE_VIDEO_180, VideoConstants.MODE_VIDEO_H180, VideoConstants.MODE_VIDEO_V180},

      new int[] {VideoConstants.MODE_VIDEO_270, VideoConstants.MODE_VIDEO_H270, VideoConstants.MODE_VIDEO_V270},

      new int[] {VideoConstants.MODE_VIDEO_360, VideoConstants.MODE_VIDEO_H360, VideoConstants.MODE_VIDEO_V360}
  };

  private int currentMode = 0;
  /**
   * Column of modeMatrix: 0 is 2D, 1 horizontal 3D, 2 vertical 3D, matching the order the stereo
   * tabs are added.
   */
  private int stereoIndex = 0;
  /**
   * Row of modeMatrix: 0 flat, 1 is 180, 2 is 270, 3 is 360, matching the order the projection
   * tabs are added.
   */
  private int projectionIndex = 0;

  private Tabs stereoTabs;
  private Tabs projectionTabs;

  public ModeSelectionScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
    super(sceneManager, resourcesManager, soundManager);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    setRangeY((float) (3d * Math.PI / 4d));

    // Opaque black backdrop, alpha FF, sized 16 by 12 behind both tab rows.
    RectangleControl background = ControlsBuilder.createRectangle(0f, 0f, -0.1f, 0.5f, 0.5f, 16f, 12f, 0xFF000000, false);
    background.setClickable(false);
    addControl(background);

    // Stereo tabs sit above the projection tabs (y -3 versus 3); their icon order must match the
    // modeMatrix columns.
    stereoTabs = new Tabs(getResourcesManager());
    stereoTabs.setLayoutId(R.layout.simple_tab_item_with_icon);
    ControlsBuilder.setBaseProperties(stereoTabs, 0f, -3f, -0.125f, 0.5f, 0.5f, 15.2f, 4.8f);
    stereoTabs.add(R.drawable.mode_2d);
    stereoTabs.add(R.drawable.mode_horizontal3d);
    stereoTabs.add(R.drawable.mode_vertical3d);
    stereoTabs.setListener(new Tabs.OnTabsListener() {

      @Override
      public void OnTabChanged(Tabs sender, int index) {
        // Only records the index; nothing is reported until the OK action.
        stereoIndex = index;
      }
    });
    // Preset from stereoIndex, which setCurrentMode may have set before creation.
    stereoTabs.setIndex(stereoIndex);
    addControl(stereoTabs);

    projectionTabs = new Tabs(getResourcesManager());
    projectionTabs.setLayoutId(R.layout.simple_tab_item);
    ControlsBuilder.setBaseProperties(projectionTabs, 0f, 3f, -0.125f, 0.5f, 0.5f, 15.2f, 4.8f);
    // Labels added in modeMatrix row order, so the tab index equals the row index.
    projectionTabs.add("FLAT");
    projectionTabs.add("180");
    projectionTabs.add("270");
    projectionTabs.add("360");
    projectionTabs.setListener(new Tabs.OnTabsListener() {

      @Override
      public void OnTabChanged(Tabs sender, int index) {
        projectionIndex = index;
      }
    });
    // Preset from projectionIndex in the same way as the stereo tabs.
    projectionTabs.setIndex(projectionIndex);
    addControl(projectionTabs);
  }

  @Override
  protected ArrayList<ActionItem> getActions() {
    ArrayList<ActionItem> actionButtons = new ArrayList<ActionsScene.ActionItem>();

    // Action id 0 leaves without reporting; onActionClicked keys on these ids.
    actionButtons.add(new ActionItem(
        0,
        R.drawable.back_normal,
        R.drawable.back_pressed,
        getString(R.string.actionbar_back)
        ));
    // Action id 1 confirms the selection.
    actionButtons.add(new ActionItem(
        1,
        R.drawable.check_icon_normal,
        R.drawable.check_icon_pressed,
        getString(R.string.actionbar_ok)
        ));

    return actionButtons;
  }

  @Override
  public void onActionClicked(int id) {
    super.onActionClicked(id);

    switch (id) {
      // OK reports only when both indices fall inside modeMatrix, then leaves the scene either
      // way.
      case 1 : {
        if (isSelectionValid()) {
          // Row is the projection and column the stereo layout; for example projectionIndex 1 with
          // stereoIndex 2 gives MODE_VIDEO_V180.
          int currentMode = modeMatrix[projectionIndex][stereoIndex];
          // A listener is optional; without one the choice is dropped and the scene still closes.
          if (modeListener != null) {
            modeListener.onModeSelectionChanged(currentMode);
          }
        }
        onBack();
        break;
      }
      case 0 : {
        onBack();
        break;
      }
      default : {
        break;
      }
    }
  }

  /**
   * Splits a mode into the stereo column and projection row it occupies in modeMatrix, so the tabs
   * can open on it. A value matching no case leaves that index unchanged.
   */
  public void setCurrentMode(int currentMode) {
    this.currentMode = currentMode;

    // Column from the stereo variant: plain, H-prefixed or V-prefixed modes.
    switch (currentMode) {
      case VideoConstants.MODE_VIDEO_2D :
      case VideoConstants.MODE_VIDEO_360 :
      case VideoConstants.MODE_VIDEO_180 :
      case VideoConstants.MODE_VIDEO_270 : {
        stereoIndex = 0;
        break;
      }
      case VideoConstants.MODE_VIDEO_H3D :
      case VideoConstants.MODE_VIDEO_H180 :
      case VideoConstants.MODE_VIDEO_H270 :
      case VideoConstants.MODE_VIDEO_H360 : {
        stereoIndex = 1;
        break;
      }
      case VideoConstants.MODE_VIDEO_V3D :
      case VideoConstants.MODE_VIDEO_V180 :
      case VideoConstants.MODE_VIDEO_V270 :
      case VideoConstants.MODE_VIDEO_V360 : {
        stereoIndex = 2;
        break;
      }
    }

    // Row from the projection; for example MODE_VIDEO_H270 gives stereoIndex 1 and projectionIndex
    // 2.
    switch (currentMode) {
      case VideoConstants.MODE_VIDEO_2D :
      case VideoConstants.MODE_VIDEO_H3D :
      case VideoConstants.MODE_VIDEO_V3D : {
        projectionIndex = 0;
        break;
      }
      case VideoConstants.MODE_VIDEO_180 :
      case VideoConstants.MODE_VIDEO_H180 :
      case VideoConstants.MODE_VIDEO_V180 : {
        projectionIndex = 1;
        break;
      }
      case VideoConstants.MODE_VIDEO_270 :
      case VideoConstants.MODE_VIDEO_H270 :
      case VideoConstants.MODE_VIDEO_V270 : {
        projectionIndex = 2;
        break;
      }
      case VideoConstants.MODE_VIDEO_360 :
      case VideoConstants.MODE_VIDEO_H360 :
      case VideoConstants.MODE_VIDEO_V360 : {
        projectionIndex = 3;
        break;
      }
    }
  }

  /**
   * Bounds check against modeMatrix's 4 rows and 3 columns, guarding the lookup in
   * onActionClicked.
   */
  private boolean isSelectionValid() {
    return projectionIndex > -1 && projectionIndex < 4 && stereoIndex > -1 && stereoIndex < 3;
  }

  /**
   * Single listener; setting a new one replaces the old, and null turns reporting off.
   */
  private OnModeSelectionChangedListener modeListener = null;

  public void setModeSelectionChangedListener(OnModeSelectionChangedListener listener) {
    this.modeListener = listener;
  }

  /**
   * Receives the modeMatrix constant when OK is pressed with a valid selection.
   */
  public static interface OnModeSelectionChangedListener {
    void onModeSelectionChanged(int mode);
  }
}
