/*
 * Base class for the game's screens: it draws text with two bitmap fonts, loads the localised
 * strings, plays sound and music, and keeps static campaign-map tables shared by every screen. It
 * also builds unit and command descriptions, fight stats and AI move goals, packs game state into
 * the inherited stats array, draws the frame and border, and runs a one-line option list with
 * horizontal scrolling. loadFonts and loadStrings(true) must run before any text is measured,
 * wrapped, drawn or looked up, and initList must run before setItem, updateScroll or drawList.
 * drawScrollingText and the list share scrollTimer, scrollPos and scrollStep, so only one of them
 * should scroll at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen
        extends GameState {

    /**
     * drawList draws the "<" and ">" arrows only when the low three bits hold 4 to 7.
     */
    public int listFlags;

    /**
     * Left and right inset for drawScrollingText; twice this is taken off the screen width to get
     * the usable width.
     */
    protected int padding;

    /**
     * Gate for sound: playSound and selectSlot do nothing while this is false.
     */
    public boolean active;

    /**
     * playSound plays effects only at 2, and selectSlot starts music only at 1, so one mode never
     * enables both.
     */
    public int soundMode;

    /** Music slot playing now, or -1. */
    public int playingSlot;

    /** Music slots. */
    protected MidiPlayer[] slots;

    protected Listener handler;

    /** Sound clips S0 to S10 (null where missing), played by playSound. */
    protected WavPlayer[] sounds;

    // --- bitmap font data -------------------------------------------------
    private Image smallFontA;

    /** Alternate image of the small font. */
    private Image smallFontB;

    /** Glyph x offsets in the big font bitmap. */
    private short[] bigXOffsets;
    /**
     * Advance width of each character code in the small font; codes not listed in the FS data stay
     * 0.
     */
    private byte[] smallWidths;

    /** Column width of the big font bitmap. */
    private byte bigColumnWidth;
    /**
     * Y of each glyph's row in the small font bitmap, which stacks the glyphs in a single column.
     */
    private short[] smallYOffsets;

    /** Glyph height of the small font. */
    public byte smallLineHeight;

    /**
     * Big font image drawn when fontSel is 0.
     */
    private Image bigFontA;

    /**
     * Big font image drawn for fontSel 1 to 4.
     */
    private Image bigFontB;

    /** Glyph widths of the big font. */
    private byte[] bigWidths;
    /**
     * Y of each glyph inside its column of the big font bitmap; the column's x is in bigXOffsets.
     */
    private short[] bigYOffsets;

    /** Glyph height of the big font. */
    public byte bigLineHeight;

    // --- text / locale ----------------------------------------------------
    /** Labels read from the L resource. */
    protected String[] labels;

    protected int lineCount;

    /** Current language index. */
    protected int languageIndex;

    /** Locale codes in language index order. */
    protected static String[] localeCodes
            = {"en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT"};

    /** Localised text entries. */
    private String[] strings;

    /** Reader of the current language's text file. */
    private DataReader textReader;

    /**
     * Option ids searched by findOptionIndex; the position of a match becomes selectedOption.
     */
    protected int[] optionIds;

    /**
     * Index into optionIds, set by findOptionIndex, and 0 when the id is not found.
     */
    protected int selectedOption;

    /**
     * Compared with CAMPAIGN, 35 and 49: 49 makes packState return at once and picks the text of
     * command 20, and 35 gives round kind 3 a single random mark.
     */
    public int gameMode;

    /** gameMode of the campaign and of an army battle from the menu. */
    protected static final int CAMPAIGN = 33, BATTLE = 34;

    protected int spacing;
    /**
     * packState saves extraPiece only when this is 2 or 3, and describePiece adds a health line on
     * the EVENT screen when it is 4.
     */
    protected int variant;
    protected int maxCount;

    // --- cached images ---------------------------------------------------
    /** Icon strip drawn for glyphs 245 and above. */
    protected Image overlayImage;
    protected Image frameCorner;
    /**
     * Corner ornament made of four quadrants; drawFrame clips one quadrant into each screen
     * corner, and its half width sets the border inset.
     */
    protected Image cornerImage;
    /**
     * Four horizontal ornament strips stacked vertically; drawFrame also takes the side ornament
     * sizes from this image.
     */
    protected Image edgeHorizontal;
    /**
     * Four vertical ornament strips side by side, sized by edgeHorizontal's height (strip width)
     * and width (half height).
     */
    protected Image edgeVertical;
    /**
     * Four tab frames stacked vertically, a quarter of the height each; drawFrame draws two of
     * them next to each other, centred on each separator line.
     */
    protected Image tabImage;
    /**
     * When set, drawList sizes the panel to this image and draws its two halves at the screen's
     * left and right edges.
     */
    protected Image headerImage;
    protected Image highlightImage;
    protected Image pressedImage;
    protected Image dimImage;

    protected GameScreen2 surface;
    /**
     * In buildCommand, quest text is cut at the first backslash when this is set or the game is
     * not a campaign.
     */
    protected boolean hintsEnabled;

    /**
     * Hero of each of the four sides; packState keeps one byte per side, and buildStats reads it
     * through an army's side.
     */
    protected static byte[] sideHeroes;
    /** Side whose turn it is on the campaign map. */
    protected static byte ownSide;
    /**
     * When false, getTargets filters moves for the group it is given; buildCommand builds text for
     * a command other than the quest only while this is true.
     */
    protected static boolean playerTurn;
    /**
     * One byte per side, packed into stats[19] by packState.
     */
    protected static byte[] sidesInPlay;
    /**
     * Gold per side; capacity divides it by a troop price and packState saves it to stats[35]
     * through stats[38].
     */
    protected static int[] sideGold;
    /**
     * Saved to stats[20] through stats[23] by packState.
     */
    protected static int[] homeCastles;
    /** Links between map regions, a region in each byte. */
    protected static short[] pairTable;
    /** X of the centre of each map region, in map pixels. */
    protected static short[] xCoords;
    /** Y of the centre of each map region, in map pixels. */
    protected static short[] yCoords;
    /**
     * Type of each region: 11 is what goals 1 and 3 in searchBest look for, 0 triggers the kind-24
     * check in getTargets, and -1 skips the lair check.
     */
    protected static byte[] regionTypes;
    /**
     * Per unit kind: byte 0 goes to fight slot 5, byte 1 to slot 4, and byte 2 to slot 22, which
     * describePiece also shows.
     */
    protected static int[] attackTable;
    /**
     * Three stat bytes per unit kind; byte 0 is always multiplied by 3 before it is used or shown.
     */
    protected static int[] packedStats;
    /**
     * Four percentage bytes per unit kind, where 100 means no change: bytes 0 and 1 scale weight
     * row 1, and bytes 2 and 3 scale row 0.
     */
    protected static int[] packedWeights;
    /**
     * Per unit kind code: the matchup index and the unit-specific tweaks in buildStats are keyed
     * on it.
     */
    protected static byte[] kindCodes;
    /**
     * Price per troop, with the troop number being the unit kind minus 14; only the low 24 bits
     * are read as the price.
     */
    public static int[] troopPrices;

    /**
     * Each entry holds two percentages: the low byte when the unit fights as the first side, the
     * high byte when it fights as the second.
     */
    protected static short[] matchupTable;

    protected static int[] bonusTable;
    /**
     * Level of each hero unit; describePiece shows strings[46 + level] and adds a level ability
     * line unless the level is 2.
     */
    protected static byte[] levels;
    protected static byte[] races;
    protected static short[] heroWages;
    /**
     * Number shown on the castle line of a hero's description.
     */
    protected static byte[] heroCastles;
    /**
     * Cost of each unit kind; resolveChoices compares these to find a side's costliest and
     * cheapest kind.
     */
    public static short[] costs;
    /**
     * Eight region types; the position of a match is the bit in stats[12] that marks that lair
     * type as a goal in searchBest.
     */
    protected static byte[] lairTypes;

    /**
     * The two armies in the current battle, index 0 and 1 by side.
     */
    protected UnitGroup[] battleArmies;

    /**
     * Sides played by the computer; resolveChoices fills in their choice automatically.
     */
    protected boolean[] computerSides;

    /**
     * Unit kind chosen by each battle side, where -1 means not chosen yet.
     */
    protected byte[] choices;

    /**
     * Per-side stats carried between fights; when an entry is null, buildStats builds fresh values
     * from the tables.
     */
    protected PlayerState[] statsPerSide;

    /**
     * Region picked by searchBest for each of the six goals, or -1 if none qualifies.
     */
    protected byte[] bestMoves;

    /**
     * Distance to each goal's pick, in distance units; 54 means nothing closer was found.
     */
    protected int[] bestDistances;

    /**
     * Unit group on each map region 0 to 40, or null when the region is empty.
     */
    protected UnitGroup[] regionGroups;

    /**
     * Saved into group slot 41 only when variant is 2 or 3.
     */
    protected UnitGroup extraPiece;

    /**
     * Owning side of each region; packState saves four owners per int.
     */
    protected byte[] regionOwners;

    /**
     * Region last passed to getTargets.
     */
    protected byte lastIndex;

    /**
     * Saved to stats[165] right after the slot-41 group.
     */
    public byte extraByte;

    protected byte[] moved;

    /**
     * Army whose health describePiece shows.
     */
    protected UnitGroup focusArmy;

    /**
     * Bit mask of fortunes already told; packState stores it in the low 12 bits of stats[8].
     */
    protected int usedFortunes;

    /**
     * Without this flag, command 0 on the EVENT screen gets no fortune text.
     */
    public boolean eventsEnabled;

    /**
     * Colour of the first mark chosen by describeCommand; -1 makes round kind 3 pick a fresh pair.
     */
    protected int colourA;

    /**
     * Colour of the second mark, or -1 when round kind 3 shows a single mark from colourA.
     */
    protected int colourB;

    /**
     * In gameMode 49, command 20 shows strings[157 + turnCount / 10].
     */
    protected int turnCount;

    /**
     * Lowest pending command bit picked by buildCommand, or -1 when none is pending.
     */
    public int selectedCommand;

    /** Pending commands: the fortune teller, a castle reached, the campaign's quest. */
    protected static final int COMMAND_FORTUNE = 0, COMMAND_CASTLE = 19, COMMAND_QUEST = 20;

    /** Gold of a treasure, and for a won event round. */
    protected static final int TREASURE = 2000, EVENT_REWARD = 500;

    /**
     * One bit per pending command, 0 to 21; buildCommand handles the lowest bit, and bit 21 closes
     * the dialog.
     */
    protected int commandMask;

    /**
     * packState saves 24 minus this value in the low 16 bits of stats[7].
     */
    protected int offsetX;

    /**
     * packState saves 24 minus this value in the high 16 bits of stats[7].
     */
    protected int offsetY;

    /**
     * Left edge of the list text, already moved right by the width of "< ".
     */
    private int columnX;

    /**
     * Top of the list area; drawList centres its panel on the range from top to top + height.
     */
    protected int top;

    /**
     * Width left for item text once room for both arrows has been taken off.
     */
    private int maxWidth;

    protected int height;

    /**
     * Number of items that fit, from (height - 2 * rowHeight) / lineHeight and capped at the item
     * count.
     */
    private int visibleCount;

    /**
     * Selected list item; updateScroll wraps it around at both ends.
     */
    protected int listIndex;

    // --- list widget state ------------------------------------------------
    private int scrollOffset;

    /**
     * Y of the single list line, centred vertically in the list area.
     */
    private int textY;
    private int lineHeight;
    private int listSpacing;
    /**
     * Font selector for the list; initList fixes it at 0, the big font.
     */
    private int listFont;
    private int gap;
    /**
     * 1 centres items, 2 right-aligns them, any other value left-aligns; initList sets 1.
     */
    private int alignKind;
    /**
     * Full width of each item before any clipping; widths above maxWidth make the item scroll.
     */
    private int[] itemWidths;
    /**
     * X at which each item is drawn, worked out from its width after clipping.
     */
    private int[] itemX;
    protected String[] items;
    private int rowHeight;
    /**
     * Frames counted before scrolling starts or after it turns round; scrolling moves only once
     * this passes scrollDelay.
     */
    private int scrollTimer;
    /** Pixels the text moves left each scrolling step (negative moves it right). */
    private int scrollStep;
    /**
     * Offset of the text start from its normal x, 0 or below while scrolling left; clipText and
     * textOffset drop the characters that fall before 0.
     */
    private int scrollPos;

    /**
     * Step restored whenever the selection changes or a list is set up; a positive step starts the
     * text moving left.
     */
    private int scrollStartSpeed = 2;
    /**
     * Frames to wait at each end before the text moves again.
     */
    private int scrollDelay = 12;

    /**
     * Loads the small + big bitmap fonts and decodes their per-glyph tables.
     */
    protected final void loadFonts() {
        smallFontA = loadImage("FS1");
        // Second image for the small font, taken from FS1 with FS2 through loadRecoloured;
        // drawText uses it for fontSel 12 and 20.
        smallFontB = loadRecoloured("FS1", "FS2");

        // The FS data holds the space width, the line height, then pairs of character code and
        // width until a byte of -1.
        DataReader smallReader = openReader("FS");
        smallWidths = new byte[256];
        smallYOffsets = new short[256];
        for (int i = 0; i < 256; i++) {
            smallWidths[i] = 0;
        }
        // Space and tab have a width and a fixed y offset of 8000 instead of a row in the glyph
        // bitmap.
        smallWidths[' '] = smallReader.readByte();
        smallYOffsets[' '] = 8000;
        // tab shares the space glyph
        smallWidths['\t'] = smallWidths[' '];
        smallYOffsets['\t'] = 8000;

        smallLineHeight = smallReader.readByte();

        int code = 0;
        int offset = 0;
        byte ch;
        // ch is a signed byte, so 0xFF in the data reads as -1 and ends the table, and code 255
        // cannot be listed. Each listed glyph takes the next row: with a line height of 10, the
        // third entry gets y offset 20.
        while (code != -1 && (ch = smallReader.readByte()) != -1) {
            code = ch & 0xFF;
            smallWidths[code] = smallReader.readByte();
            smallYOffsets[code] = (short) offset;
            offset += smallLineHeight;
        }
        // Codes 245 to 251 always advance 11 pixels; drawText draws them from overlayImage when
        // one is loaded.
        for (char symbol = 245; symbol < 252; symbol++) {
            smallWidths[symbol] = 11;
            smallYOffsets[symbol] = 8000;
        }

        bigFontA = loadImage("FB1");
        bigFontB = loadRecoloured("FB1", "FB2");

        // The FB data adds the column width after the line height, because the big font bitmap
        // stacks its glyphs in several columns.
        DataReader bigReader = openReader("FB");
        bigYOffsets = new short[256];
        bigWidths = new byte[256];
        for (int i = 0; i < 256; i++) {
            bigWidths[i] = 0;
        }
        bigWidths[' '] = bigReader.readByte();
        bigYOffsets[' '] = 8000;

        bigLineHeight = bigReader.readByte();
        bigColumnWidth = bigReader.readByte();
        bigXOffsets = new short[256];
        int column = 0;
        int lineY = 0;
        int code2 = 0;
        byte ch2;
        // Glyphs fill a column from the top; once lineY reaches the image height the next glyph
        // starts a new column. With a height of 100 and a line height of 20, glyphs 1 to 5 sit at
        // y 0 to 80 in column 0, and glyph 6 starts at y 0 in column bigColumnWidth.
        while (code2 != -1 && (ch2 = bigReader.readByte()) != -1) {
            code2 = ch2 & 0xFF;
            bigWidths[code2] = bigReader.readByte();
            bigYOffsets[code2] = (short) lineY;
            lineY += bigLineHeight;

            // The x offset is stored before the wrap check, so the glyph that fills the column
            // keeps that column's x.
            bigXOffsets[code2] = (short) column;
            if (lineY >= bigFontA.getHeight()) {
                lineY = 0;
                column += bigColumnWidth;
            }
        }
    }

    /**
     * Loads the labels (when {@code load} is set) and the text table of the current language.
     */
    protected final void loadStrings(boolean load) {
        // Only a load allocates strings and labels, so the first call must pass true; a false call
        // reopens and re-reads the text table into the existing array.
        if (load) {
            strings = new String[224];
            labels = new String[30];
            DataReader reader = openReader("L");
            for (int i = 0; i < 30; i++) {
                labels[i] = reader.readString();
            }

        } else {
            // Clears the old reader before the language file is picked again.
            textReader = null;
        }
        // Indices 0 to 5 follow the order of localeCodes, each opening its own text file.
        if (languageIndex == 0) {
            this.textReader = openReader("T_EN");
        }
        if (languageIndex == 1) {
            this.textReader = openReader("T_FR");
        }
        if (languageIndex == 2) {
            this.textReader = openReader("T_DE");
        }
        if (languageIndex == 3) {
            this.textReader = openReader("T_ES");
        }
        if (languageIndex == 4) {
            this.textReader = openReader("T_PT");
        }
        if (languageIndex == 5) {
            this.textReader = openReader("T_IT");
        }

        // Exactly 224 entries are read, filling indices 0 to 223 of strings.
        for (int i = 0; i <= 223; i++) {
            strings[i] = textReader.readString();
        }
    }

    /**
     * Returns text entry {@code index} from the strings table.
     */
    public final String getString(int index) {
        // Valid indices are 0 to 223, the size loadStrings gives the table.
        return strings[index];
    }

    /**
     * Draws {@code text} with the bitmap font chosen by {@code fontSel}.
     */
    public final void drawText(Graphics graphics, String text,
            int x, int y, int extraSpacing, int fontSel, int align, int width) {
        int length;
        // Empty text returns early, so an empty string changes neither the clip nor anything
        // drawn.
        if ((length = text.length()) <= 0) {
            return;
        }

        // Alignment only moves the start point; the text is not measured. With width 100, align 1
        // starts at x + 50 and align 2 at x + 100.
        if (align == 1) {
            x += width >> 1;
        } else if (align == 2) {
            x += width;
        }
        // select font
        int overlayWidth = overlayImage != null ? overlayImage.getWidth() : 0;
        Image font = smallFontA;
        byte lineH = smallLineHeight;
        byte[] widths = smallWidths;
        short[] yOffsets = smallYOffsets;
        int clipWidth = this.screenWidth;
        short[] xOffsets = null;
        // fontSel above 4 uses the small font, image B for 12 and 20 and A otherwise; 0 uses big
        // image A and 1 to 4 big image B. The small bitmap is a single column, so it needs no x
        // offset and is clipped to the screen width.
        if (fontSel > 4) {
            if (fontSel == 12 || fontSel == 20) {
                font = smallFontB;
            }
        } else {
            lineH = bigLineHeight;
            widths = bigWidths;
            yOffsets = bigYOffsets;
            if (fontSel == 0) {
                font = bigFontA;
            } else {
                font = bigFontB;
            }
            clipWidth = bigColumnWidth;
            xOffsets = bigXOffsets;
        }
        // draw the glyphs one by one
        for (int index = 0; index < length; index++) {
            int ch;
            // The overlay is a vertical strip of square icons, as tall as the image is wide, with
            // code 245 first. With an 11-pixel strip, code 247 draws the image 22 pixels higher,
            // so its third square fills the clip.
            if ((ch = text.charAt(index) & 0xFF) >= 245 && overlayWidth != 0) {
                graphics.setClip(x, y, overlayWidth, overlayWidth);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(overlayImage, x, y - overlayWidth * (ch - 245), 20);
            } else {
                // Clips to one glyph cell and shifts the bitmap so the glyph's cell lands at (x,
                // y); the clip is left on the last glyph when the method returns.
                graphics.setClip(x, y, clipWidth, lineH);
                graphics.drawImage(font, x - (fontSel <= 4
                        ? xOffsets[ch]
                        : 0), y - yOffsets[ch], 20);
            }
            // Characters are masked to their low byte, so code points above 255 reuse that byte's
            // glyph and width; overlay icons also advance by the font table's width.
            x += widths[ch] + extraSpacing;
        }
    }

    /**
     * Word-wraps {@code s} into lines at most {@code maxLen} pixels wide; "\N" forces a line break.
     */
    public final String[] wrapText(String text,
            int maxLen, int fontSel, int spacingValue) {
        // fontSel below 8 measures with the big font widths and uses spacing -1 whatever
        // spacingValue is.
        int effSpacing = spacingValue;
        byte[] widths = smallWidths;
        if (fontSel < 8) {
            widths = bigWidths;
            effSpacing = -1;
        }

        // Two passes walk the text the same way: the first counts lines to size the array, and the
        // second fills it. Both must take the same breaks, or lines and lineIdx go out of step.
        int length = text.length();
        int lineWidth = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineCount = 0;
        int forced = 0;

        // first pass - count lines
        for (int idx = 0; idx < length; idx++) {
            char ch = text.charAt(idx);
            byte width = widths[ch & 0xFF];
            // A break is chosen only at the next space (or at the last character or a "\N"). If
            // the width by then is over maxLen, the scan rewinds to the previous space and
            // restarts the next line after it, so one word longer than maxLen still stays on its
            // own line.
            if (ch == ' ') {
                if (lastSpace != -1) {
                    if (lineWidth > maxLen) {
                        forced = 1;
                        idx = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = idx;
                        widthAtSpace = lineWidth;
                    }
                } else {
                    lastSpace = idx;
                    widthAtSpace = lineWidth;
                }
            } else if (idx == length - 1) {
                if (lastSpace != -1
                        && lineWidth + width > maxLen) {
                    forced = 1;
                    idx = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (ch == 92 && idx < length - 1 && text.charAt(idx + 1) == 'N') {
                if (lineWidth > maxLen && lastSpace != -1) {
                    forced = 1;
                    idx = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                } else {
                    forced = 1;
                    idx++;
                    lastSpace = -1;
                }
            }
            int newWidth;
            // A forced break or the last character closes a line; the width restarts at 0 plus the
            // spacing. With 5-pixel glyphs, zero spacing and maxLen 20, "aaa bbb ccc" counts three
            // lines: the space after "bbb" is reached at width 35, so the line is cut back at the
            // first space.
            if (forced == 0 && idx != length - 1) {
                newWidth = lineWidth + width;
            } else {
                lineCount++;
                newWidth = 0;
                forced = 0;
            }
            lineWidth = newWidth + effSpacing;
        }

        String[] lines = new String[lineCount];
        int lineW = 0;

        int startIdx = 0;
        int nextStart = 0;
        // startIdx is where the current line starts in text, so text positions can be turned into
        // offsets inside line.
        int lastSpace2 = -1;
        int spaceW = 0;
        int lineIdx = 0;
        String line = "";
        int forced2 = 0;
        // second pass - actually emit lines

        for (int idx = 0; idx < length; idx++) {
            char ch = text.charAt(idx);
            byte width = widths[ch & 0xFF];
            // Same decisions as the first pass; on a break, line is cut back to the character
            // before the remembered space, and nextStart points just after that space.
            if (ch == ' ') {
                if (lastSpace2 != -1) {
                    if (lineW > maxLen) {
                        forced2 = 1;
                        int cut = lastSpace2 - 1;
                        nextStart = lastSpace2 + 1;
                        idx = lastSpace2;
                        lineW = spaceW;
                        lastSpace2 = -1;
                        // Example: with startIdx 0 and the remembered space at 3, cut is 2 and
                        // line becomes its first three characters.
                        line = line.substring(0, cut - startIdx + 1);
                    } else {
                        lastSpace2 = idx;
                        spaceW = lineW;
                    }
                } else {
                    lastSpace2 = idx;
                    spaceW = lineW;
                }
            } else if (idx == length - 1) {
                if (lastSpace2 != -1
                        && lineW + width > maxLen) {
                    forced2 = 1;
                    int cut = lastSpace2 - 1;
                    nextStart = lastSpace2 + 1;
                    idx = lastSpace2;
                    lineW = spaceW;
                    lastSpace2 = -1;
                    line = line.substring(0, cut - startIdx + 1);
                }
            } else if (ch == 92 && idx < length - 1 && text.charAt(idx + 1) == 'N') {
                if (lineW > maxLen && lastSpace2 != -1) {
                    forced2 = 1;
                    int cut = lastSpace2 - 1;
                    nextStart = lastSpace2 + 1;
                    idx = lastSpace2;
                    lineW = spaceW;
                    lastSpace2 = -1;
                    line = line.substring(0, cut - startIdx + 1);
                } else {
                    forced2 = 1;
                    nextStart = idx + 2;
                    idx++;
                    lastSpace2 = -1;
                }
            }
            int newW;
            if (forced2 == 0 && idx != length - 1) {
                line = new StringBuffer().append(line).append(ch).toString();
                newW = lineW + width;
            } else {
                // A line ended by the last character, rather than by a break, still needs that
                // character appended.
                if (forced2 == 0) {
                    line = new StringBuffer().append(line).append(ch).toString();
                }
                lines[lineIdx] = line;
                lineIdx++;
                newW = 0;
                forced2 = 0;
                // The next line starts after the break: after a space break, or after the N of
                // "\N".
                startIdx = nextStart;
                line = "";
            }
            lineW = newW + effSpacing;
        }
        return lines;
    }

    /**
     * Measures the pixel width of {@code text} with {@code spacingValue} extra pixels between glyphs.
     */
    public final int measureText(String text, int spacingValue, boolean bigFont) {
        int length;
        // Spacing is counted only between glyphs, length - 1 times: "ab" with widths 6 and 7 and
        // spacing -1 measures 12; an empty string gives -spacingValue.
        int width = ((length = text.length()) - 1) * spacingValue;

        if (bigFont) {
            for (int index = 0; index < length; index++) {
                width += bigWidths[text.charAt(index) & 0xFF];
            }

        } else {
            for (int index = 0; index < length; index++) {
                width += smallWidths[text.charAt(index) & 0xFF];
            }
        }
        return width;

    }

    /**
     * Returns the maximum pixel width across {@code texts} — used to size a column.
     */
    protected final int maxTextWidth(String[] texts,
            int spacingValue, boolean bigFont) {
        int max = 0;

        // Each non-null entry is measured with the big font widths and spacing -1; an empty array
        // gives 0.
        for (int k = 0; k < texts.length; k++) {
            int measured;
            if (texts[k] != null && texts[k] != ""
                    && (measured = measureText(texts[k], -1, true)) > max) {
                max = measured;
            }
        }
        return max;
    }

    /**
     * Returns the characters of {@code text} that fall at non-negative positions
     * from {@code offset} and fit in {@code maxWidthValue} pixels.
     */
    private String clipText(String text, int offset,
            int spacingValue, int fontSel, int maxWidthValue) {
        byte[] widths = smallWidths;
        int length;
        if ((length = text.length()) <= 0) {
            return "";
        }

        String result = "";
        if (fontSel <= 4) {
            widths = bigWidths;
        }
        // Characters whose start is still below 0 are skipped as scrolled off; from the first one
        // at or past 0, each uses up its advance from the budget. With 6-pixel glyphs, zero
        // spacing and offset -10, characters 0 and 1 (at -10 and -4) are dropped and character 2
        // (at 2) is kept.
        for (int k = 0; k < length; k++) {
            char ch = text.charAt(k);
            int advance = widths[ch & 0xFF] + spacingValue;
            if (offset >= 0) {
                // Returns before the first character that would not fit whole, so a glyph is never
                // drawn cut at the right edge.
                if ((maxWidthValue -= advance) < 0) {
                    return result;
                }
                result = new StringBuffer().append(result)
                        .append(ch).toString();
            }
            offset += advance;
        }
        return result;
    }

    /**
     * Returns the position of the first character of {@code text} that lies at a
     * non-negative offset when drawing starts at {@code offset}.
     */
    private int textOffset(String text, int offset,
            int spacingValue, int fontSel) {
        byte[] widths = smallWidths;
        int length;
        if ((length = text.length()) <= 0) {
            return 0;
        }

        if (fontSel <= 4) {
            widths = bigWidths;
        }
        // Gives the x of the first character kept by clipText with the same arguments: 2 in the
        // example above. drawScrollingText and drawList add this to their start x, so partly
        // hidden glyphs are dropped whole.
        for (int k = 0; k < length; k++) {
            int advance = widths[text.charAt(k) & 0xFF] + spacingValue;
            if (offset >= 0) {
                return offset;
            }
            offset += advance;
        }
        // Returns 0 for empty text or when every character stays below 0.
        return 0;
    }

    /**
     * Plays sound clip {@code index} when effects are on and the game is shown.
     */
    public final void playSound(int index) {
        // Effects play only in soundMode 2 while active, and a missing clip is skipped.
        if (soundMode == 2 && active && sounds[index] != null) {
            sounds[index].play();
        }
    }

    /**
     * Stops the playback of the currently playing music channel (if any).
     */
    public final void releaseSlot() {
        // The slot is released rather than just stopped, and playingSlot goes back to -1 so
        // selectSlot may start another.
        if (playingSlot != -1) {
            slots[playingSlot].release();
            playingSlot = -1;
        }
    }

    /**
     * Selects {@code newIndex} as the playing channel.
     */
    public final void selectSlot(int newIndex) {
        // Asking for the slot already playing returns without restarting the track.
        if (newIndex == playingSlot) {
            return;
        }

        // releaseSlot runs first, so selectSlot(-1) just stops the music.
        releaseSlot();
        // A new slot starts only in soundMode 1 while active. playLooped gets 3 for slots 1 to 3
        // and -1 for slot 0 and slots from 4 up.
        if (playingSlot == -1 && soundMode == 1
                && newIndex != -1 && active) {
            playingSlot = newIndex;
            slots[newIndex].playLooped(newIndex != 0
                    && newIndex < 4 ? 3 : -1);
        }
    }

    /**
     * Integer distance between the centres of two map regions, divided by 16.
     */
    protected static int distance(int from, int to) {
        // Integer square root by the bit-by-bit method; starting at bit 65536 gives the floor root
        // for squared distances below 262144, that is roots up to 511.
        int dx = xCoords[from] - xCoords[to];
        int dy = yCoords[from] - yCoords[to];
        int sq = dx * dx + dy * dy;
        int root = 0;
        int bit = 65536;
        do {
            int trial = root + bit;
            root >>= 1;
            if (trial <= sq) {
                sq -= trial;
                root += bit;
            }
        } while ((bit >>= 2) != 0);
        // The remainder left in sq decides rounding: above root, the root rounds up. The result is
        // then divided by 16: centres 30 and 40 pixels apart on the two axes give root 50,
        // remainder 0, and 50 >> 4 = 3.
        return (root < sq
                ? root + 1
                : root) >> 4;
    }

    /**
     * Returns a copy of {@code text} with the first occurrence of {@code target} replaced by {@code replacement}.
     */
    protected static String replaceFirst(String text, String target,
            String replacement) {
        int index;
        // Only the first match is replaced; text without target comes back unchanged, and an empty
        // target puts the replacement in front.
        if ((index = text.indexOf(target)) != -1) {
            String prefix = text.substring(0, index);
            String result = new StringBuffer()
                    .append(prefix).append(replacement).toString();
            int end;
            if ((end = index + target.length()) < text.length()) {
                result = new StringBuffer()
                        .append(result).append(text.substring(end)).toString();
            }
            return result;
        }
        return text;
    }

    /**
     * Receives the title and body built for a command.
     */
    public abstract void showDialog(int command, String title,
            String body, boolean wide);

    /**
     * Called by buildCommand when bit 21 is the lowest pending command, before that bit is
     * cleared.
     */
    protected abstract void closeDialog();

    /**
     * Takes the lowest pending command bit and passes its text to {@link #showDialog}.
     */
    protected final void buildCommand() {
        selectedCommand = -1;

        // Scans bits 0 to 21 from the lowest, so the lowest pending command goes first; the chosen
        // bit is not cleared here, except bit 21.
        for (int i = 0; i < 22; i++) {
            if ((commandMask & 1 << i) != 0) {
                selectedCommand = i;
                break;
            }
        }
        // Bit 21, whose value 2097152 is 1 << 21, only closes the dialog and clears itself.
        if (selectedCommand == 21) {
            closeDialog();
            commandMask -= 2097152;
            return;

        }
        if (selectedCommand == -1) {
            return;
        }
        String title = null;

        String body = null;

        // Text is built only on the player's turn or for the quest; otherwise showDialog gets a
        // null title and body.
        if (playerTurn || selectedCommand == COMMAND_QUEST) {
            // Entries 110 to 131 hold "title*body"; a '*' at position 0 means there is no title.
            String raw = strings[110 + selectedCommand];
            int indexOf = raw.indexOf('*');
            body = raw.substring(indexOf + 1);
            title = indexOf == 0
                    ? null
                    : raw.substring(0, indexOf);
            // In the quest text, everything from the first backslash (92) on is dropped when the
            // game is not a campaign or hints are enabled.
            if (selectedCommand == COMMAND_QUEST && (gameMode != CAMPAIGN || hintsEnabled)) {
                body = body.substring(0, body.indexOf(92));
            }
            int append = 1;
            // Command 12 adds a forced line break and strings[145] with "<V>" replaced by the part
            // of strings[60] before '*'.
            if (selectedCommand == 12) {
                String costRaw = strings[60];
                String costName = costRaw.substring(0, costRaw.indexOf('*'));
                body = new StringBuffer()
                        .append(body).append("\\N")
                        .append(replaceFirst(strings[145], "<V>", costName)).toString();
            } else if (selectedCommand == COMMAND_CASTLE) {
                // Bit 26 + ownSide of stats[12] picks between the two '#'-separated parts of the
                // castle text (bit 28 for side 2); the part after '#' is shown alone, with no
                // description added.
                int flagsValue = stats[12];
                int hashIndex = body.indexOf('#');
                if ((flagsValue & 1 << 26 + ownSide) != 0) {
                    body = body.substring(hashIndex + 1);
                    append = 0;
                } else {
                    body = body.substring(0, hashIndex);
                }
            }
            if (append != 0) {
                body = new StringBuffer().append(body)
                        .append(describeCommand(selectedCommand, false)).toString();
            }
        }
        showDialog(selectedCommand, title, body, selectedCommand == COMMAND_QUEST);
    }

    /**
     * Builds the description body for a command.
     */
    protected final String describeCommand(int command, boolean withStats) {
        // Outside the EVENT screen, the round kind is the command itself, except for commands 9,
        // 10 and 11, which have none; on the EVENT screen the switch below sets it.
        int roundKind = this.screenId == EVENT || command == 11 || command == 9
                || command == 10
                ? -1
                : command;
        String text = "";
        if (this.screenId == EVENT) {
            switch (command) {
                case 0:
                    if (eventsEnabled) {
                        // At 4095 all twelve low bits are set, so the mask starts again before a
                        // new fortune is drawn; the loop redraws until it hits an unused bit and
                        // then marks it.
                        if (usedFortunes == 4095) {
                            usedFortunes = 0;
                        }
                        int fortune;
                        do {
                            fortune = randomInt(12);
                        } while ((usedFortunes & 1 << fortune) != 0);
                        usedFortunes += 1 << fortune;
                        // strings[40] is wrapped with an enormous width, so only its "\N" markers
                        // split it; the line at the fortune's index is the fortune text.
                        text = new StringBuffer().append(strings[42]).append(":\\N")
                                .append(wrapText(strings[40], 8000000, 8, 0)[fortune]).toString();
                    }
                    break;

                case 1:
                case 2:
                case 17:
                case 102:
                case 105:
                    roundKind = 6;
                    break;
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 100:
                    roundKind = 3;
                    break;
                case 6:
                case 12:
                case 103:
                    roundKind = 4;
                    break;
                case 9:
                case 10:
                case 11:
                    roundKind = 1;
                    break;
                case 19:
                    roundKind = 5;
                    break;
                case 20:
                    // Only in gameMode 49: with turnCount 25 this shows strings[159].
                    if (gameMode == 49) {
                        text = new StringBuffer().append(strings[155]).append(":\\N")
                                .append(strings[157 + this.turnCount / 10]).toString();
                    }
                    break;
                case 27:
                case 111:
                    roundKind = 7;
                    break;
                case 101:
                    // TREASURE (2000) shown after glyph 251 on a new line.
                    text = new StringBuffer().append("\\N").append('\u00fb').append(" ").append(TREASURE).toString();
                    break;
                case 104:
                case 106:
                case 107:
                case 108:
                case 109:
                    if (withStats) {
                        roundKind = 7;
                    }
                    break;
            }
            // On the EVENT screen a call with withStats adds 4 to stats[6], whatever the command.
            if (withStats) {
                stats[6] += 4;
            }
        }
        // A round's text is strings[166 + kind], a break, then strings[189 + kind]; kind 3 gives
        // strings[169] and strings[192].
        if (roundKind != -1) {
            text = new StringBuffer().append(strings[roundKind + 166]).append("\\N")
                    .append(strings[roundKind + 189]).toString();
            String marksText = "";
            // Kind 2 shows two different random colours as mark glyphs 245 + colour.
            if (roundKind == 2) {
                this.colourB = randomInt(6);
                do {
                    this.colourA = randomInt(6);
                } while (this.colourA == this.colourB);
                marksText = new StringBuffer().append(marksText)
                        .append((char) (245 + this.colourA)).append("    ")
                        .append((char) (245 + this.colourB)).append("   ").toString();
            } else if (roundKind == 3) {
                // On the EVENT screen commands 3, 4, 5, 7 and 8 use fixed colour pairs and 100 a
                // single random colour. Elsewhere gameMode 35 draws a single random colour,
                // colourA of -1 draws a fresh pair, and any other value keeps the existing pair.
                if (this.screenId == EVENT) {
                    switch (command) {
                        case 3:
                            this.colourA = 5;
                            this.colourB = 0;
                            break;
                        case 4:
                            this.colourA = 3;
                            this.colourB = 1;
                            break;
                        case 5:
                            this.colourA = 3;
                            this.colourB = 2;
                            break;
                        case 7:
                            this.colourA = 0;
                            this.colourB = 3;
                            break;
                        case 8:
                            this.colourA = 5;
                            this.colourB = 4;
                            break;
                        case 100:
                            this.colourA = randomInt(6);
                            this.colourB = -1;
                            break;
                    }
                } else if (roundKind == 3 && this.gameMode == 35) {
                    this.colourA = randomInt(6);
                    this.colourB = -1;
                } else if (this.colourA == -1) {
                    this.colourA = randomInt(6);
                    do {
                        this.colourB = randomInt(6);
                    } while (this.colourB == this.colourA);
                }
                // Kind 3 shows one mark: colourB, or colourA when colourB is -1.
                marksText = new StringBuffer().append(marksText)
                        .append((char) (245 + (this.colourB == -1
                                ? this.colourA
                                : this.colourB))).append("  ").toString();
            }
            // The mark overlay is loaded for kinds 2, 3 and 7, except on the EVENT screen off the
            // player's turn. The name is "UN" for kind 3 with two colours, "BSSM" for kind 7, and
            // "BS" otherwise.
            if ((this.screenId != EVENT || playerTurn)
                    && (roundKind == 2 || roundKind == 3 || roundKind == 7)) {
                this.overlayImage = loadImage(
                        new StringBuffer().append(
                                (roundKind == 3
                                && this.colourB != -1
                                ? "UN"
                                : "BS"))
                        .append(roundKind == 7
                                ? "SM"
                                : "").toString());

                // Only kinds 2 and 3 build marks; they replace "<V>" on lines of their own.
                if (marksText != "") {
                    text = replaceFirst(text, "<V>",
                            new StringBuffer().append("\\N").append(marksText).append("\\N\\N").toString());
                }
            }
        }
        // On the EVENT screen non-empty text starts two lines down, except for commands 27, 111
        // and 101.
        if (text != "") {
            text = new StringBuffer().append((this.screenId == EVENT && command != 27 && command != 111 && command != 101
                            ? "\\N\\N"
                            : ""))
                    .append(text).toString();
        }
        return text;
    }

    /**
     * Regions linked to {@code region} (and {@code region} itself when {@code includeSelf}) that {@code group} may move to.
     */
    protected final byte[] getTargets(int region,
            boolean includeSelf, UnitGroup group) {
        this.lastIndex = (byte) region;
        // At most eight targets fit, the region itself included.
        int[] targets = new int[8];
        int count;
        if (includeSelf) {
            // The region itself is left out only when the computer is moving a group and an
            // own-side group here makes group.merge(..., true) return non-zero; targets[0] is then
            // overwritten by the first link.
            count = !playerTurn && group != null
                    && this.regionGroups[region] != null
                    && this.regionGroups[region].side == ownSide
                    && group.merge(this.regionGroups[region], true) != 0
                    ? 0
                    : 1;

            targets[0] = region;
        } else {
            count = 0;
        }
        // Each pairTable entry links the regions in its low and high bytes, and either end
        // matches.
        for (int p = 0; p < pairTable.length; p++) {
            int hit = 0;
            if ((pairTable[p] & 255) == region) {
                targets[count] = (pairTable[p] >> 8) & 255;
                hit = 1;
            } else if ((pairTable[p] >> 8 & 255) == region) {
                targets[count] = pairTable[p] & 255;
                hit = 1;
            }

            // When the computer moves a group, links to an own-side group where merge returns
            // non-zero are dropped. On a type-0 region, a group holding kind 24 keeps the link
            // only if an enemy group there is worth more than half its value: a value of 50 keeps
            // it against 30 (50 < 60) but drops it against 20.
            if (hit != 0 && !playerTurn && group != null) {
                int other = targets[count];
                if (this.regionGroups[other] != null
                        && this.regionGroups[other].side == ownSide
                        && group.merge(
                                this.regionGroups[other], true) != 0) {
                    hit = 0;
                } else if (regionTypes[other] == 0) {
                    for (int j = 0; j < group.kinds.length; j++) {
                        if (group.kinds[j] == 24) {
                            hit = this.regionGroups[other] != null
                                    && this.regionGroups[other].side != ownSide
                                    && this.regionGroups[other].side != -1
                                    && group.getValue() < this.regionGroups[other].getValue() << 1
                                    ? 1
                                    : 0;
                            break;
                        }
                    }
                }
            }

            if (hit != 0) {
                count++;
            }
        }
        // Copies the hits into an array of exactly count bytes.
        byte[] result = new byte[count];
        for (int p = 0; p
                < count; p++) {
            result[p] = (byte) targets[p];
        }
        return result;
    }

    /**
     * Finds, for each of the six goal kinds, the nearest matching region to {@code region}.
     */
    protected final void searchBest(byte region) {
        // Distance 54 is the starting bound, so only regions closer than 54 can become goals.
        for (byte k = 0; k < 6; k++) {
            this.bestDistances[k] = 54;
            this.bestMoves[k] = -1;
        }
        // Regions 0 to 40 are tested against the six goals: 0 a region with an enemy group, 1 a
        // type-11 region owned by another side, 2 an empty region owned by another side, 3 an own
        // type-11 region, 4 a lair, 5 a region with an own group that merge accepts.
        for (byte candidate = 0;
                candidate < 41; candidate++) {
            for (byte choice = 0;
                    choice < 6; choice++) {
                int lairGoal = 0;
                // The lair goal applies only when the searching region is empty or holds a group
                // of kind 14 or more. A region type matching lairTypes[t] counts if bit t of
                // stats[12] is set; a match with the bit clear keeps scanning further types.
                if (choice == 4
                        && (this.regionGroups[region] == null
                        || this.regionGroups[region].kind >= 14)
                        && regionTypes[candidate] != -1) {
                    for (byte typeIdx = 0;
                            typeIdx < 8; typeIdx++) {
                        if (regionTypes[candidate]
                                == lairTypes[typeIdx]) {
                            if ((stats[12]
                                    & 1 << typeIdx) != 0) {

                                // The lair region still counts unless it holds an own-side group
                                // and the searching region is empty or merge returns non-zero.
                                lairGoal
                                        = this.regionGroups[candidate] != null
                                        && this.regionGroups[candidate].side == ownSide
                                        && (this.regionGroups[region] == null
                                        || this.regionGroups[candidate].side != ownSide
                                        || this.regionGroups[candidate].merge(
                                                        this.regionGroups[region], true)
                                        != 0)
                                        ? 0
                                        : 1;
                                break;
                            }
                        }
                    }
                }
                int dist;
                // Goal 2 always takes types below 4 or above 9, and takes types 4 to 9 with a 30
                // percent draw. Equal distances are settled by a coin flip, so equal picks vary
                // between calls.
                if (((choice == 0
                        && this.regionGroups[candidate] != null
                        && this.regionGroups[candidate].side != ownSide
                        && this.regionGroups[candidate].side != -1)
                        || (choice == 1
                        && regionTypes[candidate] == 11
                        && this.regionOwners[candidate] != ownSide)
                        || (choice == 2
                        && this.regionOwners[candidate] != ownSide
                        && this.regionGroups[candidate] == null
                        && (regionTypes[candidate] < 4
                        || regionTypes[candidate] > 9
                        || randomInt(100) < 30))
                        || (choice == 4 && lairGoal != 0)
                        || (choice == 5
                        && this.regionGroups[region] != null
                        && this.regionGroups[candidate] != null
                        && this.regionGroups[candidate].side == ownSide
                        && this.regionGroups[region].merge(
                        this.regionGroups[candidate], true) == 0)
                        || (choice == 3
                        && regionTypes[candidate] == 11
                        && this.regionOwners[candidate] == ownSide))
                        && ((dist = distance(candidate, region))
                        < this.bestDistances[choice]
                        || (dist == this.bestDistances[choice]
                        && randomInt(100) < 50))) {
                    this.bestDistances[choice] = dist;
                    this.bestMoves[choice] = candidate;
                }
            }
        }
    }

    /**
     * Units of troop kind 14 + {@code troop} that the side whose turn it is can afford, at most 5.
     */
    protected static int capacity(int troop) {
        int result;
        // Gold divided by the price in the low 24 bits, capped at 5: 700 gold at price 150 gives
        // 4.
        if ((result = sideGold[ownSide]
                / (troopPrices[troop] & 16777215)) > 5) {
            result = 5;
        }
        return result;
    }

    /**
     * Fills unset choices with the costliest or the cheapest option of each side.
     */
    protected final void resolveChoices() {
        byte[] worst = new byte[2];
        byte[] best = new byte[2];
        // Costliest and cheapest kinds are worked out only when a computer side exists; a side
        // that has already chosen uses its choice as its best.
        if (this.computerSides[0] | this.computerSides[1]) {
            for (int side = 0; side < 2; side++) {
                best[side] = this.choices[side] != -1
                        ? this.choices[side]
                        : this.battleArmies[side].kinds[0];
                worst[side] = best[side];
            }
            for (int side = 0; side < 2; side++) {
                if (this.choices[side] == -1) {
                    for (int k = 1;
                            k < this.battleArmies[side].kinds.length; k++) {
                        short cost;
                        // Strict comparisons keep the earlier kind on equal cost.
                        if ((cost = costs[this.battleArmies[side].kinds[k]])
                                > costs[best[side]]) {
                            best[side] = this.battleArmies[side].kinds[k];
                        }
                        if (cost < costs[worst[side]]) {
                            worst[side] = this.battleArmies[side].kinds[k];
                        }
                    }
                }
            }
        }

        for (int side = 0; side < 2; side++) {
            if (this.choices[side] == -1) {
                // An army with only one kind always gets it; a human side with several kinds stays
                // at -1.
                if (this.battleArmies[side].kinds.length == 1) {
                    this.choices[side]
                            = this.battleArmies[side].kinds[0];
                } else if (this.computerSides[side]) {
                    // side + 1 & 1 is the other side. The computer picks its costliest kind if
                    // that costs at least the other side's best, and its cheapest otherwise: a
                    // best of 300 against 400 picks the cheapest.
                    if (costs[best[side]]
                            >= costs[best[side + 1 & 1]]) {
                        this.choices[side] = best[side];
                    } else {
                        this.choices[side] = worst[side];
                    }
                }
            }
        }
    }

    /**
     * Builds the description text for {@code unit}.
     */
    protected final String describePiece(int unit) {
        String text;
        if (unit >= 100) {
            // Units from 100 up read strings[unit - 24] after its '*', so unit 100 reads
            // strings[76].
            String raw = strings[unit + 76 - 100];
            text = raw.substring(raw.indexOf('*') + 1);
        } else {
            String head;
            // The headline depends on the screen: the race on screen 32, the price on RECRUIT, and
            // otherwise the category.
            if (this.screenId == 32) {
                head = new StringBuffer().append(strings[19]).append(": ")
                        .append(strings[19 + races[unit]]).toString();
            } else if (this.screenId != RECRUIT) {
                String raw = strings[33];
                int star = raw.indexOf('*');
                int hash = raw.indexOf('#');
                int from;
                int to;
                // strings[33] holds three names separated by '*' and '#': units 0 to 5, 6 to 13,
                // and 14 up.
                if (unit < 6) {
                    from = 0;
                    to = star;
                } else if (unit < 14) {
                    from = star + 1;
                    to = hash;
                } else {
                    from = hash + 1;
                    to = raw.length();
                }
                head = new StringBuffer().append(strings[32]).append(": ")
                        .append(raw.substring(from, to)).toString();
            } else {
                String prefix = new StringBuffer().append(strings[98]).append(": ").toString();
                // Price from the low 24 bits of troopPrices, where the troop is the unit kind
                // minus 14, after glyph 251.
                head = new StringBuffer().append(prefix).append("\u00fb ")
                        .append(troopPrices[unit - 14] & 16777215).toString();
            }
            String line = new StringBuffer().append(head)
                    .append("\\N").toString();
            // Units below 6 get a level line; screens 32 and EVENT add a castle line, and screen
            // 32 also adds the wage.
            if (unit < 6) {
                line = new StringBuffer().append(line).append(strings[27]).append(": ")
                        .append(strings[46 + levels[unit]]).append("\\N").toString();
                if (this.screenId == 32 || this.screenId == EVENT) {
                    String counterRaw = strings[128];
                    line = new StringBuffer().append(line)
                            .append(counterRaw.substring(0, counterRaw.indexOf('*'))).append(": ")
                            .append(strings[97]).append(" ")
                            .append(heroCastles[unit]).append("\\N").toString();
                }
                if (this.screenId == 32) {
                    line = new StringBuffer().append(line).append(strings[50]).append(": ")
                            .append('\u00fb').append(" ").append(heroWages[unit])
                            .append("\\N").toString();
                }
            }

            // Units from 6 up show focusArmy's health on the FIGHTER screen in a campaign, or on
            // the EVENT screen with variant 4.
            if (unit >= 6 && (this.screenId == FIGHTER
                    && this.gameMode == CAMPAIGN
                    || (this.screenId == EVENT && this.variant == 4))) {
                line = new StringBuffer().append(line).append(strings[132])
                        .append(": ").append(this.focusArmy.health).append("\\N").toString();
            }
            // Four stat entries, each after an icon glyph (247, 249, 248, 250) and separated by
            // tabs, which take the space width.
            String line2 = new StringBuffer().append(line)
                    .append("\\N\u00f7:\t").append((packedStats[unit] & 255) * 3)
                    .append("\t").toString();
            String line3 = new StringBuffer().append(line2)
                    .append("\u00f9:\t").append(packedStats[unit] >> 8 & 255).append(" ")
                    .toString();
            String line4 = new StringBuffer().append(line3)
                    .append("\u00f8:\t").append(packedStats[unit] >> 16 & 255).append("\t").toString();
            String line5 = new StringBuffer().append(line4)
                    .append("\u00fa:\t").append(attackTable[unit] >> 16 & 255).append("\\N").toString();
            String abilities = new StringBuffer().append(line5).append("\\N").append(strings[34])
                    .append(":\\N").toString();
            // On screen 32, level 1 adds the text between '*' and '#' of strings[92] and level 0
            // adds the text after '#'; level 2 adds none.
            if (this.screenId == 32
                    && levels[unit] != 2) {
                String levelRaw = strings[92];
                int star = levelRaw.indexOf('*');
                int hash = levelRaw.indexOf('#');
                abilities
                        = new StringBuffer().append(abilities)
                        .append("- ").append(levelRaw.substring(0, star))
                        .append(" ").append(
                                levelRaw.substring(
                                        (levels[unit] == 1
                                                ? star
                                                : hash) + 1,
                                        levels[unit] == 1
                                        ? hash
                                        : levelRaw.length()))
                        .append("\\N").toString();
            }
            for (int k = 0; k
                    < 4; k++) {
                int weight;
                // A weight of 100 means no effect and is skipped.
                if ((weight = packedWeights[unit] >> (k << 3) & 255)
                        != 100) {
                    String weightRaw = strings[k + 88];
                    int star = weightRaw.indexOf('*');
                    String prefix = new StringBuffer()
                            .append(abilities).append("- ").toString();
                    String entry;
                    // For bytes 0 and 1, the word before '*' is used below 100 and the word
                    // between '*' and '#' at or above it, followed by the text after '#' and the
                    // difference: 80 shows "20%".
                    if (k < 2) {
                        int hash = weightRaw.indexOf('#');
                        entry = new StringBuffer()
                                .append(prefix).append(weightRaw.substring(
                                                weight < 100
                                                ? 0
                                                : star + 1,
                                                weight < 100
                                                ? star
                                                : hash))
                                .append(' ').append(
                                        weightRaw.substring(hash + 1))
                                .append(": ").append(
                                        Math.abs(100 - weight))
                                .append('%').toString();
                    } else {
                        // For bytes 2 and 3, 0 shows the text after '*'; any other value shows the
                        // text before '*' and weight - 100, so 130 shows "30%".
                        entry = new StringBuffer()
                                .append(prefix).append(weight == 0
                                        ? weightRaw.substring(star + 1)
                                        : new StringBuffer().append(weightRaw.substring(0,
                                                        star)).append(": ").append(weight - 100)
                                        .append('%').toString())
                                .toString();
                    }
                    // entry already contains the text so far, so each line adds to the whole
                    // description.
                    abilities = new StringBuffer().append(entry)
                            .append("\\N").toString();
                }
            }
            // The unit's own description follows, from strings[unit + 51] after its '*'.
            String descRaw = strings[unit + 51];
            String descName = descRaw.substring(
                    descRaw.indexOf('*') + 1);
            text = new StringBuffer().append(abilities)
                    .append(descName).toString();
        }
        return text;
    }

    /**
     * Builds the fight stats of {@code unit} against {@code opponentKind}.
     */
    protected final PlayerState buildStats(int unit, int opponentKind,
            boolean firstSide, boolean computer) {
        // Twenty-three fight slots: 0 to 3 the current stats, 4, 5 and 22 from attackTable, 6 to
        // 11 the two weight rows, 12 to 18 special values, and 19 to 21 the base stats.
        int[] fighterStats = {
                100, 50, 50, 50, 10, 10,
                100, 100, 100, 100, 100, 100,
                0, 0, 0,
                200, 300, 300, 400,
                100, 50, 50, 50
        };
        int side = firstSide ? 0 : 1;
        int factor = 2;
        byte hero = -1;
        if (this.gameMode == CAMPAIGN) {
            // In a campaign, factor is health / 34 + 1: health 20 gives 1 and 70 gives 3. Factor 1
            // lowers fresh stats to 80 percent, and factor 3 raises row 0 of the weights by a
            // fifth.
            factor = this.battleArmies[side].health / 34 + 1;
            // Only units from 6 up take the hero of their army's side; lower units keep -1.
            if (unit >= 6 && (hero = this.battleArmies[side].side) != -1) {
                hero = sideHeroes[hero];
            }
        }
        for (byte k = 0; k <= 2; k++) {
            // Base stats from packedStats, byte 0 tripled: a byte of 20 gives 60 in slot 19.
            fighterStats[k + 19] = (packedStats[unit] >> (k << 3) & 255)
                    * (k == 0 ? 3 : 1);
        }
        // With no carried stats, slots 0 to 2 start from the base values, so 60 becomes 48 at
        // factor 1, and slot 3 starts at 0.
        if (this.statsPerSide[side] == null) {
            for (byte k = 0; k < 3; k++) {
                fighterStats[k] = fighterStats[k + 19] * (factor == 1
                        ? 80
                        : 100) / 100;
            }
            fighterStats[3] = 0;
        } else {
            for (byte k = 0; k <= 3; k++) {
                fighterStats[k] = this.statsPerSide[side].getStat(k);
            }
        }
        fighterStats[5] = attackTable[unit] & 255;
        fighterStats[4] = attackTable[unit] >> 8 & 255;
        fighterStats[22] = attackTable[unit] >> 16 & 255;
        int[][] weights = new int[2][3];
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                weights[row][col] = 100;
            }
        }
        int[] overrides = new int[2];
        for (byte k = 0; k < 2; k++) {
            overrides[k] = 100;
        }
        // Fixed tweaks per unit kind, some of them depending on the opponent's kind code, that
        // change slots 12 to 17 or set weights and overrides.
        switch (unit) {
            case 3:
                fighterStats[12] = 30;
                break;
            case 4:
                fighterStats[13] = 12;
                break;
            case 6:
                fighterStats[14] = 45;
                break;
            case 7:
                fighterStats[14] = 22;
                break;
            case 10:
                if (this.statsPerSide[side] == null) {
                    fighterStats[1] >>= 1;
                    fighterStats[2] >>= 1;
                }
                break;
            case 11:
                fighterStats[15] <<= 1;
                switch (kindCodes[opponentKind]) {
                    case 17:
                    case 33:
                        overrides[0] = 30;
                        break;
                    case 34:
                        overrides[0] = 300;
                        break;
                }
                break;
            case 13:
                fighterStats[16] = 0;
                fighterStats[17] = 0;
                break;
            case 14:
                if (kindCodes[opponentKind] == 18) {
                    weights[1][0] = 47;
                }
                break;
            case 15:
                fighterStats[14] = 38;
                fighterStats[13] = 23;
                break;
            case 16:
                if (kindCodes[opponentKind] == 34) {
                    for (byte k = 0; k <= 1; k++) {
                        weights[0][k] = 30;
                    }
                }
                break;
            case 17:
                if (kindCodes[opponentKind] == 33) {
                    for (byte k = 0; k <= 1; k++) {
                        weights[0][k] = 30;
                    }
                }
                break;
            case 18:
                if (opponentKind < 6) {
                    overrides[0] = 125;
                }
                break;
            case 19:
                if (opponentKind == 14) {
                    weights[0][0] = 160;
                }
                if (kindCodes[opponentKind] != 34
                        && kindCodes[opponentKind] != 18) {
                    break;
                }
                overrides[1] = 40;
                break;
            case 20:
                fighterStats[15] <<= 1;
                break;
            case 21:
                fighterStats[12] = 25;
                break;
            case 22:
                if (kindCodes[opponentKind] == 18
                        || kindCodes[opponentKind] == 17) {
                    overrides[0] = 70;
                    overrides[1] = 70;
                }
                break;
        }
        // An override replaces columns 0 and 1 of its row; column 2 keeps its value.
        for (byte k = 0; k < 2; k++) {
            if (overrides[k] != 100) {
                for (byte k2 = 0; k2 <= 1; k2++) {
                    weights[k][k2] = overrides[k];
                }
            }
        }
        // The matchup index is the first side's kind code times 4 plus the second side's kind
        // code. The first side reads the low byte and the second the high byte, and only weight
        // [0][0] is scaled by it.
        int mix = matchupTable[
                (kindCodes[firstSide ? unit : opponentKind] << 2)
                + kindCodes[firstSide ? opponentKind : unit]]
                >> (firstSide ? 0 : 8) & 255;
        for (int k = 0; k < 1; k++) {
            weights[0][k] = weights[0][k] * mix / 100;
        }
        // Integer scaling by percentages: weight 100 with mix 120 and a row-0 byte of 90 gives
        // 120, then 108, and factor 3 adds 21 for 129.
        for (int k = 0; k
                <= 1; k++) {
            weights[1][k] = weights[1][k] * (packedWeights[unit]
                    >> k * 8 & 255) / 100;
            weights[0][k] = weights[0][k] * (packedWeights[unit]
                    >> (16 + k * 8) & 255) / 100;
        }
        if (factor == 3) {
            for (int k = 0; k <= 2; k++) {
                weights[0][k] += weights[0][k] / 5;
            }
        }
        // Slots 6 to 11 take the weights in row order.
        for (int k = 0; k < 6; k++) {
            fighterStats[k + 6] = weights[k / 3][k % 3];
        }
        return new PlayerState(computer, unit, fighterStats,

                hero);
    }

    /**
     * Packs the game state into the stats array.
     */
    protected final void packState() {
        // Mode 49 saves nothing.
        if (this.gameMode == 49) {
            return;
        }
        int packedHeroes = 0;

        int packedInPlay = 0;
        // One byte per side in each packed int, side 0 in the low byte.
        for (byte side = 0; side < 4; side++) {
            packedHeroes += (sideHeroes[side] & 255) << (side
                    << 3);
            packedInPlay += sidesInPlay[side]
                    << (side
                            << 3);
            stats[side + 20] = homeCastles[side];
            stats[side + 35] = sideGold[side];
        }
        // Without a map, only the side data above is written and saveStats is not called.
        if (this.regionOwners == null) {
            return;
        }
        // Offset 24 minus the map offset, in two 16-bit halves: offsetX -100 stores 124.
        stats[7] = (-this.offsetX + 24)
                + ((-this.offsetY + 24) << 16);
        stats[10] = this.turnCount;
        stats[11] = ownSide;
        // -4096 clears the low 12 bits, so only they carry usedFortunes and the bits above are
        // kept.
        stats[8] = (stats[8] & -4096)
                + this.usedFortunes;
        stats[17] = this.commandMask;
        stats[18] = packedHeroes;
        stats[19] = packedInPlay;
        int packedOwners = 0;
        // Layout of stats: owners of regions 0 to 40 in stats[24] to stats[34], four per int; gold
        // in 35 to 38; three ints per group from stats[39]; slot 41 in stats[162] to stats[164];
        // extraByte in stats[165].
        for (byte region = 0; region < 42; region++) {
            if (region == 41) {
                packPiece(
                        this.variant == 2
                        || this.variant
                        == 3
                        ? this.extraPiece
                        : null,
                        region);
                stats[165] = this.extraByte;
            } else {
                packPiece(this.regionGroups[region], region);
                int shift = (region & 3) << 3;
                packedOwners += (this.regionOwners[region] & 255)
                        << shift;
                // A word is written after every fourth region; region 40, the last, is written
                // alone into stats[34].
                if (shift == 24 || region == 40) {
                    stats[24 + (region >> 2)] = packedOwners;
                    packedOwners = 0;
                }
            }
        }
        saveStats();
    }

    /**
     * Packs a unit group into the stats array starting at slot 39 + 3 * {@code index}.
     */
    protected final void packPiece(UnitGroup group, int index) {
        // Each group takes up to three ints: a head, then kind bytes.
        int baseIndex = 39 + index * 3;
        if (group != null) {
            // Head: delay in bits 0 to 7, health from bit 8, side in bits 16 to 23, and target
            // from bit 24. Health is not masked, so values of 256 or more spill into the side
            // byte.
            int head = (group.delay & 255) + (group.health << 8)
                    + ((group.side & 255) << 16)
                    + (group.target << 24);
            stats[baseIndex] = head;
            // The first data word starts with the number of kinds in its low byte, then one byte
            // per kind: count in the low 3 bits and kind in the upper 5. Kinds [14, 20] with
            // counts [3, 5] give 2 + (3 << 8) + (14 << 11) + (5 << 16) + (20 << 19).
            int packed = group.kinds.length;
            int shift = 8;
            ++baseIndex;
            for (byte k = 0;
                    k < group.kinds.length; k++) {
                packed += (group.counts[k]
                        << shift) + (group.kinds[k] << shift + 3);
                // The first word holds kinds 0 to 2, and later kinds go into the next word from
                // bit 0.
                if (k == 2 || k == group.kinds.length - 1) {
                    stats[baseIndex] = packed;
                    packed = 0;
                    shift = 0;
                    ++baseIndex;
                } else {
                    shift += 8;
                }
            }
        } else {
            // An empty slot stores only 1073741824 (bit 30 alone) in its head.
            stats[baseIndex] = 1073741824;
        }
    }

    /**
     * Clips to the visible part of the rectangle; returns true if none of it
     * is visible (caller should skip drawing).
     */
    protected final boolean clipToViewport(Graphics graphics, int left, int top,
            int w, int h, int limit, Sprite sprite) {
        // A positive limit keeps drawing below that y; a negative limit keeps it above
        // screenHeight + limit.
        if (left <= this.screenWidth && top <= this.screenHeight
                && left + w >= 0 && top + h >= 0
                && top + h >= limit && top <= this.screenHeight + limit) {

            if (limit < 0) {
                int maxH = this.screenHeight + limit - top;
                if (h > maxH) {
                    h = maxH;
                }
            } else if (limit > 0 && top < limit) {
                // The top is moved down to limit: top 10, h 30 and limit 20 become top 20, h 21.
                h -= limit - top - 1;
                top = limit;
            }
            if (sprite != null) {
                // The sprite receives the right and bottom edges, not the width and height.
                sprite.setClip(graphics, left, top, left + w, top + h);
            } else {
                graphics.setClip(left, top, w, h);
            }

            return false;
        }
        return true;
    }

    /**
     * Draws a single text line, scrolling it horizontally if it is wider
     * than the available width.
     */
    protected final void drawScrollingText(Graphics graphics, int lineY,
            String text, int fontSel, int spacingValue) {
        int textWidth = measureText(text,
                spacingValue, fontSel <= 4);
        int inset = this.padding;
        int usable = this.screenWidth - (inset << 1);
        int startX;
        // Text wider than the usable width scrolls; anything narrower is centred. This uses the
        // same scroll fields as the list.
        if (textWidth > usable) {
            if (this.scrollTimer++ > this.scrollDelay) {
                this.scrollPos -= this.scrollStep;
                // Reverses at each end and waits again: text 150 pixels wide in 100 usable pixels,
                // with step 2, moves left until scrollPos passes -51 and then back until it passes
                // 0.
                if ((this.scrollStep > 0
                        && this.scrollPos < -(textWidth
                        - usable + 1))
                        || (this.scrollStep < 0 && this.scrollPos > 0)) {
                    this.scrollStep = -this.scrollStep;
                    this.scrollTimer = 0;
                }
            }
            startX = inset + textOffset(text,
                    this.scrollPos, spacingValue, fontSel);
            text = clipText(text, this.scrollPos, spacingValue,
                    fontSel, usable);
        } else {
            startX = inset + (usable - textWidth >> 1);
        }
        drawText(graphics, text, startX, lineY,
                spacingValue, fontSel, 0, 0);
    }

    /**
     * Tiles image {@code image} across the rectangle.
     */
    protected static void tileImage(Graphics graphics, int left, int top,
            int width, int height, Image image) {
        // The clip is set to the rectangle and left there; tiles start at the top-left, and the
        // clip cuts off the last row and column.
        graphics.setClip(left, top, width, height);

        int right = width + left;
        int bottom = height + top;
        for (;
                top < bottom; top += image.getHeight()) {
            for (int tileX = left;
                    tileX
                    < right; tileX += image.getWidth()) {
                graphics.drawImage(image, tileX, top, 20);
            }
        }
    }

    /**
     * Draws the separator lines and, unless {@code middleY} is -10000, the outer frame with its side ornaments centred on {@code middleY}.
     */
    public final void drawFrame(Graphics graphics, int middleY,
            int line1, int line2) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(7824128);
        // -10000 for a line, or for middleY below, means skip it.
        if (line1 != -10000) {
            graphics.fillRect(0, line1, this.screenWidth, 1);
        }
        if (line2 != -10000) {
            graphics.fillRect(0, line2, this.screenWidth, 1);
        }
        int tabWidth = this.tabImage.getWidth();
        int tabHeight = this.tabImage.getHeight() >> 2;
        // Two tab frames side by side, centred on the screen.
        int tabX = (this.screenWidth >> 1) - tabWidth;
        if (line1 != -10000) {
            int tabY = line1
                    - tabHeight;
            graphics.setClip(tabX, tabY,
                    tabWidth << 1,
                    tabHeight);
            // Above line1: the second frame on the left, the fourth on the right.
            graphics.drawImage(this.tabImage,
                    tabX, tabY - tabHeight, 20);
            graphics.drawImage(this.tabImage,
                    tabX + tabWidth,
                    tabY - (tabHeight * 3), 20);
        }
        if (line2 != -10000) {
            int tabY = line2
                    + 1;
            graphics.setClip(tabX, tabY,
                    tabWidth << 1,
                    tabHeight);
            // Below line2: the first frame on the left, the third on the right.
            graphics.drawImage(this.tabImage, tabX,
                    tabY, 20);
            graphics.drawImage(this.tabImage,
                    tabX + tabWidth,
                    tabY - (tabHeight << 1), 20);
        }
        if (middleY == -10000) {
            return;
        }
        int cornerHalf = this.cornerImage.getWidth() >> 1;
        int innerW = this.screenWidth - (cornerHalf << 1);
        int innerH = this.screenHeight - (cornerHalf << 1);
        int[] colors;
        (colors = new int[3])[0] = 0;
        colors[1] = 10983680;
        colors[2] = 0;
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

        // Three one-pixel bands along each edge between the corners, in the colours of colors from
        // the outside in.
        for (int band = 0; band < 3; band++) {
            graphics.setColor(colors[band]);
            graphics.fillRect(cornerHalf, band, innerW, 1);
            graphics.fillRect(cornerHalf,
                    this.screenHeight - 1 - band, innerW, 1);
            graphics.fillRect(band, cornerHalf, 1, innerH);
            graphics.fillRect(this.screenWidth - 1 - band,
                    cornerHalf, 1, innerH);
        }
        int edgeW = this.edgeHorizontal.getWidth();
        int edgeH = this.edgeHorizontal.getHeight() >> 2;
        graphics.setClip(0, 0, cornerHalf, cornerHalf);
        // One quadrant of cornerImage per corner: top-left, then top-right, bottom-right and
        // bottom-left, chosen by shifting the image half its width or height.
        graphics.drawImage(this.cornerImage, 0, 0, 20);
        int midX = cornerHalf >> 1;
        graphics.setClip(midX, 0, edgeW, edgeH);
        // Ornament strips next to the corners: strip 0 at top-left, 3 at top-right, 2 at
        // bottom-right and 1 at bottom-left.
        graphics.drawImage(this.edgeHorizontal, midX, 0, 20);
        int rightX = this.screenWidth - cornerHalf;
        graphics.setClip(rightX, 0,
                cornerHalf, cornerHalf);
        graphics.drawImage(this.cornerImage,
                rightX - cornerHalf, 0, 20);
        int rightEdgeX = rightX
                - edgeW + (cornerHalf >> 1);
        graphics.setClip(rightEdgeX, 0, edgeW,
                edgeH);
        graphics.drawImage(this.edgeHorizontal,
                rightEdgeX, -edgeH * 3, 20);
        int bottomY = this.screenHeight
                - cornerHalf;
        graphics.setClip(rightX, bottomY, cornerHalf,
                cornerHalf);
        graphics.drawImage(this.cornerImage,
                rightX - cornerHalf, bottomY
                - cornerHalf, 20);
        int bottomEdgeY = this.screenHeight - edgeH;

        graphics.setClip(
                rightEdgeX, bottomEdgeY, edgeW, edgeH);
        graphics.drawImage(this.edgeHorizontal,
                rightEdgeX, bottomEdgeY - (edgeH << 1), 20);
        graphics.setClip(0, bottomY, cornerHalf,
                cornerHalf);
        graphics.drawImage(this.cornerImage,
                0, bottomY - cornerHalf, 20);
        graphics.setClip(midX, bottomEdgeY,
                edgeW, edgeH);

        graphics.drawImage(this.edgeHorizontal,
                midX, bottomEdgeY - edgeH, 20);
        // Side ornaments centred on middleY, 2 * edgeW tall: strips 3 and 2 of edgeVertical on the
        // left, 1 and 0 on the right, the upper one first.
        int sideY = middleY - edgeW;
        graphics.setClip(0, sideY, edgeH,
                edgeW << 1);
        graphics.drawImage(this.edgeVertical,
                edgeH * -3, sideY, 20);
        graphics.drawImage(this.edgeVertical,
                -(edgeH << 1), sideY + edgeW, 20);
        int rightSideX = this.screenWidth - edgeH;
        graphics.setClip(rightSideX, sideY, edgeH,
                edgeW << 1);
        graphics.drawImage(this.edgeVertical,
                rightSideX - edgeH, sideY, 20);
        graphics.drawImage(this.edgeVertical,
                rightSideX, sideY + edgeW, 20);
    }

    /**
     * Draws an outlined cross of the given size.
     */
    protected static void drawOutlinedCross(Graphics graphics, int cx, int cy,
            int size, int colorA, int colorB) {
        // colorB draws a one-pixel outline around each diagonal plus short caps above and below
        // the four ends.
        graphics.setColor(colorB);

        graphics.drawLine(cx - 1, cy,
                cx + size - 2, cy + size);
        graphics.drawLine(cx + 2, cy, cx + size
                + 1, cy + size);

        graphics.drawLine(cx + 2, cy
                + size, cx + size + 1, cy);
        graphics.drawLine(cx - 1, cy + size,
                cx
                + size - 2, cy);

        graphics.drawLine(cx, cy - 1, cx + 1,
                cy - 1);
        graphics.drawLine(cx + size - 1, cy - 1,
                cx + size, cy - 1);
        graphics.drawLine(cx, cy + size + 1,
                cx + 1, cy
                + size + 1);
        graphics.drawLine(cx + size - 1,
                cy + size + 1, cx + size, cy + size + 1);
        // colorA draws each diagonal two pixels thick over the outline, forming an X in a
        // size-by-size box.
        graphics.setColor(colorA);
        graphics.drawLine(cx + 1, cy, cx + size,
                cy + size);

        graphics.drawLine(cx, cy, cx + size - 1, cy
                + size);
        graphics.drawLine(cx + 1, cy + size,
                cx + size, cy);
        graphics.drawLine(cx, cy + size, cx
                + size - 1, cy);
    }

    /**
     * Sets up the one-line option list.
     */
    public final void initList(int columnXValue,
            int topValue, int widthValue,
            int heightValue, String[] itemsValue,
            int unusedA, int unusedB, int unusedC,
            int unusedD, int unusedE, int scrollIndexValue, int unusedF) {
        // Fixed list settings: big font 0, spacing -1, gap 3, centred items.
        this.columnX = columnXValue;
        this.top = topValue;
        this.maxWidth = widthValue;
        this.height = heightValue;
        this.listSpacing = -1;
        this.listFont = 0;
        this.gap = 3;
        this.items = itemsValue;
        this.alignKind = 1;
        this.itemX = null;
        this.itemWidths = null;
        // Room for "< " on the left and " >" on the right is taken from the width, and the text
        // start moves past the left arrow.
        this.columnX += measureText("< ", this.listSpacing,
                true);
        this.maxWidth = this.maxWidth - measureText("< ",
                this.listSpacing, true)
                - measureText(" >", this.listSpacing, true);
        this.rowHeight = this.bigLineHeight;
        this.lineHeight = this.rowHeight;
        measureText("W", this.listSpacing,
                this.listFont <= 4);
        this.scrollStep = this.scrollStartSpeed;
        this.scrollPos = 0;
        this.scrollTimer = 0;
        this.listIndex = scrollIndexValue;
        this.visibleCount = 0;
        this.scrollOffset = 0;
        this.itemX = new int[this.items.length];
        this.itemWidths = new int[this.items.length];
        // When only one item would be left out, all items count as visible.
        this.visibleCount = this.height
                - (this.rowHeight << 1);
        this.visibleCount /= this.lineHeight;
        this.visibleCount = this.visibleCount >= this.items.length
                ? this.items.length
                : this.visibleCount;
        if (this.visibleCount + 1 == this.items.length) {
            this.visibleCount = this.items.length;
        }
        this.textY = this.top + (this.height
                - this.visibleCount * this.lineHeight + this.gap >> 1);
        // Centres a single line of lineHeight within height.
        this.textY = this.top + (this.height - this.lineHeight >> 1);
        for (int k = 0; k < this.items.length; k++) {
            String text = this.items[k];
            int ellipsisW = measureText("...", this.listSpacing, true);
            this.itemWidths[k]
                    = measureText(text, this.listSpacing, true);
            // An item as wide as the space or wider is shortened to fit with "...": with maxWidth
            // 80 and an ellipsis of 9, the text is clipped to 71 pixels. Its x is computed from
            // this shortened width.
            if (this.itemWidths[k]
                    >= this.maxWidth) {
                text = new StringBuffer().append(clipText(text,
                        0, this.listSpacing,
                        this.listFont,
                        this.maxWidth - ellipsisW)).append("...").toString();
            }
            if (this.alignKind == 1) {
                this.itemX[k]
                        = this.columnX
                        + (this.maxWidth
                        - measureText(
                                text, this.listSpacing, true) >> 1);
            } else if (this.alignKind == 2) {
                this.itemX[k]
                        = this.columnX
                        + this.maxWidth
                        - measureText(text, this.listSpacing,
                        true);
            } else {
                this.itemX[k] = this.columnX;
            }
        }
        // A start index past the end falls back to item 0.
        if (this.listIndex >= this.items.length) {
            this.listIndex = 0;
        }
        // Sets scrollOffset so the selected item falls in the visible window, clamped to the end
        // of the list.
        if (this.listIndex >= this.visibleCount) {
            this.scrollOffset = this.listIndex;
            if (this.scrollOffset + this.visibleCount
                    >= this.items.length) {
                this.scrollOffset
                        = this.items.length - this.visibleCount;
            }
        }
    }

    /**
     * Replaces entry {@code index} with text {@code text} and re-measures.
     */
    public final void setItem(int index, String text) {
        // Indices past the end are ignored.
        if (index >= this.items.length) {
            return;
        }
        // Same measuring and placing as initList, with the font taken from listFont.
        boolean bigFont = this.listFont <= 4;

        this.items[index] = text;
        int ellipsisW = measureText("...",
                this.listSpacing, bigFont);
        this.itemWidths[index] = measureText(text, this.listSpacing, bigFont);
        if (this.itemWidths[index]
                >= this.maxWidth) {
            text = new StringBuffer().append(clipText(text, 0, this.listSpacing,
                    this.listFont, this.maxWidth - ellipsisW)).append("...").toString();
        }
        if (this.alignKind == 1) {
            this.itemX[index] = this.columnX
                    + (this.maxWidth - measureText(text,
                            this.listSpacing, bigFont) >> 1);
        } else if (this.alignKind == 2) {
            this.itemX[index] = this.columnX
                    + this.maxWidth
                    - measureText(
                            text, this.listSpacing, bigFont);
        } else {
            this.itemX[index] = this.columnX;
        }
    }

    /**
     * Cycles to the next/previous entry when the user presses up/down.
     */
    public final void updateScroll() {
        int previous = this.listIndex;
        if (upPressed || downPressed) {
            // Up wins when both keys are down. selectionMoved runs before the wrap below, so it
            // can see -1 or items.length.
            this.listIndex += upPressed ? -1 : 1;
            selectionMoved();
            this.scrollTimer = 0;
            this.scrollPos = 0;
            this.scrollStep = this.scrollStartSpeed;
            if (this.listIndex < 0) {
                this.listIndex = this.items.length - 1;
            }
            if (this.listIndex >= this.items.length) {
                this.listIndex = 0;
            }
        }
        // Only an item wider than maxWidth scrolls; the scroll restarts from 0 whenever the
        // selection changes.
        if (this.itemWidths[this.listIndex]
                > this.maxWidth) {
            if (this.scrollTimer++ > this.scrollDelay) {
                this.scrollPos -= this.scrollStep;
                if ((this.scrollStep > 0
                        && this.scrollPos < -(this.itemWidths[
                                this.listIndex] - this.maxWidth + 1))
                        || (this.scrollStep < 0
                        && this.scrollPos > 0)) {
                    this.scrollStep = -this.scrollStep;
                    this.scrollTimer = 0;
                }
            }
        }
        // With one item the index wraps back to the same place, so no sound plays.
        if (previous != this.listIndex) {
            playSound(8);
        }
    }

    /**
     * Renders the list inside the current frame.
     */
    public final void drawList(Graphics graphics) {
        boolean bigFont = this.listFont <= 4;
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The panel's height comes from the header image plus 3, or rowHeight plus 4, and it is
        // centred on the list area.
        int panelH = this.headerImage != null
                ? this.headerImage.getHeight()
                + 3
                : this.rowHeight + 4;
        int panelY = this.top - (panelH - this.height >> 1);
        Sprite.drawGradient(graphics, 0, panelY, this.screenWidth, panelH,
                1387287, 2180132, true);
        graphics.setColor(6646543);
        graphics.fillRect(0, panelY, this.screenWidth, 1);
        graphics.fillRect(0, panelY + panelH, this.screenWidth, 1);
        panelY += 2;
        if (this.headerImage != null) {
            int halfW = this.headerImage.getWidth() >> 1;
            graphics.setClip(0, panelY, halfW, this.headerImage.getHeight());
            graphics.drawImage(this.headerImage, 0, panelY, 20);
            graphics.setClip(this.screenWidth - halfW, panelY, halfW, this.headerImage.getHeight());
            // The image is shifted so that its right half falls in the right-hand clip.
            graphics.drawImage(this.headerImage, this.screenWidth
                    - (halfW << 1), panelY, 20);
        }
        String text = this.items[this.listIndex];
        int shift = 0;
        int rowY = this.textY + (this.headerImage == null
                ? 0
                : 1);
        // A wide item is drawn from scrollPos, clipped to maxWidth - 1 and shifted by textOffset.
        if (this.itemWidths[this.listIndex]
                > this.maxWidth) {
            shift = textOffset(
                    text, this.scrollPos,
                    this.listSpacing, this.listFont);
            text = clipText(text, this.scrollPos,
                    this.listSpacing, this.listFont, this.maxWidth
                    - 1);
        }
        drawText(graphics, text, this.itemX[this.listIndex]
                + shift, rowY, this.listSpacing,
                this.listFont, 0, 0);
        // At the first or last item the arrow uses listFont + 4: with font 0 that draws big image
        // B instead of A.
        if ((this.listFlags & 7) > 3) {
            drawText(graphics, "<", this.columnX
                    - measureText("< ", this.listSpacing, bigFont),
                    this.textY,
                    0, this.listFont
                    + (this.listIndex == 0 ? 4 : 0), 0, 0);
        }
        if ((this.listFlags & 7) > 3) {
            drawText(graphics, ">", this.columnX
                    + this.maxWidth + measureText(" ", this.listSpacing, bigFont),
                    this.textY,
                    0, this.listFont + (this.listIndex
                            == this.items.length - 1 ? 4 : 0
                    ), 0, 0);
        }
    }

    /**
     * Selects the index of {@code optionId} in the option ids, or 0 if absent.
     */
    protected final void findOptionIndex(int optionId) {
        // The first matching id wins; if none matches, option 0 is selected.
        for (int k = 0; k < this.optionIds.length; k++) {

            if (this.optionIds[k] == optionId) {
                this.selectedOption = k;
                return;
            }
        }
        this.selectedOption = 0;
    }
}
