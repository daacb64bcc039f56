/*
 * Draws and queries a staggered diamond tile map whose cells repeat by wrapping. Rows are 8 pixels
 * apart, and each 32x16 tile in an odd row is shifted 16 pixels left. initView sizes the static
 * off-screen buffer, and loadMap (which ends by reading the patrol node graph) and setBounds must
 * run before render or probe. render keeps that buffer as a ring of tiles that updateViewport
 * refreshes through drawTile, then copies it to the screen in up to four pieces. probe, traceLine
 * and collectItem answer collision and item questions in the same pixel space, shifted by offsetX,
 * and every instance shares the static view and buffer fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {

    /**
     * One byte per map cell, row-major with mapWidth cells per row, read unsigned: 0 is empty,
     * 1..tileIndexTable.length are plain tiles, and higher values index tileSetA and then
     * tileSetB.
     */
    private byte[] tiles;
    private int mapWidth;
    private int mapHeight;
    /**
     * For each plain tile, the 1-based collision mask id that probe tests; 0 never hits and 1 hits
     * without a bit test.
     */
    private byte[] tileFlags;
    /**
     * For each plain tile, the bits probe ORs into its result; traceLine treats bits 1 and 2 as
     * blocking and bit 4 as special.
     */
    private byte[] tileParams;
    /**
     * Item rows kept in ascending row order, which collectItem and clearItem rely on to stop
     * early: element 0 is the map row, then (column, value) pairs; 0x7FFF marks a used item.
     */
    private short[][] entries;
    /**
     * Index range in entries covering the rows inside the current view; updateViewport maintains
     * it and collectItem searches only this range.
     */
    private int firstRow;
    private int lastRow;
    /**
     * Pixel point where the last traceLine with at least one step stopped.
     */
    public int hitX;
    public int hitY;
    /**
     * Horizontal pixel shift added to caller x before any map lookup, and removed again by clampX.
     */
    public int offsetX;
    /**
     * Off-screen ring buffer of viewTilesW by viewTilesH cells, each 32x8 pixels, holding layer 0.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * For each plain tile, its 1-based cell number in the atlas image GMIDlet.images[4].
     */
    private short[] tileIndexTable;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Map tile at the top-left of the view. It starts far out of range, so the first
     * updateViewport sees a large jump and redraws everything.
     */
    public int camTileX;
    public int camTileY;
    /**
     * Ring-buffer cell that currently holds the camera tile.
     */
    private int subOffsetX;
    private int subOffsetY;
    /**
     * View size in tiles, always even after initView, and possibly shrunk later by setBounds.
     */
    public static int viewTilesW;
    public static int viewTilesH;
    /**
     * Camera limits in tiles set by setBounds; maxTileX and maxTileY are the last camera positions
     * that keep the whole view inside the bounds.
     */
    private int minTileX;
    private int minTileY;
    private int maxTileX;
    private int maxTileY;
    /**
     * Packed one-bit masks of 32x16 pixels, 64 bytes each, with the most significant bit leftmost.
     */
    private static byte[] collisionMask;
    /**
     * Animated compound tiles: byte 0 is the base tile used on layer 0 and for collision, and
     * bytes 1 onward are frames cycled by animFrame on layer 3.
     */
    private byte[][] tileSetA;
    /**
     * Stacked compound tiles: byte 0 is the base tile, and bytes 1 onward are tiles drawn on
     * overlay layers one above another, 16 pixels apart.
     */
    private byte[][] tileSetB;
    /**
     * Pixel limits for clampX and clampY, derived by setBounds.
     */
    public int minPixelX;
    public int minPixelY;
    public int maxPixelX;
    public int maxPixelY;
    /**
     * Incremented every fourth frame by render; each tile picks its frame modulo its own frame
     * count.
     */
    public int animFrame;
    /**
     * Largest tileSetB data length plus one, computed while loading.
     */
    public int animSteps;
    /**
     * Atlas tiles per row: the width from GMIDlet.getWidth(4) divided by 32.
     */
    public int tilesPerRow;
    public short[] nodePos;
    /**
     * For each node, the link pickMove chose last time; it starts at 0 for every node.
     */
    public byte[] nodeLastMove;
    public byte[][] nodeLinks;
    /**
     * For each node, the weight of the random roll in pickMove; 100 minus it weights the chase
     * bonus.
     */
    public byte[] nodeRandomness;

    public TileMap() {
        this.camTileX = -1073741824;
        this.tilesPerRow = GMIDlet.getWidth(4) >> 5;
    }

    /**
     * Sizes the view to cover the screen plus a margin, rounding each count up to even, and
     * allocates the buffer to match. For example, 240x320 gives 256/32+2 = 10 columns and 324/8+2
     * = 42 rows, so a 320x336 buffer.
     */
    public static final void initView(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        viewTilesW = (width + 16) / 32 + 2;
        if ((viewTilesW & 1) == 1) {
            viewTilesW++;
        }
        viewTilesH = (height + 4) / 8 + 2;
        if ((viewTilesH & 1) == 1) {
            viewTilesH++;
        }
        bufferImage = Image.createImage(viewTilesW << 5, viewTilesH << 3);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Maps value into 0..size-1 for a positive size, so -3 in 10 gives 7 and 25 gives 5; this is
     * how the map repeats in both directions.
     */
    public static final int wrapIndex(int value, int size) {
        while (value < 0) {
            value += size;
        }
        if (value >= size) {
            value %= size;
        }
        return value;
    }

    public static final void loadCollisionMask(DataInputStream s) throws IOException {
        // The first short is the mask width in bits, turned into bytes per row, and the second is
        // the total row count; Java evaluates the two reads left to right.
        collisionMask = new byte[(s.readShort() >> 3) * s.readShort()];
        s.readFully(collisionMask);
    }

    /**
     * Moves the camera to follow a pixel point and brings the ring buffer up to date, returning
     * false when the camera tile did not change.
     */
    private final boolean updateViewport(int pixelX, int pixelY) {
        int oldCamX = camTileX;
        int oldCamY = camTileY;
        // The camera row is one row above the row under pixelY, clamped to the bounds.
        camTileY = (pixelY >> 3) - 1;
        if (camTileY < minTileY) {
            camTileY = minTileY;
        }
        if (camTileY > maxTileY) {
            camTileY = maxTileY;
        }
        // Equal to floor((pixelX - 16) / 32); for pixelX 100 that is 168 >> 6 = 2.
        camTileX = (pixelX << 1) - 32 >> 6;
        if (camTileX < minTileX) {
            camTileX = minTileX;
        }
        if (camTileX > maxTileX) {
            camTileX = maxTileX;
        }
        int dx = camTileX - oldCamX;
        int dy = camTileY - oldCamY;
        if (dx == 0 && dy == 0) {
            return false;
        }
        int endX = camTileX + viewTilesW;
        int endY = camTileY + viewTilesH;
        if (Math.abs(dx) < 2 && Math.abs(dy) < 2) {
            // small scroll: shift the ring buffer and redraw only the exposed edge
            this.subOffsetX = wrapIndex(this.subOffsetX + dx, viewTilesW);
            this.subOffsetY = wrapIndex(this.subOffsetY + dy, viewTilesH);
            if (dy != 0) {
                // The column that the dx step below redraws is left out here, so a diagonal move
                // paints the corner only once.
                int startX = camTileX + ((dx < 0) ? 1 : 0);
                int stopX = endX + ((dx > 0) ? -1 : 0);
                if (dy > 0) {
                    // The row window moves by at most one entry per step, matching a one-row
                    // scroll.
                    if (firstRow + 1 < entries.length && entries[firstRow][0] < camTileY) {
                        firstRow++;
                    }
                    if (lastRow + 1 < entries.length && entries[lastRow + 1][0] < endY) {
                        lastRow++;
                    }
                    // Moving down exposes the bottom row, which after the shift of subOffsetY
                    // lands in the ring slot the old top row vacated.
                    for (int col = startX; col < stopX; col++) {
                        drawTile(0, col, endY - 1);
                    }
                } else {
                    if (firstRow - 1 >= 0 && entries[firstRow - 1][0] >= camTileY) {
                        firstRow--;
                    }
                    if (lastRow - 1 >= 0 && entries[lastRow][0] >= endY) {
                        lastRow--;
                    }
                    for (int col = startX; col < stopX; col++) {
                        drawTile(0, col, camTileY);
                    }
                }
            }
            if (dx > 0) {
                for (int row = camTileY; row < endY; row++) {
                    drawTile(0, endX - 1, row);
                }
            } else if (dx < 0) {
                for (int row = camTileY; row < endY; row++) {
                    drawTile(0, camTileX, row);
                }
            }
        } else {
            // A jump of two or more tiles resets the ring origin, redraws every cell, and rescans
            // entries for the row window.
            this.subOffsetX = 0;
            this.subOffsetY = 0;
            for (int row = camTileY; row < endY; row++) {
                for (int col = camTileX; col < endX; col++) {
                    drawTile(0, col, row);
                }
            }
            firstRow = 0;
            while (firstRow < entries.length && entries[firstRow][0] < camTileY) {
                firstRow++;
            }
            lastRow = entries.length - 1;
            while (lastRow >= firstRow && entries[lastRow][0] >= endY) {
                lastRow--;
            }
        }
        return true;
    }

    /**
     * Layer 2 scrolls and copies the background, then falls through to layer 3; layer 3 and higher
     * draw overlay tiles straight onto the screen.
     */
    public final void render(int layer, int px, int py) {
        px += offsetX;
        if (layer == 2) {
            updateViewport(px, py);
            int offX = px - (camTileX << 5);
            int offY = py - (camTileY << 3);
            // The ring is cut at its origin. w1 by h1 is the part from the origin to the buffer's
            // right and bottom edges, capped to the screen, and restW and restH come from the
            // buffer's start. Example: 10 columns, subOffsetX 7, offX 5 and a 240-pixel screen
            // give w1 = min(240, 96 - 5) = 91 and restW 149. Anchor 20 is TOP|LEFT.
            int w1 = Math.min(screenWidth, (viewTilesW - subOffsetX << 5) - offX);
            int h1 = Math.min(screenHeight, (viewTilesH - subOffsetY << 3) - offY);
            int restW = screenWidth - w1;
            int restH = screenHeight - h1;
            GMIDlet.graphics.setColor(0xFFFFFF);
            if (w1 > 0 && h1 > 0) {
                GMIDlet.graphics.drawRegion(bufferImage, offX + (subOffsetX << 5), offY + (subOffsetY << 3), w1, h1, Sprite.TRANS_NONE, 0, 0, 20);
            }
            if (restW > 0 && h1 > 0) {
                GMIDlet.graphics.drawRegion(bufferImage, 0, offY + (subOffsetY << 3), restW, h1, Sprite.TRANS_NONE, w1, 0, 20);
            }
            if (w1 > 0 && restH > 0) {
                GMIDlet.graphics.drawRegion(bufferImage, offX + (subOffsetX << 5), 0, w1, restH, Sprite.TRANS_NONE, 0, h1, 20);
            }
            if (restW > 0 && restH > 0) {
                GMIDlet.graphics.drawRegion(bufferImage, 0, 0, restW, restH, Sprite.TRANS_NONE, w1, h1, 20);
            }
            // Animation advances every fourth frame.
            if ((GameEngine.frameCount & 3) == 0) {
                animFrame++;
            }
            layer = 3;
        }
        if (layer >= 3) {
            // draw overlay layers straight to the screen instead of the buffer
            Graphics savedGraphics = bufferGraphics;
            int savedSubX = subOffsetX;
            int savedSubY = subOffsetY;
            // With drawTile pointed at the screen and a zero ring origin, its cell positions
            // become plain view positions, and the translate applies the scroll. The saved values
            // must be restored, or the next layer-0 redraw would go to the screen.
            bufferGraphics = GMIDlet.graphics;
            subOffsetX = 0;
            subOffsetY = 0;
            int offX = px - (camTileX << 5);
            int offY = py - (camTileY << 3);
            int endX = camTileX + viewTilesW;
            int endY = camTileY + viewTilesH;
            GMIDlet.graphics.translate(-offX, -offY);
            if (layer == 3) {
                for (int row = camTileY; row < endY; row++) {
                    for (int col = camTileX; col < endX; col++) {
                        drawTile(layer, col, row);
                    }
                }
            } else {
                // Layers 4 and above each draw only view row layer - 4.
                for (int col = camTileX; col < endX; col++) {
                    drawTile(layer, col, camTileY + layer - 4);
                }
            }
            GMIDlet.graphics.translate(offX, offY);
            bufferGraphics = savedGraphics;
            subOffsetX = savedSubX;
            subOffsetY = savedSubY;
        }
    }

    /**
     * Draws map cell (tx, ty) for one layer at its ring position: layer 0 draws base tiles, layer
     * 3 draws tileSetA frames, and other layers draw tileSetB stacks.
     */
    private final void drawTile(int layer, int tx, int ty) {
        int tile = toUnsigned(tiles[wrapIndex(tx, mapWidth) + wrapIndex(ty, mapHeight) * mapWidth]);
        if (tile == 0) {
            return;
        }
        int col = wrapIndex(tx - camTileX + subOffsetX, viewTilesW);
        int row = (ty - camTileY) + subOffsetY;
        if (layer < 4) {
            row = wrapIndex(row, viewTilesH);
        }
        // Odd rows sit 16 pixels to the left; rows are 8 pixels apart, so each 16-pixel-high tile
        // overlaps half of the next row.
        int px = (col << 5) - ((ty & 1) << 4);
        int py = row << 3;
        int lastVisRow = camTileY + viewTilesH;
        if (tile > tileIndexTable.length) {
            byte[] data = getTileData(tile);
            boolean inSetB = tile > tileIndexTable.length + tileSetA.length;
            switch (layer) {
                case 0:
                    tile = toUnsigned(data[0]);
                    break;
                case 3:
                    if (inSetB) {
                        return;
                    }
                    // Example: data of length 4 has 3 frames, so animFrame 7 picks data[1 + 7 % 3]
                    // = data[2].
                    tile = toUnsigned(data[1 + (animFrame % (data.length - 1))]);
                    if (tile == 0) {
                        return;
                    }
                    bufferGraphics.drawRegion(GMIDlet.images[4], tileScreenX(tile), tileScreenY(tile), 32, 16, Sprite.TRANS_NONE, px, py, 20);
                    return;
                default:
                    if (!inSetB) {
                        return;
                    }
                    // stacked tiles are drawn upwards, 16 pixels per level
                    for (int i = 1;; i++) {
                        if (i >= data.length) {
                            return;
                        }
                        if (ty - i <= lastVisRow) {
                            int frameTile = toUnsigned(data[i]);
                            byte[] frameData = null;
                            if (frameTile > tileIndexTable.length) {
                                frameData = getTileData(frameTile);
                            }
                            if (frameData != null && frameTile <= tileIndexTable.length + tileSetA.length) {
                                frameTile = toUnsigned(frameData[1 + (animFrame % (frameData.length - 1))]);
                            }
                            if (frameTile == 0) {
                                return;
                            }
                            bufferGraphics.drawRegion(GMIDlet.images[4], tileScreenX(frameTile), tileScreenY(frameTile), 32, 16, Sprite.TRANS_NONE, px, py, 20);
                        }
                        py -= 16;
                    }
            }
        }
        if (layer != 0) {
            return;
        }
        if (tile == 0) {
            return;
        }
        int tileX = tileScreenX(tile);
        int tileY = tileScreenY(tile);
        bufferGraphics.drawRegion(GMIDlet.images[4], tileX, tileY, 32, 16, Sprite.TRANS_NONE, px, py, 20);
        boolean wrapFlag = false;
        // A cell in ring column 0 on an odd row starts at x = -16. Its left half is repeated at
        // the buffer's right edge, where that column wraps around to.
        if (col == 0 && (ty & 1) == 1) {
            wrapFlag = true;
            bufferGraphics.drawRegion(GMIDlet.images[4], tileX, tileY, 16, 16, Sprite.TRANS_NONE, (viewTilesW << 5) - 16, py, 20);
        }
        // The last ring row spills 8 pixels below the buffer, so the tile's lower half is copied
        // to the top of the buffer, and wrapped horizontally too when needed.
        if (row == viewTilesH - 1) {
            bufferGraphics.drawRegion(GMIDlet.images[4], tileX, tileY + 8, 32, 8, Sprite.TRANS_NONE, px, 0, 20);
            if (wrapFlag) {
                bufferGraphics.drawRegion(GMIDlet.images[4], tileX, tileY + 8, 16, 8, Sprite.TRANS_NONE, (viewTilesW << 5) - 16, 0, 20);
            }
        }
    }

    /**
     * Atlas position from the 1-based cell number: with 8 tiles per row, cell 11 is column 2, row
     * 1, so x 64 and y 16.
     */
    private final int tileScreenX(int i) {
        return ((tileIndexTable[i - 1] - 1) % tilesPerRow) << 5;
    }

    private final int tileScreenY(int i) {
        return ((tileIndexTable[i - 1] - 1) / tilesPerRow) << 4;
    }

    /**
     * Returns the OR of tileParams for the tile whose mask covers pixel (x, y), or 0 when no
     * tile's mask covers it.
     */
    public final int probe(int x, int y) {
        int result = 0;
        int row = y >> 3;
        // Adds 16 on odd rows to undo their left shift: (x + offsetX + 16*(row & 1)) / 32.
        int col = (x + offsetX << 1) + ((row & 1) << 5) >> 6;
        if (!inBounds(col, row)) {
            return 0;
        }
        int tx = wrapIndex(col, mapWidth);
        int ty = wrapIndex(row, mapHeight);
        int localX = x - ((tx << 5) - ((ty & 1) << 4)) - offsetX;
        int localY = y - (ty << 3);
        // outside the diamond: step to the neighbouring staggered tile
        if (!testMask(1, localX, localY)) {
            // For a point in the left half, the neighbour on an odd row is one column left and on
            // an even row is the same column; the right half mirrors this. localY moves into the
            // neighbour's other half.
            if (localX < 16) {
                localX += 16;
                if ((ty & 1) == 1) {
                    tx--;
                }
                if (localY < 8) {
                    localY += 8;
                    ty--;
                } else {
                    localY -= 8;
                    ty++;
                }
            } else {
                localX -= 16;
                if ((ty & 1) == 0) {
                    tx++;
                }
                if (localY < 8) {
                    localY += 8;
                    ty--;
                } else {
                    localY -= 8;
                    ty++;
                }
            }
        }
        if (inBounds(tx, ty)) {
            int tile = toUnsigned(tiles[tx + ty * mapWidth]);
            // A compound tile collides as its base tile.
            if (tile > tileIndexTable.length) {
                tile = toUnsigned(getTileData(tile)[0]);
            }
            if (tile > 0) {
                byte mask = tileFlags[tile - 1];
                if (mask == 1) {
                    result |= tileParams[tile - 1];
                } else if (testMask(mask, localX, localY)) {
                    result |= tileParams[tile - 1];
                }
            }
        }
        return result;
    }

    /**
     * Example: i = 2, x = 10, y = 3 give idx 64 + 12 + 1 = 77 and bit 0x20.
     */
    private final boolean testMask(int i, int x, int y) {
        if (i == 0) {
            return false;
        }
        // each mask is 32x16 bits, 4 bytes per row
        int idx = ((i - 1) * 64 + y * 4) + x / 8;
        int bit = 1 << (7 - (x % 8));
        if ((collisionMask[idx] & bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Finds the item at the cell under (x, y) among the visible rows. With collect true it fires
     * only negative values, running script -1 - value (so -1 runs script 0); with collect false it
     * fires only values of 0 or more, running that script. A fired item is marked 0x7FFF so it
     * cannot fire again, and its value is returned; every other case returns -1.
     */
    public final int collectItem(int x, int y, boolean collect) {
        if (entries.length == 0) {
            return -1;
        }
        int row = y >> 3;
        int col = (x + offsetX << 1) + ((row & 1) << 5) >> 6;
        if (!inBounds(col, row)) {
            return -1;
        }
        for (int index = firstRow; index <= lastRow; index++) {
            short entryRow = entries[index][0];
            if (entryRow == row) {
                short[] entry = entries[index];
                for (int j = 1; j < entry.length; j += 2) {
                    if (entry[j] == col && entry[j + 1] != 0x7FFF) {
                        short value = entry[j + 1];
                        if (value < 0 && collect) {
                            GameEngine.runScript(-1 - value, new short[]{(short) col, (short) row});
                            entry[j + 1] = 0x7FFF;
                            return value;
                        }
                        if (value >= 0 && !collect) {
                            GameEngine.runScript(value, new short[]{(short) col, (short) row});
                            entry[j + 1] = 0x7FFF;
                            return value;
                        }
                    }
                }
                return -1;
            } else if (entryRow > row) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Marks the item at tile (col, row) used whatever its sign, scanning from the first row, so it
     * also works outside the view.
     */
    public final void clearItem(int col, int row) {
        for (int index = 0; index < entries.length; index++) {
            short entryRow = entries[index][0];
            if (entryRow == row) {
                short[] entry = entries[index];
                for (int j = 1; j < entry.length; j += 2) {
                    if (entry[j] == col) {
                        entry[j + 1] = 0x7FFF;
                        return;
                    }
                }
                return;
            } else if (entryRow > row) {
                return;
            }
        }
    }

    /**
     * Stream layout: width, height and cell bytes; a plain-tile count, then per tile its atlas
     * cell, mask id and params; tileSetA and tileSetB, each a count then length-prefixed byte
     * arrays; item rows as a count, then per row its number, pair count and (column, value) pairs;
     * then the node graph. Tile numbers follow this order: plain tiles from 1, then set A, then
     * set B.
     */
    public final void loadMap(DataInputStream stream) throws Exception {
        this.mapWidth = stream.readShort();
        this.mapHeight = stream.readShort();
        this.tiles = new byte[this.mapWidth * this.mapHeight];
        stream.readFully(this.tiles);
        int tileCount = toUnsigned(stream.readByte());
        this.tileIndexTable = new short[tileCount];
        this.tileFlags = new byte[tileCount];
        this.tileParams = new byte[tileCount];
        for (int i = 0; i < tileCount; i++) {
            this.tileIndexTable[i] = stream.readShort();
            this.tileFlags[i] = stream.readByte();
            this.tileParams[i] = stream.readByte();
        }
        int setACount = toUnsigned(stream.readByte());
        this.tileSetA = new byte[setACount][];
        for (int i = 0; i < setACount; i++) {
            byte[] data = new byte[stream.readByte()];
            stream.readFully(data);
            this.tileSetA[i] = data;
        }
        int setBCount = toUnsigned(stream.readByte());
        this.tileSetB = new byte[setBCount][];
        for (int i = 0; i < setBCount; i++) {
            byte[] data = new byte[stream.readByte()];
            stream.readFully(data);
            this.tileSetB[i] = data;
            if (data.length + 1 > this.animSteps) {
                this.animSteps = data.length + 1;
            }
        }
        this.entries = new short[stream.readShort()][];
        for (int i = 0; i < this.entries.length; i++) {
            short rowY = stream.readShort();
            int len;
            // len = 2*pairs + 1, with one slot for the row number.
            short[] entry = new short[len = (stream.readShort() << 1) + 1];
            entry[0] = rowY;
            int pos = 1;
            while (pos < len) {
                entry[pos++] = stream.readShort();
                entry[pos++] = stream.readShort();
            }
            entries[i] = entry;
        }
        loadNodes(stream);
    }

    /**
     * Clamps in map pixel space, where offsetX applies, then converts back; any value at or past
     * the maximum comes back as maxPixelX.
     */
    public final int clampX(int value) {
        int x;
        if ((x = value + offsetX) < minPixelX) {
            x = minPixelX;
        }
        if (x >= maxPixelX) {
            x = maxPixelX;
        }
        return x - offsetX;
    }

    public final int clampY(int y) {
        if (y < minPixelY) {
            y = minPixelY;
        }
        if (y >= maxPixelY) {
            y = maxPixelY;
        }
        return y;
    }

    /**
     * Walks from (x1, y1) to (x2, y2) in 14-bit fixed point, probing at each step. It stops at the
     * first probe with bit 4 when checkSpecial is true, and otherwise at the first with bit 1 or
     * 2. It returns the last probe's flags and leaves that point in hitX/hitY; a line shorter than
     * 8 pixels returns 0 and leaves them unchanged.
     */
    public final int traceLine(int x1, int y1, int x2, int y2, boolean checkSpecial) {
        int hit = 0;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps;
        // one probe every 8 pixels along the line (14-bit fixed point)
        if ((steps = Actor.fixedDiv(Actor.fixedSqrt(Actor.fixedMul(dx, dx) + Actor.fixedMul(dy, dy)), 131072) >> 14) == 0) {
            return 0;
        }
        // Example: (0,0) to (40,30) pixels is 50 long, giving 6 steps of about 6.7 by 5 pixels,
        // the last landing on the end point.
        int stepX = Actor.fixedDiv(dx, steps << 14);
        int stepY = Actor.fixedDiv(dy, steps << 14);
        int cx = x1;
        int cy = y1;
        while (--steps >= 0) {
            cx += stepX;
            cy += stepY;
            hit = probe(cx >> 14, cy >> 14);
            if (checkSpecial ? ((hit & 4) != 0) : ((hit & 1) != 0 || (hit & 2) != 0)) {
                break;
            }
        }
        hitX = cx >> 14;
        hitY = cy >> 14;
        return hit;
    }

    /**
     * Bounds are given in whole copies of the map and multiplied by its size, so loadMap must come
     * first. The shared view shrinks when the area is smaller. Example: a 20x40 map, bounds 0,0 to
     * 1,1 and a 10x42 view give view height 40, maxTileX 10, maxTileY 0, and pixel limits x
     * 16..624 and y 8..316.
     */
    public final void setBounds(int tileMinX, int tileMinY, int tileMaxX, int tileMaxY) {
        int spanX = (tileMaxX - tileMinX) * this.mapWidth;
        int spanY = (tileMaxY - tileMinY) * this.mapHeight;
        if (viewTilesW > spanX) {
            viewTilesW = spanX;
        }
        if (viewTilesH > spanY) {
            viewTilesH = spanY;
        }
        this.minTileX = tileMinX * this.mapWidth;
        this.minTileY = tileMinY * this.mapHeight;
        this.maxTileX = (tileMaxX * this.mapWidth) - viewTilesW;
        this.maxTileY = (tileMaxY * this.mapHeight) - viewTilesH;
        this.minPixelX = (this.minTileX << 5) + 16;
        this.minPixelY = ((this.minTileY + 1) << 4) / 2;
        this.maxPixelX = ((tileMaxX * this.mapWidth) << 5) - 16;
        this.maxPixelY = (((tileMaxY * this.mapHeight) << 4) / 2) - 4;
    }

    private final boolean inBounds(int x, int y) {
        // maxTile plus the view size is the far edge of the bounded area.
        if (x >= this.minTileX && x < this.maxTileX + viewTilesW && y >= this.minTileY && y < this.maxTileY + viewTilesH) {
            return true;
        }
        return false;
    }

    /**
     * For example, -1 becomes 255.
     */
    public static final int toUnsigned(byte b) {
        if (b < 0) {
            return b + 256;
        }
        return b;
    }

    /**
     * Writes a cell and repaints it when it is in view; a value of 0 changes nothing. A compound
     * tile with no base (data[0] is 0) takes the base of the tile it replaces, resolved through
     * any compound. The data array is shared, so that base then holds for every cell using the
     * tile.
     */
    public final void setTile(int x, int y, int value) {
        if (value != 0) {
            if (value > this.tileIndexTable.length) {
                byte[] data = getTileData(value);
                if (data[0] == 0) {
                    int current = toUnsigned(this.tiles[x + y * this.mapWidth]);
                    if (current > this.tileIndexTable.length) {
                        current = getTileData(current)[0];
                    }
                    data[0] = (byte) current;
                }
            }
            this.tiles[x + y * this.mapWidth] = (byte) value;
            if (x >= this.camTileX && x < this.camTileX + viewTilesW && y >= this.camTileY && y < this.camTileY + viewTilesH) {
                drawTile(0, x, y);
            }
        }
    }

    /**
     * Example: with 50 plain tiles and 3 in set A, tile 52 is tileSetA[1] and tile 54 is
     * tileSetB[0].
     */
    private byte[] getTileData(int index) {
        byte[] data;
        if (index > this.tileIndexTable.length + this.tileSetA.length) {
            data = this.tileSetB[(index - this.tileIndexTable.length - this.tileSetA.length) - 1];
        } else {
            data = this.tileSetA[(index - this.tileIndexTable.length) - 1];
        }
        return data;
    }

    /**
     * Per node the stream holds x, y, a randomness byte, and a length-prefixed list of linked node
     * indices.
     */
    public final void loadNodes(DataInputStream stream) throws Exception {
        short count = stream.readShort();
        // Positions are interleaved x, y per node. nodeLinks holds, for each node, the indices
        // of linked nodes.
        this.nodePos = new short[count << 1];
        this.nodeLastMove = new byte[count];
        this.nodeLinks = new byte[count][];
        this.nodeRandomness = new byte[count];
        for (int i = 0; i < count; i++) {
            this.nodePos[i << 1] = stream.readShort();
            this.nodePos[(i << 1) + 1] = stream.readShort();
            this.nodeRandomness[i] = stream.readByte();
            byte[] data = new byte[stream.readByte()];
            stream.readFully(data);
            this.nodeLinks[i] = data;
        }
    }

    /**
     * Puts the actor on its node and picks the next linked node. It scores each link by a random
     * roll scaled by the node's randomness and, when a Soldier sees the target, by a bonus toward
     * it. Returns -1 when the node has no links.
     */
    public final int pickMove(int nodeIndex, Actor actor, int excludeIdx, Actor target) {
        short nodeX = this.nodePos[nodeIndex << 1];
        short nodeY = this.nodePos[(nodeIndex << 1) + 1];
        byte[] links = this.nodeLinks[nodeIndex];
        byte speed = this.nodeRandomness[nodeIndex];
        // Example: randomness 30 gives weight 70.
        int weight = 100 - speed;
        byte currentState = this.nodeLastMove[nodeIndex];
        actor.posX = nodeX;
        actor.fixedX = nodeX << 14;
        actor.posY = nodeY;
        actor.fixedY = nodeY << 14;
        byte bestMove = -1;
        int bestScore = -1;
        boolean chase = false;
        if (target != null) {
            chase = actor instanceof Soldier && ((Soldier) actor).nextToUnit(target.posX, target.posY);
        }
        int bestDir = 0;
        int targetDir = 0;
        if (chase) {
            targetDir = Actor.directionOf(target.posX - nodeX, target.posY - nodeY);
        }
        for (int k = links.length - 1; k >= 0; k--) {
            int bonus = 0;
            byte move = links[k];
            int dir = Actor.directionOf(this.nodePos[move << 1] - nodeX, this.nodePos[(move << 1) + 1] - nodeY);
            if (chase) {
                // prefer links pointing towards the target (8 directions)
                int abs;
                if ((abs = Math.abs(targetDir - dir)) > 4) {
                    abs = 8 - abs;
                }
                // With weight 70, a link in the target's direction gets 7000, one two steps off
                // gets 3500 and an opposite one gets 0, while the roll adds at most 30*99 = 2970.
                bonus = weight * (100 - ((100 * abs) / 4));
            }
            int score;
            // The link chosen last time from this node and excludeIdx roll at half strength,
            // making them less likely to be picked again.
            if (move == currentState || move == excludeIdx) {
                score = bonus + ((speed * Math.abs(MainCanvas.random.nextInt() % 100)) / 2);
            } else {
                score = bonus + (speed * Math.abs(MainCanvas.random.nextInt() % 100));
            }
            // Links are scored from the last index with a strict comparison, so ties go to the
            // higher index; with randomness 0 and no chase, every score is 0 and the last link
            // wins.
            if (score > bestScore) {
                bestScore = score;
                bestMove = move;
                bestDir = dir;
            }
        }
        // Recorded for the next pick from this node, and stored as -1 when the node has no links.
        this.nodeLastMove[nodeIndex] = (byte) bestMove;
        if (bestMove >= 0) {
            actor.setDirection(bestDir, actor.speed << 14);
            if (actor instanceof Soldier) {
                ((Soldier) actor).setWaypointSteps(bestMove, bestDir, actor.speed << 14);
            }
        } else {
            actor.setVelocity(0, 0);
        }
        return bestMove;
    }
}
