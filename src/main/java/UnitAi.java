/*
 * Runs computer-controlled units one at a time through a per-unit state machine kept in small byte
 * rows. update picks the next ready unit, scrolls to it, then acts according to its mode:
 * wandering, following a route found by a bounded A* search, attacking, acting on a followed ally,
 * or stepping away from the nearest enemy. A mode can be saved before it is replaced and restored
 * when the new goal ends. pathQueues keep routes between calls, so a unit can advance a few cells
 * at a time. openList, closedList, nearbyUnits and adjacentCells are scratch storage that is
 * refilled on each use.
 */
import java.util.Vector;

/**
 * Index i in units, states, savedStates and pathQueues refers to the same unit.
 */
public final class UnitAi extends PlayerController {

   /**
    * Indexed by attacker category and then target category; it has rows only for categories 0 to
    * 2. For example, category 2 attacking category 1 adds 100.
    */
   public static final byte[][] typeAdvantage = {{50, 30, 100, 80}, {50, 70, 100, 50}, {30, 100, 80, 60}};
   /**
    * Holds at most five attack candidates; pickBestTarget ignores attackable enemies beyond the
    * fifth.
    */
   public static final Piece[] nearbyUnits = new Piece[5];
   /**
    * Free orthogonal neighbours of the current cell; there are at most four.
    */
   public static final byte[][] adjacentCells = new byte[4][2];
   /**
    * Most recent target picked by update or setTarget; checkPath also relies on it.
    */
   public Piece chosenTarget;
   /**
    * Search nodes are short[5] arrays: column, row, cost so far, priority, and parent index in
    * closedList. The open list stays sorted by ascending priority.
    */
   public Vector openList = new Vector(10);
   public Vector closedList = new Vector(10);
   // Per-unit AI state: [0] mode, [1] mode to return to, [2] counter/flag, [3] target id,
   // [4..5] destination cell, [6..9] watched area
   public byte[][] states = new byte[15][10];
   /**
    * Snapshot of a slot's states row. A first element above zero marks a snapshot as held, and
    * saveState will not overwrite it. Nested goals therefore keep the earliest saved mode until
    * restoreState clears the marker.
    */
   public byte[][] savedStates = new byte[15][10];
   /**
    * Filled by loadUnits from the board's pieces starting at startIndex; entries beyond unitCount
    * stay null.
    */
   public Piece[] units;
   /**
    * Tile that beginTurn converts to pixels and passes to launchSpecial.
    */
   public int specialTargetColumn;
   public int specialTargetRow;
   /**
    * One route per slot, stored destination first, so the next cell to enter is the last element.
    */
   public Vector[] pathQueues;


   /**
    * All per-slot arrays hold 15 units, so unitCount above 15 would run past them in loadUnits.
    */
   public UnitAi() {
      this.pathQueues = new Vector[15];
      this.units = new Piece[15];

      for(int i = 0; i < 15; ++i) {
         this.pathQueues[i] = new Vector(5);
      }

   }

   /**
    * Slots are nulled before loadUnits, so none keeps a piece from an earlier start.
    */
   public final void start(int first, int count, short teamId) {
      super.start(first, count, teamId, true);
      this.resetStates();

      for(int i = 0; i < 15; ++i) {
         this.units[i] = null;
      }

      this.loadUnits();
   }

   /**
    * Every slot goes back to mode 2 with return mode 2, an empty route and no snapshot held.
    */
   public final void resetStates() {
      this.openList.removeAllElements();
      this.closedList.removeAllElements();

      for(int i = 0; i < 15; ++i) {
         this.states[i][0] = 2;
         this.states[i][1] = 2;
         this.pathQueues[i].removeAllElements();
         this.savedStates[i][0] = 0;
      }

   }

   public final void loadUnits() {
      for(int i = 0; i < this.unitCount; ++i) {
         this.units[i] = board.pieces[this.startIndex + i];
      }

   }

   /**
    * Copies only when no snapshot is held, so a second save before a restore is ignored.
    */
   private void saveState(int slot) {
      if(this.savedStates[slot][0] <= 0) {
         for(int i = 9; i >= 0; --i) {
            this.savedStates[slot][i] = this.states[slot][i];
         }

      }
   }

