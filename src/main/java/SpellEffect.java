/*
 * Builds a spell-casting character from four sprite layers and, once per frame, draws it and
 * advances its action state machine. The constructor loads each layer from its pak archive. The
 * rect, frame and animation tables are decoded into short arrays, and each rect of a sheet image
 * is then cut into its own transparent image. setState starts an action by setting state and
 * animStep, and usually resets stateTimer. render then bumps the counters, draws an ellipse, any
 * effects and the four layers at the current animRow and animStep, and only afterwards picks the
 * next row and step from state, facing and stateTimer. When the step passes the end of the yt row,
 * render returns the sprite to idle, clears GameScreen.busy and releases several shared GameScreen
 * images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Spell-casting character drawn from four layered sprite sets (x, yt, tou, wq), each loaded from
 * its own pak archive. render() both draws and advances the animation state, so it must be called
 * exactly once per tick. ticks, stateTimer and effectTimer all step on each call.
 */
public final class SpellEffect extends Sprite
{
    String roleName;

	/**
	 * Per-layer image tables: entry i is the transparent image cut from rect i of that layer's
	 * sheet, or null if creating it threw.
	 */
	public Image[] touImages;
    public Image[] ytImages;
    public Image[] wqImages;
    public Image[] xImages;
    /**
     * Per-layer rects, four shorts each: left, top, right and bottom on the sheet, so width is [2]
     * minus [0] and height is [3] minus [1].
     */
    public short[][] touRects;
    public short[][] ytRects;
    public short[][] wqRects;
    public short[][] xRects;
    /**
     * Per-layer animation rows, indexed by animRow, whose entries are frame indices into the
     * matching frames table. render picks rows 0 to 39 depending on state and facing, and the idle
     * and move states measure their loops on the wq rows.
     */
    public short[][] touAnims;
    public short[][] ytAnims;
    public short[][] wqAnims;
    public short[][] xAnims;
    /**
     * Per-layer frames, indexed [frame][part], each part holding an image index, an x offset and a
     * y offset from the draw point.
     */
    public short[][][] touFrames;
    public short[][][] ytFrames;
    public short[][][] wqFrames;
    public short[][][] xFrames;
    /**
     * Holds a whole source sheet only while a load*Images call cuts it up; the constructor drops
     * it afterwards.
     */
    Image sheet;
    /**
     * Every load*Images method reads from whatever archive this points at, so it is reassigned
     * before each layer is loaded.
     */
    PakArchive pak;
    int counter;
    /**
     * Ticks left for the fire ring that setState(13) starts. It counts down only while
     * effectActive is set, not on every render.
     */
    int effectTimer;
    boolean effectActive;
    /**
     * Scratch holder for one decoded table at a time; each table is parsed right away and the
     * reference is dropped.
     */
    short[] tempData;
    int equipHp;
    int equipAttack;
    int equipDefense;
    int equipAgility;
    int reputation;
    // the stats, in the order the save and the server packets keep them
    int level;
    int exp;
    int hp;
    int baseMaxHp;
    int mp;
    int maxMp;
    int baseAttack;
    int baseDefense;
    int speed;
    int baseAgility;
    int jumpStep;
    int frameIndex;
    int slotIndex;
    int bounceFrames;
    boolean ready;
    boolean hurt;
    int hurtDamage;
    int skillKind;
    /** Percent of the normal damage. */
    int damageScale = 100;
    
    public SpellEffect()
    {
        super();
        counter = 0;
        effectTimer = 0;
        effectActive = false;
        equipHp = 0;
        equipAttack = 0;
        equipDefense = 0;
        equipAgility = 0;
        reputation = 0;
        exp = 0;
        jumpStep = 0;
        frameIndex = 0;
        slotIndex = 0;
        mp = 120;
        maxMp = 120;
        baseMaxHp = 150;
        hp = 150;
        baseAttack = 30;
        baseDefense = 30;
        moveSpeed = 4;
        speed = 20;
        baseAgility = 20;
        bounceFrames = 35;
        level = 1;
        // With offset -11 and width 22, the hit box runs from 11 pixels left to 11 pixels right of
        // its reference x, and from 2 to 27 pixels below its reference y.
        hitOffsetX = -11;
        hitOffsetY = 2;
        hitBoxWidth = 22;
        hitBoxHeight = 25;
        tempData = null;
        pak = null;
        
        // Each archive follows the same order: rects, then frames, then animations, then images. The
        // image array is sized from the rect count, and the loader walks the rects, so rects must
        // be parsed before load*Images runs. The loader also reads the pak field, so pak must
        // point at the right archive when it is called.
        pak = new PakArchive("/yt.pak", true);
        tempData = null;
        // decodeShorts turns the raw entry bytes into the short array that parseRects reads.
        tempData = GameScreen.decodeShorts(pak.readBytes("/yt.txt"));
        ytRects = parseRects(tempData);
        tempData = null;
        tempData = GameScreen.decodeShorts(pak.readBytes("/yf.txt"));
        ytFrames = parseFrames(tempData);
        tempData = null;
        tempData = GameScreen.decodeShorts(pak.readBytes("/ya.txt"));
        ytAnims = parseAnims(tempData);
        // The array must exist before loadYtImages fills it, with one slot per rect.
        ytImages = new Image[ytRects.length];
        loadYtImages("/y0.png");
        
        pak = null;
        pak = new PakArchive("/xt.pak", true);
        tempData = null;
        tempData = GameScreen.decodeShorts(pak.readBytes("/xt.txt"));
        xRects = parseRects(tempData);
        tempData = null;
        tempData = GameScreen.decodeShorts(pak.readBytes("/xf.txt"));
        xFrames = parseFrames(tempData);
        tempData = null;
        tempData = GameScreen.decodeShorts(pak.readBytes("/xa.txt"));
        xAnims = parseAnims(tempData);
        xImages = new Image[xRects.length];
        loadXImages("/x0.png");
        
        pak = null;
        pak = new PakArchive("/tt.pak", true);
        tempData = null;
        tempData = GameScreen.decodeShorts(pak.readBytes("/tout.txt"));
        touRects = parseRects(tempData);
        tempData = null;
        tempData = GameScreen.decodeShorts(pak.readBytes("/touf.txt"));
        touFrames = parseFrames(tempData);
        tempData = null;
        tempData = GameScreen.decodeShorts(pak.readBytes("/toua.txt"));
        touAnims = parseAnims(tempData);
        touImages = new Image[touRects.length];
        loadTouImages("/tou0.png");
        
        pak = null;
        pak = new PakArchive("/wt.pak", true);
        tempData = null;
        tempData = GameScreen.decodeShorts(pak.readBytes("/wqt.txt"));
        wqRects = parseRects(tempData);
        tempData = null;
        tempData = GameScreen.decodeShorts(pak.readBytes("/wqf.txt"));
        wqFrames = parseFrames(tempData);
        tempData = null;
        tempData = GameScreen.decodeShorts(pak.readBytes("/wqa.txt"));
        wqAnims = parseAnims(tempData);
        wqImages = new Image[wqRects.length];
        loadWqImages("/w1.png");
        
        // Dropping sheet, pak and tempData before System.gc() leaves only the cut images and
        // parsed tables reachable from this object.
        sheet = null;
        System.gc();
        // super.resetState() runs the Sprite version, not the override defined further down in
        // this class.
        super.resetState();
        pak = null;
        tempData = null;
        System.gc();
    }
    
