import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen
    implements Runnable, CommandListener {

    static int mode2 = 0;
    static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
    /**
     * Command type 4 is Command.OK, and 0 is its priority.
     */
    Command backCommand, nextPageCommand = new Command("下一页", 4, 0);
    public static Image digitImage;
    Image backdrop;	// tile set image
    int mapOffsetX, mapOffsetY;	// map drawing offsets
    int mapCols, mapRows;
    int tileWidth,
        tileHeight;
    int energy2;
    static Player player;
    Image bannerImage;
    Image[] barIcons;
    int tileValue;
    int imageScale;	// number of tiles per row in the tile set image
    byte mapData[][];	// tile map, indexed [column][row]
    public int startTileX, startTileY;
    int bonus;

    /**
     * x and y give the centre, not the corner. Odd sizes round the corner down by integer
     * division: w=7 moves x left by 3.
     */
    public static void fillCenteredEllipse(Graphics g, int x, int y, int w, int h, int red, int green, int blue) {
    	x -= w / 2;
    	y -= h / 2;
    	g.setColor(red, green, blue);
    	g.fillArc(x, y, w, h, 0, 360);
    }
    /**
     * Returns 1 for zero and negative values, and 4 for anything from 1000 up.
     */
    private static int digitCount(int n) {
        if (n / 1000 > 0) {
            return 4;
        }
        if (n / 100 > 0) {
            return 3;
        }
        if (n / 10 > 0) {
            return 2;
        }
        return 1;
    }
    
    private void drawHud(Graphics g) {
        int digit = 0;
        g.setColor(0, 0, 0);
        
        // each gauge is covered in black from the right by its missing share
        drawImageIfPresent(g, barIcons[0], 39, 5);
        // Gauges are 81 px wide from x=39 to x=120. The black cover is 81*(max-current)/max, with
        // integer division: max 200 and health 150 give 20, so it fills x=100..119. A zero max
        // throws ArithmeticException. If current exceeds max, the width is negative and fillRect
        // draws nothing.
        g.fillRect(120 - 81 * (player.baseMaxHealth + player.pendingX + bonus - player.health) / (player.baseMaxHealth + player.pendingX + bonus), 5, 81 * (player.baseMaxHealth + player.pendingX + bonus - player.health) / (player.baseMaxHealth + player.pendingX + bonus), 7);
        drawImageIfPresent(g, barIcons[1], 39, 13);
        g.fillRect(120 - 81 * (player.maxMana - player.mana) / player.maxMana, 13, 81 * (player.maxMana - player.mana) / player.maxMana, 7);
        drawImageIfPresent(g, barIcons[2], 39, 21);
        g.fillRect(120 - 81 * (energy2 - player.energy) / energy2, 21, 81 * (energy2 - player.energy) / energy2, 7);
    	// The banner is drawn after the gauges, so it lies over them where they overlap.
    	drawImageIfPresent(g, bannerImage, 2, 2);
        digit = digitCount(player.health);
        // Numbers are right-aligned by shifting past the unused digit slots: health 75 has 2
        // digits, so it starts at x=60+(4-2)*4=68.
        drawDigits(g, digitImage, new StringBuffer().append(player.health).append("").toString(), 60 + (4 - digit) * 4, 6, 4, 0);
        digit = digitCount(player.baseMaxHealth + player.pendingX + bonus);
        drawDigits(g, digitImage, new StringBuffer().append("").append(player.baseMaxHealth + player.pendingX + bonus).toString(), 90 + (4 - digit) * 4, 6, 4, 0);
        digit = digitCount(player.mana);
        drawDigits(g, digitImage, new StringBuffer().append("").append(player.mana).toString(), 60 + (3 - digit) * 3, 14, 4, 0);
        digit = digitCount(player.maxMana);
        drawDigits(g, digitImage, new StringBuffer().append("").append(player.maxMana).toString(), 90 + (3 - digit) * 3, 14, 4, 0);
        // Energy is shown as a percentage of energy2: 30 of 120 shows 25.
        digit = digitCount(player.energy * 100 / energy2);
        drawDigits(g, digitImage, new StringBuffer().append("").append(player.energy * 100 / energy2).toString(), 70 + (2 - digit) * 2, 22, 4, 0);
        digit = digitCount(player.level);
        drawDigits(g, digitImage, new StringBuffer().append("").append(player.level).toString(), 3 + (3 - digit) * 3, 26, 4, 0);

    }
    
    // draws the 7 x 8 block of map tiles visible at the current offsets
    private void drawTiles(Graphics g) {
        // Tiles are 32 px square. The arithmetic shift floors, so an offset of -70 starts at tile
        // 2. These public fields are set as a side effect of drawing.
        startTileX = -mapOffsetX >> 5;
        startTileY = -mapOffsetY >> 5;
        for (int j = startTileY, n = startTileY + 8; j < n; j++) {
            // This is a copy so startTileX keeps the row's first column for the next row.
            int startTileX2 = startTileX;
            // Cells outside the map on any side, including negative indices, are skipped.
            if (j < mapRows && startTileX2 < mapCols && j >= 0 && startTileX2 >= 0) {
                tileValue = mapData[startTileX2][j];
                // A value of 0 marks an empty cell. Value v takes source cell v-1: with imageScale
                // 8, v=11 reads column 2, row 1, at pixel (64,32).
                if (tileValue != 0) {
                	g.drawRegion(backdrop, (tileValue - 1) % imageScale << 5, (tileValue - 1) / imageScale << 5, tileWidth, tileHeight,
                			0, (startTileX2 << 5) + mapOffsetX + 0, 
            			(j << 5) + mapOffsetY + 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            startTileX2++;
            if (j < mapRows && startTileX2 < mapCols && j >= 0 && startTileX2 >= 0) {
                tileValue = mapData[startTileX2][j];
                if (tileValue != 0) {
                	g.drawRegion(backdrop, (tileValue - 1) % imageScale << 5, (tileValue - 1) / imageScale << 5, tileWidth, tileHeight,
                			0, (startTileX2 << 5) + mapOffsetX + 0, 
            			(j << 5) + mapOffsetY + 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            startTileX2++;
            if (j < mapRows && startTileX2 < mapCols && j >= 0 && startTileX2 >= 0) {
                tileValue = mapData[startTileX2][j];
                if (tileValue != 0) {
                	g.drawRegion(backdrop, (tileValue - 1) % imageScale << 5, (tileValue - 1) / imageScale << 5, tileWidth, tileHeight,
                			0, (startTileX2 << 5) + mapOffsetX + 0, 
            			(j << 5) + mapOffsetY + 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            startTileX2++;
            if (j < mapRows && startTileX2 < mapCols && j >= 0 && startTileX2 >= 0) {
                tileValue = mapData[startTileX2][j];
                if (tileValue != 0) {
                	g.drawRegion(backdrop, (tileValue - 1) % imageScale << 5, (tileValue - 1) / imageScale << 5, tileWidth, tileHeight,
                			0, (startTileX2 << 5) + mapOffsetX + 0, 
            			(j << 5) + mapOffsetY + 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            startTileX2++;
            if (j < mapRows && startTileX2 < mapCols && j >= 0 && startTileX2 >= 0) {
                tileValue = mapData[startTileX2][j];
                if (tileValue != 0) {
                	g.drawRegion(backdrop, (tileValue - 1) % imageScale << 5, (tileValue - 1) / imageScale << 5, tileWidth, tileHeight,
                			0, (startTileX2 << 5) + mapOffsetX + 0, 
            			(j << 5) + mapOffsetY + 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            startTileX2++;
            if (j < mapRows && startTileX2 < mapCols && j >= 0 && startTileX2 >= 0) {
                tileValue = mapData[startTileX2][j];
                if (tileValue != 0) {
                	g.drawRegion(backdrop, (tileValue - 1) % imageScale << 5, (tileValue - 1) / imageScale << 5, tileWidth, tileHeight,
                			0, (startTileX2 << 5) + mapOffsetX + 0, 
            			(j << 5) + mapOffsetY + 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            startTileX2++;
            if (j < mapRows && startTileX2 < mapCols && j >= 0 && startTileX2 >= 0) {
                tileValue = mapData[startTileX2][j];
                if (tileValue != 0) {
                	g.drawRegion(backdrop, (tileValue - 1) % imageScale << 5, (tileValue - 1) / imageScale << 5, tileWidth, tileHeight,
                			0, (startTileX2 << 5) + mapOffsetX + 0, 
            			(j << 5) + mapOffsetY + 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
