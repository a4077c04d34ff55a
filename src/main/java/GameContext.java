import javax.microedition.lcdui.Image;

/**
 * Minimap of the hole being loaded, written while the hole loads. The map image of hole h shows
 * the pin at pixel pinCoords[2h], [2h + 1] halved (pinX, pinY) and the back tee (tee set 2)
 * at spawnCoords[2h], [2h + 1] (spawnX, spawnY); Terrain places the rest of the hole from these
 * two points.
 */
final class GameContext
{
	static Image mapImage;
	static float pinX;
	static float pinY;
	/**
	 * One x, y pair per hole, room for 36 holes; hole h uses entries 2h and 2h + 1.
	 */
	static int[] pinCoords = new int[72];
	static int[] spawnCoords = new int[72];
	static int mapWidth;
	static int mapHeight;
	static int mapX;
	static int mapY;
	static int spawnX;
	static int spawnY;

	static
	{
		// Every 64 x 64 map shows its hole the same way: pin at 32, 6, back tee at 32, 58.
		for (int i = 0; i < 72; i += 2)
		{
			pinCoords[i] = 64;
			// Stored doubled, as readers halve it; 64, 12 puts the pin at 32, 6.
			pinCoords[i + 1] = 12;
			spawnCoords[i] = 32;
			spawnCoords[i + 1] = 58;
		}
	}
}
