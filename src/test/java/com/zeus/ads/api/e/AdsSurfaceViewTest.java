/*
 * Checks that AspectRatioSurfaceView, measured in an exact 1080 by 1080 box, keeps the video's
 * aspect ratio inside it and recomputes after each setVideoSize.
 */
package com.zeus.ads.api.e;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsSurfaceViewTest {

    private static String measure(AspectRatioSurfaceView view) {
        int spec = MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void keepsTheRatioWhenOneSideOfTheVideoChanges() {
        AspectRatioSurfaceView view = new AspectRatioSurfaceView(RuntimeEnvironment.getApplication());
        view.setVideoSize(1920, 1080);
        // Landscape fills the width: 1080 * 1080 / 1920 = 607.5, cut to 607; portrait fills the
        // height instead: 1080 * 1080 / 1440 = 810 wide.
        assertEquals("1080x607", measure(view));
        view.setVideoSize(1920, 1440);
        assertEquals("1080x810", measure(view));
        view.setVideoSize(1080, 1440);
        assertEquals("810x1080", measure(view));
    }
}
