import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameScreen extends MainCanvas implements Runnable, CommandListener {

  /**
   * This is static, so every GameScreen shares one value. It is sent as the last int of cases 2,
   * 3, 5, 6, 7 and 8, and before player.level in cases 4 and 15.
   */
  static int mode2 = 0;
  static final String[] menuTitles =
      new String[] {
        "\u6E38\u620F\u544A\u793A", "\u6E38\u620F\u8BBA\u575B", "\u53D1\u8868\u8A00\u8BBA", "\u8BBA\u575B\u7CBE\u534E"
      };

  private void initDialog() {
    dialog = new GameDialog();
    dialog.attach(this);
  }

  // Opens the server connection; the connection mode follows connectMode (0 or 1).
  private void connectServer() {
    connection = new Connection("203.0.113.10:12360", 200);
    // Only 0 selects mode 0; any other connectMode value, including negative ones, selects mode 1.
    if (connectMode == 0) {
      connection.mode = 0;
    } else {
      connection.mode = 1;
    }
    connection.start();
  }

  private boolean sendPacket(byte[] packet) throws Exception {
    return connection.send(packet);
  }

  Command okCommand;
  Command backCommand;
  /**
   * A command type of 4 is Command.OK in MIDP, with priority 0.
   */
  Command sendCommand = new Command("\u53d1\u9001", 4, 0);
  byte connectMode = 0;
  GameDialog dialog;
  Connection connection;
  int listOffset = 0;
  /**
   * Paging starts at 1. The page number is sent in cases 9, 13 and 43.
   */
  int currentPage = 1;
  ListMenu chatMenu3;
  byte armorType;
  static Renderer renderer;
  static Image cachedImage;
  boolean isBusy;
  String defaultName;
  int energy2;
  static Player player;

  public byte[] cityFlags;

  public int currentCity;
  public int pendingPrice;

  public static short[] itemIds2;
  public static byte[] itemCounts;
  public static byte[] itemLevels;
  public static short[] avatarIds;

  public static byte[] bankLevels;
  public static byte[] bankCounts;

  int buyPrice;
  int donationAmount;
  int gold;
  String nickname;
  ChatState chatRoom;
  byte classType;
  byte rankType;
  byte armorTypeSelected;
  int battleRound;
  String[] enemyNames;
  int battleOpponentId;
  int battleStyle;
  int battleResult;
  int lootType;
  int lootLevel;
  int lootCount;
  byte boxType;
  String currentName2;
  byte actionType;
  int jiaoyiIndex;
  int jiaoyiCount;
  String chatDraft;
  String messageText2;
  int coins;
  int missNei;
  int[] fightIds;
  int fightIndex;
  int armBoxIndex;
  String allianceName;
  String allianceTag;
  byte allianceRole;
  String[] memberIds;
  int menuIndex;
  String[] listLabels;
  int listIndex;
  int[] shopIds2;
  int selectedItemSlot;
  int bestCountSlot;
  int chosenCount;
  String guildName;
  int reward;
  String codeText;
  String bodyText;
  String contentText;
  String boardText;
  String moreText;
  int deltaContribution;

  // Builds the request packet of the given type and sends it; failures are ignored.
  // Unknown types still send an empty packet.
  private void sendRequest(int type) {
    try {
      PacketWriter out = new PacketWriter();
      switch (type) {

          // Every request starts with the same header: int 0, int 1, the type code as an int, then
          // currentName2. The type code always equals the case label, so keep the two in step when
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
              out.writeInt(2);                    out.writeString(this.currentName2);
              out.writeInt(this.currentCity);
              out.writeInt(mode2);
              break;

          case 3:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(3);                    out.writeString(this.currentName2);
              // actionType is written as one byte, while the other byte fields such as classType,
              // rankType and boxType are widened to int.
              out.writeByte(this.actionType);
              out.writeInt(mode2);
              break;

          case 4:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(4);                    out.writeString(this.currentName2);
              out.writeInt(this.currentCity);
              out.writeInt(pendingPrice);
              out.writeInt(mode2);
              // player is static and must already be set; a null player makes this case throw, and
              // the request is dropped.
              out.writeInt(player.level);
              break;

          case 5:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(5);                    out.writeString(this.currentName2);
              out.writeInt(this.currentCity);
              out.writeString(this.nickname);
              out.writeInt(mode2);
              break;

          case 6:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(6);                    out.writeString(this.currentName2);
              out.writeInt(this.currentCity);
              out.writeInt(pendingPrice);
              out.writeInt(mode2);
              break;

          case 7:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(7);                    out.writeString(this.currentName2);
              out.writeInt(this.currentCity);
              out.writeString(this.nickname);
              out.writeInt(mode2);
              break;

          case 8:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(8);                    out.writeString(this.currentName2);
              out.writeInt(this.currentCity);
              out.writeInt(mode2);
              break;

          case 9:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(9);                    out.writeString(this.currentName2);
              // armorTypeSelected goes before armorType, and both bytes are sent as ints.
              out.writeInt(this.armorTypeSelected); out.writeInt(this.armorType);
              out.writeInt(this.currentPage);
              break;

          case 10:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(10);                   out.writeString(this.currentName2);
              out.writeInt(this.buyPrice);  out.writeInt(player.level);
              break;

          case 11:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(11);            out.writeString(this.currentName2);
              // selectedIndex() is read three times and must be a valid index into itemIds2,
              // itemCounts and itemLevels. A byte count is widened by sign extension, so a stored
              // -1 is sent as int -1.
              out.writeShort(this.itemIds2[this.chatMenu3.selectedIndex()]);
              out.writeInt(this.itemCounts[this.chatMenu3.selectedIndex()]);
              out.writeInt(this.itemLevels[this.chatMenu3.selectedIndex()]);
              out.writeInt(this.donationAmount);
              break;

          // This request carries only the header; the type code alone tells the server what is
          // wanted. Cases 17, 19, 25 and the others with no body follow the same form.
          case 12:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(12);                   out.writeString(this.currentName2);
              break;

          case 13:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(13);                   out.writeString(this.currentName2);
              out.writeInt(this.currentPage);
              break;

          case 14:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(14);                   out.writeString(this.currentName2);
              out.writeInt(this.buyPrice);
              break;

          case 15:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(15);                   out.writeString(this.currentName2);
              out.writeInt(this.currentCity);
              out.writeInt(mode2);
              out.writeInt(player.level);
              break;

          case 16:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(16);                   out.writeString(this.currentName2);
              System.out.println("jiaoyinum="+this.jiaoyiIndex);
              // jiaoyiIndex picks one slot across all three item arrays, so it must be in range
              // for each of them.
              out.writeShort(this.itemIds2[this.jiaoyiIndex]);
              out.writeInt(this.itemCounts[this.jiaoyiIndex]);
              out.writeInt(this.itemLevels[this.jiaoyiIndex]);
              out.writeInt(this.jiaoyiCount);
              out.writeString(this.chatDraft);
              break;

          case 17:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(17);                   out.writeString(this.currentName2);
              break;

          case 18:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(18);                   out.writeString(this.currentName2);
              out.writeInt(this.rankType);
              break;

          case 19:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(19);                   out.writeString(this.currentName2);
              break;

          case 20:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(20);                   out.writeString(this.currentName2);
              System.out.println("ff="+fightIds[fightIndex]);
              out.writeInt(fightIds[fightIndex]);
              break;

          case 21:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(21);                   out.writeString(this.currentName2);
              out.writeInt(fightIds[fightIndex]);
              break;

          case 22:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(22);                   out.writeString(this.currentName2);
              out.writeString(player.label2);
              out.writeString(chatDraft);
              out.writeString(this.messageText2);
              // The request ends with a fixed zero byte after the three strings.
              out.writeByte((byte) 0);
              break;

          case 23:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(23);                   out.writeString(this.currentName2);
              // armBoxIndex indexes the static item arrays the same way jiaoyiIndex does in case
              // 16.
              out.writeShort(itemIds2[this.armBoxIndex]);
              out.writeInt(itemCounts[this.armBoxIndex]);
              System.out.println("armboxtype[wulevelupnum]="+itemLevels[this.armBoxIndex]);
              out.writeInt(this.itemLevels[this.armBoxIndex]) ;
              break;

          case 24:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(24);                   out.writeString(this.currentName2);
              out.writeString(player.label2);        out.writeString(this.chatDraft);
              break;

          case 25:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(25);                   out.writeString(this.currentName2);
              break;

          case 26:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(26);                   out.writeString(this.currentName2);
              out.writeInt(player.level);
              break;

          case 27:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(27);                   out.writeString(this.currentName2);
              break;

          // full character snapshot, followed by 36 item records and 4 bank records
          case 28:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(28);                   out.writeString(this.currentName2);
              out.writeString(player.label2);
              out.writeInt(player.level);
              out.writeInt(player.experience);
              out.writeInt(gold);
              out.writeInt(energy2);
              out.writeInt(player.hp);
              out.writeInt(player.mp);
              out.writeInt(player.attack);
              out.writeInt(player.posX);
              out.writeInt(player.posY);
              out.writeInt(player.posZ);
              out.writeInt(player.speed);
              out.writeInt(player.posW);
              out.writeInt(player.pendingSlotB);
              out.writeInt(player.pendingX);
              out.writeInt(player.pendingY);
              out.writeInt(player.pendingZ);
              out.writeInt(player.pendingSlotA);
              out.writeInt(player.counter);
              // cityFlags needs at least two entries; only the first two are sent.
              out.writeByte(cityFlags[0]);
              out.writeByte(cityFlags[1]);
              out.writeString(this.allianceName);
              out.writeString(this.allianceTag);
              System.out.println("ismengzhu="+allianceRole);
              out.writeByte(allianceRole);
              System.out.println("missnum="+coins);
              out.writeInt(this.coins);
              System.out.println("missnei="+missNei);
              out.writeInt(this.missNei);
              out.writeString(this.guildName);
              // The item arrays must hold at least 36 entries, and avatarIds, bankLevels and
              // bankCounts at least 4. Here each count and level goes out as a single byte, while
              // cases 11, 16 and 23 send the same values widened to int.
              for (int i = 0; i < 36; i++) {
               out.writeShort(this.itemIds2[i]);
               out.writeByte(this.itemCounts[i]);
               out.writeByte(itemLevels[i]);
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
              out.writeInt(29);                   out.writeString(this.currentName2);
              System.out.println("roleName="+this.defaultName);
              out.writeString(this.defaultName);        out.writeString(this.moreText);
              break;

          case 30:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(30);                   out.writeString(this.currentName2);
              out.writeString(this.codeText);         out.writeString(this.bodyText);
              break;

          case 31:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(31);                   out.writeString(this.currentName2);
              break;

          case 32:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(32);                   out.writeString(this.currentName2);
              break;

          case 33:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(33);                   out.writeString(this.currentName2);
              // menuIndex must index memberIds; cases 33 and 34 send the same string and differ
              // only in the type code.
              out.writeString(this.memberIds[this.menuIndex]);
              break;

          case 34:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(34);                   out.writeString(this.currentName2);
              out.writeString(this.memberIds[this.menuIndex]);
              break;

          case 35:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(35);                   out.writeString(this.currentName2);
              break;

          case 36:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(36);                   out.writeString(this.currentName2);
              break;

          case 37:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(37);                   out.writeString(this.currentName2);
              // listIndex must index listLabels; cases 37, 38, 39 and 41 share this lookup.
              out.writeString(this.listLabels[this.listIndex]);
              break;

          case 38:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(38);                   out.writeString(this.currentName2);
              out.writeString(this.listLabels[this.listIndex]);
              break;

          case 39:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(39);                   out.writeString(this.currentName2);
              out.writeString(this.listLabels[this.listIndex]);
              break;

          case 40:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(40);                   out.writeString(this.currentName2);
              break;

          case 41:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(41);                   out.writeString(this.currentName2);
              out.writeString(this.listLabels[this.listIndex]);
              out.writeInt(this.deltaContribution);
              break;

          case 42:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(42);                   out.writeString(this.currentName2);
              break;

          case 43:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(43);                   out.writeString(this.currentName2);
              out.writeInt(this.currentPage);
              break;

          case 44:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(44);                   out.writeString(this.currentName2);
              out.writeString(this.chatDraft);
              // selectedItemSlot indexes shopIds2, and the id is sent after the chatDraft string.
              out.writeInt(this.shopIds2[selectedItemSlot]);
              break;

          case 45:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(45);                   out.writeString(this.currentName2);
              out.writeString(this.contentText);
              break;

          case 46:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(46);                   out.writeString(this.currentName2);
              out.writeString(this.bodyText);
              break;

          case 47:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(47);                   out.writeString(this.currentName2);
              out.writeString(this.boardText);
              break;

          case 48:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(48);                   out.writeString(this.currentName2);
              out.writeInt(this.bestCountSlot);
              break;

          case 49:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(49);                   out.writeString(this.currentName2);
              out.writeInt(this.currentCity);
              out.writeInt(this.reward);
              break;

          case 50:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(50);                   out.writeString(this.currentName2);
              // fightIndex must index fightIds, as in cases 20 and 21.
              out.writeInt(this.fightIds[this.fightIndex]);
              out.writeInt(this.chosenCount);
              break;

          case 51:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(51);                   out.writeString(this.currentName2);
              break;

          case 52:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(52);                   out.writeString(this.currentName2);
              break;

          case 53:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(53);                   out.writeString(this.currentName2);
              // chatMode is static on ChatState, so it is shared rather than read from chatRoom.
              // optionIndex must be a valid index into chatRoom.options.
              out.writeInt(ChatState.chatMode);
              out.writeInt(chatRoom.counter);
              System.out.println("chat.biaoqingindex="+chatRoom.emoteIndex);
              out.writeInt(chatRoom.emoteIndex);
              out.writeInt(chatRoom.inputFlag);
              out.writeInt(chatRoom.options[chatRoom.optionIndex]);
              out.writeString(chatRoom.messageText);
              break;

          case 54:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(54);                   out.writeString(this.currentName2);
              out.writeInt(chatRoom.menuIndex);
              break;


          case 55:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(55);                   out.writeString(this.currentName2);
              break;

          case 56:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(56);                   out.writeString(this.currentName2);
              out.writeInt(ChatState.chatMode);
              break;

          case 57:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(57);                   out.writeString(this.currentName2);
              out.writeInt(player.level);
              // Each stat is sent as its base value plus its pending bonus, for example mp 50 plus
              // pendingX 10 sends 60. The pairing is fixed: mp with pendingX, posY with pendingY,
              // posZ with pendingZ and posW with pendingSlotA. Case 28 sends the same fields
              // separately, not summed.
              out.writeInt(player.mp + player.pendingX);
              out.writeInt(player.posY + player.pendingY);
              out.writeInt(player.posZ + player.pendingZ);
              out.writeInt(player.posW + player.pendingSlotA);
              break;

          case 58:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(58);                   out.writeString(this.currentName2);
              out.writeInt(this.battleRound);
              break;

          case 59:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(59);                   out.writeString(this.currentName2);
              break;

          case 60:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(60);                   out.writeString(this.currentName2);
              // battleOpponentId is used as an index into enemyNames, not sent as a number itself.
              out.writeString(this.enemyNames[this.battleOpponentId]);
              out.writeInt(this.battleStyle);
              break;

          case 61:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(61);                   out.writeString(this.currentName2);
              out.writeInt(this.battleResult);
              break;

          case 62:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(62);                   out.writeString(this.currentName2);
              out.writeInt(this.lootType);
              out.writeInt(this.lootLevel);
              out.writeInt(this.lootCount);
              break;

          case 63:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(63);                   out.writeString(this.currentName2);
              out.writeInt(this.boxType);
              break;

          case 64:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(64);                   out.writeString(this.currentName2);
              break;

          case 65:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(65);                   out.writeString(this.currentName2);
              break;

          case 66:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(66);                   out.writeString(this.currentName2);
              break;

          case 67:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(67);                   out.writeString(this.currentName2);
              break;

          case 68:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(68);                   out.writeString(this.currentName2);
              break;

          case 69:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(69);                   out.writeString(this.currentName2);
              break;

          case 70:
              out.writeInt(0);
              out.writeInt(1);
              out.writeInt(70);                   out.writeString(this.currentName2);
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
}
