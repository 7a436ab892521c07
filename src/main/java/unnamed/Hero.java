/*
 * Models a player character's combat stats, three equipment slots and status effects on top of
 * NpcRouteQueue. Base stats come from a table row in initFromData, then default equipment bonuses
 * are added; the set* slot methods subtract the old item's bonuses before adding the new one's.
 * Incoming hits pass two random rolls, may apply a status packed in the damage's top byte, and end
 * in changeHp, which clamps HP and sets dead. Status effects are bits in flags, counted through
 * lock and unlock, and save/load extend Actor2's record with stats, equipment and skills in a
 * fixed order.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 玩家的人物类
 */
public class Hero extends NpcRouteQueue{
    public  int     attack; //攻击力
    public  int     maxHp = 100; //最大生命
    public  int     hp = 50;  // 生命
    public  int     defense;  //防御
    public  int     hitRate = 100;  //攻击精准
    public  int     dodge;    //闪避
    public  int     speed;    //速度

    /**
     * -1 means the hero is in no tank; the constructor sets it.
     */
    private int     tankIndex;    //所乘坦克的序号
    /**
     * Counts bleed ticks in updateStates; reset to 0 when bleeding starts, and bleeding ends after
     * the third tick.
     */
    private int     bleedTicks;//流血次数
    private int     tempA;
    private int     tempB;
    private int     tempC;
    public  boolean dead;
    public  boolean selected = false;
    public int      kind;   //人物种类
    private Equipment []equips; //装备
    /**
     * Shared table handle, opened lazily in initFromData and closed and set back to null there
     * once a row is read.
     */
    public static Database dataFile;
    /**
     * Five values that save writes and load reads as ints, narrowing them back to short.
     */
    public short []skills = {100,100,100,100,100};
    /**
     * Signed amount of the latest accepted changeHp call, e.g. -12 after a 12-point hit; unchanged
     * while dead.
     */
    public int lastChange;

    //初始化人物数据
    public Hero(int type) {
        super();
        kind = type;
        dead = false;
        tankIndex = -1;//-1表示不在坦克里
        equips = new Equipment[3]; // 0: 武器, 1: 盔甲 2:配件
        title = "soldier";
    }

    public void initFromData(){
        try{
        	if (dataFile == null)
        		dataFile = Database.open("/data/chushi.db");
        } catch(Exception e) {
            System.out.println("error is "+e.toString());
            e.printStackTrace();
        }
        // Column 0 holds character codes; the row whose code equals getCode() is used, and row 0
        // is used when none matches.
        short[] ids = (short[]) dataFile.getColumn(0);//用来取文件中列数据的
        int id = 0;
        for(int i = 0; i < ids.length; i++)
        {
	        if(ids[i] == getCode())
	        {
	        	id = i;
	        	break;
	        }
        }

        // Columns 1-8 are HP, attack, defense, hitRate, dodge, speed, critChance and name; HP
        // fills both hp and maxHp, so the character starts at full health.
        String[] data = dataFile.getRow(id);//返回某一行的数据
        this.hp = Integer.parseInt(data[1]);
        this.maxHp = Integer.parseInt(data[1]);
        this.attack = Integer.parseInt(data[2]);
        this.defense = Integer.parseInt(data[3]);
        this.hitRate = Integer.parseInt(data[4]);
        this.dodge = Integer.parseInt(data[5]);
        this.speed = Integer.parseInt(data[6]);
        this.critChance  = Integer.parseInt(data[7]);
        this.name = data[8];
        
        if (dataFile != null) {
            dataFile.close();
            this.dataFile = null;
        }
        
        // Default gear is created after the base stats so its bonuses stack on them: weapon stats
        // add to attack, hitRate and speed, while armor and accessory stats add to maxHp, defense
        // and dodge.
        initEquips();

        if(equips[0] != null)
        {
	        int [] items = equips[0].getCurrentStats();
	        this.attack = this.attack + items[0];
	        this.hitRate = this.hitRate + items[1];
	        this.speed = this.speed + items[2];
        }
        if(equips[1] != null)
        {
	        int [] items = equips[1].getCurrentStats();
	        this.maxHp = this.maxHp + items[0];
	        // hp gets the same bonus as maxHp, keeping a fresh character at full health.
	        this.hp = this.hp + items[0];
	        this.defense = this.defense + items[1];
	        this.dodge = this.dodge + items[2];

        }

        if(equips[2] != null)
        {
	        int [] items = equips[2].getCurrentStats();
	        this.maxHp = this.maxHp + items[0];
	        this.hp = this.hp + items[0];
	        this.defense = this.defense + items[1];
	        this.dodge = this.dodge + items[2];
        }
    }

