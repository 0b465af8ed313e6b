import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameScreen
extends MainCanvas implements Runnable, CommandListener {
    static int mode2 = 0;
    static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
    static String backupServerUrl = "http://www.game-server.example:8080/jhxq/RC?";
    static final String[] authorLabels = new String[]{"作者名字：", "发言内容："};
    static final String[] menuTitles = new String[] {"游戏告示", "游戏论坛", "发表言论", "论坛精华"};
    Command backCommand;
    Command sendCommand = new Command("发送", 4, 0);
    Command prevPageCommand = new Command("上一页", 4, 0);
    TextField inputField2;
    HttpDownloader dialog;
    Panel panel;
    static byte gameState;
    static PakArchive currentPak;
    static PakArchive imageLoader;
    public static byte[] saveData;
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
    static Vector actorList;
    boolean dirty;
    String defaultName;
    int energy2;
    static SpellEffect player;
    int scrollX;
    int scrollY;
    public byte[] cityFlags;
    public static short[] itemIds2;
    public static byte[] itemCounts;
    public static byte[] itemLevels;
    public static byte boxCount;
    public static short[] avatarIds;
    public static byte[] bankLevels;
    public static byte[] bankCounts;
    int gold;
    static Image levelUpImage;
    int bonus;
    String currentName2;
    int coins;
    int missNei;
    public static Image backgroundImage5;
    String allianceName;
    String allianceTag;
    byte allianceRole;
    int countTemp;
    String guildName;
    TextField chatField;

    // 90/180/270 rotate the image; 8192 mirrors it horizontally, 16384 vertically
    private static Image rotateImage(Image image, int n) {
        int n2 = image.getWidth();
        int n3 = image.getHeight();
        int[] nArray = new int[n2 * n3];
        int[] nArray2 = new int[n2 * n3];
        switch (n) {
            // Any other value returns the same image unchanged.
            default: {
                return image;
            }
            case 90: {
                image.getRGB(nArray, 0, n2, 0, 0, n2, n3);
                for (int i = 0; i < n3; ++i) {
                    for (int j = 0; j < n2; ++j) {
                        // The output is n3 wide and n2 tall. Source pixel (row i, col j) moves to
                        // row n2-1-j, col i.
                        nArray2[(n2 - 1 - j) * n3 + i] = nArray[i * n2 + j];
                    }
                }
                image = Image.createRGBImage(nArray2, n3, n2, true);
                break;
            }
            case 180: {
                image.getRGB(nArray, 0, n2, 0, 0, n2, n3);
                for (int i = 0; i < n2 * n3; ++i) {
                    nArray2[n2 * n3 - i - 1] = nArray[i];
                }
                image = Image.createRGBImage(nArray2, n2, n3, true);
                break;
            }
            case 270: {
                image.getRGB(nArray, 0, n2, 0, 0, n2, n3);
                for (int i = 0; i < n3; ++i) {
                    for (int j = 0; j < n2; ++j) {
                        // Source pixel (row i, col j) moves to row j, col n3-1-i in the swapped
                        // n3-by-n2 buffer.
                        nArray2[j * n3 + (n3 - 1 - i)] = nArray[i * n2 + j];
                    }
                }
                image = Image.createRGBImage(nArray2, n3, n2, true);
                break;
            }
            case 8192: {
                image.getRGB(nArray, 0, n2, 0, 0, n2, n3);
                for (int i = 0; i < n3; ++i) {
                    // The mirror is done in place on nArray. With an odd width the middle column
                    // stays put.
                    for (int j = 0; j < n2 / 2; ++j) {
                        int n4 = nArray[i * n2 + j];
                        nArray[i * n2 + j] = nArray[i * n2 + (n2 - j - 1)];
                        nArray[i * n2 + (n2 - j - 1)] = n4;
                    }
                }
                image = Image.createRGBImage(nArray, n2, n3, true);
                break;
            }
            case 16384: {
                image.getRGB(nArray, 0, n2, 0, 0, n2, n3);
                for (int i = 0; i < n2; ++i) {
                    for (int j = 0; j < n3 / 2; ++j) {
                        int n5 = nArray[j * n2 + i];
                        nArray[j * n2 + i] = nArray[(n3 - 1 - j) * n2 + i];
                        nArray[(n3 - 1 - j) * n2 + i] = n5;
                    }
                }
                image = Image.createRGBImage(nArray, n2, n3, true);
            }
        }
        return image;
    }

    public static void drawRotatedImage(Graphics graphics, Image image, int n, int n2, int n3) {
        Graphics graphics2 = graphics;
        // A rotation of 0 skips the pixel copy. Otherwise a new image is built on every call.
        Image image2 = n3 != 0 ? GameScreen.rotateImage(image, n3) : image;
        // 20 is TOP|LEFT, so (n, n2) is the top-left corner.
        graphics2.drawImage(image2, n, n2, 20);
    }

    public static void drawOutlinedString(Graphics graphics, String string, int n, int n2, int n3, int n4) {
        graphics.setColor(n3);
        // The four one-pixel offsets in colour n3 form the outline. The fill in n4 must be drawn
        // last to sit on top.
        graphics.drawString(string, n - 1, n2, 20);
        graphics.drawString(string, n + 1, n2, 20);
        graphics.drawString(string, n, n2 - 1, 20);
        graphics.drawString(string, n, n2 + 1, 20);
        graphics.setColor(n4);
        graphics.drawString(string, n, n2, 20);
    }

    public static Image[] splitImage(Image image, int n, int n2) {
        if (image == null) {
            return null;
        }
        int n3 = 0;
        // Pixels past the last whole tile on the right or bottom are dropped.
        int n4 = image.getWidth() / n;
        int n5 = image.getHeight() / n2;
        Image[] imageArray = new Image[n4 * n5];
        int[] nArray = new int[n * n2];
        Image image2 = Image.createImage(n, n2);
        // The source is shifted left by n for each tile. For a 64-wide image with 16-px tiles,
        // tile 5 has n3 = -80, giving n6 = -16 and n7 = -n2, so column 1 of row 1 lands at the
        // origin. The offsets assume the width is a whole number of tiles.
        for (int i = 0; i < n4 * n5; ++i) {
            Graphics graphics;
            int n6 = n3 % image.getWidth();
            int n7 = n3 / image.getWidth() * n2;
            (graphics = image2.getGraphics()).setColor(0xFFFFFF);
            graphics.fillRect(0, 0, image2.getWidth(), image2.getHeight());
            graphics.drawImage(image, n6, n7, 0);
            image2.getRGB(nArray, 0, n, 0, 0, n, n2);
            // pixels in the key colour become transparent
            for (int j = 0; j < nArray.length; ++j) {
                if (nArray[j] != backgroundColor) continue;
                nArray[j] = 0;
            }
            imageArray[i] = Image.createRGBImage(nArray, n, n2, true);
            n3 -= n;
        }
        return imageArray;
    }

    public static String[] wrapText(String string, int n) {
        int n2;
        String string2;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        Vector vector = new Vector();
        // The trailing newline forces the last partial line to be flushed. A null string wraps as
        // the text "null".
        String string3 = String.valueOf(String.valueOf(string)) + '\n';
        for (n2 = 0; n2 < string3.length(); ++n2) {
            if (MainCanvas.mode == 1) {
            }
            n4 += smallFont.charWidth(string3.charAt(n2));
            // A line closes when the width reaches n or at a newline. The character that crossed
            // the limit begins the next line, and newline characters are dropped.
            if (n4 < n && string3.charAt(n2) != '\n') continue;
            string2 = new String(string3.substring(n3, n2));
            vector.addElement(string2);
            n3 = n2;
            if (string3.charAt(n2) == '\n') {
                ++n3;
            }
            n4 = 0;
        }
        String[] stringArray = new String[vector.size()];
        for (n2 = 0; n2 < vector.size(); ++n2) {
            stringArray[n2] = (String)vector.elementAt(n2);
        }
        return stringArray;
    }

    /**
     * boxCount must be set before this runs, since it sizes the box arrays.
     */
    private void resetGame(boolean bl) {
        this.currentName2 = "0";
        this.gold = 0;
        itemIds2 = new short[36];
        itemCounts = new byte[36];
        itemLevels = new byte[36];
        avatarIds = new short[boxCount];
        bankLevels = new byte[boxCount];
        bankCounts = new byte[boxCount];
        for (int i = 0; i < 36; ++i) {
            // -1 marks an empty slot id and level.
            GameScreen.itemIds2[i] = -1;
            GameScreen.itemCounts[i] = 0;
            GameScreen.itemLevels[i] = -1;
        }
        for (int i = 0; i < GameScreen.boxCount; ++i) {
            GameScreen.avatarIds[i] = -1;
            GameScreen.bankLevels[i] = 0;
            GameScreen.bankCounts[i] = 0;
        }
        player = null;
        player = new SpellEffect();
        player.stage = 1;
        // player must exist before this call and before addItem, since both use it.
        this.energy2 = GameScreen.expForLevel();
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
                RecordStore recordStore;
                this.readSaveData((recordStore = RecordStore.openRecordStore(new StringBuffer("ZG312SAVE").append(this.defaultName).toString(), true)).getRecord(1));
                recordStore.closeRecordStore();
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
            this.currentName2 = dataInputStream.readUTF();
            this.scrollX = dataInputStream.readInt();
            this.scrollY = dataInputStream.readInt();
            player.label2 = dataInputStream.readUTF();
            player.level = dataInputStream.readInt();
            player.exp = dataInputStream.readInt();
            this.gold = dataInputStream.readInt();
            this.energy2 = dataInputStream.readInt();
            player.hp = dataInputStream.readInt();
            player.baseHp = dataInputStream.readInt();
            player.curHp = dataInputStream.readInt();
            player.maxHp = dataInputStream.readInt();
            player.strength = dataInputStream.readInt();
            player.agility = dataInputStream.readInt();
            player.speed = dataInputStream.readInt();
            player.skill = dataInputStream.readInt();
            player.pendingSlotB = dataInputStream.readInt();
            player.pendingX = dataInputStream.readInt();
            player.pendingY = dataInputStream.readInt();
            player.pendingZ = dataInputStream.readInt();
            player.pendingSlotA = dataInputStream.readInt();
            player.counter = dataInputStream.readInt();
            for (int i = 0; i < 36; ++i) {
                GameScreen.itemIds2[i] = dataInputStream.readShort();
                GameScreen.itemCounts[i] = dataInputStream.readByte();
                GameScreen.itemLevels[i] = dataInputStream.readByte();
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
            this.allianceName = dataInputStream.readUTF();
            this.allianceTag = dataInputStream.readUTF();
            this.allianceRole = dataInputStream.readByte();
            this.coins = dataInputStream.readInt();
            this.missNei = dataInputStream.readInt();
            // saveGame always writes 10 in this slot, so a reloaded countTemp is 10.
            this.countTemp = dataInputStream.readInt();
            this.guildName = dataInputStream.readUTF();
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception exception) {
            return;
        }
    }

    // splits "|"-terminated fields alternately into the two arrays
    private static void parseForumPairs(String string, String[] stringArray, String[] stringArray2) {
        String string2 = GameScreen.currentPak.readText(string);
        int n = 0;
        int n2 = 0;
        for (int i = 0; i < string2.length(); ++i) {
            if (string2.charAt(i) != '|') continue;
            String string3 = new String(string2.substring(n2, i));
            if (n % 2 == 0) {
                stringArray[n / 2] = string3;
            } else {
                stringArray2[n / 2] = string3;
            }
            ++n;
            n2 = i + 1;
        }
    }

    private void saveGame() {
        // An hp of zero or below goes through healHero and addEnergy before the snapshot, so that
        // state is what gets written.
        if (player.hp <= 0) {
            this.healHero(player.baseHp + player.pendingX + this.bonus);
            this.addEnergy(player.maxHp);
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
            dataOutputStream.writeUTF(this.currentName2);
            dataOutputStream.writeInt(this.scrollX);
            dataOutputStream.writeInt(this.scrollY);
            dataOutputStream.writeUTF(player.label2);
            dataOutputStream.writeInt(player.level);
            dataOutputStream.writeInt(player.exp);
            dataOutputStream.writeInt(this.gold);
            dataOutputStream.writeInt(this.energy2);
            dataOutputStream.writeInt(player.hp);
            dataOutputStream.writeInt(player.baseHp);
            dataOutputStream.writeInt(player.curHp);
            dataOutputStream.writeInt(player.maxHp);
            dataOutputStream.writeInt(player.strength);
            dataOutputStream.writeInt(player.agility);
            dataOutputStream.writeInt(player.speed);
            dataOutputStream.writeInt(player.skill);
            dataOutputStream.writeInt(player.pendingSlotB);
            dataOutputStream.writeInt(player.pendingX);
            dataOutputStream.writeInt(player.pendingY);
            dataOutputStream.writeInt(player.pendingZ);
            dataOutputStream.writeInt(player.pendingSlotA);
            dataOutputStream.writeInt(player.counter);
            for (int i = 0; i < 36; ++i) {
                dataOutputStream.writeShort(GameScreen.itemIds2[i]);
                dataOutputStream.writeByte(GameScreen.itemCounts[i]);
                dataOutputStream.writeByte(GameScreen.itemLevels[i]);
            }
            for (int i = 0; i < GameScreen.boxCount; ++i) {
                dataOutputStream.writeShort(GameScreen.avatarIds[i]);
                dataOutputStream.writeByte(GameScreen.bankLevels[i]);
                dataOutputStream.writeByte(GameScreen.bankCounts[i]);
            }
            dataOutputStream.writeByte(this.cityFlags[0]);
            dataOutputStream.writeByte(this.cityFlags[1]);
            dataOutputStream.writeUTF(this.allianceName);
            dataOutputStream.writeUTF(this.allianceTag);
            dataOutputStream.writeByte(this.allianceRole);
            dataOutputStream.writeInt(this.coins);
            dataOutputStream.writeInt(this.missNei);
            // This slot is read back into countTemp, but a fixed 10 is written here.
            dataOutputStream.writeInt(10);
            dataOutputStream.writeUTF(this.guildName);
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

    private static void releaseResources2() {
        GameScreen.actorList.removeAllElements();
        GameScreen.actorList = null;
        // An empty Vector replaces the list rather than null, so later adds still work.
        GameScreen.actorList = new Vector();
        GameScreen.backgroundImage5 = null;
        GameScreen.cursorImages = null;
        effectImages = null;
        battleIcons = null;
        effectImages2 = null;
        mapLayer1 = (short[][])null;
        mapGrid = (short[][])null;
        mapLayer3 = (short[][])null;
        mapLayer4 = (short[][])null;
        mapLayer5 = (short[][])null;
        mapLayer6 = (short[][])null;
        mapLayer7 = (short[][])null;
        mapLayer8 = (short[][])null;
        mapBlocks1 = (short[][][])null;
        mapBlocks2 = (short[][][])null;
        collisionLayers = (short[][][])null;
        mapBlocks4 = (short[][][])null;
        System.gc();
    }

    private static boolean hasSaveRecord(String string) {
        try {
            RecordStore recordStore;
            // Opening with create set means a missing store is created empty and reports false.
            if ((recordStore = RecordStore.openRecordStore(string, true)).getNumRecords() <= 0) {
                return false;
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    private static int hashString(String string) {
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
            levelUpImage = imageLoader.loadImage("/shengji.png");
            player.baseHp += 10;
            player.hp = player.baseHp + player.pendingX + this.bonus;
            player.maxHp += 10;
            player.curHp = player.maxHp;
            // The clamp comes after curHp has already copied maxHp.
            if (player.maxHp > 2000) {
                player.maxHp = 2000;
            }
            // Each stat gains 1 to 5 when nextRandomAbs is non-negative.
            player.strength += GameScreen.nextRandomAbs() % 5 + 1;
            player.agility += GameScreen.nextRandomAbs() % 5 + 1;
            // The level rises before expForLevel, so energy2 becomes the requirement for the new
            // level.
            ++player.level;
            ++player.skill;
            this.energy2 = GameScreen.expForLevel();
            player.exp = 0;
            // The game is saved before setState, so the snapshot holds the new level with exp 0.
            this.saveGame();
            player.setState((byte)15);
        }
    }

}
