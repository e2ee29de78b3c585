/**
 * Moves a vehicle along a track made of segments, using 16.16 fixed-point positions and velocities
 * in which ONE equals 1.0. On each frame move() reads the segment under posX/posY and takes one of
 * two paths: the ground path (moveOnGround, with steering, drag and braking from applySteering) or
 * an airborne loop that adds inputs and gravity. Both paths trace a ground ray and a wall ray
 * raised by wheelOffset, and isHigherPriority picks whichever hit comes first. Hits on landing
 * segments and walls become reflections through computeBounce, reflect and lineIntersect, and
 * subclasses receive each event through the abstract hooks. reset() must run first, because it
 * allocates history and trackData.
 */
public abstract class Vehicle extends Sprite {

    /**
     * Velocity in 16.16 fixed point, added to the trace target once per frame; gravity adds to
     * velY, and the ground snap treats larger y as down.
     */
    public int velX, velY;
    public int posX, posY;
    /**
     * Row of the current segment, read through Constants offsets; reset() allocates five entries,
     * but applySteering, move and moveOnGround replace it with Constants.trackAt rows.
     */
    public int[] trackData;
    /**
     * stopSpeed is the pre-trace speed at or below which moveOnGround clears skidding and snaps to
     * the surface; drag is the 16.16 speed multiplier that applySteering picks from the segment.
     */
    public int stopSpeed, drag;
    /**
     * Both are read from SEGMENT_ANGLE, and updateSlide compares prevAngle with angle to detect
     * skids.
     */
    public int prevAngle, angle;

    /**
     * skidding and lifted send move() down the airborne path, and lifted also raises the vehicle
     * by ONE and skips steering; blocked makes climbStep fail, grounded forces the ground snap and
     * skips updateSlide, and wasOnGround records which path the last frame took.
     */
    public boolean skidding, lifted, blocked, grounded, wasOnGround;

    /**
     * A value of 1 subtracts steerAngle along the segment and 2 adds it; any other value leaves
     * the velocity unsteered.
     */
    public int steerDir;
    /**
     * maxBrake clamps the brake magnitude in applySteering to the range [-maxBrake, maxBrake];
     * steerAngle is the length of the steering impulse.
     */
    public int maxBrake, steerAngle;
    /**
     * One-frame pushes added before tracing and cleared at the end of move(); inputY is subtracted
     * from velY.
     */
    public int inputX, inputY;
    /**
     * 16.16 factor applied to every reflected velocity in reflect, so 32768 halves a rebound and
     * 65536 keeps it at full size.
     */
    public int scale;

    public static int ONE = 65536;
    /**
     * Set when any bounce happens during a frame and cleared at the start of move().
     */
    public boolean moved;
    /**
     * Point recorded at the most recent landing or wall bounce.
     */
    public int lastHitX, lastHitY;
    public int hitSide;
    public int[][] history; // copy of trackTable entries up to lastTrack
    private int trackLength, loopEnd; // loopEnd is the copy limit in moveOnGround()

    /**
     * wheelOffset raises the wall-probe trace above the position used for the ground trace.
     */
    public int extraOffset, wheelOffset;

    /**
     * Allocates history as Constants.HISTORY_SIZE rows of three ints, so it must run before
     * clearHistory or the copy at the end of moveOnGround.
     */
    public void reset() throws Exception {
        active = true;

        wasOnGround = false;
        skidding = false;
        lifted = false;
        moved = false;
        blocked = false;

        trackData = new int[5];
        trackLength = Constants.HISTORY_SIZE;
        history = new int[trackLength][3];

        inputX = 0;
        inputY = 0;
        drawMode = 0xFF000021;
        atlas = Images.loadImage(1);
        mask  = Images.loadMask(1);
    }

    public void onReset() {
        super.onReset();
    }

    /**
     * Fills every history slot with -1; history must already have been allocated by reset().
     */
    public final void clearHistory() {
        for (int i = 0; i < history.length; i++) {
            for (int j = 0; j < history[i].length; j++) {
                history[i][j] = -1;
            }
        }
    }

