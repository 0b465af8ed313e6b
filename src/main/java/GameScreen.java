import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * As a CommandListener this screen receives the Command objects declared below. As a Runnable it
 * can be started on the worker thread held in the worker field. Most state is kept in static
 * fields, so it is shared by every instance of the screen.
 */
public final class GameScreen extends MainCanvas implements Runnable, CommandListener {
    static int mode2 = 0;
    // Server address through the cmwap gateway, and the direct (cmnet) server address
    static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
    static String backupServerUrl = "http://game.example:8080/jhxq/RC?";
    static final String[] authorLabels = {
        "\u4f5c\u8005\u540d\u5b57\uff1a", "\u53d1\u8a00\u5185\u5bb9\uff1a"
    };

    static final String[] menuTitles = {
        "\u6e38\u620f\u544a\u793a", "\u6e38\u620f\u8bba\u575b", "\u53d1\u8868\u8a00\u8bba", "\u8bba\u575b\u7cbe\u534e"
    };

    /**
     * The entry labelled cmwap is at index 0 and the one labelled cmnet at index 1, matching the
     * order of serverUrl and backupServerUrl above.
     */
    static final String[] networkModes = {
        "\u4f7f\u7528cmwap", "\u4f7f\u7528cmnet"
    };

    Command backCommand;

    /**
     * backCommand and okCommand have no initializer and stay null until assigned elsewhere. Check
     * them before passing them to addCommand or comparing them in a listener.
     */
    Command okCommand;

    /** "返回" (back) command */
    Command backCommand2 = new Command("\u8fd4\u56de", 2, 0);

    /** "发送" (send) command */
    Command sendCommand = new Command("\u53d1\u9001", 4, 0);

    /** "下一页" (next page) command */
    Command nextPageCommand = new Command("\u4e0b\u4e00\u9875", 4, 0);

    /** "上一页" (previous page) command */
    Command prevPageCommand = new Command("\u4e0a\u4e00\u9875", 4, 0);

