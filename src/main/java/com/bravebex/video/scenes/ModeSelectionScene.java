package com.bravebex.video.scenes;

import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.Tabs;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.video.R;

import java.util.ArrayList;

/**
 * Lets the user pick a projection and a stereo layout. On OK it reports the combined mode code
 * from modeMatrix to the listener.
 */
public class ModeSelectionScene extends ActionsScene {
  // rows: projection (flat, 180, 270, 360); columns: stereo (2D, horizontal 3D, vertical 3D)
  private static final int[][] modeMatrix = new int[][] {
      new int[] {0, 2, 3},

      new int[] {5, 8, 9},

      new int[] {6, 10, 11},

      new int[] {1, 7, 4}
  };

  private int currentMode = 0;
  private int stereoIndex = 0;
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

    RectangleControl background = ControlsBuilder.createRectangle(0f, 0f, -0.1f, 0.5f, 0.5f, 16f, 12f, 0xFF000000, false);
    background.setClickable(false);
    addControl(background);

    stereoTabs = new Tabs(getResourcesManager());
    stereoTabs.setLayoutId(R.layout.simple_tab_item_with_icon);
    ControlsBuilder.setBaseProperties(stereoTabs, 0f, -3f, -0.125f, 0.5f, 0.5f, 15.2f, 4.8f);
    stereoTabs.add(R.drawable.mode_2d);
    stereoTabs.add(R.drawable.mode_horizontal3d);
    stereoTabs.add(R.drawable.mode_vertical3d);
    stereoTabs.setListener(new Tabs.OnTabsListener() {

      @Override
      public void OnTabChanged(Tabs sender, int index) {
        stereoIndex = index;
      }
    });
    // Starts on the tab chosen by setCurrentMode, if that was called before onCreate.
    stereoTabs.setIndex(stereoIndex);
    addControl(stereoTabs);

    projectionTabs = new Tabs(getResourcesManager());
    projectionTabs.setLayoutId(R.layout.simple_tab_item);
    ControlsBuilder.setBaseProperties(projectionTabs, 0f, 3f, -0.125f, 0.5f, 0.5f, 15.2f, 4.8f);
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
    projectionTabs.setIndex(projectionIndex);
    addControl(projectionTabs);
  }

  @Override
  protected ArrayList<ActionItem> getActions() {
    ArrayList<ActionItem> actionButtons = new ArrayList<ActionsScene.ActionItem>();

    actionButtons.add(new ActionItem(
        0,
        R.drawable.back_normal,
        R.drawable.back_pressed,
        getString(R.string.actionbar_back)
        ));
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
      case 1 : {
        if (isSelectionValid()) {
          // Row is the projection and column is the stereo layout. For example, 180 with
          // horizontal 3D gives modeMatrix[1][1] = 8.
          int currentMode = modeMatrix[projectionIndex][stereoIndex];
          if (modeListener != null) {
            modeListener.onModeSelectionChanged(currentMode);
          }
        }
        // OK closes the scene whether or not a mode was reported.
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
   * Inverse of modeMatrix: splits a mode code into the two tab indices. The tabs read these
   * indices only in onCreate, so call this first. Codes outside 0..11 leave both indices
   * unchanged.
   */
  public void setCurrentMode(int currentMode) {
    this.currentMode = currentMode;

    switch (currentMode) {
      case 0 :
      case 1 :
      case 5 :
      case 6 : {
        stereoIndex = 0;
        break;
      }
      case 2 :
      case 8 :
      case 10 :
      case 7 : {
        stereoIndex = 1;
        break;
      }
      case 3 :
      case 9 :
      case 11 :
      case 4 : {
        stereoIndex = 2;
        break;
      }
    }

    switch (currentMode) {
      case 0 :
      case 2 :
      case 3 : {
        projectionIndex = 0;
        break;
      }
      case 5 :
      case 8 :
      case 9 : {
        projectionIndex = 1;
        break;
      }
      case 6 :
      case 10 :
      case 11 : {
        projectionIndex = 2;
        break;
      }
      case 1 :
      case 7 :
      case 4 : {
        projectionIndex = 3;
        break;
      }
    }
  }

  private boolean isSelectionValid() {
    // Keeps the lookup inside modeMatrix's 4 rows and 3 columns.
    return projectionIndex > -1 && projectionIndex < 4 && stereoIndex > -1 && stereoIndex < 3;
  }

  private OnModeSelectionChangedListener modeListener = null;

  public void setModeSelectionChangedListener(OnModeSelectionChangedListener listener) {
    this.modeListener = listener;
  }

  public static interface OnModeSelectionChangedListener {
    void onModeSelectionChanged(int mode);
  }
}
