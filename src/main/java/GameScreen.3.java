import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// ---------------------------------------------------------------------------
// GameScreen — the central game canvas.
// Holds game state and drives the update loop.
// ---------------------------------------------------------------------------
public final class GameScreen extends MainCanvas implements Runnable, CommandListener {

    static int mode2;

    /** Server request URLs. */
    static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
    static String backupServerUrl = "http://www.game-host.example:8080/jhxq/RC?";

    /** Input labels: author name, post content. */
    static final String[] authorLabels = { "作者名字：", "发言内容：" };

    /** Forum menu titles. */
    static final String[] menuTitles = { "游戏告示", "游戏论坛", "发表言论", "论坛精华" };

    /** Network mode selection strings. */
    static final String[] networkModes = { "使用cmwap", "使用cmnet" };

    Command backCommand;

    /**
     * Command type 4 is Command.OK, with priority 0.
     */
    Command sendCommand = new Command("发送", 4, 0);

    Command nextPageCommand = new Command("下一页", 4, 0);

    Command prevPageCommand = new Command("上一页", 4, 0);

    TextField inputField2;

    Panel panel;

    int menuIndex2 = 0;

    int currentPage = 1;

    ItemGrid confirmDialog2;

    static final String[] actionNames = { "进入游戏", "删除角色" };

    /** Yes / no dialog options. */
    static final String[] yesNo = { "是", "否" };

    static final String[] promptStrings;

    static final String[] choiceStrings;

    static final String[] battleMenuNames;

    static final String[] actionLabels;

    /** State restored when a network request fails. */
    static byte bufferedState;

    /** Current game state; -1 ends the main loop. */
    static byte gameState;

    public static boolean key1Held;

    public static boolean connected;

    public static boolean busy;

    public static boolean autoAttack;

    /** Frame duration in milliseconds. */
    public static int frameCount;

    static PakArchive currentPak;

    static PakArchive imageLoader;

    static Image bgImage;

    static Image[] iconImages;

    public static Image cityImage;

    public static Image digitImage;

    public static Image backgroundImage2;

    int menuCursor;

    int loadState;

    /**
     * Index 0 == 1 turns music on when loading. A nonzero index 3 sets dirty for resetGame.
     */
    public static byte[] saveData;

    public ParticleEffect effects;

    static boolean soundOn;

    static boolean debugFlagB;

    public static Image[] cursorImages;

    public static Image[] effectImages;

    public static Image[] battleIcons;

    public static Image[] effectImages2;

    public static short[][] mapLayer1;

    public static short[][] mapGrid;

    public static short[][] mapLayer3;

    public static short[][] mapLayer4;

    public static short[][] mapLayer5;

    public static short[][] mapLayer6;

    public static short[][] mapLayer7;

    public static short[][] mapLayer8;

    public static short[][][] mapBlocks1;

    public static short[][][] mapBlocks2;

    public static short[][][] collisionLayers;

    public static short[][][] mapBlocks4;

    public static byte[] sharedBuffer;

    Image backdrop;

    static Vector actorList;

    String[] itemNames;

    /** Frame counter. */
    int frameTick;

    int tickCount;

    int idleTimer;

    boolean dirty;

    int errorCode;

    int animTimer;

    ItemGrid bottomMenu;

    ItemGrid messageBox;

    ItemGrid helpPanel;

    ItemGrid panelD;

    int messageStyle;

    int resultCode;

    private static Vector scriptLines;

    public static Vector activeMessages;

    static SpellEffect player;

    Image bannerImage;

    Image cachedImageA;

    Image cachedImageB;

    int battleTimeBase;

    public static boolean fullscreenFlag;

    long lastFrameTime;

    /** Step counter for loadCcAssets(). */
    int loadStep;

    int transitionTimer;

    /** Step counter for loadStage(). */
    int sessionTimer;

    int scrollX;

    int scrollY;

    Image[] chengImages;

    Image[] cursorImagesA;

    Image[] cursorImages2;

    /**
     * Needs at least two entries. Values of 2 or more are never lowered by loadStage.
     */
    public byte[] cityFlags;

    public byte[] cellKinds;

