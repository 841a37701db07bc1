// Stand-in for the WildScroll library: a RecyclerView with a fast-scroll bar on its right edge that
// lists the initials of the adapter's sections; touching one scrolls to its first row. release()
// drops the section index so it is built again from the adapter.
package com.appspell.wildscroll.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import com.appspell.wildscroll.adapter.SectionFastScroll

class WildScrollRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private val barWidth = 24 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
    }
    private var sections: List<Pair<String, Int>>? = null
    private var sectionsItemCount = -1

    fun release() {
        sections = null
        invalidate()
    }

    /** The initial of each section with its first position, built once per adapter content. */
    private fun sections(): List<Pair<String, Int>> {
        val adapter = adapter
        val count = adapter?.itemCount ?: 0
        if (sections == null || count != sectionsItemCount) {
            val list = ArrayList<Pair<String, Int>>()
            if (adapter is SectionFastScroll) {
                for (position in 0 until count) {
                    val initial = adapter.getSectionName(position).trim().take(1).uppercase()
                    if (initial.isNotEmpty() && list.none { it.first == initial }) list.add(initial to position)
                }
            }
            sections = list
            sectionsItemCount = count
        }
        return sections!!
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(adapter)
        release()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val sections = sections()
        if (sections.size < 2) return
        val step = height.toFloat() / sections.size
        sections.forEachIndexed { i, (initial, _) ->
            canvas.drawText(initial, width - barWidth / 2, step * i + (step + paint.textSize) / 2, paint)
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean =
        (e.x >= width - barWidth && sections().size > 1) || super.onInterceptTouchEvent(e)

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val sections = sections()
        if (e.x < width - barWidth || sections.size < 2) return super.onTouchEvent(e)
        val index = (e.y / height * sections.size).toInt().coerceIn(0, sections.size - 1)
        scrollToPosition(sections[index].second)
        return true
    }
}
