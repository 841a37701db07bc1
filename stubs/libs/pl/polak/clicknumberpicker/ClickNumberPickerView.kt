// Stand-in for the ClickNumberPicker library: a minus button, the value and a plus button; the value
// steps by one and never goes below 1.
package pl.polak.clicknumberpicker

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class ClickNumberPickerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Fixed minimum 1, step 1, no maximum; the library reads minimum, maximum and step from XML
     * attributes.
     */
    private val minValue = 1f
    private val label = TextView(context).apply { gravity = Gravity.CENTER; minEms = 2 }

    var value = minValue
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(Button(context).apply { text = "-"; setOnClickListener { setPickerValue(value - 1) } })
        addView(label)
        addView(Button(context).apply { text = "+"; setOnClickListener { setPickerValue(value + 1) } })
        setPickerValue(minValue)
    }

    fun setPickerValue(value: Float) {
        this.value = maxOf(minValue, value)
        label.text = if (this.value % 1f == 0f) this.value.toInt().toString() else this.value.toString()
    }
}
