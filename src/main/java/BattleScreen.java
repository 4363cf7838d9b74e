import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game itself: the screens shown on the engine's canvas.
public final class BattleScreen extends GameScreen {

	/** The puzzle round of each main-menu round entry (TEXT_SCORE to TEXT_ENDLESS), numbered as describeCommand does. */
	private static final int[] MENU_ROUNDS = {0, 2, 3, 4, 7, 8};

	/** The round of the event of each region type 0 to 10 (-1 for none), as describeCommand names them. */
	private static final int[] EVENT_ROUNDS = {3, -1, 6, 4, 7, 6, 7, 7, 7, 7, -1};

	/** Text entries of the main menu's entries and title. */
	private static final int TEXT_SCORE = 4, TEXT_COLLECT = 5, TEXT_CLEAR = 6, TEXT_BONUS = 7, TEXT_TIME_ATTACK = 8,
			TEXT_ENDLESS = 9, TEXT_TUTORIAL_PUZZLE = 10, TEXT_TUTORIAL_TIME = 11, TEXT_EXIT = 14, TEXT_MAIN_MENU = 39,
			TEXT_BATTLE = 2, TEXT_TUTORIAL_DUEL = 12, TEXT_CAMPAIGN = 0, TEXT_CONTINUE = 1, TEXT_OPTIONS = 13;

	/** The slot of stats that packState fills for region 0: never 0 once a campaign is saved. */
	private static final int SAVED = 39;

	/** Text entries of the options' values: sound off, music and effects (soundMode), random events on and off. */
	private static final int[][] OPTION_TEXTS = {{15, 17, 18}, {35, 36}};

	/** The options in stats[8] above usedFortunes: soundMode in bits 12 and 13, random events off in bit 14. */
	private static final int OPTION_SHIFT = 12, EVENTS_OFF = 4 << OPTION_SHIFT;

	/** Music slots: the menu, a round won, a round lost, the map and the board. */
	private static final int MUSIC_MENU = 0, MUSIC_WON = 1, MUSIC_LOST = 2, MUSIC_MAP = 3, MUSIC_BOARD = 4;

	/** Titles of the fighter list and of a battle's end, and the names of gold and experience. */
	private static final int TEXT_CHOOSE = 44, TEXT_VICTORY = 93, TEXT_DEFEAT = 94, TEXT_GOLD = 133, TEXT_HEALTH = 132,
			TEXT_RECRUIT = 45, TEXT_TURN = 152;

	/** Colours of the four sides on the map. */
	private static final int[] SIDE_COLOURS = {0x3070FF, 0xE02020, 0x20C020, 0xE0C000};

	/** Id of the messages that the screens of this class show. */
	private static final int MESSAGE = -100;

	/** Soft-key labels. */
	static final int TEXT_MENU = 16, TEXT_SELECT = 37, TEXT_BACK = 38, TEXT_QUIT = 109, TEXT_END_TURN = 153;

	/** Pictures of the board, loaded as PIC0 to PIC32. */
	private static final int PICTURES = 33;

	/**
	 * The last BattleScreen created.
	 */
	public static BattleScreen instance;

	public boolean started;

	/**
	 * Set by the exit entry; the next frame closes the midlet.
	 */
	public boolean exitRequested;

	private start midlet;

	/** The message box that showDialog lays out and paintDialog draws. */
	public TextScroller dialogBox;

	/**
	 * Null draws the message without a title line.
	 */
	private String dialogTitle;

	/** Portraits of the creatures and troops (kinds 6 on), and of the heroes. */
	public Sprite creaturePortraits, heroPortraits;

	/** Portrait of each duel side, -1 for the picture. */
	public int[] sidePortraits = {-1, -1};

	/** The round plays no random event at its start. */
	public boolean skipRandomEvent;

	/** The round may not be left with the back key. */
	public boolean backKeyLocked;

	/** Height of the soft-key bar at the bottom. */
	public int bottomMargin;

	/** Bounds of the map regions, filled by Sprite.computeBounds. */
	public int[] regionLeft = new int[42], regionTop = new int[42], regionRight = new int[42], regionBottom = new int[42];

	/** Soft-key labels as text entries, -1 for none. */
	private int leftLabel = -1, rightLabel = -1, middleLabel = -1;

	private boolean labelsHighlighted;

	/** Text entries of the main menu's entries. */
	private int[] menuEntries;

	/** The campaign's start: each side's castle region and gold, and the neutral groups (region, kind, count). */
	private int[] startRegions, startGold, neutralGroups;

	/** The map: its regions are frames 1 to 41. */
	private Sprite mapSprite;

	private int mapWidth, mapHeight;

	/** The map cursor's region, the region whose group was chosen (-1 for none) and where that group may go. */
	private int cursor, chosen = -1;

	private byte[] targets;

	/** The next region a computer side's turn looks at. */
	private int turnRegion;

	/** A battle on the map: the attacking group's region and the attacked one. */
	private int battleFrom, battleTo;

	/** The event whose round is played, -1 for none. */
	private int event = -1;

	/** The main-menu entry last chosen. */
	private int menuIndex;

	/** Gold and experience won by each side in a battle. */
	private int[] goldWon = new int[4], experienceWon = new int[4], goldPending = new int[4];

