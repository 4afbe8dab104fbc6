/*
 * Animates a burst of 80 star images from given points inside this FrameLayout, stepping them with
 * its own Handler. startStarAnimation reads the view size and gives each StarObject a random size.
 * Init then gives each star a start position, velocity, sway and lifetime, and the method adds the
 * star's ImageView and schedules the first refresh. Each MESSAGE_ANIM_REFRESH runs
 * runStarAnimation, which moves every star, applies acceleration and fading through layout margins
 * and alpha, and reschedules itself every FRAME_TIME ms. When no star is left above the bottom
 * edge, clearStarAnimation removes everything. animToUse picks the motion model, and the date
 * captured at construction picks the image.
 */
package uk.co.zalnovik.fialfree;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Random;

public class FIALAnimLayout extends FrameLayout
{
    public static final int STAR_LIFE_TIME = 1500;
    public static final int STAR_FADE_TIME = 1500;

    public static final int STAR_XSLOWDOWNS_BEFORE_SWAY = 20;
    public static final int STAR_SWAY_FRAMES = 5;
    private Context mContext;

    public static final int MESSAGE_ANIM_REFRESH = 20000;

    /**
     * Milliseconds between frames. Movement is counted per frame, while fading uses elapsed
     * uptime.
     */
    private final int FRAME_TIME = 30;

    public int imageToUse = 0;
    public int animToUse = 0;
    public int month = 0;
    public int dayOfMonth = 0;

    protected RefreshHandler mRedrawHandler = new RefreshHandler();

