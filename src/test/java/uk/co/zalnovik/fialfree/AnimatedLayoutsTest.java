/*
 * Drives the animated layout and the star layout on Robolectric's paused main looper, advancing
 * its clock to step the animations. showLayout builds a layout from attributes, with a handler
 * that logs each message and, as the game activity does, tells the layout its animation has ended.
 * The tests can then watch the state pass from starting to active to ending to dead, and see when
 * the children are enabled. The star test checks the burst's view count, its movement and its
 * removal.
 */
package uk.co.zalnovik.fialfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zalnovik.fialfree.Launcher.idle;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimatedLayoutsTest
{
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final List<Integer> messages = new ArrayList<>();
	private AIF_LinearLayout layout;

	private AIF_LinearLayout showLayout(String start, String end)
	{
		// Each test passes its own start and end animation names; two buttons give the layout
		// children whose enabled state can be checked.
		layout = new AIF_LinearLayout(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.animationElementLag, "50")
				.addAttribute(R.attr.animationEnd, end)
				.addAttribute(R.attr.animationStart, start)
				.build());
		// answers as the activity does: each ANIMOVER message moves the layout on
		layout.setActivityHandler(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(android.os.Message msg)
			{
				messages.add(msg.what);
				layout.animationEndMessageReceived();
			}
		});
		layout.addView(new Button(activity));
		layout.addView(new Button(activity));
		activity.setContentView(layout);
		return layout;
	}

	@Test
	public void introPlaysThenDismissEndsTheLayout()
	{
		showLayout("fade", "slide");
		// After a layout pass the intro is running: the children stay disabled and no message has
		// been sent yet.
		layout.layout(0, 0, 480, 800);
		assertEquals(AIF_LinearLayout.STATE_STARTING, layout.getLayoutState());
		assertFalse(layout.getChildAt(1).isEnabled());
		assertTrue(messages.isEmpty());

		// 2000 ms of clock is enough for the intro here, and later for the exit.
		idle(2000);
		assertEquals(List.of(AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START), messages);
		assertEquals(AIF_LinearLayout.STATE_ACTIVE, layout.getLayoutState());
		assertTrue(layout.getChildAt(0).isEnabled() && layout.getChildAt(1).isEnabled());

		layout.dismissLayout();
		assertEquals(AIF_LinearLayout.STATE_ENDING, layout.getLayoutState());
		idle(2000);
		assertEquals(AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END, (int) messages.get(1));
		assertEquals(AIF_LinearLayout.STATE_DEAD, layout.getLayoutState());
	}

	@Test
	public void noAnimationIsActiveAtOnceAndEndsAtOnce()
	{
		showLayout("none", "none");
		// With no animation no clock time has to pass, and one idle delivers the start message.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AIF_LinearLayout.STATE_ACTIVE, layout.getLayoutState());
		assertEquals(List.of(AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START), messages);

		layout.dismissLayout();
		// Dismissing with no end animation goes straight to dead, while the end message is only
		// delivered when the looper next runs.
		assertEquals(AIF_LinearLayout.STATE_DEAD, layout.getLayoutState());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END, (int) messages.get(1));
	}

	@Test
	public void starsBurstMoveAndAreRemovedOnceFallen()
	{
		FIALAnimLayout stars = new FIALAnimLayout(activity, null);
		activity.setContentView(stars, new ViewGroup.LayoutParams(480, 800));
		shadowOf(Looper.getMainLooper()).idle();

		// Four winning positions, given as parallel x and y arrays, give 80 star views at once.
		stars.startStarAnimation(new int[] {100, 150, 200, 250}, new int[] {400, 350, 300, 250});
		assertEquals(80, stars.getChildCount());
		int startTop = ((FrameLayout.LayoutParams) stars.getChildAt(0).getLayoutParams()).topMargin;

		idle(300);
		View first = stars.getChildAt(0);
		// After 300 ms the first star's top margin has changed, so the stars move through their
		// layout params.
		assertNotEquals(startTop, ((FrameLayout.LayoutParams) first.getLayoutParams()).topMargin);

		// After 30 s every star has been removed and the star list is released.
		idle(30000);
		assertEquals(0, stars.getChildCount());
		assertNull(stars.mStars);
	}
}
