import javax.microedition.lcdui.Graphics;

/**
 * A racer: Vehicle's physics on the track, steered each frame by its state. States: 0 running,
 * 14 crouching (charging a jump, low enough to pass under hanging columns), 15 the player's jump,
 * 16 the rival's jump and 17 its fall, 18 stopping at a wall or short of the goal, 21 knocked down,
 * 22 caught by robo, 23 tripped, 27 thrown back in the air, 31 hit a wall on the ground, 33 pushed
 * down, 36 (restState) won and braking, 37 (runState) out of a finished race and braking, 38 and
 * 39 standing after them.
 */
public abstract class Hero extends Vehicle {
    // One row a state: run, crouch, jump, fall, knocked down, tripped, caught, won, lost.
    private static final byte[][] rows = {{0, 1, 2, 3}, {4}, {5}, {6}, {7, 7, 8, 8}, {9, 9}, {10}, {11, 0}, {8}};

    public int restState = 36;
    public int runState = 37;
    public int action;
    public int halfHeight = 10;
    public int hitDepth = 20;
    public int attackRangeX = 12;
    public int attackRangeY = 20;
    /** The box that starts a column growing lies this far ahead of the column. */
    public int footX = -48;
    /** Robo catches a racer that falls this close behind it. */
    public int viewRange = 20;
    public boolean reachedGoal, bonusTaken, dazed, fleeing;
    public int bonusTimer, stageRate, pauseTimer;
    public boolean gotHit, gotPickup, wantsJump, gotKey, inTrigger;
    protected int topSpeed = 8 * ONE;
    protected int jumpState;
    protected int stateTimer;

    /** Puts the racer on the start line, standing and facing the goal. */
    protected final void start(int x, int y) throws Exception {
        reset();
        // frameData must be set before setFrame(0) reads it.
        frameData = rows;
        posX = x << 16;
        posY = y << 16;
        this.x = x;
        this.y = y;
        velX = 0;
        velY = 0;
        state = 0;
        setFrame(0);
        frameWidth = atlas.frameWidth(0);
        frameHeight = atlas.frameHeight(0);
        steerAngle = ONE;
        stopSpeed = ONE;
        scale = ONE / 2;
        wheelOffset = 2 * ONE;
    }

    /** Steers by state and moves one frame on the track. */
    public void beforeMove() throws Exception {
        gotHit = gotPickup = gotKey = inTrigger = false;
        // Only running and crouching drive forward, and only once the intro is done. Every other
        // state coasts.
        steerDir = GameScene.introDone && (state == 0 || state == 14) ? 2 : 0;
        // While reachedGoal lasts, the speed cap rises by 3 px a frame.
        maxBrake = reachedGoal ? topSpeed + 3 * ONE : topSpeed;
        if (steerDir == 0 && GameScene.introDone) {
            // Braking states lose a pixel and a half a frame until they stand.
            maxBrake = Math.max(0, Maths.sqrt((long) velX * velX + (long) velY * velY) - 3 * ONE / 2);
        }
        if (state == 22) {
            // Carried off by robo.
            posY -= 2 * ONE;
        } else {
            move();
            lifted = false;
        }
        x = posX >> 16;
        y = posY >> 16;
        grounded = wasOnGround;
        if (wasOnGround) {
            // move()'s ground branch lands a flight it catches without calling onBlocked.
            onBlocked();
        }
    }

    /** A jump turns to a fall at its top. */
    public void afterSteer() throws Exception {
        if (state == 16 && velY > 0) {
            setState(17);
        }
    }

    /** A racer that fell out of the level rests below it, where robo will find it. */
    public void collide() throws Exception {
        // The rest spot is two blocks below the level's bottom. With maxCameraY 160 and 16-px
        // blocks, that is y 192.
        if (y > Constants.maxCameraY + 2 * Constants.blockHeight) {
            posY = (Constants.maxCameraY + 2 * Constants.blockHeight) << 16;
            velX = 0;
            velY = 0;
        }
    }

    /** Counts down pickups and timed states. */
    public void afterCollide() throws Exception {
        stateTimer++;
        if (reachedGoal && ++bonusTimer > 60) {
            reachedGoal = false;
        }
        if (bonusTaken && ++stageRate > 60) {
            bonusTaken = false;
        }
        // A taken bonus doubles steerAngle for its 60 frames.
        steerAngle = bonusTaken ? 2 * ONE : ONE;
        if ((dazed || fleeing) && ++pauseTimer > 60) {
            dazed = fleeing = false;
        }
        boolean standing = wasOnGround && velX == 0;
        // A crouch ends after 20 frames without a key, even in the air. Hurt states end only on
        // the ground.
        if (state == 14 && !gotKey && stateTimer > 20 || (state == 21 && stateTimer > 15 || state == 23 && stateTimer > 8 || state == 31 && stateTimer > 10) && wasOnGround) {
            setState(0);
        } else if (state == 18 && standing) {
            setState(GameScene.goalReached ? runState : 0);
        } else if ((state == restState || state == runState) && standing) {
            // Moves restState 36 to 38 and runState 37 to 39.
            setState(state + 2);
        } else if (state == 22 && stateTimer > 20) {
            active = false;
        }
    }

