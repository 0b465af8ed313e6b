import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextField;

/**
 * Game canvas state, plus the dispatcher that applies each server reply to that state and picks
 * the next gameState.
 */
public final class GameScreen extends MainCanvas implements Runnable, CommandListener
{
    static int mode2 = 0;
    static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
    static String backupServerUrl = "http://www.game.example:8080/jhxq/RC?";
    static final String[] authorLabels = { "作者名字：", "发言内容：" };
    static final String[] menuTitles = { "游戏告示", "游戏论坛", "发表言论", "论坛精华" };
    static final String[] networkModes = { "使用cmwap", "使用cmnet" };
    Command backCommand;
    TextField inputField2;
    Panel panel;
    ItemGrid itemMenu;
    ItemGrid buyTypeMenu;
    ItemGrid armorMenu;
    ItemGrid chatMenu3;
    static final String[] itemTypes = { "武器", "头盔", "铠甲", "靴子", "其他" };
    static final String[] sortOptions = {"价格 低到高", "价格 高到低", "等级 低到高", "等级 高到低"};
    byte buyType;
    byte armorType;
    /**
     * These five tables are filled by reply 9 as 16 parallel slots. -1 marks an unused slot.
     */
    public static int[] itemPriceTable;
    public static short[] iconCodes;
    public static byte[] itemSlotTable;
    public static byte[] itemLevelTable;
    public static int[] cardIds;
    TextField nameField;
    /**
     * Indexed directly by class ids taken from server replies. Only 0..3 are valid, and any other
     * id throws where a label is built.
     */
    static final String[] classNames = { "通用", "战士", "射手", "术士" };
    static final String[] actionNames = { "进入游戏", "删除角色" };
    static final String[] itemMenuLabels = { "使用", "典当", "取消" };
    static final String[] equipLabels = { "装备", "典当", "取消" };
    /**
     * Index 0 is yes and index 1 is no, for every confirm menu built from this array.
     */
    static final String[] yesNoOptions = { "是", "否" };
    static final String[] battleMenuNames;
    byte savedState;
    static byte bufferedState;
    static byte gameState;
    public static boolean connected = false;
    public static boolean busy = false;
    public static boolean key42Held = false;
    public static boolean autoAttack = false;
    int fadeLevel;

    String defaultName;
    int energy2 = 0;
    static SpellEffect spellEffect;
    public byte[] cityFlags;
    public short[] cityLevels;
    public String[] cityDescs;
    public String[] cityOwners;
    public String[] cityMessages;
    public byte[] cellKinds;
    public int currentCity;
    public int[] cityScores;

    public int pendingPrice;

    ItemGrid donationPanel;
    /**
     * itemIds2, itemCounts and itemLevels are parallel per-slot arrays. An emptied slot is written
     * as id -1, count 0 and level -1. Reply 29 fills 36 slots, so these arrays need at least 36
     * entries.
     */
    public static short[] itemIds2;
    public static byte[] itemCounts;
    public static byte[] itemLevels;
    /**
     * avatarIds, bankLevels and bankCounts are parallel over 4 stake slots, and an avatarIds value
     * of -1 marks an empty slot. Reply 29 fills all 4.
     */
    public static short[] avatarIds;
    public static byte[] bankLevels;
    public static byte[] bankCounts;
    int freeSlot;

    int gold;
    String[] marqueeLines;
    String nickname;
    ItemGrid confirmMenu;
    int marqueeDelay;
    int marqueeIndex;
    boolean captureFlag;
    ChatState chatRoom;
    byte classType;
    ItemGrid cityMenu2;
    byte rankType;
    byte comboType;
    ItemGrid commandMenu;
    int battleRound;
    String[] enemyTitles;
    String[] enemyNames;
    int[] enemyClassIds;
    int[] enemyLevels;
    int[] enemyPowers;
    int battleMode;
    int lootType;
    int lootLevel;
    int lootCount;
    int battlePhase;

    byte battleFlag;
    long lastSendTime;
    ItemGrid battleMenu;

    int battleDefense;
    int battleEnemyHp;
    int enemyHp;
    int hpMaxB;
    int hpCurrentB;
    int bonusCountA;
    int bonusLabelA;

    int combatFrames;
    int attackResultA;
    int attackResultB;
    int animCounter;

    int attackStyle;

    boolean autoBattle;

    boolean busy2;
    int coinBalance;
    ItemGrid allianceMenu;
    ItemGrid confirmDialog;
    ItemGrid chatMenu;
    ItemGrid blacksmithMenu;

    String errorMessage;
    String currentName2;
    byte actionType;
    ItemGrid buyMenu2;
    int jiaoyiIndex;
    boolean buying;
    int letterCount;
    ItemGrid letterPanel;
    int[] shopIds;
    short[] frameDataB;
    byte[] itemLevelNamesB;
    int[] buyCosts;
    byte[] shopCounts;
    ItemGrid itemMenuB;

    int coins;
    int missNei;
    ItemGrid mailMenu;

    int[] fightIds;
    byte[] mailTypes;
    String[] mailSenders;
    String[] mailLines;

    ItemGrid attackMenu;

    int armBoxIndex;
    int difficultyLevel;
    String allianceName;
    String allianceTag;
    byte allianceRole;

    ItemGrid allianceAdminMenu;
    ItemGrid allianceMenu2;
    ItemGrid inviteMenu;
    String[] memberIds;

    String[] memberNames;

    boolean allianceVisible;
    String allianceTitle;
    String[] allianceLines;
    String allianceLeader;
    String allianceNumber;
    String allianceMembers;
    int allianceFunds;
    ItemGrid allianceMenu3;
    String[] memberLabels;
    String[] listLabels;
    ItemGrid allianceActionMenu;
    ItemGrid inviteDone;
    int[] shopIds2;
    short[] frameDataA;
    byte[] itemLevelNames;
    byte[] taskCounts;
    int bestCountSlot;
    int countTemp;
    ItemGrid itemActionMenu;

    ItemGrid messageMenu;
    int messageType2;
    String guildName;
    boolean doubleExpOn;
    int messageIndex;

    TextField chatField;
    int deltaContribution;

