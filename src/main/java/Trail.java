/*
 * Builds and draws a textured ribbon that runs from a base point along a heading to a tip on the
 * terrain, as up to 20 quads in one triangle-strip mesh. initAppearance must run first because it
 * allocates the nodes, and setBasePoint must run before updateFromTerrain because it fetches the
 * terrain. updateFromTerrain or updateTip places the tip and picks the segment count and arc
 * height. buildMesh then lays out two rows of nodes and writes the vertex positions.
 * updateTexCoords steps through 4 animation frames in the texture, and render draws the mesh only
 * while visible.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class Trail
{
	/**
	 * Two rows of 21 nodes: indices 0..20 form one edge and 21..41 the other, at most segmentCount
	 * + 1 of each in use.
	 */
	private Point[] nodes;

	/**
	 * 20 quads of 4 vertices with 3 coordinates each.
	 */
	private short[] positionValues;

	/**
	 * 20 quads of 4 vertices with 2 texture coordinates each.
	 */
	private short[] texCoordValues;

	private VertexArray positions;
	private VertexArray texCoords;
	private VertexBuffer vertexBuffer;
	private int[] stripLengths;
	private IndexBuffer stripIndices;

	private Appearance appearance;
	PolygonMode polygonMode;
	private Terrain terrain;
	private int segmentCount;
	private int scroll;
	private int distance;
	private int lastDistance;
	private int heading;
	private int frame;
	private int heightScale;
	private int height;
	private int startOffset;
	private int endOffset;
	private boolean visible;
	private Point basePoint;
	private Point tip;

	/**
	 * Distance bands that choose the arc height in updateHeight and updateFromTerrain.
	 */
	private int farThreshold;
	private int nearThreshold;
	private int hysteresis;
	private float maxDistance;
	private int baseHeight;

	public static Point scratchPoint = new Point();

	Trail()
	{
		this.nodes = new Point[42];
		this.positionValues = new short[240];
		this.texCoordValues = new short[160];
		this.polygonMode = new PolygonMode();
		this.basePoint = new Point();
		this.tip = new Point();
		this.farThreshold = 14800;
		this.nearThreshold = 10000;
		this.hysteresis = 200;
		this.maxDistance = 26700.0F;
		// 14800 / 26700 * 300 = 166.29, so baseHeight is 166.
		this.baseHeight = (int)(this.farThreshold / this.maxDistance * 300.0F);
		// The last argument makes each component 2 bytes, matching the short arrays.
		this.positions = new VertexArray(this.positionValues.length / 3, 3, 2);
		this.texCoords = new VertexArray(this.texCoordValues.length / 2, 2, 2);
		this.vertexBuffer = new VertexBuffer();
		this.stripLengths = new int[20];

		for (int i = 0; i < stripLengths.length; i++)
			this.stripLengths[i] = 4;

		// Each of the 20 strips takes the next 4 vertices in order, so strip i draws quad i.
		this.stripIndices = new TriangleStripArray(0, this.stripLengths);
	}

	final int getDistance() { return this.distance; }
	final void setVisible(boolean flag) { this.visible = flag; }
	final int getTipX() { return tip.x; }
	final int getTipY() { return tip.y; }
	final int getNodeX(int i) { return this.nodes[i].x; }
	final int getNodeY(int i) { return this.nodes[i].y; }
	final int getNodeZ(int i) { return this.nodes[i].z; }
	final int getHeading() { return this.heading; }
	final void setHeading(int newHeading) { this.heading = newHeading; }
	final int getSegmentCount() { return this.segmentCount; }
	final void initHeightScale(int height)
	{
		this.heightScale = 280;
	}

	final void setScroll(int row)
	{
		this.scroll = row;
	}

	final void initAppearance()
	{
		for (int idx = 0; idx < this.nodes.length; idx++)
			this.nodes[idx] = new Point();

		this.appearance = new Appearance();
		this.appearance.setMaterial(null);
		this.appearance.setTexture(0, Terrain.texture);
		CompositingMode mode = new CompositingMode();
		mode.setAlphaThreshold(0.0F);
		// 65 is CompositingMode.ALPHA_ADD, so the ribbon adds its colour onto what is behind it.
		mode.setBlending(65);
		this.appearance.setCompositingMode(mode);
		// 162 is PolygonMode.CULL_NONE, so both faces of the ribbon are drawn.
		this.polygonMode.setCulling(162);
		this.appearance.setPolygonMode(this.polygonMode);
	}

	final void setRange(int start, int end, boolean timesTen)
	{
		this.startOffset = start;

		if (timesTen)
			this.endOffset = end * 10;
		else
			this.endOffset = end;
	}

	final void setBasePoint(Point point)
	{
		this.terrain = Game.getTerrain();
		this.basePoint.x = point.x;
		this.basePoint.y = point.y;
		// The ribbon starts 5 units above the given point.
		this.basePoint.z = point.z + 5;
	}

	final void updateTip()
	{
		// sin and cos are 4096-scaled, as the >> 12 shifts show, so the tip lies distance units
		// from the base along the heading.
		this.tip.x = this.basePoint.x - (MathUtil.sin(this.heading) * this.distance >> 12);
		this.tip.y = this.basePoint.y + (MathUtil.cos(this.heading) * this.distance >> 12);
		this.tip.z = this.basePoint.z;
		// For example, distance 9000 gives 8 segments, and 30000 gives 29, which is clamped to 20.
		this.segmentCount = this.distance >> 10;

		if (this.segmentCount < 4)
			this.segmentCount = 4;

		if (this.segmentCount > 20)
			this.segmentCount = 20;

		this.buildMesh(this.height);
	}

	// Builds two rows of nodes (0.. and 21..) along an arc from the base point to the tip,
	// then fills the vertex positions with one quad per segment.
	final void buildMesh(int angle)
	{
		// The pitch is capped at 300 before its tangent is taken below.
		if (angle > 300)
			angle = 300;

		int pitchSin = MathUtil.sin(angle);
		int pitchCos = MathUtil.cos(angle);
		int headingSin = MathUtil.sin(this.heading);
		int headingCos = MathUtil.cos(this.heading);
		// Half widths run perpendicular to the forward direction (-sin, cos) and stay 4096-scaled
		// until shifted.
		int halfWidthX = this.startOffset * headingCos;
		int halfWidthY = this.startOffset * headingSin;
		// The width steps divide the range by 20 whatever segmentCount is, so with 8 segments the
		// last pair reaches startOffset plus 8/20 of the range.
		int widthStepX = (this.endOffset - this.startOffset) * headingCos / 20;
		int widthStepY = (this.endOffset - this.startOffset) * headingSin / 20;
		int curveSin = MathUtil.sin(0);
		int curveCos = MathUtil.cos(0);
		int left = 0;
		int right = 21;
		this.nodes[left++].set(this.basePoint.x - (halfWidthX >> 12), this.basePoint.y - (halfWidthY >> 12), this.basePoint.z);
		this.nodes[right++].set(this.basePoint.x + (halfWidthX >> 12), this.basePoint.y + (halfWidthY >> 12), this.basePoint.z);
		// Positions carry 10 extra fraction bits to keep small per-step moves.
		int posX = this.basePoint.x << 10;
		int posY = this.basePoint.y << 10;
		int posZ = this.basePoint.z << 10;
		int sideOffset = 0;
		int sideSpeed = ((curveSin << 12) / curveCos * this.distance >> 2) / this.segmentCount;
		// Each step covers distance / segmentCount along the heading in 1/1024 units. For example,
		// heading 0 and distance 8192 give 8 steps of 1024 << 10.
		int stepX = -(headingSin * this.distance >> 2) / this.segmentCount;
		int stepY = (headingCos * this.distance >> 2) / this.segmentCount;
		int sideDecel = (sideSpeed << 1) / this.segmentCount;
		int stepLength = MathUtil.sqrt((stepX >> 10) * (stepX >> 10) + (stepY >> 10) * (stepY >> 10)) << 10;
		// slope is the pitch tangent scaled by 1024. slopeStep lowers it by about 2 * slope over
		// all steps, so the path climbs and then falls as a symmetric arc.
		int slope = (pitchSin << 12) / pitchCos >> 2;
		int slopeStep = -(2 * slope * stepLength) / this.distance;
		int count = this.segmentCount;

		while (count-- != 0)
		{
			sideSpeed -= sideDecel;
			posX += stepX;
			posY += stepY;
			posZ += (stepLength >> 10) * slope;
			slope += slopeStep >> 10;
			sideOffset += sideSpeed;
			Trail.scratchPoint.x = (posX >> 10) + ((sideOffset >> 10) * headingCos >> 12);
			Trail.scratchPoint.y = (posY >> 10) + ((sideOffset >> 10) * headingSin >> 12);
			Trail.scratchPoint.z = posZ >> 10;
			halfWidthX += widthStepX;
			halfWidthY += widthStepY;
			this.nodes[left++].set(Trail.scratchPoint.x - (halfWidthX >> 12), Trail.scratchPoint.y - (halfWidthY >> 12), Trail.scratchPoint.z);
			this.nodes[right++].set(Trail.scratchPoint.x + (halfWidthX >> 12), Trail.scratchPoint.y + (halfWidthY >> 12), Trail.scratchPoint.z);
		}

		// Spread the remaining height difference to the tip over the segments
		int lift = 0;
		// The gap between the arc's end height and the tip's height is spread linearly. Node 0
		// gets no lift, and each later pair gets one more liftStep.
		int liftStep = stepLength * (this.tip.z - (posZ >> 10)) / this.distance;
		int leftIndex = 0;
		int rightIndex = 21;
		int remaining = this.segmentCount;

		while (remaining-- != 0)
		{
			this.nodes[leftIndex++].z += lift >> 10;
			this.nodes[rightIndex++].z += lift >> 10;
			lift += liftStep;
		}

		// Both edges end exactly on the tip, so the ribbon closes to a point there, replacing the
		// last computed pair.
		this.nodes[leftIndex].copyFrom(this.tip);
		this.nodes[rightIndex].copyFrom(this.tip);
		int offset = 0;

		// Each quad's strip order is right i, left i, right i+1, left i+1. Values are truncated to
		// short, so coordinates must fit in 16 bits.
		for (int segment = 0; segment < this.segmentCount; segment++)
		{
			int opposite = 21 + segment;
			this.positionValues[offset++] = (short)this.nodes[opposite].x;
			this.positionValues[offset++] = (short)this.nodes[opposite].y;
			this.positionValues[offset++] = (short)this.nodes[opposite].z;
			this.positionValues[offset++] = (short)this.nodes[segment].x;
			this.positionValues[offset++] = (short)this.nodes[segment].y;
			this.positionValues[offset++] = (short)this.nodes[segment].z;
			this.positionValues[offset++] = (short)this.nodes[opposite + 1].x;
			this.positionValues[offset++] = (short)this.nodes[opposite + 1].y;
			this.positionValues[offset++] = (short)this.nodes[opposite + 1].z;
			this.positionValues[offset++] = (short)this.nodes[segment + 1].x;
			this.positionValues[offset++] = (short)this.nodes[segment + 1].y;
			this.positionValues[offset++] = (short)this.nodes[segment + 1].z;
		}

		// Unused quads are zeroed so they collapse to a point at the origin instead of drawing
		// stale geometry.
		for (; offset < this.positionValues.length; offset++)
			this.positionValues[offset] = 0;

		this.positions.set(0, this.positionValues.length / 3, this.positionValues);
		this.vertexBuffer.setPositions(this.positions, 1.0F, null);
	}

	final void updateTexCoords()
	{
		this.frame += 1;

		if (this.frame >= 4)
			this.frame = 0;

		// Frames 0..3 pick 20-texel columns. For example, frame 2 uses texels 40..59, and scroll 1
		// uses rows 107..128.
		int left = this.frame * 20;

		int right = left + 19;
		int top = this.scroll * 21 + 86;
		int bottom = top + 21;
		int texIndex = 0;

		for (int segment = 0; segment < this.segmentCount; ++segment)
		{
			this.texCoordValues[texIndex++] = (short)left;
			this.texCoordValues[texIndex++] = (short)top;
			this.texCoordValues[texIndex++] = (short)left;
			this.texCoordValues[texIndex++] = (short)bottom;
			this.texCoordValues[texIndex++] = (short)right;
			this.texCoordValues[texIndex++] = (short)bottom;
			this.texCoordValues[texIndex++] = (short)right;
			this.texCoordValues[texIndex++] = (short)top;
		}

		this.texCoords.set(0, this.texCoordValues.length / 2, this.texCoordValues);
		// The scale of 1/128 turns these texel numbers into texture coordinates, and only the
		// first segmentCount quads are rewritten.
		this.vertexBuffer.setTexCoords(0, this.texCoords, 0.0078125F, null);
	}

	final void render(Camera camera)
	{
		if (!this.visible)
			return;

		try
		{
			Transform transform = camera.toTransform(camera);
			Game.graphics3D.render(this.vertexBuffer, this.stripIndices, this.appearance, transform);
		}
		catch (Exception e) {}
	}

	final void updateHeight(int span)
	{
		// With heightScale 280, span 20000 gives 280 * 0.749 = 209. Span 12000 falls in the middle
		// band and gives 166 - 2200 / 200 = 152.
		if (span > this.farThreshold)
		{
			float ratio = span / this.maxDistance;
			this.height = (int)(this.heightScale * ratio);
			this.lastDistance = span;
		}
		else if (span > this.nearThreshold)
		{
			this.height = this.baseHeight - (this.farThreshold - span) / this.hysteresis;
			this.lastDistance = span;
		}
		else if (span > 800)
		{
			this.height = 212;
			this.lastDistance = span;
		}
		else
		{
			this.height = 50;
			this.lastDistance = span;
		}
	}

	final void updateFromTerrain(int reach)
	{
		try
		{
			int measured = this.terrain.measureDistance(this.basePoint.x, this.basePoint.y, this.heading, reach);
			// Terrain.distanceChanged is cleared when the measured distance has not changed.
			if (this.distance == measured)
				Terrain.distanceChanged = false;

			this.distance = measured;

			// The distance is clamped to at least 1 because buildMesh divides by it.
			if (this.distance <= 0)
				this.distance = 1;

			this.tip.x = this.basePoint.x - (MathUtil.sin(this.heading) * this.distance >> 12);
			this.tip.y = this.basePoint.y + (MathUtil.cos(this.heading) * this.distance >> 12);
			this.tip.z = this.terrain.heightAt(this.tip.x, this.tip.y);
			this.segmentCount = this.distance >> 10;

			if (this.segmentCount < 4)
				this.segmentCount = 4;

			if (this.segmentCount > 20)
				this.segmentCount = 20;

			if (measured > this.farThreshold)
			{
				float ratio = this.distance / this.maxDistance;
				this.height = (int)(this.heightScale * ratio);
				this.lastDistance = measured;
			}
			else if (measured > this.nearThreshold)
			{
				// In the middle band, height moves by only 1, and only once the distance has moved
				// more than 200 from lastDistance. For example, from 12000, a reading of 12150
				// changes nothing, while 12250 raises height and records 12250. Below 10000 the
				// height is left as it was.
				if (measured > this.lastDistance + this.hysteresis)
				{
					this.height += 1;
					this.lastDistance = measured;
				}
				else if (measured < this.lastDistance - this.hysteresis)
				{
					this.height -= 1;
					this.lastDistance = measured;
				}
			}

			// If an exception occurs, the catch leaves the previous mesh in place.
			this.buildMesh(this.height);
		}
		catch (Exception e) {}
	}
}
