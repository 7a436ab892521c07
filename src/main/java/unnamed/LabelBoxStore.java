/*
 * Keeps script-visible progress: a table of short label values, a table of box-open flags, and the
 * shared list of registered actors. Scripts reach the tables through onEvent. Each static accessor
 * logs and returns a neutral value (-1, false or nothing) for an id at or past the table's end.
 * save and load write and read both tables with their lengths in front, so loading restores tables
 * of the saved size.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class LabelBoxStore implements EventCallback{
	
	/**
	 * Raw Vector holding Actor objects; addActor refuses an instance that is already present.
	 */
	public static Vector actors = new Vector();
	public static boolean savedFlag = false;

	private static boolean[] boxOpen = new boolean[200];
	/**
	 * Values are stored as short, so setLabel keeps only the low 16 bits: 70000 is stored as 4464.
	 */
	private static short[] labels = new short[400];

	public static int getLabel( final int id ) {
		if ( id >= labels.length ) {
			Debug.log("getLabel wrong:"+id+" >="+labels.length);
			return -1;
		}
		return labels[id];
	}

	public static void setLabel( final int id, final int value ){
		 if ( id >= labels.length ) {
			Debug.log( "setLabel wrong:" + id + " >=" + labels.length);
			return ;
		 }
		labels[id] = (short) value;
		return;
	}

	public static boolean isBoxOpen( final int id ) {
		if ( id >= boxOpen.length ) {
			Debug.log("getBoxLabel wrong:"+id+" >="+boxOpen.length);
			return false;
		}
		return boxOpen[id];
	}

	public static void openBox( final int id ) {
		if ( id >= boxOpen.length ) {
			Debug.log("openBox wrong:"+id+" >="+boxOpen.length);
			return;
		}
		boxOpen[id] = true;
	}

	public static void closeBox( final int id ) {
		if ( id >= boxOpen.length ) {
			Debug.log("openBox wrong:"+id+" >="+boxOpen.length);
			return;
		}
		boxOpen[id] = false;
	}

	public static void clearActors() {
		actors.removeAllElements();
	}
	/**
	 * Creates an actor, binds a runner for the script with that name, and runs its "main" label.
	 * The actor joins actors only if that script calls addActor.
	 */
	public static void startActor( String name ){
	    Actor actor = new Actor();
		actor.name = name;
		actor.setRunner(Resources.createAction("" + name, actor));
		actor.run("main");
	}
	public static void addActor( final Actor a ) {	    
	    System.out.println("begin addActor====");
		if ( containsActor( a) ) {
			// Logs the static Actor.actorName, which holds the last name read by any initActor
			// call and may not be a's own name.
			Debug.log("重复添加角色:" + Actor.actorName);
			return;
		}
		actors.addElement( a );
		System.out.println("end addActor====");
	}

	private static boolean containsActor( final Actor a ) {
		// Compares by identity (==), so two distinct Actor objects with equal fields are both
		// accepted.
		for ( int i = actors.size()-1; i >= 0; i-- )
        {
			Actor tmp = (Actor)actors.elementAt( i );
			if ( tmp == a )
				return true;
		}
		return false;
	}

	public void onEvent(Action runner, String api) {
			System.out.println("event callApi:" + api);
	    if ( api.equals("isBoxClose") ) {
			int boxID = runner.readInt();

			// Out-of-range ids answer false, meaning "not closed", before isBoxOpen would be
			// asked.
			if ( boxID > boxOpen.length - 1 )
			{
				runner.setResult( false );
				Debug.log("宝箱的索引范围超出界限了:" + boxID + "最大容积:" + boxOpen.length);
				return ;
			}

			runner.setResult( !isBoxOpen( boxID ) );
			return ;
		}
		//判断标签
	    else if ( api.equals("getLabel") ) 
		{ 
	    	int labelID = runner.readInt();
	    	runner.setResult( getLabel( labelID ) );
	    	
	    	System.out.println("getLabel = " + labelID + " -> " + getLabel( labelID ));
		}
	    else if ( api.equals("setLabel") ) 
		{
	    	// The script passes the value first and the id second, the reverse of setLabel(id,
	    	// value).
	    	int labelValue = runner.readInt();
	    	int labelID = runner.readInt();
	    	setLabel( labelID, labelValue );
	    	System.out.println("setLabel = " + labelID + " -> " + labelValue );
		}
	}

	public static void save( RecordStream stream ) throws IOException {
		//储存地图的逻辑节点
		stream.writeBoolean( savedFlag );
		
	    // Layout: savedFlag, label count, one int per label, box count, one boolean per box. load
	    // reads fields in this same order, so both methods must change together.
	    stream.writeInt(labels.length);
		for (int i = 0; i < labels.length; i++)
		{
			stream.writeInt(labels[i]);
		}
		
		stream.writeInt(boxOpen.length);
		for (int i = 0; i < boxOpen.length; i++)
		{
			stream.writeBoolean(boxOpen[i]);
		}
	}

	public static void load( RecordStream stream ) throws IOException{
		savedFlag = stream.readBoolean();
		
		int c = stream.readInt();
		// Tables take the saved lengths, which can differ from the default 400 and 200; reset puts
		// the default sizes back.
		labels = new short[c];
		for (int i = 0; i < c; i++)
		{
			labels[i] = (short) stream.readInt();
		}
		
		c = stream.readInt();
		boxOpen = new boolean[c];
		for (int i = 0; i < c; i++)
		{
			boxOpen[i] = stream.readBoolean();
		}
	}
	
    public void reset()
    {
    	// Instance method that replaces the static tables, so it affects all callers; savedFlag
    	// and actors are left as they are.
    	this.boxOpen = null;
    	this.boxOpen = new boolean[200];
		this.labels = null;
		this.labels = new short[ 400 ];
    }
	
}
