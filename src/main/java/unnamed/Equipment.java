/*
 * Loads one item record from a shared column database, expands it into a ten-level table of
 * integer stats shaped by mode, and tracks which level row is current. loadRecord opens the
 * database chosen by kind, fetches the row keyed by the decimal index and passes it to one of four
 * table builders. changeLevel and applyLevel then move the current row and height between levels.
 * writeState and readState stream the same fields in one fixed order, and copyTo clones an
 * instance while sharing its level tables.
 */
package unnamed;

import java.io.IOException;

public class Equipment extends RecordBase {
	/**
	 * Picks the table shape: modes 1 and 2 use ten rows of 7 ints, 3 and 4 use rows of 6, and 5 to
	 * 7 and 8 use rows of 9.
	 */
	public int mode;
	/**
	 * Index of the current table row, 0 to 9; getRow caps larger values at 9, and nothing here
	 * rejects negatives.
	 */
	public int level;
	public int savedLevel;
	private int[][] statsMode12;
	private int[] currentStatsMode12;
	private int[][] statsMode34;
	private int[] currentStatsMode34;
	private int[][] statsMode59;
	/**
	 * Kept as its own array and filled by copying, so adjustStat and setStatFive change it without
	 * touching statsMode59.
	 */
	private int[] currentStatsMode59;
	/**
	 * Streamed as a single byte, so only the low eight bits survive a write and read: 300 comes
	 * back as 44.
	 */
	private int extraValue = 0;
	private int[][] statsMode8;
	private int[] currentStatsMode8;
	public int experience;
	public int unitCount;
	public int maxUnits;
	public int sequence;
	public int spriteIndex;
	/**
	 * Shared by every instance; loadRecord replaces it for kinds 1 and 3, and other kinds read
	 * whatever was opened last.
	 */
	public static Database database;

	public Equipment(int index) {
		this.index = index;
	}

	public Equipment() {
	}

	/**
	 * Kind and index must already be set, and index must exist as a key, because the found row is
	 * indexed straight away. Column 1 gives the name, 2 the mode and 3 the sequence; the note
	 * comes from column 28 for kind 3 or 24 for kind 1.
	 */
	public void loadRecord() {
		String[] row = null;
		if (kind == 3) {
			openDatabase(0);
		} else if (kind == 1) {
			openDatabase(1);
		}

		row = database.findRow(new StringBuffer().append("").append(index).toString());
		System.out.println(new StringBuffer().append("init m_nId =").append(index).toString());
		if (kind == 3) {
			noteText = row[28];
		} else if (kind == 1) {
			noteText = row[24];
		}

		nameText = row[1];
		mode = Integer.parseInt(row[2]);
		sequence = Integer.parseInt(row[3]);
		experience = 0;
		switch (mode) {
			case 1:
			case 2:
				statsMode12 = new int[10][7];
				currentStatsMode12 = new int[7];
				buildTable12(row);
				break;
			case 3:
			case 4:
				statsMode34 = new int[10][6];
				currentStatsMode34 = new int[6];
				buildTable34(row);
				break;
			case 5:
			case 6:
			case 7:
				statsMode59 = new int[10][9];
				currentStatsMode59 = new int[9];
				buildTable59(row);
				break;
			case 8:
				statsMode8 = new int[10][9];
				currentStatsMode8 = new int[9];
				buildTable8(row);
		}

	}

	/**
	 * 0 and 1 pick one of two bundled files, and any other value ends in the catch branch. A read
	 * error leaves database at its previous value, while a failed format check sets it to null.
	 */
	public static void openDatabase(int index) {
		String path = null;
		switch (index) {
			case 0:
				path = "/data/chzhb.db";
				break;
			case 1:
				path = "/data/rzhb.db";
		}

		try {
			database = Database.open(path);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Null-guarded, so repeated calls do nothing; the next loadRecord for kind 1 or 3 reopens its
	 * file.
	 */
	public static void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;
		}

	}