    /**
     * Per-tile trap state: 1, 2 and 3 trigger effects in state 11, and 0 means none.
     */
    public byte[] cellStates;

    boolean explosionActive;

    int effectTimer;

    Image[] effectFrames;

    public int currentCity;

    public boolean timerRunning;

    public static short[] itemIds2;

    public static short[] avatarIds;

    public static byte[] bankLevels;

    static byte[] armData;

    String[] itemNames2;

    String[] armDescs;

    Image[] bbImages;

    /**
     * 0 selects the first loadStage branch, and any other value the second.
     */
    public byte difficulty;

    Image avatarFrame;

    Image avatarSprite;

    static Image bloodImage;

    Image[] barIcons;

    Image backgroundImage3;

    Image cImage;

    Image[] frameImages;

    Image[] bingImages;

    Image cursorImage;

    Image[] mapImages;

    Image mapBackground;

    SoundPlayer audio;

    Image[] figureImages;

    Image[] biaoImages;

    byte musicFlag;

    ChatState chatRoom;

    byte armorDisplayFlag;

    byte flagB;

    /** Set when the four avatarIds share a kind and the four bankLevels match. */
    boolean comboHit;

    Image tradeBadge;

    /** Kind shared by the set when comboHit, else -1. */
    byte comboType;

    /**
     * Added to baseHp and extraHp to form max HP.
     */
    int bonus;

    ItemGrid classMenu;

    ParticleEffect animation;

    int battlePhase;

    byte battleFlag;

    long lastSendTime;

    long sendTime;

    int combatFrames;

    Image backgroundImage4;

    int comboCount;

    byte boxType;

    long animStart;

    long tickNow;

    ItemGrid gameScreen;

    Image crestImage;

    byte actionType;

    Image boardImage;

    Image[] envelopeImages;

    Image[] dileiImages;

    ItemGrid confirmMenu2;

    boolean autoRecover;

    byte mapChoice;

    public static Image backgroundImage5;

    int battleTimeBonus;

    // -----------------------------------------------------------------------
    // Loading and animations
    // -----------------------------------------------------------------------

