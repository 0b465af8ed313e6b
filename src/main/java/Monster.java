/*
 * Builds and animates battle sprites. The constructor reads a fixed-layout record at an offset set
 * by typeId, decodes any missing per-kind frame tables and cut images into GameScreen statics, and
 * starts in state 1. setState moves the sprite between states and resets its timers. render is
 * called once per tick: it draws the shadow, body frame, health bar and effect images, applies
 * burn damage, then picks the next animRow and animStep and sends a finished non-looping state
 * back to 1. onDefeated, called separately, removes the sprite once the state-3 pause has run out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A battle sprite whose frame tables and cut images sit in GameScreen statics, one set per
 * kind 0 to 3, shared by every instance with that kind. A typeId == 0 instance is a
 * single static image with no animation. pauseTimer is the state-3 wait that onDefeated checks.
 */
public final class Monster extends Sprite {

    // instance state
    int pauseTimer;
    /**
     * This is set to 20 by setState(5), and the fire effect in render runs while it is above 0.
     */
    int burnTimer;
    /**
     * This is only counted down here, once per render call, until it reaches 0.
     */
    int delayTimer;
    boolean facingSet;

    /**
     * typeId selects both the record offset and whether this is an animated sprite or a single
     * image. enemyIndex is kept for removing this sprite later. The constructor reads the record,
     * loads any shared tables and images that are missing, then sets starting state 1.
     */
    public Monster(int typeId, int enemyIndex) {
        this.typeId = typeId;
        // spriteId takes enemyIndex unchanged, and nothing in this class changes it later, so
        // onDefeated removes the sprite under the index it was built with.
        spriteId = enemyIndex;
        // The record for this sprite starts 2 bytes in, offset by typeId times
        // GameScreen.bufferFlag. The reads below take the fields in a fixed order. The calls whose
        // result is discarded keep the later fields aligned, so none of these reads can be dropped
        // or reordered.
        this.readPosition = 2 + typeId * GameScreen.bufferFlag;
        this.readByte();
        // kind drives every later per-kind choice: table files, archive, image array, hit offsets
        // and drawing. With typeId != 0, a kind outside 0 to 3 loads nothing and keeps the
        // record's hit offsets. render then draws no body for it, although its shadow and health
        // bar still appear.
        kind = this.readByte();
        // hitPoints and maxHitPoints are separate fields, so a record can start a sprite below
        // full health. render's bar shows that ratio. The burn, state-4 and state-6 checks compare
        // hitPoints against 1.
        hitPoints = this.readShort();
        maxHitPoints = this.readShort();
        this.attack = this.readShort();
        this.defense = this.readShort();
        // hitWidth moves the health bar in render, whose left edge is centerX - (20 - hitWidth) /
        // 2 - 12. hitWidth 6 gives centerX - 19 and hitWidth 20 gives centerX - 12. hitHeight is
        // only stored here.
        this.hitWidth = this.readByte();
        this.hitHeight = this.readByte();
        // Like the first byte, these two are read only to reach the moveSpeed field after them.
        this.readByte();
        this.readByte();
        // This byte is read only to step past its field. The stored value is replaced on the next
        // line, and replaced again with 0 for a typeId == 0 sprite.
        this.moveSpeed = this.readByte();
        this.moveSpeed = 2;
        // Only the value 1 selects. Any other byte leaves isSelected false.
        if(this.readByte() == 1) {
            this.isSelected = true;
        }
        else {
            this.isSelected = false;
        }
        // These four hit-box values from the record survive only for a typeId == 0 sprite. For
        // kind 0 to 3 with typeId != 0, hitOffsetX and hitOffsetY are overwritten below by
        // fixed per-kind values.
        this.hitOffsetX = this.readByte();
        this.hitOffsetY = this.readByte();
        this.hitBoxWidth = this.readByte();
        this.hitBoxHeight = this.readByte();
        // Only an animated sprite decodes frame tables. A typeId == 0 sprite never touches the
        // per-kind statics, so its kind byte has no effect on loading.
        if(this.typeId != 0) {
            if(this.kind == 0) {
                // These tables live in GameScreen statics and are shared by every instance with
                // the same kind. Only the first such construction decodes them. They must be
                // loaded before the image arrays further down, because those arrays are sized from
                // the first table's length.
                if(GameScreen.dRects == null) {
                    // There are three tables per kind. The reshape4 table holds one
                    // rectangle per frame as left, top, right, bottom; loadFrames cuts along
                    // these. The unpack3d table holds, per frame, a list of parts as image index,
                    // x offset and y offset; the drawKind*Frame methods walk these. The unpackJagged
                    // table holds animation rows of frame indices, picked by animRow and animStep in
                    // render.
                    GameScreen.dRects = GameScreen.reshape4(GameScreen.decodeShorts(AppConfig.config.mapPak.readBytes("/dt.txt")));
                }

                // Each of the three tables has its own null test, so a kind that already holds
                // some of them gets only the missing ones decoded.
                if(GameScreen.dFrames == null) {
                    GameScreen.dFrames = GameScreen.unpack3d(GameScreen.decodeShorts(AppConfig.config.mapPak.readBytes("/df.txt")));
                }

                // render sets animRow anywhere from 0 to 15, so the row table must cover every row
                // that the states and facings used by this kind reach.
                if(GameScreen.dAnims == null) {
                    GameScreen.dAnims = GameScreen.unpackJagged(GameScreen.decodeShorts(AppConfig.config.mapPak.readBytes("/da.txt")));
                }
            }
            else if(this.kind == 1) {
                // Kind 1 repeats the kind 0 steps, reading the q-prefixed files from mapPak into
                // the q-prefixed statics.
                if(GameScreen.qRects == null) {
                    GameScreen.qRects = GameScreen.reshape4(GameScreen.decodeShorts(AppConfig.config.mapPak.readBytes("/qt.txt")));
                }

                if(GameScreen.qFrames == null) {
                    GameScreen.qFrames = GameScreen.unpack3d(GameScreen.decodeShorts(AppConfig.config.mapPak.readBytes("/qf.txt")));
                }

                if(GameScreen.qAnims == null) {
                    GameScreen.qAnims = GameScreen.unpackJagged(GameScreen.decodeShorts(AppConfig.config.mapPak.readBytes("/qa.txt")));
                }
            }
            else if(this.kind == 2) {
                // Kind 2 repeats the same steps with the g-prefixed files and statics.
                if(GameScreen.gRects == null) {
                    GameScreen.gRects = GameScreen.reshape4(GameScreen.decodeShorts(AppConfig.config.mapPak.readBytes("/gt.txt")));
                }

                if(GameScreen.gFrames == null) {
                    GameScreen.gFrames = GameScreen.unpack3d(GameScreen.decodeShorts(AppConfig.config.mapPak.readBytes("/gf.txt")));
                }

                if(GameScreen.gAnims == null) {
                    GameScreen.gAnims = GameScreen.unpackJagged(GameScreen.decodeShorts(AppConfig.config.mapPak.readBytes("/ga.txt")));
                }
            }
            else if(this.kind == 3) {
                // Kind 3 repeats the same steps with the b-prefixed files and statics. It is also
                // the kind whose removal in onDefeated sets gameState to 60.
                if(GameScreen.bRects == null) {
                    GameScreen.bRects = GameScreen.reshape4(GameScreen.decodeShorts(AppConfig.config.mapPak.readBytes("/bt.txt")));
                }

                if(GameScreen.bFrames == null) {
                    GameScreen.bFrames = GameScreen.unpack3d(GameScreen.decodeShorts(AppConfig.config.mapPak.readBytes("/bf.txt")));
                }

                if(GameScreen.bAnims == null) {
                    GameScreen.bAnims = GameScreen.unpackJagged(GameScreen.decodeShorts(AppConfig.config.mapPak.readBytes("/ba.txt")));
                }
            }
        }

        // The third path read below is discarded only to keep the reader in step. pathName names
        // the sheet or single image to load.
        this.pathName = this.readPath();
        this.label = this.readPath();
        this.readPath();
        if(this.typeId != 0) {
            if(this.kind == 0) {
                // A new archive is opened on every construction with typeId != 0. It is only read
                // from when that kind's image array is still null.
                this.archive = new PakArchive("/d.pak", true);
            }
            else if(this.kind == 1) {
                // Kinds 1 to 3 open their own archive files in the same way, always with true as
                // the second argument.
                this.archive = new PakArchive("/q.pak", true);
            }
            else if(this.kind == 2) {
                this.archive = new PakArchive("/g.pak", true);
            }
            else if(this.kind == 3) {
                this.archive = new PakArchive("/b.pak", true);
            }

            // Frames are only cut when this kind's image array is still null. The fixed hit
            // offsets below are applied on every construction.
            if(this.kind == 0) {
                if(GameScreen.dImages == null) {
                    // The array is assigned before loadFrames fills it, so later constructions
                    // skip loading entirely. Any slot that failed to load stays null for the rest
                    // of the run.
                    GameScreen.dImages = new Image[GameScreen.dRects.length];
                    // loadFrames reads this.archive, which the branch above has just set for this
                    // kind. It fills dImages at the index of each rectangle in dRects.
                    this.loadFrames(this.pathName);
                }

                // These fixed values replace the offsets read from the record, separately for each
                // kind.
                this.hitOffsetX = -11;
                this.hitOffsetY = 6;
            }
            else if(this.kind == 1) {
                if(GameScreen.qImages == null) {
                    // The array is sized from qRects, decoded earlier in this constructor, so the
                    // image array and the rectangle table have the same length. If loadFrames
                    // throws partway, qImages is already non-null and no later construction
                    // retries the missing frames.
                    GameScreen.qImages = new Image[GameScreen.qRects.length];
                    this.loadFrames(this.pathName);
                }

                // Kind 1 shares kind 0's horizontal offset of -11 but sits 2 pixels lower, at 8.
                this.hitOffsetX = -11;
                this.hitOffsetY = 8;
            }
            else if(this.kind == 2) {
                if(GameScreen.gImages == null) {
                    // As with the other kinds, gImages gets one slot per rectangle of gRects
                    // before any frame is cut.
                    GameScreen.gImages = new Image[GameScreen.gRects.length];
                    this.loadFrames(this.pathName);
                }

                // Kind 2 uses -9 and 6. render also adds these two offsets when it places kind 2's
                // arrow image.
                this.hitOffsetX = -9;
                this.hitOffsetY = 6;
            }
            else if(this.kind == 3) {
                if(GameScreen.bImages == null) {
                    // bImages likewise gets one slot per rectangle of bRects, so drawKind3Part can
                    // index it with any image index the frame table holds.
                    GameScreen.bImages = new Image[GameScreen.bRects.length];
                    this.loadFrames(this.pathName);
                }

                // Kind 3 uses -10 and 8.
                this.hitOffsetX = -10;
                this.hitOffsetY = 8;
            }
        }
        else {
            // A typeId == 0 sprite draws one image taken from the shared archive.
            // GameScreen.popupImage is a single static, so every typeId == 0 instance built
            // later replaces it for all of them.
            this.archive = GameScreen.currentPak;
            // getImage is called on the shared currentPak, which this constructor neither opens
            // nor closes.
            GameScreen.popupImage = this.archive.getImage(this.pathName);
            // This overrides the 2 set above. hasPosition starts false here; states 4, 6 and 7 can
            // set it later.
            this.moveSpeed = 0;
            this.hasPosition = false;
        }

        // The archive reference is dropped once the frames or the single image are loaded. Nothing
        // after construction in this class reads archive.
        this.archive = null;
        this.resetState();
        // resetState runs first, so this assignment is what every new sprite starts in. It is also
        // the only state from which setState(0) is accepted.
        this.state = 1;
    }

