/*
 * Places, animates and draws one 3D mesh. Its pose is fixed-point: the translation sits in m03,
 * m13 and m23, and the rotation uses 4096 as one. render combines a parent pose with this pose,
 * culls the result against the mesh's bounding radius and hands the node to the shared Graphics3D.
 * The animation methods step through frame pairs in frameRanges and pass a time to the node.
 * setMesh must run before render, animate or animateIdle, because all three use node.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

class AnimatedSprite {

    /**
     * repeatCount goes up in animate each time frameTick passes the sequence length, and only
     * setSequence and the index constructor set it back to zero.
     */
    final boolean hasLooped() {
        return repeatCount > 0;
    }

    final int getX() {
        return pose.m03;
    }

    final int getY() {
        return pose.m13;
    }

    final int getZ() {
        return pose.m23;
    }

    final int getSequence() {
        return currentSeq;
    }

    /**
     * frameRanges holds a start frame and an end frame for each sequence, so its 42 entries give
     * 21 sequences.
     */
    final int getSequenceCount() {
        return frameRanges.length / 2;
    }

    final boolean isNearOrigin() {
        return kind == 4;
    }

    AnimatedSprite() {
        pose = new Camera();
        new Transform();
        tmpPose = new Camera();
        seqTable = (new int[] {
            17, 17, 17, 18, 18, 18, 18, 18, 18, 18,
            18, 18, 18, 19, 19, 19, 19, 19, 19, 19,
            19, 19, 19
        });
    }

    AnimatedSprite(int index) {
        pose = new Camera();
        new Transform();
        tmpPose = new Camera();
        seqTable = (new int[] {
            17, 17, 17, 18, 18, 18, 18, 18, 18, 18,
            18, 18, 18, 19, 19, 19, 19, 19, 19, 19,
            19, 19, 19
        });
        // The pose starts as identity. node stays null until setMesh supplies it.
        node = null;
        meshIndex = index;
        currentSeq = 0;
        frameTick = 0;
        repeatCount = 0;
        forward = true;
        hitIndex = -1;
        pose.setIdentity();
    }

    /**
     * Uses the index given to the constructor. The array must have an entry at meshIndex.
     */
    final void setMesh(Mesh meshes[]) {
        node = meshes[meshIndex];
    }

    final void setPosition(short position[]) {
        pose.m03 = position[0];
        pose.m13 = position[1];
        pose.m23 = position[2];
    }

    final void setZ(int z) {
        pose.m23 = z;
    }

    final void setPosition(int x, int y, int z) {
        pose.m03 = x;
        pose.m13 = y;
        pose.m23 = z;
        // Only this overload updates hitIndex and kind; setPosition(short[]) and setZ move the
        // sprite without reclassifying it.
        Terrain terrain = Game.getTerrain();
        hitIndex = terrain.findIndexAt(x, y);
        // When the terrain finds no index at x,y, kind comes from the planar distance to the x and
        // y of terrain.upNormal: less than 100 gives 4 (which isNearOrigin tests), anything else
        // gives 5.
        if (hitIndex < 0) {
            int distance = MathUtil.sqrt((x - terrain.upNormal.x) * (x - terrain.upNormal.x) + (y - terrain.upNormal.y) * (y - terrain.upNormal.y));
            if (distance < 100) {
                kind = 4;
                return;
            } else {
                kind = 5;
                return;
            }
        } else {
            kind = terrain.getKind(hitIndex);
            return;
        }
    }

    // builds the rotation matrix from a quaternion
    final void setRotation(byte quaternion[]) {
        int xx = quaternion[0] * quaternion[0];
        int yy = quaternion[1] * quaternion[1];
        int zz = quaternion[2] * quaternion[2];
        int xy = quaternion[0] * quaternion[1];
        int zw = quaternion[2] * quaternion[3];
        int yz = quaternion[1] * quaternion[2];
        int xw = quaternion[0] * quaternion[3];
        int xz = quaternion[0] * quaternion[2];
        int yw = quaternion[1] * quaternion[3];
        // 0x4000 is 128 squared, so quaternion components are read with 128 as one. Shifting right
        // by 2 rescales each 1-2(...) style term to the 4096 unit that setAngle also uses; an
        // identity quaternion (0,0,0,128) gives 4096 on the diagonal and 0 elsewhere.
        pose.m00 = (0x4000 - ((yy + zz) << 1)) >> 2;
        pose.m01 = ((xy + zw) << 1) >> 2;
        pose.m02 = ((xz - yw) << 1) >> 2;
        pose.m10 = ((xy - zw) << 1) >> 2;
        pose.m11 = (0x4000 - ((xx + zz) << 1)) >> 2;
        pose.m12 = ((yz + xw) << 1) >> 2;
        pose.m20 = ((xz + yw) << 1) >> 2;
        pose.m21 = ((yz - xw) << 1) >> 2;
        pose.m22 = (0x4000 - ((xx + yy) << 1)) >> 2;
    }

    final void setAngle(int value) {
        angle = value;
        int sin = MathUtil.sin(angle);
        int cos = MathUtil.cos(angle);
        // Fills a rotation about z only and assumes MathUtil sin and cos share the 4096 scale of
        // m22. The sin/-cos layout puts angle 0 on a quarter-turn rather than on the identity.
        pose.m00 = sin;
        pose.m01 = -cos;
        pose.m02 = 0;
        pose.m10 = cos;
        pose.m11 = sin;
        pose.m12 = 0;
        pose.m20 = 0;
        pose.m21 = 0;
        pose.m22 = 4096;
    }

    // rough view frustum test against the mesh's bounding radius
    protected final boolean isVisible(long x, long y, long z) {
        // The radius is taken from boundingRadii, indexed by mesh.
        long radius = boundingRadii[meshIndex];
        // The view looks down negative z, so the sprite is dropped when its sphere lies wholly
        // nearer than -40 or wholly beyond -32767.
        if (z - radius > -40L) {
            return false;
        }
        if (z + radius < -32767L) {
            return false;
        }
        // The frustum coefficients are 14-bit fixed point, so each product is shifted right by 14
        // before the left/right and top/bottom plane distances are compared with the radius.
        long sideX = Game.frustumLeft * x >> 14;
        long depthX;
        if ((depthX = Game.frustumRight * -z >> 14) + sideX > radius) {
            return false;
        }
        if (depthX - sideX > radius) {
            return false;
        }
        long depthY = Game.frustumBottom * -z >> 14;
        long sideY = Game.frustumTop * -y >> 14;
        if (depthY + sideY > radius) {
            return false;
        }
        return depthY - sideY <= radius;
    }

    void render(Camera parent) {
        // tmpPose is reused on every call, which avoids allocating a matrix per frame. The cull
        // test runs on the combined translation, after normalizing.
        tmpPose.set(parent);
        tmpPose.multiply(pose);
        tmpPose.normalize();
        Transform transform = tmpPose.toTransform(tmpPose);
        if (!isVisible(tmpPose.m03, tmpPose.m13, tmpPose.m23)) {
            return;
        } else {
            renderer.render(node, transform);
            return;
        }
    }

    final void setSequence(int seq) {
        if (seq < 0 && seq >= getSequenceCount()) {
            return;
        } else {
            currentSeq = seq;
            frameTick = 0;
            repeatCount = 0;
            return;
        }
    }

    final int getFrameLength(int seq) {
        int length = frameRanges.length;
        if (seq < 0 || seq >= length / 2) {
            return 0;
        } else {
            // For example, sequence 1 spans frames 23 to 42, giving 19. An out-of-range sequence
            // gives 0.
            return frameRanges[(seq << 1) + 1] - frameRanges[seq << 1];
        }
    }

    final void animate(boolean loop) {
        // While the terrain has bit 0x100 set (the bit TimingBar.paint requires before drawing),
        // animation is frozen.
        if (Game.getTerrain() != null && (Game.getTerrain().flags & 0x100) != 0) {
            return;
        }
        int length = getFrameLength(currentSeq);
        // Without loop, frameTick keeps climbing past the length, so the guard below stops calling
        // the node and it stays on its last posed frame.
        if (++frameTick > length) {
            if (loop) {
                frameTick = 0;
            }
            repeatCount++;
        }
        if (frameTick <= length && currentSeq < frameRanges.length / 2) {
            // Each frame is 100 time units. For example, sequence 1 at tick 5 gives (23 + 5) * 100
            // = 2800.
            animTime = (1000 * (frameRanges[currentSeq << 1] + frameTick)) / 10;
            node.animate(animTime);
        }
    }

    final void animateIdle() {
        int length = getFrameLength(currentSeq);
        frameTick++;
        // Sequence 0 and any finished sequence are replaced by a random entry of seqTable, so idle
        // playback cycles through sequences 17 to 19 and never loops one on purpose.
        if (frameTick >= length || currentSeq == 0) {
            currentSeq = seqTable[Game.randomRange(0, seqTable.length - 1)];
            frameTick = 0;
        }
        animTime = (1000 * (frameRanges[currentSeq << 1] + frameTick)) / 10;
        node.animate(animTime);
    }

    final int getFrame() {
        int length = getFrameLength(currentSeq);
        if (forward) {
            return frameTick;
        } else {
            // Counts backwards when forward is false. With length 18, tick 0 reports 17.
            return length - frameTick - 1;
        }
    }

    final void release() {
        node = null;
    }

    /**
     * Indexed by meshIndex and used by isVisible as the culling radius, in the same units as the
     * pose translation.
     */
    static final int boundingRadii[] = {300, 30000, 30000, 0, 0, 1000, 1000, 3000, 100, 0, 1000, 10000, 11000, 12000, 30000, 23000,
            10000, 5274, 7338, 5828, 4022, 4120, 10000, 6200, 22000, 7700, 5700, 18000, 30000, 30000, 30000, 25000,
            10000, 3400, 3300, 7000, 30000, 21000, 30000, 30000, 30000, 20000, 20000, 20000, 30000, 10900, 10800, 7800,
            6600, 6600, 5400, 3600, 4200, 9500, 6300, 30000, 30000, 8100, 7500, 7300, 7100, 30000, 7800, 9600, 12700,
            15200, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000,
            30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000,
            30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000,
            30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000,
            30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000, 30000,
            30000, 30000, 30000};
    static final int frameRanges[] = {
        0, 18, 23, 42, 47, 76, 81, 136, 141, 153,
        158, 166, 171, 177, 182, 187, 192, 196, 201, 246,
        251, 262, 267, 277, 282, 290, 295, 302, 307, 311,
        316, 333, 338, 357, 362, 389, 394, 406, 411, 424,
        429, 440
    };
    protected Node node;
    int meshIndex;
    Camera pose;
    int currentSeq;
    int frameTick;
    int animTime;
    static int savedAnimTime;
    static int savedSeq;
    static int savedFrameTick;
    int repeatCount;
    int angle;
    boolean forward;
    private int hitIndex;
    private int kind;
    Camera tmpPose;
    /**
     * Read once, when the class is initialised, so Game.graphics3D must already be set by then.
     */
    static Graphics3D renderer = Game.graphics3D;
    int seqTable[];

}