    /** Loads the map scene one step per call, advancing sessionTimer. */
    private void loadStage(byte mode) {
        // Mode 0 takes the first branch and any other value the second. sessionTimer must be 0 at
        // the start of a load. Each call runs a single step, so the frame loop repaints between
        // steps.
        switch (mode) {
            case 0:
                switch (sessionTimer) {
                    case 0: {
                        backgroundImage5 = null;
                        cursorImages = null;
                        effectImages = null;
                        battleIcons = null;
                        effectImages2 = null;
                        mapLayer1 = null;
                        mapGrid = null;
                        mapLayer3 = null;
                        mapLayer4 = null;
                        mapLayer5 = null;
                        mapLayer6 = null;
                        mapLayer7 = null;
                        mapLayer8 = null;
                        mapBlocks1 = null;
                        mapBlocks2 = null;
                        collisionLayers = null;
                        mapBlocks4 = null;

                        System.gc();
                        // dirty is true exactly when saveData[3] is nonzero. It is consumed by
                        // resetGame in the next step.
                        dirty = saveData[3] == 0 ? false : true;
                        ++sessionTimer;
                        break;
                    }
                    case 1: {
                        resetGame(dirty);
                        player.sprite = null;
                        player.spriteFrames = null;
                        player.sprite = null;
                        player.spriteData = null;
                        System.gc();
                        ++sessionTimer;
                        break;
                    }
                    case 2: {
                        comboType = -1;
                        comboHit = false;
                        // Java's % keeps the sign, so the remainders match across ids such as 3,
                        // 18, 33 and 48 (all 3). The -1 check keeps an empty first slot out. Needs
                        // at least four entries in both arrays.
                        if (avatarIds[0] % 15 == avatarIds[1] % 15 && avatarIds[0] % 15 == avatarIds[2] % 15 && avatarIds[0] % 15 == avatarIds[3] % 15 && avatarIds[0] != -1 && bankLevels[0] == bankLevels[1] && bankLevels[0] == bankLevels[2] && bankLevels[0] == bankLevels[3]) {
                            comboHit = true;
                            comboType = (byte) (avatarIds[0] % 15);
                        }
                        ++sessionTimer;
                        break;
                    }
                    case 3: {
                        ++sessionTimer;
                        break;
                    }
                    case 4: {
                        scrollX = 0;
                        scrollY = 0;
                        currentPak = null;
                        currentPak = new PakArchive("/map.pak", true);
                        System.gc();
                        int cityIdx0 = 0;
                        // Once cities 0 and 1 are at 2, every later city below 2 is set to 1.
                        // Cities at 2 or more keep their value.
                        if (cityFlags[0] == 2 && cityFlags[1] == 2) {
                            for (cityIdx0 = 2; cityIdx0 < cityFlags.length; ++cityIdx0) {
                                if (cityFlags[cityIdx0] >= 2) continue;
                                cityFlags[cityIdx0] = 1;
                            }
                        }
                        boardImage = null;
                        // actionType 0 and 1 pick their own board. Any other value uses the third
                        // image.
                        this.boardImage = actionType == 0 ? loadImage("/zg.png") :
                                actionType == 1 ? loadImage("/cx.png") :
                                        loadImage("/rb.png");
                        System.gc();
                        ++sessionTimer;
                        break;
                    }
                    case 5: {
                        battleTimeBase = 0;
                        cursorImagesA = splitImage(currentPak.getImage("/cur1.png"), 12, 12);
                        cursorImages2 = splitImage(currentPak.getImage("/cur2.png"), 14, 18);
                        avatarFrame = currentPak.getImage("/zbren.png");
                        avatarSprite = currentPak.getImage("/zbkuang.png");
                        biaoImages = splitImage(currentPak.getImage("/biao.png"), 20, 20);
                        tradeBadge = currentPak.getImage("/tz.png");
                        envelopeImages = splitImage(currentPak.getImage("/xinjian.png"), 14, 14);
                        dileiImages = splitImage(currentPak.getImage("/dilei.png"), 9, 9);
                        System.gc();
                        ++sessionTimer;
                        break;
                    }
                    case 6: {
                        chengImages = splitImage(currentPak.getImage("/cheng.png"), 14, 14);
                        crestImage = currentPak.getImage("/qi.png");
                        backgroundImage2 = currentPak.getImage("/qian.png");
                        cityImage = currentPak.getImage("/num.png");
                        digitImage = currentPak.getImage("/su.png");
                        ++sessionTimer;
                        break;
                    }
                    case 7: {
                        currentPak = null;
                        imageLoader = null;
                        // Leaving state 71 stops further loadStage calls. sessionTimer is left at
                        // 7.
                        gameState = (byte) 70;
                        cachedImageA = null;
                        cachedImageB = null;
                        System.gc();
                        // Offer to refresh all city attributes once the first two cities are done
                        if (mode2 != 4 && musicFlag == 1 && cityFlags[0] == 2 && cityFlags[1] == 2) {
                            classMenu = new ItemGrid("刷新全部城市属性?", yesNo, 20, 40, 2, 1, 110);
                            // The cursor starts on yesNo[1].
                            classMenu.selectedIndex = 1;
                            classMenu.refresh();
                            break;
                        }
                        // With mode2 == 4 the prompt also requires mapChoice == 1.
                        if (mode2 == 4 && mapChoice == 1 && musicFlag == 1 && cityFlags[0] == 2 && cityFlags[1] == 2) {
                            classMenu = new ItemGrid("刷新全部城市属性?", yesNo, 20, 40, 2, 1, 110);
                            classMenu.selectedIndex = 1;
                            classMenu.refresh();
                            break;
                        }
                    }
                }
                break;
            default:
                // Unlike mode 0, this path skips resetGame, runs the combo check at step 3, and
                // restarts music at the end instead of offering the refresh prompt.
                switch (sessionTimer) {
                    case 0: {
                        backgroundImage5 = null;
                        cursorImages = null;
                        effectImages = null;
                        battleIcons = null;
                        effectImages2 = null;
                        mapLayer1 = null;
                        mapGrid = null;
                        mapLayer3 = null;
                        mapLayer4 = null;
                        mapLayer5 = null;
                        mapLayer6 = null;
                        mapLayer7 = null;
                        mapLayer8 = null;
                        mapBlocks1 = null;
                        mapBlocks2 = null;
                        collisionLayers = null;
                        mapBlocks4 = null;

                        player.sprite = null;
                        player.spriteFrames = null;
                        player.sprite = null;
                        player.spriteData = null;
                        System.gc();
                        ++sessionTimer;
                        break;
                    }
                    case 1: {
                        currentPak = null;
                        currentPak = new PakArchive("/map.pak", true);
                        System.gc();
                        int cityIdx = 0;
                        if (cityFlags[0] == 2 && cityFlags[1] == 2) {
                            for (cityIdx = 2; cityIdx < cityFlags.length; ++cityIdx) {
                                if (cityFlags[cityIdx] >= 2) continue;
                                cityFlags[cityIdx] = 1;
                            }
                        }
                        boardImage = null;
                        this.boardImage = actionType == 0 ? loadImage("/zg.png") :
                                actionType == 1 ? loadImage("/cx.png") :
                                        loadImage("/rb.png");
                        System.gc();
                        ++sessionTimer;
                        break;
                    }
                    case 2: {
                        ++sessionTimer;
                        break;
                    }
                    case 3: {
                        comboType = -1;
                        comboHit = false;
                        if (avatarIds[0] % 15 == avatarIds[1] % 15 && avatarIds[0] % 15 == avatarIds[2] % 15 && avatarIds[0] % 15 == avatarIds[3] % 15 && avatarIds[0] != -1 && bankLevels[0] == bankLevels[1] && bankLevels[0] == bankLevels[2] && bankLevels[0] == bankLevels[3]) {
                            comboHit = true;
                            comboType = (byte) (avatarIds[0] % 15);
                        }
                        ++sessionTimer;
                        break;
                    }
                    case 4: {
                        ++sessionTimer;
                        break;
                    }
                    case 5: {
                        battleTimeBase = 0;
                        cursorImagesA = splitImage(currentPak.getImage("/cur1.png"), 12, 12);
                        cursorImages2 = splitImage(currentPak.getImage("/cur2.png"), 14, 18);
                        avatarFrame = currentPak.getImage("/zbren.png");
                        avatarSprite = currentPak.getImage("/zbkuang.png");
                        biaoImages = splitImage(currentPak.getImage("/biao.png"), 20, 20);
                        tradeBadge = currentPak.getImage("/tz.png");
                        envelopeImages = splitImage(currentPak.getImage("/xinjian.png"), 14, 14);
                        dileiImages = splitImage(currentPak.getImage("/dilei.png"), 9, 9);
                        System.gc();
                        ++sessionTimer;
                        break;
                    }
                    case 6: {
                        chengImages = splitImage(currentPak.getImage("/cheng.png"), 14, 14);
                        crestImage = currentPak.getImage("/qi.png");
                        backgroundImage2 = currentPak.getImage("/qian.png");
                        cityImage = currentPak.getImage("/num.png");
                        ++sessionTimer;
                        break;
                    }
                    case 7: {
                        // saveData[0] == 1 restarts the looping audio.
                        if (saveData[0] == 1) {
                            audio.play(true);
                        }
                        currentPak = null;
                        imageLoader = null;
                        gameState = (byte) 70;
                        cachedImageA = null;
                        cachedImageB = null;
                        System.gc();
                    }
                }
                break;
        }
    }

