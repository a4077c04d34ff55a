import javax.microedition.lcdui.Image;

/**
 * Minimap of the hole being loaded, written while the hole loads.
 */
final class GameContext
{
	static Image mapImage;
	static float offsetX;
	static float offsetY;
	/** One x, y pair per hole, 36 holes; the real values are not known yet, so all are 0. */
	static int[] mapCoords = new int[72];
	static int[] spawnCoords = new int[72];
	static int mapWidth;
	static int mapHeight;
	static int mapX;
	static int mapY;
	static int spawnX;
	static int spawnY;
}