    public boolean isHurt() {
        return state == 21 || state == 22 || state == 23 || state == 27 || state == 31 || state == 33;
    }

    public boolean overlaps(Sprite s) {
        // The anchor point is turned into the top-left corner using the sprite's drawMode bits.
        int left = s.x - ((s.drawMode & Graphics.HCENTER) != 0 ? s.frameWidth / 2 : (s.drawMode & Graphics.RIGHT) != 0 ? s.frameWidth : 0);
        int top = s.y - ((s.drawMode & Graphics.VCENTER) != 0 ? s.frameHeight / 2 : (s.drawMode & Graphics.BOTTOM) != 0 ? s.frameHeight : 0);
        return overlaps(left, top, s.frameWidth, s.frameHeight);
    }

    /** The body box: feet at y, half as tall while crouching. */
    public boolean overlaps(int x, int y, int w, int h) {
        int half = frameWidth / 2 - 1;
        int height = state == 14 ? hitDepth / 2 : hitDepth;
        // Touching edges count as overlap.
        return this.x + half >= x && this.x - half <= x + w && this.y >= y && this.y - height <= y + h;
    }

    public void setState(int n) throws Exception {
        // Robo's catch is final, and finished racers are past stopping.
        if (n == state || state == 22 || n == 18 && state >= restState) {
            return;
        }
        state = n;
        stateTimer = 0;
        // Every state not named here, such as 37 and 39, uses row 8.
        setFrame(n == 0 || n == 18 ? 0 : n == 14 ? 1 : n == 15 || n == 16 ? 2 : n == 17 || n == 27 || n == 33 ? 3
                : n == 21 || n == 31 ? 4 : n == 23 ? 5 : n == 22 ? 6 : n == restState || n == 38 ? 7 : 8);
        if (n == 15 || n == 16 || n == 27) {
            // A jump that no key charged (the rival's) takes the plain strength.
            if (n != 27 && inputY == 0) {
                // 9.5 px, the same as a key held 0 frames.
                inputY = 19 * ONE / 2;
            }
            lifted = true;
        } else if (n == 21) {
            action = 3;
            scene.spawnTrail(0, 0, 3, this);
        } else if (n == 23) {
            onStumble();
        } else if (n == 22) {
            velX = 0;
            velY = 0;
        }
    }

    /** A released key, held n frames: a jump from the ground, higher the longer it was held. */
    public void setAnimation(int n) throws Exception {
        gotKey = true;
        if (wasOnGround && (state == 0 || state == 14)) {
            // Held 4 frames, this gives 11.5 px. The cap of 10 frames gives at most 14.5.
            inputY = (19 + Math.min(n, 10)) * ONE / 2;
            setState(jumpState);
        }
    }

    /** A key held n frames: from the second frame on the racer crouches; under two it stands. */
    public void setPose(int n) throws Exception {
        gotKey = true;
        if (n >= 2 && state == 0 && wasOnGround) {
            setState(14);
        } else if (n < 2 && state == 14) {
            setState(0);
        }
    }

    public void paint(Graphics g) throws Exception {
        // While hurt, the mask stands in for the art on every other frame.
        draw(g, isHurt() && scene.frameCount % 2 == 0 ? mask : atlas, x, y);
    }

    public void onLand() throws Exception {
        setState(31);
    }

    /** Landed: a jump ends running, a throw ends knocked down. */
    public void onBlocked() throws Exception {
        if (state == 15 || state == 16 || state == 17) {
            setState(0);
            action = 1;
            scene.spawnTrail(x, y, 1, this);
        } else if (state == 27) {
            setState(21);
            if (state == 27) {
                // Shrugged off while getting up: it lands running.
                setState(0);
            }
        } else if (state == 33) {
            setState(23);
        }
    }

    public void onAirHit() throws Exception {
        if (state == 15 || state == 16) {
            setState(17);
        }
    }

    public void onWallSlide() throws Exception {
        setState(27);
    }

    public void onGroundSlide() throws Exception {
        setState(31);
    }

    /** Tripping loses half the speed in a short hop. */
    public void onStumble() throws Exception {
        // Halves the speed, then a 3 px hop lifts the racer.
        velX /= 2;
        inputY = 3 * ONE;
        lifted = true;
    }
}