    /**
     * Returns the 16.16 unit vector from (x0,y0) to (x1,y1). The points must differ, because a
     * zero magnitude makes the long division throw ArithmeticException. If Maths.sqrt gives 5 for
     * (3,4), the result is (196608/5, 262144/5), which is (39321, 52428).
     */
    public static int[] directionVector(int x0, int y0, int x1, int y1) {
        // The squares and the 16-bit shifts are done in long, so they do not overflow int.
        long dx = (long)(x1 - x0);
        long dy = (long)(y1 - y0);

        // Compute length squared and magnitude
        int mag = Maths.sqrt(dx * dx + dy * dy);

        // Normalize using fixed-point
        long ux = (dx << 16) / mag;
        long uy = (dy << 16) / mag;

        return new int[] { (int)ux, (int)uy };
    }

    /**
     * Works like directionVector but turns the result a quarter turn to (dy, -dx); for (0,0) to
     * (1,0) it gives (0, -65536). computeBounce and climbStep use it as the segment normal.
     */
    public static int[] perpendicularVector(int x0, int y0, int x1, int y1) {
        long dx = (long)(x1 - x0);
        long dy = (long)(y1 - y0);

        int mag = Maths.sqrt(dx * dx + dy * dy);

        long ux = ( dy << 16) / mag;
        long uy = (-dx << 16) / mag;

        return new int[] { (int)ux, (int)uy };
    }

    /**
     * Slides p along (dx,dy) until it meets the line through (nx,ny) along (ux,uy), mirrors p
     * through that meeting point, and returns the mirror image relative to (nx,ny), multiplied by
     * scale. computeBounce passes p as the hit point minus the velocity, d along the segment and u
     * along its normal. The result is therefore the velocity with its along-segment part kept and
     * its normal part negated, then scaled.
     */
    public final int[] reflect(int px, int py, long dx, long dy, int nx, int ny, long ux, long uy) {

        int[] intersection = lineIntersect(px, py, dx, dy, nx, ny, ux, uy);
        int ix = intersection[0];
        int iy = intersection[1];

        // Mirror through the intersection: v = i + (i - p), which is 2i - p.
        int vx = ix + (ix - px);
        int vy = iy + (iy - py);

        long fx = (long)(vx - nx) * scale >> 16;
        long fy = (long)(vy - ny) * scale >> 16;

        return new int[] { (int)fx, (int)fy };
    }

    /**
     * (uy, -ux) is the normal of the line through n, and k places n on that line. num is p's
     * scaled signed offset from the line, and den is how fast moving along d changes that offset,
     * so t = -num/den is the distance along d, applied as (d*t)>>16. Returns null when den
     * truncates to 0, which happens when d runs parallel to u.
     */
    public static int[] lineIntersect(int px, int py, long dx, long dy, int nx, int ny, long ux, long uy) {

        long cx = uy;
        long cy = -ux;
        long k  = -(cx * nx + cy * ny);

        long num = cx * px + cy * py + k;
        long den = (cx * dx + cy * dy) >> 16;
        if (den != 0) {
            long t = -(num / den);
            return new int[] {
                px + (int)((dx * t) >> 16),
                py + (int)((dy * t) >> 16)
            };
        }

        return null;
    }

    /**
     * Returns true when hit a comes no later than hit b along the motion (dx,dy). For dx > 0 the
     * smaller x wins, for dx < 0 the larger; equal x, or dx == 0, falls through to y, where the
     * smaller wins for dy > 0 and the larger for dy < 0. Ties return true, so a ground hit passed
     * as a beats a wall hit. Example: dx = 5 with a at x 10 and b at x 12 gives true.
     */
    private static boolean isHigherPriority(int[] a, int[] b, int dx, int dy) {
        if (dx > 0) {
            if (a[Constants.HIT_X] < b[Constants.HIT_X]) return true;
            if (a[Constants.HIT_X] > b[Constants.HIT_X]) return false;
            if (dy > 0) {
                if (a[Constants.HIT_Y] < b[Constants.HIT_Y]) return true;
                if (a[Constants.HIT_Y] > b[Constants.HIT_Y]) return false;
                return true;
            } else if (dy < 0) {
                if (a[Constants.HIT_Y] < b[Constants.HIT_Y]) return false;
                if (a[Constants.HIT_Y] > b[Constants.HIT_Y]) return true;
                return true;
            }
        }
        if (dx < 0) {
            if (a[Constants.HIT_X] < b[Constants.HIT_X]) return false;
            if (a[Constants.HIT_X] > b[Constants.HIT_X]) return true;
            if (dy > 0) {
                if (a[Constants.HIT_Y] < b[Constants.HIT_Y]) return true;
                if (a[Constants.HIT_Y] > b[Constants.HIT_Y]) return false;
                return true;
            } else if (dy < 0) {
                if (a[Constants.HIT_Y] < b[Constants.HIT_Y]) return false;
                if (a[Constants.HIT_Y] > b[Constants.HIT_Y]) return true;
                return true;
            }
        }
        if (dy > 0) {
            if (a[Constants.HIT_Y] < b[Constants.HIT_Y]) return true;
            if (a[Constants.HIT_Y] > b[Constants.HIT_Y]) return false;
            return true;
        } else if (dy < 0) {
            if (a[Constants.HIT_Y] < b[Constants.HIT_Y]) return false;
            if (a[Constants.HIT_Y] > b[Constants.HIT_Y]) return true;
            return true;
        }
        return true;
    }

