/*
 * Runs a pooled game object whose behaviour is chosen by kind and subType: placing it picks a
 * frame table, size and starting offset, each update advances its timer, growth or bobbing and may
 * spawn other objects through the scene, and paint draws either atlas frames or plain filled
 * rectangles. An object must be inactive before it can be configured again, and it turns itself
 * inactive when its life runs out or it leaves the play area. A spawner (kind 1, subType 2) writes
 * the static range size and the shared child sprite, and the side columns (subTypes 23 and 24)
 * read that range size when they are set up. The child sprite, its frame table and childState are
 * static, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;

/** A scenery object: props, particles and trails placed in the level. */

public final class SceneryObject extends Sprite {
    public boolean flipped;

    private static String[] resourceNames = {"sceneryObjects.is"};

    /**
     * Selects the branch in setup, update and paint: 1 for props, 2 for particles, 3 for trails,
     * as the case comments say.
     */
    public int kind;

    /**
     * Direction flag for bob: 3 moves y up (decreasing) and 4 moves it down. setup always starts
     * at 3.
     */
    private int movePhase;
    /**
     * Grows by GameScene.scrollSpeed on every projectile tick and is then added to y, so the fall
     * speeds up. With a scroll speed of 2, y moves 2, 4, 6… per tick.
     */
    private int fallSpeed;
    private static final byte[][] projectileFrames = {{0}};
    private static final byte[][] spawnFrames = {{32}};
    private static final byte[][] flyFrames   = {{22,22,23,23}, {22,23}};
    private static final byte[][] dropFrames = {{4,5,6,7}};
    /**
     * Rows are picked by state through setFrame(state). The row for state 2 holds frame 33, which
     * paint skips.
     */
    private static final byte[][] impactFrames = {{11},{11},{33},{12,13,14,15,16}};
    private static final byte[][] risingFrames = {{34},{34},{33},{35,36,37,38}};
    private static final byte[][] platformFrames = {{0}, {0}, {0}};
    private static final byte[][] splashFrames = {{17}};
    private static final byte[][] childFrames = {{19}, {20}, {21}, {18}};

    /**
     * Static, so a new spawner replaces the child of an earlier one, and resetting any instance
     * clears it for all.
     */
    private static Sprite childSprite;

    private static byte[][] currentChildFrames;

    /**
     * Public and shared. updateChild overwrites it only while the goal is not reached; values 0 to
     * 3 choose a child frame row.
     */
    public static int childState;

    private static final byte[][] groundFrames = {{1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1},{2,2,3,3},{3,3,3,3}};

    private static final byte[][] puffFrames   = {{24}};
    private static final byte[][] dustFrames   = {{25}};
    private static final byte[][] debrisFrames = {{26,}};
    private static final byte[][] glowFrames   = {{27}};

    private static final byte[][] trailFrames = {{39,40,41,42,43,}};
    private static final byte[][] burstFrames = {{28,29,30,31}};

    /**
     * Lifetime in ticks for projectiles and trails. The object goes inactive once frameCount
     * exceeds it, which is after maxFrames + 1 updates.
     */
    private int maxFrames;
    private int frameCount;

    /**
     * Per-tick movement. Only the trail with subType 1 applies it.
     */
    public int deltaX;
    public int deltaY;

    /**
     * Height bound for the column subtypes. Growing columns stop past it, and the right water
     * column is removed once it shrinks below it.
     */
    private int limit;

    /**
     * Rectangle size used by the column subtypes, both for growth in update and for drawing in
     * paint.
     */
    public int width,height;

    /**
     * Written by spawner setup (13×34 or 10×27) and read by subtypes 23 and 24 during their own
     * setup, so a spawner must be set up first.
     */
    private static int rangeWidth,rangeHeight;
    
    private boolean showChild;

    /**
     * setup clears this field, so place assigns it only after configure has run.
     */
    public Sprite owner;

    /** Constructs a new sceneryobject. */
    public SceneryObject(GameScene scene) throws Exception {
        this.scene = scene;
        active = false;
        for( int i = 0; i < resourceNames.length; ++i ) {
            // Each name replaces atlas, so after the loop the atlas is the one from the last name
            // in the list.
            atlas = loadAtlas(resourceNames[i], null);
            atlas.load();
        }
    }

