/*
 * Runs a computer-controlled side in a turn-based battle: each of up to 15 own units gets a small
 * byte state machine, and one selected unit acts per update pass. beginTurn clears all slots and
 * loads the units, begin assigns escorts and may launch a strike, and update then takes the next
 * ready unit, waits for the camera and dispatches on that slot's state. Depending on the state,
 * the unit follows an A* path, steps one tile, flees, heals or attacks. States hand off through a
 * follow-up byte and one saved copy per slot, so an interrupting goal such as attacking can return
 * to the earlier one. openList, closedList, target and the static nearbyUnits are scratch space
 * shared by all calls.
 */
import java.util.Vector;

public class BattleAi extends Player2
{
    // per unit: [0] state, [1] follow-up state, [2] counter, [3] unit id, [4..5] goal tile, [6..9] watch area
    public byte[][] states;
    /**
     * One backup row per slot, written by backupState and read by restoreState; a first byte above
     * zero means a backup is held, and restoreState sets it back to 0.
     */
    public byte[][] savedStates;
    /**
     * Enemy the last decision settled on; findNearestEnemy, markAttacking and pickBestTarget
     * overwrite it, and state 9 and resolveDrop read it.
     */
    public Unit target;
    /**
     * Cursor position that begin converts with toTileX and toTileY to pick the tile for
     * launchStrike.
     */
    public int cursorX;
    public int cursorY;
    /**
     * A* frontier kept sorted by estimated total cost by insertOpen; findPath empties it whenever
     * a search starts, ends or fails.
     */
    public Vector openList;
    /**
     * Expanded nodes in expansion order; each node's parent index points into this list. tracePath
     * reads it, so it must run before another findPath call clears it.
     */
    public Vector closedList;
    /**
     * Per-slot path stored goal first and ending with the step next to the unit, so the next step
     * to take is always the last element.
     */
    public Vector[] unitPaths;
    /**
     * Own units by slot, filled by loadUnits from the game's unit array starting at
     * firstUnitIndex.
     */
    public Unit[] ownUnits;
    /**
     * Indexed [attacker class][target class], so attacker class must be 0 to 2 and target class
     * 0 to 3.
     */
    public static final byte[][] attackBonus = new byte[][] {
        { 50, 30, 100, 80 }, { 50, 70, 100, 50 }, { 30, 100, 80, 60 }
    };
    /**
     * Shared scratch for pickBestTarget holding at most 5 candidate enemies; being static, it is
     * shared by every instance.
     */
    public static final Unit[] nearbyUnits = new Unit[5];
    
    public BattleAi() {
        // Sized for 15 unit slots, each with the 10 bytes described above.
        this.states = new byte[15][10];
        this.savedStates = new byte[15][10];
        this.openList = new Vector(10);
        this.closedList = new Vector(10);
        // Each slot's path vector is created once here and only emptied afterwards, never
        // replaced.
        this.unitPaths = new Vector[15];
        this.ownUnits = new Unit[15];
        for (int i = 0; i < 15; ++i) {
            this.unitPaths[i] = new Vector(5);
        }
    }
    
    /**
     * Order matters: resetAll nulls every ownUnits entry, so loadUnits must come after it.
     */
    public void beginTurn(final int firstIndex, final int count, final short side) {
        super.start(firstIndex, count, side, true);
        this.resetAll();
        this.loadUnits();
    }
    
    /**
     * Puts every slot back to state 2 with follow-up 2, drops its path and backup, and clears the
     * unit reference.
     */
    public void resetAll() {
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        for (int i = 0; i < 15; ++i) {
            this.states[i][0] = 2;
            this.states[i][1] = 2;
            this.unitPaths[i].removeAllElements();
            this.savedStates[i][0] = 0;
            this.ownUnits[i] = null;
        }
    }
    
    /**
     * Requires unitCount to be at most 15, the size of ownUnits.
     */
    public void loadUnits() {
        for (int i = 0; i < this.unitCount; ++i) {
            this.ownUnits[i] = Player2.game.units[this.firstUnitIndex + i];
        }
    }
    
    /**
     * Keeps only the first backup: while one is held, later calls do nothing, so stacked
     * interruptions still return to the oldest state.
     */
    public void backupState(final int slot) {
        if (this.savedStates[slot][0] <= 0) {
            for (int i = 9; i >= 0; --i) {
                this.savedStates[slot][i] = this.states[slot][i];
            }
        }
    }
    
    /**
     * Without a backup the slot falls back to state 2; either way the backup marker is cleared, so
     * a second call in a row yields state 2.
     */
    public void restoreState(final int slot) {
        if (this.savedStates[slot][0] > 0) {
            for (int i = 9; i >= 0; --i) {
                this.states[slot][i] = this.savedStates[slot][i];
            }
        }
        else {
            this.states[slot][0] = 2;
        }
        this.savedStates[slot][0] = 0;
    }
    