    // Cuts every frame out of the sheet and turns the key colour into transparent pixels.
    private void loadFrames(String path) {
        // The four branches differ only in which rectangle table they read and which image array
        // they fill, chosen by kind. Each branch returns when done, and any other kind
        // loads nothing. The archive archive and kind must both be set before this is called.
        int frame;
        int p;
        // The whole sheet is loaded once and then cut into one image per rectangle.
        Image sheet = this.archive.getImage(path);
        // The kind test picks the rectangle table and the image array. The constructor has already
        // decoded the table and sized the array from it.
        if(this.kind == 0) {
            for(frame = 0; frame < GameScreen.dRects.length; ++frame) {
                // For a rectangle such as {10, 4, 30, 20}, the frame is 20 by 16 pixels with 320
                // entries, and sheet pixel (10, 4) lands at (0, 0). A rectangle whose right is not
                // greater than left, or bottom not greater than top, makes Image.createImage
                // throw. That call is outside the try, so the frames after it are not loaded.
                Image frameImage = Image.createImage(GameScreen.dRects[frame][2] - GameScreen.dRects[frame][0], GameScreen.dRects[frame][3] - GameScreen.dRects[frame][1]);
                int[] pixels = new int[(GameScreen.dRects[frame][2] - GameScreen.dRects[frame][0]) * (GameScreen.dRects[frame][3] - GameScreen.dRects[frame][1])];
                // left and top are the rectangle's first two entries. Width and height are worked
                // out again from the table as right minus left and bottom minus top wherever they
                // are needed.
                short left = GameScreen.dRects[frame][0];
                short top = GameScreen.dRects[frame][1];
                // Drawing goes into the new mutable frame through its own Graphics, so the sheet
                // is only read.
                Graphics frameGraphics = frameImage.getGraphics();
                // The frame is first filled white. Where the rectangle reaches past the sheet's
                // edge, those pixels stay white and only turn transparent if white equals the key
                // colour.
                frameGraphics.setColor(16777215);
                frameGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                // Shifting the whole sheet by minus left and minus top, with the default top-left
                // anchor, copies just this rectangle into the frame.
                frameGraphics.drawImage(sheet, 0 - left, 0 - top, 0);
                // The scan length equals the frame width, so the pixels are packed row after row
                // with no gaps, matching what createRGBImage expects.
                frameImage.getRGB(pixels, 0, GameScreen.dRects[frame][2] - GameScreen.dRects[frame][0], 0, 0, GameScreen.dRects[frame][2] - GameScreen.dRects[frame][0], GameScreen.dRects[frame][3] - GameScreen.dRects[frame][1]);
                for(p = 0; p < pixels.length; ++p) {
                    // getRGB reports every pixel of a mutable image with a full alpha byte. This
                    // match only succeeds if MainCanvas.backgroundColor holds the key colour in
                    // that same ARGB form. Setting a pixel to 0 makes it fully transparent,
                    // because createRGBImage is called with alpha processing on.
                    if(pixels[p] == MainCanvas.backgroundColor) {
                        pixels[p] = 0;
                    }
                }

                try {
                    // If this throws, the frame index and exception are printed and the slot stays
                    // null. The drawKind*Part methods skip null slots, so that frame is simply not
                    // drawn.
                    GameScreen.dImages[frame] = Image.createRGBImage(pixels, GameScreen.dRects[frame][2] - GameScreen.dRects[frame][0], GameScreen.dRects[frame][3] - GameScreen.dRects[frame][1], true);
                }
                catch(Exception e) {
                    // Only the failing frame is skipped. The loop goes on with the next rectangle.
                    System.out.println(new StringBuffer().append("eeeeeeee   ").append(frame).append("   ").append(e.toString()).toString());
                }
            }

            return;
        }

        // Kind 1 repeats the kind 0 steps with qRects and qImages: white fill, shifted copy,
        // getRGB, key-colour pass, then createRGBImage with alpha on.
        if(this.kind == 1) {
            for(frame = 0; frame < GameScreen.qRects.length; ++frame) {
                // A rectangle with zero or negative width or height throws here, outside the try.
                // The exception leaves loadFrames and the constructor, and every qImages slot from
                // this frame on stays null.
                Image frameImage = Image.createImage(GameScreen.qRects[frame][2] - GameScreen.qRects[frame][0], GameScreen.qRects[frame][3] - GameScreen.qRects[frame][1]);
                int[] pixels = new int[(GameScreen.qRects[frame][2] - GameScreen.qRects[frame][0]) * (GameScreen.qRects[frame][3] - GameScreen.qRects[frame][1])];
                short left = GameScreen.qRects[frame][0];
                short top = GameScreen.qRects[frame][1];
                Graphics frameGraphics = frameImage.getGraphics();
                frameGraphics.setColor(16777215);
                frameGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                // The sheet is shifted by minus left and minus top, so only this rectangle of it
                // lands in the frame.
                frameGraphics.drawImage(sheet, 0 - left, 0 - top, 0);
                frameImage.getRGB(pixels, 0, GameScreen.qRects[frame][2] - GameScreen.qRects[frame][0], 0, 0, GameScreen.qRects[frame][2] - GameScreen.qRects[frame][0], GameScreen.qRects[frame][3] - GameScreen.qRects[frame][1]);
                for(p = 0; p < pixels.length; ++p) {
                    // As for kind 0, only a pixel equal to MainCanvas.backgroundColor becomes
                    // fully transparent.
                    if(pixels[p] == MainCanvas.backgroundColor) {
                        pixels[p] = 0;
                    }
                }

                try {
                    // A failure leaves this qImages slot null, and drawKind1Part then skips it.
                    GameScreen.qImages[frame] = Image.createRGBImage(pixels, GameScreen.qRects[frame][2] - GameScreen.qRects[frame][0], GameScreen.qRects[frame][3] - GameScreen.qRects[frame][1], true);
                }
                catch(Exception e) {
                    System.out.println(new StringBuffer().append("eeeeeeee   ").append(frame).append("   ").append(e.toString()).toString());
                }
            }

            return;
        }

        // Kind 2 repeats the same steps with gRects and gImages.
        if(this.kind == 2) {
            for(frame = 0; frame < GameScreen.gRects.length; ++frame) {
                // Here too, a rectangle with no positive width or height throws before the try and
                // stops loading for kind 2.
                Image frameImage = Image.createImage(GameScreen.gRects[frame][2] - GameScreen.gRects[frame][0], GameScreen.gRects[frame][3] - GameScreen.gRects[frame][1]);
                int[] pixels = new int[(GameScreen.gRects[frame][2] - GameScreen.gRects[frame][0]) * (GameScreen.gRects[frame][3] - GameScreen.gRects[frame][1])];
                short left = GameScreen.gRects[frame][0];
                short top = GameScreen.gRects[frame][1];
                Graphics frameGraphics = frameImage.getGraphics();
                frameGraphics.setColor(16777215);
                frameGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                // The shifted copy puts the gRects rectangle at the frame's top-left corner.
                frameGraphics.drawImage(sheet, 0 - left, 0 - top, 0);
                frameImage.getRGB(pixels, 0, GameScreen.gRects[frame][2] - GameScreen.gRects[frame][0], 0, 0, GameScreen.gRects[frame][2] - GameScreen.gRects[frame][0], GameScreen.gRects[frame][3] - GameScreen.gRects[frame][1]);
                for(p = 0; p < pixels.length; ++p) {
                    if(pixels[p] == MainCanvas.backgroundColor) {
                        pixels[p] = 0;
                    }
                }

                try {
                    // A failed frame leaves a null gImages slot, which drawKind2Part skips.
                    GameScreen.gImages[frame] = Image.createRGBImage(pixels, GameScreen.gRects[frame][2] - GameScreen.gRects[frame][0], GameScreen.gRects[frame][3] - GameScreen.gRects[frame][1], true);
                }
                catch(Exception e) {
                    System.out.println(new StringBuffer().append("eeeeeeee   ").append(frame).append("   ").append(e.toString()).toString());
                }
            }

            return;
        }

        // Kind 3 is the last branch and needs no return. It repeats the steps with bRects and
        // bImages.
        if(this.kind == 3) {
            for(frame = 0; frame < GameScreen.bRects.length; ++frame) {
                Image frameImage = Image.createImage(GameScreen.bRects[frame][2] - GameScreen.bRects[frame][0], GameScreen.bRects[frame][3] - GameScreen.bRects[frame][1]);
                int[] pixels = new int[(GameScreen.bRects[frame][2] - GameScreen.bRects[frame][0]) * (GameScreen.bRects[frame][3] - GameScreen.bRects[frame][1])];
                short left = GameScreen.bRects[frame][0];
                short top = GameScreen.bRects[frame][1];
                Graphics frameGraphics = frameImage.getGraphics();
                frameGraphics.setColor(16777215);
                frameGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                // The shifted copy puts the bRects rectangle at the frame's top-left corner.
                frameGraphics.drawImage(sheet, 0 - left, 0 - top, 0);
                frameImage.getRGB(pixels, 0, GameScreen.bRects[frame][2] - GameScreen.bRects[frame][0], 0, 0, GameScreen.bRects[frame][2] - GameScreen.bRects[frame][0], GameScreen.bRects[frame][3] - GameScreen.bRects[frame][1]);
                for(p = 0; p < pixels.length; ++p) {
                    if(pixels[p] == MainCanvas.backgroundColor) {
                        pixels[p] = 0;
                    }
                }

                try {
                    // A failed frame leaves a null bImages slot, which drawKind3Part skips.
                    GameScreen.bImages[frame] = Image.createRGBImage(pixels, GameScreen.bRects[frame][2] - GameScreen.bRects[frame][0], GameScreen.bRects[frame][3] - GameScreen.bRects[frame][1], true);
                }
                catch(Exception e) {
                    System.out.println(new StringBuffer().append("eeeeeeee   ").append(frame).append("   ").append(e.toString()).toString());
                }
            }
        }
    }

