/*
 * Models a tank as a route-queue unit with four equipment slots: slots 0 to 2 add their stat 1 to
 * the carried weight, and slot 3 supplies maximum health, armor, defense and speed. initFromData
 * fills the slots for a kind from the shared data file. Attack methods roll a hit, pass base
 * damage through applyCritical and pack an optional status code into bits 24 and up. The take
 * methods unpack that code before subtracting armor. Status effects set flag bits and a lock that
 * updateStates ticks each turn, and save and load must keep the same field order.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Tank extends NpcRouteQueue {

	/**
	 * These defaults are replaced by the constructor's 1000/1000 and later by slot 3's stat 0 in
	 * initFromData.
	 */
	public int maxHealth = 100;
	public int health = 10;
	/**
	 * Sum of stat 1 over equipped slots 0 to 2; the slot setters keep load at or below it.
	 */
	public int totalWeight;
	public int load;
	private int driverIndex;
	public int kind;
	public boolean dead;
	private Equipment[] slots;
	private int status3Ticks;
	private int status1Ticks;
	/**
	 * Counts updateStates passes while flag 4 is set; reset when status 2 is applied.
	 */
	private int status2Ticks;
	public int lastDamage;
	/**
	 * Added to the hit chance only in attackTarget.
	 */
	private int baseAccuracy = 100;

	public Tank(int kind) {
		this.health = 1000;
		this.maxHealth = 1000;
		this.name = "aa";
		this.dead = false;
		this.slots = new Equipment[4];
		this.kind = kind;
		this.driverIndex = -1;
		this.title = "tank";
	}

	public final void drawHud(Graphics g, int x, int y, Image fontImg) {
		int initialX = x;
		// Cell width for an 11-cell digit strip; the same width picks cell 10 of GameMenu.numImage
		// as the separator, which assumes both images share the cell width.
		int digitW = fontImg.getWidth()/11;
		// cX - X coordinate of current location.
		int cX = initialX + MathUtil.drawNumber(g, fontImg, this.health, initialX, y, digitW, false);

		// Separator between current and maximum health
		MathUtil.drawImageClipped(g, GameMenu.numImage, cX + 3, y, digitW * 10, 0, digitW, 7);
		// A fixed 11-pixel advance covers the gap and the separator regardless of digitW.
		cX += 11;

		MathUtil.drawNumber(g, fontImg, this.maxHealth, cX, y, digitW, false);
	}

	public void initFromData() {

		try {
			// The data file is opened once and shared through Hero.dataFile.
			if (Hero.dataFile == null) {
				Hero.dataFile = Database.open("/data/chushi.db");
			}
		} catch (Exception v) {
			v.printStackTrace();
		}
		short[] ids = (short[]) Hero.dataFile.getColumn(0);
		// Falls back to row 0 when no id in column 0 equals kind.
		int entry = 0;
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == this.kind) {
				entry = i;
				break;
			}
		}
		this.name = Hero.dataFile.getRow(entry)[8];
		System.out.println(this.name);

		Equipment.openDatabase(0);

		// Only kinds 120 and 121 get starting equipment: types 1 and 4 in slots 0 and 1, and type
		// 10 in slot 3, with slot 2 left empty.
		switch (this.kind) {
		case 120:
			this.slots[0] = new Equipment(1);
			this.slots[1] = new Equipment(4);
			this.slots[3] = new Equipment(10);
			break;
		case 121:
			this.slots[0] = new Equipment(1);
			this.slots[1] = new Equipment(4);
			this.slots[3] = new Equipment(10);
			break;
		default:
			break;
		}

		// Each filled slot loads its record while the equipment database is open; only slots 0 to
		// 2 add their stat 1 to totalWeight, because slot 3's stats feed health instead.
		for (int i = 0; i < this.slots.length; ++i) {
			if (this.slots[i] != null) {
				this.slots[i].kind = 3;
				this.slots[i].loadRecord();
				if (i < 3) this.totalWeight += this.slots[i].getCurrentStats()[1];
			}
		}

		Equipment.closeDatabase();

		// Max health is replaced by slot 3's stat 0, and the tank starts at full health.
		if (this.slots[3] != null) {
			final int maxHealth = this.slots[3].getCurrentStats()[0];
			this.maxHealth = maxHealth;
			this.health = maxHealth;
		}
		// Kinds 120 to 123 and 129 keep their loaded levels; any other kind raises each filled
		// slot with changeLevel(true, 9).
		switch (this.kind) {
		case 120:
			break;
		case 121:
			break;
		case 122:
			break;
		case 123:
			break;
		case 129:
			break;
		default:
			if (this.slots[0] != null) this.slots[0].changeLevel(true, (short) 9);
			if (this.slots[1] != null) this.slots[1].changeLevel(true, (short) 9);
			if (this.slots[2] != null) this.slots[2].changeLevel(true, (short) 9);
			if (this.slots[3] != null) this.slots[3].changeLevel(true, (short) 9);
			break;
		}
	}

	public void changeHealth(int delta) {
		health += delta;
		// lastDamage keeps the requested delta, not the clamped change: a delta of -300 at 200
		// health stores -300 while health drops to 0.
		this.lastDamage = delta;

		if (health <= 0) {
			health = 0;
		}
		if (health > maxHealth) {
			health = maxHealth;
		}
		targeted = true;
	}

	public void reset() {
		health = maxHealth;
		dead = false;
	}

	public int getRepairCost() {
		// Integer third of the missing health: 1000 max and 700 current cost 100.
		return (maxHealth - health) / 3;
	}

	public Equipment[] getItems() {
		return slots;
	}

	public int getDriverIndex() {
		return driverIndex;
	}

	public void setDriverIndex(int index) {
		driverIndex = index;
	}

	/**
	 * Each clearStateFlag method clears one status bit and calls unlock to balance the lock taken
	 * by applyStatus.
	 */
	public void clearStateFlag8() {
		flags &= ~8;
		this.unlock();
	}

	public void clearStateFlag4() {
		flags &= ~4;
		this.unlock();
	}

	public void clearStateFlag2() {
		flags &= ~2;
		this.unlock();
	}

	public void setSlot0(Equipment item, boolean viaBag) {
		// Captured before the swap so that a full load follows the new capacity: at load 50 of 50,
		// swapping a weight-10 item for a weight-20 one gives load 60 of 60, while a load of 40
		// stays 40.
		boolean atLoadCap = (this.load == totalWeight);

		if (slots[0] != null) {
			int[] stats = slots[0].getCurrentStats();
			// With viaBag the removed item goes back to the shared bag and the new one is taken
			// out of it.
			if (viaBag) NpcRouteQueue.putInBag(slots[0]);
			totalWeight -= stats[1];
			slots[0] = null;
		}
		if (item == null) {
			// Unequipping only clamps load down to the smaller capacity.
			if (this.load > totalWeight) this.load = totalWeight;
			return;
		}

		slots[0] = item;
		if (viaBag) NpcRouteQueue.takeFromBag(item);
		int[] stats = slots[0].getCurrentStats();
		totalWeight += stats[1];

		if (this.load > totalWeight || atLoadCap) this.load = totalWeight;
	}

	public void setSlot1(Equipment item, boolean viaBag) {
		// Same capacity rules as setSlot0, applied to slot 1.
		boolean atLoadCap = (this.load == totalWeight);

		if (slots[1] != null) {
			int[] stats = slots[1].getCurrentStats();
			if (viaBag) NpcRouteQueue.putInBag(slots[1]);
			totalWeight -= stats[1];
			slots[1] = null;
		}
		if (item == null) {
			if (this.load > totalWeight) this.load = totalWeight;
			return;
		}

		slots[1] = item;
		if (viaBag) NpcRouteQueue.takeFromBag(item);
		int[] stats = slots[1].getCurrentStats();
		totalWeight += stats[1];

		if (this.load > totalWeight || atLoadCap) this.load = totalWeight;
	}

	public void setSlot2(Equipment item, boolean viaBag) {
		// Same capacity rules as setSlot0, applied to slot 2.
		boolean atLoadCap = (this.load == totalWeight);

		if (slots[2] != null) {
			int[] stats = slots[2].getCurrentStats();
			if (viaBag) NpcRouteQueue.putInBag(slots[2]);
			totalWeight -= stats[1];
			slots[2] = null;
		}
		if (item == null) {
			if (this.load > totalWeight) this.load = totalWeight;
			return;
		}

		slots[2] = item;
		if (viaBag) NpcRouteQueue.takeFromBag(item);
		int[] stats = slots[2].getCurrentStats();
		totalWeight += stats[1];

		if (this.load > totalWeight || atLoadCap) this.load = totalWeight;
	}

	public void setSlot3(Equipment item, boolean viaBag) {
		// Health ratio in hundredths of a percent, so health scales with max health: 500 of 1000
		// gives 5000, and a new max of 1200 then gives 600 health. health * 10000 must fit in an
		// int, which holds up to a health of 214748.
		int hpRatio = this.maxHealth > 0 ? this.health * 10000 / this.maxHealth : 0;

		if (slots[3] != null) {
			int[] stats = slots[3].getCurrentStats();
			if (viaBag) NpcRouteQueue.putInBag(slots[3]);
			maxHealth -= stats[0];
			slots[3] = null;
		}
		if (item == null) {
			// Unequipping subtracts the old stat 0 and can leave health at 0.
			health = hpRatio * maxHealth / 10000;
			return;
		}

		slots[3] = item;
		if (viaBag) NpcRouteQueue.takeFromBag(item);
		int[] stats = slots[3].getCurrentStats();
		maxHealth += stats[0];

		health = hpRatio * maxHealth / 10000;
		// Equipping never leaves the tank at 0 health.
		if (health <= 0) {
			health = 1;
		}
	}

	public int getSpeed() {
		// Speed is stat 5 of slot 3, or 1 when slot 3 is empty.
		if (slots[3] != null) return slots[3].getCurrentStats()[5];
		return 1;
	}

	public boolean attackTarget(int slotIdx, Enemy enemy, Hero driver) {
		enemy.hpChanged = true;

		int[] mods = slots[slotIdx].getCurrentStats();
		// Example: accuracy 100, weapon stat 3 of 10 and evasion 20 give 90, so a roll of 95
		// misses.
		int hitChance = baseAccuracy + mods[3] - enemy.evasion;
		int roll = MathUtil.randomRange(0, 100);

		if (roll > hitChance) {
			return false;
		}

		int stat = applyCritical(mods[0]);
		// Scaled by the driver's skill percentage for this slot: 80 damage at skill 75 becomes 60.
		stat *= driver.skills[slotIdx];
		stat /= 100;

		boolean isSuper = this.critRolled;
		// The critical flag is read and cleared so that it applies to this hit only.
		this.critRolled = false;

		// Slot 2 can carry a status code in bits 24 and up, which the receiving side splits off
		// with h >>> 24.
		if (slotIdx == 2 && mods[5] != 0) stat |= mods[5] << 24;

		// Called after mods[5] was read, so this attack still carries the status.
		slots[slotIdx].setStatFive(0);

		return enemy.attack(stat, mods[3], isSuper);
	}

	public boolean attackUnit(int slotIdx, Hero target) {
		target.targeted = true;

		int[] mods = slots[slotIdx].getCurrentStats();
		// Against heroes the weapon's stat 3 minus the target's dodge is used, without
		// baseAccuracy, and slot 2's status comes from stat 6.
		int hitChance = mods[3] - target.dodge;
		int roll = MathUtil.randomRange(0, 100);

		if (roll > hitChance) {
			return false;
		}

		int h = applyCritical(mods[0]);
		if (slotIdx == 2 && mods[6] != 0) h |= mods[6] << 24;

		return target.takeItemHit(h, slots[slotIdx]);
	}

	public boolean attackTank(int slotIdx, Tank target) {
		target.targeted = true;

		int[] mods = slots[slotIdx].getCurrentStats();
		// Tank-against-tank attacks use a fixed 30-point penalty instead of an evasion stat.
		int hitChance = mods[3] - 30;
		int roll = MathUtil.randomRange(0, 100);

		if (roll > hitChance) {
			return false;
		}

		int h = applyCritical(mods[0]);
		if (slotIdx == 2 && mods[6] != 0) h |= mods[6] << 24;

		// Tank.takeItemHit rolls its own hit and evade checks, so a hit lands only if it passes
		// this roll and those.
		return target.takeItemHit(h, slots[slotIdx]);
	}

	public boolean takeDamage(int h, Enemy attacker) {
		// Absolute value first; then the top byte is the status code and the low 24 bits are the
		// damage.
		h = Math.abs(h);
		this.targeted = true;

		int status = h >>> 24 & 0xFF;
		// A status sticks only when the roll exceeds 70.
		if (status > 0 && MathUtil.randomRange(0, 100) > 70) {
			applyStatus(status);
		}

		h = h & 0xFFFFFF;
		// Examples with armor 60: 50 damage becomes 1 to 9, and 150 becomes 90. With armor 200,
		// 150 damage becomes 10 to 20.
		int armor = getArmor();

		// Armor that absorbs the whole hit still lets a small random amount through
		if (h < 100 && h - armor <= 0) {
			h = MathUtil.randomRange(1, 9);
		} else if (h >= 100 && h - armor <= 0) {
			h = MathUtil.randomRange(10, 20);
		} else {
			h -= armor;
		}

		applyDamage(h, false);
		return true;
	}

	public boolean takeUnitHit(int h, Hero attacker) {
		h = Math.abs(h);
		this.targeted = true;

		int hitRoll = MathUtil.randomRange(0, 100);
		// Hit chance is the attacker's hit rate minus this tank's defense; after that, an evade
		// roll below defense minus twice attacker.lifeTicks avoids the hit.
		if (hitRoll > attacker.getHitRate() - getDefense()) {
			return false;
		}
		int evadePercent = MathUtil.randomRange(0, 100);
		if (evadePercent < getEvadeThreshold(attacker.lifeTicks)) {
			return false;
		}

		int status = h >>> 24 & 0xFF;
		// Unlike takeDamage, a status that is present is always applied.
		if (status > 0) applyStatus(status);

		h = h & 0xFFFFFF;
		int armor = getArmor();
		// Only half the armor counts, and damage floors at 0: 100 damage against armor 30 deals
		// 85.
		h -= armor / 2;
		if (h < 0) h = 0;

		applyDamage(h, false);
		return true;
	}

	public boolean takeItemHit(int h, Equipment item) {
		h = Math.abs(h);
		this.targeted = true;

		int[] mods = item.getCurrentStats();
		int hitChance = mods[3];
		int hitRoll = MathUtil.randomRange(0, 100);
		if (hitRoll > hitChance - getDefense()) {
			return false;
		}
		int evadePercent = MathUtil.randomRange(0, 100);
		// The item's kind takes the place that lifeTicks has in takeUnitHit.
		if (evadePercent < getEvadeThreshold(item.kind)) {
			return false;
		}

		int status = h >>> 24 & 0xFF;
		if (status > 0) applyStatus(status);

		h = h & 0xFFFFFF;
		int armor = getArmor();
		h -= armor / 2;
		if (h < 0) h = 0;

		applyDamage(h, false);
		return true;
	}

	private void applyDamage(int h, boolean percent) {
		if (health > 0) {
			if (percent) {
				// Percent mode takes h percent of current health plus 1, so it always removes at
				// least 1: 5% of 400 removes 21. Death is marked here, and also when health was
				// already 0 on entry.
				h = health * h / 100;
				changeHealth(-(h + 1));
			} else {
				changeHealth(-h);
			}
			if (health == 0) {
				dead = true;
			}
		} else {
			dead = true;
		}
	}

	/**
	 * getArmor and getDefense read slot 3, so every take method needs slot 3 filled.
	 */
	private int getArmor() {
		return slots[3].getCurrentStats()[1];
	}

	/**
	 * Defense minus twice the bonus: a bonus of 10 against defense 30 leaves 10, so an evade roll
	 * under 10 avoids the hit.
	 */
	private int getEvadeThreshold(int bonus) {
		int b = getDefense();
		b -= bonus * 2;
		return b;
	}

	private int getDefense() {
		return slots[3].getCurrentStats()[4];
	}

	/**
	 * Runs once per turn in this order: flag 8 drains 5% of health plus 1 (21 at 400 health); flag
	 * 2 clears itself and makes the method return false for this turn; flag 4 deals percent damage
	 * and clears after its third tick.
	 */
	public boolean updateStates() {
		boolean doUpdate = true;

		if ((flags & 8) != 0) {
			changeHealth(-(health * 5 / 100 + 1));
			if (health == 0) dead = true;
		}
		if ((flags & 2) != 0) {
			this.clearStateFlag2();
			doUpdate = false;
		}
		if ((flags & 4) != 0) {
			applyDamage(5, true);
			++status2Ticks;
			if (status2Ticks > 2) {
				this.clearStateFlag4();
			}
		}
		return doUpdate;
	}

	public void lock() {
		// Incremented once per newly applied status and decremented by each clearStateFlag call.
		lockCount++;
	}

	public void unlock() {
		lockCount--;
	}

	/**
	 * Status n sets bit 1 << n, so statuses 1, 2 and 3 map to flags 2, 4 and 8, which updateStates
	 * acts on; when hasFlag(status) is true, neither the counter nor the lock changes.
	 */
	private void applyStatus(int status) {
		switch (status) {
		case 1:
			if (!this.hasFlag(status)) {
				status1Ticks = 0;
				this.flags |= 1 << status;
				this.lock();
			}
			break;
		case 2:
			if (!this.hasFlag(status)) {
				status2Ticks = 0;
				this.flags |= 1 << status;
				this.lock();
			}
			break;
		case 3:
			if (!this.hasFlag(status)) {
				status3Ticks = 0;
				this.flags |= 1 << status;
				this.lock();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void save(RecordStream f) throws IOException {
		// Fields follow the superclass data in a fixed order that load reads back exactly, so a
		// change on one side needs the same change on the other.
		super.save(f);

		f.writeUTF(this.name);
		f.writeInt(this.maxHealth);
		f.writeInt(this.health);
		f.writeInt(this.totalWeight);
		f.writeInt(this.load);
		f.writeInt(this.driverIndex);
		f.writeInt(this.kind);
		f.writeBoolean(this.dead);

		for (int i = 0; i < this.slots.length; ++i) {
			if (this.slots[i] != null) {
				// Each slot gets a presence byte of 1 or 0, then, when present, its index, level
				// and the equipment's own state.
				f.writeByteInt(1);
				f.writeInt(this.slots[i].index);
				f.writeInt(this.slots[i].level);
				this.slots[i].saveState(f);
			} else {
				f.writeByteInt(0);
			}
		}
	}

	@Override
	public void load(RecordStream f) throws IOException {
		super.load(f);

		this.name = f.readUTF();
		this.maxHealth = f.readInt();
		this.health = f.readInt();
		this.totalWeight = f.readInt();
		this.load = f.readInt();
		this.driverIndex = f.readInt();
		this.kind = f.readInt();
		this.dead = f.readBoolean();

		byte has = 0;
		int type = 0;
		int level = 0;

		for (int i = 0; i < this.slots.length; ++i) {
			// The presence byte written by writeByteInt is read back with readByte; slots marked 0
			// are left as they are.
			has = f.readByte();
			if (has == 1) {
				type = f.readInt();
				level = f.readInt();

				this.slots[i] = new Equipment(type);
				this.slots[i].mode = 3;
				this.slots[i].level = level;
				this.slots[i].loadState(f);
			}
		}
	}

	/**
	 * Clears each equipment's tables and drops the slot array, after which the slot-based methods
	 * have nothing to read.
	 */
	public void release() {
		if (this.slots != null) {
			for (int i = 0; i < this.slots.length; ++i) {
				if (this.slots[i] != null) {
					this.slots[i].clearTables();
					this.slots[i] = null;
				}
			}
			this.slots = null;
		}
	}
}