    /** Activates an sceneryobject. */
    public final void place(int x, int y, int dx, int dy,int kind, int subType, Sprite owner) throws Exception {
        // The deltas and the owner are written even when configure skips an object that is already
        // active.
        deltaX = dx;
        deltaY = dy;
        configure(x, y, kind, subType);
        this.owner = owner;
    }

    /**
     * Activates an sceneryobject to perform the given action.
     */
    public final void configure(int x, int y, int kind, int subType) throws Exception {
        // An object that is already active is left untouched, so a pool slot has to be deactivated
        // before it can be reused.
        if( active == false ) {
            this.kind = kind;
            this.subType = subType;
            this.x = x;
            this.y = y;
            setup();
        }
    }

    /** Configures an activated sceneryobject. */
    private void setup() throws Exception {
        owner = null;
        drawMode = -16777183;
        active = true;
        // Vertical adjustment added to y once the frame size has been read after the switch.
        int offset = 0;
        flipped = false;
        finished = false;
        state = 0;

        velX = 0;
        velY = 0;
        frameCount = 0;
        movePhase = 3;
        fallSpeed = 0;

        // baseFrame is read before the switch because the mushroom frames are built from it. The
        // byte cast wraps if 7 + baseFrame exceeds 127.
        baseFrame = (byte)atlas.frameCount;

        switch( kind ) {

            case 1: { // propcharacters
                switch( subType ) {

                    case 0: {
                        frameData = spawnFrames;
                    } break;

                    case 1: { // falling debris
                        frameData = dropFrames;

                    } break;
                    
                    case 22: { // projectile
                        frameData = projectileFrames;
                        maxFrames = 5;
                        drawMode = -16777199;
                    } break;

                    // Builds the shared child sprite on this object's atlas, chooses the range
                    // size from this frame's height and spawns the two side columns at the outer
                    // edges.
                    case 2: { // spawner
                        frameData = splashFrames;
                        currentChildFrames = childFrames;
                        childSprite = new Sprite();
                        childSprite.atlas = atlas;
                        childSprite.frameData = currentChildFrames;
                        childSprite.drawMode = -16777213;
                        childSprite.baseFrame = (byte) childSprite.atlas.frameCount;
                        setFrame(0);
                        childSprite.setFrame(0);
                        childSprite.moveBy(0, 0);
                        // A frame taller than 90 pixels gives the larger range, 13 wide and 34
                        // high.
                        if( atlas.frameHeight(currentFrame()) > 90 ) {
                            rangeWidth = 13;
                            rangeHeight = 34;
                        }
                        else{
                            rangeWidth = 10;
                            rangeHeight = 27;
                        }
                        // Example with frame width 50, x = 200, range 10×27: the left column is
                        // placed at x 152 and the right one at 200 + 50 − 10 − 2 = 238, both at y
                        // − 25.
                        scene.spawnEffect(x - atlas.frameWidth(currentFrame()) + 2, y - rangeHeight + 2, 23); // left side
                        scene.spawnEffect((x + atlas.frameWidth(currentFrame()))-rangeWidth-2, y - rangeHeight + 2, 24); // right side
                        showChild = true;
                    } break;

                    case 3: { // spinning propeller
                        frameData = flyFrames;

                    } break;

                    case 4: { // mushroom trap
                        frameData = new byte[][]{ {6,-5,-6,7,6,5,6,-5,-6,5,6,-5,-6,7,6,-7,-6,7,(byte)(7+baseFrame)},
                                                  {8,9,-8,-9,(byte)(8+baseFrame),10,9,-10,(byte)(9+baseFrame),10,(byte)(10+baseFrame)} };
                        // Raises the mushroom by one pixel.
                        offset = -1;

                    } break;


                    case 6: { // button
                        frameData = groundFrames;
                    } break;

                    case 11: { // dig tile
                    	// The dig column starts one block above the given y.
                    	y -= Constants.blockHeight;
                        frameData = platformFrames;
                        limit = 3 * Constants.blockHeight;
                        // A narrow column one fifth of a block wide, shifted left by half its
                        // width so it is centred on x. With a block width of 40, width is 8 and
                        // x moves left by 4.
                        width = Constants.blockWidth / 5;
                        height = 2;
                        x -= width / 2;
                    } break;

                    case 10: { // pop-pop tile
                        frameData = platformFrames;
                        limit = 3 * Constants.blockHeight;
                        width = Constants.blockWidth / 5;
                        height = 2;
                        x -= width / 2;
                    } break;

                    case 7: // blaster trap
                        drawMode = -16777213;
                        frameData = impactFrames;
                        setFrame(state);
                        frameHeight = atlas.frameHeight(currentFrame());
                        // y is raised by half the frame height when offset is applied after the
                        // switch. setFrame runs first so that frameHeight is read from the right
                        // frame.
                        offset = -frameHeight / 2;
                        break;

                    case 8: // rising trap
                        drawMode = -16777213;
                        frameData = risingFrames;
                        setFrame(state);
                        frameHeight = atlas.frameHeight(currentFrame());
                        offset = -frameHeight / 2;
                        break;

                    // Shifted left by Constants.originX. It is a full block wide and one fifth of
                    // a block tall, and its limit is five blocks.
                    case 9: { // flat brick tile
                        frameData = platformFrames;
                        x -= Constants.originX;
                        limit = 5 * Constants.blockHeight;
                        width = Constants.blockWidth;
                        height = Constants.blockHeight / 5;
                        
                    } break;

                    case 23: { //water left
                    	frameData = platformFrames;
                    	// Uses the width set by the last spawner setup.
                    	width = rangeWidth;
                    	// Away from the last four blocks of the stage the left column starts at
                    	// full height. Near the end it starts at 0 and grows toward limit while
                    	// goalReached is set.
                    	if( x < (GameScene.goalX - (4 * Constants.blockWidth)) ) {
                    		limit = rangeHeight;
                    		height = rangeHeight;
                    	}
                    	else{
                    		limit = rangeHeight;
                    		height = 0;
                    	}
                    	
	                } break; 
                    case 24: { //water right
                        frameData = platformFrames;
                        width = rangeWidth;
                        // Away from the end, the column starts at rangeHeight − 2 with limit 0.
                        // With range height 27 it shrinks 25, 20, 15, 10, 5, 0, −5 and is removed
                        // on the sixth shrinking tick. Near the end, height equals limit, so the
                        // first shrink removes it.
                        if( x < (GameScene.goalX-(4*Constants.blockWidth))){
                        	limit = 0;
                        	height = rangeHeight-2;
                        }else{
                        	limit = rangeHeight;
                    		height = rangeHeight;
                        }
                   } break;    
                } // end character switch

                // state is still 0 here, so every prop starts on its first frame row.
                setFrame(state);
            } break;

            case 2: { // particles
                // Particles are raised by a quarter of a block.
                offset = -Constants.blockHeight / 4;

                switch( subType ) {
                    case 0: frameData = puffFrames; break;
                    case 1: frameData = dustFrames; break;
                    case 2: frameData = debrisFrames; break;
                    case 3: frameData = glowFrames; break;
                }

                setFrame(0);
            } break;

            case 3: { // trails
                switch( subType ) {
                    case 0: frameData = burstFrames; maxFrames = 100; break;
                    case 1: frameData = trailFrames; maxFrames = 50; break;
                }

                setFrame(0);
            } break;
        }

        // The size is read from the frame chosen above and before y gets its offset.
        frameWidth = atlas.frameWidth(currentFrame());
        frameHeight = atlas.frameHeight(currentFrame());
        y += offset;

        moveBy(0, 0);
    }

