import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends MainCanvas 
	implements Runnable, CommandListener {
	static int mode2 = 0;
	static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
	static String backupServerUrl = "http://game.example:8080/jhxq/RC?";
	static final String[] authorLabels = { "作者名字：", "发言内容：" };
	static final String[] menuTitles = { "游戏告示", "游戏论坛", "发表言论", "论坛精华" };
	static final String[] networkModes = { "使用cmwap", "使用cmnet" };
	Command okCommand;
	Command backCommand;
	Command backCommand2 = new Command("返回", 2, 0);
	Command sendCommand = new Command("发送", 4, 0);
	Command nextPageCommand = new Command("下一页", 4, 0);
	Command prevPageCommand = new Command("上一页", 4, 0);
	static byte pendingAction;
	ItemGrid activeMenu;
	int menuIndex2 = 0;
	int currentPage = 1;
	ItemGrid itemMenu;
	ItemGrid mainMenu;
	ItemGrid buyTypeMenu;
	ItemGrid weaponListMenu;
	ItemGrid armorMenu;
	static final String[] itemTypes = { "武器", "头盔", "铠甲", "靴子", "其他" };
	static final String[] sortOptions = { "价格 低到高", "价格 高到低", "等级 低到高",
			"等级 高到低" };
	byte buyType;
	byte armorType;
	public static int[] itemPriceTable;
	public static short[] iconCodes;
	public static byte[] itemSlotTable;
	public static byte[] itemLevelTable;
	public static int[] cardIds;
	static byte gameState;
	static PakArchive currentPak;
	public ParticleEffect effects;
	byte[] collisionMap;
	Image backdrop;
	static Vector actorList;
	int mapOffsetX;
	int mapOffsetY;
	String[] itemNames;
	int[] itemIds;
	int mapCols;
	int mapRows;
	int tileWidth;
	int tileHeight;
	int cursorY;
	int listCounter;
	int boxWidth;
	String currentPackName = null;
	int idleTimer;
	int hpValue;
	public static int gameMode;
	static SpellEffect player;
	public Image portraitImage;
	public boolean timerRunning;
	public static short[] itemIds2;
	public static byte[] itemCounts;
	public static byte[] itemLevels;
	public static short[] avatarIds;
	int imageScale;
	byte[][] mapData;
	byte[][] tileAttrY;
	int captureTimer;
	byte messageType;
	byte messageTimer2;
	String messageText;
	Image backgroundImage4;
	byte actionType;
	TextField inputField;
	Command confirmReplyCommand;
	Command clearReplyCommand;
	Command marryOk;
	Command marryBack;
	Command nameOkCommand;
	Command letterOk;
	Command nameCancelCommand;
	TextField chatField;
	Command idOkCommand;
	Command idSetCommand;
	Command idCancelCommand;
	TextField idField;
	Command attackOk;
	Command attackBack;
	TextField attackTimeField;
	Command cityMsgOk;
	Command cityMsgBack;
	TextField messageField;
	Command guildCreateOk;
	Command guildCreateBack;
	TextField guildNameField;
	TextField bodyField;
	Command bodyOkCommand;
	Command bodyCancelCommand;
	TextField contentField;
	Command detailOkCommand;
	Command detailCancelCommand;
	Command extraOkCommand;
	Command extraCancelCommand;
	TextField extraField;
	Command moreOkCommand;
	Command moreCancelCommand;
	TextField moreField;
	Command gradeOkCommand;
	Command gradeCancelCommand;
	TextField gradeField;

	/**
	 * Drops every image and archive of the current map, rebuilds the player's four equipment image
	 * sets, then opens packName as currentPak. Each old reference is cleared and System.gc()
	 * requested before the next archive is created, so the previous one can be collected first.
	 */
	private void enterMap(String packName) {
		releaseBackdrop();
		releaseResources2();
		if (effects != null) {
			effects = null;
		}
		System.gc();
		backdrop = null;
		itemNames = null;
		releaseResources2();
		collisionMap = null;
		if (portraitImage != null) {
			portraitImage = null;
		}
		currentPak = null;
		System.gc();
		captureTimer = 30;
		timerRunning = false;
		gameState = 13;
		releaseImages2();
		System.gc();
		// the image set of each equipment slot is picked from the equipped item id
		if (avatarIds[0] == -1) {
			player.pak = null;
			player.wqImages = null;
			System.gc();
			player.pak = new PakArchive("/wt.pak", true);
			player.wqImages = new Image[player.wqRects.length];
			player.loadWqImages("/w1.png");
			// The archive is needed only while the images are cut out and is released right after.
			player.pak = null;
			System.gc();
		} else if (avatarIds[0] != -1) {
			player.pak = null;
			player.pak = new PakArchive("/wt.pak", true);
			int imgIndex = 1;
			if ((avatarIds[0] == 120) || (avatarIds[0] == 121)
					|| (avatarIds[0] == 122) || (avatarIds[0] == 123)
					|| (avatarIds[0] == 124) || (avatarIds[0] == 125)) {
				imgIndex = 1;
			} else if ((avatarIds[0] == 126) || (avatarIds[0] == 127)
					|| (avatarIds[0] == 128)) {
				imgIndex = 2;
			} else if ((avatarIds[0] == 129) || (avatarIds[0] == 130)
					|| (avatarIds[0] == 131)) {
				imgIndex = 3;
			} else if ((avatarIds[0] == 132) || (avatarIds[0] == 133)
					|| (avatarIds[0] == 134)) {
				imgIndex = 4;
			}
			player.wqImages = null;
			System.gc();
			player.wqImages = new Image[player.wqRects.length];
			player.loadWqImages(new StringBuffer().append("/w").append(imgIndex)
					.append(".png").toString());
			player.pak = null;
			System.gc();
		}
		// An empty slot loads /tou0.png. Ids 135–140 use /tou1, then each group of three up to 149
		// uses /tou2 to /tou4, and any other id gets /tou1.png.
		if (avatarIds[1] == -1) {
			player.pak = null;
			player.touImages = null;
			System.gc();
			player.pak = new PakArchive("/tt.pak", true);
			player.touImages = new Image[player.touRects.length];
			player.loadTouImages("/tou0.png");
			player.pak = null;
			System.gc();
		} else if (avatarIds[1] != -1) {
			int imgIndex = 1;
			if ((avatarIds[1] == 135) || (avatarIds[1] == 136)
					|| (avatarIds[1] == 137) || (avatarIds[1] == 138)
					|| (avatarIds[1] == 139) || (avatarIds[1] == 140)) {
				imgIndex = 1;
			} else if ((avatarIds[1] == 141) || (avatarIds[1] == 142)
					|| (avatarIds[1] == 143)) {
				imgIndex = 2;
			} else if ((avatarIds[1] == 144) || (avatarIds[1] == 145)
					|| (avatarIds[1] == 146)) {
				imgIndex = 3;
			} else if ((avatarIds[1] == 147) || (avatarIds[1] == 148)
					|| (avatarIds[1] == 149)) {
				imgIndex = 4;
			}
			player.touImages = null;
			player.pak = null;
			System.gc();
			player.pak = new PakArchive("/tt.pak", true);
			player.touImages = new Image[player.touRects.length];
			player.loadTouImages(new StringBuffer().append("/tou").append(
					imgIndex).append(".png").toString());
			player.pak = null;
			System.gc();
		}
		// An empty slot loads /y0.png. Ids 150–155 use /y1, then each group of three up to 164
		// uses /y2 to /y4, and any other id gets /y1.png.
		if (avatarIds[2] == -1) {
			player.pak = null;
			player.ytImages = null;
			System.gc();
			player.pak = new PakArchive("/yt.pak", true);
			player.ytImages = new Image[player.ytRects.length];
			player.loadYtImages("/y0.png");
			player.pak = null;
			System.gc();
		} else if (avatarIds[2] != -1) {
			int imgIndex = 1;
			if ((avatarIds[2] == 150) || (avatarIds[2] == 151)
					|| (avatarIds[2] == 152) || (avatarIds[2] == 153)
					|| (avatarIds[2] == 154) || (avatarIds[2] == 155)) {
				imgIndex = 1;
			} else if ((avatarIds[2] == 156) || (avatarIds[2] == 157)
					|| (avatarIds[2] == 158)) {
				imgIndex = 2;
			} else if ((avatarIds[2] == 159) || (avatarIds[2] == 160)
					|| (avatarIds[2] == 161)) {
				imgIndex = 3;
			} else if ((avatarIds[2] == 162) || (avatarIds[2] == 163)
					|| (avatarIds[2] == 164)) {
				imgIndex = 4;
			}
			player.ytImages = null;
			player.pak = null;
			System.gc();
			player.pak = new PakArchive("/yt.pak", true);
			player.ytImages = new Image[player.ytRects.length];
			player.loadYtImages(new StringBuffer().append("/y").append(imgIndex)
					.append(".png").toString());
			player.pak = null;
			System.gc();
		}
		// An empty slot loads /x0.png. Ids 165–170 use /x1, then each group of three up to 179
		// uses /x2 to /x4. Any other id also gets /x0.png, because imgIndex starts at 0 here.
		if (avatarIds[3] == -1) {
			player.pak = null;
			player.xImages = null;
			System.gc();
			player.pak = new PakArchive("/xt.pak", true);
			player.xImages = new Image[player.xRects.length];
			player.loadXImages("/x0.png");
			player.pak = null;
			System.gc();
		} else if (avatarIds[3] != -1) {
			int imgIndex = 0;
			if ((avatarIds[3] == 165) || (avatarIds[3] == 166)
					|| (avatarIds[3] == 167) || (avatarIds[3] == 168)
					|| (avatarIds[3] == 169) || (avatarIds[3] == 170)) {
				imgIndex = 1;
			} else if ((avatarIds[3] == 171) || (avatarIds[3] == 172)
					|| (avatarIds[3] == 173)) {
				imgIndex = 2;
			} else if ((avatarIds[3] == 174) || (avatarIds[3] == 175)
					|| (avatarIds[3] == 176)) {
				imgIndex = 3;
			} else if ((avatarIds[3] == 177) || (avatarIds[3] == 178)
					|| (avatarIds[3] == 179)) {
				imgIndex = 4;
			}
			player.xImages = null;
			player.pak = null;
			System.gc();
			player.pak = new PakArchive("/xt.pak", true);
			player.xImages = new Image[player.xRects.length];
			player.loadXImages(new StringBuffer().append("/x").append(imgIndex)
					.append(".png").toString());
			player.pak = null;
			System.gc();
		}
		// The map pack is opened only after the equipment archives are released, so these
		// references hold at most one archive at a time.
		currentPackName = packName;
		currentPak = null;
		System.gc();
		currentPak = new PakArchive(packName, true);
		loadImages();
	}

	private byte tileAt(int x, int y, int layer) {
		// Tiles are stored row by row, so x must be in [0, mapCols) and y in [0, mapRows).
		return tileFlagAt(mapCols * y + x, layer);
	}

	private byte tileFlagAt(int mapIndex, int layer) {
		// Each tile holds two bytes after the four header bytes, so the byte for a tile sits at 4
		// + 2 * index + layer, and layer must be 0 or 1. With 20 columns, tile (3, 2) on layer 1
		// reads byte 4 + 2 * 43 + 1 = 91.
		return (byte) Math.abs(collisionMap[mapIndex * 2 + layer + 4]);
	}

	/**
	 * boxWidth is the read cursor into collisionMap and must be 0 before a new map is read.
	 */
	private byte readByte() {
		byte value = collisionMap[boxWidth];
		boxWidth++;
		return value;
	}

	private boolean loadMap(String mapName, String imageName) {
		if (effects != null) {
			effects = null;
		}
		System.gc();
		backdrop = null;
		itemNames = null;
		releaseResources2();
		collisionMap = null;
		if (portraitImage != null) {
			portraitImage = null;
		}
		System.gc();
		// gameMode stays 4 while the map is read and becomes 3 only after every table and the
		// backdrop are in place.
		gameMode = 4;
		mapOffsetY = 0;
		mapOffsetX = 0;
		itemNames = null;
		releaseResources2();
		idleTimer = 0;
		// The player is appended to actorList on every load, and clearAll resets it before the new
		// map is read.
		actorList.addElement(player);
		player.clearAll();
		boxWidth = 0;
		collisionMap = currentPak.readEntry(mapName);
		// header: columns, rows, tile width, tile height
		mapCols = readByte();
		mapRows = readByte();
		tileWidth = (int) readByte();
		tileHeight = (int) readByte();
		mapData = new byte[mapCols][mapRows];
		tileAttrY = new byte[mapCols][mapRows];
		// The data is row-major, with y outer and x inner, while mapData and tileAttrY are indexed
		// [x][y]. Each tile's first byte goes to mapData and its second to tileAttrY, the same
		// pairs tileFlagAt reads.
		for (int y = 0; y < mapRows; y++) {
			for (int x = 0; x < mapCols; x++) {
				mapData[x][y] = (byte) Math.abs(collisionMap[boxWidth]);
				boxWidth += 1;
				tileAttrY[x][y] = (byte) Math.abs(collisionMap[boxWidth]);
				boxWidth += 1;
			}
		}
		// named entries: 2-byte id, 1-byte length, then the name bytes
		byte nameCount = readByte();
		itemNames = new String[nameCount];
		itemIds = new int[nameCount];
		int entry = 0;
		for (int n = 0; n < nameCount; n++) {
			// The first byte read is the high byte and keeps its sign; only the low byte is
			// masked. Bytes 0x01 and 0x2C give 300.
			int id = (readByte() << 8) | (readByte() & 0x000000ff);
			byte length = readByte();
			itemIds[entry] = id;
			// Decoded with the platform default charset. Because length is a signed byte, a name
			// can be at most 127 bytes.
			String str = new String(collisionMap, boxWidth, length);
			boxWidth += length;
			itemNames[entry] = str;
			entry++;
		}
		hpValue = (int) readByte();
		loadMapImage(imageName);
		// Number of tiles across one row of the tile-set image. A 160-pixel-wide image with
		// 16-pixel tiles gives 10.
		imageScale = backdrop.getWidth() / tileWidth;
		cursorY = MainCanvas.screenWidth / tileWidth;
		listCounter = MainCanvas.screenHeight / tileHeight;
		// Rounds up so a partly visible tile column is still covered. A 180-pixel screen with
		// 16-pixel tiles gives 11, which is raised to 12.
		if (cursorY * tileWidth != MainCanvas.screenWidth) {
			cursorY++;
		}
		if (listCounter * tileHeight != MainCanvas.screenHeight) {
			listCounter++;
		}
		gameMode = 3;
		return true;
	}

	private void releaseBackdrop() {
		// Every map load passes through here, so it always leaves player.ready true.
		if (!player.ready) {
			player.ready = true;
		}
		backdrop = null;
		System.gc();
	}

	private void loadMapImage(String imgPath) {
		releaseBackdrop();
		// actionType selects the archive: 0 opens /zmap1.pak.
		String pakName = new StringBuffer().append("/zmap").append(
				actionType + 1).append(".pak").toString();
		PakArchive pakFile = new PakArchive(pakName, true);
		backdrop = pakFile.loadImage(imgPath);
		System.gc();
	}

	private int findTileIndex(int targetValue) {
		for (int idx = 0; idx < itemIds.length; idx++) {
			// Returns the first index whose id matches and whose name is set, or -1 when none
			// does.
			if ((targetValue == itemIds[idx]) && (itemNames[idx] != null)) {
				return idx;
			}
		}
		return -1;
	}

	public static boolean isSpecialCode(int itemId) {
		return (itemId == 6) || (itemId == 53) || (itemId == 5);
	}

	private void useHealPotion() {
		int potionIndex = -1;
		// The loop does not stop at a match, so the last slot holding id 180 is used.
		for (int idx = 0; idx < itemIds2.length; idx++) {
			if (itemIds2[idx] == 180) {
				potionIndex = idx;
			}
		}
		// With no potion nothing happens and no message is shown.
		if (potionIndex != -1) {
			int healAmount = readMapValue((int) itemIds2[potionIndex], 4,
					(int) itemCounts[potionIndex]);
			healHero(readMapValue((int) itemIds2[potionIndex], 4,
					(int) itemCounts[potionIndex]));
			// The whole slot is emptied, whatever its count.
			itemIds2[potionIndex] = -1;
			itemCounts[potionIndex] = 0;
			itemLevels[potionIndex] = -1;
			messageType = 2;
			messageTimer2 = 20;
			messageText = new StringBuffer().append("恢复了").append(healAmount)
					.append("点血").toString();
		}
	}

	private void useQiPotion() {
		int potionIndex = -1;
		// Works like useHealPotion but for id 183: it reads field 5 and adds energy.
		for (int idx = 0; idx < itemIds2.length; idx++) {
			if (itemIds2[idx] == 183) {
				potionIndex = idx;
			}
		}
		if (potionIndex != -1) {
			int qiAmount = readMapValue((int) itemIds2[potionIndex], 5,
					(int) itemCounts[potionIndex]);
			addEnergy(readMapValue((int) itemIds2[potionIndex], 5,
					(int) itemCounts[potionIndex]));
			itemIds2[potionIndex] = -1;
			itemCounts[potionIndex] = 0;
			itemLevels[potionIndex] = -1;
			messageType = 2;
			messageTimer2 = 20;
			messageText = new StringBuffer().append("恢复了").append(qiAmount)
					.append("点气").toString();
		}
	}

	private void showMarryForm() {
		// Commands are rebuilt each time the form opens, so the field always holds the instance on
		// the form shown last.
		marryOk = new Command("确定", 4, 0);
		marryBack = new Command("返回", 2, 0);
		Form form = new Form("结婚");
		// Command type 4 is OK and 2 is BACK. inputField is shared by the marry, send and trade
		// forms, so its content belongs to whichever of them was shown last.
		inputField = new TextField("对方战号:", "", 8, TextField.NUMERIC);
		form.append(inputField);
		form.addCommand(marryOk);
		form.addCommand(marryBack);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showSendForm() {
		nameOkCommand = new Command("确定", 4, 0);
		nameCancelCommand = new Command("返回", 2, 0);
		Form form = new Form("发信");
		inputField = new TextField("对方战号:", "", 8, TextField.NUMERIC);
		form.append(inputField);
		form.addCommand(nameOkCommand);
		form.addCommand(nameCancelCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showLetterForm() {
		letterOk = new Command("确定", 4, 0);
		// Uses the same back command field as showSendForm, so back from either form arrives as
		// nameCancelCommand.
		nameCancelCommand = new Command("返回", 2, 0);
		Form form = new Form("发信");
		chatField = new TextField("内容:", "", 20, TextField.ANY);
		form.append(chatField);
		form.addCommand(letterOk);
		form.addCommand(nameCancelCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showTradeForm() {
		idOkCommand = new Command("确定", 4, 0);
		idCancelCommand = new Command("返回", 2, 0);
		Form form = new Form("交易");
		inputField = new TextField("对方战号:", "", 8, TextField.NUMERIC);
		form.append(inputField);
		form.addCommand(idOkCommand);
		form.addCommand(idCancelCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showPriceForm() {
		idSetCommand = new Command("确定", 4, 0);
		// idCancelCommand is shared with showTradeForm.
		idCancelCommand = new Command("返回", 2, 0);
		Form form = new Form("交易");
		idField = new TextField("价格:", "", 8, TextField.NUMERIC);
		form.append(idField);
		form.addCommand(idSetCommand);
		form.addCommand(idCancelCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showAttackForm() {
		attackOk = new Command("确定", 4, 0);
		attackBack = new Command("返回", 2, 0);
		Form form = new Form("预定攻城");
		// The field limits input only to two digits, so up to 99 can be typed; the 0 to 23 range
		// appears only in the hint text.
		attackTimeField = new TextField("攻城时间:", "", 2, TextField.NUMERIC);
		form.append(attackTimeField);
		form.append("请输入0到23的任意数字");
		form.addCommand(attackOk);
		form.addCommand(attackBack);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showLeaderMsgForm() {
		confirmReplyCommand = new Command("确定", 4, 0);
		clearReplyCommand = new Command("返回", 2, 0);
		Form form = new Form("发布盟主留言");
		messageField = new TextField("盟主留言:", "", 20, TextField.ANY);
		form.append(messageField);
		form.addCommand(cityMsgOk);
		form.addCommand(cityMsgBack);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showCityMsgForm() {
		cityMsgOk = new Command("确定", 4, 0);
		cityMsgBack = new Command("返回", 2, 0);
		Form form = new Form("发布城主留言");
		messageField = new TextField("城主留言:", "", 20, TextField.ANY);
		form.append(messageField);
		form.addCommand(cityMsgOk);
		form.addCommand(cityMsgBack);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showGuildCreateForm() {
		guildCreateOk = new Command("确定", 4, 0);
		guildCreateBack = new Command("返回", 2, 0);
		Form form = new Form("创建战盟");
		guildNameField = new TextField("战盟名称:", "", 6, TextField.ANY);
		bodyField = new TextField("战盟简介:", "", 20, TextField.ANY);
		form.append(guildNameField);
		form.append("请输入英文，数字，中文，不要用符号");
		form.append(bodyField);
		form.addCommand(guildCreateOk);
		form.addCommand(guildCreateBack);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showMailForm() {
		bodyOkCommand = new Command("确定", 4, 0);
		bodyCancelCommand = new Command("返回", 2, 0);
		Form form = new Form("给全体盟员发信");
		contentField = new TextField("发信内容:", "", 30, TextField.ANY);
		form.append(contentField);
		form.addCommand(bodyOkCommand);
		form.addCommand(bodyCancelCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showIntroForm() {
		detailOkCommand = new Command("确定", 4, 0);
		detailCancelCommand = new Command("返回", 2, 0);
		Form form = new Form("战盟简介");
		bodyField = new TextField("战盟简介:", "", 20, TextField.ANY);
		form.append(bodyField);
		form.addCommand(detailOkCommand);
		form.addCommand(detailCancelCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showNoticeForm() {
		extraOkCommand = new Command("确定", 4, 0);
		extraCancelCommand = new Command("返回", 2, 0);
		Form form = new Form("战盟公告");
		extraField = new TextField("战盟公告:", "", 20, TextField.ANY);
		form.append(extraField);
		form.addCommand(extraOkCommand);
		form.addCommand(extraCancelCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showRecoverForm() {
		moreOkCommand = new Command("确定", 4, 0);
		moreCancelCommand = new Command("返回", 2, 0);
		Form form = new Form("等级恢复");
		moreField = new TextField("密码:", "", 20, TextField.ANY);
		form.append(moreField);
		form.addCommand(moreOkCommand);
		form.addCommand(moreCancelCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}

	private void showScoreForm() {
		gradeOkCommand = new Command("确定", 4, 0);
		gradeCancelCommand = new Command("返回", 2, 0);
		Form form = new Form("分钱");
		gradeField = new TextField("分得的钱:", "", 20, TextField.NUMERIC);
		form.append(gradeField);
		form.addCommand(gradeOkCommand);
		form.addCommand(gradeCancelCommand);
		form.setCommandListener(this);
		AppConfig.display.setCurrent(form);
	}
}
