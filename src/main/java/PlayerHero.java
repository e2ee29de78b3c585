/**
 * The player's racer: runs by itself, crouches while the action key is held and jumps when it is
 * released. It ends the race: a win clears the stage, a loss or robo's catch starts the countdown.
 */
public final class PlayerHero extends Hero {
    /** Set for a while after getting up, when hits are shrugged off. */
    public boolean invincible;
    private int invincibleTimer;

    public PlayerHero(GameScene scene) throws Exception {
        this.scene = scene;
        jumpState = 15;
    }

    /** side picks the racer's speed (a quick race's own side). */
    public void placeAt(int x, int y, int dir, int side, int unused) throws Exception {
        // Each side adds a quarter of ONE: side 2 adds ONE / 2.
        start(x, y);
        topSpeed += side * ONE / 4;
        // No one has won the new race yet.
        SceneryObject.childState = 0;
    }

    public void beforeMove() throws Exception {
        super.beforeMove();
        wantsJump = state == 14;
    }

    public void setState(int n) throws Exception {
        // While invincible, these states are refused and the current one kept.
        if (invincible && (n == 21 || n == 23 || n == 31)) {
            return;
        }
        // Getting up from 21 or 31 starts invincibility.
        if (n == 0 && (state == 21 || state == 31)) {
            invincible = true;
            invincibleTimer = 0;
        }
        super.setState(n);
    }

    public void afterCollide() throws Exception {
        super.afterCollide();
        // Ends on the 21st frame after it began.
        if (invincible && ++invincibleTimer > 20) {
            invincible = false;
        }
        if (GameScene.gameState == 1) {
            // Decided only while gameState is 1. A stage clears on childState 2 with state 38;
            // childState 3, or state 22 held past 15 frames, sets gameState 2.
            if (SceneryObject.childState == 2 && state == 38) {
                scene.advanceStage();
            } else if (SceneryObject.childState == 3 || state == 22 && stateTimer > 15) {
                GameScene.gameState = 2;
            }
        }
    }
}