    /** Changes the sceneryobject state. */
    public final void setState(int newState) {
        // Setting the current state again does nothing, so setFrame is not called for a repeat.
        if( newState != state ) {
            state = newState;
            setFrame(newState);
        }
    }

    /** Deactivates an sceneryobject. */
    public final void onReset() {
        // The base reset runs first, then the scene, the shared child and the owner are cleared.
        super.onReset();

        if( scene != null ) scene = null;
        // The child is static, so resetting any instance drops the child every spawner shares.
        if( childSprite != null ) {
            currentChildFrames = null;
            childSprite.onReset();
            childSprite = null;
        }
        if( owner != null ) { owner = null; }
    }

    /** Moves the object up or down, reversing direction every cycle ticks. */
    private void bob(int amount, int cycle) {
        // Moves one step each call. With bob(1, 3) the direction flips whenever scene.frameCount
        // is a multiple of 3, which gives runs of three ticks each way once in step.
        if( movePhase == 3 )
            y -= amount;
        else
            y += amount;

        // A cycle of 0 never reverses, and it also avoids a modulo by zero.
        if( cycle != 0 ) {
            if( scene.frameCount % cycle == 0 ) {
                if( movePhase == 3 )
                    movePhase = 4;
                else
                    movePhase = 3;
            }
        }
    }

