import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/** 
 * GameScreen is the main game canvas: menus, input handling and resource loading.
 */
public final class GameScreen extends MainCanvas implements Runnable, CommandListener {

	static int sharedCounter = 0;
	static final String[] forumMenuLabels = {"游戏告示", "游戏论坛", "发表言论", "论坛精华"};
	Command menuCommand;
	Command nextPageCommand = new Command("下一页", 4, 0);
	TextField inputField;
	static final String[] classNames = {"通用", "战士", "射手", "术士"};
	static final String[] roleMenuLabels = {"进入游戏", "删除角色"};
	static final String[] useItemOptions = {"使用", "典当", "取消"};
	static final String[] equipItemOptions = {"装备", "典当", "取消"};
	static final String[] pawnOptions = {"典当", "取消"};
	static final String[] unequipOptions = {"卸下", "取消"};
	static final String[] yesNoLabels = {"是", "否"};
	byte savedState;
	static byte gameState;
	public static boolean key1Held;
	public static boolean downKeyPressed;
	public static boolean key3Held;
	public static boolean connected;
	public static boolean key42Held;
	public static boolean autoAttack;
	static PakArchive currentPak;
	public static byte[] saveData;
	static PlayerData player;
	int cursorIndex;
	boolean explosionActive;
	public int currentCity;
	public boolean timerRunning;
	ItemGrid auctionMenu;
	public static short[] itemIds2;
	public static byte[] itemCounts;
	public static byte[] itemLevels;
	public static short[] avatarIds;
	public static byte[] bankLevels;
	public static byte[] bankCounts;
	int gold;
	SoundPlayer audio;
	String[] rankNames;
	byte classType;
	int attackBonus;
	int attackBonus2;
	int agilityBonus;
	int bonus;
	Image[] borderImages;
	PakArchive resourcePak;
	ItemGrid commandMenu;
	Image avatarA;
	Image avatarB;
	int battleDefense;
	Image[] anim1Frames;
	Image[] anim2Frames;
	Image[] borderFrames;
	Image damageFont;
	Image headerA;
	Image[] classImages;
	Image[] portraitB;
	Image centerImage;
	Image[] countdownImages;
	Image backgroundImage4;
	Image[] buttonImages2;
	Image downImage;
	static String[] auctionItemLabels;
	int coinBalance;
	byte actionType;
	ItemGrid challengeMenu;
	int recoverSlot;
	String allianceTag;
	String guildName;
	TextField messageField;

	private void loadStage() {
		// Loads stage images, stops music if enabled, loads the map pack and the stage script.

		currentCity = cursorIndex;
		loadImages();
		System.out.println("/" + (currentCity + 1) + ".s");
		if (saveData[0] == 1)
			audio.stop();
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
		key42Held = false;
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
				key42Held = false;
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
		player.timer = 0;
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
					for (int i = 0; i < itemIds2.length; i++) {
						if (itemIds2[i] != -1) {
							count++;
						}
					}

					if (count == 0) {
						gameState = 59;
						return;
					}

					int[] validIndices = new int[count];
					int index = 0;
					for (int i = 0; i < itemIds2.length; i++) {
						if (itemIds2[i] != -1) {
							validIndices[index] = i;
							index++;
						}
					}

					int removeIndex = validIndices[nextRandomAbs()
							% validIndices.length];

					// An empty item slot is marked as id -1, count 0 and level -1.
					itemIds2[removeIndex] = -1;
					itemCounts[removeIndex] = 0;
					itemLevels[removeIndex] = -1;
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
		recoverSlot = -1;
		// Only the first slot holding id 184 is remembered, even when several hold it.
		for (int i = 0; i < itemIds2.length; i++) {
			if (itemIds2[i] == 184) {
				recoverSlot = i;
				break;
			}
		}

		if (recoverSlot != -1) {
			challengeMenu = new ItemGrid("使用回生丹", yesNoLabels, 30, 30,
					yesNoLabels.length, 1, 60);
			challengeMenu.centerVertically();
			challengeMenu.centerHorizontally();
			challengeMenu.focus();

			// State 30 waits for the yes/no answer; without the item the drop roll runs straight
			// away.
			gameState = 30;
		} else {
			dropRandomItem();
		}

	}

