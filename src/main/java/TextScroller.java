/*
 * Lays out wrapped text inside a rectangle and draws it in one of three behaviours chosen by mode:
 * 0 scrolls with the up/down keys, 4 reveals lines typewriter-style while also allowing key
 * scrolling, and 1 scrolls upward on its own. configure (or layoutText for new text in the same
 * box) must run before update and paint, which the game calls each frame. update moves topIndex
 * and the pixel scrollOffset; paint reads them, plus the per-line x positions cached at layout, to
 * place each line and blinking "{" and "}" markers.
 */
import javax.microedition.lcdui.Graphics;

public final class TextScroller
{
	private BattleScreen game;
	public String[] lines;
	private int x, y;
	private int width;
	private int height;
	private int fontSel;
	private int spacing;
	private int align;
	private int mode;

	/**
	 * Extra pixels between lines: 5 for fontSel up to 4, otherwise 5/2 = 2 by integer division.
	 */
	public int lineGap;
	public int topIndex;
	/**
	 * y of the first visible row; paint offsets every line from it.
	 */
	private int baseY;
	private int lineHeight;
	private int fontHeight;
	/**
	 * Rows that fit in the box, never more than the line count.
	 */
	public int visibleLines;
	/**
	 * Pixel shift within the current row; positive moves text up, negative down.
	 */
	public int scrollOffset;
	private int scrollStep;
	private boolean scrolling;
	private boolean topAligned;
	public boolean atEnd;
	private boolean idle;

	private int pauseTicks;

	private int[] lineX;
	private int[] lineWidths;

	public int shownLines; // typewriter mode: count of visible lines

	public TextScroller(BattleScreen game)
	{
		this.game = game;
	}

	public final void configure(String text, int x, int y, int width, int height, int fontSel, int spacing, int align, int mode)
	{
		this.mode = mode;
		this.scrolling = true;

		lineGap = 5/(fontSel > 4 ? 2 : 1);

		// Align values 4 and up keep the low alignment but pin the text to the top instead of
		// centring it vertically.
		topAligned = align >= 4;
		if (topAligned) align -= 4;

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.fontSel = fontSel;
		this.spacing = spacing;
		this.align = align;

		layoutText(text);
	}

	public final void layoutText(String text)
	{
		atEnd = false;
		// Keeps update and paint from using the arrays while they are rebuilt; cleared once layout
		// finishes.
		idle = true;

		lines = null;
		lineX = null;
		lineWidths = null;
		scrolling = true;
		scrollOffset = 0;

		lines = game.wrapText(text, width, fontSel, spacing);
		shownLines = 0;

		lineX = new int[lines.length];
		lineWidths = new int[lines.length];

		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			lineWidths[i] = game.measureText(line, spacing, fontSel < 8);

			// 1 centres, 2 right-aligns and any other value left-aligns each line within width.
			if (align == 1)
				lineX[i] = x + ((width - game.measureText(line, spacing, fontSel < 8)) >> 1);
			else if (align == 2)
				lineX[i] = x + width - game.measureText(line, spacing, fontSel < 8);
			else
				lineX[i] = x;
		}

		fontHeight = fontSel < 8 ? game.bigLineHeight : game.smallLineHeight;
		lineHeight = fontHeight + lineGap;
		// Example: height 100, fontHeight 12 and lineGap 5 give (100 - 12) / 17 = 5 rows.
		visibleLines = height - fontHeight;
		visibleLines /= lineHeight;
		visibleLines = visibleLines >= lines.length ? lines.length : visibleLines;
		scrollStep = 4;
		// Auto-scroll starts with all but one row above the text, so the first line enters at the
		// bottom.
		topIndex = mode == 1 ? -visibleLines+1 : 0;

		if (!topAligned)
		{
			// When only one line would be hidden, every line is shown rather than adding a scroll
			// for it.
			if (visibleLines+1 == lines.length)
				visibleLines = lines.length;

			// Centres the block of visibleLines rows vertically in the box.
			baseY = y + ((height - (visibleLines*lineHeight) + lineGap) >> 1);
		}
		else
			baseY = y + (fontHeight >> 1);

