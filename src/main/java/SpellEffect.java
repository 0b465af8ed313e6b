import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Spell-casting character drawn from four layered sprite sets (x, yt, tou, wq), each loaded from
 * its own pak archive. render() both draws and advances the animation state, so it must be called
 * exactly once per tick. tickCounter, abilityArg and effectTimer all step on each call.
 */
public final class SpellEffect extends Sprite
{
    String label2;

	public Image[] touImages;
    public Image[] ytImages;
    public Image[] wqImages;
    public Image[] xImages;
    public short[][] touRects;
    public short[][] ytRects;
    public short[][] wqRects;
    public short[][] xRects;
    public short[][] touAnchors;
    public short[][] ytAnchors;
    public short[][] wqAnchors;
    public short[][] xAnchors;
    public short[][][] touFrames;
    public short[][][] ytFrames;
    public short[][][] wqFrames;
    public short[][][] xFrames;
    Image sheet;
    PakArchive pak;
    int counter;
    int effectTimer;
    boolean effectActive;
    short[] tempData;
    int pendingX;
    int pendingY;
    int pendingZ;
    int pendingSlotA;
    int pendingSlotB;
    
    public SpellEffect()
    {
        super();
        counter = 0;
        effectTimer = 0;
        effectActive = false;
        pendingX = 0;
        pendingY = 0;
        pendingZ = 0;
        pendingSlotA = 0;
        pendingSlotB = 0;
        jumpPower = 0;
        jumpStep = 0;
        frameIndex = 0;
        slotIndex = 0;
        cooldown = 120;
        baseCooldown = 120;
        maxHp = 150;
        hp = 150;
        radius = 30;
        circleRadius = 30;
        speedX = 4;
        stepCounter = 20;
        stepInterval = 20;
        bounceFrames = 35;
        homingTimer = 1;
        shakeAmplitude = -11;
        shakeFrequency = 2;
        boundaryLeft = 22;
        boundaryRight = 25;
        tempData = null;
        pak = null;
        
        // Each archive follows the same order: rects, then frames, then anchors, then images. The
        // image array is sized from the rect count, and the loader walks the rects, so rects must
        // be parsed before load*Images runs. The loader also reads the pak field, so pak must
        // point at the right archive when it is called.
        pak = new PakArchive("/yt.pak", true);
        // tempData is cleared before each decode so the previous table can be collected before the
        // next one is built.
        tempData = null;
        tempData = GameScreen.decodeShorts(pak.readBytes("/yt.txt"));
        ytRects = parseRects(tempData);
        tempData = null;
        tempData = GameScreen.decodeShorts(pak.readBytes("/yf.txt"));
        ytFrames = parseFrames(tempData);
        tempData = null;
        tempData = GameScreen.decodeShorts(pak.readBytes("/ya.txt"));
        ytAnchors = parseAnchors(tempData);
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
        xAnchors = parseAnchors(tempData);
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
        touAnchors = parseAnchors(tempData);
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
        wqAnchors = parseAnchors(tempData);
        wqImages = new Image[wqRects.length];
        loadWqImages("/w1.png");
        
        // The last sprite sheet is only needed while cutting pieces out, so it is dropped here and
        // the collector is asked to reclaim the sheets.
        sheet = null;
        System.gc();
        initSprite();
        pak = null;
        tempData = null;
        System.gc();
    }
    
    /**
     * Layout: [1] holds the rect count and the rects start at [2], four shorts each, as x0, y0,
     * x1, y1. Width is x1 - x0 and height is y1 - y0. For example, a count of 2 reads [2..5] and
     * [6..9].
     */
    private static short[][] parseRects(final short[] shortArray) {
        final short[][] array = new short[shortArray[1]][4];
        for (int i = 0; i < array.length; ++i) {
            for (int n = 0; n < 4; ++n) {
                array[i][n] = shortArray[i * 4 + n + 2];
            }
        }
        return array;
    }
    
    /**
     * Layout: [1] holds the group count n, and [2..n+1] hold each group's length. Data starts at 2
     * + n + 1, and each group is followed by one extra short that is skipped. For example, with n
     * = 2 and lengths 3 and 2, group 0 is [5..7] and group 1 is [9..10]. Each value is a frame
     * index into the matching *Frames table.
     */
    private static short[][] parseAnchors(final short[] array) {
        final short[][] array2 = new short[array[1]][];
        int n = 0;
        int n2 = 2 + array[1] + 1;
        for (int i = 0; i < array2.length; ++i) {
            final short[] array3 = new short[array[2 + i]];
            // n holds the previous group's length plus one, so the read position moves past that
            // group and its trailing short.
            n2 += n;
            n = 0;
            for (int j = 0; j < array3.length; ++j) {
                array3[j] = array[n2 + j];
                ++n;
            }
            ++n;
            array2[i] = array3;
        }
        return array2;
    }
    
