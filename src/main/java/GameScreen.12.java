import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends MainCanvas implements Runnable, CommandListener {

    static int connectionMode = 0;
    static String proxyUrl = "http://10.0.0.172:80/jhxq/RC?";
    static String directUrl = "http://www.game.example:8080/jhxq/RC?";
    static final String[] forumMenuLabels = {"\u6e38\u620f\u544a\u793a", "\u6e38\u620f\u8bba\u575b", "\u53d1\u8868\u8a00\u8bba",
            "\u8bba\u575b\u7cbe\u534e"};

    public final void updateAttacks() {
        int bonus = 0;
        // Base damage before the per-mode bonus. pendingY counts at half weight, so pendingY 25
        // adds 12.
        int count = attackBonus + (spell.anchorX + spell.pendingY / 2);
        // Modes not listed add no bonus.
        switch (spell.mode) {
            case 11:
                bonus += 20;
                break;
            case 12:
                bonus += 20;
                break;
            case 13:
                bonus += 35;
                break;
            case 14:
                bonus += 45;
                break;
        }
        try {
            // Element 0 is never tested.
            for (int i = 1; i < actorList.size(); i++) {
                Player2 player2 = (Player2) actorList.elementAt(i);
                // Actors off screen or with defaultState 3 keep their isStunned value from earlier
                // passes.
                if (isOnScreen(player2) && player2.defaultState != 3) {
                    // Cleared on every pass so a hit counts only for the current call.
                    player2.isStunned = false;
                    // Each branch samples a set of points around the effect and marks the actor hit if any lands on it
                    if (spell.mode == 5 || spell.mode == 6 || spell.mode == 7) {
                        for (int j = 0; j < 5; j++) {
                            int p = 0;
                            int n2 = 0;
                            switch (spell.facing) {
                                case 1:
                                    if (j == 0) {
                                        p = 0;
                                        n2 = 0;
                                    } else if (j == 1) {
                                        p = 0;
                                        n2 = 12;
                                    } else if (j == 2) {
                                        p = 0;
                                        n2 = 20;
                                    } else if (j == 3) {
                                        p = 15;
                                        n2 = 20;
                                    } else if (j == 4) {
                                        p = -15;
                                        n2 = 20;
                                    }
                                    break;
                                case 2:
                                    if (j == 0) {
                                        p = 0;
                                        n2 = 0;
                                    } else if (j == 1) {
                                        p = -12;
                                        n2 = 0;
                                    } else if (j == 2) {
                                        p = -20;
                                        n2 = 0;
                                    } else if (j == 3) {
                                        p = -20;
                                        n2 = -15;
                                    } else if (j == 4) {
                                        p = -20;
                                        n2 = 15;
                                    }
                                    break;
                                case 3:
                                    if (j == 0) {
                                        p = 0;
                                        n2 = 0;
                                    } else if (j == 1) {
                                        p = 0;
                                        n2 = -12;
                                    } else if (j == 2) {
                                        p = 0;
                                        n2 = -20;
                                    } else if (j == 3) {
                                        p = -15;
                                        n2 = -20;
                                    } else if (j == 4) {
                                        p = 15;
                                        n2 = -20;
                                    }
                                    break;
                                case 4:
                                    if (j == 0) {
                                        p = 0;
                                        n2 = 0;
                                    } else if (j == 1) {
                                        p = 12;
                                        n2 = 0;
                                    } else if (j == 2) {
                                        p = 20;
                                        n2 = 0;
                                    } else if (j == 3) {
                                        p = 20;
                                        n2 = -15;
                                    } else if (j == 4) {
                                        p = 20;
                                        n2 = 15;
                                    }
                                    break;
                            }
                            // All probes add 20 to centerY, here and in the other spell branches.
                            if (player2.hitsCenter(spell.centerX + p, spell.centerY + n2 + 20)) {
                                player2.isStunned = true;
                            }
                        }
                    } else if (spell.mode == 12) {
                        for (int j = 0; j < 17; j++) {
                            int p = 0;
                            int n2 = 0;
                            if (j == 0) {
                                p = 0;
                                n2 = 0;
                            } else if (j == 1) {
                                p = 0;
                                n2 = -30;
                            } else if (j == 2) {
                                p = 0;
                                n2 = 30;
                            } else if (j == 3) {
                                p = 50;
                                n2 = 0;
                            } else if (j == 4) {
                                p = -50;
                                n2 = 0;
                            } else if (j == 5) {
                                p = 30;
                                n2 = 20;
                            } else if (j == 6) {
                                p = 30;
                                n2 = -20;
                            } else if (j == 7) {
                                p = -30;
                                n2 = 20;
                            } else if (j == 8) {
                                p = -30;
                                n2 = -20;
                            } else if (j == 9) {
                                p = -15;
                                n2 = -10;
                            } else if (j == 10) {
                                p = -15;
                                n2 = 10;
                            } else if (j == 11) {
                                p = 15;
                                n2 = 10;
                            } else if (j == 12) {
                                p = 15;
                                n2 = -10;
                            } else if (j == 13) {
                                p = -10;
                                n2 = -25;
                            } else if (j == 14) {
                                p = 10;
                                n2 = -25;
                            } else if (j == 15) {
                                p = -10;
                                n2 = 25;
                            } else if (j == 16) {
                                p = 10;
                                n2 = 25;
                            }
                            if (player2.hitsCenter(spell.centerX + p, spell.centerY + n2 + 20)) {
                                player2.isStunned = true;
                            }
                        }
                    } else if (spell.effectActive) {
                        for (int j = 0; j < 6; j++) {
                            int p = 0;
                            int n2 = 0;
                            if (j == 0) {
                                p = -20;
                                n2 = -25;
                            } else if (j == 1) {
                                p = 20;
                                n2 = -25;
                            } else if (j == 2) {
                                p = -40;
                                n2 = -5;
                            } else if (j == 3) {
                                p = 40;
                                n2 = -5;
                            } else if (j == 4) {
                                p = -20;
                                n2 = 15;
                            } else if (j == 5) {
                                p = 20;
                                n2 = 15;
                            } else if (j == 6) {
                                p = 35;
                                n2 = -10;
                            } else if (j == 7) {
                                p = -15;
                                n2 = 40;
                            }
                            if (player2.hitsCenter(spell.centerX + p, spell.centerY + n2 + 20)) {
                                player2.isStunned = true;
                            }
                        }
                    } else if (spell.mode == 14 && spell.timer > 25) {
                        player2.isStunned = true;
                    } else if (animation != null) {
                        for (int j = 0; j < 4; j++) {
                            int p = 0;
                            int n2 = 0;
                            if (j == 0) {
                                if (animation.direction == 3) {
                                    p = 7;
                                    n2 = 5;
                                } else if (animation.direction == 1) {
                                    p = 7;
                                    n2 = 30;
                                } else if (animation.direction == 2) {
                                    n2 = 15;
                                    p = 5;
                                } else if (animation.direction == 4) {
                                    n2 = 15;
                                    p = 30;
                                }
                            } else if (j == 1) {
                                if (animation.direction == 3) {
                                    p = 0;
                                    n2 = 5;
                                } else if (animation.direction == 1) {
                                    p = 0;
                                    n2 = 30;
                                } else if (animation.direction == 2) {
                                    p = 5;
                                    n2 = 8;
                                } else if (animation.direction == 4) {
                                    p = 30;
                                    n2 = 8;
                                }
                            } else if (j == 2) {
                                if (animation.direction == 3) {
                                    p = 15;
                                    n2 = 5;
                                } else if (animation.direction == 1) {
                                    p = 15;
                                    n2 = 30;
                                } else if (animation.direction == 2) {
                                    p = 5;
                                    n2 = 23;
                                } else if (animation.direction == 4) {
                                    p = 30;
                                    n2 = 23;
                                }
                            } else if (j == 3) {
                                if (animation.direction == 3) {
                                    p = 7;
                                    n2 = 25;
                                } else if (animation.direction == 1) {
                                    p = 7;
                                    n2 = 10;
                                } else if (animation.direction == 2) {
                                    p = 25;
                                    n2 = 15;
                                } else if (animation.direction == 4) {
                                    p = 10;
                                    n2 = 15;
                                }
                            }
                            if (player2.hitsCenter(animation.particles[0].posX + mapOffsetX + p, animation.particles[0].posY + mapOffsetY + n2)) {
                                player2.isStunned = true;
                            }
                        }
                    }
                    // Knock the hit actor back, reverting its facing when the push succeeds
                    if (player2.isStunned && player2.comboCount != 3) {
                        switch (spell.facing) {
                            case 1:
                                player2.stateId = (byte) 1;
                                int moveSpeedPrev = player2.moveSpeed;
                                player2.moveSpeed = 10;
                                if (canMove(player2)) {
                                    player2.moveSpeed = moveSpeedPrev;
                                    player2.stateId = (byte) 3;
                                    // Facing 1 pushes +y, 2 pushes −x, 3 pushes −y and 4 pushes
                                    // +x.
                                    player2.worldY += 10;
                                    break;
                                } else {
                                    break;
                                }
                            case 2:
                                player2.stateId = (byte) 2;
                                int moveSpeedPrev2 = player2.moveSpeed;
                                player2.moveSpeed = 10;
                                if (canMove(player2)) {
                                    player2.moveSpeed = moveSpeedPrev2;
                                    player2.stateId = (byte) 4;
                                    player2.worldX -= 10;
                                    break;
                                } else {
                                    break;
                                }
                            case 3:
                                player2.stateId = (byte) 3;
                                int moveSpeedPrev3 = player2.moveSpeed;
                                player2.moveSpeed = 10;
                                if (canMove(player2)) {
                                    player2.moveSpeed = moveSpeedPrev3;
                                    player2.stateId = (byte) 1;
                                    player2.worldY -= 10;
                                    break;
                                } else {
                                    break;
                                }
                            case 4:
                                player2.stateId = (byte) 4;
                                int moveSpeedPrev4 = player2.moveSpeed;
                                player2.moveSpeed = 10;
                                if (canMove(player2)) {
                                    player2.moveSpeed = moveSpeedPrev4;
                                    player2.stateId = (byte) 2;
                                    player2.worldX += 10;
                                    break;
                                } else {
                                    break;
                                }
                        }
                    }
                    if (player2.isStunned) {
                        if (spell.mode != 5 && spell.mode != 6 && spell.mode != 7) {
                            // Clearing the animation means actors later in the list cannot be hit
                            // by it in this pass. The first actor it hits consumes it.
                            if (animation != null) {
                                animation = null;
                                player2.setState((byte) 5);
                            } else if (spell.mode == 12) {
                                player2.setState((byte) 4);
                                player2.hasPosition = false;
                            } else if (spell.mode == 13) {
                                player2.setState((byte) 5);
                            } else if (spell.mode == 14) {
                                player2.setState((byte) 7);
                            }
                        } else if (player2.defaultState != 4) {
                            player2.setState((byte) 7);
                        }
                        // The result is 1..4 whenever the draw is non-negative, which scales the
                        // hit by 11 to 14 tenths.
                        int mul = (nextRandomAbs() % 4) + 1;
                        if (comboHit && comboType == 10) {
                            if (comboHit && comboType == 10) {
                                // The combo path skips the random and damageScale factors. For
                                // example, count 50, bonus 20, power 40 and targetY 30 give 50 +
                                // 60*2/3 - 30 = 60.
                                player2.hitCount = count + (bonus + spell.power) * 2 / 3 - player2.targetY;
                            }
                        } else {
                            // Integer division runs left to right, so each step truncates. With
                            // the same numbers, mul 2 and damageScale 100: (50 + 90 - 30) = 110,
                            // then 110*12 = 1320, *100/100 = 1320, *30/100 = 396.
                            player2.hitCount = (count + (bonus + spell.power) * 3 / 2 - player2.targetY) * (10 + mul) * spell.damageScale / 100 * 30 / 100;
                        }
                        // Every hit deals at least 1, so a strong targetY can never heal through a
                        // negative result.
                        if (player2.hitCount <= 0) {
                            player2.hitCount = 1;
                        }
                        // Once moveDelay is at 0 or below, state 3 replaces the hit state set
                        // above.
                        player2.moveDelay -= player2.hitCount;
                        if (player2.moveDelay <= 0) {
                            player2.setState((byte) 3);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // Reads a 16-bit big-endian value from the table, raised per level up to level 60
    private static int readMapValue(int itemIndex, int column, int mapValue) {
        // Each item owns mapWidth * mapHeight bytes and each column mapHeight bytes, after a
        // 2-byte lead. For example, mapWidth 10, mapHeight 2, item 3 and column 7 give 60 + 14 + 2
        // = byte 76.
        int result = (((mapWidth * itemIndex) * mapHeight) + (mapHeight * column)) + 2;
        // The high byte is not masked, so it keeps its sign and a first byte of 0x80 or more gives
        // a negative value. The low byte is masked to 0..255.
        result = ((armData[result] << 8) | (armData[result + 1] & 255));
        // Levels 1..60 add 5 per level, or 10 per level for items 180..183. For example, a base of
        // 100 at level 4 gives 120, or 140 for item 181. Level 0 or above 60 returns the raw table
        // value.
        if (mapValue != 0 && mapValue <= 60) {
            result = (itemIndex < 180 || itemIndex > 183) ? result + (mapValue * 5) : result + (mapValue * 10);
        }
        return result;
    }

    /**
     * Classes 1, 2 and 3 each own 60 consecutive indices starting at 0, 60 and 120, split into
     * four blocks of 15. The blocks read columns 7, 6, 8 and 9 into pendingY, pendingX, pendingZ
     * and pendingSlotA. An index outside the class's range, or any other classType, changes
     * nothing.
     */
    private void assignStat(int i, int j) {
        int statType = j;
        if (classType == 1) {
            if (i >= 0 && i <= 14) {
                spell.pendingY = readMapValue(i, 7, statType);
                return;
            } else if (i >= 15 && i <= 29) {
                spell.pendingX = readMapValue(i, 6, statType);
                return;
            } else if (i >= 30 && i <= 44) {
                spell.pendingZ = readMapValue(i, 8, statType);
                return;
            } else if (i < 45 || i > 59) {
                return;
            }
        } else if (classType == 2) {
            if (i >= 60 && i <= 74) {
                spell.pendingY = readMapValue(i, 7, statType);
                return;
            } else if (i >= 75 && i <= 89) {
                spell.pendingX = readMapValue(i, 6, statType);
                return;
            } else if (i >= 90 && i <= 104) {
                spell.pendingZ = readMapValue(i, 8, statType);
                return;
            } else if (i < 105 || i > 119) {
                return;
            }
        } else if (classType != 3) {
            return;
        } else {
            if (i >= 120 && i <= 134) {
                spell.pendingY = readMapValue(i, 7, statType);
                return;
            } else if (i >= 135 && i <= 149) {
                spell.pendingX = readMapValue(i, 6, statType);
                return;
            } else if (i >= 150 && i <= 164) {
                spell.pendingZ = readMapValue(i, 8, statType);
                return;
            } else if (i < 165 || i > 179) {
                return;
            }
        }
        // Only reached from the fourth block of the current class.
        spell.pendingSlotA = readMapValue(i, 9, statType);
    }

    /**
     * The result of Math.abs is used only modulo 4 here.
     */
    private static int nextRandomAbs() {
        return Math.abs(MainCanvas.random.nextInt());
    }

    Command backCommand;
    TextField inputField;
    static byte screenMode;
    static Vector actorList;

    int mapOffsetX;
    int mapOffsetY;
    static int mapWidth;
    static int mapHeight;
    static SpellEffect spell;
    static byte[] armData;
    byte classType;

    boolean comboHit;
    byte comboType;
    int attackBonus;

    ParticleEffect animation;

}
