import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game itself: the screens shown on the engine's canvas.
public final class BattleScreen extends GameScreen {

	/** Screen ids (gameKind): the main menu and the board. */
	private static final int MENU = 1, BOARD = 11;

	/** Text entries of the main menu's entries and title. */
	private static final int TEXT_SCORE = 4, TEXT_COLLECT = 5, TEXT_CLEAR = 6, TEXT_BONUS = 7, TEXT_TIME_ATTACK = 8,
			TEXT_ENDLESS = 9, TEXT_TUTORIAL_PUZZLE = 10, TEXT_TUTORIAL_TIME = 11, TEXT_EXIT = 14, TEXT_MAIN_MENU = 39;

	/** Soft-key labels. */
	private static final int TEXT_MENU = 16, TEXT_SELECT = 37, TEXT_QUIT = 109;

	/** Pictures of the board, loaded as PIC0 to PIC32. */
	private static final int PICTURES = 33;

	public static BattleScreen instance;

	public boolean started;

	public boolean exitRequested;

	private start midlet;

	/** The message box that onSelect lays out and paintDialog draws. */
	public TextScroller dialogBox;

	private String dialogTitle;

	/** Portraits of the creatures and of the heroes and troops. */
	public Sprite enemyFont, friendFont;

	/** Portrait of each duel side, -1 for the picture. */
	public int[] selectedIndexes = {-1, -1};

	/** The round plays no random event at its start. */
	public boolean hasSelection;

	/** The round may not be left with the back key. */
	public boolean hasFocus;

	/** Height of the soft-key bar at the bottom. */
	public int bottomMargin;

	/** Bounds of the map regions, filled by Sprite.computeBounds. */
	public int[] xPositions = new int[42], yPositions = new int[42], menuSpacing = new int[42], barValues = new int[42];

	/** Soft-key labels as text entries, -1 for none. */
	private int leftLabel = -1, rightLabel = -1, middleLabel = -1;

	private boolean labelsHighlighted;

	/** Text entries of the main menu's entries. */
	private int[] menuEntries;

	public BattleScreen() {
		instance = this;
		loadFonts();
		loadStrings(true);
		tabImage = loadImage("TAB");
		cornerImage = loadImage("CORNER");
		edgeHorizontal = loadImage("EDGEH");
		edgeVertical = loadImage("EDGEV");
		dialogBox = new TextScroller(this);
		bottomMargin = smallLineHeight + 4;
		selectedCommand = -1;
		diceEnabled = true;
		showMenu(0);
	}

	public final void setMidlet(start midlet) {
		this.midlet = midlet;
	}

	/** Shows the game; on its first start (firstStart) the frame loop begins. */
	public final void setPaused(boolean firstStart) {
		Display.getDisplay(midlet).setCurrent(this);
		if (firstStart) {
			started = true;
			loop = new Thread(this);
			loop.start();
		}
	}

	/** Sine of degrees (any sign), scaled by 256. */
	public static int sin(int degrees) {
		return (int) (Math.sin(Math.toRadians(degrees)) * 256);
	}

	/** Sets the soft-key labels (text entries, -1 for none). */
	public final void showMessage(int left, int right, int middle, boolean highlighted) {
		leftLabel = left;
		rightLabel = right;
		middleLabel = middle;
		labelsHighlighted = highlighted;
	}

	/** Shows a message with its title; command is the id of what it answers. */
	public final void onSelect(int command, String title, String body, boolean wide) {
		selectedCommand = command;
		dialogTitle = title;
		int margin = wide ? 4 : 10;
		int top = margin + (title != null ? bigLineHeight + 6 : 4);
		dialogBox.configure(body, margin, top, x - (margin << 1), y - bottomMargin - top - margin, 8, 0, 1, 0);
	}

	/** Closes the message shown. */
	protected final void onCancel() {
		selectedCommand = -1;
	}

	/** Draws the message box of onSelect. */
	public final void paintDialog(Graphics g) {
		int textTop = dialogBox.getExtent(true);
		int boxTop = textTop - (dialogTitle != null ? bigLineHeight + 6 : 6);
		int boxBottom = textTop + dialogBox.getExtent(false) + 6;
		g.setClip(0, 0, x, y);
		Sprite.drawGradient(g, 0, boxTop, x, boxBottom - boxTop, 1387287, 2180132, true);
		drawFrame(g, -10000, boxTop, boxBottom);
		if (dialogTitle != null) {
			drawCentered(g, dialogTitle, boxTop + 3);
		}
		dialogBox.paint(g);
	}

	/** Gives side the amount (gold, or experience for kind 99999) of a fallen group. */
	public final void addPopup(int side, int amount, int kind, int count, int hist) {
	}

	/** Ends the pay-out of addPopup. */
	public final void settle() {
	}

	/** Updates what shows the defeated creature kinds of stats[12]. */
	public final void refreshBars() {
	}

	protected final void updateKind() {
	}