    /**
     * Drops the map-scene images that loadStage loads in steps 4 to 6.
     */
    private void releaseImages2() {
        biaoImages = null;
        cursorImagesA = null;
        cursorImages2 = null;
        boardImage = null;
        chengImages = null;
        backgroundImage2 = null;
        cityImage = null;
        avatarFrame = null;
        avatarSprite = null;
        tradeBadge = null;
        crestImage = null;
        envelopeImages = null;
        dileiImages = null;
        System.gc();
    }

    /** Loads the cc.pak resources one step per call, advancing loadStep. */
    private void loadCcAssets() {
        // Like loadStage, this runs one step per frame from state 110.
        switch (loadStep) {
            case 0: {
                currentPak = null;
                currentPak = new PakArchive("/cc.pak", true);
                sharedBuffer = currentPak.getBytes("/x.spr");
                // Fresh vectors discard any earlier messages and script lines.
                activeMessages = new Vector<>();
                scriptLines = new Vector<>();
                ++loadStep;
                break;
            }
            case 1: {
                bbImages = splitImage(currentPak.getImage("/bb.png"), 16, 16);
                armData = currentPak.getBytes("/arm.arm");
                // Item count is a big-endian 16-bit value from the first two bytes, e.g. 0x01,
                // 0x2C gives 300. The high byte is not masked, so it must be below 0x80 for the
                // arrays below to be allocated.
                int itemCount = armData[0] << 8 | armData[1] & 0xFF;
                itemNames2 = new String[itemCount];
                armDescs = new String[itemCount];
                parseForumPairs("/arm.ars", itemNames2, armDescs);
                bloodImage = currentPak.getImage("/blood.png");
                ++loadStep;
                break;
            }
            case 2: {
                backgroundImage3 = currentPak.getImage("/beijing.png");
                cImage = currentPak.getImage("/c.png");
                frameImages = splitImage(currentPak.getImage("/re.png"), 32, 51);
                ++loadStep;
                break;
            }
            case 3: {
                figureImages = splitImage(currentPak.getImage("/huoqiu.png"), 17, 36);
                bingImages = splitImage(currentPak.getImage("/bing.png"), 70, 31);
                ++loadStep;
                break;
            }
            case 4: {
                transitionTimer = 0;
                // Switching to state 111 stops further calls. loadStep is left at 4 and
                // transitionTimer restarts for the new state.
                gameState = (byte) 111;
                cachedImageA = null;
                cachedImageB = null;
            }
        }
    }