   /**
    * With no snapshot held, the unit falls back to mode 2. The marker is cleared in both cases.
    */
   private void restoreState(int slot) {
      byte saved = this.savedStates[slot][0];
      if(saved > 0) {
         for(int i = 9; i >= 0; --i) {
            this.states[slot][i] = this.savedStates[slot][i];
         }
      } else {
         this.states[slot][0] = 2;
      }

      this.savedStates[slot][0] = 0;
   }

   /**
    * Inserts before the first node whose priority is equal or higher, so a new node comes ahead of
    * ties. For example, with priorities [10, 20, 20], a new 20 goes to index 1.
    */
   private void insertOpenNode(short[] newNode) {
      boolean added = false;

      short[] node;
      for(int i = 0; i < this.openList.size(); ++i) {
         node = (short[])this.openList.elementAt(i);
         if(node[3] >= newNode[3]) {
            this.openList.insertElementAt(newNode, i);
            added = true;
            break;
         }
      }

      if(!added) {
         this.openList.addElement(newNode);
      }
   }

   /**
    * Board cost 100 becomes 1000 for any piece not in category 0. When blockAllies is set, a cell
    * held by another piece of the same side also costs 1000. GameCanvas.applyCost then gives the
    * final value, and findPath refuses steps costing 2000 or more.
    */
   private static int movementCost(int col, int row, Piece piece, boolean blockAllies) {
      int cost;
      if((cost = board.getCostAt(col, row, false)) == 100 && piece.category != 0) {
         cost = 1000;
      }

      Piece occupant;
      if(blockAllies && (occupant = board.pieceAt(col, row)) != null && occupant != piece && occupant.side == piece.side) {
         cost = 1000;
      }

      return GameCanvas.applyCost(piece, cost);
   }

   /**
    * Scans from the end, so the most recently added node for a cell is returned.
    */
   private static short[] findNode(Vector list, int col, int row) {
      for(int i = list.size() - 1; i >= 0; --i) {
         short[] node;
         if((node = (short[])list.elementAt(i))[0] == col && node[1] == row) {
            return node;
         }
      }

      return null;
   }

   /**
    * True only when the list already has a node for this cell costing no more than dist.
    */
   private boolean hasCheaperNode(Vector list, int col, int row, int dist) {
      short[] node;
      return (node = findNode(list, col, row)) == null?false:node[2] <= dist;
   }

