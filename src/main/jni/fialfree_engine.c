/*
 * fialfree-engine: the rules and the AI of the drop-piece game behind FIALGridView's eng_* methods.
 *
 * Board: 7 columns by 6 rows, cell = row * 7 + column, row 0 at the top. A piece drops to the
 * lowest empty cell of its column. Player 0 moves first. Move data is {column, row, player};
 * column KResign (7) resigns for the side to move.
 *
 * The game is its move history: the position shown is the first currentMove moves of it, so
 * review (jump) and undo (rewind) only move that mark. The search works on its own copy of the
 * position, so the UI thread may read the game while it runs.
 */
#include <jni.h>
#include <string.h>
#include <time.h>

#define COLS 7
#define ROWS 6
#define CELLS (COLS * ROWS)
#define MAX_HISTORY (CELLS + 1)

#define PIECE_NONE 2
#define PIECE_OFF_BOARD 3
#define K_RESIGN 7

#define GAME_CONTINUES 0
#define GAME_HOME_WIN 2
#define GAME_OPP_WIN 3
#define GAME_DRAW 5
#define GAME_HOME_WIN_ON_RESIGN 6
#define GAME_OPP_WIN_ON_RESIGN 7

#define WIN_SCORE 1000000
#define SEARCH_TIME_LIMIT_MS 400

typedef struct
{
	int cells[CELLS];
	int height[COLS];	/* pieces in each column */
	int pieces;
} Position;

static int history[MAX_HISTORY][3];
static int totalMoves;
static int currentMove;
static Position shown;

static int legalMoves[COLS][3];
static int legalCount;

static unsigned int randomState = 1;

/* search state: its own position, the depth reached and the move chosen */
static Position searchPos;
static int searchPlayer;
static int searchDepth;
static int searchMaxDepth;
static int searchDone = 1;
static int chosenMove[3] = { -1, -1, -1 };
static struct timespec searchStart;

static const int columnOrder[COLS] = { 3, 2, 4, 1, 5, 0, 6 };
static const int directions[4][2] = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { -1, 1 } };

static unsigned int nextRandom(void)
{
	randomState = randomState * 1103515245u + 12345u;
	return (randomState >> 16) & 0x7fff;
}

static void clearPosition(Position *pos)
{
	int i;
	for (i = 0; i < CELLS; i++)
	{
		pos->cells[i] = PIECE_NONE;
	}
	memset(pos->height, 0, sizeof(pos->height));
	pos->pieces = 0;
}

/* drops a piece for player into column, returning the cell it lands in */
static int dropPiece(Position *pos, int column, int player)
{
	int row = ROWS - 1 - pos->height[column];
	int cell = row * COLS + column;
	pos->cells[cell] = player;
	pos->height[column]++;
	pos->pieces++;
	return cell;
}

static void undropPiece(Position *pos, int column)
{
	pos->height[column]--;
	pos->pieces--;
	pos->cells[(ROWS - 1 - pos->height[column]) * COLS + column] = PIECE_NONE;
}

static int pieceAt(const Position *pos, int x, int y)
{
	if (x < 0 || x >= COLS || y < 0 || y >= ROWS)
	{
		return PIECE_OFF_BOARD;
	}
	return pos->cells[y * COLS + x];
}

/* length of the run through cell in direction d, with its two end cells */
static int runThrough(const Position *pos, int cell, int d, int *first, int *last)
{
	int player = pos->cells[cell];
	int dx = directions[d][0];
	int dy = directions[d][1];
	int x0 = cell % COLS, y0 = cell / COLS;
	int x1 = x0, y1 = y0;

	while (pieceAt(pos, x0 - dx, y0 - dy) == player)
	{
		x0 -= dx;
		y0 -= dy;
	}
	while (pieceAt(pos, x1 + dx, y1 + dy) == player)
	{
		x1 += dx;
		y1 += dy;
	}
	*first = y0 * COLS + x0;
	*last = y1 * COLS + x1;
	return (dx != 0 ? (x1 - x0) * dx : y1 - y0) + 1;
}

