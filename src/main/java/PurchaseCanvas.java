/*
 * Runs a full-screen purchase dialog that asks the player to confirm twice, sends one SMS, and
 * then records the result in persistent storage. The constructor shows the canvas and starts a
 * thread whose run loop repaints about every 16 ms. paint draws the current state's text and also
 * reads KeyInput to move between states, so input is handled once per frame. The state, firstPaint
 * and font fields are static and are shared by every instance; each new instance resets the state
 * to 0. The SMS goes out on an SmsSender2 thread, which calls back onPurchaseSuccess or
 * onPurchaseFailed, and the loop ends once Game.purchaseLevel becomes 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class PurchaseCanvas extends Canvas implements Runnable {
    /**
     * Target of a transition; setState copies it into state only after the new lines are built.
     */
    private static byte pendingState;
    private static byte previousState;
    private MIDlet midlet;
    private Displayable returnDisplayable;
    private boolean started;
    private int width;
    private int height;
    /**
     * Amount shown in the dialog: 4 for purchase level 3, otherwise 2. The initial 10 is always
     * overwritten in the constructor.
     */
    private int price;
    /**
     * Current dialog step: 0 first confirmation, 1 second confirmation, 2 sending, 3 success, 4
     * failure.
     */
    private static byte state;
    private static Font font;
    private String message;
    /**
     * Index of the first wrapped line drawn; paint clamps it to 0..max(0, lines.length -
     * linesPerPage).
     */
    private int scrollOffset;
    /**
     * Set by drawText just before paint clamps the scroll offset, so the clamp uses the current
     * frame's page size.
     */
    private int linesPerPage;
    private String[] lines;
    /**
     * Lets state 2 send only one message; setState(2) sets it again, so a retry from the failure
     * state sends again.
     */
    private static boolean firstPaint;
    private StringBuffer smsPayload;

    public PurchaseCanvas(String message, Displayable returnScreen, MIDlet midlet) {
        this.returnDisplayable = null;
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.started = false;
        this.price = 10;
        this.scrollOffset = 0;
        this.message = "";
        this.smsPayload = new StringBuffer();
        this.price = ((Game.purchaseLevel == 3) ? 4 : 2);
        this.setFullScreenMode(true);
        // The layout always assumes a 240x320 screen, whatever size getWidth and getHeight
        // reported.
        this.width = 240;
        this.height = 320;
        this.midlet = midlet;
        this.returnDisplayable = returnScreen;
        // The first prompt is built before the canvas is shown, so the first frame already has
        // text.
        this.setState((byte)0);
        CMIDlet.canvas.hideNotify();
        Display.getDisplay(this.midlet).setCurrent((Displayable)this);
        // The repaint thread loops only while Game.purchaseLevel is nonzero, so the caller must
        // set it before constructing the canvas.
        new Thread(this).start();
    }
    
    protected final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setFont(PurchaseCanvas.font);
        switch (PurchaseCanvas.state) {
            case 0: {
                // Text starts a quarter of the height down, at y = 80.
                this.drawText(graphics, this.height >> 2);
                this.drawButtons(graphics);
                if (KeyInput.isPressed(1)) {
                    KeyInput.reset();
                    --this.scrollOffset;
                }
                if (KeyInput.isPressed(2)) {
                    KeyInput.reset();
                    if (this.lines.length > this.linesPerPage + this.scrollOffset) {
                        this.scrollOffset++;
                    }
                }
                if (this.scrollOffset <= 0) {
                    this.scrollOffset = 0;
                }
                // With 10 lines and 6 per page the offset stops at 4; with 3 lines and 6 per page
                // max(0, -3) keeps it at 0.
                if (this.scrollOffset >= this.lines.length - this.linesPerPage) {
                    this.scrollOffset = Math.max(0, this.lines.length - this.linesPerPage);
                }
                // Key bit 4096 confirms and moves on to the second confirmation.
                if (KeyInput.isPressed(4096)) {
                    KeyInput.reset();
                    this.setState((byte)1);
                    this.scrollOffset = 0;
                }
                // Key bit 8192 cancels: the previous screen is restored and game values are set by
                // purchase level. Clearing purchaseLevel then also stops the repaint loop.
                if (KeyInput.isPressed(8192)) {
                    KeyInput.reset();
                    this.scrollOffset = 0;
                    Display.getDisplay(this.midlet).setCurrent(this.returnDisplayable);
                    if (Game.purchaseLevel == 1) {
                        Game.changeState((byte)6);
                    }
                    else if (Game.purchaseLevel == 2) {
                        Game.setValue(18, 1);
                        Game.setValue(17, 0);
                    }
                    else {
                        Game.setValue(18, 1);
                        Game.setValue(10, 1);
                        Game.setValue(17, 0);
                        Game.setValue(12, 0);
                        Game.setValue(16, 0);
                    }
                    Game.purchaseLevel = 0;
                }
                return;
            }
            // Second confirmation: 4096 moves to sending, 8192 goes back to the first prompt.
            case 1: {
                this.drawText(graphics, this.height >> 2);
                this.drawButtons(graphics);
                if (KeyInput.isPressed(1)) {
                    KeyInput.reset();
                    --this.scrollOffset;
                }
                if (KeyInput.isPressed(2)) {
                    KeyInput.reset();
                    if (this.lines.length > this.linesPerPage + this.scrollOffset) {
                        this.scrollOffset++;
                    }
                }
                if (this.scrollOffset <= 0) {
                    this.scrollOffset = 0;
                }
                if (this.scrollOffset >= this.lines.length - this.linesPerPage) {
                    this.scrollOffset = Math.max(0, this.lines.length - this.linesPerPage);
                }
                if (KeyInput.isPressed(4096)) {
                    KeyInput.reset();
                    this.setState((byte)2);
                    this.scrollOffset = 0;
                }
                if (KeyInput.isPressed(8192)) {
                    KeyInput.reset();
                    this.scrollOffset = 0;
                    this.setState((byte)0);
                }
                return;
            }
            case 2: {
                this.drawText(graphics, this.height >> 2);
                this.drawButtons(graphics);
                // the message is sent once, on the first frame of this state
                if (PurchaseCanvas.firstPaint) {
                    PurchaseCanvas.firstPaint = false;
                    this.sendSms();
                }
                return;
            }
            // Success: only the confirm key is handled, and drawButtons omits the exit label for
            // this state.
            case 3: {
                this.drawText(graphics, this.height >> 2);
                this.drawButtons(graphics);
                if (KeyInput.isPressed(4096)) {
                    KeyInput.reset();
                    Display.getDisplay(this.midlet).setCurrent(this.returnDisplayable);
                    Game.purchaseLevel = 0;
                }
                return;
            }
            // Failure: 8192 leaves the dialog, 4096 returns to the first prompt so the player can
            // try again.
            case 4: {
                this.drawText(graphics, this.height >> 2);
                this.drawButtons(graphics);
                if (KeyInput.isPressed(8192)) {
                    KeyInput.reset();
                    Display.getDisplay(this.midlet).setCurrent(this.returnDisplayable);
                    Game.purchaseLevel = 0;
                }
                if (KeyInput.isPressed(4096)) {
                    KeyInput.reset();
                    this.setState((byte)0);
                }
                break;
            }
        }
    }
    
    /**
     * Frame loop capped at about 16 ms per frame. If repaint and serviceRepaints take 5 ms, it
     * sleeps 11 ms; a slower frame does not sleep at all.
     */
    public final void run() {
        // until the screen is left, which ends the purchase
        while (Game.purchaseLevel != 0) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.repaint();
            // serviceRepaints blocks until paint has run, so the state changes made inside paint
            // keep pace with this loop.
            this.serviceRepaints();
            final long n = System.currentTimeMillis() - currentTimeMillis;
            if (n < 16L) {
                try {
                    Thread.sleep(16L - n);
                }
                catch (InterruptedException ex) {}
            }
        }
    }
    
    /**
     * Sets the key's bit under the Game.class lock shared with keyReleased. Math.abs maps a
     * negative code and its positive counterpart to the same bit.
     */
    protected final void keyPressed(final int n) {
        synchronized (Game.class) {
            KeyInput.keyState |= KeyInput.toKeyBit(Math.abs(n));
        }
    }
    
    /**
     * Clears the bit that keyPressed set, under the same lock.
     */
    protected final void keyReleased(final int n) {
        synchronized (Game.class) {
            KeyInput.keyState &= ~KeyInput.toKeyBit(Math.abs(n));
        }
    }
    
    /**
     * Builds the wrapped text for the target state, runs that state's side effects, then publishes
     * the state last. It runs on the paint thread and, through onPurchaseSuccess or
     * onPurchaseFailed, on the SmsSender2 thread.
     */
    private void setState(final byte state) {
        previousState = PurchaseCanvas.state;
        PurchaseCanvas.pendingState = state;
        switch (state) {
            case 0: {
                this.lines = null;
                // '&' in the text marks forced line breaks for wrapText. The price is followed by
                // a literal "00", so a price of 4 shows as 400.
                this.lines = wrapText("\u60a8\u662f\u5426\u53d1\u9001\u77ed\u4fe1\u786e\u8ba4\u8d2d\u4e70\u5173\u5361" + Game.purchaseLevel + "\uff1f&\u9700\u201c" + this.price + "00\u201d\u70b9\uff08\u7b49\u540c\u4e8e" + this.price + "\u5143\u4eba\u6c11\u5e01\uff09&\u5982\u679c\u60a8\u7684\u70b9\u6570\u8d26\u53f7\u4f59\u989d\u4e0d\u8db3\uff0c\u7cfb\u7edf\u5c06\u81ea\u52a8\u4ece\u8bdd\u8d39\u8d26\u6237\u4e2d\u8865\u8db3\u76f8\u5e94\u91d1\u989d\u3002", this.width);
                break;
            }
            case 1: {
                this.lines = null;
                this.message = "\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u5373\u5c06\u8d2d\u4e70\uff1a&\u6e38\u620f\u540d\u79f0\uff1a&\u661f\u8fb0\u53d8(\u76db\u5927\u6b63\u7248)&\u670d\u52a1\u63d0\u4f9b\u5546\uff1a\u793a\u4f8b\u6570\u7801\u5de5\u4f5c\u5ba4&\u8d44\u8d39\u8bf4\u660e\uff1a" + this.price + "\u5143&&&\u70b9\u51fb\u201c\u786e\u8ba4\u201d\u6309\u94ae\u786e\u8ba4\u8d2d\u4e70\u3002&\u4e2d\u56fd\u79fb\u52a8";
                this.lines = wrapText(this.message, this.width);
                break;
            }
            case 2: {
                this.lines = null;
                this.message = "\u6fc0\u6d3b\u4e2d\uff0c\u8bf7\u7a0d\u5019";
                this.lines = wrapText(this.message, this.width);
                // Enables the one-shot send performed on the next paint of state 2.
                PurchaseCanvas.firstPaint = true;
                break;
            }
            case 3: {
                this.message = "\u6e38\u620f\u6fc0\u6d3b\u6210\u529f\uff0c\u8bf7\u7ee7\u7eed\u5f00\u59cb\u6e38\u620f\uff0c\u672c\u6e38\u620f\u6536\u8d39" + this.price + "\u5143\u3002";
                this.lines = wrapText(this.message, this.width);
                // On success, index purchaseLevel + 12 gets 2, the value isUnlocked compares
                // against, and purchaseLevel + 9 gets 1. Then everything is written to storage.
                Game.setValue(Game.purchaseLevel + 12, 2);
                Game.setValue(Game.purchaseLevel + 9, 1);
                saveState(Game.purchaseLevel);
                break;
            }
            case 4: {
                this.lines = null;
                this.message = "\u53d1\u9001\u5931\u8d25\uff01\u662f\u5426\u91cd\u65b0\u53d1\u9001\uff1f";
                this.lines = wrapText(this.message, this.width);
                // Failure stores 3 at the same index and saves, so the result is kept across
                // restarts.
                Game.setValue(Game.purchaseLevel + 12, 3);
                saveState(Game.purchaseLevel);
                break;
            }
        }
        // Published last, so paint never pairs the new state with the previous state's lines.
        PurchaseCanvas.state = PurchaseCanvas.pendingState;
    }
    
    private void drawButtons(final Graphics graphics) {
        graphics.setColor(16777215);
        final String s = "\u786e\u5b9a";
        final String s2 = "\u9000\u51fa";
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which puts the two labels in the lower
        // corners.
        graphics.drawString(s, 0, this.height, 36);
        if (PurchaseCanvas.state != 3) {
            graphics.drawString(s2, this.width, this.height, 40);
        }
    }
    
    private void drawText(final Graphics graphics, final int n) {
        if (this.lines == null) {
            return;
        }
        graphics.setColor(16777215);
        final int length = this.lines.length;
        final int height = PurchaseCanvas.font.getHeight();
        // With n = 80 the text area is 320 - 160 = 160 pixels tall, so a 16-pixel font fits 10
        // lines.
        this.linesPerPage = (320 - 2 * n) / height;
        // Draws at most one page starting at scrollOffset. Anchor 17 is HCENTER|TOP, which centers
        // each line on x = 120.
        for (int i = 0; i < ((length < this.linesPerPage) ? length : this.linesPerPage); ++i) {
            graphics.drawString(this.lines[i + this.scrollOffset], this.width >> 1, n + i * height, 17);
        }
    }
    
    public final void onPurchaseSuccess() {
        this.setState((byte)3);
    }
    
    public final void onPurchaseFailed() {
        this.setState((byte)4);
    }
    
    /**
     * Builds the payload from application descriptor properties and hands it to an SmsSender2
     * thread, which reports back asynchronously. Any exception while building goes straight to the
     * failure state.
     */
    private void sendSms() {
        try {
            final String appProperty = this.midlet.getAppProperty("code2");
            String s = "106588992";
            String appProperty2 = appProperty;
            // A fixed default address is used when the "code2" property is absent.
            if (appProperty == null) {
                appProperty2 = s;
            }
            final String appProperty3 = this.midlet.getAppProperty("cpId");
            s = this.midlet.getAppProperty("cpServiceId");
            final String appProperty4 = this.midlet.getAppProperty("channelId");
            final String appProperty5 = this.midlet.getAppProperty("key");
            this.smsPayload.setLength(0);
            // Without cpId, a fixed placeholder payload is sent.
            if (appProperty3 == null) {
                this.smsPayload.append("YOUR_DEFAULT_SMS_PAYLOAD");
            }
            else {
                this.smsPayload.append("12");
                this.smsPayload.append(appProperty3);
                this.smsPayload.append(s);
                // The service id with its last character replaced by the purchase level: "ABC1" at
                // level 3 becomes "ABC3". A null cpServiceId throws here and lands in the catch.
                this.smsPayload.append(s.substring(0, s.length() - 1) + Game.purchaseLevel);
                this.smsPayload.append(appProperty4);
                this.smsPayload.append("000000000000");
                this.smsPayload.append("256656");
                this.smsPayload.append("0000000000000000");
                this.smsPayload.append(appProperty5);
            }
            final String string = this.smsPayload.toString();
            final int count = 1;
            new SmsSender2(this, appProperty2, string, 1).start();
        }
        catch (Exception ex) {
            this.onPurchaseFailed();
        }
    }
    
    public static boolean saveState(final int level) {
        Log.print("save...");
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The write order here must match the read order in readRecord.
            saveRecord("http_active", 1, writeRecord("http_active", byteArrayOutputStream, new DataOutputStream(byteArrayOutputStream)));
            byteArrayOutputStream.close();
            Log.print("save successful!");
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.print("save fail!");
            return false;
        }
    }
    
    private static byte[] writeRecord(final String s, final ByteArrayOutputStream byteArrayOutputStream, final DataOutputStream out) throws IOException {
        byte[] array = null;
        if (s.equals("http_active")) {
            for (int i = 0; i < Game.levelStatus.length; ++i) {
                // Each entry is written as one byte, so only values in -128..127 survive the round
                // trip through readRecord.
                out.writeByte(Game.levelStatus[i]);
            }
            GameUtils.writeBytes(Game.extraData, out);
            array = byteArrayOutputStream.toByteArray();
        }
        return array;
    }
    
    /**
     * Overwrites record 1 of the named store, creating the store if needed. Returns false on any
     * exception.
     */
    static boolean saveRecord(final String s, final int recordId, final byte[] array) {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore(s, true);
            if (openRecordStore == null) {
                return false;
            }
            // A new store has no records, so a one-byte placeholder is added first; otherwise
            // setRecord(1, ...) would throw InvalidRecordIDException.
            while (openRecordStore.getNumRecords() <= 0) {
                openRecordStore.addRecord(new byte[] { 0 }, 0, 1);
            }
            openRecordStore.setRecord(1, array, 0, array.length);
            openRecordStore.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns record 1, or null when the store is empty or any error occurs. The store is closed
     * on both normal paths.
     */
    static byte[] loadRecord(final String s, final int n) {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore(s, true);
            if (openRecordStore != null && openRecordStore.getNumRecords() > 0) {
                final byte[] record = openRecordStore.getRecord(1);
                openRecordStore.closeRecordStore();
                return record;
            }
            if (openRecordStore != null) {
                openRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reads in the order writeRecord wrote: one sign-extended byte per level entry, then the extra
     * data. It always returns null; its effect is on Game's static fields.
     */
    private static byte[] readRecord(final String s, final DataInputStream dataInputStream) throws IOException {
        if (s.equals("http_active")) {
            for (int i = 0; i < Game.levelStatus.length; ++i) {
                Game.levelStatus[i] = (short)dataInputStream.readByte();
            }
        }
        Game.extraData = GameUtils.readBytes(dataInputStream);
        return null;
    }
    
    /**
     * Refreshes Game.levelStatus and Game.extraData from storage and leaves them unchanged when no
     * record exists. Errors are only printed, and a short record can leave the table partly
     * updated. The return value is always null.
     */
    public static byte[] loadState() {
        try {
            final byte[] data = loadRecord("http_active", 1);
            if (data == null) {
                return null;
            }
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            readRecord("http_active", dataInputStream);
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reloads storage on every call, then tests whether entry n + 12 is 2, the value a successful
     * purchase of level n stores.
     */
    public static boolean isUnlocked(final int n) {
        loadState();
        return Game.levelStatus[n + 12] == 2;
    }
    
    /**
     * Splits on '\n' or '&' and drops the separator. It also breaks before the character that
     * would make the line reach width pixels: if characters 0..14 measure 230 and adding character
     * 15 reaches 240, the line is 0..14 and the next starts at 15. Consecutive separators give
     * empty lines, and the remainder is always added, so an empty string yields one empty line.
     */
    private static String[] wrapText(final String s, final int width) {
        final Vector vector = new Vector();
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.substring(i, i + 1).equals("\n") || s.substring(i, i + 1).equals("&")) {
                vector.addElement(s.substring(n, i));
                n = i + 1;
            }
            else if (PurchaseCanvas.font.stringWidth(s.substring(n, i + 1)) >= width) {
                vector.addElement(s.substring(n, i));
                n = i;
            }
        }
        vector.addElement(s.substring(n));
        final String[] array = new String[vector.size()];
        for (int j = 0; j < array.length; ++j) {
            array[j] = (String) vector.elementAt(j);
        }
        return array;
    }
    
    static {
        // Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        PurchaseCanvas.font = Font.getFont(0, 0, 8);
        PurchaseCanvas.previousState = 0;
        PurchaseCanvas.state = 0;
        PurchaseCanvas.firstPaint = true;
    }
}
