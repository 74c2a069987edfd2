// The user's side of the Robolectric host: reads the visible text of the activity and any dialogs
// on top of it, taps views by their text or content description, types into fields found by hint
// or label, and writes what the screen shows to a PNG.
package dev.galsanix.stubs

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog
import java.io.File

class Screen(private val activity: Activity) {
    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** Roots from the top: showing dialogs first, then the activity's window. */
    private fun roots(): List<View> = dialogs().reversed().mapNotNull { it.window?.decorView } + activity.window.decorView

    private fun shown(root: View): List<View> = buildList {
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            add(view)
            if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
        }
        walk(root)
    }

    /** Every visible text, one a line, top window first. */
    fun visibleText(): String = roots().joinToString("\n--- window ---\n") { root ->
        shown(root).mapNotNull { view ->
            when (view) {
                is EditText -> "[${view.hint ?: ""}] ${view.text}".takeIf { view.text.isNotEmpty() || view.hint != null }
                is CompoundButton -> "${view.text} [${if (view.isChecked) "on" else "off"}]"
                is TextView -> view.text.toString().takeIf { it.isNotBlank() }
                else -> null
            }?.let { text -> if (!view.isEnabled) "$text (disabled)" else text }
        }.joinToString("\n")
    }

    fun tap(label: String) {
        val target = roots().asSequence().flatMap { shown(it) }.firstOrNull { view ->
            (view is TextView && view.text.toString() == label) || view.contentDescription?.toString() == label
        } ?: error("Nothing on screen shows \"$label\"")
        var view: View = target
        while (true) {
            val parent = view.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(view)
                parent.performItemClick(view, position, parent.getItemIdAtPosition(position))
                return
            }
            if (view.isClickable || parent !is View) break
            view = parent
        }
        check(view.isEnabled) { "\"$label\" is disabled" }
        view.performClick()
    }

    fun type(field: String, text: String) {
        val views = roots().flatMap { shown(it) }
        val input = views.filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == field }
            ?: views.withIndex().firstOrNull { (_, view) -> view is TextView && view !is EditText && view.text.toString() == field }
                ?.let { (index, _) -> views.drop(index + 1).filterIsInstance<EditText>().firstOrNull() }
            ?: error("No field has the hint or label \"$field\"")
        input.setText(text)
    }

    /** Cancels the dialog on top, as the back key does; false when none is showing. */
    fun back(): Boolean = dialogs().lastOrNull()?.also { it.cancel() } != null

    fun screenshot(file: File) {
        val root = dialogs().lastOrNull()?.window?.decorView ?: activity.window.decorView
        val bitmap = Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        activity.window.decorView.draw(canvas)
        if (root !== activity.window.decorView) {
            canvas.drawARGB(128, 0, 0, 0)
            val location = IntArray(2).also(root::getLocationOnScreen)
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            root.draw(canvas)
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
