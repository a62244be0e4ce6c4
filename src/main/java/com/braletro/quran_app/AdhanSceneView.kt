/*
 * Draws the full-screen adhan scene on a Canvas: a cover-scaled background, a pulsing glow at the
 * crescent, twinkling stars, centred Arabic text and a rounded stop button. A looping
 * ValueAnimator sets cycleT and invalidates the view, so each onDraw reads cycleT for the star and
 * button animation and reads uptime for the crescent pulse. The two glow bitmaps are built on
 * first draw and cached. Touches are hit-tested against btn, the rectangle that onDraw last set,
 * and a completed tap calls onStop. One shared paint and path serve all drawing, so each step
 * resets the style, shader, colour or alpha it relies on.
 */
package com.braletro.quran_app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import java.util.Calendar
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/// يرسم شاشة الأذان (خلفية + نجوم + وهج الهلال + نصوص عربية + زر إيقاف).
class AdhanSceneView(
    ctx: Context, private val name: String, private val time: String,
    private val place: String, private val onStop: () -> Unit,
) : View(ctx) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Set by a press inside the button and cleared on release or cancel; while set, the button
     * draws lavender and stops pulsing.
     */
    private var pressed = false
    /**
     * Empty until the first onDraw, so no touch can hit the button before it is drawn.
     */
    private val btn = RectF()
    private var cycleT = 0f
    /**
     * decodeResource gives null when decoding fails; onDraw then fills a solid colour, and sizeOf
     * reports 1×1 so the scale maths never divides by zero.
     */
    private val bg: Bitmap? = BitmapFactory.decodeResource(ctx.resources, R.drawable.adhan_bg)
    private var glowBmp: Bitmap? = null
    private var haloBmp: Bitmap? = null

    // (x، y، حجم) كنِسَب من أبعاد الخلفية
    private val stars = floatArrayOf(
        0.868f,0.084f,0.0101f, 0.114f,0.269f,0.0095f, 0.150f,0.050f,0.0092f,
        0.895f,0.230f,0.0060f, 0.914f,0.427f,0.0059f, 0.755f,0.212f,0.0056f,
        0.147f,0.446f,0.0054f, 0.700f,0.057f,0.0051f, 0.254f,0.104f,0.0050f,
        0.920f,0.039f,0.0041f, 0.342f,0.015f,0.0029f,
    )

    /**
     * One cycle lasts 4.2 s and restarts at 0, so cycleT sweeps linearly from 0 to 1; the animator
     * starts at construction and is cancelled on detach.
     */
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 4200; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.RESTART
        interpolator = LinearInterpolator()
        addUpdateListener { cycleT = it.animatedValue as Float; invalidate() }
        start()
    }

    // ===== ألوان =====
    private val gold = Color.parseColor("#E2B94F")
    private val cream = Color.parseColor("#F6E7C1")
    private val lav = Color.parseColor("#C9CDF0")
    private val navy = Color.parseColor("#1B2250")

    /**
     * Each font loads from the flutter_assets folder of the app's assets; if loading throws, the
     * matching system serif or sans typeface is used.
     */
    private val amiriB: Typeface = try { Typeface.createFromAsset(ctx.assets, "flutter_assets/assets/fonts/Amiri-Bold.ttf") } catch (_: Throwable) { Typeface.create(Typeface.SERIF, Typeface.BOLD) }
    private val amiriR: Typeface = try { Typeface.createFromAsset(ctx.assets, "flutter_assets/assets/fonts/Amiri-Regular.ttf") } catch (_: Throwable) { Typeface.create(Typeface.SERIF, Typeface.NORMAL) }
    private val plexM: Typeface = try { Typeface.createFromAsset(ctx.assets, "flutter_assets/assets/fonts/Plex-Medium.ttf") } catch (_: Throwable) { Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL) }

    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    // ===== هلّة توهّج مُولّدة (صور) =====
    private fun halo(): Bitmap {
        // A 256 px radial gradient from near-opaque warm white at the centre to transparent at the
        // rim, built once and stretched per star.
        haloBmp?.let { return it }
        val s = 256; val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp); val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = RadialGradient(s/2f, s/2f, s/2f, intArrayOf(
            Color.argb(255,255,240,196), Color.argb(150,255,234,180),
            Color.argb(64,255,228,166), Color.argb(0,255,228,166)),
            floatArrayOf(0f,0.35f,0.68f,1f), Shader.TileMode.CLAMP)
        c.drawCircle(s/2f, s/2f, s/2f, p); haloBmp = bmp; return bmp
    }
    private fun crescentGlow(): Bitmap {
        glowBmp?.let { return it }
        // Each pixel maps to coordinates u spanning about ±2.3. The crescent is the unit disc
        // minus a circle of radius rEdge centred at (ccx, ccy). d is positive only outside that
        // crescent, and alpha = exp(-(d/t)²) falls off with distance from its edge, while the
        // crescent itself stays transparent. For example, d = 0.46 gives about 0.37, or ai = 93.
        val s = 384; val t = 0.46f; val scale = 2.3f
        val ccx = 0.371f; val ccy = -0.121f; val rEdge = 0.879f
        val px = IntArray(s * s)
        for (yi in 0 until s) for (xi in 0 until s) {
            // For xi = 0: ((0.5/384 − 0.5)·2)·2.3 ≈ −2.294. onDraw draws the bitmap with half-size
            // un·2.3, so one unit here equals un on screen.
            val ux = (((xi+0.5f)/s - 0.5f) * 2f) * scale
            val uy = (((yi+0.5f)/s - 0.5f) * 2f) * scale
            val rd = sqrt(ux*ux + uy*uy)
            val dC = sqrt((ux-ccx)*(ux-ccx) + (uy-ccy)*(uy-ccy))
            var a = 0f
            val d = max(rd - 1f, rEdge - dC)
            if (d > 0f) { val w = d / t; a = exp(-(w*w)) }
            val ai = (a * 255f).toInt()
            // The colour channels are scaled by alpha with a warm tint, since ai*255/255 is just
            // ai. For example, ai = 93 gives ARGB (93, 93, 87, 72).
            px[yi*s+xi] = (ai shl 24) or ((ai*255/255) shl 16) or ((ai*239/255) shl 8) or (ai*198/255)
        }
        val b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        b.setPixels(px, 0, s, 0, 0, s, s); glowBmp = b; return b
    }

    // ===== جرس =====
    private fun bell(c: Canvas, bx: Float, by: Float, r: Float, color: Int) {
        // Strokes the bell outline with a round cap, then fills the top knob and the clapper. It
        // leaves the shared paint with this colour, stroke width and cap, in FILL style.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = r * 0.28f; paint.strokeCap = Paint.Cap.ROUND; paint.color = color
        path.reset()
        path.moveTo(bx - r*0.85f, by + r*0.55f); path.lineTo(bx - r*0.62f, by + r*0.3f); path.lineTo(bx - r*0.62f, by - r*0.05f)
        path.arcTo(RectF(bx - r*0.62f, by - r*0.75f, bx + r*0.62f, by + r*0.35f), 180f, 180f)
        path.lineTo(bx + r*0.62f, by + r*0.3f); path.lineTo(bx + r*0.85f, by + r*0.55f); path.close()
        c.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        c.drawCircle(bx, by - r*0.8f, r*0.16f, paint)
        c.drawCircle(bx, by + r*0.68f, r*0.2f, paint)
    }

    /**
     * Interpolates each channel linearly and truncates the result, and the output is always
     * opaque. For example, a channel going from 200 to 210 at t = 0.5 gives 205.
     */
    private fun lerpColor(c1: Int, c2: Int, t: Float): Int = Color.rgb(
        (Color.red(c1) + (Color.red(c2)-Color.red(c1))*t).toInt(),
        (Color.green(c1) + (Color.green(c2)-Color.green(c1))*t).toInt(),
        (Color.blue(c1) + (Color.blue(c2)-Color.blue(c1))*t).toInt(),
    )

    /**
     * Always returns true so the view keeps getting the rest of the gesture. onStop fires only
     * when both DOWN and UP land inside btn; releasing outside just clears pressed and redraws.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val inB = btn.contains(e.x, e.y)
        when (e.action) {
            MotionEvent.ACTION_DOWN -> { if (inB) { pressed = true; invalidate() } }
            MotionEvent.ACTION_UP -> { if (pressed && inB) { pressed = false; onStop(); return true } else if (pressed) { pressed = false; invalidate() } }
            MotionEvent.ACTION_CANCEL -> { if (pressed) { pressed = false; invalidate() } }
        }
        return true
    }

    // تاريخ هجري تقريبي من التاريخ الميلادي (حساب تاريخي)
    private fun hijriToday(): String {
        // Uses the default time zone. Integer arithmetic turns today's fields into a day count jd,
        // then reduces it step by step to the year hy, month hm and day hd. Kotlin division
        // truncates toward zero, and floorDiv is used in one term.
        val cal = Calendar.getInstance()
        val y = cal.get(Calendar.YEAR); val m = cal.get(Calendar.MONTH); val d = cal.get(Calendar.DAY_OF_MONTH)
        val a = (m - 13) / 12
        val jd = (y + 4800 + a)*1461/4 + (m - 1 - a*12)*367/12 - Math.floorDiv(y + 4900 + a, 100)*3/4 + d
        val l = jd - 1969883
        val n = (l - 1) / 10631
        val l2 = l - 10631*n + 354
        val j = ((10985 - l2)/5316)*((50*l2)/17719) + (l2/5670)*((43*l2)/15238)
        val l3 = l2 - ((30 - j)/15)*((17719*j)/50) - (j/16)*((15238*j)/43) + 29
        val hm = (24*l3)/709; val hd = l3 - (709*hm)/24; val hy = 30*n + j - 30
        val months = arrayOf("محرم","صفر","ربيع الأول","ربيع الآخر","جمادى الأولى","جمادى الآخرة","رجب","شعبان","رمضان","شوال","ذو القعدة","ذو الحجة")
        // The months array is read with hm − 1, so hm must be from 1 to 12. For example, hd = 5
        // and hy = 1446 render as "٥ … ١٤٤٦هـ".
        return "${arabicDigits(hd)} ${months[hm-1]} ${arabicDigits(hy)}هـ"
    }
    private fun arabicDigits(n: Int): String {
        // Maps each ASCII digit to its Eastern Arabic form and keeps other characters: 1446
        // becomes "١٤٤٦" and a minus sign stays.
        val east = "٠١٢٣٤٥٦٧٨٩"; return n.toString().map { if (it in '0'..'9') east[it - '0'] else it }.joinToString("")
    }

    override fun onDraw(c: Canvas) {
        val W = width.toFloat(); val H = height.toFloat()

        // 1) خلفية cover
        val (iw, ih) = sizeOf(bg)
        val imgW = iw.toFloat(); val imgH = ih.toFloat()
        val scale = max(W / imgW, H / imgH)
        val bgW = imgW * scale; val bgH = imgH * scale
        val bgX = (W - bgW) / 2f; val bgY = (H - bgH) / 2f
        if (bg != null) {
            paint.style = Paint.Style.FILL
            c.drawBitmap(bg, null, RectF(bgX, bgY, bgX + bgW, bgY + bgH), paint)
        } else c.drawColor(Color.parseColor("#14193D"))

        val halo = halo(); val cg = crescentGlow()
        // نبض زمني مستمر (لا يرتبط بحلقة الإحداث) — الوهج يتحرك دائمًا
        val pulse = (0.5 + 0.5 * sin((SystemClock.uptimeMillis() % 7000L) / 7000.0 * 2 * Math.PI)).toFloat()

        // وهج الهلال (صورة مُولّدة ناعمة + نبض زمني ثابت)
        paint.style = Paint.Style.FILL; paint.shader = null
        // مركز الهلال بإحداثيات الصورة → شاشة
        val crescentX = 0.5205f * imgW * scale + bgX
        // Crescent position and size are fractions of the image, mapped through the same scale and
        // offset as the background so the glow stays on the crescent under any crop.
        val crescentY = 0.1295f * imgH * scale + bgY
        // Ranges from 0.36 to 0.76, which gives a paint alpha from 91 to 193.
        val bloomA = (0.36f + 0.40f * pulse)
        paint.alpha = (bloomA * 255).toInt()
        val un = 0.1274f * imgW * scale
        // The factor 2.3 matches the glow bitmap's ±2.3 extent, so its unit radius lands on un.
        val bsz = un * 2.3f
        c.drawBitmap(cg, null, RectF(crescentX - bsz, crescentY - bsz, crescentX + bsz, crescentY + bsz), paint)

        // 2) نجوم متلألئة — على طبقات متعددة بضوء (halo) لا ترى الحواف
        for (i in stars.indices step 3) {
            // Each star is an (x, y, size) triple. Even k twinkle at one cycle per loop, odd k at
            // two, and phases are offset by 0.37 per star. For example, k = 3 gives ph = 0.11, and
            // tw always stays between 0.16 and 0.88.
            val k = i / 3
            val sx = stars[i] * imgW * scale + bgX
            val sy = bgY + stars[i+1] * imgH * scale
            val sz = stars[i+2] * imgW * scale * 2.0f
            val spd = if (k % 2 == 0) 1f else 2f
            val ph = (k * 0.37f) % 1f
            val tw = (0.5 + 0.5 * sin(2*Math.PI*(cycleT*spd + ph))).toFloat() * 0.72f + 0.16f
            // طبقة ضوء (تراجع + يخفت مع النجمة → لا حواف)
            paint.alpha = (tw * 0.45f * 255).toInt()
            // The halo spans 2.6 times the star size at 45 % of the star's opacity, so it fades
            // out together with the star.
            val h = sz * 2.6f
            c.drawBitmap(halo, null, RectF(sx-h, sy-h, sx+h, sy+h), paint)
            // نجمة رباعية صغيرة
            paint.color = Color.rgb(255,247,218); paint.alpha = (tw * 255).toInt()
            val ip = sz * 0.22f
            // Four quadratic curves join the tips at ±sz, with control points at ±ip pulling the
            // sides inward to form a four-pointed star.
            path.reset(); path.moveTo(sx, sy - sz)
            path.quadTo(sx+ip, sy-ip, sx+sz, sy); path.quadTo(sx+ip, sy+ip, sx, sy+sz)
            path.quadTo(sx-ip, sy+ip, sx-sz, sy); path.quadTo(sx-ip, sy-ip, sx, sy-sz); path.close()
            c.drawPath(path, paint)
        }
        // Restored so that the overlay gradient and later fills are not drawn at the last star's
        // opacity.
        paint.alpha = 255

        // 4) overlay داكن لإظهار البطاقة العلوية (بدون خط علوي)
        paint.style = Paint.Style.FILL
        // A dark band from 32 % to 74 % of the height, transparent at both ends and fading in over
        // its first and last quarter.
        val oy = H*0.32f; val oe = H*0.74f
        paint.shader = LinearGradient(0f, oy, 0f, oe,
            intArrayOf(Color.TRANSPARENT, Color.argb(90,10,14,46), Color.argb(90,10,14,46), Color.TRANSPARENT),
            floatArrayOf(0f,0.25f,0.75f,1f), Shader.TileMode.CLAMP)
        c.drawRect(0f, oy, W, oe, paint); paint.shader = null

        // 5) نصوص (مركز أفقي)
        val cx = W*0.5f
        // Text sizes scale with width and baselines with height, so the layout keeps its
        // proportions on any screen.
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.color = lav; textPaint.typeface = amiriR; textPaint.textSize = W*0.030f
        c.drawText(hijriToday(), cx, H*0.345f, textPaint)
        textPaint.textSize = W*0.046f
        c.drawText("حان الآن موعد", cx, H*0.405f, textPaint)
        textPaint.typeface = amiriB; textPaint.color = cream; textPaint.textSize = W*0.115f
        // An empty name falls back to the bare title without a prayer name.
        c.drawText(if (name.isEmpty()) "الأذان" else "أذان $name", cx, H*0.490f, textPaint)
        if (time.isNotEmpty()) { textPaint.typeface = amiriB; textPaint.color = cream; textPaint.textSize = W*0.078f; c.drawText(time, cx, H*0.560f, textPaint) }
        if (place.isNotEmpty()) {
            textPaint.typeface = amiriR; textPaint.color = lav; textPaint.textSize = W*0.038f
            val tw = textPaint.measureText(place)
            val pw = W*0.016f
            val groupW = tw + pw*2 + W*0.015f
            // groupW is the text width plus the pin and a gap; startX places the pin centre at the
            // group's right end, with the text centred just left of cx.
            val startX = cx + groupW/2f - pw // مركز النقطة (يمين مجموعة العربي)
            val py = H*0.598f
            // نقطة: هالة ذهبية + دبوس + نقطة كحلي
            paint.style = Paint.Style.FILL
            // The gold circle sits 1.1·pw above the baseline, with a triangle below it forming the
            // pin's point and a navy dot on top.
            paint.color = gold; c.drawCircle(startX, py - pw*1.1f, pw, paint)
            // دبوس
            path.reset(); path.moveTo(startX - pw*0.72f, py - pw*1.1f + pw*0.5f)
            path.lineTo(startX, py - pw*1.1f + pw*1.7f); path.lineTo(startX + pw*0.72f, py - pw*1.1f + pw*0.5f); path.close()
            c.drawPath(path, paint)
            paint.color = navy; c.drawCircle(startX, py - pw*1.1f, pw*0.42f, paint)
            // اسم المكان بجانب الدبوس
            c.drawText(place, cx - pw - W*0.008f, H*0.602f, textPaint)
        }

        // 6) زر إيقاف
        val bw = W*0.52f; val bhh = H*0.066f; val by = H*0.685f
        // btn is recomputed on every draw, so touch hit-testing follows the latest layout.
        btn.set(cx - bw/2f, by - bhh/2f, cx + bw/2f, by + bhh/2f)
        // The pulse runs half a cycle out of step with cycleT; pressing freezes it at 0 and
        // switches the fill to lavender.
        val bt = if (pressed) 0f else (0.5 + 0.5 * sin(2*Math.PI*(cycleT + 0.5f))).toFloat()
        val fill = if (pressed) lav else lerpColor(cream, Color.parseColor("#FDF3DC"), bt)
        paint.style = Paint.Style.FILL; paint.shader = null; paint.color = fill
        c.drawRoundRect(btn, bhh/2f, bhh/2f, paint)
        textPaint.typeface = plexM; textPaint.color = navy; textPaint.textSize = W*0.047f
        val fm = textPaint.fontMetrics
        // Shifting the baseline by −(ascent + descent)/2 centres the glyphs on by, because ascent
        // is negative.
        c.drawText("إيقاف الأذان", cx, by - (fm.ascent + fm.descent)/2f, textPaint)
    }

    /**
     * Falls back to 1×1 when there is no bitmap, so callers always divide by positive sizes.
     */
    private fun sizeOf(bg: Bitmap?) = Pair(bg?.width ?: 1, bg?.height ?: 1)
}