	public BattleScreen() {
		instance = this;
		loadFonts();
		loadStrings(true);
		// Each readTable call takes the next line, so these calls must stay in the order of the
		// lines in UNITS and MAP.
		DataReader units = openReader("UNITS");
		attackTable = readTable(units);
		packedStats = readTable(units);
		packedWeights = readTable(units);
		kindCodes = toBytes(readTable(units));
		troopPrices = readTable(units);
		matchupTable = toShorts(readTable(units));
		levels = toBytes(readTable(units));
		races = toBytes(readTable(units));
		heroWages = toShorts(readTable(units));
		heroCastles = toBytes(readTable(units));
		costs = toShorts(readTable(units));
		DataReader map = openReader("MAP");
		pairTable = toShorts(readTable(map));
		xCoords = toShorts(readTable(map));
		yCoords = toShorts(readTable(map));
		regionTypes = toBytes(readTable(map));
		lairTypes = toBytes(readTable(map));
		startRegions = readTable(map);
		sideHeroes = toBytes(readTable(map));
		startGold = readTable(map);
		neutralGroups = readTable(map);
		int[] mapSize = readTable(map);
		mapWidth = mapSize[0];
		mapHeight = mapSize[1];
		sideGold = new int[4];
		// A copy, so that spending gold leaves startGold as it was for the next campaign.
		System.arraycopy(startGold, 0, sideGold, 0, 4);
		mapSprite = new Sprite(this);
		mapSprite.load("MAPS", null);
		mapSprite.computeBounds();
		creaturePortraits = new Sprite(this);
		creaturePortraits.load("CREATURES", loadImage("CREATURES"));
		heroPortraits = new Sprite(this);
		heroPortraits.load("PORTRAITS", loadImage("PORTRAITS"));
		tabImage = loadImage("TAB");
		cornerImage = loadImage("CORNER");
		edgeHorizontal = loadImage("EDGEH");
		edgeVertical = loadImage("EDGEV");
		// the icons of the characters 245 to 251 (gem colours, stats, gold)
		overlayImage = loadImage("BS");
		dialogBox = new TextScroller(this);
		bottomMargin = smallLineHeight + 4;
		selectedCommand = -1;
		slots = new MidiPlayer[5];
		sounds = new WavPlayer[11];
		// Eleven sounds, the first five also getting a music slot M0 to M4; a missing sound file
		// leaves its entry null.
		for (int i = 0; i < sounds.length; i++) {
			if (i < slots.length) {
				slots[i] = new MidiPlayer(this, "M" + i + ".mid");
			}
			DataReader clip = openReader("S" + i + ".wav");
			if (clip != null) {
				byte[] bytes = new byte[clip.length];
				// Only the first clip.length bytes go to the player.
				System.arraycopy(clip.bytes, 0, bytes, 0, clip.length);
				sounds[i] = new WavPlayer(this, bytes);
			}
		}
		playingSlot = -1;
		// Options are read after the stats, and the menu is built last because it tests
		// stats[SAVED].
		soundMode = stats[8] >> OPTION_SHIFT & 3;
		eventsEnabled = (stats[8] & EVENTS_OFF) == 0;
		showMenu(0);
	}

	public final void setMidlet(start midlet) {
		this.midlet = midlet;
	}

	/** Shows the game; on its first start (firstStart) the frame loop begins. */
	public final void showGame(boolean firstStart) {
		Display.getDisplay(midlet).setCurrent(this);
		if (firstStart) {
			started = true;
			loop = new Thread(this);
			loop.start();
		}
	}

	/** The game is shown: the next frame plays its screen's music. */
	protected final void showNotify() {
		active = true;
	}

	/** The game is hidden (or the phone paused it): the next frame releases the music. */
	protected final void hideNotify() {
		active = false;
	}

	/** The music slot of the screen shown: the menu, the board or a round's result on it, else the map's. */
	private int musicSlot() {
		if (screenId == MENU || screenId == OPTIONS) {
			return MUSIC_MENU;
		}
		if (screenId != BOARD) {
			return MUSIC_MAP;
		}
		if (surface.boardState != 19) {
			return MUSIC_BOARD;
		}
		return surface.endReason == 1 || surface.endReason == 3 ? MUSIC_WON : MUSIC_LOST;
	}

	/** Sine of degrees (any sign), scaled by 256. */
	public static int sin(int degrees) {
		// The cast truncates toward zero: sin(90) is 256, sin(-90) is -256.
		return (int) (Math.sin(Math.toRadians(degrees)) * 256);
	}

	/** Sets the soft-key labels (text entries, -1 for none). */
	public final void setSoftKeys(int left, int right, int middle, boolean highlighted) {
		leftLabel = left;
		rightLabel = right;
		middleLabel = middle;
		labelsHighlighted = highlighted;
	}

	/** Shows a message with its title; command is the id of what it answers. */
	public final void showDialog(int command, String title, String body, boolean wide) {
		selectedCommand = command;
		dialogTitle = title;
		int margin = wide ? 4 : 10;
		// A title adds a line of the big font; 10 pixels of margin on a 176-wide screen leave 156
		// for the text.
		int top = margin + (title != null ? bigLineHeight + 6 : 4);
		dialogBox.configure(body, margin, top, screenWidth - (margin << 1), screenHeight - bottomMargin - top - margin, 8, 0, 1, 0);
	}

	/** Closes the message shown. */
	protected final void closeDialog() {
		selectedCommand = -1;
	}

	/** Draws the message box of showDialog. */
	public final void paintDialog(Graphics g) {
		int textTop = dialogBox.getExtent(true);
		// The box reaches above the text by the title's height, or 6 without one.
		int boxTop = textTop - (dialogTitle != null ? bigLineHeight + 6 : 6);
		int boxBottom = textTop + dialogBox.getExtent(false) + 6;
		g.setClip(0, 0, screenWidth, screenHeight);
		Sprite.drawGradient(g, 0, boxTop, screenWidth, boxBottom - boxTop, 1387287, 2180132, true);
		drawFrame(g, -10000, boxTop, boxBottom);
		if (dialogTitle != null) {
			drawCentered(g, dialogTitle, boxTop + 3);
		}
		dialogBox.paint(g);
	}

	/** Gives side count times the amount of gold, or of experience for kind 99999, to be shown. */
	public final void addWinnings(int side, int amount, int kind, int count, int hist) {
		if (kind == 99999) {
			experienceWon[side] += amount * count;
		} else {
			goldWon[side] += amount * count;
			// goldWon is what the result shows; goldPending is what settle still has to pay.
			goldPending[side] += amount * count;
		}
	}