static int makesLine(const Position *pos, int cell)
{
	int d, first, last;
	for (d = 0; d < 4; d++)
	{
		if (runThrough(pos, cell, d, &first, &last) >= 4)
		{
			return 1;
		}
	}
	return 0;
}

/* the player with four or more in a line (and the ends of that run), or -1 */
static int findWinner(const Position *pos, int *first, int *last)
{
	int cell, d;
	for (cell = 0; cell < CELLS; cell++)
	{
		if (pos->cells[cell] == PIECE_NONE)
		{
			continue;
		}
		for (d = 0; d < 4; d++)
		{
			if (runThrough(pos, cell, d, first, last) >= 4)
			{
				return pos->cells[cell];
			}
		}
	}
	return -1;
}

static void rebuildShown(void)
{
	int i;
	clearPosition(&shown);
	for (i = 0; i < currentMove; i++)
	{
		if (history[i][0] != K_RESIGN)
		{
			dropPiece(&shown, history[i][0], history[i][2]);
		}
	}
}

static int currentPlayer(void)
{
	return currentMove % 2;
}

static int gameState(void)
{
	int first, last, winner;
	if (currentMove > 0 && history[currentMove - 1][0] == K_RESIGN)
	{
		return history[currentMove - 1][2] == 0 ? GAME_OPP_WIN_ON_RESIGN : GAME_HOME_WIN_ON_RESIGN;
	}
	winner = findWinner(&shown, &first, &last);
	if (winner >= 0)
	{
		return winner == 0 ? GAME_HOME_WIN : GAME_OPP_WIN;
	}
	if (shown.pieces == CELLS)
	{
		return GAME_DRAW;
	}
	return GAME_CONTINUES;
}

static int isLegal(int column)
{
	if (gameState() != GAME_CONTINUES)
	{
		return 0;
	}
	if (column == K_RESIGN)
	{
		return 1;
	}
	return column >= 0 && column < COLS && shown.height[column] < ROWS;
}

static int playMove(int column)
{
	int row = 0;
	int player = currentPlayer();

	if (!isLegal(column))
	{
		return 0;
	}
	if (column != K_RESIGN)
	{
		row = ROWS - 1 - shown.height[column];
		dropPiece(&shown, column, player);
	}
	history[currentMove][0] = column;
	history[currentMove][1] = row;
	history[currentMove][2] = player;
	currentMove++;
	totalMoves = currentMove;	/* a move played before the end of the history drops the rest */
	return 1;
}

static jintArray toJava(JNIEnv *env, const int *values, int count)
{
	jintArray result = (*env)->NewIntArray(env, count);
	jint buffer[3];
	int i;
	for (i = 0; i < count; i++)
	{
		buffer[i] = values[i];
	}
	(*env)->SetIntArrayRegion(env, result, 0, count, buffer);
	return result;
}

static int readColumn(JNIEnv *env, jintArray move)
{
	jint column = -1;
	if (move != NULL && (*env)->GetArrayLength(env, move) > 0)
	{
		(*env)->GetIntArrayRegion(env, move, 0, 1, &column);
	}
	return column;
}

/* ---- search ---- */

static long elapsedMillis(void)
{
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	return (now.tv_sec - searchStart.tv_sec) * 1000 + (now.tv_nsec - searchStart.tv_nsec) / 1000000;
}

/* open windows of four: more of one's own pieces in a window the opponent has not blocked */
static int evaluate(const Position *pos, int player)
{
	static const int weights[5] = { 0, 1, 8, 64, 0 };
	int score = 0, x, y, d, k;

	for (y = 0; y < ROWS; y++)
	{
		for (x = 0; x < COLS; x++)
		{
			for (d = 0; d < 4; d++)
			{
				int mine = 0, theirs = 0;
				int ex = x + 3 * directions[d][0], ey = y + 3 * directions[d][1];
				if (ex < 0 || ex >= COLS || ey >= ROWS)
				{
					continue;
				}
				for (k = 0; k < 4; k++)
				{
					int piece = pos->cells[(y + k * directions[d][1]) * COLS + x + k * directions[d][0]];
					if (piece == player)
					{
						mine++;
					}
					else if (piece != PIECE_NONE)
					{
						theirs++;
					}
				}
				if (theirs == 0)
				{
					score += weights[mine];
				}
				else if (mine == 0)
				{
					score -= weights[theirs];
				}
			}
		}
	}
	return score;
}

