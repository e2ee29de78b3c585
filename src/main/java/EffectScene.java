import javax.microedition.lcdui.Graphics;

public final class EffectScene extends Sprite {

	/**
	 * The owning hero entity.
	 */
	private Hero hero;

	/**
	 * Number of line segments drawn by the streak effect.
	 */
	private int segmentCount;

	/**
	 * Array of line segment start X coordinates.
	 */
	private int[] startX;

	/**
	 * Array of line segment start Y coordinates.
	 */
	private int[] startY;

	/**
	 * Array of line segment end X coordinates.
	 */
	private int[] endX;

	/**
	 * Array of line segment end Y coordinates.
	 */
	private int[] endY;

	/**
	 * Array of drift speeds used by various effect modes.
	 */
	private int[] speeds;

	/**
	 * Array of per-segment vertical movement increments.
	 */
	private int[] yStep;

	/**
	 * Number of sprite instances used by multi-sprite effects.
	 */
	private int spriteCount;

	/**
	 * Pool of reusable sprite instances for active effects.
	 */
	private Sprite[] sprites;

	/**
	 * Set when the effect is started in effect mode 1.
	 */
	public boolean completed;

	/**
	 * Paths to the resource files loaded during initialization.
	 */
	private static String[] resourceNames =
	{
		"effects.is"
	};

	/**
	 * Frame sequence for effect mode 1.
	 */
	private static final byte[][] idleFrames =
	{
		{
			0, 1, 2, 3
		}
	};

	/**
	 * Frame sequences for effect mode 2.
	 */
	private static final byte[][] walkFrames =
	{
		{
			4, 5, 6, 7, 8, 9, 10
		},
		{
			5, 7, 9, 10
		},
		{
			6, 8, 10
		}
	};

	/**
	 * Frame sequence for effect mode 3.
	 */
	private static final byte[][] hitFrames =
	{
		{
			11, 12, 13
		}
	};

	/**
	 * Frame sequence for effect mode 4.
	 */
	private static final byte[][] deathFrames =
	{
		{
			14, 15, 16, 17, 18
		}
	};

	/**
	 * Frame sequence for effect mode 6.
	 */
	private static final byte[][] fallFrames =
	{
		{
			-23, -24, -25, -26, -27, -28, -28, -28, -28, -28,
			-28, -28, -28, -28, -28, -28, -28, -28, -28,
			-23, -25, -27, -28, -28, -28, -28, -28,
			-28, -28, -28, -28, -28, -28,
			-28, -28, -28, 23, 25, 27
		}
	};

	public EffectScene() throws Exception {
		loadResources();

	}

	/**
	 * Loads all effect art resources used by this scene.
	 *
	 * @throws Exception when a resource cannot be loaded.
	 */
	private void loadResources() throws Exception {
		for(int i = 0; i < resourceNames.length; i++) {
			atlas = loadAtlas(resourceNames[i], null);
			atlas.load();
		}
	}

	/**
	 * Applies a new effect mode and attaches the effect to a hero.
	 *
	 * @param x horizontal position.
	 * @param y vertical position.
	 * @param effectMode effect identifier.
	 * @param sourceHero hero attached to the effect.
	 * @throws Exception when effect resources or frame sequences are invalid.
	 */
	public final void configure(int x, int y, int effectMode, Hero sourceHero) throws Exception {
		this.x = x;
		this.y = y;

		mode = effectMode;
		hero = sourceHero;

		active = true;
		applyMode();

	}