    private void releaseCcImages() {
        figureImages = null;
        cImage = null;
        frameImages = null;
        bingImages = null;
        backgroundImage3 = null;
    }

    /**
     * Drops the player and in-game images before opening oe.pak, then enters state 104, which only
     * repaints.
     */
    private void loadMenuAssets() {
        player = null;
        backdrop = null;
        itemNames = null;
        bannerImage = null;
        barIcons = null;
        digitImage = null;
        currentPak = null;
        currentPak = new PakArchive("/oe.pak", true);
        bgImage = currentPak.getImage("/m1.png");
        mapImages = splitImage(currentPak.getImage("/xuan1.png"), 80, 15);
        mapBackground = currentPak.getImage("/ver.png");
        cursorImage = currentPak.getImage("/xuan2.png");
        // iconImages is never cleared here, so it is loaded once and kept across menu visits.
        if (iconImages == null) {
            iconImages = splitImage(currentPak.getImage("/r.png"), 16, 16);
        }
        menuCursor = 0;
        // saveData[0] == 1 restarts the looping audio.
        if (saveData[0] == 1) {
            audio.play(true);
        }
        gameState = (byte) 104;
        bottomMenu = null;
    }

    /** Counts entries of itemIds2 equal to 180 (type 0) or 183 (any other type). */
    private static int countItems(int type) {
        if (type == 0) {
            int count = 0;
            for (int i = 0; i < itemIds2.length; ++i) {
                if (itemIds2[i] == 180) {
                    ++count;
                }
            }
            return count;
        }
        int count = 0;
        for (int i = 0; i < itemIds2.length; ++i) {
            if (itemIds2[i] == 183) {
                ++count;
            }
        }
        return count;
    }

    // -----------------------------------------------------------------------
    // Main game loop
    // -----------------------------------------------------------------------

