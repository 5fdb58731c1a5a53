/**
 * Represents the units on the board.
 */
public class Unit
{

    /**
     * Places the unit on a tile with its ids and facing, then derives its pixel position from the
     * tile through the board, so pixel and tile coordinates start out consistent.
     */
    public void setup(int x, int y, int unitType, int dir, byte plrId, byte unitId)
    {
        tileX = x;
        tileY = y;
        id = unitId;
        owner = plrId;
        setDirection(dir);
        pixelX = board.tileToPixelX(x);
        pixelY = board.tileToPixelY(y);
        attacking = false;
        // Runs last because it reads owner, and it resets hp, action points and motion state.
        setType(unitType);
    }

    /**
     * Builds a unit's stats from the UNIT_STATS rows: the row picks the stat, the column picks the
     * type. Each stat is then combined with the owning player's modifier for the type's class.
     */
    public void setType(int unitType)
    {
        type = unitType;
        speed = 6;
        // An owner of 2 takes its modifiers from neutralPlayer; any other owner indexes players
        // directly.
        Player2 player = board.neutralPlayer; // neutralni
        if(owner != 2)
            player = board.players[owner];
        // The type picks a FRAME_TABLE row, and the sprite starts on that row's first frame.
        spriteIndex = Unit.SPRITE_TABLE[type];
        spriteFrame = FRAME_TABLE[spriteIndex][0];
        unitClass = UNIT_CLASSES[type];
        // Scaled stats apply the modifier as a percentage: base 60 with modifier 20 gives 60 * 120
        // / 100 = 72. sightRadius and range add it instead.
        maxActionPoints = (UNIT_STATS[1][type] * (100 + player.modifiers[1][unitClass])) / 100;
        sightRadius = (byte)(UNIT_STATS[2][type] + player.modifiers[2][unitClass]);
        attack = (UNIT_STATS[3][type] * (100 + player.modifiers[3][unitClass])) / 100;
        range = UNIT_STATS[4][type] + player.modifiers[4][unitClass];
        // A new three-element array is made on each call, so defenses of a previous type are not
        // kept. Index 0 is front, 1 is side and 2 is rear, matching UNIT_STATS rows 5 to 7.
        defenses = new byte[3];
        defenses[0] = (byte)((UNIT_STATS[5][type] * (100 + player.modifiers[5][unitClass])) / 100);
        defenses[1] = (byte)((UNIT_STATS[6][type] * (100 + player.modifiers[6][unitClass])) / 100);
        defenses[2] = (byte)((UNIT_STATS[7][type] * (100 + player.modifiers[7][unitClass])) / 100);
        mobility = (UNIT_STATS[8][type] * (100 + player.modifiers[8][unitClass])) / 100;
        maxHp = (UNIT_STATS[0][type] * (100 + player.modifiers[0][unitClass])) / 100;
        // hp is set to the new maxHp, so changing type also restores full health.
        hp = maxHp;
        readyThreshold = READY_THRESHOLDS[type];
        dead = false;
        // Clears drag and turn motion, so a type change stops any animation in progress.
        dragging = false;
        turning = false;
        // Needs maxActionPoints set first; the unit starts with full action points, ready to act.
        refillActionPoints();
    }

    /**
     * Starts a turn toward theta, one direction per step, taking the shorter way round the eight
     * directions. Example: from 1 to 6, delta is 5, so turnStep becomes -1 and the unit passes 0,
     * 7 and 6. A delta of exactly 4 also reverses. Turning ends only when direction equals theta,
     * and setDirection keeps direction within 0..7.
     */
    public void turnTo(int theta)
    {
        int delta = theta - direction;
        if(delta != 0)
        {
            turnTimer = 1;
            turnStep = GameCanvas.sign(delta);
            if(Math.abs(delta) >= 4)
                turnStep = -turnStep;
            turnTarget = theta;
            turning = true;
            attacking = false;
        }
    }

    /**
     * turnTimer starts at 1, so the decrement reaches -1 only on the second call. The unit
     * therefore rotates one direction every other update.
     */
    public void updateTurn()
    {
        if(turning && --turnTimer < 0)
        {
            setDirection(direction + turnStep);
            turnTimer = 1;
            if(direction == turnTarget)
                turning = false;
        }
    }