	//默认装备
    public void initEquips() {
        // Only kinds 100 and 101 get defaults, both weapon type 1 and armor type 4; every other
        // kind starts with empty slots.
        switch (this.kind) {
            case 100:
                equips[0] = new Equipment(1);
                equips[1] = new Equipment(4);
                break;
            case 101:
                equips[0] = new Equipment(1);
                equips[1] = new Equipment(4);
                break;
        }

        // Every filled slot gets kind 1 and then loads its record data through loadRecord.
        for (int i = 0; i < equips.length; i++)
        {
            if (equips[i] != null)
            {
                equips[i].kind = 1;
                equips[i].loadRecord();
            }
        }

        switch(this.code)
        {
	        default:
	            break;
        }
    }

    public void drawHud(Graphics g, int x, int y, Image img)
    {
        // Draws hp, a separator glyph, then maxHp: img is a strip of 11 equal digit cells of width
        // w, and drawNumber's return value advances the x cursor.
        int temp = x;
        int w = img.getWidth() / 11;
        temp+= MathUtil.drawNumber(g, img, this.hp, temp , y, w, false);
        // Cell 10 of GameMenu.numImage, 7 pixels high, is the separator, drawn 3 pixels past the
        // end of hp.
        MathUtil.drawImageClipped(g, GameMenu.numImage, temp + 3, y, w * 10, 0, w, 7);
        // A fixed 11-pixel step past the separator, whatever the cell width w is.
        temp+=11;
        MathUtil.drawNumber(g, img, this.maxHp, temp, y, w, false);
    }

    public void setTankIndex(int tankIndex)
    {
        this.tankIndex = tankIndex;
    }

    public int getTankIndex()
    {
        return this.tankIndex;
    }

    public Equipment[] getItems() {
        return this.equips;
    }
    //武器
    public void setWeapon(Equipment item, boolean viaBag)
    {
        // The old weapon's bonuses are removed first, so stats never carry two weapons' bonuses;
        // with viaBag the old weapon goes back to the bag.
        if (equips[0] != null)
        {
            int []items = equips[0].getCurrentStats();
            if(viaBag)
            {
                NpcRouteQueue.putInBag(equips[0]);
            }
            this.attack =  this.attack - items[0];
            this.hitRate = this.hitRate - items[1];
            this.speed = this.speed - items[2];

            equips[0] = null;
        }

        // A null item just unequips the slot.
        if(item == null)
        {
            return;
        }

        equips[0] = item;

        // viaBag takes the new item out of the bag, pairing with putInBag above.
        if(viaBag)
        {
            NpcRouteQueue.takeFromBag(item);
        }

        int []items = equips[0].getCurrentStats();
        this.attack =  this.attack + items[0];
        this.hitRate = this.hitRate + items[1];
        this.speed = this.speed + items[2];
    }
    
    public int getHitRate()
    {
    	return this.hitRate;
    }
    
    public void releaseBind()
    {
    	// Clears bit 0x10, which applyStatus sets for status 4, and gives back the lock count that
    	// applyStatus took.
    	this.flags &= ~0x10;
    	unlock();
    }
    
    public void releaseSilence()
    {
    	// Clears bit 0x20, which applyStatus sets for status 5, and gives back its lock count.
    	this.flags &= ~0x20;
    	unlock();
    }
    
    public void releaseFreeze()
    {
    	this.flags &= ~0x40;
    	unlock(); 	
    }

