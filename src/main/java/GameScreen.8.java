import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Game canvas that also runs as a thread and receives form commands. Menus are ItemGrid fields
 * that are nulled once dismissed.
 */
public final class GameScreen extends MainCanvas
  implements Runnable, CommandListener
{
  /**
   * Index of the entry picked in the server menu.
   */
  static int serverChoice = 0;
  static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
  static String backupServerUrl = "http://www.game.example:8080/jhxq/RC?";
  static final String[] authorLabels = { "\u4f5c\u8005\u540d\u5b57\uff1a", "\u53d1\u8a00\u5185\u5bb9\uff1a" };

  static final String[] menuTitles = { "\u6e38\u620f\u544a\u793a", "\u6e38\u620f\u8bba\u575b", "\u53d1\u8868\u8a00\u8bba", "\u8bba\u575b\u7cbe\u534e" };

  static final String[] networkModes = { "\u4f7f\u7528cmwap", "\u4f7f\u7528cmnet" };
  Command backCommand;
  Command okCommand;
  Command sendCommand = new Command("\u53d1\u9001", 4, 0);

  TextField inputField2;
  /**
   * 0 selects serverUrl and 1 selects backupServerUrl for requests.
   */
  byte serverIndex = 0;

  HttpDownloader downloader;
  Panel panel;
  static byte pendingAction;
  ItemGrid forumMenu;
  int listOffset = 0;
  int currentPage = 1;
  ItemGrid networkMenu;
  ItemGrid shopList;
  ItemGrid buyTypeMenu;
  ItemGrid sortMenu;
  ItemGrid sellList;
  static final String[] itemTypes = { "\u6b66\u5668", "\u5934\u76d4", "\u94e0\u7532", "\u9774\u5b50", "\u5176\u4ed6" };

  static final String[] sortOptions = { "\u4ef7\u683c \u4f4e\u5230\u9ad8", "\u4ef7\u683c \u9ad8\u5230\u4f4e", "\u7b49\u7ea7 \u4f4e\u5230\u9ad8", "\u7b49\u7ea7 \u9ad8\u5230\u4f4e" };
  byte buyType;
  byte sortOrder;
  /**
   * Indexed by the displayed shop row together with shopPrices; -1 marks an empty row.
   */
  public static int[] shopItemIds;
  public static short[] iconCodes;
  public static byte[] itemSlotTable;
  public static byte[] itemLevelTable;
  public static int[] shopPrices;
  TextField nameField;
  static final String[] classNames = { "\u901a\u7528", "\u6218\u58eb", "\u5c04\u624b", "\u672f\u58eb" };

  static final String[] characterActions = { "\u8fdb\u5165\u6e38\u620f", "\u5220\u9664\u89d2\u8272" };
  static final String[] itemMenuLabels = { "\u4f7f\u7528", "\u5178\u5f53", "\u53d6\u6d88" };

  static final String[] pawnOptions = { "\u5178\u5f53", "\u53d6\u6d88" };

  static final String[] unequipOptions = { "\u5378\u4e0b", "\u53d6\u6d88" };

  static final String[] yesNoLabels = { "\u662f", "\u5426" };
  static final String[] promptStrings;
  static final String[] settingsOptions;

  String[] spellNames = { "\u7075\u706b\u5492\u8981\u7b49\u7ea71", "\u5bd2\u51b0\u8bc0\u8981\u7b49\u7ea77", "\u708e\u9b54\u6078\u8981\u7b49\u7ea712", "\u5929\u96f7\u9707\u8981\u7b49\u7ea715" };
  byte previousState;

  static byte bufferedState;

  static byte gameState;

  public static int frameCount;

  static PakArchive currentPak;

  static PakArchive imageLoader;

  static Image bgImage;

  static Image[] iconImages;

  static Image[] buttonImages;

  public static Image[] arrowImages;

  public static Image cityImage;

  public static byte[] saveData;

  public static int alpha;
  public static int levelIndex;
  public static int autoHealOn;
  public static int frameColor;
  public ParticleEffect effects;
  static boolean soundOn;
  public static Image[] effectImages;
  public static Image[] effectImages2;
  public static short[][] mapLayer0;
  public static short[][] mapLayer1;
  public static short[][] mapLayer3;
  public static short[][] mapLayer5;
  public static short[][] mapLayer6;
  public static short[][] mapLayer7;
  public static short[][][] mapBlocks0;
  public static short[][][] mapBlocks1;
  byte[] collisionMap;
  public static byte[] sharedBuffer;
  public static byte bufferFlag;
  Image backdrop;
  static Vector actorList;
  byte layerCount = 2;
  int mapOffsetX;
  int mapOffsetY;
  String[] textLines;

  int mapCols;
  int mapRows;
  int listCounter;
  int boxWidth;
  int boxHeight;
  int frameTick;
  String currentPackName = null;

  int cursorRow;
  boolean saveExists;
  int leftMargin;
  int[] blockCounts;
  int rightIndent;
  int blockCount;
  int animTimer;
  String lastTitle;
  String bodyLabel;
  String saveName;
  public static String currentName;
  ItemGrid loadSlotMenu;
  ItemGrid mainMenu;
  ItemGrid pauseMenu;
  ItemGrid helpMenu;
  ItemGrid helpPanel;
  ItemGrid noticePanel;
  ItemGrid settingsMenu;
  ItemGrid characterActionMenu;
  static SpellEffect spellEffect;
  int sessionTimer;
  int scrollX;
  int scrollY;
  Image[] chengImages;
  int viewX;
  int viewY;
  public byte[] cityFlags;
  static final String[] serverNames;
  ItemGrid serverMenu;
  ItemGrid inventoryList;
  ItemGrid equipmentList;
  ItemGrid useItemMenu;
  ItemGrid shopMenu;
  ItemGrid sellPriceMenu;
  ItemGrid unequipMenu;
  /**
   * Inventory arrays are parallel by slot. An empty slot has id -1, level 0 and kind -1.
   */
  public static short[] itemIds;
  public static byte[] itemLevels;
  public static byte[] itemKinds;
  /**
   * Four equipment slots, 0..3, parallel by index; an empty slot has id -1.
   */
  public static short[] equipIds;
  public static byte[] equipLevels;
  public static byte[] equipKinds;
  String[] itemNameTable;
  int buyItemId;
  int sellAmount;
  byte digitCount;
  int freeSlot;
  public byte difficulty;
  int gold;
  Image cursorImage;
  Image[] mapImages;
  Image mapBackground;
  ItemGrid characterMenu;
  ItemGrid attributePanel;
  ItemGrid spellMenu;
  ItemGrid confirmMenu;
  ItemGrid chatRoomMenu;
  ItemGrid rankMenu;
  byte rankType;
  byte buyArmorType;
  ItemGrid classMenu;
  byte toggleOption;
  byte secondToggle;
  byte messageType;
  /**
   * Pawning pays 30% more when this matches the day each pawn entry checks.
   */
  byte bonusDay;
  int bonus;
  ItemGrid promptMenu;
  short swapId;
  byte swapLevel;
  byte swapKind;
  Image swapImage;
  ItemGrid duelEntryMenu;
  ItemGrid playerList;
  int playerPage;
  ItemGrid duelTypeMenu;
  int opponentIndex;
  int duelType;
  int requestedDuelType;
  int duelAnswer;
  byte duelFlag;
  ItemGrid duelRequestMenu;
  Image backgroundImage;
  boolean canChallenge;
  /**
   * Services check this with strict thresholds, for example > 1 means at least 2 coins.
   */
  int coinBalance;

  /**
   * Dispatches a menu event by comparing the source by reference against each menu field, so a
   * handled menu must be nulled or replaced before it can stop matching. Up to the inspect list
   * the tests form one if/else-if chain. After that each block is a separate test that ends in a
   * return. For paged lists, eventCode -1 means previous page, -2 means next page, and any other
   * value means a row was chosen. The character-action, settings, pause, main and help menus
   * switch on commandIndex rather than on the selected row.
   */
  public final void onMenuEvent(Object source, int eventCode, int commandIndex)
  {
    if ((ItemGrid)source == chatMenu2) {
      switch (chatMenu2.selectedIndex())
      {
      case 0:
        // The SMS is sent only when registered, meaning the name is not "0". The chat menu and
        // prompt are cleared before sending.
        if (currentName2.compareTo("0") != 0)
        {
          gameState = 70;
          chatPrompt = null;
          chatMenu2 = null;
          sendSms(hotline, new StringBuffer().append(channel).append(currentName2).toString());
        }
        else
        {
          showNotice("\u8bf7\u5148\u6ce8\u518c", 1000, false);
        }
        break;
      case 1:
        gameState = 70;
        chatPrompt = null;
        chatMenu2 = null;
        break;
      default:
        break;
      }
    }
    else if ((ItemGrid)source == inviteDone)
    {
      // Previous-page events stop at page 1; next-page events raise the page without a check here.
      if (eventCode == -1)
      {
        if (currentPage > 1)
        {
          currentPage -= 1;
        }
        showAllianceListPage();
      }
      else if (eventCode == -2)
      {
        currentPage += 1;

        showAllianceListPage();
      }
      else
      {
        selectedItemSlot = inviteDone.selectedIndex();

        // A member id of -1 marks an empty row. The selected slot is stored even then, but no
        // entry is opened.
        if (memberIds[selectedItemSlot] != -1)
          showAllianceListEntry();
      }
    }
    else if ((ItemGrid)source == allianceActionMenu) {
      switch (allianceActionMenu.selectedIndex())
      {
      case 0:
        expelMember();
        break;
      case 1:
        appointViceLeader();
        break;
      case 2:
        dismissViceLeader();
        break;
      default:
        break;
      }
    }
    else if ((ItemGrid)source == allianceMenu3) {
      // When the list carries detail lines, a selection opens the three-option management menu;
      // otherwise it shows member info for the chosen row.
      if (allianceMenu3.detailLines != null)
      {
        listIndex = allianceMenu3.selectedIndex();
        String[] options2 = { "\u9a71\u9010\u76df\u5458", "\u8bbe\u526f\u76df\u4e3b", "\u89e3\u9664\u526f\u76df\u4e3b" };

        allianceActionMenu = new ItemGrid(null, options2, 30, 10, options2.length, 1, 100);

        allianceActionMenu.centerVertically();
        allianceActionMenu.centerHorizontally();

        allianceActionMenu.focus();
      }
      else
      {
        listIndex = allianceMenu3.selectedIndex();

        showMemberInfo();
      }
    }
    else if ((ItemGrid)source == inviteMenu) {
      switch (inviteMenu.selectedIndex())
      {
      case 0:
        inviteMenu = null;

        viewAlliance();
        break;
      case 1:
        inviteMenu = null;

        joinAlliance();
        break;
      default:
        break;
      }
    }
    else if ((ItemGrid)source == allianceMenu2) {
      menuIndex = allianceMenu2.selectedIndex();
      String[] options = { "\u67e5\u770b", "\u52a0\u5165" };
      inviteMenu = new ItemGrid(null, options, 30, 30, options.length, 1, 60);

      inviteMenu.centerVertically();
      inviteMenu.centerHorizontally();

      inviteMenu.focus();
      gameState = 32;
    }
    else if ((ItemGrid)source == attackMenu)
    {
      // Only occupied slots with ids below 180 can be forged; ids from 180 up include the
      // consumables 180 and 183.
      if ((itemIds[attackMenu.selectedIndex()] < 180) && (itemIds[attackMenu.selectedIndex()] != -1))
      {
        armBoxIndex = attackMenu.selectedIndex();
        forgeItem();
      }
    }
    else if ((ItemGrid)source == allianceAdminMenu) {
      switch (allianceAdminMenu.selectedIndex())
      {
      case 0:
        allianceAdminMenu = null;
        showAllianceInfo();
        break;
      case 1:
        allianceAdminMenu = null;
        showMemberList();
        break;
      case 2:
        allianceAdminMenu = null;
        showJoinRequests();
        break;
      case 3:
        allianceAdminMenu = null;
        currentPage = 1;
        showAllianceListPage();
        break;
      case 4:
        allianceAdminMenu = null;

        showMailForm();
        break;
      case 5:
        allianceAdminMenu = null;

        showIntroForm();
        break;
      case 6:
        allianceAdminMenu = null;

        showNoticeForm();
        break;
      case 7:
        // The upgrade needs at least 100000 gold (inclusive). The admin menu is cleared on both
        // outcomes.
        if (gold >= 100000)
        {
          allianceAdminMenu = null;
          upgradeAlliance();
        }
        else
        {
          allianceAdminMenu = null;
          showMessage("\u91d1\u94b1\u4e0d\u8db3\uff0c\u9700\u8981100000", 3000, false);
        }
        break;
      default:
        break;
      }
    }
    else if ((ItemGrid)source == challengeMenu)
    {
      switch (challengeMenu.selectedIndex())
      {
      case 0:
        messageType = 0;
        // Choosing the first option consumes the item at recoverSlot. It refills HP to base plus
        // helmet bonus plus bonus, refills MP to its maximum, and returns to state 11.
        itemIds[recoverSlot] = -1;
        itemLevels[recoverSlot] = 0;
        itemKinds[recoverSlot] = -1;
        spellEffect.hp = (spellEffect.baseHp + spellEffect.helmetBonus + bonus);

        spellEffect.mp = spellEffect.maxMp;

        gameState = 11;

        challengeMenu = null;
        break;
      case 1:
        messageType = 0;
        dropRandomItem();

        challengeMenu = null;
        break;
      default:
        break;
      }
    }
    else if ((ItemGrid)source == mailMenu) {
      fightIndex = mailMenu.selectedIndex();
      String[] options = { "\u67e5\u770b", "\u5220\u9664" };
      itemActionMenu = new ItemGrid(null, options, 20, 30, options.length, 1, 100);

      itemActionMenu.centerVertically();
      itemActionMenu.centerHorizontally();

      itemActionMenu.focus();
    } else if ((ItemGrid)source == messageMenu) {
      chosenCount = messageMenu.selectedIndex();

      showItemMenu();
    } else if ((ItemGrid)source == itemActionMenu)
    {
      switch (itemActionMenu.selectedIndex())
      {
      case 0:
        viewMail();
        break;
      case 1:
        deleteMail();
        break;
      default:
        break;
      }
    }
    else if ((ItemGrid)source == thunderMenu)
    {
      switch (thunderMenu.selectedIndex())
      {
      case 0:
        createAlliance();
        thunderMenu = null;
        break;
      case 1:
        // The coin checks are strict: > 2 needs at least 3 coins, and > 1 needs at least 2.
        if (coinBalance > 2)
        {
          buyAllianceService();
          thunderMenu = null;
        }
        else
        {
          thunderMenu = null;
          showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        }
        break;
      case 2:
        if (allianceName.compareTo("") != 0)
        {
          showMyAlliance();
        }
        else
        {
          showMessage("\u6ca1\u6709\u52a0\u5165\u6218\u76df", 3000, false);
        }
        thunderMenu = null;
        break;
      case 3:
        allianceAdminMenu = new ItemGrid("\u6218\u76df\u7ba1\u7406", allianceAdminOptions, 30, 30, 7, 1, 80);
        allianceAdminMenu.centerVertically();
        allianceAdminMenu.centerHorizontally();
        allianceAdminMenu.focus();
        gameState = 32;
        thunderMenu = null;
        break;
      default:
        break;
      }
    }
    else if ((ItemGrid)source == hermitMenu)
    {
      switch (hermitMenu.selectedIndex())
      {
      case 0:
        hermitMenu = null;
        acceptMission();
        break;
      case 1:
        {
          hermitMenu = null;
          int found = 0;
          System.out.println(new StringBuffer().append("missnei=").append(missionItemId).toString());
          System.out.println(new StringBuffer().append("missnum=").append(missionCount).toString());
          // Every inventory slot holding the mission item is counted. The mission completes only
          // when the count is strictly greater than missionCount. For example, a missionCount of 3
          // needs 4 copies.
          for (int slot = 0; slot < itemIds.length; slot++)
          {
            if (itemIds[slot] == missionItemId)
            {
              found++;
            }
          }
          System.out.println(new StringBuffer().append("a=").append(found).toString());
          if (found > missionCount)
          {
            completeMission();
            break;
          }
          showMessage("\u4efb\u52a1\u672a\u5b8c\u6210", 3000, false);
          break;
        }
      case 2:
        showMissionInfo();
        hermitMenu = null;
        break;
      case 3:
        if (coinBalance > 1)
        {
          hermitMenu = null;
          buyLevelBoost();
          break;
        }
        hermitMenu = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      case 4:
        if (coinBalance > 1)
        {
          hermitMenu = null;
          buyAttackBoost();
          break;
        }
        hermitMenu = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      case 5:
        if (coinBalance > 1)
        {
          hermitMenu = null;
          buyDefenseBoost();
          break;
        }
        hermitMenu = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      case 6:
        if (coinBalance > 1)
        {
          hermitMenu = null;
          buyHpBoost();
          break;
        }
        hermitMenu = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      case 7:
        if (coinBalance > 1)
        {
          hermitMenu = null;
          buyMpBoost();
          break;
        }
        hermitMenu = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      case 8:
        if (coinBalance > 1)
        {
          hermitMenu = null;
          buyLuckBoost();
          break;
        }
        hermitMenu = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      default:
        break;
      }
    }
    else if ((ItemGrid)source == matchmakerMenu)
    {
      switch (matchmakerMenu.selectedIndex())
      {
      case 0:
        // Costs differ per service: more than 3 coins, more than 1, and more than 5. On success
        // the menu field is left assigned; only the failure path clears it.
        if (coinBalance > 3)
        {
          marry();
          break;
        }
        matchmakerMenu = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      case 1:
        if (coinBalance > 1)
        {
          divorce();
          break;
        }
        matchmakerMenu = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      case 2:
        if (coinBalance > 5)
        {
          holdWedding();
          break;
        }
        matchmakerMenu = null;
        showMessage("\u5143\u5b9d\u6570\u91cf\u4e0d\u8db3", 3000, false);
        break;
      default:
        break;
      }
    }
    else if ((ItemGrid)source == blacksmithMenu)
    {
      switch (blacksmithMenu.selectedIndex())
      {
      case 0:
        // Without more than one coin nothing happens and the blacksmith menu stays set.
        if (coinBalance > 1)
        {
          attackMenu = buildItemList(1);
          blacksmithMenu = null;
          gameState = 31;
        }
        break;
      case 1:
        {
          // count the exchangeable tokens 201..204 held in the inventory
          int[] counts = { 0, 0, 0, 0 };
          exchangeType = 0;
          for (int slot = 0; slot < itemIds.length; slot++)
          {
            if (itemIds[slot] == 201)
              counts[0]++;
            else if (itemIds[slot] == 202)
              counts[1]++;
            else if (itemIds[slot] == 203)
              counts[2]++;
            else if (itemIds[slot] == 204)
              counts[3]++;
          }
          // exchangeNeed is 1 on every pass, so the first token type present (201 before 202, and
          // so on) is chosen. exchangeType is that type's position plus one, giving 1..4; 0 means
          // none was found.
          for (int type = 0; type < 4; type++)
          {
            exchangeNeed = 1;
            if (counts[type] >= exchangeNeed)
            {
              exchangeType = type + 1;
              break;
            }
          }
          if (exchangeType != 0)
          {
            exchangeItems();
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
    else if ((ItemGrid)source == npcMenu) {
      ItemGrid screen;
      switch (npcMenu.selectedIndex())
      {
      case 0:
        thunderMenu = new ItemGrid("\u96f7\u9707\u5929", guildMenu, 30, 30, guildMenu.length, 1, 80);

        thunderMenu.centerVertically();
        thunderMenu.centerHorizontally();

        screen = thunderMenu;
        screen.focus();
        npcMenu = null;
        break;
      case 1:
        hermitMenu = new ItemGrid("\u9690\u58eb", hermitOptions, 30, 30, 5, 1, 80);
        hermitMenu.centerVertically();
        hermitMenu.centerHorizontally();
        screen = hermitMenu;
        screen.focus();
        npcMenu = null;
        break;
      case 2:
        matchmakerMenu = new ItemGrid("\u6708\u8001", matchmakerOptions, 30, 30, matchmakerOptions.length, 1, 80);
        matchmakerMenu.centerVertically();
        matchmakerMenu.centerHorizontally();
        screen = matchmakerMenu;
        screen.focus();
        npcMenu = null;
        break;
      case 3:
        blacksmithMenu = new ItemGrid("\u94c1\u5320", blacksmithOptions, 30, 30, blacksmithOptions.length, 1, 80);
        blacksmithMenu.centerVertically();
        blacksmithMenu.centerHorizontally();
        screen = blacksmithMenu;
        screen.focus();
        npcMenu = null;
        break;
      default:
        break;
      }
    }
    else if ((ItemGrid)source == countryMenu)
    {
      switch (countryMenu.selectedIndex())
      {
      case 0:
        {
          byte country = -1;
          // The country is chosen by comparing the menu's first detail line with each literal. If
          // none matches, the menu stays open, but the view position is still reset to 80,100.
          if (countryMenu.detailLines[0].compareTo("\u8fdb\u5165\u4e2d\u56fd") == 0)
          {
            countryImage = loadImage("/zg.png");
            country = 0;
          }
          else if (countryMenu.detailLines[0].compareTo("\u8fdb\u5165\u9ad8\u4e3d") == 0)
          {
            countryImage = loadImage("/cx.png");
            country = 1;
          }
          else if (countryMenu.detailLines[0].compareTo("\u8fdb\u5165\u65e5\u672c") == 0)
          {
            countryImage = loadImage("/rb.png");
            country = 2;
          }
          if (country != -1)
          {
            countryIndex = country;
            scrollX = 0;
            scrollY = 0;
            countryMenu = null;
          }
          viewX = 80;
          viewY = 100;
          break;
        }
      case 1:
        countryMenu = null;
        break;
      default:
        break;
      }
    }
    else if ((ItemGrid)source == specialShopMenu)
    {
      switch (specialShopMenu.selectedIndex())
      {
      case 0:
        specialShopMenu = null;
        showSpecialShopIntro();
        break;
      case 1:
        specialShopMenu = null;
        currentPage = 1;
        showSpecialShopPage();
        break;
      case 2:
        specialShopMenu = null;
        gameState = 70;
        break;
      default:
        break;
      }
    }
    else if (((ItemGrid)source == inspectList) && (itemIds[inspectList.selectedIndex()] != -1))
    {
      inspectSlot = inspectList.selectedIndex();
      inspecting = true;
      inspectTimer = 0;
      inspectText = "";
      inspectScroll = 0;
      int classIndex = 0;
      // Kinds 1-4, 5-8 and 9-12 map to classNames 1, 2 and 3; any other kind keeps index 0. For
      // example, kind 6 gives index 2.
      if ((itemKinds[inspectList.selectedIndex()] == 1) || (itemKinds[inspectList.selectedIndex()] == 2) || (itemKinds[inspectList.selectedIndex()] == 3) || (itemKinds[inspectList.selectedIndex()] == 4))
        classIndex = 1;
      else if ((itemKinds[inspectList.selectedIndex()] == 5) || (itemKinds[inspectList.selectedIndex()] == 6) || (itemKinds[inspectList.selectedIndex()] == 7) || (itemKinds[inspectList.selectedIndex()] == 8))
        classIndex = 2;
      else if ((itemKinds[inspectList.selectedIndex()] == 9) || (itemKinds[inspectList.selectedIndex()] == 10) || (itemKinds[inspectList.selectedIndex()] == 11) || (itemKinds[inspectList.selectedIndex()] == 12))
        classIndex = 3;
      inspectTitle = new StringBuffer().append(itemLevels[inspectList.selectedIndex()]).append("\u7ea7").append(itemNameTable[itemIds[inspectList.selectedIndex()]]).append(" ").append(classNames[classIndex]).toString();
    }

    // From here on each menu is tested independently and its block ends with a return.
    if ((ItemGrid)source == ownCityMenu)
    {
      switch (ownCityMenu.selectedIndex())
      {
      case 0:
        attackCity();
        break;
      case 1:
        // A mine is laid only when the first label differs from this literal.
        if (ownCityMenu.labels[0].compareTo("\u57cb\u96f7") != 0)
        {
          layMine();
        }
        break;
      case 2:
        viewCityInfo();
        break;
      default:
        // An out-of-range selection returns without clearing the menu.
        return;
      }
      ownCityMenu = null;
      return;
    }
    if ((ItemGrid)source == cityGateMenu)
    {
      switch (cityGateMenu.selectedIndex())
      {
      case 0:
        attackCity();
        break;
      case 1:
        payEntryFee();
        break;
      case 2:
        viewCityOwner();
        break;
      default:
        return;
      }
      cityGateMenu = null;
      return;
    }
    if ((ItemGrid)source == promptMenu)
    {
      switch (promptMenu.selectedIndex())
      {
      case 0:
        acceptPrompt();
        // falls through: the prompt is closed either way
      case 1:
        promptMenu = null;
        break;
      default:
        break;
      }
      return;
    }
    if ((ItemGrid)source == rankMenu)
    {
      rankType = (byte)rankMenu.selectedIndex();
      rankMenu = null;
      showRanking();
      return;
    }
    if ((ItemGrid)source == duelRequestMenu)
    {
      switch (duelRequestMenu.selectedIndex())
      {
      case 0:
        // Each duel type has its own acceptance rule. Type 1 is always accepted. Type 2 needs gold
        // strictly above 1000. Type 3 needs at least one occupied equipment slot. If the rule
        // fails, the switch breaks and the request menu stays set without a message.
        if (requestedDuelType == 1)
        {
          duelAnswer = 0;
          duelRequestMenu = null;
          playerList.focus();
          answerDuel();
          return;
        }
        if (requestedDuelType == 2)
        {
          if (gold > 1000)
          {
            duelAnswer = 0;
            duelRequestMenu = null;
            playerList.focus();
            answerDuel();
            return;
          }
          break;
        }
        if ((requestedDuelType == 3) && ((equipIds[0] != -1) || (equipIds[1] != -1) || (equipIds[2] != -1) || (equipIds[3] != -1)))
        {
          duelAnswer = 0;
          duelRequestMenu = null;
          playerList.focus();
          answerDuel();
          return;
        }
        break;
      case 1:
        // Declining sends the answer first and then returns focus to the player list.
        duelAnswer = 1;
        duelRequestMenu = null;
        answerDuel();
        playerList.focus();
        break;
      default:
        break;
      }
      return;
    }
    if ((ItemGrid)source == duelTypeMenu)
    {
      String text;
      switch (duelTypeMenu.selectedIndex())
      {
      case 0:
        duelType = 1;
        duelTypeMenu = null;
        playerList.focus();
        sendDuelRequest();
        return;
      case 1:
        // The stake check here is inclusive: exactly 1000 gold is enough to propose type 2.
        if (gold >= 1000)
        {
          duelType = 2;
          duelTypeMenu = null;
          playerList.focus();
          sendDuelRequest();
          return;
        }
        // On a failed check the menu is left open and the text is shown after the switch.
        text = "\u94b1\u4e0d\u591f1000";
        break;
      case 2:
        if ((equipIds[0] == -1) && (equipIds[1] == -1) && (equipIds[2] == -1) && (equipIds[3] == -1))
        {
          text = "\u8eab\u4e0a\u65e0\u88c5\u5907";
          break;
        }
        duelTypeMenu = null;
        playerList.focus();
        duelType = 3;
        sendDuelRequest();
        return;
      default:
        return;
      }
      showMessage(text, 2000, false);
      return;
    }
    if ((ItemGrid)source == playerList)
    {
      // Previous-page events never go below page 1; next-page events raise the page without an
      // upper bound here.
      if (eventCode == -1)
      {
        if (playerPage > 1)
        {
          playerPage -= 1;
        }
        showPlayerPage();
        return;
      }
      if (eventCode == -2)
      {
        playerPage += 1;
        showPlayerPage();
        return;
      }
      // When challenging is not allowed, a row selection falls through and nothing happens.
      if (canChallenge)
      {
        duelFlag = 0;
        opponentIndex = playerList.selectedIndex();
        String[] options = { "\u7ec3\u4e60", "\u5207\u78cb", "\u51b3\u6597" };
        duelTypeMenu = new ItemGrid("\u5bf9\u6218\u65b9\u5f0f", options, 30, 30, 3, 1, 80);
        duelTypeMenu.focus();
        return;
      }
    }
    else
    {
      if ((ItemGrid)source == duelEntryMenu)
      {
        switch (duelEntryMenu.selectedIndex())
        {
        case 0:
          duelFlag = 0;
          gameState = 23;
          prepareArena();
          resetKeys();
          loadPlayerList();
          return;
        case 1:
          gameState = 70;
          duelEntryMenu = null;
          break;
        default:
          break;
        }
        return;
      }
      if ((ItemGrid)source == chatRoomMenu)
      {
        switch (chatRoomMenu.selectedIndex())
        {
        case 0:
          chatRoomMenu = null;
          gameState = 70;
          enterChatRoom();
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
      if ((ItemGrid)source == confirmMenu)
      {
        switch (confirmMenu.selectedIndex())
        {
        case 0:
          confirmMenu = null;
          executeConfirmed();
          return;
        case 1:
          confirmMenu = null;
          break;
        default:
          break;
        }
        return;
      }
      if ((ItemGrid)source == characterMenu)
      {
        switch (characterMenu.selectedIndex())
        {
        case 0:
          {
            // The attribute and spell views share state 54.
            String[] lines = buildAttributeLines();
            attributePanel = new ItemGrid("\u4eba\u7269\u5c5e\u6027", lines, 28, 15, 6, 1, 120);
            attributePanel.focus();
            gameState = 54;
            characterMenu = null;
            return;
          }
        case 1:
          equipmentList = buildEquipmentList();
          inventoryList = buildItemList(0);
          inventoryList.focus();
          // The state is remembered before entering the inventory; the inventory handlers refuse
          // to change equipment when it is 11.
          previousState = gameState;
          gameState = 56;
          characterMenu = null;
          return;
        case 2:
          spellMenu = new ItemGrid(null, spellNames, 28, 40, 4, 1, 120);
          spellMenu.centerHorizontally();
          spellMenu.centerVertically();
          gameState = 54;
          characterMenu = null;
          return;
        case 3:
          // A name of "0" marks an unregistered player; the SMS prompt is only offered after
          // registration.
          if (currentName2.compareTo("0") != 0)
          {
            chatPrompt = wrapText(smsText, 125);
            chatMenu2 = new ItemGrid(null, yesNoLabels, 50, 150, 2, 1, 40);
            chatMenu2.focus();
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
      if ((ItemGrid)source == specialShopList)
      {
        if (eventCode == -1)
        {
          if (currentPage > 1)
          {
            currentPage -= 1;
          }
          showSpecialShopPage();
          return;
        }
        if (eventCode == -2)
        {
          currentPage += 1;
          showSpecialShopPage();
          return;
        }
        // The first slot whose id is -1 is taken as the free slot. A purchase needs both a free
        // slot and gold at least equal to the row's price.
        freeSlot = -1;
        for (int slot = 0; slot < itemIds.length; slot++)
        {
          if (itemIds[slot] == -1)
          {
            freeSlot = slot;
            break;
          }
        }
        if ((freeSlot != -1) && (gold >= specialPrices[specialShopList.selectedIndex()]))
        {
          System.out.println(new StringBuffer().append("buy=").append(buyItemId).toString());
          // A shop row holding id -1 is empty and buys nothing.
          buyItemId = specialItemIds[specialShopList.selectedIndex()];
          if (buyItemId != -1)
          {
            buySpecialItem();
          }
          return;
        }
        if (freeSlot == -1)
        {
          showNotice("\u7269\u54c1\u7bb1\u5df2\u6ee1", 1000, false);
          shopList = null;
          return;
        }
        if (gold < specialPrices[specialShopList.selectedIndex()])
        {
          showNotice("\u91d1\u94b1\u4e0d\u8db3\uff01", 1000, false);
          shopList = null;
          return;
        }
        return;
      }
      if ((ItemGrid)source == shopList)
      {
        if (eventCode == -1)
        {
          if (currentPage > 1)
          {
            currentPage -= 1;
          }
          showShopPage();
          return;
        }
        if (eventCode == -2)
        {
          currentPage += 1;
          showShopPage();
          return;
        }
        freeSlot = -1;
        for (int slot = 0; slot < itemIds.length; slot++)
        {
          if (itemIds[slot] == -1)
          {
            freeSlot = slot;
            break;
          }
        }
        if ((freeSlot != -1) && (gold >= shopPrices[shopList.selectedIndex()]))
        {
          // The row index selects from shopItemIds and shopPrices together, so both arrays must
          // stay in the same row order as the displayed page.
          buyItemId = shopItemIds[shopList.selectedIndex()];
          if (buyItemId != -1)
          {
            buyShopItem();
          }
          return;
        }
        if (freeSlot == -1)
        {
          showNotice("\u7269\u54c1\u7bb1\u5df2\u6ee1", 1000, false);
          shopList = null;
          return;
        }
        if (gold < shopPrices[shopList.selectedIndex()])
        {
          showNotice("\u91d1\u94b1\u4e0d\u8db3\uff01", 1000, false);
          shopList = null;
          return;
        }
        return;
      }
      if ((ItemGrid)source == sellList)
      {
        // The class index follows the same kind grouping as the inspect title. Kind 0 reads its
        // class from item field 2 instead, narrowed to a byte.
        byte classIndex = 0;
        if ((itemKinds[sellList.selectedIndex()] == 1) || (itemKinds[sellList.selectedIndex()] == 2) || (itemKinds[sellList.selectedIndex()] == 3) || (itemKinds[sellList.selectedIndex()] == 4))
          classIndex = 1;
        else if ((itemKinds[sellList.selectedIndex()] == 5) || (itemKinds[sellList.selectedIndex()] == 6) || (itemKinds[sellList.selectedIndex()] == 7) || (itemKinds[sellList.selectedIndex()] == 8))
          classIndex = 2;
        else if ((itemKinds[sellList.selectedIndex()] == 9) || (itemKinds[sellList.selectedIndex()] == 10) || (itemKinds[sellList.selectedIndex()] == 11) || (itemKinds[sellList.selectedIndex()] == 12))
          classIndex = 3;
        else if (itemKinds[sellList.selectedIndex()] == 0)
          classIndex = (byte)getItemValue(itemIds[sellList.selectedIndex()], 2, 0);
        String[] lines = { new StringBuffer().append(itemLevels[sellList.selectedIndex()]).append("\u7ea7").append(itemNameTable[itemIds[sellList.selectedIndex()]]).append(" ").append(classNames[classIndex]).toString() };
        sellPriceMenu = new ItemGrid("\u5356\u51fa\u4ef7\u683c", lines, 0, 60, 1, 1, 150);
        sellPriceMenu.focus();
        // The price is typed digit by digit, so the count and the amount restart at zero for each
        // item offered.
        digitCount = 0;
        sellAmount = 0;
        return;
      }
      if ((ItemGrid)source == unequipMenu)
      {
        // Any exception ends the handler without a message; changes made before it stay in place.
        try
        {
          switch (unequipMenu.selectedIndex())
          {
          case 0:
            {
              // The slot's id, level, kind and icon are copied before the equipment slot is
              // cleared.
              short id = equipIds[equipmentList.selectedIndex()];
              byte level = equipLevels[equipmentList.selectedIndex()];
              byte kind = equipKinds[equipmentList.selectedIndex()];
              Image icon = equipmentList.icons[equipmentList.selectedIndex()];
              int emptySlot = -1;
              for (int slot = 0; slot < itemIds.length; slot++)
              {
                if (itemIds[slot] == -1)
                {
                  emptySlot = slot;
                  break;
                }
              }
              if (emptySlot == -1)
              {
                showNotice("\u7269\u54c1\u7bb1\u5df2\u6ee1", 1000, false);
                unequipMenu = null;
                equipmentList = null;
                System.gc();
              }
              else
              {
                // Stats are updated with the id and level of the item being removed, before the
                // equipment slot is cleared. Afterwards any equipment slot 0..3 left empty has its
                // bonus zeroed.
                updateEquipStats(id, level);
                itemIds[emptySlot] = id;
                itemLevels[emptySlot] = level;
                itemKinds[emptySlot] = kind;
                inventoryList.icons[emptySlot] = icon;
                equipIds[equipmentList.selectedIndex()] = -1;
                equipLevels[equipmentList.selectedIndex()] = 0;
                equipKinds[equipmentList.selectedIndex()] = 0;
                equipmentList.icons[equipmentList.selectedIndex()] = null;
                if (equipIds[0] == -1)
                {
                  spellEffect.weaponBonus = 0;
                }
                if (equipIds[1] == -1)
                {
                  spellEffect.helmetBonus = 0;
                }
                if (equipIds[2] == -1)
                {
                  spellEffect.armorBonus = 0;
                }
                if (equipIds[3] == -1)
                {
                  spellEffect.bootsBonus = 0;
                }
              }
              equipmentList.focus();
              unequipMenu = null;
              // The profile is saved whether or not the item could be moved, including when the
              // inventory is full.
              saveProfile();
              return;
            }
          case 1:
            equipmentList.focus();
            unequipMenu = null;
            saveProfile();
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
      if ((ItemGrid)source == equipmentList)
      {
        // The equipment and inventory lists share the screen: -2 moves focus from equipment to
        // inventory, and -1 moves it back.
        if (eventCode == -2)
        {
          inventoryList.focus();
          return;
        }
        // Unequipping needs a real selection, an occupied slot (id >= 0), and a screen not opened
        // from state 11.
        if ((eventCode >= 0) && (previousState != 11) && (equipIds[equipmentList.selectedIndex()] >= 0))
        {
          unequipMenu = new ItemGrid(null, unequipOptions, 30, 40, unequipOptions.length, 1, 60);
          unequipMenu.style = 1;
          unequipMenu.focus();
          return;
        }
      }
      else if ((ItemGrid)source == inventoryList)
      {
        if (eventCode == -1)
        {
          if (equipmentList != null)
          {
            equipmentList.focus();
            return;
          }
        }
        else if (eventCode >= 0)
        {
          if (previousState != 11)
          {
            if (itemIds[inventoryList.selectedIndex()] >= 0)
            {
              showItemActions(itemIds[inventoryList.selectedIndex()]);
              return;
            }
            showNotice("\u6ca1\u6709\u7269\u54c1", 1000, false);
            equipmentList = null;
            inventoryList = null;
            return;
          }
          // When the inventory was opened from state 11, the item's kind must also be non-negative
          // before its actions are offered.
          if ((itemIds[inventoryList.selectedIndex()] >= 0) && (itemKinds[inventoryList.selectedIndex()] >= 0))
          {
            showItemActions(itemIds[inventoryList.selectedIndex()]);
            return;
          }
          showNotice("\u6ca1\u6709\u7269\u54c1", 1000, false);
          equipmentList = null;
          inventoryList = null;
          return;
        }
      }
      else
      {
        if ((ItemGrid)source == useItemMenu)
        {
          switch (useItemMenu.selectedIndex())
          {
          case 0:
            // The action is chosen by the text of the first label, so these literals must match
            // the labels the action menu was built with.
            if (useItemMenu.labels[0].compareTo("\u88c5\u5907") == 0)
            {
              if (previousState != 11)
              {
                swapId = itemIds[inventoryList.selectedIndex()];
                swapLevel = itemLevels[inventoryList.selectedIndex()];
                swapKind = itemKinds[inventoryList.selectedIndex()];
                // The equipment is swapped with the selected inventory slot. The inventory slot
                // takes whatever was equipped, and if that slot was empty its id of -1 empties the
                // inventory slot. The chosen item moves into the equipment slot. The four branches
                // differ only in the slot index.
                swapImage = inventoryList.icons[inventoryList.selectedIndex()];
                // item kinds 9..12 go to equipment slots 0..3
                if (itemKinds[inventoryList.selectedIndex()] == 9)
                {
                  itemIds[inventoryList.selectedIndex()] = equipIds[0];
                  itemLevels[inventoryList.selectedIndex()] = equipLevels[0];
                  itemKinds[inventoryList.selectedIndex()] = equipKinds[0];
                  inventoryList.icons[inventoryList.selectedIndex()] = equipmentList.icons[0];
                  equipIds[0] = swapId;
                  equipLevels[0] = swapLevel;
                  equipKinds[0] = swapKind;
                  equipmentList.icons[0] = swapImage;
                  // Stats are updated with the newly equipped id and level after the swap has been
                  // written.
                  updateEquipStats(equipIds[0], equipLevels[0]);
                  if (inventoryList != null)
                  {
                    inventoryList.focus();
                  }
                  // While the action menu is still set, break reaches the line after the switch
                  // that clears it; otherwise the handler returns.
                  if (useItemMenu != null)
                  {
                    break;
                  }
                  return;
                }
                if (itemKinds[inventoryList.selectedIndex()] == 10)
                {
                  itemIds[inventoryList.selectedIndex()] = equipIds[1];
                  itemLevels[inventoryList.selectedIndex()] = equipLevels[1];
                  itemKinds[inventoryList.selectedIndex()] = equipKinds[1];
                  inventoryList.icons[inventoryList.selectedIndex()] = equipmentList.icons[1];
                  equipIds[1] = swapId;
                  equipLevels[1] = swapLevel;
                  equipKinds[1] = swapKind;
                  equipmentList.icons[1] = swapImage;
                  updateEquipStats(equipIds[1], equipLevels[1]);
                  if (inventoryList != null)
                  {
                    inventoryList.focus();
                  }
                  if (useItemMenu != null)
                  {
                    break;
                  }
                  return;
                }
                if (itemKinds[inventoryList.selectedIndex()] == 11)
                {
                  itemIds[inventoryList.selectedIndex()] = equipIds[2];
                  itemLevels[inventoryList.selectedIndex()] = equipLevels[2];
                  itemKinds[inventoryList.selectedIndex()] = equipKinds[2];
                  inventoryList.icons[inventoryList.selectedIndex()] = equipmentList.icons[2];
                  equipIds[2] = swapId;
                  equipLevels[2] = swapLevel;
                  equipKinds[2] = swapKind;
                  equipmentList.icons[2] = swapImage;
                  updateEquipStats(equipIds[2], equipLevels[2]);
                  if (inventoryList != null)
                  {
                    inventoryList.focus();
                  }
                  if (useItemMenu != null)
                  {
                    break;
                  }
                  return;
                }
                if (itemKinds[inventoryList.selectedIndex()] == 12)
                {
                  itemIds[inventoryList.selectedIndex()] = equipIds[3];
                  itemLevels[inventoryList.selectedIndex()] = equipLevels[3];
                  itemKinds[inventoryList.selectedIndex()] = equipKinds[3];
                  inventoryList.icons[inventoryList.selectedIndex()] = equipmentList.icons[3];
                  equipIds[3] = swapId;
                  equipLevels[3] = swapLevel;
                  equipKinds[3] = swapKind;
                  equipmentList.icons[3] = swapImage;
                  updateEquipStats(equipIds[3], equipLevels[3]);
                  if (inventoryList != null)
                  {
                    inventoryList.focus();
                  }
                  if (useItemMenu != null)
                  {
                    break;
                  }
                  return;
                }
                showNotice("\u4e0d\u80fd\u88c5\u5907", 1000, false);
                inventoryList = null;
                break;
              }
              showNotice("\u6218\u6597\u4e2d\u4e0d\u80fd\u88c5\u5907", 1000, false);
              inventoryList = null;
              break;
            }
            if (useItemMenu.labels[0].compareTo("\u4f7f\u7528") == 0)
            {
              // Item 180 restores HP by its field-4 value at the item's level, and item 183
              // restores MP by its field-5 value. In both cases the slot is then emptied (id -1,
              // level 0, kind -1, no icon).
              if (itemIds[inventoryList.selectedIndex()] == 180)
              {
                restoreHp(getItemValue(itemIds[inventoryList.selectedIndex()], 4, itemLevels[inventoryList.selectedIndex()]));
                itemIds[inventoryList.selectedIndex()] = -1;
                itemLevels[inventoryList.selectedIndex()] = 0;
                itemKinds[inventoryList.selectedIndex()] = -1;
                inventoryList.icons[inventoryList.selectedIndex()] = null;
                if (inventoryList != null)
                {
                  inventoryList.focus();
                }
                if (useItemMenu != null)
                {
                  break;
                }
                return;
              }
              if (itemIds[inventoryList.selectedIndex()] == 183)
              {
                restoreMp(getItemValue(itemIds[inventoryList.selectedIndex()], 5, itemLevels[inventoryList.selectedIndex()]));
                itemIds[inventoryList.selectedIndex()] = -1;
                itemLevels[inventoryList.selectedIndex()] = 0;
                itemKinds[inventoryList.selectedIndex()] = -1;
                inventoryList.icons[inventoryList.selectedIndex()] = null;
                if (inventoryList != null)
                {
                  inventoryList.focus();
                }
                if (useItemMenu != null)
                {
                  break;
                }
                return;
              }
              // Any id other than 181, 182 or 184 returns here with the action menu still set.
              // Those three ids get a notice and close the inventory instead.
              if ((itemIds[inventoryList.selectedIndex()] != 181) && (itemIds[inventoryList.selectedIndex()] != 182) && (itemIds[inventoryList.selectedIndex()] != 184))
              {
                return;
              }
              showNotice("\u4e0d\u80fd\u4f7f\u7528", 1000, false);
              inventoryList = null;
              break;
            }
            if (useItemMenu.labels[0].compareTo("\u5178\u5f53") == 0)
            {
              // pawning pays 30% more on the matching bonus day
              if (bonusDay == 5)
                gold = gold + getItemValue(itemIds[inventoryList.selectedIndex()], 3, 0) * 130 / 100;
              else
                gold = gold + getItemValue(itemIds[inventoryList.selectedIndex()], 3, 0);
              itemIds[inventoryList.selectedIndex()] = -1;
              itemLevels[inventoryList.selectedIndex()] = 0;
              itemKinds[inventoryList.selectedIndex()] = -1;
              inventoryList.icons[inventoryList.selectedIndex()] = null;
              if (inventoryList != null)
              {
                inventoryList.focus();
              }
              if (useItemMenu != null)
              {
                useItemMenu = null;
              }
              updateStatus();
              saveProfile();
              return;
            }
            return;
          case 1:
            if (useItemMenu.labels[1].compareTo("\u5178\u5f53") == 0)
            {
              // This is the same bonus rule as the pawn entry in the first row, but here the extra
              // 30% applies when bonusDay is 2.
              if (bonusDay == 2)
                gold = gold + getItemValue(itemIds[inventoryList.selectedIndex()], 3, 0) * 130 / 100;
              else
                gold = gold + getItemValue(itemIds[inventoryList.selectedIndex()], 3, 0);
              itemIds[inventoryList.selectedIndex()] = -1;
              itemLevels[inventoryList.selectedIndex()] = 0;
              itemKinds[inventoryList.selectedIndex()] = -1;
              inventoryList.icons[inventoryList.selectedIndex()] = null;
              if (inventoryList != null)
              {
                inventoryList.focus();
              }
              if (useItemMenu != null)
              {
                useItemMenu = null;
              }
              updateStatus();
              saveProfile();
              return;
            }
            if (inventoryList != null)
            {
              inventoryList.focus();
            }
            if (useItemMenu != null)
            {
              break;
            }
            return;
          case 2:
            if (inventoryList != null)
            {
              inventoryList.focus();
            }
            if (useItemMenu != null)
            {
              break;
            }
            return;
          default:
            return;
          }
          useItemMenu = null;
          return;
        }
        if ((ItemGrid)source == sortMenu)
        {
          // A new sort order always restarts at page 1 before the page is reloaded.
          currentPage = 1;
          sortOrder = (byte)sortMenu.selectedIndex();
          showShopPage();
          sortMenu = null;
          return;
        }
        if ((ItemGrid)source == buyTypeMenu)
        {
          // buyType runs 1..5 (row plus one). Type 5, the last of itemTypes, has no class, so it
          // skips the class menu and uses armour type 0.
          buyType = (byte)(buyTypeMenu.selectedIndex() + 1);
          System.out.println(new StringBuffer().append("buytype1=").append(buyType).toString());
          if (buyType != 5)
          {
            String[] classes = { "\u6218\u58eb", "\u5c04\u624b", "\u672f\u58eb" };
            classMenu = new ItemGrid("\u88c5\u5907\u6240\u5c5e", classes, 30, 20, classes.length, 1, 80);
            classMenu.style = 1;
            classMenu.focus();
          }
          else
          {
            buyArmorType = 0;
            System.out.println(new StringBuffer().append("buyarmtype=").append(buyArmorType).toString());
            sortMenu = new ItemGrid("\u6392\u5217\u65b9\u5f0f", sortOptions, 30, 20, sortOptions.length, 1, 100);
            sortMenu.style = 1;
            sortMenu.focus();
          }
          buyTypeMenu = null;
          return;
        }
        if ((ItemGrid)source == classMenu)
        {
          byte classChoice = (byte)classMenu.selectedIndex();
          if (buyType != 5)
            buyArmorType = (byte)(buyType + classChoice * 4);
          else
            buyArmorType = 0;
          System.out.println(new StringBuffer().append("buyarmtype=").append(buyArmorType).toString());
          sortMenu = new ItemGrid("\u6392\u5217\u65b9\u5f0f", sortOptions, 30, 20, sortOptions.length, 1, 100);
          sortMenu.style = 1;
          sortMenu.focus();
          classMenu = null;
          return;
        }
        if ((ItemGrid)source == shopMenu)
        {
          byte nextState;
          switch (shopMenu.selectedIndex())
          {
          case 0:
            if (currentName2.compareTo("0") != 0)
            {
              shopMenu = null;
              buyTypeMenu = new ItemGrid("\u8d2d\u4e70\u7c7b\u578b", itemTypes, 30, 20, itemTypes.length, 1, 80);
              buyTypeMenu.style = 1;
              buyTypeMenu.focus();
              return;
            }
            showNotice("\u8bf7\u5148\u6ce8\u518c", 1000, false);
            return;
          case 1:
            if (currentName2.compareTo("0") != 0)
            {
              shopMenu = null;
              sellList = buildItemList(1);
              sellList.focus();
              nextState = 53;
              break;
            }
            showNotice("\u8bf7\u5148\u6ce8\u518c", 1000, false);
            return;
          case 2:
            shopMenu = null;
            nextState = previousState;
            break;
          default:
            return;
          }
          // Only the sell row (state 53) and the back row (the remembered state) reach this
          // assignment; the other rows return first.
          gameState = nextState;
          return;
        }
        if ((ItemGrid)source == networkMenu)
        {
          switch (networkMenu.selectedIndex())
          {
          case 0:
            // The selected network mode picks which server URL later requests use.
            serverIndex = 0;
            break;
          case 1:
            serverIndex = 1;
            break;
          default:
            return;
          }
          networkMenu = null;
          settingsMenu.focus();
          return;
        }
        if ((ItemGrid)source == forumMenu)
        {
          String baseUrl;
          switch (forumMenu.selectedIndex())
          {
          case 0:
            showLoading();
            // pendingAction is set before the request is issued, and differs between the notice
            // request (1) and the message-list requests (3).
            pendingAction = 1;
            // serverIndex 0 uses the primary URL and 1 the backup. The same choice is repeated for
            // each request.
            if (serverIndex == 0)
              baseUrl = serverUrl;
            else
              baseUrl = backupServerUrl;
            // Whitespace is trimmed from both ends of the assembled URL before it is requested.
            downloader.request(new StringBuffer().append(baseUrl).append("c=getNotify&j=").append(27).toString().trim());
            break;
          case 1:
            showLoading();
            pendingAction = 3;
            if (serverIndex == 0)
              baseUrl = serverUrl;
            else
              baseUrl = backupServerUrl;
            downloader.request(new StringBuffer().append(baseUrl).append("c=getMSG&j=").append(27).append("&type=0&rc=5&page=1").toString().trim());
            break;
          case 2:
            showLoading();
            openPostForm();
            break;
          case 3:
            showLoading();
            pendingAction = 3;
            if (serverIndex == 0)
              baseUrl = serverUrl;
            else
              baseUrl = backupServerUrl;
            downloader.request(new StringBuffer().append(baseUrl).append("c=getMSG&j=").append(27).append("&type=1&rc=5&page=1").toString().trim());
            break;
          default:
            return;
          }
          forumMenu = null;
          mainMenu = null;
          gameState = 70;
          return;
        }
        if ((ItemGrid)source == serverMenu)
        {
          // The chosen server is kept, and the loading images are dropped and a collection
          // requested before moving to state 71.
          serverChoice = serverMenu.selectedIndex();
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
          characterActionMenu = null;
          serverMenu = null;
          return;
        }
        if ((ItemGrid)source == characterActionMenu)
        {
          // The choice comes from commandIndex: 0 opens the server list, and 1 deletes this save
          // and reloads the character list in state 36.
          switch (commandIndex)
          {
          case 0:
            serverMenu = new ItemGrid("\u9009\u62e9\u670d\u52a1\u5668", serverNames, 22, 12, serverNames.length, 1, 80);
            serverMenu.centerVertically();
            serverMenu.focus();
            return;
          case 1:
            deleteRecord(saveName);
            characterActionMenu = null;
            loadCharacterList();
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
        if ((ItemGrid)source == loadSlotMenu)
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
            GameMidlet.display.setCurrent(form);
            return;
          }
          currentName = loadSlotMenu.labels[loadSlotMenu.selectedIndex()];
          // The save name is token 1 of the row label split on spaces. The record checked is that
          // name with the "ZG312SAVE" prefix.
          saveName = extractToken(currentName, 1, " ");
          saveExists = recordExists(new StringBuffer().append("ZG312SAVE").append(saveName).toString());
          // The labels are copied into a new array so the shared constant is not handed to the
          // menu.
          String[] actions = new String[characterActions.length];
          for (int index = 0; index < characterActions.length; index++)
          {
            actions[index] = characterActions[index];
          }
          characterActionMenu = new ItemGrid(null, actions, 22, 12, characterActions.length, 1, 70);
          characterActionMenu.centerVertically();
          characterActionMenu.focus();
          characterActionMenu.setSoftKeys(true);
          nextState = 50;
        }
        else
        {
          if ((ItemGrid)source == settingsMenu)
          {
            switch (commandIndex)
            {
            case 0:
              // After each toggle the settings are redrawn, then control returns to whichever
              // screen is loaded. Map images mean 47, then cheng images 48, then the backdrop 19.
              // If none is loaded, the state is left unchanged.
              toggleSound();
              refreshSettings();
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
              setMusic(saveData[1] != 1);
              refreshSettings();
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
              if (toggleOption == 1)
                toggleOption = 0;
              else
                toggleOption = 1;
              refreshSettings();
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
              if (secondToggle == 1)
                secondToggle = 0;
              else
                secondToggle = 1;
              refreshSettings();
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
              networkMenu = new ItemGrid(null, networkModes, (MainCanvas.screenWidth - 80) / 2, (MainCanvas.screenHeight - 80) / 2, 2, 1, 80);
              networkMenu.centerHorizontally();
              networkMenu.centerVertically();
              networkMenu.focus();
              break;
            default:
              break;
            }
            return;
          }
          if ((ItemGrid)source == pauseMenu)
          {
            switch (commandIndex)
            {
            case 0:
              pauseMenu = null;
              gameState = 11;
              return;
            case 1:
              {
                String[] lines = wrapText(noticeTexts[0], MainCanvas.screenWidth - 20);
                noticePanel = new ItemGrid(null, lines, -2, 5, 8, 1, MainCanvas.screenWidth);
                noticePanel.showFrame = false;
                noticePanel.showCursor = false;
                noticePanel.scrollable = true;
                // previousState records where the notice panel returns: 11 from the pause menu, 70
                // from the main menu, 41 from help.
                previousState = 11;
                gameState = 103;
                pauseMenu = null;
                return;
              }
            case 2:
              {
                int length = settingsOptions.length;
                String[] options = new String[length];
                for (int index = 0; index < length; index++)
                {
                  options[index] = settingsOptions[index];
                }
                settingsMenu = new ItemGrid(null, options, 22, 12, length, 1, 100 + MainCanvas.menuPadding);
                refreshSettings();
                settingsMenu.centerVertically();
                settingsMenu.centerHorizontally();
                settingsMenu.focus();
                settingsMenu.setSoftKeys(true);
                gameState = 19;
                return;
              }
            case 3:
              pauseMenu = null;
              // The option flag in saveData[3] is set before the options are applied.
              saveData[3] = 1;
              applyOptions();
              break;
            default:
              break;
            }
            return;
          }
          if ((ItemGrid)source == mainMenu)
          {
            switch (commandIndex)
            {
            case 0:
              mainMenu = null;
              gameState = 70;
              return;
            case 1:
              forumMenu = new ItemGrid(null, menuTitles, (MainCanvas.screenWidth - 80) / 2, (MainCanvas.screenHeight - 80) / 2, 4, 1, 80);
              forumMenu.centerHorizontally();
              forumMenu.centerVertically();
              gameState = 37;
              return;
            case 2:
              if (currentName2.compareTo("0") == 0)
              {
                mainMenu = null;
                openRegistration();
                return;
              }
              mainMenu = null;
              gameState = 70;
              showMessage("\u60a8\u5df2\u6ce8\u518c\u4e86", 2000, false);
              return;
            case 3:
              {
                String[] lines = wrapText(noticeTexts[0], MainCanvas.screenWidth - 20);
                noticePanel = new ItemGrid(null, lines, -2, 5, 8, 1, MainCanvas.screenWidth);
                noticePanel.showFrame = false;
                noticePanel.showCursor = false;
                noticePanel.scrollable = true;
                previousState = 70;
                gameState = 103;
                mainMenu = null;
                return;
              }
            case 4:
              chatRoomMenu = new ItemGrid("\u8fdb\u5165\u804a\u5929\u5ba4", yesNoLabels, 20, 30, 2, 1, 90);
              chatRoomMenu.focus();
              gameState = 20;
              mainMenu = null;
              return;
            case 5:
              {
                int length = settingsOptions.length;
                String[] options = new String[length];
                for (int index = 0; index < length; index++)
                {
                  options[index] = settingsOptions[index];
                }
                settingsMenu = new ItemGrid(null, options, 22, 12, length, 1, 100 + MainCanvas.menuPadding);
                refreshSettings();
                settingsMenu.centerVertically();
                settingsMenu.centerHorizontally();
                settingsMenu.focus();
                settingsMenu.setSoftKeys(true);
                gameState = 48;
                return;
              }
            case 6:
              showMessage("\u6b63\u5728\u4fdd\u5b58\u6570\u636e...", 2000, false);
              saveProfile();
              spellEffect.store((byte)0);
              // A save is uploaded only for a registered player with both city flags non-zero.
              // That path returns without quitting; otherwise the status is updated and the game
              // quits.
              if ((currentName2.compareTo("0") != 0) && (cityFlags[0] != 0) && (cityFlags[1] != 0))
              {
                uploadSave();
                return;
              }
              updateStatus();
              quitGame();
              break;
            default:
              break;
            }
            return;
          }
          if ((ItemGrid)source != helpMenu)
          {
            return;
          }
          // Help rows 0 and 3 build the help panel and share the setup after the switch, which
          // leads to state 102. Row 1 goes to state 101 and row 2 to state 103.
          switch (commandIndex)
          {
          case 0:
            {
              String[] lines = wrapText(helpTexts[0], MainCanvas.screenWidth - 20);
              helpPanel = new ItemGrid(null, lines, -2, 5, 8, 1, MainCanvas.screenWidth);
              break;
            }
          case 1:
            {
              String[] lines = wrapText("\n\n      -\u529f\u80fd\u8bf4\u660e-\n\n\u73a9\u5bb6\u901a\u8fc7\u653b\u57ce\u6253\u602a\u83b7\u5f97\u7ecf\u9a8c\u5347\u7ea7\uff0c\u5c06\u5f97\u5230\u7684\u7269\u54c1\u5f53\u6389\u83b7\u5f97\u521d\u59cb\u91d1\u94b1\u3002\u5982\u679c\u653b\u57ce\u7684\u5f97\u5206\u8d85\u8fc7\u57ce\u4e3b\uff0c\u5c31\u6210\u4e3a\u65b0\u57ce\u4e3b\u80fd\u6536\u5230\u653b\u57ce\u8d39\u3002\u57ce\u4e3b\u53ef\u4ee5\u57cb\u96f7\uff0c\u96f7\u5206\u84dd\u96f7\uff08\u51cf1/4\u8840\uff09\uff0c\u7ea2\u96f7\uff08\u5fc5\u6740\uff09\u3002\u5f97\u5230\u7684\u9053\u5177\u53ef\u4ee5\u901a\u8fc7\u62cd\u5356\u573a\u8fdb\u884c\u4e70\u5356\uff0c\u4e5f\u53ef\u4ee5\u548c\u5176\u4ed6\u73a9\u5bb6\u76f4\u63a5\u4ea4\u6613\u3002\u73a9\u5bb6\u7ed3\u5a5a\u540e\u8fdb\u5165\u5bf9\u65b9\u7684\u57ce\u4e0d\u7528\u4ed8\u8d39\uff0c\u4e14\u5206\u4eab\u653b\u57ce\u8d39\u3002\u7ed3\u76df\u540e\u76df\u4e3b\u7ea7\u7684\u53ef\u4ee5\u5728\u76df\u670d\u4e2d\u53d1\u653b\u57ce\u547d\u4ee4\uff0c\u57ce\u7684\u539f\u76df\u53ef\u4ee5\u540c\u65f6\u8fdb\u884c\u5b88\u57ce\u6218\u3002\u76df\u4e3b\u53ef\u6309\u8d21\u732e\u5206\u914d\u6240\u5f97.\n\n", MainCanvas.screenWidth - 20);
              aboutPanel = new ItemGrid(null, lines, -2, 5, 8, 1, MainCanvas.screenWidth);
              aboutPanel.showFrame = false;
              aboutPanel.showCursor = false;
              aboutPanel.scrollable = true;
              gameState = 101;
              return;
            }
          case 2:
            {
              String[] lines = wrapText(noticeTexts[0], MainCanvas.screenWidth - 20);
              noticePanel = new ItemGrid(null, lines, -2, 5, 8, 1, MainCanvas.screenWidth);
              noticePanel.showFrame = false;
              noticePanel.showCursor = false;
              noticePanel.scrollable = true;
              previousState = 41;
              gameState = 103;
              return;
            }
          case 3:
            {
              String[] lines = wrapText(helpTexts[1], MainCanvas.screenWidth - 20);
              helpPanel = new ItemGrid(null, lines, -2, 5, 8, 1, MainCanvas.screenWidth);
              break;
            }
          default:
            return;
          }
          helpPanel.showFrame = false;
          helpPanel.showCursor = false;
          helpPanel.scrollable = true;
          nextState = 102;
        }
        gameState = nextState;
      }
    }
  }
}
