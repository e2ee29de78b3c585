/*
 * Drives a sprite that chases the scene's vehicles and then stops near the goal, with two scenery
 * sprites trailing it. The constructor loads the atlases, and restart() must run before update or
 * paint, because initLevel sets the frame tables, offsets and speeds. update() moves the sprite in
 * state 1, where it follows the vehicles, or state 2, where it stops at the goal, and then places
 * both trail sprites beside it. paint() draws the trail sprites only while speed is positive.
 */
import javax.microedition.lcdui.Graphics;

public final class RoboScene extends Sprite {
    /**
     * Two sequences of one entry each, both frame 0, used as this sprite's own frame table.
     */
    private static final byte[][] blankFrames = new byte[][]{{0}, {0}};
    private int cruiseSpeed;
    private int acceleration;
    private int maxSpeed;
    public int speed;
    /**
     * Distance from the lead vehicle inside which the sprite holds cruise speed.
     */
    public int triggerDistance;
    private int yOffset;
    private int heightOffset;
    private int phase;
    /**
     * Two scenery sprites drawn beneath this sprite.
     */
    private Sprite[] layers;
    private byte[][] layerFrames;
    public boolean locked;

    public RoboScene(GameScene scene) throws Exception {
        this.active = false;
        this.scene = scene;
        this.atlas = this.loadAtlas("roboTron.is", null);

        this.atlas.load();
        this.layers = new Sprite[2];

        for (int i = 0; i < this.layers.length; ++i) {
            this.layers[i] = new Sprite();
            this.layers[i].atlas = this.layers[i].loadAtlas("sceneryObjects.is", null);
            // baseFrame is the atlas frame count, which later entries in layerFrames add as an
            // offset.
            this.layers[i].baseFrame = (byte) this.layers[i].atlas.frameCount;
            this.layers[i].drawMode = -16777183;
        }

    }

    public final void restart() throws Exception {
        this.initLevel();
    }

    private void initLevel() throws Exception {
        this.active = true;
        this.finished = false;
        this.locked = false;
        this.drawMode = -16777183;
        this.phase = 3;
        // Starts 100 block widths to the left of the camera.
        this.x = GameScene.cameraX - Constants.blockWidth * 100;
        // One frame sequence shared by both trail sprites; entries that add baseFrame are offset
        // by the atlas frame count.
        this.layerFrames = new byte[][]{{8, 9, -8, -9,
                (byte) (8 + this.layers[0].baseFrame), 10, 9, -10, (byte) (9 + this.layers[0].baseFrame),
                10, (byte) (10 + this.layers[0].baseFrame)}};
        this.layers[0].frameData = this.layerFrames;
        this.layers[1].frameData = this.layerFrames;
        this.layers[0].setFrame(0);
        this.layers[1].setFrame(0);
        this.layers[0].frameIndex = 0;
        // The second trail sprite starts at index 3, so the two play the same sequence out of
        // step.
        this.layers[1].frameIndex = 3;
        this.yOffset = this.layers[0].atlas.frameHeight(8);
        this.heightOffset = Constants.blockHeight * 3;
        this.cruiseSpeed = 6;
        this.acceleration = 1;
        // Speed is capped at one block width per tick.
        this.maxSpeed = Constants.blockWidth;
        this.state = 1;
        this.frameIndex = 0;
        this.frameData = blankFrames;
        this.triggerDistance = Constants.blockWidth * 50;
        this.frameWidth = this.atlas.frameWidth(this.currentFrame());
        this.frameHeight = this.atlas.frameHeight(this.currentFrame());
        this.moveBy(0, 0);
    }

    public final void onReset() {
        super.onReset();
    }

    // Bobs the sprite up or down and switches direction every 'period' ticks.
    private void flipPhase(int step, int period) {
        // Phase 3 moves the sprite up (y decreases) and phase 4 moves it down.
        if (this.phase == 3) {
            this.y -= step;
        } else {
            this.y += step;
        }

        // With step 1 and period 3, the direction flips each time frameCount is a multiple of 3; a
        // period of 0 never flips.
        if (period != 0 && this.scene.frameCount % period == 0) {
            if (this.phase == 3) {
                this.phase = 4;
            } else {
                this.phase = 3;
            }
        }

    }

    public final void update() throws Exception {
        this.flipPhase(1, 3);
        if (this.state == 1) {
            // This overwrites the bob from flipPhase, so the bob only shows in state 2.
            this.y = GameScene.trailVehicle.y - this.heightOffset;
            // Near the lead vehicle and not locked, speed drops back to cruise; otherwise it grows
            // by 1 each tick, for example 6, 7, 8 and on up to maxSpeed.
            if (GameScene.leadVehicle.x - this.x <= this.triggerDistance && !this.locked) {
                this.speed = this.cruiseSpeed;
            } else {
                this.speed += this.acceleration;
            }

            if (this.speed > this.maxSpeed) {
                this.speed = this.maxSpeed;
            }

            this.x += this.speed;
            // Switches to stopping once within two blocks of the goal, but only while gameState is
            // 1 or 5.
            if (this.x > GameScene.goalX - Constants.blockWidth * 2 && (GameScene.gameState == 1 || GameScene.gameState == 5)) {
                this.state = 2;
            }
        } else if (this.state == 2) {
            // Slows by 1 each tick, never below 0, while still short of the point half a block
            // before the goal.
            if (this.x < GameScene.goalX - Constants.blockWidth / 2) {
                if (this.speed - this.acceleration > 0) {
                    this.speed -= this.acceleration;
                } else {
                    this.speed = 0;
                }

                this.x += this.speed;
            }

            if (this.x > GameScene.goalX - Constants.blockWidth / 2) {
                // Clamps x so the sprite never passes the stopping point.
                this.x = GameScene.goalX - Constants.blockWidth / 2;
            }
        }

        // The same random offset pushes the two trail sprites in opposite directions by the same
        // amount.
        int jitter = Device.range(1, 3);
        this.layers[0].x = this.x + jitter;
        this.layers[1].x = this.x - jitter;
        this.layers[0].y = this.y + this.yOffset;
        this.layers[1].y = this.y + this.yOffset;
    }

    public final void paint(Graphics g) throws Exception {
        if (this.isVisible()) {
            int i;
            // Trail sprites are drawn only while moving; each is painted and then prepared for the
            // next frame.
            if (this.speed > 0) {
                for (i = 0; i < this.layers.length; ++i) {
                    this.layers[i].paint(g);
                    this.layers[i].prepare();
                }
            }

            this.draw(g, this.x, this.y);
            // Icon 1 is drawn at the same yOffset as the trail sprites, in camera-relative
            // coordinates.
            this.atlas.drawIcon(g, 1, this.x - GameScene.cameraX, this.y + this.yOffset - GameScene.cameraY, -16777199, 0);
        }

    }
}
