/*
 * A trigger tile added by a script (addScriptTile): the script that runs when the player stops
 * on tileX, tileY of its owning MapScene.
 */
package unnamed;

class ScriptTile {
	String scriptName;
	int tileX;
	int tileY;
	private final MapScene owner;

	ScriptTile(MapScene owner, String scriptName, int tileX, int tileY) {
		this.owner = owner;
		this.scriptName = scriptName;
		this.tileX = tileX;
		this.tileY = tileY;
	}
}
