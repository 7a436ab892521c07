/*
 * Exposes an NpcRouteQueue through getItem and disposes the inherited sprite whenever update runs.
 */
package unnamed;

public class ItemScreen extends Actor2 {
	
	NpcRouteQueue item ;

	public NpcRouteQueue getItem() {
		return item;
	}
	@Override
	public void update() {
		
		sprite.dispose();

	}

}
