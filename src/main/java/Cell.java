// One cell of the 8x8 board: the piece in it and its match state.
public final class Cell {

	/** The piece: its colour in the low three bits, its special kind above; -1 for none. */
	public short value = -1;

	/** Match and effect marks of the current resolve pass. */
	public short flags;

	/** Filled anew in the current refill pass. */
	public boolean refilled;

	/** Already activated in the current pass. */
	public boolean visited;

	public final void clear() {
		value = -1;
		flags = 0;
		refilled = false;
		visited = false;
	}

	public final void copyFrom(Cell other) {
		value = other.value;
		flags = other.flags;
		refilled = other.refilled;
		visited = other.visited;
	}
}
