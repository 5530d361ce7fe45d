/**
 * Asks the platform to open a fixed address on a separate thread, then starts the game and resets
 * key input. With initFirst this happens after the request either way; without it, only when the
 * request succeeds.
 */
final class PlatformLinkThread extends Thread {
    private final boolean initFirst;

    PlatformLinkThread(boolean initFirst) {
        this.initFirst = initFirst;
    }

    public final void run() {
        try {
            String url = "http://portal.example/gamecms/go/jpgd";
            CMIDlet.instance.platformRequest(url);
            System.out.println(">>..URL:" + url);
            
            if (!initFirst) {
                Game.start();
                KeyInput.reset();
            }
        } catch (Exception ignored) {}

        if (initFirst) {
            Game.start();
            KeyInput.reset();
        }
    }
}
