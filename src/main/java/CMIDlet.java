import javax.microedition.midlet.MIDlet;

// CMIDlet — the MIDlet: creates the game canvas once, shows the logo and starts the game loop.
public final class CMIDlet extends MIDlet {

    public static CMIDlet instance;
    public static Game canvas;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new Game();
            new LogoCanvas(this, canvas, 240, 320, true);
        }
        Game.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
