import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Main game canvas. paint switches on the byte screen id, and several ids share one branch where
 * they share a layout.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
    static int gameMode = 0;
    /**
     * Both base URLs end in '?', so the text appended to them must be the query part alone.
     */
    static String wapServerUrl = "http://10.0.0.172:80/jhxq/RC?";
    static String netServerUrl = "http://game.example:8080/jhxq/RC?";
    static final String[] forumMenuItems = {"游戏告示", "游戏论坛", "发表言论", "论坛精华"};
    static final String[] connectionOptions = {"使用cmwap", "使用cmnet"};
    Command okCommand;
    /**
     * Command type 4 is Command.OK in MIDP, with priority 0.
     */
    Command nextPageCommand = new Command("下一页", 4, 0);
    Command prevPageCommand = new Command("上一页", 4, 0);
    TextField inputField;
    GameCore core;
    DataLink dataLink;
    MenuList popupMenu;
    int listOffset = 0;
    int pageNumber = 1;
    MenuList dialogMenu;
    MenuList shopMenu;
    MenuList socialListMenu;
    MenuList socialConfirmMenu;
    MenuList sellMenu;
    /**
     * Parallel arrays indexed by shop menu position. A negative id marks an empty slot, which
     * paint skips.
     */
    public static short[] shopItemIds;
    public static byte[] shopItemLevels;
    public static int[] shopItemPrices;
    TextField textInput;
    static final String[] classNames = {"通用", "战士", "射手", "术士"};
    static final String[] roleOptions = {"进入游戏", "删除角色"};
    static final String[] unequipOptions = {"卸下", "取消"};
    static final String[] yesNoOptions = {"是", "否"};
    static byte previousScreen;
    /**
     * A byte, so 127 (used by the connecting screen) is the highest id a screen can have.
     */
    static byte screen;
    public static boolean soundEnabled;
    static ImageLoader spareLoader;
    static ImageLoader imageLoader;
    static Image splashImage;
    static Image titleBackground;
    static Image[] iconImages;
    public static Image digitImage;
    public static Image smallIcon;
    public static Image moneyIcon;
    int menuCursor;
    int fadePhase;
    public static byte[] saveFlags;
    public static int globalCounter;
    public static int globalTimer;
    public static int globalLimit;
    public Effect weatherEffect;
    static boolean weatherLayerOne;
    static boolean weatherLayerTwo;
    public static Image[] heroFrames;
    public static Image[] enemyFrames;
    public static Image[] skillFrames;
    public static Image[] hitFrames;
    /**
     * Read unchecked at index 0 when the map is drawn. A battle ends once it holds one entry or
     * fewer.
     */
    static Vector actors;
    int cameraX;
    int cameraY;
    int mapWidth;
    int mapHeight;
    int frameCount;
    int scrollValue;
    MenuList mainMenu;
    MenuList characterMenu;
    MenuList characterOptionMenu;
    MenuList helpMenu;
    MenuList settingsMenu;
    MenuList noticeMenu;
    MenuList forumMenu;
    MenuList confirmMenu;
    MenuList loginMenu;
    MenuList serverMenu;
    private static int loadedCount;
    public int loadTotal;
    static Player player;
    int weatherType;
    static Image fogTile;
    Image hudImage;
    Image loadingBar;
    Image loadingLabel;
    int killCount;
    public static boolean weatherEnabled;
    int endTimer;
    int loadStep;
    int introTimer;
    int connectStep;
    int mapOffsetX;
    int mapOffsetY;
    Image[] cityIcons;
    int cursorX;
    int cursorY;
    Image[] cursorFrames;
    Image[] cityMarkerFrames;
    boolean citySelected;
    int selectedCity;
    public short[] cityX;
    public short[] cityY;
    /**
     * State 2 draws the taken icon with a flag and is set after a winning battle. State 1 is set
     * when a battle ends short of taking the city.
     */
    public byte[] cityStates;
    public short[] cityFees;
    public String[] cityNames;
    public String[] cityLords;
    public String[] cityMessages;
    /**
     * 1 selects the first mark icon, and anything above 1 the second.
     */
    public byte[] cityMarks;
    boolean effectActive;
    int effectTimer;
    Image[] effectFrames;
    public int currentCity;
    public int[] cityTargetScores;
    public int battleScore;
    MenuList updateMenu;
    public int battleSeconds;
    public boolean battleRunning;
    public long lastTickTime;
    public long nowTime;
    MenuList inventoryMenu;
    MenuList equipMenu;
    MenuList itemActionMenu;
    MenuList socialMenu;
    MenuList priceInputMenu;
    MenuList itemConfirmMenu;
    public static short[] bagItemIds;
    public static byte[] bagItemLevels;
    public static byte[] bagItemTypes;
    /**
     * Four equipment slots, -1 when empty. Their id % 15 and level decide whether a full set is
     * worn.
     */
    public static short[] equipIds;
    public static byte[] equipLevels;
    static final short[] equipSlotX;
    static final short[] equipSlotY;
    String[] itemNames;
    int inputAmount;
    /**
     * Digit count of inputAmount, used to right-align it in the nine-digit price field.
     */
    byte inputDigits;
    int speakerSide;
    int dialogLine;
    Image speakerPortrait;
    String speakerName;
    String[] dialogLines;
    int dialogLinesPerPage;
    int money;
    Image equipBackground;
    Image equipSlotImage;
    Image victoryImage;
    Image defeatImage;
    Image defeatTitleImage;
    int bannerY;
    Image introBackground;
    Image introBand;
    Image[] introHeroFrames;
    Image[] introEnemyFrames;
    int introHeroFrame;
    Image menuArrow;
    Image[] menuLabels;
    Image titleLogo;
    Image[] introSlashFrames;
    MenuList statusMenu;
    MenuList rechargeMenu;
    MenuList rechargeOptionMenu;
    static Image skillBannerHero;
    static Image skillBannerTitle;
    static Image skillBannerName;
    static Image skillBannerMark;
    int marqueeX;
    String[] tips;
    MenuList noticePopup;
    byte hintStage;
    static Image[] thunderFrames;
    Image[] spellImages;
    boolean scoreShort;
    int tipTimer;
    int tipIndex;
    boolean cityTaken;
    int cityTakenTimer;
    InfoScreen infoScreen;
    MenuList announceMenu;
    String[] announceLines;
    MenuList guildMenu;
    MenuList guildOptionMenu;
    MenuList socialOptionMenu;
    /**
     * 2 shows potionText above the player until potionTimer runs out, then drops back to 0.
     */
    byte potionState;
    byte potionTimer;
    String potionText;
    boolean fullSet;
    Image setGlowImage;
    /**
     * -1 without a full set, otherwise equipIds[0] % 15.
     */
    byte setType;
    int setBonusHp;
    MenuList systemMenu;
    int setTextScroll;
    Effect spellEffect;
    MenuList rulesMenu;
    String[] rulesLines;
    MenuList arenaMenu;
    int arenaPage;
    MenuList arenaOptionMenu;
    int duelPhase;
    byte duelFlag;
    MenuList arenaConfirmMenu;
    Image myNameplate;
    Image enemyNameplate;
    int enemyMaxHp;
    int enemyHp;
    int myMaxHp;
    int myHp;
    int enemyDamage;
    int myDamage;
    int duelPose;
    int countdown;
    Image[] moveIcons;
    Image[] moveHighlights;
    Image[] slotFrames;
    Image timerDigits;
    Image hpBarFrame;
    Image[] myFighterFrames;
    Image[] enemyFighterFrames;
    Image versusImage;
    Image[] countdownImages;
    Image fightImage;
    Image[] resultImages;
    int moveTimeLeft;
    byte selectedMove;
    long moveStartTime;
    Image messageFrame;
    int myHitResult;
    int enemyHitResult;
    int resultTimer;
    int duelOutcome;
    boolean broadcastOn;
    MenuList newsMenu;
    Image flagImage;
    MenuList mapMenu;
    MenuList allianceCreateMenu;
    MenuList exchangeMenu;
    MenuList marriageMenu;
    MenuList forgeMenu;
    String broadcastText;
    String accountCode;

    /**
     * Draws the current screen and also advances game state: battle clock, regeneration,
     * end-of-battle timers, duel phases, intro timeline and screen changes all happen here.
     * Anything that changes how often paint runs changes game speed.
     */
    public final void paint(Graphics graphics) {
        System.currentTimeMillis();
        graphics.setFont(BaseCanvas.font);
        // Every path through the duel switch below must leave with "break drawing". Case 24 has no
        // break of its own, so a plain break there would fall through into the world-map cases.
        drawing:
        switch (screen) {
            case 11:
            case 42:
            case 43:
            case 49:
            case 55:
            case 59:
            case 60:
                graphics.setColor(0);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                // Keeps a negative mp from reaching the HUD.
                if (player.mp < 0) {
                    player.mp = 0;
                }
                if (mapWidth != 0 && mapHeight != 0 && screen != 13) {
                    drawMap(graphics);
                    // selection sort of the actors by depth, drawn back to front
                    int size = actors.size();
                    int[] depths = new int[size];
                    int[] order = new int[size];
                    // depths and order are filled lazily. Entry 0 is read here; the rest are read
                    // during the first pass of the inner loop. The actors Vector must therefore
                    // hold at least one element whenever the map is drawn.
                    boolean firstPass = true;
                    Actor first = (Actor) actors.elementAt(0);
                    depths[0] = first.baseY + first.depthOffset;
                    order[0] = 0;
                    for (int pos = 0; pos <= size - 1; pos++) {
                        if (pos < size - 1) {
                            int minDepth = depths[pos];
                            int minIndex = order[pos];
                            int minPos = pos;
                            for (int next = pos + 1; next < size; next++) {
                                if (firstPass) {
                                    Actor actor = (Actor) actors.elementAt(next);
                                    depths[next] = actor.baseY + actor.depthOffset;
                                    order[next] = next;
                                }
                                // The strict < keeps actors of equal depth in their Vector order.
                                // Example: depths [30, 10, 20] sort to order [1, 2, 0], drawing
                                // the smallest depth first.
                                if (depths[next] < minDepth) {
                                    minDepth = depths[next];
                                    minIndex = order[next];
                                    minPos = next;
                                }
                            }
                            firstPass = false;
                            depths[minPos] = depths[pos];
                            depths[pos] = minDepth;
                            order[minPos] = order[pos];
                            order[pos] = minIndex;
                        }
                        Actor actor = (Actor) actors.elementAt(order[pos]);
                        // Sorted actors are skipped when hidden or off screen.
                        if (actor.visible && isOnScreen(actor)) {
                            actor.draw(graphics, cameraX, cameraY);
                        }
                    }
                }
                // The potion text is not shown on the defeat screen.
                if (potionState == 2 && screen != 59) {
                    potionTimer--;
                    graphics.setFont(BaseCanvas.font);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(potionText, player.screenX - 25, player.screenY - 30, 0);
                    graphics.setFont(BaseCanvas.font);
                    if (potionTimer <= 0) {
                        potionState = 0;
                        // The potion kind is taken from the last character of the text: "血" means
                        // kind 0, anything else kind 1.
                        int kind = potionText.endsWith("血") ? 0 : 1;
                        String potionName = kind == 0 ? "个金创药" : "个还神丹";
                        // The remaining count is announced only when one or two are left.
                        if (potionCount(kind) == 2 || potionCount(kind) == 1) {
                            showMessage("还剩" + potionCount(kind) + potionName, 2000, false);
                        }
                    }
                }
                if (effectActive) {
                    // Effect frames cycle with frameCount. They are released and garbage-collected
                    // when effectTimer runs out.
                    graphics.drawImage(effectFrames[frameCount % effectFrames.length], player.screenX - 15,
                            player.screenY - 10, 0);
                    graphics.setColor(255, 0, 0);
                    graphics.setFont(BaseCanvas.font);
                    effectTimer--;
                    if (effectTimer <= 0) {
                        effectFrames = null;
                        System.gc();
                        effectActive = false;
                    }
                }
                // The clip is reset to the fixed 176 by 220 screen before the weather layers.
                graphics.setClip(0, 0, 176, 220);
                if (weatherEnabled) {
                    if (weatherLayerOne) {
                        weatherEffect.drawLayer(graphics, 1);
                    }
                    if (weatherLayerTwo) {
                        weatherEffect.drawLayer(graphics, 2);
                    }
                    if (weatherType == 3) {
                        // Fog tiles are 16 px: 11 columns cover 176 px and 19 rows cover 304 px,
                        // more than the 220 px height.
                        for (int column = 0; column < 11; column++) {
                            for (int row = 0; row < 19; row++) {
                                drawImageAt(graphics, fogTile, 0 + column * 16, 0 + row * 16);
                            }
                        }
                    }
                }
                drawHud(graphics);
                // The clock advances at most one second per paint. After a stall of several
                // seconds, lastTickTime jumps to now and only one second is counted.
                if (screen == 11 && battleRunning) {
                    nowTime = System.currentTimeMillis();
                    if (nowTime - lastTickTime > 1000L) {
                        lastTickTime = nowTime;
                        battleSeconds++;
                        // Poison takes 1 hp per second and stops taking hp at 0. onPoisonTick runs
                        // on every tick either way.
                        if (poisoned) {
                            if (player.hp > 0) {
                                player.hp--;
                            }
                            onPoisonTick();
                        }
                        if (player.action == 0) {
                            // regeneration every other second; a full set of type 7 regenerates faster
                            if (player.hp < player.baseMaxHp + player.equipMaxHp + setBonusHp
                                    && battleSeconds % 2 == 0) {
                                if (fullSet) {
                                    if (setType == 7) {
                                        player.hp += 3;
                                    }
                                } else {
                                    player.hp += 1;
                                }
                            }
                            if (player.mp < player.maxMp && battleSeconds % 2 == 0) {
                                if (fullSet) {
                                    if (setType == 7) {
                                        player.mp += 3;
                                    }
                                } else {
                                    player.mp += 1;
                                }
                            }
                        }
                    }
                }
                // The battle counts as won as soon as one actor or none is left in the Vector.
                if (actors.size() <= 1) {
                    screen = 60;
                    battleRunning = false;
                }
                // A finished spell effect is dropped together with its images.
                if (spellEffect != null) {
                    spellEffect.draw(graphics, cameraX, cameraY);
                    if (spellEffect.finished) {
                        spellEffect = null;
                        spellImages = null;
                    }
                }
                if (player.action == 14 && player.skillKind == 0) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 50, 176, 55);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 50, 176, 2);
                    graphics.fillRect(0, 105, 176, 2);
                    int heroX;
                    // The hero slides in from the right at 31 px per frame (frame 5 lands at 21),
                    // then stays at 20. Title, name and mark appear after frames 8, 10 and 14.
                    if (player.actionFrame < 6) {
                        heroX = 176 - 31 * player.actionFrame;
                    } else {
                        heroX = 20;
                    }
                    drawImageAt(graphics, skillBannerHero, heroX, 65);
                    if (player.actionFrame > 8) {
                        drawImageAt(graphics, skillBannerTitle, 73, 34);
                    }
                    if (player.actionFrame > 10) {
                        drawImageAt(graphics, skillBannerName, 64, 78);
                    }
                    if (player.actionFrame > 14) {
                        drawImageAt(graphics, skillBannerMark, 106, 60);
                    }
                }
                if (player.action == 14 && player.skillKind == 1) {
                    if (player.actionFrame <= 25) {
                        // Clip height is (actionFrame - 20) * 25. It is zero or negative up to
                        // frame 20, so nothing shows. It is 25 px at frame 21 and 125 px at frame
                        // 25, growing each bolt downward.
                        graphics.setClip(10, -20, 31, (player.actionFrame - 20) * 25);
                        drawImageAt(graphics, thunderFrames[player.actionFrame % 2], 10, -20);
                        graphics.setClip(100, 10, 31, (player.actionFrame - 20) * 25);
                        drawImageAt(graphics, thunderFrames[player.actionFrame % 2], 100, 10);
                        graphics.setClip(60, 20, 31, (player.actionFrame - 20) * 25);
                        drawImageAt(graphics, thunderFrames[player.actionFrame % 2], 60, 20);
                        graphics.setClip(80, 40, 31, (player.actionFrame - 20) * 25);
                        drawImageAt(graphics, thunderFrames[player.actionFrame % 2], 80, 40);
                        graphics.setClip(20, 60, 31, (player.actionFrame - 20) * 25);
                    } else {
                        drawImageAt(graphics, thunderFrames[player.actionFrame % 2], 10, -20);
                        drawImageAt(graphics, thunderFrames[player.actionFrame % 2], 100, 10);
                        drawImageAt(graphics, thunderFrames[player.actionFrame % 2], 60, 20);
                        drawImageAt(graphics, thunderFrames[player.actionFrame % 2], 80, 40);
                    }
                    // The fifth bolt is drawn after the if/else. While the bolts grow it uses the
                    // clip set just above; afterwards it uses whatever clip is current.
                    drawImageAt(graphics, thunderFrames[player.actionFrame % 2], 20, 60);
                }
                if (tips != null) {
                    // Tips rotate every 31 frames: 30 countdown frames plus the reload frame. The
                    // index wraps to 0 after the last tip.
                    if (tipTimer <= 0) {
                        tipTimer = 30;
                        if (tipIndex >= tips.length - 1) {
                            tipIndex = 0;
                        } else {
                            tipIndex++;
                        }
                    } else {
                        tipTimer--;
                    }
                    drawOutlinedString(graphics, tips[tipIndex], 0, 184, 0, 16777215);
                }
                // defeatImage being null marks the first frame of this screen. That frame frees
                // the battle images and loads the defeat art once.
                if (screen == 59) {
                    if (defeatImage == null) {
                        battleBackdrop = null;
                        heroFrames = null;
                        enemyFrames = null;
                        skillFrames = null;
                        hitFrames = null;
                        defeatImage = imageLoader.load("/lose.png");
                        defeatTitleImage = imageLoader.load("/lose1.png");
                        endTimer = 0;
                        bannerY = -28;
                    }
                    // On the defeat screen the timer is incremented before drawing, so the first
                    // frame already shows endTimer 1. On the victory screen the increment comes
                    // after drawing.
                    endTimer++;
                    // Borders close in over 10 frames. At endTimer 10 each side covers 90 px of
                    // the 176 width and 110 px of the 220 height, so the screen is fully black.
                    if (endTimer <= 10) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, endTimer * 9, 220);
                        graphics.fillRect(176 - endTimer * 9, 0, endTimer * 9, 220);
                        graphics.fillRect(0, 0, 176, endTimer * 11);
                        graphics.fillRect(0, 220 - endTimer * 11, 176, endTimer * 11);
                    }
                    if (endTimer > 10 && endTimer < 30) {
                        // The banner moves down 7 px per frame for endTimer 11 to 29. Starting
                        // from -28, it settles at -28 + 19 * 7 = 105.
                        bannerY += 7;
                    }
                    if (endTimer > 10) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        drawImageTransformed(graphics, defeatTitleImage,
                                (BaseCanvas.screenWidth - defeatTitleImage.getWidth()) / 2, bannerY - 32 - 15, 0);
                        drawImageTransformed(graphics, defeatImage,
                                (BaseCanvas.screenWidth - defeatImage.getWidth()) / 2, bannerY, 0);
                    }
                    // After 50 frames the defeat art is dropped, the save flag is set, the game is
                    // saved and the map returns.
                    if (endTimer > 50) {
                        defeatImage = null;
                        defeatTitleImage = null;
                        saveFlags[3] = 1;
                        saveGame();
                        returnToMap();
                    }
                }
                if (screen == 60) {
                    if (victoryImage == null) {
                        battleBackdrop = null;
                        heroFrames = null;
                        enemyFrames = null;
                        skillFrames = null;
                        hitFrames = null;
                        victoryImage = imageLoader.load("/vic1.png");
                        endTimer = 0;
                        bannerY = -28;
                        int comboBonus;
                        // No combo scores a flat 70, which is more than a combo count of 4 earns
                        // (60). From 5 combos upward the combo bonus is higher.
                        if (comboCount != 0) {
                            comboBonus = comboCount * 15;
                        } else {
                            comboBonus = 70;
                        }
                        // Score multiplies before dividing so the hp ratio keeps its precision.
                        // With 10 kills, 100 seconds, no combo (bonus 70), hp 50 of 100: (200 +
                        // 300 + 70) * 50 / 100 = 285. After 400 seconds the time term turns
                        // negative, which the clamp below catches.
                        battleScore = (killCount * 20 + (400 - battleSeconds) + comboBonus) * player.hp
                                / (player.baseMaxHp + player.equipMaxHp + setBonusHp);
                        if (battleScore < 0) {
                            battleScore = 0;
                        }
                        // A score below target shows the remaining gap on the banner.
                        if (battleScore < cityTargetScores[currentCity]) {
                            scoreShort = true;
                        }
                    }
                    if (endTimer <= 10) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, endTimer * 9, 220);
                        graphics.fillRect(176 - endTimer * 9, 0, endTimer * 9, 220);
                        graphics.fillRect(0, 0, 176, endTimer * 11);
                        graphics.fillRect(0, 220 - endTimer * 11, 176, endTimer * 11);
                    }
                    if (endTimer > 10 && endTimer < 30) {
                        bannerY += 7;
                    }
                    // The victory banner is drawn for endTimer 11 through 40.
                    if (endTimer > 10 && endTimer <= 40) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        drawImageTransformed(graphics, victoryImage,
                                (BaseCanvas.screenWidth - victoryImage.getWidth()) / 2, bannerY - 75, 0);
                        if (scoreShort) {
                            drawOutlinedString(graphics,
                                    "距城主还有" + (cityTargetScores[currentCity] - battleScore) + "分", 30,
                                    bannerY + victoryImage.getHeight() - 5, 16777215, 0);
                        }
                    }
                    endTimer++;
                    if (cityTaken) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        drawImageTransformed(graphics, victoryImage,
                                (BaseCanvas.screenWidth - victoryImage.getWidth()) / 2, bannerY - 75, 0);
                        graphics.setFont(BaseCanvas.font);
                        drawOutlinedString(graphics, "本城已攻下",
                                (BaseCanvas.screenWidth - victoryImage.getWidth()) / 2 + 5,
                                bannerY + victoryImage.getHeight() + 2, 16777215, 0);
                        if (cityTakenTimer > 0) {
                            cityTakenTimer--;
                        }
                    }
                    // Runs once per victory because endTimer keeps rising past 40. Cities 0 and 1
                    // are marked taken whatever the score. Other cities need accountCode to differ
                    // from "0".
                    if (endTimer == 40) {
                        if (currentCity <= 1) {
                            cityStates[currentCity] = 2;
                            saveFlags[3] = 1;
                            saveGame();
                            returnToMap();
                        } else if (accountCode.compareTo("0") != 0) {
                            // The city is taken only when the score is strictly above the target.
                            // A score equal to the target falls into the else branch and leaves
                            // the city at state 1.
                            if (battleScore > cityTargetScores[currentCity]) {
                                cityStates[currentCity] = 2;
                                saveGame();
                                // In gameMode 4 a won city opens the alliance stage instead of the
                                // next stage.
                                if (gameMode != 4) {
                                    openNextStage();
                                } else {
                                    openAllianceStage();
                                }
                            } else {
                                cityStates[currentCity] = 1;
                                saveGame();
                                returnToMap();
                            }
                        } else {
                            cityStates[currentCity] = 1;
                            returnToMap();
                        }
                    }
                }
                if (screen == 55) {
                    drawPanel(graphics, 2, 144, 172, 55, false);
                    // Speaker side 0 puts the portrait left and text at x 50, other sides mirror
                    // it. Both show at most dialogLinesPerPage lines, 14 px apart, starting at
                    // dialogLine.
                    if (speakerSide == 0) {
                        drawOutlinedString(graphics, speakerName, 50, 150, 16777215, 0);
                        int portraitY = 204 - speakerPortrait.getHeight() - 15;
                        graphics.drawImage(speakerPortrait, 7, portraitY, 0);
                        int shown = 0;
                        for (int line = dialogLine; line < dialogLines.length; line++) {
                            drawOutlinedString(graphics, dialogLines[line], 50, 170 + (line - dialogLine) * 14, 0,
                                    16777215);
                            shown++;
                            if (shown >= dialogLinesPerPage) {
                                break;
                            }
                        }
                    } else {
                        drawOutlinedString(graphics, speakerName, 12, 150, 16777215, 0);
                        int portraitX = 169 - speakerPortrait.getWidth();
                        int portraitY = 204 - speakerPortrait.getHeight() - 15;
                        graphics.drawImage(speakerPortrait, portraitX, portraitY, 0);
                        int shown = 0;
                        for (int line = dialogLine; line < dialogLines.length; line++) {
                            drawOutlinedString(graphics, dialogLines[line], 12, 170 + (line - dialogLine) * 14, 0,
                                    16777215);
                            shown++;
                            if (shown >= dialogLinesPerPage) {
                                break;
                            }
                        }
                    }
                }
                break;
            case 13: {
                if (loadingBar == null) {
                    loadingBar = loadImage("/load1.png");
                    loadingLabel = loadImage("/load2.png");
                }
                // Guards the percent division against a zero total. The early return also skips
                // the repaint() at the end of this case, so the bar stops refreshing until
                // something else repaints.
                if (loadTotal <= 0) {
                    return;
                }
                // Integer progress, capped at 100. With 3 of 8 loaded: 300 / 8 = 37.
                int percent = 100 * loadedCount / loadTotal;
                if (percent >= 100) {
                    percent = 100;
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(7296315);
                if (loadingBar != null) {
                    graphics.fillRect((BaseCanvas.screenWidth - loadingBar.getWidth()) / 2,
                            (BaseCanvas.screenHeight - loadingBar.getHeight()) / 2, loadingBar.getWidth(),
                            loadingBar.getHeight());
                }
                graphics.setColor(13369344);
                if (loadingBar != null) {
                    // The red fill grows upward from the bottom of the bar. For a bar 80 px tall
                    // at 25 percent, the fill starts 60 px down and is 20 px high.
                    graphics.fillRect((BaseCanvas.screenWidth - loadingBar.getWidth()) / 2,
                            (BaseCanvas.screenHeight - loadingBar.getHeight()) / 2
                                    + (100 - percent) * loadingBar.getHeight() / 100,
                            loadingBar.getWidth(), percent * loadingBar.getHeight() / 100);
                }
                if (loadingBar != null) {
                    drawImageAt(graphics, loadingBar, (BaseCanvas.screenWidth - loadingBar.getWidth()) / 2,
                            (BaseCanvas.screenHeight - loadingBar.getHeight()) / 2);
                }
                if (loadingLabel != null) {
                    drawImageAt(graphics, loadingLabel, (BaseCanvas.screenWidth - loadingLabel.getWidth()) / 2,
                            (BaseCanvas.screenHeight - loadingBar.getHeight()) / 2 + loadingBar.getHeight() + 2);
                }
                // Requests the next frame, so the bar keeps animating while this screen is
                // showing.
                repaint();
                break;
            }
            case 14:
                if (helpMenu != null) {
                    helpMenu.paint(graphics);
                }
                break;
            case 18:
            case 19:
            case 48:
                if (characterMenu != null) {
                    characterMenu.paint(graphics);
                }
                if (characterOptionMenu != null) {
                    characterOptionMenu.paint(graphics);
                }
                if (confirmMenu != null) {
                    confirmMenu.paint(graphics);
                }
                if (dialogMenu != null) {
                    dialogMenu.paint(graphics);
                }
                break;
            case 20:
                if (announceMenu != null) {
                    announceMenu.paint(graphics);
                    int length = announceLines.length;
                    // The panel grows 30 px per announcement line.
                    drawPanel(graphics, 10, 110, 160, length * 30, false);
                    for (int line = 0; line < length; line++) {
                        drawOutlinedString(graphics, announceLines[line], 25, 115 + line * 30, -1, 0);
                    }
                }
                break;
            case 21:
                infoScreen.paint(graphics);
                break;
            case 22:
                if (rulesMenu != null) {
                    rulesMenu.paint(graphics);
                    int length = rulesLines.length;
                    drawPanel(graphics, 10, 110, 160, length * 30, false);
                    for (int line = 0; line < length; line++) {
                        drawOutlinedString(graphics, rulesLines[line], 25, 115 + line * 30, -1, 0);
                    }
                }
                break;
            case 23:
                graphics.setFont(BaseCanvas.font);
                graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                drawFrame(graphics);
                drawOutlinedString(graphics, "刷新", 15, 184, -1, 0);
                drawOutlinedString(graphics, "退出", 136, 184, -1, 0);
                if (arenaMenu != null) {
                    arenaMenu.paint(graphics);
                }
                if (arenaOptionMenu != null) {
                    arenaOptionMenu.paint(graphics);
                }
                if (arenaConfirmMenu != null) {
                    arenaConfirmMenu.paint(graphics);
                }
                drawOutlinedString(graphics, "第" + arenaPage + "页", 76, 10, -1, 0);
                break;
            case 24: {
                graphics.setFont(BaseCanvas.font);
                graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                drawFrame(graphics);
                graphics.setColor(255, 0, 0);
                // Bars are 56 px wide at full hp, with integer scaling: 30 of 120 hp gives 14 px.
                // The enemy bar is right-aligned by shifting its x by the missing width.
                graphics.fillRect(13, 18, 56 * myHp / myMaxHp, 7);
                graphics.fillRect(107 + (56 - 56 * enemyHp / enemyMaxHp), 18, 56 * enemyHp / enemyMaxHp, 7);
                graphics.drawImage(hpBarFrame, 8, 14, 0);
                graphics.drawImage(myNameplate, 8, 39, 0);
                graphics.drawImage(enemyNameplate, 93, 39, 0);
                graphics.drawImage(versusImage, 63, 55, 0);
                graphics.drawImage(slotFrames[0], 25, 121, 0);
                graphics.drawImage(slotFrames[0], 130, 121, 0);
                // Three middle slot frames at x 47, 73, 99. Five move icons at 26 px steps from x
                // 31.
                for (int slot = 0; slot < 3; slot++) {
                    graphics.drawImage(slotFrames[1], 47 + slot * 26, 121, 0);
                }
                for (int move = 0; move < 5; move++) {
                    graphics.drawImage(moveIcons[move], 31 + move * 26, 127, 0);
                }
                graphics.drawImage(messageFrame, 13, 150, 0);
                graphics.drawImage(messageFrame, 13, 171, 0);
                switch (duelPhase) {
                    case 0:
                        drawImageTransformed(graphics, myFighterFrames[0], 15, 60, 0);
                        drawImageTransformed(graphics, enemyFighterFrames[0], 115, 60, 8192);
                        duelOutcome = 0;
                        // Each 10-count window of countdown shows one image: 40..31, 30..21,
                        // 20..11, then the fight image for 10..1. Any other value starts move
                        // selection.
                        if (countdown <= 40 && countdown > 30) {
                            graphics.drawImage(countdownImages[0], 75, 110, 0);
                            break drawing;
                        }
                        if (countdown <= 30 && countdown > 20) {
                            graphics.drawImage(countdownImages[1], 75, 110, 0);
                            break drawing;
                        }
                        if (countdown <= 20 && countdown > 10) {
                            graphics.drawImage(countdownImages[2], 75, 110, 0);
                            break drawing;
                        }
                        if (countdown <= 10 && countdown > 0) {
                            graphics.drawImage(fightImage, 60, 110, 0);
                            break drawing;
                        }
                        // countdown over: the player picks a move
                        moveTimeLeft = 30;
                        selectedMove = 1;
                        moveStartTime = System.currentTimeMillis();
                        duelPhase = 1;
                        break drawing;
                    case 1:
                        drawImageTransformed(graphics, myFighterFrames[0], 15, 60, 0);
                        drawImageTransformed(graphics, enemyFighterFrames[0], 115, 60, 8192);
                        if (frameCount % 6 < 3) {
                            // selectedMove is 1-based, so both the highlight image and its x
                            // position use selectedMove - 1. The highlight blinks on 3 of every 6
                            // frames.
                            graphics.drawImage(moveHighlights[selectedMove - 1], 27 + (selectedMove - 1) * 26, 123, 0);
                        }
                        drawOutlinedString(graphics, "第" + selectedMove + "招", 27 + (selectedMove - 1) * 26, 103, 0,
                                -1);
                        // Two-digit times start at x 79 and single digits at 89, so a one-digit
                        // time sits one 10 px digit further right.
                        if (moveTimeLeft > 9) {
                            drawNumber(graphics, timerDigits, "" + moveTimeLeft, 79, 9, 10, 1);
                            break drawing;
                        }
                        drawNumber(graphics, timerDigits, "" + moveTimeLeft, 89, 9, 10, 1);
                        break drawing;
                    case 2:
                        drawImageTransformed(graphics, myFighterFrames[0], 15, 60, 0);
                        drawImageTransformed(graphics, enemyFighterFrames[0], 115, 60, 8192);
                        graphics.setColor(255, 255, 255);
                        drawOutlinedString(graphics, "等待结果", 60, 105, 0, -1);
                        break drawing;
                    case 3:
                        drawImageTransformed(graphics, myFighterFrames[duelPose], 15, 60, 0);
                        drawImageTransformed(graphics, enemyFighterFrames[duelPose], 115, 60, 8192);
                        graphics.setColor(255, 255, 255);
                        // Hit results: 0 no effect, 1 normal hit, 2 doubled hit, each shown with
                        // its damage. Other values print nothing.
                        if (myHitResult == 0) {
                            drawOutlinedString(graphics, "我方攻击无效", 15, 153, 0, -1);
                        } else if (myHitResult == 1) {
                            drawOutlinedString(graphics, "我方攻击有效减血" + myDamage, 15, 153, 0, -1);
                        } else if (myHitResult == 2) {
                            drawOutlinedString(graphics, "我方攻击翻倍减血" + myDamage, 15, 153, 0, -1);
                        }
                        if (enemyHitResult == 0) {
                            drawOutlinedString(graphics, "敌方攻击无效", 15, 173, 0, -1);
                        } else if (enemyHitResult == 1) {
                            drawOutlinedString(graphics, "敌方攻击有效减血" + enemyDamage, 15, 173, 0, -1);
                        } else if (enemyHitResult == 2) {
                            drawOutlinedString(graphics, "敌方攻击翻倍减血" + enemyDamage, 15, 173, 0, -1);
                        }
                        if (duelOutcome == 1) {
                            graphics.drawImage(resultImages[0], 63, 55, 0);
                        } else if (duelOutcome == 2) {
                            graphics.drawImage(resultImages[1], 63, 55, 0);
                        }
                        // resultTimer is decremented before the checks. Pose 1 shows while the new
                        // value is 31..40 and pose 0 otherwise.
                        if (resultTimer > 0) {
                            resultTimer--;
                            if (resultTimer > 40) {
                                duelPose = 0;
                                break drawing;
                            }
                            if (resultTimer <= 40 && resultTimer > 30) {
                                duelPose = 1;
                                break drawing;
                            }
                            duelPose = 0;
                            break drawing;
                        }
                        // When the timer runs out, a decided duel (outcome 1 or 2) returns to the
                        // arena list on screen 23 with the page refreshed. Outcome 0 starts
                        // another 30-count move round.
                        if (duelOutcome == 1) {
                            duelFlag = 0;
                            screen = 23;
                            clearDuelState();
                            refreshArenaPage();
                            break drawing;
                        }
                        if (duelOutcome == 2) {
                            duelFlag = 0;
                            screen = 23;
                            clearDuelState();
                            refreshArenaPage();
                            break drawing;
                        }
                        if (duelOutcome == 0) {
                            moveTimeLeft = 30;
                            selectedMove = 1;
                            moveStartTime = System.currentTimeMillis();
                            duelPhase = 1;
                        }
                        break drawing;
                    default:
                        break drawing;
                }
            }
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 37:
            case 52:
            case 53:
            case 54:
            case 61:
            case 70:
                if (mapRegion == 0 || mapRegion == 1) {}
                graphics.drawImage(worldMapImage, mapOffsetX, mapOffsetY, 0);
                // Region 0 draws cities 0..28, region 1 draws 29..45, and any other region draws
                // 46..59. The city arrays need at least 60 entries.
                if (mapRegion == 0) {
                    for (int city = 0; city < 29; city++) {
                        int x = mapOffsetX + cityX[city];
                        int y = mapOffsetY + cityY[city];
                        byte state = cityStates[city];
                        if (state == 2) {
                            drawImageTransformed(graphics, cityIcons[2], x, y, 0);
                            drawImageTransformed(graphics, flagImage, x + 5, y - 13, 0);
                        } else if (state == 0 || state == 1 || state == 3 || state == 4 || state == 5) {
                            drawImageTransformed(graphics, cityIcons[state], x, y, 0);
                        }
                        // A mark of 1 uses the first mark icon and any larger mark the second.
                        // Zero or negative draws none.
                        if (cityMarks[city] == 1) {
                            drawImageTransformed(graphics, cityMarkIcons[0], x + 3, y + 14, 0);
                        } else if (cityMarks[city] > 1) {
                            drawImageTransformed(graphics, cityMarkIcons[1], x + 3, y + 14, 0);
                        }
                    }
                } else if (mapRegion == 1) {
                    for (int city = 29; city < 46; city++) {
                        int x = mapOffsetX + cityX[city];
                        int y = mapOffsetY + cityY[city];
                        if (cityStates[city] == 0) {
                            drawImageTransformed(graphics, cityIcons[0], x, y, 0);
                        } else if (cityStates[city] == 1) {
                            drawImageTransformed(graphics, cityIcons[1], x, y, 0);
                        } else if (cityStates[city] == 2) {
                            drawImageTransformed(graphics, cityIcons[2], x, y, 0);
                            drawImageTransformed(graphics, flagImage, x + 5, y - 13, 0);
                        }
                        if (cityMarks[city] == 1) {
                            drawImageTransformed(graphics, cityMarkIcons[0], x + 3, y + 14, 0);
                        } else if (cityMarks[city] > 1) {
                            drawImageTransformed(graphics, cityMarkIcons[1], x + 3, y + 14, 0);
                        }
                    }
                } else {
                    for (int city = 46; city < 60; city++) {
                        int x = mapOffsetX + cityX[city];
                        int y = mapOffsetY + cityY[city];
                        if (cityStates[city] == 0) {
                            drawImageTransformed(graphics, cityIcons[0], x, y, 0);
                        } else if (cityStates[city] == 1) {
                            drawImageTransformed(graphics, cityIcons[1], x, y, 0);
                        } else if (cityStates[city] == 2) {
                            drawImageTransformed(graphics, cityIcons[2], x, y, 0);
                            drawImageTransformed(graphics, flagImage, x + 5, y - 13, 0);
                        }
                        if (cityMarks[city] == 1) {
                            drawImageTransformed(graphics, cityMarkIcons[0], x + 3, y + 14, 0);
                        } else if (cityMarks[city] > 1) {
                            drawImageTransformed(graphics, cityMarkIcons[1], x + 3, y + 14, 0);
                        }
                    }
                }
                if (unreadMail > 0) {
                    if (frameCount % 6 < 3) {
                        drawOutlinedString(graphics, "有" + unreadMail + "封信", BaseCanvas.screenWidth - 50,
                                BaseCanvas.screenHeight - 38, 0, 16777215);
                        drawImageTransformed(graphics, mailIcons[0], BaseCanvas.screenWidth - 35,
                                BaseCanvas.screenHeight - 20, 0);
                    } else {
                        drawImageTransformed(graphics, mailIcons[1], BaseCanvas.screenWidth - 35,
                                BaseCanvas.screenHeight - 20, 0);
                    }
                }
                // The cursor alternates its two frames every 2 frames. A selected city instead
                // gets a marker placed so its bottom edge sits on the city position.
                if (!citySelected) {
                    if (frameCount % 4 < 2) {
                        drawImageTransformed(graphics, cursorFrames[0], cursorX, cursorY, 0);
                    } else {
                        drawImageTransformed(graphics, cursorFrames[1], cursorX, cursorY, 0);
                    }
                } else {
                    int markerFrame = frameCount % 6 < 3 ? 0 : 1;
                    drawImageTransformed(graphics, cityMarkerFrames[markerFrame], mapOffsetX + cityX[selectedCity],
                            mapOffsetY + cityY[selectedCity] - cityMarkerFrames[markerFrame].getHeight(), 0);
                    drawOutlinedString(graphics, cityNames[selectedCity], 5, 8, 0, 16777215);
                    // Lord, fee and message are hidden for cities 0, 1, 26, 27 and 28, and for any
                    // city with no message.
                    if (selectedCity > 1 && selectedCity != 26 && selectedCity != 27 && selectedCity != 28
                            && cityMessages[selectedCity] != null) {
                        drawOutlinedString(graphics, "城主：" + cityLords[selectedCity], 5, 25, 0, 16777215);
                        // These four cities show a fixed fee text instead of cityFees.
                        if (selectedCity != 25 && selectedCity != 38 && selectedCity != 55 && selectedCity != 53) {
                            drawOutlinedString(graphics, "攻城费：" + cityFees[selectedCity], 5, 43, 0, 16777215);
                        } else {
                            drawOutlinedString(graphics, "攻城费：2个元宝", 5, 43, 0, 16777215);
                        }
                        String lordMessage = "城主留言:" + cityMessages[selectedCity];
                        drawOutlinedString(graphics, lordMessage, marqueeX, 184, 0, 16777215);
                        // scroll the message leftwards, restarting at the right edge
                        if (marqueeX < -textWidth(lordMessage, BaseCanvas.font)) {
                            marqueeX = 176;
                        } else {
                            marqueeX = marqueeX - 2;
                        }
                    }
                }
                if (statusMenu != null) {
                    statusMenu.paint(graphics);
                    if (statusMenu.getSelectedIndex() == 0) {
                        drawOutlinedString(graphics, "属性", 45, 82, 0, -1);
                    } else if (statusMenu.getSelectedIndex() == 1) {
                        drawOutlinedString(graphics, "物品", 63, 82, 0, -1);
                    } else if (statusMenu.getSelectedIndex() == 2) {
                        drawOutlinedString(graphics, "技能", 88, 82, 0, -1);
                    } else if (statusMenu.getSelectedIndex() == 3) {
                        drawOutlinedString(graphics, "充值", 105, 82, 0, -1);
                    }
                }
                if (screen == 54) {
                    if (rechargeMenu != null) {
                        rechargeMenu.paint(graphics);
                    }
                    if (rechargeOptionMenu != null) {
                        rechargeOptionMenu.paint(graphics);
                    }
                }
                if (mapMenu != null) {
                    mapMenu.paint(graphics);
                }
                if (allianceCreateMenu != null) {
                    allianceCreateMenu.paint(graphics);
                    if (allianceCreateMenu.getSelectedIndex() == 1) {
                        drawPanel(graphics, 10, BaseCanvas.screenHeight - 40, 165, 40, false);
                        drawOutlinedString(graphics, "创建战盟需2个元宝", 20, BaseCanvas.screenHeight - 40 + 7, 0,
                                16777215);
                    }
                }
                // Only menu positions 3 to 8 show a price panel.
                if (exchangeMenu != null) {
                    exchangeMenu.paint(graphics);
                    String offer = null;
                    if (exchangeMenu.getSelectedIndex() == 3) {
                        drawPanel(graphics, 10, BaseCanvas.screenHeight - 40, 165, 40, false);
                        offer = "1个元宝换5个金创药";
                    } else if (exchangeMenu.getSelectedIndex() == 4) {
                        drawPanel(graphics, 10, BaseCanvas.screenHeight - 40, 165, 40, false);
                        offer = "1个元宝换5个暴怒丹";
                    } else if (exchangeMenu.getSelectedIndex() == 5) {
                        drawPanel(graphics, 10, BaseCanvas.screenHeight - 40, 165, 40, false);
                        offer = "1个元宝换1个回生丹";
                    } else if (exchangeMenu.getSelectedIndex() == 6) {
                        drawPanel(graphics, 10, BaseCanvas.screenHeight - 40, 165, 40, false);
                        offer = "1个元宝换3000元钱";
                    } else if (exchangeMenu.getSelectedIndex() == 7) {
                        drawPanel(graphics, 10, BaseCanvas.screenHeight - 40, 165, 40, false);
                        offer = "1个元宝换10点声望";
                    } else if (exchangeMenu.getSelectedIndex() == 8) {
                        drawPanel(graphics, 10, BaseCanvas.screenHeight - 40, 165, 40, false);
                        offer = "1个元宝打开双倍经验";
                    }
                    if (offer != null) {
                        drawOutlinedString(graphics, offer, 20, BaseCanvas.screenHeight - 40 + 7, 0, 16777215);
                    }
                }
                if (marriageMenu != null) {
                    marriageMenu.paint(graphics);
                    if (marriageMenu.getSelectedIndex() == 0) {
                        drawPanel(graphics, 10, BaseCanvas.screenHeight - 60, 165, 60, false);
                        drawOutlinedString(graphics, "结婚需要3个元宝", 20, BaseCanvas.screenHeight - 60 + 7, 0,
                                16777215);
                        drawOutlinedString(graphics, "对方同意后扣除", 20, BaseCanvas.screenHeight - 60 + 25, 0,
                                16777215);
                    } else if (marriageMenu.getSelectedIndex() == 1) {
                        drawPanel(graphics, 10, BaseCanvas.screenHeight - 60, 165, 60, false);
                        drawOutlinedString(graphics, "离婚需要1个元宝", 20, BaseCanvas.screenHeight - 60 + 7, 0,
                                16777215);
                        drawOutlinedString(graphics, "对方同意后扣除", 20, BaseCanvas.screenHeight - 60 + 25, 0,
                                16777215);
                    } else if (marriageMenu.getSelectedIndex() == 2) {
                        drawPanel(graphics, 10, BaseCanvas.screenHeight - 40, 165, 40, false);
                        drawOutlinedString(graphics, "强制离婚要5个元宝", 20, BaseCanvas.screenHeight - 40 + 7, 0,
                                16777215);
                    }
                }
                if (forgeMenu != null) {
                    forgeMenu.paint(graphics);
                    if (forgeMenu.getSelectedIndex() == 0) {
                        drawPanel(graphics, 10, BaseCanvas.screenHeight - 40, 165, 40, false);
                        drawOutlinedString(graphics, "装备升1级需1个元宝", 20, BaseCanvas.screenHeight - 40 + 7, 0,
                                16777215);
                    }
                }
                if (screen == 32) {
                    if (allianceMainMenu != null) {
                        allianceMainMenu.paint(graphics);
                    }
                    if (allianceMemberMenu != null) {
                        allianceMemberMenu.paint(graphics);
                    }
                    if (allianceActionMenu != null) {
                        allianceActionMenu.paint(graphics);
                    }
                    if (allianceInfoOpen) {
                        drawPanel(graphics, 10, 40, 150, 160, false);
                        drawOutlinedString(graphics, allianceName, 15, 45, 0, 16777215);
                        drawOutlinedString(graphics, "人数：" + allianceMembers, 100, 45, 0, 16777215);
                        drawOutlinedString(graphics, "盟主：" + allianceLeader, 15, 65, 0, 16777215);
                        drawOutlinedString(graphics, "战号：" + allianceTitle, 15, 85, 0, 16777215);
                        for (int line = 0; line < allianceInfoLines.length; line++) {
                            drawOutlinedString(graphics, allianceInfoLines[line], 15, 105 + line * 20, 0, 16777215);
                        }
                    }
                    if (allianceFundMenu != null) {
                        allianceFundMenu.paint(graphics);
                        if (allianceFundMenu.subItems == null) {
                            drawPanel(graphics, 10, 160, 150, 30, false);
                            drawOutlinedString(graphics, "战盟钱: " + allianceFunds, 20, 165, 0, 16777215);
                        }
                    }
                    if (allianceNoticeMenu != null) {
                        allianceNoticeMenu.paint(graphics);
                    }
                    if (allianceStoreMenu != null) {
                        drawPanel(graphics, 45, 35, 80, 95, false);
                        drawOutlinedString(graphics, "第" + pageNumber + "页", 65, 30, 0, 16777215);
                        allianceStoreMenu.paint(graphics);
                        drawPanel(graphics, 25, 160, 128, 30, false);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("" + money, 70, 165, 0);
                        drawImageAt(graphics, moneyIcon, 40, 170);
                        // The selection indexes the alliance store arrays. A negative id leaves
                        // the title panel out.
                        if (allianceItemIds[allianceStoreMenu.getSelectedIndex()] >= 0) {
                            String title = allianceItemLevels[allianceStoreMenu.getSelectedIndex()] + "级"
                                    + itemNames[allianceItemIds[allianceStoreMenu.getSelectedIndex()]];
                            drawPanel(graphics, 10, 130, 160, 30, false);
                            graphics.setColor(255, 255, 255);
                            graphics.drawString(title, 15, 135, 0);
                        }
                    }
                }
                if (screen == 61) {
                    if (socialMenu != null) {
                        socialMenu.paint(graphics);
                    }
                    if (socialListMenu != null) {
                        socialListMenu.paint(graphics);
                    }
                    if (socialOptionMenu != null) {
                        socialOptionMenu.paint(graphics);
                    }
                    if (socialConfirmMenu != null) {
                        socialConfirmMenu.paint(graphics);
                    }
                }
                if (screen == 27) {
                    if (auctionMainMenu != null) {
                        auctionMainMenu.paint(graphics);
                    }
                    if (auctionMenu != null) {
                        drawPanel(graphics, 45, 35, 80, 95, false);
                        drawOutlinedString(graphics, "第" + pageNumber + "页", 65, 30, 0, 16777215);
                        auctionMenu.paint(graphics);
                        drawPanel(graphics, 25, 160, 128, 30, false);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("" + money, 70, 165, 0);
                        drawImageAt(graphics, moneyIcon, 40, 170);
                        if (auctionItemIds[auctionMenu.getSelectedIndex()] >= 0) {
                            String title = auctionItemLevels[auctionMenu.getSelectedIndex()] + "级"
                                    + itemNames[auctionItemIds[auctionMenu.getSelectedIndex()]] + " "
                                    + auctionItemPrices[auctionMenu.getSelectedIndex()] + "元";
                            drawPanel(graphics, 10, 130, 160, 30, false);
                            graphics.setColor(255, 255, 255);
                            graphics.drawString(title, 15, 135, 0);
                        }
                    }
                }
                if (screen == 28) {
                    drawOutlinedString(graphics, "发信", 20, 20, 0, 16777215);
                    drawPanel(graphics, 20, 35, 130, 90, false);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("对:", 30, 48, 0);
                    graphics.fillRect(55, 45, 70, 20);
                    graphics.setColor(0);
                    graphics.drawString("" + recipientName, 65, 50, 0);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("内容:", 30, 73, 0);
                    graphics.fillRect(70, 70, 70, 20);
                    graphics.setColor(0);
                    // The mail text is clipped to its box. The full-screen clip is restored right
                    // after, so later drawing is not cut off.
                    graphics.setClip(70, 70, 70, 20);
                    graphics.drawString("" + mailText, 75, 75, 0);
                    graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                    if (frameCount % 6 < 3) {
                        graphics.setColor(255, 0, 255);
                        // The focused field blinks on 3 of every 6 frames: field 0 is the
                        // recipient box and any other value the content box.
                        if (mailField == 0) {
                            graphics.drawRect(55, 45, 70, 20);
                            graphics.drawRect(56, 46, 68, 18);
                        } else {
                            graphics.drawRect(70, 70, 70, 20);
                            graphics.drawRect(71, 71, 68, 18);
                        }
                    }
                    drawOutlinedString(graphics, "发送", 5, 188, 0, 16777215);
                    drawOutlinedString(graphics, "取消", 140, 188, 0, 16777215);
                }
                if (screen == 29) {
                    if (chatMenu != null) {
                        chatMenu.paint(graphics);
                    }
                    if (chatInputMenu != null) {
                        chatInputMenu.paint(graphics);
                    }
                    if (chatLines != null) {
                        // Above five lines the panel is fixed at 130 px with a 125 px clip.
                        // Otherwise it is 25 px per line. Lines are 20 px apart, shifted by
                        // chatScroll.
                        if (chatLines.length > 5) {
                            drawPanel(graphics, 15, 30, 140, 130, false);
                            graphics.setClip(15, 35, 140, 125);
                        } else {
                            drawPanel(graphics, 15, 30, 140, chatLines.length * 25, false);
                            graphics.setClip(15, 35, 140, chatLines.length * 25);
                        }
                        for (int line = 0; line < chatLines.length; line++) {
                            drawOutlinedString(graphics, chatLines[line], 20, 37 + line * 20 + chatScroll, 0,
                                    16777215);
                        }
                    }
                    graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                    if (chatActionMenu != null) {
                        chatActionMenu.paint(graphics);
                    }
                }
                if (mineMenu != null) {
                    mineMenu.paint(graphics);
                    if (mineMenu.getSelectedIndex() == 1) {
                        drawPanel(graphics, 10, BaseCanvas.screenHeight - 60, 165, 60, false);
                        drawOutlinedString(graphics, "埋10个普通雷1个元宝", 20, BaseCanvas.screenHeight - 60 + 7, 0,
                                16777215);
                        drawOutlinedString(graphics, "再埋为3个必杀雷2个元宝", 20, BaseCanvas.screenHeight - 60 + 25,
                                0, 16777215);
                    }
                }
                if (mineOptionMenu != null) {
                    mineOptionMenu.paint(graphics);
                    if (mineOptionMenu.getSelectedIndex() == 1) {
                        drawPanel(graphics, 10, BaseCanvas.screenHeight - 60, 165, 60, false);
                        drawOutlinedString(graphics, "埋10个普通雷1个元宝", 20, BaseCanvas.screenHeight - 60 + 7, 0,
                                16777215);
                        drawOutlinedString(graphics, "再埋为3个必杀雷2个元宝", 20, BaseCanvas.screenHeight - 60 + 25,
                                0, 16777215);
                    }
                }
                if (screen == 31 && itemListMenu != null) {
                    drawPanel(graphics, 45, 35, 80, 95, false);
                    itemListMenu.paint(graphics);
                    int selected = itemListMenu.getSelectedIndex();
                    // Uses the menu position directly as a bag index, so the bag arrays must be at
                    // least as long as the menu.
                    short itemId = bagItemIds[selected];
                    if (itemId != -1) {
                        // itemStat(id, 2, 0) is used as an index into classNames, so it has to
                        // return 0..3.
                        byte itemClass = (byte) itemStat(itemId, 2, 0);
                        String title = bagItemLevels[selected] + "级" + itemNames[itemId] + " " + classNames[itemClass];
                        drawPanel(graphics, 20, 125, 128, 60, false);
                        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                        // the item's grade (id % 15) picks the text colour
                        int grade = itemId % 15;
                        if (grade == 0 || grade == 1 || grade == 2) {
                            graphics.setColor(255, 255, 255);
                        } else if (grade == 3 || grade == 4 || grade == 5) {
                            graphics.setColor(0, 255, 0);
                        } else if (grade == 6 || grade == 7 || grade == 8) {
                            graphics.setColor(0, 255, 255);
                        } else if (grade == 9 || grade == 10 || grade == 11) {
                            graphics.setColor(255, 255, 0);
                        } else if (grade == 12 || grade == 13 || grade == 14) {
                            graphics.setColor(255, 0, 0);
                        } else {
                            graphics.setColor(255, 255, 255);
                        }
                        // Ids from 180 upward are drawn in white whatever their grade.
                        if (itemId >= 180) {
                            graphics.setColor(255, 255, 255);
                        }
                        graphics.drawString(title, 30, 130, 0);
                        String detail = null;
                        // Above 184 an item shows only the quest text, 184 shows revive, and
                        // 180..183 show their own bonus lines.
                        if (itemId > 184) {
                            graphics.setColor(255, 255, 255);
                            detail = "任务用品";
                        } else if (itemId == 184) {
                            graphics.setColor(255, 255, 255);
                            detail = "复活";
                        } else if (itemId == 180) {
                            detail = "生命加" + itemStat(itemId, 4, bagItemLevels[selected]);
                        } else if (itemId == 181) {
                            detail = "怒气加" + itemStat(itemId, 5, bagItemLevels[selected]);
                        } else if (itemId == 182) {
                            detail = "气力加" + itemStat(itemId, 5, bagItemLevels[selected]);
                        } else if (itemId == 183) {
                            detail = "法力加" + itemStat(itemId, 5, bagItemLevels[selected]);
                        } else if (itemId >= 0 && itemId <= 14 || itemId >= 60 && itemId <= 74
                                || itemId >= 120 && itemId <= 134) {
                            detail = "攻击加" + itemStat(itemId, 7, bagItemLevels[selected]);
                        } else if (itemId >= 15 && itemId <= 29 || itemId >= 75 && itemId <= 89
                                || itemId >= 135 && itemId <= 149) {
                            detail = "最大生命加" + itemStat(itemId, 6, bagItemLevels[selected]);
                        } else if (itemId >= 30 && itemId <= 44 || itemId >= 90 && itemId <= 104
                                || itemId >= 150 && itemId <= 164) {
                            detail = "防御加" + itemStat(itemId, 8, bagItemLevels[selected]);
                        } else if (itemId >= 45 && itemId <= 59 || itemId >= 105 && itemId <= 119
                                || itemId >= 165 && itemId <= 179) {
                            detail = "敏捷加" + itemStat(itemId, 9, bagItemLevels[selected]);
                        }
                        if (detail != null) {
                            graphics.drawString(detail, 30, 160, 0);
                        }
                    } else {
                        drawPanel(graphics, 20, 125, 128, 60, false);
                    }
                }
                if (screen == 26) {
                    if (tradeMenu != null) {
                        drawOutlinedString(graphics, "定向交易", 45, 20, 0, 16777215);
                        drawPanel(graphics, 45, 35, 80, 95, false);
                        tradeMenu.paint(graphics);
                        int selected = tradeMenu.getSelectedIndex();
                        short itemId = bagItemIds[selected];
                        if (itemId != -1) {
                            byte itemClass = (byte) itemStat(itemId, 2, 0);
                            String title = bagItemLevels[selected] + "级" + itemNames[itemId] + " "
                                    + classNames[itemClass];
                            drawPanel(graphics, 20, 125, 128, 60, false);
                            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                            int grade = itemId % 15;
                            if (grade == 0 || grade == 1 || grade == 2) {
                                graphics.setColor(255, 255, 255);
                            } else if (grade == 3 || grade == 4 || grade == 5) {
                                graphics.setColor(0, 255, 0);
                            } else if (grade == 6 || grade == 7 || grade == 8) {
                                graphics.setColor(0, 255, 255);
                            } else if (grade == 9 || grade == 10 || grade == 11) {
                                graphics.setColor(255, 255, 0);
                            } else if (grade == 12 || grade == 13 || grade == 14) {
                                graphics.setColor(255, 0, 0);
                            } else {
                                graphics.setColor(255, 255, 255);
                            }
                            if (itemId >= 180) {
                                graphics.setColor(255, 255, 255);
                            }
                            graphics.drawString(title, 30, 130, 0);
                            String detail = null;
                            if (itemId > 184) {
                                graphics.setColor(255, 255, 255);
                                detail = "任务用品";
                            } else if (itemId == 184) {
                                graphics.setColor(255, 255, 255);
                                detail = "复活";
                            } else if (itemId == 180) {
                                detail = "生命加" + itemStat(itemId, 4, bagItemLevels[selected]);
                            } else if (itemId == 181) {
                                detail = "怒气加" + itemStat(itemId, 5, bagItemLevels[selected]);
                            } else if (itemId == 182) {
                                detail = "气力加" + itemStat(itemId, 5, bagItemLevels[selected]);
                            } else if (itemId == 183) {
                                detail = "法力加" + itemStat(itemId, 5, bagItemLevels[selected]);
                            } else if (itemId >= 0 && itemId <= 14 || itemId >= 60 && itemId <= 74
                                    || itemId >= 120 && itemId <= 134) {
                                detail = "攻击加" + itemStat(itemId, 7, bagItemLevels[selected]);
                            } else if (itemId >= 15 && itemId <= 29 || itemId >= 75 && itemId <= 89
                                    || itemId >= 135 && itemId <= 149) {
                                detail = "最大生命加" + itemStat(itemId, 6, bagItemLevels[selected]);
                            } else if (itemId >= 30 && itemId <= 44 || itemId >= 90 && itemId <= 104
                                    || itemId >= 150 && itemId <= 164) {
                                detail = "防御加" + itemStat(itemId, 8, bagItemLevels[selected]);
                            } else if (itemId >= 45 && itemId <= 59 || itemId >= 105 && itemId <= 119
                                    || itemId >= 165 && itemId <= 179) {
                                detail = "敏捷加" + itemStat(itemId, 9, bagItemLevels[selected]);
                            }
                            if (detail != null) {
                                graphics.drawString(detail, 30, 160, 0);
                            }
                        } else {
                            drawPanel(graphics, 20, 125, 128, 60, false);
                        }
                    }
                    if (tradeFormOpen) {
                        drawPanel(graphics, 20, 35, 130, 100, false);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("对:", 30, 48, 0);
                        graphics.fillRect(55, 45, 70, 20);
                        graphics.setColor(0);
                        graphics.drawString("" + recipientName, 65, 50, 0);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("价格:", 30, 73, 0);
                        graphics.fillRect(70, 70, 70, 20);
                        graphics.setColor(0);
                        graphics.drawString("" + tradePrice, 75, 75, 0);
                        if (frameCount % 6 < 3) {
                            graphics.setColor(255, 0, 255);
                            if (tradeField == 0) {
                                graphics.drawRect(55, 45, 70, 20);
                                graphics.drawRect(56, 46, 68, 18);
                            } else {
                                graphics.drawRect(70, 70, 70, 20);
                                graphics.drawRect(71, 71, 68, 18);
                            }
                        }
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("" + tradeHint, 30, 110, 0);
                        drawOutlinedString(graphics, "发送", 5, 188, 0, 16777215);
                        drawOutlinedString(graphics, "取消", 140, 188, 0, 16777215);
                    }
                }
                if (screen == 52 && shopMenu != null) {
                    drawPanel(graphics, 45, 35, 80, 95, false);
                    drawOutlinedString(graphics, "第" + pageNumber + "页", 65, 30, 0, 16777215);
                    shopMenu.paint(graphics);
                    drawPanel(graphics, 25, 160, 128, 30, false);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("" + money, 70, 165, 0);
                    drawImageAt(graphics, moneyIcon, 40, 170);
                    if (shopItemIds[shopMenu.getSelectedIndex()] >= 0) {
                        String title = shopItemLevels[shopMenu.getSelectedIndex()] + "级"
                                + itemNames[shopItemIds[shopMenu.getSelectedIndex()]] + " "
                                + shopItemPrices[shopMenu.getSelectedIndex()] + "元";
                        drawPanel(graphics, 10, 130, 160, 30, false);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(title, 15, 135, 0);
                    }
                }
                // The sale title and the price entry field can both be on screen at once.
                if (screen == 53) {
                    if (sellMenu != null) {
                        drawPanel(graphics, 45, 35, 80, 95, false);
                        sellMenu.paint(graphics);
                        int selected = sellMenu.getSelectedIndex();
                        if (bagItemIds[selected] >= 0) {
                            byte itemClass = 0;
                            byte itemType = bagItemTypes[selected];
                            // Sale class comes from the item type: 1..4 give class 1, 5..8 class
                            // 2, 9..12 class 3, 0 falls back to itemStat, and any other type keeps
                            // class 0.
                            if (itemType == 1 || itemType == 2 || itemType == 3 || itemType == 4) {
                                itemClass = 1;
                            } else if (itemType == 5 || itemType == 6 || itemType == 7 || itemType == 8) {
                                itemClass = 2;
                            } else if (itemType == 9 || itemType == 10 || itemType == 11 || itemType == 12) {
                                itemClass = 3;
                            } else if (itemType == 0) {
                                itemClass = (byte) itemStat(bagItemIds[selected], 2, 0);
                            }
                            String title = bagItemLevels[selected] + "级" + itemNames[bagItemIds[selected]] + " "
                                    + classNames[itemClass];
                            drawPanel(graphics, 25, 130, 128, 30, false);
                            graphics.setColor(255, 255, 255);
                            graphics.drawString(title, 35, 135, 0);
                        }
                    }
                    if (priceInputMenu != null) {
                        priceInputMenu.paint(graphics);
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(80, 66, 78, 16);
                        graphics.drawImage(moneyIcon, 158, 70, 0);
                        if (inputAmount != 0) {
                            // Right-aligns the price in a nine-digit field 8 px per digit. 350
                            // with inputDigits 3 starts at 82 + 6 * 8 = 130. An amount of 0 draws
                            // nothing.
                            drawNumber(graphics, digitImage, "" + inputAmount, 82 + (9 - inputDigits) * 8, 69, 8, 0);
                        }
                    }
                }
                if (screen == 25) {
                    if (guildMenu != null) {
                        guildMenu.paint(graphics);
                    }
                    if (guildOptionMenu != null) {
                        guildOptionMenu.paint(graphics);
                    }
                }
                if (chatPopupMenu != null) {
                    chatPopupMenu.paint(graphics);
                }
                if (noticePopup != null) {
                    noticePopup.paint(graphics);
                }
                // Each hint is shown once: its stage is moved past the value it checks. Both need
                // cities 0 and 1 taken.
                if (cityStates[0] == 2 && cityStates[1] == 2 && hintStage == 0) {
                    showMessage("继续游戏，请在系统菜单中进行网络注册，网络部分只有少量流量费，不另收费", 6000, false);
                    hintStage = 1;
                }
                if (cityStates[0] == 2 && cityStates[1] == 2 && hintStage == 2) {
                    showMessage("如发现有玩家利用系统漏洞，我们保留删号的权利。", 6000, false);
                    hintStage = 3;
                }
                // The alliance-war hint is limited to gameMode 4 and guarded by its own flag.
                if (warHintShown == 0 && cityStates[0] == 2 && cityStates[1] == 2 && gameMode == 4) {
                    showMessage("盟战需要盟主发布攻城时间，原拥有盟可以进行守城战", 6000, false);
                    warHintShown = 1;
                }
                if (systemMenu != null) {
                    systemMenu.paint(graphics);
                }
                if (popupMenu != null) {
                    popupMenu.paint(graphics);
                }
                // showMessage is called on every frame while broadcastOn stays true.
                if (broadcastOn) {
                    showMessage(broadcastText, 4000, false);
                }
                break;
            case 30:
                if (rankingMenu != null) {
                    rankingMenu.paint(graphics);
                }
                break;
            case 33:
                drawPanel(graphics, 10, 20, 150, 130, false);
                if (noticeLines != null) {
                    for (int line = 0; line < noticeLines.length; line++) {
                        drawOutlinedString(graphics, noticeLines[line], 20, 30 + line * 20, -1, 0);
                    }
                }
                if (noticeActionMenu != null) {
                    noticeActionMenu.paint(graphics);
                }
                break;
            case 36:
            case 41:
            case 47:
            case 50:
            case 104:
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(titleBackground, 0, 0, 20);
                graphics.drawImage(titleLogo, 60, 80, 20);
                graphics.setFont(BaseCanvas.font);
                drawOutlinedString(graphics, "V 1.3", 2, 2, 16777215, 0);
                graphics.setFont(BaseCanvas.font);
                if (screen == 104) {
                    // The arrow steps 18 px per menu row, matching the four labels drawn from y
                    // 110.
                    drawImageAt(graphics, menuArrow, 30, 112 + menuCursor * 18);
                    graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                    for (int item = 0; item < 4; item++) {
                        drawImageAt(graphics, menuLabels[item], 48, 110 + item * 18);
                    }
                }
                if (loginMenu != null) {
                    loginMenu.paint(graphics);
                }
                if (settingsMenu != null) {
                    settingsMenu.paint(graphics);
                }
                if (confirmMenu != null) {
                    confirmMenu.paint(graphics);
                }
                if (mainMenu != null) {
                    mainMenu.paint(graphics);
                }
                if (serverMenu != null) {
                    serverMenu.paint(graphics);
                }
                if (dialogMenu != null) {
                    dialogMenu.paint(graphics);
                }
                if (updateMenu != null) {
                    updateMenu.paint(graphics);
                }
                // Keeps the title screens redrawing every frame.
                repaint();
                break;
            case 56:
                setType = -1;
                fullSet = false;
                // four equipped pieces of the same series and level form a full set
                if (equipIds[0] % 15 == equipIds[1] % 15 && equipIds[0] % 15 == equipIds[2] % 15
                        && equipIds[0] % 15 == equipIds[3] % 15 && equipIds[0] != -1
                        && equipLevels[0] == equipLevels[1] && equipLevels[0] == equipLevels[2]
                        && equipLevels[0] == equipLevels[3]) {
                    fullSet = true;
                    setType = (byte) (equipIds[0] % 15);
                }
                graphics.setFont(BaseCanvas.font);
                drawOutlinedString(graphics, "#键整理物品", 80, 190, -1, 0);
                graphics.setFont(BaseCanvas.font);
                // spareLoader is released on the first paint of this screen.
                if (spareLoader != null) {
                    spareLoader = null;
                    System.gc();
                }
                if (hudImage != null) {
                    drawHud(graphics);
                }
                if (inventoryMenu != null) {
                    // With the equipment panel open, the bag panel moves right so the two sit side
                    // by side.
                    if (equipMenu != null) {
                        drawPanel(graphics, 84, 25, 64, 100, false);
                    } else {
                        drawPanel(graphics, 45, 35, 80, 95, false);
                    }
                    inventoryMenu.paint(graphics);
                }
                if (equipMenu != null) {
                    drawPanel(graphics, 20, 25, 64, 100, false);
                    drawImageTransformed(graphics, equipBackground, 24, 34, 0);
                    for (int slot = 0; slot < 4; slot++) {
                        drawImageTransformed(graphics, equipSlotImage, equipSlotX[slot], equipSlotY[slot], 0);
                    }
                    equipMenu.paint(graphics);
                    if (fullSet) {
                        graphics.drawImage(setGlowImage, 32, 40, 0);
                    }
                    int selected = equipMenu.getSelectedIndex();
                    short itemId = equipIds[selected];
                    if (!fullSet) {
                        if (itemId != -1) {
                            byte itemClass = (byte) itemStat(itemId, 2, 0);
                            String title = equipLevels[selected] + "级" + itemNames[itemId] + " "
                                    + classNames[itemClass];
                            drawPanel(graphics, 20, 125, 128, 60, false);
                            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                            int grade = itemId % 15;
                            if (grade == 0 || grade == 1 || grade == 2) {
                                graphics.setColor(255, 255, 255);
                            } else if (grade == 3 || grade == 4 || grade == 5) {
                                graphics.setColor(0, 255, 0);
                            } else if (grade == 6 || grade == 7 || grade == 8) {
                                graphics.setColor(0, 255, 255);
                            } else if (grade == 9 || grade == 10 || grade == 11) {
                                graphics.setColor(255, 255, 0);
                            } else if (grade == 12 || grade == 13 || grade == 14) {
                                graphics.setColor(255, 0, 0);
                            }
                            graphics.drawString(title, 30, 130, 0);
                            String detail = null;
                            if (itemId >= 0 && itemId <= 14 || itemId >= 60 && itemId <= 74
                                    || itemId >= 120 && itemId <= 134) {
                                detail = "攻击加" + itemStat(itemId, 7, equipLevels[selected]);
                            } else if (itemId >= 15 && itemId <= 29 || itemId >= 75 && itemId <= 89
                                    || itemId >= 135 && itemId <= 149) {
                                detail = "最大生命加" + itemStat(itemId, 6, equipLevels[selected]);
                            } else if (itemId >= 30 && itemId <= 44 || itemId >= 90 && itemId <= 104
                                    || itemId >= 150 && itemId <= 164) {
                                detail = "防御加" + itemStat(itemId, 8, equipLevels[selected]);
                            } else if (itemId >= 45 && itemId <= 59 || itemId >= 105 && itemId <= 119
                                    || itemId >= 165 && itemId <= 179) {
                                detail = "敏捷加" + itemStat(itemId, 9, equipLevels[selected]);
                            }
                            if (detail != null) {
                                graphics.drawString(detail, 30, 160, 0);
                            }
                        } else {
                            drawPanel(graphics, 20, 125, 128, 60, false);
                        }
                    } else {
                        // the description scrolls through two or three pages
                        if (setType != 5 && setType != 13 && setType != 14) {
                            if (frameCount % 20 < 10) {
                                setTextScroll = 0;
                            } else {
                                setTextScroll = -30;
                            }
                        } else if (frameCount % 30 < 10) {
                            setTextScroll = 0;
                        } else if (frameCount % 30 >= 10 && frameCount % 30 < 20) {
                            setTextScroll = -30;
                        } else if (frameCount % 30 >= 20) {
                            setTextScroll = -60;
                        }
                        if (itemId != -1) {
                            byte itemClass = (byte) itemStat(itemId, 2, 0);
                            String title = equipLevels[selected] + "级" + itemNames[itemId] + " "
                                    + classNames[itemClass];
                            drawPanel(graphics, 20, 125, 128, 60, false);
                            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                            int grade = itemId % 15;
                            if (grade == 0 || grade == 1 || grade == 2) {
                                graphics.setColor(255, 255, 255);
                            } else if (grade == 3 || grade == 4 || grade == 5) {
                                graphics.setColor(0, 255, 0);
                            } else if (grade == 6 || grade == 7 || grade == 8) {
                                graphics.setColor(0, 255, 255);
                            } else if (grade == 9 || grade == 10 || grade == 11) {
                                graphics.setColor(255, 255, 0);
                            } else if (grade == 12 || grade == 13 || grade == 14) {
                                graphics.setColor(255, 0, 0);
                            }
                            // Clipping to the panel keeps the scrolled lines inside it. The full
                            // clip is restored after the bonus lines.
                            graphics.setClip(20, 125, 128, 60);
                            graphics.drawString(title, 30, 130 + setTextScroll, 0);
                            String detail = null;
                            if (itemId >= 0 && itemId <= 14 || itemId >= 60 && itemId <= 74
                                    || itemId >= 120 && itemId <= 134) {
                                detail = "攻击加" + itemStat(itemId, 7, equipLevels[selected]);
                            } else if (itemId >= 15 && itemId <= 29 || itemId >= 75 && itemId <= 89
                                    || itemId >= 135 && itemId <= 149) {
                                detail = "最大生命加" + itemStat(itemId, 6, equipLevels[selected]);
                            } else if (itemId >= 30 && itemId <= 44 || itemId >= 90 && itemId <= 104
                                    || itemId >= 150 && itemId <= 164) {
                                detail = "防御加" + itemStat(itemId, 8, equipLevels[selected]);
                            } else if (itemId >= 45 && itemId <= 59 || itemId >= 105 && itemId <= 119
                                    || itemId >= 165 && itemId <= 179) {
                                detail = "敏捷加" + itemStat(itemId, 9, equipLevels[selected]);
                            }
                            if (detail != null) {
                                graphics.drawString(detail, 30, 160 + setTextScroll, 0);
                            }
                            // Each set type prints its own bonus line at 190, and types 5, 13 and
                            // 14 add a second at 220. Set types not listed print no bonus line.
                            if (setType == 3) {
                                graphics.drawString("得到经验加20%", 30, 190 + setTextScroll, 0);
                            } else if (setType == 7) {
                                graphics.drawString("套装恢复速度加快", 30, 190 + setTextScroll, 0);
                            } else if (setType == 8) {
                                graphics.drawString("反震10%的伤害", 30, 190 + setTextScroll, 0);
                            } else if (setType == 9) {
                                graphics.drawString("套装最大生命加10%", 30, 190 + setTextScroll, 0);
                            } else if (setType == 11) {
                                graphics.drawString("套装防御加10%", 30, 190 + setTextScroll, 0);
                            } else if (setType == 10) {
                                graphics.drawString("套装伤害100%", 30, 190 + setTextScroll, 0);
                            } else if (setType == 12) {
                                graphics.drawString("套装攻击加10%", 30, 190 + setTextScroll, 0);
                            } else if (setType == 5) {
                                graphics.drawString("套装攻城费减10%", 30, 190 + setTextScroll, 0);
                                graphics.drawString("套装当铺得钱加30%", 30, 220 + setTextScroll, 0);
                            } else if (setType == 13) {
                                graphics.drawString("套装攻防加15%", 30, 190 + setTextScroll, 0);
                                graphics.drawString("套装地雷效果减半", 30, 220 + setTextScroll, 0);
                            } else if (setType == 14) {
                                graphics.drawString("套装攻防命加20%", 30, 190 + setTextScroll, 0);
                                graphics.drawString("套装地雷无效", 30, 220 + setTextScroll, 0);
                            }
                            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                        } else {
                            drawPanel(graphics, 20, 125, 128, 60, false);
                        }
                    }
                }
                // Dereferenced without a null check, so inventoryMenu must exist whenever screen
                // 56 is painted.
                if (inventoryMenu.isFocused()) {
                    int selected = inventoryMenu.getSelectedIndex();
                    short itemId = bagItemIds[selected];
                    if (itemId != -1) {
                        byte itemClass = (byte) itemStat(itemId, 2, 0);
                        String title = bagItemLevels[selected] + "级" + itemNames[itemId] + " " + classNames[itemClass];
                        drawPanel(graphics, 20, 125, 128, 60, false);
                        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                        int grade = itemId % 15;
                        if (grade == 0 || grade == 1 || grade == 2) {
                            graphics.setColor(255, 255, 255);
                        } else if (grade == 3 || grade == 4 || grade == 5) {
                            graphics.setColor(0, 255, 0);
                        } else if (grade == 6 || grade == 7 || grade == 8) {
                            graphics.setColor(0, 255, 255);
                        } else if (grade == 9 || grade == 10 || grade == 11) {
                            graphics.setColor(255, 255, 0);
                        } else if (grade == 12 || grade == 13 || grade == 14) {
                            graphics.setColor(255, 0, 0);
                        } else {
                            graphics.setColor(255, 255, 255);
                        }
                        if (itemId >= 180) {
                            graphics.setColor(255, 255, 255);
                        }
                        graphics.drawString(title, 30, 130, 0);
                        String detail = null;
                        if (itemId > 184) {
                            graphics.setColor(255, 255, 255);
                            detail = "任务用品";
                        } else if (itemId == 184) {
                            graphics.setColor(255, 255, 255);
                            detail = "复活";
                        } else if (itemId == 180) {
                            detail = "生命加" + itemStat(itemId, 4, bagItemLevels[selected]);
                        } else if (itemId == 181) {
                            detail = "怒气加" + itemStat(itemId, 5, bagItemLevels[selected]);
                        } else if (itemId == 182) {
                            detail = "气力加" + itemStat(itemId, 5, bagItemLevels[selected]);
                        } else if (itemId == 183) {
                            detail = "法力加" + itemStat(itemId, 5, bagItemLevels[selected]);
                        } else if (itemId >= 0 && itemId <= 14 || itemId >= 60 && itemId <= 74
                                || itemId >= 120 && itemId <= 134) {
                            detail = "攻击加" + itemStat(itemId, 7, bagItemLevels[selected]);
                        } else if (itemId >= 15 && itemId <= 29 || itemId >= 75 && itemId <= 89
                                || itemId >= 135 && itemId <= 149) {
                            detail = "最大生命加" + itemStat(itemId, 6, bagItemLevels[selected]);
                        } else if (itemId >= 30 && itemId <= 44 || itemId >= 90 && itemId <= 104
                                || itemId >= 150 && itemId <= 164) {
                            detail = "防御加" + itemStat(itemId, 8, bagItemLevels[selected]);
                        } else if (itemId >= 45 && itemId <= 59 || itemId >= 105 && itemId <= 119
                                || itemId >= 165 && itemId <= 179) {
                            detail = "敏捷加" + itemStat(itemId, 9, bagItemLevels[selected]);
                        }
                        if (detail != null) {
                            graphics.drawString(detail, 30, 160, 0);
                        }
                    } else {
                        drawPanel(graphics, 20, 125, 128, 60, false);
                    }
                }
                if (itemConfirmMenu != null) {
                    itemConfirmMenu.paint(graphics);
                }
                if (itemActionMenu != null) {
                    itemActionMenu.paint(graphics);
                }
                break;
            case 71:
                if (loadingBar == null) {
                    // Loaded directly with Image.createImage. On an IOException both images stay
                    // null and the drawing below depends on them.
                    try {
                        loadingBar = Image.createImage("/load1.png");
                        loadingLabel = Image.createImage("/load2.png");
                    } catch (IOException e1) {}
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(7296315);
                graphics.fillRect((BaseCanvas.screenWidth - loadingBar.getWidth()) / 2,
                        (BaseCanvas.screenHeight - loadingBar.getHeight()) / 2, loadingBar.getWidth(),
                        loadingBar.getHeight());
                graphics.setColor(13369344);
                // Connection progress in seven steps, filling from the bottom. With a 70 px bar at
                // step 3, the fill starts 40 px down and is 30 px high.
                graphics.fillRect((BaseCanvas.screenWidth - loadingBar.getWidth()) / 2,
                        (BaseCanvas.screenHeight - loadingBar.getHeight()) / 2
                                + (7 - connectStep) * loadingBar.getHeight() / 7,
                        loadingBar.getWidth(), connectStep * loadingBar.getHeight() / 7);
                drawImageAt(graphics, loadingBar, (BaseCanvas.screenWidth - loadingBar.getWidth()) / 2,
                        (BaseCanvas.screenHeight - loadingBar.getHeight()) / 2);
                drawImageAt(graphics, loadingLabel, (BaseCanvas.screenWidth - loadingLabel.getWidth()) / 2,
                        (BaseCanvas.screenHeight - loadingBar.getHeight()) / 2 + loadingBar.getHeight() + 2);
                break;
            case 100:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                if (splashImage != null) {
                    // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, which centres the splash on
                    // the screen.
                    graphics.drawImage(splashImage, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, 3);
                }
                break;
            case 101:
                // Fade phases other than 0 and 2 draw nothing here, so the previous frame content
                // stays on screen.
                if (fadePhase != 0 && fadePhase != 2) {
                    break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                newsMenu.paint(graphics);
                break;
            case 102:
                if (fadePhase != 0 && fadePhase != 2) {
                    break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                noticeMenu.paint(graphics);
                break;
            case 103:
                if (fadePhase != 0 && fadePhase != 2) {
                    break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                forumMenu.paint(graphics);
                break;
            case 110:
                if (loadingBar == null) {
                    loadingBar = loadImage("/load1.png");
                    loadingLabel = loadImage("/load2.png");
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(7296315);
                graphics.fillRect((BaseCanvas.screenWidth - loadingBar.getWidth()) / 2,
                        (BaseCanvas.screenHeight - loadingBar.getHeight()) / 2, loadingBar.getWidth(),
                        loadingBar.getHeight());
                graphics.setColor(13369344);
                // The same bar in four load steps: step 1 of a 80 px bar fills the bottom 20 px.
                graphics.fillRect((BaseCanvas.screenWidth - loadingBar.getWidth()) / 2,
                        (BaseCanvas.screenHeight - loadingBar.getHeight()) / 2
                                + (4 - loadStep) * loadingBar.getHeight() / 4,
                        loadingBar.getWidth(), loadStep * loadingBar.getHeight() / 4);
                drawImageAt(graphics, loadingBar, (BaseCanvas.screenWidth - loadingBar.getWidth()) / 2,
                        (BaseCanvas.screenHeight - loadingBar.getHeight()) / 2);
                drawImageAt(graphics, loadingLabel, (BaseCanvas.screenWidth - loadingLabel.getWidth()) / 2,
                        (BaseCanvas.screenHeight - loadingBar.getHeight()) / 2 + loadingBar.getHeight() + 2);
                break;
            case 111:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                drawImageAt(graphics, introBackground, 0, 0);
                if (introTimer >= 30 && introTimer <= 50) {
                    graphics.setColor(255, 0, 0);
                    if (introTimer <= 43) {
                        // From introTimer 30 to 43 the clip narrows by 6 px on each side per
                        // frame; at 43 it is x 78, width 20. After that the width would go
                        // negative, so an empty clip hides the band and figures instead.
                        graphics.setClip(0 + (introTimer - 30) * 6, 65, 176 - (introTimer - 30) * 12, 142);
                    } else {
                        graphics.setClip(0, 0, 0, 0);
                    }
                }
                if (introTimer > 0 && introTimer <= 50) {
                    drawImageAt(graphics, introBand, 0, 66);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 65, 176, 2);
                    graphics.fillRect(0, 140, 176, 2);
                }
                if (introTimer >= 0 && introTimer <= 10) {
                    graphics.setColor(0);
                    // The two black bars shrink by 4 px per frame and uncover the band. At
                    // introTimer 10 their height is -2, and a negative fill draws nothing.
                    graphics.fillRect(0, 66, 176, 38 - introTimer * 4);
                    graphics.fillRect(0, 103 + introTimer * 4, 176, 38 - introTimer * 4);
                }
                if (introTimer > 10 && introTimer < 30) {
                    int enemyFrame = 0;
                    // Each enemy frame holds for two ticks across an 8-tick cycle: ticks 0-1 frame
                    // 0, 2-3 frame 1, 4-5 frame 2, 6-7 frame 3.
                    if (introTimer % 8 < 2) {
                        enemyFrame = 0;
                    } else if (introTimer % 8 < 4 && introTimer % 8 > 1) {
                        enemyFrame = 1;
                    } else if (introTimer % 8 < 6 && introTimer % 8 > 3) {
                        enemyFrame = 2;
                    } else if (introTimer % 8 < 8 && introTimer % 8 > 5) {
                        enemyFrame = 3;
                    }
                    // The hero advances one frame on each even tick until frame 3. From then on
                    // the slash is drawn too.
                    if (introHeroFrame < 3) {
                        if (introTimer % 2 == 0) {
                            introHeroFrame = introHeroFrame + 1;
                        }
                    } else {
                        introHeroFrame = 3;
                    }
                    drawImageAt(graphics, introHeroFrames[introHeroFrame], 10, 75);
                    if (introHeroFrame == 3) {
                        drawImageTransformed(graphics, introSlashFrames[introTimer % 2], 20 + (introTimer - 10) * 2,
                                85, 270);
                    }
                    for (int column = 0; column < 3; column++) {
                        for (int row = 0; row < 3; row++) {
                            // A 3 by 3 enemy block marches left 6 px per tick, with odd columns 5
                            // px lower. Column 0 is at x 170 on tick 11 and x 62 on tick 29, close
                            // to the x 60 used for the held pose after tick 30.
                            int enemyX = 176 + column * 15 - (introTimer - 10) * 6;
                            int enemyY;
                            if (column % 2 == 0) {
                                enemyY = 70 + row * 15;
                            } else {
                                enemyY = 70 + row * 15 + 5;
                            }
                            drawImageAt(graphics, introEnemyFrames[enemyFrame], enemyX, enemyY);
                        }
                    }
                }
                if (introTimer >= 30 && introTimer <= 50) {
                    drawImageAt(graphics, introHeroFrames[3], 10, 75);
                    drawImageTransformed(graphics, introSlashFrames[1], 55, 85, 270);
                    for (int column = 0; column < 3; column++) {
                        for (int row = 0; row < 3; row++) {
                            int enemyX = 60 + column * 15;
                            int enemyY;
                            if (column % 2 == 0) {
                                enemyY = 70 + row * 15;
                            } else {
                                enemyY = 70 + row * 15 + 5;
                            }
                            drawImageAt(graphics, introEnemyFrames[0], enemyX, enemyY);
                        }
                    }
                }
                // After tick 50 the intro images are released and the title screen opens.
                if (introTimer > 50) {
                    releaseIntro();
                    enterTitle();
                }
                break;
            case 127:
                graphics.setFont(BaseCanvas.font);
                drawOutlinedString(graphics, "正在连接", 60, 190, 0, -1);
                break;
            default:
                break;
        }
        System.currentTimeMillis();
    }
}
