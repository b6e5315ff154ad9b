// Stand-in for the android-simple-tooltip library (not served): a popup window beside an anchor view
// that shows an inflated content layout, with the library's builder options.
package io.github.douglasjunior.androidSimpleTooltip

import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.annotation.LayoutRes

class SimpleTooltip private constructor(builder: Builder) {
    private val anchorView: View = builder.anchorView ?: throw IllegalArgumentException("Anchor view not specified.")
    private val gravity = builder.gravity
    private val contentView: View = LayoutInflater.from(builder.context).inflate(builder.contentLayout, null, false)
    private val popup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, builder.modal)

    init {
        val padding = builder.padding.toInt()
        contentView.setPadding(padding, padding, padding, padding)
        popup.setBackgroundDrawable(ColorDrawable(builder.arrowColor))
        popup.isOutsideTouchable = builder.dismissOnOutsideTouch
        if (builder.dismissOnInsideTouch) {
            contentView.setOnClickListener { dismiss() }
        }
        if (!builder.animated) popup.animationStyle = 0
    }

    fun <T : View> findViewById(id: Int): T? = contentView.findViewById(id)

    val isShowing: Boolean get() = popup.isShowing

    fun show() {
        anchorView.post {
            if (anchorView.windowToken == null) return@post
            val anchor = SimpleTooltipUtils.calculeRectInWindow(anchorView)
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val x = (anchor.centerX() - contentView.measuredWidth / 2f).toInt()
            val y = when (gravity) {
                Gravity.TOP -> (anchor.top - contentView.measuredHeight).toInt()
                else -> anchor.bottom.toInt()
            }
            popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y)
        }
    }

    fun dismiss() {
        popup.dismiss()
    }

    class Builder(internal val context: Context) {
        internal var anchorView: View? = null
        internal var gravity = Gravity.BOTTOM
        internal var contentLayout = 0
        internal var arrowColor = 0
        internal var arrowHeight = 0f
        internal var padding = 0f
        internal var animated = false
        internal var transparentOverlay = true
        internal var dismissOnOutsideTouch = true
        internal var dismissOnInsideTouch = true
        internal var modal = false

        fun anchorView(view: View) = apply { anchorView = view }
        fun gravity(gravity: Int) = apply { this.gravity = gravity }
        fun contentView(@LayoutRes layout: Int) = apply { contentLayout = layout }
        fun arrowColor(color: Int) = apply { arrowColor = color }
        fun arrowHeight(height: Float) = apply { arrowHeight = height }
        fun padding(padding: Float) = apply { this.padding = padding }
        fun animated(animated: Boolean) = apply { this.animated = animated }
        fun transparentOverlay(transparent: Boolean) = apply { transparentOverlay = transparent }
        fun dismissOnOutsideTouch(dismiss: Boolean) = apply { dismissOnOutsideTouch = dismiss }
        fun dismissOnInsideTouch(dismiss: Boolean) = apply { dismissOnInsideTouch = dismiss }
        fun modal(modal: Boolean) = apply { this.modal = modal }
        fun build() = SimpleTooltip(this)
    }
}

object SimpleTooltipUtils {
    @JvmStatic
    fun calculeRectInWindow(view: View): RectF {
        val location = IntArray(2)
        view.getLocationInWindow(location)
        return RectF(location[0].toFloat(), location[1].toFloat(),
            (location[0] + view.measuredWidth).toFloat(), (location[1] + view.measuredHeight).toFloat())
    }
}
