import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

final class ClothMesh {
	private int[] colors;
	private int cellWidth;
	private int cellHeight;
	private int columns;
	private int rows;
	private int vertexCount;
	private float[] lineVerts;
	private int edgeCount;
	private int[] steps;
	private int[] positions;
	private short[] lowerBounds;
	private short[] upperBounds;
	private boolean ready;
	private boolean visible;
	private float[] vertices;
	private float[] transformedVertices;
	private float[] transformedLines;

	ClothMesh() {
		this.colors = new int[255];
		this.edgeCount = 0;
		this.lineVerts = new float[1020];
		this.steps = new int[765];
		this.positions = new int[765];
		this.lowerBounds = new short[765];
		this.upperBounds = new short[765];
		this.cellWidth = 0;
		this.cellHeight = 0;
		this.columns = 0;
		this.rows = 0;
		this.vertices = new float[1020];
		this.ready = false;
		this.visible = true;
	}

	final void setVisible(final boolean flag) {
		this.visible = flag;
	}

	final void setReady(final boolean flag) {
		this.ready = flag;
	}

	final boolean isReady() {
		return this.ready;
	}

	final boolean isVisible() {
		return this.visible;
	}

	final void setCellSize(final int w, final int h) {
		this.cellWidth = w;
		this.cellHeight = h;
	}

	/**
	 * Grid size is the area divided by the cell size, at least one cell each way; setCellSize must
	 * come first or this divides by zero.
	 */
	final void initGrid(final int w, final int h) {
		int cols = w / this.cellWidth;
		int rows = h / this.cellHeight;
		if (cols < 1) {
			cols = 1;
		}
		if (rows < 1) {
			rows = 1;
		}
		this.columns = cols;
		this.rows = rows;
		this.vertexCount = (this.columns + 1) * (this.rows + 1);
		// Horizontal edges are (rows+1)*columns and vertical ones rows*(columns+1); with 3 rows
		// and 80 columns that is 324+243 = 567.
		this.edgeCount=(this.rows + 1) * this.columns + this.rows * (this.columns + 1);
		// Columns are dropped until the edges fit the 255 slots of colors and the 765 (255*3)
		// particle arrays; rows are never reduced.
		while (this.edgeCount > 255) {
			--this.columns;
			this.vertexCount = (this.columns + 1) * (this.rows + 1);
			this.edgeCount = (this.rows + 1) * this.columns + this.rows * (this.columns + 1);
		}
		this.transformedVertices = new float[this.vertexCount << 2];
		this.transformedLines = new float[this.edgeCount << 2];
	}

	private final int colorFor(int n) {
		final int abs = Math.abs(n);
		int r = 0;
		int g = 0;
		int b = 0;
		// Height differences under 5 are drawn white; positive ones fade to blue beyond 40,
		// negative ones go through yellow to red beyond -40.
		if (abs < 5) {
			return 16777215;
		}
		if (n > 0) {
			if (n > 40) {
				return 255;
			}
			// At n = 20 this gives r = g = 127 with b = 255, halfway from white to blue.
			r = (40 - n) * 255 / 40;
			g = (40 - n) * 255 / 40;
			b = 255;
		} else {
			if (n < -40) {
				return 16711680;
			}
			if (n < -20) {
				r = 255;
				g = (40 + n) * 255 / 20;
				b = 0;
			} else {
				r = 255;
				g = 255;
				b = (20 + n) * 255 / 20;
			}
		}
		return r << 16 | g << 8 | b;
	}

