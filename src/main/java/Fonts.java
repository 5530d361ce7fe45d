import javax.microedition.lcdui.Font;

// Fonts — the font that the game draws its texts with.
public final class Fonts {

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    // from a box centre down to the baseline of a vertically centred line
    public static final int lineGap = font.getBaselinePosition() - font.getHeight() / 2;

    // from the given y down to the baseline of a line whose centre sits there
    public static final int baselineOffset = lineGap;

    private Fonts() {
    }
}
