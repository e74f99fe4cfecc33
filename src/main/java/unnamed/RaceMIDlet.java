package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the Race canvas full screen and runs its loop.
 */
public final class RaceMIDlet extends MIDlet {

    private Race race;

    protected void startApp() {
        // startApp runs again after every pause, so the null check keeps a single canvas and a
        // single loop thread.
        if (race == null) {
            race = new Race(this);
            race.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(race);
            new Thread(race).start();
        }
    }

    protected void pauseApp() {
        race.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        race.running = false;
    }
}