    /**
     * State codes handled here are 0, 1, 2, 3, 4, 6, 5 and 7. Any other value is ignored before
     * anything changes. Every accepted state except 1 also resets animStep to the frame chosen here:
     * 1 for state 2, 0 otherwise.
     */
    public final void setState(byte state) {
        // frame becomes animStep at the end. It stays 0 for every accepted code except 2, which
        // sets it to 1.
        int frame = 0;
        if(state == 0) {
            // Going to 0 is only allowed from state 1. From any other state the call is ignored.
            if(this.state != 1) {
                return;
            }

            // From state 1, setState(0) stores 0 and resets animStep to 0. render's state-0 case
            // then holds frame 0 of rows 8 to 11 by facing.
            this.state = state;
        }
        else if(state == 1) {
            // This returns before the animStep reset, so going to state 1 keeps the current frame
            // index. The looping animation in render wraps it if it is past the row.
            this.state = state;
            return;
        }
        else if(state == 2) {
            this.state = state;
            // stateTimer restarts so the frame timing of state 2 in render counts from this call.
            this.stateTimer = 0;
            // The next render draws with this animStep of 1 before its state-2 timing runs. On
            // that same call stateTimer has become 1, so the timing sets animStep back to 0.
            frame = 1;
        }
        else if(state == 3) {
            this.state = state;
            // stateTimer is cleared here too, but render's state-3 case reads only facing and
            // kind.
            this.stateTimer = 0;
            // pauseTimer is the wait before onDefeated may act: 10 render calls with typeId != 0
            // and 3 with typeId == 0. It is restarted every time state 3 is set.
            this.pauseTimer = this.typeId != 0 ? 10 : 3;
        }
        else if(state == 4) {
            // stateTimer restarts so the switch to frame 2 in render comes 100 ticks after this
            // call.
            this.state = state;
            this.stateTimer = 0;
        }
        else if(state == 6) {
            // stateTimer restarts so the switch to frame 2 in render comes 50 ticks after this
            // call.
            this.state = state;
            this.stateTimer = 0;
        }
        else if(state == 5) {
            // Code 5 is never stored. It becomes state 7 and also starts the 20-call burn that
            // drains hitPoints in render.
            this.state = 7;
            // Calling setState(5) again while burning restarts burnTimer at 20 and animStep at 0,
            // so the burn runs its full length again.
            this.burnTimer = 20;
        }
        else {
            if(state != 7) {
                return;
            }

            // Only a move from state 6 into 7 sets hasPosition here. It is never cleared in this
            // method.
            if(this.state == 6) {
                this.hasPosition = true;
            }

            // A move into 7 is accepted from any state, 3 included. From state 3 this takes the
            // sprite out of the pause that onDefeated waits on.
            this.state = state;
        }

        // The frame chosen above is applied to every accepted state except 1, which returned
        // early.
        this.animStep = frame;
    }

    /**
     * This acts only in state 3, once pauseTimer has counted down to 0. Nothing here changes
     * state, so every call made while those conditions hold repeats the round-end handling,
     * the battleTimeBase increment and the removal.
     */
    public final void onDefeated() {
        if(this.state == 3 && this.pauseTimer == 0) {
            // handleRoundEnd receives this sprite before removeSprite is called with its spriteId.
            AppConfig.config.handleRoundEnd(this);
            ++AppConfig.config.battleTimeBase;
            if(this.kind == 3) {
                // Only a kind 3 sprite sets gameState to 60 when it ends.
                GameScreen.gameState = 60;
            }

            // spriteId holds the enemyIndex given to the constructor. It is used here only as the
            // key for removing this sprite.
            AppConfig.config.removeSprite(this.spriteId);
        }
    }

    /**
     * Each part of the frame is drawn at the given origin plus its own offset, in table order, so
     * later parts cover earlier ones. Any mode other than 8192 draws nothing. frame must be a
     * valid index into dFrames, and the part's image index must be a valid index into
     * dImages.
     */
    private void drawKind0Frame(Graphics g, int x, int y, int frame, int mode) {
        // 8192 is the only mode any call in this class passes.
        if(mode == 8192) {
            // Each part row holds the image index, the x offset and the y offset. With origin
            // (100, 80), a part {3, -5, 10} draws dImages[3] at (95, 90).
            int part = 0;
            while(part < GameScreen.dFrames[frame].length) {
                drawKind0Part(g, GameScreen.dFrames[frame][part][1] + x, GameScreen.dFrames[frame][part][2] + y, GameScreen.dFrames[frame][part][0], mode);
                ++part;
            }
        }
    }

    /**
     * Anchor 0 draws with the image's top-left corner at x, y. A null slot, meaning a frame that
     * failed to load, is skipped silently.
     */
    private static void drawKind0Part(Graphics g, int x, int y, int image, int mode) {
        if(mode == 8192 && GameScreen.dImages[image] != null) {
            g.drawImage(GameScreen.dImages[image], x, y, 0);
        }
    }

