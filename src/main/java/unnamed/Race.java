/*
 * Drives the whole game from one canvas. A thread calls run, which every 50 ms takes the canvas
 * lock, calls tick and then repaints, while key events take the same lock and go through action
 * and handleKey; paint dispatches on the same state to ScreenRenderer. Nearly all game state is
 * static and shared with ScreenRenderer, Kart and Racer, and changeState is the common way to move
 * between screens. Resources load one step per tick from a step list, and finishLoading then picks
 * the countdown for the race or training test. Race ticks move the player and opponents, while the
 * key handlers book results, championship points, shop upgrades and training scores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: the state machine, the key handling, the 20 ticks a second loop, level
 * loading and the race, championship and training rules. Race.state selects the screen.
 */
public final class Race extends Canvas implements Runnable {

    // Game actions after key mapping.
    private static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5, SOFT_LEFT = 6, SOFT_RIGHT = 7, SHIFT_UP = 8, SHIFT_DOWN = 9;

    /**
     * Current screen number; tick, handleKey and draw each switch on it, and changeState sets it
     * together with stateTime and stateReady.
     */
    public static int state;
    /**
     * Set from changeState's prev argument and, in tick, to any live race or test state; state 68
     * returns here on any key.
     */
    public static int previousState;
    /**
     * False right after changeState and true once tick has run in the new state.
     */
    public static boolean stateReady;
    /**
     * Wall clock in ms at the last changeState; state 4 leaves 2000 ms after it.
     */
    public static long stateTime;
    /**
     * Wall clock of the last cursor move in a menu or the pause list.
     */
    public static long cursorTime;
    /**
     * Set when startup loading ends; state 2 moves on 3000 ms after it.
     */
    public static long splashStart;
    /** Animation clock in ms, advanced 50 ms a tick. */
    public static long frameTime;
    /** Race clock in ticks. */
    public static int frameCounter;
    /**
     * Index of the next step in loadSteps; reset to 0 once a list has been worked through.
     */
    public static int loadProgress;
    /**
     * Rewritten with the step count on every loadStep call.
     */
    public static int loadTotal = 1;

    /**
     * Indexed by text id, filled from texts.txt; ids the file lacks stay empty strings.
     */
    public static String[] texts;
    /**
     * Rows of names.txt split on '|'; initLevel parses row 2 as lap counts and row 3 as opponent
     * counts, and row 7 holds rider names.
     */
    public static String[][] names;
    /**
     * The node whose children the list screens show and menuKey moves through.
     */
    public static MenuNode menu;
    private static MenuNode mainMenu;
    private static MenuNode hubMenu;
    public static String[] listItems;
    /**
     * 0 or 100 from the sound question, then 0..100 in steps of 20 from the volume entry.
     */
    public static int volume;
    public static boolean showSmoke = true;
    public static boolean backHidden;
    /**
     * The screen state 9 draws beneath itself and returns to when accepted.
     */
    public static int dialogReturnState;
    public static boolean dialogAccepted;

    // Rows of names and of optionIndices.
    public static int trackRow = 0;
    /**
     * modeRow and titleRow share row 4; rowBase + 1 + activeRow picks row 5 (difficulty) or 6
     * (gearbox) on the setup screens.
     */
    public static int regionRow = 1;
    public static int modeRow = 4;
    public static int titleRow = 4;
    public static int rowBase = 4;
    public static int difficultyRow = 5;
    public static int gearboxRow = 6;
    /**
     * Selected item per row, indexed by the row numbers above (0..6).
     */
    public static int[] optionIndices = new int[7];
    /**
     * Working copy of difficulty and gearbox on the race setup screen, written to optionIndices
     * only on FIRE.
     */
    public static int[] rowSelection = new int[2];
    public static int activeRow;
    public static boolean selectionDone;
    /**
     * Row of the track select screen, 0..3.
     */
    private static int levelRow;

    public static int pageCount = 3;
    public static int pageIndex;
    /**
     * Highest page index track select lets the player reach, at most pageCount - 1.
     */
    public static int unlockedPages;
    /**
     * 1 for each page whose photo has been won.
     */
    public static int[] pageUnlocked = new int[pageCount];

    // Race.
    public static int gameMode;
    public static Kart player;
    /**
     * Opponents still racing occupy racers[0..racerCount-1]; racerCount drops when one is knocked
     * out.
     */
    public static Racer[] racers = new Racer[0];
    public static int racerCount;
    /**
     * Original rider id of each array place, kept in step with racers as knocked out riders are
     * removed.
     */
    private static int[] riderIds;
    public static int lapCount;
    public static int difficulty;
    public static boolean knockoutMode;
    /**
     * One entry per rider plus the player: -2 free, -1 the player, else a rider id, filled as
     * riders are knocked out.
     */
    public static int[] knockoutOrder;
    public static boolean timedRace;
    /**
     * Ticks left in a timed race: 600 is 30 s at 20 ticks a second, and each checkpoint adds 100.
     */
    public static int timeRemaining;
    /**
     * Rows {rider, time} per finishing place: rider -2 marks a free row and -1 the player, time -1
     * an unknown time.
     */
    public static int[][] results;
    public static boolean raining;
    public static boolean recording;
    public static boolean raceOver;
    public static int[] stats = new int[17];
    /**
     * Shorts from the level in triples per start place: the player uses entries 0..2 and opponent
     * i entries 3i+3..3i+5.
     */
    public static short[] startPlaces;
    /**
     * The state the pause screen (10) or the pause list (62) goes back to.
     */
    private static int pausedState;
    /**
     * The menu state a training test returns to when it ends.
     */
    private static int returnState;

    // Championship: rows of (map, laps, weather).
    public static int mapColumn = 0;
    public static int lapsColumn = 1;
    public static int typeColumn = 2;
    /**
     * One row per championship race: map, laps and weather, where weather 1 means rain.
     */
    public static int[][] raceTable = {{0, 3, 0}, {1, 3, 1}, {2, 4, 0}};
    public static int raceIndex;
    public static boolean championship;
    public static int money;
    /**
     * Levels bought in the shop; level plus bonus is kept at most 20 by updateShop and
     * endTraining.
     */
    public static int accelLevel, speedLevel, brakeLevel;
    public static int accelBonus, speedBonus, brakeBonus;
    public static boolean upgradeAvailable;
    /**
     * Triples (rider id, points, time) built by nextRace after the last championship race.
     */
    public static int[] highScores = new int[0];
    /**
     * Index 0 is the player and 1..5 riders 0..4, that is, rider id + 1.
     */
    private static int[] seasonPoints = new int[6];
    private static int[] seasonTimes = new int[6];
    private static int[] gainedPoints = new int[6];
    /**
     * Points for places 0..5; later places get 0 from pointsFor.
     */
    private static final int[] placePoints = {25, 18, 15, 12, 10, 8};
    private static final int upgradePrice = 20;

    // Training.
    public static int testTicks, courseTicks, wheelieTicks;
    public static int accelScore, brakeScore, wheelieScore, zigzagScore, circuitScore;
    /**
     * Pixel layout of the acceleration test's rpm bar: the marker climbs from barBottom by
     * barHeight over one gear's speed range.
     */
    public static int barTop = 40, barHeight = 120, barBottom = 160, barStep = 12, barOffset = 10, barMarkerY = 160;
    public static boolean shiftShown;
    public static int shiftRating;
    private static int shiftPoints;
    private static long shiftTime;
    public static boolean stopReached, testPassed;
    /**
     * Wheelie pose: 0 is both wheels down, and 9 or more ends the test as a loop.
     */
    public static int bikeFrame, bikeY = 168;
    public static boolean wheelieActive;
    public static long wheelieStart;
    private static int bikeSpeed;
    public static int backdropY, moonX = 20, moonY = 20, sunX = 140, sunY = 90;
    public static int cloudsX, cloudsY = 70, hillsX, hillsY = 146, roadX, roadY = 176;

    /**
     * Cursor and first visible row of the pause list.
     */
    public int listCursor;
    public int listTop;
    /**
     * Loop condition of run; cleared when the player confirms exit.
     */
    public boolean running = true;
    private RaceMIDlet midlet;
    private ScreenRenderer renderer;
    /**
     * Set by keyPressed and cleared by keyReleased, then read by the tick methods, so steering
     * follows keys held down rather than presses.
     */
    private boolean upHeld, downHeld, leftHeld, rightHeld, fireHeld;