	final void buildMesh(final int x, final int y, final int angle) {
		final Terrain terrain = Game.getScreen();
		final int cos = MathUtil.cos(angle);
		final int sin = MathUtil.sin(angle);
		final int centerHeight = terrain.heightAt(x, y);
		// Values from MathUtil.cos and sin are fixed point with 12 fraction bits, hence every
		// product is shifted right by 12.
		final int halfWidth = this.cellWidth * this.columns >> 1;
		final int halfHeight = this.cellHeight * this.rows >> 1;
		/* corner of the grid, rotated around its centre */
		final int originX = x - (halfWidth * cos - halfHeight * sin >> 12);
		final int originY = y - (halfWidth * sin + halfHeight * cos >> 12);
		int index = 0;
		int colorIdx = 0;
		int n4 = 0;
		for (int i = 0; i <= this.rows; ++i) {
			int x0 = originX - (i * this.cellHeight * sin >> 12);
			int y0 = originY + (i * this.cellHeight * cos >> 12);
			int z0 = terrain.heightAt(x0, y0);
			int color0 = this.colorFor(centerHeight - z0);
			int x1 = x0 + (this.cellWidth * cos >> 12);
			int y1 = y0 + (this.cellWidth * sin >> 12);
			int z1 = terrain.heightAt(x1, y1);
			int color1 = this.colorFor(centerHeight - z1);
			for (int j = 0; j < this.columns; ++j) {
				this.colors[colorIdx++] = color0;
				this.vertices[index++] = x0;
				this.vertices[index++] = y0;
				this.vertices[index++] = z0;
				this.vertices[index++] = 1.0f;
				/* particles of an edge run from its higher end to its lower end */
				if (z1 > z0) {
					this.lowerBounds[n4 + 0] = (short) x1;
					this.lowerBounds[n4 + 1] = (short) y1;
					this.lowerBounds[n4 + 2] = (short) z1;
					this.upperBounds[n4 + 0] = (short) x0;
					this.upperBounds[n4 + 1] = (short) y0;
					this.upperBounds[n4 + 2] = (short) z0;
				} else {
					this.lowerBounds[n4 + 0] = (short) x0;
					this.lowerBounds[n4 + 1] = (short) y0;
					this.lowerBounds[n4 + 2] = (short) z0;
					this.upperBounds[n4 + 0] = (short) x1;
					this.upperBounds[n4 + 1] = (short) y1;
					this.upperBounds[n4 + 2] = (short) z1;
				}
				// Particle positions carry 8 fraction bits, so 100 world units is stored as 25600.
				this.positions[n4 + 0] = this.lowerBounds[n4 + 0] << 8;
				this.positions[n4 + 1] = this.lowerBounds[n4 + 1] << 8;
				this.positions[n4 + 2] = this.lowerBounds[n4 + 2] << 8;
				final int n6 = this.upperBounds[n4 + 0] - this.lowerBounds[n4 + 0];
				final int n7 = this.upperBounds[n4 + 1] - this.lowerBounds[n4 + 1];
				final int n8 = this.upperBounds[n4 + 2] - this.lowerBounds[n4 + 2];
				// A zero-length edge makes c zero and the division throws.
				final int c = MathUtil.sqrt(n6 * n6 + n7 * n7 + n8 * n8);
				this.steps[n4 + 0] = (n6 << 8) / c;
				this.steps[n4 + 1] = (n7 << 8) / c;
				this.steps[n4 + 2] = (n8 << 8) / c;
				final int c2 = MathUtil.sqrt(this.steps[n4 + 0] * this.steps[n4 + 0] + this.steps[n4 + 1] * this.steps[n4 + 1]);
				// Speed is in 12-bit fixed point, so 4096 leaves the unit step unchanged.
				final int speed = 1024 * Terrain.slopeFactor(c2, Math.abs(z1 - z0));
				this.steps[n4 + 0] = this.steps[n4 + 0] * speed >> 12;
				this.steps[n4 + 1] = this.steps[n4 + 1] * speed >> 12;
				this.steps[n4 + 2] = this.steps[n4 + 2] * speed >> 12;
				n4 += 3;
				x0 = x1;
				y0 = y1;
				z0 = z1;
				color0 = color1;
				x1 += this.cellWidth * cos >> 12;
				y1 += this.cellWidth * sin >> 12;
				z1 = terrain.heightAt(x1, y1);
				color1 = this.colorFor(centerHeight - z1);
			}
			this.colors[colorIdx++] = color0;
			this.vertices[index++] = x0;
			this.vertices[index++] = y0;
			this.vertices[index++] = z0;
			this.vertices[index++] = 1.0f;
		}
		// Offset from a vertex to the one directly below it, in floats: four per vertex times
		// columns+1.
		final int rowStride = this.columns + 1 << 2;
		try {
			// The vertical edges continue in the particle arrays after the horizontal ones, since
			// n4 is not reset.
			for (int k = 0; k < this.rows; ++k) {
				for (int l = 0; l <= this.columns; ++l) {
					// Each vertical edge joins vertex l of row k to the one below it in row k+1.
					int posX = (int) this.vertices[k * rowStride + l * 4 + 0];
					int posY = (int) this.vertices[k * rowStride + l * 4 + 1];
					int posZ = (int) this.vertices[k * rowStride + l * 4 + 2];
					int n10 = (int) this.vertices[k * rowStride + l * 4 + rowStride];
					int n11 = (int) this.vertices[k * rowStride + l * 4 + rowStride + 1];
					int n12 = (int) this.vertices[k * rowStride + l * 4 + rowStride + 2];
					if (n12 > posZ) {
						this.lowerBounds[n4 + 0] = (short) n10;
						this.lowerBounds[n4 + 1] = (short) n11;
						this.lowerBounds[n4 + 2] = (short) n12;
						this.upperBounds[n4 + 0] = (short) posX;
						this.upperBounds[n4 + 1] = (short) posY;
						this.upperBounds[n4 + 2] = (short) posZ;
					} else {
						this.lowerBounds[n4 + 0] = (short) posX;
						this.lowerBounds[n4 + 1] = (short) posY;
						this.lowerBounds[n4 + 2] = (short) posZ;
						this.upperBounds[n4 + 0] = (short) n10;
						this.upperBounds[n4 + 1] = (short) n11;
						this.upperBounds[n4 + 2] = (short) n12;
					}
					this.positions[n4 + 0] = this.lowerBounds[n4 + 0] << 8;
					this.positions[n4 + 1] = this.lowerBounds[n4 + 1] << 8;
					this.positions[n4 + 2] = this.lowerBounds[n4 + 2] << 8;
					final int n13 = this.upperBounds[n4 + 0] - this.lowerBounds[n4 + 0];
					final int n14 = this.upperBounds[n4 + 1] - this.lowerBounds[n4 + 1];
					final int n15 = this.upperBounds[n4 + 2] - this.lowerBounds[n4 + 2];
					final int c3 = MathUtil.sqrt(n13 * n13 + n14 * n14 + n15 * n15);
					this.steps[n4 + 0] = (n13 << 8) / c3;
					this.steps[n4 + 1] = (n14 << 8) / c3;
					this.steps[n4 + 2] = (n15 << 8) / c3;
					final int c4 = MathUtil.sqrt(this.steps[n4 + 0] * this.steps[n4 + 0] + this.steps[n4 + 1] * this.steps[n4 + 1]);
					final int speed = 1024 * Terrain.slopeFactor(c4, Math.abs(n12 - posZ));
					this.steps[n4 + 0] = this.steps[n4 + 0] * speed >> 12;
					this.steps[n4 + 1] = this.steps[n4 + 1] * speed >> 12;
					this.steps[n4 + 2] = this.steps[n4 + 2] * speed >> 12;
					n4 += 3;
				}
			}
		} catch (final RuntimeException ex) {
			ex.printStackTrace();
		}
	}

