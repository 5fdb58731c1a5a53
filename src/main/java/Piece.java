/**
 * Represents one unit on the tile map: stats looked up by type from parallel tables and scaled by
 * its side's controller modifiers, plus tile and pixel position, facing and animation flags. place
 * stores position, side and id, then loadType fills the stats and calls resetState to refill
 * action points. Combat (inRange, canAttack, computeDamage, inflictDamage) and the mine, freeze
 * and heal checks compare action points with readyThreshold and query the shared GameCanvas world.
 * Turning and moving are animated: turnTo and startMove set a target and a flag, and updateTurn
 * and updateMove advance one step per call until it is reached.
 */
public final class Piece
{
    public static final byte[] directionFrames = {9, 1, 10, 3, 11, 5, 12, 7};
    public static final byte[] frameStarts = {13, 17, 21, 25};
    /**
     * This and the following per-type tables hold 22 entries each, indexed by typeId.
     */
    public static final byte[] firepowerValues = {
        15, 20, 23, 30, 36, 35, 47, 26, 32, 36, 42, 47, 58, 36, 60, 70, 67, 50, 55, 0, 0, 0
    };
    public static final byte[] sightRangeValues = {5, 3, 3, 3, 4, 3, 4, 3, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3};
    public static final byte[] maxActionPointValues = {30, 48, 60, 60, 60, 82, 82, 60, 96, 57, 69, 57, 52, 55, 55, 35, 35, 35, 35, 105, 90, 90};
    public static final byte[] maxHealthValues = {15, 20, 20, 25, 30, 30, 40, 20, 30, 40, 45, 50, 60, 45, 60, 20, 20, 20, 20, 20, 20, 20};
    public static final byte[] rangeValues = {3, 3, 3, 3, 4, 3, 4, 3, 4, 4, 4, 4, 4, 4, 4, 6, 6, 5, 6, 1, 1, 1};
    public static final byte[] readyThresholds = {10, 18, 18, 18, 18, 18, 20, 18, 18, 18, 20, 25, 25, 20, 25, 20, 20, 20, 20, 30, 20, 20};
    public static final byte[] frontModifiers = {0, 5, 7, 10, 7, 14, 18, 8, 12, 16, 16, 21, 28, 19, 26, 3, 3, 3, 3, 3, 3, 3};
    public static final byte[] sideModifiers = {0, 3, 6, 5, 3, 9, 15, 7, 7, 8, 8, 12, 13, 14, 17, 3, 3, 3, 3, 1, 1, 1};
    public static final byte[] rearModifiers = {0, 2, 5, 8, 4, 10, 15, 6, 7, 8, 10, 16, 14, 18, 18, 3, 3, 3, 3, 1, 1, 1};
    public static final byte[] mobilityValues = {80, 9, 8, 8, 8, 7, 7, 9, 7, 7, 5, 4, 3, 5, 5, 6, 6, 7, 6, -5, -5, -5};
    /**
     * Unit step (dx, dy) for each direction 0 to 7, starting at +x and turning through -y;
     * setFacing keeps direction inside this range.
     */
    public static final byte[][] directionOffsets = {{1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}, {0, 1}, {1, 1}};
    /**
     * Row order matters: loadType reads row 0 as health, 1 action points, 2 sight, 3 firepower, 4
     * range, 5 to 7 armor and 8 mobility.
     */
    public static final byte[][] unitStats =
    {
        maxHealthValues, maxActionPointValues, sightRangeValues, firepowerValues, rangeValues, frontModifiers, sideModifiers, rearModifiers, mobilityValues
    };
    /**
     * Category per type: category 3 never attacks, category 0 gets the close-range bonus, category 2 the
     * long-range rules.
     */
    public static final byte[] categoryByType =
    {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 
        1, 1, 1, 1, 1, 1, 2, 2, 2, 
        2, 3, 3, 3
    };
    public static final short[][] spriteFrameRanges =
    {
        {135, 8},
        {143, 8},
        {151, 8},
        {159, 8},
        {167, 8},
        {175, 8},
        {183, 8},
        {191, 8},
        {199, 29},
        {228, 8},
        {236, 8},
        {244, 8}
    };
    /**
     * Maps each type to a row of spriteFrameRanges; firstFrame takes column 0 of that row.
     */
    public static final byte[] spriteSetByType =
    {
        8, 2, 6, 6, 6, 10, 10, 3, 2, 0, 5, 5, 5, 9, 9, 4, 1, 1, 1, 7, 11, 7
    };
    /**
     * Read when the Piece is constructed, so GameCanvas.instance must already be set by then.
     */
    public GameCanvas world = GameCanvas.instance;
    /**
     * Countdown between facing steps while turning.
     */
    public int turnDelay;
    public int facing;
    public boolean dead;
    public byte side;
    public int category;
    public int tileX;
    public int tileY;
    public int typeId;
    public byte sightRange;
    /**
     * +1 or -1, added to direction on each step of updateTurn.
     */
    public int turnStep;
    public int direction;
    public int actionPoints;
    public int mobility;
    public int maxActionPoints;
    public int stepDx;
    public int stepDy;
    public int firepower;
    /**
     * Front, side and rear values after side scaling, in that order; angleModifier chooses one of
     * them.
     */
    public byte[] armor;
    public byte pieceId;
    public int pixelX;
    public int pixelY;
    public boolean active;
    public int maxHealth;
    public int readyThreshold;
    public int health;
    public boolean moving;
    public boolean turning;
    public boolean firing;
    public int turnTarget;
    public int spriteSet;
    public int firstFrame;
    public int moveSpeed;
    public int range;
    public int targetX,targetY;
    static
    {
        byte[][] armorTables = new byte[][]{frontModifiers, sideModifiers, rearModifiers};
    }
    // Picks the front, side or rear modifier from the angle between this piece's facing and the other piece.
    private int angleModifier(Piece other)
    {
        int unitDir = directionToUnit(other);
        byte ox1 = directionOffsets[unitDir][0];
        byte oy1 = directionOffsets[unitDir][1];
        byte ox2 = directionOffsets[direction][0];
        byte oy2 = directionOffsets[direction][1];
        int dotProduct = ox1 * ox2 + oy1 * oy2;
        // This is 32 times cos² of the angle between this piece's facing and the direction to
        // other. A result of 16 or less (45 to 135 degrees) picks the side value; otherwise a
        // negative dot product means rear and a positive one front. Facing (1,0) with other at
        // (1,-1) gives 32·1/2/1 = 16, so side; with other at (1,0) it gives 32, so front.
        int scaledCosineSquared = ((dotProduct * dotProduct) << 5) / (ox1 * ox1 + oy1 * oy1) / (ox2 * ox2 + oy2 * oy2);
        if (scaledCosineSquared <= 16)
        {
            return armor[1];
        } else if (dotProduct < 0)
        {
            return armor[2];
        } else
        {
            return armor[0];
        }
    }
    /**
     * Works in hundredths and divides by 100 at the end. Example: firepower 20, range 3, full
     * action points, distance squared 4: the penalty is 90/8 = 11 and the attack (70+30)·89·20/100
     * = 1780; at full health against front armor 5 that leaves 1780 − 100·5 = 1280, so 12.
     */
    public final int computeDamage(Piece other)
    {
        int distance = distanceSquared(other.tileX, other.tileY);
        // The attack term runs from 70 at readyThreshold action points to 100 at maxActionPoints,
        // so maxActionPoints must exceed readyThreshold.
        int maxAttackPoints = maxActionPoints - readyThreshold;
        int attackPoints = actionPoints - readyThreshold;
        int weightedDistance = (distance - 1) * 30;
        int maxHealthFactor = 50;
        // Each unit of squared distance beyond 1 costs 30/(range²−1) percent, so a target at
        // squared distance range² takes a 30% penalty.
        int rangeSquaredLessOne = range * range - 1;
        int distancePenalty = weightedDistance / rangeSquaredLessOne;
        int attackValue = (70 + 30 * attackPoints / maxAttackPoints) * (100 - distancePenalty) * firepower / 100;
        int healthFactor = maxHealthFactor * health / maxHealth;
        // The defender's armor, picked by the angle from its side, is weighted by 50 plus up to 50
        // from this piece's own health ratio.
        int damage = attackValue - (50 + healthFactor) * other.angleModifier(this);
        // Category 0 gets ×4 at squared distance 2 or less, meaning orthogonal or diagonal
        // neighbours, and ×2 more against category 2, up to ×8.
        if (category == 0)
        {
            if (distance <= 2)
            {
                damage <<= 2;
            }
            if (other.category == 2)
            {
                damage <<= 1;
            }
        }
        // Category 2 is halved when the target lies within half its range (squared distance at
        // most range²/4) and quartered against category 0.
        if (category == 2)
        {
            if (distance * 4 <= range * range)
            {
                damage >>= 1;
            }
            if (other.category == 0)
            {
                damage >>= 2;
            }
        }
        // Negative results, including those after the shifts, become 0, so the return is never
        // negative.
        if (damage < 0)
        {
            damage = 0;
        }
        return damage / 100;
    }
    /**
     * Applies the amount the caller passes in; it does not compute damage itself.
     */
    public final void inflictDamage(Piece other, int amount)
    {
        other.health -= amount;
        firing = true;
        if (other.health <= 0)
        {
            other.die();
        }
        // Attacking spends all action points, so canAttack stays false until resetState refills
        // them.
        actionPoints = 0;
    }
    public final boolean canAttack(Piece other)
    {
        if (inRange(other) && actionPoints >= readyThreshold)
        {
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * Uses squared Euclidean distance: range 3 reaches an offset of (2,2), since 8 ≤ 9, but not
     * (3,1), since 10 > 9.
     */
    public final boolean inRange(Piece other)
    {
        if (category == 3)
        {
            return false;
        }
        if (distanceSquared(other.tileX, other.tileY) <= range * range)
        {
            return true;
        } else
        {
            return false;
        }
    }
    public final boolean canDetectMines()
    {
        // Category 3 always qualifies; category 0 qualifies only while its side's flags[1] is set; all
        // other categories never do.
        if (category == 3
                || (category == 0 && world.sides[side].flags[1] != 0))
        {
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * Only the four orthogonal neighbours pass the distance test, because diagonals give 2. Tiles
     * whose getCost is 1000 or 100 are refused.
     */
    public final boolean canClearMineTile(int x, int y)
    {
        if (!canDetectMines())
        {
            return false;
        }
        if (actionPoints < readyThreshold)
        {
            return false;
        }
        if (distanceSquared(x, y) != 1)
        {
            return false;
        }
        int terrainCost = world.getCost(x, y);
        if (terrainCost == 1000 || terrainCost == 100)
        {
            return false;
        } else
        {
            return true;
        }
    }
    /**
     * True when any of the four orthogonal neighbours passes canClearMineTile; the other ...Any
     * methods follow the same pattern.
     */
    public final boolean canClearMineAny()
    {
        if (!canClearMineTile(tileX - 1, tileY) && !canClearMineTile(tileX + 1, tileY) && !canClearMineTile(tileX, tileY - 1) && !canClearMineTile(tileX, tileY + 1))
        {
            return false;
        } else
        {
            return true;
        }
    }
    /**
     * Spends all action points before delegating to world.freezeWater, and runs no
     * canFreezeWaterTile check itself.
     */
    public final void freezeWater(int targetTileX, int targetTileY)
    {
        actionPoints = 0;
        world.freezeWater(targetTileX, targetTileY);
    }
    /**
     * Accepts an orthogonal neighbour only when world.cellStatus(x, y, true) returns 5.
     */
    public final boolean canLayMineTile(int x, int y)
    {
        if (category != 3)
        {
            return false;
        }
        if (distanceSquared(x, y) != 1)
        {
            return false;
        }
        // Needs action points at maxActionPoints, which only holds until the first action after
        // resetState.
        if (actionPoints < maxActionPoints)
        {
            return false;
        }
        if (world.cellStatus(x, y, true) == 5)
        {
            return true;
        } else
        {
            return false;
        }
    }
    public final boolean canLayMineAny()
    {
        if (!canLayMineTile(tileX - 1, tileY) && !canLayMineTile(tileX + 1, tileY) && !canLayMineTile(tileX, tileY - 1) && !canLayMineTile(tileX, tileY + 1))
        {
            return false;
        } else
        {
            return true;
        }
    }
    /**
     * Open to any category with readyThreshold action points. The neighbour must hold this side's
     * own mine, or an opponent mine that hasMineVisibleTo reports for this side.
     */
    public final boolean canFreezeWaterTile(int x, int y)
    {
        if (actionPoints < readyThreshold)
        {
            return false;
        }
        if (distanceSquared(x, y) != 1)
        {
            return false;
        }
        PlayerController ownSide = world.sides[side];
        if (ownSide.hasMine(x, y))
        {
            return true;
        }
        if (ownSide.opponent().hasMineVisibleTo(x, y, side))
        {
            return true;
        }
        return false;
    }
    public final boolean canFreezeWaterAny()
    {
        if (!canFreezeWaterTile(tileX - 1, tileY) && !canFreezeWaterTile(tileX + 1, tileY) && !canFreezeWaterTile(tileX, tileY - 1) && !canFreezeWaterTile(tileX, tileY + 1))
        {
            return false;
        }
        return true;
    }
    /**
     * Needs an orthogonal neighbour holding a piece of the same side below its max health; a null
     * from pieceAt fails the test.
     */
    public final boolean canHealTile(int x, int y)
    {
        if (category != 3)
        {
            return false;
        }
        if (actionPoints < readyThreshold)
        {
            return false;
        }
        if (distanceSquared(x, y) != 1)
        {
            return false;
        }
        Piece p = world.pieceAt(x, y);
        if (p != null && p.health != p.maxHealth && p.side == side)
        {
            return true;
        } else
        {
            return false;
        }
    }
    public final boolean canHealAny()
    {
        if (!canHealTile(tileX + 1, tileY)
                && !canHealTile(tileX - 1, tileY)
                && !canHealTile(tileX, tileY + 1)
                && !canHealTile(tileX, tileY - 1))
        {
            return false;
        } else
        {
            return true;
        }
    }
    /**
     * Returns the health actually added: at 18 of 20, healing 5 sets 20 and returns 3. Spends all
     * of this piece's action points.
     */
    public final int heal(Piece other, int amount)
    {
        other.health += amount;
        actionPoints = 0;
        if (other.health > other.maxHealth)
        {
            amount -= other.health - other.maxHealth;
            other.health = other.maxHealth;
        }
        return amount;
    }
    /**
     * Kept squared, so adjacency tests compare it with 1 for orthogonal and 2 for diagonal
     * neighbours.
     */
    public final int distanceSquared(int x, int y)
    {
        return (tileX - x) * (tileX - x) + (tileY - y) * (tileY - y);
    }
    /**
     * side is stored before loadType runs, because loadType picks the side's modifier controller
     * from it; the pixel position is derived from the tile.
     */
    public final void place(int tileX, int tileY, int type, int facing, byte side, byte pieceId)
    {
        this.tileX = tileX;
        this.tileY = tileY;
        this.pieceId = pieceId;
        this.side = side;
        setFacing(facing);
        pixelX = GameCanvas.tileToPixelX(tileX);
        pixelY = GameCanvas.tileToPixelY(tileY);
        firing = false;
        loadType(type);
    }
    /**
     * Besides the stats, it restores full health, clears dead, moving and turning, and through
     * resetState refills action points, so calling it on a dead piece leaves it alive at full
     * health.
     */
    public final void loadType(int type)
    {
        typeId = type;
        moveSpeed = 6;
        // Side 2 takes its modifiers from world.aiSide; sides 0 and 1 use their own controller.
        PlayerController sideController = world.aiSide;
        if (side != 2)
        {
            sideController = world.sides[side];
        }
        spriteSet = spriteSetByType[typeId];
        firstFrame = spriteFrameRanges[spriteSet][0];
        category = categoryByType[type];
        // Row 1 is scaled by a percentage modifier per category, e.g. 30 with +20 gives 36.
        // sightRange and range take an additive modifier instead.
        maxActionPoints = unitStats[1][type] * (100 + sideController.modifiers[1][category]) / 100;
        sightRange = (byte) (unitStats[2][type] + sideController.modifiers[2][category]);
        // Row 3 of unitStats is firepowerValues, and it feeds firepower.
        firepower = unitStats[3][type] * (100 + sideController.modifiers[3][category]) / 100;
        range = unitStats[4][type] + sideController.modifiers[4][category];
        armor = new byte[3];
        armor[0] = (byte) (unitStats[5][type] * (100 + sideController.modifiers[5][category]) / 100);
        armor[1] = (byte) (unitStats[6][type] * (100 + sideController.modifiers[6][category]) / 100);
        armor[2] = (byte) (unitStats[7][type] * (100 + sideController.modifiers[7][category]) / 100);
        mobility = unitStats[8][type] * (100 + sideController.modifiers[8][category]) / 100;
        maxHealth = unitStats[0][type] * (100 + sideController.modifiers[0][category]) / 100;
        health = maxHealth;
        readyThreshold = readyThresholds[type];
        dead = false;
        moving = false;
        turning = false;
        resetState();
    }
    /**
     * Turns the shorter way, because a difference of 4 or more reverses the step. From 1 to 6
     * (delta 5) it steps −1 through 0 and 7; from 0 to 4 it goes 7, 6, 5, 4. targetDirection must
     * be 0 to 7, because direction only takes those values and the turn ends on equality.
     */
    public final void turnTo(int targetDirection)
    {
        int delta = targetDirection - direction;
        if (delta != 0)
        {
            // updateTurn decrements first and steps only below zero, so facing advances once every
            // second call.
            turnDelay = 1;
            turnStep = GameCanvas.signum(delta);
            if (Math.abs(delta) >= 4)
            {
                turnStep = -turnStep;
            }
            turnTarget = targetDirection;
            turning = true;
            firing = false;
        }
    }
    public final void updateTurn()
    {
        if (!turning)
        {
            return;
        }
        turnDelay--;
        if (turnDelay < 0)
        {
            setFacing(direction + turnStep);
            turnDelay = 1;
            if (direction == turnTarget)
            {
                turning = false;
            }
        }
    }
    /**
     * Targets are pixels, and the step sign on each axis is fixed here; nothing starts when the
     * target equals the current pixel position.
     */
    public final void startMove(int targetX, int targetY)
    {
        stepDx = GameCanvas.signum(targetX - pixelX);
        stepDy = GameCanvas.signum(targetY - pixelY);
        if (stepDx != 0 || stepDy != 0)
        {
            this.targetX = targetX;
            this.targetY = targetY;
            moving = true;
            firing = false;
        }
    }
    public final void updateMove()
    {
        if (!moving)
        {
            return;
        }
        // Example at moveSpeed 6 from pixel 0 toward 10: the first call reaches 6 with the sign
        // unchanged; the second reaches 12, the sign flips, and the piece snaps to 10.
        int previousOffsetX = GameCanvas.signum(targetX - pixelX);
        int previousOffsetY = GameCanvas.signum(targetY - pixelY);
        pixelX += stepDx * moveSpeed;
        pixelY += stepDy * moveSpeed;
        int currentOffsetX = GameCanvas.signum(targetX - pixelX);
        int currentOffsetY = GameCanvas.signum(targetY - pixelY);
        // Steps are moveSpeed pixels and may overshoot. A sign change of the remaining offset on
        // either axis ends the move and snaps to the target.
        if (currentOffsetX == previousOffsetX && currentOffsetY == previousOffsetY)
        {
            return;
        }
        setPosition(targetX, targetY);
        moving = false;
    }
    /**
     * Tile coordinates always follow from the pixel position, so the snap in updateMove also
     * updates tileX and tileY.
     */
    public final void setPosition(int newPixelX, int newPixelY)
    {
        pixelX = newPixelX;
        pixelY = newPixelY;
        tileX = GameCanvas.pixelToTileX(pixelX);
        tileY = GameCanvas.pixelToTileY(pixelY);
    }
    /**
     * Any value of 8 or above becomes 0 and any negative becomes 7, which matches the single steps
     * updateTurn makes.
     */
    public final void setFacing(int newDirection)
    {
        direction = newDirection;
        if (direction >= 8)
        {
            direction = 0;
        }
        if (direction < 0)
        {
            direction = 7;
        }
        facing = direction;
    }
    public final void faceTile(int x, int y)
    {
        setFacing(directionToTile(x, y));
    }
    public final int directionToUnit(Piece other)
    {
        return directionToTile(other.tileX, other.tileY);
    }
    // Maps the slope to the tile onto one of the eight directions.
    public final int directionToTile(int tileX, int tileY)
    {
        int scaledSlope, dir;
        int dx = tileX - this.tileX;
        int dy = tileY - this.tileY;
        if (dy != 0)
        {
            // Example: dx 1, dy −1 gives slope −10, so direction 1; dx 1, dy 1 gives 10, so 3 plus
            // 4 = 7. With dy 0 the slope is dx·100, which lies beyond ±23 for any nonzero dx; the
            // piece's own tile gives 6.
            scaledSlope = dx * 10 / dy;
        } else
        {
            scaledSlope = dx * 10 * 10;
        }
        if (scaledSlope < -23)
        {
            dir = 0;
        } else if (scaledSlope < -4)
        {
            dir = 1;
        } else if (scaledSlope < 4)
        {
            dir = 2;
        } else if (scaledSlope < 23)
        {
            dir = 3;
        } else
        {
            dir = 4;
        }
        // Directions 4 to 7 face +y: dx 3, dy 0 gives 4 + 4 = 8, which the next check wraps to 0.
        if (dy >= 0)
        {
            dir += 4;
        }
        if (dir > 7)
        {
            dir = 0;
        }
        return dir;
    }
    /**
     * Refills action points only for pieces that are not dead, and marks the piece active.
     */
    public final void resetState()
    {
        if (!dead)
        {
            actionPoints = maxActionPoints;
        }
        active = true;
    }
    /**
     * Leaves actionPoints as they are; resetState will not refill them while dead is set.
     */
    public final void die()
    {
        health = 0;
        dead = true;
        active = false;
        firing = false;
    }
    
}
