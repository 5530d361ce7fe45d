/**
 * Calls Game.loadStep until Game.getProgress reaches 100; an exception ends the loop and is
 * printed.
 */
final class ProgressPoller extends Thread {
    public final void run() {
        try {
            while (Game.getProgress() < 100) {
                Game.loadStep();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
