public final class Piece
{
    public static final byte[] directionFrames = {9, 1, 10, 3, 11, 5, 12, 7};
    public static final byte[] frameStarts = {13, 17, 21, 25};
    public static final byte[] healthValues = {
        15, 20, 23, 30, 36, 35, 47, 26, 32, 36, 42, 47, 58, 36, 60, 70, 67, 50, 55, 0, 0, 0
    };
    public static final byte[] attackBaseValues = {5, 3, 3, 3, 4, 3, 4, 3, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 3, 3, 3};
    public static final byte[] maxAttackValues = {30, 48, 60, 60, 60, 82, 82, 60, 96, 57, 69, 57, 52, 55, 55, 35, 35, 35, 35, 105, 90, 90};
    public static final byte[] maxHealthValues = {15, 20, 20, 25, 30, 30, 40, 20, 30, 40, 45, 50, 60, 45, 60, 20, 20, 20, 20, 20, 20, 20};
    public static final byte[] rangeValues = {3, 3, 3, 3, 4, 3, 4, 3, 4, 4, 4, 4, 4, 4, 4, 6, 6, 5, 6, 1, 1, 1};
    public static final byte[] readyThresholds = {10, 18, 18, 18, 18, 18, 20, 18, 18, 18, 20, 25, 25, 20, 25, 20, 20, 20, 20, 30, 20, 20};
    public static final byte[] frontModifiers = {0, 5, 7, 10, 7, 14, 18, 8, 12, 16, 16, 21, 28, 19, 26, 3, 3, 3, 3, 3, 3, 3};
    public static final byte[] sideModifiers = {0, 3, 6, 5, 3, 9, 15, 7, 7, 8, 8, 12, 13, 14, 17, 3, 3, 3, 3, 1, 1, 1};
    public static final byte[] rearModifiers = {0, 2, 5, 8, 4, 10, 15, 6, 7, 8, 10, 16, 14, 18, 18, 3, 3, 3, 3, 1, 1, 1};
    public static final byte[] costValues = {80, 9, 8, 8, 8, 7, 7, 9, 7, 7, 5, 4, 3, 5, 5, 6, 6, 7, 6, -5, -5, -5};
    public static final byte[][] directionOffsets = {{1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}, {0, 1}, {1, 1}};
    public static final byte[][] unitStats =
    {
        maxHealthValues, maxAttackValues, attackBaseValues, healthValues, rangeValues, frontModifiers, sideModifiers, rearModifiers, costValues
    };
    /**
     * Phase per type: phase 3 never attacks, phase 0 gets the close-range bonus, phase 2 the
     * long-range rules.
     */
    public static final byte[] phaseByType =
    {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 
        1, 1, 1, 1, 1, 1, 2, 2, 2, 
        2, 3, 3, 3
    };
    public static final short[][] codeTable =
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
     * Maps each type to a row of codeTable; reloadTicks takes column 0 of that row.
     */
    public static final byte[] typeIndex =
    {
        8, 2, 6, 6, 6, 10, 10, 3, 2, 0, 5, 5, 5, 9, 9, 4, 1, 1, 1, 7, 11, 7
    };
    public GameCanvas world = GameCanvas.instance;
    public int turnDelay;
    public int facing;
    public boolean dead;
    public byte side;
    public int phase;
    public int tileX;
    public int tileY;
    public int typeId;
    public byte attackBase;
    public int turnStep;
    public int direction;
    public int actionPoints;
    public int cost;
    public int maxAttack;
    public int stepDx;
    public int stepDy;
    public int defense;
    public byte[] weapons;
    public byte owner;
    public int pixelX;
    public int pixelY;
    public boolean active;
    public int maxHealth;
    public int readyThreshold;
    public int health;
    public boolean moving;
    public boolean turning;
    public boolean doing;
    public int turnTarget;
    public int stepIndex;
    public int reloadTicks;
    public int movePoints;
    public int range;
    public int targetX,targetY;
    static
    {
        byte[][] weaponTables = new byte[][]{frontModifiers, sideModifiers, rearModifiers};
    }
    // Picks the front, side or rear modifier from the angle between this piece's facing and the other piece.
    private int angleModifier(Piece other)
    {
        int unitDir = directionToUnit(other);
        byte ox1 = directionOffsets[unitDir][0];
        byte oy1 = directionOffsets[unitDir][1];
        byte ox2 = directionOffsets[direction][0];
        byte oy2 = directionOffsets[direction][1];
        int weaponIndex = ox1 * ox2 + oy1 * oy2;
        // Equals 32 times the squared cosine between the two offsets. Offsets (1,0) and (1,1) give
        // 1*1*32/1/2 = 16, so 45 degrees counts as side. Only the same or opposite direction
        // exceeds 16.
        int index = ((weaponIndex * weaponIndex) << 5) / (ox1 * ox1 + oy1 * oy1) / (ox2 * ox2 + oy2 * oy2);
        if (index <= 16)
        {
            // Because of the guard above, a negative dot product here means opposite directions
            // and a positive one the same direction.
            return weapons[1];
        } else if (weaponIndex < 0)
        {
            return weapons[2];
        } else
        {
            return weapons[0];
        }
    }
    /**
     * Damage is computed in hundredths and divided by 100 at the end. Example with type 0 and no
     * modifiers: 30 action points and threshold 10 give a factor of 100. At distance 1 with full
     * health, 100*100*15/100 = 1500. A target modifier of 5 subtracts 100*5, leaving 1000, which
     * returns 10.
     */
    public final int computeDamage(Piece other)
    {
        int distance = distanceSquared(other.tileX, other.tileY);
        int W = maxAttack - readyThreshold;
        int attackPoints = actionPoints - readyThreshold;
        // Distance penalty in percent. At distance squared equal to range squared it reaches 30;
        // for range 3 that is 8*30/8.
        int dmgBase = (distance - 1) * 30;
        int defenseBase = 50;
        int WW = range * range - 1;
        int SQD = dmgBase / WW;
        int AB = (70 + 30 * attackPoints / W) * (100 - SQD) * defense / 100;
        int DEF = defenseBase * health / maxHealth;
        // The modifier comes from the target's facing relative to this piece, and it is multiplied
        // by 50 to 100 depending on this piece's health fraction.
        int damage = AB - (50 + DEF) * other.angleModifier(this);
        if (phase == 0)
        {
            // A squared distance of 2 or less means any of the eight neighbours.
            if (distance <= 2)
            {
                damage <<= 2;
            }
            if (other.phase == 2)
            {
                damage <<= 1;
            }
        }
        if (phase == 2)
        {
            // True when the distance is at most half the range.
            if (distance * 4 <= range * range)
            {
                damage >>= 1;
            }
            if (other.phase == 0)
            {
                damage >>= 2;
            }
        }
        // Clamped after the shifts, so the returned damage is never negative.
        if (damage < 0)
        {
            damage = 0;
        }
        return damage / 100;
    }
    public final void inflictDamage(Piece other, int amount)
    {
        other.health -= amount;
        doing = true;
        if (other.health <= 0)
        {
            other.die();
        }
        // An attack uses up all remaining action points.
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
    public final boolean inRange(Piece other)
    {
        // Phase 3 pieces never attack.
        if (phase == 3)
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
    public final boolean canAct()
    {
        // Phase 3 always qualifies; phase 0 qualifies only while its side's flags[1] is set; all
        // other phases never do.
        if (phase == 3
                || (phase == 0 && world.sides[side].flags[1] != 0))
        {
            return true;
        } else
        {
            return false;
        }
    }
    public final boolean canCaptureTile(int x, int y)
    {
        if (!canAct())
        {
            return false;
        }
        if (actionPoints < readyThreshold)
        {
            return false;
        }
        // Only the four orthogonal neighbours count, not diagonals or this piece's own tile.
        if (distanceSquared(x, y) != 1)
        {
            return false;
        }
        int cellStatus = world.getCost(x, y);
        if (cellStatus == 1000 || cellStatus == 100)
        {
            return false;
        } else
        {
            return true;
        }
    }
    public final boolean canMoveAny()
    {
        if (!canCaptureTile(tileX - 1, tileY) && !canCaptureTile(tileX + 1, tileY) && !canCaptureTile(tileX, tileY - 1) && !canCaptureTile(tileX, tileY + 1))
        {
            return false;
        } else
        {
            return true;
        }
    }
    public final void moveTo(int targetTileX, int dy)
    {
        // Moving spends all action points whatever the distance.
        actionPoints = 0;
        world.fillLit(targetTileX, dy);
    }
    public final boolean canUseSkillTile(int x, int y)
    {
        if (phase != 3)
        {
            return false;
        }
        if (distanceSquared(x, y) != 1)
        {
            return false;
        }
        // Needs action points at maxAttack, which only holds until the first action after
        // resetState.
        if (actionPoints < maxAttack)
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
    public final boolean canUseSkillAny()
    {
        if (!canUseSkillTile(tileX - 1, tileY) && !canUseSkillTile(tileX + 1, tileY) && !canUseSkillTile(tileX, tileY - 1) && !canUseSkillTile(tileX, tileY + 1))
        {
            return false;
        } else
        {
            return true;
        }
    }
    public final boolean canAttackTile(int x, int y)
    {
        if (actionPoints < readyThreshold)
        {
            return false;
        }
        if (distanceSquared(x, y) != 1)
        {
            return false;
        }
        PlayerController sideA = world.sides[side];
        if (sideA.isReachable(x, y))
        {
            return true;
        }
        if (sideA.opponent().isReachableWith(x, y, side))
        {
            return true;
        }
        return false;
    }
    public final boolean canAttackAny()
    {
        if (!canAttackTile(tileX - 1, tileY) && !canAttackTile(tileX + 1, tileY) && !canAttackTile(tileX, tileY - 1) && !canAttackTile(tileX, tileY + 1))
        {
            return false;
        }
        return true;
    }
    public final boolean canHealTile(int x, int y)
    {
        if (phase != 3)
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
     * Returns the amount actually restored. At 18/20 health, healing 5 caps at 20 and returns 3.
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
    public final int distanceSquared(int x, int y)
    {
        return (tileX - x) * (tileX - x) + (tileY - y) * (tileY - y);
    }
    public final void place(int tileX, int tileY, int type, int facing, byte side, byte owner)
    {
        this.tileX = tileX;
        this.tileY = tileY;
        this.owner = owner;
        this.side = side;
        setFacing(facing);
        pixelX = GameCanvas.tileToPixelX(tileX);
        pixelY = GameCanvas.tileToPixelY(tileY);
        doing = false;
        loadType(type);
    }
    public final void loadType(int type)
    {
        typeId = type;
        movePoints = 6;
        // Side 2 takes its modifiers from world.gameData; sides 0 and 1 use their own controller.
        PlayerController SIDE = world.gameData;
        if (side != 2)
        {
            SIDE = world.sides[side];
        }
        stepIndex = typeIndex[typeId];
        reloadTicks = codeTable[stepIndex][0];
        phase = phaseByType[type];
        // Row 1 is scaled by a percentage modifier per phase, e.g. 30 with +20 gives 36.
        // attackBase and range take an additive modifier instead.
        maxAttack = unitStats[1][type] * (100 + SIDE.modifiers[1][phase]) / 100;
        attackBase = (byte) (unitStats[2][type] + SIDE.modifiers[2][phase]);
        // Row 3 of unitStats is healthValues, and it feeds defense rather than health.
        defense = unitStats[3][type] * (100 + SIDE.modifiers[3][phase]) / 100;
        range = unitStats[4][type] + SIDE.modifiers[4][phase];
        weapons = new byte[3];
        // The cast keeps only the low 8 bits, so a scaled value above 127 wraps around.
        weapons[0] = (byte) (unitStats[5][type] * (100 + SIDE.modifiers[5][phase]) / 100);
        weapons[1] = (byte) (unitStats[6][type] * (100 + SIDE.modifiers[6][phase]) / 100);
        weapons[2] = (byte) (unitStats[7][type] * (100 + SIDE.modifiers[7][phase]) / 100);
        cost = unitStats[8][type] * (100 + SIDE.modifiers[8][phase]) / 100;
        maxHealth = unitStats[0][type] * (100 + SIDE.modifiers[0][phase]) / 100;
        health = maxHealth;
        readyThreshold = readyThresholds[type];
        // dead must be cleared before resetState, because resetState refills action points only
        // for pieces that are not dead.
        dead = false;
        moving = false;
        turning = false;
        resetState();
    }
    public final void turnTo(int targetDirection)
    {
        int delta = targetDirection - direction;
        if (delta != 0)
        {
            turnDelay = 1;
            turnStep = GameCanvas.signum(delta);
            // With a difference of 4 or more, turning the other way round the circle is shorter.
            // From 1 to 7 the piece goes 1, 0, 7 in two steps.
            if (Math.abs(delta) >= 4)
            {
                turnStep = -turnStep;
            }
            turnTarget = targetDirection;
            turning = true;
            doing = false;
        }
    }
    public final void updateTurn()
    {
        if (!turning)
        {
            return;
        }
        // turnDelay is reset to 1, so the piece rotates one step on every second call.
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
    public final void startMove(int targetX, int targetY)
    {
        stepDx = GameCanvas.signum(targetX - pixelX);
        stepDy = GameCanvas.signum(targetY - pixelY);
        // When the target equals the current pixel position, no move starts.
        if (stepDx != 0 || stepDy != 0)
        {
            this.targetX = targetX;
            this.targetY = targetY;
            moving = true;
            doing = false;
        }
    }
    public final void updateMove()
    {
        if (!moving)
        {
            return;
        }
        int previousOffsetX = GameCanvas.signum(targetX - pixelX);
        int offsetY = GameCanvas.signum(targetY - pixelY);
        pixelX += stepDx * movePoints;
        pixelY += stepDy * movePoints;
        int currentOffsetX = GameCanvas.signum(targetX - pixelX);
        int currentDeltaY = GameCanvas.signum(targetY - pixelY);
        // Steps are movePoints pixels and may overshoot. A sign change of the remaining offset on
        // either axis ends the move and snaps to the target.
        if (currentOffsetX == previousOffsetX && currentDeltaY == offsetY)
        {
            return;
        }
        setPosition(targetX, targetY);
        moving = false;
    }
    public final void setPosition(int offsetX, int offsetY)
    {
        pixelX = offsetX;
        pixelY = offsetY;
        tileX = GameCanvas.pixelToTileX(pixelX);
        tileY = GameCanvas.pixelToTileY(pixelY);
    }
    /**
     * Wraps by one step only, 8 to 0 and -1 to 7. Callers pass 0..7 or one step past either end.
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
        int number2, dir;
        int dx = tileX - this.tileX;
        int dy = tileY - this.tileY;
        if (dy != 0)
        {
            // Ten times dx/dy, truncated. The thresholds 4 and 23 split the slope into 45-degree
            // sectors.
            number2 = dx * 10 / dy;
        } else
        {
            // A dy of 0 gives a magnitude of at least 100 for any nonzero dx, which lands in
            // direction 0 or 4.
            number2 = dx * 10 * 10;
        }
        if (number2 < -23)
        {
            dir = 0;
        } else if (number2 < -4)
        {
            dir = 1;
        } else if (number2 < 4)
        {
            dir = 2;
        } else if (number2 < 23)
        {
            dir = 3;
        } else
        {
            dir = 4;
        }
        // Dir 4 plus 4 gives 8, which wraps to 0. The piece's own tile (0,0) yields 6.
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
    public final void resetState()
    {
        if (!dead)
        {
            actionPoints = maxAttack;
        }
        active = true;
    }
    public final void die()
    {
        health = 0;
        dead = true;
        active = false;
        doing = false;
    }
    
}