    // keeps the open list sorted by estimated total cost
    public void insertOpen(final int[] node) {
        boolean inserted = false;
        for (int i = 0; i < this.openList.size(); ++i) {
            if (((int[])this.openList.elementAt(i))[3] >= node[3]) {
                this.openList.insertElementAt(node, i);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            this.openList.addElement(node);
        }
    }
    
    /**
     * Terrain cost 100 becomes 1000 for any unit class but 0. With blockAllies, a tile held by
     * another unit of the same owner also costs 1000. The game's adjustMoveCost has the final say
     * on the returned value.
     */
    public int moveCost(final int x, final int y, final Unit unit, final boolean blockAllies) {
        int cost = Player2.game.terrainCost(x, y, false);
        if (cost == 100 && unit.unitClass != 0) {
            cost = 1000;
        }
        if (blockAllies) {
            final Unit occupant = Player2.game.unitAt(x, y);
            if (occupant != null && occupant != unit && occupant.owner == unit.owner) {
                cost = 1000;
            }
        }
        return Player2.game.adjustMoveCost(unit, cost, x, y);
    }
    
    /**
     * Scans from the end, so with duplicates the most recently added node for the tile wins;
     * returns null when no node is at (x, y).
     */
    public int[] findNode(final Vector vector, final int x, final int y) {
        for (int i = vector.size() - 1; i >= 0; --i) {
            final int[] node;
            if ((node = (int[])vector.elementAt(i))[0] == x && node[1] == y) {
                return node;
            }
        }
        return null;
    }
    
    /**
     * True when a node for the tile already exists at the same or lower cost, meaning a new node
     * at this cost would add nothing.
     */
    public boolean hasBetterNode(final Vector vector, final int x, final int y, final int cost) {
        final int[] node;
        if ((node = this.findNode(vector, x, y)) == null) {
            return false;
        }
        if (node[2] <= cost) {
            return true;
        }
        return false;
    }
    
    // A* search; a node is {x, y, cost, estimated total, parent index in closedList}
    public boolean findPath(final int startX, final int startY, final int goalX, final int goalY, final Unit unit, final boolean blockAllies) {
        final int[] start = new int[5];
        start[0] = startX;
        start[1] = startY;
        // The start node has cost 0, estimate 0 and parent -1; tracePath stops at the -1.
        start[2] = (start[3] = 0);
        start[4] = -1;
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        this.insertOpen(start);
        int visited = 0;
        while (this.openList.size() > 0) {
            final int[] node = (int[])this.openList.elementAt(0);
            this.openList.removeElement(node);
            // The cap of 200 popped nodes bounds the work of one search; hitting it counts as no
            // path.
            if (++visited > 200) {
                this.closedList.removeAllElements();
                this.openList.removeAllElements();
                return false;
            }
            if (node[0] == goalX && node[1] == goalY) {
                this.closedList.addElement(node);
                return true;
            }
            // Only the entries 6, 4, 2 and 0 of Unit.DIRECTIONS are tried as neighbours.
            for (int i = 6; i >= 0; i -= 2) {
                final int nextX = node[0] + Unit.DIRECTIONS[i][0];
                final int nextY = node[1] + Unit.DIRECTIONS[i][1];
                final int cost = node[2] + this.moveCost(nextX, nextY, unit, blockAllies);
                if (cost - node[2] < 2000) {
                    if (!this.hasBetterNode(this.openList, nextX, nextY, cost)) {
                        if (this.hasBetterNode(this.closedList, nextX, nextY, cost)) {
                            continue;
                        }
                        final int[] next = new int[5];
                        next[0] = nextX;
                        next[1] = nextY;
                        next[2] = cost;
                        // The heuristic is 10 per tile of Manhattan distance: cost 4 at (2,3)
                        // toward goal (5,1) gives 4 + 10 * (3 + 2) = 54.
                        next[3] = cost + 10 * (Math.abs(nextX - goalX) + Math.abs(nextY - goalY));
                        // The current node is appended to closedList only after its neighbours are
                        // handled (the addElement at the end of the loop), so closedList.size()
                        // here is exactly the index it will get.
                        next[4] = this.closedList.size();
                        final int[] queued;
                        // A cheaper route to a tile already queued replaces the queued node
                        // instead of adding a second entry.
                        if ((queued = this.findNode(this.openList, nextX, nextY)) != null) {
                            if (queued[2] <= cost) {
                                continue;
                            }
                            this.openList.removeElement(queued);
                        }
                        this.insertOpen(next);
                    }
                }
            }
            this.closedList.addElement(node);
        }
        this.closedList.removeAllElements();
        this.openList.removeAllElements();
        return false;
    }
    
    // collects the path from goal back to start, without the start node
    public void tracePath(final Vector vector) {
        int index = this.closedList.size() - 1;
        do {
            final int[] node;
            vector.addElement(node = (int[])this.closedList.elementAt(index));
            index = node[4];
        } while (index != -1);
        vector.removeElementAt(vector.size() - 1);
    }
    
    /**
     * Rallies allies onto the target. Living allies in state 2 always join, allies in state 4 or 1
     * join only within squared distance 16 of unit, and all others keep their state.
     */
    public void engageTargets(final Unit unit, final Unit target) {
        for (int i = 0; i < this.unitCount; ++i) {
            final Unit ally = this.ownUnits[i];
            if (!ally.dead) {
                final byte state;
                if ((state = this.states[i][0]) != 2) {
                    if (state != 4 && state != 1) {
                        continue;
                    }
                    if (unit.distanceSquared(ally.tileX, ally.tileY) > 16) {
                        continue;
                    }
                }
                this.markAttacking(ally, target, i);
            }
        }
    }
    
    @Override
    public int begin() {
        // Resets the per-pass flags after super.begin. Returns -1 when no living unit is selected,
        // otherwise the selected index.
        Player2.game.waitCounter = 0;
        this.state = 10;
        super.begin();
        this.recording = false;
        this.replaying = false;
        this.messageApplied = false;
        this.cancelled = false;
        if (this.selectedIndex < 0 || Player2.game.units[this.selectedIndex].dead) {
            return -1;
        }
        this.assignEscort();
        // With no mode set, the first unlocked of the three strike modes is launched at the cursor
        // tile once cooldown has run out.
        if (this.mode < 0) {
            int strikeMode = -1;
            for (int j = 0; j < 3; ++j) {
                if (this.unlocked[j]) {
                    strikeMode = j;
                    break;
                }
            }
            if (strikeMode >= 0 && this.cooldown <= 0) {
                this.launchStrike(Player2.game.toTileX(this.cursorX), Player2.game.toTileY(this.cursorY), strikeMode);
            }
        }
        return this.selectedIndex;
    }
    
    /**
     * When the base call does not stop, stopping is still reported while the remembered target is
     * alive and the selected unit can attack it.
     */
    @Override
    public boolean resolveDrop() {
        boolean stopped;
        if (!(stopped = super.resolveDrop())) {
            final Unit unit = Player2.game.units[this.selectedIndex];
            if (this.target == null || this.target.dead || !unit.canAttack(this.target)) {
                stopped = false;
            }
            else {
                stopped = true;
            }
        }
        return stopped;
    }
    
    /**
     * Picks the living enemy with the smallest squared distance. Ties keep the lower index, and
     * enemies at squared distance 10000 or more are never chosen; returns null if none qualify.
     */
    public Unit findNearestEnemy(final Unit unit) {
        int nearest = -1;
        int bestDistance = 10000;
        final Player2 opponent;
        final int end = (opponent = this.getOpponent()).firstUnitIndex + opponent.unitCount;
        for (int i = opponent.firstUnitIndex; i < end; ++i) {
            final Unit enemy;
            if (!(enemy = Player2.game.units[i]).dead) {
                final int distance;
                if ((distance = unit.distanceSquared(enemy.tileX, enemy.tileY)) < bestDistance) {
                    bestDistance = distance;
                    nearest = i;
                }
            }
        }
        if (nearest >= 0) {
            return Player2.game.units[nearest];
        }
        return null;
    }
    
    /**
     * Both units must be alive. Beyond that, either one in range of the other, or a squared
     * distance under 16 (for example 3 and 2 tiles apart gives 13), counts as a threat.
     */
    public boolean isThreat(final Unit unit, final Unit other) {
        return !unit.dead && !other.dead && (unit.inRangeOf(other) || other.inRangeOf(unit) || unit.distanceSquared(other.tileX, other.tileY) < 16);
    }
    
    /**
     * Units of class 3 are sent toward the own unit missing the most hp, unless they are in
     * states 5, 6, 12 or 10.
     */
    public void assignEscort() {
        for (int i = 0; i < this.unitCount; ++i) {
            final Unit unit;
            if (!(unit = this.ownUnits[i]).dead && unit.unitClass == 3) {
                final byte state;
                if ((state = this.states[i][0]) != 5 && state != 6 && state != 12 && state != 10) {
                    int mostMissing = 0;
                    Unit patient = null;
                    for (int j = 0; j < this.unitCount; ++j) {
                        final Unit other = this.ownUnits[j];
                        final int missing;
                        // Since mostMissing starts at 0, only allies below max hp qualify, and the
                        // first one with the largest gap wins ties.
                        if ((missing = other.maxHp - other.hp) > mostMissing && !other.dead && unit != other) {
                            mostMissing = missing;
                            patient = other;
                        }
                    }
                    if (patient != null) {
                        // Backs up the current state before switching to escort state 12, so
                        // restoreState can return the unit to its previous task.
                        this.backupState(i);
                        this.states[i][0] = 12;
                        this.states[i][4] = (byte)patient.tileX;
                        this.states[i][5] = (byte)patient.tileY;
                        // The patient is later found again by id through indexOfKind.
                        this.states[i][3] = patient.id;
                        // Clearing the path makes state 12 search a fresh route to the new goal
                        // tile.
                        this.unitPaths[i].removeAllElements();
                    }
                }
            }
        }
    }
    
    /**
     * A slot in idle state 2 is not backed up, so restoring it later falls back to state 2 anyway.
     * The path is cleared so the next pass searches toward the target's current tile.
     */
    public void markAttacking(final Unit unit, final Unit target, final int slot) {
        if (this.states[slot][0] != 2) {
            this.backupState(slot);
        }
        this.states[slot][0] = 4;
        this.states[slot][4] = (byte)target.tileX;
        this.states[slot][5] = (byte)target.tileY;
        this.target = target;
        this.unitPaths[slot].removeAllElements();
    }
    
    /**
     * Reacts to the first threatening enemy in index order and reports whether any was found.
     */
    public boolean tryAttackNearby(final Unit unit, final int slot) {
        final Player2 opponent;
        final int end = (opponent = this.getOpponent()).firstUnitIndex + opponent.unitCount;
        for (int i = opponent.firstUnitIndex; i < end; ++i) {
            final Unit enemy;
            if (this.isThreat(unit, enemy = Player2.game.units[i])) {
                // Units of class 3 switch to state 11 instead of attacking.
                if (unit.unitClass != 3) {
                    this.markAttacking(unit, enemy, slot);
                }
                else {
                    this.backupState(slot);
                    this.states[slot][0] = 11;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Ends this unit's action for the pass. The action counter is kept in state 5 because there it
     * holds the remaining countdown.
     */
    public void resetUnit(final int slot) {
        this.ownUnits[slot].ready = false;
        this.selectedIndex = -1;
        Player2.game.clearHighlight();
        if (this.states[slot][0] != 5) {
            this.states[slot][2] = 0;
        }
    }
    
    /**
     * Higher when the expected damage exceeds the target's hp: damage 40 on hp 30 with classes 0
     * and 2 gives 40 - 30 + 100 = 110.
     */
    public int scoreAttack(final Unit unit, final Unit enemy) {
        // damageTo minus hp is negative when the hit would not kill, so the bonus table decides
        // among targets that survive the hit.
        byte bonus = 0;
        // Class 3 has no row in attackBonus, so it gets no bonus.
        if (unit.unitClass != 3) {
            bonus = BattleAi.attackBonus[unit.unitClass][enemy.unitClass];
        }
        return unit.damageTo(enemy) - enemy.hp + bonus;
    }
    
    public Unit pickBestTarget(final Unit unit) {
        int count = 0;
        final Player2 opponent;
        final int end = (opponent = this.getOpponent()).firstUnitIndex + opponent.unitCount;
        for (int i = opponent.firstUnitIndex; i < end; ++i) {
            final Unit enemy;
            // Only the first 5 attackable living enemies in index order are considered; any later
            // ones are skipped.
            if (!(enemy = Player2.game.units[i]).dead && unit.canAttack(enemy) && count < 5) {
                BattleAi.nearbyUnits[count++] = enemy;
            }
        }
        int index = -1;
        int bestScore = -10000;
        for (int j = 0; j < count; ++j) {
            final int score;
            // Strict comparison keeps the earliest candidate on equal scores.
            if ((score = this.scoreAttack(unit, BattleAi.nearbyUnits[j])) > bestScore) {
                bestScore = score;
                index = j;
            }
        }
        if (index < 0) {
            return null;
        }
        return BattleAi.nearbyUnits[index];
    }
    
    public void decideAction(final Unit unit, final int slot) {
        // A counter of 1 means this unit already reacted this turn, so it simply ends its action.
        if (this.states[slot][2] == 1) {
            this.resetUnit(slot);
            return;
        }
        // When a threat is found and aiLevel is 0, nothing more happens here and the unit stays
        // selected for the next pass.
        if (this.tryAttackNearby(unit, slot)) {
            this.states[slot][2] = 1;
            if (Player2.game.aiLevel > 0) {
                this.engageTargets(unit, this.target);
                return;
            }
        }
        else {
            this.resetUnit(slot);
        }
    }
    
    @Override
    public void update() {
        // State 10 is the acting phase; states 100, 23, 26 and 31 send control back to it, and any
        // other state goes to the base update.
        switch (this.state) {
            case 10: {
                if (this.selectedIndex < 0) {
                    // With no unit selected, the next ready unit is taken; when none is left the
                    // turn ends and the controller waits in state 100.
                    this.selectedIndex = this.nextReadyUnit(this.selectedIndex);
                    Player2.game.waitCounter = 0;
                    if (this.selectedIndex < 0) {
                        this.endTurn();
                        this.state = 100;
                        return;
                    }
                }
                final Unit unit = Player2.game.units[this.selectedIndex];
                final int tileX = unit.tileX;
                final int tileY = unit.tileY;
                // After a cancel, the view jumps straight to the unit instead of waiting for
                // focusOn to finish scrolling.
                if (this.cancelled) {
                    Player2.game.scrollTo(unit.pixelX, unit.pixelY);
                    this.scrolling = false;
                }
                if (this.cancelled || Player2.game.focusOn(tileX, tileY, 10)) {
                    // The slot is the position of the selected unit in ownUnits; the last match
                    // wins.
                    int slot = 2;
                    for (int i = 0; i < this.unitCount; ++i) {
                        if (this.ownUnits[i] == unit) {
                            slot = i;
                        }
                    }
                    Player2.game.selectUnit(unit);
                    final Player2 opponent = this.getOpponent();
                    switch (this.states[slot][0]) {
                        case 4:
                        case 12: {
                            // States 4 and 12 share this branch: both walk a stored path toward
                            // the goal tile in bytes 4 and 5.
                            this.target = this.findNearestEnemy(unit);
                            // An attackable nearest enemy turns the attack state into state 9; the
                            // enemy's id is stored so state 9 can find it again.
                            if (this.states[slot][0] == 4 && this.target != null && unit.canAttack(this.target)) {
                                this.backupState(slot);
                                this.states[slot][3] = this.target.id;
                                if (Player2.game.aiLevel > 0) {
                                    this.engageTargets(unit, this.target);
                                }
                                this.states[slot][0] = 9;
                                return;
                            }
                            // An empty path means a route must first be searched; this pass only
                            // plans, and the move happens on a later pass.
                            if (this.unitPaths[slot].size() <= 0) {
                                boolean dead = false;
                                Unit followed = null;
                                if (this.states[slot][0] == 12) {
                                    // the followed unit is marked dead while the path is searched
                                    final Unit candidate = Player2.game.units[Player2.game.indexOfKind(this.states[slot][3])];
                                    if (!candidate.dead) {
                                        // The dead flag is set only if the followed unit was
                                        // alive, and dead records this so that only a flag set
                                        // here is cleared afterwards.
                                        candidate.dead = true;
                                        dead = true;
                                    }
                                    followed = candidate;
                                }
                                // On failure the unit switches to state 11.
                                if (!this.findPath(tileX, tileY, this.states[slot][4], this.states[slot][5], unit, false)) {
                                    this.states[slot][0] = 11;
                                }
                                else {
                                    this.tracePath(this.unitPaths[slot]);
                                    // Goal reached or next to it: an escort with enough action points
                                    // goes on to state 10, an escort without ends its turn, and an
                                    // attacker returns to its backed-up state.
                                    if (this.unitPaths[slot].size() <= 1) {
                                        if (this.states[slot][0] == 12) {
                                            if (unit.actionPoints >= unit.cooldownLimit) {
                                                this.states[slot][0] = 10;
                                            }
                                            else {
                                                this.resetUnit(slot);
                                            }
                                        }
                                        else {
                                            this.restoreState(slot);
                                        }
                                        this.closedList.removeAllElements();
                                    }
                                }
                                if (dead) {
                                    followed.dead = false;
                                    return;
                                }
                                return;
                            }
                            else {
                                // The loop scans up to the 6 path entries nearest the unit and
                                // keeps the farthest one along the route whose rangeAt is not -1.
                                // With a path of 10 entries and a hit at k = 3, stepIndex is 6.
                                final int pathSize = this.unitPaths[slot].size();
                                boolean found = false;
                                int lookahead;
                                if ((lookahead = 6) > pathSize) {
                                    lookahead = pathSize;
                                }
                                int stepIndex = pathSize - 1;
                                int[] step = null;
                                int size;
                                final int last = (size = this.unitPaths[slot].size()) - 1;
                                final int count;
                                if ((count = last + 1) < lookahead) {
                                    lookahead = count;
                                }
                                // farthest reachable step among the next few path nodes
                                for (int k = 0; k < lookahead; ++k) {
                                    final int[] candidateStep;
                                    if (Player2.game.rangeAt((candidateStep = (int[])this.unitPaths[slot].elementAt(last - k))[0], candidateStep[1]) != -1) {
                                        stepIndex = size - 1 - k;
                                        step = candidateStep;
                                        found = true;
                                    }
                                }
                                // When none of the nearby steps has a usable rangeAt, the route is
                                // searched again with allied units blocked and the tile of the
                                // first step is selected.
                                if (!found) {
                                    if (this.states[slot][0] == 12 && unit.actionPoints >= unit.cooldownLimit) {
                                        this.states[slot][0] = 10;
                                    }
                                    else if (!this.findPath(tileX, tileY, this.states[slot][4], this.states[slot][5], unit, true)) {
                                        this.restoreState(slot);
                                        this.resetUnit(slot);
                                    }
                                    else {
                                        this.unitPaths[slot].removeAllElements();
                                        this.tracePath(this.unitPaths[slot]);
                                        if (this.unitPaths[slot].size() <= 1) {
                                            this.restoreState(slot);
                                            this.closedList.removeAllElements();
                                            this.resetUnit(slot);
                                        }
                                        else {
                                            final int[] lastStep;
                                            Player2.game.selectTile((lastStep = (int[])this.unitPaths[slot].elementAt(this.unitPaths[slot].size() - 1))[0], lastStep[1]);
                                            if (Player2.game.moveResult < 0) {
                                                this.resetUnit(slot);
                                            }
                                        }
                                    }
                                }
                                else {
                                    this.activeUnit = unit;
                                    this.commitStep(step[0], step[1]);
                                    if (Player2.game.moveResult >= 0) {
                                        Player2.game.waitCounter = 0;
                                        // Removes the entries from the end down to stepIndex: with
                                        // size 10 and stepIndex 6, the 4 entries 9, 8, 7 and 6 are
                                        // dropped, so the path again ends with the next step.
                                        for (int remove = this.unitPaths[slot].size() - stepIndex, r = 0; r < remove; ++r) {
                                            this.unitPaths[slot].removeElementAt(this.unitPaths[slot].size() - 1);
                                        }
                                    }
                                    else if (this.states[slot][0] == 12 && unit.actionPoints >= unit.cooldownLimit) {
                                        this.states[slot][0] = 10;
                                    }
                                    else {
                                        this.resetUnit(slot);
                                    }
                                }
                                // An escort's path is dropped after each action, so the next pass
                                // searches again from the new position.
                                if (this.states[slot][0] == 12) {
                                    this.unitPaths[slot].removeAllElements();
                                    return;
                                }
                                return;
                            }
                        }
                        // State 3 uses the same path-following logic as states 4 and 12, except
                        // that a failed first search returns straight away.
                        case 3: {
                            this.target = this.findNearestEnemy(unit);
                            if (this.states[slot][0] == 4 && this.target != null && unit.canAttack(this.target)) {
                                this.backupState(slot);
                                this.states[slot][3] = this.target.id;
                                if (Player2.game.aiLevel > 0) {
                                    this.engageTargets(unit, this.target);
                                }
                                this.states[slot][0] = 9;
                                return;
                            }
                            if (this.unitPaths[slot].size() <= 0) {
                                boolean dead = false;
                                Unit followed = null;
                                if (this.states[slot][0] == 12) {
                                    final Unit candidate = Player2.game.units[Player2.game.indexOfKind(this.states[slot][3])];
                                    if (!candidate.dead) {
                                        candidate.dead = true;
                                        dead = true;
                                    }
                                    followed = candidate;
                                }
                                if (!this.findPath(tileX, tileY, this.states[slot][4], this.states[slot][5], unit, false)) {
                                    this.states[slot][0] = 11;
                                    return;
                                }
                                this.tracePath(this.unitPaths[slot]);
                                if (this.unitPaths[slot].size() <= 1) {
                                    if (this.states[slot][0] == 12) {
                                        if (unit.actionPoints >= unit.cooldownLimit) {
                                            this.states[slot][0] = 10;
                                        }
                                        else {
                                            this.resetUnit(slot);
                                        }
                                    }
                                    else {
                                        this.restoreState(slot);
                                    }
                                    this.closedList.removeAllElements();
                                }
                                if (dead) {
                                    followed.dead = false;
                                    return;
                                }
                                return;
                            }
                            else {
                                final int pathSize = this.unitPaths[slot].size();
                                boolean found = false;
                                int lookahead;
                                if ((lookahead = 6) > pathSize) {
                                    lookahead = pathSize;
                                }
                                int stepIndex = pathSize - 1;
                                int[] step = null;
                                int size;
                                final int last = (size = this.unitPaths[slot].size()) - 1;
                                final int count;
                                if ((count = last + 1) < lookahead) {
                                    lookahead = count;
                                }
                                for (int k = 0; k < lookahead; ++k) {
                                    final int[] candidateStep;
                                    if (Player2.game.rangeAt((candidateStep = (int[])this.unitPaths[slot].elementAt(last - k))[0], candidateStep[1]) != -1) {
                                        stepIndex = size - 1 - k;
                                        step = candidateStep;
                                        found = true;
                                    }
                                }
                                if (!found) {
                                    if (!this.findPath(tileX, tileY, this.states[slot][4], this.states[slot][5], unit, true)) {
                                        this.restoreState(slot);
                                        this.resetUnit(slot);
                                    }
                                    else {
                                        this.unitPaths[slot].removeAllElements();
                                        this.tracePath(this.unitPaths[slot]);
                                        if (this.unitPaths[slot].size() <= 1) {
                                            this.restoreState(slot);
                                            this.closedList.removeAllElements();
                                            this.resetUnit(slot);
                                        }
                                        else {
                                            final int[] lastStep;
                                            Player2.game.selectTile((lastStep = (int[])this.unitPaths[slot].elementAt(this.unitPaths[slot].size() - 1))[0], lastStep[1]);
                                            if (Player2.game.moveResult < 0) {
                                                this.resetUnit(slot);
                                            }
                                        }
                                    }
                                }
                                else {
                                    this.activeUnit = unit;
                                    this.commitStep(step[0], step[1]);
                                    if (Player2.game.moveResult >= 0) {
                                        Player2.game.waitCounter = 0;
                                        for (int remove = this.unitPaths[slot].size() - stepIndex, r = 0; r < remove; ++r) {
                                            this.unitPaths[slot].removeElementAt(this.unitPaths[slot].size() - 1);
                                        }
                                    }
                                    else if (this.states[slot][0] == 12 && unit.actionPoints >= unit.cooldownLimit) {
                                        this.states[slot][0] = 10;
                                    }
                                    else {
                                        this.resetUnit(slot);
                                    }
                                }
                                if (this.states[slot][0] == 12) {
                                    this.unitPaths[slot].removeAllElements();
                                    return;
                                }
                                return;
                            }
                        }
                        // State 2 is the idle default: a unit that already acted (counter above 0)
                        // restores and ends; otherwise it reacts to the nearest enemy or wanders.
                        case 2: {
                            this.target = this.findNearestEnemy(unit);
                            if (this.target != null) {
                                if (this.states[slot][2] > 0) {
                                    this.states[slot][2] = 0;
                                    this.restoreState(slot);
                                    this.resetUnit(slot);
                                    return;
                                }
                                // Units of class 3 that are threatened move away instead of
                                // attacking.
                                if (unit.unitClass == 3 && this.isThreat(unit, this.target)) {
                                    this.states[slot][2] = 1;
                                    this.states[slot][0] = 11;
                                    if (Player2.game.aiLevel > 0) {
                                        this.engageTargets(unit, this.target);
                                    }
                                }
                                else if (this.isThreat(unit, this.target)) {
                                    this.states[slot][2] = 1;
                                    this.markAttacking(unit, this.target, slot);
                                    if (Player2.game.aiLevel > 0) {
                                        this.engageTargets(unit, this.target);
                                    }
                                }
                                else {
                                    // wander to a random reachable neighbouring tile
                                    final byte[][] exits = new byte[4][2];
                                    int exitCount = 0;
                                    for (int dir = 6; dir >= 0; dir -= 2) {
                                        final int nextX = tileX + Unit.DIRECTIONS[dir][0];
                                        final int nextY = tileY + Unit.DIRECTIONS[dir][1];
                                        if (Player2.game.rangeAt(nextX, nextY) != -1) {
                                            exits[exitCount][0] = (byte)nextX;
                                            exits[exitCount][1] = (byte)nextY;
                                            ++exitCount;
                                        }
                                    }
                                    if (exitCount <= 0) {
                                        this.restoreState(slot);
                                        this.resetUnit(slot);
                                        return;
                                    }
                                    final int choice = GameCanvas.randomInt(exitCount);
                                    this.states[slot][1] = 2;
                                    this.states[slot][4] = exits[choice][0];
                                    this.states[slot][5] = exits[choice][1];
                                    this.states[slot][2] = 1;
                                    this.states[slot][0] = 8;
                                    return;
                                }
                            }
                            else {
                                this.restoreState(slot);
                                this.resetUnit(slot);
                                return;
                            }
                            break;
                        }
                        case 6: {
                            // Bytes 6 to 9 hold a rectangle given by two corners. Each product is
                            // at least 0 only when the enemy coordinate lies between the corners,
                            // inclusive and in either order, and the first enemy inside switches
                            // the slot to its follow-up state.
                            final int end = opponent.firstUnitIndex + opponent.unitCount;
                            for (int i = opponent.firstUnitIndex; i < end; ++i) {
                                final Unit enemy;
                                if (((enemy = Player2.game.units[i]).tileX - this.states[slot][6]) * (this.states[slot][8] - enemy.tileX) >= 0 && (enemy.tileY - this.states[slot][7]) * (this.states[slot][9] - enemy.tileY) >= 0) {
                                    this.states[slot][0] = this.states[slot][1];
                                    break;
                                }
                            }
                            this.decideAction(unit, slot);
                            return;
                        }
                        case 5: {
                            // State 5 counts down byte 2, acting normally while the counter stays
                            // above 0 and switching to the follow-up state when it reaches 0.
                            if (--this.states[slot][2] > 0) {
                                this.decideAction(unit, slot);
                                return;
                            }
                            this.states[slot][0] = this.states[slot][1];
                            return;
                        }
                        case 1: {
                            this.decideAction(unit, slot);
                            return;
                        }
                        case 11: {
                            this.target = this.findNearestEnemy(unit);
                            if (this.target != null) {
                                // step to the neighbouring tile farthest from the enemy
                                int bestDistance = unit.distanceSquared(this.target.tileX, this.target.tileY);
                                int bestDir = -1;
                                // At squared distance 36 or more (6 tiles in a straight line),
                                // fleeing stops and the saved state returns.
                                if (this.target.distanceSquared(tileX, tileY) >= 36) {
                                    this.restoreState(slot);
                                    return;
                                }
                                for (int dir = 6; dir >= 0; dir -= 2) {
                                    final int nextX = tileX + Unit.DIRECTIONS[dir][0];
                                    final int nextY = tileY + Unit.DIRECTIONS[dir][1];
                                    final int distance;
                                    if ((distance = this.target.distanceSquared(nextX, nextY)) > bestDistance && Player2.game.rangeAt(nextX, nextY) != -1) {
                                        bestDistance = distance;
                                        bestDir = dir;
                                    }
                                }
                                if (bestDir < 0) {
                                    this.resetUnit(slot);
                                    this.restoreState(slot);
                                    return;
                                }
                                // The flee step runs through state 8 with follow-up 11, so after
                                // the move finishSelection puts the unit back into fleeing.
                                this.states[slot][1] = 11;
                                this.states[slot][4] = (byte)(tileX + Unit.DIRECTIONS[bestDir][0]);
                                this.states[slot][5] = (byte)(tileY + Unit.DIRECTIONS[bestDir][1]);
                                this.states[slot][0] = 8;
                                return;
                            }
                            else {
                                this.resetUnit(slot);
                                this.restoreState(slot);
                                return;
                            }
                        }
                        case 8: {
                            // State 8 makes a single move to the tile in bytes 4 and 5;
                            // finishSelection later switches to the follow-up state in byte 1.
                            this.activeUnit = unit;
                            this.commitStep(this.states[slot][4], this.states[slot][5]);
                            return;
                        }
                        case 10: {
                            // The patient is looked up again by the id stored in byte 3. Code 21
                            // is requested only if the unit can reach the patient's current tile;
                            // otherwise the saved state returns.
                            this.targetUnit = Player2.game.units[Player2.game.indexOfKind(this.states[slot][3])];
                            if (unit.canHealTile(this.targetUnit.tileX, this.targetUnit.tileY)) {
                                this.activeUnit = unit;
                                this.setTarget(21, this.targetUnit.tileX, this.targetUnit.tileY);
                                return;
                            }
                            this.restoreState(slot);
                            return;
                        }
                        case 9: {
                            this.target = null;
                            // At aiLevel 0 the unit attacks the enemy whose id was stored;
                            // higher levels pick the best-scoring target.
                            if (Player2.game.aiLevel < 1) {
                                final int index = Player2.game.indexOfKind(this.states[slot][3]);
                                if (index >= 0) {
                                    this.target = Player2.game.units[index];
                                }
                            }
                            else {
                                this.target = this.pickBestTarget(unit);
                            }
                            // Before attacking, a unit farther than squared distance 2 from the
                            // target tries one approach step, but only at aiLevel above 0 or when
                            // its class is 0.
                            if (this.target != null && (unit.unitClass == 0 || Player2.game.aiLevel > 0) && unit.distanceSquared(this.target.tileX, this.target.tileY) > 2) {
                                boolean moved = false;
                                int bestDistance = unit.distanceSquared(this.target.tileX, this.target.tileY);
                                for (int dir = Unit.DIRECTIONS.length - 2; dir >= 0; dir -= 2) {
                                    final int nextX = tileX + Unit.DIRECTIONS[dir][0];
                                    final int nextY = tileY + Unit.DIRECTIONS[dir][1];
                                    final int distance;
                                    // Takes the neighbour that comes closest to the target among
                                    // those whose rangeAt is at least the unit's cooldownLimit. If
                                    // one is found, the slot moves through state 8 and comes back
                                    // to state 9.
                                    if ((distance = this.target.distanceSquared(nextX, nextY)) < bestDistance && Player2.game.rangeAt(nextX, nextY) >= unit.cooldownLimit) {
                                        bestDistance = distance;
                                        this.states[slot][4] = (byte)nextX;
                                        this.states[slot][5] = (byte)nextY;
                                        moved = true;
                                    }
                                }
                                if (moved) {
                                    this.states[slot][1] = 9;
                                    this.states[slot][0] = 8;
                                }
                            }
                            // Attacks only when no approach step was set; a missing, dead or
                            // unattackable target returns the slot to its saved state.
                            if (this.states[slot][0] == 9) {
                                if (this.target == null || !unit.canAttack(this.target) || this.target.dead) {
                                    this.restoreState(slot);
                                    return;
                                }
                                this.activeUnit = unit;
                                this.targetUnit = this.target;
                                this.unitPaths[slot].removeAllElements();
                                this.scrolling = true;
                                this.beginAttack();
                                return;
                            }
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                break;
            }
            case 100:
            case 23:
            case 26:
            case 31: {
                this.state = 10;
                this.scrolling = true;
                break;
            }
            default: {
                super.update();
            }
        }
    }
    
    @Override
    public void handleInput(final short keys) {
        // Key bit 0x40 cancels only once per pass: scrolling stops and pending command 57 is
        // issued.
        if (!this.cancelled && (keys & 0x40) != 0x0) {
            this.stopScrolling();
            this.cancelled = true;
            Player2.game.pendingCommand = 57;
        }
    }
    
    /**
     * When a unit finishes, state 8 goes to its follow-up state and an escort with enough action
     * points moves on to heal. In both cases the selection stays so the same unit acts again on
     * the next pass.
     */
    @Override
    public void finishSelection(final boolean keepSelection) {
        if (this.selectedIndex >= 0) {
            final Unit unit = Player2.game.units[this.selectedIndex];
            unit.ready = false;
            int slot = 0;
            for (int i = 0; i < this.unitCount; ++i) {
                if (this.ownUnits[i] == Player2.game.units[this.selectedIndex]) {
                    slot = i;
                }
            }
            boolean deselect = true;
            if (this.states[slot][0] == 8) {
                this.states[slot][0] = this.states[slot][1];
                deselect = false;
            }
            if (this.states[slot][0] == 12 && unit.actionPoints >= unit.cooldownLimit) {
                this.states[slot][0] = 10;
                deselect = false;
            }
            if (!keepSelection && deselect) {
                this.selectedIndex = -1;
            }
        }
        // The cancelled flag is saved and put back so the base call cannot clear it.
        final boolean cancelled = this.cancelled;
        super.finishSelection(keepSelection);
        this.cancelled = cancelled;
    }
    
    @Override
    public void beginRetreat() {
        // Clearing mode and setting cooldown 4 keeps begin() from calling launchStrike until the
        // cooldown runs out.
        this.effectType = this.mode;
        this.mode = -1;
        this.cooldown = 4;
        this.state = 10;
    }
    
    @Override
    public void absorbNeutrals(final Unit unit) {
    }
    
    /**
     * Only slots holding a backup are restored, so slots without one keep their current state
     * instead of dropping to state 2.
     */
    public void restoreAllStates() {
        for (int i = 0; i < this.unitCount; ++i) {
            if (this.savedStates[i][0] != 0) {
                this.restoreState(i);
            }
        }
    }
}
