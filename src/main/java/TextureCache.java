/*
 * Holds M3G textures in two groups read from resource databases. loadTextures sizes both groups
 * and reads every entry of the first at once. The second group stays empty until getTexture, after
 * range checks, finds a null slot and calls loadTexture for that one entry. Each load opens the
 * database with Game.loadResource, reads entries by index with Game.readEntry and releases it with
 * Game.clearResources.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

final class TextureCache {
	
	private TextureCache() {}
	
	/** resource paths of the texture databases */
	static final String[] texturePaths = {"/textures", "/tplayers"};
	
	/** cached textures, one array per database */
	private static Texture2D[][] textures;
	
	static final void loadTextures() {
		// Feature flag 3 enlarges the first database from 7 to 11 entries; the second always has
		// 9.
		final int[] nTextures = ((Game.featureFlags[3]) ? (new int[]{11, 9}) : (new int[]{7, 9}));
		TextureCache.textures = new Texture2D[texturePaths.length][];
		for (int dbNumber = 0; dbNumber < texturePaths.length; ++dbNumber) {
			TextureCache.textures[dbNumber] = new Texture2D[nTextures[dbNumber]];
			// Reaching the second database ends the loop after its array is allocated, leaving its
			// slots null.
			if (dbNumber == 1) { /* player textures are loaded on demand */
				break;
			}
			Game.loadResource(texturePaths[dbNumber], true);
			for (int i=0; i<nTextures[dbNumber]; ++i) {
				try {
					final byte[] imageData =Game.readEntry(i, false);
					final Image image = Image.createImage(imageData, 0, imageData.length);
					final Image2D image2D = new Image2D(Image2D.RGBA, image);
					textures[dbNumber][i] = new Texture2D(image2D);
					textures[dbNumber][i].setBlending(Texture2D.FUNC_MODULATE);
				} catch (Exception ex) {
					// a texture that fails to load stays null
				}
			}
			Game.clearResources();
		}
	}
	
	static final void loadTexture(final int dbNumber, final int number, boolean useCache) {
		try {
			// A texture already loaded returns without touching resources. If loadTextures has not
			// run, the null array throws here and the catch turns the call into a no-op.
			if (TextureCache.textures[dbNumber][number] != null) {
				return;
			}
			Game.loadResource(texturePaths[dbNumber], true);
			final byte[] imageData =Game.readEntry(number, false);
			final Image image = Image.createImage(imageData, 0, imageData.length);
			final Image2D image2D = new Image2D(Image2D.RGBA, image);
			TextureCache.textures[dbNumber][number] = new Texture2D(image2D);
			TextureCache.textures[dbNumber][number].setBlending(Texture2D.FUNC_MODULATE);
			Game.clearResources();
		} catch (Exception ex) {
			// a texture that fails to load stays null
		}
	}
	
	static final Texture2D getTexture(final int dbNumber, final int number, boolean useCache) {
		// Null comes back before loadTextures has run, for indices out of range, and when loading
		// fails.
		if (textures == null) {
			return null;
		}
		if (dbNumber < 0 || dbNumber >= textures.length) {
			return null;
		}
		if (number < 0 || number >= textures[dbNumber].length) {
			return null;
		}
		if (textures[dbNumber][number] != null) {
			return TextureCache.textures[dbNumber][number];
		}
		/* else, attempt to load the texture */
		loadTexture(dbNumber, number, useCache);
		return TextureCache.textures[dbNumber][number];
	}
}
