/*
 * Draws a scrollable grid of selectable items, either text labels or icons, and moves a cursor
 * through it from key codes. The constructors call layout to fix the item count, cell size and
 * total row count; the label constructor then resets the cursor and focuses the grid, which also
 * recenters it. paint draws only the rows from topRow for the visible row count, shifted up by
 * scrollOffset, which animateScroll advances. handleKey moves cursor and topRow together and
 * reports selection and edge events through AppConfig.config.onMenuEvent.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu of text labels or icons laid out in cols columns. The item index is row * cols + col;
 * rows of them are shown from topRow on, out of totalRows. The static focused field marks the one
 * grid that draws the cursor highlight.
 */
public final class ItemGrid {
    /**
     * Top-left corner of the grid in screen pixels; centerHorizontally and setVisible overwrite
     * originX while autoCenter is set.
     */
    public int originX;
    public int originY;
    /**
     * Cell size in pixels; layout sets 35 by 23, and the label constructor then replaces the width
     * with its width argument.
     */
    public int cellWidth;
    public int cellHeight;
    public String[] labels;
    public String[] hints;
    /**
     * Index of the highlighted item; it stays -1 until reset runs, which the label constructor
     * does and the icon constructor does not.
     */
    int cursor;
    /**
     * Number of rows needed for all items; topRow is the first row drawn, and the scroll code in
     * handleKey and animateScroll never pushes it past totalRows - rows.
     */
    int totalRows;
    int topRow;
    /** Stepping left or right off a row is reported to the listener (-1, -2), and no edge wraps. */
    boolean reportsEdges;
    public boolean keysEnabled;
    public boolean showBorder;
    boolean isVisible;
    static ItemGrid focused;
    public int itemCount;
    public Image[] icons;
    public String[] detailLines;
    public boolean isScrolling;
    /**
     * Pixels that paint subtracts from every cell's y while animateScroll slides the grid up by
     * one row.
     */
    int scrollOffset;
    /**
     * Frame counter for the pulsing highlight; paint adds 70 per frame and restarts at 0 once it
     * passes 10000.
     */
    int animTick;
    /**
     * Shrinks the icon background rectangle to cellWidth - padding by cellHeight - padding,
     * leaving a gap between cells.
     */
    int padding;
    /**
     * With labelMode 1, each label is centered across the whole grid width instead of starting at
     * its cell's left side.
     */
    public byte labelMode;
    public int labelOffsetX;
    /**
     * Optional per-row boxes set by setCellBounds; when xPositions is non-null, icons are drawn
     * inside them instead of in the regular grid.
     */
    short[] xPositions;
    short[] yPositions;
    short[] widths;
    short[] heights;
    /**
     * Makes the cursor frame color ramp with animTick instead of staying solid yellow.
     */
    boolean highlightPulse;
    /**
     * cols is the number of columns; rows is how many rows are visible at once, not the total.
     */
    public int cols;
    public int rows;
    boolean autoCenter;

    /**
     * A null labelList gives zero items. A non-null title is word-wrapped to the grid width into
     * detailLines, which take 16 pixels per line above the cells.
     */
    public ItemGrid(String title, String[] labelList, int x, int y, int visibleRows, int colCount, int width) {
        this.cellWidth = 80;
        this.cursor = -1;
        this.keysEnabled = true;
        this.showBorder = true;
        this.detailLines = null;
        this.padding = 2;
        this.autoCenter = true;
        this.labels = labelList;
        layout(this.labels == null ? 0 : this.labels.length, x, y, visibleRows, colCount);
        // Must follow layout, which sets cellWidth to 35; width is per cell, so the wrap width
        // below is width times colCount.
        this.cellWidth = width;
        if (title != null) {
            this.detailLines = GameScreen.wrapText(title, this.cellWidth * colCount);
        }
        reset();
        focus();
    }

