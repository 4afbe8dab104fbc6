/*
 * Runs an entry animation over this LinearLayout's children on its first layout pass, and an exit
 * animation when dismissLayout is called, reporting each phase through an optional Handler.
 * mCurrentLayoutState moves STARTING, ACTIVE, ENDING, DEAD. onLayout acts only in STARTING and
 * dismissLayout only in ACTIVE. When animations run, the shared animationListener posts
 * MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START or _END but does not change state. The state advances,
 * and children are re-enabled, only when animationEndMessageReceived is called. With animations
 * switched off or set to none, each phase sends its message and sets the next state directly.
 */
package uk.co.zalnovik.fialfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.util.Random;

public class AIF_LinearLayout extends LinearLayout {

    /**
     * Lifecycle stages held in mCurrentLayoutState; a layout passes through them as STARTING,
     * ACTIVE, ENDING, DEAD, which is not their numeric order.
     */
    public final static int STATE_ACTIVE = 1;
    public final static int STATE_STARTING = 0;
    public final static int STATE_ENDING = 2;
    public final static int STATE_DEAD = 3;

    /**
     * Animation kinds parsed from the animationStart and animationEnd attributes. FADE to EXPAND
     * are 1 to 4, so a random pick can be formed as ANIMATION_FADE plus nextInt(4).
     */
    public final static int ANIMATION_NONE = 0;
    public final static int ANIMATION_FADE = 1;
    public final static int ANIMATION_CASCADE = 2;
    public final static int ANIMATION_SLIDE = 3;
    public final static int ANIMATION_EXPAND = 4;
    /**
     * RANDOM is never played itself; it is swapped for one of the four concrete kinds each time a
     * phase starts.
     */
    public final static int ANIMATION_RANDOM = 20;

    /**
     * Message what-codes posted to mActivityHandler when the entry (START) or exit (END) phase
     * finishes.
     */
    public final static int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START = 10998;
    public final static int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END = 10999;
    private Handler mActivityHandler;

    /**
     * Optional interpolators for entry and exit; null leaves each Animation's default. Neither is
     * applied to the fade animations.
     */
    public Interpolator mInterp_in;
    public Interpolator mInterp_out;
    /**
     * When false, both phases skip their animations and move straight to the next state.
     */
    private boolean mAnimationsActive;

    private int mAnimationStart;
    private int mAnimationEnd;
    /**
     * Milliseconds of start delay added per child index, so children animate one after another;
     * 100 unless the animationElementLag attribute is given.
     */
    private int mAnimationElementLag;
    private int mCurrentLayoutState;


    public AIF_LinearLayout(Context context, AttributeSet attrs)  {
        super(context, attrs);
        mInterp_out = null;
        mInterp_in = null;
        mAnimationsActive = true;
        mAnimationStart = ANIMATION_NONE;
        mAnimationEnd = ANIMATION_NONE;
        mAnimationElementLag = 100;
        mCurrentLayoutState = STATE_STARTING;
        // A string matching none of the listed names leaves the kind at the ANIMATION_NONE set
        // above.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AIF_AnimatedLayout);

        // start animation attribute
        final String animationValue = a.getString(R.styleable.AIF_AnimatedLayout_animationStart);
        if (animationValue.contentEquals("none")) {
            mAnimationStart = ANIMATION_NONE;
        } else if (animationValue.contentEquals("fade")) {
            mAnimationStart = ANIMATION_FADE;
        } else if (animationValue.contentEquals("cascade")) {
            mAnimationStart = ANIMATION_CASCADE;
        } else if (animationValue.contentEquals("slide")) {
            mAnimationStart = ANIMATION_SLIDE;
        } else if (animationValue.contentEquals("expand")) {
            mAnimationStart = ANIMATION_EXPAND;
        }
        else if (animationValue.contentEquals("random")) {
            mAnimationStart = ANIMATION_RANDOM;
        }

        // end animation attribute
        final String animationEndValue = a.getString(R.styleable.AIF_AnimatedLayout_animationEnd);
        if (animationEndValue.contentEquals("none")) {
            mAnimationEnd = ANIMATION_NONE;
        } else if (animationEndValue.contentEquals("fade")) {
            mAnimationEnd = ANIMATION_FADE;
        } else if (animationEndValue.contentEquals("cascade")) {
            mAnimationEnd = ANIMATION_CASCADE;
        } else if (animationEndValue.contentEquals("slide")) {
            mAnimationEnd = ANIMATION_SLIDE;
        } else if (animationEndValue.contentEquals("expand")) {
            mAnimationEnd = ANIMATION_EXPAND;
        }
        else if (animationEndValue.contentEquals("random")) {
            mAnimationEnd = ANIMATION_RANDOM;
        }

        // Children are not clipped to the padding area, so parts moved into the padding by the
        // animations stay visible.
        setClipToPadding(false);

        // per-element animation lag attribute
        final String lag = a.getString(R.styleable.AIF_AnimatedLayout_animationElementLag);
        // The TypedArray is recycled once all three strings have been read; the lag text is parsed
        // afterwards from the String already obtained.
        a.recycle();
        if (lag != null) {
            // Surrounding whitespace is trimmed before parsing; text that is not an integer makes
            // parseInt throw NumberFormatException.
            mAnimationElementLag = Integer.parseInt(lag.trim());
        }
    }

