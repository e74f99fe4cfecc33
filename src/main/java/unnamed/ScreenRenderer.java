/*
 * Draws every screen of the game on a fixed 176x208 canvas and keeps the loaded animations, PNG
 * images and bitmap fonts in static caches. loadResource fills those caches by id and type and
 * also runs the level loading steps, while most render methods only read the caches, so a screen's
 * resources must be loaded before it is drawn. The track view combines an off-screen ring buffer
 * of 8-pixel tiles, which the scroll methods patch one row or column at a time, with a list of
 * nearby objects that updateVisibleTiles rebuilds and drawTileLayer interleaves with the bikes.
 * Almost all state is static and shared with Race, including scroll positions, list offsets and
 * popup slide counters that advance each time a frame is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer {

    /**
     * Set by the constructor and read by the static methods that need the game instance (list
     * cursor, canvas size, prepareRace). Those methods throw a NullPointerException if they are
     * called before a ScreenRenderer is built.
     */
    private static Race game;
    /**
     * Copied from Race.pageCount once, when the class is initialized, so later changes to
     * Race.pageCount are not seen here. It is the total shown in the "page/total" labels of the
     * level select and gallery screens.
     */
    public static int levelCount = Race.pageCount;
    /**
     * Horizontal center of the 176-pixel-wide canvas, used to place the page label and its arrows.
     * drawBlinkedArea declares a local variable with the same name, which hides this field inside
     * that method.
     */
    public static int centerX = 88;
    /**
     * The three caches are indexed by the resource id passed to loadResource with type 0, 1 and 2.
     * A null slot means not loaded. loadResource skips ids whose slot is already filled, and
     * unloadResource clears a slot. The draw code indexes these arrays directly, so a resource
     * that was never loaded shows up as a NullPointerException during rendering.
     */
    public static Animation[] lqaResources = new Animation[15];
    public static Image[] pngImages = new Image[29];
    public static BitmapFont[] fonts = new BitmapFont[6];
    /**
     * Menu font line step (height plus spacing), set only when font 0 is loaded through
     * loadResource, and 0 until then. smallLineHeight is the same value for font 2.
     */
    public static int lineHeight;
    public static int smallLineHeight;
    /**
     * In g.drawImage calls these follow the MIDP Graphics anchor encoding: 20 is TOP|LEFT, 24 is
     * TOP|RIGHT, 17 is TOP|HCENTER and 3 is VCENTER|HCENTER. The literal anchors passed to
     * drawImage elsewhere use the same encoding, for example 36 for BOTTOM|LEFT, 40 for
     * BOTTOM|RIGHT and 10 for RIGHT|VCENTER.
     */
    public static int anchorLeftTop = 20;
    public static int anchorRightTop = 24;
    public static int anchorCenterTop = 17;
    public static int anchorCenter = 3;
    /**
     * Height of the filled part of the loading bar. The rounded outline drawn around it in
     * renderLoading is 3 pixels taller.
     */
    public static short loadBarHeight = 6;
    public static ResourceLoader resourceLoader = null;
    public static short defaultOffset = 35;
    /**
     * Edge of one map tile in pixels. The tile sheet lookup, the ring buffer size and all the row
     * and column steps in the scroll methods use it, so it has to match the cell size of the tile
     * sheet image.
     */
    public static short tileSize = 8;
    /**
     * Value tileAt returns when no block contains the requested point. It then goes through
     * drawTile like any other tile id.
     */
    public static short noTileValue = 170;
    /**
     * How far one block reaches past its start coordinate: 8*23 = 184 pixels across and 8*30 = 240
     * pixels down. tileAt uses these spans to decide how far back a preceding block can still
     * cover a point.
     */
    public static short tileSpanX = (short) (tileSize * 23);
    public static short tileSpanY = (short) (tileSize * 30);
    /**
     * Number of tile columns in the tile sheet pngImages[2]. drawTile uses it to turn a tile id
     * into a sheet row and column.
     */
    public static short tilesPerRow = 16;
    /**
     * Sentinel compared against the result of Race.findBlock in tileAt, meaning no block was
     * found.
     */
    public static short noValue = -1;
    /**
     * Layout of the triple-based short arrays tileData, visibleTiles and tileCoords. Each record
     * takes stride = 3 entries: an index at offset 0 (xOffset), x at offset 1 (xStride) and y at
     * offset 2 (yStride). In tileData and visibleTiles the index is an object frame for
     * drawObject. In tileCoords it selects a block in blockTiles.
     */
    public static short xStride = 1;
    public static short yStride = 2;
    public static short xOffset = 0;
    public static short stride = 3;
    /**
     * Used in two ways. It is the extra range beyond each side of the screen when
     * updateVisibleTiles binary-searches the sorted axis. It is also the width and height of the
     * clip that drawObject sets around each object.
     */
    public static short visibleWidth = 200;
    /**
     * Margin on the unsorted axis in collectVisibleTiles. An object passes when its other
     * coordinate lies within 300 pixels of the screen on either side.
     */
    public static short visibleMargin = 300;
    public static short originX = 0;
    /**
     * Needle geometry for drawBlinkedArea. pad is the needle length. rowHeight and rowOffset are
     * the x and y offsets of the pivot from the gauge's top-left corner.
     */
    public static short pad = 17;
    public static short rowHeight = 27;
    public static short rowOffset = 21;
    /**
     * Selects the axis the level data is sorted on. With 1, tileCoords and tileData are
     * binary-searched by x and filtered by y. With any other value they are searched by y and
     * filtered by x.
     */
    public static short sideFlag = 0;
    /**
     * Block and object triples of the loaded level. Neither is assigned in this class, and both
     * must be set before tileAt, updateVisibleTiles or redrawMapBuffer run.
     */
    public static short[] tileCoords = null;
    public static short[] tileData = null;
    /**
     * Holds up to 200 object triples near the screen. Slots past the last collected object have y
     * = -1, which both drawing passes treat as empty. updateVisibleTiles replaces the array with
     * the result of Race.sortTriples each time it runs.
     */
    public static short[] visibleTiles = new short[600];
    public static short[] gates = null;
    public static short[] racingLine = null;
    /**
     * Minimap polygon as x,y pairs in minimap pixels. drawMinimap closes it from the last point
     * back to the first.
     */
    public static short[] outlinePoints = null;
    /**
     * Size of the minimap. renderRace subtracts it from the screen size to place the minimap in
     * the bottom-right corner.
     */
    public static short clipWidth = 0;
    public static short clipHeight = 0;
    public static short[] detourLine = null;
    public static short[] tileTypes = null;
    /**
     * Bounds of the tileData scan in collectVisibleTiles, taken from the two binary searches in
     * updateVisibleTiles.
     */
    public static int firstVisibleIndex;
    public static int lastVisibleIndex;
    /**
     * Tile ids of each block, stored row-major with blockColumns[block] entries per row. tileAt
     * reads one entry per call.
     */
    public static int[][] blockTiles = null;
    public static short[] blockColumns = null;
    public static short[] blockWidths = null;
    public static short[] blockHeights = null;
    /**
     * World position, in pixels, of the screen's top-left corner. Subtracting it turns object
     * coordinates into screen coordinates, and the visible-object search is centred on it.
     */
    public static short scrollX;
    public static short scrollY;
    /**
     * Map position, in tiles, of the tile held at the ring buffer's wrap point. Each scroll method
     * steps it by one and fetches the new row or column from it. redrawMapBuffer leaves it
     * unchanged.
     */
    public static short scrollCounterX = 0;
    public static short scrollCounterY = 0;
    public static short mapOffsetX;
    public static short mapOffsetY;
    /**
     * Ring buffer size in tiles, set to 24 by 32 in createMapBuffer and 0 before that.
     */
    public static int mapWidthTiles;
    public static int mapHeightTiles;
    /**
     * Off-screen 192x256 image holding the tiles around the screen. redrawMapBuffer and the scroll
     * methods write it, and drawMapLayer copies it to the screen.
     */
    public static Image mapBuffer;
    public static short bufferWidth;
    public static short bufferHeight;
    public static short bufferTiles;
    /**
     * Wrap point of the ring buffer in buffer pixels: the buffer column and row that appear at the
     * screen's top-left edge. It is always a multiple of tileSize, from 0 up to the buffer size
     * minus one tile.
     */
    private static int bufferOriginX;
    private static int bufferOriginY;
    /**
     * Rain streak positions and grey levels, one entry per streak, created by initRain. drawRain
     * uses them without a null check, so initRain must run before any frame that draws rain.
     */
    public static int[] starX;
    public static int[] starY;
    public static int[] starShade;
    public static int starAngle;
    /**
     * Set true when a training level is loaded and false when a race map is loaded. It is not read
     * in this class.
     */
    public static boolean mapLoading;
    /**
     * Widths and repeat counts of the scrolling backdrop layers in renderWheelieTest. Only
     * roadWidth and roadCount are computed here, when road.png loads. The others are not assigned
     * in this class.
     */
    public static int bgStripWidth;
    public static int layerCount;
    public static int selectedSetOffset;
    public static int hillWidth;
    public static int roadWidth;
    public static int cloudWidth;
    public static int bgStripCount;
    public static int hillCount;
    public static int roadCount;
    public static int cloudCount;
    public static int menuAscent;
    public static int smallAscent;
    public static int moneyOffsetX;
    public static int moneyOffsetY;
    public static int logoHeight;
    public static int arrowHeight;
    public static int arrowWidth;
    /**
     * Index of the first menu child shown. drawMenuList and renderChampionshipHub pull it back so
     * the list never ends before its last row. For example, 7 children with 5 rows and listScroll
     * 4 give 7 - 4 = 3 < 5, so listScroll becomes 2.
     */
    public static int listScroll;
    /**
     * Rows actually drawn: visibleRows, or the child count when the menu has fewer children than
     * that.
     */
    public static int visibleCount;
    public static int availableHeight;
    /**
     * Frame shared by the pause list and the question boxes: 154x145 pixels at (11, 34).
     */
    public static int boxLeft = 11;
    public static int boxTop = 34;
    public static int boxWidth = 154;
    public static int boxHeight = 145;
    public static String dialogTitle;
    public static String dialogText;
    public static int textLeft = 17;
    public static int textTop = 52;
    public static int textWidth = 140;
    /**
     * Height of the dialog box: 145 - (52 - 34) - 4 = 123. The dialog therefore ends at y 175, 4
     * pixels above the bottom of the pause box.
     */
    public static int textHeight = boxHeight - (textTop - boxTop) - 4;
    /**
     * Scroll state of the dialog text. drawScrollText returns the updated value, which
     * renderDialog stores back here so scrolling carries over between frames.
     */
    public static int textScroll;
    public static int selectedRow;
    /**
     * X of the setup image in renderRaceSetup. It starts off-screen at 176, moves toward the
     * center each frame, and is never reset in this class.
     */
    public static int slideStartX = 176;
    /**
     * Same easing for renderChampionshipSetup, starting from 0 at the left edge.
     */
    public static int slideOffsetX;
    private static int barHeight = 14;
    /**
     * Height of popup.png, 0 until that image (PNG 18) loads. drawFrameBox divides by half of it,
     * and the dialog and box soft-key offsets are fractions of it.
     */
    private static int popupHeight;
    public static int helpScroll;
    public static int aboutScroll;
    /**
     * Number of menu rows that fit on screen, computed by loadResource(0, 3).
     */
    public static int visibleRows;
    private static int mapThumbWidth;
    private static int mapThumbHeight;
    private static int panelWidth;
    private static int scoreWidth;
    private static int scoreHeight;
    private static int gaugeWidth;
    private static int gaugeHeight;
    public static int cameraX;
    public static int cameraY;
    /**
     * Aliases of fonts[3] and fonts[1], set when those fonts load. unloadResource clears the array
     * slots but not these fields.
     */
    public static BitmapFont fontBold;
    public static BitmapFont fontPlain;
    /**
     * True while the matching slide-in popup is running. Each slide clears its own flag when it
     * finishes, and renderRace starts one only while the other's flag is off.
     */
    private static boolean popupShowing = false;
    private static boolean popupShowingB = false;
    private static int popupThreshold = 300;
    private static String copyrightText = "(C) 2009 EXAMPLE GAMES";
    /**
     * Blink cycle of the cover screen prompt, advanced once per renderCover call.
     */
    private static int blinkCounter = 0;
    private static boolean blinkOn = false;
    private static String selectRaceText = "SELECT RACE";
    /**
     * Text shown by the instance methods renderGallery, renderPhotoHint and renderHint. It is the
     * only instance field, which is why those three methods are not static.
     */
    public String helpText = "YOU HAVE TO REACH TOP 3 TO GET A SEXY PHOTO.";
    /**
     * Slide state of the two popups. slideX and slideXB hold how far each image has moved in from
     * the left edge. frameCount and frameCountB count the frames spent fully shown, and each popup
     * stays for slideFrames + 1 frames.
     */
    private static int slideX = 0;
    private static int slideXB = 0;
    private static int frameCount = 0;
    private static int frameCountB = 0;
    private static int slideFrames = 11;
    /**
     * Times when each popup last finished. renderRace waits 2000 ms after these before starting
     * the same popup again. Because they start at 0, the first popup can show at once.
     */
    private static long popupTimeA = 0L;
    private static long popupTimeB = 0L;
    private static int slideStep = 7;

    /**
     * Must run before any resource loads. It stores the game instance used by the static code and
     * creates the loader that every PNG and font load goes through.
     */
    public ScreenRenderer(Race a) {
        game = a;
        resourceLoader = new ResourceLoader();
    }

    /**
     * Dispatches on type: 0 loads an animation, 1 a PNG, 2 a bitmap font, 3 computes menu layout
     * from resources already loaded, and 4 runs a level loading step. For types 0-2 a filled slot
     * turns resId into -1, so nothing reloads, and sizes derived at load time (line heights, arrow
     * and gauge sizes) are computed only when the slot was empty. Unknown ids print a message and
     * leave the slot null.
     */
    public static void loadResource(byte resId, byte type) {
        System.out.println("   Load resource res=" + resId + " type=" + type);
        switch (type) {
            case 0:
                if (lqaResources[resId] != null) {
                    System.out.println("     RES_CACHE: LQA resource number " + resId + " already loaded");
                    resId = -1;
                }

                switch (resId) {
                    case -1:
                        break;
                    case 0:
                        // Besides the animation, id 0 stores the offsets of frame 6 in cameraX and
                        // cameraY.
                        lqaResources[resId] = new Animation(TrigTable.readResource("/motos.lqa"), 0);
                        cameraX = lqaResources[0].frameOffsetX(6);
                        cameraY = lqaResources[0].frameOffsetY(6);
                        break;
                    case 1:
                        // Id 1 fills slots 1, 2 and 3 from the same file, using the second
                        // constructor argument to pick each set. The cache check above looks only
                        // at slot 1. Ids 2 and 3 have no case of their own, so requesting them
                        // directly prints the error message.
                        lqaResources[3] = new Animation(TrigTable.readResource("/motos.lqa"), 3);
                        lqaResources[2] = new Animation(TrigTable.readResource("/motos.lqa"), 2);
                        lqaResources[1] = new Animation(TrigTable.readResource("/motos.lqa"), 1);
                        break;
                    case 4:
                        lqaResources[resId] = new Animation(TrigTable.readResource("/objetos.lqa"));
                        break;
                    case 5:
                        lqaResources[resId] = new Animation(TrigTable.readResource("/sombras_objetos.lqa"));
                        break;
                    case 6:
                        lqaResources[resId] = new Animation(TrigTable.readResource("/rollover.lqa"));
                        break;
                    case 7:
                        lqaResources[resId] = new Animation(TrigTable.readResource("/arrows.lqa"));
                        // Arrow size plus a 2-pixel margin, taken from frame 2. drawPageArrows,
                        // drawScrollIndicators and the gallery position their arrows with these
                        // values.
                        arrowWidth = lqaResources[7].frameWidth(2) + 2;
                        arrowHeight = lqaResources[7].frameHeight(2) + 2;
                        break;
                    case 8:
                        lqaResources[resId] = new Animation(TrigTable.readResource("/scoreBoard.lqa"));
                        scoreWidth = lqaResources[8].frameWidth(0);
                        scoreHeight = lqaResources[8].frameHeight(0);
                        break;
                    case 9:
                        lqaResources[resId] = new Animation(TrigTable.readResource("/mapas.lqa"));
                        mapThumbWidth = lqaResources[9].frameWidth(1);
                        mapThumbHeight = lqaResources[9].frameHeight(1);
                        break;
                    case 11:
                        lqaResources[resId] = new Animation(TrigTable.readResource("/bonus.lqa"));
                        panelWidth = lqaResources[11].frameWidth(0);
                        break;
                    case 13:
                        lqaResources[resId] = new Animation(TrigTable.readResource("/rueda_roja.lqa"));
                        break;
                    case 14:
                        lqaResources[resId] = new Animation(TrigTable.readResource("/money.lqa"));
                        moneyOffsetX = lqaResources[14].frameOffsetX(0) + 4;
                        moneyOffsetY = lqaResources[14].frameOffsetY(0);
                        break;
                    default:
                        System.out.println("ERRROR: Can't load LQA resource number " + resId);
                }
                break;
            case 1:
                if (pngImages[resId] != null) {
                    System.out.println("      RES_CACHE: PNG resource number " + resId + " already loaded");
                    resId = -1;
                }

                switch (resId) {
                    case -1:
                        break;
                    case 0:
                        pngImages[resId] = resourceLoader.loadImage("splash.png");
                        break;
                    case 1:
                        pngImages[resId] = resourceLoader.loadImage("cover.png");
                        break;
                    case 2:
                        pngImages[resId] = resourceLoader.loadImage("mockup.png");
                        break;
                    case 3:
                        pngImages[resId] = resourceLoader.loadImage("menu_bg.png");
                        break;
                    case 4:
                        pngImages[resId] = resourceLoader.loadImage("menu_bg2.png");
                        break;
                    case 5:
                        pngImages[resId] = resourceLoader.loadImage("menu_bg3.png");
                        break;
                    case 6:
                        pngImages[resId] = resourceLoader.loadImage("logo.png");
                        logoHeight = pngImages[resId].getHeight();
                        break;
                    case 8:
                        pngImages[resId] = resourceLoader.loadImage("velocimeter.png");
                        gaugeWidth = pngImages[8].getWidth();
                        gaugeHeight = pngImages[8].getHeight();
                        break;
                    case 13:
                        pngImages[13] = resourceLoader.loadImage("road.png");
                        roadWidth = pngImages[13].getWidth();
                        pngImages[13].getHeight();
                        // Enough road copies to span the 176-pixel screen, plus one spare for the
                        // scrolled offset. For a 64-pixel road, 176 / 64 + 1 = 3 copies. Loading
                        // the road also sets Race.roadY to 176, the line the road images' bottom
                        // edge is anchored to.
                        roadCount = 176 / roadWidth + 1;
                        Race.roadY = 176;
                        break;
                    case 16:
                        pngImages[resId] = resourceLoader.loadImage("selector.png");
                        break;
                    case 18:
                        pngImages[resId] = resourceLoader.loadImage("popup.png");
                        popupHeight = pngImages[resId].getHeight();
                        break;
                    case 21:
                        pngImages[resId] = resourceLoader.loadImage("flagsEndGame.png");
                        break;
                    case 25:
                        // The file name includes the current page, so page 2 gives "beauty2.png".
                        // The slot is cached, so after Race.pageIndex changes, the old photo stays
                        // until slot 25 is unloaded.
                        pngImages[resId] = resourceLoader.loadImage(new StringBuffer().append("beauty").append(Race.pageIndex).append(".png").toString());
                        break;
                    case 26:
                        pngImages[resId] = resourceLoader.loadImage("encourage.png");
                        break;
                    case 27:
                        pngImages[resId] = resourceLoader.loadImage("cheer.png");
                        break;
                    case 28:
                        pngImages[resId] = resourceLoader.loadImage("background.png");
                        break;
                    default:
                        System.out.println("ERRROR: Can't load PNG resource number " + resId);
                }
                break;
            case 2:
                if (fonts[resId] != null) {
                    System.out.println("      RES_CACHE: SSF resource number " + resId + " already loaded");
                    resId = -1;
                }

                switch (resId) {
                    case -1:
                        break;
                    case 0:
                        // Font 0 is the only font loaded here with a color table. setColorIndex on
                        // it later switches which color it draws with.
                        int[][] colorTable = new int[2][];
                        colorTable[0] = new int[]{33539398};
                        colorTable[1] = new int[]{32571295};
                        fonts[resId] = new BitmapFont(resourceLoader.loadBytes("fontMenu.ssf"), colorTable);
                        // lineHeight and menuAscent are derived only here. Screens that create
                        // fonts[0] directly (level select, gallery and hints) leave them at their
                        // previous values.
                        lineHeight = fonts[0].height + fonts[0].spacing;
                        menuAscent = fonts[0].height;
                        break;
                    case 1:
                        fonts[resId] = new BitmapFont(resourceLoader.loadBytes("fontMenu2.ssf"), null);
                        fontPlain = fonts[1];
                        break;
                    case 2:
                        fonts[resId] = new BitmapFont(resourceLoader.loadBytes("fontSmall.ssf"), null);
                        smallLineHeight = fonts[2].height + fonts[2].spacing;
                        smallAscent = fonts[2].height;
                        break;
                    case 3:
                        fonts[resId] = new BitmapFont(resourceLoader.loadBytes("fontSmall2.ssf"), null);
                        fontBold = fonts[3];
                        break;
                    case 4:
                        fonts[resId] = new BitmapFont(resourceLoader.loadBytes("fontNumbersBig.ssf"), null);
                        break;
                    case 5:
                        fonts[resId] = new BitmapFont(resourceLoader.loadBytes("fontNumbersSmall.ssf"), null);
                        break;
                    default:
                        System.out.println("ERRROR: Can't load SSF resource number " + resId);
                }
                break;
            case 3:
                switch (resId) {
                    case -1:
                        break;
                    case 0:
                        // Type 3 has no cache check and recomputes on every call. It needs the
                        // logo, the arrows, the rollover animation (LQA 6) and font 0 loaded
                        // first. Example: logo 40, lineHeight 12 and arrowHeight 10 give 208 - 40
                        // - 60 - 20 = 88 pixels. With a 16-pixel rollover frame and spacing 2,
                        // that is 88 / 14 = 6 rows.
                        availableHeight = 208 - logoHeight - lineHeight * 5 - arrowHeight * 2;
                        visibleRows = availableHeight / (lqaResources[6].frameHeight(0) - fonts[0].spacing);
                        break;
                    default:
                        System.out.println("ERRROR: Can't load SSF resource number " + resId);
                }
                break;
            case 4:
                // Type 4 steps are not cached, so each call reloads or rebuilds. Step 0 loads and
                // initializes the race map, 1 asks the game to prepare the race, 2 builds the map
                // buffer from the loaded level, and 3-6 each load one training map.
                switch (resId) {
                    case 0:
                        mapLoading = false;
                        System.out.println(new StringBuffer().append("------------>CARGANDO MAPA ").append(Race.raceTable[Race.raceIndex][Race.mapColumn]).toString());

                        // In a championship the map number comes from the current race's row of
                        // raceTable. Otherwise it comes from the track option the player picked. A
                        // value of 3 loads "mapa3.lev".
                        if (Race.championship) {
                            Race.loadLevel(new StringBuffer().append("mapa").append(Race.raceTable[Race.raceIndex][Race.mapColumn]).append(".lev").toString());
                        } else {
                            Race.loadLevel(new StringBuffer().append("mapa").append(Race.optionIndices[Race.trackRow]).append(".lev").toString());
                        }
                        Race.initLevel();
                        break;
                    case 1:
                        game.prepareRace();
                        break;
                    case 2:
                        // Must follow step 0 or a training load, because the buffer is filled
                        // through tileAt, which reads the level's block data.
                        createMapBuffer();
                        break;
                    case 3:
                        mapLoading = true;
                        // Training levels run with no opponents, so racerCount is cleared before
                        // loading. The object list is built straight after the level initializes,
                        // so the first frame already has objects to draw.
                        Race.racerCount = 0;
                        Race.loadLevel("mapaAceleracion.lev");
                        Race.initTrainingLevel();
                        updateVisibleTiles();
                        break;
                    case 4:
                        mapLoading = true;
                        Race.racerCount = 0;
                        Race.loadLevel("mapaFrenada.lev");
                        Race.initTrainingLevel();
                        updateVisibleTiles();
                        break;
                    case 5:
                        mapLoading = true;
                        Race.racerCount = 0;
                        Race.loadLevel("mapaZigZag.lev");
                        Race.initTrainingLevel();
                        updateVisibleTiles();
                        break;
                    case 6:
                        mapLoading = true;
                        Race.racerCount = 0;
                        Race.loadLevel("mapaMiniCircuit.lev");
                        Race.initTrainingLevel();
                        updateVisibleTiles();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the cache slot so the next loadResource call reads the file again. Types other than
     * 0-2 are ignored. Values derived at load time (line heights, gauge size, fontBold and
     * fontPlain) keep their old values.
     */
    public static void unloadResource(byte resId, byte type) {
        switch (type) {
            case 0:
                lqaResources[resId] = null;
                break;
            case 1:
                pngImages[resId] = null;
                break;
            case 2:
                fonts[resId] = null;
                break;
            default:
                break;
        }
    }

    /**
     * Always the menu font. It does not load the font, so it returns null until font 0 is loaded.
     * renderPauseScreen checks for that; the other callers do not.
     */
    private static BitmapFont currentFont() {
        return fonts[0];
    }

    /**
     * Lazy loader for fonts 0-3. A null slot is filled through loadResource, which also sets the
     * derived heights. Any other index prints a message and returns null.
     */
    private static BitmapFont fontById(int idx) {
        switch (idx) {
            case 0:
                if (fonts[0] == null) {
                    loadResource((byte) 0, (byte) 2);
                }
                return fonts[0];
            case 1:
                if (fonts[1] == null) {
                    loadResource((byte) 1, (byte) 2);
                }
                return fonts[1];
            case 2:
                if (fonts[2] == null) {
                    loadResource((byte) 2, (byte) 2);
                }
                return fonts[2];
            case 3:
                if (fonts[3] == null) {
                    loadResource((byte) 3, (byte) 2);
                }
                return fonts[3];
            default:
                System.out.println("Font is null");
                return null;
        }
    }

    /**
     * Overlay of the acceleration test, drawn on the map view. State 40 with stateReady shows the
     * countdown. State 41, or any state within 2000 ms after stateTime while ready, shows the rev
     * bar and shift feedback. State 42 shows the score and the continue key.
     */
    public static void renderAccelerationTest(Graphics g) {
        drawBaseLayer(g);
        if (Race.state == 40 && Race.stateReady) {
            drawPopupMessage(g);
            return;
        }
        if (Race.stateReady && (Race.state == 41 || System.currentTimeMillis() < Race.stateTime + 2000L)) {

            // rpm bar
            g.setClip(132, Race.barTop - 3, 29, Race.barBottom + 3);
            // The rev bar is painted in 2-pixel rows from barTop + 1. First comes a band of
            // 2*barStep + barOffset pixels whose blue rises by 10 per row, capped at 255. Then a
            // barStep band adds green, a solid block covers 2*barStep, a barStep band lowers
            // green, and the rest down to barBottom lowers blue. With barStep 10 and barOffset 0
            // the first band has 10 rows, and its last row has blue 90.
            int colorB = 0;
            int bandHeight = Race.barStep * 2 + Race.barOffset;
            int bandStart = Race.barTop + 1;
            for (int cont = bandStart; cont < bandStart + bandHeight; cont += 2) {
                g.setColor(0, 0, colorB);
                g.fillRect(133, cont, 18, 2);
                colorB += 10;
                if (colorB > 255) {
                    colorB = 255;
                }
            }
            int colorA = 0;
            bandHeight = Race.barStep;
            bandStart = Race.barTop + 1 + Race.barStep * 2 + Race.barOffset;
            for (int cont = bandStart; cont < bandStart + bandHeight; cont += 2) {
                g.setColor(0, colorA, 255);
                g.fillRect(133, cont, 18, 2);
                colorA += 10;
                if (colorA > 255) {
                    colorA = 255;
                }
            }
            // colorA keeps the value reached at the end of the rising band, so the solid block
            // continues the gradient without a jump in color.
            g.setColor(0, colorA, 255);
            g.fillRect(133, Race.barTop + 1 + Race.barStep * 3 + Race.barOffset, 18, Race.barStep * 2);

            bandHeight = Race.barStep;
            bandStart = Race.barTop + 1 + Race.barStep * 5 + Race.barOffset;
            for (int cont = bandStart; cont < bandStart + bandHeight; cont += 2) {
                g.setColor(0, colorA, 255);
                g.fillRect(133, cont, 18, 2);
                colorA -= 10;
                if (colorA < 0) {
                    colorA = 0;
                }
            }
            colorB = 255;
            for (int cont = Race.barTop + 1 + Race.barStep * 6 + Race.barOffset; cont < Race.barBottom; cont += 2) {
                g.setColor(0, 0, colorB);
                g.fillRect(133, cont, 18, 2);
                colorB -= 10;
                if (colorB < 0) {
                    colorB = 0;
                }
            }

            // Outline of the bar, then the marker: a short tick at each side and a 1-pixel line
            // across the bar at Race.barMarkerY.
            g.setColor(0);
            g.drawRect(132, Race.barTop, 19, Race.barHeight);

            g.setColor(0);
            g.drawRect(132, Race.barMarkerY - 3, 1, 6);
            g.drawRect(150, Race.barMarkerY - 3, 1, 6);
            g.fillRect(132, Race.barMarkerY, 19, 1);

            // gear
            if (Race.shiftShown) {
                // shiftRating 0, 1 and 2 select texts 67, 76 and 77 at the right edge. Any other
                // value draws nothing.
                switch (Race.shiftRating) {
                    case 0:
                        currentFont().drawText(g, Race.texts[67].toCharArray(), 161, 104, 10);
                        break;
                    case 1:
                        currentFont().drawText(g, Race.texts[76].toCharArray(), 161, 104, 10);
                        break;
                    case 2:
                        currentFont().drawText(g, Race.texts[77].toCharArray(), 161, 104, 10);
                        break;
                    default:
                        break;
                }
            }

            // panel
            if (System.currentTimeMillis() > Race.stateTime + 2000L && Race.stateReady) {
                // The texts[164] label moves to the opposite bottom corner when the device's soft
                // keys are swapped. The other gameplay screens use the same pattern.
                if (!DeviceConfig.softKeysSwapped) {
                    fontBold.drawText(g, Race.texts[164].toCharArray(), 4, 208, 36);
                } else {
                    fontBold.drawText(g, Race.texts[164].toCharArray(), 172, 208, 40);
                }
            }
            // Returning here keeps the result branch below from drawing in the same frame.
            return;
        } else if (Race.state == 42) {
            if (Race.championship) {
                currentFont().drawText(g, new StringBuffer().append(Race.texts[65]).append(" : ").append(Race.accelScore).toString().toCharArray(), 88, 104, 3);
            } else {
                // Outside a championship, scores 0 and 5 share text 33, 10 gives text 32, and 15
                // gives text 31 in a slightly wider box. Any other score draws no message.
                switch (Race.accelScore) {
                    case 0:
                        currentFont().drawTextLines(g, Race.texts[33].toCharArray(), 44, 104 - lineHeight, 88, lineHeight * 3, 3, 0, 3);
                        break;
                    case 5:
                        currentFont().drawTextLines(g, Race.texts[33].toCharArray(), 44, 104 - lineHeight, 88, lineHeight * 3, 3, 0, 3);
                        break;
                    case 10:
                        currentFont().drawTextLines(g, Race.texts[32].toCharArray(), 44, 104 - lineHeight, 88, lineHeight * 3, 3, 0, 3);
                        break;
                    case 15:
                        currentFont().drawTextLines(g, Race.texts[31].toCharArray(), 38, 104 - lineHeight, 104, lineHeight * 3, 3, 0, 3);
                        break;
                    default:
                        break;
                }
            }

            drawSoftKeys(g, Race.texts[35], "");
        }
    }

    /**
     * Overlay of the braking test: state 43 shows the countdown, 44 the run with the
     * remaining-distance label and gauge, 45 the outcome of the stop, and 46 the score.
     */
    public static void renderBrakingTest(Graphics g) {
        drawBaseLayer(g);
        drawTopBar(g);
        if (Race.state == 43 && Race.stateReady) {
            drawPopupMessage(g);
            return;
        } else if (Race.state == 44 && Race.stateReady) {
            // checkpointIndex maps in steps of 5 to a distance label from 350 down to 0. Values
            // outside that set draw nothing.
            switch (Race.player.checkpointIndex) {
                case 5:
                    currentFont().drawText(g, new StringBuffer().append("350 ").append(Race.texts[78]).append(".").toString().toCharArray(), 88, 104, 3);
                    break;
                case 10:
                    currentFont().drawText(g, new StringBuffer().append("300 ").append(Race.texts[78]).append(".").toString().toCharArray(), 88, 104, 3);
                    break;
                case 15:
                    currentFont().drawText(g, new StringBuffer().append("250 ").append(Race.texts[78]).append(".").toString().toCharArray(), 88, 104, 3);
                    break;
                case 20:
                    currentFont().drawText(g, new StringBuffer().append("200 ").append(Race.texts[78]).append(".").toString().toCharArray(), 88, 104, 3);
                    break;
                case 25:
                    currentFont().drawText(g, new StringBuffer().append("150 ").append(Race.texts[78]).append(".").toString().toCharArray(), 88, 104, 3);
                    break;
                case 30:
                    currentFont().drawText(g, new StringBuffer().append("100 ").append(Race.texts[78]).append(".").toString().toCharArray(), 88, 104, 3);
                    break;
                case 35:
                    currentFont().drawText(g, new StringBuffer().append("50 ").append(Race.texts[78]).append(".").toString().toCharArray(), 88, 104, 3);
                    break;
                case 40:
                    currentFont().drawText(g, new StringBuffer().append("0 ").append(Race.texts[78]).append(".").toString().toCharArray(), 88, 104, 3);
                    break;
                default:
                    break;
            }
            if (!DeviceConfig.softKeysSwapped) {
                drawBlinkedArea(g, 5, 208 - gaugeHeight - 15);
                fontBold.drawText(g, Race.texts[164].toCharArray(), 4, 208, 36);
            } else {
                drawBlinkedArea(g, 5, 208 - gaugeHeight - 5);
                fontBold.drawText(g, Race.texts[164].toCharArray(), 172, 208, 40);
            }
            return;
        } else if (Race.state == 45) {
            // Outcome after the run. A bike still moving shows text 79. A stop at checkpointIndex
            // 45 shows text 77, a stop at 40 or 50 shows text 76, and a stop anywhere else shows
            // text 67.
            if (Race.player.speed != 0) {
                currentFont().drawText(g, Race.texts[79].toCharArray(), 88, 104, 3);
            } else if (Race.player.checkpointIndex == 45) {
                currentFont().drawText(g, Race.texts[77].toCharArray(), 88, 104, 3);
            } else if (Race.player.checkpointIndex != 40 && Race.player.checkpointIndex != 50) {
                currentFont().drawText(g, Race.texts[67].toCharArray(), 88, 104, 3);
            } else {
                currentFont().drawText(g, Race.texts[76].toCharArray(), 88, 104, 3);
            }
            drawSoftKeys(g, Race.texts[28], "");
            return;
        } else if (Race.state == 46) {
            if (Race.championship) {
                currentFont().drawText(g, new StringBuffer().append(Race.texts[65]).append(" : ").append(Race.brakeScore).toString().toCharArray(), 88, 104, 3);
            } else {
                // This test uses thresholds rather than exact scores: above 10 gives text 31, 6 to
                // 10 gives text 32, and 5 or less gives text 33.
                if (Race.brakeScore > 10) {
                    currentFont().drawTextLines(g, Race.texts[31].toCharArray(), 2, 104, 172, lineHeight * 3, 3, 0, 3);
                } else if (Race.brakeScore > 5) {
                    currentFont().drawTextLines(g, Race.texts[32].toCharArray(), 2, 104, 172, lineHeight * 3, 3, 0, 3);
                } else {
                    currentFont().drawTextLines(g, Race.texts[33].toCharArray(), 2, 104, 172, lineHeight * 3, 3, 0, 3);
                }
            }
            drawSoftKeys(g, Race.texts[35], "");
        }
    }

    /**
     * Side-view screen of the wheelie test; it does not use the tile map. It clears to black, then
     * paints back to front: backdrop strips, moon, sun, then the clouds, hills and road layers,
     * each offset by its own X from Race, and finally the bike from animation 10.
     */
    public static void renderWheelieTest(Graphics g) {
        resetClip(g);

        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        // bgStripCount copies of the backdrop at fixed x steps. Unlike the layers below, this one
        // has no horizontal offset.
        for (int a = 0; a < bgStripCount; a++) {
            g.drawImage(pngImages[9], bgStripWidth * a, Race.backdropY, anchorLeftTop);
        }

        // moon
        g.drawImage(pngImages[10], Race.moonX, Race.moonY, anchorLeftTop);
        // sun
        g.drawImage(pngImages[11], Race.sunX, Race.sunY, anchorLeftTop);

        // clouds
        for (int a = 0; a < cloudCount; a++) {
            g.drawImage(pngImages[14], cloudWidth * a + Race.cloudsX, Race.cloudsY, 36);
        }
        // When a layer is shifted right, one extra copy is drawn one width further left so the
        // left edge stays covered. With cloudsX 30 and cloudWidth 100 the copies start at 30, 130
        // and so on, and the extra one at -70 covers x 0 to 29.
        if (Race.cloudsX > 0) {
            g.drawImage(pngImages[14], -cloudWidth + Race.cloudsX, Race.cloudsY, 36);
        }
        // hills
        for (int a = 0; a < hillCount; a++) {
            g.drawImage(pngImages[12], hillWidth * a + Race.hillsX, Race.hillsY, 36);
        }
        if (Race.hillsX > 0) {
            g.drawImage(pngImages[12], -hillWidth + Race.hillsX, Race.hillsY, 36);
        }
        // road
        for (int a = 0; a < roadCount; a++) {
            g.drawImage(pngImages[13], roadWidth * a + Race.roadX, Race.roadY, 36);
        }
        if (Race.roadX > 0) {
            g.drawImage(pngImages[13], -roadWidth + Race.roadX, Race.roadY, 36);
        }

        // moto
        if (Race.state == 47) {
            // State 47 (the countdown) shows frame 0. Outside a wheelie the frame comes from
            // Race.bikeFrame. During a wheelie, animation 0 plays with its time measured from
            // Race.wheelieStart.
            lqaResources[10].drawFrame(g, 0, 88, Race.bikeY);
        } else if (!Race.wheelieActive) {
            lqaResources[10].drawFrame(g, Race.bikeFrame, 88, Race.bikeY);
        } else {
            lqaResources[10].drawAnimation(g, 0, Race.frameTime - Race.wheelieStart, 88, Race.bikeY, false);
        }
        if (Race.state == 47 && Race.stateReady) {
            drawPopupMessage(g);
            return;
        } else if (Race.state == 48 && Race.stateReady) {
            // State 48 shows the wheelie timer at the top center.
            currentFont().drawText(g, formatTime(Race.wheelieTicks).toCharArray(), 88, 2, 17);

            if (!DeviceConfig.softKeysSwapped) {
                fontBold.drawText(g, Race.texts[164].toCharArray(), 4, 208, 36);
            } else {
                fontBold.drawText(g, Race.texts[164].toCharArray(), 172, 208, 40);
            }
            return;
        } else if (Race.state == 49) {
            // State 49 shows text 80 when the test was passed and text 81 otherwise.
            if (Race.testPassed) {
                currentFont().drawText(g, Race.texts[80].toCharArray(), 88, 104, 3);
            } else {
                currentFont().drawText(g, Race.texts[81].toCharArray(), 88, 104, 3);
            }

            drawSoftKeys(g, Race.texts[28], "");
            return;
        } else if (Race.state == 50) {
            if (Race.championship) {
                currentFont().drawText(g, new StringBuffer().append(Race.texts[65]).append(" : ").append(Race.wheelieScore).toString().toCharArray(), 88, 104, 3);
            } else {
                switch (Race.wheelieScore) {
                    case 0:
                    case 5:
                        currentFont().drawTextLines(g, Race.texts[33].toCharArray(), 2, 104, 172, lineHeight * 3, 3, 0, 3);
                        break;
                    case 10:
                        currentFont().drawTextLines(g, Race.texts[32].toCharArray(), 2, 104, 172, lineHeight * 3, 3, 0, 3);
                        break;
                    case 15:
                        currentFont().drawTextLines(g, Race.texts[31].toCharArray(), 2, 104, 172, lineHeight * 3, 3, 0, 3);
                        break;
                    default:
                        break;
                }
            }
            drawSoftKeys(g, Race.texts[35], "");
        }
    }

    /**
     * Overlay of the zig-zag test: 51 shows the countdown, 52 the run with the gauge, 53 pass or
     * fail, and 54 the score. drawBaseLayer also shows the wrong-way text during state 52.
     */
    public static void renderZigZagTest(Graphics g) {
        drawBaseLayer(g);
        drawTopBar(g);
        if (Race.state == 51 && Race.stateReady) {
            drawPopupMessage(g);
            return;
        } else if (Race.state == 52 && Race.stateReady) {
            if (!DeviceConfig.softKeysSwapped) {
                drawBlinkedArea(g, 5, 208 - gaugeHeight - 15);
                fontBold.drawText(g, Race.texts[164].toCharArray(), 4, 208, 36);
            } else {
                drawBlinkedArea(g, 5, 208 - gaugeHeight - 5);
                fontBold.drawText(g, Race.texts[164].toCharArray(), 172, 208, 40);
            }
            return;
        } else if (Race.state == 53) {
            // The run counts as passed only when the player is back at checkpoint 0 and
            // Race.stopReached is set.
            if (Race.player.checkpointIndex == 0 && Race.stopReached) {
                currentFont().drawText(g, Race.texts[80].toCharArray(), 88, 104, 3);
            } else {
                currentFont().drawText(g, Race.texts[81].toCharArray(), 88, 104, 3);
            }

            drawSoftKeys(g, Race.texts[28], "");
            return;
        } else if (Race.state == 54) {
            if (Race.championship) {
                currentFont().drawText(g, new StringBuffer().append(Race.texts[65]).append(" : ").append(Race.zigzagScore).toString().toCharArray(), 88, 104, 3);
            } else {
                switch (Race.zigzagScore) {
                    case 0:
                    case 5:
                        currentFont().drawTextLines(g, Race.texts[33].toCharArray(), 2, 104, 172, lineHeight * 3, 3, 0, 3);
                        break;
                    case 10:
                        currentFont().drawTextLines(g, Race.texts[32].toCharArray(), 2, 104, 172, lineHeight * 3, 3, 0, 3);
                        break;
                    case 15:
                        currentFont().drawTextLines(g, Race.texts[31].toCharArray(), 2, 104, 172, lineHeight * 3, 3, 0, 3);
                        break;
                    default:
                        break;
                }
            }
            drawSoftKeys(g, Race.texts[35], "");
        }
    }

    /**
     * Mini circuit test: 55 shows the countdown, 56 the run and 57 the result. Outside a
     * championship the result line reports lap - 1 laps.
     */
    public static void renderMiniCircuitTest(Graphics g) {
        drawBaseLayer(g);
        drawTopBar(g);
        if (Race.state == 55 && Race.stateReady) {
            drawPopupMessage(g);
            return;
        } else if (Race.state == 56 && Race.stateReady) {
            if (!DeviceConfig.softKeysSwapped) {
                drawBlinkedArea(g, 5, 208 - gaugeHeight - 15);
                fontBold.drawText(g, Race.texts[164].toCharArray(), 4, 208, 36);
            } else {
                drawBlinkedArea(g, 5, 208 - gaugeHeight - 5);
                fontBold.drawText(g, Race.texts[164].toCharArray(), 172, 208, 40);
            }
            return;
        } else if (Race.state == 57) {
            if (Race.championship) {
                currentFont().drawText(g, new StringBuffer().append(Race.texts[65]).append(" : ").append(Race.circuitScore).toString().toCharArray(), 88, 104, 3);
            } else {
                currentFont().drawTextLines(g, new StringBuffer().append(Race.texts[83]).append(" ").append(Race.player.lap - 1).append(" ").append(Race.texts[43]).toString().toCharArray(), 2, 104, 172, lineHeight * 3, 3, 0, 3);
            }
            drawSoftKeys(g, Race.texts[35], "");
        }
    }

    /**
     * Shared background of the top-down screens: a white fill, the tile buffer, then objects and
     * bikes in depth order. The map must come before drawTileLayer because the map pieces cover
     * the whole screen.
     */
    private static void drawBaseLayer(Graphics g) {
        resetClip(g);

        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);

        drawMapLayer(g);
        drawTileLayer(g);

        // Only the zig-zag and mini circuit runs show the wrong-way text here. renderRace shows it
        // through drawPopupMessage instead.
        if ((Race.state == 56 || Race.state == 52) && Race.player.wrongWayTick != 0) {
            currentFont().drawText(g, Race.texts[196].toCharArray(), 88, 52, 3);
        }
    }

    /**
     * Full race frame, painted in this order: white fill, tile buffer, objects and bikes, the
     * animation next to the gauge, rain, top bar, gauge and minimap, the state message, and then
     * the slide-in popups.
     */
    public static void renderRace(Graphics g) {
        resetClip(g);

        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        drawMapLayer(g);
        drawTileLayer(g);

        // Animation 13 sits to the right of the gauge once frameCounter passes
        // GameData.startDelay. It is hidden on the finish screen (state 67).
        if (Race.state != 67 && Race.frameCounter > GameData.startDelay) {
            lqaResources[13].drawAnimation(g, 0, Race.frameTime, 10 + gaugeWidth, 183, true);
        }

        if (Race.raining) {
            drawRain(g);
        }
        drawTopBar(g);
        // panel
        if (Race.state != 67 && Race.state != 60) {
            // Without swapped keys the gauge bottom sits 15 pixels above the screen edge and the
            // minimap 5 pixels from the right side. With swapped keys these become 5 pixels and 10
            // pixels.
            if (!DeviceConfig.softKeysSwapped) {
                drawBlinkedArea(g, 5, 208 - gaugeHeight - 15);
                // The texts[164] label is left out while the player is crashed and in states 61 to
                // 65.
                if (Race.state != 61 && Race.state != 63 && Race.state != 64 && Race.state != 65 && Race.state != 62 && !Race.player.crashed) {
                    fontBold.drawText(g, Race.texts[164].toCharArray(), 4, 208, 36);
                }

                drawMinimap(g, 176 - clipWidth - 5, 208 - clipHeight - 15);

            } else {
                drawBlinkedArea(g, 5, 208 - gaugeHeight - 5);
                if (Race.state != 61 && Race.state != 63 && Race.state != 64 && Race.state != 65 && Race.state != 62 && !Race.player.crashed) {
                    fontBold.drawText(g, Race.texts[164].toCharArray(), 172, 208, 40);
                }

                drawMinimap(g, 176 - clipWidth - 10, 208 - clipHeight - 15);
            }
        } else if (Race.state == 67) {
            drawSoftKeys(g, Race.texts[35], "");
        }

        drawPopupMessage(g);

        // The encourage popup starts when the player is crashed, at least 2000 ms after the
        // previous one ended, and only while the cheer popup is off. After that, popupShowing
        // keeps it drawing on each frame until the slide completes, even if the crash has ended.
        if (Race.player.crashed || popupShowing) {
            if (System.currentTimeMillis() - popupTimeA > 2000L) {
                if (!popupShowingB) {
                    popupShowing = true;
                    drawEncouragePopup(g);
                }
            }
        }

        // The second popup needs riding beyond 300 ticks and a moving bike. It resets ridingFrames so
        // it does not trigger again at once.
        if (Race.player.ridingFrames > popupThreshold || popupShowingB) {
            if (!popupShowing) {
                if (Race.player.speed != 0) {
                    // popupTimeB is stamped when the previous cheer slide finished, so two cheers
                    // start at least 2000 ms apart. ridingFrames is zeroed on every frame the
                    // slide is drawn.
                    if (System.currentTimeMillis() - popupTimeB > 2000L) {
                        Race.player.ridingFrames = 0;
                        popupShowingB = true;
                        drawCheerPopup(g);
                    }
                }
            }
        }
    }

    // Rain streaks used by drawRain
    public static void initRain() {
        // Creates 20 streaks at random points on the screen. Each grey level is 80 plus a
        // non-negative random offset, so no streak is darker than 80. starAngle 250 is the
        // direction drawRain moves them in.
        starX = new int[20];
        starY = new int[20];
        starShade = new int[20];

        for (int i = 0; i < starX.length; i++) {
            starX[i] = Math.abs(RandomUtil.range(0, 176));
            starY[i] = Math.abs(RandomUtil.range(0, 208));
            starShade[i] = Math.abs(RandomUtil.range(0, 155)) + 80;
        }
        starAngle = 250;
    }

    // Moves and draws the rain streaks
    private static void drawRain(Graphics g) {
        // Moves every streak by a step of length 10 in direction starAngle, then draws each as a
        // short line. The >> 10 treats the table values as fixed point with 10 fraction bits. If
        // the terms come out as -4 for x and -10 for y, a streak moves 4 pixels left and 10 down
        // per frame.
        int x = 0;
        int y = 0;
        x = (10 * TrigTable.cos(starAngle)) >> 10;
        y = (10 * TrigTable.sin(starAngle)) >> 10;

        for (int i = 0; i < starX.length; i++) {
            starX[i] = starX[i] + x;
            starY[i] = starY[i] - y;
            // A streak that passes x = -10 or the bottom edge restarts 10 pixels above the top, at
            // a random x up to 264, which is beyond the right edge.
            if (starX[i] <= -10 || starY[i] >= 208) {
                starX[i] = Math.abs(RandomUtil.range(0, 176 + 88));
                starY[i] = -10;
            }
        }

        // The line's far end uses the negated step, so each streak's tail points back along its
        // path. Negating before the shift can make it differ by one pixel from the step itself.
        x = (-(10 * TrigTable.cos(starAngle)) >> 10);
        y = ((10 * TrigTable.sin(starAngle)) >> 10);
        g.setClip(0, 0, 176, 208);
        for (int i = 0; i < starX.length; i++) {
            int shade = starShade[i];
            g.setColor(shade, shade, shade);

            g.drawLine(starX[i], starY[i], starX[i] + x, starY[i] + y);
        }
    }

    /**
     * Picks one centered message per frame by priority: the countdown in the start states (60 and
     * the five test countdowns), the finish screen in 67, then the wrong-way text, a checkpoint
     * message, and finally the bonus panel. An earlier branch blocks the later ones even when it
     * draws nothing.
     */
    private static void drawPopupMessage(Graphics g) {

        if (Race.state == 60 || Race.state == 40 || Race.state == 43 || Race.state == 47 || Race.state == 51 || Race.state == 55) {
            // countdown before the start
            BitmapFont fontNumbersBig = fonts[4];

            // The count is (80 - frameCounter) / 20: tick 10 gives 3, tick 30 gives 2, tick 50
            // gives 1. From tick 61 on it shows "GO!".
            if (Race.frameCounter <= 60) {
                fontNumbersBig.drawText(g, new StringBuffer().append((80 - Race.frameCounter) / 20).append("...").toString().toCharArray(), 88, 114, 3);
            } else {
                fontNumbersBig.drawText(g, "GO!".toCharArray(), 88, 114, 3);
            }

        } else if (Race.state == 67) {
            // On the finish screen, a championship racer who is still moving sees the bonus panel.
            // Otherwise the flags image and the result are shown.
            if (Race.championship && Race.player.speed != 0) {
                drawBonusPanel(g);
            } else {
                resetClip(g);

                g.drawImage(pngImages[21], 88, 69, anchorCenter);

                // A timed race reports lap - 1 laps. Other races report the finishing place.
                if (Race.timedRace) {
                    currentFont().drawTextLines(g, new StringBuffer().append(Race.texts[83]).append(" ").append(Race.player.lap - 1).append(" ").append(Race.texts[43]).toString().toCharArray(), 2, 104, 172, lineHeight * 3, 3, 0, 3);
                } else {
                    currentFont().drawText(g, Race.texts[84].toCharArray(), 88, 104, 3);

                    String countString = new StringBuffer().append(Race.player.rank).append("").toString();
                    // Places 1, 2 and 3 get their own suffix text, and 4 to 6 share text 188. Any
                    // other place gets no suffix. Place 2 produces "2" + texts[186] + " " +
                    // texts[61].
                    switch (Race.player.rank) {
                        case 1:
                            countString = new StringBuffer().append(countString).append(Race.texts[185]).append(" ").toString();
                            break;
                        case 2:
                            countString = new StringBuffer().append(countString).append(Race.texts[186]).append(" ").toString();
                            break;
                        case 3:
                            countString = new StringBuffer().append(countString).append(Race.texts[187]).append(" ").toString();
                            break;
                        case 4:
                        case 5:
                        case 6:
                            countString = new StringBuffer().append(countString).append(Race.texts[188]).append(" ").toString();
                            break;
                        default:
                            break;
                    }
                    currentFont().drawText(g, new StringBuffer().append(countString).append(Race.texts[61]).toString().toCharArray(), 88, 104 + currentFont().height * 2, 3);
                }
            }
        } else if (Race.player.wrongWayTick != 0) {
            currentFont().drawText(g, Race.texts[196].toCharArray(), 88, 52, 3);
        } else if (Race.player.lastCheckTime != 0 && Race.player.lastCheckTime + 40L > Race.frameCounter) {
            if (Race.timedRace) {
                currentFont().drawText(g, Race.texts[82].toCharArray(), 88, 104, 3);
            }
        } else if (Race.championship && Race.player.lastCheckTime != 0 && Race.player.lastCheckTime + 80L > Race.frameCounter) {
            drawBonusPanel(g);
        }
    }

    private static void drawBonusPanel(Graphics g) {
        // Scans the entries set in Kart.achieved but not in Kart.achievedLatched. It counts them,
        // sums their Kart.stepTable values and remembers the first index. For entries 2 and 5 with
        // stepTable values 50 and 100, currentPos is 2, currentTimer is 150 and leaderPos is 2.
        int leaderPos = -1;
        int currentPos = 0;
        int currentTimer = 0;
        for (int i = 0; i < Kart.achieved.length; i++) {
            if (Kart.achieved[i] && !Kart.achievedLatched[i]) {
                if (currentPos == 0) {
                    leaderPos = i;
                }
                currentTimer += Kart.stepTable[i];
                currentPos++;
            }
        }

        // With one entry, the panel shows its own value line and description. With several, it
        // shows the summed value and the description of the first entry only.
        if (currentPos == 1) {
            // The clip and the panel animation (LQA 11) occupy a panelWidth-wide column just left
            // of x 44, where the text starts.
            g.setClip(44 - panelWidth, 52 + smallLineHeight, panelWidth, lqaResources[11].frameHeight(0));
            lqaResources[11].drawAnimation(g, 0, Race.frameTime, 44 - panelWidth, 52 + smallLineHeight, true);

            currentFont().drawText(g, getBonusLabels(leaderPos)[1].toCharArray(), 44, 52, anchorLeftTop);

            fontBold.drawTextBox(g, getBonusLabels(leaderPos)[0].toCharArray(), 44, 52 + lineHeight + smallAscent, 88, 104, anchorLeftTop);
        } else if (currentPos > 1) {
            g.setClip(44 - panelWidth, 52 + smallLineHeight, panelWidth, lqaResources[11].frameHeight(0));
            lqaResources[11].drawAnimation(g, 0, Race.frameTime, 44 - panelWidth, 52 + smallLineHeight, true);

            String cuantosPlaces = TrigTable.replace(Race.texts[160], "$NUMBER$", new StringBuffer().append(currentPos).append("").toString());

            String secRegionsString = null;

            currentFont().drawText(g, new StringBuffer().append(currentTimer).append(" ").append(Race.texts[64]).toString().toCharArray(), 44, 52, anchorLeftTop);

            fontBold.drawTextBox(g, getBonusLabels(leaderPos)[0].toCharArray(), 44, 52 + lineHeight + smallAscent, 88, 104, anchorLeftTop);
        }
    }

    /**
     * Returns {description, "<stepTable value> <texts[64]>"} for entries 0 to 12. Entries 9 to 12
     * share text 153 with $x$ replaced by 2 to 5. Any other index leaves both strings null, and
     * drawBonusPanel calls toCharArray on them, so the index must stay within 0 to 12.
     */
    private static String[] getBonusLabels(int index) {
        String[] pair = new String[2];

        switch (index) {
            case 0:
                pair[0] = Race.texts[150];
                pair[1] = new StringBuffer().append(Kart.stepTable[0]).append(" ").append(Race.texts[64]).toString();
                break;
            case 1:
                pair[0] = Race.texts[151];
                pair[1] = new StringBuffer().append(Kart.stepTable[1]).append(" ").append(Race.texts[64]).toString();
                break;
            case 2:
                pair[0] = Race.texts[155];
                pair[1] = new StringBuffer().append(Kart.stepTable[2]).append(" ").append(Race.texts[64]).toString();
                break;
            case 3:
                pair[0] = Race.texts[154];
                pair[1] = new StringBuffer().append(Kart.stepTable[3]).append(" ").append(Race.texts[64]).toString();
                break;
            case 4:
                pair[0] = Race.texts[159];
                pair[1] = new StringBuffer().append(Kart.stepTable[4]).append(" ").append(Race.texts[64]).toString();
                break;
            case 5:
                pair[0] = Race.texts[156];
                pair[1] = new StringBuffer().append(Kart.stepTable[5]).append(" ").append(Race.texts[64]).toString();
                break;
            case 6:
                pair[0] = Race.texts[157];
                pair[1] = new StringBuffer().append(Kart.stepTable[6]).append(" ").append(Race.texts[64]).toString();
                break;
            case 7:
                pair[0] = Race.texts[158];
                pair[1] = new StringBuffer().append(Kart.stepTable[7]).append(" ").append(Race.texts[64]).toString();
                break;
            case 8:
                pair[0] = Race.texts[152];
                pair[1] = new StringBuffer().append(Kart.stepTable[8]).append(" ").append(Race.texts[64]).toString();
                break;
            case 9:
                pair[0] = TrigTable.replace(Race.texts[153], "$x$", "2");
                pair[1] = new StringBuffer().append(Kart.stepTable[9]).append(" ").append(Race.texts[64]).toString();
                break;
            case 10:
                pair[0] = TrigTable.replace(Race.texts[153], "$x$", "3");
                pair[1] = new StringBuffer().append(Kart.stepTable[10]).append(" ").append(Race.texts[64]).toString();
                break;
            case 11:
                pair[0] = TrigTable.replace(Race.texts[153], "$x$", "4");
                pair[1] = new StringBuffer().append(Kart.stepTable[11]).append(" ").append(Race.texts[64]).toString();
                break;
            case 12:
                pair[0] = TrigTable.replace(Race.texts[153], "$x$", "5");
                pair[1] = new StringBuffer().append(Kart.stepTable[12]).append(" ").append(Race.texts[64]).toString();
                break;
            default:
                break;
        }
        return pair;
    }

    // Minimap: track outline, player dot and opponents
    private static void drawMinimap(Graphics g, int x, int y) {

        // Draws the outline twice: first in black, shifted 1 pixel down and right as a shadow,
        // then in color. Player and opponent positions are divided by 32 to reach minimap pixels,
        // so a world x of 1600 lands 50 pixels in. The clip extends 10 pixels past clipWidth and
        // clipHeight.
        g.setClip(x, y, clipWidth + 10, clipHeight + 10);
        g.setColor(0);

        // i is the x of each pair. Once i > length - 4 it is the last pair, which joins back to
        // point 0. With 8 values, i = 0, 2 and 4 draw to the next point, and i = 6 draws back to
        // the start.
        for (int i = 0; i < outlinePoints.length; i += 2) {
            if (i > outlinePoints.length - 4) {
                g.drawLine(x + outlinePoints[i] + 1, y + outlinePoints[i + 1] + 1, x + outlinePoints[0] + 1, y + outlinePoints[1] + 1);
            } else {
                g.drawLine(x + outlinePoints[i] + 1, y + outlinePoints[i + 1] + 1, x + outlinePoints[i + 2] + 1, y + outlinePoints[i + 3] + 1);
            }
        }
        g.setColor(10865407);
        for (int i = 0; i < outlinePoints.length; i += 2) {
            if (i > outlinePoints.length - 4) {
                // The dot at the first point is drawn during the last segment of the colored pass.
                g.fillArc(x - 2 + outlinePoints[0], y - 2 + outlinePoints[1], 4, 4, 0, 360);

                g.drawLine(x + outlinePoints[i], y + outlinePoints[i + 1], x + outlinePoints[0], y + outlinePoints[1]);
            } else {
                g.drawLine(x + outlinePoints[i], y + outlinePoints[i + 1], x + outlinePoints[i + 2], y + outlinePoints[i + 3]);
            }
        }

        int[] noXs = Race.player.mapPosition();
        g.setColor(16743452);
        g.fillArc(x - 2 + noXs[0] / 32, y - 2 + noXs[1] / 32, 4, 4, 0, 360);

        if (Race.racerCount != 0) {
            for (int i = 0; i < Race.racerCount; i++) {
                if (!Race.racers[i].finished) {
                    // Opponent colors cycle through three values by spriteVariant % 3. drawRect
                    // with size 1 covers a 2x2 block. Opponents that have finished are left off
                    // the map.
                    switch (Race.racers[i].spriteVariant % 3 + 1) {
                        case 1:
                            g.setColor(14208102);
                            break;
                        case 2:
                            g.setColor(11361535);
                            break;
                        case 3:
                            g.setColor(5242748);
                            break;
                        default:
                            break;
                    }
                    g.drawRect(x - 1 + Race.racers[i].posX / 32, y - 1 + Race.racers[i].posY / 32, 1, 1);
                }
            }
        }
    }

    /**
     * Top bar: the scoreboard animation, the place as "rank/total" on the left, the lap counter on
     * the right, and one large time in the middle.
     */
    private static void drawTopBar(Graphics g) {

        g.setClip(0, 0, 176, scoreWidth);
        lqaResources[8].drawAnimation(g, 0, Race.frameTime, 0, 0, true);
        BitmapFont fontNumbersSmall = fonts[5];

        // The total includes the player, so with 5 opponents and the player second it shows "2/6".
        // With no opponents the place is hidden.
        if (Race.racerCount != 0) {
            fontNumbersSmall.drawText(g, new StringBuffer().append(Race.player.rank).append("/").append(Race.racerCount + 1).toString().toCharArray(), 44, scoreHeight / 3 - 3, anchorCenterTop);
        }

        // Mode 6 shows only the current lap. Modes 3 and 5, and races without laps, show no lap
        // counter. On the finish screen the count is fixed at lapCount/lapCount.
        if (Race.gameMode == 6) {
            fontNumbersSmall.drawText(g, new StringBuffer().append(Race.player.lap).append("").toString().toCharArray(), 133, scoreHeight / 3 - 3, anchorCenterTop);
        } else if (Race.lapCount != 0 && Race.gameMode != 3 && Race.gameMode != 5) {
            if (Race.state == 67) {
                fontNumbersSmall.drawText(g, new StringBuffer().append(Race.lapCount).append("/").append(Race.lapCount).toString().toCharArray(), 133, scoreHeight / 3 - 3, anchorCenterTop);
            } else {
                fontNumbersSmall.drawText(g, new StringBuffer().append(Race.player.lap).append("/").append(Race.lapCount).toString().toCharArray(), 133, scoreHeight / 3 - 3, anchorCenterTop);
            }
        }

        BitmapFont fontNumbersBig = fonts[4];

        // time
        if (Race.state == 67) {
            // In state 67 the time shown is the player's result row. rank is used as a
            // 1-based place, so it must be at least 1.
            fontNumbersBig.drawText(g, formatTime(Race.results[Race.player.rank - 1][1]).toCharArray(), scoreWidth / 2, scoreHeight / 3, anchorCenterTop);
        } else if (Race.state == 60) {
            // The large time depends on the state: 00.00 during the race countdown, Race.testTicks
            // in the braking test, Race.courseTicks in the zig-zag and mini circuit tests, and
            // otherwise the remaining time of a timed race or the elapsed frameCounter.
            fontNumbersBig.drawText(g, "00.00".toCharArray(), scoreWidth / 2, scoreHeight / 3, anchorCenterTop);
        } else if (Race.state == 44 || Race.state == 43 || (Race.gameMode == 3 && (Race.state == 61 || Race.state == 62 || Race.state == 63 || Race.state == 64 || Race.state == 66))) {
            fontNumbersBig.drawText(g, formatTime(Race.testTicks).toCharArray(), scoreWidth / 2, scoreHeight / 3, anchorCenterTop);
        } else if (Race.state == 52 || Race.state == 51 || Race.state == 53 || Race.state == 56 || Race.state == 57 || Race.state == 55 || ((Race.gameMode == 5 || Race.gameMode == 6) && (Race.state == 61 || Race.state == 62 || Race.state == 63 || Race.state == 64 || Race.state == 66))) {
            fontNumbersBig.drawText(g, formatTime(Race.courseTicks).toCharArray(), scoreWidth / 2, scoreHeight / 3, anchorCenterTop);
        } else {
            if (Race.timedRace) {
                fontNumbersBig.drawText(g, formatTime(Race.timeRemaining).toCharArray(), scoreWidth / 2, scoreHeight / 3, anchorCenterTop);
            } else {
                fontNumbersBig.drawText(g, formatTime(Race.frameCounter).toCharArray(), scoreWidth / 2, scoreHeight / 3, anchorCenterTop);
            }
        }
    }

    // Speedometer with gear label and needle
    private static void drawBlinkedArea(Graphics g, int x, int y) {

        // The speed digits sit right of the gauge center and the gear letter at the lower left. In
        // manual mode (mode 1) the letter is N for gear 0 or the gear number; in any other mode it
        // is A.
        g.setClip(x, y, gaugeWidth, gaugeHeight);
        g.drawImage(pngImages[8], x, y, 20);

        BitmapFont fontNumbersSmall = fonts[5];
        fontNumbersSmall.drawText(g, new StringBuffer().append("").append(Race.player.speed).toString().toCharArray(), x + gaugeWidth / 2 + fontNumbersSmall.height - 3, y + gaugeHeight / 2 + fontNumbersSmall.height - 4, anchorCenterTop);

        if (Race.player.mode == 1) {
            if (Race.player.gearLevel == 0) {
                fontNumbersSmall.drawText(g, "N".toCharArray(), x + fontNumbersSmall.height - 1, y + 3 * gaugeHeight / 4 - 3, anchorCenterTop);
            } else {
                fontNumbersSmall.drawText(g, new StringBuffer().append("").append(Race.player.gearLevel).toString().toCharArray(), x + fontNumbersSmall.height - 1, y + 3 * gaugeHeight / 4 - 3, anchorCenterTop);
            }
        } else {
            fontNumbersSmall.drawText(g, "A".toCharArray(), x + fontNumbersSmall.height - 1, y + 3 * gaugeHeight / 4 - 3, anchorCenterTop);
        }

        int angle = 0;
        if (Race.player.mode == 1) {
            if (Race.player.gearLevel == 0) {
                // The needle angle is speed as a fraction of the current gear's top speed, scaled
                // to 180 degrees and capped at 180. With gearLevel 0 the gear-1 top speed is used.
                angle = (180 * Race.player.speed) / Kart.gearSpeeds[1];
            } else {
                angle = (180 * Race.player.speed) / Kart.gearSpeeds[Race.player.gearLevel];
            }
        } else {
            // Outside manual mode the needle scales against maxSpeed, so speed 60 of 120 gives 90
            // degrees. Each divisor must be nonzero, or the integer division throws.
            angle = (180 * Race.player.speed) / Race.player.maxSpeed;
        }

        // Caps the needle at its right stop. The cap stops speeds above the current gear's top
        // speed from swinging it past 180.
        if (angle > 180) {
            angle = 180;
        }
        // The tip is pad pixels from the pivot. x2 subtracts the cosine term and y2 subtracts the
        // sine term, so 0 degrees points left, 90 points up and 180 points right, tracing the
        // upper half circle.
        int centerX = x + rowHeight;
        int centerY = y + rowOffset;
        int x2 = centerX - ((pad * TrigTable.cos(angle)) >> 10);
        int y2 = centerY + ((pad * -TrigTable.sin(angle)) >> 10);

        // The clip keeps only the half circle above the pivot plus one row. A black line offset by
        // one pixel gives a shadow, and two white lines one pixel apart give the needle its width.
        g.setClip(centerX - pad, centerY - pad, pad * 2, pad + 1);
        g.setColor(0);
        g.drawLine(centerX + 1, centerY + 1, x2 + 1, y2 + 1);
        g.setColor(16777215);
        g.drawLine(centerX - 1, centerY, x2 - 1, y2);
        g.setColor(16777215);
        g.drawLine(centerX, centerY, x2, y2);
    }

    /**
     * Places soft key labels inside a box. The left label sits a quarter of popupHeight in from
     * the box's left edge and the right label the same distance in from its right edge, both a
     * quarter of popupHeight above y. With swapped soft keys the two labels trade places. Callers
     * pass the literal "" to leave a label out.
     */
    private static void drawSoftKeysAt(Graphics g, String left, String right, int x, int width, int y) {
        if (!DeviceConfig.softKeysSwapped) {
            if (left != "") {
                currentFont().drawText(g, left.toCharArray(), x + popupHeight / 4, y - popupHeight / 4, 68);
            }
            if (right != "") {
                currentFont().drawText(g, right.toCharArray(), x + width - popupHeight / 4, y - popupHeight / 4, 72);
            }
        } else {
            if (right != "") {
                currentFont().drawText(g, right.toCharArray(), x + popupHeight / 4, y - popupHeight / 4, 68);
            }
            if (left != "") {
                currentFont().drawText(g, left.toCharArray(), x + width - popupHeight / 4, y - popupHeight / 4, 72);
            }
        }
    }

    /**
     * Places soft key labels at the screen's bottom corners, (2, 206) and (174, 206), trading
     * sides when the keys are swapped. In state 5 the right-hand label is drawn only inside a
     * submenu, where Race.menu.id != -1.
     */
    private static void drawSoftKeys(Graphics g, String left, String right) {
        if (!DeviceConfig.softKeysSwapped) {
            if (left != "") {
                currentFont().drawText(g, left.toCharArray(), 2, 206, 68);
            }
            if (right != "") {
                if (Race.state != 5) {
                    currentFont().drawText(g, right.toCharArray(), 174, 206, 72);
                } else {
                    if (Race.menu.id != -1) {
                        currentFont().drawText(g, right.toCharArray(), 174, 206, 72);
                    }
                }
            }
        } else {
            if (right != "") {
                if (Race.state == 5) {
                    if (Race.menu.id != -1) {
                        currentFont().drawText(g, right.toCharArray(), 2, 206, 68);
                    }
                } else {
                    currentFont().drawText(g, right.toCharArray(), 2, 206, 68);
                }
            }
            if (left != "") {
                currentFont().drawText(g, left.toCharArray(), 174, 206, 72);
            }
        }
    }

    public static void renderSoundQuestion(Graphics g) {
        drawYesNoQuestion(g, Race.texts[0]);
    }

    /**
     * A pause screen that can draw before texts and fonts are loaded. With no texts it falls back
     * to built-in English strings. With no menu font it uses the MIDP system font with anchors 33
     * (BOTTOM|HCENTER) and 17 (TOP|HCENTER) around the center line. strPart1 holds text only in
     * the fallback case and is drawn only by the system-font path.
     */
    public static void renderPauseScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        String strPart1 = "";
        String strPart2;
        String strPart3;

        if (Race.texts != null) {
            strPart2 = Race.texts[190];
            strPart3 = Race.texts[191];
        } else {
            strPart2 = "GAME PAUSED";
            strPart3 = "PRESS 5 OR CENTER KEY";
            strPart1 = "TO CONTINUE...";
        }

        if (currentFont() == null) {
            g.setColor(16777215);
            g.drawString(strPart2, 88, 104, 33);
            g.drawString(strPart3, 88, 104, 17);
            g.drawString(strPart1, 88, 134, 33);
        } else {
            resetClip(g);
            currentFont().drawText(g, strPart2.toCharArray(), 88, textTop, 3);
            currentFont().drawTextBox(g, strPart3.toCharArray(), 0, textTop + 2 * menuAscent, 176, currentFont().height * 4, 3);
        }
    }

    public static void clearScreen(Graphics g) {
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Modal text box; dialogTitle and dialogText must be non-null, and an empty title is skipped.
     * When the dialog returns to state 20, the title wraps over several lines and the text starts
     * a full popupHeight down. Other dialogs get a one-line centered title.
     */
    public static void renderDialog(Graphics g) {
        drawFrameBox(g, textLeft, textTop, textWidth, textHeight);

        if (!dialogTitle.equals("")) {
            if (Race.dialogReturnState == 20) {
                fontPlain.drawTextLines(g, dialogTitle.toCharArray(), textLeft, textTop, textWidth, textHeight, 17, 0, 2);
            } else {
                fontPlain.drawText(g, dialogTitle.toCharArray(), 88, textTop + popupHeight / 2, 3);
            }
        }

        if (Race.dialogReturnState == 20) {
            textScroll = fontBold.drawScrollText(g, dialogText.toCharArray(), textLeft + popupHeight / 2, textTop + popupHeight, textWidth - popupHeight, textHeight - popupHeight * 3 / 2, anchorLeftTop, textScroll, 5, 16777215);
        } else {
            textScroll = fontBold.drawScrollText(g, dialogText.toCharArray(), textLeft + popupHeight / 2, textTop + popupHeight * 2 / 3, textWidth - popupHeight, textHeight - popupHeight * 3 / 2, anchorLeftTop, textScroll, 5, 16777215);
        }

        // In state 20, after the dialog is accepted with child 38 selected, the strip where the
        // texts[13] label would sit is repainted from background image 5, on whichever side that
        // label uses.
        if (Race.dialogReturnState == 20 && Race.dialogAccepted && Race.menu.selectedChild().id == 38) {
            if (!DeviceConfig.softKeysSwapped) {
                g.setClip(174 - currentFont().stringWidth(Race.texts[13].toCharArray()), 206 - lineHeight, 176, 208);
            } else {
                g.setClip(0, 206 - lineHeight, 2 + currentFont().stringWidth(Race.texts[13].toCharArray()), 208);
            }
            g.drawImage(pngImages[5], 0, 208, 36);
        }

        // A dialog returning to state 61 puts its key inside the box. Otherwise, for state 20, the
        // bottom strip is first repainted from image 5, and then the screen-corner label is drawn.
        if (Race.dialogReturnState == 61) {
            drawSoftKeysAt(g, Race.texts[35], "", textLeft, textWidth, textTop + textHeight);
        } else {
            if (Race.dialogReturnState == 20) {
                g.setClip(2, 208 - menuAscent - 2, 172, menuAscent + 2);
                g.drawImage(pngImages[5], 0, 208, 36);
            }

            drawSoftKeys(g, Race.texts[35], "");
        }
    }

    /**
     * Redraws the screen of the current game mode (0-1 race, 2-6 the tests) and places the pause
     * list over it. An unknown mode gets only the list.
     */
    public static void renderPausedRace(Graphics g) {
        if (Race.gameMode == 0 || Race.gameMode == 1) {
            renderRace(g);
        } else if (Race.gameMode == 2) {
            renderAccelerationTest(g);
        } else if (Race.gameMode == 3) {
            renderBrakingTest(g);
        } else if (Race.gameMode == 4) {
            renderWheelieTest(g);
        } else if (Race.gameMode == 5) {
            renderZigZagTest(g);
        } else if (Race.gameMode == 6) {
            renderMiniCircuitTest(g);
        }
        drawPauseList(g);
    }

    private static void drawPauseList(Graphics g) {
        // Shows up to five entries from Race.listItems under a title drawn in color index 1. Rows
        // are spaced by the rollover frame height plus the font spacing. The cursor row shows LQA
        // 6 animation 1 for the first 350 ms after Race.cursorTime, and animation 0 after that.
        int startX = boxLeft;
        int startY = boxTop;
        drawFrameBox(g, startX, startY, boxWidth, boxHeight);
        long time = System.currentTimeMillis();

        fonts[0].setColorIndex(1);
        fonts[0].drawText(g, Race.texts[164].toCharArray(), 88, startY + popupHeight / 2, 3);
        fonts[0].setColorIndex(0);

        int length;
        if (5 > Race.listItems.length) {
            length = Race.listItems.length;
        } else {
            length = 5;
        }
        for (int p = 0; p < length; p++) {
            if (game.listCursor - game.listTop == p) {
                if (time - Race.cursorTime < 350L) {
                    lqaResources[6].drawAnimation(g, 1, time - Race.cursorTime, startX + 2, startY + p * (lqaResources[6].frameHeight(0) + fonts[0].spacing) + lineHeight * 2 + 5, false);
                } else {
                    lqaResources[6].drawAnimation(g, 0, Race.frameTime, startX + 2, startY + p * (lqaResources[6].frameHeight(0) + fonts[0].spacing) + lineHeight * 2 + 5, true);
                }
            }

            // All three branches pick item listTop + p, because the middle one applies only when
            // listTop equals listItems.length - 1 - length.
            if (game.listTop == 0) {
                fonts[0].drawText(g, Race.listItems[p].toCharArray(), 88, startY + p * (lqaResources[6].frameHeight(0) + fonts[0].spacing) + fonts[0].height + lineHeight * 2 + 5, 3);
            } else if (game.listTop == Race.listItems.length - 1 - length) {
                fonts[0].drawText(g, Race.listItems[Race.listItems.length - 1 - length + p].toCharArray(), 88, startY + p * (lqaResources[6].frameHeight(0) + fonts[0].spacing) + fonts[0].height + lineHeight * 2 + 5, 3);
            } else {
                fonts[0].drawText(g, Race.listItems[game.listTop + p].toCharArray(), 88, startY + p * (lqaResources[6].frameHeight(0) + fonts[0].spacing) + fonts[0].height + lineHeight * 2 + 5, 3);
            }
        }
        if (Race.listItems.length > 5) {
            drawScrollArrows(g);
        }

        // State 62 offers SELECT and texts[13]. States 63 to 65 show no keys. All other states
        // show texts[35].
        if (Race.state == 62) {
            drawSoftKeysAt(g, "SELECT", Race.texts[13], startX, boxWidth, startY + boxHeight);
        } else if (Race.state != 63 && Race.state != 64 && Race.state != 65) {
            drawSoftKeysAt(g, Race.texts[35], "", startX, boxWidth, startY + boxHeight);
        }
    }

    /**
     * Same mode dispatch as renderPausedRace, followed by the question box over it.
     */
    public static void renderRaceQuestion(Graphics g) {
        if (Race.gameMode == 0 || Race.gameMode == 1) {
            renderRace(g);
        } else if (Race.gameMode == 2) {
            renderAccelerationTest(g);
        } else if (Race.gameMode == 3) {
            renderBrakingTest(g);
        } else if (Race.gameMode == 4) {
            renderWheelieTest(g);
        } else if (Race.gameMode == 5) {
            renderZigZagTest(g);
        } else if (Race.gameMode == 6) {
            renderMiniCircuitTest(g);
        }
        drawQuestionBox(g);
    }

    /**
     * Question box: state 63 shows texts[42], 64 shows texts[41], and 65 and 66 show texts[7],
     * with texts[1] and texts[2] as the keys inside the box. The value drawScrollText returns is
     * not stored, so the text stays at textScroll.
     */
    private static void drawQuestionBox(Graphics g) {
        int startX = boxLeft;
        int startY = boxTop;
        drawFrameBox(g, startX, startY, boxWidth, boxHeight);

        if (Race.state == 63) {
            currentFont().drawScrollText(g, Race.texts[42].toCharArray(), startX + popupHeight / 2, startY + popupHeight * 2 / 3, boxWidth - popupHeight, boxHeight - popupHeight * 3 / 2, anchorCenterTop, textScroll, 5, 16777215);
        } else if (Race.state == 64) {
            currentFont().drawScrollText(g, Race.texts[41].toCharArray(), startX + popupHeight / 2, startY + popupHeight * 2 / 3, boxWidth - popupHeight, boxHeight - popupHeight * 3 / 2, anchorCenterTop, textScroll, 5, 16777215);
        } else if (Race.state == 65 || Race.state == 66) {
            currentFont().drawScrollText(g, Race.texts[7].toCharArray(), startX + popupHeight / 2, startY + popupHeight * 2 / 3, boxWidth - popupHeight, boxHeight - popupHeight * 3 / 2, anchorCenterTop, textScroll, 5, 16777215);
        }

        drawSoftKeysAt(g, Race.texts[1], Race.texts[2], startX, boxWidth, startY + boxHeight);
    }

    // Box tiled from the popup image: corners, edges, then fill
    private static void drawFrameBox(Graphics g, int startX, int startY, int boxWidth, int boxHeight) {

        // Draws a box of any size from the popup image as a nine-part frame, with tile unit h =
        // popupHeight / 2. Each corner clips an h x h square and anchors the image by that same
        // corner, so the image's own corner shows there. popupHeight must be at least 2, or the
        // loops below divide by zero.
        g.setClip(startX, startY, popupHeight / 2, popupHeight / 2);
        g.drawImage(pngImages[18], startX, startY, 20);
        g.setClip(startX + boxWidth - popupHeight / 2, startY, popupHeight / 2, popupHeight / 2);
        g.drawImage(pngImages[18], startX + boxWidth, startY, 24);
        g.setClip(startX, startY + boxHeight - popupHeight / 2, popupHeight / 2, popupHeight / 2);
        g.drawImage(pngImages[18], startX, startY + boxHeight, 36);
        g.setClip(startX + boxWidth - popupHeight / 2, startY + boxHeight - popupHeight / 2, popupHeight / 2, popupHeight / 2);
        g.drawImage(pngImages[18], startX + boxWidth, startY + boxHeight, 40);

        // top
        for (int t = 0; t < (boxWidth - popupHeight / 2) / (popupHeight / 2); t++) {
            // Edge pieces between the corners: (width - h) / h pieces, each clipped to at most h
            // pixels, with the image drawn popupHeight / 4 further left and up. With popupHeight
            // 20 and width 154: h = 10, and 14 pieces start at x + 10 through x + 140. The last
            // piece is 4 pixels wide and ends where the right corner begins.
            g.setClip(startX + (t + 1) * popupHeight / 2, startY, Math.min(boxWidth - popupHeight / 2 - (t + 1) * popupHeight / 2, popupHeight / 2), popupHeight / 2);
            g.drawImage(pngImages[18], startX + (t + 1) * popupHeight / 2 - popupHeight / 4, startY, 20);
            g.setClip(startX + (t + 1) * popupHeight / 2, startY + boxHeight - popupHeight / 2, Math.min(boxWidth - popupHeight / 2 - (t + 1) * popupHeight / 2, popupHeight / 2), popupHeight / 2);
            g.drawImage(pngImages[18], startX + (t + 1) * popupHeight / 2 - popupHeight / 4, startY + boxHeight, 36);
        }
        // side
        for (int t = 0; t < (boxHeight - popupHeight / 2) / (popupHeight / 2); t++) {
            // The same for the left and right sides, stepping down by h.
            g.setClip(startX, startY + (t + 1) * popupHeight / 2, popupHeight / 2, Math.min(boxHeight - popupHeight / 2 - (t + 1) * popupHeight / 2, popupHeight / 2));
            g.drawImage(pngImages[18], startX, startY + (t + 1) * popupHeight / 2 - popupHeight / 4, 20);
            g.setClip(startX + boxWidth - popupHeight / 2, startY + (t + 1) * popupHeight / 2, popupHeight / 2, Math.min(boxHeight - popupHeight / 2 - (t + 1) * popupHeight / 2, popupHeight / 2));
            g.drawImage(pngImages[18], startX + boxWidth, startY + (t + 1) * popupHeight / 2 - popupHeight / 4, 24);
        }

        // center
        for (int t = 0; t < (boxWidth - popupHeight / 2) / (popupHeight / 2); t++) {
            // Fills the inside with the same shifted image in an h-by-h grid, clipping the last
            // row and column to what remains.
            for (int u = 0; u < (boxHeight - popupHeight / 2) / (popupHeight / 2); u++) {
                g.setClip(startX + (t + 1) * popupHeight / 2, startY + (u + 1) * popupHeight / 2, Math.min(boxWidth - popupHeight / 2 - (t + 1) * popupHeight / 2, popupHeight / 2), Math.min(boxHeight - popupHeight / 2 - (u + 1) * popupHeight / 2, popupHeight / 2));
                g.drawImage(pngImages[18], startX + (t + 1) * popupHeight / 2 - popupHeight / 4, startY + (u + 1) * popupHeight / 2 - popupHeight / 4, 20);
            }
        }
    }

    public static void renderExitQuestion(Graphics g) {
        drawYesNoQuestion(g, Race.texts[7]);
    }

    /**
     * Black full-screen message with texts[28] as the only key. It needs font 0 loaded.
     */
    public static void renderError(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        currentFont().drawTextLines(g, "ERROR. TOO MANY OBJECTS ON SCREEN".toCharArray(), 0, 104, 176, 2 * lineHeight, 3, 0, 2);
        drawSoftKeys(g, Race.texts[28], "");
    }

    /**
     * State 11 shows the help text and any other state shows the about text. Each keeps its own
     * scroll position in helpScroll or aboutScroll.
     */
    public static void renderHelpAndAbout(Graphics g) {
        drawBackground(g);
        if (Race.state == 11) {
            helpScroll = fontPlain.drawScrollText(g, Race.texts[166].toCharArray(), 17, 52, 140, 138, anchorLeftTop, helpScroll, 5, 16777215);
        } else {
            aboutScroll = fontPlain.drawScrollText(g, Race.texts[168].toCharArray(), 17, 52, 140, 138, anchorLeftTop, aboutScroll, 5, 16777215);
        }
        drawSoftKeys(g, "", Race.texts[13]);
    }

    /**
     * Main menu: background, the list starting 20 pixels below the logo, then MenuOverlay draws on
     * top.
     */
    public static void renderMainMenu(Graphics g) {
        drawBackground(g);
        drawMenuList(g, 19, logoHeight + 20);
        MenuOverlay.draw(g);
    }

    /**
     * Table of Race.highScores, a flat array of triples (player id, value, time), sorted on every
     * call before drawing. The entry whose id is -1 is drawn bold. Names start after the width of
     * texts[163] plus two spaces. Values are right-aligned ahead of room for the widest time, "
     * 88:88.8" in the bold font.
     */
    public static void renderHighScores(Graphics g) {
        resetClip(g);
        drawBackground(g);
        fonts[0].setColorIndex(1);
        fonts[0].drawText(g, Race.texts[15].toCharArray(), 88, fonts[0].height * 2, anchorCenter);
        fonts[0].setColorIndex(0);

        g.setClip(8, 41, 160, barHeight);
        g.drawImage(pngImages[16], 8, 41, anchorLeftTop);
        fontPlain.drawText(g, Race.texts[169].toCharArray(), 88, 41 + barHeight / 2, 3);

        g.setClip(7, 41 + barHeight - 1, 168, 2);
        g.setColor(16777215);
        g.drawLine(8, 41 + barHeight, 167, 41 + barHeight);

        g.setClip(8, 41 + barHeight + 1, 160, barHeight * 2);
        g.drawImage(pngImages[16], 8, 41 + barHeight + 1, anchorLeftTop);

        g.setClip(7, 41 + barHeight * 3 - 1, 168, 2);
        g.setColor(16777215);
        g.drawLine(8, 41 + barHeight * 3, 167, 41 + barHeight * 3);

        fonts[2].drawText(g, Race.texts[163].toCharArray(), 10, 41 + barHeight * 3 - 2, 36);
        fonts[2].drawText(g, Race.texts[62].toCharArray(), 8 + fonts[2].stringWidth(new StringBuffer().append(Race.texts[163]).append("  ").toString().toCharArray()), 41 + barHeight * 3 - 2, 36);
        fonts[2].drawText(g, Race.texts[57].toCharArray(), 168 - fontBold.stringWidth("  88:88.8".toCharArray()), 41 + barHeight * 3 - 2, 40);
        fonts[2].drawText(g, Race.texts[63].toCharArray(), 166, 41 + barHeight * 3 - 2, 40);

        int startY = 41 + barHeight * 3 + fontPlain.height;
        Race.sortHighScores();
        // Steps through the triples, so a 15-entry array gives 5 rows. The place is a / 3 + 1, and
        // rows are two menu-font heights apart.
        for (int a = 0; a < Race.highScores.length; a += 3) {
            BitmapFont font;
            if (Race.highScores[a] == -1) {
                font = fontBold;
            } else {
                font = fonts[2];
            }

            fontPlain.drawText(g, new StringBuffer().append(a / 3 + 1).append(".").toString().toCharArray(), 10, startY, anchorLeftTop);
            font.drawText(g, Race.playerName(Race.highScores[a]).toCharArray(), 8 + fonts[2].stringWidth(new StringBuffer().append(Race.texts[163]).append("  ").toString().toCharArray()), startY, anchorLeftTop);
            font.drawText(g, new StringBuffer().append(Race.highScores[a + 1]).append("").toString().toCharArray(), 168 - fontBold.stringWidth("  88:88.8".toCharArray()), startY, anchorRightTop);
            font.drawText(g, formatTimeShort(Race.highScores[a + 2]).toCharArray(), 166, startY, anchorRightTop);
            startY += fonts[0].height * 2;
        }

        drawSoftKeys(g, "", Race.texts[13]);
    }

    /**
     * Background with texts[30] wrapped over up to four lines, and texts[1] and texts[2] as the
     * two keys.
     */
    public static void renderNewChampionshipQuestion(Graphics g) {
        drawBackground(g);
        fonts[0].drawTextLines(g, Race.texts[30].toCharArray(), 22, 104 - lineHeight, 132, lineHeight * 4, 3, 0, 4);

        drawSoftKeys(g, Race.texts[1], Race.texts[2]);
    }

    /**
     * Splash screen: LQA 12 plays with its time measured from Race.splashStart, texts[99] sits
     * above it, and PNG 23 is centered below. Both are read straight from the caches.
     */
    public static void renderSplash(Graphics g) {
        long time = System.currentTimeMillis();

        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setClip(88, 52, lqaResources[12].frameWidth(0), lqaResources[12].frameHeight(0));
        lqaResources[12].drawAnimation(g, 0, time - Race.splashStart, -25, 52, false);
        fonts[0].drawTextLines(g, Race.texts[99].toCharArray(), 29, 52 - lineHeight, 118, lineHeight, anchorCenter, 0, 2);

        g.setClip(88 - pngImages[23].getWidth() / 2, 104, pngImages[23].getWidth(), pngImages[23].getHeight());
        g.drawImage(pngImages[23], 88 - pngImages[23].getWidth() / 2, 104, anchorLeftTop);

        drawSoftKeys(g, Race.texts[34], "");
    }

    /**
     * Race preview: the thumbnail frame comes from the race's map column in raceTable. Below it
     * come the race number, track name, laps, and the type text (texts[46] for type 0, texts[47]
     * otherwise), spaced by multiples of smallAscent.
     */
    public static void renderRacePreview(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        int startY = 0;

        lqaResources[9].drawAnimation(g, Race.raceTable[Race.raceIndex][Race.mapColumn], Race.frameTime, 88 - mapThumbWidth / 2, 69, true);
        startY = 69 + (mapThumbHeight + 2 * smallAscent);

        fonts[0].drawText(g, new StringBuffer().append(Race.texts[56]).append(": ").append(Race.raceIndex + 1).toString().toCharArray(), 88, startY, anchorCenter);
        startY += smallAscent * 4;
        fonts[2].drawText(g, new StringBuffer().append(Race.texts[85]).append(": ").append(Race.names[Race.trackRow][Race.raceIndex]).toString().toCharArray(), 88, startY, anchorCenter);
        startY += smallAscent * 2;
        fonts[2].drawText(g, new StringBuffer().append(Race.texts[43]).append(": ").append(Race.raceTable[Race.raceIndex][Race.lapsColumn]).toString().toCharArray(), 88, startY, anchorCenter);
        startY += smallAscent * 2;

        String region;
        if (Race.raceTable[Race.raceIndex][Race.typeColumn] == 0) {
            region = Race.texts[46];
        } else {
            region = Race.texts[47];
        }
        fonts[2].drawText(g, new StringBuffer().append(Race.texts[45]).append(": ").append(region).toString().toCharArray(), 88, startY, anchorCenter);
        drawSoftKeys(g, Race.texts[34], "");
    }

    /**
     * The image slides from x 176 toward 88 by a sixth of the remaining gap per frame: 176, 162,
     * 150, 140 and so on. Integer division stops it once the gap is under 6, so it settles at 93.
     * Soft keys appear only once Race.selectionDone is set.
     */
    public static void renderRaceSetup(Graphics g) {
        drawBackground(g);
        drawSetupRowCursor(g);

        fonts[0].drawText(g, Race.texts[86].toCharArray(), 88, fonts[0].height * 2, anchorCenter);

        fontBold.drawText(g, Race.texts[51].toCharArray(), 88, 41, 1);
        fonts[2].drawText(g, new StringBuffer().append(Race.names[Race.difficultyRow][Race.rowSelection[0]]).append("").toString().toCharArray(), 88, 53, 1);
        fontBold.drawText(g, Race.texts[87].toCharArray(), 88, 72, 1);
        fonts[2].drawText(g, new StringBuffer().append(Race.names[Race.gearboxRow][Race.rowSelection[1]]).append("").toString().toCharArray(), 88, 84, 1);

        // slide the image in towards the center
        slideStartX -= (slideStartX - 88) / 6;
        resetClip(g);
        g.drawImage(pngImages[19], slideStartX, 138, anchorCenter);
        if (Race.selectionDone) {
            drawSoftKeys(g, "", Race.texts[13]);
        }
    }

    /**
     * Three-page championship summary chosen by state: 24 lists each place with its time, 25 with
     * the points for that place, and 26 the overall standings. The row whose player id is -1 is
     * drawn bold. Each page ends with a bar showing "texts[189] n/3".
     */
    public static void renderChampionshipResults(Graphics g) {
        drawBackground(g);

        fonts[0].setColorIndex(1);
        fonts[0].drawText(g, new StringBuffer().append(Race.texts[11]).append(" ").append(Race.texts[94]).toString().toCharArray(), 88, fonts[0].height * 2, anchorCenter);
        fonts[0].setColorIndex(0);

        g.setClip(8, 41, 160, barHeight);
        g.drawImage(pngImages[16], 8, 41, anchorLeftTop);
        fontPlain.drawText(g, Race.texts[60].toCharArray(), 88, 41 + barHeight / 2, 3);

        g.setClip(7, 41 + barHeight - 1, 168, 2);
        g.setColor(16777215);
        g.drawLine(8, 41 + barHeight, 167, 41 + barHeight);

        g.setClip(8, 41 + barHeight + 1, 160, barHeight * 2);
        g.drawImage(pngImages[16], 8, 41 + barHeight + 1, anchorLeftTop);

        g.setClip(7, 41 + barHeight * 3 - 1, 168, 2);
        g.setColor(16777215);
        g.drawLine(8, 41 + barHeight * 3, 167, 41 + barHeight * 3);

        fonts[2].drawText(g, Race.texts[163].toCharArray(), 10, 41 + barHeight * 3 - 2, 36);
        fonts[2].drawText(g, Race.texts[62].toCharArray(), 8 + fonts[2].stringWidth(new StringBuffer().append(Race.texts[163]).append("  ").toString().toCharArray()), 41 + barHeight * 3 - 2, 36);

        BitmapFont font;
        int startY = 41 + barHeight * 3 + fontPlain.height;

        switch (Race.state) {

            case 24:
                fonts[2].drawText(g, Race.texts[63].toCharArray(), 166, 41 + barHeight * 3 - 2, 40);
                for (int a = 0; a < Race.results.length; a++) {
                    if (Race.results[a][0] == -1) {
                        font = fontBold;
                    } else {
                        font = fonts[2];
                    }
                    fontPlain.drawText(g, new StringBuffer().append(a + 1).append(".").toString().toCharArray(), 10, startY, anchorLeftTop);
                    font.drawText(g, Race.playerName(Race.results[a][0]).toCharArray(), 8 + fonts[2].stringWidth(new StringBuffer().append(Race.texts[163]).append("  ").toString().toCharArray()), startY, anchorLeftTop);
                    font.drawText(g, formatTimeShort(Race.results[a][1]).toCharArray(), 166, startY, anchorRightTop);
                    startY += fonts[0].height * 2;
                }
                g.setClip(8, startY, 160, barHeight);
                g.drawImage(pngImages[16], 8, startY, anchorLeftTop);
                fontPlain.drawText(g, new StringBuffer().append(Race.texts[189]).append(" 1/3").toString().toCharArray(), 88, startY + barHeight / 2, 3);
                drawSoftKeys(g, Race.texts[34], Race.texts[36]);
                break;

            case 25:
                fonts[2].drawText(g, Race.texts[57].toCharArray(), 166, 41 + barHeight * 3 - 2, 40);
                for (int a = 0; a < Race.results.length; a++) {
                    if (Race.results[a][0] == -1) {
                        font = fontBold;
                    } else {
                        font = fonts[2];
                    }
                    fontPlain.drawText(g, new StringBuffer().append(a + 1).append(".").toString().toCharArray(), 10, startY, anchorLeftTop);
                    font.drawText(g, Race.playerName(Race.results[a][0]).toCharArray(), 8 + fonts[2].stringWidth(new StringBuffer().append(Race.texts[163]).append("  ").toString().toCharArray()), startY, anchorLeftTop);
                    font.drawText(g, new StringBuffer().append(Race.pointsFor(a)).append("").toString().toCharArray(), 166, startY, anchorRightTop);
                    startY += fonts[0].height * 2;
                }
                g.setClip(8, startY, 160, barHeight);
                g.drawImage(pngImages[16], 8, startY, anchorLeftTop);
                fontPlain.drawText(g, new StringBuffer().append(Race.texts[189]).append(" 2/3").toString().toCharArray(), 88, startY + barHeight / 2, 3);
                drawSoftKeys(g, Race.texts[34], Race.texts[36]);
                break;

            case 26:
                // standings() returns triples (player, total, last gain). Each row shows the
                // earlier total, the gain and the new total, so (x, 45, 10) shows "35 (+10) 45".
                int[] finalScores = Race.standings();

                fonts[2].drawText(g, Race.texts[57].toCharArray(), 166, 41 + barHeight * 3 - 2, 40);
                for (int a = 0; a < finalScores.length; a += 3) {
                    if (finalScores[a] == -1) {
                        font = fontBold;
                    } else {
                        font = fonts[2];
                    }
                    fontPlain.drawText(g, new StringBuffer().append(a / 3 + 1).append(".").toString().toCharArray(), 10, startY, anchorLeftTop);
                    font.drawText(g, Race.playerName(finalScores[a]).toCharArray(), 8 + fonts[2].stringWidth(new StringBuffer().append(Race.texts[163]).append("  ").toString().toCharArray()), startY, anchorLeftTop);
                    font.drawText(g, new StringBuffer().append(finalScores[a + 1] - finalScores[a + 2]).append(" (+").append(finalScores[a + 2]).append(")").append(" ").append(finalScores[a + 1]).toString().toCharArray(), 166, startY, anchorRightTop);
                    startY += fonts[0].height * 2;
                }
                g.setClip(8, startY, 160, barHeight);
                g.drawImage(pngImages[16], 8, startY, anchorLeftTop);
                fontPlain.drawText(g, new StringBuffer().append(Race.texts[189]).append(" 3/3").toString().toCharArray(), 88, startY + barHeight / 2, 3);
                drawSoftKeys(g, Race.texts[34], "");
                break;

            default:
                break;
        }
    }

    /**
     * Upgrade shop for accelLevel, speedLevel and brakeLevel, each shown as level plus bonus out
     * of 20. The highlight row y is 208 * (2 + selectedRow) / 8, which gives 52, 78 and 104, the
     * same rows as the three labels. The right soft key appears only when Race.upgradeAvailable is
     * set.
     */
    public static void renderShop(Graphics g) {
        drawBackground(g);
        fonts[0].drawText(g, Race.texts[39].toCharArray(), 88, fonts[0].height * 2, anchorCenter);

        fonts[2].drawText(g, Race.texts[66].toCharArray(), 44, 26 + fonts[2].height, anchorCenter);
        int cursor = 0;
        fontPlain.drawText(g, new StringBuffer().append(Race.money).append("").toString().toCharArray(), 44, 26 + fonts[0].height * 2 + 3, anchorCenter);
        resetClip(g);
        g.setClip(13, 208 * (2 + selectedRow) / 8, 78, 100);
        g.drawImage(pngImages[16], 13, 208 * (2 + selectedRow) / 8 - 2, 20);

        switch (selectedRow) {
            case 0:
                // Below 20 the next level (current + 1) is shown with texts[161] and the image 24
                // marker. At 20, texts[170] replaces them.
                if (Race.accelLevel + Race.accelBonus < 20) {
                    g.drawImage(pngImages[24], 77, 208 * (2 + selectedRow) / 8 + fontBold.height * 3 / 2 - 2, 20);
                    fonts[2].drawText(g, Race.texts[161].toCharArray(), 44, 130 + fonts[2].height, anchorCenter);
                    fontPlain.drawText(g, new StringBuffer().append(Race.accelLevel + Race.accelBonus + 1).append("").toString().toCharArray(), 44, 130 + fonts[0].height * 2 + 3, anchorCenter);
                } else {
                    fonts[2].drawText(g, Race.texts[170].toCharArray(), 13, 130 + fonts[2].height, anchorLeftTop);
                }
                break;
            case 1:
                if (Race.speedLevel + Race.speedBonus < 20) {
                    g.drawImage(pngImages[24], 77, 208 * (2 + selectedRow) / 8 + fontBold.height * 3 / 2 - 2, 20);
                    fonts[2].drawText(g, Race.texts[161].toCharArray(), 44, 130 + fonts[2].height, anchorCenter);
                    fontPlain.drawText(g, new StringBuffer().append(Race.speedLevel + Race.speedBonus + 1).append("").toString().toCharArray(), 44, 130 + fonts[0].height * 2 + 3, anchorCenter);
                } else {
                    fonts[2].drawText(g, Race.texts[170].toCharArray(), 13, 130 + fonts[2].height, anchorLeftTop);
                }
                break;
            case 2:
                if (Race.brakeLevel + Race.brakeBonus < 20) {
                    g.drawImage(pngImages[24], 77, 208 * (2 + selectedRow) / 8 + fontBold.height * 3 / 2 - 2, 20);
                    fonts[2].drawText(g, Race.texts[161].toCharArray(), 44, 130 + fonts[2].height, anchorCenter);
                    fontPlain.drawText(g, new StringBuffer().append(Race.brakeLevel + Race.brakeBonus + 1).append("").toString().toCharArray(), 44, 130 + fonts[0].height * 2 + 3, anchorCenter);
                } else {
                    fonts[2].drawText(g, Race.texts[170].toCharArray(), 13, 130 + fonts[2].height, anchorLeftTop);
                }
                break;
            default:
                break;
        }

        fontPlain.drawText(g, Race.texts[194].toCharArray(), 17, 52, anchorLeftTop);
        fontPlain.drawText(g, Race.texts[23].toCharArray(), 17, 78, anchorLeftTop);
        fontPlain.drawText(g, Race.texts[58].toCharArray(), 17, 104, anchorLeftTop);

        g.setClip(17, 52 + fontBold.height * 3 / 2 - 2, 59, 11);
        g.setColor(16777215);
        g.drawRect(17, 52 + fontBold.height * 3 / 2 - 2, 58, 10);
        g.setColor(13828096);
        // A full bar is 57 pixels at level 20. Level 10 fills 57 * 10 / 20 = 28 pixels.
        int toFill = 57 * (Race.accelLevel + Race.accelBonus) / 20;
        g.fillRect(18, 52 + fontBold.height * 3 / 2 - 1, toFill, 8);

        g.setClip(17, 78 + fontBold.height * 3 / 2 - 2, 59, 11);
        g.setColor(16777215);
        g.drawRect(17, 78 + fontBold.height * 3 / 2 - 2, 58, 10);
        g.setColor(13828096);
        toFill = 57 * (Race.speedLevel + Race.speedBonus) / 20;
        g.fillRect(18, 78 + fontBold.height * 3 / 2 - 1, toFill, 8);

        g.setClip(17, 104 + fontBold.height * 3 / 2 - 2, 59, 11);
        g.setColor(16777215);
        g.drawRect(17, 104 + fontBold.height * 3 / 2 - 2, 58, 10);
        g.setColor(13828096);
        toFill = 57 * (Race.brakeLevel + Race.brakeBonus) / 20;
        g.fillRect(18, 104 + fontBold.height * 3 / 2 - 1, toFill, 8);
        resetClip(g);

        // Anchor 10 is RIGHT|VCENTER, so the image's right edge is at x 186, centered on y 104.
        g.drawImage(pngImages[17], 186, 104, 10);

        g.setClip(4, 155, 171, 3);
        g.setColor(16777215);
        g.drawLine(5, 156, 171, 156);

        fonts[2].drawText(g, Race.texts[97].toCharArray(), 88, 156 + fonts[2].height, anchorCenter);
        fonts[2].drawText(g, Race.texts[98].toCharArray(), 88, 156 + fonts[2].height * 3, anchorCenter);

        g.setClip(4, 181 + fonts[2].height / 2, 171, 3);
        g.setColor(16777215);
        g.drawLine(5, 182, 171, 182);

        if (!Race.upgradeAvailable) {
            drawSoftKeys(g, Race.texts[35], "");
        } else {
            drawSoftKeys(g, Race.texts[35], Race.texts[13]);
        }
    }

    /**
     * Fixed help screen: background image 3 with texts[73] and texts[74] joined and wrapped over
     * three lines.
     */
    public static void renderHelp(Graphics g) {
        g.drawImage(pngImages[3], 0, 0, anchorLeftTop);
        fonts[0].drawTextLines(g, new StringBuffer().append(Race.texts[73]).append(" ").append(Race.texts[74]).toString().toCharArray(), 2, 17, 172, lineHeight * 3, anchorCenter, 0, 3);
        drawSoftKeys(g, Race.texts[35], "");
    }

    private static void createMapBuffer() {
        // Allocates the 24x32-tile buffer (192x256 pixels, 768 tiles) and fills it at once. The
        // tile sheet (PNG 2) and the level's block data must already be loaded.
        mapWidthTiles = 24;
        mapHeightTiles = 32;
        bufferWidth = (short) (mapWidthTiles * tileSize);
        bufferHeight = (short) (mapHeightTiles * tileSize);
        bufferTiles = (short) (mapWidthTiles * mapHeightTiles);

        mapBuffer = Image.createImage(bufferWidth, bufferHeight);
        redrawMapBuffer();
    }

    private static void drawTile(Graphics g, short tileId, int posX, int posY) {
        // Finds the sheet cell of a tile id: column id % 16 and row id / 16, times 8 pixels. Id 37
        // is column 5, row 2, so the sheet is drawn 40 pixels left and 16 up behind an 8x8 clip at
        // the target.
        int a = tileId % tilesPerRow * tileSize;
        int b = tileId / tilesPerRow * tileSize;
        g.setClip(posX, posY, tileSize, tileSize);

        g.drawImage(pngImages[2], posX - a, posY - b, anchorLeftTop);
    }

    private static void drawObject(Graphics g, short objectIndex, int posX, int posY) {
        // Object index -1 draws nothing. The shadow (LQA 5) goes first and the object (LQA 4) on
        // top, both with the same frame and offset one tile up and left, inside a 200x200 clip
        // starting at the target point.
        if (objectIndex != -1) {
            g.setClip(posX, posY, visibleWidth, visibleWidth);
            lqaResources[5].drawFrame(g, objectIndex, posX - tileSize, posY - tileSize);
            lqaResources[4].drawFrame(g, objectIndex, posX - tileSize, posY - tileSize);
        }
    }

    // The buffer is a ring; it is drawn in four pieces around its wrap point
    private static void drawMapLayer(Graphics g) {
        // availableWidth and availableHeight cover the buffer from the wrap point to its end,
        // drawn first at the top-left. The other three pieces draw the wrapped remainder to the
        // right, below and diagonally. padX = scrollX % 8 + 7 shifts the whole view up-left by the
        // sub-tile scroll, so scrollX 21 gives padX 12. Java's % keeps the sign, so a negative
        // scroll gives a smaller pad.
        int availableWidth = bufferWidth - bufferOriginX;
        int availableHeight = bufferHeight - bufferOriginY;
        int padX = scrollX % tileSize + tileSize - 1;
        int padY = scrollY % tileSize + tileSize - 1;

        g.setClip(0 - padX, 0 - padY, availableWidth, availableHeight);
        g.drawImage(mapBuffer, -bufferOriginX - padX, -bufferOriginY - padY, anchorLeftTop);

        g.setClip(availableWidth - padX, 0 - padY, bufferOriginX, availableHeight);
        g.drawImage(mapBuffer, availableWidth - padX, -bufferOriginY - padY, anchorLeftTop);

        g.setClip(0 - padX, availableHeight - padY, availableWidth, bufferOriginY);
        g.drawImage(mapBuffer, -bufferOriginX - padX, availableHeight - padY, anchorLeftTop);

        g.setClip(availableWidth - padX, availableHeight - padY, bufferOriginX, bufferOriginY);
        g.drawImage(mapBuffer, availableWidth - padX, availableHeight - padY, anchorLeftTop);
    }

    /**
     * Rebuilds the whole buffer around scrollX and scrollY rounded down to a tile, and resets the
     * wrap point to the buffer's middle. A tile posX pixels into the view goes to originX + posX,
     * or to posX - originX once that passes the end. With origin 96, the tile at posX 120 is
     * stored at 24, which drawMapLayer shows at screen x 96 + 24 = 120.
     */
    public static void redrawMapBuffer() {
        Graphics g = mapBuffer.getGraphics();
        int padX = scrollX % tileSize;
        int padY = scrollY % tileSize;

        bufferOriginX = bufferWidth / 2;
        bufferOriginY = bufferHeight / 2;
        for (short a = 0; a < bufferTiles; a++) {
            int posX = (a % mapWidthTiles) * tileSize;
            int posY = (a / mapWidthTiles) * tileSize;
            if (posX < bufferOriginX && posY < bufferOriginY) {
                drawTile(g, tileAt(scrollX - padX + posX, scrollY - padY + posY), bufferOriginX + posX, bufferOriginY + posY);
            } else if (posX >= bufferOriginX && posY < bufferOriginY) {
                drawTile(g, tileAt(scrollX - padX + posX, scrollY - padY + posY), posX - bufferOriginX, bufferOriginY + posY);
            } else if (posX < bufferOriginX && posY >= bufferOriginY) {
                drawTile(g, tileAt(scrollX - padX + posX, scrollY - padY + posY), bufferOriginX + posX, posY - bufferOriginY);
            } else {
                drawTile(g, tileAt(scrollX - padX + posX, scrollY - padY + posY), posX - bufferOriginX, posY - bufferOriginY);
            }
        }
    }

    /**
     * Adds the map column that enters on the right. The counter advances first, so the column
     * fetched is the new scrollCounterX + 23, one past the 24 columns held. It overwrites the
     * buffer column at the old wrap point, and then the wrap point moves one tile right, back to 0
     * after 184.
     */
    public static void scrollMapRight() {
        Graphics g = mapBuffer.getGraphics();
        scrollCounterX++;
        int posX = bufferOriginX;
        int padX = 0;
        for (short e = 0; e < mapHeightTiles; e++) {
            int posY = e * tileSize;
            int mapX = (scrollCounterX + mapWidthTiles - 1) * tileSize;
            int mapY = (scrollCounterY + e) * tileSize;
            // Rows are stored wrapped around bufferOriginY. With origin 128 and height 256, rows 0
            // to 15 (posY below 128) go to y 128 to 248, and row 16 onward restarts at 0.
            if (posY < bufferHeight - bufferOriginY) {
                drawTile(g, tileAt(mapX, mapY), posX, posY + bufferOriginY);
            } else {
                drawTile(g, tileAt(mapX, mapY), posX, posY - (bufferHeight - bufferOriginY));
            }
        }

        bufferOriginX += tileSize;
        if (bufferOriginX >= mapWidthTiles * tileSize) {
            bufferOriginX = 0;
        }
    }

    /**
     * Mirror of scrollMapRight with the steps in the opposite order. The wrap point moves one tile
     * left first, wrapping to 184. Then the counter drops, and the map column at scrollCounterX is
     * written where the wrap point now is.
     */
    public static void scrollMapLeft() {
        Graphics g = mapBuffer.getGraphics();
        bufferOriginX -= tileSize;
        if (bufferOriginX < 0) {
            bufferOriginX = (mapWidthTiles - 1) * tileSize;
        }
        scrollCounterX--;
        int posX = bufferOriginX;
        int padX = 0;
        for (short e = 0; e < mapHeightTiles; e++) {
            int posY = e * tileSize;
            int mapX = scrollCounterX * tileSize;
            int mapY = (scrollCounterY + e) * tileSize;
            g.setColor(16776960);
            if (posY < bufferHeight - bufferOriginY) {
                drawTile(g, tileAt(mapX, mapY), posX, posY + bufferOriginY);
            } else {
                drawTile(g, tileAt(mapX, mapY), posX, posY - (bufferHeight - bufferOriginY));
            }
        }
    }

    /**
     * Vertical version of scrollMapLeft. The wrap point moves up one row, wrapping to 248, the
     * counter drops, and the map row at scrollCounterY fills that buffer row, with columns wrapped
     * around bufferOriginX.
     */
    public static void scrollMapUp() {
        Graphics g = mapBuffer.getGraphics();
        bufferOriginY -= tileSize;
        if (bufferOriginY < 0) {
            bufferOriginY = (mapHeightTiles - 1) * tileSize;
        }
        scrollCounterY--;
        int posY = bufferOriginY;
        int padY = 0;
        for (short e = 0; e < mapWidthTiles; e++) {
            int posX = e * tileSize;
            int mapX = (scrollCounterX + e) * tileSize;
            int mapY = scrollCounterY * tileSize;
            if (posX < bufferWidth - bufferOriginX) {
                drawTile(g, tileAt(mapX, mapY), posX + bufferOriginX, posY);
            } else {
                drawTile(g, tileAt(mapX, mapY), posX - (bufferWidth - bufferOriginX), posY);
            }
        }
    }

    /**
     * Vertical version of scrollMapRight. The row fetched is scrollCounterY + 32, one past the 32
     * rows held, and it is written at the current wrap row. Then the wrap point moves down a row,
     * back to 0 after 248, and the counter advances.
     */
    public static void scrollMapDown() {
        Graphics g = mapBuffer.getGraphics();
        int posY = bufferOriginY;
        int padY = 0;
        for (short e = 0; e < mapWidthTiles; e++) {
            int posX = e * tileSize;
            int mapX = (scrollCounterX + e) * tileSize;
            int mapY = (scrollCounterY + mapHeightTiles) * tileSize;
            if (posX < bufferWidth - bufferOriginX) {
                drawTile(g, tileAt(mapX, mapY), posX + bufferOriginX, posY);
            } else {
                drawTile(g, tileAt(mapX, mapY), posX - (bufferWidth - bufferOriginX), posY);
            }
        }

        bufferOriginY += tileSize;

        if (bufferOriginY >= mapHeightTiles * tileSize) {
            bufferOriginY = 0;
        }

        scrollCounterY++;
    }

    // Copies the objects near the screen into visibleTiles and marks the rest empty
    private static void collectVisibleTiles() {
        // Scans tileData from firstVisibleIndex to lastVisibleIndex on the sorted axis. It keeps
        // only the records within visibleMargin of the screen on the other axis, packing them from
        // the start of visibleTiles.
        int addIndex = 0;
        if (sideFlag == 1) {
            for (int b = firstVisibleIndex; b <= lastVisibleIndex; b += stride) {
                if (tileData[b + yStride] > scrollY - visibleMargin && tileData[b + yStride] < scrollY + 208 + visibleMargin) {
                    try {
                        visibleTiles[addIndex + xOffset] = tileData[b + xOffset];
                        visibleTiles[addIndex + xStride] = tileData[b + xStride];
                        visibleTiles[addIndex + yStride] = tileData[b + yStride];
                        addIndex += stride;
                    } catch (Exception e) {
                        Race.changeState((byte) 68, Race.previousState);
                    }
                }
            }
        } else {
            for (int b = firstVisibleIndex; b <= lastVisibleIndex; b += stride) {
                if (tileData[b + xStride] > scrollX - visibleMargin && tileData[b + xStride] < scrollX + 176 + visibleMargin) {
                    try {
                        visibleTiles[addIndex + xOffset] = tileData[b + xOffset];
                        visibleTiles[addIndex + xStride] = tileData[b + xStride];
                        visibleTiles[addIndex + yStride] = tileData[b + yStride];
                        addIndex += stride;
                    } catch (Exception e) {
                        Race.changeState((byte) 68, Race.previousState);
                    }
                }
            }
        }
        // Marks every remaining triple empty with y = -1. The loop bound stops at 597, the last
        // record start in the 600-entry array.
        for (int b = addIndex; b < visibleTiles.length - 1; b += stride) {
            visibleTiles[b + yStride] = -1;
        }
    }

    public static void updateVisibleTiles() {
        // Refreshes the scan range with two binary searches on the sorted axis, reaching
        // visibleWidth beyond each side of the screen. It then collects the records and sorts them
        // on y. drawTileLayer walks the result from the end, so the order sortTriples produces
        // decides which objects overlap which.
        if (sideFlag == 1) {
            lastVisibleIndex = Race.binarySearch(tileData, xStride, stride, scrollX - visibleWidth);
            firstVisibleIndex = Race.binarySearch(tileData, xStride, stride, scrollX + 176 + visibleWidth);
        } else {
            lastVisibleIndex = Race.binarySearch(tileData, yStride, stride, scrollY - visibleWidth);
            firstVisibleIndex = Race.binarySearch(tileData, yStride, stride, scrollY + 208 + visibleWidth);
        }
        collectVisibleTiles();
        visibleTiles = Race.sortTriples(visibleTiles, yStride, stride, yStride, visibleTiles.length - 1);
    }

    // Flat objects first, then tall objects interleaved with the bikes by depth
    private static void drawTileLayer(Graphics g) {

        // Flat objects are drawn in the first pass, so bikes and tall objects always cover them.
        // In the tall pass, before each tall object the player is drawn once if posY + scrollY is
        // less than the object's y, and each opponent once if its posY is less. Bikes not placed
        // in the loop, including a crashed player, are drawn last, on top of everything.
        int drawIndex = 0;

        boolean[] drawn = new boolean[Race.racerCount];

        for (int c = 0; c < Race.racerCount; c++) {
            drawn[c] = false;
        }

        for (int b = visibleTiles.length - stride; b >= 0; b -= stride) {
            if (visibleTiles[b + yStride] != -1 && !GameData.isTallObject(visibleTiles[b])) {
                drawObject(g, visibleTiles[b + xOffset], visibleTiles[b + xStride] - scrollX, visibleTiles[b + yStride] - scrollY);
            }
        }
        for (int b = visibleTiles.length - stride; b >= 0; b -= stride) {
            if (visibleTiles[b + yStride] != -1 && GameData.isTallObject(visibleTiles[b])) {
                if (!Race.player.crashed && drawIndex == 0 && Race.player.posY + scrollY < visibleTiles[b + yStride]) {
                    Race.player.draw(g);
                    drawIndex = 1;
                }

                for (int c = 0; c < Race.racerCount; c++) {
                    if (!drawn[c] && Race.racers[c].posY < visibleTiles[b + yStride]) {
                        Race.racers[c].draw(g);
                        drawn[c] = true;
                    }
                }

                drawObject(g, visibleTiles[b + xOffset], visibleTiles[b + xStride] - scrollX, visibleTiles[b + yStride] - scrollY);
            }
        }
        if (drawIndex == 0) {
            Race.player.draw(g);
        }
        for (int c = 0; c < Race.racerCount; c++) {
            if (!drawn[c]) {
                Race.racers[c].draw(g);
            }
        }
    }

    /**
     * Finds the tile id at a world point. A binary search on the sorted axis finds a block near
     * the point. The loop then steps back while earlier blocks start at or before the point and
     * still reach it within tileSpanX or tileSpanY. Race.findBlock searches from the first such
     * block. A point outside every block yields noTileValue.
     */
    public static short tileAt(int posX, int posY) {
        int firstTileIndex;
        if (sideFlag == 1) {
            int found = Race.binarySearch(tileCoords, xStride, stride, posX);
            int d;
            // walk back to the first block that still covers posX
            for (d = found - stride; d > 0 && tileCoords[d + xStride] <= posX && tileSpanX + tileCoords[d + xStride] >= posX; d -= stride) {
            }
            firstTileIndex = d + stride;
        } else {
            int found = Race.binarySearch(tileCoords, yStride, stride, posY);
            int d;
            // walk back to the first block that still covers posY
            for (d = found - stride; d > 0 && tileCoords[d + yStride] <= posY && tileSpanY + tileCoords[d + yStride] >= posY; d -= stride) {
            }
            firstTileIndex = d + stride;
        }
        int blockIndex;
        if ((blockIndex = Race.findBlock(tileCoords, firstTileIndex, posX, posY)) != noValue && blockIndex < tileCoords.length) {
            // Row-major index into the block's frame. For example, a point 20 px right and 17 px
            // below the block origin with blockColumns 23 gives 20/8 + 23*(17/8) = 2 + 46 = 48.
            return (short) blockTiles[tileCoords[blockIndex]][(posX - tileCoords[blockIndex + xStride]) / tileSize + blockColumns[tileCoords[blockIndex]] * ((posY - tileCoords[blockIndex + yStride]) / tileSize)];
        }
        return noTileValue;
    }

    public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Uses strict comparisons, so rectangles that only share an edge do not overlap. For
        // (0,0,10,10) and (10,0,5,5) the result is false, because 0 + 10 > 10 fails.
        if (ay + ah > by
                && ay < by + bh
                && ax < bx + bw
                && ax + aw > bx) {
            return true;
        }
        return false;
    }

    /**
     * Menu screen without the overlay that renderMainMenu adds.
     */
    public static void renderSubMenu(Graphics g) {
        drawBackground(g);
        drawMenuList(g, 19, logoHeight + 20);
    }

    /**
     * Championship hub: race details under a header bar, then the menu from y 120 with the same
     * scroll clamp as drawMenuList, but with rows spaced by the rollover height minus the spacing.
     * Drawing it can change state: when menu 38 is open and the dialog has not been accepted, it
     * calls Race.showDialog and returns before the soft keys.
     */
    public static void renderChampionshipHub(Graphics g) {
        drawBackground(g);

        fonts[0].drawText(g, new StringBuffer().append(Race.texts[11]).append(" ").append(Race.texts[94]).toString().toCharArray(), 88, fonts[0].height * 2, anchorCenter);

        g.setClip(8, 36, 160, 21);
        g.drawImage(pngImages[16], 8, 36, anchorLeftTop);

        String region;
        if (Race.raceTable[Race.raceIndex][Race.typeColumn] == 0) {
            region = Race.texts[46];
        } else {
            region = Race.texts[47];
        }

        fonts[2].drawText(g, new StringBuffer().append(Race.texts[88]).append(" : ").append(Race.names[Race.trackRow][Race.raceIndex]).toString().toCharArray(), 88, 67, anchorCenterTop);
        fonts[2].drawText(g, new StringBuffer().append(Race.texts[43]).append(" : ").append(Race.raceTable[Race.raceIndex][Race.lapsColumn]).toString().toCharArray(), 88, 67 + fonts[2].height * 2, anchorCenterTop);
        fonts[2].drawText(g, new StringBuffer().append(Race.texts[45]).append(": ").append(region).toString().toCharArray(), 88, 67 + fonts[2].height * 4, anchorCenterTop);

        fontPlain.drawText(g, new StringBuffer().append(Race.texts[88]).append(" ").append(Race.raceIndex + 1).append("/").append(Race.raceTable.length).append(" : ").append(Race.names[Race.regionRow][Race.raceIndex]).toString().toCharArray(), 18, 46, 6);
        g.setClip(8, 110, 160, 21);
        g.drawImage(pngImages[16], 8, 110, anchorLeftTop);

        g.setClip(7, 130, 168, 132);
        g.setColor(16777215);
        g.drawLine(8, 131, 166, 131);

        if (Race.menu.id == -1) {
            fontPlain.drawText(g, Race.texts[16].toCharArray(), 18, 120, 6);
        } else {
            fontPlain.drawText(g, Race.texts[38].toCharArray(), 18, 120, 6);
        }
        int a = 0;
        visibleCount = visibleRows;
        long time = System.currentTimeMillis();

        if (Race.menu.childCount() < visibleCount) {
            visibleCount = Race.menu.childCount();
        }
        if (Race.menu.childCount() - listScroll < visibleCount) {
            listScroll = Race.menu.childCount() - visibleCount;
        }

        for (int p = listScroll; p < listScroll + visibleCount; p++, a++) {
            int startY = 120 + a * (lqaResources[6].frameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5;

            if (Race.menu.selectedIndex == p) {
                if (time - Race.cursorTime < 350L) {
                    lqaResources[6].drawAnimation(g, 1, time - Race.cursorTime, 3, startY - fonts[0].height / 2, false);
                } else {
                    lqaResources[6].drawAnimation(g, 0, Race.frameTime, 3, startY - fonts[0].height / 2, true);
                }
            }

            fonts[0].drawText(g, Race.texts[Race.menu.childAt(p).id].toCharArray(), 8, startY, anchorLeftTop);
        }

        if (Race.menu.id == 38 && !Race.dialogAccepted) {
            Race.showDialog(Race.texts[102], Race.texts[103], Race.state);
            return;
        }

        if (Race.backHidden) {
            drawSoftKeys(g, "", Race.texts[13]);
        } else {
            drawSoftKeys(g, Race.texts[34], Race.texts[13]);
        }
    }

    // Menu list with header, cursor animation, money row and volume bars
    private static void drawMenuList(Graphics g, int startX, int startY) {

        // offsetY is the width of the character '1' in the menu font; the cursor animation is
        // placed that far left of the text. The header is texts[89] on the top menu in state 5,
        // and the selected child's header text inside a submenu.
        int a = 0;

        int offsetY = fonts[0].charWidth('1');
        fonts[0].setColorIndex(1);
        if (Race.menu.id == -1) {
            if (Race.state == 5) {
                fonts[0].drawText(g, Race.texts[89].toCharArray(), startX, startY, 20);
            }
        } else {
            fonts[0].drawText(g, Race.texts[Race.menu.selectedChild().headerTextIndex()].toCharArray(), startX, startY, 20);
        }
        fonts[0].setColorIndex(0);

        g.setClip(19, startY + lineHeight + 5, 156, startY + lineHeight + 5);
        g.setColor(16777215);
        g.drawLine(19, startY + lineHeight + 5, 156, startY + lineHeight + 5);
        long time = System.currentTimeMillis();

        visibleCount = visibleRows;

        if (Race.menu.childCount() < visibleCount) {
            visibleCount = Race.menu.childCount();
        }
        if (Race.menu.childCount() - listScroll < visibleCount) {
            listScroll = Race.menu.childCount() - visibleCount;
        }
        for (int p = listScroll; p < listScroll + visibleCount; p++, a++) {

            // In state 5 the child with id 14 is skipped. p moves on but the row counter a does
            // not, so the next child takes its row.
            if (Race.state == 5 && Race.menu.childAt(p).id == 14) {
                p++;
            }
            if (Race.menu.selectedIndex == p) {
                if (time - Race.cursorTime < 350L) {
                    lqaResources[6].drawAnimation(g, 1, time - Race.cursorTime, startX - offsetY, startY + a * (lqaResources[6].frameHeight(0) - fonts[0].spacing) - fonts[0].height / 2 + lineHeight * 2 + 5, false);
                } else {
                    lqaResources[6].drawAnimation(g, 0, Race.frameTime, startX - offsetY, startY + a * (lqaResources[6].frameHeight(0) - fonts[0].spacing) - fonts[0].height / 2 + lineHeight * 2 + 5, true);
                }
            }
            // Child 21 gets the money animation (LQA 14) and its text in color index 2, shifted
            // right by moneyOffsetX.
            if (Race.menu.childAt(p).id == 21) {
                int rowY = startY + a * (lqaResources[6].frameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5;
                lqaResources[14].drawAnimation(g, 1, Race.frameTime, startX + moneyOffsetX / 2, rowY + moneyOffsetY / 2, true);

                fonts[0].setColorIndex(2);
                fonts[0].drawText(g, Race.texts[Race.menu.childAt(p).id].toCharArray(), startX + moneyOffsetX, startY + a * (lqaResources[6].frameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5, anchorLeftTop);
                fonts[0].setColorIndex(0);
            } else if (SoundPlayer.volumeAvailable) {
                // Children 8 and 9 are volume rows. While either of them is selected, every volume
                // row shows the left arrow when volume is above 0, the right arrow when it is
                // below 100, and the bars. barX starts 25 pixels past the width of texts[9].
                if (Race.menu.childAt(p).id != 8 && Race.menu.childAt(p).id != 9) {
                    if (Race.state == 5 && Race.menu.childAt(p).id == 15) {
                        fonts[0].drawText(g, "GALLERY".toCharArray(), startX, startY + a * (lqaResources[6].frameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5, anchorLeftTop);
                    } else {
                        fonts[0].drawText(g, Race.texts[Race.menu.childAt(p).id].toCharArray(), startX, startY + a * (lqaResources[6].frameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5, anchorLeftTop);
                    }
                } else {
                    int barX = fonts[0].stringWidth(Race.texts[9].toCharArray()) + 25;
                    int barY = startY + a * (lqaResources[6].frameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5;

                    if (Race.menu.selectedChild().id == 8 || Race.menu.selectedChild().id == 9) {
                        if (Race.volume > 0) {
                            drawArrow(g, 2, 10, startY + a * (lqaResources[6].frameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5);
                        }
                        if (Race.volume < 100) {
                            drawArrow(g, 3, 161, startY + a * (lqaResources[6].frameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5);
                        }
                        g.setClip(barX, barY - lineHeight / 5, barX + 14, barY + lineHeight);
                        g.setColor(16777215);
                        // five bars, filled up to the current volume
                        switch (Race.volume) {
                            // The five bars grow taller by a fifth of lineHeight each. Volume in
                            // steps of 20 fills that many bars from the shortest, so 60 fills
                            // three and outlines two. Any other volume value draws no bars.
                            case 0:
                                g.drawRect(barX, barY + 4 * lineHeight / 5, 2, lineHeight - 4 * lineHeight / 5 - 1);
                                g.drawRect(barX + 4, barY + 3 * lineHeight / 5, 2, lineHeight - 3 * lineHeight / 5 - 1);
                                g.drawRect(barX + 8, barY + 2 * lineHeight / 5, 2, lineHeight - 2 * lineHeight / 5 - 1);
                                g.drawRect(barX + 12, barY + lineHeight / 5, 2, lineHeight - lineHeight / 5 - 1);
                                g.drawRect(barX + 16, barY, 2, lineHeight - 1);
                                break;
                            case 20:
                                g.fillRect(barX, barY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
                                g.drawRect(barX + 4, barY + 3 * lineHeight / 5, 2, lineHeight - 3 * lineHeight / 5 - 1);
                                g.drawRect(barX + 8, barY + 2 * lineHeight / 5, 2, lineHeight - 2 * lineHeight / 5 - 1);
                                g.drawRect(barX + 12, barY + lineHeight / 5, 2, lineHeight - lineHeight / 5 - 1);
                                g.drawRect(barX + 16, barY, 2, lineHeight - 1);
                                break;
                            case 40:
                                g.fillRect(barX, barY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
                                g.fillRect(barX + 4, barY + 3 * lineHeight / 5, 3, lineHeight - 3 * lineHeight / 5);
                                g.drawRect(barX + 8, barY + 2 * lineHeight / 5, 2, lineHeight - 2 * lineHeight / 5 - 1);
                                g.drawRect(barX + 12, barY + lineHeight / 5, 2, lineHeight - lineHeight / 5 - 1);
                                g.drawRect(barX + 16, barY, 2, lineHeight - 1);
                                break;
                            case 60:
                                g.fillRect(barX, barY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
                                g.fillRect(barX + 4, barY + 3 * lineHeight / 5, 3, lineHeight - 3 * lineHeight / 5);
                                g.fillRect(barX + 8, barY + 2 * lineHeight / 5, 3, lineHeight - 2 * lineHeight / 5);
                                g.drawRect(barX + 12, barY + lineHeight / 5, 2, lineHeight - lineHeight / 5 - 1);
                                g.drawRect(barX + 16, barY, 2, lineHeight - 1);
                                break;
                            case 80:
                                g.fillRect(barX, barY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
                                g.fillRect(barX + 4, barY + 3 * lineHeight / 5, 3, lineHeight - 3 * lineHeight / 5);
                                g.fillRect(barX + 8, barY + 2 * lineHeight / 5, 3, lineHeight - 2 * lineHeight / 5);
                                g.fillRect(barX + 12, barY + lineHeight / 5, 3, lineHeight - lineHeight / 5);
                                g.drawRect(barX + 16, barY, 2, lineHeight - 1);
                                break;
                            case 100:
                                g.fillRect(barX, barY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
                                g.fillRect(barX + 4, barY + 3 * lineHeight / 5, 3, lineHeight - 3 * lineHeight / 5);
                                g.fillRect(barX + 8, barY + 2 * lineHeight / 5, 3, lineHeight - 2 * lineHeight / 5);
                                g.fillRect(barX + 12, barY + lineHeight / 5, 3, lineHeight - lineHeight / 5);
                                g.fillRect(barX + 16, barY, 3, lineHeight);
                                break;
                            default:
                                break;
                        }
                    }

                    fonts[0].drawText(g, Race.texts[Race.menu.childAt(p).id].toCharArray(), startX, barY, anchorLeftTop);
                }
            } else if (Race.state == 5 && Race.menu.childAt(p).id == 15) {
                fonts[0].drawText(g, "GALLERY".toCharArray(), startX, startY + a * (lqaResources[6].frameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5, anchorLeftTop);
            } else {
                fonts[0].drawText(g, Race.texts[Race.menu.childAt(p).id].toCharArray(), startX, startY + a * (lqaResources[6].frameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5, anchorLeftTop);
            }
        }

        // Soft keys: state 16 shows only texts[13], a submenu whose header reads "OPTIONS" gets
        // the literal SELECT, and the top menu in state 5 shows texts[59] alone.
        if (Race.state == 16) {
            drawSoftKeys(g, "", Race.texts[13]);
        } else {
            if (Race.state == 13) {
                drawSoftKeys(g, Race.texts[59], Race.texts[13]);
            }
            if (Race.menu.id == -1) {
                if (Race.state == 5) {
                    drawSoftKeys(g, Race.texts[59], "");
                }
            } else if (Race.texts[Race.menu.selectedChild().headerTextIndex()].equals("OPTIONS")) {
                drawSoftKeys(g, "SELECT", Race.texts[13]);
            } else {
                drawSoftKeys(g, Race.texts[59], Race.texts[13]);
            }
        }
        drawScrollIndicators(g);
    }

    private static void drawArrow(Graphics g, int a, int startX, int startY) {
        // Maps a direction to an animation of the arrow set (LQA 7): 0 (up, at the top of lists)
        // uses 2, 1 (down) uses 3, 2 (left) uses 0, and 3 (right) uses 1.
        switch (a) {
            case 0:
                lqaResources[7].drawAnimation(g, 2, Race.frameTime, startX, startY, true);
                break;
            case 1:
                lqaResources[7].drawAnimation(g, 3, Race.frameTime, startX, startY, true);
                break;
            case 2:
                lqaResources[7].drawAnimation(g, 0, Race.frameTime, startX, startY, true);
                break;
            case 3:
                lqaResources[7].drawAnimation(g, 1, Race.frameTime, startX, startY, true);
                break;
            default:
                break;
        }
    }

    private static void drawScrollIndicators(Graphics g) {
        // Shows the up arrow when rows are hidden above. Shows the down arrow when the last shown
        // index, listScroll + visibleCount - 1, comes before the last child. With 7 children,
        // listScroll 2 and 5 rows, the last shown index is 6, so no down arrow appears.
        if (listScroll > 0) {
            drawArrow(g, 0, 5, logoHeight + lineHeight * 4);
        }
        if (listScroll + visibleCount - 1 < Race.menu.childCount() - 1) {
            drawArrow(g, 1, 5, 208 - lineHeight * 2 - arrowHeight);
        }
    }

    /**
     * Draws menu background image 3, then an overlay chosen by state. Image 5, anchored at the
     * bottom, is used for championship screens (except state 1) and for states 20, 30 and 31.
     * Image 4 is used for states 14, 24, 25, 26 and 32. The logo (image 6) is added outside
     * championships, except in states 1, 3, 14, 30, 31 and 32.
     */
    private static void drawBackground(Graphics g) {
        g.drawImage(pngImages[3], 0, 0, anchorLeftTop);
        if ((Race.championship && Race.state != 1)
                || Race.state == 20 || Race.state == 30 || Race.state == 31) {
            g.drawImage(pngImages[5], 0, 208, 36);
        } else if (Race.state == 32 || Race.state == 24 || Race.state == 25
                || Race.state == 26 || Race.state == 14) {
            g.drawImage(pngImages[4], 0, 0, anchorLeftTop);
        }
        if (Race.state != 30 && Race.state != 31 && Race.state != 32
                && !Race.championship && Race.state != 14 && Race.state != 3
                && Race.state != 1) {
            g.drawImage(pngImages[6], 88, 0, anchorCenterTop);
        }
    }

    /**
     * White screen with image 0 centered.
     */
    public static void drawTitleScreen(Graphics g) {
        resetClip(g);
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);

        g.drawImage(pngImages[0], 88, 104, 3);
    }

    // Loading screen with progress bar
    public static void renderLoading(Graphics g) {
        // The bar fill grows with Race.loadProgress out of Race.loadTotal over 105 pixels, plus
        // one pixel, so 3 of 6 steps fills 53 pixels. loadTotal must be nonzero. fontById loads
        // the menu font here if it is missing.
        resetClip(g);
        drawBackground(g);
        fontById(0).drawText(g, Race.texts[3].toCharArray(), 88, 158, 3);

        resetClip(g);

        g.setColor(16777215);
        g.drawRoundRect(33, 168, 108, loadBarHeight + 3, 10, 10);

        g.fillRoundRect(34, 170, Race.loadProgress * 105 / Race.loadTotal + 1, loadBarHeight, 5, 5);
    }

    /**
     * Background, a centered question in the menu font, and texts[1] and texts[2] as the keys. It
     * is shared by the sound and exit questions.
     */
    private static void drawYesNoQuestion(Graphics g, String txt) {
        drawBackground(g);
        fonts[0].drawText(g, txt.toCharArray(), 88, 104, 3);
        drawSoftKeys(g, Race.texts[1], Race.texts[2]);
    }

    /**
     * Cover screen with a blinking prompt. The counter climbs to 10 while blinkOn is set and falls
     * back to 0 while it is off, so at one call per frame the prompt shows for 11 frames and hides
     * for 11. Font 3 is loaded on demand before fontBold is used.
     */
    public static void renderCover(Graphics g) {
        resetClip(g);

        if (blinkOn) {
            if (blinkCounter < 10) {
                blinkCounter++;
            } else {
                blinkOn = false;
            }
        } else if (blinkCounter > 0) {
            blinkCounter--;
        } else {
            blinkOn = true;
        }

        g.drawImage(pngImages[1], 88, 104, 3);

        if (blinkOn) {
            currentFont().drawTextBox(g, Race.texts[191].toCharArray(),
                    game.getWidth() / 10, game.getHeight() / 8 + 0 + 0, 8 * game.getWidth() / 10, 6 * game.getHeight() / 4, 3);
        }
        if (fonts[3] == null) {
            loadResource((byte) 3, (byte) 2);
        }
        fontBold.drawTextBox(g, copyrightText.toCharArray(), game.getWidth() / 10, game.getHeight() / 8 + 0, 8 * game.getWidth() / 10, 10 * game.getHeight() / 6, 3);
    }

    /**
     * Race result table in one of three layouts. Knockout lists Race.knockoutOrder with elems - a
     * - 1 in the last column, so the first of 6 shows 5. A timed race shows only the player's laps
     * (lap - 1). Other races list Race.results with times. The last header is texts[43] for
     * knockout and timed races, and texts[63] otherwise.
     */
    public static void renderRaceResults(Graphics g) {
        resetClip(g);
        drawBackground(g);
        fonts[0].setColorIndex(1);
        fonts[0].setColorIndex(0);

        g.setClip(8, 41, 160, barHeight);
        g.drawImage(pngImages[16], 8, 41, anchorLeftTop);

        fontPlain.drawText(g, Race.texts[60].toCharArray(), 88, 41 + barHeight / 2, 3);

        g.setClip(7, 41 + barHeight - 1, 168, 2);
        g.setColor(16777215);
        g.drawLine(8, 41 + barHeight, 167, 41 + barHeight);

        g.setClip(8, 41 + barHeight + 1, 160, barHeight * 2);
        g.drawImage(pngImages[16], 8, 41 + barHeight + 1, anchorLeftTop);

        g.setClip(7, 41 + barHeight * 3 - 1, 168, 2);
        g.setColor(16777215);
        g.drawLine(8, 41 + barHeight * 3, 167, 41 + barHeight * 3);

        fonts[2].drawText(g, Race.texts[163].toCharArray(), 10, 41 + barHeight * 3 - 2, 36);
        fonts[2].drawText(g, Race.texts[62].toCharArray(), 22, 41 + barHeight * 3 - 2, 36);
        if (!Race.knockoutMode && !Race.timedRace) {
            fonts[2].drawText(g, Race.texts[63].toCharArray(), 166, 41 + barHeight * 3 - 2, 40);
        } else {
            fonts[2].drawText(g, Race.texts[43].toCharArray(), 166, 41 + barHeight * 3 - 2, 40);
        }

        BitmapFont font;
        int startY = 41 + barHeight * 3 + fontPlain.height;

        if (Race.knockoutMode) {
            int elems = Race.knockoutOrder.length;
            for (int a = 0; a < elems; a++) {
                if (Race.knockoutOrder[a] == -1) {
                    font = fontBold;
                } else {
                    font = fonts[2];
                }

                fontPlain.drawText(g, new StringBuffer().append(a + 1).append(".").toString().toCharArray(), 10, startY, anchorLeftTop);
                font.drawText(g, Race.playerName(Race.knockoutOrder[a]).toCharArray(), 22, startY, anchorLeftTop);
                font.drawText(g, new StringBuffer().append(elems - a - 1).append("").toString().toCharArray(), 166, startY, anchorRightTop);
                startY += fonts[0].height * 2;
            }
        } else if (Race.timedRace) {
            fontPlain.drawText(g, "1.".toCharArray(), 10, startY, anchorLeftTop);
            font = fontBold;
            font.drawText(g, Race.playerName(-1).toCharArray(), 22, startY, anchorLeftTop);
            font.drawText(g, new StringBuffer().append(Race.player.lap - 1).append("").toString().toCharArray(), 166, startY, anchorRightTop);
        } else {
            for (int a = 0; a < Race.results.length; a++) {
                if (Race.results[a][0] == -1) {
                    font = fontBold;
                } else {
                    font = fonts[2];
                }

                fontPlain.drawText(g, new StringBuffer().append(a + 1).append(".").toString().toCharArray(), 10, startY, anchorLeftTop);
                font.drawText(g, Race.playerName(Race.results[a][0]).toCharArray(), 22, startY, anchorLeftTop);
                font.drawText(g, formatTimeShort(Race.results[a][1]).toCharArray(), 166, startY, anchorRightTop);
                startY += fonts[0].height * 2;
            }
        }
        drawSoftKeys(g, Race.texts[34], "");
    }

    /**
     * Level select page showing the map thumbnail, region and track names of the chosen track. The
     * texts[43] value shows only with mode option 0, and the texts[44] value only when the mode
     * option is not 1; each shows "X" otherwise. A missing font 0 is created here directly, which
     * leaves lineHeight and menuAscent at their previous values.
     */
    public static void renderLevelSelect(Graphics g) {
        resetClip(g);
        drawBackground(g);
        drawPageArrows(g);

        if (fonts[0] == null) {
            int[][] colorTable = new int[2][];
            colorTable[0] = new int[]{33539398};
            colorTable[1] = new int[]{32571295};
            fonts[0] = new BitmapFont(resourceLoader.loadBytes("fontMenu.ssf"), colorTable);
        }

        int page = Race.pageIndex + 1;
        String str = new StringBuffer().append(page).append("/").append(levelCount).toString();

        int d = 208 - 2 * fonts[0].height;

        fonts[0].drawText(g, selectRaceText.toCharArray(), 88, fonts[0].height * 2, anchorCenter);
        fontBold.drawText(g, Race.texts[85].toCharArray(), 88, 60, 1);

        g.setClip(88 - mapThumbWidth / 2, 66, mapThumbWidth, mapThumbHeight);
        lqaResources[9].drawAnimation(g, Race.optionIndices[Race.trackRow], Race.frameTime, 88 - mapThumbWidth / 2, 66, true);
        fonts[2].drawText(g, Race.names[Race.regionRow][Race.optionIndices[Race.trackRow]].toCharArray(), 88, 111, 1);
        fonts[2].drawText(g, Race.names[Race.trackRow][Race.optionIndices[Race.trackRow]].toCharArray(), 88, 120, 1);
        fontBold.drawText(g, Race.texts[43].toCharArray(), 88, 131, 1);

        if (Race.optionIndices[Race.modeRow] == 0) {
            fonts[2].drawText(g, Race.names[2][Race.optionIndices[2]].toCharArray(), 88, 140, 1);
        } else {
            fonts[2].drawText(g, "X".toCharArray(), 88, 140, 1);
        }
        fontBold.drawText(g, Race.texts[44].toCharArray(), 88, 159, 1);

        if (Race.optionIndices[Race.modeRow] == 1) {
            fonts[2].drawText(g, "X".toCharArray(), 88, 168, 1);
        } else {
            fonts[2].drawText(g, Race.names[3][Race.optionIndices[3]].toCharArray(), 88, 168, 1);
        }
        fonts[0].drawText(g, str.toCharArray(), centerX, d, 3);

        drawSoftKeys(g, Race.texts[34], Race.texts[13]);
    }

    public static void renderChampionshipSetup(Graphics g) {
        // Same setup layout as renderRaceSetup, with options from names rows 5 and 6. Its image
        // eases in from x 0: 0, 14, 26 and so on. Truncation stops it at 83, 5 pixels left of
        // center.
        resetClip(g);
        drawBackground(g);
        drawPageArrows(g);
        fonts[0].drawText(g, Race.texts[95].toCharArray(), 88, fonts[0].height * 2, 1);
        fontBold.drawText(g, Race.texts[51].toCharArray(), 88, 41, 1);
        fonts[2].drawText(g, Race.names[5][Race.optionIndices[5]].toCharArray(), 88, 41 + 12, 1);
        fontBold.drawText(g, Race.texts[87].toCharArray(), 88, 41 + 12 * 2 + 7, 1);
        fonts[2].drawText(g, Race.names[6][Race.optionIndices[6]].toCharArray(), 88, 41 + 12 * 2 + 7 + 12, 1);

        slideOffsetX -= (slideOffsetX - 88) / 6;
        resetClip(g);
        g.drawImage(pngImages[19], slideOffsetX, 138, anchorCenter);

        drawSoftKeys(g, Race.texts[34], Race.texts[13]);
    }

    private static void resetClip(Graphics g) {
        // Restores the clip to the whole 176x208 canvas. Many draw steps leave a small clip set,
        // so screens call this before full-screen drawing.
        g.setClip(0, 0, 176, 208);
    }

    // Ticks (20 per second) as "mm.ss"
    private static String formatTime(int value) {
        // Whole minutes and seconds, each padded to two digits. 1450 ticks is 72 seconds, shown as
        // "01.12". Negative input gives "00.00", and 100 minutes or more prints three digits.
        if (value < 0) {
            return "00.00";
        }
        int remainder = value;
        int mins, secs;
        String minStr, secStr;

        secs = (remainder / 20) % 60;
        mins = (remainder / 20) / 60;
        if (mins < 10 && mins >= 0) {
            minStr = "0" + mins;
        } else {
            minStr = "" + mins;
        }
        if (secs < 10 && secs >= 0) {
            secStr = "0" + secs;
        } else {
            secStr = "" + secs;
        }
        return new StringBuffer().append("").append(minStr).append(".").append(secStr).toString();
    }

    // Ticks (20 per second) as "mm:ss.t"
    private static String formatTimeShort(int value) {
        // Adds tenths as (ticks % 20) / 2. 1457 ticks gives 72 seconds with remainder 17, shown as
        // "01:12.8". Negative input returns "00.00", which has a different shape from the normal
        // output.
        if (value < 0) {
            return "00.00";
        }
        int remainder = value;
        int mins, secs, cures;
        String minStr, secStr, curStr;

        cures = (remainder % 20) / 2;
        secs = (remainder / 20) % 60;
        mins = (remainder / 20) / 60;
        if (mins < 10 && mins >= 0) {
            minStr = "0" + mins;
        } else {
            minStr = "" + mins;
        }
        if (secs < 10 && secs >= 0) {
            secStr = "0" + secs;
        } else {
            secStr = "" + secs;
        }
        curStr = new StringBuffer().append("").append(cures).toString();
        return new StringBuffer().append(minStr).append(":").append(secStr).append(".").append(curStr).toString();
    }

    /**
     * Reads frame i of the object animation (LQA 4). objectHeight adds the frame's vertical offset
     * and vertical extent.
     */
    public static int objectWidth(short i) {
        return lqaResources[4].frameOffsetX(i);
    }

    public static int objectHeight(short i) {
        return lqaResources[4].frameOffsetY(i) + lqaResources[4].frameExtentY(i);
    }

    /**
     * Page arrows at mid-height. The right arrow shows while Race.pageIndex is below
     * Race.unlockedPages and at least one page is unlocked. The left arrow shows while pageIndex
     * is above 0.
     */
    private static void drawPageArrows(Graphics g) {
        Race.names[Race.titleRow][Race.optionIndices[Race.titleRow]].toCharArray();

        if (Race.unlockedPages > 0 && Race.pageIndex < Race.unlockedPages) {
            lqaResources[7].drawAnimation(g, 1, System.currentTimeMillis(), 176 - arrowWidth - 5, (208 - arrowHeight) / 2, true);
        }
        if (Race.pageIndex > 0) {
            lqaResources[7].drawAnimation(g, 0, System.currentTimeMillis(), arrowWidth + 5, (208 - arrowHeight) / 2, true);
        }
    }

    private static void drawSetupRowCursor(Graphics g) {
        // Highlight behind the active setup row, sized from the selected name's length. 6
        // characters with a font height of 9 give halfWidth 6 * 9 / 3 + 10 = 28, a 56-pixel strip.
        // Row 0 sits at y 53 and row 1 at y 84, the value lines of renderRaceSetup. Arrows show
        // when the choice is not the first or last in its names row (activeRow + rowBase + 1).
        int vertDist = 0;
        int halfWidth = Race.names[Race.activeRow + Race.rowBase + 1][Race.rowSelection[Race.activeRow]].toCharArray().length * fonts[2].height / 3 + 10;

        switch (Race.activeRow) {
            case 0:
                vertDist = 53;
                break;
            case 1:
                vertDist = 84;
                break;
            default:
                break;
        }
        g.setClip(88 - halfWidth, vertDist - 1 - 6, halfWidth * 2, 10);

        g.drawImage(pngImages[16], 88, vertDist - 1 - 6, 17);

        if (Race.rowSelection[Race.activeRow] != 0) {
            lqaResources[7].drawAnimation(g, 0, System.currentTimeMillis(), 88 - halfWidth - arrowWidth / 2, vertDist - 1 - 6, true);
        }
        if (Race.rowSelection[Race.activeRow] < Race.names[Race.activeRow + Race.rowBase + 1].length - 1) {
            lqaResources[7].drawAnimation(g, 1, System.currentTimeMillis(), 88 + halfWidth, vertDist - 1 - 6, true);
        }
    }

    // Box tiled from the 36x36 border image in 20-pixel steps
    public static void drawBorderFrame(Graphics g, int startX, int startY, int boxWidth, int boxHeight) {

        // Corners use 8x8 clips. For the right and bottom corners the image is drawn 36 pixels
        // back from the box edge, so the image's own far corner shows.
        g.setClip(startX, startY, 8, 8);
        g.drawImage(pngImages[22], startX, startY, 20);
        g.setClip(startX + boxWidth - 8, startY, 8, 8);
        g.drawImage(pngImages[22], startX + boxWidth - 36, startY, 20);
        g.setClip(startX, startY + boxHeight - 8, 8, 8);
        g.drawImage(pngImages[22], startX, startY + boxHeight - 36, 20);
        g.setClip(startX + boxWidth - 8, startY + boxHeight - 8, 8, 8);
        g.drawImage(pngImages[22], startX + boxWidth - 36, startY + boxHeight - 36, 20);

        // top
        for (int t = 0; t <= (boxWidth - 16) / 20; t++) {
            // Edge pieces start 8 pixels in and step 20 pixels, each clipped to what remains. A
            // width of 100 gives t = 0 to 84 / 20 = 4, with clips at 8, 28, 48, 68 and 88 and
            // widths 20, 20, 20, 20 and 4. When width - 16 is a multiple of 20, the last clip is 0
            // wide.
            g.setClip(startX + 8 + t * 20, startY, Math.min(boxWidth - 16 - t * 20, 20), 8);
            g.drawImage(pngImages[22], startX + t * 20, startY, 20);
            g.setClip(startX + 8 + t * 20, startY + boxHeight - 8, Math.min(boxWidth - 16 - t * 20, 20), 8);
            g.drawImage(pngImages[22], startX + t * 20, startY + boxHeight, 36);
        }
        // side
        for (int t = 0; t <= (boxHeight - 16) / 20; t++) {
            g.setClip(startX, startY + 8 + t * 20, 8, Math.min(boxHeight - 16 - t * 20, 20));
            g.drawImage(pngImages[22], startX, startY + t * 20, 20);
            g.setClip(startX + boxWidth - 8, startY + 8 + t * 20, 8, Math.min(boxHeight - 16 - t * 20, 20));
            g.drawImage(pngImages[22], startX + boxWidth, startY + t * 20, 24);
        }

        // center
        for (int t = 0; t <= (boxWidth - 16) / 20; t++) {
            // The inside repeats the image area from 8 to 28 pixels in each direction, clipped at
            // the right and bottom the same way as the edges.
            for (int u = 0; u <= (boxHeight - 16) / 20; u++) {
                g.setClip(startX + 8 + t * 20, startY + 8 + u * 20, Math.min(boxWidth - 16 - t * 20, 20), Math.min(boxHeight - 16 - u * 20, 20));
                g.drawImage(pngImages[22], startX + t * 20, startY + u * 20, 20);
            }
        }
    }

    private static void drawScrollArrows(Graphics g) {
        // Arrows beside the pause list, on the right edge of the box or, with swapped keys, on the
        // left. They follow the cursor rather than the scroll: up while listCursor > 0, and down
        // until the cursor reaches the last item.
        int startX;

        if (!DeviceConfig.softKeysSwapped) {
            startX = 176 - boxLeft - arrowWidth;
        } else {
            startX = boxLeft + arrowWidth;
        }

        if (game.listCursor > 0) {
            drawArrow(g, 0, startX, boxTop + 3 * lineHeight);
        }
        if (game.listCursor < Race.listItems.length - 1) {
            drawArrow(g, 1, startX, 208 - lineHeight * 5 - arrowHeight);
        }
    }

    /**
     * Full-screen photo from PNG 25, which holds the image for the page that was current when it
     * was loaded.
     */
    public static void renderUnlockedPhoto(Graphics g) {
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        g.drawImage(pngImages[25], 88, 104, 3);
        drawSoftKeys(g, Race.texts[34], Race.texts[13]);
    }

    public final void renderGallery(Graphics g) {
        // Gallery page: the photo if pageUnlocked[pageIndex] is 1, otherwise helpText. The page
        // label sits near the bottom, and the arrows are placed 2c from its center on each side, c
        // being half the label width. The right arrow shows before the last unlocked page, or on
        // page pageCount - 2.
        if (fonts[0] == null) {
            int[][] colorTable = new int[2][];
            colorTable[0] = new int[]{33539398};
            colorTable[1] = new int[]{32571295};
            fonts[0] = new BitmapFont(resourceLoader.loadBytes("fontMenu.ssf"), colorTable);
        }

        int page = Race.pageIndex + 1;
        String str = new StringBuffer().append(page).append("/").append(levelCount).toString();
        int c = fonts[0].stringWidth(str.toCharArray()) / 2;
        int m1 = 208 - 2 * fonts[0].height;
        m1 += 4;
        resetClip(g);
        if (Race.pageUnlocked[Race.pageIndex] == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(pngImages[25], 88, 104, 3);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            fonts[0].drawTextBox(g, helpText.toCharArray(), game.getWidth() / 10, game.getHeight() / 8, 8 * game.getWidth() / 10, 3 * game.getHeight() / 4, 3);
        }
        if ((Race.unlockedPages > 0 && Race.pageIndex < Race.unlockedPages - 1)
                || Race.pageIndex == Race.pageCount - 2) {
            lqaResources[7].drawAnimation(g, 1, System.currentTimeMillis(), centerX + 2 * c, m1 - arrowHeight / 2, true);
        }
        if (Race.pageIndex >= 1) {
            lqaResources[7].drawAnimation(g, 0, System.currentTimeMillis(), centerX - 2 * c, m1 - arrowHeight / 2, true);
        }
        fonts[0].drawText(g, str.toCharArray(), centerX, m1, 3);
        drawSoftKeys(g, "", Race.texts[13]);
    }

    public final void renderPhotoHint(Graphics g) {
        // Shows helpText with only the texts[13] key. renderHint below differs only in also
        // offering texts[34].
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (fonts[0] == null) {
            int[][] colorTable = new int[2][];
            colorTable[0] = new int[]{33539398};
            colorTable[1] = new int[]{32571295};
            fonts[0] = new BitmapFont(resourceLoader.loadBytes("fontMenu.ssf"), colorTable);
        }
        fonts[0].drawTextBox(g, helpText.toCharArray(), game.getWidth() / 10, game.getHeight() / 8, 8 * game.getWidth() / 10, 3 * game.getHeight() / 4, 3);
        drawSoftKeys(g, "", Race.texts[13]);
    }

    public final void renderHint(Graphics g) {
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (fonts[0] == null) {
            int[][] colorTable = new int[2][];
            colorTable[0] = new int[]{33539398};
            colorTable[1] = new int[]{32571295};
            fonts[0] = new BitmapFont(resourceLoader.loadBytes("fontMenu.ssf"), colorTable);
        }
        fonts[0].drawTextBox(g, helpText.toCharArray(), game.getWidth() / 10, game.getHeight() / 8, 8 * game.getWidth() / 10, 3 * game.getHeight() / 4, 3);
        drawSoftKeys(g, Race.texts[34], Race.texts[13]);
    }

    // Slides the "encourage" image in from the left, holds it, then hides it
    private static void drawEncouragePopup(Graphics g) {
        // The image moves in 7 pixels per frame, and the last step snaps to its full width: a
        // 50-pixel image is drawn at x -50, -43, ..., -1, then 0. It then stays while frameCount
        // counts 1 to 12 (slideFrames + 1 frames), after which the flag clears and popupTimeA is
        // stamped.
        resetClip(g);
        int width = pngImages[26].getWidth();
        g.drawImage(pngImages[26], -width + slideX, scoreHeight, 20);
        if (slideX < width) {
            if (width - slideX < slideStep) {
                slideX = width;
            } else {
                slideX += slideStep;
            }
        } else {
            frameCount++;
            if (frameCount > slideFrames) {
                popupShowing = false;
                slideX = 0;
                frameCount = 0;
                popupTimeA = System.currentTimeMillis();
            }
        }
    }

    // Same slide for the "cheer" image
    private static void drawCheerPopup(Graphics g) {
        // Uses its own slideXB and frameCountB and stamps popupTimeB, so the two popups keep
        // separate progress and separate waiting times.
        resetClip(g);
        int width = pngImages[27].getWidth();
        g.drawImage(pngImages[27], -width + slideXB, scoreHeight, 20);
        if (slideXB < width) {
            if (width - slideXB < slideStep) {
                slideXB = width;
            } else {
                slideXB += slideStep;
            }
        } else {
            frameCountB++;
            if (frameCountB > slideFrames) {
                popupShowingB = false;
                slideXB = 0;
                frameCountB = 0;
                popupTimeB = System.currentTimeMillis();
            }
        }
    }

    public static void renderTrainingLoading(Graphics g) {
        // Black screen with texts[3] in the menu font. currentFont does not load the font, so font
        // 0 must already be loaded.
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        currentFont().drawTextBox(g, Race.texts[3].toCharArray(), game.getWidth() / 10, game.getHeight() / 8, 8 * game.getWidth() / 10, 3 * game.getHeight() / 4, 3);
    }
}
