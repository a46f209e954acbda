/*
 * Builds a styled bottom sheet in a Dialog through a fluent API: each builder method appends views
 * to the shared vertical `body` in call order and returns the same Sheet, so call order is screen
 * order. `row` and `benefit` add into a cached glass card obtained from `cardBox`, and `button` or
 * `newCard` clears that cache so later rows start a new card. `show` must come last: it wraps
 * `body` in a ScrollView inside a rounded frame, sizes and positions the window, then shows it.
 * Click handlers on buttons, tiles, footers and most rows call `dismiss` before running the
 * caller's action.
 */
package com.calmelix.app

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Styled bottom-sheet builder. Builds the content card imperatively and shows it in a Dialog that
 * slides up from the bottom. Accent colours follow the incognito and islamic preferences.
 */
class Sheet(private val act: Activity) {

    /**
     * Data for one grid cell: `active` picks the filled gradient background and lighter label in
     * `grid`, and `onClick` runs after the sheet is dismissed.
     */
    class Tile(val icon: String, val label: String, val active: Boolean = false, val onClick: () -> Unit)

    private val density = act.resources.displayMetrics.density
    /**
     * Converts dp to pixels by multiplying by display density and truncating; for example, 18dp at
     * density 2.75 is 49.5, which becomes 49px.
     */
    private fun dp(v: Float) = (v * density).toInt()

