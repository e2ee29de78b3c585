/*
 * Runs a side-scrolling race between the player hero and a rival hero, with a chaser (robo) coming
 * from behind. run() loops over rounds: prepareLevel and initLevel build each level, then every
 * frame updateState advances the simulation, render draws it and tickEntities prepares the
 * entities. initLevel sorts the level's tile, block and trigger tables into screen-wide chunks, so
 * collisions and spawning only look at the chunks near the camera and the rival. Key presses
 * arrive through press/release into GameState.triggers, which handleTriggers and checkTriggers
 * read each frame. releaseLevel drops every pool after a round, so nothing may update or draw
 * until initLevel has rebuilt them.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene extends Layer {
    /**
     * Index of the rival's HUD icon, picked from stageMode in initLevel: mode 0 gives 2, 1 gives
     * 3, 2 gives 1, 3 gives 4.
     */
    private int iconBase = 0;
    /**
     * Upper bound on how far spawnSprite and spawnEffect may grow the shared sprites pool; the
     * pool starts at spriteSlots (10) entries.
     */
    public int maxSprites = 30;
    public int maxBlocks = 10;
    /**
     * World-space top-left of the view; updateCamera writes both, and draw code subtracts them to
     * get screen positions.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * scrollStep is (2 * blockWidth << 16) / 25, and scrollSpeed shifts that value by a further 16
     * bits; with blockWidth 16 that is 2097152 / 25 = 83886 for scrollStep.
     */
    public static int scrollSpeed;
    public static int scrollStep;
    private boolean pendingIntro;
    private boolean showStageHint;
    /**
     * Indexed by GameState.stageIndex; the value becomes stageMode and is passed to the rival as
     * its type. The 16th entry is the only one that selects mode 3.
     */
    public static int[] stageTypes = {2, 1, 0, 2, 1, 0, 2, 1, 0, 2, 1, 0, 2, 1, 0, 3};
    /**
     * Row argument passed to rival.spawnAt for each stage index, in step with stageTypes.
     */
    public static int[] stageRows = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 0};
    public static int stageMode;
    /**
     * Round phase read by updateState and render: 0 while loading, 4 for the intro overlay until a
     * key is released, 1 during play, 2 for the retry countdown, 3 while prompt 5 is shown, 5 for
     * the next-stage countdown, 6 to leave the scene.
     */
    public static int gameState;
    public static int stageCount;
    private static InterfaceData interfaceData;
    private int frameDelay;
    public int frameCount;
    public Constants level;
    public PlayerHero player;
    public RivalHero rival;
    private RoboScene robo;
    public int spriteSlots;
    public int blockSlots;
    public int characterSlots;
    public int trailSlots;
    public Hero fighter;
    private SceneryObject[] sprites;
    private SceneryObject[] blocks;
    private SceneryObject[] characters;
    public static int[] tileTypes;
    public static int[] tileCols;
    public static int[] tileRows;
    /**
     * Per-entry spawn flag for the tile table: spawnTiles only spawns entries at 2, and
     * spawnSprite sets 3 once a sprite holds the entry, so each entry spawns once. The block and
     * trigger state arrays follow the same rule.
     */
    public static int[] tileState;
    public static int[] blockTypes;
    public static int[] blockCols;
    public static int[] blockRows;
    public static int[] blockState;
    public static int[] triggerKind;
    public static int[] triggerCols;
    public static int[] triggerRows;
    public static int[] triggerState;
    /**
     * One row per screen-wide chunk (columnCount tiles wide), each listing indices into the
     * matching level table in ascending order; rows start empty and grow by one entry at a time in
     * initLevel.
     */
    private short[][] tileIndex;
    private short[][] triggerIndex;
    private short[][] blockIndex;
    private int columnCount;
    private int columnSpan;
    private EffectScene[] slashes;
    private EffectScene[] bursts;
    private EffectScene[] trails;
    private EffectScene goalFx;
    private EffectScene dustFx;
    /**
     * Frames the retry countdown lasts; runCountdown counts countdown down from this value.
     */
    private int countdownTotal;
    private int countdown;
    private int timeoutTicks;
    private int tileSize;
    private int tileHeight;
    private int halfTile;
    private boolean exitRequested;
    private boolean roundOver;
    /**
     * Smoothed horizontal distance from the camera's left edge to the target, kept between frames;
     * updateCamera moves it 6 pixels per frame towards its goal.
     */
    private static int cameraLead;
    private static int baseOffset;
    public Sprite camTarget;
    /**
     * Hero ahead on posX (leadVehicle) and the one behind, refreshed by updateLeader each frame;
     * updateTriggers uses trailVehicle to decide when expired floor effects can be cleared.
     */
    public static Vehicle leadVehicle;
    public static Vehicle trailVehicle;
    /**
     * Ten effect slots shared by both heroes; an x of -1 marks the slot free for a new effect.
     */
    private int[] effectX;
    private int[] effectY;
    /**
     * Per-slot age: -1 free, 0 and up counting, -2 fired and waiting to be cleared once it has
     * scrolled out behind both the trailing hero and the camera.
     */
    private int[] effectTimer;
    private int effectLifetime;
    /**
     * Per hero (0 player, 1 rival): the column of the last trigger tile stood on, and the column
     * of the last effect started, so a hero standing still starts at most one effect per column.
     */
    private int[] lastColumn;
    private int[] lastColumnSeen;
    /**
     * x at which a hero finishes, five block widths short of the world's right edge; with
     * worldWidth 1600 and blockWidth 16 that is 1600 - 64 - 16 = 1520.
     */
    public static int goalX;
    public static int scoreTicks;
    public int startDelay;
    public static boolean introDone;
    public static boolean goalReached;

    /**
     * Outer loop: one pass per round. Inner loop: one pass per frame until a round ends
     * (roundOver) or the scene is left (exitRequested).
     */
    public final void run() throws Exception {
        exitRequested = false;
        active = true;
        // Picks stageMode (and a random stage index in mode 8) before the first level is built;
        // later rounds re-pick it in advanceStage.
        chooseStage();
        // The intro prompt (20) shows only before the first round; prepareLevel clears this flag
        // after use.
        pendingIntro = true;
        showStageHint = true;
        do {
            prepareLevel();
            do {
                Device.beginFrame();
                frameCount++;
                // Simulation comes before the repaint, so each drawn frame shows this frame's
                // state; tickEntities then prepares entities for the next one.
                updateState();
                GameCanvas.flushRepaint();
                tickEntities();
                Device.endFrame();
                // frameDelay is set to 100 in initLevel and paces every frame.
                Device.pause(frameDelay);
            } while (!roundOver && !exitRequested);
            // Runs once the inner loop exits, so no frame runs against the nulled pools; the next
            // prepareLevel rebuilds them unless the scene is being left.
            releaseLevel();
        } while (!exitRequested);
        // Leaving the scene: offscreen drawing is ended and fonts flushed, as prepareLevel does
        // before its prompts.
        GameCanvas.endOffscreen();
        Fonts.flush();
        active = false;
    }

    private void prepareLevel() throws Exception {
        // progressMax is 26, while loadInterface and initLevel call reportProgress 20 times in
        // all, so the loading bar stops at 20 of 26.
        GameState.progress = 0;
        GameState.progressMax = 26;
        // Offscreen drawing and the active flag are switched off while the HUD prompts below run,
        // then restored before loading.
        GameCanvas.endOffscreen();
        Fonts.flush();
        active = false;
        // Mode 8 skips the stage hints; in other modes queue 7/31 shows on the first stage or in
        // endless play, and prompt 19 whenever showStageHint is set.
        if (GameState.mode != 8) {
            if (GameState.stageIndex == 0 || GameState.endless) {
                GameState.hud.queue(7, 31);
            }
            if (showStageHint) {
                GameState.hud.prompt(19);
            }
        }
        Device.reset();
        if (pendingIntro) {
            GameState.hud.prompt(20);
        }
        pendingIntro = false;
        // Offscreen drawing is switched back on only when GameState asks for a refresh.
        if (GameState.needsRefresh) {
            GameCanvas.beginOffscreen();
            Fonts.flush();
        }
        active = true;
        System.gc();
        roundOver = false;
        // gameState 0 makes render draw the loading screen while reportProgress repaints during
        // loading.
        gameState = 0;
        GameState.dirty = true;
        loadInterface();
        initLevel();
        // initLevel leaves gameState at 1, but it is overridden here to 4, so each round opens on
        // the intro overlay until checkTriggers sees a released key.
        gameState = 4;
        GameState.dirty = true;
    }

    /**
     * Bumps the loading counter and forces a repaint so the loading screen moves forward between
     * the heavy steps, with a short pause and a garbage collection each time.
     */
    private void reportProgress(String stage) {
        System.gc();
        GameState.progress++;
        GameCanvas.flushRepaint();
        Device.pause(10L);
    }

    private void loadInterface() throws Exception {
        // The interface file is read only when no copy is held; releaseLevel and releaseResources
        // both drop it, so it is read again for each new round.
        if (interfaceData == null) {
            interfaceData = new InterfaceData("interface.is");
        }
        reportProgress("00");
    }

    private void initLevel() throws Exception {
        reportProgress("0");
        frameDelay = 100;
        reportProgress("1");
        // Constants is built first; every size read below (blockWidth, blockHeight, columns,
        // worldTiles, worldWidth) comes from its statics.
        level = new Constants(this);
        reportProgress("2");
        scrollStep = (2 * Constants.blockWidth << 16) / 25;
        scrollSpeed = scrollStep << 16;
        goalX = Constants.worldWidth - 4 * Constants.blockWidth - Constants.blockWidth;
        tileSize = Constants.blockWidth;
        tileHeight = Constants.blockHeight;
        halfTile = tileSize / 2;
        columnCount = Constants.columns;
        // Width in pixels of one chunk; with tileSize 16 and 10 columns a chunk spans 160 pixels.
        columnSpan = columnCount * tileSize;
        // Number of chunks covering worldTiles, plus one so that an entry in the last partial
        // chunk still has a row.
        int chunks = Constants.worldTiles / columnCount + 1;
        tileIndex = new short[chunks][0];
        triggerIndex = new short[chunks][0];
        blockIndex = new short[chunks][0];
        // bucket every level entry by the screen chunk it lies in
        for (int idx = 0; idx < tileTypes.length; idx++) {
            // Tiles are placed by their right edge (col * tileSize + tileSize) while triggers and
            // blocks use their centre (halfTile); with tileSize 16 and columnSpan 160, a tile in
            // column 9 lands in chunk (144 + 16) / 160 = 1 but a block in column 9 in chunk (144 +
            // 8) / 160 = 0.
            int chunk = (tileCols[idx] * tileSize + tileSize) / columnSpan;
            // Each append copies the row into an array one longer, so rows stay exactly full and
            // in level order.
            short[] grown = new short[tileIndex[chunk].length + 1];
            for (int k = 0; k < tileIndex[chunk].length; k++) {
                grown[k] = tileIndex[chunk][k];
            }
            tileIndex[chunk] = grown;
            tileIndex[chunk][tileIndex[chunk].length - 1] = (short) idx;
        }
        for (int idx = 0; idx < triggerKind.length; idx++) {
            int chunk = (triggerCols[idx] * tileSize + halfTile) / columnSpan;
            short[] grown = new short[triggerIndex[chunk].length + 1];
            for (int k = 0; k < triggerIndex[chunk].length; k++) {
                grown[k] = triggerIndex[chunk][k];
            }
            triggerIndex[chunk] = grown;
            triggerIndex[chunk][triggerIndex[chunk].length - 1] = (short) idx;
        }
        for (int idx = 0; idx < blockTypes.length; idx++) {
            int chunk = (blockCols[idx] * tileSize + halfTile) / columnSpan;
            short[] grown = new short[blockIndex[chunk].length + 1];
            for (int k = 0; k < blockIndex[chunk].length; k++) {
                grown[k] = blockIndex[chunk][k];
            }
            blockIndex[chunk] = grown;
            blockIndex[chunk][blockIndex[chunk].length - 1] = (short) idx;
        }
        reportProgress("3");
        // GameState.reset also runs in releaseLevel; running it here clears any key state left
        // between rounds before the heroes are created.
        GameState.reset();
        cameraX = 0;
        cameraY = 0;
        reportProgress("4");
        player = new PlayerHero(this);
        rival = new RivalHero(this);
        robo = new RoboScene(this);
        reportProgress("5");
        // stageMode values outside 0..3 leave iconBase at its previous value.
        if (stageMode == 0) {
            iconBase = 2;
        } else if (stageMode == 1) {
            iconBase = 3;
        } else if (stageMode == 2) {
            iconBase = 1;
        } else if (stageMode == 3) {
            iconBase = 4;
        }
        reportProgress("6");
        int startX = Constants.originX + 3 * tileSize;
        // In modes other than 8 the rival's row and type come from the stage tables; in mode 8
        // each hero takes its side from GameState and the rival's type is 0. The rival always
        // starts 3 * originX left of the player.
        if (GameState.mode != 8) {
            player.placeAt(startX, level.lineY - tileHeight, 1, 0, -1);
            rival.spawnAt(player.x - 3 * Constants.originX, level.lineY - tileHeight, 1, stageRows[GameState.stageIndex], stageTypes[GameState.stageIndex]);
        } else {
            player.placeAt(startX, level.lineY - tileHeight, 1, GameState.ownSide, -1);
            rival.spawnAt(player.x - 3 * Constants.originX, level.lineY - tileHeight, 1, GameState.otherSide, 0);
        }
        reportProgress("7");
        // The player counts as leader until updateLeader runs in the first frame.
        leadVehicle = player;
        trailVehicle = rival;
        robo.restart();
        camTarget = player;
        // The camera begins so that the target sits one tile height above the bottom of the
        // view.
        baseOffset = GameCanvas.viewHeight - Constants.blockHeight;
        cameraY = camTarget.y - baseOffset;
        // Starting pool sizes; sprites, blocks, characters and trails can grow later, while
        // slashes start with 2 slots and bursts with 3.
        characterSlots = 10;
        blockSlots = 10;
        spriteSlots = 10;
        trailSlots = 10;
        reportProgress("8");
        characters = new SceneryObject[characterSlots];
        blocks = new SceneryObject[blockSlots];
        sprites = new SceneryObject[spriteSlots];
        trails = new EffectScene[trailSlots];
        slashes = new EffectScene[2];
        bursts = new EffectScene[3];
        reportProgress("9");
        reportProgress("10");
        // Every pool slot is filled with an inactive object, so the update and paint loops can
        // test .active without null checks.
        for (int i = 0; i < trails.length; i++) {
            trails[i] = new EffectScene();
        }
        for (int i = 0; i < slashes.length; i++) {
            slashes[i] = new EffectScene();
        }
        for (int i = 0; i < bursts.length; i++) {
            bursts[i] = new EffectScene();
        }
        System.gc();
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new SceneryObject(this);
        }
        reportProgress("11");
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new SceneryObject(this);
        }
        reportProgress("12");
        for (int i = 0; i < characters.length; i++) {
            characters[i] = new SceneryObject(this);
        }
        reportProgress("13");
        goalFx = new EffectScene();
        dustFx = new EffectScene();
        reportProgress("14");
        countdownTotal = 10;
        countdown = countdownTotal;
        timeoutTicks = 40;
        startDelay = 15;
        scoreTicks = 0;
        introDone = false;
        goalReached = false;
        effectLifetime = 4;
        // Ten effect slots, all set to -1 below, which updateTriggers reads as free.
        effectTimer = new int[10];
        effectX = new int[10];
        effectY = new int[10];
        lastColumn = new int[10];
        lastColumnSeen = new int[10];
        ColorUtil.fillInts(effectTimer, -1);
        ColorUtil.fillInts(effectX, -1);
        ColorUtil.fillInts(effectY, -1);
        ColorUtil.fillInts(lastColumn, -1);
        ColorUtil.fillInts(lastColumnSeen, -1);
        reportProgress("15");
        // Type 2 goes to the slashes pool, so these two calls take both of its starting slots, one
        // tied to each hero.
        spawnTrail(0, 0, 2, player);
        spawnTrail(0, 0, 2, rival);
        reportProgress("16");
        // A sprite of type 2 is placed one originX left of the player and 3 pixels up, through the
        // shared sprites pool.
        spawnEffect(player.x - Constants.originX, player.y - 3, 2);
        reportProgress("17");
        goalFx.configure(0, 0, 7, player);
        dustFx.configure(0, 0, 8, player);
        reportProgress("18");
        // prepareLevel overwrites this with 4 right after initLevel returns.
        gameState = 1;
    }

    /**
     * Tears a round down in roughly the reverse of initLevel: level data first, then heroes and
     * chaser, the shared sprite caches, then every pool. The static tile, block and trigger tables
     * are kept; releaseResources clears those.
     */
    private void releaseLevel() {
        Device.reset();
        System.gc();
        level.clear();
        level = null;
        System.gc();
        // player is dereferenced without a null check, so releaseLevel must not run twice without
        // an initLevel in between.
        player.onReset();
        player = null;
        System.gc();
        if (rival != null) {
            rival.onReset();
            rival = null;
        }
        System.gc();
        if (robo != null) {
            robo.onReset();
            robo = null;
        }
        // Both static sprite caches are dropped, so the next round's sprites load their frames
        // again.
        if (Sprite.frameCache != null) {
            Sprite.frameCache = null;
        }
        if (Sprite.imageCache != null) {
            Sprite.imageCache = null;
        }
        System.gc();
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].onReset();
                sprites[i] = null;
            }
        }
        for (int i = 0; i < trails.length; i++) {
            if (trails[i] != null) {
                trails[i].onReset();
                trails[i] = null;
            }
        }
        for (int i = 0; i < slashes.length; i++) {
            if (slashes[i] != null) {
                slashes[i].onReset();
                slashes[i] = null;
            }
        }
        for (int i = 0; i < bursts.length; i++) {
            if (bursts[i] != null) {
                bursts[i].onReset();
                bursts[i] = null;
            }
        }
        if (goalFx != null) {
            goalFx.onReset();
            goalFx = null;
        }
        if (dustFx != null) {
            dustFx.onReset();
            dustFx = null;
        }
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i] != null) {
                blocks[i].onReset();
                blocks[i] = null;
            }
        }
        for (int i = 0; i < characters.length; i++) {
            if (characters[i] != null) {
                characters[i].onReset();
                characters[i] = null;
            }
        }
        if (fighter != null) {
            fighter = null;
        }
        if (sprites != null) {
            sprites = null;
        }
        if (blocks != null) {
            blocks = null;
        }
        if (characters != null) {
            characters = null;
        }
        if (rival != null) {
            rival = null;
        }
        if (robo != null) {
            robo = null;
        }
        if (trails != null) {
            trails = null;
        }
        if (slashes != null) {
            slashes = null;
        }
        if (bursts != null) {
            bursts = null;
        }
        if (interfaceData != null) {
            interfaceData = null;
        }
        // Clears key state so a key held at the end of a round does not carry into the next one.
        GameState.reset();
        GameState.tick();
        System.gc();
    }

    /**
     * Public teardown for the whole scene: drops the effect arrays and the static level tables
     * that releaseLevel keeps, then flushes the sprite cache and resets key and device state.
     */
    public final void releaseResources() {
        if (interfaceData != null) {
            interfaceData = null;
        }
        if (effectTimer != null) {
            effectTimer = null;
        }
        if (effectX != null) {
            effectX = null;
        }
        if (effectY != null) {
            effectY = null;
        }
        if (lastColumn != null) {
            lastColumn = null;
        }
        if (lastColumnSeen != null) {
            lastColumnSeen = null;
        }
        if (tileTypes != null) {
            tileTypes = null;
        }
        if (tileRows != null) {
            tileRows = null;
        }
        if (tileCols != null) {
            tileCols = null;
        }
        if (tileState != null) {
            tileState = null;
        }
        if (blockTypes != null) {
            blockTypes = null;
        }
        if (blockRows != null) {
            blockRows = null;
        }
        if (blockCols != null) {
            blockCols = null;
        }
        if (blockState != null) {
            blockState = null;
        }
        if (triggerKind != null) {
            triggerKind = null;
        }
        if (triggerCols != null) {
            triggerCols = null;
        }
        if (triggerRows != null) {
            triggerRows = null;
        }
        if (triggerState != null) {
            triggerState = null;
        }
        Sprite.flushCache();
        GameState.reset();
        GameState.tick();
        Device.reset();
    }

    /**
     * Chooses what the camera leads against: the opponent if it is active and behind the player,
     * otherwise the chaser. The horizontal lead is eased towards a goal, while the vertical
     * position is recomputed from scratch each frame.
     */
    private void updateCamera(Sprite target) throws Exception {
        Sprite focus;
        // Focus falls back to robo when the opponent is inactive or at or ahead of the player's x,
        // so the camera then leaves room for the chaser.
        if (!(focus = getOpponent(target)).active || focus.x >= player.x) {
            focus = robo;
        }
        // View split into sevenths: with viewWidth 176, tileW is 25, third is 75, threeTiles is
        // 225 and eighth is 22.
        int tileW = GameCanvas.viewWidth / 7;
        int third;
        int threeTiles = (third = 3 * tileW) * 3;
        int eighth = GameCanvas.viewWidth / 8;
        int lead = 0;
        int lead2 = 0;
        int leadTarget = tileW;
        // The focus only pulls the camera while it is below the view's top edge (y greater than
        // cameraY); otherwise the goal stays at one seventh of the view.
        if (focus.active && focus.y > cameraY) {
            int gap = target.x - focus.x;
            int leadGap = eighth + gap;
            // During the intro overlay the lead snaps straight to the gap so the first frame of
            // play shows both racers; in play it eases instead.
            if (gameState == 4) {
                cameraLead = leadGap;
                leadTarget = leadGap;
            } else if (gap > 0 && gap < threeTiles) {
                if (leadGap < third) {
                    leadTarget = leadGap;
                } else {
                    leadTarget = third;
                }
            }
        }
        // A ±3 dead zone around the goal stops the 6-pixel steps from bouncing back and forth each
        // frame.
        if (cameraLead < leadTarget - 3) {
            cameraLead += 6;
        } else if (cameraLead > leadTarget + 3) {
            cameraLead -= 6;
        }
        int camX;
        // The camera never scrolls left of x 0.
        if ((camX = target.x - cameraLead) < 0) {
            camX = 0;
        }
        // Near the world's right edge the new x is ignored, so the camera stays at its last value
        // instead of showing past the world.
        if (camX + GameCanvas.viewWidth < Constants.worldWidth) {
            cameraX = camX;
        }
        // Height scale set 25% past maxCameraY. The lift above the target grows with target.y, but
        // is never less than GameCanvas.centerX.
        int maxY = Constants.maxCameraY + Constants.maxCameraY / 4;
        int minLift = GameCanvas.centerX;
        int lift;
        // Example: view height 208, tileHeight 16, maxCameraY 800 gives maxY 1000; a target at y
        // 500 gets lift 192 * 500 / 1000 = 96, used only if above centerX.
        if ((lift = (GameCanvas.viewHeight - tileHeight) * target.y / maxY) > minLift) {
            cameraY = target.y - lift;
        } else {
            cameraY = target.y - minLift;
        }
        // The bottom clamp runs last, so the view never extends past maxCameraY even when that
        // pushes the target off the lift computed above.
        if (cameraY + GameCanvas.viewHeight > Constants.maxCameraY) {
            cameraY = Constants.maxCameraY - GameCanvas.viewHeight;
        }
    }

    /**
     * Resolves each hero against blocks, sprites, thrown characters, the other hero, the finish
     * and the chaser. Pass 0 tests the player against the visible chunks, pass 1 the rival against
     * its own chunk and the next. fighter is left pointing at the last hero tested.
     */
    private void updateCollisions() throws Exception {
        // Chunk range covering the view plus one chunk to the right; with columnSpan 160, cameraX
        // 300 and viewWidth 176 that is chunks 1 to 4.
        int firstCol = cameraX / columnSpan;
        int lastCol = (cameraX + GameCanvas.viewWidth) / columnSpan + 1;
        int rivalCol;
        int rivalLastCol = (rivalCol = rival.x / columnSpan) + 1;
        int passes = 2;
        if (!rival.active) {
            passes = 1;
        }
        for (int pass = 0; pass < passes; pass++) {
            int from;
            int to;
            if (pass == 0) {
                fighter = player;
                from = firstCol;
                to = lastCol;
            } else {
                fighter = rival;
                from = rivalCol;
                to = rivalLastCol;
            }
            // This returns from the whole method, so an inactive player also skips the rival's
            // pass.
            if (!fighter.active) {
                return;
            }
            // Blocks are tested against every slot, not by chunk. Any block touched is switched
            // off first, so each block acts only once, even when both heroes reach it in the same
            // frame.
            for (int b = 0; b < blocks.length; b++) {
                if (blocks[b].active && fighter.overlaps(blocks[b])) {
                    blocks[b].active = false;
                    // subType 0 sets reachedGoal on first touch (starting goalFx only for the
                    // player); a second touch while reachedGoal is set only resets bonusTimer.
                    if (blocks[b].subType == 0) {
                        if (!fighter.reachedGoal) {
                            fighter.reachedGoal = true;
                            if (fighter == player) {
                                goalFx.restart();
                            }
                        } else {
                            fighter.bonusTimer = 0;
                        }
                    }
                    if (blocks[b].subType == 1) {
                        if (!fighter.bonusTaken) {
                            fighter.bonusTaken = true;
                        } else {
                            fighter.stageRate = 0;
                        }
                    }
                    // subTypes 2 and 3 swap the dazed and fleeing flags, starting trail 6 or 5
                    // only when the flag was not already set; pauseTimer is reset either way.
                    if (blocks[b].subType == 2) {
                        if (!fighter.dazed) {
                            fighter.dazed = true;
                            fighter.fleeing = false;
                            spawnTrail(0, 0, 6, fighter);
                        }
                        fighter.pauseTimer = 0;
                    }
                    if (blocks[b].subType == 3) {
                        if (!fighter.fleeing) {
                            fighter.fleeing = true;
                            fighter.dazed = false;
                            spawnTrail(0, 0, 5, fighter);
                        }
                        fighter.pauseTimer = 0;
                    }
                }
            }
            int reach = 2 * tileSize;
            for (int s = 0; s < sprites.length; s++) {
                if (sprites[s].active) {
                    // A sprite is tested only when its chunk lies in this hero's range, so sprites
                    // far from both heroes cost no overlap tests.
                    int spriteCol = sprites[s].x / columnSpan;
                    for (int col = from; col <= to; col++) {
                        if (col == spriteCol) {
                            // subTypes 9, 10 and 11 are staged hazards handled in the else branch;
                            // all other subTypes are handled on direct overlap.
                            if (sprites[s].subType != 9 && sprites[s].subType != 10 && sprites[s].subType != 11) {
                                if (fighter.overlaps(sprites[s])) {
                                    // Overlapping a subType 4, 7 or 8 sprite still in state 0
                                    // falls to the else branch, which sets the sprite to state 3
                                    // and knocks the hero into state 23; every other case is
                                    // handled in the branches below.
                                    if (sprites[s].subType != 4 && sprites[s].subType != 7 && sprites[s].subType != 8 || sprites[s].state != 0) {
                                        if (sprites[s].subType == 4) {
                                            // A hero already in state 22 (caught by the chaser)
                                            // ignores subType 4; a dazed hero spawns a type 4
                                            // trail at a random spot within its attack range
                                            // instead of entering state 21.
                                            if (fighter.state != 22) {
                                                if (!fighter.dazed) {
                                                    fighter.setState(21);
                                                } else {
                                                    spawnTrail(fighter.x + Device.range(0, fighter.attackRangeX), fighter.y - Device.range(0, fighter.attackRangeY), 4,
                                                            null);
                                                }
                                            }
                                        } else if (sprites[s].subType == 0) {
                                            fighter.gotHit = true;
                                        } else if (sprites[s].subType != 3 && sprites[s].subType != 22) {
                                            // A subType 6 sprite in state 0 is set to state 1 only
                                            // by the hero currently in the lead.
                                            if (fighter == leadVehicle && sprites[s].subType == 6 && sprites[s].state == 0) {
                                                sprites[s].setState(1);
                                            }
                                        } else {
                                            fighter.gotPickup = true;
                                        }
                                    } else {
                                        sprites[s].setState(3);
                                        if (fighter.state != 15 && !fighter.dazed) {
                                            fighter.setState(23);
                                        }
                                    }
                                } else if (pass == 1 && sprites[s].subType == 4
                                        && fighter.overlaps(sprites[s].x - reach, fighter.y - fighter.attackRangeY, reach, fighter.attackRangeY)) {
                                    if (fighter.wantsJump && !fighter.dazed && rival.x < sprites[s].x
                                            && (sprites[s].state == 1 || sprites[s].currentFrame() > 8)) {
                                        fighter.setState(16);
                                    }
                                    if (sprites[s].state == 0 && (rival.state == 16 || rival.state == 17)) {
                                        // 262144 is 4 << 16, added to velY in the same 16-bit
                                        // fixed-point scale used for posX.
                                        fighter.velY += 262144;
                                        fighter.setState(33);
                                    }
                                }
                            } else {
                                // A state 0 hazard starts (state 1) when the hero enters a strip
                                // of the sprite's width, shifted by footX, at the hero's height.
                                if (sprites[s].state == 0 && fighter.overlaps(sprites[s].x + fighter.footX, fighter.y, sprites[s].width, Constants.attackHeight)) {
                                    sprites[s].setState(1);
                                }
                                if (sprites[s].state == 1) {
                                    if (fighter.overlaps(sprites[s].x, sprites[s].y, sprites[s].width, sprites[s].height)) {
                                        if (sprites[s].subType == 9) {
                                            if (fighter.state != 14) {
                                                // A subType 9 hazard sends a grounded hero into
                                                // state 31. An airborne hero is pushed back by
                                                // halfHeight and given half its forward speed as
                                                // vertical speed, in state 27.
                                                if (fighter.wasOnGround) {
                                                    fighter.setState(31);
                                                } else {
                                                    fighter.posX -= fighter.halfHeight << 16;
                                                    fighter.velY = -(fighter.velX / 2);
                                                    fighter.velX = 0;
                                                    fighter.setState(27);
                                                }
                                            }
                                        } else if (sprites[s].subType == 10) {
                                            if (fighter.state != 14 && fighter.state != 15 && !fighter.dazed) {
                                                fighter.setState(23);
                                            }
                                            sprites[s].setState(3);
                                        } else if (sprites[s].subType == 11) {
                                            if (fighter.state != 15 && !fighter.dazed) {
                                                fighter.setState(23);
                                            }
                                            sprites[s].setState(3);
                                        }
                                    }
                                } else if (sprites[s].state == 2) {
                                    // In state 2, a grounded unhurt hero inside the strip two
                                    // tiles left of a subType 9 hazard stops in state 18; when it
                                    // is the player this also locks robo and sets goalReached.
                                    if (sprites[s].subType == 9 && !fighter.isHurt()) {
                                        if (fighter.wasOnGround && fighter.overlaps(sprites[s].x - 2 * tileSize, sprites[s].y, sprites[s].width, sprites[s].height)) {
                                            if (fighter == player) {
                                                robo.locked = true;
                                                goalReached = true;
                                            }
                                            fighter.setState(18);
                                        } else if (fighter.overlaps(sprites[s].x, sprites[s].y, sprites[s].width, sprites[s].height)) {
                                            fighter.posX -= fighter.halfHeight << 16;
                                            // Unlike the state 1 case, this sets vertical speed
                                            // from the full forward speed.
                                            fighter.velY = -fighter.velX;
                                            fighter.velX = 0;
                                            fighter.setState(27);
                                        }
                                    } else if (fighter.overlaps(sprites[s].x, sprites[s].y, sprites[s].width, sprites[s].height)) {
                                        if (fighter.state != 15 && !fighter.dazed) {
                                            fighter.setState(23);
                                        }
                                        sprites[s].setState(3);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            for (int ch = 0; ch < characters.length; ch++) {
                if (characters[ch].active) {
                    // For the rival, a character whose deltaY is 0 may trigger animation 0 when the
                    // rival is within 2*tileSize to its left. The chance is aggression percent per
                    // frame.
                    if (pass == 1 && characters[ch].deltaY == 0
                            && fighter.overlaps(characters[ch].x - 2 * Constants.blockWidth, characters[ch].y - Constants.boxHeight, 2 * Constants.blockWidth, Constants.boxHeight)
                            && Device.range(0, 100) < rival.aggression) {
                        fighter.setAnimation(0);
                    }
                    // Characters thrown by a hero (owner) never hit that hero; those of subType 0
                    // or 1 are spent on first contact with the other hero.
                    if (fighter.overlaps(characters[ch]) && (characters[ch].owner == null || characters[ch].owner != fighter)
                            && (characters[ch].subType == 1 || characters[ch].subType == 0)) {
                        characters[ch].active = false;
                        spawnTrail(characters[ch].x, characters[ch].y, 4, null);
                        if (!fighter.dazed) {
                            fighter.setState(21);
                        } else {
                            spawnTrail(fighter.x, fighter.y, 4, null);
                        }
                    }
                }
            }
            // A fleeing hero knocks the other into state 21 on contact, unless the other is
            // fleeing or dazed; then, on some frames, a type 4 trail appears near the other hero
            // instead.
            if (fighter.fleeing) {
                Hero other = getOpponent(fighter);
                if (fighter.overlaps(other)) {
                    if (!other.fleeing && !other.dazed) {
                        other.setState(21);
                    } else if (Device.range(0, 3) == 0) {
                        spawnTrail(other.x + Device.range(-other.halfHeight, other.halfHeight), other.y + Device.range(-fighter.hitDepth, 0), 4, null);
                    }
                }
            }
            if (fighter.x >= goalX) {
                Hero other = getOpponent(fighter);
                int reachGoal = 2 * Constants.blockWidth;
                // The finish is decided on fixed-point posX, so the hero ahead on that value wins,
                // and a tie goes to the hero being tested. childState 2 means the player won and 3
                // means the rival won.
                if (fighter.posX >= other.posX) {
                    goalReached = true;
                    if (fighter == player) {
                        SceneryObject.childState = 2;
                    } else {
                        SceneryObject.childState = 3;
                    }
                    // A grounded winner that is not already at rest, running, or in state 38 or 39
                    // is put into its rest state.
                    if (fighter.wasOnGround && fighter.state != fighter.restState && fighter.state != fighter.runState && fighter.state != 38 && fighter.state != 39) {
                        fighter.setState(fighter.restState);
                    }
                    if (other.x >= goalX) {
                        // A loser already past goalX is set 2 pixels left of goalX (131072 is 2 <<
                        // 16), 5 pixels up, airborne, in state 27.
                        other.posX = (goalX << 16) - 131072;
                        other.posY -= 327680;
                        other.wasOnGround = false;
                        other.setState(27);
                    } else if (goalX - other.x < reachGoal && other.wasOnGround && !other.isHurt()) {
                        other.setState(18);
                    }
                    // Same test as above, but it runs after setState, so it fires only when the
                    // rest state is itself outside those four states; it then locks robo and sets
                    // childState again.
                    if (fighter.wasOnGround && fighter.state != fighter.restState && fighter.state != fighter.runState && fighter.state != 38 && fighter.state != 39) {
                        robo.locked = true;
                        fighter.setState(fighter.restState);
                        if (fighter == player) {
                            SceneryObject.childState = 2;
                        } else {
                            SceneryObject.childState = 3;
                        }
                    }
                    if (fighter.state == fighter.runState || other.state == fighter.runState) {
                        robo.locked = true;
                    }
                }
            }
            // The chaser catches a hero whose x, less its viewRange, is behind robo.x, but only
            // before the finish and once per catch because state 22 is excluded.
            if (fighter.x - fighter.viewRange < robo.x && fighter.x < goalX && fighter.state != 22) {
                fighter.setState(22);
                if (fighter == player) {
                    robo.state = 2;
                } else {
                    // When the rival is caught, robo.state goes to 2 only if the player is already
                    // at rest or running, and triggerDistance is halved on every rival catch.
                    if (player.state == player.restState || player.state == player.runState) {
                        robo.state = 2;
                    }
                    robo.triggerDistance /= 2;
                }
            }
        }
    }

    /**
     * For each hero, reads the map tile under it to start floor effects and rival reactions, and
     * ages the shared effect slots. Slots age only on the player's pass, so each slot ages once
     * per frame.
     */
    private void updateTriggers() throws Exception {
        for (int s = 0; s <= 1; s++) {
            Hero subject;
            if (s == 0) {
                subject = this.player;
            } else {
                subject = rival;
            }
            // tileAt is given fixed-point posX and posY, not the pixel x and y.
            int tile = Constants.tileAt(subject.posX, subject.posY);
            boolean spawned = false;
            for (int e = 0; e < effectX.length; e++) {
                if (effectTimer[e] > -1) {
                    // With effectLifetime 4 a slot set to 0 fires on the frame its age reaches 5:
                    // the map tile at its point is set to 0, a type 22 sprite is spawned there,
                    // and the slot is marked -2.
                    if (s == 0 && ++effectTimer[e] > effectLifetime) {
                        Constants.spawnEffect(effectX[e] << 16, effectY[e] << 16, 0);
                        spawnEffect(effectX[e], effectY[e], 22);
                        effectTimer[e] = -2;
                    }
                } else if (effectTimer[e] == -2 && effectX[e] < trailVehicle.x && effectX[e] < cameraX) {
                    Constants.spawnEffect(effectX[e] << 16, effectY[e] << 16, 53);
                    effectTimer[e] = -1;
                    effectX[e] = -1;
                    effectY[e] = -1;
                }
                // The tile test sits inside the slot loop, so it repeats for each slot until a
                // free one (effectX -1) takes the effect; spawned then stops a second effect in
                // the same frame.
                if ((tile == 53 || tile == 54) && subject.wasOnGround) {
                    subject.inTrigger = true;
                    if (!spawned) {
                        int col = subject.x / Constants.blockWidth;
                        lastColumn[s] = col;
                        // An effect starts only when the column differs from the one of the last
                        // effect this hero started, so standing on one trigger tile starts one
                        // effect.
                        if (lastColumn[s] != lastColumnSeen[s] && effectX[e] == -1) {
                            effectTimer[e] = 0;
                            // The effect's x is snapped through Constants.columnOf, while its y is
                            // the hero's pixel y.
                            effectX[e] = Constants.columnOf(subject.x);
                            effectY[e] = subject.y;
                            spawned = true;
                            lastColumnSeen[s] = col;
                        }
                    }
                }
                // Rival only: a grounded rival on tile 12 in variant 0 or tile 18 in variant 1
                // gets animation 0. Because this sits inside the slot loop it runs once per slot
                // each frame.
                if (s == 1 && subject.wasOnGround && (tile == 12 && Constants.variant == 0 || tile == 18 && Constants.variant == 1)) {
                    subject.setAnimation(0);
                }
            }
        }
    }

    /**
     * Turns pending level entries (state 2) in the chunks near the view and near the rival into
     * live sprites and blocks. Entries already live (state 3) are skipped, so nothing spawns
     * twice.
     */
    private void spawnTiles() throws Exception {
        int firstCol = cameraX / columnSpan;
        int lastCol = (cameraX + GameCanvas.viewWidth) / columnSpan + 1;
        int rivalCol;
        int rivalLastCol = (rivalCol = rival.x / columnSpan) + 1;
        for (int pass = 0; pass <= 1; pass++) {
            int from;
            int to;
            if (pass == 0) {
                from = firstCol;
                to = lastCol;
            } else {
                from = rivalCol;
                to = rivalLastCol;
            }
            // The chunk range may run one past the last chunk; the bound on tileIndex.length stops
            // it there.
            for (int col = from; col <= to && col <= tileIndex.length - 1; col++) {
                // The rival's pass skips chunks already covered by the view pass, so no chunk is
                // scanned twice in a frame.
                if (pass == 0 || pass == 1 && (col < firstCol || col > lastCol)) {
                    for (int i = 0; i < tileIndex[col].length; i++) {
                        short t = tileIndex[col][i];
                        // Sprites are placed at the tile's horizontal centre and the bottom of its
                        // row: column 4 and row 2 with 16-pixel tiles give (72, 48).
                        int px = tileCols[t] * tileSize + halfTile;
                        int py = tileRows[t] * tileHeight + tileHeight;
                        if (tileState[t] == 2) {
                            spawnSprite(px, py, tileTypes[t], t);
                        }
                    }
                    for (int i = 0; i < blockIndex[col].length; i++) {
                        short t = blockIndex[col][i];
                        // Blocks use originX instead of halfTile for their x offset.
                        int px = blockCols[t] * tileSize + Constants.originX;
                        int py = blockRows[t] * tileHeight + tileHeight;
                        if (blockState[t] == 2) {
                            spawnBlock(px, py, blockTypes[t], t);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the first inactive sprite slot; if none is free the pool grows by one, up to
     * maxSprites. When the pool is full and at its cap the entry stays at state 2, and spawnTiles
     * retries it on a later frame.
     */
    private void spawnSprite(int x, int y, int type, int idx) throws Exception {
        boolean found = false;
        for (int i = 0; i < sprites.length; i++) {
            if (!sprites[i].active) {
                found = true;
                sprites[i].configure(x, y, 1, type);
                tileState[idx] = 3;
                break;
            }
        }
        if (!found && sprites.length < maxSprites) {
            SceneryObject[] grown = new SceneryObject[sprites.length + 1];
            for (int i = 0; i < sprites.length; i++) {
                grown[i] = sprites[i];
            }
            sprites = grown;
            sprites[sprites.length - 1] = new SceneryObject(this);
            sprites[sprites.length - 1].configure(x, y, 1, type);
            tileState[idx] = 3;
        }
    }

    /**
     * Same slot search as spawnSprite on the same pool, but tied to no level entry, so nothing
     * marks it spawned; when the pool is full at maxSprites the effect is dropped.
     */
    public final void spawnEffect(int x, int y, int type) throws Exception {
        boolean found = false;
        for (int i = 0; i < sprites.length; i++) {
            if (!sprites[i].active) {
                found = true;
                sprites[i].configure(x, y, 1, type);
                break;
            }
        }
        if (!found && sprites.length < maxSprites) {
            SceneryObject[] grown = new SceneryObject[sprites.length + 1];
            for (int i = 0; i < sprites.length; i++) {
                grown[i] = sprites[i];
            }
            sprites = grown;
            sprites[sprites.length - 1] = new SceneryObject(this);
            sprites[sprites.length - 1].configure(x, y, 1, type);
        }
    }

    /**
     * Blocks are capped by maxBlocks, which is 10.
     */
    private void spawnBlock(int x, int y, int type, int idx) throws Exception {
        boolean found = false;
        for (int i = 0; i < blocks.length; i++) {
            if (!blocks[i].active) {
                found = true;
                blocks[i].configure(x, y, 2, type);
                blockState[idx] = 3;
                break;
            }
        }
        if (!found && blocks.length < maxBlocks) {
            SceneryObject[] grown = new SceneryObject[blocks.length + 1];
            for (int i = 0; i < blocks.length; i++) {
                grown[i] = blocks[i];
            }
            blocks = grown;
            blocks[blocks.length - 1] = new SceneryObject(this);
            blocks[blocks.length - 1].configure(x, y, 2, type);
            blockState[idx] = 3;
        }
    }

    /**
     * One random roll per frame against rival.aggression decides whether the rival reacts to
     * triggers this frame. On success, the rival's chunk and the next are scanned, and each
     * trigger it overlaps fires once and is marked 3.
     */
    private void updateRivalTriggers() throws Exception {
        int rivalCol;
        int rivalLastCol = (rivalCol = rival.x / columnSpan) + 1;
        if (Device.range(0, 100) < rival.aggression) {
            for (int c = rivalCol; c <= rivalLastCol; c++) {
                // Stops at the last chunk; tileIndex and triggerIndex are built with the same
                // chunk count.
                if (c > tileIndex.length - 1) {
                    return;
                }
                for (int i = 0; i < triggerIndex[c].length; i++) {
                    short t = triggerIndex[c][i];
                    int px = triggerCols[t] * tileSize + halfTile;
                    int py = triggerRows[t] * tileHeight + tileHeight;
                    if (triggerState[t] == 2 && rival.overlaps(px, py, Constants.blockWidth, Constants.blockHeight)) {
                        // Kind 0 starts animation 0, kind 1 sets pose 2 and kind 2 sets pose 0; a
                        // trigger of another kind is still marked used.
                        if (triggerKind[t] == 0) {
                            rival.setAnimation(0);
                        } else if (triggerKind[t] == 1) {
                            rival.setPose(2);
                        } else if (triggerKind[t] == 2) {
                            rival.setPose(0);
                        }
                        triggerState[t] = 3;
                    }
                }
            }
        }
    }

    /**
     * Pool for thrown characters, placed with kind 3 and an owner that updateCollisions exempts
     * from hitting them. Unlike sprites, this pool has no cap and grows by one whenever all slots
     * are busy.
     */
    public final void spawnCharacter(int x, int y, int speedX, int speedY, int type, Sprite owner) throws Exception {
        boolean found = false;
        for (int i = 0; i < characters.length; i++) {
            if (!characters[i].active) {
                found = true;
                characters[i].place(x, y, speedX, speedY, 3, type, owner);
                break;
            }
        }
        if (!found) {
            SceneryObject[] grown = new SceneryObject[characters.length + 1];
            for (int i = 0; i < characters.length; i++) {
                grown[i] = characters[i];
            }
            characters = grown;
            characters[characters.length - 1] = new SceneryObject(this);
            characters[characters.length - 1].place(x, y, speedX, speedY, 3, type, owner);
        }
    }

    /**
     * Routes the effect to one of three pools by type: 1, 3, 5 and 6 to bursts, 2 to slashes, all
     * others to trails. A full pool grows by one without a cap.
     */
    public final void spawnTrail(int x, int y, int type, Hero owner) throws Exception {
        boolean found = false;
        EffectScene[] list = this.trails;
        switch (type) {
            case 1:
            case 3:
            case 5:
            case 6:
                list = bursts;
                break;
            case 2:
                list = slashes;
                break;
            default:
                break;
        }
        for (int i = 0; i < list.length; i++) {
            if (!list[i].active) {
                found = true;
                list[i].configure(x, y, type, owner);
                break;
            }
        }
        if (!found) {
            EffectScene[] grown = new EffectScene[list.length + 1];
            for (int i = 0; i < list.length; i++) {
                grown[i] = list[i];
            }
            grown[grown.length - 1] = new EffectScene();
            grown[grown.length - 1].configure(x, y, type, owner);
            // list is a local copy, so the grown array must be written back to the field it came
            // from, or the new effect would be lost after this call.
            if (list == bursts) {
                bursts = grown;
            } else if (list == slashes) {
                slashes = grown;
            } else {
                trails = grown;
            }
        }
    }

    /**
     * stageCount is the length of Constants.stageTable, or 1 in endless play. Outside mode 8 the
     * mode comes from stageTypes, so stageIndex must stay below its 16 entries.
     */
    private static void chooseStage() {
        if (!GameState.endless) {
            stageCount = Constants.stageTable.length;
        } else {
            stageCount = 1;
        }
        if (GameState.mode != 8) {
            stageMode = stageTypes[GameState.stageIndex];
            return;
        }
        // Mode 8 picks a random stage index and always uses stage mode 0.
        GameState.stageIndex = Device.range(0, stageCount - 1);
        stageMode = 0;
    }

    /**
     * Ignored while a stage change is already pending (gameState 5). Past the last stage it sets
     * 6, which leaves the scene; otherwise it sets 5, whose countdown (runTimeout) ends the round
     * so the next level loads.
     */
    public final void advanceStage() throws Exception {
        GameState.dirty = true;
        if (gameState != 5) {
            if (++GameState.stageIndex >= stageCount) {
                gameState = 6;
            } else {
                gameState = 5;
                chooseStage();
            }
            showStageHint = true;
        }
    }

    /**
     * Anything other than the player, robo included, gets the player as its opponent.
     */
    public final Hero getOpponent(Sprite target) {
        if (target == player) {
            return rival;
        }
        return player;
    }

    private static boolean isAhead(Vehicle a, Vehicle b) {
        // A tie on posX counts as ahead, so updateLeader keeps the player in front when both are
        // level.
        if (a.posX >= b.posX) {
            return true;
        }
        return false;
    }

    private void updateLeader() {
        if (isAhead(player, rival)) {
            leadVehicle = player;
            trailVehicle = rival;
        } else {
            leadVehicle = rival;
            trailVehicle = player;
        }
        // With the rival out, both lead and trail point at the player, so trail-based clears in
        // updateTriggers follow the player.
        if (!rival.active) {
            leadVehicle = trailVehicle = player;
        }
    }

    /**
     * One step per frame while gameState is 2. With countdownTotal 10, the first call marks the
     * screen dirty so render draws the overlay, and the tenth call shows prompt 21.
     */
    private void runCountdown() throws Exception {
        if (countdown == countdownTotal) {
            GameState.dirty = true;
        }
        if (--countdown == 0) {
            GameState.dirty = true;
            active = false;
            // Answer 16 leaves the scene; any other answer only ends the round, so the same stage
            // is rebuilt without the stage hint.
            if (GameState.hud.prompt(21) == 16) {
                exitRequested = true;
            }
            showStageHint = false;
            roundOver = true;
            GameState.dirty = true;
        }
    }

    private void runTimeout() throws Exception {
        // Counts timeoutTicks down only in gameState 5; after 40 frames the round ends. Outside
        // mode 8 the reached stage index is saved to record 0 as decimal text, so index 3 is
        // stored as the single character "3".
        if (gameState == 5 && --timeoutTicks == 0) {
            active = false;
            if (GameState.mode != 8) {
                RecordStorage.writeRecord(0, Integer.toString(GameState.stageIndex).getBytes());
            } else {
                exitRequested = true;
            }
            roundOver = true;
            active = true;
        }
    }

    /**
     * States 1 and 4 run the full simulation, and its order matters. Each hero moves, then
     * triggers are read, heroes steer and resolve their own collisions, and then updateCollisions
     * settles contacts between objects. Key handling and scoring run only in state 1. The other
     * states run their own countdown or prompt.
     */
    private void updateState() throws Exception {
        if (gameState != 1 && gameState != 4) {
            if (gameState == 2) {
                runCountdown();
            } else if (gameState == 6) {
                exitRequested = true;
                roundOver = true;
            } else if (gameState == 3) {
                active = false;
                if (GameState.hud.prompt(5) == 15) {
                    gameState = 1;
                } else {
                    exitRequested = true;
                    roundOver = true;
                }
                GameState.dirty = true;
                active = true;
            } else if (gameState == 5) {
                runTimeout();
            }
        } else {
            updateCamera(camTarget);
            level.tick();
            if (gameState == 1) {
                // Play begins after startDelay (15) frames; after that, scoreTicks counts frames
                // in which the player is in state 0.
                if (!introDone) {
                    if (--startDelay < 0) {
                        introDone = true;
                    }
                } else if (player.state == 0) {
                    scoreTicks++;
                }
            }
            if (player.active) {
                player.beforeMove();
            }
            if (rival.active) {
                rival.beforeMove();
            }
            updateTriggers();
            if (player.active) {
                player.afterSteer();
            }
            if (rival.active) {
                rival.afterSteer();
            }
            if (player.active) {
                player.collide();
            }
            if (rival.active) {
                rival.collide();
            }
            // Must follow each hero's own collide() and precede afterCollide(), because the states
            // it sets are finished there.
            updateCollisions();
            if (gameState == 1) {
                handleTriggers();
                GameState.tick();
            }
            if (player.active) {
                player.afterCollide();
            }
            if (rival.active) {
                rival.afterCollide();
            }
            if (robo.active && gameState == 1) {
                robo.update();
            }
            // spriteSlots is set to 10 in initLevel, so level entries are spawned every frame.
            if (spriteSlots > 0) {
                spawnTiles();
            }
            updateRivalTriggers();
            Constants.updateTiles();
            updateLeader();
            for (int i = 0; i < blocks.length; i++) {
                if (blocks[i].active) {
                    blocks[i].update();
                }
            }
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].active) {
                    sprites[i].update();
                }
            }
            for (int i = 0; i < characters.length; i++) {
                if (characters[i].active) {
                    characters[i].update();
                }
            }
            for (int i = 0; i < trails.length; i++) {
                if (trails[i].active) {
                    trails[i].update();
                }
            }
            for (int i = 0; i < slashes.length; i++) {
                if (slashes[i].active) {
                    slashes[i].update();
                }
            }
            for (int i = 0; i < bursts.length; i++) {
                if (bursts[i].active) {
                    bursts[i].update();
                }
            }
            if (goalFx.active) {
                goalFx.update();
            }
            if (dustFx.active) {
                dustFx.update();
            } else if (frameCount % 350 == 0 && Device.range(0, 1) == 0) {
                dustFx.initSingle();
            }
        }
        // Also runs in state 4 after its simulation, so a released key there starts play; in state
        // 1 key handling was done by handleTriggers above.
        if (gameState != 1) {
            checkTriggers();
            GameState.tick();
        }
    }

    /**
     * Draws a progress line across the top with icons for robo, the rival and the player, each
     * placed by world x scaled to the line. Example: viewWidth 176 gives barW 168, so x 800 in a
     * 1600-wide world draws at 84.
     */
    private void drawHud(Graphics graphics) {
        int playerX = player.x;
        int markerY = player.y - 2 * player.atlas.frameHeight(1);
        int barW = GameCanvas.viewWidth - 8;
        int playerBar = player.x * barW / Constants.worldWidth;
        int rivalBar = rival.x * barW / Constants.worldWidth;
        int roboBar = robo.x * barW / Constants.worldWidth;
        graphics.setColor(255, 0, 255);
        graphics.drawLine(4, 6, GameCanvas.viewWidth - 4, 6);
        interfaceData.drawIcon(graphics, 5, roboBar, 6, -16777213, 0);
        int icon = this.iconBase;
        // Icon 10 marks a hero at rest or running, 9 an inactive hero, and 6 flashes on even
        // frames while it is hurt; otherwise the rival shows iconBase and the player icon 0.
        if (rival.state != rival.restState && rival.state != rival.runState) {
            if (!rival.active) {
                icon = 9;
            } else if (rival.isHurt() && frameCount % 2 == 0) {
                icon = 6;
            }
        } else {
            icon = 10;
        }
        interfaceData.drawIcon(graphics, icon, rivalBar, 6, -16777213, 0);
        int playerIcon = 0;
        if (player.state != player.restState && player.state != player.runState) {
            if (!player.active) {
                playerIcon = 9;
            } else if (player.isHurt() && frameCount % 2 == 0) {
                playerIcon = 6;
            }
        } else {
            playerIcon = 10;
        }
        interfaceData.drawIcon(graphics, playerIcon, playerBar, 6, -16777213, 0);
        // While invincible, or in state 0 after the intro, the marker above the player alternates
        // icon 8 on odd frames and 7 on even ones. Otherwise icon 7 shows only while one of the
        // listed player flags is set.
        if (!player.invincible && (player.state != 0 || !introDone)) {
            if (!player.gotHit && !player.wantsJump && !player.gotKey && !player.gotPickup && !player.inTrigger) {
                return;
            }
        } else if (frameCount % 2 != 0) {
            interfaceData.drawIcon(graphics, 8, playerX - cameraX, markerY - cameraY, -16777183, 0);
            return;
        }
        interfaceData.drawIcon(graphics, 7, playerX - cameraX, markerY - cameraY, -16777183, 0);
    }

    /**
     * Draws by gameState. In play (1) it draws every frame; the intro overlay (4) and the
     * countdown overlays (2 and 5) draw only when the screen is marked dirty, and clear that mark
     * so later frames keep the drawn image. Any exception is logged, and that frame's drawing
     * stops.
     */
    public final void render(Graphics graphics, boolean refresh) {
        if (refresh) {
            GameState.dirty = true;
        }
        try {
            // && binds before ||, so state 1 draws every frame and state 4 only when dirty or when
            // a full redraw is asked.
            if (gameState == 1 || gameState == 4 && (GameState.redrawAll || GameState.dirty)) {
                if (!player.reachedGoal) {
                    level.paint(graphics);
                } else {
                    // Once the player has reached the goal, a gradient fill replaces the level
                    // background.
                    ColorUtil.fillGradient(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, GameCanvas.viewHeight / 10, 0, 0, 0, 200, 0, 255);
                }
                if (dustFx.active) {
                    dustFx.paint(graphics);
                }
                level.paintOverlay(graphics);
                if (goalFx.active) {
                    goalFx.paint(graphics);
                }
                // Paint order sets depth: blocks, then unflipped sprites, robo, completed bursts,
                // slashes, rival, player, unfinished bursts, flipped sprites, characters and
                // trails. Flipped sprites thus draw in front of both heroes.
                for (int i = 0; i < blocks.length; i++) {
                    if (blocks[i].active) {
                        blocks[i].paint(graphics);
                    }
                }
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i].active && !sprites[i].flipped) {
                        sprites[i].paint(graphics);
                    }
                }
                if (robo.active) {
                    robo.paint(graphics);
                }
                for (int i = 0; i < bursts.length; i++) {
                    if (bursts[i].active && bursts[i].completed) {
                        bursts[i].paint(graphics);
                    }
                }
                for (int i = 0; i < slashes.length; i++) {
                    if (slashes[i].active) {
                        slashes[i].paint(graphics);
                    }
                }
                if (rival.active) {
                    rival.paint(graphics);
                }
                if (player.active) {
                    player.paint(graphics);
                }
                for (int i = 0; i < bursts.length; i++) {
                    if (bursts[i].active && !bursts[i].completed) {
                        bursts[i].paint(graphics);
                    }
                }
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i].active && sprites[i].flipped) {
                        sprites[i].paint(graphics);
                    }
                }
                for (int i = 0; i < characters.length; i++) {
                    if (characters[i].active) {
                        characters[i].paint(graphics);
                    }
                }
                for (int i = 0; i < trails.length; i++) {
                    if (trails[i].active) {
                        trails[i].paint(graphics);
                    }
                }
                drawHud(graphics);
                if (gameState == 4) {
                    // Two fade passes darken the play view under message 11. The view is then left
                    // as drawn until the next dirty mark.
                    ColorUtil.fade(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 5, 2, 0, 0, 1, false);
                    ColorUtil.fade(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 2, 0, 0, 0, 1, false);
                    Fonts.drawMessage(graphics, GameCanvas.centerX, GameCanvas.centerY, -16777213, 0, 11);
                    GameState.dirty = false;
                    return;
                }
                GameState.hud.drawText(graphics, 0, 0 + LoadingScreen.topMargin, GameCanvas.viewHeight - LoadingScreen.bottomMargin, -16777180, 0);
                return;
            }
            if (gameState == 2) {
                if (GameState.redrawAll || GameState.dirty) {
                    ColorUtil.fade(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 5, 2, 0, 0, 1, false);
                    ColorUtil.fade(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 2, 0, 0, 0, 1, false);
                    // Countdown overlay: text 9 wrapped to 10 pixels less than the view width,
                    // drawn 10 pixels above centre over the dimmed last frame.
                    Fonts.drawLines(graphics, GameCanvas.centerX, GameCanvas.centerY - 10, -16777199, Fonts.wrap(Fonts.text(9), GameCanvas.viewWidth - 10));
                    GameState.dirty = false;
                    return;
                }
            } else if (gameState == 5) {
                if (GameState.redrawAll || GameState.dirty) {
                    ColorUtil.fade(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 5, 2, 0, 0, 1, false);
                    ColorUtil.fade(graphics, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 2, 0, 0, 0, 1, false);
                    Fonts.drawLines(graphics, GameCanvas.centerX, GameCanvas.centerY, -16777213, Fonts.wrap(Fonts.text(29), GameCanvas.viewWidth - 10));
                    GameState.dirty = false;
                    return;
                }
            } else if (gameState == 0) {
                // Loading screen driven by the counter that reportProgress advances.
                LoadingScreen.draw(graphics, GameState.progress, GameState.progressMax, true);
            }
        } catch (Exception e) {
            ColorUtil.logError(this, e);
        }
    }

    /**
     * Per-frame preparation after the repaint, in a fixed order: rival, sprites other than
     * subTypes 9 to 11, player, characters, trails, blocks and bursts. Slashes, goalFx, dustFx and
     * robo are not prepared here.
     */
    private void tickEntities() {
        if (rival.active) {
            rival.prepare();
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].active && sprites[i].subType != 9 && sprites[i].subType != 10 && sprites[i].subType != 11) {
                sprites[i].prepare();
            }
        }
        if (player.active) {
            player.prepare();
        }
        for (int i = 0; i < characters.length; i++) {
            if (characters[i].active) {
                characters[i].prepare();
            }
        }
        for (int i = 0; i < trails.length; i++) {
            if (trails[i].active) {
                trails[i].prepare();
            }
        }
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i].active) {
                blocks[i].prepare();
            }
        }
        for (int i = 0; i < bursts.length; i++) {
            if (bursts[i].active) {
                bursts[i].prepare();
            }
        }
    }

    // a released key ends the intro fade and starts the music
    private static void checkTriggers() throws Exception {
        // Acts only in state 4: a released key of kind 7, 5 or 53 starts play and loops a track
        // picked at random from musicIds. The entry itself is left as released.
        for (int i = 0; i < GameState.triggers.length; i++) {
            int kind = GameState.triggers[i][0];
            if (GameState.triggers[i][1] == -1003 && gameState == 4
                    && (kind == 7 || kind == 5 || kind == 53)) {
                gameState = 1;
                Device.play(GameState.musicIds[Device.range(1, 2)], true);
            }
        }
    }

    /**
     * Reads key entries each playing frame. A held entry (-1002) counts up its third field once
     * per frame; a released one (-1003) hands that count to the player's animation.
     */
    private void handleTriggers() throws Exception {
        for (int i = 0; i < GameState.triggers.length; i++) {
            int kind = GameState.triggers[i][0];
            if (GameState.triggers[i][1] == -1002) {
                // A held key of kind 6 switches to state 3 and clears all key entries at once, so
                // no other key acts this frame.
                if (kind == 6) {
                    gameState = 3;
                    GameState.reset();
                    GameState.tick();
                    return;
                }
                if (kind == 7 || kind == 5 || kind == 53 || kind == 49 || kind == 50 || kind == 51 || kind == 52 || kind == 54
                        || kind == 55 || kind == 56 || kind == 57 || kind == 48) {
                    // For the listed kinds, the pose follows the hold count: 0 on the first frame,
                    // 1 on the next, and so on.
                    player.setPose(GameState.triggers[i][2]);
                }
                GameState.triggers[i][2]++;
            } else if (GameState.triggers[i][1] == -1003 && (kind == 7 || kind == 5 || kind == 53 || kind == 49 || kind == 50 || kind == 51
                    || kind == 52 || kind == 54 || kind == 55 || kind == 56 || kind == 57 || kind == 48)) {
                player.setAnimation(GameState.triggers[i][2]);
            }
        }
    }

    /**
     * Fills the first free slot with a held key and a counter of 0. Slot 0 is overwritten as a
     * fallback, so the key is stored even when no slot is free.
     */
    public final void press(int id) {
        // Slots marked -1001 are free. A key pressed twice takes two slots, and release() marks
        // both.
        for (int i = 0; i < GameState.triggers.length; i++) {
            if (GameState.triggers[i][1] == -1001) {
                GameState.triggers[i][0] = id;
                GameState.triggers[i][1] = -1002;
                GameState.triggers[i][2] = 0;
                return;
            }
            // Reached only when the last slot was not free, because a free last slot returns
            // above.
            if (i == GameState.triggers.length - 1) {
                GameState.triggers[0][0] = id;
                GameState.triggers[0][1] = -1002;
                GameState.triggers[0][2] = 0;
            }
        }
    }

    /**
     * Marks every held entry for this key as released (-1003); handleTriggers and checkTriggers
     * then read it. Entries already released or free are left alone.
     */
    public final void release(int id) {
        for (int i = 0; i < GameState.triggers.length; i++) {
            if (GameState.triggers[i][0] == id && GameState.triggers[i][1] == -1002) {
                GameState.triggers[i][1] = -1003;
            }
        }
    }
}
