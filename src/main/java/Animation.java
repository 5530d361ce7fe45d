/*
 * Loads a packed binary animation description from a stream and draws its frames through a shared
 * static array of PaletteSprite objects, which setSprites must fill before any drawing. Each
 * sequence indexes pairs of shorts in keyData; the first short of a pair selects a frame and its
 * duration. Each frame is a run of packed int entries, and each entry places one sprite part with
 * an offset and a transform. drawPosed chooses which sprite stands in for each part and then calls
 * drawFrame, advance steps a playback state owned by the caller, and release drops the frame and
 * sequence tables once drawing is over.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Animation {
	private short[] activeParts;
	private short[] defaultParts;
	private static PaletteSprite[] sprites;
	private short partCount;
	private short[] basePartIds;
	private short[][] partAlts;
	private short[][] partVariants;
	private short dataCount;
	private int[] frameData;
	private short frameCount;
	private byte[] frameBytes;
	private byte[] frameSizes;
	private short[] frameOffsets;
	private short entryCount;
	private int[] entries;
	private short seqCount;
	private byte[] seqFlags;
	private byte[] seqLengths;
	private short[] seqOffsets;
	private short keyCount;
	private short[] keyData;
	private short xCount;
	private short yCount;
	private short[] xData;
	private short[] yData;
	private short zCount;
	private byte[] extraBytes;
	
	public static void setSprites(PaletteSprite[] spriteArray) {
		sprites = spriteArray;
	}
	
	/**
	 * Each selector short packs a variant in its high byte and an alt value in its low byte; a
	 * null array falls back to defaultParts, which load fills with zeros. For example 0x0203 picks
	 * partVariants[p][1] with alt 3, while 0 keeps the base part id.
	 */
	public final void drawPosed(Graphics graphics, int seq, int frameIndex, int x, int y, boolean mirror, short[] parts) {
		short[] sel = parts == null ? defaultParts : parts;
		for(int p = 0; p < partCount; p++) {
			int variant = sel[p] >> 8 & 0xff;
			int alt = sel[p] & 0xff;
			activeParts[p] = variant == 0 ? basePartIds[p] : partVariants[p][variant - 1];
			sprites[activeParts[p]].copyFrom(sprites[basePartIds[p]], alt);
		}
		drawFrame(graphics, seq, frameIndex, x, y, mirror);
	}
	
	public final void drawFrame(Graphics graphics, int seq, int frameIndex, int x, int y, boolean mirror) {
		// The low 10 bits of a key's first short give the frame to draw; frameIndex counts keys
		// within the sequence, two shorts per key starting at seqOffsets[seq].
		int key = keyData[seqOffsets[seq] + (frameIndex << 1)] & 0x3ff;
		for(int idx = 0; idx < frameSizes[key]; idx++) {
			int entryIdx = frameOffsets[key] + idx;
			// Each entry packs dy in bits 0-8, dx in bits 9-17, a frameData index in bits 18-27
			// and a transform in bits 28-30.
			int partId = entries[entryIdx] >> 18 & 0x3ff;
			int dx = entries[entryIdx] >> 9 & 0x1ff;
			int dy = entries[entryIdx] & 0x1ff;
			int flip = entries[entryIdx] >> 28 & 7;
			// sign-extend the 9-bit offsets
			if((dx & 0x100) != 0) dx |= 0xfffffe00;
			if((dy & 0x100) != 0) dy |= 0xfffffe00;
			// frameData packs a base sprite id in the high 16 bits and the frame within that
			// sprite in the low 16 bits.
			int baseId = this.frameData[partId] >> 16 & 0xffff;
			int variant = this.frameData[partId] & 0xffff;
			int id = baseId;
			Animation anim = this;
			int p;
			// The base id must be one of basePartIds; otherwise p ends at partCount and the next
			// line throws ArrayIndexOutOfBoundsException.
			for(p = 0; p < anim.partCount && anim.basePartIds[p] != id; p++);
			PaletteSprite sprite = sprites[anim.activeParts[p]];
			// Mirroring reflects the offset about x so the part's far edge lands where its near
			// edge was: dx 10 with width 16 becomes -26. Transforms 6 and 7 use the frame height
			// instead of the width.
			if(mirror) {
				// swap the transform for its horizontally mirrored counterpart
				if((flip = flip == 0 ? 4 : flip == 4 ? 0 : flip == 2 ? 5 : flip == 5 ? 2 : flip == 1 ? 6 : flip == 3 ? 7 : flip) != 6 && flip != 7) dx = -dx - sprite.getFrameWidth(variant);
				else dx = -dx - sprite.getFrameHeight(variant);
			}
			// 20 is Graphics.TOP | Graphics.LEFT, so x + dx, y + dy is the part's top-left corner.
			sprite.draw(graphics, variant, x + dx, y + dy, 20, flip);
		}
	}
	
	/**
	 * The second short of each key packs four nibbles, read by this getter and the next three:
	 * priority in bits 0-3, layer in bits 4-7, group in bits 8-11 and mode in bits 12-15. A value
	 * of 0x4321 gives 1, 2, 3 and 4.
	 */
	public final int getPriority(int seq, int part) {
		short value;
		return (value = keyData[this.seqOffsets[seq] + ((part << 1) + 1)]) & 0xf;
	}
	
	public final int getLayer(int seq, int part) {
		short value;
		return ((value = keyData[this.seqOffsets[seq] + ((part << 1) + 1)]) & 0xf0) >> 4;
	}
	
	public final int getGroup(int seq, int part) {
		short value;
		return ((value = keyData[this.seqOffsets[seq] + ((part << 1) + 1)]) & 0xf00) >> 8;
	}
	
	public final int getMode(int seq, int part) {
		short value;
		return ((value = keyData[this.seqOffsets[seq] + ((part << 1) + 1)]) & 0xf000) >> 12;
	}
	
	public final int getSeqLength(int seq) {
		return seqLengths[seq];
	}
	
	/**
	 * state[0] is the key within the sequence and state[1] the ticks spent on it. Once the tick
	 * count reaches the duration in bits 10-14 of the key's first short, playback moves to the
	 * next key and wraps to key 0 after seqLengths[seq] keys. With duration 3 a key holds for
	 * three calls; a duration of 0 or 1 advances on every call.
	 */
	public final void advance(short seq, short[] state) {
		state[1]++;
		if(state[1] < (keyData[seqOffsets[seq] + (state[0] << 1)] >> 10 & 0x1f)) return;
		state[1] = 0;
		state[0]++;
		if(state[0] < seqLengths[seq]) return;
		state[0] = 0;
	}
	
	/**
	 * Fields are read in a fixed order that the stream must match. Both offset tables hold one
	 * more entry than their count, keyData holds two shorts per key, xData and yData hold four
	 * shorts per item, and extraBytes holds five bytes per item.
	 */
	public static Animation load(DataInputStream stream) throws IOException {
		Animation anim;
		(anim = new Animation()).partCount = stream.readShort();
		anim.basePartIds = new short[anim.partCount];
		anim.activeParts = new short[anim.partCount];
		anim.partAlts = new short[anim.partCount][];
		anim.partVariants = new short[anim.partCount][];
		for(int idx = 0; idx < anim.partCount; idx++) {
			anim.basePartIds[idx] = stream.readShort();
			anim.activeParts[idx] = anim.basePartIds[idx];
		}
		for(int idx = 0; idx < anim.partCount; idx++) {
			short count = stream.readShort();
			anim.partAlts[idx] = new short[count];
			for(int sub = 0; sub < count; sub++) anim.partAlts[idx][sub] = stream.readShort();
		}
		for(int idx = 0; idx < anim.partCount; idx++) {
			byte count = stream.readByte();
			anim.partVariants[idx] = new short[count];
			for(int sub = 0; sub < count; sub++) anim.partVariants[idx][sub] = stream.readShort();
		}
		anim.dataCount = stream.readShort();
		anim.frameData = new int[anim.dataCount];
		for(int idx = 0; idx < anim.dataCount; idx++) anim.frameData[idx] = stream.readInt();
		anim.frameCount = stream.readShort();
		anim.frameBytes = new byte[anim.frameCount << 1];
		stream.readFully(anim.frameBytes);
		anim.frameSizes = new byte[anim.frameCount];
		stream.readFully(anim.frameSizes);
		anim.frameOffsets = new short[anim.frameCount + 1];
		for(int idx = 0; idx < anim.frameOffsets.length; idx++) anim.frameOffsets[idx] = stream.readShort();
		anim.entryCount = stream.readShort();
		anim.entries = new int[anim.entryCount];
		for(int idx = 0; idx < anim.entryCount; idx++) anim.entries[idx] = stream.readInt();
		anim.seqCount = stream.readShort();
		anim.seqFlags = new byte[anim.seqCount];
		stream.readFully(anim.seqFlags);
		anim.seqLengths = new byte[anim.seqCount];
		stream.readFully(anim.seqLengths);
		anim.seqOffsets = new short[anim.seqCount + 1];
		for(int idx = 0; idx < anim.seqOffsets.length; idx++) anim.seqOffsets[idx] = stream.readShort();
		anim.keyCount = stream.readShort();
		anim.keyData = new short[anim.keyCount << 1];
		for(int idx = 0; idx < anim.keyData.length; idx++) anim.keyData[idx] = stream.readShort();
		anim.xCount = stream.readShort();
		anim.yCount = stream.readShort();
		anim.xData = new short[anim.xCount << 2];
		anim.yData = new short[anim.yCount << 2];
		for(int idx = 0; idx < anim.xData.length; idx++) anim.xData[idx] = stream.readShort();
		for(int idx = 0; idx < anim.yData.length; idx++) anim.yData[idx] = stream.readShort();
		anim.zCount = stream.readShort();
		anim.extraBytes = new byte[anim.zCount * 5];
		stream.readFully(anim.extraBytes);
		Animation anim1 = anim;
		// defaultParts is always null on a fresh object, so every part defaults to selector 0,
		// meaning its base id with alt 0.
		if(anim.defaultParts == null) anim1.defaultParts = new short[anim1.partCount];
		short[] copy = new short[anim1.partCount];
		System.arraycopy(anim1.defaultParts, 0, copy, 0, anim1.partCount);
		return anim;
	}
	
	/**
	 * Sets one bit per sprite id in use, base or variant, in a bitset of 64-bit words. Id 70 sets
	 * bit 6 of used[1], so used must hold at least maxId / 64 + 1 words.
	 */
	public final void markUsed(long[] used) {
		for(int idx = 0; idx < basePartIds.length; idx++) {
			used[basePartIds[idx] / 64] |= 1L << basePartIds[idx] % 64;
			for(int sub = 0; sub < partVariants[idx].length; sub++) used[partVariants[idx][sub] / 64] |= 1L << partVariants[idx][sub] % 64;
		}
	}
	
	/**
	 * The part tables and both offset tables are kept, so markUsed still works afterward.
	 * drawFrame, advance, getSeqLength and the key getters read nulled arrays and throw
	 * NullPointerException after this call.
	 */
	public final void release() {
		frameData = null;
		frameBytes = null;
		frameSizes = null;
		entries = null;
		seqFlags = null;
		seqLengths = null;
		keyData = null;
		xData = null;
		yData = null;
		extraBytes = null;
	}
}
