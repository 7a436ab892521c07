/*
 * Declares a callback that scores two objects for a type code and a descending flag.
 */
package unnamed;

public interface Scorer {
	public int score(Object first, Object second, int type,
			boolean descending);
}
