/*
 * Shows a bottom sheet with one button for each option of the TomoMenu passed under the "menu"
 * argument. The parent fragment must implement TomoMenuListener. A tap reports the chosen option
 * and dismisses the sheet, and cancelling the sheet reports onSheetMenuCanceled.
 */
package com.obtetix

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class SheetMenuFragment : BottomSheetDialogFragment() {
    var listener: TomoMenuListener? = null

    /**
     * A parent that does not implement TomoMenuListener causes a ClassCastException whose message
     * names that fragment.
     */
    fun onAttachToParentFragment(fragment: Fragment?) {
        try {
            listener = fragment as TomoMenuListener
        } catch (e: ClassCastException) {
            throw ClassCastException(fragment.toString() + " must implement TomoMenuListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.empty_bottom_sheet, container, false)
        // The listener is set before the option buttons are built, so their click handlers can
        // reach it.
        onAttachToParentFragment(parentFragment)
        arguments?.let { args ->
            args.getParcelable<TomoMenu?>("menu")?.let { menu ->
                updateItems(rootView, menu)
            }
        }
        return rootView
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onSheetMenuCanceled()
    }

    fun updateItems(sheetMenu: View, menu: TomoMenu) {
        val menuOptionContainerLinearLayout = sheetMenu.findViewById<LinearLayout>(R.id.bottom_sheet_linear_layout)
        menuOptionContainerLinearLayout?.let { linearLayout ->
            linearLayout.removeAllViews()
            // Each option is itself a TomoMenu and gets one button showing its title.
            menu.options.forEach { option -> linearLayout.addView(inflateOption(option, linearLayout)) }
        }
    }

    private fun inflateOption(item: TomoMenu, parent: ViewGroup): View {
        val view = layoutInflater.inflate(R.layout.sheet_menu_option, parent, false)
        val button = view.findViewById<Button>(R.id.menu_option_button)
        button.setText(item.title)
        button.setOnClickListener {
            // The listener is told about the choice before the sheet is dismissed.
            listener?.onSheetMenuOptionSelected(item)
            dismiss()
        }
        return view
    }

}