/* negamax with alpha-beta; a win found sooner, or a loss found later, scores better */
static int negamax(Position *pos, int player, int depth, int ply, int alpha, int beta)
{
	int i, best = -WIN_SCORE - 1;

	if (pos->pieces == CELLS)
	{
		return 0;
	}
	if (depth == 0)
	{
		return evaluate(pos, player);
	}
	for (i = 0; i < COLS; i++)
	{
		int column = columnOrder[i], score, cell;
		if (pos->height[column] >= ROWS)
		{
			continue;
		}
		cell = dropPiece(pos, column, player);
		if (makesLine(pos, cell))
		{
			score = WIN_SCORE - ply;
		}
		else
		{
			score = -negamax(pos, 1 - player, depth - 1, ply + 1, -beta, -alpha);
		}
		undropPiece(pos, column);

		if (score > best)
		{
			best = score;
		}
		if (score > alpha)
		{
			alpha = score;
		}
		if (alpha >= beta)
		{
			break;
		}
	}
	return best;
}

/* one full search at the given depth: the best move, chosen at random among equals */
static int searchRoot(int depth, int *bestColumn)
{
	int scores[COLS];
	int i, best = -WIN_SCORE - 1, ties = 0, pick;

	for (i = 0; i < COLS; i++)
	{
		int column = columnOrder[i], cell;
		scores[column] = -WIN_SCORE - 2;
		if (searchPos.height[column] >= ROWS)
		{
			continue;
		}
		cell = dropPiece(&searchPos, column, searchPlayer);
		if (makesLine(&searchPos, cell))
		{
			scores[column] = WIN_SCORE;
		}
		else
		{
			/* the window keeps moves equal to the best exact, so ties can be told */
			scores[column] = -negamax(&searchPos, 1 - searchPlayer, depth - 1, 1, -WIN_SCORE - 1, -(best - 1));
		}
		undropPiece(&searchPos, column);
		if (scores[column] > best)
		{
			best = scores[column];
		}
	}

	for (i = 0; i < COLS; i++)
	{
		if (scores[i] == best)
		{
			ties++;
		}
	}
	pick = ties > 0 ? (int)(nextRandom() % ties) : 0;
	for (i = 0; i < COLS; i++)
	{
		if (scores[i] == best && pick-- == 0)
		{
			*bestColumn = i;
			break;
		}
	}
	return best;
}

/* ---- JNI ---- */

#define ENGINE(ret, name) JNIEXPORT ret JNICALL Java_uk_co_zalnovik_fialfree_FIALGridView_eng_1##name

ENGINE(jintArray, getMoveData)(JNIEnv *env, jobject self, jint moveIndex)
{
	static const int none[3] = { -1, -1, -1 };
	if (moveIndex == -1)
	{
		return toJava(env, chosenMove, 3);
	}
	if (moveIndex < 0 || moveIndex >= legalCount)
	{
		return toJava(env, none, 3);
	}
	return toJava(env, legalMoves[moveIndex], 3);
}

ENGINE(jint, generateLegalMoves)(JNIEnv *env, jobject self)
{
	int column;
	legalCount = 0;
	if (gameState() != GAME_CONTINUES)
	{
		return 0;
	}
	for (column = 0; column < COLS; column++)
	{
		if (shown.height[column] < ROWS)
		{
			legalMoves[legalCount][0] = column;
			legalMoves[legalCount][1] = ROWS - 1 - shown.height[column];
			legalMoves[legalCount][2] = currentPlayer();
			legalCount++;
		}
	}
	return legalCount;
}

ENGINE(jint, getTotalMovesInHistory)(JNIEnv *env, jobject self)
{
	return totalMoves;
}

