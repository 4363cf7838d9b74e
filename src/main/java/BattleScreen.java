import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game itself: the screens shown on the engine's canvas.
public final class BattleScreen extends GameScreen {

	/** Screen ids (gameKind): the main menu, the board and the choice of a fighter. */
	private static final int MENU = 1, BOARD = 11, FIGHTER = 42;

	/** Text entries of the main menu's entries and title. */
	private static final int TEXT_SCORE = 4, TEXT_COLLECT = 5, TEXT_CLEAR = 6, TEXT_BONUS = 7, TEXT_TIME_ATTACK = 8,
			TEXT_ENDLESS = 9, TEXT_TUTORIAL_PUZZLE = 10, TEXT_TUTORIAL_TIME = 11, TEXT_EXIT = 14, TEXT_MAIN_MENU = 39,
			TEXT_BATTLE = 2, TEXT_TUTORIAL_DUEL = 12;

	/** Titles of the fighter list and of a battle's end, and the names of gold and experience. */
	private static final int TEXT_CHOOSE = 44, TEXT_VICTORY = 93, TEXT_DEFEAT = 94, TEXT_GOLD = 133, TEXT_HEALTH = 132;

	/** gameMode of an army battle. */
	private static final int BATTLE = 34;

	/** Id of the messages that the screens of this class show. */
	private static final int MESSAGE = -100;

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

	/** Castle region of each side at the campaign's start. */
	private int[] startRegions;

	/** The main-menu entry last chosen. */
	private int menuIndex;

	/** Gold and experience won by each side in a battle. */
	private int[] goldWon = new int[4], experienceWon = new int[4], goldPending = new int[4];

