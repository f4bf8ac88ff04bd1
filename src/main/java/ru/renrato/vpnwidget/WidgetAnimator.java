/*
 * Plays a frame-by-frame background transition on every widget instance by posting one delayed
 * main-thread update per frame. Each call bumps a shared generation counter, and queued frames
 * from older calls discard themselves, so only the latest animation draws. The last frame runs
 * onComplete on the main thread, so the caller can continue once the widget shows its end state.
 */
package ru.renrato.vpnwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import java.util.concurrent.atomic.AtomicInteger;

final class WidgetAnimator {
    /**
     * With 12 frames the animation spans 11 × 70 = 770 ms from first to last update.
     */
    private static final int FRAME_DELAY_MS = 70;
    private static final AtomicInteger ANIMATION_GENERATION = new AtomicInteger();

    /**
     * Ordered from off to on; disabling plays the same frames reversed, starting at
     * widget_background_on.
     */
    private static final int[] ENABLE_FRAMES = {
            R.drawable.widget_background_off,
            R.drawable.widget_transition_1,
            R.drawable.widget_transition_2,
            R.drawable.widget_transition_3,
            R.drawable.widget_transition_4,
            R.drawable.widget_transition_5,
            R.drawable.widget_transition_6,
            R.drawable.widget_transition_7,
            R.drawable.widget_transition_8,
            R.drawable.widget_transition_9,
            R.drawable.widget_transition_10,
            R.drawable.widget_background_on
    };

    private WidgetAnimator() {}

    static void animate(Context context, boolean enabling, Runnable onComplete) {
        int generation = ANIMATION_GENERATION.incrementAndGet();
        int[] frames = enabling ? ENABLE_FRAMES : reverse(ENABLE_FRAMES);
        Handler handler = new Handler(Looper.getMainLooper());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName widget = new ComponentName(context, VpnWidgetProvider.class);

        for (int index = 0; index < frames.length; index++) {
            int frame = frames[index];
            boolean finalFrame = index == frames.length - 1;
            handler.postDelayed(() -> {
                // A newer animation has started; drop frames of this one.
                if (generation != ANIMATION_GENERATION.get()) {
                    return;
                }
                RemoteViews views = new RemoteViews(
                        context.getPackageName(),
                        R.layout.vpn_widget
                );
                views.setInt(R.id.widget_button, "setBackgroundResource", frame);
                views.setImageViewResource(R.id.widget_button, R.drawable.widget_shield_p);
                // Each frame pushes a fresh RemoteViews to every instance, so the click action is
                // set again on every frame.
                VpnWidgetProvider.attachToggleAction(context, views);
                appWidgetManager.updateAppWidget(widget, views);
                // If a newer animation starts first, this onComplete never runs.
                if (finalFrame) {
                    onComplete.run();
                }
            }, index * (long) FRAME_DELAY_MS);
        }
    }

    private static int[] reverse(int[] source) {
        int[] result = new int[source.length];
        for (int index = 0; index < source.length; index++) {
            result[index] = source[source.length - 1 - index];
        }
        return result;
    }
}
