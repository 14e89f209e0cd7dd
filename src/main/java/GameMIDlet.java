/*
 * Creates, shows and starts one BrakeGameScreen on the first startApp only; later resumes keep it,
 * and exitGame calls the empty destroyApp before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    private BrakeGameScreen screen = null;

    protected void startApp() {
        if (screen == null) {
            screen = new BrakeGameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            screen.startThread();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
