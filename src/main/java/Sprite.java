/*
 * Loads vector frames from a data file and draws them, and answers hit tests and bounds for
 * regions of the owning BattleScreen. load walks the file once, recording each frame's start
 * offset, size and a scale of 256, and keeps the reader; draw, computeBounds and containsPoint
 * each seek that reader to a frame offset, so they share its position. Image pieces are blitted
 * through a clip rectangle, and polygons are scaled, offset and filled as triangle fans by the
 * static scanline filler fillTriangle. drawGradient is a separate static helper for banded
 * vertical fades.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frame data: a frame count byte, then per frame a command count byte, two shorts and the commands.
// Command 3 is an image piece: x, y, width, height and the image offset as shorts.
// Other commands are polygons: a color int, a point count short and an x and y short per point.
public final class Sprite {
/**
 * Per-frame scale where 256 means 100%; draw applies it only to polygon points, and a scale of 0
 * makes draw skip the frame.
 */
int[] scales;

	private BattleScreen owner;
	private DataReader reader;
	private int[] frameOffsets;
	private int[] frameWidths;
	private int[] frameHeights;
	/**
	 * The clip edges start as the full screen; draw culls image pieces against them and restores
	 * the Graphics clip to them after each piece.
	 */
	private int clipLeft;
	private int clipTop;
	private int clipRight;
	private int clipBottom;
	private Image image;

	public Sprite(BattleScreen battleScreen) {
		this.owner = battleScreen;
		this.reader = null;
		this.clipLeft = 0;
		this.clipTop = 0;
		this.clipRight = this.owner.screenWidth;
		this.clipBottom = this.owner.screenHeight;
	}

	/** Returns width scaled by the frame's scale (256 = 100%). */
	public final int getScaledWidth(int frameIdx) {
		return (this.frameWidths[frameIdx] * this.scales[frameIdx]) >> 8;
	}

	/** Returns height scaled by the frame's scale (256 = 100%). */
	public final int getScaledHeight(int frameIdx) {
		return (this.frameHeights[frameIdx] * this.scales[frameIdx]) >> 8;
	}

	/**
	 * Only headers are read in full; bodies are skipped by size, so a polygon with 5 points takes
	 * 1 + 4 + 2 + 20 = 27 bytes, and an image piece 1 + 12. Each offset points at the frame's
	 * command-count byte.
	 */
	public final void load(String dataFile, Image image) {
		this.image = image;
		DataReader dataReader = this.owner.openReader(dataFile);
		int frameCount = dataReader.readByte();
		this.frameOffsets = new int[frameCount];
		this.frameWidths = new int[frameCount];
		this.frameHeights = new int[frameCount];
		this.scales = new int[frameCount];

		for (int i = 0; i < frameCount; i++) {
			this.frameOffsets[i] = dataReader.position;
			int numCommands = dataReader.readByte();
			this.frameWidths[i] = dataReader.readShort();
			this.frameHeights[i] = dataReader.readShort();
			this.scales[i] = 256;

			for (int j = 0; j < numCommands; j++) {
				if (dataReader.readByte() == 3) {
					dataReader.skip(12);
				} else {
					dataReader.skip(4);
					int pointCount = dataReader.readShort();
					dataReader.skip(pointCount << 2);
				}
			}
		}

		this.reader = dataReader;
	}

	/**
	 * Stores edges but gives Graphics a width and height: (10, 20, 110, 70) becomes a clip of 100
	 * by 50 at (10, 20).
	 */
	public final void setClip(Graphics g, int minX, int minY, int maxX, int maxY) {
		this.clipLeft = minX;
		this.clipTop = minY;
		this.clipRight = maxX;
		this.clipBottom = maxY;
		g.setClip(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * Bit 24 of fillColor draws odd rows in a lighter colour (each channel +64, capped at 255);
	 * bit 25 fills every row in fillColor; with neither, odd rows are left empty.
	 * Graphics.setColor ignores the top byte, so the flag bits do not affect the colour.
	 */
	public static void fillTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int fillColor, int oddRowColor) {
		g.setColor(fillColor);
		boolean lightOddRows = (0x1000000 & fillColor) != 0;
		boolean noScanLines = (0x2000000 & fillColor) != 0;
		// Three compare-and-swaps sort the vertices so that y0 <= y1 <= y2.
		if (y0 > y1) {
			int tmpX = x1;
			int tmpY = y1;
			x1 = x0;
			y1 = y0;
			x0 = tmpX;
			y0 = tmpY;
		}
		if (y1 > y2) {
			int tmpX = x2;
			int tmpY = y2;
			x2 = x1;
			y2 = y1;
			x1 = tmpX;
			y1 = tmpY;
		}
		if (y0 > y1) {
			int tmpX = x1;
			int tmpY = y1;
			x1 = x0;
			y1 = y0;
			x0 = tmpX;
			y0 = tmpY;
		}

		// Edges use 16.16 fixed point: xL follows the long edge 0 to 2 and xR follows 0 to 1, then
		// 1 to 2. Example: (0,0) to (4,2) steps 2 pixels per row. The two loops cover rows y0 to
		// y2 - 1, so the bottom row is not drawn.
		int dx0 = (x1 - x0) << 16;
		int dx1 = (x2 - x0) << 16;
		int dx2 = (x2 - x1) << 16;
		int dy0 = y1 - y0;
		int dy1 = y2 - y0;
		int dy2 = y2 - y1;
		int xL = x0 << 16;
		int slope0;
		int xR;
		if (dy0 != 0) {
			slope0 = dx0 / dy0;
			xR = xL;
		} else {
			slope0 = 0;
			xR = x1 << 16;
		}

		int slope1;
		if (dy1 != 0) {
			slope1 = dx1 / dy1;
		} else {
			slope1 = 0;
		}

		int slope2;
		if (dy2 != 0) {
			slope2 = dx2 / dy2;
		} else {
			slope2 = 0;
		}

		// The oddRowColor argument is replaced here; otherwise it is passed through to the odd-row
		// branch unchanged.
		if (lightOddRows) {
			oddRowColor = 0;
			for (int i = 0; i < 3; i++) {
				int channel = (fillColor >> (i << 3)) & 0xFF;
				if ((channel += 64) > 255) {
					channel = 255;
				}
				oddRowColor += channel << (i << 3);
			}
		}
		while (dy0 > 0) {
			int xLInt = xL >> 16;
			int xRInt = xR >> 16;
			boolean shouldDraw = true;
			if (!noScanLines) {
				if ((y0 & 1) == 0) {
					if (lightOddRows) {
						g.setColor(fillColor);
					}
				} else if (lightOddRows) {
					g.setColor(oddRowColor);
				} else {
					shouldDraw = false;
				}
			}
			if (shouldDraw) {
				// Spans run from the smaller x to the larger, with both ends included.
				if (xRInt > xLInt) {
					g.fillRect(xLInt, y0, xRInt - xLInt + 1, 1);
				} else {
					g.fillRect(xRInt, y0, xLInt - xRInt + 1, 1);
				}
			}
			xL += slope1;
			xR += slope0;
			dy0--;
			y0++;
		}
		while (dy2 > 0) {
			int xLInt = xL >> 16;
			int xRInt = xR >> 16;
			boolean shouldDraw = true;
			if (!noScanLines) {
				if ((y0 & 1) == 0) {
					if (lightOddRows) {
						g.setColor(fillColor);
					}
				} else if (lightOddRows) {
					g.setColor(oddRowColor);
				} else {
					shouldDraw = false;
				}
			}
			if (shouldDraw) {
				if (xRInt > xLInt) {
					g.fillRect(xLInt, y0, xRInt - xLInt + 1, 1);
				} else {
					g.fillRect(xRInt, y0, xLInt - xRInt + 1, 1);
				}
			}
			xL += slope1;
			xR += slope2;
			dy2--;
			y0++;
		}
	}

	/**
	 * Channels are held times 256 so the step per 2-row band keeps a fraction. Example: black to
	 * 0xFF0000 over 10 rows gives red 0, 51, 102, 153, 204, so the end colour itself is not
	 * reached; an odd height gets a final 1-row band.
	 */
	public static void drawGradient(Graphics g, int rectX, int startY, int rectWidth, int totalHeight, int startColor, int endColor, boolean useEvenRows) {
		int startR = (startColor & 0xFF0000) >> 8;
		int startG = startColor & 0xFF00;
		int startB = (startColor & 0xFF) << 8;
		int endR = (endColor & 0xFF0000) >> 8;
		int endG = endColor & 0xFF00;
		int endB = (endColor & 0xFF) << 8;
		int deltaR = endR - startR;
		int deltaG = endG - startG;
		int deltaB = endB - startB;
		int rowCount = totalHeight >> 1;
		if (rowCount != 0) {
			deltaR /= rowCount;
			deltaG /= rowCount;
			deltaB /= rowCount;
		}
		int endY = startY + totalHeight;
		while (startY < endY - 1) {
			g.setColor(startR >> 8, startG >> 8, startB >> 8);
			g.fillRect(rectX, startY, rectWidth, 2);
			startR += deltaR;
			startG += deltaG;
			startB += deltaB;
			startY += 2;
		}
		if (startY == endY - 1) {
			g.setColor(startR >> 8, startG >> 8, startB >> 8);
			g.fillRect(rectX, startY, rectWidth, 1);
		}
	}

	/**
	 * Region r reads frame r + 1, so the file needs at least 42 frames, and every command is read
	 * as a polygon. Left and top start from the two header shorts and right and bottom from
	 * -100000, then each point widens them.
	 */
	public final void computeBounds() {
		for (int region = 0; region < 41; region++) {
			this.reader.position = this.frameOffsets[region + 1];
			int commandCount = this.reader.readByte();
			this.owner.regionLeft[region] = this.reader.readShort();
			this.owner.regionTop[region] = this.reader.readShort();
			this.owner.regionRight[region] = -100000;
			this.owner.regionBottom[region] = -100000;

			for (int cmdIdx = 0; cmdIdx < commandCount; cmdIdx++) {
				this.reader.readByte();
				this.reader.readInt();
				int pointCount = this.reader.readShort();

				for (int pt = 0; pt < pointCount; pt++) {
					short ptX = this.reader.readShort();
					short ptY = this.reader.readShort();
					if (ptX < this.owner.regionLeft[region]) {
						this.owner.regionLeft[region] = ptX;
					}
					if (ptX > this.owner.regionRight[region]) {
						this.owner.regionRight[region] = ptX;
					}
					if (ptY < this.owner.regionTop[region]) {
						this.owner.regionTop[region] = ptY;
					}
					if (ptY > this.owner.regionBottom[region]) {
						this.owner.regionBottom[region] = ptY;
					}
				}
			}
		}
	}

	/**
	 * Reads frame region + 1 as polygons only. After dropping the count by one, the last point is
	 * the apex, and the point is tested against triangles formed by each consecutive pair of
	 * points (the pair after the second-last wrapping to the first) together with that apex; it is
	 * inside when all three edge cross products agree in sign.
	 */
	public final boolean containsPoint(int region, int px, int py) {
		DataReader dataReader = this.reader;
		dataReader.position = this.frameOffsets[region + 1];
		int commandCount = dataReader.readByte();
		dataReader.readShort();
		dataReader.readShort();

		for (int cmdIdx = 0; cmdIdx < commandCount; cmdIdx++) {
			dataReader.readByte();
			dataReader.readInt();
			int pointCount = dataReader.readShort();
			int[] xPoints = new int[pointCount];
			int[] yPoints = new int[pointCount];

			for (int pt = 0; pt < pointCount; pt++) {
				xPoints[pt] = dataReader.readShort();
				yPoints[pt] = dataReader.readShort();
			}

			pointCount--;

			for (int pt = 0; pt < pointCount; pt++) {
				int nextIdx = pt + 1;
				if (nextIdx == pointCount) {
					nextIdx = 0;
				}
				boolean orientation = ((xPoints[nextIdx] - xPoints[pt]) * (py - yPoints[pt])) > ((px - xPoints[pt]) * (yPoints[nextIdx] - yPoints[pt]));
				boolean orientation2 = ((xPoints[pointCount] - xPoints[nextIdx]) * (py - yPoints[nextIdx])) > ((px - xPoints[nextIdx]) * (yPoints[pointCount] - yPoints[nextIdx]));
				if (orientation & orientation2 || ((!orientation) & (!orientation2))) {
					boolean orientation3 = ((xPoints[pt] - xPoints[pointCount]) * (py - yPoints[pointCount])) > ((px - xPoints[pointCount]) * (yPoints[pt] - yPoints[pointCount]));
					if ((orientation & orientation2 & orientation3) || (!orientation & !orientation2 & !orientation3)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * A bad frame index, an unloaded sprite or a zero scale draws nothing. Image pieces keep their
	 * size; polygons take colorOverride unless it is -1, then are scaled and offset and filled as
	 * a fan from vertex 0.
	 */
	public final void draw(Graphics g, int frameIdx, int posX, int posY, int colorOverride) {
		if (this.frameOffsets == null || this.reader == null || frameIdx < 0 || frameIdx >= this.frameOffsets.length) {
			return;
		}
		int scale = this.scales[frameIdx];
		if (scale == 0) {
			return;
		}
		this.reader.position = this.frameOffsets[frameIdx];
		int commandCount = this.reader.readByte();
		this.reader.readShort();
		this.reader.readShort();
		for (int cmdIdx = 0; cmdIdx < commandCount; ++cmdIdx) {
			if (this.reader.readByte() == 3) {
				short pieceX = this.reader.readShort();
				short pieceY = this.reader.readShort();
				int w = this.reader.readShort();
				int h = this.reader.readShort();
				short imageX = this.reader.readShort();
				short imageY = this.reader.readShort();
				int destX = pieceX + posX;
				int destY = pieceY + posY;

				if (destX >= this.clipRight || destY >= this.clipBottom || destX + w <= this.clipLeft || destY + h <= this.clipTop) {
					continue;
				}

				int drawX = destX;
				int drawY = destY;
				int drawW = w;
				int drawH = h;

				if (drawX < this.clipLeft) {
					drawW -= this.clipLeft - drawX;
					drawX = this.clipLeft;
				}
				if (drawX + drawW > this.clipRight) {
					drawW = this.clipRight - drawX;
				}
				if (drawY < this.clipTop) {
					drawH -= this.clipTop - drawY;
					drawY = this.clipTop;
				}
				if (drawY + drawH > this.clipBottom) {
					drawH = this.clipBottom - drawY;
				}

				g.setClip(drawX, drawY, drawW, drawH);
				// The image is placed so that its offset (imageX, imageY) lands at the piece
				// position, and the clip shows only the piece's rectangle.
				g.drawImage(this.image, destX - imageX, destY - imageY, Graphics.TOP | Graphics.LEFT);
				g.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
				continue;
			}
			{
				int fillColor = this.reader.readInt();
				if (colorOverride != -1) {
					fillColor = colorOverride;
				}

				int pointCount = this.reader.readShort();
				int[] xVerts = new int[pointCount];
				int[] yVerts = new int[pointCount];

				for (int pt = 0; pt < pointCount; pt++) {
					xVerts[pt] = this.reader.readShort();
					yVerts[pt] = this.reader.readShort();
				}

				// Example: at scale 128 the point (10, -6) becomes (5, -3) before posX and posY
				// are added.
				if (scale != 256) {
					for (int pt = 0; pt < pointCount; pt++) {
						xVerts[pt] *= scale;
						yVerts[pt] *= scale;
						xVerts[pt] >>= 8;
						yVerts[pt] >>= 8;
					}
				}

				for (int pt = 0; pt < pointCount; pt++) {
					xVerts[pt] += posX;
					yVerts[pt] += posY;
				}

				for (int pt = 2; pt < pointCount; pt++) {
					fillTriangle(g, xVerts[0], yVerts[0], xVerts[pt - 1], yVerts[pt - 1], xVerts[pt], yVerts[pt], fillColor, -1);
				}

			}
		}
	}
}