    public int getLayoutState() {
        return mCurrentLayoutState;
    }

    /**
     * Only sets the flag read when a phase starts; an animation already running is not stopped.
     */
    public void setAnimationsActive(boolean a) {
        mAnimationsActive = a;
    }

    public void setActivityHandler(Handler h)
    {
        mActivityHandler = h;
    }

    public void setInterpolators(Interpolator i_in, Interpolator i_out)   {
        mInterp_in = i_in;
        mInterp_out = i_out;
    }

    /**
     * Starts the exit phase. It returns without effect unless the layout is ACTIVE, so a second
     * call, or a call during the entry animation, does nothing.
     */
    public void dismissLayout() {
        if (mCurrentLayoutState != STATE_ACTIVE)
            return;

        // No exit animation: post END at once and go to DEAD without waiting; the state changes
        // even when no handler is set.
        if (mAnimationEnd ==  ANIMATION_NONE || mAnimationsActive == false) {
            // we dont have any animations set up, so just kill the layout straight away.
            if (mActivityHandler != null) {
                Message msg = mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END);
                mActivityHandler.sendMessage(msg);
            }
            mCurrentLayoutState = STATE_DEAD;
            return;
        }

        // ENDING is set before the animations start, so that animationListener posts END rather
        // than START when the last one finishes.
        mCurrentLayoutState = STATE_ENDING;
        int anim_to_use = mAnimationEnd;
        if (mAnimationEnd == ANIMATION_RANDOM) {
            // nextInt(4) gives 0 to 3, so anim_to_use is 1 to 4; for example, 2 gives 3,
            // ANIMATION_SLIDE.
            anim_to_use = ANIMATION_FADE + new Random().nextInt(4); // choose the animation to play
        }

        // enumerate each of the child views of the activity layout
        int count = getChildCount();
        // With no children, no listener is attached, so END is never posted and the state stays
        // ENDING.
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            Animation op = null;
            // right and bottom hold the child's width and height, not edge coordinates; all four
            // are narrowed to short before being used as pixel distances.
            final short left = (short) child.getLeft();
            final short top = (short) child.getTop();
            final short right = (short) child.getWidth();
            final short bottom = (short) child.getHeight();
            int parentHeight = getHeight();