    /**
     * Same header as parseAnchors: [1] is the frame count, followed by the part counts, then one
     * skipped short. Each part is three shorts, image index, x offset and y offset, and each frame
     * is followed by one skipped short. For example, a frame of 2 parts takes 6 shorts and the
     * next frame begins 7 shorts later.
     */
    private static short[][][] parseFrames(final short[] array) {
        final short[] array2 = new short[array[1]];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = array[2 + i];
        }
        for (int j = 0; j < array2.length; ++j) {
            if (array2[0] < array2[j]) {
                array2[0] = array2[j];
            }
        }
        final short[][][] array3 = new short[array[1]][array2[0]][3];
        int n = 0;
        int n2 = 2 + array[1] + 1;
        for (int k = 0; k < array3.length; ++k) {
            final short[][] array4 = new short[array[2 + k]][3];
            n2 += n;
            n = 0;
            for (int l = 0; l < array4.length; ++l) {
                array4[l][0] = array[n2 + l * 3];
                ++n;
                array4[l][1] = array[n2 + l * 3 + 1];
                ++n;
                array4[l][2] = array[n2 + l * 3 + 2];
                ++n;
            }
            ++n;
            array3[k] = array4;
        }
        return array3;
    }
    /**
     * Cuts every rect out of the sheet into its own image with alpha. An entry whose creation
     * throws stays null, and drawYtPart skips null entries.
     */
    public final void loadYtImages(final String s) {
        sheet = pak.loadImage(s);
        for (int i = 0; i < ytRects.length; ++i) {
            final Image image = Image.createImage(ytRects[i][2] - ytRects[i][0], ytRects[i][3] - ytRects[i][1]);
            final int[] rgb = new int[(ytRects[i][2] - ytRects[i][0]) * (ytRects[i][3] - ytRects[i][1])];
            final short n = ytRects[i][0];
            final short n2 = ytRects[i][1];
            final Graphics graphics = image.getGraphics();
            // The mutable image is first filled with white (0xFFFFFF). The sheet is then drawn
            // shifted by -x0, -y0 so that the rect's corner lands at 0,0.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.drawImage(sheet, 0 - n, 0 - n2, 0);
            image.getRGB(rgb, 0, ytRects[i][2] - ytRects[i][0], 0, 0, ytRects[i][2] - ytRects[i][0], ytRects[i][3] - ytRects[i][1]);
            int j = 0;
            while (j < rgb.length) {
                // Only pixels exactly equal to MainCanvas.backgroundColor become 0, which is fully
                // transparent once processAlpha is true. The comparison uses the full ARGB value
                // that getRGB returns.
                if (rgb[j] == MainCanvas.backgroundColor) {
                    rgb[j] = 0; 
                }
                ++j;
            }
            try {
                ytImages[i] = Image.createRGBImage(rgb, ytRects[i][2] - ytRects[i][0], ytRects[i][3] - ytRects[i][1], true);
            }
            catch (Exception ex) {
                final StringBuffer sb = new StringBuffer();
                System.out.println(sb.append("eeeeeeee   ").append(i).append("   ").append(ex.toString()).toString());
            }
        }
    }
    
    /**
     * Same cutting process as loadYtImages, applied to the wq rects.
     */
    public final void loadWqImages(final String s) {
        sheet = pak.loadImage(s);
        for (int i = 0; i < wqRects.length; ++i) {
            final Image image = Image.createImage(wqRects[i][2] - wqRects[i][0], wqRects[i][3] - wqRects[i][1]);
            final int[] rgb = new int[(wqRects[i][2] - wqRects[i][0]) * (wqRects[i][3] - wqRects[i][1])];
            final short n = wqRects[i][0];
            final short n2 = wqRects[i][1];
            final Graphics graphics = image.getGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.drawImage(sheet, 0 - n, 0 - n2, 0);
            image.getRGB(rgb, 0, wqRects[i][2] - wqRects[i][0], 0, 0, wqRects[i][2] - wqRects[i][0], wqRects[i][3] - wqRects[i][1]);
            int j = 0;
            while (j < rgb.length) {
                if (rgb[j] == MainCanvas.backgroundColor) {
                    rgb[j] = 0;
                }
                ++j;
            }
            try {
                wqImages[i] = Image.createRGBImage(rgb, wqRects[i][2] - wqRects[i][0], wqRects[i][3] - wqRects[i][1], true);
            }
            catch (Exception ex) {
                final StringBuffer sb = new StringBuffer();
                System.out.println(sb.append("eeeeeeee   ").append(i).append("   ").append(ex.toString()).toString());
            }
        }
    }
    
    /**
     * Same cutting process as loadYtImages, applied to the tou rects.
     */
    public final void loadTouImages(final String s) {
        sheet = pak.loadImage(s);
        for (int i = 0; i < touRects.length; ++i) {
            final Image image = Image.createImage(touRects[i][2] - touRects[i][0], touRects[i][3] - touRects[i][1]);
            final int[] rgb = new int[(touRects[i][2] - touRects[i][0]) * (touRects[i][3] - touRects[i][1])];
            final short n = touRects[i][0];
            final short n2 = touRects[i][1];
            final Graphics graphics = image.getGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.drawImage(sheet, 0 - n, 0 - n2, 0);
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
                final StringBuffer sb = new StringBuffer();
                System.out.println(sb.append("eeeeeeee   ").append(i).append("   ").append(ex.toString()).toString());
            }
        }
    }
    
    /**
     * Same cutting process as loadYtImages, applied to the x rects.
     */
    public final void loadXImages(final String s) {
        sheet = pak.loadImage(s);
        for (int i = 0; i < xRects.length; ++i) {
            final Image image = Image.createImage(xRects[i][2] - xRects[i][0], xRects[i][3] - xRects[i][1]);
            final int[] rgb = new int[(xRects[i][2] - xRects[i][0]) * (xRects[i][3] - xRects[i][1])];
            final short n = xRects[i][0];
            final short n2 = xRects[i][1];
            final Graphics graphics = image.getGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.drawImage(sheet, 0 - n, 0 - n2, 0);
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
                final StringBuffer sb = new StringBuffer();
                System.out.println(sb.append("eeeeeeee   ").append(i).append("   ").append(ex.toString()).toString());
            }
        }
    }
    
    /**
     * Setting abilityArg to 4999 stops render from counting it any further.
     */
    public final void resetState() {
        abilityArg = 4999;
        state = 0;
    }
    
    /**
     * n and n2 are the screen offsets added to worldX and worldY. Everything is drawn 20 pixels
     * below worldY.
     */
    public final void render(final Graphics graphics, final int n, final int n2) {
        ++tickCounter;
        // abilityArg is the tick count since the current action started. It stops at 4999, and the
        // value 5000 set at action end also stays frozen.
        if (abilityArg < 4999) {
			abilityArg++;
		}
        centerX = worldX + n;
        centerY = worldY + n2;
        // State 1 only lasts while a key is held or the connected flag is set. Otherwise the
        // sprite returns to idle at frame 0.
        if (state == 1) {
			if (!GameScreen.key1Held && !GameScreen.downKeyPressed && !GameScreen.key3Held && !GameScreen.connected) {
				slotB = 0;
				state = 0;
			}
		}
        // speedX is reset to 4 every tick. The value 10 set in states 6 and 7 therefore lasts for
        // a single tick.
        speedX = 4;

        GameScreen.fillCenteredEllipse(graphics, centerX, centerY+20, 18, 12, 0, 0, 0);
        // This makes the layers blink by turning them on for even abilityArg values and off for
        // odd ones.
        if (state == 2) {
			if (abilityArg % 2 == 0) {
				System.out.println("t");
	        	layersVisible = true;
			} else {
				System.out.println("f");
	        	layersVisible = false;
			}
		}
        if (state == 12) {
        	// The clip opens outward from centerX + 5 by 10 pixels on each side per tick. For
        	// example, abilityArg 3 gives x = centerX - 25 and width 60. From abilityArg 5 onward,
        	// no clip is set.
        	if(abilityArg<5){
        		graphics.setClip(centerX-52+57-abilityArg*10, centerY-15, abilityArg*20, 61);
        	}
    		GameScreen.drawRotatedImage(graphics, GameScreen.soldierImage1, centerX-52, centerY-15, 0);
    		GameScreen.drawRotatedImage(graphics, GameScreen.soldierImage2, centerX, centerY-15, 0);
    		// The clip is restored to a fixed 176 x 220 area instead of MainCanvas.screenWidth and
    		// screenHeight.
    		graphics.setClip(0, 0, 176, 220);
        }
        // This runs for the 50 ticks armed by setState(13). fireImages2 is indexed with
        // effectTimer % 3, so it needs at least three entries. The array is released when the
        // timer reaches 0.
        if (effectActive) {
        	AppConfig.config.shakeScreen();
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
        // Each layer is skipped when slotB is past its own row.
        if (layersVisible) {
            	graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (xImages != null && slotB < xAnchors[slotA].length) {
                if (slotB == xAnchors[slotA].length) {
					slotB = xAnchors[slotA].length - 1;
				}
                drawXFrame(graphics, worldX + n, worldY + n2+20, xAnchors[slotA][slotB], 8192);
            }
            if (ytImages != null && slotB < ytAnchors[slotA].length) {
                if (slotB == ytAnchors[slotA].length) {
					slotB = ytAnchors[slotA].length - 1;
				}
                drawYtFrame(graphics, worldX + n, worldY + n2+20, ytAnchors[slotA][slotB], 8192);
            }
            if (touImages != null && slotB < touAnchors[slotA].length) {
                if (slotB == touAnchors[slotA].length) {
					slotB = touAnchors[slotA].length - 1;
				}
                drawTouFrame(graphics, worldX + n, worldY + n2+20, touAnchors[slotA][slotB], 8192);
            }
            if (wqImages != null && slotB < wqAnchors[slotA].length) {
                if (slotB == wqAnchors[slotA].length) {
					slotB = wqAnchors[slotA].length - 1;
				}
                drawWqFrame(graphics, worldX + n, worldY + n2+20, wqAnchors[slotA][slotB], 8192);
            }
        }
        // The message text is chosen by homingTimer. Values other than 1, 7, 12 and 15 show only
        // the image.
        if (state == 15) {
        	GameScreen.drawImageIfPresent(graphics, GameScreen.levelUpImage, worldX + n-15, worldY + n2-55+20);
        	graphics.setFont(MainCanvas.smallFont);
        	graphics.setClip(0, 0, 176, 220);
        	if(homingTimer==1)
        		GameScreen.drawOutlinedString(graphics, "灵火咒可以使用", centerX-40, centerY+20, 0, 0xFFFF00);
        	else if(homingTimer==7)
        		GameScreen.drawOutlinedString(graphics, "寒冰诀可以使用", centerX-40, centerY+20, 0, 0xFFFF00);
        	else if(homingTimer==12)
        		GameScreen.drawOutlinedString(graphics, "炎魔恸可以使用", centerX-40, centerY+20, 0, 0xFFFF00);
        	else if(homingTimer==15)
        		GameScreen.drawOutlinedString(graphics, "天雷震可以使用", centerX-40, centerY+20, 0, 0xFFFF00);
        }
        // slotA picks the animation row from state and stateId (1 to 4), and slotB picks the step
        // within that row. An unhandled stateId leaves slotA and slotB unchanged.
        switch (state)
        {
            
        	// Idle loops forever, moving one step every 3 ticks and wrapping to 0.
        	case 0:
            	switch(stateId){
            	case 1:
	            	slotA = 0;
	            	if(tickCounter%3==0){
	            		slotB++;
	        				if(slotB>=wqAnchors[slotA].length)
	        					slotB = 0;
	        		}
            		break;
            	case 2:
	            	slotA = 1;
	            	if(tickCounter%3==0){
	            		slotB++;
	        				if(slotB>=wqAnchors[slotA].length)
	        					slotB = 0;
	        		}
            		break;
            	case 3:
	            	slotA = 2;
	            	if(tickCounter%3==0){
	            		slotB++;
	        				if(slotB>=wqAnchors[slotA].length)
	        					slotB = 0;
	        		}
            		break;
            	case 4:
	            	slotA = 3;
	            	if(tickCounter%3==0){
	            		slotB++;
	        				if(slotB>=wqAnchors[slotA].length)
	        					slotB = 0;
	        		}
            		break;
            	}
            	break;
                
            // State 1 moves one step every 2 ticks and wraps to step 1, so step 0 only plays on
            // entry.
            case 1:
            	switch(stateId){
            	case 1:
	            	slotA = 4;
	            	if(tickCounter%2==0){
	            		slotB++;
	        				if(slotB>=wqAnchors[slotA].length)
	        					slotB = 1;
	        		}
            		break;
            	case 2:
	            	slotA = 5;
	            	if(tickCounter%2==0){
	            		slotB++;
	        				if(slotB>=wqAnchors[slotA].length)
	        					slotB = 1;
	        		}
            		break;
            	case 3:
	            	slotA = 6;
	            	if(tickCounter%2==0){
	            		slotB++;
	        				if(slotB>=wqAnchors[slotA].length)
	        					slotB = 1;
	        		}
            		break;
            	case 4:
	            	slotA = 7;
	            	if(tickCounter%2==0){
	            		slotB++;
	        				if(slotB>=wqAnchors[slotA].length)
	        					slotB = 1;
	        		}
            		break;
            	}
            	break;
            	
            case 2:
            	switch(stateId){
            	case 1:
	            	slotA = 0;
	            	if(tickCounter%3==0){
	            		slotB++;
	        				if(slotB>=wqAnchors[slotA].length)
	        					slotB = 0;
	        		}
	            	break;
            	case 2:
	            	slotA = 1;
	            	if(tickCounter%3==0){
	            		slotB++;
	        				if(slotB>=wqAnchors[slotA].length)
	        					slotB = 0;
	        		}
	            	break;
            	case 3:
	            	slotA = 2;
	            	if(tickCounter%3==0){
	            		slotB++;
	        				if(slotB>=wqAnchors[slotA].length)
	        					slotB = 0;
	        		}
	            	break;
            	case 4:
	            	slotA = 3;
	            	if(tickCounter%3==0){
	            		slotB++;
	        				if(slotB>=wqAnchors[slotA].length)
	        					slotB = 0;
	        		}
	            	break;
            	}
            	break;
                
            // The shake check reads slotB before it is recomputed, so it reacts to the previous
            // tick's step. The sound starts once, at abilityArg 2, and only when saveData[0] is 1.
            // Steps follow abilityArg one-to-one up to 4.
            case 5:
            	switch(stateId){
            	case 1:
                	slotA = 8;
            		if(slotB==2)
            			AppConfig.config.shakeScreen();
            		if(GameScreen.saveData[0]==1 && abilityArg == 2)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<=1)
            			slotB = 0;
            		else if(abilityArg>1&&abilityArg<=2)
            			slotB = 1;
            		else if(abilityArg>2&&abilityArg<=3)
            			slotB = 2;
            		else if(abilityArg>3&&abilityArg<=4)
            			slotB = 3;
            		else if(abilityArg>4)
            			slotB = 4;
            		break;
            	case 2:
                	slotA = 9;
            		if(slotB==2)
            			AppConfig.config.shakeScreen();
            		if(GameScreen.saveData[0]==1 && abilityArg == 2)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<=1)
            			slotB = 0;
            		else if(abilityArg>1&&abilityArg<=2)
            			slotB = 1;
            		else if(abilityArg>2&&abilityArg<=3)
            			slotB = 2;
            		else if(abilityArg>3&&abilityArg<=4)
            			slotB = 3;
            		else if(abilityArg>4)
            			slotB = 4;
            		break;
            	case 3:
                	slotA = 10;
            		if(slotB==2)
            			AppConfig.config.shakeScreen();
            		if(GameScreen.saveData[0]==1 && abilityArg == 2)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<=1)
            			slotB = 0;
            		else if(abilityArg>1&&abilityArg<=2)
            			slotB = 1;
            		else if(abilityArg>2&&abilityArg<=3)
            			slotB = 2;
            		else if(abilityArg>3&&abilityArg<=4)
            			slotB = 3;
            		else if(abilityArg>4)
            			slotB = 4;
            		break;
            	case 4:
                	slotA = 11;
            		if(slotB==2)
            			AppConfig.config.shakeScreen();
            		if(GameScreen.saveData[0]==1 && abilityArg == 2)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<=1)
            			slotB = 0;
            		else if(abilityArg>1&&abilityArg<=2)
            			slotB = 1;
            		else if(abilityArg>2&&abilityArg<=3)
            			slotB = 2;
            		else if(abilityArg>3&&abilityArg<=4)
            			slotB = 3;
            		else if(abilityArg>4)
            			slotB = 4;
            		break;
            	}
            	break;
                
            // Step 2 is reached only at abilityArg 3, so handleKey fires once per cast. The key
            // code comes from stateId: 1→3, 2→4, 3→1, 4→2.
            case 6:
            	switch(stateId){
            	case 1:
	            	slotA = 32;
            		if(slotB==2)
            			AppConfig.config.shakeScreen();
            		if(GameScreen.saveData[0]==1 && abilityArg == 2)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<=1)
            			slotB = 0;
            		else if(abilityArg>1&&abilityArg<=2)
            			slotB = 1;
            		else if(abilityArg>2&&abilityArg<=3)
            			slotB = 2;
            		else if(abilityArg>3)
            			slotB = 3;
            		if(slotB==2){
		        		speedX = 10;
		        		AppConfig.config.handleKey(3);
            		}
            		break;
            	case 2:
	            	slotA = 33;
            		if(slotB==2)
            			AppConfig.config.shakeScreen();
            		if(GameScreen.saveData[0]==1 && abilityArg == 2)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<=1)
            			slotB = 0;
            		else if(abilityArg>1&&abilityArg<=2)
            			slotB = 1;
            		else if(abilityArg>2&&abilityArg<=3)
            			slotB = 2;
            		else if(abilityArg>3)
            			slotB = 3;
            		if(slotB==2){
		        		speedX = 10;
		        		AppConfig.config.handleKey(4);
            		}
            		break;
            	case 3:
	            	slotA = 34;
            		if(slotB==2)
            			AppConfig.config.shakeScreen();
            		if(GameScreen.saveData[0]==1 && abilityArg == 2)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<=1)
            			slotB = 0;
            		else if(abilityArg>1&&abilityArg<=2)
            			slotB = 1;
            		else if(abilityArg>2&&abilityArg<=3)
            			slotB = 2;
            		else if(abilityArg>3)
            			slotB = 3;
            		if(slotB==2){
		        		speedX = 10;
		        		AppConfig.config.handleKey(1);
            		}
            		break;
            	case 4:
	            	slotA = 35;
            		if(slotB==2)
            			AppConfig.config.shakeScreen();
            		if(GameScreen.saveData[0]==1 && abilityArg == 2)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<=1)
            			slotB = 0;
            		else if(abilityArg>1&&abilityArg<=2)
            			slotB = 1;
            		else if(abilityArg>2&&abilityArg<=3)
            			slotB = 2;
            		else if(abilityArg>3)
            			slotB = 3;
            		if(slotB==2){
		        		speedX = 10;
		        		AppConfig.config.handleKey(2);
            		}
            		break;
            	}
            	break;
                
            case 7:
            	switch(stateId){
            	case 1:
	            	slotA = 36;
            		if(slotB==2)
            			AppConfig.config.shakeScreen();
            		if(GameScreen.saveData[0]==1 && abilityArg == 2)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<=1)
            			slotB = 0;
            		else if(abilityArg>1&&abilityArg<=2)
            			slotB = 1;
            		else if(abilityArg>2&&abilityArg<=3)
            			slotB = 2;
            		else if(abilityArg>3)
            			slotB = 3;
            		if(slotB==2){
		        		speedX = 10;
		        		AppConfig.config.handleKey(3);
            		}
            		break;
            	case 2:
	            	slotA = 37;
            		if(slotB==2)
            			AppConfig.config.shakeScreen();
            		if(GameScreen.saveData[0]==1 && abilityArg == 2)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<=1)
            			slotB = 0;
            		else if(abilityArg>1&&abilityArg<=2)
            			slotB = 1;
            		else if(abilityArg>2&&abilityArg<=3)
            			slotB = 2;
            		else if(abilityArg>3)
            			slotB = 3;
            		if(slotB==2){
		        		speedX = 10;
		        		AppConfig.config.handleKey(4);
            		}
            		break;
            	case 3:
	            	slotA = 38;
            		if(slotB==1)
            			AppConfig.config.shakeScreen();
            		if(GameScreen.saveData[0]==1 && abilityArg == 2)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<=1)
            			slotB = 0;
            		else if(abilityArg>1&&abilityArg<=2)
            			slotB = 1;
            		else if(abilityArg>2&&abilityArg<=3)
            			slotB = 2;
            		else if(abilityArg>3)
            			slotB = 3;
            		if(slotB==2){
		        		speedX = 10;
		        		AppConfig.config.handleKey(1);
            		}
            		break;
            	case 4:
	            	slotA = 39;
            		if(slotB==2)
            			AppConfig.config.shakeScreen();
            		if(GameScreen.saveData[0]==1 && abilityArg == 2)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<=1)
            			slotB = 0;
            		else if(abilityArg>1&&abilityArg<=2)
            			slotB = 1;
            		else if(abilityArg>2&&abilityArg<=3)
            			slotB = 2;
            		else if(abilityArg>3)
            			slotB = 3;
            		if(slotB==2){
		        		speedX = 10;
		        		AppConfig.config.handleKey(2);
            		}
            		break;
            	}
            	break;
                
            // Step 2 covers abilityArg 3 and 4. The particle effect is created once, at 4, with an
            // offset that depends on stateId.
            case 11:
            	switch(stateId){
            	case 1:
	            	slotA = 12;
            		if(GameScreen.saveData[0]==1 && abilityArg == 3)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<1)
            			slotB = 0;
            		else if(abilityArg>=1&&abilityArg<3)
            			slotB = 1;
            		else if(abilityArg>=3&&abilityArg<5)
            			slotB = 2;
            		else if(abilityArg>=5&&abilityArg<7)
            			slotB = 3;
            		else if(abilityArg>=7)
            			slotB = 4;
            		if(slotB==2 && abilityArg == 4)
            			AppConfig.config.particleEffect = new ParticleEffect(this, AppConfig.config, worldX-10, worldY);
            		break;
            	case 2:
	            	slotA = 13;
            		if(GameScreen.saveData[0]==1 && abilityArg == 3)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<1)
            			slotB = 0;
            		else if(abilityArg>=1&&abilityArg<3)
            			slotB = 1;
            		else if(abilityArg>=3&&abilityArg<5)
            			slotB = 2;
            		else if(abilityArg>=5&&abilityArg<7)
            			slotB = 3;
            		else if(abilityArg>=7)
            			slotB = 4;
            		if(slotB==2 && abilityArg == 4){
            			AppConfig.config.particleEffect = new ParticleEffect(this, AppConfig.config, worldX-20, worldY-10);
            		}
            		break;
            	case 3:
	            	slotA = 14;
            		if(GameScreen.saveData[0]==1 && abilityArg == 3)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<1)
            			slotB = 0;
            		else if(abilityArg>=1&&abilityArg<3)
            			slotB = 1;
            		else if(abilityArg>=3&&abilityArg<5)
            			slotB = 2;
            		else if(abilityArg>=5&&abilityArg<7)
            			slotB = 3;
            		else if(abilityArg>=7)
            			slotB = 4;
            		if(slotB==2 && abilityArg == 4){
            			AppConfig.config.particleEffect = new ParticleEffect(this, AppConfig.config, worldX-5, worldY-20);
            		}
            		break;
            	case 4:
	            	slotA = 15;
            		if(GameScreen.saveData[0]==1 && abilityArg == 3)
                		AppConfig.config.soundPlayer.play(false);
            		if(abilityArg<1)
            			slotB = 0;
            		else if(abilityArg>=1&&abilityArg<3)
            			slotB = 1;
            		else if(abilityArg>=3&&abilityArg<5)
            			slotB = 2;
            		else if(abilityArg>=5&&abilityArg<7)
            			slotB = 3;
            		else if(abilityArg>=7)
            			slotB = 4;
            		if(slotB==2 && abilityArg == 4){
            			AppConfig.config.particleEffect = new ParticleEffect(this, AppConfig.config, worldX, worldY-10);
            		}
            		break;
            	}
            	break;
                
            // The screen shakes on even ticks during step 1, which lasts 14 ticks. At step 2, from
            // abilityArg 15, the soldier images are released.
            case 12:
            	switch(stateId){
            	case 1:
	            	slotA = 16;
            		if(slotB==1&&abilityArg%2==0)
            			AppConfig.config.shakeScreen();
            		if(abilityArg<1)
            			slotB = 0;
            		else if(abilityArg>=1&&abilityArg<15)
            			slotB = 1;
            		else if(abilityArg>=15)
            			slotB = 2;
            		if(slotB==2){
            			GameScreen.soldierImage1 = null;
            			GameScreen.soldierImage2 = null;
            		}
            		break;
            	case 2:
	            	slotA = 17;
            		if(slotB==1&&abilityArg%2==0)
            			AppConfig.config.shakeScreen();
            		if(abilityArg<1)
            			slotB = 0;
            		else if(abilityArg>=1&&abilityArg<15)
            			slotB = 1;
            		else if(abilityArg>=15)
            			slotB = 2;
            		if(slotB==2){
            			GameScreen.soldierImage1 = null;
            			GameScreen.soldierImage2 = null;
            		}
            		break;
            	case 3:
	            	slotA = 18;
            		if(slotB==1&&abilityArg%2==0)
            			AppConfig.config.shakeScreen();
            		if(abilityArg<1)
            			slotB = 0;
            		else if(abilityArg>=1&&abilityArg<15)
            			slotB = 1;
            		else if(abilityArg>=15)
            			slotB = 2;
            		if(slotB==2){
            			GameScreen.soldierImage1 = null;
            			GameScreen.soldierImage2 = null;
            		}
            		break;
            	case 4:
	            	slotA = 19;
            		if(slotB==1&&abilityArg%2==0)
            			AppConfig.config.shakeScreen();
            		if(abilityArg<1)
            			slotB = 0;
            		else if(abilityArg>=1&&abilityArg<15)
            			slotB = 1;
            		else if(abilityArg>=15)
            			slotB = 2;
            		if(slotB==2){
            			GameScreen.soldierImage1 = null;
            			GameScreen.soldierImage2 = null;
            		}
            		break;
            	}
            	break;
                
            // This state only chooses steps. Its fire effect is driven by effectTimer, which
            // setState(13) arms.
            case 13:
            	switch(stateId){
            	case 1:
	            	slotA = 20;
            		if(abilityArg<1)
            			slotB = 0;
            		else if(abilityArg>=1&&abilityArg<5)
            			slotB = 1;
            		else if(abilityArg>=5)
            			slotB = 2;
            		break;
            	case 2:
	            	slotA = 21;
            		if(abilityArg<1)
            			slotB = 0;
            		else if(abilityArg>=1&&abilityArg<5)
            			slotB = 1;
            		else if(abilityArg>=5)
            			slotB = 2;
            		break;
            	case 3:
	            	slotA = 22;
            		if(abilityArg<1)
            			slotB = 0;
            		else if(abilityArg>=1&&abilityArg<5)
            			slotB = 1;
            		else if(abilityArg>=5)
            			slotB = 2;
            		break;
            	case 4:
	            	slotA = 23;
            		if(abilityArg<1)
            			slotB = 0;
            		else if(abilityArg>=1&&abilityArg<5)
            			slotB = 1;
            		else if(abilityArg>=5)
            			slotB = 2;
            		break;
            	}
            	break;
                
            // Step 0 lasts 21 ticks and step 1 lasts 29 ticks. flashImages is cleared during
            // abilityArg 50 to 54. From 55 onward, slotB keeps its last value.
            case 14:
            	switch(stateId){
            	case 1:
	            	slotA = 24;
            		if(slotB!=0&&slotB!=2&&abilityArg%2==0)
            			AppConfig.config.shakeScreen();
            		if(abilityArg<21)
            			slotB = 0;
            		else if(abilityArg>=21&&abilityArg<50)
            			slotB = 1;
            		else if(abilityArg>=50&&abilityArg<55){
            			slotB = 2;
            			GameScreen.flashImages = null;
            		}
            		break;
            	case 2:
	            	slotA = 25;
            		if(slotB!=0&&slotB!=2&&abilityArg%2==0)
            			AppConfig.config.shakeScreen();
            		if(abilityArg<21)
            			slotB = 0;
            		else if(abilityArg>=21&&abilityArg<50)
            			slotB = 1;
            		else if(abilityArg>=50&&abilityArg<55){
            			slotB = 2;
            			GameScreen.flashImages = null;
            		}
            		break;
            	case 3:
	            	slotA = 26;
            		if(slotB!=0&&slotB!=2&&abilityArg%2==0)
            			AppConfig.config.shakeScreen();
            		if(abilityArg<21)
            			slotB = 0;
            		else if(abilityArg>=21&&abilityArg<50)
            			slotB = 1;
            		else if(abilityArg>=50&&abilityArg<55){
            			slotB = 2;
            			GameScreen.flashImages = null;
            		}
            		break;
            	case 4:
	            	slotA = 27;
            		if(slotB!=0&&slotB!=2&&abilityArg%2==0)
            			AppConfig.config.shakeScreen();
            		if(abilityArg<21)
            			slotB = 0;
            		else if(abilityArg>=21&&abilityArg<50)
            			slotB = 1;
            		else if(abilityArg>=50&&abilityArg<55){
            			slotB = 2;
            			GameScreen.flashImages = null;
            		}
            		break;
            	}
            	break;
                
            // The level-up row does not depend on stateId. levelUpImage is released from
            // abilityArg 20 onward.
            case 15:
            	slotA = 28;
        		if(abilityArg<2)
        			slotB = 0;
        		else if(abilityArg>=2&&abilityArg<20)
        			slotB = 1;
        		else if(abilityArg>=20){
        			slotB = 2;
        			GameScreen.levelUpImage = null;
        		}
            	break;
        }
        
        
        // An action ends when its step goes past the yt row length. The sprite then returns to
        // idle, abilityArg is frozen at 5000, GameScreen.busy is cleared and the shared cached
        // images are released.
        if (slotB >= ytAnchors[slotA].length) {
			abilityArg = 5000;
			slotB = 0;
            state = 0;
			GameScreen.busy = false;
			GameScreen.cachedImageA2 = null;
			GameScreen.cachedImageB2 = null;
			GameScreen.cachedImageC = null;
			GameScreen.cachedImageD = null;
		}
    }
    
    /**
     * A new action starts only from idle, so requests made during another action are ignored. The
     * exception is 2, which always restarts. Codes not listed are ignored. State 1 keeps
     * abilityArg, while every other code resets it to 0.
     */
    public final void setState(final byte b) {
    	if(this.state==0){
            switch (b) {
            case 1:
            	state = 1;
            	slotB = 0;
            	break;
            case 5:
    			abilityArg = 0;
            	state = 5;
            	slotB = 0;
            	break;
            case 6:
        		abilityArg = 0;
            	state = 6;
            	slotB = 0;
        		break;
            case 7:
    			abilityArg = 0;
            	state = 7;
            	slotB = 0;
            	break;
            case 11:
        		abilityArg = 0;
            	state = 11;
            	slotB = 0;
        		break;
            case 12:
    			abilityArg = 0;
            	state = 12;
            	slotB = 0;
            	break;
            case 13:
        		abilityArg = 0;
            	state = 13;
            	slotB = 0;
        		// This arms the ring of fire drawn by render for 50 ticks. It is only armed when
        		// the request is accepted from idle.
        		effectTimer = 50;
        		effectActive = true;
            	break;
            case 14:
        		abilityArg = 0;
            	state = 14;
            	slotB = 0;
        		break;
            case 15:
    			abilityArg = 0;
            	state = 15;
            	slotB = 0;
            	break;
            }
    	}
        
		if (b == 2) {
			abilityArg = 0;
			state = 2;
        	slotB = 0;
		}
    }
    
    /**
     * n3 is a frame index. Each part is drawn at n, n2 plus the part's offset, using the top-left
     * anchor 0. Nothing is drawn unless n4 is 8192.
     */
    private void drawYtFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (n4 == 8192) {
            for (int i = 0; i < ytFrames[n3].length; ++i) {
                drawYtPart(graphics, n + ytFrames[n3][i][1], n2 + ytFrames[n3][i][2], ytFrames[n3][i][0], n4);
            }
        }
    }
    
    /**
     * Same as drawYtFrame, using the wq tables.
     */
    private void drawWqFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (n4 == 8192) {
            for (int i = 0; i < wqFrames[n3].length; ++i) {
                drawWqPart(graphics, n + wqFrames[n3][i][1], n2 + wqFrames[n3][i][2], wqFrames[n3][i][0], n4);
            }
        }
    }
    
    /**
     * Same as drawYtFrame, using the tou tables.
     */
    private void drawTouFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (n4 == 8192) {
            for (int i = 0; i < touFrames[n3].length; ++i) {
                drawTouPart(graphics, n + touFrames[n3][i][1], n2 + touFrames[n3][i][2], touFrames[n3][i][0], n4);
            }
        }
    }
    
    /**
     * Same as drawYtFrame, using the x tables.
     */
    private void drawXFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (n4 == 8192) {
            for (int i = 0; i < xFrames[n3].length; ++i) {
                drawXPart(graphics, n + xFrames[n3][i][1], n2 + xFrames[n3][i][2], xFrames[n3][i][0], n4);
            }
        }
    }
    
    private void drawYtPart(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        // Null entries are pieces whose image creation failed during loading.
        if (n4 == 8192 && ytImages[n3] != null) {
            graphics.drawImage(ytImages[n3], n, n2, 0);
        }
    }
    
    private void drawWqPart(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (n4 == 8192 && wqImages[n3] != null) {
            graphics.drawImage(wqImages[n3], n, n2, 0);
        }
    }
    
    private void drawTouPart(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (n4 == 8192 && touImages[n3] != null) {
            graphics.drawImage(touImages[n3], n, n2, 0);
        }
    }
    
    private void drawXPart(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (n4 == 8192 && xImages[n3] != null) {
            graphics.drawImage(xImages[n3], n, n2, 0);
        }
    }
}