    /**
     * Looks up the segment at the hit point and returns {snapX, snapY, bounceX, bounceY}. The
     * first pair is the hit point shifted by the corner fix and the wall kick; the second is the
     * velocity reflected by reflect. Callers use the first pair as the next trace start and the
     * second as the new velocity.
     */
    private int[] computeBounce(int prevPX, int prevPY, int px, int py,
                                int hitX, int hitY, int velX, int velY) {

        int snapX = hitX;
        int snapY = hitY;

        int track = Constants.locate(hitX, hitY);
        int[] trackData = Constants.trackAt(track);

        // incoming velocity direction
        int[] incomingDir = directionVector(prevPX, prevPY, px, py);

        // wall normal
        int[] normal = perpendicularVector(
                trackData[Constants.TRACK_X1],
                trackData[Constants.TRACK_Y1],
                trackData[Constants.TRACK_X2],
                trackData[Constants.TRACK_Y2]
        );

        // track direction
        int[] winding = directionVector(
                trackData[Constants.TRACK_X1],
                trackData[Constants.TRACK_Y1],
                trackData[Constants.TRACK_X2],
                trackData[Constants.TRACK_Y2]
        );

        // bounce reflection
        int[] bounce = reflect(
                hitX - velX,
                hitY - velY,
                winding[0], winding[1],
                hitX, hitY,
                normal[0], normal[1]
        );

        // corner fix
        int nudge = (Constants.ROAD_UNIT / 2) << 16;
        // The shift depends on the segment type at the hit, not on the direction of motion: turn
        // segments move the snap half a road unit toward smaller x, and down segments move it
        // toward larger x.
        if (Constants.isLeftTurn(track) || Constants.isRightTurn(track)) {
            snapX -= nudge;
        } else if (Constants.isDown(track)) {
            snapX += nudge;
        }
        // Up segments also move the snap point ONE toward larger y.
        if (Constants.isUp(track)) {
            snapY += ONE;
        }

        // wall bounce kick-back
        int wallKick = (Constants.ROAD_UNIT / 5) << 16;
        // Only on a vertical wall (equal x ends) with no vertical velocity does the x rebound get
        // kicked back a fifth of a road unit further, away from a wall met moving right.
        if (this.velY == 0 && trackData[Constants.TRACK_X1] == trackData[Constants.TRACK_X2]) {
            // The test above reads the field this.velY, not the parameter velY; both callers pass
            // the field's current value.
            bounce[0] = bounce[0] - wallKick;
            snapX += nudge;
        }

        return new int[] { snapX, snapY, bounce[0], bounce[1] };
    }

