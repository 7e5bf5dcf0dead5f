/*
 * Draws a disc whose hue sweeps around the centre and fades to white toward it. Each touch down or
 * move is turned into an HSV colour: hue comes from the angle, saturation from the distance to the
 * centre, and value is fixed at 1. The resulting colour goes to the listener, if one is set.
 */
package com.example.nightlamp.Util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 取色盘：角度为色相，离圆心的距离为饱和度，触摸时把手指下的颜色交给监听
 */
public class ColorChoose extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangedListener listener;

    public interface OnColorChangedListener {
        void onColorChange(int color);
    }

    public ColorChoose(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener l) {
        this.listener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the shorter side, so the circle fits inside the view. A zero-sized view draws
        // nothing.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy);
        if (radius <= 0) return;
        // Seven stops cover hues 0, 60, up to 300, and back to 0, since 6 × 60 % 360 is 0. The
        // sweep therefore closes on red without a seam.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f % 360, 1f, 1f});
        }
        paint.setShader(new SweepGradient(cx, cy, hues, null));
        canvas.drawCircle(cx, cy, radius, paint);
        // A second circle runs from white at the centre to transparent at the edge over the hue
        // disc. This matches the touch mapping, where saturation grows with distance.
        paint.setShader(new RadialGradient(cx, cy, radius, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
            // The floor of 1 keeps a zero-sized view from dividing by zero.
            float radius = Math.max(1f, Math.min(getWidth(), getHeight()) / 2f);
            // atan2 gives -180 to 180 degrees, with y pointing down, which is the same direction
            // the SweepGradient turns. Adding 360 and taking the remainder brings the angle to
            // 0–360. For example, a touch straight above the centre gives -90, which becomes 270.
            float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
            // Capped at 1, so touches outside the circle, for example in a corner at 1.4 radii,
            // give full saturation.
            float saturation = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
            if (listener != null) {
                listener.onColorChange(Color.HSVToColor(new float[]{hue, saturation, 1f}));
            }
            // Returning true for the down event is what makes the view receive the moves that
            // follow.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
