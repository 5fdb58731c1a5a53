/**
 * Represents the units on the board.
 */
public class Unit
{

    public void setup(int r, int c, int ut, int dir, byte plrId, byte sk)
    {
        tileX = r;
        tileY = c;
        kind = sk;
        owner = plrId;
        setDirection(dir);
        pixelX = board.tileToPixelX(r);
        pixelY = board.tileToPixelY(c);
        changed = false;
        // Runs last because it reads owner, and it resets hp, cooldown and motion state.
        setType(ut);
    }

    public void setType(int ut)
    {
        type = ut;
        speed = 6;
        // Owner 2 takes the neutral player's modifiers; other owners index players.
        Player2 pl = board.neutralPlayer; // neutralni
        if(owner != 2)
            pl = board.players[owner];
        spriteIndex = Unit.SPRITE_TABLE[type];
        spriteFrame = FRAME_TABLE[spriteIndex][0];
        terrain = TERRAIN_CLASS[type];
        // Scaled stats apply the modifier as a percentage: base 60 with modifier 20 gives 60 * 120
        // / 100 = 72. moveCost and visionRange add it instead.
        reloadTime = (UNIT_STATS[1][type] * (100 + pl.modifiers[1][terrain])) / 100;
        moveCost = (byte)(UNIT_STATS[2][type] + pl.modifiers[2][terrain]);
        attack = (UNIT_STATS[3][type] * (100 + pl.modifiers[3][terrain])) / 100;
        visionRange = UNIT_STATS[4][type] + pl.modifiers[4][terrain];
        damages = new byte[3];
        damages[0] = (byte)((UNIT_STATS[5][type] * (100 + pl.modifiers[5][terrain])) / 100);
        damages[1] = (byte)((UNIT_STATS[6][type] * (100 + pl.modifiers[6][terrain])) / 100);
        damages[2] = (byte)((UNIT_STATS[7][type] * (100 + pl.modifiers[7][terrain])) / 100);
        carry = (UNIT_STATS[8][type] * (100 + pl.modifiers[8][terrain])) / 100;
        maxHp = (UNIT_STATS[0][type] * (100 + pl.modifiers[0][terrain])) / 100;
        hp = maxHp;
        attackReady = RELOAD_TABLE[type];
        dead = false;
        dragging = false;
        turning = false;
        // Needs reloadTime set first; the unit starts with a full cooldown, ready to act.
        resetCooldown();
    }

    public void turnTo(int theta)
    {
        int ds = theta - direction;
        if(ds != 0)
        {
            turnTimer = 1;
            turnStep = GameCanvas.sign(ds);
            // A difference of 4 or more turns the other way round the 8-direction ring, e.g. 1 to
            // 7 steps -1 and passes through 0.
            if(Math.abs(ds) >= 4)
                turnStep = -turnStep;
            turnTarget = theta;
            turning = true;
            changed = false;
        }
    }

    public void updateTurn()
    {
        // The timer is decremented before the test, so the unit turns one step every second call.
        if(turning && --turnTimer < 0)
        {
            setDirection(direction + turnStep);
            turnTimer = 1;
            if(direction == turnTarget)
                turning = false;
        }
    }

    public void startDrag(int x, int y)
    {
        dragDx = GameCanvas.sign(x - pixelX);
        dragDy = GameCanvas.sign(y - pixelY);
        if(dragDx != 0 || dragDy != 0)
        {
            targetX = x;
            targetY = y;
            dragging = true;
            changed = false;
        }
    }

    public void updateDrag()
    {
        if(dragging)
        {
            int oldDx = GameCanvas.sign(targetX - pixelX);
            int oldDy = GameCanvas.sign(targetY - pixelY);
            pixelX += dragDx * speed;
            pixelY += dragDy * speed;
            int newDx = GameCanvas.sign(targetX - pixelX);
            int newDy = GameCanvas.sign(targetY - pixelY);
            // A sign change on either axis means the target was reached or passed; the unit snaps
            // to the exact target, e.g. speed 6 and 10 pixels away stops at 10, not 12.
            if(newDx != oldDx || newDy != oldDy)
            {
                placeAt(targetX, targetY);
                dragging = false;
            }
        }
    }

    public void placeAt(int r, int c)
    {
        pixelX = r;
        pixelY = c;
        tileX = board.pixelToTileX(pixelX);
        tileY = board.pixelToTileY(pixelY);
    }

