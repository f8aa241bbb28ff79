/*
 * Writes through a DataOutputStream into an in-memory buffer. Every writer returns this, so calls
 * chain, and bytes() copies out all that has been written so far.
 */
package jobs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Big-endian data files in the layouts the engine reads. */
public final class Bin {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	public Bin i(int... values) throws IOException {
		for (int value : values) {
			out.writeInt(value);
		}
		return this;
	}

	/**
	 * Only the low 16 bits of each value are kept, so 65537 writes 1 and -1 writes 0xFFFF.
	 */
	public Bin s(int... values) throws IOException {
		for (int value : values) {
			out.writeShort(value);
		}
		return this;
	}

	public Bin b(int... values) throws IOException {
		for (int value : values) {
			out.writeByte(value);
		}
		return this;
	}

	public Bin raw(byte[] data) throws IOException {
		out.write(data);
		return this;
	}

	/** A short count of UTF-16 units, then the units. */
	public Bin utf(String text) throws IOException {
		out.writeShort(text.length());
		out.writeChars(text);
		return this;
	}

	public byte[] bytes() {
		return bytes.toByteArray();
	}
}