    /**
     * This is the same part walk as drawKind0Frame, using qFrames and qImages for kind
     * 1.
     */
    private void drawKind1Frame(Graphics g, int x, int y, int frame, int mode) {
        if(mode == 8192) {
            int part = 0;
            while(part < GameScreen.qFrames[frame].length) {
                // mode reaches drawKind1Part unchanged, so its own test for 8192 always passes
                // when called from here.
                drawKind1Part(g, GameScreen.qFrames[frame][part][1] + x, GameScreen.qFrames[frame][part][2] + y, GameScreen.qFrames[frame][part][0], mode);
                ++part;
            }
        }
    }

    private static void drawKind1Part(Graphics g, int x, int y, int image, int mode) {
        if(mode == 8192 && GameScreen.qImages[image] != null) {
            g.drawImage(GameScreen.qImages[image], x, y, 0);
        }
    }

    /**
     * This is the same part walk as drawKind0Frame, using gFrames and gImages for
     * kind 2.
     */
    private void drawKind2Frame(Graphics g, int x, int y, int frame, int mode) {
        if(mode == 8192) {
            int part = 0;
            while(part < GameScreen.gFrames[frame].length) {
                // As for the other kinds, later parts of a gFrames entry are drawn over earlier
                // ones.
                drawKind2Part(g, GameScreen.gFrames[frame][part][1] + x, GameScreen.gFrames[frame][part][2] + y, GameScreen.gFrames[frame][part][0], mode);
                ++part;
            }
        }
    }

    private static void drawKind2Part(Graphics g, int x, int y, int image, int mode) {
        if(mode == 8192 && GameScreen.gImages[image] != null) {
            g.drawImage(GameScreen.gImages[image], x, y, 0);
        }
    }

    /**
     * This is the same part walk as drawKind0Frame, using bFrames and bImages for kind
     * 3.
     */
    private void drawKind3Frame(Graphics g, int x, int y, int frame, int mode) {
        if(mode == 8192) {
            int part = 0;
            while(part < GameScreen.bFrames[frame].length) {
                // As for the other kinds, later parts of a bFrames entry are drawn over earlier
                // ones.
                drawKind3Part(g, GameScreen.bFrames[frame][part][1] + x, GameScreen.bFrames[frame][part][2] + y, GameScreen.bFrames[frame][part][0], mode);
                ++part;
            }
        }
    }

    private static void drawKind3Part(Graphics g, int x, int y, int image, int mode) {
        if(mode == 8192 && GameScreen.bImages[image] != null) {
            g.drawImage(GameScreen.bImages[image], x, y, 0);
        }
    }