    public void setDirection(int dir)
    {
        direction = dir;
        // Wraps by one step only, so callers pass -1..8; 9 would become 0, not 1.
        if(direction >= 8) direction = 0;
        if(direction < 0) direction = 7;
        lastDirection = direction;
    }

    public void faceTowards(int r, int c){setDirection(computeDirection(r, c));}

    public int directionTo(Unit ub){return computeDirection(ub.tileX, ub.tileY);}

    public int computeDirection(int r, int c)
    {
        int dir = 0;
        int dx = r - tileX;
        int dy = c - tileY;
        // ratio dx / dy scaled by 10 picks one of the eight directions
        if(dy != 0)
            dir = (10 * dx) / dy;
        else
            dir = 100 * dx;
        // Example: dx 1, dy -1 gives -10, bucket 1, and DIRECTIONS[1] is {1,-1}. With dy 0, 100 *
        // dx lands in an outer bucket.
        if(dir < -23)
            dir = 0;
        else if(dir < -4)
            dir = 1;
        else if(dir < 4)
            dir = 2;
        else if(dir < 23)
            dir = 3;
        else
            dir = 4;
        // dy of 0 counts as the lower half; the same tile (dx 0, dy 0) yields 6.
        if(dy >= 0)
            dir = dir + 4;
        // dx 1, dy 0 gives bucket 4 plus 4 = 8, which wraps to 0, the {1,0} direction.
        if(dir > 7) dir = 0;
        return dir;
    }

    public boolean inRangeOf(Unit ub)
    {
        // Terrain class 3 is never in range; squared distances avoid a square root.
        if(terrain == 3)
            return false;
        else
            return distanceSquared(ub.tileX, ub.tileY) <= visionRange * visionRange;
    }

    public int damageTo(Unit ub)
    {
        int distance = distanceSquared(ub.tileX, ub.tileY);
        // Both terms are scaled by 100 and divided back at the end. reloadTime must differ from
        // attackReady and visionRange squared must not be 1, or the division throws. At full
        // cooldown, distance 1 and full hp this is 100 * (attack - facing modifier).
        int dmg = (70 + (30 * (cooldown - attackReady)) / (reloadTime - attackReady)) * (100 - (30 * (distance - 1)) / (visionRange * visionRange - 1)) * attack / 100
        - (50 + (50 * hp) / maxHp) * ub.facingModifier(this);
        if(terrain == 0)
        {
            if(distance <= 2) dmg *= 4;
            if(ub.terrain == 2) dmg *= 2;
        }
        if(terrain == 2)
        {
            if(4 * distance <= (visionRange * visionRange)) dmg /= 2;
            if(ub.terrain == 0) dmg /= 4;
        }
        if(dmg < 0) dmg = 0;
        return dmg / 100;
    }

    public void takeDamage(Unit ub, int hp)
    {
        // Damages ub, but changed and cooldown belong to this unit, the attacker.
        ub.hp -= hp;
        changed = true;
        if(ub.hp <= 0)
            ub.kill();
        cooldown = 0;
    }

    public int facingModifier(Unit ub)
    {
        int fd = directionTo(ub);
        byte facX = DIRECTIONS[fd][0];
        byte facY = DIRECTIONS[fd][1];
        byte dirX = DIRECTIONS[direction][0];
        byte dirY = DIRECTIONS[direction][1];
        int t = facX * dirX + facY * dirY;
        // ct is 32 times the squared cosine between this unit's facing and the direction to ub; 16
        // or less counts as the side, e.g. axis against diagonal gives t 1 and ct 16.
        int ct = (t * t << 5) / (facX * facX + facY * facY) / (dirX * dirX + dirY * dirY);
        // Otherwise a negative t, facing away from ub, gives damages[2]; a positive t gives
        // damages[0].
        if(ct <= 16)
            return damages[1];
        else if(t < 0)
            return damages[2];
        else
            return damages[0];
    }

    public int distanceSquared(int r, int c){return ((tileX - r) * (tileX - r) + (tileY - c) * (tileY - c));}

    public boolean canAttack(Unit ub)
    {
        if(!inRangeOf(ub) || cooldown < attackReady)
            return false;
        else
            return true;
    }

    public boolean isAirborne()
    {
        if(terrain == 3 || (terrain == 0 && board.players[owner].upgrades[1] != 0))
            return true;
        return false;
    }

