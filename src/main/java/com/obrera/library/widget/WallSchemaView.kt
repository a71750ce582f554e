/*
 * Shows a fixed wall schema picture with inner and outer length labels. It converts centimeter
 * values into the chosen unit and renders the formatted strings from HTML.
 */
package com.obrera.library.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.obrera.library.R
import com.obrera.library.model.manager.MetricUnitManager
import com.obrera.library.model.metricunit.MetricUnit
import com.obrera.library.services.utility.StringUtils
import com.obrera.library.widget.drawable.Drawable

class WallSchemaView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val labels: Array<TextView>

    init {
        View.inflate(context, R.layout.view_wall_schema, this)

        findViewById<ImageView>(R.id.image).setImageDrawable(Drawable.vector(context, R.drawable.icon_wall_schema, null))

        // Index 0 is the top label and index 1 the bottom one, matching the private setLabels.
        labels = arrayOf(
                findViewById(R.id.label_top),
                findViewById(R.id.label_bottom)
        )
    }

    fun setLabels(top: Double, bottom: Double, unit: MetricUnit, manager: MetricUnitManager) {
        // bottom fills wall_length_outer and top fills wall_length_inner, each formatted with the
        // unit's size title and the value converted from centimeters.
        val bottomLabel = StringUtils.fromHtml(context.getString(R.string.wall_length_outer, unit.titleForSize, manager.fromCentimeters(bottom, unit)))
        val topLabel = StringUtils.fromHtml(context.getString(R.string.wall_length_inner, unit.titleForSize, manager.fromCentimeters(top, unit)))

        // The private overload takes the top label first.
        setLabels(topLabel, bottomLabel)
    }

    private fun setLabels(topLabel: CharSequence, bottomLabel: CharSequence) {
        labels[0].text = topLabel
        labels[1].text = bottomLabel
    }
}
