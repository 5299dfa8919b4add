/*
 * Draws a spinning progress ring that can finish by filling the ring and stroking a check mark
 * inside it. startProgressAnimation loops progressRotation every 1200 ms, and onDraw turns it into
 * a rotation of the ring. animatePath grows progressArc to a full circle, then extends path along
 * two check segments, then calls its callback. The animators write progressRotation, progressArc
 * and path, and onDraw reads them after each invalidate. The view must be laid out before
 * animatePath runs, since it reads width, height and the circle bounds set in onSizeChanged.
 */
package com.altalin.altspacevr.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.altalin.altspacevr.R
import com.altalin.altspacevr.utils.SELogUtil

/**
 * Preloader/Done animation with a spinning loading indicator that can be completed with an
 * animated check
 */

class ProgressDoneAnimationView : View {
    /**
     * Fraction of a full turn from 0 to 1; onDraw multiplies it by 360.
     */
    var progressRotation: Float = 0f
    /**
     * Check vertices are stored as fractions of width and height; on a 100×100 view this one lands
     * at about (18.7, 54.5).
     */
    val p1 = floatArrayOf(0.1872316f, 0.545f)
    val p2 = floatArrayOf(0.372458f, 0.72f)
    val p3 = floatArrayOf(0.790916f, 0.3164f)
    val circle = RectF()
    /**
     * Fraction of the ring that the accent arc covers: 0.25 sweeps 90 degrees, and 1.0 closes the
     * circle.
     */
    var progressArc = 0.25f
    val progressAnim = ValueAnimator.ofFloat(1.0f)
    val path = Path()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val whiteCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val progressCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context) : super(context) {
        initPaths()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaths()
    }

    private fun initPaths() {
        paint.color = resources.getColor(R.color.accent)
        paint.strokeWidth = resources.getDimension(R.dimen.progressDoneAnimationCheckWidth)
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.STROKE

        // set copies the whole paint, so all three share stroke width, cap and style; the white
        // paint then overrides only its color.
        progressCirclePaint.set(paint)
        whiteCirclePaint.set(paint)
        whiteCirclePaint.color = Color.WHITE
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The insets are half the stroke width plus 3 px, so the stroke is not clipped at the view
        // edges; an 8 px stroke gives a 7 px inset.
        val strokeOffset = resources.getDimension(R.dimen.progressDoneAnimationCheckWidth) * 0.5f + 3
        circle.set(strokeOffset, strokeOffset, w - strokeOffset, h - strokeOffset)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The check is drawn before the rotate, so it stays still while the ring and arc drawn
        // after it spin together.
        canvas?.drawPath(path, paint)
        canvas?.rotate(progressRotation * 360, width * 0.5f, height * 0.5f)
        canvas?.drawOval(circle, whiteCirclePaint)
        canvas?.drawArc(circle, 0.0f, 360 * progressArc, false, progressCirclePaint)
    }

    fun animatePath(onComplete: () -> Unit) {
        log.d("animatePath")
        // Clearing the path lets repeated calls redraw the check from its start.
        path.reset()
        val pa1 = floatArrayOf(p1[0] * width, p1[1] * height)
        val pa2 = floatArrayOf(p2[0] * width, p2[1] * height)
        val pa3 = floatArrayOf(p3[0] * width, p3[1] * height)

        val vector1 = floatArrayOf(pa2[0] - pa1[0], pa2[1] - pa1[1])
        val vector2 = floatArrayOf(pa3[0] - pa2[0], pa3[1] - pa2[1])

        path.moveTo(pa1[0], pa1[1])

        val anim1 = ValueAnimator.ofFloat(1.0f)
        val anim2 = ValueAnimator.ofFloat(1.0f)
        // The fill runs from the current sweep to a full circle in three quarters of the spin
        // period: 900 ms after startProgressAnimation has set 1200 ms.
        val completeProgressAnim = ValueAnimator.ofFloat(progressArc, 1.0f)
        completeProgressAnim.duration = (progressAnim.duration * 0.75).toLong()
        anim1.duration = 150
        anim2.duration = 200

        completeProgressAnim.addUpdateListener { animation -> progressArc = animation.animatedValue as Float; invalidate() }

        anim1.addUpdateListener { animation ->
            val curP = floatArrayOf(pa1[0] + vector1[0] * animation.animatedFraction, pa1[1] + vector1[1] * animation.animatedFraction)
            // Each frame appends a short line to the path without resetting it, so the stroke
            // grows along the segment from pa1 toward pa2.
            path.lineTo(curP[0], curP[1])
            invalidate()
        }

        anim2.addUpdateListener { animation ->
            val curP = floatArrayOf(pa2[0] + vector2[0] * animation.animatedFraction, pa2[1] + vector2[1] * animation.animatedFraction)
            path.lineTo(curP[0], curP[1])
            invalidate()
        }

        anim1.interpolator = DecelerateInterpolator()
        anim2.interpolator = AccelerateInterpolator()
        completeProgressAnim.interpolator = AccelerateDecelerateInterpolator()

        val animation = AnimatorSet()
        // The order matters: first the ring fills, then the first check stroke runs for 150 ms,
        // then the second for 200 ms.
        animation.playSequentially(completeProgressAnim, anim1, anim2)
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                onComplete()
            }

            override fun onAnimationStart(animation: Animator) {}
        })
        animation.start()
    }

    fun startProgressAnimation() {
        progressAnim.interpolator = LinearInterpolator()
        progressAnim.addUpdateListener { animation ->
            progressRotation = animation.animatedFraction
            invalidate()
        }
        progressAnim.duration = 1200
        progressAnim.repeatCount = ValueAnimator.INFINITE
        progressAnim.start()
    }

    fun stopProgressAnimation() {
        // Ends the looping rotation; the arc keeps its current sweep until animatePath grows it.
        progressAnim.end()
    }

    companion object {
        val log = SELogUtil("ProgressDoneAnimationView")
    }
}
