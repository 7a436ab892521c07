/*
 * Holds shared static settings. Equipment reads rewardPercent as a percentage that scales level-0
 * width and each level's derived last slot.
 */
package unnamed;

public class BuyConfig {
	public static String appName = "test";
	public static String contactPhone = "10000000000";
	public boolean enabled = false;
	public int retryCount = 0;
	public static byte[] defaultSettings = new byte[]{4, 0, 1, 30, 0, 1, 0, 0, 0};
	public static byte defaultMode = 4;
	public static byte soundOn = 0;
	public static byte difficulty = 1;
	public static byte rewardPercent = 30;
	public static byte debugFlag = 0;
	public static byte fastMode = 1;
	public static byte cheatFlag = 0;
	/** Bought state a script sets with setBuyPlay; 0 until then. Kept at buyRecord[5]. */
	public static byte buyPlay = 0;
	public static byte[] buyRecord = defaultSettings;
	/** Gold per point of an enemy's reward. */
	public static int priceMultiplier = 1;
}
