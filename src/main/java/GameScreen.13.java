import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends MainCanvas implements Runnable,
		CommandListener {

	static int mode = 0;
	static String wapUrl = "http://10.0.0.172:80/app/RC?";
	static String netUrl = "http://game.example:8080/app/RC?";
	static final String[] NET_OPTIONS = {"\u4f7f\u7528cmwap", "\u4f7f\u7528cmnet"};
	Command confirmCommand;
	Command cancelCommand;
	Command prevPageCommand = new Command("\u4e0a\u4e00\u9875", 4, 0);
	TextField inputField;
	GameMidlet midlet;
	static byte requestState;
	int selection = 0;
	public static byte[] dataBytes;
	public static byte[] extraBytes;
	TextField confirmField;
	static final String[] PAWN_OPTIONS = {"\u5178\u5f53", "\u53d6\u6d88"};
	static byte dialogState;
	public static boolean optionEnabled;
	static Vector actorList;
	int cellWidth;
	int cellHeight;
	int tileWidth;
	int tileHeight;
	int errorCode;
	int[] blockIds;
	int[] blockCounts;
	int blockCount;
	int hpValue;
	int energy2;
	static Hero player;
	/**
	 * cellHp holds each slot's column and cellMp its row, as placeTiles writes them. A state of 0
	 * marks a slot as inactive.
	 */
	public byte[] cellStates;
	public int[] cellHp;
	public int[] cellMp;
	public int currentCity;
	int gold;
	byte classType;
	byte comboType;
	int spawnId;
	int difficultyLevel;
	boolean doubleExpOn;

	/**
	 * The result is always -1. Callers get no information back and rely only on addItem's side
	 * effects. chance is a percentage, compared against a value mod 100.
	 */
	private int chooseAction(int max, int chance) {
		int trialA;
		if (nextRandomAbs() % 100 < chance) {
			switch (nextRandomAbs() % 3) {
			case 0:
				byte lv = (byte) (nextRandomAbs() % 30 + 1);
				int roll = nextRandomAbs() % 5;
				int itemId;
				// Roll values 0 and 1 both give 180, so it comes out about 40% of the time and
				// each other id about 20%.
				if (roll <= 1) {
					itemId = 180;
				} else if (roll == 2) {
					itemId = 181;
				} else if (roll == 3) {
					itemId = 182;
				} else {
					itemId = 183;
				}
				addItem((short) itemId, lv, true);
				break;
			case 1:
				byte al = (byte) (nextRandomAbs() % 30 + 1);
				if (classType == 1) {
					// Class 1 rolls ids 60 to 119. The unprotected shift moves them to 0 to 59 or
					// 120 to 179, or leaves them in place. For example, max 4 with draws 2 and 3
					// gives 2 + 45 + 60 = 107.
					int zbId = nextRandomAbs() % max + nextRandomAbs() % 4
							* 15 + 60;
					System.out.println("al=" + al);
					// a lucky roll on a mid-range id skips the shift below
					if (!(zbId % 15 < 11 && zbId % 15 >= 9 && nextRandomAbs()
							% 1000 < 10)) {
						if (!(zbId % 15 < 9 && zbId % 15 >= 6 && nextRandomAbs()
								% 500 < 30)) {
							if (!(zbId % 15 < 6 && zbId % 15 >= 3 && nextRandomAbs()
									% 200 < 50)) {
								trialA = nextRandomAbs();
								if ((trialA) % 3 == 1) {
									zbId -= 60;
								} else if (trialA % 3 == 2) {
									zbId += 60;
								}
							}
						}
					}
					addItem((short) zbId, al, true);
				} else if (classType == 2) {
					// Class 2 starts in 120 to 179 and can drop by 60 or 120, so every class ends
					// in 0 to 179.
					int zbId2 = nextRandomAbs() % max + nextRandomAbs() % 4
							* 15 + 120;
					System.out.println("al=" + al);
					if (!(zbId2 % 15 < 11 && zbId2 % 15 >= 9 && nextRandomAbs()
							% 1000 < 10)) {
						if (!(zbId2 % 15 < 9 && zbId2 % 15 >= 6 && nextRandomAbs()
								% 500 < 30)) {
							if (!(zbId2 % 15 < 6 && zbId2 % 15 >= 3 && nextRandomAbs()
									% 200 < 50)) {
								trialA = nextRandomAbs();
								if ((trialA) % 3 == 1) {
									zbId2 -= 60;

								} else if (trialA % 3 == 2) {
									zbId2 -= 120;
								}
							}
						}
					}
					addItem((short) zbId2, al, true);
				} else if (classType == 3) {
					// Class 3 starts in 0 to 59 and can rise by 60 or 120.
					int zbId3 = nextRandomAbs() % max + nextRandomAbs() % 4
							* 15;
					System.out.println("al=" + al);
					if (!(zbId3 % 15 < 11 && zbId3 % 15 >= 9 && nextRandomAbs()
							% 1000 < 10)) {
						if (!(zbId3 % 15 < 9 && zbId3 % 15 >= 6 && nextRandomAbs()
								% 500 < 30)) {
							if (!(zbId3 % 15 < 6 && zbId3 % 15 >= 3 && nextRandomAbs()
									% 200 < 50)) {
								trialA = nextRandomAbs();
								if ((trialA) % 3 == 1) {
									zbId3 += 120;
								} else if (trialA % 3 == 2) {
									zbId3 += 60;
								}
							}
						}
					}
					addItem((short) zbId3, al, true);
				}
				break;
			case 2:
				System.out.println("0");
				int pick = nextRandomAbs() % 2;
				short shortA;
				// The key is currentCity + 1. Cities 26 to 28 and 60 and up hit the default and
				// return before any item is added.
				switch (currentCity + 1) {
				case 7:
					shortA = (short) (pick == 0 ? 189 : 196);
					break;
				case 6:
					shortA = (short) (pick == 0 ? 188 : 197);
					break;
				case 5:
					shortA = (short) (pick == 0 ? 187 : 198);
					break;
				case 4:
					shortA = (short) (pick == 0 ? 186 : 199);
					break;
				case 3:
					shortA = (short) (pick == 0 ? 185 : 200);
					break;
				case 2:
					shortA = (short) (pick == 0 ? 188 : 195);
					break;
				case 1:
					shortA = (short) (pick == 0 ? 191 : 199);
					break;
				case 17:
					shortA = (short) (pick == 0 ? 197 : 199);
					break;
				case 8:
					shortA = (short) (pick == 0 ? 190 : 195);
					break;
				case 9:
					shortA = (short) (pick == 0 ? 191 : 194);
					break;
				case 18:
					shortA = (short) (pick == 0 ? 199 : 200);
					break;
				case 10:
					shortA = (short) (pick == 0 ? 192 : 193);
					break;
				case 11:
					shortA = (short) (pick == 0 ? 185 : 187);
					break;
				case 19:
					shortA = (short) (pick == 0 ? 185 : 189);
					break;
				case 12:
					shortA = (short) (pick == 0 ? 186 : 188);
					break;
				case 13:
					shortA = (short) (pick == 0 ? 189 : 191);
					break;
				case 20:
					shortA = (short) (pick == 0 ? 186 : 188);
					break;
				case 14:
					shortA = (short) (pick == 0 ? 190 : 192);
					break;
				case 21:
					shortA = (short) (pick == 0 ? 190 : 194);
					break;
				case 15:
					shortA = (short) (pick == 0 ? 193 : 195);
					break;
				case 22:
					shortA = (short) (pick == 0 ? 191 : 193);
					break;
				case 16:
					shortA = (short) (pick == 0 ? 194 : 196);
					break;
				case 23:
					shortA = (short) (pick == 0 ? 187 : 192);
					break;
				case 24:
					shortA = (short) (pick == 0 ? 195 : 200);
					break;
				case 25:
					shortA = (short) (pick == 0 ? 196 : 199);
					break;
				case 26:
					shortA = (short) (pick == 0 ? 197 : 198);
					break;
				case 30:
					shortA = (short) (pick == 0 ? 185 : 200);
					break;
				case 31:
					shortA = (short) (pick == 0 ? 187 : 198);
					break;
				case 32:
					shortA = (short) (pick == 0 ? 189 : 196);
					break;
				case 33:
					shortA = (short) (pick == 0 ? 191 : 194);
					break;
				case 34:
					shortA = (short) (pick == 0 ? 185 : 187);
					break;
				case 35:
					shortA = (short) (pick == 0 ? 186 : 199);
					break;
				case 36:
					shortA = (short) (pick == 0 ? 188 : 197);
					break;
				case 37:
					shortA = (short) (pick == 0 ? 190 : 195);
					break;
				case 38:
					shortA = (short) (pick == 0 ? 192 : 193);
					break;
				case 39:
					shortA = (short) (pick == 0 ? 197 : 198);
					break;
				case 40:
					shortA = (short) (pick == 0 ? 196 : 199);
					break;
				case 41:
					shortA = (short) (pick == 0 ? 195 : 200);
					break;
				case 42:
					shortA = (short) (pick == 0 ? 187 : 192);
					break;
				case 43:
					shortA = (short) (pick == 0 ? 191 : 193);
					break;
				case 44:
					shortA = (short) (pick == 0 ? 190 : 194);
					break;
				case 45:
					shortA = (short) (pick == 0 ? 186 : 188);
					break;
				case 46:
					shortA = (short) (pick == 0 ? 185 : 189);
					break;
				case 47:
					shortA = (short) (pick == 0 ? 185 : 186);
					break;
				case 48:
					shortA = (short) (pick == 0 ? 187 : 188);
					break;
				case 49:
					shortA = (short) (pick == 0 ? 189 : 190);
					break;
				case 50:
					shortA = (short) (pick == 0 ? 191 : 192);
					break;
				case 51:
					shortA = (short) (pick == 0 ? 193 : 194);
					break;
				case 52:
					shortA = (short) (pick == 0 ? 193 : 194);
					break;
				case 53:
					shortA = (short) (pick == 0 ? 195 : 196);
					break;
				case 54:
					shortA = (short) (pick == 0 ? 197 : 198);
					break;
				case 55:
					shortA = (short) (pick == 0 ? 199 : 200);
					break;
				case 56:
					shortA = (short) (pick == 0 ? 186 : 188);
					break;
				case 57:
					shortA = (short) (pick == 0 ? 185 : 189);
					break;
				case 58:
					shortA = (short) (pick == 0 ? 195 : 200);
					break;
				case 59:
					shortA = (short) (pick == 0 ? 187 : 198);
					break;
				case 60:
					shortA = (short) (pick == 0 ? 191 : 194);
					break;
				default:
					return -1;
				}
				addItem(shortA, (byte) 0, true);
				break;
			default:
				break;
			}
		}
		return -1;
	}

	public final void addMp(Player2 player2) {
		if (player2.kind == 0) {
			// Draws 0 and 1 do nothing. Draw 2 gives gold, and draws 3 or 4 spawn that many
			// enemies of the last spawned id.
			int enemyNum = nextRandomAbs() % 5;
			if (enemyNum > 1) {
				if (enemyNum == 2) {
					gold += 500;
					showMessage("得到500元", 2000, false);
				} else if (enemyNum > 2) {
					showMessage("出现" + enemyNum + "个敌兵", 2000, false);
					spawnEnemies(spawnId, enemyNum, 0);
				}
			}
		} else {
			int maxRange = 0;
			// Negative city values also get range 1. The range stays at most 12, below the block
			// size of 15 that chooseAction assumes.
			if (currentCity <= 3) {
				maxRange = 1;
			} else if (currentCity == 4 || currentCity == 5) {
				maxRange = 2;
			} else if (currentCity == 6 || currentCity == 7) {
				maxRange = 3;
			} else if (currentCity == 8 || currentCity == 9) {
				maxRange = 4;
			} else if (currentCity == 10) {
				maxRange = 5;
			} else if (currentCity == 11) {
				maxRange = 6;
			} else if (currentCity == 12 || currentCity == 13) {
				maxRange = 7;
			} else if (currentCity == 14 || currentCity == 15) {
				maxRange = 8;
			} else if (currentCity == 16 || currentCity == 17) {
				maxRange = 9;
			} else if (currentCity == 18 || currentCity == 19) {
				maxRange = 10;
			} else if (currentCity >= 20 && currentCity <= 23) {
				maxRange = 11;
			} else if (currentCity >= 24 && currentCity <= 26) {
				maxRange = 12;
			} else if (currentCity >= 30 && currentCity <= 34) {
				maxRange = 6;
			} else if (currentCity >= 35 && currentCity <= 37) {
				maxRange = 8;
			} else if (currentCity >= 38 && currentCity <= 40) {
				maxRange = 9;
			} else if (currentCity == 41 || currentCity == 42) {
				maxRange = 10;
			} else if (currentCity == 43) {
				maxRange = 11;
			} else if (currentCity >= 44 && currentCity <= 46) {
				maxRange = 12;
			} else if (currentCity == 47 || currentCity == 48) {
				maxRange = 7;
			} else if (currentCity == 49 || currentCity == 50) {
				maxRange = 8;
			} else if (currentCity == 51 || currentCity == 52) {
				maxRange = 9;
			} else if (currentCity >= 53 && currentCity <= 55) {
				maxRange = 10;
			} else if (currentCity == 56 || currentCity == 57) {
				maxRange = 11;
			} else if (currentCity >= 58) {
				maxRange = 12;
			}
			// cities 27 to 29 roll no drop
			if (maxRange > 0) {
				// difficultyLevel acts as the percentage chance that any drop happens.
				chooseAction(maxRange, difficultyLevel);
			}
			if (!doubleExpOn) {
				if (player.level < 200) {
					if (comboType == 3) {
						// Integer division runs first, so rewards under 20 give no exp. For
						// example, 250 / 20 = 12, and combo 3 turns that into 12 * 120 / 100 = 14.
						// Double exp gives 28.
						player.exp += player2.expReward / 20 * 120 / 100;
					} else {
						player.exp += player2.expReward / 20;
					}
					// levelUp runs at most once per kill, even if the gain crosses more than one
					// threshold.
					if (player.exp >= energy2) {
						levelUp();
					}
				}
			} else {
				if (player.level < 200) {
					if (comboType == 3) {
						player.exp += player2.expReward / 20 * 120 / 100 * 2;
					} else {
						player.exp += player2.expReward / 20 * 2;
					}
					if (player.exp >= energy2) {
						levelUp();
					}
				}
			}
		}
	}

	/**
	 * Player pixels map to 32-pixel cells. Only slots 0 to 9 are scanned, and inactive slots never
	 * match.
	 */
	private int findTileAtPlayer() {
		int c1 = player.posX / 32;
		int c2 = player.posY / 32;
		for (int i = 0; i < 10; i++) {
			if (cellStates[i] != 0 && c1 == cellHp[i] && c2 == cellMp[i]) {
				return i;
			}
		}
		return -1;
	}

	private void placeTiles(int id) {
		int c1 = 0;
		int c2 = 0;
		boolean found = false;
		for (int i = 0; i < 11; i++) {
			while (!found) {
				// This picks a column from 2 to cellWidth - 2. cellWidth and cellHeight must
				// exceed 3, and the loop never ends if no solid cell exists. Two slots may share a
				// cell.
				c1 = Math.abs(MainCanvas.random.nextInt() % (cellWidth - 3)) + 2;
				c2 = Math.abs(MainCanvas.random.nextInt() % (cellHeight - 3)) + 2;
				if (isSolidCell(c2 * cellWidth + c1)) {
					found = true;
				}
			}
			cellHp[i] = c1;
			cellMp[i] = c2;
			// Slot 0 is always state 1. With id 1 every other slot is state 2. Otherwise slots 1
			// to 3 are state 3 and the rest are inactive.
			if (i == 0) {
				cellStates[i] = 1;
			} else if (id == 1) {
				cellStates[i] = 2;
			} else if (i < 4) {
				cellStates[i] = 3;
			} else {
				cellStates[i] = 0;
			}
			// The flag is reset so the next slot rolls a fresh cell.
			found = false;
		}
	}

	private void spawnEnemies(int id, int num, int variant) {
		spawnId = id;
		// The spawn is logged only while one entry of headroom remains below errorCode. Enemies
		// are placed even when the log is full.
		if (blockCount + 1 < errorCode) {
			blockIds[blockCount] = id;
			blockCounts[blockCount] = num;
			blockCount++;
		}
		int rx = 0;
		int ry = 0;
		boolean found = false;
		for (int i = 0; i < num; i++) {
			while (!found) {
				rx = Math.abs(MainCanvas.random.nextInt() % (cellWidth - 3)) + 2;
				ry = Math.abs(MainCanvas.random.nextInt() % (cellHeight - 3)) + 2;
				// A spawn cell needs the hpValue tile on layer 0, solid cells at its row and the
				// row below, and no sprite already there.
				if (tileAt(rx, ry, 0) == hpValue && isSolidCell(ry * cellWidth + rx)
						&& isSolidCell((ry + 1) * cellWidth + rx)
						&& !isOccupied(rx, ry)) {
					found = true;
				}
			}
			addSprite(id, Math.abs(MainCanvas.random.nextInt() % 4) + 1, rx, ry, variant);
			found = false;
		}
	}

	private boolean isOccupied(int col, int row) {
		try {
			for (int i = 0; i < actorList.size(); i++) {
				Sprite sprite = (Sprite) actorList.elementAt(i);
				// A sprite blocks both the asked row and the row below, matching the two-row test
				// in spawnEnemies.
				if (((sprite.posX / tileWidth == col) && (sprite.posY / tileHeight == row))
						|| ((sprite.posX / tileWidth == col) && (sprite.posY / tileHeight == row + 1))) {
					return true;
				}
			}
			return false;
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
	}

}