    TextField inputField2;
    byte inputStep = 0;
    HttpDownloader dialog;
    Panel panel;
    static byte pendingAction;
    ItemGrid actionMenu;
    int menuIndex2 = 0;
    /**
     * Pages are counted from 1, not 0.
     */
    int currentPage = 1;
    ItemGrid listMenu;
    ItemGrid itemMenu;
    ItemGrid buyTypeMenu;
    ItemGrid armorMenu;
    ItemGrid chatMenu3;
    static final String[] itemTypes = {"\u6b66\u5668", "\u5934\u76d4", "\u94e0\u7532", "\u9774\u5b50", "\u5176\u4ed6"};
    static final String[] sortOptions = {"\u4ef7\u683c \u4f4e\u5230\u9ad8", "\u4ef7\u683c \u9ad8\u5230\u4f4e",
            "\u7b49\u7ea7 \u4f4e\u5230\u9ad8", "\u7b49\u7ea7 \u9ad8\u5230\u4f4e"};
    byte buyType;
    byte armorType;
    public static int[] itemPriceTable;
    public static short[] iconCodes;
    public static byte[] itemSlotTable;
    public static byte[] itemLevelTable;
    public static int[] cardIds;
    TextField nameField;
    static final String[] classNames = {"\u901a\u7528", "\u6218\u58eb", "\u5c04\u624b", "\u672f\u58eb"};
    static final String[] introText = {"\n\n      \u4e71\u4e16\u6218\u56fd\uff0c\u7fa4\u96c4\u5e76\u8d77\uff0c\u98ce\u4e91\u53d8\u5e7b\uff0c\u6ce2\u6a58\u4e91\u8be1\u3002\u8fd9\u662f\u4e2a\u5149\u8f89\u7684\u5e74\u4ee3\uff0c\u8fd9\u662f\u4e2a\u82f1\u96c4\u8f88\u51fa\u7684\u5e74\u4ee3\u3002\n\n  \u5728\u300a\u6218\u56fd\u65e0\u53cc3\u300b\u4e2d\uff0c\u6240\u6dfb\u52a0\u7684\u7279\u6709\u7684\u653b\u57ce\u593a\u5be8\u7cfb\u7edf\u8ba9\u4f60\u4f53\u9a8c\u5728\u5343\u519b\u4e07\u9a6c\u4e2d\u6495\u6740\uff0c\u90a3\u76d6\u4e16\u82f1\u8c6a\u7684\u6743\u5a01\u4e0e\u6325\u6d12\uff1b\u6362\u88c5\u7cfb\u7edf\u5219\u80fd\u8ba9\u4f60\u521b\u9020\u51fa\u5c5e\u4e8e\u81ea\u5df1\u7684\u6218\u56fd\u82f1\u8c6a\u3002\n\n",
            "\n\n      \u7248\u672c\u53f7\uff1a1.3\n\n\u516c\u53f8\u5168\u79f0\uff1a\n\n\u793a\u4f8b\u6e38\u620f\u516c\u53f8\n\n\n\n\u516c\u53f8\u7f51\u5740\uff1a\n\nwww.game.example\n\n\u5ba2\u670d\u7535\u8bdd\uff1a\n\n010-00000000\n\n\u5ba2\u670d\u90ae\u7bb1\uff1a\n\nservice@game.example\n\n  "};
    static final String[] helpText = {"\n\n     - \u64cd\u4f5c\u8bf4\u660e -\n\n\u6218\u6597\u5730\u56fe\u4e2d\n\u5355\u51fb5\u952e\uff1a\u653b\u51fb\n1\u952e\u30013\u952e\u30017\u952e\u30019\u952e\uff1a\u7279\u6b8a\u653b\u51fb\n\u65b9\u5411\u952e\uff1a4\u65b9\u5411\u884c\u8d70\n*\u952e\uff1a\u8865\u8840\n#\u952e\uff1a\u8865\u6c14\n\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u7269\u54c1\u83dc\u5355\n\u5728\u5927\u5730\u56fe\u4e2d\n1\u952e\uff1a\u8fdb\u5165\u62cd\u5356\u573a\n3\u952e:\u6253\u5f00\u7f51\u7edc\u4ed3\u5e93\n7\u952e\uff1a\u73a9\u5bb6\u4e4b\u95f4\u4ea4\u6613\n9\u952e\u7ed9\u73a9\u5bb6\u53d1\u4fe1\n0\u952e\u8fdb\u5165\u804a\u5929\u5ba4\n*\u952e\u5237\u65b0\u5168\u57ce\n#\u952e\u6253\u5f00\u4fe1\u7bb1\n\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u4eba\u7269\u5c5e\u6027\u7269\u54c1\u83dc\u5355\n\u4e00\u7ecf\u53d1\u73b0\u4f7f\u7528\u7834\u89e3\u7248\u5219\u5220\u9664\u8d26\u6237.\n\n"};
    static final String[] actionNames = {"\u8fdb\u5165\u6e38\u620f", "\u5220\u9664\u89d2\u8272"};
    static final String[] itemMenuLabels = {"\u4f7f\u7528", "\u5178\u5f53", "\u53d6\u6d88"};
    static final String[] equipLabels = {"\u88c5\u5907", "\u5178\u5f53", "\u53d6\u6d88"};
    static final String[] dialogButtons = {"\u5178\u5f53", "\u53d6\u6d88"};
    static final String[] confirmNames = {"\u5378\u4e0b", "\u53d6\u6d88"};
    static final String[] yesNo = {"\u662f", "\u5426"};
    /**
     * These static finals have no initializer here. Java requires the static block below to assign
     * each of them exactly once, before any other code can read them.
     */
    static final String[] promptStrings;
    static final String[] choiceStrings;
    static final String[] battleMenuNames;
    static final String[] actionLabels;
    static final String[] chatMenuNames;
    String[] spellNames = {"\u7075\u706b\u5492\u8981\u7b49\u7ea71", "\u5bd2\u51b0\u8bc0\u8981\u7b49\u7ea77",
            "\u708e\u9b54\u6078\u8981\u7b49\u7ea712", "\u5929\u96f7\u9707\u8981\u7b49\u7ea715"};
    byte savedState;
    static byte bufferedState;
    static byte gameState;
    public static boolean key1Held;
    public static boolean downKeyPressed;
    public static boolean key3Held;
    public static boolean connected;
    public static boolean busy;
    public static boolean key42Held;
    public static boolean autoAttack;
    private Thread worker;
    public static int frameCount;
    static PakArchive currentPak;
    static PakArchive imageLoader;
    static Image backgroundImage;
    static Image bgImage;
    static Image[] iconImages;
    static Image[] buttonImages;
    public static Image[] arrowImages;
    public static Image cityImage;
    public static Image digitImage;
    public static Image backgroundImage2;
    int menuCursor;
    int loadState;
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
    byte[] collisionMap;
    public static byte[] sharedBuffer;
    public static byte bufferFlag;
    Image backdrop;
    static Vector actorList;
    /**
     * A byte count set to 2 at construction. It is separate from the static collisionLayers array
     * above.
     */
    byte collisionLayers2 = 2;
    int mapOffsetX;
    int mapOffsetY;
    String[] itemNames;
    int[] itemIds;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int cursorY;
    int listCounter;
    int hitSpriteId;
    int boxWidth;
    int boxHeight;
    int frameTick;
    int cursorX;
    String currentPackName = null;
    int cursorY2;
    int idleTimer;
    boolean dirty;
    int originX;
    int fadeLevel;
    int errorCode;
    int[] blockIds;
    int[] blockCounts;
    int blockCount;
    int hpValue;
    int animTimer;
    String lastTitle;
    String bodyLabel;
    int requestSeq;
    int turnTimer;
    String defaultName;
    public static String currentName;
    int energy2;
    int clickCounter;
    ItemGrid loadSlotMenu;
    ItemGrid bottomMenu;
    ItemGrid cityMenu;
    ItemGrid messageBox;
    ItemGrid helpMenu;
    ItemGrid helpPanel;
    ItemGrid panelD;
    ItemGrid optionMenu;
    ItemGrid panelR;
    ItemGrid helpMenu2;
    int messageStyle;
    int resultCode;
    static String[] wrappedLines;
    private static int pendingLoads;
    public int labelIndex;
    private static Vector scriptLines;
    public static Vector activeMessages;
    public static int gameMode;
    String currentScript;
    static SpellEffect player;
    int gridMode;
    public static Image hitImage;
    static Image backdrop2;
    Image bannerImage;
    Image cachedImageA;
    Image cachedImageB;
    int battleTimeBase;
    public static boolean fullscreenFlag;
    int fadeTimer;
    public Image portraitImage;
    long lastFrameTime;
    int loadStep;
    int transitionTimer;
    int sessionTimer;
    int scrollX;
    int scrollY;
    Image[] chengImages;
    int connState;
    int cursorMax;
    Image[] cursorImagesA;
    Image[] cursorImages2;
    boolean cursorOnWall;
    int cursorIndex;
    public short[] cityXs;
    public short[] cityYs;
    public byte[] cityFlags;
    public short[] cityLevels;
    public String[] cityNames;
    public String[] cityDescs;
    public String[] cityOwners;
    public String[] cityMessages;
    public byte[] cellKinds;
    public byte[] cellStates;
    public int[] cellHp;
    public int[] cellMp;
    boolean explosionActive;
    int effectTimer;
    Image[] effectFrames;
    public int currentCity;
    public int[] cityScores;
    public int pendingPrice;
    static final String[] sectNames;
    ItemGrid chatDialog;
    public int tickCount;
    public boolean timerRunning;
    public long lastTickTime;
    public long currentTickTime;
    ItemGrid currentMenu;
    ItemGrid equipSourceMenu;
    ItemGrid buyMenu;
    ItemGrid auctionMenu;
    ItemGrid sellMenu;
    ItemGrid tradeListMenu;
    public static short[] itemIds2;
    public static byte[] itemCounts;
    public static byte[] itemLevels;
    public static byte boxCount;
    public static short[] avatarIds;
    public static byte[] bankLevels;
    public static byte[] bankCounts;
    static final short[] slotX;
    static final short[] slotY;
    static final short[] slotWidth;
    static final short[] heightValues;
    static byte[] armData;
    static byte mapWidth;
    static byte mapHeight;
    String[] itemNames2;
    String[] armDescs;
    Image[] bbImages;
    int buyPrice;
    int donationAmount;
    byte digitCount;
    int freeSlot;
    int dialogX;
    int dialogOffset;
    Image dialogIcon;
    String dialogTitle;
    String[] dialogLines;
    int lineCount;
    public byte difficulty;
    int gold;
    PakArchive mapPak;
    Image avatarFrame;
    Image avatarSprite;
    static Image iceImage;
    static Image[] fireImages;
    static Image[] cloudImages;
    static Image bloodImage;
    static Image levelUpImage;
    Image titleImage;
    Image iconImage;
    Image logoImage;
    Image[] barIcons;
    int dropY;
    Image backgroundImage3;
    Image cImage;
    Image[] frameImages;
    Image[] bingImages;
    int frameCounter;
    Image cursorImage;
    Image[] mapImages;
    Image mapBackground;
    SoundPlayer audio;
    SoundPlayer effectSound;
    Image[] figureImages;
    ItemGrid characterMenu;
    ItemGrid chatInput;
    ItemGrid overlayMenu;
    Image[] biaoImages;
    static Image cachedImageA2;
    static Image cachedImageB2;
    static Image cachedImageC;
    static Image cachedImageD;
    int scrollX2;
    String[] marqueeLines;
    String nickname;
    ItemGrid confirmMenu;
    byte musicFlag;
    static Image soldierImage1;
    static Image soldierImage2;
    static Image[] flashImages;
    Image[] skillImages;
    static Image[] fireImages2;
    int tileValue;
    int imageScale;
    byte[][] mapData;
    byte[][] tileAttrY;
    public int startTileX;
    public int startTileY;
    boolean loggedIn;
    int marqueeDelay;
    int marqueeIndex;
    boolean captureFlag;
    int captureTimer;
    ChatState chatRoom;
    ItemGrid chatRoomMenu;
    String[] chatWarnings;
    PakArchive pakLoader;
    String[] rankNames;
    byte classType;
    ItemGrid heroMenu;
    ItemGrid cityMenu2;
    byte rankType;
    byte armorTypeSelected;
    ItemGrid armorTypeMenuObj;
    byte armorDisplayFlag;
    byte flagB;
    byte messageType;
    byte messageTimer;
    String messageText;
    boolean comboHit;
    Image tradeBadge;
    byte comboType;
    int attackBonus;
    int attackBonus2;
    int agilityBonus;
    int bonus;
    ItemGrid classMenu;
    short swapId;
    byte swapLevel;
    byte swapKind;
    Image swapImage;
    int bounceOffset;
    ParticleEffect animation;
    ItemGrid battleMenu2;
    String[] menuLinesAlt;
    Image[] borderImages;
    PakArchive resourcePak;
    ItemGrid commandMenu;
    int battleRound;
    String[] enemyTitles;
    String[] enemyNames;
    int[] enemyClassIds;
    int[] enemyLevels;
    int[] enemyPowers;
    ItemGrid commandPrompt;
    int battleOpponentId;
    int battleStyle;
    int battleMode;
    int battleResult;
    int lootType;
    int lootLevel;
    int lootCount;
    int battlePhase;
    byte battleFlag;
    long lastSendTime;
    long sendTime;
    ItemGrid battleMenu;
    Image avatarA;
    Image avatarB;
    int battleDefense;
    int battleEnemyHp;
    int enemyHp;
    int hpMaxB;
    int hpCurrentB;
    int bonusCountA;
    int bonusLabelA;
    int dialogFrame;
    int combatFrames;
    Image[] anim1Frames;
    Image[] anim2Frames;
    Image[] borderFrames;
    Image damageFont;
    Image headerA;
    Image[] classImages;
    Image[] portraitB;
    Image centerImage;
    Image[] countdownImages;
    Image backgroundImage4;
    Image[] buttonImages2;
    int comboCount;
    byte boxType;
    long animStart;
    long tickNow;
    Image downImage;
    int attackResultA;
    int attackResultB;
    int animCounter;
    int attackStyle;
    boolean autoBattle;
    boolean busy2;
    static final String[] auctionItemLabels;
    static final String[] tradeMenuOptions;
    static final String[] npcNames;
    static final String[] guildMenu;
    static final String[] guildAdminMenu;
    static final String[] taskMenuOptions;
    static final String[] marriageMenu;
    static final String[] equipUpgradeMenu;
    int coinBalance;
    ItemGrid gameScreen;
    Image crestImage;
    ItemGrid panelGA;
    ItemGrid allianceMenu;
    ItemGrid confirmDialog;
    ItemGrid chatMenu;
    ItemGrid blacksmithMenu;
    String errorMessage;
    String currentName2;
    byte actionType;
    ItemGrid chooseMenu;
    ItemGrid chooseMenu2;
    ItemGrid buyMenu2;
    int jiaoyiIndex;
    boolean buying;
    int jiaoyiCount;
    String chatDraft;
    TextField inputField;
    byte priceFocus;
    String priceValue;
    Image boardImage;
    Image[] envelopeImages;
    Image[] dileiImages;
    int letterCount;
    ItemGrid letterPanel;
    String messageText2;
    byte mailMode;
    int[] mailIds;
    short[] mailItemIds;
    byte[] mailItemLevels;
    int[] mailAmounts;
    byte[] mailFlags;
    ItemGrid mailMenu;
    ItemGrid mailDetailMenu;
    int mailIndex;
    int mailCount;
    ItemGrid friendMenu;
    int[] friendIds;
    byte[] friendStates;
    String[] friendNames;
    int friendCount;
    String[] rankingLines;
    ItemGrid rankingMenu;
    int rankingPage;
    Command acceptCommand;
    Command declineCommand;
    ItemGrid tradeMenu;
    int tradeIndex;
    boolean tradePending;
    byte storedSetting;
    int tradeAmount;
    public static Image popupImage;
    int popupX;
    int popupY;
    String popupTitle;
    String popupText;
    byte popupType;
    ItemGrid shopMenu;
    ItemGrid shopBuyMenu;
    ItemGrid shopSellMenu;
    String[] shopNames;
    String[] shopDescs;
    int shopIndex;
    boolean shopOpen;
    String guildName;
    String[] guildMembers;
    String guildNotice;
    String guildIntro;
    String guildLeader;
    int guildLevel;
    ItemGrid guildMenuPanel;
    String[] questTitles;
    String[] questDescs;
    ItemGrid questMenu;
    int questIndex;
    ItemGrid warehouseMenu;
    int[] warehouseIds;
    short[] warehouseIcons;
    byte[] warehouseLevels;
    byte[] warehouseCounts;
    int warehouseMoney;
    int warehouseIndex;
    int warehouseCount;
    ItemGrid marriageMenuPanel;
    ItemGrid blacksmithPanel;
    int upgradeIndex;
    int upgradeCost;
    String upgradeText;
    boolean upgrading;
    String spouseName;
    String[] noticeLines;
    ItemGrid noticeMenu;
    int noticeIndex;
    Command formOkCommand;
    Command formBackCommand;
    Command formClearCommand;
    Command formNextCommand;
    Command formPrevCommand;
    TextField formField;
    Command mailSendCommand;
    Command mailBackCommand;
    Command mailReplyCommand;
    TextField mailField;
    Command chatOkCommand;
    Command chatBackCommand;
    TextField chatField;
    int chatChannel;
    Command registerOkCommand;
    Command registerBackCommand;
    TextField accountField;
    Command loginOkCommand;
    Command loginBackCommand;
    Command loginRegisterCommand;
    Command loginExitCommand;
    TextField userField;
    TextField passwordField;
    String userName;
    String password;
    Command guildOkCommand;
    Command guildBackCommand;
    TextField guildField;
    String guildInput;
    Command priceOkCommand;
    Command priceBackCommand;
    Command priceUpCommand;
    Command priceDownCommand;
    TextField priceField;
    String priceInput;
    Command noticeOkCommand;
    Command noticeBackCommand;
    TextField noticeField;
    String noticeInput;
    Command introOkCommand;
    Command introBackCommand;
    TextField introField;
    int introLength;
    String lastInput;
    String lastReply;
    String lastError;