	/**
	 * Adds i to slot 1 of the mode 5 to 7 current row, then clamps it between 0 and slot 1 of the
	 * current level's table row: with cap 50 and value 45, i = 10 gives 50 and i = -60 gives 0.
	 */
	public void adjustStat(int i) {
		int[] statRow = getCurrentRow();
		currentStatsMode59[1] += i;
		if (currentStatsMode59[1] > statRow[1]) {
			currentStatsMode59[1] = statRow[1];
		}

		if (currentStatsMode59[1] < 0) {
			currentStatsMode59[1] = 0;
		}

	}

	/**
	 * Row 0 copies columns, and rows 1 to 9 grow from the row before; slots 0 and 2 add column 5
	 * or 8 times the level, so column 4 = 10 and column 5 = 2 give 10, 12, 16, 22. Level 0's slot
	 * 6 is never set and stays 0.
	 */
	private void buildTable12(String[] row) {
		for (int i = 0; i < statsMode12.length; ++i) {
			if (i == 0) {
				statsMode12[0][0] = Integer.parseInt(row[4]);
				statsMode12[0][1] = Integer.parseInt(row[6]);
				statsMode12[0][2] = Integer.parseInt(row[7]);
				statsMode12[0][3] = Integer.parseInt(row[17]);
				// Only level 0's slot 4 is scaled by rewardPercent and mirrored into width: column
				// 18 = 50 at 30 percent gives 15.
				width = statsMode12[0][4] = Integer.parseInt(row[18]) * BuyConfig.rewardPercent / 100;
				statsMode12[0][5] = Integer.parseInt(row[19]);
			} else {
				statsMode12[i][0] = statsMode12[i - 1][0]
						+ Integer.parseInt(row[5]) * i;
				statsMode12[i][1] = Integer.parseInt(row[6]);
				statsMode12[i][2] = statsMode12[i - 1][2]
						+ Integer.parseInt(row[8]) * i;
				statsMode12[i][3] = Integer.parseInt(row[17]);
				statsMode12[i][4] = Integer.parseInt(row[18]);
				// Each step adds column 20 plus one column 21 per level past the first: columns 19
				// to 21 = 100, 50, 10 give 100, 150, 210, 280.
				statsMode12[i][5] = statsMode12[i - 1][5]
						+ (Integer.parseInt(row[20]) + (i - 1) * Integer.parseInt(row[21]));
				// Integer steps run left to right: slot 5 = 150 gives 225, then 225 * 30 / 100 =
				// 67.
				statsMode12[i][6] = statsMode12[i][5] * 3 / 2
						* BuyConfig.rewardPercent / 100;
			}
		}

		power = Integer.parseInt(row[22]);
		height = statsMode12[0][5];
		// Aliased, not copied, so writes through getCurrentStats also change the table.
		currentStatsMode12 = statsMode12[0];
	}

	/**
	 * Six slots: 0, 1 and 4 grow by arithmetic steps from paired columns, 2 adds column 16 each
	 * level, and 5 derives from 4 as in mode 1, staying 0 at level 0.
	 */
	private void buildTable34(String[] row) {
		for (int i = 0; i < statsMode34.length; ++i) {
			if (i == 0) {
				statsMode34[i][0] = Integer.parseInt(row[9]);
				statsMode34[i][1] = Integer.parseInt(row[12]);
				statsMode34[i][2] = Integer.parseInt(row[15]);
				width = statsMode34[0][3] = Integer.parseInt(row[18]) * BuyConfig.rewardPercent / 100;
				statsMode34[i][4] = Integer.parseInt(row[19]);
			} else {
				statsMode34[i][0] = statsMode34[i - 1][0]
						+ (Integer.parseInt(row[10]) + (i - 1) * Integer.parseInt(row[11]));
				statsMode34[i][1] = statsMode34[i - 1][1]
						+ (Integer.parseInt(row[13]) + (i - 1) * Integer.parseInt(row[14]));
				statsMode34[i][2] = statsMode34[i - 1][2]
						+ Integer.parseInt(row[16]);
				statsMode34[i][3] = Integer.parseInt(row[18]);
				statsMode34[i][4] = statsMode34[i - 1][4]
						+ (Integer.parseInt(row[20]) + (i - 1) * Integer.parseInt(row[21]));
				statsMode34[i][5] = statsMode34[i][4] * 3 / 2
						* BuyConfig.rewardPercent / 100;
			}
		}

		power = Integer.parseInt(row[22]);
		height = statsMode34[0][4];
		currentStatsMode34 = statsMode34[0];
	}