    //盔甲
    public void setArmor(Equipment item, boolean viaBag)
    {
        int lastPercent = 0;

        // HP ratio scaled by 10000, taken before any change: hp 50 of maxHp 100 gives 5000, and
        // after a new maxHp of 120, hp becomes 5000 * 120 / 10000 = 60.
        int per = hp * 10000 / maxHp;

        if (equips[1] != null)
        {
            int []items = equips[1].getCurrentStats();
            if(viaBag)
            {
                NpcRouteQueue.putInBag(equips[1]);
            }
            this.maxHp =  this.maxHp - items[0];
            this.defense = this.defense - items[1];
            this.dodge = this.dodge - items[2];

            equips[1] = null;
        }

        if(item == null)
        {
            this.hp = per * this.maxHp / 10000;
            // Truncation can bring a low ratio down to 0 HP, so hp is raised to 1 and swapping
            // equipment never leaves zero HP.
            if(this.hp <= 0)
            {
                this.hp = 1;
            }

            return;
        }

        equips[1] = item;

        if(viaBag)
        {
            NpcRouteQueue.takeFromBag(item);
        }

        int []items = equips[1].getCurrentStats();
        this.maxHp =  this.maxHp + items[0];
        this.defense = this.defense + items[1];
        this.dodge = this.dodge + items[2];

        this.hp = per * this.maxHp / 10000;

        if(this.hp <= 0)
        {
            this.hp = 1;
        }

    }
    //配件
    public void setAccessory(Equipment item, boolean viaBag)
    {
        int lastPercent = 0;

        // Same proportional-HP scheme as setArmor, applied to slot 2.
        int per = hp * 10000 / maxHp;

        if (equips[2] != null)
        {
            int []items = equips[2].getCurrentStats();
            if(viaBag)
            {
                NpcRouteQueue.putInBag(equips[2]);
            }
            this.maxHp =  this.maxHp - items[0];
            this.defense = this.defense - items[1];
            this.dodge = this.dodge - items[2];

            equips[2] = null;
        }

        if(item == null)
        {
            this.hp = per * this.maxHp / 10000;

            if(this.hp <= 0)
            {
                this.hp = 1;
            }

            return;
        }

        equips[2] = item;

        if(viaBag)
        {
            NpcRouteQueue.takeFromBag(item);
        }

        int []items = equips[2].getCurrentStats();
        this.maxHp =  this.maxHp + items[0];
        this.defense = this.defense + items[1];
        this.dodge = this.dodge + items[2];

        this.hp = per * this.maxHp / 10000;

        if(this.hp <= 0)
        {
            this.hp = 1;
        }
    }

    public void changeHp(int h)
    {
        // A dead character ignores every change, so healing cannot revive it; revive does that.
        if (dead)
        {
            return;
        }

        hp += h;

        lastChange = h;

        // HP is clamped into 0..maxHp, and reaching 0 marks the character dead.
        if (hp <= 0)
        {
            dead = true;
            hp = 0;
        }
        else if (hp > maxHp)
        {
            hp = maxHp;
        }
        
        // targeted is set on every call that gets past the dead check.
        targeted = true;
    }

    public int getHealCost()
    {
        if(hp != 0)
        {
        	// A third of the missing HP, rounded down: maxHp 100 at hp 40 costs 20; a character at
        	// 0 HP costs nothing.
        	return (this.maxHp - this.hp) / 3;
        }
        else
        {
        	return 0;
        }      
    }

    public void restoreHp()
    {
        // Only living characters are refilled, but status flags are cleared for everyone.
        if (hp > 0 && !dead)
        {
            hp = maxHp;
        }
        
        this.flags = 0;
    }

    public void revive()
    {
        // Only a dead character comes back, at full HP; flags are cleared in either case.
        if (dead)
        {
            dead = false;
            hp = maxHp;
            
            targeted = true;
        }
        
        this.flags = 0;
    }

    public void setHp(int hp)
    {
        this.hp = hp;
    }

    public void die()
    {
        // No effect if the character is already dead or at 0 HP.
        if (hp > 0 && !dead)
        {
            dead = true;
            hp = 0;
        }
    }

    public boolean attackFoe(Enemy foe)
    {
        foe.hpChanged = true;
        
        // Hit chance is a percent against a 1-100 roll: hitRate 100 against evasion 25 hits on
        // rolls 1-75.
        int ratio = hitRate - foe.evasion;
        
        int d = applyCritical(attack);

        boolean critical = critRolled;
        // critRolled is read and reset at once, so the next attack doesn't inherit this attack's
        // critical.
        critRolled = false;

        if(MathUtil.randomRangeAbs(1, 100) <= ratio)
        {
            return foe.attack(d, this.hitRate, critical);
        }
        
    	return false;
    }

    public boolean attackTank(Tank tank)
    {
    	tank.targeted = true;
    	
    	// Tanks use a fixed 30 instead of evasion and take 30 off the damage; takeUnitHit then
    	// rolls hit and evasion again.
    	int ratio = hitRate - 30;
    	
    	int d = applyCritical(attack);
    	
    	if(MathUtil.randomRangeAbs(1, 100) <= ratio)
        {
        	return tank.takeUnitHit(d - 30, this);
        }
        
    	return false;
    }

