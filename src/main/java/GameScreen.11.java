import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends MainCanvas
  implements Runnable, CommandListener
{
  static int mode2 = 0;
  static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
  static String backupServerUrl = "http://www.server.example:8080/jhxq/RC?";

  static final String[] authorLabels = { "作者名字：", "发言内容：" };
  static final String[] menuTitles = { "游戏告示", "游戏论坛", "发表言论", "论坛精华" };
  Command okCommand;
  Command backCommand;
  Command prevPageCommand = new Command("上一页", 4, 0);
  TextField inputField2;
  HttpDownloader dialog;
  Panel panel;
  ItemGrid activeMenu;
  static final String[] promptStrings;

  static final String[] optionNames;

  byte savedState;
  static byte rtree;
  static byte gameState;
  static PakArchive currentPak;
  static PakArchive imageLoader;
  public static byte[] saveData;
  public ParticleEffect effects;
  static boolean soundOn;
  static boolean debugFlagB;
  byte[] collisionMap;
  Image backdrop;
  static Vector actorList;
  byte collisionLayers2 = 2;
  int mapOffsetX;
  int mapOffsetY;
  String[] itemNames;
  int mapCols;
  int mapRows;
  int tileWidth;
  int tileHeight;
  int hitSpriteId;
  int cursorY2;
  String defaultName;
  ItemGrid messageBox;
  ItemGrid optionMenu;
  int messageStyle;
  static String[] wrappedLines;
  public static int gameMode;
  static SpellEffect player;
  public Image portraitImage;
  int sessionTimer;
  ItemGrid currentMenu;
  int dialogX;
  int dialogOffset;
  Image dialogIcon;
  String dialogTitle;
  String[] dialogLines;
  public byte difficulty;
  Image titleImage;
  Image iconImage;
  Image logoImage;
  static Image cachedImageA2;
  static Image cachedImageB2;
  static Image cachedImageC;
  static Image cachedImageD;
  boolean loggedIn;
  boolean captureFlag;
  byte armorDisplayFlag;
  byte flagB;
  ParticleEffect animation;
  Image[] borderImages;

  private void drawBorder(Graphics paramGraphics)
  {
    // Ten 15 px tiles starting at x 13, with the bottom row ending at y 204.
    for (int i = 0; i < 10; i++)
    {
      paramGraphics.drawImage(this.borderImages[1], 13 + i * 15, 0, 0);
      paramGraphics.drawImage(this.borderImages[7], 13 + i * 15, 204 - this.borderImages[7].getHeight(), 0);
    }

    for (int i = 0; i < 12; i++)
    {
      paramGraphics.drawImage(this.borderImages[3], 0, 13 + i * 15, 0);
      paramGraphics.drawImage(this.borderImages[5], MainCanvas.screenWidth - this.borderImages[3].getWidth(), 13 + i * 15, 0);
    }

    // Corners are drawn last so they cover the ends of the edge tiles.
    paramGraphics.drawImage(this.borderImages[0], 0, 0, 0);
    paramGraphics.drawImage(this.borderImages[2], MainCanvas.screenWidth - this.borderImages[2].getWidth(), 0, 0);
    paramGraphics.drawImage(this.borderImages[6], 0, 204 - this.borderImages[6].getHeight(), 0);
    paramGraphics.drawImage(this.borderImages[8], MainCanvas.screenWidth - this.borderImages[2].getWidth(), 204 - this.borderImages[6].getHeight(), 0);
  }

  public final void handleKey(int paramInt)
  {
    player.setFacing(paramInt);
    int i = cellIndex(player.worldX + player.hitOffsetX + player.hitBoxWidth / 2, player.worldY + player.hitOffsetY + player.hitBoxHeight / 2);
    int j;
    // A tile script fires only on entering a different cell in gameMode 5. cursorY2 keeps the last
    // cell, so standing still never repeats it.
    if (((j = findTileIndex(i)) != -1) && (this.cursorY2 != i) && (gameMode == 5))
    {
      loadScriptText(currentPak, new StringBuffer().append("/").append(this.itemNames[j]).toString());
      gameMode = 3;
    }

    this.cursorY2 = i;
    // Values 1 to 4 are single directions. Larger values step through pendingFrames one axis at a
    // time, so a blocked axis does not stop the other.
    if (paramInt <= 4)
    {
      player.speedLevel = paramInt;
      // Only single-direction moves require gameState 11.
      if ((gameState == 11) && 
        (canMove(player)))
        moveActor(paramInt);
    }
    else
    {
      player.speedLevel = paramInt;
      for (j = 0; j < player.pendingFrames.length; j++)
      {
        player.setFacing(player.pendingFrames[j]);
        if (canMove(player))
          moveActor(player.pendingFrames[j]);
      }

      // Restores the combined state after setFacing changed it for each axis.
      player.setState(player.speedLevel);
    }
  }

  // Probes nine points of the hit box at the next position, then checks nearby actors.
  private boolean canMove(Sprite paramSprite)
  {
    // These three flags are the result of each call. isVisible marks a map or edge block, and
    // isFlipped and isDead mark an actor contact.
    paramSprite.isVisible = false;
    paramSprite.isFlipped = false;
    paramSprite.isDead = false;
    int i = 0;
    int j = paramSprite.worldX + paramSprite.hitOffsetX;
    int k = paramSprite.worldY + paramSprite.hitOffsetY;
    int m = paramSprite.worldX;
    int n = paramSprite.worldY;
    int i1 = paramSprite.moveSpeed;
    // Only vertical steps are halved when speedLevel is above 4. Horizontal steps below always use
    // the full moveSpeed, and scrollCamera halves the same way.
    if (paramSprite.speedLevel > 4) i1 /= 2;
    switch (paramSprite.stateId)
    {
    case 1:
      k += i1;
      n += i1;
      break;
    case 2:
      j -= paramSprite.moveSpeed;
      m -= paramSprite.moveSpeed;
      break;
    case 3:
      k -= i1;
      n -= i1;
      break;
    case 4:
      j += paramSprite.moveSpeed;
      m += paramSprite.moveSpeed;
      break;
    }

    // The map spans mapCols * tileWidth pixels across, so 20 columns of 16 px allow x + hitWidth
    // up to 319.
    if ((m < 0) || (n < 0) || (m + paramSprite.hitWidth >= this.mapCols * this.tileWidth) || (n + paramSprite.hitTimer >= this.mapRows * this.tileHeight))
    {
      paramSprite.isVisible = true;
      // fallSpeed serves as the actor id here and in indexOfSpriteId.
      if (paramSprite.fallSpeed == 0) this.hitSpriteId = -1;
      return false;
    }
    // isSolidCell is true for a passable cell, so any of the nine probes landing on a blocked cell
    // stops the move.
    if (!(isSolidCell(cellIndex(j + paramSprite.hitBoxWidth / 2, k))))
    {
      paramSprite.isVisible = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(j + paramSprite.hitBoxWidth / 2, k + paramSprite.hitBoxHeight))))
    {
      paramSprite.isVisible = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(j, k + paramSprite.hitBoxHeight / 2))))
    {
      paramSprite.isVisible = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(j + paramSprite.hitBoxWidth, k + paramSprite.hitBoxHeight / 2))))
    {
      paramSprite.isVisible = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(j, k))))
    {
      paramSprite.isVisible = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(j + paramSprite.hitBoxWidth, k))))
    {
      paramSprite.isVisible = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(j + paramSprite.hitBoxWidth, k + paramSprite.hitBoxHeight))))
    {
      paramSprite.isVisible = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(j, k + paramSprite.hitBoxHeight))))
    {
      paramSprite.isVisible = true;
      return false;
    }
    if (!(isSolidCell(cellIndex(j + paramSprite.hitBoxWidth / 2, k + paramSprite.hitBoxHeight / 2))))
    {
      paramSprite.isVisible = true;
      return false;
    }
    // Actors with stateFlag 3 take no part in actor collision, either as mover or as obstacle.
    if (paramSprite.stateFlag != 3)
    {
      boolean bool = true;
      try
      {
        for (int i2 = 0; i2 < actorList.size(); i2++)
        {
          Sprite localSprite = (Sprite)actorList.elementAt(i2);
          if ((isOnScreen(localSprite)) && (localSprite.stateFlag != 3))
          {
            int i3 = Math.abs(localSprite.worldX - paramSprite.worldX) / this.tileWidth;
            int i4 = Math.abs(localSprite.worldY - paramSprite.worldY) / this.tileHeight;
            // Matching ids means the same actor, so a sprite never collides with itself. Actors
            // two or more tiles away on either axis are skipped.
            if ((localSprite.fallSpeed != paramSprite.fallSpeed) && (i3 < 2) && (i4 < 2))
            {
              // Actor contact tests only the four corners and the centre, not all nine map probes.
              if ((localSprite.hitsRect(j, k)) || (localSprite.hitsRect(j + paramSprite.hitBoxWidth, k)) || (localSprite.hitsRect(j, k + paramSprite.hitBoxHeight)) || (localSprite.hitsRect(j + paramSprite.hitBoxWidth, k + paramSprite.hitBoxHeight)) || (localSprite.hitsRect(j + paramSprite.hitBoxWidth / 2, k + paramSprite.hitBoxHeight / 2)))
              {
                bool = false;
              }

              if (!(bool))
              {
                if ((paramSprite.stateStart != 1) && (paramSprite.isSelected) && (paramSprite.moveDelay > 0) && (gameMode == 5))
                {
                  if (localSprite.stateStart == 1)
                    paramSprite.isFlipped = true;
                  else
                    paramSprite.isDead = true;
                  this.hitSpriteId = paramSprite.fallSpeed;
                  if (player.moveDelay > 0) loadScriptText(currentPak, paramSprite.label);

                  gameMode = 3;
                  return false;
                }

                if (paramSprite.stateStart == 1)
                {
                  paramSprite.isFlipped = true;

                  this.hitSpriteId = localSprite.fallSpeed;

                  if ((findSpriteById(this.hitSpriteId) != null) && (gameMode == 5) && (findSpriteById(this.hitSpriteId).isSelected))
                  {
                    findSpriteById(this.hitSpriteId).setFacing(player.stateId);
                    if (player.moveDelay > 0) loadScriptText(currentPak, findSpriteById(this.hitSpriteId).label);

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
      catch (Exception localException)
      {
        return true;
      }
    }

    return true;
  }

  private void updateOptionLabels()
  {
    String str1 = promptStrings[0];
    // promptStrings[1] is shown for a zero flag and promptStrings[0] for any other value.
    if (saveData[0] == 0) str1 = promptStrings[1];
    this.optionMenu.labels[0] = new StringBuffer().append(optionNames[0]).append(str1).toString();

    String str2 = promptStrings[0];
    if (saveData[1] == 0) str2 = promptStrings[1];
    this.optionMenu.labels[1] = new StringBuffer().append(optionNames[1]).append(str2).toString();

    String str3 = promptStrings[0];
    if (this.armorDisplayFlag == 0) str3 = promptStrings[1];
    this.optionMenu.labels[2] = new StringBuffer().append(optionNames[2]).append(str3).toString();

    String str4 = promptStrings[0];
    if (this.flagB == 0) str4 = promptStrings[1];
    this.optionMenu.labels[3] = new StringBuffer().append(optionNames[3]).append(str4).toString();
  }

  private static void snapToEdge(Sprite paramSprite)
  {
    // This moves only when both hasPosition and hasTarget are set. It uses the full moveSpeed with
    // no halving.
    if ((paramSprite.hasPosition) && (paramSprite.hasTarget)) switch (paramSprite.stateId)
      {
      case 1:
        paramSprite.worldY += paramSprite.moveSpeed;
        break;
      case 2:
        paramSprite.worldX -= paramSprite.moveSpeed;
        break;
      case 3:
        paramSprite.worldY -= paramSprite.moveSpeed;
        break;
      case 4:
        paramSprite.worldX += paramSprite.moveSpeed;
      }
  }

  private boolean isSolidCell(int paramInt)
  {
    try
    {
      // Each cell has a two-byte record after a four-byte header: cell 10 reads bytes 24 and 25. A
      // zero first byte or any negative byte blocks the cell. An index outside the array also
      // counts as blocked.
      if (this.collisionMap[(paramInt * 2 + 4)] == 0) return false;
      for (int i = 0; i < this.collisionLayers2; i++)
      {
        if (this.collisionMap[(paramInt * 2 + i + 4)] < 0) return false;
      }
      return true;
    }
    catch (Exception localException)
    {
    }
    return false;
  }

  private int cellIndex(int paramInt1, int paramInt2)
  {
    // Row-major cell number. With 16 px tiles and 20 columns, point (40,35) is cell 2*20+2 = 42.
    return paramInt2 / this.tileHeight * this.mapCols + paramInt1 / this.tileWidth;
  }

  private boolean isOnScreen(Sprite paramSprite)
  {
    // Map offsets are zero or negative, so their absolute value is the scrolled distance in
    // pixels.
    if ((paramSprite.worldX + paramSprite.hitWidth > Math.abs(this.mapOffsetX)) && (paramSprite.worldY + paramSprite.hitTimer > Math.abs(this.mapOffsetY)) && (paramSprite.worldX < Math.abs(this.mapOffsetX) + MainCanvas.screenWidth) && (paramSprite.worldY < Math.abs(this.mapOffsetY) + MainCanvas.screenHeight))
      return true;
    return false;
  }

  private static boolean isTowardCenter(int paramInt)
  {
    int i = player.posX + player.hitWidth / 2;
    int j = player.posY + player.hitTimer / 2;

    int k = MainCanvas.screenWidth / 2;
    int m = MainCanvas.screenHeight / 2;

    // This returns false only when the player's screen centre lies on the far side of the screen
    // centre for this direction. Unknown directions return true.
    if (paramInt == 2)
    {
      if (i < k) return false;
      return true;
    }
    if (paramInt == 4)
    {
      if (i > k) return false;
      return true;
    }
    if (paramInt == 3)
    {
      if (j < m) return false;
      return true;
    }
    if (paramInt == 1)
    {
      if (j > m) return false;
      return true;
    }
    return true;
  }

  private Sprite findSpriteById(int paramInt)
  {
    try
    {
      int i = indexOfSpriteId(paramInt);
      return ((Sprite)actorList.elementAt(i));
    }
    catch (Exception localException)
    {
    }
    return null;
  }

  private static int indexOfSpriteId(int paramInt)
  {
    try
    {
      int i = 0;
      for (i = 0; i < actorList.size(); i++)
      {
        Sprite localSprite;
        // fallSpeed is matched as the id. Returns -1 when absent, and findSpriteById then returns
        // null through the failed elementAt.
        if ((localSprite = (Sprite)actorList.elementAt(i)).fallSpeed == paramInt) return i;
      }
      return -1; } catch (Exception localException) {
      localException.printStackTrace(); } return -1;
  }

  private boolean scrollCamera(int paramInt1, int paramInt2)
  {
    int i = paramInt2;
    if (player.speedLevel > 4) i = paramInt2 / 2;
    switch (paramInt1)
    {
    case 1:
      if (this.mapOffsetY + i < 0)
      {
        this.mapOffsetY += i;
        return true;
      }
      return false;
    case 2:
      // Offsets stay between screenSize - mapSize and 0. A 176 px screen over a 320 px map keeps
      // mapOffsetX above -144. False at a limit makes moveActor move the sprite on screen instead.
      // Unknown directions return true.
      if (this.mapOffsetX - paramInt2 > MainCanvas.screenWidth - this.mapCols * this.tileWidth)
      {
        this.mapOffsetX -= paramInt2;
        return true;
      }
      return false;
    case 3:
      if (this.mapOffsetY - i > MainCanvas.screenHeight - this.mapRows * this.tileHeight)
      {
        this.mapOffsetY -= i;
        return true;
      }
      return false;
    case 4:
      if (this.mapOffsetX + paramInt2 < 0)
      {
        this.mapOffsetX += paramInt2;
        return true;
      }
      return false;
    }

    return true;
  }

  private void moveActor(int paramInt)
  {
    if (isTowardCenter(paramInt))
    {
      if (scrollCamera(paramInt, player.moveSpeed))
      {
        player.stepMove(paramInt);
        return;
      }
      player.moveDirection(paramInt, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    else
    {
      player.moveDirection(paramInt, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
  }

  private void fillMapArea(int paramInt1, int paramInt2)
  {
    gameMode = 4;
    this.mapOffsetY = 0;
    this.mapOffsetX = 0;
    player.resetState();
    player.speedLevel = 1;
    int i = player.moveSpeed;
    // Each step is one whole tile, so the view moves paramInt1 tiles and then paramInt2 tiles.
    // speedLevel 1 prevents halving. moveSpeed is restored afterwards.
    player.moveSpeed = this.tileWidth;
    for (int j = 0; j < this.tileWidth * paramInt1; j += player.moveSpeed)
      moveActor(2);
    player.moveSpeed = this.tileHeight;
    for (int j = 0; j < this.tileHeight * paramInt2; j += player.moveSpeed)
      moveActor(3);
    player.moveSpeed = i;
    gameMode = 3;
  }

  private void openSettingsMenu()
  {
    this.currentMenu = createMenu(1);
    this.savedState = gameState;
    gameState = 56;
  }

  private void showDialog(int paramInt1, int paramInt2, String paramString1, String paramString2, int paramInt3)
  {
    // mode2 4 suppresses every dialog, and type 1 dialogs are also suppressed while saveData[3] is
    // nonzero.
    if (mode2 == 4) return;
    if (paramInt3 == 1)
    {
      if (saveData[3] != 0) return;
      this.dialogX = paramInt1;
      // Values other than 0 to 3 keep the previous icon.
      if (paramInt2 == 0) this.dialogIcon = imageLoader.loadImage("/t0.png");
      if (paramInt2 == 1) this.dialogIcon = imageLoader.loadImage("/t1.png");
      if (paramInt2 == 2) this.dialogIcon = imageLoader.loadImage("/t2.png");
      if (paramInt2 == 3) this.dialogIcon = imageLoader.loadImage("/t3.png");
      this.dialogOffset = 0;
      // Speaker 0 always shows defaultName instead of the given title.
      this.dialogTitle = ((paramInt2 == 0) ? this.defaultName : paramString1);
    }
    else
    {
      this.dialogX = paramInt1;
      if (paramInt2 == 0) this.dialogIcon = imageLoader.loadImage("/t0.png");
      if (paramInt2 == 1) this.dialogIcon = imageLoader.loadImage("/t1.png");
      if (paramInt2 == 2) this.dialogIcon = imageLoader.loadImage("/t2.png");
      if (paramInt2 == 3) this.dialogIcon = imageLoader.loadImage("/t3.png");
      this.dialogOffset = 0;
      this.dialogTitle = ((paramInt2 == 0) ? this.defaultName : paramString1);
    }
    this.dialogLines = wrapText(paramString2, 110);
    gameMode = 4;
    // savedState is the state to return to when the dialog closes.
    this.savedState = gameState;
    gameState = 55;
  }

  private void showMessage(String paramString, int paramInt, boolean paramBoolean)
  {
    this.messageStyle = paramInt;
    // A scrolling message gets a leading blank line.
    if (paramBoolean) paramString = new StringBuffer().append("\n").append(paramString).toString();
    wrappedLines = wrapText(paramString, MainCanvas.screenWidth - 40);
    int i = wrappedLines.length;
    // At most four rows are shown.
    if (i >= 5) i = 4;
    // Placement uses the full line count at 17 px each: 3 lines on a 208 px screen start at y =
    // 78.
    this.messageBox = new ItemGrid(null, wrappedLines, 8, (MainCanvas.screenHeight - wrappedLines.length * 17) / 2, i, 1, MainCanvas.screenWidth - 26);
    this.messageBox.wrapAround = false;
    this.messageBox.isScrolling = paramBoolean;
    this.messageBox.setVisible(true);
    this.messageBox.centerVertically();
    this.savedState = gameState;
    gameState = 14;
    gameMode = 4;
  }

  private void showNotice(String paramString, int paramInt, boolean paramBoolean)
  {
    this.messageStyle = paramInt;
    if (paramBoolean) paramString = new StringBuffer().append("\n").append(paramString).toString();
    wrappedLines = wrapText(paramString, MainCanvas.screenWidth - 40);
    int i = wrappedLines.length;
    if (i >= 5) i = 4;
    this.messageBox = new ItemGrid(null, wrappedLines, 8, (MainCanvas.screenHeight - wrappedLines.length * 17) / 2, i, 1, MainCanvas.screenWidth - 26);
    this.messageBox.wrapAround = false;
    this.messageBox.isScrolling = paramBoolean;
    this.messageBox.setVisible(true);
    this.messageBox.centerVertically();
    // Unlike showMessage, gameMode is left unchanged.
    this.savedState = gameState;
    gameState = 14;
  }

  private void reloadAssets()
  {
    releaseImages2();
    loadMenuAssets();
  }

  private void releaseResources()
  {
    this.titleImage = null;
    this.loggedIn = false;
    this.captureFlag = false;
    this.animation = null;
    soundOn = false;
    debugFlagB = false;
    this.difficulty = 1;
    this.sessionTimer = 0;
    this.titleImage = null;
    this.iconImage = null;
    this.logoImage = null;
    cachedImageA2 = null;
    cachedImageB2 = null;
    cachedImageC = null;
    cachedImageD = null;
    // References are cleared before System.gc so the images can be collected.
    if (this.effects != null) this.effects = null;
    System.gc();

    this.backdrop = null;
    this.itemNames = null;

    releaseResources2();
    this.collisionMap = null;
    if (this.portraitImage != null) this.portraitImage = null;
    System.gc();

    releaseImages();
    this.backdrop = null;
    this.itemNames = null;
    // After releasing everything the game always enters state 71.
    gameState = 71;
  }
}
