/*
 * Extends the map NPC with a per-unit ring buffer of tile steps, status flags, critical rolls and
 * save data, and holds a static bag shared by all units. The bag is two pairs of 45-slot parallel
 * arrays: itemCache/itemCounts for kinds 0 and 1, and bufferCache/bufferCounts for kinds 2 and 3,
 * reached through putInBag and takeFromBag. Copies with the same index and kind stack up to 99 per
 * slot, and a new entry is moved next to one with the same nameText. Removal shifts later slots
 * down, so filled slots stay contiguous from slot 0. equip routes equipment to Hero or Tank
 * setters by slot number.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class NpcRouteQueue extends NormalNpc {
    /**
     * Slot i pairs with itemCounts[i]; insertIntoCache replaces both arrays, so no reference to
     * them should be held across an add.
     */
    public static RecordBase[] itemCache = new RecordBase[45];
    public String title;
    public int kindIndex;
    public static int[] itemCounts = new int[45];
    /**
     * Ring of 20 (col,row) pairs from the constructor; routeHead counts writes and routeTail
     * counts reads, and both grow without wrapping.
     */
    private int[][] routeSteps2;
    public int routeHead;
    public int routeTail;
    public static int money;
    public int flags;
    public boolean inTeam;
    public int pauseTicks;
    public int spareTicks;
    public boolean targeted;
    public short lastFlags;
    public int posX;
    public int posY;
    public boolean following;
    /**
     * Number of occupied item slots, not copies; hasCapacity compares it with 45.
     */
    public static int itemTotal = 0;
    public static int bufferTotal = 0;
    public static RecordBase[] bufferCache = new RecordBase[45];
    public static int[] bufferCounts = new int[45];
    public int waitTicks;
    public int critChance;
    public int lifeTicks;
    public String name;

    public int code;
    public int ranking;
    public boolean critRolled;
    public int spriteIndex;
    public int shiftX;
    public int shiftY;
    // Number of status effects currently applied
    public byte lockCount = 0;

    public void setCode(int value) {
		code = value;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Stacks onto the first slot with the same index and kind whose count is under 99. Otherwise
	 * it fills the first null slot with count 1 and moves it to just after the last slot sharing
	 * nameText with a different index. When every slot is taken the item is dropped.
	 */
	private static void addToCache(RecordBase item) {
    	
    	int swappingPos = -1;
    	int emptyPosition = -1;
    	
    	// remember the last slot holding the same name with another index
    	for (int i=0; i<itemCache.length; i++) {
    		
    		// nameText is compared with ==, and only slots scanned before a stack match count.
    		if (itemCache[i] != null && itemCache[i].nameText == item.nameText && itemCache[i].index != item.index) {
    			swappingPos = i;
    		}
    		
    		
    		// A stack at 99 is passed over, so the 100th copy opens a new slot.
    		if (itemCache[i] != null && itemCache[i].index == item.index && itemCounts[i] < 99 && item.kind == itemCache[i].kind) {
    			itemCounts[i]++;
    			return;
    		}
    	}
    	
    	for (int i=0; i<itemCache.length; i++) {
    		if (itemCache[i] == null) {
    			itemCache[i] = item;
    			itemCounts[i]++;
    			itemTotal++;
    			emptyPosition = i;
    			insertIntoCache(swappingPos, emptyPosition);
    			return;
    		}
    	}
    }

	// moves the entry at emptyPosition to just after swappingPos
	private static void insertIntoCache(int swappingPos, int emptyPosition) {
		// Builds new arrays with the slots up to swappingPos unchanged, the moved entry at
		// swappingPos+1 and the slice between shifted one right. Slots past emptyPosition are not
		// copied, which relies on emptyPosition being the first null with only nulls after it.
		// Example: [A1, C, null] plus A2 sharing A1's nameText gives swappingPos 0, emptyPosition
		// 2 and [A1, A2, C].
		if (swappingPos != -1 && emptyPosition != -1) {
    		RecordBase[] nnCaches = new RecordBase[itemCache.length];
    		System.arraycopy(itemCache, 0, nnCaches, 0, swappingPos + 1);
    		nnCaches[swappingPos + 1] = itemCache[emptyPosition];
    		System.arraycopy(itemCache, swappingPos + 1, nnCaches, swappingPos + 2, emptyPosition - swappingPos - 1);
    		itemCache = nnCaches;
    		
    		int[] nnCounts = new int[itemCache.length];
    		System.arraycopy(itemCounts, 0, nnCounts, 0, swappingPos + 1);
    		nnCounts[swappingPos + 1] = itemCounts[emptyPosition];
    		System.arraycopy(itemCounts, swappingPos + 1, nnCounts, swappingPos + 2, emptyPosition - swappingPos - 1);
    		itemCounts = nnCounts;
    	}
	}
   
    /**
     * Same move applied to the buffer arrays.
     */
    private static void insertIntoBuffer(int swappingPos, int emptyPosition) {
		if (swappingPos != -1 && emptyPosition != -1) {
    		RecordBase[] nnCaches = new RecordBase[bufferCache.length];
    		System.arraycopy(bufferCache, 0, nnCaches, 0, swappingPos + 1);
    		nnCaches[swappingPos + 1] = bufferCache[emptyPosition];
    		System.arraycopy(bufferCache, swappingPos + 1, nnCaches, swappingPos + 2, emptyPosition - swappingPos - 1);
    		bufferCache = nnCaches;
    		
    		int[] nnCounts = new int[bufferCache.length];
    		System.arraycopy(bufferCounts, 0, nnCounts, 0, swappingPos + 1);
    		nnCounts[swappingPos + 1] = bufferCounts[emptyPosition];
    		System.arraycopy(bufferCounts, swappingPos + 1, nnCounts, swappingPos + 2, emptyPosition - swappingPos - 1);
    		bufferCounts = nnCounts;
    	}
	}

	
    /**
     * Returns the count of the first matching stack below 99, or 0; stacks at 99 are not reported.
     */
    public static int countItem(int kind, int index) {
    	int res = 0;
    	for (int i=0; itemCache != null && i<itemCache.length; i++) {
    		if (itemCache[i] != null && itemCache[i].kind == kind && itemCache[i].index == index && itemCounts[i] < 99) {
    			return itemCounts[i];
    		}
    	}
    	return res;
    }
    
    public static int countBuffer(int kind, int index) {
    	int res = 0;
    	
    	for (int i=0; bufferCache != null && i<bufferCache.length; i++) {
    		if (bufferCache[i] != null && bufferCache[i].kind == kind && bufferCache[i].index == index && bufferCounts[i] < 99) {
    			return bufferCounts[i];
    		}
    	}
    	return res;
    }
    
    
    /**
     * Buffer counterpart of addToCache, with the same stacking, 99 cap and nameText grouping.
     */
    private static void addToBuffer(RecordBase item) {
    	
    	int swappingPos = -1;
    	int emptyPosition = -1;
    	
    	for (int i=0; i<bufferCache.length; i++) {
    		if (bufferCache[i] != null && bufferCache[i].nameText == item.nameText && bufferCache[i].index != item.index) {
    			swappingPos = i;
    		}
    		if (bufferCache[i] != null && bufferCache[i].index == item.index && bufferCounts[i] < 99 && item.kind == bufferCache[i].kind) {
    			bufferCounts[i]++;
    			return;
    		}
    	}
    	for (int i=0; i<bufferCache.length; i++) {
    		if (bufferCache[i] == null) {
    			bufferCache[i] = item;
    			bufferCounts[i]++;
    			bufferTotal++;
    			emptyPosition = i;
    			insertIntoBuffer(swappingPos, emptyPosition);
    			return;
    		}
    	}
    }
    
    /**
     * Takes one copy from slot pos. It returns true while copies remain and false once the slot is
     * emptied and later slots have shifted down, after which pos names the next entry.
     */
    public static boolean releaseItem(int pos) {
    	if (itemCounts[pos] > 1) {
    		itemCounts[pos]--;
    		return true;
    	} else {
			itemCounts[pos] = 0;
			itemCache[pos] = null;
			if (itemTotal > 0) {
				itemTotal--;
			}
			removeSlot(itemCache, itemCounts, pos);
		}
    	return false;
    }
    
    public static boolean releaseBuffer(int pos) {
    	if (bufferCounts[pos] > 1) {
    		bufferCounts[pos]--;
    		return true;
    	} else {
			bufferCounts[pos] = 0;
			bufferCache[pos] = null;
			if (bufferTotal > 0) {
				bufferTotal--;
			}
			removeSlot(bufferCache, bufferCounts, pos);
		}
    	return false;
    }

    // shifts the following entries one slot down over position i
    private static int[] removeSlot(RecordBase[] items, int[] counts, int i) {
        for (int i2 = i + 1; i2 < items.length; i2++) {
            items[i2 - 1] = items[i2];
            items[i2] = null;
            counts[i2 - 1] = counts[i2];
        }
        return counts;
    }

    /**
     * Kinds 0 and 1 go to the item arrays and kinds 2 and 3 to the buffer; any other kind is
     * ignored, as in putInBag.
     */
    public static void takeFromBag(RecordBase data) {
        switch (data.kind) {
            case 0:
            case 1:
                removeFromCache(data);
                return;
            case 2:
            case 3:
                removeFromBuffer(data);
                return;
            default:
                return;
        }
    }

    public static void removeFromBuffer(RecordBase data) {
        for (int i = 0; i < bufferCache.length; i++) {
            if (bufferCache[i] != null && bufferCache[i].index == data.index && data.kind == bufferCache[i].kind) {
                if (bufferCounts[i] > 1) {
                    bufferCounts[i] = bufferCounts[i] - 1;
                    return;
                }
                bufferCounts[i] = 0;
                bufferCache[i] = null;
                if (bufferTotal > 0) {
                    bufferTotal--;
                }
                removeSlot(bufferCache, bufferCounts, i);
                return;
            }
        }
    }

    /**
     * Removes one copy from the first slot matching index and kind and compacts when it empties;
     * nothing happens if no slot matches.
     */
    public static void removeFromCache(RecordBase data) {
        for (int i = 0; i < itemCache.length; i++) {
            if (itemCache[i] != null && itemCache[i].index == data.index && data.kind == itemCache[i].kind) {
                if (itemCounts[i] > 1) {
                    itemCounts[i] = itemCounts[i] - 1;
                    return;
                }
                itemCounts[i] = 0;
                itemCache[i] = null;
                if (itemTotal > 0) {
                    itemTotal--;
                }
                removeSlot(itemCache, itemCounts, i);
                return;
            }
        }
    }

    public static void putInBag(RecordBase data) {
        switch (data.kind) {
            case 0:
            case 1:
                addToCache(data);
                return;
            case 2:
            case 3:
                addToBuffer(data);
                return;
            default:
                return;
        }
    }

	/**
	 * Only occupied slots are counted, so false can still mean an existing stack has room; unknown
	 * types return false.
	 */
	public static boolean hasCapacity(int type) {
		switch (type) {
		case 0:
		case 1:
			if (itemTotal < 45) {
				return true;
			}
			break;
		case 2:
		case 3:
			if (bufferTotal < 45) {
				return true;
			}
			break;
		}
		return false;
	}

    public final void setSpeed(int val1, int val2) {
        speedX = val1;
        speedY = val2;
    }

    public int getSpeedX() {
        return speedX;
    }

    public int getSpeedY() {
        return speedY;
    }

    public int getHomeX() {
        return homeX;
    }

    public int getHomeY() {
        return homeY;
    }

    public int getTargetX() {
        return targetX;
    }

    public int getTargetY() {
        return targetY;
    }
    /**
     * Writes at routeHead modulo 20 with no fullness check, so more than 20 unread steps overwrite
     * the oldest unread ones.
     */
    public void addStep(int col, int row) {
    	this.routeSteps2[routeHead % this.routeSteps2.length][0] = col;
    	this.routeSteps2[routeHead % this.routeSteps2.length][1] = row;
    	this.routeHead++;
    }
    /**
     * Empties the queue by zeroing both counters; stored pairs stay in the array.
     */
    public void resetRoute() {
    	this.routeTail = 0;
        this.routeHead = 0;
    }

    public void stop() {
        resetRoute();
        resetDirection();
    }
    
    public int[][] getRouteSteps() {
        return this.routeSteps2;
    }
    /**
     * steps must have no more rows than this queue's array, and each row at least two entries.
     */
    public void copyRoute(int[][] steps, int tail, int head) {
        // copies the steps, so the hero and the tank he leaves never share a queue
        for (int i = 0; i < steps.length; i++) {
            System.arraycopy(steps[i], 0, this.routeSteps2[i], 0, 2);
        }
        this.routeTail = tail;
        this.routeHead = head;
    }
    /**
     * head minus tail is the number of unread steps.
     */
    public boolean hasSteps() {
        return this.routeHead - this.routeTail >= 1;
    }

    /**
     * Returns the stored pair itself, or null when empty; a later addStep can overwrite that
     * array.
     */
    public int[] nextStep() {
        int[] routeStep = null;
        if (this.routeTail < this.routeHead) {
            routeStep = this.routeSteps2[this.routeTail % this.routeSteps2.length];
            this.routeTail++;
        }
        return routeStep;
    }

    /**
     * Bit i of flags, so i 0 tests the value 1.
     */
    public boolean hasFlag(int i) {
        return (this.flags & (1 << i)) != 0;
    }

    /**
     * Draws one label per set flag, left to right in bit order 6, 1, 3, 2, 5, 4, each advanced by
     * the width of statusNames[0] plus 2. statusNames needs at least six entries, and bit 0 is
     * never drawn.
     */
    public void draw(Graphics g, String[] statusNames, int x0, int y0) {
        int y = y0;
        int x = x0;
        int dx = Fonts.font.stringWidth(statusNames[0]) + 2;
        int h = Fonts.font.getHeight();
        if (hasFlag(6)) {
            g.drawString(statusNames[4], x, y, Graphics.TOP | Graphics.LEFT);
            x += dx;
        }
        if (hasFlag(1)) {
            g.drawString(statusNames[5], x, y, Graphics.TOP | Graphics.LEFT);
            x += dx;
        }
        if (hasFlag(3)) {
            g.drawString(statusNames[2], x, y, Graphics.TOP | Graphics.LEFT);
            x += dx;
        }
        if (hasFlag(2)) {
            g.drawString(statusNames[0], x, y, Graphics.TOP | Graphics.LEFT);
            x += dx;
        }
        if (hasFlag(5)) {
            g.drawString(statusNames[3], x, y, Graphics.TOP | Graphics.LEFT);
            x += dx;
        }
        if (hasFlag(4)) {
            g.drawString(statusNames[1], x, y, Graphics.TOP | Graphics.LEFT);
            x += dx;
        }
    }

    /**
     * Doubles damage and sets critRolled when the roll is at most critChance; otherwise critRolled
     * keeps its previous value.
     */
    public int applyCritical(int damage) {
        if (MathUtil.randomRangeAbs(0, 100) <= this.critChance) {
            damage += damage;
            this.critRolled = true;
        }
        return damage;
    }

    /**
     * Appends to the parent's record; load must read the same sequence.
     */
    @Override
	public void save(RecordStream stream) throws IOException {
    	super.save(stream);
    	stream.writeInt(kindIndex);
		if (sprite != null) {
			stream.writeInt(sprite.getAnimation());
		} else {
			stream.writeInt(0);
		}
		
		stream.writeInt(critChance);
		
		// Ring length is written so load can size the array to it.
		stream.writeInt(routeSteps2.length);
		for (int i=0; i<routeSteps2.length;i++) {
			stream.writeInt(routeSteps2[i][0]);
			stream.writeInt(routeSteps2[i][1]);
		}
		
		stream.writeInt(routeHead);
		stream.writeInt(routeTail);
		
		stream.writeInt(flags);
		
		stream.writeBoolean(inTeam);
		
		stream.writeBoolean(following);
		
		stream.writeInt(code);
		stream.writeInt(ranking);
	}
    
    @Override
	public void load(RecordStream stream) throws IOException {
    	super.load(stream);
    	kindIndex = stream.readInt();
		// Read even without a sprite so the stream stays aligned.
		int frame = stream.readInt();
		if (sprite != null) {
			sprite.setAnimation(frame);
		}

		critChance = stream.readInt();
		
		int routeLen = stream.readInt();
		routeSteps2 = new int[routeLen][2];
		for (int i=0; i<routeSteps2.length;i++) {			
			routeSteps2[i][0] = stream.readInt();
			routeSteps2[i][1] = stream.readInt();
		}
		
		routeHead = stream.readInt();
		routeTail = stream.readInt();
		
		flags = stream.readInt();
		
		inTeam = stream.readBoolean();
		
		following = stream.readBoolean();
		
		code = stream.readInt();
		ranking = stream.readInt();
	}
    
    public Equipment[] getItems() {
        return null;
    }
    /**
     * Starts with an empty 20-step ring and not in a team.
     */
    public NpcRouteQueue() {
       
    	critRolled = false;
        
    	lastFlags = 0;
    	
    	routeSteps2 = new int[20][2];
    	

        inTeam = false;
        
        routeHead = 0;
        routeTail = 0;
    }
	
    /**
     * Empties both bags and their counts and resets both totals.
     */
    public static void clearCaches() {
		if (bufferCache != null) {
			for (int i = 0; i < bufferCache.length; i++) {
				bufferCache[i] = null;
			}
		}
		
		if (bufferCounts != null) {
			for (int i = 0; i < bufferCounts.length; i++) {
				bufferCounts[i] = 0;
			}
		}
		
		if (itemCache != null) {
			for (int i = 0; i < itemCache.length; i++) {
				itemCache[i] = null;
			}
		}
		
		if (itemCounts != null) {
			for (int i = 0; i < itemCounts.length; i++) {
				itemCounts[i] = 0;
			}
		}
		
		itemTotal = 0;
		bufferTotal = 0;
	}

	
	/**
	 * A non-null equipment's mode replaces slot. Hero slots 1, 3, 4 and tank slots 5 to 8 each
	 * call one setter, -1 calls every setter, and other values do nothing. unit must be a Hero
	 * when isHero is true and a Tank otherwise, or the cast throws ClassCastException.
	 */
	public static void equip(Equipment equipment, boolean viaBag, boolean isHero, NpcRouteQueue unit, int slot) {
        if (equipment != null) {
            slot = equipment.mode;
        }
        if (isHero) {
            Hero hero = (Hero) unit;
            switch (slot) {
                case -1:
                    hero.setWeapon(equipment, viaBag);
                    hero.setArmor(equipment, viaBag);
                    hero.setAccessory(equipment, viaBag);
                    return;
                case 1:
                    hero.setWeapon(equipment, viaBag);
                    return;
                case 3:
                    hero.setArmor(equipment, viaBag);
                    return;
                case 4:
                    hero.setAccessory(equipment, viaBag);
                    return;
                default:
                    return;
            }
        }
        Tank tank = (Tank) unit;
        switch (slot) {
            case -1:
                tank.setSlot0(equipment, viaBag);
                tank.setSlot1(equipment, viaBag);
                tank.setSlot2(equipment, viaBag);
                tank.setSlot3(equipment, viaBag);
                return;
            case 5:
                tank.setSlot0(equipment, viaBag);
                return;
            case 6:
                tank.setSlot1(equipment, viaBag);
                return;
            case 7:
                tank.setSlot2(equipment, viaBag);
                return;
            case 8:
                tank.setSlot3(equipment, viaBag);
                return;
            default:
                return;
        }
    }
}