		idle = false;
	}

	public final void update()
	{
		if (idle) return;
		
		switch (mode)
		{
			case 0: // Scrolled with the up/down keys
			case 4: // Typewriter scrolling
				// Once the typewriter has revealed more than fits, the view moves down one line
				// per extra line and atEnd reports when the bottom is passed.
				if (mode == 4 && shownLines > visibleLines)
				{
					shownLines = visibleLines;
					topIndex++;
					atEnd = topIndex + visibleLines > lines.length;
				}

				if (game.upHeld)
				{
					scrollOffset -= scrollStep;
					// Each held frame moves 4 pixels; a full row of travel, or reaching the top,
					// steps topIndex and keeps the remainder.
					if (scrollOffset < -lineHeight || topIndex == 0)
					{
						topIndex--;
						scrollOffset = topIndex <= 0 ? 0 : scrollOffset % lineHeight;
					}
				}
				else if (game.downHeld)
				{
					scrollOffset += scrollStep;
					if (scrollOffset > lineHeight || topIndex + visibleLines == lines.length)
					{
						topIndex++;
						scrollOffset = topIndex + visibleLines >= lines.length ? 0 : scrollOffset % lineHeight;
					}
				}

				if (topIndex < 0)
					topIndex = 0;

				// Clamps so the last window ends on the last line.
				if (topIndex + visibleLines > lines.length - 1)
				{
					topIndex = lines.length - visibleLines;
					break;
				}
				break;

			case 1: // Automatic scroll, faster while down is held
				// Without down held, the text moves only on every fourth call (pauseTicks counts 0
				// to 3), by 2 pixels; holding down moves 8 pixels every call.
				if (pauseTicks++ <= 2 && !game.downHeld) break;
				pauseTicks = 0;

				if (scrolling) // Still scrolling
				{
					scrollOffset += (game.downHeld ? 8 : scrollStep >> 1);
					if (scrollOffset > lineHeight) { topIndex++; scrollOffset %= lineHeight; }
					// Stops once the last line has scrolled past the top; pauseTicks is set to
					// -12.
					if (topIndex > lines.length) { topIndex = lines.length; scrolling = false; atEnd = true; pauseTicks = -12; }
				}
				break;
		}
	}

	/**
	 * Returns the top y of the text area when top is true, otherwise the height of the block.
	 */
	public final int getExtent(boolean top)
	{
		if (top)
		{
			if (visibleLines < lines.length) return baseY -(fontHeight >> 1);
			else return baseY;
		}
		
		if (visibleLines < lines.length) return visibleLines*(lineHeight+2);
		else return visibleLines*lineHeight - lineGap;
	}

	public final void paint(Graphics g)
	{
		if (idle) return;

		int finalX = 0;
		int finalY = 0;

		switch (mode)
		{
			case 0: // Scrolled with the up/down keys
				// Markers are drawn during 4 of every 8 frames, so they blink.
				if ((game.frameCount & 7) > 3)
				{
					if (topIndex > 0 || scrollOffset > 0)
					{
						finalX = x + ((width - game.measureText("{", spacing, fontSel <= 4)) >> 1);
						finalY = baseY - fontHeight + 1;
						game.drawText(g, "{", finalX, finalY, 0, fontSel, 0, 0);
					}

						if (!((topIndex + visibleLines >= lines.length) && scrollOffset >= 0))
						{
							finalX = x + ((width - game.measureText("{", spacing, fontSel <= 4)) >> 1);
							finalY = baseY + (visibleLines * lineHeight) - lineGap - 1;
							game.drawText(g, "}", finalX, finalY, 0, fontSel, 0, 0);
						}
				}
				break;

			case 4: // Typewriter scrolling
				if ((game.frameCount & 7) > 3)
				{
					if (topIndex > 0 || scrollOffset > 0)
					{
						finalX = x + ((width - game.measureText("{", spacing, fontSel <= 4)) >> 1);
						finalY = baseY - fontHeight + 1;
						game.drawText(g, "{", finalX, finalY, 0, fontSel, 0, 0);
					}

						if (!((topIndex + visibleLines >= lines.length) && scrollOffset >= 0))
						{
							finalX = x + ((width - game.measureText("{", spacing, fontSel <= 4)) >> 1);
							finalY = baseY + (visibleLines * lineHeight) - lineGap - 1;
							game.drawText(g, "}", finalX, finalY, 0, fontSel, 0, 0);
						}
				}
				break;

			case 1: // Automatic scroll, no arrows
				break;

			default:
				return;
		}
		
		// A partly scrolled-out first row is skipped when moving up, and the last row is dropped
		// when the offset is negative.
		int start = scrollOffset > 0 ? 1 : 0;
		int end = mode == 4 ? shownLines : visibleLines;
		end = scrollOffset < 0 ? end - 1 : end;

		for (int i = start; i < end; i++)
		{
			int lineIndex;
			if ((lineIndex = topIndex + i) >= 0 && lineIndex < lines.length)
			{
				finalY = baseY + (i * lineHeight) - scrollOffset;
				// On these screens a line whose first char is 245 or higher is skipped if the
				// overlay image would run past the bottom of the area, otherwise raised by half
				// the line gap.
				if ((game.screenId == GameState.EVENT || game.screenId == 64) && lines[lineIndex].length() > 0 && lines[lineIndex].charAt(0) >= 245)
				{
					if (finalY + game.overlayImage.getWidth() > (baseY + visibleLines*lineHeight)) continue; // Would fall below the visible region
						finalY -= (lineGap >> 1);
				}

				game.drawText(g, lines[lineIndex], lineX[lineIndex], finalY, spacing, fontSel, 0, 0);
			}
		}
	}
}
