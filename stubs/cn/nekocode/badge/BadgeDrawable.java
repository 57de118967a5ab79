/*
 * Stand-in for the badge library's BadgeDrawable. Draws a number in white on a rounded red
 * rectangle, sized from the text size and padding. toSpannable() gives a
 * SpannableString that shows the drawable through an ImageSpan, for use inside text.
 */
package cn.nekocode.badge;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

public class BadgeDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The badge and text colours are fixed in this stub, whereas the library's builder lets
     * callers set both.
     */
    private static final int BADGE_COLOR = 0xffcc3333;
    private static final int TEXT_COLOR = 0xffffffff;
    private float textSize = 24;
    private float paddingLeft = 6, paddingTop = 6, paddingRight = 6, paddingBottom = 6;
    private int alpha = 255;
    private int number;

    private BadgeDrawable() {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public static class Builder {
        private final BadgeDrawable badge = new BadgeDrawable();

        /**
         * Every type shows the number, so the type is accepted and not used.
         */
        public Builder type(int type) {
            return this;
        }

        public Builder number(int number) {
            badge.number = number;
            return this;
        }

        public Builder textSize(float size) {
            badge.textSize = size;
            return this;
        }

        /**
         * The centre padding separates two texts in a badge; a number badge has one text.
         */
        public Builder padding(float left, float top, float right, float bottom, float center) {
            badge.paddingLeft = left;
            badge.paddingTop = top;
            badge.paddingRight = right;
            badge.paddingBottom = bottom;
            return this;
        }

        public BadgeDrawable build() {
            return badge;
        }
    }

    @Override
    public int getIntrinsicWidth() {
        paint.setTextSize(textSize);
        int width = (int) (paint.measureText(String.valueOf(number)) + paddingLeft + paddingRight);
        return Math.max(width, getIntrinsicHeight());
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (textSize + paddingTop + paddingBottom);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        float radius = rect.height() / 2;
        paint.setColor(BADGE_COLOR);
        paint.setAlpha(alpha);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(TEXT_COLOR);
        paint.setAlpha(alpha);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = rect.centerY() - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(String.valueOf(number), rect.centerX(), baseline, paint);
    }

    public SpannableString toSpannable() {
        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
        SpannableString text = new SpannableString(" ");
        text.setSpan(new ImageSpan(this, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
