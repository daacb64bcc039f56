/*
 * Models one combat unit, either player-side or computer-run, on top of Actor. Static weapon
 * tables, a shared pool of ten projectiles and a single shared placed charge are loaded once by
 * loadWeaponTypes, which must run before any Soldier is built because the constructor sizes ammo
 * from shotDelayTable. readState fills one unit from tagged records and picks its first usable
 * weapon. After that, reset places it on a waypoint of pathMap. Each frame, update runs Actor
 * movement and then the AI. The AI follows waypoints, picks the nearest target, decides whether to
 * stop, move or back off, and fires through tryFire, which calls retarget when a shot fails.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class Soldier extends Actor {
	
    /**
     * Shared waypoint map. nodePos holds x,y pairs, and bit 0x4 of probe and traceLine results is
     * treated as blocking shots and placement.
     */
    public static TileMap pathMap;

    /**
     * -1 means the unit is not on a path, so update and retarget skip all waypoint handling.
     */
    public int currentTarget; //waypoint index
    /**
     * Swapped with currentTarget to travel the same path segment in the other direction.
     */
    public int previousTarget;
    /**
     * Set by record tag 4; when it is non-negative, reset starts the unit on this waypoint.
     */
    public int targetNode; //waypoint index
    
    private Random random;
    /**
     * Percentage compared with a random 0..99 roll; a moving soldier exposed to its target stops
     * when the roll is below it.
     */
    private int retreatChance;

	public int health;
	/**
	 * hasLives treats any non-zero count, negative included, as having lives.
	 */
	public int lives; //negative: cannot be hurt, 0: none left
    public int maxHealth;
    /**
     * Half of this value is added to the fire roll in update; the default 50 adds 25.
     */
    public int aggression; //shoot probability
    /**
     * Indexes ammo and every static weapon table; readState sets it to -1 briefly while it
     * searches for a weapon.
     */
    public short weaponIndex;
    public int armor;
    public boolean isPlayer;
    /**
     * Offsets this unit's periodic work in update through (serial << 2) + frameCount, so units
     * built one after another fall on different frames.
     */
    private int serial;
    
    /**
     * Scanned for the nearest active target; when it is null, the decision stage of update never
     * runs.
     */
    public Actor[] candidateTargets;
    public Actor targetUnit;

    /**
     * All weapon tables have one entry per weapon type, and shotDelayTable.length also serves as
     * the weapon count for ammo and findNextWeapon.
     */
    public static short[] shotDelayTable; //reload delay
    /**
     * getRange cuts this to 70 percent for odd direction indices.
     */
    public static short[] rangeTable;
    public static byte[] weaponKindTable; //0 plain, 1 remote charge, 2 aimed, 3 charged
    public static byte[] radiusTable;
    public static byte[] damageTable;
    /**
     * Bounds the random offset of an aimed shot; nextInt() % 10 gives a value from -9 to 9.
     */
    public static byte[] spreadTable;
    public static byte[] aimAngleTable;
    /**
     * The stage given to the placed charge when it is set off.
     */
    public static byte[] impactAnimTable;

    private static int instanceCounter;
    /**
     * Ten projectiles shared by all soldiers; a slot is free while its active flag is false.
     */
    public static Actor[] projectilePool;
    /**
     * Only one charge can exist for all soldiers; while it is non-null, a remote charge weapon
     * counts as usable even with no ammo.
     */
    public static Actor placedCharge;
    /**
     * Also reset by setWeaponIndex, so a weapon switch starts a full reload delay.
     */
    public int lastShotTick; //time of the last shot
    
    public byte[] ammo; //ammo per weapon type
    /**
     * Four bytes per direction: the x,y offset where scanPathBlocks starts and the x,y offset
     * where it ends.
     */
    public byte[] hitBox;// for obstacle tests	
    /**
     * Type 2 and type 10 units are skipped by update. Type 10 is never chosen as a target and gets
     * no health bar, type 3 gets specialAmmo 3, and types 10 and above get a larger bar.
     */
    public int unitType;
    
    public int waypointSteps; //steps left to the next waypoint
    /**
     * Starts true; while set, the fire roll gains 20, and the movement logic chooses between
     * restarting and staying put.
     */
    private boolean stopped;

    /**
     * -1 means no aim; it is set from directionOf when update decides to fire.
     */
    private int aimDirection;
    /**
     * When set, the unit fires in place without turning, and retarget keeps its facing instead of
     * playing the idle animation.
     */
    private boolean holdPosition;
    /**
     * True while the unit moves backward with negative speed and its waypoints are swapped; it
     * keeps the swap from being applied twice.
     */
    public boolean reversed;
    /**
     * nextToUnit uses a window twice as wide as it is tall; the default 200 accepts |dx| < 400 and
     * |dy| < 200.
     */
    public int attackRange;
    /**
     * Sized 5 bytes for player units and 1 otherwise, and filled by record tag 18.
     */
    public byte[] extraData;
    /**
     * One bit per direction index from directionOf; 255 allows the eight lowest directions.
     */
    public int directionMask; //possible attack directions
    /**
     * -1 means none; readState can overwrite it from the ammo bytes that follow the selected
     * weapon.
     */
    public int specialAmmo;
    
	/**
	 * Reads a short type count and then, for each type, a short record count followed by records
	 * made of a tag byte and its payload. Tables start from defaults, so a type with no records
	 * gets delay 6000, range 80, spread 10 and radius 5.
	 */
	public static final void loadWeaponTypes(DataInputStream dis) throws IOException {
		short num = dis.readShort();
    	shotDelayTable = new short[num];
    	rangeTable = new short[num];
    	spreadTable = new byte[num];
    	aimAngleTable = new byte[num];
    	weaponKindTable = new byte[num];
    	radiusTable = new byte[num];
    	damageTable = new byte[num];
    	impactAnimTable = new byte[num];
    	// The pool is allocated once here and holds ten slots, however many weapon types are
    	// loaded.
    	projectilePool = new Actor[10];
    	
    	for (int index = 0; index < num; index++) {
    		
            final Actor projectile = new Actor(Actor.prototypes[MainCanvas.projectileSpriteID]);
            shotDelayTable[index] = 6000;
            rangeTable[index] = 80;
            spreadTable[index] = 10;
            aimAngleTable[index] = 1;
            radiusTable[index] = 0;
            radiusTable[index] = 5;

            // Counts down the attribute records for this weapon type; tags that are not listed are
            // skipped, and their payload is not read.
            for (short records = dis.readShort(); --records >= 0;) {
                switch (dis.readByte()) {
                    case 1:
                        // Tag 1 stores the delay in hundredths of a second: byte 12 gives 1200 ms,
                        // and the largest byte, 127, gives 12700, which still fits a short.
                        shotDelayTable[index] = (short)(dis.readByte() * 100);
                        break;
                    case 3:
                        rangeTable[index] = dis.readShort();
                        break;
                    case 4:
                        spreadTable[index] = dis.readByte();
                        break;
                    case 5:
                        damageTable[index] = dis.readByte();
                        break;
                    case 6:
                        aimAngleTable[index] = dis.readByte();
                        break;
                    case 7:
                        weaponKindTable[index] = dis.readByte();
                        break;
                    case 8:
                        radiusTable[index] = dis.readByte();
                        break;
                    case 9:
                        impactAnimTable[index] = dis.readByte();
                        break;
                }
            }
            
            // Each pass refills the whole pool: slot 9 gets the projectile built on this pass, and
            // slots 0 to 8 are built from it with the Actor copy constructor, so after the loop
            // all ten come from the last pass.
            projectile.active = false;
            projectilePool[9] = projectile;
            
            for (int i = 8; i >= 0; i--)
                projectilePool[i] = new Actor(projectile);
    	}
    }
	
	public Soldier(boolean isPlayer) {
        // Each new unit takes the next serial; update uses it to spread the units' periodic work
        // over frames.
        this.serial = Soldier.instanceCounter++;
        this.random = new Random(System.currentTimeMillis());
        this.health = 100;
        this.maxHealth = 100;
        this.armor = 0;
        this.currentTarget = -1;
        this.previousTarget = -1;
        this.targetNode = -1;
        this.directionMask = 255;
        this.weaponIndex = 0;
        this.attackRange = 200;
        this.retreatChance = 70;
        this.stopped = true;
        this.aggression = 50;
        this.isPlayer = isPlayer;
        this.specialAmmo = -1;
        // Requires loadWeaponTypes to have run first, since shotDelayTable sizes the ammo array.
        this.ammo = new byte[Soldier.shotDelayTable.length];
    }

	/**
	 * Tags without a case consume no payload, so the records must use only the listed tags. After
	 * the records, a usable weapon is chosen, and then Actor reads its own state from the same
	 * stream.
	 */
	public void readState(final DataInputStream dis) throws IOException {
        this.extraData = new byte[this.isPlayer ? 5 : 1];
        for (short num = dis.readShort(); --num >= 0;) {
            switch (dis.readByte()) {
                case 0:
                    this.lives = dis.readByte();
                    continue;
                case 1:
                    this.weaponIndex = dis.readShort();
                    continue;
                case 2:
                    // Writes ammo for whatever weaponIndex holds at this point, so a tag 1 record
                    // must come earlier in the stream to aim it at the right unit.
                    this.ammo[this.weaponIndex] = dis.readByte();
                    continue;
                case 3:
                    this.directionMask = dis.readShort();
                    continue;
                case 4:
                    this.targetNode = dis.readShort();
                    continue;
                case 5:
                    this.armor = dis.readByte();
                    continue;
                case 6:
                    this.attackRange = dis.readShort();
                    continue;
                case 7:
                    this.aggression = dis.readByte();
                    continue;
                case 9:
                    this.retreatChance = dis.readByte();
                    continue;
                case 11:
                    // Sets both health and maxHealth, so a unit starts at full health; as a byte,
                    // the largest is 127.
                    this.health = (this.maxHealth = dis.readByte());
                    continue;
                case 12:
                    this.holdPosition = dis.readBoolean();
                    continue;
                case 14:
                    // Replaces the target list with a single static object chosen by a byte index.
                    this.candidateTargets = new Actor[] { GameEngine.staticObjects[dis.readByte()] };
                    continue;
                case 15:
                    // scanPathBlocks reads four bytes per direction from this, so the record must
                    // cover every direction the unit can face.
                    this.hitBox = new byte[dis.readShort()];
                    dis.readFully(this.hitBox);
                    continue;
                case 16:
                    this.unitType = dis.readByte();
                    // The specialAmmo of 3 may still be replaced by the ammo scan that follows the
                    // weapon choice.
                    if (this.unitType == 3) {
                        this.specialAmmo = 3;
                        continue;
                    }
                    continue;
                case 17:
                    dis.readShort();
                    // The length short is read and skipped; readFully fills the whole ammo array,
                    // one byte per weapon type.
                    dis.readFully(this.ammo);
                    continue;
                case 18:
                    dis.readShort();
                    // The length short is ignored; exactly extraData.length bytes are read, which
                    // is 5 for a player and 1 otherwise.
                    dis.readFully(this.extraData);
                    continue;
           }
        }

        // Resets to -1 so that findNextWeapon(true, false) scans from slot 0 and selects the first
        // usable weapon.
        this.weaponIndex = -1;
        // If no slot has ammo and no charge is placed, this returns false and weaponIndex stays
        // -1, which also skips the specialAmmo scan below.
        findNextWeapon(true, false);
        // Only runs when the weapon found has at least two slots after it; specialAmmo is then
        // taken from the first non-negative ammo byte after that weapon.
        if (this.weaponIndex >= 0 && this.weaponIndex + 1 < this.ammo.length - 1) {
            // Negative ammo bytes are passed over; for example, with ammo {2, 0, -1, 4} and weapon
            // 0 selected, slot 1 gives specialAmmo 0.
            for (int i = this.weaponIndex + 1; i < this.ammo.length; i++) {
                if (this.ammo[i] >= 0) {
                    this.specialAmmo = this.ammo[i];
                    break;
                }
            }
        }
        super.readState(dis);
    }
    
	public void reset() {
		
		if (this.targetNode >= 0) { //start at the given waypoint
            this.currentTarget = this.targetNode;
            // A value of 1 makes the first update in which the unit moves call pickMove for the
            // next waypoint.
            this.waypointSteps = 1;
            // nodePos stores x,y pairs, so waypoint k sits at indices 2k and 2k+1.
            this.posX = Soldier.pathMap.nodePos[this.currentTarget << 1];
            this.fixedX = this.posX << 14;
            this.posY = Soldier.pathMap.nodePos[(this.currentTarget << 1) + 1];
            this.fixedY = this.posY << 14;
            // Speed is passed in the same 14-bit fixed point as the position.
            setDirection(this.direction, this.speed << 14);
            this.stopped = false;
        }
        else
            super.reset();	}

	public boolean nextToUnit(final int x, final int y) {
        // Both bounds are strict, so a point exactly attackRange away vertically does not count.
        if (Math.abs(x - this.posX) < this.attackRange << 1 && Math.abs(y - this.posY) < this.attackRange) {
            return true;
        }
        return false;
	}
	
	/**
	 * The direction argument is not read. A successful shot takes a pooled projectile, spends one
	 * ammo, stamps lastShotTick and sets mode 3. Setting off a placed charge also counts as a shot
	 * but spends no ammo.
	 */
	public boolean tryFire(int direction) {
        // A shot is refused when the weapon has no ammo (unless it is a remote charge with a charge
        // placed), when the delay since the last shot has not passed, or when an AI soldier has no
        // target.
        if ((this.ammo[this.weaponIndex] == 0 && (Soldier.weaponKindTable[this.weaponIndex] != 1 || !this.hasPlacedCharge())) || GameEngine.nowMillis - this.lastShotTick <= Soldier.shotDelayTable[this.weaponIndex] || (!this.isPlayer && this.targetUnit == null)) {
            return false;
        }
        
        if (this.unitType == 2) {
            // Only logs a message; the shot still goes ahead for unitType 2.
            System.out.println("ASSERT: TYPE_DRIVER_IN_VEHICLE nesmi strilet");
        }
        
        // With a charge placed, the remote charge weapon sets it off rather than firing;
        // placedCharge is cleared, so this branch runs once per charge.
        if (this.hasPlacedCharge() && Soldier.weaponKindTable[this.weaponIndex] == 1) {
            // attached points at the charge only for the resolveHit call and is cleared right
            // after.
            this.attached = Soldier.placedCharge;
            GameEngine.current.resolveHit(this);
            Soldier.placedCharge.setStage(Soldier.impactAnimTable[this.weaponIndex], false);
            Soldier.placedCharge = null;
            this.attached = null;
            
            this.lastShotTick = GameEngine.nowMillis;
            // Mode 5, which update also leaves out of target picking, is left unchanged; any other
            // mode returns to idle.
            if (this.mode != 5) {
                this.mode = 0;
                setAnimation(directionIndex(this.direction), 0);
            }
            return true;
        }
        
        //shot
        if (Soldier.weaponKindTable[this.weaponIndex] == 1 && (pathMap.probe(GameEngine.cursor.posX,GameEngine.cursor.posY) & 0x4) != 0) {
            return false;
        }
        
        //take a free projectile from the pool
        Actor projectile = null;
        // The pool is scanned from slot 9 downward; if all ten are active, the shot fails without
        // spending ammo or touching lastShotTick.
        for (int slot = 9; slot >= 0; --slot) {
            final Actor pooled;
            if ((pooled = Soldier.projectilePool[slot]) != null && !pooled.active) {
                (projectile = Soldier.projectilePool[slot]).active = true;
                projectile.attached = null;
                projectile.targetIndex = -1;
                break;
            }
        }
        
        if (projectile == null) {
            return false;
        }
        
        // While attached is non-null in mode 3, update does not try to fire again; clearState
        // frees it if the unit dies.
        this.attached = projectile;
        if (this.targetUnit != null) {
            final int spread = Soldier.spreadTable[this.weaponIndex];
            // With a target, posX and posY hold only the random offset, and the projectile is
            // attached to that target; without one, it aims at the cursor.
            projectile.posX = this.random.nextInt() % spread;
            projectile.posY = this.random.nextInt() % spread;
            projectile.attached = this.targetUnit;
        }
        else {
            projectile.posX = GameEngine.cursor.posX;
            projectile.posY = GameEngine.cursor.posY;
        }
        
        projectile.fixedX = projectile.posX << 14;
        projectile.fixedY = projectile.posY << 14;
        // Lets the projectile look up its own weapon tables.
        projectile.typeIndex = this.weaponIndex;
        this.mode = 3;
        this.lastShotTick = GameEngine.nowMillis;
        --this.ammo[this.weaponIndex];
        // Plain and aimed weapons use stages 5 and up; remote and charged weapons use stages 10
        // and up, offset by the facing index.
        if (Soldier.weaponKindTable[this.weaponIndex] != 1 && Soldier.weaponKindTable[this.weaponIndex] != 3) {
            setStage(5 + directionIndex(this.direction), false);
        }
        else {
            setStage(10 + directionIndex(this.direction), false);
        }
        return true;
	}
	
	public boolean hasPlacedCharge() {
		if (Soldier.placedCharge != null) {
            return true;
        }
        return false;
	}
	
	public boolean hasLives() {
		if (this.lives != 0) {
            return true;
        }
        return false;
	}
	
	/**
	 * Drops the combat state of a unit whose health reached 0, so nothing acts while its death
	 * sequence plays; a projectile still in flight goes back to the pool.
	 */
	public void clearState() {
		this.targetUnit = null;
		this.aimDirection = -1;
		this.targetDirection = this.direction;
		// The placed charge is left in place, because detonation still needs it through
		// placedCharge.
		if (this.mode == 3 && this.attached != null && this.attached != Soldier.placedCharge) {
			((Actor)this.attached).active = false;
			this.attached = null;
		}
	}
	
	/**
	 * Work is split over frames: on one frame in eight, the unit chooses targets, movement and
	 * whether to fire; on the other seven, it only finishes turning and firing.
	 */
	public void update() {
		
        // These types skip Actor.update too, so they neither move nor animate here.
        if (!this.active || this.unitType == 2 || this.unitType == 10) {
            return;
        }
        
        super.update();
        
        // The controlled player gets only Actor movement, except in mode 1, where the
        // turn-and-fire handling below still runs.
        if (this.isPlayer && this == GameEngine.player && this.mode != 1) {
        	return;
        }
        
        // waypointSteps counts movement steps to the waypoint; when it hits 0 the next waypoint is
        // chosen.
        if (this.currentTarget >= 0 && (this.velX != 0 || this.velY != 0) && --this.waypointSteps == 0) {
            this.previousTarget = this.currentTarget;
            this.reversed = false;
            this.currentTarget = Soldier.pathMap.pickMove(this.currentTarget, this, this.previousTarget, this.targetUnit);
        }
        
        if (this.isTurning()) {
            return;
        }
        
        // Because 64 is a multiple of 8, this frame is always also a decision frame, so a new
        // nearest target is picked at once. Serial 1 drops its target at frameCount 60, 124 and so
        // on.
        if (((this.serial << 2) + GameEngine.frameCount & 63) == 0) { //periodically drop the current target
            this.targetUnit = null;
        }
        
        // Serial 1 makes its decisions at frameCount 4, 12, 20 and so on.
        if (((this.serial << 2) + GameEngine.frameCount & 7) != 0) {
            if (this.mode == 1) {
                if (this.aimDirection >= 0) {
                    this.mode = 3;
                }
                else {
                    this.mode = 0;
                }
            }
            
            // A failed shot, for example out of ammo or still reloading, falls back to retarget.
            if (this.mode == 3 && this.attached == null && !tryFire(this.aimDirection)) {
                retarget();
            }
            return;
        }
        
        if (this.candidateTargets == null) {
            return;
        }
        
        int targetDx = 0;
        int targetDy = 0;
        int absDx = 0;
        int absDy = 0;
        
        if (this.targetUnit != null) {
        	
            targetDx = this.targetUnit.posX - this.posX;// enemy position
            targetDy = this.targetUnit.posY - this.posY;
            
            absDx = Math.abs(targetDx);
            absDy = Math.abs(targetDy);
        }
        
        else {
        	
            int bestDistance = Integer.MAX_VALUE;
            // Picks by Manhattan distance, and a tie keeps the earlier entry. Offsets (30, 40)
            // score 70 and (60, 0) score 60, so the second wins. Inactive candidates and Soldier
            // candidates of type 10 or in mode 5 are skipped.
            for (int i = 0; i < this.candidateTargets.length; ++i) { //select closest enemy
                final Actor candidate;
                if ((candidate = this.candidateTargets[i]).active
                        && (!(candidate instanceof Soldier) || ((Soldier)candidate).unitType != 10 && ((Soldier)candidate).mode != 5)) {
                    final int dx = candidate.posX - this.posX;
                    final int dy = candidate.posY - this.posY;
                    
                    //distance calculation
                    final int absX = Math.abs(dx);
                    final int absY = Math.abs(dy);
                    final int distance;
                    if ((distance = absX + absY) < bestDistance) {
                        bestDistance = distance;
                        this.targetUnit = candidate;
                        targetDx = dx;
                        targetDy = dy;
                        absDx = absX;
                        absDy = absY;
                    }
                }
            }
            // If every candidate was skipped, nothing further is decided this frame.
            if (this.targetUnit == null) {
                return;
            }
        }
        
        int closeness = 0;
        // Uses the larger axis. With range 80 and absDx 40, the score is 20 + 100 * 40 / 80 = 70.
        // It is 20 at full range, 120 when touching and negative beyond range.
        if (absDx > absDy) { //closeness score, higher when nearer
        	closeness = 20 + 100 * (this.getRange(this.direction) - absDx) / this.getRange(this.direction);
        }
        else {
        	closeness = 20 + 100 * (this.getRange(this.direction) - absDy) / this.getRange(this.direction);
        }
        
        // Movement decisions apply only to idle units on a path.
        if (this.mode == 0 && this.currentTarget >= 0) {
            // True when this unit is inside the target's own range on both axes and the line from
            // the target to it has no 0x4 bit, meaning the target could hit it.
            if (this.targetUnit instanceof Soldier && absDx < ((Soldier)this.targetUnit).getRange(this.targetUnit.direction) && absDy < ((Soldier)this.targetUnit).getRange(this.targetUnit.direction) &&
                    (Soldier.pathMap.traceLine(this.targetUnit.fixedX, this.targetUnit.fixedY, this.fixedX, this.fixedY, true) & 0x4) == 0x0) { //enemy raycast
                
            	if (this.stopped) {
                    // The nearer the target, the less likely a stopped soldier starts moving
                    // again; with closeness >= 100 this never happens.
                    if (Math.abs(this.random.nextInt() % 100) < 50 - (closeness >> 1)) {
                    	
                        //distance to the target from one step back
                        final int backDx = Math.abs(this.targetUnit.posX - (this.posX - (Actor.dirDX(this.direction) >> 14)));
                        final int backDy = Math.abs(this.targetUnit.posY - (this.posY - (Actor.dirDY(this.direction) >> 14)));
                        
                        this.stopped = false;
                        
                        // Moves forward when a step back would be no farther from the target on
                        // either axis; otherwise it backs up.
                        if (backDx <= absDx && backDy <= absDy) {
                            this.reversed = false;
                            this.setDirection(this.direction, this.speed << 14);
                            this.setWaypointSteps(this.currentTarget, this.direction, this.speed << 14);
                        }
                        else {
                        	if (!this.reversed) { //swap waypoints to move back
                                final int previousTarget = this.previousTarget;
                                this.previousTarget = this.currentTarget;
                                this.currentTarget = previousTarget;
                            }
                            this.reversed = true;
                            this.setDirection(this.direction, -(this.speed << 14));
                            // setWaypointSteps takes the absolute value, so the negative speed
                            // still gives a positive step count.
                            this.setWaypointSteps(this.currentTarget, this.direction, -(this.speed << 14));
                        }
                    }
                }
                else if (Math.abs(this.random.nextInt() % 100) < this.retreatChance || closeness > 60) { //stop moving
                	this.stopped = true;
                    // Undoes the reversal swap so that currentTarget is again the node ahead in
                    // the original order.
                    if (this.reversed) {
                        final int previousTarget = this.previousTarget;
                        this.previousTarget = this.currentTarget;
                        this.currentTarget = previousTarget;
                    }
                    this.reversed = false;
                    this.setVelocity(0, 0);
                }
            }
            else if (this.stopped) {
            	this.stopped = false;
                this.reversed = false;
                this.setDirection(this.direction, this.speed << 14);
                this.setWaypointSteps(this.currentTarget, this.direction, this.speed << 14);
            }
        }
        
        // The roll limit is aggression/2 + closeness/2, plus 20 when stopped; with the defaults,
        // closeness 70 and stopped, that is 25 + 35 + 20 = 80, about 80 percent.
        if (this.mode == 0 && GameEngine.nowMillis - this.lastShotTick > Soldier.shotDelayTable[this.weaponIndex] && Math.abs(this.random.nextInt() % 100) < (this.aggression >> 1) + (closeness >> 1) + (this.stopped ? 20 : 0)) {
            this.aimDirection = Actor.directionOf(targetDx, targetDy);
            // The aim direction must be allowed by directionMask, in range on both axes for that
            // direction, and have a clear line from this unit to the target.
            if ((1 << this.aimDirection & this.directionMask) != 0x0 && absDx < this.getRange(this.aimDirection) && absDy < this.getRange(this.aimDirection) && (Soldier.pathMap.traceLine(this.fixedX, this.fixedY, this.targetUnit.fixedX, this.targetUnit.fixedY, true) & 0x4) == 0x0) {
                // With holdPosition, the unit stops and fires on the next non-decision frame;
                // otherwise it turns first, and mode 1 becomes mode 3 once the turn is done.
                if (this.holdPosition) {
                    this.setVelocity(0, 0);
                    this.mode = 3;
                }
                else {
                    this.aimAt(this.aimDirection, 0);
                    this.mode = 1;
                }
            }
        }
	}
	
	/**
	 * Called when a shot fails. On a path, it turns toward one of the two nodes of the current
	 * segment and moves on; off a path, it goes idle.
	 */
	public void retarget() {
        
        if (this.mode == 5) {
            return;
        }
        
        this.aimDirection = -1;
        this.reversed = false;
        if (this.currentTarget >= 0) {
        	
            // Directions are compared as raw directionOf indices.
            final int toCurrent = Actor.directionOf(Soldier.pathMap.nodePos[this.currentTarget << 1] - this.posX, Soldier.pathMap.nodePos[(this.currentTarget << 1) + 1] - this.posY);
            final int toPrevious = Actor.directionOf(Soldier.pathMap.nodePos[this.previousTarget << 1] - this.posX, Soldier.pathMap.nodePos[(this.previousTarget << 1) + 1] - this.posY);
            
            int heading = toCurrent;
            final Actor targetUnit;
            if ((targetUnit = this.targetUnit) != null) { //head for the waypoint that points closer to the target
                final int toTarget = Actor.directionOf(targetUnit.posX - this.posX, targetUnit.posY - this.posY);
                // For example, with toCurrent 2, toPrevious 6 and toTarget 5, |2-5| = 3 beats
                // |6-5| = 1, so the unit heads back toward the previous node and the two are
                // swapped.
                if (Math.abs(toCurrent - toTarget) > Math.abs(toPrevious - toTarget)) {
                    heading = toPrevious;
                    final int previousTarget = this.previousTarget;
                    this.previousTarget = this.currentTarget;
                    this.currentTarget = previousTarget;
                }
            }
            
            // aimDirection is now -1, so the next non-decision frame turns mode 1 into mode 0.
            this.mode = 1;
            this.aimAt(heading, this.stopped ? 0 : this.speed << 14);
            this.setWaypointSteps(this.currentTarget, heading, this.speed << 14);
        }
        
        else {
        	this.mode = 0;
            if (this.holdPosition) {
                this.setDirection(this.direction, this.stopped ? 0 : this.speed << 14);
            }
            else {
                this.setAnimation(directionIndex(this.direction), 0);
            }
        }
    }
	
	/**
	 * Takes the x axis unless the facing has no x component, and then divides the remaining
	 * distance on that axis, in 14-bit fixed point, by the speed times that component. The
	 * absolute integer part becomes the step count that update counts down.
	 */
	public void setWaypointSteps(int targetNode, int facing, int speed) {
		
		int step, distance;
        if (0 == (step = Actor.dirDX(facing))) {
            step = Actor.dirDY(facing);
            distance = Soldier.pathMap.nodePos[(targetNode << 1) + 1] - this.posY;
        }
        else {
            distance = Soldier.pathMap.nodePos[targetNode << 1] - this.posX;
        }
        this.waypointSteps = Math.abs(Actor.fixedDiv(distance << 14, Actor.fixedMul(speed, step))) >> 14;
    }
	
	/**
	 * Integer math: range 80 gives 56 and range 100 gives 70 for odd directions.
	 */
	public int getRange(final int dir) {
        if ((dir & 0x1) == 0x1) {
            return Soldier.rangeTable[this.weaponIndex] * 7 / 10;
        }
        return Soldier.rangeTable[this.weaponIndex];
    }
	
	/**
	 * Walks from this direction's start offset toward its end offset in steps of two pixels on the
	 * main axis and ORs every probe result, so any 0x4 bit on the way shows up. For dx = 10 and dy
	 * = 4, it takes 5 steps of (+2, +1) and probes x to x+8, stopping short of the end point. A
	 * zero-length span probes nothing and returns 0.
	 */
	public int scanPathBlocks(TileMap map) {
        int blocks = 0;
        int dx = 0;
        int dy = 0;
        int velocityX = 0;
        int velocityY = 0;
        int steps = 0;
        int x = this.posX + this.hitBox[this.direction << 2];
        int y = this.posY + this.hitBox[(this.direction << 2) + 1];
        final int endX = this.posX + this.hitBox[(this.direction << 2) + 2];
        final int endY = this.posY + this.hitBox[(this.direction << 2) + 3];
        
        if ((dx = endX - x) > 0) {
            steps = dx >> 1;
            velocityX = 2;
        }
        else if (dx < 0) {
            steps = -dx >> 1;
            velocityX = -2;
        }
        
        if ((dy = endY - y) > 0) {
            steps = Math.max(steps, dy >> 1);
            // When both axes move, the y step is one pixel, so x always sets the pace.
            velocityY = ((velocityX != 0) ? 1 : 2);
        }
        else if (dy < 0) {
            steps = Math.max(steps, -dy >> 1);
            velocityY = ((velocityX != 0) ? -1 : -2);
        }
        
        while (--steps >= 0) {
            blocks |= map.probe(x, y);
            x += velocityX;
            y += velocityY;
        }
        
        return blocks;
    }
	
	/**
	 * A weapon is usable when its ammo is non-zero, or when it is a remote charge and a charge is
	 * placed. Wrap allows one pass past the end; after that, running out again fails. For example,
	 * with 4 types, ammo {3, 0, 0, 0} and the current weapon 2, forward with wrap checks 3 and
	 * then selects 0.
	 */
	public boolean findNextWeapon(final boolean forward, boolean wrap) {
		
        int weaponIndex = this.weaponIndex;
        if (forward) {
            do {
                ++weaponIndex;
                // Without wrap, running past the last type fails, leaving weaponIndex unchanged.
                if (weaponIndex >= Soldier.shotDelayTable.length && !wrap) {
                    return false;
                }
                if (weaponIndex == Soldier.shotDelayTable.length) {
                    weaponIndex = 0;
                    wrap = false;
                }
            } while (this.ammo[weaponIndex] == 0 && (Soldier.weaponKindTable[weaponIndex] != 1 || !this.hasPlacedCharge()));
            this.setWeaponIndex(weaponIndex);
            return true;
        }
        
        // Going backward, wrap jumps from -1 to the last slot once; ammo.length equals the weapon
        // count, because the constructor sizes it from shotDelayTable.
        while (--weaponIndex >= 0 || wrap) {
        	if (weaponIndex == -1) {
                weaponIndex = this.ammo.length - 1;
                wrap = false;
            }
            if (this.ammo[weaponIndex] != 0 || (Soldier.weaponKindTable[weaponIndex] == 1 && this.hasPlacedCharge())) {
                this.setWeaponIndex(weaponIndex);
                return true;
            }
        }
        return false;
    }
	
	public void setWeaponIndex(int index) {
		
         // Restarting lastShotTick means a freshly chosen weapon waits its full reload delay
         // before tryFire accepts a shot.
         this.weaponIndex = (short)index;
         this.lastShotTick = GameEngine.nowMillis;
         
         if (Soldier.weaponKindTable[index] == 1) {
        	 // A remote charge drops the target, since it acts on the cursor rather than a unit.
        	 this.targetUnit = null;
         }
    }	
	
	public final void drawHealthBar(final int offsetX, final int offsetY) {
		
        if (!this.active || !this.running || this.unitType == 10) {
            return;
        }
        
        final int x = offsetX + this.posX;
        // Bars of type 10 and above sit 10 pixels above the sprite's top extent, others 6, and are
        // 20 or 12 pixels wide.
        final int y = offsetY + this.posY - this.getTopExtent() - ((this.unitType >= 10) ? 10 : 6);
        final int width;
        // Integer scaling: width 12 with 50 of 100 health fills 6 pixels.
        final int filled = ((width = (this.unitType >= 10) ? 20 : 12) * this.health / this.maxHealth);
        final int left = x - (width >> 1);
        
        GMIDlet.graphics.setColor(0);
        // The black backing is one pixel larger on each side of the 2-pixel bar.
        GMIDlet.graphics.fillRect(left - 1, y - 1, width + 2, 4);
        
        // Picks one color for the controlled player, another for other player-side units and a
        // third for all other units.
        GMIDlet.graphics.setColor(this.isPlayer ? ((this == GameEngine.player) ? 13762537 : 65280) : 16711680);
        GMIDlet.graphics.fillRect(left, y, filled, 2);			
	}
}
