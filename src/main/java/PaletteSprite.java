import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Palette-swap sprite with an optional frame table.
public final class PaletteSprite {
    private boolean hasFrameTable;    // from the header byte
    private short frameCount;
    private short[] frameSizes;       // (w, h) per frame
    private short[] frameOrigins;     // (sx, sy) per frame
    private byte paletteCount;
    private short paletteSize;        // bytes per palette
    private byte[] paletteData;       // paletteCount * paletteSize bytes
    private byte[] pngBuffer;         // base PNG data
    private Image[] paletteImages;    // one image per palette
    private Image[] frameImages;      // frameCount * paletteCount
    private int currentPalette;
    private Image currentImage;
    private static int[] crcTable;

    // paletteIndex range [0..paletteCount-1], skipped if it is the current one
    private void setPalette(final int paletteIndex) {
        if (paletteIndex == this.currentPalette) {
            return;
        }
        if (paletteIndex < 0 || paletteIndex >= this.paletteCount) {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }
        if (paletteIndex != this.currentPalette) {
            this.currentPalette = paletteIndex;
            this.currentImage = null;

            if (this.paletteImages[this.currentPalette] != null) {
                this.currentImage = this.paletteImages[this.currentPalette];
                // otherwise inject the palette into the PNG and create the image
            } else {
                // The shared PNG buffer is rewritten for each palette, and each image is created
                // right after its palette is written.
                injectPalette(this.pngBuffer, this.paletteData, this.currentPalette, this.paletteSize);
                this.paletteImages[this.currentPalette] = Image.createImage(this.pngBuffer, 0, this.pngBuffer.length);
                this.currentImage = this.paletteImages[this.currentPalette];

                for (int i = 0; i < this.paletteCount; i++) {
                    if (this.paletteImages[i] == null) {
                        return;
                    }
                }

                // all palettes loaded — release raw data
                this.paletteData = null;
                this.pngBuffer = null;
            }
        }
    }

    // Scans PNG chunks for the "PLTE" chunk, overwrites its data with the selected palette and recomputes its CRC.
    private static void injectPalette(final byte[] png, final byte[] palettes, final int index, final int size) {
        int offset = 8; // skip 8-byte PNG signature

        while (true) {
            int length = ((png[offset] & 255) << 24) + ((png[offset + 1] & 255) << 16)
                 + ((png[offset + 2] & 255) << 8) + (png[offset + 3] & 255);
            // chunk type "PLTE": 0x50='P', 0x4c='L', 0x54='T', 0x45='E'
            if (png[offset + 4] != 80 || png[offset + 5] != 76 || png[offset + 6] != 84 || png[offset + 7] != 69) {
                // Not PLTE — skip this chunk
                offset += length + 8 + 4;
                continue;
            }
            // size is only the stride; the number of bytes copied is the chunk length. With index
            // 2 and size 48 the copy starts at byte 96.
            System.arraycopy(palettes, index * size, png, offset + 4 + 4, length);

            // CRC covers the type bytes and the data bytes
            int crcLength = length + 4;
            int crcStart = offset + 4;
            // The register starts all ones and is complemented at the end.
            int crc = -1;
            int crcEnd = crcStart + crcLength;

            // lazy-init CRC table
            if (crcTable == null) {
                crcTable = new int[256];
                for (int n = 0; n < 256; n++) {
                    int value = n;
                    for (int bit = 0; bit < 8; bit++) {
                        // polynomial 0xedb88320
                        if ((value & 1) == 1) {
                            value = -306674912 ^ value >>> 1;
                        } else {
                            value >>>= 1;
                        }
                    }
                    crcTable[n] = value;
                }
            }

            for (int pos = crcStart; pos < crcEnd; pos++) {
                // The byte is sign-extended, but only its low 8 bits survive the & 255.
                crc = crcTable[(crc ^ png[pos]) & 255] ^ crc >>> 8;
            }

            crc = ~crc;

            // write the CRC big-endian after the chunk data
            png[crcEnd] = (byte)((~0xffffff & crc) >> 24);
            png[crcEnd + 1] = (byte)((16711680 & crc) >> 16);
            png[crcEnd + 2] = (byte)((65280 & crc) >> 8);
            png[crcEnd + 3] = (byte)(255 & crc);
            return;
        }
    }

