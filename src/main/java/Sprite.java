/*
 * Holds an actor's state: screen position, world position, facing, walk frame, hit boxes and
 * combat values. The read methods take bytes, big-endian shorts and 8-byte names from
 * GameScreen.sharedBuffer at readPosition and advance it, so fields must be read in the order the
 * data stores them. moveDirection bounds-checks the screen position and, when it moved, calls
 * stepMove to move the world position and walk frame by the same step. setFacing turns away from a
 * direction through turnTo, and nudge shifts the draw offset.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Center point that hitsCenter tests against.
     */
    int centerX;
    int centerY;
    int stateFlag;
    byte facing;
    /**
     * The two straight directions stored by setFacing for the last diagonal it received; straight
     * directions leave it unchanged.
     */
    byte[] diagonalAxes;
    public byte state;
    /**
     * Above 4, vertical moves in moveDirection and stepMove use half of moveSpeed.
     */
    int walkDirection;
    public int animRow;
    public int animStep;
    boolean heroContact;
    int lives;
    int maxHealth;
    int damage;
    boolean shotActive;
    int shotDirection;
    int stepSize;
    boolean shown;
    int moveSpeed;
    int kind;
    int startX;
    int startY;
    int attack;
    int defense;
    boolean hasPosition;
    boolean isActive;
    boolean actorContact;
    public boolean isSelected;
    int stateTimer;
    boolean isHit;
    int hitHeight;
    boolean isInvincible;
    boolean blocked;
    int animFrame;
    /**
     * Next byte to read from GameScreen.sharedBuffer; each read method advances it by the bytes it
     * consumes.
     */
    int readPosition;
    /**
     * Its parity decides whether stepMove advances the walk frame; nothing in this class
     * increments it.
     */
    long ticks;
    int posX;
    int posY;
    /**
     * Moved by stepMove together with posX and posY; hitsRect tests against these.
     */
    int worldX;
    int worldY;
    int offsetX;
    int offsetY;
    /**
     * Box offset and size used by hitsRect; hitWidth is the width of the centered box in
     * hitsCenter.
     */
    int hitOffsetX;
    int hitOffsetY;
    int hitBoxWidth;
    int hitBoxHeight;
    int hitWidth;
    String label;
    String pathName;
    int jumpHeight;
    int spriteId;
    int typeId;
    int hitPoints;
    int maxHitPoints;
    PakArchive archive;
    /** 1 marks the hero. */
    int heroFlag;
    boolean hasTarget;

    /**
     * state 1 lets stepMove cycle the walk frame. stepSize 6 gives nudge steps of 6 on
     * straight directions and 4 on diagonals.
     */
    public Sprite() {
        this.lives = 0;
        this.maxHealth = 50;
        this.isInvincible = false;
        this.isHit = false;
        this.damage = 0;
        this.shotActive = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.shotDirection = 0;
        this.stepSize = 6;
        this.shown = true;
        this.state = 1;
        this.diagonalAxes = new byte[2];
        this.jumpHeight = 70;
    }

    /**
     * The byte comes back signed, so stored values above 127 are negative.
     */
    public final byte readByte() {
        byte value = GameScreen.sharedBuffer[this.readPosition];
        this.readPosition++;
        return value;
    }

    public final int readShort() {
        byte high = GameScreen.sharedBuffer[this.readPosition];
        this.readPosition++;
        byte low = GameScreen.sharedBuffer[this.readPosition];
        this.readPosition++;
        // Big-endian and unsigned: bytes 0x01 and 0x2C give 256 + 44 = 300, and the result stays
        // within 0 to 65535.
        return ((high & 255) << 8) | (low & 255);
    }

    // Reads an 8-byte name from the buffer and turns it into a resource path, or null if blank.
    public final String readPath() {
        String text = new String(GameScreen.sharedBuffer, this.readPosition, 8);
        this.readPosition += 8;
        String trimmed = text.trim();
        // An 8-byte field holding "hero" padded with spaces becomes "/hero"; a field of only
        // spaces gives null.
        return trimmed.length() > 0 ? new StringBuffer().append("/").append(trimmed).toString() : null;
    }

    /**
     * Puts the sprite at the origin in both coordinate systems, facing 1 and active.
     */
    public void resetState() {
        this.posX = 0;
        this.posY = 0;
        this.worldX = 0;
        this.worldY = 0;
        this.facing = 1;
        this.isActive = true;
        this.hasPosition = true;
    }

    /**
     * Draws nothing in this class.
     */
    public void render(Graphics g, int fx, int fy) {
    }

    /**
     * Direction 1 moves up, 2 right, 3 down and 4 left, inside margins of 10 from the minimum and
     * 32 or 45 from the maximum. Vertical steps are halved when walkDirection is above 4;
     * moveSpeed 5 gives 2 by integer division. Horizontal steps always use the full moveSpeed.
     */
    public final void moveDirection(int direction, int minX, int minY, int maxX, int maxY) {
        int delta = this.moveSpeed;
        if (this.walkDirection > 4) {
            delta /= 2;
        }
        switch (direction) {
            case 1:
                // The bounds check runs before the move; a blocked move returns without calling
                // stepMove, so world coordinates stay unchanged as well.
                if (this.posY > minY + 10) {
                    this.posY -= delta;
                    break;
                } else {
                    return;
                }
            case 2:
                if (this.posX < maxX - 32) {
                    this.posX += this.moveSpeed;
                    break;
                } else {
                    return;
                }
            case 3:
                if (this.posY < maxY - 45) {
                    this.posY += delta;
                    break;
                } else {
                    return;
                }
            case 4:
                if (this.posX > minX + 10) {
                    this.posX -= this.moveSpeed;
                    break;
                } else {
                    return;
                }
            default:
                return;
        }
        stepMove(direction);
    }

    /**
     * Applies the same move to world coordinates, with the same vertical halving. The frame
     * advances only on even ticks values and only when state is 1, cycling 0, 1, 0.
     */
    public final void stepMove(int direction) {
        if (this.state == 1) {
            if (this.ticks % 2 == 0) {
                this.animFrame++;
            }
            if (this.animFrame >= 2) {
                this.animFrame = 0;
            }
        }
        // Example: moveSpeed 6 with walkDirection 5 moves world y by 3 per step and world x by 6.
        int delta = this.moveSpeed;
        if (this.walkDirection > 4) {
            delta /= 2;
        }
        switch (direction) {
            case 1:
                this.worldY -= delta;
                return;
            case 2:
                this.worldX += this.moveSpeed;
                return;
            case 3:
                this.worldY += delta;
                return;
            case 4:
                this.worldX -= this.moveSpeed;
                return;
            default:
                return;
        }
    }

    /**
     * Inclusive on every side, so the box spans hitBoxWidth + 1 pixels: with worldX 100,
     * hitOffsetX 4 and hitBoxWidth 20, x from 104 to 124 hits. An inactive sprite never hits.
     */
    public final boolean hitsRect(int x, int y) {
        return this.isActive && x >= this.worldX + this.hitOffsetX && y >= this.worldY + this.hitOffsetY && x <= (this.worldX + this.hitOffsetX) + this.hitBoxWidth && y <= (this.worldY + this.hitOffsetY) + this.hitBoxHeight;
    }

    /**
     * A box hitWidth wide and 30 high around the center, inclusive; an odd hitWidth of 9 gives 4
     * pixels on each side.
     */
    public final boolean hitsCenter(int x, int y) {
        return this.isActive && x >= this.centerX - (this.hitWidth / 2) && y >= this.centerY - 15 && x <= this.centerX + (this.hitWidth / 2) && y <= this.centerY + 15;
    }

    /**
     * Values 1 to 8 become the new facing. Any other value leaves facing unchanged.
     */
    public final void turnTo(int direction) {
        switch (direction) {
            case 1:
                this.facing = 1;
                if (this.stateFlag == 1) {
                    break;
                }
                break;
            case 2:
                this.facing = 2;
                if (this.stateFlag == 1) {
                    break;
                }
                break;
            case 3:
                this.facing = 3;
                if (this.stateFlag == 1) {
                    break;
                }
                break;
            case 4:
                this.facing = 4;
                if (this.stateFlag == 1) {
                    break;
                }
                break;
            case 5:
                this.facing = 5;
                break;
            case 6:
                this.facing = 6;
                break;
            case 7:
                this.facing = 7;
                break;
            case 8:
                this.facing = 8;
                break;
        }
    }

    // Faces the opposite way of the given direction.
    public final void setFacing(int direction) {
        switch (direction) {
            case 1:
                turnTo(3);
                return;
            case 2:
                turnTo(4);
                return;
            case 3:
                turnTo(1);
                return;
            case 4:
                turnTo(2);
                return;
            // Diagonal directions also store the two straight directions they combine in
            // diagonalAxes; for example, 5 sets facing 8 with {1, 4}.
            case 5:
                turnTo(8);
                this.diagonalAxes[0] = 1;
                this.diagonalAxes[1] = 4;
                return;
            case 6:
                turnTo(7);
                this.diagonalAxes[0] = 1;
                this.diagonalAxes[1] = 2;
                return;
            case 7:
                turnTo(6);
                this.diagonalAxes[0] = 3;
                this.diagonalAxes[1] = 4;
                return;
            case 8:
                turnTo(5);
                this.diagonalAxes[0] = 3;
                this.diagonalAxes[1] = 2;
                return;
            default:
                return;
        }
    }

    /**
     * For 1 to 4 the offset moves against the heading that moveDirection uses for the same value:
     * 1, which lowers posY there, raises offsetY here. Diagonals move both axes by stepSize - 2,
     * which is 4 with the default stepSize of 6; any other value changes nothing.
     */
    public final void nudge(int direction) {
        int diagStep = this.stepSize - 2;
        switch (direction) {
            case 1:
                this.offsetY += this.stepSize;
                return;
            case 2:
                this.offsetX -= this.stepSize;
                return;
            case 3:
                this.offsetY -= this.stepSize;
                return;
            case 4:
                this.offsetX += this.stepSize;
                return;
            case 5:
                this.offsetX -= diagStep;
                this.offsetY -= diagStep;
                return;
            case 6:
                this.offsetX += diagStep;
                this.offsetY -= diagStep;
                return;
            case 7:
                this.offsetX -= diagStep;
                this.offsetY += diagStep;
                return;
            case 8:
                this.offsetX += diagStep;
                this.offsetY += diagStep;
                return;
            default:
                return;
        }
    }
}
