/*
 * Describes a usable item whose fields come either from one of two item databases or from a saved
 * record stream, and applies it to heroes, combatants or equipment. updateByType picks the
 * database from kind, opens it on first use and looks up the row by index. The static apply
 * methods then branch on damage, targetKind, targetScope, extraEffect and effectKind to change hp,
 * clear states or adjust an equipment stat. Two pairs of stream methods write and read the fields
 * in fixed orders that differ in whether extraEffect is included.
 */
package unnamed;

import java.io.IOException;

public class Item extends RecordBase
{
    public int targetKind;
    public int targetScope;
    public int rangeValue;
    public int effectId;
    public int cooldown2;
    public int extraEffect;
    public int effectKind;
    /**
     * Shared by all items and opened lazily by the open methods; closeDb nulls them so they can be
     * reopened.
     */
    public static Database rdDb;
    public static Database chDb;

    public Item(int index)
    {
        this.index = index;
    }

    public Item()
    {
    }

    public void updateByType()
    {
        // kind 2 reads chDb and kind 0 reads rdDb; any other kind leaves the fields as they are.
        if (this.kind == 2) {
            this.loadFromChDb();
        } else if (this.kind == 0) {
            this.loadFromRdDb();
        }
    }

    private void loadFromChDb()
    {
        if (chDb == null) openChDb();
        // Rows are found by the decimal text of index. chDb rows have no extraEffect column, so
        // extraEffect keeps its old value and the later columns sit one position earlier than in
        // rdDb.
        String[] row = chDb.findRow("" + this.index);
        nameText  = row[1];
        damage    = Integer.parseInt(row[2]);
        effectKind = Integer.parseInt(row[3]);
        rangeValue = Integer.parseInt(row[4]);
        effectId = Integer.parseInt(row[5]);
        targetKind  = Integer.parseInt(row[6]);
        targetScope = Integer.parseInt(row[7]);   // 0=single, 1=all
        cooldown2   = Integer.parseInt(row[8]);
        noteText    = row[9];
        width       = Integer.parseInt(row[10]);
        // Scaled by BuyConfig.rewardPercent with truncation: 40 at 150 gives 60, and 7 at 150
        // gives 10.
        height      = Integer.parseInt(row[11]) * BuyConfig.rewardPercent / 100;
        power       = Integer.parseInt(row[12]);
        cooldown    = Integer.parseInt(row[13]);
    }

    private void loadFromRdDb()
    {
        if (rdDb == null) openRdDb();
        String[] s = rdDb.findRow("" + this.index);
        nameText   = s[1];
        damage     = Integer.parseInt(s[2]);
        effectKind = Integer.parseInt(s[3]);
        extraEffect    = Integer.parseInt(s[4]);
        rangeValue = Integer.parseInt(s[5]);
        effectId = Integer.parseInt(s[6]);
        targetKind  = Integer.parseInt(s[7]);
        targetScope = Integer.parseInt(s[8]);
        cooldown2   = Integer.parseInt(s[9]);
        noteText    = s[10];
        // Here width, not height, takes the rewardPercent scaling.
        width       = Integer.parseInt(s[11]) * BuyConfig.rewardPercent / 100;
        height      = Integer.parseInt(s[12]);
        power       = Integer.parseInt(s[13]);
        cooldown    = Integer.parseInt(s[14]);
        // A damage value of 2 overrides the targetKind column and sets it to 3.
        if (damage == 2) targetKind = 3;
    }

    public static void openRdDb()
    {
        if (rdDb == null) {
            // An open failure is only printed; rdDb stays null and the findRow that follows throws
            // a NullPointerException.
            try { rdDb = Database.open("/data/rdaoju.db"); }
            catch (Exception e) { e.printStackTrace(); }
        }
    }

