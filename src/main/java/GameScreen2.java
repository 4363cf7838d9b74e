import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {

    /**
     * Set by the start methods: 0 for ordinary rounds, 1 by startPuzzleTutorial, 2 by
     * startDuelTutorial and 3 by startTimeAttackTutorial. Any non-zero value lets the back key
     * quit the round, keeps random events from firing, and picks roundTitles[mode + 4] for the
     * closing dialog.
     */
    public int mode;
    /**
     * Owner screen that supplies strings, sounds, random numbers, text metrics, dialogs, portraits
     * and soft keys.
     */
    private BattleScreen canvas;
    /**
     * Frame count of canvas at the previous update. The difference is subtracted from keyDelay, so
     * key repeat follows real frames rather than the number of update calls.
     */
    private int lastFrame;
    /**
     * Round rules, written by beginRound: 0 by startScoreRound and startPuzzleTutorial, 1 by
     * startCollectRound, 3 by startClearRound, 4 by startBonusRound, 5 by both time attack starts,
     * 6 by startEndless and 7 by both duel starts.
     */
    private int roundKind;
    /**
     * Ticks left on the round clock. -1, together with timerLimit -1, means the round has no
     * clock, and the top bar then shows score instead of time. It only counts down while
     * clockRunning is set and the result screen is not up.
     */
    private int timer;
    private int timerLimit;
    /**
     * Pieces of each of the six colours taken so far. Collect and clear rounds start it at zero.
     * The endless round starts each target colour between half and just under its full target, and
     * decay takes pieces from it again.
     */
    private int[] collectedCounts;
    /**
     * Per-colour targets in collect and endless rounds. A clear round reuses it: fillCell counts
     * the goal-colour pieces it deals here, and resetBoard then recounts the goal pieces actually
     * on the board, whose total becomes scoreGoal.
     */
    private int[] quotas;
    /**
     * Clear round only: how many pieces of each colour the dealt board must hold. Refills never
     * place a colour with a non-zero entry, so those pieces can only disappear.
     */
    private int[] goalCounts;
    /**
     * Colour whose collected count endless-round decay lowered most recently.
     */
    private int decayColour;
    /**
     * Ticks left in the current turn, counted down in update and reset to 900 for each turn.
     * Tutorial prompts key off fixed readings of it: 880 shows a dialog and 860 lets the computer
     * confirm. The duel passes the turn when it reaches zero.
     */
    private int turnTicksLeft;
    /**
     * Bonus round target shape, stored row by row and blockWidth cells wide. A value above zero
     * marks a pattern cell, and each hit on such a cell increments it.
     */
    private int[] patternCells;
    private int blockWidth;
    private int blockHeight;
    /**
     * Board column and row of the pattern's top-left cell; movePattern shifts it by dirX and dirY,
     * one cell per call.
     */
    private int patternX;
    private int patternY;
    /**
     * Pattern index forced for the next deal, or -1 to let resetBoard choose one at random.
     */
    private int chosenVariant;
    /**
     * Direction and remaining steps of the pattern's current drift. A stepsLeft below zero makes
     * movePattern choose a new drift.
     */
    private int dirX;
    private int dirY;
    private int stepsLeft;
    /**
     * Bonus round: ticks since the pattern was last hit or moved. Passing 200 moves the pattern
     * and costs 10 of timeLeft, and scoring a hit resets it to 0.
     */
    private int frameCounter;
    /**
     * Pattern cells that carried match flags in the current clear pass of the bonus round; it
     * drives the combo bonus in runState.
     */
    private int hitCount;
    /**
     * Bonus round time. It starts at bonusTime (100) and drops 10 at a time; reaching zero on an
     * idle board ends the round with endReason 0.
     */
    public int timeLeft;
    private int bonusTime;
    /**
     * Reset to 0 when a move starts and set when the move touches the pattern. A clear pass that
     * ends with it still 0 costs 10 of timeLeft and then sets it, so a miss is charged at most
     * once per move.
     */
    private int patternHits;
    // bonus patterns: width, height, then width * height cells; a zero width ends the list
    private static final int[] BONUS_PATTERNS = {3, 3, 0, 1, 0, 1, 1, 1, 1, 0, 1, 4, 4, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0,
            1, 1, 0, 0, 1, 0};
    /**
     * Columns that a time attack strike covers. update sets all eight on every strike tick, and
     * resolveMatches clears them as it uses them.
     */
    private boolean[] struckColumns;
    /**
     * Pixel distance the strike has spread from the board centre. It grows by strikeStep each tick
     * until it reaches halfBoardWidth.
     */
    private int strikeOffset;
    /**
     * Half the pixel width of the eight cells and their gaps, for example 84 when cellW is 20.
     */
    private int halfBoardWidth;
    /**
     * True while a time attack strike runs; the cursor is hidden and keys are ignored meanwhile.
     */
    private boolean striking;
    /**
     * Set on each strike tick and turned into a match pass (state 8) as soon as the board is idle.
     */
    private boolean pendingRefresh;
    /**
     * Base gap between strikes in ticks. endStrike schedules the next strike between half of this
     * value and just under the full value later; strikeStep is the spread in pixels per tick.
     */
    private int strikeInterval;
    private int strikeStep;
    /**
     * tickCount value after which the next strike may start. While a dialog holds the game it is
     * pushed forward with tickCount, so the wait does not run on behind the dialog.
     */
    private int nextEventTick;
    /**
     * Cursor trail stored as triples of column, row and brightness. The low byte of the brightness
     * fades by 15 per paint, and bit 0x100 marks a trail left by a computer player.
     */
    private short[] markers;
    /**
     * Number of shorts used in markers, always a multiple of three and at most 96, which allows 32
     * trail cells.
     */
    private short markerCount = 0;
    /**
     * Real board, indexed [column][row]. A value of -1 means empty; otherwise the low three bits
     * are the colour and the higher bits pick a special kind: 8 for pieces that still match by
     * colour, and 64 to 112 for the power pieces. flags hold the match marks of one resolve pass.
     */
    private Cell[][] grid;
    /**
     * What paint draws in place of the board while animations carry pieces around. syncGrid copies
     * the board into it or clears it, and time attack resolution also uses its flags as a scratch
     * layer of marks.
     */
    private Cell[][] shadowGrid;
    /**
     * Scratch cell for swapCells, so a swap needs no allocation.
     */
    private Cell swapTmp;
    /**
     * Piece animations in one of two layouts. Pieces vanishing in state 6 use triples of column,
     * row and value. Pieces falling in state 7 use five-int entries: column, row, value, start
     * delay and pixel offset.
     */
    private int[] animQueue;
    /**
     * Triples of column, row and value for cells whose value changes after a clear pass: new
     * specials and burst cells. During state 17 it also holds, past fallQueueLen, the cells lifted
     * above a burst.
     */
    private int[] fallQueue;
    /**
     * Ints used in animQueue. animQueueHead skips the leading fall entries that have already
     * landed.
     */
    private int animQueueLen;
    private int animQueueHead;
    /**
     * fallQueueLen ends the pending entries. Entries from there up to fallQueueEnd are the cells
     * lifted during state 17, which advanceDrop puts back.
     */
    private int fallQueueLen;
    private int fallQueueEnd;
    /**
     * Lets score decay run. It is set when the first cascade settles and, in endless rounds, once
     * 40 ticks of clock have passed on an idle board.
     */
    private boolean decayStarted;
    /**
     * True while the board waits for input; only then is the cursor highlight drawn.
     */
    private boolean boardReady;
    /**
     * True while the round clock counts. It is set when the reveal ends or is skipped, and cleared
     * on entering the hide state 85.
     */
    private boolean clockRunning;
    /**
     * Whether the last swap armed a special, so that state 1 goes on to a clear pass even in time
     * attack.
     */
    private boolean powerFired;
    /**
     * -1 before a round is laid out or after release, 0 while playing, and 1 or 2 once the round
     * is over (2 when a dismissed result had endReason 0).
     */
    public int gameState;
    /**
     * Cursor cell. With nothing selected it wraps around the board edges.
     */
    private int cursorX;
    private int cursorY;
    /**
     * First cell picked for a swap, or -1 when nothing is selected.
     */
    private int selX;
    private int selY;
    private int screenW;
    private int screenH;
    /**
     * Art by slot index. After loadImages and layoutScreen, the width and height arrays hold the
     * size of one frame for the slots whose images are strips, not the size of the whole image.
     */
    private Image[] images;
    private int[] imageW;
    public int[] imageH;
    /**
     * Status panel in the header; its size depends on the round kind, as layoutScreen computes it.
     */
    private int panelW;
    private int panelH;
    private int panelY;
    private int panelX;
    /**
     * Pixel origin of the board frame; cell (x, y) is drawn at boardX + 2 + x * (cellW + 1).
     */
    private int boardY;
    private int boardX;
    /**
     * Top-left corners of the two portraits, left side first.
     */
    private int[] spriteX;
    private int[] spriteY;
    /**
     * Height of the header above the board: the taller of the panel and the portrait frame.
     */
    private int headerHeight;
    /**
     * Cell size in pixels. Both values come from the width of the colour strip in slot 3, so cells
     * are square.
     */
    private int cellW;
    private int cellH;
    /**
     * Board frame size: eight cells with one-pixel gaps plus three pixels of border, for example
     * 171 when cellW is 20.
     */
    private int boardPxW;
    private int boardPxH;
    /**
     * Animated bar levels. Entries 0-5 are colour bars, holding collected count × 8, or 16384 for
     * a colour with no target. Entries 6-11 are the duel stat bars, and 12-13 the bars under the
     * portraits.
     */
    private int[] barLevels;
    /**
     * Ticks to wait before input is read again. It goes negative while no key is handled, and
     * below -3 the next press counts as a fresh one.
     */
    private int keyDelay;
    /**
     * Update count since the board was dealt. It also paces blinking, the computer's cursor steps
     * and hint flashing.
     */
    private int tickCount;
    private boolean keyRepeating;
    /**
     * Ticks the board has waited for input; more than 600 brings up a hint.
     */
    private int idleTicks;
    /**
     * Bonus round pattern blinking: blinkBudget counts the blinks still owed, and blinkTimer
     * counts the ticks to the next toggle of blinkOn.
     */
    private int blinkTimer;
    private int blinkBudget;
    private boolean blinkOn;
    /**
     * Points from matches in the current move. When the swap check leaves it at zero and no
     * special fired, the swap is undone.
     */
    private int pointsGained;
    /**
     * Counts runs within one move. Each run scores 10, 20 or 30 times the new value, so later runs
     * in a cascade are worth more.
     */
    private int comboIndex;
    /**
     * Pieces cleared since the move began. A score round adds this running total to scoreTotal
     * after each clear pass.
     */
    private int clearedThisMove;
    /**
     * Board state machine: 0 waits for input, 1 and 2 slide a swap with and without a match, 4
     * slides it back, 3 settles into 0, 5 clears flagged cells, 17 plays the special burst, 6
     * vanishes pieces, 7 drops and refills, 8 looks for cascades, 20 reveals the board, 85 hides
     * it and 19 shows the result.
     */
    public int boardState;
    /**
     * Set by enterState so that runState performs the new state's entry step first; paint skips
     * state animations until it is cleared.
     */
    private boolean stateEntered;
    /**
     * Cells of the last swap, used to draw the slide.
     */
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    /**
     * Pixels of the swap slide, up to animTarget. In state 17 it is the height that the cells
     * above the burst are lifted.
     */
    private int animProgress;
    private int animTarget;
    /**
     * Ticks into the vanish animation (state 6) or the burst animation (state 17), up to
     * drawTarget.
     */
    private int drawTick;
    private int drawTarget;
    /**
     * Pixels a falling piece travels before its row advances.
     */
    private int stepSize;
    /**
     * Cells flipped on the last reveal or hide tick, stored as x + 8 * y, or -1.
     */
    private int pickSecond;
    private int pickFirst;
    /**
     * Cells already flipped by the reveal (state 20) or the hide (state 85) sweep.
     */
    private boolean[][] flippedCells;
    /**
     * Ticks on the result screen, counted in paint. -1 signals that the time attack fly-away has
     * finished.
     */
    private int resultTicks;
    /**
     * Time attack result animation: the orbiting icons stop circling and rise off the screen.
     */
    private boolean flyingAway;
    /**
     * Wrapped lines of tutorial strings, filled only by the tutorial and duel-tutorial starts.
     * Each colourTips entry is set to null once it has been shown.
     */
    private String[] roundTitles;
    private String[] tutorialTexts;
    private String[] colourTips;
    /**
     * True while the cells above a burst are lifted and settling, from state 17 into state 6.
     */
    private boolean animRunning;
    /**
     * Set by markHorizontalRun or markVerticalRun when a run contains a piece with the 8 bit; such
     * a run scores double.
     */
    private boolean runHasBomb;
    /**
     * Pending hint and its cell, chosen by findHints and blinked by paint.
     */
    private boolean hintPending;
    private int hintX;
    private int hintY;
    /**
     * Round progress: score in score and bonus rounds, and completed target pieces in collect and
     * clear rounds.
     */
    private int scoreTotal;
    /**
     * Target for scoreTotal. It is -1 in time attack and 900000 in endless, where the clock ends
     * the round instead.
     */
    private int scoreGoal;
    /**
     * Value the top bar currently shows, stepping toward the real value each tick.
     */
    private int shownBarValue;
    private boolean scoreAnimating;
    /**
     * Multiplier applied to the time attack total on the result screen.
     */
    private int bonusBase;
    public PlayerState[] players;
    /**
     * Per-side counter for the lightning drawn around a portrait. Its sign picks the direction,
     * and zero means idle.
     */
    private int[] lightningTicks;
    /**
     * Orbit angle and rise of each of the twelve icons on the time attack result screen; the icons
     * cycle through the six colours.
     */
    private int[] orbitStep;
    private int[] riseOffset;
    /**
     * Bounce of the result box: offset, velocity and limit.
     */
    private int[] shakeParams;
    private PlayerState activePlayer;
    /**
     * Moves the active duel player still has this turn; a cascade caps it at 1, and a big clear
     * can raise it to 2.
     */
    private int turnsLeft;
    private int cascadeCount;
    /**
     * Duel highlight timers: 0-5 stat bars, 6-7 portraits, 8-9 portrait bars. The low byte counts
     * down each paint and its bit 1 makes the item blink; 0x100 on a portrait draws lightning to
     * it from the other portrait.
     */
    private int[] highlightFlags;
    /**
     * Pairs of start and end percentages animated as bars under a dialog. The pair at index 6 is
     * drawn like a portrait bar. It is null when no such dialog is shown.
     */
    public int[] effectValues;
    /**
     * Whether score decay applies, and how many units of 16 ticks pass between decay steps.
     */
    private boolean hasDecay;
    private int decayTicks;
    private int decayInterval;
    /**
     * Floating texts in 40 slots. popupData holds four ints per slot: age, x, y and sideways
     * drift.
     */
    private String[] popupTexts;
    private int[] popupData;
    /**
     * Sparkle effects, four ints each: live flag, centre x, centre y and age.
     */
    private int[] sparkles;
    /**
     * Pieces cleared per colour this round. It has eight entries because an already-empty cell has
     * value -1, whose low three bits give 7.
     */
    public int[] pieceCounts;
    /**
     * Why the round ended. 0 comes from a run-out clock, decay or bonus time. 1 comes from
     * reaching the goal, the endless clock or a duel the second player lost, and 2 from a duel the
     * first player lost. 3 comes from time attack, and 4 from quitting with back.
     */
    public int endReason;
    /**
     * Optional remap of colour frames to frames of image 30; -1 keeps the default frame from image
     * 3.
     */
    public int[] pieceImageMap;
    /**
     * Horizontal screen shake applied to board drawing. shakeTime bounds its amplitude and
     * shakeDir gives its direction.
     */
    private int shakeX;
    private int shakeTime;
    /**
     * Cells cleared since the last vanish; more than 3 starts a shake.
     */
    private int clearedThisPass;
    private int shakeDir;
    /**
     * Bit k is set once duel random event k has been shown, so each of the six comes once before
     * any repeats.
     */
    private int usedMask;
    /**
     * Whether the soft keys need restoring after a dialog closes.
     */
    private boolean needsRestore;
    /**
     * Whether the random event has already been handled this round; loadImages takes it from
     * canvas.skipRandomEvent.
     */
    private boolean randomEventDone;

    /**
     * Only stores the owner; nothing else works until loadImages, a start method and layoutScreen
     * have run.
     */
    public GameScreen2(BattleScreen canvas) {
        this.canvas = canvas;
        clockRunning = false;
        randomEventDone = false;
    }

    /**
     * Deals a random colour into (x, y), rolling again whenever the colour would complete a three
     * with the two cells to its left or the two above. A fresh board is dealt column by column
     * from the top, so those are the only neighbours already set then; refills check the same two
     * directions. Values are compared whole, so a special neighbour never counts as the same
     * colour.
     */
    private void fillCell(int x, int y) {
        short value;
        while (true) {
            value = (short) nextRandom(6);
            // Tutorial limits: the duel tutorial keeps colour 5 out of the four left columns, and
            // the puzzle tutorial, before its fifth step, deals only colours 4 and 5.
            if (mode == 2 && x < 4 && value == 5 || mode == 1 && value < 4 && PlayerState.openingStep < 5
                    || x > 1 && grid[x - 1][y].value == value && grid[x - 2][y].value == value
                    || y > 1 && grid[x][y - 1].value == value && grid[x][y - 2].value == value) {
                continue;
            }
            // Outside clear rounds, and for colours without a goal, any colour that passed the
            // checks is accepted. A goal colour is accepted only while fewer than goalCounts of it
            // have been dealt, and is rolled again after that.
            if (roundKind != 3 || goalCounts[value] == 0) {
                break;
            }
            if (quotas[value] < goalCounts[value]) {
                quotas[value]++;
                break;
            }
        }
        grid[x][y].value = value;
    }

    /**
     * Derives the header, panel, portrait and board positions from the frame sizes and the screen
     * size, then deals the first board and starts the reveal. It needs loadImages and one start
     * method first, since it reads roundKind and the sizes they set. The divisions at the start
     * turn whole-strip sizes into single-frame sizes, and they assume the raw sizes that
     * loadImages measured.
     */
    public final void layoutScreen() {
        // Slot 31 holds two stacked frames, the empty track and the fill. Slot 32 holds four
        // stacked bars in a duel and seven bars side by side otherwise: one empty bar and six
        // colour fills.
        imageH[31] >>= 1;
        if (roundKind == 7) {
            imageH[32] >>= 2;
        } else {
            imageW[32] /= 7;
        }

        // calculate panel dimensions
        switch (roundKind) {
            case 0:
                panelW = imageW[31];
                panelH = imageH[31];
                break;
            case 1:
            case 3:
            case 6:
                // Collect, clear and endless panels fit six icons side by side or the top bar,
                // whichever is wider. The height adds the top bar, one colour bar, a pixel and a
                // row of icons.
                panelW = imageW[29] * 6 > imageW[31] ? imageW[29] * 6 : imageW[31];
                panelH = imageH[31] + imageH[32] + 1 + imageW[29];
                break;
            case 4:
                // No panel in the bonus round; the portrait area grows by one icon so the bars
                // drawn under the portraits fit.
                panelW = 0;
                panelH = 0;
                imageH[19] += imageW[29];
                break;
            case 5: {
                // Two columns of icon plus a two-digit count; the shift doubles the whole sum,
                // since + binds tighter than <<. The height fits the top bar and three rows of
                // icons, each a sixth of the icon strip plus a pixel.
                int width = canvas.measureText("00", 0, false) + imageW[29] + 3 << 1;
                panelW = width < imageW[31] ? imageW[31] : width;
                panelH = imageH[31] + (imageH[29] / 6 + 1) * 3;
                break;
            }
            case 7: {
                // Duel panel: two stat bars with an icon between them, at least three icons tall.
                // Tutorial modes add a row for six colour icons and widen the panel to fit it.
                int width = (imageW[32] + 2 << 1) + imageW[29];
                int height = 1 + 3 * imageH[32];
                if (3 * imageW[29] > height) {
                    height = 3 * imageW[29];
                }
                if (mode != 0) {
                    height += imageW[29] + 2;
                    if (6 * imageW[29] > width) {
                        width = 6 * imageW[29];
                    }
                }
                panelW = width;
                panelH = height;
                imageH[19] += imageW[29];
                break;
            }
            default:
                break;
        }

        // The left portrait gets at most a quarter of the screen plus 4, but shrinks so that it,
        // the extra icon column and 2 pixels still fit beside the panel. Example: screenW 176 and
        // panelW 80 give margin 48 and half 48, so with no extra column margin becomes 46.
        headerHeight = panelH > imageH[19] ? panelH : imageH[19];
        int margin = (screenW >> 2) + 4;
        int half = screenW - panelW >> 1;
        int extra = roundKind != 7 && roundKind != 4 ? 0 : imageW[29] + 1;
        if (margin + extra + 2 > half) {
            margin = half - extra - 2;
        }
        // The portrait frame width is widened to the margin, so the bars under the portraits use
        // that space.
        if (margin > imageW[19]) {
            imageW[19] = margin;
        }

        spriteX = new int[2];
        spriteY = new int[2];
        for (int k = 0; k < 2; k++) {
            // Each portrait is centred in its half of the spare width beside the panel, with room
            // for the icon column in duel and bonus rounds; the right one is then mirrored from
            // the right edge.
            spriteX[k] = half - imageW[k + 27] - extra >> 1;
            spriteY[k] = headerHeight - imageH[k + 27]
                    - (roundKind != 7 && roundKind != 4 ? 0 : imageW[29]) >> 1;
        }
        spriteX[1] = screenW - spriteX[1] - imageW[28];
        panelY = headerHeight - panelH >> 1;
        // Without a right portrait, the panel is centred in the right half of the screen instead
        // of in the middle.
        panelX = imageW[28] != 0 ? screenW - panelW >> 1
                : (screenW >> 1) + ((screenW >> 1) - panelW >> 1);
        // Both dimensions use cellW, because cells are square.
        boardPxW = 8 * (cellW + 1) + 2 + 1;
        boardPxH = 8 * (cellW + 1) + 2 + 1;
        boardY = headerHeight + (screenH - headerHeight - boardPxH >> 1);
        boardX = screenW - boardPxW >> 1;

        // Deals the first board with the tutorial layouts enabled, then starts the reveal sweep;
        // gameState 0 lets update run.
        resetBoard(true, false);
        enterState(20);
        gameState = 0;
    }

    /**
     * Resets what all round kinds share. Decay is on only when a non-zero interval is given, and
     * scoreAnimating lets the top bar sweep quickly to its first value.
     */
    private void beginRound(int kind, int decayInterval) {
        pieceCounts = new int[8];
        this.roundKind = kind;
        hasDecay = decayInterval != 0;
        this.decayInterval = decayInterval;
        shownBarValue = 0;
        scoreAnimating = true;
    }

    private void setTimer(int limit) {
        this.timer = limit;
        timerLimit = limit;
    }

    /**
     * Score round: scoreTotal grows by the pieces cleared and must reach goal, while optional
     * decay takes points away.
     */
    public final void startScoreRound(int goal, int decayInterval) {
        beginRound(0, decayInterval);
        mode = 0;
        scoreGoal = goal;
    }

    /**
     * Puzzle tutorial: a computer player makes the moves of a score round with goal 3500, while
     * PlayerState.openingStep walks through the tutorial texts in string 221.
     */
    public final void startPuzzleTutorial(int level) {
        mode = 1;
        beginRound(0, 0);
        scoreGoal = 3500;
        PlayerState.openingStep = 0;
        activePlayer = new PlayerState(true, 0, null, -1);
        activePlayer.game = this;
        roundTitles = canvas.wrapText(canvas.getString(148), 8000000, 8, 0);
        tutorialTexts = canvas.wrapText(canvas.getString(221), 8000000, 8, 0);
    }

    /**
     * Time attack tutorial. openingStep starts at -3 and advances with the computer's moves and
     * with each strike; at step 3 endStrike hands control to the player on a fresh board. The
     * round ends when every colour has 10 pieces.
     */
    public final void startTimeAttackTutorial(int stage, int size, int spread) {
        mode = 3;
        beginRound(5, 0);
        turnTicksLeft = 0;
        scoreGoal = -1;
        strikeInterval = 400;
        strikeStep = 2;
        bonusBase = 48;
        setTimer(4800);
        PlayerState.openingStep = -3;
        activePlayer = new PlayerState(true, 0, null, -1);
        activePlayer.game = this;
        roundTitles = canvas.wrapText(canvas.getString(148), 8000000, 8, 0);
        tutorialTexts = canvas.wrapText(canvas.getString(220), 8000000, 8, 0);
    }

    /**
     * Duel tutorial: both sides are computer-played. Each side starts with stats 0-2 at the values
     * in stats 19-21, and stat 3 at a tenth of its charge threshold in stat 22.
     */
    public final void startDuelTutorial(PlayerState[] players) {
        beginRound(7, 0);
        mode = 2;
        PlayerState.openingStep = 0;
        this.players = players;
        highlightFlags = new int[10];
        lightningTicks = new int[2];
        roundTitles = canvas.wrapText(canvas.getString(148), 8000000, 8, 0);
        tutorialTexts = canvas.wrapText(canvas.getString(216), 8000000, 8, 0);
        colourTips = canvas.wrapText(canvas.getString(217), 8000000, 8, 0);
        activePlayer = this.players[0];
        for (int k = 0; k < 2; k++) {
            this.players[k].computer = true;
            for (int s = 0; s <= 3; s++) {
                this.players[k].setStat(s, this.players[k].getStat(s + 19) / (s == 3 ? 10 : 1));
            }
            this.players[k].setStat(18, 1600);
        }
        turnTicksLeft = 890;
    }

    /**
     * With reversed set the two fighters swap sides, yet activePlayer is still the first fighter,
     * now on side 1.
     */
    public final void startDuel(PlayerState[] fighters, boolean reversed) {
        beginRound(7, 0);
        mode = 0;
        players = reversed ? new PlayerState[]{fighters[1], fighters[0]} : fighters;
        highlightFlags = new int[10];
        lightningTicks = new int[2];
        activePlayer = players[reversed ? 1 : 0];
        turnTicksLeft = 900;
        canvas.playSound(0);
    }

    /**
     * Collect round. scoreGoal is the sum of the per-colour targets, and state 5 recomputes
     * scoreTotal as the collected pieces capped at each target, so the goal is met exactly when
     * every target is.
     */
    public final void startCollectRound(int[] counts) {
        beginRound(1, 0);
        mode = 0;
        for (int k = 0; k < 6; k++) {
            quotas[k] = counts[k];
        }
        scoreGoal = 0;
        for (int k = 0; k < quotas.length; k++) {
            if (quotas[k] != 0) {
                scoreGoal += quotas[k];
            }
        }
        setTimer(2400);
    }

    /**
     * Clear round: counts become goalCounts, the number of each colour to deal. resetBoard turns
     * the pieces dealt into the score goal, which is reached by clearing them.
     */
    public final void startClearRound(int[] counts) {
        beginRound(3, 0);
        mode = 0;
        for (int k = 0; k < 6; k++) {
            goalCounts[k] = counts[k];
        }
        setTimer(4800);
    }

    /**
     * Bonus round: reach 128 points by matching on a drifting pattern before timeLeft (100) runs
     * out.
     */
    public final void startBonusRound(int stage, int size, int spread) {
        beginRound(4, 0);
        highlightFlags = new int[10];
        mode = 0;
        scoreGoal = 128;
        chosenVariant = -1;
        bonusTime = 100;
        timeLeft = 100;
    }

    /**
     * Time attack: there is no score goal and the 4800-tick clock ends the round; bonus multiplies
     * the collected total on the result screen.
     */
    public final void startTimeAttack(int stage, int size, int bonus) {
        beginRound(5, 0);
        mode = 0;
        scoreGoal = -1;
        strikeInterval = 400;
        strikeStep = 2;
        bonusBase = bonus;
        setTimer(4800);
        canvas.measureText("00", 0, false);
    }

    /**
     * Endless round: colour targets with decay. Only the 2000-tick clock ends it with endReason 1,
     * and decay draining a colour below zero ends it with 0.
     */
    public final void startEndless(int level, int[] counts, int decayInterval) {
        beginRound(6, decayInterval);
        mode = 0;
        for (int k = 0; k < 6; k++) {
            quotas[k] = counts[k];
        }
        scoreGoal = 900000;
        setTimer(2000);
    }

    /**
     * Measures the art and allocates the board, queues and effect buffers. It must precede the
     * start methods, which write into the quotas and goalCounts arrays created here.
     */
    public final void loadImages(int width, int height, Image[] pics) {
        clockRunning = false;
        gameState = -1;
        turnTicksLeft = -1;
        this.images = pics;
        imageH = new int[pics.length];
        imageW = new int[pics.length];
        // Slot 20 falls back to the image in slot 19 when absent.
        if (pics[20] == null) {
            pics[20] = pics[19];
        }
        for (int k = 0; k < this.images.length; k++) {
            if (this.images[k] != null) {
                imageW[k] = this.images[k].getWidth();
                imageH[k] = this.images[k].getHeight();
            } else {
                int idx;
                // Portrait slots 27 and 28 without an image take their size from the chosen
                // portrait sprite frame. Indices below 100 are creature frames offset by 6; the
                // others are hero frames offset by 100.
                if ((k == 27 || k == 28) && (idx = canvas.sidePortraits[k - 27]) != -1) {
                    Sprite sprite = idx < 100 ? canvas.creaturePortraits : canvas.heroPortraits;
                    int frame = idx - (idx < 100 ? 6 : 100);
                    imageW[k] = sprite.getScaledWidth(frame);
                    imageH[k] = sprite.getScaledHeight(frame);
                }
            }
        }
        // Turns whole-strip sizes into single-frame sizes for the strips in these slots.
        imageH[18] >>= 2;
        imageH[16] >>= 2;
        imageW[17] >>= 2;
        imageH[15] >>= 1;
        imageW[15] >>= 1;
        imageH[25] >>= 1;
        imageW[25] >>= 1;
        // The portrait frame is the larger portrait plus 4 pixels each way.
        imageW[19] = (imageW[27] > imageW[28] ? imageW[27] : imageW[28]) + 4;
        imageH[19] = (imageH[27] > imageH[28] ? imageH[27] : imageH[28]) + 4;
        keyDelay = 0;
        keyRepeating = false;
        screenW = width;
        screenH = height;
        cellW = imageW[3];
        cellH = imageW[3];
        barLevels = new int[14];
        decayColour = -1;
        frameCounter = 0;
        timer = -1;
        timerLimit = -1;
        // Half of 8 cells plus their gaps.
        halfBoardWidth = 8 * (cellW + 1) >> 1;
        struckColumns = new boolean[8];
        striking = false;
        nextEventTick = 0;
        markers = new short[96];
        markerCount = 0;
        grid = new Cell[8][8];
        shadowGrid = new Cell[8][8];
        swapTmp = new Cell();
        // Room for 64 five-int fall entries; fallQueue holds 64 triples.
        animQueue = new int[320];
        fallQueue = new int[192];
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                grid[x][y] = new Cell();
                shadowGrid[x][y] = new Cell();
            }
        }
        popupTexts = new String[40];
        popupData = new int[160];
        sparkles = new int[160];
        collectedCounts = new int[6];
        quotas = new int[6];
        goalCounts = new int[6];
        lastFrame = canvas.frameCount;
        // A round may start with its random event already spent.
        randomEventDone = canvas.skipRandomEvent;
        System.gc();
    }

    // refills the board until at least one move exists
    private void resetBoard(boolean tutorialLayout, boolean specialsLayout) {
        // Deals boards until findHints sees a plain move and, in a clear round, the goal colours
        // were dealt in exactly their goal counts. It then resets the cursor, score and queues,
        // sets the progress bars for the round kind and does the kind-specific setup.
        // tutorialLayout selects the fixed tutorial deals, and specialsLayout the duel tutorial
        // board of specials.
        clearedThisPass = 0;
        riseOffset = null;
        orbitStep = null;
        shakeParams = null;
        flyingAway = false;
        do {
            // fillCell counts goal colours in quotas while dealing, so each attempt starts from
            // zero.
            if (roundKind == 3) {
                for (int k = 0; k < 6; k++) {
                    quotas[k] = 0;
                }
            }
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    grid[x][y].clear();
                    // Duel tutorial, left half: columns 0, 1 and 3 share one colour per row (row 0
                    // colour 0, rows 1-3 colours 0-2, rows 4-5 colour 5, rows 6-7 colours 3-4),
                    // and column 2 holds that colour plus two, mod 6. The right half is random.
                    if (mode == 2 && tutorialLayout && x < 4 && !specialsLayout) {
                        short value;
                        if (y >= 1 && x != 2) {
                            int row;
                            if ((row = y - 1) < 3) {
                                value = (short) row;
                            } else if (row < 5) {
                                value = 5;
                            } else {
                                value = (short) (row - 2);
                            }
                        } else if (y < 1 && x != 2) {
                            value = (short) (y % 6);
                        } else if (y < 1) {
                            value = (short) ((y + 2) % 6);
                        } else {
                            int row;
                            short baseValue;
                            if ((row = y - 1) < 3) {
                                baseValue = (short) row;
                            } else if (row < 5) {
                                baseValue = 5;
                            } else {
                                baseValue = (short) (row - 2);
                            }
                            value = (short) ((baseValue + 2) % 6);
                        }
                        grid[x][y].value = value;
                    } else if (mode == 2 && tutorialLayout && specialsLayout) {
                        String[] rows = {"   +   |", "        ", " / +   -", "       +", "   \\   /", "        ",
                                "     +  ", "        "};
                        int pieceValue;
                        switch (rows[y].charAt(x)) {
                            case '+':
                                pieceValue = 96;
                                break;
                            case '-':
                                pieceValue = 104;
                                break;
                            case '/':
                                pieceValue = 72;
                                break;
                            case '\\':
                                pieceValue = 80;
                                break;
                            case '|':
                                pieceValue = 112;
                                break;
                            default:
                                pieceValue = -1;
                                break;
                        }
                        grid[x][y].value = (short) pieceValue;
                        if (pieceValue == -1) {
                            fillCell(x, y);
                        }
                    } else if (mode == 1 && tutorialLayout) {
                        short value = (short) ((x + y) % 2);
                        if (y > 0) {
                            if (x != 0 || y != 7) {
                                if (x == 1) {
                                    if (y != 3 && y != 5) {
                                        value = 3;
                                    } else if (y == 3) {
                                        value = 2;
                                    } else {
                                        value = 0;
                                    }
                                } else if (x == 2 && y == 3) {
                                    value = 3;
                                } else if (x == 7) {
                                    if (y != 3 && y < 6) {
                                        value = 3;
                                    } else if (y < 6) {
                                        value = 1;
                                    }
                                } else if (x == 6 && y == 3) {
                                    value = 3;
                                }
                            } else {
                                value = 0;
                            }
                        } else if (x > 1 && x < 6) {
                            if (x != 4) {
                                value = 4;
                            } else {
                                value = 0;
                            }
                        }
                        grid[x][y].value = value;
                    } else {
                        fillCell(x, y);
                    }
                    shadowGrid[x][y].copyFrom(grid[x][y]);
                }
            }

            boolean mismatch = false;
            if (roundKind == 3) {
                for (int k = 0; k < 6 && !mismatch; k++) {
                    if (quotas[k] != goalCounts[k]) {
                        mismatch = true;
                    }
                }
            }
            // findHints(false) compares whole values, so only plain colour moves count as a
            // playable board here.
            if (findHints(false) != null && (roundKind != 3 || !mismatch)) {
                break;
            }
        } while (true);
        decayStarted = false;
        cursorX = 4;
        cursorY = 4;
        selX = -1;
        selY = -1;
        scoreTotal = 0;
        decayTicks = 0;
        animQueueLen = 0;
        fallQueueLen = 0;
        fallQueueEnd = 0;
        hintPending = false;
        hintX = -1;
        hintY = -1;
        idleTicks = 0;
        tickCount = 0;
        for (int k = 0; k < barLevels.length; k++) {
            barLevels[k] = 0;
        }

        // Endless: colours with a target start partly collected. 16384 marks a bar with no target,
        // which paint draws striped.
        if (roundKind == 6) {
            for (int k = 0; k < 6; k++) {
                if (quotas[k] > 0) {
                    collectedCounts[k] = (quotas[k] >> 1) + nextRandom(quotas[k] >> 1);
                    barLevels[k] = 0;
                } else {
                    collectedCounts[k] = 0;
                    barLevels[k] = 16384;
                }
            }
        } else if (roundKind == 3) {
            for (int k = 0; k < 6; k++) {
                collectedCounts[k] = 0;
                quotas[k] = 0;
                barLevels[k] = goalCounts[k] > 0 ? 0 : 16384;
            }
            scoreGoal = 0;
            for (int x = 7; x >= 0; x--) {
                for (int y = 7; y >= 0; y--) {
                    short value = grid[x][y].value;
                    if (goalCounts[value] != 0) {
                        quotas[value]++;
                        scoreGoal++;
                    }
                }
            }
        } else {
            for (int k = 0; k < 6; k++) {
                collectedCounts[k] = 0;
                barLevels[k] = quotas[k] > 0 ? 0 : 16384;
            }
        }
        switch (roundKind) {
            case 0:
                // The puzzle tutorial hands the board to the computer player at once.
                if (mode == 1) {
                    saveSnapshot(null, false);
                    return;
                }
                break;
            // Bonus round: count the patterns, choose one, copy it as a 0/1 mask, drop it at a
            // random spot where it fits, then start its first drift.
            case 4: {
                int count = 0;
                int pos = 0;
                int sz;
                while (pos < BONUS_PATTERNS.length && (sz = BONUS_PATTERNS[pos++]) != 0) {
                    int cellCount = sz * BONUS_PATTERNS[pos++];
                    pos += cellCount;
                    count++;
                }
                // nextRandom(count << 2) >> 2 picks an index below count; for two patterns it
                // draws a value below 8 and shifts it to 0 or 1.
                int variant = chosenVariant >= 0 && chosenVariant < count ? chosenVariant
                        : nextRandom(count << 2) >> 2;
                int idx = 0;
                while (idx < BONUS_PATTERNS.length) {
                    blockWidth = BONUS_PATTERNS[idx++];
                    blockHeight = BONUS_PATTERNS[idx++];
                    if (variant == 0) {
                        int n = blockWidth * blockHeight;
                        patternCells = new int[n];
                        int q = 0;
                        while (q < n) {
                            patternCells[q] = BONUS_PATTERNS[idx] != 0 ? 1 : 0;
                            q++;
                            idx++;
                        }
                        // nextRandom(8 - blockWidth) keeps the whole block on the board.
                        patternX = nextRandom(8 - blockWidth);
                        patternY = nextRandom(8 - blockHeight);
                        stepsLeft = -1;
                        movePattern();
                        return;
                    }
                    idx += blockWidth * blockHeight;
                    variant--;
                }
                break;
            }
            case 5:
                // Time attack: schedule the first strike.
                endStrike();
                break;
            case 7:
                // Duel: the active player gets one move in 900 ticks and, when a computer plays, a
                // board snapshot.
                if (!specialsLayout) {
                    turnTicksLeft = 900;
                    turnsLeft = 1;
                    cascadeCount = 0;
                    if (activePlayer.type == 10) {
                        activePlayer.transferStats(players[1]);
                    }
                    saveSnapshot(activePlayer, true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    // checks win, loss and timed conditions
    private void checkEndConditions() {
        // Goals are checked only while playing, with the board idle and no strike running. The
        // strike trigger and decay run on the other ticks too. Reaching an end enters state 85,
        // whose hide sweep leads to the result screen.
        if (gameState != 0) {
            return;
        }
        if (boardState == 0 && (roundKind != 5 || !striking)) {
            boolean endGame = false;
            switch (roundKind) {
                case 5:
                    if (mode == 3) {
                        // The time attack tutorial ends only when all six colours have 10 or more
                        // pieces.
                        boolean anyBelowTen = false;
                        for (int k = 0; k < 6; k++) {
                            anyBelowTen |= pieceCounts[k] < 10;
                        }
                        if (!anyBelowTen) {
                            endGame = true;
                        }
                    }
                    break;
                case 7:
                    for (int k = 0; k < 2; k++) {
                        endGame |= players[k].getStat(0) <= 0;
                    }
                    break;
                default:
                    endGame = scoreTotal >= scoreGoal;
                    break;
            }

            if (endGame) {
                // clear popups
                for (int k = 0; k < 160; k++) {
                    // Four ints per popup slot share one text entry, so the text is cleared on
                    // every fourth index while all sparkles are killed.
                    if ((k & 3) == 0) {
                        popupTexts[k >> 2] = null;
                    }
                    sparkles[k] = -1;
                }
                boardReady = false;
                enterState(85);
                switch (roundKind) {
                    case 5:
                        endReason = 3;
                        break;
                    case 7:
                        endReason = players[0].getStat(0) <= 0 ? 2 : 1;
                        // If both fighters are down, the second is left at 1, so only the first
                        // counts as beaten.
                        if (players[0].getStat(0) <= 0 && players[1].getStat(0) <= 0) {
                            players[1].setStat(0, 1);
                        }
                        break;
                    default:
                        endReason = 1;
                        break;
                }
            }
            // Bonus time running out ends the round with endReason 0, overwriting a goal reached
            // on the same tick.
            if (roundKind == 4 && timeLeft <= 0) {
                decayStarted = false;
                enterState(85);
                endReason = 0;
                return;
            }
        }

        // Time attack: once tickCount passes nextEventTick, a strike starts unless the result
        // screen is up. The per-move counters are reset because the strike's clear passes use
        // them.
        if (roundKind == 5 && nextEventTick < tickCount && !striking && boardState != 19) {
            pendingRefresh = false;
            strikeOffset = 0;
            for (int k = 0; k < struckColumns.length; k++) {
                struckColumns[k] = false;
            }
            striking = true;
            canvas.playSound(7);
            fallQueueLen = 0;
            fallQueueEnd = 0;
            comboIndex = 0;
            clearedThisMove = 0;
        }

        if (!hasDecay && roundKind != 6) {
            return;
        }
        // Endless rounds start decay by themselves after 40 ticks of clock on an idle board.
        if (roundKind == 6 && !decayStarted && timer < timerLimit - 40 && boardState == 0) {
            decayStarted = true;
        }
        // Decay counts every update and acts once decayTicks exceeds 16 × decayInterval, so with
        // interval 5 it acts every 81 ticks. It takes a point in a score round, or a piece of a
        // random target colour in the endless round.
        if (decayStarted && scoreTotal >= 0 && scoreTotal < scoreGoal && boardState != 19) {
            decayTicks++;
            if (decayTicks > 16 * decayInterval) {
                decayTicks = 0;
                switch (roundKind) {
                    case 0:
                        scoreTotal--;
                        break;
                    case 6: {
                        boolean any = false;
                        for (int k = 0; k < 6; k++) {
                            if (quotas[k] != 0) {
                                any = true;
                                break;
                            }
                        }
                        if (any) {
                            // Picks a colour that has a target; the any check keeps this loop from
                            // running forever when no colour has one.
                            do {
                                decayColour = nextRandom(6);
                            } while (quotas[decayColour] == 0);
                        }
                        // Draining a colour below zero sets scoreTotal to -1, which the check
                        // below turns into endReason 0.
                        collectedCounts[decayColour]--;
                        if (collectedCounts[decayColour] < 0) {
                            collectedCounts[decayColour] = 0;
                            scoreTotal = -1;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (scoreTotal < 0) {
                    scoreTotal = 0;
                    decayStarted = false;
                    enterState(85);
                    endReason = 0;
                }
            }
        }
    }

    /**
     * Draws canvas.randomInt(bound × 256) and drops the low eight bits. Bounds of 1 or less return
     * 0 without drawing, so callers may pass an empty range.
     */
    public final int nextRandom(int bound) {
        if (bound <= 1) {
            return 0;
        }
        return canvas.randomInt(bound << 8) >> 8;
    }

    /**
     * Drops the arrays and players so they can be collected. gameState -1 makes update return
     * early until layoutScreen runs again after loadImages.
     */
    public final void release() {
        clockRunning = false;
        randomEventDone = false;
        gameState = -1;
        roundTitles = null;
        tutorialTexts = null;
        colourTips = null;
        images = null;
        swapTmp = null;
        animQueue = null;
        fallQueue = null;
        grid = null;
        shadowGrid = null;
        popupTexts = null;
        popupData = null;
        sparkles = null;
        collectedCounts = null;
        quotas = null;
        goalCounts = null;
        barLevels = null;
        struckColumns = null;
        effectValues = null;
        pieceImageMap = null;
        pieceCounts = null;
        shakeParams = null;
        orbitStep = null;
        riseOffset = null;
        activePlayer = null;
        highlightFlags = null;
        lightningTicks = null;
        players = null;
        markers = null;
        markerCount = 0;
    }

    /**
     * Blocks input after a handled key: 2 frames for a fresh press and 1 for each repeat while
     * keyRepeating holds, so held keys repeat faster than the first step.
     */
    private void startKeyDelay() {
        if (keyRepeating) {
            keyDelay = 1;
            return;
        }
        keyDelay = 2;
        keyRepeating = true;
    }

    /**
     * Advances the round by one tick. It animates bars, popups and shake, handles open dialogs,
     * clocks and turn timeouts, and turns keys, or a computer player's chosen move, into cursor
     * moves and swaps; then it runs the board state machine and checks for the end. It returns
     * false while a dialog waits for a key, before layout, and when the duel tutorial restarts;
     * otherwise it returns true.
     */
    public final boolean update(boolean left, boolean right, boolean up, boolean down, boolean confirm, boolean back) {
        tickCount++;
        int goal;
        int shown;
        // Top bar source: remaining score in the bonus round, score against goal without a clock,
        // or the clock against its limit, clamped to 0..goal.
        if (roundKind == 4) {
            shown = (goal = scoreGoal) - scoreTotal;
        } else if (timerLimit == -1) {
            shown = scoreTotal;
            goal = scoreGoal;
        } else {
            shown = timer;
            goal = timerLimit;
        }
        if (shown < 0) {
            shown = 0;
        }
        if (shown > goal) {
            shown = goal;
        }

        // After a round starts, the bar sweeps by a 32nd of the goal per tick, for example 150 per
        // tick for a 4800-tick clock, until it reaches the value; after that it moves one unit per
        // tick.
        if (scoreAnimating && goal > 64) {
            if (shownBarValue < shown) {
                shownBarValue += goal >> 5;
                if (shownBarValue >= shown) {
                    shownBarValue = shown;
                    scoreAnimating = false;
                }
            } else if (shownBarValue > shown) {
                shownBarValue -= goal >> 5;
                if (shownBarValue <= shown) {
                    shownBarValue = shown;
                    scoreAnimating = false;
                }
            }
        } else if (shownBarValue < shown) {
            shownBarValue++;
        } else if (shownBarValue > shown) {
            shownBarValue--;
        }

        // Popups rise by their age. Drifting ones age 5 per tick, drift 3 pixels faster each tick
        // and expire after an age of 120; plain ones age 1 and expire after 30.
        for (int slot = 0; slot < popupData.length; slot += 4) {
            if (popupTexts[slot >> 2] != null) {
                int move = popupData[slot + 3];
                int step = 0;
                if (move != 0) {
                    if (move < 0) {
                        move -= 3;
                    } else if (move > 0) {
                        move += 3;
                    }
                    popupData[slot + 3] = move;
                    step = 4;
                }
                popupData[slot] += step + 1;
                if (step == 0) {
                    step = 1;
                }
                if (popupData[slot] > step * 30) {
                    popupTexts[slot >> 2] = null;
                }
            }
        }

        // Once per round in normal modes comes a random event. A clear round has a 20% chance of
        // event 6, and a duel draws one of six events not yet used; other round kinds show
        // nothing.
        if (!randomEventDone && canvas.eventsEnabled && mode == 0) {
            nextEventTick++;
            randomEventDone = true;
            int roll = -1;
            if (roundKind == 3 && nextRandom(100) < 20) {
                roll = 6;
            }
            if (roundKind == 7) {
                if (usedMask == 63) {
                    usedMask = 0;
                }
                do {
                    roll = nextRandom(6);
                } while ((usedMask & 1 << roll) != 0);
                // usedMask gains bit roll; once all six bits are set (63), it is reset at the next
                // draw.
                usedMask += 1 << roll;
            }
            if (roll != -1) {
                // Events 2, 3 and 4 come with bar animations that paint draws under the dialog.
                switch (roll) {
                    case 2:
                        effectValues = new int[]{0, 0, 66, 33, 0, 0, 0, 0};
                        break;
                    case 3:
                        effectValues = new int[]{0, 0, 0, 0, 66, 33, 0, 0};
                        break;
                    case 4:
                        effectValues = new int[]{0, 0, 99, 100, 99, 100, 0, 0};
                        break;
                    default:
                        break;
                }
                // The event's text is line roll of string 41.
                String text = canvas.wrapText(canvas.getString(41), 8000000, 8, 0)[roll];
                canvas.showDialog(28, canvas.getString(43), text, false);
                canvas.setSoftKeys(3, -1, -1, false);
                needsRestore = true;
            }
        }

        // Shake: shakeX bounces between about ±shakeTime in steps of 2. shakeTime shrinks each
        // time shakeX passes near zero, and the offset resets once it reaches 0.
        if (shakeTime > 0 && shakeDir == 0) {
            if (shakeX < 0) {
                shakeDir = 1;
            } else {
                shakeDir = -1;
            }
        } else if (shakeTime > 0) {
            if (Math.abs(shakeX) < 2) {
                shakeTime--;
            }
            if (Math.abs(shakeX) >= shakeTime) {
                shakeDir = -shakeDir;
            }
            shakeX += shakeDir << 1;
        } else {
            shakeX = 0;
        }

        // While a canvas dialog is up the board is frozen, and only confirm or back closes the
        // dialog. nextEventTick moves along with tickCount, so a time attack strike keeps its
        // distance.
        if (canvas.selectedCommand != -1 && gameState != 1 && (boardState != 19 || stateEntered)) {
            nextEventTick++;
            canvas.dialogBox.update();
            if (!confirm && !back) {
                return false;
            }
            canvas.selectedCommand = -1;
            effectValues = null;
            if (needsRestore) {
                canvas.setSoftKeys(mode != 0 && !canvas.backKeyLocked ? BattleScreen.TEXT_QUIT : -1, BattleScreen.TEXT_MENU, -1, false);
                needsRestore = false;
            }
            return true;
        }
        needsRestore = true;

        // In tutorials back quits at once, except during the reveal, the hide or the result
        // screen.
        if (mode != 0 && back && boardState != 20 && boardState != 85 && boardState != 19 && !canvas.backKeyLocked) {
            enterState(85);
            endReason = 4;
            return true;
        }
        // Nothing below may run before layoutScreen has dealt a board.
        if (gameState == -1) {
            return false;
        }

        // bonus round pattern movement and blinking
        if (roundKind == 4) {
            frameCounter++;
            // After 200 ticks without a hit the pattern drifts one cell and 10 time is lost.
            if (frameCounter > 200) {
                frameCounter = 0;
                movePattern();
                timeLeft -= 10;
            }
            // Blinks toggle every 3 ticks; a blink is paid off from the budget when its on phase
            // ends.
            if (blinkBudget > 0) {
                blinkTimer--;
                if (blinkTimer <= 0) {
                    if (blinkOn) {
                        blinkBudget--;
                    }
                    blinkTimer = 3;
                    blinkOn = !blinkOn;
                }
            }
        }

        if (turnTicksLeft > 0) {
            turnTicksLeft--;
        }

        // The clock stops on the result screen. An expired clock ends the round only once the
        // board is idle: time attack with endReason 3 (0 in its tutorial), endless with 1 and the
        // other kinds with 0.
        if (timerLimit >= 0 && boardState != 19 && clockRunning) {
            timer--;
            if (timer < 0 && boardState == 0) {
                switch (roundKind) {
                    case 5:
                        striking = false;
                        enterState(85);
                        if (mode == 3) {
                            endReason = 0;
                            break;
                        }
                        endReason = 3;
                        break;
                    case 6:
                        enterState(85);
                        endReason = 1;
                        break;
                    default:
                        enterState(85);
                        endReason = 0;
                        break;
                }
            }
        }

        // While the board is busy, movement and confirm are dropped; the result screen keeps them
        // so it can be dismissed.
        if (boardState == 0) {
            idleTicks++;
        } else if (boardState != 19) {
            left = false;
            right = false;
            up = false;
            down = false;
            confirm = false;
        }

        // After 600 idle ticks findHints picks a hint cell, which paint blinks until the cursor
        // reaches it or a move is made.
        if (!hintPending && idleTicks > 600 && gameState != 1 && findHints(false) != null) {
            hintPending = true;
        }

        // versus turn timeout
        if (roundKind == 7 && boardState == 0) {
            // When the 900 ticks run out, the turn passes. The first half of string 223 pops up,
            // drifting toward the side whose turn ended; then the players switch, the selection
            // and hint are dropped, and a computer player gets a fresh snapshot.
            if (turnTicksLeft <= 0) {
                turnTicksLeft = 900;
                String text = canvas.getString(223);
                int side = activePlayer == players[0] ? -1 : 1;
                String first = text.substring(0, text.indexOf('*'));
                String[] lines = canvas.wrapText(first, screenW / 3, 8, 1);
                for (int k = 0; k < lines.length; k++) {
                    showPopupText(screenW >> 1, screenH >> 1, lines[k], side);
                }
                showPopupText(screenW >> 1, screenH >> 1, "", side);
                activePlayer = players[activePlayer == players[0] ? 1 : 0];
                turnsLeft = 1;
                selX = -1;
                selY = -1;
                hintPending = false;
                idleTicks = 0;
                if (activePlayer.type == 10) {
                    activePlayer.transferStats(players[activePlayer == players[1] ? 0 : 1]);
                }
                saveSnapshot(activePlayer, true);
            } else if (turnTicksLeft <= 100 && turnTicksLeft % 20 == 0) {
                showPopupText(boardX + 1 + cursorX * (cellW + 1) + (cellW >> 1),
                        boardY + cursorY * (cellH + 1) + (cellH >> 1), "" + (turnTicksLeft + 1) / 20, 0);
            }
        }

        // Sparkles age 5 per tick and die once age / 4 exceeds cellW, after about 17 ticks for
        // 20-pixel cells.
        for (int slot = 0; slot < sparkles.length; slot += 4) {
            if (sparkles[slot] >= 1) {
                sparkles[slot + 3] += 5;
                if ((cellW << 1) - (sparkles[slot + 3] >> 2) < cellW) {
                    sparkles[slot] = -1;
                }
            }
        }

        // Key delay runs on the frames elapsed since the previous update, not on update calls.
        int elapsed = canvas.frameCount - lastFrame;
        lastFrame = canvas.frameCount;
        keyDelay -= elapsed;
        if (keyDelay < -3) {
            keyRepeating = false;
        }

        // Input is read only after the key delay has run out.
        if (keyDelay < 0) {
            // computer-controlled turns ignore the keys
            if (roundKind == 7 && activePlayer.computer
                    || roundKind == 5 && (striking || activePlayer != null && activePlayer.computer)
                    || roundKind == 0 && activePlayer != null && activePlayer.computer) {
                left = false;
                right = false;
                up = false;
                down = false;
                // Confirm is kept in state 85, whose bit 0x40 is set, and on the result screen, so
                // the hide and the result can still be skipped during a computer turn.
                if ((boardState & 0x40) == 0 && boardState != 19) {
                    confirm = false;
                }
            }

            // dismiss the result screen
            if ((back || confirm) && boardState == 19) {
                // In a time attack campaign the first press only reveals the remaining dialog
                // lines. The next press sets gameState from endReason and clears the drawn board.
                if (roundKind == 5 && !canvas.dialogBox.atEnd && canvas.gameMode == GameScreen.CAMPAIGN) {
                    canvas.dialogBox.shownLines = canvas.dialogBox.lines.length - 1;
                    canvas.dialogBox.atEnd = true;
                } else {
                    gameState = endReason == 0 ? 2 : 1;
                    syncGrid(true);
                    resultTicks = 5;
                }
                resetKeyDelay();
            }

            // With a cell selected, a direction moves the cursor to the neighbour and swaps at
            // once, while confirm on the same cell cancels the selection.
            if (selX != -1 && selY != -1) {
                hintPending = false;
                idleTicks = 0;
                if (confirm) {
                    if (boardState != 19) {
                        canvas.playSound(8);
                    }
                    handleCursorSelect();
                    startKeyDelay();
                } else if (boardState == 0) {
                    boolean moved = false;
                    // A computer player in time attack or the puzzle tutorial first advances the
                    // tutorial, then turns its chosen move into a right or down press; found[2] is
                    // 0 for horizontal.
                    if ((roundKind == 5 || roundKind == 0) && activePlayer != null && activePlayer.computer) {
                        if (roundKind == 5) {
                            // Time attack tutorial: steps -2 and -1 each show a tutorial line, and
                            // the step advances on every computer move until it reaches 1.
                            if (PlayerState.openingStep < 1) {
                                int lineIndex = -1;
                                if (PlayerState.openingStep == -1 || PlayerState.openingStep == -2) {
                                    lineIndex = PlayerState.openingStep + 2;
                                }
                                PlayerState.openingStep++;
                                if (lineIndex != -1) {
                                    canvas.showDialog(-50 - lineIndex, roundTitles[7], tutorialTexts[lineIndex], false);
                                }
                            }
                        } else if (PlayerState.openingStep == 6) {
                            canvas.showDialog(-36, roundTitles[5], tutorialTexts[6], false);
                            resetBoard(false, false);
                            for (int k = 0; k < 6; k++) {
                                short[] targets = {72, 80, 88, 96, 104, 112};
                                int row;
                                int col;
                                boolean exists;
                                do {
                                    row = nextRandom(4) << 1;
                                    col = nextRandom(4) << 1;
                                    exists = false;
                                    for (int t = 0; t < k && !exists; t++) {
                                        exists = grid[row][col].value == targets[t];
                                    }
                                } while (exists);
                                grid[row][col].value = targets[k];
                            }
                            scoreGoal = 80;
                            scoreTotal = 0;
                            saveSnapshot(null, false);
                        }
                        int[] found = activePlayer.findBestMove(true);
                        left = false;
                        right = false;
                        up = false;
                        down = false;
                        if (found != null) {
                            if (found[2] == 0) {
                                right = true;
                            } else {
                                down = true;
                            }
                        }
                    }

                    // Duel computer. In the duel tutorial past step 8 with the first player to
                    // move, both players are refilled, stat 3 is set to 0 and stat 18 to 400, the
                    // closing dialog shows, and update returns false.
                    if (roundKind == 7 && activePlayer.computer) {
                        int[] found = activePlayer.findBestMove(false);
                        if (PlayerState.openingStep > 8 && activePlayer == players[0] && mode == 2
                                && activePlayer.computer) {
                            activePlayer.reset();
                            for (int k = 0; k < 2; k++) {
                                players[k].setStat(0, players[k].getStat(19));
                                players[k].setStat(1, players[k].getStat(20));
                                players[k].setStat(2, players[k].getStat(21));
                                players[k].setStat(3, 0);
                                players[k].setStat(18, 400);
                            }
                            canvas.showDialog(-16, roundTitles[6], canvas.getString(155) + ":\\N" + tutorialTexts[6], false);
                            return false;
                        }
                        // Tutorial: for 60 paints, light the stat bars and the portrait bar that
                        // the current openingStep talks about.
                        if (mode == 2) {
                            for (int k = 0; k < 8; k++) {
                                highlightFlags[k] = 0;
                            }
                            int idxA = players[0] == activePlayer ? 9 : 8;
                            int idxB = players[1] == activePlayer ? 9 : 8;
                            switch (PlayerState.openingStep - 1) {
                                case 0:
                                    highlightFlags[4] = 60;
                                    highlightFlags[5] = 60;
                                    highlightFlags[idxA] = 60;
                                    break;
                                case 1:
                                    highlightFlags[2] = 60;
                                    highlightFlags[3] = 60;
                                    highlightFlags[idxA] = 60;
                                    break;
                                case 2:
                                    highlightFlags[idxB] = 60;
                                    break;
                                case 3:
                                    highlightFlags[0] = 60;
                                    highlightFlags[1] = 60;
                                    break;
                                case 4:
                                    for (int k = 2; k <= 5; k++) {
                                        highlightFlags[k] = 60;
                                    }
                                    highlightFlags[idxA] = 60;
                                    highlightFlags[0] = 60;
                                    highlightFlags[1] = 60;
                                    break;
                                case 5:
                                    highlightFlags[4] = 60;
                                    highlightFlags[5] = 60;
                                    break;
                                case 6:
                                    highlightFlags[2] = 60;
                                    highlightFlags[3] = 60;
                                    break;
                                default:
                                    break;
                            }
                        }
                        left = false;
                        right = false;
                        up = false;
                        down = false;
                        if (found != null) {
                            if (found[2] == 0) {
                                right = true;
                            } else {
                                down = true;
                            }
                        }
                    }

                    // Moves away from a selection stop at the board edge instead of wrapping.
                    if (left) {
                        if (selX > 0) {
                            cursorX = selX - 1;
                            moved = true;
                        }
                    } else if (right) {
                        if (selX < 7) {
                            cursorX = selX + 1;
                            moved = true;
                        }
                    } else if (up) {
                        if (selY > 0) {
                            cursorY = selY - 1;
                            moved = true;
                        }
                    } else if (down && selY < 7) {
                        cursorY = selY + 1;
                        moved = true;
                    }
                    if (moved) {
                        if (boardState != 19) {
                            canvas.playSound(8);
                        }
                        markCell(cursorX, cursorY);
                        startKeyDelay();
                        handleCursorSelect();
                    }
                }
            } else {
                // Nothing selected: a computer player in time attack or the puzzle tutorial walks
                // the cursor toward its move one cell per 8 ticks, vertical steps before
                // horizontal, starting 20 ticks into the turn.
                int[] found;
                if ((roundKind == 5 || roundKind == 0) && activePlayer != null && activePlayer.computer && boardState == 0
                        && (found = activePlayer.findBestMove(true)) != null) {
                    if (turnTicksLeft < 880) {
                        left = found[0] < cursorX && (tickCount & 7) == 0;
                        right = found[0] > cursorX && (tickCount & 7) == 0;
                        up = found[1] < cursorY && (tickCount & 7) == 0;
                        down = found[1] > cursorY && (tickCount & 7) == 0;
                        if (left && (down || up)) {
                            left = false;
                        }
                        if (right && (down || up)) {
                            right = false;
                        }
                    }
                    // The puzzle tutorial confirms only past step 5 or after 40 ticks of the turn;
                    // time attack confirms whenever the cursor is on the target.
                    if ((PlayerState.openingStep > 5 || turnTicksLeft <= 860) && roundKind == 0 || roundKind == 5) {
                        confirm = found[0] == cursorX && found[1] == cursorY;
                    }
                    if (turnTicksLeft == 880 && roundKind == 0) {
                        String text = null;
                        if (PlayerState.openingStep <= 5) {
                            final int gameTypeIndex = 5;
                            int lineIndex;
                            if ((lineIndex = PlayerState.openingStep - 1) >= 0) {
                                switch (lineIndex) {
                                    case 0:
                                        text = tutorialTexts[0];
                                        break;
                                    case 1:
                                        text = tutorialTexts[1] + "\\N" + tutorialTexts[2];
                                        break;
                                    default:
                                        text = tutorialTexts[lineIndex + 1];
                                        break;
                                }
                            }
                            if (text != null) {
                                canvas.showDialog(-30 - lineIndex, roundTitles[gameTypeIndex], text, false);
                            }
                        }
                    }
                }
                // Duel with a computer to move: outside the tutorial it jumps straight to its move
                // and confirms, and in the tutorial it walks the cursor like the other computer
                // players.
                if (roundKind == 7 && activePlayer.computer && boardState == 0) {
                    int[] duelMove = activePlayer.findBestMove(false);
                    if (PlayerState.openingStep > 8 && activePlayer == players[0] && mode == 2
                            && activePlayer.computer) {
                        activePlayer.reset();
                        for (int k = 0; k < 2; k++) {
                            for (int s = 0; s < 3; s++) {
                                players[k].setStat(s, players[k].getStat(s + 19));
                            }
                            players[k].setStat(3, 0);
                            players[k].setStat(18, 400);
                        }
                        canvas.showDialog(-16, roundTitles[6], canvas.getString(155) + ":\\N" + tutorialTexts[6], false);
                    }
                    if (mode == 2) {
                        if (turnTicksLeft < 880) {
                            left = duelMove[0] < cursorX && (tickCount & 7) == 0;
                            right = duelMove[0] > cursorX && (tickCount & 7) == 0;
                            up = duelMove[1] < cursorY && (tickCount & 7) == 0;
                            down = duelMove[1] > cursorY && (tickCount & 7) == 0;
                            if (left && (down || up)) {
                                left = false;
                            }
                            if (right && (down || up)) {
                                right = false;
                            }
                        }
                        if (PlayerState.openingStep > 8 || turnTicksLeft <= 860) {
                            confirm = duelMove[0] == cursorX && duelMove[1] == cursorY;
                        }
                        if (turnTicksLeft == 880) {
                            String text = null;
                            if (PlayerState.openingStep <= 8) {
                                final int gameTypeIndex = 6;
                                int lineIndex = -1;
                                turnsLeft = 1;
                                effectValues = new int[8];
                                for (int k = 0; k < 8; k++) {
                                    effectValues[k] = 0;
                                }
                                switch (PlayerState.openingStep - 1) {
                                    case 0:
                                        effectValues[4] = 70;
                                        effectValues[5] = 20;
                                        break;
                                    case 1:
                                        effectValues[2] = 70;
                                        effectValues[3] = 20;
                                        break;
                                    case 2:
                                        effectValues[6] = 20;
                                        effectValues[7] = 60;
                                        break;
                                    case 3:
                                        effectValues[0] = 20;
                                        effectValues[1] = 50;
                                        break;
                                    case 4:
                                        effectValues[0] = 100;
                                        effectValues[1] = 0;
                                        effectValues[2] = 70;
                                        effectValues[3] = 20;
                                        effectValues[4] = 70;
                                        effectValues[5] = 20;
                                        break;
                                    case 5:
                                        effectValues[4] = 20;
                                        effectValues[5] = 70;
                                        break;
                                    case 6:
                                        effectValues[2] = 20;
                                        effectValues[3] = 70;
                                        break;
                                    default:
                                        break;
                                }
                                switch (PlayerState.openingStep - 1) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        lineIndex = PlayerState.openingStep - 1;
                                        text = tutorialTexts[lineIndex];
                                        break;
                                    case 3:
                                    case 4: {
                                        lineIndex = 5;
                                        String part;
                                        int sep = (part = tutorialTexts[5]).indexOf('*');
                                        if (PlayerState.openingStep - 1 == 3) {
                                            text = part.substring(0, sep);
                                            turnsLeft++;
                                            break;
                                        }
                                        text = part.substring(sep + 1);
                                        break;
                                    }
                                    case 5:
                                    case 6:
                                        lineIndex = PlayerState.openingStep - 3;
                                        text = tutorialTexts[lineIndex];
                                        break;
                                    case 7:
                                        lineIndex = 10;
                                        text = tutorialTexts[10];
                                        resetBoard(true, true);
                                        PlayerState.openingStep = 8;
                                        break;
                                    default:
                                        break;
                                }
                                if (lineIndex != -1 && text != null) {
                                    canvas.showDialog(-10 - lineIndex, roundTitles[gameTypeIndex], text, false);
                                }
                            }
                        }
                    } else {
                        left = false;
                        right = false;
                        up = false;
                        down = false;
                        confirm = true;
                        if (duelMove != null) {
                            cursorX = duelMove[0];
                            cursorY = duelMove[1];
                        }
                    }
                }
                // Confirm skips the reveal straight into play, skips the hide to the result
                // screen, and otherwise selects or swaps.
                if (confirm) {
                    if (boardState != 19) {
                        canvas.playSound(8);
                    }
                    switch (boardState) {
                        case 20:
                            // The reveal cleared shadowGrid, so the board is copied in before
                            // play.
                            syncGrid(false);
                            enterState(3);
                            turnTicksLeft = 900;
                            clockRunning = true;
                            break;
                        case 85:
                            resetKeyDelay();
                            enterState(19);
                            break;
                        default:
                            handleCursorSelect();
                            break;
                    }
                    // keyRepeating is dropped right after, so the next key counts as a fresh press
                    // with the longer delay.
                    startKeyDelay();
                    keyRepeating = false;
                } else if (boardState == 0) {
                    // Cursor moves wrap around the edges.
                    if (left) {
                        cursorX--;
                        if (cursorX < 0) {
                            cursorX = 7;
                        }
                    } else if (right) {
                        cursorX++;
                        if (cursorX >= 8) {
                            cursorX = 0;
                        }
                    } else if (up) {
                        cursorY--;
                        if (cursorY < 0) {
                            cursorY = 7;
                        }
                    } else if (down) {
                        cursorY++;
                        if (cursorY >= 8) {
                            cursorY = 0;
                        }
                    }
                    if (left | right | down | up) {
                        canvas.playSound(8);
                        markCell(cursorX, cursorY);
                        startKeyDelay();
                    }
                }
            }

            // Reaching the hint cell dismisses the hint.
            if (cursorX == hintX && cursorY == hintY) {
                hintPending = false;
                idleTicks = 0;
            }
        }

        // A strike's match pass waits until the board is idle.
        if (pendingRefresh && boardState == 0) {
            enterState(8);
            pendingRefresh = false;
        }

        // the lightning strike of the time attack mode: every column is resolved again
        if (striking) {
            // The strike spreads strikeStep pixels per tick, marking every column and asking for a
            // match pass each tick; with halfBoardWidth 84 and step 2 it ends after 42 ticks.
            strikeOffset += strikeStep;
            if (strikeOffset >= halfBoardWidth) {
                endStrike();
            } else {
                for (int k = 0; k < 8; k++) {
                    struckColumns[k] = true;
                }
                pendingRefresh = true;
            }
        }

        // Board states advance after input, so a swap started this tick already slides its first 4
        // pixels.
        runState();
        checkEndConditions();
        return true;
    }

    /**
     * Adds or refreshes a cursor trail entry at full brightness (239, plus 0x100 for a computer
     * player). Once 32 entries are in use, new cells are ignored until old ones fade.
     */
    private void markCell(int x, int y) {
        for (int k = 0; k < markerCount; k += 3) {
            if (markers[k] == x && markers[k + 1] == y) {
                markers[k + 2] = (short) (239 + (activePlayer != null && activePlayer.computer ? 256 : 0));
                return;
            }
        }
        if (markerCount + 3 > 96) {
            return;
        }
        markers[markerCount] = (short) x;
        markers[markerCount + 1] = (short) y;
        markers[markerCount + 2] = (short) (239 + (activePlayer != null && activePlayer.computer ? 256 : 0));
        markerCount += 3;
    }

    /**
     * On an idle board the first call selects the cursor cell. A later call with the cursor within
     * one cell of the selection swaps the two, scores the runs each cell now makes, creates
     * specials, arms special pieces and enters the swap slide: 1 when the move counts, 2 when it
     * is undone. Any other call cancels the selection.
     */
    private void handleCursorSelect() {
        if (boardState == 0 && selX == -1 && selY == -1) {
            selX = cursorX;
            selY = cursorY;
            return;
        }
        hintPending = false;
        int dx = selX - cursorX;
        int dy = selY - cursorY;
        if (boardState == 0 && (dx != 0 || dy != 0) && dx <= 1 && dx >= -1 && dy <= 1 && dy >= -1) {
            // Special kinds of both cells before the swap. valueA is the cursor's piece, which
            // ends up at the selection.
            int valueA = grid[cursorX][cursorY].value & 0xfff8;
            int valueB = grid[selX][selY].value & 0xfff8;
            swapCells(grid, cursorX, cursorY, selX, selY);
            boolean timeAttack = false;
            // Outside time attack, matches are scored at once for both cells, the cursor cell
            // first and then the selection.
            if (roundKind != 5) {
                fallQueueLen = 0;
                fallQueueEnd = 0;
                comboIndex = 0;
                clearedThisMove = 0;
                pointsGained = 0;
                patternHits = 0;
                int fx = cursorX;
                int fy = cursorY;
                boolean again = true;
                while (true) {
                    // horizontal matches
                    int runOffset = 0;
                    int hits = 0;
                    runHasBomb = false;
                    // Tries the three horizontal triples centred on the cell or a neighbour. The
                    // number found gives the run length: 1 for three, 2 for four, 3 for five.
                    for (int offset = -1; offset <= 1; offset++) {
                        if (markHorizontalRun(fx + offset, fy, true, grid)) {
                            hits++;
                            if (offset != 0) {
                                // runOffset records where a four starts. Centres at -1 and 0 give
                                // cells fx-2 to fx+1, and centres at 0 and +1 give fx-1 to fx+2.
                                runOffset = offset == -1 ? -2 : -1;
                            }
                        }
                    }
                    // Each run raises comboIndex and scores 10, 20 or 30 times it. A four marks
                    // its cells 0x20 and a five 0x80, unless the run held a piece with the 8 bit.
                    switch (hits) {
                        case 1:
                            comboIndex++;
                            hits = 10 * comboIndex;
                            break;
                        case 2:
                            comboIndex++;
                            hits = 20 * comboIndex;
                            if (!runHasBomb) {
                                int start = runOffset + fx;
                                for (int k = 0; k <= 3; k++) {
                                    grid[start + k][fy].flags |= 0x20;
                                }
                            }
                            break;
                        case 3:
                            comboIndex++;
                            hits = 30 * comboIndex;
                            if (!runHasBomb) {
                                for (int offset = -2; offset <= 2; offset++) {
                                    grid[fx + offset][fy].flags |= 0x80;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // A run holding a piece with the 8 bit scores double.
                    if (runHasBomb) {
                        hits += hits;
                    }
                    pointsGained += hits;

                    // vertical matches
                    int vRunOffset = 0;
                    int vhits = 0;
                    runHasBomb = false;
                    for (int offset = -1; offset <= 1; offset++) {
                        if (markVerticalRun(fx, fy + offset, true, grid)) {
                            vhits++;
                            if (offset != 0) {
                                vRunOffset = offset == -1 ? -2 : -1;
                            }
                        }
                    }
                    // Same rules vertically, with 0x10 for four and 0x40 for five.
                    switch (vhits) {
                        case 1:
                            comboIndex++;
                            vhits = 10 * comboIndex;
                            break;
                        case 2:
                            comboIndex++;
                            vhits = 20 * comboIndex;
                            if (!runHasBomb) {
                                int start = vRunOffset + fy;
                                for (int k = 0; k <= 3; k++) {
                                    grid[fx][start + k].flags |= 0x10;
                                }
                            }
                            break;
                        case 3:
                            comboIndex++;
                            vhits = 30 * comboIndex;
                            if (!runHasBomb) {
                                for (int offset = -2; offset <= 2; offset++) {
                                    grid[fx][fy + offset].flags |= 0x40;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (runHasBomb) {
                        vhits += vhits;
                    }
                    pointsGained += vhits;
                    // The second pass uses the selected cell; again stops the loop after it.
                    if (!again) {
                        break;
                    }
                    fx = selX;
                    fy = selY;
                    again = false;
                }
                // Each swapped cell becomes a special if its flags call for one.
                if (pointsGained != 0) {
                    chooseSpecialType(grid, selX, selY);
                    chooseSpecialType(grid, cursorX, cursorY);
                }
                // Swapping the colour-clearing piece (64) with a plain piece gives it that piece's
                // colour and arms it. Any other pair arms whichever cell is a special, each one
                // seeing the other's value.
                if (valueA == 64) {
                    if (!isSpecial(valueB)) {
                        powerFired = applyPower(grid, selX, selY, grid[cursorX][cursorY].value & 7);
                    }
                } else if (valueB == 64) {
                    if (!isSpecial(valueA)) {
                        powerFired = applyPower(grid, cursorX, cursorY, grid[selX][selY].value & 7);
                    }
                } else {
                    powerFired = applyPower(grid, cursorX, cursorY, grid[selX][selY].value)
                            | applyPower(grid, selX, selY, grid[cursorX][cursorY].value);
                }
            } else {
                // In time attack every swap stands and matches wait for the next strike; the
                // tutorial refreshes the computer's snapshot after each swap.
                timeAttack = true;
                powerFired = false;
                if (mode == 3) {
                    saveSnapshot(null, false);
                }
            }
            // Both cells are cleared from the drawn board so drawStateAnimation can draw them
            // sliding.
            shadowGrid[cursorX][cursorY].clear();
            shadowGrid[selX][selY].clear();
            fromX = cursorX;
            fromY = cursorY;
            toX = selX;
            toY = selY;
            // A swap that matched nothing and armed nothing is undone in grid at once, while
            // states 2 and 4 animate it out and back.
            if (pointsGained == 0 && !powerFired && !timeAttack) {
                enterState(2);
                swapCells(grid, cursorX, cursorY, selX, selY);
            } else {
                enterState(1);
            }
            selX = -1;
            selY = -1;
            return;
        }
        selX = -1;
        selY = -1;
    }

    /**
     * Arms the special at (x, y) so the next clear pass activates it, and returns whether it did.
     * The colour-clearing piece 64 takes value's colour and refuses a value with any bit above the
     * colour. The six line and area specials arm regardless of value, and other cells return
     * false. flags 3 is non-zero, so state 5 activates the cell.
     */
    public final boolean applyPower(Cell[][] cells, int x, int y, int value) {
        switch (cells[x][y].value & 0xfff8) {
            case 64:
                if ((value & 0xfff8) != 0) {
                    return false;
                }
                cells[x][y].value = (short) (value & 7 | 0x40);
                // Only the live board gets a sparkle; other boards passed in do not.
                if (cells == grid) {
                    markEffect(x, y, 64);
                }
                break;
            case 72:
            case 80:
            case 88:
            case 96:
            case 104:
            case 112:
                break;
            default:
                return false;
        }
        cells[x][y].flags = 3;
        return true;
    }

    /**
     * Switches the board state. Unless a dialog is open, it sets the soft keys for the new state
     * and, for state 19, builds the result dialog; it then runs the new state's entry step through
     * runState.
     */
    private void enterState(int newState) {
        if (canvas.selectedCommand == -1) {
            switch (newState) {
                // Result screen: tutorials show string 147 when endReason is 1 or 3 and string 222
                // otherwise. Normal rounds fill the dialog box with the named fighter in a duel,
                // the per-colour tally and total in time attack, or string 212 or 222 by
                // endReason.
                case 19: {
                    if (roundKind != 5) {
                        canvas.playSound(0);
                    }
                    // Starts the result box bounce: offset 0, velocity 10, limit cellW / 8.
                    shakeParams = new int[]{0, 10, cellW >> 3};
                    if (mode != 0) {
                        canvas.showDialog(-70, roundTitles[mode + 4],
                                canvas.getString(endReason != 1 && endReason != 3 ? 222 : 147), false);
                        break;
                    }
                    int boxY = 0;
                    int boxH = screenH - canvas.bottomMargin;
                    String text;
                    if (roundKind == 7) {
                        // who is the first player when endReason is 1 and the second otherwise;
                        // names are cut at the '*' in their strings.
                        int who = endReason == 1 ? 0 : 1;
                        String name;
                        String nameA = (name = canvas.getString(51 + players[who].type)).substring(0,
                                name.indexOf('*'));
                        String title;
                        String titleA = (title = canvas.getString(33)).substring(0, title.indexOf('*'));
                        text = (players[who].type < 6 ? titleA : canvas.getString(46)) + ": " + nameA + " "
                                + canvas.getString(211);
                        if (players[who].heroKind != -1) {
                            String name2;
                            String name2A = (name2 = canvas.getString(51 + players[who].heroKind)).substring(0,
                                    name2.indexOf('*'));
                            text = text + "\\N" + titleA + ": " + name2A;
                        }
                        // Leaves room above the text for the portrait that paint draws there.
                        boxY = imageH[who + 27] + 4;
                        boxH -= boxY;
                    } else if (roundKind == 5) {
                        orbitStep = new int[12];
                        riseOffset = new int[12];
                        String list = "";
                        int total = 0;
                        for (int k = 0; k < 6; k++) {
                            // One line per colour: the glyph with code k + 245, then the count,
                            // with the last colour prefixed by '+'.
                            list = list + (k == 5 ? "+" : "") + (char) (k + 245) + " " + pieceCounts[k] + "\\N";
                            total += pieceCounts[k];
                        }
                        text = list + "-------\\N" + canvas.getString(218) + ": " + total + "\\N";
                        // Outside canvas.gameMode 35 the total is also shown multiplied by
                        // bonusBase.
                        if (canvas.gameMode != 35) {
                            text = text + canvas.getString(213) + " *" + bonusBase + "\\N-------\\N"
                                    + canvas.getString(219) + ": " + total * bonusBase;
                        }
                    } else {
                        text = canvas.getString(endReason != 0 ? 212 : 222);
                    }
                    int boxX = imageW[17];
                    canvas.dialogBox.configure(text, boxX, boxY, screenW - (boxX << 1), boxH, 8, 0, 1,
                            roundKind == 5 ? 4 : 0);
                    canvas.setSoftKeys(3, -1, -1, false);
                    break;
                }
                case 20:
                case 85:
                    canvas.setSoftKeys(-1, -1, -1, false);
                    break;
                default:
                    canvas.setSoftKeys(mode != 0 && !canvas.backKeyLocked ? BattleScreen.TEXT_QUIT : -1, BattleScreen.TEXT_MENU, -1, false);
                    break;
            }
        }
        this.boardState = newState;
        stateEntered = true;
        runState();
    }

    // runs the entry step of a newly entered state, or one tick of the current one
    private void runState() {
        // Entry steps run only on the call that follows enterState, and that call returns right
        // after them; every later call performs one tick. Ticks often call enterState, which runs
        // the next entry step at once, and a tick that lands in state 3 settles to state 0 within
        // the same call.
        if (stateEntered) {
            switch (boardState) {
                case 0:
                    boardReady = true;
                    break;
                case 1:
                case 2:
                    // The swap slide covers one cell plus its gap, at 4 pixels per tick.
                    animProgress = 0;
                    animTarget = cellW + 1;
                    break;
                // Vanish: the pieces in animQueue shrink over cellW / 2 ticks. If a burst lift is
                // still running, the lifted cells stay hidden in the shadow until advanceDrop puts
                // them back.
                case 6:
                    canvas.playSound(1);
                    drawTick = 0;
                    drawTarget = cellW >> 1;
                    syncGrid(false);
                    if (animRunning) {
                        for (int k = fallQueueLen; k < fallQueueEnd; k++) {
                            shadowGrid[fallQueue[k++]][fallQueue[k++]].clear();
                        }
                    }
                    break;
                // Drop and refill: queue the pieces above each column's lowest hole, compact the
                // columns in grid, refill the top with new pieces and queue those to fall in from
                // above the board.
                case 7: {
                    animQueueLen = 0;
                    animQueueHead = 0;
                    stepSize = cellW + 1;
                    int[] counts = new int[8];
                    for (int x = 0; x < 8; x++) {
                        // Scans up to the lowest empty cell. Every piece above it falls, starting
                        // pos × 4 ticks late with pos capped at 21, so the bottom piece moves
                        // first.
                        int y = 7;
                        while (y >= 0) {
                            if (grid[x][y].value != -1) {
                                y--;
                                continue;
                            }
                            y--;
                            int pos = 0;
                            for (; y >= 0; y--) {
                                shadowGrid[x][y].clear();
                                short value;
                                if ((value = grid[x][y].value) != -1) {
                                    if (pos >= 22) {
                                        pos = 21;
                                    }
                                    animQueue[animQueueLen++] = x;
                                    animQueue[animQueueLen++] = y;
                                    animQueue[animQueueLen++] = value;
                                    animQueue[animQueueLen++] = pos++ << 2;
                                    animQueue[animQueueLen++] = 0;
                                }
                            }
                            // counts[x] carries the delays on for the column's new pieces.
                            counts[x] = pos;
                            break;
                        }
                    }
                    // Shifts each column down until no hole has a piece above it.
                    for (int x = 0; x < 8; x++) {
                        for (int y = 7; y >= 0; y--) {
                            boolean moved;
                            do {
                                moved = false;
                                if (grid[x][y].value == -1) {
                                    for (int k = y; k > 0; k--) {
                                        if (grid[x][k - 1].value != -1) {
                                            moved = true;
                                        }
                                        grid[x][k].copyFrom(grid[x][k - 1]);
                                        grid[x][k - 1].clear();
                                    }
                                }
                            } while (moved);
                        }
                    }
                    // Refills holes, rolling every refilled cell again until findHints finds a
                    // move. When a pass finds nothing to fill, the loop gives up after three such
                    // passes.
                    int tries = 0;
                    do {
                        boolean changed = false;
                        for (int x = 0; x < 8; x++) {
                            for (int y = 0; y < 8; y++) {
                                if (grid[x][y].value <= -1 || grid[x][y].refilled) {
                                    // Clear rounds roll again until the colour is not a goal
                                    // colour, so goal colours are never refilled.
                                    do {
                                        changed = true;
                                        fillCell(x, y);
                                    } while (roundKind == 3 && goalCounts[grid[x][y].value] != 0);
                                    grid[x][y].refilled = true;
                                }
                            }
                        }
                        if (!changed) {
                            tries++;
                        } else {
                            tries = 0;
                        }
                    } while (tries <= 2 && findHints(false) == null);
                    stepSize = cellW + 1;
                    for (int x = 0; x < 8; x++) {
                        int y = 7;
                        while (y >= 0) {
                            if (!grid[x][y].refilled) {
                                y--;
                                continue;
                            }
                            // New pieces start above the board: the lowest refilled row maps to
                            // row -1, so a column with three holes starts its pieces at rows -3 to
                            // -1.
                            int dest = y + 1;
                            int pos = counts[x];
                            for (; y >= 0; y--) {
                                short value = grid[x][y].value;
                                if (pos >= 22) {
                                    pos = 21;
                                }
                                animQueue[animQueueLen++] = x;
                                animQueue[animQueueLen++] = y - dest;
                                animQueue[animQueueLen++] = value;
                                animQueue[animQueueLen++] = pos++ << 2;
                                animQueue[animQueueLen++] = 0;
                            }
                            break;
                        }
                    }
                    break;
                }
                // Burst: 12 ticks of burst frames on each queued cell. In each column, from the
                // lowest queued cell upward through queued cells directly above it, the cells
                // above that block are appended after fallQueueLen to be lifted and set back.
                case 17: {
                    drawTick = 0;
                    drawTarget = 12;
                    animProgress = 0;
                    animTarget = (drawTarget + (cellW >> 1) >> 1) - 1;
                    animRunning = true;
                    int total = fallQueueLen;
                    int col = 0;
                    while (col < 8) {
                        int top = 0;
                        for (int k = 0; k < total; k += 3) {
                            if (fallQueue[k] == col && fallQueue[k + 1] > top) {
                                top = fallQueue[k + 1];
                            }
                        }
                        while (true) {
                            boolean found = false;
                            int k = 0;
                            while (k < total) {
                                if (fallQueue[k] != col || fallQueue[k + 1] != top - 1) {
                                    k += 3;
                                    continue;
                                }
                                if (top > 0) {
                                    top--;
                                    found = true;
                                }
                                break;
                            }
                            if (!found) {
                                for (int r = 0; r < top; r++) {
                                    queueFall(col, r, shadowGrid[col][r].value);
                                    shadowGrid[col][r].clear();
                                }
                                col++;
                                break;
                            }
                        }
                    }
                    // Lifted cells occupy [total, fallQueueEnd), while the pending entries keep
                    // [0, total).
                    fallQueueEnd = fallQueueLen;
                    fallQueueLen = total;
                    break;
                }
                case 19:
                    resultTicks = 0;
                    hintPending = false;
                    break;
                case 20:
                    // Reveal: no cell is flipped yet and the shadow is empty, so paint draws only
                    // the flipped cells.
                    flippedCells = new boolean[8][8];
                    pickFirst = -1;
                    pickSecond = -1;
                    syncGrid(true);
                    boardReady = false;
                    break;
                case 85:
                    // Hide: cells disappear as they flip, and the clock stops.
                    flippedCells = new boolean[8][8];
                    stepSize = cellW >> 2;
                    pickSecond = -1;
                    pickFirst = -1;
                    syncGrid(true);
                    boardReady = false;
                    clockRunning = false;
                    break;
                default:
                    break;
            }
        }
        if (stateEntered) {
            stateEntered = false;
            return;
        }

        switch (boardState) {
            // Slide done: time attack without an armed special returns to idle, and everything
            // else starts a clear pass.
            case 1:
                animProgress += 4;
                if (animProgress >= animTarget) {
                    syncGrid(false);
                    enterState(roundKind == 5 && !powerFired ? 3 : 5);
                    animRunning = false;
                    powerFired = false;
                }
                break;
            case 2:
                animProgress += 4;
                if (animProgress >= animTarget) {
                    enterState(4);
                }
                break;
            case 3:
                idleTicks = 0;
                syncGrid(false);
                enterState(0);
                break;
            case 4:
                // swap back after a move without a match
                animProgress -= 4;
                // Slide back finished. In a duel a wasted move costs the move, resets the turn
                // clock and may pass the turn, as at the end of a cascade.
                if (animProgress <= 0) {
                    enterState(3);
                    if (roundKind == 7 && pointsGained == 0) {
                        turnsLeft--;
                        if (cascadeCount != 0) {
                            int side = activePlayer == players[0] ? 0 : 1;
                            int x = spriteX[side] + (imageW[side + 27] >> 1);
                            String text = canvas.getString(214 + (nextRandom(100) & 1));
                            int half = canvas.measureText(text, 0, false) >> 1;
                            if (x < half) {
                                x = half;
                            } else if (x > screenW - half - 1) {
                                x = screenW - half - 1;
                            }
                            showPopupText(x, spriteY[side] + imageH[side + 27] - canvas.smallLineHeight, text, 0);
                        }
                        cascadeCount = 0;
                        turnTicksLeft = 900;
                        if (turnsLeft < 1) {
                            activePlayer = players[activePlayer == players[0] ? 1 : 0];
                            turnsLeft = 1;
                            maybeSwitchPlayer();
                            if (activePlayer.type == 10) {
                                activePlayer.transferStats(players[activePlayer == players[1] ? 0 : 1]);
                            }
                        }
                        saveSnapshot(activePlayer, true);
                    }
                }
                break;
            case 5: {
                // bonus round: score the cells of the pattern
                if (roundKind == 4) {
                    // Bonus scoring: each pattern cell flagged in this pass is a hit worth
                    // scoreGoal / 128, or six times that when it forms a special; the pass earns
                    // the larger of that sum and the combo bonus. With scoreGoal 128 and three
                    // plain hits, gained is 3 and bonus is (1 + 12) × 128 / 128 + 1 = 14, so 14 is
                    // added.
                    hitCount = 0;
                    int gained = 0;
                    int x = 0;
                    int y = 0;
                    for (int k = 0; k < patternCells.length; k++) {
                        short flags = grid[patternX + x][patternY + y].flags;
                        if (patternCells[k] > 0 && flags != 0) {
                            patternCells[k]++;
                            hitCount++;
                            switch (flags & 0xf0) {
                                case 16:
                                case 32:
                                case 64:
                                case 128:
                                    gained += 6 * scoreGoal >> 7;
                                    break;
                                default:
                                    gained += scoreGoal >> 7;
                                    break;
                            }
                        }
                        x++;
                        if (x >= blockWidth) {
                            x = 0;
                            y++;
                        }
                    }
                    if (hitCount > 0) {
                        int bonus = ((1 + (hitCount > 4 ? 25 : 6 * (hitCount - 1))) * scoreGoal >> 7) + 1;
                        scoreTotal += gained > bonus ? gained : bonus;
                        frameCounter = 0;
                        patternHits++;
                    }
                }
                // Activates every flagged cell. Flags of 255 only queue a burst, and any other
                // non-zero flag clears the cell and fires its power; in a duel counts gathers the
                // cleared colours.
                animQueueLen = 0;
                int count = fallQueueLen;
                int[] counts = roundKind == 7 ? new int[8] : null;
                for (int x = 0; x < 8; x++) {
                    for (int y = 0; y < 8; y++) {
                        switch (grid[x][y].flags) {
                            case 0:
                                break;
                            case 255:
                                queueFall(x, y, 246);
                                break;
                            default:
                                activateCell(grid, x, y, counts);
                                break;
                        }
                    }
                }
                // A pass with no pattern hit costs 10 time, at most once per move.
                if (patternHits == 0 && roundKind == 4) {
                    timeLeft -= 10;
                    frameCounter = 0;
                    patternHits++;
                }
                // Duel: applies the cleared colours to the players. Four or more of one colour
                // gives an extra move, up to two, announced with the second half of string 223.
                if (counts != null) {
                    int side = activePlayer == players[0] ? 0 : 1;
                    if (applyClearedColours(players, side, counts) >= 4 && turnsLeft < 2) {
                        turnsLeft++;
                        String text;
                        String part = (text = canvas.getString(223)).substring(text.indexOf('*') + 1);
                        int dir = side == 0 ? -1 : 1;
                        String[] lines = canvas.wrapText(part, screenW / 3, 8, 1);
                        for (int k = 0; k < lines.length; k++) {
                            showPopupText(screenW >> 1, screenH >> 1, lines[k], dir);
                        }
                        showPopupText(screenW >> 1, screenH >> 1, "", dir);
                    }
                }
                // Entries queued before this pass, the new specials, are written into grid now.
                // Entries queued during it move to the front for state 17.
                for (int k = 0; k < count; k += 3) {
                    int x = fallQueue[k];
                    int y = fallQueue[k + 1];
                    int value = fallQueue[k + 2];
                    grid[x][y].value = (short) (value & 7);
                    Cell cell = grid[x][y];
                    cell.flags = 0;
                    cell.value = (short) (value & 0xfff8 | cell.value & 7);
                    markEffect(x, y, value);
                }
                for (int k = 0; k < fallQueueLen - count; k += 3) {
                    fallQueue[k] = fallQueue[k + count];
                    fallQueue[k + 1] = fallQueue[k + 1 + count];
                    fallQueue[k + 2] = fallQueue[k + 2 + count];
                }
                fallQueueLen -= count;
                if (fallQueueLen < 0) {
                    fallQueueLen = 0;
                }
                // A score round adds the move's running clear count, so clears of 3 then 3 more
                // add 3 and then 6. Collect and clear rounds recount scoreTotal as target pieces
                // capped per colour, and endless only caps collectedCounts.
                switch (roundKind) {
                    case 0:
                        scoreTotal += clearedThisMove;
                        break;
                    case 1:
                    case 3:
                    case 6:
                        if (roundKind != 6) {
                            scoreTotal = 0;
                        }
                        for (int k = 0; k < quotas.length; k++) {
                            if (quotas[k] != 0) {
                                int take;
                                if ((take = collectedCounts[k]) > quotas[k]) {
                                    if (roundKind == 6) {
                                        collectedCounts[k] = quotas[k];
                                    }
                                    take = quotas[k];
                                }
                                if (roundKind != 6) {
                                    scoreTotal += take;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                pointsGained = 0;
                // New bursts show the burst effect first; otherwise the pass goes straight to
                // vanishing.
                enterState(fallQueueLen > 0 ? 17 : 6);
                break;
            }
            // Vanish ticks only once the lift has settled. When it is done, the shadow is
            // refreshed if a lift ran, a pass that cleared more than 3 cells starts a shake, and
            // the drop begins.
            case 6:
                if (!animRunning) {
                    drawTick++;
                }
                if (drawTick >= drawTarget) {
                    animQueueLen = 0;
                    if (animRunning) {
                        animRunning = false;
                        syncGrid(false);
                    }
                    if (clearedThisPass > 3) {
                        shakeTime = cellW >> 2;
                    }
                    clearedThisPass = 0;
                    enterState(7);
                    break;
                }
                advanceDrop();
                break;
            case 7:
                // pieces falling into place
                for (int k = animQueueHead; k < animQueueLen; k += 5) {
                    // Each piece waits out its delay, then slides 4 pixels per tick; each full
                    // step advances its row. It lands on row 7 or on a drawn piece below, writing
                    // its value into the shadow.
                    if (animQueue[k + 3] > 0) {
                        animQueue[k + 3]--;
                    } else {
                        animQueue[k + 4] += 4;
                        if (animQueue[k + 4] >= stepSize) {
                            animQueue[k + 4] = 0;
                            animQueue[k + 1]++;
                            int qx = animQueue[k];
                            int qy = animQueue[k + 1];
                            int qv;
                            if ((qv = animQueue[k + 2]) != -1 && qy >= 0
                                    && (qy == 7 || shadowGrid[qx][qy + 1].value != -1)) {
                                shadowGrid[qx][qy].value = (short) qv;
                                animQueue[k + 2] = -1;
                            }
                        }
                    }
                }
                // Landed entries at the head are skipped, so later ticks scan fewer; the drop ends
                // when all have landed.
                while (animQueueHead < animQueueLen && animQueue[animQueueHead + 2] == -1) {
                    animQueueHead += 5;
                }
                if (animQueueHead >= animQueueLen) {
                    animQueueLen = 0;
                    animQueueHead = 0;
                    enterState(8);
                }
                break;
            // Cascade check: new matches start another clear pass and count a cascade; otherwise
            // the move is over.
            case 8: {
                clearMarks(grid);
                int points;
                if ((points = resolveMatches(grid)) != 0) {
                    // resolveMatches returns -1 when in time attack only specials fired, which
                    // still needs a clear pass but earns no points.
                    if (points > 0) {
                        pointsGained += points;
                    }
                    enterState(5);
                    cascadeCount++;
                    break;
                }
                decayStarted = true;
                if (roundKind == 4) {
                    movePattern();
                }
                // A move with cascades shows string 214 or 215 under the mover's portrait, clamped
                // to the screen.
                if (cascadeCount != 0) {
                    int side = players != null && activePlayer != null && activePlayer == players[1] ? 1 : 0;
                    int x = spriteX[side] + (imageW[side + 27] >> 1);
                    String text = canvas.getString(214 + (nextRandom(100) & 1));
                    int half = canvas.measureText(text, 0, false) >> 1;
                    if (x < half) {
                        x = half;
                    } else if (x > screenW - half) {
                        x = screenW - half;
                    }
                    showPopupText(x, spriteY[side] + imageH[side + 27] - canvas.smallLineHeight, text, 0);
                }
                cascadeCount = 0;
                // Duel: the move is spent, and with a chance of the mover's stat 12 percent it is
                // given back, capped at one. A change is announced with the matching half of
                // string 223. With no moves left the turn passes, perhaps straight back through
                // maybeSwitchPlayer.
                if (roundKind == 7) {
                    turnsLeft--;
                    int prevTurns = turnsLeft;
                    if (nextRandom(100) < activePlayer.getStat(12)) {
                        turnsLeft++;
                    }
                    if (turnsLeft > 1) {
                        turnsLeft = 1;
                    }
                    if (prevTurns != turnsLeft) {
                        String text;
                        int sep = (text = canvas.getString(223)).indexOf('*');
                        String part;
                        if (prevTurns > turnsLeft) {
                            part = text.substring(0, sep);
                        } else {
                            part = text.substring(sep + 1);
                        }
                        int dir = activePlayer == players[0] ? -1 : 1;
                        String[] lines = canvas.wrapText(part, screenW / 3, 8, 1);
                        for (int k = 0; k < lines.length; k++) {
                            showPopupText(screenW >> 1, screenH >> 1, lines[k], dir);
                        }
                        showPopupText(screenW >> 1, screenH >> 1, "", dir);
                    }
                    turnTicksLeft = 900;
                    if (turnsLeft < 1) {
                        activePlayer = players[activePlayer == players[0] ? 1 : 0];
                        turnsLeft = 1;
                        maybeSwitchPlayer();
                        if (activePlayer.type == 10) {
                            activePlayer.transferStats(players[activePlayer == players[1] ? 0 : 1]);
                        }
                    }
                    saveSnapshot(activePlayer, true);
                }
                // Puzzle tutorial: the computer gets 890 ticks and a fresh snapshot.
                if (mode == 1) {
                    turnTicksLeft = 890;
                    saveSnapshot(null, false);
                }
                enterState(3);
                break;
            }
            // Burst: after 12 ticks, and once the lift has settled, the queued cells are cleared
            // from the shadow and the vanish starts.
            case 17:
                drawTick++;
                if (drawTick >= drawTarget && !animRunning) {
                    for (int k = 0; k < fallQueueLen; k++) {
                        shadowGrid[fallQueue[k++]][fallQueue[k++]].clear();
                    }
                    enterState(6);
                    break;
                }
                advanceDrop();
                break;
            case 19:
                canvas.dialogBox.update();
                // Results end after 100 paints outside time attack, or when its fly-away sets
                // resultTicks to -1.
                if (resultTicks > 100 && roundKind != 5 || resultTicks == -1) {
                    gameState = 1;
                }
                break;
            case 20: {
                // reveal the board two cells at a time
                if (pickFirst != -1) {
                    flippedCells[pickFirst % 8][pickFirst / 8] = true;
                }
                if (pickSecond != -1) {
                    flippedCells[pickSecond % 8][pickSecond / 8] = true;
                }
                int[] open = new int[64];
                int n = 0;
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        if (!flippedCells[x][y]) {
                            open[n] = x + (y << 3);
                            n++;
                        }
                    }
                }
                if (n < 1) {
                    clockRunning = true;
                    enterState(3);
                    turnTicksLeft = 900;
                    break;
                }
                pickFirst = open[nextRandom(n)];
                do {
                    pickSecond = open[nextRandom(n)];
                } while (pickSecond == pickFirst);
                break;
            }
            // Hide, with the same sweep. In a normal duel the result waits while both portrait
            // bars are still above zero, so the loser's bar drains first, and a quit also sets
            // gameState 1 at once.
            case 85: {
                // hide the board two cells at a time
                if (pickFirst != -1) {
                    flippedCells[pickFirst % 8][pickFirst / 8] = true;
                }
                if (pickSecond != -1) {
                    flippedCells[pickSecond % 8][pickSecond / 8] = true;
                }
                int[] open = new int[64];
                int n = 0;
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        if (!flippedCells[x][y]) {
                            open[n] = x + (y << 3);
                            n++;
                        }
                    }
                }
                if (n < 1) {
                    if (roundKind == 7 && mode == 0 && barLevels[12] > 0 && barLevels[13] > 0) {
                        break;
                    }
                    if (endReason == 4) {
                        gameState = 1;
                    }
                    enterState(19);
                    break;
                }
                pickFirst = open[nextRandom(n)];
                do {
                    pickSecond = open[nextRandom(n)];
                } while (pickSecond == pickFirst);
                break;
            }
            default:
                break;
        }
        // A tick that ended in state 3 settles to state 0 at once.
        if (boardState == 3) {
            runState();
        }
    }

    /**
     * Called right after the turn passes. With a chance of the new mover's stat 13 percent, and
     * only while its stat 0 is above zero, the turn goes straight back, announced with the first
     * half of string 223.
     */
    private void maybeSwitchPlayer() {
        if (nextRandom(100) < activePlayer.getStat(13) && activePlayer.getStat(0) > 0) {
            String text;
            String part = (text = canvas.getString(223)).substring(0, text.indexOf('*'));
            int dir = activePlayer == players[0] ? -1 : 1;
            String[] lines = canvas.wrapText(part, screenW / 3, 8, 1);
            for (int k = 0; k < lines.length; k++) {
                showPopupText(screenW >> 1, screenH >> 1, lines[k], dir);
            }
            showPopupText(screenW >> 1, screenH >> 1, "", dir);
            activePlayer = players[activePlayer == players[0] ? 1 : 0];
            turnsLeft = 1;
        }
    }

    /**
     * Draws the moving parts of the current state over the shadow board; nothing while an entry
     * step is pending or the board is idle.
     */
    private void drawStateAnimation(Graphics graphics) {
        if (stateEntered) {
            return;
        }
        switch (boardState) {
            case 0:
                return;
            case 1:
            case 2:
            case 4: {
                int dx = 0;
                int dy = 0;
                // The two swapped cells slide toward each other by animProgress. In the
                // failed-swap states grid is already swapped back, so the two cells trade roles.
                if (fromX - toX != 0) {
                    dx = animProgress;
                    if (fromX - toX < 0) {
                        dx = -dx;
                    }
                }
                if (fromY - toY != 0) {
                    dy = animProgress;
                    if (fromY - toY < 0) {
                        dy = -dy;
                    }
                }
                Cell first;
                Cell second;
                if (boardState == 1) {
                    first = grid[fromX][fromY];
                    second = grid[toX][toY];
                } else {
                    second = grid[fromX][fromY];
                    first = grid[toX][toY];
                }
                drawCell(graphics, second, fromX * (cellW + 1) - dx, fromY * (cellH + 1) - dy, false);
                drawCell(graphics, first, toX * (cellW + 1) + dx, toY * (cellH + 1) + dy, false);
                return;
            }
            case 6:
                paintFallingItems(graphics);
                // Vanishing pieces shrink by drawTick pixels on every side.
                for (int k = 0; k < animQueueLen; k += 3) {
                    drawPiece(graphics, animQueue[k + 2], animQueue[k] * (cellW + 1), animQueue[k + 1] * (cellH + 1),
                            drawTick);
                }
                break;
            case 7:
                for (int k = 0; k < animQueueLen; k += 5) {
                    drawPiece(graphics, animQueue[k + 2], animQueue[k] * (cellW + 1),
                            animQueue[k + 1] * (cellH + 1) + animQueue[k + 4], 0);
                }
                break;
            case 17: {
                // Burst frames of image 2, centred on each queued cell, advance one frame per two
                // ticks.
                int k = 0;
                while (k < fallQueueLen) {
                    int size = imageW[2];
                    int px = boardX + fallQueue[k++] * (cellW + 1) - (size - cellW - 1 >> 1) + 1;
                    int py = fallQueue[k++] * (cellH + 1) + boardY - (size - cellH - 1 >> 1) + 1;
                    k++;
                    graphics.setClip(px, py, size, size);
                    graphics.drawImage(images[2], px, py - drawTick / 2 * size, 0);
                }
                paintFallingItems(graphics);
                return;
            }
            case 20:
            case 85:
                // The reveal shows flipped cells, and the hide shows unflipped ones.
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        if (flippedCells[x][y] ^ boardState == 85) {
                            drawCell(graphics, grid[x][y], x * (cellW + 1), y * (cellH + 1), false);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the cells lifted above a burst, raised by animProgress, skipping any cell that is
     * itself queued.
     */
    private void paintFallingItems(Graphics graphics) {
        if (animRunning) {
            int k = fallQueueLen;
            while (k < fallQueueEnd) {
                int x = fallQueue[k++];
                int y = fallQueue[k++];
                int value = fallQueue[k++];
                boolean occupied = false;
                for (int m = 0; m < fallQueueLen; m += 3) {
                    occupied |= fallQueue[m] == x && fallQueue[m + 1] == y;
                }
                if (!occupied) {
                    drawPiece(graphics, value, x * (cellW + 1), y * (cellH + 1) - animProgress, 0);
                }
            }
        }
    }

    /**
     * Lift, then settle: animProgress climbs past animTarget, which is then set to 0, and
     * animProgress falls back. At zero the lifted values return to the shadow and the lift ends.
     */
    private void advanceDrop() {
        if (animRunning) {
            if (animTarget == 0) {
                if (animProgress <= 0) {
                    animRunning = false;
                    return;
                }
                animProgress--;
                if (animProgress <= 0) {
                    animProgress = 0;
                    int k = fallQueueLen;
                    while (k < fallQueueEnd) {
                        shadowGrid[fallQueue[k++]][fallQueue[k++]].value = (short) fallQueue[k++];
                    }
                }
            } else {
                animProgress++;
                if (animProgress > animTarget) {
                    animTarget = 0;
                }
            }
        }
    }

    // clears the shadow grid, or copies the board into it
    private final void syncGrid(boolean clear) {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                if (clear) {
                    shadowGrid[x][y].clear();
                } else {
                    shadowGrid[x][y].copyFrom(grid[x][y]);
                }
            }
        }
    }

    /**
     * Wipes the marks of one pass: refill flags, match flags and the visited marks used on boards
     * other than grid.
     */
    public static void clearMarks(Cell[][] cells) {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                cells[x][y].refilled = false;
                cells[x][y].flags = 0;
                cells[x][y].visited = false;
            }
        }
    }

    /**
     * Appends a triple unless the queue is full, the value is negative, the cell is off the board
     * or already queued; the first value queued for a cell wins.
     */
    private final void queueFall(int x, int y, int value) {
        if (fallQueueLen + 3 <= fallQueue.length && value >= 0 && x >= 0 && y >= 0 && x < 8 && y < 8) {
            for (int k = 0; k < fallQueueLen; k += 3) {
                if (fallQueue[k] == x && fallQueue[k + 1] == y) {
                    return;
                }
            }
            fallQueue[fallQueueLen++] = x;
            fallQueue[fallQueueLen++] = y;
            fallQueue[fallQueueLen++] = value;
        }
    }

    // removes a cell, triggers its power and counts the cleared colours
    public final void activateCell(Cell[][] cells, int x, int y, int[] counts) {
        // Stops at the board edge and, on other boards, at visited cells. On grid a cleared cell
        // has value -1, which falls to the default case, so a second visit only counts kind 7.
        if (x < 0 || y < 0 || x > 7 || y > 7 || cells[x][y].visited) {
            return;
        }
        short value = cells[x][y].value;
        int kind = value & 7;
        // On the live board the cell is cleared and counted: for the vanish animation, the piece
        // tallies, the targets and bonus pattern hits. Other boards are only marked visited.
        if (cells == grid) {
            clearedThisPass++;
            if (cells[x][y].value != -1) {
                if (animQueueLen + 3 <= animQueue.length) {
                    animQueue[animQueueLen++] = x;
                    animQueue[animQueueLen++] = y;
                    animQueue[animQueueLen++] = value;
                }
                clearedThisMove++;
            }
            pieceCounts[kind]++;
            if (kind < quotas.length && kind < 6 && (quotas[kind] > 0 || goalCounts[kind] > 0)) {
                collectedCounts[kind]++;
            }
            // Bonus: clearing a pattern cell is worth scoreGoal / 128 + 1 and resets the pattern's
            // idle count.
            if (roundKind == 4 && x >= patternX && y >= patternY && x - patternX < blockWidth
                    && y - patternY < blockHeight) {
                int index = (y - patternY) * blockWidth + (x - patternX);
                if (patternCells[index] > 0) {
                    patternCells[index]++;
                    scoreTotal += (scoreGoal >> 7) + 1;
                    frameCounter = 0;
                    patternHits = 1;
                }
            }
            cells[x][y].clear();
        } else {
            cells[x][y].visited = true;
        }
        boolean fired = true;
        // Powers: 8 hits the 3 × 3 block around it, and 64 hits every plain piece of its colour.
        // 72 and 80 hit five cells on one diagonal each, and 88 both diagonals. 96 hits a plus
        // shape of radius 2, 104 five cells of the row and 112 five of the column. On grid each
        // hit queues a burst and adds 10 points, except that the block adds none and the plus
        // counts its centre twice.
        switch (value & 0xfff8) {
            case 8:
                for (int dy = -1; dy < 2; dy++) {
                    for (int dx = -1; dx < 2; dx++) {
                        if (cells == grid) {
                            queueFall(x + dx, y + dy, dx == 0 && dy == 0 ? 246 : 247);
                        }
                        if (dx != 0 || dy != 0) {
                            activateCell(cells, x + dx, y + dy, counts);
                        }
                    }
                }
                break;
            case 64:
                if (cells == grid) {
                    // The colour clear plays its own sound instead of the shared one below.
                    canvas.playSound(2);
                    fired = false;
                    queueFall(x, y, 246);
                }
                for (int cx = 0; cx < 8; cx++) {
                    for (int cy = 0; cy < 8; cy++) {
                        short other;
                        if (!isSpecial(other = cells[cx][cy].value) && (other & 7) == kind) {
                            if (cells == grid) {
                                queueFall(cx, cy, 246);
                                pointsGained += 10;
                            }
                            activateCell(cells, cx, cy, counts);
                        }
                    }
                }
                break;
            case 72:
                for (int d = -2; d < 3; d++) {
                    if (x - d >= 0 && y + d >= 0 && x - d < 8 && y + d < 8) {
                        if (cells == grid) {
                            queueFall(x - d, y + d, 246);
                            pointsGained += 10;
                        }
                        activateCell(cells, x - d, y + d, counts);
                    }
                }
                break;
            case 80:
                for (int d = -2; d < 3; d++) {
                    if (x + d >= 0 && y + d >= 0 && x + d < 8 && y + d < 8) {
                        if (cells == grid) {
                            queueFall(x + d, y + d, 246);
                            pointsGained += 10;
                        }
                        activateCell(cells, x + d, y + d, counts);
                    }
                }
                break;
            case 88:
                for (int d = -2; d < 3; d++) {
                    if (x + d >= 0 && y + d >= 0 && x + d < 8 && y + d < 8) {
                        if (cells == grid) {
                            queueFall(x + d, y + d, 246);
                            pointsGained += 10;
                        }
                        activateCell(cells, x + d, y + d, counts);
                    }
                    if (x - d >= 0 && y + d >= 0 && x - d < 8 && y + d < 8 && d != 0) {
                        if (cells == grid) {
                            queueFall(x - d, y + d, 246);
                            pointsGained += 10;
                        }
                        activateCell(cells, x - d, y + d, counts);
                    }
                }
                break;
            case 96:
                for (int d = -2; d < 3; d++) {
                    if (x + d >= 0 && x + d < 8) {
                        if (cells == grid) {
                            queueFall(x + d, y, 246);
                            pointsGained += 10 << (d == 0 ? 1 : 0);
                        }
                        activateCell(cells, x + d, y, counts);
                    }
                    if (y + d >= 0 && y + d < 8 && d != 0) {
                        if (cells == grid) {
                            queueFall(x, y + d, 246);
                            pointsGained += 10;
                        }
                        activateCell(cells, x, y + d, counts);
                    }
                }
                break;
            case 104:
                for (int d = x - 2; d < x + 3 && d < 8; d++) {
                    if (d >= 0) {
                        if (cells == grid) {
                            queueFall(d, y, 246);
                            pointsGained += 10;
                        }
                        activateCell(cells, d, y, counts);
                    }
                }
                break;
            case 112:
                for (int d = y - 2; d < y + 3 && d < 8; d++) {
                    if (d >= 0) {
                        if (cells == grid) {
                            queueFall(x, d, 246);
                            pointsGained += 10;
                        }
                        activateCell(cells, x, d, counts);
                    }
                }
                break;
            default:
                // A plain piece fires nothing and counts toward the duel colour tally.
                fired = false;
                if (counts != null) {
                    counts[kind]++;
                }
                break;
        }
        if (fired && cells == grid) {
            canvas.playSound(4);
        }
    }

    // turns a matched cell into a special piece depending on its match flags
    private void chooseSpecialType(Cell[][] cells, int x, int y) {
        int kind = cells[x][y].value & 7;
        short flags = cells[x][y].flags;
        int special = -1;
        // A four (0x10 or 0x20) makes a same-colour piece with the 8 bit, unless its run held such
        // a piece or, in a clear round, its colour is a goal colour. A five (0x40 or 0x80) makes
        // the colour-clearing 64 piece, or the 8-bit piece in time attack. A crossing of two runs
        // chooses by which runs are centred on the cell: neither gives 72, 80, 88 or 96 at random,
        // and one or both give 104, 112 or 96 by the length flags.
        if ((flags & 0x30) != 0) {
            if ((flags & 0x200) == 0 && (roundKind != 3 || goalCounts[kind] == 0)) {
                special = kind | 8;
            }
        } else if ((flags & 0xc0) != 0) {
            if (roundKind == 5) {
                if ((flags & 0x200) == 0) {
                    special = kind | 8;
                }
            } else {
                special = kind | 0x40;
            }
        } else if ((flags & 3) == 3) {
            switch (flags & 0xc) {
                case 0:
                    special = 72 + ((nextRandom(15) & 3) << 3);
                    break;
                case 4:
                case 8:
                    switch (flags & 0xf0) {
                        case 0:
                        case 64:
                        case 128:
                            special = 112;
                            break;
                        case 16:
                        case 32:
                            special = 104;
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    switch (flags & 0xf0) {
                        case 0:
                        case 48:
                            special = 104;
                            break;
                        case 16:
                        case 32:
                        case 64:
                        case 128:
                            special = 112;
                            break;
                        case 96:
                        case 144:
                            special = 96;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // The special is queued to replace the cell after the clear pass. Specials whose code has
        // the 8 bit clear also get a sparkle.
        if (cells == grid && special != -1) {
            queueFall(x, y, special);
            if ((special & 8) != 8) {
                markEffect(x, y, special);
            }
            canvas.playSound(2);
        }
    }

    /**
     * Moves the bonus pattern one cell along its drift. When the old drift is used up it chooses a
     * new one: horizontal, vertical or diagonal, toward the side with more room, for a random
     * number of steps that fits. Every call queues four more blinks.
     */
    private void movePattern() {
        if (stepsLeft < 0) {
            switch (nextRandom(3)) {
                case 0:
                    // When there is more room on the left than the right, the drift goes left for
                    // at most patternX cells. For example, patternX 4 with a 3-wide block leaves
                    // room 1 on the right, so it drifts left.
                    if (patternX > 8 - patternX - blockWidth) {
                        dirX = -1;
                        stepsLeft = nextRandom(patternX);
                    } else {
                        dirX = 1;
                        stepsLeft = nextRandom(8 - patternX - blockWidth);
                    }
                    dirY = 0;
                    break;
                case 1:
                    if (patternY > 8 - patternY - blockHeight) {
                        dirY = -1;
                        stepsLeft = nextRandom(patternY);
                    } else {
                        dirY = 1;
                        stepsLeft = nextRandom(8 - patternY - blockHeight);
                    }
                    dirX = 0;
                    break;
                case 2:
                    if (patternX > 8 - patternX - blockWidth) {
                        dirX = -1;
                        stepsLeft = patternX;
                    } else {
                        dirX = 1;
                        stepsLeft = 8 - patternX - blockWidth;
                    }
                    if (patternY > 8 - patternY - blockHeight) {
                        dirY = -1;
                        // Diagonal drifts are limited by the smaller of the two rooms.
                        stepsLeft = nextRandom(patternY < stepsLeft ? patternY : stepsLeft);
                        break;
                    }
                    dirY = 1;
                    stepsLeft = nextRandom(8 - patternY - blockHeight < stepsLeft ? 8 - patternY - blockHeight
                            : stepsLeft);
                    break;
                default:
                    break;
            }
        }
        patternX += dirX;
        patternY += dirY;
        stepsLeft--;
        if (blinkBudget == 0) {
            blinkTimer = 3;
            blinkOn = true;
        }
        blinkBudget += 4;
    }

    /**
     * Accepts the next key at once, as a fresh press.
     */
    private final void resetKeyDelay() {
        lastFrame = canvas.frameCount;
        keyDelay = 0;
        keyRepeating = false;
    }

    /**
     * True for the power pieces (64 to 112, and anything else with bits above 8); false for plain
     * colours and for 8-bit pieces, which still match by colour. An empty cell (-1) counts as
     * special, which keeps it out of every run.
     */
    public static boolean isSpecial(int value) {
        return (value & 0xfff8) != 0 && (value & 0xfff8) != 8;
    }

    // hands a copy of the board and the possible moves to a computer player
    private void saveSnapshot(PlayerState player, boolean useGivenPlayer) {
        PlayerState target = player;
        // Without useGivenPlayer the active player is used; nothing happens when there is none or
        // it is human.
        if (!useGivenPlayer && (target = activePlayer) == null) {
            return;
        }
        if (!target.computer) {
            return;
        }
        // Gives the computer player its own copy of each cell in a freshly built board.
        PlayerState.board = new Cell[8][8];
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                PlayerState.board[x][y] = new Cell();
                PlayerState.board[x][y].copyFrom(grid[x][y]);
            }
        }
        boolean timeAttack = roundKind == 5;
        // Time attack lists plain moves only; other rounds add swaps with specials.
        PlayerState.candidates = target.game.findHints(!timeAttack);
        target.lastMove = target.bestMove;
        target.bestMove = null;
        // Time attack always offers at least one move, adding a random swap when none is found.
        if (timeAttack && (PlayerState.candidates == null || PlayerState.candidates.size() < 1)) {
            if (PlayerState.candidates == null) {
                PlayerState.candidates = new Vector();
            }
            PlayerState.candidates.addElement(new int[]{target.game.nextRandom(7), target.game.nextRandom(7),
                    target.game.nextRandom(100) & 1});
        }
        // When both tutorial sides are computers, the cursor restarts at the top-right cell.
        if (mode == 2 && players[0].computer && players[1].computer) {
            cursorX = 7;
            cursorY = 0;
        }
    }

    /**
     * Pops the stat's name (string stat + 28) and its signed change under the side's portrait,
     * clamped to stay on the screen. A zero change shows nothing.
     */
    public final void showStatDelta(int side, int stat, int delta) {
        if (delta != 0) {
            int lx = spriteX[side] + (imageW[side + 27] >> 1);
            int ly = spriteY[side] + imageH[side + 27] - canvas.smallLineHeight;
            int half = canvas.measureText(canvas.getString(stat + 28), 0, false) >> 1;
            if (lx < half) {
                lx = half;
            } else if (lx > screenW - half - 1) {
                lx = screenW - half - 1;
            }
            showPopupText(lx, ly, canvas.getString(stat + 28), 0);
            showPopupText(lx, ly, (delta > 0 ? "+" : "") + delta, 0);
        }
    }

    /**
     * Turns a duel move's cleared colour counts into stat changes. Counts become tiers: 1 for 1-2,
     * 5 for 3, 10 for 4-5, 15 for 6 or more. Colours 2-5 change the mover's stats 0-3, colours 0
     * and 1 apply actions to the other side, and a full charge applies action 3. It returns the
     * largest raw count. Popups and highlights happen only for this.players.
     */
    public final int applyClearedColours(PlayerState[] players, int side, int[] counts) {
        // Duel tutorial, on a human turn: the first clear of three or more of a colour shows that
        // colour's tip once.
        if (players == this.players && mode == 2 && !activePlayer.computer) {
            for (int k = 0; k < 6; k++) {
                if (counts[k] >= 3 && colourTips[k] != null) {
                    String text = colourTips[k];
                    colourTips[k] = null;
                    if (k == 5) {
                        text = text.substring(0, text.indexOf('*'));
                    }
                    String[] lines = canvas.wrapText(text, screenW >> 1, 8, 0);
                    for (int m = 0; m < lines.length; m++) {
                        showPopupText(screenW >> 1, screenH >> 1, lines[m], 0);
                    }
                }
            }
        }
        int other = side + 1 & 1;
        int best = 0;
        for (int k = 0; k < 6; k++) {
            if (counts[k] > best) {
                best = counts[k];
            }
            counts[k] = counts[k] >= 6 ? 15 : counts[k] >= 4 ? 10 : counts[k] >= 3 ? 5 : counts[k] >= 1 ? 1 : 0;
        }
        int[][] before = new int[2][4];
        for (int k = 0; k <= 3; k++) {
            for (int p = 0; p < 2; p++) {
                before[p][k] = players[p].getStat(k);
            }
        }
        for (int k = 0; k <= 3; k++) {
            PlayerState target = players[side];
            // Stat k takes colour 2, 4, 3 or 5 for k = 0 to 3. The change is tier × stats[k + 19]
            // × stats[k + 15] / 10000, at least 1, so tier 10 with 100 and 50 gives 5. Type 13
            // skips stats 1 and 2, and types 8-10 lose stat 0 instead of gaining it.
            int amount = counts[k + 2 + (k == 1 ? 1 : k == 2 ? -1 : 0)];
            if (amount != 0 && (target.type != 13 || k != 2 && k != 1)) {
                int sign = 1;
                if (k == 0 && target.type >= 8 && target.type <= 10) {
                    sign = -1;
                }
                int delta;
                if ((delta = amount * target.stats[k + 19] * target.stats[k + 15] / 10000) == 0) {
                    delta = 1;
                }
                target.setStat(k, target.stats[k] + delta * sign);
            }
        }
        // Colour 1 pairs with stat 1 and colour 0 with stat 2. With that stat at 4 or more the
        // other side gets action k with the tier; otherwise the mover's stat bar is highlighted.
        for (int k = 1; k <= 2; k++) {
            int idx = k == 1 ? 1 : 0;
            if (counts[idx] > 0) {
                if (players[side].getStat(k) >= 4) {
                    players[other].applyAction(k, idx + 6, counts[idx], players[side]);
                    if (players == this.players) {
                        highlightFlags[other + 6] |= 0x20;
                    }
                } else if (players == this.players) {
                    highlightFlags[(k << 1) + side] = 32;
                }
            }
        }
        int chargeNeeded;
        // When stat 3 reaches the threshold in stat 22, and stats 1 and 2 are both 7 or more,
        // action 3 hits the other side with lightning (0x120); otherwise the low stat bars light
        // up. The charge is spent either way.
        if ((chargeNeeded = players[side].getStat(22)) > 0 && players[side].getStat(3) >= chargeNeeded) {
            if (players[side].getStat(2) >= 7 && players[side].getStat(1) >= 7) {
                players[other].applyAction(3, 8, counts[5], players[side]);
                if (players == this.players) {
                    highlightFlags[other + 6] |= 0x120;
                }
            } else if (players == this.players) {
                for (int k = 1; k <= 2; k++) {
                    if (players[side].getStat(k) < 7) {
                        highlightFlags[(k << 1) + side] = 32;
                    }
                }
            }
            players[side].setStat(3, 0);
        }
        if (players == this.players) {
            for (int k = 0; k <= 3; k++) {
                for (int p = 0; p < 2; p++) {
                    showStatDelta(p, k, players[p].getStat(k) - before[p][k]);
                }
            }
            // While tutorial tips remain, nobody can drop below 1 of stat 0.
            if (mode == 2) {
                boolean any = false;
                if (colourTips != null) {
                    for (int k = 0; k < 6 && !any; k++) {
                        if (colourTips[k] != null) {
                            any = true;
                        }
                    }
                }
                if (any) {
                    for (int k = 0; k < 2; k++) {
                        if (players[k].getStat(0) < 1) {
                            players[k].setStat(0, 1);
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Swaps the full cell contents through swapTmp; both positions keep their Cell objects.
     */
    private final void swapCells(Cell[][] cells, int x, int y, int x2, int y2) {
        swapTmp.copyFrom(cells[x][y]);
        cells[x][y].copyFrom(cells[x2][y2]);
        cells[x2][y2].copyFrom(swapTmp);
    }

    /**
     * Finds every run of three or more on cells, flags its cells and scores it like a move: 10, 20
     * or 30 times the rising comboIndex, doubled with an 8-bit piece. It then picks which cells of
     * fours, fives and crossings become specials. It returns the points, 0 when nothing matched,
     * or -1 when in time attack only specials fired.
     */
    public final int resolveMatches(Cell[][] cells) {
        fallQueueLen = 0;
        fallQueueEnd = 0;
        int specialHit = 0;
        int total = 0;
        // Time attack pre-scan: counts specials and run starts, marking run flags as it goes, to
        // learn whether the strike hits anything at all.
        if (roundKind == 5) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    int kindBits;
                    if ((kindBits = cells[x][y].value & 0xfff8) != 0 && kindBits != 8) {
                        total++;
                    } else {
                        if (markHorizontalRun(x + 1, y, true, cells)) {
                            total++;
                            boolean second = markHorizontalRun(x + 2, y, true, cells);
                            if (second & markHorizontalRun(x + 3, y, true, cells)) {
                                x += 4;
                                for (; markHorizontalRun(x, y, true, cells); x++) {
                                }
                            } else {
                                x += (second ? 4 : 3) - 1;
                            }
                        }
                    }
                }
            }
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    if (markVerticalRun(x, y + 1, true, cells)) {
                        total++;
                        boolean second = markVerticalRun(x, y + 2, true, cells);
                        if (second & markVerticalRun(x, y + 3, true, cells)) {
                            y += 4;
                            for (; markVerticalRun(x, y, true, cells); y++) {
                            }
                        } else {
                            y += (second ? 4 : 3) - 1;
                        }
                    }
                }
            }
            if (total == 0) {
                for (int k = 0; k < 8; k++) {
                    struckColumns[k] = false;
                }
                return 0;
            }
            // In each struck column specials are set to fire (flags -1), and matched cells spread
            // a mark through their connected runs in shadowGrid. Afterwards only marked cells keep
            // their flags.
            total = 0;
            for (int x = 0; x < 8; x++) {
                if (struckColumns[x]) {
                    struckColumns[x] = false;
                    for (int y = 0; y < 8; y++) {
                        int kindBits;
                        if ((kindBits = cells[x][y].value & 0xfff8) != 0 && kindBits != 8) {
                            cells[x][y].flags = -1;
                            shadowGrid[x][y].flags = -1;
                        } else if (shadowGrid[x][y].flags == 0 && (cells[x][y].flags & 3) != 0) {
                            propagateMark(x, y, cells[x][y].flags, cells);
                        }
                    }
                }
            }
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    if (shadowGrid[x][y].flags == 0) {
                        cells[x][y].flags = 0;
                    } else {
                        shadowGrid[x][y].flags = 0;
                    }
                }
            }
        }
        // Horizontal pass: a match centred at x + 1 means cells x to x + 2 match. Further centres
        // extend the run to four, five or more, and x then skips past it.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (roundKind == 5) {
                    if (cells[x][y].flags == 0) {
                        continue;
                    }
                    // Time attack arms each struck special and records the hit.
                    if (isSpecial(cells[x][y].value)) {
                        applyPower(cells, x, y, 0);
                        specialHit = 1;
                        continue;
                    }
                }
                runHasBomb = false;
                if (markHorizontalRun(x + 1, y, true, cells)) {
                    boolean second = markHorizontalRun(x + 2, y, true, cells);
                    int pts;
                    if (second & markHorizontalRun(x + 3, y, true, cells)) {
                        comboIndex++;
                        pts = 30 * comboIndex;
                        // A five marks its five cells 0x80; cells from the seventh on also get
                        // 0x100, which the special pass reads.
                        for (int k = 0; k <= 4; k++) {
                            cells[x + k][y].flags |= 0x80 | (runHasBomb ? 512 : 0);
                        }
                        x += 4;
                        int k = 0;
                        while (markHorizontalRun(x, y, true, cells)) {
                            x++;
                            if (!runHasBomb) {
                                cells[x][y].flags |= k > 0 ? 384 : 128;
                            }
                            k++;
                        }
                    } else if (second) {
                        comboIndex++;
                        pts = 20 * comboIndex;
                        for (int k = 0; k <= 3; k++) {
                            cells[x + k][y].flags |= 0x20 | (runHasBomb ? 512 : 0);
                        }
                        x += 3;
                    } else {
                        comboIndex++;
                        pts = 10 * comboIndex;
                        x += 2;
                    }
                    if (runHasBomb) {
                        pts += pts;
                    }
                    total += pts;
                }
            }
        }
        // Vertical pass, with the same rules and 0x40 and 0x10.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                if (roundKind != 5 || cells[x][y].flags != 0) {
                    runHasBomb = false;
                    if (markVerticalRun(x, y + 1, true, cells)) {
                        boolean second = markVerticalRun(x, y + 2, true, cells);
                        int pts;
                        if (second & markVerticalRun(x, y + 3, true, cells)) {
                            comboIndex++;
                            pts = 30 * comboIndex;
                            for (int k = 0; k <= 4; k++) {
                                cells[x][y + k].flags |= 0x40 | (runHasBomb ? 512 : 0);
                            }
                            y += 4;
                            int k = 0;
                            while (markVerticalRun(x, y, true, cells)) {
                                y++;
                                if (!runHasBomb) {
                                    cells[x][y].flags |= k > 0 ? 320 : 64;
                                }
                                k++;
                            }
                        } else if (second) {
                            comboIndex++;
                            pts = 20 * comboIndex;
                            for (int k = 0; k <= 3; k++) {
                                cells[x][y + k].flags |= 0x10 | (runHasBomb ? 512 : 0);
                            }
                            y += 3;
                        } else {
                            comboIndex++;
                            pts = 10 * comboIndex;
                            y += 2;
                        }
                        if (runHasBomb) {
                            pts += pts;
                        }
                        total += pts;
                    }
                }
            }
        }
        if (total == 0) {
            if (specialHit == 1) {
                return -1;
            }
            return 0;
        }
        // Special pass. A four or five that crosses another run gives its special to the first
        // crossing cell and loses its own marks; otherwise the first cell becomes the special, and
        // the last one too when marked 0x100. Threes make a special only at a crossing.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (roundKind != 5 || !isSpecial(cells[x][y].value)) {
                    short flags;
                    if (((flags = cells[x][y].flags) & 0xa0) != 0) {
                        boolean done = false;
                        int end;
                        int bit;
                        if ((flags & 0x80) != 0) {
                            // A five extends while the same value continues, up to the board edge.
                            end = x + 5;
                            short value = cells[x][y].value;
                            for (; end < 8 && value == cells[end][y].value; end++) {
                            }
                            bit = 128;
                        } else {
                            end = x + 4;
                            bit = 32;
                        }
                        if (end >= 8) {
                            end = 8;
                        }
                        for (int k = x; k < end; k++) {
                            if ((cells[k][y].flags & 3) == 3) {
                                if (!done) {
                                    chooseSpecialType(cells, k, y);
                                }
                                done = true;
                            } else {
                                cells[k][y].flags &= 0xff5f;
                            }
                        }
                        if (!done) {
                            cells[x][y].flags |= bit;
                            chooseSpecialType(cells, x, y);
                            if ((cells[end - 1][y].flags & 0x100) != 0) {
                                cells[end - 1][y].flags |= bit;
                                chooseSpecialType(cells, end - 1, y);
                            }
                        }
                        x = end - 1;
                    } else if ((flags & 0x50) != 0) {
                        boolean done = false;
                        int end;
                        int bit;
                        if ((flags & 0x40) != 0) {
                            end = y + 5;
                            short value = cells[x][y].value;
                            for (; end < 8 && value == cells[x][end].value; end++) {
                            }
                            bit = 64;
                        } else {
                            end = y + 4;
                            bit = 16;
                        }
                        if (end >= 8) {
                            end = 8;
                        }
                        for (int k = y; k < end; k++) {
                            short flags2;
                            if (((flags2 = cells[x][k].flags) & 3) != 3 && (flags2 & 0x50) != 0) {
                                cells[x][k].flags &= 0xffaf;
                            } else {
                                done = true;
                            }
                        }
                        if (!done) {
                            cells[x][y].flags |= bit;
                            chooseSpecialType(cells, x, y);
                            if ((cells[x][end - 1].flags & 0x100) != 0) {
                                cells[x][end - 1].flags |= bit;
                                chooseSpecialType(cells, x, end - 1);
                            }
                        }
                    } else if ((flags & 2) != 0) {
                        boolean done = false;
                        int end;
                        if ((end = x + 3) >= 8) {
                            end = 8;
                        }
                        for (int k = x; k < end; k++) {
                            if ((cells[k][y].flags & 3) == 3) {
                                if (!done) {
                                    chooseSpecialType(cells, k, y);
                                }
                                done = true;
                            }
                        }
                        if (!done) {
                            chooseSpecialType(cells, x, y);
                        }
                        x = end - 1;
                    }
                }
            }
        }
        return total;
    }

    // follows connected match lines of the same colour and marks them in the shadow grid
    private void propagateMark(int x, int y, int flags, Cell[][] cells) {
        // Horizontal lines are followed both ways while cells are flagged and of the same colour,
        // branching into vertical runs at crossings. Vertical lines follow flagged cells only and
        // branch into horizontal ones. The marks in shadowGrid keep each cell from being visited
        // twice in one direction.
        int kind = cells[x][y].value & 7;
        boolean done = false;
        if ((flags & 2) != 0) {
            short flagsA;
            int k = x;
            while (k < 8 && (shadowGrid[k][y].flags & 2) == 0 && ((flagsA = cells[k][y].flags) & 2) != 0
                    && kind == (cells[k][y].value & 7)) {
                shadowGrid[k][y].flags |= 2;
                if ((flagsA & 1) != 0) {
                    propagateMark(k, y, 1, cells);
                }
                k++;
            }
            short flagsB;
            for (k = x - 1; k >= 0 && (shadowGrid[k][y].flags & 2) == 0 && ((flagsB = cells[k][y].flags) & 2) != 0
                    && kind == (cells[k][y].value & 7); k--) {
                shadowGrid[k][y].flags |= 2;
                if ((flagsB & 1) != 0) {
                    propagateMark(k, y, 1, cells);
                }
            }
            done = true;
        }
        if ((flags & 1) != 0) {
            short flagsA;
            for (int k = y + (done ? 1 : 0); k < 8 && (shadowGrid[x][k].flags & 1) == 0
                    && ((flagsA = cells[x][k].flags) & 1) != 0; k++) {
                if ((flagsA & 2) != 0) {
                    propagateMark(x, k, 2, cells);
                }
                shadowGrid[x][k].flags |= 1;
            }
            short flagsB;
            for (int k = y - 1; k >= 0 && (shadowGrid[x][k].flags & 1) == 0
                    && ((flagsB = cells[x][k].flags) & 1) != 0; k--) {
                if ((flagsB & 2) != 0) {
                    propagateMark(x, k, 2, cells);
                }
                shadowGrid[x][k].flags |= 1;
            }
        }
    }

    /**
     * Tests whether cells x - 1, x and x + 1 of row y form a run: the centre must be in 1 to 6, no
     * cell special or empty, all one colour. On success the ends get flag 2 and the centre 2 | 8,
     * and runHasBomb is set if any of the three carries the 8 bit.
     */
    private boolean markHorizontalRun(int x, int y, boolean flag, Cell[][] cells) {
        if (x < 1 || x >= 7) {
            return false;
        }
        short left = cells[x - 1][y].value;
        short mid = cells[x][y].value;
        short right = cells[x + 1][y].value;
        int kind = mid & 7;
        if (isSpecial(left) || isSpecial(mid) || isSpecial(right) || kind != (left & 7) || kind != (right & 7)
                || mid == -1) {
            return false;
        }
        if (((left | mid | right) & 8) == 8) {
            runHasBomb = true;
        }
        cells[x - 1][y].flags |= 2;
        cells[x][y].flags |= 0xa;
        cells[x + 1][y].flags |= 2;
        return true;
    }

    /**
     * Vertical twin of markHorizontalRun: flag 1 on the ends and 1 | 4 on the centre.
     */
    private boolean markVerticalRun(int x, int y, boolean flag, Cell[][] cells) {
        if (y < 1 || y >= 7) {
            return false;
        }
        short up = cells[x][y - 1].value;
        short mid = cells[x][y].value;
        short down = cells[x][y + 1].value;
        int kind = mid & 7;
        if (isSpecial(up) || isSpecial(mid) || isSpecial(down) || kind != (up & 7) || kind != (down & 7)
                || mid == -1) {
            return false;
        }
        if (((up | mid | down) & 8) == 8) {
            runHasBomb = true;
        }
        cells[x][y - 1].flags |= 1;
        cells[x][y].flags |= 5;
        cells[x][y + 1].flags |= 1;
        return true;
    }

    // collects all possible moves and picks one of them as the hint
    public final Vector findHints(boolean includeSpecials) {
        // Entries are {x, y, dir}: swap (x, y) with its right neighbour for dir 0, or with its
        // lower one for dir 1.
        Vector vector = new Vector();
        // With specials included, only the colour bits are compared, so 8-bit pieces pair by
        // colour. Otherwise a wide mask keeps the special bits, so isSpecial can skip specials and
        // they never equal a plain colour.
        int mask = includeSpecials ? 7 : 268435455;
        int[] line = new int[4];

        // patterns like XXYX or XYXX
        for (int x = 0; x < 5; x++) {
            // In four cells of a line, XXYX gives a swap of cells 2 and 3, and XYXX a swap of
            // cells 0 and 1.
            for (int y = 0; y < 8; y++) {
                boolean hasSpecial = false;
                for (byte b = 0; b <= 3; b++) {
                    line[b] = grid[x + b][y].value & mask;
                    if (b < 3 && isSpecial(line[b])) {
                        hasSpecial = true;
                        break;
                    }
                }
                if (!hasSpecial && line[0] == line[3] && (line[0] == line[1] || line[0] == line[2]) && line[1] != line[2]) {
                    vector.addElement(new int[]{line[0] == line[1] ? x + 2 : x, y, 0});
                }
            }
        }
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 5; y++) {
                boolean hasSpecial = false;
                for (byte b = 0; b <= 3; b++) {
                    line[b] = grid[x][y + b].value & mask;
                    if (b < 3 && isSpecial(line[b])) {
                        hasSpecial = true;
                        break;
                    }
                }
                if (!hasSpecial && line[0] == line[3] && (line[0] == line[1] || line[0] == line[2]) && line[1] != line[2]) {
                    vector.addElement(new int[]{x, line[0] == line[1] ? y + 2 : y, 1});
                }
            }
        }

        // patterns with the missing piece in the neighbouring row or column
        int below0 = 0;
        int above0 = 0;
        int below1 = 0;
        int above1 = 0;
        int below2 = 0;
        int above2 = 0;
        // Three cells, not all equal, where two match and a neighbour of the third above or below
        // has their colour: swapping it in completes the line. For example, X Y X with an X above
        // the middle gives {x + 1, y - 1, 1}.
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 8; y++) {
                boolean hasSpecial = false;
                for (int b = 0; b <= 2; b++) {
                    line[b] = grid[x + b][y].value & mask;
                    if (isSpecial(line[b])) {
                        hasSpecial = true;
                        break;
                    }
                }
                if (!hasSpecial && (line[0] != line[1] || line[0] != line[2])) {
                    if (y < 7) {
                        below0 = grid[x][y + 1].value & mask;
                        below1 = grid[x + 1][y + 1].value & mask;
                        below2 = grid[x + 2][y + 1].value & mask;
                    }
                    if (y > 0) {
                        above0 = grid[x][y - 1].value & mask;
                        above1 = grid[x + 1][y - 1].value & mask;
                        above2 = grid[x + 2][y - 1].value & mask;
                    }
                    if (line[0] == line[2]) {
                        if (y > 0 && line[0] == above1) {
                            vector.addElement(new int[]{x + 1, y - 1, 1});
                        } else if (y < 7 && line[0] == below1) {
                            vector.addElement(new int[]{x + 1, y, 1});
                        }
                    } else if (line[0] == line[1]) {
                        if (y > 0 && line[0] == above2) {
                            vector.addElement(new int[]{x + 2, y - 1, 1});
                        } else if (y < 7 && line[0] == below2) {
                            vector.addElement(new int[]{x + 2, y, 1});
                        }
                    } else if (line[1] == line[2]) {
                        if (y > 0 && line[2] == above0) {
                            vector.addElement(new int[]{x, y - 1, 1});
                        } else if (y < 7 && line[2] == below0) {
                            vector.addElement(new int[]{x, y, 1});
                        }
                    }
                }
            }
        }
        int right0 = 0;
        int left0 = 0;
        int right1 = 0;
        int left1 = 0;
        int right2 = 0;
        int left2 = 0;
        // The same search for three vertical cells, using their neighbours to the left and right.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 6; y++) {
                boolean hasSpecial = false;
                for (int b = 0; b <= 2; b++) {
                    line[b] = grid[x][y + b].value & mask;
                    if (isSpecial(line[b])) {
                        hasSpecial = true;
                        break;
                    }
                }
                if (!hasSpecial && (line[0] != line[1] || line[0] != line[2])) {
                    if (x < 7) {
                        right0 = grid[x + 1][y].value & mask;
                        right1 = grid[x + 1][y + 1].value & mask;
                        right2 = grid[x + 1][y + 2].value & mask;
                    }
                    if (x > 0) {
                        left0 = grid[x - 1][y].value & mask;
                        left1 = grid[x - 1][y + 1].value & mask;
                        left2 = grid[x - 1][y + 2].value & mask;
                    }
                    if (line[0] == line[2]) {
                        if (x > 0 && line[0] == left1) {
                            vector.addElement(new int[]{x - 1, y + 1, 0});
                        } else if (x < 7 && line[0] == right1) {
                            vector.addElement(new int[]{x, y + 1, 0});
                        }
                    } else if (line[0] == line[1]) {
                        if (x > 0 && line[0] == left2) {
                            vector.addElement(new int[]{x - 1, y + 2, 0});
                        } else if (x < 7 && line[0] == right2) {
                            vector.addElement(new int[]{x, y + 2, 0});
                        }
                    } else if (line[1] == line[2]) {
                        if (x > 0 && line[2] == left0) {
                            vector.addElement(new int[]{x - 1, y, 0});
                        } else if (x < 7 && line[2] == right0) {
                            vector.addElement(new int[]{x, y, 0});
                        }
                    }
                }
            }
        }

        // Specials are added only when a plain move exists. Then one candidate becomes the hint,
        // about half the time shown on its partner cell.
        if (vector.size() > 0) {
            if (includeSpecials) {
                // any swap with a special piece is a move too
                for (int x = 0; x < 8; x++) {
                    for (int y = 0; y < 8; y++) {
                        short value;
                        if (((value = grid[x][y].value) & 0xfff8) == 8) {
                            value &= 7;
                        } else if ((value & 0xfff8) != 0) {
                            value &= 0xfff8;
                        }
                        switch (value) {
                            case 64:
                            case 72:
                            case 80:
                            case 88:
                            case 96:
                            case 104:
                            case 112:
                                if (x < 7) {
                                    vector.addElement(new int[]{x, y, 0});
                                }
                                if (x > 0) {
                                    vector.addElement(new int[]{x - 1, y, 0});
                                }
                                if (y < 7) {
                                    vector.addElement(new int[]{x, y, 1});
                                }
                                if (y > 0) {
                                    vector.addElement(new int[]{x, y - 1, 1});
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            int[] pick = (int[]) vector.elementAt(nextRandom(vector.size()));
            hintX = pick[0];
            hintY = pick[1];
            if ((nextRandom(15) & 1) == 0) {
                if (pick[2] == 0) {
                    hintX++;
                } else {
                    hintY++;
                }
            }
            return vector;
        }
        // null means no plain move; resetBoard and the refill treat it as a board that needs
        // dealing again.
        return null;
    }

    /**
     * Ends a strike and schedules the next one: with interval 400, 200 to 399 ticks later. In the
     * time attack tutorial it advances openingStep and, at step 3, hands control to the player on
     * a fresh board with the tallies reset.
     */
    private final void endStrike() {
        striking = false;
        nextEventTick = tickCount + (strikeInterval >> 1) + nextRandom(strikeInterval >> 1);
        if (mode == 3) {
            if (PlayerState.openingStep >= 0) {
                PlayerState.openingStep++;
            }
            if (PlayerState.openingStep == 3) {
                canvas.showDialog(-56, roundTitles[7], tutorialTexts[2] + "\\N\\N" + tutorialTexts[3] + "\\N" + tutorialTexts[4], false);
                activePlayer = null;
                for (int k = 0; k < 6; k++) {
                    pieceCounts[k] = 0;
                }
                enterState(0);
                resetBoard(false, false);
            }
        }
        if (mode == 3) {
            saveSnapshot(null, false);
        }
    }

    /**
     * Draws a jagged bolt from (x1, y1) toward (x2, y2). It takes ten steps of a twelfth of the
     * distance, each jittered by up to spread, then joins the end. Thick bolts are three pixels
     * wide and grow three short branches toward random points near the end.
     */
    private void drawLightning(Graphics graphics, int x1, int y1, int x2, int y2, boolean thin, int jitter) {
        graphics.setClip(0, 0, screenW, screenH);
        graphics.setColor(16777215);
        int spread = thin ? jitter : 10;
        int stepX = (x2 - x1) / 12;
        int stepY = (y2 - y1) / 12;
        int cx = x1;
        int cy = y1;
        int width = thin ? 0 : 2;
        for (int k = 0; k < 10; k++) {
            int nx = cx + stepX + nextRandom(spread << 1) - spread;
            int ny = cy + stepY + nextRandom(spread << 1) - spread;
            for (int o = -1; o < width; o++) {
                graphics.drawLine(cx + o, cy, nx + o, ny);
            }
            cx = nx;
            cy = ny;
        }
        for (int o = -1; o < 2; o++) {
            graphics.drawLine(cx, cy, x2 + o, y2 + o);
        }
        if (thin) {
            return;
        }
        // side branches
        for (int k = 0; k < 3; k++) {
            int bx = x2 + nextRandom(50) - 25;
            int by = y2 + nextRandom(50) - 25;
            int sx = (bx - x1) / 12;
            int sy = (by - y1) / 12;
            int px = x1;
            int py = y1;
            for (int n = 0; n < 6; n++) {
                int nx = px + sx + nextRandom(20) - 10;
                int ny = py + sy + nextRandom(20) - 10;
                graphics.drawLine(px, py, nx, ny);
                px = nx;
                py = ny;
            }
        }
    }

    /**
     * Draws the play screen: background, board, panel, portraits, bars, effects and dialog. After
     * a normal round it draws the result screen instead. Several animations advance here rather
     * than in update: the trail fade, bar levels, highlight timers, lightning counters, the result
     * bounce and the fly-away.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, screenW, screenH);
        // The play screen stays up in tutorials, even on the result state.
        if (gameState != 1 && (boardState != 19 || stateEntered) || this.mode != 0) {
            BattleScreen.tileImage(graphics, 0, 0, screenW, screenH, images[14]);
            graphics.setClip(0, 0, imageW[15], imageH[15]);
            graphics.drawImage(images[15], 0, 0, 0);
            graphics.setClip(screenW - imageW[15], 0, imageW[15], imageH[15]);
            graphics.drawImage(images[15], screenW - (imageW[15] << 1), 0, 0);
            graphics.setClip(0, screenH - imageH[15], imageW[15], imageH[15]);
            graphics.drawImage(images[15], 0, screenH - (imageH[15] << 1), 0);
            graphics.setClip(screenW - imageW[15], screenH - imageH[15], imageW[15], imageH[15]);
            graphics.drawImage(images[15], screenW - (imageW[15] << 1), screenH - (imageH[15] << 1), 0);
            graphics.setClip(0, 0, screenW, screenH);

            // board background and grid lines
            int gridTop = boardY;
            graphics.setColor(0);
            graphics.fillRect(boardX + 1, gridTop + 1, boardPxW - 2, boardPxH - 2);
            // Nine vertical and nine horizontal lines, cellW + 1 apart.
            int lineX = boardX + 1;
            graphics.setColor(4212275);
            for (int k = 0; k <= 8; k++) {
                graphics.fillRect(lineX, gridTop, 1, boardPxH);
                lineX += cellW + 1;
            }
            int lineY = gridTop + 1;
            for (int k = 0; k <= 8; k++) {
                graphics.fillRect(boardX, lineY, boardPxW, 1);
                lineY += cellH + 1;
            }
            graphics.setColor(2106137);
            graphics.drawRect(boardX, gridTop, boardPxW - 1, boardPxH - 1);
            graphics.setColor(7816965);
            graphics.fillRect(panelX, panelY, panelW, panelH);

            // Time attack panel: two columns of three colour icons with their counts. The tutorial
            // shows "OK" once a colour reaches 10 with the player in control.
            if (roundKind == 5) {
                int rowH = imageH[29] / 6;
                int px = panelX + 1;
                for (int k = 0; k < 6; k++) {
                    if (k != 0 && k != 3) {
                        gridTop += rowH + 1;
                    } else {
                        gridTop = panelY + imageH[31];
                    }
                    graphics.setClip(px, gridTop, imageW[29], rowH);
                    graphics.drawImage(images[29], px, gridTop - rowH * k, 20);
                    canvas.drawText(graphics,
                            this.mode == 3 && pieceCounts[k] >= 10 && activePlayer == null ? "OK"
                            : "" + pieceCounts[k], px + imageW[29] + 1,
                            gridTop + (rowH - canvas.smallLineHeight >> 1), 0, 8, 0, 0);
                    if (k == 2) {
                        px = panelX + panelW - rowH - canvas.measureText("00", 0, false) - 2;
                    }
                }
            }
            // Top bar: 3 pixels plus the filled share of the rest, for example (80 - 3) × 2400 /
            // 4800 + 3 = 41 pixels for an 80-wide bar at half the clock.
            if (roundKind != 7 && roundKind != 4) {
                int bx = panelX + (panelW - imageW[31] >> 1);
                int by = panelY;
                graphics.setClip(bx, by, imageW[31], imageH[31]);
                graphics.drawImage(images[31], bx, by - imageH[31], 0);
                graphics.setClip(bx, by, (imageW[31] - 3) * shownBarValue / (timerLimit == -1 ? scoreGoal : timerLimit)
                        + 3, imageH[31]);
                graphics.drawImage(images[31], bx, by, 0);
            } else if (this.mode == 2) {
                int iy = panelY + panelH - imageW[29] - 1;
                int ix = panelX + (panelW - imageW[29] * 6 >> 1);
                int srcY = iy;
                for (int k = 0; k < 6; k++) {
                    if (colourTips[k] != null) {
                        graphics.setClip(ix, iy, imageW[29], imageW[29]);
                        graphics.drawImage(images[29], ix, srcY, 0);
                    }
                    ix += imageW[29];
                    srcY -= imageW[29];
                }
            }

            // portraits
            for (int side = 0; side < 2; side++) {
                if (imageW[side + 27] != 0) {
                    graphics.setClip(spriteX[side] - 2, spriteY[side] - 2, imageW[side + 27] + 4,
                            imageH[side + 27] + 4);
                    graphics.drawImage(images[side + 19], spriteX[side], spriteY[side], 0);
                    graphics.setColor(0);
                    graphics.drawRect(spriteX[side] - 1, spriteY[side] - 1, imageW[side + 27] + 1,
                            imageH[side + 27] + 1);
                    graphics.setColor(7366656);
                    graphics.drawRect(spriteX[side] - 2, spriteY[side] - 2, imageW[side + 27] + 3,
                            imageH[side + 27] + 3);
                    // Duel: the mover's portrait, or one whose highlight blinks on, is tinted; a
                    // running portrait highlight changes the tint until its timer ends.
                    if (roundKind == 7) {
                        int lit = (activePlayer == players[side] ? 1 : 0)
                                | ((highlightFlags[side + 6] >> 1 & 1) != 0 ? 1 : 0);
                        int color = players[side].computer ? 255 : 65280;
                        if ((highlightFlags[side + 6] & 0xff) > 0) {
                            highlightFlags[side + 6]--;
                            color = 16711680;
                        } else if ((highlightFlags[side + 6] & 0x100) != 0) {
                            highlightFlags[side + 6] = 0;
                        }
                        if (lit != 0) {
                            graphics.setColor(color);
                            graphics.fillRect(spriteX[side], spriteY[side], imageW[side + 27], imageH[side + 27]);
                        }
                    }
                    int sel;
                    if ((sel = canvas.sidePortraits[side]) != -1) {
                        Sprite sprite = sel < 100 ? canvas.creaturePortraits : canvas.heroPortraits;
                        sprite.setClip(graphics, 0, 0, screenW, screenH);
                        sprite.draw(graphics, sel - (sel < 100 ? 6 : 100), spriteX[side], spriteY[side], 0);
                    } else {
                        graphics.drawImage(images[side + 27], spriteX[side], spriteY[side], 0);
                    }
                    // Bars under the portraits: health against stat 19 in a duel; in the bonus
                    // round, time on the left and remaining score on the right. Levels move up to
                    // 8 units per paint, and the left bar fills from its right edge.
                    if (roundKind == 7 || roundKind == 4) {
                        int value = roundKind == 7 ? players[side].getStat(0) : side == 0 ? timeLeft
                                : scoreGoal - scoreTotal;
                        int max = roundKind == 7 ? players[side].getStat(19) : side == 0 ? bonusTime : scoreGoal;
                        if (value < 0) {
                            value = 0;
                        }
                        for (int k = 0; k < 8; k++) {
                            if (barLevels[side + 12] < value) {
                                barLevels[side + 12]++;
                            } else if (barLevels[side + 12] > value) {
                                barLevels[side + 12]--;
                            }
                        }
                        int visible = (highlightFlags[side + 8] >> 1 & 1) == 0 ? 1 : 0;
                        if ((highlightFlags[side + 8] & 0xff) > 0) {
                            highlightFlags[side + 8]--;
                        } else if ((highlightFlags[side + 8] & 0x100) != 0) {
                            highlightFlags[side + 8] = 0;
                        }
                        int fill;
                        if ((fill = (imageW[19] - 2) * barLevels[side + 12] / max) <= 0 && barLevels[side + 12] > 0) {
                            fill = 1;
                        }
                        int barY = 0;
                        for (byte p = 0; p < 2; p++) {
                            int bottom;
                            if ((bottom = spriteY[p] + imageH[p + 27] + 2) > barY) {
                                barY = bottom;
                            }
                        }
                        int inset = imageW[side + 27] - imageW[19] >> 1;
                        int fillX = spriteX[side] + inset + (side == 0 ? imageW[19] - fill - 1 : 1);
                        graphics.setClip(0, 0, screenW, screenH);
                        graphics.setColor(0);
                        graphics.fillRect(spriteX[side] + inset, barY, imageW[19], 6);
                        if (visible != 0) {
                            graphics.setColor(14614528);
                            graphics.fillRect(fillX, barY + 1, fill, 4);
                            graphics.setColor(16711680);
                            graphics.fillRect(fillX, barY + 2, fill, 2);
                        }
                        int iconX = spriteX[side] + inset + (side == 0 ? imageW[19] + 1 : -1 - imageW[29]);
                        int iconY = barY + (6 - imageW[29] >> 1);
                        graphics.setClip(iconX, iconY, imageW[29], imageW[29]);
                        graphics.drawImage(images[29], iconX, iconY - (imageW[29] << 1), 20);
                    }
                    // lightning when the special attack is almost charged
                    if (roundKind == 7 && players[side].getStat(3) != 0
                            && players[side].getStat(3) > players[side].getStat(22) * 70 / 100
                            && (nextRandom(100) > 90 || lightningTicks[side] != 0)) {
                        // A running bolt continues each paint, and a new one starts with about a
                        // 9% chance per paint. The first paint picks a direction and plays a
                        // sound. The counter grows each paint and resets past 29 or -32, drawing a
                        // chain of short bolts that walks around the portrait.
                        if (lightningTicks[side] == 0) {
                            canvas.playSound(10);
                        }
                        int x0 = spriteX[side];
                        int y0 = spriteY[side] + imageH[side + 27];
                        if (lightningTicks[side] == 0) {
                            lightningTicks[side] = (canvas.randomInt(100) & 1) == 0 ? -1 : 1;
                        }
                        int dir = lightningTicks[side] < 0 ? -1 : 1;
                        int[] end = new int[2];
                        end[0] = x0 + (dir + 1) * (imageW[side + 27] + 3 >> 3);
                        end[1] = y0 + (dir - 1) * (imageW[side + 27] + 3 >> 3);
                        int step = imageW[side + 27] + 3 >> 2;
                        for (int t = 0; t != lightningTicks[side]; t += dir) {
                            if (Math.abs(lightningTicks[side] - t) < 7) {
                                drawLightning(graphics, x0, y0, end[0], end[1], true, 1);
                            }
                            x0 = end[0];
                            y0 = end[1];
                            int n;
                            if ((n = t * dir) != 0 && n < 16) {
                                end[(n >> 2) + (dir == -1 ? 1 : 0) & 1] += step * dir * (n > 3 && n < 12 ? -1 : 1);
                            }
                        }
                        if (lightningTicks[side] > 0) {
                            lightningTicks[side]++;
                        } else {
                            lightningTicks[side]--;
                        }
                        if (lightningTicks[side] > 29 || lightningTicks[side] < -32) {
                            lightningTicks[side] = 0;
                        }
                    }
                }
            }

            // stat bars
            if (roundKind != 1 && roundKind != 3 && roundKind != 6) {
                // Duel stat bars come in left and right pairs: stat 3, then 1, then 2, filled
                // against stats 22, 20 and 21 and moving 3 units per paint. A blinking highlight
                // hides the fill.
                if (roundKind == 7) {
                    int barH = imageH[32];
                    int y = panelY;
                    if (barH < imageW[29]) {
                        y += imageW[29] - barH >> 1;
                    }
                    for (int k = 0; k < 6; k++) {
                        int stat = k < 2 ? 3 : k >> 1;
                        int value = players[k & 1].getStat(stat);
                        int max = players[k & 1].getStat(stat + 19);
                        for (int n = 0; n < 3; n++) {
                            if (barLevels[k + 6] < value) {
                                barLevels[k + 6]++;
                            } else if (barLevels[k + 6] > value) {
                                barLevels[k + 6]--;
                            }
                        }
                        int x = panelX + ((k & 1) == 1 ? panelW - imageW[32] : 0);
                        graphics.setClip(x, y, imageW[32], barH);
                        graphics.drawImage(images[32], x, y, 0);
                        if ((highlightFlags[k] >> 1 & 1) == 0) {
                            int fill = barLevels[k + 6] * (imageW[32] - 2) / (max == 0 ? 1 : max);
                            graphics.setClip(x + ((k & 1) != 0 ? 1 : imageW[32] - fill - 1), y, fill, barH);
                            graphics.drawImage(images[32], x, y - barH * (1 + (k >> 1)), 0);
                        }
                        if (highlightFlags[k] > 0) {
                            highlightFlags[k]--;
                        }
                        if ((k & 1) == 1) {
                            int iconY = y + (barH + 1 - imageW[29] >> 1);
                            int iconX = panelX + (panelW - imageW[29] >> 1);
                            graphics.setClip(iconX, iconY, imageW[29], imageW[29]);
                            graphics.drawImage(images[29], iconX, iconY - imageW[29] * (5 - (k >> 1)), 0);
                            y += imageW[29] < barH ? barH : imageW[29];
                        }
                    }
                }
            } else {
                // Colour target bars move toward collected × 8 by two units per paint and fill
                // against the target. A bar just short of full stays a pixel lower until the
                // target is met. Endless bars blink at 20% of target or below, and colours without
                // a target are striped.
                int y = panelY + imageH[31];
                int x = panelX;
                int barW = imageW[32];
                int barH = imageH[32];
                if (barW < imageW[29]) {
                    x += imageW[29] - barW >> 1;
                }
                for (int k = 0; k < 6; k++) {
                    graphics.setClip(x, y, barW, barH);
                    graphics.drawImage(images[32], x, y, 0);
                    if (barLevels[k] != 16384) {
                        for (int n = 0; n < 2; n++) {
                            if (barLevels[k] > collectedCounts[k] << 3) {
                                barLevels[k]--;
                            } else if (barLevels[k] < collectedCounts[k] << 3) {
                                barLevels[k]++;
                            }
                        }
                        if (roundKind != 6 || collectedCounts[k] > quotas[k] * 20 / 100 || (tickCount & 0xf) >= 8) {
                            int fill;
                            if ((fill = barLevels[k] * (imageH[32] - 2) / quotas[k] >> 3) <= 0) {
                                fill = 1;
                            }
                            if (collectedCounts[k] < quotas[k] && fill == imageH[32] - 2) {
                                fill--;
                            }
                            graphics.setClip(x, y + barH - 1 - fill, barW, fill);
                            graphics.drawImage(images[32], x - barW * (k + 1), y, 0);
                        }
                        int icon = imageW[29];
                        int frame = pieceImageMap != null && pieceImageMap[k] != -1 ? pieceImageMap[k] : k;
                        int iconX = x + (barW - icon >> 1);
                        graphics.setClip(iconX, y + barH, icon, icon);
                        graphics.drawImage(images[29], iconX, y + barH - icon * frame, 0);
                    } else {
                        graphics.setClip(x, y, barW, barH);
                        graphics.setColor(0);
                        for (int ly = y + 2; ly < y + barH - 2; ly += 2) {
                            graphics.drawLine(x + 1, ly, x + barW, ly);
                        }
                    }
                    x += imageW[29] < barW ? barW : imageW[29];
                }
            }

            // Duel tutorial: while tips remain and a portrait bar has drained to 1 or less, both
            // players are refilled and, with a human first player, a dialog explains it.
            if (this.mode == 2) {
                boolean any = false;
                if (colourTips != null) {
                    for (int k = 0; k < 6 && !any; k++) {
                        if (colourTips[k] != null) {
                            any = true;
                        }
                    }
                }
                if (any && (barLevels[13] <= 1 || barLevels[12] <= 1)) {
                    for (int p = 0; p < 2; p++) {
                        for (int s = 0; s <= 2; s++) {
                            players[p].setStat(s, players[p].getStat(s + 19));
                        }
                    }
                    if (!players[0].computer) {
                        canvas.showDialog(-17, roundTitles[6], tutorialTexts[barLevels[12] <= 1 ? 7 : 8] + " " + tutorialTexts[9],
                                false);
                    }
                }
            }

            // frame around the playing field
            graphics.setClip(0, 0, screenW, screenH);
            graphics.setColor(0);
            graphics.drawRect(0, headerHeight, screenW - 1, screenH - headerHeight - 1);
            graphics.setColor(10983680);
            graphics.drawRect(1, headerHeight + 1, screenW - 3, screenH - headerHeight - 3);
            graphics.setColor(0);
            graphics.drawRect(2, headerHeight + 2, screenW - 5, screenH - headerHeight - 5);
            int cornerY = screenH - imageH[25];
            int cornerX = screenW - imageW[25];
            graphics.setClip(0, headerHeight, imageW[25], imageH[25]);
            graphics.drawImage(images[25], 0, headerHeight, 0);
            graphics.setClip(cornerX, headerHeight, imageW[25], imageH[25]);
            graphics.drawImage(images[25], cornerX - imageW[25], headerHeight, 0);
            graphics.setClip(0, cornerY, imageW[25], imageH[25]);
            graphics.drawImage(images[25], 0, cornerY - imageH[25], 0);
            graphics.setClip(cornerX, cornerY, imageW[25], imageH[25]);
            graphics.drawImage(images[25], cornerX - imageW[25], cornerY - imageH[25], 0);
            graphics.setClip((screenW >> 1) - imageW[18], headerHeight, imageW[18], imageH[18]);
            graphics.drawImage(images[18], (screenW >> 1) - imageW[18], headerHeight, 0);
            graphics.setClip(screenW >> 1, headerHeight, imageW[18], imageH[18]);
            graphics.drawImage(images[18], screenW >> 1, headerHeight - 3 * imageH[18], 0);
            graphics.setClip((screenW >> 1) - imageW[18], screenH - imageH[18], imageW[18], imageH[18]);
            graphics.drawImage(images[18], (screenW >> 1) - imageW[18], screenH - (imageH[18] << 1), 0);
            graphics.setClip(screenW >> 1, screenH - imageH[18], imageW[18], imageH[18]);
            graphics.drawImage(images[18], screenW >> 1, screenH - imageH[18] * 3, 0);
            int midY = headerHeight + screenH >> 1;
            int rightX = screenW - imageW[17];
            graphics.setClip(0, midY, imageW[17], imageH[17]);
            graphics.drawImage(images[17], -(imageW[17] << 1), midY, 0);
            graphics.setClip(rightX, midY, imageW[17], imageH[17]);
            graphics.drawImage(images[17], rightX, midY, 0);
            graphics.setClip(0, midY - imageH[17], imageW[17], imageH[17]);
            graphics.drawImage(images[17], -(imageW[17] * 3), midY - imageH[17], 0);
            graphics.setClip(rightX, midY - imageH[17], imageW[17], imageH[17]);
            graphics.drawImage(images[17], rightX - imageW[17], midY - imageH[17], 0);

            // The board layer is drawn only on the board screen: sparkles, fading trail, shadow
            // cells, state animation, pattern, cursor, lightning, hint, strike and popups, in that
            // order.
            if (canvas.screenId == GameState.BOARD) {
                graphics.setClip(0, 0, screenW, screenH);
                for (int k = 0; k < sparkles.length; k += 4) {
                    if (sparkles[k] >= 1) {
                        drawSparkle(graphics, sparkles[k + 1] + shakeX, sparkles[k + 2], sparkles[k + 3], cellW);
                    }
                }
                // fading cursor trail
                int k = 0;
                while (k < markerCount) {
                    int mx = markers[k] * (cellW + 1) + 1 + 1 + boardX + shakeX;
                    int my = markers[k + 1] * (cellH + 1) + 1 + 1 + boardY;
                    graphics.setColor((markers[k + 2] & 0xff) * ((markers[k + 2] & 0x100) == 0 ? 256 : 1));
                    graphics.fillRect(mx - 1, my - 1, cellW + 2, cellW + 2);
                    markers[k + 2] -= 15;
                    if ((markers[k + 2] & 0xff) > 15) {
                        k += 3;
                        continue;
                    }
                    markers[k] = markers[markerCount - 3];
                    markers[k + 1] = markers[markerCount - 2];
                    markers[k + 2] = markers[markerCount - 1];
                    markerCount -= 3;
                }
                for (int x = 0; x < 8; x++) {
                    for (int y = 0; y < 8; y++) {
                        drawCell(graphics, shadowGrid[x][y], x * (cellW + 1), y * (cellH + 1), true);
                    }
                }
                drawStateAnimation(graphics);
                if (roundKind == 4 && clockRunning && (blinkBudget <= 0 || !blinkOn)) {
                    Image image = images[1];
                    int imgW = image.getWidth();
                    int imgH = image.getHeight() / 3;
                    int px = 0;
                    int py = 0;
                    for (int n = 0; n < patternCells.length; n++) {
                        if (patternCells[n] > 0) {
                            int ix = 1 + (patternX + px) * (cellW + 1) + 1 + boardX + (cellW - imgW >> 1) + shakeX;
                            int iy = 1 + (patternY + py) * (cellH + 1) + 1 + boardY + (cellH - imgH >> 1);
                            graphics.setClip(ix, iy, imgW, imgH);
                            graphics.drawImage(image, ix, iy - image.getHeight() + imgH, 0);
                        }
                        px++;
                        if (px >= blockWidth) {
                            px = 0;
                            py++;
                        }
                    }
                }
                if (boardReady && gameState != 1 && !striking) {
                    int cw = imageW[1];
                    int ch = imageH[1] / 3;
                    int sx = cellW + 1;
                    int sy = cellH + 1;
                    int cx = boardX + cursorX * sx + (sx - cw >> 1) + 1 + 1 + shakeX;
                    int cy = cursorY * sy + boardY + (sy - ch >> 1) + 1 + 1;
                    graphics.setClip(cx, cy, cw, ch);
                    graphics.drawImage(images[1], cx, cy - (selX >= 0 && selY >= 0 ? ch : 0), 0);
                }
                if (roundKind == 7) {
                    for (int p = 0; p < 2; p++) {
                        if ((highlightFlags[p + 6] & 0x100) != 0) {
                            int other = p + 1 & 1;
                            drawLightning(graphics, spriteX[other] + (imageW[other + 27] >> 1) + 1, headerHeight >> 1,
                                    spriteX[p] + (imageW[p + 27] >> 1) + 1, headerHeight >> 1, false, 2);
                            if ((tickCount & 0x1f) == 0) {
                                canvas.playSound(7);
                            }
                        }
                    }
                }
                if (hintPending) {
                    int cw = imageW[1];
                    int ch = imageH[1] / 3;
                    int sx = imageW[3] + 1;
                    int sy = imageW[3] + 1;
                    int hx = boardX + hintX * sx + (sx - cw >> 1) + 1 + 1 + shakeX;
                    int hy = hintY * sy + boardY + (sy - ch >> 1) + 1 + 1;
                    graphics.setClip(hx, hy, cw, ch);
                    graphics.drawImage(images[1], hx, hy - ((tickCount & 7) < 4 ? ch : 0), 0);
                }
                if (striking && boardState != 85) {
                    graphics.setColor(16777215);
                    int ox = boardX + 1;
                    int oy = boardY + 1;
                    for (int n = 0; n < 4; n++) {
                        drawLightning(graphics, ox + (n != 1 && n != 2 ? 0 : halfBoardWidth << 1),
                                oy + (n < 2 ? 0 : halfBoardWidth << 1),
                                ox + halfBoardWidth + strikeOffset * (n != 1 && n != 2 ? -1 : 1),
                                oy + halfBoardWidth + strikeOffset * (n < 2 ? -1 : 1), true, 4);
                    }
                    int cx = ox + halfBoardWidth;
                    int cy = oy + halfBoardWidth;
                    for (int n = 0; n < 4; n++) {
                        drawLightning(graphics, cx + strikeOffset * (n == 1 ? 1 : -1),
                                cy + strikeOffset * (n == 3 ? 1 : -1), cx + strikeOffset * (n != 0 ? 1 : -1),
                                cy + strikeOffset * (n != 2 ? 1 : -1), true, 4);
                    }
                }
                for (int n = 0; n < popupData.length; n += 4) {
                    if (popupTexts[n >> 2] != null && popupData[n] > 0) {
                        int tw = canvas.measureText(popupTexts[n >> 2], 0, false);
                        canvas.drawText(graphics, popupTexts[n >> 2], popupData[n + 1] - (tw >> 1) + popupData[n + 3],
                                popupData[n + 2] - popupData[n], 0, 8, 0, 0);
                    }
                }
            }
            if (canvas.selectedCommand != -1) {
                canvas.paintDialog(graphics);
                if (effectValues != null) {
                    int w = imageW[32];
                    int h = imageH[32];
                    int count = 0;
                    for (int k = 0; k < 8; k += 2) {
                        if (effectValues[k] != effectValues[k + 1]) {
                            count++;
                        }
                    }
                    int y = canvas.dialogBox.getExtent(true) + canvas.dialogBox.getExtent(false) + 2;
                    int x = screenW - w * count >> 1;
                    int barW = imageW[19];
                    int barX = x - (barW - w >> 1);
                    for (int k = 0; k < 8; k += 2) {
                        if (effectValues[k] != effectValues[k + 1]) {
                            if (k != 6) {
                                graphics.setClip(x, y, w, h);
                                graphics.drawImage(images[32], x, y, 0);
                            } else {
                                graphics.setClip(barX, y, barW + 1, 6);
                                graphics.setColor(0);
                                graphics.fillRect(barX, y, barW + 1, 6);
                            }
                            int from = effectValues[k];
                            int diff = effectValues[k + 1] - effectValues[k];
                            int dir = diff / Math.abs(diff);
                            int low = dir < 0 ? effectValues[k + 1] : effectValues[k];
                            int high = dir < 0 ? effectValues[k] : effectValues[k + 1];
                            int level = from + dir * (tickCount % (high - low));
                            if (k != 6) {
                                graphics.setClip(x, y, (w + 1) * level / 100, h);
                                graphics.drawImage(images[32], x, y - (1 + (k >> 1)) * h, 0);
                            } else {
                                graphics.setColor(14614528);
                                graphics.fillRect(barX + 1, y + 1, (barW - 2) * level / 100, 4);
                                graphics.setColor(16711680);
                                graphics.fillRect(barX + 1, y + 2, (barW - 2) * level / 100, 2);
                            }
                            x += w;
                        }
                    }
                }
            }
            return;
        }

        // result screen
        int boxH = imageH[0];
        int portrait = endReason == 1 ? 27 : 28;
        int need;
        if ((need = canvas.dialogBox.getExtent(false) + (roundKind != 7 ? 2 : imageH[portrait] + 6)) > boxH) {
            boxH = need;
        }
        int boxY = screenH - boxH - canvas.bottomMargin >> 1;
        graphics.setColor(1118220);
        graphics.fillRect(0, 0, screenW, screenH);
        BattleScreen.tileImage(graphics, 0, boxY, screenW, boxH, images[14]);
        int shake = 0;
        if (shakeParams != null) {
            shakeParams[0] += shakeParams[1];
            if ((shake = shakeParams[0]) > shakeParams[2] && shakeParams[1] > 0) {
                shakeParams[1] = -(shakeParams[1] - 1);
            }
            if (shake < -shakeParams[2] && shakeParams[1] < 0) {
                shakeParams[1] = -(shakeParams[1] + 1);
            }
            if (shakeParams[0] == 0 && Math.abs(shakeParams[1]) == 1) {
                shakeParams = null;
            }
        }
        graphics.drawImage(images[0], shake + (screenW - imageW[0] >> 1), boxY + (boxH - imageH[0] >> 1), 0);
        int cornerY = boxY + boxH - imageH[15];
        graphics.setClip(0, cornerY, imageW[15], imageH[15]);
        graphics.drawImage(images[15], 0, (screenH + imageH[0] >> 1) - imageH[15], 0);
        graphics.setClip(screenW - imageW[15], cornerY, imageW[15], imageH[15]);
        graphics.drawImage(images[15], screenW - (imageW[15] << 1), cornerY, 0);
        canvas.drawFrame(graphics, screenH >> 1, boxY, boxY + boxH);
        switch (roundKind) {
            case 5:
                // collected pieces circling and flying away
                for (int k = 0; k < 12; k++) {
                    if (pieceCounts[k % 6] > 0) {
                        int radius;
                        if ((radius = orbitStep[k]) > imageW[0] << 1) {
                            radius = imageW[0] << 1;
                        }
                        int gx = (screenW >> 1) + (BattleScreen.sin(orbitStep[k] + k * 30) * radius >> 10) - (cellW >> 1);
                        int gy = boxY + (boxH >> 1) + (BattleScreen.sin(orbitStep[k] + k * 30 - 90) * radius >> 10)
                                - (cellW >> 1) - riseOffset[k];
                        if (!flyingAway) {
                            orbitStep[k] += 6;
                        }
                        graphics.setClip(gx, gy, cellW, cellW);
                        graphics.drawImage(images[3], gx, gy - k % 6 * cellW, 0);
                    }
                }
                if (shakeParams != null && Math.abs(shakeParams[1]) > 6) {
                    break;
                }
                if ((resultTicks++ & 0xf) == 0) {
                    canvas.dialogBox.shownLines++;
                }
                if (canvas.dialogBox.atEnd) {
                    flyingAway = true;
                    boolean visible = false;
                    for (int k = 0; k < 12; k++) {
                        if (pieceCounts[k % 6] > 0) {
                            riseOffset[k] += 1 + canvas.randomInt(3) + (riseOffset[k] >> 2);
                            int radius;
                            if ((radius = orbitStep[k]) > imageW[0] << 1) {
                                radius = imageW[0] << 1;
                            }
                            visible |= boxY + (boxH >> 1) + (BattleScreen.sin(orbitStep[k] + k * 30 - 90) * radius >> 10)
                                    - (cellW >> 1) - riseOffset[k] > -(cellW << 5);
                        }
                    }
                    if (!visible) {
                        resultTicks = -1;
                        flyingAway = false;
                        riseOffset = null;
                        orbitStep = null;
                        shakeParams = null;
                    }
                }
                break;
            case 7: {
                int px = screenW - imageW[portrait] - 4 >> 1;
                int py = canvas.dialogBox.getExtent(true) - imageH[portrait] - 4;
                graphics.setClip(px, py, imageW[portrait] + 4, imageH[portrait] + 4);
                graphics.drawImage(images[portrait - 8], px + 2, py + 2, 0);
                if (images[portrait] == null) {
                    canvas.creaturePortraits.draw(graphics, players[portrait - 27].type - 6, px + 2, py + 2, 0);
                    graphics.setClip(0, 0, screenW, screenH);
                } else {
                    graphics.drawImage(images[portrait], px + 2, py + 2, 0);
                }
                graphics.setColor(0);
                graphics.drawRect(px + 1, py + 1, imageW[portrait] + 2 - 1, imageH[portrait] + 2 - 1);
                graphics.setColor(7366656);
                graphics.drawRect(px, py, imageW[portrait] + 3, imageH[portrait] + 3);
            }
            // falls through
            default:
                resultTicks++;
                break;
        }
        canvas.dialogBox.paint(graphics);
    }

    public static void drawSparkle(Graphics graphics, int x, int y, int age, int size) {
        int radius;
        if ((radius = (size << 1) - (age >> 2)) < 0) {
            return;
        }
        if (radius < size) {
            return;
        }
        for (int k = 0; k < 6; k++) {
            int len = radius - (BattleScreen.sin(k * 30 % 360) >> 5);
            int angle = (age << 3) * (1 + BattleScreen.sin(k * 15 % 360)) >> 8;
            Sprite.fillTriangle(graphics, x, y, x + (len * BattleScreen.sin((angle + k * 90) % 360) >> 8),
                    y + (len * BattleScreen.sin((angle + (k + 1) * 90) % 360) >> 8),
                    x + (len * BattleScreen.sin((angle + k * 90 + 20) % 360) >> 8),
                    y + (len * BattleScreen.sin((angle + (k + 1) * 90 + 20) % 360) >> 8), 50331647, -1);
        }
    }

    private void drawCell(Graphics graphics, Cell cell, int x, int y, boolean showCursor) {
        int row = y / (cellH + 1);
        int col = x / (cellW + 1);
        int px = x + (boardX + 1 + 1);
        int py = y + (boardY + 1 + 1);
        if (col == cursorX && row == cursorY && boardReady && gameState != 1 && showCursor && !striking) {
            graphics.setColor(activePlayer != null && activePlayer.computer ? 239 : 61184);
            graphics.setClip(0, 0, screenW, screenH);
            graphics.fillRect(px - 1, py - 1, cellW + 2, cellH + 2);
        }
        int kind;
        if ((kind = cell.value) == -1) {
            return;
        }
        // blink the tutorial row
        if (mode == 2 && PlayerState.openingStep <= 7 && turnTicksLeft <= 880 && turnTicksLeft >= 860) {
            if (col < 4 && row == PlayerState.openingStep && row > 0 && (tickCount & 3) < 2) {
                return;
            }
        }
        if ((kind & 0xfff8) == 8) {
            if ((tickCount & 3) < 2) {
                return;
            }
            kind &= 7;
        } else if ((kind & 0xfff8) != 0) {
            kind &= 0xfff8;
        }
        int left = px;
        int top = py;
        int right = px + cellW - 1;
        int bottom = py + cellH - 1;
        if (left < boardX + 1) {
            left = boardX + 1;
        }
        if (top < boardY + 1) {
            top = boardY + 1;
        }
        if (right > boardX + boardPxW - 1) {
            right = boardX + boardPxW - 1;
        }
        if (bottom > boardY + boardPxH - 1) {
            bottom = boardY + boardPxH - 1;
        }
        int drawX = px + shakeX;
        if (right - left < 1) {
            return;
        }
        if (bottom - top < 1) {
            return;
        }
        graphics.setClip(left + shakeX, top, right - left + 1, bottom - top + 1);
        int frame = 0;
        Image image;
        if (kind < 6) {
            image = images[3];
            frame = kind;
        } else {
            image = images[4];
            switch (kind) {
                case 64:
                    frame = 6;
                    break;
                case 72:
                    frame = 2;
                    break;
                case 80:
                    frame = 3;
                    break;
                case 88:
                    frame = 1;
                    break;
                case 96:
                    frame = 0;
                    break;
                case 104:
                    frame = 5;
                    break;
                case 112:
                    frame = 4;
                    break;
                default:
                    image = null;
                    break;
            }
        }
        if (image != null) {
            if (image == images[3] && pieceImageMap != null && pieceImageMap[frame] != -1) {
                frame = pieceImageMap[frame];
                image = images[30];
            }
            graphics.drawImage(image, drawX, py - frame * cellH, 0);
        }
    }

    private void drawPiece(Graphics graphics, int value, int x, int y, int inset) {
        if (value == -1) {
            return;
        }
        if ((value & 0xfff8) == 8) {
            value &= 7;
            if ((tickCount & 3) < 2) {
                return;
            }
        } else if ((value & 0xfff8) != 0) {
            value &= 0xfff8;
        }
        int px = x + (boardX + 1 + 1);
        int py = y + (boardY + 1 + 1);
        int left = px + inset;
        int top = py + inset;
        int right = px + cellW - inset - 1;
        int bottom = py + cellH - inset - 1;
        int drawX = px + shakeX;
        if (left < boardX + 1) {
            left = boardX + 1;
        }
        if (top < boardY + 1) {
            top = boardY + 1;
        }
        if (right > boardX + boardPxW - 1) {
            right = boardX + boardPxW - 1;
        }
        if (bottom > boardY + boardPxH - 1) {
            bottom = boardY + boardPxH - 1;
        }
        if (right - left >= 1 && bottom - top >= 1) {
            graphics.setClip(left + shakeX, top, right - left + 1, bottom - top + 1);
            int frame = 0;
            Image image;
            if (value < 6) {
                image = images[3];
                frame = value;
            } else {
                image = images[4];
                switch (value) {
                    case 64:
                        frame = 6;
                        break;
                    case 72:
                        frame = 2;
                        break;
                    case 80:
                        frame = 3;
                        break;
                    case 88:
                        frame = 1;
                        break;
                    case 96:
                        frame = 0;
                        break;
                    case 104:
                        frame = 5;
                        break;
                    case 112:
                        frame = 4;
                        break;
                    default:
                        image = null;
                        break;
                }
            }
            if (image != null) {
                if (image == images[3] && pieceImageMap != null && pieceImageMap[frame] != -1) {
                    frame = pieceImageMap[frame];
                    image = images[30];
                }
                graphics.drawImage(image, drawX, py - frame * cellH, 0);
            }
        }
    }

    private void markEffect(int x, int y, int value) {
        if (x < 0 || y < 0 || x >= 8 || y >= 8) {
            return;
        }
        if ((value & 8) != 8 && (value & 0x40) != 64 && (value & 0x48) != 72 && (value & 0x50) != 80
                && (value & 0x58) != 88 && (value & 0x60) != 96 && (value & 0x68) != 104 && (value & 0x70) != 112) {
            return;
        }
        for (int k = 0; k < sparkles.length; k += 4) {
            if (sparkles[k] < 1) {
                sparkles[k] = 1;
                sparkles[k + 1] = x * (cellW + 1) + 1 + 1 + boardX + (cellW >> 1);
                sparkles[k + 2] = y * (cellH + 1) + boardY + 1 + 1 + (cellW >> 1);
                sparkles[k + 3] = 0;
                return;
            }
        }
    }

    private void showPopupText(int x, int y, String text, int dir) {
        if (text == null) {
            return;
        }
        for (int k = 0; k < popupData.length; k += 4) {
            if (popupTexts[k >> 2] == null) {
                popupData[k] = 1;
                popupData[k + 1] = x;
                popupData[k + 2] = y;
                popupData[k + 3] = dir;
                popupTexts[k >> 2] = text;
                int lowestOffset = 1;
                boolean colliding = false;
                for (int m = 0; m < popupData.length; m += 4) {
                    if (m != k && popupTexts[m >> 2] != null && popupData[m] < 2 && Math.abs(popupData[m + 1] - x) <= 20
                            && Math.abs(popupData[m + 2] - y) <= 10) {
                        colliding = true;
                        if (popupData[m] < lowestOffset) {
                            lowestOffset = popupData[m];
                        }
                    }
                }
                if (!colliding) {
                    return;
                }
                if (lowestOffset >= 0) {
                    lowestOffset = 0;
                }
                // stack below the popups already at this spot
                popupData[k] = lowestOffset - canvas.smallLineHeight - 1;
                return;
            }
        }
    }
}