    /**
     * Each call is one tick. It advances the counters, draws the sprite at its world position
     * shifted by dx and dy, and then picks the next animation frame. The timers below change even
     * when nothing is drawn.
     */
    public final void render(Graphics g, int dx, int dy) {
        // ticks counts every render call, whatever the state or typeId. The state-3 blink (every
        // third call), the cloud cycle (modulo 3), and the fire cycle and state-7 pace (modulo 2)
        // all read it. It is cast to int where it indexes an image array.
        ++this.ticks;
        // stateTimer counts up to 4999 and stops. This keeps the timer from overflowing while the
        // sprite sits in one state.
        if(this.stateTimer < 4999) {
            ++this.stateTimer;
        }

        // burnTimer and delayTimer count down to 0 and stop there. They never go negative.
        if(this.burnTimer > 0) {
            --this.burnTimer;
        }

        if(this.delayTimer > 0) {
            --this.delayTimer;
        }

        // centerX and centerY must be set before the shadow and health bar, which are placed from
        // them.
        this.centerX = this.worldX + dx;
        this.centerY = this.worldY + dy;
        // A typeId == 0 sprite only draws its hit-box rectangle and single image, and counts down
        // pauseTimer. It has no shadow, bar, effects or animation. Its pauseTimer counts down even
        // when shown is false.
        if(this.typeId == 0) {
            // The defeat screen drops popupImage while such a sprite may still stand.
            if(this.shown && GameScreen.popupImage != null) {
                // The hit box is filled red at worldX + dx + hitOffsetX and worldY + dy +
                // hitOffsetY. These are the record's own offsets, because a typeId == 0 sprite
                // never gets the fixed per-kind values.
                g.setColor(255, 0, 0);
                // The red rectangle is drawn first, so the image is drawn over it.
                g.fillRect(this.worldX + dx + this.hitOffsetX, this.worldY + dy + this.hitOffsetY, this.hitBoxWidth, this.hitBoxHeight);
                // Anchor 0 puts the image's top-left corner at the world position plus dx and dy,
                // with none of the 20-pixel shift that animated frames get.
                g.drawImage(GameScreen.popupImage, this.worldX + dx, this.worldY + dy, 0);
            }

            // This counts down from the 3 that setState(3) gives a typeId == 0 sprite. The rest of
            // render sits in the else branch, so this sprite does nothing more in this call either
            // way.
            if(this.pauseTimer > 0) {
                --this.pauseTimer;
                return;
            }
        }
        else {
            // The shadow is drawn first, so the sprite frames drawn after it cover it. It is drawn
            // even when shown is false.
            GameScreen.fillCenteredEllipse(g, this.centerX, this.centerY + 20, 16, 10, 0, 0, 0);
            if(this.shown) {
                // The clip is widened to the whole screen so frames are not cut by a clip left
                // from earlier drawing.
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                // Outside state 3 the body is drawn on every call. In state 3 it is drawn only by
                // the blinking branch below.
                if(this.state != 3) {
                    // The frame drawn here uses the animRow and animStep left by the previous render
                    // call, because the animation switch below runs after drawing. A state change
                    // made in between can leave animStep past the end of the new row. This guard
                    // skips the draw for that call instead of indexing out of bounds.
                    if(GameScreen.dImages != null && this.kind == 0 && this.animStep < GameScreen.dAnims[this.animRow].length) {
                        if(this.animStep == GameScreen.dAnims[this.animRow].length) {
                            this.animStep = GameScreen.dAnims[this.animRow].length - 1;
                        }

                        // Sprite frames are drawn 20 pixels below worldY. The shadow, icons and
                        // bar use the same 20-pixel shift, so they stay lined up with the body.
                        this.drawKind0Frame(g, this.worldX + dx, this.worldY + dy + 20, GameScreen.dAnims[this.animRow][this.animStep], 8192);
                    }

                    // At most one of these four blocks draws, since each tests a different kind. A
                    // kind whose image array is still null draws nothing.
                    if(GameScreen.qImages != null && this.kind == 1 && this.animStep < GameScreen.qAnims[this.animRow].length) {
                        if(this.animStep == GameScreen.qAnims[this.animRow].length) {
                            this.animStep = GameScreen.qAnims[this.animRow].length - 1;
                        }

                        this.drawKind1Frame(g, this.worldX + dx, this.worldY + dy + 20, GameScreen.qAnims[this.animRow][this.animStep], 8192);
                    }

                    // The kind 2 block uses gImages and gAnims with the same guard, so a stale
                    // animStep past the row skips the draw.
                    if(GameScreen.gImages != null && this.kind == 2 && this.animStep < GameScreen.gAnims[this.animRow].length) {
                        if(this.animStep == GameScreen.gAnims[this.animRow].length) {
                            this.animStep = GameScreen.gAnims[this.animRow].length - 1;
                        }

                        this.drawKind2Frame(g, this.worldX + dx, this.worldY + dy + 20, GameScreen.gAnims[this.animRow][this.animStep], 8192);
                    }

                    // The kind 3 block uses bImages and bAnims with the same guard and the same
                    // 20-pixel shift.
                    if(GameScreen.bImages != null && this.kind == 3 && this.animStep < GameScreen.bAnims[this.animRow].length) {
                        if(this.animStep == GameScreen.bAnims[this.animRow].length) {
                            this.animStep = GameScreen.bAnims[this.animRow].length - 1;
                        }

                        this.drawKind3Frame(g, this.worldX + dx, this.worldY + dy + 20, GameScreen.bAnims[this.animRow][this.animStep], 8192);
                    }
                }
                else {
                    // For a typeId != 0 sprite, pauseTimer only counts down on this path, which
                    // runs only while shown is true. With shown false, pauseTimer never
                    // reaches 0 and onDefeated does nothing.
                    if(this.pauseTimer > 0) {
                        --this.pauseTimer;
                    }

                    // In state 3 the sprite is drawn only on every third tick, so it blinks while
                    // pauseTimer runs out.
                    if(this.ticks % 3 == 0) {
                        // The blinking draw keeps the same per-kind guards, so it can also be
                        // skipped when animStep is past the row.
                        if(GameScreen.dImages != null && this.kind == 0 && this.animStep < GameScreen.dAnims[this.animRow].length) {
                            if(this.animStep == GameScreen.dAnims[this.animRow].length) {
                                this.animStep = GameScreen.dAnims[this.animRow].length - 1;
                            }

                            this.drawKind0Frame(g, this.worldX + dx, this.worldY + dy + 20, GameScreen.dAnims[this.animRow][this.animStep], 8192);
                        }

                        if(GameScreen.qImages != null && this.kind == 1 && this.animStep < GameScreen.qAnims[this.animRow].length) {
                            if(this.animStep == GameScreen.qAnims[this.animRow].length) {
                                this.animStep = GameScreen.qAnims[this.animRow].length - 1;
                            }

                            this.drawKind1Frame(g, this.worldX + dx, this.worldY + dy + 20, GameScreen.qAnims[this.animRow][this.animStep], 8192);
                        }

                        if(GameScreen.gImages != null && this.kind == 2 && this.animStep < GameScreen.gAnims[this.animRow].length) {
                            if(this.animStep == GameScreen.gAnims[this.animRow].length) {
                                this.animStep = GameScreen.gAnims[this.animRow].length - 1;
                            }

                            this.drawKind2Frame(g, this.worldX + dx, this.worldY + dy + 20, GameScreen.gAnims[this.animRow][this.animStep], 8192);
                        }

                        if(GameScreen.bImages != null && this.kind == 3 && this.animStep < GameScreen.bAnims[this.animRow].length) {
                            if(this.animStep == GameScreen.bAnims[this.animRow].length) {
                                this.animStep = GameScreen.bAnims[this.animRow].length - 1;
                            }

                            this.drawKind3Frame(g, this.worldX + dx, this.worldY + dy + 20, GameScreen.bAnims[this.animRow][this.animStep], 8192);
                        }
                    }
                }
            }

            // Like the shadow, the bar and its outline are drawn even when shown is false. The
            // fill's top is centerY - 23, because -3 - 40 + 20 is -23. With worldY 100 and dy 0,
            // it covers rows 77 to 79.
            g.setColor(16711680);
            // The bar is 21 pixels at full and scales as hitPoints times 21 divided by
            // maxHitPoints, so maxHitPoints must not be 0. For example, hitPoints 50 of
            // maxHitPoints 100 gives 10 pixels. With hitWidth 10, both the bar and its outline
            // start at centerX minus 17. A hitPoints of 0 or below gives a width that draws
            // nothing.
            g.fillRect(this.centerX - (20 - this.hitWidth) / 2 - 12, this.centerY - 3 - 40 + 20, this.hitPoints * 21 / this.maxHitPoints, 3);
            g.setColor(0);
            // The outline is one pixel above the fill and one pixel taller, so it frames the
            // 3-pixel bar.
            g.drawRect(this.centerX - (20 - this.hitWidth) / 2 - 12, this.centerY - 4 - 40 + 20, 21, 4);
            // The extra image shows only during the first two frames, 0 and 1, of the state-7
            // animation.
            if(this.state == 7 && this.animStep <= 1) {
                // bloodImage is placed 5 pixels left of worldX + dx and 20 pixels above worldY +
                // dy, because -40 + 20 is -20.
                GameScreen.drawRotatedImage(g, GameScreen.bloodImage, this.worldX + dx - 5, this.worldY + dy - 40 + 20, 0);
            }

            // For every kind and facing 1 to 4, the offset is (-20, -45). Any other facing
            // leaves it at (0, 0). When hitPoints has dropped below 1, the sprite is switched to
            // state 3.
            if(this.state == 4) {
                // iconX and iconY stay 0 for a facing outside 1 to 4, which puts the image at
                // worldX + dx and worldY + dy + 20.
                int iconX = 0;
                int iconY = 0;
                if(this.kind == 0) {
                    switch(this.facing) {
                        case 1: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                        case 2: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                        case 3: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                        case 4: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                    }
                }
                else if(this.kind == 1) {
                    switch(this.facing) {
                        case 1: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                        case 2: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                        case 3: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                        case 4: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                    }
                }
                else if(this.kind == 2) {
                    switch(this.facing) {
                        case 1: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                        case 2: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                        case 3: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                        case 4: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                    }
                }
                else if(this.kind == 3) {
                    switch(this.facing) {
                        case 1: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                        case 2: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                        case 3: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                        case 4: {
                            iconX = -20;
                            iconY = -45;
                            break;
                        }
                    }
                }

                // With facing 1 to 4, the ice image goes at worldX + dx - 20 and worldY + dy - 25,
                // because -45 + 20 is -25. It is drawn on every call in state 4, even when shown
                // is false.
                GameScreen.drawRotatedImage(g, GameScreen.iceImage, this.worldX + dx + iconX, this.worldY + dy + iconY + 20, 0);
                if(this.hitPoints < 1) {
                    // setState(3) runs before the animation switch in the same call. The death row
                    // is therefore chosen on this very call.
                    this.setState((byte) 3);
                }
            }

            // The offset is -12 for odd facing and -10 for even facing, with -45 vertically
            // throughout. The image cycles through three frames, one per tick.
            if(this.state == 6) {
                // As in state 4, a facing outside 1 to 4 leaves both offsets at 0.
                int iconX = 0;
                int iconY = 0;
                if(this.kind == 0) {
                    switch(this.facing) {
                        case 1: {
                            iconX = -12;
                            iconY = -45;
                            break;
                        }
                        case 2: {
                            iconX = -10;
                            iconY = -45;
                            break;
                        }
                        case 3: {
                            iconX = -12;
                            iconY = -45;
                            break;
                        }
                        case 4: {
                            iconX = -10;
                            iconY = -45;
                            break;
                        }
                    }
                }
                else if(this.kind == 1) {
                    switch(this.facing) {
                        case 1: {
                            iconX = -12;
                            iconY = -45;
                            break;
                        }
                        case 2: {
                            iconX = -10;
                            iconY = -45;
                            break;
                        }
                        case 3: {
                            iconX = -12;
                            iconY = -45;
                            break;
                        }
                        case 4: {
                            iconX = -10;
                            iconY = -45;
                            break;
                        }
                    }
                }
                else if(this.kind == 2) {
                    switch(this.facing) {
                        case 1: {
                            iconX = -12;
                            iconY = -45;
                            break;
                        }
                        case 2: {
                            iconX = -10;
                            iconY = -45;
                            break;
                        }
                        case 3: {
                            iconX = -12;
                            iconY = -45;
                            break;
                        }
                        case 4: {
                            iconX = -10;
                            iconY = -45;
                            break;
                        }
                    }
                }
                else if(this.kind == 3) {
                    switch(this.facing) {
                        case 1: {
                            iconX = -12;
                            iconY = -45;
                            break;
                        }
                        case 2: {
                            iconX = -10;
                            iconY = -45;
                            break;
                        }
                        case 3: {
                            iconX = -12;
                            iconY = -45;
                            break;
                        }
                        case 4: {
                            iconX = -10;
                            iconY = -45;
                            break;
                        }
                    }
                }

                // ticks % 3 cycles 0, 1, 2, so cloudImages must hold at least three images. At
                // tick 7 it shows cloudImages[1].
                GameScreen.drawRotatedImage(g, GameScreen.cloudImages[((int)this.ticks) % 3], this.worldX + dx + iconX, this.worldY + dy + iconY + 20, 0);
                // As in state 4, a sprite at 0 hitPoints or fewer is switched to state 3 here,
                // before the animation switch below reads state.
                if(this.hitPoints < 1) {
                    this.setState((byte) 3);
                }
            }

            if(this.burnTimer > 0) {
                // For every kind and facing 1 to 4, the offset is (-10, -45). The image
                // alternates between two frames on successive ticks.
                int flameX = 0;
                int flameY = 0;
                if(this.kind == 0) {
                    switch(this.facing) {
                        case 1: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                        case 2: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                        case 3: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                        case 4: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                    }
                }
                else if(this.kind == 1) {
                    switch(this.facing) {
                        case 1: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                        case 2: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                        case 3: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                        case 4: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                    }
                }
                else if(this.kind == 2) {
                    switch(this.facing) {
                        case 1: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                        case 2: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                        case 3: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                        case 4: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                    }
                }
                else if(this.kind == 3) {
                    switch(this.facing) {
                        case 1: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                        case 2: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                        case 3: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                        case 4: {
                            flameX = -10;
                            flameY = -45;
                            break;
                        }
                    }
                }

                // While burnTimer is positive, each render call costs 3 from hitPoints.
                // setState(5) sets burnTimer to 20. The decrement at the top of render runs
                // first, so the block runs on 19 calls and removes 57 in total.
                GameScreen.drawRotatedImage(g, GameScreen.fireImages[((int)this.ticks) % 2], this.worldX + dx + flameX, this.worldY + dy + flameY + 20, 0);
                // defense is not read here. A sprite with 40 hitPoints goes 37, 34 and so on, and
                // on the fourteenth burning call it reaches -2, which sends it to state 3.
                this.hitPoints -= 3;
                // This check does not look at state. If hitPoints stays below 1 while
                // burnTimer is still positive, setState(3) runs on every call and restarts
                // pauseTimer at 10 each time. onDefeated can therefore only fire after the burn
                // has ended and pauseTimer has then counted down.
                if(this.hitPoints < 1) {
                    this.setState((byte) 3);
                }
            }

            // shotDirection must be at least 1, because it indexes arrowImages from 0. Anchor 20 is
            // top-left. This image is placed from offsetX and offsetY, not from worldX and worldY.
            if(this.kind == 2 && this.shotActive) {
                // shotDirection 1 picks arrowImages[0]. With kind 2's fixed offsets of -9 and 6,
                // the image's top-left corner is at offsetX + dx - 9 and offsetY + dy + 16,
                // because 6 - 10 + 20 is 16.
                g.drawImage(GameScreen.arrowImages[this.shotDirection - 1], this.offsetX + dx + this.hitOffsetX, this.offsetY + dy + this.hitOffsetY - 10 + 20, 20);
                // nudge is called on every render tick for as long as gameState stays 11.
                if(GameScreen.gameState == 11) {
                    this.nudge(this.shotDirection);
                }
            }

            // animRow picks an animation row and animStep a frame in it, from the kind's jagged
            // table. facing 1 to 4 picks one of four rows per state. Any other facing leaves
            // animRow and animStep unchanged.
            switch(this.state) {
                // Rows 8 to 11 hold the frame at 0. This state never reaches the row-end check
                // below unless the row is empty.
                case 0: {
                    // Facing 1 to 4 picks row 8 to 11.
                    switch(this.facing) {
                        case 1: {
                            // Every kind from 0 to 3 gets the same row here. The kind tests only
                            // keep a kind outside 0 to 3 from changing animRow.
                            if(this.kind != 0) {
                                if(this.kind == 1) {
                                    this.animRow = 8;
                                    // ticks % 1 is always 0, so animStep is set to 0 on every
                                    // call.
                                    if(this.ticks % 1 == 0) {
                                        this.animStep = 0;
                                    }
                                }
                                else if(this.kind == 2) {
                                    this.animRow = 8;
                                    if(this.ticks % 1 == 0) {
                                        this.animStep = 0;
                                    }
                                }
                                else if(this.kind == 3) {
                                    this.animRow = 8;
                                    if(this.ticks % 1 == 0) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else {
                                this.animRow = 8;
                                if(this.ticks % 1 == 0) {
                                    this.animStep = 0;
                                }
                            }

                            break;
                        }
                        case 2: {
                            if(this.kind != 0) {
                                if(this.kind == 1) {
                                    this.animRow = 9;
                                    if(this.ticks % 1 == 0) {
                                        this.animStep = 0;
                                    }
                                }
                                else if(this.kind == 2) {
                                    this.animRow = 9;
                                    if(this.ticks % 1 == 0) {
                                        this.animStep = 0;
                                    }
                                }
                                else if(this.kind == 3) {
                                    this.animRow = 9;
                                    if(this.ticks % 1 == 0) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else {
                                this.animRow = 9;
                                if(this.ticks % 1 == 0) {
                                    this.animStep = 0;
                                }
                            }

                            break;
                        }
                        case 3: {
                            if(this.kind != 0) {
                                if(this.kind == 1) {
                                    this.animRow = 10;
                                    if(this.ticks % 1 == 0) {
                                        this.animStep = 0;
                                    }
                                }
                                else if(this.kind == 2) {
                                    this.animRow = 10;
                                    if(this.ticks % 1 == 0) {
                                        this.animStep = 0;
                                    }
                                }
                                else if(this.kind == 3) {
                                    this.animRow = 10;
                                    if(this.ticks % 1 == 0) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else {
                                this.animRow = 10;
                                if(this.ticks % 1 == 0) {
                                    this.animStep = 0;
                                }
                            }

                            break;
                        }
                        case 4: {
                            if(this.kind != 0) {
                                if(this.kind == 1) {
                                    this.animRow = 11;
                                    if(this.ticks % 1 == 0) {
                                        this.animStep = 0;
                                    }
                                }
                                else if(this.kind == 2) {
                                    this.animRow = 11;
                                    if(this.ticks % 1 == 0) {
                                        this.animStep = 0;
                                    }
                                }
                                else if(this.kind == 3) {
                                    this.animRow = 11;
                                    if(this.ticks % 1 == 0) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else {
                                this.animRow = 11;
                                if(this.ticks % 1 == 0) {
                                    this.animStep = 0;
                                }
                            }

                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    break;
                }
                // Rows 8 to 11 advance one frame on every call and wrap to 0 at the row's end.
                // This looping state is the one the row-end check always returns to.
                case 1: {
                    // Facing 1 to 4 picks row 8 to 11, the same rows as state 0, but the frame
                    // moves here.
                    switch(this.facing) {
                        case 1: {
                            if(this.kind == 0) {
                                this.animRow = 8;
                                if(this.ticks % 1 == 0) {
                                    // With a row of 4 entries, animStep goes 0, 1, 2, 3 and then
                                    // wraps to 0 on the next call.
                                    ++this.animStep;
                                    // The wrap uses the same kind's table as the draw, so in state
                                    // 1 animStep never reaches the row-end check below.
                                    if(this.animStep >= GameScreen.dAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else if(this.kind == 1) {
                                this.animRow = 8;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.qAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else if(this.kind == 2) {
                                this.animRow = 8;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.gAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else if(this.kind == 3) {
                                this.animRow = 8;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.bAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }

                            break;
                        }
                        case 2: {
                            // Facing 2 uses row 9 with the same one-frame-per-call wrap.
                            if(this.kind == 0) {
                                this.animRow = 9;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.dAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else if(this.kind == 1) {
                                this.animRow = 9;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.qAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else if(this.kind == 2) {
                                this.animRow = 9;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.gAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else if(this.kind == 3) {
                                this.animRow = 9;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.bAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }

                            break;
                        }
                        case 3: {
                            // Facing 3 uses row 10 with the same wrap.
                            if(this.kind == 0) {
                                this.animRow = 10;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.dAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else if(this.kind == 1) {
                                this.animRow = 10;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.qAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else if(this.kind == 2) {
                                this.animRow = 10;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.gAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else if(this.kind == 3) {
                                this.animRow = 10;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.bAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }

                            break;
                        }
                        case 4: {
                            // Facing 4 uses row 11 with the same wrap.
                            if(this.kind == 0) {
                                this.animRow = 11;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.dAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else if(this.kind == 1) {
                                this.animRow = 11;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.qAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else if(this.kind == 2) {
                                this.animRow = 11;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.gAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }
                            else if(this.kind == 3) {
                                this.animRow = 11;
                                if(this.ticks % 1 == 0) {
                                    ++this.animStep;
                                    if(this.animStep >= GameScreen.bAnims[this.animRow].length) {
                                        this.animStep = 0;
                                    }
                                }
                            }

                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    break;
                }
                // Rows 12 to 15 pick the frame from stateTimer, which setState(2) cleared. For
                // kind 1, ticks 0 to 1 give frame 0, ticks 2 to 5 give 1, ticks 6 to 7 give
                // 2, and tick 8 onward gives 3. For kind 2 the frame steps every 2 ticks up
                // to 3. For kind 0 and 3 it steps every 2 ticks up to 2. The state ends only
                // if that last frame index reaches the row's length. Otherwise it holds on that
                // frame.
                case 2: {
                    // Facing 1 to 4 picks row 12 to 15, and each kind keeps its own timing across
                    // the four rows.
                    switch(this.facing) {
                        case 1: {
                            if(this.kind != 0) {
                                if(this.kind == 1) {
                                    this.animRow = 12;
                                    // setState(2) cleared stateTimer, and render raised it to 1
                                    // before this switch. For kind 1 the first call therefore
                                    // picks frame 0, the next four calls frame 1, two calls frame
                                    // 2, and every call from the eighth on frame 3.
                                    if(this.stateTimer < 2) {
                                        this.animStep = 0;
                                    }
                                    else if(this.stateTimer >= 2 && this.stateTimer < 6) {
                                        this.animStep = 1;
                                    }
                                    else if(this.stateTimer >= 6 && this.stateTimer < 8) {
                                        this.animStep = 2;
                                    }
                                    else if(this.stateTimer >= 8) {
                                        // If kind 1's row holds only 3 entries, frame 3 meets the
                                        // row-end check below on the eighth call and the sprite
                                        // returns to state 1.
                                        this.animStep = 3;
                                    }
                                }
                                else if(this.kind == 2) {
                                    this.animRow = 12;
                                    // For kind 2 the first call picks frame 0, calls 2 and 3 frame
                                    // 1, calls 4 and 5 frame 2, and every call from the sixth on
                                    // frame 3.
                                    if(this.stateTimer < 2) {
                                        this.animStep = 0;
                                    }
                                    else if(this.stateTimer >= 2 && this.stateTimer < 4) {
                                        this.animStep = 1;
                                    }
                                    else if(this.stateTimer >= 4 && this.stateTimer < 6) {
                                        this.animStep = 2;
                                    }
                                    else if(this.stateTimer >= 6) {
                                        this.animStep = 3;
                                    }
                                }
                                else if(this.kind == 3) {
                                    this.animRow = 12;
                                    // For kind 3 the first call picks frame 0, calls 2 and 3 frame
                                    // 1, and every call from the fourth on frame 2.
                                    if(this.stateTimer < 2) {
                                        this.animStep = 0;
                                    }
                                    else if(this.stateTimer >= 2 && this.stateTimer < 4) {
                                        this.animStep = 1;
                                    }
                                    else if(this.stateTimer >= 4) {
                                        this.animStep = 2;
                                    }
                                }
                            }
                            else {
                                // Kind 0 has the same three-frame timing as kind 3.
                                this.animRow = 12;
                                if(this.stateTimer < 2) {
                                    this.animStep = 0;
                                }
                                else if(this.stateTimer >= 2 && this.stateTimer < 4) {
                                    this.animStep = 1;
                                }
                                else if(this.stateTimer >= 4) {
                                    this.animStep = 2;
                                }
                            }

                            break;
                        }
                        case 2: {
                            if(this.kind != 0) {
                                if(this.kind == 1) {
                                    // Facing 2 uses row 13 with the same per-kind timing as facing
                                    // 1.
                                    this.animRow = 13;
                                    if(this.stateTimer < 2) {
                                        this.animStep = 0;
                                    }
                                    else if(this.stateTimer >= 2 && this.stateTimer < 6) {
                                        this.animStep = 1;
                                    }
                                    else if(this.stateTimer >= 6 && this.stateTimer < 8) {
                                        this.animStep = 2;
                                    }
                                    else if(this.stateTimer >= 8) {
                                        this.animStep = 3;
                                    }
                                }
                                else if(this.kind == 2) {
                                    this.animRow = 13;
                                    if(this.stateTimer < 2) {
                                        this.animStep = 0;
                                    }
                                    else if(this.stateTimer >= 2 && this.stateTimer < 4) {
                                        this.animStep = 1;
                                    }
                                    else if(this.stateTimer >= 4 && this.stateTimer < 6) {
                                        this.animStep = 2;
                                    }
                                    else if(this.stateTimer >= 6) {
                                        this.animStep = 3;
                                    }
                                }
                                else if(this.kind == 3) {
                                    this.animRow = 13;
                                    if(this.stateTimer < 2) {
                                        this.animStep = 0;
                                    }
                                    else if(this.stateTimer >= 2 && this.stateTimer < 4) {
                                        this.animStep = 1;
                                    }
                                    else if(this.stateTimer >= 4) {
                                        this.animStep = 2;
                                    }
                                }
                            }
                            else {
                                this.animRow = 13;
                                if(this.stateTimer < 2) {
                                    this.animStep = 0;
                                }
                                else if(this.stateTimer >= 2 && this.stateTimer < 4) {
                                    this.animStep = 1;
                                }
                                else if(this.stateTimer >= 4) {
                                    this.animStep = 2;
                                }
                            }

                            break;
                        }
                        case 3: {
                            if(this.kind != 0) {
                                if(this.kind == 1) {
                                    // Facing 3 uses row 14 with the same per-kind timing.
                                    this.animRow = 14;
                                    if(this.stateTimer < 2) {
                                        this.animStep = 0;
                                    }
                                    else if(this.stateTimer >= 2 && this.stateTimer < 6) {
                                        this.animStep = 1;
                                    }
                                    else if(this.stateTimer >= 6 && this.stateTimer < 8) {
                                        this.animStep = 2;
                                    }
                                    else if(this.stateTimer >= 8) {
                                        this.animStep = 3;
                                    }
                                }
                                else if(this.kind == 2) {
                                    this.animRow = 14;
                                    if(this.stateTimer < 2) {
                                        this.animStep = 0;
                                    }
                                    else if(this.stateTimer >= 2 && this.stateTimer < 4) {
                                        this.animStep = 1;
                                    }
                                    else if(this.stateTimer >= 4 && this.stateTimer < 6) {
                                        this.animStep = 2;
                                    }
                                    else if(this.stateTimer >= 6) {
                                        this.animStep = 3;
                                    }
                                }
                                else if(this.kind == 3) {
                                    this.animRow = 14;
                                    if(this.stateTimer < 2) {
                                        this.animStep = 0;
                                    }
                                    else if(this.stateTimer >= 2 && this.stateTimer < 4) {
                                        this.animStep = 1;
                                    }
                                    else if(this.stateTimer >= 4) {
                                        this.animStep = 2;
                                    }
                                }
                            }
                            else {
                                this.animRow = 14;
                                if(this.stateTimer < 2) {
                                    this.animStep = 0;
                                }
                                else if(this.stateTimer >= 2 && this.stateTimer < 4) {
                                    this.animStep = 1;
                                }
                                else if(this.stateTimer >= 4) {
                                    this.animStep = 2;
                                }
                            }

                            break;
                        }
                        case 4: {
                            if(this.kind != 0) {
                                if(this.kind == 1) {
                                    // Facing 4 uses row 15 with the same per-kind timing.
                                    this.animRow = 15;
                                    if(this.stateTimer < 2) {
                                        this.animStep = 0;
                                    }
                                    else if(this.stateTimer >= 2 && this.stateTimer < 6) {
                                        this.animStep = 1;
                                    }
                                    else if(this.stateTimer >= 6 && this.stateTimer < 8) {
                                        this.animStep = 2;
                                    }
                                    else if(this.stateTimer >= 8) {
                                        this.animStep = 3;
                                    }
                                }
                                else if(this.kind == 2) {
                                    this.animRow = 15;
                                    if(this.stateTimer < 2) {
                                        this.animStep = 0;
                                    }
                                    else if(this.stateTimer >= 2 && this.stateTimer < 4) {
                                        this.animStep = 1;
                                    }
                                    else if(this.stateTimer >= 4 && this.stateTimer < 6) {
                                        this.animStep = 2;
                                    }
                                    else if(this.stateTimer >= 6) {
                                        this.animStep = 3;
                                    }
                                }
                                else if(this.kind == 3) {
                                    this.animRow = 15;
                                    if(this.stateTimer < 2) {
                                        this.animStep = 0;
                                    }
                                    else if(this.stateTimer >= 2 && this.stateTimer < 4) {
                                        this.animStep = 1;
                                    }
                                    else if(this.stateTimer >= 4) {
                                        this.animStep = 2;
                                    }
                                }
                            }
                            else {
                                this.animRow = 15;
                                if(this.stateTimer < 2) {
                                    this.animStep = 0;
                                }
                                else if(this.stateTimer >= 2 && this.stateTimer < 4) {
                                    this.animStep = 1;
                                }
                                else if(this.stateTimer >= 4) {
                                    this.animStep = 2;
                                }
                            }

                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    break;
                }
                // Rows 0 to 3 by facing, frame 0, except kind 2, which always uses row 0.
                // The sprite stays here until onDefeated removes it.
                case 3: {
                    // animStep is pinned to 0, so the row-end check can end state 3 only for an
                    // empty row.
                    switch(this.facing) {
                        case 1: {
                            if(this.kind == 0) {
                                this.animRow = 0;
                                this.animStep = 0;
                            }
                            else if(this.kind == 1) {
                                this.animRow = 0;
                                this.animStep = 0;
                            }
                            else if(this.kind == 2) {
                                // Kind 2 uses row 0 for every facing in state 3.
                                this.animRow = 0;
                                this.animStep = 0;
                            }
                            else if(this.kind == 3) {
                                this.animRow = 0;
                                this.animStep = 0;
                            }

                            break;
                        }
                        case 2: {
                            if(this.kind == 0) {
                                this.animRow = 1;
                                this.animStep = 0;
                            }
                            else if(this.kind == 1) {
                                this.animRow = 1;
                                this.animStep = 0;
                            }
                            else if(this.kind == 2) {
                                this.animRow = 0;
                                this.animStep = 0;
                            }
                            else if(this.kind == 3) {
                                this.animRow = 1;
                                this.animStep = 0;
                            }

                            break;
                        }
                        case 3: {
                            if(this.kind == 0) {
                                this.animRow = 2;
                                this.animStep = 0;
                            }
                            else if(this.kind == 1) {
                                this.animRow = 2;
                                this.animStep = 0;
                            }
                            else if(this.kind == 2) {
                                this.animRow = 0;
                                this.animStep = 0;
                            }
                            else if(this.kind == 3) {
                                this.animRow = 2;
                                this.animStep = 0;
                            }

                            break;
                        }
                        case 4: {
                            // kind 0 and 1 share row 3 here. kind 2 again falls back
                            // to row 0.
                            if((this.kind == 0) || (this.kind == 1)) {
                                this.animRow = 3;
                                this.animStep = 0;
                            }
                            else if(this.kind == 2) {
                                this.animRow = 0;
                                this.animStep = 0;
                            }
                            else if(this.kind == 3) {
                                this.animRow = 3;
                                this.animStep = 0;
                            }

                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    break;
                }
                // Rows 4 to 7 hold frame 1. Once stateTimer passes 100 ticks they switch to frame
                // 2 and set hasPosition, which stays set afterwards.
                case 4: {
                    switch(this.facing) {
                        case 1: {
                            if(this.kind == 0) {
                                this.animRow = 4;
                                // setState(4) cleared stateTimer and render raises it before this
                                // switch. The switch therefore picks frame 1 for the first 100
                                // calls and frame 2 from the 101st call on.
                                this.animStep = 1;
                                // hasPosition is set on every tick after the threshold. The
                                // row-end check never ends this state, because animStep stays at 2
                                // or below.
                                if(this.stateTimer > 100) {
                                    // If the row holds 2 entries or fewer, frame 2 meets the
                                    // row-end check below, and the sprite returns to state 1 on
                                    // the call that crosses the threshold.
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 1) {
                                this.animRow = 4;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 2) {
                                this.animRow = 4;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 3) {
                                this.animRow = 4;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }

                            break;
                        }
                        case 2: {
                            if(this.kind == 0) {
                                // Facing 2 uses row 5 with the same 100-call threshold.
                                this.animRow = 5;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 1) {
                                this.animRow = 5;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 2) {
                                this.animRow = 5;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 3) {
                                this.animRow = 5;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }

                            break;
                        }
                        case 3: {
                            if(this.kind == 0) {
                                // Facing 3 uses row 6 with the same threshold.
                                this.animRow = 6;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 1) {
                                this.animRow = 6;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 2) {
                                this.animRow = 6;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 3) {
                                this.animRow = 6;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }

                            break;
                        }
                        case 4: {
                            if(this.kind == 0) {
                                // Facing 4 uses row 7 with the same threshold.
                                this.animRow = 7;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 1) {
                                this.animRow = 7;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 2) {
                                this.animRow = 7;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 3) {
                                this.animRow = 7;
                                this.animStep = 1;
                                if(this.stateTimer > 100) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }

                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    break;
                }
                // This uses the same rows as state 4, but the switch to frame 2 comes after 50
                // ticks instead of 100.
                case 6: {
                    switch(this.facing) {
                        case 1: {
                            if(this.kind == 0) {
                                this.animRow = 4;
                                this.animStep = 1;
                                // Frame 2 is picked from the 51st render call after setState(6).
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    // hasPosition set here stays set. A later setState(7) from
                                    // state 6 also sets it.
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 1) {
                                this.animRow = 4;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 2) {
                                this.animRow = 4;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 3) {
                                this.animRow = 4;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }

                            break;
                        }
                        case 2: {
                            if(this.kind == 0) {
                                // Facing 2 uses row 5 with the same 50-call threshold.
                                this.animRow = 5;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 1) {
                                this.animRow = 5;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 2) {
                                this.animRow = 5;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 3) {
                                this.animRow = 5;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }

                            break;
                        }
                        case 3: {
                            if(this.kind == 0) {
                                // Facing 3 uses row 6 with the same threshold.
                                this.animRow = 6;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 1) {
                                this.animRow = 6;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 2) {
                                this.animRow = 6;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 3) {
                                this.animRow = 6;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }

                            break;
                        }
                        case 4: {
                            if(this.kind == 0) {
                                // Facing 4 uses row 7 with the same threshold.
                                this.animRow = 7;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 1) {
                                this.animRow = 7;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 2) {
                                this.animRow = 7;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }
                            else if(this.kind == 3) {
                                this.animRow = 7;
                                this.animStep = 1;
                                if(this.stateTimer > 50) {
                                    this.animStep = 2;
                                    this.hasPosition = true;
                                }
                            }

                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    break;
                }
                // Rows 4 to 7 advance one frame on every second tick. When animStep reaches the
                // row's length, the check below sends the sprite back to state 1.
                case 7: {
                    switch(this.facing) {
                        case 1: {
                            if(this.kind != 0) {
                                if(this.kind == 1) {
                                    // Facing 1 uses row 4, the same row that state 4 holds still.
                                    this.animRow = 4;
                                    // Only even ticks advance the frame, so each frame shows for
                                    // two render calls.
                                    if(this.ticks % 2 == 0) {
                                        // setState(5) or setState(7) left animStep at 0. With a
                                        // row of 4 entries, four even ticks take it to 4, and the
                                        // row-end check then returns the sprite to state 1 after
                                        // about eight calls.
                                        ++this.animStep;
                                    }
                                }
                                else if(this.kind == 2) {
                                    this.animRow = 4;
                                    if(this.ticks % 2 == 0) {
                                        ++this.animStep;
                                    }
                                }
                                else if(this.kind == 3) {
                                    this.animRow = 4;
                                    if(this.ticks % 2 == 0) {
                                        ++this.animStep;
                                    }
                                }
                            }
                            else {
                                // Kind 0 follows the same pace, so bloodImage shows while animStep
                                // is 0 or 1, roughly the first four calls.
                                this.animRow = 4;
                                if(this.ticks % 2 == 0) {
                                    ++this.animStep;
                                }
                            }

                            break;
                        }
                        case 2: {
                            if(this.kind != 0) {
                                if(this.kind == 1) {
                                    this.animRow = 5;
                                    if(this.ticks % 2 == 0) {
                                        ++this.animStep;
                                    }
                                }
                                else if(this.kind == 2) {
                                    this.animRow = 5;
                                    if(this.ticks % 2 == 0) {
                                        ++this.animStep;
                                    }
                                }
                                else if(this.kind == 3) {
                                    this.animRow = 5;
                                    if(this.ticks % 2 == 0) {
                                        ++this.animStep;
                                    }
                                }
                            }
                            else {
                                // Facing 2 uses row 5 at the same two-call pace.
                                this.animRow = 5;
                                if(this.ticks % 2 == 0) {
                                    ++this.animStep;
                                }
                            }

                            break;
                        }
                        case 3: {
                            if(this.kind != 0) {
                                if(this.kind == 1) {
                                    this.animRow = 6;
                                    if(this.ticks % 2 == 0) {
                                        ++this.animStep;
                                    }
                                }
                                else if(this.kind == 2) {
                                    this.animRow = 6;
                                    if(this.ticks % 2 == 0) {
                                        ++this.animStep;
                                    }
                                }
                                else if(this.kind == 3) {
                                    this.animRow = 6;
                                    if(this.ticks % 2 == 0) {
                                        ++this.animStep;
                                    }
                                }
                            }
                            else {
                                // Facing 3 uses row 6 at the same pace.
                                this.animRow = 6;
                                if(this.ticks % 2 == 0) {
                                    ++this.animStep;
                                }
                            }

                            break;
                        }
                        case 4: {
                            if(this.kind != 0) {
                                if(this.kind == 1) {
                                    this.animRow = 7;
                                    if(this.ticks % 2 == 0) {
                                        ++this.animStep;
                                    }
                                }
                                else if(this.kind == 2) {
                                    this.animRow = 7;
                                    if(this.ticks % 2 == 0) {
                                        ++this.animStep;
                                    }
                                }
                                else if(this.kind == 3) {
                                    this.animRow = 7;
                                    if(this.ticks % 2 == 0) {
                                        ++this.animStep;
                                    }
                                }
                            }
                            else {
                                // Facing 4 uses row 7 at the same pace.
                                this.animRow = 7;
                                if(this.ticks % 2 == 0) {
                                    ++this.animStep;
                                }
                            }

                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    break;
                }
                // Any other state value leaves animRow and animStep as they are. Code 5 never
                // appears here, because setState stores it as 7.
                default: {
                    break;
                }
            }

            // This is the only exit from a non-looping animation. Once animStep has run past the end
            // of the current row in any state other than 1, the sprite drops back to state 1. For
            // state 3 and state 0 this never happens, because those states pin animStep to 0. It
            // only happens when the row is empty. A kind outside 0 to 3 makes the whole
            // condition false.
            if((this.kind == 0) ? this.animStep >= GameScreen.dAnims[this.animRow].length && this.state != 1 : (this.kind == 1) ? this.animStep >= GameScreen.qAnims[this.animRow].length && this.state != 1 : (this.kind == 2) ? this.animStep >= GameScreen.gAnims[this.animRow].length && this.state != 1 : this.kind == 3 && this.animStep >= GameScreen.bAnims[this.animRow].length && this.state != 1) {
                // stateTimer is parked at 5000 and animStep at 0 so the looping state starts from
                // its first frame.
                this.state = 1;
                // The stateTimer increment at the top of render stops at 4999, so this 5000 is
                // never reached by counting. It stays unchanged until a setState call that clears
                // stateTimer.
                this.stateTimer = 5000;
                this.animStep = 0;
            }
        }
    }
}
