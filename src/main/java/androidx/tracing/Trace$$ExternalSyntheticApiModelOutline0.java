/*
 * Stateless static helpers, each forwarding to a single method or constructor on a view, surface
 * or media class and returning whatever that call returns. No state is shared and no call order is
 * required. The overloads of m differ only in their parameter types.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.MediaCodecInfo;
import android.util.AttributeSet;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;

import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static Drawable m(AppBarLayout appBarLayout) {
        return appBarLayout.getForeground();
    }

    public static void m_2() {
    }

    public static void m$1() {
    }

    /**
     * Passes all six arguments through unchanged and in the same order, including both trailing
     * int values.
     */
    public static void m(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static void m(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setKeyboardNavigationCluster(z);
    }

    /**
     * Sets the spot shadow colour, while the m overload with the same parameters sets the ambient
     * colour, so the two names must not be swapped.
     */
    public static void m$1(BottomAppBar bottomAppBar, int i) {
        bottomAppBar.setOutlineSpotShadowColor(i);
    }

    public static void m(BottomAppBar bottomAppBar, int i) {
        bottomAppBar.setOutlineAmbientShadowColor(i);
    }

    public static SurfaceSyncGroup m(String str) {
        return new SurfaceSyncGroup(str);
    }

    /**
     * Each call builds a new transaction; nothing is cached between calls.
     */
    public static SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    /**
     * Forwards the three ints to the performance point constructor in the order received.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int i, int i2, int i3) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }
}