    class RefreshHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ANIM_REFRESH:
                    FIALAnimLayout.this.runStarAnimation();
                    break;
            }
        }

        /**
         * Removes any queued refresh before posting a new one, so at most one frame is pending at
         * a time.
         */
        public void sleep(long delayMillis) {
            this.removeMessages(MESSAGE_ANIM_REFRESH);

            sendMessageDelayed(obtainMessage(MESSAGE_ANIM_REFRESH), delayMillis);
        }
    }

    public Random mRandom = new Random();

    public int mViewSizeX = -1;
    public int mViewSizeY = -1;

    public long mStartTime = 0;
    public long mLastFrameTime = 0;

    public class StarObject
    {
        public float     	mPositionX;
        public float 		mPositionY;
        public float		mVelocityX;
        public float		mVelocityY;
        public int			mLifeTime;
        public int			mFadeTime;
        public int			mSize;
        public int mXSlowdowns;

        public int mSways;
        public int mSwaysIterator;
        public int mSwayFrames;
        public float mSwayExtent;

        public ImageView mStarImage;

        /**
         * Needs mSize set first, since the star is centred on (x, y) by subtracting half its size.
         */
        public void Init(int x, int y)
        {
            mXSlowdowns = 0;

            // sway values
            mSwayFrames = mRandom.nextInt(STAR_SWAY_FRAMES) + 2;
            if (mRandom.nextInt(STAR_XSLOWDOWNS_BEFORE_SWAY) < STAR_SWAY_FRAMES * 2) {
                mSways = -mSwayFrames; // left sway
                mSwaysIterator = 1;
            } else {
                mSways = mSwayFrames;  // right sway
                mSwaysIterator = -1;
            }

            // Scales the sideways sway push, from 0.5 to 1.0.
            mSwayExtent = 0.5f + (mRandom.nextFloat() * 0.5f);

            // star lifetimes & fadeout
            mLifeTime = 300 + mRandom.nextInt(800);
            mFadeTime = 300 + mRandom.nextInt(800);

            mPositionX = x - (mSize / 2);
            mPositionY = y - (mSize / 2);

            // starburst
            if (animToUse == 2) {
                // Mode 2 shoots upward. For example, width 1080 and height 1920 give vx from -9 to
                // 8 and vy from -8 to -23 px per frame. nextInt needs positive bounds, so the
                // width must be at least 60 and the height at least 120.
                mVelocityX = mRandom.nextInt(mViewSizeX / 60) - (mViewSizeX / 120);
                mVelocityY = -(mViewSizeY / 240 + (mRandom.nextInt (mViewSizeY / 120)));

            } else if (animToUse == 1) {
                mVelocityX = (((mRandom.nextFloat() - 0.5f) * 3.0f)*(mViewSizeX / 480.0f));
                mVelocityY = (((mRandom.nextFloat() - 0.5f) * 3.0f)*(mViewSizeX / 480.0f));
            }
            else {
                // Default mode: both components lie within ±2.5 × width/480 px per frame, scaled
                // by the width alone; for example, width 1080 gives up to ±5.6.
                mVelocityX = (((mRandom.nextFloat() - 0.5f) * 5.0f)*(mViewSizeX / 480.0f));
                mVelocityY = (((mRandom.nextFloat() - 0.5f) * 5.0f)*(mViewSizeX / 480.0f));
            }
        }
    }

    public StarObject[] mStars = null;

    /**
     * Queued refreshes are removed before mStars is nulled, so runStarAnimation, which reads
     * mStars, does not run afterwards.
     */
    public void clearStarAnimation()
    {
        if (mRedrawHandler != null)
            mRedrawHandler.removeCallbacksAndMessages(null);
        this.removeAllViews();
        mStars = null;
    }

    private int count = 0;

    public FIALAnimLayout(Context c, AttributeSet attrs) {
        super(c, attrs);
        this.mContext = c;
        // The date is read once here, so the festive image depends on when the view was created.
        Calendar cal = Calendar.getInstance();
        month = cal.get(Calendar.MONTH);
        dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    }

    public void runStarAnimation()
    {
        // Integer division, then stored as a float; this is the speed cap for falling stars in
        // mode 2.
        float y_velocity_limit = mViewSizeY/60;
        int so_many_active_stars = 0;
        long now = SystemClock.uptimeMillis();
        long time_from_start = now - mStartTime;
        mLastFrameTime = now;

        for (int i = 0; i < mStars.length; i++)
        {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mStars[i].mStarImage.getLayoutParams();

            // Mode 0 gives a light pull, for example 1920/15000 = 0.128 px per frame per frame.
            // Mode 1 gives none, and mode 2 gives a stronger 1920/1600 = 1.2.
            float y_acceleration = mViewSizeY/15000.0f;
            if (animToUse == 1)
                y_acceleration = 0.0f;
            else if (animToUse == 2)
                y_acceleration = mViewSizeY/1600.0f;

            // Only the bottom edge retires a star; one that leaves by a side or the top still
            // counts as active and keeps the loop running.
            if (mStars[i].mPositionY > mViewSizeY) {
                // this one is now off the screen - just delete it.
                removeView(mStars[i].mStarImage);
            } else {
                // add to count if item still on screen
                so_many_active_stars++;

                if (animToUse == 2)
                {
                    if (mStars[i].mVelocityY > 0)  // moving downwards?
                    {
                        // reduce the acceleration as the downward speed builds up
                        float clamped_velocity_y = mStars[i].mVelocityY;
                        if (clamped_velocity_y > y_velocity_limit)
                            clamped_velocity_y = y_velocity_limit;
                        // 0 at rest up to 1 at the speed limit, so the added gravity shrinks to
                        // zero as the star reaches y_velocity_limit.
                        float fudge = (clamped_velocity_y / y_velocity_limit);
                        // For example, height 1920 gives a limit of 32; vy 16 gives fudge 0.5, so
                        // the acceleration is 1.2 - 0.6 = 0.6.
                        y_acceleration
                                = (mViewSizeY / 1600.0f) - (fudge * mViewSizeY / 1600.0f * 1.0f);

                        // sway the stars from side to side while they fall
                        if (mStars[i].mSways < 0) {
                            mStars[i].mVelocityX -= (mViewSizeX / 1000.0f) * mStars[i].mSwayExtent;
                        } else if (mStars[i].mSways > 0) {
                            mStars[i].mVelocityX += (mViewSizeX / 1000.0f) * mStars[i].mSwayExtent;
                        }
                        // mSways steps by one each falling frame between -mSwayFrames and
                        // +mSwayFrames and reverses at each end, so the sideways push alternates.
                        mStars[i].mSways += mStars[i].mSwaysIterator;
                        if (mStars[i].mSways == mStars[i].mSwayFrames) {
                            mStars[i].mSwaysIterator = -1;
                        } else if (mStars[i].mSways == -mStars[i].mSwayFrames) {
                            mStars[i].mSwaysIterator = 1;
                        }
                    }
                }

                // update the position info
                mStars[i].mPositionX += mStars[i].mVelocityX * 1.0f;
                mStars[i].mPositionY += mStars[i].mVelocityY * 1.0f;

                // now apply gravity
                if (y_acceleration != 0.0f) {
                    // Friction applies only when the acceleration is non-zero, so in mode 1 stars
                    // keep a constant velocity.
                    mStars[i].mVelocityX *= 0.95f; // friction
                    mStars[i].mVelocityY += y_acceleration * 1.0f;
                }
                // The position is applied as top-left margins, truncated to whole pixels.
                layoutParams.setMargins((int)mStars[i].mPositionX, (int)mStars[i].mPositionY, 0, 0);
                mStars[i].mStarImage.setLayoutParams(layoutParams);

                // now handle the fadeout of the stars.
                if (time_from_start > mStars[i].mLifeTime) {
                    // Alpha goes from 1 to 0 over mFadeTime after mLifeTime; for example, life
                    // 500, fade 1000 and 1000 ms elapsed give 0.5, which is alpha 127. A fully
                    // faded star still counts as active until it passes the bottom.
                    float fade = 1.0f - (float) (time_from_start - mStars[i].mLifeTime) / mStars[i].mFadeTime;
                    if (fade < 0.0f)
                        fade = 0.0f;
                    int fade_amount = (int) (fade * 255.0f);
                    mStars[i].mStarImage.setAlpha(fade_amount);
                }
            }
        }

        count++;
        // Reschedule while any star remains; otherwise tear everything down.
        if (so_many_active_stars != 0)
        {
            if (mRedrawHandler != null)
                mRedrawHandler.sleep(FRAME_TIME);
        }
        else
        {
            clearStarAnimation();
        }
    }

    public void onLayout (boolean changed,
                             int l,
                             int t,
                             int r,
                             int b)
    {
        super.onLayout(changed, l, t, r, b);
    }

    public void startStarAnimation(int pop_x[], int pop_y[])
    {
        // remove any lingering animation and child views before we do anything else.
        this.mRedrawHandler.removeCallbacksAndMessages(null);
        // Clearing first makes a new call restart the burst rather than add stars to a running
        // one.
        this.removeAllViews();

        // nothing can be done until the view has a size
        mViewSizeX = this.getWidth();
        mViewSizeY = this.getHeight();
        // Before layout the size is 0, so the call does nothing and no frame is scheduled.
        if (mViewSizeX <= 0 || mViewSizeY <= 0)
            return;

        count = 0;

        imageToUse = R.drawable.star;

        // use a different star image from 21 December
        if (month == Calendar.DECEMBER && dayOfMonth >= 21) {
            imageToUse = R.drawable.star_festive;
        }

        // This method selects the default motion model, 0.
        animToUse = 0;

        mStars = new StarObject[80];

        mStartTime = SystemClock.uptimeMillis();
        mLastFrameTime = SystemClock.uptimeMillis();

        for (int i = 0; i < mStars.length; i++)
        {
            mStars[i] = new StarObject();
            // Size is width/30 plus up to width/30 - 1 more; for example, width 1080 gives 36 to
            // 71 px. nextInt needs a positive bound, so the width must be at least 30.
            mStars[i].mSize = (mViewSizeX / 30) + (mRandom.nextInt(mViewSizeX / 30));

            // Stars cycle through the first four points, so pop_x and pop_y need at least four
            // entries; 20 stars start at each point.
            mStars[i].Init(
                    pop_x[i % 4],
                    pop_y[i % 4]);
            mStars[i].mStarImage = new ImageView(mContext);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mStars[i].mSize, mStars[i].mSize, Gravity.LEFT | Gravity.TOP);
            layoutParams.setMargins((int)mStars[i].mPositionX, (int)mStars[i].mPositionY, 0, 0);
            mStars[i].mStarImage.setLayoutParams(layoutParams);
            mStars[i].mStarImage.setImageResource(imageToUse);
            this.addView(mStars[i].mStarImage);
        }

        if (mRedrawHandler != null)
            mRedrawHandler.sleep(FRAME_TIME);
    }
}