    /**
     * Created with the sheet but only given content in `show`, so `dismiss` may run on a dialog
     * that was never shown.
     */
    private val dialog = Dialog(act)
    /**
     * Every builder method appends here, so the order of calls is the order of views from top to
     * bottom; the extra bottom padding leaves space under the last item.
     */
    private val body = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18f), dp(10f), dp(18f), dp(22f))
    }

    /**
     * Incognito is checked before islamic, so when both are set the accent is the grey value.
     */
    val accent: Int    = Color.parseColor(if (Prefs.b("incognito")) "#A1A1AA" else if (Prefs.islamic()) "#34D399" else "#38BDF8")
    /**
     * Second stop used by gradients; the islamic and default branches swap the same two colours
     * between `accent` and `accent2`.
     */
    val accent2: Int   = Color.parseColor(if (Prefs.b("incognito")) "#71717A" else if (Prefs.islamic()) "#38BDF8" else "#34D399")

    // Current card that consecutive rows are added into; reset by button() and newCard().
    private var card: LinearLayout? = null

    /**
     * Runs before any builder call, so the drag handle is always the first child of `body`.
     */
    init {
        // drag handle
        body.addView(View(act).apply {
            // A 3dp radius on a 5dp-tall bar rounds both ends into a pill shape.
            background = GradientDrawable().apply { cornerRadius = dp(3f).toFloat(); setColor(Color.parseColor("#3F3F46")) }
        }, LinearLayout.LayoutParams(dp(40f), dp(5f)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(12f) })
    }

    /**
     * Lays out the logo, a title column and an optional chip in one row; the column has width 0
     * and weight 1, so it takes whatever width the logo and chip leave.
     */
    fun header(title: String, sub: String, chip: String? = null): Sheet {
        val wrap = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        wrap.addView(logo(42f), LinearLayout.LayoutParams(dp(42f), dp(42f)))
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, 0, 0) }
        col.addView(TextView(act).apply {
            text = title; textSize = 22f
            typeface = Typeface.create("serif", Typeface.BOLD); setTextColor(Color.WHITE)
            // The shader is set in `post` so `width` reflects the laid-out text;
            // `coerceAtLeast(1f)` keeps the gradient end x above 0 if width is still 0.
            post { paint.shader = LinearGradient(0f, 0f, width.toFloat().coerceAtLeast(1f), 0f, Color.WHITE, accent, Shader.TileMode.CLAMP); invalidate() }
        })
        col.addView(TextView(act).apply { text = sub; textSize = 12f; setTextColor(Color.parseColor("#A1A1AA")) })
        wrap.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (chip != null) wrap.addView(TextView(act).apply {
            text = chip; textSize = 11f; setTextColor(accent)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(10f), dp(5f), dp(10f), dp(5f))
            background = GradientDrawable().apply {
                cornerRadius = dp(20f).toFloat()
                // Fill and stroke reuse the accent RGB with alpha 40 and 110 out of 255, giving a
                // faint tint with a stronger outline.
                setColor(Color.argb(40, Color.red(accent), Color.green(accent), Color.blue(accent)))
                setStroke(dp(1f), Color.argb(110, Color.red(accent), Color.green(accent), Color.blue(accent)))
            }
        })
        body.addView(wrap, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(16f) })
        return this
    }

    /** Rounded app-icon badge with a shadow. */
    private fun logo(size: Float): ImageView {
        return ImageView(act).apply {
            setImageResource(R.mipmap.ic_launcher)
            scaleType = ImageView.ScaleType.CENTER_CROP
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) {
                    // Uses the view's current width and height, so the clip follows the layout
                    // params the caller gives; `size` only sets the radius, e.g. 42 gives 12.6dp,
                    // truncated by `dp`.
                    o.setRoundRect(0, 0, v.width, v.height, dp(size * 0.30f).toFloat())
                }
            }
            // Clips the image to the rounded outline, and the elevation draws its shadow from that
            // same outline.
            clipToOutline = true
            elevation = dp(6f).toFloat()
        }
    }

    /** Big centered hero: logo, tag, gradient title and a line of text. */
    fun hero(tag: String, title: String, line: String): Sheet {
        val wrap = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, dp(4f), 0, dp(14f)) }
        wrap.addView(logo(76f), LinearLayout.LayoutParams(dp(76f), dp(76f)))
        wrap.addView(TextView(act).apply {
            // The tag is always shown uppercase with wide letter spacing, whatever case the caller
            // passes.
            text = tag.uppercase(); textSize = 10.5f; letterSpacing = 0.30f
            setTextColor(accent); setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
            setPadding(0, dp(14f), 0, 0)
        })
        wrap.addView(TextView(act).apply {
            text = title; textSize = 34f
            typeface = Typeface.create("serif", Typeface.BOLD); setTextColor(Color.WHITE); gravity = Gravity.CENTER
            // Three colours with null positions are spread evenly across the measured title width.
            post { paint.shader = LinearGradient(0f, 0f, width.toFloat().coerceAtLeast(1f), 0f,
                intArrayOf(Color.parseColor("#E0F7FF"), accent, accent2), null, Shader.TileMode.CLAMP); invalidate() }
        })
        wrap.addView(TextView(act).apply { text = line; textSize = 15f; setTextColor(Color.parseColor("#C7D2DE")); gravity = Gravity.CENTER
            setPadding(dp(10f), dp(4f), dp(10f), 0) })
        body.addView(wrap, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return this
    }

    /** A benefit row: gradient icon tile + title + description + tick. */
    fun benefit(icon: String, title: String, sub: String): Sheet {
        // Benefits share the current card with `row`, so both kinds can be mixed in one card.
        val rowsCard = cardBox()
        // A divider goes only between rows, never above the first; its 66dp left inset equals 14dp
        // row padding plus the 40dp icon plus 12dp text padding, so it starts under the text.
        if (rowsCard.childCount > 0) rowsCard.addView(View(act).apply { setBackgroundColor(Color.parseColor("#1A2532")) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { leftMargin = dp(66f) })
        val rowV = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14f), dp(12f), dp(14f), dp(12f)) }
        rowV.addView(TextView(act).apply { text = icon; textSize = 18f; gravity = Gravity.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.argb(60, Color.red(accent), Color.green(accent), Color.blue(accent)),
                           Color.argb(25, Color.red(accent2), Color.green(accent2), Color.blue(accent2)))).apply { cornerRadius = dp(12f).toFloat() }
        }, LinearLayout.LayoutParams(dp(40f), dp(40f)))
        val t = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, 0, 0) }
        t.addView(TextView(act).apply { text = title; textSize = 15f; setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD) })
        t.addView(TextView(act).apply { text = sub; textSize = 12.5f; setTextColor(Color.parseColor("#8B98A9")) })
        rowV.addView(t, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The tick is always drawn and the row has no click handler, so benefit rows are display
        // only.
        rowV.addView(TextView(act).apply { text = "✓"; textSize = 16f; setTextColor(accent2)
            setTypeface(typeface, Typeface.BOLD) })
        rowsCard.addView(rowV, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return this
    }

    /** Full-width CTA. primary = accent gradient; otherwise subtle glass. Closes the sheet then runs [onClick]. */
    fun button(text: String, primary: Boolean, onClick: () -> Unit): Sheet {
        // Clearing the cached card makes rows added after this button start a new card below it
        // rather than growing the card above.
        card = null
        body.addView(TextView(act).apply {
            this.text = text; textSize = 16f; gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(if (primary) Color.parseColor("#04121C") else Color.WHITE)
            setPadding(0, dp(15f), 0, dp(15f))
            background = if (primary) GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#7DD3FC"), accent, accent2)).apply { cornerRadius = dp(16f).toFloat() }
            else GradientDrawable().apply { cornerRadius = dp(16f).toFloat(); setColor(Color.parseColor("#111923")); setStroke(dp(1f), Color.argb(70, Color.red(accent), Color.green(accent), Color.blue(accent))) }
            elevation = if (primary) dp(4f).toFloat() else 0f
            isClickable = true
            // The sheet is dismissed before `onClick` runs, so a handler that opens another sheet
            // does so while this one is closing.
            setOnClickListener { dismiss(); onClick() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12f) })
        return this
    }

    /** Square icon tiles laid out in a grid of [cols] columns. */
    fun grid(tiles: List<Tile>, cols: Int = 4): Sheet {
        // Tiles flow left to right and wrap after `cols` per row; for example, 6 tiles with 4
        // columns give a full row and then a row of two.
        val g = GridLayout(act).apply { columnCount = cols }
        tiles.forEach { t ->
            val tile = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, dp(6f), 0, dp(8f))
                isClickable = true; isFocusable = true
                setOnClickListener { dismiss(); t.onClick() }
            }
            tile.addView(TextView(act).apply {
                text = t.icon; textSize = 21f; gravity = Gravity.CENTER
                // Active tiles get an accent-to-accent2 gradient; inactive ones get a dark fill
                // with a faint accent stroke.
                background = if (t.active) GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(accent, accent2)).also { it.cornerRadius = dp(18f).toFloat() }
                             else GradientDrawable().apply { cornerRadius = dp(18f).toFloat(); setColor(Color.parseColor("#111923")); setStroke(dp(1f), Color.argb(40, Color.red(accent), Color.green(accent), Color.blue(accent))) }
            }, LinearLayout.LayoutParams(dp(54f), dp(54f)))
            tile.addView(TextView(act).apply {
                text = t.label; textSize = 11.5f; gravity = Gravity.CENTER; maxLines = 2
                setTextColor(Color.parseColor(if (t.active) "#E0F7FF" else "#C7D2DE"))
                setPadding(0, dp(6f), 0, 0)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // A column weight of 1 with width 0 makes the columns share the grid width equally
            // instead of sizing to each tile's content.
            g.addView(tile, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                width = 0
            })
        }
        body.addView(g, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return this
    }

    /**
     * Appends a heading straight to `body` without clearing the cached card, so rows added next
     * still go into a card that is already open above the heading unless `newCard` is called
     * first.
     */
    fun section(title: String): Sheet {
        body.addView(TextView(act).apply {
            text = title.uppercase(); textSize = 11f; letterSpacing = 0.12f
            setTextColor(accent); setTypeface(typeface, Typeface.BOLD); setPadding(dp(4f), dp(14f), 0, dp(6f))
        })
        return this
    }

    /** Lazily creates (and caches) the glass container rows are added into. */
    private fun cardBox(): LinearLayout {
        // Returns the cached card if one exists; otherwise it appends a new card to `body` at the
        // current position and caches it for the following rows.
        val existing = card
        if (existing != null) return existing
        val fresh = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(18f).toFloat(); setColor(Color.parseColor("#0E141C"))
                setStroke(dp(1f), Color.argb(30, Color.red(accent), Color.green(accent), Color.blue(accent)))
            }
            // Clips children, including the row ripple foreground, to the card's rounded
            // background.
            clipToOutline = true
        }
        body.addView(fresh, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        card = fresh
        return fresh
    }

    /** A card row: icon + title + optional value, tick or chevron. keepOpen leaves the sheet open on click. */
    fun row(icon: String, title: String, value: String? = null, checked: Boolean = false, keepOpen: Boolean = false, onClick: () -> Unit): Sheet {
        val rowsCard = cardBox()
        // The 52dp divider inset equals 14dp padding plus the 28dp icon plus 10dp title padding,
        // which lines it up with the title text.
        if (rowsCard.childCount > 0) rowsCard.addView(View(act).apply { setBackgroundColor(Color.parseColor("#23232C")) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { leftMargin = dp(52f) })
        val rowV = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14f), dp(13f), dp(14f), dp(13f))
            isClickable = true; isFocusable = true
            // Uses the theme's `selectableItemBackground` as a ripple foreground; the TypedArray
            // is recycled right after its drawable is read.
            foreground = act.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground)).let { a -> a.getDrawable(0).also { a.recycle() } }
            // With `keepOpen` the sheet stays up, but the row is not rebuilt, so its tick or value
            // text does not change after the click.
            setOnClickListener { if (!keepOpen) dismiss(); onClick() }
        }
        rowV.addView(TextView(act).apply {
            text = icon; textSize = 17f; gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(dp(28f), ViewGroup.LayoutParams.WRAP_CONTENT))
        rowV.addView(TextView(act).apply {
            text = title; textSize = 15f
            setTextColor(Color.parseColor("#F4F4F5"))
            setPadding(dp(10f), 0, dp(8f), 0)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Only one trailing item is shown: a tick takes precedence over a value, which takes
        // precedence over a plain chevron; `checked = true` with value "On" shows just the tick.
        if (checked) rowV.addView(TextView(act).apply { text = "✓"; textSize = 17f; setTextColor(accent)
            setTypeface(typeface, Typeface.BOLD) })
        else if (value != null) rowV.addView(TextView(act).apply { text = "$value  ›"; textSize = 13f
            setTextColor(Color.parseColor("#A1A1AA")) })
        else rowV.addView(TextView(act).apply { text = "›"; textSize = 18f
            setTextColor(Color.parseColor("#52525B")) })
        rowsCard.addView(rowV, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return this
    }

    /** Ends the current glass card so subsequent rows start a fresh card (callable between sections). */
    fun newCard(): Sheet { card = null; return this }

    /**
     * Without `onClick` no listener is set and the footer is plain text.
     */
    fun footer(text: String, onClick: (() -> Unit)? = null): Sheet {
        body.addView(TextView(act).apply {
            this.text = text; textSize = 11.5f; gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#71717A"))
            setPadding(0, dp(16f), 0, 0)
            if (onClick != null) setOnClickListener { dismiss(); onClick() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return this
    }

    /**
     * Any exception from dismissing is ignored, so click paths can call this even if the dialog
     * never showed or its window is gone.
     */
    fun dismiss() { try { dialog.dismiss() } catch (_: Exception) {} }

    fun show() {
        // Skips showing entirely when the activity is finishing or destroyed, since the dialog
        // needs a live activity window.
        if (act.isFinishing || act.isDestroyed) return
        // `body` is attached to a new ScrollView here, so each Sheet is meant to be shown once,
        // after all builder calls.
        val scroll = ScrollView(act).apply { isVerticalScrollBarEnabled = false; addView(body) }
        val root = FrameLayout(act).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#0F1823"), Color.parseColor("#060A10"))).apply {
                val r = dp(28f).toFloat()
                // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left,
                // so only the top corners are rounded and the bottom edge sits flat on the screen.
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                setStroke(dp(1f), Color.argb(70, Color.red(accent), Color.green(accent), Color.blue(accent)))
            }
            addView(scroll, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        dialog.setContentView(root)
        dialog.window?.apply {
            // A transparent window background leaves only the rounded gradient root visible, with
            // no default dialog frame behind it.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(android.R.style.Animation_InputMethod) // slide up from bottom
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.55f)
            // On wide screens cap the sheet width to 560dp.
            val maxW = dp(560f)
            val sw = act.resources.displayMetrics.widthPixels
            // For example, a 1200px-wide screen at density 2 gives maxW 1120, so the width is
            // capped, while a 1080px phone at density 2.75 gives 1540 and stays full width.
            if (sw > maxW) setLayout(maxW, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Cap height to ~86% of screen; the content scrolls inside.
        root.post {
            val maxH = (act.resources.displayMetrics.heightPixels * 0.86f).toInt()
            // Runs after layout so `root.height` is measured; it keeps the current window width
            // and only limits height, e.g. a 2400px-tall screen caps the sheet at 2064px.
            if (root.height > maxH) dialog.window?.setLayout(dialog.window!!.attributes.width, maxH)
        }
        // Exceptions from showing, such as when the activity window has already gone, are ignored
        // and leave the sheet unshown.
        try { dialog.show() } catch (_: Exception) {}
    }
}
