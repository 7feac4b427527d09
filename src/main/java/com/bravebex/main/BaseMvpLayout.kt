/*
 * Provides a FrameLayout base that owns one presenter, built lazily by the subclass, and forwards
 * its window lifecycle to it. After inflation the presenter receives the context and view. Attach,
 * visibility changes and detach are then relayed, with subscription-related presenter calls
 * ordered around the layout's own hooks. Saved state is a single Bundle that nests the subclass's
 * values, the FrameLayout's state and the presenter's state.
 */
package com.bravebex.main

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.FrameLayout

import io.michaelrocks.lightsaber.Injector

abstract class BaseMvpLayout<out K : BaseMvpView, out T : BaseMvpLayoutPresenter<K>> :
    FrameLayout {

    /**
     * Built on first access, normally in onFinishInflate, so createPresenter runs once per layout
     * instance.
     */
    protected val presenter: T by lazy {
        createPresenter()
    }

    /**
     * Resolved once while the layout is being constructed, so the context passed to the
     * constructor must already lead to a BaseActivity.
     */
    protected val appInjector: Injector = baseActivity.appInjector

    protected abstract fun createPresenter(): T

    protected abstract val baseView: K

    /**
     * Unwraps at most one ContextWrapper level before casting to BaseActivity.
     */
    protected val baseActivity: BaseActivity
        get() {
            // The context may be a wrapper around the activity
            return context as? BaseActivity
                ?: (context as ContextWrapper).baseContext as BaseActivity
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Hands the presenter its context and view once the child views exist.
        presenter.addView(context, baseView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        presenter.onAttachedToWindow()
    }

    open fun onVisibleToWindow() {

    }

    open fun onInvisibleToWindow() {

    }

    open fun onGoneToWindow() {

    }

    final override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // The layout hook runs before the presenter subscribes when shown, but after it
        // unsubscribes when hidden or gone.
        when (visibility) {
            VISIBLE -> {
                onVisibleToWindow()
                presenter.onVisibleToWindow()
            }
            INVISIBLE -> {
                presenter.onInvisibleToWindow()
                onInvisibleToWindow()
            }
            GONE -> {
                presenter.onGoneToWindow()
                onGoneToWindow()
            }
        }
    }

    /**
     * The subclass writes first. The super and presenter states then go under the reserved
     * "__superState" and "__presenterState" keys, which subclasses must not reuse.
     */
    final override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        // Dispatches to the open Bundle overload below.
        onSaveInstanceState(bundle)
        val superState = super.onSaveInstanceState()
        if (superState != null) {
            bundle.putParcelable("__superState", superState)
        }
        val presenterState = presenter.onSaveInstanceState()
        if (presenterState != null) {
            bundle.putParcelable("__presenterState", presenterState)
        }

        return bundle
    }

    open fun onSaveInstanceState(state: Bundle) {}

    /**
     * The subclass hook sees the whole bundle. The presenter gets its nested bundle, or null if
     * none was saved. Anything that is not a Bundle passes straight to FrameLayout.
     */
    final override fun onRestoreInstanceState(state: Parcelable?) {
        if (state != null && state is Bundle) {
            onRestoreInstanceState(state)
            presenter.onRestoreInstanceState(state.getBundle("__presenterState"))
            super.onRestoreInstanceState(state.getParcelable("__superState"))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    open fun onRestoreInstanceState(state: Bundle) {}

    override fun onDetachedFromWindow() {
        // The presenter is told before the view finishes detaching.
        presenter.onDetachedFromWindow()
        super.onDetachedFromWindow()
    }

    /**
     * Accessing the presenter here creates it if it does not exist yet.
     */
    fun setHandlerTag(handlerTag: Int) {
        presenter.handlerTag = handlerTag
    }
}