   /**
    * Four-neighbour A* search. On success the goal node is last in closedList. Each node's parent
    * field equals closedList's size while its parent is being expanded, which is the index the
    * parent gets when it is appended after its neighbours. tracePath relies on this.
    */
   private boolean findPath(int startCol, int startRow, int endCol, int endRow, Piece piece, boolean blockAllies) {
      short[] startNode = new short[5];                     // Start node for the A* search
      startNode[0] = (short)startCol;                       // Start X coordinate
      startNode[1] = (short)startRow;                       // Start Y coordinate
      startNode[3] = 0;                                     // Initial priority (cost plus estimate)
      startNode[2] = 0;                                     // Initial cost
      startNode[4] = -1;                                    // No parent node

      // Initialize the open/closed lists used in pathfinding
      this.openList.removeAllElements();
      this.closedList.removeAllElements();

      // Insert the starting node into the open list
      this.insertOpenNode(startNode);

      // Counts expanded nodes; the 201st removal gives up and empties both lists.
      int iterationCount = 0;
      while(this.openList.size() > 0) {
         // Retrieve the next node from the open list and remove it
         short[] currentNode = (short[])this.openList.elementAt(0);
         this.openList.removeElement(currentNode);

         // Check if we've taken too many iterations
         if(++iterationCount > 200) {
            // Too many iterations, clean up and fail
            this.closedList.removeAllElements();
            this.openList.removeAllElements();
            return false;
         }

         // Check if we've reached the destination
         if(currentNode[0] == endCol && currentNode[1] == endRow) {
            // Found the path, add current node to the closed list and return true
            this.closedList.addElement(currentNode);
            return true;
         }

         // Loop over the 4 orthogonal neighbors (using direction offsets)
         for(int dir = 6; dir >= 0; dir -= 2) {
            // Calculate the neighbor’s coordinates
            int neighborX = currentNode[0] + Piece.directionOffsets[dir][0];
            int neighborY = currentNode[1] + Piece.directionOffsets[dir][1];

            // Calculate the movement cost to the neighbor
            int movementCost = currentNode[2] + movementCost(neighborX, neighborY, piece, blockAllies);

            // Skip if neighbor is blocked or too costly to move into
            if(movementCost - currentNode[2] < 2000) {
               // If there's already a shorter or equal path in the open/closed lists, skip it
               if(!this.hasCheaperNode(this.openList, neighborX, neighborY, movementCost) && 
                  !this.hasCheaperNode(this.closedList, neighborX, neighborY, movementCost)) {

                  // Create a new neighbor node
                  short[] neighborNode = new short[5];
                  neighborNode[0] = (short)neighborX;              // X coordinate of the neighbor
                  neighborNode[1] = (short)neighborY;              // Y coordinate of the neighbor
                  neighborNode[2] = (short)movementCost;           // Cost to move to this neighbor
                  // Example: cost 5 at (3,4) with the goal at (6,8) gives 5 + 10 * (3 + 4) = 75.
                  neighborNode[3] = (short)(movementCost + 10 * (Math.abs(neighborX - endCol) + Math.abs(neighborY - endRow)));
                  // Heuristic, using Manhattan distance to the goal
                  neighborNode[4] = (short)this.closedList.size(); // Parent index in the closed list for tracing back

                  // Check if neighbor already exists in the open list and whether the new path is cheaper
                  short[] existingNode = findNode(this.openList, neighborX, neighborY);
                  // Reached only when any open node here costs more than movementCost, per the
                  // check above, so it is always replaced.
                  if(existingNode != null) {
                     if(existingNode[2] > movementCost) {
                        // Replace the existing node with the cheaper one
                        this.openList.removeElement(existingNode);
                        this.insertOpenNode(neighborNode);
                     }
                  } else {
                     // If not already present, insert the neighbor node into the open list
                     this.insertOpenNode(neighborNode);
                  }
               }
            }
         }

         // After processing all neighbors, add the current node to the closed list
         this.closedList.addElement(currentNode);
      }

      // If the open list is empty and we haven't found a path, return false
      this.closedList.removeAllElements();
      this.openList.removeAllElements();
      return false;
   }

   // Rewind the path
   private void tracePath(Vector pathQueue) {
      // Must follow a successful findPath. It walks parent indices from the goal back to the
      // start, then drops the start cell the unit already stands on. For example, the route S to A
      // to G yields [G, A]. Nodes are appended, so callers empty the queue first.
      int index = this.closedList.size() - 1;

      short[] node;
      do {
         node = (short[])this.closedList.elementAt(index);
         pathQueue.addElement(node);
      } while((index = node[4]) != -1);

      pathQueue.removeElementAt(pathQueue.size() - 1);
   }

   /**
    * Each living unit in mode 2, or in mode 4 or 1 within squared distance 16 of piece, is pointed
    * at the target. This can include piece itself.
    */
   private void assistAllies(Piece piece, Piece target) {
      for(int i = 0; i < this.unitCount; ++i) {
         Piece ally;
         if(!(ally = this.units[i]).dead) {
            byte mode;
            if((mode = this.states[i][0]) == 2 || ((mode == 4 || mode == 1) && piece.distanceSquared(ally.tileX, ally.tileY) <= 16)) {
               this.setTarget(target, i);
            }
         }
      }

   }

   /**
    * When no special is pending (specialType below zero) and the cooldown has run out, the first
    * available special is fired at the stored tile. Returns the selected index, or -1 when there
    * is none or that piece is dead.
    */
   public final int beginTurn() {
      board.cursorMode = 0;
      this.state = 10;
      super.beginTurn();
      this.recording = false;
      this.replaying = false;
      this.cancelRequested = this.inputReceived = false;
      if(this.selectedIndex >= 0 && !board.pieces[this.selectedIndex].dead) {
         this.linkSupportUnits();
         if(this.specialType < 0) {
            int special = -1;

            for(int i = 0; i < 3; ++i) {
               if(this.specialsAvailable[i]) {
                  special = i;
                  break;
               }
            }

            if(special >= 0 && this.cooldown <= 0) {
               this.launchSpecial(GameCanvas.tileToPixelX(this.specialTargetColumn), GameCanvas.tileToPixelY(this.specialTargetRow), special);
            }
         }

         return this.selectedIndex;
      } else {
         return -1;
      }
   }