    /**
     * images must be non-null because its length sets the item count. This constructor leaves
     * cursor at -1, the grid unfocused and invisible, and cellWidth at 35 from layout, so reset
     * and focus are needed before it shows a cursor.
     */
    public ItemGrid(Image[] images, int x, int y, int visibleRows, int colCount) {
        this.cellWidth = 80;
        this.cursor = -1;
        this.keysEnabled = true;
        this.showBorder = true;
        this.detailLines = null;
        this.padding = 2;
        this.autoCenter = true;
        this.icons = images;
        layout(this.icons.length, x, y, visibleRows, colCount);
    }

    /**
     * Example: with cellWidth 35 and 4 columns the content is 8 + 140 = 148 pixels, so on a
     * 176-pixel-wide screen originX becomes 14.
     */
    public final void centerHorizontally() {
        this.originX = (MainCanvas.screenWidth - contentWidth()) / 2;
    }

    public final void centerVertically() {
        this.originY = (MainCanvas.screenHeight - contentHeight()) / 2;
    }

    /**
     * These arrays are indexed by absolute row number, not by item index, so each needs an entry
     * for every row up to topRow + rows - 1, and all columns of a row share one box.
     */
    public final void setCellBounds(short[] xs, short[] ys, short[] widths, short[] heights) {
        this.xPositions = xs;
        this.yPositions = ys;
        this.widths = widths;
        this.heights = heights;
    }

    private int contentWidth() {
        return 8 + (this.cellWidth * this.cols);
    }

    /**
     * 16 pixels of frame, 16 per title line, then the visible rows; two title lines and 3 rows of
     * 23 give 16 + 32 + 69 = 117.
     */
    private int contentHeight() {
        return 16 + (this.detailLines == null ? 0 : this.detailLines.length * 16) + (this.cellHeight * this.rows);
    }

    /**
     * totalRows is the number of rows, rounded up: 7 items in 3 cols give 3. colCount 0 makes the
     * division throw. A single item gets a taller cell of 30.
     */
    private void layout(int total, int x, int y, int visibleRows, int colCount) {
        this.originX = x;
        this.originY = y;
        this.rows = visibleRows;
        this.cols = colCount;
        this.cellWidth = 35;
        this.cellHeight = 23;
        this.itemCount = total;
        if (this.itemCount == 1) {
            this.cellHeight = 30;
        }
        this.totalRows = total / this.cols;
        if (this.totalRows * this.cols < total) {
            this.totalRows++;
        }
    }

    public final void reset() {
        this.topRow = 0;
        this.cursor = 0;
    }

    /**
     * Event codes used by handleKey: 0 for a selection with the chosen index, -1 for leaving over
     * the left edge and -2 over the right edge, both with index 0.
     */
    private void notifyListener(int eventCode, int index) {
        AppConfig.config.onMenuEvent(this, eventCode, index);
    }

    /**
     * Focusing this grid takes the icon cursor frame away from the previously focused one, which
     * still draws if it is visible.
     */
    public final void focus() {
        focused = this;
        setVisible(true);
    }

    /**
     * While autoCenter is set, every call recenters horizontally and replaces any originX passed
     * in.
     */
    public final void setVisible(boolean visible) {
        if (this.autoCenter) {
            centerHorizontally();
        }
        this.isVisible = visible;
    }

    public final boolean isFocused() {
        return focused == this;
    }

