// Stand-in for the CFAlertDialog library: a dialog built from title, message, a header view and one
// full-width button per action, shown centred (ALERT) or at the bottom of the screen (BOTTOM_SHEET).
package com.crowdfire.cfalertdialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class CFAlertDialog private constructor(builder: Builder) : Dialog(builder.context) {
    enum class CFAlertStyle { ALERT, BOTTOM_SHEET }
    enum class CFAlertActionStyle { POSITIVE, NEGATIVE }
    enum class CFAlertActionAlignment { JUSTIFIED }

    internal class Action(val text: String, val textColor: Int, val backgroundColor: Int, val listener: DialogInterface.OnClickListener)

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        builder.title?.let { content.addView(TextView(context).apply { text = it; gravity = builder.textGravity; textSize = 20f }) }
        builder.message?.let { content.addView(TextView(context).apply { text = it; gravity = builder.textGravity }) }
        /**
         * The header view comes after the title and message here. The library places it at the top
         * of the dialog, above them.
         */
        builder.headerView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            content.addView(it)
        }
        builder.actions.forEachIndexed { which, action ->
            content.addView(Button(context).apply {
                text = action.text
                // -1 keeps the theme's colour
                if (action.textColor != -1) setTextColor(action.textColor)
                if (action.backgroundColor != -1) setBackgroundColor(action.backgroundColor)
                setOnClickListener { action.listener.onClick(this@CFAlertDialog, which) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        setContentView(content)
        setOnDismissListener(builder.dismissListener)
        if (builder.style == CFAlertStyle.BOTTOM_SHEET) {
            window?.setGravity(Gravity.BOTTOM)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    class Builder(internal val context: Context) {
        internal var style = CFAlertStyle.ALERT
        internal var title: CharSequence? = null
        internal var message: CharSequence? = null
        internal var textGravity = Gravity.START
        internal var headerView: View? = null
        internal var dismissListener: DialogInterface.OnDismissListener? = null
        internal val actions = ArrayList<Action>()

        fun setDialogStyle(style: CFAlertStyle) = apply { this.style = style }
        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setMessage(message: CharSequence?) = apply { this.message = message }
        fun setTextGravity(gravity: Int) = apply { textGravity = gravity }
        fun setHeaderView(view: View) = apply { headerView = view }

        @Suppress("UNUSED_PARAMETER") // every button is full width, in the order added
        fun addButton(
            text: String, textColor: Int, backgroundColor: Int,
            style: CFAlertActionStyle, alignment: CFAlertActionAlignment,
            listener: DialogInterface.OnClickListener
        ) = apply { actions.add(Action(text, textColor, backgroundColor, listener)) }

        fun onDismissListener(listener: DialogInterface.OnDismissListener) = apply { dismissListener = listener }

        fun show(): CFAlertDialog = CFAlertDialog(this).also { it.show() }
    }
}
