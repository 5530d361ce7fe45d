import javax.microedition.lcdui.Graphics;

// TileMap — the map's tiles (16 x 16 px) with their flags (2 solid, 4 gate) and their colours.
public final class TileMap {

    private static final int TILE = 16;

    private final short[][] tiles;
    private final short[] flags;
    private final int[] colors;

    // reads map_tile ([row][col][0] tile type), map_flag and map_color ([type][0][0]) of the archive "map"
    public TileMap(DataArchive archive) {
        short[][][] cells = (short[][][]) archive.findEntry("map_tile").getData();
        short[][][] typeFlags = (short[][][]) archive.findEntry("map_flag").getData();
        int[][][] typeColors = (int[][][]) archive.findEntry("map_color").getData();
        tiles = new short[cells.length][cells[0].length];
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[row].length; col++) {
                tiles[row][col] = cells[row][col][0];
            }
        }
        flags = new short[typeFlags.length];
        colors = new int[typeColors.length];
        for (int type = 0; type < flags.length; type++) {
            flags[type] = typeFlags[type][0][0];
            colors[type] = typeColors[type][0][0];
        }
    }

    public int getPixelWidth() {
        return tiles[0].length * TILE;
    }

    public int getPixelHeight() {
        return tiles.length * TILE;
    }

    // flags of the tile under the pixel; outside the map is solid
    public int getFlags(int x, int y) {
        if (x < 0 || y < 0 || x >= getPixelWidth() || y >= getPixelHeight()) {
            return 2;
        }
        return flags[tiles[y / TILE][x / TILE]];
    }

    // every gate tile becomes the open gate, the tile type that follows it
    public void openGates() {
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[row].length; col++) {
                if ((flags[tiles[row][col]] & 4) != 0) {
                    tiles[row][col]++;
                }
            }
        }
    }

    // the tiles that the screen shows
    public void draw(Graphics g, int camX, int camY) {
        int firstCol = Math.max(0, camX / TILE);
        int lastCol = Math.min(tiles[0].length - 1, (camX + 239) / TILE);
        int firstRow = Math.max(0, camY / TILE);
        int lastRow = Math.min(tiles.length - 1, (camY + 319) / TILE);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                g.setColor(colors[tiles[row][col]]);
                g.fillRect(col * TILE - camX, row * TILE - camY, TILE, TILE);
            }
        }
    }
}