	/**
	 * Initializes state and sprite pools for the current effect mode.
	 *
	 * @throws Exception when a sequence cannot be set.
	 */
	private void applyMode() throws Exception {
		drawMode = -16777213;
		state = 0;
		frameIndex = 0;
		finished = false;
		completed = false;

		switch (mode) {
		case 1:
			frameData = idleFrames;

			setFrame(0);

			// The frame base is taken from the loaded atlas's frame count, so it must be read
			// after loadResources() has assigned the atlas.
			baseFrame = (byte)atlas.frameCount;
			drawMode = -16777213;
			completed = true;

			break;
		case 2:
			frameData = walkFrames;

			spriteCount = 6;
			sprites = new Sprite[spriteCount];

			for(int i = 0; i < sprites.length; i++) {
				sprites[i] = new Sprite();
				sprites[i].frameData = frameData;

				sprites[i].setFrame(Device.range(0, (frameData.length - 1)));

				sprites[i].atlas = atlas;
				sprites[i].baseFrame = (byte)atlas.frameCount;
				sprites[i].active = false;
				sprites[i].drawMode = -16777183;

			}

			// Each pooled sprite starts inactive and is switched on only by update(), so a fresh
			// walk effect paints nothing until the hero moves on the ground.
			break;
		case 3:
			frameData = hitFrames;
			setFrame(0);

			break;
		case 4:
			frameData = deathFrames;

			setFrame(0);

			break;
		case 5:
			// The last three entries of the sequence add the atlas frame count to frames 22, 21
			// and 20. For example, with a count of 40 they become 62, 61 and 60.
			baseFrame = (byte)atlas.frameCount;
			frameData =  new byte[][]
			{
				{
					19, 20, 21, 22, (byte)(22 + baseFrame), (byte)(21 + baseFrame), (byte)(20 + baseFrame)
				}
			};

			setFrame(0);

			break;
		case 6:
			baseFrame = (byte)atlas.frameCount;
			frameData = fallFrames;

			setFrame(0);

			break;
		case 7:
			active = false;

			frameData =  new byte[][]
			{
				{
					30, 31, 32, 29, 29, 29
				},
				{
					14, 15, 16, 17, 18
				}
			};

			// The pool size scales with view width. A 240-pixel view gives 12 sprites and 24 line
			// segments, and a view narrower than 20 pixels gives an empty pool.
			spriteCount = (GameCanvas.viewWidth / 20);
			sprites = new Sprite[spriteCount];

			for(int i = 0; i < sprites.length; i++) {
				sprites[i] = new Sprite();
				sprites[i].frameData = frameData;
				sprites[i].setFrame(0);

				sprites[i].atlas = atlas;
				sprites[i].baseFrame = (byte)atlas.frameCount;
				sprites[i].offset = Device.range(GameCanvas.viewWidth / 10, GameCanvas.viewWidth / 20);
				// This uses the scene's own current sequence to bound the start timer, not the
				// sprite's, so each sprite begins at a random point of that sequence.
				sprites[i].frameIndex = Device.range(0, frameData[sequence].length - 0);
				sprites[i].drawMode = -16777213;

			}

			segmentCount = (GameCanvas.viewWidth / 10);

			startX = new int[segmentCount];
			startY = new int[segmentCount];
			endX = new int[segmentCount];
			speeds = new int[segmentCount];

			for(int i = 0; i < startX.length; i++) {
				respawnSegment(i);

			}

			break;
		case 8:
			// Mode 8 stays inactive with zeroed one-element arrays until initSingle() fills them
			// and turns it on.
			active = false;

			startX = new int[1];
			startY = new int[1];
			endY = new int[1];
			endX = new int[1];
			speeds = new int[1];
			yStep = new int[1];

			break;
		default:
			break;
		}

		// Mode 8 has no frames assigned, so selecting a sequence here would act on whatever frames
		// remain from the previous mode.
		if (mode != 8) {
			setFrame(0);
		}

		frameIndex = 0;

	}

	/**
	 * Places a line segment to the right of the view with a new speed.
	 */
	private void respawnSegment(int i) {
		// A segment respawns between one and two view widths right of the camera, so it enters
		// from the right edge after a delay.
		startX[i] = GameScene.cameraX + GameCanvas.viewWidth + Device.range(0, GameCanvas.viewWidth);
		startY[i] = Device.range(0, GameCanvas.viewHeight);
		endX[i] = startX[i] + Device.range(GameCanvas.centerX / 7, GameCanvas.centerX / 5);

		speeds[i] = Device.range(GameCanvas.viewWidth / 25, GameCanvas.viewWidth / 50);

	}

	/**
	 * Restarts the sprite pool of the effect for a new cycle.
	 */
	public final void restart() {
		active = true;
		state = 0;

		// This assumes a mode that built a sprite pool (2 or 7). After modes with no pool, sprites
		// may be null or stale.
		for(int i = 0; i < sprites.length; i++) {
			// The X position is advanced relative to the old position rather than reset, so
			// sprites keep their spread across restarts.
			sprites[i].x += GameCanvas.viewWidth + Device.range(0, GameCanvas.viewWidth);
			sprites[i].y = GameScene.cameraY + Device.range(0, GameCanvas.viewHeight);
			sprites[i].frameIndex = 0;

			sprites[i].setFrame(0);

		}

	}

	/**
	 * Initializes the single line used by effect mode 8.
	 */
	public final void initSingle() {
		active = true;

		speeds[0] = Device.range(10, 30);
		yStep[0] = Device.range(2, 5);
		// Mode 8 coordinates are kept in screen space on X but world space on Y, matching how
		// paint() subtracts only the camera Y.
		startX[0] = GameCanvas.viewWidth + Device.range(0, GameCanvas.viewWidth);
		startY[0] = Device.range(0, GameCanvas.centerY / 2) + GameScene.cameraY;
		endX[0] = startX[0] - speeds[0];
		endY[0] = startY[0] + yStep[0];

	}

	public final void onReset() {}

