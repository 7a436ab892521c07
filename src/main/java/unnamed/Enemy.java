/*
 * Holds one NPC combatant's stats, loaded by id from a row of the shared NPC database plus up to
 * three skill rows from the skill database, so initTable must have opened both before any
 * constructor runs. In battle, chooseMove sets currentSkill, getAttackValue packs the outgoing
 * attack as damage in the low 24 bits with a flag or element byte above, and attack decodes such a
 * packed value against this enemy's defense. Hits may set status bits, which updateStates
 * drains each turn through adjustHp, the one place where hp, dead, lastDamage and hpChanged
 * change. A lock counter rises and falls as effects are set and cleared.
 */
package unnamed;

public class Enemy
{
    private int attackPower;
    public int hp;
    public int maxHp;
    public int defense;
    public int agility;
    public int accuracy;
    public int evasion;
    public int level;
    private int elementValue;
    public int expReward;
    public int goldReward;
    /** What the enemy may leave: {hero item id, chance %} and {tank item id, chance %}. */
    public int[] dropItems;
    public int[] dropItems2;
    public boolean dead;
    /**
     * Bit n set means status id n is active (1 poison, 2 burn, 3 bleed, 4 DOT, 5 stun, 6 freeze),
     * because applyStatus and hasStatus both test 1 << id.
     */
    private int statusBits;
    /**
     * These counters are reset to 0 when their status is newly applied and incremented by
     * updateStates; the effect clears on the tick that pushes its counter past 2.
     */
    private int bleedTicks;
    private int poisonTicks;
    private int burnTicks;
    private int freezeTicks;
    public int npcId;
    /**
     * Flag and counter pairs used by startTurn: each set flag costs a fixed hp amount per
     * call and turns itself off once its counter passes 5, so six calls after a counter starting
     * at 0.
     */
    private boolean bleeding;
    private int bleedCount;
    private boolean wounded;
    private int woundCount;
    private boolean poisoned;
    private int poisonCount;
    private boolean burning;
    private int burnCount;
    public byte fadeTimer = 20;
    public int pendingJ;
    public int pendingK;
    public int pendingL;
    public int lastDamage;
    public short tier = 0;
    public int extraN = 0;
    public int extraO = 0;
    public boolean hpChanged;
    public int hasSkill = 0;
    public int[][] skillTable;
    public String[] skillNames;
    public int currentSkill;
    public String npcName;
    public static Database npcDb;
    public static Database skillDb;
    public String spriteName;
    public String soundName;
    /**
     * Raised by applyStatus each time it sets a status bit and lowered by updateStates each
     * time it clears one, so sets and clears pair up.
     */
    private byte lockDepth = 0;

    public boolean isCritical;
    public int spriteIndex;
    public int posX;
    public int posY;
    public int shiftX;
    public int shiftY;
    public int animStep;

    /**
     * npcId is 1-based because loadStats reads row npcId - 1; if npcDb has not been opened, this
     * constructor throws a NullPointerException.
     */
    public Enemy(int npcId)
    {
        dead = false;
        this.npcId = npcId;
        loadStats();
    }

