/** One particle of a ParticleEffect: position, velocity, remaining life and size. */
public class Particle {
    int posX;
    int posY;
    int velX;
    int velY;
    /**
     * Fields are package-private with no accessors and are read and written directly.
     */
    int life;
    int size;
    boolean alive;
}