    /**
     * Starts in state 0, so the first tick loads texts, fonts and menus.
     */
    public Race(RaceMIDlet midlet) {
        this.midlet = midlet;
        renderer = new ScreenRenderer(this);
        changeState((byte) 0, 0);
    }

    /**
     * The only reset of stateTime and stateReady; prev is stored as previousState, not the old
     * state.
     */
    public static void changeState(byte newState, int prev) {
        previousState = prev;
        state = newState;
        stateTime = System.currentTimeMillis();
        stateReady = false;
    }

    /**
     * State 9 draws the returnTo screen underneath and goes back to it when accepted.
     */
    public static void showDialog(String title, String text, int returnTo) {
        ScreenRenderer.dialogTitle = title;
        ScreenRenderer.dialogText = text;
        dialogReturnState = returnTo;
        changeState((byte) 9, state);
    }

    /**
     * Each loop ticks under the lock that key handlers and paint also take, so they never see a
     * half-done tick.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                tick();
            }
            // serviceRepaints makes the frame drawn before the sleep, so ticks and frames stay one
            // to one.
            repaint();
            serviceRepaints();
            // The sleep fills the rest of 50 ms, at least 5 ms: a 32 ms tick and paint sleeps 18
            // ms, a 60 ms one sleeps 5.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the thread.
                return;
            }
        }
    }

    /**
     * When the canvas is hidden the game goes to the pause screen; the guard keeps a second hide
     * from storing 10 as the state to resume.
     */
    protected void hideNotify() {
        synchronized (this) {
            if (state != 10) {
                pausedState = state;
                changeState((byte) 10, state);
            }
        }
    }

    // ---------------------------------------------------------------- ticks

    private void tick() {
        // Advances 50 ms a tick whatever the real time taken, so animations follow ticks.
        frameTime += 50;
        if ((state >= 40 && state < 62) || state == 67) {
            // The live race or test is what the "too many objects" screen returns to.
            previousState = state;
        }
        switch (state) {
            // Texts, the resources every screen needs and the menus are all loaded in this single
            // tick before the sound question.
            case 0:
                loadTexts();
                ScreenRenderer.loadResource((byte) 0, (byte) 2);
                ScreenRenderer.loadResource((byte) 3, (byte) 1);
                ScreenRenderer.loadResource((byte) 6, (byte) 1);
                buildMenus();
                changeState((byte) 1, 0);
                break;
            // Both loading screens run one step a tick, so the progress is painted between steps.
            case 3:
            case 34:
                if (loadStep(loadSteps)) {
                    finishLoading();
                }
                break;
            case 2:
                if (System.currentTimeMillis() - splashStart > 3000) {
                    changeState((byte) 4, 2);
                }
                break;
            case 4:
                if (System.currentTimeMillis() - stateTime > 2000) {
                    changeState((byte) 6, 4);
                }
                break;
            case 60:
            case 61:
            case 67:
                tickRace();
                break;
            // Training countdowns; each state + 1 is that test's running state, reached after
            // startDelay ticks (80 ticks, 4 s).
            case 40:
            case 43:
            case 47:
            case 51:
            case 55:
                frameCounter++;
                if (frameCounter > GameData.startDelay) {
                    changeState((byte) (state + 1), state);
                }
                break;
            case 41:
                tickAcceleration();
                break;
            case 44:
                tickBraking();
                break;
            case 48:
                tickWheelie();
                break;
            case 52:
            case 56:
                tickCourse();
                break;
            default:
                break;
        }
        // Marks that the state has had at least one tick.
        stateReady = true;
    }