    /**
     * Rebuilds the velocity on the segment one unit above the position. It applies the steering
     * impulse, picks drag, adds GRAVITY_X to velX, then replaces the velocity with a clamped brake
     * magnitude laid along the segment. Example: speed 10*ONE with drag 32768 gives 5*ONE; with
     * BRAKE_SCALE equal to ONE and maxBrake 3*ONE, the result is 3*ONE from X1 toward X2.
     */
    public final void applySteering() {
        trackData = Constants.trackAt(Constants.locate(posX, posY - ONE));

        int[] vel = scaleVector(steerAngle,
                trackData[Constants.TRACK_X1],
                trackData[Constants.TRACK_Y1],
                trackData[Constants.TRACK_X2],
                trackData[Constants.TRACK_Y2]
        );

        if (steerDir == 1) {
            velX -= vel[0];
            velY -= vel[1];
        } else if (steerDir == 2) {
            velX += vel[0];
            velY += vel[1];
        }

        // DRAG_DOWN replaces DRAG_AIR whenever the steered velX is negative; this is decided
        // before GRAVITY_X is added.
        drag = trackData[Constants.DRAG_AIR];
        if (velX < 0) {
            drag = trackData[Constants.DRAG_DOWN];
        }
        velX += trackData[Constants.GRAVITY_X];

        int speed = Maths.sqrt((long)velX * velX + (long)velY * velY);
        speed = (int)((long)speed * drag >> 16);

        int brake = (int)((long)speed * trackData[Constants.BRAKE_SCALE] >> 16);
        if (brake > maxBrake) {
            brake = maxBrake;
        } else if (brake < -maxBrake) {
            brake = -maxBrake;
        }

        vel = scaleVector(brake,
                trackData[Constants.TRACK_X1],
                trackData[Constants.TRACK_Y1],
                trackData[Constants.TRACK_X2],
                trackData[Constants.TRACK_Y2]
        );

        // Direction comes only from the sign of velX after gravity, so the velocity ends up
        // exactly along the segment and any earlier vertical direction is lost.
        if (velX < 0) {
            velX = -vel[0];
            velY = -vel[1];
        } else  {
            velX = vel[0];
            velY = vel[1];
        }

    }

    /**
     * Lays amount along the unit direction from (px,py) toward (dx,dy). Every caller here passes
     * segment endpoints, and swapping them reverses the result. For amount 2*ONE along a 3-4-5
     * direction, x becomes 39321*131072 >> 16, which is 78642.
     */
    public final int[] scaleVector(int amount, int px, int py, int dx, int dy) {
        int[] uv = directionVector(px, py, dx, dy);

        long ux = uv[0];
        long uy = uv[1];

        return new int[] {
                (int)((ux * amount) >> 16),
                (int)((uy * amount) >> 16)
        };
    }

    /**
     * move() calls this once per pass of its airborne loop, so every bounce within a frame adds
     * scrollStep again.
     */
    public final void applyGravity() {
        velY += GameScene.scrollStep;
    }

    /**
     * Traces a two-unit line across the current segment, ONE on each side along its normal; on a
     * hit it moves the position there and returns true. It reads the trackData field, which move()
     * loads first, and it returns false without tracing when blocked.
     */
    public final boolean climbStep() {
        if (blocked) return false;

        // Compute perpendicular direction to track
        int[] normal = perpendicularVector(
                trackData[Constants.TRACK_X1],
                trackData[Constants.TRACK_Y1],
                trackData[Constants.TRACK_X2],
                trackData[Constants.TRACK_Y2]
        );

        long nx = normal[0];
        long ny = normal[1];

        // Offset by ONE (e.g. 1 pixel in fixed-point) perpendicular to the track
        int ox = (int)((nx * ONE) >> 16);
        int oy = (int)((ny * ONE) >> 16);

        // Line check across the track at this position
        int[] hit = Track.collider.trace(
                posX - ox, posY - oy,
                posX + ox, posY + oy,
                0,
                false
        );

        if (hit != null) {
            posX = hit[Constants.HIT_X];
            posY = hit[Constants.HIT_Y];
            return true;
        }

        return false;
    }

    /**
     * Sets skidding only for the listed angle changes and clears it otherwise, including when the
     * angle has not changed. When velX is 0, both direction tables apply. Example: moving right
     * with prevAngle 45 and angle 0 sets skidding.
     */
    public final void updateSlide() {
        skidding = false;

        if (angle == prevAngle) return;

        // Moving right
        if (velX >= 0) {
            if (prevAngle == 25 && (angle == 0 || angle == 334 || angle == 270)) {
                skidding = true;
            }
            if (prevAngle == 0 && (angle == 334 || angle == 315)) {
                skidding = true;
            }
            if (prevAngle == 45 && (angle == 25 || angle == 0 || angle == 334 || angle == 270 || angle == 315)) {
                skidding = true;
            }
        }

        // Moving left
        if (velX <= 0) {
            if (prevAngle == 315 && (angle == 334 || angle == 0 || angle == 25 || angle == 270)) {
                skidding = true;
            }
            if (prevAngle == 334 && (angle == 0 || angle == 25 || angle == 270)) {
                skidding = true;
            }
            if (prevAngle == 0 && angle == 25) {
                skidding = true;
            }
        }

    }