    public boolean attackUnit(Hero hero)
    {
        hero.targeted = true;

        // The target's full defense is subtracted here, and takeUnitHit then subtracts half of it
        // again: attack 50 against defense 20 gives 30 - 10 = 20.
        int ratio = hitRate - hero.dodge;
        
        int d = applyCritical(attack);

        if(MathUtil.randomRangeAbs(1, 100) <= ratio)
        {
        	return hero.takeUnitHit(d - hero.defense, this);
        }

        return false;
    }
    //遭受装备攻击
    public boolean takeItemHit(int weaponPower, Equipment weapon)
    {
    	// weaponPower packs a status id in bits 24-31 and damage in the low 24 bits, e.g.
    	// 0x0400001E is status 4 with 30 damage; negative input is made positive before unpacking.
    	weaponPower = Math.abs(weaponPower);

        targeted = true;

        int result[] = weapon.getCurrentStats();
        //装备攻击精准
        int accuracy = result[3];

        // Two rolls must pass: a 0-100 roll at most weapon accuracy (stats index 3) minus dodge,
        // then one at least getEvasion(weapon.kind).
        if(MathUtil.randomRangeAbs(0, 100) <= accuracy - dodge)
        {
            if(MathUtil.randomRangeAbs(0, 100) >= getEvasion(weapon.kind))
            {
                int status = (weaponPower >>> 24) & 0xff;
                if(status > 0)
                {
                    applyStatus(status);
                }
                
                // Damage is reduced by half the defense and never goes below 0: 30 against defense
                // 20 deals 20.
                int d = Math.max(0, (weaponPower &0xffffff) - (defense / 2));

                changeHp(-d);
                return true;
            }
    	}
    	return false;
    }
    //遭受敌人攻击
    public boolean takeDamage(int damage, Enemy foe)
    {
    	damage = Math.abs(damage);
    	
        targeted = true;

        if(MathUtil.randomRangeAbs(0, 100) <= foe.accuracy - dodge)
        {
            if(MathUtil.randomRangeAbs(0, 100) >= getEvasion(foe.tier))
            {
                int status = (damage >>> 24) & 0xff;
                int d;
                
                // Unlike the other hit paths, a packed status applies only on a further roll above
                // 70.
                if(status > 0 && MathUtil.randomRangeAbs(0, 100) > 70)
                {
                    applyStatus(status);
                }
                
                damage &= 0xffffff;
                
                // Damage never falls below a random floor: when damage minus defense is 0 or less,
                // hits under 100 deal a random 1 to 9 and hits of 100 or more deal a random 10 to
                // 20; damage 40 against defense 10 deals 30.
                if(damage < 100 && ((d = damage - defense) <= 0))
                {
                	d = MathUtil.randomRangeAbs(1, 9);
                }
                else if(damage >= 100 && ((d = damage - defense) <= 0))
                {
                	d = MathUtil.randomRangeAbs(10, 20);
                }
                else
                {
                	d = damage - defense;
                }

                changeHp(-d);
                return true;
            }                	
        }
        return false;
    }
    
    //遭受人员攻击
    public boolean takeUnitHit(int d, Hero attacker)
    {
        d = Math.abs(d);

        targeted = true;

        // Same packing and half-defense reduction as takeItemHit; hit chance uses the attacker's
        // hit rate, and evasion scales with the attacker's lifeTicks.
        if(MathUtil.randomRangeAbs(0, 100) <= attacker.getHitRate() - dodge)
        {
            if(MathUtil.randomRangeAbs(0, 100) >= getEvasion(attacker.lifeTicks))
            {
                int status = (d >>> 24 )&0xff;
                if(status > 0)
                {
                    applyStatus(status);
                }
                d = Math.max(0, (d &0xffffff) - (defense / 2));
                changeHp(-d);
                return true;
        	}
        }           

       return false;
    }

    //锁定
    public void lock()
    {
        // lockCount counts held status effects; applyStatus refuses new ones once it reaches 2,
        // and each expiry or release calls unlock.
        this.lockCount++;
    }
    
    //解锁
    public void unlock()
    {
        this.lockCount--;
    }

