import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameScreen extends MainCanvas implements Runnable, CommandListener {
    static int requestSeq = 0;
    public static byte bufferFlag;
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
    public static byte[] sharedBuffer;
    public static Image cityImage;
    public static Image digitImage;
    public static Image backgroundImage2;
    Command backCommand2 = new Command("返回", Command.BACK, 0);
    Command sendCommand = new Command("发送", Command.OK, 0);
    Command nextPageCommand = new Command("下一页", Command.OK, 0);
    Command prevPageCommand = new Command("上一页", Command.OK, 0);
    Command backCommand;
    int fadeLevel;
    TextField inputField2;
    static final String[] authorLabels = {
            "作者名字：", "发言内容："
    };
    static final String[] menuTitles = {
            "游戏告示", "游戏论坛", "发表言论", "论坛精华"
    };
    HttpDownloader dialog;
    Panel panel;
    static byte pendingAction;
    /**
     * 0 selects serverUrl for requests, and any other value selects backupServerUrl.
     */
    byte serverIndex = 0;
    static byte bufferedState;
    /**
     * While a selector's request is pending, this holds 127. bufferedState holds the state saved
     * just before that.
     */
    static byte gameState;
    public static boolean busy;
    static PakArchive imageLoader;
    static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
    static String backupServerUrl = "http://www.game-server.example:8080/jhxq/RC?";
    static Image backgroundImage;
    static Image bgImage;
    public static Image[] arrowImages;
    int menuIndex2 = 0;
    int idleTimer;
    static Image[] iconImages;
    static Image[] buttonImages;
    Image backdrop;
    static Vector actorList;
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
    int itemHeight;
    int scrollOffset;
    int listCounter;
    int hitSpriteId;
    int boxWidth;
    int boxHeight;
    String currentPackName = null;
    int cursorY2;
    byte[] serverMessage;
    boolean busy2;
    int originX;
    int itemIndex;
    int errorCode;
    int[] blockIds;
    int[] blockCounts;
    int blockCount;
    int hpValue;
    int animTimer;
    String lastTitle;
    String bodyLabel;
    int rowsPerPage;
    int lastItemIndex;
    int selectedItemIndex;
    String defaultName;
    PakArchive pakLoader;
    byte battleFlag;
    String channel;
    String extraInfo;

    /**
     * Holding this object's monitor keeps parsing from overlapping the other synchronized methods
     * of this screen. Null data from the panel does nothing, and exceptions from
     * handleServerMessage reach the caller.
     */
    private synchronized void loadSavedData() throws Exception {
        byte[] data = null;
        if ((data = panel.getData()) != null) {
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
        return new String(chars, 1, j);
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
        form.addCommand(backCommand2);
        form.addCommand(nextPageCommand);
        form.addCommand(prevPageCommand);
        // This screen receives the back, next and previous commands of the form.
        form.setCommandListener(this);

        AppConfig.config.setCurrent(form);
    }

    private void sendChatMessage(String message) {
        initDialog();
        pendingAction = 2;
        // serverIndex 0 selects serverUrl, and any other value selects backupServerUrl.
        // defaultName must be non-null here. Name and message are appended after trimming.
        dialog.request(((serverIndex == 0 ? serverUrl : backupServerUrl)
                  + "c=sendMSG&j=" + 27 + "&uname=" + defaultName.trim() +
                "&msg=" + message.trim()).trim());
    }

    private void showPostForm() {
        Form form = new Form(menuTitles[2]);
        // The text field limits a post to 128 characters. Its label is the second entry of
        // authorLabels.
        inputField2 = new TextField(authorLabels[1], "", 128, TextField.ANY);
        form.append(inputField2);
        form.addCommand(backCommand2);
        form.addCommand(sendCommand);
        form.setCommandListener(this);
        // 切换到发言界面

        AppConfig.config.setCurrent(form);
    }

    private void selectScreen1() {
        connectServer();
        // Unlike the other selectors, this one saves the fixed state 70 instead of the current
        // gameState.
        bufferedState = 70;
        gameState = 127;
        busy = true;
        sendRequest(1);
    }

    /**
     * Every selector runs in this order: connect, save the current state, switch to 127 while the
     * request is pending, mark busy, then send request N. bufferedState must be copied before
     * gameState is overwritten, or the saved state would be 127.
     */
    private void selectScreen2() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(2);
    }

    private void selectScreen3() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(3);
    }

    private void selectScreen4() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(4);
        System.out.println("4444444444444444");
    }

    private void selectScreen5() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(5);
    }

    private void selectScreen6() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(6);
    }

    private void selectScreen7() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(7);
    }

    private void selectScreen8() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(8);
    }

    private void selectScreen9() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(9);
    }

    private void selectScreen10() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(10);
    }

    private void selectScreen11() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(11);
    }

    private void selectScreen12() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(12);
    }

    private void selectScreen13() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(13);
    }

    private void selectScreen14() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(14);
    }

    private void selectScreen15() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(15);
    }

    private void selectScreen16() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(16);
    }

    private void selectScreen17() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(17);
    }

    private void selectScreen18() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(18);
    }

    private void selectScreen19() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(19);
    }

    private void selectScreen20() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(20);
    }

    private void selectScreen21() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(21);
    }

    private void selectScreen22() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(22);
    }

    private void selectScreen23() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(23);
    }

    private void selectScreen24() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(24);
    }

    private void selectScreen25() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(25);
    }

    private void selectScreen42() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(42);
    }

    private void selectScreen26() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(26);
    }

    private void selectScreen27() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(27);
    }

    private void selectScreen28() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(28);
    }

    private void selectScreen29() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(29);
    }

    private void selectScreen30() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(30);
    }

    private void selectScreen31() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(31);
    }

    private void selectScreen32() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(32);
    }

    private void selectScreen33() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(33);
    }

    private void selectScreen34() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(34);
    }

    private void selectScreen35() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(35);
    }

    private void selectScreen36() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(36);
    }

    private void selectScreen37() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(37);
    }

    private void selectScreen38() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(38);
    }

    private void selectScreen39() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(39);
    }

    private void selectScreen40() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(40);
    }

    private void selectScreen41() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(41);
    }

    private void selectScreen43() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(43);
    }

    private void selectScreen44() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(44);
    }

    private void selectScreen45() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(45);
    }

    private void selectScreen46() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(46);
    }

    private void selectScreen47() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(47);
    }

    private void selectScreen48() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(48);
    }

    private void selectScreen49() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(49);
    }

    private void selectScreen50() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(50);
    }

    private void selectScreen51() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(51);
    }

    private void selectScreen52() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(52);
    }

    public final void selectScreen53() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(53);
    }

    public final void selectScreen54() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(54);
    }

    private void selectScreen55() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(55);
    }

    public final void selectScreen56() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(56);
    }

    private void selectScreen57() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(57);
        // battleFlag is cleared only after the request is sent. Selectors 58, 60 and 61 do the
        // same, and the others leave it unchanged.
        battleFlag = 0;
    }

    private void selectScreen58() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(58);
        battleFlag = 0;
    }

    private void selectScreen59() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(59);
    }

    private void selectScreen60() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(60);
        battleFlag = 0;
    }

    private void selectScreen61() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(61);
        battleFlag = 0;
    }

    private void selectScreen62() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(62);
    }

    private void selectScreen63() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(63);
    }

    private void selectScreen64() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(64);
    }

    private void selectScreen65() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(65);
    }

    private void selectScreen66() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(66);
    }

    private void selectScreen67() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(67);
    }

    private void selectScreen68() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(68);
    }

    private void selectScreen69() {
        connectServer();
        bufferedState = gameState;
        gameState = 127;
        busy = true;
        sendRequest(69);
    }

    private void selectScreen70() {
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

    // Builds the channel id from four version bytes stored in /0.txt.
    private void loadVersionCode() {
        // /0.txt must hold at least seven bytes. Bytes 3 to 6 are each widened to a char on their
        // own, so a byte above 0x7F becomes a char between 0xFF80 and 0xFFFF.
        try {
            pakLoader = new PakArchive("/0.pak", true);

            byte[] n = pakLoader.readFile("/0.txt");
            char[] n2 = new char[4];

            for (int i = 0; i < 4; i++) {
                n2[i] = (char) (n[i + 3]);
            }

            for (int i = 0; i < 4; i++) {
                extraInfo += n2[i];
            }

            // The archive reference is dropped once the four bytes are copied.
            pakLoader = null;
            channel = "303" + extraInfo + "121" + "11LT02" + "003";
            System.out.println("" + channel);

        } catch (Exception ex) {
            // A missing pak, a short file or any other failure goes to AppConfig.onLoadError and
            // leaves channel unchanged.
            AppConfig.onLoadError();
            return;
        }
    }

}