    /**
     * Advances one frame. The order of the test matters: climbStep, which may move the position,
     * runs only when not skidding, and even a successful climb takes the airborne path when lifted
     * is set.
     */
    public final void move() throws Exception {

        moved = false;

        // read the track segment at the current position
        trackData = Constants.trackAt(Constants.locate(posX, posY));

        if (skidding || !climbStep() || lifted) {

            // airborne or skidding fall through

            if (lifted) {
                // Raises the vehicle one unit, toward smaller y, before tracing.
                posY -= ONE;
            }

            wasOnGround = false;
            prevAngle = trackData[Constants.SEGMENT_ANGLE];

            int posX1 = posX;
            int posY1 = posY;

            velX += inputX;
            velY -= inputY;

            int posX2 = posX + velX;
            int posY2 = posY + velY;
            int done = 0;

            // Repeats until a trace finds nothing or a non-landing ground hit ends the fall;
            // landing and wall hits bounce and trace again from the snapped point. The gravity
            // added here reaches posY2 only when a bounce recomputes the target.
            do {
                applyGravity();

                // check terrain surface for landing
                int[] hit0 = Track.collider.trace(posX1, posY1, posX2, posY2, 2, true);
                // The ground trace uses mode 2 from the actual position; the wall trace uses mode
                // 3, raised by wheelOffset.
                int[] hit2 = Track.collider.trace(posX1,  posY1 - wheelOffset, posX2, posY2 - wheelOffset, 3, false);

                if (hit0 == null && hit2 == null) {
                    done = 1;

                // Prioritize terrain surface for landing...
                } else if (hit0 != null && (hit2 == null || isHigherPriority(hit0, hit2, velX, velY))) {

                    // Because isHigherPriority favours a on ties, this ground hit wins over a wall
                    // hit at the same point.
                    int hitTrack = Constants.locate(hit0[Constants.HIT_X], hit0[Constants.HIT_Y]);

                    if (Constants.isLanding(hitTrack)) {

                        int heightOffset = 0;

                        // Landing: bounce off the surface and continue from the hit point
                        int[] rf = computeBounce(posX1, posY1 - heightOffset, posX2, posY2 - heightOffset,
                                hit0[Constants.HIT_X], hit0[Constants.HIT_Y], velX, velY);

                        posX1 = lastHitX = rf[0];
                        posY1 = lastHitY = rf[1] + heightOffset;

                        velX = rf[2];
                        velY = rf[3];

                        posY2 = posY1 + velY;
                        posX2 = posX1 + velX;

                        lifted = false;
                        moved = true;

                        onAirHit();

                    } else {

                        // snap to the hit point and stop falling
                        onBlocked();
                        wasOnGround = true;
                        blocked = false;

                        // A non-landing ground hit makes the hit point the final target and drops
                        // the vertical speed, ending the fall.
                        posX2 = hit0[Constants.HIT_X];
                        posY2 = hit0[Constants.HIT_Y];
                        velY = 0;
                        done = 1;
                    }

                    lifted = false;
                    skidding = false;
                }

                // Wall collision: bounce off the wall
                else if (hit2 != null && (hit0 == null || !isHigherPriority(hit0, hit2, velX, velY))) {

                    int g = wheelOffset;

                    int[] rf = computeBounce(posX1, posY1 - g, posX2, posY2 - g,
                            hit2[Constants.HIT_X], hit2[Constants.HIT_Y], velX, velY);

                    posX1 = rf[0];
                    // The wall trace ran wheelOffset higher, so the bounce is worked out at that
                    // height and g is added back; the restart point is then placed 2*ONE higher.
                    posY1 = rf[1] + g - 2 * ONE;

                    velX = rf[2];
                    velY = rf[3];

                    // Unlike the landing branch, this records the raw wall hit rather than the
                    // snapped point.
                    lastHitX = hit2[Constants.HIT_X];
                    lastHitY = hit2[Constants.HIT_Y] + g;

                    posX2 = posX1 + velX;
                    posY2 = posY1 + velY;

                    lifted = false;
                    moved = true;

                    onWallSlide();
                }

            } while (done == 0);

            // Apply final position from here
            posX = posX2;
            posY = posY2;

        } else {

            // on ground branch

            lifted = false;
            blocked = false;
            // Vertical speed is dropped only on the first frame back on the ground.
            if (!wasOnGround) {
                velY = 0;
            }

            wasOnGround = true;
            prevAngle = trackData[Constants.SEGMENT_ANGLE];

            moveOnGround();
        }

        // Keeps posX at least 3276800 inside each edge of Constants.TRACK_WIDTH.
        if (posX < 3276800) {
            posX = 3276800;
        } else if (posX > Constants.TRACK_WIDTH - 3276800) {
            posX = Constants.TRACK_WIDTH - 3276800;
        }

        // read updated surface angle at the vehicle's current position
        angle = Constants.trackAt(Constants.locate(posX, posY))[Constants.SEGMENT_ANGLE];

        // clear inputs
        inputX = 0;
        inputY = 0;
    }

