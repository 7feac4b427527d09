/*
 * Animates page-menu item controls in and out as a fade plus a horizontal slide, staggered by each
 * item's row and column in the grid. Both methods split the item index into a row and column using
 * columns, then start a one-loop animation through the parent with a key built from the index and
 * the holder. showControl slides an item in from one side toward its target x, and hideControl
 * slides it out to the opposite side and unbinds it when the animation stops. When the parent
 * starts no animation, both jump straight to their final state.
 */
package com.bravebex.common.controls.menus

import com.bravebex.common.controls.Control
import com.bravebex.common.controls.Entity
import com.bravebex.common.framework.ParentProvider
import com.bravebex.common.framework.Utilities

abstract class AnimationPageMenuAdapter<ItemFragment : Control>(val parent: ParentProvider) : AbstractPageMenuControl.AbstractPageMenuAdapter<ItemFragment> {

    override fun showControl(holder: ItemFragment?, index: Int, target_x: Float, target_y: Float, direction: Int) {
        val itemsInHorizontalRow = columns
        // For example, with 4 columns index 6 gives row 1 and column 2.
        val i = index / itemsInHorizontalRow
        val j = index % itemsInHorizontalRow

        // The sign of direction picks the entry side; with direction 1 the item starts 3 units to
        // the right of its target.
        val sx = target_x + direction * SHOW_ANIMATION_START_X

        // Hidden and offset before the animation starts, so the item stays invisible during the
        // start delay.
        holder?.alpha = 0f
        holder?.setPosition(sx, target_y, 0f)

        val animation = parent.startAnimation(object : com.bravebex.common.framework.animation.Animation {
            override fun getLoops(): Int {
                return 1
            }

            override fun getDuration(): Long {
                return SHOW_ANIMATION_TIME
            }

            // Staggered by row and column; columns run in reverse when moving backwards
            override fun getStartDelay(): Long {
                // Worked case with 4 columns and index 6: forwards gives 250 + 1*50 + 2*25 = 350,
                // backwards gives 250 + 50 + (4-2-1)*25 = 325.
                return if (direction < 0) SHOW_ANIMATION_DELAY + i *
                        ANIMATION_ROW_SHIFT + (columns - j - 1) *
                        ANIMATION_COLUMN_SHIFT
                else SHOW_ANIMATION_DELAY + i *
                        ANIMATION_ROW_SHIFT + j *
                        ANIMATION_COLUMN_SHIFT
            }

            override fun onStart(target: Entity) {
                target.x = sx
            }

            override fun onAnimate(target: Entity, value: Float) {
                target.alpha = Utilities.interpolate(value, 0f, 1f, 0f, 1f)
                target.x = Utilities.interpolate(value, 0f, 1f, sx, target_x)
            }

            override fun onStop(target: Entity) {}

            override fun onCancelled(target: Entity) {

            }
        }, holder, "appitem_" + index + "_" + holder?.hashCode(), null)

        // A null result means nothing will animate, so the item is snapped to its visible end
        // state instead of staying transparent and offset.
        if (animation == null) {
            holder?.alpha = 1f
            holder?.x = target_x
        }
    }

    override fun hideControl(holder: ItemFragment?, index: Int, target_x: Float, target_y: Float, direction: Int) {
        val itemsInHorizontalRow = columns
        val i = index / itemsInHorizontalRow
        val j = index % itemsInHorizontalRow

        val sx = target_x
        // The exit offset has the opposite sign to the entry offset, so with direction 1 old items
        // leave to the left while new ones enter from the right.
        val fx = target_x + direction * HIDE_ANIMATION_END_X

        val animation = parent.startAnimation(object : com.bravebex.common.framework.animation.Animation {
            override fun getLoops(): Int {
                return 1
            }

            override fun getDuration(): Long {
                return HIDE_ANIMATION_TIME
            }

            override fun getStartDelay(): Long {
                // Same stagger as showing but without the base delay, so hiding starts first; with
                // 4 columns and index 6 forwards the delay is 100.
                return if (direction < 0) i *
                        ANIMATION_ROW_SHIFT + (columns - j - 1) *
                        ANIMATION_COLUMN_SHIFT
                else i *
                        ANIMATION_ROW_SHIFT + j *
                        ANIMATION_COLUMN_SHIFT
            }

            override fun onStart(target: Entity) {
                target.x = sx
                target.alpha = 1f
            }

            override fun onAnimate(target: Entity, value: Float) {
                target.alpha = Utilities.interpolate(value, 0f, 1f, 1f, 0f)
                target.x = Utilities.interpolate(value, 0f, 1f, sx, fx)
            }

            override fun onStop(target: Entity) {
                // Unbinding waits for the end of the slide so the control stays visible while it
                // leaves; onCancelled does not unbind.
                unbindControl(holder)
            }

            override fun onCancelled(target: Entity) {

            }
        }, holder, "appitem_" + index + "_" + holder?.hashCode(), null)

        if (animation == null) {
            holder?.alpha = 0f
            holder?.x = fx

            // With no animation the item is unbound at once, after being placed at its hidden end
            // state.
            unbindControl(holder)
        }

    }

    companion object {
        /**
         * Offsets are multiplied by direction, so show enters from the +3 side and hide exits
         * toward the -3 side.
         */
        protected val SHOW_ANIMATION_START_X = 3f
        protected val HIDE_ANIMATION_END_X = -3f
        protected val HIDE_ANIMATION_TIME = 200L
        protected val SHOW_ANIMATION_TIME = 200L
        protected val SHOW_ANIMATION_DELAY = 250L
        protected val ANIMATION_ROW_SHIFT = 50L
        protected val ANIMATION_COLUMN_SHIFT = 25L
    }
}
