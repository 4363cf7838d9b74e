// The bytes of one game resource, read in order from position (big-endian numbers).
public final class DataReader {

	public byte[] bytes;

	public int length;

	public int position;

	public DataReader(byte[] bytes, int length) {
		this.bytes = bytes;
		this.length = length;
	}

	public final byte readByte() {
		return position < length ? bytes[position++] : -1;
	}

	public final short readShort() {
		return (short) ((readByte() & 0xFF) << 8 | readByte() & 0xFF);
	}

	public final int readInt() {
		return (readShort() & 0xFFFF) << 16 | readShort() & 0xFFFF;
	}

	/** Reads one line of text, one byte a character, up to a line feed or the end. */
	public final String readString() {
		StringBuffer text = new StringBuffer();
		while (position < length && bytes[position] != '\n') {
			char ch = (char) (bytes[position++] & 0xFF);
			if (ch != '\r') {
				text.append(ch);
			}
		}
		position++;
		return text.toString();
	}

	public final void skip(int count) {
		position += count;
	}
}