    /**
     * Open both NPC databases. Call before creating any Enemy instances.
     * Safe to call multiple times; opens them again unless both are already open.
     */
    public static void initTable()
    {
        if (npcDb == null || skillDb == null) {
            try {
                npcDb = Database.open("/data/NPC.db");
                skillDb = Database.open("/data/NPCSkill.db");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nulling both handles lets initTable open them again later; constructing an Enemy in
     * between fails.
     */
    public static void freeTable()
    {
        if (npcDb != null) {
            npcDb.close();
            npcDb = null;
        }
        if (skillDb != null) {
            skillDb.close();
            skillDb = null;
        }
    }

    // -----------------------------------------------------------------------
    // Stat loading from NPC.db
    // -----------------------------------------------------------------------

    private void loadStats()
    {
        // Three skill slots of eight ints each; only columns 0 and 1 come from the NPC row, and
        // loadSkill fills the rest.
        skillTable = new int[3][8];
        skillNames = new String[3];
        dropItems = new int[2];
        dropItems2 = new int[2];
        // The row needs at least 25 columns; a non-numeric cell throws NumberFormatException.
        String[] row = npcDb.getRow(npcId - 1);
        npcName     = row[1];
        level       = Integer.parseInt(row[2]);
        hp = maxHp  = Integer.parseInt(row[3]);
        agility     = Integer.parseInt(row[4]);
        accuracy    = Integer.parseInt(row[5]);
        attackPower = Integer.parseInt(row[6]);
        defense     = Integer.parseInt(row[7]);
        evasion     = Integer.parseInt(row[8]);
        hasSkill    = Integer.parseInt(row[9]);
        elementValue= Integer.parseInt(row[10]);
        expReward   = Integer.parseInt(row[11]);
        goldReward  = Integer.parseInt(row[12]);
        // The order is reversed: column 13 fills index 1 and column 14 fills index 0, and the
        // second pair follows the same pattern.
        dropItems[1] = Integer.parseInt(row[13]);
        dropItems[0] = Integer.parseInt(row[14]);
        dropItems2[1] = Integer.parseInt(row[15]);
        dropItems2[0] = Integer.parseInt(row[16]);
        skillTable[0][0] = Integer.parseInt(row[17]);
        skillTable[0][1] = Integer.parseInt(row[18]);
        skillTable[1][0] = Integer.parseInt(row[19]);
        skillTable[1][1] = Integer.parseInt(row[20]);
        skillTable[2][0] = Integer.parseInt(row[21]);
        skillTable[2][1] = Integer.parseInt(row[22]);
        spriteName  = row[23];
        soundName   = row[24];
        // A slot whose skill id is 0 or less keeps a null name and zeros in columns 2 to 7.
        for (int i = 0; i < skillTable.length; i++)
        {
            if (skillTable[i][0] > 0)
                loadSkill(i);
        }
    }

    /**
     * Load skill data from NPCSkill.db by id.
     * skillTable[idx] fields:
     *   [0]=skillId, [1]=chance(0-10), [4]=dmgMult%, [6]=ready flag, also packed above bit 24 of the skill value
     */
    private void loadSkill(int idx)
    {
        // Skill ids are 1-based, so row id - 1 is read; s[5] is skipped and s[6] lands in column
        // 5.
        String[] s = skillDb.getRow(skillTable[idx][0] - 1);
        skillNames[idx]     = s[1];
        skillTable[idx][2]  = Integer.parseInt(s[2]);
        skillTable[idx][3]  = Integer.parseInt(s[3]);
        skillTable[idx][4]  = Integer.parseInt(s[4]);
        skillTable[idx][5]  = Integer.parseInt(s[6]);
        skillTable[idx][7]  = Integer.parseInt(s[7]);
        if (skillTable[idx][0] == 11) {
            skillTable[idx][6] = 0;
        } else {
            skillTable[idx][6] = 0;
        }
    }

    // -----------------------------------------------------------------------
    // Skill selection
    // -----------------------------------------------------------------------

    public boolean isFinished()
    {
        // currentSkill of -1 is the plain attack, which counts as ready only when hasSkill is 1; a
        // chosen slot counts as ready only when its column 6 is 1.
        if (currentSkill == -1) {
            if (hasSkill == 1) return true;
        } else if (skillTable[currentSkill][6] == 1) {
            return true;
        }
        return false;
    }

    public int getAttackValue()
    {
        int skillValue = 0;
        switch(currentSkill)
        {
            case -1:
                // Plain attack: attackPower fills the low bits and elementValue the byte from bit
                // 24, which attack reads back with >>> 24.
                skillValue = (attackPower | (elementValue << 24));
                break;
            default:
                if (skillTable[currentSkill][0] > 0) {
                    // The damage is scaled by the percentage in column 4, for example attackPower
                    // 30 with 150 gives 45, and the slot's column 6 is ORed in above bit 24. The
                    // damage must stay below 2^24 or it spills into that byte.
                    skillValue = (attackPower * skillTable[currentSkill][4] / 100 |
                                    (skillTable[currentSkill][6] << 24));
                }
                break;
        }
        return skillValue;
    }

    public void chooseMove()
    {
        // Picks one of the three slots with randomRangeAbs(0, 2). An empty slot, or a roll of
        // randomRangeAbs(0, 10) that is not below the slot's chance column, falls back to -1. For
        // example, chance 4 selects the skill only on rolls 0 to 3.
        int random = MathUtil.randomRangeAbs(0, skillTable.length - 1);
        if (skillTable[random][0] > 0) {
            if (MathUtil.randomRangeAbs(0, 10) < skillTable[random][1]) {
                currentSkill = random;
            } else {
                currentSkill = -1;
            }
        } else {
            currentSkill = -1;
        }
    }

    // -----------------------------------------------------------------------
    // Combat
    // -----------------------------------------------------------------------

    public void adjustHp(int delta)
    {
        hp += delta;
        // lastDamage keeps the signed delta, which is negative for damage; hpChanged is set even
        // when delta is 0, so a miss still signals a change.
        lastDamage = delta;
        if (hp <= 0) { dead = true; hp = 0; }
        hpChanged = true;
    }

    public void startTurn()
    {
        // Fixed costs per call are 100 burn, 15 bleed, 40 poison and 20 wound, applied in that
        // order.
        if (burning)   { adjustHp(-100); if (++burnCount > 5)   burning   = false; }
        if (bleeding)  { adjustHp(-15);  if (++bleedCount > 5)  bleeding  = false; }
        if (poisoned)  { adjustHp(-40);  if (++poisonCount > 5) poisoned  = false; }
        if (wounded)   { adjustHp(-20);  if (++woundCount > 5)  wounded   = false; }
    }

    public void incrementLock() { lockDepth++; }
    public void decrementLock() { lockDepth--; }

    /**
     * Advance all status effects by one tick.
     * Returns true if the character is free to act, false if a status stunned it.
     */
    public boolean updateStates()
    {
        boolean canAct = true;

        // Bit 5 (0x20): stun — expires after one tick
        if ((statusBits & 0x20) != 0) {
            statusBits &= ~0x20;
            decrementLock();
            // Only the stun bit makes this method return false; the damage effects below still run
            // on the same tick.
            canAct = false;
        }
        // Bit 3 (0x08): bleed — 5% HP/tick, max 3 ticks
        if ((statusBits & 0x08) != 0) {
            // Each effect takes 5% of the hp left at that moment, so stacked effects compound.
            // With hp 200, bleed takes 11 leaving 189, then poison takes 189*5/100+1 = 10. The +1
            // guarantees at least 1 point even below 20 hp.
            adjustHp(-(hp * 5 / 100 + 1));
            if (++bleedTicks > 2) { statusBits &= ~0x08; decrementLock(); }
        }
        // Bit 1 (0x02): poison — 5% HP/tick, max 3 ticks
        if ((statusBits & 0x02) != 0) {
            adjustHp(-(hp * 5 / 100 + 1));
            if (++poisonTicks > 2) { statusBits &= ~0x02; decrementLock(); }
        }
        // Bit 2 (0x04): burn — 5% HP/tick, max 3 ticks
        if ((statusBits & 0x04) != 0) {
            adjustHp(-(hp * 5 / 100 + 1));
            if (++burnTicks > 2) { statusBits &= ~0x04; decrementLock(); }
        }
        // Bit 4 (0x10): DOT — 5% HP/tick, never cleared here
        if ((statusBits & 0x10) != 0) {
            adjustHp(-(hp * 5 / 100 + 1));
        }
        // Bit 6 (0x40): freeze — clears after 3 ticks
        if ((statusBits & 0x40) != 0) {
            // Freeze does no damage; it only counts its ticks before clearing.
            if (++freezeTicks > 2) { statusBits &= ~0x40; decrementLock(); }
        }
        return canAct;
    }

    public int getHitValue()
    {
        // This is derived from agility and level; it is separate from the defense field that
        // attack subtracts.
        return agility + level;
    }

    public int computeHitChance(int value)
    {
        // Integer division, so hitValue 300 with accuracy 4 gives 75; accuracy must not be 0.
        return (value / accuracy);
    }

    /**
     * Resolve an incoming attack.
     * attackValue: packed int — bits 24-31=element/status, bits 0-23=damage.
     * Returns true if the attack hit.
     */
    public boolean attack(int attackValue, int hitValue, boolean isCritical)
    {
        int adjusted = Math.abs(attackValue);
        this.isCritical = isCritical;

        // The attack hits only when a roll from randomRangeAbs(1, 100) exceeds the computed
        // chance, so a larger hitValue means fewer hits: a chance of 75 hits on rolls 76 to 100.
        if (MathUtil.randomRangeAbs(1, 100) > computeHitChance(hitValue))
        {
            int statusId  = adjusted >>> 24 & 0xFF;
            int rawDamage = adjusted & 0xFFFFFF;

            int damage;
            // When defense absorbs everything, a weak hit (raw below 100) deals randomRange(1, 9)
            // and a strong one randomRange(10, 20). Otherwise the difference is dealt, for example
            // raw 150 against defense 100 deals 50.
            if (rawDamage < 100 && rawDamage - defense <= 0) {
                damage = MathUtil.randomRange(1, 9);
            } else if (rawDamage >= 100 && rawDamage - defense <= 0) {
                damage = MathUtil.randomRange(10, 20);
            } else {
                damage = rawDamage - defense;
            }
            adjustHp(-damage);
            // A status byte of 0 means no effect; ids outside 1 to 6 fall through applyStatus
            // unchanged.
            if (statusId > 0) applyStatus(statusId);
            return true;
        }
        // A miss still calls adjustHp(0), which sets lastDamage to 0 and raises hpChanged.
        adjustHp(0);
        return false;
    }

    public boolean hasStatus(int status)
    {
        if ((statusBits & 1 << status) != 0) return true;
        return false;
    }

    /** Apply a status effect. Status IDs 1-6 map to poison/burn/bleed/DOT/stun/freeze. */
    private void applyStatus(int status)
    {
        // Poison, burn, bleed and freeze are set only when not already active, so a repeat hit
        // does not restart their counters. DOT and stun set their bit and raise lockDepth on every
        // hit.
        switch(status)
        {
            case 1: // Poison
                if (!hasStatus(status)) {
                    poisonTicks = 0; statusBits |= 1 << status; incrementLock();
                }
                break;
            case 2: // Burn
                if (!hasStatus(status)) {
                    burnTicks = 0; statusBits |= 1 << status; incrementLock();
                }
                break;
            case 3: // Bleed
                if (!hasStatus(status)) {
                    bleedTicks = 0; statusBits |= 1 << status; incrementLock();
                }
                break;
            case 4: // DOT
                statusBits |= 1 << status; incrementLock();
                break;
            case 5: // Stun
                statusBits |= 1 << status; incrementLock();
                break;
            case 6: // Freeze — 8% chance
                // Even when the freeze status arrives, it takes hold only on a roll of 8 or less
                // out of randomRangeAbs(1, 100).
                if (!hasStatus(status) && MathUtil.randomRangeAbs(1, 100) <= 8) {
                    freezeTicks = 0; statusBits |= 1 << status; incrementLock();
                }
                break;
        }
    }

    /**
     * After this call, chooseMove and any skill lookup with currentSkill 0 or above throw, so
     * call it only once the enemy is no longer used.
     */
    public void clearTables()
    {
        skillTable  = null;
        dropItems = null;
        dropItems2 = null;
    }
}
