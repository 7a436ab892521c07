/*
 * Parses a bundled binary table into per-column typed arrays and a hash index from the key
 * column's text to its record number. open reads a header, then a type and name per column, then
 * every record field by field. getRow turns one record back into strings, and findRow looks one up
 * by key. A failed format check makes open return null rather than throw.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class Database {
	protected int signature;
	protected int flags;
	protected int dataOffset;
	protected int version;
	protected int keyColumn;
	protected int columnCount;
	protected int recordCount;
	/**
	 * 0 means big-endian; any other value means little-endian for every multi-byte read after the
	 * signature.
	 */
	protected int byteOrder;
	protected int encoding;
	protected int[] columnTypes;
	protected String[] columnNames;
	protected Hashtable index;
	protected Object[] columns;

	private Database() {
	}

	public static Database open(String path) throws IOException {
		// A missing resource yields null rather than an exception.
		InputStream in = path.getClass().getResourceAsStream(path);
		if (in == null) {
			return null;
		}

		try {
			// header: signature, version, flags, data offset, key column, column count, record count
			int signature = readUnsignedShort(in, 0);
			int version = readUnsignedByte(in);
			int flags = readUnsignedByte(in);
			// Bit 7 picks the byte order and the low four bits the string encoding; flags 129
			// gives byteOrder 1 and encoding 1.
			int byteOrder = (flags & 128) >> 7;
			int encoding = flags & 15;
			// Stored but not used to seek; records are read straight after the column headers.
			int dataOffset = readInt(in, byteOrder);
			int keyColumn = readUnsignedByte(in);
			int columnCount = readUnsignedByte(in);
			int recordCount = readUnsignedShort(in, byteOrder);
			if (signature != 17474) {
				return null;
			}

			if (encoding != 1) {
				return null;
			}

			if (version != 1) {
				return null;
			}

			if (keyColumn < 0 || keyColumn >= columnCount) {
				return null;
			}

			int[] columnTypes = new int[columnCount];
			String[] columnNames = new String[columnCount];
			Object[] columns = new Object[columnCount];

			for (int index = 0; index < columnCount; ++index) {
				columnTypes[index] = readUnsignedByte(in);
				columnNames[index] = readString(in, byteOrder, encoding);
				// Types 1 to 4 hold byte, short, int and string values; any other type rejects the
				// file.
				switch (columnTypes[index]) {
					case 1:
						columns[index] = new byte[recordCount];
						break;
					case 2:
						columns[index] = new short[recordCount];
						break;
					case 3:
						columns[index] = new int[recordCount];
						break;
					case 4:
						columns[index] = new String[recordCount];
						break;
					default:
						return null;
				}
			}

			// maps the key column's value to the record number
			Hashtable rowIndex = new Hashtable(recordCount);
			String temp = null;
			Integer position = null;

			for (int i = 0; i < recordCount; ++i) {
				for (int j = 0; j < columnCount; ++j) {
					Object column = columns[j];
					switch (columnTypes[j]) {
						case 1: {
							byte[] bColumn = (byte[]) column;
							bColumn[i] = (byte) readUnsignedByte(in);
							if (j == keyColumn) {
								temp = "" + (bColumn[i] & 255);
								position = new Integer(i);
							}
							break;
						}
						case 2: {
							short[] tColumn = (short[]) column;
							tColumn[i] = (short) readUnsignedShort(in, byteOrder);
							if (j == keyColumn) {
								temp = "" + (tColumn[i] & '\uffff');
								position = new Integer(i);
							}
							break;
						}
						case 3: {
							int[] iColumn = (int[]) column;
							iColumn[i] = readInt(in, byteOrder);
							if (j == keyColumn) {
								temp = "" + iColumn[i];
								position = new Integer(i);
							}
							break;
						}
						case 4: {
							String[] sColumn = (String[]) column;
							sColumn[i] = readString(in, byteOrder, encoding);
							if (j == keyColumn) {
								temp = sColumn[i];
								position = new Integer(i);
							}
							break;
						}
						default:
							break;
					}
				}

				// A repeated key replaces the earlier entry, so findRow returns the last record
				// with that value.
				rowIndex.put(temp, position);
			}

			Database db = new Database();
			if (db == null) {
				return null;
			}

			db.signature = signature;
			db.flags = flags;
			db.dataOffset = dataOffset;
			db.version = version;
			db.keyColumn = keyColumn;
			db.columnCount = columnCount;
			db.recordCount = recordCount;
			db.byteOrder = byteOrder;
			db.encoding = encoding;
			db.columnTypes = columnTypes;
			db.columnNames = columnNames;
			db.index = rowIndex;
			db.columns = columns;
			return db;
		} catch (Exception e) {
			throw e;
		} finally {
			in.close();
		}

	}

	/**
	 * Must be the last call on an instance, since later accessors meet null fields.
	 */
	public void close() {
		this.columnTypes = null;
		this.columnNames = null;
		this.index.clear();
		this.index = null;
		this.columns = null;
	}

	public int getRecordCount() {
		return this.recordCount;
	}

	/**
	 * Builds a new array on each call. Byte and short values are masked to unsigned, so a stored
	 * byte -1 becomes "255"; an index outside 0 to recordCount - 1 throws.
	 */
	public String[] getRow(int index) {
		String[] row = new String[this.columnCount];

		for (int i = 0; i < this.columnCount; ++i) {
			Object column = this.columns[i];
			switch (this.columnTypes[i]) {
				case 1:
					byte[] bColumn = (byte[]) column;
					row[i] = "" + (bColumn[index] & 255);
					break;
				case 2:
					short[] tColumn = (short[]) column;
					row[i] = "" + (tColumn[index] & '\uffff');
					break;
				case 3:
					int[] iColumn = (int[]) column;
					row[i] = "" + (iColumn[index] & -1);
					break;
				case 4:
					String[] sColumn = (String[]) column;
					row[i] = sColumn[index];
			}
		}

		return row;
	}

	public Object getColumn(int index) {
		return this.columns[index];
	}

	/**
	 * The key must match the stored text exactly, so "12" matches but "012" does not; an unknown
	 * key returns null.
	 */
	public String[] findRow(String value) {
		Integer index = (Integer) this.index.get(value);
		return index != null ? this.getRow(index.intValue()) : null;
	}

	/**
	 * Throws EOFException at end of stream instead of returning -1.
	 */
	public static int readUnsignedByte(InputStream in) throws IOException {
		int ch = in.read();
		if (ch < 0) {
			throw new EOFException();
		} else {
			return ch;
		}
	}

	/**
	 * Bytes 1 and 2 give 258 with byte order 0 and 513 otherwise.
	 */
	public static int readUnsignedShort(InputStream in, int byteOrder) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		} else {
			return byteOrder == 0 ? (ch1 & 255) << 8 | (ch2 & 255) << 0 : (ch1 & 255) << 0 | (ch2 & 255) << 8;
		}
	}

	/**
	 * The result is signed, so a set top bit gives a negative int.
	 */
	public static int readInt(InputStream in, int byteOrder) throws IOException {
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException();
		} else {
			return byteOrder == 0 ? (ch1 & 255) << 24 | (ch2 & 255) << 16 | (ch3 & 255) << 8 | (ch4 & 255) << 0 : (ch1 & 255) << 0 | (ch2 & 255) << 8 | (ch3 & 255) << 16 | (ch4 & 255) << 24;
		}
	}

	public static String readString(InputStream in, int byteOrder, int encoding) throws IOException {
		// only UTF-16 strings (encoding 1) are supported
		if (encoding == 0 || encoding != 1) {
			throw new IllegalArgumentException();
		}

		// The prefix counts bytes and is halved to a char count, so 6 gives three 16-bit chars.
		int size = readUnsignedShort(in, byteOrder) / 2;
		char[] chars = new char[size];

		for (int i = 0; i < size; ++i) {
			chars[i] = (char) readUnsignedShort(in, byteOrder);
		}

		return new String(chars);
	}
}
