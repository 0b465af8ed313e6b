import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends MainCanvas implements Runnable, CommandListener {

    static int counter = 0;
    static final String[] forumMenuItems = {"游戏告示", "游戏论坛", "发表言论", "论坛精华"};
    static final String[] networkModeItems = {"使用cmwap", "使用cmnet"};

    Command okCommand, backCommand;
    /**
     * Command type 4 is Command.OK, priority 0.
     */
    Command nextPageCommand = new Command("下一页", 4, 0);

    GameData gameData;
    static byte gameState;
    private Thread gameThread;
    public static int frameDelay;
    static PakArchive mainPak;
    static PakArchive effectPak;
    static Image mainImage;
    static Image[] buttonImages;
    public static Image[] arrowImages;
    public static byte[] saveData;
    boolean paused;
    int[] letterXs;
    int[] letterYs;
    int letterIndex = 0;
    String upperText = " ";
    String lowerText = " ";
    int selectedIndex = -1;
    public static Image hitImage;
    Image bannerImage;
    public static boolean fullscreenFlag;
    int offsetX = 0;
    int offsetY = 0;
    int panelWidth = 80;
    int panelHeight = 100;
    static Image iceImage;
    static Image[] fireImages;
    static Image[] cloudImages;
    Image[] barIcons;
    SoundPlayer audio;
    SoundPlayer effectSound;
    byte musicFlag;
    int itemIndex = 0;
    byte pageIndex = 0;

    // map coordinates of the cities in cityNames
    public short[] cityXs = {24, 46, 65, 40, 46, 63, 85, 112, 84, 100, 72, 90, 89, 117, 126, 124, 152, 115, 119, 146,
            147, 138, 172, 166, 149, 186, 24, 26, 11, 34, 52, 81, 108, 101, 61, 38, 62, 87, 72, 109, 67, 93, 117, 61,
            84, 115, 15, 24, 37, 52, 62, 82, 93, 110, 116, 118, 116, 136, 128, 153};
    /**
     * Indexed in parallel with cityXs and cityNames; all three hold 60 entries.
     */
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
    public String[] cityDescs = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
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
    public int[] cellHp = {14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int[] cellMp = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    boolean explosionActive = false;
    int effectTimer = 0;
    public int[] cityScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public boolean timerRunning = false;
    public long lastTickTime = 0L;
    public long currentTickTime = 0L;
    boolean loggedIn = false;
    boolean captureFlag = false;
    int captureTimer = 30;

    String[] chatWarnings = {
        "聊天室有频繁网络连", "接可能产生高流量费"
    };
    String[] rankNames = {
        "布衣", "县令", "郡守", "奉常", "少府",
        "宗正", "廷尉", "中尉", "卫尉", "将军", "丞相"
    };
    byte classType = (byte) 3;
    byte armorDisplayFlag;
    byte flagB;
    boolean comboHit = false;
    byte comboType = (byte) -1;
    String[] menuLinesAlt
            = {
        "对战区有频繁网络连", "接可能产生高流量费"
            };
    int battleResult = 0;
    int battlePhase = 0;
    byte battleFlag = (byte) 2;
    byte boxType = (byte) 0;
    int attackStyle = 0;
    boolean autoBattle = true;
    boolean busy2 = false;
    String currentName2;
    byte actionType;
    int letterCount;
    byte focusIndex;
    byte serverIndex;
    boolean fillStatFlag;
    int coins = 0;
    int missNei = 0;
    boolean autoRecover = false;
    byte mapChoice;
    int difficultyLevel = 10;
    String allianceName = "";
    String allianceTag = "";
    byte allianceRole;
    boolean allianceVisible = false;
    int countTemp = 1;
    String guildName = "";
    boolean doubleExpOn = false;
    static String serverUrl = "http://203.0.113.172:80/app/RC?";
    String smsIntroText
            = "通过短信为您的账户补充元宝，每条短信资费为2元人民币，可补充2个元宝。大量充元宝请来电咨询。电话：010-12345678";
    int messageIndex;
    String hotline = "12345678";
    String channel = "";
    String extraInfo = "";

    // settings record: four option bytes followed by the remaining setting bytes
    private void saveSettings() {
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
            dos.writeByte(armorDisplayFlag);
            dos.writeByte(flagB);
            dos.writeByte(serverIndex);
            dos.writeByte(mapChoice);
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
        serverIndex = 0;
        letterCount = 5;
        // Both letter coordinate arrays are sized by letterCount, 5 here.
        letterXs = new int[letterCount];
        letterYs = new int[letterCount];
        currentName2 = "0";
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
                armorDisplayFlag = 1;
                flagB = 1;
                serverIndex = 0;
                mapChoice = 0;
            }
            rs.closeRecordStore();
        } catch (Exception x) {
        }
        // Saving right after loading makes sure record 1 exists, holding either the loaded values
        // or the defaults.
        saveSettings();
        // fullscreenFlag is derived from saveData[1], the same pair setSoundEnabled keeps in step.
        fullscreenFlag = saveData[1] == 1;
        mainPak = new PakArchive("/ma.pak", true);
        mainImage = mainPak.loadImage("/m8.png");
        if (audio == null) {
            audio = new SoundPlayer("/bg.mid", "audio/midi");
        }
        if (effectSound == null) {
            effectSound = new SoundPlayer("/da.wav", "audio/x-wav");
        }
        initScreen();
        // State and delay are set before the thread starts so its first loop sees them.
        gameState = 100;
        frameDelay = 30;
        // The null check starts at most one loop thread per instance.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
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
                audio.stop();
            }
            saveData[0] = 0;
        }
    }

    /**
     * saveData[1] and fullscreenFlag are updated together; nothing is persisted until saveSettings
     * runs.
     */
    private static void setSoundEnabled(boolean mode) {
        if (mode) {
            saveData[1] = 1;
        } else {
            saveData[1] = 0;
        }
        fullscreenFlag = mode;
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

    // drops the matching record and its "S"-prefixed store, then rebuilds the record store from the rest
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
                // total is set before this delete, so a missing "S" store only throws into the
                // catch and the rebuild still runs.
                RecordStore.deleteRecordStore(new StringBuffer().append("S").append(search).toString());
            } else {
                rs.closeRecordStore();
                return;
            }
        } catch (Exception e) {
        }
        // The rebuilt list has total - 1 slots, so exactly one stored record is expected to match
        // search.
        String[] temp1 = new String[total - 1];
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
                    temp1[count] = t;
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
            for (int i = 0; i < total - 1; i++) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF(temp1[i]);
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
        effectPak = new PakArchive("/co.pak", true);
        if (arrowImages == null) {
            // The sheet is cut into 16 by 16 frames; the other sheets use their own frame sizes,
            // such as 82 by 7 for barIcons.
            arrowImages = splitImage(effectPak.loadImage("/arrow.png"), 16, 16);
        }
        fireImages = splitImage(effectPak.loadImage("/huo.png"), 20, 34);
        iceImage = effectPak.loadImage("/bing.png");
        cloudImages = splitImage(effectPak.loadImage("/yun.png"), 24, 15);
        if (buttonImages == null) {
            buttonImages = splitImage(effectPak.loadImage("/rain.png"), 7, 16);
        }
        if (hitImage == null) {
            hitImage = effectPak.loadImage("/hit.png");
        }
        bannerImage = effectPak.loadImage("/xuecao.png");
        barIcons = splitImage(effectPak.loadImage("/xue.png"), 82, 7);
    }

}
