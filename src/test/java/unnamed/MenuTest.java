/*
 * Drives the one shared headless game through its menus by key presses and checks Race.state after
 * each step. Tests run in name order, a_ to z_, because each one starts where the previous one
 * left the game. The state numbers follow the comments: 1 sound question, 3 loading, 2, 4 and 6
 * splash, title and cover, 5 main menu, 13 a sub-list, 11 help, 10 phone pause and 7 exit
 * confirmation. The menu is read through Race.menu, a MenuNode whose id is a text id and whose
 * selectedIndex is the cursor, and menuNodeTree checks MenuNode on its own.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up, main menu, options, help/about, exit and phone pause, keyed into one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Key codes as MicroEmulator delivers them. SOFT_RIGHT acts as the back key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    /** Moves the cursor of Race.menu to row i, then presses FIRE. */
    static void enter(int i) {
        while (Race.menu.selectedIndex != i) press(DOWN);
        // The loop relies on DOWN wrapping from the last row to row 0, so it reaches any row from
        // any start.
        press(FIRE);
    }

    static void back(int toState) {
        // waitState fails if the expected screen does not appear within a second.
        press(SOFT_RIGHT);
        waitState(toState, 1000);
    }

    @Test
    public void a_startUpAsksSoundThenLoadsToMainMenu() {
        start();
        waitState(1, 10000); // sound question
        press(FIRE);
        // FIRE on the sound question answers YES. This sets full volume and goes straight to
        // loading.
        assertEquals(100, Race.volume);
        assertEquals(3, Race.state); // loading
        for (int s : new int[] {2, 4, 6}) { // splash, title, cover
            waitState(s, 10000);
            press(FIRE);
        }
        waitState(5, 1000);
        // The main menu node has id -1 and eight entries.
        assertEquals(-1, Race.menu.id);
        assertEquals(8, Race.menu.childCount());
    }

    @Test
    public void b_cursorWrapsAndListScrollFollows() {
        int rows = ScreenRenderer.visibleRows;
        // There are fewer visible rows than the eight entries, so the list has to scroll.
        assertTrue("visibleRows " + rows, rows > 0 && rows < 8);
        while (Race.menu.selectedIndex != rows - 1) press(DOWN);
        // With the cursor on the last visible row the list is still unscrolled, and one more DOWN
        // scrolls it by exactly one.
        assertEquals(0, ScreenRenderer.listScroll);
        press(DOWN);
        assertEquals(rows, Race.menu.selectedIndex);
        assertEquals(1, ScreenRenderer.listScroll);
        while (Race.menu.selectedIndex != 7) press(DOWN);
        // DOWN on the last entry, 7, wraps to 0 and resets the scroll. UP from 0 wraps back to 7
        // and scrolls so that it is the bottom visible row, giving a scroll of 8 - rows.
        press(DOWN);
        assertEquals(0, Race.menu.selectedIndex);
        assertEquals(0, ScreenRenderer.listScroll);
        press(UP);
        assertEquals(7, Race.menu.selectedIndex);
        assertEquals(8 - rows, ScreenRenderer.listScroll);
    }

    @Test
    public void c_entriesLeadToTheirScreens() {
        enter(2); // TRAINING
        waitState(13, 1000);
        // Row 2 opens a sub-list with node id 6, whose five children carry the training tests'
        // text ids.
        assertEquals(6, Race.menu.id);
        int[] tests = {24, 25, 26, 27, 29};
        assertEquals(tests.length, Race.menu.childCount());
        for (int i = 0; i < tests.length; i++) assertEquals(tests[i], Race.menu.childAt(i).id);
        back(5);
        assertEquals(-1, Race.menu.id);
        // Pairs of menu row and expected state. Each screen is left with SOFT_RIGHT back to state
        // 5.
        int[][] entryState = {{0, 30}, {5, 12}, {6, 17}, {7, 7}}; // SINGLE RACE, ABOUT, GALLERY, EXIT
        for (int[] e : entryState) {
            enter(e[0]);
            waitState(e[1], 1000);
            back(5);
        }
    }

    @Test
    public void d_helpScrollsAndReturns() throws Exception {
        enter(4);
        waitState(11, 1000);
        int before = ScreenRenderer.helpScroll;
        // The help text scrolls on its own, so its offset must have changed after half a second.
        Thread.sleep(500);
        assertNotEquals(before, ScreenRenderer.helpScroll);
        back(5);
        // After going back, the HELP row must still sit inside the visible window of the list.
        int shown = Race.menu.selectedIndex - ScreenRenderer.listScroll;
        assertTrue("HELP row " + shown + " on the list", shown >= 0 && shown < ScreenRenderer.visibleRows);
    }

    @Test
    public void e_volumeStepsOf20Within0To100() {
        enter(3); // OPTIONS
        waitState(13, 1000);
        // The options list opens with its volume entry, id 9, selected.
        assertEquals(9, Race.menu.selectedChild().id);
        // At 100, RIGHT leaves the volume at 100. Each LEFT lowers it by 20, and it stays at 0
        // once there.
        press(RIGHT);
        assertEquals(100, Race.volume);
        int[] down = {80, 60, 40, 20, 0, 0};
        for (int v : down) {
            press(LEFT);
            assertEquals(v, Race.volume);
        }
        press(RIGHT);
        assertEquals(20, Race.volume);
        back(5);
    }

    @Test
    public void f_phonePauseReturnsToPausedScreen() {
        enter(4); // HELP, then the main menu
        for (int s : new int[] {11, 5}) {
            waitState(s, 1000);
            // hideNotify, which the platform calls when the canvas stops being shown, switches
            // both help and the main menu to state 10.
            start().hideNotify();
            assertEquals(10, Race.state);
            // In the pause, DOWN and SOFT_RIGHT change nothing, and only FIRE returns to the
            // screen that was paused.
            press(DOWN);
            press(SOFT_RIGHT);
            assertEquals(10, Race.state);
            press(FIRE);
            waitState(s, 1000);
            if (s == 11) back(5);
        }
    }

    @Test
    public void z_exitYesStopsTheLoop() {
        Race race = start();
        enter(7);
        waitState(7, 1000);
        press(FIRE);
        // This test sorts last by name. After YES on the exit confirmation, running is false.
        assertFalse(race.running);
    }

    @Test
    public void menuNodeTree() {
        // Building a MenuNode with a parent adds it to that parent's children, as childCount and
        // childAt show.
        MenuNode root = new MenuNode(-1, null);
        MenuNode a = new MenuNode(4, root);
        MenuNode b = new MenuNode(6, root);
        MenuNode leaf = new MenuNode(24, b);
        assertEquals(2, root.childCount());
        assertSame(root, b.parent);
        root.selectedIndex = 1;
        assertSame(b, root.selectedChild());
        assertSame(leaf, b.childAt(0));
        // In both cases headerTextIndex equals the parent's id: -1 for a child of the root, and 6
        // for the child of node 6.
        assertEquals(-1, a.headerTextIndex());
        assertEquals(6, leaf.headerTextIndex());
    }
}
