/*
 * Sizes a SurfaceView so its measured box keeps the aspect ratio of the video size given to
 * setVideoSize, fitted inside whatever the parent's measure specs allow. Changing the video size
 * or the rotation requests a new layout, because onMeasure reads both. A quarter-turn rotation
 * swaps the width and height specs first, so the ratio applies to the box as it ends up on screen.
 * Until both video dimensions are positive, the default SurfaceView sizing is kept.
 */
package com.zeus.ads.api.e;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * 按视频宽高比测量尺寸的SurfaceView
 */
public class AspectRatioSurfaceView extends SurfaceView {
    /**
     * Video dimensions in pixels; both start at zero, which makes onMeasure fall back to
     * getDefaultSize.
     */
    private int videoHeight;
    private int videoWidth;

    public AspectRatioSurfaceView(Context context) {
        this(context, null);
    }

    public AspectRatioSurfaceView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioSurfaceView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }


    /**
     * Only a real change calls requestLayout, so repeating the same size costs no extra layout
     * pass.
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
        // Only exactly 90 or 270 degrees swap the specs; other angles are measured unrotated.
        float rotation = getRotation();
        if (rotation == 90.0f || rotation == 270.0f) {
            int swap = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;

            heightMeasureSpec = swap;
        }
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            width = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            // Both sides are fixed, so the video is fitted inside the box. Example: a 1920x1080
            // video in a 1000x1000 box gives widthProduct 1,920,000 and heightProduct 1,080,000,
            // so height becomes 1,080,000 / 1920 = 562 and width stays 1000.
            if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                int widthProduct = videoWidth * heightSize;
                int heightProduct = videoHeight * width;
                // The box is relatively wider than the video, so the width shrinks to keep the
                // ratio and the height fills the box.
                if (widthProduct < heightProduct) {
                    width = widthProduct / videoHeight;
                    height = heightSize;
                } else if (widthProduct > heightProduct) {
                    height = heightProduct / videoWidth;
                } else {
                    height = heightSize;
                }
            } else if (widthMode == MeasureSpec.EXACTLY) {
                // Width is fixed and height follows the ratio, unless an AT_MOST height cap is
                // smaller; then the height is set to the cap and the width shrinks to match it.
                int ratioHeight = (width * videoHeight) / videoWidth;
                if (heightMode != MeasureSpec.AT_MOST || ratioHeight <= heightSize) {
                    height = ratioHeight;
                } else {
                    width = (videoWidth * heightSize) / videoHeight;
                    height = heightSize;
                }
            } else if (heightMode == MeasureSpec.EXACTLY) {
                // Height is fixed and width follows the ratio, unless an AT_MOST width cap is
                // smaller; then the width stays at the cap and the height shrinks to match it.
                int ratioWidth = (videoWidth * heightSize) / videoHeight;
                if (widthMode != MeasureSpec.AT_MOST || ratioWidth <= width) {
                    width = ratioWidth;
                    height = heightSize;
                } else {
                    height = (videoHeight * width) / videoWidth;
                }
            } else {
                // Neither side is fixed, so the native video size is used, scaled down first to an
                // AT_MOST height cap and then to an AT_MOST width cap.
                int scaledWidth;
                if (heightMode == MeasureSpec.AT_MOST && videoHeight > heightSize) {
                    scaledWidth = (heightSize * videoWidth) / videoHeight;
                    height = heightSize;
                } else {
                    scaledWidth = videoWidth;
                    height = videoHeight;
                }
                if (widthMode == MeasureSpec.AT_MOST && scaledWidth > width) {
                    height = (videoHeight * width) / videoWidth;
                } else {
                    width = scaledWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Rotation feeds the spec swap in onMeasure, so any change must trigger a new measure.
     */
    @Override
    public void setRotation(float rotation) {
        if (rotation != getRotation()) {
            super.setRotation(rotation);
            requestLayout();
        }
    }
}
