// Stand-in for a colour grid dialog (the served one needs the old support library): a swatch a colour
// from the "colors" argument, the "selected_color" one marked; a tap hands the colour to the listener l.
package b.o.a

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.GridLayout
import androidx.fragment.app.DialogFragment

class f_2 : DialogFragment() {

    interface OnColorSelectedListener {
        fun onColorSelected(color: Int)
    }

    var l: OnColorSelectedListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val selected = args.getInt("selected_color")
        val size = (48 * resources.displayMetrics.density).toInt()
        val grid = GridLayout(requireContext()).apply { columnCount = 4 }
        args.getIntArray("colors")?.forEach { color ->
            grid.addView(View(requireContext()).apply {
                setBackgroundColor(color)
                alpha = if (color == selected) 1f else 0.5f
                setOnClickListener {
                    l?.onColorSelected(color)
                    if (args.getBoolean("should_dismiss_on_color_selected")) dismiss()
                }
            }, GridLayout.LayoutParams().apply { width = size; height = size; setMargins(8, 8, 8, 8) })
        }
        return AlertDialog.Builder(requireContext()).setView(grid)
            .setNegativeButton(args.getCharSequence("negative_button_text")) { _, _ -> }
            .create()
    }
}
