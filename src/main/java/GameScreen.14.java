import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends MainCanvas implements Runnable,
        CommandListener {

    static int mode2 = 0;

    static String serverUrl = "http://10.0.0.172:80/game/RC?";

    static String backupServerUrl = "http://www.game.example:8080/game/RC?";

    static final String[] authorLabels = { "作者名字：", "发言内容：" };

    static final String[] menuTitles = { "游戏告示", "游戏论坛", "发表言论", "论坛精华" };

    static final String[] networkModes = { "使用cmwap", "使用cmnet" };

    Command okCommand;

    Command backCommand;

    Command sendCommand = new Command("发送", 4, 0);

    Command nextPageCommand = new Command("下一页", 4, 0);

    Command prevPageCommand = new Command("上一页", 4, 0);

    TextField inputField2;

    HttpDownloader dialog;

    Panel panel;

    static byte pendingAction;

    ItemGrid armorMenu;

    ItemGrid chatMenu3;

    static final String[] itemTypes = { "武器", "头盔", "铠甲", "靴子", "其他" };

    public static int cardIds[];

    TextField nameField;

    static final String actionNames[] = { "进入游戏", "删除角色" };

    static final String confirmNames[] = { "卸下", "取消" };

    static final String promptStrings[];

    byte savedState;

    static byte gameState;

    public static boolean downKeyPressed;

    public static boolean key3Held;

    public static boolean connected;

    public static boolean busy;

    public static boolean key42Held;

    static PakArchive currentPak;

    static PakArchive imageLoader;

    static Image iconImages[];

    public static byte[] saveData;

    public static int alpha;

    public static int levelIndex;

    public static int energy;

    public static int autoHealOn;

    public static int frameColor;

    public ParticleEffect effects;

    static boolean soundOn;

    static boolean debugFlagB;

    public static Image[] cursorImages;

    static Vector actorList;

    int tileWidth;

    int tileHeight;

    int hitSpriteId;

    int boxHeight;

    int idleTimer;

    boolean dirty;

    int originX;

    int fadeLevel;

    String lastTitle;

    String bodyLabel;

    int requestSeq;

    private static int loadDone;

    public int labelIndex;

    private static Vector scriptLines;

    public static Vector activeMessages;

    public static int gameMode;

    String currentScript;

    static SpellEffect hero;

    int gridMode;

    static Image backdrop2;

    Image cachedImageA;

    Image cachedImageB;

    int cursorIndex;

    public String cityDescs[];

    public byte cellKinds[];

    public byte cellStates[];

    public int cellHp[];

    public int cellMp[];

    public int currentCity;

    public int tickCount;

    public boolean timerRunning;

    public long lastTickTime;
    
    public static short itemIds2[];
    
    public static byte itemCounts[];
    
    public static byte itemLevels[];
    
    public static short avatarIds[];

    public static byte bankLevels[];

    String itemNames2[];

    PakArchive mapPak;

    SoundPlayer audio;

    boolean comboHit;

    byte comboType;

    int attackBonus;

    int attackBonus2;

    int agilityBonus;

    int bonus;

    String currentName2;

    short frameDataB[];

    boolean autoRecover;

    int battleTimeBonus;

    String allianceName;

    short frameDataA[];

    TextField chatField;

    private Sprite addSprite(int typeId, int state, int tileX, int tileY, int inheritStats) {
        if (mapPak == null) {
            mapPak = new PakArchive("/ns.pak", true);
        }
        idleTimer++;
        gameMode = 4;
        Sprite player2;
        // idleTimer is increased before each creation, so every sprite made here gets a new
        // number.
        player2 = new Player2(typeId, idleTimer);
        if (typeId > 0 && inheritStats != 0) {
            player2.baseAttack = hero.baseAttack;
            player2.baseDefense = hero.baseDefense;
        }
        player2.setState(state);
        // For example, with a tileWidth of 16, tile (2, 3) gives worldX 2*16 + 12 = 44 and worldY
        // 3*tileHeight.
        player2.worldX = tileX * tileWidth + 12;
        player2.worldY = tileY * tileHeight;
        // Move the new sprite off the hero if it overlaps any corner of the hero's hit box
        if (player2.stateFlag != 1)
        {
            // Tests each of the four corners of the hero's hit box, placed at originX/fadeLevel.
            // Sprites whose stateFlag is 1 skip this and may overlap the hero.
            if (player2.hitsRect(originX + hero.hitOffsetX, fadeLevel + hero.hitOffsetY)
                    || player2.hitsRect(originX + hero.hitOffsetX, fadeLevel + hero.hitOffsetY + hero.hitBoxHeight)
                    || player2.hitsRect(originX + hero.hitOffsetX + hero.hitBoxWidth, fadeLevel + hero.hitOffsetY + hero.hitBoxHeight)
                    || player2.hitsRect(originX + hero.hitOffsetX + hero.hitBoxWidth, fadeLevel + hero.hitOffsetY)) {
                // Fallbacks in order: one tile below, one tile above, one tile to the right at the
                // hero's row, then one tile to the left at the hero's row. If none fits, the last
                // position is kept.
                player2.worldY += tileHeight;
                if (!canMove(player2)) {
                    player2.worldY -= tileHeight * 2;
                }
                if (!canMove(player2)) {
                    player2.worldX += tileWidth;
                    player2.worldY = hero.worldY;
                }
                if (!canMove(player2)) {
                    player2.worldX -= tileWidth * 2;
                    player2.worldY = hero.worldY;
                }
            }
        }
        actorList.addElement(player2);
        gameMode = 3;
        return player2;
    }

    public final void removeSprite(int i) {
        // removeCurrentSprite has already passed the old hitSpriteId by value, so clearing it here
        // does not affect which sprite is removed. Any failure to remove is caught and printed,
        // not rethrown.
        hitSpriteId = -1;
        try {
            actorList.removeElementAt(indexOfSpriteId(i));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void removeCurrentSprite() {
        removeSprite(hitSpriteId);
    }

    private void beginLoadScreen(String s) {
        boxHeight = 0;
        gameState = 13;
        busy = true;
    }

    /**
     * Clears all 11 cell records, recomputes the set bonus, drops the map archive and returns to
     * state 11.
     */
    private void finishBattle() {
        autoRecover = false;
        battleTimeBonus = 0;
        for (int i = 0; i < 11; i++) {
            cellHp[i] = 0;
            cellMp[i] = 0;
            cellStates[i] = 0;
        }
        if (mode2 != 4) {
            // Tiles are placed only when the city's owner name differs from the player's name (or
            // the alliance name when mode2 is 4) and the cell kind is nonzero. Kind 1 places 1 and
            // any other kind places 2.
            if ((currentName2.compareTo(cityDescs[currentCity]) != 0) && (cellKinds[currentCity] != 0)) {
                placeTiles(cellKinds[currentCity] != 1 ? 2 : 1);
            }
        } else if ((allianceName.compareTo(cityDescs[currentCity]) != 0) && (cellKinds[currentCity] != 0)) {
            placeTiles(cellKinds[currentCity] != 1 ? 2 : 1);
        }
        comboType = -1;
        comboHit = false;
        // A combo needs all four avatar ids to agree modulo 15 and all four bank levels to be
        // equal, with slot 0 not empty (-1).
        if ((avatarIds[0] % 15) == (avatarIds[1] % 15)
                && (avatarIds[0] % 15) == (avatarIds[2] % 15)
                && (avatarIds[0] % 15) == (avatarIds[3] % 15)
                && avatarIds[0] != -1
                && bankLevels[0] == bankLevels[1]
                && bankLevels[0] == bankLevels[2]
                && bankLevels[0] == bankLevels[3]) {
            comboHit = true;
            comboType = (byte) (avatarIds[0] % 15);
        }
        attackBonus = 0;
        attackBonus2 = 0;
        agilityBonus = 0;
        bonus = 0;
        // All bonuses were zeroed just above, so no combo means no bonus. Integer division
        // truncates: base 47 plus pending 8 at 10% gives 550/100 = 5.
        if (comboType == 9) {
            bonus = ((hero.baseAgility + hero.pendingX) * 10) / 100;
        } else if (comboType != 10) {
            if (comboType == 11) {
                attackBonus2 = ((hero.baseDefense + hero.pendingZ) * 10) / 100;
            } else if (comboType == 12) {
                attackBonus = ((hero.baseAttack + hero.pendingY) * 10) / 100;
            }
        }
        if (comboType == 13) {
            attackBonus = ((hero.baseAttack + hero.pendingY) * 15) / 100;
            attackBonus2 = ((hero.baseDefense + hero.pendingZ) * 15) / 100;
        } else if (comboType == 14) {
            attackBonus = ((hero.baseAttack + hero.pendingY) * 20) / 100;
            attackBonus2 = ((hero.baseDefense + hero.pendingZ) * 20) / 100;
            bonus = ((hero.baseAgility + hero.pendingX) * 20) / 100;
        }
        // Clamps the hero's HP so a battle never leaves it negative.
        if (hero.curHp < 0) {
            hero.curHp = 0;
        }
        hero.resetState();
        mapPak = null;
        gameState = 11;
        if (cursorIndex != 0 && cursorIndex != 1) {
            selectScreen17();
        }
        busy = false;
        cachedImageA = null;
        cachedImageB = null;
    }

    private boolean loadScriptText(PakArchive pak, String s) {
        labelIndex = 0;
        if (s == null) {
            return false;
        }
        // If the entry is missing from the given archive, the text is read from imageLoader
        // instead.
        if (pak.findEntry(s) < 0) {
            pak = imageLoader;
        }
        gameMode = 4;
        currentScript = s;
        // The appended '\r' ensures the last line is flushed even without a trailing newline.
        // Lines are split on '\r' only. Any '\n', and the '\r' kept at the start of each substring
        // because prevPos is set to j, are removed by trim.
        String s1 = pak.readText(s) + '\r';
        int prevPos = 0;
        loadDone = 0;
        scriptLines.removeAllElements();
        for (int j = 0; j < s1.length(); j++) {
            if (s1.charAt(j) == '\r') {
                String line = new String(s1.substring(prevPos, j).trim());
                prevPos = j;
                if (line.trim().length() > 0) {
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I')
                            && labelIndex == 0) {
                        labelIndex = scriptLines.size();
                    }
                    scriptLines.addElement(line);
                }
            }
        }
        if (labelIndex == 0) {
            labelIndex = scriptLines.size();
        }
        System.gc();

        gameMode = 3;
        return true;
    }

    private void loadScriptFile(String s) {
        gameMode = 5;
        loadScriptText(currentPak, s);
        loadDone = -1;
    }

    private boolean runScriptCommand(String line) {
        // Lines ending in ':' are skipped.
        if (line.charAt(line.length() - 1) == ':') {
            return true;
        }

        LabelEntry labelEntry = new LabelEntry();
        int value = 0;
        String text = null;
        // Commands are keyed by their first character: 0x30 is '0', 0x39 is '9', 0x3b is ';'. Any
        // other character, including the "a" end marker, does nothing.
        switch (line.charAt(0)) {
            case 0x30:
                fillMapArea(readIntToken(line, 1), readIntToken(line, 2));
                break;

            case 0x31:
                showDialog(readIntToken(line, 1), readIntToken(line, 2),
                        readToken(line, 3), readToken(line, 4),
                        readIntToken(line, 5));
                break;

            case 0x32: // save
                showMessage("正在保存数据...", 2000, false);
                repaintNow();
                saveGame();
                reloadAssets();
                break;
            case 0x33:
                changeScene(readToken(line, 1), readToken(line, 2));
                break;

            case 0x34: // show message
                // A missing, zero or negative duration becomes 1000 ms.
                if ((value = readIntToken(line, 2)) <= 0) {
                    value = 1000;
                }
                showMessage(readToken(line, 1), value, readBoolToken(line, 3));
                break;

            case 0x36: // load script
                text = readToken(line, 1);
                loadScriptFile(text);
                break;

            case 0x37: // add label
                text = readToken(line, 1);
                value = readIntToken(line, 2);
                labelEntry.label = text;
                labelEntry.value = value;
                // Duplicate labels are kept, but lookups return the first match, so re-adding a
                // label does not change the value that is read.
                activeMessages.addElement(labelEntry);
                break;

            case 0x38: // set label value
                // The label must already have been added by a '7' line. findLabelIndex returns -1
                // for an unknown label.
                labelEntry = (LabelEntry) activeMessages.elementAt(findLabelIndex(readToken(line, 1)));
                labelEntry.value = readIntToken(line, 2);
                break;

            // if the condition fails, skip lines up to the next "a"
            case 0x39:
                if (evalCondition(readToken(line, 1))) {
                    break;
                }
                // The loop starts on the '9' line itself and advances loadDone until it points at
                // the first line that is exactly "a". The stepper's increment then moves past the
                // "a", so the next line run is the one after it. Nesting is not supported, and
                // without an "a" the rest of the script is skipped.
                for (int i = loadDone; i < scriptLines.size(); i++) {
                    text = (String) scriptLines.elementAt(i);
                    if (text.compareTo("a") != 0) {
                        loadDone++;
                    } else {
                        break;
                    }
                }

                break;

            // end script
            case 0x3b:
                gameMode = 5;
                loadDone = scriptLines.size();
                break;

            case 0x3c: // add sprite
                addSprite(
                        readIntToken(line, 1),
                        parseTypeCode(readToken(line, 2).toLowerCase()),
                        readIntToken(line, 3),
                        readIntToken(line, 4),
                        readIntToken(line, 5));
                break;

            case 0x3e: // set state
                hero.setState(parseTypeCode(readToken(line, 1).toLowerCase()));
                break;

            case 0x40: // remove specified sprite
                removeSprite(readIntToken(line, 1));
                break;

            case 0x45: // remove hit sprite
                removeCurrentSprite();
                break;

            case 0x47:
                openSettingsMenu();
                break;

            case 0x48:
                beginLoadScreen(readToken(line, 1));
                break;

            case 0x49:
                finishBattle();
                break;

            case 0x4d:
                enterMap(readToken(line, 1));
                break;

            case 0x4e: // start timer
                tickCount = 0;
                timerRunning = true;
                lastTickTime = System.currentTimeMillis();
                break;

            case 0x4f: // add item
                value = addItem(
                        (short) (byte) readIntToken(line, 1),
                        (byte) readIntToken(line, 2),
                        readBoolToken(line, 3));
                break;

            case 0x43:
                findSpriteById(readIntToken(line, 1)).hasPosition = readBoolToken(line, 2);
                break;

            case 0x5d:
                levelUp();
                break;

            case 0x64:
                spawnEnemies(readIntToken(line, 1),
                        readIntToken(line, 2),
                        readIntToken(line, 3));
                break;

            case 0x67:
                // The first run starts "/start.s". Later runs re-enter the stored map and load the
                // stored script.
                if (requestSeq == 0) {
                    loadScriptFile("/start.s");
                    requestSeq = 1;
                    break;
                }
                enterMap(lastTitle);
                loadScriptFile(bodyLabel);
                requestSeq = 3;
                break;

            case 0x69:
                healHero(readIntToken(line, 1));
                break;

            case 0x6a:
                addEnergy(readIntToken(line, 1));
                break;

            case 0x70:
                // Modes 1 and 2 set the flags and the particle count. Mode 3 also loads a
                // backdrop. Every mode other than 1 and 2 clears both flags.
                gridMode = readIntToken(line, 1);
                if (gridMode == 2) {
                    soundOn = true;
                    debugFlagB = false;
                    effects = new ParticleEffect(20);
                    break;
                }
                if (gridMode == 1) {
                    soundOn = false;
                    debugFlagB = true;
                    effects = new ParticleEffect(10);
                    break;
                }
                if (gridMode == 3) {
                    backdrop2 = imageLoader.loadImage("/wutian.png");
                }
                soundOn = false;
                debugFlagB = false;
                break;

            default:
                break;
        }
        return true;
    }

    private static int parseTypeCode(String typeName) {
        char firstChar;
        // Only the first letter counts, and anything other than 'l', 'r' or 'u' gives 1. The
        // callers lowercase the token first.
        if ((firstChar = typeName.charAt(0)) == 'l') {
            return 2;
        }
        if (firstChar == 'r') {
            return 4;
        }
        if (firstChar == 'u') {
            return 3;
        }
        return 1;
    }

    private boolean evalCondition(String expression) {
        Object text = null;
        int value = 0;

        // Operators are single characters, tried in this order, and the first one found anywhere
        // in the expression wins. Write "hp!3" for not-equal: "hp!=3" matches '=' first and looks
        // up a label named "hp!". "x<=3" uses '<' with a right side of "=3", which parses as 0.
        String[] operators = { "<", "=", ">", "!" };
        int operatorIndex = 0;
        int lastIndex = 0;
        for (int i = 0; i < operators.length; i++) {
            if ((lastIndex = expression.indexOf(operators[i])) >= 0) {
                operatorIndex = i;
                break;
            }
        }
        // The left side is a label name, matched case-insensitively, and an unknown label reads as
        // 0. The right side is an integer, and text that is not a number reads as 0. Neither side
        // is trimmed.
        int leftValue = getLabelValue(expression.substring(0,
                lastIndex));
        int rightValue = parseIntSafe(expression.substring(lastIndex + 1,
                expression.length()));
        if (lastIndex < 0) {
            return false;
        }
        switch (operatorIndex) {
            case 0:
                if (leftValue < rightValue) {
                    return true;
                }
                return false;
            case 1:
                if (leftValue == rightValue) {
                    return true;
                }
                return false;
            case 2:
                if (leftValue > rightValue) {
                    return true;
                }
                return false;
            case 3:
                if (leftValue != rightValue) {
                    return true;
                }
                return false;
        }
        return true;
    }

    private static int findLabelIndex(String text) {
        for (int i = 0; i < activeMessages.size(); i++) {
            LabelEntry labelEntry = (LabelEntry) activeMessages.elementAt(i);
            String label;
            if ((label = labelEntry.label.toLowerCase()).compareTo(text.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    private static int getLabelValue(String name) {
        if (activeMessages != null) {
            for (int i = 0; i < activeMessages.size(); i++) {
                LabelEntry labelEntry = (LabelEntry) activeMessages.elementAt(i);
                if (labelEntry != null) {
                    String label;
                    if ((label = labelEntry.label.toLowerCase()).compareTo(name.toLowerCase()) == 0) {
                        return labelEntry.value;
                    }
                }
            }
        }
        return 0;
    }

    private static String readToken(String line, int i) {
        try {
            String args;
            // Drops the command character at index 0 and appends a comma so the last field is
            // closed like the others. Fields are 1-based and not trimmed one by one. For example,
            // in "4Hello,2000,true" field 2 is "2000", but in "4Hello, 2000" it is " 2000", which
            // parses as 0.
            args = new String(line.substring(1, line.length()).trim());
            args += ",";
            // The field just past the last one comes back as "" and any later field as null. A
            // missing number therefore reads as 0 and a missing boolean as false.
            return splitField(args, i, ",");
        } catch (Exception exception) {
            return null;
        }
    }

    private boolean readBoolToken(String line, int i) {
        try {
            if (readToken(line, i).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    private int readIntToken(String line, int i) {
        try {
            String s2 = readToken(line, i);
            return parseIntSafe(s2);
        } catch (Exception exception) {
            return 0;
        }
    }

    private void stepScript() {
        // Runs one line per call while gameMode is 3. At the end it clears the script and sets
        // gameMode to 5.
        if (gameMode == 3) {
            if (loadDone < scriptLines.size()) {
                runScriptCommand((String) scriptLines.elementAt(loadDone));
                loadDone++;
            } else {
                gameMode = 5;
                scriptLines.removeAllElements();
                labelIndex = 0;
                loadDone = 0;
            }
        }
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h,
            boolean drawTitleBar) {
        if (!drawTitleBar) {
            g.setColor(5779456);
            g.fillRect(x + 3, y + 3, w - 6, h - 6);
        }
        if (drawTitleBar) {
            // With these minimums the tinted inner rectangle is at least 2 by 10, so its pixel
            // array is never empty.
            if (w < 8) {
                w = 8;
            }
            if (h < 16) {
                h = 16;
            }
            // Packs the colour as ARGB with alpha in the top byte. Each part must stay within
            // 0..255 or it spills into its neighbour. For example, alpha 128 with the rest at 0
            // gives 0x80000000.
            frameColor = (alpha) * 16777216 + levelIndex * 65536 + energy
                    * 256 + autoHealOn;
            drawTintedRect(g, frameColor, x + 3, y + 3, w - 6, h - 6);
        }
        g.setClip(x - 3, y, w - 4, h);
        // One extra tile covers the partial tile at the end, and the clip trims the overflow.
        for (int i = 0; i < w / iconImages[1].getWidth() + 1; i++) {
            drawImageIfPresent(g, iconImages[1],
                    x + iconImages[1].getWidth() * i + 4, y);
            drawImageIfPresent(g, iconImages[7],
                    x + iconImages[1].getWidth() * i + 4, (y + h)
                    - iconImages[7].getHeight());
        }
        g.setClip(x, y + 3, w, h - 6);
        for (int i = 0; i < h / iconImages[3].getHeight() + 1; i++) {
            drawImageIfPresent(g, iconImages[3], x, y + iconImages[3].getHeight() * i);
            drawImageIfPresent(g, iconImages[5], (x + w)
                    - iconImages[5].getWidth(), y + iconImages[5].getHeight() * i);
        }
        // The corners are drawn after the clip is reset so they cover the ends of the edge tiles.
        // The caller's clip is not restored.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawImageIfPresent(g, iconImages[0], x, y);
        drawImageIfPresent(g, iconImages[2], (x + w) - iconImages[2].getWidth(), y);
        drawImageIfPresent(g, iconImages[6], x, (y + h) - iconImages[6].getHeight());
        drawImageIfPresent(g, iconImages[8], (x + w) - iconImages[8].getWidth(), (y + h) - iconImages[8].getHeight());
    }

    private static void drawTintedRect(Graphics g, int tint, int x, int y,
            int w, int h) {
        int pixels[];
        pixels = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            pixels[i] = tint;
        }
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    private static String splitField(String line, int index, String delimiter) {
        int startIndex;
        if ((startIndex = indexOfField(line, index, delimiter)) == -1) {
            return null;
        } else {
            return new String(line.substring(startIndex, endOfField(line, index,
                    delimiter)));
        }
    }

    // Start offset of the 1-based field, or -1 if there are too few delimiters.
    private static int indexOfField(String line, int index, String delimiter) {
        if (index == 1) {
            return 0;
        }
        int prevPosition = 0;
        int fieldNumber = 1;
        do {
            int position = line.indexOf(delimiter, prevPosition);
            fieldNumber++;
            if (position == -1) {
                return -1;
            }
            prevPosition = position + delimiter.length();
        } while (fieldNumber != index);
        return prevPosition;
    }

    // End offset of the 1-based field, or the line length if it is the last one.
    private static int endOfField(String line, int index, String delimiter) {
        int fieldCount = 0;
        int prevPosition = 0;
        int position;
        while ((position = line.indexOf(delimiter, prevPosition)) != -1) {
            if (++fieldCount == index) {
                return position;
            }
            prevPosition = position + delimiter.length();
        }
        return line.length();
    }

    /**
     * Any failure, including null, an empty string or surrounding spaces, yields 0.
     */
    public static int parseIntSafe(String string) {
        try {
            return Integer.valueOf(string).intValue();
        } catch (Exception exception) {
            return 0;
        }
    }

    protected final void hideNotify() {
        // Music is stopped and resumed only in states 104, 47 and 48, and only when saveData[0] is
        // 1.
        if ((gameState == 104 || gameState == 47 || gameState == 48)
                && saveData[0] == 1) {
            audio.stop();
        }
        repaintNow();
    }

    protected final void showNotify() {
        if ((gameState == 104 || gameState == 47 || gameState == 48)
                && saveData[0] == 1) {
            audio.play(true);
        }
        repaintNow();
    }

    public static short[] decodeShorts(byte[] encoded) {
        byte[] data = encoded;
        return decodeSignedShorts(encoded);
    }

    public static short[][] reshape4(short[] data) {
        short reshaped[][];
        // data[1] is the row count and the rows start at data[2], four shorts each. data[0] is
        // never read, so with data[1]=2 the values come from data[2..9].
        reshaped = new short[data[1]][4];
        for (int i = 0; i < reshaped.length; i++) {
            for (int j = 0; j < 4; j++) {
                reshaped[i][j] = data[i * 4 + j + 2];
            }

        }
        return reshaped;
    }

    public static short[][] unpackJagged(short[] data) {
        short jagged[][] = new short[data[1]][];
        // Layout: data[1] is the row count n, data[2..n+1] hold the row lengths, one slot is
        // skipped, then the rows follow. For example, with n=2 and lengths 3 and 1, row 0 is
        // data[5..7], data[8] is skipped and row 1 is data[9].
        int offset = 2 + data[1] + 1;
        int prevLen = 0;
        for (int i = 0; i < jagged.length; i++) {
            short row[] = new short[data[2 + i]];
            offset += prevLen;
            prevLen = 0;
            for (int j = 0; j < row.length; j++) {
                row[j] = data[offset + j];
                prevLen++;
            }
            jagged[i] = row;
            // Counts the one skipped slot that follows every row.
            prevLen++;
        }
        return jagged;
    }

    public static short[][][] unpack3d(short[] data) {
        short rows[] = new short[data[1]];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = data[2 + i];
        }

        // After this loop rows[0] holds the longest row length, which is used only to size the
        // first allocation. Each row is then replaced by an array of its exact length.
        for (int i = 0; i < rows.length; i++) {
            if (rows[0] < rows[i]) {
                rows[0] = rows[i];
            }
        }

        short packed[][][] = new short[data[1]][rows[0]][3];
        int offset = 2 + data[1] + 1;
        int prevLen = 0;
        for (int i = 0; i < packed.length; i++) {
            // Same layout as unpackJagged, except each element is a triple of shorts. With lengths
            // 2 and 1, row 0 reads data[5..10], data[11] is skipped and row 1 reads data[12..14].
            short row[][] = new short[data[2 + i]][3];
            offset += prevLen;
            prevLen = 0;
            for (int j = 0; j < row.length; j++) {
                row[j][0] = data[offset + j * 3];
                prevLen++;
                row[j][1] = data[offset + j * 3 + 1];
                prevLen++;
                row[j][2] = data[offset + j * 3 + 2];
                prevLen++;
            }
            packed[i] = row;
            prevLen++;
        }
        return packed;
    }

    // Each value is four ASCII digits: a sign flag ('1' = negative) and three decimal digits.
    private static short[] decodeSignedShorts(byte[] data) {
        short result[];
        int len;
        result = new short[data.length / 4];
        len = result.length;
        // For example, the bytes "1042" give 0*100 + 4*10 + 2 = 42, which is then negated to -42.
        // Values range from -999 to 999, and trailing bytes that do not make up a whole group of
        // four are ignored.
        for (int i = 0; i < len; i++) {
            result[i] = (short) ((data[i * 4 + 1] - 48) * 100
                    + (data[i * 4 + 2] - 48) * 10 + (data[i * 4 + 3] - 48));
            if ((data[i * 4] - 48) == 1) {
                result[i] *= -1;
            }
        }
        return result;
    }

    private int addItem(short itemId, byte count, boolean showMsg) {
        int freeSlot = -1;
        for (int i = 0; i < itemIds2.length; i++) {
            // Uses the first slot whose id is -1. The return value is that slot, or -1 when the
            // box is full.
            if (itemIds2[i] == -1) {
                freeSlot = i;
                break;
            }
        }
        if (freeSlot >= 0) {
            itemIds2[freeSlot] = itemId;
            itemCounts[freeSlot] = count;
            itemLevels[freeSlot] = (byte) readMapValue(itemIds2[freeSlot], 1,
                    0);
            if (showMsg) {
                // The game is saved before the message is shown.
                saveGame();
                showMessage("得到:" + itemNames2[itemId], 1000, false);
            }
        } else {
            showMessage("物品箱已满", 1000, false);
        }
        return freeSlot;
    }

    private ItemGrid createHeroSprite() {
        ItemGrid itemgrid = new ItemGrid(toImages(frameDataA), 45, 40, 4, 4);
        itemgrid.cellWidth = 17;
        itemgrid.cellHeight = 17;
        itemgrid.padding = 1;
        itemgrid.showBorder = false;
        itemgrid.needsLayout = false;
        itemgrid.focus();
        itemgrid.isCircular = true;
        itemgrid.reset();
        return itemgrid;
    }

    private ItemGrid createFoeSprite() {
        ItemGrid itemgrid = new ItemGrid(toImages(frameDataB), 45, 40, 4, 4);
        itemgrid.cellWidth = 17;
        itemgrid.cellHeight = 17;
        itemgrid.padding = 1;
        itemgrid.showBorder = false;
        itemgrid.needsLayout = false;
        itemgrid.focus();
        itemgrid.isCircular = true;
        itemgrid.reset();
        return itemgrid;
    }

    
}
