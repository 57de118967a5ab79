/*
 * Stand-in for the autoimageslider library's SliderLayout. A FrameLayout that shows one slide at
 * a time with a row of dots at the bottom (the current one filled) and turns to the next slide
 * every few seconds while it is attached to a window.
 */
package com.smarteist.autoimageslider;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SliderLayout extends FrameLayout {
    private final FrameLayout slides;
    private final TextView indicator;
    private int current;
    private long intervalMs = 2000;
    private boolean attached;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (slides.getChildCount() > 0) {
                showSlide((current + 1) % slides.getChildCount());
            }
            postDelayed(this, intervalMs);
        }
    };

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        slides = new FrameLayout(context);
        addView(slides, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new TextView(context);
        indicator.setTextColor(Color.WHITE);
        indicator.setShadowLayer(2, 0, 0, Color.BLACK);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * The dots always fill the current slide's dot, so FILL is the only animation.
     */
    public void setIndicatorAnimation(IndicatorAnimations animation) {
    }

    public void setScrollTimeInSec(int seconds) {
        intervalMs = seconds * 1000L;
        restart();
    }

    public void addSliderView(SliderView sliderView) {
        slides.addView(sliderView.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showSlide(current);
    }

    private void showSlide(int index) {
        current = index;
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < slides.getChildCount(); i++) {
            slides.getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
            dots.append(i == index ? '\u25CF' : '\u25CB');
        }
        indicator.setText(dots);
    }

    private void restart() {
        removeCallbacks(turn);
        if (attached) {
            postDelayed(turn, intervalMs);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        restart();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        removeCallbacks(turn);
        super.onDetachedFromWindow();
    }
}
