/*
 * Holds one hero's stats and the static tables of hero and tank sprite paths, image paths and
 * codes, all filled by a script through onEvent. A script is bound with setRunner and started with
 * run; each API name the script calls then reads its arguments from the runner in a fixed order.
 * regActorTotal or regTkActorTotal must be called before any regActor or regTkActor call, because
 * it allocates the arrays those calls write by index. The find methods look up a slot by code with
 * a linear search.
 */
package unnamed;

public class Actor implements EventCallback{
    /**
     * Table sizes; each array set by a reg*Total call has exactly this length, so valid indexes
     * run from 0 to total-1.
     */
    public static int actorTotal = 0, tkTotal = 0;
    public static int[] actorCodes, tkCodes;
    // per hero (actor*) and per tank (tk*), in regActor order: map sprite, map image, battle sprite, battle image
    public static String[] actorMapSprites, actorMapImages, actorBattleSprites, actorBattleImages, tkMapSprites, tkMapImages, tkBattleSprites, tkBattleImages;
    public int health, attack, defense, speed, level, cooldown, score;
    /**
     * Static, so it is shared by all Actor instances: each initActor call overwrites it, and
     * LabelBoxStore's duplicate log prints whatever name was read last.
     */
    public static String actorName;
    
    public String name;
    /**
     * Must be set through setRunner before run is called, or run dereferences null.
     */
    private Action runner;
    
    public void setRunner(Action runner) {
		this.runner = runner;
	}
    
    public void run(String label)
    {
    	runner.run(label);
    }

    public void onEvent(Action runner, String api) {
    	System.out.println("Actor callAPI :" + api);
    	if ( api.equals("initActor") ) { //注册ACTOR
        	// Read order must match the script's argument order exactly: health, attack, defense,
        	// speed, level, score, then the name, with cooldown last.
        	health = runner.readInt();
        	attack = runner.readInt();
        	defense = runner.readInt();
        	speed = runner.readInt();
        	level = runner.readInt();
        	score = runner.readInt();
        	actorName = runner.readString();
        	cooldown = runner.readInt();
    	}
    	else if(api.equals("addActor"))
    	{   		
    		// LabelBoxStore.addActor drops a second add of the same instance, so calling addActor
    		// twice does not create a duplicate.
    		LabelBoxStore.addActor(this);
    		System.out.println( "legn = " + LabelBoxStore.actors.size() );
    	}
    	else if ( api.equals("regActorTotal") ) 
    	{
	    	// Replaces every hero table with fresh empty arrays, so all earlier regActor data is
	    	// lost.
	    	actorTotal = runner.readInt();
	    	actorBattleImages = null;
	    	actorBattleSprites = null;
	    	actorCodes = null;
	    	actorMapImages = null;
	    	actorMapSprites = null;
	    	actorBattleImages = new String[ actorTotal ];
	    	actorBattleSprites = new String[ actorTotal ];
	    	actorCodes = new int[ actorTotal ];
	    	actorMapImages = new String[ actorTotal ];
	    	actorMapSprites = new String[ actorTotal ];
    	}
    	else if ( api.equals("regActor") ) {
    		// With regActorTotal 3, a regActor call with index 2 fills the last slot; five values
    		// are read in order: map sprite, map image, battle sprite, battle image, code.
    		int index = runner.readInt();
    		actorMapSprites[ index ] = runner.readString();
    		actorMapImages[ index ] = runner.readString();
    		actorBattleSprites[ index ] = runner.readString();
    		actorBattleImages[ index ] = runner.readString();
    		actorCodes[ index ] = runner.readInt();
    	}
    	else if ( api.equals("regTkActorTotal") ) 
    	{
	    	// Same reset as regActorTotal, but for the tank tables.
	    	tkTotal = runner.readInt();
	    	tkBattleImages = null;
	    	tkBattleSprites = null;
	    	tkCodes = null;
	    	tkMapImages = null;
	    	tkMapSprites = null;
	    	tkBattleImages = new String[ tkTotal ];
	    	tkBattleSprites = new String[ tkTotal ];
	    	tkCodes = new int[ tkTotal ];
	    	tkMapImages = new String[ tkTotal ];
	    	tkMapSprites = new String[ tkTotal ];
    	}
    	else if ( api.equals("regTkActor") ) {
    		int index = runner.readInt();
    		tkMapSprites[ index ] = runner.readString();
    		tkMapImages[ index ] = runner.readString();
    		tkBattleSprites[ index ] = runner.readString();
    		tkBattleImages[ index ] = runner.readString();
    		tkCodes[ index ] = runner.readInt();
    	}
    	
    }
    
    public static int findActorIndex(int actorCode){
    	int index = -1;
    	// Needs regActorTotal to have run first, since actorCodes stays null until then. Returns
    	// the first matching slot or -1: with codes {7, 9, 9}, looking up 9 gives 1.
    	int count = Actor.actorCodes.length;
    	for(int i = 0; i < count; i++)
    	{
    		if( actorCode == Actor.actorCodes[i] ){
    			index = i;
    			break;
    		}
    	}
    	return index;
    }
    
    //获得坦克代码所对应idx
    public static int findTankIndexByCode(int actorCode){
    	int index = -1;
    	// Searches MapScene.teamActors by each entry's code field, not the tk tables, so the index
    	// it returns is a position in teamActors.
    	int count = MapScene.teamActors.length;
    	for(int i = 0; i < count; i++)
    	{
    		if( actorCode == MapScene.teamActors[i].code ){
    			index = i;
    			break;
    		}
    	}
    	return index;
    }
    
    public static int findTkActorIndex(int tkActorCode){
    	int index = -1;
    	// Same first-match linear search as findActorIndex, over tkCodes, which regTkActorTotal
    	// must have allocated first.
    	int count = tkCodes.length;
    	for(int i = 0; i < count; i++)
    	{
    		if( tkActorCode == tkCodes[i] ){
    			index = i;
    			break;
    		}
    	}
    	return index;
    }
    
}