    /**
     * Reads the count from data[1], then count groups of four shorts starting at data[2]; data[0]
     * is not read. For example, rect 1 takes data[6] to data[9]. A count larger than the data
     * holds throws ArrayIndexOutOfBoundsException.
     */
    private static short[][] parseRects(final short[] data) {
        final short[][] rects = new short[data[1]][4];
        for (int i = 0; i < rects.length; ++i) {
            for (int j = 0; j < 4; ++j) {
                rects[i][j] = data[i * 4 + j + 2];
            }
        }
        return rects;
    }
    
    /**
     * Layout: data[1] is the row count n, data[2] to data[n+1] are the row lengths, then comes one
     * skipped short, then the rows, each followed by one skipped short. For example, with n = 2
     * and lengths 3 and 2, reading starts at index 5, row 0 is data[5..7], and row 1 starts at
     * index 9 and is data[9..10].
     */
    private static short[][] parseAnims(final short[] data) {
        final short[][] groups = new short[data[1]][];
        int skip = 0;
        int pos = 2 + data[1] + 1;
        for (int i = 0; i < groups.length; ++i) {
            final short[] group = new short[data[2 + i]];
            // skip holds the previous group's length plus one, so the read position moves past
            // that group and its trailing short.
            pos += skip;
            skip = 0;
            for (int j = 0; j < group.length; ++j) {
                group[j] = data[pos + j];
                ++skip;
            }
            ++skip;
            groups[i] = group;
        }
        return groups;
    }
    