	private void checkDeath() {
		// Handles the player's death once hp has dropped to 1 or below.

		if (player.hp > 1) {
			return;
		}
		explosionActive = false;
		player.hp = 0;
		checkRecoverItem();

	}

	private String[] buildStatusLines() {
		// Returns the formatted lines of the player status panel.

		String[] lines = new String[13];
		lines[0] = "战号：" + player.label2;
		lines[1] = "元宝：" + coinBalance;
		lines[2] = "金钱：" + gold;
		lines[3] = "等级：" + player.level;
		lines[4] = "生命：" + player.hp + "/"
				+ (player.baseMaxHp + player.pendingX + bonus);
		lines[5] = "怒气：" + player.rage + "/" + player.maxRage;
		lines[6] = "攻击：" + (player.baseAttack + player.pendingY + attackBonus);
		lines[7] = "防御：" + (player.baseDefense + player.pendingZ + attackBonus2);
		lines[8] = "敏捷：" + (player.baseAgility + player.pendingSlotA
				+ agilityBonus);
		lines[9] = "声望：" + player.pendingSlotB;

		int rankIndex;
		// Title rank chosen from the reputation value
		if (player.pendingSlotB <= 10) {
			rankIndex = 0;
		} else if (player.pendingSlotB <= 30) {
			rankIndex = 1;
		} else if (player.pendingSlotB <= 70) {
			rankIndex = 2;
		} else if (player.pendingSlotB <= 130) {
			rankIndex = 3;
		} else if (player.pendingSlotB <= 240) {
			rankIndex = 4;
		} else if (player.pendingSlotB <= 340) {
			rankIndex = 5;
		} else if (player.pendingSlotB <= 480) {
			rankIndex = 6;
		} else if (player.pendingSlotB <= 660) {
			rankIndex = 7;
		} else if (player.pendingSlotB <= 880) {
			rankIndex = 8;
		} else if (player.pendingSlotB <= 1000) {
			rankIndex = 9;
		} else {
			rankIndex = 10;
		}
		lines[10] = "称号：" + rankNames[rankIndex];

		lines[11] = "战盟：" + allianceTag;
		lines[12] = "配偶：" + guildName;
		return lines;
	}

	private void releaseFieldImages() {
		// Releases all battle screen images and calls garbage collector.

		borderImages = null;
		// The sprite menu is dropped together with the images, so it must be rebuilt before the
		// battle screen is shown again.
		avatarA = avatarB = null;
		anim1Frames = null;
		anim2Frames = null;
		borderFrames = null;
		damageFont = null;
		headerA = null;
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
		avatarA = resourcePak.getImage("/beijingl.png");
		avatarB = resourcePak.getImage("/beijingr.png");
		anim1Frames = splitImage(resourcePak.getImage("/an1.png"), 11, 11);
		anim2Frames = splitImage(resourcePak.getImage("/an2.png"), 19, 19);
		borderFrames = new Image[2];
		borderFrames[0] = resourcePak.getImage("/kuangbian.png");
		borderFrames[1] = resourcePak.getImage("/kuangzhong.png");
		damageFont = resourcePak.getImage("/daotime.png");

		headerA = resourcePak.getImage("/xue.png");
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

		portraitB = null;
		backgroundImage4 = null;
		countdownImages = null;
		buttonImages2 = null;
		System.gc();
	}

	private void reloadAssets() {
		// Loads the opponent's class sprite and the battle start images.

		resourcePak = new PakArchive("/pk.pak", true);
		// The opponent sprite uses the same files and frame sizes as the player's class sprite,
		// chosen by battleDefense.
		if (battleDefense == 1)
			portraitB = splitImage(resourcePak.getImage("/zhanshi.png"), 47, 41);
		else if (battleDefense == 2)
			portraitB = splitImage(resourcePak.getImage("/gongshou.png"), 43, 43);
		else if (battleDefense == 3)
			portraitB = splitImage(resourcePak.getImage("/fashi.png"), 35, 40);

		backgroundImage4 = resourcePak.getImage("/kaishi.png");
		countdownImages = splitImage(resourcePak.getImage("/321.png"), 30, 22);
		buttonImages2 = splitImage(resourcePak.getImage("/sb.png"), 32, 32);
		resourcePak = null;
	}

}
