/*
 * Presents one record store as a single growable byte buffer with a cursor, offering big-endian
 * reads and writes in the style of DataInput and DataOutput. open loads record 1 into memory,
 * creating the store when mode bit 4 is set. Reads and writes move position, and writes grow size;
 * flush or close writes the first size bytes back to record 1. Store names are the given path with
 * tmpIndex appended, so open and delete must use the same path. Reads and writes throw IOException
 * when the store is not open with the matching mode bit.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStream {
	/**
	 * Store name actually opened, the argument plus tmpIndex; close sets it back to null.
	 */
	protected String path;
	protected RecordStore store;
	// mode bits: 1 = read, 2 = write, 4 = create if missing
	protected int mode;
	/**
	 * Whole content of record 1; after growth it can be longer than size, and only the first size
	 * bytes are valid and persisted.
	 */
	protected byte[] buffer;
	/**
	 * Read/write cursor shared by both directions; within this class only close resets it, to 0.
	 */
	protected int position;
	/**
	 * High-water mark of bytes loaded or written; reads stop here.
	 */
	protected int size;
	/**
	 * Suffix appended to every store name in open and delete.
	 */
	protected static int tmpIndex = 0;

	public RecordStream() {
	}

	public boolean open(String path, int mode) {
		// Flushes and closes any store already open and zeroes position and size, so a reused
		// object starts at offset 0.
		this.close();

		this.path = path + tmpIndex;
		this.mode = mode;
		try {
			if ((mode & 4) != 0) {
				store = RecordStore.openRecordStore(path + tmpIndex, true);

				// An existing store keeps its saved bytes in record 1. A new store gets a 1-byte
				// record so that record 1 exists for later setRecord calls, while size stays 0 so
				// a reader sees it as empty.
				if (store.getNumRecords() > 0) {
					buffer = store.getRecord(1);
					size = buffer.length;
				} else {
					buffer = new byte[1024];
					store.addRecord(buffer, 0, 1);
				}
			} else {
				// Without bit 4 a missing store makes openRecordStore throw, which lands in the
				// catch and returns false.
				store = RecordStore.openRecordStore(path + tmpIndex, false);
				store.getNumRecords();
				buffer = store.getRecord(1);
				size = buffer.length;
			}
			return true;
		} catch (Exception e) {
			// Failures are not rethrown; the exception text is kept in Debug.lastLogged.
			Debug.lastLogged = e.toString();
		}
		return false;
	}

	public void close() {
		if (store != null) {
			// Pending writes are saved before the handle is dropped, so callers need no explicit
			// flush before close.
			this.flush();

			try {
				store.closeRecordStore();
				// If closeRecordStore throws, store stays non-null, though the other fields are
				// still reset below.
				store = null;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		this.path = null;
		this.mode = 0;
		this.buffer = null;
		this.position = 0;
		this.size = 0;
	}

	public void flush() {
		if (store != null) {
			try {
				// Overwrites record 1 with the first size bytes whatever the mode; a size of 0
				// writes an empty record.
				store.setRecord(1, buffer, 0, size);
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean delete(String path) {
		try {
			// Uses the same tmpIndex suffix as open; returns false if the store is missing or
			// cannot be deleted.
			RecordStore.deleteRecordStore(path + tmpIndex);
			return true;
		} catch (RecordStoreException e) {
		}
		return false;
	}

	// -------------------- INPUT STREAM ------------------------------------------------------------------------

	public int readUnsignedByte() throws IOException {
		if (store != null && (mode & 1) != 0) {
			// End of data is signalled by -1 rather than an exception; the typed readers turn it
			// into EOFException.
			if (position >= size) {
				return -1;
			}
			return (buffer[position++] & 0xFF);
		} else {
			throw new IOException();
		}
	}

	public void readBytes(byte[] b, int off, int len) throws IOException { // throws EOFException
		if (store != null && (mode & 1) != 0) {
			if (b == null) {
				throw new NullPointerException();
			} else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return;
			} else if (size - position < len) {
				throw new EOFException();
			} else {
				System.arraycopy(buffer, position, b, off, len);
				position += len;
			}
		} else {
			throw new IOException();
		}
	}

	public boolean readBoolean() throws IOException {
		int ch = readUnsignedByte();
		if (ch < 0) {
			throw new EOFException();
		}
		return (ch != 0);
	}

	public byte readByte() throws IOException {
		int ch = readUnsignedByte();
		if (ch < 0) {
			throw new EOFException();
		}
		return (byte) (ch);
	}

	public int readShort() throws IOException {
		int ch1 = readUnsignedByte();
		int ch2 = readUnsignedByte();
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		}
		// Either byte being -1 makes the OR negative. The result is unsigned, 0 to 65535: bytes
		// 0x01 0x02 give 258, and 0xFF 0xFF give 65535, not -1.
		return (int) ((ch1 << 8) + (ch2 << 0));
	}

	public int readInt() throws IOException {
		int ch1 = readUnsignedByte();
		int ch2 = readUnsignedByte();
		int ch3 = readUnsignedByte();
		int ch4 = readUnsignedByte();
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException();
		}
		// Big-endian; the top byte shifted by 24 overflows into the sign bit, so 0xFF 0xFF 0xFF
		// 0xFE gives -2.
		return (int) ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

	public long readLong() throws IOException {
		// Java evaluates left to right, so the first int read is the high word; the mask stops a
		// negative low word from sign-extending and borrowing from the high word.
		return ((long) (readInt()) << 32) + ((long) readInt() & 0xFFFFFFFFL);
	}

	public String readUTF() throws IOException {
		// The length prefix counts encoded bytes, not characters, so a char array of that size
		// always has room.
		int utflen = readShort();
		char[] to = new char[utflen];
		byte[] used = new byte[utflen];
		int ch2, ch3, strLen = 0, thisCount = 0;
		readBytes(used, 0, utflen);
		while (thisCount < utflen) {
			int character = used[thisCount] & 0xFF;

			// The high nibble of the lead byte picks the sequence length: 0 to 7 means one byte,
			// 12 and 13 two, 14 three. A stray continuation byte (8 to 11) or a four-byte lead
			// (15) is rejected.
			switch (character >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// 0xxxxxxx
				thisCount++;
				to[strLen++] = (char) character;
				break;
			case 12:
			case 13:
				// 110x xxxx 10xx xxxx
				thisCount += 2;
				if (thisCount > utflen) {
					throw new UTFDataFormatException();
				}
				ch2 = used[thisCount - 1];
				if ((ch2 & 0xC0) != 0x80) {
					throw new UTFDataFormatException();
				}
				// For example 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9, and the pair 0xC0 0x80
				// decodes to char 0, matching writeUTF.
				to[strLen++] = (char) (((character & 0x1F) << 6) | ((ch2 & 0x3F) << 0));
				break;
			case 14:
				// 1110 xxxx 10xx xxxx 10xx xxxx
				thisCount += 3;
				if (thisCount > utflen) {
					throw new UTFDataFormatException();
				}
				ch2 = used[thisCount - 2];
				ch3 = used[thisCount - 1];
				if (((ch2 & 0xC0) != 0x80) || ((ch3 & 0xC0) != 0x80)) {
					throw new UTFDataFormatException();
				}
				to[strLen++] = (char) (((character & 0x0F) << 12) | ((ch2 & 0x3F) << 6) | ((ch3 & 0x3F) << 0));
				break;
			default:
				throw new UTFDataFormatException();
			}
		}
		return new String(to, 0, strLen);
	}

	// -------------------- OUTPUT STREAM ------------------------------------------------------------------------

	public void writeByte(int b) throws IOException {
		if (store != null && (mode & 2) != 0) {
			// Grows only when the cursor reaches the end, to position + 1024, copying the size
			// valid bytes; size then follows the cursor upward.
			if (position >= buffer.length) {
				byte[] newBuffer = new byte[position + 1024];
				System.arraycopy(buffer, 0, newBuffer, 0, size);
				buffer = newBuffer;
			}
			buffer[position++] = (byte) b;
			if (position > size) {
				size = position;
			}
		} else {
			throw new IOException();
		}
	}

	public void writeBytes(byte[] b) throws IOException {
		this.writeBytesRange(b, 0, b.length);
	}

	public void writeBytesRange(byte[] b, int off, int len) throws IOException {
		if (store != null && (mode & 2) != 0) {
			if (b == null) {
				throw new NullPointerException();
			} else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return;
			}
			// Grows when the data would reach or pass the end: position 1000 and len 30 in a
			// 1024-byte buffer give a new buffer of 1000 + 1024 = 2024, and a len above 1024 sizes
			// it by len instead.
			if (position + len >= buffer.length) {
				byte[] newBuffer = new byte[position + (1024 > len ? 1024 : len)];
				System.arraycopy(buffer, 0, newBuffer, 0, size);
				buffer = newBuffer;
			}
			System.arraycopy(b, off, buffer, position, len);
			position += len;
			if (position > size) {
				size = position;
			}
		} else {
			throw new IOException();
		}
	}

	public void writeBoolean(boolean v) throws IOException {
		writeByte((v) ? 1 : 0);
	}

	public void writeByteInt(int v) throws IOException {
		// Only the low 8 bits of v are written, so 300 is stored as 44.
		writeByte((v >>> 0) & 0xFF);
	}

	public void writeInt(int v) throws IOException {
		writeByte((v >>> 24) & 0xFF);
		writeByte((v >>> 16) & 0xFF);
		writeByte((v >>> 8) & 0xFF);
		writeByte((v >>> 0) & 0xFF);
	}

	public void writeLong(long v) throws IOException {
		writeByte((int) (v >>> 56) & 0xFF);
		writeByte((int) (v >>> 48) & 0xFF);
		writeByte((int) (v >>> 40) & 0xFF);
		writeByte((int) (v >>> 32) & 0xFF);
		writeByte((int) (v >>> 24) & 0xFF);
		writeByte((int) (v >>> 16) & 0xFF);
		writeByte((int) (v >>> 8) & 0xFF);
		writeByte((int) (v >>> 0) & 0xFF);
	}

	public void writeUTF(String str) throws IOException {
		int strlen = str.length();
		int encodedLength = 0;
		char[] from = new char[strlen];
		int c;
		int count = 0;
		str.getChars(0, strlen, from, 0);
		for (int i = 0; i < strlen; i++) {
			c = from[i];
			// Char 0 falls outside this range and takes the two-byte form 0xC0 0x80, so no zero
			// byte is written for it.
			if ((c >= 0x0001) && (c <= 0x007F)) {
				encodedLength++;
			} else if (c > 0x07FF) {
				encodedLength += 3;
			} else {
				encodedLength += 2;
			}
		}
		// The prefix is two bytes, so more than 65535 encoded bytes cannot be described, and the
		// string is rejected before anything is written.
		if (encodedLength > 65535) {
			throw new UTFDataFormatException();
		}
		// Prefix and body are built in one array and written by a single writeBytes call, so the
		// buffer grows at most once.
		byte[] to = new byte[encodedLength + 2];
		to[count++] = (byte) ((encodedLength >>> 8) & 0xFF);
		to[count++] = (byte) ((encodedLength >>> 0) & 0xFF);
		for (int i = 0; i < strlen; i++) {
			c = from[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
				to[count++] = (byte) c;
			} else if (c > 0x07FF) {
				to[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				to[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				to[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			} else {
				to[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				to[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			}
		}
		writeBytes(to);
	}
}
