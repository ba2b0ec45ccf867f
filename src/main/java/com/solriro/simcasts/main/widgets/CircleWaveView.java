/*
 * Draws a filled circle that grows while the whole view fades, driven by a one-second timer.
 * playAnimation sets the colour and starts the timer, each tick raises alphaWave by 10 and
 * redraws, and onDraw derives both the circle radius and the view alpha from alphaWave. setCenter
 * places the circle, and until it is called the centre stays at 0,0, the view's top-left corner.
 */
package com.solriro.simcasts.main.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

public class CircleWaveView extends View {

    private Paint paint;
    private int waveColor;
    /**
     * Progress of the wave: 0 at rest, up by 10 on each roughly 10 ms tick, and put back to 0 by
     * onFinish.
     */
    private int alphaWave;
    private boolean isAnimating;
    private int centerX,centerY,radius;

    public CircleWaveView(Context context) {
        this(context, null);
    }

    public CircleWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleWaveView(Context context, AttributeSet attrs,  int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        paint = new Paint();
    }

    private CountDownTimer firstWaveTimer = new CountDownTimer(1000,10) {
        @Override
        public void onTick(long millisUntilFinished) {
            alphaWave += 10;
            invalidate();
        }

        @Override
        public void onFinish() {
            // Hides the view when the wave ends, and the reset to 0 makes the next drawn circle
            // radius 0.
            setAlpha(0);
            alphaWave = 0;
            invalidate();
            isAnimating = false;
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isAnimating){
            // The radius is re-read from the width only while idle, so a wave keeps the size it
            // had when it started.
            radius = getWidth()/2;
        }
        paint.setColor(waveColor);
        // Integer maths: with width 200 (radius 100) and alphaWave 300, 100*300/600 gives a circle
        // radius of 50, and the alpha below is 1-0.9 = 0.1, reaching 0 once alphaWave passes about
        // 333.
        canvas.drawCircle(centerX, centerY, radius*alphaWave/600,paint);
        setAlpha(1-0.003f*alphaWave);
    }

    public void playAnimation(int waveColor){
        // The new colour is read on the next draw, so it also changes a wave already running.
        this.waveColor = waveColor;
        if (!isAnimating) {
            firstWaveTimer.start();
            isAnimating = true;
        }
        else {
            // The restarted wave starts from nothing again. isAnimating is false afterwards, so the
            // recursive call takes the start branch and recurses only once.
            firstWaveTimer.cancel();
            alphaWave = 0;
            isAnimating = false;
            playAnimation(waveColor);
        }
    }

    public void setCenter(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }
}
