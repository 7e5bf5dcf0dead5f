/*
 * A seek bar that paints its progress as a time label above the thumb, with each step counting as
 * 30 minutes, and reports an x position for an external indicator. Touch start and stop arrive
 * through the platform listener installed in init, which forwards them to the
 * OnIndicatorSeekBarChangeListener. Progress, together with the indicator x, is instead reported
 * from onDraw on every redraw. Registering a plain OnSeekBarChangeListener through the inherited
 * setter replaces the forwarding listener, and start and stop then no longer reach the indicator
 * listener.
 */
package com.example.nightlamp.Util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.example.nightlamp.R;

public class MySeekbar extends AppCompatSeekBar {

    private Paint mPaint;
    private Rect mProgressTextRect = new Rect();
    /**
     * Field initializers run after the superclass constructor, so getResources works here. Both
     * widths are in pixels.
     */
    private int mThumbWidth = dp2px(25);
    private int mIndicatorWidth = dp2px(50);//指示器宽度
    private OnIndicatorSeekBarChangeListener mIndicatorSeekBarChangeListener;

    public MySeekbar(Context context) {
        this(context, null);
    }

    public MySeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    public MySeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new TextPaint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.parseColor("#ffffff"));

        // Half a thumb of padding on each side keeps the thumb drawable inside the view at
        // progress 0 and at max.
        setPadding(mThumbWidth / 2, 0, mThumbWidth / 2, 0);
        //设置监听事件
        this.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mIndicatorSeekBarChangeListener != null)
                    mIndicatorSeekBarChangeListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mIndicatorSeekBarChangeListener != null)
                    mIndicatorSeekBarChangeListener.onStopTrackingTouch(seekBar);
            }
        });
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 每一格进度代表30分钟
        String text = getProgress() * 30 / 60 + "时" + getProgress()*30%60+"分";

        mPaint.getTextBounds(text, 0, text.length(), mProgressTextRect);
        float fraction = getProgress() * 1.0f / getMax();

        float progressTextX;
        float progressTextY;

        /*移动时游标达到24后文字显示到游标左侧*/
        if (getProgress()>=24){
            progressTextX = getWidth() * fraction-mProgressTextRect.width()-text.length()/2f;
        }else {
            progressTextX = getWidth() * fraction;
        }

        progressTextY = getHeight() / 2f + mProgressTextRect.height() / 2f;

        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.seekbar_text_size));
        mPaint.setColor(Color.parseColor("#000000"));
        // The baseline works out to one text height above the vertical center, so the label sits
        // above the track.
        canvas.drawText(text, progressTextX, progressTextY - mProgressTextRect.height() * 1.5f, mPaint);

        if (mIndicatorSeekBarChangeListener != null) {
            // With width 1000 px, fraction 0.5, thumb 25 px and indicator 50 px, x = 500 - 12.5 -
            // 12.5 = 475.
            progressTextX = getWidth() * fraction - (mIndicatorWidth - mThumbWidth) / 2f - mThumbWidth * fraction;
            mIndicatorSeekBarChangeListener.onProgressChanged(this, getProgress(), progressTextX);
        }
    }

    public interface OnIndicatorSeekBarChangeListener {
        void onProgressChanged(SeekBar seekBar, int progress, float progressTextX);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    /**
     * Overload that takes the indicator interface. It only stores the listener, which onDraw and
     * the forwarding listener read.
     */
    public void setOnSeekBarChangeListener(OnIndicatorSeekBarChangeListener indicatorSeekBarChangeListener) {
        this.mIndicatorSeekBarChangeListener = indicatorSeekBarChangeListener;
    }

    public int dp2px(float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }

    private int sp2px(float spValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, getResources().getDisplayMetrics());
    }
}
