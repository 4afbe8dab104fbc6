/*
 * Runs the game screen. onCreate ties the grid view and the animated layout to one handler, and
 * every later step reaches the activity as a message to that handler. The end of the layout's
 * intro unlocks the board and asks for a CPU move. Each finished grid animation asks again, a
 * found AI move is played, and a plain win starts the star burst. Back starts the layout's exit
 * animation, and the activity finishes only when the exit message comes back.
 */
package uk.co.zalnovik.fialfree;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.zalnovik.fireballUI.GameBaseView;

/**
 * The game screen: creates the views, starts the game and joins what the views report through
 * one handler.
 */
public class FIALGameActivity extends Activity
{
	private AIF_LinearLayout m_layout;
	private FIALGridView m_gridView;
	private FIALAnimLayout m_animLayout;

	/**
	 * Bound to the main looper, so every message is handled on the UI thread, whichever thread
	 * sent it.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// The intro is over: the board opens for touch, and findCpuMove lets the CPU open
				// the game when it is the CPU's turn.
				case AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START:
					m_layout.animationEndMessageReceived();
					m_gridView.unlockBoard();
					findCpuMove();
					break;
				case AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END:
					m_layout.animationEndMessageReceived();
					// finish runs here rather than in onBackPressed so the exit animation plays
					// out first.
					finish();
					break;
				case GameBaseView.MESSAGE_ANIMATION_COMPLETE_MOVE:
				case GameBaseView.MESSAGE_ANIMATION_COMPLETE_FRAME:
				case GameBaseView.MESSAGE_ANIMATION_COMPLETE_ALPHA:
				case GameBaseView.MESSAGE_ANIMATION_COMPLETE_CUSTOM:
				case GameBaseView.MESSAGE_ANIMATION_COMPLETE_MOVE_DROP:
				case GameBaseView.MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI:
				case GameBaseView.MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_SHIFT:
				case GameBaseView.MESSAGE_ANIMATION_COMPLETE_SCALE:
				case GameBaseView.MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_OFFSET:
					// Any finished animation may have ended a move, so the next move is sought.
					findCpuMove();
					break;
				case FIALGridView.MESSAGE_FIAL_AI_MOVE_FOUND:
					m_gridView.playAIMove();
					break;
				case FIALGridView.MESSAGE_FIAL_GAME_OVER:
					int state = m_gridView.getGameOverState();
					// Only the two plain wins start the stars; a draw or a win on resign does not.
					if (state == FIALGridView.EGameHomeWin || state == FIALGridView.EGameOppWin)
					{
						m_animLayout.startStarAnimation(m_gridView.winningPositionsX, m_gridView.winningPositionsY);
					}
					break;
			}
		}
	};

	/** findAIMove only searches when it is the CPU's turn. */
	private void findCpuMove()
	{
		// Once the game is over no search is started, so late animation messages do nothing.
		if (m_gridView.isGameOver() == false)
		{
			m_gridView.findAIMove(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);

		m_layout = (AIF_LinearLayout) findViewById(R.id.game_layout);
		m_gridView = (FIALGridView) findViewById(R.id.grid);
		m_animLayout = (FIALAnimLayout) findViewById(R.id.stars);
		Button undo = (Button) findViewById(R.id.undo);

		// The trailing zeros pick board style 0 and piece style 0, the two arguments the style
		// test varies.
		m_gridView.initView(m_handler,
				undo,
				(ImageView) findViewById(R.id.thinking),
				(FrameLayout) findViewById(R.id.info1),
				(FrameLayout) findViewById(R.id.info2),
				(TextView) findViewById(R.id.name1),
				(TextView) findViewById(R.id.name2),
				true, false, false, false, 0, 0);
		m_layout.setActivityHandler(m_handler);

		// The activity test shows one click taking back both the CPU reply and the human move.
		undo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_gridView.rewindSingleMove(true);
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Back does not finish at once: dismissLayout plays the exit, and the ANIMOVER_END message
		// then calls finish.
		m_layout.dismissLayout();
	}

	@Override
	protected void onDestroy()
	{
		m_gridView.cleanUpGridBaseView();
		super.onDestroy();
	}
}
