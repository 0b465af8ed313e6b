import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * This canvas routes each key press by gameState to the focused menu or to game actions, and moves
 * between states as menus open and close.
 */
public final class GameScreen extends MainCanvas implements Runnable,
  CommandListener {
  /**
   * Values 0 to 3 pick the own-name city rules and 4 picks the alliance rules.
   */
  static int mode2 = 0;

  static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
  static String backupServerUrl = "http://www.game.example:8080/jhxq/RC?";
  static final String[] authorLabels = { "作者名字：", "发言内容：" };
  static final String[] menuTitles = { "游戏告示", "游戏论坛", "发表言论", "论坛精华" };
  Command command;
  Command backCommand = new Command("返回", 2, 0);
  Command nextPageCommand = new Command("下一页", 4, 0);
  Command prevPageCommand = new Command("上一页", 4, 0);

  ItemGrid activeMenu;

  int menuIndex2 = 0;
  int currentPage = 1;
  ItemGrid confirmDialog2;
  ItemGrid itemMenu;
  ItemGrid buyTypeMenu;
  ItemGrid armorMenu;
  ItemGrid chatMenu3;
  public static byte[] byteData;

  static final String[] classNames = { "通用", "战士", "射手", "术士" };
  static final String[] yesNoOptions = { "是", "否" };
  static final String[] choiceStrings;
  static final String[] battleMenuNames;
  static final String[] actionLabels;
  static final String[] chatMenuNames;

  /**
   * The state to return to when a menu or dialog opened on top of it is closed.
   */
  byte savedState;
  static byte gameState;

  public static boolean key1Held;
  public static boolean downKeyPressed;
  public static boolean key3Held;
  public static boolean connected;
  public static boolean busy;
  public static boolean autoAttack;

  static PakFile currentPak;
  static PakFile imageLoader;

  public static Image[] arrowImages;
  public static Image cityImage;

  /**
   * The main menu entry, always kept between 0 and 3.
   */
  int menuCursor;
  int loadState;
  public static byte[] saveData;
  public static int energy;
  static boolean debugFlagB;
  public static Image[] battleIcons;
  public static short[][] mapGrid;

  int cursorX;
  int cursorY2;
  int errorCode;
  int[] blockIds;
  int clickCount;
  ItemGrid loadSlotMenu;
  ItemGrid bottomMenu;
  ItemGrid cityMenu;
  ItemGrid helpMenu;
  ItemGrid helpPanel;
  ItemGrid panelD;
  ItemGrid optionMenu;
  ItemGrid helpMenu2;
  public static int gameMode;
  static Player player;

  boolean cursorOnWall;
  /**
   * Index into cityFlags and cityDescs for the entry under the cursor.
   */
  int cursorIndex;
  public byte[] cityFlags;
  public String[] cityDescs;
  public int currentCity;
  ItemGrid chatDialog;
  ItemGrid currentMenu;
  ItemGrid equipSourceMenu;
  ItemGrid buyMenu;
  ItemGrid auctionMenu;
  ItemGrid donationPanel;
  ItemGrid confirmSellDialog;
  /**
   * Parallel arrays indexed by slot. An id of -1 marks an empty slot.
   */
  public static short[] itemIds2;
  public static byte[] itemCounts;
  public static byte[] itemLevels;
  int donationAmount;
  /**
   * Digits typed into donationAmount so far, at most 9.
   */
  byte digitCount;
  int dialogOffset;
  Image dialogIcon;
  String[] dialogLines;
  SoundPlayer audio;
  SoundPlayer effectSound;
  ItemGrid characterMenu;
  ItemGrid chatInput;
  ItemGrid overlayMenu;
  Image[] biaoImages;
  static Image cachedImageA2;
  static Image cachedImageB2;
  static Image cachedImageC;
  static Image cachedImageD;
  ItemGrid confirmMenu;
  static Image soldierImage1;
  static Image soldierImage2;
  static Image[] flashImages;
  Image[] skillImages;
  static Image[] fireImages2;
  ChatState chatRoom;
  ItemGrid chatRoomMenu;
  ItemGrid heroMenu;
  ItemGrid cityMenu2;
  ItemGrid armorTypeMenuObj;
  ItemGrid classMenu;
  ParticleEffect animation;

  ItemGrid battleMenu2;
  ItemGrid commandMenu;
  ItemGrid commandPrompt;
  int battlePhase;
  byte battleFlag;
  ItemGrid battleMenu;

  Image backgroundImage4;
  /**
   * The selected box, always kept between 1 and 5.
   */
  byte boxType;
  static final String[] tradeMenuOptions;
  static final String[] npcNames;
  ItemGrid gameScreen;
  ItemGrid panelGA;
  ItemGrid allianceMenu;
  ItemGrid confirmDialog;
  ItemGrid chatMenu;
  ItemGrid blacksmithMenu;
  String currentName2;
  byte actionType;
  ItemGrid chooseMenu;
  ItemGrid chooseMenu2;
  ItemGrid buyMenu2;
  boolean buying;
  String chatDraft;
  byte priceFocus;
  ItemGrid letterPanel;
  String messageText2;
  byte focusIndex;
  ItemGrid itemMenuB;
  ItemGrid confirmMenu2;
  ItemGrid mailMenu;
  String[] mailLines;

  ItemGrid challengeMenu;
  ItemGrid attackMenu;

  String allianceName;
  byte allianceRole;

  ItemGrid allianceAdminMenu;
  ItemGrid allianceMenu2;
  ItemGrid inviteMenu;
  boolean allianceVisible;
  ItemGrid allianceMenu3;
  ItemGrid allianceActionMenu;
  ItemGrid inviteDone;
  ItemGrid itemActionMenu;
  ItemGrid messageMenu;
  ItemGrid chatMenu2;
  int messageIndex;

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
        if (player.state == 15 || player.locked) {
          return;
        }
        // clickCount starts again at 0 on every press. It reaches 1 only when this press moves the
        // player from state 0 into state 5.
        this.clickCount = 0;
        if (player.state == 0) {
          player.setState((byte) 5);
          this.clickCount += 1;
          System.currentTimeMillis();
          return;
        }
        return;
      case 6:
        // The menu is opened on top of state 11. savedState records where it came from, and
        // closing cityMenu in state 19 goes back to 11.
        this.cityMenu = new ItemGrid(null, battleMenuNames, 22,
            100, battleMenuNames.length, 1, speed + 55);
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
        if (player.level < 2 || player.mana < 4
            || player.locked) {
          if (player.mana < 4) {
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
          player.mana -= 4;
          return;
        }
        return;
      case Canvas.KEY_NUM3:
        // Needs level 7 and 20 mana, following the same check order as the key 1 skill.
        if (player.level < 7 || player.mana < 20
            || player.locked) {
          if (player.mana < 20) {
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
          player.mana -= 20;
          return;
        }
        return;
      case Canvas.KEY_NUM7:
        // Needs level 12 and 35 mana.
        if (player.level < 12 || player.mana < 35
            || player.locked) {
          if (player.mana < 35) {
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
          player.mana -= 35;
          return;
        }
        return;
      case Canvas.KEY_NUM9:
        // Needs level 15 and 50 mana. Four single images and one frame strip are loaded before the
        // state is set.
        if (player.level < 15 || player.mana < 50
            || player.locked) {
          if (player.mana < 50) {
            showNotice("法力不足50", 1000, false);
            return;
          }
          if (player.level < 15) {
            showNotice("等级不足,需要15级", 1000, false);
          }
          return;
        }
        if (player.state == 0) {
          this.cachedImageA2 = imageLoader
              .getImage("/t0.png");
          this.cachedImageB2 = imageLoader
              .getImage("/wu.png");
          this.cachedImageC = imageLoader
              .getImage("/shuang.png");
          this.cachedImageD = imageLoader
              .getImage("/zhan.png");
          this.flashImages = splitImage(
              imageLoader.getImage("/dian.png"), 31, 123);
          player.setState((byte) 14);
          player.mana -= 50;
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
      endBattle();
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
      if (this.confirmDialog2 != null
          && this.confirmDialog2.isFocused()) {
        this.confirmDialog2.handleKey(keyCode2);
        // The null re-check stops a second close when the field is already null after handleKey.
        if (keyCode2 != 7 && keyCode2 != -11
            || this.confirmDialog2 == null) {
          return;
        }
        this.confirmDialog2 = null;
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
      leaveChat();
      return;
    case 22:
      if (this.battleMenu2 != null && this.battleMenu2.isFocused()) {
        this.battleMenu2.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.battleMenu2 = null;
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
          openCommandOptions();
        }
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        closeCommandMenu();
        return;
      }
      if (keyCode2 != 7) {
        return;
      }
      closeCommandMenu();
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
          // The phase changes before confirmChoice runs, so further keys in phase 1 are ignored.
          this.battlePhase = 2;
          confirmChoice();
          return;
        default:
          return;
        }
      default:
        return;
      }
    case 25:
      // This block does not return, so the hero menu check below also runs on the same key.
      if (this.cityMenu2 != null && this.cityMenu2.isFocused()) {
        this.cityMenu2.handleKey(keyCode2);
        if (keyCode2 == 7 || keyCode2 == -11) {
          gameState = 70;
          this.cityMenu2 = null;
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
          openTradeOptions();
          return;
        case 7:
          this.buying = false;
          gameState = 70;
          this.buyMenu2 = null;
          return;
        default:
          return;
        }
      }
      if (this.buyMenu2 != null && this.buyMenu2.isFocused()) {
        this.buyMenu2.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.buyMenu2 = null;
        return;
      }
      return;
    case 27:
      if (this.itemMenuB != null && this.itemMenuB.isFocused()) {
        this.itemMenuB.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.itemMenuB = null;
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
        this.focusIndex = 0;
        return;
      case 2:
      case Canvas.KEY_NUM8:
        this.focusIndex = 1;
        return;
      case 5:
      case Canvas.KEY_NUM5:
        // focusIndex chooses the form that key 5 opens, in the same way as priceFocus in state 26.
        if (this.focusIndex == 0) {
          showSendForm();
          return;
        }
        showLetterForm();
        return;
      case 6:
        openLetterOptions();
        return;
      case 7:
        gameState = 70;
        return;
      default:
        return;
      }
    case 29:
      if (this.messageMenu != null && this.messageMenu.isFocused()) {
        this.messageMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.messageMenu = null;
        this.mailLines = null;
        gameState = 70;
        return;
      }
      if (this.mailLines != null) {
        switch (keyCode2) {
        case 1:
          if (this.messageIndex > 0) {
            this.messageIndex += 5;
            break;
          }
          this.messageIndex = 0;
          break;
        case 2:
          this.messageIndex -= 5;
          break;
        default:
          break;
        }
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.mailLines = null;
        gameState = 70;
        return;
      }
      if (this.itemActionMenu != null
          && this.itemActionMenu.isFocused()) {
        this.itemActionMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.mailMenu.focus();
        this.itemActionMenu = null;
        return;
      }
      if (this.mailMenu != null && this.mailMenu.isFocused()) {
        this.mailMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.mailMenu = null;
        return;
      }
      return;
    case 30:
      if (this.challengeMenu != null && this.challengeMenu.isFocused()) {
        this.challengeMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.challengeMenu = null;
        gameState = 11;
        return;
      }
      return;
    case 31:
      if (this.attackMenu != null && this.attackMenu.isFocused()) {
        this.attackMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.attackMenu = null;
        return;
      }
      return;
    case 32:
      if (this.inviteDone != null && this.inviteDone.isFocused()) {
        this.inviteDone.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.inviteDone = null;
        gameState = 70;
        return;
      }
      if (this.allianceActionMenu != null
          && this.allianceActionMenu.isFocused()) {
        this.allianceActionMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.allianceActionMenu = null;
        this.allianceMenu3.focus();
        return;
      }
      if (this.allianceMenu3 != null && this.allianceMenu3.isFocused()) {
        this.allianceMenu3.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.allianceMenu3 = null;
        gameState = 70;
        return;
      }
      if (this.inviteMenu != null && this.inviteMenu.isFocused()) {
        this.inviteMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.inviteMenu = null;
        this.allianceMenu2.focus();
        return;
      }
      if (this.allianceMenu2 != null && this.allianceMenu2.isFocused()) {
        this.allianceMenu2.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.allianceMenu2 = null;
        return;
      }
      if (this.allianceAdminMenu != null
          && this.allianceAdminMenu.isFocused()) {
        this.allianceAdminMenu.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.allianceAdminMenu = null;
        return;
      }
      if (this.allianceVisible) {
        this.allianceVisible = false;
        gameState = 70;
        return;
      }
      return;
    case 33:
      if (this.chatMenu2 != null && this.chatMenu2.isFocused()) {
        this.chatMenu2.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        gameState = 70;
        this.chatMenu2 = null;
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
      this.activeMenu.handleKey(keyCode2);
      // Only key 7 closes this menu, and it goes back to state 18.
      if (keyCode2 != 7) {
        return;
      }
      gameState = 18;
      this.activeMenu = null;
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
      if (this.confirmDialog2 != null
          && this.confirmDialog2.isFocused()) {
        this.confirmDialog2.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11
            || this.confirmDialog2 == null) {
          return;
        }
        this.confirmDialog2 = null;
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
      if (this.confirmDialog2 != null
          && this.confirmDialog2.isFocused()) {
        this.confirmDialog2.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11
            || this.confirmDialog2 == null) {
          return;
        }
        this.confirmDialog2 = null;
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
      // While chatDialog is focused it takes every key, so helpMenu2 cannot close underneath it.
      this.helpMenu2.handleKey(keyCode2);
      if (keyCode2 != 7 && keyCode2 != -11) {
        return;
      }
      this.helpMenu2 = null;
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
      if (this.donationPanel != null && this.donationPanel.isFocused()) {
        // Keys 48 to 57 are the digit keys (Canvas.KEY_NUM0 to KEY_NUM9), and each digit is
        // appended in decimal. Typing 1, 2, 3 gives 1, then 12, then 123. The nine-digit cap keeps
        // the amount at most 999,999,999, below the int limit of 2,147,483,647.
        if (this.digitCount < 9 && keyCode2 >= 48 && keyCode2 <= 57) {
          this.donationAmount = this.donationAmount * 10
              + (keyCode2 - 48);
          this.digitCount += 1;
        }
        // Keys 5 and 6 confirm the donation and hand focus back to chatMenu3. The method does not
        // return here, so the close check below still runs.
        if (keyCode2 == 5
            || keyCode2 == 6) {
          confirmDonation();
          this.donationPanel = null;
          this.chatMenu3.focus();
        }
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.donationPanel = null;
        this.chatMenu3.focus();
        return;
      }
      if (this.chatMenu3.isFocused()) {
        this.chatMenu3.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.chatMenu3 = null;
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
      if (this.confirmSellDialog != null
          && this.confirmSellDialog.isFocused()) {
        this.confirmSellDialog.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.equipSourceMenu.focus();
        this.confirmSellDialog = null;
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
          for (int n52 = 0; n52 < itemIds2.length; n52++) {
            if (itemIds2[n52] == -1) {
              itemIds2[n52] = 300;
            }
          }
          // This is a selection sort. Each pass finds the smallest id from i4 onward and swaps
          // that slot into i4. Only the first smaller match replaces the running minimum, so equal
          // ids keep their relative order within a pass.
          for (int i4 = 0; i4 < itemIds2.length - 1; i4++) {
            short n53 = itemIds2[i4];
            byte itemCountTemp = itemCounts[i4];
            byte itemLevelTemp = itemLevels[i4];
            int tempIdx = i4;
            for (int n56 = i4 + 1; n56 < itemIds2.length; n56++) {
              if (itemIds2[n56] < n53) {
                n53 = itemIds2[n56];
                itemCountTemp = itemCounts[n56];
                itemLevelTemp = itemLevels[n56];
                tempIdx = n56;
              }
            }
            itemIds2[tempIdx] = itemIds2[i4];
            itemIds2[i4] = n53;
            itemCounts[tempIdx] = itemCounts[i4];
            itemCounts[i4] = itemCountTemp;
            itemLevels[tempIdx] = itemLevels[i4];
            itemLevels[i4] = itemLevelTemp;
          }
          // Restore the empty-slot marker after sorting, so the rest of the game still sees -1 for
          // free slots.
          for (int n50 = 0; n50 < itemIds2.length; n50++) {
            if (itemIds2[n50] == 300) {
              itemIds2[n50] = -1;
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
      if (this.confirmMenu2 != null && this.confirmMenu2.isFocused()) {
        this.confirmMenu2.handleKey(keyCode2);
        if (keyCode2 != 7 && keyCode2 != -11) {
          return;
        }
        this.confirmMenu2 = null;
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
        if (this.chooseMenu != null && this.chooseMenu.isFocused()) {
          this.chooseMenu.handleKey(keyCode2);
          return;
        }
        if (this.chooseMenu2 != null && this.chooseMenu2.isFocused()) {
          this.chooseMenu2.handleKey(keyCode2);
          return;
        }

        key1Held = true;
        return;
      case 2:
      case Canvas.KEY_NUM8:
        if (this.chooseMenu != null && this.chooseMenu.isFocused()) {
          this.chooseMenu.handleKey(keyCode2);
          return;
        }
        if (this.chooseMenu2 != null && this.chooseMenu2.isFocused()) {
          this.chooseMenu2.handleKey(keyCode2);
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
        if (this.chooseMenu != null && this.chooseMenu.isFocused()) {
          this.chooseMenu.handleKey(keyCode2);
          return;
        }
        if (this.chooseMenu2 != null && this.chooseMenu2.isFocused()) {
          this.chooseMenu2.handleKey(keyCode2);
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
        if (this.chooseMenu != null && this.chooseMenu.isFocused()) {
          this.chooseMenu.handleKey(keyCode2);
          return;
        }
        if (this.chooseMenu2 != null && this.chooseMenu2.isFocused()) {
          this.chooseMenu2.handleKey(keyCode2);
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
        if (this.chooseMenu != null && this.chooseMenu.isFocused()) {
          this.chooseMenu.handleKey(keyCode2);
          return;
        }
        if (this.chooseMenu2 != null && this.chooseMenu2.isFocused()) {
          this.chooseMenu2.handleKey(keyCode2);
          return;
        }

        // mode2 values 0 to 3 go by the player's own name. Value 4 goes by alliance name and rank
        // instead.
        if (this.cursorOnWall) {
          switch (mode2) {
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
                if (this.currentName2.compareTo("0") != 0) {
                  this.battleMenu2 = new ItemGrid("进入对战区",
                      yesNoOptions, 20, 30, 2, 1, 90);
                  this.battleMenu2.focus();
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
                audio.stop();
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
            if (this.currentName2
                .compareTo(this.cityDescs[this.currentCity]) == 0) {
              final String[] options = { "攻城", "埋雷", "留言" };
              this.chooseMenu = new ItemGrid("选择", options, 30,
                  30, options.length, 1, 60);
              this.chooseMenu.centerVertically();
              this.chooseMenu.centerHorizontally();
              this.chooseMenu.focus();
              return;
            }
            this.currentCity = this.cursorIndex;
            showNotice("下载城市属性", 1000, false);
            downloadCityInfo();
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
                if (this.currentName2.compareTo("0") != 0) {
                  this.battleMenu2 = new ItemGrid("进入对战区",
                      yesNoOptions, 20, 30, 2, 1, 90);
                  this.battleMenu2.focus();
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
                audio.stop();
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
            if (this.allianceName
                .compareTo(this.cityDescs[this.currentCity]) == 0) {
              if (this.allianceRole == 1) {
                final String[] options = { "攻城", "埋雷" };
                this.chooseMenu2 = new ItemGrid("选择", options, 30,
                    30, options.length, 1, 60);
                this.chooseMenu2.centerVertically();
                this.chooseMenu2.centerHorizontally();
                this.chooseMenu2.focus();
                return;
              }

              if (this.allianceRole > 1) {
                final String[] options = { "攻城", "埋雷", "留言" };
                this.chooseMenu2 = new ItemGrid("选择", options, 30,
                    30, options.length, 1, 60);
                this.chooseMenu2.centerVertically();
                this.chooseMenu2.centerHorizontally();
                this.chooseMenu2.focus();
                return;
              }
              return;
            }

            // Outside the holding alliance, rank 1 or below downloads the city info, and higher
            // ranks may attack or book an attack.
            if (this.allianceRole <= 1) {
              showNotice("下载城市属性", 1000, false);
              downloadCityInfo();
              return;
            }
            if (this.allianceRole > 1) {
              final String[] options = { "攻城", "预定攻城" };
              this.chooseMenu2 = new ItemGrid("选择", options, 30, 30,
                  options.length, 1, 60);
              this.chooseMenu2.centerVertically();
              this.chooseMenu2.centerHorizontally();
              this.chooseMenu2.focus();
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
        if (this.chooseMenu != null && this.chooseMenu.isFocused()) {
          this.chooseMenu.handleKey(keyCode2);
          return;
        }
        if (this.chooseMenu2 != null && this.chooseMenu2.isFocused()) {
          this.chooseMenu2.handleKey(keyCode2);
          return;
        }
        // The menu is built from a fresh copy of choiceStrings, not the static array itself.
        final String[] options = new String[choiceStrings.length];
        for (int n45 = 0; n45 < choiceStrings.length; n45++) {
          options[n45] = choiceStrings[n45];
        }
        this.bottomMenu = new ItemGrid(null, options, 22, 100,
            choiceStrings.length, 1, 55 + speed);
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
        if (this.chooseMenu != null && this.chooseMenu.isFocused()) {
          this.chooseMenu = null;
          return;
        }
        if (this.chooseMenu2 != null && this.chooseMenu2.isFocused()) {
          this.chooseMenu2 = null;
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
        showMainOptions();
        return;

      case Canvas.KEY_STAR:
        // City battle opens only when both of the first two entries are flagged 2.
        if (this.cityFlags[0] == 2 && this.cityFlags[1] == 2) {
          openCityBattle();
          return;
        }
        return;

      case Canvas.KEY_NUM0:
        chatRoomMenu = new ItemGrid("进入聊天室", yesNoOptions, 20, 30, 2, 1, 90);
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
        buyMenu2 = createMenu(1);
        buyMenu2.focus();
        gameState = 26;
        return;

      case Canvas.KEY_NUM9:
        gameState = 28;
        chatDraft = "";
        messageText2 = "";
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
        this.panelD.handleKey(keyCode2);
        if (keyCode2 == 7 || keyCode2 == -11) {
          this.panelD = null;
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
          for (int n49 = 0; n49 < actionLabels.length; n49++) {
            options[n49] = actionLabels[n49];
          }
          this.helpMenu = new ItemGrid(null, options, 22, 100,
              options.length, 1, 53 + speed);
          this.helpMenu.centerHorizontally();
          this.helpMenu.focus();
          this.helpMenu.setVisible(true);
          gameState = 41;
          break;
        case 2:
          final String[] options2 = new String[chatMenuNames.length];
          for (int n51 = 0; n51 < chatMenuNames.length; n51++) {
            options2[n51] = chatMenuNames[n51];
          }
          this.optionMenu = new ItemGrid(null, options2, 22, 100,
              options2.length, 1, 100 + offsetX);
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
            audio.stop();
          }
          audio.close();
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
}