	/**
	 * Advances the active effect and deactivates it when it ends.
	 *
	 * @throws Exception when sprite updates or sequence changes fail.
	 */
	public final void update() throws Exception {
		switch (mode) {
		case 1:
			if (finished) {
				active = false;
			}
			break;

		case 2:
			// The effect ends when the hero is inactive or in state 22, but the already spawned
			// sprites are still processed this frame.
			if (!hero.active || hero.state == 22) {
				active = false;
			}

			int offset = 3;
			if (hero.velX < 0) {
				offset = -3;
			}

			for(int j = 0; j < sprites.length; j++) {
				if (sprites[j].active) {
					if (sprites[j].finished) {
						sprites[j].active = false;
					}

				}

			}

			// At most one idle sprite is launched per update, because of the break below, which
			// spaces out the dust trail.
			for(int j = 0; j < sprites.length; j++) {
				if (hero.wasOnGround && hero.velX != 0 && !sprites[j].active) {
					sprites[j].active = true;
					sprites[j].x = (hero.x - offset);
					sprites[j].y = hero.y;

					sprites[j].setFrame(Device.range(0, (frameData.length - 1)));

					sprites[j].frameIndex = 0;

					break;
				}

			}

			break;
		case 3:
			x = hero.x;
			y = hero.y - hero.halfHeight;

			if (!(hero.state == 21 && hero.active)) {
				active = false;
			}

			break;
		case 4:
			if (finished) {
				active = false;
			}

			break;
		case 5:
			x = hero.x;
			y = hero.y - hero.halfHeight;

			if (!(hero.fleeing && hero.active)) {
				active = false;
			}

			break;
		case 6:
			x = hero.x;
			y = hero.y - hero.halfHeight;

			if (!(hero.dazed && hero.active)) {
				active = false;
			}

			break;
		case 7:
			for(int i = 0; i < sprites.length; i++) {
				sprites[i].x -= sprites[i].offset;

				if (sprites[i].x - GameScene.cameraX < 0) {
					sprites[i].x += GameCanvas.viewWidth + sprites[i].offset;

					sprites[i].y = GameScene.cameraY + Device.range(0, GameCanvas.viewHeight);

				}

				sprites[i].prepare();

			}

			for(int i = 0; i < startX.length; i++) {
				startX[i] -= speeds[i];
				endX[i] -= speeds[i];

				if (endX[i] < GameScene.cameraX) {
					respawnSegment(i);
				}

			}

			// The first time the hero leaves the ground or becomes inactive, every sprite switches
			// to its end sequence, and state 1 keeps this from repeating.
			if ((!hero.grounded || !hero.active) && state == 0) {
				for(int i = 0; i < sprites.length; i++) {
					state = 1;
					sprites[i].setFrame(1);
					sprites[i].frameIndex = 0;

				}

			}

			// Only the first sprite is checked, since all sprites switched to the end sequence in
			// the same update.
			if (state == 1 && sprites[0].finished) {
				active = false;
			}

			break;
		case 8:
			startX[0] = endX[0];
			startY[0] = endY[0];
			endX[0] -= speeds[0];
			endY[0] += yStep[0];

			// The line ends once it leaves the left edge or passes the bottom of the view.
			if (startX[0] < 0 || startY[0] > GameScene.cameraY + GameCanvas.viewHeight) {
				active = false;
			}

			break;
		default:
			x = hero.x;
			y = hero.y - hero.halfHeight;

			if (hero.action != mode) {
				active = false;
			}

			break;
		}

	}

	/**
	 * Draws the active effect mode and its associated visual helpers.
	 *
	 * @param g graphics context used for sprite and line rendering.
	 * @throws Exception when a sprite cannot be painted.
	 */
	public final void paint(Graphics g) throws Exception {
		switch (mode) {
		case 2:
			// The sprites are drawn and stepped only while this velocity condition holds, so their
			// animation pauses at other times even though update() still spawns them.
			if (hero.velX > 327680) {
				for(int i = 0; i < sprites.length; i++) {
					if (sprites[i].active) {
						sprites[i].paint(g);

						sprites[i].prepare();

					}

				}

				break;
			}

			break;
		case 7:
			for(int i = 0; i < sprites.length; i++) {
				sprites[i].paint(g);

			}

			g.setColor(100, 255, 255);
			for(int i = 0; i < startX.length; i++) {
				g.drawLine(startX[i] - GameScene.cameraX, startY[i], endX[i] - GameScene.cameraX, startY[i]);

			}

			break;
		case 8:
			// The colour shifts in steps of a fifth of centerY as the line descends. The blue
			// channel uses the world Y without subtracting the camera, unlike red and green.
			g.setColor(ColorUtil.channel(20, -((startY[0] - GameScene.cameraY) / (GameCanvas.centerY / 5))), ColorUtil.channel(230, -((startY[0] - GameScene.cameraY) / (GameCanvas.centerY / 5))), ColorUtil.channel(230, -(startY[0] / (GameCanvas.centerY / 5))));
			g.drawLine(startX[0], startY[0] - GameScene.cameraY, endX[0], endY[0] - GameScene.cameraY);

			break;
		default:
			super.paint(g);
			break;
		}

	}

}
