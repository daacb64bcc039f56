/*
 * Game objects that move in 14-bit fixed point, play keyframe sequences and draw themselves from
 * sprite parts cut out of a shared image. readFrom loads each type once into the static prototypes
 * array. readState then builds a placed instance by copying its prototype and applying tagged
 * overrides, and loadAllResources later loads images only for types that have instances. Each tick
 * updateAll calls update, which steps the main and overlay sequences, turns the actor one step
 * toward targetDirection, and adds velocity into fixedX/fixedY and posX/posY. setDirection,
 * setVelocity and aimAt feed that state, and drawAll renders through the static clip rectangle.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Actor {
    /**
     * Only modes 0 and 1 let refreshFrame pick the walking sequence from the facing.
     */
    public int mode = 0;
    /**
     * Keyframes start at index 9. Each one is a delay, dx and dy, plus a variant when mode bit 16
     * is set; in mode 4 a keyframe is only a delay and a variant.
     */
    public short[][] sequences;
    public short[] mainSequence;
    public short[] overlaySequence;
    public int variant;
    /**
     * When 0 or more, it replaces direction in isMirrored's test; reset puts it back to -1.
     */
    public int forcedVariant = -1;
    public int posX;
    public int posY;
    /**
     * Position with 14 fraction bits; each update sets posX and posY to these values shifted right
     * by 14.
     */
    public int fixedX;
    public int fixedY;
    /**
     * Per-tick velocity in the same 14-bit fixed point, so 65536 moves four pixels a tick.
     */
    public int velX;
    public int velY;
    public int direction;
    /**
     * The facing the actor turns toward, one step per update; -1 means an aimAt turn has finished
     * and movement is still to start.
     */
    public int targetDirection;
    /**
     * Speed handed to setDirection once an aimAt turn completes.
     */
    private int initialSpeed;
    private short startX;
    private short startY;
    /**
     * Speed cap in whole pixels per tick; setDirection limits velocity to plus or minus speed <<
     * 14.
     */
    public int speed = 4;
    public int baseSpeed = 0;
    public int altSpeed = 0;
    /**
     * Number of updates before the actor deactivates itself; 0 or below disables the limit.
     */
    public int lifetime = -1;
    public int age = 0;
    public boolean active = true;
    public Object attached;
    public int targetIndex;
    public int scoreValue = 100;
    public byte radius = 1;
    /**
     * Screen rectangle that draw tests each sprite part against; parts wholly outside it are
     * skipped.
     */
    public static int clipLeft;
    public static int clipTop;
    public static int clipWidth;
    public static int clipHeight;
    public boolean running = false;
    /**
     * updateAll deactivates actors whose position is not strictly inside these bounds; the
     * defaults span almost the whole int range.
     */
    public static int boundsLeft = -2147483647;
    public static int boundsTop = -2147483647;
    public static int boundsRight = Integer.MAX_VALUE;
    public static int boundsBottom = Integer.MAX_VALUE;
    /**
     * Per variant: byte 0 is a type used by isMirrored, bytes 1 to 4 are the left, top, right and
     * bottom extents, then come three bytes per part giving the tile index and the x and y
     * offsets.
     */
    public byte[][] variants;
    /**
     * Four bytes per tile: source x and y, read unsigned, then width and height.
     */
    public byte[] tileRects;
    private int imageIndex;
    public int currentSequenceIndex = -1;
    /**
     * On a prototype this counts the instances made from it; on an instance it is its rank among
     * them, starting at 1.
     */
    public int instanceCount = 0;
    public int typeIndex;
    /**
     * One template per type index, filled by readFrom after allocate; readState copies from it.
     */
    public static Actor[] prototypes;
    public static byte[] atanTable;
    public static int[] rawOffsets;

    /**
     * Must run after the level's instances are built, because loadResource skips types with no
     * instances.
     */
    public static final void loadAllResources() throws IOException {
        for (int i = 0; i < prototypes.length; i++) {
            prototypes[i].loadResource();
        }
    }

    public final boolean isUsed(int image) {
        return (image == this.imageIndex);
    }

    /**
     * Reads the resource named s followed by the image's offset from spriteImageBase, and only
     * while the image slot is still empty, so types sharing one image read it once.
     */
    public final void loadResource() throws IOException {
        if (this.instanceCount > 0 && GMIDlet.images[this.imageIndex] == null) {
            DataInputStream stream;
            GMIDlet.readImage(stream = new DataInputStream(this.getClass().getResourceAsStream("/s" + (this.imageIndex - GMIDlet.spriteImageBase))), this.imageIndex);
            stream.close();
        }

    }

    public Actor() {
    }

    public Actor(Actor source) {
        this.copyFrom(source);
    }

    /**
     * Reads a placed instance: a type byte, then a count of tag/value pairs, each tag choosing the
     * field it overrides on top of the prototype's values.
     */
    public void readState(DataInputStream stream) throws IOException {
        this.typeIndex = stream.readByte();
        this.copyFrom(prototypes[this.typeIndex]);

        short remaining = stream.readShort();

        while (--remaining >= 0) {
            switch (stream.readByte()) {
                case 0:
                    this.lifetime = stream.readShort();
                    break;
                case 1:
                    this.startX = stream.readShort();
                    break;
                case 2:
                    this.startY = stream.readShort();
                    break;
                case 3:
                    this.baseSpeed = stream.readByte();
                    break;
                case 4:
                    this.altSpeed = stream.readByte();
                    break;
                case 5:
                    this.active = stream.readBoolean();
                    break;
                case 8:
                    this.speed = stream.readByte();
                    break;
                case 9:
                    // Stored in hundreds, so a stored 3 gives 300.
                    this.scoreValue = stream.readShort() * 100;
                    break;
                case 10:
                    this.direction = stream.readByte();
            }
        }

        // Speed is raised to at least baseSpeed and altSpeed, so the clamp in setDirection never
        // cuts below either.
        this.speed = Math.max(this.speed, Math.max(this.baseSpeed, this.altSpeed));
    }

    /**
     * Reads a type template in this order: image index relative to spriteImageBase, tile
     * rectangles, variants, then sequences.
     */
    public final void readFrom(DataInputStream stream) throws IOException {
        this.imageIndex = stream.readByte();
        this.imageIndex += GMIDlet.spriteImageBase;
        this.tileRects = new byte[stream.readByte() * 4];
        stream.readFully(this.tileRects);
        byte variantCount = stream.readByte();
        this.variants = new byte[variantCount][];

        byte[] header = new byte[5];

        // Each variant is its five header bytes followed by partCount triples in one array, so
        // draw can walk the parts from index 5.
        for (int i = 0; i < variantCount; ++i) {
            stream.readFully(header);
            byte partCount = stream.readByte();
            byte[] variantData = new byte[5 + partCount * 3];
            System.arraycopy(header, 0, variantData, 0, 5);
            stream.readFully(variantData, 5, partCount * 3);
            this.variants[i] = variantData;
        }

        this.sequences = new short[stream.readShort()][];

        for (int i = 0; i < this.sequences.length; ++i) {
            byte mode = stream.readByte();
            byte repeats = stream.readByte();
            // A loaded sequence starts with position and delay at -1, so it reads as stopped until
            // setStage.
            byte endFlags = stream.readByte();

            // header: [0] position, [1] delay, [2] loop count, [3] repeats, [4] mode, [5] end flags
            short[] seq;
            (seq = new short[9 + stream.readShort()])[0] = -1;
            seq[1] = -1;
            seq[3] = (short) repeats;
            seq[4] = (short) mode;
            seq[5] = (short) endFlags;

            for (int j = 9; j < seq.length; ++j) {
                seq[j] = stream.readShort();
            }

            this.sequences[i] = seq;
        }

    }

    /**
     * Resetting age restarts the lifetime count.
     */
    public final void activate() {
        this.running = true;
        this.age = 0;
    }

    public final void stop() {
        this.running = false;
    }

    /**
     * Box overlap test using the current variant's extents around each position; the comparisons
     * are inclusive, so touching edges count as a hit.
     */
    public final boolean collideWith(Actor other) {
        return this.posX + this.getRightExtent() >= other.posX - other.getLeftExtent() &&
                this.posX - this.getLeftExtent() <= other.posX + other.getRightExtent() &&
                this.posY + this.getBottomExtent() >= other.posY - other.getTopExtent() &&
                this.posY - this.getTopExtent() <= other.posY + other.getBottomExtent();
    }

    /**
     * Returns true when at least one part overlaps the clip rectangle and is drawn; an actor that
     * is stopped or inactive draws nothing.
     */
    public final boolean draw(int offsetX, int offsetY) {
        if (this.running && this.active) {
            boolean drawn = false;
            int x = offsetX + this.posX;
            int y = offsetY + this.posY;
            int flipFlag = 0;
            byte[] data = this.variants[this.variant];
            boolean mirrored;
            if (mirrored = this.isMirrored()) {
                flipFlag = 2;
            }

            for (int i = 5; i < data.length; i += 3) {
                int partX = data[i + 1];
                byte partY = data[i + 2];
                int tile = data[i + 0] * 4;
                int srcX = TileMap.toUnsigned(this.tileRects[tile + 0]);
                int srcY = TileMap.toUnsigned(this.tileRects[tile + 1]);
                byte width = this.tileRects[tile + 2];
                byte height = this.tileRects[tile + 3];
                if (mirrored) {
                    // Reflects the part around the actor's x: an offset of 2 with width 5 becomes
                    // -7, so the part covers -7 to -2 instead of 2 to 7.
                    partX = -partX - width;
                }

                int drawX;
                int drawY;
                int left = Math.max(drawX = x + partX, clipLeft);
                int right = Math.min(drawX + width, clipLeft + clipWidth);
                int top = Math.max(drawY = y + partY, clipTop);
                int bottom = Math.min(drawY + height, clipTop + clipHeight);
                // The clip test only decides whether a part is drawn; the whole part is then drawn
                // at its own position.
                if (right > left && bottom > top) {
                    GMIDlet.drawImageRegion(this.imageIndex, drawX, drawY, srcX, srcY, width, height, flipFlag);
                    drawn = true;
                }
            }

            return drawn;
        } else {
            return false;
        }
    }

    /**
     * Variant type 2 mirrors unless facing 1, and type 8 mirrors when facing 5 to 7. Either type
     * also mirrors whenever velX is negative, and other types never mirror.
     */
    public final boolean isMirrored() {
        int dir = this.direction;
        if (this.forcedVariant >= 0) {
            dir = this.forcedVariant;
        }

        byte type;
        if ((type = this.variants[this.variant][0]) == 2) {
            return this.velX >= 0 ? dir != 1 : true;
        } else {
            if (type == 8) {
                return this.velX >= 0 ? dir > 4 : true;
            }
            return false;
        }
    }

    public void update() {
        if (!this.running) {
            return;
        }

        this.advanceAnimation(this.mainSequence);
        this.advanceAnimation(this.overlaySequence);

        // Non-player soldiers of unit type 11 turn only on every fourth frame; all other actors
        // turn on each update.
        if (this.targetDirection != this.direction &&
                (!(this instanceof Soldier) || ((Soldier) this).isPlayer ||
                        ((Soldier) this).unitType != 11 || (GameEngine.frameCount & 3) == 0)) {

            if (this.targetDirection >= 0) {
                // Plynulé otáčení
                int delta;
                // Takes the shorter way round the eight directions: from 7 to 1 the delta -6
                // becomes 6, so the actor steps 7, 0, 1. A delta of exactly 4 is left unchanged.
                if (Math.abs(delta = this.targetDirection - this.direction) > 4) {
                    delta = -delta;
                }

                if (delta > 0) {
                    this.direction = (this.direction + 1) % 8;
                } else {
                    this.direction = (this.direction + 8 - 1) % 8;
                }

                this.refreshFrame();
                if (this.targetDirection == this.direction) {
                    this.targetDirection = -1;
                }
            } else {
                // A targetDirection of -1 marks a finished aimAt. The actor then sets off in its
                // facing at the speed given to aimAt.
                this.targetDirection = this.direction;
                this.setDirection(this.direction, this.initialSpeed);
            }
        }

        this.fixedX += this.velX;
        this.fixedY += this.velY;
        // The shift rounds toward negative infinity, so a fixed value of -1 gives pixel -1, not 0.
        this.posX = this.fixedX >> 14;
        this.posY = this.fixedY >> 14;
        // age is compared before it is incremented, so a lifetime of 3 deactivates the actor on
        // the fifth update after activate.
        if (this.lifetime > 0 && age++ > this.lifetime) {
            this.active = false;
            stop();
        }
    }

    /**
     * Starts a sequence at its first keyframe with a zero delay, so the next advanceAnimation
     * applies that frame at once. With override the sequence goes into the overlay slot and
     * currentSequenceIndex is left alone.
     */
    public final void setStage(int index, boolean override) {
        short[] seq;
        (seq = sequences[index])[0] = 9;
        seq[2] = 0;
        seq[1] = 0;
        if (override) {
            this.overlaySequence = seq;
        } else {
            this.mainSequence = seq;
            currentSequenceIndex = index;
        }
    }

    // Je sekvence aktivní?
    public static final boolean isSequencePlaying(short[] seq) {
        return seq != null && seq[0] > 0;
    }

    // Vybrat variantu
    public final void setAnimation(int index, int frame) {
        short[] seq = sequences[index];
        // Only sequences whose keyframes carry a variant qualify; any other sequence leaves the
        // variant unchanged.
        if ((seq[4] & 16) > 0 || seq[4] == 4) {
            int offset;
            // Skips frame keyframes of two shorts in mode 4, or of four shorts otherwise, and
            // lands on the variant slot; frame 1 in mode 4 reads index 9 + 3.
            if (seq[4] == 4) {
                offset = 1 + frame * 2;
            } else {
                offset = 3 + frame * 4;
            }

            this.variant = seq[9 + offset];
        }
    }

    /**
     * Counts the delay down each tick and, when it passes zero, applies keyframes in a loop, so
     * keyframes with delay 0 all take effect in the same tick. A keyframe with delay d stays for d
     * + 1 ticks.
     */
    public final void advanceAnimation(short[] seq) {
        if (seq != null && seq[0] > 0) {
            while (true) {
                if (--seq[1] == -1) {
                    if (seq[0] == seq.length) {
                        // A repeat count of 0 loops forever. Otherwise the end flags apply after
                        // the last pass: 2 deactivates, 4 stops the actor, 16 stops the overlay,
                        // and 8 hands the actor to the engine's onStateChanged.
                        if (++seq[2] >= seq[3] && seq[3] > 0) {
                            seq[0] = 0;
                            if ((seq[5] & 2) > 0) {
                                active = false;
                            }

                            if ((seq[5] & 4) > 0) {
                                stop();
                            }

                            if ((seq[5] & 16) > 0) {
                                stopSequence(this.overlaySequence);
                            }

                            if ((seq[5] & 8) > 0) {
                                GameEngine.current.onStateChanged(this);
                            }
                            break;
                        }

                        seq[0] = 9;
                        // In modes 2 and 3 the delay stays at -1, so the next decrement reaches -2
                        // and the loop exits. Later ticks keep counting below -1, and the sequence
                        // does not advance.
                        if (seq[4] != 2 && seq[4] != 3) {
                            seq[1] = 0;
                        }
                    } else {
                        // Each read moves the position past its field, so the next keyframe starts
                        // right after this one.
                        seq[1] = seq[seq[0]++];
                        int dx = 0;
                        short dy = 0;
                        if (seq[4] != 4) {
                            dx = seq[seq[0]++];
                            dy = seq[seq[0]++];
                        }

                        if ((seq[4] & 16) > 0 || seq[4] == 4) {
                            this.variant = seq[seq[0]++];
                        }

                        // Horizontal motion is reversed for a mirrored actor, so a keyframe moves
                        // it toward the side it is drawn facing.
                        if (this.isMirrored()) {
                            dx = -dx;
                        }

                        // Low mode bits 0 set the velocity and 1 add to it, both scaled into fixed
                        // point; other values leave velocity alone.
                        switch (seq[4] & 15) {
                            default:
                                break;
                            case 0:
                                this.velX = dx << 14;
                                this.velY = dy << 14;
                                break;
                            case 1:
                                this.velX += dx << 14;
                                this.velY += dy << 14;
                                break;
                        }
                    }
                } else {
                    break;
                }
            }
        }

    }

    /**
     * Position -1 makes isSequencePlaying false and keeps advanceAnimation from touching the
     * sequence until setStage.
     */
    public static final void stopSequence(short[] seq) {
        if (seq != null) {
            seq[0] = -1;
        }

    }

    public final void stopCurrent() {
        if (this.mainSequence != null) {
            this.mainSequence[0] = -1;
        }

    }

    public final boolean isPlaying() {
        return isSequencePlaying(this.mainSequence);
    }

    /**
     * Returns the actor to its start position and facing at full speed, and sets both sequences'
     * position to 0, which counts as not playing.
     */
    public void reset() {
        this.posX = this.startX;
        this.fixedX = this.startX << 14;
        this.posY = this.startY;
        this.fixedY = this.startY << 14;
        // Any main sequence that setDirection starts through refreshFrame is reset to position 0
        // just below.
        this.setDirection(this.direction, this.speed << 14);
        if (this.mainSequence != null) {
            this.mainSequence[0] = 0;
            this.mainSequence[1] = 0;
        }

        if (this.overlaySequence != null) {
            this.overlaySequence[0] = 0;
            this.overlaySequence[1] = 0;
        }

        this.forcedVariant = -1;
    }

    /**
     * Normalises dir into 0 to 7, so -1 becomes 7. It then clamps velocity to plus or minus speed
     * in fixed point and splits it along the direction's unit components: with speed 4 and dir 2,
     * 65536 gives velX 65536 and velY 0.
     */
    public final void setDirection(int dir, int velocity) {
        this.direction = (dir + 8) % 8;
        this.targetDirection = this.direction;
        if (velocity != 0) {
            if (velocity > this.speed << 14) {
                velocity = this.speed << 14;
            }

            if (velocity < -(this.speed << 14)) {
                velocity = -(this.speed << 14);
            }

            this.velX = fixedMul(velocity, dirDX(this.direction));
            this.velY = fixedMul(velocity, dirDY(this.direction));
        } else {
            this.velX = 0;
            this.velY = 0;
        }

        this.refreshFrame();
    }

    /**
     * A zero vector keeps the current facing, so stopping does not snap the actor to direction 0.
     */
    public final void setVelocity(int vx, int vy) {
        this.velX = vx;
        this.velY = vy;
        if (vx != 0 || vy != 0) {
            this.direction = directionOf(vx, vy);
            this.targetDirection = this.direction;
        }

        this.refreshFrame();
    }

    /**
     * Directions 5 to 7 reuse the sequences of 3 to 1 through directionIndex. A moving actor
     * restarts its sequence only when that index changes or the sequence has stopped, so repeated
     * calls keep a walk cycle running. A still actor stops and shows the first keyframe's variant.
     */
    private void refreshFrame() {
        if (this.mode == 0 || this.mode == 1) {
            int sequenceIndex = directionIndex(this.direction);
            if (this.velX == 0 && this.velY == 0) {
                this.stopCurrent();
                this.setAnimation(sequenceIndex, 0);
            } else {
                if (sequenceIndex != this.currentSequenceIndex || !this.isPlaying()) {
                    this.setStage(sequenceIndex, false);
                }

            }
        }
    }

    /**
     * Maps a vector to one of eight directions: 0 is up, then clockwise through 2 right, 4 down
     * and 6 left, with y growing down. The vector counts as vertical when |dx| < |dy|, horizontal
     * when |dy| < |dx|/4, and diagonal otherwise, so (8, -3) gives 1 but (8, -1) gives 2. A zero
     * vector gives 0.
     */
    public static final int directionOf(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            int absX = Math.abs(dx);
            int absY = Math.abs(dy);
            if (absX < absY) {
                dx = 0;
            }

            if (absY < absX >> 2) {
                dy = 0;
            }

            if (dx == 0) {
                if (dy < 0) {
                    return 0;
                } else {
                    return 4;
                }
            } else if (dx > 0) {
                if (dy < 0) {
                    return 1;
                } else {
                    return dy == 0 ? 2 : 3;
                }
            } else if (dy > 0) {
                return 5;
            } else {
                return dy == 0 ? 6 : 7;
            }
        } else {
            return 0;
        }
    }

    /**
     * Unit x component of a direction, with 16384 as 1.0; the diagonal entries here and in dirDY
     * keep x at twice y.
     */
    public static final int dirDX(int dir) {
        switch (dir) {
            case 0:
            case 4:
                return 0;
            case 1:
            case 3:
                return 14654;
            case 2:
                return 16384;
            default:
                return dir == 6 ? -16384 : -14654;
        }
    }

    /**
     * Negative for directions 0, 1 and 7, since y grows downward.
     */
    public static final int dirDY(int dir) {
        switch (dir) {
            case 0:
                return -16384;
            case 1:
            case 7:
                return -7327;
            case 2:
            case 6:
                return 0;
            case 3:
            case 5:
            default:
                return dir == 4 ? 16384 : 7327;
        }
    }

    /**
     * Stops the actor and turns it toward target one step per update; if it already faces target,
     * the next update sets it moving at once.
     */
    public final void aimAt(int target, int turnSpeed) {
        this.initialSpeed = turnSpeed;
        this.setVelocity(0, 0);
        if (target != this.direction) {
            this.targetDirection = target;
        } else {
            this.targetDirection = -1;
        }

    }

    /**
     * Also true while targetDirection is -1, between the end of an aimAt turn and the update that
     * starts movement.
     */
    public final boolean isTurning() {
        return (this.targetDirection != this.direction);
    }

    /**
     * A mirrored actor swaps its left and right extents, keeping the box aligned with the flipped
     * drawing.
     */
    public final int getLeftExtent() {
        if (this.variant >= variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        } else {
            return this.isMirrored() ? variants[this.variant][3] : variants[this.variant][1];
        }
    }

    public final int getTopExtent() {
        if (this.variant >= variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        } else {
            return variants[this.variant][2];
        }
    }

    public final int getRightExtent() {
        if (this.variant >= variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        } else {
            return this.isMirrored() ? variants[this.variant][1] : variants[this.variant][3];
        }
    }

    public final int getBottomExtent() {
        if (this.variant >= variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        } else {
            return variants[this.variant][4] - 1;
        }
    }

    public static final void allocate(int count) {
        prototypes = new Actor[count];
    }

    /**
     * variants and tileRects are shared by reference with the source.
     */
    public final void copyFrom(Actor source) {
        this.typeIndex = source.typeIndex;
        this.imageIndex = source.imageIndex;
        this.variants = source.variants;
        this.tileRects = source.tileRects;
        this.active = source.active;
        this.radius = source.radius;
        this.posX = source.posX;
        this.posY = source.posY;
        this.fixedX = source.fixedX;
        this.fixedY = source.fixedY;
        this.velX = source.velX;
        this.velY = source.velY;
        this.startX = source.startX;
        this.startY = source.startY;
        this.baseSpeed = source.baseSpeed;
        this.altSpeed = source.altSpeed;
        this.speed = source.speed;
        this.scoreValue = source.scoreValue;
        this.lifetime = source.lifetime;

        // every instance after the first gets its own copy of the sequence state
        this.instanceCount = ++prototypes[this.typeIndex].instanceCount;
        // Sequences carry playback state in their headers, so separate copies let each later
        // instance animate on its own.
        if (this.instanceCount > 1) {
            this.sequences = new short[source.sequences.length][];

            for (int i = 0; i < this.sequences.length; ++i) {
                this.sequences[i] = new short[source.sequences[i].length];
                System.arraycopy(source.sequences[i], 0, this.sequences[i], 0, this.sequences[i].length);
            }
        } else {
            this.sequences = source.sequences;
        }

    }

    /**
     * Draws from the last index to the first, so lower indexes paint over higher ones.
     */
    public static final void drawAll(Actor[] actors, int offsetX, int offsetY) {
        for (int i = actors.length - 1; i >= 0; --i) {
            if (actors[i] != null) {
                actors[i].draw(offsetX, offsetY);
            }
        }

    }

    /**
     * Null and inactive slots are skipped. An actor on a map cell where probe is nonzero, or
     * outside the bounds, is deactivated and stopped instead of updated.
     */
    public static final void updateAll(Actor[] actors, TileMap map) {
        for (int i = actors.length - 1; i >= 0; --i) {
            Actor actor;
            if ((actor = actors[i]) != null && actor.active) {
                if (actor.posX > boundsLeft && actor.posX < boundsRight && actor.posY > boundsTop && actor.posY < boundsBottom) {
                    if (map != null && map.probe(actor.posX, actor.posY) != 0) {
                        actor.active = false;
                        actor.stop();
                    } else {
                        actor.update();
                    }
                } else {
                    actor.active = false;
                    actor.stop();
                }
            }
        }

    }

    /**
     * Folds 5, 6 and 7 onto 3, 2 and 1; other values pass through.
     */
    public static final int directionIndex(int dir) {
        switch (dir) {
            case 5:
                return 3;
            case 6:
                return 2;
            case 7:
                return 1;
            default:
                return dir;
        }
    }

    // fixed point with 14 fraction bits
    public static final int fixedMul(int value, int factor) {
        // The long product avoids overflow: 49152 (3.0) times 8192 (0.5) gives 24576 (1.5).
        return (int) (((long) value * factor) >> 14);
    }

    public static final int fixedDiv(int dividend, int divisor) {
        // Shifts the dividend left by 28 and back by 14, a net 14, while dividing in long: 16384
        // (1.0) over 32768 (2.0) gives 8192 (0.5).
        return (int) ((((long) dividend << 28) / (long) divisor) >> 14);
    }

    public static final int fixedSqrt(int value) {
        if (value == 0) {
            return 0;
        } else {
            // Newton's method starting from (value + 1.0) / 2 for eight rounds: for 65536 (4.0)
            // the first guess is 40960 (2.5), then about 33587, approaching 32768 (2.0).
            int guess = value + 16384 >> 1;

            for (int i = 0; i < 8; ++i) {
                guess = guess + fixedDiv(value, guess) >> 1;
            }

            return guess;
        }
    }

    /**
     * Squared pixel distance in int, which lets callers compare distances without a square root.
     */
    public final int distanceSq(Actor other) {
        int dx = this.posX - other.posX;
        int dy = this.posY - other.posY;
        return dx * dx + dy * dy;
    }

    /**
     * Rotates angleOf's result so 0 points up and values grow clockwise: up gives 0, right 64,
     * down 128 and left 192.
     */
    public static final int vectorToAngle(int dx, int dy) {
        int angle;
        if ((angle = 128 - angleOf(dx, dy)) < 0) {
            angle += 256;
        }

        return angle;
    }

    // angle in 256 steps per turn, looked up in the arctangent table
    public static final int angleOf(int dx, int dy) {
        // The axis cases skip the table: 0 for straight down (+y), 64 right, 128 up and 192 left.
        if (dx == 0) {
            if (dy < 0) {
                return 128;
            } else {
                return 0;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                return 64;
            } else {
                return 192;
            }
        } else {
            int absX = dx >= 0 ? dx : -dx;
            int absY = dy >= 0 ? dy : -dy;
            if (absX <= absY) {
                // The index is the smaller component over the larger, scaled to 0 to 128 with
                // rounding; dx 3 and dy 6 give (384 + 3) / 6 = 64. The signs of dx and dy then
                // place the table angle in the right quarter.
                byte angle = atanTable[((absX << 7) + (absY >> 1)) / absY];
                if (dy > 0) {
                    return dx > 0 ? angle : 256 - angle;
                } else if (dx > 0) {
                    return 128 - angle;
                } else {
                    return 128 + angle;
                }
            } else {
                byte angle = atanTable[((absY << 7) + (absX >> 1)) / absX];
                if (dy > 0) {
                    return dx > 0 ? 64 - angle : 192 + angle;
                } else if (dx > 0) {
                    return 64 + angle;
                } else {
                    return 192 - angle;
                }
            }
        }
    }
}