    public boolean canMoveTo(int r, int c)
    {
        // Only airborne units move, one orthogonal step at a time, since distanceSquared 1
        // excludes diagonals. Terrain values 1000 and 100 block the move.
        if(!isAirborne()) return false;
        if(cooldown < attackReady) return false;
        if(distanceSquared(r, c) != 1) return false;
        int t = board.terrainAt(r, c);
        if(t == 1000 || t == 100)
            return false;
        else
            return true;
    }

    public boolean canMoveAnywhere()
    {
        if(canMoveTo(tileX - 1, tileY))
            return true;
        if(canMoveTo(tileX + 1, tileY))
            return true;
        if(canMoveTo(tileX, tileY - 1))
            return true;
        if(canMoveTo(tileX, tileY + 1))
            return true;
        return false;
    }

    public void moveTo(int r, int c)
    {
        cooldown = 0;
        board.moveUnitTo(r, c);
    }

    public boolean canFlyTo(int r, int c)
    {
        if(terrain != 3) return false;
        if(distanceSquared(r, c) != 1) return false;
        // Needs the full reloadTime, not just attackReady as attacks and moves do.
        if(!(cooldown >= reloadTime)) return false;
        int t = board.tileStatus(r, c, true);
        if(t == 5)
            return true;
        else
            return false;
    }

    public boolean hasFlyTarget()
    {
        if(canFlyTo(tileX - 1, tileY))
            return true;
        if(canFlyTo(tileX + 1, tileY))
            return true;
        if(canFlyTo(tileX, tileY - 1))
            return true;
        if(canFlyTo(tileX, tileY + 1))
            return true;
        return false;
    }

    public boolean canAttackTile(int r, int c)
    {
        if(cooldown < attackReady) return false;
        if(distanceSquared(r, c) != 1) return false;
        Player2 pl = board.players[owner];
        if(pl.isHitAt(r, c))
            return true;
        pl = pl.getOpponent();
        if(pl.hasMarkAt(r, c, owner))
            return true;
        return false;
    }

    public boolean hasAttackTarget()
    {
        if(canAttackTile(tileX - 1, tileY))
            return true;
        if(canAttackTile(tileX + 1, tileY))
            return true;
        if(canAttackTile(tileX, tileY - 1))
            return true;
        if(canAttackTile(tileX, tileY + 1))
            return true;
        return false;
    }

    public boolean canCaptureTile(int r, int c)
    {
        if(terrain != 3) return false;
        if(cooldown < attackReady) return false;
        if(distanceSquared(r, c) != 1) return false;
        Unit ub = board.unitAt(r, c);
        if(ub == null) return false;
        // Only a damaged unit of the same owner qualifies.
        if(ub.hp == ub.maxHp) return false;
        if(ub.owner != owner) return false;
        return true;
    }

    public boolean hasCaptureTarget()
    {
        if(canCaptureTile(tileX + 1, tileY))
            return true;
        if(canCaptureTile(tileX - 1, tileY))
            return true;
        if(canCaptureTile(tileX, tileY + 1))
            return true;
        if(canCaptureTile(tileX, tileY - 1))
            return true;
        return false;
    }

    public int restoreHp(Unit ub, int amount)
    {
        ub.hp += amount;
        cooldown = 0;
        if(ub.hp > ub.maxHp)
        {
            // Returns what was actually restored: hp 50 of 60 plus 20 caps at 60 and returns 10.
            // The cooldown resets even when nothing is restored.
            amount -= ub.hp - ub.maxHp;
            ub.hp = ub.maxHp;
        }
        return amount;
    }

    public void resetCooldown()
    {
        if(!dead) cooldown = reloadTime;
        alive = true;
    }

    public void kill()
    {
        hp = 0;
        dead = true;
        alive = false;
        changed = false;
    }

    /**
     * Read once at construction, so a unit created before GameCanvas.instance is assigned keeps
     * null.
     */
    public GameCanvas board = GameCanvas.instance;
    public byte owner; // 2 = neutral
    public byte kind;
    public int type;
    public int terrain;
    public int tileX, tileY;
    public int pixelX, pixelY;
    public int direction; // index into DIRECTIONS
    public int lastDirection;
    public int cooldown;
    public int reloadTime;
    public int attackReady;
    public byte moveCost;
    public int attack;
    public int visionRange;
    public byte[] damages; // damage reduction against hits from the front, side and back
    public int carry;
    public int maxHp;
    public int hp;
    public int turnTimer;
    public int turnStep, turnTarget;
    public int targetX, targetY;
    public int speed; // pixels per tick in drag
    public int dragDx, dragDy;
    public int spriteIndex;
    public int spriteFrame;
    public boolean changed;
    public boolean dead;
    public boolean alive;
    public boolean dragging;
    public boolean turning;

