/*
 * Holds an icon image with a text label, bound to its owning MapScene.
 */
package unnamed;

import javax.microedition.lcdui.Image;

class ImageLabel {
	Image icon;
	String label;
	private final MapScene owner;

	private ImageLabel(MapScene owner) {
		this.owner = owner;
	}

	ImageLabel(MapScene owner, Placeholder placeholder) {
		this(owner);
	}
}
