// Stand-in for the ShippedShield SDK's "Learn More" dialog: it shows the SDK's dialog_learn_more
// layout through its view binding, and the button closes it.
package com.mineno.shippedshield.widget

import android.app.Activity
import android.app.Dialog
import com.mineno.shippedshield.databinding.DialogLearnMoreBinding

class LearnMoreDialog private constructor(activity: Activity) : Dialog(activity) {
    init {
        val binding = DialogLearnMoreBinding.inflate(activity.layoutInflater)
        setContentView(binding.root)
        binding.shippedActionNext.setOnClickListener { dismiss() }
    }

    companion object {
        fun show(activity: Activity): Dialog = LearnMoreDialog(activity).also { it.show() }
    }
}