    /**
     * Per-type tables hold 22 entries, indexed by type.
     */
    public static final byte[] TERRAIN_CLASS =
    {
        0,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        2, 2, 2, 2,
        3, 3, 3,
    };

    /** Sprite frame ranges: { first frame, frame count }. */
    public static final short[][] FRAME_TABLE =
    {
        { 135, 8 },
        { 143, 8 },
        { 151, 8 },
        { 159, 8 },
        { 167, 8 },
        { 175, 8 },
        { 183, 8 },
        { 191, 8 },
        { 199, 29 },
        { 228, 8 },
        { 236, 8 },
        { 244, 8 },
    };

    public static final byte[] SPRITE_TABLE =
    {
        8, 2, 6, 6, 6, 10, 10, 3, 2, 0, 5,
        5, 5, 9, 9, 4, 1, 1, 1, 7, 11, 7,
    };

    public static final byte[] BUILD_COST =
    {
        15, 20, 23, 30, 36, 35, 47, 26, 32, 36, 42,
        47, 58, 36, 60, 70, 67, 50, 55, 0, 0, 0,
    };

    public static final byte[] MOVE_COSTS =
    {
        5, 3, 3, 3, 4, 3, 4, 3, 4, 4, 4,
        4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3,
    };

    public static final byte[] CHARGE_STEPS =
    {
        13, 17, 21, 25,
    };

    public static final byte[] ROUTE_IDS =
    {
        9, 1, 10, 3, 11, 5, 12, 7,
    };

    /**
     * Unit vectors for directions 0..7; computeDirection's buckets and facingModifier depend on
     * this order.
     */
    public static final byte[][] DIRECTIONS =
    {
        { 1,0 }, { 1,-1 }, { 0,-1 }, { -1,-1 },
        { -1,0 }, { -1,1 }, { 0,1 }, { 1,1 },
    };

    public static final byte[] SCORE_TABLE =
    {
        80, 9, 8, 8, 8, 7, 7, 9, 7, 7, 5,
        4, 3, 5, 5, 6, 6, 7, 6, -5, -5, -5,
    };

    public static final byte[] HP_TABLE =
    {
        30, 48, 60, 60, 60, 82, 82, 60, 96, 57, 69,
        57, 52, 55, 55, 35, 35, 35, 35, 105, 90, 90,
    };

    public static final byte[] ATTACK_TABLE =
    {
        15, 20, 20, 25, 30, 30, 40, 20, 30, 40, 45,
        50, 60, 45, 60, 20, 20, 20, 20, 20, 20, 20,
    };

    public static final byte[] SIZE_TABLE =
    {
        3, 3, 3, 3, 4, 3, 4, 3, 4, 4, 4,
        4, 4, 4, 4, 6, 6, 5, 6, 1, 1, 1,
    };

    public static final byte[] RELOAD_TABLE =
    {
        10, 18, 18, 18, 18, 18, 20, 18, 18, 18, 20,
        25, 25, 20, 25, 20, 20, 20, 20, 30, 20, 20,
    };

    public static final byte[] DEFENSE_BASE =
    {
        0, 5, 7, 10, 7, 14, 18, 8, 12, 16, 16,
        21, 28, 19, 26, 3, 3, 3, 3, 3, 3, 3,
    };

    public static final byte[] LEVEL_BASE =
    {
        0, 3, 6, 5, 3, 9, 15, 7, 7, 8, 8,
        12, 13, 14, 17, 3, 3, 3, 3, 1, 1, 1,
    };

    public static final byte[] SPEED_TABLE =
    {
        0, 2, 5, 8, 4, 10, 15, 6, 7, 8, 10,
        16, 14, 18, 18, 3, 3, 3, 3, 1, 1, 1,
    };

    public static final byte[][] BONUS_TABLES =
    {
        DEFENSE_BASE, LEVEL_BASE, SPEED_TABLE,
    };

    /**
     * setType reads these rows by index 0..8, so reordering changes which stat each row feeds.
     */
    public static final byte[][] UNIT_STATS =
    {
        ATTACK_TABLE, HP_TABLE, MOVE_COSTS, BUILD_COST, SIZE_TABLE,
        DEFENSE_BASE, LEVEL_BASE, SPEED_TABLE, SCORE_TABLE,
    };

} // end of class Unit
