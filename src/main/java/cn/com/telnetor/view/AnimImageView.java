/*
 * ImageView that plays frame animation by cycling through drawable resource ids on a Handler bound
 * to the main looper. startAnim posts nextFrame, which shows the current frame, moves the index on
 * modulo the array length and reposts itself after intervalTime ms. This repeats until stopAnim
 * clears isRunning and removes pending posts. Detaching from the window stops the animation.
 */
package cn.com.telnetor.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 帧动画图片：按间隔时间循环显示一组图片
 */
public class AnimImageView extends ImageView {

    private int[] images;
    private int intervalTime = 100;
    private int index = 0;
    private boolean isRunning = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop. A stop, or a null or empty array, halts
            // the animation.
            if (!isRunning || images == null || images.length == 0) {
                return;
            }
            setImageResource(images[index]);
            // With 3 images the index runs 0, 1, 2, 0 and so on.
            index = (index + 1) % images.length;
            handler.postDelayed(this, intervalTime);
        }
    };

    public AnimImageView(Context context) {
        super(context);
    }

    public AnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resets the index. If the animation is running, the new frames start on the next tick.
     */
    public void setImages(int[] images) {
        this.images = images;
        index = 0;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public void startAnim() {
        // Prevents a second self-reposting loop, which would double the frame rate.
        if (isRunning) {
            return;
        }
        isRunning = true;
        index = 0;
        handler.post(nextFrame);
    }

    public void stopAnim() {
        isRunning = false;
        handler.removeCallbacks(nextFrame);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnim();
        super.onDetachedFromWindow();
    }
}