    // Handles one server reply: an int code followed by a comma-separated payload.
    private void handleServerMessage(DataInputStream stream) throws Exception {
        // Cleared before anything is read, so busy ends up false even when the read or the parse
        // fails.
        busy = false;
        // DataInputStream reads a 4-byte big-endian int and then a UTF string that carries a
        // 2-byte length prefix. The payload is therefore limited to 65535 encoded bytes.
        int readInt = stream.readInt();
        String message = stream.readUTF();
        System.out.println(new StringBuffer().append("").append(message).toString());
        // This runs before the try, so a null panel throws out of the method instead of reaching
        // the error path below. panel is cleared for every reply code, including the codes that
        // return early.
        panel.release();
        panel = null;

        // Each field below is cut with indexOf(",") and substring. When no comma is left, indexOf
        // returns -1 and substring(0, -1) throws, and the throw lands in the catch at the end of
        // the method. A field is therefore expected to end with a comma, the last one included,
        // unless a case reads the remainder directly.
        try {
            switch (readInt) {
                case 0:
                    // Reply 0 is the server's error. All open menus are dropped and the message
                    // text is kept for display. The catch at the end takes the same path for local
                    // parse errors.
                    if (allianceMenu != null) {
                        allianceMenu = null;
                    }

                    if (confirmDialog != null) {
                        confirmDialog = null;
                    }

                    if (chatMenu != null) {
                        chatMenu = null;
                    }

                    if (blacksmithMenu != null) {
                        blacksmithMenu = null;
                    }
                    if (allianceAdminMenu != null) {
                        allianceAdminMenu = null;
                    }
                    if (allianceMenu2 != null) {
                        allianceMenu2 = null;
                    }
                    if (inviteMenu != null) {
                        inviteMenu = null;
                    }
                    if (allianceMenu3 != null) {
                        allianceMenu3 = null;
                    }
                    if (allianceActionMenu != null) {
                        allianceActionMenu = null;
                    }
                    if (inviteDone != null) {
                        inviteDone = null;
                    }
                    if (letterPanel != null) {
                        letterPanel = null;
                    }
                    if (itemMenuB != null) {
                        itemMenuB = null;
                    }
                    if (attackMenu != null) {
                        attackMenu = null;
                    }
                    if (allianceMenu3 != null) {
                        allianceMenu3 = null;
                    }
                    if (allianceActionMenu != null) {
                        allianceActionMenu = null;
                    }

                    // Field images are released before the general resources, in the same order as
                    // reply 64.
                    releaseFieldImages();
                    errorMessage = message;
                    busy2 = true;
                    releaseResources();
                    break;

                case 1:
                    // The name ends at the first comma. Everything after it, commas included,
                    // becomes label2.
                    String loginMsg = message;
                    int commaIndex = message.indexOf(",");
                    String loginName = loginMsg.substring(0, commaIndex);
                    loginMsg = loginMsg.substring(commaIndex + 1);
                    currentName2 = loginName;
                    spellEffect.label2 = loginMsg;
                    gameState = bufferedState;
                    saveGame();
                    break;

                case 2:
                    // Nine player fields come first, the same nine and in the same order as reply
                    // 3. Seven fields for the currently selected city follow, all
                    // comma-terminated.
                    String playerStats = message;
                    commaIndex = playerStats.indexOf(",");
                    String statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    letterCount = hashString(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    spellEffect.pendingSlotB = hashString(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    coinBalance = hashString(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    difficultyLevel = hashString(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    countTemp = hashString(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    allianceName = statStr;
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    allianceTag = statStr;
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    allianceRole = (byte) hashString(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    guildName = statStr;
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    String cityOwnerTitle = statStr;
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    String cityOwnerId = statStr;
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    int cityOwnerClass = hashString(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    int cityScore = hashString(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    String cityMessage = statStr;
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    int cityLevel = hashString(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);

                    int cityKind = hashString(statStr);
                    cityDescs[currentCity] = cityOwnerId;
                    // A class of 0 shows the title alone, and 1..3 append the class name.
                    // classNames has four entries, so any other class value throws.
                    cityOwners[currentCity] = (cityOwnerClass != 0) ? (cityOwnerTitle + " " + classNames[cityOwnerClass]) : cityOwnerTitle;
                    cityScores[currentCity] = cityScore;
                    cityMessages[currentCity] = cityMessage;
                    cityLevels[currentCity] = (short) cityLevel;
                    cellKinds[currentCity] = (byte) cityKind;
                    // Flag 2 marks a city whose owner id equals the player's name, and 1 marks any
                    // other owner, since compareTo returns 0 only on equal strings. currentName2
                    // must already be set by reply 1 or 29, or this line throws.
                    cityFlags[currentCity] = (byte) ((currentName2.compareTo(cityDescs[currentCity]) != 0) ? 1 : 2);
                    gameState = bufferedState;
                    // The yes/no prompt uses yesNoOptions, so selection index 0 means yes and 1
                    // means no.
                    confirmMenu = new ItemGrid("是否进入？", yesNoOptions, 40, 50, 2, 1, 80);
                    confirmMenu.focus();
                    panel = null;
                    break;

                case 3:
                    String baseInfo = message;
                    commaIndex = baseInfo.indexOf(",");
                    String baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    letterCount = hashString(baseStr);
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    spellEffect.pendingSlotB = hashString(baseStr);
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    coinBalance = hashString(baseStr);
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    difficultyLevel = hashString(baseStr);
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    countTemp = hashString(baseStr);
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    allianceName = baseStr;
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    allianceTag = baseStr;
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    allianceRole = (byte) hashString(baseStr);
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    guildName = baseStr;
                    // actionType selects the block of city slots to refill, with the end index
                    // excluded. 0 fills 2..25 (24 cities), 1 fills 29..45 (17 cities), 2 fills
                    // 46..59 (14 cities). Any other value leaves both bounds at 0, so no city is
                    // touched. The city arrays must be at least 60 long for actionType 2.
                    int baseStart = 0;
                    int baseEnd = 0;
                    if (actionType == 0) {
                        baseStart = 2;
                        baseEnd = 26;
                    } else if (actionType == 1) {
                        baseStart = 29;
                        baseEnd = 46;
                    } else if (actionType == 2) {
                        baseStart = 46;
                        baseEnd = 60;
                    }
                    // This inner catch swallows a short or malformed city list. Cities written
                    // before the failure stay written, and gameState below is still restored. In
                    // every other case a parse failure goes to the outer error path instead.
                    try {
                        int baseIndex = baseStart;
                        while (true) {
                            if (baseIndex >= baseEnd) {
                                break;
                            }
                            // Each city record is seven comma-terminated fields in this order:
                            // owner title, owner id, owner class, score, message, level, kind.
                            commaIndex = baseInfo.indexOf(",");
                            String baseToken = baseInfo.substring(0, commaIndex);
                            baseInfo = baseInfo.substring(commaIndex + 1);
                            String baseOwnerTitle = baseToken;
                            commaIndex = baseInfo.indexOf(",");
                            baseToken = baseInfo.substring(0, commaIndex);
                            baseInfo = baseInfo.substring(commaIndex + 1);
                            String baseOwnerId = baseToken;
                            commaIndex = baseInfo.indexOf(",");
                            baseToken = baseInfo.substring(0, commaIndex);
                            baseInfo = baseInfo.substring(commaIndex + 1);
                            int baseOwnerClass = hashString(baseToken);
                            commaIndex = baseInfo.indexOf(",");
                            baseToken = baseInfo.substring(0, commaIndex);
                            baseInfo = baseInfo.substring(commaIndex + 1);
                            int baseScore = hashString(baseToken);
                            commaIndex = baseInfo.indexOf(",");
                            baseToken = baseInfo.substring(0, commaIndex);
                            baseInfo = baseInfo.substring(commaIndex + 1);
                            String baseMessage = baseToken;
                            commaIndex = baseInfo.indexOf(",");
                            baseToken = baseInfo.substring(0, commaIndex);
                            baseInfo = baseInfo.substring(commaIndex + 1);
                            int baseLevel = hashString(baseToken);
                            commaIndex = baseInfo.indexOf(",");
                            baseToken = baseInfo.substring(0, commaIndex);
                            baseInfo = baseInfo.substring(commaIndex + 1);
                            int baseKind = hashString(baseToken);
                            cityDescs[baseIndex] = baseOwnerId;
                            cityOwners[baseIndex] = (baseOwnerClass != 0) ? (baseOwnerTitle + " " + classNames[baseOwnerClass]) : baseOwnerTitle;
                            cityScores[baseIndex] = baseScore;
                            cityMessages[baseIndex] = baseMessage;
                            cityLevels[baseIndex] = (short) baseLevel;
                            cellKinds[baseIndex] = (byte) baseKind;
                            cityFlags[baseIndex] = (byte) ((currentName2.compareTo(cityDescs[baseIndex]) != 0) ? 1 : 2);
                            ++baseIndex;
                        }
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("e=").append(e).toString());
                    }

                    System.out.println("111");
                    gameState = bufferedState;
                    break;

                case 4:
                    // On "1" the current city takes the player's own data and is flagged as owned
                    // (2). Any other reply marks it as held by someone else (1).
                    if (message.compareTo("1") == 0) {
                        System.out.println("vicvic");
                        Object cleared = null;
                        cityDescs[currentCity] = currentName2;
                        // classType indexes classNames, so it must be 0..3.
                        cityOwners[currentCity] = new StringBuffer().append(defaultName).append(" ").append(classNames[classType]).toString();
                        cityScores[currentCity] = pendingPrice;
                        cityMessages[currentCity] = nickname;

                        cityFlags[currentCity] = 2;
                        captureFlag = true;
                        gameState = bufferedState;
                        releaseResources();
                    } else {
                        System.out.println("viclose");
                        cityFlags[currentCity] = 1;
                        releaseResources();
                    }
                    break;

                case 5:
                    gameState = 70;
                    break;

                case 6:
                    releaseResources();
                    break;

                case 7:
                    gameState = 70;
                    break;

                case 8:
                    gameState = 70;
                    break;

                case 9:
                    itemPriceTable = new int[16];
                    iconCodes = new short[16];
                    itemLevelTable = new byte[16];
                    cardIds = new int[16];
                    itemSlotTable = new byte[16];
                    int idx0 = 0;
                    while (idx0 < 16) {
                        itemPriceTable[idx0] = -1;
                        iconCodes[idx0] = -1;
                        itemLevelTable[idx0] = -1;
                        cardIds[idx0] = -1;
                        itemSlotTable[idx0] = -1;
                        idx0++;
                    }
                    // "-1" means an empty list, and then all 16 slots keep the -1 values set
                    // above. Otherwise records of four fields are read until the remainder is
                    // empty. Records past the 16th are never read.
                    if (message.compareTo("-1") != 0) {
                        String pawnMsg = message;
                        idx0 = 0;
                        while (idx0 < 16) {
                            commaIndex = pawnMsg.indexOf(",");
                            String src = pawnMsg.substring(0, commaIndex);
                            pawnMsg = pawnMsg.substring(commaIndex + 1);
                            int slotId = hashString(src);
                            commaIndex = pawnMsg.indexOf(",");
                            src = pawnMsg.substring(0, commaIndex);
                            pawnMsg = pawnMsg.substring(commaIndex + 1);
                            int itemId = hashString(src);
                            commaIndex = pawnMsg.indexOf(",");
                            src = pawnMsg.substring(0, commaIndex);
                            pawnMsg = pawnMsg.substring(commaIndex + 1);
                            int itemLevel = hashString(src);
                            commaIndex = pawnMsg.indexOf(",");
                            src = pawnMsg.substring(0, commaIndex);
                            pawnMsg = pawnMsg.substring(commaIndex + 1);
                            int price = hashString(src);
                            // Field order is fixed: the first field goes to itemPriceTable, the
                            // second to iconCodes, the third to itemLevelTable, and the fourth to
                            // cardIds. Reply 10 subtracts the cardIds entry from gold.
                            itemPriceTable[idx0] = slotId;
                            iconCodes[idx0] = (short) itemId;
                            itemLevelTable[idx0] = (byte) itemLevel;
                            cardIds[idx0] = price;
                            // A slot whose id is -1 keeps -1 in itemSlotTable. Reply 10 copies
                            // that value into itemLevels.
                            if (iconCodes[idx0] != -1) {
                                itemSlotTable[idx0] = (byte) readMapValue(iconCodes[idx0], 1, 0);
                            }
                            // The loop stops once the trailing comma of the last record has been
                            // consumed. A list without that final comma throws instead.
                            if (pawnMsg.length() == 0) {
                                break;
                            }
                            ++idx0;
                        }
                    }
                    gameState = bufferedState;
                    armorMenu = null;
                    itemMenu = createMainMenu();
                    itemMenu.focus();
                    gameState = 52;
                    break;

                case 10:
                    if (message.compareTo("1") == 0) {
                        // The selected index is read from itemMenu before itemMenu is cleared
                        // below, so this block must stay ahead of the null assignment. freeSlot
                        // must point at an empty inventory slot, chosen before the request went
                        // out.
                        itemIds2[freeSlot] = iconCodes[itemMenu.selectedIndex()];
                        itemCounts[freeSlot] = itemLevelTable[itemMenu.selectedIndex()];
                        itemLevels[freeSlot] = itemSlotTable[itemMenu.selectedIndex()];
                        gold -= cardIds[itemMenu.selectedIndex()];
                        itemMenu = null;
                        gameState = 70;
                        saveGame();
                    } else if (message.compareTo("2") == 0) {
                        itemMenu = null;
                        gameState = 70;
                        saveGame();
                        showMessage("声望不足", 3000, false);
                    } else if (message.compareTo("3") == 0) {
                        itemMenu = null;
                        gameState = 70;
                        saveGame();
                        showMessage("物品已卖出", 3000, false);
                    } else {
                        // Any other reply returns with itemMenu and gameState unchanged, so the
                        // list stays open. busy was already cleared at the top.
                        return;
                    }
                    break;

                case 11:
                    if (message.compareTo("1") == 0) {
                        // The selected row of chatMenu3 is used as the inventory slot index, so
                        // the menu rows must line up one-to-one with inventory slots. This must
                        // run before chatMenu3 is set to null.
                        itemIds2[chatMenu3.selectedIndex()] = -1;
                        itemCounts[chatMenu3.selectedIndex()] = 0;
                        itemLevels[chatMenu3.selectedIndex()] = -1;
                        gameState = bufferedState;
                        donationPanel = null;
                        chatMenu3 = null;
                        saveGame();
                        gameState = 70;
                    } else {
                        donationPanel = null;
                        chatMenu3 = null;
                        saveGame();
                        gameState = 70;
                    }
                    break;

                case 12:
                    gameState = bufferedState;
                    // The payload is converted and added to gold as it is. The notice shows the
                    // raw text, not the converted value.
                    gold += hashString(message);
                    saveGame();
                    showMessage(new StringBuffer().append("取回").append(message).append("钱").toString(), 2000, false);
                    break;

                case 13:
                    shopIds = new int[16];
                    frameDataB = new short[16];
                    itemLevelNamesB = new byte[16];
                    buyCosts = new int[16];
                    shopCounts = new byte[16];
                    int idx1 = 0;
                    while (idx1 < 16) {
                        shopIds[idx1] = -1;
                        frameDataB[idx1] = -1;
                        itemLevelNamesB[idx1] = -1;
                        buyCosts[idx1] = -1;
                        shopCounts[idx1] = -1;
                        idx1++;
                    }
                    if (message.compareTo("-1") != 0) {
                        String heroMsg = message;
                        idx1 = 0;
                        while (idx1 < 16) {
                            commaIndex = heroMsg.indexOf(",");
                            String src = heroMsg.substring(0, commaIndex);
                            heroMsg = heroMsg.substring(commaIndex + 1);
                            int token = hashString(src);
                            commaIndex = heroMsg.indexOf(",");
                            src = heroMsg.substring(0, commaIndex);
                            heroMsg = heroMsg.substring(commaIndex + 1);
                            int tier = hashString(src);
                            commaIndex = heroMsg.indexOf(",");
                            src = heroMsg.substring(0, commaIndex);
                            heroMsg = heroMsg.substring(commaIndex + 1);
                            int cost = hashString(src);
                            commaIndex = heroMsg.indexOf(",");
                            src = heroMsg.substring(0, commaIndex);
                            heroMsg = heroMsg.substring(commaIndex + 1);
                            int qty = hashString(src);
                            commaIndex = heroMsg.indexOf(",");
                            src = heroMsg.substring(0, commaIndex);
                            heroMsg = heroMsg.substring(commaIndex + 1);
                            int lvl = hashString(src);
                            // The arrays take the fields in this order: the first goes to shopIds,
                            // the second to frameDataB, the third to itemLevelNamesB, the fourth
                            // to shopCounts, and the fifth to buyCosts. Reply 14 subtracts the
                            // buyCosts entry from gold.
                            shopIds[idx1] = token;
                            frameDataB[idx1] = (short) tier;
                            itemLevelNamesB[idx1] = (byte) cost;
                            shopCounts[idx1] = (byte) qty;
                            buyCosts[idx1] = lvl;
                            if (heroMsg.length() == 0) {
                                break;
                            }
                            ++idx1;
                        }
                    }
                    gameState = bufferedState;
                    itemMenuB = createHeroSprite();
                    itemMenuB.focus();
                    gameState = 27;
                    break;

                case 14:
                    if (message.compareTo("1") == 0) {
                        // The same order rule as reply 10: itemMenuB is read for the selection
                        // before it is cleared.
                        itemIds2[freeSlot] = frameDataB[itemMenuB.selectedIndex()];
                        itemCounts[freeSlot] = itemLevelNamesB[itemMenuB.selectedIndex()];
                        itemLevels[freeSlot] = shopCounts[itemMenuB.selectedIndex()];
                        gold -= buyCosts[itemMenuB.selectedIndex()];
                        itemMenuB = null;
                        gameState = 70;
                        saveGame();
                    } else {
                        return;
                    }
                    break;

                case 15:
                    gameState = bufferedState;
                    int need = hashString(message);
                    // Every outcome of this reply restores the buffered state first. Success
                    // continues into loadStage, and failure goes to state 70 with a notice.
                    if (comboType == 2) {
                        // For comboType 2 the affordability check uses 90% of the price, but the
                        // full price is still deducted. Example: need 1000 gives a threshold of
                        // 1000 * 90 / 100 = 900, so 950 gold passes and ends at -50. The product
                        // need * 90 is computed in int before the division.
                        if (gold >= need * 90 / 100) {
                            gold -= need;
                            loadStage();
                        } else {
                            gameState = 70;
                            showNotice("金钱不足", 2000, false);
                        }
                    } else if (gold >= need) {
                        gold -= need;
                        loadStage();
                    } else {
                        gameState = 70;
                        showNotice("金钱不足", 2000, false);
                    }
                    break;

                case 16:
                    if (message.compareTo("1") == 0) {
                        buying = false;
                        buyMenu2 = null;
                        gameState = 70;
                        // jiaoyiIndex is the slot offered in the trade. Only a "1" reply empties
                        // it. Either way the trade menu closes.
                        itemIds2[jiaoyiIndex] = -1;
                        itemCounts[jiaoyiIndex] = 0;
                        itemLevels[jiaoyiIndex] = -1;
                        saveGame();
                    } else {
                        buying = false;
                        buyMenu2 = null;
                        gameState = 70;
                    }
                    break;

                case 17:
                    gameState = 11;
                    // Wrapped to the screen width less 10. The index starts at the first line, and
                    // the delay starts at 30.
                    marqueeLines = wrapText(message, MainCanvas.screenWidth - 10);
                    marqueeDelay = 30;
                    marqueeIndex = 0;
                    break;

                case 18: // 排行榜
                    String rankMsg = message;
                    // Ten blank rows are prepared, so a short ranking still builds a ten-row grid,
                    // and an empty payload leaves every row blank.
                    String[] rankList = new String[]{"", "", "", "", "", "", "", "", "", ""};
                    String rankName;
                    int rankIdx = 0;
                    while (rankIdx < 10) {
                        if (rankMsg.length() == 0) {
                            break;
                        }
                        commaIndex = rankMsg.indexOf(",");
                        String src = rankMsg.substring(0, commaIndex);
                        rankMsg = rankMsg.substring(commaIndex + 1);
                        rankName = src;
                        commaIndex = rankMsg.indexOf(",");
                        src = rankMsg.substring(0, commaIndex);
                        rankMsg = rankMsg.substring(commaIndex + 1);
                        // classId indexes classNames for rank types 0, 2, 3 and 4. Type 1 reads
                        // the field but never uses it, so a type 1 row with a class id outside
                        // 0..3 does not throw.
                        int classId = hashString(src);
                        commaIndex = rankMsg.indexOf(",");
                        src = rankMsg.substring(0, commaIndex);
                        rankMsg = rankMsg.substring(commaIndex + 1);
                        int value = hashString(src);
                        switch (rankType) {
                            case 0:
                                rankList[rankIdx] = new StringBuffer().append("").append(rankIdx + 1).append(" ").append(rankName).append(" ").append(classNames[classId]).append("  ").append(value).append("城").toString();
                                break;
                            case 1:
                                rankList[rankIdx] = new StringBuffer().append("").append(rankIdx + 1).append(" ").append(rankName).append(" ").append(value).append("城").toString();
                                break;
                            case 2:
                                rankList[rankIdx] = new StringBuffer().append("").append(rankIdx + 1).append(" ").append(rankName).append(" ").append(classNames[classId]).append("  ").append(value).toString();
                                break;
                            case 3:
                                rankList[rankIdx] = new StringBuffer().append("").append(rankIdx + 1).append(" ").append(rankName).append(" ").append(classNames[classId]).append("  ").append(value).toString();
                                break;
                            case 4:
                                rankList[rankIdx] = new StringBuffer().append("").append(rankIdx + 1).append(" ").append(rankName).append(" ").append(classNames[classId]).append("  ").append(value).toString();
                                break;
                        }
                        if (rankMsg.length() == 0) {
                            break;
                        }
                        ++rankIdx;
                    }
                    // An unknown rankType returns before any menu is built, and gameState is left
                    // as it was.
                    switch (rankType) {
                        case 0:
                            cityMenu2 = new ItemGrid("全服城主榜", rankList, 20, 10, 7, 1, 150);
                            break;
                        case 1:
                            cityMenu2 = new ItemGrid("全服战盟榜", rankList, 20, 10, 7, 1, 150);
                            break;
                        case 2:
                            cityMenu2 = new ItemGrid("英雄声望榜", rankList, 20, 10, 7, 1, 150);
                            break;
                        case 3:
                            cityMenu2 = new ItemGrid("英雄等级榜", rankList, 20, 10, 7, 1, 150);
                            break;
                        case 4:
                            cityMenu2 = new ItemGrid("英雄财富榜", rankList, 20, 10, 7, 1, 150);
                            break;
                        default:
                            return;
                    }

                    cityMenu2.centerVertically();
                    cityMenu2.centerHorizontally();
                    cityMenu2.focus();
                    gameState = 25;
                    break;

                case 19: // 信件列表
                    String mailMsg = message;
                    commaIndex = mailMsg.indexOf(",");
                    String src = mailMsg.substring(0, commaIndex);
                    mailMsg = mailMsg.substring(commaIndex + 1);
                    int mailCount = hashString(src);
                    // A count of 0 shows the no-mail notice, and the list is not read. The arrays
                    // are sized from the count, so a negative count throws and ends in the outer
                    // error path.
                    if (mailCount != 0) {
                        fightIds = new int[mailCount];
                        mailTypes = new byte[mailCount];
                        mailSenders = new String[mailCount];
                        int mailIndex = 0;
                        while (mailIndex < mailCount) {
                            fightIds[mailIndex] = 0;
                            mailTypes[mailIndex] = 0;
                            mailSenders[mailIndex] = "";
                            ++mailIndex;
                        }
                        // Each mail record is three fields: fight id, sender, type. If the payload
                        // runs out early, the remaining rows keep 0, 0 and "" from the loop above.
                        mailIndex = 0;
                        while (mailIndex < mailCount) {
                            commaIndex = mailMsg.indexOf(",");
                            src = mailMsg.substring(0, commaIndex);
                            mailMsg = mailMsg.substring(commaIndex + 1);
                            int fightId = hashString(src);
                            commaIndex = mailMsg.indexOf(",");
                            src = mailMsg.substring(0, commaIndex);
                            mailMsg = mailMsg.substring(commaIndex + 1);
                            String senderName = src;
                            commaIndex = mailMsg.indexOf(",");
                            src = mailMsg.substring(0, commaIndex);
                            mailMsg = mailMsg.substring(commaIndex + 1);
                            int mailType = hashString(src);
                            fightIds[mailIndex] = fightId;
                            mailTypes[mailIndex] = (byte) mailType;
                            mailSenders[mailIndex] = senderName;
                            if (mailMsg.length() == 0) {
                                break;
                            }
                            ++mailIndex;
                        }
                        // At most 7 rows are shown at once. Shorter lists get exactly as many rows
                        // as there are senders.
                        if (mailSenders.length > 7) {
                            mailMenu = new ItemGrid(null, mailSenders, 20, 30, 7, 1, 130);
                        } else {
                            mailMenu = new ItemGrid(null, mailSenders, 20, 30, mailSenders.length, 1, 130);
                        }
                        mailMenu.centerVertically();
                        mailMenu.centerHorizontally();
                        mailMenu.focus();
                        gameState = 29;
                    } else {
                        gameState = 70;
                        showMessage("没有信件", 4000, false);
                    }
                    break;

                case 20:
                    String letterMsg = message;
                    commaIndex = letterMsg.indexOf(",");
                    String src1 = letterMsg.substring(0, commaIndex);
                    letterMsg = letterMsg.substring(commaIndex + 1);
                    String type = src1;
                    // The first field is the mail type. The rest of the payload is wrapped to a
                    // width of 120 for display.
                    messageType2 = hashString(type);
                    mailLines = null;
                    mailLines = wrapText(letterMsg, 120);

                    // Only types 1, 2 and 6 get a yes/no prompt, placed under the text. Example:
                    // three wrapped lines put it at y = 60 + 25 * 3 = 135.
                    if (messageType2 == 1 || messageType2 == 2 || messageType2 == 6) {
                        messageMenu = new ItemGrid(null, yesNoOptions, 20, 60 + 25 * mailLines.length, yesNoOptions.length, 1, 40);
                        messageMenu.centerHorizontally();
                        messageMenu.focus();
                    }
                    messageIndex = 0;
                    itemActionMenu = null;
                    mailMenu = null;
                    gameState = 29;
                    break;

                case 21:
                    itemActionMenu = null;
                    mailMenu = null;
                    gameState = 70;
                    break;

                case 22:
                    if (message.compareTo("1") == 0) {
                        gameState = 70;
                        showMessage("发信成功", 4000, false);
                    } else {
                        gameState = 70;
                        showMessage("发信失败", 4000, false);
                    }
                    break;

                case 23:
                    if (message.compareTo("1") == 0) {
                        attackMenu = null;
                        gameState = 70;
                        // On "1" the slot held in armBoxIndex is emptied. Any other reply only
                        // closes attackMenu.
                        itemIds2[armBoxIndex] = -1;
                        itemCounts[armBoxIndex] = 0;
                        itemLevels[armBoxIndex] = -1;
                    } else {
                        attackMenu = null;
                        gameState = 70;
                    }
                    break;

                case 24:
                    gameState = 70;
                    break;

                case 25:
                    gameState = 70;
                    break;

                case 26:
                    String allianceMsg = message;
                    commaIndex = allianceMsg.indexOf(",");
                    String allianceString = allianceMsg.substring(0, commaIndex);
                    allianceMsg = allianceMsg.substring(commaIndex + 1);
                    String taskText = allianceString;
                    commaIndex = allianceMsg.indexOf(",");
                    allianceString = allianceMsg.substring(0, commaIndex);
                    allianceMsg = allianceMsg.substring(commaIndex + 1);
                    int taskItemId = hashString(allianceString);
                    // The last field has no trailing comma, so the whole remainder is converted.
                    // missNei and coins are kept for reply 27, which removes that many matching
                    // items.
                    int taskItemCount = hashString(allianceMsg);
                    missNei = taskItemId;
                    coins = taskItemCount;
                    gameState = 70;
                    showMessage(taskText, 4000, false);
                    break;

                case 27:
                    if (message.compareTo("1") == 0) {
                        // removed counts every matching slot, but a slot is cleared only while
                        // removed is still below coins. Example: coins 2 with three matching slots
                        // clears the first two and keeps the third.
                        int removed = 0;
                        int slot = 0;
                        while (slot < itemIds2.length) {
                            if (itemIds2[slot] == missNei) {
                                if (removed < coins) {
                                    itemIds2[slot] = -1;
                                    itemCounts[slot] = 0;
                                    itemLevels[slot] = -1;
                                }
                                ++removed;
                            }
                            ++slot;
                        }
                        gameState = 70;
                        showMessage("任务完成", 4000, false);
                    } else {
                        gameState = 70;
                    }
                    break;

                case 28:
                    if (message.compareTo("1") == 0) {
                        // The order matters: the flag is cleared and the game saved before the
                        // assets are reloaded.
                        doubleExpOn = false;
                        gameState = 18;
                        saveGame();
                        reloadAssets();
                    } else {
                        return;
                    }
                    break;

                case 29:
                    // This is a full player snapshot. It holds named fields through guildName,
                    // then 36 inventory slots of three fields each, then 4 stake slots of three
                    // fields each. Every field, the last one included, must end with a comma.
                    String playerMsg = message;
                    commaIndex = playerMsg.indexOf(",");
                    String str2 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    currentName2 = str2;
                    commaIndex = playerMsg.indexOf(",");
                    String src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.label2 = src4;
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.strength = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.agility = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    gold = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    energy2 = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.intellect = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.spirit = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.luck = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.vitality = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.charm = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.wisdom = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.endurance = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.courage = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.pendingSlotB = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.pendingX = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.pendingY = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.pendingZ = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.pendingSlotA = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spellEffect.counter = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    // Only the first two city flags come from this reply. The rest keep whatever
                    // earlier replies wrote.
                    cityFlags[0] = (byte) hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    cityFlags[1] = (byte) hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    allianceName = src4;
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    allianceTag = src4;
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    allianceRole = (byte) hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    coins = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    missNei = hashString(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    guildName = src4;
                    int slotIdx = 0;
                    // Ids are narrowed to short and counts and levels to byte. Values outside
                    // those ranges wrap around.
                    while (slotIdx < 36) {
                        commaIndex = playerMsg.indexOf(",");
                        src4 = playerMsg.substring(0, commaIndex);
                        playerMsg = playerMsg.substring(commaIndex + 1);
                        itemIds2[slotIdx] = (short) hashString(src4);
                        commaIndex = playerMsg.indexOf(",");
                        src4 = playerMsg.substring(0, commaIndex);
                        playerMsg = playerMsg.substring(commaIndex + 1);
                        itemCounts[slotIdx] = (byte) hashString(src4);
                        commaIndex = playerMsg.indexOf(",");
                        src4 = playerMsg.substring(0, commaIndex);
                        playerMsg = playerMsg.substring(commaIndex + 1);
                        itemLevels[slotIdx] = (byte) hashString(src4);
                        ++slotIdx;
                    }
                    slotIdx = 0;
                    while (slotIdx < 4) {
                        commaIndex = playerMsg.indexOf(",");
                        src4 = playerMsg.substring(0, commaIndex);
                        playerMsg = playerMsg.substring(commaIndex + 1);
                        avatarIds[slotIdx] = (short) hashString(src4);
                        commaIndex = playerMsg.indexOf(",");
                        src4 = playerMsg.substring(0, commaIndex);
                        playerMsg = playerMsg.substring(commaIndex + 1);
                        bankLevels[slotIdx] = (byte) hashString(src4);
                        commaIndex = playerMsg.indexOf(",");
                        src4 = playerMsg.substring(0, commaIndex);
                        playerMsg = playerMsg.substring(commaIndex + 1);
                        bankCounts[slotIdx] = (byte) hashString(src4);
                        ++slotIdx;
                    }
                    gameState = 70;
                    break;

                case 30:
                    String createMsg = message;
                    commaIndex = createMsg.indexOf(",");
                    String createToken = createMsg.substring(0, commaIndex);
                    createMsg = createMsg.substring(commaIndex + 1);
                    allianceName = createToken;
                    // Everything after the first comma becomes the tag, so the tag may itself
                    // contain commas. Role 3 is set locally and is not read from the reply.
                    allianceTag = createMsg;
                    allianceRole = 3;
                    gameState = 70;
                    break;

                case 31:
                    String t30 = message;
                    commaIndex = t30.indexOf(",");
                    String src6 = t30.substring(0, commaIndex);
                    t30 = t30.substring(commaIndex + 1);
                    // The count comes first, followed by name/id pairs. The arrays are sized from
                    // the count, so a pair missing its trailing comma throws.
                    int allianceCount = hashString(src6);
                    memberNames = new String[allianceCount];
                    memberIds = new String[allianceCount];
                    int alIdx = 0;
                    while (alIdx < allianceCount) {
                        commaIndex = t30.indexOf(",");
                        src6 = t30.substring(0, commaIndex);
                        t30 = t30.substring(commaIndex + 1);
                        memberNames[alIdx] = src6;
                        commaIndex = t30.indexOf(",");
                        src6 = t30.substring(0, commaIndex);
                        t30 = t30.substring(commaIndex + 1);
                        memberIds[alIdx] = src6;
                        ++alIdx;
                    }
                    // Shows at most 7 rows, otherwise one row per entry. The same rule applies to
                    // the other list menus below.
                    if (memberNames.length > 7) {
                        allianceMenu2 = new ItemGrid("盟列表", memberNames, 20, 10, 7, 1, 100);
                    } else {
                        allianceMenu2 = new ItemGrid("盟列表", memberNames, 20, 10, memberNames.length, 1, 100);
                    }
                    allianceMenu2.centerVertically();
                    allianceMenu2.centerHorizontally();
                    allianceMenu2.focus();
                    gameState = 32;
                    break;

                case 32:
                    if (message.compareTo("1") == 0) {
                        gameState = 70;
                        // On "1" all alliance fields are cleared to the same empty values a player
                        // without an alliance has.
                        allianceName = "";
                        allianceTag = "";
                        allianceRole = 0;
                    } else {
                        gameState = 70;
                    }
                    break;

                case 33:
                    String infoMsg = message;
                    commaIndex = infoMsg.indexOf(",");
                    String infoToken = infoMsg.substring(0, commaIndex);
                    infoMsg = infoMsg.substring(commaIndex + 1);
                    allianceTitle = infoToken;
                    commaIndex = infoMsg.indexOf(",");
                    infoToken = infoMsg.substring(0, commaIndex);
                    infoMsg = infoMsg.substring(commaIndex + 1);
                    allianceMembers = infoToken;
                    commaIndex = infoMsg.indexOf(",");
                    infoToken = infoMsg.substring(0, commaIndex);
                    infoMsg = infoMsg.substring(commaIndex + 1);
                    allianceLeader = infoToken;
                    commaIndex = infoMsg.indexOf(",");
                    infoToken = infoMsg.substring(0, commaIndex);
                    infoMsg = infoMsg.substring(commaIndex + 1);
                    allianceNumber = infoToken;
                    // The fifth part is the remainder after four fields and may contain commas. It
                    // is wrapped to a width of 120.
                    allianceLines = wrapText(infoMsg, 120);
                    inviteMenu = null;
                    allianceMenu2 = null;
                    gameState = 32;
                    allianceVisible = true;
                    break;

                case 34:
                    // On "1" both alliance menus close and the screen returns to state 70.
                    // Otherwise only the invite menu closes, and state 32 stays.
                    if (message.compareTo("1") == 0) {
                        inviteMenu = null;
                        allianceMenu2 = null;
                        gameState = 70;
                    } else {
                        inviteMenu = null;
                        gameState = 32;
                    }
                    break;

                case 35:
                    gameState = 32;
                    showMessage(message, 6000, false);
                    break;

                case 36:
                    String memberMsg = message;
                    commaIndex = memberMsg.indexOf(",");
                    String memberToken = memberMsg.substring(0, commaIndex);
                    memberMsg = memberMsg.substring(commaIndex + 1);
                    int alCount = hashString(memberToken);
                    memberLabels = new String[alCount];
                    listLabels = new String[alCount];
                    int alIdx2 = 0;
                    while (alIdx2 < alCount) {
                        commaIndex = memberMsg.indexOf(",");
                        memberToken = memberMsg.substring(0, commaIndex);
                        memberMsg = memberMsg.substring(commaIndex + 1);
                        String memberName = memberToken;
                        commaIndex = memberMsg.indexOf(",");
                        memberToken = memberMsg.substring(0, commaIndex);
                        memberMsg = memberMsg.substring(commaIndex + 1);
                        int memberClass = hashString(memberToken);
                        // Each member record is name, class and one more field. The class indexes
                        // classNames, and the third field is kept in listLabels in the same row.
                        memberLabels[alIdx2] = new StringBuffer().append(memberName).append(" ").append(classNames[memberClass]).toString();
                        commaIndex = memberMsg.indexOf(",");
                        memberToken = memberMsg.substring(0, commaIndex);
                        memberMsg = memberMsg.substring(commaIndex + 1);
                        listLabels[alIdx2] = memberToken;
                        ++alIdx2;
                    }
                    if (memberLabels.length > 7) {
                        allianceMenu3 = new ItemGrid("盟员", memberLabels, 20, 10, 7, 1, 100);
                    } else {
                        allianceMenu3 = new ItemGrid("盟员", memberLabels, 20, 10, memberLabels.length, 1, 100);
                    }
                    allianceMenu3.centerVertically();
                    allianceMenu3.centerHorizontally();
                    allianceMenu3.focus();
                    gameState = 32;
                    break;

                case 37:
                    allianceMenu3 = null;
                    allianceActionMenu = null;
                    gameState = 70;
                    break;

                case 38:
                    allianceMenu3 = null;
                    allianceActionMenu = null;
                    gameState = 70;
                    break;

                case 39:
                    allianceMenu3 = null;
                    allianceActionMenu = null;
                    gameState = 70;
                    break;

                case 40:
                    String donateMsg = message;
                    commaIndex = donateMsg.indexOf(",");
                    String donateToken = donateMsg.substring(0, commaIndex);
                    donateMsg = donateMsg.substring(commaIndex + 1);
                    // Funds come first, then the donor count, then three fields per donor laid out
                    // as in reply 36.
                    allianceFunds = hashString(donateToken);
                    commaIndex = donateMsg.indexOf(",");
                    donateToken = donateMsg.substring(0, commaIndex);
                    donateMsg = donateMsg.substring(commaIndex + 1);
                    int donorCount = hashString(donateToken);

                    memberLabels = new String[donorCount];
                    listLabels = new String[donorCount];
                    int donorIdx = 0;
                    while (donorIdx < donorCount) {
                        commaIndex = donateMsg.indexOf(",");
                        donateToken = donateMsg.substring(0, commaIndex);
                        donateMsg = donateMsg.substring(commaIndex + 1);
                        String donorName = donateToken;
                        commaIndex = donateMsg.indexOf(",");
                        donateToken = donateMsg.substring(0, commaIndex);
                        donateMsg = donateMsg.substring(commaIndex + 1);
                        int donorClass = hashString(donateToken);
                        memberLabels[donorIdx] = new StringBuffer().append(donorName).append(" ").append(classNames[donorClass]).toString();
                        commaIndex = donateMsg.indexOf(",");
                        donateToken = donateMsg.substring(0, commaIndex);
                        donateMsg = donateMsg.substring(commaIndex + 1);
                        listLabels[donorIdx] = donateToken;
                        ++donorIdx;
                    }
                    if (memberLabels.length > 7) {
                        allianceMenu3 = new ItemGrid(null, memberLabels, 20, 10, 7, 1, 100);
                    } else {
                        allianceMenu3 = new ItemGrid(null, memberLabels, 20, 10, memberLabels.length, 1, 100);
                    }
                    allianceMenu3.centerVertically();
                    allianceMenu3.centerHorizontally();
                    allianceMenu3.focus();
                    gameState = 32;
                    break;

                case 41:
                    if (message.compareTo("1") == 0) {
                        allianceMenu3.focus();
                        gameState = 32;
                        // deltaContribution is subtracted only on "1". allianceMenu3 must still be
                        // open, because both branches call focus on it.
                        allianceFunds -= deltaContribution;
                    } else {
                        allianceMenu3.focus();
                        gameState = 32;
                    }
                    break;

                case 42:
                    gameState = 70;
                    break;

                case 43:
                    shopIds2 = new int[16];
                    frameDataA = new short[16];
                    itemLevelNames = new byte[16];
                    taskCounts = new byte[16];
                    int shopIdx = 0;
                    while (shopIdx < 16) {
                        shopIds2[shopIdx] = -1;
                        frameDataA[shopIdx] = -1;
                        itemLevelNames[shopIdx] = -1;
                        taskCounts[shopIdx] = -1;
                        shopIdx++;
                    }
                    if (message.compareTo("-1") != 0) {
                        String shopMsg = message;
                        shopIdx = 0;
                        while (shopIdx < 16) {
                            commaIndex = shopMsg.indexOf(",");
                            String shopToken = shopMsg.substring(0, commaIndex);
                            shopMsg = shopMsg.substring(commaIndex + 1);
                            int itemId = hashString(shopToken);
                            commaIndex = shopMsg.indexOf(",");
                            shopToken = shopMsg.substring(0, commaIndex);
                            shopMsg = shopMsg.substring(commaIndex + 1);
                            int itemType = hashString(shopToken);
                            commaIndex = shopMsg.indexOf(",");
                            shopToken = shopMsg.substring(0, commaIndex);
                            shopMsg = shopMsg.substring(commaIndex + 1);
                            int level = hashString(shopToken);
                            commaIndex = shopMsg.indexOf(",");
                            shopToken = shopMsg.substring(0, commaIndex);
                            shopMsg = shopMsg.substring(commaIndex + 1);
                            int qty = hashString(shopToken);
                            commaIndex = shopMsg.indexOf(",");
                            // The fifth field of each record is skipped. It is consumed only to
                            // keep the record boundaries aligned.
                            shopMsg.substring(0, commaIndex);
                            shopMsg = shopMsg.substring(commaIndex + 1);
                            shopIds2[shopIdx] = itemId;
                            frameDataA[shopIdx] = (short) itemType;
                            itemLevelNames[shopIdx] = (byte) level;
                            taskCounts[shopIdx] = (byte) qty;
                            if (shopMsg.length() == 0) {
                                break;
                            }
                            shopIdx++;
                        }
                    }
                    gameState = bufferedState;
                    inviteDone = createFoeSprite();
                    inviteDone.focus();
                    gameState = 32;
                    break;

                case 44:
                    if (message.compareTo("1") == 0) {
                        // On "1" the list stays open. Any other reply drops it and returns to
                        // state 70.
                        inviteDone.focus();
                        gameState = 32;
                    } else {
                        inviteDone = null;
                        gameState = 70;
                    }
                    break;

                case 45:
                    gameState = 70;
                    break;

                case 46:
                    gameState = 70;
                    break;

                case 47:
                    gameState = 70;
                    break;

                case 48:
                    int removedCount;
                    int slotIndex;
                    removedCount = 0;
                    System.out.println(new StringBuffer().append("shoustr=").append(message).toString());
                    if (message.compareTo("1") == 0) {
                        System.out.println("7");
                        slotIndex = 0;
                        while (slotIndex < itemIds2.length) {
                            // bestCountSlot 1..4 selects item id 201..204. Any other value removes
                            // nothing, even when the reply is "1".
                            if (bestCountSlot == 1) {
                                // Here removedCount increases only when a slot is cleared, so at
                                // most countTemp slots are emptied.
                                if (itemIds2[slotIndex] == 201 && removedCount < countTemp) {
                                    itemIds2[slotIndex] = -1;
                                    itemCounts[slotIndex] = 0;
                                    itemLevels[slotIndex] = -1;
                                    removedCount++;
                                }
                            } else if (bestCountSlot == 2) {
                                if (itemIds2[slotIndex] == 202 && removedCount < countTemp) {
                                    itemIds2[slotIndex] = -1;
                                    itemCounts[slotIndex] = 0;
                                    itemLevels[slotIndex] = -1;
                                    removedCount++;
                                }
                            } else if (bestCountSlot == 3) {
                                if (itemIds2[slotIndex] == 203 && removedCount < countTemp) {
                                    itemIds2[slotIndex] = -1;
                                    itemCounts[slotIndex] = 0;
                                    itemLevels[slotIndex] = -1;
                                    removedCount++;
                                }
                            } else if (bestCountSlot == 4) {
                                if (itemIds2[slotIndex] == 204 && removedCount < countTemp) {
                                    itemIds2[slotIndex] = -1;
                                    itemCounts[slotIndex] = 0;
                                    itemLevels[slotIndex] = -1;
                                    removedCount++;
                                }
                            }
                            slotIndex++;
                        }
                    }
                    gameState = 70;
                    break;
                case 49:
                    gameState = 70;
                    if (message.compareTo("1") == 0) {
                        showMessage("发布成功", 6000, false);
                    } else {
                        showMessage("发布失败", 6000, false);
                    }
                    break;

                case 50:
                    messageMenu = null;
                    mailLines = null;
                    gameState = 70;
                    break;

                case 51:
                    if (message.compareTo("1") == 0) {
                        // The fixed cost is taken only on "1". Any other reply changes nothing but
                        // gameState.
                        gold -= 100000;
                    }
                    gameState = 70;
                    break;
                case 52:
                    if (message.compareTo("1") == 0) {
                        gameState = 70;
                        // The chat room is created with the player's current name. currentName2
                        // must be set by then.
                        chatRoom = new ChatState(currentName2, 176, 220);
                        gameState = 21;
                    } else {
                        gameState = 70;
                    }
                    break;

                case 53:
                    // Toggles a static flag that is shared by every ChatState. chatRoom must
                    // exist, because its list is reset here.
                    ChatState.hideOffline = !ChatState.hideOffline;
                    chatRoom.listReady = false;
                    chatRoom.pageIndex = 0;
                    gameState = 21;
                    break;

                case 54:
                    String rosterOnly = message;
                    commaIndex = rosterOnly.indexOf(",");
                    String src8 = rosterOnly.substring(0, commaIndex);
                    rosterOnly = rosterOnly.substring(commaIndex + 1);
                    chatRoom.rank = hashString(src8);
                    commaIndex = rosterOnly.indexOf(",");
                    src8 = rosterOnly.substring(0, commaIndex);
                    rosterOnly = rosterOnly.substring(commaIndex + 1);
                    int entryCount = hashString(src8);
                    int entryIdx = 0;
                    while (entryIdx < entryCount) {
                        commaIndex = rosterOnly.indexOf(",");
                        src8 = rosterOnly.substring(0, commaIndex);
                        rosterOnly = rosterOnly.substring(commaIndex + 1);
                        int entryType = hashString(src8);
                        commaIndex = rosterOnly.indexOf(",");
                        src8 = rosterOnly.substring(0, commaIndex);
                        rosterOnly = rosterOnly.substring(commaIndex + 1);
                        String entryName = src8;
                        commaIndex = rosterOnly.indexOf(",");
                        src8 = rosterOnly.substring(0, commaIndex);
                        rosterOnly = rosterOnly.substring(commaIndex + 1);
                        String entryId = src8;
                        commaIndex = rosterOnly.indexOf(",");
                        src8 = rosterOnly.substring(0, commaIndex);
                        rosterOnly = rosterOnly.substring(commaIndex + 1);
                        String entryExtra = src8;
                        // The three fields are joined back into one "name,id,extra" string for the
                        // chat lists.
                        String entryStr = new StringBuffer().append(entryName).append(",").append(entryId).append(",").append(entryExtra).toString();
                        // An entry type other than 0, 1 or 2 is dropped, but its four fields have
                        // still been consumed, so the entries after it stay aligned.
                        if (entryType == 0) {
                            chatRoom.addOnline(entryStr);
                        } else if (entryType == 1) {
                            chatRoom.addAway(entryStr);
                        } else if (entryType == 2) {
                            chatRoom.addOffline(entryStr);
                        }
                        entryIdx++;
                    }
                    // The time is stamped after all entries have been added.
                    chatRoom.lastUpdate = System.currentTimeMillis();
                    gameState = 21;
                    break;
                case 55:
                    if (message.compareTo("1") == 0) {
                        gameState = 70;
                        chatRoom = null;
                    } else {
                        gameState = 21;
                    }
                    break;
                case 56:
                    String friendsMsg = message;
                    commaIndex = friendsMsg.indexOf(",");
                    String src7 = friendsMsg.substring(0, commaIndex);
                    friendsMsg = friendsMsg.substring(commaIndex + 1);
                    int friendCount = hashString(src7);
                    chatRoom.friendNames = null;
                    chatRoom.friendIds = null;
                    // Slot 0 is reserved for the everyone entry with id "0", so the arrays hold
                    // count + 1 rows and friends fill rows 1..count.
                    chatRoom.friendNames = new String[friendCount + 1];
                    chatRoom.friendIds = new String[friendCount + 1];
                    chatRoom.friendNames[0] = "所有人";
                    chatRoom.friendIds[0] = "0";
                    int friendIdx = 1;
                    while (friendIdx < friendCount + 1) {
                        commaIndex = friendsMsg.indexOf(",");
                        src = friendsMsg.substring(0, commaIndex);
                        friendsMsg = friendsMsg.substring(commaIndex + 1);
                        chatRoom.friendNames[friendIdx] = src;
                        commaIndex = friendsMsg.indexOf(",");
                        src = friendsMsg.substring(0, commaIndex);
                        friendsMsg = friendsMsg.substring(commaIndex + 1);
                        chatRoom.friendIds[friendIdx] = src;
                        ++friendIdx;
                    }
                    chatRoom.listReady = true;
                    gameState = 21;
                    break;
                case 57:
                    String enemyMsg = message;
                    enemyNames = null;
                    enemyTitles = null;
                    enemyClassIds = null;
                    enemyLevels = null;
                    enemyPowers = null;
                    enemyNames = new String[10];
                    enemyTitles = new String[10];
                    enemyClassIds = new int[10];
                    enemyLevels = new int[10];
                    enemyPowers = new int[10];
                    int enemyIndex = 0;
                    // Exactly ten rows. Rows the payload does not reach keep an empty name and -1
                    // numbers.
                    while (enemyIndex < 10) {
                        enemyNames[enemyIndex] = "";
                        enemyTitles[enemyIndex] = "";
                        enemyClassIds[enemyIndex] = -1;
                        enemyLevels[enemyIndex] = -1;
                        enemyPowers[enemyIndex] = -1;
                        enemyIndex++;
                    }
                    enemyIndex = 0;
                    while (enemyIndex < 10) {
                        commaIndex = enemyMsg.indexOf(",");
                        src = enemyMsg.substring(0, commaIndex);
                        enemyMsg = enemyMsg.substring(commaIndex + 1);
                        enemyNames[enemyIndex] = src;
                        commaIndex = enemyMsg.indexOf(",");
                        src = enemyMsg.substring(0, commaIndex);
                        enemyMsg = enemyMsg.substring(commaIndex + 1);
                        enemyClassIds[enemyIndex] = hashString(src);
                        commaIndex = enemyMsg.indexOf(",");
                        src = enemyMsg.substring(0, commaIndex);
                        enemyMsg = enemyMsg.substring(commaIndex + 1);
                        enemyLevels[enemyIndex] = hashString(src);
                        commaIndex = enemyMsg.indexOf(",");
                        src = enemyMsg.substring(0, commaIndex);
                        enemyMsg = enemyMsg.substring(commaIndex + 1);
                        enemyTitles[enemyIndex] = src;
                        commaIndex = enemyMsg.indexOf(",");
                        src = enemyMsg.substring(0, commaIndex);
                        enemyMsg = enemyMsg.substring(commaIndex + 1);
                        enemyPowers[enemyIndex] = hashString(src);
                        if (enemyMsg.length() == 0) {
                            break;
                        }
                        ++enemyIndex;
                    }
                    String[] enemyLabels = new String[10];
                    enemyIndex = 0;
                    while (enemyIndex < 10) {
                        // Rows with an empty name get an empty label, which also keeps a class id
                        // of -1 from indexing classNames.
                        if (!enemyNames[enemyIndex].equals("")) {
                            enemyLabels[enemyIndex] = new StringBuffer().append("").append(enemyLevels[enemyIndex]).append("级").append(classNames[enemyClassIds[enemyIndex]]).append(" ").append(enemyTitles[enemyIndex]).append(" ").append(enemyPowers[enemyIndex]).toString();
                        } else {
                            enemyLabels[enemyIndex] = "";
                        }
                        enemyIndex++;
                    }
                    battleRound = 1;
                    // A grid with 5 visible rows over ten entries that wraps around at the ends.
                    // battleRound starts again at 1 only for this reply.
                    commandMenu = new ItemGrid("对战人员", enemyLabels, 20, 20, 5, 1, 120);
                    commandMenu.focus();
                    commandMenu.padding = 1;
                    commandMenu.isVisible = false;
                    commandMenu.isCircular = true;
                    gameState = bufferedState;
                    battleFlag = 2;
                    lastSendTime = System.currentTimeMillis();
                    break;
                case 58:
                    String enemyMsg2 = message;
                    enemyNames = null;
                    enemyTitles = null;
                    enemyClassIds = null;
                    enemyLevels = null;
                    enemyPowers = null;
                    enemyNames = new String[10];
                    enemyTitles = new String[10];
                    enemyClassIds = new int[10];
                    enemyLevels = new int[10];
                    enemyPowers = new int[10];
                    int enemyIndex2 = 0;
                    while (enemyIndex2 < 10) {
                        enemyNames[enemyIndex2] = "";
                        enemyTitles[enemyIndex2] = "";
                        enemyClassIds[enemyIndex2] = -1;
                        enemyLevels[enemyIndex2] = -1;
                        enemyPowers[enemyIndex2] = -1;
                        enemyIndex2++;
                    }
                    enemyIndex2 = 0;
                    while (enemyIndex2 < 10) {
                        commaIndex = enemyMsg2.indexOf(",");
                        src = enemyMsg2.substring(0, commaIndex);
                        enemyMsg2 = enemyMsg2.substring(commaIndex + 1);
                        enemyNames[enemyIndex2] = src;
                        commaIndex = enemyMsg2.indexOf(",");
                        src = enemyMsg2.substring(0, commaIndex);
                        enemyMsg2 = enemyMsg2.substring(commaIndex + 1);
                        enemyClassIds[enemyIndex2] = hashString(src);
                        commaIndex = enemyMsg2.indexOf(",");
                        src = enemyMsg2.substring(0, commaIndex);
                        enemyMsg2 = enemyMsg2.substring(commaIndex + 1);
                        enemyLevels[enemyIndex2] = hashString(src);
                        commaIndex = enemyMsg2.indexOf(",");
                        src = enemyMsg2.substring(0, commaIndex);
                        enemyMsg2 = enemyMsg2.substring(commaIndex + 1);
                        enemyTitles[enemyIndex2] = src;
                        commaIndex = enemyMsg2.indexOf(",");
                        src = enemyMsg2.substring(0, commaIndex);
                        enemyMsg2 = enemyMsg2.substring(commaIndex + 1);
                        enemyPowers[enemyIndex2] = hashString(src);
                        if (enemyMsg2.length() == 0) {
                            break;
                        }
                        ++enemyIndex2;
                    }
                    String[] enemyLabels2 = new String[10];
                    enemyIndex2 = 0;
                    while (enemyIndex2 < 10) {
                        if (!enemyNames[enemyIndex2].equals("")) {
                            enemyLabels2[enemyIndex2] = new StringBuffer().append("").append(enemyLevels[enemyIndex2]).append("级").append(classNames[enemyClassIds[enemyIndex2]]).append(" ").append(enemyTitles[enemyIndex2]).append(" ").append(enemyPowers[enemyIndex2]).toString();
                        } else {
                            enemyLabels2[enemyIndex2] = "";
                        }
                        enemyIndex2++;
                    }
                    // Builds the same list as reply 57, but battleRound is left as it was.
                    commandMenu = new ItemGrid("对战人员", enemyLabels2, 20, 20, 5, 1, 120);
                    commandMenu.focus();
                    commandMenu.padding = 1;
                    commandMenu.isVisible = false;
                    commandMenu.isCircular = true;
                    gameState = bufferedState;
                    battleFlag = 2;
                    lastSendTime = System.currentTimeMillis();
                    break;
                case 59:
                    String combatMsg = message;
                    commaIndex = combatMsg.indexOf(",");
                    String src9 = combatMsg.substring(0, commaIndex);
                    combatMsg = combatMsg.substring(commaIndex + 1);
                    int combatType = hashString(src9);
                    System.out.println(new StringBuffer().append("lenxunnum=").append(combatType).toString());
                    // The first field selects the battle sub-message. Sub-types 1 and 2 return
                    // with nothing changed.
                    switch (combatType) {
                        case 0:
                            gameState = bufferedState;
                            battleFlag = 2;
                            autoBattle = true;
                            lastSendTime = System.currentTimeMillis();
                            break;
                        case 1:
                        case 2:
                            return;
                        case 3:
                            commaIndex = combatMsg.indexOf(",");
                            String challengeToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            int challengerClass = hashString(challengeToken);
                            commaIndex = combatMsg.indexOf(",");
                            challengeToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            int challengerLevel = hashString(challengeToken);
                            commaIndex = combatMsg.indexOf(",");
                            challengeToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            String challengerName = challengeToken;
                            commaIndex = combatMsg.indexOf(",");
                            challengeToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            int challengeMode = hashString(challengeToken);
                            battleFlag = 0;
                            gameState = bufferedState;
                            battleMode = challengeMode;
                            // Mode 2 prompts only when gold is at least 1000, which matches the
                            // 1000 deducted when mode 2 starts in sub-type 4. With less gold, no
                            // prompt is shown.
                            if (challengeMode == 2) {
                                if (gold >= 1000) {
                                    battleMenu = new ItemGrid(new StringBuffer().append("").append(challengerLevel).append("级").append(classNames[challengerClass]).append(challengerName).append("要求以切磋方式对战").toString(), yesNoOptions, 20, 30, 2, 1, 130);
                                    battleMenu.focus();
                                    return;
                                }
                            } else if (challengeMode == 3) {
                                // Mode 3 prompts only when at least one stake slot is occupied.
                                if (avatarIds[0] == -1 && avatarIds[1] == -1 && avatarIds[2] == -1 && avatarIds[3] == -1) {
                                    return;
                                }
                                battleMenu = new ItemGrid(new StringBuffer().append("").append(challengerLevel).append("级").append(classNames[challengerClass]).append(challengerName).append("要求以决斗方式对战").toString(), yesNoOptions, 20, 30, 2, 1, 130);
                                battleMenu.focus();
                                return;
                            } else if (challengeMode == 1) {
                                battleMenu = new ItemGrid(new StringBuffer().append("").append(challengerLevel).append("级").append(classNames[challengerClass]).append(challengerName).append("要求以练习方式对战").toString(), yesNoOptions, 20, 30, 2, 1, 130);
                                battleMenu.focus();
                                return;
                            }
                            // An unknown mode, or mode 2 without enough gold, returns without a
                            // prompt. battleMode has still been set above.
                            return;
                        case 4:
                            commaIndex = combatMsg.indexOf(",");
                            String duelToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            // This value is cast to byte and then stored in an int field, so it
                            // goes through a byte range on the way.
                            battleMode = (byte) hashString(duelToken);
                            commaIndex = combatMsg.indexOf(",");
                            duelToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            battleDefense = (byte) hashString(duelToken);
                            commaIndex = combatMsg.indexOf(",");
                            duelToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            battleEnemyHp = hashString(duelToken);
                            enemyHp = battleEnemyHp;
                            commaIndex = combatMsg.indexOf(",");
                            // The fourth field is read and discarded. combatMsg is not advanced
                            // here, and nothing after this reads it.
                            combatMsg.substring(0, commaIndex);
                            combatMsg.substring(commaIndex + 1);

                            // The player's starting hp in this battle is the sum of two
                            // spellEffect fields.
                            hpMaxB = spellEffect.spirit + spellEffect.pendingX;
                            hpCurrentB = hpMaxB;
                            battleFlag = 0;

                            // Mode 2 pays the 1000 gold here when the battle starts, not when the
                            // challenge is accepted.
                            if (battleMode == 2) {
                                gold -= 1000;
                                prepareBattle();

                                combatFrames = 40;
                                gameState = 24;
                                battlePhase = 0;
                                return;
                            }

                            // Mode 3 does not start the battle view directly. It takes a stake and
                            // hands over to selectScreen62.
                            if (battleMode == 3) {
                                int stakeCount = 0;
                                int scanIdx = 0;
                                while (scanIdx < avatarIds.length) {
                                    if (avatarIds[scanIdx] != -1) {
                                        stakeCount++;
                                    }
                                    ++scanIdx;
                                }
                                // With no occupied stake slot this branch does nothing and the
                                // return below leaves gameState unchanged. The challenge prompt in
                                // case 3 refuses mode 3 under the same condition.
                                if (stakeCount != 0) {
                                    int[] stakeSlots = new int[stakeCount];
                                    int fillIdx = 0;
                                    int slotPos = 0;
                                    while (fillIdx < avatarIds.length) {
                                        if (avatarIds[fillIdx] != -1) {
                                            stakeSlots[slotPos] = fillIdx;
                                            ++slotPos;
                                        }
                                        ++fillIdx;
                                    }
                                    // Picks one of the occupied stake slots at random. Example:
                                    // avatarIds {-1, 7, -1, 9} gives stakeSlots {1, 3}; a draw of
                                    // 5 gives 5 % 2 = 1, so slot 3 is taken. The modulo stays
                                    // inside the array only when nextRandomAbs returns a
                                    // non-negative value.
                                    int pickedSlot = stakeSlots[nextRandomAbs() % stakeSlots.length];
                                    System.out.println(new StringBuffer().append("aa[d]=").append(pickedSlot).toString());
                                    lootType = avatarIds[pickedSlot];
                                    lootLevel = bankLevels[pickedSlot];
                                    lootCount = bankCounts[pickedSlot];
                                    // The picked slot is emptied at once, with id -1, level 0 and
                                    // count -1, so the staked entry has left the list before
                                    // selectScreen62 runs. The copies in lootType, lootLevel and
                                    // lootCount are the only record of it afterwards.
                                    avatarIds[pickedSlot] = -1;
                                    bankLevels[pickedSlot] = 0;
                                    bankCounts[pickedSlot] = -1;
                                    selectScreen62();
                                }
                                return;
                            }
                            // Every mode other than 2 and 3 starts here without any cost.
                            prepareBattle();
                            combatFrames = 40;
                            battlePhase = 0;
                            gameState = 24;
                            return;
                        case 5:
                            commaIndex = combatMsg.indexOf(",");
                            // The first result field is skipped, and the next two are taken as
                            // attack results.
                            combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            commaIndex = combatMsg.indexOf(",");
                            String resultToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            attackResultB = hashString(resultToken);
                            commaIndex = combatMsg.indexOf(",");
                            resultToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            attackResultA = hashString(resultToken);
                            commaIndex = combatMsg.indexOf(",");
                            resultToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            int newHp = hashString(resultToken);
                            // Each delta is taken before its field is overwritten; swapping these
                            // two lines would always give zero. Example: hpCurrentB 120 and newHp
                            // 95 give bonusCountA 25, and hpCurrentB then becomes 95.
                            bonusCountA = hpCurrentB - newHp;
                            hpCurrentB = newHp;
                            commaIndex = combatMsg.indexOf(",");
                            resultToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            int newEnemyHp = hashString(resultToken);
                            // Same order rule for the enemy side. Example: enemyHp 300 and
                            // newEnemyHp 260 give bonusLabelA 40. enemyHp must already hold the
                            // last known value, which case 4 seeds from battleEnemyHp.
                            bonusLabelA = enemyHp - newEnemyHp;
                            enemyHp = newEnemyHp;
                            battleFlag = 0;
                            gameState = bufferedState;
                            battlePhase = 3;
                            animCounter = 50;
                            break;
                        case 6:
                            gameState = bufferedState;
                            animCounter = 50;
                            battlePhase = 3;
                            attackStyle = 1;
                            break;
                        case 7:
                            gameState = bufferedState;
                            animCounter = 50;
                            battlePhase = 3;
                            attackStyle = 2;
                            break;
                        case 8:
                            gameState = bufferedState;
                            battleFlag = 2;
                            autoBattle = true;
                            lastSendTime = System.currentTimeMillis();
                            break;
                        case 9:
                            gameState = bufferedState;
                            battleFlag = 2;
                            autoBattle = true;
                            lastSendTime = System.currentTimeMillis();
                            break;
                        default:
                            break;
                    }
                    break;
                case 60:
                    // Auto battle is switched off only by "1". Any other reply turns it on.
                    autoBattle = message.compareTo("1") != 0;
                    gameState = bufferedState;
                    battleFlag = 2;
                    lastSendTime = System.currentTimeMillis();
                    break;

                case 61:
                    gameState = bufferedState;
                    battleFlag = 2;
                    lastSendTime = System.currentTimeMillis();
                    battleMenu = null;
                    break;

                case 62:
                    // Saves before the battle is set up, so stake changes made in reply 59 are
                    // written first.
                    saveGame();
                    prepareBattle();
                    combatFrames = 40;
                    gameState = 24;
                    battlePhase = 0;
                    break;

                case 63:
                    gameState = bufferedState;
                    battleFlag = 2;
                    lastSendTime = System.currentTimeMillis();
                    break;

                case 64:
                    releaseFieldImages();
                    releaseResources();
                    break;

                case 65:
                    // Replies 65..70 all expect "1". Anything else returns with confirmDialog
                    // still open and gameState unchanged.
                    if (message.compareTo("1") == 0) {
                        doubleExpOn = true;
                        confirmDialog = null;
                        gameState = 70;
                        showMessage("双倍经验已打开,不退出游戏一直有效.", 3000, false);
                    } else {
                        return;
                    }
                    break;

                case 66:
                    if (message.compareTo("1") == 0) {
                        confirmDialog = null;
                        gameState = 70;
                        showMessage("3000元已放入您的仓库", 3000, false);
                    } else {
                        return;
                    }
                    break;

                case 67:
                    if (message.compareTo("1") == 0) {
                        confirmDialog = null;
                        gameState = 70;
                        showMessage("5个金创药已放入您的仓库", 3000, false);
                    } else {
                        return;
                    }
                    break;

                case 68:
                    if (message.compareTo("1") == 0) {
                        confirmDialog = null;
                        gameState = 70;
                        showMessage("5个还神丹已放入您的仓库", 3000, false);
                    } else {
                        return;
                    }
                    break;

                case 69:
                    if (message.compareTo("1") == 0) {
                        confirmDialog = null;
                        gameState = 70;
                        showMessage("1个回生丹已放入您的仓库", 3000, false);
                    } else {
                        return;
                    }
                    break;
                case 70:
                    if (message.compareTo("1") == 0) {
                        confirmDialog = null;
                        gameState = 70;
                        showMessage("您的声望已增加", 3000, false);
                    } else {
                        return;
                    }
            }
        } catch (Exception e) {
            // Any exception raised while a case is parsing or building a menu ends up here and
            // gets the same error handling as reply code 0, with a fixed text in place of the
            // server's message. Fields that were already assigned before the failure keep their
            // new values, because nothing is rolled back.
            errorMessage = "网络返回错误";
            busy2 = true;
            releaseResources();
        }
    }
}