    static {
        String[] startMenuLabels = {"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u6e38\u620f\u8bbe\u7f6e",
                "\u9000\u51fa\u6e38\u620f"};
        String[] newGameLabels = {"\u65b0\u7684\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f"};
        promptStrings = new String[]{"\u5f00", "\u5173"};
        choiceStrings = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u73a9\u5bb6\u8bba\u575b", "\u6ce8\u518c\u767b\u9646",
                "\u64cd\u4f5c\u8bf4\u660e", "\u8fdb\u804a\u5929\u5ba4", "\u6e38\u620f\u8bbe\u7f6e",
                "\u4fdd\u5b58\u9000\u51fa"};
        battleMenuNames = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u64cd\u4f5c\u8bf4\u660e", "\u6e38\u620f\u8bbe\u7f6e",
                "\u8fd4\u56de\u5730\u56fe"};
        actionLabels = new String[]{"\u6e38\u620f\u4fe1\u606f", "\u529f\u80fd\u8bf4\u660e", "\u64cd\u4f5c\u8bf4\u660e",
                "\u6e38\u620f\u5173\u4e8e"};
        chatMenuNames = new String[]{"\u97f3\u4e50\u97f3\u6548:", "\u5929\u6c14\u6548\u679c:", "\u81ea\u52a8\u56de\u8840:",
                "\u81ea\u52a8\u56de\u6c14:", "\u7f51\u7edc\u8bbe\u7f6e"};
        // Four bytes, one for each of the four option reads in loadSettings. Resize both together.
        saveData = new byte[4];
        alpha = 96;
        levelIndex = 0;
        energy = 0;
        autoHealOn = 0;
        soundOn = false;
        debugFlagB = false;
        // A static byte shared by every instance. The starting value is set here, not in the field
        // declaration.
        bufferFlag = 44;
        // A single list shared across all instances. Anything that adds actors must also remove
        // them, because nothing here clears the list between screens.
        actorList = new Vector<>();
        currentName = "player";
        fullscreenFlag = true;
        sectNames = new String[]{"\u9752\u9f99(\u4fdd\u62a4)", "\u767d\u864e(\u81ea\u7531)", "\u6731\u96c0(\u81ea\u7531)",
                "\u7384\u6b66(\u81ea\u7531)", "\u9e92\u9e9f(\u76df\u6218)"};
        // boxCount must match the length of the four slot arrays below, since each index from 0 to
        // boxCount - 1 reads one entry from each array.
        boxCount = 4;
        // Each slot is a 16 by 16 box in a single column at x = 57. Rows start at y = 34 and step
        // down by 19, giving 34, 53, 72 and 91, so adjacent boxes are separated by a 3-pixel gap
        // (19 - 16).
        slotX = new short[]{57, 57, 57, 57};
        slotY = new short[]{34, 53, 72, 91};
        slotWidth = new short[]{16, 16, 16, 16};
        heightValues = new short[]{16, 16, 16, 16};
        // Stored as bytes, so each dimension is limited to 127.
        mapWidth = 10;
        mapHeight = 2;
        auctionItemLabels = new String[]{"\u4e70\u7269\u54c1", "\u5356\u7269\u54c1", "\u53d6\u6d88"};
        tradeMenuOptions = new String[]{"\u53d6\u94b1", "\u53d6\u7269\u54c1", "\u53d6\u6d88"};
        npcNames = new String[]{"\u96f7\u9707\u5929", "\u9690\u58eb", "\u6708\u8001", "\u94c1\u5320"};
        guildMenu = new String[]{"\u52a0\u5165\u6218\u76df", "\u5efa\u7acb\u6218\u76df", "\u9000\u51fa\u6218\u76df",
                "\u7ba1\u7406\u6218\u76df"};
        guildAdminMenu = new String[]{"\u6218\u76df\u516c\u544a", "\u76df\u5458\u5217\u8868", "\u5206\u914d\u91d1\u94b1",
                "\u5206\u914d\u7269\u54c1", "\u5168\u76df\u53d1\u4fe1", "\u4fee\u6539\u7b80\u4ecb",
                "\u4fee\u6539\u516c\u544a", "\u6218\u76df\u5347\u7ea7"};
        taskMenuOptions = new String[]{"\u63a5\u53d7\u4efb\u52a1", "\u4ea4\u8fd8\u4efb\u52a1", "\u7b49\u7ea7\u6062\u590d",
                "\u6362\u91d1\u521b\u836f", "\u6362\u8fd8\u795e\u4e39", "\u6362\u56de\u751f\u4e39", "\u6362\u94b1",
                "\u6362\u58f0\u671b", "\u53cc\u500d\u7ecf\u9a8c"};
        marriageMenu = new String[]{"\u7ed3\u5a5a", "\u79bb\u5a5a", "\u5f3a\u5236\u79bb\u5a5a"};
        equipUpgradeMenu = new String[]{"\u88c5\u5907\u5347\u7ea7", "\u6362\u88c5\u5907"};
    }

    // Reads stored settings: four option bytes, then the remaining single-byte flags.
    private void loadSettings(byte[] data) {
        // The layout must match whatever wrote these bytes: nine single bytes in this exact order,
        // and nothing else. A shorter array makes readByte throw EOFException partway through.
        // That is caught below and dropped, so the fields already read keep their new values and
        // the rest keep their old ones. For example, a 6-byte array updates saveData[0..3],
        // musicFlag and armorDisplayFlag, and leaves flagB, inputStep and storedSetting unchanged.
        // A null array fails when the stream is built, before any field changes. Bytes past the
        // ninth are ignored.
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteStream);
            // These four reads fill saveData, which the static initializer sizes to exactly 4
            // bytes. Adding a fifth option byte here means growing that array too, or the write
            // throws ArrayIndexOutOfBoundsException and the remaining flags are skipped.
            saveData[0] = in.readByte();
            saveData[1] = in.readByte();
            saveData[2] = in.readByte();
            saveData[3] = in.readByte();
            // From here on the bytes go into instance fields rather than the shared static array,
            // so each GameScreen instance keeps its own copy of these flags.
            musicFlag = in.readByte();
            armorDisplayFlag = in.readByte();
            flagB = in.readByte();
            inputStep = in.readByte();
            storedSetting = in.readByte();
            // Closing a ByteArrayInputStream releases nothing. If an earlier read throws, these
            // lines are skipped, and the catch then drops the exception without reporting it.
            in.close();
            byteStream.close();
        } catch (Exception e) {
        }
    }
}
