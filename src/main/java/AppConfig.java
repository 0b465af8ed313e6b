/*
 * Starts the MIDlet once and keeps its pieces in statics that other classes reach. startApp points
 * the server statics at the Game-Server property when it is present, builds the single GameScreen
 * and shows it. saveAndExit and onLoadError end the MIDlet through the same statics.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. It holds the Display and the one GameScreen it creates. The
 * JAD property Game-Server (host:port) points the game and forum channels at that server.
 */
public class AppConfig extends MIDlet {
    static AppConfig midlet;
    static Display display;
    static GameScreen config;

    protected void startApp() {
        // The MIDP lifecycle calls startApp again after a pause, so this check keeps a resume from
        // building a second GameScreen.
        if (config != null) {
            return;
        }
        midlet = this;
        display = Display.getDisplay(this);
        String server = getAppProperty("Game-Server");
        if (server != null) {
            ServerConnection.server = server;
            GameScreen.serverUrl = "http://" + server + "/jhxq/RC?";
            GameScreen.backupServerUrl = GameScreen.serverUrl;
        }
        config = new GameScreen();
        // MicroEmulator repaints through the screen it shows while it shows the next one, so it is
        // given a first one before the game screen, whose showNotify repaints.
        display.setCurrent(new Form(null));
        display.setCurrent(config);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Shows a message over the current screen, which comes back when it is dismissed. */
    static void showAlert(String title, String text, Image image, AlertType type) {
        display.setCurrent(new Alert(title, text, image, type), display.getCurrent());
    }

    /** Runs once the game loop has ended: the settings are saved and the MIDlet ends. */
    static void saveAndExit() {
        config.saveSettings();
        midlet.notifyDestroyed();
    }

    /** The channel data in /0.pak could not be read: the MIDlet ends. */
    static void onLoadError() {
        midlet.notifyDestroyed();
    }
}
