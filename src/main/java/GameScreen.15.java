import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The canvas also acts as the listener for the text-entry forms it opens and receives the network
 * task events through onTaskEvent.
 */
public final class GameScreen extends MainCanvas
   implements Runnable, CommandListener
{
   static int mode2 = 0;
   /**
    * The URL ends in "?" so that query parameters can be appended directly. serverIndex 0 selects
    * this URL and any other value selects backupServerUrl.
    */
   static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
   static String backupServerUrl = "http://server.example:8080/jhxq/RC?";
   static final String[] postLabels = {"作者名字：", "发言内容："};
   static final String[] boardTitles = {"游戏告示", "游戏论坛", "发表言论", "论坛精华"};
   Command newRoleCancelCommand;
   Command newRoleOkCommand;
   Command backCommand2 = new Command("返回", 2, 0);
   Command sendCommand = new Command("发送", 4, 0);
   Command nextPageCommand = new Command("下一页", 4, 0);
   Command prevPageCommand = new Command("上一页", 4, 0);
   TextField jiliaoField;
   byte serverIndex = 0;
   HttpDownloader dialog;
   static byte pendingAction;
   ItemGrid activeMenu;
   int menuIndex2 = 0;
   public static short[] iconCodes;
   TextField nameField;
   static final String[] statLabels;
   static byte subState;
   static byte gameState;
   public static boolean busy;
   public static boolean autoAttack;
   public static int frameCount;
   static PakArchive currentPak;
   static PakArchive imageLoader;
   public static Image backgroundImage2;
   int loadState;
   public static byte[] saveData;
   public static short[][] mapLayer4;
   public static short[][][] mapBlocks2;
   public static short[][][] collisionLayers;
   int[] itemIds;
   int mapRows;
   int tileWidth;
   int tileHeight;
   int cursorY;
   int hitSpriteId;
   ItemGrid loadSlotMenu;
   ItemGrid bottomMenu;
   public static short[] itemIds2;
   public static byte boxCount;
   public static short[] avatarIds;
   static final short[] slotX;
   static final short[] slotY;
   static final short[] slotWidth;
   static final short[] heightValues;
   Image[] dbImages;
   String nickname;
   ItemGrid chatMenu;
   int jiaoyiCount;
   String inputText;
   TextField inputField;
   String messageText2;
   Command confirmReplyCommand;
   Command clearReplyCommand;
   ItemGrid inviteDone;
   Command chatOkCommand;
   Command chatCancelCommand;
   Command letterTargetOkCommand;
   Command letterOk;
   Command letterCancelCommand;
   TextField chatField;
   Command idOkCommand;
   Command idSetCommand;
   Command idCancelCommand;
   TextField idField;
   Command attackOk;
   Command attackCancel;
   TextField attackTimeField;
   int reward;
   Command cityMsgOk;
   Command cityMsgBack;
   TextField messageField;
   Command inviteOkCommand;
   Command inviteCancelCommand;
   Command guildOkCommand;
   Command guildCancelCommand;
   TextField guildNameField;
   TextField bodyField;
   String codeText;
   String bodyText;
   Command bodyOkCommand;
   Command bodyCancelCommand;
   TextField contentField;
   String contentText;
   Command detailOkCommand;
   Command detailCancelCommand;
   Command extraOkCommand;
   Command extraCancelCommand;
   TextField extraField;
   String boardText;
   Command moreOkCommand;
   Command moreCancelCommand;
   TextField moreField;
   String moreText;
   Command gradeOkCommand;
   Command gradeCancelCommand;
   TextField gradeField;
   int deltaContribution;

   private ItemGrid createMainMenu()
   {
      ItemGrid grid = new ItemGrid(toImages(iconCodes), 45, 40, 4, 4);
      grid.cellWidth = 17;
      grid.cellHeight = 17;
      grid.padding = 1;
      grid.showBorder = false;
      grid.needsLayout = false;
      grid.focus();
      grid.isCircular = true;
      grid.reset();
      return grid;
   }

   /**
    * x of 0 selects the 84, 35, 4, 3 layout. Any other value uses the same layout as the main
    * menu.
    */
   private ItemGrid createMenu(int x) {
      ItemGrid grid = (x == 0) ?
        new ItemGrid(toImages(itemIds2), 84, 35, 4, 3) :
        new ItemGrid(toImages(itemIds2), 45, 40, 4, 4);
      grid.cellWidth = 17;
      grid.cellHeight = 17;
      grid.padding = 1;
      grid.showBorder = false;
      grid.needsLayout = false;
      grid.focus();
      grid.isCircular = true;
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
      grid.needsLayout = false;
      grid.setVisible(true);
      grid.isCircular = true;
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
         // dbImages[3]. Ids 180 to 184 each have their own icon, at 12 to 16, and every id above
         // 184 uses dbImages[17]. dbImages therefore needs 18 entries once such ids occur.
         if ((ids[i] >= 0) && (ids[i] < 15))
            images[i] = dbImages[0];
         else if ((ids[i] >= 15) && (ids[i] < 30))
            images[i] = dbImages[1];
         else if ((ids[i] >= 30) && (ids[i] < 45))
            images[i] = dbImages[2];
         else if ((ids[i] >= 45) && (ids[i] < 60))
            images[i] = dbImages[3];
         else if ((ids[i] >= 60) && (ids[i] < 75))
            images[i] = dbImages[4];
         else if ((ids[i] >= 75) && (ids[i] < 90))
            images[i] = dbImages[5];
         else if ((ids[i] >= 90) && (ids[i] < 105))
            images[i] = dbImages[6];
         else if ((ids[i] >= 105) && (ids[i] < 120))
            images[i] = dbImages[7];
         else if ((ids[i] >= 120) && (ids[i] < 135))
            images[i] = dbImages[8];
         else if ((ids[i] >= 135) && (ids[i] < 150))
            images[i] = dbImages[9];
         else if ((ids[i] >= 150) && (ids[i] < 165))
            images[i] = dbImages[10];
         else if ((ids[i] >= 165) && (ids[i] < 180))
            images[i] = dbImages[11];
         else if (ids[i] == 180)
            images[i] = dbImages[12];
         else if (ids[i] == 181)
            images[i] = dbImages[13];
         else if (ids[i] == 182)
            images[i] = dbImages[14];
         else if (ids[i] == 183)
            images[i] = dbImages[15];
         else if (ids[i] == 184)
            images[i] = dbImages[16];
         else if (ids[i] > 184)
            images[i] = dbImages[17];
      }
      return images;
   }

   private void loadRoleList()
   {
      String[] roleNames = new String[1];
      roleNames[0] = "新建角色";
      try {
         RecordStore localRecordStore;
         // The store is created if it is absent. When it holds no records, only the "new role"
         // entry remains. Any read failure is swallowed, and the list keeps whatever was filled in
         // before it.
         if ((localRecordStore = RecordStore.openRecordStore("ZG312RLS", true)).getNumRecords() > 0)
         {
            roleNames = new String[localRecordStore.getNumRecords() + 1];
            roleNames[0] = "新建角色";
            for (int index = 0; index < localRecordStore.getNumRecords(); index++)
            {
               // Record ids in a RecordStore start at 1, so list slot index + 1 holds record index
               // + 1 and slot 0 stays free for the "new role" entry.
               byte[] record = localRecordStore.getRecord(index + 1);
               ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(record);
               DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
               roleNames[index + 1] = localDataInputStream.readUTF();
               localDataInputStream.close();
               localByteArrayInputStream.close();
            }
         }
         localRecordStore.closeRecordStore();
      }
      catch (Exception localException)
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
      loadSlotMenu = new ItemGrid("选择角色", roleNames, 0, 0, 5 > roleNames.length ? roleNames.length : 5, 1, MainCanvas.w - 40);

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
            showMessage("读取" + boardTitles[0] + "...", 6000, true);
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
         repaintNow();
         return;
      case 1:
         switch (pendingAction) {
         case 0:
            repaintNow();
            showMessage("下载完成，保存数据！", 1000, false);
            break;
         case 1:
            // A reply of exactly "999999" means the client must be updated. A null reply sets
            // gameState to 11 and drops both menus, while any other reply is shown as a message.
            if (dialog.getContent() == null || dialog.getContent().compareTo("999999") != 0) {
               if (dialog.getContent() == null)
               {
                 gameState = 11;
                 activeMenu = null;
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
         repaintNow();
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
         // menus are cleared, so the screen has nothing left from the failed request.
         busy = false;
         showMessage("连接失败，请重试！", 1000, false);
         dialog = null;
         releaseResources();
         activeMenu = null;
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
      if (command == inviteOkCommand) {
         inputText = null;
         inputText = inputField.getString();
         // The form is closed only when the field yields a non-null string. Otherwise the handler
         // returns and the form stays up.
         if (inputText != null) {
            inputField = null;
            inviteOkCommand = null;
            inviteCancelCommand = null;
            AppConfig.display.setCurrent(this);
            gameState = 32;
            inviteDone.focus();
            submitInvite();
         }
         return;
      }
      if (command == inviteCancelCommand) {
         inputField = null;
         inviteOkCommand = null;
         inviteCancelCommand = null;
         AppConfig.display.setCurrent(this);
         AppConfig.display.setCurrent(this);
         gameState = 32;
         inviteDone.focus();
         return;
      }
      if (command == moreOkCommand) {
         moreText = moreField.getString();
         moreField = null;
         moreOkCommand = null;
         moreCancelCommand = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         submitMoreText();
         return;
      }
      if (command == moreCancelCommand) {
         moreField = null;
         moreOkCommand = null;
         moreCancelCommand = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         return;
      }
      if (command == gradeOkCommand) {
         deltaContribution = parseIntSafe(gradeField.getString());
         gradeOkCommand = null;
         gradeCancelCommand = null;
         gradeField = null;
         AppConfig.display.setCurrent(this);
         gameState = 32;
         submitContribution();
         return;
      }
      if (command == gradeCancelCommand) {
         gradeOkCommand = null;
         gradeCancelCommand = null;
         gradeField = null;
         AppConfig.display.setCurrent(this);
         gameState = 32;
         return;
      }
      if (command == bodyOkCommand) {
         contentText = contentField.getString();
         bodyOkCommand = null;
         bodyCancelCommand = null;
         contentField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         submitContent();
         return;
      }
      if (command == bodyCancelCommand) {
         bodyOkCommand = null;
         bodyCancelCommand = null;
         contentField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         return;
      }
      if (command == extraOkCommand) {
         boardText = extraField.getString();
         extraOkCommand = null;
         extraCancelCommand = null;
         extraField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         submitBoardText();
         return;
      }
      if (command == extraCancelCommand) {
         extraOkCommand = null;
         extraCancelCommand = null;
         extraField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         return;
      }
      if (command == detailOkCommand) {
         bodyText = bodyField.getString();
         detailOkCommand = null;
         detailCancelCommand = null;
         bodyField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         submitBody();
         return;
      }
      if (command == detailCancelCommand) {
         detailOkCommand = null;
         detailCancelCommand = null;
         bodyField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         return;
      }
      if (command == guildOkCommand) {
         codeText = guildNameField.getString();
         // Same name rules as for a new role. On refusal the form stays open and nothing is sent.
         if (codeText.trim().length() <= 0) return;
         if (codeText.indexOf("=") != -1) return;
         if (codeText.indexOf(",") != -1) return;
         if (codeText.indexOf("'") != -1) return;
         if (codeText.indexOf("\"") != -1) return;
         bodyText = bodyField.getString();
         guildOkCommand = null;
         guildCancelCommand = null;
         guildNameField = null;
         bodyField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         submitGuild();
         return;
      }
      if (command == guildCancelCommand) {
         guildOkCommand = null;
         guildCancelCommand = null;
         guildNameField = null;
         bodyField = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         return;
      }
      if (command == chatOkCommand) {
         inputText = null;
         inputText = inputField.getString();
         if (inputText != null) {
            chatOkCommand = null;
            chatCancelCommand = null;
            inputField = null;
            chatMenu = null;
            AppConfig.display.setCurrent(this);
            gameState = 70;
            submitChat();
         }
         return;
      }
      if (command == chatCancelCommand) {
         chatOkCommand = null;
         chatCancelCommand = null;
         inputField = null;
         chatMenu = null;
         AppConfig.display.setCurrent(this);
         gameState = 70;
         return;
      }
      if (command == letterTargetOkCommand) {
         inputText = null;
         inputText = inputField.getString();
         if (inputText != null) {
            letterTargetOkCommand = null;
            letterCancelCommand = null;
            inputField = null;
            gameState = 28;
            AppConfig.display.setCurrent(this);
         }
         return;
      }
      if (command == letterOk) {
         messageText2 = chatField.getString();
         letterOk = null;
         letterCancelCommand = null;
         chatField = null;
         gameState = 28;
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == letterCancelCommand) {
         letterTargetOkCommand = null;
         letterOk = null;
         letterCancelCommand = null;
         inputField = null;
         chatField = null;
         gameState = 28;
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == idOkCommand) {
         inputText = null;
         inputText = inputField.getString();
         if (inputText != null) {
            idOkCommand = null;
            idCancelCommand = null;
            inputField = null;
            gameState = 26;
            AppConfig.display.setCurrent(this);
         }
         return;
      }
      if (command == idSetCommand) {
         jiaoyiCount = parseIntSafe(idField.getString());
         idOkCommand = null;
         idCancelCommand = null;
         idField = null;
         gameState = 26;
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == idCancelCommand) {
         idOkCommand = null;
         idSetCommand = null;
         idCancelCommand = null;
         inputField = null;
         idField = null;
         gameState = 26;
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == clearReplyCommand) {
         nickname = "";
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == confirmReplyCommand) {
         nickname = messageField.getString();
         AppConfig.display.setCurrent(this);
         submitReply();
         return;
      }
      if (command == cityMsgBack) {
         nickname = "";
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == cityMsgOk) {
         nickname = messageField.getString();
         AppConfig.display.setCurrent(this);
         submitCityMessage();
         return;
      }
      if (command == attackCancel) {
         attackCancel = null;
         attackOk = null;
         attackTimeField = null;
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == attackOk) {
         reward = parseIntSafe(attackTimeField.getString());
         System.out.println("time=" + reward);
         AppConfig.display.setCurrent(this);
         gameState = 70;
         submitAttackTime();
         return;
      }
      if (command == newRoleCancelCommand) {
         newRoleCancelCommand = null;
         newRoleOkCommand = null;
         nameField = null;
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == newRoleOkCommand) {
         String str1;
         // Names that are blank after trimming, or that contain =, comma, ' or ", are refused with
         // no message. The form stays on screen because setCurrent is never reached.
         if ((str1 = nameField.getString()).trim().length() <= 0) return;
         if (str1.indexOf("=") != -1) return;
         if (str1.indexOf(",") != -1) return;
         if (str1.indexOf("'") != -1) return;
         if (str1.indexOf("\"") != -1) return;
         try {
            RecordStore localRecordStore = RecordStore.openRecordStore("ZG312RLS", true);
            for (int i3 = 1; i3 <= localRecordStore.getNumRecords(); i3++)
            {
               byte[] record = localRecordStore.getRecord(i3);
               ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(record);
               DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
               String savedName = localDataInputStream.readUTF();
               localDataInputStream.close();
               localByteArrayInputStream.close();
               // A name that already matches field 1 of a saved record, split on spaces, returns
               // early. The form stays on screen and nothing is saved.
               if (splitField(savedName, 1, " ").compareTo(str1) == 0) {
                  localRecordStore.closeRecordStore();
                  return;
               }
            }
            localRecordStore.closeRecordStore();
         } catch (Exception localException) {
         }
         // This runs even when the record store could not be read, because that exception is
         // swallowed above. The role list is rebuilt straight after so the new role shows in the
         // menu.
         saveRecord(str1, false, 0);
         loadRoleList();
         newRoleCancelCommand = null;
         newRoleOkCommand = null;
         nameField = null;
         AppConfig.display.setCurrent(this);
         return;
      }
      if (command == backCommand2) {
         AppConfig.display.setCurrent(this);
         activeMenu = null;
         bottomMenu = null;
         gameState = 70;
         if (saveData[0] == 1)
            return;
      } else if (command == sendCommand) {
         // Content that is null or only whitespace raises a warning, and the entry form stays
         // current.
         if (jiliaoField.getString() == null) {
            AppConfig.showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
            return;
         }
         if (jiliaoField.getString().trim().length() <= 0) {
            AppConfig.showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
            return;
         }

         sendChatMessage(jiliaoField.getString());
         AppConfig.display.setCurrent(this);
         gameState = 70;
         if (saveData[0] == 1)
            return;
      } else if (command == nextPageCommand) {
         menuIndex2++;
         // pendingAction has to be set before the request starts, because onTaskEvent uses it to
         // pick the progress text and to show the result as a text page.
         pendingAction = 3;
         initDialog();
         // menuIndex2 is zero-based while the page parameter is one-based. After the first "next",
         // menuIndex2 is 1 and the request asks for page=2.
         dialog.request(((serverIndex == 0 ? serverUrl : backupServerUrl) + "c=getMSG&j=" + 27
               + "&type=0&rc=5&page=" + (menuIndex2 + 1)).trim());
         gameState = 70;
      } else if (command == prevPageCommand) {
         menuIndex2--;
         pendingAction = 3;
         initDialog();
         dialog.request(((serverIndex == 0 ? serverUrl : backupServerUrl) + "c=getMSG&j=" + 27
               + "&type=0&rc=5&page=" + (menuIndex2 + 1)).trim());
         gameState = 70;
      }
   }
}