	/**
	 * Nine slots: 0 and 7 grow by arithmetic steps, 1 and 2 add a column times the level, 3, 4 and
	 * 6 repeat columns, and 8 derives from 7. Slot 5 is never filled, so it is 0 at every level.
	 */
	private void buildTable59(String[] row) {
		extraValue = Integer.parseInt(row[27]);

		for (int i = 0; i < statsMode59.length; ++i) {
			if (i == 0) {
				statsMode59[0][0] = Integer.parseInt(row[4]);
				statsMode59[0][1] = Integer.parseInt(row[12]);
				statsMode59[0][2] = Integer.parseInt(row[10]);
				statsMode59[0][3] = Integer.parseInt(row[7]);
				statsMode59[0][4] = Integer.parseInt(row[14]);
				width = statsMode59[0][6] = Integer.parseInt(row[22]) * BuyConfig.rewardPercent / 100;
				statsMode59[0][7] = Integer.parseInt(row[23]);
			} else {
				statsMode59[i][0] = statsMode59[i - 1][0]
						+ (Integer.parseInt(row[5]) + (i - 1) * Integer.parseInt(row[6]));
				statsMode59[i][1] = statsMode59[i - 1][1]
						+ Integer.parseInt(row[13]) * i;
				statsMode59[i][2] = statsMode59[i - 1][2]
						+ Integer.parseInt(row[11]) * i;
				statsMode59[i][3] = Integer.parseInt(row[7]);
				statsMode59[i][4] = Integer.parseInt(row[14]);
				statsMode59[i][6] = Integer.parseInt(row[22]);
				statsMode59[i][7] = statsMode59[i - 1][7]
						+ (Integer.parseInt(row[24]) + (i - 1) * Integer.parseInt(row[25]));
				statsMode59[i][8] = statsMode59[i][7] * 3 / 2
						* BuyConfig.rewardPercent / 100;
			}
		}

		power = Integer.parseInt(row[26]);
		extraValue = Integer.parseInt(row[27]);
		height = statsMode59[0][7];

		// Copied element by element, so later changes to the current row leave the table intact.
		for (int i = 0; i < currentStatsMode59.length; ++i) {
			currentStatsMode59[i] = statsMode59[0][i];
		}

	}

	/**
	 * Nine slots from other columns: 0, 2 and 7 grow by arithmetic steps, 3, 4 and 5 add a column
	 * times the level, 1 adds column 19 each level, and 8 derives from 7.
	 */
	private void buildTable8(String[] row) {
		for (int i = 0; i < statsMode8.length; ++i) {
			if (i == 0) {
				statsMode8[i][0] = Integer.parseInt(row[15]);
				statsMode8[i][1] = Integer.parseInt(row[18]);
				statsMode8[i][2] = Integer.parseInt(row[10]);
				statsMode8[i][3] = Integer.parseInt(row[12]);
				statsMode8[i][4] = Integer.parseInt(row[20]);
				statsMode8[i][5] = Integer.parseInt(row[8]);
				width = statsMode8[i][6] = Integer.parseInt(row[22]) * BuyConfig.rewardPercent / 100;
				statsMode8[i][7] = Integer.parseInt(row[23]);
			} else {
				statsMode8[i][0] = statsMode8[i - 1][0]
						+ (Integer.parseInt(row[16]) + (i - 1) * Integer.parseInt(row[17]));
				statsMode8[i][1] = statsMode8[i - 1][1]
						+ Integer.parseInt(row[19]);
				statsMode8[i][2] = statsMode8[i - 1][2]
						+ (Integer.parseInt(row[10]) + (i - 1) * Integer.parseInt(row[11]));
				statsMode8[i][3] = statsMode8[i - 1][3]
						+ Integer.parseInt(row[13]) * i;
				statsMode8[i][4] = statsMode8[i - 1][4]
						+ Integer.parseInt(row[21]) * i;
				statsMode8[i][5] = statsMode8[i - 1][5]
						+ Integer.parseInt(row[9]) * i;
				statsMode8[i][6] = Integer.parseInt(row[22]);
				statsMode8[i][7] = statsMode8[i - 1][7]
						+ (Integer.parseInt(row[24]) + (i - 1) * Integer.parseInt(row[25]));
				statsMode8[i][8] = statsMode8[i][7] * 3 / 2
						* BuyConfig.rewardPercent / 100;
			}
		}

		power = Integer.parseInt(row[26]);
		height = statsMode8[0][7];
		currentStatsMode8 = statsMode8[0];
	}

