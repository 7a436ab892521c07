/*
 * Holds the shared position, animation and save state of a map actor that drives an ActionTarget
 * sprite. Grid cells turn into pixel anchors 16 pixels apart, frame numbers are pushed into the
 * sprite, and update advances the animation until a pending end marks finishAction finished. save
 * and load handle the same seven fields in the same order, and Hero's overrides call them first
 * before appending their own fields.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Actor2
{
	protected int   x;
    protected int   y;
    protected int   col;
    protected int   row;
    public Action   waitingScript;
    public Action   finishAction;
    public ActionTarget     sprite;
    public int      id;
    private int     frame;
    private int     state;
    public boolean  visible;
    public String   key;

    public void setGridPos(int x, int y)
    {
    	this.col = x;
    	this.row = y;
       
        // A cell maps to its horizontal centre and bottom edge: col 2, row 3 gives x = 40, y = 64.
        this.x = this.col * 16 + 8;
        this.y = (this.row + 1) * 16;           
    }

    /**
     * Moves in pixels only; col and row keep their old values, so getCol and getRow can disagree
     * with x and y afterwards.
     */
    public void setPixelPos(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public int getCol()
    {
        return this.col;
    }

    public int getRow()
    {
        return this.row;
    }

    public int getX()
    {
        return this.x;
    }

    public int getY()
    {
        return this.y;
    }

    public void setSprite(ActionTarget sprite)
    {
        this.sprite = sprite;
    }

    public ActionTarget getSprite()
    {
        return sprite;
    }
//得到当前精灵的序列片号
    public int getFrame()
    {
        return frame;
    }
//设置当前精灵的序列片号
    public void setFrame(int num)
    {
        // Indices past the sprite's frame count are ignored and frame keeps its old value; the
        // sprite must already be set.
        if(num >= this.sprite.getFrameCount())
        {
            return;
        }
        
        // The sprite and the stored frame are written only when the sprite's current frame differs
        // from num.
        if(this.sprite.getCurrentFrame() != num)
        {
            this.sprite.setFrameIndex(num);
            this.frame = num;
        }
    }

    public int getState()
    {
        return this.state;
    }
//设置当前状态
    public void setState(int num)
    {
    	this.state = num;
    }
    //全部初始设为默认可视
    public Actor2()
    {
        visible = true;
    }
    //更新精灵序列片，下一帧要用到的时候
    public void update()
    {
        if(this.sprite == null || !visible)
        {
            return;
        }
        
        // While endPending is set, the animation holds on its last frame: finishAction is marked
        // finished once and the flag is cleared instead of advancing, so finishAction must be
        // non-null whenever endPending is true.
        if(endPending && this.sprite.getFrameIndex() >= sprite.getFrameTotal() - 1)
        {
        	finishAction.setFinished(true);
        	endPending = false; 
        	return;
        }
        this.sprite.advance();
    }

    public void draw(Graphics g, int terX, int terY)
    {
        if(sprite == null||!visible)
        {
            return;
        }
        this.sprite.paint(g, terX, terY); 
    }

    public void save(RecordStream rs)
        throws IOException
    {
        // Field order here must match load exactly.
        rs.writeUTF(key);
        rs.writeInt(x);
        rs.writeInt(y);
        rs.writeInt(col);
        rs.writeInt(row);
        rs.writeInt(frame);
        rs.writeBoolean(visible);
        System.out.println("is Show ="+visible);
        
    }

    public void load(RecordStream rs)
        throws IOException
    {
        this.key = rs.readUTF();
        this.x = rs.readInt();
        this.y = rs.readInt();
        this.col = rs.readInt();
        this.row = rs.readInt();
        this.frame = rs.readInt();
        this.visible = rs.readBoolean();
    }
    //返回值：0，1，2，3
    public byte getDirIndex()
    {
    
        int dir = -1;
        
        // Frames 0-3 and 4-7 share a direction index, so frame 6 gives 2; any other frame leaves
        // -1, returned as byte -1.
        switch (getFrame())
        {
            case 0: 
            case 4:
                dir = 0;
                break;
            case 1:
            case 5:
                dir = 1;
                break;
            case 2:
            case 6:
                dir = 2;          
                break;
            case 3:
            case 7:
                dir = 3;
                break;
            default:
                break;
        }
        
        return (byte)dir;
    }
    
    /**
     * When true, update stops at the sprite's final frame, reports finishAction finished and
     * clears this flag.
     */
    public boolean endPending = false;
}
