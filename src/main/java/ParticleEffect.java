/*
 * Runs two kinds of particle effect. The sprite constructor builds one projectile that starts at a
 * given point, flies along the sprite's facing through update, and is drawn by paintFrame with a
 * rotated frame from the screen's skillImages. The count constructor builds a pool of particles
 * that scatter respawns at the top of the screen and moves down and left, and drawSparkles draws
 * them as circles or images. tick counts update calls and picks animation frames; finished stops
 * further updates once update counts as many spent particles as the array holds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleEffect {
    GameScreen screen;
    /**
     * Copied from the sprite's facing; paintFrame turns directions 1 to 4 into rotations and draws
     * any other direction unrotated.
     */
    byte direction;
    Particle[] particles;
    Sprite sprite;
    /**
     * Frame index used when skillImages has four frames; it stays 0 in the code here.
     */
    int variant;
    int tick;
    boolean finished;

    /**
     * The particle's heading is the sprite's current facing.
     */
    public ParticleEffect(Sprite spr, GameScreen gs, int centX, int centY) {
        this.sprite = spr;
        this.screen = gs;
        this.finished = false;
        this.variant = 0;
        setup(centX, centY);
    }

    /**
     * Pool constructor for scatter and drawSparkles; it leaves screen null, which paintFrame
     * needs. Each life starts at 20 minus 0 to 9, so between 11 and 20.
     */
    public ParticleEffect(int count) {
        this.particles = new Particle[count];
        for (int i = 0; i < count; i++) {
            this.particles[i] = new Particle();
            this.particles[i].life = 20 - Math.abs(MainCanvas.random.nextInt() % 10);
        }
    }

    public final void paintFrame(Graphics g, int offsetX, int offsetY) {
        int rot = 0;
        Image img = null;
        switch (this.direction) {
            case 1:
                rot = 180;
                break;
            case 2:
                rot = 90;
                break;
            case 3:
                rot = 0;
                break;
            case 4:
                rot = 270;
                break;
        }
        if (this.screen.skillImages == null) {
            return;
        }
        int x = 0;
        int y = 0;
        // The number of loaded frames picks the animation: two frames alternate on each tick,
        // three cycle, and four show the variant frame; any other count draws nothing. Only the
        // first particle is drawn.
        if (this.screen.skillImages.length == 2) {
            img = this.screen.skillImages[this.tick % 2];
            x = this.particles[0].posX + offsetX;
            y = this.particles[0].posY + offsetY;
        } else if (this.screen.skillImages.length == 3) {
            img = this.screen.skillImages[this.tick % 3];
            x = this.particles[0].posX - 15 + offsetX;
            y = this.particles[0].posY + offsetY - 10;
        } else if (this.screen.skillImages.length == 4) {
            img = this.screen.skillImages[this.variant];
            x = this.particles[0].posX - 10 + offsetX;
            y = this.particles[0].posY + offsetY - 10;
        } else {
            return;
        }
        GameScreen.drawRotatedImage(g, img, x, y, rot);
    }

    public final void update() {
        if (this.finished) {
            return;
        }
        this.tick++;
        int done = 0;
        if (this.particles == null || this.particles.length <= 0) {
            return;
        }
        for (int i = 0; i < this.particles.length; i++) {
            if (this.particles[i] != null) {
                // Each live particle moves by its velocity, loses one life and calls
                // AppConfig.config.updateAttacks, so the attack update runs on every tick the
                // projectile lives.
                if (this.particles[i].life > 0) {
                    this.particles[i].posX = this.particles[i].posX + this.particles[i].velX;
                    this.particles[i].posY = this.particles[i].posY + this.particles[i].velY;
                    this.particles[i].life--;
                    AppConfig.config.updateAttacks();
                } else {
                    done++;
                }
            }
        }
        // A one-particle projectile finishes on the 21st update, after 20 moves of 8 pixels, 160
        // pixels in a straight direction.
        if (done >= this.particles.length) {
            this.finished = true;
        }
    }

    private void setup(int x, int y) {
        this.direction = this.sprite.facing;
        this.particles = new Particle[1];
        this.particles[0] = createParticle(this.direction, x, y);
    }

    // Builds a particle moving in one of 16 directions.
    private Particle createParticle(int dir, int x, int y) {
        int vx = 0;
        int vy = 0;
        Particle p = new Particle();
        switch (dir) {
            case 1:
                vy = 8;
                break;
            case 2:
                vx = -8;
                break;
            case 3:
                vy = -8;
                break;
            case 4:
                vx = 8;
                break;
            case 5:
                vx = -5;
                vy = -5;
                break;
            case 6:
                vx = 5;
                vy = -5;
                break;
            case 7:
                vx = -5;
                vy = 5;
                break;
            case 8:
                vx = 5;
                vy = 5;
                break;
            case 9:
                vx = -3;
                vy = 7;
                break;
            case 10:
                vx = -7;
                vy = -3;
                break;
            case 11:
                vx = 3;
                vy = -7;
                break;
            case 12:
                vx = 7;
                vy = 3;
                break;
            case 13:
                vx = -7;
                vy = 3;
                break;
            case 14:
                vx = -3;
                vy = -7;
                break;
            case 15:
                vx = 7;
                vy = -3;
                break;
            case 16:
                vx = 3;
                vy = 7;
                break;
        }
        // Every new particle lives 20 updates; a direction outside 1 to 16 gives a particle with
        // zero velocity.
        p.posX = x;
        p.posY = y;
        p.velX = vx;
        p.velY = vy;
        p.life = 20;
        return p;
    }

    public final void scatter() {
        for (int i = 0; i < this.particles.length; i++) {
            // A dead particle respawns at a random x on the top edge with size 1 to 5, a leftward
            // speed of 3 to 5 and a downward speed of 5 to 10.
            if (!this.particles[i].alive) {
                this.particles[i].posX = Math.abs(MainCanvas.random.nextInt() % MainCanvas.screenWidth);
                this.particles[i].posY = 0;
                this.particles[i].size = Math.abs(MainCanvas.random.nextInt() % 5) + 1;
                this.particles[i].velX = -(Math.abs(MainCanvas.random.nextInt() % 3) + 3);
                this.particles[i].velY = Math.abs(MainCanvas.random.nextInt() % 6) + 5;
                this.particles[i].alive = true;
            } else {
                this.particles[i].posX += this.particles[i].velX;
                // Particles leaving the left edge reappear at the right edge; falling below the
                // screen or running out of life marks them dead with a new life of 11 to 20 for
                // the next respawn.
                if (this.particles[i].posX < 0) {
                    this.particles[i].posX = MainCanvas.screenWidth;
                }
                this.particles[i].posY += this.particles[i].velY;
                this.particles[i].life--;
                if (this.particles[i].posY > MainCanvas.screenHeight || this.particles[i].life <= 0) {
                    this.particles[i].alive = false;
                    this.particles[i].life = 20 - Math.abs(MainCanvas.random.nextInt() % 10);
                }
            }
        }
    }

    public final void drawSparkles(Graphics g, int mode) {
        // One of the first two button images is picked at random per call and used for every
        // particle; anchor 20 is Graphics.TOP | Graphics.LEFT.
        int idx = Math.abs(MainCanvas.random.nextInt() % 2);
        for (int i = 0; i < this.particles.length; i++) {
            if (mode == 1) {
                g.setColor(16777215);
                g.fillArc(this.particles[i].posX, this.particles[i].posY, this.particles[i].size, this.particles[i].size, 0, 360);
            }
            if (mode == 2) {
                if (GameScreen.buttonImages[0] != null) {
                    g.drawImage(GameScreen.buttonImages[idx], this.particles[i].posX, this.particles[i].posY, 20);
                }
                // A particle in its last life step also gets the hit image drawn over it.
                if (this.particles[i].life < 2 && GameScreen.hitImage != null) {
                    g.drawImage(GameScreen.hitImage, this.particles[i].posX, this.particles[i].posY, 20);
                }
            }
        }
    }
}
