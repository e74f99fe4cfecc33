/*
 * Simulates one kart per frame and draws it. update() reads the input flags and adjusts steering,
 * speed and heading, then detects guide-point and checkpoint gate crossings, pushes off other
 * racers and objects, recomputes rank and scrolls the view. The kart sits near a fixed screen
 * point (posX, posY) while its movement goes into the static ScreenRenderer scroll and tile
 * buffer, so a map position is the screen position plus scrollX/scrollY. Time off road, crashes,
 * and passing y 4300 in game mode 5 lead to a respawn, which jumps the scroll to a stored track
 * record and redraws the map buffer. Lap, checkpoint and rank changes feed the static achievement
 * flags and Race.stats, and draw() lays trail marks, plays the crash animation and picks the
 * sprite frame from heading and steerState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Kart {

    /**
     * Countdown for the brake and coast decrements. Each path that reaches 0 resets it to 1, so a
     * decrement happens on every call that brakes or coasts.
     */
    public int tickCounter;

    /**
     * Consecutive update() calls with non-zero speed and no crash. It drops to 0 at the end of
     * update() when the kart is stopped or crashed.
     */
    public int ridingFrames;

    /**
     * Screen anchor of the kart. After each move the drawn position is this anchor minus
     * offsetX/offsetY.
     */
    public int originX;
    public int originY;
    /**
     * Screen position of the kart. Map-space tests add ScreenRenderer.scrollX/scrollY to it, and
     * the gate and object tests also subtract tileSize.
     */
    public int posX;
    public int posY;
    /**
     * Signed steering amount: turnLeft raises it and turnRight lowers it by steerStep, and with
     * the defaults 3 and 21 it reaches ±21 exactly. Positive values raise the heading, which turns
     * the kart counter-clockwise on screen.
     */
    public int steerSpeed;
    /**
     * Degrees, with 0 pointing right and 90 pointing up the screen (move() scrolls upward when sin
     * is positive). update() adds to it without wrapping; crash() and draw() fold it back into [0,
     * 360) with one ±360 step.
     */
    public int heading;
    /**
     * Speed units. move() advances speed/20 whole pixels per frame along the heading, so the
     * default cap of 280 gives 14 pixels.
     */
    public int speed;
    /**
     * 0 selects free acceleration toward maxSpeed, and any other value takes the gear branch of
     * update(). The off-road floor handles only 0 and 1.
     */
    public int mode;
    public int acceleration;
    public int brakeAmount;
    public int maxSpeed;
    public int steerStep;
    public int steerLimit;
    /**
     * Target speed for each gearLevel 0..6. Gear 0 has target 0, so in gear mode a kart in gear 0
     * slows to a stop.
     */
    public static final int[] gearSpeeds = {0, 130, 180, 230, 270, 290, 300};
    public int gearLevel;
    /**
     * Divides 2 in the steerOffset step: 1 gives steps of 2, 2 gives steps of 1, and larger values
     * give 0. A value of 0 throws ArithmeticException once full lock is reached.
     */
    public int turnDivisor;
    /**
     * Extra offset that builds only while a turn key is held at full lock. It moves by
     * 2/turnDivisor per frame until its magnitude reaches 6, and resets to 0 when no turn key is
     * pressed.
     */
    public int steerOffset;
    /**
     * 0 is straight, 1 is turning right and 2 is turning left. draw() uses it to pick a block of
     * 24 sprite frames, and values 1 and 2 also cost speed/60 per frame.
     */
    public int steerState;
    /**
     * Added to acceleration after a drift-straightening frame, where it is set to 20. It is
     * cleared when the steering branch next runs with steerState 0.
     */
    public int boost;
    /**
     * Offset into ScreenRenderer.gates of the next gate to cross. It is always a multiple of 5 and
     * wraps to 0 after the last record.
     */
    public int checkpointIndex;

    /**
     * Current lap, starting at 1. Crossing gate 0 after every gate has been hit starts the next
     * lap.
     */
    public int lap;
    /**
     * Gates crossed in the current lap, from 1 up to gates.length / 5. The crossing after that
     * wraps it to 1 and increments lap.
     */
    public int checkpointHits;
    /**
     * Cleared on every update() and set only on the update whose lap crossing meets the finish
     * condition. draw() checks it before respawning a crashed kart.
     */
    public boolean finished;
    public boolean passedCheckpoint;
    public int lastCheckTime;
    /**
     * 1-based place from computeRank(). Equal progress gives equal ranks.
     */
    public short rank;
    /**
     * rank as sampled every 20 frames; it is the baseline for the places-gained statistics.
     */
    public short lastRank;
    /**
     * Even index into racingLine of the last guide point whose gate the kart crossed.
     */
    public int trackIndex;
    /**
     * Race.frameCounter value of the last backward guide-gate crossing. It is 0 after a forward
     * crossing or a respawn.
     */
    public int wrongWayTick;
    public boolean turnLeft;
    public boolean turnRight;
    public boolean throttle;
    public boolean braking;
    public boolean drifting;
    private Race game;
    private ScreenRenderer renderer;
    public boolean offRoad;
    /**
     * Set on the first off-road frame and held until the kart is back on the road or startRespawn
     * releases it. While it is set, draw() lays skid marks and, in gear 2 or above, jitters the
     * sprite row.
     */
    public boolean offRoadLatched;
    public long[][] skidMarks;

    public long[][] smokeMarks;

    /**
     * Race.frameCounter deadline. It is 20 frames after leaving the road for a respawn, or 15
     * frames after a respawn for the respawn to end, and 0 while on the road.
     */
    public int stateTimer;
    public boolean respawning;
    /**
     * Cycles 0..9, advancing once per draw(). While respawning the kart is drawn only for values
     * 6..9, which makes it blink.
     */
    public int blinkFrame;
    /**
     * Four record offsets into tileCoords, one per corner, or noValue. placeOnRespawnBlock picks
     * the respawn block from these.
     */
    private int[] respawnBlocks;
    private boolean collided;
    private short hitObjectType;
    /**
     * Offset into tileData of the record last examined by detectObjectHits. It names the hit
     * object only when collided is set.
     */
    private int hitObject;
    public boolean crashed;
    private static long crashTime;
    /**
     * Crash animation index, chosen in crash() from the heading quadrant.
     */
    private int facing;
    /**
     * Set by the first crash of a lap while recording. The next lap crossing consumes it instead
     * of awarding achieved[4].
     */
    private boolean crashedThisLap;
    /**
     * Set to racerCount + 1, the rank below last place, and used as the base for the places-gained
     * margin.
     */
    private int lastPlace;

    public static final short[] stepTable = {4, 10, 10, 6, 4, 10, 6, 4, 4, 8, 12, 16, 24};

    /**
     * Static, so these flags are shared by every kart; updateAchievements sets the indices 0..12.
     * achievedLatched keeps the flags that were earned on earlier calls.
     */
    public static boolean[] achieved = new boolean[13];
    public static boolean[] achievedLatched = new boolean[13];

    public static int instanceCount;

    /**
     * True until the first mode-0 update() or the first shiftUp().
     */
    public boolean firstFrame;

    /**
     * Screen displacement from originX/originY, kept within ±44 and ±52 by move().
     */
    public int offsetX, offsetY;

    /**
     * Puts the kart at rest at screen point x,y with heading h, on lap 1 with no gate hit.
     * Race.racerCount and ScreenRenderer.racingLine must already be set, because lastPlace and
     * trackIndex are derived from them.
     */
    public Kart(int x, int y, int h, ScreenRenderer t, Race g) {
        firstFrame = true;
        offRoad = false;
        offRoadLatched = false;
        tickCounter = 1;
        speed = 0;
        acceleration = 7;
        brakeAmount = 10;
        maxSpeed = 280;
        steerStep = 3;
        steerLimit = 21;
        turnDivisor = 1;
        checkpointIndex = 0;
        lap = 1;
        checkpointHits = 0;
        finished = false;
        passedCheckpoint = false;
        lastCheckTime = 0;
        trackIndex = 0;
        wrongWayTick = 0;
        offsetX = 0;
        offsetY = 0;
        stateTimer = 0;
        respawning = false;
        collided = false;
        crashed = false;
        crashedThisLap = false;
        originX = x;
        posX = x;
        originY = y;
        posY = y;
        heading = h;
        renderer = t;
        game = g;
        lastPlace = Race.racerCount + 1;
        // This overrides the 0 set above. Starting at the last pair makes the wrap rule in
        // update() treat the first crossing of point 0 as forward.
        trackIndex = ScreenRenderer.racingLine.length - 2;

        // Trail rings of [x, y, frameTime].
        skidMarks = new long[10][3];
        smokeMarks = new long[5][3];
    }

    /**
     * Clears both static flag arrays, which resets the achievements of every kart, and restarts
     * this kart's crash-per-lap tracking.
     */
    public final void resetAchievements() {
        for (int i = 0; i < achieved.length; i++) {
            achieved[i] = false;
            achievedLatched[i] = false;
        }
        crashedThisLap = false;
        lastPlace = Race.racerCount + 1;
    }

    /**
     * Eases the camera lead and scrolls the world by the speed. The 5 units a frame moved into
     * offsetX/offsetY are also added to the scroll, so easing leaves the map position (posX +
     * scrollX) unchanged. For example, at heading 0 with cos(0) at 1024, offsetX gains 5, which
     * moves the sprite 5 left, while dx gains 5·1024, which moves the view 5 right.
     */
    private void move() {
        int dx_d = 0, dy_d = 0;
        // Direction rounded down to a multiple of 15, the same step as the 24 sprite rows, so the
        // motion matches the drawn frame. Heading 97 moves as 90.
        int lockedHeading = heading - heading % 15;
        // A heading above 315 or below 45 grows the lead toward +44, which shows more road to the
        // right. Headings of exactly 45 and 315 fall into the easing-back branches.
        if (!(heading <= 315 && heading >= 45)) {
            if (offsetX < 44) {
                offsetX += (5 * TrigTable.cos(lockedHeading) >> 10);
                if (offsetX > 44) {
                    offsetX = 44;
                }
                dx_d += (5 * TrigTable.cos(lockedHeading));
            }
        } else if ((heading > 135 && heading < 225)) {
            if (offsetX > -44) {
                offsetX += (5 * TrigTable.cos(lockedHeading) >> 10);
                if (offsetX < -44) {
                    offsetX = -44;
                }
                dx_d += (5 * TrigTable.cos(lockedHeading));
            }
        } else if (((heading >= 270) && (heading <= 315)) || ((heading <= 90) && (heading >= 45))) {
            if (offsetX > 0) {
                offsetX -= (5 * TrigTable.cos(lockedHeading) >> 10);
                if (offsetX < 0) {
                    offsetX = 0;
                }
                dx_d -= (5 * TrigTable.cos(lockedHeading));
            } else if (offsetX < 0) {
                offsetX += (5 * TrigTable.cos(lockedHeading) >> 10);
                if (offsetX > 0) {
                    offsetX = 0;
                }
                dx_d += (5 * TrigTable.cos(lockedHeading));
            }
        } else if (((heading >= 90) && (heading <= 135)) || ((heading <= 270) && (heading >= 225))) {
            if (offsetX < 0) {
                offsetX -= (5 * TrigTable.cos(lockedHeading) >> 10);
                if (offsetX > 0) {
                    offsetX = 0;
                }
                dx_d -= (5 * TrigTable.cos(lockedHeading));
            } else if (offsetX > 0) {
                offsetX += (5 * TrigTable.cos(lockedHeading) >> 10);
                if (offsetX < 0) {
                    offsetX = 0;
                }
                dx_d += (5 * TrigTable.cos(lockedHeading));
            }
        }
        // Vertical lead: a heading of 226..314 (downward) pushes offsetY toward +52, and 46..134
        // pushes it toward -52. The other ranges ease it back to 0 as for x.
        if ((heading > 225 && heading < 315)) {
            if (offsetY < 52) {
                offsetY += -(5 * TrigTable.sin(lockedHeading) >> 10);
                if (offsetY > 52) {
                    offsetY = 52;
                }
                dy_d += -(5 * TrigTable.sin(lockedHeading));
            }
        } else if ((heading > 45 && heading < 135)) {
            if (offsetY > -52) {
                offsetY += -(5 * TrigTable.sin(lockedHeading) >> 10);
                if (offsetY < -52) {
                    offsetY = -52;
                }
                dy_d += -(5 * TrigTable.sin(lockedHeading));
            }
        } else if ((((heading >= 180) && (heading <= 225)) || ((heading <= 360) && (heading >= 315)))) {
            if (offsetY > 0) {
                offsetY -= -(5 * TrigTable.sin(lockedHeading) >> 10);
                if (offsetY < 0) {
                    offsetY = 0;
                }
                dy_d -= -(5 * TrigTable.sin(lockedHeading));
            } else if (offsetY < 0) {
                offsetY += -(5 * TrigTable.sin(lockedHeading) >> 10);
                if (offsetY > 0) {
                    offsetY = 0;
                }
                dy_d += -(5 * TrigTable.sin(lockedHeading));
            }
        } else if ((((heading >= 0) && (heading <= 45)) || ((heading <= 180) && (heading >= 135)))) {
            if (offsetY < 0) {
                offsetY -= -(5 * TrigTable.sin(lockedHeading) >> 10);
                if (offsetY > 0) {
                    offsetY = 0;
                }
                dy_d -= -(5 * TrigTable.sin(lockedHeading));
            } else if (offsetY > 0) {
                offsetY += -(5 * TrigTable.sin(lockedHeading) >> 10);
                if (offsetY < 0) {
                    offsetY = 0;
                }
                dy_d += -(5 * TrigTable.sin(lockedHeading));
            }
        }
        // Speed adds speed/20 whole pixels times the 1024-scaled cosine. For example, speed 280 at
        // heading 0 gives 14·1024, one 14-pixel step, while speeds below 20 add nothing.
        int dx = dx_d + (((speed / 20) * TrigTable.cos(lockedHeading)));
        int dy = dy_d + -(((speed / 20) * TrigTable.sin(lockedHeading)));
        // Deltas are carried in 1/1024 units and shifted back, so the fraction is dropped each
        // frame: +4435 adds 4 while -4435 subtracts 5. The short cast keeps the scroll in 16 bits.
        ScreenRenderer.scrollX = (short) (((ScreenRenderer.scrollX << 10) + dx) >> 10);
        ScreenRenderer.mapOffsetX = (short) (((ScreenRenderer.mapOffsetX << 10) + dx) >> 10);

        ScreenRenderer.scrollY = (short) (((ScreenRenderer.scrollY << 10) + dy) >> 10);
        ScreenRenderer.mapOffsetY = (short) (((ScreenRenderer.mapOffsetY << 10) + dy) >> 10);
        // At the top edge the scroll stops at 0, and the overshoot moves the sprite instead by
        // being added to offsetY. The tile counter and map offset restart at 0 to match.
        if (ScreenRenderer.scrollY < 0) {
            offsetY -= ScreenRenderer.scrollY;
            if (offsetY > ScreenRenderer.scrollY + 52) {
                offsetY = ScreenRenderer.scrollY + 52;
            }
            ScreenRenderer.scrollY = 0;
            ScreenRenderer.scrollCounterY = 0;
            ScreenRenderer.mapOffsetY = 0;
        }
        if (ScreenRenderer.scrollX < 0) {
            offsetX -= ScreenRenderer.scrollX;
            if (offsetX > ScreenRenderer.scrollX + 44) {
                offsetX = ScreenRenderer.scrollX + 44;
            }
            ScreenRenderer.scrollX = 0;
            ScreenRenderer.scrollCounterX = 0;
            ScreenRenderer.mapOffsetX = 0;
        }
        // mapOffset must stay in [0, tileSize). Every tile boundary crossed shifts the tile buffer
        // once, and the loops handle moves longer than one tile. y crossings call
        // scrollMapUp/Down and x crossings call scrollMapLeft/Right.
        if (ScreenRenderer.mapOffsetY < 0) {
            while (ScreenRenderer.mapOffsetY < 0) {
                ScreenRenderer.scrollMapUp();
                ScreenRenderer.mapOffsetY += ScreenRenderer.tileSize;
            }
        } else if (ScreenRenderer.mapOffsetY >= ScreenRenderer.tileSize) {
            while (ScreenRenderer.mapOffsetY >= ScreenRenderer.tileSize) {
                ScreenRenderer.scrollMapDown();
                ScreenRenderer.mapOffsetY -= ScreenRenderer.tileSize;
            }
        }
        if (ScreenRenderer.mapOffsetX < 0) {
            while (ScreenRenderer.mapOffsetX < 0) {
                ScreenRenderer.scrollMapLeft();
                ScreenRenderer.mapOffsetX += ScreenRenderer.tileSize;
            }
        } else if (ScreenRenderer.mapOffsetX >= ScreenRenderer.tileSize) {
            while (ScreenRenderer.mapOffsetX >= ScreenRenderer.tileSize) {
                ScreenRenderer.scrollMapRight();
                ScreenRenderer.mapOffsetX -= ScreenRenderer.tileSize;
            }
        }
    }

    /**
     * Four corners of a rectangle centred on posX,posY: cameraY long along the heading and cameraX
     * wide, in screen coordinates. Corners 0 and 1 are on the end opposite the direction move()
     * moves, 2 and 3 on the leading end. 0/2 share one side and 1/3 the other.
     */
    private int[][] getCorners() {
        int[][] carCorners = new int[4][2];
        // cos(90 - heading) is sin(heading) and sin(90 - heading) is cos(heading), so the width
        // offset (sin h, cos h) lies at right angles to the screen heading vector (cos h, -sin h).
        // One ±360 step is enough for a heading in [0, 360).
        int tempHeading = 90 - heading;

        if (tempHeading >= 360) {
            tempHeading = tempHeading - 360;
        } else if (tempHeading < 0) {
            tempHeading = tempHeading + 360;
        }

        // At heading 0, with cos at 1024 and sin at 0, the corners are (posX - cameraY/2, posY -
        // cameraX/2), (posX - cameraY/2, posY + cameraX/2), (posX + cameraY/2, posY - cameraX/2)
        // and (posX + cameraY/2, posY + cameraX/2). Each half is taken after the shift, so odd
        // sizes round down.
        carCorners[0][0] = (posX - ((((TrigTable.cos(heading) * ScreenRenderer.cameraY) >> 10) / 2)) - ((((ScreenRenderer.cameraX / 2) * TrigTable.cos(tempHeading)) >> 10)));
        carCorners[0][1] = posY + ((((TrigTable.sin(heading) * ScreenRenderer.cameraY) >> 10) / 2)) - ((((ScreenRenderer.cameraX / 2) * TrigTable.sin(tempHeading)) >> 10));

        carCorners[1][0] = (posX - ((((TrigTable.cos(heading) * ScreenRenderer.cameraY) >> 10) / 2)) + ((((ScreenRenderer.cameraX / 2) * TrigTable.cos(tempHeading)) >> 10)));
        carCorners[1][1] = posY + ((((TrigTable.sin(heading) * ScreenRenderer.cameraY) >> 10) / 2)) + ((((ScreenRenderer.cameraX / 2) * TrigTable.sin(tempHeading)) >> 10));

        carCorners[2][0] = (posX + ((((TrigTable.cos(heading) * ScreenRenderer.cameraY) >> 10) / 2)) - ((((ScreenRenderer.cameraX / 2) * TrigTable.cos(tempHeading)) >> 10)));
        carCorners[2][1] = posY - ((((TrigTable.sin(heading) * ScreenRenderer.cameraY) >> 10) / 2)) - ((((ScreenRenderer.cameraX / 2) * TrigTable.sin(tempHeading)) >> 10));

        carCorners[3][0] = (posX + ((((TrigTable.cos(heading) * ScreenRenderer.cameraY) >> 10) / 2)) + ((((ScreenRenderer.cameraX / 2) * TrigTable.cos(tempHeading)) >> 10)));
        carCorners[3][1] = posY - ((((TrigTable.sin(heading) * ScreenRenderer.cameraY) >> 10) / 2)) + ((((ScreenRenderer.cameraX / 2) * TrigTable.sin(tempHeading)) >> 10));

        return carCorners;
    }

    /**
     * One frame, in this order: off-road, steering, speed, heading, guide gates, kart contacts,
     * wall contacts, rank, scroll, checkpoints. Rank is taken before this frame's move()
     * movement.
     */
    public final void update() {
        // collision records only off-road contact this frame. It blocks mode-0 acceleration and
        // stops the drift boost from being set.
        boolean collision = false;

        // On off-road tiles, speed drops 2 per frame but not below a third of the cap: maxSpeed/3
        // in mode 0 (93 for 280), or the current gear's speed/3 in mode 1. A slower kart is raised
        // to that floor.
        if (updateOffRoad()) {
            collision = true;
            // A stopped kart is left at 0. In gear 0 the mode-1 floor is 0/3 = 0.
            if (speed != 0) {

                speed -= 2;

                if (mode == 0) {
                    if (speed < maxSpeed / 3) {
                        speed = (maxSpeed / 3);
                    }
                } else if (mode == 1) {

                    if (speed < gearSpeeds[gearLevel] / 3) {
                        speed = (gearSpeeds[gearLevel] / 3);
                    }
                }
            }
        }

        // A stopped or crashed kart skips steering, so steerSpeed and steerState keep last frame's
        // values.
        if ((speed != 0) && !crashed) {
            // Drifting with no steering, braking or off-road contact straightens the sprite and
            // sets boost 20, which the speed code below adds to acceleration.
            if (!drifting || (steerSpeed != 0) || braking || collision) {
                // The drift branch below leaves steerState at 0, so the next frame that steers
                // drops the boost here.
                if (steerState == 0) {
                    steerState = 0;
                    boost = 0;
                }
                // Turning left raises steerSpeed by steerStep toward +steerLimit, passing through
                // 0 if it was negative. With step 3 and limit 21 it goes 0, 3, 6 ... 21 in seven
                // frames.
                if (turnLeft) {

                    if ((steerSpeed >= 0) && (Math.abs(steerSpeed) < steerLimit)) {

                        steerSpeed += steerStep;

                        if (steerSpeed > (steerLimit - 1)) {
                            steerState = 2;
                        } else {
                            steerState = 2;
                        }
                    } else if (steerSpeed < 0) {

                        // While unwinding a right turn the sprite state follows the new sign, and
                        // a value of exactly 0 shows straight.
                        steerSpeed += steerStep;

                        if (Math.abs(steerSpeed) > (steerLimit - 1)) {
                            if (steerSpeed > 0) {
                                steerState = 2;
                            } else {
                                steerState = 1;
                            }
                        } else if (steerSpeed == 0) {

                            steerState = 0;
                        } else if (steerSpeed > 0) {
                            steerState = 2;
                        } else {
                            steerState = 1;
                        }
                    } else if (Math.abs(steerSpeed) == steerLimit) {
                        // This is reached only when steerSpeed equals +steerLimit. steerOffset
                        // then moves by 2/turnDivisor per frame, for example 0, -2, -4, -6 with
                        // divisor 1, and stops once its magnitude is 6.
                        if (Math.abs(steerOffset) < 6) {

                            steerOffset -= 2 / turnDivisor;
                        }
                    }
                } else if (turnRight) {

                    // Turning right mirrors turning left: steerSpeed falls by steerStep toward
                    // -steerLimit and the sprite state is 1.
                    if ((steerSpeed <= 0) && (Math.abs(steerSpeed) < steerLimit)) {

                        steerSpeed -= steerStep;

                        if (Math.abs(steerSpeed) > (steerLimit - 1)) {
                            steerState = 1;
                        } else {
                            steerState = 1;
                        }
                    } else if (steerSpeed > 0) {

                        steerSpeed -= steerStep;

                        if (Math.abs(steerSpeed) > (steerLimit - 1)) {
                            if (steerSpeed > 0) {
                                steerState = 2;
                            } else {
                                steerState = 1;
                            }
                        } else if (steerSpeed == 0) {
                            steerState = 0;
                        } else if (steerSpeed > 0) {
                            steerState = 2;
                        } else {
                            steerState = 1;
                        }
                    } else if (Math.abs(steerSpeed) == steerLimit) {
                        // This is reached only at exactly -steerLimit, and steerOffset grows by
                        // 2/turnDivisor up to 6.
                        if (Math.abs(steerOffset) < 6) {

                            steerOffset += 2 / turnDivisor;
                        }
                    }
                } else {
                    // With no turn key, steerSpeed returns toward 0 by steerStep and snaps to 0
                    // once it is within one step, for example 5, 2, 0 with step 3.
                    if (steerSpeed > 0) {
                        if (Math.abs(steerSpeed) > steerStep) {
                            steerSpeed -= steerStep;
                            steerState = 2;
                        } else {
                            steerSpeed = 0;
                            steerState = 0;
                        }
                    } else if (steerSpeed < 0) {
                        if (Math.abs(steerSpeed) > steerStep) {

                            steerSpeed += steerStep;
                            steerState = 1;
                        } else {
                            steerSpeed = 0;
                            steerState = 0;
                        }
                    }

                    steerOffset = 0;
                }

                // Below a magnitude of 6 the straight sprite is kept. With step 3 the turning
                // frame therefore first shows on the second frame of a turn (3, then 6).
                if ((steerSpeed < 6) && (steerSpeed > -6)) {
                    steerState = 0;
                }
            } else {
                steerState = 0;
                boost = 20;
            }
        }

        // The turning sprites cost speed/60 per frame: 280 loses 4, while any speed under 60 loses
        // nothing.
        if ((steerState == 2) || (steerState == 1)) {

            speed -= (speed / 60);
        }

        if (mode == 0) {

            if (firstFrame) {
                firstFrame = false;
            }

            // Mode 0 acceleration tiers. With maxSpeed 280: below 168 add acceleration + boost;
            // 168..224 add acceleration/3 + boost; 224..252 add 1 unless drifting; 252..280 add 1
            // every other frame; above 280 add 1 every fifth frame, so speed can creep past
            // maxSpeed. Holding a turn key or being off road blocks all of it.
            if (throttle && !collision && !turnLeft && !turnRight) {

                if (speed > maxSpeed) {

                    if (Race.frameCounter % 5 == 0) {
                        speed++;
                    }
                } else if (speed > ((maxSpeed * 9) / 10)) {

                    if (Race.frameCounter % 2 == 0) {
                        speed++;
                    }
                } else if (speed > ((maxSpeed * 8) / 10)) {
                    if (!drifting) {
                        speed++;
                    }
                } else if (speed > ((maxSpeed * 6) / 10)) {
                    if (drifting) {
                        speed++;
                    } else {
                        speed += acceleration / 3 + boost;
                    }
                } else {
                    speed += acceleration + boost;
                }
            } else if (braking) {

                // Braking subtracts brakeAmount on each call, since tickCounter returns to 1, with
                // a floor of 60. Braking alone therefore does not bring a moving mode-0 kart to
                // rest.
                tickCounter--;

                if (tickCounter == 0) {
                    speed -= brakeAmount;
                    if (speed < 60) {
                        speed = 60;
                    }
                    tickCounter = 1;
                }
            }
        } else {

            // Gear mode. In gear 0, or at a speed above the gear's target, speed creeps up by 1
            // every fifth frame, and the correction further down pulls it back toward the target.
            if ((gearLevel == 0) || (speed > gearSpeeds[gearLevel])) {

                if (Race.frameCounter % 5 == 0) {
                    speed++;
                }
            } else {
                // In gears 2..6, below half the target only 1 is added per frame, for example
                // below 135 in gear 4 (270). From rest without drifting, gears 2..6 add 1 here and
                // the snap below returns the speed to 0; gear 1 adds 7 and moves off.
                if ((gearLevel > 1) && (speed < (gearSpeeds[gearLevel] / 2))) {
                    speed++;
                } else if (!drifting && (speed > ((maxSpeed * 9) / 10))) {
                    if (Race.frameCounter % 2 == 0) {
                        speed++;
                    }
                } else if (drifting) {

                    speed++;
                } else if (speed > (gearSpeeds[gearLevel] * 8) / 10) {

                    speed++;
                } else if (!drifting) {

                    // Below 80% of the gear target (104 in gear 1) the full acceleration is added.
                    // Above that, the branch before adds 1.
                    speed += acceleration;
                }
            }

            // The drift boost applies only below 60% of maxSpeed (168 with 280), on top of the
            // tier above.
            if (drifting && (speed < ((maxSpeed * 6) / 10))) {
                speed += boost;
            }

            // Above target + acceleration/2 (target + 3 with acceleration 7), a tenth of the
            // excess is removed, so gear 3 (230) at 250 loses 2. In gear 0 a flat acceleration
            // comes off instead, so the kart slows by about 7 per frame.
            if ((gearLevel != 0) && (speed >= (gearSpeeds[gearLevel]) + acceleration / 2)) {
                speed -= (speed - gearSpeeds[gearLevel]) / 10;
            } else if ((gearLevel == 0) && (speed >= (gearSpeeds[gearLevel]) + acceleration / 2)) {
                speed -= acceleration;
            }

            // Speeds under the acceleration (7) snap to 0, which also catches negative results of
            // the gear-0 decay.
            if (speed < acceleration) {
                speed = 0;
            }
        }

        // The heading turns only while steerSpeed is non-zero and the opposite key is not held, so
        // unwinding a turn does not rotate the kart back.
        if ((speed != 0) && (steerSpeed != 0) && ((steerSpeed < 0) || !turnRight) && ((steerSpeed > 0) || !turnLeft)) {
            // Up to half the limit (10 with limit 21) the turn rate is steerSpeed/2 truncated, so
            // 9 gives 4 degrees. Beyond that it is a fixed 6 degrees per frame in the direction of
            // the sign.
            if (Math.abs(steerSpeed) <= (steerLimit / 2)) {
                heading += ((steerSpeed / 2) * 1);
            } else {
                heading += ((Math.abs(steerSpeed) / steerSpeed) * (12 / 2) * 1);
            }
        }

        // racingLine is a closed loop of x,y guide points. Only points inside the 176x208 view plus
        // visibleMargin are tested.
        if (!respawning && !crashed) {

            for (int c = 0; c < ScreenRenderer.racingLine.length; c += 2) {

                short dx = ScreenRenderer.racingLine[c];
                short dy = ScreenRenderer.racingLine[c + 1];

                if ((dx > ScreenRenderer.scrollX - ScreenRenderer.visibleMargin) && (dx < ScreenRenderer.scrollX + 176 + ScreenRenderer.visibleMargin) && (dy > ScreenRenderer.scrollY - ScreenRenderer.visibleMargin) && (dy < ScreenRenderer.scrollY + 208 + ScreenRenderer.visibleMargin)) {
                    int angle;

                    // The gate direction runs from the previous guide point to this one; point 0
                    // uses the last point, which closes the loop.
                    if (c == 0) {
                        angle = Geometry.angleTo((long) ScreenRenderer.racingLine[ScreenRenderer.racingLine.length - 2], (long) ScreenRenderer.racingLine[ScreenRenderer.racingLine.length - 1], (long) ScreenRenderer.racingLine[c], (long) ScreenRenderer.racingLine[c + 1]);
                    } else {

                        angle = Geometry.angleTo((long) ScreenRenderer.racingLine[c - 2], (long) ScreenRenderer.racingLine[c - 1], (long) ScreenRenderer.racingLine[c], (long) ScreenRenderer.racingLine[c + 1]);
                    }

                    // angleTo results below 0 are moved into [0, 360).
                    if (angle < 0) {
                        angle += 360;
                    }

                    // The kart segment reaches 25 units either side of the map position (pos +
                    // scroll - tileSize) along the heading, since cos(360 - h) and sin(360 - h)
                    // are cos h and -sin h. The gate segment reaches 120 units either side of the
                    // guide point. All coordinates are shifted left by 10 for the test, and
                    // crossing the gate at trackIndex again is ignored.
                    if (Geometry.quadsOverlap((posX + ScreenRenderer.scrollX - ScreenRenderer.tileSize - ((25 * TrigTable.cos((360 - heading)) >> 10))) << 10, (posY + ScreenRenderer.scrollY - ScreenRenderer.tileSize - ((25 * TrigTable.sin((360 - heading)) >> 10))) << 10, (posX + ScreenRenderer.scrollX - ScreenRenderer.tileSize + ((25 * TrigTable.cos((360 - heading)) >> 10))) << 10, (posY + ScreenRenderer.scrollY - ScreenRenderer.tileSize + ((25 * TrigTable.sin((360 - heading)) >> 10))) << 10,
                            (ScreenRenderer.racingLine[c] - ((120 * TrigTable.sin(angle) >> 10))) << 10,
                            (ScreenRenderer.racingLine[c + 1] - ((120 * TrigTable.cos(angle) >> 10))) << 10,
                            (ScreenRenderer.racingLine[c] + ((120 * TrigTable.sin(angle) >> 10))) << 10,
                            (ScreenRenderer.racingLine[c + 1] + ((120 * TrigTable.cos(angle) >> 10))) << 10, null) && (c != trackIndex)) {

                        // wrongWayTick records the frame a gate was crossed backwards and is 0 after
                        // a forward crossing. Wrapping from the last point to 0 counts as forward,
                        // and from 0 to the last as backward.
                        if (c > trackIndex) {

                            if ((trackIndex == 0) && (c == (ScreenRenderer.racingLine.length - 2))) {

                                wrongWayTick = Race.frameCounter;
                            } else {
                                wrongWayTick = 0;
                            }

                        } else if (c < trackIndex) {
                            if ((trackIndex == (ScreenRenderer.racingLine.length - 2)) && (c == 0)) {

                                wrongWayTick = 0;
                            } else {

                                wrongWayTick = Race.frameCounter;
                            }
                        }
                        // Any crossing, forward or backward, becomes the new reference, and a
                        // later point in the same loop can replace it within the frame.
                        trackIndex = c;
                    }
                }
            }
        }

        // Both collision passes can move the scroll before rank is taken.
        collideWithRacers();

        collideWithObjects();
        rank = computeRank();

        // Every 20 frames, places gained since the last sample are added to six Race.stats
        // entries; for example, moving from rank 4 to 2 adds 2 to each. Losing places adds
        // nothing, but the baseline still moves.
        if ((Race.frameCounter % 20) == 0) {
            if (rank < lastRank) {
                Race.stats[0] += lastRank - rank;
                Race.stats[1] += lastRank - rank;
                Race.stats[2] += lastRank - rank;
                Race.stats[4] += lastRank - rank;
                Race.stats[3] += lastRank - rank;
                Race.stats[5] += lastRank - rank;
            }
            lastRank = rank;
        }

        // Scrolling runs only when moving, so the camera lead holds still while the kart is at
        // rest.
        if (speed != 0) {
            move();
            posX = originX - offsetX;
            posY = originY - offsetY;
        }

        // In game mode 5, a map y beyond 4300 respawns the kart, taking the anchors from the
        // records under its current corners.
        if ((Race.gameMode == 5) && ((posY + ScreenRenderer.scrollY) > 4300)) {
            respawnBlocks = blocksUnderCorners();
            startRespawn();
        }

        finished = false;

        // gates holds the checkpoint gates as records of 5: x1, y1, x2, y2, flag. The kart segment is the
        // same 50 pixel one used for guide gates.
        if (Geometry.quadsOverlap((posX + ScreenRenderer.scrollX - ScreenRenderer.tileSize - ((25 * TrigTable.cos((360 - heading)) >> 10))) << 10, (posY + ScreenRenderer.scrollY - ScreenRenderer.tileSize - ((25 * TrigTable.sin((360 - heading)) >> 10))) << 10, (posX + ScreenRenderer.scrollX - ScreenRenderer.tileSize + ((25 * TrigTable.cos((360 - heading)) >> 10))) << 10, (posY + ScreenRenderer.scrollY - ScreenRenderer.tileSize + ((25 * TrigTable.sin((360 - heading)) >> 10))) << 10, (ScreenRenderer.gates[checkpointIndex] << 10), (ScreenRenderer.gates[checkpointIndex + 1] << 10), (ScreenRenderer.gates[checkpointIndex + 2] << 10), (ScreenRenderer.gates[checkpointIndex + 3] << 10),
                null)) {

            // Each crossing of the expected gate counts. With N gates (5N values), hits run 1..N
            // within a lap, and the next crossing, which is at gate 0 again, starts a new lap with
            // hits at 1.
            checkpointHits++;

            if (checkpointHits > (ScreenRenderer.gates.length / 5)) {

                checkpointHits = 1;
                lap++;

                if (Race.recording) {
                    updateAchievements(true);
                }

                passedCheckpoint = true;
                lastCheckTime = Race.frameCounter;

                // The finish test is met by the player being past lapCount when lapCount is set,
                // by a knockout race with the player last or first of two, or by a timed race that
                // is out of time. It reads Race.player, not this kart, so the player's state
                // decides whether the crossing kart is marked finished.
                if (((Race.lapCount != 0) && (Race.player.lap > Race.lapCount)) || (Race.knockoutMode && ((Race.player.rank == (Race.racerCount + 1)) || (Race.player.rank == 1 && Race.racerCount == 1))) || (Race.timedRace && (Race.timeRemaining <= 0))) {
                    finished = true;

                    // The result row is chosen from this kart's zero-based place through
                    // Race.slotForRank.
                    int slot = Race.slotForRank(rank - 1);

                    Race.results[slot][0] = -1;
                    Race.results[slot][1] = Race.frameCounter;
                }
            } else if (ScreenRenderer.gates[checkpointIndex + 4] == 1) {
                if ((checkpointHits != 1) || (lap != 1)) {
                    if (Race.recording) {
                        updateAchievements(false);
                    }
                    passedCheckpoint = true;
                    lastCheckTime = Race.frameCounter;
                }
            }

            // Advances to the next 5-value record and wraps to 0 when this record's flag is the
            // last element of the array. For example, 8 gates (40 values) wrap from index 35.
            if ((checkpointIndex + 4) == ScreenRenderer.gates.length - 1) {
                checkpointIndex = 0;
            } else {
                checkpointIndex += 5;
            }
        }

        if (crashed || (speed == 0)) {
            ridingFrames = 0;
        } else {
            ridingFrames++;
        }
    }

    /**
     * Within update() this runs only while Race.recording is set, with newLap true on a lap change
     * and false on a flagged checkpoint. The place-margin flags are checked on every call, the
     * rest only on new laps.
     */
    public final void updateAchievements(boolean newLap) {
        // Achievements earned earlier are carried into the latched set.
        for (int a = 0; a < achieved.length; a++) {
            if (achieved[a]) {
                achievedLatched[a] = true;
            }
        }

        // lastPlace is racerCount + 1, so lastPlace - rank is the number of opponents
        // behind. rank never exceeds it, so the difference is at least 1.
        if (rank < lastPlace) {
            // A margin of 2 sets achieved[0] and a margin of 3..5 sets achieved[1]; a margin of 1
            // or above 5 sets nothing. For example, with 5 opponents lastPlace is 6, so rank 3
            // gives a margin of 3.
            switch (lastPlace - rank) {
                case 2: {
                    if (!achieved[0]) {
                        achieved[0] = true;
                    }
                    break;
                }

                case 3:
                case 4:
                case 5: {
                    if (!achieved[1]) {
                        achieved[1] = true;
                    }
                    break;
                }
            }
        }

        // A crash while recording sets crashedThisLap. The next lap then clears the flag instead of
        // setting achieved[4].
        if (newLap) {
            if (!achieved[4]) {
                if (!crashedThisLap) {
                    achieved[4] = true;
                } else {
                    crashedThisLap = false;
                }
            }

            // Awarded for starting lap 2 in first place.
            if ((lap == 2) && (rank == 1)) {
                achieved[2] = true;
            }

            // Counts opponents who are at least two laps down. For example, on lap 4 any opponent
            // still on lap 2 or lower counts.
            int nLapTwoBehind = 0;

            for (int opponent = 0; opponent < Race.racerCount; opponent++) {
                if (Race.racers[opponent].lap <= (lap - 2)) {
                    ++nLapTwoBehind;
                }
            }

            // Higher counts also set and latch every lower lapped flag, and counts above 5 set
            // nothing.
            switch (nLapTwoBehind) {
                case 1:
                    if (!achieved[8]) {
                        achieved[8] = true;
                    }
                    break;

                case 2:
                    if (!achieved[9]) {
                        achieved[8] = true;
                        achievedLatched[8] = true;
                        achieved[9] = true;
                    }
                    break;

                case 3:
                    if (!achieved[10]) {
                        achieved[8] = true;
                        achievedLatched[8] = true;
                        achieved[9] = true;
                        achievedLatched[9] = true;
                        achieved[10] = true;
                    }
                    break;

                case 4:
                    if (!achieved[11]) {
                        achieved[8] = true;
                        achievedLatched[8] = true;
                        achieved[9] = true;
                        achievedLatched[9] = true;
                        achieved[10] = true;
                        achievedLatched[10] = true;
                        achieved[11] = true;
                    }
                    break;

                case 5:
                    if (!achieved[12]) {
                        achieved[8] = true;
                        achievedLatched[8] = true;
                        achieved[9] = true;
                        achievedLatched[9] = true;
                        achieved[10] = true;
                        achievedLatched[10] = true;
                        achieved[11] = true;
                        achievedLatched[11] = true;
                        achieved[12] = true;
                    }
                    break;
            }

            // The finishing lap crossing is the one that takes lap beyond lapCount. With lapCount
            // 0 this holds on every lap crossing.
            if (lap > Race.lapCount) {
                if (drifting) {
                    achieved[3] = true;
                }

                // Place flags 5..7 are exclusive, and a win also adds 1 to each of Race.stats
                // 11..16.
                switch (rank) {
                    case 1: {
                        achieved[5] = true;
                        achieved[6] = false;
                        achieved[7] = false;
                        ++Race.stats[11];
                        ++Race.stats[12];
                        ++Race.stats[13];
                        ++Race.stats[14];
                        ++Race.stats[15];
                        ++Race.stats[16];
                        break;
                    }

                    case 2: {
                        achieved[5] = false;
                        achieved[6] = true;
                        achieved[7] = false;
                        break;
                    }

                    case 3: {
                        achieved[5] = false;
                        achieved[6] = false;
                        achieved[7] = true;
                        break;
                    }

                    default: {
                        achieved[5] = false;
                        achieved[6] = false;
                        achieved[7] = false;
                        break;
                    }
                }
            }
        }
    }


    /**
     * Simplified tick without off-road, collision or checkpoint checks. move() runs even at
     * speed 0, so the camera offset keeps easing.
     */
    public final void accelerateTick() {
        // Throttle adds acceleration plus boost and is capped at maxSpeed here, unlike in
        // update().
        if (throttle) {
            speed += acceleration + boost;
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
        }

        move();
        posX = originX - offsetX;
        posY = originY - offsetY;
    }

    /**
     * Applies throttle as accelerateTick does, otherwise brakes down to 0 rather than 60. It then
     * scrolls and runs a checkpoint test that advances only checkpointIndex, with no hits, laps or
     * finish.
     */
    public final void brakeTick() {
        if (throttle) {
            speed += acceleration + boost;
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
        } else if (braking) {
            tickCounter--;
            if (tickCounter == 0) {
                speed -= brakeAmount;
                if (speed < 0) {
                    speed = 0;
                }
                tickCounter = 1;
            }
        }

        move();
        posX = originX - offsetX;
        posY = originY - offsetY;

        // Its kart segment runs from 50 behind to 14 ahead of pos + scroll along the heading, with
        // no tileSize subtraction, unlike in update().
        if (Geometry.quadsOverlap((posX + ScreenRenderer.scrollX - ((50 * TrigTable.cos((360 - heading)) >> 10))) << 10, (posY + ScreenRenderer.scrollY - ((50 * TrigTable.sin((360 - heading)) >> 10))) << 10, (posX + ScreenRenderer.scrollX + ((14 * TrigTable.cos((360 - heading)) >> 10))) << 10, (posY + ScreenRenderer.scrollY + ((14 * TrigTable.sin((360 - heading)) >> 10))) << 10, (ScreenRenderer.gates[checkpointIndex] << 10), (ScreenRenderer.gates[checkpointIndex + 1] << 10), (ScreenRenderer.gates[checkpointIndex + 2] << 10), (ScreenRenderer.gates[checkpointIndex + 3] << 10),
                null)) {
            // Same wrap as in update(), written as reaching gates.length.
            checkpointIndex += 5;
            if (checkpointIndex == ScreenRenderer.gates.length) {
                checkpointIndex = 0;
            }
        }
    }

    /**
     * Loses twice brakeAmount per call (20 by default), down to 0, and then scrolls; the input
     * flags are ignored.
     */
    public final void coastTick() {
        tickCounter--;
        if (tickCounter == 0) {
            speed -= (brakeAmount * 2);
            if (speed < 0) {
                speed = 0;
            }
            tickCounter = 1;
        }

        move();
        posX = originX - offsetX;
        posY = originY - offsetY;
    }

    /**
     * Tests the single tile at pos + scroll, with no tileSize offset, against a fixed set of tile
     * numbers.
     */
    private boolean isOffRoad() {
        short tile = ScreenRenderer.tileAt(posX + ScreenRenderer.scrollX, posY + ScreenRenderer.scrollY);

        boolean surface = false;

        // g runs 4, 20, ..., 148, so the tested pairs are 4/5, 20/21, ..., 148/149, ten pairs in
        // all.
        for (int g = 4; g < 149; g += 16) {
            if ((tile == g) || (tile == (g + 1))) {
                surface = true;

                break;
            }
        }

        if ((tile >= 74 && tile <= 79) || (tile >= 90 && tile <= 95) || (tile >= 161 && tile <= 164) || (tile >= 169 && tile <= 207) || (tile >= 212 && tile <= 223) || (tile >= 285 && tile <= 287)) {
            surface = true;
        }

        return surface;
    }

    /**
     * Going off road latches it, sets a 20 frame deadline, stores the corner track records
     * as the respawn anchor and clears skid marks. Still on it at the deadline means a respawn.
     */
    private boolean updateOffRoad() {
        offRoad = isOffRoad();

        // The first off-road frame, when not crashed, latches, sets the deadline, takes the
        // respawn anchors and starts a fresh skid ring.
        if ((offRoad) && (!offRoadLatched) && (!crashed)) {
            stateTimer = Race.frameCounter + 20;
            offRoadLatched = true;
            respawnBlocks = blocksUnderCorners();
            skidMarks = new long[10][3];
        } else if ((offRoad) && (offRoadLatched)) {
            if (stateTimer <= Race.frameCounter) {
                startRespawn();
            }
        } else if (respawning) {
            if (stateTimer < Race.frameCounter) {
                turnLeft = false;
                turnRight = false;

                respawning = false;
                crashed = false;
            }
        } else {
            // Back on the road, the deadline and the latch are cleared.
            stateTimer = 0;
            offRoadLatched = false;
        }

        return offRoad;
    }

    /**
     * Moves the kart onto a stored block if one is valid and starts the 15-frame respawn window.
     * The off-road latch is released, so a new spell off the road gets its own deadline.
     */
    private void startRespawn() {
        placeOnRespawnBlock();

        respawning = true;
        stateTimer = (Race.frameCounter + 15);
        offRoadLatched = false;
    }

    private void placeOnRespawnBlock() {
        short tile = ScreenRenderer.noValue;
        short blockX = ScreenRenderer.noValue;
        short blockY = ScreenRenderer.noValue;
        int[] arr = respawnBlocks;
        // Scanning from the last entry down, each valid entry overwrites the one before, so the
        // lowest-numbered valid corner wins, corner 0 first. Each record holds its type at the
        // offset and its x and y at xStride and yStride after it.
        for (int g = arr.length - 1; g >= 0; g--) {
            if (arr[g] != ScreenRenderer.noValue) {
                tile = ScreenRenderer.tileCoords[arr[g]];
                blockX = ScreenRenderer.tileCoords[arr[g] + ScreenRenderer.xStride];
                blockY = ScreenRenderer.tileCoords[arr[g] + ScreenRenderer.yStride];
            }
        }
        // With no valid entry, nothing is moved.
        if (tile != ScreenRenderer.noValue) {
            speed = 0;
            throttle = false;
            braking = false;
            if (mode == 1) {
                gearLevel = 0;
            }

            // The sprite goes back to 88,104, the centre of the 176x208 view, with no camera lead.
            posX = 88;
            posY = 104;
            offsetX = 0;
            offsetY = 0;
            // The scroll is set so that a target point inside the block lands under 88,104; types
            // 8, 10, 16 and 17 use a quarter point and other types the centre. For example, a
            // centred block at x 400 with width 64 gives scrollX = 400 + 32 - 88 = 344.
            switch (tile) {
                case 8: {
                    ScreenRenderer.scrollX = (short) (blockX + 3 * ScreenRenderer.blockWidths[tile] / 4 - posX);
                    ScreenRenderer.scrollY = (short) (blockY + 3 * ScreenRenderer.blockHeights[tile] / 4 - posY);
                    break;
                }

                case 10: {
                    ScreenRenderer.scrollX = (short) (blockX + ScreenRenderer.blockWidths[tile] / 4 - posX);
                    ScreenRenderer.scrollY = (short) (blockY + 3 * ScreenRenderer.blockHeights[tile] / 4 - posY);
                    break;
                }

                case 16: {
                    ScreenRenderer.scrollX = (short) (blockX + 3 * ScreenRenderer.blockWidths[tile] / 4 - posX);
                    ScreenRenderer.scrollY = (short) (blockY + ScreenRenderer.blockHeights[tile] / 4 - posY);
                    break;
                }

                case 17: {
                    ScreenRenderer.scrollX = (short) (blockX + ScreenRenderer.blockWidths[tile] / 4 - posX);
                    ScreenRenderer.scrollY = (short) (blockY + ScreenRenderer.blockHeights[tile] / 4 - posY);
                    break;
                }

                default: {
                    ScreenRenderer.scrollX = (short) (blockX + ScreenRenderer.blockWidths[tile] / 2 - posX);
                    ScreenRenderer.scrollY = (short) (blockY + ScreenRenderer.blockHeights[tile] / 2 - posY);
                    break;
                }
            }

            // The tile counters and sub-tile offsets are rebuilt from the new scroll. Because the
            // jump can span any number of tiles, the buffer is redrawn whole below rather than
            // shifted.
            ScreenRenderer.scrollCounterX = (short) (ScreenRenderer.scrollX / ScreenRenderer.tileSize);
            ScreenRenderer.scrollCounterY = (short) (ScreenRenderer.scrollY / ScreenRenderer.tileSize);

            ScreenRenderer.mapOffsetX = (short) (ScreenRenderer.scrollX % ScreenRenderer.tileSize);
            ScreenRenderer.mapOffsetY = (short) (ScreenRenderer.scrollY % ScreenRenderer.tileSize);

            // The heading is set along the racing line at the new spot, and all steering state is
            // cleared.
            heading = findNearestHeading();
            steerSpeed = 0;
            turnLeft = false;
            turnRight = false;
            steerState = 0;
            wrongWayTick = 0;

            ScreenRenderer.redrawMapBuffer();
        }
    }

    /**
     * Distance from the kart's map position to the midpoint of the next checkpoint gate; larger
     * means further from it.
     */
    public final long distanceToCheckpoint() {
        int[] position = mapPosition();

        // The gate midpoint is the average of its two end points, using integer division.
        return Geometry.distanceBetween(position[0], position[1], (ScreenRenderer.gates[checkpointIndex] + ScreenRenderer.gates[checkpointIndex + 2]) / 2, (ScreenRenderer.gates[checkpointIndex + 1] + ScreenRenderer.gates[checkpointIndex + 3]) / 2);
    }

    /**
     * Counts the opponents ahead: those on a higher lap, those on the same lap with more gate
     * hits, and those on the same lap and hits but nearer their next gate. Ties are not counted,
     * so level karts share a rank. For example, on lap 2 with 3 hits, one opponent on lap 3, one
     * on lap 2 with 4 hits and one level but closer give rank 4.
     */
    public final short computeRank() {
        short highest = 1;

        for (int racer = 0; racer < Race.racerCount; racer++) {
            if (lap < Race.racers[racer].lap) {
                ++highest;
            } else if (lap == Race.racers[racer].lap) {
                if (checkpointHits < Race.racers[racer].checkpointHits) {
                    ++highest;
                } else if ((checkpointHits == Race.racers[racer].checkpointHits) && (distanceToCheckpoint() > Race.racers[racer].distanceToCheckpoint())) {

                    ++highest;
                }
            }
        }

        return highest;
    }

    /**
     * Picks, by heading quadrant, one corner pair spread mainly along x and one spread mainly
     * along y, takes their midpoints and adds the scroll. At headings 0, 90, 180 and 270 this
     * lands on posX, posY plus the scroll, up to rounding; heading 90, for example, takes x
     * halfway along corners 2-3 and y halfway along corners 2-0.
     */
    public final int[] mapPosition() {
        int[][] kartCorners = getCorners();
        int[] coords = new int[]{-1, -1};

        if ((heading > 45) && (heading <= 135)) {

            coords[0] = (kartCorners[2][0] + ((kartCorners[3][0] - kartCorners[2][0]) / 2) + ScreenRenderer.scrollX);
            coords[1] = (kartCorners[2][1] + ((kartCorners[0][1] - kartCorners[2][1]) / 2) + ScreenRenderer.scrollY);
        } else if ((heading > 135) && (heading <= 225)) {

            coords[0] = (kartCorners[3][0] + ((kartCorners[1][0] - kartCorners[3][0]) / 2) + ScreenRenderer.scrollX);
            coords[1] = (kartCorners[3][1] + ((kartCorners[2][1] - kartCorners[3][1]) / 2) + ScreenRenderer.scrollY);
        } else if ((heading > 225) && (heading <= 315)) {

            coords[0] = (kartCorners[1][0] + ((kartCorners[0][0] - kartCorners[1][0]) / 2) + ScreenRenderer.scrollX);
            coords[1] = (kartCorners[1][1] + ((kartCorners[3][1] - kartCorners[1][1]) / 2) + ScreenRenderer.scrollY);
        } else if ((heading > 315) || (heading <= 45)) {

            coords[0] = (kartCorners[0][0] + ((kartCorners[2][0] - kartCorners[0][0]) / 2) + ScreenRenderer.scrollX);
            coords[1] = (kartCorners[0][1] + ((kartCorners[1][1] - kartCorners[0][1]) / 2) + ScreenRenderer.scrollY);
        }

        return coords;
    }

    /**
     * Heading from the nearest guide point toward the next one, wrapping from the last point to 0.
     * racingLine must hold at least one pair.
     */
    private int findNearestHeading() {
        int lowestInd = -1;
        long nearestDistance = -1;

        int[] targetPoint = mapPosition();

        int tmpX = targetPoint[0];
        int tmpY = targetPoint[1];

        for (int point = 0; point < ScreenRenderer.racingLine.length; point += 2) {
            long distance = Geometry.distanceBetween(tmpX, tmpY, ScreenRenderer.racingLine[point], ScreenRenderer.racingLine[point + 1]);

            // The first point seeds the minimum, and on equal distances the earlier point is kept.
            if ((point == 0) || (distance < nearestDistance)) {
                nearestDistance = distance;
                lowestInd = point;
            }
        }
        int guide;

        // The point after the last pair is point 0, which closes the loop.
        if (lowestInd == (ScreenRenderer.racingLine.length - 2)) {
            guide = 0;
        } else {
            guide = (lowestInd + 2);
        }

        return Geometry.angleTo((long) ScreenRenderer.racingLine[lowestInd], (long) ScreenRenderer.racingLine[lowestInd + 1], (long) ScreenRenderer.racingLine[guide], (long) ScreenRenderer.racingLine[guide + 1]);
    }

    /**
     * The track record under each corner, used as the respawn anchor by placeOnRespawnBlock.
     */
    private int[] blocksUnderCorners() {
        int[] out = new int[4];
        int[][] kartCorners = getCorners();

        for (int point = 0; point < out.length; point++) {
            out[point] = findBlockAt(kartCorners[point][0] + ScreenRenderer.scrollX, kartCorners[point][1] + ScreenRenderer.scrollY);
        }

        return out;
    }

    /**
     * Finds the tileCoords record that holds a map point. With sideFlag 1 records are searched by
     * their x field, otherwise by their y field. From the binary-search hit the loop walks back
     * one stride at a time while records start at or before the target and reach it, then hands
     * the earliest such record to Race.findBlock.
     */
    private static int findBlockAt(int posX, int posY) {
        int targetAxis = posX;
        int fixedAxis = posY;

        if (ScreenRenderer.sideFlag == 1) {
            int middle = Race.binarySearch(ScreenRenderer.tileCoords, ScreenRenderer.xStride, ScreenRenderer.stride, targetAxis);

            int startPos = middle;

            for (startPos = middle - ScreenRenderer.stride; (startPos > 0) && (ScreenRenderer.tileCoords[startPos + ScreenRenderer.xStride] <= targetAxis); startPos -= ScreenRenderer.stride) {
                if ((ScreenRenderer.blockWidths[ScreenRenderer.tileCoords[startPos]] + ScreenRenderer.tileCoords[startPos + ScreenRenderer.xStride]) < targetAxis) {
                    break;
                }
            }

            // The loop stops on a record that failed or at the start of the array, so one stride
            // forward is the earliest record that passed, or middle itself.
            startPos += ScreenRenderer.stride;
            return Race.findBlock(ScreenRenderer.tileCoords, startPos, targetAxis, fixedAxis);
        } else {
            int middle = Race.binarySearch(ScreenRenderer.tileCoords, ScreenRenderer.yStride, ScreenRenderer.stride, fixedAxis);

            int startPos = middle;

            for (startPos = middle - ScreenRenderer.stride; (startPos > 0) && (ScreenRenderer.tileCoords[startPos + ScreenRenderer.yStride] <= fixedAxis); startPos -= ScreenRenderer.stride) {
                if ((ScreenRenderer.blockWidths[ScreenRenderer.tileCoords[startPos]] + ScreenRenderer.tileCoords[startPos + ScreenRenderer.yStride]) < fixedAxis) {
                    break;
                }
            }

            startPos += ScreenRenderer.stride;
            return Race.findBlock(ScreenRenderer.tileCoords, startPos, targetAxis, fixedAxis);
        }
    }

    /**
     * Tests the kart's four edges (0-1, 1-3, 2-3, 2-0) against the same four edges of each
     * opponent's rectangle, 16 tests per opponent. This kart's corners have the scroll added,
     * while the opponent's corners are built from its posX/posY as they stand.
     */
    private void collideWithRacers() {
        int opponent = 0;
        int[][] kartCorners = getCorners();

        for (opponent = 0; opponent < Race.racerCount; opponent++) {
            // The opponent's corners use the getCorners formulas: rivalX/Y is corner 0, W/Z corner
            // 1, A/B corner 2 and C/D corner 3.
            int angle = 90 - Race.racers[opponent].heading;

            if (angle >= 360) {
                angle -= 360;
            } else if (angle < 0) {
                angle += 360;
            }

            int rivalX = (Race.racers[opponent].posX - ((((TrigTable.cos(Race.racers[opponent].heading) * ScreenRenderer.cameraY) >> 10) / 2)) - ((((ScreenRenderer.cameraX / 2) * TrigTable.cos(angle)) >> 10)));
            int rivalY = (Race.racers[opponent].posY + ((((TrigTable.sin(Race.racers[opponent].heading) * ScreenRenderer.cameraY) >> 10) / 2)) - ((((ScreenRenderer.cameraX / 2) * TrigTable.sin(angle)) >> 10)));

            int rivalW = (Race.racers[opponent].posX - ((((TrigTable.cos(Race.racers[opponent].heading) * ScreenRenderer.cameraY) >> 10) / 2)) + ((((ScreenRenderer.cameraX / 2) * TrigTable.cos(angle)) >> 10)));
            int rivalZ = (Race.racers[opponent].posY + ((((TrigTable.sin(Race.racers[opponent].heading) * ScreenRenderer.cameraY) >> 10) / 2)) + ((((ScreenRenderer.cameraX / 2) * TrigTable.sin(angle)) >> 10)));

            int rivalA = (Race.racers[opponent].posX + ((((TrigTable.cos(Race.racers[opponent].heading) * ScreenRenderer.cameraY) >> 10) / 2)) - ((((ScreenRenderer.cameraX / 2) * TrigTable.cos(angle)) >> 10)));
            int rivalB = (Race.racers[opponent].posY - ((((TrigTable.sin(Race.racers[opponent].heading) * ScreenRenderer.cameraY) >> 10) / 2)) - ((((ScreenRenderer.cameraX / 2) * TrigTable.sin(angle)) >> 10)));

            int rivalC = (Race.racers[opponent].posX + ((((TrigTable.cos(Race.racers[opponent].heading) * ScreenRenderer.cameraY) >> 10) / 2)) + ((((ScreenRenderer.cameraX / 2) * TrigTable.cos(angle)) >> 10)));
            int rivalD = (Race.racers[opponent].posY - ((((TrigTable.sin(Race.racers[opponent].heading) * ScreenRenderer.cameraY) >> 10) / 2)) + ((((ScreenRenderer.cameraX / 2) * TrigTable.sin(angle)) >> 10)));

            if ((Geometry.quadsOverlap((kartCorners[0][0] + ScreenRenderer.scrollX) << 10, (kartCorners[0][1] + ScreenRenderer.scrollY) << 10, (kartCorners[1][0] + ScreenRenderer.scrollX) << 10, (kartCorners[1][1] + ScreenRenderer.scrollY) << 10, (rivalX << 10),
                    rivalY << 10, rivalW << 10, rivalZ << 10,
                    null)) || (Geometry.quadsOverlap((kartCorners[0][0] + ScreenRenderer.scrollX) << 10, (kartCorners[0][1] + ScreenRenderer.scrollY) << 10, (kartCorners[1][0] + ScreenRenderer.scrollX) << 10, (kartCorners[1][1] + ScreenRenderer.scrollY) << 10, (rivalW << 10),
                    rivalZ << 10, rivalC << 10, rivalD << 10,
                    null)) || (Geometry.quadsOverlap((kartCorners[0][0] + ScreenRenderer.scrollX) << 10, (kartCorners[0][1] + ScreenRenderer.scrollY) << 10, (kartCorners[1][0] + ScreenRenderer.scrollX) << 10, (kartCorners[1][1] + ScreenRenderer.scrollY) << 10, (rivalA << 10),
                    rivalB << 10, rivalC << 10, rivalD << 10,
                    null)) || (Geometry.quadsOverlap((kartCorners[0][0] + ScreenRenderer.scrollX) << 10, (kartCorners[0][1] + ScreenRenderer.scrollY) << 10, (kartCorners[1][0] + ScreenRenderer.scrollX) << 10, (kartCorners[1][1] + ScreenRenderer.scrollY) << 10, (rivalA << 10),
                    rivalB << 10, (rivalX << 10), (rivalY << 10),
                    null)) || (Geometry.quadsOverlap((kartCorners[1][0] + ScreenRenderer.scrollX) << 10, (kartCorners[1][1] + ScreenRenderer.scrollY) << 10, (kartCorners[3][0] + ScreenRenderer.scrollX) << 10, (kartCorners[3][1] + ScreenRenderer.scrollY) << 10, (rivalX << 10),
                    rivalY << 10, rivalW << 10, rivalZ << 10,
                    null)) || (Geometry.quadsOverlap((kartCorners[1][0] + ScreenRenderer.scrollX) << 10, (kartCorners[1][1] + ScreenRenderer.scrollY) << 10, (kartCorners[3][0] + ScreenRenderer.scrollX) << 10, (kartCorners[3][1] + ScreenRenderer.scrollY) << 10, (rivalW << 10),
                    rivalZ << 10, rivalC << 10, rivalD << 10,
                    null)) || (Geometry.quadsOverlap((kartCorners[1][0] + ScreenRenderer.scrollX) << 10, (kartCorners[1][1] + ScreenRenderer.scrollY) << 10, (kartCorners[3][0] + ScreenRenderer.scrollX) << 10, (kartCorners[3][1] + ScreenRenderer.scrollY) << 10, (rivalA << 10),
                    rivalB << 10, rivalC << 10, rivalD << 10,
                    null)) || (Geometry.quadsOverlap((kartCorners[1][0] + ScreenRenderer.scrollX) << 10, (kartCorners[1][1] + ScreenRenderer.scrollY) << 10, (kartCorners[3][0] + ScreenRenderer.scrollX) << 10, (kartCorners[3][1] + ScreenRenderer.scrollY) << 10, (rivalA << 10),
                    rivalB << 10, (rivalX << 10), (rivalY << 10),
                    null)) || (Geometry.quadsOverlap((kartCorners[2][0] + ScreenRenderer.scrollX) << 10, (kartCorners[2][1] + ScreenRenderer.scrollY) << 10, (kartCorners[3][0] + ScreenRenderer.scrollX) << 10, (kartCorners[3][1] + ScreenRenderer.scrollY) << 10, (rivalX << 10),
                    rivalY << 10, rivalW << 10, rivalZ << 10,
                    null)) || (Geometry.quadsOverlap((kartCorners[2][0] + ScreenRenderer.scrollX) << 10, (kartCorners[2][1] + ScreenRenderer.scrollY) << 10, (kartCorners[3][0] + ScreenRenderer.scrollX) << 10, (kartCorners[3][1] + ScreenRenderer.scrollY) << 10, (rivalW << 10),
                    rivalZ << 10, rivalC << 10, rivalD << 10,
                    null)) || (Geometry.quadsOverlap((kartCorners[2][0] + ScreenRenderer.scrollX) << 10, (kartCorners[2][1] + ScreenRenderer.scrollY) << 10, (kartCorners[3][0] + ScreenRenderer.scrollX) << 10, (kartCorners[3][1] + ScreenRenderer.scrollY) << 10, (rivalA << 10),
                    rivalB << 10, rivalC << 10, rivalD << 10,
                    null)) || (Geometry.quadsOverlap((kartCorners[2][0] + ScreenRenderer.scrollX) << 10, (kartCorners[2][1] + ScreenRenderer.scrollY) << 10, (kartCorners[3][0] + ScreenRenderer.scrollX) << 10, (kartCorners[3][1] + ScreenRenderer.scrollY) << 10, (rivalA << 10),
                    rivalB << 10, (rivalX << 10), (rivalY << 10),
                    null)) || (Geometry.quadsOverlap((kartCorners[2][0] + ScreenRenderer.scrollX) << 10, (kartCorners[2][1] + ScreenRenderer.scrollY) << 10, (kartCorners[0][0] + ScreenRenderer.scrollX) << 10, (kartCorners[0][1] + ScreenRenderer.scrollY) << 10, (rivalX << 10),
                    rivalY << 10, rivalW << 10, rivalZ << 10,
                    null)) || (Geometry.quadsOverlap((kartCorners[2][0] + ScreenRenderer.scrollX) << 10, (kartCorners[2][1] + ScreenRenderer.scrollY) << 10, (kartCorners[0][0] + ScreenRenderer.scrollX) << 10, (kartCorners[0][1] + ScreenRenderer.scrollY) << 10, (rivalW << 10),
                    rivalZ << 10, rivalC << 10, rivalD << 10,
                    null)) || (Geometry.quadsOverlap((kartCorners[2][0] + ScreenRenderer.scrollX) << 10, (kartCorners[2][1] + ScreenRenderer.scrollY) << 10, (kartCorners[0][0] + ScreenRenderer.scrollX) << 10, (kartCorners[0][1] + ScreenRenderer.scrollY) << 10, (rivalA << 10),
                    rivalB << 10, rivalC << 10, rivalD << 10,
                    null)) || (Geometry.quadsOverlap((kartCorners[2][0] + ScreenRenderer.scrollX) << 10, (kartCorners[2][1] + ScreenRenderer.scrollY) << 10, (kartCorners[0][0] + ScreenRenderer.scrollX) << 10, (kartCorners[0][1] + ScreenRenderer.scrollY) << 10, (rivalA << 10),
                    rivalB << 10, (rivalX << 10), (rivalY << 10),
                    null))) {

                // On contact the opponent is pushed 10 units away along the line from this kart to
                // it, and this kart's view moves 10 units the opposite way, in 1/1024 units.
                int angle2 = Geometry.angleTo((long) (posX + ScreenRenderer.scrollX), (long) (posY + ScreenRenderer.scrollY), (long) Race.racers[opponent].posX, (long) Race.racers[opponent].posY);

                Race.racers[opponent].posX += (((TrigTable.cos(angle2) * 10L) >> 10));
                Race.racers[opponent].posY -= (((TrigTable.sin(angle2) * 10L) >> 10));

                int dx = (int) ((TrigTable.cos((180 + angle2)) * (10L)));
                int dy = (int) (-TrigTable.sin((180 + angle2)) * (10L));

                ScreenRenderer.scrollX = (short) (((ScreenRenderer.scrollX << 10) + dx) >> 10);
                ScreenRenderer.mapOffsetX = (short) (((ScreenRenderer.mapOffsetX << 10) + dx) >> 10);

                ScreenRenderer.scrollY = (short) (((ScreenRenderer.scrollY << 10) + dy) >> 10);
                ScreenRenderer.mapOffsetY = (short) (((ScreenRenderer.mapOffsetY << 10) + dy) >> 10);

                // One tile shift per axis is made, which covers any push smaller than a tile.
                if (ScreenRenderer.mapOffsetY < 0) {
                    ScreenRenderer.scrollMapUp();
                    ScreenRenderer.mapOffsetY += ScreenRenderer.tileSize;
                } else if (ScreenRenderer.mapOffsetY >= ScreenRenderer.tileSize) {
                    ScreenRenderer.scrollMapDown();
                    ScreenRenderer.mapOffsetY -= ScreenRenderer.tileSize;
                }

                if (ScreenRenderer.mapOffsetX < 0) {
                    ScreenRenderer.scrollMapLeft();
                    ScreenRenderer.mapOffsetX += ScreenRenderer.tileSize;
                } else if (ScreenRenderer.mapOffsetX >= ScreenRenderer.tileSize) {
                    ScreenRenderer.scrollMapRight();
                    ScreenRenderer.mapOffsetX -= ScreenRenderer.tileSize;
                }

                // Headings 50 or more degrees apart count as a hard hit, except for pairs that
                // straddle 0. Heading 10 against 350 (a raw gap of 340) counts as glancing because
                // one is under 25 and the other over 335.
                if (Math.abs(heading - Race.racers[opponent].heading) >= 50 && ((heading >= 25) || (Race.racers[opponent].heading <= 335)) && ((heading <= 335) || (Race.racers[opponent].heading >= 25))) {
                    if (!crashed) {
                        crash();
                        // This kart crashes, and the opponent keeps half its speed, with a minimum
                        // of 20.
                        Race.racers[opponent].speed = Race.racers[opponent].speed / 2;

                        if (Race.racers[opponent].speed < 20) {
                            Race.racers[opponent].speed = 20;
                        }
                    } else {
                        // If this kart has already crashed, setting opponent to racerCount ends
                        // the loop, so later opponents are not tested this frame.
                        opponent = Race.racerCount;
                    }
                } else {

                    // On a glancing hit, speed drops to 80% of a moving opponent's speed if it is
                    // above that, otherwise to 80% of its own. For example, 200 against 150
                    // becomes 120, and against a stopped opponent it becomes 160.
                    if ((speed > ((Race.racers[opponent].speed * 8) / 10)) && (Race.racers[opponent].speed != 0)) {
                        speed = (Race.racers[opponent].speed * 8) / 10;
                    } else {
                        speed = (speed * 8) / 10;
                    }

                    // Mode 0 keeps a moving kart at 60 or more.
                    if ((mode == 0) && (speed != 0) && (speed < 60)) {
                        speed = 60;
                    }
                }
            }
        }
    }

    /**
     * Stops at the first visible track record that any corner lies in; hitObject is then that
     * record, which collideWithObjects reads.
     */
    private void detectObjectHits() {
        int track = 0;
        int[][] kartCorners = getCorners();

        boolean corner0_hit = false, corner1_hit = false, corner2_hit = false, corner3_hit = false;

        // Scans the visible record range [firstVisibleIndex, lastVisibleIndex) one stride at a
        // time and ends after the first record that any corner hits.
        for (track = ScreenRenderer.firstVisibleIndex; (track < ScreenRenderer.lastVisibleIndex) && (!corner3_hit) && (!corner2_hit) && (!corner0_hit) && (!corner1_hit); track += ScreenRenderer.stride) {
            hitObjectType = ScreenRenderer.tileData[track];
            // hitObject is set before the checks, so it ends at the last record examined.
            hitObject = track;

            if (isSolidObject(hitObjectType)) {
                int trackX = ScreenRenderer.tileData[track + ScreenRenderer.xStride];
                int trackY = ScreenRenderer.tileData[track + ScreenRenderer.yStride];

                // Records outside the vertical band between scrollY - visibleMargin and scrollY +
                // bufferHeight, both exclusive, are skipped.
                if ((trackY <= (ScreenRenderer.scrollY - ScreenRenderer.visibleMargin)) || (trackY >= (ScreenRenderer.scrollY + ScreenRenderer.bufferHeight))) {
                    continue;
                }

                int width = ScreenRenderer.objectWidth(ScreenRenderer.tileData[track]);
                int height = ScreenRenderer.objectHeight(ScreenRenderer.tileData[track]);

                // The record's rectangle is moved into screen space by subtracting the scroll and
                // tileSize, matching the kart corners.
                corner0_hit = insideRect(kartCorners[0][0], kartCorners[0][1], (trackX - ScreenRenderer.scrollX - ScreenRenderer.tileSize), (trackY - ScreenRenderer.scrollY - ScreenRenderer.tileSize), width, height);
                corner1_hit = insideRect(kartCorners[1][0], kartCorners[1][1], (trackX - ScreenRenderer.scrollX - ScreenRenderer.tileSize), (trackY - ScreenRenderer.scrollY - ScreenRenderer.tileSize), width, height);
                corner2_hit = insideRect(kartCorners[2][0], kartCorners[2][1], (trackX - ScreenRenderer.scrollX - ScreenRenderer.tileSize), (trackY - ScreenRenderer.scrollY - ScreenRenderer.tileSize), width, height);
                corner3_hit = insideRect(kartCorners[3][0], kartCorners[3][1], (trackX - ScreenRenderer.scrollX - ScreenRenderer.tileSize), (trackY - ScreenRenderer.scrollY - ScreenRenderer.tileSize), width, height);
            }
        }

        if (corner2_hit || corner3_hit || corner0_hit || corner1_hit) {
            collided = true;
        }
    }

    private void clearCollision() {
        collided = false;
    }

    /**
     * Clears the kart's input and steering and starts the shared crash clock; speed is not changed
     * here.
     */
    private void crash() {
        if (heading >= 360) {
            heading -= 360;
        } else if (heading < 0) {
            heading += 360;
        }

        // facing by heading quadrant: 46..135 gives 1, 136..225 gives 0, 226..315 gives 3 and any
        // other heading gives 2.
        if ((heading > 45) && (heading <= 135)) {
            facing = 1;
        } else if ((heading > 135) && (heading <= 225)) {
            facing = 0;
        } else if ((heading > 225) && (heading <= 315)) {
            facing = 3;
        } else if ((heading > 315) || (heading <= 45)) {
            facing = 2;
        }

        throttle = false;
        braking = false;

        turnLeft = false;
        turnRight = false;
        steerState = 0;
        steerSpeed = 0;

        crashed = true;

        // Off road, the anchor taken when the kart left the road is kept; otherwise the current
        // corners become the respawn anchor.
        if (!offRoad) {
            respawnBlocks = blocksUnderCorners();
        }

        if (Race.recording && !crashedThisLap) {
            crashedThisLap = true;
        }

        // crashTime is static and shared by all Kart instances; draw times the crash animation
        // from it.
        crashTime = Race.frameTime;
    }

    private void collideWithObjects() {
        detectObjectHits();

        if (collided && !crashed) {
            // A kart faster than half of maxSpeed (140 by default), or drifting, crashes; slower
            // hits bounce.
            if (speed > (maxSpeed / 2) || drifting) {
                crash();
            } else {
                int tX = ScreenRenderer.tileData[hitObject + ScreenRenderer.xStride];
                int tY = ScreenRenderer.tileData[hitObject + ScreenRenderer.yStride];

                // On a bounce the view moves 15 units away from the object's record point, with at
                // most one tile shift per axis.
                int angle2 = Geometry.angleTo((long) (posX + ScreenRenderer.scrollX), (long) (posY + ScreenRenderer.scrollY), (long) tX, (long) tY);

                int dx = (int) ((TrigTable.cos((180 + angle2)) * (15L)));
                int dy = (int) (-TrigTable.sin((180 + angle2)) * (15L));

                ScreenRenderer.scrollX = (short) (((ScreenRenderer.scrollX << 10) + dx) >> 10);
                ScreenRenderer.mapOffsetX = (short) (((ScreenRenderer.mapOffsetX << 10) + dx) >> 10);

                ScreenRenderer.scrollY = (short) (((ScreenRenderer.scrollY << 10) + dy) >> 10);
                ScreenRenderer.mapOffsetY = (short) (((ScreenRenderer.mapOffsetY << 10) + dy) >> 10);

                if (ScreenRenderer.mapOffsetY < 0) {
                    ScreenRenderer.scrollMapUp();
                    ScreenRenderer.mapOffsetY += ScreenRenderer.tileSize;
                } else if (ScreenRenderer.mapOffsetY >= ScreenRenderer.tileSize) {
                    ScreenRenderer.scrollMapDown();
                    ScreenRenderer.mapOffsetY -= ScreenRenderer.tileSize;
                }

                if (ScreenRenderer.mapOffsetX < 0) {
                    ScreenRenderer.scrollMapLeft();
                    ScreenRenderer.mapOffsetX += ScreenRenderer.tileSize;
                } else if (ScreenRenderer.mapOffsetX >= ScreenRenderer.tileSize) {
                    ScreenRenderer.scrollMapRight();
                    ScreenRenderer.mapOffsetX -= ScreenRenderer.tileSize;
                }

                // Speed then halves, with a mode-0 floor of 60: 120 becomes 60, and 100 becomes 50
                // and is raised to 60.
                speed /= 2;
                if ((mode == 0) && (speed < 60)) {
                    speed = 60;
                }
            }
        }

        // The flag is cleared every frame, crash or not, so each update reacts only to its own
        // detection.
        clearCollision();
    }

    /**
     * Every value except -1 and values of 52 or more counts, so other negatives count too.
     */
    public static boolean isSolidObject(int tile) {
        return !((tile == -1) || (tile >= 52));
    }

    /**
     * x2 and y2 are the width and height, and all edges are inclusive, so a point at x1 + x2 is
     * inside.
     */
    private static boolean insideRect(int x, int y, int x1, int y1, int x2, int y2) {
        return !((x < x1) || (y < y1) || (x > (x1 + x2)) || (y > (y1 + y2)));
    }

    /**
     * Entering mode 1 starts in gear 0, where the gear branch of update() slows the kart to a stop
     * until shiftUp().
     */
    public final void setMode(int mode) {
        this.mode = mode;
        if (this.mode == 1) {
            gearLevel = 0;
        }
    }

    public final void shiftUp() {
        if (firstFrame) {
            firstFrame = false;
        }

        // 6 is the last index of gearSpeeds.
        if (gearLevel < 6) {
            gearLevel++;
        }
    }

    public final void shiftDown() {
        if (gearLevel > 0) {
            gearLevel--;
        }
    }

    /**
     * Draws either the crash animation or the trail marks and the kart sprite. It also ends the
     * crash animation, can start a respawn, and advances blinkFrame.
     */
    public final void draw(Graphics g) {
        int row = 0, col = 0;
        int skidX = 0, skidY = 0;
        int smokeX = 0, smokeY = 0;

        if (heading >= 360) {
            heading -= 360;
        } else if (heading < 0) {
            heading += 360;
        }

        // Off road in gear 2 or above, the rounded heading gets ±10 before the division by 15, so
        // the sprite shows the current row or the one below: 90 + 10 gives row 6 and 90 - 10 gives
        // row 5.
        if ((offRoadLatched) && (gearLevel > 1)) {
            row = ((((heading - (heading % 15)) + RandomUtil.range(-10, 10)) / 15));
        } else {
            row = ((heading - (heading % 15)) / 15);
        }

        g.setClip(0, 0, 176, 208);

        int[][] kartCorners = getCorners();

        if (crashed && !respawning) {
            // The crash animation runs for 2300 frameTime units. After that a respawn follows
            // unless the race is over or the kart has finished.
            if (Race.frameTime < crashTime + 2300) {
                // facing selects the animation, and the time since the crash selects its frame.
                ScreenRenderer.lqaResources[0].drawAnimation(g, facing, Race.frameTime - crashTime, posX, posY, false);
            } else {
                crashed = false;
                if (((Race.gameMode == 5) && !Race.raceOver) || ((Race.gameMode != 5) && !finished)) {
                    startRespawn();
                }
            }
        } else if (!respawning || (respawning && (blinkFrame > 5))) {
            // This branch is skipped while respawning, except when blinkFrame is 6..9, which makes
            // the kart blink.
            for (col = 0; col < skidMarks.length; col++) {
                // Each trail mark is [x, y, time] in world coordinates and shows for 420 frameTime
                // units.
                if (Race.frameTime - skidMarks[col][2] < 420) {
                    ScreenRenderer.lqaResources[0].drawAnimation(g, 4, Race.frameTime - skidMarks[col][2], (int) (skidMarks[col][0] - ScreenRenderer.scrollX + ScreenRenderer.tileSize), (int) (skidMarks[col][1] - ScreenRenderer.scrollY + ScreenRenderer.tileSize), false);
                }
            }

            // New skid marks go down on odd frames while off road and faster than 40, at the mean
            // of the four corners in map space less tileSize.
            if ((offRoadLatched) && (speed > 40)) {
                if ((Race.frameCounter % 2) == 1) {
                    skidX = (((kartCorners[0][0] + kartCorners[1][0] + kartCorners[2][0] + kartCorners[3][0]) / 4) + ScreenRenderer.scrollX) - ScreenRenderer.tileSize;
                    skidY = (((kartCorners[0][1] + kartCorners[1][1] + kartCorners[2][1] + kartCorners[3][1]) / 4) + ScreenRenderer.scrollY) - ScreenRenderer.tileSize;

                    // Because only odd frames write, frameCounter % 10 lands only on slots 1, 3,
                    // 5, 7 and 9.
                    skidMarks[Race.frameCounter % 10][0] = skidX;
                    skidMarks[Race.frameCounter % 10][1] = skidY;
                    skidMarks[Race.frameCounter % 10][2] = Race.frameTime;
                }
            }

            if (Race.showSmoke) {
                for (col = 0; col < smokeMarks.length; col++) {
                    if (Race.frameTime - smokeMarks[col][2] < 420) {
                        ScreenRenderer.lqaResources[0].drawAnimation(g, 5, Race.frameTime - smokeMarks[col][2], (int) (smokeMarks[col][0] - ScreenRenderer.scrollX + ScreenRenderer.tileSize), (int) (smokeMarks[col][1] - ScreenRenderer.scrollY + ScreenRenderer.tileSize), false);
                    }
                }

                if (((Race.frameCounter % 2) == 1) && (speed > 40)) {
                    smokeX = (((kartCorners[0][0] + kartCorners[1][0] + kartCorners[2][0] + kartCorners[3][0]) / 4) + ScreenRenderer.scrollX) - ScreenRenderer.tileSize;
                    smokeY = (((kartCorners[0][1] + kartCorners[1][1] + kartCorners[2][1] + kartCorners[3][1]) / 4) + ScreenRenderer.scrollY) - ScreenRenderer.tileSize;

                    // Odd frames modulo 5 still cycle through all five smoke slots.
                    smokeMarks[Race.frameCounter % 5][0] = smokeX;
                    smokeMarks[Race.frameCounter % 5][1] = smokeY;
                    smokeMarks[Race.frameCounter % 5][2] = Race.frameTime;
                }
            }

            // The frame is the heading row (0..23) plus 24 per steerState: straight 0..23, right
            // 24..47 and left 48..71.
            ScreenRenderer.lqaResources[0].drawFrame(g, row + (steerState * 24), posX, posY);
        }

        blinkFrame = (blinkFrame + 1) % 10;
    }

}