ENGINE(jintArray, getMoveFromHistory)(JNIEnv *env, jobject self, jint moveIndex)
{
	static const int none[3] = { -1, -1, -1 };
	if (moveIndex < 0 || moveIndex >= totalMoves)
	{
		return toJava(env, none, 3);
	}
	return toJava(env, history[moveIndex], 3);
}

ENGINE(jint, getCurrentMoveInHistory)(JNIEnv *env, jobject self)
{
	return currentMove;
}

ENGINE(jboolean, isMoveLegal)(JNIEnv *env, jobject self, jintArray move)
{
	return isLegal(readColumn(env, move)) ? JNI_TRUE : JNI_FALSE;
}

ENGINE(jint, testGameState)(JNIEnv *env, jobject self)
{
	return gameState();
}

ENGINE(jintArray, getWinningLineEnds)(JNIEnv *env, jobject self)
{
	int ends[2] = { -1, -1 };
	findWinner(&shown, &ends[0], &ends[1]);
	return toJava(env, ends, 2);
}

ENGINE(jint, getPieceOnBoard)(JNIEnv *env, jobject self, jint pos)
{
	if (pos < 0 || pos >= CELLS)
	{
		return PIECE_OFF_BOARD;
	}
	return shown.cells[pos];
}

ENGINE(jint, getCurrentPlayer)(JNIEnv *env, jobject self)
{
	return currentPlayer();
}

ENGINE(jint, getGameStage)(JNIEnv *env, jobject self)
{
	return shown.pieces;
}

/* strength 20 (a hint) searches 6 plies and 30 (the CPU) 8; each step is one more ply */
ENGINE(jboolean, generateAIMove_1Start)(JNIEnv *env, jobject self, jint AIStrength, jint AIStyle)
{
	searchPos = shown;
	searchPlayer = currentPlayer();
	searchDepth = 0;
	searchMaxDepth = AIStrength / 4 + 1;
	if (searchMaxDepth < 2)
	{
		searchMaxDepth = 2;
	}
	chosenMove[0] = chosenMove[1] = chosenMove[2] = -1;
	searchDone = gameState() != GAME_CONTINUES;
	clock_gettime(CLOCK_MONOTONIC, &searchStart);
	return JNI_TRUE;
}

ENGINE(jboolean, generateAIMove_1Continue)(JNIEnv *env, jobject self)
{
	int column = -1, score;

	if (searchDone)
	{
		return JNI_TRUE;
	}
	searchDepth++;
	score = searchRoot(searchDepth, &column);
	chosenMove[0] = column;
	chosenMove[1] = ROWS - 1 - searchPos.height[column];
	chosenMove[2] = searchPlayer;

	/* a forced result needs no deeper look; past the time limit the last full depth stands */
	if (searchDepth >= searchMaxDepth || score >= WIN_SCORE - CELLS || score <= -WIN_SCORE + CELLS
			|| elapsedMillis() > SEARCH_TIME_LIMIT_MS)
	{
		searchDone = 1;
	}
	return searchDone ? JNI_TRUE : JNI_FALSE;
}

ENGINE(jboolean, initNewGame)(JNIEnv *env, jobject self, jint randomSeed)
{
	randomState = (unsigned int)randomSeed;
	totalMoves = 0;
	currentMove = 0;
	legalCount = 0;
	clearPosition(&shown);
	return JNI_TRUE;
}

ENGINE(jboolean, playUserMove)(JNIEnv *env, jobject self, jintArray move)
{
	return playMove(readColumn(env, move)) ? JNI_TRUE : JNI_FALSE;
}

ENGINE(void, playAIMove)(JNIEnv *env, jobject self)
{
	playMove(chosenMove[0]);
}

ENGINE(void, jumpToGivenMove)(JNIEnv *env, jobject self, jint moveIndex)
{
	if (moveIndex < 0)
	{
		moveIndex = 0;
	}
	if (moveIndex > totalMoves)
	{
		moveIndex = totalMoves;
	}
	currentMove = moveIndex;
	rebuildShown();
}

ENGINE(void, rewindSingleMove)(JNIEnv *env, jobject self)
{
	if (currentMove > 0)
	{
		currentMove--;
		totalMoves = currentMove;
		rebuildShown();
	}
}
