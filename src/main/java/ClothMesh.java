/*
 * Builds a grid of lines that follows the terrain around a point and draws it as a coloured
 * wireframe, with white dots sliding downhill along each edge. setCellSize and then initGrid fix
 * the grid size and allocate the projection buffers. buildMesh samples terrain heights on a
 * rotated grid, colours each vertex by its height relative to the centre, and seeds one particle
 * per edge. When the ready and visible flags allow, render advances the particles with simulate
 * and then projects and draws everything in drawMesh.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Transform;

final class ClothMesh {
	/**
	 * One packed RGB colour per grid vertex, in row-major vertex order, filled by buildMesh.
	 */
	private int[] colors;
	private int cellWidth;
	private int cellHeight;
	private int columns;
	private int rows;
	private int vertexCount;
	/**
	 * Particle positions as x, y, z, 1 floats, four per edge, rewritten by simulate on each call.
	 */
	private float[] particleVerts;
	private int edgeCount;
	/**
	 * Per-edge movement for each simulate call, with 8 fractional bits, three ints per edge.
	 */
	private int[] steps;
	/**
	 * Current particle positions with 8 fractional bits, three ints per edge.
	 */
	private int[] positions;
	/**
	 * Start (higher end) and end (lower end) of each edge's particle path, three shorts per edge
	 * in whole units; coordinates are truncated to 16 bits by the cast.
	 */
	private short[] particleStarts;
	private short[] particleEnds;
	private boolean ready;
	private boolean visible;
	/**
	 * Grid vertices as x, y, z, 1 floats, stored in rows of columns + 1 vertices.
	 */
	private float[] vertices;
	private float[] transformedVertices;
	private float[] transformedParticles;

	ClothMesh() {
		// Capacities hold 255 edges: 3 ints or shorts and 4 floats per edge. Vertices come to
		// edges minus rows * columns plus one, so with at least one row and one column they never
		// exceed edges. The 255 colours and 1020 vertex floats therefore fit too.
		this.colors = new int[255];
		this.edgeCount = 0;
		this.particleVerts = new float[1020];
		this.steps = new int[765];
		this.positions = new int[765];
		this.particleStarts = new short[765];
		this.particleEnds = new short[765];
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

	/**
	 * initGrid divides by both sizes, so they must be non-zero before it is called.
	 */
	final void setCellSize(final int w, final int h) {
		this.cellWidth = w;
		this.cellHeight = h;
	}

	final void initGrid(final int w, final int h) {
		// Counts the cells that fit, with at least one each way: 120 by 100 with 10 by 10 cells
		// gives 12 columns and 10 rows.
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
		this.edgeCount=(this.rows + 1) * this.columns + this.rows * (this.columns + 1);
		// Edges are rows + 1 lines of columns segments plus rows lines of columns + 1 segments,
		// and columns shrink until they fit the 255-edge capacity. For 12 by 10 that is 262, so
		// columns drops to 11, giving 241 edges and 132 vertices.
		while (this.edgeCount > 255) {
			--this.columns;
			this.vertexCount = (this.columns + 1) * (this.rows + 1);
			this.edgeCount = (this.rows + 1) * this.columns + this.rows * (this.columns + 1);
		}
		this.transformedVertices = new float[this.vertexCount << 2];
		this.transformedParticles = new float[this.edgeCount << 2];
	}

	/**
	 * Called with centre height minus vertex height. Within 4 units it gives white; positive
	 * values fade from white to blue at 40; negative values go to yellow at -20 and red at -40.
	 */
	private final int colorFor(int difference) {
		final int abs = Math.abs(difference);
		int r = 0;
		int g = 0;
		int b = 0;
		if (abs < 5) {
			return 16777215;
		}
		if (difference > 0) {
			if (difference > 40) {
				return 255;
			}
			// At difference = 20 this gives r = g = 127 with b = 255, halfway from white to blue.
			r = (40 - difference) * 255 / 40;
			g = (40 - difference) * 255 / 40;
			b = 255;
		} else {
			if (difference < -40) {
				return 16711680;
			}
			// Here green falls from 255 to 0, so -30 gives 255, 127, 0.
			if (difference < -20) {
				r = 255;
				g = (40 + difference) * 255 / 20;
				b = 0;
			} else {
				r = 255;
				g = 255;
				b = (20 + difference) * 255 / 20;
			}
		}
		return r << 16 | g << 8 | b;
	}

	/**
	 * Needs initGrid to have set columns and rows. Sine and cosine are used as fixed point with 12
	 * fractional bits, which the >> 12 shifts undo.
	 */
	final void buildMesh(final int x, final int y, final int angle) {
		final Terrain terrain = Game.getTerrain();
		final int cos = MathUtil.cos(angle);
		final int sin = MathUtil.sin(angle);
		final int centerHeight = terrain.heightAt(x, y);
		final int halfWidth = this.cellWidth * this.columns >> 1;
		final int halfHeight = this.cellHeight * this.rows >> 1;
		/* corner of the grid, rotated around its centre */
		final int originX = x - (halfWidth * cos - halfHeight * sin >> 12);
		final int originY = y - (halfWidth * sin + halfHeight * cos >> 12);
		int index = 0;
		int colorIdx = 0;
		int slot = 0;
		// Each row starts one cellHeight further along (-sin, cos), and the walk inside the row
		// steps cellWidth along (cos, sin). The far end of one edge is reused as the near end of
		// the next.
		for (int i = 0; i <= this.rows; ++i) {
			int x0 = originX - (i * this.cellHeight * sin >> 12);
			int y0 = originY + (i * this.cellHeight * cos >> 12);
			int z0 = terrain.heightAt(x0, y0);
			int color0 = this.colorFor(centerHeight - z0);
			int x1 = x0 + (this.cellWidth * cos >> 12);
			int y1 = y0 + (this.cellWidth * sin >> 12);
			int z1 = terrain.heightAt(x1, y1);
			int color1 = this.colorFor(centerHeight - z1);
			// Each pass stores the left vertex and the horizontal edge to its right; the row's
			// last vertex is stored after the loop.
			for (int j = 0; j < this.columns; ++j) {
				this.colors[colorIdx++] = color0;
				this.vertices[index++] = x0;
				this.vertices[index++] = y0;
				this.vertices[index++] = z0;
				this.vertices[index++] = 1.0f;
				/* particles of an edge run from its higher end to its lower end */
				if (z1 > z0) {
					this.particleStarts[slot + 0] = (short) x1;
					this.particleStarts[slot + 1] = (short) y1;
					this.particleStarts[slot + 2] = (short) z1;
					this.particleEnds[slot + 0] = (short) x0;
					this.particleEnds[slot + 1] = (short) y0;
					this.particleEnds[slot + 2] = (short) z0;
				} else {
					this.particleStarts[slot + 0] = (short) x0;
					this.particleStarts[slot + 1] = (short) y0;
					this.particleStarts[slot + 2] = (short) z0;
					this.particleEnds[slot + 0] = (short) x1;
					this.particleEnds[slot + 1] = (short) y1;
					this.particleEnds[slot + 2] = (short) z1;
				}
				this.positions[slot + 0] = this.particleStarts[slot + 0] << 8;
				this.positions[slot + 1] = this.particleStarts[slot + 1] << 8;
				this.positions[slot + 2] = this.particleStarts[slot + 2] << 8;
				final int dx = this.particleEnds[slot + 0] - this.particleStarts[slot + 0];
				final int dy = this.particleEnds[slot + 1] - this.particleStarts[slot + 1];
				final int dz = this.particleEnds[slot + 2] - this.particleStarts[slot + 2];
				// A zero-length edge makes edgeLength zero and the division throws.
				final int edgeLength = MathUtil.sqrt(dx * dx + dy * dy + dz * dz);
				// The direction is normalised to length 256 before the speed scaling. An edge with
				// dx 30 and dz -40 (length 50) gives 153 and -204, since integer division
				// truncates toward zero.
				this.steps[slot + 0] = (dx << 8) / edgeLength;
				this.steps[slot + 1] = (dy << 8) / edgeLength;
				this.steps[slot + 2] = (dz << 8) / edgeLength;
				// The horizontal part of that 256-long direction goes, with the absolute height
				// drop, to Terrain.slopeFactor to set the speed.
				final int flatLength = MathUtil.sqrt(this.steps[slot + 0] * this.steps[slot + 0] + this.steps[slot + 1] * this.steps[slot + 1]);
				final int speed = 1024 * Terrain.slopeFactor(flatLength, Math.abs(z1 - z0));
				this.steps[slot + 0] = this.steps[slot + 0] * speed >> 12;
				this.steps[slot + 1] = this.steps[slot + 1] * speed >> 12;
				this.steps[slot + 2] = this.steps[slot + 2] * speed >> 12;
				slot += 3;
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
		// Floats per vertex row; the vertical loop reads back the vertices written above, so it
		// must run after them.
		final int rowStride = this.columns + 1 << 2;
		try {
			// The vertical edges continue in the particle arrays after the horizontal ones, since
			// slot is not reset.
			for (int k = 0; k < this.rows; ++k) {
				for (int l = 0; l <= this.columns; ++l) {
					// Each vertical edge joins vertex l of row k to the one below it in row k+1.
					int posX = (int) this.vertices[k * rowStride + l * 4 + 0];
					int posY = (int) this.vertices[k * rowStride + l * 4 + 1];
					int posZ = (int) this.vertices[k * rowStride + l * 4 + 2];
					int belowX = (int) this.vertices[k * rowStride + l * 4 + rowStride];
					int belowY = (int) this.vertices[k * rowStride + l * 4 + rowStride + 1];
					int belowZ = (int) this.vertices[k * rowStride + l * 4 + rowStride + 2];
					// Same higher-to-lower orientation and speed rule as the horizontal edges.
					if (belowZ > posZ) {
						this.particleStarts[slot + 0] = (short) belowX;
						this.particleStarts[slot + 1] = (short) belowY;
						this.particleStarts[slot + 2] = (short) belowZ;
						this.particleEnds[slot + 0] = (short) posX;
						this.particleEnds[slot + 1] = (short) posY;
						this.particleEnds[slot + 2] = (short) posZ;
					} else {
						this.particleStarts[slot + 0] = (short) posX;
						this.particleStarts[slot + 1] = (short) posY;
						this.particleStarts[slot + 2] = (short) posZ;
						this.particleEnds[slot + 0] = (short) belowX;
						this.particleEnds[slot + 1] = (short) belowY;
						this.particleEnds[slot + 2] = (short) belowZ;
					}
					this.positions[slot + 0] = this.particleStarts[slot + 0] << 8;
					this.positions[slot + 1] = this.particleStarts[slot + 1] << 8;
					this.positions[slot + 2] = this.particleStarts[slot + 2] << 8;
					final int dx = this.particleEnds[slot + 0] - this.particleStarts[slot + 0];
					final int dy = this.particleEnds[slot + 1] - this.particleStarts[slot + 1];
					final int dz = this.particleEnds[slot + 2] - this.particleStarts[slot + 2];
					final int edgeLength = MathUtil.sqrt(dx * dx + dy * dy + dz * dz);
					this.steps[slot + 0] = (dx << 8) / edgeLength;
					this.steps[slot + 1] = (dy << 8) / edgeLength;
					this.steps[slot + 2] = (dz << 8) / edgeLength;
					final int flatLength = MathUtil.sqrt(this.steps[slot + 0] * this.steps[slot + 0] + this.steps[slot + 1] * this.steps[slot + 1]);
					final int speed = 1024 * Terrain.slopeFactor(flatLength, Math.abs(belowZ - posZ));
					this.steps[slot + 0] = this.steps[slot + 0] * speed >> 12;
					this.steps[slot + 1] = this.steps[slot + 1] * speed >> 12;
					this.steps[slot + 2] = this.steps[slot + 2] * speed >> 12;
					slot += 3;
				}
			}
		} catch (final RuntimeException ex) {
			ex.printStackTrace();
		}
	}

	/* moves each edge particle one step and restarts it once it passes the lower end */
	final void simulate() {
		int i = this.edgeCount;
		int xIndex = 0;
		int xVert = 0;
		// Particles are indexed by three ints in the simulation arrays and by four floats in
		// particleVerts, with w fixed at 1.
		while (i-- > 0) {
			int yIndex = xIndex + 1;
			int zIndex = xIndex + 2;
			int yVert = xVert + 1;
			int zVert = xVert + 2;
			this.positions[xIndex] += this.steps[xIndex];
			this.positions[yIndex] += this.steps[yIndex];
			this.positions[zIndex] += this.steps[zIndex];
			// Only z decides the restart: once the integer part of z drops below the lower end's
			// z, the particle jumps back to its start. A start z of 100 is 25600, and a z step of
			// -300 gives 25300, whose integer part is 98.
			if ((this.positions[zIndex] >> 8) < this.particleEnds[zIndex]) {
				this.positions[xIndex] = this.particleStarts[xIndex] << 8;
				this.positions[yIndex] = this.particleStarts[yIndex] << 8;
				this.positions[zIndex] = this.particleStarts[zIndex] << 8;
			}
			this.particleVerts[xVert] = this.positions[xIndex] >> 8;
			this.particleVerts[yVert] = this.positions[yIndex] >> 8;
			this.particleVerts[zVert] = this.positions[zIndex] >> 8;
			this.particleVerts[zVert + 1] = 1.0f;
			xIndex += 3;
			xVert += 4;
		}
	}

	final void render(final Graphics graphics, final Camera camera) {
		// Particles advance once per drawn frame, and any exception from drawing is discarded.
		if (!this.ready || !this.visible) {
			return;
		}
		this.simulate();
		try {
			this.drawMesh(graphics, camera);
		} catch (final Exception ex) {
		}
	}

	/**
	 * The scratch arrays come from initGrid, and the geometry comes from buildMesh.
	 */
	public final void drawMesh(final Graphics graphics, final Camera camera) {
		final float centerX = Game.screenWidth >> 1;
		final float centerY = Game.screenHeight >> 1;
		// Transforms work on copies, so the stored world coordinates stay unchanged between
		// frames.
		System.arraycopy(this.vertices, 0, this.transformedVertices, 0, this.vertexCount << 2);
		System.arraycopy(this.particleVerts, 0, this.transformedParticles, 0, this.edgeCount << 2);
		final Transform viewTransform = camera.toTransform(camera);
		viewTransform.transform(this.transformedVertices);
		viewTransform.transform(this.transformedParticles);
		// View-space z is kept from before the second transform; edges with an endpoint at
		// positive z are skipped below.
		final float[] depths = new float[this.vertexCount];
		for (int i = 0; i < this.vertexCount; ++i) {
			depths[i] = this.transformedVertices[i * 4 + 2];
		}
		Game.cameraTransform.transform(this.transformedVertices);
		Game.cameraTransform.transform(this.transformedParticles);
		final int[] vertexPoints = new int[this.vertexCount << 1];
		final int[] particlePoints = new int[this.edgeCount << 1];
		int stride = 0;
		try {
			// Divides by w and maps -1..1 to pixels with y flipped. On a 240-pixel-wide screen, x
			// = 0.5 lands at 0.5 * 120 + 120 = 180.
			for (int j = 0; j < this.vertexCount; ++j) {
				final float invW = 1.0f / this.transformedVertices[(j << 2) + 3];
				vertexPoints[j << 1] = (int) (this.transformedVertices[j << 2] * invW * centerX + centerX);
				vertexPoints[(j << 1) + 1] = (int) (-(this.transformedVertices[(j << 2) + 1] * invW) * centerY + centerY);
			}
			for (int k = 0; k < this.edgeCount; ++k) {
				final float invW = 1.0f / this.transformedParticles[k * 4 + 3];
				particlePoints[k << 1] = (int) (this.transformedParticles[k << 2] * invW * centerX + centerX);
				particlePoints[(k << 1) + 1] = (int) (-(this.transformedParticles[(k << 2) + 1] * invW) * centerY + centerY);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		graphics.setColor(16777215);
		graphics.setStrokeStyle(0);
		int hRowOffset = 0;
		int hColorOffset = 0;
		// Offset in vertexPoints from one vertex row to the next: two ints per vertex.
		stride = this.columns + 1 << 1;
		int hRow = 0;
		try {
			while (hRow <= this.rows) {
				for (int l = 0; l < this.columns; ++l) {
					// hRowOffset counts two ints per vertex, so half of it is the index of the
					// row's first vertex. The edge joins vertex l to l + 1 and takes the left
					// vertex's colour.
					final boolean behind = depths[l + (hRowOffset >> 1) + 1] > 0.0f || depths[l + (hRowOffset >> 1)] > 0.0f;
					if (!behind) {
						graphics.setColor(this.colors[hColorOffset + l]);
						graphics.drawLine(vertexPoints[(l << 1) + hRowOffset], vertexPoints[(l << 1) + hRowOffset + 1], vertexPoints[(l << 1) + hRowOffset + 2], vertexPoints[(l << 1) + hRowOffset + 3]);
					}
				}
				hRowOffset += stride;
				hColorOffset = hRowOffset >> 1;
				++hRow;
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		int vRowOffset = 0;
		int vColorOffset = 0;
		stride = this.columns + 1 << 1;
		int vRow = 0;
		try {
			while (vRow < this.rows) {
				for (int col = 0; col <= this.columns; ++col) {
					// Joins vertex col to the same column one row down, columns + 1 vertices
					// later, and takes the upper vertex's colour.
					final boolean behind = depths[col + (vRowOffset >> 1) + (this.columns + 1)] > 0.0f || depths[col + (vRowOffset >> 1)] > 0.0f;
					if (!behind) {
						graphics.setColor(this.colors[vColorOffset + col]);
						graphics.drawLine(vertexPoints[(col << 1) + vRowOffset], vertexPoints[(col << 1) + vRowOffset + 1], vertexPoints[(col << 1) + vRowOffset + stride], vertexPoints[(col << 1) + vRowOffset + stride + 1]);
					}
				}
				vRowOffset += stride;
				vColorOffset = vRowOffset >> 1;
				++vRow;
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		try {
			for (int particle = 0; particle < this.edgeCount; ++particle) {
				graphics.setColor(16777215);
				// Each particle is a 2 by 2 rounded square placed one pixel up and left of its
				// projected point.
				graphics.fillRoundRect(particlePoints[particle << 1] - 1, particlePoints[(particle << 1) + 1] - 1, 2, 2, 1, 1);
			}
		} catch (final RuntimeException ex) {
			ex.printStackTrace();
		}
	}
}