	/**
	 * Returns the table row for level, not the current copy that adjustStat may have changed;
	 * level is not capped here.
	 */
	public int[] getCurrentRow() {
		switch (mode) {
			case 1:
				return statsMode12[level];
			case 2:
			default:
				break;
			case 3:
			case 4:
				return statsMode34[level];
			case 5:
			case 6:
			case 7:
				return statsMode59[level];
			case 8:
				return statsMode8[level];
		}

		return null;
	}

	public int[] getRow(int level) {
		if (level > 9) {
			level = 9;
		}

		switch (mode) {
			case 1:
				return statsMode12[level];
			case 2:
			default:
				break;
			case 3:
			case 4:
				return statsMode34[level];
			case 5:
			case 6:
			case 7:
				return statsMode59[level];
			case 8:
				return statsMode8[level];
		}

		return null;
	}

	public int[] getCurrentStats() {
		switch (mode) {
			case 1:
				return currentStatsMode12;
			case 2:
			default:
				break;
			case 3:
			case 4:
				return currentStatsMode34;
			case 5:
			case 6:
			case 7:
				return currentStatsMode59;
			case 8:
				return currentStatsMode8;
		}

		return null;
	}

	/**
	 * With flag true below level 9, saves the old level and jumps to the argument capped at 9; at
	 * level 9 it only records savedLevel. With flag false from level 1 up, restores savedLevel and
	 * ignores the argument. Example: at level 2, (true, 12) goes to 9, then (false, 0) returns to
	 * 2.
	 */
	public void changeLevel(boolean flag, short level) {
		if (flag) {
			if (this.level < 9) {
				savedLevel = this.level;
				this.level = level;
				if (this.level > 9) {
					this.level = 9;
				}

				applyLevel();
			} else {
				savedLevel = this.level;
			}
		} else if (this.level >= 1) {
			this.level = savedLevel;
			applyLevel();
		}

	}

	/**
	 * Moves the current row to the level, copying for modes 5 to 7, which drops adjustStat and
	 * setStatFive changes. Takes height from slot 5, 4 or 7 of that level and resets experience.
	 */
	private void applyLevel() {
		switch (mode) {
			case 1:
				currentStatsMode12 = statsMode12[level];
				height = statsMode12[level][5];
				break;
			case 2:
			default:
				break;
			case 3:
			case 4:
				currentStatsMode34 = statsMode34[level];
				height = statsMode34[level][4];
				break;
			case 5:
			case 6:
			case 7:
				if (currentStatsMode59 == null) {
					currentStatsMode59 = new int[9];
				}

				for (int i = 0; i < currentStatsMode59.length; ++i) {
					currentStatsMode59[i] = statsMode59[level][i];
				}

				height = statsMode59[level][7];
				break;
			case 8:
				currentStatsMode8 = statsMode8[level];
				height = statsMode8[level][7];
		}

		experience = 0;
	}

	/**
	 * Must mirror readState's order: eight header fields, then all table rows and the current row.
	 * That is 77 ints for mode 1, 66 for 3 and 4, one byte plus 99 for 5 to 7, and 99 for 8.
	 */
	public void writeState(RecordStream stream) throws IOException {
		stream.writeInt(kind);
		stream.writeUTF(nameText);
		stream.writeInt(level);
		stream.writeInt(experience);
		stream.writeInt(mode);
		stream.writeInt(index);
		stream.writeUTF(noteText);
		stream.writeInt(height);
		switch (mode) {
			case 1:
				writeTable12(stream);
				break;
			case 2:
			default:
				break;
			case 3:
			case 4:
				writeTable34(stream);
				break;
			case 5:
			case 6:
			case 7:
				stream.writeByte(extraValue);
				writeTable59(stream);
				break;
			case 8:
				writeTable8(stream);
		}

	}

