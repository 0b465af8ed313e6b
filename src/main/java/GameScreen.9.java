import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends MainCanvas implements Runnable, CommandListener
{
    static int globalState = 0;
    static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
    static final String[] authorLabels = { "作者名字：", "发言内容：" };
    static final String[] menuTitles = { "游戏告示", "游戏论坛", "发表言论", "论坛精华" };
    Command backCommand;
    Command sendCommand = new Command("发送", 4, 0);
    TextField inputField;
    int menuSelect = 0;
    ItemGrid menuDialog;
    static final String[] actionLabels = { "进入游戏", "删除角色" };
    static final String[] DefaulItemName = { "使用", "典当", "取消" };
    static final String[] DefaulItemName2 = { "装备", "典当", "取消" };
    static final String[] DefaulItemName3 = { "典当", "取消" };
    static final String[] confirmNames = { "是", "否" };
    static final String[] menuTexts;
    static final String[] tipTexts;
    static final String[] infoTexts;
    static final String[] helpTexts;
    static byte scene;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean fireHeld;
    int mapOffsetX;
    int mapOffsetY;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int holdTicks;
    int actionTicks;
    ItemGrid messageBox;
    int waitCounter;
    public static int gameStatus;
    static Player player;
    int worldMapX;
    int worldMapY;
    int cursorX;
    int cursorY;
    Image[] cursorImages;
    boolean cursorOnCity;
    int cityIndex;
    public short[] cityXs;
    public short[] cityYs;
    ItemGrid itemDialog;
    String[] itemNames;
    byte tutorialStep;
    int defenseBonus;
    int hpBonus;
    Image[] battleImages;
    ItemGrid battleDialog;
    boolean waiting;
    byte mapRegion;
    Image worldMapImage;
    ItemGrid regionDialog;

    // Indices below 180 are equipment, 180..184 usable items, the rest can only be pawned.
    private void openItemDialog(int itemIndex) {
        // Index 180 is the first usable item and 185 the first pawn-only item. Each kind gets its
        // own option list.
        if (itemIndex < 180) {
            String title = "装备" + itemNames[itemIndex];
            itemDialog = new ItemGrid(title, DefaulItemName2, 30, 30, DefaulItemName2.length, 1, 80);
        } else if (itemIndex >= 180 && itemIndex < 185) {
            String title = "使用" + itemNames[itemIndex];
            itemDialog = new ItemGrid(title, DefaulItemName, 30, 30, DefaulItemName.length, 1, 80);
        } else {
            String title = "典当" + itemNames[itemIndex];
            itemDialog = new ItemGrid(title, DefaulItemName3, 30, 30, DefaulItemName3.length, 1, 80);
        }
        // mode is set before show so the dialog opens in the right mode.
        itemDialog.mode = 1;
        itemDialog.show();
    }

    // Heals the player, capped at the maximum including bonuses.
    private void addHp(int amount) {
        player.hp += amount;
        // The cap includes equipment and bonus hp. A negative amount is not floored at zero.
        if (player.hp > player.maxHp + player.equipHp + hpBonus) {
            player.hp = player.maxHp + player.equipHp + hpBonus;
        }
    }

    private static void addMp(int amount) {
        player.mp += amount;
        // The cap is maxMp alone, without equipment or bonus.
        if (player.mp >= player.maxMp) {
            player.mp = player.maxMp;
        }
    }

    private void refresh() {
        repaint();
        // serviceRepaints blocks until the pending paint has finished, so the screen is current
        // when this returns.
        serviceRepaints();
    }

    private void updateWorldMap() {
        // Each region owns its own range of city slots.
        if (mapRegion == 0) {
            for (int i = 0; i < 29; i++) {
                // The hit box is a strict 14 x 14 square from the city's map position. cityXs and
                // cityYs need at least 60 entries, covering slots 0..28, 29..45 and 46..59.
                if (cursorX > worldMapX + cityXs[i] && cursorX < worldMapX + cityXs[i] + 14 && cursorY > worldMapY + cityYs[i] && cursorY < worldMapY + cityYs[i] + 14) {
                    cityIndex = i;
                    cursorOnCity = true;
                    break;
                }
                // Cleared on each non-matching slot, so it ends false when no city matches.
                cursorOnCity = false;
            }
        } else if (mapRegion == 1) {
            for (int i = 29; i < 46; i++) {
                if (cursorX > worldMapX + cityXs[i] && cursorX < worldMapX + cityXs[i] + 14 && cursorY > worldMapY + cityYs[i] && cursorY < worldMapY + cityYs[i] + 14) {
                    cityIndex = i;
                    cursorOnCity = true;
                    break;
                }
                cursorOnCity = false;
            }
        } else if (mapRegion == 2) {
            for (int i = 46; i < 60; i++) {
                if (cursorX > worldMapX + cityXs[i] && cursorX < worldMapX + cityXs[i] + 14 && cursorY > worldMapY + cityYs[i] && cursorY < worldMapY + cityYs[i] + 14) {
                    cityIndex = i;
                    cursorOnCity = true;
                    break;
                }
                cursorOnCity = false;
            }
        }
        // Move the cursor first; once it reaches the edge, scroll the map instead.
        if (upHeld) {
            if (cursorY > 10) {
                cursorY -= 6;
                return;
            }
            if (worldMapY < 0) {
                worldMapY += 6;
                return;
            }
            worldMapY = 0;
            return;
        }
        if (downHeld) {
            if (cursorY < MainCanvas.screenHeight - cursorImages[0].getHeight()) {
                cursorY += 6;
                return;
            }
            // worldMapY stays between screenHeight minus the map height and 0. With a 220-pixel
            // screen and a 400-pixel map that is -180..0, and the last partial step is clamped.
            if (worldMapY > MainCanvas.screenHeight - worldMapImage.getHeight()) {
                worldMapY -= 6;
                return;
            }
            worldMapY = MainCanvas.screenHeight - worldMapImage.getHeight();
            return;
        }
        if (leftHeld) {
            if (cursorX > 10) {
                cursorX -= 6;
                return;
            }
            if (worldMapX < 0) {
                worldMapX += 6;
                return;
            }
            worldMapX = 0;
            // At the left edge of the map, offer to travel to the neighbouring region.
            String title = "";
            if (mapRegion == 1) {
                title = "进入中国";
            } else if (mapRegion == 2) {
                title = "进入高丽";
            }
            if (mapRegion != 0) {
                // A new dialog is built on every call while left is held at the edge. Region 0 has
                // no left neighbour.
                regionDialog = new ItemGrid(title, confirmNames, 30, 30, confirmNames.length, 1, 80);
                regionDialog.resetCursor();
                regionDialog.center();
                regionDialog.show();
            }
            return;
        }
        if (rightHeld) {
            if (cursorX < MainCanvas.screenWidth - cursorImages[0].getWidth()) {
                cursorX += 6;
                return;
            }
            if (worldMapX > MainCanvas.screenWidth - worldMapImage.getWidth()) {
                worldMapX -= 6;
                return;
            }
            worldMapX = MainCanvas.screenWidth - worldMapImage.getWidth();
            // At the right edge of the map, offer to travel to the neighbouring region.
            String title = "";
            if (mapRegion == 0) {
                title = "进入高丽";
            } else if (mapRegion == 1) {
                title = "进入日本";
            }
            // Region 2 has no right neighbour.
            if (mapRegion != 2) {
                regionDialog = new ItemGrid(title, confirmNames, 30, 30, confirmNames.length, 1, 80);
                regionDialog.resetCursor();
                regionDialog.center();
                regionDialog.show();
            }
        }
    }

    private void handleMovementKeys() {
        // Directions are tested in the order down, up, right, left, and only the first one held
        // moves. Player actions 12, 14 and 15 block movement.
        if (downHeld && player.action != 15 && player.action != 12 && player.action != 14) {
            movePlayer(3);
            player.setAction((byte) 1);
            return;
        }
        if (upHeld && player.action != 15 && player.action != 12 && player.action != 14) {
            movePlayer(1);
            player.setAction((byte) 1);
            return;
        }
        if (rightHeld && player.action != 15 && player.action != 12 && player.action != 14) {
            movePlayer(2);
            player.setAction((byte) 1);
            return;
        }
        if (leftHeld && player.action != 15 && player.action != 12 && player.action != 14) {
            movePlayer(4);
            player.setAction((byte) 1);
            return;
        }
        // The fire counters only advance on ticks when no movement key is moving the player.
        if (fireHeld) {
            holdTicks++;
            actionTicks++;
        }
    }

    private boolean updateMonster(Monster monster) {
        monster.update();
        if (!monster.active) {
            return false;
        }
        if (monster.kind != 0) {
            int col = monster.posX / tileWidth;
            int row = monster.posY / tileHeight;
            int dx = Math.abs(monster.posX - player.posX);
            int dy = Math.abs(monster.posY - player.posY);
            // Distances are whole tiles. With tileWidth 16, dx 40 is 2 tiles.
            int tilesX = dx / tileWidth;
            int tilesY = dy / tileHeight;
            if (!canMove(monster)) {
                monster.setAction((byte) 0);
                if (monster.engaged) {
                    if (monster.aiType != 2) {
                        if (monster.aiType != 0 && monster.aiType != 1) {
                            // About 90% of idle ticks start an attack. Player actions 11 to 15 are
                            // never hit.
                            if (monster.aiType == 3 && monster.action == 0 && randomInt() % 10 < 9 && player.action != 11 && player.action != 12 && player.action != 13
                                    && player.action != 14 && player.action != 15) {
                                monster.setAction((byte) 2);
                                System.out.println("spr.attack=" + monster.attack);
                                // Melee damage is attack * 150 / 100 minus defense, equipment
                                // defense, defenseBonus and half the agility, with a minimum of 1
                                // hp. For example, attack 20 gives 30; defense 10, equipment 5,
                                // bonus 0 and agility 6 remove 18, leaving 12 damage.
                                if (monster.attack * 150 / 100 - (player.defense + player.equipDefense + defenseBonus + player.agility / 2) > 0) {
                                    player.hp -= monster.attack * 150 / 100 - (player.defense + player.equipDefense + defenseBonus + player.agility / 2);
                                } else {
                                    player.hp--;
                                }
                            }
                        } else if (monster.action == 0 && randomInt() % 10 < 4) {
                            if (player.action != 11 && player.action != 12 && player.action != 13 && player.action != 14 && player.action != 15) {
                                monster.setAction((byte) 2);
                                if (monster.attack * 150 / 100 - (player.defense + player.equipDefense + defenseBonus + player.agility / 2) > 0) {
                                    player.hp -= monster.attack * 150 / 100 - (player.defense + player.equipDefense + defenseBonus + player.agility / 2);
                                } else {
                                    player.hp--;
                                }
                            }
                        } else if (monster.action == 0 && randomInt() % 10 >= 4 && player.action == 1) {
                            // The player pushes the monster back in the player's direction.
                            byte oldDirection = monster.direction;
                            monster.direction = player.direction;
                            // The monster's direction and step are borrowed only for the canMove
                            // check, and they are restored before the 8-pixel shift.
                            int oldStep = monster.moveStep;
                            monster.moveStep = 8;
                            if (canMove(monster)) {
                                monster.direction = oldDirection;
                                monster.moveStep = oldStep;
                                if (player.direction == 3) {
                                    monster.posY -= 8;
                                } else if (player.direction == 1) {
                                    monster.posY += 8;
                                } else if (player.direction == 2) {
                                    monster.posX -= 8;
                                } else {
                                    monster.posX += 8;
                                }
                            }
                        }
                    }
                } else if (monster.blocked && !monster.stuck && !monster.engaged) {
                    // Try the other directions in turn until one is free.
                    if (monster.direction == 3) {
                        monster.direction = 4;
                    } else if (monster.direction == 1) {
                        monster.direction = 2;
                    } else if (monster.direction == 2) {
                        monster.direction = 3;
                    } else if (monster.direction == 4) {
                        monster.direction = 1;
                    }
                    if (!canMove(monster)) {
                        // Rotation fallback: each step tries one of the other directions, so all
                        // three are tried once. Starting from 3 the order is 4, 2, 1; from 1 it is
                        // 2, 4, 3; from 2 it is 3, 1, 4; from 4 it is 1, 3, 2. The last one is
                        // kept even if it is also blocked.
                        if (monster.direction == 3) {
                            monster.direction = 1;
                        } else if (monster.direction == 1) {
                            monster.direction = 3;
                        } else if (monster.direction == 2) {
                            monster.direction = 4;
                        } else if (monster.direction == 4) {
                            monster.direction = 2;
                        }
                        if (!canMove(monster)) {
                            if (monster.direction == 3) {
                                monster.direction = 2;
                            } else if (monster.direction == 1) {
                                monster.direction = 4;
                            } else if (monster.direction == 2) {
                                monster.direction = 1;
                            } else if (monster.direction == 4) {
                                monster.direction = 3;
                            }
                            canMove(monster);
                        }
                    }
                } else if (!monster.blocked && monster.stuck && !monster.engaged) {
                    if (monster.direction == 3) {
                        monster.direction = 4;
                    } else if (monster.direction == 1) {
                        monster.direction = 2;
                    } else if (monster.direction == 2) {
                        monster.direction = 3;
                    } else if (monster.direction == 4) {
                        monster.direction = 1;
                    }
                    if (!canMove(monster)) {
                        if (monster.direction == 3) {
                            monster.direction = 1;
                        } else if (monster.direction == 1) {
                            monster.direction = 3;
                        } else if (monster.direction == 2) {
                            monster.direction = 4;
                        } else if (monster.direction == 4) {
                            monster.direction = 2;
                        }
                        if (!canMove(monster)) {
                            if (monster.direction == 3) {
                                monster.direction = 2;
                            } else if (monster.direction == 1) {
                                monster.direction = 4;
                            } else if (monster.direction == 2) {
                                monster.direction = 1;
                            } else if (monster.direction == 4) {
                                monster.direction = 3;
                            }
                            canMove(monster);
                        }
                    }
                }
            } else if (monster.aiType != 2) {
                // Melee monsters chase the player, or flee when at a third of their health or less.
                byte oldDirection = monster.direction;
                // Being within 20 pixels vertically counts as the same row, so the monster moves
                // horizontally. Otherwise it moves vertically. A turn that is blocked is undone.
                if (Math.abs(monster.posY - player.posY) < 20) {
                    if (monster.posX > player.posX) {
                        // Integer division: with maxHp 100, the monster runs at 33 hp or less.
                        if (monster.hp <= monster.maxHp / 3) {
                            monster.turn(4);
                            if (!canMove(monster)) {
                                monster.direction = oldDirection;
                            }
                        } else {
                            monster.turn(2);
                            if (!canMove(monster)) {
                                monster.direction = oldDirection;
                            }
                        }
                    } else if (monster.posX < player.posX) {
                        if (monster.hp <= monster.maxHp / 3) {
                            monster.turn(2);
                            if (!canMove(monster)) {
                                monster.direction = oldDirection;
                            }
                        } else {
                            monster.turn(4);
                            if (!canMove(monster)) {
                                monster.direction = oldDirection;
                            }
                        }
                    }
                } else if (monster.posY > player.posY) {
                    if (monster.hp <= monster.maxHp / 3) {
                        monster.turn(1);
                        if (!canMove(monster)) {
                            monster.direction = oldDirection;
                        }
                    } else {
                        monster.turn(3);
                        if (!canMove(monster)) {
                            monster.direction = oldDirection;
                        }
                    }
                } else if (monster.posY < player.posY) {
                    if (monster.hp <= monster.maxHp / 3) {
                        monster.turn(3);
                        if (!canMove(monster)) {
                            monster.direction = oldDirection;
                        }
                    } else {
                        monster.turn(1);
                        if (!canMove(monster)) {
                            monster.direction = oldDirection;
                        }
                    }
                }
                if (canMove(monster)) {
                    monster.moveStep = 1;
                    monster.setAction((byte) 1);
                    moveActor(monster);
                }
            } else {
                // Ranged monsters back away when close and shoot from medium range.
                if (tilesX <= 1 && tilesY <= 1) {
                    if (dx >= dy) {
                        if (monster.posX <= player.posX) {
                            if (monster.posX < player.posX) {
                                if (col > 0) {
                                    monster.turn(2);
                                } else if (row > mapRows / 2) {
                                    monster.turn(3);
                                } else if (row < mapRows / 2) {
                                    monster.turn(1);
                                }
                            }
                        } else if (col >= mapCols - 1) {
                            if (row > mapRows / 2) {
                                monster.turn(3);
                            } else if (row < mapRows / 2) {
                                monster.turn(1);
                            }
                        } else {
                            monster.turn(4);
                        }
                    } else if (monster.posY > player.posY) {
                        if (row < mapRows - 2) {
                            monster.turn(1);
                        } else if (col > mapCols / 2) {
                            monster.turn(2);
                        } else if (col < mapCols / 2) {
                            monster.turn(4);
                        }
                    } else if (monster.posY < player.posY) {
                        if (row > 0) {
                            monster.turn(3);
                        } else if (col > mapCols / 2) {
                            monster.turn(2);
                        } else if (col < mapCols / 2) {
                            monster.turn(4);
                        }
                    }
                    if (canMove(monster)) {
                        monster.moveStep = 1;
                        monster.setAction((byte) 1);
                        moveActor(monster);
                    }
                } else if (tilesX <= 4 && tilesY <= 4) {
                    monster.setAction((byte) 0);
                    if (dx >= dy) {
                        if (monster.posX > player.posX) {
                            monster.turn(2);
                        } else if (monster.posX < player.posX) {
                            monster.turn(4);
                        }
                    } else if (monster.posY > player.posY) {
                        monster.turn(3);
                    } else if (monster.posY < player.posY) {
                        monster.turn(1);
                    }
                    if (!monster.shooting) {
                        monster.setAction((byte) 2);
                        monster.shooting = true;
                        monster.shotX = monster.posX;
                        // The shot starts 20 pixels above the monster.
                        monster.shotY = monster.posY - 20;
                        // Pick one of eight shot directions from the offset to the player.
                        if (monster.posY > player.posY && dy >= 3 * dx) {
                            monster.shotDirection = 3;
                        }
                        if (monster.posX > player.posX && dx >= 3 * dy) {
                            monster.shotDirection = 2;
                        }
                        if (monster.posY < player.posY && dy >= 3 * dx) {
                            monster.shotDirection = 1;
                        }
                        if (monster.posX < player.posX && dx >= 3 * dy) {
                            monster.shotDirection = 4;
                        }
                        if (monster.posX > player.posX && monster.posY < player.posY && dx < 3 * dy && dy < 3 * dx) {
                            monster.shotDirection = 7;
                        }
                        if (monster.posX < player.posX && monster.posY < player.posY && dx < 3 * dy && dy < 3 * dx) {
                            monster.shotDirection = 8;
                        }
                        if (monster.posX > player.posX && monster.posY > player.posY && dx < 3 * dy && dy < 3 * dx) {
                            monster.shotDirection = 5;
                        }
                        if (monster.posX < player.posX && monster.posY > player.posY && dx < 3 * dy && dy < 3 * dx) {
                            monster.shotDirection = 6;
                        }
                    }
                }
                // The shot ends when it reaches the player's tile or leaves the screen.
                if ((monster.shotX / tileWidth == player.posX / tileWidth && monster.shotY / tileHeight == player.posY / tileHeight || monster.shotX < -mapOffsetX || monster.shotX > -mapOffsetX + MainCanvas.screenWidth
                        || monster.shotY < -mapOffsetY || monster.shotY > -mapOffsetY + MainCanvas.screenHeight) && monster.shooting) {
                    // A hit requires player.hp >= 0. hurt and hurtDamage are set even when action
                    // 14 skips the hp loss.
                    if (monster.shotX / tileWidth == player.posX / tileWidth && monster.shotY / tileHeight == player.posY / tileHeight && player.hp >= 0) {
                        monster.shooting = false;
                        player.hurt = true;
                        player.hurtDamage = monster.attack * 150 / 100 - (player.defense + player.equipDefense + defenseBonus + player.agility / 2);
                        if (player.action != 14) {
                            if (monster.attack - (player.defense + player.equipDefense) > 0) {
                                player.hp -= monster.attack * 150 / 100 - (player.defense + player.equipDefense + defenseBonus + player.agility / 2);
                            } else {
                                player.hp--;
                            }
                        }
                    } else if (monster.shotX < -mapOffsetX || monster.shotX > -mapOffsetX + MainCanvas.screenWidth || monster.shotY < -mapOffsetY || monster.shotY > -mapOffsetY + MainCanvas.screenHeight) {
                        monster.shooting = false;
                    }
                }
            }
        }
        return false;
    }

    private void closeMessage() {
        waitCounter = 0;
        waiting = false;
        if (battleImages != null) {
            // The next scene depends on which image set is loaded: battle images take priority,
            // then the world map cursor.
            battleDialog = null;
            scene = 23;
        } else if (cursorImages == null) {
            scene = 11;
        } else if (cursorImages != null) {
            scene = 70;
        }
        // The title must be read before messageBox is cleared below.
        String title = messageBox.lines[0];
        // The tutorial only advances from step 1 to step 2 here.
        if (tutorialStep == 1) {
            tutorialStep++;
        }
        messageBox = null;
        // gameStatus is set before the death check, so onPlayerDeath can still change it.
        gameStatus = 3;
        // Stepping on the deadly mine kills the player.
        if (title.compareTo("踩中必杀雷") == 0) {
            player.hp = 0;
            onPlayerDeath();
        }
        refresh();
    }

    // Draws a string of digits from a strip image; '*' uses the glyph after '9'.
    private static void drawNumber(Graphics graphics, Image digits, String text, int x, int y, int digitWidth, int spacing) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            // A one-character string's hashCode equals its char code, so '0' to '9' give 48 to 57.
            // '*' (42) is remapped to 58 so that it becomes digit 10, the glyph just after '9' in
            // the strip.
            int code = text.substring(i, i + 1).hashCode();
            int drawX = i * (digitWidth + spacing) + x;
            int drawY = y;
            if (code == 42) {
                code = 58;
            }
            int digit = code - 48;
            // The clip is one glyph wide, and the strip is shifted left by digit * digitWidth so
            // only that glyph shows. For example, "7" with digitWidth 8 at x 20 draws the strip at
            // -36.
            graphics.setClip(drawX, drawY, digitWidth, digits.getHeight());
            drawImage(graphics, digits, drawX - digit * digitWidth, drawY);
        }
        // The caller's clip was saved before the loop because each glyph narrows it.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setClip(0, 0, 176, 220);
    }
}