    /**
     * dragDx and dragDy are the per-axis signs toward the pixel target, each -1, 0 or 1, so motion
     * follows one of eight lines. A target equal to the current pixel position starts nothing.
     */
    public void startDrag(int x, int y)
    {
        dragDx = GameCanvas.sign(x - pixelX);
        dragDy = GameCanvas.sign(y - pixelY);
        if(dragDx != 0 || dragDy != 0)
        {
            targetX = x;
            targetY = y;
            dragging = true;
            attacking = false;
        }
    }

    /**
     * Moves speed pixels along each moving axis per call and stops when a sign toward the target
     * changes. Example: pixelX 0, target 10, speed 6 goes to 6 with the sign still 1, then to 12
     * where the sign flips, and snaps to 10. Either axis flipping ends the drag, and placeAt then
     * sets both axes to the target.
     */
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
            if(newDx != oldDx || newDy != oldDy)
            {
                placeAt(targetX, targetY);
                dragging = false;
            }
        }
    }

    /**
     * Tile coordinates are recomputed from the pixel position through the board, keeping both in
     * step.
     */
    public void placeAt(int x, int y)
    {
        pixelX = x;
        pixelY = y;
        tileX = board.pixelToTileX(pixelX);
        tileY = board.pixelToTileY(pixelY);
    }

    /**
     * Wrapping covers the single steps updateTurn makes: any value of 8 or more becomes 0, and any
     * negative value becomes 7.
     */
    public void setDirection(int dir)
    {
        direction = dir;
        if(direction >= 8) direction = 0;
        if(direction < 0) direction = 7;
        lastDirection = direction;
    }

    public void faceTowards(int x, int y){setDirection(computeDirection(x, y));}

    public int directionTo(Unit other){return computeDirection(other.tileX, other.tileY);}

    public int computeDirection(int x, int y)
    {
        int dir = 0;
        int dx = x - tileX;
        int dy = y - tileY;
        // ratio dx / dy scaled by 10 picks one of the eight directions
        if(dy != 0)
            dir = (10 * dx) / dy;
        else
            dir = 100 * dx;
        // The bands split the scaled ratio into five sectors on one half-plane. For dy 0 the value
        // 100*dx lands in an outer band, or in the middle band when dx is also 0.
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
        // Moves results to the lower half of DIRECTIONS when the target lies at or below the unit.
        // Example: one tile right (dx 1, dy 0) gives 100, band 4, plus 4 is 8, wrapped to 0, which
        // is {1,0}. One tile up (dx 0, dy -1) gives band 2, which is {0,-1}.
        if(dy >= 0)
            dir = dir + 4;
        if(dir > 7) dir = 0;
        return dir;
    }

    /**
     * Range is a Euclidean radius in tiles. With range 3 the offset (2,2) gives 8 and is in range,
     * while (3,1) gives 10 and is not.
     */
    public boolean inRangeOf(Unit other)
    {
        // Class 3 is never in range; squared distances avoid a square root.
        if(unitClass == 3)
            return false;
        else
            return distanceSquared(other.tileX, other.tileY) <= range * range;
    }

    public int damageTo(Unit target)
    {
        // Example: attack 20, full action points, distance 1 and full hp against a facing modifier
        // of 5. The first term is 100 * 100 * 20 / 100 = 2000 and the second is 100 * 5 = 500, so
        // damageTo returns 1500 / 100 = 15.
        int distance = distanceSquared(target.tileX, target.tileY);
        // Both terms are scaled by 100 and divided back at the end. maxActionPoints must differ from
        // readyThreshold and range squared must not be 1, or the division throws. At full
        // action points, distance 1 and full hp this is 100 * (attack - facing modifier).
        int dmg = (70 + (30 * (actionPoints - readyThreshold)) / (maxActionPoints - readyThreshold)) * (100 - (30 * (distance - 1)) / (range * range - 1)) * attack / 100
        - (50 + (50 * hp) / maxHp) * target.facingModifier(this);
        // Class 0 quadruples damage at distanceSquared up to 2, which covers adjacent tiles
        // including diagonals. It doubles the damage again against class 2.
        if(unitClass == 0)
        {
            if(distance <= 2) dmg *= 4;
            if(target.unitClass == 2) dmg *= 2;
        }
        // Class 2 halves damage when the target is within half its range (4 * distance <= range
        // squared, e.g. range 6 allows distance up to 9). It quarters the damage against class 0.
        if(unitClass == 2)
        {
            if(4 * distance <= (range * range)) dmg /= 2;
            if(target.unitClass == 0) dmg /= 4;
        }
        // Negative results are clamped to 0 before the 100 scale is removed, so dealDamage never
        // receives a negative amount that would raise hp.
        if(dmg < 0) dmg = 0;
        return dmg / 100;
    }

    /**
     * Any hit, even one of 0, uses up all of the attacker's action points. A target whose hp drops
     * to 0 or below is killed, which sets its hp back to 0.
     */
    public void dealDamage(Unit target, int amount)
    {
        // Damages target, but attacking and actionPoints belong to this unit, the attacker.
        target.hp -= amount;
        attacking = true;
        if(target.hp <= 0)
            target.kill();
        actionPoints = 0;
    }

    public int facingModifier(Unit attacker)
    {
        int attackerDirection = directionTo(attacker);
        byte towardX = DIRECTIONS[attackerDirection][0];
        byte towardY = DIRECTIONS[attackerDirection][1];
        byte dirX = DIRECTIONS[direction][0];
        byte dirY = DIRECTIONS[direction][1];
        // Example: facing 0 {1,0} with the attacker directly to the right gives dot 1 and
        // cosineSquared 32, so front defense applies. With the attacker to the left, dot is -1, so
        // rear defense applies.
        int dot = towardX * dirX + towardY * dirY;
        // cosineSquared is 32 times the squared cosine between this unit's facing and the direction
        // to attacker; 16 or less counts as the side, e.g. axis against diagonal gives dot 1 and
        // cosineSquared 16.
        int cosineSquared = (dot * dot << 5) / (towardX * towardX + towardY * towardY) / (dirX * dirX + dirY * dirY);
        // Otherwise a negative dot, facing away from attacker, gives defenses[2]; a positive dot
        // gives defenses[0].
        if(cosineSquared <= 16)
            return defenses[1];
        else if(dot < 0)
            return defenses[2];
        else
            return defenses[0];
    }

    public int distanceSquared(int x, int y){return ((tileX - x) * (tileX - x) + (tileY - y) * (tileY - y));}

    /**
     * Range and action points must both hold, and action points exactly at readyThreshold are
     * enough.
     */
    public boolean canAttack(Unit target)
    {
        if(!inRangeOf(target) || actionPoints < readyThreshold)
            return false;
        else
            return true;
    }

    /**
     * Class 3 can always handle mines; class 0 can only once its owner's upgrades[1] is non-zero.
     */
    public boolean canHandleMines()
    {
        if(unitClass == 3 || (unitClass == 0 && board.players[owner].upgrades[1] != 0))
            return true;
        return false;
    }

    public boolean canClearMineAt(int x, int y)
    {
        // Only units that can handle mines clear them, on an orthogonal neighbour only, since
        // distanceSquared 1 excludes diagonals. Terrain values 1000 and 100 block the clearing.
        if(!canHandleMines()) return false;
        if(actionPoints < readyThreshold) return false;
        if(distanceSquared(x, y) != 1) return false;
        int cost = board.terrainAt(x, y);
        if(cost == 1000 || cost == 100)
            return false;
        else
            return true;
    }

    /**
     * Checks the four orthogonal neighbours in turn (left, right, up, down) and stops at the first
     * that qualifies. canLayMineNearby and hasAttackTarget follow the same pattern.
     */
    public boolean canClearMineNearby()
    {
        if(canClearMineAt(tileX - 1, tileY))
            return true;
        if(canClearMineAt(tileX + 1, tileY))
            return true;
        if(canClearMineAt(tileX, tileY - 1))
            return true;
        if(canClearMineAt(tileX, tileY + 1))
            return true;
        return false;
    }

    /**
     * Action points are zeroed before the board moves the unit. The board receives only the
     * destination.
     */
    public void moveTo(int x, int y)
    {
        actionPoints = 0;
        board.moveUnitTo(x, y);
    }

    public boolean canLayMineAt(int x, int y)
    {
        if(unitClass != 3) return false;
        if(distanceSquared(x, y) != 1) return false;
        // Needs full action points (maxActionPoints), not just readyThreshold as the other actions do.
        if(!(actionPoints >= maxActionPoints)) return false;
        // Only a tileStatus result of 5 allows a mine.
        if(board.tileStatus(x, y, true) == 5)
            return true;
        else
            return false;
    }

    public boolean canLayMineNearby()
    {
        if(canLayMineAt(tileX - 1, tileY))
            return true;
        if(canLayMineAt(tileX + 1, tileY))
            return true;
        if(canLayMineAt(tileX, tileY - 1))
            return true;
        if(canLayMineAt(tileX, tileY + 1))
            return true;
        return false;
    }

    /**
     * Orthogonal neighbours only. The tile qualifies if this unit's player has its own mark there,
     * or if the opponent reports a mark there for this owner.
     */
    public boolean canAttackTile(int x, int y)
    {
        if(actionPoints < readyThreshold) return false;
        if(distanceSquared(x, y) != 1) return false;
        Player2 player = board.players[owner];
        if(player.hasOwnMarkAt(x, y))
            return true;
        player = player.getOpponent();
        if(player.hasMarkAt(x, y, owner))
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

    /**
     * Healing needs a unit of the same owner on an orthogonal neighbour. An empty tile or a unit
     * already at full hp is rejected.
     */
    public boolean canHealTile(int x, int y)
    {
        if(unitClass != 3) return false;
        if(actionPoints < readyThreshold) return false;
        if(distanceSquared(x, y) != 1) return false;
        Unit target = board.unitAt(x, y);
        if(target == null) return false;
        if(target.hp == target.maxHp) return false;
        if(target.owner != owner) return false;
        return true;
    }

    /**
     * Checks the neighbours in a different order from the other scans: right, left, down, up.
     */
    public boolean hasHealTarget()
    {
        if(canHealTile(tileX + 1, tileY))
            return true;
        if(canHealTile(tileX - 1, tileY))
            return true;
        if(canHealTile(tileX, tileY + 1))
            return true;
        if(canHealTile(tileX, tileY - 1))
            return true;
        return false;
    }

    public int restoreHp(Unit target, int amount)
    {
        target.hp += amount;
        actionPoints = 0;
        if(target.hp > target.maxHp)
        {
            // Returns what was actually restored: hp 50 of 60 plus 20 caps at 60 and returns 10.
            // The action points reset even when nothing is restored.
            amount -= target.hp - target.maxHp;
            target.hp = target.maxHp;
        }
        return amount;
    }

    /**
     * A dead unit keeps its current action points but is still flagged ready.
     */
    public void refillActionPoints()
    {
        if(!dead) actionPoints = maxActionPoints;
        ready = true;
    }

    /**
     * Action points are left unchanged. Afterwards refillActionPoints no longer restores them.
     */
    public void kill()
    {
        hp = 0;
        dead = true;
        ready = false;
        attacking = false;
    }

    /**
     * Every unit shares the board held in GameCanvas.instance when the unit is created.
     */
    public GameCanvas board = GameCanvas.instance;
    public byte owner; // 2 = neutral
    public byte id;
    /**
     * Indexes every per-type table below, each of which has 22 entries.
     */
    public int type;
    public int unitClass;
    public int tileX, tileY;
    public int pixelX, pixelY;
    public int direction; // index into DIRECTIONS
    public int lastDirection;
    public int actionPoints;
    public int maxActionPoints;
    public int readyThreshold;
    public byte sightRadius;
    public int attack;
    public int range;
    public byte[] defenses; // damage reduction against hits from the front, side and back
    public int mobility;
    public int maxHp;
    public int hp;
    public int turnTimer;
    public int turnStep, turnTarget;
    public int targetX, targetY;
    public int speed; // pixels per tick in drag
    public int dragDx, dragDy;
    public int spriteIndex;
    public int spriteFrame;
    public boolean attacking;
    public boolean dead;
    public boolean ready;
    public boolean dragging;
    public boolean turning;

    /**
     * Class of each type; the class selects player modifiers and the class rules in damageTo and
     * the action checks. Type 0 alone is class 0, followed by 14 types of class 1, 4 of class 2
     * and 3 of class 3.
     */
    public static final byte[] UNIT_CLASSES =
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

    /**
     * Per type, a row index into FRAME_TABLE, in the range 0..11.
     */
    public static final byte[] SPRITE_TABLE =
    {
        8, 2, 6, 6, 6, 10, 10, 3, 2, 0, 5,
        5, 5, 9, 9, 4, 1, 1, 1, 7, 11, 7,
    };

    public static final byte[] ATTACK_POWER =
    {
        15, 20, 23, 30, 36, 35, 47, 26, 32, 36, 42,
        47, 58, 36, 60, 70, 67, 50, 55, 0, 0, 0,
    };

    public static final byte[] SIGHT_TABLE =
    {
        5, 3, 3, 3, 4, 3, 4, 3, 4, 4, 4,
        4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3,
    };

    public static final byte[] WALK_FRAMES =
    {
        13, 17, 21, 25,
    };

    public static final byte[] ATTACK_FRAMES =
    {
        9, 1, 10, 3, 11, 5, 12, 7,
    };

    /**
     * Unit step vectors for the eight directions, 45 degrees apart, with index 0 being +x and
     * index 2 being -y. computeDirection and facingModifier both rely on this order.
     */
    public static final byte[][] DIRECTIONS =
    {
        { 1,0 }, { 1,-1 }, { 0,-1 }, { -1,-1 },
        { -1,0 }, { -1,1 }, { 0,1 }, { 1,1 },
    };

    public static final byte[] MOBILITY_TABLE =
    {
        80, 9, 8, 8, 8, 7, 7, 9, 7, 7, 5,
        4, 3, 5, 5, 6, 6, 7, 6, -5, -5, -5,
    };

    public static final byte[] ACTION_POINT_TABLE =
    {
        30, 48, 60, 60, 60, 82, 82, 60, 96, 57, 69,
        57, 52, 55, 55, 35, 35, 35, 35, 105, 90, 90,
    };

    public static final byte[] MAX_HP_TABLE =
    {
        15, 20, 20, 25, 30, 30, 40, 20, 30, 40, 45,
        50, 60, 45, 60, 20, 20, 20, 20, 20, 20, 20,
    };

    public static final byte[] RANGE_TABLE =
    {
        3, 3, 3, 3, 4, 3, 4, 3, 4, 4, 4,
        4, 4, 4, 4, 6, 6, 5, 6, 1, 1, 1,
    };

    /**
     * Action points needed to act, per type. Each is below that type's base entry in
     * ACTION_POINT_TABLE, which keeps damageTo's divisor non-zero before modifiers.
     */
    public static final byte[] READY_THRESHOLDS =
    {
        10, 18, 18, 18, 18, 18, 20, 18, 18, 18, 20,
        25, 25, 20, 25, 20, 20, 20, 20, 30, 20, 20,
    };

    public static final byte[] FRONT_DEFENSE =
    {
        0, 5, 7, 10, 7, 14, 18, 8, 12, 16, 16,
        21, 28, 19, 26, 3, 3, 3, 3, 3, 3, 3,
    };

    public static final byte[] SIDE_DEFENSE =
    {
        0, 3, 6, 5, 3, 9, 15, 7, 7, 8, 8,
        12, 13, 14, 17, 3, 3, 3, 3, 1, 1, 1,
    };

    public static final byte[] REAR_DEFENSE =
    {
        0, 2, 5, 8, 4, 10, 15, 6, 7, 8, 10,
        16, 14, 18, 18, 3, 3, 3, 3, 1, 1, 1,
    };

    /**
     * Holds the same three rows as UNIT_STATS rows 5 to 7.
     */
    public static final byte[][] DEFENSE_TABLES =
    {
        FRONT_DEFENSE, SIDE_DEFENSE, REAR_DEFENSE,
    };

    /**
     * setType relies on this row order: 0 hp, 1 action points, 2 sight, 3 attack, 4 range, 5 to 7
     * front, side and rear defense, 8 mobility.
     */
    public static final byte[][] UNIT_STATS =
    {
        MAX_HP_TABLE, ACTION_POINT_TABLE, SIGHT_TABLE, ATTACK_POWER, RANGE_TABLE,
        FRONT_DEFENSE, SIDE_DEFENSE, REAR_DEFENSE, MOBILITY_TABLE,
    };

} // end of class Unit