    /**
     * Same header as parseAnims: [1] is the frame count, followed by the part counts, then one
     * skipped short. Each part is three shorts, image index, x offset and y offset, and each frame
     * is followed by one skipped short. For example, a frame of 2 parts takes 6 shorts and the
     * next frame begins 7 shorts later.
     */
    private static short[][][] parseFrames(final short[] data) {
        // data[0] is not read here either.
        final short[] partCounts = new short[data[1]];
        for (int i = 0; i < partCounts.length; ++i) {
            partCounts[i] = data[2 + i];
        }
        // This loop leaves the largest part count in partCounts[0]. That value only sizes the
        // allocation below.
        for (int j = 0; j < partCounts.length; ++j) {
            if (partCounts[0] < partCounts[j]) {
                partCounts[0] = partCounts[j];
            }
        }
        // Each frames[k] is then replaced by an array of that frame's exact part count, so callers
        // never see the rows allocated here at the maximum size.
        final short[][][] frames = new short[data[1]][partCounts[0]][3];
        int skip = 0;
        // Trace: with 2 frames of 2 and 1 parts, reading starts at index 5. Frame 0 takes
        // data[5..10] and skip becomes 7, so frame 1 starts at index 12 and takes data[12..14].
        int pos = 2 + data[1] + 1;
        for (int k = 0; k < frames.length; ++k) {
            final short[][] parts = new short[data[2 + k]][3];
            pos += skip;
            skip = 0;
            for (int l = 0; l < parts.length; ++l) {
                parts[l][0] = data[pos + l * 3];
                ++skip;
                parts[l][1] = data[pos + l * 3 + 1];
                ++skip;
                parts[l][2] = data[pos + l * 3 + 2];
                ++skip;
            }
            ++skip;
            frames[k] = parts;
        }
        return frames;
    }
    /**
     * Cuts the sheet from the current pak into one image per yt rect. Each rect is copied by
     * filling a rect-sized mutable image with white and drawing the sheet shifted by minus left
     * and minus top, which puts the rect's corner at 0,0. For example, rect 10, 20, 34, 52 gives a
     * 24 by 32 image with the sheet drawn at -10, -20. Pixels equal to MainCanvas.backgroundColor
     * become 0, which is fully transparent in the alpha RGB image built from them.
     */
    public final void loadYtImages(final String path) {
        sheet = pak.getImage(path);
        for (int i = 0; i < ytRects.length; ++i) {
            final Image image = Image.createImage(ytRects[i][2] - ytRects[i][0], ytRects[i][3] - ytRects[i][1]);
            final int[] rgb = new int[(ytRects[i][2] - ytRects[i][0]) * (ytRects[i][3] - ytRects[i][1])];
            final short left = ytRects[i][0];
            final short top = ytRects[i][1];
            final Graphics graphics = image.getGraphics();
            // Filling with white first means that sheet pixels which are transparent, or lie past
            // the sheet's edge, read back as white rather than as leftover content.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.drawImage(sheet, 0 - left, 0 - top, 0);
            // The scan length equals the width, so rgb holds the pixels row by row with no gaps,
            // matching what createRGBImage expects below.
            image.getRGB(rgb, 0, ytRects[i][2] - ytRects[i][0], 0, 0, ytRects[i][2] - ytRects[i][0], ytRects[i][3] - ytRects[i][1]);
            int j = 0;
            while (j < rgb.length) {
                // The comparison uses the whole int from getRGB, so a pixel is cleared only if its
                // alpha bits also match those of backgroundColor.
                if (rgb[j] == MainCanvas.backgroundColor) {
                    rgb[j] = 0; 
                }
                ++j;
            }
            // If creation throws, the index and exception are printed and the slot stays null;
            // drawYtPart skips null slots.
            try {
                ytImages[i] = Image.createRGBImage(rgb, ytRects[i][2] - ytRects[i][0], ytRects[i][3] - ytRects[i][1], true);
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("eeeeeeee   ").append(i).append("   ").append(ex.toString()).toString());
            }
        }
    }
    
    /**
     * Same cutting steps as loadYtImages, applied to the wq rects and the sheet read from the
     * current pak.
     */
    public final void loadWqImages(final String path) {
        sheet = pak.getImage(path);
        for (int i = 0; i < wqRects.length; ++i) {
            final Image image = Image.createImage(wqRects[i][2] - wqRects[i][0], wqRects[i][3] - wqRects[i][1]);
            final int[] rgb = new int[(wqRects[i][2] - wqRects[i][0]) * (wqRects[i][3] - wqRects[i][1])];
            final short left = wqRects[i][0];
            final short top = wqRects[i][1];
            final Graphics graphics = image.getGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.drawImage(sheet, 0 - left, 0 - top, 0);
            image.getRGB(rgb, 0, wqRects[i][2] - wqRects[i][0], 0, 0, wqRects[i][2] - wqRects[i][0], wqRects[i][3] - wqRects[i][1]);
            int j = 0;
            while (j < rgb.length) {
                if (rgb[j] == MainCanvas.backgroundColor) {
                    rgb[j] = 0;
                }
                ++j;
            }
            // A failure here leaves the wqImages slot null, which drawWqPart skips.
            try {
                wqImages[i] = Image.createRGBImage(rgb, wqRects[i][2] - wqRects[i][0], wqRects[i][3] - wqRects[i][1], true);
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("eeeeeeee   ").append(i).append("   ").append(ex.toString()).toString());
            }
        }
    }
    
    /**
     * Same cutting steps as loadYtImages, applied to the tou rects and filling touImages.
     */
    public final void loadTouImages(final String path) {
        sheet = pak.getImage(path);
        for (int i = 0; i < touRects.length; ++i) {
            final Image image = Image.createImage(touRects[i][2] - touRects[i][0], touRects[i][3] - touRects[i][1]);
            final int[] rgb = new int[(touRects[i][2] - touRects[i][0]) * (touRects[i][3] - touRects[i][1])];
            final short left = touRects[i][0];
            final short top = touRects[i][1];
            final Graphics graphics = image.getGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.drawImage(sheet, 0 - left, 0 - top, 0);
            image.getRGB(rgb, 0, touRects[i][2] - touRects[i][0], 0, 0, touRects[i][2] - touRects[i][0], touRects[i][3] - touRects[i][1]);
            int j = 0;
            while (j < rgb.length) {
                if (rgb[j] == MainCanvas.backgroundColor) {
                    rgb[j] = 0;
                }
                ++j;
            }
            try {
                touImages[i] = Image.createRGBImage(rgb, touRects[i][2] - touRects[i][0], touRects[i][3] - touRects[i][1], true);
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("eeeeeeee   ").append(i).append("   ").append(ex.toString()).toString());
            }
        }
    }
    
    /**
     * Same cutting steps as loadYtImages, applied to the x rects and filling xImages.
     */
    public final void loadXImages(final String path) {
        sheet = pak.getImage(path);
        for (int i = 0; i < xRects.length; ++i) {
            final Image image = Image.createImage(xRects[i][2] - xRects[i][0], xRects[i][3] - xRects[i][1]);
            final int[] rgb = new int[(xRects[i][2] - xRects[i][0]) * (xRects[i][3] - xRects[i][1])];
            final short left = xRects[i][0];
            final short top = xRects[i][1];
            final Graphics graphics = image.getGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.drawImage(sheet, 0 - left, 0 - top, 0);
            image.getRGB(rgb, 0, xRects[i][2] - xRects[i][0], 0, 0, xRects[i][2] - xRects[i][0], xRects[i][3] - xRects[i][1]);
            int j = 0;
            while (j < rgb.length) {
                if (rgb[j] == MainCanvas.backgroundColor) {
                    rgb[j] = 0;
                }
                ++j;
            }
            try {
                xImages[i] = Image.createRGBImage(rgb, xRects[i][2] - xRects[i][0], xRects[i][3] - xRects[i][1], true);
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("eeeeeeee   ").append(i).append("   ").append(ex.toString()).toString());
            }
        }
    }
    
    /**
     * Setting stateTimer to 4999 stops render from counting it any further.
     */
    public final void resetState() {
        stateTimer = 4999;
        // State 0 is idle, so the next setState call can start an action again. animStep and
        // animRow are left as they are.
        state = 0;
    }
    
    /**
     * dx and dy are the screen offsets added to worldX and worldY. Everything is drawn 20 pixels
     * below worldY.
     */
    public final void render(final Graphics graphics, final int dx, final int dy) {
        // ticks paces the looping rows: in states 0 and 2 the step moves on every third tick, in
        // state 1 on every second.
        ++ticks;
        // stateTimer is the tick count since the current action started. It stops at 4999, and the
        // value 5000 set at action end also stays frozen.
        if (stateTimer < 4999) {
			stateTimer++;
		}
        // centerX and centerY are the screen position used for the ellipse, the clips, the effect
        // images and the level-up text.
        centerX = worldX + dx;
        centerY = worldY + dy;
        if (state == 1) {
			// The move state falls back to idle only when none of the three key flags is set and
			// connected is false, and the step then restarts at 0.
			if (!GameScreen.key1Held && !GameScreen.downKeyPressed && !GameScreen.key3Held && !GameScreen.connected) {
				animStep = 0;
				state = 0;
			}
		}
        // moveSpeed is reset to 4 every tick. The value 10 set in states 6 and 7 therefore lasts for
        // a single tick.
        moveSpeed = 4;

        // Drawn before the layers, so the layers always cover it.
        GameScreen.fillCenteredEllipse(graphics, centerX, centerY+20, 18, 12, 0, 0, 0);
        // This makes the layers blink by turning them on for even stateTimer values and off for
        // odd ones.
        if (state == 2) {
			if (stateTimer % 2 == 0) {
				System.out.println("t");
	        	shown = true;
			} else {
				System.out.println("f");
	        	shown = false;
			}
		}
        if (state == 12) {
        	// The clip opens outward from centerX + 5 by 10 pixels on each side per tick. For
        	// example, stateTimer 3 gives x = centerX - 25 and width 60. From stateTimer 5 onward,
        	// no clip is set.
        	if(stateTimer<5){
        		graphics.setClip(centerX-52+57-stateTimer*10, centerY-15, stateTimer*20, 61);
        	}
    		// The two soldier images sit at x offsets -52 and 0 from centerX, both 15 pixels above
    		// centerY, and the opening clip above limits what shows of them.
    		GameScreen.drawRotatedImage(graphics, GameScreen.soldierImage1, centerX-52, centerY-15, 0);
    		GameScreen.drawRotatedImage(graphics, GameScreen.soldierImage2, centerX, centerY-15, 0);
    		// The clip is reset to a fixed 176 by 220 area once the soldier images are drawn.
    		graphics.setClip(0, 0, 176, 220);
        }
        // Six copies of the current fire frame form a ring around centerX-10, centerY-20: two 20
        // pixels above and 20 to each side, two 40 pixels to the sides, and two 20 below.
        // effectTimer % 3 cycles the frame, so 50, 49 and 48 give frames 2, 1 and 0. After 50
        // draws the timer reaches 0, the ring stops and fireImages2 is released, so the next ring
        // needs fireImages2 set again.
        if (effectActive) {
        	// updateAttacks runs on every tick while the ring is active.
        	AppConfig.config.updateAttacks();
        	GameScreen.drawRotatedImage(graphics, GameScreen.fireImages2[effectTimer%3], centerX-10-20, centerY-20-20, 0);
        	GameScreen.drawRotatedImage(graphics, GameScreen.fireImages2[effectTimer%3], centerX-10+20, centerY-20-20, 0);
        	GameScreen.drawRotatedImage(graphics, GameScreen.fireImages2[effectTimer%3], centerX-10-40, centerY-20, 0);
        	GameScreen.drawRotatedImage(graphics, GameScreen.fireImages2[effectTimer%3], centerX-10+40, centerY-20, 0);
        	GameScreen.drawRotatedImage(graphics, GameScreen.fireImages2[effectTimer%3], centerX-10-20, centerY-20+20, 0);
        	GameScreen.drawRotatedImage(graphics, GameScreen.fireImages2[effectTimer%3], centerX-10+20, centerY-20+20, 0);
        	effectTimer--;
        	if(effectTimer==0){
	        	effectActive = false;
	        	GameScreen.fireImages2 = null;
        	}
        }
        // The layers are drawn in the order x, yt, tou, wq, so later layers cover earlier ones.
        // Each layer is skipped when animStep is past its own row.
        if (shown) {
            	// The clip is widened to the whole screen first, so the clips set for states 12
            	// and 15 do not cut the layers.
            	graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // Each frame is drawn from animStep as it stands before this tick's switch further
            // down, so what is drawn is the step chosen on the previous tick, or the 0 set by
            // setState on the first tick.
            if (xImages != null && animStep < xAnims[animRow].length) {
                if (animStep == xAnims[animRow].length) {
					animStep = xAnims[animRow].length - 1;
				}
                drawXFrame(graphics, worldX + dx, worldY + dy+20, xAnims[animRow][animStep], 8192);
            }
            if (ytImages != null && animStep < ytAnims[animRow].length) {
                if (animStep == ytAnims[animRow].length) {
					animStep = ytAnims[animRow].length - 1;
				}
                drawYtFrame(graphics, worldX + dx, worldY + dy+20, ytAnims[animRow][animStep], 8192);
            }
            if (touImages != null && animStep < touAnims[animRow].length) {
                if (animStep == touAnims[animRow].length) {
					animStep = touAnims[animRow].length - 1;
				}
                drawTouFrame(graphics, worldX + dx, worldY + dy+20, touAnims[animRow][animStep], 8192);
            }
            if (wqImages != null && animStep < wqAnims[animRow].length) {
                if (animStep == wqAnims[animRow].length) {
					animStep = wqAnims[animRow].length - 1;
				}
                drawWqFrame(graphics, worldX + dx, worldY + dy+20, wqAnims[animRow][animStep], 8192);
            }
        }
        // The message text is chosen by level. Values other than 1, 7, 12 and 15 show only
        // the image.
        if (state == 15) {
        	// The level-up image is drawn 15 pixels left of and 35 pixels above the sprite's
        	// screen position.
        	GameScreen.drawImageIfPresent(graphics, GameScreen.levelUpImage, worldX + dx-15, worldY + dy-55+20);
        	graphics.setFont(MainCanvas.smallFont);
        	graphics.setClip(0, 0, 176, 220);
        	if(level==1)
        		GameScreen.drawOutlinedString(graphics, "灵火咒可以使用", centerX-40, centerY+20, 0, 0xFFFF00);
        	else if(level==7)
        		GameScreen.drawOutlinedString(graphics, "寒冰诀可以使用", centerX-40, centerY+20, 0, 0xFFFF00);
        	else if(level==12)
        		GameScreen.drawOutlinedString(graphics, "炎魔恸可以使用", centerX-40, centerY+20, 0, 0xFFFF00);
        	else if(level==15)
        		GameScreen.drawOutlinedString(graphics, "天雷震可以使用", centerX-40, centerY+20, 0, 0xFFFF00);
        }
        // animRow picks the animation row from state and facing (1 to 4), and animStep picks the step
        // within that row. An unhandled facing leaves animRow and animStep unchanged.
        switch (state)
        {
            
        	// Idle uses rows 0 to 3 by facing. The step advances on every third tick and wraps to
        	// 0 after the last step of the wq row.
        	case 0:
            	switch(facing){
            	case 1:
	            	animRow = 0;
	            	if(ticks%3==0){
	            		animStep++;
	        				if(animStep>=wqAnims[animRow].length)
	        					animStep = 0;
	        		}
            		break;
            	case 2:
	            	animRow = 1;
	            	if(ticks%3==0){
	            		animStep++;
	        				if(animStep>=wqAnims[animRow].length)
	        					animStep = 0;
	        		}
            		break;
            	case 3:
	            	animRow = 2;
	            	if(ticks%3==0){
	            		animStep++;
	        				if(animStep>=wqAnims[animRow].length)
	        					animStep = 0;
	        		}
            		break;
            	case 4:
	            	animRow = 3;
	            	if(ticks%3==0){
	            		animStep++;
	        				if(animStep>=wqAnims[animRow].length)
	        					animStep = 0;
	        		}
            		break;
            	}
            	break;
                
            // Moving uses rows 4 to 7 and wraps to 1 rather than 0, so step 0 appears only when
            // the move starts.
            case 1:
            	switch(facing){
            	case 1:
	            	animRow = 4;
	            	if(ticks%2==0){
	            		animStep++;
	        				if(animStep>=wqAnims[animRow].length)
	        					animStep = 1;
	        		}
            		break;
            	case 2:
	            	animRow = 5;
	            	if(ticks%2==0){
	            		animStep++;
	        				if(animStep>=wqAnims[animRow].length)
	        					animStep = 1;
	        		}
            		break;
            	case 3:
	            	animRow = 6;
	            	if(ticks%2==0){
	            		animStep++;
	        				if(animStep>=wqAnims[animRow].length)
	        					animStep = 1;
	        		}
            		break;
            	case 4:
	            	animRow = 7;
	            	if(ticks%2==0){
	            		animStep++;
	        				if(animStep>=wqAnims[animRow].length)
	        					animStep = 1;
	        		}
            		break;
            	}
            	break;
            	
            // The blinking state reuses the idle rows and pacing; only the shown toggle above
            // differs.
            case 2:
            	switch(facing){
            	case 1:
	            	animRow = 0;
	            	if(ticks%3==0){
	            		animStep++;
	        				if(animStep>=wqAnims[animRow].length)
	        					animStep = 0;
	        		}
	            	break;
            	case 2:
	            	animRow = 1;
	            	if(ticks%3==0){
	            		animStep++;
	        				if(animStep>=wqAnims[animRow].length)
	        					animStep = 0;
	        		}
	            	break;
            	case 3:
	            	animRow = 2;
	            	if(ticks%3==0){
	            		animStep++;
	        				if(animStep>=wqAnims[animRow].length)
	        					animStep = 0;
	        		}
	            	break;
            	case 4:
	            	animRow = 3;
	            	if(ticks%3==0){
	            		animStep++;
	        				if(animStep>=wqAnims[animRow].length)
	        					animStep = 0;
	        		}
	            	break;
            	}
            	break;
                
            // The shake check reads animStep before it is recomputed, so it reacts to the previous
            // tick's step. The sound starts once, at stateTimer 2, and only when saveData[0] is 1.
            // Steps follow stateTimer one-to-one up to 4.
            case 5:
            	// Rows 8 to 11 by facing. Step 2 is set at stateTimer 3, so the previous-step
            	// check calls updateAttacks at stateTimer 4, and from 5 onward the step stays at
            	// 4.
            	switch(facing){
            	case 1:
                	animRow = 8;
            		if(animStep==2)
            			AppConfig.config.updateAttacks();
            		if(GameScreen.saveData[0]==1 && stateTimer == 2)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<=1)
            			animStep = 0;
            		else if(stateTimer>1&&stateTimer<=2)
            			animStep = 1;
            		else if(stateTimer>2&&stateTimer<=3)
            			animStep = 2;
            		else if(stateTimer>3&&stateTimer<=4)
            			animStep = 3;
            		else if(stateTimer>4)
            			animStep = 4;
            		break;
            	case 2:
                	animRow = 9;
            		if(animStep==2)
            			AppConfig.config.updateAttacks();
            		if(GameScreen.saveData[0]==1 && stateTimer == 2)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<=1)
            			animStep = 0;
            		else if(stateTimer>1&&stateTimer<=2)
            			animStep = 1;
            		else if(stateTimer>2&&stateTimer<=3)
            			animStep = 2;
            		else if(stateTimer>3&&stateTimer<=4)
            			animStep = 3;
            		else if(stateTimer>4)
            			animStep = 4;
            		break;
            	case 3:
                	animRow = 10;
            		if(animStep==2)
            			AppConfig.config.updateAttacks();
            		if(GameScreen.saveData[0]==1 && stateTimer == 2)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<=1)
            			animStep = 0;
            		else if(stateTimer>1&&stateTimer<=2)
            			animStep = 1;
            		else if(stateTimer>2&&stateTimer<=3)
            			animStep = 2;
            		else if(stateTimer>3&&stateTimer<=4)
            			animStep = 3;
            		else if(stateTimer>4)
            			animStep = 4;
            		break;
            	case 4:
                	animRow = 11;
            		if(animStep==2)
            			AppConfig.config.updateAttacks();
            		if(GameScreen.saveData[0]==1 && stateTimer == 2)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<=1)
            			animStep = 0;
            		else if(stateTimer>1&&stateTimer<=2)
            			animStep = 1;
            		else if(stateTimer>2&&stateTimer<=3)
            			animStep = 2;
            		else if(stateTimer>3&&stateTimer<=4)
            			animStep = 3;
            		else if(stateTimer>4)
            			animStep = 4;
            		break;
            	}
            	break;
                
            // Step 2 is reached only at stateTimer 3, so handleKey fires once per cast. The key
            // code comes from facing: 1→3, 2→4, 3→1, 4→2.
            case 6:
            	// Rows 32 to 35 by facing, with steps 0 to 3 for stateTimer 1, 2, 3 and 4 onward.
            	// moveSpeed 10 and handleKey happen at stateTimer 3, and updateAttacks follows one
            	// tick later through the previous-step check.
            	switch(facing){
            	case 1:
	            	animRow = 32;
            		if(animStep==2)
            			AppConfig.config.updateAttacks();
            		if(GameScreen.saveData[0]==1 && stateTimer == 2)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<=1)
            			animStep = 0;
            		else if(stateTimer>1&&stateTimer<=2)
            			animStep = 1;
            		else if(stateTimer>2&&stateTimer<=3)
            			animStep = 2;
            		else if(stateTimer>3)
            			animStep = 3;
            		if(animStep==2){
		        		moveSpeed = 10;
		        		AppConfig.config.handleKey(3);
            		}
            		break;
            	case 2:
	            	animRow = 33;
            		if(animStep==2)
            			AppConfig.config.updateAttacks();
            		if(GameScreen.saveData[0]==1 && stateTimer == 2)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<=1)
            			animStep = 0;
            		else if(stateTimer>1&&stateTimer<=2)
            			animStep = 1;
            		else if(stateTimer>2&&stateTimer<=3)
            			animStep = 2;
            		else if(stateTimer>3)
            			animStep = 3;
            		if(animStep==2){
		        		moveSpeed = 10;
		        		AppConfig.config.handleKey(4);
            		}
            		break;
            	case 3:
	            	animRow = 34;
            		if(animStep==2)
            			AppConfig.config.updateAttacks();
            		if(GameScreen.saveData[0]==1 && stateTimer == 2)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<=1)
            			animStep = 0;
            		else if(stateTimer>1&&stateTimer<=2)
            			animStep = 1;
            		else if(stateTimer>2&&stateTimer<=3)
            			animStep = 2;
            		else if(stateTimer>3)
            			animStep = 3;
            		if(animStep==2){
		        		moveSpeed = 10;
		        		AppConfig.config.handleKey(1);
            		}
            		break;
            	case 4:
	            	animRow = 35;
            		if(animStep==2)
            			AppConfig.config.updateAttacks();
            		if(GameScreen.saveData[0]==1 && stateTimer == 2)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<=1)
            			animStep = 0;
            		else if(stateTimer>1&&stateTimer<=2)
            			animStep = 1;
            		else if(stateTimer>2&&stateTimer<=3)
            			animStep = 2;
            		else if(stateTimer>3)
            			animStep = 3;
            		if(animStep==2){
		        		moveSpeed = 10;
		        		AppConfig.config.handleKey(2);
            		}
            		break;
            	}
            	break;
                
            // Same timing and key codes as state 6, on rows 36 to 39.
            case 7:
            	switch(facing){
            	case 1:
	            	animRow = 36;
            		if(animStep==2)
            			AppConfig.config.updateAttacks();
            		if(GameScreen.saveData[0]==1 && stateTimer == 2)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<=1)
            			animStep = 0;
            		else if(stateTimer>1&&stateTimer<=2)
            			animStep = 1;
            		else if(stateTimer>2&&stateTimer<=3)
            			animStep = 2;
            		else if(stateTimer>3)
            			animStep = 3;
            		if(animStep==2){
		        		moveSpeed = 10;
		        		AppConfig.config.handleKey(3);
            		}
            		break;
            	case 2:
	            	animRow = 37;
            		if(animStep==2)
            			AppConfig.config.updateAttacks();
            		if(GameScreen.saveData[0]==1 && stateTimer == 2)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<=1)
            			animStep = 0;
            		else if(stateTimer>1&&stateTimer<=2)
            			animStep = 1;
            		else if(stateTimer>2&&stateTimer<=3)
            			animStep = 2;
            		else if(stateTimer>3)
            			animStep = 3;
            		if(animStep==2){
		        		moveSpeed = 10;
		        		AppConfig.config.handleKey(4);
            		}
            		break;
            	case 3:
	            	animRow = 38;
            		if(animStep==2)
            			AppConfig.config.updateAttacks();
            		if(GameScreen.saveData[0]==1 && stateTimer == 2)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<=1)
            			animStep = 0;
            		else if(stateTimer>1&&stateTimer<=2)
            			animStep = 1;
            		else if(stateTimer>2&&stateTimer<=3)
            			animStep = 2;
            		else if(stateTimer>3)
            			animStep = 3;
            		if(animStep==2){
		        		moveSpeed = 10;
		        		AppConfig.config.handleKey(1);
            		}
            		break;
            	case 4:
	            	animRow = 39;
            		if(animStep==2)
            			AppConfig.config.updateAttacks();
            		if(GameScreen.saveData[0]==1 && stateTimer == 2)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<=1)
            			animStep = 0;
            		else if(stateTimer>1&&stateTimer<=2)
            			animStep = 1;
            		else if(stateTimer>2&&stateTimer<=3)
            			animStep = 2;
            		else if(stateTimer>3)
            			animStep = 3;
            		if(animStep==2){
		        		moveSpeed = 10;
		        		AppConfig.config.handleKey(2);
            		}
            		break;
            	}
            	break;
                
            // Step 2 covers stateTimer 3 and 4. The particle effect is created once, at 4, with an
            // offset that depends on facing.
            case 11:
            	// Rows 12 to 15 by facing. The sound starts at stateTimer 3, when step 2 begins.
            	// The particle offsets from worldX and worldY are -10,0 for facing 1, -20,-10 for
            	// 2, -5,-20 for 3 and 0,-10 for 4, and the new ParticleEffect replaces whatever
            	// AppConfig.config.animation held.
            	switch(facing){
            	case 1:
	            	animRow = 12;
            		if(GameScreen.saveData[0]==1 && stateTimer == 3)
                		AppConfig.config.effectSound.play(false);
            		// Steps after the first last two ticks each: stateTimer 1 and 2 give step 1, 3
            		// and 4 give step 2, 5 and 6 give step 3, and 7 onward gives step 4.
            		if(stateTimer<1)
            			animStep = 0;
            		else if(stateTimer>=1&&stateTimer<3)
            			animStep = 1;
            		else if(stateTimer>=3&&stateTimer<5)
            			animStep = 2;
            		else if(stateTimer>=5&&stateTimer<7)
            			animStep = 3;
            		else if(stateTimer>=7)
            			animStep = 4;
            		if(animStep==2 && stateTimer == 4)
            			AppConfig.config.animation = new ParticleEffect(this, AppConfig.config, worldX-10, worldY);
            		break;
            	case 2:
	            	animRow = 13;
            		if(GameScreen.saveData[0]==1 && stateTimer == 3)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<1)
            			animStep = 0;
            		else if(stateTimer>=1&&stateTimer<3)
            			animStep = 1;
            		else if(stateTimer>=3&&stateTimer<5)
            			animStep = 2;
            		else if(stateTimer>=5&&stateTimer<7)
            			animStep = 3;
            		else if(stateTimer>=7)
            			animStep = 4;
            		if(animStep==2 && stateTimer == 4){
            			AppConfig.config.animation = new ParticleEffect(this, AppConfig.config, worldX-20, worldY-10);
            		}
            		break;
            	case 3:
	            	animRow = 14;
            		if(GameScreen.saveData[0]==1 && stateTimer == 3)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<1)
            			animStep = 0;
            		else if(stateTimer>=1&&stateTimer<3)
            			animStep = 1;
            		else if(stateTimer>=3&&stateTimer<5)
            			animStep = 2;
            		else if(stateTimer>=5&&stateTimer<7)
            			animStep = 3;
            		else if(stateTimer>=7)
            			animStep = 4;
            		if(animStep==2 && stateTimer == 4){
            			AppConfig.config.animation = new ParticleEffect(this, AppConfig.config, worldX-5, worldY-20);
            		}
            		break;
            	case 4:
	            	animRow = 15;
            		if(GameScreen.saveData[0]==1 && stateTimer == 3)
                		AppConfig.config.effectSound.play(false);
            		if(stateTimer<1)
            			animStep = 0;
            		else if(stateTimer>=1&&stateTimer<3)
            			animStep = 1;
            		else if(stateTimer>=3&&stateTimer<5)
            			animStep = 2;
            		else if(stateTimer>=5&&stateTimer<7)
            			animStep = 3;
            		else if(stateTimer>=7)
            			animStep = 4;
            		if(animStep==2 && stateTimer == 4){
            			AppConfig.config.animation = new ParticleEffect(this, AppConfig.config, worldX, worldY-10);
            		}
            		break;
            	}
            	break;
                
            // The screen shakes on even ticks during step 1, which lasts 14 ticks. At step 2, from
            // stateTimer 15, the soldier images are released.
            case 12:
            	// Rows 16 to 19 by facing. The opening clip in the draw block runs during
            	// stateTimer 1 to 4, inside step 1. From stateTimer 15 the soldier images are set
            	// to null again on every tick.
            	switch(facing){
            	case 1:
	            	animRow = 16;
            		if(animStep==1&&stateTimer%2==0)
            			AppConfig.config.updateAttacks();
            		if(stateTimer<1)
            			animStep = 0;
            		else if(stateTimer>=1&&stateTimer<15)
            			animStep = 1;
            		else if(stateTimer>=15)
            			animStep = 2;
            		if(animStep==2){
            			GameScreen.soldierImage1 = null;
            			GameScreen.soldierImage2 = null;
            		}
            		break;
            	case 2:
	            	animRow = 17;
            		if(animStep==1&&stateTimer%2==0)
            			AppConfig.config.updateAttacks();
            		if(stateTimer<1)
            			animStep = 0;
            		else if(stateTimer>=1&&stateTimer<15)
            			animStep = 1;
            		else if(stateTimer>=15)
            			animStep = 2;
            		if(animStep==2){
            			GameScreen.soldierImage1 = null;
            			GameScreen.soldierImage2 = null;
            		}
            		break;
            	case 3:
	            	animRow = 18;
            		if(animStep==1&&stateTimer%2==0)
            			AppConfig.config.updateAttacks();
            		if(stateTimer<1)
            			animStep = 0;
            		else if(stateTimer>=1&&stateTimer<15)
            			animStep = 1;
            		else if(stateTimer>=15)
            			animStep = 2;
            		if(animStep==2){
            			GameScreen.soldierImage1 = null;
            			GameScreen.soldierImage2 = null;
            		}
            		break;
            	case 4:
	            	animRow = 19;
            		if(animStep==1&&stateTimer%2==0)
            			AppConfig.config.updateAttacks();
            		if(stateTimer<1)
            			animStep = 0;
            		else if(stateTimer>=1&&stateTimer<15)
            			animStep = 1;
            		else if(stateTimer>=15)
            			animStep = 2;
            		if(animStep==2){
            			GameScreen.soldierImage1 = null;
            			GameScreen.soldierImage2 = null;
            		}
            		break;
            	}
            	break;
                
            // Rows 20 to 23 by facing. Step 1 covers stateTimer 1 to 4 and step 2 starts at 5. The
            // fire ring started by setState(13) is not tied to this state and keeps drawing until
            // effectTimer reaches 0, even if the action ends first.
            case 13:
            	switch(facing){
            	case 1:
	            	animRow = 20;
            		if(stateTimer<1)
            			animStep = 0;
            		else if(stateTimer>=1&&stateTimer<5)
            			animStep = 1;
            		else if(stateTimer>=5)
            			animStep = 2;
            		break;
            	case 2:
	            	animRow = 21;
            		if(stateTimer<1)
            			animStep = 0;
            		else if(stateTimer>=1&&stateTimer<5)
            			animStep = 1;
            		else if(stateTimer>=5)
            			animStep = 2;
            		break;
            	case 3:
	            	animRow = 22;
            		if(stateTimer<1)
            			animStep = 0;
            		else if(stateTimer>=1&&stateTimer<5)
            			animStep = 1;
            		else if(stateTimer>=5)
            			animStep = 2;
            		break;
            	case 4:
	            	animRow = 23;
            		if(stateTimer<1)
            			animStep = 0;
            		else if(stateTimer>=1&&stateTimer<5)
            			animStep = 1;
            		else if(stateTimer>=5)
            			animStep = 2;
            		break;
            	}
            	break;
                
            // Step 0 lasts 21 ticks and step 1 lasts 29 ticks. flashImages is cleared during
            // stateTimer 50 to 54. From 55 onward, animStep keeps its last value.
            case 14:
            	// Rows 24 to 27 by facing. The previous step is 1 for checks at stateTimer 22 to
            	// 50, so updateAttacks fires on the even ticks in that range.
            	switch(facing){
            	case 1:
	            	animRow = 24;
            		if(animStep!=0&&animStep!=2&&stateTimer%2==0)
            			AppConfig.config.updateAttacks();
            		if(stateTimer<21)
            			animStep = 0;
            		else if(stateTimer>=21&&stateTimer<50)
            			animStep = 1;
            		else if(stateTimer>=50&&stateTimer<55){
            			animStep = 2;
            			GameScreen.flashImages = null;
            		}
            		break;
            	case 2:
	            	animRow = 25;
            		if(animStep!=0&&animStep!=2&&stateTimer%2==0)
            			AppConfig.config.updateAttacks();
            		if(stateTimer<21)
            			animStep = 0;
            		else if(stateTimer>=21&&stateTimer<50)
            			animStep = 1;
            		else if(stateTimer>=50&&stateTimer<55){
            			animStep = 2;
            			GameScreen.flashImages = null;
            		}
            		break;
            	case 3:
	            	animRow = 26;
            		if(animStep!=0&&animStep!=2&&stateTimer%2==0)
            			AppConfig.config.updateAttacks();
            		if(stateTimer<21)
            			animStep = 0;
            		else if(stateTimer>=21&&stateTimer<50)
            			animStep = 1;
            		else if(stateTimer>=50&&stateTimer<55){
            			animStep = 2;
            			GameScreen.flashImages = null;
            		}
            		break;
            	case 4:
	            	animRow = 27;
            		if(animStep!=0&&animStep!=2&&stateTimer%2==0)
            			AppConfig.config.updateAttacks();
            		if(stateTimer<21)
            			animStep = 0;
            		else if(stateTimer>=21&&stateTimer<50)
            			animStep = 1;
            		else if(stateTimer>=50&&stateTimer<55){
            			animStep = 2;
            			GameScreen.flashImages = null;
            		}
            		break;
            	}
            	break;
                
            // The level-up row does not depend on facing. levelUpImage is released from
            // stateTimer 20 onward.
            case 15:
            	// Row 28 for every facing. Step 0 lasts until stateTimer 1, step 1 covers 2 to 19,
            	// and step 2 starts at 20.
            	animRow = 28;
        		if(stateTimer<2)
        			animStep = 0;
        		else if(stateTimer>=2&&stateTimer<20)
        			animStep = 1;
        		else if(stateTimer>=20){
        			animStep = 2;
        			GameScreen.levelUpImage = null;
        		}
            	break;
        }
        
        
        // An action ends when its step goes past the yt row length. The sprite then returns to
        // idle, stateTimer is frozen at 5000, GameScreen.busy is cleared and the shared cached
        // images are released.
        if (animStep >= ytAnims[animRow].length) {
			stateTimer = 5000;
			animStep = 0;
            state = 0;
			GameScreen.busy = false;
			GameScreen.t0Image = null;
			GameScreen.wuImage = null;
			GameScreen.shuangImage = null;
			GameScreen.zhanImage = null;
		}
    }
    
    /**
     * A new action starts only from idle, so requests made during another action are ignored. The
     * exception is 2, which always restarts. Codes not listed are ignored. State 1 keeps
     * stateTimer, while every other code resets it to 0.
     */
    public final void setState(final byte code) {
    	if(this.state==0){
            switch (code) {
            case 1:
            	// Unlike the other codes, this one does not reset stateTimer, so the move state
            	// starts with whatever value stateTimer holds.
            	state = 1;
            	animStep = 0;
            	break;
            case 5:
    			stateTimer = 0;
            	state = 5;
            	animStep = 0;
            	break;
            case 6:
        		stateTimer = 0;
            	state = 6;
            	animStep = 0;
        		break;
            case 7:
    			stateTimer = 0;
            	state = 7;
            	animStep = 0;
            	break;
            case 11:
        		stateTimer = 0;
            	state = 11;
            	animStep = 0;
        		break;
            case 12:
    			stateTimer = 0;
            	state = 12;
            	animStep = 0;
            	break;
            case 13:
        		stateTimer = 0;
            	state = 13;
            	animStep = 0;
        		// effectTimer 50 gives the fire ring 50 renders. The ring starts together with
        		// state 13 but runs on its own countdown.
        		effectTimer = 50;
        		effectActive = true;
            	break;
            case 14:
        		stateTimer = 0;
            	state = 14;
            	animStep = 0;
        		break;
            case 15:
    			stateTimer = 0;
            	state = 15;
            	animStep = 0;
            	break;
            }
    	}
        
		// Checked after the idle-only switch, so code 2 also replaces an action already running
		// and restarts the step at 0.
		if (code == 2) {
			stateTimer = 0;
			state = 2;
        	animStep = 0;
		}
    }
    
    /**
     * frame is a frame index. Each part is drawn at x, y plus the part's offset, using the top-left
     * anchor 0. Nothing is drawn unless mode is 8192.
     */
    private void drawYtFrame(final Graphics graphics, final int x, final int y, final int frame, final int mode) {
        if (mode == 8192) {
            for (int i = 0; i < ytFrames[frame].length; ++i) {
                drawYtPart(graphics, x + ytFrames[frame][i][1], y + ytFrames[frame][i][2], ytFrames[frame][i][0], mode);
            }
        }
    }
    
    /**
     * Same as drawYtFrame for the wq layer, which render draws last and so on top.
     */
    private void drawWqFrame(final Graphics graphics, final int x, final int y, final int frame, final int mode) {
        if (mode == 8192) {
            for (int i = 0; i < wqFrames[frame].length; ++i) {
                drawWqPart(graphics, x + wqFrames[frame][i][1], y + wqFrames[frame][i][2], wqFrames[frame][i][0], mode);
            }
        }
    }
    
    /**
     * Same as drawYtFrame for the tou layer.
     */
    private void drawTouFrame(final Graphics graphics, final int x, final int y, final int frame, final int mode) {
        if (mode == 8192) {
            for (int i = 0; i < touFrames[frame].length; ++i) {
                drawTouPart(graphics, x + touFrames[frame][i][1], y + touFrames[frame][i][2], touFrames[frame][i][0], mode);
            }
        }
    }
    
    /**
     * Same as drawYtFrame for the x layer, which render draws first and so at the bottom.
     */
    private void drawXFrame(final Graphics graphics, final int x, final int y, final int frame, final int mode) {
        if (mode == 8192) {
            for (int i = 0; i < xFrames[frame].length; ++i) {
                drawXPart(graphics, x + xFrames[frame][i][1], y + xFrames[frame][i][2], xFrames[frame][i][0], mode);
            }
        }
    }
    
    /**
     * Null slots come from images whose creation threw in loadYtImages, and they are skipped here.
     */
    private void drawYtPart(final Graphics graphics, final int x, final int y, final int image, final int mode) {
        if (mode == 8192 && ytImages[image] != null) {
            graphics.drawImage(ytImages[image], x, y, 0);
        }
    }
    
    private void drawWqPart(final Graphics graphics, final int x, final int y, final int image, final int mode) {
        if (mode == 8192 && wqImages[image] != null) {
            graphics.drawImage(wqImages[image], x, y, 0);
        }
    }
    
    private void drawTouPart(final Graphics graphics, final int x, final int y, final int image, final int mode) {
        if (mode == 8192 && touImages[image] != null) {
            graphics.drawImage(touImages[image], x, y, 0);
        }
    }
    
    private void drawXPart(final Graphics graphics, final int x, final int y, final int image, final int mode) {
        if (mode == 8192 && xImages[image] != null) {
            graphics.drawImage(xImages[image], x, y, 0);
        }
    }
}