   /**
    * A failed base check still counts as success while chosenTarget is alive and attackable.
    */
   public final boolean checkPath() {
      boolean result;
      if(!(result = super.checkPath())) {
         Piece piece = board.pieces[this.selectedIndex];
         if(this.chosenTarget != null && !this.chosenTarget.dead && piece.canAttack(this.chosenTarget)) {
            return true;
         }
      }

      return result;
   }

   /**
    * Uses squared distance, and ties keep the earlier piece. Enemies at 10000 or more are never
    * returned.
    */
   private Piece findNearestEnemy(Piece piece) {
      int nearest = -1;
      int nearestDistance = 10000;
      PlayerController enemy = this.opponent();

      int h;
      Piece other;
      int distance;
      for(h = enemy.startIndex; h < enemy.startIndex + enemy.unitCount; ++h) {
         if(!(other = board.pieces[h]).dead && (distance = piece.distanceSquared(other.tileX, other.tileY)) < nearestDistance) {
            nearestDistance = distance;
            nearest = h;
         }
      }

      if(nearest >= 0) {
         return board.pieces[nearest];
      } else {
         return null;
      }
   }

   /**
    * Both units must be alive. Squared distance below 16 counts even out of range; for example
    * (3,0) gives 9 and counts, while (4,0) gives 16 and does not.
    */
   private static boolean inContact(Piece attacker, Piece target) {
      return !attacker.dead && !target.dead?attacker.inRange(target) || target.inRange(attacker) || attacker.distanceSquared(target.tileX, target.tileY) < 16:false;
   }

   /**
    * Type-3 units that are not already waiting, watching, following or supporting are set to
    * follow the ally with the highest positive maxHealth minus health. If every such value is 0 or
    * less, none is chosen.
    */
   private void linkSupportUnits() {
      for(int i = 0; i < this.unitCount; ++i) {
         Piece support;
         if(!(support = this.units[i]).dead && support.category == 3) {
            byte mode;
            if((mode = this.states[i][0]) != 5 && mode != 6 && mode != 12 && mode != 10) {
               int bestValue = 0;
               int best = -1;

               Piece other;
               for(int j = 0; j < this.unitCount; ++j) {
                  int value = (other = this.units[j]).maxHealth - other.health;
                  if(!other.dead && support != other && value > bestValue) {
                     bestValue = value;
                     best = j;
                  }
               }

               // The ally's tile is captured now as the destination, and the old route is dropped
               // so it is rebuilt.
               if(best >= 0) {
                  this.saveState(i);
                  this.states[i][0] = 12;
                  other = this.units[best];
                  this.states[i][4] = (byte)other.tileX;
                  this.states[i][5] = (byte)other.tileY;
                  this.states[i][3] = other.pieceId;
                  this.pathQueues[i].removeAllElements();
               }
            }
         }
      }

   }

   /**
    * Mode 2 is not saved, but restoreState falls back to mode 2 anyway when no snapshot is held.
    */
   private void setTarget(Piece target, int slot) {
      if(this.states[slot][0] != 2) {
         this.saveState(slot);
      }

      this.states[slot][0] = 4;
      this.states[slot][4] = (byte)target.tileX;
      this.states[slot][5] = (byte)target.tileY;
      this.chosenTarget = target;
      this.pathQueues[slot].removeAllElements();
   }

