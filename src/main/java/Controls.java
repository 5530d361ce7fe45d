import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Controls — the sound setting. LogoCanvas asks for it at every start; the menus switch it and save it.
public final class Controls {

    private static boolean soundOn;
    private static int soundType;

    private Controls() {
    }

    public static void enableSound() {
        soundOn = true;
    }

    public static void disableSound() {
        soundOn = false;
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    // sound back on
    public static void resetSound() {
        soundOn = true;
    }

    public static void setSoundType(int type) {
        soundType = type;
    }

    public static void turnSoundOff() {
        soundOn = false;
    }

    // writes the setting into the record store "settings"
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundOn);
            out.writeByte(soundType);
            PurchaseCanvas.saveRecord("settings", 1, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