	/* moves each edge particle one step and restarts it once it passes the lower end */
	final void simulate() {
		int i = this.edgeCount;
		int n = 0;
		int n2 = 0;
		// Particles are indexed by three ints in the simulation arrays and by four floats in
		// lineVerts, with w fixed at 1.
		while (i-- > 0) {
			int n3 = n + 1;
			int n4 = n + 2;
			int n5 = n2 + 1;
			int n6 = n2 + 2;
			int hasHitGround = 0;
			this.positions[n] += this.steps[n];
			this.positions[n3] += this.steps[n3];
			this.positions[n4] += this.steps[n4];
			// Restarting only looks at the height, so a level edge can push its particle past the
			// upper end without ever restarting.
			if ((this.positions[n4] >> 8) < this.upperBounds[n4]) {
				this.positions[n] = this.lowerBounds[n] << 8;
				this.positions[n3] = this.lowerBounds[n3] << 8;
				this.positions[n4] = this.lowerBounds[n4] << 8;
			}
			this.lineVerts[n2] = this.positions[n] >> 8;
			this.lineVerts[n5] = this.positions[n3] >> 8;
			this.lineVerts[n6] = this.positions[n4] >> 8;
			this.lineVerts[n6 + 1] = 1.0f;
			n += 3;
			n2 += 4;
		}
	}

	final void render(final Graphics graphics, final Camera camera) {
		// Nothing moves while the mesh is hidden or not ready, because simulate only runs from
		// here.
		if (!this.ready || !this.visible) {
			return;
		}
		this.simulate();
		try {
			this.drawMesh(graphics, camera);
		} catch (final Exception ex) {
		}
	}

