package com.zeus.ads.api.e;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * 按视频宽高比测量尺寸的SurfaceView
 */
public class AspectRatioSurfaceView extends SurfaceView {
    private int videoHeight;
    private int videoWidth;

    public AspectRatioSurfaceView(Context context) {
        this(context, (AttributeSet) null);
    }

    public AspectRatioSurfaceView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioSurfaceView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }


    /**
     * A new size requests a fresh layout pass. Until both values are positive, onMeasure falls
     * back to the default sizing.
     */
    public void setVideoSize(int width, int height) {
        if (this.videoWidth != width || this.videoHeight != height) {
            this.videoWidth = width;
            this.videoHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At 90 or 270 degrees the content is turned a quarter, so the parent's width and height
        // constraints are swapped before measuring.
        float mRotation = getRotation();
        if (mRotation == 90.0f || mRotation == 270.0f) {
            int i = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;

            heightMeasureSpec = i;
        }
        int defaultSize = getDefaultSize(videoWidth, widthMeasureSpec);
        int defaultSize2 = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            defaultSize = MeasureSpec.getSize(widthMeasureSpec);
            int mode2 = MeasureSpec.getMode(heightMeasureSpec);
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // 1073741824 is MeasureSpec.EXACTLY and Integer.MIN_VALUE is MeasureSpec.AT_MOST.
            if (mode == 1073741824 && mode2 == 1073741824) {
                // Both sides are fixed, so ratios are compared by cross-multiplying and the
                // oversized side shrinks. For example, a 1920x1080 video in a 1080x1080 box gives
                // 2073600 > 1166400, so the height becomes 1166400/1920 = 607.
                int i = videoWidth * size;
                int i2 = videoHeight * defaultSize;
                if (i < i2) {
                    defaultSize = i / videoHeight;
                    defaultSize2 = size;
                } else if (i > i2) {
                    defaultSize2 = i2 / videoWidth;
                } else {
                    defaultSize2 = size;
                }
            } else if (mode == 1073741824) {
                // Only the width is fixed, so the height follows the ratio. If an AT_MOST height
                // bound is smaller, the height is capped and the width is recomputed from it.
                int i3 = (defaultSize * videoHeight) / videoWidth;
                if (mode2 != Integer.MIN_VALUE || i3 <= size) {
                    defaultSize2 = i3;
                } else {
                    defaultSize = (videoWidth * size) / videoHeight;
                    defaultSize2 = size;
                }
            } else if (mode2 == 1073741824) {
                // Only the height is fixed, so the width follows the ratio. If an AT_MOST width
                // bound is smaller, the width is capped and the height is recomputed from it.
                int i4 = (videoWidth * size) / videoHeight;
                if (mode != Integer.MIN_VALUE || i4 <= defaultSize) {
                    defaultSize = i4;
                    defaultSize2 = size;
                } else {
                    defaultSize2 = (videoHeight * defaultSize) / videoWidth;
                }
            } else {
                int i5;
                // Neither side is fixed. Start from the video's own size, then scale down to any
                // AT_MOST bound, height first, then width.
                if (mode2 == Integer.MIN_VALUE && videoHeight > size) {
                    i5 = (size * videoWidth) / videoHeight;
                    defaultSize2 = size;
                } else {
                    i5 = videoWidth;
                    defaultSize2 = videoHeight;
                }
                if (mode == Integer.MIN_VALUE && i5 > defaultSize) {
                    defaultSize2 = (videoHeight * defaultSize) / videoWidth;
                } else {
                    defaultSize = i5;
                }
            }
        }
        setMeasuredDimension(defaultSize, defaultSize2);
    }

    @Override
    public void setRotation(float f) {
        // Rotation decides whether the measure specs are swapped, so a change needs a new layout.
        // Setting the same value does nothing.
        if (f != getRotation()) {
            super.setRotation(f);
            requestLayout();
        }
    }
}