    /**
     * Sets the child sprite's current animation sequence.
     */
    private void updateChild() {
        // Once goalReached, childState keeps its last value, including 2 or 3 if set from outside.
        if( GameScene.goalReached == false ) {
            if( GameScene.introDone == false )
                childState = 0;
            else
                childState = 1;
        }

        // In state 1 the child blinks, switching visibility on every fifth scene frame. Any other
        // state keeps it shown.
        if( childState == 1 ) {
            if( scene.frameCount % 5 == 0 ) showChild = !showChild;
        }
        else {
            showChild = true;
        }

        // A childState outside 0 to 3 leaves the child's frame as it was.
        if( childState == 0 )
            childSprite.setFrame(0);
        
        else if( childState == 1 )
            childSprite.setFrame(1);
        
        else if( childState == 2 )
            childSprite.setFrame(2);
        
        else if( childState == 3 )
            childSprite.setFrame(3);
    }

    /** Updates an sceneryobject. */
    public final void update() throws Exception {
        // Contacts are cleared at the start of every tick.
        contacts = 0;

        switch( kind ) {
            case 1: { // propcharacters
                switch( subType ) {
                    case 1: { // falling debris
                        // Spawns a character at its own position on every 25th scene frame,
                        // passing 0, −10 and 1, with no owner.
                        if( scene.frameCount % 25 == 0 ) {
                            scene.spawnCharacter(x, y, 0, -10, 1, null);
                        }
                    } break;
                    
                    case 22: // projectile
                    	fallSpeed += GameScene.scrollSpeed;
                    	y += fallSpeed;
                    	frameCount++;
                        if( frameCount > maxFrames ) active = false; 
                    break;

                    case 2: {
                        drawMode = -16777176;
                        updateChild();
                    	// The spawner is removed once its x plus two frame widths falls behind the
                    	// camera's left edge.
                    	if(x+(2*atlas.frameWidth(currentFrame()))<GameScene.cameraX){
                            active = false;
                    	}
                    } break;

                    case 4: { // mushroom trap
                        // The mushroom toggles between states 0 and 1 on every update in which
                        // finished is true.
                        if( state == 0 && finished ) {
                            setState(1);
                        }
                        else if( state == 1 && finished ) {
                            setState(0);
                        }
                    } break;

                    case 6: { // button
                        // Moves to state 2 before spawning, so the three characters (offsets −1,5,
                        // −3,0 and −1,−5, owned by the lead vehicle) appear only once per press.
                        if( state == 1 && finished ) {
                            setState(2);
                            scene.spawnCharacter(x, y, -1,5, 1, GameScene.leadVehicle);
                            scene.spawnCharacter(x, y, -3, 0, 1, GameScene.leadVehicle);
                            scene.spawnCharacter(x, y, -1, -5, 1, GameScene.leadVehicle);
                        }
                    } break;

                    case 7:
                    case 8: { // traps
                        // Traps bob in place and are removed when the state 3 animation finishes.
                        bob(1,  3);
                        if( state == 3 && finished ) active = false;
                    } break;

                    case 9: { // flat brick tile
                        int tile;
                        // Example with blockHeight 40: limit is 200, and from a starting height of
                        // 8 growing 5 per tick, the height passes the limit after 39 ticks. The
                        // tile test below runs in every state, not only while growing.
                        if( state == 1 ) { height += 5; if( height > limit ) { setState(2); } }
                        // locate is given coordinates shifted left by 16. The cell checked is at
                        // the column's bottom edge, and it grows 5 per tick in state 1 until a
                        // listed tile kind is found there or height passes limit.
                        if( (tile = Constants.tileKind(Constants.locate(x<<16, (y + height)<<16))) == 2 || tile== 1 || tile == 24 || tile==14 || tile == 17 || tile==15 || tile == 13){
                           setState(2);
                        }
                    } break;

                    case 10: { // pop-pop tile
                        int tile;
                        // Grows 2 per tick. Unlike the brick, its tile test runs only while it is
                        // growing.
                        if( state == 1 ) {
                            height += 2;
                            if( height > limit ) { setState(2); }
                            if( (tile = Constants.tileKind(Constants.locate(x<<16, (y + height)<<16))) == 2 || tile==1 || tile==24 || tile == 14 ||tile == 17|| tile==15|| tile==13){
                                setState(2);
                             }

                        } else if( state == 3 ) {
                            // The loop's local y shadows the field, so this.y is the base. Example
                            // with height 130 and blockHeight 40: i runs 0 to 3 and places trails
                            // at offsets 0, 40, 80 and 120.
                            for( int i = 0, y = 0; i <= height / Constants.blockHeight; ++i, y += Constants.blockHeight ) {
                                scene.spawnTrail(this.x, this.y + y, 4, null);
                            }
                            active = false;
                        }
                    } break;

                    case 11: { // dig tile
                        int tile;
                        if( state == 1 ) {
                            // y moves up as height grows, so the bottom edge stays fixed. The tile
                            // test looks at y − height, above the top, and only tile kind 28 stops
                            // it.
                            height += 2; y -= 2;
                            if( height > limit ) { setState(2); }
                            if( (tile = Constants.tileKind(Constants.locate(x<<16, (y - height)<<16))) == 28 ) {
                                setState(2);
                            }

                        } else if( state == 3 ) {
                            // Same trail spread as the pop-pop tile, one trail per block of
                            // height.
                            for( int i = 0, y = 0; i <= height / Constants.blockHeight; ++i, y += Constants.blockHeight ) {
                                scene.spawnTrail(this.x, this.y + y, 4, null);
                            }
                            active = false;
                        }

                    } break;
                    
                    case 23: { //left side
                    	if(GameScene.goalReached){
                    		// Example with range height 27: the column grows by 15 per tick, 0 →
                    		// 15 → 30, and is then held at 27.
                    		if(height < limit){
                    			height+= (limit/2)+2;
                    		}else{
                    			height = limit;
                    		}
                    	}
                    	
                    }break;
                    case 24: { //right side
                    	// Shrinks by 5 per tick only after the intro and while x is before the
                    	// goal.
                    	if(GameScene.introDone && (x < GameScene.goalX)){
                    		height-=5;
                    		if(height < limit) active=false;
                    	}
                    }break;
                }
            } break;

            case 3: { // trails
                switch( subType ) {

                    case 1: { // projectile trail
                        // Only subType 1 trails move. Burst trails stay where they were placed.
                        x += deltaX;
                        y += deltaY;
                    } break;
                }

                frameCount++;
                // When a trail expires it spawns a type 4 trail at its last position. A burst
                // lasts 101 updates and a projectile trail lasts 51.
                if( frameCount > maxFrames ) {
                    scene.spawnTrail(x, y, 4, null);
                    active = false;
                }

            } break;

            // particles
            case 2: {
                bob(1, 3);

            } break;
        }

        // objects far behind the player or outside the level become inactive
        if( x < (scene.player.x - GameCanvas.centerX) || y > Constants.maxCameraY
        || y <  0 ) {
            active = false;
        }
    }