    /**
     * Lines of texts.txt are "id=text"; the array holds 197 ids.
     */
    private static void loadTexts() {
        texts = new String[197];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "";
        }
        // split trims lines and drops empty ones, so blank lines in the file are skipped.
        Vector rows = split(new String(TrigTable.readResource("/texts.txt")), '\n');
        for (int i = 0; i < rows.size(); i++) {
            String line = (String) rows.elementAt(i);
            int eq = line.indexOf('=');
            texts[Integer.parseInt(line.substring(0, eq))] = line.substring(eq + 1);
        }
        // Lines are "row=a|b|c"; names has as many rows as the file has non-empty lines, so row
        // numbers must stay below that count.
        rows = split(new String(TrigTable.readResource("/names.txt")), '\n');
        names = new String[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            String line = (String) rows.elementAt(i);
            int eq = line.indexOf('=');
            Vector items = split(line.substring(eq + 1), '|');
            String[] row = new String[items.size()];
            items.copyInto(row);
            names[Integer.parseInt(line.substring(0, eq))] = row;
        }
    }

    /**
     * The non-empty, trimmed pieces of text between separators.
     */
    private static Vector split(String text, char separator) {
        // "a,, b ," split on ',' gives "a" and "b": empty and blank pieces are dropped.
        Vector pieces = new Vector();
        int from = 0;
        while (from < text.length()) {
            int end = text.indexOf(separator, from);
            if (end == -1) {
                end = text.length();
            }
            String piece = text.substring(from, end).trim();
            if (piece.length() > 0) {
                pieces.addElement(piece);
            }
            // A trailing separator moves from past the end, so the loop ends without an empty
            // piece.
            from = end + 1;
        }
        return pieces;
    }

    /**
     * Builds the main and championship hub menu trees; node ids are text ids, and leaves are
     * handled by select.
     */
    private static void buildMenus() {
        mainMenu = new MenuNode(-1, null);
        new MenuNode(4, mainMenu);
        new MenuNode(5, mainMenu);
        addTrainingTests(new MenuNode(6, mainMenu));
        // Entry 10 has a single child, 9, the volume entry that LEFT and RIGHT adjust in menuKey.
        new MenuNode(9, new MenuNode(10, mainMenu));
        new MenuNode(17, mainMenu);
        new MenuNode(18, mainMenu);
        new MenuNode(15, mainMenu);
        new MenuNode(19, mainMenu);
        // The hub root; toMainMenu and enterHub switch between the two roots.
        hubMenu = new MenuNode(-1, null);
        new MenuNode(37, hubMenu);
        addTrainingTests(new MenuNode(38, hubMenu));
        new MenuNode(21, hubMenu);
        new MenuNode(40, hubMenu);
        menu = mainMenu;
    }

    /**
     * Ids 24..27 and 29; startTraining maps them to gameMode 2..6.
     */
    private static void addTrainingTests(MenuNode parent) {
        new MenuNode(24, parent);
        new MenuNode(25, parent);
        new MenuNode(26, parent);
        new MenuNode(27, parent);
        new MenuNode(29, parent);
    }

    // Loading steps {id, type}: types 0..4 are ScreenRenderer.loadResource's, 5 a picture and 6 an
    // animation it has no case for.
    private static final byte[][] STARTUP_STEPS = {{1, 2}, {2, 2}, {3, 2}, {4, 2}, {5, 2}, {6, 0}, {7, 0}, {9, 0}, {14, 0},
        {4, 1}, {5, 1}, {16, 1}, {18, 1}, {0, 1}, {1, 1}, {8, 1}, {11, 0}, {12, 6}, {17, 5}, {19, 5}, {23, 5}, {24, 5}, {0, 3}};
    /**
     * Entry 10, {0, 4}, is the one trainingSteps replaces for the training tests.
     */
    private static final byte[][] RACE_STEPS = {{0, 0}, {1, 0}, {4, 0}, {5, 0}, {8, 0}, {13, 0}, {2, 1}, {21, 1}, {26, 1}, {27, 1},
        {0, 4}, {1, 4}, {2, 4}};
    private static final byte[][] WHEELIE_STEPS = {{10, 6}, {9, 5}, {10, 5}, {11, 5}, {12, 5}, {13, 1}, {14, 5}};
    /**
     * The list being loaded; finishLoading compares it by identity with STARTUP_STEPS.
     */
    private static byte[][] loadSteps;
    /**
     * Picture file per id of a type 5 step.
     */
    private static final String[] EXTRA_IMAGES = {null, null, null, null, null, null, null, null, null, "bg_strip.png",
        "moon.png", "sun.png", "hills.png", null, "clouds.png", null, null, "shop.png", null, "setup.png", null, null,
        null, "publisher.png", "buy.png"};
    /**
     * Animation file per type 6 step, indexed by id - 10, so ids 10 and 12 use entries 0 and 2.
     */
    private static final String[] EXTRA_ANIMATIONS = {"/moto_lateral.lqa", null, "/splash.lqa"};

    /**
     * Wheelie has a list of its own; the other tests reuse RACE_STEPS on a copy so the shared
     * array keeps its race entry.
     */
    private static byte[][] trainingSteps() {
        if (gameMode == 4) {
            return WHEELIE_STEPS;
        }
        byte[][] steps = new byte[RACE_STEPS.length][];
        System.arraycopy(RACE_STEPS, 0, steps, 0, RACE_STEPS.length);
        // gameMode 2 loads {3, 4}, 3 loads {4, 4}, and 5 and 6 load {5, 4} and {6, 4}.
        steps[10] = new byte[]{(byte) (gameMode < 4 ? gameMode + 1 : gameMode), 4};
        return steps;
    }

    /**
     * The screen argument is the loading screen: 3 for startup and races, 34 for training.
     */
    private static void startLoading(byte[][] steps, int screen) {
        loadSteps = steps;
        loadProgress = 0;
        changeState((byte) screen, state);
    }

    /**
     * Startup goes to the splash, races to the race countdown, and tests to their own countdown
     * state.
     */
    private static void finishLoading() {
        if (loadSteps == STARTUP_STEPS) {
            splashStart = System.currentTimeMillis();
            changeState((byte) 2, 3);
        } else if (gameMode < 2) {
            startCountdown((byte) 60);
        } else {
            if (gameMode == 4) {
                // Copies of each strip needed to cover 176 pixels: a 64-pixel strip gives 176 / 64
                // + 1 = 3.
                ScreenRenderer.bgStripWidth = ScreenRenderer.pngImages[9].getWidth();
                ScreenRenderer.bgStripCount = 176 / ScreenRenderer.bgStripWidth + 1;
                ScreenRenderer.hillWidth = ScreenRenderer.pngImages[12].getWidth();
                ScreenRenderer.hillCount = 176 / ScreenRenderer.hillWidth + 1;
                ScreenRenderer.cloudWidth = ScreenRenderer.pngImages[14].getWidth();
                ScreenRenderer.cloudCount = 176 / ScreenRenderer.cloudWidth + 1;
            }
            startCountdown((byte) (gameMode == 2 ? 40 : gameMode == 3 ? 43 : gameMode == 4 ? 47 : gameMode == 5 ? 51 : 55));
        }
    }

    /**
     * Runs one loading step a tick; true once all are done.
     */
    private static boolean loadStep(byte[][] steps) {
        // The call after the last step only reports completion and resets the progress, so a list
        // of n steps takes n + 1 ticks.
        loadTotal = steps.length;
        if (loadProgress >= steps.length) {
            loadProgress = 0;
            return true;
        }
        byte id = steps[loadProgress][0];
        byte type = steps[loadProgress][1];
        // Types 5 and 6 are loaded here because ScreenRenderer.loadResource does not take them.
        if (type == 5) {
            ScreenRenderer.pngImages[id] = ScreenRenderer.resourceLoader.loadImage(EXTRA_IMAGES[id]);
        } else if (type == 6) {
            ScreenRenderer.lqaResources[id] = new Animation(TrigTable.readResource(EXTRA_ANIMATIONS[id - 10]));
        } else {
            ScreenRenderer.loadResource(id, type);
        }
        loadProgress++;
        return false;
    }

    // ---------------------------------------------------------------- race

    private static void startCountdown(byte countdownState) {
        // frameCounter counts the countdown ticks and, in the race, the race clock.
        frameCounter = 0;
        changeState(countdownState, state);
    }

    /**
     * Sets the race rules from the options or the championship table, before the bikes are
     * placed.
     */
    public static void initLevel() {
        // gameMode is reset first; only a timed race sets it to 1 below.
        gameMode = 0;
        // Results are recorded only in a championship.
        recording = championship;
        raceOver = false;
        // Championship races follow raceTable with 5 opponents; the other modes stay off.
        if (championship) {
            knockoutMode = false;
            timedRace = false;
            lapCount = raceTable[raceIndex][lapsColumn];
            racerCount = 5;
            raining = raceTable[raceIndex][typeColumn] == 1;
        } else {
            // Mode row item 0 is a lap race, 1 timed and 2 knockout; knockout and timed races use
            // no lap count, and a timed race has no opponents.
            knockoutMode = optionIndices[modeRow] == 2;
            timedRace = optionIndices[modeRow] == 1;
            lapCount = (knockoutMode || timedRace) ? 0 : Integer.parseInt(names[2][optionIndices[2]]);
            racerCount = timedRace ? 0 : Integer.parseInt(names[3][optionIndices[3]]);
            raining = false;
            gameMode = timedRace ? 1 : 0;
        }
        difficulty = optionIndices[difficultyRow];
        // 600 ticks, 30 s; only timed races count it down.
        timeRemaining = 600;
        // One entry per opponent plus the player, all marked free (-2) and times unknown (-1).
        knockoutOrder = new int[racerCount + 1];
        results = new int[racerCount + 1][2];
        for (int i = 0; i < results.length; i++) {
            results[i][0] = -2;
            results[i][1] = -1;
            knockoutOrder[i] = -2;
        }
        if (raining) {
            ScreenRenderer.initRain();
        }
    }

    /**
     * Sets the rules of the training test in gameMode before the bike is placed.
     */
    public static void initTrainingLevel() {
        // Clears the race rules so a test runs with one bike and no opponents.
        recording = false;
        raceOver = false;
        raining = false;
        knockoutMode = false;
        timedRace = false;
        lapCount = 0;
        racerCount = 0;
        results = new int[1][2];
        testTicks = 0;
        // The mini circuit counts down from 1200 ticks (60 s); the zig-zag counts up from 0.
        courseTicks = gameMode == 6 ? 1200 : 0;
        wheelieTicks = 0;
        shiftShown = false;
        shiftPoints = 0;
        stopReached = false;
        testPassed = false;
        bikeFrame = 0;
        bikeSpeed = 0;
        wheelieActive = false;
        // The rpm marker starts at the bottom of the bar.
        barMarkerY = barBottom;
    }

    /**
     * Places the player at start place 0 (the view centred on it) and the opponents on the next
     * start places.
     */
    public void prepareRace() {
        // Scrolls the view so start place 0 lands at screen point (88, 104), where the Kart is
        // made; for a start x of 500 and a tile size of 16, scrollX is 412, the counter 25 tiles
        // and the offset 12.
        ScreenRenderer.scrollX = (short) (startPlaces[0] - 88);
        ScreenRenderer.scrollY = (short) (startPlaces[1] - 104);
        ScreenRenderer.scrollCounterX = (short) (ScreenRenderer.scrollX / ScreenRenderer.tileSize);
        ScreenRenderer.scrollCounterY = (short) (ScreenRenderer.scrollY / ScreenRenderer.tileSize);
        ScreenRenderer.mapOffsetX = (short) (ScreenRenderer.scrollX % ScreenRenderer.tileSize);
        ScreenRenderer.mapOffsetY = (short) (ScreenRenderer.scrollY % ScreenRenderer.tileSize);
        player = new Kart(88, 104, startPlaces[2], renderer, this);
        // The acceleration test forces mode 1, the one in which gears are shifted by key;
        // otherwise the gearbox option is used.
        player.setMode(gameMode == 2 ? 1 : optionIndices[gearboxRow]);
        // Upgrades add acceleration at 1 per 4 levels, top speed at 2 per level and braking at 1
        // per 2; level 7 with bonus 2 gives +2, +18 and +4.
        player.acceleration += (accelLevel + accelBonus) / 4;
        player.maxSpeed += (speedLevel + speedBonus) * 2;
        player.brakeAmount += (brakeLevel + brakeBonus) / 2;
        player.resetAchievements();
        racers = new Racer[racerCount];
        riderIds = new int[racerCount];
        for (int i = 0; i < racerCount; i++) {
            // Opponent i takes start triple 3i+3..3i+5 and starts with slot and id i.
            racers[i] = new Racer(startPlaces[3 * i + 3], startPlaces[3 * i + 4], startPlaces[3 * i + 5], renderer, this, i, i);
            riderIds[i] = i;
        }
        frameCounter = 0;
    }

    /**
     * Shared by the race countdown (60), the race (61) and the run-out after the finish (67).
     */
    private void tickRace() {
        frameCounter++;
        // Only the countdown runs in state 60; nothing moves until it ends.
        if (state == 60) {
            if (frameCounter > GameData.startDelay) {
                changeState((byte) 61, 60);
            }
            return;
        }
        if (state == 67) {
            // After the finish the player coasts without input while the others keep racing.
            player.coastTick();
        } else {
            steerPlayer();
            // A crashed player is only updated while respawning.
            if (!player.crashed || player.respawning) {
                player.update();
            }
        }
        for (int i = 0; i < racerCount; i++) {
            // A knocked out racer's update lowers racerCount and leaves its array index in
            // knockoutOrder[before]; that index is swapped for the rider's id, the later ids and
            // slots move down one, and i-- updates the racer that moved into place i.
            int before = racerCount;
            racers[i].update();
            if (racerCount < before) {
                // A knocked out rider: keep slots equal to array places, record who it was.
                int out = knockoutOrder[before];
                knockoutOrder[before] = riderIds[out];
                for (int j = out; j < racerCount; j++) {
                    riderIds[j] = riderIds[j + 1];
                    racers[j].slot = j;
                }
                i--;
            }
        }
        // Runs after the countdown, both in the race and in the run-out.
        ScreenRenderer.updateVisibleTiles();
        // Time and finish are only checked while the race is live.
        if (state != 61) {
            return;
        }
        if (timedRace) {
            timeRemaining--;
            if (player.passedCheckpoint) {
                // Each checkpoint adds 100 ticks (5 s); clearing the flag counts it once.
                timeRemaining += 100;
                player.passedCheckpoint = false;
            }
        }
        // Finishing or running out of time ends the race; in knockout the player takes the place
        // of its rank and the riders left fill the other free places.
        if (player.finished || (timedRace && timeRemaining <= 0)) {
            if (knockoutMode) {
                knockoutOrder[player.rank - 1] = -1;
                fillByRank(knockoutOrder);
            }
            raceOver = true;
            changeState((byte) 67, 61);
        }
    }

    /**
     * Puts the riders still racing, in rank order, into the free places (-2) of order, from the
     * front.
     */
    private static void fillByRank(int[] order) {
        // Ranks go to racerCount + 1 because the player also holds a rank; with order {-2, -2, -1}
        // and ranks 1 and 2 left, the order becomes {id1, id2, -1}.
        for (int rank = 1; rank <= racerCount + 1; rank++) {
            for (int i = 0; i < racerCount; i++) {
                if (racers[i].rank == rank) {
                    int place = 0;
                    while (order[place] != -2) {
                        place++;
                    }
                    order[place] = riderIds[i];
                }
            }
        }
    }

    /**
     * The results row for a rider finishing at rank index r (0 based): row r, or the nearest free
     * row when riders share a rank.
     */
    public static int slotForRank(int r) {
        // Searches forward from r, then back: with rows 1 and 2 taken in 4 rows, r = 1 gives 3;
        // when every row is taken r is clamped into range.
        for (int i = r; i < results.length; i++) {
            if (results[i][0] == -2) {
                return i;
            }
        }
        for (int i = r - 1; i >= 0; i--) {
            if (results[i][0] == -2) {
                return i;
            }
        }
        return r < results.length ? r : results.length - 1;
    }

    /**
     * -1 is the player and other negative ids mark empty places; rider ids index names row 7.
     */
    public static String playerName(int id) {
        if (id == -1) {
            return "YOU";
        }
        if (id < 0) {
            return "-";
        }
        return names[7][id];
    }

    public static int pointsFor(int place) {
        return place < placePoints.length ? placePoints[place] : 0;
    }

    /**
     * Championship table: triples (rider id, total points, points gained in the last race),
     * highest total first.
     */
    public static int[] standings() {
        // Six triples for ids -1 (the player) to 4, sorted on the points key at positions 1..16.
        int[] table = new int[18];
        for (int i = 0; i < 6; i++) {
            table[3 * i] = i - 1;
            table[3 * i + 1] = seasonPoints[i];
            table[3 * i + 2] = gainedPoints[i];
        }
        return sortTriples(table, 1, 3, 1, 16);
    }

    /**
     * Orders highScores (rider id, points, time) by points, highest first.
     */
    public static void sortHighScores() {
        // Keys sit at 1, 4, ... up to length - 2; an empty array gives a last key of -2, so
        // nothing is sorted.
        sortTriples(highScores, 1, 3, 1, highScores.length - 2);
    }

    /**
     * Insertion sort, highest key first, swapping whole triples, with k running from the triple's
     * start to its end; equal keys are left in order.
     */
    private static int[] sortTriples(int[] a, int keyOffset, int stride, int firstKeyPos, int lastKeyPos) {
        for (int i = firstKeyPos + stride; i <= lastKeyPos; i += stride) {
            for (int j = i; j > firstKeyPos && a[j] > a[j - stride]; j -= stride) {
                for (int k = -keyOffset; k < stride - keyOffset; k++) {
                    int t = a[j + k];
                    a[j + k] = a[j - stride + k];
                    a[j - stride + k] = t;
                }
            }
        }
        return a;
    }

    /**
     * Completes the results of a finished race with the riders still on the track, and books its
     * championship points, time and money.
     */
    private static void closeRace() {
        // Lap races only: riders still racing take the free rows by current rank, with time -1.
        for (int rank = 1; rank <= racerCount + 1 && !knockoutMode && !timedRace; rank++) {
            for (int i = 0; i < racerCount; i++) {
                if (racers[i].rank == rank && !racers[i].finished) {
                    racers[i].finished = true;
                    int row = slotForRank(rank - 1);
                    results[row][0] = i;
                    results[row][1] = -1;
                }
            }
        }
        if (!championship) {
            return;
        }
        // Points of the last race are cleared for all six, then set from the result rows.
        for (int i = 0; i < 6; i++) {
            gainedPoints[i] = 0;
        }
        for (int place = 0; place < results.length; place++) {
            // Result ids are shifted by one, so the player (-1) lands on 0 and free rows (-2) are
            // skipped.
            int rider = results[place][0] + 1;
            if (rider < 0) {
                continue;
            }
            gainedPoints[rider] = pointsFor(place);
            seasonPoints[rider] += pointsFor(place);
            // Only positive times count toward the season time.
            seasonTimes[rider] += results[place][1] > 0 ? results[place][1] : 0;
            if (rider == 0) {
                // The player also earns its points as money.
                money += pointsFor(place);
            }
        }
        // Each achievement reached in the race pays its stepTable amount.
        for (int i = 0; i < Kart.achieved.length; i++) {
            if (Kart.achieved[i]) {
                money += Kart.stepTable[i];
            }
        }
    }


    // ---------------------------------------------------------------- levels

    /**
     * Reads a .lev resource (every number a big-endian short): sideFlag; the block definitions
     * (cols, rows, cols*rows tile ids each); then the arrays tileCoords, tileData, gates,
     * racingLine, detourLine, outlinePoints (each as its length and its shorts; clipWidth and
     * clipHeight follow outlinePoints) and the start places.
     */
    public static void loadLevel(String name) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(TrigTable.readResource("/" + name)));
            ScreenRenderer.sideFlag = in.readShort();
            int count = in.readShort();
            ScreenRenderer.blockTiles = new int[count][];
            ScreenRenderer.blockColumns = new short[count];
            ScreenRenderer.blockWidths = new short[count];
            ScreenRenderer.blockHeights = new short[count];
            for (int b = 0; b < count; b++) {
                short cols = in.readShort();
                short rows = in.readShort();
                // cols * rows tile ids in row order.
                int[] tiles = new int[cols * rows];
                for (int i = 0; i < tiles.length; i++) {
                    tiles[i] = in.readShort();
                }
                ScreenRenderer.blockTiles[b] = tiles;
                ScreenRenderer.blockColumns[b] = cols;
                // Blocks are stored in pixels for findBlock's rectangle test.
                ScreenRenderer.blockWidths[b] = (short) (cols * ScreenRenderer.tileSize);
                ScreenRenderer.blockHeights[b] = (short) (rows * ScreenRenderer.tileSize);
            }
            // Seven arrays in the order they are assigned below, the clip size following the
            // sixth.
            short[][] arrays = new short[7][];
            for (int a = 0; a < 7; a++) {
                arrays[a] = new short[in.readShort()];
                for (int i = 0; i < arrays[a].length; i++) {
                    arrays[a][i] = in.readShort();
                }
                if (a == 5) {
                    ScreenRenderer.clipWidth = in.readShort();
                    ScreenRenderer.clipHeight = in.readShort();
                }
            }
            ScreenRenderer.tileCoords = arrays[0];
            ScreenRenderer.tileData = arrays[1];
            ScreenRenderer.gates = arrays[2];
            ScreenRenderer.racingLine = arrays[3];
            ScreenRenderer.detourLine = arrays[4];
            ScreenRenderer.outlinePoints = arrays[5];
            startPlaces = arrays[6];
            in.close();
        } catch (IOException e) {
            // A failure is only printed; the fields read so far keep their new values.
            System.out.println(new StringBuffer().append("ERROR: can't load level ").append(name).append(": ").append(e).toString());
        }
    }

    /**
     * Records of stride shorts sorted descending on the key at keyOffset: the start index of the
     * first record whose key is <= value, clamped to [0, a.length - stride].
     */
    public static int binarySearch(short[] a, int keyOffset, int stride, int value) {
        // With keys 50, 30, 10 (stride 3, offset 1), value 30 gives 3, value 60 gives 0, and value
        // 5 runs past the end and is clamped to the last record, 6.
        int lo = 0;
        int hi = a.length / stride;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (a[mid * stride + keyOffset] <= value) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        // An empty array gives lo = -1 here, so the result is 0.
        if (lo * stride > a.length - stride) {
            lo = a.length / stride - 1;
        }
        return lo < 0 ? 0 : lo * stride;
    }

    /**
     * Scans the block records (block id, x, y) from start forward and returns the index of the
     * first one whose rectangle holds (x, y), or -1. It stops once the records' keys (sorted
     * descending on the sideFlag axis) are more than a block's largest span below the point.
     */
    public static int findBlock(short[] a, int start, int x, int y) {
        // sideFlag 1 sorts the records on x, any other value on y; records whose key is more than
        // a block span below the point are not searched.
        boolean onX = ScreenRenderer.sideFlag == 1;
        int limit = onX ? x - ScreenRenderer.tileSpanX : y - ScreenRenderer.tileSpanY;
        for (int i = start; i >= 0 && i + 2 < a.length; i += ScreenRenderer.stride) {
            int bx = a[i + ScreenRenderer.xStride];
            int by = a[i + ScreenRenderer.yStride];
            if ((onX ? bx : by) < limit) {
                break;
            }
            // The rectangle holds its left and top edges but not its right and bottom ones.
            if (bx <= x && by <= y && x < bx + ScreenRenderer.blockWidths[a[i]] && y < by + ScreenRenderer.blockHeights[a[i]]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Insertion sort, in place, of the records whose key positions lie in [firstKeyPos,
     * lastKeyPos], by key descending; records with key -1 go last. Returns a.
     */
    public static short[] sortTriples(short[] a, int keyOffset, int stride, int firstKeyPos, int lastKeyPos) {
        // Keys 5, -1, 9 become 9, 5, -1: the 9 passes the -1 and the 5, and the inner loop stops
        // once the sorted part before it is in order.
        int first = firstKeyPos - keyOffset;
        for (int i = first + stride; i + keyOffset <= lastKeyPos; i += stride) {
            for (int j = i; j > first; j -= stride) {
                int key = a[j + keyOffset];
                int prev = a[j - stride + keyOffset];
                if (key == -1 || (prev != -1 && prev >= key)) {
                    break;
                }
                for (int s = 0; s < stride; s++) {
                    short t = a[j + s];
                    a[j + s] = a[j - stride + s];
                    a[j - stride + s] = t;
                }
            }
        }
        return a;
    }

    // ---------------------------------------------------------------- training

    private static void startTraining(int testId) {
        // Test ids 24..27 give gameMode 2..5 and any other, 29 from the menus, gives 6.
        gameMode = testId == 24 ? 2 : testId == 25 ? 3 : testId == 26 ? 4 : testId == 27 ? 5 : 6;
        // The current menu state, where endTraining goes back to.
        returnState = state;
        initTrainingLevel();
        startLoading(trainingSteps(), 34);
    }

    /**
     * Wheelie test: the layers of the side view scroll at the bike's speed; the front goes up
     * while the throttle is held and falls while it is not.
     */
    private void tickWheelie() {
        testTicks++;
        // Speed climbs 5 a tick to 200 in 40 ticks; the road then scrolls 10 pixels a tick and the
        // hills 2.
        if (bikeSpeed < 200) {
            bikeSpeed += 5;
        }
        // The strips stay within [0, width): the renderer fills the gap left of a positive offset.
        roadX = (roadX + ScreenRenderer.roadWidth - bikeSpeed / 20) % ScreenRenderer.roadWidth;
        hillsX = (hillsX + ScreenRenderer.hillWidth - bikeSpeed / 80) % ScreenRenderer.hillWidth;
        // Clouds move 1 pixel every 4 ticks.
        cloudsX = (cloudsX + ScreenRenderer.cloudWidth - (testTicks % 4 == 0 ? 1 : 0)) % ScreenRenderer.cloudWidth;
        // Sun and moon move 1 pixel a second (20 ticks).
        if (testTicks % 20 == 0) {
            sunY--;
            moonY++;
        }
        if (wheelieActive) {
            // 240 ms of animation clock, about 5 ticks, after the pop the front is up at frame 3.
            if (frameTime - wheelieStart >= 240) {
                wheelieActive = false;
                bikeFrame = 3;
            }
        } else if (bikeFrame > 0 && testTicks % 4 == 0) {
            // Every 4 ticks the front rises one frame with up held and falls one without.
            bikeFrame += upHeld ? 1 : -1;
        }
        if (wheelieActive || bikeFrame > 0) {
            // Counts the ticks with the front up.
            wheelieTicks++;
        }
        // Too far back loops the bike, too low ends the wheelie, and the test has 30 seconds.
        if (bikeFrame >= 9 || (bikeFrame == 0 && wheelieTicks > 0 && !wheelieActive) || testTicks > 600) {
            // Passing needs no loop and at least 100 ticks (5 s) up; 300 ticks scores 15, 200
            // scores 10, less scores 5.
            testPassed = bikeFrame < 9 && wheelieTicks >= 100;
            wheelieScore = !testPassed ? 0 : wheelieTicks >= 300 ? 15 : wheelieTicks >= 200 ? 10 : 5;
            changeState((byte) 49, 48);
        }
    }

    /**
     * Acceleration test: gear shifts are rated by where the rpm marker stands in the bar.
     */
    private void tickAcceleration() {
        testTicks++;
        // Throttle and acceleration are fixed, so only the timing of the shifts affects the
        // result.
        player.throttle = true;
        player.acceleration = 2;
        player.maxSpeed = Kart.gearSpeeds[player.gearLevel];
        player.accelerateTick();
        ScreenRenderer.updateVisibleTiles();
        if (player.gearLevel > 0) {
            int low = Kart.gearSpeeds[player.gearLevel - 1];
            // The marker rises as speed crosses the gear's range: halfway between the gear's
            // limits it stands at 160 - 60 = 100 with the default bar.
            barMarkerY = barBottom - (player.speed - low) * barHeight / (Kart.gearSpeeds[player.gearLevel] - low);
        }
        // A shift rating is shown for 1 s.
        if (System.currentTimeMillis() - shiftTime > 1000) {
            shiftShown = false;
        }
        // The test ends when top gear reaches its speed or after 800 ticks (40 s); 9 shift points
        // score 15, 6 score 10 and 3 score 5.
        if ((player.gearLevel == 6 && player.speed >= Kart.gearSpeeds[6]) || testTicks > 800) {
            accelScore = shiftPoints >= 9 ? 15 : shiftPoints >= 6 ? 10 : shiftPoints >= 3 ? 5 : 0;
            changeState((byte) 42, 41);
        }
    }

    private static void shiftAndRate() {
        // Shifts out of gears 1..5 are rated, each giving 0..2 points, while the shift from gear 0
        // is not.
        if (player.gearLevel > 0 && player.gearLevel < 6) {
            // With the defaults flatTop is 40 + 1 + 36 + 10 = 87: 87..111 rates 2 and adds 10
            // speed, 75..123 rates 1, and elsewhere rates 0 and costs 20 speed.
            int flatTop = barTop + 1 + barStep * 3 + barOffset;
            if (barMarkerY >= flatTop && barMarkerY <= flatTop + barStep * 2) {
                shiftRating = 2;
                player.speed += 10;
            } else if (barMarkerY >= flatTop - barStep && barMarkerY <= flatTop + barStep * 3) {
                shiftRating = 1;
            } else {
                shiftRating = 0;
                player.speed -= 20;
            }
            shiftPoints += shiftRating;
            shiftShown = true;
            shiftTime = System.currentTimeMillis();
        }
        // The gear goes up whatever the rating.
        player.shiftUp();
    }

    /**
     * Braking test: full throttle, then stop in the zone after the 0 m gate.
     */
    private void tickBraking() {
        testTicks++;
        // Holding down cuts the throttle even with up held.
        player.throttle = upHeld && !downHeld;
        player.braking = downHeld;
        player.brakeTick();
        ScreenRenderer.updateVisibleTiles();
        // Stopped once the bike has left the start, even short of the first gate.
        boolean stopped = player.speed == 0 && (player.checkpointIndex > 0 || player.posX + ScreenRenderer.scrollX > startPlaces[0] + 8);
        // The test also ends at checkpoint 55 or after 1200 ticks (60 s); a moving bike scores 0,
        // stopping at 45 scores 15, at 40 or 50 scores 10, and anywhere else 5.
        if (stopped || player.checkpointIndex >= 55 || testTicks > 1200) {
            brakeScore = player.speed != 0 ? 0 : player.checkpointIndex == 45 ? 15 : (player.checkpointIndex == 40 || player.checkpointIndex == 50) ? 10 : 5;
            changeState((byte) 45, 44);
        }
    }

    /**
     * Zig-zag (state 52): all gates in order, then stop. Mini circuit (state 56): laps until the
     * clock runs out.
     */
    private void tickCourse() {
        frameCounter++;
        // Gates take 5 shorts each, so all are passed when the hits reach the gate count.
        boolean allGates = player.checkpointHits >= ScreenRenderer.gates.length / 5;
        if (state == 52 && allGates) {
            // Past the last gate the bike rolls to a stop in the end zone.
            player.coastTick();
        } else if (!player.crashed || player.respawning) {
            steerPlayer();
            player.update();
        }
        ScreenRenderer.updateVisibleTiles();
        if (state == 52) {
            // The zig-zag allows 1800 ticks (90 s); passing needs all gates, a stop and
            // checkpointIndex back at 0, and under 600 ticks scores 15, under 900 scores 10, else
            // 5.
            courseTicks++;
            stopReached = player.speed == 0 && allGates;
            if (stopReached || courseTicks > 1800) {
                raceOver = true;
                boolean passed = player.checkpointIndex == 0 && stopReached;
                zigzagScore = !passed ? 0 : courseTicks < 600 ? 15 : courseTicks < 900 ? 10 : 5;
                changeState((byte) 53, 52);
            }
        } else if (--courseTicks <= 0) {
            raceOver = true;
            circuitScore = player.lap > 5 ? 15 : player.lap > 4 ? 10 : player.lap > 3 ? 5 : 0;
            changeState((byte) 57, 56);
        }
    }

    private void steerPlayer() {
        // While crashed or respawning the last inputs are kept, not the keys held.
        if (!player.crashed && !player.respawning) {
            player.throttle = upHeld;
            player.braking = downHeld;
            player.turnLeft = leftHeld;
            player.turnRight = rightHeld;
            player.drifting = fireHeld;
        }
    }

    /**
     * Back to the training list; in a championship the score becomes the skill's bonus.
     */
    private static void endTraining() {
        // In a championship the score / 5 (0..3) becomes the skill's bonus, capped so level plus
        // bonus stays at most 20 and never lowered by a weaker run: score 10 at level 19 gives
        // min(2, 1) = 1.
        if (championship) {
            if (gameMode == 2) {
                accelBonus = Math.max(accelBonus, Math.min(accelScore / 5, 20 - accelLevel));
            } else if (gameMode == 3) {
                brakeBonus = Math.max(brakeBonus, Math.min(brakeScore / 5, 20 - brakeLevel));
            } else {
                int score = gameMode == 4 ? wheelieScore : gameMode == 5 ? zigzagScore : circuitScore;
                speedBonus = Math.max(speedBonus, Math.min(score / 5, 20 - speedLevel));
            }
        }
        // Back to race mode so a later race starts from gameMode 0.
        gameMode = 0;
        changeState((byte) returnState, state);
    }

    // ---------------------------------------------------------------- menus and championship

    private static void select(int id) {
        switch (id) {
            case 4:
                // Track select opens on the track last chosen.
                pageIndex = optionIndices[trackRow];
                levelRow = 0;
                changeState((byte) 30, state);
                break;
            case 5:
                // A championship under way asks first whether to start a new one.
                if (raceIndex > 0) {
                    changeState((byte) 8, state);
                } else {
                    newChampionship();
                }
                break;
            case 17:
            case 18:
                ScreenRenderer.helpScroll = 0;
                ScreenRenderer.aboutScroll = 0;
                changeState((byte) (id == 17 ? 11 : 12), state);
                break;
            case 15:
                pageIndex = 0;
                loadPagePhoto();
                // The gallery opens once any page is won; otherwise state 17 is shown.
                changeState((byte) (unlockedPages > 0 || pageUnlocked[0] == 1 ? 15 : 17), state);
                break;
            case 19:
                changeState((byte) 7, state);
                break;
            case 37:
                changeState((byte) 23, state);
                break;
            case 21:
                ScreenRenderer.selectedRow = 0;
                updateShop();
                changeState((byte) 33, state);
                break;
            case 40:
                toMainMenu();
                break;
            default:
                // The training tests; other ids have no action.
                if (id >= 24 && id <= 29) {
                    startTraining(id);
                }
                break;
        }
    }

    private static void toMainMenu() {
        // Leaving for the main menu ends the championship.
        championship = false;
        gameMode = 0;
        showMenu(mainMenu);
        changeState((byte) 5, state);
    }

    /**
     * Shows a menu list scrolled so that its selected entry is among the rows shown.
     */
    private static void showMenu(MenuNode node) {
        menu = node;
        // Scrolls just enough to show the selected entry at the bottom: entry 7 with 5 rows
        // visible gives scroll 3, rows 3..7.
        ScreenRenderer.listScroll = Math.max(0, node.selectedIndex - ScreenRenderer.visibleRows + 1);
    }

    /**
     * Clears money, upgrades, bonuses and the season tables, then opens championship setup.
     */
    private static void newChampionship() {
        raceIndex = 0;
        money = 0;
        accelLevel = speedLevel = brakeLevel = 0;
        accelBonus = speedBonus = brakeBonus = 0;
        dialogAccepted = false;
        for (int i = 0; i < 6; i++) {
            seasonPoints[i] = 0;
            seasonTimes[i] = 0;
            gainedPoints[i] = 0;
        }
        championship = true;
        activeRow = 0;
        ScreenRenderer.slideOffsetX = 176;
        changeState((byte) 22, state);
    }

    private static void enterHub() {
        championship = true;
        showMenu(hubMenu);
        changeState((byte) 20, state);
    }

    /**
     * After the standings: the next race, or the season's high scores after the last one.
     */
    private static void nextRace() {
        // After the last race the season's points and times become the high score triples, and
        // raceIndex goes back to 0 so the next championship starts without the question.
        raceIndex++;
        if (raceIndex < raceTable.length) {
            enterHub();
            return;
        }
        raceIndex = 0;
        highScores = new int[18];
        for (int i = 0; i < 6; i++) {
            highScores[3 * i] = i - 1;
            highScores[3 * i + 1] = seasonPoints[i];
            highScores[3 * i + 2] = seasonTimes[i];
        }
        championship = false;
        changeState((byte) 14, state);
    }

    private static void updateShop() {
        int row = ScreenRenderer.selectedRow;
        int level = row == 0 ? accelLevel + accelBonus : row == 1 ? speedLevel + speedBonus : brakeLevel + brakeBonus;
        // An upgrade needs 20 money and a level, bonus included, below 20.
        upgradeAvailable = money >= upgradePrice && level < 20;
    }

    private static void buyUpgrade() {
        if (upgradeAvailable) {
            money -= upgradePrice;
            if (ScreenRenderer.selectedRow == 0) {
                accelLevel++;
            } else if (ScreenRenderer.selectedRow == 1) {
                speedLevel++;
            } else {
                brakeLevel++;
            }
        }
        // Re-checked after buying, so the money and level limits apply to the next purchase.
        updateShop();
    }

    /**
     * Loads the photo of the gallery page when it is unlocked.
     */
    private static void loadPagePhoto() {
        // Resource 25 is unloaded and loaded again for each page that has its photo; locked pages
        // leave it as it was.
        if (pageUnlocked[pageIndex] == 1) {
            ScreenRenderer.unloadResource((byte) 25, (byte) 1);
            ScreenRenderer.loadResource((byte) 25, (byte) 1);
        }
    }

    private void openPause() {
        listCursor = 0;
        listTop = 0;
        // Five entries; entry 0 resumes and the others map through the next array in pauseListKey.
        listItems = new String[]{texts[28], texts[48], texts[49], texts[50], texts[52]};
        pausedState = state;
        changeState((byte) 62, state);
    }

    private static void startRace() {
        startLoading(RACE_STEPS, 3);
    }

    // ---------------------------------------------------------------- keys

    private int action(int keyCode) {
        // Soft keys follow DeviceConfig; the number keys have fixed actions, and other keys go
        // through the phone's game actions.
        switch (keyCode) {
            case -6:
                return DeviceConfig.softKeysSwapped ? SOFT_RIGHT : SOFT_LEFT;
            case -7:
                return DeviceConfig.softKeysSwapped ? SOFT_LEFT : SOFT_RIGHT;
            case KEY_NUM1:
                return SHIFT_UP;
            case KEY_NUM7:
                return SHIFT_DOWN;
            case KEY_NUM2:
                return UP;
            case KEY_NUM8:
                return DOWN;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM5:
                return FIRE;
            default:
                break;
        }
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // getGameAction throws for a code that is not a key code; that key maps to no action
            // (0).
            return 0;
        }
        switch (gameAction) {
            case Canvas.UP:
                return UP;
            case Canvas.DOWN:
                return DOWN;
            case Canvas.LEFT:
                return LEFT;
            case Canvas.RIGHT:
                return RIGHT;
            case Canvas.FIRE:
                return FIRE;
            default:
                return 0;
        }
    }

    private void hold(int a, boolean down) {
        if (a == UP) {
            upHeld = down;
        } else if (a == DOWN) {
            downHeld = down;
        } else if (a == LEFT) {
            leftHeld = down;
        } else if (a == RIGHT) {
            rightHeld = down;
        } else if (a == FIRE) {
            fireHeld = down;
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (this) {
            hold(action(keyCode), false);
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (this) {
            int a = action(keyCode);
            // The held flag is set before handleKey, so the next tick already sees the key down.
            hold(a, true);
            handleKey(a);
        }
    }

    private void handleKey(int a) {
        // FIRE or the left soft key confirms, the right soft key declines.
        boolean yes = a == FIRE || a == SOFT_LEFT;
        boolean no = a == SOFT_RIGHT;
        switch (state) {
            case 1:
                if (yes || no) {
                    volume = yes ? 100 : 0;
                    // Either answer goes on to the startup loading, only the volume differs.
                    startLoading(STARTUP_STEPS, 3);
                }
                break;
            case 2:
            case 4:
                // Any mapped key skips the splash (2) and the title (4).
                if (a != 0) {
                    changeState((byte) (state == 2 ? 4 : 6), state);
                }
                break;
            case 6:
                if (a != 0) {
                    toMainMenu();
                }
                break;
            case 5:
            case 13:
            case 20:
                menuKey(a);
                break;
            // Exit questions: 7 from the main menu, 65 and 66 from the pause list; declining goes
            // back there.
            case 7:
            case 65:
            case 66:
                if (yes) {
                    running = false;
                    midlet.notifyDestroyed();
                } else if (no) {
                    changeState((byte) (state == 7 ? 5 : 62), state);
                }
                break;
            case 8:
                if (yes) {
                    newChampionship();
                } else if (no) {
                    enterHub();
                }
                break;
            case 9:
                // Only confirming closes the dialog, and the text scroll is reset for the next
                // one.
                if (yes) {
                    dialogAccepted = true;
                    ScreenRenderer.textScroll = 0;
                    changeState((byte) dialogReturnState, 9);
                }
                break;
            case 10:
                // Only FIRE leaves the pause screen.
                if (a == FIRE) {
                    changeState((byte) pausedState, 10);
                }
                break;
            case 11:
            case 12:
            case 17:
            case 28:
            case 29:
                // Help, about and the photo hint close only with the right soft key; the screens
                // after a race (28, 29) also close on confirm.
                if (no || (yes && state >= 28)) {
                    toMainMenu();
                }
                break;
            case 14:
                if (yes || no) {
                    toMainMenu();
                }
                break;
            case 15:
                if (a == LEFT || a == RIGHT) {
                    // Pages 0..pageCount-1 can be browsed even when locked; only unlocked ones
                    // load a photo.
                    pageIndex = step(pageIndex, a, pageCount - 1);
                    loadPagePhoto();
                } else if (no) {
                    toMainMenu();
                }
                break;
            case 30:
                levelSelectKey(a);
                break;
            case 31:
                if (a == UP || a == DOWN) {
                    activeRow = 1 - activeRow;
                } else if (a == LEFT || a == RIGHT) {
                    // LEFT and RIGHT stay within the items of row 5 or 6.
                    rowSelection[activeRow] = step(rowSelection[activeRow], a, names[activeRow + rowBase + 1].length - 1);
                } else if (a == FIRE) {
                    // The choices are written to the options only when the race is started.
                    optionIndices[difficultyRow] = rowSelection[0];
                    optionIndices[gearboxRow] = rowSelection[1];
                    startRace();
                } else if (no) {
                    changeState((byte) 30, 31);
                }
                break;
            case 22:
                if (a == UP || a == DOWN) {
                    activeRow = 1 - activeRow;
                } else if (a == LEFT || a == RIGHT) {
                    int row = activeRow + rowBase + 1;
                    // Championship setup edits the options directly, with no working copy.
                    optionIndices[row] = step(optionIndices[row], a, names[row].length - 1);
                } else if (yes) {
                    enterHub();
                } else if (no) {
                    toMainMenu();
                }
                break;
            case 23:
                if (yes) {
                    startRace();
                }
                break;
            case 24:
            case 25:
                if (yes || no) {
                    // Results 24 then 25 then 26 on confirm; declining jumps to 26.
                    changeState((byte) (no ? 26 : state + 1), state);
                }
                break;
            case 26:
                if (yes) {
                    nextRace();
                }
                break;
            case 32:
                if (yes) {
                    int track = optionIndices[trackRow];
                    // A top-three finish outside a timed race wins the track's photo: track 0
                    // opens page 1, at most page pageCount - 1.
                    boolean top3 = player.rank <= 3 && !timedRace;
                    if (top3) {
                        pageUnlocked[track] = 1;
                        unlockedPages = Math.max(unlockedPages, Math.min(track + 1, pageCount - 1));
                        pageIndex = track;
                        loadPagePhoto();
                    }
                    changeState((byte) (top3 ? 28 : 29), 32);
                }
                break;
            case 33:
                if (a == UP || a == DOWN) {
                    // Adding 2 modulo 3 steps back one row, adding 1 steps forward.
                    ScreenRenderer.selectedRow = (ScreenRenderer.selectedRow + (a == UP ? 2 : 1)) % 3;
                    updateShop();
                } else if (a == FIRE || no) {
                    buyUpgrade();
                } else if (a == SOFT_LEFT) {
                    enterHub();
                }
                break;
            case 41:
                if (a == UP || a == FIRE || a == SHIFT_UP) {
                    shiftAndRate();
                }
                pauseKey(a);
                break;
            case 48:
                // A wheelie starts only with the front down and none under way.
                if ((a == UP || a == FIRE) && bikeFrame == 0 && !wheelieActive) {
                    wheelieActive = true;
                    wheelieStart = frameTime;
                }
                pauseKey(a);
                break;
            case 44:
            case 60:
                pauseKey(a);
                break;
            case 52:
            case 56:
            case 61:
                // In gearbox mode 1 the up and down keys shift gears as well as steer.
                if (player.mode == 1 && (a == UP || a == SHIFT_UP)) {
                    player.shiftUp();
                } else if (player.mode == 1 && (a == DOWN || a == SHIFT_DOWN)) {
                    player.shiftDown();
                }
                pauseKey(a);
                break;
            case 45:
            case 49:
            case 53:
                // Score screens go on to the state after them, where confirming ends the training.
                if (yes) {
                    changeState((byte) (state + 1), state);
                }
                break;
            case 42:
            case 46:
            case 50:
            case 54:
            case 57:
                if (yes) {
                    endTraining();
                }
                break;
            case 62:
                pauseListKey(a);
                break;
            case 63:
            case 64:
                // 63 restarts: races reload the race steps and tests reset and reload their own.
                if (yes && state == 63) {
                    if (gameMode < 2) {
                        startRace();
                    } else {
                        initTrainingLevel();
                        startLoading(trainingSteps(), 34);
                    }
                } else if (yes) {
                    // 64 quits to the training list, the hub or the main menu.
                    if (gameMode >= 2) {
                        endTraining();
                    } else if (championship) {
                        enterHub();
                    } else {
                        toMainMenu();
                    }
                } else if (no) {
                    changeState((byte) 62, state);
                }
                break;
            case 67:
                if (yes) {
                    // The results are completed and booked once, on leaving the finished race.
                    closeRace();
                    changeState((byte) (championship ? 24 : 32), 67);
                }
                break;
            case 68:
                if (a != 0) {
                    changeState((byte) previousState, 68);
                }
                break;
            case 69:
                if (a != 0) {
                    changeState((byte) 62, 69);
                }
                break;
            default:
                break;
        }
    }

    /**
     * value one step left or right, kept within 0..last.
     */
    private static int step(int value, int a, int last) {
        // step(3, LEFT, 5) is 2, step(0, LEFT, 5) is 0 and step(5, RIGHT, 5) is 5.
        return Math.max(0, Math.min(last, value + (a == LEFT ? -1 : 1)));
    }

    private void pauseKey(int a) {
        if (a == SOFT_LEFT) {
            openPause();
        }
    }

    private void pauseListKey(int a) {
        if (a == UP && listCursor > 0) {
            listCursor--;
            cursorTime = System.currentTimeMillis();
        } else if (a == DOWN && listCursor < listItems.length - 1) {
            listCursor++;
            cursorTime = System.currentTimeMillis();
        } else if (a == SOFT_RIGHT || ((a == FIRE || a == SOFT_LEFT) && listCursor == 0)) {
            changeState((byte) pausedState, 62);
        } else if (a == FIRE || a == SOFT_LEFT) {
            // Entries 1..4 lead to restart, help, quit and the exit question, 65 for races and 66
            // for tests.
            int[] next = {0, 63, 69, 64, gameMode < 2 ? 65 : 66};
            changeState((byte) next[listCursor], 62);
        }
        // Keeps the cursor within five visible rows; with five entries the list stays at 0.
        listTop = listCursor < 5 ? 0 : listCursor - 4;
    }

    private void menuKey(int a) {
        int n = menu.childCount();
        if (a == UP || a == DOWN) {
            // Up adds n - 1 so the cursor wraps: with 8 entries, up from 0 gives 7.
            menu.selectedIndex = (menu.selectedIndex + (a == UP ? n - 1 : 1)) % n;
            cursorTime = System.currentTimeMillis();
            if (menu.selectedIndex < ScreenRenderer.listScroll) {
                ScreenRenderer.listScroll = menu.selectedIndex;
            } else if (menu.selectedIndex >= ScreenRenderer.listScroll + ScreenRenderer.visibleRows) {
                ScreenRenderer.listScroll = menu.selectedIndex - ScreenRenderer.visibleRows + 1;
            }
        } else if ((a == LEFT || a == RIGHT) && menu.selectedChild().id == 9) {
            // The volume entry steps 0..5 on a scale of 20, from 0 to 100.
            volume = step(volume / 20, a, 5) * 20;
        } else if (a == FIRE || a == SOFT_LEFT) {
            MenuNode child = menu.selectedChild();
            if (child.childCount() > 0) {
                // Entering a submenu of the main menu also switches to the submenu screen 13.
                showMenu(child);
                if (state == 5) {
                    changeState((byte) 13, 5);
                }
            } else {
                select(child.id);
            }
        } else if (a == SOFT_RIGHT && menu.parent != null) {
            // After moving up, menu is the parent; a parent with no parent of its own is a root,
            // so screen 13 returns to the main menu screen 5.
            showMenu(menu.parent);
            if (state == 13 && menu.parent == null) {
                changeState((byte) 5, 13);
            }
        } else if (a == SOFT_RIGHT && menu == hubMenu) {
            toMainMenu();
        }
    }

    /**
     * Track select rows: 0 track (the page), 1 mode, 2 laps, 3 opponents.
     */
    private static void levelSelectKey(int a) {
        if (a == UP || a == DOWN) {
            // Adding 3 modulo 4 steps back one row.
            levelRow = (levelRow + (a == UP ? 3 : 1)) % 4;
        } else if (a == LEFT || a == RIGHT) {
            if (levelRow == 0) {
                // Only tracks up to unlockedPages can be chosen.
                pageIndex = step(pageIndex, a, unlockedPages);
                optionIndices[trackRow] = pageIndex;
            } else {
                // Row 1 edits the mode row; rows 2 and 3 edit the laps and opponents rows of the
                // same numbers.
                int row = levelRow == 1 ? modeRow : levelRow;
                optionIndices[row] = step(optionIndices[row], a, names[row].length - 1);
            }
        } else if (a == FIRE || a == SOFT_LEFT) {
            // Copies the current difficulty and gearbox for the setup screen to edit.
            rowSelection[0] = optionIndices[difficultyRow];
            rowSelection[1] = optionIndices[gearboxRow];
            activeRow = 0;
            selectionDone = true;
            ScreenRenderer.slideStartX = 176;
            changeState((byte) 31, 30);
        } else if (a == SOFT_RIGHT) {
            toMainMenu();
        }
    }

    // ---------------------------------------------------------------- painting

    protected void paint(Graphics g) {
        synchronized (this) {
            draw(g, state);
        }
    }

    private void draw(Graphics g, int s) {
        switch (s) {
            case 1:
                ScreenRenderer.renderSoundQuestion(g);
                break;
            case 2:
                ScreenRenderer.renderSplash(g);
                break;
            case 3:
                ScreenRenderer.renderLoading(g);
                break;
            case 4:
                ScreenRenderer.drawTitleScreen(g);
                break;
            case 5:
                ScreenRenderer.renderMainMenu(g);
                break;
            case 6:
                ScreenRenderer.renderCover(g);
                break;
            case 7:
                ScreenRenderer.renderExitQuestion(g);
                break;
            case 8:
                ScreenRenderer.renderNewChampionshipQuestion(g);
                break;
            case 9:
                // state is set to the screen below while it draws, so renderers reading Race.state
                // draw it as usual, then 9 is restored before the dialog is drawn on top.
                state = dialogReturnState;
                draw(g, dialogReturnState);
                state = 9;
                ScreenRenderer.renderDialog(g);
                break;
            case 10:
                ScreenRenderer.renderPauseScreen(g);
                break;
            case 11:
            case 12:
                ScreenRenderer.renderHelpAndAbout(g);
                break;
            case 13:
                ScreenRenderer.renderSubMenu(g);
                break;
            case 14:
                ScreenRenderer.renderHighScores(g);
                break;
            case 15:
                renderer.renderGallery(g);
                break;
            case 17:
                renderer.renderPhotoHint(g);
                break;
            case 30:
                ScreenRenderer.renderLevelSelect(g);
                break;
            case 20:
                ScreenRenderer.renderChampionshipHub(g);
                break;
            case 31:
                ScreenRenderer.renderRaceSetup(g);
                break;
            case 22:
                ScreenRenderer.renderChampionshipSetup(g);
                break;
            case 23:
                ScreenRenderer.renderRacePreview(g);
                break;
            case 24:
            case 25:
            case 26:
                ScreenRenderer.renderChampionshipResults(g);
                break;
            case 28:
                ScreenRenderer.renderUnlockedPhoto(g);
                break;
            case 29:
                renderer.renderHint(g);
                break;
            case 34:
                ScreenRenderer.renderTrainingLoading(g);
                break;
            case 32:
                ScreenRenderer.renderRaceResults(g);
                break;
            case 33:
                ScreenRenderer.renderShop(g);
                break;
            case 62:
                ScreenRenderer.renderPausedRace(g);
                break;
            case 63:
            case 64:
            case 65:
            case 66:
                ScreenRenderer.renderRaceQuestion(g);
                break;
            case 68:
                ScreenRenderer.renderError(g);
                break;
            case 69:
                ScreenRenderer.renderHelp(g);
                break;
            default:
                // Unlisted states from 40 up are race or test screens, picked by gameMode; the
                // others are cleared.
                if (s >= 40) {
                    drawRaceScreen(g);
                } else {
                    ScreenRenderer.clearScreen(g);
                }
                break;
        }
    }

    private static void drawRaceScreen(Graphics g) {
        switch (gameMode) {
            case 2:
                ScreenRenderer.renderAccelerationTest(g);
                break;
            case 3:
                ScreenRenderer.renderBrakingTest(g);
                break;
            case 4:
                ScreenRenderer.renderWheelieTest(g);
                break;
            case 5:
                ScreenRenderer.renderZigZagTest(g);
                break;
            case 6:
                ScreenRenderer.renderMiniCircuitTest(g);
                break;
            default:
                ScreenRenderer.renderRace(g);
                break;
        }
    }
}
