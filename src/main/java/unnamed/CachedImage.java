/*
 * An image loaded for the current map, kept under its path by its owning MapScene.
 */
package unnamed;

import javax.microedition.lcdui.Image;

class CachedImage {
	Image image;
	String key;
	private final MapScene owner;

	CachedImage(MapScene owner, Placeholder placeholder) {
		this.owner = owner;
	}
}