    public final void paint(Graphics g) {
        if (!this.isVisible) {
            return;
        }
        // After 4 frames the counter is 280, which the pulse turns into a red and green level of
        // 280 % 255 = 25.
        this.animTick += 70;
        if (this.animTick > 10000) {
            this.animTick = 0;
        }
        // Height of the title lines plus 2 pixels of spacing, added to every cell's y so the cells
        // sit below the title.
        int textExtra = this.detailLines == null ? 0 : (this.detailLines.length * 16) + 2;
        if (this.showBorder) {
            int extra = 8;
            // The panel is 2 pixels shorter when the grid has no rows, no columns or no labels, as
            // with icon grids.
            if (this.rows != 0 && this.cols != 0 && this.labels != null) {
                extra = 8;
            } else {
                extra = 6;
            }
            GameScreen.drawPanel(g, this.originX - 1, this.originY - 1, 14 + (this.cellWidth * this.cols), extra + textExtra + (this.cellHeight * this.rows) + 8, false);
        }
        if (this.detailLines != null) {
            for (int i = 0; i < this.detailLines.length; i++) {
                // Each title line is drawn first in black one pixel lower as a shadow, then in the
                // light color on top.
                g.setColor(0);
                g.drawString(this.detailLines[i], this.originX + 8, this.originY + i * 16 + 5, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x6effec);
                g.drawString(this.detailLines[i], this.originX + 8, this.originY + i * 16 + 4, Graphics.TOP | Graphics.LEFT);
            }
        }
        // While scrolling, the clip narrows to the content area inset by 3 pixels so rows sliding
        // up are cut at the frame; the clip is restored to the full screen at the end.
        g.setClip(0, 0, 176, 208);
        if (this.isScrolling) {
            g.setClip(this.originX + 3, this.originY + 3, contentWidth() - 6, contentHeight() - 6);
        }
        int yOffset = 0;
        int xOffset = 0;
        // Profile 1 shifts every cell by 3 and 2 pixels. The labelOffsetX of -3 it sets stays in
        // effect after that.
        switch (MainCanvas.deviceProfile) {
            case 1:
                xOffset = 3;
                yOffset = 2;
                this.labelOffsetX = -3;
                break;
        }
        // Only rows topRow through topRow + rows - 1 are drawn; index maps each cell back to the
        // item list, and indexes past the end of the labels or icons arrays draw nothing.
        for (int row = this.topRow; row < this.topRow + this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                int cellX = this.originX + (this.cellWidth * col) + xOffset;
                int cellY = this.originY + (this.cellHeight * (row - this.topRow)) + yOffset;
                int index = (row * this.cols) + col;
                if (this.icons != null && index < this.icons.length) {
                    if (this.xPositions == null) {
                        g.setColor(0x350000);
                        g.fillRect(cellX + xOffset + 5 + 2, cellY + textExtra - this.scrollOffset + 5 + 3, this.cellWidth - this.padding, this.cellHeight - this.padding);
                        if (this.icons[index] != null) {
                            GameScreen.drawImageIfPresent(g, this.icons[index], cellX + xOffset + 5 + ((this.cellWidth - this.icons[index].getWidth() - 1) / 2 + 2), cellY + textExtra - this.scrollOffset + 5 + ((this.cellHeight - this.icons[index].getHeight() - 1) / 2 + 3));
                        }
                        // The icon cursor frame appears only on the focused grid.
                        if (this.cursor == index && focused == this) {
                            if (this.highlightPulse) {
                                // Red and green both equal animTick % 255 with no blue, so the
                                // frame ramps from black to yellow and then drops back.
                                g.setColor(this.animTick % 255, this.animTick % 255, 0);
                            } else {
                                g.setColor(0xffff00);
                            }
                            g.drawRoundRect(cellX + xOffset + 4 + 2, cellY + textExtra - this.scrollOffset + 4 + 3, this.cellWidth - 1, this.cellHeight - 1, 3, 3);
                        }
                    } else {
                        // Cells placed at explicit per-row bounds
                        if (this.icons[index] != null) {
                            // Each icon is centered in the box of its row.
                            GameScreen.drawImageIfPresent(g, this.icons[index], this.xPositions[row] + ((this.widths[row] - this.icons[index].getWidth() - 1) / 2 + 1), this.yPositions[row] + ((this.heights[row] - this.icons[index].getHeight()) / 2) + 1);
                            g.setColor(-1);
                        }
                        if (this.cursor == index && focused == this) {
                            // In pulse mode a second frame one pixel larger is drawn outside the
                            // first, both in the pulsing color.
                            if (this.highlightPulse) {
                                g.setColor(this.animTick % 255, this.animTick % 255, 0);
                                g.drawRoundRect(this.xPositions[row] - 1, this.yPositions[row], this.widths[row] + 2, this.heights[row] + 2, 3, 3);
                            } else {
                                g.setColor(0xffff00);
                            }
                            g.drawRoundRect(this.xPositions[row], this.yPositions[row] + 1, this.widths[row], this.heights[row], 3, 3);
                        }
                    }
                }
                if (this.labels != null) {
                    int inset = 0;
                    g.setColor(0xffffff);
                    // Centering example: a 60-pixel label over 3 cells of 35 gives (105 - 60) / 2
                    // = 22, then 17 after the 5-pixel shift.
                    if (this.labelMode == 1 && index < this.labels.length) {
                        inset = (this.cellWidth * this.cols - GameScreen.stringWidth(this.labels[index], MainCanvas.smallFont)) / 2;
                        inset -= 5;
                    }
                    if (index < this.labels.length) {
                        // gameState 104 draws an outlined string placed 9 plus deviceProfile
                        // pixels above the cell, state 14 adds labelOffsetX to the x, and any
                        // other state draws plain white text.
                        if (GameScreen.gameState == 104) {
                            GameScreen.drawOutlinedString(g, this.labels[index], cellX + xOffset + inset + 3 + MainCanvas.marginX, (cellY + textExtra - this.scrollOffset) - MainCanvas.deviceProfile - 9 + yOffset, 0, 0xffffff);
                        } else if (GameScreen.gameState == 14) {
                            g.setColor(0xffffff);
                            g.drawString(this.labels[index], (cellX + xOffset + 9 + inset + 1 - 2) + this.labelOffsetX, (cellY + textExtra - this.scrollOffset) + 12 - MainCanvas.textShiftY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.setColor(0xffffff);
                            g.drawString(this.labels[index], (cellX + xOffset + 9 + inset + 1 - 2), (cellY + textExtra - this.scrollOffset) + 12 - MainCanvas.textShiftY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // The cursor label is drawn again on top as a yellow outlined string, without
                    // any focus check; in gameState 14 no yellow copy is drawn.
                    if (this.cursor == index) {
                        if (this.labelMode == 1) {
                            inset = (this.cellWidth * this.cols - GameScreen.stringWidth(this.labels[index], MainCanvas.smallFont)) / 2;
                            inset -= 5;
                        }
                        if (index < this.labels.length) {
                            if (GameScreen.gameState == 104) {
                                GameScreen.drawOutlinedString(g, this.labels[index], cellX + xOffset + inset + 3 + MainCanvas.marginX, (cellY + textExtra - this.scrollOffset) - MainCanvas.deviceProfile - 9 + yOffset, 0, 0xffff00);
                            } else if (GameScreen.gameState != 14) {
                                GameScreen.drawOutlinedString(g, this.labels[index], (cellX + xOffset + 9 + inset + 1 - 2), (cellY + textExtra - this.scrollOffset) + 11 - MainCanvas.textShiftY, 0, 0xffff00);
                            }
                        }
                    }
                }
                // The cursor item's hint is drawn 16 + MainCanvas.gap pixels above its cell; hints
                // needs an entry for every index the cursor can reach.
                if (this.cursor == (row * this.cols) + col && this.hints != null) {
                    GameScreen.drawOutlinedString(g, this.hints[row * this.cols + col], cellX, cellY + textExtra - 16 - MainCanvas.gap, 0, 0xffffff);
                }
            }
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Returns -1 for an empty grid, for a cursor past the last item, and for the -1 cursor left
     * before reset.
     */
    public final int selectedIndex() {
        if (this.itemCount <= 0 || this.cursor >= this.itemCount) {
            return -1;
        }
        return this.cursor;
    }

    public final void handleKey(int key) {
        // Clearing keysEnabled turns off all key handling.
        if (!this.keysEnabled) {
            return;
        }
        // A key accepted by GameScreen.isSpecialCode reports a selection of the current item
        // before the movement switch runs; an empty grid or an invalid cursor reports nothing.
        if (GameScreen.isSpecialCode(key) && (selectedIndex() >= 0 && selectedIndex() < this.itemCount)) {
            notifyListener(0, selectedIndex());
        }
        int step;
        // 1 or keypad 2 moves up, 2 or keypad 8 down, 3 or keypad 4 left, and 4 or keypad 6 right.
        switch (key) {
            case 1:
            case Canvas.KEY_NUM2:
                if (this.totalRows <= 1) {
                    return;
                }
                // Scrolls up one row when the cursor is above the last visible row, checked before
                // it moves; with rows 3 and topRow 2, a cursor in row 3 is at relative row 1 and
                // triggers it.
                if (this.topRow > 0 && (this.cursor / this.cols) - this.topRow <= this.rows - 2) {
                    this.topRow--;
                }
                step = this.cols;
                if (this.cursor >= step) {
                    this.cursor -= step;
                    return;
                } else {
                    // Without reportsEdges, the cursor wraps to the same column of the last row,
                    // or to the last item; with it, the cursor stays put.
                    if (!this.reportsEdges) {
                        // Example: 7 items in 3 columns (totalRows 3) and cursor 1 give 1 + 6 = 7,
                        // clamped to the last item 6; topRow jumps to the last window.
                        this.cursor = Math.min(this.cursor + ((this.totalRows - 1) * step), this.itemCount - 1);
                        this.topRow = Math.max(0, this.totalRows - this.rows);
                        return;
                    }
                    return;
                }
            case 2:
            case Canvas.KEY_NUM8:
                if (this.totalRows <= 1) {
                    return;
                }
                // Scrolls down one row when rows remain below the window and the cursor is in the
                // last two visible rows.
                if (this.totalRows - this.topRow > this.rows && (this.cursor / this.cols) - this.topRow >= this.rows - 2) {
                    this.topRow++;
                }
                step = this.cols;
                if (this.cursor < (this.totalRows - 1) * step) {
                    // Moving down into a short last row clamps to the last item: with 7 items in 3
                    // columns, cursor 5 goes to min(8, 6) = 6.
                    this.cursor = Math.min(this.cursor + step, this.itemCount - 1);
                    return;
                } else {
                    if (!this.reportsEdges) {
                        // From the last row, down wraps back to item 0 and the first row.
                        this.cursor = 0;
                        this.topRow = 0;
                        return;
                    }
                    return;
                }
            case 3:
            case Canvas.KEY_NUM4:
                if (this.cols <= 0) {
                    return;
                }
                // With reportsEdges, pressing left at item 0 is reported to the listener as -1.
                if (this.cursor == 0 && this.reportsEdges) {
                    notifyListener(-1, 0);
                }
                if (this.cursor >= 1) {
                    this.cursor--;
                    // A step from column 0 into the previous row's last column is undone and
                    // reported as -1, so the cursor stays in its row.
                    if (this.reportsEdges && (this.cursor % this.cols) == this.cols - 1) {
                        this.cursor++;
                        notifyListener(-1, 0);
                        return;
                    }
                    return;
                } else {
                    if (!this.reportsEdges) {
                        // Without reportsEdges, left from item 0 wraps to the last item and
                        // scrolls to the final window.
                        this.cursor = this.itemCount - 1;
                        this.topRow = Math.max(0, this.totalRows - this.rows);
                        return;
                    }
                    return;
                }
            case 4:
            case Canvas.KEY_NUM6:
                if (this.cols <= 0) {
                    return;
                }
                // With reportsEdges the step is always tried, and a step into the next row's
                // column 0 is undone and reported as -2.
                if (this.cursor < this.itemCount - 1 || this.reportsEdges) {
                    this.cursor++;
                    if (this.reportsEdges && (this.cursor % this.cols) == 0) {
                        this.cursor--;
                        notifyListener(-2, 0);
                        return;
                    }
                    return;
                } else {
                    if (!this.reportsEdges) {
                        // Right from the last item wraps to item 0 and the first row.
                        this.cursor = 0;
                        this.topRow = 0;
                        return;
                    }
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Each call slides the grid up 2 pixels while rows remain below the window; when the offset
     * reaches cellHeight it resets and topRow advances, so with cellHeight 23 a row takes 12
     * calls.
     */
    public final void animateScroll() {
        if (this.isScrolling && this.topRow < this.totalRows - this.rows) {
            this.scrollOffset += 2;
            if (this.scrollOffset >= this.cellHeight) {
                this.scrollOffset = 0;
                this.topRow++;
            }
        }
    }
}
