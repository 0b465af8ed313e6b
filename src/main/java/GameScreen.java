import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * As a CommandListener this screen receives the Command objects declared below. As a Runnable it
 * can be started on the worker thread held in the worker field. Most state is kept in static
 * fields, so it is shared by every instance of the screen.
 */
public final class GameScreen extends MainCanvas implements Runnable, CommandListener {
    static int selectedServer = 0;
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
    Command forumBackCommand = new Command("\u8fd4\u56de", 2, 0);

    /** "发送" (send) command */
    Command sendCommand = new Command("\u53d1\u9001", 4, 0);

    /** "下一页" (next page) command */
    Command nextPageCommand = new Command("\u4e0b\u4e00\u9875", 4, 0);

    /** "上一页" (previous page) command */
    Command prevPageCommand = new Command("\u4e0a\u4e00\u9875", 4, 0);

    TextField postField;
    byte inputStep = 0;
    HttpDownloader dialog;
    ServerConnection connection;
    static byte pendingAction;
    ItemGrid actionMenu;
    int forumPage = 0;
    /**
     * Pages are counted from 1, not 0.
     */
    int currentPage = 1;
    ItemGrid listMenu;
    ItemGrid itemMenu;
    ItemGrid buyTypeMenu;
    ItemGrid armorMenu;
    ItemGrid auctionSellMenu;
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
    static final String[] onOffLabels;
    static final String[] choiceStrings;
    static final String[] battleMenuNames;
    static final String[] actionLabels;
    static final String[] optionNames;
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
    public static boolean starKeyHeld;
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
    public static Image qianImage;
    int menuCursor;
    int loadState;
    public static byte[] saveData;
    public static int panelAlpha;
    public static int panelRed;
    public static int panelGreen;
    public static int panelBlue;
    public static int panelColor;
    public ParticleEffect effects;
    static boolean dotWeather;
    static boolean imageWeather;
    public static Image[] dImages;
    public static Image[] qImages;
    public static Image[] gImages;
    public static Image[] bImages;
    public static short[][] dRects;
    public static short[][] qRects;
    public static short[][] gRects;
    public static short[][] bRects;
    public static short[][] dAnims;
    public static short[][] qAnims;
    public static short[][] gAnims;
    public static short[][] bAnims;
    public static short[][][] dFrames;
    public static short[][][] qFrames;
    public static short[][][] gFrames;
    public static short[][][] bFrames;
    byte[] collisionMap;
    public static byte[] sharedBuffer;
    public static byte bufferFlag;
    Image backdrop;
    static Vector actorList;
    /**
     * The bytes in each cell's record of collisionMap, set to 2 at construction; isSolidCell checks
     * each of them.
     */
    byte cellRecordBytes = 2;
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
    int lastScriptTile;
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
    String lastTitle = " ";
    String bodyLabel = " ";
    int requestSeq;
    int turnTimer = -1;
    String defaultName;
    public static String currentName;
    int expToNextLevel;
    int clickCounter;
    ItemGrid loadSlotMenu;
    ItemGrid bottomMenu;
    ItemGrid cityMenu;
    ItemGrid messageBox;
    ItemGrid helpMenu;
    ItemGrid helpPanel;
    ItemGrid helpTextPanel;
    ItemGrid optionMenu;
    ItemGrid panelR;
    ItemGrid roleActionMenu;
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
    int weatherMode;
    public static Image hitImage;
    static Image fogImage;
    Image bannerImage;
    Image load1Image;
    Image load2Image;
    int battleTimeBase;
    public static boolean weatherOn;
    int fadeTimer;
    public Image portraitImage;
    long lastFrameTime;
    int loadStep;
    int transitionTimer;
    int sessionTimer;
    int scrollX;
    int scrollY;
    Image[] chengImages;
    int connState = 80;
    int cursorMax = 100;
    Image[] cursor1Images;
    Image[] cursor2Images;
    boolean cursorOnWall;
    int cursorIndex;
    public short[] cityXs = {24, 46, 65, 40, 46, 63, 85, 112, 84, 100, 72, 90, 89, 117, 126, 124, 152, 115, 119, 146,
            147, 138, 172, 166, 149, 186, 24, 26, 11, 34, 52, 81, 108, 101, 61, 38, 62, 87, 72, 109, 67, 93, 117, 61,
            84, 115, 15, 24, 37, 52, 62, 82, 93, 110, 116, 118, 116, 136, 128, 153};
    public short[] cityYs = {95, 61, 27, 165, 127, 90, 50, 28, 114, 78, 215, 180, 149, 122, 90, 64, 54, 200, 156, 106,
            145, 16, 16, 124, 174, 192, 22, 193, 122, 57, 49, 42, 18, 46, 77, 105, 105, 97, 129, 123, 159, 148, 156,
            199, 177, 184, 175, 146, 164, 138, 155, 140, 115, 130, 102, 70, 40, 40, 15, 18};
    public byte[] cityFlags = {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4, 5, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public short[] cityLevels = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public String[] cityNames = {
        "义渠", "离石", "新城", "夷陵", "宜阳",
        "屯留", "武城", "蓟", "大梁", "濮阳",
        "长沙", "鄂", "西阳", "寿春", "\u90ef",
        "临淄", "夜邑", "姑蔑", "昭关", "广陵",
        "陵阳", "无终", "孤竹", "越吴", "会稽", "琉球",
        "英雄殿", "快意堂", "对战场", "定州", "德川",
        "大兴", "金策", "咸兴", "新成川", "平壤", "江东",
        "马转里", "汉城", "江陵", "瑞山", "原州", "蔚珍",
        "灵岩", "河东", "釜山", "日向", "长门", "土佐",
        "石见", "阿波", "\u4ffb\u524d", "丹波", "大和", "尾张",
        "信浓", "越后", "下野", "出羽", "陆奥"
    };
    public String[] cityOwnerIds = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""};
    public String[] cityOwners = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""};
    public String[] cityMessages = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""};
    public byte[] cellKinds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte[] cellStates = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] cellCols = {14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] cellRows = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    boolean explosionActive;
    int effectTimer;
    Image[] effectFrames;
    public int currentCity;
    public int[] cityScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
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
    public static short[] bagItemIds;
    public static byte[] bagItemLevels;
    public static byte[] bagItemKinds;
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
    String[] armNames;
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
    static Image t0Image;
    static Image wuImage;
    static Image shuangImage;
    static Image zhanImage;
    int lordMessageX;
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
    int captureTimer = 30;
    ChatState chatRoom;
    ItemGrid chatRoomMenu;
    String[] chatWarnings = {
        "聊天室有频繁网络连", "接可能产生高流量费"
    };
    PakArchive pakLoader;
    String[] rankNames = {
        "布衣", "县令", "郡守", "奉常", "少府",
        "宗正", "廷尉", "中尉", "卫尉", "将军", "丞相"
    };
    byte classType = (byte) 3;
    ItemGrid heroMenu;
    ItemGrid rankingPanel;
    byte rankType;
    byte armorTypeSelected;
    ItemGrid armorTypeMenuObj;
    byte autoHealFlag;
    byte autoQiFlag;
    byte messageType;
    byte messageTimer;
    String messageText;
    boolean comboHit;
    Image tradeBadge;
    byte comboType = (byte) -1;
    int attackBonus;
    int defenseBonus;
    int agilityBonus;
    int bonus;
    ItemGrid classMenu;
    short swapId;
    byte swapLevel;
    byte swapKind;
    Image swapImage;
    int bounceOffset;
    ParticleEffect animation;
    ItemGrid arenaEntryMenu;
    String[] menuLinesAlt = {
        "对战区有频繁网络连", "接可能产生高流量费"
            };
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
    byte battleFlag = (byte) 2;
    long lastSendTime;
    long sendTime;
    ItemGrid battleMenu;
    Image beijinglImage;
    Image beijingrImage;
    int battleDefense;
    int battleEnemyHp;
    int enemyHp;
    int duelMaxHp;
    int duelHp;
    int damageTaken;
    int damageDealt;
    int dialogFrame;
    int combatFrames;
    Image[] anim1Frames;
    Image[] anim2Frames;
    Image[] borderFrames;
    Image damageFont;
    Image xueImage;
    Image[] classImages;
    Image[] heroClassFrames;
    Image centerImage;
    Image[] countdownImages;
    Image kaishiImage;
    Image[] buttonImages2;
    int comboCount;
    byte boxType;
    long animStart;
    long tickNow;
    Image downImage;
    int ownAttackResult;
    int enemyAttackResult;
    int animCounter;
    int attackStyle;
    boolean autoBattle = true;
    boolean errorPending;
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
    String accountKey;
    byte actionType;
    ItemGrid ownerCityMenu;
    ItemGrid allianceCityMenu;
    ItemGrid tradeBagMenu;
    int tradeSlot;
    boolean buying;
    int tradePrice;
    String chatDraft;
    TextField inputField;
    byte priceFocus;
    String priceValue;
    Image boardImage;
    Image[] envelopeImages;
    Image[] dileiImages;
    int letterCount;
    ItemGrid letterPanel;
    String tradeTarget;
    byte mailMode;
    int[] mailIds;
    short[] mailItemIds;
    byte[] mailItemLevels;
    int[] mailAmounts;
    byte[] mailFlags;
    ItemGrid mailMenu;
    ItemGrid mailDetailMenu;
    int missionItemCount;
    int missionItemId;
    ItemGrid friendMenu;
    int[] friendIds;
    byte[] friendStates;
    String[] friendNames;
    int friendCount;
    String[] letterLines;
    ItemGrid revivalMenu;
    int revivalSlot;
    Command acceptCommand;
    Command declineCommand;
    ItemGrid upgradeMenu;
    int upgradeSlot;
    boolean tradePending;
    byte storedSetting;
    int spawnId;
    public static Image popupImage;
    int minesStepped;
    int dropChance = 10;
    String myGuildName = "";
    String myGuildTag = "";
    byte myGuildRank;
    ItemGrid guildAdminPanel;
    ItemGrid guildListPanel;
    ItemGrid guildRowMenu;
    String[] guildIds;
    String[] guildLabels;
    int guildIndex;
    boolean guildInfoShown;
    String guildName;
    String[] guildIntroLines;
    String guildLeader;
    String guildLeaderWarNo;
    String guildMemberCount;
    int guildMoney;
    ItemGrid guildMenuPanel;
    String[] memberLabels;
    String[] memberIds;
    ItemGrid memberActionMenu;
    int memberIndex;
    ItemGrid warehouseMenu;
    int[] warehouseIds;
    short[] warehouseIcons;
    byte[] warehouseLevels;
    byte[] warehouseCounts;
    int warehouseMoney;
    int warehouseIndex;
    int warehouseCount = 1;
    ItemGrid marriageMenuPanel;
    ItemGrid letterAnswerMenu;
    int letterType;
    int letterAnswer;
    String spouseWarNo = "";
    boolean doubleExp;
    String spouseName = "通过短信为您的账户补充元宝，每条短信资费为2元人民币，可补充2个元宝。大量充元宝请来电咨询。电话：010-12345678";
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
    String lastInput = "12345678";
    String lastReply = "";
    String lastError = "";

    static {
        String[] startMenuLabels = {"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u6e38\u620f\u8bbe\u7f6e",
                "\u9000\u51fa\u6e38\u620f"};
        String[] newGameLabels = {"\u65b0\u7684\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f"};
        onOffLabels = new String[]{"\u5f00", "\u5173"};
        choiceStrings = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u73a9\u5bb6\u8bba\u575b", "\u6ce8\u518c\u767b\u9646",
                "\u64cd\u4f5c\u8bf4\u660e", "\u8fdb\u804a\u5929\u5ba4", "\u6e38\u620f\u8bbe\u7f6e",
                "\u4fdd\u5b58\u9000\u51fa"};
        battleMenuNames = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u64cd\u4f5c\u8bf4\u660e", "\u6e38\u620f\u8bbe\u7f6e",
                "\u8fd4\u56de\u5730\u56fe"};
        actionLabels = new String[]{"\u6e38\u620f\u4fe1\u606f", "\u529f\u80fd\u8bf4\u660e", "\u64cd\u4f5c\u8bf4\u660e",
                "\u6e38\u620f\u5173\u4e8e"};
        optionNames = new String[]{"\u97f3\u4e50\u97f3\u6548:", "\u5929\u6c14\u6548\u679c:", "\u81ea\u52a8\u56de\u8840:",
                "\u81ea\u52a8\u56de\u6c14:", "\u7f51\u7edc\u8bbe\u7f6e"};
        // Four bytes, one for each of the four option reads in loadSettings. Resize both together.
        saveData = new byte[4];
        panelAlpha = 96;
        panelRed = 0;
        panelGreen = 0;
        panelBlue = 0;
        dotWeather = false;
        imageWeather = false;
        // A static byte shared by every instance. The starting value is set here, not in the field
        // declaration.
        bufferFlag = 44;
        // A single list shared across all instances. Anything that adds actors must also remove
        // them, because nothing here clears the list between screens.
        actorList = new Vector<>();
        currentName = "player";
        weatherOn = true;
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
        // musicFlag and autoHealFlag, and leaves autoQiFlag, inputStep and storedSetting unchanged.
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
            autoHealFlag = in.readByte();
            autoQiFlag = in.readByte();
            inputStep = in.readByte();
            storedSetting = in.readByte();
            // Closing a ByteArrayInputStream releases nothing. If an earlier read throws, these
            // lines are skipped, and the catch then drops the exception without reporting it.
            in.close();
            byteStream.close();
        } catch (Exception e) {
        }
    }

    // settings record: four option bytes followed by the remaining setting bytes
    void saveSettings() {
        // Any store failure is swallowed and leaves the previous record unchanged.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // This byte order is the layout that loadSettings reads back from record 1; reordering
            // or inserting bytes misreads older saves.
            dos.writeByte(saveData[0]);
            dos.writeByte(saveData[1]);
            dos.writeByte(saveData[2]);
            dos.writeByte(saveData[3]);
            dos.writeByte(musicFlag);
            dos.writeByte(autoHealFlag);
            dos.writeByte(autoQiFlag);
            dos.writeByte(inputStep);
            dos.writeByte(storedSetting);
            RecordStore rs = RecordStore.openRecordStore("ZG312SET", true);
            int rsNum = rs.getNumRecords();
            // Settings always live in record 1; the first save into an empty store creates it as
            // ID 1.
            if (rsNum > 0) {
                rs.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
            } else {
                rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
            }
            dos.close();
            bos.close();
            rs.closeRecordStore();
        } catch (Exception x) {
        }
    }

    /**
     * saveData is never allocated here, so it must already hold at least four bytes; the read
     * further down is outside any try.
     */
    public GameScreen() {
        new String(" ");
        inputStep = 0;
        errorCode = 5;
        // Both block arrays (blockIds, blockCounts) are sized by errorCode, 5 here.
        blockIds = new int[errorCode];
        blockCounts = new int[errorCode];
        accountKey = "0";
        try {
            RecordStore rs = RecordStore.openRecordStore("ZG312SET", true);
            if (rs.getNumRecords() > 0) {
                loadSettings(rs.getRecord(1));
            } else {
                // no stored settings yet: use defaults
                saveData[2] = 1;
                saveData[1] = 1;
                saveData[0] = 1;
                saveData[3] = 0;
                musicFlag = 0;
                autoHealFlag = 1;
                autoQiFlag = 1;
                inputStep = 0;
                storedSetting = 0;
            }
            rs.closeRecordStore();
        } catch (Exception x) {
        }
        // Saving right after loading makes sure record 1 exists, holding either the loaded values
        // or the defaults.
        saveSettings();
        // weatherOn is derived from saveData[1], the same pair setWeatherEnabled keeps in step.
        weatherOn = saveData[1] == 1;
        currentPak = new PakArchive("/ma.pak", true);
        backgroundImage = currentPak.getImage("/m8.png");
        if (audio == null) {
            audio = new SoundPlayer("/bg.mid", "audio/midi");
        }
        if (effectSound == null) {
            effectSound = new SoundPlayer("/da.wav", "audio/x-wav");
        }
        loadVersionCode();
        // State and delay are set before the thread starts so its first loop sees them.
        gameState = 100;
        frameCount = 30;
        // The null check starts at most one loop thread per instance.
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * saveData[0] flips between 0 and 1 in every state, while audio starts or stops only in states
     * 104, 47 and 48; any other value is left unchanged.
     */
    private void toggleMusic() {
        if (saveData[0] == 0) {
            if (gameState == 104 || gameState == 47 || gameState == 48) {
                audio.play(true);
            }
            saveData[0] = 1;
        } else if (saveData[0] == 1) {
            if (gameState == 104 || gameState == 47 || gameState == 48) {
                audio.stopPlayback();
            }
            saveData[0] = 0;
        }
    }

    /**
     * saveData[1] and weatherOn are updated together; nothing is persisted until saveSettings
     * runs.
     */
    private static void setWeatherEnabled(boolean mode) {
        if (mode) {
            saveData[1] = 1;
        } else {
            saveData[1] = 0;
        }
        weatherOn = mode;
    }

    private static void updateRecord(String record, String search) {
        try {
            RecordStore rs = RecordStore.openRecordStore("ZG312RLS", true);
            if (rs.getNumRecords() > 0) {
                int t = rs.getNumRecords();
                String[] r = new String[t];
                // Reading uses IDs 1..t, which holds only while the store keeps contiguous IDs.
                for (int i = 0; i < t; i++) {
                    byte data[] = rs.getRecord(i + 1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    r[i] = dis.readUTF();
                    dis.close();
                    bais.close();
                }
                // Every record whose field 1 equals search is overwritten, not only the first.
                for (int i = 0; i < r.length; i++) {
                    // Field 1 of the space-separated record is the lookup key shared with
                    // removeRecordsFor.
                    if (GameScreen.splitField(r[i], 1, " ").compareTo(search) == 0) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bos);
                        dos.writeUTF(record);
                        byte[] data1 = bos.toByteArray();
                        rs.setRecord(i + 1, data1, 0, data1.length);
                        dos.close();
                        bos.close();
                    }
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * With mode false the record is appended; with mode true it replaces the record whose RMS ID
     * is index, counted from 1.
     */
    private static void saveRecord(String record, boolean mode, int index) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            RecordStore rs = RecordStore.openRecordStore("ZG312RLS", true);
            dos.writeUTF(record);
            byte[] data = bos.toByteArray();
            if (!mode) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(index, data, 0, data.length);
            }
            rs.closeRecordStore();
            dos.close();
            bos.close();
        } catch (Exception e) {
        }
    }

    // drops the matching record and its ZG312SAVE store, then rebuilds the record store from the rest
    private static void removeRecordsFor(String search) {
        int total = 0;
        int count = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("ZG312RLS", true);
            int rsNum = rs.getNumRecords();
            // An empty store returns early, which also avoids sizing temp1 at -1.
            if (rsNum > 0) {
                total = rsNum;
                rs.closeRecordStore();
                // total is set before this delete, so a missing save store only throws into the
                // catch and the rebuild still runs.
                RecordStore.deleteRecordStore(new StringBuffer().append("ZG312SAVE").append(search).toString());
            } else {
                rs.closeRecordStore();
                return;
            }
        } catch (Exception e) {
        }
        // The survivors, count of them, are kept in order; any number of records may match search.
        String[] survivors = new String[total];
        try {
            RecordStore rs = RecordStore.openRecordStore("ZG312RLS", true);
            for (int i = 1; i <= total; i++) {
                byte data[] = rs.getRecord(i);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                String t = dis.readUTF();
                dis.close();
                bais.close();
                if (GameScreen.splitField(t, 1, " ").compareTo(search) != 0) {
                    survivors[count] = t;
                    count++;
                }
            }
            rs.closeRecordStore();
            // RMS record IDs are never reused, so deleting and re-adding the survivors is what
            // keeps their IDs contiguous from 1, which the getRecord(i) loops here rely on.
            RecordStore.deleteRecordStore("ZG312RLS");
        } catch (Exception e) {
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("ZG312RLS", true);
            // Survivors are re-added in their old order, so relative order is kept and IDs close
            // up the gap left by the removed record.
            for (int i = 0; i < count; i++) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF(survivors[i]);
                byte[] data1 = bos.toByteArray();
                rs.addRecord(data1, 0, data1.length);
                dos.close();
                bos.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    /**
     * arrowImages, buttonImages and hitImage reload only when null, so clearing them here forces
     * loadImages to reload them.
     */
    private void releaseImages() {
        arrowImages = null;
        fireImages = null;
        iceImage = null;
        cloudImages = null;
        buttonImages = null;
        hitImage = null;
        bannerImage = null;
        barIcons = null;
        System.gc();
    }

    private void loadImages() {
        // The archive is reopened on every call; fireImages, iceImage, cloudImages, bannerImage
        // and barIcons are always replaced.
        imageLoader = new PakArchive("/co.pak", true);
        if (arrowImages == null) {
            // The sheet is cut into 16 by 16 frames; the other sheets use their own frame sizes,
            // such as 82 by 7 for barIcons.
            arrowImages = splitImage(imageLoader.getImage("/arrow.png"), 16, 16);
        }
        fireImages = splitImage(imageLoader.getImage("/huo.png"), 20, 34);
        iceImage = imageLoader.getImage("/bing.png");
        cloudImages = splitImage(imageLoader.getImage("/yun.png"), 24, 15);
        if (buttonImages == null) {
            buttonImages = splitImage(imageLoader.getImage("/rain.png"), 7, 16);
        }
        if (hitImage == null) {
            hitImage = imageLoader.getImage("/hit.png");
        }
        bannerImage = imageLoader.getImage("/xuecao.png");
        barIcons = splitImage(imageLoader.getImage("/xue.png"), 82, 7);
    }

// ---------------------------------------------------------------------------
// GameScreen — the central game canvas.
// Holds game state and drives the update loop.
// ---------------------------------------------------------------------------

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
                        popupImage = null;
                        dImages = null;
                        qImages = null;
                        gImages = null;
                        bImages = null;
                        dRects = null;
                        qRects = null;
                        gRects = null;
                        bRects = null;
                        dAnims = null;
                        qAnims = null;
                        gAnims = null;
                        bAnims = null;
                        dFrames = null;
                        qFrames = null;
                        gFrames = null;
                        bFrames = null;

                        System.gc();
                        // dirty is true exactly when saveData[3] is nonzero. It is consumed by
                        // resetGame in the next step.
                        dirty = saveData[3] == 0 ? false : true;
                        ++sessionTimer;
                        break;
                    }
                    case 1: {
                        resetGame(dirty);
                        player.sheet = null;
                        player.pak = null;
                        player.sheet = null;
                        player.tempData = null;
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
                        cursor1Images = splitImage(currentPak.getImage("/cur1.png"), 12, 12);
                        cursor2Images = splitImage(currentPak.getImage("/cur2.png"), 14, 18);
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
                        qianImage = currentPak.getImage("/qian.png");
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
                        load1Image = null;
                        load2Image = null;
                        System.gc();
                        // Offer to refresh all city attributes once the first two cities are done
                        if (selectedServer != 4 && musicFlag == 1 && cityFlags[0] == 2 && cityFlags[1] == 2) {
                            classMenu = new ItemGrid("刷新全部城市属性?", yesNo, 20, 40, 2, 1, 110);
                            // The cursor starts on yesNo[1].
                            classMenu.cursor = 1;
                            classMenu.focus();
                            break;
                        }
                        // With selectedServer == 4 the prompt also requires storedSetting == 1.
                        if (selectedServer == 4 && storedSetting == 1 && musicFlag == 1 && cityFlags[0] == 2 && cityFlags[1] == 2) {
                            classMenu = new ItemGrid("刷新全部城市属性?", yesNo, 20, 40, 2, 1, 110);
                            classMenu.cursor = 1;
                            classMenu.focus();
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
                        popupImage = null;
                        dImages = null;
                        qImages = null;
                        gImages = null;
                        bImages = null;
                        dRects = null;
                        qRects = null;
                        gRects = null;
                        bRects = null;
                        dAnims = null;
                        qAnims = null;
                        gAnims = null;
                        bAnims = null;
                        dFrames = null;
                        qFrames = null;
                        gFrames = null;
                        bFrames = null;

                        player.sheet = null;
                        player.pak = null;
                        player.sheet = null;
                        player.tempData = null;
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
                        cursor1Images = splitImage(currentPak.getImage("/cur1.png"), 12, 12);
                        cursor2Images = splitImage(currentPak.getImage("/cur2.png"), 14, 18);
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
                        qianImage = currentPak.getImage("/qian.png");
                        cityImage = currentPak.getImage("/num.png");
                        digitImage = currentPak.getImage("/su.png");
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
                        load1Image = null;
                        load2Image = null;
                        System.gc();
                    }
                }
                break;
        }
    }

    /**
     * Drops the map-scene images that loadStage loads in steps 4 to 6.
     */
    private void releaseMapSceneImages() {
        biaoImages = null;
        cursor1Images = null;
        cursor2Images = null;
        boardImage = null;
        chengImages = null;
        qianImage = null;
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
                sharedBuffer = currentPak.readBytes("/x.spr");
                // Fresh vectors discard any earlier messages and script lines.
                activeMessages = new Vector<>();
                scriptLines = new Vector<>();
                ++loadStep;
                break;
            }
            case 1: {
                bbImages = splitImage(currentPak.getImage("/bb.png"), 16, 16);
                armData = currentPak.readBytes("/arm.arm");
                // Item count is a big-endian 16-bit value from the first two bytes, e.g. 0x01,
                // 0x2C gives 300. The high byte is not masked, so it must be below 0x80 for the
                // arrays below to be allocated.
                int itemCount = armData[0] << 8 | armData[1] & 0xFF;
                armNames = new String[itemCount];
                armDescs = new String[itemCount];
                readPairs("/arm.ars", armNames, armDescs);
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
                load1Image = null;
                load2Image = null;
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

    /** Counts entries of bagItemIds equal to 180 (type 0) or 183 (any other type). */
    private static int countItems(int type) {
        if (type == 0) {
            int count = 0;
            for (int i = 0; i < bagItemIds.length; ++i) {
                if (bagItemIds[i] == 180) {
                    ++count;
                }
            }
            return count;
        }
        int count = 0;
        for (int i = 0; i < bagItemIds.length; ++i) {
            if (bagItemIds[i] == 183) {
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
            ++cursorX;
            ++animTimer;
            switch (gameState) {
                case 11: {
                    handleMovementKeys();
                    int tileIndex;
                    // findTileAtPlayer returns -1 when no tile is under the player. Each trap
                    // resets its cell to 0, so it fires once and adds one to minesStepped.
                    if (timerRunning && cellKinds[currentCity] != 0 && (tileIndex = this.findTileAtPlayer()) != -1) {
                        if (cellStates[tileIndex] == 1) {
                            this.tradePending = true;
                            cellStates[tileIndex] = 0;
                            showMessage("踩中了狗屎", 2000, false);
                            ++minesStepped;
                        } else if (cellStates[tileIndex] == 2) {
                            // imageLoader must be loaded while in state 11. loadStage clears it in
                            // its last step.
                            effectFrames = splitImage(imageLoader.getImage("/baozha.png"), 32, 32);
                            showMessage("被城主的地雷炸了", 2000, false);
                            explosionActive = true;
                            effectTimer = 10;
                            cellStates[tileIndex] = 0;
                            ++minesStepped;
                            if (comboHit) {
                                if (comboType == 13 || comboType == 14) {
                                    if (comboType == 13) {
                                        // Damage is a share of max HP (baseMaxHp + equipHp + bonus),
                                        // rounded down. With max 400 a full hit costs 100, and
                                        // comboType 13 halves it to 50. comboType 14 takes no
                                        // damage.
                                        player.hp -= (player.baseMaxHp + player.equipHp + bonus) / 8;
                                        checkDeath();
                                    }
                                } else {
                                    player.hp -= (player.baseMaxHp + player.equipHp + bonus) / 4;
                                    checkDeath();
                                }
                            } else {
                                player.hp -= (player.baseMaxHp + player.equipHp + bonus) / 4;
                                checkDeath();
                            }
                        } else if (cellStates[tileIndex] == 3) {
                            cellStates[tileIndex] = 0;
                            ++minesStepped;
                            showMessage("踩中必杀雷", 2000, false);
                        }
                    }
                    // Threshold is 40% of max HP, multiplied before dividing so integer math keeps
                    // it. With max 250, healing starts below 100.
                    if (autoHealFlag == 1 && player.hp < (player.baseMaxHp + player.equipHp + bonus) * 40 / 100) {
                        useHealPotion();
                    }
                    // Same 40% rule for mp, e.g. maxMp 80 triggers below 32.
                    if (autoQiFlag == 1 && player.mp < player.maxMp * 40 / 100) {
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
                        if (weatherOn) {
                            // When both flags are set, scatter runs twice in one frame.
                            if (dotWeather) {
                                effects.scatter();
                            }
                            if (imageWeather) {
                                effects.scatter();
                            }
                        }
                        // Index 0 is skipped. Every later element is cast to Monster.
                        for (int i = 1; i < actorList.size(); ++i) {
                            Monster monster = (Monster) actorList.elementAt(i);
                            // onDefeated runs for every actor, including off-screen ones, before
                            // the visibility check.
                            monster.onDefeated();
                            if (!isOnScreen(monster)) continue;
                            if (monster.state != 3) {
                                updateMonster(monster);
                                checkDeath();
                                continue;
                            }
                            // facingSet latches so a state-3 actor copies the player's facing only
                            // once.
                            if (monster.facingSet) continue;
                            monster.setFacing(player.facing);
                            monster.facingSet = true;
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
                        closeMessage();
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
                        // lastSendTime is not updated here, so requestArenaPoll is called on every
                        // frame after the 4000 ms mark while battleFlag stays 2.
                        if (sendTime - lastSendTime > 4000L) {
                            requestArenaPoll();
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
                            requestDuelMove();
                            break;
                        }
                        case 2: {
                            if (battleFlag != 2) break;
                            sendTime = System.currentTimeMillis();
                            if (sendTime - lastSendTime > 4000L) {
                                requestArenaPoll();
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
                        helpTextPanel.animateScroll();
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
                    // Pointer input is ignored while mailDetailMenu is open.
                    if (mailDetailMenu == null) {
                        this.updateWorldMap();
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
                        // Until the request has failed, loadSavedData is polled every frame. Once it
                        // has, the request is abandoned: busy is cleared, bufferedState is
                        // restored and the connection is released.
                        if (!connection.hasFailed()) {
                            loadSavedData();
                            break;
                        }
                        busy = false;
                        gameState = bufferedState;
                        connection.release();
                        connection = null;
                        System.gc();
                        showMessage("网络无法连接", 2000, false);
                    } catch (Exception e) {
                    }
                    break;
                }
            }
            // No repaint once -1 is set, so nothing is drawn after exit is requested.
            if (gameState != -1) {
                refresh();
            }
            System.currentTimeMillis();
            // Busy-waits with yield until frameCount ms have passed since the frame began. If the
            // update ran longer, the next frame starts at once. A value of 0 or less never waits.
            while (System.currentTimeMillis() - frameStartTime < frameCount) {
                Thread.yield();
            }
        }
        // Settings are saved only after the loop leaves on state -1.
        AppConfig.saveAndExit();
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

    // 90/180/270 rotate the image; 8192 mirrors it horizontally, 16384 vertically
    private static Image rotateImage(Image image, int angle) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        int[] turned = new int[width * height];
        switch (angle) {
            // Any other value returns the same image unchanged.
            default: {
                return image;
            }
            case 90: {
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int i = 0; i < height; ++i) {
                    for (int j = 0; j < width; ++j) {
                        // The output is height wide and width tall. Source pixel (row i, col j)
                        // moves to row width-1-j, col i.
                        turned[(width - 1 - j) * height + i] = pixels[i * width + j];
                    }
                }
                image = Image.createRGBImage(turned, height, width, true);
                break;
            }
            case 180: {
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int i = 0; i < width * height; ++i) {
                    turned[width * height - i - 1] = pixels[i];
                }
                image = Image.createRGBImage(turned, width, height, true);
                break;
            }
            case 270: {
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int i = 0; i < height; ++i) {
                    for (int j = 0; j < width; ++j) {
                        // Source pixel (row i, col j) moves to row j, col height-1-i in the swapped
                        // height-by-width buffer.
                        turned[j * height + (height - 1 - i)] = pixels[i * width + j];
                    }
                }
                image = Image.createRGBImage(turned, height, width, true);
                break;
            }
            case 8192: {
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int i = 0; i < height; ++i) {
                    // The mirror is done in place on pixels. With an odd width the middle column
                    // stays put.
                    for (int j = 0; j < width / 2; ++j) {
                        int swap = pixels[i * width + j];
                        pixels[i * width + j] = pixels[i * width + (width - j - 1)];
                        pixels[i * width + (width - j - 1)] = swap;
                    }
                }
                image = Image.createRGBImage(pixels, width, height, true);
                break;
            }
            case 16384: {
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int i = 0; i < width; ++i) {
                    for (int j = 0; j < height / 2; ++j) {
                        int swap = pixels[j * width + i];
                        pixels[j * width + i] = pixels[(height - 1 - j) * width + i];
                        pixels[(height - 1 - j) * width + i] = swap;
                    }
                }
                image = Image.createRGBImage(pixels, width, height, true);
            }
        }
        return image;
    }

    public static void drawRotatedImage(Graphics graphics, Image image, int x, int y, int angle) {
        // A rotation of 0 skips the pixel copy. Otherwise a new image is built on every call.
        Image turned = angle != 0 ? GameScreen.rotateImage(image, angle) : image;
        // 20 is TOP|LEFT, so (x, y) is the top-left corner.
        graphics.drawImage(turned, x, y, 20);
    }

    public static void drawOutlinedString(Graphics graphics, String string, int x, int y, int outlineColor, int fillColor) {
        graphics.setColor(outlineColor);
        // The four one-pixel offsets in outlineColor form the outline. The fill in fillColor must be
        // drawn last to sit on top.
        graphics.drawString(string, x - 1, y, 20);
        graphics.drawString(string, x + 1, y, 20);
        graphics.drawString(string, x, y - 1, 20);
        graphics.drawString(string, x, y + 1, 20);
        graphics.setColor(fillColor);
        graphics.drawString(string, x, y, 20);
    }

    public static Image[] splitImage(Image image, int cellWidth, int cellHeight) {
        if (image == null) {
            return null;
        }
        int offset = 0;
        // Pixels past the last whole tile on the right or bottom are dropped.
        int cols = image.getWidth() / cellWidth;
        int rows = image.getHeight() / cellHeight;
        Image[] cells = new Image[cols * rows];
        int[] pixels = new int[cellWidth * cellHeight];
        Image cell = Image.createImage(cellWidth, cellHeight);
        // The source is shifted left by cellWidth for each tile. For a 64-wide image with 16-px
        // tiles, tile 5 has offset = -80, giving srcX = -16 and srcY = -cellHeight, so column 1 of
        // row 1 lands at the origin. The offsets assume the width is a whole number of tiles.
        for (int i = 0; i < cols * rows; ++i) {
            Graphics graphics;
            int srcX = offset % image.getWidth();
            int srcY = offset / image.getWidth() * cellHeight;
            (graphics = cell.getGraphics()).setColor(0xFFFFFF);
            graphics.fillRect(0, 0, cell.getWidth(), cell.getHeight());
            graphics.drawImage(image, srcX, srcY, 0);
            cell.getRGB(pixels, 0, cellWidth, 0, 0, cellWidth, cellHeight);
            // pixels in the key colour become transparent
            for (int j = 0; j < pixels.length; ++j) {
                if (pixels[j] != backgroundColor) continue;
                pixels[j] = 0;
            }
            cells[i] = Image.createRGBImage(pixels, cellWidth, cellHeight, true);
            offset -= cellWidth;
        }
        return cells;
    }

    public static String[] wrapText(String string, int maxWidth) {
        int i;
        String line;
        int lineStart = 0;
        int lineWidth = 0;
        Vector vector = new Vector();
        // The trailing newline forces the last partial line to be flushed. A null string wraps as
        // the text "null".
        String text = String.valueOf(string) + '\n';
        for (i = 0; i < text.length(); ++i) {
            lineWidth += smallFont.charWidth(text.charAt(i));
            // A line closes when the width reaches maxWidth or at a newline. The character that
            // crossed the limit begins the next line, and newline characters are dropped.
            if (lineWidth < maxWidth && text.charAt(i) != '\n') continue;
            line = text.substring(lineStart, i);
            vector.addElement(line);
            lineStart = i;
            if (text.charAt(i) == '\n') {
                ++lineStart;
            }
            lineWidth = 0;
        }
        String[] lines = new String[vector.size()];
        for (i = 0; i < vector.size(); ++i) {
            lines[i] = (String)vector.elementAt(i);
        }
        return lines;
    }

    /**
     * boxCount must be set before this runs, since it sizes the box arrays.
     */
    private void resetGame(boolean bl) {
        this.accountKey = "0";
        this.gold = 0;
        bagItemIds = new short[36];
        bagItemLevels = new byte[36];
        bagItemKinds = new byte[36];
        avatarIds = new short[boxCount];
        bankLevels = new byte[boxCount];
        bankCounts = new byte[boxCount];
        for (int i = 0; i < 36; ++i) {
            // -1 marks an empty slot id and level.
            GameScreen.bagItemIds[i] = -1;
            GameScreen.bagItemLevels[i] = 0;
            GameScreen.bagItemKinds[i] = -1;
        }
        for (int i = 0; i < GameScreen.boxCount; ++i) {
            GameScreen.avatarIds[i] = -1;
            GameScreen.bankLevels[i] = 0;
            GameScreen.bankCounts[i] = 0;
        }
        player = null;
        player = new SpellEffect();
        player.heroFlag = 1;
        player.roleName = "";
        // player must exist before this call and before addItem, since both use it.
        this.expToNextLevel = GameScreen.expForLevel();
        addItem((short)180, (byte)5, false);
        addItem((short)180, (byte)5, false);
        addItem((short)183, (byte)5, false);
        addItem((short)184, (byte)0, false);
        for (int i = 0; i < this.cityFlags.length; ++i) {
            this.cityFlags[i] = 0;
        }
        this.cityFlags[0] = 1;
        this.cityFlags[1] = 1;
        this.cityFlags[26] = 3;
        this.cityFlags[27] = 4;
        this.cityFlags[28] = 5;
        // Loaded data overwrites the defaults above. If the store or record 1 is missing, the
        // defaults simply stand.
        if (bl) {
            try {
                RecordStore recordStore = RecordStore.openRecordStore(new StringBuffer("ZG312SAVE").append(this.defaultName).toString(), true);
                try {
                    this.readSaveData(recordStore.getRecord(1));
                } finally {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception exception) {
            }
            System.gc();
        }
        System.gc();
    }

    /**
     * The field order here must match saveGame exactly. Any read failure keeps the values read so
     * far and leaves the rest at the resetGame defaults. The item and box loops assume boxCount is
     * the same as when the record was written.
     */
    private void readSaveData(byte[] byArray) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.accountKey = dataInputStream.readUTF();
            this.scrollX = dataInputStream.readInt();
            this.scrollY = dataInputStream.readInt();
            player.roleName = dataInputStream.readUTF();
            player.level = dataInputStream.readInt();
            player.exp = dataInputStream.readInt();
            this.gold = dataInputStream.readInt();
            this.expToNextLevel = dataInputStream.readInt();
            player.hp = dataInputStream.readInt();
            player.baseMaxHp = dataInputStream.readInt();
            player.mp = dataInputStream.readInt();
            player.maxMp = dataInputStream.readInt();
            player.baseAttack = dataInputStream.readInt();
            player.baseDefense = dataInputStream.readInt();
            player.speed = dataInputStream.readInt();
            player.baseAgility = dataInputStream.readInt();
            player.reputation = dataInputStream.readInt();
            player.equipHp = dataInputStream.readInt();
            player.equipAttack = dataInputStream.readInt();
            player.equipDefense = dataInputStream.readInt();
            player.equipAgility = dataInputStream.readInt();
            player.counter = dataInputStream.readInt();
            for (int i = 0; i < 36; ++i) {
                GameScreen.bagItemIds[i] = dataInputStream.readShort();
                GameScreen.bagItemLevels[i] = dataInputStream.readByte();
                GameScreen.bagItemKinds[i] = dataInputStream.readByte();
            }
            for (int i = 0; i < GameScreen.boxCount; ++i) {
                GameScreen.avatarIds[i] = dataInputStream.readShort();
                GameScreen.bankLevels[i] = dataInputStream.readByte();
                GameScreen.bankCounts[i] = dataInputStream.readByte();
            }
            // Only the first two city flags are stored; flags 26 to 28 keep the values resetGame
            // put there.
            this.cityFlags[0] = dataInputStream.readByte();
            this.cityFlags[1] = dataInputStream.readByte();
            this.myGuildName = dataInputStream.readUTF();
            this.myGuildTag = dataInputStream.readUTF();
            this.myGuildRank = dataInputStream.readByte();
            this.missionItemCount = dataInputStream.readInt();
            this.missionItemId = dataInputStream.readInt();
            // saveGame always writes 10 in this slot, so a reloaded warehouseCount is 10.
            this.warehouseCount = dataInputStream.readInt();
            this.spouseWarNo = dataInputStream.readUTF();
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception exception) {
            return;
        }
    }

    // splits "|"-terminated fields alternately into the two arrays
    private static void readPairs(String path, String[] names, String[] descs) {
        String text = GameScreen.currentPak.readText(path);
        int field = 0;
        int start = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) != '|') continue;
            String value = text.substring(start, i);
            if (field % 2 == 0) {
                names[field / 2] = value;
            } else {
                descs[field / 2] = value;
            }
            ++field;
            start = i + 1;
        }
    }

    private void saveGame() {
        // An hp of zero or below goes through addHp and addMp before the snapshot, so that
        // state is what gets written.
        if (player.hp <= 0) {
            this.addHp(player.baseMaxHp + player.equipHp + this.bonus);
            this.addMp(player.maxMp);
        }
        // This is set before saveSettings so that call sees it.
        saveData[3] = 1;
        this.saveSettings();
        Object object = null;
        Object object2 = null;
        // The slot label is the name followed by the level, e.g. "name 12级".
        this.updateRecord(String.valueOf(String.valueOf(this.defaultName)) + " " + player.level + "级", this.defaultName);
        try {
            RecordStore recordStore;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(this.accountKey);
            dataOutputStream.writeInt(this.scrollX);
            dataOutputStream.writeInt(this.scrollY);
            dataOutputStream.writeUTF(player.roleName);
            dataOutputStream.writeInt(player.level);
            dataOutputStream.writeInt(player.exp);
            dataOutputStream.writeInt(this.gold);
            dataOutputStream.writeInt(this.expToNextLevel);
            dataOutputStream.writeInt(player.hp);
            dataOutputStream.writeInt(player.baseMaxHp);
            dataOutputStream.writeInt(player.mp);
            dataOutputStream.writeInt(player.maxMp);
            dataOutputStream.writeInt(player.baseAttack);
            dataOutputStream.writeInt(player.baseDefense);
            dataOutputStream.writeInt(player.speed);
            dataOutputStream.writeInt(player.baseAgility);
            dataOutputStream.writeInt(player.reputation);
            dataOutputStream.writeInt(player.equipHp);
            dataOutputStream.writeInt(player.equipAttack);
            dataOutputStream.writeInt(player.equipDefense);
            dataOutputStream.writeInt(player.equipAgility);
            dataOutputStream.writeInt(player.counter);
            for (int i = 0; i < 36; ++i) {
                dataOutputStream.writeShort(GameScreen.bagItemIds[i]);
                dataOutputStream.writeByte(GameScreen.bagItemLevels[i]);
                dataOutputStream.writeByte(GameScreen.bagItemKinds[i]);
            }
            for (int i = 0; i < GameScreen.boxCount; ++i) {
                dataOutputStream.writeShort(GameScreen.avatarIds[i]);
                dataOutputStream.writeByte(GameScreen.bankLevels[i]);
                dataOutputStream.writeByte(GameScreen.bankCounts[i]);
            }
            dataOutputStream.writeByte(this.cityFlags[0]);
            dataOutputStream.writeByte(this.cityFlags[1]);
            dataOutputStream.writeUTF(this.myGuildName);
            dataOutputStream.writeUTF(this.myGuildTag);
            dataOutputStream.writeByte(this.myGuildRank);
            dataOutputStream.writeInt(this.missionItemCount);
            dataOutputStream.writeInt(this.missionItemId);
            // This slot is read back into warehouseCount, but a fixed 10 is written here.
            dataOutputStream.writeInt(10);
            dataOutputStream.writeUTF(this.spouseWarNo);
            // The store holds one snapshot. Record 1 is overwritten when any record exists.
            // Otherwise it is added, and in a fresh store it gets id 1, which resetGame reads
            // back.
            RecordStore recordStore2 = recordStore = RecordStore.openRecordStore(new StringBuffer("ZG312SAVE").append(this.defaultName).toString(), true);
            if (recordStore2.getNumRecords() > 0) {
                recordStore2.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            } else {
                recordStore2.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            return;
        }
    }

    private static void releaseMapData() {
        GameScreen.actorList.removeAllElements();
        GameScreen.actorList = null;
        // An empty Vector replaces the list rather than null, so later adds still work.
        GameScreen.actorList = new Vector();
        GameScreen.popupImage = null;
        GameScreen.dImages = null;
        qImages = null;
        gImages = null;
        bImages = null;
        dRects = null;
        qRects = null;
        gRects = null;
        bRects = null;
        dAnims = null;
        qAnims = null;
        gAnims = null;
        bAnims = null;
        dFrames = null;
        qFrames = null;
        gFrames = null;
        bFrames = null;
        System.gc();
    }

    private static boolean hasSaveRecord(String string) {
        try {
            RecordStore recordStore;
            // Opening with create set means a missing store is created empty and reports false.
            // It is closed again, so that deleting the role can delete it.
            int records = (recordStore = RecordStore.openRecordStore(string, true)).getNumRecords();
            recordStore.closeRecordStore();
            return records > 0;
        }
        catch (Exception exception) {
            return false;
        }
    }

    private static int parseNumber(String string) {
        return parseIntSafe(string);
    }

    /**
     * This gives the experience needed at the current level, in bands of ten levels. Level 2 needs
     * 100*(4+2-1) = 500. Level 12 needs 13100 + 1*(1000+2*100) = 14300. Level 200 needs 677300 +
     * 100*5000 = 1177300. Levels outside 1 to 200 return 0.
     */
    private static int expForLevel() {
        if (player.level == 1) {
            return 100;
        }
        if (player.level >= 2 && player.level <= 11) {
            return 100 * (player.level * player.level + player.level - 1);
        }
        if (player.level >= 12 && player.level <= 21) {
            return 13100 + (player.level - 11) * (1000 + (player.level - 10) * 100);
        }
        if (player.level >= 22 && player.level <= 31) {
            return 34100 + (player.level - 21) * (1100 + (player.level - 20) * 120);
        }
        if (player.level >= 32 && player.level <= 41) {
            return 58300 + (player.level - 31) * (1200 + (player.level - 30) * 140);
        }
        if (player.level >= 42 && player.level <= 51) {
            return 85700 + (player.level - 41) * (1300 + (player.level - 40) * 150);
        }
        if (player.level >= 52 && player.level <= 61) {
            return 144700 + (player.level - 51) * (2600 + (player.level - 50) * 450);
        }
        if (player.level >= 62 && player.level <= 71) {
            return 220200 + (player.level - 61) * (3000 + (player.level - 60) * 500);
        }
        if (player.level >= 72 && player.level <= 81) {
            return 305200 + (player.level - 71) * (3400 + (player.level - 70) * 650);
        }
        if (player.level >= 82 && player.level <= 91) {
            return 410700 + (player.level - 81) * (3800 + (player.level - 80) * 900);
        }
        if (player.level >= 92 && player.level <= 99) {
            return 547700 + (player.level - 91) * (4500 + (player.level - 90) * 1300);
        }
        if (player.level >= 100 && player.level <= 200) {
            return 677300 + (player.level - 100) * 5000;
        }
        return 0;
    }

    private void levelUp() {
        // Level 200 is the cap; at 200 nothing changes.
        if (player.level < 200) {
            levelUpImage = imageLoader.getImage("/shengji.png");
            player.baseMaxHp += 10;
            player.hp = player.baseMaxHp + player.equipHp + this.bonus;
            player.maxMp += 10;
            player.mp = player.maxMp;
            // The clamp brings mp, which has already copied maxMp, down with it.
            if (player.maxMp > 2000) {
                player.maxMp = 2000;
                player.mp = player.maxMp;
            }
            // Each stat gains 1 to 5 when nextRandomAbs is non-negative.
            player.baseAttack += GameScreen.nextRandomAbs() % 5 + 1;
            player.baseDefense += GameScreen.nextRandomAbs() % 5 + 1;
            // The level rises before expForLevel, so expToNextLevel becomes the requirement for the new
            // level.
            ++player.level;
            ++player.baseAgility;
            this.expToNextLevel = GameScreen.expForLevel();
            player.exp = 0;
            // The game is saved before setState, so the snapshot holds the new level with exp 0.
            this.saveGame();
            player.setState((byte)15);
        }
    }

	/**
	 * Drops every image and archive of the current map, rebuilds the player's four equipment image
	 * sets, then opens packName as currentPak. Each old reference is cleared and System.gc()
	 * requested before the next archive is created, so the previous one can be collected first.
	 */
	private void enterMap(String packName) {
		releaseBackdrop();
		releaseMapData();
		if (effects != null) {
			effects = null;
		}
		System.gc();
		backdrop = null;
		itemNames = null;
		releaseMapData();
		collisionMap = null;
		if (portraitImage != null) {
			portraitImage = null;
		}
		currentPak = null;
		System.gc();
		captureTimer = 30;
		timerRunning = false;
		gameState = 13;
		releaseMapSceneImages();
		System.gc();
		// the image set of each equipment slot is picked from the equipped item id
		if (avatarIds[0] == -1) {
			player.pak = null;
			player.wqImages = null;
			System.gc();
			player.pak = new PakArchive("/wt.pak", true);
			player.wqImages = new Image[player.wqRects.length];
			player.loadWqImages("/w1.png");
			// The archive is needed only while the images are cut out and is released right after.
			player.pak = null;
			System.gc();
		} else if (avatarIds[0] != -1) {
			player.pak = null;
			player.pak = new PakArchive("/wt.pak", true);
			int imgIndex = 1;
			if ((avatarIds[0] == 120) || (avatarIds[0] == 121)
					|| (avatarIds[0] == 122) || (avatarIds[0] == 123)
					|| (avatarIds[0] == 124) || (avatarIds[0] == 125)) {
				imgIndex = 1;
			} else if ((avatarIds[0] == 126) || (avatarIds[0] == 127)
					|| (avatarIds[0] == 128)) {
				imgIndex = 2;
			} else if ((avatarIds[0] == 129) || (avatarIds[0] == 130)
					|| (avatarIds[0] == 131)) {
				imgIndex = 3;
			} else if ((avatarIds[0] == 132) || (avatarIds[0] == 133)
					|| (avatarIds[0] == 134)) {
				imgIndex = 4;
			}
			player.wqImages = null;
			System.gc();
			player.wqImages = new Image[player.wqRects.length];
			player.loadWqImages(new StringBuffer().append("/w").append(imgIndex)
					.append(".png").toString());
			player.pak = null;
			System.gc();
		}
		// An empty slot loads /tou0.png. Ids 135–140 use /tou1, then each group of three up to 149
		// uses /tou2 to /tou4, and any other id gets /tou1.png.
		if (avatarIds[1] == -1) {
			player.pak = null;
			player.touImages = null;
			System.gc();
			player.pak = new PakArchive("/tt.pak", true);
			player.touImages = new Image[player.touRects.length];
			player.loadTouImages("/tou0.png");
			player.pak = null;
			System.gc();
		} else if (avatarIds[1] != -1) {
			int imgIndex = 1;
			if ((avatarIds[1] == 135) || (avatarIds[1] == 136)
					|| (avatarIds[1] == 137) || (avatarIds[1] == 138)
					|| (avatarIds[1] == 139) || (avatarIds[1] == 140)) {
				imgIndex = 1;
			} else if ((avatarIds[1] == 141) || (avatarIds[1] == 142)
					|| (avatarIds[1] == 143)) {
				imgIndex = 2;
			} else if ((avatarIds[1] == 144) || (avatarIds[1] == 145)
					|| (avatarIds[1] == 146)) {
				imgIndex = 3;
			} else if ((avatarIds[1] == 147) || (avatarIds[1] == 148)
					|| (avatarIds[1] == 149)) {
				imgIndex = 4;
			}
			player.touImages = null;
			player.pak = null;
			System.gc();
			player.pak = new PakArchive("/tt.pak", true);
			player.touImages = new Image[player.touRects.length];
			player.loadTouImages(new StringBuffer().append("/tou").append(
					imgIndex).append(".png").toString());
			player.pak = null;
			System.gc();
		}
		// An empty slot loads /y0.png. Ids 150–155 use /y1, then each group of three up to 164
		// uses /y2 to /y4, and any other id gets /y1.png.
		if (avatarIds[2] == -1) {
			player.pak = null;
			player.ytImages = null;
			System.gc();
			player.pak = new PakArchive("/yt.pak", true);
			player.ytImages = new Image[player.ytRects.length];
			player.loadYtImages("/y0.png");
			player.pak = null;
			System.gc();
		} else if (avatarIds[2] != -1) {
			int imgIndex = 1;
			if ((avatarIds[2] == 150) || (avatarIds[2] == 151)
					|| (avatarIds[2] == 152) || (avatarIds[2] == 153)
					|| (avatarIds[2] == 154) || (avatarIds[2] == 155)) {
				imgIndex = 1;
			} else if ((avatarIds[2] == 156) || (avatarIds[2] == 157)
					|| (avatarIds[2] == 158)) {
				imgIndex = 2;
			} else if ((avatarIds[2] == 159) || (avatarIds[2] == 160)
					|| (avatarIds[2] == 161)) {
				imgIndex = 3;
			} else if ((avatarIds[2] == 162) || (avatarIds[2] == 163)
					|| (avatarIds[2] == 164)) {
				imgIndex = 4;
			}
			player.ytImages = null;
			player.pak = null;
			System.gc();
			player.pak = new PakArchive("/yt.pak", true);
			player.ytImages = new Image[player.ytRects.length];
			player.loadYtImages(new StringBuffer().append("/y").append(imgIndex)
					.append(".png").toString());
			player.pak = null;
			System.gc();
		}
		// An empty slot loads /x0.png. Ids 165–170 use /x1, then each group of three up to 179
		// uses /x2 to /x4. Any other id also gets /x0.png, because imgIndex starts at 0 here.
		if (avatarIds[3] == -1) {
			player.pak = null;
			player.xImages = null;
			System.gc();
			player.pak = new PakArchive("/xt.pak", true);
			player.xImages = new Image[player.xRects.length];
			player.loadXImages("/x0.png");
			player.pak = null;
			System.gc();
		} else if (avatarIds[3] != -1) {
			int imgIndex = 0;
			if ((avatarIds[3] == 165) || (avatarIds[3] == 166)
					|| (avatarIds[3] == 167) || (avatarIds[3] == 168)
					|| (avatarIds[3] == 169) || (avatarIds[3] == 170)) {
				imgIndex = 1;
			} else if ((avatarIds[3] == 171) || (avatarIds[3] == 172)
					|| (avatarIds[3] == 173)) {
				imgIndex = 2;
			} else if ((avatarIds[3] == 174) || (avatarIds[3] == 175)
					|| (avatarIds[3] == 176)) {
				imgIndex = 3;
			} else if ((avatarIds[3] == 177) || (avatarIds[3] == 178)
					|| (avatarIds[3] == 179)) {
				imgIndex = 4;
			}
			player.xImages = null;
			player.pak = null;
			System.gc();
			player.pak = new PakArchive("/xt.pak", true);
			player.xImages = new Image[player.xRects.length];
			player.loadXImages(new StringBuffer().append("/x").append(imgIndex)
					.append(".png").toString());
			player.pak = null;
			System.gc();
		}
		// The map pack is opened only after the equipment archives are released, so these
		// references hold at most one archive at a time.
		currentPackName = packName;
		currentPak = null;
		System.gc();
		currentPak = new PakArchive(packName, true);
		loadImages();
	}

	private byte tileAt(int x, int y, int layer) {
		// Tiles are stored row by row, so x must be in [0, mapCols) and y in [0, mapRows).
		return tileFlagAt(mapCols * y + x, layer);
	}

	private byte tileFlagAt(int mapIndex, int layer) {
		// Each tile holds two bytes after the four header bytes, so the byte for a tile sits at 4
		// + 2 * index + layer, and layer must be 0 or 1. With 20 columns, tile (3, 2) on layer 1
		// reads byte 4 + 2 * 43 + 1 = 91.
		return (byte) Math.abs(collisionMap[mapIndex * 2 + layer + 4]);
	}

	/**
	 * boxWidth is the read cursor into collisionMap and must be 0 before a new map is read.
	 */
	private byte readByte() {
		byte value = collisionMap[boxWidth];
		boxWidth++;
		return value;
	}

	private boolean loadMap(String mapName, String imageName) {
		if (effects != null) {
			effects = null;
		}
		System.gc();
		backdrop = null;
		itemNames = null;
		releaseMapData();
		collisionMap = null;
		if (portraitImage != null) {
			portraitImage = null;
		}
		System.gc();
		// gameMode stays 4 while the map is read and becomes 3 only after every table and the
		// backdrop are in place.
		gameMode = 4;
		mapOffsetY = 0;
		mapOffsetX = 0;
		itemNames = null;
		releaseMapData();
		idleTimer = 0;
		// The player is appended to actorList on every load, and resetState resets it before the new
		// map is read.
		actorList.addElement(player);
		player.resetState();
		boxWidth = 0;
		collisionMap = currentPak.readBytes(mapName);
		// header: columns, rows, tile width, tile height
		mapCols = readByte();
		mapRows = readByte();
		tileWidth = readByte();
		tileHeight = readByte();
		mapData = new byte[mapCols][mapRows];
		tileAttrY = new byte[mapCols][mapRows];
		// The data is row-major, with y outer and x inner, while mapData and tileAttrY are indexed
		// [x][y]. Each tile's first byte goes to mapData and its second to tileAttrY, the same
		// pairs tileFlagAt reads.
		for (int y = 0; y < mapRows; y++) {
			for (int x = 0; x < mapCols; x++) {
				mapData[x][y] = (byte) Math.abs(collisionMap[boxWidth]);
				boxWidth += 1;
				tileAttrY[x][y] = (byte) Math.abs(collisionMap[boxWidth]);
				boxWidth += 1;
			}
		}
		// named entries: 2-byte id, 1-byte length, then the name bytes
		byte nameCount = readByte();
		itemNames = new String[nameCount];
		itemIds = new int[nameCount];
		int entry = 0;
		for (int n = 0; n < nameCount; n++) {
			// The first byte read is the high byte and keeps its sign; only the low byte is
			// masked. Bytes 0x01 and 0x2C give 300.
			int id = (readByte() << 8) | (readByte() & 0x000000ff);
			byte length = readByte();
			itemIds[entry] = id;
			// Decoded with the platform default charset. Because length is a signed byte, a name
			// can be at most 127 bytes.
			String str = new String(collisionMap, boxWidth, length);
			boxWidth += length;
			itemNames[entry] = str;
			entry++;
		}
		hpValue = readByte();
		loadMapImage(imageName);
		// Number of tiles across one row of the tile-set image. A 160-pixel-wide image with
		// 16-pixel tiles gives 10.
		imageScale = backdrop.getWidth() / tileWidth;
		cursorY = MainCanvas.screenWidth / tileWidth;
		listCounter = MainCanvas.screenHeight / tileHeight;
		// Rounds up so a partly visible tile column is still covered. A 180-pixel screen with
		// 16-pixel tiles gives 11, which is raised to 12.
		if (cursorY * tileWidth != MainCanvas.screenWidth) {
			cursorY++;
		}
		if (listCounter * tileHeight != MainCanvas.screenHeight) {
			listCounter++;
		}
		gameMode = 3;
		return true;
	}

	private void releaseBackdrop() {
		// Every map load passes through here, so it always leaves player.ready true.
		if (!player.ready) {
			player.ready = true;
		}
		backdrop = null;
		System.gc();
	}

	private void loadMapImage(String imgPath) {
		releaseBackdrop();
		// actionType selects the archive: 0 opens /zmap1.pak.
		String pakName = new StringBuffer().append("/zmap").append(
				actionType + 1).append(".pak").toString();
		PakArchive pakFile = new PakArchive(pakName, true);
		backdrop = pakFile.getImage(imgPath);
		System.gc();
	}

	private int findTileIndex(int targetValue) {
		for (int idx = 0; idx < itemIds.length; idx++) {
			// Returns the first index whose id matches and whose name is set, or -1 when none
			// does.
			if ((targetValue == itemIds[idx]) && (itemNames[idx] != null)) {
				return idx;
			}
		}
		return -1;
	}

	public static boolean isSpecialCode(int itemId) {
		return (itemId == 6) || (itemId == 53) || (itemId == 5);
	}

	private void useHealPotion() {
		int potionIndex = -1;
		// The loop does not stop at a match, so the last slot holding id 180 is used.
		for (int idx = 0; idx < bagItemIds.length; idx++) {
			if (bagItemIds[idx] == 180) {
				potionIndex = idx;
			}
		}
		// With no potion nothing happens and no message is shown.
		if (potionIndex != -1) {
			int healAmount = readMapValue(bagItemIds[potionIndex], 4,
					bagItemLevels[potionIndex]);
			addHp(readMapValue(bagItemIds[potionIndex], 4,
					bagItemLevels[potionIndex]));
			// The whole slot is emptied, whatever its count.
			bagItemIds[potionIndex] = -1;
			bagItemLevels[potionIndex] = 0;
			bagItemKinds[potionIndex] = -1;
			messageType = 2;
			messageTimer = 20;
			messageText = new StringBuffer().append("恢复了").append(healAmount)
					.append("点血").toString();
		}
	}

	private void useQiPotion() {
		int potionIndex = -1;
		// Works like useHealPotion but for id 183: it reads field 5 and adds energy.
		for (int idx = 0; idx < bagItemIds.length; idx++) {
			if (bagItemIds[idx] == 183) {
				potionIndex = idx;
			}
		}
		if (potionIndex != -1) {
			int qiAmount = readMapValue(bagItemIds[potionIndex], 5,
					bagItemLevels[potionIndex]);
			addMp(readMapValue(bagItemIds[potionIndex], 5,
					bagItemLevels[potionIndex]));
			bagItemIds[potionIndex] = -1;
			bagItemLevels[potionIndex] = 0;
			bagItemKinds[potionIndex] = -1;
			messageType = 2;
			messageTimer = 20;
			messageText = new StringBuffer().append("恢复了").append(qiAmount)
					.append("点气").toString();
		}
	}

	private void showMarryForm() {
		// Commands are rebuilt each time the form opens, so the field always holds the instance on
		// the form shown last.
		formOkCommand = new Command("确定", 4, 0);
		formBackCommand = new Command("返回", 2, 0);
		Form form = new Form("结婚");
		// Command type 4 is OK and 2 is BACK. inputField is shared by the marry, send and trade
		// forms, so its content belongs to whichever of them was shown last.
		inputField = new TextField("对方战号:", "", 8, TextField.NUMERIC);
		form.append(inputField);
		form.addCommand(formOkCommand);
		form.addCommand(formBackCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showAllianceListEntry() {
		loginOkCommand = new Command("确定", 4, 0);
		loginBackCommand = new Command("返回", 2, 0);
		Form form = new Form("\u5206\u914d\u7269\u54c1");
		inputField = new TextField("对方战号:", "", 8, TextField.NUMERIC);
		form.append(inputField);
		form.addCommand(loginOkCommand);
		form.addCommand(loginBackCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	// Option 1 of the city chooser is 埋雷 (lay a mine) or 预定攻城 (book an attack), by the menu
	// built for the city.
	private void payEntryFee() {
		if (allianceCityMenu.labels[1].compareTo("埋雷") == 0) {
			requestLayMine();
		} else {
			showAttackForm();
		}
	}

	// Ends the game loop; run() then saves the settings and the MIDlet ends.
	private void quitGame() {
		gameState = -1;
	}

	private void showSendForm() {
		formClearCommand = new Command("确定", 4, 0);
		formPrevCommand = new Command("返回", 2, 0);
		Form form = new Form("发信");
		inputField = new TextField("对方战号:", "", 8, TextField.NUMERIC);
		form.append(inputField);
		form.addCommand(formClearCommand);
		form.addCommand(formPrevCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showLetterForm() {
		formNextCommand = new Command("确定", 4, 0);
		// Uses the same back command field as showSendForm, so back from either form arrives as
		// formPrevCommand.
		formPrevCommand = new Command("返回", 2, 0);
		Form form = new Form("发信");
		formField = new TextField("内容:", "", 20, TextField.ANY);
		form.append(formField);
		form.addCommand(formNextCommand);
		form.addCommand(formPrevCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showTradeForm() {
		mailSendCommand = new Command("确定", 4, 0);
		mailReplyCommand = new Command("返回", 2, 0);
		Form form = new Form("交易");
		inputField = new TextField("对方战号:", "", 8, TextField.NUMERIC);
		form.append(inputField);
		form.addCommand(mailSendCommand);
		form.addCommand(mailReplyCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showPriceForm() {
		mailBackCommand = new Command("确定", 4, 0);
		// mailReplyCommand is shared with showTradeForm.
		mailReplyCommand = new Command("返回", 2, 0);
		Form form = new Form("交易");
		mailField = new TextField("价格:", "", 8, TextField.NUMERIC);
		form.append(mailField);
		form.addCommand(mailBackCommand);
		form.addCommand(mailReplyCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showAttackForm() {
		chatOkCommand = new Command("确定", 4, 0);
		chatBackCommand = new Command("返回", 2, 0);
		Form form = new Form("预定攻城");
		// The field limits input only to two digits, so up to 99 can be typed; the 0 to 23 range
		// appears only in the hint text.
		chatField = new TextField("攻城时间:", "", 2, TextField.NUMERIC);
		form.append(chatField);
		form.append("请输入0到23的任意数字");
		form.addCommand(chatOkCommand);
		form.addCommand(chatBackCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showLeaderMsgForm() {
		acceptCommand = new Command("确定", 4, 0);
		declineCommand = new Command("返回", 2, 0);
		Form form = new Form("发布盟主留言");
		accountField = new TextField("盟主留言:", "", 20, TextField.ANY);
		form.append(accountField);
		form.addCommand(acceptCommand);
		form.addCommand(declineCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showCityMsgForm() {
		registerOkCommand = new Command("确定", 4, 0);
		registerBackCommand = new Command("返回", 2, 0);
		Form form = new Form("发布城主留言");
		accountField = new TextField("城主留言:", "", 20, TextField.ANY);
		form.append(accountField);
		form.addCommand(registerOkCommand);
		form.addCommand(registerBackCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showGuildCreateForm() {
		loginRegisterCommand = new Command("确定", 4, 0);
		loginExitCommand = new Command("返回", 2, 0);
		Form form = new Form("创建战盟");
		userField = new TextField("战盟名称:", "", 6, TextField.ANY);
		passwordField = new TextField("战盟简介:", "", 20, TextField.ANY);
		form.append(userField);
		form.append("请输入英文，数字，中文，不要用符号");
		form.append(passwordField);
		form.addCommand(loginRegisterCommand);
		form.addCommand(loginExitCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showMailForm() {
		guildOkCommand = new Command("确定", 4, 0);
		guildBackCommand = new Command("返回", 2, 0);
		Form form = new Form("给全体盟员发信");
		guildField = new TextField("发信内容:", "", 30, TextField.ANY);
		form.append(guildField);
		form.addCommand(guildOkCommand);
		form.addCommand(guildBackCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showIntroForm() {
		priceOkCommand = new Command("确定", 4, 0);
		priceBackCommand = new Command("返回", 2, 0);
		Form form = new Form("战盟简介");
		passwordField = new TextField("战盟简介:", "", 20, TextField.ANY);
		form.append(passwordField);
		form.addCommand(priceOkCommand);
		form.addCommand(priceBackCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showNoticeForm() {
		priceUpCommand = new Command("确定", 4, 0);
		priceDownCommand = new Command("返回", 2, 0);
		Form form = new Form("战盟公告");
		priceField = new TextField("战盟公告:", "", 20, TextField.ANY);
		form.append(priceField);
		form.addCommand(priceUpCommand);
		form.addCommand(priceDownCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showRecoverForm() {
		noticeOkCommand = new Command("确定", 4, 0);
		noticeBackCommand = new Command("返回", 2, 0);
		Form form = new Form("等级恢复");
		noticeField = new TextField("密码:", "", 20, TextField.ANY);
		form.append(noticeField);
		form.addCommand(noticeOkCommand);
		form.addCommand(noticeBackCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showScoreForm() {
		introOkCommand = new Command("确定", 4, 0);
		introBackCommand = new Command("返回", 2, 0);
		Form form = new Form("分钱");
		introField = new TextField("分得的钱:", "", 20, TextField.NUMERIC);
		form.append(introField);
		form.addCommand(introOkCommand);
		form.addCommand(introBackCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

/*
 * This canvas routes each key press by gameState to the focused menu or to game actions, and moves
 * between states as menus open and close.
 */
  public final void keyPressed(int keyCode) {
    int keyCode2 = MainCanvas.absValue(keyCode);
    // While busy, every key is dropped, including the ones that close menus.
    if (busy) {
      return;
    }
    // This is the only early exit on the mapped code. Every branch below dispatches on keyCode2
    // and never on the raw keyCode.
    if (keyCode2 == -11) {
      return;
    }
    // Most branches return without repainting. Only states 101 to 103 break out of the switch to
    // reach the repaint at the end.
    switch (gameState) {
    case 11:
      switch (keyCode2) {
      case 1:
      case Canvas.KEY_NUM2:
        this.key1Held = true;
        return;
      case 2:
      case Canvas.KEY_NUM8:
        this.downKeyPressed = true;
        return;
      case 3:
      case Canvas.KEY_NUM4:
        this.key3Held = true;
        return;
      case 4:
      case Canvas.KEY_NUM6:
        this.connected = true;
        return;
      case 5:
      case Canvas.KEY_NUM5:
        // autoAttack is set even when the branch below returns early because of state 15 or a
        // lock.
        this.autoAttack = true;
        if (player.state == 15 || player.shotActive) {
          return;
        }
        // clickCounter starts again at 0 on every press. It reaches 1 only when this press moves the
        // player from state 0 into state 5.
        this.clickCounter = 0;
        if (player.state == 0) {
          player.setState((byte) 5);
          this.clickCounter += 1;
          System.currentTimeMillis();
          return;
        }
        return;
      case 6:
        // The menu is opened on top of state 11. savedState records where it came from, and
        // closing cityMenu in state 19 goes back to 11.
        this.cityMenu = new ItemGrid(null, battleMenuNames, 22,
            100, battleMenuNames.length, 1, menuExtraWidth + 55);
        this.cityMenu.centerVertically();
        this.cityMenu.focus();
        this.cityMenu.setVisible(true);
        this.savedState = gameState;
        gameState = 19;
        return;
      case 7:
        this.currentMenu = createMenu(1);
        this.currentMenu.focus();
        this.savedState = gameState;
        gameState = 56;
        return;
      case Canvas.KEY_POUND:
        useQiPotion();
        return;
      case Canvas.KEY_STAR:
        useHealPotion();
        return;
      case Canvas.KEY_NUM0:
        return;
      case Canvas.KEY_NUM1:
        // Mana is checked before level, so a player lacking both sees only the mana notice. A
        // locked player with enough of both sees no notice at all.
        if (player.level < 2 || player.mp < 4
            || player.shotActive) {
          if (player.mp < 4) {
            showNotice("法力不足4", 1000, false);
            return;
          }
          if (player.level < 2) {
            showNotice("等级不足，需要2级", 1000, false);
          }
          return;
        }
        // Mana is spent only when the player is in state 0 and no animation is running. Otherwise
        // the key does nothing and nothing is charged.
        if (player.state == 0 && this.animation == null) {
          // Frames are cut before the state changes, so the skill state has its images when it
          // starts.
          this.skillImages = splitImage(
              imageLoader.getImage("/huoqiu.png"), 17, 36);
          player.setState((byte) 11);
          player.mp -= 4;
          return;
        }
        return;
      case Canvas.KEY_NUM3:
        // Needs level 7 and 20 mana, following the same check order as the key 1 skill.
        if (player.level < 7 || player.mp < 20
            || player.shotActive) {
          if (player.mp < 20) {
            showNotice("法力不足20", 1000, false);
            return;
          }
          if (player.level < 7) {
            showNotice("等级不足,需要7级", 1000, false);
          }
          return;
        }
        // Both images are loaded before the state change. Mana is spent only from state 0.
        if (player.state == 0) {
          this.soldierImage1 = imageLoader
              .getImage("/bingf1.png");
          this.soldierImage2 = imageLoader
              .getImage("/bingf2.png");
          player.setState((byte) 12);
          player.mp -= 20;
          return;
        }
        return;
      case Canvas.KEY_NUM7:
        // Needs level 12 and 35 mana.
        if (player.level < 12 || player.mp < 35
            || player.shotActive) {
          if (player.mp < 35) {
            showNotice("法力不足35", 1000, false);
            return;
          }
          if (player.level < 12) {
            showNotice("等级不足,需要12级", 1000, false);
          }
          return;
        }
        if (player.state == 0) {
          this.fireImages2 = splitImage(
              imageLoader.getImage("/huof.png"), 24, 45);
          player.setState((byte) 13);
          player.mp -= 35;
          return;
        }
        return;
      case Canvas.KEY_NUM9:
        // Needs level 15 and 50 mana. Four single images and one frame strip are loaded before the
        // state is set.
        if (player.level < 15 || player.mp < 50
            || player.shotActive) {
          if (player.mp < 50) {
            showNotice("法力不足50", 1000, false);
            return;
          }
          if (player.level < 15) {
            showNotice("等级不足,需要15级", 1000, false);
          }
          return;
        }
        if (player.state == 0) {
          this.t0Image = imageLoader
              .getImage("/t0.png");
          this.wuImage = imageLoader
              .getImage("/wu.png");
          this.shuangImage = imageLoader
              .getImage("/shuang.png");
          this.zhanImage = imageLoader
              .getImage("/zhan.png");
          this.flashImages = splitImage(
              imageLoader.getImage("/dian.png"), 31, 123);
          player.setState((byte) 14);
          player.mp -= 50;
          return;
        }
        return;
      default:
        return;
      }
    // Any key here sets gameMode 3 and returns to state 11.
    case 12:
      this.gameMode = 3;
      gameState = 11;
      return;
    case 14:
      // Only keys 5, 6 and 7 end the battle.
      if (keyCode2 != 5 && keyCode2 != 6 && keyCode2 != 7
          && keyCode2 != -11) {
        return;
      }
      closeMessage();
      return;
    case 18:
      this.bottomMenu.handleKey(keyCode2);
      if (keyCode2 != 7 && keyCode2 != -11) {
        return;
      }
      this.bottomMenu = null;
      gameState = this.savedState;
      return;
    case 19:
      // Nested menus are checked innermost first. Closing the inner dialog returns focus to the
      // menu under it, and closing the outermost one changes the state.
      if (this.listMenu != null
          && this.listMenu.isFocused()) {
        this.listMenu.handleKey(keyCode2);
        // The null re-check stops a second close when the field is already null after handleKey.
        if (keyCode2 != 7 && keyCode2 != -11
            || this.listMenu == null) {
          return;
        }
        this.listMenu = null;
        this.optionMenu.focus();
        return;
      }

      if (this.optionMenu != null && this.optionMenu.isFocused()) {
        this.optionMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11
            || this.optionMenu == null) {
          return;
        }
        this.optionMenu = null;
        System.gc();
        gameState = 19;
        this.cityMenu.focus();
        return;

      }
      if (this.cityMenu != null && this.cityMenu.isFocused()) {
        this.cityMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.cityMenu = null;
        gameState = 11;
        return;
      }
      return;
    case 20:
      if (this.chatRoomMenu != null && this.chatRoomMenu.isFocused()) {
        this.chatRoomMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.chatRoomMenu = null;
        return;
      }
      return;
    case 21:
      this.chatRoom.handleKey(keyCode2);
      if (keyCode2 != 7 && keyCode2 != -11
          || !this.chatRoom.finished) {
        return;
      }
      requestLeaveChat();
      return;
    case 22:
      if (this.arenaEntryMenu != null && this.arenaEntryMenu.isFocused()) {
        this.arenaEntryMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.arenaEntryMenu = null;
        return;
      }
      return;
    case 23:
      if (this.commandPrompt != null && this.commandPrompt.isFocused()) {
        this.commandPrompt.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        // Closing the prompt sets battleFlag to 2 and gives focus back to the command menu.
        this.battleFlag = 2;
        this.commandPrompt = null;
        this.commandMenu.focus();
        return;
      }
      if (this.battleMenu != null && this.battleMenu.isFocused()) {
        this.battleMenu.handleKey(keyCode2);
        return;
      }
      if (this.commandMenu != null && this.commandMenu.isFocused()) {
        // The command menu receives only keys 1 to 5. Key 6 opens the options instead.
        if (keyCode2 == 1 || keyCode2 == 2
            || keyCode2 == 3
            || keyCode2 == 4
            || keyCode2 == 5) {
          this.commandMenu.handleKey(keyCode2);
        }
        if (keyCode2 == 6) {
          requestArenaPage();
        }
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        requestLeaveArena();
        return;
      }
      if (keyCode2 != 7) {
        return;
      }
      requestLeaveArena();
      return;
    case 24:
      switch (this.battlePhase) {
      case 1:
        switch (keyCode2) {
        case 3:
        case Canvas.KEY_NUM4:
          // boxType is kept between 1 and 5. Left stops at 1 and right stops at 5.
          if (this.boxType <= 1) {
            return;
          }
          this.boxType = (byte) (this.boxType - 1);
          return;
        case 4:
        case Canvas.KEY_NUM6:
          if (this.boxType >= 5) {
            return;
          }
          this.boxType = (byte) (this.boxType + 1);
          return;
        case 5:
        case Canvas.KEY_NUM5:
          // The phase changes before requestDuelMove runs, so further keys in phase 1 are ignored.
          this.battlePhase = 2;
          requestDuelMove();
          return;
        default:
          return;
        }
      default:
        return;
      }
    case 25:
      // This block does not return, so the hero menu check below also runs on the same key.
      if (this.rankingPanel != null && this.rankingPanel.isFocused()) {
        this.rankingPanel.handleKey(keyCode2);
        if (keyCode2 == 7 || keyCode2 == -11) {
          gameState = 70;
          this.rankingPanel = null;
        }
      }
      if (this.heroMenu != null && this.heroMenu.isFocused()) {
        this.heroMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.heroMenu = null;
        return;
      }
      return;
    case 26:
      // In buying mode, up and down choose which form key 5 opens. priceFocus 0 opens the trade
      // form and 1 opens the price form.
      if (this.buying) {
        switch (keyCode2) {
        case 1:
        case Canvas.KEY_NUM2:
          this.priceFocus = 0;
          return;
        case 2:
        case Canvas.KEY_NUM8:
          this.priceFocus = 1;
          return;
        case 5:
        case Canvas.KEY_NUM5:
          if (this.priceFocus == 0) {
            showTradeForm();
            return;
          }
          showPriceForm();
          return;
        case 6:
          requestTrade();
          return;
        case 7:
          this.buying = false;
          gameState = 70;
          this.tradeBagMenu = null;
          return;
        default:
          return;
        }
      }
      if (this.tradeBagMenu != null && this.tradeBagMenu.isFocused()) {
        this.tradeBagMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.tradeBagMenu = null;
        return;
      }
      return;
    case 27:
      if (this.mailMenu != null && this.mailMenu.isFocused()) {
        this.mailMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.mailMenu = null;
        gameState = 70;
        return;
      }
      if (this.letterPanel != null && this.letterPanel.isFocused()) {
        this.letterPanel.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.letterPanel = null;
        gameState = 70;
        return;
      }
      return;
    case 28:
      switch (keyCode2) {
      case 1:
      case Canvas.KEY_NUM2:
        this.mailMode = 0;
        return;
      case 2:
      case Canvas.KEY_NUM8:
        this.mailMode = 1;
        return;
      case 5:
      case Canvas.KEY_NUM5:
        // mailMode chooses the form that key 5 opens, in the same way as priceFocus in state 26.
        if (this.mailMode == 0) {
          showSendForm();
          return;
        }
        showLetterForm();
        return;
      case 6:
        requestSendLetter();
        return;
      case 7:
        gameState = 70;
        return;
      default:
        return;
      }
    case 29:
      if (this.letterAnswerMenu != null && this.letterAnswerMenu.isFocused()) {
        this.letterAnswerMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.letterAnswerMenu = null;
        this.letterLines = null;
        gameState = 70;
        return;
      }
      if (this.letterLines != null) {
        switch (keyCode2) {
        case 1:
          if (this.noticeIndex < 0) {
            this.noticeIndex += 5;
            break;
          }
          this.noticeIndex = 0;
          break;
        case 2:
          // The text scrolls up until its last line is inside the 125 px clip.
          if (this.noticeIndex > 125 - this.letterLines.length * 20) {
            this.noticeIndex -= 5;
          }
          break;
        default:
          break;
        }
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.letterLines = null;
        gameState = 70;
        return;
      }
      if (this.marriageMenuPanel != null
          && this.marriageMenuPanel.isFocused()) {
        this.marriageMenuPanel.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.friendMenu.focus();
        this.marriageMenuPanel = null;
        return;
      }
      if (this.friendMenu != null && this.friendMenu.isFocused()) {
        this.friendMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.friendMenu = null;
        return;
      }
      return;
    case 30:
      if (this.revivalMenu != null && this.revivalMenu.isFocused()) {
        this.revivalMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.revivalMenu = null;
        gameState = 11;
        return;
      }
      return;
    case 31:
      if (this.upgradeMenu != null && this.upgradeMenu.isFocused()) {
        this.upgradeMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.upgradeMenu = null;
        return;
      }
      return;
    case 32:
      if (this.warehouseMenu != null && this.warehouseMenu.isFocused()) {
        this.warehouseMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.warehouseMenu = null;
        gameState = 70;
        return;
      }
      if (this.memberActionMenu != null
          && this.memberActionMenu.isFocused()) {
        this.memberActionMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.memberActionMenu = null;
        this.guildMenuPanel.focus();
        return;
      }
      if (this.guildMenuPanel != null && this.guildMenuPanel.isFocused()) {
        this.guildMenuPanel.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.guildMenuPanel = null;
        gameState = 70;
        return;
      }
      if (this.guildRowMenu != null && this.guildRowMenu.isFocused()) {
        this.guildRowMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.guildRowMenu = null;
        this.guildListPanel.focus();
        return;
      }
      if (this.guildListPanel != null && this.guildListPanel.isFocused()) {
        this.guildListPanel.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.guildListPanel = null;
        return;
      }
      if (this.guildAdminPanel != null
          && this.guildAdminPanel.isFocused()) {
        this.guildAdminPanel.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.guildAdminPanel = null;
        return;
      }
      if (this.guildInfoShown) {
        this.guildInfoShown = false;
        gameState = 70;
        return;
      }
      return;
    case 33:
      if (this.noticeMenu != null && this.noticeMenu.isFocused()) {
        this.noticeMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.noticeMenu = null;
        return;
      }
      return;
    case 36:
      this.loadSlotMenu.handleKey(keyCode2);
      if (keyCode2 != 7 && keyCode2 != -11) {
        return;
      }
      this.loadSlotMenu = null;
      gameState = 104;
      return;
    case 37:
      this.actionMenu.handleKey(keyCode2);
      // Only key 7 closes this menu, and it goes back to state 18.
      if (keyCode2 != 7) {
        return;
      }
      gameState = 18;
      this.actionMenu = null;
      return;
    case 41:
      this.helpMenu.handleKey(keyCode2);
      if (keyCode2 != 7 && keyCode2 != -11) {
        return;
      }
      this.helpMenu = null;
      System.gc();
      gameState = 104;
      return;
    case 42:
      if (keyCode2 != 7 && keyCode2 != -11) {
        return;
      }
      gameState = 11;
      return;
    case 47:
      if (this.listMenu != null
          && this.listMenu.isFocused()) {
        this.listMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11
            || this.listMenu == null) {
          return;
        }
        this.listMenu = null;
        this.optionMenu.focus();
        return;
      }
      if (this.optionMenu != null && this.optionMenu.isFocused()) {
        this.optionMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11
            || this.optionMenu == null) {
          return;
        }
        this.optionMenu = null;
        System.gc();
        gameState = 104;
        return;
      }
      return;
    case 48:
      if (this.listMenu != null
          && this.listMenu.isFocused()) {
        this.listMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11
            || this.listMenu == null) {
          return;
        }
        this.listMenu = null;
        this.optionMenu.focus();
        return;
      }
      if (this.optionMenu != null && this.optionMenu.isFocused()) {
        this.optionMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11
            || this.optionMenu == null) {
          return;
        }
        this.optionMenu = null;
        System.gc();
        gameState = 18;
        this.bottomMenu.focus();
        return;
      }
      return;
    case 50:
      if (this.chatDialog != null && this.chatDialog.isFocused()) {
        this.chatDialog.handleKey(keyCode2);
        return;
      }
      // While chatDialog is focused it takes every key, so roleActionMenu cannot close underneath it.
      this.roleActionMenu.handleKey(keyCode2);
      if (keyCode2 != 7 && keyCode2 != -11) {
        return;
      }
      this.roleActionMenu = null;
      gameState = 36;
      this.loadSlotMenu.focus();
      return;
    case 52:
      switch (keyCode2) {
      case 1:
      case 2:
      case 5:
      case 6:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM5:
      case Canvas.KEY_NUM8:
        if (this.itemMenu.isFocused()) {
          this.itemMenu.handleKey(keyCode2);
        }
        break;
      case 3:
      case Canvas.KEY_NUM4:
        if (this.itemMenu.isFocused()) {
          this.itemMenu.handleKey(keyCode2);
        }
        break;
      case 4:
      case Canvas.KEY_NUM6:
        if (this.itemMenu.isFocused()) {
          this.itemMenu.handleKey(keyCode2);
        }
        break;
      default:
        break;
      }
      if (keyCode2 != 7 && keyCode2 != -11) {
        return;
      }
      this.itemMenu = null;
      gameState = 70;
      return;
    case 53:
      if (this.sellMenu != null && this.sellMenu.isFocused()) {
        // Keys 48 to 57 are the digit keys (Canvas.KEY_NUM0 to KEY_NUM9), and each digit is
        // appended in decimal. Typing 1, 2, 3 gives 1, then 12, then 123. The nine-digit cap keeps
        // the amount at most 999,999,999, below the int limit of 2,147,483,647.
        if (this.digitCount < 9 && keyCode2 >= 48 && keyCode2 <= 57) {
          this.donationAmount = this.donationAmount * 10
              + (keyCode2 - 48);
          this.digitCount += 1;
        }
        // Keys 5 and 6 confirm the donation and hand focus back to auctionSellMenu. The method does not
        // return here, so the close check below still runs.
        if (keyCode2 == 5
            || keyCode2 == 6) {
          requestAuctionSell();
          this.sellMenu = null;
          this.auctionSellMenu.focus();
        }
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.sellMenu = null;
        this.auctionSellMenu.focus();
        return;
      }
      if (this.auctionSellMenu.isFocused()) {
        this.auctionSellMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.auctionSellMenu = null;
        gameState = this.savedState;
        return;
      }
      return;
    case 54:
      // Closing the chat input keeps state 54. Any key pressed when no input is focused leaves for
      // state 70.
      if (this.chatInput != null && this.chatInput.isFocused()) {
        this.chatInput.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.chatInput = null;
        return;
      }
      if (this.overlayMenu != null) {
        this.overlayMenu = null;
      }
      gameState = 70;
      return;
    case 55:
      if (keyCode2 != 5 && keyCode2 != 2
          && keyCode2 != Canvas.KEY_NUM8) {
        return;
      }
      this.dialogOffset += 1;
      // Each accepted key shows the next line. After the last line, the dialog returns to the
      // state it interrupted and drops its icon.
      if (this.dialogOffset >= this.dialogLines.length) {
        gameMode = 3;
        gameState = this.savedState;
        this.dialogIcon = null;
        System.gc();
        return;
      }

      return;

    case 56:
      if (this.tradeListMenu != null
          && this.tradeListMenu.isFocused()) {
        this.tradeListMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.equipSourceMenu.focus();
        this.tradeListMenu = null;
        return;
      }
      if (this.buyMenu != null && this.buyMenu.isFocused()) {
        this.buyMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.currentMenu.focus();
        this.buyMenu = null;
        return;
      }
      if (this.currentMenu != null && this.currentMenu.isFocused()) {
        this.currentMenu.handleKey(keyCode2);

        if (keyCode2 == 35) {
          // 按物品编号排序，空位（-1）暂记为300以排到最后
          for (int i = 0; i < bagItemIds.length; i++) {
            if (bagItemIds[i] == -1) {
              bagItemIds[i] = 300;
            }
          }
          // This is a selection sort. Each pass finds the smallest id from i onward and swaps
          // that slot into i. Only the first smaller match replaces the running minimum, so equal
          // ids keep their relative order within a pass.
          for (int i = 0; i < bagItemIds.length - 1; i++) {
            short minId = bagItemIds[i];
            byte levelTemp = bagItemLevels[i];
            byte kindTemp = bagItemKinds[i];
            int minIndex = i;
            for (int j = i + 1; j < bagItemIds.length; j++) {
              if (bagItemIds[j] < minId) {
                minId = bagItemIds[j];
                levelTemp = bagItemLevels[j];
                kindTemp = bagItemKinds[j];
                minIndex = j;
              }
            }
            bagItemIds[minIndex] = bagItemIds[i];
            bagItemIds[i] = minId;
            bagItemLevels[minIndex] = bagItemLevels[i];
            bagItemLevels[i] = levelTemp;
            bagItemKinds[minIndex] = bagItemKinds[i];
            bagItemKinds[i] = kindTemp;
          }
          // Restore the empty-slot marker after sorting, so the rest of the game still sees -1 for
          // free slots.
          for (int i = 0; i < bagItemIds.length; i++) {
            if (bagItemIds[i] == 300) {
              bagItemIds[i] = -1;
            }
          }
          // Rebuild the menu so it shows the new order. The argument is 0 when the inventory was
          // opened from state 70 and 1 otherwise, matching how each caller built it.
          this.currentMenu = createMenu((this.savedState == 70) ? 0
              : 1);
        }
        if (keyCode2 == 7 || keyCode2 == -11) {
          this.currentMenu = null;
          this.equipSourceMenu = null;
          gameState = this.savedState;
        }
      }
      if (this.equipSourceMenu != null
          && this.equipSourceMenu.isFocused()) {
        this.equipSourceMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.currentMenu = null;
        this.equipSourceMenu = null;
        gameState = this.savedState;
        return;
      }
      return;
    case 61:
      if (this.armorMenu != null && this.armorMenu.isFocused()) {
        this.armorMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.armorMenu = null;
        this.auctionMenu.focus();
        return;
      }
      if (this.armorTypeMenuObj != null
          && this.armorTypeMenuObj.isFocused()) {
        this.armorTypeMenuObj.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.armorTypeMenuObj = null;
        this.auctionMenu.focus();
        return;
      }
      if (this.buyTypeMenu != null && this.buyTypeMenu.isFocused()) {
        this.buyTypeMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.buyTypeMenu = null;
        this.auctionMenu.focus();
        return;
      }
      if (this.auctionMenu != null && this.auctionMenu.isFocused()) {
        this.auctionMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.auctionMenu = null;
        gameState = 70;
        return;
      }
      return;
    case 70:
      // Overlays are tried in a fixed priority order. Only when none is focused do the keys fall
      // through to map movement and shortcuts.
      if (this.mailDetailMenu != null && this.mailDetailMenu.isFocused()) {
        this.mailDetailMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.mailDetailMenu = null;
        return;
      }
      if (this.confirmMenu != null && this.confirmMenu.isFocused()) {
        this.confirmMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.confirmMenu = null;
        return;
      }
      if (this.classMenu != null && this.classMenu.isFocused()) {
        this.classMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.classMenu = null;
        return;
      }
      if (this.panelGA != null && this.panelGA.isFocused()) {
        this.panelGA.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.panelGA = null;
        return;
      }
      if (this.allianceMenu != null && this.allianceMenu.isFocused()) {
        this.allianceMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.allianceMenu = null;
        return;
      }
      if (this.confirmDialog != null
          && this.confirmDialog.isFocused()) {
        this.confirmDialog.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.confirmDialog = null;
        return;
      }
      if (this.chatMenu != null && this.chatMenu.isFocused()) {
        this.chatMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.chatMenu = null;
        return;
      }
      if (this.blacksmithMenu != null
          && this.blacksmithMenu.isFocused()) {
        this.blacksmithMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.blacksmithMenu = null;
        return;
      }
      switch (keyCode2) {
      case 1:
      case Canvas.KEY_NUM2:
        // An open chooser takes the direction keys first. Otherwise the key sets a movement flag.
        if (this.ownerCityMenu != null && this.ownerCityMenu.isFocused()) {
          this.ownerCityMenu.handleKey(keyCode2);
          return;
        }
        if (this.allianceCityMenu != null && this.allianceCityMenu.isFocused()) {
          this.allianceCityMenu.handleKey(keyCode2);
          return;
        }

        key1Held = true;
        return;
      case 2:
      case Canvas.KEY_NUM8:
        if (this.ownerCityMenu != null && this.ownerCityMenu.isFocused()) {
          this.ownerCityMenu.handleKey(keyCode2);
          return;
        }
        if (this.allianceCityMenu != null && this.allianceCityMenu.isFocused()) {
          this.allianceCityMenu.handleKey(keyCode2);
          return;
        }

        downKeyPressed = true;
        return;

      case 3:
      case Canvas.KEY_NUM4:
        // The character grid takes left, right, 5 and 6, but not up or down.
        if (this.characterMenu != null
            && this.characterMenu.isFocused()) {
          this.characterMenu.handleKey(keyCode2);
          return;
        }
        if (this.ownerCityMenu != null && this.ownerCityMenu.isFocused()) {
          this.ownerCityMenu.handleKey(keyCode2);
          return;
        }
        if (this.allianceCityMenu != null && this.allianceCityMenu.isFocused()) {
          this.allianceCityMenu.handleKey(keyCode2);
          return;
        }

        key3Held = true;
        return;
      case 4:
      case Canvas.KEY_NUM6:
        if (this.characterMenu != null
            && this.characterMenu.isFocused()) {
          this.characterMenu.handleKey(keyCode2);
          return;
        }
        if (this.ownerCityMenu != null && this.ownerCityMenu.isFocused()) {
          this.ownerCityMenu.handleKey(keyCode2);
          return;
        }
        if (this.allianceCityMenu != null && this.allianceCityMenu.isFocused()) {
          this.allianceCityMenu.handleKey(keyCode2);
          return;
        }

        connected = true;
        return;

      case 5:
      case Canvas.KEY_NUM5:
        if (this.characterMenu != null
            && this.characterMenu.isFocused()) {
          this.characterMenu.handleKey(keyCode2);
          return;
        }
        if (this.ownerCityMenu != null && this.ownerCityMenu.isFocused()) {
          this.ownerCityMenu.handleKey(keyCode2);
          return;
        }
        if (this.allianceCityMenu != null && this.allianceCityMenu.isFocused()) {
          this.allianceCityMenu.handleKey(keyCode2);
          return;
        }

        // selectedServer values 0 to 3 go by the player's own name. Value 4 goes by alliance name and rank
        // instead.
        if (this.cursorOnWall) {
          switch (selectedServer) {
          case 0:
          case 1:
          case 2:
          case 3:
            // Entries flagged 0, 3, 4 or 5 cannot be entered as a city. Each flag opens its own
            // panel or notice.
            if (this.cityFlags[this.cursorIndex] == 0
                || this.cityFlags[this.cursorIndex] == 3
                || this.cityFlags[this.cursorIndex] == 4
                || this.cityFlags[this.cursorIndex] == 5) {
              if (this.cityFlags[this.cursorIndex] == 3) {
                final String[] options = { "全服城主榜",
                    "全服战盟榜", "英雄声望榜", "英雄等级榜", "英雄财富榜" };
                this.heroMenu = new ItemGrid("英雄殿", options, 30, 30,
                    5, 1, 100);
                this.heroMenu.centerVertically();
                this.heroMenu.centerHorizontally();
                this.heroMenu.focus();
                gameState = 25;
                return;
              }
              if (this.cityFlags[this.cursorIndex] == 4) {
                this.panelGA = new ItemGrid("快意堂", npcNames, 30, 30,
                    npcNames.length, 1, 60);
                this.panelGA.centerVertically();
                this.panelGA.centerHorizontally();
                this.panelGA.focus();
                return;
              }
              if (this.cityFlags[this.cursorIndex] == 5) {
                // A name equal to "0" gets the register-first notice instead of the battle prompt.
                if (this.accountKey.compareTo("0") != 0) {
                  this.arenaEntryMenu = new ItemGrid("进入对战区",
                      yesNo, 20, 30, 2, 1, 90);
                  this.arenaEntryMenu.focus();
                  gameState = 22;
                  return;
                }
                showNotice("请先注册", 1000, false);
                return;
              }
              if (this.cityFlags[this.cursorIndex] == 0) {
                showNotice("不可进入", 1000, false);
                return;
              }
              return;
            }
            // Cursor entries 0 and 1 load a map pack. The pack depends on actionType, and the
            // script file is currentCity + 1, so cursorIndex 1 loads "/2.s".
            if (this.cursorIndex <= 1) {
              this.currentCity = this.cursorIndex;
              loadImages();
              // The music is stopped before the map loads only when saveData[0] is 1.
              if (saveData[0] == 1) {
                audio.stopPlayback();
              }
              if (this.actionType == 0) {
                enterMap("/zg.pak");
              } else if (this.actionType == 1) {
                enterMap("/cx.pak");
              } else if (this.actionType == 2) {
                enterMap("/rb.pak");
              }
              loadScriptText(currentPak, "/"
                  + (this.currentCity + 1) + ".s");
              return;
            }
            this.currentCity = this.cursorIndex;
            // An owner of the city gets the action chooser. Anyone else triggers a download of the
            // city's attributes.
            if (this.accountKey
                .compareTo(this.cityOwnerIds[this.currentCity]) == 0) {
              final String[] options = { "攻城", "埋雷", "留言" };
              this.ownerCityMenu = new ItemGrid("选择", options, 30,
                  30, options.length, 1, 60);
              this.ownerCityMenu.centerVertically();
              this.ownerCityMenu.centerHorizontally();
              this.ownerCityMenu.focus();
              return;
            }
            this.currentCity = this.cursorIndex;
            showNotice("下载城市属性", 1000, false);
            requestCityInfo();
            return;

          case 4:
            if (this.cityFlags[this.cursorIndex] == 0
                || this.cityFlags[this.cursorIndex] == 3
                || this.cityFlags[this.cursorIndex] == 4
                || this.cityFlags[this.cursorIndex] == 5) {
              if (this.cityFlags[this.cursorIndex] == 3) {
                final String[] options = { "全服城主榜",
                    "全服战盟榜", "英雄声望榜", "英雄等级榜", "英雄财富榜" };
                this.heroMenu = new ItemGrid("英雄殿", options, 30, 30,
                    options.length, 1, 100);
                this.heroMenu.centerVertically();
                this.heroMenu.centerHorizontally();
                this.heroMenu.focus();
                gameState = 25;
                return;
              }
              if (this.cityFlags[this.cursorIndex] == 4) {
                this.panelGA = new ItemGrid("快意堂", npcNames, 30, 30,
                    npcNames.length, 1, 60);
                this.panelGA.centerVertically();
                this.panelGA.centerHorizontally();
                this.panelGA.focus();
                return;
              }
              if (this.cityFlags[this.cursorIndex] == 5) {
                if (this.accountKey.compareTo("0") != 0) {
                  this.arenaEntryMenu = new ItemGrid("进入对战区",
                      yesNo, 20, 30, 2, 1, 90);
                  this.arenaEntryMenu.focus();
                  gameState = 22;
                  return;
                }
                showNotice("请先注册", 1000, false);
                return;
              }
              if (this.cityFlags[this.cursorIndex] == 0) {
                showNotice("不可进入", 1000, false);
                return;
              }
              return;
            }
            if (this.cursorIndex <= 1) {
              this.currentCity = this.cursorIndex;
              loadImages();
              if (saveData[0] == 1) {
                audio.stopPlayback();
              }
              if (this.actionType == 0) {
                enterMap("/zg.pak");
              } else if (this.actionType == 1) {
                enterMap("/cx.pak");
              } else if (this.actionType == 2) {
                enterMap("/rb.pak");
              }
              loadScriptText(currentPak, "/"
                  + (this.currentCity + 1) + ".s");
              return;
            }
            this.currentCity = this.cursorIndex;
            // Members of the alliance that holds the city get the chooser. Rank 1 gets two actions
            // and higher ranks also get the message option.
            if (this.myGuildName
                .compareTo(this.cityOwnerIds[this.currentCity]) == 0) {
              if (this.myGuildRank == 1) {
                final String[] options = { "攻城", "埋雷" };
                this.allianceCityMenu = new ItemGrid("选择", options, 30,
                    30, options.length, 1, 60);
                this.allianceCityMenu.centerVertically();
                this.allianceCityMenu.centerHorizontally();
                this.allianceCityMenu.focus();
                return;
              }

              if (this.myGuildRank > 1) {
                final String[] options = { "攻城", "埋雷", "留言" };
                this.allianceCityMenu = new ItemGrid("选择", options, 30,
                    30, options.length, 1, 60);
                this.allianceCityMenu.centerVertically();
                this.allianceCityMenu.centerHorizontally();
                this.allianceCityMenu.focus();
                return;
              }
              return;
            }

            // Outside the holding alliance, rank 1 or below downloads the city info, and higher
            // ranks may attack or book an attack.
            if (this.myGuildRank <= 1) {
              showNotice("下载城市属性", 1000, false);
              requestCityInfo();
              return;
            }
            if (this.myGuildRank > 1) {
              final String[] options = { "攻城", "预定攻城" };
              this.allianceCityMenu = new ItemGrid("选择", options, 30, 30,
                  options.length, 1, 60);
              this.allianceCityMenu.centerVertically();
              this.allianceCityMenu.centerHorizontally();
              this.allianceCityMenu.focus();
            }
            return;

          default:
            return;
          }

        }

        return;
      case 6:
        if (this.characterMenu != null
            && this.characterMenu.isFocused()) {
          this.characterMenu.handleKey(keyCode2);
          return;
        }
        if (this.ownerCityMenu != null && this.ownerCityMenu.isFocused()) {
          this.ownerCityMenu.handleKey(keyCode2);
          return;
        }
        if (this.allianceCityMenu != null && this.allianceCityMenu.isFocused()) {
          this.allianceCityMenu.handleKey(keyCode2);
          return;
        }
        // The menu is built from a fresh copy of choiceStrings, not the static array itself.
        final String[] options = new String[choiceStrings.length];
        for (int i = 0; i < choiceStrings.length; i++) {
          options[i] = choiceStrings[i];
        }
        this.bottomMenu = new ItemGrid(null, options, 22, 100,
            choiceStrings.length, 1, 55 + menuExtraWidth);
        this.bottomMenu.centerVertically();
        this.bottomMenu.focus();
        this.bottomMenu.setVisible(true);
        // Remember state 70 so that closing bottomMenu in state 18 returns here.
        this.savedState = gameState;
        gameState = 18;
        return;
      case 7:
        // Key 7 closes whichever chooser is open. With none open, it opens the four-cell character
        // grid.
        if (this.characterMenu != null
            && this.characterMenu.isFocused()) {
          this.characterMenu = null;
          return;
        }
        if (this.ownerCityMenu != null && this.ownerCityMenu.isFocused()) {
          this.ownerCityMenu = null;
          return;
        }
        if (this.allianceCityMenu != null && this.allianceCityMenu.isFocused()) {
          this.allianceCityMenu = null;
          return;
        }
        this.characterMenu = new ItemGrid(this.biaoImages,
            64, 100, 1, 4);
        this.characterMenu.cellWidth = 25;
        this.characterMenu.cellHeight = 20;
        this.characterMenu.reset();
        this.characterMenu.focus();
        return;

      case Canvas.KEY_POUND:
        requestMailbox();
        return;

      case Canvas.KEY_STAR:
        // City battle opens only when both of the first two entries are flagged 2.
        if (this.cityFlags[0] == 2 && this.cityFlags[1] == 2) {
          requestRegionRefresh();
          return;
        }
        return;

      case Canvas.KEY_NUM0:
        chatRoomMenu = new ItemGrid("进入聊天室", yesNo, 20, 30, 2, 1, 90);
        chatRoomMenu.focus();
        gameState = 20;
        return;

      case Canvas.KEY_NUM1:
        initAuction();
        return;

      case Canvas.KEY_NUM3:
        letterPanel = new ItemGrid("仓库", tradeMenuOptions, 30, 30,
            tradeMenuOptions.length, 1, 80);
        letterPanel.centerVertically();
        letterPanel.centerHorizontally();
        letterPanel.focus();
        letterPanel.labelMode = 1;
        gameState = 27;
        return;

      case Canvas.KEY_NUM7:
        tradeBagMenu = createMenu(1);
        tradeBagMenu.focus();
        gameState = 26;
        return;

      case Canvas.KEY_NUM9:
        gameState = 28;
        chatDraft = "";
        tradeTarget = "";
        return;

      default:
        return;
      }

    case 101:
      // These panels react only while loadState is 0 or 2. Other keys are ignored but still reach
      // the repaint.
      if (this.loadState == 2 || this.loadState == 0) {
        this.gameScreen.handleKey(keyCode2);
        if (keyCode2 == 7 || keyCode2 == -11) {
          this.gameScreen = null;
          gameState = 41;
        }

      }
      break;
    case 102:
      if (this.loadState == 2 || this.loadState == 0) {
        this.helpPanel.handleKey(keyCode2);
        if (keyCode2 == 7 || keyCode2 == -11) {
          this.helpPanel = null;
          gameState = 41;
        }

      }
      break;
    case 103:
      if (this.loadState == 2 || this.loadState == 0) {
        this.helpTextPanel.handleKey(keyCode2);
        if (keyCode2 == 7 || keyCode2 == -11) {
          this.helpTextPanel = null;
          gameState = this.savedState;
        }

      }
      break;
    case 104:
      switch (keyCode2) {
      case 1:
      case Canvas.KEY_NUM2:
        // menuCursor wraps within 0 to 3. Up from 0 goes to 3 and down from 3 goes to 0.
        if (this.menuCursor < 1) {
          this.menuCursor = 3;
        } else {
          this.menuCursor -= 1;
        }
        return;
      case 2:
      case Canvas.KEY_NUM8:
        if (this.menuCursor > 2) {
          this.menuCursor = 0;
        } else {
          this.menuCursor += 1;
        }
        return;
      case 5:
      case 6:
      case Canvas.KEY_NUM5:
        switch (this.menuCursor) {
        default:
          break;
        case 0:
          loadRoleList();
          gameState = 36;
          break;
        case 1:
          final String[] options = new String[actionLabels.length];
          for (int i = 0; i < actionLabels.length; i++) {
            options[i] = actionLabels[i];
          }
          this.helpMenu = new ItemGrid(null, options, 22, 100,
              options.length, 1, 53 + menuExtraWidth);
          this.helpMenu.centerHorizontally();
          this.helpMenu.focus();
          this.helpMenu.setVisible(true);
          gameState = 41;
          break;
        case 2:
          final String[] settingOptions = new String[optionNames.length];
          for (int i = 0; i < optionNames.length; i++) {
            settingOptions[i] = optionNames[i];
          }
          this.optionMenu = new ItemGrid(null, settingOptions, 22, 100,
              settingOptions.length, 1, 100 + menuExtraWidth);
          updateOptionLabels();
          this.optionMenu.centerVertically();
          this.optionMenu.centerHorizontally();
          this.optionMenu.focus();
          this.optionMenu.setVisible(true);
          gameState = 47;
          break;
        // Entry 3 releases the sound players and sets state -1. It returns before the repaint.
        case 3:
          if (saveData[0] == 1) {
            audio.stopPlayback();
          }
          audio.release();
          this.audio = null;
          this.effectSound = null;
          gameState = -1;
          return;
        }

        repaint();
        serviceRepaints();

        return;
      case Canvas.KEY_STAR:
        return;
      default:
        return;
      }

    // Any key in this state loads the menu assets and releases the other images.
    case 111:
      loadMenuAssets();
      releaseCcImages();
      return;
    default:
      return;
    }
    repaint();
    serviceRepaints();
  }

/* 
 * GameScreen is the main game canvas: menus, input handling and resource loading.
 */

	private void loadStage() {
		// Loads stage images, stops music if enabled, loads the map pack and the stage script.

		currentCity = cursorIndex;
		loadImages();
		System.out.println("/" + (currentCity + 1) + ".s");
		if (saveData[0] == 1)
			audio.stopPlayback();
		// Only actionType 0 to 2 enters a map pack; any other value enters none here.
		if (actionType == 0)
			enterMap("/zg.pak");
		else if (actionType == 1)
			enterMap("/cx.pak");
		else if (actionType == 2)
			enterMap("/rb.pak");

		// cursorIndex 0 loads script "/1.s", since city numbers in file names start at 1.
		loadScriptText(currentPak, "/" + (currentCity + 1) + ".s");
	}

	// Clears all directional/action key states on key release.
	protected final void keyReleased(int code) {

		// Every held flag is reset before the switch, so releasing any one key ends all held
		// directions, the star key and auto attack at once; the cases below only clear flags
		// already cleared here.
		int abs = MainCanvas.absValue(code);
		connected = false;
		key3Held = false;
		downKeyPressed = false;
		key1Held = false;
		starKeyHeld = false;
		autoAttack = false;
		switch (abs) {
			case 56: // 8 down
			case 2 : // down
				downKeyPressed = false;
				break;
			case 54: // 6 right
			case 4 : // right
				connected = false;
				break;
			case 53: // 5 attack
			case 5 : // fire
				break;
			case 52: // 4 left
			case 3 : // left
				key3Held = false;
				break;
			case 50: // 2 up
			case 1 : // up
				key1Held = false;
				break;
			case 51: // 3 upright
				key1Held = false;
				connected = false;
				break;
			case 57: // 9 downright
				downKeyPressed = false;
				connected = false;
				break;
			case 55: // 7 downleft
				downKeyPressed = false;
				key3Held = false;
				break;
			case 49: // 1 upleft
				key1Held = false;
				key3Held = false;
				break;
			default :
				break;
			case 42: // *
				starKeyHeld = false;
				break;
		}
	}

	private void initAuction() {
		// Opens the auction house menu.

		auctionMenu = new ItemGrid("拍卖场", auctionItemLabels, 30, 30,
				auctionItemLabels.length, 1, 80);
		auctionMenu.centerVertically();
		auctionMenu.centerHorizontally();
		auctionMenu.focus();
		auctionMenu.labelMode = 1;
		// The previous state is kept so the auction menu can return to it.
		savedState = gameState;
		gameState = 61;
	}

	private void dropRandomItem() {
		// On death: with a small chance one random item is lost from one of the
		// two inventories, then the game moves on to state 59.
		timerRunning = false;
		player.stateTimer = 0;
		int itemType = 0;
		// Loss odds: 25% to roll at all, then 1 in 5 within the chosen inventory, so 5% per death
		// overall, split 2.5% for each inventory.
		if (nextRandomAbs() % 100 < 25) {
			itemType = nextRandomAbs() % 2 == 0 ? 0 : 1;

			if (itemType == 1) {
				if (nextRandomAbs() % 5 == 0) {
					int count = 0;
					for (int i = 0; i < avatarIds.length; i++) {
						if (avatarIds[i] != -1) {
							count++;
						}
					}

					if (count == 0) {
						gameState = 59;
						return;
					}

					// The first pass counts filled slots so this array fits exactly; the count of
					// zero is handled above so the modulo below never divides by zero.
					int[] validIndices = new int[count];
					int index = 0;
					for (int i = 0; i < avatarIds.length; i++) {
						if (avatarIds[i] != -1) {
							validIndices[index] = i;
							index++;
						}
					}

					int removeIndex = validIndices[nextRandomAbs()
							% validIndices.length];
					// An empty avatar slot is marked as id -1, level 0 and count -1.
					avatarIds[removeIndex] = -1;
					bankLevels[removeIndex] = 0;
					bankCounts[removeIndex] = -1;
				} else {
					gameState = 59;
				}

			} else {
				if (nextRandomAbs() % 5 == 0) {
					int count = 0;
					for (int i = 0; i < bagItemIds.length; i++) {
						if (bagItemIds[i] != -1) {
							count++;
						}
					}

					if (count == 0) {
						gameState = 59;
						return;
					}

					int[] validIndices = new int[count];
					int index = 0;
					for (int i = 0; i < bagItemIds.length; i++) {
						if (bagItemIds[i] != -1) {
							validIndices[index] = i;
							index++;
						}
					}

					int removeIndex = validIndices[nextRandomAbs()
							% validIndices.length];

					// An empty item slot is marked as id -1, count 0 and level -1.
					bagItemIds[removeIndex] = -1;
					bagItemLevels[removeIndex] = 0;
					bagItemKinds[removeIndex] = -1;
				} else {
					gameState = 59;
				}
			}

		}

		// Every path ends in state 59, whether or not an item was removed.
		gameState = 59;
	}

	private void checkRecoverItem() {
		// Looks for the revival item (id 184) and offers to use it.
		revivalSlot = -1;
		// Only the first slot holding id 184 is remembered, even when several hold it.
		for (int i = 0; i < bagItemIds.length; i++) {
			if (bagItemIds[i] == 184) {
				revivalSlot = i;
				break;
			}
		}

		if (revivalSlot != -1) {
			revivalMenu = new ItemGrid("使用回生丹", yesNo, 30, 30,
					yesNo.length, 1, 60);
			revivalMenu.centerVertically();
			revivalMenu.centerHorizontally();
			revivalMenu.focus();

			// State 30 waits for the yes/no answer; without the item the drop roll runs straight
			// away.
			gameState = 30;
		} else {
			dropRandomItem();
		}

	}

	private void checkDeath() {
		// Handles the player's death once hp has dropped to 0 or below.

		if (player.hp > 0) {
			return;
		}
		explosionActive = false;
		player.hp = 0;
		checkRecoverItem();

	}

	private String[] buildStatusLines() {
		// Returns the formatted lines of the player status panel.

		String[] lines = new String[13];
		lines[0] = "战号：" + player.roleName;
		lines[1] = "元宝：" + coinBalance;
		lines[2] = "金钱：" + gold;
		lines[3] = "等级：" + player.level;
		lines[4] = "生命：" + player.hp + "/"
				+ (player.baseMaxHp + player.equipHp + bonus);
		lines[5] = "怒气：" + player.mp + "/" + player.maxMp;
		lines[6] = "攻击：" + (player.baseAttack + player.equipAttack + attackBonus);
		lines[7] = "防御：" + (player.baseDefense + player.equipDefense + defenseBonus);
		lines[8] = "敏捷：" + (player.baseAgility + player.equipAgility
				+ agilityBonus);
		lines[9] = "声望：" + player.reputation;

		int rankIndex;
		// Title rank chosen from the reputation value
		if (player.reputation <= 10) {
			rankIndex = 0;
		} else if (player.reputation <= 30) {
			rankIndex = 1;
		} else if (player.reputation <= 70) {
			rankIndex = 2;
		} else if (player.reputation <= 130) {
			rankIndex = 3;
		} else if (player.reputation <= 240) {
			rankIndex = 4;
		} else if (player.reputation <= 340) {
			rankIndex = 5;
		} else if (player.reputation <= 480) {
			rankIndex = 6;
		} else if (player.reputation <= 660) {
			rankIndex = 7;
		} else if (player.reputation <= 880) {
			rankIndex = 8;
		} else if (player.reputation <= 1000) {
			rankIndex = 9;
		} else {
			rankIndex = 10;
		}
		lines[10] = "称号：" + rankNames[rankIndex];

		lines[11] = "战盟：" + myGuildTag;
		lines[12] = "配偶：" + spouseWarNo;
		return lines;
	}

	private void releaseFieldImages() {
		// Releases all battle screen images and calls garbage collector.

		borderImages = null;
		// The sprite menu is dropped together with the images, so it must be rebuilt before the
		// battle screen is shown again.
		beijinglImage = beijingrImage = null;
		anim1Frames = null;
		anim2Frames = null;
		borderFrames = null;
		damageFont = null;
		xueImage = null;
		classImages = null;
		commandMenu = null;
		centerImage = null;
		downImage = null;
		System.gc();
	}

	private void loadSideImages() {
		// Loads the battle screen images and the player's class sprite.

		resourcePak = new PakArchive("/pk.pak", true);
		borderImages = splitImage(resourcePak.getImage("/kuang.png"), 15, 15);
		beijinglImage = resourcePak.getImage("/beijingl.png");
		beijingrImage = resourcePak.getImage("/beijingr.png");
		anim1Frames = splitImage(resourcePak.getImage("/an1.png"), 11, 11);
		anim2Frames = splitImage(resourcePak.getImage("/an2.png"), 19, 19);
		borderFrames = new Image[2];
		borderFrames[0] = resourcePak.getImage("/kuangbian.png");
		borderFrames[1] = resourcePak.getImage("/kuangzhong.png");
		damageFont = resourcePak.getImage("/daotime.png");

		xueImage = resourcePak.getImage("/xue.png");
		centerImage = resourcePak.getImage("/vs.png");
		downImage = resourcePak.getImage("/xia.png");

		// Only class types 1 to 3 load a sprite; any other value leaves classImages as it was.
		if (classType == 1)
			classImages = splitImage(resourcePak.getImage("/zhanshi.png"), 47,
					41);
		else if (classType == 2)
			classImages = splitImage(resourcePak.getImage("/gongshou.png"), 43,
					43);
		else if (classType == 3)
			classImages = splitImage(resourcePak.getImage("/fashi.png"), 35, 40);

		// Dropping the archive reference after loading lets it be collected while the sliced
		// images stay in use.
		resourcePak = null;
	}

	private void releaseStartImages() {
		// Releases the opponent sprite and battle start images and calls garbage collector.

		heroClassFrames = null;
		kaishiImage = null;
		countdownImages = null;
		buttonImages2 = null;
		System.gc();
	}

	private void prepareBattle() {
		// Loads the opponent's class sprite and the battle start images.

		resourcePak = new PakArchive("/pk.pak", true);
		// The opponent sprite uses the same files and frame sizes as the player's class sprite,
		// chosen by battleDefense.
		if (battleDefense == 1)
			heroClassFrames = splitImage(resourcePak.getImage("/zhanshi.png"), 47, 41);
		else if (battleDefense == 2)
			heroClassFrames = splitImage(resourcePak.getImage("/gongshou.png"), 43, 43);
		else if (battleDefense == 3)
			heroClassFrames = splitImage(resourcePak.getImage("/fashi.png"), 35, 40);

		kaishiImage = resourcePak.getImage("/kaishi.png");
		countdownImages = splitImage(resourcePak.getImage("/321.png"), 30, 22);
		buttonImages2 = splitImage(resourcePak.getImage("/sb.png"), 32, 32);
		resourcePak = null;
	}

/*
 * Game canvas that also runs as a thread and receives form commands. Menus are ItemGrid fields
 * that are nulled once dismissed.
 */
  /**
   * Dispatches a menu event by comparing the source by reference against each menu field, so a
   * handled menu must be nulled or replaced before it can stop matching. Up to the trade list
   * the tests form one if/else-if chain. After that each block is a separate test that ends in a
   * return. For paged lists, eventCode -1 means previous page, -2 means next page, and any other
   * value means a row was chosen. The character-action, settings, pause, main and help menus
   * switch on commandIndex rather than on the selected row.
   */
  public final void onMenuEvent(Object source, int eventCode, int commandIndex)
  {
    if (source == noticeMenu) {
      switch (noticeMenu.selectedIndex())
      {
      case 0:
        // The SMS is sent only when registered, meaning the name is not "0". The chat menu and
        // prompt are cleared before sending.
        if (accountKey.compareTo("0") != 0)
        {
          gameState = 70;
          noticeLines = null;
          noticeMenu = null;
          sendSms(lastInput, new StringBuffer().append(lastReply).append(accountKey).toString());
        }
        else
        {
          showNotice("\u8bf7\u5148\u6ce8\u518c", 1000, false);
        }
        break;
      case 1:
        gameState = 70;
        noticeLines = null;
        noticeMenu = null;
        break;
      default:
        break;
      }
    }
    else if (source == warehouseMenu)
    {
      // Previous-page events stop at page 1; next-page events raise the page without a check here.
      if (eventCode == -1)
      {
        if (currentPage > 1)
        {
          currentPage -= 1;
        }
        requestAllianceItems();
      }
      else if (eventCode == -2)
      {
        currentPage += 1;

        requestAllianceItems();
      }
      else
      {
        warehouseMoney = warehouseMenu.selectedIndex();

        // A member id of -1 marks an empty row. The selected slot is stored even then, but no
        // entry is opened.
        if (warehouseIds[warehouseMoney] != -1)
          showAllianceListEntry();
      }
    }
    else if (source == memberActionMenu) {
      switch (memberActionMenu.selectedIndex())
      {
      case 0:
        requestExpelMember();
        break;
      case 1:
        requestSetViceLeader();
        break;
      case 2:
        requestRemoveViceLeader();
        break;
      default:
        break;
      }
    }
    else if (source == guildMenuPanel) {
      // When the list carries detail lines, a selection opens the three-option management menu;
      // otherwise it shows member info for the chosen row.
      if (guildMenuPanel.detailLines != null)
      {
        memberIndex = guildMenuPanel.selectedIndex();
        String[] options2 = { "\u9a71\u9010\u76df\u5458", "\u8bbe\u526f\u76df\u4e3b", "\u89e3\u9664\u526f\u76df\u4e3b" };

        memberActionMenu = new ItemGrid(null, options2, 30, 10, options2.length, 1, 100);

        memberActionMenu.centerVertically();
        memberActionMenu.centerHorizontally();

        memberActionMenu.focus();
      }
      else
      {
        memberIndex = guildMenuPanel.selectedIndex();

        showScoreForm();
      }
    }
    else if (source == guildRowMenu) {
      switch (guildRowMenu.selectedIndex())
      {
      case 0:
        guildRowMenu = null;

        requestAllianceView();
        break;
      case 1:
        guildRowMenu = null;

        requestAllianceJoin();
        break;
      default:
        break;
      }
    }
    else if (source == guildListPanel) {
      guildIndex = guildListPanel.selectedIndex();
      String[] options = { "\u67e5\u770b", "\u52a0\u5165" };
      guildRowMenu = new ItemGrid(null, options, 30, 30, options.length, 1, 60);

      guildRowMenu.centerVertically();
      guildRowMenu.centerHorizontally();

      guildRowMenu.focus();
      gameState = 32;
    }
    else if (source == upgradeMenu)
    {
      // Only occupied slots with ids below 180 can be forged; ids from 180 up include the
      // consumables 180 and 183.
      if ((bagItemIds[upgradeMenu.selectedIndex()] < 180) && (bagItemIds[upgradeMenu.selectedIndex()] != -1))
      {
        upgradeSlot = upgradeMenu.selectedIndex();
        requestItemUpgrade();
      }
    }
    else if (source == guildAdminPanel) {
      switch (guildAdminPanel.selectedIndex())
      {
      case 0:
        guildAdminPanel = null;
        requestAllianceNotice();
        break;
      case 1:
        guildAdminPanel = null;
        requestMemberList();
        break;
      case 2:
        guildAdminPanel = null;
        requestMoneyShareList();
        break;
      case 3:
        guildAdminPanel = null;
        currentPage = 1;
        requestAllianceItems();
        break;
      case 4:
        guildAdminPanel = null;

        showMailForm();
        break;
      case 5:
        guildAdminPanel = null;

        showIntroForm();
        break;
      case 6:
        guildAdminPanel = null;

        showNoticeForm();
        break;
      case 7:
        // The upgrade needs at least 100000 gold (inclusive). The admin menu is cleared on both
        // outcomes.
        if (gold >= 100000)
        {
          guildAdminPanel = null;
          requestAllianceUpgrade();
        }
        else
        {
          guildAdminPanel = null;
          showMessage("\u91d1\u94b1\u4e0d\u8db3\uff0c\u9700\u8981100000", 3000, false);
        }
        break;
      default:
        break;
      }
    }
    else if (source == revivalMenu)
    {
      switch (revivalMenu.selectedIndex())
      {
      case 0:
        messageType = 0;
        // Choosing the first option consumes the item at revivalSlot. It refills HP to base plus
        // helmet bonus plus bonus, refills MP to its maximum, and returns to state 11.
        bagItemIds[revivalSlot] = -1;
        bagItemLevels[revivalSlot] = 0;
        bagItemKinds[revivalSlot] = -1;
        player.hp = (player.baseMaxHp + player.equipHp + bonus);

        player.mp = player.maxMp;

        gameState = 11;

        revivalMenu = null;
        break;
      case 1:
        messageType = 0;
        dropRandomItem();

        revivalMenu = null;
        break;
      default:
        break;
      }
    }
    else if (source == friendMenu) {
      friendCount = friendMenu.selectedIndex();
      String[] options = { "\u67e5\u770b", "\u5220\u9664" };
      marriageMenuPanel = new ItemGrid(null, options, 20, 30, options.length, 1, 100);

      marriageMenuPanel.centerVertically();
      marriageMenuPanel.centerHorizontally();

      marriageMenuPanel.focus();
    } else if (source == letterAnswerMenu) {
      letterAnswer = letterAnswerMenu.selectedIndex();

      requestAnswerLetter();
    } else if (source == marriageMenuPanel)
    {
      switch (marriageMenuPanel.selectedIndex())
      {
      case 0:
        requestMailView();
        break;
      case 1:
        requestMailDelete();
        break;
      default:
        break;
      }
    }
    else if (source == allianceMenu)
    {
      switch (allianceMenu.selectedIndex())
      {
      case 0:
        requestAllianceList();
        allianceMenu = null;
        break;
      case 1:
        // The coin checks are strict: > 2 needs at least 3 coins, and > 1 needs at least 2.
        if (coinBalance > 2)
        {
          showGuildCreateForm();
          allianceMenu = null;
        }
        else
        {
          allianceMenu = null;
          showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        }
        break;
      case 2:
        if (myGuildName.compareTo("") != 0)
        {
          requestLeaveAlliance();
        }
        else
        {
          showMessage("\u6ca1\u6709\u52a0\u5165\u6218\u76df", 3000, false);
        }
        allianceMenu = null;
        break;
      case 3:
        guildAdminPanel = new ItemGrid("\u6218\u76df\u7ba1\u7406", guildAdminMenu, 30, 30, 7, 1, 80);
        guildAdminPanel.centerVertically();
        guildAdminPanel.centerHorizontally();
        guildAdminPanel.focus();
        gameState = 32;
        allianceMenu = null;
        break;
      default:
        break;
      }
    }
    else if (source == confirmDialog)
    {
      switch (confirmDialog.selectedIndex())
      {
      case 0:
        confirmDialog = null;
        requestAcceptTask();
        break;
      case 1:
        {
          confirmDialog = null;
          int found = 0;
          System.out.println(new StringBuffer().append("missnei=").append(missionItemId).toString());
          System.out.println(new StringBuffer().append("missnum=").append(missionItemCount).toString());
          // Every inventory slot holding the mission item is counted. The mission completes when
          // the count reaches missionItemCount, the number reply 27 takes away.
          for (int slot = 0; slot < bagItemIds.length; slot++)
          {
            if (bagItemIds[slot] == missionItemId)
            {
              found++;
            }
          }
          System.out.println(new StringBuffer().append("a=").append(found).toString());
          if (found >= missionItemCount)
          {
            requestHandInTask();
            break;
          }
          showMessage("\u4efb\u52a1\u672a\u5b8c\u6210", 3000, false);
          break;
        }
      case 2:
        showRecoverForm();
        confirmDialog = null;
        break;
      case 3:
        if (coinBalance > 1)
        {
          confirmDialog = null;
          requestExchangeHealPotions();
          break;
        }
        confirmDialog = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      case 4:
        if (coinBalance > 1)
        {
          confirmDialog = null;
          requestExchangeEnergyPotions();
          break;
        }
        confirmDialog = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      case 5:
        if (coinBalance > 1)
        {
          confirmDialog = null;
          requestExchangeRevivalPills();
          break;
        }
        confirmDialog = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      case 6:
        if (coinBalance > 1)
        {
          confirmDialog = null;
          requestExchangeMoney();
          break;
        }
        confirmDialog = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      case 7:
        if (coinBalance > 1)
        {
          confirmDialog = null;
          requestExchangeReputation();
          break;
        }
        confirmDialog = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      case 8:
        if (coinBalance > 1)
        {
          confirmDialog = null;
          requestDoubleExp();
          break;
        }
        confirmDialog = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      default:
        break;
      }
    }
    else if (source == chatMenu)
    {
      switch (chatMenu.selectedIndex())
      {
      case 0:
        // Costs differ per service: more than 3 coins, more than 1, and more than 5. On success
        // the menu field is left assigned; only the failure path clears it.
        if (coinBalance > 3)
        {
          showMarryForm();
          break;
        }
        chatMenu = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      case 1:
        if (coinBalance > 1)
        {
          requestDivorce();
          break;
        }
        chatMenu = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      case 2:
        if (coinBalance > 5)
        {
          requestForcedDivorce();
          break;
        }
        chatMenu = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      default:
        break;
      }
    }
    else if (source == blacksmithMenu)
    {
      switch (blacksmithMenu.selectedIndex())
      {
      case 0:
        // Without more than one coin nothing happens and the blacksmith menu stays set.
        if (coinBalance > 1)
        {
          upgradeMenu = createMenu(1);
          blacksmithMenu = null;
          gameState = 31;
        }
        break;
      case 1:
        {
          // count the exchangeable tokens 201..204 held in the inventory
          int[] counts = { 0, 0, 0, 0 };
          warehouseIndex = 0;
          for (int slot = 0; slot < bagItemIds.length; slot++)
          {
            if (bagItemIds[slot] == 201)
              counts[0]++;
            else if (bagItemIds[slot] == 202)
              counts[1]++;
            else if (bagItemIds[slot] == 203)
              counts[2]++;
            else if (bagItemIds[slot] == 204)
              counts[3]++;
          }
          // warehouseCount is 1 on every pass, so the first token type present (201 before 202, and
          // so on) is chosen. warehouseIndex is that type's position plus one, giving 1..4; 0 means
          // none was found.
          for (int type = 0; type < 4; type++)
          {
            warehouseCount = 1;
            if (counts[type] >= warehouseCount)
            {
              warehouseIndex = type + 1;
              break;
            }
          }
          if (warehouseIndex != 0)
          {
            requestExchangeEquipment();
            blacksmithMenu = null;
            break;
          }
          blacksmithMenu = null;
          gameState = 70;
          showMessage("\u6570\u91cf\u4e0d\u591f\u4e0d\u80fd\u5151\u6362", 3000, false);
          break;
        }
      case 2:
        blacksmithMenu = null;
        break;
      default:
        break;
      }
    }
    else if (source == panelGA) {
      ItemGrid screen;
      switch (panelGA.selectedIndex())
      {
      case 0:
        allianceMenu = new ItemGrid("\u96f7\u9707\u5929", guildMenu, 30, 30, guildMenu.length, 1, 80);

        allianceMenu.centerVertically();
        allianceMenu.centerHorizontally();

        screen = allianceMenu;
        screen.focus();
        panelGA = null;
        break;
      case 1:
        confirmDialog = new ItemGrid("\u9690\u58eb", taskMenuOptions, 30, 30, 5, 1, 80);
        confirmDialog.centerVertically();
        confirmDialog.centerHorizontally();
        screen = confirmDialog;
        screen.focus();
        panelGA = null;
        break;
      case 2:
        chatMenu = new ItemGrid("\u6708\u8001", marriageMenu, 30, 30, marriageMenu.length, 1, 80);
        chatMenu.centerVertically();
        chatMenu.centerHorizontally();
        screen = chatMenu;
        screen.focus();
        panelGA = null;
        break;
      case 3:
        blacksmithMenu = new ItemGrid("\u94c1\u5320", equipUpgradeMenu, 30, 30, equipUpgradeMenu.length, 1, 80);
        blacksmithMenu.centerVertically();
        blacksmithMenu.centerHorizontally();
        screen = blacksmithMenu;
        screen.focus();
        panelGA = null;
        break;
      default:
        break;
      }
    }
    else if (source == mailDetailMenu)
    {
      switch (mailDetailMenu.selectedIndex())
      {
      case 0:
        {
          byte country = -1;
          // The country is chosen by comparing the menu's first detail line with each literal. If
          // none matches, the menu stays open, but the view position is still reset to 80,100.
          if (mailDetailMenu.detailLines[0].compareTo("\u8fdb\u5165\u4e2d\u56fd") == 0)
          {
            boardImage = loadImage("/zg.png");
            country = 0;
          }
          else if (mailDetailMenu.detailLines[0].compareTo("\u8fdb\u5165\u9ad8\u4e3d") == 0)
          {
            boardImage = loadImage("/cx.png");
            country = 1;
          }
          else if (mailDetailMenu.detailLines[0].compareTo("\u8fdb\u5165\u65e5\u672c") == 0)
          {
            boardImage = loadImage("/rb.png");
            country = 2;
          }
          if (country != -1)
          {
            actionType = country;
            scrollX = 0;
            scrollY = 0;
            mailDetailMenu = null;
          }
          connState = 80;
          cursorMax = 100;
          break;
        }
      case 1:
        mailDetailMenu = null;
        break;
      default:
        break;
      }
    }
    else if (source == letterPanel)
    {
      switch (letterPanel.selectedIndex())
      {
      case 0:
        letterPanel = null;
        requestWarehouseMoney();
        break;
      case 1:
        letterPanel = null;
        currentPage = 1;
        requestWarehouseItems();
        break;
      case 2:
        letterPanel = null;
        gameState = 70;
        break;
      default:
        break;
      }
    }
    else if ((source == tradeBagMenu) && (bagItemIds[tradeBagMenu.selectedIndex()] != -1))
    {
      tradeSlot = tradeBagMenu.selectedIndex();
      buying = true;
      tradePrice = 0;
      chatDraft = "";
      priceFocus = 0;
      int classIndex = 0;
      // Kinds 1-4, 5-8 and 9-12 map to classNames 1, 2 and 3; any other kind keeps index 0. For
      // example, kind 6 gives index 2.
      if ((bagItemKinds[tradeBagMenu.selectedIndex()] == 1) || (bagItemKinds[tradeBagMenu.selectedIndex()] == 2) || (bagItemKinds[tradeBagMenu.selectedIndex()] == 3) || (bagItemKinds[tradeBagMenu.selectedIndex()] == 4))
        classIndex = 1;
      else if ((bagItemKinds[tradeBagMenu.selectedIndex()] == 5) || (bagItemKinds[tradeBagMenu.selectedIndex()] == 6) || (bagItemKinds[tradeBagMenu.selectedIndex()] == 7) || (bagItemKinds[tradeBagMenu.selectedIndex()] == 8))
        classIndex = 2;
      else if ((bagItemKinds[tradeBagMenu.selectedIndex()] == 9) || (bagItemKinds[tradeBagMenu.selectedIndex()] == 10) || (bagItemKinds[tradeBagMenu.selectedIndex()] == 11) || (bagItemKinds[tradeBagMenu.selectedIndex()] == 12))
        classIndex = 3;
      priceValue = new StringBuffer().append(bagItemLevels[tradeBagMenu.selectedIndex()]).append("\u7ea7").append(armNames[bagItemIds[tradeBagMenu.selectedIndex()]]).append(" ").append(classNames[classIndex]).toString();
    }

    // From here on each menu is tested independently and its block ends with a return.
    if (source == ownerCityMenu)
    {
      switch (ownerCityMenu.selectedIndex())
      {
      case 0:
        loadStage();
        break;
      case 1:
        // A mine is laid only when the first label differs from this literal.
        if (ownerCityMenu.labels[0].compareTo("\u57cb\u96f7") != 0)
        {
          requestLayMine();
        }
        break;
      case 2:
        showCityMsgForm();
        break;
      default:
        // An out-of-range selection returns without clearing the menu.
        return;
      }
      ownerCityMenu = null;
      return;
    }
    if (source == allianceCityMenu)
    {
      switch (allianceCityMenu.selectedIndex())
      {
      case 0:
        loadStage();
        break;
      case 1:
        payEntryFee();
        break;
      case 2:
        showLeaderMsgForm();
        break;
      default:
        return;
      }
      allianceCityMenu = null;
      return;
    }
    if (source == classMenu)
    {
      switch (classMenu.selectedIndex())
      {
      case 0:
        requestRegionRefresh();
        // falls through: the prompt is closed either way
      case 1:
        classMenu = null;
        break;
      default:
        break;
      }
      return;
    }
    if (source == heroMenu)
    {
      rankType = (byte)heroMenu.selectedIndex();
      heroMenu = null;
      requestRanking();
      return;
    }
    if (source == battleMenu)
    {
      switch (battleMenu.selectedIndex())
      {
      case 0:
        // Each duel type has its own acceptance rule. Type 1 is always accepted. Type 2 needs gold
        // strictly above 1000. Type 3 needs at least one occupied equipment slot. If the rule
        // fails, the switch breaks and the request menu stays set without a message.
        if (battleMode == 1)
        {
          battleResult = 0;
          battleMenu = null;
          commandMenu.focus();
          requestAnswerDuel();
          return;
        }
        if (battleMode == 2)
        {
          if (gold > 1000)
          {
            battleResult = 0;
            battleMenu = null;
            commandMenu.focus();
            requestAnswerDuel();
            return;
          }
          break;
        }
        if ((battleMode == 3) && ((avatarIds[0] != -1) || (avatarIds[1] != -1) || (avatarIds[2] != -1) || (avatarIds[3] != -1)))
        {
          battleResult = 0;
          battleMenu = null;
          commandMenu.focus();
          requestAnswerDuel();
          return;
        }
        break;
      case 1:
        // Declining sends the answer first and then returns focus to the player list.
        battleResult = 1;
        battleMenu = null;
        requestAnswerDuel();
        commandMenu.focus();
        break;
      default:
        break;
      }
      return;
    }
    if (source == commandPrompt)
    {
      String text;
      switch (commandPrompt.selectedIndex())
      {
      case 0:
        battleStyle = 1;
        commandPrompt = null;
        commandMenu.focus();
        requestDuel();
        return;
      case 1:
        // The stake check here is inclusive: exactly 1000 gold is enough to propose type 2.
        if (gold >= 1000)
        {
          battleStyle = 2;
          commandPrompt = null;
          commandMenu.focus();
          requestDuel();
          return;
        }
        // On a failed check the menu is left open and the text is shown after the switch.
        text = "\u94b1\u4e0d\u591f1000";
        break;
      case 2:
        if ((avatarIds[0] == -1) && (avatarIds[1] == -1) && (avatarIds[2] == -1) && (avatarIds[3] == -1))
        {
          text = "\u8eab\u4e0a\u65e0\u88c5\u5907";
          break;
        }
        commandPrompt = null;
        commandMenu.focus();
        battleStyle = 3;
        requestDuel();
        return;
      default:
        return;
      }
      showMessage(text, 2000, false);
      return;
    }
    if (source == commandMenu)
    {
      // Previous-page events never go below page 1; next-page events raise the page without an
      // upper bound here.
      if (eventCode == -1)
      {
        if (battleRound > 1)
        {
          battleRound -= 1;
        }
        requestArenaPage();
        return;
      }
      if (eventCode == -2)
      {
        battleRound += 1;
        requestArenaPage();
        return;
      }
      // When challenging is not allowed, a row selection falls through and nothing happens.
      if (autoBattle)
      {
        battleFlag = 0;
        battleOpponentId = commandMenu.selectedIndex();
        String[] options = { "\u7ec3\u4e60", "\u5207\u78cb", "\u51b3\u6597" };
        commandPrompt = new ItemGrid("\u5bf9\u6218\u65b9\u5f0f", options, 30, 30, 3, 1, 80);
        commandPrompt.focus();
        return;
      }
    }
    else
    {
      if (source == arenaEntryMenu)
      {
        switch (arenaEntryMenu.selectedIndex())
        {
        case 0:
          battleFlag = 0;
          gameState = 23;
          loadSideImages();
          keyReleased(0);
          requestEnterArena();
          return;
        case 1:
          gameState = 70;
          arenaEntryMenu = null;
          break;
        default:
          break;
        }
        return;
      }
      if (source == chatRoomMenu)
      {
        switch (chatRoomMenu.selectedIndex())
        {
        case 0:
          chatRoomMenu = null;
          gameState = 70;
          requestEnterChat();
          return;
        case 1:
          gameState = 70;
          chatRoomMenu = null;
          break;
        default:
          break;
        }
        return;
      }
      if (source == confirmMenu)
      {
        switch (confirmMenu.selectedIndex())
        {
        case 0:
          confirmMenu = null;
          requestCityEntry();
          return;
        case 1:
          confirmMenu = null;
          break;
        default:
          break;
        }
        return;
      }
      if (source == characterMenu)
      {
        switch (characterMenu.selectedIndex())
        {
        case 0:
          {
            // The attribute and spell views share state 54.
            String[] lines = buildStatusLines();
            chatInput = new ItemGrid("\u4eba\u7269\u5c5e\u6027", lines, 28, 15, 6, 1, 120);
            chatInput.focus();
            gameState = 54;
            characterMenu = null;
            return;
          }
        case 1:
          equipSourceMenu = createToolbar();
          currentMenu = createMenu(0);
          currentMenu.focus();
          // The state is remembered before entering the inventory; the inventory handlers refuse
          // to change equipment when it is 11.
          savedState = gameState;
          gameState = 56;
          characterMenu = null;
          return;
        case 2:
          overlayMenu = new ItemGrid(null, spellNames, 28, 40, 4, 1, 120);
          overlayMenu.centerHorizontally();
          overlayMenu.centerVertically();
          gameState = 54;
          characterMenu = null;
          return;
        case 3:
          // A name of "0" marks an unregistered player; the SMS prompt is only offered after
          // registration.
          if (accountKey.compareTo("0") != 0)
          {
            noticeLines = wrapText(spouseName, 125);
            noticeMenu = new ItemGrid(null, yesNo, 50, 150, 2, 1, 40);
            noticeMenu.focus();
            gameState = 33;
            characterMenu = null;
            return;
          }
          characterMenu = null;
          showNotice("\u8bf7\u5148\u6ce8\u518c", 1000, false);
          break;
        default:
          break;
        }
        return;
      }
      if (source == mailMenu)
      {
        if (eventCode == -1)
        {
          if (currentPage > 1)
          {
            currentPage -= 1;
          }
          requestWarehouseItems();
          return;
        }
        if (eventCode == -2)
        {
          currentPage += 1;
          requestWarehouseItems();
          return;
        }
        // The first slot whose id is -1 is taken as the free slot. A purchase needs both a free
        // slot and gold at least equal to the row's price.
        freeSlot = -1;
        for (int slot = 0; slot < bagItemIds.length; slot++)
        {
          if (bagItemIds[slot] == -1)
          {
            freeSlot = slot;
            break;
          }
        }
        if ((freeSlot != -1) && (gold >= mailAmounts[mailMenu.selectedIndex()]))
        {
          System.out.println(new StringBuffer().append("buy=").append(buyPrice).toString());
          // A shop row holding id -1 is empty and buys nothing.
          buyPrice = mailIds[mailMenu.selectedIndex()];
          if (buyPrice != -1)
          {
            requestWarehouseTake();
          }
          return;
        }
        if (freeSlot == -1)
        {
          showNotice("\u7269\u54c1\u7bb1\u5df2\u6ee1", 1000, false);
          itemMenu = null;
          return;
        }
        if (gold < mailAmounts[mailMenu.selectedIndex()])
        {
          showNotice("\u91d1\u94b1\u4e0d\u8db3\uff01", 1000, false);
          itemMenu = null;
          return;
        }
        return;
      }
      if (source == itemMenu)
      {
        if (eventCode == -1)
        {
          if (currentPage > 1)
          {
            currentPage -= 1;
          }
          requestAuctionList();
          return;
        }
        if (eventCode == -2)
        {
          currentPage += 1;
          requestAuctionList();
          return;
        }
        freeSlot = -1;
        for (int slot = 0; slot < bagItemIds.length; slot++)
        {
          if (bagItemIds[slot] == -1)
          {
            freeSlot = slot;
            break;
          }
        }
        if ((freeSlot != -1) && (gold >= cardIds[itemMenu.selectedIndex()]))
        {
          // The row index selects from itemPriceTable and cardIds together, so both arrays must
          // stay in the same row order as the displayed page.
          buyPrice = itemPriceTable[itemMenu.selectedIndex()];
          if (buyPrice != -1)
          {
            requestAuctionBuy();
          }
          return;
        }
        if (freeSlot == -1)
        {
          showNotice("\u7269\u54c1\u7bb1\u5df2\u6ee1", 1000, false);
          itemMenu = null;
          return;
        }
        if (gold < cardIds[itemMenu.selectedIndex()])
        {
          showNotice("\u91d1\u94b1\u4e0d\u8db3\uff01", 1000, false);
          itemMenu = null;
          return;
        }
        return;
      }
      if (source == auctionSellMenu)
      {
        // The class index follows the same kind grouping as the trade title. Kind 0 reads its
        // class from item field 2 instead, narrowed to a byte.
        byte classIndex = 0;
        if ((bagItemKinds[auctionSellMenu.selectedIndex()] == 1) || (bagItemKinds[auctionSellMenu.selectedIndex()] == 2) || (bagItemKinds[auctionSellMenu.selectedIndex()] == 3) || (bagItemKinds[auctionSellMenu.selectedIndex()] == 4))
          classIndex = 1;
        else if ((bagItemKinds[auctionSellMenu.selectedIndex()] == 5) || (bagItemKinds[auctionSellMenu.selectedIndex()] == 6) || (bagItemKinds[auctionSellMenu.selectedIndex()] == 7) || (bagItemKinds[auctionSellMenu.selectedIndex()] == 8))
          classIndex = 2;
        else if ((bagItemKinds[auctionSellMenu.selectedIndex()] == 9) || (bagItemKinds[auctionSellMenu.selectedIndex()] == 10) || (bagItemKinds[auctionSellMenu.selectedIndex()] == 11) || (bagItemKinds[auctionSellMenu.selectedIndex()] == 12))
          classIndex = 3;
        else if (bagItemKinds[auctionSellMenu.selectedIndex()] == 0)
          classIndex = (byte)readMapValue(bagItemIds[auctionSellMenu.selectedIndex()], 2, 0);
        String[] lines = { new StringBuffer().append(bagItemLevels[auctionSellMenu.selectedIndex()]).append("\u7ea7").append(armNames[bagItemIds[auctionSellMenu.selectedIndex()]]).append(" ").append(classNames[classIndex]).toString() };
        sellMenu = new ItemGrid("\u5356\u51fa\u4ef7\u683c", lines, 0, 60, 1, 1, 150);
        sellMenu.focus();
        // The price is typed digit by digit, so the count and the amount restart at zero for each
        // item offered.
        digitCount = 0;
        donationAmount = 0;
        return;
      }
      if (source == tradeListMenu)
      {
        // Any exception ends the handler without a message; changes made before it stay in place.
        try
        {
          switch (tradeListMenu.selectedIndex())
          {
          case 0:
            {
              // The slot's id, level, kind and icon are copied before the equipment slot is
              // cleared.
              short id = avatarIds[equipSourceMenu.selectedIndex()];
              byte level = bankLevels[equipSourceMenu.selectedIndex()];
              byte kind = bankCounts[equipSourceMenu.selectedIndex()];
              Image icon = equipSourceMenu.icons[equipSourceMenu.selectedIndex()];
              int emptySlot = -1;
              for (int slot = 0; slot < bagItemIds.length; slot++)
              {
                if (bagItemIds[slot] == -1)
                {
                  emptySlot = slot;
                  break;
                }
              }
              if (emptySlot == -1)
              {
                showNotice("\u7269\u54c1\u7bb1\u5df2\u6ee1", 1000, false);
                tradeListMenu = null;
                equipSourceMenu = null;
                System.gc();
              }
              else
              {
                // Stats are updated with the id and level of the item being removed, before the
                // equipment slot is cleared. Afterwards any equipment slot 0..3 left empty has its
                // bonus zeroed.
                assignStat(id, level);
                bagItemIds[emptySlot] = id;
                bagItemLevels[emptySlot] = level;
                bagItemKinds[emptySlot] = kind;
                currentMenu.icons[emptySlot] = icon;
                avatarIds[equipSourceMenu.selectedIndex()] = -1;
                bankLevels[equipSourceMenu.selectedIndex()] = 0;
                bankCounts[equipSourceMenu.selectedIndex()] = 0;
                equipSourceMenu.icons[equipSourceMenu.selectedIndex()] = null;
                if (avatarIds[0] == -1)
                {
                  player.equipAttack = 0;
                }
                if (avatarIds[1] == -1)
                {
                  player.equipHp = 0;
                }
                if (avatarIds[2] == -1)
                {
                  player.equipDefense = 0;
                }
                if (avatarIds[3] == -1)
                {
                  player.equipAgility = 0;
                }
              }
              equipSourceMenu.focus();
              tradeListMenu = null;
              // The profile is saved whether or not the item could be moved, including when the
              // inventory is full.
              saveGame();
              return;
            }
          case 1:
            equipSourceMenu.focus();
            tradeListMenu = null;
            saveGame();
            break;
          default:
            break;
          }
          return;
        }
        catch (Exception ex)
        {
          return;
        }
      }
      if (source == equipSourceMenu)
      {
        // The equipment and inventory lists share the screen: -2 moves focus from equipment to
        // inventory, and -1 moves it back.
        if (eventCode == -2)
        {
          currentMenu.focus();
          return;
        }
        // Unequipping needs a real selection, an occupied slot (id >= 0), and a screen not opened
        // from state 11.
        if ((eventCode >= 0) && (savedState != 11) && (avatarIds[equipSourceMenu.selectedIndex()] >= 0))
        {
          tradeListMenu = new ItemGrid(null, confirmNames, 30, 40, confirmNames.length, 1, 60);
          tradeListMenu.labelMode = 1;
          tradeListMenu.focus();
          return;
        }
      }
      else if (source == currentMenu)
      {
        if (eventCode == -1)
        {
          if (equipSourceMenu != null)
          {
            equipSourceMenu.focus();
            return;
          }
        }
        else if (eventCode >= 0)
        {
          if (savedState != 11)
          {
            if (bagItemIds[currentMenu.selectedIndex()] >= 0)
            {
              openItemDialog(bagItemIds[currentMenu.selectedIndex()]);
              return;
            }
            showNotice("\u6ca1\u6709\u7269\u54c1", 1000, false);
            equipSourceMenu = null;
            currentMenu = null;
            return;
          }
          // When the inventory was opened from state 11, the item's kind must also be non-negative
          // before its actions are offered.
          if ((bagItemIds[currentMenu.selectedIndex()] >= 0) && (bagItemKinds[currentMenu.selectedIndex()] >= 0))
          {
            openItemDialog(bagItemIds[currentMenu.selectedIndex()]);
            return;
          }
          showNotice("\u6ca1\u6709\u7269\u54c1", 1000, false);
          equipSourceMenu = null;
          currentMenu = null;
          return;
        }
      }
      else
      {
        if (source == buyMenu)
        {
          switch (buyMenu.selectedIndex())
          {
          case 0:
            // The action is chosen by the text of the first label, so these literals must match
            // the labels the action menu was built with.
            if (buyMenu.labels[0].compareTo("\u88c5\u5907") == 0)
            {
              if (savedState != 11)
              {
                swapId = bagItemIds[currentMenu.selectedIndex()];
                swapLevel = bagItemLevels[currentMenu.selectedIndex()];
                swapKind = bagItemKinds[currentMenu.selectedIndex()];
                // The equipment is swapped with the selected inventory slot. The inventory slot
                // takes whatever was equipped, and if that slot was empty its id of -1 empties the
                // inventory slot. The chosen item moves into the equipment slot. The four branches
                // differ only in the slot index.
                swapImage = currentMenu.icons[currentMenu.selectedIndex()];
                // item kinds 9..12 go to equipment slots 0..3
                if (bagItemKinds[currentMenu.selectedIndex()] == 9)
                {
                  bagItemIds[currentMenu.selectedIndex()] = avatarIds[0];
                  bagItemLevels[currentMenu.selectedIndex()] = bankLevels[0];
                  bagItemKinds[currentMenu.selectedIndex()] = bankCounts[0];
                  currentMenu.icons[currentMenu.selectedIndex()] = equipSourceMenu.icons[0];
                  avatarIds[0] = swapId;
                  bankLevels[0] = swapLevel;
                  bankCounts[0] = swapKind;
                  equipSourceMenu.icons[0] = swapImage;
                  // Stats are updated with the newly equipped id and level after the swap has been
                  // written.
                  assignStat(avatarIds[0], bankLevels[0]);
                  if (currentMenu != null)
                  {
                    currentMenu.focus();
                  }
                  // While the action menu is still set, break reaches the line after the switch
                  // that clears it; otherwise the handler returns.
                  if (buyMenu != null)
                  {
                    break;
                  }
                  return;
                }
                if (bagItemKinds[currentMenu.selectedIndex()] == 10)
                {
                  bagItemIds[currentMenu.selectedIndex()] = avatarIds[1];
                  bagItemLevels[currentMenu.selectedIndex()] = bankLevels[1];
                  bagItemKinds[currentMenu.selectedIndex()] = bankCounts[1];
                  currentMenu.icons[currentMenu.selectedIndex()] = equipSourceMenu.icons[1];
                  avatarIds[1] = swapId;
                  bankLevels[1] = swapLevel;
                  bankCounts[1] = swapKind;
                  equipSourceMenu.icons[1] = swapImage;
                  assignStat(avatarIds[1], bankLevels[1]);
                  if (currentMenu != null)
                  {
                    currentMenu.focus();
                  }
                  if (buyMenu != null)
                  {
                    break;
                  }
                  return;
                }
                if (bagItemKinds[currentMenu.selectedIndex()] == 11)
                {
                  bagItemIds[currentMenu.selectedIndex()] = avatarIds[2];
                  bagItemLevels[currentMenu.selectedIndex()] = bankLevels[2];
                  bagItemKinds[currentMenu.selectedIndex()] = bankCounts[2];
                  currentMenu.icons[currentMenu.selectedIndex()] = equipSourceMenu.icons[2];
                  avatarIds[2] = swapId;
                  bankLevels[2] = swapLevel;
                  bankCounts[2] = swapKind;
                  equipSourceMenu.icons[2] = swapImage;
                  assignStat(avatarIds[2], bankLevels[2]);
                  if (currentMenu != null)
                  {
                    currentMenu.focus();
                  }
                  if (buyMenu != null)
                  {
                    break;
                  }
                  return;
                }
                if (bagItemKinds[currentMenu.selectedIndex()] == 12)
                {
                  bagItemIds[currentMenu.selectedIndex()] = avatarIds[3];
                  bagItemLevels[currentMenu.selectedIndex()] = bankLevels[3];
                  bagItemKinds[currentMenu.selectedIndex()] = bankCounts[3];
                  currentMenu.icons[currentMenu.selectedIndex()] = equipSourceMenu.icons[3];
                  avatarIds[3] = swapId;
                  bankLevels[3] = swapLevel;
                  bankCounts[3] = swapKind;
                  equipSourceMenu.icons[3] = swapImage;
                  assignStat(avatarIds[3], bankLevels[3]);
                  if (currentMenu != null)
                  {
                    currentMenu.focus();
                  }
                  if (buyMenu != null)
                  {
                    break;
                  }
                  return;
                }
                showNotice("\u4e0d\u80fd\u88c5\u5907", 1000, false);
                currentMenu = null;
                break;
              }
              showNotice("\u6218\u6597\u4e2d\u4e0d\u80fd\u88c5\u5907", 1000, false);
              currentMenu = null;
              break;
            }
            if (buyMenu.labels[0].compareTo("\u4f7f\u7528") == 0)
            {
              // Item 180 restores HP by its field-4 value at the item's level, and item 183
              // restores MP by its field-5 value. In both cases the slot is then emptied (id -1,
              // level 0, kind -1, no icon).
              if (bagItemIds[currentMenu.selectedIndex()] == 180)
              {
                addHp(readMapValue(bagItemIds[currentMenu.selectedIndex()], 4, bagItemLevels[currentMenu.selectedIndex()]));
                bagItemIds[currentMenu.selectedIndex()] = -1;
                bagItemLevels[currentMenu.selectedIndex()] = 0;
                bagItemKinds[currentMenu.selectedIndex()] = -1;
                currentMenu.icons[currentMenu.selectedIndex()] = null;
                if (currentMenu != null)
                {
                  currentMenu.focus();
                }
                if (buyMenu != null)
                {
                  break;
                }
                return;
              }
              if (bagItemIds[currentMenu.selectedIndex()] == 183)
              {
                addMp(readMapValue(bagItemIds[currentMenu.selectedIndex()], 5, bagItemLevels[currentMenu.selectedIndex()]));
                bagItemIds[currentMenu.selectedIndex()] = -1;
                bagItemLevels[currentMenu.selectedIndex()] = 0;
                bagItemKinds[currentMenu.selectedIndex()] = -1;
                currentMenu.icons[currentMenu.selectedIndex()] = null;
                if (currentMenu != null)
                {
                  currentMenu.focus();
                }
                if (buyMenu != null)
                {
                  break;
                }
                return;
              }
              // Any id other than 181, 182 or 184 returns here with the action menu still set.
              // Those three ids get a notice and close the inventory instead.
              if ((bagItemIds[currentMenu.selectedIndex()] != 181) && (bagItemIds[currentMenu.selectedIndex()] != 182) && (bagItemIds[currentMenu.selectedIndex()] != 184))
              {
                return;
              }
              showNotice("\u4e0d\u80fd\u4f7f\u7528", 1000, false);
              currentMenu = null;
              break;
            }
            if (buyMenu.labels[0].compareTo("\u5178\u5f53") == 0)
            {
              // pawning pays 30% more on the matching bonus day
              if (comboType == 5)
                gold = gold + readMapValue(bagItemIds[currentMenu.selectedIndex()], 3, 0) * 130 / 100;
              else
                gold = gold + readMapValue(bagItemIds[currentMenu.selectedIndex()], 3, 0);
              bagItemIds[currentMenu.selectedIndex()] = -1;
              bagItemLevels[currentMenu.selectedIndex()] = 0;
              bagItemKinds[currentMenu.selectedIndex()] = -1;
              currentMenu.icons[currentMenu.selectedIndex()] = null;
              if (currentMenu != null)
              {
                currentMenu.focus();
              }
              if (buyMenu != null)
              {
                buyMenu = null;
              }
              saveSettings();
              saveGame();
              return;
            }
            return;
          case 1:
            if (buyMenu.labels[1].compareTo("\u5178\u5f53") == 0)
            {
              // This is the same bonus rule as the pawn entry in the first row, but here the extra
              // 30% applies when comboType is 2.
              if (comboType == 2)
                gold = gold + readMapValue(bagItemIds[currentMenu.selectedIndex()], 3, 0) * 130 / 100;
              else
                gold = gold + readMapValue(bagItemIds[currentMenu.selectedIndex()], 3, 0);
              bagItemIds[currentMenu.selectedIndex()] = -1;
              bagItemLevels[currentMenu.selectedIndex()] = 0;
              bagItemKinds[currentMenu.selectedIndex()] = -1;
              currentMenu.icons[currentMenu.selectedIndex()] = null;
              if (currentMenu != null)
              {
                currentMenu.focus();
              }
              if (buyMenu != null)
              {
                buyMenu = null;
              }
              saveSettings();
              saveGame();
              return;
            }
            if (currentMenu != null)
            {
              currentMenu.focus();
            }
            if (buyMenu != null)
            {
              break;
            }
            return;
          case 2:
            if (currentMenu != null)
            {
              currentMenu.focus();
            }
            if (buyMenu != null)
            {
              break;
            }
            return;
          default:
            return;
          }
          buyMenu = null;
          return;
        }
        if (source == armorMenu)
        {
          // A new sort order always restarts at page 1 before the page is reloaded.
          currentPage = 1;
          armorType = (byte)armorMenu.selectedIndex();
          requestAuctionList();
          armorMenu = null;
          return;
        }
        if (source == buyTypeMenu)
        {
          // buyType runs 1..5 (row plus one). Type 5, the last of itemTypes, has no class, so it
          // skips the class menu and uses armour type 0.
          buyType = (byte)(buyTypeMenu.selectedIndex() + 1);
          System.out.println(new StringBuffer().append("buytype1=").append(buyType).toString());
          if (buyType != 5)
          {
            String[] classes = { "\u6218\u58eb", "\u5c04\u624b", "\u672f\u58eb" };
            armorTypeMenuObj = new ItemGrid("\u88c5\u5907\u6240\u5c5e", classes, 30, 20, classes.length, 1, 80);
            armorTypeMenuObj.labelMode = 1;
            armorTypeMenuObj.focus();
          }
          else
          {
            armorTypeSelected = 0;
            System.out.println(new StringBuffer().append("buyarmtype=").append(armorTypeSelected).toString());
            armorMenu = new ItemGrid("\u6392\u5217\u65b9\u5f0f", sortOptions, 30, 20, sortOptions.length, 1, 100);
            armorMenu.labelMode = 1;
            armorMenu.focus();
          }
          buyTypeMenu = null;
          return;
        }
        if (source == armorTypeMenuObj)
        {
          byte classChoice = (byte)armorTypeMenuObj.selectedIndex();
          if (buyType != 5)
            armorTypeSelected = (byte)(buyType + classChoice * 4);
          else
            armorTypeSelected = 0;
          System.out.println(new StringBuffer().append("buyarmtype=").append(armorTypeSelected).toString());
          armorMenu = new ItemGrid("\u6392\u5217\u65b9\u5f0f", sortOptions, 30, 20, sortOptions.length, 1, 100);
          armorMenu.labelMode = 1;
          armorMenu.focus();
          armorTypeMenuObj = null;
          return;
        }
        if (source == auctionMenu)
        {
          byte nextState;
          switch (auctionMenu.selectedIndex())
          {
          case 0:
            if (accountKey.compareTo("0") != 0)
            {
              auctionMenu = null;
              buyTypeMenu = new ItemGrid("\u8d2d\u4e70\u7c7b\u578b", itemTypes, 30, 20, itemTypes.length, 1, 80);
              buyTypeMenu.labelMode = 1;
              buyTypeMenu.focus();
              return;
            }
            showNotice("\u8bf7\u5148\u6ce8\u518c", 1000, false);
            return;
          case 1:
            if (accountKey.compareTo("0") != 0)
            {
              auctionMenu = null;
              auctionSellMenu = createMenu(1);
              auctionSellMenu.focus();
              nextState = 53;
              break;
            }
            showNotice("\u8bf7\u5148\u6ce8\u518c", 1000, false);
            return;
          case 2:
            auctionMenu = null;
            nextState = savedState;
            break;
          default:
            return;
          }
          // Only the sell row (state 53) and the back row (the remembered state) reach this
          // assignment; the other rows return first.
          gameState = nextState;
          return;
        }
        if (source == listMenu)
        {
          switch (listMenu.selectedIndex())
          {
          case 0:
            // The selected network mode picks which server URL later requests use.
            inputStep = 0;
            break;
          case 1:
            inputStep = 1;
            break;
          default:
            return;
          }
          listMenu = null;
          optionMenu.focus();
          return;
        }
        if (source == actionMenu)
        {
          String baseUrl;
          switch (actionMenu.selectedIndex())
          {
          case 0:
            initDialog();
            // pendingAction is set before the request is issued, and differs between the notice
            // request (1) and the message-list requests (3).
            pendingAction = 1;
            // inputStep 0 uses the primary URL and 1 the backup. The same choice is repeated for
            // each request.
            if (inputStep == 0)
              baseUrl = serverUrl;
            else
              baseUrl = backupServerUrl;
            // Whitespace is trimmed from both ends of the assembled URL before it is requested.
            dialog.startDownload(new StringBuffer().append(baseUrl).append("c=getNotify&j=").append(27).toString().trim());
            break;
          case 1:
            initDialog();
            pendingAction = 3;
            if (inputStep == 0)
              baseUrl = serverUrl;
            else
              baseUrl = backupServerUrl;
            forumPage = 0;
            dialog.startDownload(new StringBuffer().append(baseUrl).append("c=getMSG&j=").append(27).append("&type=0&rc=5&page=1").toString().trim());
            break;
          case 2:
            initDialog();
            showPostForm();
            break;
          case 3:
            initDialog();
            pendingAction = 3;
            if (inputStep == 0)
              baseUrl = serverUrl;
            else
              baseUrl = backupServerUrl;
            forumPage = 0;
            dialog.startDownload(new StringBuffer().append(baseUrl).append("c=getMSG&j=").append(27).append("&type=1&rc=5&page=1").toString().trim());
            break;
          default:
            return;
          }
          actionMenu = null;
          bottomMenu = null;
          gameState = 70;
          return;
        }
        if (source == chatDialog)
        {
          // The chosen server is kept, and the loading images are dropped and a collection
          // requested before moving to state 71.
          selectedServer = chatDialog.selectedIndex();
          loadSlotMenu = null;
          mapImages = null;
          mapBackground = null;
          cursorImage = null;
          bgImage = null;
          System.gc();
          sessionTimer = 0;
          difficulty = 0;
          sessionTimer = 0;
          gameState = 71;
          roleActionMenu = null;
          chatDialog = null;
          return;
        }
        if (source == roleActionMenu)
        {
          // The choice comes from commandIndex: 0 opens the server list, and 1 deletes this save
          // and reloads the character list in state 36.
          switch (commandIndex)
          {
          case 0:
            chatDialog = new ItemGrid("\u9009\u62e9\u670d\u52a1\u5668", sectNames, 22, 12, sectNames.length, 1, 80);
            chatDialog.centerVertically();
            chatDialog.focus();
            return;
          case 1:
            removeRecordsFor(defaultName);
            roleActionMenu = null;
            loadRoleList();
            gameState = 36;
            break;
          default:
            break;
          }
          return;
        }
        // nextState is shared by the load-slot path (50) and the help path (102) and is applied
        // once at the end.
        byte nextState;
        if (source == loadSlotMenu)
        {
          // The first row creates a character instead of loading one.
          if (loadSlotMenu.selectedIndex() == 0)
          {
            // Command type 4 is OK and type 2 is BACK.
            okCommand = new Command("\u786e\u5b9a", 4, 0);
            backCommand = new Command("\u8fd4\u56de", 2, 0);
            Form form = new Form("\u65b0\u5efa\u89d2\u8272");
            // The name is limited to 4 characters with unrestricted input (constraint 0).
            nameField = new TextField("\u8f93\u5165\u73a9\u5bb6\u540d\u5b57,\u8fd9\u4e5f\u662f\u57ce\u4e3b\u540d:", "", 4, 0);
            form.append(nameField);
            form.append("\u8bf7\u8f93\u5165\u82f1\u6587\uff0c\u6570\u5b57\uff0c\u4e2d\u6587\uff0c\u4e0d\u8981\u7528\u7b26\u53f7");
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            AppConfig.display.setCurrent(form);
            return;
          }
          currentName = loadSlotMenu.labels[loadSlotMenu.selectedIndex()];
          // The save name is token 1 of the row label split on spaces. The record checked is that
          // name with the "ZG312SAVE" prefix.
          defaultName = splitField(currentName, 1, " ");
          dirty = hasSaveRecord(new StringBuffer().append("ZG312SAVE").append(defaultName).toString());
          // The labels are copied into a new array so the shared constant is not handed to the
          // menu.
          String[] actions = new String[actionNames.length];
          for (int index = 0; index < actionNames.length; index++)
          {
            actions[index] = actionNames[index];
          }
          roleActionMenu = new ItemGrid(null, actions, 22, 12, actionNames.length, 1, 70);
          roleActionMenu.centerVertically();
          roleActionMenu.focus();
          roleActionMenu.setVisible(true);
          nextState = 50;
        }
        else
        {
          if (source == optionMenu)
          {
            switch (commandIndex)
            {
            case 0:
              // After each toggle the settings are redrawn, then control returns to whichever
              // screen is loaded. Map images mean 47, then cheng images 48, then the backdrop 19.
              // If none is loaded, the state is left unchanged.
              toggleMusic();
              updateOptionLabels();
              if (mapImages != null)
              {
                gameState = 47;
                return;
              }
              if (chengImages != null)
              {
                gameState = 48;
                return;
              }
              if (backdrop != null)
              {
                gameState = 19;
                return;
              }
              break;
            case 1:
              // Music is switched on when saveData[1] is not 1, so the flag is flipped relative to
              // its stored value.
              setWeatherEnabled(saveData[1] != 1);
              updateOptionLabels();
              if (mapImages != null)
              {
                gameState = 47;
                return;
              }
              if (chengImages != null)
              {
                gameState = 48;
                return;
              }
              if (backdrop != null)
              {
                gameState = 19;
                return;
              }
              break;
            case 2:
              if (autoHealFlag == 1)
                autoHealFlag = 0;
              else
                autoHealFlag = 1;
              updateOptionLabels();
              if (mapImages != null)
              {
                gameState = 47;
                return;
              }
              if (chengImages != null)
              {
                gameState = 48;
                return;
              }
              if (backdrop != null)
              {
                gameState = 19;
                return;
              }
              break;
            case 3:
              if (autoQiFlag == 1)
                autoQiFlag = 0;
              else
                autoQiFlag = 1;
              updateOptionLabels();
              if (mapImages != null)
              {
                gameState = 47;
                return;
              }
              if (chengImages != null)
              {
                gameState = 48;
                return;
              }
              if (backdrop != null)
              {
                gameState = 19;
                return;
              }
              break;
            case 4:
              // The computed position is replaced right away by centring on both axes.
              listMenu = new ItemGrid(null, networkModes, (MainCanvas.screenWidth - 80) / 2, (MainCanvas.screenHeight - 80) / 2, 2, 1, 80);
              listMenu.centerHorizontally();
              listMenu.centerVertically();
              listMenu.focus();
              break;
            default:
              break;
            }
            return;
          }
          if (source == cityMenu)
          {
            switch (commandIndex)
            {
            case 0:
              cityMenu = null;
              gameState = 11;
              return;
            case 1:
              {
                String[] lines = wrapText(helpText[0], MainCanvas.screenWidth - 20);
                helpTextPanel = new ItemGrid(null, lines, -2, 5, 8, 1, MainCanvas.screenWidth);
                helpTextPanel.showBorder = false;
                helpTextPanel.keysEnabled = false;
                helpTextPanel.isScrolling = true;
                // savedState records where the notice panel returns: 11 from the pause menu, 70
                // from the main menu, 41 from help.
                savedState = 11;
                gameState = 103;
                cityMenu = null;
                return;
              }
            case 2:
              {
                int length = optionNames.length;
                String[] options = new String[length];
                for (int index = 0; index < length; index++)
                {
                  options[index] = optionNames[index];
                }
                optionMenu = new ItemGrid(null, options, 22, 12, length, 1, 100 + MainCanvas.menuExtraWidth);
                updateOptionLabels();
                optionMenu.centerVertically();
                optionMenu.centerHorizontally();
                optionMenu.focus();
                optionMenu.setVisible(true);
                gameState = 19;
                return;
              }
            case 3:
              cityMenu = null;
              // The option flag in saveData[3] is set before going back to the map.
              saveData[3] = 1;
              releaseResources();
              break;
            default:
              break;
            }
            return;
          }
          if (source == bottomMenu)
          {
            switch (commandIndex)
            {
            case 0:
              bottomMenu = null;
              gameState = 70;
              return;
            case 1:
              actionMenu = new ItemGrid(null, menuTitles, (MainCanvas.screenWidth - 80) / 2, (MainCanvas.screenHeight - 80) / 2, 4, 1, 80);
              actionMenu.centerHorizontally();
              actionMenu.centerVertically();
              gameState = 37;
              return;
            case 2:
              if (accountKey.compareTo("0") == 0)
              {
                bottomMenu = null;
                requestRegister();
                return;
              }
              bottomMenu = null;
              gameState = 70;
              showMessage("\u60a8\u5df2\u6ce8\u518c\u4e86", 2000, false);
              return;
            case 3:
              {
                String[] lines = wrapText(helpText[0], MainCanvas.screenWidth - 20);
                helpTextPanel = new ItemGrid(null, lines, -2, 5, 8, 1, MainCanvas.screenWidth);
                helpTextPanel.showBorder = false;
                helpTextPanel.keysEnabled = false;
                helpTextPanel.isScrolling = true;
                savedState = 70;
                gameState = 103;
                bottomMenu = null;
                return;
              }
            case 4:
              chatRoomMenu = new ItemGrid("\u8fdb\u5165\u804a\u5929\u5ba4", yesNo, 20, 30, 2, 1, 90);
              chatRoomMenu.focus();
              gameState = 20;
              bottomMenu = null;
              return;
            case 5:
              {
                int length = optionNames.length;
                String[] options = new String[length];
                for (int index = 0; index < length; index++)
                {
                  options[index] = optionNames[index];
                }
                optionMenu = new ItemGrid(null, options, 22, 12, length, 1, 100 + MainCanvas.menuExtraWidth);
                updateOptionLabels();
                optionMenu.centerVertically();
                optionMenu.centerHorizontally();
                optionMenu.focus();
                optionMenu.setVisible(true);
                gameState = 48;
                return;
              }
            case 6:
              showMessage("\u6b63\u5728\u4fdd\u5b58\u6570\u636e...", 2000, false);
              saveGame();
              player.setState((byte)0);
              // A save is uploaded only for a registered player with both city flags non-zero.
              // That path returns without quitting; otherwise the status is updated and the game
              // quits.
              if ((accountKey.compareTo("0") != 0) && (cityFlags[0] != 0) && (cityFlags[1] != 0))
              {
                requestUploadSave();
                return;
              }
              saveSettings();
              quitGame();
              break;
            default:
              break;
            }
            return;
          }
          if (source != helpMenu)
          {
            return;
          }
          // Help rows 0 and 3 build the help panel and share the setup after the switch, which
          // leads to state 102. Row 1 goes to state 101 and row 2 to state 103.
          switch (commandIndex)
          {
          case 0:
            {
              String[] lines = wrapText(introText[0], MainCanvas.screenWidth - 20);
              helpPanel = new ItemGrid(null, lines, -2, 5, 8, 1, MainCanvas.screenWidth);
              break;
            }
          case 1:
            {
              String[] lines = wrapText("\n\n      -\u529f\u80fd\u8bf4\u660e-\n\n\u73a9\u5bb6\u901a\u8fc7\u653b\u57ce\u6253\u602a\u83b7\u5f97\u7ecf\u9a8c\u5347\u7ea7\uff0c\u5c06\u5f97\u5230\u7684\u7269\u54c1\u5f53\u6389\u83b7\u5f97\u521d\u59cb\u91d1\u94b1\u3002\u5982\u679c\u653b\u57ce\u7684\u5f97\u5206\u8d85\u8fc7\u57ce\u4e3b\uff0c\u5c31\u6210\u4e3a\u65b0\u57ce\u4e3b\u80fd\u6536\u5230\u653b\u57ce\u8d39\u3002\u57ce\u4e3b\u53ef\u4ee5\u57cb\u96f7\uff0c\u96f7\u5206\u84dd\u96f7\uff08\u51cf1/4\u8840\uff09\uff0c\u7ea2\u96f7\uff08\u5fc5\u6740\uff09\u3002\u5f97\u5230\u7684\u9053\u5177\u53ef\u4ee5\u901a\u8fc7\u62cd\u5356\u573a\u8fdb\u884c\u4e70\u5356\uff0c\u4e5f\u53ef\u4ee5\u548c\u5176\u4ed6\u73a9\u5bb6\u76f4\u63a5\u4ea4\u6613\u3002\u73a9\u5bb6\u7ed3\u5a5a\u540e\u8fdb\u5165\u5bf9\u65b9\u7684\u57ce\u4e0d\u7528\u4ed8\u8d39\uff0c\u4e14\u5206\u4eab\u653b\u57ce\u8d39\u3002\u7ed3\u76df\u540e\u76df\u4e3b\u7ea7\u7684\u53ef\u4ee5\u5728\u76df\u670d\u4e2d\u53d1\u653b\u57ce\u547d\u4ee4\uff0c\u57ce\u7684\u539f\u76df\u53ef\u4ee5\u540c\u65f6\u8fdb\u884c\u5b88\u57ce\u6218\u3002\u76df\u4e3b\u53ef\u6309\u8d21\u732e\u5206\u914d\u6240\u5f97.\n\n", MainCanvas.screenWidth - 20);
              gameScreen = new ItemGrid(null, lines, -2, 5, 8, 1, MainCanvas.screenWidth);
              gameScreen.showBorder = false;
              gameScreen.keysEnabled = false;
              gameScreen.isScrolling = true;
              gameState = 101;
              return;
            }
          case 2:
            {
              String[] lines = wrapText(helpText[0], MainCanvas.screenWidth - 20);
              helpTextPanel = new ItemGrid(null, lines, -2, 5, 8, 1, MainCanvas.screenWidth);
              helpTextPanel.showBorder = false;
              helpTextPanel.keysEnabled = false;
              helpTextPanel.isScrolling = true;
              savedState = 41;
              gameState = 103;
              return;
            }
          case 3:
            {
              String[] lines = wrapText(introText[1], MainCanvas.screenWidth - 20);
              helpPanel = new ItemGrid(null, lines, -2, 5, 8, 1, MainCanvas.screenWidth);
              break;
            }
          default:
            return;
          }
          helpPanel.showBorder = false;
          helpPanel.keysEnabled = false;
          helpPanel.isScrolling = true;
          nextState = 102;
        }
        gameState = nextState;
      }
    }
  }

    // Indices below 180 are equipment, 180..184 usable items, the rest can only be pawned.
    private void openItemDialog(int itemIndex) {
        // Index 180 is the first usable item and 185 the first pawn-only item. Each kind gets its
        // own option list.
        if (itemIndex < 180) {
            String title = "装备" + armNames[itemIndex];
            buyMenu = new ItemGrid(title, equipLabels, 30, 30, equipLabels.length, 1, 80);
        } else if (itemIndex >= 180 && itemIndex < 185) {
            String title = "使用" + armNames[itemIndex];
            buyMenu = new ItemGrid(title, itemMenuLabels, 30, 30, itemMenuLabels.length, 1, 80);
        } else {
            String title = "典当" + armNames[itemIndex];
            buyMenu = new ItemGrid(title, dialogButtons, 30, 30, dialogButtons.length, 1, 80);
        }
        // labelMode is set before focus so the dialog opens in the right mode.
        buyMenu.labelMode = 1;
        buyMenu.focus();
    }

    // Heals the player, capped at the maximum including bonuses.
    private void addHp(int amount) {
        player.hp += amount;
        // The cap includes equipment and bonus hp. A negative amount is not floored at zero.
        if (player.hp > player.baseMaxHp + player.equipHp + bonus) {
            player.hp = player.baseMaxHp + player.equipHp + bonus;
        }
    }

    private static void addMp(int amount) {
        player.mp += amount;
        // The cap is maxMp alone, without equipment or bonus.
        if (player.mp >= player.maxMp) {
            player.mp = player.maxMp;
        }
    }

    private void refresh() {
        repaint();
        // serviceRepaints blocks until the pending paint has finished, so the screen is current
        // when this returns.
        serviceRepaints();
    }

    private void updateWorldMap() {
        // Each region owns its own range of city slots.
        if (actionType == 0) {
            for (int i = 0; i < 29; i++) {
                // The hit box is a strict 14 x 14 square from the city's map position. cityXs and
                // cityYs need at least 60 entries, covering slots 0..28, 29..45 and 46..59.
                if (connState > scrollX + cityXs[i] && connState < scrollX + cityXs[i] + 14 && cursorMax > scrollY + cityYs[i] && cursorMax < scrollY + cityYs[i] + 14) {
                    cursorIndex = i;
                    cursorOnWall = true;
                    break;
                }
                // Cleared on each non-matching slot, so it ends false when no city matches.
                cursorOnWall = false;
            }
        } else if (actionType == 1) {
            for (int i = 29; i < 46; i++) {
                if (connState > scrollX + cityXs[i] && connState < scrollX + cityXs[i] + 14 && cursorMax > scrollY + cityYs[i] && cursorMax < scrollY + cityYs[i] + 14) {
                    cursorIndex = i;
                    cursorOnWall = true;
                    break;
                }
                cursorOnWall = false;
            }
        } else if (actionType == 2) {
            for (int i = 46; i < 60; i++) {
                if (connState > scrollX + cityXs[i] && connState < scrollX + cityXs[i] + 14 && cursorMax > scrollY + cityYs[i] && cursorMax < scrollY + cityYs[i] + 14) {
                    cursorIndex = i;
                    cursorOnWall = true;
                    break;
                }
                cursorOnWall = false;
            }
        }
        // Move the cursor first; once it reaches the edge, scroll the map instead.
        if (key1Held) {
            if (cursorMax > 10) {
                cursorMax -= 6;
                return;
            }
            if (scrollY < 0) {
                scrollY += 6;
                return;
            }
            scrollY = 0;
            return;
        }
        if (downKeyPressed) {
            if (cursorMax < MainCanvas.screenHeight - cursor1Images[0].getHeight()) {
                cursorMax += 6;
                return;
            }
            // scrollY stays between screenHeight minus the map height and 0. With a 220-pixel
            // screen and a 400-pixel map that is -180..0, and the last partial step is clamped.
            if (scrollY > MainCanvas.screenHeight - boardImage.getHeight()) {
                scrollY -= 6;
                return;
            }
            scrollY = MainCanvas.screenHeight - boardImage.getHeight();
            return;
        }
        if (key3Held) {
            if (connState > 10) {
                connState -= 6;
                return;
            }
            if (scrollX < 0) {
                scrollX += 6;
                return;
            }
            scrollX = 0;
            // At the left edge of the map, offer to travel to the neighbouring region.
            String title = "";
            if (actionType == 1) {
                title = "进入中国";
            } else if (actionType == 2) {
                title = "进入高丽";
            }
            if (actionType != 0) {
                // A new dialog is built on every call while left is held at the edge. Region 0 has
                // no left neighbour.
                mailDetailMenu = new ItemGrid(title, yesNo, 30, 30, yesNo.length, 1, 80);
                mailDetailMenu.reset();
                mailDetailMenu.centerVertically();
                mailDetailMenu.focus();
            }
            return;
        }
        if (connected) {
            if (connState < MainCanvas.screenWidth - cursor1Images[0].getWidth()) {
                connState += 6;
                return;
            }
            if (scrollX > MainCanvas.screenWidth - boardImage.getWidth()) {
                scrollX -= 6;
                return;
            }
            scrollX = MainCanvas.screenWidth - boardImage.getWidth();
            // At the right edge of the map, offer to travel to the neighbouring region.
            String title = "";
            if (actionType == 0) {
                title = "进入高丽";
            } else if (actionType == 1) {
                title = "进入日本";
            }
            // Region 2 has no right neighbour.
            if (actionType != 2) {
                mailDetailMenu = new ItemGrid(title, yesNo, 30, 30, yesNo.length, 1, 80);
                mailDetailMenu.reset();
                mailDetailMenu.centerVertically();
                mailDetailMenu.focus();
            }
        }
    }

    private void handleMovementKeys() {
        // Directions are tested in the order down, up, right, left, and only the first one held
        // moves. Player actions 12, 14 and 15 block movement.
        if (downKeyPressed && player.state != 15 && player.state != 12 && player.state != 14) {
            handleKey(3);
            player.setState((byte) 1);
            return;
        }
        if (key1Held && player.state != 15 && player.state != 12 && player.state != 14) {
            handleKey(1);
            player.setState((byte) 1);
            return;
        }
        if (connected && player.state != 15 && player.state != 12 && player.state != 14) {
            handleKey(2);
            player.setState((byte) 1);
            return;
        }
        if (key3Held && player.state != 15 && player.state != 12 && player.state != 14) {
            handleKey(4);
            player.setState((byte) 1);
            return;
        }
        // The fire counters only advance on ticks when no movement key is moving the player.
        if (autoAttack) {
            turnTimer++;
            clickCounter++;
        }
    }

    private boolean updateMonster(Monster monster) {
        monster.onDefeated();
        if (!monster.isActive) {
            return false;
        }
        if (monster.typeId != 0) {
            int col = monster.worldX / tileWidth;
            int row = monster.worldY / tileHeight;
            int dx = Math.abs(monster.worldX - player.worldX);
            int dy = Math.abs(monster.worldY - player.worldY);
            // Distances are whole tiles. With tileWidth 16, dx 40 is 2 tiles.
            int tilesX = dx / tileWidth;
            int tilesY = dy / tileHeight;
            if (!canMove(monster)) {
                monster.setState((byte) 0);
                if (monster.heroContact) {
                    if (monster.kind != 2) {
                        if (monster.kind != 0 && monster.kind != 1) {
                            // About 90% of idle ticks start an attack. Player actions 11 to 15 are
                            // never hit.
                            if (monster.kind == 3 && monster.state == 0 && nextRandomAbs() % 10 < 9 && player.state != 11 && player.state != 12 && player.state != 13
                                    && player.state != 14 && player.state != 15) {
                                monster.setState((byte) 2);
                                System.out.println("spr.attack=" + monster.attack);
                                // Melee damage is attack * 150 / 100 minus defense, equipment
                                // defense, defenseBonus and half the agility, with a minimum of 1
                                // hp. For example, attack 20 gives 30; defense 10, equipment 5,
                                // bonus 0 and agility 6 remove 18, leaving 12 damage.
                                if (monster.attack * 150 / 100 - (player.baseDefense + player.equipDefense + defenseBonus + player.baseAgility / 2) > 0) {
                                    player.hp -= monster.attack * 150 / 100 - (player.baseDefense + player.equipDefense + defenseBonus + player.baseAgility / 2);
                                } else {
                                    player.hp--;
                                }
                            }
                        } else if (monster.state == 0 && nextRandomAbs() % 10 < 4) {
                            if (player.state != 11 && player.state != 12 && player.state != 13 && player.state != 14 && player.state != 15) {
                                monster.setState((byte) 2);
                                if (monster.attack * 150 / 100 - (player.baseDefense + player.equipDefense + defenseBonus + player.baseAgility / 2) > 0) {
                                    player.hp -= monster.attack * 150 / 100 - (player.baseDefense + player.equipDefense + defenseBonus + player.baseAgility / 2);
                                } else {
                                    player.hp--;
                                }
                            }
                        } else if (monster.state == 0 && nextRandomAbs() % 10 >= 4 && player.state == 1) {
                            // The player pushes the monster back in the player's direction.
                            byte oldDirection = monster.facing;
                            monster.facing = player.facing;
                            // The monster's direction and step are borrowed only for the canMove
                            // check, and they are restored before the 8-pixel shift.
                            int oldStep = monster.moveSpeed;
                            monster.moveSpeed = 8;
                            if (canMove(monster)) {
                                monster.facing = oldDirection;
                                monster.moveSpeed = oldStep;
                                if (player.facing == 3) {
                                    monster.worldY -= 8;
                                } else if (player.facing == 1) {
                                    monster.worldY += 8;
                                } else if (player.facing == 2) {
                                    monster.worldX -= 8;
                                } else {
                                    monster.worldX += 8;
                                }
                            }
                        }
                    }
                } else if (monster.blocked && !monster.actorContact && !monster.heroContact) {
                    // Try the other directions in turn until one is free.
                    if (monster.facing == 3) {
                        monster.facing = 4;
                    } else if (monster.facing == 1) {
                        monster.facing = 2;
                    } else if (monster.facing == 2) {
                        monster.facing = 3;
                    } else if (monster.facing == 4) {
                        monster.facing = 1;
                    }
                    if (!canMove(monster)) {
                        // Rotation fallback: each step tries one of the other directions, so all
                        // three are tried once. Starting from 3 the order is 4, 2, 1; from 1 it is
                        // 2, 4, 3; from 2 it is 3, 1, 4; from 4 it is 1, 3, 2. The last one is
                        // kept even if it is also blocked.
                        if (monster.facing == 3) {
                            monster.facing = 1;
                        } else if (monster.facing == 1) {
                            monster.facing = 3;
                        } else if (monster.facing == 2) {
                            monster.facing = 4;
                        } else if (monster.facing == 4) {
                            monster.facing = 2;
                        }
                        if (!canMove(monster)) {
                            if (monster.facing == 3) {
                                monster.facing = 2;
                            } else if (monster.facing == 1) {
                                monster.facing = 4;
                            } else if (monster.facing == 2) {
                                monster.facing = 1;
                            } else if (monster.facing == 4) {
                                monster.facing = 3;
                            }
                            canMove(monster);
                        }
                    }
                } else if (!monster.blocked && monster.actorContact && !monster.heroContact) {
                    if (monster.facing == 3) {
                        monster.facing = 4;
                    } else if (monster.facing == 1) {
                        monster.facing = 2;
                    } else if (monster.facing == 2) {
                        monster.facing = 3;
                    } else if (monster.facing == 4) {
                        monster.facing = 1;
                    }
                    if (!canMove(monster)) {
                        if (monster.facing == 3) {
                            monster.facing = 1;
                        } else if (monster.facing == 1) {
                            monster.facing = 3;
                        } else if (monster.facing == 2) {
                            monster.facing = 4;
                        } else if (monster.facing == 4) {
                            monster.facing = 2;
                        }
                        if (!canMove(monster)) {
                            if (monster.facing == 3) {
                                monster.facing = 2;
                            } else if (monster.facing == 1) {
                                monster.facing = 4;
                            } else if (monster.facing == 2) {
                                monster.facing = 1;
                            } else if (monster.facing == 4) {
                                monster.facing = 3;
                            }
                            canMove(monster);
                        }
                    }
                }
            } else if (monster.kind != 2) {
                // Melee monsters chase the player, or flee when at a third of their health or less.
                byte oldDirection = monster.facing;
                // Being within 20 pixels vertically counts as the same row, so the monster moves
                // horizontally. Otherwise it moves vertically. A turn that is blocked is undone.
                if (Math.abs(monster.worldY - player.worldY) < 20) {
                    if (monster.worldX > player.worldX) {
                        // Integer division: with maxHitPoints 100, the monster runs at 33 hitPoints or less.
                        if (monster.hitPoints <= monster.maxHitPoints / 3) {
                            monster.turnTo(4);
                            if (!canMove(monster)) {
                                monster.facing = oldDirection;
                            }
                        } else {
                            monster.turnTo(2);
                            if (!canMove(monster)) {
                                monster.facing = oldDirection;
                            }
                        }
                    } else if (monster.worldX < player.worldX) {
                        if (monster.hitPoints <= monster.maxHitPoints / 3) {
                            monster.turnTo(2);
                            if (!canMove(monster)) {
                                monster.facing = oldDirection;
                            }
                        } else {
                            monster.turnTo(4);
                            if (!canMove(monster)) {
                                monster.facing = oldDirection;
                            }
                        }
                    }
                } else if (monster.worldY > player.worldY) {
                    if (monster.hitPoints <= monster.maxHitPoints / 3) {
                        monster.turnTo(1);
                        if (!canMove(monster)) {
                            monster.facing = oldDirection;
                        }
                    } else {
                        monster.turnTo(3);
                        if (!canMove(monster)) {
                            monster.facing = oldDirection;
                        }
                    }
                } else if (monster.worldY < player.worldY) {
                    if (monster.hitPoints <= monster.maxHitPoints / 3) {
                        monster.turnTo(3);
                        if (!canMove(monster)) {
                            monster.facing = oldDirection;
                        }
                    } else {
                        monster.turnTo(1);
                        if (!canMove(monster)) {
                            monster.facing = oldDirection;
                        }
                    }
                }
                if (canMove(monster)) {
                    monster.moveSpeed = 1;
                    monster.setState((byte) 1);
                    moveActor(monster);
                }
            } else {
                // Ranged monsters back away when close and shoot from medium range.
                if (tilesX <= 1 && tilesY <= 1) {
                    if (dx >= dy) {
                        if (monster.worldX <= player.worldX) {
                            if (monster.worldX < player.worldX) {
                                if (col > 0) {
                                    monster.turnTo(2);
                                } else if (row > mapRows / 2) {
                                    monster.turnTo(3);
                                } else if (row < mapRows / 2) {
                                    monster.turnTo(1);
                                }
                            }
                        } else if (col >= mapCols - 1) {
                            if (row > mapRows / 2) {
                                monster.turnTo(3);
                            } else if (row < mapRows / 2) {
                                monster.turnTo(1);
                            }
                        } else {
                            monster.turnTo(4);
                        }
                    } else if (monster.worldY > player.worldY) {
                        if (row < mapRows - 2) {
                            monster.turnTo(1);
                        } else if (col > mapCols / 2) {
                            monster.turnTo(2);
                        } else if (col < mapCols / 2) {
                            monster.turnTo(4);
                        }
                    } else if (monster.worldY < player.worldY) {
                        if (row > 0) {
                            monster.turnTo(3);
                        } else if (col > mapCols / 2) {
                            monster.turnTo(2);
                        } else if (col < mapCols / 2) {
                            monster.turnTo(4);
                        }
                    }
                    if (canMove(monster)) {
                        monster.moveSpeed = 1;
                        monster.setState((byte) 1);
                        moveActor(monster);
                    }
                } else if (tilesX <= 4 && tilesY <= 4) {
                    monster.setState((byte) 0);
                    if (dx >= dy) {
                        if (monster.worldX > player.worldX) {
                            monster.turnTo(2);
                        } else if (monster.worldX < player.worldX) {
                            monster.turnTo(4);
                        }
                    } else if (monster.worldY > player.worldY) {
                        monster.turnTo(3);
                    } else if (monster.worldY < player.worldY) {
                        monster.turnTo(1);
                    }
                    if (!monster.shotActive) {
                        monster.setState((byte) 2);
                        monster.shotActive = true;
                        monster.offsetX = monster.worldX;
                        // The shot starts 20 pixels above the monster.
                        monster.offsetY = monster.worldY - 20;
                        // Pick one of eight shot directions from the offset to the player.
                        if (monster.worldY > player.worldY && dy >= 3 * dx) {
                            monster.shotDirection = 3;
                        }
                        if (monster.worldX > player.worldX && dx >= 3 * dy) {
                            monster.shotDirection = 2;
                        }
                        if (monster.worldY < player.worldY && dy >= 3 * dx) {
                            monster.shotDirection = 1;
                        }
                        if (monster.worldX < player.worldX && dx >= 3 * dy) {
                            monster.shotDirection = 4;
                        }
                        if (monster.worldX > player.worldX && monster.worldY < player.worldY && dx < 3 * dy && dy < 3 * dx) {
                            monster.shotDirection = 7;
                        }
                        if (monster.worldX < player.worldX && monster.worldY < player.worldY && dx < 3 * dy && dy < 3 * dx) {
                            monster.shotDirection = 8;
                        }
                        if (monster.worldX > player.worldX && monster.worldY > player.worldY && dx < 3 * dy && dy < 3 * dx) {
                            monster.shotDirection = 5;
                        }
                        if (monster.worldX < player.worldX && monster.worldY > player.worldY && dx < 3 * dy && dy < 3 * dx) {
                            monster.shotDirection = 6;
                        }
                    }
                }
                // The shot ends when it reaches the player's tile or leaves the screen.
                if ((monster.offsetX / tileWidth == player.worldX / tileWidth && monster.offsetY / tileHeight == player.worldY / tileHeight || monster.offsetX < -mapOffsetX || monster.offsetX > -mapOffsetX + MainCanvas.screenWidth
                        || monster.offsetY < -mapOffsetY || monster.offsetY > -mapOffsetY + MainCanvas.screenHeight) && monster.shotActive) {
                    // A hit requires player.hp >= 0. hurt and hurtDamage are set even when action
                    // 14 skips the hp loss.
                    if (monster.offsetX / tileWidth == player.worldX / tileWidth && monster.offsetY / tileHeight == player.worldY / tileHeight && player.hp >= 0) {
                        monster.shotActive = false;
                        player.hurt = true;
                        player.hurtDamage = monster.attack * 150 / 100 - (player.baseDefense + player.equipDefense + defenseBonus + player.baseAgility / 2);
                        if (player.state != 14) {
                            if (monster.attack - (player.baseDefense + player.equipDefense) > 0) {
                                player.hp -= monster.attack * 150 / 100 - (player.baseDefense + player.equipDefense + defenseBonus + player.baseAgility / 2);
                            } else {
                                player.hp--;
                            }
                        }
                    } else if (monster.offsetX < -mapOffsetX || monster.offsetX > -mapOffsetX + MainCanvas.screenWidth || monster.offsetY < -mapOffsetY || monster.offsetY > -mapOffsetY + MainCanvas.screenHeight) {
                        monster.shotActive = false;
                    }
                }
            }
        }
        return false;
    }

    private void closeMessage() {
        resultCode = 0;
        errorPending = false;
        if (borderImages != null) {
            // The next scene depends on which image set is loaded: battle images take priority,
            // then the world map cursor.
            commandMenu = null;
            gameState = 23;
        } else if (cursor1Images == null) {
            gameState = 11;
        } else if (cursor1Images != null) {
            gameState = 70;
        }
        // The title must be read before messageBox is cleared below.
        String title = messageBox.labels[0];
        // The tutorial only advances from step 1 to step 2 here.
        if (musicFlag == 1) {
            musicFlag++;
        }
        messageBox = null;
        // gameMode is set before the death check, so checkDeath can still change it.
        gameMode = 3;
        // Stepping on the deadly mine kills the player.
        if (title.compareTo("踩中必杀雷") == 0) {
            player.hp = 0;
            checkDeath();
        }
        refresh();
    }

    // Draws a string of digits from a strip image; '*' uses the glyph after '9'.
    private static void drawNumber(Graphics graphics, Image digits, String text, int x, int y, int digitWidth, int spacing) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            // A one-character string's hashCode equals its char code, so '0' to '9' give 48 to 57.
            // '*' (42) is remapped to 58 so that it becomes digit 10, the glyph just after '9' in
            // the strip.
            int code = text.substring(i, i + 1).hashCode();
            int drawX = i * (digitWidth + spacing) + x;
            int drawY = y;
            if (code == 42) {
                code = 58;
            }
            int digit = code - 48;
            // The clip is one glyph wide, and the strip is shifted left by digit * digitWidth so
            // only that glyph shows. For example, "7" with digitWidth 8 at x 20 draws the strip at
            // -36.
            graphics.setClip(drawX, drawY, digitWidth, digits.getHeight());
            drawImageIfPresent(graphics, digits, drawX - digit * digitWidth, drawY);
        }
        // The caller's clip was saved before the loop because each glyph narrows it.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setClip(0, 0, 176, 220);
    }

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
        // integer division: max 200 and hp 150 give 20, so it fills x=100..119. A zero max
        // throws ArithmeticException. If current exceeds max, the width is negative and fillRect
        // draws nothing.
        g.fillRect(120 - 81 * (player.baseMaxHp + player.equipHp + bonus - player.hp) / (player.baseMaxHp + player.equipHp + bonus), 5, 81 * (player.baseMaxHp + player.equipHp + bonus - player.hp) / (player.baseMaxHp + player.equipHp + bonus), 7);
        drawImageIfPresent(g, barIcons[1], 39, 13);
        g.fillRect(120 - 81 * (player.maxMp - player.mp) / player.maxMp, 13, 81 * (player.maxMp - player.mp) / player.maxMp, 7);
        drawImageIfPresent(g, barIcons[2], 39, 21);
        g.fillRect(120 - 81 * (expToNextLevel - player.exp) / expToNextLevel, 21, 81 * (expToNextLevel - player.exp) / expToNextLevel, 7);
    	// The banner is drawn after the gauges, so it lies over them where they overlap.
    	drawImageIfPresent(g, bannerImage, 2, 2);
        digit = digitCount(player.hp);
        // Numbers are right-aligned by shifting past the unused digit slots: hp 75 has 2
        // digits, so it starts at x=60+(4-2)*4=68.
        drawNumber(g, digitImage, new StringBuffer().append(player.hp).append("").toString(), 60 + (4 - digit) * 4, 6, 4, 0);
        digit = digitCount(player.baseMaxHp + player.equipHp + bonus);
        drawNumber(g, digitImage, new StringBuffer().append("").append(player.baseMaxHp + player.equipHp + bonus).toString(), 90 + (4 - digit) * 4, 6, 4, 0);
        digit = digitCount(player.mp);
        drawNumber(g, digitImage, new StringBuffer().append("").append(player.mp).toString(), 60 + (3 - digit) * 3, 14, 4, 0);
        digit = digitCount(player.maxMp);
        drawNumber(g, digitImage, new StringBuffer().append("").append(player.maxMp).toString(), 90 + (3 - digit) * 3, 14, 4, 0);
        // Exp is shown as a percentage of expToNextLevel: 30 of 120 shows 25.
        digit = digitCount(player.exp * 100 / expToNextLevel);
        drawNumber(g, digitImage, new StringBuffer().append("").append(player.exp * 100 / expToNextLevel).toString(), 70 + (2 - digit) * 2, 22, 4, 0);
        digit = digitCount(player.level);
        drawNumber(g, digitImage, new StringBuffer().append("").append(player.level).toString(), 3 + (3 - digit) * 3, 26, 4, 0);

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

  private void drawBorder(Graphics g)
  {
    // Ten 15 px tiles starting at x 13, with the bottom row ending at y 204.
    for (int i = 0; i < 10; i++)
    {
      g.drawImage(this.borderImages[1], 13 + i * 15, 0, 0);
      g.drawImage(this.borderImages[7], 13 + i * 15, 204 - this.borderImages[7].getHeight(), 0);
    }

    for (int i = 0; i < 12; i++)
    {
      g.drawImage(this.borderImages[3], 0, 13 + i * 15, 0);
      g.drawImage(this.borderImages[5], MainCanvas.screenWidth - this.borderImages[3].getWidth(), 13 + i * 15, 0);
    }

    // Corners are drawn last so they cover the ends of the edge tiles.
    g.drawImage(this.borderImages[0], 0, 0, 0);
    g.drawImage(this.borderImages[2], MainCanvas.screenWidth - this.borderImages[2].getWidth(), 0, 0);
    g.drawImage(this.borderImages[6], 0, 204 - this.borderImages[6].getHeight(), 0);
    g.drawImage(this.borderImages[8], MainCanvas.screenWidth - this.borderImages[2].getWidth(), 204 - this.borderImages[6].getHeight(), 0);
  }

  public final void handleKey(int direction)
  {
    player.setFacing(direction);
    int cell = cellIndex(player.worldX + player.hitOffsetX + player.hitBoxWidth / 2, player.worldY + player.hitOffsetY + player.hitBoxHeight / 2);
    int j;
    // A tile script fires only on entering a different cell in gameMode 5. lastScriptTile keeps the last
    // cell, so standing still never repeats it.
    if (((j = findTileIndex(cell)) != -1) && (this.lastScriptTile != cell) && (gameMode == 5))
    {
      loadScriptText(currentPak, new StringBuffer().append("/").append(this.itemNames[j]).toString());
      gameMode = 3;
    }

    this.lastScriptTile = cell;
    // Values 1 to 4 are single directions. Larger values step through diagonalAxes one axis at a
    // time, so a blocked axis does not stop the other.
    if (direction <= 4)
    {
      player.walkDirection = direction;
      // Only single-direction moves require gameState 11.
      if ((gameState == 11) && 
        (canMove(player)))
        moveActor(direction);
    }
    else
    {
      player.walkDirection = direction;
      for (j = 0; j < player.diagonalAxes.length; j++)
      {
        player.setFacing(player.diagonalAxes[j]);
        if (canMove(player))
          moveActor(player.diagonalAxes[j]);
      }

      // Restores the combined state after setFacing changed it for each axis.
      player.turnTo(player.walkDirection);
    }
  }

  // Probes nine points of the hit box at the next position, then checks nearby actors.
  private boolean canMove(Sprite sprite)
  {
    // These three flags are the result of each call. blocked marks a map or edge block, and
    // heroContact and actorContact mark an actor contact.
    sprite.blocked = false;
    sprite.heroContact = false;
    sprite.actorContact = false;
    int hitX = sprite.worldX + sprite.hitOffsetX;
    int hitY = sprite.worldY + sprite.hitOffsetY;
    int newX = sprite.worldX;
    int newY = sprite.worldY;
    int step = sprite.moveSpeed;
    // Only vertical steps are halved when walkDirection is above 4. Horizontal steps below always use
    // the full moveSpeed, and scrollCamera halves the same way.
    if (sprite.walkDirection > 4) step /= 2;
    switch (sprite.facing)
    {
    case 1:
      hitY += step;
      newY += step;
      break;
    case 2:
      hitX -= sprite.moveSpeed;
      newX -= sprite.moveSpeed;
      break;
    case 3:
      hitY -= step;
      newY -= step;
      break;
    case 4:
      hitX += sprite.moveSpeed;
      newX += sprite.moveSpeed;
      break;
    }

    // The map spans mapCols * tileWidth pixels across, so 20 columns of 16 px allow x + hitWidth
    // up to 319.
    if ((newX < 0) || (newY < 0) || (newX + sprite.hitWidth >= this.mapCols * this.tileWidth) || (newY + sprite.hitHeight >= this.mapRows * this.tileHeight))
    {
      sprite.blocked = true;
      // spriteId serves as the actor id here and in indexOfSpriteId.
      if (sprite.spriteId == 0) this.hitSpriteId = -1;
      return false;
    }
    // isSolidCell is true for a passable cell, so any of the nine probes landing on a blocked cell
    // stops the move.
    if (!(isSolidCell(cellIndex(hitX + sprite.hitBoxWidth / 2, hitY))))
    {
      sprite.blocked = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(hitX + sprite.hitBoxWidth / 2, hitY + sprite.hitBoxHeight))))
    {
      sprite.blocked = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(hitX, hitY + sprite.hitBoxHeight / 2))))
    {
      sprite.blocked = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(hitX + sprite.hitBoxWidth, hitY + sprite.hitBoxHeight / 2))))
    {
      sprite.blocked = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(hitX, hitY))))
    {
      sprite.blocked = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(hitX + sprite.hitBoxWidth, hitY))))
    {
      sprite.blocked = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(hitX + sprite.hitBoxWidth, hitY + sprite.hitBoxHeight))))
    {
      sprite.blocked = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(hitX, hitY + sprite.hitBoxHeight))))
    {
      sprite.blocked = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(hitX + sprite.hitBoxWidth / 2, hitY + sprite.hitBoxHeight / 2))))
    {
      sprite.blocked = true;
      return false;
    }
    // Actors with stateFlag 3 take no part in actor collision, either as mover or as obstacle.
    if (sprite.stateFlag != 3)
    {
      boolean apart = true;
      try
      {
        for (int i = 0; i < actorList.size(); i++)
        {
          Sprite other = (Sprite)actorList.elementAt(i);
          if ((isOnScreen(other)) && (other.stateFlag != 3))
          {
            int tilesApartX = Math.abs(other.worldX - sprite.worldX) / this.tileWidth;
            int tilesApartY = Math.abs(other.worldY - sprite.worldY) / this.tileHeight;
            // Matching ids means the same actor, so a sprite never collides with itself. Actors
            // two or more tiles away on either axis are skipped.
            if ((other.spriteId != sprite.spriteId) && (tilesApartX < 2) && (tilesApartY < 2))
            {
              // Actor contact tests only the four corners and the centre, not all nine map probes.
              if ((other.hitsRect(hitX, hitY)) || (other.hitsRect(hitX + sprite.hitBoxWidth, hitY)) || (other.hitsRect(hitX, hitY + sprite.hitBoxHeight)) || (other.hitsRect(hitX + sprite.hitBoxWidth, hitY + sprite.hitBoxHeight)) || (other.hitsRect(hitX + sprite.hitBoxWidth / 2, hitY + sprite.hitBoxHeight / 2)))
              {
                apart = false;
              }

              if (!(apart))
              {
                if ((sprite.heroFlag != 1) && (sprite.isSelected) && (sprite.hitPoints > 0) && (gameMode == 5))
                {
                  if (other.heroFlag == 1)
                    sprite.heroContact = true;
                  else
                    sprite.actorContact = true;
                  this.hitSpriteId = sprite.spriteId;
                  if (player.hitPoints > 0) loadScriptText(currentPak, sprite.label);

                  gameMode = 3;
                  return false;
                }

                if (sprite.heroFlag == 1)
                {
                  sprite.heroContact = true;

                  this.hitSpriteId = other.spriteId;

                  if ((findSpriteById(this.hitSpriteId) != null) && (gameMode == 5) && (findSpriteById(this.hitSpriteId).isSelected))
                  {
                    findSpriteById(this.hitSpriteId).setFacing(player.facing);
                    if (player.hitPoints > 0) loadScriptText(currentPak, findSpriteById(this.hitSpriteId).label);

                    gameMode = 3;
                    return false;
                  }
                }

                return false;
              }
            }
          }
        }

        return true;
      }
      catch (Exception e)
      {
        return true;
      }
    }

    return true;
  }

  private void updateOptionLabels()
  {
    String soundLabel = onOffLabels[0];
    // onOffLabels[1] is shown for a zero flag and onOffLabels[0] for any other value.
    if (saveData[0] == 0) soundLabel = onOffLabels[1];
    this.optionMenu.labels[0] = new StringBuffer().append(optionNames[0]).append(soundLabel).toString();

    String weatherLabel = onOffLabels[0];
    if (saveData[1] == 0) weatherLabel = onOffLabels[1];
    this.optionMenu.labels[1] = new StringBuffer().append(optionNames[1]).append(weatherLabel).toString();

    String autoHealLabel = onOffLabels[0];
    if (this.autoHealFlag == 0) autoHealLabel = onOffLabels[1];
    this.optionMenu.labels[2] = new StringBuffer().append(optionNames[2]).append(autoHealLabel).toString();

    String autoQiLabel = onOffLabels[0];
    if (this.autoQiFlag == 0) autoQiLabel = onOffLabels[1];
    this.optionMenu.labels[3] = new StringBuffer().append(optionNames[3]).append(autoQiLabel).toString();
  }

  private static void snapToEdge(Sprite sprite)
  {
    // This moves only when both hasPosition and hasTarget are set. It uses the full moveSpeed with
    // no halving.
    if ((sprite.hasPosition) && (sprite.hasTarget)) switch (sprite.facing)
      {
      case 1:
        sprite.worldY += sprite.moveSpeed;
        break;
      case 2:
        sprite.worldX -= sprite.moveSpeed;
        break;
      case 3:
        sprite.worldY -= sprite.moveSpeed;
        break;
      case 4:
        sprite.worldX += sprite.moveSpeed;
      }
  }

  private boolean isSolidCell(int cell)
  {
    try
    {
      // Each cell has a two-byte record after a four-byte header: cell 10 reads bytes 24 and 25. A
      // zero first byte or any negative byte blocks the cell. An index outside the array also
      // counts as blocked.
      if (this.collisionMap[(cell * 2 + 4)] == 0) return false;
      for (int i = 0; i < this.cellRecordBytes; i++)
      {
        if (this.collisionMap[(cell * 2 + i + 4)] < 0) return false;
      }
      return true;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  private int cellIndex(int x, int y)
  {
    // Row-major cell number. With 16 px tiles and 20 columns, point (40,35) is cell 2*20+2 = 42.
    return y / this.tileHeight * this.mapCols + x / this.tileWidth;
  }

  private boolean isOnScreen(Sprite sprite)
  {
    // Map offsets are zero or negative, so their absolute value is the scrolled distance in
    // pixels.
    if ((sprite.worldX + sprite.hitWidth > Math.abs(this.mapOffsetX)) && (sprite.worldY + sprite.hitHeight > Math.abs(this.mapOffsetY)) && (sprite.worldX < Math.abs(this.mapOffsetX) + MainCanvas.screenWidth) && (sprite.worldY < Math.abs(this.mapOffsetY) + MainCanvas.screenHeight))
      return true;
    return false;
  }

  private static boolean isTowardCenter(int direction)
  {
    int heroX = player.posX + player.hitWidth / 2;
    int heroY = player.posY + player.hitHeight / 2;

    int centerX = MainCanvas.screenWidth / 2;
    int centerY = MainCanvas.screenHeight / 2;

    // This returns false only when the player's screen centre lies on the far side of the screen
    // centre for this direction. Unknown directions return true.
    if (direction == 2)
    {
      if (heroX < centerX) return false;
      return true;
    }
    if (direction == 4)
    {
      if (heroX > centerX) return false;
      return true;
    }
    if (direction == 3)
    {
      if (heroY < centerY) return false;
      return true;
    }
    if (direction == 1)
    {
      if (heroY > centerY) return false;
      return true;
    }
    return true;
  }

  private Sprite findSpriteById(int id)
  {
    try
    {
      int index = indexOfSpriteId(id);
      return ((Sprite)actorList.elementAt(index));
    }
    catch (Exception e)
    {
    }
    return null;
  }

  private static int indexOfSpriteId(int id)
  {
    try
    {
      int i = 0;
      for (i = 0; i < actorList.size(); i++)
      {
        Sprite sprite;
        // spriteId is matched as the id. Returns -1 when absent, and findSpriteById then returns
        // null through the failed elementAt.
        if ((sprite = (Sprite)actorList.elementAt(i)).spriteId == id) return i;
      }
      return -1; } catch (Exception e) {
      e.printStackTrace(); } return -1;
  }

  private boolean scrollCamera(int direction, int distance)
  {
    int verticalStep = distance;
    if (player.walkDirection > 4) verticalStep = distance / 2;
    switch (direction)
    {
    case 1:
      if (this.mapOffsetY + verticalStep < 0)
      {
        this.mapOffsetY += verticalStep;
        return true;
      }
      return false;
    case 2:
      // Offsets stay between screenSize - mapSize and 0. A 176 px screen over a 320 px map keeps
      // mapOffsetX above -144. False at a limit makes moveActor move the sprite on screen instead.
      // Unknown directions return true.
      if (this.mapOffsetX - distance > MainCanvas.screenWidth - this.mapCols * this.tileWidth)
      {
        this.mapOffsetX -= distance;
        return true;
      }
      return false;
    case 3:
      if (this.mapOffsetY - verticalStep > MainCanvas.screenHeight - this.mapRows * this.tileHeight)
      {
        this.mapOffsetY -= verticalStep;
        return true;
      }
      return false;
    case 4:
      if (this.mapOffsetX + distance < 0)
      {
        this.mapOffsetX += distance;
        return true;
      }
      return false;
    }

    return true;
  }

  private void moveActor(Monster monster)
  {
    // facing counts 1 down, 2 left, 3 up, 4 right, as canMove reads it; stepMove counts 1 up,
    // 2 right, 3 down, 4 left.
    monster.stepMove((monster.facing + 1) % 4 + 1);
  }

  private void moveActor(int direction)
  {
    if (isTowardCenter(direction))
    {
      if (scrollCamera(direction, player.moveSpeed))
      {
        player.stepMove(direction);
        return;
      }
      player.moveDirection(direction, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    else
    {
      player.moveDirection(direction, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
  }

  private void fillMapArea(int columns, int rows)
  {
    gameMode = 4;
    this.mapOffsetY = 0;
    this.mapOffsetX = 0;
    player.resetState();
    // The hero steps from the map's origin, on the map and on the screen, as the view does, not
    // from where the last battle left it.
    player.posX = 0;
    player.posY = 0;
    player.worldX = 0;
    player.worldY = 0;
    player.walkDirection = 1;
    int savedSpeed = player.moveSpeed;
    // Each step is one whole tile, so the view moves columns tiles and then rows tiles.
    // walkDirection 1 prevents halving. moveSpeed is restored afterwards.
    player.moveSpeed = this.tileWidth;
    for (int j = 0; j < this.tileWidth * columns; j += player.moveSpeed)
      moveActor(2);
    player.moveSpeed = this.tileHeight;
    for (int j = 0; j < this.tileHeight * rows; j += player.moveSpeed)
      moveActor(3);
    player.moveSpeed = savedSpeed;
    gameMode = 3;
  }

  private void openSettingsMenu()
  {
    this.currentMenu = createMenu(1);
    this.savedState = gameState;
    gameState = 56;
  }

  private void showDialog(int x, int speaker, String title, String text, int type)
  {
    // selectedServer 4 suppresses every dialog, and type 1 dialogs are also suppressed while saveData[3] is
    // nonzero.
    if (selectedServer == 4) return;
    if (type == 1)
    {
      if (saveData[3] != 0) return;
      this.dialogX = x;
      // Values other than 0 to 3 keep the previous icon.
      if (speaker == 0) this.dialogIcon = imageLoader.getImage("/t0.png");
      if (speaker == 1) this.dialogIcon = imageLoader.getImage("/t1.png");
      if (speaker == 2) this.dialogIcon = imageLoader.getImage("/t2.png");
      if (speaker == 3) this.dialogIcon = imageLoader.getImage("/t3.png");
      this.dialogOffset = 0;
      // Speaker 0 always shows defaultName instead of the given title.
      this.dialogTitle = ((speaker == 0) ? this.defaultName : title);
    }
    else
    {
      this.dialogX = x;
      if (speaker == 0) this.dialogIcon = imageLoader.getImage("/t0.png");
      if (speaker == 1) this.dialogIcon = imageLoader.getImage("/t1.png");
      if (speaker == 2) this.dialogIcon = imageLoader.getImage("/t2.png");
      if (speaker == 3) this.dialogIcon = imageLoader.getImage("/t3.png");
      this.dialogOffset = 0;
      this.dialogTitle = ((speaker == 0) ? this.defaultName : title);
    }
    this.dialogLines = wrapText(text, 110);
    gameMode = 4;
    // savedState is the state to return to when the dialog closes.
    this.savedState = gameState;
    gameState = 55;
  }

  private void showMessage(String text, int style, boolean scrolling)
  {
    this.messageStyle = style;
    // A scrolling message gets a leading blank line.
    if (scrolling) text = new StringBuffer().append("\n").append(text).toString();
    wrappedLines = wrapText(text, MainCanvas.screenWidth - 40);
    int rows = wrappedLines.length;
    // At most four rows are shown.
    if (rows >= 5) rows = 4;
    // Placement uses the full line count at 17 px each: 3 lines on a 208 px screen start at y =
    // 78.
    this.messageBox = new ItemGrid(null, wrappedLines, 8, (MainCanvas.screenHeight - wrappedLines.length * 17) / 2, rows, 1, MainCanvas.screenWidth - 26);
    this.messageBox.keysEnabled = false;
    this.messageBox.isScrolling = scrolling;
    this.messageBox.setVisible(true);
    this.messageBox.centerVertically();
    this.savedState = gameState;
    gameState = 14;
    gameMode = 4;
  }

  private void showNotice(String text, int style, boolean scrolling)
  {
    this.messageStyle = style;
    if (scrolling) text = new StringBuffer().append("\n").append(text).toString();
    wrappedLines = wrapText(text, MainCanvas.screenWidth - 40);
    int rows = wrappedLines.length;
    if (rows >= 5) rows = 4;
    this.messageBox = new ItemGrid(null, wrappedLines, 8, (MainCanvas.screenHeight - wrappedLines.length * 17) / 2, rows, 1, MainCanvas.screenWidth - 26);
    this.messageBox.keysEnabled = false;
    this.messageBox.isScrolling = scrolling;
    this.messageBox.setVisible(true);
    this.messageBox.centerVertically();
    // Unlike showMessage, gameMode is left unchanged.
    this.savedState = gameState;
    gameState = 14;
  }

  private void reloadAssets()
  {
    releaseMapSceneImages();
    loadMenuAssets();
  }

  private void releaseResources()
  {
    this.titleImage = null;
    this.loggedIn = false;
    this.captureFlag = false;
    this.animation = null;
    dotWeather = false;
    imageWeather = false;
    this.difficulty = 1;
    this.sessionTimer = 0;
    this.titleImage = null;
    this.iconImage = null;
    this.logoImage = null;
    t0Image = null;
    wuImage = null;
    shuangImage = null;
    zhanImage = null;
    // References are cleared before System.gc so the images can be collected.
    if (this.effects != null) this.effects = null;
    System.gc();

    this.backdrop = null;
    this.itemNames = null;

    releaseMapData();
    this.collisionMap = null;
    if (this.portraitImage != null) this.portraitImage = null;
    System.gc();

    releaseImages();
    this.backdrop = null;
    this.itemNames = null;
    // After releasing everything the game always enters state 71.
    gameState = 71;
  }

    public final void updateAttacks() {
        int bonus = 0;
        // Base damage before the per-mode bonus. equipAttack counts at half weight, so equipAttack 25
        // adds 12.
        int count = attackBonus + (player.baseAttack + player.equipAttack / 2);
        // Modes not listed add no bonus.
        switch (player.state) {
            case 11:
                bonus += 20;
                break;
            case 12:
                bonus += 20;
                break;
            case 13:
                bonus += 35;
                break;
            case 14:
                bonus += 45;
                break;
        }
        try {
            // Element 0 is never tested.
            for (int i = 1; i < actorList.size(); i++) {
                Monster monster = (Monster) actorList.elementAt(i);
                // Actors off screen or with state 3 keep their isHit value from earlier
                // passes.
                if (isOnScreen(monster) && monster.state != 3) {
                    // Cleared on every pass so a hit counts only for the current call.
                    monster.isHit = false;
                    // Each branch samples a set of points around the effect and marks the actor hit if any lands on it
                    if (player.state == 5 || player.state == 6 || player.state == 7) {
                        for (int j = 0; j < 5; j++) {
                            int dx = 0;
                            int dy = 0;
                            switch (player.facing) {
                                case 1:
                                    if (j == 0) {
                                        dx = 0;
                                        dy = 0;
                                    } else if (j == 1) {
                                        dx = 0;
                                        dy = 12;
                                    } else if (j == 2) {
                                        dx = 0;
                                        dy = 20;
                                    } else if (j == 3) {
                                        dx = 15;
                                        dy = 20;
                                    } else if (j == 4) {
                                        dx = -15;
                                        dy = 20;
                                    }
                                    break;
                                case 2:
                                    if (j == 0) {
                                        dx = 0;
                                        dy = 0;
                                    } else if (j == 1) {
                                        dx = -12;
                                        dy = 0;
                                    } else if (j == 2) {
                                        dx = -20;
                                        dy = 0;
                                    } else if (j == 3) {
                                        dx = -20;
                                        dy = -15;
                                    } else if (j == 4) {
                                        dx = -20;
                                        dy = 15;
                                    }
                                    break;
                                case 3:
                                    if (j == 0) {
                                        dx = 0;
                                        dy = 0;
                                    } else if (j == 1) {
                                        dx = 0;
                                        dy = -12;
                                    } else if (j == 2) {
                                        dx = 0;
                                        dy = -20;
                                    } else if (j == 3) {
                                        dx = -15;
                                        dy = -20;
                                    } else if (j == 4) {
                                        dx = 15;
                                        dy = -20;
                                    }
                                    break;
                                case 4:
                                    if (j == 0) {
                                        dx = 0;
                                        dy = 0;
                                    } else if (j == 1) {
                                        dx = 12;
                                        dy = 0;
                                    } else if (j == 2) {
                                        dx = 20;
                                        dy = 0;
                                    } else if (j == 3) {
                                        dx = 20;
                                        dy = -15;
                                    } else if (j == 4) {
                                        dx = 20;
                                        dy = 15;
                                    }
                                    break;
                            }
                            // All probes add 20 to centerY, here and in the other spell branches.
                            if (monster.hitsCenter(player.centerX + dx, player.centerY + dy + 20)) {
                                monster.isHit = true;
                            }
                        }
                    } else if (player.state == 12) {
                        for (int j = 0; j < 17; j++) {
                            int dx = 0;
                            int dy = 0;
                            if (j == 0) {
                                dx = 0;
                                dy = 0;
                            } else if (j == 1) {
                                dx = 0;
                                dy = -30;
                            } else if (j == 2) {
                                dx = 0;
                                dy = 30;
                            } else if (j == 3) {
                                dx = 50;
                                dy = 0;
                            } else if (j == 4) {
                                dx = -50;
                                dy = 0;
                            } else if (j == 5) {
                                dx = 30;
                                dy = 20;
                            } else if (j == 6) {
                                dx = 30;
                                dy = -20;
                            } else if (j == 7) {
                                dx = -30;
                                dy = 20;
                            } else if (j == 8) {
                                dx = -30;
                                dy = -20;
                            } else if (j == 9) {
                                dx = -15;
                                dy = -10;
                            } else if (j == 10) {
                                dx = -15;
                                dy = 10;
                            } else if (j == 11) {
                                dx = 15;
                                dy = 10;
                            } else if (j == 12) {
                                dx = 15;
                                dy = -10;
                            } else if (j == 13) {
                                dx = -10;
                                dy = -25;
                            } else if (j == 14) {
                                dx = 10;
                                dy = -25;
                            } else if (j == 15) {
                                dx = -10;
                                dy = 25;
                            } else if (j == 16) {
                                dx = 10;
                                dy = 25;
                            }
                            if (monster.hitsCenter(player.centerX + dx, player.centerY + dy + 20)) {
                                monster.isHit = true;
                            }
                        }
                    } else if (player.effectActive) {
                        for (int j = 0; j < 6; j++) {
                            int dx = 0;
                            int dy = 0;
                            if (j == 0) {
                                dx = -20;
                                dy = -25;
                            } else if (j == 1) {
                                dx = 20;
                                dy = -25;
                            } else if (j == 2) {
                                dx = -40;
                                dy = -5;
                            } else if (j == 3) {
                                dx = 40;
                                dy = -5;
                            } else if (j == 4) {
                                dx = -20;
                                dy = 15;
                            } else if (j == 5) {
                                dx = 20;
                                dy = 15;
                            } else if (j == 6) {
                                dx = 35;
                                dy = -10;
                            } else if (j == 7) {
                                dx = -15;
                                dy = 40;
                            }
                            if (monster.hitsCenter(player.centerX + dx, player.centerY + dy + 20)) {
                                monster.isHit = true;
                            }
                        }
                    } else if (player.state == 14 && player.stateTimer > 25) {
                        monster.isHit = true;
                    } else if (animation != null) {
                        for (int j = 0; j < 4; j++) {
                            int dx = 0;
                            int dy = 0;
                            if (j == 0) {
                                if (animation.direction == 3) {
                                    dx = 7;
                                    dy = 5;
                                } else if (animation.direction == 1) {
                                    dx = 7;
                                    dy = 30;
                                } else if (animation.direction == 2) {
                                    dy = 15;
                                    dx = 5;
                                } else if (animation.direction == 4) {
                                    dy = 15;
                                    dx = 30;
                                }
                            } else if (j == 1) {
                                if (animation.direction == 3) {
                                    dx = 0;
                                    dy = 5;
                                } else if (animation.direction == 1) {
                                    dx = 0;
                                    dy = 30;
                                } else if (animation.direction == 2) {
                                    dx = 5;
                                    dy = 8;
                                } else if (animation.direction == 4) {
                                    dx = 30;
                                    dy = 8;
                                }
                            } else if (j == 2) {
                                if (animation.direction == 3) {
                                    dx = 15;
                                    dy = 5;
                                } else if (animation.direction == 1) {
                                    dx = 15;
                                    dy = 30;
                                } else if (animation.direction == 2) {
                                    dx = 5;
                                    dy = 23;
                                } else if (animation.direction == 4) {
                                    dx = 30;
                                    dy = 23;
                                }
                            } else if (j == 3) {
                                if (animation.direction == 3) {
                                    dx = 7;
                                    dy = 25;
                                } else if (animation.direction == 1) {
                                    dx = 7;
                                    dy = 10;
                                } else if (animation.direction == 2) {
                                    dx = 25;
                                    dy = 15;
                                } else if (animation.direction == 4) {
                                    dx = 10;
                                    dy = 15;
                                }
                            }
                            if (monster.hitsCenter(animation.particles[0].posX + mapOffsetX + dx, animation.particles[0].posY + mapOffsetY + dy)) {
                                monster.isHit = true;
                            }
                        }
                    }
                    // Knock the hit actor back, reverting its facing when the push succeeds
                    if (monster.isHit && monster.kind != 3) {
                        switch (player.facing) {
                            case 1:
                                monster.facing = (byte) 1;
                                int moveSpeedPrev = monster.moveSpeed;
                                monster.moveSpeed = 10;
                                if (canMove(monster)) {
                                    monster.moveSpeed = moveSpeedPrev;
                                    monster.facing = (byte) 3;
                                    // Facing 1 pushes +y, 2 pushes −x, 3 pushes −y and 4 pushes
                                    // +x.
                                    monster.worldY += 10;
                                    break;
                                } else {
                                    break;
                                }
                            case 2:
                                monster.facing = (byte) 2;
                                int moveSpeedPrev2 = monster.moveSpeed;
                                monster.moveSpeed = 10;
                                if (canMove(monster)) {
                                    monster.moveSpeed = moveSpeedPrev2;
                                    monster.facing = (byte) 4;
                                    monster.worldX -= 10;
                                    break;
                                } else {
                                    break;
                                }
                            case 3:
                                monster.facing = (byte) 3;
                                int moveSpeedPrev3 = monster.moveSpeed;
                                monster.moveSpeed = 10;
                                if (canMove(monster)) {
                                    monster.moveSpeed = moveSpeedPrev3;
                                    monster.facing = (byte) 1;
                                    monster.worldY -= 10;
                                    break;
                                } else {
                                    break;
                                }
                            case 4:
                                monster.facing = (byte) 4;
                                int moveSpeedPrev4 = monster.moveSpeed;
                                monster.moveSpeed = 10;
                                if (canMove(monster)) {
                                    monster.moveSpeed = moveSpeedPrev4;
                                    monster.facing = (byte) 2;
                                    monster.worldX += 10;
                                    break;
                                } else {
                                    break;
                                }
                        }
                    }
                    if (monster.isHit) {
                        if (player.state != 5 && player.state != 6 && player.state != 7) {
                            // Clearing the animation means actors later in the list cannot be hit
                            // by it in this pass. The first actor it hits consumes it.
                            if (animation != null) {
                                animation = null;
                                monster.setState((byte) 5);
                            } else if (player.state == 12) {
                                monster.setState((byte) 4);
                                monster.hasPosition = false;
                            } else if (player.state == 13) {
                                monster.setState((byte) 5);
                            } else if (player.state == 14) {
                                monster.setState((byte) 7);
                            }
                        } else if (monster.state != 4) {
                            monster.setState((byte) 7);
                        }
                        // The result is 1..4 whenever the draw is non-negative, which scales the
                        // hit by 11 to 14 tenths.
                        int mul = (nextRandomAbs() % 4) + 1;
                        if (comboHit && comboType == 10) {
                            if (comboHit && comboType == 10) {
                                // The combo path skips the random and damageScale factors. For
                                // example, count 50, bonus 20, power 40 and defense 30 give 50 +
                                // 60*2/3 - 30 = 60.
                                monster.damage = count + (bonus + player.speed) * 2 / 3 - monster.defense;
                            }
                        } else {
                            // Integer division runs left to right, so each step truncates. With
                            // the same numbers, mul 2 and damageScale 100: (50 + 90 - 30) = 110,
                            // then 110*12 = 1320, *100/100 = 1320, *30/100 = 396.
                            monster.damage = (count + (bonus + player.speed) * 3 / 2 - monster.defense) * (10 + mul) * player.damageScale / 100 * 30 / 100;
                        }
                        // Every hit deals at least 1, so a strong defense can never heal through a
                        // negative result.
                        if (monster.damage <= 0) {
                            monster.damage = 1;
                        }
                        // Once hitPoints is at 0 or below, state 3 replaces the hit state set
                        // above.
                        monster.hitPoints -= monster.damage;
                        if (monster.hitPoints <= 0) {
                            monster.setState((byte) 3);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // Reads a 16-bit big-endian value from the table, raised per level up to level 60
    private static int readMapValue(int itemIndex, int column, int mapValue) {
        // Each item owns mapWidth * mapHeight bytes and each column mapHeight bytes, after a
        // 2-byte lead. For example, mapWidth 10, mapHeight 2, item 3 and column 7 give 60 + 14 + 2
        // = byte 76.
        int result = (((mapWidth * itemIndex) * mapHeight) + (mapHeight * column)) + 2;
        // The high byte is not masked, so it keeps its sign and a first byte of 0x80 or more gives
        // a negative value. The low byte is masked to 0..255.
        result = ((armData[result] << 8) | (armData[result + 1] & 255));
        // Levels 1..60 add 5 per level, or 10 per level for items 180..183. For example, a base of
        // 100 at level 4 gives 120, or 140 for item 181. Level 0 or above 60 returns the raw table
        // value.
        if (mapValue != 0 && mapValue <= 60) {
            result = (itemIndex < 180 || itemIndex > 183) ? result + (mapValue * 5) : result + (mapValue * 10);
        }
        return result;
    }

    /**
     * Classes 1, 2 and 3 each own 60 consecutive indices starting at 0, 60 and 120, split into
     * four blocks of 15. The blocks read columns 7, 6, 8 and 9 into equipAttack, equipHp, equipDefense
     * and equipAgility. An index outside the class's range, or any other classType, changes
     * nothing.
     */
    private void assignStat(int i, int j) {
        int statType = j;
        if (classType == 1) {
            if (i >= 0 && i <= 14) {
                player.equipAttack = readMapValue(i, 7, statType);
                return;
            } else if (i >= 15 && i <= 29) {
                player.equipHp = readMapValue(i, 6, statType);
                return;
            } else if (i >= 30 && i <= 44) {
                player.equipDefense = readMapValue(i, 8, statType);
                return;
            } else if (i < 45 || i > 59) {
                return;
            }
        } else if (classType == 2) {
            if (i >= 60 && i <= 74) {
                player.equipAttack = readMapValue(i, 7, statType);
                return;
            } else if (i >= 75 && i <= 89) {
                player.equipHp = readMapValue(i, 6, statType);
                return;
            } else if (i >= 90 && i <= 104) {
                player.equipDefense = readMapValue(i, 8, statType);
                return;
            } else if (i < 105 || i > 119) {
                return;
            }
        } else if (classType != 3) {
            return;
        } else {
            if (i >= 120 && i <= 134) {
                player.equipAttack = readMapValue(i, 7, statType);
                return;
            } else if (i >= 135 && i <= 149) {
                player.equipHp = readMapValue(i, 6, statType);
                return;
            } else if (i >= 150 && i <= 164) {
                player.equipDefense = readMapValue(i, 8, statType);
                return;
            } else if (i < 165 || i > 179) {
                return;
            }
        }
        // Only reached from the fourth block of the current class.
        player.equipAgility = readMapValue(i, 9, statType);
    }

    /**
     * The result of Math.abs is used only modulo 4 here.
     */
    private static int nextRandomAbs() {
        return Math.abs(MainCanvas.random.nextInt());
    }

	/**
	 * The result is always -1. Callers get no information back and rely only on addItem's side
	 * effects. chance is a percentage, compared against a value mod 100.
	 */
	private int chooseAction(int max, int chance) {
		int trialA;
		if (nextRandomAbs() % 100 < chance) {
			switch (nextRandomAbs() % 3) {
			case 0:
				byte lv = (byte) (nextRandomAbs() % 30 + 1);
				int roll = nextRandomAbs() % 5;
				int itemId;
				// Roll values 0 and 1 both give 180, so it comes out about 40% of the time and
				// each other id about 20%.
				if (roll <= 1) {
					itemId = 180;
				} else if (roll == 2) {
					itemId = 181;
				} else if (roll == 3) {
					itemId = 182;
				} else {
					itemId = 183;
				}
				addItem((short) itemId, lv, true);
				break;
			case 1:
				byte al = (byte) (nextRandomAbs() % 30 + 1);
				if (classType == 1) {
					// Class 1 rolls ids 60 to 119. The unprotected shift moves them to 0 to 59 or
					// 120 to 179, or leaves them in place. For example, max 4 with draws 2 and 3
					// gives 2 + 45 + 60 = 107.
					int zbId = nextRandomAbs() % max + nextRandomAbs() % 4
							* 15 + 60;
					System.out.println("al=" + al);
					// a lucky roll on a mid-range id skips the shift below
					if (!(zbId % 15 < 11 && zbId % 15 >= 9 && nextRandomAbs()
							% 1000 < 10)) {
						if (!(zbId % 15 < 9 && zbId % 15 >= 6 && nextRandomAbs()
								% 500 < 30)) {
							if (!(zbId % 15 < 6 && zbId % 15 >= 3 && nextRandomAbs()
									% 200 < 50)) {
								trialA = nextRandomAbs();
								if ((trialA) % 3 == 1) {
									zbId -= 60;
								} else if (trialA % 3 == 2) {
									zbId += 60;
								}
							}
						}
					}
					addItem((short) zbId, al, true);
				} else if (classType == 2) {
					// Class 2 starts in 120 to 179 and can drop by 60 or 120, so every class ends
					// in 0 to 179.
					int zbId2 = nextRandomAbs() % max + nextRandomAbs() % 4
							* 15 + 120;
					System.out.println("al=" + al);
					if (!(zbId2 % 15 < 11 && zbId2 % 15 >= 9 && nextRandomAbs()
							% 1000 < 10)) {
						if (!(zbId2 % 15 < 9 && zbId2 % 15 >= 6 && nextRandomAbs()
								% 500 < 30)) {
							if (!(zbId2 % 15 < 6 && zbId2 % 15 >= 3 && nextRandomAbs()
									% 200 < 50)) {
								trialA = nextRandomAbs();
								if ((trialA) % 3 == 1) {
									zbId2 -= 60;

								} else if (trialA % 3 == 2) {
									zbId2 -= 120;
								}
							}
						}
					}
					addItem((short) zbId2, al, true);
				} else if (classType == 3) {
					// Class 3 starts in 0 to 59 and can rise by 60 or 120.
					int zbId3 = nextRandomAbs() % max + nextRandomAbs() % 4
							* 15;
					System.out.println("al=" + al);
					if (!(zbId3 % 15 < 11 && zbId3 % 15 >= 9 && nextRandomAbs()
							% 1000 < 10)) {
						if (!(zbId3 % 15 < 9 && zbId3 % 15 >= 6 && nextRandomAbs()
								% 500 < 30)) {
							if (!(zbId3 % 15 < 6 && zbId3 % 15 >= 3 && nextRandomAbs()
									% 200 < 50)) {
								trialA = nextRandomAbs();
								if ((trialA) % 3 == 1) {
									zbId3 += 120;
								} else if (trialA % 3 == 2) {
									zbId3 += 60;
								}
							}
						}
					}
					addItem((short) zbId3, al, true);
				}
				break;
			case 2:
				System.out.println("0");
				int pick = nextRandomAbs() % 2;
				short shortA;
				// The key is currentCity + 1. Cities 26 to 28 and 60 and up hit the default and
				// return before any item is added.
				switch (currentCity + 1) {
				case 7:
					shortA = (short) (pick == 0 ? 189 : 196);
					break;
				case 6:
					shortA = (short) (pick == 0 ? 188 : 197);
					break;
				case 5:
					shortA = (short) (pick == 0 ? 187 : 198);
					break;
				case 4:
					shortA = (short) (pick == 0 ? 186 : 199);
					break;
				case 3:
					shortA = (short) (pick == 0 ? 185 : 200);
					break;
				case 2:
					shortA = (short) (pick == 0 ? 188 : 195);
					break;
				case 1:
					shortA = (short) (pick == 0 ? 191 : 199);
					break;
				case 17:
					shortA = (short) (pick == 0 ? 197 : 199);
					break;
				case 8:
					shortA = (short) (pick == 0 ? 190 : 195);
					break;
				case 9:
					shortA = (short) (pick == 0 ? 191 : 194);
					break;
				case 18:
					shortA = (short) (pick == 0 ? 199 : 200);
					break;
				case 10:
					shortA = (short) (pick == 0 ? 192 : 193);
					break;
				case 11:
					shortA = (short) (pick == 0 ? 185 : 187);
					break;
				case 19:
					shortA = (short) (pick == 0 ? 185 : 189);
					break;
				case 12:
					shortA = (short) (pick == 0 ? 186 : 188);
					break;
				case 13:
					shortA = (short) (pick == 0 ? 189 : 191);
					break;
				case 20:
					shortA = (short) (pick == 0 ? 186 : 188);
					break;
				case 14:
					shortA = (short) (pick == 0 ? 190 : 192);
					break;
				case 21:
					shortA = (short) (pick == 0 ? 190 : 194);
					break;
				case 15:
					shortA = (short) (pick == 0 ? 193 : 195);
					break;
				case 22:
					shortA = (short) (pick == 0 ? 191 : 193);
					break;
				case 16:
					shortA = (short) (pick == 0 ? 194 : 196);
					break;
				case 23:
					shortA = (short) (pick == 0 ? 187 : 192);
					break;
				case 24:
					shortA = (short) (pick == 0 ? 195 : 200);
					break;
				case 25:
					shortA = (short) (pick == 0 ? 196 : 199);
					break;
				case 26:
					shortA = (short) (pick == 0 ? 197 : 198);
					break;
				case 30:
					shortA = (short) (pick == 0 ? 185 : 200);
					break;
				case 31:
					shortA = (short) (pick == 0 ? 187 : 198);
					break;
				case 32:
					shortA = (short) (pick == 0 ? 189 : 196);
					break;
				case 33:
					shortA = (short) (pick == 0 ? 191 : 194);
					break;
				case 34:
					shortA = (short) (pick == 0 ? 185 : 187);
					break;
				case 35:
					shortA = (short) (pick == 0 ? 186 : 199);
					break;
				case 36:
					shortA = (short) (pick == 0 ? 188 : 197);
					break;
				case 37:
					shortA = (short) (pick == 0 ? 190 : 195);
					break;
				case 38:
					shortA = (short) (pick == 0 ? 192 : 193);
					break;
				case 39:
					shortA = (short) (pick == 0 ? 197 : 198);
					break;
				case 40:
					shortA = (short) (pick == 0 ? 196 : 199);
					break;
				case 41:
					shortA = (short) (pick == 0 ? 195 : 200);
					break;
				case 42:
					shortA = (short) (pick == 0 ? 187 : 192);
					break;
				case 43:
					shortA = (short) (pick == 0 ? 191 : 193);
					break;
				case 44:
					shortA = (short) (pick == 0 ? 190 : 194);
					break;
				case 45:
					shortA = (short) (pick == 0 ? 186 : 188);
					break;
				case 46:
					shortA = (short) (pick == 0 ? 185 : 189);
					break;
				case 47:
					shortA = (short) (pick == 0 ? 185 : 186);
					break;
				case 48:
					shortA = (short) (pick == 0 ? 187 : 188);
					break;
				case 49:
					shortA = (short) (pick == 0 ? 189 : 190);
					break;
				case 50:
					shortA = (short) (pick == 0 ? 191 : 192);
					break;
				case 51:
					shortA = (short) (pick == 0 ? 193 : 194);
					break;
				case 52:
					shortA = (short) (pick == 0 ? 193 : 194);
					break;
				case 53:
					shortA = (short) (pick == 0 ? 195 : 196);
					break;
				case 54:
					shortA = (short) (pick == 0 ? 197 : 198);
					break;
				case 55:
					shortA = (short) (pick == 0 ? 199 : 200);
					break;
				case 56:
					shortA = (short) (pick == 0 ? 186 : 188);
					break;
				case 57:
					shortA = (short) (pick == 0 ? 185 : 189);
					break;
				case 58:
					shortA = (short) (pick == 0 ? 195 : 200);
					break;
				case 59:
					shortA = (short) (pick == 0 ? 187 : 198);
					break;
				case 60:
					shortA = (short) (pick == 0 ? 191 : 194);
					break;
				default:
					return -1;
				}
				addItem(shortA, (byte) 0, true);
				break;
			default:
				break;
			}
		}
		return -1;
	}

	public final void handleRoundEnd(Monster monster) {
		if (monster.typeId == 0) {
			// Draws 0 and 1 do nothing. Draw 2 gives gold, and draws 3 or 4 spawn that many
			// enemies of the last spawned id.
			int enemyNum = nextRandomAbs() % 5;
			if (enemyNum > 1) {
				if (enemyNum == 2) {
					gold += 500;
					showMessage("得到500元", 2000, false);
				} else if (enemyNum > 2) {
					showMessage("出现" + enemyNum + "个敌兵", 2000, false);
					spawnEnemies(spawnId, enemyNum, 0);
				}
			}
		} else {
			int maxRange = 0;
			// Negative city values also get range 1. The range stays at most 12, below the block
			// size of 15 that chooseAction assumes.
			if (currentCity <= 3) {
				maxRange = 1;
			} else if (currentCity == 4 || currentCity == 5) {
				maxRange = 2;
			} else if (currentCity == 6 || currentCity == 7) {
				maxRange = 3;
			} else if (currentCity == 8 || currentCity == 9) {
				maxRange = 4;
			} else if (currentCity == 10) {
				maxRange = 5;
			} else if (currentCity == 11) {
				maxRange = 6;
			} else if (currentCity == 12 || currentCity == 13) {
				maxRange = 7;
			} else if (currentCity == 14 || currentCity == 15) {
				maxRange = 8;
			} else if (currentCity == 16 || currentCity == 17) {
				maxRange = 9;
			} else if (currentCity == 18 || currentCity == 19) {
				maxRange = 10;
			} else if (currentCity >= 20 && currentCity <= 23) {
				maxRange = 11;
			} else if (currentCity >= 24 && currentCity <= 26) {
				maxRange = 12;
			} else if (currentCity >= 30 && currentCity <= 34) {
				maxRange = 6;
			} else if (currentCity >= 35 && currentCity <= 37) {
				maxRange = 8;
			} else if (currentCity >= 38 && currentCity <= 40) {
				maxRange = 9;
			} else if (currentCity == 41 || currentCity == 42) {
				maxRange = 10;
			} else if (currentCity == 43) {
				maxRange = 11;
			} else if (currentCity >= 44 && currentCity <= 46) {
				maxRange = 12;
			} else if (currentCity == 47 || currentCity == 48) {
				maxRange = 7;
			} else if (currentCity == 49 || currentCity == 50) {
				maxRange = 8;
			} else if (currentCity == 51 || currentCity == 52) {
				maxRange = 9;
			} else if (currentCity >= 53 && currentCity <= 55) {
				maxRange = 10;
			} else if (currentCity == 56 || currentCity == 57) {
				maxRange = 11;
			} else if (currentCity >= 58) {
				maxRange = 12;
			}
			// cities 27 to 29 roll no drop
			if (maxRange > 0) {
				// dropChance acts as the percentage chance that any drop happens.
				chooseAction(maxRange, dropChance);
			}
			if (!doubleExp) {
				if (player.level < 200) {
					if (comboType == 3) {
						// Integer division runs first, so rewards under 20 give no exp. For
						// example, 250 / 20 = 12, and combo 3 turns that into 12 * 120 / 100 = 14.
						// Double exp gives 28.
						player.exp += monster.maxHitPoints / 20 * 120 / 100;
					} else {
						player.exp += monster.maxHitPoints / 20;
					}
					// levelUp runs at most once per kill, even if the gain crosses more than one
					// threshold.
					if (player.exp >= expToNextLevel) {
						levelUp();
					}
				}
			} else {
				if (player.level < 200) {
					if (comboType == 3) {
						player.exp += monster.maxHitPoints / 20 * 120 / 100 * 2;
					} else {
						player.exp += monster.maxHitPoints / 20 * 2;
					}
					if (player.exp >= expToNextLevel) {
						levelUp();
					}
				}
			}
		}
	}

	/**
	 * Player pixels map to 32-pixel cells. All 11 slots that placeTiles fills are scanned, and
	 * inactive slots never match.
	 */
	private int findTileAtPlayer() {
		int col = player.worldX / 32;
		int row = player.worldY / 32;
		for (int i = 0; i < 11; i++) {
			if (cellStates[i] != 0 && col == cellCols[i] && row == cellRows[i]) {
				return i;
			}
		}
		return -1;
	}

	private void placeTiles(int id) {
		int col = 0;
		int row = 0;
		boolean found = false;
		for (int i = 0; i < 11; i++) {
			while (!found) {
				// This picks a column from 2 to mapCols - 2. mapCols and mapRows must
				// exceed 3, and the loop never ends if no solid cell exists. Two slots may share a
				// cell.
				col = Math.abs(MainCanvas.random.nextInt() % (mapCols - 3)) + 2;
				row = Math.abs(MainCanvas.random.nextInt() % (mapRows - 3)) + 2;
				if (isSolidCell(row * mapCols + col)) {
					found = true;
				}
			}
			cellCols[i] = col;
			cellRows[i] = row;
			// Slot 0 is always state 1. With id 1 every other slot is state 2. Otherwise slots 1
			// to 3 are state 3 and the rest are inactive.
			if (i == 0) {
				cellStates[i] = 1;
			} else if (id == 1) {
				cellStates[i] = 2;
			} else if (i < 4) {
				cellStates[i] = 3;
			} else {
				cellStates[i] = 0;
			}
			// The flag is reset so the next slot rolls a fresh cell.
			found = false;
		}
	}

	private void spawnEnemies(int id, int num, int variant) {
		spawnId = id;
		// The spawn is logged only while one entry of headroom remains below errorCode. Enemies
		// are placed even when the log is full.
		if (blockCount + 1 < errorCode) {
			blockIds[blockCount] = id;
			blockCounts[blockCount] = num;
			blockCount++;
		}
		int rx = 0;
		int ry = 0;
		boolean found = false;
		for (int i = 0; i < num; i++) {
			while (!found) {
				rx = Math.abs(MainCanvas.random.nextInt() % (mapCols - 3)) + 2;
				ry = Math.abs(MainCanvas.random.nextInt() % (mapRows - 3)) + 2;
				// A spawn cell needs the hpValue tile on layer 0, solid cells at its row and the
				// row below, and no sprite already there.
				if (tileAt(rx, ry, 0) == hpValue && isSolidCell(ry * mapCols + rx)
						&& isSolidCell((ry + 1) * mapCols + rx)
						&& !isOccupied(rx, ry)) {
					found = true;
				}
			}
			addSprite(id, Math.abs(MainCanvas.random.nextInt() % 4) + 1, rx, ry, variant);
			found = false;
		}
	}

	private boolean isOccupied(int col, int row) {
		try {
			for (int i = 0; i < actorList.size(); i++) {
				Sprite sprite = (Sprite) actorList.elementAt(i);
				// A sprite blocks both the asked row and the row below, matching the two-row test
				// in spawnEnemies.
				if (((sprite.worldX / tileWidth == col) && (sprite.worldY / tileHeight == row))
						|| ((sprite.worldX / tileWidth == col) && (sprite.worldY / tileHeight == row + 1))) {
					return true;
				}
			}
			return false;
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
	}

    private Sprite addSprite(int typeId, int state, int tileX, int tileY, int inheritStats) {
        if (mapPak == null) {
            mapPak = new PakArchive("/ns.pak", true);
        }
        idleTimer++;
        gameMode = 4;
        Sprite sprite;
        // idleTimer is increased before each creation, so every sprite made here gets a new
        // number.
        sprite = new Monster(typeId, idleTimer);
        if (typeId > 0 && inheritStats != 0) {
            sprite.attack = player.baseAttack;
            sprite.defense = player.baseDefense;
        }
        sprite.turnTo(state);
        // For example, with a tileWidth of 16, tile (2, 3) gives worldX 2*16 + 12 = 44 and worldY
        // 3*tileHeight.
        sprite.worldX = tileX * tileWidth + 12;
        sprite.worldY = tileY * tileHeight;
        // Move the new sprite off the hero if it overlaps any corner of the hero's hit box
        if (sprite.stateFlag != 1)
        {
            // Tests each of the four corners of the hero's hit box, placed at originX/fadeLevel.
            // Sprites whose stateFlag is 1 skip this and may overlap the hero.
            if (sprite.hitsRect(originX + player.hitOffsetX, fadeLevel + player.hitOffsetY)
                    || sprite.hitsRect(originX + player.hitOffsetX, fadeLevel + player.hitOffsetY + player.hitBoxHeight)
                    || sprite.hitsRect(originX + player.hitOffsetX + player.hitBoxWidth, fadeLevel + player.hitOffsetY + player.hitBoxHeight)
                    || sprite.hitsRect(originX + player.hitOffsetX + player.hitBoxWidth, fadeLevel + player.hitOffsetY)) {
                // Fallbacks in order: one tile below, one tile above, one tile to the right at the
                // hero's row, then one tile to the left at the hero's row. If none fits, the last
                // position is kept.
                sprite.worldY += tileHeight;
                if (!canMove(sprite)) {
                    sprite.worldY -= tileHeight * 2;
                }
                if (!canMove(sprite)) {
                    sprite.worldX += tileWidth;
                    sprite.worldY = player.worldY;
                }
                if (!canMove(sprite)) {
                    sprite.worldX -= tileWidth * 2;
                    sprite.worldY = player.worldY;
                }
            }
        }
        actorList.addElement(sprite);
        gameMode = 3;
        return sprite;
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
        tradePending = false;
        minesStepped = 0;
        for (int i = 0; i < 11; i++) {
            cellCols[i] = 0;
            cellRows[i] = 0;
            cellStates[i] = 0;
        }
        if (selectedServer != 4) {
            // Tiles are placed only when the city's owner name differs from the player's name (or
            // the alliance name when selectedServer is 4) and the cell kind is nonzero. Kind 1 places 1 and
            // any other kind places 2.
            if ((accountKey.compareTo(cityOwnerIds[currentCity]) != 0) && (cellKinds[currentCity] != 0)) {
                placeTiles(cellKinds[currentCity] != 1 ? 2 : 1);
            }
        } else if ((myGuildName.compareTo(cityOwnerIds[currentCity]) != 0) && (cellKinds[currentCity] != 0)) {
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
        defenseBonus = 0;
        agilityBonus = 0;
        bonus = 0;
        // All bonuses were zeroed just above, so no combo means no bonus. Integer division
        // truncates: base 47 plus pending 8 at 10% gives 550/100 = 5.
        if (comboType == 9) {
            bonus = ((player.baseMaxHp + player.equipHp) * 10) / 100;
        } else if (comboType != 10) {
            if (comboType == 11) {
                defenseBonus = ((player.baseDefense + player.equipDefense) * 10) / 100;
            } else if (comboType == 12) {
                attackBonus = ((player.baseAttack + player.equipAttack) * 10) / 100;
            }
        }
        if (comboType == 13) {
            attackBonus = ((player.baseAttack + player.equipAttack) * 15) / 100;
            defenseBonus = ((player.baseDefense + player.equipDefense) * 15) / 100;
        } else if (comboType == 14) {
            attackBonus = ((player.baseAttack + player.equipAttack) * 20) / 100;
            defenseBonus = ((player.baseDefense + player.equipDefense) * 20) / 100;
            bonus = ((player.baseMaxHp + player.equipHp) * 20) / 100;
        }
        // Clamps the hero's HP so a battle never leaves it negative.
        if (player.hp < 0) {
            player.hp = 0;
        }
        player.resetState();
        mapPak = null;
        gameState = 11;
        if (cursorIndex != 0 && cursorIndex != 1) {
            reportBattleFinished();
        }
        busy = false;
        load1Image = null;
        load2Image = null;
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
        String text = pak.readText(s) + '\r';
        int prevPos = 0;
        pendingLoads = 0;
        scriptLines.removeAllElements();
        for (int j = 0; j < text.length(); j++) {
            if (text.charAt(j) == '\r') {
                String line = text.substring(prevPos, j).trim();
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
        pendingLoads = -1;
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
                refresh();
                saveGame();
                reloadAssets();
                break;
            case 0x33:
                loadMap(readToken(line, 1), readToken(line, 2));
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
                // The loop starts on the '9' line itself and advances pendingLoads until it points at
                // the first line that is exactly "a". The stepper's increment then moves past the
                // "a", so the next line run is the one after it. Nesting is not supported, and
                // without an "a" the rest of the script is skipped.
                for (int i = pendingLoads; i < scriptLines.size(); i++) {
                    text = (String) scriptLines.elementAt(i);
                    if (text.compareTo("a") != 0) {
                        pendingLoads++;
                    } else {
                        break;
                    }
                }

                break;

            // end script
            case 0x3b:
                gameMode = 5;
                pendingLoads = scriptLines.size();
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
                player.turnTo(parseTypeCode(readToken(line, 1).toLowerCase()));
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
                addHp(readIntToken(line, 1));
                break;

            case 0x6a:
                addMp(readIntToken(line, 1));
                break;

            case 0x70:
                // Modes 1 and 2 set the flags and the particle count. Mode 3 also loads a
                // backdrop. Every mode other than 1 and 2 clears both flags.
                weatherMode = readIntToken(line, 1);
                if (weatherMode == 2) {
                    dotWeather = true;
                    imageWeather = false;
                    effects = new ParticleEffect(20);
                    break;
                }
                if (weatherMode == 1) {
                    dotWeather = false;
                    imageWeather = true;
                    effects = new ParticleEffect(10);
                    break;
                }
                if (weatherMode == 3) {
                    fogImage = imageLoader.getImage("/wutian.png");
                }
                dotWeather = false;
                imageWeather = false;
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
        if (lastIndex < 0) {
            return false;
        }
        // The left side is a label name, matched case-insensitively, and an unknown label reads as
        // 0. The right side is an integer, and text that is not a number reads as 0. Neither side
        // is trimmed.
        int leftValue = getLabelValue(expression.substring(0,
                lastIndex));
        int rightValue = parseIntSafe(expression.substring(lastIndex + 1,
                expression.length()));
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
            args = line.substring(1, line.length()).trim();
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
            String token = readToken(line, i);
            return parseIntSafe(token);
        } catch (Exception exception) {
            return 0;
        }
    }

    private void stepScript() {
        // Runs one line per call while gameMode is 3. At the end it clears the script and sets
        // gameMode to 5.
        if (gameMode == 3) {
            if (pendingLoads < scriptLines.size()) {
                runScriptCommand((String) scriptLines.elementAt(pendingLoads));
                pendingLoads++;
            } else {
                gameMode = 5;
                scriptLines.removeAllElements();
                labelIndex = 0;
                pendingLoads = 0;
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
            panelColor = panelAlpha * 16777216 + panelRed * 65536 + panelGreen
                    * 256 + panelBlue;
            drawTintedRect(g, panelColor, x + 3, y + 3, w - 6, h - 6);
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
            return line.substring(startIndex, endOfField(line, index,
                    delimiter));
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
            audio.stopPlayback();
        }
        refresh();
    }

    protected final void showNotify() {
        if ((gameState == 104 || gameState == 47 || gameState == 48)
                && saveData[0] == 1) {
            audio.play(true);
        }
        refresh();
    }

    public static short[] decodeShorts(byte[] encoded) {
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
        for (int i = 0; i < bagItemIds.length; i++) {
            // Uses the first slot whose id is -1. The return value is that slot, or -1 when the
            // box is full.
            if (bagItemIds[i] == -1) {
                freeSlot = i;
                break;
            }
        }
        if (freeSlot >= 0) {
            bagItemIds[freeSlot] = itemId;
            bagItemLevels[freeSlot] = count;
            bagItemKinds[freeSlot] = (byte) readMapValue(bagItemIds[freeSlot], 1,
                    0);
            if (showMsg) {
                // The game is saved before the message is shown.
                saveGame();
                showMessage("得到:" + armNames[itemId], 1000, false);
            }
        } else {
            showMessage("物品箱已满", 1000, false);
        }
        return freeSlot;
    }

    private ItemGrid createHeroSprite() {
        ItemGrid itemgrid = new ItemGrid(toImages(mailItemIds), 45, 40, 4, 4);
        itemgrid.cellWidth = 17;
        itemgrid.cellHeight = 17;
        itemgrid.padding = 1;
        itemgrid.showBorder = false;
        itemgrid.autoCenter = false;
        itemgrid.focus();
        itemgrid.reportsEdges = true;
        itemgrid.reset();
        return itemgrid;
    }

    private ItemGrid createFoeSprite() {
        ItemGrid itemgrid = new ItemGrid(toImages(warehouseIcons), 45, 40, 4, 4);
        itemgrid.cellWidth = 17;
        itemgrid.cellHeight = 17;
        itemgrid.padding = 1;
        itemgrid.showBorder = false;
        itemgrid.autoCenter = false;
        itemgrid.focus();
        itemgrid.reportsEdges = true;
        itemgrid.reset();
        return itemgrid;
    }

/*
 * The canvas also acts as the listener for the text-entry forms it opens and receives the network
 * task events through onTaskEvent.
 */
   private ItemGrid createMainMenu()
   {
      ItemGrid grid = new ItemGrid(toImages(iconCodes), 45, 40, 4, 4);
      grid.cellWidth = 17;
      grid.cellHeight = 17;
      grid.padding = 1;
      grid.showBorder = false;
      grid.autoCenter = false;
      grid.focus();
      grid.reportsEdges = true;
      grid.reset();
      return grid;
   }

   /**
    * x of 0 selects the 84, 35, 4, 3 layout. Any other value uses the same layout as the main
    * menu.
    */
   private ItemGrid createMenu(int x) {
      ItemGrid grid = (x == 0) ?
        new ItemGrid(toImages(bagItemIds), 84, 35, 4, 3) :
        new ItemGrid(toImages(bagItemIds), 45, 40, 4, 4);
      grid.cellWidth = 17;
      grid.cellHeight = 17;
      grid.padding = 1;
      grid.showBorder = false;
      grid.autoCenter = false;
      grid.focus();
      grid.reportsEdges = true;
      grid.reset();
      return grid;
   }

   private ItemGrid createToolbar()
   {
      // One row with boxCount cells. Each cell's bounds come from slotX, slotY, slotWidth and
      // heightValues rather than from a uniform cell size.
      ItemGrid grid = new ItemGrid(toImages(avatarIds), 0, 40, boxCount, 1);
      grid.setCellBounds(slotX, slotY, slotWidth, heightValues);
      grid.padding = 1;
      grid.showBorder = false;
      grid.autoCenter = false;
      grid.setVisible(true);
      grid.reportsEdges = true;
      grid.highlightPulse = true;
      grid.reset();
      return grid;
   }

   // Maps each id to the icon of its group; negative ids stay without an icon.
   private Image[] toImages(short[] ids)
   {
      Image[] images = new Image[ids.length];
      for (int i = 0; i < images.length; i++) {
         // Ids 0 to 179 share an icon per block of 15, so id 47 gives 47 / 15 = 3 and uses
         // bbImages[3]. Ids 180 to 184 each have their own icon, at 12 to 16, and every id above
         // 184 uses bbImages[17]. bbImages therefore needs 18 entries once such ids occur.
         if ((ids[i] >= 0) && (ids[i] < 15))
            images[i] = bbImages[0];
         else if ((ids[i] >= 15) && (ids[i] < 30))
            images[i] = bbImages[1];
         else if ((ids[i] >= 30) && (ids[i] < 45))
            images[i] = bbImages[2];
         else if ((ids[i] >= 45) && (ids[i] < 60))
            images[i] = bbImages[3];
         else if ((ids[i] >= 60) && (ids[i] < 75))
            images[i] = bbImages[4];
         else if ((ids[i] >= 75) && (ids[i] < 90))
            images[i] = bbImages[5];
         else if ((ids[i] >= 90) && (ids[i] < 105))
            images[i] = bbImages[6];
         else if ((ids[i] >= 105) && (ids[i] < 120))
            images[i] = bbImages[7];
         else if ((ids[i] >= 120) && (ids[i] < 135))
            images[i] = bbImages[8];
         else if ((ids[i] >= 135) && (ids[i] < 150))
            images[i] = bbImages[9];
         else if ((ids[i] >= 150) && (ids[i] < 165))
            images[i] = bbImages[10];
         else if ((ids[i] >= 165) && (ids[i] < 180))
            images[i] = bbImages[11];
         else if (ids[i] == 180)
            images[i] = bbImages[12];
         else if (ids[i] == 181)
            images[i] = bbImages[13];
         else if (ids[i] == 182)
            images[i] = bbImages[14];
         else if (ids[i] == 183)
            images[i] = bbImages[15];
         else if (ids[i] == 184)
            images[i] = bbImages[16];
         else if (ids[i] > 184)
            images[i] = bbImages[17];
      }
      return images;
   }

   private void loadRoleList()
   {
      String[] roleNames = new String[1];
      roleNames[0] = "新建角色";
      try {
         RecordStore store;
         // The store is created if it is absent. When it holds no records, only the "new role"
         // entry remains. Any read failure is swallowed, and the list keeps whatever was filled in
         // before it.
         if ((store = RecordStore.openRecordStore("ZG312RLS", true)).getNumRecords() > 0)
         {
            roleNames = new String[store.getNumRecords() + 1];
            roleNames[0] = "新建角色";
            for (int index = 0; index < store.getNumRecords(); index++)
            {
               // Record ids in a RecordStore start at 1, so list slot index + 1 holds record index
               // + 1 and slot 0 stays free for the "new role" entry.
               byte[] record = store.getRecord(index + 1);
               ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
               DataInputStream dataIn = new DataInputStream(bytesIn);
               roleNames[index + 1] = dataIn.readUTF();
               dataIn.close();
               bytesIn.close();
            }
         }
         store.closeRecordStore();
      }
      catch (Exception e)
      {
      }
      // Reverse the saved roles, keeping the "new role" entry first.
      int last = roleNames.length - 1;
      // With four saved roles, last is 4, so this swaps 1 with 4 and 2 with 3. With three, it
      // swaps 1 with 3 and the middle entry stays where it is.
      for (int index = 1; index <= last / 2; index++)
      {
         String swap = roleNames[index];
         roleNames[index] = roleNames[last - index + 1];
         roleNames[last - index + 1] = swap;
      }

      // At most 5 rows are shown at once, and fewer when there are fewer entries.
      loadSlotMenu = new ItemGrid("选择角色", roleNames, 0, 0, 5 > roleNames.length ? roleNames.length : 5, 1, MainCanvas.screenWidth - 40);

      loadSlotMenu.labelMode = 1;
      loadSlotMenu.centerVertically();
      loadSlotMenu.focus();
   }

   /**
    * Event 0 is the start of a request, 1 is completion, 2 is download progress, and 3 or 101 is a
    * failure. Each message depends on pendingAction, which was set when the request was issued.
    */
   public final void onTaskEvent(int event) {
      switch (event) {
      case 0:
         switch (pendingAction) {
         case 0:
            showMessage("游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...", 6000, true);
            break;
         case 1:
            showMessage("读取" + menuTitles[0] + "...", 6000, true);
            break;
         case 2:
            showMessage("正在发送消息...", 6000, true);
            break;
         case 3:
            // Receiving a page keeps its notice up for 600000 ms rather than the 6000 ms used for
            // the others.
            showMessage("正在接收数据...", 600000, true);
            break;
         }
         refresh();
         return;
      case 1:
         switch (pendingAction) {
         case 0:
            refresh();
            showMessage("下载完成，保存数据！", 1000, false);
            break;
         case 1:
            // A reply of exactly "999999" means the client must be updated. A null reply sets
            // gameState to 11 and drops both menus, while any other reply is shown as a message.
            if (dialog.getContent() == null || dialog.getContent().compareTo("999999") != 0) {
               if (dialog.getContent() == null)
               {
                 gameState = 11;
                 actionMenu = null;
                 bottomMenu = null;
               }
               else
                 showMessage(dialog.getContent(), 6000, false);
            }
            else showMessage("请更新版本", 2000, false);

            // The dialog is dropped after every finished request, so the next request has to build
            // a new one through initDialog.
            dialog = null;
            break;
         case 2:
            if (dialog.getContent().compareTo("999999") != 0)
               showMessage("消息发送成功！", 1000, false);
            else showMessage("请更新版本", 2000, false);

            dialog = null;
            break;
         case 3:
            if (dialog.getContent().compareTo("999999") != 0) {
               showTextPage(dialog.getContent());
            }
            else showMessage("请更新版本", 2000, false);

            dialog = null;
            break;
         }
         refresh();
         return;
      case 2:
         // Progress is shown only for the scene download. Progress events for any other action are
         // ignored.
         if (pendingAction == 0) {
            showMessage("下载进度：" + dialog.getProgress() + "%", 1000, false);
            return;
         }
         break;
      case 3:
      case 101:
         // On failure busy is cleared, the dialog is dropped, resources are released and both
         // menus are cleared, so the screen has nothing left from the failed request. The message
         // waits in errorMessage for the reloaded map, as a refused request's does.
         busy = false;
         errorMessage = "连接失败，请重试！";
         errorPending = true;
         dialog = null;
         releaseResources();
         actionMenu = null;
         bottomMenu = null;
         break;
      }
   }

   /**
    * Commands are matched by identity. Each handler nulls its own commands and fields, so once a
    * form closes its commands no longer match anything here. Most handlers then return the display
    * to this canvas and set gameState for the screen to resume.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command == loginOkCommand) {
         chatDraft = null;
         chatDraft = inputField.getString();
         // The form is closed only when the field yields a non-null string. Otherwise the handler
         // returns and the form stays up.
         if (chatDraft != null) {
            inputField = null;
            loginOkCommand = null;
            loginBackCommand = null;
            AppConfig.display.setCurrent(this);
            gameState = 32;
            warehouseMenu.focus();
            requestGiveAllianceItem();
         }
         return;
      }
      if (command == loginBackCommand) {
         inputField = null;
         loginOkCommand = null;
         loginBackCommand = null;
         AppConfig.display.setCurrent(this);
         AppConfig.display.setCurrent(this);
         gameState = 32;
         warehouseMenu.focus();
         return;
      }
      if (command == noticeOkCommand) {
         noticeInput = noticeField.getString();
         noticeField = null;
         noticeOkCommand = null;
         noticeBackCommand = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         requestLevelRestore();
         return;
      }
      if (command == noticeBackCommand) {
         noticeField = null;
         noticeOkCommand = null;
         noticeBackCommand = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         return;
      }
      if (command == introOkCommand) {
         introLength = parseIntSafe(introField.getString());
         introOkCommand = null;
         introBackCommand = null;
         introField = null;
         AppConfig.display.setCurrent(this);
         gameState = 32;
         requestShareMoney();
         return;
      }
      if (command == introBackCommand) {
         introOkCommand = null;
         introBackCommand = null;
         introField = null;
         AppConfig.display.setCurrent(this);
         gameState = 32;
         return;
      }
      if (command == guildOkCommand) {
         guildInput = guildField.getString();
         guildOkCommand = null;
         guildBackCommand = null;
         guildField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         requestMailAllMembers();
         return;
      }
      if (command == guildBackCommand) {
         guildOkCommand = null;
         guildBackCommand = null;
         guildField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         return;
      }
      if (command == priceUpCommand) {
         priceInput = priceField.getString();
         priceUpCommand = null;
         priceDownCommand = null;
         priceField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         requestEditNotice();
         return;
      }
      if (command == priceDownCommand) {
         priceUpCommand = null;
         priceDownCommand = null;
         priceField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         return;
      }
      if (command == priceOkCommand) {
         password = passwordField.getString();
         priceOkCommand = null;
         priceBackCommand = null;
         passwordField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         requestEditIntro();
         return;
      }
      if (command == priceBackCommand) {
         priceOkCommand = null;
         priceBackCommand = null;
         passwordField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         return;
      }
      if (command == loginRegisterCommand) {
         userName = userField.getString();
         // Same name rules as for a new role. On refusal the form stays open and nothing is sent.
         if (userName.trim().length() <= 0) return;
         if (userName.indexOf("=") != -1) return;
         if (userName.indexOf(",") != -1) return;
         if (userName.indexOf("'") != -1) return;
         if (userName.indexOf("\"") != -1) return;
         password = passwordField.getString();
         loginRegisterCommand = null;
         loginExitCommand = null;
         userField = null;
         passwordField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         requestCreateAlliance();
         return;
      }
      if (command == loginExitCommand) {
         loginRegisterCommand = null;
         loginExitCommand = null;
         userField = null;
         passwordField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         return;
      }
      if (command == formOkCommand) {
         chatDraft = null;
         chatDraft = inputField.getString();
         if (chatDraft != null) {
            formOkCommand = null;
            formBackCommand = null;
            inputField = null;
            chatMenu = null;
            AppConfig.display.setCurrent(this);
            gameState = 70;
            requestMarriage();
         }
         return;
      }
      if (command == formBackCommand) {
         formOkCommand = null;
         formBackCommand = null;
         inputField = null;
         chatMenu = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         return;
      }
      if (command == formClearCommand) {
         chatDraft = null;
         chatDraft = inputField.getString();
         if (chatDraft != null) {
            formClearCommand = null;
            formPrevCommand = null;
            inputField = null;
            gameState = 28;
            AppConfig.display.setCurrent(this);
         }
         return;
      }
      if (command == formNextCommand) {
         tradeTarget = formField.getString();
         formNextCommand = null;
         formPrevCommand = null;
         formField = null;
         gameState = 28;
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == formPrevCommand) {
         formClearCommand = null;
         formNextCommand = null;
         formPrevCommand = null;
         inputField = null;
         formField = null;
         gameState = 28;
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == mailSendCommand) {
         chatDraft = null;
         chatDraft = inputField.getString();
         if (chatDraft != null) {
            mailSendCommand = null;
            mailReplyCommand = null;
            inputField = null;
            gameState = 26;
            AppConfig.display.setCurrent(this);
         }
         return;
      }
      if (command == mailBackCommand) {
         tradePrice = parseIntSafe(mailField.getString());
         mailSendCommand = null;
         mailReplyCommand = null;
         mailField = null;
         gameState = 26;
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == mailReplyCommand) {
         mailSendCommand = null;
         mailBackCommand = null;
         mailReplyCommand = null;
         inputField = null;
         mailField = null;
         gameState = 26;
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == declineCommand) {
         nickname = "";
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == acceptCommand) {
         nickname = accountField.getString();
         AppConfig.display.setCurrent(this);
         postLeaderMessage();
         return;
      }
      if (command == registerBackCommand) {
         nickname = "";
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == registerOkCommand) {
         nickname = accountField.getString();
         AppConfig.display.setCurrent(this);
         postCityOwnerMessage();
         return;
      }
      if (command == chatBackCommand) {
         chatBackCommand = null;
         chatOkCommand = null;
         chatField = null;
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == chatOkCommand) {
         chatChannel = parseIntSafe(chatField.getString());
         System.out.println("time=" + chatChannel);
         AppConfig.display.setCurrent(this);
         gameState = 70;
         requestBookSiege();
         return;
      }
      if (command == backCommand) {
         backCommand = null;
         okCommand = null;
         nameField = null;
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == okCommand) {
         String name;
         // Names that are blank after trimming, or that contain =, comma, ' or ", are refused with
         // no message. The form stays on screen because setCurrent is never reached.
         if ((name = nameField.getString()).trim().length() <= 0) return;
         if (name.indexOf("=") != -1) return;
         if (name.indexOf(",") != -1) return;
         if (name.indexOf("'") != -1) return;
         if (name.indexOf("\"") != -1) return;
         try {
            RecordStore store = RecordStore.openRecordStore("ZG312RLS", true);
            for (int i = 1; i <= store.getNumRecords(); i++)
            {
               byte[] record = store.getRecord(i);
               ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
               DataInputStream dataIn = new DataInputStream(bytesIn);
               String savedName = dataIn.readUTF();
               dataIn.close();
               bytesIn.close();
               // A name that already matches field 1 of a saved record, split on spaces, returns
               // early. The form stays on screen and nothing is saved.
               if (splitField(savedName, 1, " ").compareTo(name) == 0) {
                  store.closeRecordStore();
                  return;
               }
            }
            store.closeRecordStore();
         } catch (Exception e) {
         }
         // This runs even when the record store could not be read, because that exception is
         // swallowed above. The role list is rebuilt straight after so the new role shows in the
         // menu.
         saveRecord(name, false, 0);
         loadRoleList();
         backCommand = null;
         okCommand = null;
         nameField = null;
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == forumBackCommand) {
         AppConfig.display.setCurrent(this);
         actionMenu = null;
         bottomMenu = null;
         gameState = 70;
         if (saveData[0] == 1)
            return;
      } else if (command == sendCommand) {
         // Content that is null or only whitespace raises a warning, and the entry form stays
         // current.
         if (postField.getString() == null) {
            AppConfig.showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
            return;
         }
         if (postField.getString().trim().length() <= 0) {
            AppConfig.showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
            return;
         }

         sendChatMessage(postField.getString());
         AppConfig.display.setCurrent(this);
         gameState = 70;
         if (saveData[0] == 1)
            return;
      } else if (command == nextPageCommand) {
         forumPage++;
         // pendingAction has to be set before the request starts, because onTaskEvent uses it to
         // pick the progress text and to show the result as a text page.
         pendingAction = 3;
         initDialog();
         // forumPage is zero-based while the page parameter is one-based. After the first "next",
         // forumPage is 1 and the request asks for page=2.
         dialog.startDownload(((inputStep == 0 ? serverUrl : backupServerUrl) + "c=getMSG&j=" + 27
               + "&type=0&rc=5&page=" + (forumPage + 1)).trim());
         gameState = 70;
      } else if (command == prevPageCommand) {
         forumPage--;
         pendingAction = 3;
         initDialog();
         dialog.startDownload(((inputStep == 0 ? serverUrl : backupServerUrl) + "c=getMSG&j=" + 27
               + "&type=0&rc=5&page=" + (forumPage + 1)).trim());
         gameState = 70;
      }
   }

  private void initDialog() {
    dialog = new HttpDownloader();
    dialog.setListener(this);
  }

  // Opens the server connection; the connection mode follows inputStep (0 or 1).
  private void connectServer() {
    connection = new ServerConnection("203.0.113.10:12360", 200);
    // Only 0 selects mode 0; any other inputStep value, including negative ones, selects mode 1.
    if (inputStep == 0) {
      connection.mode = 0;
    } else {
      connection.mode = 1;
    }
    connection.start();
  }

  private boolean sendPacket(byte[] packet) throws Exception {
    return connection.send(packet);
  }

  // Builds the request packet of the given type and sends it; failures are ignored.
  // Unknown types still send an empty packet.
  private void sendRequest(int type) {
    try {
      PacketWriter out = new PacketWriter();
      switch (type) {

          // Every request starts with the same header: int 0, int 1, the type code as an int, then
          // accountKey. The type code always equals the case label, so keep the two in step when
          // adding a case.
          case 1:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(1);                    out.writeString(this.defaultName);
              out.writeInt(this.classType);
              break;

          case 2:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(2);                    out.writeString(this.accountKey);
              out.writeInt(this.currentCity);
              out.writeInt(selectedServer);
              break;

          case 3:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(3);                    out.writeString(this.accountKey);
              // actionType is written as one byte, while the other byte fields such as classType,
              // rankType and boxType are widened to int.
              out.writeByte(this.actionType);
              out.writeInt(selectedServer);
              break;

          case 4:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(4);                    out.writeString(this.accountKey);
              out.writeInt(this.currentCity);
              out.writeInt(pendingPrice);
              out.writeInt(selectedServer);
              // player is static and must already be set; a null player makes this case throw, and
              // the request is dropped.
              out.writeInt(player.level);
              break;

          case 5:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(5);                    out.writeString(this.accountKey);
              out.writeInt(this.currentCity);
              out.writeString(this.nickname);
              out.writeInt(selectedServer);
              break;

          case 6:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(6);                    out.writeString(this.accountKey);
              out.writeInt(this.currentCity);
              out.writeInt(pendingPrice);
              out.writeInt(selectedServer);
              break;

          case 7:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(7);                    out.writeString(this.accountKey);
              out.writeInt(this.currentCity);
              out.writeString(this.nickname);
              out.writeInt(selectedServer);
              break;

          case 8:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(8);                    out.writeString(this.accountKey);
              out.writeInt(this.currentCity);
              out.writeInt(selectedServer);
              break;

          case 9:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(9);                    out.writeString(this.accountKey);
              // armorTypeSelected goes before armorType, and both bytes are sent as ints.
              out.writeInt(this.armorTypeSelected); out.writeInt(this.armorType);
              out.writeInt(this.currentPage);
              break;

          case 10:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(10);                   out.writeString(this.accountKey);
              out.writeInt(this.buyPrice);  out.writeInt(player.level);
              break;

          case 11:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(11);            out.writeString(this.accountKey);
              // selectedIndex() is read three times and must be a valid index into bagItemIds,
              // bagItemLevels and bagItemKinds. A byte count is widened by sign extension, so a stored
              // -1 is sent as int -1.
              out.writeShort(this.bagItemIds[this.auctionSellMenu.selectedIndex()]);
              out.writeInt(this.bagItemLevels[this.auctionSellMenu.selectedIndex()]);
              out.writeInt(this.bagItemKinds[this.auctionSellMenu.selectedIndex()]);
              out.writeInt(this.donationAmount);
              break;

          // This request carries only the header; the type code alone tells the server what is
          // wanted. Cases 17, 19, 25 and the others with no body follow the same form.
          case 12:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(12);                   out.writeString(this.accountKey);
              break;

          case 13:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(13);                   out.writeString(this.accountKey);
              out.writeInt(this.currentPage);
              break;

          case 14:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(14);                   out.writeString(this.accountKey);
              out.writeInt(this.buyPrice);
              break;

          case 15:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(15);                   out.writeString(this.accountKey);
              out.writeInt(this.currentCity);
              out.writeInt(selectedServer);
              out.writeInt(player.level);
              break;

          case 16:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(16);                   out.writeString(this.accountKey);
              System.out.println("jiaoyinum="+this.tradeSlot);
              // tradeSlot picks one slot across all three item arrays, so it must be in range
              // for each of them.
              out.writeShort(this.bagItemIds[this.tradeSlot]);
              out.writeInt(this.bagItemLevels[this.tradeSlot]);
              out.writeInt(this.bagItemKinds[this.tradeSlot]);
              out.writeInt(this.tradePrice);
              out.writeString(this.chatDraft);
              break;

          case 17:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(17);                   out.writeString(this.accountKey);
              break;

          case 18:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(18);                   out.writeString(this.accountKey);
              out.writeInt(this.rankType);
              break;

          case 19:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(19);                   out.writeString(this.accountKey);
              break;

          case 20:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(20);                   out.writeString(this.accountKey);
              System.out.println("ff="+friendIds[friendCount]);
              out.writeInt(friendIds[friendCount]);
              break;

          case 21:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(21);                   out.writeString(this.accountKey);
              out.writeInt(friendIds[friendCount]);
              break;

          case 22:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(22);                   out.writeString(this.accountKey);
              out.writeString(player.roleName);
              out.writeString(chatDraft);
              out.writeString(this.tradeTarget);
              // The request ends with a fixed zero byte after the three strings.
              out.writeByte((byte) 0);
              break;

          case 23:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(23);                   out.writeString(this.accountKey);
              // upgradeSlot indexes the static item arrays the same way tradeSlot does in case
              // 16.
              out.writeShort(bagItemIds[this.upgradeSlot]);
              out.writeInt(bagItemLevels[this.upgradeSlot]);
              System.out.println("armboxtype[wulevelupnum]="+bagItemKinds[this.upgradeSlot]);
              out.writeInt(this.bagItemKinds[this.upgradeSlot]) ;
              break;

          case 24:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(24);                   out.writeString(this.accountKey);
              out.writeString(player.roleName);        out.writeString(this.chatDraft);
              break;

          case 25:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(25);                   out.writeString(this.accountKey);
              break;

          case 26:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(26);                   out.writeString(this.accountKey);
              out.writeInt(player.level);
              break;

          case 27:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(27);                   out.writeString(this.accountKey);
              break;

          // full character snapshot, followed by 36 item records and 4 bank records
          case 28:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(28);                   out.writeString(this.accountKey);
              out.writeString(player.roleName);
              out.writeInt(player.level);
              out.writeInt(player.exp);
              out.writeInt(gold);
              out.writeInt(expToNextLevel);
              out.writeInt(player.hp);
              out.writeInt(player.baseMaxHp);
              out.writeInt(player.mp);
              out.writeInt(player.maxMp);
              out.writeInt(player.baseAttack);
              out.writeInt(player.baseDefense);
              out.writeInt(player.speed);
              out.writeInt(player.baseAgility);
              out.writeInt(player.reputation);
              out.writeInt(player.equipHp);
              out.writeInt(player.equipAttack);
              out.writeInt(player.equipDefense);
              out.writeInt(player.equipAgility);
              out.writeInt(player.counter);
              // cityFlags needs at least two entries; only the first two are sent.
              out.writeByte(cityFlags[0]);
              out.writeByte(cityFlags[1]);
              out.writeString(this.myGuildName);
              out.writeString(this.myGuildTag);
              System.out.println("ismengzhu="+myGuildRank);
              out.writeByte(myGuildRank);
              System.out.println("missnum="+missionItemCount);
              out.writeInt(this.missionItemCount);
              System.out.println("missnei="+missionItemId);
              out.writeInt(this.missionItemId);
              out.writeString(this.spouseWarNo);
              // The item arrays must hold at least 36 entries, and avatarIds, bankLevels and
              // bankCounts at least 4. Here each count and level goes out as a single byte, while
              // cases 11, 16 and 23 send the same values widened to int.
              for (int i = 0; i < 36; i++) {
               out.writeShort(this.bagItemIds[i]);
               out.writeByte(this.bagItemLevels[i]);
               out.writeByte(bagItemKinds[i]);
              }
              for (int i = 0; i < 4; i++) {
               out.writeShort(this.avatarIds[i]);
               out.writeByte(this.bankLevels[i]);
               out.writeByte(this.bankCounts[i]);
              }
              break;

          case 29:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(29);                   out.writeString(this.accountKey);
              System.out.println("roleName="+this.defaultName);
              out.writeString(this.defaultName);        out.writeString(this.noticeInput);
              break;

          case 30:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(30);                   out.writeString(this.accountKey);
              out.writeString(this.userName);         out.writeString(this.password);
              break;

          case 31:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(31);                   out.writeString(this.accountKey);
              break;

          case 32:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(32);                   out.writeString(this.accountKey);
              break;

          case 33:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(33);                   out.writeString(this.accountKey);
              // guildIndex must index guildIds; cases 33 and 34 send the same string and differ
              // only in the type code.
              out.writeString(this.guildIds[this.guildIndex]);
              break;

          case 34:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(34);                   out.writeString(this.accountKey);
              out.writeString(this.guildIds[this.guildIndex]);
              break;

          case 35:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(35);                   out.writeString(this.accountKey);
              break;

          case 36:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(36);                   out.writeString(this.accountKey);
              break;

          case 37:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(37);                   out.writeString(this.accountKey);
              // memberIndex must index memberIds; cases 37, 38, 39 and 41 share this lookup.
              out.writeString(this.memberIds[this.memberIndex]);
              break;

          case 38:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(38);                   out.writeString(this.accountKey);
              out.writeString(this.memberIds[this.memberIndex]);
              break;

          case 39:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(39);                   out.writeString(this.accountKey);
              out.writeString(this.memberIds[this.memberIndex]);
              break;

          case 40:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(40);                   out.writeString(this.accountKey);
              break;

          case 41:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(41);                   out.writeString(this.accountKey);
              out.writeString(this.memberIds[this.memberIndex]);
              out.writeInt(this.introLength);
              break;

          case 42:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(42);                   out.writeString(this.accountKey);
              break;

          case 43:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(43);                   out.writeString(this.accountKey);
              out.writeInt(this.currentPage);
              break;

          case 44:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(44);                   out.writeString(this.accountKey);
              out.writeString(this.chatDraft);
              // warehouseMoney indexes warehouseIds, and the id is sent after the chatDraft string.
              out.writeInt(this.warehouseIds[warehouseMoney]);
              break;

          case 45:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(45);                   out.writeString(this.accountKey);
              out.writeString(this.guildInput);
              break;

          case 46:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(46);                   out.writeString(this.accountKey);
              out.writeString(this.password);
              break;

          case 47:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(47);                   out.writeString(this.accountKey);
              out.writeString(this.priceInput);
              break;

          case 48:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(48);                   out.writeString(this.accountKey);
              out.writeInt(this.warehouseIndex);
              break;

          case 49:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(49);                   out.writeString(this.accountKey);
              out.writeInt(this.currentCity);
              out.writeInt(this.chatChannel);
              break;

          case 50:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(50);                   out.writeString(this.accountKey);
              // friendCount must index friendIds, as in cases 20 and 21.
              out.writeInt(this.friendIds[this.friendCount]);
              out.writeInt(this.letterAnswer);
              break;

          case 51:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(51);                   out.writeString(this.accountKey);
              break;

          case 52:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(52);                   out.writeString(this.accountKey);
              break;

          case 53:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(53);                   out.writeString(this.accountKey);
              // chatMode is static on ChatState, so it is shared rather than read from chatRoom.
              // recipientIndex must be a valid index into chatRoom.recipientIds.
              out.writeInt(ChatState.chatMode);
              out.writeInt(chatRoom.counter);
              System.out.println("chat.biaoqingindex="+chatRoom.emoteIndex);
              out.writeInt(chatRoom.emoteIndex);
              out.writeInt(chatRoom.inputFlag);
              out.writeInt(chatRoom.recipientIds[chatRoom.recipientIndex]);
              out.writeString(chatRoom.messageText);
              break;

          case 54:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(54);                   out.writeString(this.accountKey);
              out.writeInt(chatRoom.menuIndex);
              break;


          case 55:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(55);                   out.writeString(this.accountKey);
              break;

          case 56:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(56);                   out.writeString(this.accountKey);
              out.writeInt(ChatState.chatMode);
              break;

          case 57:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(57);                   out.writeString(this.accountKey);
              out.writeInt(player.level);
              // Each stat is sent as its base value plus its equipment bonus, for example baseMaxHp 50 plus
              // equipHp 10 sends 60. The pairing is fixed: baseMaxHp with equipHp, baseAttack with equipAttack,
              // baseDefense with equipDefense and baseAgility with equipAgility. Case 28 sends the same fields
              // separately, not summed.
              out.writeInt(player.baseMaxHp + player.equipHp);
              out.writeInt(player.baseAttack + player.equipAttack);
              out.writeInt(player.baseDefense + player.equipDefense);
              out.writeInt(player.baseAgility + player.equipAgility);
              break;

          case 58:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(58);                   out.writeString(this.accountKey);
              out.writeInt(this.battleRound);
              break;

          case 59:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(59);                   out.writeString(this.accountKey);
              break;

          case 60:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(60);                   out.writeString(this.accountKey);
              // battleOpponentId is used as an index into enemyNames, not sent as a number itself.
              out.writeString(this.enemyNames[this.battleOpponentId]);
              out.writeInt(this.battleStyle);
              break;

          case 61:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(61);                   out.writeString(this.accountKey);
              out.writeInt(this.battleResult);
              break;

          case 62:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(62);                   out.writeString(this.accountKey);
              out.writeInt(this.lootType);
              out.writeInt(this.lootLevel);
              out.writeInt(this.lootCount);
              break;

          case 63:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(63);                   out.writeString(this.accountKey);
              out.writeInt(this.boxType);
              break;

          case 64:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(64);                   out.writeString(this.accountKey);
              break;

          case 65:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(65);                   out.writeString(this.accountKey);
              break;

          case 66:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(66);                   out.writeString(this.accountKey);
              break;

          case 67:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(67);                   out.writeString(this.accountKey);
              break;

          case 68:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(68);                   out.writeString(this.accountKey);
              break;

          case 69:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(69);                   out.writeString(this.accountKey);
              break;

          case 70:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(70);                   out.writeString(this.accountKey);
              break;

          // No body is written for an unknown type, but finish and send still run.
          default:
              break;
      }
      // Any exception thrown before this point leaves the packet unsent, and the catch below drops
      // it silently. That covers an index outside an array or a null player, chatRoom or array.
      out.finish();
      // The boolean from sendPacket is discarded, so a refused send looks the same to the caller
      // as a delivered one.
      sendPacket(out.toBytes());
      out.close();
    } catch (Exception ignored) {
    }
  }

/*
 * Game canvas state, plus the dispatcher that applies each server reply to that state and picks
 * the next gameState.
 */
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
        // This runs before the try, so a null connection throws out of the method instead of reaching
        // the error path below. connection is cleared for every reply code, including the codes that
        // return early.
        connection.release();
        connection = null;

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
                    if (guildAdminPanel != null) {
                        guildAdminPanel = null;
                    }
                    if (guildListPanel != null) {
                        guildListPanel = null;
                    }
                    if (guildRowMenu != null) {
                        guildRowMenu = null;
                    }
                    if (guildMenuPanel != null) {
                        guildMenuPanel = null;
                    }
                    if (memberActionMenu != null) {
                        memberActionMenu = null;
                    }
                    if (warehouseMenu != null) {
                        warehouseMenu = null;
                    }
                    if (letterPanel != null) {
                        letterPanel = null;
                    }
                    if (mailMenu != null) {
                        mailMenu = null;
                    }
                    if (upgradeMenu != null) {
                        upgradeMenu = null;
                    }
                    if (guildMenuPanel != null) {
                        guildMenuPanel = null;
                    }
                    if (memberActionMenu != null) {
                        memberActionMenu = null;
                    }

                    // Field images are released before the general resources, in the same order as
                    // reply 64.
                    releaseFieldImages();
                    errorMessage = message;
                    errorPending = true;
                    releaseResources();
                    break;

                case 1:
                    // The name ends at the first comma. Everything after it, commas included,
                    // becomes roleName.
                    String loginMsg = message;
                    int commaIndex = message.indexOf(",");
                    String loginName = loginMsg.substring(0, commaIndex);
                    loginMsg = loginMsg.substring(commaIndex + 1);
                    accountKey = loginName;
                    player.roleName = loginMsg;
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
                    letterCount = parseNumber(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    player.reputation = parseNumber(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    coinBalance = parseNumber(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    dropChance = parseNumber(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    warehouseCount = parseNumber(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    myGuildName = statStr;
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    myGuildTag = statStr;
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    myGuildRank = (byte) parseNumber(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    spouseWarNo = statStr;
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
                    int cityOwnerClass = parseNumber(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    int cityScore = parseNumber(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    String cityMessage = statStr;
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);
                    int cityLevel = parseNumber(statStr);
                    commaIndex = playerStats.indexOf(",");
                    statStr = playerStats.substring(0, commaIndex);
                    playerStats = playerStats.substring(commaIndex + 1);

                    int cityKind = parseNumber(statStr);
                    cityOwnerIds[currentCity] = cityOwnerId;
                    // A class of 0 shows the title alone, and 1..3 append the class name.
                    // classNames has four entries, so any other class value throws.
                    cityOwners[currentCity] = (cityOwnerClass != 0) ? (cityOwnerTitle + " " + classNames[cityOwnerClass]) : cityOwnerTitle;
                    cityScores[currentCity] = cityScore;
                    cityMessages[currentCity] = cityMessage;
                    cityLevels[currentCity] = (short) cityLevel;
                    cellKinds[currentCity] = (byte) cityKind;
                    // Flag 2 marks a city whose owner id equals the player's name, and 1 marks any
                    // other owner, since compareTo returns 0 only on equal strings. accountKey
                    // must already be set by reply 1 or 29, or this line throws.
                    cityFlags[currentCity] = (byte) ((accountKey.compareTo(cityOwnerIds[currentCity]) != 0) ? 1 : 2);
                    gameState = bufferedState;
                    // The yes/no prompt uses yesNo, so selection index 0 means yes and 1
                    // means no.
                    confirmMenu = new ItemGrid("是否进入？", yesNo, 40, 50, 2, 1, 80);
                    confirmMenu.focus();
                    connection = null;
                    break;

                case 3:
                    String baseInfo = message;
                    commaIndex = baseInfo.indexOf(",");
                    String baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    letterCount = parseNumber(baseStr);
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    player.reputation = parseNumber(baseStr);
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    coinBalance = parseNumber(baseStr);
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    dropChance = parseNumber(baseStr);
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    warehouseCount = parseNumber(baseStr);
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    myGuildName = baseStr;
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    myGuildTag = baseStr;
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    myGuildRank = (byte) parseNumber(baseStr);
                    commaIndex = baseInfo.indexOf(",");
                    baseStr = baseInfo.substring(0, commaIndex);
                    baseInfo = baseInfo.substring(commaIndex + 1);
                    spouseWarNo = baseStr;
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
                            int baseOwnerClass = parseNumber(baseToken);
                            commaIndex = baseInfo.indexOf(",");
                            baseToken = baseInfo.substring(0, commaIndex);
                            baseInfo = baseInfo.substring(commaIndex + 1);
                            int baseScore = parseNumber(baseToken);
                            commaIndex = baseInfo.indexOf(",");
                            baseToken = baseInfo.substring(0, commaIndex);
                            baseInfo = baseInfo.substring(commaIndex + 1);
                            String baseMessage = baseToken;
                            commaIndex = baseInfo.indexOf(",");
                            baseToken = baseInfo.substring(0, commaIndex);
                            baseInfo = baseInfo.substring(commaIndex + 1);
                            int baseLevel = parseNumber(baseToken);
                            commaIndex = baseInfo.indexOf(",");
                            baseToken = baseInfo.substring(0, commaIndex);
                            baseInfo = baseInfo.substring(commaIndex + 1);
                            int baseKind = parseNumber(baseToken);
                            cityOwnerIds[baseIndex] = baseOwnerId;
                            cityOwners[baseIndex] = (baseOwnerClass != 0) ? (baseOwnerTitle + " " + classNames[baseOwnerClass]) : baseOwnerTitle;
                            cityScores[baseIndex] = baseScore;
                            cityMessages[baseIndex] = baseMessage;
                            cityLevels[baseIndex] = (short) baseLevel;
                            cellKinds[baseIndex] = (byte) baseKind;
                            cityFlags[baseIndex] = (byte) ((accountKey.compareTo(cityOwnerIds[baseIndex]) != 0) ? 1 : 2);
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
                        cityOwnerIds[currentCity] = accountKey;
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
                            int slotId = parseNumber(src);
                            commaIndex = pawnMsg.indexOf(",");
                            src = pawnMsg.substring(0, commaIndex);
                            pawnMsg = pawnMsg.substring(commaIndex + 1);
                            int itemId = parseNumber(src);
                            commaIndex = pawnMsg.indexOf(",");
                            src = pawnMsg.substring(0, commaIndex);
                            pawnMsg = pawnMsg.substring(commaIndex + 1);
                            int itemLevel = parseNumber(src);
                            commaIndex = pawnMsg.indexOf(",");
                            src = pawnMsg.substring(0, commaIndex);
                            pawnMsg = pawnMsg.substring(commaIndex + 1);
                            int price = parseNumber(src);
                            // Field order is fixed: the first field goes to itemPriceTable, the
                            // second to iconCodes, the third to itemLevelTable, and the fourth to
                            // cardIds. Reply 10 subtracts the cardIds entry from gold.
                            itemPriceTable[idx0] = slotId;
                            iconCodes[idx0] = (short) itemId;
                            itemLevelTable[idx0] = (byte) itemLevel;
                            cardIds[idx0] = price;
                            // A slot whose id is -1 keeps -1 in itemSlotTable. Reply 10 copies
                            // that value into bagItemKinds.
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
                        bagItemIds[freeSlot] = iconCodes[itemMenu.selectedIndex()];
                        bagItemLevels[freeSlot] = itemLevelTable[itemMenu.selectedIndex()];
                        bagItemKinds[freeSlot] = itemSlotTable[itemMenu.selectedIndex()];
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
                        // The selected row of auctionSellMenu is used as the inventory slot index, so
                        // the menu rows must line up one-to-one with inventory slots. This must
                        // run before auctionSellMenu is set to null.
                        bagItemIds[auctionSellMenu.selectedIndex()] = -1;
                        bagItemLevels[auctionSellMenu.selectedIndex()] = 0;
                        bagItemKinds[auctionSellMenu.selectedIndex()] = -1;
                        gameState = bufferedState;
                        sellMenu = null;
                        auctionSellMenu = null;
                        saveGame();
                        gameState = 70;
                    } else {
                        sellMenu = null;
                        auctionSellMenu = null;
                        saveGame();
                        gameState = 70;
                    }
                    break;

                case 12:
                    gameState = bufferedState;
                    // The payload is converted and added to gold as it is. The notice shows the
                    // raw text, not the converted value.
                    gold += parseNumber(message);
                    saveGame();
                    showMessage(new StringBuffer().append("取回").append(message).append("钱").toString(), 2000, false);
                    break;

                case 13:
                    mailIds = new int[16];
                    mailItemIds = new short[16];
                    mailItemLevels = new byte[16];
                    mailAmounts = new int[16];
                    mailFlags = new byte[16];
                    int idx1 = 0;
                    while (idx1 < 16) {
                        mailIds[idx1] = -1;
                        mailItemIds[idx1] = -1;
                        mailItemLevels[idx1] = -1;
                        mailAmounts[idx1] = -1;
                        mailFlags[idx1] = -1;
                        idx1++;
                    }
                    if (message.compareTo("-1") != 0) {
                        String heroMsg = message;
                        idx1 = 0;
                        while (idx1 < 16) {
                            commaIndex = heroMsg.indexOf(",");
                            String src = heroMsg.substring(0, commaIndex);
                            heroMsg = heroMsg.substring(commaIndex + 1);
                            int token = parseNumber(src);
                            commaIndex = heroMsg.indexOf(",");
                            src = heroMsg.substring(0, commaIndex);
                            heroMsg = heroMsg.substring(commaIndex + 1);
                            int tier = parseNumber(src);
                            commaIndex = heroMsg.indexOf(",");
                            src = heroMsg.substring(0, commaIndex);
                            heroMsg = heroMsg.substring(commaIndex + 1);
                            int cost = parseNumber(src);
                            commaIndex = heroMsg.indexOf(",");
                            src = heroMsg.substring(0, commaIndex);
                            heroMsg = heroMsg.substring(commaIndex + 1);
                            int qty = parseNumber(src);
                            commaIndex = heroMsg.indexOf(",");
                            src = heroMsg.substring(0, commaIndex);
                            heroMsg = heroMsg.substring(commaIndex + 1);
                            int lvl = parseNumber(src);
                            // The arrays take the fields in this order: the first goes to mailIds,
                            // the second to mailItemIds, the third to mailItemLevels, the fourth
                            // to mailFlags, and the fifth to mailAmounts. Reply 14 subtracts the
                            // mailAmounts entry from gold.
                            mailIds[idx1] = token;
                            mailItemIds[idx1] = (short) tier;
                            mailItemLevels[idx1] = (byte) cost;
                            mailFlags[idx1] = (byte) qty;
                            mailAmounts[idx1] = lvl;
                            if (heroMsg.length() == 0) {
                                break;
                            }
                            ++idx1;
                        }
                    }
                    gameState = bufferedState;
                    mailMenu = createHeroSprite();
                    mailMenu.focus();
                    gameState = 27;
                    break;

                case 14:
                    if (message.compareTo("1") == 0) {
                        // The same order rule as reply 10: mailMenu is read for the selection
                        // before it is cleared.
                        bagItemIds[freeSlot] = mailItemIds[mailMenu.selectedIndex()];
                        bagItemLevels[freeSlot] = mailItemLevels[mailMenu.selectedIndex()];
                        bagItemKinds[freeSlot] = mailFlags[mailMenu.selectedIndex()];
                        gold -= mailAmounts[mailMenu.selectedIndex()];
                        mailMenu = null;
                        gameState = 70;
                        saveGame();
                    } else {
                        return;
                    }
                    break;

                case 15:
                    gameState = bufferedState;
                    int need = parseNumber(message);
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
                        tradeBagMenu = null;
                        gameState = 70;
                        // tradeSlot is the slot offered in the trade. Only a "1" reply empties
                        // it. Either way the trade menu closes.
                        bagItemIds[tradeSlot] = -1;
                        bagItemLevels[tradeSlot] = 0;
                        bagItemKinds[tradeSlot] = -1;
                        saveGame();
                    } else {
                        buying = false;
                        tradeBagMenu = null;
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
                        int classId = parseNumber(src);
                        commaIndex = rankMsg.indexOf(",");
                        src = rankMsg.substring(0, commaIndex);
                        rankMsg = rankMsg.substring(commaIndex + 1);
                        int value = parseNumber(src);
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
                            rankingPanel = new ItemGrid("全服城主榜", rankList, 20, 10, 7, 1, 150);
                            break;
                        case 1:
                            rankingPanel = new ItemGrid("全服战盟榜", rankList, 20, 10, 7, 1, 150);
                            break;
                        case 2:
                            rankingPanel = new ItemGrid("英雄声望榜", rankList, 20, 10, 7, 1, 150);
                            break;
                        case 3:
                            rankingPanel = new ItemGrid("英雄等级榜", rankList, 20, 10, 7, 1, 150);
                            break;
                        case 4:
                            rankingPanel = new ItemGrid("英雄财富榜", rankList, 20, 10, 7, 1, 150);
                            break;
                        default:
                            return;
                    }

                    rankingPanel.centerVertically();
                    rankingPanel.centerHorizontally();
                    rankingPanel.focus();
                    gameState = 25;
                    break;

                case 19: // 信件列表
                    String mailMsg = message;
                    commaIndex = mailMsg.indexOf(",");
                    String src = mailMsg.substring(0, commaIndex);
                    mailMsg = mailMsg.substring(commaIndex + 1);
                    int mailTotal = parseNumber(src);
                    // A count of 0 shows the no-mail notice, and the list is not read. The arrays
                    // are sized from the count, so a negative count throws and ends in the outer
                    // error path.
                    if (mailTotal != 0) {
                        friendIds = new int[mailTotal];
                        friendStates = new byte[mailTotal];
                        friendNames = new String[mailTotal];
                        int mailRow = 0;
                        while (mailRow < mailTotal) {
                            friendIds[mailRow] = 0;
                            friendStates[mailRow] = 0;
                            friendNames[mailRow] = "";
                            ++mailRow;
                        }
                        // Each mail record is three fields: fight id, sender, type. If the payload
                        // runs out early, the remaining rows keep 0, 0 and "" from the loop above.
                        mailRow = 0;
                        while (mailRow < mailTotal) {
                            commaIndex = mailMsg.indexOf(",");
                            src = mailMsg.substring(0, commaIndex);
                            mailMsg = mailMsg.substring(commaIndex + 1);
                            int fightId = parseNumber(src);
                            commaIndex = mailMsg.indexOf(",");
                            src = mailMsg.substring(0, commaIndex);
                            mailMsg = mailMsg.substring(commaIndex + 1);
                            String senderName = src;
                            commaIndex = mailMsg.indexOf(",");
                            src = mailMsg.substring(0, commaIndex);
                            mailMsg = mailMsg.substring(commaIndex + 1);
                            int mailType = parseNumber(src);
                            friendIds[mailRow] = fightId;
                            friendStates[mailRow] = (byte) mailType;
                            friendNames[mailRow] = senderName;
                            if (mailMsg.length() == 0) {
                                break;
                            }
                            ++mailRow;
                        }
                        // At most 7 rows are shown at once. Shorter lists get exactly as many rows
                        // as there are senders.
                        if (friendNames.length > 7) {
                            friendMenu = new ItemGrid(null, friendNames, 20, 30, 7, 1, 130);
                        } else {
                            friendMenu = new ItemGrid(null, friendNames, 20, 30, friendNames.length, 1, 130);
                        }
                        friendMenu.centerVertically();
                        friendMenu.centerHorizontally();
                        friendMenu.focus();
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
                    letterType = parseNumber(type);
                    letterLines = null;
                    letterLines = wrapText(letterMsg, 120);

                    // Only types 1, 2 and 6 get a yes/no prompt, placed under the text. Example:
                    // three wrapped lines put it at y = 60 + 25 * 3 = 135.
                    if (letterType == 1 || letterType == 2 || letterType == 6) {
                        letterAnswerMenu = new ItemGrid(null, yesNo, 20, 60 + 25 * letterLines.length, yesNo.length, 1, 40);
                        letterAnswerMenu.centerHorizontally();
                        letterAnswerMenu.focus();
                    }
                    noticeIndex = 0;
                    marriageMenuPanel = null;
                    friendMenu = null;
                    gameState = 29;
                    break;

                case 21:
                    marriageMenuPanel = null;
                    friendMenu = null;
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
                        upgradeMenu = null;
                        gameState = 70;
                        // On "1" the slot held in upgradeSlot is emptied. Any other reply only
                        // closes upgradeMenu.
                        bagItemIds[upgradeSlot] = -1;
                        bagItemLevels[upgradeSlot] = 0;
                        bagItemKinds[upgradeSlot] = -1;
                    } else {
                        upgradeMenu = null;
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
                    String taskMsg = message;
                    commaIndex = taskMsg.indexOf(",");
                    String taskToken = taskMsg.substring(0, commaIndex);
                    taskMsg = taskMsg.substring(commaIndex + 1);
                    String taskText = taskToken;
                    commaIndex = taskMsg.indexOf(",");
                    taskToken = taskMsg.substring(0, commaIndex);
                    taskMsg = taskMsg.substring(commaIndex + 1);
                    int taskItemId = parseNumber(taskToken);
                    // The last field has no trailing comma, so the whole remainder is converted.
                    // missionItemId and missionItemCount are kept for reply 27, which removes that many
                    // matching items.
                    int taskItemCount = parseNumber(taskMsg);
                    missionItemId = taskItemId;
                    missionItemCount = taskItemCount;
                    gameState = 70;
                    showMessage(taskText, 4000, false);
                    break;

                case 27:
                    if (message.compareTo("1") == 0) {
                        // removed counts every matching slot, but a slot is cleared only while
                        // removed is still below missionItemCount. Example: missionItemCount 2 with three matching slots
                        // clears the first two and keeps the third.
                        int removed = 0;
                        int slot = 0;
                        while (slot < bagItemIds.length) {
                            if (bagItemIds[slot] == missionItemId) {
                                if (removed < missionItemCount) {
                                    bagItemIds[slot] = -1;
                                    bagItemLevels[slot] = 0;
                                    bagItemKinds[slot] = -1;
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
                        doubleExp = false;
                        gameState = 18;
                        saveGame();
                        reloadAssets();
                    } else {
                        return;
                    }
                    break;

                case 29:
                    // This is a full player snapshot. It holds named fields through spouseWarNo,
                    // then 36 inventory slots of three fields each, then 4 stake slots of three
                    // fields each. Every field, the last one included, must end with a comma.
                    String playerMsg = message;
                    commaIndex = playerMsg.indexOf(",");
                    String key = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    accountKey = key;
                    commaIndex = playerMsg.indexOf(",");
                    String src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.roleName = src4;
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.level = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.exp = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    gold = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    expToNextLevel = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.hp = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.baseMaxHp = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.mp = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.maxMp = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.baseAttack = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.baseDefense = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.speed = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.baseAgility = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.reputation = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.equipHp = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.equipAttack = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.equipDefense = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.equipAgility = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    player.counter = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    // Only the first two city flags come from this reply. The rest keep whatever
                    // earlier replies wrote.
                    cityFlags[0] = (byte) parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    cityFlags[1] = (byte) parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    myGuildName = src4;
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    myGuildTag = src4;
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    myGuildRank = (byte) parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    missionItemCount = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    missionItemId = parseNumber(src4);
                    commaIndex = playerMsg.indexOf(",");
                    src4 = playerMsg.substring(0, commaIndex);
                    playerMsg = playerMsg.substring(commaIndex + 1);
                    spouseWarNo = src4;
                    int slotIdx = 0;
                    // Ids are narrowed to short and counts and levels to byte. Values outside
                    // those ranges wrap around.
                    while (slotIdx < 36) {
                        commaIndex = playerMsg.indexOf(",");
                        src4 = playerMsg.substring(0, commaIndex);
                        playerMsg = playerMsg.substring(commaIndex + 1);
                        bagItemIds[slotIdx] = (short) parseNumber(src4);
                        commaIndex = playerMsg.indexOf(",");
                        src4 = playerMsg.substring(0, commaIndex);
                        playerMsg = playerMsg.substring(commaIndex + 1);
                        bagItemLevels[slotIdx] = (byte) parseNumber(src4);
                        commaIndex = playerMsg.indexOf(",");
                        src4 = playerMsg.substring(0, commaIndex);
                        playerMsg = playerMsg.substring(commaIndex + 1);
                        bagItemKinds[slotIdx] = (byte) parseNumber(src4);
                        ++slotIdx;
                    }
                    slotIdx = 0;
                    while (slotIdx < 4) {
                        commaIndex = playerMsg.indexOf(",");
                        src4 = playerMsg.substring(0, commaIndex);
                        playerMsg = playerMsg.substring(commaIndex + 1);
                        avatarIds[slotIdx] = (short) parseNumber(src4);
                        commaIndex = playerMsg.indexOf(",");
                        src4 = playerMsg.substring(0, commaIndex);
                        playerMsg = playerMsg.substring(commaIndex + 1);
                        bankLevels[slotIdx] = (byte) parseNumber(src4);
                        commaIndex = playerMsg.indexOf(",");
                        src4 = playerMsg.substring(0, commaIndex);
                        playerMsg = playerMsg.substring(commaIndex + 1);
                        bankCounts[slotIdx] = (byte) parseNumber(src4);
                        ++slotIdx;
                    }
                    gameState = 70;
                    break;

                case 30:
                    String createMsg = message;
                    commaIndex = createMsg.indexOf(",");
                    String createToken = createMsg.substring(0, commaIndex);
                    createMsg = createMsg.substring(commaIndex + 1);
                    myGuildName = createToken;
                    // Everything after the first comma becomes the tag, so the tag may itself
                    // contain commas. Role 3 is set locally and is not read from the reply.
                    myGuildTag = createMsg;
                    myGuildRank = 3;
                    gameState = 70;
                    break;

                case 31:
                    String t30 = message;
                    commaIndex = t30.indexOf(",");
                    String src6 = t30.substring(0, commaIndex);
                    t30 = t30.substring(commaIndex + 1);
                    // The count comes first, followed by name/id pairs. The arrays are sized from
                    // the count, so a pair missing its trailing comma throws.
                    int allianceCount = parseNumber(src6);
                    guildLabels = new String[allianceCount];
                    guildIds = new String[allianceCount];
                    int alIdx = 0;
                    while (alIdx < allianceCount) {
                        commaIndex = t30.indexOf(",");
                        src6 = t30.substring(0, commaIndex);
                        t30 = t30.substring(commaIndex + 1);
                        guildLabels[alIdx] = src6;
                        commaIndex = t30.indexOf(",");
                        src6 = t30.substring(0, commaIndex);
                        t30 = t30.substring(commaIndex + 1);
                        guildIds[alIdx] = src6;
                        ++alIdx;
                    }
                    // Shows at most 7 rows, otherwise one row per entry. The same rule applies to
                    // the other list menus below.
                    if (guildLabels.length > 7) {
                        guildListPanel = new ItemGrid("盟列表", guildLabels, 20, 10, 7, 1, 100);
                    } else {
                        guildListPanel = new ItemGrid("盟列表", guildLabels, 20, 10, guildLabels.length, 1, 100);
                    }
                    guildListPanel.centerVertically();
                    guildListPanel.centerHorizontally();
                    guildListPanel.focus();
                    gameState = 32;
                    break;

                case 32:
                    if (message.compareTo("1") == 0) {
                        gameState = 70;
                        // On "1" all alliance fields are cleared to the same empty values a player
                        // without an alliance has.
                        myGuildName = "";
                        myGuildTag = "";
                        myGuildRank = 0;
                    } else {
                        gameState = 70;
                    }
                    break;

                case 33:
                    String infoMsg = message;
                    commaIndex = infoMsg.indexOf(",");
                    String infoToken = infoMsg.substring(0, commaIndex);
                    infoMsg = infoMsg.substring(commaIndex + 1);
                    guildName = infoToken;
                    commaIndex = infoMsg.indexOf(",");
                    infoToken = infoMsg.substring(0, commaIndex);
                    infoMsg = infoMsg.substring(commaIndex + 1);
                    guildMemberCount = infoToken;
                    commaIndex = infoMsg.indexOf(",");
                    infoToken = infoMsg.substring(0, commaIndex);
                    infoMsg = infoMsg.substring(commaIndex + 1);
                    guildLeader = infoToken;
                    commaIndex = infoMsg.indexOf(",");
                    infoToken = infoMsg.substring(0, commaIndex);
                    infoMsg = infoMsg.substring(commaIndex + 1);
                    guildLeaderWarNo = infoToken;
                    // The fifth part is the remainder after four fields and may contain commas. It
                    // is wrapped to a width of 120.
                    guildIntroLines = wrapText(infoMsg, 120);
                    guildRowMenu = null;
                    guildListPanel = null;
                    gameState = 32;
                    guildInfoShown = true;
                    break;

                case 34:
                    // On "1" both alliance menus close and the screen returns to state 70.
                    // Otherwise only the invite menu closes, and the list takes the keys again.
                    if (message.compareTo("1") == 0) {
                        guildRowMenu = null;
                        guildListPanel = null;
                        gameState = 70;
                    } else {
                        guildRowMenu = null;
                        guildListPanel.focus();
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
                    int alCount = parseNumber(memberToken);
                    memberLabels = new String[alCount];
                    memberIds = new String[alCount];
                    int alIdx2 = 0;
                    while (alIdx2 < alCount) {
                        commaIndex = memberMsg.indexOf(",");
                        memberToken = memberMsg.substring(0, commaIndex);
                        memberMsg = memberMsg.substring(commaIndex + 1);
                        String memberName = memberToken;
                        commaIndex = memberMsg.indexOf(",");
                        memberToken = memberMsg.substring(0, commaIndex);
                        memberMsg = memberMsg.substring(commaIndex + 1);
                        int memberClass = parseNumber(memberToken);
                        // Each member record is name, class and one more field. The class indexes
                        // classNames, and the third field is kept in memberIds in the same row.
                        memberLabels[alIdx2] = new StringBuffer().append(memberName).append(" ").append(classNames[memberClass]).toString();
                        commaIndex = memberMsg.indexOf(",");
                        memberToken = memberMsg.substring(0, commaIndex);
                        memberMsg = memberMsg.substring(commaIndex + 1);
                        memberIds[alIdx2] = memberToken;
                        ++alIdx2;
                    }
                    if (memberLabels.length > 7) {
                        guildMenuPanel = new ItemGrid("盟员", memberLabels, 20, 10, 7, 1, 100);
                    } else {
                        guildMenuPanel = new ItemGrid("盟员", memberLabels, 20, 10, memberLabels.length, 1, 100);
                    }
                    guildMenuPanel.centerVertically();
                    guildMenuPanel.centerHorizontally();
                    guildMenuPanel.focus();
                    gameState = 32;
                    break;

                case 37:
                    guildMenuPanel = null;
                    memberActionMenu = null;
                    gameState = 70;
                    break;

                case 38:
                    guildMenuPanel = null;
                    memberActionMenu = null;
                    gameState = 70;
                    break;

                case 39:
                    guildMenuPanel = null;
                    memberActionMenu = null;
                    gameState = 70;
                    break;

                case 40:
                    String donateMsg = message;
                    commaIndex = donateMsg.indexOf(",");
                    String donateToken = donateMsg.substring(0, commaIndex);
                    donateMsg = donateMsg.substring(commaIndex + 1);
                    // Funds come first, then the donor count, then three fields per donor laid out
                    // as in reply 36.
                    guildMoney = parseNumber(donateToken);
                    commaIndex = donateMsg.indexOf(",");
                    donateToken = donateMsg.substring(0, commaIndex);
                    donateMsg = donateMsg.substring(commaIndex + 1);
                    int donorCount = parseNumber(donateToken);

                    memberLabels = new String[donorCount];
                    memberIds = new String[donorCount];
                    int donorIdx = 0;
                    while (donorIdx < donorCount) {
                        commaIndex = donateMsg.indexOf(",");
                        donateToken = donateMsg.substring(0, commaIndex);
                        donateMsg = donateMsg.substring(commaIndex + 1);
                        String donorName = donateToken;
                        commaIndex = donateMsg.indexOf(",");
                        donateToken = donateMsg.substring(0, commaIndex);
                        donateMsg = donateMsg.substring(commaIndex + 1);
                        int donorClass = parseNumber(donateToken);
                        memberLabels[donorIdx] = new StringBuffer().append(donorName).append(" ").append(classNames[donorClass]).toString();
                        commaIndex = donateMsg.indexOf(",");
                        donateToken = donateMsg.substring(0, commaIndex);
                        donateMsg = donateMsg.substring(commaIndex + 1);
                        memberIds[donorIdx] = donateToken;
                        ++donorIdx;
                    }
                    if (memberLabels.length > 7) {
                        guildMenuPanel = new ItemGrid(null, memberLabels, 20, 10, 7, 1, 100);
                    } else {
                        guildMenuPanel = new ItemGrid(null, memberLabels, 20, 10, memberLabels.length, 1, 100);
                    }
                    guildMenuPanel.centerVertically();
                    guildMenuPanel.centerHorizontally();
                    guildMenuPanel.focus();
                    gameState = 32;
                    break;

                case 41:
                    if (message.compareTo("1") == 0) {
                        guildMenuPanel.focus();
                        gameState = 32;
                        // introLength is subtracted only on "1". guildMenuPanel must still be
                        // open, because both branches call focus on it.
                        guildMoney -= introLength;
                    } else {
                        guildMenuPanel.focus();
                        gameState = 32;
                    }
                    break;

                case 42:
                    gameState = 70;
                    break;

                case 43:
                    warehouseIds = new int[16];
                    warehouseIcons = new short[16];
                    warehouseLevels = new byte[16];
                    warehouseCounts = new byte[16];
                    int shopIdx = 0;
                    while (shopIdx < 16) {
                        warehouseIds[shopIdx] = -1;
                        warehouseIcons[shopIdx] = -1;
                        warehouseLevels[shopIdx] = -1;
                        warehouseCounts[shopIdx] = -1;
                        shopIdx++;
                    }
                    if (message.compareTo("-1") != 0) {
                        String shopMsg = message;
                        shopIdx = 0;
                        while (shopIdx < 16) {
                            commaIndex = shopMsg.indexOf(",");
                            String shopToken = shopMsg.substring(0, commaIndex);
                            shopMsg = shopMsg.substring(commaIndex + 1);
                            int itemId = parseNumber(shopToken);
                            commaIndex = shopMsg.indexOf(",");
                            shopToken = shopMsg.substring(0, commaIndex);
                            shopMsg = shopMsg.substring(commaIndex + 1);
                            int itemType = parseNumber(shopToken);
                            commaIndex = shopMsg.indexOf(",");
                            shopToken = shopMsg.substring(0, commaIndex);
                            shopMsg = shopMsg.substring(commaIndex + 1);
                            int level = parseNumber(shopToken);
                            commaIndex = shopMsg.indexOf(",");
                            shopToken = shopMsg.substring(0, commaIndex);
                            shopMsg = shopMsg.substring(commaIndex + 1);
                            int qty = parseNumber(shopToken);
                            commaIndex = shopMsg.indexOf(",");
                            // The fifth field of each record is skipped. It is consumed only to
                            // keep the record boundaries aligned.
                            shopMsg.substring(0, commaIndex);
                            shopMsg = shopMsg.substring(commaIndex + 1);
                            warehouseIds[shopIdx] = itemId;
                            warehouseIcons[shopIdx] = (short) itemType;
                            warehouseLevels[shopIdx] = (byte) level;
                            warehouseCounts[shopIdx] = (byte) qty;
                            if (shopMsg.length() == 0) {
                                break;
                            }
                            shopIdx++;
                        }
                    }
                    gameState = bufferedState;
                    warehouseMenu = createFoeSprite();
                    warehouseMenu.focus();
                    gameState = 32;
                    break;

                case 44:
                    if (message.compareTo("1") == 0) {
                        // On "1" the list stays open. Any other reply drops it and returns to
                        // state 70.
                        warehouseMenu.focus();
                        gameState = 32;
                    } else {
                        warehouseMenu = null;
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
                        while (slotIndex < bagItemIds.length) {
                            // warehouseIndex 1..4 selects item id 201..204. Any other value removes
                            // nothing, even when the reply is "1".
                            if (warehouseIndex == 1) {
                                // Here removedCount increases only when a slot is cleared, so at
                                // most warehouseCount slots are emptied.
                                if (bagItemIds[slotIndex] == 201 && removedCount < warehouseCount) {
                                    bagItemIds[slotIndex] = -1;
                                    bagItemLevels[slotIndex] = 0;
                                    bagItemKinds[slotIndex] = -1;
                                    removedCount++;
                                }
                            } else if (warehouseIndex == 2) {
                                if (bagItemIds[slotIndex] == 202 && removedCount < warehouseCount) {
                                    bagItemIds[slotIndex] = -1;
                                    bagItemLevels[slotIndex] = 0;
                                    bagItemKinds[slotIndex] = -1;
                                    removedCount++;
                                }
                            } else if (warehouseIndex == 3) {
                                if (bagItemIds[slotIndex] == 203 && removedCount < warehouseCount) {
                                    bagItemIds[slotIndex] = -1;
                                    bagItemLevels[slotIndex] = 0;
                                    bagItemKinds[slotIndex] = -1;
                                    removedCount++;
                                }
                            } else if (warehouseIndex == 4) {
                                if (bagItemIds[slotIndex] == 204 && removedCount < warehouseCount) {
                                    bagItemIds[slotIndex] = -1;
                                    bagItemLevels[slotIndex] = 0;
                                    bagItemKinds[slotIndex] = -1;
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
                    letterAnswerMenu = null;
                    letterLines = null;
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
                        // The chat room is created with the player's current name. accountKey
                        // must be set by then.
                        chatRoom = new ChatState(accountKey, 176, 220);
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
                    chatRoom.rank = parseNumber(src8);
                    commaIndex = rosterOnly.indexOf(",");
                    src8 = rosterOnly.substring(0, commaIndex);
                    rosterOnly = rosterOnly.substring(commaIndex + 1);
                    int entryCount = parseNumber(src8);
                    int entryIdx = 0;
                    while (entryIdx < entryCount) {
                        commaIndex = rosterOnly.indexOf(",");
                        src8 = rosterOnly.substring(0, commaIndex);
                        rosterOnly = rosterOnly.substring(commaIndex + 1);
                        int entryType = parseNumber(src8);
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
                    int friendCount = parseNumber(src7);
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
                        enemyClassIds[enemyIndex] = parseNumber(src);
                        commaIndex = enemyMsg.indexOf(",");
                        src = enemyMsg.substring(0, commaIndex);
                        enemyMsg = enemyMsg.substring(commaIndex + 1);
                        enemyLevels[enemyIndex] = parseNumber(src);
                        commaIndex = enemyMsg.indexOf(",");
                        src = enemyMsg.substring(0, commaIndex);
                        enemyMsg = enemyMsg.substring(commaIndex + 1);
                        enemyTitles[enemyIndex] = src;
                        commaIndex = enemyMsg.indexOf(",");
                        src = enemyMsg.substring(0, commaIndex);
                        enemyMsg = enemyMsg.substring(commaIndex + 1);
                        enemyPowers[enemyIndex] = parseNumber(src);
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
                    commandMenu.showBorder = false;
                    commandMenu.reportsEdges = true;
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
                        enemyClassIds[enemyIndex2] = parseNumber(src);
                        commaIndex = enemyMsg2.indexOf(",");
                        src = enemyMsg2.substring(0, commaIndex);
                        enemyMsg2 = enemyMsg2.substring(commaIndex + 1);
                        enemyLevels[enemyIndex2] = parseNumber(src);
                        commaIndex = enemyMsg2.indexOf(",");
                        src = enemyMsg2.substring(0, commaIndex);
                        enemyMsg2 = enemyMsg2.substring(commaIndex + 1);
                        enemyTitles[enemyIndex2] = src;
                        commaIndex = enemyMsg2.indexOf(",");
                        src = enemyMsg2.substring(0, commaIndex);
                        enemyMsg2 = enemyMsg2.substring(commaIndex + 1);
                        enemyPowers[enemyIndex2] = parseNumber(src);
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
                    commandMenu.showBorder = false;
                    commandMenu.reportsEdges = true;
                    gameState = bufferedState;
                    battleFlag = 2;
                    lastSendTime = System.currentTimeMillis();
                    break;
                case 59:
                    String combatMsg = message;
                    commaIndex = combatMsg.indexOf(",");
                    String src9 = combatMsg.substring(0, commaIndex);
                    combatMsg = combatMsg.substring(commaIndex + 1);
                    int combatType = parseNumber(src9);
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
                            int challengerClass = parseNumber(challengeToken);
                            commaIndex = combatMsg.indexOf(",");
                            challengeToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            int challengerLevel = parseNumber(challengeToken);
                            commaIndex = combatMsg.indexOf(",");
                            challengeToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            String challengerName = challengeToken;
                            commaIndex = combatMsg.indexOf(",");
                            challengeToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            int challengeMode = parseNumber(challengeToken);
                            battleFlag = 0;
                            gameState = bufferedState;
                            battleMode = challengeMode;
                            // Mode 2 prompts only when gold is at least 1000, which matches the
                            // 1000 deducted when mode 2 starts in sub-type 4. With less gold, no
                            // prompt is shown.
                            if (challengeMode == 2) {
                                if (gold >= 1000) {
                                    battleMenu = new ItemGrid(new StringBuffer().append("").append(challengerLevel).append("级").append(classNames[challengerClass]).append(challengerName).append("要求以切磋方式对战").toString(), yesNo, 20, 30, 2, 1, 130);
                                    battleMenu.focus();
                                    return;
                                }
                            } else if (challengeMode == 3) {
                                // Mode 3 prompts only when at least one stake slot is occupied.
                                if (avatarIds[0] == -1 && avatarIds[1] == -1 && avatarIds[2] == -1 && avatarIds[3] == -1) {
                                    return;
                                }
                                battleMenu = new ItemGrid(new StringBuffer().append("").append(challengerLevel).append("级").append(classNames[challengerClass]).append(challengerName).append("要求以决斗方式对战").toString(), yesNo, 20, 30, 2, 1, 130);
                                battleMenu.focus();
                                return;
                            } else if (challengeMode == 1) {
                                battleMenu = new ItemGrid(new StringBuffer().append("").append(challengerLevel).append("级").append(classNames[challengerClass]).append(challengerName).append("要求以练习方式对战").toString(), yesNo, 20, 30, 2, 1, 130);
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
                            battleMode = (byte) parseNumber(duelToken);
                            commaIndex = combatMsg.indexOf(",");
                            duelToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            battleDefense = (byte) parseNumber(duelToken);
                            commaIndex = combatMsg.indexOf(",");
                            duelToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            battleEnemyHp = parseNumber(duelToken);
                            enemyHp = battleEnemyHp;
                            commaIndex = combatMsg.indexOf(",");
                            // The fourth field is read and discarded. combatMsg is not advanced
                            // here, and nothing after this reads it.
                            combatMsg.substring(0, commaIndex);
                            combatMsg.substring(commaIndex + 1);

                            // The player's starting hp in this battle is the sum of two
                            // player fields.
                            duelMaxHp = player.baseMaxHp + player.equipHp;
                            duelHp = duelMaxHp;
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
                            // hands over to requestStake.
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
                                    // requestStake runs. The copies in lootType, lootLevel and
                                    // lootCount are the only record of it afterwards.
                                    avatarIds[pickedSlot] = -1;
                                    bankLevels[pickedSlot] = 0;
                                    bankCounts[pickedSlot] = -1;
                                    requestStake();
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
                            enemyAttackResult = parseNumber(resultToken);
                            commaIndex = combatMsg.indexOf(",");
                            resultToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            ownAttackResult = parseNumber(resultToken);
                            commaIndex = combatMsg.indexOf(",");
                            resultToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            int newHp = parseNumber(resultToken);
                            // Each delta is taken before its field is overwritten; swapping these
                            // two lines would always give zero. Example: duelHp 120 and newHp
                            // 95 give damageTaken 25, and duelHp then becomes 95.
                            damageTaken = duelHp - newHp;
                            duelHp = newHp;
                            commaIndex = combatMsg.indexOf(",");
                            resultToken = combatMsg.substring(0, commaIndex);
                            combatMsg = combatMsg.substring(commaIndex + 1);
                            int newEnemyHp = parseNumber(resultToken);
                            // Same order rule for the enemy side. Example: enemyHp 300 and
                            // newEnemyHp 260 give damageDealt 40. enemyHp must already hold the
                            // last known value, which case 4 seeds from battleEnemyHp.
                            damageDealt = enemyHp - newEnemyHp;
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
                        doubleExp = true;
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
            errorPending = true;
            releaseResources();
        }
    }

    /**
     * Holding this object's monitor keeps parsing from overlapping the other synchronized methods
     * of this screen. Null data from the connection does nothing, and exceptions from
     * handleServerMessage reach the caller.
     */
    private synchronized void loadSavedData() throws Exception {
        byte[] data = null;
        if ((data = connection.getData()) != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            handleServerMessage(dis);
            dis.close();
            bais.close();
        }
    }

    // Decodes UTF-8 encoded bytes; the returned string starts after the first character.
    public static String decodeUtf8(byte[] data, int offset, int length) {
        // A null array yields the string "1", so this method never returns null.
        if (data == null)
            return "1";
        // Each pass consumes at least one byte and writes one char, so j never exceeds length, and
        // twice length leaves room.
        char[] chars = new char[length * 2];
        int i = 0, j = 0;
        while (i < length) {
            char c;
            try {
                int b = data[i + offset];
                // b comes from a signed byte and may be negative, but only the masks below are
                // tested, so the sign does not matter. Bit 0x80 marks a multi-byte lead, and bit
                // 0x20 then picks three bytes over two. Example: E4 B8 AD gives (0x4 << 12) +
                // (0x38 << 6) + 0x2D = 0x4E2D.
                if ((b & 0x80) != 0) {
                    if ((b & 0x20) != 0) {
                        c = (char) ((b & 0x0F) << 12);
                        c += (char) ((data[i + 1 + offset] & 0x3F) << 6);
                        c += (char) (data[i + 2 + offset] & 0x3F);
                        i += 3;
                    } else {
                        c = (char) ((b & 0x1F) << 6);
                        c += (char) (data[i + 1 + offset] & 0x3F);
                        i += 2;
                    }
                } else {
                    c = (char) b;
                    i++;
                }
            } catch (Exception e) {
                break;
            }
            chars[j++] = c;
        }
        return j == 0 ? "" : new String(chars, 1, j - 1);
    }

    private void showTextPage(String content) {
        Form form = new Form(menuTitles[1]);
        // Each '|' in the content becomes a line break before wrapping.
        content = content.replace('|', '\n');
        String[] lines = wrapText(content, 999999);
        for (int i = 0; i < lines.length; i++) {
            form.append(lines[i] + '\n');
            if (i % 2 == 1)
                form.append("------------------------\n");
        }
        form.addCommand(forumBackCommand);
        form.addCommand(nextPageCommand);
        form.addCommand(prevPageCommand);
        // This screen receives the back, next and previous commands of the form.
        form.setCommandListener(this);

        AppConfig.display.setCurrent(form);
    }

    private void sendChatMessage(String message) {
        initDialog();
        pendingAction = 2;
        // inputStep 0 selects serverUrl, and any other value selects backupServerUrl.
        // defaultName must be non-null here. Name and message are appended after trimming, as
        // query values.
        dialog.startDownload(((inputStep == 0 ? serverUrl : backupServerUrl)
                  + "c=sendMSG&j=" + 27 + "&uname=" + encodeValue(defaultName.trim()) +
                "&msg=" + encodeValue(message.trim())).trim());
    }

    // Percent-encodes the characters that would end a query value or the request line; the
    // download encodes the others that are not ASCII.
    private static String encodeValue(String value) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c <= ' ' || "%&=+#?".indexOf(c) != -1) {
                buffer.append('%').append(Integer.toHexString(0x100 | c).substring(1));
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    private void showPostForm() {
        Form form = new Form(menuTitles[2]);
        // The text field limits a post to 128 characters. Its label is the second entry of
        // authorLabels.
        postField = new TextField(authorLabels[1], "", 128, TextField.ANY);
        form.append(postField);
        form.addCommand(forumBackCommand);
        form.addCommand(sendCommand);
        form.setCommandListener(this);
        // 切换到发言界面

        AppConfig.display.setCurrent(form);
    }

    private void requestRegister() {
        connectServer();
        // Unlike the other request senders, this one saves the fixed state 70 instead of the current
        // gameState.
        bufferedState = 70;
        gameState = 127;
        busy = true;
        sendRequest(1);
    }

    /**
     * Every request sender runs in this order: connect, save the current state, switch to 127 while the
     * request is pending, mark busy, then send request N. bufferedState must be copied before
     * gameState is overwritten, or the saved state would be 127.
     */
    private void requestCityInfo() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(2);
    }

    private void requestRegionRefresh() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(3);
    }

    private void reportCityWin() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(4);
        System.out.println("4444444444444444");
    }

    private void postCityOwnerMessage() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(5);
    }

    private void reportAllianceWin() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(6);
    }

    private void postLeaderMessage() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(7);
    }

    private void requestLayMine() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(8);
    }

    private void requestAuctionList() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(9);
    }

    private void requestAuctionBuy() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(10);
    }

    private void requestAuctionSell() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(11);
    }

    private void requestWarehouseMoney() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(12);
    }

    private void requestWarehouseItems() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(13);
    }

    private void requestWarehouseTake() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(14);
    }

    private void requestCityEntry() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(15);
    }

    private void requestTrade() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(16);
    }

    private void reportBattleFinished() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(17);
    }

    private void requestRanking() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(18);
    }

    private void requestMailbox() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(19);
    }

    private void requestMailView() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(20);
    }

    private void requestMailDelete() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(21);
    }

    private void requestSendLetter() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(22);
    }

    private void requestItemUpgrade() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(23);
    }

    private void requestMarriage() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(24);
    }

    private void requestDivorce() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(25);
    }

    private void requestForcedDivorce() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(42);
    }

    private void requestAcceptTask() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(26);
    }

    private void requestHandInTask() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(27);
    }

    private void requestUploadSave() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(28);
    }

    private void requestLevelRestore() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(29);
    }

    private void requestCreateAlliance() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(30);
    }

    private void requestAllianceList() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(31);
    }

    private void requestLeaveAlliance() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(32);
    }

    private void requestAllianceView() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(33);
    }

    private void requestAllianceJoin() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(34);
    }

    private void requestAllianceNotice() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(35);
    }

    private void requestMemberList() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(36);
    }

    private void requestExpelMember() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(37);
    }

    private void requestSetViceLeader() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(38);
    }

    private void requestRemoveViceLeader() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(39);
    }

    private void requestMoneyShareList() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(40);
    }

    private void requestShareMoney() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(41);
    }

    private void requestAllianceItems() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(43);
    }

    private void requestGiveAllianceItem() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(44);
    }

    private void requestMailAllMembers() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(45);
    }

    private void requestEditIntro() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(46);
    }

    private void requestEditNotice() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(47);
    }

    private void requestExchangeEquipment() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(48);
    }

    private void requestBookSiege() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(49);
    }

    private void requestAnswerLetter() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(50);
    }

    private void requestAllianceUpgrade() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(51);
    }

    private void requestEnterChat() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(52);
    }

    public final void requestChatSend() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(53);
    }

    public final void requestChatRefresh() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(54);
    }

    private void requestLeaveChat() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(55);
    }

    public final void requestChatRecipients() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(56);
    }

    private void requestEnterArena() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(57);
        // battleFlag is cleared only after the request is sent. The senders of 58, 60 and 61 do the
        // same, and the others leave it unchanged.
        battleFlag = 0;
    }

    private void requestArenaPage() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(58);
        battleFlag = 0;
    }

    private void requestArenaPoll() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(59);
    }

    private void requestDuel() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(60);
        battleFlag = 0;
    }

    private void requestAnswerDuel() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(61);
        battleFlag = 0;
    }

    private void requestStake() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(62);
    }

    private void requestDuelMove() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(63);
    }

    private void requestLeaveArena() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(64);
    }

    private void requestDoubleExp() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(65);
    }

    private void requestExchangeMoney() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(66);
    }

    private void requestExchangeHealPotions() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(67);
    }

    private void requestExchangeEnergyPotions() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(68);
    }

    private void requestExchangeRevivalPills() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(69);
    }

    private void requestExchangeReputation() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(70);
    }

    /**
     * Any failure, including a missing resource, returns null, so callers must check the result.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false when the connection cannot be opened, when a non-I/O throwable is raised, or
     * when closing fails.
     */
    private boolean sendSms(String phone, String text) {
        MessageConnection smsConnection = null;
        boolean success = true;

        try {
            smsConnection = (MessageConnection) Connector.open(
                    "sms://" + phone);
            Message message = smsConnection.newMessage(MessageConnection.
                    TEXT_MESSAGE);
            if (message == null) {
                return sendSms(phone, text);
            }

            // A second message is created for sending. The one above only serves the null test.
            TextMessage textmessage = (TextMessage) smsConnection.newMessage(
                    MessageConnection.TEXT_MESSAGE);
            textmessage.setAddress("sms://" + phone);

            textmessage.setPayloadText("" + text);
            smsConnection.send(textmessage);
        } catch (IOException io) {
            success = true;
        } catch (Throwable t) {
            success = false;
        }

        if (smsConnection != null) {
            try {
                smsConnection.close();
            } catch (Exception ee) {
                return false;
            }
        } else
            success = false;

        return success;

    }

    // Builds the channel id (lastReply) from four version bytes stored in /0.txt.
    private void loadVersionCode() {
        // /0.txt must hold at least seven bytes. Bytes 3 to 6 are each widened to a char on their
        // own, so a byte above 0x7F becomes a char between 0xFF80 and 0xFFFF.
        try {
            pakLoader = new PakArchive("/0.pak", true);

            byte[] n = pakLoader.readBytes("/0.txt");
            char[] n2 = new char[4];

            for (int i = 0; i < 4; i++) {
                n2[i] = (char) (n[i + 3]);
            }

            for (int i = 0; i < 4; i++) {
                lastError += n2[i];
            }

            // The archive reference is dropped once the four bytes are copied.
            pakLoader = null;
            lastReply = "303" + lastError + "121" + "11LT02" + "003";
            System.out.println("" + lastReply);

        } catch (Exception ex) {
            // A missing pak, a short file or any other failure goes to AppConfig.onLoadError and
            // leaves lastReply unchanged.
            AppConfig.onLoadError();
            return;
        }
    }

/*
 * Main game canvas. paint switches on the byte screen id, and several ids share one branch where
 * they share a layout.
 */
    /**
     * Draws the current screen and also advances game state: battle clock, regeneration,
     * end-of-battle timers, duel phases, intro timeline and screen changes all happen here.
     * Anything that changes how often paint runs changes game speed.
     */
    public final void paint(Graphics graphics) {
        System.currentTimeMillis();
        graphics.setFont(MainCanvas.smallFont);
        // Every path through the duel switch below must leave with "break drawing". Case 24 has no
        // break of its own, so a plain break there would fall through into the world-map cases.
        drawing:
        switch (gameState) {
            case 11:
            case 42:
            case 43:
            case 49:
            case 55:
            case 59:
            case 60:
                graphics.setColor(0);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                // Keeps a negative mp from reaching the HUD.
                if (player.mp < 0) {
                    player.mp = 0;
                }
                if (mapCols != 0 && mapRows != 0 && gameState != 13) {
                    drawTiles(graphics);
                    // selection sort of the actors by depth, drawn back to front
                    int size = actorList.size();
                    int[] depths = new int[size];
                    int[] order = new int[size];
                    // depths and order are filled lazily. Entry 0 is read here; the rest are read
                    // during the first pass of the inner loop. The actorList Vector must therefore
                    // hold at least one element whenever the map is drawn.
                    boolean firstPass = true;
                    Sprite first = (Sprite) actorList.elementAt(0);
                    depths[0] = first.worldY + first.hitHeight;
                    order[0] = 0;
                    for (int pos = 0; pos <= size - 1; pos++) {
                        if (pos < size - 1) {
                            int minDepth = depths[pos];
                            int minIndex = order[pos];
                            int minPos = pos;
                            for (int next = pos + 1; next < size; next++) {
                                if (firstPass) {
                                    Sprite actor = (Sprite) actorList.elementAt(next);
                                    depths[next] = actor.worldY + actor.hitHeight;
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
                        Sprite actor = (Sprite) actorList.elementAt(order[pos]);
                        // Sorted actors are skipped when inactive or off screen. render also
                        // runs a sprite's timers, so a held one (hasPosition false) is drawn too.
                        if (actor.isActive && isOnScreen(actor)) {
                            actor.render(graphics, mapOffsetX, mapOffsetY);
                        }
                    }
                }
                // The potion text is not shown on the defeat screen.
                if (messageType == 2 && gameState != 59) {
                    messageTimer--;
                    graphics.setFont(MainCanvas.smallFont);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(messageText, player.centerX - 25, player.centerY - 30, 0);
                    graphics.setFont(MainCanvas.smallFont);
                    if (messageTimer <= 0) {
                        messageType = 0;
                        // The potion kind is taken from the last character of the text: "血" means
                        // kind 0, anything else kind 1.
                        int kind = messageText.endsWith("血") ? 0 : 1;
                        String potionName = kind == 0 ? "个金创药" : "个还神丹";
                        // The remaining count is announced only when one or two are left.
                        if (countItems(kind) == 2 || countItems(kind) == 1) {
                            showMessage("还剩" + countItems(kind) + potionName, 2000, false);
                        }
                    }
                }
                if (explosionActive) {
                    // Effect frames cycle with frameTick. They are released and garbage-collected
                    // when effectTimer runs out.
                    graphics.drawImage(effectFrames[frameTick % effectFrames.length], player.centerX - 15,
                            player.centerY - 10, 0);
                    graphics.setColor(255, 0, 0);
                    graphics.setFont(MainCanvas.smallFont);
                    effectTimer--;
                    if (effectTimer <= 0) {
                        effectFrames = null;
                        System.gc();
                        explosionActive = false;
                    }
                }
                // The clip is reset to the fixed 176 by 220 screen before the weather layers.
                graphics.setClip(0, 0, 176, 220);
                if (weatherOn) {
                    if (dotWeather) {
                        effects.drawSparkles(graphics, 1);
                    }
                    if (imageWeather) {
                        effects.drawSparkles(graphics, 2);
                    }
                    if (weatherMode == 3) {
                        // Fog tiles are 16 px: 11 columns cover 176 px and 19 rows cover 304 px,
                        // more than the 220 px height.
                        for (int column = 0; column < 11; column++) {
                            for (int row = 0; row < 19; row++) {
                                drawImageIfPresent(graphics, fogImage, 0 + column * 16, 0 + row * 16);
                            }
                        }
                    }
                }
                drawHud(graphics);
                // The clock advances at most one second per paint. After a stall of several
                // seconds, lastTickTime jumps to now and only one second is counted.
                if (gameState == 11 && timerRunning) {
                    currentTickTime = System.currentTimeMillis();
                    if (currentTickTime - lastTickTime > 1000L) {
                        lastTickTime = currentTickTime;
                        tickCount++;
                        // Poison takes 1 hp per second and stops taking hp at 0. checkDeath runs
                        // on every tick either way.
                        if (tradePending) {
                            if (player.hp > 0) {
                                player.hp--;
                            }
                            checkDeath();
                        }
                        if (player.state == 0) {
                            // regeneration every other second; a full set of type 7 regenerates faster
                            if (player.hp < player.baseMaxHp + player.equipHp + bonus
                                    && tickCount % 2 == 0) {
                                if (comboHit) {
                                    if (comboType == 7) {
                                        player.hp += 3;
                                    }
                                } else {
                                    player.hp += 1;
                                }
                            }
                            if (player.mp < player.maxMp && tickCount % 2 == 0) {
                                if (comboHit) {
                                    if (comboType == 7) {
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
                if (actorList.size() <= 1) {
                    gameState = 60;
                    timerRunning = false;
                }
                // A finished spell effect is dropped together with its images.
                if (animation != null) {
                    animation.paintFrame(graphics, mapOffsetX, mapOffsetY);
                    if (animation.finished) {
                        animation = null;
                        skillImages = null;
                    }
                }
                if (player.state == 14 && player.skillKind == 0) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 50, 176, 55);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 50, 176, 2);
                    graphics.fillRect(0, 105, 176, 2);
                    int heroX;
                    // The hero slides in from the right at 31 px per frame (frame 5 lands at 21),
                    // then stays at 20. Title, name and mark appear after frames 8, 10 and 14.
                    if (player.stateTimer < 6) {
                        heroX = 176 - 31 * player.stateTimer;
                    } else {
                        heroX = 20;
                    }
                    drawImageIfPresent(graphics, t0Image, heroX, 65);
                    if (player.stateTimer > 8) {
                        drawImageIfPresent(graphics, wuImage, 73, 34);
                    }
                    if (player.stateTimer > 10) {
                        drawImageIfPresent(graphics, shuangImage, 64, 78);
                    }
                    if (player.stateTimer > 14) {
                        drawImageIfPresent(graphics, zhanImage, 106, 60);
                    }
                }
                if (player.state == 14 && player.skillKind == 1) {
                    if (player.stateTimer <= 25) {
                        // Clip height is (stateTimer - 20) * 25. It is zero or negative up to
                        // frame 20, so nothing shows. It is 25 px at frame 21 and 125 px at frame
                        // 25, growing each bolt downward.
                        graphics.setClip(10, -20, 31, (player.stateTimer - 20) * 25);
                        drawImageIfPresent(graphics, flashImages[player.stateTimer % 2], 10, -20);
                        graphics.setClip(100, 10, 31, (player.stateTimer - 20) * 25);
                        drawImageIfPresent(graphics, flashImages[player.stateTimer % 2], 100, 10);
                        graphics.setClip(60, 20, 31, (player.stateTimer - 20) * 25);
                        drawImageIfPresent(graphics, flashImages[player.stateTimer % 2], 60, 20);
                        graphics.setClip(80, 40, 31, (player.stateTimer - 20) * 25);
                        drawImageIfPresent(graphics, flashImages[player.stateTimer % 2], 80, 40);
                        graphics.setClip(20, 60, 31, (player.stateTimer - 20) * 25);
                    } else {
                        drawImageIfPresent(graphics, flashImages[player.stateTimer % 2], 10, -20);
                        drawImageIfPresent(graphics, flashImages[player.stateTimer % 2], 100, 10);
                        drawImageIfPresent(graphics, flashImages[player.stateTimer % 2], 60, 20);
                        drawImageIfPresent(graphics, flashImages[player.stateTimer % 2], 80, 40);
                    }
                    // The fifth bolt is drawn after the if/else. While the bolts grow it uses the
                    // clip set just above; afterwards it uses whatever clip is current.
                    drawImageIfPresent(graphics, flashImages[player.stateTimer % 2], 20, 60);
                }
                if (marqueeLines != null) {
                    // Tips rotate every 31 frames: 30 countdown frames plus the reload frame. The
                    // index wraps to 0 after the last tip.
                    if (marqueeDelay <= 0) {
                        marqueeDelay = 30;
                        if (marqueeIndex >= marqueeLines.length - 1) {
                            marqueeIndex = 0;
                        } else {
                            marqueeIndex++;
                        }
                    } else {
                        marqueeDelay--;
                    }
                    drawOutlinedString(graphics, marqueeLines[marqueeIndex], 0, 184, 0, 16777215);
                }
                // iconImage being null marks the first frame of this screen. That frame frees
                // the battle images and loads the defeat art once.
                if (gameState == 59) {
                    if (iconImage == null) {
                        popupImage = null;
                        dImages = null;
                        qImages = null;
                        gImages = null;
                        bImages = null;
                        iconImage = imageLoader.getImage("/lose.png");
                        logoImage = imageLoader.getImage("/lose1.png");
                        fadeTimer = 0;
                        dropY = -28;
                    }
                    // On the defeat screen the timer is incremented before drawing, so the first
                    // frame already shows fadeTimer 1. On the victory screen the increment comes
                    // after drawing.
                    fadeTimer++;
                    // Borders close in over 10 frames. At fadeTimer 10 each side covers 90 px of
                    // the 176 width and 110 px of the 220 height, so the screen is fully black.
                    if (fadeTimer <= 10) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, fadeTimer * 9, 220);
                        graphics.fillRect(176 - fadeTimer * 9, 0, fadeTimer * 9, 220);
                        graphics.fillRect(0, 0, 176, fadeTimer * 11);
                        graphics.fillRect(0, 220 - fadeTimer * 11, 176, fadeTimer * 11);
                    }
                    if (fadeTimer > 10 && fadeTimer < 30) {
                        // The banner moves down 7 px per frame for fadeTimer 11 to 29. Starting
                        // from -28, it settles at -28 + 19 * 7 = 105.
                        dropY += 7;
                    }
                    if (fadeTimer > 10) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        drawRotatedImage(graphics, logoImage,
                                (MainCanvas.screenWidth - logoImage.getWidth()) / 2, dropY - 32 - 15, 0);
                        drawRotatedImage(graphics, iconImage,
                                (MainCanvas.screenWidth - iconImage.getWidth()) / 2, dropY, 0);
                    }
                    // After 50 frames the defeat art is dropped, the save flag is set, the game is
                    // saved and the map returns.
                    if (fadeTimer > 50) {
                        iconImage = null;
                        logoImage = null;
                        saveData[3] = 1;
                        saveGame();
                        releaseResources();
                    }
                }
                if (gameState == 60) {
                    if (titleImage == null) {
                        popupImage = null;
                        dImages = null;
                        qImages = null;
                        gImages = null;
                        bImages = null;
                        titleImage = imageLoader.getImage("/vic1.png");
                        fadeTimer = 0;
                        dropY = -28;
                        int comboBonus;
                        // No combo scores a flat 70, which is more than a combo count of 4 earns
                        // (60). From 5 combos upward the combo bonus is higher.
                        if (minesStepped != 0) {
                            comboBonus = minesStepped * 15;
                        } else {
                            comboBonus = 70;
                        }
                        // Score multiplies before dividing so the hp ratio keeps its precision.
                        // With 10 kills, 100 seconds, no combo (bonus 70), hp 50 of 100: (200 +
                        // 300 + 70) * 50 / 100 = 285. After 400 seconds the time term turns
                        // negative, which the clamp below catches.
                        pendingPrice = (battleTimeBase * 20 + (400 - tickCount) + comboBonus) * player.hp
                                / (player.baseMaxHp + player.equipHp + bonus);
                        if (pendingPrice < 0) {
                            pendingPrice = 0;
                        }
                        // A score below target shows the remaining gap on the banner.
                        if (pendingPrice < cityScores[currentCity]) {
                            loggedIn = true;
                        }
                    }
                    if (fadeTimer <= 10) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, fadeTimer * 9, 220);
                        graphics.fillRect(176 - fadeTimer * 9, 0, fadeTimer * 9, 220);
                        graphics.fillRect(0, 0, 176, fadeTimer * 11);
                        graphics.fillRect(0, 220 - fadeTimer * 11, 176, fadeTimer * 11);
                    }
                    if (fadeTimer > 10 && fadeTimer < 30) {
                        dropY += 7;
                    }
                    // The victory banner is drawn for fadeTimer 11 through 40.
                    if (fadeTimer > 10 && fadeTimer <= 40) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        drawRotatedImage(graphics, titleImage,
                                (MainCanvas.screenWidth - titleImage.getWidth()) / 2, dropY - 75, 0);
                        if (loggedIn) {
                            drawOutlinedString(graphics,
                                    "距城主还有" + (cityScores[currentCity] - pendingPrice) + "分", 30,
                                    dropY + titleImage.getHeight() - 5, 16777215, 0);
                        }
                    }
                    fadeTimer++;
                    if (captureFlag) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        drawRotatedImage(graphics, titleImage,
                                (MainCanvas.screenWidth - titleImage.getWidth()) / 2, dropY - 75, 0);
                        graphics.setFont(MainCanvas.smallFont);
                        drawOutlinedString(graphics, "本城已攻下",
                                (MainCanvas.screenWidth - titleImage.getWidth()) / 2 + 5,
                                dropY + titleImage.getHeight() + 2, 16777215, 0);
                        if (captureTimer > 0) {
                            captureTimer--;
                        }
                    }
                    // Runs once per victory because fadeTimer keeps rising past 40. Cities 0 and 1
                    // are marked taken whatever the score. Other cities need accountKey to differ
                    // from "0".
                    if (fadeTimer == 40) {
                        if (currentCity <= 1) {
                            cityFlags[currentCity] = 2;
                            saveData[3] = 1;
                            saveGame();
                            releaseResources();
                        } else if (accountKey.compareTo("0") != 0) {
                            // The city is taken only when the score is strictly above the target.
                            // A score equal to the target falls into the else branch and leaves
                            // the city at state 1.
                            if (pendingPrice > cityScores[currentCity]) {
                                cityFlags[currentCity] = 2;
                                saveGame();
                                // In selectedServer 4 a won city opens the alliance stage instead of the
                                // next stage.
                                if (selectedServer != 4) {
                                    reportCityWin();
                                } else {
                                    reportAllianceWin();
                                }
                            } else {
                                cityFlags[currentCity] = 1;
                                saveGame();
                                releaseResources();
                            }
                        } else {
                            cityFlags[currentCity] = 1;
                            releaseResources();
                        }
                    }
                }
                if (gameState == 55) {
                    drawPanel(graphics, 2, 144, 172, 55, false);
                    // Speaker side 0 puts the portrait left and text at x 50, other sides mirror
                    // it. Both show at most lineCount lines, 14 px apart, starting at
                    // dialogOffset.
                    if (dialogX == 0) {
                        drawOutlinedString(graphics, dialogTitle, 50, 150, 16777215, 0);
                        int portraitY = 204 - dialogIcon.getHeight() - 15;
                        graphics.drawImage(dialogIcon, 7, portraitY, 0);
                        int shown = 0;
                        for (int line = dialogOffset; line < dialogLines.length; line++) {
                            drawOutlinedString(graphics, dialogLines[line], 50, 170 + (line - dialogOffset) * 14, 0,
                                    16777215);
                            shown++;
                            if (shown >= lineCount) {
                                break;
                            }
                        }
                    } else {
                        drawOutlinedString(graphics, dialogTitle, 12, 150, 16777215, 0);
                        int portraitX = 169 - dialogIcon.getWidth();
                        int portraitY = 204 - dialogIcon.getHeight() - 15;
                        graphics.drawImage(dialogIcon, portraitX, portraitY, 0);
                        int shown = 0;
                        for (int line = dialogOffset; line < dialogLines.length; line++) {
                            drawOutlinedString(graphics, dialogLines[line], 12, 170 + (line - dialogOffset) * 14, 0,
                                    16777215);
                            shown++;
                            if (shown >= lineCount) {
                                break;
                            }
                        }
                    }
                }
                break;
            case 13: {
                if (load1Image == null) {
                    load1Image = loadImage("/load1.png");
                    load2Image = loadImage("/load2.png");
                }
                // Guards the percent division against a zero total. The early return also skips
                // the repaint() at the end of this case, so the bar stops refreshing until
                // something else repaints.
                if (labelIndex <= 0) {
                    return;
                }
                // Integer progress, capped at 100. With 3 of 8 loaded: 300 / 8 = 37.
                int percent = 100 * pendingLoads / labelIndex;
                if (percent >= 100) {
                    percent = 100;
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(7296315);
                if (load1Image != null) {
                    graphics.fillRect((MainCanvas.screenWidth - load1Image.getWidth()) / 2,
                            (MainCanvas.screenHeight - load1Image.getHeight()) / 2, load1Image.getWidth(),
                            load1Image.getHeight());
                }
                graphics.setColor(13369344);
                if (load1Image != null) {
                    // The red fill grows upward from the bottom of the bar. For a bar 80 px tall
                    // at 25 percent, the fill starts 60 px down and is 20 px high.
                    graphics.fillRect((MainCanvas.screenWidth - load1Image.getWidth()) / 2,
                            (MainCanvas.screenHeight - load1Image.getHeight()) / 2
                                    + (100 - percent) * load1Image.getHeight() / 100,
                            load1Image.getWidth(), percent * load1Image.getHeight() / 100);
                }
                if (load1Image != null) {
                    drawImageIfPresent(graphics, load1Image, (MainCanvas.screenWidth - load1Image.getWidth()) / 2,
                            (MainCanvas.screenHeight - load1Image.getHeight()) / 2);
                }
                if (load2Image != null) {
                    drawImageIfPresent(graphics, load2Image, (MainCanvas.screenWidth - load2Image.getWidth()) / 2,
                            (MainCanvas.screenHeight - load1Image.getHeight()) / 2 + load1Image.getHeight() + 2);
                }
                // Requests the next frame, so the bar keeps animating while this screen is
                // showing.
                repaint();
                break;
            }
            case 14:
                if (messageBox != null) {
                    messageBox.paint(graphics);
                }
                break;
            case 18:
            case 19:
            case 48:
                if (bottomMenu != null) {
                    bottomMenu.paint(graphics);
                }
                if (cityMenu != null) {
                    cityMenu.paint(graphics);
                }
                if (optionMenu != null) {
                    optionMenu.paint(graphics);
                }
                if (listMenu != null) {
                    listMenu.paint(graphics);
                }
                break;
            case 20:
                if (chatRoomMenu != null) {
                    chatRoomMenu.paint(graphics);
                    int length = chatWarnings.length;
                    // The panel grows 30 px per announcement line.
                    drawPanel(graphics, 10, 110, 160, length * 30, false);
                    for (int line = 0; line < length; line++) {
                        drawOutlinedString(graphics, chatWarnings[line], 25, 115 + line * 30, -1, 0);
                    }
                }
                break;
            case 21:
                chatRoom.paint(graphics);
                break;
            case 22:
                if (arenaEntryMenu != null) {
                    arenaEntryMenu.paint(graphics);
                    int length = menuLinesAlt.length;
                    drawPanel(graphics, 10, 110, 160, length * 30, false);
                    for (int line = 0; line < length; line++) {
                        drawOutlinedString(graphics, menuLinesAlt[line], 25, 115 + line * 30, -1, 0);
                    }
                }
                break;
            case 23:
                graphics.setFont(MainCanvas.smallFont);
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                drawBorder(graphics);
                drawOutlinedString(graphics, "刷新", 15, 184, -1, 0);
                drawOutlinedString(graphics, "退出", 136, 184, -1, 0);
                if (commandMenu != null) {
                    commandMenu.paint(graphics);
                }
                if (commandPrompt != null) {
                    commandPrompt.paint(graphics);
                }
                if (battleMenu != null) {
                    battleMenu.paint(graphics);
                }
                drawOutlinedString(graphics, "第" + battleRound + "页", 76, 10, -1, 0);
                break;
            case 24: {
                graphics.setFont(MainCanvas.smallFont);
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                drawBorder(graphics);
                graphics.setColor(255, 0, 0);
                // Bars are 56 px wide at full hp, with integer scaling: 30 of 120 hp gives 14 px.
                // The enemy bar is right-aligned by shifting its x by the missing width.
                graphics.fillRect(13, 18, 56 * duelHp / duelMaxHp, 7);
                graphics.fillRect(107 + (56 - 56 * enemyHp / battleEnemyHp), 18, 56 * enemyHp / battleEnemyHp, 7);
                graphics.drawImage(xueImage, 8, 14, 0);
                graphics.drawImage(beijinglImage, 8, 39, 0);
                graphics.drawImage(beijingrImage, 93, 39, 0);
                graphics.drawImage(centerImage, 63, 55, 0);
                graphics.drawImage(borderFrames[0], 25, 121, 0);
                graphics.drawImage(borderFrames[0], 130, 121, 0);
                // Three middle slot frames at x 47, 73, 99. Five move icons at 26 px steps from x
                // 31.
                for (int slot = 0; slot < 3; slot++) {
                    graphics.drawImage(borderFrames[1], 47 + slot * 26, 121, 0);
                }
                for (int move = 0; move < 5; move++) {
                    graphics.drawImage(anim1Frames[move], 31 + move * 26, 127, 0);
                }
                graphics.drawImage(downImage, 13, 150, 0);
                graphics.drawImage(downImage, 13, 171, 0);
                switch (battlePhase) {
                    case 0:
                        drawRotatedImage(graphics, classImages[0], 15, 60, 0);
                        drawRotatedImage(graphics, heroClassFrames[0], 115, 60, 8192);
                        attackStyle = 0;
                        // Each 10-count window of combatFrames shows one image: 40..31, 30..21,
                        // 20..11, then the fight image for 10..1. Any other value starts move
                        // selection.
                        if (combatFrames <= 40 && combatFrames > 30) {
                            graphics.drawImage(countdownImages[0], 75, 110, 0);
                            break drawing;
                        }
                        if (combatFrames <= 30 && combatFrames > 20) {
                            graphics.drawImage(countdownImages[1], 75, 110, 0);
                            break drawing;
                        }
                        if (combatFrames <= 20 && combatFrames > 10) {
                            graphics.drawImage(countdownImages[2], 75, 110, 0);
                            break drawing;
                        }
                        if (combatFrames <= 10 && combatFrames > 0) {
                            graphics.drawImage(kaishiImage, 60, 110, 0);
                            break drawing;
                        }
                        // countdown over: the player picks a move
                        comboCount = 30;
                        boxType = 1;
                        animStart = System.currentTimeMillis();
                        battlePhase = 1;
                        break drawing;
                    case 1:
                        drawRotatedImage(graphics, classImages[0], 15, 60, 0);
                        drawRotatedImage(graphics, heroClassFrames[0], 115, 60, 8192);
                        if (frameTick % 6 < 3) {
                            // boxType is 1-based, so both the highlight image and its x
                            // position use boxType - 1. The highlight blinks on 3 of every 6
                            // frames.
                            graphics.drawImage(anim2Frames[boxType - 1], 27 + (boxType - 1) * 26, 123, 0);
                        }
                        drawOutlinedString(graphics, "第" + boxType + "招", 27 + (boxType - 1) * 26, 103, 0,
                                -1);
                        // Two-digit times start at x 79 and single digits at 89, so a one-digit
                        // time sits one 10 px digit further right.
                        if (comboCount > 9) {
                            drawNumber(graphics, damageFont, "" + comboCount, 79, 9, 10, 1);
                            break drawing;
                        }
                        drawNumber(graphics, damageFont, "" + comboCount, 89, 9, 10, 1);
                        break drawing;
                    case 2:
                        drawRotatedImage(graphics, classImages[0], 15, 60, 0);
                        drawRotatedImage(graphics, heroClassFrames[0], 115, 60, 8192);
                        graphics.setColor(255, 255, 255);
                        drawOutlinedString(graphics, "等待结果", 60, 105, 0, -1);
                        break drawing;
                    case 3:
                        drawRotatedImage(graphics, classImages[dialogFrame], 15, 60, 0);
                        drawRotatedImage(graphics, heroClassFrames[dialogFrame], 115, 60, 8192);
                        graphics.setColor(255, 255, 255);
                        // Hit results: 0 no effect, 1 normal hit, 2 doubled hit, each shown with
                        // its damage. Other values print nothing.
                        if (ownAttackResult == 0) {
                            drawOutlinedString(graphics, "我方攻击无效", 15, 153, 0, -1);
                        } else if (ownAttackResult == 1) {
                            drawOutlinedString(graphics, "我方攻击有效减血" + damageDealt, 15, 153, 0, -1);
                        } else if (ownAttackResult == 2) {
                            drawOutlinedString(graphics, "我方攻击翻倍减血" + damageDealt, 15, 153, 0, -1);
                        }
                        if (enemyAttackResult == 0) {
                            drawOutlinedString(graphics, "敌方攻击无效", 15, 173, 0, -1);
                        } else if (enemyAttackResult == 1) {
                            drawOutlinedString(graphics, "敌方攻击有效减血" + damageTaken, 15, 173, 0, -1);
                        } else if (enemyAttackResult == 2) {
                            drawOutlinedString(graphics, "敌方攻击翻倍减血" + damageTaken, 15, 173, 0, -1);
                        }
                        if (attackStyle == 1) {
                            graphics.drawImage(buttonImages2[0], 63, 55, 0);
                        } else if (attackStyle == 2) {
                            graphics.drawImage(buttonImages2[1], 63, 55, 0);
                        }
                        // animCounter is decremented before the checks. Pose 1 shows while the new
                        // value is 31..40 and pose 0 otherwise.
                        if (animCounter > 0) {
                            animCounter--;
                            if (animCounter > 40) {
                                dialogFrame = 0;
                                break drawing;
                            }
                            if (animCounter <= 40 && animCounter > 30) {
                                dialogFrame = 1;
                                break drawing;
                            }
                            dialogFrame = 0;
                            break drawing;
                        }
                        // When the timer runs out, a decided duel (outcome 1 or 2) returns to the
                        // arena list on screen 23 with the page refreshed. Outcome 0 starts
                        // another 30-count move round.
                        if (attackStyle == 1) {
                            battleFlag = 0;
                            gameState = 23;
                            releaseStartImages();
                            requestArenaPage();
                            break drawing;
                        }
                        if (attackStyle == 2) {
                            battleFlag = 0;
                            gameState = 23;
                            releaseStartImages();
                            requestArenaPage();
                            break drawing;
                        }
                        if (attackStyle == 0) {
                            comboCount = 30;
                            boxType = 1;
                            animStart = System.currentTimeMillis();
                            battlePhase = 1;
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
                if (actionType == 0 || actionType == 1) {}
                graphics.drawImage(boardImage, scrollX, scrollY, 0);
                // Region 0 draws cities 0..28, region 1 draws 29..45, and any other region draws
                // 46..59. The city arrays need at least 60 entries.
                if (actionType == 0) {
                    for (int city = 0; city < 29; city++) {
                        int x = scrollX + cityXs[city];
                        int y = scrollY + cityYs[city];
                        byte state = cityFlags[city];
                        if (state == 2) {
                            drawRotatedImage(graphics, chengImages[2], x, y, 0);
                            drawRotatedImage(graphics, crestImage, x + 5, y - 13, 0);
                        } else if (state == 0 || state == 1 || state == 3 || state == 4 || state == 5) {
                            drawRotatedImage(graphics, chengImages[state], x, y, 0);
                        }
                        // A mark of 1 uses the first mark icon and any larger mark the second.
                        // Zero or negative draws none.
                        if (cellKinds[city] == 1) {
                            drawRotatedImage(graphics, dileiImages[0], x + 3, y + 14, 0);
                        } else if (cellKinds[city] > 1) {
                            drawRotatedImage(graphics, dileiImages[1], x + 3, y + 14, 0);
                        }
                    }
                } else if (actionType == 1) {
                    for (int city = 29; city < 46; city++) {
                        int x = scrollX + cityXs[city];
                        int y = scrollY + cityYs[city];
                        if (cityFlags[city] == 0) {
                            drawRotatedImage(graphics, chengImages[0], x, y, 0);
                        } else if (cityFlags[city] == 1) {
                            drawRotatedImage(graphics, chengImages[1], x, y, 0);
                        } else if (cityFlags[city] == 2) {
                            drawRotatedImage(graphics, chengImages[2], x, y, 0);
                            drawRotatedImage(graphics, crestImage, x + 5, y - 13, 0);
                        }
                        if (cellKinds[city] == 1) {
                            drawRotatedImage(graphics, dileiImages[0], x + 3, y + 14, 0);
                        } else if (cellKinds[city] > 1) {
                            drawRotatedImage(graphics, dileiImages[1], x + 3, y + 14, 0);
                        }
                    }
                } else {
                    for (int city = 46; city < 60; city++) {
                        int x = scrollX + cityXs[city];
                        int y = scrollY + cityYs[city];
                        if (cityFlags[city] == 0) {
                            drawRotatedImage(graphics, chengImages[0], x, y, 0);
                        } else if (cityFlags[city] == 1) {
                            drawRotatedImage(graphics, chengImages[1], x, y, 0);
                        } else if (cityFlags[city] == 2) {
                            drawRotatedImage(graphics, chengImages[2], x, y, 0);
                            drawRotatedImage(graphics, crestImage, x + 5, y - 13, 0);
                        }
                        if (cellKinds[city] == 1) {
                            drawRotatedImage(graphics, dileiImages[0], x + 3, y + 14, 0);
                        } else if (cellKinds[city] > 1) {
                            drawRotatedImage(graphics, dileiImages[1], x + 3, y + 14, 0);
                        }
                    }
                }
                if (letterCount > 0) {
                    if (frameTick % 6 < 3) {
                        drawOutlinedString(graphics, "有" + letterCount + "封信", MainCanvas.screenWidth - 50,
                                MainCanvas.screenHeight - 38, 0, 16777215);
                        drawRotatedImage(graphics, envelopeImages[0], MainCanvas.screenWidth - 35,
                                MainCanvas.screenHeight - 20, 0);
                    } else {
                        drawRotatedImage(graphics, envelopeImages[1], MainCanvas.screenWidth - 35,
                                MainCanvas.screenHeight - 20, 0);
                    }
                }
                // The cursor alternates its two frames every 2 frames. A selected city instead
                // gets a marker placed so its bottom edge sits on the city position.
                if (!cursorOnWall) {
                    if (frameTick % 4 < 2) {
                        drawRotatedImage(graphics, cursor1Images[0], connState, cursorMax, 0);
                    } else {
                        drawRotatedImage(graphics, cursor1Images[1], connState, cursorMax, 0);
                    }
                } else {
                    int markerFrame = frameTick % 6 < 3 ? 0 : 1;
                    drawRotatedImage(graphics, cursor2Images[markerFrame], scrollX + cityXs[cursorIndex],
                            scrollY + cityYs[cursorIndex] - cursor2Images[markerFrame].getHeight(), 0);
                    drawOutlinedString(graphics, cityNames[cursorIndex], 5, 8, 0, 16777215);
                    // Lord, fee and message are hidden for cities 0, 1, 26, 27 and 28, and for any
                    // city with no message.
                    if (cursorIndex > 1 && cursorIndex != 26 && cursorIndex != 27 && cursorIndex != 28
                            && cityMessages[cursorIndex] != null) {
                        drawOutlinedString(graphics, "城主：" + cityOwners[cursorIndex], 5, 25, 0, 16777215);
                        // These four cities show a fixed fee text instead of cityLevels.
                        if (cursorIndex != 25 && cursorIndex != 38 && cursorIndex != 55 && cursorIndex != 53) {
                            drawOutlinedString(graphics, "攻城费：" + cityLevels[cursorIndex], 5, 43, 0, 16777215);
                        } else {
                            drawOutlinedString(graphics, "攻城费：2个元宝", 5, 43, 0, 16777215);
                        }
                        String lordMessage = "城主留言:" + cityMessages[cursorIndex];
                        drawOutlinedString(graphics, lordMessage, lordMessageX, 184, 0, 16777215);
                        // scroll the message leftwards, restarting at the right edge
                        if (lordMessageX < -stringWidth(lordMessage, MainCanvas.smallFont)) {
                            lordMessageX = 176;
                        } else {
                            lordMessageX = lordMessageX - 2;
                        }
                    }
                }
                if (characterMenu != null) {
                    characterMenu.paint(graphics);
                    if (characterMenu.selectedIndex() == 0) {
                        drawOutlinedString(graphics, "属性", 45, 82, 0, -1);
                    } else if (characterMenu.selectedIndex() == 1) {
                        drawOutlinedString(graphics, "物品", 63, 82, 0, -1);
                    } else if (characterMenu.selectedIndex() == 2) {
                        drawOutlinedString(graphics, "技能", 88, 82, 0, -1);
                    } else if (characterMenu.selectedIndex() == 3) {
                        drawOutlinedString(graphics, "充值", 105, 82, 0, -1);
                    }
                }
                if (gameState == 54) {
                    if (chatInput != null) {
                        chatInput.paint(graphics);
                    }
                    if (overlayMenu != null) {
                        overlayMenu.paint(graphics);
                    }
                }
                if (panelGA != null) {
                    panelGA.paint(graphics);
                }
                if (allianceMenu != null) {
                    allianceMenu.paint(graphics);
                    if (allianceMenu.selectedIndex() == 1) {
                        drawPanel(graphics, 10, MainCanvas.screenHeight - 40, 165, 40, false);
                        drawOutlinedString(graphics, "创建战盟需2个元宝", 20, MainCanvas.screenHeight - 40 + 7, 0,
                                16777215);
                    }
                }
                // Only menu positions 3 to 8 show a price panel.
                if (confirmDialog != null) {
                    confirmDialog.paint(graphics);
                    String offer = null;
                    if (confirmDialog.selectedIndex() == 3) {
                        drawPanel(graphics, 10, MainCanvas.screenHeight - 40, 165, 40, false);
                        offer = "1个元宝换5个金创药";
                    } else if (confirmDialog.selectedIndex() == 4) {
                        drawPanel(graphics, 10, MainCanvas.screenHeight - 40, 165, 40, false);
                        offer = "1个元宝换5个暴怒丹";
                    } else if (confirmDialog.selectedIndex() == 5) {
                        drawPanel(graphics, 10, MainCanvas.screenHeight - 40, 165, 40, false);
                        offer = "1个元宝换1个回生丹";
                    } else if (confirmDialog.selectedIndex() == 6) {
                        drawPanel(graphics, 10, MainCanvas.screenHeight - 40, 165, 40, false);
                        offer = "1个元宝换3000元钱";
                    } else if (confirmDialog.selectedIndex() == 7) {
                        drawPanel(graphics, 10, MainCanvas.screenHeight - 40, 165, 40, false);
                        offer = "1个元宝换10点声望";
                    } else if (confirmDialog.selectedIndex() == 8) {
                        drawPanel(graphics, 10, MainCanvas.screenHeight - 40, 165, 40, false);
                        offer = "1个元宝打开双倍经验";
                    }
                    if (offer != null) {
                        drawOutlinedString(graphics, offer, 20, MainCanvas.screenHeight - 40 + 7, 0, 16777215);
                    }
                }
                if (chatMenu != null) {
                    chatMenu.paint(graphics);
                    if (chatMenu.selectedIndex() == 0) {
                        drawPanel(graphics, 10, MainCanvas.screenHeight - 60, 165, 60, false);
                        drawOutlinedString(graphics, "结婚需要3个元宝", 20, MainCanvas.screenHeight - 60 + 7, 0,
                                16777215);
                        drawOutlinedString(graphics, "对方同意后扣除", 20, MainCanvas.screenHeight - 60 + 25, 0,
                                16777215);
                    } else if (chatMenu.selectedIndex() == 1) {
                        drawPanel(graphics, 10, MainCanvas.screenHeight - 60, 165, 60, false);
                        drawOutlinedString(graphics, "离婚需要1个元宝", 20, MainCanvas.screenHeight - 60 + 7, 0,
                                16777215);
                        drawOutlinedString(graphics, "对方同意后扣除", 20, MainCanvas.screenHeight - 60 + 25, 0,
                                16777215);
                    } else if (chatMenu.selectedIndex() == 2) {
                        drawPanel(graphics, 10, MainCanvas.screenHeight - 40, 165, 40, false);
                        drawOutlinedString(graphics, "强制离婚要5个元宝", 20, MainCanvas.screenHeight - 40 + 7, 0,
                                16777215);
                    }
                }
                if (blacksmithMenu != null) {
                    blacksmithMenu.paint(graphics);
                    if (blacksmithMenu.selectedIndex() == 0) {
                        drawPanel(graphics, 10, MainCanvas.screenHeight - 40, 165, 40, false);
                        drawOutlinedString(graphics, "装备升1级需1个元宝", 20, MainCanvas.screenHeight - 40 + 7, 0,
                                16777215);
                    }
                }
                if (gameState == 32) {
                    if (guildAdminPanel != null) {
                        guildAdminPanel.paint(graphics);
                    }
                    if (guildListPanel != null) {
                        guildListPanel.paint(graphics);
                    }
                    if (guildRowMenu != null) {
                        guildRowMenu.paint(graphics);
                    }
                    if (guildInfoShown) {
                        drawPanel(graphics, 10, 40, 150, 160, false);
                        drawOutlinedString(graphics, guildName, 15, 45, 0, 16777215);
                        drawOutlinedString(graphics, "人数：" + guildMemberCount, 100, 45, 0, 16777215);
                        drawOutlinedString(graphics, "盟主：" + guildLeader, 15, 65, 0, 16777215);
                        drawOutlinedString(graphics, "战号：" + guildLeaderWarNo, 15, 85, 0, 16777215);
                        for (int line = 0; line < guildIntroLines.length; line++) {
                            drawOutlinedString(graphics, guildIntroLines[line], 15, 105 + line * 20, 0, 16777215);
                        }
                    }
                    if (guildMenuPanel != null) {
                        guildMenuPanel.paint(graphics);
                        if (guildMenuPanel.detailLines == null) {
                            drawPanel(graphics, 10, 160, 150, 30, false);
                            drawOutlinedString(graphics, "战盟钱: " + guildMoney, 20, 165, 0, 16777215);
                        }
                    }
                    if (memberActionMenu != null) {
                        memberActionMenu.paint(graphics);
                    }
                    if (warehouseMenu != null) {
                        drawPanel(graphics, 45, 35, 80, 95, false);
                        drawOutlinedString(graphics, "第" + currentPage + "页", 65, 30, 0, 16777215);
                        warehouseMenu.paint(graphics);
                        drawPanel(graphics, 25, 160, 128, 30, false);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("" + gold, 70, 165, 0);
                        drawImageIfPresent(graphics, qianImage, 40, 170);
                        // The selection indexes the alliance store arrays. A negative id leaves
                        // the title panel out.
                        if (warehouseIcons[warehouseMenu.selectedIndex()] >= 0) {
                            String title = warehouseLevels[warehouseMenu.selectedIndex()] + "级"
                                    + armNames[warehouseIcons[warehouseMenu.selectedIndex()]];
                            drawPanel(graphics, 10, 130, 160, 30, false);
                            graphics.setColor(255, 255, 255);
                            graphics.drawString(title, 15, 135, 0);
                        }
                    }
                }
                if (gameState == 61) {
                    if (auctionMenu != null) {
                        auctionMenu.paint(graphics);
                    }
                    if (buyTypeMenu != null) {
                        buyTypeMenu.paint(graphics);
                    }
                    if (armorTypeMenuObj != null) {
                        armorTypeMenuObj.paint(graphics);
                    }
                    if (armorMenu != null) {
                        armorMenu.paint(graphics);
                    }
                }
                if (gameState == 27) {
                    if (letterPanel != null) {
                        letterPanel.paint(graphics);
                    }
                    if (mailMenu != null) {
                        drawPanel(graphics, 45, 35, 80, 95, false);
                        drawOutlinedString(graphics, "第" + currentPage + "页", 65, 30, 0, 16777215);
                        mailMenu.paint(graphics);
                        drawPanel(graphics, 25, 160, 128, 30, false);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("" + gold, 70, 165, 0);
                        drawImageIfPresent(graphics, qianImage, 40, 170);
                        if (mailItemIds[mailMenu.selectedIndex()] >= 0) {
                            String title = mailItemLevels[mailMenu.selectedIndex()] + "级"
                                    + armNames[mailItemIds[mailMenu.selectedIndex()]] + " "
                                    + mailAmounts[mailMenu.selectedIndex()] + "元";
                            drawPanel(graphics, 10, 130, 160, 30, false);
                            graphics.setColor(255, 255, 255);
                            graphics.drawString(title, 15, 135, 0);
                        }
                    }
                }
                if (gameState == 28) {
                    drawOutlinedString(graphics, "发信", 20, 20, 0, 16777215);
                    drawPanel(graphics, 20, 35, 130, 90, false);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("对:", 30, 48, 0);
                    graphics.fillRect(55, 45, 70, 20);
                    graphics.setColor(0);
                    graphics.drawString("" + chatDraft, 65, 50, 0);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("内容:", 30, 73, 0);
                    graphics.fillRect(70, 70, 70, 20);
                    graphics.setColor(0);
                    // The mail text is clipped to its box. The full-screen clip is restored right
                    // after, so later drawing is not cut off.
                    graphics.setClip(70, 70, 70, 20);
                    graphics.drawString("" + tradeTarget, 75, 75, 0);
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    if (frameTick % 6 < 3) {
                        graphics.setColor(255, 0, 255);
                        // The focused field blinks on 3 of every 6 frames: field 0 is the
                        // recipient box and any other value the content box.
                        if (mailMode == 0) {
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
                if (gameState == 29) {
                    if (friendMenu != null) {
                        friendMenu.paint(graphics);
                    }
                    if (marriageMenuPanel != null) {
                        marriageMenuPanel.paint(graphics);
                    }
                    if (letterLines != null) {
                        // Above five lines the panel is fixed at 130 px with a 125 px clip.
                        // Otherwise it is 25 px per line. Lines are 20 px apart, shifted by
                        // noticeIndex.
                        if (letterLines.length > 5) {
                            drawPanel(graphics, 15, 30, 140, 130, false);
                            graphics.setClip(15, 35, 140, 125);
                        } else {
                            drawPanel(graphics, 15, 30, 140, letterLines.length * 25, false);
                            graphics.setClip(15, 35, 140, letterLines.length * 25);
                        }
                        for (int line = 0; line < letterLines.length; line++) {
                            drawOutlinedString(graphics, letterLines[line], 20, 37 + line * 20 + noticeIndex, 0,
                                    16777215);
                        }
                    }
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    if (letterAnswerMenu != null) {
                        letterAnswerMenu.paint(graphics);
                    }
                }
                if (ownerCityMenu != null) {
                    ownerCityMenu.paint(graphics);
                    if (ownerCityMenu.selectedIndex() == 1) {
                        drawPanel(graphics, 10, MainCanvas.screenHeight - 60, 165, 60, false);
                        drawOutlinedString(graphics, "埋10个普通雷1个元宝", 20, MainCanvas.screenHeight - 60 + 7, 0,
                                16777215);
                        drawOutlinedString(graphics, "再埋为3个必杀雷2个元宝", 20, MainCanvas.screenHeight - 60 + 25,
                                0, 16777215);
                    }
                }
                if (allianceCityMenu != null) {
                    allianceCityMenu.paint(graphics);
                    if (allianceCityMenu.selectedIndex() == 1) {
                        drawPanel(graphics, 10, MainCanvas.screenHeight - 60, 165, 60, false);
                        drawOutlinedString(graphics, "埋10个普通雷1个元宝", 20, MainCanvas.screenHeight - 60 + 7, 0,
                                16777215);
                        drawOutlinedString(graphics, "再埋为3个必杀雷2个元宝", 20, MainCanvas.screenHeight - 60 + 25,
                                0, 16777215);
                    }
                }
                if (gameState == 31 && upgradeMenu != null) {
                    drawPanel(graphics, 45, 35, 80, 95, false);
                    upgradeMenu.paint(graphics);
                    int selected = upgradeMenu.selectedIndex();
                    // Uses the menu position directly as a bag index, so the bag arrays must be at
                    // least as long as the menu.
                    short itemId = bagItemIds[selected];
                    if (itemId != -1) {
                        // readMapValue(id, 2, 0) is used as an index into classNames, so it has to
                        // return 0..3.
                        byte itemClass = (byte) readMapValue(itemId, 2, 0);
                        String title = bagItemLevels[selected] + "级" + armNames[itemId] + " " + classNames[itemClass];
                        drawPanel(graphics, 20, 125, 128, 60, false);
                        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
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
                            detail = "生命加" + readMapValue(itemId, 4, bagItemLevels[selected]);
                        } else if (itemId == 181) {
                            detail = "怒气加" + readMapValue(itemId, 5, bagItemLevels[selected]);
                        } else if (itemId == 182) {
                            detail = "气力加" + readMapValue(itemId, 5, bagItemLevels[selected]);
                        } else if (itemId == 183) {
                            detail = "法力加" + readMapValue(itemId, 5, bagItemLevels[selected]);
                        } else if (itemId >= 0 && itemId <= 14 || itemId >= 60 && itemId <= 74
                                || itemId >= 120 && itemId <= 134) {
                            detail = "攻击加" + readMapValue(itemId, 7, bagItemLevels[selected]);
                        } else if (itemId >= 15 && itemId <= 29 || itemId >= 75 && itemId <= 89
                                || itemId >= 135 && itemId <= 149) {
                            detail = "最大生命加" + readMapValue(itemId, 6, bagItemLevels[selected]);
                        } else if (itemId >= 30 && itemId <= 44 || itemId >= 90 && itemId <= 104
                                || itemId >= 150 && itemId <= 164) {
                            detail = "防御加" + readMapValue(itemId, 8, bagItemLevels[selected]);
                        } else if (itemId >= 45 && itemId <= 59 || itemId >= 105 && itemId <= 119
                                || itemId >= 165 && itemId <= 179) {
                            detail = "敏捷加" + readMapValue(itemId, 9, bagItemLevels[selected]);
                        }
                        if (detail != null) {
                            graphics.drawString(detail, 30, 160, 0);
                        }
                    } else {
                        drawPanel(graphics, 20, 125, 128, 60, false);
                    }
                }
                if (gameState == 26) {
                    if (tradeBagMenu != null) {
                        drawOutlinedString(graphics, "定向交易", 45, 20, 0, 16777215);
                        drawPanel(graphics, 45, 35, 80, 95, false);
                        tradeBagMenu.paint(graphics);
                        int selected = tradeBagMenu.selectedIndex();
                        short itemId = bagItemIds[selected];
                        if (itemId != -1) {
                            byte itemClass = (byte) readMapValue(itemId, 2, 0);
                            String title = bagItemLevels[selected] + "级" + armNames[itemId] + " "
                                    + classNames[itemClass];
                            drawPanel(graphics, 20, 125, 128, 60, false);
                            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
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
                                detail = "生命加" + readMapValue(itemId, 4, bagItemLevels[selected]);
                            } else if (itemId == 181) {
                                detail = "怒气加" + readMapValue(itemId, 5, bagItemLevels[selected]);
                            } else if (itemId == 182) {
                                detail = "气力加" + readMapValue(itemId, 5, bagItemLevels[selected]);
                            } else if (itemId == 183) {
                                detail = "法力加" + readMapValue(itemId, 5, bagItemLevels[selected]);
                            } else if (itemId >= 0 && itemId <= 14 || itemId >= 60 && itemId <= 74
                                    || itemId >= 120 && itemId <= 134) {
                                detail = "攻击加" + readMapValue(itemId, 7, bagItemLevels[selected]);
                            } else if (itemId >= 15 && itemId <= 29 || itemId >= 75 && itemId <= 89
                                    || itemId >= 135 && itemId <= 149) {
                                detail = "最大生命加" + readMapValue(itemId, 6, bagItemLevels[selected]);
                            } else if (itemId >= 30 && itemId <= 44 || itemId >= 90 && itemId <= 104
                                    || itemId >= 150 && itemId <= 164) {
                                detail = "防御加" + readMapValue(itemId, 8, bagItemLevels[selected]);
                            } else if (itemId >= 45 && itemId <= 59 || itemId >= 105 && itemId <= 119
                                    || itemId >= 165 && itemId <= 179) {
                                detail = "敏捷加" + readMapValue(itemId, 9, bagItemLevels[selected]);
                            }
                            if (detail != null) {
                                graphics.drawString(detail, 30, 160, 0);
                            }
                        } else {
                            drawPanel(graphics, 20, 125, 128, 60, false);
                        }
                    }
                    if (buying) {
                        drawPanel(graphics, 20, 35, 130, 100, false);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("对:", 30, 48, 0);
                        graphics.fillRect(55, 45, 70, 20);
                        graphics.setColor(0);
                        graphics.drawString("" + chatDraft, 65, 50, 0);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("价格:", 30, 73, 0);
                        graphics.fillRect(70, 70, 70, 20);
                        graphics.setColor(0);
                        graphics.drawString("" + tradePrice, 75, 75, 0);
                        if (frameTick % 6 < 3) {
                            graphics.setColor(255, 0, 255);
                            if (priceFocus == 0) {
                                graphics.drawRect(55, 45, 70, 20);
                                graphics.drawRect(56, 46, 68, 18);
                            } else {
                                graphics.drawRect(70, 70, 70, 20);
                                graphics.drawRect(71, 71, 68, 18);
                            }
                        }
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("" + priceValue, 30, 110, 0);
                        drawOutlinedString(graphics, "发送", 5, 188, 0, 16777215);
                        drawOutlinedString(graphics, "取消", 140, 188, 0, 16777215);
                    }
                }
                if (gameState == 52 && itemMenu != null) {
                    drawPanel(graphics, 45, 35, 80, 95, false);
                    drawOutlinedString(graphics, "第" + currentPage + "页", 65, 30, 0, 16777215);
                    itemMenu.paint(graphics);
                    drawPanel(graphics, 25, 160, 128, 30, false);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("" + gold, 70, 165, 0);
                    drawImageIfPresent(graphics, qianImage, 40, 170);
                    if (iconCodes[itemMenu.selectedIndex()] >= 0) {
                        String title = itemLevelTable[itemMenu.selectedIndex()] + "级"
                                + armNames[iconCodes[itemMenu.selectedIndex()]] + " "
                                + cardIds[itemMenu.selectedIndex()] + "元";
                        drawPanel(graphics, 10, 130, 160, 30, false);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(title, 15, 135, 0);
                    }
                }
                // The sale title and the price entry field can both be on screen at once.
                if (gameState == 53) {
                    if (auctionSellMenu != null) {
                        drawPanel(graphics, 45, 35, 80, 95, false);
                        auctionSellMenu.paint(graphics);
                        int selected = auctionSellMenu.selectedIndex();
                        if (bagItemIds[selected] >= 0) {
                            byte itemClass = 0;
                            byte itemType = bagItemKinds[selected];
                            // Sale class comes from the item type: 1..4 give class 1, 5..8 class
                            // 2, 9..12 class 3, 0 falls back to readMapValue, and any other type keeps
                            // class 0.
                            if (itemType == 1 || itemType == 2 || itemType == 3 || itemType == 4) {
                                itemClass = 1;
                            } else if (itemType == 5 || itemType == 6 || itemType == 7 || itemType == 8) {
                                itemClass = 2;
                            } else if (itemType == 9 || itemType == 10 || itemType == 11 || itemType == 12) {
                                itemClass = 3;
                            } else if (itemType == 0) {
                                itemClass = (byte) readMapValue(bagItemIds[selected], 2, 0);
                            }
                            String title = bagItemLevels[selected] + "级" + armNames[bagItemIds[selected]] + " "
                                    + classNames[itemClass];
                            drawPanel(graphics, 25, 130, 128, 30, false);
                            graphics.setColor(255, 255, 255);
                            graphics.drawString(title, 35, 135, 0);
                        }
                    }
                    if (sellMenu != null) {
                        sellMenu.paint(graphics);
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(80, 66, 78, 16);
                        graphics.drawImage(qianImage, 158, 70, 0);
                        if (donationAmount != 0) {
                            // Right-aligns the price in a nine-digit field 8 px per digit. 350
                            // with digitCount 3 starts at 82 + 6 * 8 = 130. An amount of 0 draws
                            // nothing.
                            drawNumber(graphics, cityImage, "" + donationAmount, 82 + (9 - digitCount) * 8, 69, 8, 0);
                        }
                    }
                }
                if (gameState == 25) {
                    if (heroMenu != null) {
                        heroMenu.paint(graphics);
                    }
                    if (rankingPanel != null) {
                        rankingPanel.paint(graphics);
                    }
                }
                if (mailDetailMenu != null) {
                    mailDetailMenu.paint(graphics);
                }
                if (confirmMenu != null) {
                    confirmMenu.paint(graphics);
                }
                // Each hint is shown once: its stage is moved past the value it checks. Both need
                // cities 0 and 1 taken.
                if (cityFlags[0] == 2 && cityFlags[1] == 2 && musicFlag == 0) {
                    showMessage("继续游戏，请在系统菜单中进行网络注册，网络部分只有少量流量费，不另收费", 6000, false);
                    musicFlag = 1;
                }
                if (cityFlags[0] == 2 && cityFlags[1] == 2 && musicFlag == 2) {
                    showMessage("如发现有玩家利用系统漏洞，我们保留删号的权利。", 6000, false);
                    musicFlag = 3;
                }
                // The alliance-war hint is limited to selectedServer 4 and guarded by its own flag.
                if (storedSetting == 0 && cityFlags[0] == 2 && cityFlags[1] == 2 && selectedServer == 4) {
                    showMessage("盟战需要盟主发布攻城时间，原拥有盟可以进行守城战", 6000, false);
                    storedSetting = 1;
                }
                if (classMenu != null) {
                    classMenu.paint(graphics);
                }
                if (actionMenu != null) {
                    actionMenu.paint(graphics);
                }
                // showMessage is called on every frame while errorPending stays true.
                if (errorPending) {
                    showMessage(errorMessage, 4000, false);
                }
                break;
            case 30:
                if (revivalMenu != null) {
                    revivalMenu.paint(graphics);
                }
                break;
            case 33:
                drawPanel(graphics, 10, 20, 150, 130, false);
                if (noticeLines != null) {
                    for (int line = 0; line < noticeLines.length; line++) {
                        drawOutlinedString(graphics, noticeLines[line], 20, 30 + line * 20, -1, 0);
                    }
                }
                if (noticeMenu != null) {
                    noticeMenu.paint(graphics);
                }
                break;
            case 36:
            case 41:
            case 47:
            case 50:
            case 104:
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(bgImage, 0, 0, 20);
                graphics.drawImage(mapBackground, 60, 80, 20);
                graphics.setFont(MainCanvas.smallFont);
                drawOutlinedString(graphics, "V 1.3", 2, 2, 16777215, 0);
                graphics.setFont(MainCanvas.smallFont);
                if (gameState == 104) {
                    // The arrow steps 18 px per menu row, matching the four labels drawn from y
                    // 110.
                    drawImageIfPresent(graphics, cursorImage, 30, 112 + menuCursor * 18);
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    for (int item = 0; item < 4; item++) {
                        drawImageIfPresent(graphics, mapImages[item], 48, 110 + item * 18);
                    }
                }
                if (panelR != null) {
                    panelR.paint(graphics);
                }
                if (helpMenu != null) {
                    helpMenu.paint(graphics);
                }
                if (optionMenu != null) {
                    optionMenu.paint(graphics);
                }
                if (loadSlotMenu != null) {
                    loadSlotMenu.paint(graphics);
                }
                if (roleActionMenu != null) {
                    roleActionMenu.paint(graphics);
                }
                if (listMenu != null) {
                    listMenu.paint(graphics);
                }
                if (chatDialog != null) {
                    chatDialog.paint(graphics);
                }
                // Keeps the title screens redrawing every frame.
                repaint();
                break;
            case 56:
                comboType = -1;
                comboHit = false;
                // four equipped pieces of the same series and level form a full set
                if (avatarIds[0] % 15 == avatarIds[1] % 15 && avatarIds[0] % 15 == avatarIds[2] % 15
                        && avatarIds[0] % 15 == avatarIds[3] % 15 && avatarIds[0] != -1
                        && bankLevels[0] == bankLevels[1] && bankLevels[0] == bankLevels[2]
                        && bankLevels[0] == bankLevels[3]) {
                    comboHit = true;
                    comboType = (byte) (avatarIds[0] % 15);
                }
                graphics.setFont(MainCanvas.smallFont);
                drawOutlinedString(graphics, "#键整理物品", 80, 190, -1, 0);
                graphics.setFont(MainCanvas.smallFont);
                // currentPak is released on the first paint of this screen.
                if (currentPak != null) {
                    currentPak = null;
                    System.gc();
                }
                if (bannerImage != null) {
                    drawHud(graphics);
                }
                if (currentMenu != null) {
                    // With the equipment panel open, the bag panel moves right so the two sit side
                    // by side.
                    if (equipSourceMenu != null) {
                        drawPanel(graphics, 84, 25, 64, 100, false);
                    } else {
                        drawPanel(graphics, 45, 35, 80, 95, false);
                    }
                    currentMenu.paint(graphics);
                }
                if (equipSourceMenu != null) {
                    drawPanel(graphics, 20, 25, 64, 100, false);
                    drawRotatedImage(graphics, avatarFrame, 24, 34, 0);
                    for (int slot = 0; slot < 4; slot++) {
                        drawRotatedImage(graphics, avatarSprite, slotX[slot], slotY[slot], 0);
                    }
                    equipSourceMenu.paint(graphics);
                    if (comboHit) {
                        graphics.drawImage(tradeBadge, 32, 40, 0);
                    }
                    int selected = equipSourceMenu.selectedIndex();
                    short itemId = avatarIds[selected];
                    if (!comboHit) {
                        if (itemId != -1) {
                            byte itemClass = (byte) readMapValue(itemId, 2, 0);
                            String title = bankLevels[selected] + "级" + armNames[itemId] + " "
                                    + classNames[itemClass];
                            drawPanel(graphics, 20, 125, 128, 60, false);
                            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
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
                                detail = "攻击加" + readMapValue(itemId, 7, bankLevels[selected]);
                            } else if (itemId >= 15 && itemId <= 29 || itemId >= 75 && itemId <= 89
                                    || itemId >= 135 && itemId <= 149) {
                                detail = "最大生命加" + readMapValue(itemId, 6, bankLevels[selected]);
                            } else if (itemId >= 30 && itemId <= 44 || itemId >= 90 && itemId <= 104
                                    || itemId >= 150 && itemId <= 164) {
                                detail = "防御加" + readMapValue(itemId, 8, bankLevels[selected]);
                            } else if (itemId >= 45 && itemId <= 59 || itemId >= 105 && itemId <= 119
                                    || itemId >= 165 && itemId <= 179) {
                                detail = "敏捷加" + readMapValue(itemId, 9, bankLevels[selected]);
                            }
                            if (detail != null) {
                                graphics.drawString(detail, 30, 160, 0);
                            }
                        } else {
                            drawPanel(graphics, 20, 125, 128, 60, false);
                        }
                    } else {
                        // the description scrolls through two or three pages
                        if (comboType != 5 && comboType != 13 && comboType != 14) {
                            if (frameTick % 20 < 10) {
                                bounceOffset = 0;
                            } else {
                                bounceOffset = -30;
                            }
                        } else if (frameTick % 30 < 10) {
                            bounceOffset = 0;
                        } else if (frameTick % 30 >= 10 && frameTick % 30 < 20) {
                            bounceOffset = -30;
                        } else if (frameTick % 30 >= 20) {
                            bounceOffset = -60;
                        }
                        if (itemId != -1) {
                            byte itemClass = (byte) readMapValue(itemId, 2, 0);
                            String title = bankLevels[selected] + "级" + armNames[itemId] + " "
                                    + classNames[itemClass];
                            drawPanel(graphics, 20, 125, 128, 60, false);
                            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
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
                            graphics.drawString(title, 30, 130 + bounceOffset, 0);
                            String detail = null;
                            if (itemId >= 0 && itemId <= 14 || itemId >= 60 && itemId <= 74
                                    || itemId >= 120 && itemId <= 134) {
                                detail = "攻击加" + readMapValue(itemId, 7, bankLevels[selected]);
                            } else if (itemId >= 15 && itemId <= 29 || itemId >= 75 && itemId <= 89
                                    || itemId >= 135 && itemId <= 149) {
                                detail = "最大生命加" + readMapValue(itemId, 6, bankLevels[selected]);
                            } else if (itemId >= 30 && itemId <= 44 || itemId >= 90 && itemId <= 104
                                    || itemId >= 150 && itemId <= 164) {
                                detail = "防御加" + readMapValue(itemId, 8, bankLevels[selected]);
                            } else if (itemId >= 45 && itemId <= 59 || itemId >= 105 && itemId <= 119
                                    || itemId >= 165 && itemId <= 179) {
                                detail = "敏捷加" + readMapValue(itemId, 9, bankLevels[selected]);
                            }
                            if (detail != null) {
                                graphics.drawString(detail, 30, 160 + bounceOffset, 0);
                            }
                            // Each set type prints its own bonus line at 190, and types 5, 13 and
                            // 14 add a second at 220. Set types not listed print no bonus line.
                            if (comboType == 3) {
                                graphics.drawString("得到经验加20%", 30, 190 + bounceOffset, 0);
                            } else if (comboType == 7) {
                                graphics.drawString("套装恢复速度加快", 30, 190 + bounceOffset, 0);
                            } else if (comboType == 8) {
                                graphics.drawString("反震10%的伤害", 30, 190 + bounceOffset, 0);
                            } else if (comboType == 9) {
                                graphics.drawString("套装最大生命加10%", 30, 190 + bounceOffset, 0);
                            } else if (comboType == 11) {
                                graphics.drawString("套装防御加10%", 30, 190 + bounceOffset, 0);
                            } else if (comboType == 10) {
                                graphics.drawString("套装伤害100%", 30, 190 + bounceOffset, 0);
                            } else if (comboType == 12) {
                                graphics.drawString("套装攻击加10%", 30, 190 + bounceOffset, 0);
                            } else if (comboType == 5) {
                                graphics.drawString("套装攻城费减10%", 30, 190 + bounceOffset, 0);
                                graphics.drawString("套装当铺得钱加30%", 30, 220 + bounceOffset, 0);
                            } else if (comboType == 13) {
                                graphics.drawString("套装攻防加15%", 30, 190 + bounceOffset, 0);
                                graphics.drawString("套装地雷效果减半", 30, 220 + bounceOffset, 0);
                            } else if (comboType == 14) {
                                graphics.drawString("套装攻防命加20%", 30, 190 + bounceOffset, 0);
                                graphics.drawString("套装地雷无效", 30, 220 + bounceOffset, 0);
                            }
                            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        } else {
                            drawPanel(graphics, 20, 125, 128, 60, false);
                        }
                    }
                }
                // Dereferenced without a null check, so currentMenu must exist whenever screen
                // 56 is painted.
                if (currentMenu.isFocused()) {
                    int selected = currentMenu.selectedIndex();
                    short itemId = bagItemIds[selected];
                    if (itemId != -1) {
                        byte itemClass = (byte) readMapValue(itemId, 2, 0);
                        String title = bagItemLevels[selected] + "级" + armNames[itemId] + " " + classNames[itemClass];
                        drawPanel(graphics, 20, 125, 128, 60, false);
                        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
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
                            detail = "生命加" + readMapValue(itemId, 4, bagItemLevels[selected]);
                        } else if (itemId == 181) {
                            detail = "怒气加" + readMapValue(itemId, 5, bagItemLevels[selected]);
                        } else if (itemId == 182) {
                            detail = "气力加" + readMapValue(itemId, 5, bagItemLevels[selected]);
                        } else if (itemId == 183) {
                            detail = "法力加" + readMapValue(itemId, 5, bagItemLevels[selected]);
                        } else if (itemId >= 0 && itemId <= 14 || itemId >= 60 && itemId <= 74
                                || itemId >= 120 && itemId <= 134) {
                            detail = "攻击加" + readMapValue(itemId, 7, bagItemLevels[selected]);
                        } else if (itemId >= 15 && itemId <= 29 || itemId >= 75 && itemId <= 89
                                || itemId >= 135 && itemId <= 149) {
                            detail = "最大生命加" + readMapValue(itemId, 6, bagItemLevels[selected]);
                        } else if (itemId >= 30 && itemId <= 44 || itemId >= 90 && itemId <= 104
                                || itemId >= 150 && itemId <= 164) {
                            detail = "防御加" + readMapValue(itemId, 8, bagItemLevels[selected]);
                        } else if (itemId >= 45 && itemId <= 59 || itemId >= 105 && itemId <= 119
                                || itemId >= 165 && itemId <= 179) {
                            detail = "敏捷加" + readMapValue(itemId, 9, bagItemLevels[selected]);
                        }
                        if (detail != null) {
                            graphics.drawString(detail, 30, 160, 0);
                        }
                    } else {
                        drawPanel(graphics, 20, 125, 128, 60, false);
                    }
                }
                if (tradeListMenu != null) {
                    tradeListMenu.paint(graphics);
                }
                if (buyMenu != null) {
                    buyMenu.paint(graphics);
                }
                break;
            case 71:
                if (load1Image == null) {
                    // Loaded directly with Image.createImage. On an IOException both images stay
                    // null and the drawing below depends on them.
                    try {
                        load1Image = Image.createImage("/load1.png");
                        load2Image = Image.createImage("/load2.png");
                    } catch (IOException e1) {}
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(7296315);
                graphics.fillRect((MainCanvas.screenWidth - load1Image.getWidth()) / 2,
                        (MainCanvas.screenHeight - load1Image.getHeight()) / 2, load1Image.getWidth(),
                        load1Image.getHeight());
                graphics.setColor(13369344);
                // Connection progress in seven steps, filling from the bottom. With a 70 px bar at
                // step 3, the fill starts 40 px down and is 30 px high.
                graphics.fillRect((MainCanvas.screenWidth - load1Image.getWidth()) / 2,
                        (MainCanvas.screenHeight - load1Image.getHeight()) / 2
                                + (7 - sessionTimer) * load1Image.getHeight() / 7,
                        load1Image.getWidth(), sessionTimer * load1Image.getHeight() / 7);
                drawImageIfPresent(graphics, load1Image, (MainCanvas.screenWidth - load1Image.getWidth()) / 2,
                        (MainCanvas.screenHeight - load1Image.getHeight()) / 2);
                drawImageIfPresent(graphics, load2Image, (MainCanvas.screenWidth - load2Image.getWidth()) / 2,
                        (MainCanvas.screenHeight - load1Image.getHeight()) / 2 + load1Image.getHeight() + 2);
                break;
            case 100:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                if (backgroundImage != null) {
                    // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, which centres the splash on
                    // the screen.
                    graphics.drawImage(backgroundImage, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 3);
                }
                break;
            case 101:
                // Fade phases other than 0 and 2 draw nothing here, so the previous frame content
                // stays on screen.
                if (loadState != 0 && loadState != 2) {
                    break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                gameScreen.paint(graphics);
                break;
            case 102:
                if (loadState != 0 && loadState != 2) {
                    break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                helpPanel.paint(graphics);
                break;
            case 103:
                if (loadState != 0 && loadState != 2) {
                    break;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                helpTextPanel.paint(graphics);
                break;
            case 110:
                if (load1Image == null) {
                    load1Image = loadImage("/load1.png");
                    load2Image = loadImage("/load2.png");
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(7296315);
                graphics.fillRect((MainCanvas.screenWidth - load1Image.getWidth()) / 2,
                        (MainCanvas.screenHeight - load1Image.getHeight()) / 2, load1Image.getWidth(),
                        load1Image.getHeight());
                graphics.setColor(13369344);
                // The same bar in four load steps: step 1 of a 80 px bar fills the bottom 20 px.
                graphics.fillRect((MainCanvas.screenWidth - load1Image.getWidth()) / 2,
                        (MainCanvas.screenHeight - load1Image.getHeight()) / 2
                                + (4 - loadStep) * load1Image.getHeight() / 4,
                        load1Image.getWidth(), loadStep * load1Image.getHeight() / 4);
                drawImageIfPresent(graphics, load1Image, (MainCanvas.screenWidth - load1Image.getWidth()) / 2,
                        (MainCanvas.screenHeight - load1Image.getHeight()) / 2);
                drawImageIfPresent(graphics, load2Image, (MainCanvas.screenWidth - load2Image.getWidth()) / 2,
                        (MainCanvas.screenHeight - load1Image.getHeight()) / 2 + load1Image.getHeight() + 2);
                break;
            case 111:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 176, 220);
                drawImageIfPresent(graphics, backgroundImage3, 0, 0);
                if (transitionTimer >= 30 && transitionTimer <= 50) {
                    graphics.setColor(255, 0, 0);
                    if (transitionTimer <= 43) {
                        // From transitionTimer 30 to 43 the clip narrows by 6 px on each side per
                        // frame; at 43 it is x 78, width 20. After that the width would go
                        // negative, so an empty clip hides the band and figures instead.
                        graphics.setClip(0 + (transitionTimer - 30) * 6, 65, 176 - (transitionTimer - 30) * 12, 142);
                    } else {
                        graphics.setClip(0, 0, 0, 0);
                    }
                }
                if (transitionTimer > 0 && transitionTimer <= 50) {
                    drawImageIfPresent(graphics, cImage, 0, 66);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 65, 176, 2);
                    graphics.fillRect(0, 140, 176, 2);
                }
                if (transitionTimer >= 0 && transitionTimer <= 10) {
                    graphics.setColor(0);
                    // The two black bars shrink by 4 px per frame and uncover the band. At
                    // transitionTimer 10 their height is -2, and a negative fill draws nothing.
                    graphics.fillRect(0, 66, 176, 38 - transitionTimer * 4);
                    graphics.fillRect(0, 103 + transitionTimer * 4, 176, 38 - transitionTimer * 4);
                }
                if (transitionTimer > 10 && transitionTimer < 30) {
                    int enemyFrame = 0;
                    // Each enemy frame holds for two ticks across an 8-tick cycle: ticks 0-1 frame
                    // 0, 2-3 frame 1, 4-5 frame 2, 6-7 frame 3.
                    if (transitionTimer % 8 < 2) {
                        enemyFrame = 0;
                    } else if (transitionTimer % 8 < 4 && transitionTimer % 8 > 1) {
                        enemyFrame = 1;
                    } else if (transitionTimer % 8 < 6 && transitionTimer % 8 > 3) {
                        enemyFrame = 2;
                    } else if (transitionTimer % 8 < 8 && transitionTimer % 8 > 5) {
                        enemyFrame = 3;
                    }
                    // The hero advances one frame on each even tick until frame 3. From then on
                    // the slash is drawn too.
                    if (frameCounter < 3) {
                        if (transitionTimer % 2 == 0) {
                            frameCounter = frameCounter + 1;
                        }
                    } else {
                        frameCounter = 3;
                    }
                    drawImageIfPresent(graphics, frameImages[frameCounter], 10, 75);
                    if (frameCounter == 3) {
                        drawRotatedImage(graphics, figureImages[transitionTimer % 2], 20 + (transitionTimer - 10) * 2,
                                85, 270);
                    }
                    for (int column = 0; column < 3; column++) {
                        for (int row = 0; row < 3; row++) {
                            // A 3 by 3 enemy block marches left 6 px per tick, with odd columns 5
                            // px lower. Column 0 is at x 170 on tick 11 and x 62 on tick 29, close
                            // to the x 60 used for the held pose after tick 30.
                            int enemyX = 176 + column * 15 - (transitionTimer - 10) * 6;
                            int enemyY;
                            if (column % 2 == 0) {
                                enemyY = 70 + row * 15;
                            } else {
                                enemyY = 70 + row * 15 + 5;
                            }
                            drawImageIfPresent(graphics, bingImages[enemyFrame], enemyX, enemyY);
                        }
                    }
                }
                if (transitionTimer >= 30 && transitionTimer <= 50) {
                    drawImageIfPresent(graphics, frameImages[3], 10, 75);
                    drawRotatedImage(graphics, figureImages[1], 55, 85, 270);
                    for (int column = 0; column < 3; column++) {
                        for (int row = 0; row < 3; row++) {
                            int enemyX = 60 + column * 15;
                            int enemyY;
                            if (column % 2 == 0) {
                                enemyY = 70 + row * 15;
                            } else {
                                enemyY = 70 + row * 15 + 5;
                            }
                            drawImageIfPresent(graphics, bingImages[0], enemyX, enemyY);
                        }
                    }
                }
                // After tick 50 the intro images are released and the title screen opens.
                if (transitionTimer > 50) {
                    releaseCcImages();
                    loadMenuAssets();
                }
                break;
            case 127:
                graphics.setFont(MainCanvas.smallFont);
                drawOutlinedString(graphics, "正在连接", 60, 190, 0, -1);
                break;
            default:
                break;
        }
        System.currentTimeMillis();
    }
}
