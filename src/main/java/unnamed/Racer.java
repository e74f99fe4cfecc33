/*
 * Steers one car by itself around a looped waypoint line and draws it. update runs once per tick:
 * it records a finish, slows the car off-road and calls scanNeighbors to find cars in a box ahead.
 * It then picks the racing line or the detour line in ScreenRenderer, steers with a ramped
 * turnRate, accelerates and moves. After moving it advances pathIndex past crossed waypoints, sets
 * rank from computeRank, pushes overlapping cars apart in avoidOthers and counts gates and laps.
 * Cars read and write each other's fields through the static Race.racers array, such as blocked on
 * the car being passed, so results depend on update order. Heading is in degrees, with x following
 * cos and y following minus sin; update can push heading out of 0..359, and draw wraps it back by
 * one turn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Racer {
    
    /**
     * World position in the units of the waypoint and gate tables; draw subtracts
     * ScreenRenderer.scrollX and scrollY from it to get the screen position.
     */
    public int posX;
    public int posY;   
    /**
     * Facing in degrees. Movement adds cos to x and subtracts sin from y, so 0 points toward
     * larger x and 90 toward smaller y.
     */
    public int heading;
    /**
     * Divided by 20 before moving, so each full 20 adds one step of the heading vector per tick,
     * and any speed below 20 leaves the car in place.
     */
    public int speed;
    /**
     * Gained per tick up to 60% of maxSpeed; a third of it, 3 with the default, between 60% and
     * 80%.
     */
    public int acceleration = 10;
    /**
     * The default is always replaced in the constructor.
     */
    public int maxSpeed = 120;
    /**
     * Only half of it is used: a finished car loses brakeForce / 2 every fourth tick.
     */
    public int brakeForce = 20;
    /**
     * Signed turn speed. Positive turns left and raises heading; negative turns right. heading
     * moves by turnRate / 2 per tick, so a turnLimit of 18 caps turning at 9 degrees per tick.
     */
    public int turnRate;
    public int turnLimit = 18;     
    public int turnStep = 6;
    public int turnDir;
    /**
     * Starts at 1 and rises each time the car passes the first gate after all the others.
     */
    public int lap = 1;
    /**
     * Gates passed on the current lap. After a lap it restarts at 1 because the finishing gate
     * also counts as the first gate of the next lap.
     */
    public int checkpointHits = 0;
    public int[][] splitTimes = null;
    public boolean finished = false;
    public static int startHeading;
    public int desiredHeading = 0;
    /**
     * Index of the x value of the waypoint last passed. It steps by 2 and wraps to -2, so that
     * pathIndex + 2 addresses the first point again.
     */
    public int pathIndex = 0;
    public int slot;
    public int spriteVariant;
    /**
     * True while the car steers by detourLine instead of racingLine.
     */
    public boolean detouring;
    /**
     * Set while detouring once the way back looks clear; the waypoint check then ends the detour
     * when the next detour point is far enough ahead.
     */
    public boolean yielding;
    /**
     * Set on this car by another car that starts passing it; while set, this car does not start a
     * detour and instead matches a slower car ahead.
     */
    public boolean blocked;
    /**
     * Cleared at the start of each update. When a branch sets it, acceleration is skipped for that
     * tick.
     */
    public boolean braking;
    /**
     * Index in Race.racers of a detouring car found ahead by scanNeighbors, or -1. When several
     * match, the last one in scan order wins, not the closest.
     */
    public int nearestDetour;
    /**
     * Same as nearestDetour, for a car found ahead that is not detouring.
     */
    public int nearestBlocker;
    /**
     * Filled from index 0 by scanNeighbors with the racer indices seen ahead. It has one entry for
     * each other car in Race.racerCount when this car is built.
     */
    public int[] neighborIndices;
    public int neighborCount;
    public boolean turningLeft;
    public boolean turningRight;
    /**
     * Offset into ScreenRenderer.gates of the next gate to cross; always a multiple of 5.
     */
    private int checkpointIndex = 0;
    /**
     * Set true at the start of every update, so the acceleration test depends only on braking and
     * finished.
     */
    public boolean moved;
    /**
     * Ticks left until the next speed cut after finishing. It counts down 4, 3, 2, 1 and then
     * refills.
     */
    public int brakeCountdown = 4;   
    private ScreenRenderer renderer;
    private Race game;
    /**
     * Place from computeRank, refreshed each update; 1 is first.
     */
    public short rank;
    /**
     * Ring of five smoke puffs, each holding x, y and the frameTime it was made.
     */
    public long[][] trail = new long[5][3];
    /**
     * Direction in degrees from the previous waypoint to the target waypoint. It lays the crossing
     * line across the path in the waypoint test.
     */
    public int pathAngle;
   
    /**
     * Places the car, aims it at its first target waypoint and picks a top speed. It also
     * overwrites the static startHeading shared by all cars.
     */
    public Racer(int posX, int posY, int heading, ScreenRenderer renderer, Race game, int slot, int spriteVariant) {
        this.posX = posX;
        this.posY = posY;
        this.desiredHeading = heading;
        this.heading = heading;
        startHeading = heading;
        this.renderer = renderer;
        this.game = game;
        this.slot = slot;
        this.spriteVariant = spriteVariant;
        // One row per lap and one column per checkpoint. Each checkpoint takes five ints in
        // gates, so a 40-int map gives 8 columns. The update method indexes rows by lap and
        // lap - 1, so the lap count must stay below 11.
        this.splitTimes = new int[11][(ScreenRenderer.gates.length / 5)];
        // pathIndex names the waypoint just passed, so the car steers at the pair at pathIndex + 2
        // and pathIndex + 3. At start it aims at the second waypoint in racingLine.
        this.desiredHeading = Geometry.angleTo(this.posX, this.posY, ScreenRenderer.racingLine[this.pathIndex + 2], ScreenRenderer.racingLine[this.pathIndex + 3]);
        
        // Negative bearings are moved up by 360 so that steering compares values in 0..359 form.
        if (this.desiredHeading < 0) {
            this.desiredHeading += 360;
        }
        
        this.neighborIndices = new int[Race.racerCount -1];
        // Lower slots get more top speed. At difficulty 0, slot 0 gets 200 + 30 plus the value
        // RandomUtil.range(1, 16) returns, and slot 5 gets 200 + 0 plus that value. Each step of
        // Race.difficulty adds 4.
        this.maxSpeed = 200 + (5 - this.slot) * 6 + RandomUtil.range(1, 16) + Race.difficulty*4;
    }
    /**
     * Places are ordered by lap, then checkpointHits, then distance to the next checkpoint, with a
     * greater distance counting as further back. Each car found strictly ahead adds one place.
     * Comparing with itself adds nothing because every test is strict.
     */
    public final short computeRank() {
        // Starting at 1 and setting 2 when the player is ahead counts the player as one more car.
        // Example: a car on lap 2 with 3 hits, with the player on lap 2 with 4 hits and one racer
        // on lap 3, gets place 3.
        short rank = 1;
        if (this.lap < Race.player.lap) {
            rank = 2;
        } else if (this.lap == Race.player.lap) {
            if (this.checkpointHits < Race.player.checkpointHits) {
                rank = 2;
            } else if (this.checkpointHits == Race.player.checkpointHits && this.distanceToCheckpoint() > Race.player.distanceToCheckpoint()) {
                rank = 2;
            }
        }
        for (int i = 0; i < Race.racerCount; i++) {
            if (this.lap < Race.racers[i].lap) {
                ++rank;
            } else if (this.lap == Race.racers[i].lap) {
                if (this.checkpointHits < Race.racers[i].checkpointHits) {
                    ++rank;
                } else if (this.checkpointHits == Race.racers[i].checkpointHits && this.distanceToCheckpoint() > Race.racers[i].distanceToCheckpoint()) {
                    ++rank;
                }
            }
        }
        return rank;
    }
    /**
     * Treats this car as a rectangle of length cameraY - 10 and width cameraX - 5 around its
     * position. For each car in a higher slot, it tests the rectangle's sides against four sides
     * built around the other car. On any crossing, both cars are pushed 10 units apart and this
     * car takes the other's speed.
     */
    private void avoidOthers() {

        int head = 0;
        int ox1;
        int oy1;
        // head is 90 - heading wrapped into 0..359, the sideways direction used to offset corners
        // by half the width.
        if ((head = 90 - this.heading) >= 360) {
            head -= 360;
        } else if (head < 0) {
            head += 360;
        }
        int l = ScreenRenderer.cameraY - 10;
        int w = ScreenRenderer.cameraX - 5;
        // Corners 1 and 2 lie half a length behind along the heading, 3 and 4 half a length ahead.
        // Corners 1 and 3 are on one side and 2 and 4 on the other.
        int x1 = this.posX - (TrigTable.cos(this.heading) * l >> 10) / 2 - (w / 2 * TrigTable.cos(head) >> 10);
        int y1 = this.posY + (TrigTable.sin(this.heading) * l >> 10) / 2 - (w / 2 * TrigTable.sin(head) >> 10);
        int x2 = this.posX - (TrigTable.cos(this.heading) * l >> 10) / 2 + (w / 2 * TrigTable.cos(head) >> 10);
        int y2 = this.posY + (TrigTable.sin(this.heading) * l >> 10) / 2 + (w / 2 * TrigTable.sin(head) >> 10);
        int x3 = this.posX + (TrigTable.cos(this.heading) * l >> 10) / 2 - (w / 2 * TrigTable.cos(head) >> 10);
        int y3 = this.posY - (TrigTable.sin(this.heading) * l >> 10) / 2 - (w / 2 * TrigTable.sin(head) >> 10);
        int x4 = this.posX + (TrigTable.cos(this.heading) * l >> 10) / 2 + (w / 2 * TrigTable.cos(head) >> 10);
        int y4 = this.posY - (TrigTable.sin(this.heading) * l >> 10) / 2 + (w / 2 * TrigTable.sin(head) >> 10);
        // Starting after this car's slot means a pair is tested only from the lower slot's update.
        for (int i = this.slot + 1; i < Race.racerCount; ++i) {
            if (this.slot != i) {
                int head1;
                if ((head1 = 90 - Race.racers[i].heading) >= 360) {
                    head1 -= 360;
                } else if (head1 < 0) {
                    head1 += 360;
                }
                // The other car's width offsets use its own sideways direction, head1.
                ox1 = Race.racers[i].posX - (l >> 10) / 2 - (w / 2 * TrigTable.cos(head1) >> 10);
                oy1 = Race.racers[i].posY + (l >> 10) / 2 - (w / 2 * TrigTable.sin(head1) >> 10);
                int ox2 = Race.racers[i].posX - (l >> 10) / 2 + (w / 2 * TrigTable.cos(head1) >> 10);
                int oy2 = Race.racers[i].posY + (l >> 10) / 2 + (w / 2 * TrigTable.sin(head1) >> 10);
                int ox3 = Race.racers[i].posX + (l >> 10) / 2 - (w / 2 * TrigTable.cos(head1) >> 10);
                int oy3 = Race.racers[i].posY - (l >> 10) / 2 - (w / 2 * TrigTable.sin(head1) >> 10);
                int ox4 = Race.racers[i].posX + (l >> 10) / 2 + (w / 2 * TrigTable.cos(head1) >> 10);
                int oy4 = Race.racers[i].posY - (l >> 10) / 2 + (w / 2 * TrigTable.sin(head1) >> 10);
                // Sixteen calls cover every side of this rectangle against every side of the
                // other. Each call passes two segments as endpoint pairs shifted left by 10 into
                // fixed point.
                if (Geometry.quadsOverlap(x1 << 10, y1 << 10, x2 << 10, y2 << 10, 
                        ox1 << 10, oy1 << 10, ox2 << 10, oy2 << 10, null) || Geometry.quadsOverlap(x1 << 10, y1 << 10, x2 << 10, y2 << 10, 
                        ox2 << 10, oy2 << 10, ox4 << 10, oy4 << 10, null) || Geometry.quadsOverlap(x1 << 10, y1 << 10, x2 << 10, y2 << 10, 
                                ox3 << 10, oy3 << 10, ox4 << 10, oy4 << 10, null) || Geometry.quadsOverlap(x1 << 10, y1 << 10, x2 << 10, y2 << 10, 
                                        ox3 << 10, oy3 << 10, ox1 << 10, oy1 << 10, null) || Geometry.quadsOverlap(x2 << 10, y2 << 10, x4 << 10, y4 << 10, 
                                                ox1 << 10, oy1 << 10, ox2 << 10, oy2 << 10, null) || Geometry.quadsOverlap(x2 << 10, y2 << 10, x4 << 10, y4 << 10, 
                                                        ox2 << 10, oy2 << 10, ox4 << 10, oy4 << 10, null) || Geometry.quadsOverlap(x2 << 10, y2 << 10, x4 << 10, y4 << 10, 
                                                                ox3 << 10, oy3 << 10, ox4 << 10, oy4 << 10, null) || Geometry.quadsOverlap(x2 << 10, y2 << 10, x4 << 10, y4 << 10, 
                                                                        ox3 << 10, oy3 << 10, ox1 << 10, oy1 << 10, null) || Geometry.quadsOverlap(x3 << 10, y3 << 10, x4 << 10, y4 << 10, 
                                                                                ox1 << 10, oy1 << 10, ox2 << 10, oy2 << 10, null) || Geometry.quadsOverlap(x3 << 10, y3 << 10, x4 << 10, y4 << 10, 
                                                                                        ox2 << 10, oy2 << 10, ox4 << 10, oy4 << 10, null) || Geometry.quadsOverlap(x3 << 10, y3 << 10, x4 << 10, y4 << 10, 
                                                                                                ox3 << 10, oy3 << 10, ox4 << 10, oy4 << 10, null) || Geometry.quadsOverlap(x3 << 10, y3 << 10, x4 << 10, y4 << 10, 
                                                                                                        ox3 << 10, oy3 << 10, ox1 << 10, oy1 << 10, null) || Geometry.quadsOverlap(x3 << 10, y3 << 10, x1 << 10, y1 << 10, 
                                                                                                        ox1 << 10, oy1 << 10, ox2 << 10, oy2 << 10, null) || Geometry.quadsOverlap(x3 << 10, y3 << 10, x1 << 10, y1 << 10, 
                                                                                                                ox2 << 10, oy2 << 10, ox4 << 10, oy4 << 10, null) || Geometry.quadsOverlap(x3 << 10, y3 << 10, x1 << 10, y1 << 10, 
                                                                                                                        ox3 << 10, oy3 << 10, ox4 << 10, oy4 << 10, null) || Geometry.quadsOverlap(x3 << 10, y3 << 10, x1 << 10, y1 << 10, 
                                                                                                                                ox3 << 10, oy3 << 10, ox1 << 10, oy1 << 10, null)) {
                    // angle points from this car to the other. The other car moves 10 units along
                    // it and this car 10 units the opposite way, with y negated as in update.
                    int angle = Geometry.angleTo(this.posX, this.posY, Race.racers[i].posX, Race.racers[i].posY);
                    Racer other = Race.racers[i];
                    other.posX = (int) (other.posX + (TrigTable.cos(angle) * 10L >> 10));
                    other = Race.racers[i];
                    other.posY = (int) (other.posY - (TrigTable.sin(angle) * 10L >> 10));
                    this.posX = (int) (this.posX + (TrigTable.cos(180 + angle) * 10L >> 10));
                    this.posY = (int) (this.posY - (TrigTable.sin(180 + angle) * 10L >> 10));
                    // This car takes the other's speed, floored at 20, because a speed below 20
                    // would move it zero units per tick.
                    this.speed = Race.racers[i].speed;
                    if (this.speed < 20) {
                        this.speed = 20;
                    }
                }
            }
        }
    }
    
    
    /**
     * Runs one tick for this car. scanNeighbors runs before steering so the neighbor fields it
     * reads are current. Movement comes before the waypoint and gate tests so they see the new
     * position. computeRank runs before avoidOthers shifts cars.
     */
    public final void update() {
        // A lapCount of 0 means no finish is checked. Results are written once, in the row
        // for the car's current place, with its slot and the finishing tick.
        if (Race.lapCount != 0 && this.lap > Race.lapCount && !this.finished) {
            this.finished = true;
            // slotForRank is given the zero-based place.
            int row = Race.slotForRank(this.rank-1);
            
            Race.results[row][0] = this.slot;
            Race.results[row][1] = Race.frameCounter;
            
        }
        this.moved = true;
        
        this.braking = false;
        
        // Off-road costs 40 speed per tick, down to a floor of maxSpeed / 3 for unfinished cars.
        // With maxSpeed 240 the floor is 80, so a car at 100 drops to 80 after one tick. Finished
        // cars get no floor here.
        if (this.isOffRoad()) {
            
            // slow down on off-road tiles
            
            speed-=40;
            if (speed< maxSpeed/3 && !this.finished) {
                if (this.finished) {
                    speed=0;
                } else {
                    speed= maxSpeed/3;
                }
                
            }
        }
        // Steering chooses between the main line in racingLine and the detour line in detourLine.
        // Both lines use the same pathIndex, so they must hold the same number of points in the
        // same order.
        this.scanNeighbors();
        // Zero when no unfinished car is inside the box ahead.
        if (this.neighborCount != 0) {
            if (!detouring) {
                


                // Stays on the racing line when the only cars ahead are detouring, or when the
                // non-detouring car ahead is at least as fast.
                if (this.nearestBlocker == -1 || Race.racers[this.nearestBlocker].speed >= this.speed) {
                    desiredHeading = Geometry.angleTo(this.posX, this.posY, ScreenRenderer.racingLine[this.pathIndex + 2], ScreenRenderer.racingLine[this.pathIndex + 3]);                
                } else if (this.blocked) {
                    this.speed = Race.racers[this.nearestBlocker].speed;
                    this.braking = true;
                } else if (this.nearestDetour == -1) {
                    this.detouring = true;
                    Race.racers[this.nearestBlocker].blocked = true;
                    int angleDiff;
                    // Compares the bearing to the next racing point with the bearing to the
                    // matching detour point. Above 60 degrees, the target moves on one waypoint.
                    // Reaching the last pair wraps pathIndex to -2: with 40 entries, 36 becomes
                    // 38, which equals 38 and turns into -2, so the target becomes entries 0 and
                    // 1.
                    if ((angleDiff = Math.abs(Geometry.angleTo(this.posX, this.posY, ScreenRenderer.racingLine[this.pathIndex + 2], ScreenRenderer.racingLine[this.pathIndex + 3]) - Geometry.angleTo(this.posX, this.posY, ScreenRenderer.detourLine[this.pathIndex + 2], ScreenRenderer.detourLine[this.pathIndex + 3]))) > 180) {
                        angleDiff -= 180;
                    }
                    if (angleDiff > 60) {
                        this.pathIndex += 2;
                        if (this.pathIndex == ScreenRenderer.racingLine.length - 2) {
                            this.pathIndex = -2;
                        }
                    }
                    this.desiredHeading = Geometry.angleTo(this.posX, this.posY, ScreenRenderer.detourLine[this.pathIndex + 2], ScreenRenderer.detourLine[this.pathIndex + 3]);
                } else if (Race.racers[this.nearestDetour].speed < this.speed) {
                    this.speed = Race.racers[this.nearestDetour].speed;
                    this.braking = true;
                    this.detouring = true;
                    Race.racers[this.nearestBlocker].blocked = true;
                    int angleDiff;
                    if ((angleDiff = Math.abs(Geometry.angleTo(this.posX, this.posY, ScreenRenderer.racingLine[this.pathIndex + 2], ScreenRenderer.racingLine[this.pathIndex + 3]) - Geometry.angleTo(this.posX, this.posY, ScreenRenderer.detourLine[this.pathIndex + 2], ScreenRenderer.detourLine[this.pathIndex + 3]))) > 180) {
                        angleDiff -= 180;
                    }
                    if (angleDiff > 60) {
                        this.pathIndex += 2;
                        if (this.pathIndex == ScreenRenderer.racingLine.length - 2) {
                            this.pathIndex = -2;
                        }
                    }
                    this.desiredHeading = Geometry.angleTo(this.posX, this.posY, ScreenRenderer.detourLine[this.pathIndex + 2], ScreenRenderer.detourLine[this.pathIndex + 3]);
                } else {
                    this.detouring = true;
                    Race.racers[this.nearestBlocker].blocked = true;
                    int angleDiff;
                    if ((angleDiff = Math.abs(Geometry.angleTo(this.posX, this.posY, ScreenRenderer.racingLine[this.pathIndex + 2], ScreenRenderer.racingLine[this.pathIndex + 3]) - Geometry.angleTo(this.posX, this.posY, ScreenRenderer.detourLine[this.pathIndex + 2], ScreenRenderer.detourLine[this.pathIndex + 3]))) > 180) {
                        angleDiff -= 180;
                    }
                    if (angleDiff > 60) {
                        this.pathIndex += 2;
                        if (this.pathIndex == ScreenRenderer.racingLine.length - 2) {
                            this.pathIndex = -2;
                        }
                    }
                    this.desiredHeading = Geometry.angleTo(this.posX, this.posY, ScreenRenderer.detourLine[this.pathIndex + 2], ScreenRenderer.detourLine[this.pathIndex + 3]);
                }
            } else {
                if (this.nearestDetour != -1) {
                    if (Race.racers[this.nearestDetour].speed < this.speed) {
                        this.speed = Race.racers[this.nearestDetour].speed;
                        this.braking = true;
                    } else if (this.nearestBlocker != -1) {
                        if (Race.racers[this.nearestBlocker].speed > this.speed) {
                            this.yielding = true;
                        }
                    } else  {
                        this.yielding = true;
                    }
                } else if (Race.racers[this.nearestBlocker].speed > this.speed) {
                    this.yielding = true;
                }
                this.desiredHeading = Geometry.angleTo(this.posX, this.posY, ScreenRenderer.detourLine[this.pathIndex + 2], ScreenRenderer.detourLine[this.pathIndex + 3]);
            }
        } else if (!this.detouring) {
            this.desiredHeading = Geometry.angleTo(this.posX, this.posY, ScreenRenderer.racingLine[this.pathIndex + 2], ScreenRenderer.racingLine[this.pathIndex + 3]);
        } else {
            // Nothing is ahead while detouring, so the car is marked ready to rejoin the racing
            // line.
            this.yielding = true;
            this.desiredHeading = Geometry.angleTo(this.posX, this.posY, ScreenRenderer.detourLine[this.pathIndex + 2], ScreenRenderer.detourLine[this.pathIndex + 3]);
        }
        
        if (this.desiredHeading < 0) {
            this.desiredHeading += 360;
        }
        
        this.turningLeft = false;
        this.turningRight = false;
        if (finished) {
            // A finished car stops steering and holds the shared startHeading, which was set by
            // the last Racer built.
            desiredHeading=heading=startHeading;
        }
            // Picks a turn direction by comparing the target with the heading projected half a
            // turnRate ahead. When both lie on the same side of 180, a plain comparison decides.
            // Otherwise the car turns the short way across 0/360. Example: heading 350 and target
            // 10 differ by 340, which exceeds 180, and the target is below 180, so the car turns
            // left and heading climbs past 360.
            if (this.desiredHeading != this.heading) {
                
                
                if (this.desiredHeading <= 180 && this.heading + this.turnRate / 2 * 1 <= 180 || this.desiredHeading > 180 && this.heading + this.turnRate / 2 * 1 > 180) {
                    if (this.desiredHeading > this.heading + this.turnRate / 2 * 1) {
                        this.turningLeft = true;
                        this.turningRight = false;
                    } else if (this.desiredHeading < this.heading + this.turnRate / 2 * 1) {
                        this.turningLeft = false;
                        this.turningRight = true;
                    } else {
                        // The projected heading already equals the target, so heading snaps to it
                        // and turning stops.
                        this.turningLeft = false;
                        this.turningRight = false;
                        this.turnRate = 0;
                        this.turnDir = 0;
                        this.heading = this.desiredHeading;
                    }
                } else {
                    if (Math.abs(this.desiredHeading - this.heading) > 180 && this.desiredHeading < 180 || Math.abs(this.desiredHeading - this.heading) < 180 && this.desiredHeading > 180) {
                        this.turningLeft = true;
                        this.turningRight = false;
                    } else {
                        this.turningLeft = false;
                        this.turningRight = true;
                    }
                    // The target is within half a turnRate of 0 and the heading within that much
                    // of 360, or the reverse. This counts as reached, and heading snaps.
                    if (this.desiredHeading < Math.abs(this.turnRate / 2 * 1) && this.heading > 360 - Math.abs(this.turnRate / 2 * 1) || this.desiredHeading > 360 - Math.abs(this.turnRate / 2 * 1) && this.heading < Math.abs(this.turnRate / 2 * 1)) {
                        this.turningLeft = false;
                        this.turningRight = false;
                        this.turnRate = 0;
                        this.turnDir = 0;
                        this.heading = this.desiredHeading;
                    }
                }
            }
        
        // turnRate ramps by turnStep toward plus or minus turnLimit. Reversing direction first
        // resets it to 0. turnDir is the sprite row: 0 straight, 1 right, 2 left.
        if (this.turningLeft) {
            // Below the limit, after a rightward rate is reset to 0, the rate grows by turnStep:
            // 6, 12, 18 with the defaults. turnDir changes only while more than 10 degrees remain,
            // so small corrections keep the current sprite row.
            if (Math.abs(this.turnRate) < this.turnLimit) {
                if (this.turnRate < 0) {
                    this.turnRate = 0;
                }
                this.turnRate += this.turnStep;
                if (Math.abs(this.desiredHeading - this.heading) > 10) {
                    if (this.turnRate > this.turnLimit - 1) {
                        this.turnDir = 2;
                    } else {
                        this.turnDir = 2;
                    }
                }
            } else if (this.turnRate < 0) {
                if (this.turnRate < 0) {
                    this.turnRate = 0;
                }
                this.turnRate += this.turnStep * 3 / 2;
                if (Math.abs(this.desiredHeading - this.heading) > 10) {
                    if (Math.abs(this.turnRate) > this.turnLimit - 1) {
                        if (this.turnRate > 0) {
                            this.turnDir = 2;
                        } else {
                            this.turnDir = 1;
                        }
                    } else if (this.turnRate == 0) {
                        this.turnDir = 0;
                    } else if (this.turnRate > 0) {
                        this.turnDir = 2;
                    } else {
                        this.turnDir = 1;
                    }
                }
            }
        } else if (this.turningRight) {
            // Mirror of the left branch with negative rates: -6, -12, -18.
            if (Math.abs(this.turnRate) < this.turnLimit) {
                if (this.turnRate > 0) {
                    this.turnRate = 0;
                }
                this.turnRate -= this.turnStep;
                if (Math.abs(this.desiredHeading - this.heading) > 10) {
                    if (Math.abs(this.turnRate) > this.turnLimit - 1) {
                        this.turnDir = 1;
                    } else {
                        this.turnDir = 1;
                    }
                }
            } else if (this.turnRate > 0) {
                if (this.turnRate > 0) {
                    this.turnRate = 0;
                }
                this.turnRate -= this.turnStep * 3 / 2;
                if (Math.abs(this.desiredHeading - this.heading) > 10) {
                    if (Math.abs(this.turnRate) > this.turnLimit - 1) {
                        if (this.turnRate > 0) {
                            this.turnDir = 2;
                        } else {
                            this.turnDir = 1;
                        }
                    } else if (this.turnRate == 0) {
                        this.turnDir = 0;
                    } else if (this.turnRate > 0) {
                        this.turnDir = 2;
                    } else {
                        this.turnDir = 1;
                    }
                }
            }
        } else {
            // No turn is requested, so the car straightens out.
            this.turnRate = 0;
            this.turnDir = 0;
        }
        
        if (this.turnRate != 0) {
            // Snaps to the target when it is closer than half the turn rate, or when the two
            // differ by more than 345, as happens across 0/360. Example: heading 357 and target 10
            // differ by 347, so heading becomes 10. Otherwise heading moves by turnRate / 2 and
            // may leave 0..359 until draw wraps it.
            if (Math.abs(this.heading - this.desiredHeading) < Math.abs(this.turnRate) / 2 * 1 || Math.abs(this.heading - this.desiredHeading) > 345) {
                this.heading = this.desiredHeading;
                this.turningLeft = false;
                this.turningRight = false;
                this.turnRate = 0;
                this.turnDir = 0;
            } else {
                this.heading += this.turnRate / 2 * 1;
                // The same test after the step snaps a heading that has just come close to the
                // target.
                if (Math.abs(this.heading - this.desiredHeading) < Math.abs(this.turnRate) / 2 * 1 || Math.abs(this.heading - this.desiredHeading) > 345) {
                    this.heading = this.desiredHeading;
                    this.turningLeft = false;
                    this.turningRight = false;
                    this.turnRate = 0;
                    this.turnDir = 0;
                }
            }
        }
        // Acceleration tapers near top speed. With maxSpeed 240, a car at up to 144 gains 10 per
        // tick, 145 to 192 gains 3, 193 to 240 gains 1, and anything above 240 is clipped to 240.
        if (this.moved && !this.braking && !this.finished) {
            if (this.speed > this.maxSpeed) {
                this.speed = this.maxSpeed;
            } else if (this.speed > this.maxSpeed * 8 / 10) {
                ++this.speed;
            } else if (this.speed > this.maxSpeed * 6 / 10) {
                this.speed += this.acceleration / 3;
            } else {
                this.speed += this.acceleration;
            }
        }
        // With the default brakeForce, a finished car loses 10 speed every fourth tick and stops
        // outright once at or below 20.
        if (this.finished) {
            this.brakeCountdown--;
            if (this.brakeCountdown == 0) {
                this.speed -=(brakeForce / 2);
                this.brakeCountdown = 4;
            }
            if (this.speed <= 20) {
                this.speed=0;
            }
            
        }
        
        // speed / 20 is taken before multiplying, so speed 230 gives a factor of 11. y is negated
        // so that a positive sin moves toward smaller y.
        this.posX += this.speed / 20 * TrigTable.cos(this.heading) >> 10;
        this.posY += -(this.speed / 20 * TrigTable.sin(this.heading) >> 10);
        // pathAngle is the direction of the current segment. When pathIndex is -2, the previous
        // point is the last pair in the array, which closes the loop.
        if (!this.detouring) {
            if (this.pathIndex < 0) {
                this.pathAngle = Geometry.angleTo(ScreenRenderer.racingLine[ScreenRenderer.racingLine.length - 2], ScreenRenderer.racingLine[ScreenRenderer.racingLine.length - 1], ScreenRenderer.racingLine[this.pathIndex + 2], ScreenRenderer.racingLine[this.pathIndex + 3]);
            } else {
                this.pathAngle = Geometry.angleTo(ScreenRenderer.racingLine[this.pathIndex], ScreenRenderer.racingLine[this.pathIndex + 1], ScreenRenderer.racingLine[this.pathIndex + 2], ScreenRenderer.racingLine[this.pathIndex + 3]);
            }
        } else if (this.pathIndex < 0) {
            this.pathAngle = Geometry.angleTo(ScreenRenderer.detourLine[ScreenRenderer.detourLine.length - 2], ScreenRenderer.detourLine[ScreenRenderer.detourLine.length - 1], ScreenRenderer.detourLine[this.pathIndex + 2], ScreenRenderer.detourLine[this.pathIndex + 3]);
        } else {
            this.pathAngle = Geometry.angleTo(ScreenRenderer.detourLine[this.pathIndex], ScreenRenderer.detourLine[this.pathIndex + 1], ScreenRenderer.detourLine[this.pathIndex + 2], ScreenRenderer.detourLine[this.pathIndex + 3]);
        }
        if (this.pathAngle < 0) {
            this.pathAngle += 360;
        }
        
        // A waypoint counts as passed when the segment from 50 units behind the car to the car
        // crosses a 200-unit line through the target point. That line is perpendicular to
        // pathAngle.
        if (!this.detouring) {
            if (Geometry.quadsOverlap(this.posX - (50 * TrigTable.cos(360 - this.heading) >> 10) << 10, this.posY - (50 * TrigTable.sin(360 - this.heading) >> 10) << 10, this.posX << 10, this.posY << 10, (ScreenRenderer.racingLine[this.pathIndex + 2] - (100 * TrigTable.sin(this.pathAngle) >> 10) << 10), (ScreenRenderer.racingLine[this.pathIndex + 3] - (100 * TrigTable.cos(this.pathAngle) >> 10) << 10), (ScreenRenderer.racingLine[this.pathIndex + 2] + (100 * TrigTable.sin(this.pathAngle) >> 10) << 10), (ScreenRenderer.racingLine[this.pathIndex + 3] + (100 * TrigTable.cos(this.pathAngle) >> 10) << 10), null)) {
                this.pathIndex += 2;
                if (this.pathIndex == ScreenRenderer.racingLine.length - 2) {
                    this.pathIndex = -2;
                }
            }
        } else if (Geometry.quadsOverlap(this.posX - (50 * TrigTable.cos(360 - this.heading) >> 10) << 10, this.posY - (50 * TrigTable.sin(360 - this.heading) >> 10) << 10, this.posX << 10, this.posY << 10, (ScreenRenderer.detourLine[this.pathIndex + 2] - (100 * TrigTable.sin(this.pathAngle) >> 10) << 10), (ScreenRenderer.detourLine[this.pathIndex + 3] - (100 * TrigTable.cos(this.pathAngle) >> 10) << 10), (ScreenRenderer.detourLine[this.pathIndex + 2] + (100 * TrigTable.sin(this.pathAngle) >> 10) << 10), (ScreenRenderer.detourLine[this.pathIndex + 3] + (100 * TrigTable.cos(this.pathAngle) >> 10) << 10), null)) {
            this.pathIndex += 2;
            if (this.pathIndex == ScreenRenderer.detourLine.length - 2) {
                this.pathIndex = -2;
            }
            // A yielding car rejoins the racing line once the next detour point is more than 200
            // units ahead in x or in y. The differences are signed, so only larger x or larger y
            // counts. Rejoining clears blocked on the recorded blocker.
            if (this.detouring && this.yielding) {
                if (ScreenRenderer.detourLine[this.pathIndex + 2] - this.posX > 200 || ScreenRenderer.detourLine[this.pathIndex + 3] - this.posY > 200) {
                    this.detouring = false;
                    this.yielding = false;
                    this.braking = false;
                    if (this.nearestBlocker != -1) {
                        Race.racers[this.nearestBlocker].blocked = false;
                    }
                }
            }
        }
        // Rank uses the position after moving but before avoidOthers pushes cars apart.
        this.rank = this.computeRank();
        this.avoidOthers();
        // Uses the same trailing 50-unit segment, tested against the gate's first four ints, which
        // are its two endpoints.
        if (Geometry.quadsOverlap(this.posX - (50 * TrigTable.cos(360 - this.heading) >> 10) << 10, this.posY - (50 * TrigTable.sin(360 - this.heading) >> 10) << 10, this.posX << 10, this.posY << 10, ScreenRenderer.gates[this.checkpointIndex] << 10, ScreenRenderer.gates[this.checkpointIndex + 1] << 10, ScreenRenderer.gates[this.checkpointIndex + 2] << 10, ScreenRenderer.gates[this.checkpointIndex + 3] << 10, null)) {
            // With 8 gates, checkpointHits climbs from 0 to 8. The next crossing, through the
            // first gate again, exceeds 8. That tick goes into column 0 of the next lap's row, the
            // cell the first gate of that lap would use, and hits restart at 1.
            if (this.checkpointHits + 1 > ScreenRenderer.gates.length / 5) {
                this.splitTimes[this.lap][0] = Race.frameCounter;
                this.checkpointHits = 1;
                ++this.lap;
                // In knockout mode, later slots are shifted down over this car and the racer
                // count shrinks.
                if (Race.knockoutMode && this.rank == Race.racerCount + 1) {
                    Race.knockoutOrder[this.rank - 1] = this.slot;
                    for (int i = this.slot; i < Race.racerCount - 1; ++i) {
                        Race.racers[i] = Race.racers[i + 1];
                    }
                    --Race.racerCount;
                }
            } else {
                // Row lap - 1 and column checkpointHits, so the first gate of lap 1 writes cell
                // [0][0].
                this.splitTimes[this.lap - 1][this.checkpointHits] = Race.frameCounter;
                ++this.checkpointHits;
            }
            // Each gate spans five ints, so checkpointIndex + 4 == length - 1 marks the last gate.
            // With 40 ints, offset 35 wraps to 0.
            if (this.checkpointIndex + 4 == ScreenRenderer.gates.length - 1) {
                this.checkpointIndex = 0;
            } else {
                this.checkpointIndex += 5;
            }
        }
    }
    
    /**
     * The off-road tiles are pairs 4/5, 20/21, and so on up to 148/149, plus the listed id
     * ranges, all inclusive.
     */
    private boolean isOffRoad() {
        // Reads the tile id under the car's position.
        short tile = ScreenRenderer.tileAt(this.posX, this.posY);
        for (int i = 4; i < 149; i += 16) {
            if (tile == i || tile == i + 1) {
                return true;
            }
        }
        // A tile outside all six ranges is on-road.
        if ((tile < 74 || tile > 79) && (tile < 90 || tile > 95) && (tile < 161 || tile > 164) && (tile < 169 || tile > 207) && (tile < 212 || tile > 223) && (tile < 285 || tile > 287)) {
            return false;
        }
        return true;
    }
    /**
     * Finds unfinished cars inside a box ahead of this car, 150 units long and 150 wide. Each
     * match goes into neighborIndices and neighborCount. The last detouring match sets
     * nearestDetour and the last non-detouring match sets nearestBlocker.
     */
    private void scanNeighbors() {
        int counter = 0;
        int topRightX = 0;
        int topRightY = 0;
        int topLeftX = 0;
        int topLeftY = 0;
        int botLeftX = 0;
        int botLeftY = 0;
        // Reset on each call so that values from earlier ticks never survive.
        this.nearestDetour = -1;
        this.nearestBlocker = -1;
        this.neighborCount = 0;
        int head;
        if ((head = 90 - this.heading) >= 360) {
            head -= 360;
        } else if (head < 0) {
            head += 360;
        }
        // topRight and topLeft sit 75 units to either side of the car. botLeft and botRight are
        // 150 units further along the heading.
        topRightX = this.posX - (75 * TrigTable.cos(head) >> 10);
        topRightY = this.posY - (75 * TrigTable.sin(head) >> 10);
        topLeftX = this.posX + (75 * TrigTable.cos(head) >> 10);
        topLeftY = this.posY + (75 * TrigTable.sin(head) >> 10);
        botLeftX = this.posX + (TrigTable.cos(this.heading) * 150 >> 10) - (75 * TrigTable.cos(head) >> 10);
        botLeftY = this.posY - (TrigTable.sin(this.heading) * 150 >> 10) - (75 * TrigTable.sin(head) >> 10);
        int botRightX = this.posX + (TrigTable.cos(this.heading) * 150 >> 10) + (75 * TrigTable.cos(head) >> 10);
        int botRightY = this.posY - (TrigTable.sin(this.heading) * 150 >> 10) + (75 * TrigTable.sin(head) >> 10);
        // Each edge becomes y = slope * x + intercept with an integer slope, so division
        // truncates: an edge rising 149 over 150 gets slope 0. An edge with no x change also gets
        // slope 0.
        int slopeTR_TL;
        if (topLeftX - topRightX == 0) {
            slopeTR_TL = 0;
        } else {
            slopeTR_TL = (topLeftY - topRightY) / (topLeftX - topRightX);
        }
        int interceptTR_TL = topRightY - slopeTR_TL * topRightX;
        int slopeTR_BL;
        if (botLeftX - topRightX == 0) {
            slopeTR_BL = 0;
        } else {
            slopeTR_BL = (botLeftY - topRightY) / (botLeftX - topRightX);
        }
        int interceptTR_BL = topRightY - slopeTR_BL * topRightX;
        int slopeBL_BR;
        if (botRightX - botLeftX == 0) {
            slopeBL_BR = 0;
        } else {
            slopeBL_BR = (botRightY - botLeftY) / (botRightX - botLeftX);
        }
        int interceptBL_BR = botLeftY - slopeBL_BR * botLeftX;
        int slopeTL_BR;
        if (botRightX - topLeftX == 0) {
            slopeTL_BR = 0;
        } else {
            slopeTL_BR = (botRightY - topLeftY) / (botRightX - topLeftX);
        }
        int interceptTL_BR = topLeftY - slopeTL_BR * topLeftX;
        for (int i = 0; i < Race.racerCount; ++i) {
            if (i != this.slot && !Race.racers[i].finished) {
                int y1 = slopeTR_TL * Race.racers[i].posX + interceptTR_TL;
                int y2 = slopeTR_BL * Race.racers[i].posX + interceptTR_BL;
                int y3 = slopeBL_BR * Race.racers[i].posX + interceptBL_BR;
                int y4 = slopeTL_BR * Race.racers[i].posX + interceptTL_BR;
                // Which side of each edge line counts as inside depends on the heading's quadrant,
                // so each open quadrant has its own comparisons. At exactly 0, 90, 180 or 270, two
                // edges run straight up and down, so x is compared with corner x values instead. A
                // heading outside 0..359 matches no branch and finds nothing.
                if (this.heading > 0 && this.heading < 90) {
                    if (Race.racers[i].posY <= y1 && Race.racers[i].posY >= y3 && Race.racers[i].posY >= y2 && Race.racers[i].posY <= y4) {
                        // counter and neighborCount rise together, so entries 0 to neighborCount -
                        // 1 are the cars found.
                        this.neighborIndices[counter] = i;
                        ++counter;
                        if (Race.racers[i].detouring) {
                            this.nearestDetour = i;
                        } else {
                            this.nearestBlocker = i;
                        }
                        ++this.neighborCount;
                    }
                } else if (this.heading > 90 && this.heading < 180) {
                    if (Race.racers[i].posY <= y1 && Race.racers[i].posY >= y3 && Race.racers[i].posY <= y2 && Race.racers[i].posY >= y4) {
                        this.neighborIndices[counter] = i;
                        ++counter;
                        if (Race.racers[i].detouring) {
                            this.nearestDetour = i;
                        } else {
                            this.nearestBlocker = i;
                        }
                        ++this.neighborCount;
                    }
                } else if (this.heading > 180 && this.heading < 270) {
                    if (Race.racers[i].posY >= y1 && Race.racers[i].posY <= y3 && Race.racers[i].posY <= y2 && Race.racers[i].posY >= y4) {
                        this.neighborIndices[counter] = i;
                        ++counter;
                        if (Race.racers[i].detouring) {
                            this.nearestDetour = i;
                        } else {
                            this.nearestBlocker = i;
                        }
                        ++this.neighborCount;
                    }
                } else if (this.heading > 270 && this.heading < 360) {
                    if (Race.racers[i].posY <= y3 && Race.racers[i].posY >= y1 && Race.racers[i].posY <= y4 && Race.racers[i].posY >= y2) {
                        this.neighborIndices[counter] = i;
                        ++counter;
                        if (Race.racers[i].detouring) {
                            this.nearestDetour = i;
                        } else {
                            this.nearestBlocker = i;
                        }
                        ++this.neighborCount;
                    }
                } else if (this.heading == 0) {
                    if (Race.racers[i].posY <= y4 && Race.racers[i].posY >= y2 && Race.racers[i].posX <= botLeftX && Race.racers[i].posX >= topRightX) {
                        this.neighborIndices[counter] = i;
                        ++counter;
                        if (Race.racers[i].detouring) {
                            this.nearestDetour = i;
                        } else {
                            this.nearestBlocker = i;
                        }
                        ++this.neighborCount;
                    }
                } else if (this.heading == 90) {
                    if (Race.racers[i].posY <= y1 && Race.racers[i].posY >= y3 && Race.racers[i].posX <= botRightX && Race.racers[i].posX >= topLeftX) {
                        this.neighborIndices[counter] = i;
                        ++counter;
                        if (Race.racers[i].detouring) {
                            this.nearestDetour = i;
                        } else {
                            this.nearestBlocker = i;
                        }
                        ++this.neighborCount;
                    }
                } else if (this.heading == 180) {
                    if (Race.racers[i].posY <= y2 && Race.racers[i].posY >= y4 && Race.racers[i].posX <= topRightX && Race.racers[i].posX >= botLeftX) {
                        this.neighborIndices[counter] = i;
                        ++counter;
                        if (Race.racers[i].detouring) {
                            this.nearestDetour = i;
                        } else {
                            this.nearestBlocker = i;
                        }
                        ++this.neighborCount;
                    }
                } else if (this.heading == 270 && Race.racers[i].posY <= y3 && Race.racers[i].posY >= y1 && Race.racers[i].posX <= topLeftX && Race.racers[i].posX >= botRightX) {
                    this.neighborIndices[counter] = i;
                    ++counter;
                    if (Race.racers[i].detouring) {
                        this.nearestDetour = i;
                    } else {
                        this.nearestBlocker = i;
                    }
                    ++this.neighborCount;
                }
            }
        }
    }
   
    /**
     * Wraps heading by one turn and picks a sprite frame from heading and turn direction. It draws
     * the sprite relative to the scroll offset, then draws and records smoke when Race.showSmoke
     * is on.
     */
    public final void draw(Graphics g) {
        if (this.heading >= 360) {
            this.heading -= 360;
        } else if (this.heading < 0) {
            this.heading += 360;
        }
        // Headings fall into 24 frames of 15 degrees each, and each turnDir row holds 24 frames.
        // Heading 100 with turnDir 2 gives frame 6 + 48 = 54.
        int spriteIndex = (this.heading - this.heading % 15) / 15;
        g.setClip(0, 0, 176, 208);

        // spriteVariant % 3 + 1 picks one of lqaResources 1 to 3; resource 0 holds the smoke.
        switch ((this.spriteVariant % 3) + 1) {
            case 1:
                ScreenRenderer.lqaResources[1].drawFrame(g, spriteIndex + (this.turnDir * 24), this.posX - ScreenRenderer.scrollX, this.posY - ScreenRenderer.scrollY);
                break;
            case 2:
                ScreenRenderer.lqaResources[2].drawFrame(g, spriteIndex + (this.turnDir * 24), this.posX - ScreenRenderer.scrollX, this.posY - ScreenRenderer.scrollY);
                break;
            case 3:
                ScreenRenderer.lqaResources[3].drawFrame(g, spriteIndex + (this.turnDir * 24), this.posX - ScreenRenderer.scrollX, this.posY - ScreenRenderer.scrollY);
                break;
        }
        if (Race.showSmoke) {
            for (short i = 0; i < this.trail.length; i++) {
                // A puff is drawn while less than 420 frameTime units have passed since it was
                // made; the elapsed time selects the animation position.
                if (Race.frameTime - this.trail[i][2] < 420L) {
                    ScreenRenderer.lqaResources[0].drawAnimation(g, 5, Race.frameTime - this.trail[i][2], (int) (this.trail[i][0] - ScreenRenderer.scrollX), 
                    (int) (this.trail[i][1] - ScreenRenderer.scrollY), false);
                }
            }
            // A new puff is stored on odd frames when speed exceeds 40. On successive odd frames,
            // frameCounter % 5 runs 1, 3, 0, 2, 4, so all five entries are reused in turn.
            if (Race.frameCounter % 2 == 1 &&  speed>40) {
                int[] point = this.trailPoint();
                this.trail[Race.frameCounter % 5][0] = point[0];
                this.trail[Race.frameCounter % 5][1] = point[1];
                this.trail[Race.frameCounter % 5][2] = Race.frameTime;
            }
        }
    }
    
    /**
     * Builds the same four corners as avoidOthers and averages them. Each lengthwise and sideways
     * offset appears once with each sign, so the sum is four times the position and the result is
     * exactly (posX, posY).
     */
    private int[] trailPoint() {
        int head;
        if ((head = 90 - this.heading) >= 360) {
            head -= 360;
        } else if (head < 0) {
            head += 360;
        }
        int l = ScreenRenderer.cameraY - 10;
        int w = ScreenRenderer.cameraX - 5;
        int x1 = this.posX - (TrigTable.cos(this.heading) * l >> 10) / 2 - (w / 2 * TrigTable.cos(head) >> 10);
        int y1 = this.posY + (TrigTable.sin(this.heading) * l >> 10) / 2 - (w / 2 * TrigTable.sin(head) >> 10);
        int x2 = this.posX - (TrigTable.cos(this.heading) * l >> 10) / 2 + (w / 2 * TrigTable.cos(head) >> 10);
        int y2 = this.posY + (TrigTable.sin(this.heading) * l >> 10) / 2 + (w / 2 * TrigTable.sin(head) >> 10);
        int x3 = this.posX + (TrigTable.cos(this.heading) * l >> 10) / 2 - (w / 2 * TrigTable.cos(head) >> 10);
        int y3 = this.posY - (TrigTable.sin(this.heading) * l >> 10) / 2 - (w / 2 * TrigTable.sin(head) >> 10);
        int x4 = this.posX + (TrigTable.cos(this.heading) * l >> 10) / 2 + (w / 2 * TrigTable.cos(head) >> 10);
        int y4 = this.posY - (TrigTable.sin(this.heading) * l >> 10) / 2 + (w / 2 * TrigTable.sin(head) >> 10);
        int[] point = new int[]{-1, -1};
        point[0] = (x1 + x2 + x3 + x4) / 4;
        point[1] = (y1 + y2 + y3 + y4) / 4;
        return point;
    }
    
    /**
     * The distance is measured to the midpoint of the next checkpoint gate. It breaks ties in
     * place when cars share lap and checkpointHits.
     */
    public final long distanceToCheckpoint() {
        // Midpoint of the gate's two endpoints, using integer division.
        int checkpointX = (ScreenRenderer.gates[this.checkpointIndex] + ScreenRenderer.gates[this.checkpointIndex + 2]) / 2;
        int checkpointY = (ScreenRenderer.gates[this.checkpointIndex + 1] + ScreenRenderer.gates[this.checkpointIndex + 3]) / 2;
        return Geometry.distanceBetween(this.posX, this.posY, checkpointX, checkpointY);
    }
}
