/*
 * Shows a full-screen splash sequence on a worker thread, then hands the display to the next
 * screen. The constructor reads app properties, loads images, prepares music and starts run(),
 * which steps through three phases: the game logo for three 500 ms ticks, an optional sound
 * prompt, and a table-driven logo animation. Static flags (introRunning, menuActive, animating,
 * paused, soundOn) are the shared state: key, pointer and hide callbacks change them, run() polls
 * them, and paint() draws whichever phase they select. However run() ends, its finally block
 * switches to nextDisplayable and frees images and player.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class LogoCanvas extends Canvas implements Runnable {

    /**
     * Fixed to 240 x 320 in the constructor; paint, the pointer hit areas and the logo layout use
     * these rather than the real canvas size.
     */
    private static int screenWidth,  screenHeight;
    /**
     * Set only when the sound prompt is answered; resumeMusic and hideNotify touch the player only
     * while it is true.
     */
    private static boolean soundOn = false;
    private MIDlet midlet;
    private Displayable nextDisplayable;
    /**
     * paint fills the first starRating of five cells, so any value above 5 fills all five.
     */
    private int starRating;	// star rating out of 5
    /**
     * Set by keyPressed after the prompt, or by paint when no prompt is shown; run() plays
     * animation frames while it is true.
     */
    private static boolean animating = false;
    /**
     * Cleared by run() after three unpaused 500 ms ticks; while it or menuActive is true, paint
     * draws the title screen.
     */
    private static boolean introRunning = true;
    /**
     * Copied from the constructor's save argument; true shows the sound prompt, and run() waits
     * until keyPressed clears it.
     */
    private static boolean menuActive = false;
    /**
     * Computed as screenHeight > 203; with the fixed height of 320 it is true, which selects six
     * logo images, the background and the music.
     */
    private static boolean largeScreen = false;
    /**
     * 0 selects MIDI, 1 WAV, 2 MP3.
     */
    private int soundType = 0;
    /**
     * Static so the static resumeMusic can reach it; created in the constructor, closed and
     * cleared by releaseImages.
     */
    private static Player player;
    // images
    private Image background;
    private Image logoSmall;
    /**
     * Six images (logo0 to logo5) on a large screen, three otherwise; frame rows index into it.
     */
    private Image[] logos;
    private Image gameLogo;
    private Image soundAsk;
    private Image star;
    /**
     * Drawn in place of a column whose row code is 5, chosen by the marker in the next slot.
     */
    private Image logo51;
    private Image logo52;
    private static Image moreGame;	// "More Game" image
    // location
    private int logoX,  logoY,  spacing;
    /**
     * Extra downward shifts on a large screen: offsetY for normal letters, offsetZ for logo51 and
     * logo52.
     */
    private int offsetY,  offsetZ;
    private static boolean showStars = true;
    /**
     * Set by hideNotify and cleared by a resume key or tap; while set, paint shows a message and
     * run() does not advance.
     */
    private static boolean paused = false;
    private static boolean introShown = false;	// set once the logo animation has started
    private volatile Thread thread;
    /**
     * End time of the previous animation frame; 0 before the first frame, which skips the catch-up
     * sleep.
     */
    private long lastFrameTime = 0;
    /**
     * Minimum frame length in ms and the delay of most frameTable rows; read when frameTable is
     * built.
     */
    private static int frameDelay = 40;
    /**
     * Playback position saved by hideNotify and restored by resumeMusic; only positive values are
     * restored.
     */
    private static long mediaTime = 0;
    /**
     * Current row of frameTable (or of logos on a small screen), advanced by run() only when not
     * paused.
     */
    private static int frameIndex = 0;
    // animation frames / locations
    private int[] columnX = {35, 88, 140};
    /**
     * Y offsets for sliding letters. Declared before frameTable because field initializers run in
     * order and frameTable reads these values.
     */
    private int[] offsets = { 16, 14, 5, 1, -3, -2, 2 };
    /**
     * Markers for code-5 entries: 18 draws logo51, 15 draws logos[5], -2 draws logo52, 0 draws
     * nothing; they must stay distinct for paint's comparisons.
     */
    private int[] indices = { 18, 15, -2, 0 };
    /**
     * Each row holds three (image, value) pairs, one per column, then the delay in ms at slot 6.
     * Image -1 hides the column, 3 moves it to columnX[0], 4 to columnX[2], and 5 follows the
     * marker rules of indices. Example, row { -1, 18, 5, 15, -1, 18, 40 }: columns 0 and 2 are
     * hidden and column 1 draws logos[5] at x 120, y 100 + 58 = 158, for 40 ms.
     */
    private int[][] frameTable = {
        { 2, offsets[ 6 ], 0, offsets[ 6 ], 1, offsets[ 6 ], 500 },
        { 2, offsets[ 2 ], 0, offsets[ 2 ], 1, offsets[ 2 ], frameDelay },
        { 2, offsets[ 1 ], 0, offsets[ 1 ], 1, offsets[ 1 ], frameDelay },
        { 2, offsets[ 0 ], 0, offsets[ 0 ], 1, offsets[ 0 ], frameDelay, 2 },
        { -1, indices[ 0 ], -1, indices[ 0 ], -1, indices[ 0 ], frameDelay },
        { -1, indices[ 0 ], 5, indices[ 0 ], -1, indices[ 0 ], frameDelay },
        { -1, indices[ 0 ], 5, indices[ 1 ], -1, indices[ 0 ], frameDelay },
        { -1, indices[ 0 ], 5, indices[ 2 ], -1, indices[ 0 ], frameDelay },
        { -1, indices[ 0 ], 5, indices[ 3 ], -1, indices[ 0 ], frameDelay },
        { -1, indices[ 0 ], 5, indices[ 0 ], -1, indices[ 0 ], frameDelay },
        { -1, indices[ 0 ], 5, indices[ 1 ], 5, indices[ 0 ], frameDelay, 1 },
        { -1, indices[ 0 ], 5, indices[ 2 ], 5, indices[ 1 ], frameDelay },
        { 5, indices[ 0 ], 5, indices[ 3 ], 5, indices[ 2 ], frameDelay },
        { 5, indices[ 1 ], 5, indices[ 0 ], 5, indices[ 3 ], frameDelay },
        { 5, indices[ 2 ], 5, indices[ 1 ], 5, indices[ 0 ], frameDelay },
        { 5, indices[ 3 ], 5, indices[ 2 ], 5, indices[ 1 ], frameDelay },
        { 5, indices[ 0 ], 5, indices[ 3 ], 5, indices[ 2 ], frameDelay },
        { 5, indices[ 1 ], 5, indices[ 0 ], 5, indices[ 3 ], frameDelay },
        { 5, indices[ 2 ], 2, offsets[ 0 ], 5, indices[ 0 ], frameDelay },
        { 5, indices[ 3 ], 2, offsets[ 1 ], 5, indices[ 1 ], frameDelay },
        { 5, indices[ 0 ], 2, offsets[ 2 ], 5, indices[ 2 ], frameDelay },
        { 5, indices[ 1 ], 2, offsets[ 3 ], 5, indices[ 3 ], frameDelay },
        { 5, indices[ 2 ], 2, offsets[ 4 ], 5, indices[ 0 ], frameDelay },
        { 5, indices[ 3 ], 2, offsets[ 5 ], 5, indices[ 1 ], frameDelay },
        { 3, offsets[ 0 ], 2, offsets[ 6 ], 5, indices[ 2 ], frameDelay },
        { 3, offsets[ 1 ], 2, offsets[ 6 ], 5, indices[ 3 ], frameDelay },
        { 3, offsets[ 2 ], 2, offsets[ 6 ], 5, indices[ 0 ], frameDelay },
        { 3, offsets[ 3 ], 2, offsets[ 6 ], 5, indices[ 1 ], frameDelay },
        { 3, offsets[ 4 ], 2, offsets[ 6 ], 5, indices[ 2 ], frameDelay },
        { 3, offsets[ 5 ], 2, offsets[ 6 ], 5, indices[ 3 ], frameDelay },
        { 4, offsets[ 0 ], 2, offsets[ 6 ], 3, offsets[ 6 ], frameDelay },
        { 4, offsets[ 1 ], 2, offsets[ 6 ], 3, offsets[ 6 ], frameDelay },
        { 4, offsets[ 2 ], 2, offsets[ 6 ], 3, offsets[ 6 ], frameDelay },
        { 4, offsets[ 6 ], 2, offsets[ 6 ], 3, offsets[ 6 ], 1000 }
    };

    /**
     * Order matters: properties, then screen size and largeScreen, which loadImages reads, then
     * the player, then showing the canvas and starting run(). Non-numeric property values make
     * parseInt throw out of the constructor.
     */
    public LogoCanvas(MIDlet midlet, Displayable nextDisplayable, int width, int height, boolean save) {
        // Lowered again only in run()'s finally block, right after the switch to nextDisplayable.
        Game.switchingDisplay = true;
        setFullScreenMode( true );
        this.midlet = midlet;
        this.nextDisplayable = nextDisplayable;
        menuActive = save;
        // get parameter starRating
        String value = midlet.getAppProperty("gplus-star");
        // A missing property gives 0, which hides the stars; surrounding spaces are trimmed before
        // parsing.
        starRating = value != null ? Integer.parseInt(value.trim()) : 0;
        if (starRating == 0) showStars = false;

        // get parameter sound
        value = midlet.getAppProperty("gplus-sound");
        // A missing property keeps the default 0 (MIDI).
        soundType = value == null ? soundType : Integer.parseInt(value.trim());
        screenWidth = 240;
        screenHeight = 320;
        largeScreen = (screenHeight > 203);
        // load images
        loadImages();
        // Create the music player
        if (menuActive && largeScreen) {
            try {
                // Any other soundType assigns no player; if none exists yet, realize() throws and
                // the empty catch leaves the intro silent.
                switch (soundType) {
                    case 0: //midi
                        player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/gplus/sound1.mid"), "audio/midi");
                        break;
                    case 1: //wav
                        player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/gplus/sound1.wav"), "audio/x-wav");
                        break;
                    case 2: //mp3
                        player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/gplus/sound1.mp3"), "audio/mpeg");
                        break;
                }
                // realize and prefetch do the loading and buffering now, so start() in resumeMusic
                // begins with little delay.
                player.realize();
                player.prefetch();
            } catch (Exception e) {
            }
        }
        // The canvas is made current before run() starts issuing repaints.
        Display.getDisplay(this.midlet).setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    /***********************
     * Called when the pointer is disengaged on the canvas.
     * @param x the x-coordinate of the disengagement
     * @param y the y-coordinate of the disengagement
     *************************/
    protected final void pointerReleased(int x, int y) {
        // A tap while paused resumes as key -5 would; the same tap can then also answer the prompt
        // below.
        if (paused) {
            keyPressed(-5);
        }
        if (menuActive) {
            // The bottom-left 23 x 33 corner acts as -6 (sound on) and the bottom-right as -7
            // (sound off); on 240 x 320 that means x < 23 or x > 217, with y > 287.
            if (x < 23 && y > screenHeight - 33) {
                keyPressed(-6);
            } else if (x > screenWidth - 23 && y > screenHeight - 33) {
                keyPressed(-7);
            }
        }
    }

    /********************
     * Called when a key is pressed.
     * @param keyCode the key code
     ****************/
    public final void keyPressed(int keyCode) {
        // While paused only -5, -20, 20 and 53 resume, and every key returns here, so a resume
        // press never also answers the prompt.
        if (paused) {
            if (keyCode == -5 || keyCode == -20 || keyCode == 20 || keyCode == 53) {
                resumeMusic();
                paused = false;
            }
            return;
        }
        if (menuActive) {
            // First key group turns sound on; soundOn = largeScreen is true for the fixed 320
            // height.
            if (keyCode == -6 || keyCode == -5 || keyCode == -21 || keyCode == 53 || keyCode == 21) {
                soundOn = largeScreen;
// switching to the logo animation
                animating = true;
                // animating is set before menuActive is cleared, because clearing menuActive ends
                // run()'s polling loop and run() then checks animating at once.
                menuActive = false;
                Controls.enableSound();
                KeyInput.reset();
            } else if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
                // Second key group turns sound off; !largeScreen is false here.
                soundOn = !largeScreen;
// switching to the logo animation
                animating = true;
                menuActive = false;
                Controls.disableSound();
                KeyInput.reset();
            }
        }
    }

    /**
     * Saves the music position, stops playback and pauses when the canvas is hidden; returning
     * early when already paused keeps the first saved position.
     */
    public final void hideNotify() {
        if (paused) {
            return;
        }
        if (soundOn && largeScreen) {
            try {
                if (player != null) {
                    if (mediaTime > 0) {
                        mediaTime = 0;
                    }
                    // getMediaTime is in microseconds; resumeMusic seeks back to this value.
                    mediaTime = player.getMediaTime();
                    player.stop();
                }
            } catch (Exception e) {
            }
        }
        paused = true;
    }

    /**
     * Empty, so coming back to the screen does not resume; the pause message stays until a resume
     * key or tap.
     */
    public final void showNotify() {
    }

    /************************
     * Called when the screen is repainted.
     * @param g the graphics for the screen
     **************************/
    public final void paint(Graphics g) {
        // if paused
        if (paused) {
            // Pause screen: black fill and a red centred message, drawn without touching the
            // animation state.
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xff0000);
            g.setFont(Font.getFont( Font.FACE_MONOSPACE , Font.STYLE_BOLD , Font.SIZE_MEDIUM ));
            g.drawString("\u63095\u952e\u6216\u4e2d\u95f4\u952e\u7ee7\u7eed", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Beyond the pause screen there are three states: the title screen while introRunning or
        // menuActive is true, then the current animation frame while animating, then a plain black
        // screen.
        if ((!introRunning && !menuActive)) {
            // title screen and sound prompt are over
            if (animating) {
                // scene
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (largeScreen) {

                    // draw background
                    g.drawImage(background, screenWidth / 2, screenHeight / 2, (Graphics.VCENTER | Graphics.HCENTER));

                    // draw three letters
                    for (int i = 0; i < 3; i++) {
                        // Slot 2i holds column i's image code; -1 leaves the column empty in this
                        // frame.
                        if (frameTable[ frameIndex ][ (i << 1) ] != -1) {
                            int currentX = columnX[ i ];
                            // Codes 3 and 4 draw logos[3] or logos[4] at the first or last
                            // column's x, whichever column lists them.
                            if (frameTable[ frameIndex ][ (i << 1) ] == 3) {
                                currentX = columnX[ 0 ];
                            } else if (frameTable[ frameIndex ][ (i << 1) ] == 4) {
                                currentX = columnX[ 2 ];
                            }
                            if (frameTable[ frameIndex ][ (i << 1) ] == 5) {
                                // logo51 and logo52 are drawn one pixel left of centre in columns
                                // 1 and 2; column 0 is not shifted.
                                int[] deltaX = { 0, -1, -1 };
                                // For code 5 the second slot is a marker from indices, not a y
                                // offset.
                                if (frameTable[ frameIndex ][ (i << 1) + 1 ] == indices[ 0 ]) {
                                    g.drawImage(logo51, currentX + deltaX[ i ], 73 + offsetZ, Graphics.TOP | Graphics.HCENTER);
                                } else if (frameTable[ frameIndex ][ (i << 1) + 1 ] == indices[ 1 ]) {
                                    // Marker 15 draws logos[5] at the base height, with no sliding
                                    // offset.
                                    g.drawImage(logos[ frameTable[ frameIndex ][ (i << 1) ] ], currentX, 100 + offsetY, (Graphics.VCENTER | Graphics.HCENTER));
                                } else if (frameTable[ frameIndex ][ (i << 1) + 1 ] == indices[ 2 ]) {
                                    g.drawImage(logo52, currentX + deltaX[ i ], 72 + offsetZ, Graphics.TOP | Graphics.HCENTER);
                                }
                            } else {
                                // Normal letters sit at y = 100 + offset + offsetY; with offset 16
                                // and offsetY 58 a letter is centred at y 174.
                                g.drawImage(logos[ frameTable[ frameIndex ][ (i << 1) ] ], currentX, 100 + frameTable[ frameIndex ][ (i << 1) + 1 ] + offsetY, (Graphics.VCENTER | Graphics.HCENTER));
                            }
                        }
                    }
                } else {
                    // Small-screen path: frameIndex picks a whole logo image, centred by halving
                    // the free space.
                    g.drawImage(logos[ frameIndex ], (screenWidth - logos[ frameIndex ].getWidth()) >> 1, (screenHeight - logos[ frameIndex ].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Reached once the animation has finished, until run() switches the display.
                g.setColor(0x000000);
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            }
        } else {
            // title screen and sound prompt
            // scene
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // Centres gameLogo horizontally and within the top half: y = (160 - height) / 2 on the
            // 320-pixel screen.
            g.drawImage(gameLogo, (screenWidth - gameLogo.getWidth()) >> 1, (screenHeight / 2 - gameLogo.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

            // draw the logo and star rating
            if (showStars) {
                // logos[2] doubles as the title logo on a large screen.
                g.drawImage(largeScreen ? logos[ 2 ] : logoSmall, logoX, logoY, Graphics.TOP | Graphics.LEFT);

                // Stars are centred vertically against the logo's height.
                int starY = logoY + (((largeScreen ? logos[ 2 ].getHeight() : logoSmall.getHeight()) - star.getHeight()) >> 1);

                for (int i = 0; i < 5; i++) {
                    // Each cell is half a star wide; cell i starts after the logo, one gap, and i
                    // * (gap + half the star width).
                    int cellX = logoX + (largeScreen ? logos[ 2 ].getWidth() : logoSmall.getWidth()) + spacing + (i * (spacing + (star.getWidth() >> 1)));
                    // Cells below starRating show the star image's left half; the rest shift the
                    // image left by half its width so its right half shows. Example: rating 3
                    // shows left halves in cells 0 to 2 and right halves in cells 3 and 4.
                    int indentX = (i < starRating) ? 0 : star.getWidth() >> 1;
                    // The clip limits drawing to one half-star cell and is reset after each cell
                    // so later drawing is not cut.
                    g.setClip(cellX, starY, star.getWidth() >> 1, star.getHeight());
                    g.drawImage(star, cellX - indentX, starY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            } else {
                // Without stars the logo is centred horizontally at the same y.
                g.drawImage(largeScreen ? logos[ 2 ] : logoSmall, screenWidth / 2, logoY, (Graphics.TOP | Graphics.HCENTER));
            }

            if (menuActive) {
                // The prompt image is drawn flush with the bottom edge.
                g.drawImage(soundAsk, 0, screenHeight - soundAsk.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                // With no prompt, painting the title is what starts the animation phase, because
                // run() checks animating right after the intro and prompt loops.
                animating = true;
            }
        }
    }

    /**
     * Drops the reference to the worker; called from run()'s finally block as the thread finishes.
     */
    private synchronized void stopThread() {
        if (thread != null) {
            thread = null;
        }
    }

    /****************
     * INTRO ANIMATION STARTS HERE
     ******************/
    public final void run() {
        // animate game
        try {
            // Counts only unpaused 500 ms ticks; three end the intro, so the title shows for at
            // least 1.5 s.
            int loopCount = 0;
            // display gameLogo for three 500 ms ticks
            while (introRunning) {
                repaintScreen(-1);
                Thread.sleep(500);
                // ticks are not counted while paused
                if (!paused) {
                    loopCount++;
                }
                introRunning = (loopCount < 3);
            }
            // wait for the sound prompt answer
            while (menuActive) {
                // Polls every 200 ms until keyPressed clears menuActive.
                repaintScreen(-1);
                Thread.sleep(200);
            }
            // play the logo animation
            while (animating) {
                if (!introShown) {
                    introShown = true;
                }
                if (largeScreen) {
                    // Music starts with the first frame; resumeMusic does nothing unless sound was
                    // turned on.
                    if (frameIndex == 0) {
                        resumeMusic();
                    }
                    repaintScreen(-1);
                    // Slot 6 is the row's delay: 500 ms for the first row, 1000 ms for the last,
                    // frameDelay otherwise.
                    Thread.sleep(frameTable[ frameIndex ][ 6 ]); // sets the pause times
                    // A paused tick repeats the same row instead of skipping it.
                    if (!paused) {
                        frameIndex++;
                    }
                    // frame step adjustment
                    long time;
                    // Keeps at least frameDelay ms between frame ends; for example, if only 25 ms
                    // passed since lastFrameTime, it sleeps 15 ms more.
                    if ((this.lastFrameTime != 0) && ((time = (System.currentTimeMillis() - lastFrameTime)) < frameDelay)) {
                        Thread.sleep(frameDelay - time);
                    }
                    lastFrameTime = System.currentTimeMillis();
                    // The table has 34 rows, so the animation ends after row 33.
                    if (frameIndex >= frameTable.length) {
                        animating = false;
                    }
                } else {
                    repaintScreen(-1);
                    // The small screen shows each logo image for one second.
                    Thread.sleep(1000);
                    if (!paused) {
                        frameIndex++;
                    }
                    if (frameIndex >= (logos.length)) {
                        animating = false;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs after normal completion or any exception, including an interrupted sleep, so
            // the hand-off is attempted however run() ends.
            stopThread();
            Game.introPlaying = false;
            // With no next screen the canvas stays current and keeps its images and player.
            if (this.nextDisplayable != null) {
                // Game.switchingDisplay is raised around the setCurrent call and lowered after it.
                Game.switchingDisplay = true;
                Display.getDisplay(this.midlet).setCurrent(this.nextDisplayable);
                Game.switchingDisplay = false;

                // Images and player are released only after the next screen is current.
                releaseImages();
            }
        }
    }

    /**
     * Must run after largeScreen is set, since that chooses the logo count and extra images. A
     * missing resource throws into the empty catch, leaving that image, every later one and
     * logoX/logoY unset.
     */
    private void loadImages() {
        try {
            star = Image.createImage("/gplus/star.png");
            gameLogo = Image.createImage("/gplus/gameLogo.png");
            soundAsk = Image.createImage("/gplus/soundAsk.png");
            // A large screen loads logo0.png to logo5.png; otherwise logo0 to logo2.
            logos = new Image[largeScreen?6:3];
            for (int i = 0; i < logos.length; i++) {
                logos[i] = Image.createImage("/gplus/logo" + i + ".png");
            }
            if (largeScreen) {
                background = Image.createImage("/gplus/bg.png");	// animation background
                logo51 = Image.createImage("/gplus/logo51.png");	// 5 - 1 letter
                logo52 = Image.createImage("/gplus/logo52.png");
                // Column centres for the 240-pixel width, about 53 px apart.
                columnX[ 0 ] = 67;
                columnX[ 1 ] = 120;
                columnX[ 2 ] = 172;
                offsetY = 58;
                offsetZ = 38;
            } else {
                logoSmall = Image.createImage("/gplus/logoo.png");
            }

            spacing = 2;
            // Centres the logo plus five half-star cells, whose total width is logo + gap + 5 *
            // (gap + star / 2). Example: star 20, logo 100 gives (240 - 60 - 100 - 2) >> 1 = 39.
            logoX = (screenWidth - (5 * (spacing + (star.getWidth() / 2))) - logos[ 2 ].getWidth() - spacing) >> 1;
            // Top of the logo row is the vertical middle, 160.
            logoY = screenHeight >> 1;
        } catch (Exception e) {
        }
    }

    /**
     * Starts or restarts the music at full volume, seeking to the position saved by hideNotify if
     * there is one; a no-op unless sound was chosen, and media errors are swallowed.
     */
    private static void resumeMusic() {
        if (soundOn && largeScreen) {
            try {
                if (player != null) {
                    VolumeControl vc = (VolumeControl) ((Controllable) player).getControl(
                        "VolumeControl");
                    if (vc != null) {
                        // 100 is the top of VolumeControl's 0 to 100 range.
                        vc.setLevel(100);
                    }
                    if (mediaTime > 0) {
                        player.setMediaTime(mediaTime);
                    }
                    player.start();
                    Thread.yield();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Drops image references so the memory can be reclaimed, then stops, closes and clears the
     * shared player so resumeMusic cannot reuse it.
     */
    private void releaseImages() {
        gameLogo = null;
        soundAsk = null;
        star = null;
        background = null;
        for (int i = 0; i < logos.length; i++) {
            logos[i] = null;
        }
        logos = null;
        logo51 = null;
        logo52 = null;
        logoSmall = null;
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so state that paint sets, such as animating, is
     * in place before run() continues.
     */
    private void repaintScreen(int frameCount) {
        this.repaint(0, 0, screenWidth, screenHeight);
        this.serviceRepaints();
    }

    /*************************************
     * Draw the More Game screen
     ***************************************/
    public static void drawMoreGame(Graphics g, int width, int height) {
        // Uses fixed 240 x 320 geometry: a black fill here and the image centred at 120, 160.
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        // moreGame is static, so the image is loaded on the first call and reused afterwards; a
        // failed load is swallowed.
        if (moreGame == null) {
            try {
                moreGame = Image.createImage("/gplus/moreGame.png");

            } catch (Exception e) {
            }

        }
        g.drawImage(moreGame, 120, 160, (Graphics.VCENTER | Graphics.HCENTER));

    }

    public static void openMoreGame(boolean open) {
        // Each call starts a new PlatformLinkThread constructed with true.
        new PlatformLinkThread(true).start();
    }
}
