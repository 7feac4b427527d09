/*
 * Base for item views in a video grid; subclasses fill them through bind and clear them through
 * unbind. show and hide slide an item along x while fading it, with a start delay staggered by row
 * and column so items move one after another. direction picks the side and, when negative, mirrors
 * the column order. When the parent starts no animation, both methods jump straight to their end
 * state. A finished or skipped hide ends with unbind and the item hidden.
 */
package `in`.bravebex.remote.fragments

import android.view.LayoutInflater

import com.bravebex.common.controls.Entity
import com.bravebex.common.controls.FrameLayout
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager
import com.bravebex.common.framework.Utilities
import com.bravebex.common.framework.animation.Animation

abstract class AbstractVideoItemFragment<in ItemDescription> : FrameLayout {
    var inflater: LayoutInflater? = null

    constructor(sceneManager: SceneManager, resourcesManager: ResourcesManager,
                soundManager: SoundManager) : super(sceneManager, resourcesManager, soundManager)

    abstract fun bind(itemDescription: ItemDescription, index: Int)

    abstract fun unbind()

    fun hide(target_x: Float, target_y: Float, row: Int, column: Int, index: Int, direction: Int, columns: Int) {
        // Exit point: with target_x 0, direction 1 sends the item to x = -3 and direction -1 sends
        // it to x = 3.
        val fx = target_x + direction * HIDE_ANIMATION_END_X
        if (parent.startAnimation(object : Animation {
                    override fun getLoops(): Int {
                        return 1
                    }

                    override fun getDuration(): Long {
                        return HIDE_ANIMATION_TIME
                    }

                    override fun getStartDelay(): Long {
                        // Negative direction counts columns from the right: row 1, column 0 of 4
                        // gives 50 + 3*25 = 125, against 50 for a positive direction.
                        return if (direction < 0)
                            row * ANIMATION_ROW_SHIFT + (columns - column - 1) * ANIMATION_COLUMN_SHIFT
                        else
                            row * ANIMATION_ROW_SHIFT + column * ANIMATION_COLUMN_SHIFT
                    }

                    override fun onStart(target: Entity) {
                        target.setX(target_x)
                        target.alpha = 1f
                    }

                    override fun onAnimate(target: Entity, value: Float) {
                        target.alpha = Utilities.interpolate(value, 0f, 1f, 1f, 0f)
                        target.setX(Utilities.interpolate(value, 0f, 1f, target_x, fx))
                    }

                    // Unbinds only once the fade is done; onCancelled does nothing, so a cancelled
                    // hide leaves the item bound and visible.
                    override fun onStop(target: Entity) {
                        unbind()
                        this@AbstractVideoItemFragment.isVisible = false
                    }

                    override fun onCancelled(target: Entity) {

                    }
                }, this, "appitem_" + index + "_" + hashCode(), null) == null) {
            // A null result means no animation was started, so the end state is applied at once.
            alpha = 0f
            setX(fx)
            unbind()
            this@AbstractVideoItemFragment.isVisible = false
        }
    }

    fun show(target_x: Float, target_y: Float, row: Int, column: Int, index: Int, direction: Int, columns: Int) {
        // Direction 1 starts at target_x + 3 and moves left, the same way hide moves, so new items
        // follow the old ones across.
        val fx = target_x + direction * SHOW_ANIMATION_START_X
        alpha = 0f
        setPosition(fx, target_y, 0f)
        // Made visible before the animation starts, with alpha 0 so it does not appear at full
        // opacity.
        this@AbstractVideoItemFragment.isVisible = true
        if (parent.startAnimation(object : Animation {
                    override fun getLoops(): Int {
                        return 1
                    }

                    override fun getDuration(): Long {
                        return SHOW_ANIMATION_TIME
                    }

                    override fun getStartDelay(): Long {
                        return if (direction < 0)
                            // The extra 250 lets hides finish first: a hide at row 0, column 0
                            // runs from 0 to 200, and the matching show starts at 250.
                            SHOW_ANIMATION_DELAY + row * ANIMATION_ROW_SHIFT + (columns - column - 1) * ANIMATION_COLUMN_SHIFT
                        else
                            SHOW_ANIMATION_DELAY + row * ANIMATION_ROW_SHIFT + column * ANIMATION_COLUMN_SHIFT
                    }

                    override fun onStart(target: Entity) {
                        target.setX(fx)
                    }

                    override fun onAnimate(target: Entity, value: Float) {
                        target.alpha = Utilities.interpolate(value, 0f, 1f, 0f, 1f)
                        target.setX(Utilities.interpolate(value, 0f, 1f, fx, target_x))
                    }

                    override fun onStop(target: Entity) {}
                    override fun onCancelled(target: Entity) {}
                }, this, "appitem_" + index + "_" + hashCode(), null) == null) {
            alpha = 1f
            setX(target_x)
        }
    }

    companion object {

        /**
         * The x offsets are multiplied by direction; the other values set the durations and
         * staggered start delays.
         */
        protected val SHOW_ANIMATION_START_X = 3f
        protected val HIDE_ANIMATION_END_X = -3f

        protected val HIDE_ANIMATION_TIME: Long = 200
        protected val SHOW_ANIMATION_TIME: Long = 200
        protected val SHOW_ANIMATION_DELAY: Long = 250
        protected val ANIMATION_ROW_SHIFT: Long = 50
        protected val ANIMATION_COLUMN_SHIFT: Long = 25
    }
}