    // Without an own frame table, shares the frame table of src and selects a palette.
    public final void copyFrom(final PaletteSprite src, final int paletteIdx) {
        // A sprite with its own frame table ignores this call, including the palette choice.
        if (!this.hasFrameTable) {
            this.frameSizes = src.frameSizes;
            this.frameOrigins = src.frameOrigins;
            this.setPalette(paletteIdx);
        }
    }

    public final void draw(final Graphics g, final int frame, final int x, final int y, final int flip, final int transform) {
        // Sizes are interleaved per frame: frame 3 uses indices 6 and 7.
        short width = this.frameSizes[frame << 1];
        short height = this.frameSizes[(frame << 1) + 1];

        if (this.currentImage == null) {
            // pre-cut frame image: frameImages[frame + frameCount * currentPalette]
            Game.drawImage(g, this.frameImages[frame + this.frameCount * this.currentPalette], 0, 0, width, height, x, y, 20, transform);
        } else {
            // crop the frame from the current palette's image
            short sourceX = this.frameOrigins[frame << 1];
            short sourceY = this.frameOrigins[(frame << 1) + 1];
            Game.drawImage(g, this.currentImage, sourceX, sourceY, width, height, x, y, 20, transform);
        }
    }

    public final int getFrameWidth(int frame) {
        return this.frameSizes[frame << 1];
    }

    public final int getFrameHeight(int frame) {
        return this.frameSizes[(frame << 1) + 1];
    }

    public static PaletteSprite read(final DataInputStream stream) {
        try {
            PaletteSprite sprite;
            (sprite = new PaletteSprite()).hasFrameTable = stream.readByte() == 0;
            sprite.frameCount = stream.readShort();

            if (sprite.hasFrameTable) {
                sprite.frameSizes = new short[sprite.frameCount << 1];
                for (int i = 0; i < sprite.frameCount; i++) {
                    sprite.frameSizes[i << 1] = stream.readShort();
                    sprite.frameSizes[(i << 1) + 1] = stream.readShort();
                }
                sprite.frameOrigins = new short[sprite.frameCount << 1];
                for (int i = 0; i < sprite.frameCount; i++) {
                    sprite.frameOrigins[i << 1] = stream.readShort();
                    sprite.frameOrigins[(i << 1) + 1] = stream.readShort();
                }
            }

            sprite.paletteCount = stream.readByte();
            sprite.paletteImages = new Image[sprite.paletteCount];
            sprite.paletteSize = stream.readShort();

            // paletteSize > 0 → indexed-palette path
            if (sprite.paletteSize > 0) {
                // Palettes are stored back to back, paletteSize bytes each.
                sprite.paletteData = new byte[sprite.paletteCount * sprite.paletteSize];
                stream.readFully(sprite.paletteData);
                sprite.pngBuffer = new byte[stream.readInt()];
                stream.readFully(sprite.pngBuffer);
                sprite.frameImages = new Image[sprite.frameCount * sprite.paletteCount];
                // currentPalette starts at 0, so without the -1 setPalette(0) would return before
                // building anything.
                sprite.currentPalette = -1;
                sprite.setPalette(0);
            } else {
                // single static image
                byte[] bytes = new byte[stream.readInt()];
                stream.readFully(bytes);
                sprite.currentImage = Image.createImage(bytes, 0, bytes.length);
            }

            return sprite;
        } catch (Throwable e) {
            // Checked read errors leave this method undeclared. The throw only satisfies the
            // compiler, because sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    // null out all fields
    public final void release() {
        this.frameSizes = null;
        this.frameOrigins = null;
        this.paletteData = null;
        this.pngBuffer = null;
        this.paletteImages = null;
        this.frameImages = null;
        this.paletteData = null;
        this.pngBuffer = null;
        this.currentImage = null;
        this.frameImages = null;
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
