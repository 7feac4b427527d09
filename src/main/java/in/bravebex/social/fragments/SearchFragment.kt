/*
 * A collapsible search bar built from a tinted background, a search button, a clear button and a
 * text box, driven by one progress value "k" on a private animation entity. expand and collapse
 * set the collapsed flag, notify the collapse listener, then either animate k through the parent's
 * startAnimation or jump straight to the end state. Intermediate k values blend alphas and slide
 * the search button between its two x positions. Exact k values of 0 and 1 call forceCollapse and
 * forceExpand, which set the final state. Typed text arrives through onKeyboardTextChanged and is
 * mirrored into the text box, with a hint string shown when it is empty.
 */
package `in`.bravebex.social.fragments

import android.graphics.Color
import android.text.TextUtils
import com.bravebex.common.controls.ButtonControl
import com.bravebex.common.controls.Control
import com.bravebex.common.controls.Entity
import com.bravebex.common.controls.FrameLayout
import com.bravebex.common.controls.OnControlClick
import com.bravebex.common.controls.RectangleControl
import com.bravebex.common.controls.TextboxControl
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager
import com.bravebex.common.framework.Utilities
import com.bravebex.common.framework.animation.Animation
import `in`.bravebex.social.R

class SearchFragment(sceneManager: SceneManager,
                     resourcesManager: ResourcesManager,
                     soundManager: SoundManager,
                     private val backgroundColorRedChannel: Float = 0.5f,
                     private val backgroundColorGreenChannel: Float = 0.5f,
                     private val backgroundColorBlueChannel: Float = 0.5f)
    : FrameLayout(sceneManager,
                  resourcesManager,
                  soundManager),
      OnControlClick {
    private lateinit var background: RectangleControl
    private lateinit var searchButton: ButtonControl
    private lateinit var clearButton: ButtonControl
    private lateinit var searchControl: TextboxControl
    /**
     * Both button x values stay 0 until init runs, so expand, collapse and the entity must not be
     * used before init.
     */
    private var leftButtonX: Float = 0.toFloat()
    private var rightButtonX: Float = 0.toFloat()
    var text: String = ""
        private set

    /**
     * Starts true, so the first search button click takes the expand branch.
     */
    private var collapsed = true
    /**
     * Set only by a search button click while collapsed, so forceExpand forwards that click to
     * searchClickListener once the expand finishes; forceExpand clears it again.
     */
    private var clickAfterExpand: Boolean = false
    /**
     * Used as the duration of both animations and also as the start delay of the expand animation.
     */
    var animationDuration = 200L

    private var onCollapseListener: OnCollapseListener? = null

    private var searchClickListener: OnControlClick? = null

    private var textListener: SearchTextChangeListener? = null

    // Animation target: "k" is the expand progress, 0 = collapsed, 1 = expanded
    private val entity = object: Entity() {
        override fun setIntValue(param: String, value: Int) =
                setFloatValue(param,
                              value.toFloat())

        override fun setFloatValue(param: String,
                                   value: Float): Boolean {
            // Only exact values of 0 and 1 reach the force methods. onStop and onCancelled pass
            // those exact values, so every animation that stops or is cancelled ends in a full
            // state rather than an intermediate blend.
            if ("k" == param) {
                if (value == 0.0f) {
                    forceCollapse()
                } else if (value == 1.0f) {
                    forceExpand()
                } else {
                    // Background alpha peaks at 0.8, not 1. For example, k = 0.5 maps to alpha
                    // 0.4.
                    background.alpha = Utilities.interpolate(value, 0.0f, 1.0f, 0.0f, 0.8f)
                    searchControl.alpha = value
                    // The button slides from rightButtonX toward leftButtonX as k rises, which is
                    // the reverse of forceCollapse.
                    searchButton.x = Utilities.interpolate(value, 0.0f, 1.0f, rightButtonX, leftButtonX)
                    clearButton.alpha = value
                }
            }
            return true
        }

        override fun setDoubleValue(param: String,
                                    value: Double) =
                setFloatValue(param,
                              value.toFloat())

        override fun getIntValue(param: String) =
            this.getFloatValue(param).toInt()

        override fun getDoubleValue(param: String) =
            this.getFloatValue(param).toDouble()

        // Reads of k always return 0, so the animation system cannot learn the current progress
        // from this entity.
        override fun getFloatValue(param: String) = 0f
    }

    fun getSearchClickListener() = searchClickListener

    fun setSearchClickListener(searchClickListener: OnControlClick?) {
        this.searchClickListener = searchClickListener
    }

    fun getTextListener() = textListener

    fun setTextListener(textListener: SearchTextChangeListener?) {
        this.textListener = textListener
    }

    fun getOnCollapseListener() = onCollapseListener

    fun setOnCollapseListener(onCollapseListener: OnCollapseListener?) {
        this.onCollapseListener = onCollapseListener
    }

    private fun forceExpand() {
        background.alpha = 0.8f
        searchControl.alpha = 1f
        searchButton.x = leftButtonX
        clearButton.alpha = 1f
        // Requires !collapsed, so a collapse started during the expand animation suppresses the
        // queued click.
        if (searchClickListener != null && clickAfterExpand && !collapsed) {
            searchClickListener!!.click(this)
        }
        clickAfterExpand = false
    }

    private fun forceCollapse() {
        background.alpha = 0f
        searchControl.alpha = 0f
        searchButton.x = rightButtonX
        clearButton.alpha = 0f
        // Only this method touches clickability, so the text box stays clickable after every full
        // collapse.
        searchControl.setClickable(true)
    }

    override fun init() {
        super.init()

        val layoutWidth = width
        val layoutHeight = height

        this.background = RectangleControl()
        this.background.setSize(layoutWidth,
                                layoutHeight)
        this.background.setColor(backgroundColorRedChannel,
                                 backgroundColorGreenChannel,
                             backgroundColorBlueChannel)
        this.background.z = 0.2f
        // The initial alpha of 0.4 is set here and matches neither end state. It stays until k is
        // first driven to an end or through the animation.
        this.background.alpha = 0.4f
        this.background.setOnClickListener(this)
        this.addControl(this.background)

        this.leftButtonX = 1.9f
        // For a layout 20 wide, the buttons sit at 1.9 and 18.1. Their centres are inset by 1.9,
        // which is more than half of the 2.5 button size, so they stay inside the layout.
        this.rightButtonX = layoutWidth - 1.9f
        val buttonY = layoutHeight / 2f
        val buttonSize = 2.5f

        this.searchButton = ButtonControl()
        this.searchButton.setSize(buttonSize,
                                  buttonSize)
        this.searchButton.setPivot(0.5f,
                                   0.5f)
        // The search button starts at the left position, even though collapsed is true.
        this.searchButton.setPosition(leftButtonX,
                                      buttonY,
                                      0.0f)
        this.searchButton.setNormalSprite(resourcesManager.getSprite("search_icon"))
        this.searchButton.setOnClickListener(this)
        this.addControl(this.searchButton)

        this.clearButton = ButtonControl()
        this.clearButton.setSize(buttonSize,
                                 buttonSize)
        this.clearButton.setPivot(0.5f,
                                  0.5f)
        this.clearButton.setPosition(rightButtonX,
                                     buttonY,
                                     0.0f)
        this.clearButton.alpha = 0f
        this.clearButton.setNormalSprite(resourcesManager.getSprite("icon_close"))
        this.clearButton.setOnClickListener(object: OnControlClick {
            override fun click(it: Control) =
                this@SearchFragment.onKeyboardTextChanged("")
        })
        this.addControl(this.clearButton)

        this.searchControl = TextboxControl()
        // With width 20, the text box is 18.1 - 1.9 - 2.5 = 13.7 wide. Because of the left-edge
        // pivot at x = 3.15, it ends at 16.85. That is the right button's left edge, so the box
        // fills exactly the gap between the two buttons.
        this.searchControl.setSize(rightButtonX - leftButtonX - buttonSize,
                                   1.5f)
        this.searchControl.setGravityCenter()
        this.searchControl.setTextColor(Color.WHITE)
        this.searchControl.setBackgroundColor(Color.TRANSPARENT)
        this.searchControl.setPivot(0f,
                                    0.5f)
        this.searchControl.setPosition(leftButtonX + buttonSize / 2f,
                                       buttonY,
                                       0f)
        this.addControl(searchControl)
        // Must run after searchControl is assigned; it shows the hint because text is still empty.
        this.updateSearchControl()
    }

    override fun click(control: Control) {
        // Tapping the background reports a search click directly, without changing the collapsed
        // state.
        if (this.background == control) {
            this.searchClickListener?.click(this)
        } else if (this.searchButton == control) {
            if (collapsed) {
                clickAfterExpand = true
                expand(false)
            } else {
                collapse(false)
            }
        }
    }

    fun onKeyboardTextChanged(text: String) {
        // Normalises the input so that stored text is either "" or non-empty.
        val newText = if (TextUtils.isEmpty(text)) "" else text
        if (newText != this.text) {
            this.text = newText
            this.updateSearchControl()
        }
        // The listener is called even when the text did not change, for example when clearing text
        // that is already empty.
        if (this.textListener != null) {
            this.textListener!!.onSearchTextChange(this.text)
        }
    }

    private fun updateSearchControl() {
        if (TextUtils.isEmpty(this.text)) {
            this.searchControl.text = resourcesManager.getString(R.string.social_click_for_search)
            // The hint is drawn in a different colour from real text, which is white.
            this.searchControl.setTextColor(-0x202021)
        } else {
            this.searchControl.setTextColor(Color.WHITE)
            this.searchControl.text = this.text
        }
    }

    /**
     * Pass force = true to skip the animation and apply the expanded state at once. The collapsed
     * flag and the listener update first, before any visual change.
     */
    fun expand(force: Boolean) {
        collapsed = false
        if (this.onCollapseListener != null) {
            this.onCollapseListener!!.OnCollapseChanged(collapsed)
        }
        val animationHandle = if (force) {
            null
        } else parent.startAnimation(
            object : Animation {
                override fun getLoops() = 1

                override fun getDuration() = animationDuration

                // Expand waits one full duration before it starts. With the default of 200, the
                // bar begins opening after 200 ms and is fully open at about 400 ms.
                override fun getStartDelay()= animationDuration

                override fun onStart(target: Entity)  {
                    target.setFloatValue("k",
                                         0f)
                }

                override fun onAnimate(target: Entity,
                                       value: Float) {
                    target.setFloatValue("k",
                                         Utilities.interpolate(value,
                                                               0.0f,
                                                               1.0f,
                                                               0.0f,
                                                               1.0f))
                }

                override fun onStop(target: Entity) {
                    target.setFloatValue("k",
                                          1f)
                }

                override fun onCancelled(target: Entity) {
                    target.setFloatValue("k",
                                          1f)
                }
            },
            entity,
            "animation_" + hashCode(),
            resourcesManager.getDecelerateInterpolator())
        // A null handle from startAnimation is treated like force: the end state is applied
        // immediately instead of being left unset.
        if (force || animationHandle == null) {
            forceExpand()
        }
    }

    fun collapse(force: Boolean) {
        collapsed = true
        if (this.onCollapseListener != null) {
            this.onCollapseListener!!.OnCollapseChanged(collapsed)
        }
        val animationHandle = if (force) {
            null
        } else parent.startAnimation(
            object : Animation {
                override fun getLoops() = 1

                override fun getDuration() = animationDuration

                // Collapse starts without delay, unlike expand, and uses an accelerate
                // interpolator instead of a decelerate one.
                override fun getStartDelay() = 0L

                override fun onStart(target: Entity) {
                    target.setFloatValue("k",
                                         1f)
                }

                override fun onAnimate(target: Entity,
                                       value: Float) {
                    // The output range is swapped relative to expand, so k runs from 1 down to 0
                    // as the animation progresses.
                    target.setFloatValue("k",
                                         Utilities.interpolate(value,
                                                               0.0f,
                                                               1.0f,
                                                               1.0f,
                                                               0.0f))
                }

                override fun onStop(target: Entity) {
                    target.setFloatValue("k",
                                          0f)
                }

                override fun onCancelled(target: Entity) {
                    // A cancelled collapse still lands on k = 0. This calls forceCollapse and
                    // makes the text box clickable.
                    target.setFloatValue("k",
                                          0f)
                }
            },
            entity,
            "animation_" + hashCode(),
            resourcesManager.getAccelerateInterpolator())
        if (force || animationHandle == null) {
            forceCollapse()
        }
    }

    /**
     * Receives the normalised text after every onKeyboardTextChanged call, including calls that
     * leave the text unchanged.
     */
    interface SearchTextChangeListener {
        fun onSearchTextChange(text: String)
    }

    /**
     * Called with the new collapsed value at the start of expand or collapse, before any animation
     * frame is applied.
     */
    interface OnCollapseListener {
        fun OnCollapseChanged(isCollapsed: Boolean)
    }
}