    public static void openChDb()
    {
        if (chDb == null) {
            try { chDb = Database.open("/data/chdaoju.db"); }
            catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * These methods map 0 to chDb and 1 to rdDb, and the database must already be open.
     */
    public static int countRecords(int kind)
    {
        switch (kind) {
            case 0:  return chDb.getRecordCount();
            case 1:  return rdDb.getRecordCount();
            default: return 0;
        }
    }

    public static void closeDb(int kind)
    {
        switch (kind) {
            case 0:
                if (chDb != null) { chDb.close(); chDb = null; }
                break;
            case 1:
                if (rdDb != null) { rdDb.close(); rdDb = null; }
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Apply to a hero
    // -----------------------------------------------------------------------

    public static void applyToCharacter(Hero character, Item item)
    {
        // damage 0 changes hp by rangeValue, for every NPC actor when targetScope is 1 or else for
        // the given character. damage 1 releases a state chosen by effectKind, and any other
        // damage value does nothing.
        if (item.damage == 0 && item.targetScope == 1) {
            for (int i = 0; i < MapScene.npcActors.length; i++) {
                MapScene.npcActors[i].changeHp(item.rangeValue);
            }
        } else if (item.damage == 0) {
            character.changeHp(item.rangeValue);
        } else if (item.damage == 1) {
            applyStatusOp(item, character);
        }
    }

    private static void applyStatusOp(Item item, Hero hero)
    {
        // effectKind values other than 4, 5 and 6 do nothing.
        switch (item.effectKind) {
            case 4: hero.releaseBind(); break;
            case 5: hero.releaseSilence(); break;
            case 6: hero.releaseFreeze(); break;
        }
    }

    // -----------------------------------------------------------------------
    // Apply to equipment
    // -----------------------------------------------------------------------

    public static void applyToEquipment(Equipment equipment, Item item)
    {
        // Passes rangeValue straight to the equipment's adjustStat.
        equipment.adjustStat(item.rangeValue);
    }

    // -----------------------------------------------------------------------
    // Apply to a combatant
    // -----------------------------------------------------------------------

    public static void applyToCombatant(Tank combatant, Item item)
    {
        // The branch order decides precedence: targetKind 2 always goes to equipment, then a
        // team-wide heal, then a single heal, then extraEffect state clearing.
        if (item.targetKind == 2 && item.targetScope == 1) {
            for (int i = 0; i < MapScene.teamActors.length; i++) {
                if (MapScene.teamActors[i].inTeam) {
                    // Uses each active member's first item slot and skips inactive members;
                    // lastDamage and targeted record the amount and mark the member as affected.
                    applyToEquipment(MapScene.teamActors[i].getItems()[0], item);
                    MapScene.teamActors[i].lastDamage = item.rangeValue;
                    MapScene.teamActors[i].targeted = true;
                }
            }
        } else if (item.targetKind == 2 && item.targetScope == 0) {
            applyToEquipment(combatant.getItems()[0], item);
            combatant.lastDamage = item.rangeValue;
            combatant.targeted = true;
        } else if (item.targetScope == 1 && item.extraEffect == 0) {
            for (int i = 0; i < MapScene.routeTable.length; i++) {
                // Only routeTable rows whose column 0 is 0 are applied, and column 1 of that row
                // indexes teamActors.
                switch (MapScene.routeTable[i][0]) {
                    case 0: MapScene.teamActors[MapScene.routeTable[i][1]].changeHealth(item.rangeValue); break;
                }
            }
        } else if (item.extraEffect == 0) {
            combatant.changeHealth(item.rangeValue);
        } else if (item.extraEffect != 0) {
            switch (item.extraEffect) {
                case 1: combatant.clearStateFlag2(); break;
                case 2: combatant.clearStateFlag4(); break;
                case 3: combatant.clearStateFlag8(); break;
            }
        }
        // After any branch, only the passed combatant's health is clamped to its maxHealth.
        if (combatant.health > combatant.maxHealth) combatant.health = combatant.maxHealth;
    }

    // -----------------------------------------------------------------------
    // RecordStream I/O
    // -----------------------------------------------------------------------

    public void loadState(RecordStream stream) throws IOException
    {
        // Reads fields in exactly the order saveState writes them, so the two must change
        // together.
        this.kind     = stream.readInt();
        index         = stream.readInt();
        nameText      = stream.readUTF();
        damage        = stream.readInt();
        effectKind    = stream.readInt();
        extraEffect   = stream.readInt();
        rangeValue    = stream.readInt();
        effectId      = stream.readInt();
        targetKind    = stream.readInt();
        targetScope   = stream.readInt();
        cooldown2     = stream.readInt();
        noteText      = stream.readUTF();
        width         = stream.readInt();
        height        = stream.readInt();
        power         = stream.readInt();
        cooldown      = stream.readInt();
    }

    public void saveState(RecordStream stream) throws IOException
    {
        stream.writeInt(this.kind);
        stream.writeInt(index);
        stream.writeUTF(nameText);
        stream.writeInt(damage);
        stream.writeInt(effectKind);
        stream.writeInt(extraEffect);
        stream.writeInt(rangeValue);
        stream.writeInt(effectId);
        stream.writeInt(targetKind);
        stream.writeInt(targetScope);
        stream.writeInt(cooldown2);
        stream.writeUTF(noteText);
        stream.writeInt(width);
        stream.writeInt(height);
        stream.writeInt(power);
        stream.writeInt(cooldown);
    }

    public void loadExtra(RecordStream stream) throws IOException
    {
        // This pair leaves out extraEffect, so a record written by saveState cannot be read by
        // loadExtra, or the reverse, without misaligning every later field.
        kind          = stream.readInt();
        index         = stream.readInt();
        nameText      = stream.readUTF();
        damage        = stream.readInt();
        effectKind    = stream.readInt();
        rangeValue    = stream.readInt();
        effectId      = stream.readInt();
        targetKind    = stream.readInt();
        targetScope   = stream.readInt();
        cooldown2     = stream.readInt();
        noteText      = stream.readUTF();
        width         = stream.readInt();
        height        = stream.readInt();
        power         = stream.readInt();
        cooldown      = stream.readInt();
    }

    public void saveExtra(RecordStream stream) throws IOException
    {
        stream.writeInt(this.kind);
        stream.writeInt(index);
        stream.writeUTF(nameText);
        stream.writeInt(damage);
        stream.writeInt(effectKind);
        stream.writeInt(rangeValue);
        stream.writeInt(effectId);
        stream.writeInt(targetKind);
        stream.writeInt(targetScope);
        stream.writeInt(cooldown2);
        stream.writeUTF(noteText);
        stream.writeInt(width);
        stream.writeInt(height);
        stream.writeInt(power);
        stream.writeInt(cooldown);
    }
}
