/*
 * Draws a layered drawable with a red circular badge in its top-right corner that shows an integer
 * count. The constructor prepares one shared Paint, with text size and padding converted from
 * density-independent pixels, then calls setCounter. setCounter measures the count's text into
 * mTextBounds, and draw sizes and places the circle from those bounds, so the count must change
 * only through setCounter to stay measured.
 */
package it.norvevia.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class BadgeTextViewDrawable extends LayerDrawable {

    private final int BADGE_TEXT_DIP = 16;

    private final float PADDING_DIP = 3;

    private final float PADDING;

    private int mCounter = 0;

    private View mParent;

    private Paint mPaint;

    private Rect mTextBounds;

    public BadgeTextViewDrawable(View parent, Drawable[] layers) {
        super(layers);

        mParent = parent;
        
        mPaint = new Paint();

        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        DisplayMetrics metrics = parent.getResources().getDisplayMetrics();
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BADGE_TEXT_DIP, metrics);
        mPaint.setTextSize(size);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mTextBounds = new Rect();

        PADDING = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DIP, metrics);
        
        setCounter(0);
    }

    public void setCounter(int counter) {
        mCounter = counter;
        String text = String.valueOf(mCounter);
        mPaint.getTextBounds(text, 0, text.length(), mTextBounds);

        invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Radius is half the larger side of the measured text plus padding; for example, bounds of
        // 20x16 px with 3 px padding give 10 + 3 = 13.
        final float radius = (mTextBounds.width() > mTextBounds.height() ? mTextBounds.width() : mTextBounds.height()) / 2.0F + PADDING;
        final Rect cRect = new Rect();
        canvas.getClipBounds(cRect);
        // The centre sits one radius in from the clip's right and top edges, so the circle touches
        // that corner.
        final float cX = cRect.right - radius;
        final float cY = cRect.top + radius;

        mPaint.setColor(Color.RED);
        mPaint.setStyle(Style.FILL_AND_STROKE);
        canvas.drawCircle(cX, cY, radius, mPaint);

        mPaint.setColor(Color.WHITE);
        // Align.CENTER centres the text on cX; its baseline sits the text height plus padding
        // below the clip top.
        canvas.drawText(String.valueOf(mCounter), cX, cRect.top + mTextBounds.height() + PADDING, mPaint);
    }
}