    /**
     * Steers, adds inputs, then traces from the position toward position plus velocity,
     * redirecting or bouncing the target until a trace comes back clear. It then updates angle and
     * skidding, may snap onto the surface below, copies trackTable rows into history and commits
     * the target.
     */
    public final void moveOnGround() throws Exception {

        int posX1, posY1, posX2, posY2;
        int h;
        int probeOffset = ONE;

        posX1 = posX;
        posY1 = posY;

        if (!lifted) {
            applySteering();
        }

        prevAngle = trackData[Constants.SEGMENT_ANGLE];

        velX += inputX;
        velY -= inputY;

        posX2 = posX + velX;
        posY2 = posY + velY;

        // Speed is measured once, after steering and inputs; the skid and snap checks below use
        // this value, not the velocity after bounces.
        int speed = Maths.sqrt((long)(velX) * velX + (long)(velY) * velY);

        long dx, dy;

        // Reset before tracing, so the copy into history at the end copies no rows unless a trace
        // advances it.
        Constants.lastTrack = -1;

        do {
            h = 0;

            int[] hit0 = Track.collider.trace(posX1, posY1 - probeOffset, posX2, posY2 - probeOffset, 0, true);
            int[] hit2 = Track.collider.trace(posX1, posY1 - wheelOffset, posX2, posY2 - wheelOffset, 3, false);

            if (hit0 == null && hit2 == null) {
                h = 1;
            } else if (hit0 != null && (hit2 == null || isHigherPriority(hit0, hit2, velX, velY))) {

                posX1 = hit0[Constants.HIT_X];
                posY1 = hit0[Constants.HIT_Y];

                // Lays the remaining travel from the hit to the target along the hit segment,
                // heading by the sign of dx. Example: dx = -3*ONE and dy = 4*ONE give dist 5*ONE
                // and dir -1, so the 5*ONE runs from X2 toward X1. The velocity itself is
                // unchanged.
                dx = posX2 - posX1;
                dy = posY2 - posY1;
                int dist = Maths.sqrt(dx * dx + dy * dy);

                int dir = dx < 0 ? -1 : 1;
                int track = Constants.locate(posX1, posY1);
                trackData = Constants.trackAt(track);
                prevAngle = trackData[Constants.SEGMENT_ANGLE];

                if (Constants.isLanding(track)) {

                    int heightOffset = 0;

                    int[] rf = computeBounce(posX1, posY1 - heightOffset, posX2, posY2 - heightOffset, hit0[Constants.HIT_X], hit0[Constants.HIT_Y], velX, velY);

                    posX1 = lastHitX = rf[0];
                    posY1 = lastHitY = rf[1] + heightOffset;

                    velX = rf[2];
                    // Unlike the airborne landing, vertical velocity is zeroed, which keeps the
                    // vehicle on the ground.
                    velY = 0;

                    posX2 = posX1 + velX;
                    posY2 = posY1 + velY;

                    lifted = false;
                    moved = true;

                    onLand();
                } else {
                    int[] sv;

                    if (dir > 0) {

                        sv = scaleVector(dist, trackData[Constants.TRACK_X1], trackData[Constants.TRACK_Y1], trackData[Constants.TRACK_X2], trackData[Constants.TRACK_Y2]);
                    } else {
                        sv = scaleVector(dist, trackData[Constants.TRACK_X2], trackData[Constants.TRACK_Y2], trackData[Constants.TRACK_X1], trackData[Constants.TRACK_Y1]);
                    }
                    posX2 = posX1 + sv[0];
                    posY2 = posY1 + sv[1];
                }

            } else if (hit2 != null && (hit0 == null || !isHigherPriority(hit0, hit2, velX, velY))) {

                // bounce off the wall and keep moving horizontally
                int g = wheelOffset;

                int[] rf = computeBounce(posX1, posY1 - g, posX2, posY2 - g,
                        hit2[Constants.HIT_X], hit2[Constants.HIT_Y], velX, velY);

                posX1 = rf[0];
                posY1 = rf[1] + g;
                velX = rf[2];
                // A ground wall bounce keeps only the x rebound.
                velY = 0;

                lastHitX = posX1;
                lastHitY = posY1;

                posX2 = posX1 + velX;
                posY2 = posY1 + velY;

                lifted = false;
                moved = true;

                onGroundSlide();
                // When the same trace found no ground hit, the loop ends without tracing the
                // rebounded path.
                if (hit0 == null) h = 1;
            }

        } while (h == 0);

        // angle comes from the final target, while prevAngle was last set by the latest ground
        // hit.
        angle = Constants.trackAt(Constants.locate(posX2, posY2))[Constants.SEGMENT_ANGLE];

        if (!grounded) {
            updateSlide();
        }

        // When skidding above stopSpeed, the pre-trace speed is kept but turned onto the current
        // segment: from X1 toward X2 when velX >= 0, otherwise from X2 toward X1.
        if (speed <= stopSpeed) {
            skidding = false;
        } else if (skidding) {
            dx = velX < 0 ? -1 : 1;
            if (dx > 0) {
                int[] dv = (scaleVector(speed, trackData[Constants.TRACK_X1], trackData[Constants.TRACK_Y1], trackData[Constants.TRACK_X2], trackData[Constants.TRACK_Y2]));
                velX = dv[0];
                velY = dv[1];
            } else {
                int[] dv = (scaleVector(speed, trackData[Constants.TRACK_X2], trackData[Constants.TRACK_Y2], trackData[Constants.TRACK_X1], trackData[Constants.TRACK_Y1]));
                velX = dv[0];
                velY = dv[1];
            }
        }

        // Traces from ONE above the target down to SNAP_RANGE units below it and moves onto any
        // hit.
        if (!lifted && (grounded || speed <= stopSpeed))
        {
            int snapRange = Constants.SNAP_RANGE << 16;

            // snap down onto the surface below
            int[] hit = Track.collider.trace(posX2, posY2 - ONE, posX2, posY2 + snapRange, 2, false);
            if (hit != null)
            {
                posX2 = hit[Constants.HIT_X];
                posY2 = hit[Constants.HIT_Y];
            }
        }

        loopEnd = Constants.lastTrack;
        // Copies trackTable rows 0 through lastTrack, so lastTrack must stay below the row count
        // of history.
        for (int i = 0; i <= loopEnd; i++) {
            history[i][0] = Constants.trackTable[i][0];
            history[i][1] = Constants.trackTable[i][1];
            history[i][2] = Constants.trackTable[i][2];
        }
        // The position is committed only after every trace, so hooks called inside the loop still
        // see the starting position.
        posX = posX2;
        posY = posY2;
    }

    /**
     * onLand comes from a landing bounce on the ground path, onBlocked from an airborne stop,
     * onAirHit from an airborne landing bounce, and onWallSlide and onGroundSlide from wall
     * bounces in the air and on the ground; any exception they throw propagates out of move.
     */
    public abstract void onLand() throws Exception;

    public abstract void onBlocked() throws Exception;

    public abstract void onAirHit() throws Exception;

    public abstract void onWallSlide() throws Exception;

    public abstract void onGroundSlide() throws Exception;

    public abstract void onStumble() throws Exception;

}
