/*
 * A vertical text menu: setItems stacks one MenuItem per string down from the origin, paint
 * highlights the selected one, and processInput moves the selection and reports a confirm to the
 * listener. The item Vector is static, so every ListMenu instance shares and replaces one list.
 * Set origin and item size before setItems, because positions are computed when it runs, and set a
 * listener before a confirm key arrives.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListMenu extends LoadingScreen
{
	public ListMenu()
	{

		state = 1;
	}

	/**
	 * Appends to the shared static list, creating it first if it is null.
	 */
	public void addItem( MenuItem item )
	{
		if( ListMenu.items == null )
		{
			ListMenu.items = new Vector();
		}
		ListMenu.items.addElement( item );
	}

	public void setOrigin( int originX, int originY )
	{
		this.originX = originX;
		this.originY = originY;
	}

	public void setItemSize( int itemWidth, int itemHeight )
	{
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
	}

	public void setPadding( int padding )
	{
		this.padding = padding;
	}

	/**
	 * Selection resets to 0 even on null input, which returns early and keeps the old items. With
	 * origin (20,40) and itemHeight 16, three strings give items at y 40, 56 and 72.
	 */
	public void setItems( String[] items )
	{
		this.selected = 0;
		if( items == null )						// 如果选项的数组为空
		{
			Debug.log("addSelect wrong :null" );
			return;
		}

		if( ListMenu.items != null )
		{
			ListMenu.items.removeAllElements();
		}
		int n = items.length;

		for( int i = 0; i < n; i++ )
		{
			this.addItem( new MenuItem( this, this.originX, this.originY + i * this.itemHeight, this.itemWidth, this.itemHeight, items[ i ] ) );
		}


	}

	public void paint( Graphics g )
	{
		// 裁剪区域恢复为全屏

		g.setClip( 0, 0, GameCanvas.screenWidth,
				GameCanvas.screenHeight );

		// Walks from last to first, so earlier items are drawn over later ones where they overlap.
		for( int i = ListMenu.items.size() - 1; i >= 0; i-- )
		{
			MenuItem item = (MenuItem) ListMenu.items.elementAt( i );

			if( i != this.selected )
			{
				item.drawFrame( g );
				item.drawText( g );
			}
			else
			{
				// The selected item gets a border and a shadow under its text instead of the plain
				// frame.
				item.drawBorder( g );
				item.drawShadowText( g );
				item.drawText( g );
			}
		}

	}

	public void processInput()
	{
		// Each call during cooldown uses up one tick and clears key state, so keys pressed then
		// are dropped.
		if( this.cooldown > 0 )
		{
			this.cooldown--;
			KeyInput.keyState = 0;
			return;
		}

		// The first mask moves down and the second moves up, both clamped to 0..size-1.
		if( KeyInput.consumeKey( 16896 ) )
		{
			if( this.selected < ListMenu.items.size() - 1 )
			{
				this.selected++;
			}
		}
		else if( KeyInput.consumeKey( 8200 ) )
		{
			if( this.selected > 0 )
			{
				this.selected--;
			}
		}
		// 对应 KeyState=131136 的确认键，确定当前选项
		else if( KeyInput.consumeKey( 131136 ) )
		{
			Debug.lastLogged = "  1111" + KeyInput.keyState;
			if( this.notifyOnSelect )
			{
				BeginMidlet.battleMap.onMenuSelected( this.selected );
			}
			System.out.println("ownId ="+this.step );
			// Passes the step id, the confirm mask and the selected index.
			this.listener2.onSceneEvent( this.step, 131136, this.selected, null );
		}
		else																						// 如果没有按对相应的按键
			KeyInput.reset();

	}

	private static Vector items = new Vector();

	private int selected;

	private int originX;

	private int originY;

	public int itemWidth;

	public int itemHeight;

	public int padding;

	public boolean notifyOnSelect = false;

	/**
	 * Number of upcoming processInput calls that ignore input.
	 */
	public int cooldown;

	private Notifier listener2;

	public void setListener( Notifier listener2 )
	{
		this.listener2 = listener2;
	}



	/**
	 * Stored as the first argument that onSceneEvent receives on confirm.
	 */
	public void setStep( int step )
	{
		this.step = step;
	}

	@Override
	public void update()
	{

	}

	@Override
	public void init()
	{

	}
}