	private void showMenu(int entry) {
		gameKind = MENU;
		menuEntries = new int[] {TEXT_SCORE, TEXT_COLLECT, TEXT_CLEAR, TEXT_BONUS, TEXT_TIME_ATTACK, TEXT_ENDLESS,
				TEXT_TUTORIAL_PUZZLE, TEXT_TUTORIAL_TIME, TEXT_EXIT};
		String[] texts = new String[menuEntries.length];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = getString(menuEntries[i]);
		}
		flags = 4;
		initList(8, (y - bigLineHeight) >> 1, x - 16, bigLineHeight + 4, texts, 0, 0, 0, 0, 0, entry, 0);
		showMessage(TEXT_SELECT, -1, -1, false);
	}

	/** Opens the board for the round of a main-menu entry. */
	private void startRound(int entry) {
		surface = new GameScreen2(this);
		selectedIndexes[0] = -1;
		selectedIndexes[1] = -1;
		Image[] pictures = new Image[PICTURES];
		for (int i = 0; i < PICTURES; i++) {
			pictures[i] = loadImage("PIC" + i);
		}
		surface.loadImages(x, y, pictures);
		switch (entry) {
			case TEXT_SCORE:
				surface.startLevel(120, 6);
				break;
			case TEXT_COLLECT:
				surface.startTargetLevel(new int[] {15, 15, 15, 0, 0, 0});
				break;
			case TEXT_CLEAR:
				surface.startGoalLevel(new int[] {1, 0, 0, 1, 0, 0});
				break;
			case TEXT_BONUS:
				surface.startBonusRound(0, 0, 0);
				break;
			case TEXT_TIME_ATTACK:
				surface.startTimeAttack(0, 0, 48);
				break;
			case TEXT_ENDLESS:
				surface.startEndless(0, new int[] {20, 20, 20, 20, 20, 20}, 8);
				break;
			case TEXT_TUTORIAL_PUZZLE:
				surface.startPuzzle(0);
				break;
			case TEXT_TUTORIAL_TIME:
				surface.startChallenge(0, 0, 0);
				break;
		}
		surface.layoutScreen();
		gameKind = BOARD;
	}

	/** Runs a frame of the board; the soft keys act as their labels say. */
	private void updateBoard() {
		boolean leftBack = leftLabel == TEXT_QUIT;
		if (softRightPressed && rightLabel == TEXT_MENU && selectedCommand == -1) {
			endRound();
			return;
		}
		surface.update(leftPressed, rightPressed, upPressed, downPressed, firePressed || softLeftPressed && !leftBack,
				softRightPressed || softLeftPressed && leftBack);
		if (surface.gameState == 1 || surface.gameState == 2) {
			endRound();
		}
	}

	private void endRound() {
		surface.release();
		surface = null;
		selectedCommand = -1;
		showMenu(scrollIndex);
	}

	protected final void updateFrame() {
		if (exitRequested) {
			loop = null;
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
			return;
		}
		switch (gameKind) {
			case MENU:
				updateScroll();
				if (firePressed || softLeftPressed) {
					int entry = menuEntries[scrollIndex];
					if (entry == TEXT_EXIT) {
						exitRequested = true;
					} else {
						startRound(entry);
					}
				}
				break;
			case BOARD:
				updateBoard();
				break;
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, x, y);
		g.setColor(0);
		g.fillRect(0, 0, x, y);
		switch (gameKind) {
			case MENU:
				int middle = y - bottomMargin >> 1;
				Sprite.drawGradient(g, 0, 0, x, y - bottomMargin, 1387287, 2180132, true);
				drawFrame(g, middle, top - 6, top + height + 6);
				drawCentered(g, getString(TEXT_MAIN_MENU), 12);
				drawList(g);
				break;
			case BOARD:
				surface.paint(g);
				break;
		}
		if (selectedCommand != -1 && gameKind != BOARD) {
			paintDialog(g);
		}
		paintSoftKeys(g);
	}

	/** Draws text in the big font, centred across the screen. */
	private void drawCentered(Graphics g, String text, int top) {
		drawText(g, text, x - measureText(text, -1, true) >> 1, top, -1, 0, 0, 0);
	}

	private void paintSoftKeys(Graphics g) {
		int font = labelsHighlighted ? 12 : 8;
		int labelY = y - smallLineHeight - 2;
		g.setClip(0, 0, x, y);
		g.setColor(0);
		g.fillRect(0, y - bottomMargin, x, bottomMargin);
		if (leftLabel != -1) {
			drawText(g, getString(leftLabel), 2, labelY, 0, font, 0, 0);
		}
		if (middleLabel != -1) {
			drawText(g, getString(middleLabel), x - measureText(getString(middleLabel), 0, false) >> 1, labelY, 0, font, 0, 0);
		}
		if (rightLabel != -1) {
			drawText(g, getString(rightLabel), x - 2 - measureText(getString(rightLabel), 0, false), labelY, 0, font, 0, 0);
		}
	}
}