	public BattleScreen() {
		instance = this;
		loadFonts();
		loadStrings(true);
		DataReader units = openReader("UNITS");
		attackTable = readTable(units);
		packedStats = readTable(units);
		packedWeights = readTable(units);
		kindCodes = toBytes(readTable(units));
		pieceValues = readTable(units);
		mixTable = toShorts(readTable(units));
		levels = toBytes(readTable(units));
		nameOffsets = toBytes(readTable(units));
		shortValues = toShorts(readTable(units));
		counterValues = toBytes(readTable(units));
		costs = toShorts(readTable(units));
		DataReader map = openReader("MAP");
		pairTable = toShorts(readTable(map));
		xCoords = toShorts(readTable(map));
		yCoords = toShorts(readTable(map));
		pieceTypes = toBytes(readTable(map));
		typeList = toBytes(readTable(map));
		startRegions = readTable(map);
		typeCodes = toBytes(readTable(map));
		perSideCounts = readTable(map);
		enemyFont = new Sprite(this);
		enemyFont.load("CREATURES", loadImage("CREATURES"));
		friendFont = new Sprite(this);
		friendFont.load("PORTRAITS", loadImage("PORTRAITS"));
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

	/** Gives side count times the amount of gold, or of experience for kind 99999, to be shown. */
	public final void addPopup(int side, int amount, int kind, int count, int hist) {
		if (kind == 99999) {
			experienceWon[side] += amount * count;
		} else {
			goldWon[side] += amount * count;
			goldPending[side] += amount * count;
		}
	}

	/** Pays the gold that addPopup gave into each side's treasury. */
	public final void settle() {
		for (int side = 0; side < goldPending.length; side++) {
			perSideCounts[side] += goldPending[side];
			goldPending[side] = 0;
		}
	}

	/** Stores the defeated creature kinds of stats[12]. */
	public final void refreshBars() {
		finishPack();
	}

	/** Shows the description of the fighter selected in the list. */
	protected final void updateKind() {
		if (gameKind == FIGHTER) {
			dialogBox.configure(describePiece(sideOptions[0].kinds[scrollIndex]), 6, top + height + 8, x - 12,
					y - bottomMargin - top - height - 12, 8, 0, 0, 0);
		}
	}

	/** The values of the next line of a table file: the table's name, then its numbers. */
	private static int[] readTable(DataReader data) {
		String line = data.readString();
		int count = 0;
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == ' ') {
				count++;
			}
		}
		int[] values = new int[count];
		int start = line.indexOf(' ') + 1;
		for (int i = 0; i < count; i++) {
			int end = line.indexOf(' ', start);
			values[i] = Integer.parseInt(line.substring(start, end < 0 ? line.length() : end));
			start = end + 1;
		}
		return values;
	}

	private static byte[] toBytes(int[] values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	private static short[] toShorts(int[] values) {
		short[] shorts = new short[values.length];
		for (int i = 0; i < values.length; i++) {
			shorts[i] = (short) values[i];
		}
		return shorts;
	}

	/** The name of a unit kind (its text up to the '*'). */
	private String unitName(int kind) {
		String text = getString(51 + kind);
		return text.substring(0, text.indexOf('*'));
	}

	/** A fighter's portrait: heroes from friendFont (100 + kind), the others from enemyFont (kind). */
	private static int portrait(int kind) {
		return kind < 6 ? 100 + kind : kind;
	}

	private void showMenu(int entry) {
		gameKind = MENU;
		menuIndex = entry;
		menuEntries = new int[] {TEXT_BATTLE, TEXT_SCORE, TEXT_COLLECT, TEXT_CLEAR, TEXT_BONUS, TEXT_TIME_ATTACK,
				TEXT_ENDLESS, TEXT_TUTORIAL_PUZZLE, TEXT_TUTORIAL_TIME, TEXT_TUTORIAL_DUEL, TEXT_EXIT};
		String[] texts = new String[menuEntries.length];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = getString(menuEntries[i]);
		}
		flags = 4;
		initList(8, (y - bigLineHeight) >> 1, x - 16, bigLineHeight + 4, texts, 0, 0, 0, 0, 0, entry, 0);
		showMessage(TEXT_SELECT, -1, -1, false);
	}

	/** Creates the board with its pictures; a side with a portrait (selectedIndexes) has no picture. */
	private void openBoard(int left, int right) {
		surface = new GameScreen2(this);
		selectedIndexes[0] = left;
		selectedIndexes[1] = right;
		Image[] pictures = new Image[PICTURES];
		for (int i = 0; i < PICTURES; i++) {
			pictures[i] = loadImage("PIC" + i);
		}
		for (int side = 0; side < 2; side++) {
			if (selectedIndexes[side] != -1) {
				pictures[27 + side] = null;
			}
		}
		surface.loadImages(x, y, pictures);
	}

	/** Opens the board for the round of a main-menu entry. */
	private void startRound(int entry) {
		gameMode = 0;
		if (entry == TEXT_BATTLE) {
			startBattle();
			return;
		}
		if (entry == TEXT_TUTORIAL_DUEL) {
			statsPerSide = new PlayerState[2];
			PlayerState[] players = {buildStats(0, 12, true, true), buildStats(12, 0, false, true)};
			openBoard(portrait(0), portrait(12));
			players[0].game = surface;
			players[1].game = surface;
			surface.startVersus(players);
			surface.layoutScreen();
			gameKind = BOARD;
			return;
		}
		openBoard(-1, -1);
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
		int endReason = surface.endReason;
		PlayerState[] players = surface.players;
		surface.release();
		surface = null;
		selectedCommand = -1;
		if (gameMode == BATTLE && (endReason == 1 || endReason == 2)) {
			endDuel(endReason == 1 ? 0 : 1, players);
		} else {
			showMenu(menuIndex);
		}
	}

	/** An army battle: the player's army (side 0) against the computer's (side 1). */
	private void startBattle() {
		gameMode = BATTLE;
		sideOptions = new UnitGroup[] {new UnitGroup(0, 1, 0), new UnitGroup(9, 1, 1)};
		sideOptions[0].addUnits(16, 2);
		sideOptions[0].addUnits(21, 2);
		sideOptions[1].addUnits(14, 3);
		sideOptions[1].addUnits(19, 2);
		statsPerSide = new PlayerState[2];
		flagsBySide = new boolean[] {false, true};
		choices = new byte[] {-1, -1};
		for (int side = 0; side < 2; side++) {
			goldWon[side] = 0;
			experienceWon[side] = 0;
		}
		chooseFighter();
	}

	/** Shows the list of the player's units to pick the next fighter from. */
	private void chooseFighter() {
		gameKind = FIGHTER;
		UnitGroup army = sideOptions[0];
		String[] names = new String[army.kinds.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = unitName(army.kinds[i]) + (army.counts[i] > 1 ? " x" + army.counts[i] : "");
		}
		flags = 4;
		initList(8, bigLineHeight + 12, x - 16, bigLineHeight + 4, names, 0, 0, 0, 0, 0, 0, 0);
		updateKind();
		showMessage(TEXT_SELECT, -1, -1, false);
	}

	/** The computer picks its fighter and the duel starts. */
	private void startDuel() {
		choices[1] = -1;
		resolveChoices();
		PlayerState[] players = {buildStats(choices[0], choices[1], true, false),
				buildStats(choices[1], choices[0], false, true)};
		openBoard(portrait(choices[0]), portrait(choices[1]));
		players[0].game = surface;
		players[1].game = surface;
		surface.startWithPlayers(players, false);
		surface.layoutScreen();
		gameKind = BOARD;
	}

	/** The loser's unit falls; the winner's goes on with what it has left, until an army is empty. */
	private void endDuel(int winner, PlayerState[] players) {
		int loser = 1 - winner;
		sideOptions[loser].removeUnit(choices[loser], sideOptions[winner]);
		statsPerSide[winner] = players[winner];
		statsPerSide[loser] = null;
		choices[loser] = -1;
		if (sideOptions[loser].total > 0) {
			if (loser == 0) {
				chooseFighter();
			} else {
				startDuel();
			}
			return;
		}
		showMenu(menuIndex);
		onSelect(MESSAGE, getString(winner == 0 ? TEXT_VICTORY : TEXT_DEFEAT), getString(TEXT_GOLD) + ": "
				+ goldWon[0] + "\\N" + getString(TEXT_HEALTH) + ": " + sideOptions[0].health + " ("
				+ (experienceWon[0] < 0 ? "" : "+") + experienceWon[0] + ")", false);
	}

	protected final void updateFrame() {
		if (exitRequested) {
			loop = null;
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
			return;
		}
		if (gameKind != BOARD && selectedCommand != -1) {
			dialogBox.update();
			if (firePressed || softLeftPressed || softRightPressed) {
				selectedCommand = -1;
			}
			return;
		}
		switch (gameKind) {
			case FIGHTER:
				updateScroll();
				dialogBox.update();
				if (firePressed || softLeftPressed) {
					choices[0] = sideOptions[0].kinds[scrollIndex];
					startDuel();
				}
				break;
			case MENU:
				updateScroll();
				if (firePressed || softLeftPressed) {
					menuIndex = scrollIndex;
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
			case FIGHTER:
				Sprite.drawGradient(g, 0, 0, x, y - bottomMargin, 1387287, 2180132, true);
				drawCentered(g, getString(TEXT_CHOOSE), 6);
				drawList(g);
				dialogBox.paint(g);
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