	private void writeTable12(RecordStream stream) throws IOException {
		int i;
		int l;
		for (i = 0; i < statsMode12.length; ++i) {
			for (l = 0; l < statsMode12[i].length; ++l) {
				stream.writeInt(statsMode12[i][l]);
			}
		}

		for (i = 0; i < currentStatsMode12.length; ++i) {
			stream.writeInt(currentStatsMode12[i]);
		}

	}

	private void writeTable34(RecordStream stream) throws IOException {
		int i;
		int length;
		for (i = 0; i < statsMode34.length; ++i) {
			for (length = 0; length < statsMode34[i].length; ++length) {
				stream.writeInt(statsMode34[i][length]);
			}
		}

		for (i = 0; i < currentStatsMode34.length; ++i) {
			stream.writeInt(currentStatsMode34[i]);
		}

	}

	private void writeTable59(RecordStream stream) throws IOException {
		int i;
		int length;
		if (statsMode59 != null) {
			for (i = 0; i < statsMode59.length; ++i) {
				for (length = 0; length < statsMode59[i].length; ++length) {
					stream.writeInt(statsMode59[i][length]);
				}
			}

			for (i = 0; i < currentStatsMode59.length; ++i) {
				stream.writeInt(currentStatsMode59[i]);
			}

		}
	}

	private void writeTable8(RecordStream stream) throws IOException {
		int i;
		int length;
		for (i = 0; statsMode8 != null && i < statsMode8.length; ++i) {
			for (length = 0; length < statsMode8[i].length; ++length) {
				stream.writeInt(statsMode8[i][length]);
			}
		}

		for (i = 0; currentStatsMode8 != null && i < currentStatsMode8.length; ++i) {
			stream.writeInt(currentStatsMode8[i]);
		}

	}

	/**
	 * Allocates fresh tables of the loadRecord sizes and fills them in writeState's order; width,
	 * power and sequence are not streamed and keep their old values.
	 */
	public void readState(RecordStream stream) throws IOException {
		kind = stream.readInt();
		nameText = stream.readUTF();
		level = stream.readInt();
		experience = stream.readInt();
		mode = stream.readInt();
		index = stream.readInt();
		noteText = stream.readUTF();
		height = stream.readInt();
		switch (mode) {
			case 1:
				statsMode12 = new int[10][7];
				currentStatsMode12 = new int[7];
				readTable12(stream);
				break;
			case 2:
			default:
				break;
			case 3:
			case 4:
				statsMode34 = new int[10][6];
				currentStatsMode34 = new int[6];
				readTable34(stream);
				break;
			case 5:
			case 6:
			case 7:
				statsMode59 = new int[10][9];
				currentStatsMode59 = new int[9];
				extraValue = stream.readUnsignedByte();
				readTable59(stream);
				break;
			case 8:
				statsMode8 = new int[10][9];
				currentStatsMode8 = new int[9];
				readTable8(stream);
		}

	}

	private void readTable12(RecordStream stream) throws IOException {
		int i;
		int j;
		for (i = 0; i < statsMode12.length; ++i) {
			for (j = 0; j < statsMode12[i].length; ++j) {
				statsMode12[i][j] = stream.readInt();
			}
		}

		for (i = 0; currentStatsMode12 != null && i < currentStatsMode12.length; ++i) {
			currentStatsMode12[i] = stream.readInt();
		}

	}

	private void readTable34(RecordStream stream) throws IOException {
		int i;
		int j;
		for (i = 0; statsMode34 != null && i < statsMode34.length; ++i) {
			for (j = 0; j < statsMode34[i].length; ++j) {
				statsMode34[i][j] = stream.readInt();
			}
		}

		for (i = 0; currentStatsMode34 != null && i < currentStatsMode34.length; ++i) {
			currentStatsMode34[i] = stream.readInt();
		}

	}

