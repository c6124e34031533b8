/*
 * Hides the soft keyboard whenever the user touches any view in a tree other than a text field.
 * setupTouchToHideKeyboard walks the tree recursively and gives each non-EditText view a touch
 * listener that calls hideKeyboard for the touched view's window.
 */
package app.common

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardHelper {

    fun hideKeyboard(context: Context, view: View) {
        hideSoftInput(context, view)
    }

    private fun hideSoftInput(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Only views present at call time are covered; because a View holds one OnTouchListener, any
     * listener already set on a covered view is replaced.
     */
    @JvmStatic
    @SuppressLint("ClickableViewAccessibility")
    fun setupTouchToHideKeyboard(view: View) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            view.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    hideKeyboard(view.context, v)
                    // Returning false leaves the event unconsumed, so the view's own click and
                    // scroll handling still runs.
                    return false
                }
            })
        }
        //If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {

            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)

                setupTouchToHideKeyboard(innerView)
            }
        }
    }
}