    /** Draws an sceneryobject. */
    public final void paint(Graphics g) {
    	
    	// The spawner and the brick tile are drawn even when isVisible reports false.
    	if(!((kind==1 && subType==2) || (kind==1 && subType==9))){
    		if(!isVisible()){
    			return;
    		}
    	}
    	
        // Column subtypes are drawn as rectangles relative to the camera and never as atlas
        // frames. Subtypes 23 and 24 have no case below, so they draw nothing.
        if( kind == 1 && (subType == 9 || subType == 10 || subType == 11 || subType == 23 || subType == 24) ) {
        	switch(subType){
        	case 9: //brick
            	// Example with width 40: the base fills from x + 1, a darker right half starts at
            	// x + 20 with width 20, a white stripe sits at x + 8 with width 5, and a one-pixel
            	// line is at x + 14.
            	g.setColor(0x99DDDD);
            	g.fillRect(x + 1 - GameScene.cameraX, y - GameScene.cameraY, width, height);
            	
            	g.setColor(0x89C6C6);
            	g.fillRect(x + width / 2 - GameScene.cameraX, y - GameScene.cameraY, width - width / 2, height);
            	
                g.setColor(0xFFFFFF);
                g.fillRect(x + width / 5 - GameScene.cameraX, y - GameScene.cameraY, width / 7, height);
                g.setColor(0x4A9F9F);
                g.fillRect(x + width / 5 + width / 7 + 1 - GameScene.cameraX, y - GameScene.cameraY, 1, height);
                
                g.setColor(0x4A9F9F);
                g.drawRoundRect(x - GameScene.cameraX, y - GameScene.cameraY, width, height, 5, 5);
        	break;
        	case 10: //popcorn
                
                // Example with width 8: a dark stripe at x + 2 with width 1, a main fill at x + 4
                // with width 6, and a one-pixel highlight at x + 4.
                g.setColor(0x9A007A);
            	g.fillRect(x + width / 3 - GameScene.cameraX, y - GameScene.cameraY, width / 5, height);
            	g.setColor(0xFF41E5);
            	g.fillRect(x + width / 2 - GameScene.cameraX, y - GameScene.cameraY, width - width / 3, height);
            	g.setColor(0xFF93E8);
            	
            	g.fillRect(x + width / 2 - GameScene.cameraX, y - GameScene.cameraY, width / 7, height);
                g.setColor(0x000000);
                g.drawRoundRect(x - GameScene.cameraX, y - GameScene.cameraY, width, height, 5, 5);
        	break;
        	case 11: //dig
        		// Drawn exactly like the pop-pop tile.
        		g.setColor(0x9A007A);
            	g.fillRect(x + width / 3 - GameScene.cameraX, y - GameScene.cameraY, width / 5, height);
            	g.setColor(0xFF41E5);
            	g.fillRect(x + width / 2 - GameScene.cameraX, y - GameScene.cameraY, width - width / 3, height);
            	g.setColor(0xFF93E8);
            	
            	g.fillRect(x + width / 2 - GameScene.cameraX, y - GameScene.cameraY, width / 7, height);
                g.setColor(0x000000);
                g.drawRoundRect(x - GameScene.cameraX, y - GameScene.cameraY, width, height, 5, 5);
        	break;
        	}
        	return;
        }

        if( currentFrame() != 33 ) { // frame 33 is never drawn
	        // The spawner's own frame is not drawn; only its child is shown.
	        if( kind != 1 || (kind == 1 && subType != 2) ) draw(g, x, y);
	
	        switch( kind ) {
	            case 1: // props
	                switch( subType ) {
	                    case 1: return; // falling debris
	                    case 22: return; // projectile
	                    case 2: { // spawner
	                        if( childSprite != null && showChild ) {
	                            // The child appears two blocks above the spawner, lowered by a
	                            // sixth of the spawner's frame height.
	                            childSprite.draw(g, x, y - (2 * Constants.blockHeight) + (frameHeight / 6));
	                        }
	
	                    } break;
	
	                    case 3: return; // propeller
	
	                    case 4: {
	                        if( state == 0 ) {
	                            // In state 0 the mushroom's frame is drawn a second time, three
	                            // blocks plus 5 pixels above.
	                            draw(g, x, y -  3 * Constants.blockHeight - 5);
	                            return;
	                        }
	
	                    } break;
	
	                    case 7: return; // traps
	                    case 8: return;
	                }
	            break;
	        }
        }
    }
}