	/** Pays the gold that addWinnings gave into each side's treasury. */
	public final void settle() {
		for (int side = 0; side < goldPending.length; side++) {
			// Zeroing after paying keeps a second settle from paying twice.
			sideGold[side] += goldPending[side];
			goldPending[side] = 0;
		}
	}

	/** Stores the defeated creature kinds of stats[12]. */
	public final void storeDefeatedKinds() {
		saveStats();
	}

	/** Shows the description of the unit kind selected in the fighter or recruit list. */
	protected final void selectionMoved() {
		if (screenId == FIGHTER || screenId == RECRUIT) {
			// updateScroll calls this before it wraps the index round
			int index = (listIndex + items.length) % items.length;
			dialogBox.configure(describePiece(screenId == FIGHTER ? battleArmies[0].kinds[index] : 14 + index), 6,
					top + height + 8, screenWidth - 12, screenHeight - bottomMargin - top - height - 12, 8, 0, 0, 0);
		}
	}

	/** The values of the next line of a table file: the table's name, then its numbers. */
	private static int[] readTable(DataReader data) {
		// Each space in the line counts one value, so values must be split by single spaces with
		// none trailing; an empty piece would fail to parse. "UNITS 3 4 5" gives {3, 4, 5}.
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
			// The last value has no space after it, so it runs to the end of the line.
			values[i] = Integer.parseInt(line.substring(start, end < 0 ? line.length() : end));
			start = end + 1;
		}
		return values;
	}

	private static byte[] toBytes(int[] values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// The cast keeps the low 8 bits: 200 becomes -56.
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	private static short[] toShorts(int[] values) {
		short[] shorts = new short[values.length];
		for (int i = 0; i < values.length; i++) {
			// The cast keeps the low 16 bits: 40000 becomes -25536.
			shorts[i] = (short) values[i];
		}
		return shorts;
	}

	/** The name of a unit kind (its text up to the '*'). */
	private String unitName(int kind) {
		String text = getString(51 + kind);
		// The text must contain a '*', or substring throws.
		return text.substring(0, text.indexOf('*'));
	}

	/** A fighter's portrait: heroes from heroPortraits (100 + kind), the others from creaturePortraits (kind). */
	private static int portrait(int kind) {
		// Kind 3 gives 103, kind 12 stays 12.
		return kind < 6 ? 100 + kind : kind;
	}

	private void showMenu(int entry) {
		screenId = MENU;
		menuIndex = entry;
		menuEntries = new int[] {TEXT_CAMPAIGN, TEXT_BATTLE, TEXT_SCORE, TEXT_COLLECT, TEXT_CLEAR, TEXT_BONUS, TEXT_TIME_ATTACK,
				TEXT_ENDLESS, TEXT_TUTORIAL_PUZZLE, TEXT_TUTORIAL_TIME, TEXT_TUTORIAL_DUEL, TEXT_OPTIONS, TEXT_EXIT};
		// Continue goes first and shifts every other entry down one place.
		if (stats[SAVED] != 0) {
			// a saved campaign is offered first
			int[] entries = new int[menuEntries.length + 1];
			entries[0] = TEXT_CONTINUE;
			System.arraycopy(menuEntries, 0, entries, 1, menuEntries.length);
			menuEntries = entries;
		}
		String[] texts = new String[menuEntries.length];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = getString(menuEntries[i]);
		}
		listFlags = 4;
		initList(8, (screenHeight - bigLineHeight) >> 1, screenWidth - 16, bigLineHeight + 4, texts, 0, 0, 0, 0, 0, entry, 0);
		setSoftKeys(TEXT_SELECT, -1, -1, false);
	}

	/** The options, one line each: up and down move between them, and left, right or select change the one shown. */
	private void showOptions() {
		screenId = OPTIONS;
		listFlags = 4;
		initList(8, (screenHeight - bigLineHeight) >> 1, screenWidth - 16, bigLineHeight + 4, new String[] {
				getString(OPTION_TEXTS[0][soundMode]), getString(OPTION_TEXTS[1][eventsEnabled ? 0 : 1])}, 0, 0, 0, 0, 0, 0, 0);
		setSoftKeys(TEXT_SELECT, TEXT_BACK, -1, false);
	}

	/** Changes the option shown to its next or previous value; back stores the options and returns to the menu. */
	private void updateOptions() {
		updateScroll();
		int[] texts = OPTION_TEXTS[listIndex];
		if (leftPressed || rightPressed || firePressed || softLeftPressed) {
			// Adding length - 1 steps back one place modulo the length: sound mode 0 with left
			// gives (0 + 2) % 3 = 2.
			int value = ((listIndex == 0 ? soundMode : eventsEnabled ? 0 : 1) + (leftPressed ? texts.length - 1 : 1))
					% texts.length;
			if (listIndex == 0) {
				soundMode = value;
			} else {
				eventsEnabled = value == 0;
			}
			setItem(listIndex, getString(texts[value]));
		} else if (softRightPressed) {
			// Only bits 12 to 14 are cleared, so usedFortunes in the low 12 bits survives. Sound
			// mode 2 with events off sets 0x6000.
			stats[8] = stats[8] & ~(7 << OPTION_SHIFT) | soundMode << OPTION_SHIFT | (eventsEnabled ? 0 : EVENTS_OFF);
			saveStats();
			showMenu(menuIndex);
		}
	}

	/** Creates the board with its pictures; a side with a portrait (sidePortraits) has no picture. */
	private void openBoard(int left, int right) {
		surface = new GameScreen2(this);
		sidePortraits[0] = left;
		sidePortraits[1] = right;
		Image[] pictures = new Image[PICTURES];
		for (int i = 0; i < PICTURES; i++) {
			pictures[i] = loadImage("PIC" + i);
		}
		for (int side = 0; side < 2; side++) {
			if (sidePortraits[side] != -1) {
				// A portrait replaces the picture of its side.
				pictures[27 + side] = null;
			}
		}
		surface.loadImages(screenWidth, screenHeight, pictures);
	}

	/** Opens the board for the round of a main-menu entry. */
	private void startRound(int entry) {
		// Rounds other than the army battle and campaign leave gameMode 0, so endRound returns to
		// the menu.
		gameMode = 0;
		if (entry == TEXT_BATTLE) {
			gameMode = BATTLE;
			UnitGroup[] armies = {new UnitGroup(0, 1, 0), new UnitGroup(9, 1, 1)};
			armies[0].addUnits(16, 2);
			armies[0].addUnits(21, 2);
			armies[1].addUnits(14, 3);
			armies[1].addUnits(19, 2);
			startBattle(armies[0], armies[1]);
			return;
		}
		if (entry == TEXT_CAMPAIGN) {
			startCampaign();
			return;
		}
		if (entry == TEXT_CONTINUE) {
			continueCampaign();
			return;
		}
		if (entry == TEXT_TUTORIAL_DUEL) {
			statsPerSide = new PlayerState[2];
			PlayerState[] players = {buildStats(0, 12, true, true), buildStats(12, 0, false, true)};
			openBoard(portrait(0), portrait(12));
			players[0].game = surface;
			players[1].game = surface;
			surface.startDuelTutorial(players);
			surface.layoutScreen();
			screenId = BOARD;
			return;
		}
		// The entries 4 to 9 are contiguous: TEXT_COLLECT (5) plays MENU_ROUNDS[1], round 2.
		if (entry >= TEXT_SCORE && entry <= TEXT_ENDLESS) {
			colourA = 0;
			colourB = 3;
			playRound(MENU_ROUNDS[entry - TEXT_SCORE]);
			return;
		}
		openBoard(-1, -1);
		if (entry == TEXT_TUTORIAL_PUZZLE) {
			surface.startPuzzleTutorial(0);
		} else {
			surface.startTimeAttackTutorial(0, 0, 0);
		}
		surface.layoutScreen();
		screenId = BOARD;
	}

	/** Plays a puzzle round of a kind (text entries 166 + kind) on the board, with the colours colourA and colourB. */
	private void playRound(int kind) {
		openBoard(-1, -1);
		int[] counts = new int[6];
		// Collect rounds ask 15 gems of each colour, clear rounds 1; colourB -1 leaves a single
		// colour.
		if (kind == 2 || kind == 3) {
			counts[colourA] = kind == 3 ? 1 : 15;
			if (colourB != -1) {
				counts[colourB] = counts[colourA];
			}
		}
		switch (kind) {
			case 0:
				surface.startScoreRound(120, 6);
				break;
			case 2:
				surface.startCollectRound(counts);
				break;
			case 3:
				surface.startClearRound(counts);
				break;
			case 4:
				surface.startBonusRound(0, 0, 0);
				break;
			case 7:
				surface.startTimeAttack(0, 0, 48);
				break;
			// Covers round 8 and event round 6.
			default:
				surface.startEndless(0, new int[] {20, 20, 20, 20, 20, 20}, 8);
				break;
		}
		surface.layoutScreen();
		screenId = BOARD;
	}

	/**
	 * Side 0 has taken a region: a site (types 0 to 9) shows its event, whose round is then played (lairs
	 * give the stat gain of withStats), a fortune teller's hut (type 10) raises its command, a castle its own.
	 */
	private void takeRegion(int region) {
		int type = regionTypes[region];
		// A negative type takes the region with no event.
		if (type == 11) {
			commandMask |= 1 << COMMAND_CASTLE;
		} else if (type == 10) {
			commandMask |= 1 << COMMAND_FORTUNE;
		} else if (type >= 0) {
			screenId = EVENT;
			event = 100 + type;
			colourA = -1;
			String site = getString(76 + type);
			showDialog(event, site.substring(0, site.indexOf('*')), describePiece(event)
					+ describeCommand(event, type >= 4), false);
		}
	}

	/** After the event's text: its round is played, or the treasure paid. */
	private void playEvent() {
		// The event number minus 100 is its region type.
		int round = EVENT_ROUNDS[event - 100];
		if (round == -1) {
			addWinnings(0, TREASURE, 1, 1, extraByte);
			settle();
			event = -1;
			showMap();
		} else {
			playRound(round);
		}
	}

	/** Runs a frame of the board; the soft keys act as their labels say. */
	private void updateBoard() {
		// With the quit label, the left soft key acts as back instead of select.
		boolean leftBack = leftLabel == TEXT_QUIT;
		// The menu key with no message open ends the round at once.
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
		// The result and the players are read before the board is released and dropped.
		int endReason = surface.endReason;
		PlayerState[] players = surface.players;
		surface.release();
		surface = null;
		selectedCommand = -1;
		// An event round pays its reward only when won, and any result returns to the map.
		if (event != -1) {
			if (endReason == 1) {
				addWinnings(0, EVENT_REWARD, 1, 1, extraByte);
				settle();
			}
			event = -1;
			showMap();
		} else if ((gameMode == BATTLE || gameMode == CAMPAIGN) && (endReason == 1 || endReason == 2)) {
			endDuel(endReason == 1 ? 0 : 1, players);
		} else {
			showMenu(menuIndex);
		}
	}

	/** An army battle between two groups; the player's group, if any, is the left one. */
	private void startBattle(UnitGroup left, UnitGroup right) {
		battleArmies = new UnitGroup[] {left, right};
		statsPerSide = new PlayerState[2];
		// A side is run by the computer unless its group is side 0's; with a computer on the left
		// the list is skipped.
		computerSides = new boolean[] {left.side != 0, right.side != 0};
		choices = new byte[] {-1, -1};
		// The shown winnings start at zero for every battle, while goldPending is left to settle.
		for (int side = 0; side < 4; side++) {
			goldWon[side] = 0;
			experienceWon[side] = 0;
		}
		if (computerSides[0]) {
			startDuel();
		} else {
			chooseFighter();
		}
	}

	/** Shows the list of the player's units to pick the next fighter from. */
	private void chooseFighter() {
		UnitGroup army = battleArmies[0];
		focusArmy = army;
		String[] names = new String[army.kinds.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = unitName(army.kinds[i]) + (army.counts[i] > 1 ? " x" + army.counts[i] : "");
		}
		showUnits(FIGHTER, names, TEXT_SELECT, -1);
	}

	/** A list of unit kinds (the fighter or recruit screen), with the description of the one selected. */
	private void showUnits(int kind, String[] names, int left, int right) {
		screenId = kind;
		listFlags = 4;
		initList(8, bigLineHeight + 12, screenWidth - 16, bigLineHeight + 4, names, 0, 0, 0, 0, 0, 0, 0);
		selectionMoved();
		setSoftKeys(left, right, -1, false);
	}

	/** The computer picks its fighters and the duel starts. */
	private void startDuel() {
		resolveChoices();
		PlayerState[] players = {buildStats(choices[0], choices[1], true, computerSides[0]),
				buildStats(choices[1], choices[0], false, computerSides[1])};
		openBoard(portrait(choices[0]), portrait(choices[1]));
		players[0].game = surface;
		players[1].game = surface;
		surface.startDuel(players, false);
		surface.layoutScreen();
		screenId = BOARD;
	}

	/** The loser's unit falls; the winner's goes on with what it has left, until an army is empty. */
	private void endDuel(int winner, PlayerState[] players) {
		int loser = 1 - winner;
		// The winner's group is passed along with the fallen unit.
		battleArmies[loser].removeUnit(choices[loser], battleArmies[winner]);
		statsPerSide[winner] = players[winner];
		// The loser's choice is cleared so its next fighter is picked again, while the winner
		// keeps its state and fighter.
		statsPerSide[loser] = null;
		choices[loser] = -1;
		if (battleArmies[loser].total > 0) {
			// Only a human side 0 that lost picks from the list; every other case starts the next
			// duel at once.
			if (loser == 0 && !computerSides[0]) {
				chooseFighter();
			} else {
				startDuel();
			}
			return;
		}
		if (gameMode == CAMPAIGN) {
			// the winner holds the region
			UnitGroup attacker = regionGroups[battleFrom];
			regionGroups[battleFrom] = null;
			if (battleArmies[winner] == attacker) {
				regionGroups[battleTo] = attacker;
				regionOwners[battleTo] = attacker.side;
			}
			if (!campaignOver()) {
				showMap();
				// The map is shown first so that takeRegion's event screen replaces it.
				if (battleArmies[winner] == attacker && attacker.side == 0) {
					takeRegion(battleTo);
				}
			}
		} else {
			showMenu(menuIndex);
		}
		// the end of the campaign (gameMode 0) keeps its own message
		if (!computerSides[0] && screenId != EVENT && gameMode != 0) {
			showDialog(MESSAGE, getString(winner == 0 ? TEXT_VICTORY : TEXT_DEFEAT), getString(TEXT_GOLD) + ": "
					+ goldWon[0] + "\\N" + getString(TEXT_HEALTH) + ": " + battleArmies[0].health + " ("
					+ (experienceWon[0] < 0 ? "" : "+") + experienceWon[0] + ")", false);
		}
	}

	/** The campaign: four sides, each from its castle; side 0 is the player. */
	private void startCampaign() {
		gameMode = CAMPAIGN;
		regionGroups = new UnitGroup[41];
		regionOwners = new byte[41];
		moved = new byte[41];
		bestMoves = new byte[6];
		bestDistances = new int[6];
		sidesInPlay = new byte[4];
		homeCastles = new int[4];
		for (int region = 0; region < 41; region++) {
			regionOwners[region] = -1;
		}
		for (int side = 0; side < 4; side++) {
			int castle = startRegions[side];
			regionGroups[castle] = new UnitGroup(sideHeroes[side], 1, side);
			regionOwners[castle] = (byte) side;
			sideGold[side] = startGold[side];
			homeCastles[side] = castle;
			sidesInPlay[side] = 1;
		}
		for (int i = 0; i < neutralGroups.length; i += 3) {
			regionGroups[neutralGroups[i]] = new UnitGroup(neutralGroups[i + 1], neutralGroups[i + 2], -1);
		}
		turnCount = 0;
		usedFortunes = 0;
		commandMask = 1 << COMMAND_QUEST;
		cursor = startRegions[0];
		startTurn(0);
	}

	/** The turn of a side begins: each of its groups may move once. */
	private void startTurn(int side) {
		ownSide = (byte) side;
		playerTurn = side == 0;
		for (int region = 0; region < 41; region++) {
			moved[region] = 0;
		}
		chosen = -1;
		targets = null;
		turnRegion = 0;
		// Counting down, the last match is the lowest region with a side-0 group; with none the
		// cursor stays.
		for (int region = 40; side == 0 && region >= 0; region--) {
			if (regionGroups[region] != null && regionGroups[region].side == 0) {
				cursor = region;
			}
		}
		showMap();
	}

	private void showMap() {
		screenId = MAP;
		scrollTo(cursor);
		setSoftKeys(ownSide == 0 ? TEXT_SELECT : -1, ownSide == 0 ? TEXT_END_TURN : -1, -1, false);
	}

	/** The next side still in play takes its turn; after the last one the turn count goes up. */
	private void endTurn() {
		if (campaignOver()) {
			return;
		}
		int side = ownSide;
		do {
			// Addition binds before &, so side 3 wraps to 0: (3 + 1) & 3 = 0. campaignOver has
			// just found side 0 and another side in play, so the loop ends.
			side = side + 1 & 3;
		} while (sidesInPlay[side] == 0);
		if (side == 0) {
			turnCount++;
		}
		startTurn(side);
		// Saved after startTurn(0), so a continued campaign begins at the player's turn with fresh
		// moves.
		if (side == 0) {
			packState();
		}
	}

	/** Rebuilds the campaign that packState saved in stats, and goes on from its turn. */
	private void continueCampaign() {
		// startCampaign allocates the arrays and sets defaults, which the saved values then
		// overwrite.
		startCampaign();
		for (int side = 0; side < 4; side++) {
			// One byte per side: side 2 is bits 16 to 23.
			sideHeroes[side] = (byte) (stats[18] >> (side << 3));
			sidesInPlay[side] = (byte) (stats[19] >> (side << 3));
			homeCastles[side] = stats[20 + side];
			sideGold[side] = stats[35 + side];
		}
		offsetX = 24 - (stats[7] & 0xFFFF);
		offsetY = 24 - (stats[7] >> 16);
		// usedFortunes keeps the low 12 bits of stats[8]; the options sit above them.
		usedFortunes = stats[8] & 4095;
		turnCount = stats[10];
		commandMask = stats[17];
		for (int region = 0; region < 41; region++) {
			// Four owners share each slot, one byte per region: region 5 is byte 1 of stats[25].
			// The byte cast turns a stored 255 back into -1 for no owner.
			regionOwners[region] = (byte) (stats[24 + (region >> 2)] >> ((region & 3) << 3));
			regionGroups[region] = unpackPiece(region);
		}
		// Index 41 holds the extra piece, after the 41 regions.
		extraPiece = unpackPiece(41);
		extraByte = (byte) stats[165];
		startTurn(stats[11]);
	}

	/** The group that packPiece packed for an index, or null. */
	private UnitGroup unpackPiece(int index) {
		// Each index owns three slots from stats[39]: a head, then the unit count with its first
		// units, then further units.
		int head = stats[39 + index * 3];
		// This head value marks a slot with no group.
		if (head == 1073741824) {
			return null;
		}
		int units = stats[40 + index * 3];
		UnitGroup group = null;
		for (int k = 0; k < (units & 255); k++) {
			// Each unit is one byte, the kind in bits 3 to 7 and the count in bits 0 to 2: units 0
			// to 2 sit in bytes 1 to 3 of the count word, units 3 on in bytes 0 to 3 of the next
			// slot, so a group packs at most seven units. For k = 4 the shift is (4 - 3) << 3 = 8.
			int unit = (k < 3 ? units : stats[41 + index * 3]) >>> (k < 3 ? 8 + (k << 3) : k - 3 << 3) & 255;
			if (group == null) {
				group = new UnitGroup(unit >> 3, unit & 7, (byte) (head >> 16));
			} else {
				group.addUnits(unit >> 3, unit & 7);
			}
		}
		// The head holds delay in byte 0, health in byte 1, the side in byte 2 and target in byte
		// 3; the side is read before the loop because the first unit creates the group.
		group.delay = (byte) head;
		group.health = (byte) (head >> 8);
		group.target = (byte) (head >> 24);
		group.updateKind();
		return group;
	}

	/** Marks the sides with no group left as out (sidesInPlay); ends the campaign when side 0 is alone or out. */
	private boolean campaignOver() {
		int others = 0;
		for (int side = 0; side < 4; side++) {
			sidesInPlay[side] = 0;
			for (int region = 0; region < 41; region++) {
				if (regionGroups[region] != null && regionGroups[region].side == side) {
					sidesInPlay[side] = 1;
				}
			}
			others += side != 0 ? sidesInPlay[side] : 0;
		}
		if (sidesInPlay[0] != 0 && others != 0) {
			return false;
		}
		gameMode = 0;
		stats[SAVED] = 0;
		saveStats();
		showMenu(menuIndex);
		showDialog(MESSAGE, getString(sidesInPlay[0] != 0 ? TEXT_VICTORY : TEXT_DEFEAT), getString(TEXT_TURN) + " "
				+ (turnCount + 1), false);
		return true;
	}

	/** Scrolls the map so that a region's centre is on screen. */
	private void scrollTo(int region) {
		int header = smallLineHeight + 4;
		int bottom = screenHeight - bottomMargin;
		// The offset is kept between screenWidth - mapWidth and 0: with a width of 176 and a map
		// of 400, a region at x 380 gives 88 - 380 = -292, held at -224.
		offsetX = Math.max(screenWidth - mapWidth, Math.min(0, (screenWidth >> 1) - xCoords[region]));
		// Vertically the map stays between the header and the soft-key bar.
		offsetY = Math.max(bottom - mapHeight, Math.min(header, (header + bottom >> 1) - yCoords[region]));
	}

	private boolean isTarget(int region) {
		for (int i = 0; targets != null && i < targets.length; i++) {
			if (targets[i] == region) {
				return true;
			}
		}
		return false;
	}

	/** The player's turn: the cursor moves between regions, a group is chosen and sent to a region it may go to. */
	private void updateMap() {
		if (ownSide != 0) {
			computerStep();
			return;
		}
		if (commandMask != 0) {
			// pending commands are told on the event screen
			screenId = EVENT;
			buildCommand();
			return;
		}
		if (leftPressed || rightPressed || upPressed || downPressed) {
			moveCursor();
		}
		if (softRightPressed) {
			endTurn();
		} else if (firePressed || softLeftPressed) {
			UnitGroup group = regionGroups[cursor];
			if (chosen == -1) {
				if (group != null && group.side == 0 && moved[cursor] == 0) {
					chosen = cursor;
					targets = getTargets(cursor, true, group);
				}
			} else if (cursor == chosen) {
				if (regionTypes[cursor] == 11 && regionOwners[cursor] == 0) {
					showRecruit();
				} else {
					chosen = -1;
				}
			} else if (isTarget(cursor)) {
				int from = chosen;
				chosen = -1;
				moveGroup(from, cursor);
			}
		}
		if (chosen == -1) {
			targets = null;
		}
	}

	/** Moves the cursor to the nearest region in the direction of the key. */
	private void moveCursor() {
		int best = -1;
		int bestDistance = Integer.MAX_VALUE;
		for (int region = 0; region < 41; region++) {
			int dx = xCoords[region] - xCoords[cursor];
			int dy = yCoords[region] - yCoords[cursor];
			int along = rightPressed ? dx : leftPressed ? -dx : downPressed ? dy : -dy;
			int across = leftPressed || rightPressed ? dy : dx;
			// Only regions within 45 degrees of the key's direction count, the nearest by squared
			// distance; a tie keeps the lower region.
			if (along > 0 && Math.abs(across) <= along && dx * dx + dy * dy < bestDistance) {
				best = region;
				bestDistance = dx * dx + dy * dy;
			}
		}
		if (best != -1) {
			cursor = best;
			scrollTo(cursor);
			playSound(8);
		}
	}

	/** A pointer press on the map picks the region under it. */
	protected void pointerPressed(int px, int py) {
		for (int region = 0; screenId == MAP && region < 41; region++) {
			// The press is turned into map coordinates by removing the scroll offset.
			if (mapSprite.containsPoint(region, px - offsetX, py - offsetY)) {
				cursor = region;
				return;
			}
		}
	}

	/**
	 * Moves the group of a region to another: it takes an empty region, merges with a group of its side,
	 * or fights another side's or a neutral group.
	 */
	private void moveGroup(int from, int to) {
		UnitGroup group = regionGroups[from];
		UnitGroup there = regionGroups[to];
		// merge with true only tests whether the group fits (0 when it does). The destination
		// counts as moved unless the group joins its own side there.
		if (there == null || there.side != group.side || there.merge(group, true) == 0) {
			moved[to] = 1;
		}
		if (there == null) {
			regionGroups[from] = null;
			regionGroups[to] = group;
			// takeRegion runs before the owner is set and only when side 0 enters a region it did
			// not hold.
			if (group.side == 0 && regionOwners[to] != 0) {
				takeRegion(to);
			}
			regionOwners[to] = group.side;
		} else if (there.side == group.side) {
			if (there.merge(group, true) == 0) {
				there.merge(group, false);
				regionGroups[from] = null;
			}
		} else {
			battleFrom = from;
			battleTo = to;
			// The player's group always goes left, as startBattle expects.
			if (there.side == 0) {
				startBattle(there, group);
			} else {
				startBattle(group, there);
			}
		}
	}

	/** A computer side's next group that has not moved recruits on its castle, then steps toward its first goal. */
	private void computerStep() {
		// Computer sides act every fourth frame, one group per call, so each step can be seen on
		// the map.
		if ((frameCount & 3) != 0) {
			return;
		}
		while (turnRegion < 41 && (regionGroups[turnRegion] == null || regionGroups[turnRegion].side != ownSide
				|| moved[turnRegion] != 0)) {
			turnRegion++;
		}
		if (turnRegion == 41) {
			endTurn();
			return;
		}
		// turnRegion moves past this group even if it stays, so each group is looked at once per
		// turn.
		int from = turnRegion++;
		UnitGroup group = regionGroups[from];
		cursor = from;
		scrollTo(from);
		if (regionTypes[from] == 11 && regionOwners[from] == ownSide) {
			// Troop kinds are bought from 24 down to 14 while the side can pay and the group still
			// fits.
			for (int kind = 24; kind >= 14; kind--) {
				while (capacity(kind - 14) > 0 && new UnitGroup(kind, 1, ownSide).merge(group, true) == 0) {
					buy(group, kind);
				}
			}
		}
		searchBest((byte) from);
		int goal = -1;
		// The goal is the first entry of bestMoves that is not -1.
		for (int k = 0; k < 6 && goal == -1; k++) {
			goal = bestMoves[k];
		}
		if (goal == -1) {
			return;
		}
		byte[] steps = getTargets(from, false, group);
		int to = from;
		// Only a step strictly nearer the goal is taken; with none the group stays.
		for (int i = 0; i < steps.length; i++) {
			if (distance(steps[i], goal) < distance(to, goal)) {
				to = steps[i];
			}
		}
		if (to != from) {
			moveGroup(from, to);
		}
	}

	/** Adds a unit of a troop kind to a group for its price. */
	private void buy(UnitGroup group, int kind) {
		group.addUnits(kind, 1);
		group.updateKind();
		// The price is the low 24 bits of the troop's entry.
		sideGold[ownSide] -= troopPrices[kind - 14] & 0xFFFFFF;
	}

	/** The troop kinds with how many of each the side can pay for. */
	private void showRecruit() {
		String[] names = new String[11];
		for (int i = 0; i < 11; i++) {
			names[i] = recruitItem(i);
		}
		showUnits(RECRUIT, names, TEXT_RECRUIT, TEXT_BACK);
	}

	/** A troop kind (14 + index) and how many of it the side can pay for. */
	private String recruitItem(int index) {
		return unitName(14 + index) + " x" + capacity(index);
	}

	/** Recruits one unit of the selected kind into the chosen group while it is paid for and fits. */
	private void updateRecruit() {
		updateScroll();
		dialogBox.update();
		if (softRightPressed) {
			chosen = -1;
			showMap();
		} else if ((firePressed || softLeftPressed) && capacity(listIndex) > 0
				&& new UnitGroup(14 + listIndex, 1, 0).merge(regionGroups[chosen], true) == 0) {
			buy(regionGroups[chosen], 14 + listIndex);
			// Every line is refreshed because what the side can pay for changed with its gold.
			for (int i = 0; i < 11; i++) {
				setItem(i, recruitItem(i));
			}
		}
	}

	private void paintMap(Graphics g) {
		int header = smallLineHeight + 4;
		g.setClip(0, header, screenWidth, screenHeight - header);
		mapSprite.draw(g, 0, offsetX, offsetY, -1);
		for (int region = 0; region < 41; region++) {
			// Regions outside the view are skipped; the tint is drawn over the plain region.
			if (!clipToViewport(g, offsetX + regionLeft[region], offsetY + regionTop[region],
					regionRight[region] - regionLeft[region] + 1, regionBottom[region] - regionTop[region] + 1, header,
					mapSprite)) {
				mapSprite.draw(g, region + 1, offsetX, offsetY, -1);
				int tint = region == cursor ? 0xFFFFFF : isTarget(region) ? 0xFFFF00
						: regionOwners[region] != -1 ? SIDE_COLOURS[regionOwners[region]] : -1;
				if (tint != -1) {
					mapSprite.draw(g, region + 1, offsetX, offsetY, tint);
				}
			}
		}
		mapSprite.setClip(g, 0, 0, screenWidth, screenHeight);
		for (int region = 0; region < 41; region++) {
			UnitGroup group = regionGroups[region];
			int left = offsetX + xCoords[region] - 17;
			int top = offsetY + yCoords[region] - 17;
			// Groups whose box starts above the screen top are not drawn.
			if (group != null && top > 0) {
				g.setClip(0, header, screenWidth, screenHeight - header);
				g.setColor(group.side == -1 ? 0x808080 : SIDE_COLOURS[group.side]);
				g.fillRect(left, top, 34, 34);
				(group.kind < 6 ? heroPortraits : creaturePortraits).draw(g, group.kind < 6 ? group.kind : group.kind - 6, left + 1,
						top + 1, -1);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, header);
		drawScrollingText(g, 2, unitName(sideHeroes[ownSide]) + "  " + getString(TEXT_GOLD) + ": "
				+ sideGold[ownSide] + "  " + getString(TEXT_TURN) + " " + (turnCount + 1), 8, 0);
	}

	protected final void updateFrame() {
		if (exitRequested) {
			loop = null;
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
			return;
		}
		// Music plays only in sound mode 1 and while shown; slot -1 releases it.
		selectSlot(soundMode == 1 && active ? musicSlot() : -1);
		// An open message takes the frame's keys before the screen's own update.
		if (screenId != BOARD && selectedCommand != -1) {
			dialogBox.update();
			if (firePressed || softLeftPressed || softRightPressed) {
				// Only commands 0 to 20 clear their bit; MESSAGE and events are not in
				// commandMask.
				if (selectedCommand >= 0 && selectedCommand < 21) {
					commandMask &= ~(1 << selectedCommand);
				}
				selectedCommand = -1;
				if (event != -1) {
					playEvent();
				} else if (screenId == EVENT) {
					showMap();
				}
			}
			return;
		}
		switch (screenId) {
			case MAP:
				updateMap();
				break;
			case EVENT:
				// the message was closed without an answer (closeDialog)
				showMap();
				break;
			case RECRUIT:
				updateRecruit();
				break;
			case FIGHTER:
				updateScroll();
				dialogBox.update();
				if (firePressed || softLeftPressed) {
					choices[0] = battleArmies[0].kinds[listIndex];
					startDuel();
				}
				break;
			case MENU:
				updateScroll();
				if (firePressed || softLeftPressed) {
					menuIndex = listIndex;
					int entry = menuEntries[listIndex];
					if (entry == TEXT_EXIT) {
						exitRequested = true;
					} else if (entry == TEXT_OPTIONS) {
						showOptions();
					} else {
						startRound(entry);
					}
				}
				break;
			case BOARD:
				updateBoard();
				break;
			case OPTIONS:
				updateOptions();
				break;
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		switch (screenId) {
			case MENU:
			case OPTIONS:
				// Subtraction binds before the shift, giving half the height above the soft-key
				// bar.
				int middle = screenHeight - bottomMargin >> 1;
				Sprite.drawGradient(g, 0, 0, screenWidth, screenHeight - bottomMargin, 1387287, 2180132, true);
				drawFrame(g, middle, top - 6, top + height + 6);
				drawCentered(g, getString(screenId == MENU ? TEXT_MAIN_MENU : TEXT_OPTIONS), 12);
				drawList(g);
				break;
			case BOARD:
				surface.paint(g);
				break;
			case MAP:
			case EVENT:
				paintMap(g);
				break;
			case RECRUIT:
			case FIGHTER:
				Sprite.drawGradient(g, 0, 0, screenWidth, screenHeight - bottomMargin, 1387287, 2180132, true);
				drawCentered(g, getString(screenId == FIGHTER ? TEXT_CHOOSE : TEXT_RECRUIT), 6);
				drawList(g);
				dialogBox.paint(g);
				break;
		}
		if (selectedCommand != -1 && screenId != BOARD) {
			paintDialog(g);
		}
		paintSoftKeys(g);
	}

	/** Draws text in the big font, centred across the screen. */
	private void drawCentered(Graphics g, String text, int top) {
		drawText(g, text, screenWidth - measureText(text, -1, true) >> 1, top, -1, 0, 0, 0);
	}

	private void paintSoftKeys(Graphics g) {
		// Highlighted labels use font 12, others font 8.
		int font = labelsHighlighted ? 12 : 8;
		int labelY = screenHeight - smallLineHeight - 2;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, screenHeight - bottomMargin, screenWidth, bottomMargin);
		if (leftLabel != -1) {
			drawText(g, getString(leftLabel), 2, labelY, 0, font, 0, 0);
		}
		if (middleLabel != -1) {
			drawText(g, getString(middleLabel), screenWidth - measureText(getString(middleLabel), 0, false) >> 1, labelY, 0, font, 0, 0);
		}
		if (rightLabel != -1) {
			drawText(g, getString(rightLabel), screenWidth - 2 - measureText(getString(rightLabel), 0, false), labelY, 0, font, 0, 0);
		}
	}
}
