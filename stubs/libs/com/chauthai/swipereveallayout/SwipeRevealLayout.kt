// Stand-in for the SwipeRevealLayout library: two children, the secondary one behind and the main
// one in front; open() slides the main child aside by the secondary one's width to reveal it.
package com.chauthai.swipereveallayout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class SwipeRevealLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var opened = false
    private var dragLocked = false

    // The app reads and writes these both as Java-style accessors and as properties.
    val isOpened: Boolean @JvmName("opened") get() = opened
    fun isOpened() = opened
    val isDragLocked: Boolean @JvmName("dragLocked") get() = dragLocked
    fun isDragLocked() = dragLocked
    var isLockDrag: Boolean
        get() = dragLocked
        @JvmName("lockDrag") set(value) { dragLocked = value }
    /**
     * Locking only stores the flag. This class has no touch handling, so a swipe never opens it,
     * unlike the library, where a swipe reveals the secondary view unless drag is locked.
     */
    fun setLockDrag(lock: Boolean) { dragLocked = lock }

    fun open(animate: Boolean) {
        opened = true
        slide(animate)
    }

    fun close(animate: Boolean) {
        opened = false
        slide(animate)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) slide(false)
    }

    private fun slide(animate: Boolean) {
        if (childCount < 2) return
        val secondary = getChildAt(0)
        val main = getChildAt(childCount - 1)
        // A secondary view laid out on the right is revealed by moving the main one left.
        val offset = when {
            !opened -> 0f
            secondary.left > main.left -> -secondary.width.toFloat()
            else -> secondary.width.toFloat()
        }
        main.animate().cancel()
        if (animate) main.animate().translationX(offset).setDuration(200).start() else main.translationX = offset
    }
}
