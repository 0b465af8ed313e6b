/*
 * Keeps a chat room's entries in three lists that refresh clears and that addOnline, addAway and
 * addOffline fill again. The lists are flattened into display lines, and key presses become
 * scrolling, refreshes, friend-list requests or message entry. A message goes through a TextBox:
 * commandAction restores the game screen, stores the trimmed text in messageText and bumps counter
 * before asking GameScreen to send. It also clears lastUpdate, so the next update call refreshes
 * the room. While listReady is set, paint and the up and down keys work on friendNames instead of
 * the room lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The chat-room screen of state 21. It shows the room's entries ("name,id,text") that reply 54
 * brings, online first, then away, then offline, whatever hideOffline holds, and sends
 * through GameScreen: a message (requestChatSend), a refresh (requestChatRefresh), the friend list
 * (requestChatRecipients). Keys: 5 or the left soft key writes a message, 1 refreshes, 3 asks for the
 * friends, up and down scroll, the right soft key leaves. While the friend list that reply 56 brings
 * is shown (listReady), up and down choose in it and 5 writes to the one chosen.
 */
public class ChatState implements CommandListener {
    /** Sent with requests 53 and 56: 0 is the room. */
    static int chatMode;
    static boolean hideOffline;

    final String name;
    final int width;
    final int height;
    /** Messages sent from this screen. */
    int counter;
    int emoteIndex;
    int inputFlag;
    /** Recipient ids; 0 is everyone. */
    int[] recipientIds = {0};
    int recipientIndex;
    int menuIndex;
    String messageText;
    boolean listReady;
    int pageIndex;
    int rank;
    long lastUpdate;
    String[] friendNames;
    String[] friendIds;
    boolean finished;

    private final Vector online = new Vector();
    private final Vector away = new Vector();
    private final Vector offline = new Vector();
    TextBox input;
    final Command sendCommand = new Command("\u53d1\u9001", Command.OK, 0);
    private final Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);

    public ChatState(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    void addOnline(String entry) {
        online.addElement(entry);
    }

    void addAway(String entry) {
        away.addElement(entry);
    }

    void addOffline(String entry) {
        offline.addElement(entry);
    }

    /** The lines shown: "name: text" for each entry. */
    Vector lines() {
        Vector lines = new Vector();
        Vector[] lists = {online, away, offline};
        for (int l = 0; l < lists.length; l++) {
            for (int i = 0; i < lists[l].size(); i++) {
                String entry = (String) lists[l].elementAt(i);
                // For "Ann,12,hi, there", first is 3 and second is 6, so the line is "Ann: hi,
                // there". The id between the commas is dropped, and the text may itself hold
                // commas.
                int first = entry.indexOf(',');
                int second = entry.indexOf(',', first + 1);
                lines.addElement(entry.substring(0, first) + ": " + entry.substring(second + 1));
            }
        }
        return lines;
    }

    /** Each frame: the room is asked for its entries when the screen opens and after a message. */
    void update() {
        // A lastUpdate of 0 means the entries have not been fetched. It is set on the first frame
        // and cleared by commandAction after a send, so there is one refresh per opening or per
        // message.
        if (lastUpdate == 0) {
            lastUpdate = System.currentTimeMillis();
            refresh();
        }
    }

    private void refresh() {
        online.removeAllElements();
        away.removeAllElements();
        offline.removeAllElements();
        menuIndex = pageIndex;
        AppConfig.config.requestChatRefresh();
    }

    void handleKey(int key) {
        switch (key) {
            case 1:
            case Canvas.KEY_NUM2:
                // In the friend list the choice stops at the first name. Otherwise the first shown
                // line stops at 0.
                if (listReady) {
                    recipientIndex = Math.max(0, recipientIndex - 1);
                } else if (pageIndex > 0) {
                    pageIndex--;
                }
                break;
            case 2:
            case Canvas.KEY_NUM8:
                if (listReady) {
                    // friendNames must be set while listReady holds. The choice stops at the last
                    // name.
                    recipientIndex = Math.min(friendNames.length - 1, recipientIndex + 1);
                } else if (pageIndex < lines().size() - 1) {
                    pageIndex++;
                }
                break;
            case Canvas.KEY_NUM1:
                refresh();
                break;
            case Canvas.KEY_NUM3:
                recipientIndex = 0;
                AppConfig.config.requestChatRecipients();
                break;
            case 5:
            case 6:
            case Canvas.KEY_NUM5:
                if (listReady) {
                    // Every id in friendIds is parsed into recipientIds, not only the chosen one.
                    // An id that is not a number makes parseInt throw NumberFormatException.
                    recipientIds = new int[friendIds.length];
                    for (int i = 0; i < recipientIds.length; i++) {
                        recipientIds[i] = Integer.parseInt(friendIds[i]);
                    }
                    listReady = false;
                }
                // The box holds at most 60 characters, and its title is the room name.
                input = new TextBox(name, "", 60, TextField.ANY);
                input.addCommand(sendCommand);
                input.addCommand(backCommand);
                input.setCommandListener(this);
                AppConfig.display.setCurrent(input);
                break;
            // This only sets finished. Nothing in this class leaves the screen.
            case 7:
                finished = true;
                break;
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // The game screen comes back for both commands. A back command or blank text sends nothing
        // and leaves lastUpdate as it was.
        AppConfig.display.setCurrent(AppConfig.config);
        String text = input.getString().trim();
        input = null;
        if (command == sendCommand && text.length() > 0) {
            messageText = text;
            counter++;
            // Clearing lastUpdate makes the next update call clear the lists and ask for the room
            // again.
            lastUpdate = 0;
            AppConfig.config.requestChatSend();
        }
    }

    void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(MainCanvas.smallFont);
        g.setColor(0xffff00);
        g.drawString(name, 4, 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        int lineHeight = MainCanvas.smallFont.getHeight();
        Vector lines = lines();
        if (listReady) {
            lines = new Vector();
            for (int i = 0; i < friendNames.length; i++) {
                lines.addElement((i == recipientIndex ? "> " : "  ") + friendNames[i]);
            }
        }
        // With lineHeight 12 and height 200, lines start at y 18 and are drawn while y is below
        // 176. That gives 14 lines, at 18 through 174, and leaves room for the two soft-key
        // labels.
        int y = lineHeight + 6;
        // The friend list always draws from its first name, whatever pageIndex holds.
        for (int i = listReady ? 0 : pageIndex; i < lines.size() && y < height - 2 * lineHeight; i++) {
            g.drawString((String) lines.elementAt(i), 4, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        g.drawString("\u53d1\u8a00", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u8fd4\u56de", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
