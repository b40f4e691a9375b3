/*
 * Draws one of seven fixed illustrations, chosen by scene, from rounded boxes, circles, lines and
 * paths laid out on a 336 by 210 design grid. onMeasure sizes the view to that ratio, and onDraw
 * scales and centres the grid before calling the scene's routine. Scene routines build on
 * composite helpers such as phone, badge and gear, which use the primitive helpers; all share one
 * fill Paint, one stroke Paint, one RectF and one Path, reconfigured by each helper right before
 * it draws. The palette is fixed by dark at construction.
 */
package com.obvano.installer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import kotlin.math.min
import kotlin.math.roundToInt

/** Decorative scene drawn entirely in code. */
class InstallerArtwork(
    context: Context,
    val scene: Scene,
    val dark: Boolean
) : View(context) {
    enum class Scene { WELCOME, DOWNLOAD, VERIFY, SOURCE, INSTALL, DONE, ERROR }

    /**
     * Chosen once from dark; lime and brandInk are the same in both palettes.
     */
    private val ink = Color.parseColor(if (dark) "#F1F4E8" else "#22251F")
    private val paper = Color.parseColor(if (dark) "#262C26" else "#FFFFFF")
    private val shell = Color.parseColor(if (dark) "#353E33" else "#E7EADD")
    private val cyan = Color.parseColor(if (dark) "#23434A" else "#DBEDEA")
    private val cyanInk = Color.parseColor(if (dark) "#91C5C4" else "#4D7C77")
    private val lime = Color.rgb(216, 235, 75)
    private val brandInk = Color.rgb(34, 37, 31)
    /**
     * Ink at low alpha, stronger on dark backgrounds: 76 against 48 of 255.
     */
    private val quiet = alpha(ink, if (dark) 76 else 48)

    /**
     * Paints, bounds and path are allocated once and shared by every helper, so onDraw creates no
     * objects; each helper sets colour and width itself rather than relying on the previous call.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val bounds = RectF()
    private val path = Path()

    init {
        // Purely decorative: hidden from accessibility and not interactive.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        isFocusable = false
        isClickable = false
        isSaveEnabled = false
        contentDescription = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        val width = View.resolveSize((336 * density).roundToInt(), widthMeasureSpec)
        // A screenHeightDp of 0 means undefined, so only 1 to 699 counts as compact.
        val compact = resources.configuration.screenHeightDp in 1..699
        val preferred = (if (compact) 180 else 210) * density
        // Keeps the 336:210 ratio: at density 2 with 672 px of width, aspect is 420 and preferred
        // 420, or 360 when compact, and the smaller wins; resolveSize then lets the parent's
        // height spec cap it.
        val aspect = width * 210f / 336f
        setMeasuredDimension(width, View.resolveSize(min(preferred, aspect).roundToInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Fits the grid and centres it: for a 672 by 360 px view, scale is min(2, 1.714) = 1.714,
        // the drawn width 576, so x shifts by 48 and y by 0.
        val scale = min(width / 336f, height / 210f)
        // A view with zero width or height draws nothing.
        if (scale <= 0f) return
        // save and restore keep the scaling from leaking into later drawing on the same canvas.
        canvas.save()
        canvas.translate((width - 336f * scale) / 2f, (height - 210f * scale) / 2f)
        canvas.scale(scale, scale)
        when (scene) {
            Scene.WELCOME -> welcome(canvas)
            Scene.DOWNLOAD -> download(canvas)
            Scene.VERIFY -> verify(canvas)
            Scene.SOURCE -> source(canvas)
            Scene.INSTALL -> install(canvas)
            Scene.DONE -> done(canvas)
            Scene.ERROR -> error(canvas)
        }
        canvas.restore()
    }

    private fun welcome(canvas: Canvas) {
        // Each scene starts with a large cyan oval and a faint ink oval at 13 of 255 alpha, so
        // everything drawn later sits on top of them.
        oval(canvas, 64f, 27f, 278f, 187f, cyan)
        oval(canvas, 180f, 188f, 305f, 198f, alpha(ink, 13))
        // Each tilted group has its own save and restore, so the 5 degree turn about (245, 104)
        // reaches only the phone group and the -7 degree turn only the card.
        canvas.save()
        canvas.rotate(5f, 245f, 104f)
        phone(canvas, 194f, 16f, 100f, 178f)
        listOf(211f, 235f, 259f).forEach { x -> box(canvas, x, 46f, 14f, 14f, 4f, shell) }
        badge(canvas, 214f, 78f, 60f)
        pill(canvas, 223f, 153f, 42f, 5f, quiet)
        canvas.restore()

        canvas.save()
        canvas.rotate(-7f, 93f, 107f)
        box(canvas, 39f, 56f, 108f, 110f, 24f, paper)
        outline(canvas, 39f, 56f, 108f, 110f, 24f, alpha(ink, 35), 1.4f)
        badge(canvas, 61f, 77f, 64f)
        canvas.restore()

        line(canvas, 145f, 108f, 186f, 108f, ink, 3f)
        // The chevron's tip at (187, 108) lies one unit past the end of the line drawn just
        // before.
        polyline(canvas, ink, 3f, 177f, 99f, 187f, 108f, 177f, 117f)
        circle(canvas, 69f, 33f, 4f, cyanInk)
        circle(canvas, 300f, 149f, 3f, lime)
    }

    private fun download(canvas: Canvas) {
        oval(canvas, 108f, 30f, 300f, 186f, cyan)
        oval(canvas, 188f, 188f, 300f, 198f, alpha(ink, 13))
        phone(canvas, 194f, 21f, 96f, 173f)
        badge(canvas, 218f, 71f, 48f)
        pill(canvas, 215f, 138f, 54f, 5f, quiet)
        pill(canvas, 225f, 150f, 34f, 4f, quiet)

        circle(canvas, 91f, 105f, 50f, paper)
        ring(canvas, 91f, 105f, 47f, alpha(ink, 27), 4f)
        line(canvas, 91f, 81f, 91f, 114f, ink, 3.4f)
        polyline(canvas, ink, 3.4f, 79f, 103f, 91f, 115f, 103f, 103f)
        // An open three-segment bracket, drawn as one polyline so its corners get the stroke's
        // round joins.
        polyline(canvas, ink, 3.2f, 74f, 124f, 74f, 130f, 108f, 130f, 108f, 124f)
        listOf(155f, 168f, 181f).forEach { x -> circle(canvas, x, 106f, 2f, cyanInk) }
        circle(canvas, 283f, 35f, 4f, lime)
    }

    private fun verify(canvas: Canvas) {
        oval(canvas, 54f, 22f, 268f, 192f, cyan)
        oval(canvas, 74f, 188f, 271f, 198f, alpha(ink, 13))

        // A closed outline with its top-right corner cut from (169, 26) to (201, 58) and the other
        // corners rounded by quadTo with 11-unit offsets; it is filled with paper first, then
        // stroked with ink.
        path.reset()
        path.moveTo(99f, 26f)
        path.lineTo(169f, 26f)
        path.lineTo(201f, 58f)
        path.lineTo(201f, 170f)
        path.quadTo(201f, 181f, 190f, 181f)
        path.lineTo(99f, 181f)
        path.quadTo(88f, 181f, 88f, 170f)
        path.lineTo(88f, 37f)
        path.quadTo(88f, 26f, 99f, 26f)
        path.close()
        fill.color = paper
        canvas.drawPath(path, fill)
        stroke.color = ink
        stroke.strokeWidth = 1.8f
        canvas.drawPath(path, stroke)
        // Strokes two straight edges inside the cut corner, from (169, 29) down to (169, 58) and
        // across to (198, 58).
        polyline(canvas, quiet, 1.8f, 169f, 29f, 169f, 58f, 198f, 58f)
        badge(canvas, 106f, 49f, 42f)
        pill(canvas, 107f, 113f, 70f, 5f, quiet)
        pill(canvas, 107f, 127f, 55f, 5f, quiet)
        pill(canvas, 107f, 151f, 34f, 5f, quiet)

        box(canvas, 77f, 98f, 135f, 13f, 6f, alpha(cyanInk, 35))
        line(canvas, 77f, 104f, 211f, 104f, cyanInk, 2f)
        // Drawn before the circles so the paper disc covers its upper end.
        line(canvas, 244f, 153f, 271f, 181f, ink, 8f)
        // Layered from the bottom: paper disc of radius 35, smaller cyan disc, then an ink ring on
        // the paper disc's edge.
        circle(canvas, 222f, 130f, 35f, paper)
        circle(canvas, 222f, 130f, 28f, cyan)
        ring(canvas, 222f, 130f, 35f, ink, 3f)
        line(canvas, 207f, 124f, 237f, 124f, cyanInk, 3f)
        line(canvas, 207f, 136f, 227f, 136f, cyanInk, 3f)
        circle(canvas, 60f, 61f, 3f, cyanInk)
    }

    private fun source(canvas: Canvas) {
        oval(canvas, 65f, 24f, 276f, 190f, cyan)
        oval(canvas, 106f, 189f, 236f, 198f, alpha(ink, 13))
        phone(canvas, 119f, 15f, 104f, 179f)
        gear(canvas, 171f, 65f, 0.8f)
        pill(canvas, 141f, 104f, 59f, 5f, quiet)
        pill(canvas, 141f, 118f, 42f, 5f, quiet)
        pill(canvas, 141f, 148f, 44f, 5f, quiet)
        box(canvas, 197f, 99f, 93f, 57f, 18f, paper)
        outline(canvas, 197f, 99f, 93f, 57f, 18f, alpha(ink, 35), 1.5f)
        box(canvas, 216f, 115f, 55f, 26f, 13f, shell)
        outline(canvas, 216f, 115f, 55f, 26f, 13f, quiet, 1.4f)
        circle(canvas, 229f, 128f, 9f, ink)
        circle(canvas, 73f, 140f, 23f, paper)
        line(canvas, 84f, 140f, 62f, 140f, cyanInk, 2.5f)
        polyline(canvas, cyanInk, 2.5f, 70f, 132f, 62f, 140f, 70f, 148f)
        circle(canvas, 272f, 56f, 4f, lime)
    }

    private fun install(canvas: Canvas) {
        oval(canvas, 65f, 25f, 271f, 188f, cyan)
        oval(canvas, 102f, 188f, 235f, 198f, alpha(ink, 13))
        phone(canvas, 119f, 14f, 104f, 180f)
        badge(canvas, 149f, 48f, 44f)
        pill(canvas, 139f, 105f, 64f, 4f, quiet)
        box(canvas, 72f, 106f, 194f, 75f, 20f, paper)
        outline(canvas, 72f, 106f, 194f, 75f, 20f, alpha(ink, 65), 1.7f)
        badge(canvas, 89f, 120f, 27f)
        pill(canvas, 128f, 122f, 82f, 5f, quiet)
        pill(canvas, 128f, 134f, 57f, 4f, quiet)
        pill(canvas, 148f, 159f, 27f, 4f, quiet)
        box(canvas, 189f, 151f, 58f, 20f, 10f, lime)
        circle(canvas, 273f, 77f, 4f, cyanInk)
    }

    private fun done(canvas: Canvas) {
        oval(canvas, 68f, 22f, 268f, 191f, cyan)
        oval(canvas, 102f, 188f, 237f, 198f, alpha(ink, 13))
        phone(canvas, 116f, 15f, 104f, 179f)
        badge(canvas, 142f, 65f, 52f)
        pill(canvas, 138f, 139f, 60f, 5f, quiet)
        pill(canvas, 149f, 151f, 38f, 4f, quiet)
        circle(canvas, 244f, 126f, 40f, lime)
        // Drawn in brandInk over the lime disc, the same pairing badge uses by default.
        polyline(canvas, brandInk, 4.7f, 224f, 126f, 238f, 139f, 264f, 111f)
        line(canvas, 80f, 49f, 80f, 61f, cyanInk, 2.2f)
        line(canvas, 74f, 55f, 86f, 55f, cyanInk, 2.2f)
        circle(canvas, 276f, 58f, 4f, lime)
        circle(canvas, 69f, 151f, 3f, cyanInk)
    }

    private fun error(canvas: Canvas) {
        oval(canvas, 59f, 28f, 280f, 186f, cyan)
        oval(canvas, 204f, 188f, 306f, 197f, alpha(ink, 13))
        phone(canvas, 211f, 32f, 87f, 162f)
        // Here badge gets shell and ink instead of its default lime and brandInk.
        badge(canvas, 233f, 86f, 43f, shell, ink)
        pill(canvas, 234f, 145f, 41f, 4f, quiet)
        // A closed outline of three cubic curves and one quadratic, filled with paper and then
        // stroked in ink, the same way as the shape in verify.
        path.reset()
        path.moveTo(71f, 110f)
        path.cubicTo(45f, 110f, 44f, 74f, 69f, 70f)
        path.cubicTo(75f, 35f, 122f, 33f, 135f, 64f)
        path.cubicTo(161f, 57f, 179f, 77f, 168f, 97f)
        path.quadTo(163f, 110f, 148f, 110f)
        path.close()
        fill.color = paper
        canvas.drawPath(path, fill)
        stroke.color = ink
        stroke.strokeWidth = 2f
        canvas.drawPath(path, stroke)
        polyline(canvas, cyanInk, 3f, 112f, 112f, 112f, 133f, 142f, 133f)
        polyline(canvas, cyanInk, 3f, 166f, 146f, 185f, 146f, 185f, 165f, 210f, 165f)
        line(canvas, 142f, 128f, 142f, 138f, cyanInk, 3f)
        line(canvas, 166f, 141f, 166f, 151f, cyanInk, 3f)
        line(canvas, 156f, 121f, 159f, 115f, cyanInk, 2f)
        line(canvas, 146f, 153f, 143f, 159f, cyanInk, 2f)
    }

    /**
     * Shell box with ink outline, then a paper inset 5 units in on every side with a corner radius
     * 4 smaller; both pills are 26 wide and centred, so at x 194 and width 100 they span 231 to
     * 257.
     */
    private fun phone(canvas: Canvas, x: Float, y: Float, width: Float, height: Float) {
        box(canvas, x, y, width, height, 22f, shell)
        outline(canvas, x, y, width, height, 22f, ink, 1.9f)
        box(canvas, x + 5f, y + 5f, width - 10f, height - 10f, 18f, paper)
        pill(canvas, x + width / 2f - 13f, y + 12f, 26f, 4f, quiet)
        pill(canvas, x + width / 2f - 13f, y + height - 13f, 26f, 3f, quiet)
    }

    /**
     * The box's corner radius is a quarter of size; the mark is a path in 0 to 1 unit coordinates,
     * translated to (x, y) and scaled by size, so one set of points serves every badge size, and
     * restore returns the caller's transform.
     */
    private fun badge(canvas: Canvas, x: Float, y: Float, size: Float, color: Int = lime, mark: Int = brandInk) {
        box(canvas, x, y, size, size, size * 0.25f, color)
        canvas.save()
        canvas.translate(x, y)
        canvas.scale(size, size)
        path.reset()
        path.moveTo(.29f, .23f); path.lineTo(.44f, .23f); path.lineTo(.39f, .44f); path.lineTo(.57f, .44f)
        path.lineTo(.62f, .23f); path.lineTo(.77f, .23f); path.lineTo(.65f, .77f); path.lineTo(.5f, .77f)
        path.lineTo(.55f, .56f); path.lineTo(.37f, .56f); path.lineTo(.32f, .77f); path.lineTo(.17f, .77f)
        path.close()
        fill.color = mark
        canvas.drawPath(path, fill)
        canvas.restore()
    }

    /**
     * Eight teeth, each the same 8 by 12 box rotated in 45 degree steps about the centre, reach
     * from radius 13 to 25; the body of radius 19 covers their inner part, and a paper circle of
     * radius 10 cuts the hole. At scale 0.8 the teeth reach to 20.
     */
    private fun gear(canvas: Canvas, x: Float, y: Float, scale: Float) {
        canvas.save()
        canvas.translate(x, y)
        canvas.scale(scale, scale)
        repeat(8) {
            canvas.save()
            canvas.rotate(it * 45f)
            box(canvas, -4f, -25f, 8f, 12f, 2f, ink)
            canvas.restore()
        }
        circle(canvas, 0f, 0f, 19f, ink)
        circle(canvas, 0f, 0f, 10f, paper)
        canvas.restore()
    }

    /**
     * Takes top-left plus size; bounds is overwritten on every call.
     */
    private fun box(canvas: Canvas, x: Float, y: Float, width: Float, height: Float, radius: Float, color: Int) {
        fill.color = color
        bounds.set(x, y, x + width, y + height)
        canvas.drawRoundRect(bounds, radius, radius, fill)
    }

    private fun outline(
        canvas: Canvas, x: Float, y: Float, width: Float, height: Float,
        radius: Float, color: Int, strokeWidth: Float
    ) {
        stroke.color = color
        stroke.strokeWidth = strokeWidth
        bounds.set(x, y, x + width, y + height)
        canvas.drawRoundRect(bounds, radius, radius, stroke)
    }

    private fun pill(canvas: Canvas, x: Float, y: Float, width: Float, height: Float, color: Int) {
        // Radius is half the height, so the ends are fully round.
        box(canvas, x, y, width, height, height / 2f, color)
    }

    private fun circle(canvas: Canvas, cx: Float, cy: Float, radius: Float, color: Int) {
        fill.color = color
        canvas.drawCircle(cx, cy, radius, fill)
    }

    private fun ring(canvas: Canvas, cx: Float, cy: Float, radius: Float, color: Int, width: Float) {
        stroke.color = color
        stroke.strokeWidth = width
        // Stroked, not filled: the ring straddles radius, with half the width on each side.
        canvas.drawCircle(cx, cy, radius, stroke)
    }

    private fun oval(canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, color: Int) {
        fill.color = color
        bounds.set(left, top, right, bottom)
        canvas.drawOval(bounds, fill)
    }

    private fun line(
        canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float,
        color: Int, strokeWidth: Float
    ) {
        stroke.color = color
        stroke.strokeWidth = strokeWidth
        canvas.drawLine(x1, y1, x2, y2, stroke)
    }

    /**
     * coords are x, y pairs: the first moves, each later pair adds a segment, so it needs an even
     * count of at least 2, since an odd count reads past the end. The shared path is reset first,
     * dropping earlier shapes.
     */
    private fun polyline(canvas: Canvas, color: Int, strokeWidth: Float, vararg coords: Float) {
        path.reset()
        path.moveTo(coords[0], coords[1])
        for (index in 2 until coords.size step 2) path.lineTo(coords[index], coords[index + 1])
        stroke.color = color
        stroke.strokeWidth = strokeWidth
        canvas.drawPath(path, stroke)
    }

    /**
     * Replaces the alpha byte and keeps the RGB: alpha(ink, 13) gives ink at 13 of 255, about 5
     * percent; only the low 8 bits of value survive the shift.
     */
    private fun alpha(color: Int, value: Int): Int = (value shl 24) or (color and 0x00FFFFFF)
}
