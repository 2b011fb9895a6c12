/*
 * Builds the app's screens in code: shared colours, dp conversion, rounded backgrounds and
 * factories for labels, titles, cards, labelled fields and red buttons. Most factories return a
 * new view without attaching it, while title and field add their views to the given parent. shell
 * puts these together into each screen's frame. It sets the activity's content view and returns
 * the body, which the caller then fills.
 */
package com.jalsano.app

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object AppDesign {
    val RED = Color.rgb(200, 30, 40)
    val GREEN = Color.rgb(26, 135, 70)
    val INK = Color.rgb(28, 33, 38)
    val MUTED = Color.rgb(105, 112, 120)
    /**
     * Indexed by step - 1 in shell, so step must be 1 to 4 or the lookup throws.
     */
    private val STEPS = listOf("Datos del piloto", "Safety y permisos", "Elegir carrera", "Navegador")

    /**
     * Truncates instead of rounding: 18 dp at density 2.625 is 47.25, which gives 47 px.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    fun landscape(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun rounded(context: Context, colour: Int, radiusDp: Int) = GradientDrawable().apply {
        setColor(colour)
        cornerRadius = dp(context, radiusDp).toFloat()
    }

    fun text(context: Context, text: String, sizeSp: Float, colour: Int, bold: Boolean = false) = TextView(context).apply {
        this.text = text
        // A plain float here is read as sp, so the text follows the user's font size setting.
        textSize = sizeSp
        setTextColor(colour)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    fun title(context: Context, parent: LinearLayout, title: String, subtitle: String? = null) {
        parent.addView(text(context, title, 26f, INK, true))
        // Without a subtitle only the title is added, and the 4/12 dp spacing below it is lost
        // too.
        subtitle?.let { parent.addView(text(context, it, 14f, MUTED).apply { setPadding(0, dp(context, 4), 0, dp(context, 12)) }) }
    }

    fun card(context: Context) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(context, Color.WHITE, 12)
        val pad = dp(context, 18)
        setPadding(pad, pad, pad, pad)
    }

    /**
     * Adds the label and the field under it to parent, and returns the field.
     */
    fun field(context: Context, parent: LinearLayout, label: String, value: String, id: Int, inputType: Int): EditText {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the label spans the parent's width at
        // its own height.
        parent.addView(text(context, label, 13f, MUTED, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 12); bottomMargin = dp(context, 4) })
        val field = EditText(context).apply {
            // With an id, Android can save and restore the typed text when the activity is
            // recreated, so ids must differ within one screen.
            this.id = id
            this.inputType = inputType
            setText(value)
            setTextColor(INK)
            background = rounded(context, Color.rgb(249, 250, 251), 5)
            // Only horizontal padding is set, because the height comes from the fixed 48 dp layout
            // params when the field is added.
            setPadding(dp(context, 12), 0, dp(context, 12), 0)
        }
        parent.addView(field, LinearLayout.LayoutParams(-1, dp(context, 48)))
        return field
    }

    fun button(context: Context, text: String, onClick: () -> Unit) = Button(context).apply {
        this.text = text
        setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD
        background = rounded(context, RED, 8)
        setOnClickListener { onClick() }
    }

    /**
     * Sets the content view: the contour background behind a header with the step of four and,
     * when back is given, a back control, over a scrolling vertical body. Returns (root, body).
     */
    fun shell(activity: Activity, step: Int, back: (() -> Unit)? = null): Pair<View, LinearLayout> {
        val pad = dp(activity, 16)
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, pad, pad, dp(activity, 8))
        }
        back?.let { action ->
            header.addView(text(activity, "←  VOLVER", 14f, INK, true).apply {
                setPadding(0, 0, pad, 0)
                setOnClickListener { action() }
            })
        }
        // For step 4 this reads "PASO 4 DE 4 · NAVEGADOR".
        header.addView(text(activity, "PASO $step DE 4 · ${STEPS[step - 1].uppercase()}", 13f, RED, true))
        column.addView(header)
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, 0, pad, pad)
        }
        // Height 0 with weight 1 gives the scroll view all the height left under the header, so
        // only the body scrolls and the header stays in place.
        column.addView(ScrollView(activity).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        val root = FrameLayout(activity).apply {
            // Added first, so it is drawn beneath the column.
            addView(ContourBackground(activity))
            addView(column)
        }
        // Replaces whatever content the activity showed before.
        activity.setContentView(root)
        return root to body
    }
}