            // put together a sensible animation depending on which has been selected
            if (anim_to_use == ANIMATION_SLIDE) // slide off to left/right/top/bottom
            {
                // The first child moves up by its top plus its height, so its bottom edge ends at
                // the layout's top; for example, top 0 and height 120 give a -120 px shift.
                if (i == 0) {
                    // slide top layout up and off top of screen
                    op = new TranslateAnimation(0, 0,
                            0, -top - bottom);
                    op.setDuration(400);
                } else if (i == count-1) {
                    // slide bottom layout down and off bottom of screen
                    op = new TranslateAnimation(0, 0,
                            0,   top + bottom);
                    // The last child moves down by its top plus its height; for example, top 600
                    // and height 100 move it 700 px over 800 ms.
                    op.setDuration(800);
                } else {
                    // Middle children alternate. Odd indexes move left by left plus width, so
                    // their right edge reaches x 0, and even indexes move right by the same
                    // amount.
                    if ((i % 2) == 1) {
                        // slide odd items to the left and off screen
                        op = new TranslateAnimation(0, -left - right,
                                0, 0);
                        op.setDuration(800);
                    } else {
                        // slide even items to the right and off screen
                        op = new TranslateAnimation(0,  left + right,
                                0, 0);
                        op.setDuration(800);
                    }
                }
                // Offsets grow with the index, and the last child has the largest offset and an
                // 800 ms duration, so it finishes last and carries the listener.
                op.setStartOffset(mAnimationElementLag * i);
                // Fill-after keeps each child at its end position, off screen or invisible, after
                // the exit finishes.
                op.setFillAfter(true);
                if (mInterp_out != null)
                    op.setInterpolator(mInterp_out);
                if (i == (count - 1)) {
                    op.setAnimationListener(animationListener);
                }

            } else if (anim_to_use == ANIMATION_CASCADE) // cascade off screen from last element upwards
            {
                // drop each element down and off the bottom of the layout
                op = new TranslateAnimation(0, 0,
                        0, parentHeight);
                // Each child moves down by the layout's full height, which carries it below the
                // layout's bottom edge.
                op.setDuration(500);
                // Offsets run in reverse, so the bottom child drops first. For example, 4 children
                // with lag 100 get 300, 200, 100 and 0 ms, and child 0, which ends last, carries
                // the listener.
                op.setStartOffset(mAnimationElementLag * (count - 1 - i));
                op.setFillAfter(true);
                if (mInterp_out != null)
                    op.setInterpolator(mInterp_out);
                if (i == 0) {
                    op.setAnimationListener(animationListener);
                }

            } else if (anim_to_use == ANIMATION_FADE) // fade out and never return
            {
                // fade out any layout elements
                op = new AlphaAnimation(1.0f, 0.0f);
                op.setDuration(500);
                op.setStartOffset(mAnimationElementLag * (i));
                op.setFillAfter(true);
                if (i == count - 1) {
                    op.setAnimationListener(animationListener);
                }

            } else if (anim_to_use == ANIMATION_EXPAND) // shrink away
            {
                // Shrinks to nothing about the child's own centre, width/2 and height/2 in whole
                // pixels.
                op = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, right/2, bottom/2);
                op.setDuration(500);
                op.setStartOffset(mAnimationElementLag * (i));
                op.setFillAfter(true);
                if (mInterp_out != null)
                    op.setInterpolator(mInterp_out);
                if (i == count-1) {
                    op.setAnimationListener(animationListener);
                }
            }

            if (op != null) {
                child.startAnimation(op);
                // do not click on the menu items in transit
                child.setEnabled(false);
            }
        }
    }

    /**
     * Runs on every layout pass but animates only in STARTING. The state leaves STARTING only
     * through animationEndMessageReceived, so a layout pass before that call builds and starts the
     * entry animations again.
     */
    public void onLayout (boolean changed,
                             int l,
                             int t,
                             int r,
                             int b)     {

        super.onLayout(changed, l, t, r, b);

        if (mCurrentLayoutState == STATE_STARTING)  // we need to fire the start animations now
        {
            int anim_to_use = mAnimationStart;

            // No entry animation: post START and become ACTIVE at once. Children were never
            // disabled, so nothing needs re-enabling.
            if (mAnimationStart == ANIMATION_NONE || mAnimationsActive == false) {
                // we dont have any animations set up, so the layout is active straight away.
                if (mActivityHandler != null) {
                    Message msg = mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START);
                    mActivityHandler.sendMessage(msg);
                }
                mCurrentLayoutState = STATE_ACTIVE;
                return;
            }

            if (mAnimationStart == ANIMATION_RANDOM) {
                anim_to_use = ANIMATION_FADE + new Random().nextInt(4); // choose the animation to play
            }

            // enumerate each of the child views of the activity layout
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                Animation p = null;
                final short left = (short) child.getLeft();
                final short top = (short) child.getTop();
                final short right = (short) child.getWidth();
                final short bottom = (short) child.getHeight();

                // put together a sensible animation depending on which has been selected
                if (anim_to_use == ANIMATION_SLIDE) // slide in from left/right/top/bottom
                {
                    // Entry slides mirror the exit slides: each child starts at the offset the
                    // matching exit slide would leave it at, and moves back to 0.
                    if (i == 0) {
                        // slide top layout down from above the top of the screen
                        p = new TranslateAnimation(0, 0,
                                -top - bottom, 0);
                        p.setDuration(400);
                    } else if (i == count - 1) {
                        // slide bottom layout up from below the bottom of the screen
                        p = new TranslateAnimation(0, 0,
                                top + bottom, 0);
                        p.setDuration(800);
                    } else {
                        if ((i % 2) == 1) {
                            // slide odd items in from the left
                            p = new TranslateAnimation(-left - right, 0,
                                    0, 0);
                            p.setDuration(800);

                        } else {
                            // slide even items in from the right
                            p = new TranslateAnimation(left + right, 0,
                                    0, 0);
                            p.setDuration(800);
                        }
                    }
                    if (mInterp_in != null)
                        p.setInterpolator(mInterp_in);
                    // Entry animations have no fill-after, so each child is drawn at its laid-out
                    // place once its animation ends.
                    p.setStartOffset(mAnimationElementLag * (i));

                } else if (anim_to_use == ANIMATION_CASCADE) // cascade onto screen
                {
                    // drop each element into place from above
                    p = new TranslateAnimation(0, 0,
                            -top - bottom, 0);
                    // Every child starts shifted up by its top plus its height, with its bottom
                    // edge on the layout's top, and drops into place; for example, top 200 and
                    // height 80 start at -280.
                    p.setDuration(500);

                    // add interpolators if present
                    if (mInterp_in != null)
                        p.setInterpolator(mInterp_in);
                    p.setStartOffset(mAnimationElementLag * (i));

                } else if (anim_to_use == ANIMATION_FADE) // fade in
                {
                    // fade in any layout elements
                    p = new AlphaAnimation(0.0f, 1.0f);
                    p.setDuration(500);
                    p.setStartOffset(mAnimationElementLag * (i));
                } else if (anim_to_use == ANIMATION_EXPAND) // expand into position
                {
                    // Grows from a point at the child's centre to full size.
                    p = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, right/2, bottom/2);
                    p.setDuration(500);
                    if (mInterp_in != null)
                        p.setInterpolator(mInterp_in);
                    p.setStartOffset(mAnimationElementLag * (i));
                }

                if (p != null) {
                    // Every entry kind offsets by lag times index, and the slide's longest
                    // duration is also on the last child, so that child finishes last in every
                    // kind.
                    if (i == (count - 1)) // last element gets the 'overall callback'
                        p.setAnimationListener(animationListener);
                    // animate and disable
                    child.setEnabled(false);
                    // Children are disabled before starting so they cannot be used mid-animation;
                    // animationEndMessageReceived enables them again.
                    child.startAnimation(p);
                }

            }
        }
    }

    /**
     * Attached to the one animation per phase that ends last. It reads the state to choose START
     * or END and leaves the state unchanged, so dismissLayout stays blocked until
     * animationEndMessageReceived runs.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            // tell the activity which animation sequence has finished
            if (mCurrentLayoutState == STATE_ENDING) {
                if (mActivityHandler != null) {
                    Message msg = mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END);
                    mActivityHandler.sendMessage(msg);
                }
            } else if (mCurrentLayoutState == STATE_STARTING) {
                if (mActivityHandler != null) {
                    Message msg = mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START);
                    mActivityHandler.sendMessage(msg);
                }
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Advances the state after a phase's message: ENDING becomes DEAD, and STARTING becomes ACTIVE
     * with all children enabled. In ACTIVE or DEAD it does nothing, so calling it after the
     * no-animation paths, which already moved the state, has no effect.
     */
    public void animationEndMessageReceived() {
        if (mCurrentLayoutState == STATE_ENDING) {
            mCurrentLayoutState = STATE_DEAD;
        }
        else if (mCurrentLayoutState == STATE_STARTING) {
            mCurrentLayoutState = STATE_ACTIVE;
            // re-enable all views
            // enumerate each of the child views of the activity layout
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                child.setEnabled(true);
            }
        }
    }
}
