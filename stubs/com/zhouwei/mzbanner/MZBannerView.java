// Stand-in for MZBannerView (com.zhouwei.mzbanner), written for this app.
// Holds only the members the app calls.
package com.zhouwei.mzbanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A rotating banner. setPages makes one holder view per page (createView, then onBind) and
 * shows the first; start() moves to the next page every delayed time (a main-looper Handler),
 * fading it in over the duration; pause() stops the rotation.
 */
public class MZBannerView<T> extends FrameLayout {
    private final List<View> pages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int current = 0;
    private int delayedTime = 3000;
    private int duration = 800;
    private boolean running = false;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (!running || pages.size() < 2) {
                return;
            }
            show((current + 1) % pages.size(), true);
            handler.postDelayed(this, delayedTime);
        }
    };

    public MZBannerView(Context context) {
        super(context);
    }

    public MZBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MZBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPages(List<T> datas, MZHolderCreator<? extends MZViewHolder<T>> creator) {
        removeAllViews();
        pages.clear();
        if (datas != null && creator != null) {
            for (int i = 0; i < datas.size(); i++) {
                MZViewHolder<T> holder = creator.createViewHolder();
                View view = holder.createView(getContext());
                holder.onBind(getContext(), i, datas.get(i));
                addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                pages.add(view);
            }
        }
        show(0, false);
    }

    private void show(int index, boolean animate) {
        current = index;
        for (int i = 0; i < pages.size(); i++) {
            View page = pages.get(i);
            page.setVisibility(i == index ? View.VISIBLE : View.GONE);
            if (i == index && animate) {
                page.setAlpha(0f);
                page.animate().alpha(1f).setDuration(duration).start();
            }
        }
    }

    /** Milliseconds each page stays. */
    public void setDelayedTime(int delayedTime) {
        this.delayedTime = delayedTime;
    }

    /** Milliseconds of the page change animation. */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void start() {
        pause();
        running = true;
        handler.postDelayed(next, delayedTime);
    }

    public void pause() {
        running = false;
        handler.removeCallbacks(next);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pause();
    }
}