   /**
    * The first enemy in contact, in board order, decides. Category 3 units switch to mode 11
    * instead of targeting.
    */
   private boolean engageEnemy(Piece piece, int slot) {
      PlayerController enemy = this.opponent();

      for(int h = enemy.startIndex; h < enemy.startIndex + enemy.unitCount; ++h) {
         Piece other;
         if(inContact(piece, other = board.pieces[h])) {
            if(piece.category != 3) {
               this.setTarget(other, slot);
            } else {
               this.saveState(slot);
               this.states[slot][0] = 11;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Clearing selectedIndex makes update pick the next ready unit. In mode 5, element 2 is a
    * countdown and is left as it is.
    */
   private void resetUnit(int slot) {
      this.units[slot].active = false;
      this.selectedIndex = -1;
      board.resetMarks();
      if(this.states[slot][0] != 5) {
         this.states[slot][2] = 0;
      }

   }

   /**
    * Example: damage 40 against health 10, with an attacker of type 0 on a target of type 2,
    * scores 40 - 10 + 100 = 130.
    */
   private static int scoreTarget(Piece attacker, Piece target) {
      byte bonus = 0;
      // Category 3 has no row in typeAdvantage, so it gets no bonus.
      if(attacker.category != 3) {
         bonus = typeAdvantage[attacker.category][target.category];
      }

      return attacker.computeDamage(target) - target.health + bonus;
   }

   private Piece pickBestTarget(Piece piece) {
      int count = 0;
      PlayerController enemy = this.opponent();

      int h;
      Piece other;
      for(h = enemy.startIndex; h < enemy.startIndex + enemy.unitCount; ++h) {
         if(!(other = board.pieces[h]).dead && piece.canAttack(other) && count < 5) {
            nearbyUnits[count++] = other;
         }
      }

      // Ties keep the earlier candidate; with no candidates the result is null.
      int bestIndex = -1;
      int bestScore = -10000;
      int score;
      for(int i = 0; i < count; ++i) {
         if((score = scoreTarget(piece, nearbyUnits[i])) > bestScore) {
            bestScore = score;
            bestIndex = i;
         }
      }

      return bestIndex < 0?null:nearbyUnits[bestIndex];
   }

   private void attemptAttack(Piece piece, int slot) {
      // Element 2 equal to 1 means this unit already engaged on an earlier call, so it now
      // finishes.
      if(this.states[slot][2] == 1) {
         this.resetUnit(slot);
      } else if(!this.engageEnemy(piece, slot)) {
         this.resetUnit(slot);
      } else {
         this.states[slot][2] = 1;
         if(board.aiLevel > 0) {
            this.assistAllies(piece, this.chosenTarget);
         }

      }
   }

   /**
    * State 10 decides for one unit per call. States 23, 100, 26 and 31 return to 10 with busy set,
    * and other states go to the base class.
    */
   public final void update() {
      switch(this.state) {
      case 10:
         if(this.selectedIndex < 0) {
            this.selectedIndex = this.nextReadyUnit(this.selectedIndex);
            board.cursorMode = 0;
            // With no ready unit left, the turn ends; the next call then resets state to 10.
            if(this.selectedIndex < 0) {
               this.sendEndTurn();
               this.state = 100;
               return;
            }
         }

         Piece piece;
         int col = (piece = board.pieces[this.selectedIndex]).tileX;
         int row = piece.tileY;
         // After onKey, the view jumps straight to the unit. Otherwise the unit waits until
         // stepToward returns true.
         if(this.cancelRequested) {
            board.scrollTo(piece.pixelX, piece.pixelY);
            this.busy = false;
         }

         if(!this.cancelRequested && !board.stepToward(col, row, 10)) {
            return;
         }

         // Falls back to slot 2 when the piece is not in units; the last match wins.
         int slot = 2;

         for(int i = 0; i < this.unitCount; ++i) {
            if(this.units[i] == piece) {
               slot = i;
            }
         }

         board.selectPiece(piece);
         PlayerController enemy = this.opponent();
         switch(this.states[slot][0]) {
         case 1:
            this.attemptAttack(piece, slot);
            return;
         case 2:
            this.chosenTarget = this.findNearestEnemy(piece);
            if(this.chosenTarget == null) {
               this.restoreState(slot);
               this.resetUnit(slot);
               return;
            }

            // Set after a wander step. Because endTurn keeps the unit selected, this second visit
            // ends its turn.
            if(this.states[slot][2] > 0) {
               this.states[slot][2] = 0;
               this.restoreState(slot);
               this.resetUnit(slot);
               return;
            }

            if(piece.category == 3 && inContact(piece, this.chosenTarget)) {
               this.states[slot][2] = 1;
               this.states[slot][0] = 11;
               if(board.aiLevel > 0) {
                  this.assistAllies(piece, this.chosenTarget);
               }

               return;
            }

            if(inContact(piece, this.chosenTarget)) {
               this.states[slot][2] = 1;
               this.setTarget(this.chosenTarget, slot);
               if(board.aiLevel > 0) {
                  this.assistAllies(piece, this.chosenTarget);
               }

               return;
            }

            // Wandering picks a random free neighbour, goes to mode 8 and then returns to mode 2.
            // Element 2 is set so the next mode 2 visit stops.
            int freeCount = 0;

            for(int dir = 6; dir >= 0; dir -= 2) {
               int nextCol = col + Piece.directionOffsets[dir][0];
               int nextRow = row + Piece.directionOffsets[dir][1];
               if(board.markAt(nextCol, nextRow) != -1) {
                  adjacentCells[freeCount][0] = (byte)nextCol;
                  adjacentCells[freeCount][1] = (byte)nextRow;
                  ++freeCount;
               }
            }

            if(freeCount > 0) {
               int choice = GameCanvas.randomInt(freeCount);
               this.states[slot][1] = 2;
               this.states[slot][4] = adjacentCells[choice][0];
               this.states[slot][5] = adjacentCells[choice][1];
               this.states[slot][2] = 1;
               this.states[slot][0] = 8;
            } else {
               this.restoreState(slot);
               this.resetUnit(slot);
            }

            return;
         case 3:
         case 4:
         case 12:
            this.chosenTarget = this.findNearestEnemy(piece);
            // A unit chasing in mode 4 attacks as soon as the nearest enemy is attackable, via
            // mode 9.
            if(this.states[slot][0] == 4 && this.chosenTarget != null && piece.canAttack(this.chosenTarget)) {
               this.saveState(slot);
               this.states[slot][3] = this.chosenTarget.pieceId;
               if(board.aiLevel > 0) {
                  this.assistAllies(piece, this.chosenTarget);
               }

               this.states[slot][0] = 9;
            } else {
               if(this.pathQueues[slot].size() <= 0) {
                  // The followed ally is hidden so the path may end on its cell
                  boolean allyHidden = false;
                  Piece ally = null;
                  if(this.states[slot][0] == 12 && !(ally = board.pieces[board.findPieceIndex(this.states[slot][3])]).dead) {
                     ally.dead = true;
                     allyHidden = true;
                  }

                  // The route is only computed here; the unit moves on a later call.
                  if(!this.findPath(col, row, this.states[slot][4], this.states[slot][5], piece, false)) {
                     this.states[slot][0] = 11;
                  } else {
                     this.tracePath(this.pathQueues[slot]);
                     // A route of one cell or fewer means the unit is already next to or on the
                     // destination.
                     if(this.pathQueues[slot].size() <= 1) {
                        if(this.states[slot][0] == 12) {
                           if(piece.actionPoints >= piece.readyThreshold) {
                              this.states[slot][0] = 10;
                           } else {
                              this.resetUnit(slot);
                           }
                        } else {
                           this.restoreState(slot);
                        }

                        this.closedList.removeAllElements();
                     }
                  }

                  if(allyHidden) {
                     ally.dead = false;
                  }

                  return;
               }

               boolean found = false;
               int lookahead = 6;
               int stepIndex;
               // The number of look-ahead steps is the smaller of 6 and the route length; for
               // example, a route of 3 gives 3.
               if((stepIndex = this.pathQueues[slot].size() - 1) + 1 < 6) {
                  lookahead = stepIndex + 1;
               }

               short[] step = null;
               int size = this.pathQueues[slot].size();
               // Pick the farthest reachable step among the next few path nodes
               for(int i = 0; i < lookahead; ++i) {
                  // i = 0 is the next cell, and higher i looks further along the route.
                  short[] candidate = (short[])this.pathQueues[slot].elementAt(size - 1 - i);
                  if(board.markAt(candidate[0], candidate[1]) != -1) {
                     step = candidate;
                     stepIndex = size - 1 - i;
                     found = true;
                  }
               }

               if(!found) {
                  if(this.states[slot][0] == 12 && piece.actionPoints >= piece.readyThreshold) {
                     this.states[slot][0] = 10;
                  } else if(!this.findPath(col, row, this.states[slot][4], this.states[slot][5], piece, true)) {
                     this.restoreState(slot);
                     this.resetUnit(slot);
                  } else {
                     this.pathQueues[slot].removeAllElements();
                     this.tracePath(this.pathQueues[slot]);
                     if(this.pathQueues[slot].size() <= 1) {
                        this.restoreState(slot);
                        this.closedList.removeAllElements();
                        this.resetUnit(slot);
                     } else {
                        short[] last = (short[])this.pathQueues[slot].elementAt(this.pathQueues[slot].size() - 1);
                        board.selectCell(last[0], last[1]);
                        if(board.pathLastIndex < 0) {
                           this.resetUnit(slot);
                        }
                     }
                  }
               } else {
                  this.activeUnit = piece;
                  this.endMove(step[0], step[1]);
                  if(board.pathLastIndex >= 0) {
                     board.cursorMode = 0;
                     // Drops the reached step and every step before it. For example, size 5 and
                     // stepIndex 2 removes 3 nodes and leaves indices 0 and 1.
                     int removeCount = this.pathQueues[slot].size() - stepIndex;

                     for(int i = 0; i < removeCount; ++i) {
                        this.pathQueues[slot].removeElementAt(this.pathQueues[slot].size() - 1);
                     }
                  } else if(this.states[slot][0] == 12 && piece.actionPoints >= piece.readyThreshold) {
                     this.states[slot][0] = 10;
                  } else {
                     this.resetUnit(slot);
                  }
               }
            }

            // Followers discard the route on every call, so it is rebuilt from the current cell.
            if(this.states[slot][0] == 12) {
               this.pathQueues[slot].removeAllElements();
            }

            return;
         case 5:
            // Element 2 counts down once per call; at zero the return mode takes over without
            // acting this call.
            if(--this.states[slot][2] <= 0) {
               this.states[slot][0] = this.states[slot][1];
            } else {
               this.attemptAttack(piece, slot);
            }

            return;
         case 6:
            for(int h = enemy.startIndex; h < enemy.startIndex + enemy.unitCount; ++h) {
               Piece other = board.pieces[h];
               // (v - a) * (b - v) >= 0 holds when v lies between a and b inclusive, in either
               // order. For example, a = 2, b = 5, v = 4 gives 2; v = 6 gives -4.
               if((other.tileX - this.states[slot][6]) * (this.states[slot][8] - other.tileX) >= 0 && (other.tileY - this.states[slot][7]) * (this.states[slot][9] - other.tileY) >= 0) {
                  this.states[slot][0] = this.states[slot][1];
                  break;
               }
            }

            this.attemptAttack(piece, slot);
            return;
         case 8:
            // endTurn later puts the return mode from element 1 back in place.
            this.activeUnit = piece;
            this.endMove(this.states[slot][4], this.states[slot][5]);
            return;
         case 9:
            this.chosenTarget = null;
            // Below AI level 1 the stored target id is used; otherwise the highest scoring target
            // is picked.
            if(board.aiLevel < 1) {
               int index = board.findPieceIndex(this.states[slot][3]);
               if(index >= 0) {
                  this.chosenTarget = board.pieces[index];
               }
            } else {
               this.chosenTarget = this.pickBestTarget(piece);
            }

            // A target at squared distance above 2, meaning not touching even diagonally, may
            // trigger a one-cell approach through mode 8, returning to mode 9.
            if(this.chosenTarget != null && (piece.category == 0 || board.aiLevel > 0) && piece.distanceSquared(this.chosenTarget.tileX, this.chosenTarget.tileY) > 2) {
               boolean moved = false;
               int bestDistance = piece.distanceSquared(this.chosenTarget.tileX, this.chosenTarget.tileY);

               for(int dir = Piece.directionOffsets.length - 2; dir >= 0; dir -= 2) {
                  int nextCol = col + Piece.directionOffsets[dir][0];
                  int nextRow = row + Piece.directionOffsets[dir][1];
                  int distance;
                  // The cell's mark must reach readyThreshold, which is stricter than the != -1
                  // test used elsewhere.
                  if((distance = this.chosenTarget.distanceSquared(nextCol, nextRow)) < bestDistance && board.markAt(nextCol, nextRow) >= piece.readyThreshold) {
                     bestDistance = distance;
                     this.states[slot][4] = (byte)nextCol;
                     this.states[slot][5] = (byte)nextRow;
                     moved = true;
                  }
               }

               if(moved) {
                  this.states[slot][1] = 9;
                  this.states[slot][0] = 8;
               }
            }

            if(this.states[slot][0] == 9) {
               // An invalid target ends the attack goal by restoring the saved mode.
               if(this.chosenTarget == null || !piece.canAttack(this.chosenTarget) || this.chosenTarget.dead) {
                  this.restoreState(slot);
                  return;
               }

               this.activeUnit = piece;
               this.targetUnit = this.chosenTarget;
               this.pathQueues[slot].removeAllElements();
               this.busy = true;
               this.startAttack();
               return;
            }

            return;
         case 10:
            this.targetUnit = board.pieces[board.findPieceIndex(this.states[slot][3])];
            // The ally is found by the id stored when linking; otherwise the goal ends.
            if(piece.canHealTile(this.targetUnit.tileX, this.targetUnit.tileY)) {
               this.activeUnit = piece;
               this.setAction(21, this.targetUnit.tileX, this.targetUnit.tileY);
               return;
            }

            this.restoreState(slot);
            return;
         case 11:
            this.chosenTarget = this.findNearestEnemy(piece);
            if(this.chosenTarget == null) {
               this.resetUnit(slot);
               this.restoreState(slot);
               return;
            } else {
               int farthest = piece.distanceSquared(this.chosenTarget.tileX, this.chosenTarget.tileY);
               int bestDir = -1;
               // Squared distance 36 or more, for example six cells in a straight line, ends the
               // retreat.
               if(this.chosenTarget.distanceSquared(col, row) >= 36) {
                  this.restoreState(slot);
                  return;
               }

               // Picks the free neighbour that increases the distance most. For example, from 9 a
               // neighbour giving 16 beats one giving 10.
               for(int dir = 6; dir >= 0; dir -= 2) {
                  int nextCol = col + Piece.directionOffsets[dir][0];
                  int nextRow = row + Piece.directionOffsets[dir][1];
                  int distance;
                  if((distance = this.chosenTarget.distanceSquared(nextCol, nextRow)) > farthest && board.markAt(nextCol, nextRow) != -1) {
                     farthest = distance;
                     bestDir = dir;
                  }
               }

               if(bestDir < 0) {
                  this.resetUnit(slot);
                  this.restoreState(slot);
                  return;
               } else {
                  this.states[slot][1] = 11;
                  this.states[slot][4] = (byte)(col + Piece.directionOffsets[bestDir][0]);
                  this.states[slot][5] = (byte)(row + Piece.directionOffsets[bestDir][1]);
                  this.states[slot][0] = 8;
                  return;
               }
            }
         default:
            return;
         }
      case 23:
      case 100:
      case 26:
      case 31:
         this.state = 10;
         this.busy = true;
         return;
      default:
         super.update();
      }

   }

   public final void onKey(short key) {
      // Bit 64 confirms the selection once. The resulting cancelRequested flag makes update skip
      // scrolling.
      if(!this.cancelRequested && (key & 64) != 0) {
         this.confirmSelection();
         this.cancelRequested = true;
         board.leftSoftKey = 57;
      }

   }

   public final void endTurn(boolean keepSelection) {
      if(this.selectedIndex >= 0) {
         Piece piece;
         (piece = board.pieces[this.selectedIndex]).active = false;
         // Falls back to slot 0 when the selected piece is not in units.
         int slot = 0;

         for(int i = 0; i < this.unitCount; ++i) {
            if(this.units[i] == board.pieces[this.selectedIndex]) {
               slot = i;
            }
         }

         boolean deselect = true;
         // Keeping the selection after a single step lets the same unit act again on the next
         // update.
         if(this.states[slot][0] == 8) {
            this.states[slot][0] = this.states[slot][1];
            deselect = false;
         }

         if(this.states[slot][0] == 12 && piece.actionPoints >= piece.readyThreshold) {
            this.states[slot][0] = 10;
            deselect = false;
         }

         if(!keepSelection && deselect) {
            this.selectedIndex = -1;
         }
      }

      // cancelRequested is carried over the base call so an earlier key press still skips
      // scrolling.
      boolean cancelled = this.cancelRequested;
      super.endTurn(keepSelection);
      this.cancelRequested = cancelled;
   }

   public final void startEffect() {
      this.effectType = this.specialType;
      this.specialType = -1;
      // beginTurn fires a special only once the cooldown is zero or less.
      this.cooldown = 4;
      this.state = 10;
   }

   public final void mergeUnit(Piece piece) {}

   /**
    * Only slots holding a snapshot change; others keep their current mode instead of falling back
    * to mode 2.
    */
   public final void resetAllStates() {
      for(int i = 0; i < this.unitCount; ++i) {
         if(this.savedStates[i][0] != 0) {
            this.restoreState(i);
         }
      }

   }
}