	private void readTable59(RecordStream stream) throws IOException {
		int i;
		int j;
		for (i = 0; statsMode59 != null && i < statsMode59.length; ++i) {
			for (j = 0; j < statsMode59[i].length; ++j) {
				statsMode59[i][j] = stream.readInt();
			}
		}

		for (i = 0; currentStatsMode59 != null && i < currentStatsMode59.length; ++i) {
			currentStatsMode59[i] = stream.readInt();
		}

	}

	private void readTable8(RecordStream stream) throws IOException {
		int i;
		int j;
		for (i = 0; statsMode8 != null && i < statsMode8.length; ++i) {
			for (j = 0; j < statsMode8[i].length; ++j) {
				statsMode8[i][j] = stream.readInt();
			}
		}

		for (i = 0; currentStatsMode8 != null && i < currentStatsMode8.length; ++i) {
			currentStatsMode8[i] = stream.readInt();
		}

	}

	/**
	 * Afterwards, level lookups need a fresh loadRecord or readState.
	 */
	public void clearTables() {
		statsMode12 = null;
		statsMode34 = null;
		statsMode59 = null;
		statsMode8 = null;
		currentStatsMode12 = null;
		currentStatsMode34 = null;
		currentStatsMode59 = null;
		currentStatsMode8 = null;
	}

	public int getExtraValue() {
		return extraValue;
	}

	public void setExtraValue(int value) {
		extraValue = value;
	}

	/**
	 * Slot 5 is the one buildTable59 leaves at 0; the next applyLevel copies the table value back
	 * over it.
	 */
	public void setStatFive(int value) {
		currentStatsMode59[5] = value;
	}

	/**
	 * Level tables are shared by reference, while current rows are copied into the target's own
	 * arrays, allocated if missing. savedLevel is not copied, and index 7 at level 3 becomes 307.
	 */
	public void copyTo(Equipment target) {
		target.mode = mode;
		target.level = level;
		target.statsMode12 = statsMode12;
		if (target.currentStatsMode12 == null) {
			target.currentStatsMode12 = new int[7];
		}

		if (currentStatsMode12 != null) {
			System.arraycopy(currentStatsMode12, 0, target.currentStatsMode12, 0, currentStatsMode12.length);
		}

		target.statsMode34 = statsMode34;
		if (target.currentStatsMode34 == null) {
			target.currentStatsMode34 = new int[6];
		}

		if (currentStatsMode34 != null) {
			System.arraycopy(currentStatsMode34, 0, target.currentStatsMode34, 0, currentStatsMode34.length);
		}

		target.statsMode59 = statsMode59;
		if (target.currentStatsMode59 == null) {
			target.currentStatsMode59 = new int[9];
		}

		if (currentStatsMode59 != null) {
			System.arraycopy(currentStatsMode59, 0, target.currentStatsMode59, 0, currentStatsMode59.length);
		}

		target.extraValue = extraValue;
		target.statsMode8 = statsMode8;
		if (target.currentStatsMode8 == null) {
			target.currentStatsMode8 = new int[9];
		}

		if (currentStatsMode8 != null) {
			System.arraycopy(currentStatsMode8, 0, target.currentStatsMode8, 0, currentStatsMode8.length);
		}

		target.experience = experience;
		target.unitCount = unitCount;
		target.maxUnits = maxUnits;
		target.sequence = sequence;
		target.kind = kind;
		// the copy's id encodes the level in the hundreds
		target.index = index + 100 * level;
		target.noteText = noteText;
		target.nameText = nameText;
		target.width = width;
		target.height = height;
		target.stock = stock;
		target.power = power;
		target.damage = damage;
		target.cooldown = cooldown;
	}

	/**
	 * All four save and load variants delegate, so they share one stream format.
	 */
	public void saveExtra(RecordStream stream) throws IOException {
		writeState(stream);
	}

	public void saveState(RecordStream stream) throws IOException {
		writeState(stream);
	}

	public void loadExtra(RecordStream stream) throws IOException {
		readState(stream);
	}

	public void loadState(RecordStream stream) throws IOException {
		readState(stream);
	}
}