    /**
     * Main game thread. Runs the per-state update for each frame, then waits
     * out the rest of the frame time.
     */
    public final void run() {
        while (gameState != -1) {
            lastFrameTime = System.currentTimeMillis();
            long frameStartTime = System.currentTimeMillis();
            // stepScript runs every frame before the per-state update, whatever the state.
            this.stepScript();
            ++frameTick;
            ++tickCount;
            ++animTimer;
            switch (gameState) {
                case 11: {
                    handleMoveKeys();
                    int tileIndex;
                    // findTileAtPlayer returns -1 when no tile is under the player. Each trap
                    // resets its cell to 0, so it fires once and adds one to battleTimeBonus.
                    if (timerRunning && cellKinds[currentCity] != 0 && (tileIndex = this.findTileAtPlayer()) != -1) {
                        if (cellStates[tileIndex] == 1) {
                            this.autoRecover = true;
                            cellStates[tileIndex] = 0;
                            showMessage("踩中了狗屎", 2000, false);
                            ++battleTimeBonus;
                        } else if (cellStates[tileIndex] == 2) {
                            // imageLoader must be loaded while in state 11. loadStage clears it in
                            // its last step.
                            effectFrames = splitImage(imageLoader.getImage("/baozha.png"), 32, 32);
                            showMessage("被城主的地雷炸了", 2000, false);
                            explosionActive = true;
                            effectTimer = 10;
                            cellStates[tileIndex] = 0;
                            ++battleTimeBonus;
                            if (comboHit) {
                                if (comboType == 13 || comboType == 14) {
                                    if (comboType == 13) {
                                        // Damage is a share of max HP (baseHp + extraHp + bonus),
                                        // rounded down. With max 400 a full hit costs 100, and
                                        // comboType 13 halves it to 50. comboType 14 takes no
                                        // damage.
                                        player.hp -= (player.baseHp + player.extraHp + bonus) / 8;
                                        checkDeath();
                                    }
                                } else {
                                    player.hp -= (player.baseHp + player.extraHp + bonus) / 4;
                                    checkDeath();
                                }
                            } else {
                                player.hp -= (player.baseHp + player.extraHp + bonus) / 4;
                                checkDeath();
                            }
                        } else if (cellStates[tileIndex] == 3) {
                            cellStates[tileIndex] = 0;
                            ++battleTimeBonus;
                            showMessage("踩中必杀雷", 2000, false);
                        }
                    }
                    // Threshold is 40% of max HP, multiplied before dividing so integer math keeps
                    // it. With max 250, healing starts below 100.
                    if (armorDisplayFlag == 1 && player.hp < (player.baseHp + player.extraHp + bonus) * 40 / 100) {
                        useHealPotion();
                    }
                    // Same 40% rule for qi, e.g. maxQi 80 triggers below 32.
                    if (flagB == 1 && player.qi < player.maxQi * 40 / 100) {
                        useQiPotion();
                    }
                    if (animation != null) {
                        animation.update();
                    }
                    // Auto-attack starts only from state 0.
                    if (autoAttack && player.state == 0) {
                        player.setState((byte) 5);
                    }
                    // Any exception is swallowed to keep the loop alive. It also skips the
                    // remaining actors for this frame.
                    try {
                        if (fullscreenFlag) {
                            // When both flags are set, scatter runs twice in one frame.
                            if (soundOn) {
                                effects.scatter();
                            }
                            if (debugFlagB) {
                                effects.scatter();
                            }
                        }
                        // Index 0 is skipped. Every later element is cast to Player2.
                        for (int i = 1; i < actorList.size(); ++i) {
                            Player2 playerEntity = (Player2) actorList.elementAt(i);
                            // onDefeated runs for every actor, including off-screen ones, before
                            // the visibility check.
                            playerEntity.onDefeated();
                            if (!isOnScreen(playerEntity)) continue;
                            if (playerEntity.state != 3) {
                                updateMonster(playerEntity);
                                checkDeath();
                                continue;
                            }
                            // facingSet latches so a state-3 actor copies the player's facing only
                            // once.
                            if (playerEntity.facingSet) continue;
                            playerEntity.setFacing(player.facing);
                            playerEntity.facingSet = true;
                        }
                    } catch (Exception e) {
                    }
                    break;
                }
                case 14: {
                    // resultCode accumulates milliseconds, since frameCount is the frame duration.
                    // messageStyle therefore acts as a duration: 2000 at 50 ms per frame takes 40
                    // frames.
                    resultCode += frameCount;
                    messageBox.animateScroll();
                    if (resultCode >= messageStyle) {
                        endBattle();
                    }
                    break;
                }
                case 21: {
                    chatRoom.update();
                    break;
                }
                case 23: {
                    if (battleFlag == 2) {
                        sendTime = System.currentTimeMillis();
                        // lastSendTime is not updated here, so selectScreen59 is called on every
                        // frame after the 4000 ms mark while battleFlag stays 2.
                        if (sendTime - lastSendTime > 4000L) {
                            selectScreen59();
                        }
                    }
                    break;
                }
                case 24: {
                    switch (battlePhase) {
                        case 0: {
                            if (combatFrames <= 0) break;
                            --combatFrames;
                            break;
                        }
                        case 1: {
                            tickNow = System.currentTimeMillis();
                            // comboCount drops once per second of wall-clock time, independent of
                            // frame rate. It stops at 0.
                            if (tickNow - animStart > 1000L) {
                                animStart = System.currentTimeMillis();
                                if (comboCount > 0) {
                                    --comboCount;
                                }
                            }
                            if (comboCount != 0) break;
                            boxType = 0;
                            gameState = (byte) 24;
                            battlePhase = 2;
                            selectScreen63();
                            break;
                        }
                        case 2: {
                            if (battleFlag != 2) break;
                            sendTime = System.currentTimeMillis();
                            if (sendTime - lastSendTime > 4000L) {
                                selectScreen59();
                            }
                        }
                    }
                    break;
                }
                case 43: {
                    this.repaint();
                    this.serviceRepaints();
                    break;
                }
                case 102: {
                    // The scroll animation runs only while loadState is 0 or 2. Repaint happens
                    // regardless.
                    if (loadState == 2 || loadState == 0) {
                        helpPanel.animateScroll();
                    }
                    this.repaint();
                    break;
                }
                case 103: {
                    if (loadState == 2 || loadState == 0) {
                        panelD.animateScroll();
                    }
                    this.repaint();
                    break;
                }
                case 104: {
                    this.repaint();
                    this.serviceRepaints();
                    break;
                }
                case 101: {
                    if (loadState == 2 || loadState == 0) {
                        gameScreen.animateScroll();
                    }
                    this.repaint();
                    break;
                }
                case 70: {
                    // Pointer input is ignored while confirmMenu2 is open.
                    if (confirmMenu2 == null) {
                        this.handlePointer();
                    }
                    this.repaint();
                    this.serviceRepaints();
                    break;
                }
                case 110: {
                    loadCcAssets();
                    this.repaint();
                    this.serviceRepaints();
                    break;
                }
                case 111: {
                    ++transitionTimer;
                    this.repaint();
                    this.serviceRepaints();
                    break;
                }
                case 100: {
                    // Passes only on the frame where frameTick is exactly 30, so frameTick must be
                    // 30 or less when this state is entered or the wait runs until it wraps.
                    if (frameTick == 1 || frameTick != 30) break;
                    loadStep = 0;
                    gameState = (byte) 110;
                    break;
                }
                case 71: {
                    loadStage(difficulty);
                    this.repaint();
                    this.serviceRepaints();
                    break;
                }
                case 127: {
                    try {
                        // While panel is not ready, loadSavedData is polled every frame. Once
                        // ready, the request is abandoned: busy is cleared, bufferedState is
                        // restored and the panel is released.
                        if (!panel.isReady()) {
                            loadSavedData();
                            break;
                        }
                        busy = false;
                        gameState = bufferedState;
                        panel.release();
                        panel = null;
                        System.gc();
                        showMessage("网络无法连接", 2000, false);
                    } catch (Exception e) {
                    }
                    break;
                }
            }
            // No repaint once -1 is set, so nothing is drawn after exit is requested.
            if (gameState != -1) {
                repaintNow();
            }
            System.currentTimeMillis();
            // Busy-waits with yield until frameCount ms have passed since the frame began. If the
            // update ran longer, the next frame starts at once. A value of 0 or less never waits.
            while (System.currentTimeMillis() - frameStartTime < frameCount) {
                Thread.yield();
            }
        }
        // Settings are saved only after the loop leaves on state -1.
        AppConfig.save();
    }

    // -----------------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------------

    public static int stringWidth(String s, Font font) {
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            width += font.charWidth(s.charAt(i));
        }
        return width;
    }

    public static void drawImageIfPresent(Graphics g, Image img, int x, int y) {
        if (img != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
            g.drawImage(img, x, y, 20);
        }
    }
}
