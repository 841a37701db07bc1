/*
 * Click handler for the varianti dialog view. It acts only when a view in the fragment's activity
 * holds focus and has a window token. It then takes focus off the note EditText and disables it,
 * and 200 ms later restores its enabled state, touch focus and cursor.
 */
package it.solravia.waiter.fragments

import android.os.Handler
import android.view.View
import android.widget.EditText

import it.solravia.waiter.R

internal class ProductsFragmentVariantiClickListener (
    private val fragment: ProductsFragment,
    private val varView: View
): View.OnClickListener {

    override fun onClick(v: View) {
        if (fragment.activity?.currentFocus != null) {
            val binder = fragment.activity?.currentFocus?.windowToken
            if (binder != null) {
                // Temporarily disable the note field so it drops focus, then re-enable it
                varView.findViewById<EditText>(R.id.dialog_varianti_note_txt)?.clearFocus()
                varView.findViewById<EditText>(R.id.dialog_varianti_note_txt)?.isEnabled = false
                varView.findViewById<EditText>(R.id.dialog_varianti_note_txt)?.isFocusableInTouchMode = false
                varView.findViewById<EditText>(R.id.dialog_varianti_note_txt)?.isCursorVisible = false

                // Handler() binds to the looper of the thread running onClick, which is the UI
                // thread for click events, so the restore also runs there.
                val handler = Handler()
                handler.postDelayed({
                    varView.findViewById<EditText>(R.id.dialog_varianti_note_txt)?.isEnabled = true
                    varView.findViewById<EditText>(R.id.dialog_varianti_note_txt)?.isFocusableInTouchMode = true
                    varView.findViewById<EditText>(R.id.dialog_varianti_note_txt)?.isCursorVisible = true
                }, 200)
            }
        }
    }
}