	public final void drawMesh(final Graphics graphics, final Camera camera) {
		final float n = Game.screenWidth >> 1;
		final float n2 = Game.screenHeight >> 1;
		// Work happens on copies so that the stored world vertices and particle positions stay the
		// same between frames.
		System.arraycopy(this.vertices, 0, this.transformedVertices, 0, this.vertexCount << 2);
		System.arraycopy(this.lineVerts, 0, this.transformedLines, 0, this.edgeCount << 2);
		final Transform a_ = camera.toTransform(camera);
		a_.transform(this.transformedVertices);
		a_.transform(this.transformedLines);
		// Eye-space depth is kept before projection; a vertex with depth above zero counts as
		// behind the camera.
		final float[] array = new float[this.vertexCount];
		for (int i = 0; i < this.vertexCount; ++i) {
			array[i] = this.transformedVertices[i * 4 + 2];
		}
		Game.cameraTransform.transform(this.transformedVertices);
		Game.cameraTransform.transform(this.transformedLines);
		final int[] array2 = new int[this.vertexCount << 1];
		final int[] array3 = new int[this.edgeCount << 1];
		int n3 = 0;
		try {
			for (int j = 0; j < this.vertexCount; ++j) {
				// Perspective divide, then mapping from [-1, 1] to pixels with y flipped; on a
				// 240-wide screen x = 0.5 maps to 180.
				final float n4 = 1.0f / this.transformedVertices[(j << 2) + 3];
				array2[j << 1] = (int) (this.transformedVertices[j << 2] * n4 * n + n);
				array2[(j << 1) + 1] = (int) (-(this.transformedVertices[(j << 2) + 1] * n4) * n2 + n2);
			}
			for (int k = 0; k < this.edgeCount; ++k) {
				final float n5 = 1.0f / this.transformedLines[k * 4 + 3];
				array3[k << 1] = (int) (this.transformedLines[k << 2] * n5 * n + n);
				array3[(k << 1) + 1] = (int) (-(this.transformedLines[(k << 2) + 1] * n5) * n2 + n2);
			}
		} catch (final Exception ex) {
			final Exception ex2;
			(ex2 = ex).printStackTrace();
		}
		graphics.setColor(16777215);
		graphics.setStrokeStyle(0);
		int n6 = 0;
		int n7 = 0;
		// Offset in array2 from one vertex row to the next: two ints per vertex.
		n3 = this.columns + 1 << 1;
		int n8 = 0;
		try {
			while (n8 <= this.rows) {
				for (int l = 0; l < this.columns; ++l) {
					// A segment is skipped when either end is behind the camera, to avoid lines
					// drawn through the viewer.
					final boolean b = array[l + (n6 >> 1) + 1] > 0.0f || array[l + (n6 >> 1)] > 0.0f;
					if (!b) {
						graphics.setColor(this.colors[n7 + l]);
						graphics.drawLine(array2[(l << 1) + n6], array2[(l << 1) + n6 + 1], array2[(l << 1) + n6 + 2], array2[(l << 1) + n6 + 3]);
					}
				}
				n6 += n3;
				n7 = n6 >> 1;
				++n8;
			}
		} catch (final Exception ex3) {
			final Exception ex4;
			(ex4 = ex3).printStackTrace();
		}
		int n9 = 0;
		int n10 = 0;
		n3 = this.columns + 1 << 1;
		int n11 = 0;
		try {
			while (n11 < this.rows) {
				for (int n12 = 0; n12 <= this.columns; ++n12) {
					// Vertical segments join a vertex to the one columns+1 places further on, in
					// the next row.
					final boolean b2 = array[n12 + (n9 >> 1) + (this.columns + 1)] > 0.0f || array[n12 + (n9 >> 1)] > 0.0f;
					if (!b2) {
						graphics.setColor(this.colors[n10 + n12]);
						graphics.drawLine(array2[(n12 << 1) + n9], array2[(n12 << 1) + n9 + 1], array2[(n12 << 1) + n9 + n3], array2[(n12 << 1) + n9 + n3 + 1]);
					}
				}
				n9 += n3;
				n10 = n9 >> 1;
				++n11;
			}
		} catch (final Exception ex5) {
			final Exception ex6;
			(ex6 = ex5).printStackTrace();
		}
		try {
			for (int n13 = 0; n13 < this.edgeCount; ++n13) {
				graphics.setColor(16777215);
				// Every particle is drawn as a 2 by 2 white dot centred on its projected point.
				graphics.fillRoundRect(array3[n13 << 1] - 1, array3[(n13 << 1) + 1] - 1, 2, 2, 1, 1);
			}
		} catch (final RuntimeException ex7) {
			final RuntimeException ex8;
			(ex8 = ex7).printStackTrace();
		}
	}
}