    //效果
    private void applyStatus(int status)
    {
        // At 2 or more locks, every new status is ignored.
        if (lockCount >= 2)
        {
            return;
        }
        
        switch(status)
        {
            // Status n sets bit 1 << n: 2 gives 0x04, 4 gives 0x10, 5 gives 0x20; every other id
            // is ignored.
            case 2:
				//流血
            	if(!hasFlag(status))
            	{
            		this.bleedTicks = 0;
            		this.flags |= (1 << status);
            		lock();
            	}
                break;
            // Status 4 and status 5 lock again on each application, even when their bit is already
            // set.
            case 4:
            	//缚锁
            	this.flags |= (1 << status);
            	lock();
            	break;
            case 5:
            	this.flags |= (1 << status);
            	lock();
            	break;
            default:
                break;
        }
    }
    //效果
    public boolean updateStates()
    {
        boolean active = true;

        // Bit 0x20 lasts one call: it is cleared with its lock and the call returns false.
        if ((this.flags & 0x20) != 0)
        {
            this.flags &= ~0x20;
            unlock();
            active = false;
        }

        if ((this.flags & 4) != 0)
        {
            // Bleed costs 5% of current HP plus 1, e.g. 60 HP loses 4, and ends after the third
            // tick.
            changeHp(-((hp * 5 / 100) + 1));
            bleedTicks++;
            if (bleedTicks > 2)
            {
                this.flags &= ~4;
                unlock();
            }
        }
        
        if ((this.flags & 0x10) != 0)
        {
            // Bit 0x10 costs the same 5% plus 1 on every call until releaseBind clears it.
            changeHp(-((hp * 5 / 100) + 1));
        }

        return active;
    }

    private int getEvasion(int tier)
    {
        // The threshold falls by 2 per tier: dodge 30 against tier 5 gives 20, so the second hit
        // roll needs 20 or more.
        return dodge - (tier * 2);
    }

    public void save(RecordStream rs) throws IOException
    {
    	// Appended after Actor2's fields; load must read everything in exactly this order.
    	super.save(rs);
        rs.writeUTF(name);
        rs.writeInt(attack);
        rs.writeInt(maxHp);
        rs.writeInt(hp);
        rs.writeInt(defense);
        rs.writeInt(hitRate);
        rs.writeInt(dodge);
        rs.writeInt(speed);
        rs.writeInt(lifeTicks);
        rs.writeInt(tankIndex);
        rs.writeInt(bleedTicks);
        rs.writeInt(tempA);
        rs.writeInt(tempB);
        rs.writeInt(tempC);
        rs.writeBoolean(dead);
        for (int i = 0; i < equips.length; i++)
        {
            if (equips[i] != null)
            {
                // Each slot writes a presence byte, 1 or 0, and a present item then writes its
                // index, its level and its own state.
                rs.writeByteInt(1);
                rs.writeInt(equips[i].index);
                rs.writeInt(equips[i].level);
                equips[i].saveState(rs);
            }
            else
            {
                rs.writeByteInt(0);
            }
        }
        
        for(int i = 0; i < skills.length; i++)
        {
        	rs.writeInt(skills[i]);
        }
    }

    public void load(RecordStream rs) throws IOException
    {
        // Reads in the same order that save writes.
        super.load(rs);
        this.name = rs.readUTF();
        this.attack = rs.readInt();
        this.maxHp = rs.readInt();
        this.hp = rs.readInt();
        this.defense = rs.readInt();
        this.hitRate = rs.readInt();
        this.dodge = rs.readInt();
        this.speed = rs.readInt();
        this.lifeTicks = rs.readInt();
        this.tankIndex = rs.readInt();
        this.bleedTicks = rs.readInt();
        this.tempA = rs.readInt();
        this.tempB = rs.readInt();
        this.tempC = rs.readInt();
        this.dead = rs.readBoolean();
        int id = 0;
        int unique = 0;

        byte set = 0;
        
        for (int i = 0; equips != null && i < equips.length; i++)
        {
            // A presence byte of 1 rebuilds the slot as Equipment(0), restores its level and lets
            // loadState read the rest; 0 empties the slot.
            set = rs.readByte();
            if (set == 1)
            {
                unique = rs.readInt();

                int level = rs.readInt();

                equips[i] = new Equipment(0);

                equips[i].level = level;

                equips[i].loadState(rs);
            }
            else if (set == 0)
            {
                equips[i] = null;
            }
        }
        
        for(int i = 0; i < skills.length; i++)
        {
        	skills[i] = (short)rs.readInt();
        }
    }
}
