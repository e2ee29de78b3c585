/**
 * The rival: races by its own rules. Its row (the rival's character) sets its speed, its row and
 * the stage type its aggression, the percent chance each frame that it reads a trigger or jumps a
 * projectile.
 */
public final class RivalHero extends Hero {
    public int aggression;

    public RivalHero(GameScene scene) throws Exception {
        this.scene = scene;
        jumpState = 16;
    }

    public void spawnAt(int x, int y, int dir, int row, int type) throws Exception {
        start(x, y);
        atlas = Images.loadImage(2);
        mask = Images.loadMask(2);
        // Row 0 runs at 7 * ONE; each row adds a quarter of ONE.
        topSpeed = 7 * ONE + row * ONE / 4;
        // Row 2 on type 3 gives 30 + 20 + 30 = 80; it never passes 100, since it is a percent.
        aggression = Math.min(100, 30 + 10 * row + 10 * type);
    }

    public void beforeMove() throws Exception {
        super.beforeMove();
        wantsJump = wasOnGround && state == 0;
    }
}
