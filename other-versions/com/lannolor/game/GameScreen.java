/*
 * Runs one match of a two-board shooting game against a computer player, including the
 * ship-placement, tutorial, result and store screens. startGame builds both GameBoard objects,
 * then loadScene loads the sprites for the current world and sets the first state. update() is
 * called once per tick and advances a state machine held in the static state field, while paint()
 * draws whatever that same state calls for. Keys go through queueKey and are handled at the start
 * of the next update(), but pointer methods act at once. The two boards keep a fixed gap between
 * them: whenever one board's offset moves, the other is scrolled by the same delta.
 */
package com.lannolor.game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.StoreItem;

public final class GameScreen {
	/**
	 * Counts unpaused update() calls; the bubble animation uses it to move on every third tick and
	 * change frame on every second tick.
	 */
	private int tickPart;
	private int level;
	private int mode;
	/**
	 * Static, so paintBackground and registerSprites can read it; startGame sets it before any
	 * sprites are loaded.
	 */
	public static int world;
	private boolean paused = false;
	/**
	 * Top-left origin of the bubble grid: one tenth of the screen width to the left of the screen
	 * and a full screen height above it.
	 */
	private static int originX;
	private static int originY;
	/**
	 * Holds x,y pairs. Each bubble grid cell gets one bubble at every pair, offset from the cell's
	 * corner.
	 */
	private static int[] offsets;
	private static int spriteCount;
	/**
	 * A 10 by 10 tally per grid cell. It is shared across games, saved in slot 7 as 100 values
	 * separated by semicolons, and created by loadSlot(7, ...).
	 */
	public static int[][] cellCounts;
	public boolean hintShown;
	public static int unlockedStage;
	public static String savedName;
	public int solvedCount;
	private GameBoard opponent;
	private GameBoard player;
	/**
	 * Milliseconds added up only while state 4 waits for the player's shot; it is the time shown
	 * in the status bar and used in the score.
	 */
	private long elapsedTime = 0L;
	private long nowTime = 0L;
	/**
	 * Zero means no interval is running, so the next state-4 tick starts timing again instead of
	 * adding the gap since the last counted tick.
	 */
	private long lastTickTime = 0L;
	/**
	 * Picks which board the pan in state 7 moves and which cursor the arrow keys move; it flips
	 * each time a pan ends.
	 */
	private boolean playerTurn;
	/**
	 * The player board's offset at game start. recenterPlayerBoard and states 8 and 9 reset to it
	 * before scrollToFit, so fitting always starts from the same base.
	 */
	private int startX;
	private int startY;
	/**
	 * The opponent board's start offset; the difference from startX/startY is the fixed gap
	 * between the boards that state 8 takes out of its target.
	 */
	private int opponentStartX;
	private int opponentStartY;
	private int moveCount;
	private int targetX;
	private int targetY;
	/**
	 * Static and public, so other code can read the screen's current mode through getState;
	 * update, paint, the input methods and updateStatusBar all branch on it.
	 */
	public static int state;
	private PathFinder pathFinder;
	private boolean computerShoots;
	/**
	 * Set while state 4 handles a finished shot, and cleared whenever state 4 hands off or goes
	 * back to waiting. While it is set, handleAction ignores state-4 keys.
	 */
	private boolean inputBusy;
	/**
	 * Result of the last shot: -1 when none is waiting to be handled, 3 counted as a miss, 4 or 5
	 * as a hit. State 4 reads it to pick the next animation.
	 */
	private short lastShotResult;
	private Sprite[] bubbleSprites;
	private Random random = null;
	private boolean playerCanShoot;
	/**
	 * Tells the next state-4 or state-5 pass to mark the cell under the cursor. The splash and
	 * sink states set it once their animation ends.
	 */
	private boolean markPending;
	/**
	 * Set when the player fires. While it is set, queueKey drops keys and the state-4 pointer
	 * calls do nothing; several later states clear it.
	 */
	private boolean locked;
	private boolean keyPending;
	private int pendingKey;
	/**
	 * Set by state 17 when the fire animation on the player board ends, so the next state-5 pass
	 * picks splash or launch from the computer's result.
	 */
	private boolean computerShotDone;
	private Sprite[] starSprites;
	private Sprite[] stairSprites;
	private Sprite[] topSprites;
	private Sprite[] sideSprites;
	private Sprite blockSprite;
	private Sprite edgeSprite;
	private Sprite decorSprite;
	private Sprite bgImage;
	private Sprite farSprite;
	private Sprite nearSprite;
	private Sprite frontSprite;
	private Sprite statusBar;
	private int statusBarHeight;
	private Sprite timeIcon;
	private Sprite hitsIcon;
	private Sprite opponentIcon;
	private Sprite playerIcon;
	private Sprite characterSprite;
	private Sprite buttonSprite;
	private int button1X;
	private int button1Y;
	private int button2X;
	private int button2Y;
	/**
	 * Set in state 5 when the computer's shot sinks the player's last ship; the next state-4 pass
	 * then goes to state 19.
	 */
	private boolean playerDefeated;
	private int resumeCounter;
	private int blinkCounter;
	private TextBox infoBox;
	private TextBox achievementBox;
	private TextBox tutorialBox;
	private Sprite arrowSprite;
	private String timeText;
	private long score;
	private long countdownTime;
	private int shotCount;
	private int hitCount;
	private int missCount;
	private int computerHitCount;
	private int computerMissCount;
	private int achievementCount;
	/**
	 * The result of the player's shot before the current one. A hit right after a result of 5
	 * earns achievement 2.
	 */
	private short previousResult;
	/**
	 * Counts ships the player has sunk since their last miss. A miss resets it, and streak values
	 * 1 to 10 map to achievements 3 to 6.
	 */
	private int sinkStreak;
	private short currentCell;
	/**
	 * Stays true once a computer shot lands on a sunk ship. The player's next sinking shot earns
	 * achievement 10 and clears it.
	 */
	private boolean computerSankShip;
	private short computerResult;
	private int achievementId;
	/**
	 * Tells the launch, splash, sink and pan states to go to state 24 and show queued achievements
	 * instead of going back to state 4.
	 */
	private boolean achievementPending;
	/**
	 * FIFO of achievement ids waiting to be shown. Each player shot replaces it, and states 24 and
	 * 25 remove ids from its head.
	 */
	private Vector achievementQueue;
	private boolean equalFleetAwarded;
	private boolean smallerFleetAwarded;
	private boolean perfectAwarded;
	private Sprite okSprite;
	private boolean showTime;
	private boolean showHits;
	private boolean showPlayerShots;
	private boolean showOpponentShots;
	/**
	 * Vertical bounds for the bouncing tutorial arrow, computed in startGame from the status bar
	 * and arrow heights; arrowMinY is the higher position.
	 */
	private int arrowMinY;
	private int arrowMaxY;
	private int arrowY;
	private boolean arrowMovingDown;
	private Sprite markerSprite;
	private Sprite markerTopSprite;
	private String resultTitle;
	/**
	 * Screen positions for the world-2 star layers. loadScene fills them from 10, 15 and 20 cells
	 * of a 30 by 30 grid.
	 */
	private int[][] starsSmall;
	private int[][] starsMedium;
	private int[][] starsLarge;
	/**
	 * Base positions of the world-2 parallax layers; paintScene adds a fraction of the player
	 * board offset to them.
	 */
	private int farX;
	private int farY;
	private int nearX;
	private int nearY;
	/**
	 * Counts placement ticks; every 10th tick flips player.blinkOn. A key press in state 2 resets
	 * it.
	 */
	private int blinkTicks = 0;
	/**
	 * Sprite ids that registerSprites flags for every world; the three world arrays below are
	 * added for world 0, 1 or 2.
	 */
	private short[] commonSprites = {26, 28, 45, 125, 126, 99, 105, 82, 70, 65, 36, 98, 42, 117, 31, 120, 142, 66, 110,
			109, 100};
	private short[] world0Sprites = {23, 60, 59, 58, 57, 87, 86, 94, 85, 77, 44, 123, 30, 35, 118, 119, 21, 130, 103,
			53, 39, 134, 113, 76, 48, 140, 108, 90, 73, 137, 116, 81, 69, 104, 83};
	private short[] world1Sprites = {22, 56, 55, 54, 64, 63, 62, 95, 61, 92, 91, 141, 40, 122, 30, 34, 145, 21, 129,
			102, 52, 38, 133, 112, 75, 47, 139, 107, 89, 72, 136, 115, 80, 68, 104, 83};
	private short[] world2Sprites = {24, 27, 50, 97, 146, 148, 147, 121, 93, 33, 144, 143, 20, 128, 101, 51, 37, 132,
			111, 74, 46, 138, 106, 88, 71, 135, 114, 79, 67, 104, 83};

	static {
		int[] frames = new int[]{0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1};
		originX = -GameCanvas.screenWidth / 10;
		originY = -GameCanvas.screenHeight;
		offsets = new int[]{24, 68, 122, 122};
		// With four offset values there are two pairs, so 4 / 2 * 3 = 6 and 6 << 2 = 24 bubbles.
		// loadScene lays them out as two per cell over 3 columns and 4 rows.
		spriteCount = offsets.length / 2 * 3 << 2;
		savedName = null;
	}

	/**
	 * Releases the character sprite for world 0, 1 or 2 and clears the field. Any other world
	 * changes nothing.
	 */
	public final void freeCharacter(int world) {
		switch(world) {
		case 0:
			GameCanvas.freeSprite(23);
			this.characterSprite = null;
			return;
		case 1:
			GameCanvas.freeSprite(22);
			this.characterSprite = null;
			return;
		case 2:
			GameCanvas.freeSprite(24);
			this.characterSprite = null;
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the world's character at the top right, one tenth of the width in from the edge, and
	 * builds infoBox below it. The height comes from the sprite table entry for id 28, so the
	 * status bar sprite does not need to be loaded. For a world outside 0 to 2, characterSprite
	 * keeps its old value and must not be null.
	 */
	public final void loadCharacter(int world) {
		switch(world) {
		case 0:
			this.characterSprite = GameCanvas.loadSprite(23);
			this.characterSprite.setPosition(GameCanvas.screenWidth - GameCanvas.screenWidth / 10
					- this.characterSprite.getWidth(), GameCanvas.screenHeight / 15);
			break;
		case 1:
			this.characterSprite = GameCanvas.loadSprite(22);
			this.characterSprite.setPosition(GameCanvas.screenWidth - GameCanvas.screenWidth / 10
					- this.characterSprite.getWidth(), GameCanvas.screenHeight / 15);
			break;
		case 2:
			this.characterSprite = GameCanvas.loadSprite(24);
			this.characterSprite.setPosition(GameCanvas.screenWidth - GameCanvas.screenWidth / 10
					- this.characterSprite.getWidth(), GameCanvas.screenHeight / 15);
			break;
		default:
			break;
		}

		this.statusBarHeight = GameCanvas.spriteTable[28][1];
		// infoBox is four fifths of the screen wide. Its height fills the space from the
		// character's bottom edge down to one and a half status bar heights above the screen
		// bottom, plus 4 pixels.
		this.infoBox = new TextBox((GameCanvas.screenWidth << 2) / 5,
				GameCanvas.screenHeight - this.characterSprite.getY() - this.characterSprite.getHeight()
						- this.statusBarHeight - this.statusBarHeight / 2 + 4);
		this.infoBox.setPosition(GameCanvas.screenWidth / 10,
				this.characterSprite.getY() + this.characterSprite.getHeight());
	}

	/**
	 * Fills infoBox with a purchase offer. var1 == 1 picks one pair of texts and any other value
	 * picks the other pair. The price comes from the store item whose numeric id equals var1.
	 */
	public final void showPurchaseInfo(int var1) {
		String var2 = var1 == 1 ? GameCanvas.texts[184] : GameCanvas.texts[185];
		String var3 = GameCanvas.texts[176] + " "
				+ (var1 == 1 ? GameCanvas.texts[173] : GameCanvas.texts[174]);
		StoreItem[] itemArray = GameCanvas.levelStore.getLevels();

		String s = "";
		for (int i = 0; i < itemArray.length; i++) {
			// Integer.parseInt throws NumberFormatException if a store item id is not a decimal
			// number.
			if (Integer.parseInt(itemArray[i].getId()) == var1) {
				s = GameCanvas.levelStore.getPrice(itemArray[i].getId()) + " "
						+ GameCanvas.levelStore.getCurrency();
				break;
			}
		}

		// fall back to the first item's price when no item matches
		if (s != null && s.length() == 0) {
			// This fallback reads itemArray[0], so it needs at least one store item.
			s = GameCanvas.levelStore.getPrice(itemArray[0].getId()) + " "
					+ GameCanvas.levelStore.getCurrency();
		}

		// The text's [Cost] tag is replaced with the price string, for example "1.99 USD" when
		// getPrice gives "1.99" and getCurrency gives "USD".
		this.infoBox.show(var2 + "\n" + GameCanvas.replaceTag(GameCanvas.texts[210], "[Cost]", s), var3, 1,
				GameCanvas.font, null, 1);
	}

	/**
	 * world must be the world loadScene ran for, so the released ids match the loaded ones.
	 */
	public final void freeResources(int world) {
		// Releases each board's world sprites first, then the sprites this class loaded in
		// loadScene, using the same id per field.
		this.player.releaseSprites(world);
		this.opponent.releaseSprites(world);
		GameCanvas.freeSprite(26);
		this.okSprite = null;
		GameCanvas.freeSprite(28);
		this.statusBar = null;
		switch(world) {
		case 0:
			GameCanvas.freeSprite(87);
			GameCanvas.freeSprite(86);
			this.stairSprites[0] = null;
			this.stairSprites[1] = null;
			this.stairSprites = null;
			GameCanvas.freeSprite(58);
			GameCanvas.freeSprite(57);
			this.topSprites[0] = null;
			this.topSprites[1] = null;
			this.topSprites = null;
			GameCanvas.freeSprite(60);
			GameCanvas.freeSprite(59);
			this.sideSprites[0] = null;
			this.sideSprites[1] = null;
			this.sideSprites = null;
			GameCanvas.freeSprite(94);
			GameCanvas.freeSprite(85);
			this.blockSprite = null;
			this.edgeSprite = null;
			GameCanvas.freeSprite(77);
			GameCanvas.freeSprite(44);
			this.decorSprite = null;
			this.bgImage = null;
			GameCanvas.freeSprite(23);
			this.characterSprite = null;
			break;
		case 1:
			this.stairSprites = null;
			GameCanvas.freeSprite(64);
			GameCanvas.freeSprite(63);
			GameCanvas.freeSprite(62);
			GameCanvas.freeSprite(95);
			GameCanvas.freeSprite(61);
			this.topSprites[0] = null;
			this.topSprites[1] = null;
			this.topSprites[2] = null;
			this.topSprites[3] = null;
			this.topSprites[4] = null;
			this.topSprites = null;
			GameCanvas.freeSprite(56);
			GameCanvas.freeSprite(55);
			GameCanvas.freeSprite(56);
			GameCanvas.freeSprite(54);
			this.sideSprites[0] = null;
			this.sideSprites[1] = null;
			this.sideSprites[2] = null;
			this.sideSprites[3] = null;
			this.sideSprites = null;
			GameCanvas.freeSprite(92);
			GameCanvas.freeSprite(91);
			this.blockSprite = null;
			this.edgeSprite = null;
			GameCanvas.freeSprite(141);
			GameCanvas.freeSprite(40);
			this.decorSprite = null;
			this.bgImage = null;
			GameCanvas.freeSprite(22);
			this.characterSprite = null;
			break;
		case 2:
			GameCanvas.freeSprite(27);
			GameCanvas.freeSprite(50);
			GameCanvas.freeSprite(97);
			this.farSprite = null;
			this.nearSprite = null;
			this.frontSprite = null;
			GameCanvas.freeSprite(146);
			GameCanvas.freeSprite(148);
			GameCanvas.freeSprite(147);
			this.starSprites[0] = null;
			this.starSprites[1] = null;
			this.starSprites[2] = null;
			this.starSprites = null;
			GameCanvas.freeSprite(24);
			this.characterSprite = null;
			break;
		default:
			break;
		}

		// The status-bar icons and markers come from the same ids in every world, so they are
		// released after the world switch.
		GameCanvas.freeSprite(125);
		this.timeIcon = null;
		GameCanvas.freeSprite(126);
		this.hitsIcon = null;
		GameCanvas.freeSprite(99);
		this.opponentIcon = null;
		GameCanvas.freeSprite(105);
		this.playerIcon = null;
		GameCanvas.freeSprite(82);
		this.markerSprite = null;
		GameCanvas.freeSprite(70);
		this.markerTopSprite = null;
	}

	/**
	 * Resets all counters and flags for a new match and loads its scene. registerSprites and
	 * loadScene need world and both boards set first, and the arrow bounds at the end need the
	 * arrowSprite that loadScene loads. loadScene also sets state to 6 or 26, so the match begins
	 * on the intro or the tutorial.
	 */
	public final void startGame(int mode, int world, int level) {
		this.mode = mode;
		this.level = level;
		GameScreen.world = world;
		this.paused = false;
		if (this.random == null) {
			this.random = new Random();
		}

		this.playerTurn = true;
		if (this.mode == 1) {
			Math.abs(this.random.nextInt());
		}

		GameCanvas.playCount++;
		// Saves the play counter right after the increment above.
		this.saveSlot(10, false);
		this.player = new GameBoard();
		GameCanvas.loadProgress += 3;
		this.opponent = new GameBoard();
		GameCanvas.loadProgress += 3;
		this.player.offsetX = 0;
		this.player.offsetY = 10;
		// Puts the opponent board two cell spans to the right of and above the player board;
		// startX and opponentStartX keep this gap.
		this.opponent.offsetX = this.player.offsetX + (this.opponent.cellSpanY << 1);
		this.opponent.offsetY = this.player.offsetY - (this.opponent.cellSpanX << 1);
		this.startX = this.player.offsetX;
		this.startY = this.player.offsetY;
		this.opponentStartX = this.opponent.offsetX;
		this.opponentStartY = this.opponent.offsetY;
		this.moveCount = 0;
		this.registerSprites();
		this.loadScene();
		// Player viewport is inset one eighth of the width and 20 pixels from the top, with 76
		// pixels left below it.
		this.player.setViewport(GameCanvas.screenWidth / 8, 20, GameCanvas.screenWidth * 3 / 4,
				GameCanvas.screenHeight - 36 - 40);
		GameCanvas.loadProgress++;
		// The opponent viewport is moved by the same two cell spans as its offset, so both
		// viewports line up with their boards.
		this.opponent.setViewport((this.opponent.cellSpanY << 1) + GameCanvas.screenWidth / 8,
				(-this.opponent.cellSpanX << 1) + GameCanvas.screenHeight / 8,
				GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight * 3 / 4);
		GameCanvas.loadProgress++;
		this.player.hideCursor(false);
		this.opponent.hideCursor(false);
		this.player.setShowShips(false);
		this.opponent.setShowShips(true);
		this.pathFinder = new PathFinder();
		GameCanvas.loadProgress += 2;
		// The computer's difficulty follows the level number.
		this.pathFinder.setDifficulty(this.level);
		this.lastShotResult = -1;
		this.playerCanShoot = true;
		this.locked = false;
		this.computerShotDone = false;
		this.resumeCounter = 0;
		this.playerDefeated = false;
		this.blinkCounter = 0;
		this.hintShown = false;
		this.timeText = "";
		this.score = 0L;
		this.shotCount = 0;
		this.elapsedTime = 0L;
		this.lastTickTime = 0L;
		this.nowTime = 0L;
		this.missCount = 0;
		this.hitCount = 0;
		this.achievementCount = 0;
		this.previousResult = 0;
		this.sinkStreak = 0;
		this.computerHitCount = 0;
		this.computerMissCount = 0;
		this.currentCell = 0;
		this.computerSankShip = false;
		this.achievementId = 0;
		this.achievementPending = false;
		this.equalFleetAwarded = false;
		this.smallerFleetAwarded = false;
		this.perfectAwarded = false;
		this.showTime = true;
		this.showHits = true;
		this.showPlayerShots = true;
		this.showOpponentShots = true;
		GameCanvas.loadProgress++;
		this.clearPendingKey();
		// The arrow bounces between one and a half and one and an eighth arrow heights above the
		// status bar. Example: screen 320, bar 30, arrow 16 gives 266 and 272.
		this.arrowMinY = GameCanvas.screenHeight - this.statusBarHeight - this.arrowSprite.getHeight()
				- this.arrowSprite.getHeight() / 2;
		this.arrowMaxY = GameCanvas.screenHeight - this.statusBarHeight - this.arrowSprite.getHeight()
				- this.arrowSprite.getHeight() / 8;
		this.arrowY = this.arrowMinY;
		this.arrowMovingDown = true;
	}

	/**
	 * Maps points on a 30 by 30 grid to screen pixels by scaling x by screenWidth / 30 and y by
	 * screenHeight / 30. For example, x 15 on a 240-pixel-wide screen becomes 120. Multiplying
	 * before dividing keeps integer rounding to a single step.
	 */
	private static int[][] scaleCoords(int[][] points, int designWidth, int designHeight) {
		int[][] result = new int[points.length][2];

		for (int i = 0; i < points.length; i++) {
			int x = points[i][0] * GameCanvas.screenWidth / 30;
			int y = points[i][1] * GameCanvas.screenHeight / 30;
			result[i] = new int[]{x, y};
		}

		return result;
	}

	/**
	 * Draws infoBox inside a framed panel that reaches 20 pixels above it and 2 pixels to each
	 * side. The character is drawn last so it sits over the panel.
	 */
	public final void paintPanel(Graphics paintTarget) {
		GameCanvas.drawPanel(paintTarget, this.infoBox.getX() - 2, this.infoBox.getY() - 20,
				this.infoBox.getWidth() + 4, this.infoBox.getHeight() + 20 + 2, 16508586, 16764006, 10, 10, true);
		paintTarget.setColor(14389033);
		paintTarget.drawRect(this.infoBox.getX() - 2, this.infoBox.getY() - 20, this.infoBox.getWidth() + 4,
				this.infoBox.getHeight() + 20 + 2);
		// Sets the box to its own position, which passes the current coordinates back through
		// setPosition before the box paints.
		this.infoBox.setPosition(this.infoBox.getX(), this.infoBox.getY());
		this.infoBox.paint(paintTarget);
		this.characterSprite.paint(paintTarget);
	}

	public final void handleKey(int keyCode) {
		this.infoBox.handleKey(keyCode);
	}

	/**
	 * Draws the frame for the current state. Most states draw the scene, both boards and the
	 * status bar, and add the overlay for that state's animation or dialog. Which board is drawn
	 * first varies: states 19 and 26 to 34 draw the opponent board first.
	 */
	public final void paint(Graphics g) {
		switch(state) {
		case 0:
		case 5:
		case 7:
		case 8:
		case 9:
			this.paintScene(g);
			this.player.paintBoard(g);
			this.opponent.paintBoard(g);
			this.paintStatusBar(g);
			return;
		// Ship placement has no status bar. It shows the player's placement highlights and two
		// buttons, frame 1 at button1 and frame 0 at button2, which match the button hit tests in
		// pointerPressed.
		case 2:
			this.paintScene(g);
			this.player.paintBoard(g);
			this.opponent.paintBoard(g);
			this.player.paintHighlights(g);
			this.buttonSprite.setFrame(1);
			this.buttonSprite.setPosition(this.button1X, this.button1Y);
			this.buttonSprite.paint(g);
			this.buttonSprite.setFrame(0);
			this.buttonSprite.setPosition(this.button2X, this.button2Y);
			this.buttonSprite.paint(g);
			return;
		case 3:
			this.paintScene(g);
			this.player.paintBoard(g);
			this.opponent.paintBoard(g);
			this.paintStatusBar(g);
			return;
		case 4:
			this.paintScene(g);
			this.player.paintBoard(g);
			this.opponent.paintBoard(g);
			this.buttonSprite.paint(g);
			this.paintStatusBar(g);
			return;
		case 6:
			this.paintScene(g);
			this.player.paintBoard(g);
			this.opponent.paintBoard(g);
			this.paintStatusBar(g);
			this.paintPanel(g);
			return;
		case 11:
			this.paintScene(g);
			// The launch overlay is drawn before its own board, so the board covers it.
			this.player.paintLaunch(g);
			this.player.paintBoard(g);
			this.opponent.paintBoard(g);
			this.paintStatusBar(g);
			return;
		case 12:
			this.paintScene(g);
			this.player.paintBoard(g);
			this.opponent.paintLaunch(g);
			this.opponent.paintBoard(g);
			this.paintStatusBar(g);
			return;
		case 13:
			this.paintScene(g);
			this.player.paintBoard(g);
			this.opponent.paintBoard(g);
			this.player.paintSplashes(g);
			this.paintStatusBar(g);
			return;
		case 14:
			this.paintScene(g);
			this.player.paintBoard(g);
			this.opponent.paintBoard(g);
			this.opponent.paintSplashes(g);
			this.paintStatusBar(g);
			return;
		case 15:
			this.paintScene(g);
			this.player.paintBoard(g);
			this.opponent.paintBoard(g);
			this.player.paintExplosion(g);
			this.paintStatusBar(g);
			return;
		case 16:
			this.paintScene(g);
			this.player.paintBoard(g);
			this.opponent.paintBoard(g);
			this.opponent.paintExplosion(g);
			this.paintStatusBar(g);
			break;
		case 17:
			this.paintScene(g);
			this.player.paintBoard(g);
			this.opponent.paintBoard(g);
			this.player.paintFire(g);
			this.paintStatusBar(g);
			return;
		case 18:
			this.paintScene(g);
			this.player.paintBoard(g);
			this.opponent.paintBoard(g);
			this.opponent.paintFire(g);
			this.paintStatusBar(g);
			return;
		case 19:
			this.paintScene(g);
			this.opponent.paintBoard(g);
			this.player.paintBoard(g);
			this.opponent.paintAfloatShips(g);
			this.paintStatusBar(g);
			return;
		case 20:
		case 35:
			this.paintScene(g);
			this.player.paintBoard(g);
			this.opponent.paintBoard(g);
			this.paintStatusBar(g);
			this.paintPanel(g);
			return;
		case 21:
		case 22:
		// Result screen: a title box and five rows (time, shots, a count from 20 minus the
		// player's hit cells, awards, score), each one font height apart with an extra blank line
		// before the score.
		case 23: {
			this.paintScene(g);
			int var9 = GameCanvas.font.getHeight();
			g.setColor(14389033);
			GameCanvas.drawPanel(g, 10, 10, GameCanvas.screenWidth - 20,
					GameCanvas.screenHeight - this.statusBarHeight - 20, 16508586, 16764006, 10, 10, true);
			g.setColor(14389033);
			g.drawRect(10, 10, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - this.statusBarHeight - 20);
			int titleWidth = GameCanvas.font.stringWidth(this.resultTitle);
			g.setColor(14521391);
			// The title box is centred by width and padded 5 pixels on each side and 10 pixels in
			// total height.
			g.fillRect((GameCanvas.screenWidth - titleWidth) / 2 - 5, 20, titleWidth + 10, var9 + 10);
			g.setColor(13789970);
			g.drawRect((GameCanvas.screenWidth - titleWidth) / 2 - 5, 20, titleWidth + 10, var9 + 10);
			g.setColor(-16777216);
			GameCanvas.drawText(g, this.resultTitle, GameCanvas.centerX, 25, 17, 1);
			// The stats panel starts one and a half font lines below the title's top and is 7
			// lines tall, enough for the five rows and the gap.
			int var5 = 25 + GameCanvas.font.getHeight() * 3 / 2;
			g.setColor(14921544);
			g.fillRect(20, var5, GameCanvas.screenWidth - 40, 7 * GameCanvas.font.getHeight() + 2);
			g.setColor(13144356);
			g.drawRect(20, var5, GameCanvas.screenWidth - 40, 7 * GameCanvas.font.getHeight() + 2);
			var5 += 5;
			g.setColor(-16777216);
			// layout mode 8 draws the rows mirrored (labels on the right)
			if (GameCanvas.layoutMode == 8) {
				GameCanvas.drawText(g, GameCanvas.texts[90], GameCanvas.screenWidth - 25, var5, 24, 1);
				GameCanvas.drawText(g, "" + formatTime(this.countdownTime), 25, var5, 20, 1);
			} else {
				GameCanvas.drawText(g, GameCanvas.texts[90], 25, var5, 20, 1);
				GameCanvas.drawText(g, "" + formatTime(this.countdownTime), GameCanvas.screenWidth - 25, var5, 24,
						1);
			}

			int var11 = var5 + GameCanvas.font.getHeight();
			if (GameCanvas.layoutMode == 8) {
				GameCanvas.drawText(g, GameCanvas.texts[111], GameCanvas.screenWidth - 25, var11, 24, 1);
				GameCanvas.drawText(g, "" + this.shotCount, 25, var11, 20, 1);
			} else {
				GameCanvas.drawText(g, GameCanvas.texts[111], 25, var11, 20, 1);
				GameCanvas.drawText(g, "" + this.shotCount, GameCanvas.screenWidth - 25, var11, 24, 1);
			}

			var11 += GameCanvas.font.getHeight();
			if (GameCanvas.layoutMode == 8) {
				GameCanvas.drawText(g, GameCanvas.texts[113], GameCanvas.screenWidth - 25, var11, 24, 1);
				// The value shown is 20 minus the player's hit cell count.
				GameCanvas.drawText(g, "" + (20 - this.player.getCellsHit()), 25, var11, 20, 1);
			} else {
				GameCanvas.drawText(g, GameCanvas.texts[113], 25, var11, 20, 1);
				GameCanvas.drawText(g, "" + (20 - this.player.getCellsHit()), GameCanvas.screenWidth - 25, var11,
						24, 1);
			}

			var11 += GameCanvas.font.getHeight();
			if (GameCanvas.layoutMode == 8) {
				GameCanvas.drawText(g, GameCanvas.texts[114], GameCanvas.screenWidth - 25, var11, 24, 1);
				GameCanvas.drawText(g, "" + this.achievementCount, 25, var11, 20, 1);
			} else {
				GameCanvas.drawText(g, GameCanvas.texts[114], 25, var11, 20, 1);
				GameCanvas.drawText(g, "" + this.achievementCount, GameCanvas.screenWidth - 25, var11, 24, 1);
			}

			// Skips two lines so the score sits apart from the counts above it.
			var11 += GameCanvas.font.getHeight() << 1;
			if (GameCanvas.layoutMode == 8) {
				GameCanvas.drawText(g, GameCanvas.texts[92], GameCanvas.screenWidth - 25, var11, 24, 1);
				GameCanvas.drawText(g, "" + this.score, 25, var11, 20, 1);
			} else {
				GameCanvas.drawText(g, GameCanvas.texts[92], 25, var11, 20, 1);
				GameCanvas.drawText(g, "" + this.score, GameCanvas.screenWidth - 25, var11, 24, 1);
			}

			this.paintStatusBar(g);
			return;
		}
		case 24:
		case 25:
			this.paintScene(g);
			this.player.paintBoard(g);
			this.opponent.paintBoard(g);
			this.paintStatusBar(g);
			// Re-centres the achievement box above the status bar every frame, since
			// showAchievement can change its height.
			this.achievementBox.setPosition((GameCanvas.screenWidth - this.achievementBox.getWidth()) / 2,
					(GameCanvas.screenHeight - this.achievementBox.getHeight() - this.statusBarHeight) / 2);
			GameCanvas.drawPanel(g, this.achievementBox.getX() - 2, this.achievementBox.getY() - 10,
					this.achievementBox.getWidth() + 4, this.achievementBox.getHeight() + 20, 16508586, 16764006,
					10, 10, true);
			g.setColor(14389033);
			g.drawRect(this.achievementBox.getX() - 2, this.achievementBox.getY() - 10,
					this.achievementBox.getWidth() + 4, this.achievementBox.getHeight() + 20);
			this.achievementBox.paint(g);
			// The OK sprite is centred 5 pixels below the box's content area.
			this.okSprite.setPosition(GameCanvas.centerX - this.okSprite.getWidth() / 2,
					this.achievementBox.getContentArea().getY()
							+ this.achievementBox.getContentArea().getHeight() + 5);
			this.okSprite.paint(g);
			return;
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
			this.paintScene(g);
			this.opponent.paintBoard(g);
			this.player.paintBoard(g);
			// Tutorial boxes are centred in the area above the status bar. The arrow that
			// updateArrow places points at the status icon being explained.
			this.tutorialBox.setPosition(GameCanvas.centerX - this.tutorialBox.getWidth() / 2,
					(GameCanvas.screenHeight - this.statusBarHeight - this.tutorialBox.getHeight()) / 2);
			GameCanvas.drawPanel(g, this.tutorialBox.getX() - 2, this.tutorialBox.getY() - 20,
					this.tutorialBox.getWidth() + 4, this.tutorialBox.getHeight() + 20 + 2, 16508586, 16764006, 10,
					10, true);
			g.setColor(14389033);
			g.drawRect(this.tutorialBox.getX() - 2, this.tutorialBox.getY() - 20, this.tutorialBox.getWidth() + 4,
					this.tutorialBox.getHeight() + 20 + 2);
			this.tutorialBox.paint(g);
			this.arrowSprite.paint(g);
			this.paintStatusBar(g);
			return;
		case 36:
			this.paintScene(g);
			this.tutorialBox.setPosition(GameCanvas.centerX - this.tutorialBox.getWidth() / 2,
					(GameCanvas.screenHeight - this.statusBarHeight - this.tutorialBox.getHeight()) / 2);
			GameCanvas.drawPanel(g, this.tutorialBox.getX() - 2, this.tutorialBox.getY() - 20,
					this.tutorialBox.getWidth() + 4, this.tutorialBox.getHeight() + 20 + 2, 16508586, 16764006, 10,
					10, true);
			g.setColor(14389033);
			g.drawRect(this.tutorialBox.getX() - 2, this.tutorialBox.getY() - 20, this.tutorialBox.getWidth() + 4,
					this.tutorialBox.getHeight() + 20 + 2);
			this.tutorialBox.paint(g);
			// The store offer (state 36) draws the back sprite with frame 1 in the bottom-right
			// corner in place of the status bar.
			GameCanvas.backSprite.setFrame(1);
			GameCanvas.backSprite.setPosition(GameCanvas.screenWidth - GameCanvas.backSprite.getWidth(),
					GameCanvas.screenHeight - GameCanvas.backSprite.getHeight());
			GameCanvas.backSprite.paint(g);
			return;
		default:
			break;
		}
	}

	// 998877 marks "no key pending"
	private void clearPendingKey() {
		this.keyPending = false;
		this.pendingKey = 998877;
	}

	/**
	 * Runs one tick. While paused, only the status bar slides. Otherwise it handles any queued
	 * key, animates the bubbles and runs the state machine. The queued key is handled before the
	 * state machine, so a state change it causes takes effect in this same tick.
	 */
	public final void update() {
		if (this.paused) {
			// The bar moves down one fifth of its height each paused tick. updateStatusBar leaves
			// its position alone while paused, so the icons follow it.
			int step = this.statusBarHeight / 5;
			this.statusBar.setPosition(this.statusBar.getX(), this.statusBar.getY() + step);
			this.updateStatusBar();
			return;
		}

		this.tickPart++;
		if (this.keyPending) {
			this.handleAction(this.pendingKey);
			this.clearPendingKey();
		}

		for (int var4 = 0; var4 < this.bubbleSprites.length; var4++) {
			if (this.tickPart % 3 == 0) {
				this.bubbleSprites[var4].move(0, -1);
			}

			if (this.bubbleSprites[var4].getY() + this.bubbleSprites[var4].getHeight() < this.opponent.offsetY - 70) {
				this.bubbleSprites[var4].setPosition(this.bubbleSprites[var4].getX(), this.opponent.offsetY - 70 + 640);
			}

			// A visible bubble advances a frame every second tick and hides on its last frame. A
			// hidden one has a 1 in 40 chance per tick to restart at frame 0.
			if (this.bubbleSprites[var4].isVisible()) {
				if (this.bubbleSprites[var4].getFrame() == this.bubbleSprites[var4].getFrameSequenceLength() - 1) {
					this.bubbleSprites[var4].setVisible(false);
				} else if (this.tickPart % 2 == 0) {
					this.bubbleSprites[var4].nextFrame();
				}
			} else if (Math.abs(this.random.nextInt()) % 40 == 8) {
				this.bubbleSprites[var4].setVisible(true);
				this.bubbleSprites[var4].setFrame(0);
			}
		}

		// Each pass runs the handler for the current state. A case that sets a new state and ends
		// in continue with keepRunning still true runs that state in the same tick. A case that reaches
		// break, or clears keepRunning, ends the tick. Turning a continue into a break therefore delays a
		// transition by one frame, and a chain of continues can walk several states in one tick,
		// such as 4 to 24 to 25.
		boolean keepRunning = true;
		while (keepRunning) {
			switch(state) {
			case 0:
			case 10:
				keepRunning = false;
				continue;
			case 1:
				keepRunning = false;
				continue;
			case 2:
				// The placement cursor blinks by flipping player.blinkOn every 10 ticks.
				this.blinkTicks++;
				if (this.blinkTicks == 10) {
					this.blinkTicks = 0;
					this.player.blinkOn = !this.player.blinkOn;
				}

				// When every ship is placed, tutorial mode (mode 2) shows one more tutorial box in
				// state 33, and other modes go to state 3. This case ends in break, so the new
				// state runs next tick.
				if (this.player.currentShipIndex == this.player.ships.length) {
					if (this.mode == 2) {
						this.tutorialBox.show(GameCanvas.texts[101], null, 1, GameCanvas.font, null, 1);
						state = 33;
					} else {
						state = 3;
					}
				}

				this.recenterPlayerBoard();
				this.player.tick();
				this.opponent.tick();
				this.updateStatusBar();
				break;
			case 3:
				this.player.tick();
				this.opponent.tick();
				// Hands both boards to the path finder and runs one step before the first pan;
				// button1 is placed one third of the way into the left half.
				this.pathFinder.setOpponent(this.opponent);
				this.pathFinder.setPlayer(this.player);
				this.pathFinder.step();
				this.lastShotResult = -1;
				this.button1X = (GameCanvas.centerX - this.buttonSprite.getWidth()) / 3;
				this.button1Y = GameCanvas.screenHeight - GameCanvas.backSprite.getHeight()
						- this.buttonSprite.getHeight() * 3 / 2;
				this.buttonSprite.setPosition(this.button1X, this.button1Y);
				state = 8;
				this.updateStatusBar();
				break;
			// The player's turn. In order, it checks for a defeat, marks the last target, checks
			// three once-per-game awards, checks whether the opponent's fleet is gone, and then
			// looks at the last shot's result to choose the launch animation, the splash animation
			// or keep waiting.
			case 4:
				this.buttonSprite.setPosition(this.button1X, this.button1Y);
				this.buttonSprite.setFrame(2);
				this.inputBusy = true;
				// A defeat found on the computer's turn is handled here, so the losing board is
				// shown in state 19 in the same tick.
				if (this.playerDefeated) {
					this.lastTickTime = 0L;
					this.inputBusy = false;
					state = 19;
					keepRunning = true;
					continue;
				}

				this.updateStatusBar();
				if (this.markPending) {
					this.opponent.markCell(this.opponent.cursorX, this.opponent.cursorY);
					this.currentCell = this.opponent.grid[this.opponent.cursorX][this.opponent.cursorY];
				}

				this.markPending = false;
				// Awards 11 and 12 apply only when each side has exactly one ship left: 11 when
				// the two lengths are equal, 12 when the player's ship is shorter. Each award's
				// flag stops it from being given twice.
				if (this.player.countAfloatShips() == this.opponent.countAfloatShips()
						&& this.player.countAfloatShips() == 1) {
					if (!this.equalFleetAwarded
							&& this.player.firstAfloatLength() == this.opponent.firstAfloatLength()) {
						this.equalFleetAwarded = true;
						this.achievementCount++;
						this.achievementQueue.addElement(new Integer(11));
						this.achievementId = (Integer) this.achievementQueue.elementAt(0);
						this.showAchievement();
						state = 24;
						this.inputBusy = false;
						continue;
					}

					if (!this.smallerFleetAwarded
							&& this.player.firstAfloatLength() < this.opponent.firstAfloatLength()) {
						this.smallerFleetAwarded = true;
						this.achievementCount++;
						this.achievementQueue.addElement(new Integer(12));
						this.achievementId = (Integer) this.achievementQueue.elementAt(0);
						this.showAchievement();
						state = 24;
						this.inputBusy = false;
						continue;
					}
				}

				// Award 9 needs exactly ten misses on each side and no hits by either side.
				if (this.missCount == 10 && this.computerMissCount == 10 && this.hitCount == 0
						&& this.computerHitCount == 0 && !this.perfectAwarded) {
					this.perfectAwarded = true;
					this.achievementCount++;
					this.achievementQueue.addElement(new Integer(9));
					this.achievementId = (Integer) this.achievementQueue.elementAt(0);
					this.showAchievement();
					state = 24;
					this.inputBusy = false;
					continue;
				}

				if (this.playerCanShoot) {
					// When the opponent's fleet is gone, award 7 or 8 depends on the player's
					// shots left (20 or 19). State 25 later sends ids 7 and 8 to the end message
					// instead of back to play.
					if (this.opponent.allSunk()) {
						this.locked = false;
						this.markPending = false;
						this.hintShown = false;
						this.achievementPending = false;
						if (this.player.getShotsLeft() == 20) {
							this.achievementCount++;
							this.achievementQueue.addElement(new Integer(7));
							this.achievementId = (Integer) this.achievementQueue.elementAt(0);
							this.showAchievement();
							keepRunning = true;
							state = 24;
							this.inputBusy = false;
							continue;
						}

						if (this.player.getShotsLeft() == 19) {
							this.achievementCount++;
							this.achievementQueue.addElement(new Integer(8));
							this.achievementId = (Integer) this.achievementQueue.elementAt(0);
							this.showAchievement();
							keepRunning = true;
							state = 24;
							this.inputBusy = false;
							continue;
						}

						this.lastTickTime = 0L;
						state = 20;
						this.showEndMessage();
						continue;
					}

					if (this.playerTurn) {
						this.recenterPlayerBoard();
					} else {
						// On the computer's turn the opponent board takes the player's viewport
						// and start offset while it is fitted. The player board then moves by the
						// same delta.
						this.opponent.setViewport(GameCanvas.screenWidth / 8, 20,
								GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight - 36 - 40);
						int oldX = this.opponent.offsetX;
						int oldY = this.opponent.offsetY;
						this.opponent.offsetX = this.startX;
						this.opponent.offsetY = this.startY;
						this.opponent.scrollToFit(false);
						this.player.offsetX = this.player.offsetX + (this.opponent.offsetX - oldX);
						this.player.offsetY = this.player.offsetY + (this.opponent.offsetY - oldY);
					}

					this.player.tick();
					this.opponent.tick();
					// A miss (3) plays the launch animation on the opponent board (state 12) and
					// gives the turn to the computer. State 12 comes back here, and with
					// playerCanShoot now false the code at the bottom sends play to state 9.
					if (this.lastShotResult == 3) {
						this.opponent.launchSprite.setFrame(0);
						this.lastTickTime = 0L;
						state = 12;
						this.computerShoots = true;
						this.playerCanShoot = false;
						continue;
					}

					// With no shot waiting (-1), this branch only times the wait. Each tick adds
					// the gap since the previous tick. For example, ticks at 1000 ms and 1040 ms
					// add 40 ms, and the first tick after lastTickTime is reset adds nothing.
					if (this.lastShotResult != 4 && this.lastShotResult != 5) {
						this.nowTime = System.currentTimeMillis();
						if (this.lastTickTime != 0L) {
							this.elapsedTime += this.nowTime - this.lastTickTime;
						}

						this.lastTickTime = this.nowTime;
						keepRunning = false;
						this.inputBusy = false;
						continue;
					}

					// A hit (4 or 5) starts the splash animation on the opponent board. This case
					// ends in break, so the splash begins next tick.
					this.opponent.splashSprite.setFrame(0);
					this.lastTickTime = 0L;
					state = 14;
					break;
				}

				// The computer's turn starts: the shot history is cleared and state 9 pans to the
				// computer's next target.
				this.opponent.markCell(this.opponent.cursorX, this.opponent.cursorY);
				this.currentCell = this.opponent.grid[this.opponent.cursorX][this.opponent.cursorY];
				this.player.clearShotHistory();
				this.lastTickTime = 0L;
				this.inputBusy = false;
				state = 9;
				break;
			// The computer's turn. Once state 17 has shown the fire animation, the result picks
			// the launch animation (miss) or the splash animation (hit). Otherwise it marks the
			// previous target, chooses the next cell and either fires or hands control back.
			case 5:
				this.player.tick();
				this.opponent.tick();
				this.updateStatusBar();
				if (this.computerShotDone) {
					this.computerShotDone = false;
					if (this.lastShotResult == 3) {
						this.player.launchSprite.setFrame(0);
						state = 11;
						this.computerShoots = false;
						this.playerCanShoot = true;
						this.pathFinder.registerMiss(this.player.cursorX, this.player.cursorY);
						// This return leaves update() at once, so the status bar and bubbles
						// already updated this tick stay as they are.
						return;
					}

					this.player.splashSprite.setFrame(0);
					state = 13;
					return;
				}

				if (this.markPending) {
					this.player.markCell(this.player.cursorX, this.player.cursorY);
					// A cell value of 5 with the whole fleet sunk ends the game. hintShown doubles
					// as the loss flag that showEndMessage and the result title read.
					if (this.player.grid[this.player.cursorX][this.player.cursorY] == 5 && this.player.allSunk()) {
						this.markPending = false;
						this.playerDefeated = true;
						this.hintShown = true;
						state = 8;
						continue;
					}

					// The marked cell goes to the path finder, and its nextCell answer becomes the
					// cursor for the coming shot.
					this.pathFinder.addCell(new Cell(this.player.cursorX, this.player.cursorY));
					Cell nextCell = this.pathFinder.nextCell();
					this.player.cursorX = nextCell.getX();
					this.player.cursorY = nextCell.getY();
				}

				this.markPending = false;
				if (this.computerShoots) {
					this.player.showCursor(false);
					// computerResult keeps the computer's result apart from lastShotResult, which
					// the player's shots overwrite later.
					this.lastShotResult = this.player.shootAt(this.player.cursorX, this.player.cursorY);
					this.computerResult = this.lastShotResult;
					if (this.lastShotResult == 3) {
						this.computerMissCount++;
					} else if (this.lastShotResult == 5 || this.lastShotResult == 4) {
						this.computerHitCount++;
					}

					// Once computerSankShip is true it stays true, because the else branch also
					// runs when it was already set. Only the player's next sinking shot clears it.
					if (!this.player.isSunkAt(this.player.cursorX, this.player.cursorY) && !this.computerSankShip) {
						this.computerSankShip = false;
					} else {
						this.computerSankShip = true;
					}

					this.recenterPlayerBoard();
					state = 17;
				} else {
					// Without a pending computer shot, the cell is marked and state 8 pans back to
					// the opponent board.
					this.player.markCell(this.player.cursorX, this.player.cursorY);
					this.lastShotResult = -1;
					this.opponent.clearShotHistory();
					state = 8;
				}

				keepRunning = false;
				continue;
			case 6:
				this.updateStatusBar();
				break;
			// Pans the boards one Pathing step at a time toward the target set in state 8 or 9.
			// One board takes the path point directly and the other scrolls by the same delta.
			// Once either axis passes the target, both boards snap by the leftover distance, so
			// small overshoots don't build up.
			case 7: {
				this.opponent.cannonSprite.nextFrame();
				if (this.playerTurn) {
					int[] point = Pathing.nextStep(20);
					int dx = point[0] - this.opponent.offsetX;
					int dy = point[1] - this.opponent.offsetY;
					this.opponent.offsetX = point[0];
					this.opponent.offsetY = point[1];
					this.player.scrollBy(dx, dy);
					this.moveCount++;
					// On the player's turn the opponent offset moves left and down: the pan ends
					// when x is at or below targetX or y is at or above targetY.
					if (this.opponent.offsetX <= this.targetX || this.opponent.offsetY >= this.targetY) {
						int fixX = this.targetX - this.opponent.offsetX;
						int fixY = this.targetY - this.opponent.offsetY;
						this.player.scrollBy(fixX, fixY);
						this.opponent.scrollBy(fixX, fixY);
						this.moveCount = 0;
						if (this.achievementPending) {
							state = 24;
						} else {
							this.buttonSprite.setVisible(true);
							state = 4;
						}

						// The turn flag flips only when the pan ends; this case then reads as the
						// other direction on the next pan.
						this.playerTurn = !this.playerTurn;
					}
				} else {
					int[] point = Pathing.nextStep(20);
					int dx = point[0] - this.player.offsetX;
					int dy = point[1] - this.player.offsetY;
					this.player.offsetX = point[0];
					this.player.offsetY = point[1];
					this.opponent.scrollBy(dx, dy);
					this.moveCount++;
					// On the computer's turn the player offset moves right and up, mirroring the
					// check above.
					if (this.player.offsetX >= this.targetX || this.player.offsetY <= this.targetY) {
						int fixX = this.targetX - this.player.offsetX;
						int fixY = this.targetY - this.player.offsetY;
						this.player.scrollBy(fixX, fixY);
						this.opponent.scrollBy(fixX, fixY);
						this.moveCount = 0;
						state = 5;
						this.playerTurn = !this.playerTurn;
					}
				}

				this.player.tick();
				this.opponent.tick();
				this.updateStatusBar();
				break;
			}
			// Finds where the opponent board should end up for the player's turn. It fits the
			// board from its start offset, takes away the fixed start gap between the boards,
			// restores the old offset and records the move for Pathing to step through in state 7.
			case 8: {
				this.opponent.setViewport((this.opponent.cellSpanY << 1) + GameCanvas.screenWidth / 8,
						(-this.opponent.cellSpanX << 1) + 20,
						GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight - 36 - 40);
				int oldX = this.opponent.offsetX;
				int oldY = this.opponent.offsetY;
				this.opponent.offsetX = this.opponentStartX;
				this.opponent.offsetY = this.opponentStartY;
				this.opponent.scrollToFit(false);
				int endX = this.opponent.offsetX - (this.opponentStartX - this.startX);
				int endY = this.opponent.offsetY - (this.opponentStartY - this.startY);
				this.opponent.offsetX = oldX;
				this.opponent.offsetY = oldY;
				Pathing.recordMove(oldX, oldY, endX, endY);
				this.targetX = endX;
				this.targetY = endY;
				this.opponent.showCursor(true);
				state = 7;
				this.updateStatusBar();
				keepRunning = true;
				continue;
			}
			// Finds where the player board should end up for the computer's shot. It takes the
			// path finder's next cell as the cursor, fits the board from its start offset,
			// restores the offset and records the pan to the fitted one.
			case 9: {
				int var7 = this.player.offsetX;
				int var9 = this.player.offsetY;
				this.player.offsetX = this.startX;
				this.player.offsetY = this.startY;
				Cell var12 = this.pathFinder.nextCell();
				this.player.cursorX = var12.getX();
				this.player.cursorY = var12.getY();
				this.player.scrollToFit(false);
				int var3 = this.player.offsetX;
				int var4 = this.player.offsetY;
				this.player.offsetX = var7;
				this.player.offsetY = var9;
				Pathing.recordMove(var7, var9, var3, var4);
				this.targetX = var3;
				this.targetY = var4;
				this.player.showCursor(false);
				state = 7;
				this.updateStatusBar();
				this.locked = false;
				keepRunning = true;
				continue;
			}
			case 11:
				this.player.tick();
				this.opponent.tick();
				// The launch animation advances one frame per tick, and the computer's turn
				// resumes once the last frame is showing.
				if (this.player.launchSprite.getFrame() == this.player.launchSprite.getFrameSequenceLength() - 1) {
					state = 5;
				} else {
					this.player.launchSprite.nextFrame();
				}

				this.updateStatusBar();
				break;
			case 12:
				this.player.tick();
				this.opponent.tick();
				// After the opponent-board launch animation, the shot is cleared and play returns
				// to state 4, or to the achievement popup if one is waiting.
				if (this.opponent.launchSprite.getFrame() == this.opponent.launchSprite.getFrameSequenceLength() - 1) {
					this.lastShotResult = -1;
					if (this.achievementPending) {
						state = 24;
					} else {
						this.buttonSprite.setVisible(false);
						state = 4;
					}
				} else {
					this.opponent.launchSprite.nextFrame();
				}

				this.updateStatusBar();
				break;
			case 13:
				this.player.tick();
				this.opponent.tick();
				// When the splash ends, a sinking shot starts the sink animation and any other hit
				// marks the cell and goes back to state 5 in the same tick.
				if (!this.player.isSplashAnimating()) {
					if (this.player.isSunkAt(this.player.cursorX, this.player.cursorY)) {
						this.player.startSinking(this.player.cursorX, this.player.cursorY);
						state = 15;
					} else {
						this.markPending = true;
						state = 5;
						keepRunning = true;
					}

					this.player.showSplash(true);
				} else {
					this.player.splashSprite.nextFrame();
					keepRunning = false;
				}

				this.updateStatusBar();
				continue;
			case 14:
				this.locked = false;
				this.player.tick();
				this.opponent.tick();
				// The same as state 13 on the opponent board, except that a plain hit returns to
				// state 4 or shows the pending achievements.
				if (!this.opponent.isSplashAnimating()) {
					if (this.opponent.isSunkAt(this.opponent.cursorX, this.opponent.cursorY)) {
						this.opponent.startSinking(this.opponent.cursorX, this.opponent.cursorY);
						state = 16;
						this.lastShotResult = -1;
					} else {
						this.markPending = true;
						this.lastShotResult = -1;
						if (this.achievementPending) {
							state = 24;
						} else {
							this.buttonSprite.setVisible(true);
							state = 4;
						}

						keepRunning = true;
					}

					this.opponent.showSplash(true);
				} else {
					this.opponent.splashSprite.nextFrame();
					keepRunning = false;
				}

				this.updateStatusBar();
				continue;
			// One sink step per tick. When it finishes, the ship is marked sunk, the hit cell is
			// set to 4, and the ship sprites, area text and surrounding halo are rebuilt.
			case 15:
				this.player.sinkStep();
				if (this.player.isSinkDone()) {
					this.markPending = true;
					this.player.ships[this.player.hitShipIndex].sink(true);
					this.player.grid[this.player.cursorX][this.player.cursorY] = 4;
					this.player.markCell(this.player.cursorX, this.player.cursorY);
					this.player.refreshShips();
					this.player.buildAreaString();
					this.player.markSunkHalo();
					state = 5;
				}

				this.updateStatusBar();
				break;
			case 16:
				this.opponent.sinkStep();
				if (this.opponent.isSinkDone()) {
					this.markPending = true;
					this.lastShotResult = -1;
					this.opponent.ships[this.opponent.hitShipIndex].sink(true);
					this.opponent.grid[this.opponent.cursorX][this.opponent.cursorY] = 4;
					this.opponent.markCell(this.opponent.cursorX, this.opponent.cursorY);
					// currentCell now holds the sunk cell value, so a following player hit
					// compares previousResult against 4.
					this.currentCell = this.opponent.grid[this.opponent.cursorX][this.opponent.cursorY];
					this.opponent.refreshShips();
					this.opponent.buildAreaString();
					this.opponent.markSunkHalo();
					if (this.achievementPending) {
						state = 24;
					} else {
						this.buttonSprite.setVisible(true);
						state = 4;
					}
				}

				this.updateStatusBar();
				break;
			case 17:
				// The fire animation on the player board. When it ends, computerShotDone tells
				// state 5 to go on to the splash or launch.
				this.player.fireSprite.nextFrame();
				this.player.updateFire();
				if (this.player.isFireDone()) {
					state = 5;
					this.computerShotDone = true;
				}

				this.updateStatusBar();
				break;
			case 18:
				// The fire animation on the opponent board after the player's shot. When it ends,
				// state 4 reads lastShotResult to pick the next step.
				this.opponent.cannonSprite.nextFrame();
				this.opponent.fireSprite.nextFrame();
				this.opponent.updateFire();
				if (this.opponent.isFireDone()) {
					this.buttonSprite.setVisible(false);
					state = 4;
				}

				this.updateStatusBar();
				break;
			case 19:
				this.opponent.showCursor(false);
				this.opponent.tick();
				this.player.tick();
				this.opponent.advanceTick();
				break;
			case 20:
				keepRunning = false;
				continue;
			case 21:
				// Starts the result countdown from the time spent; the countdown shows on the
				// result screen.
				this.countdownTime = this.elapsedTime;
				state = 22;
				break;
			case 22:
				// count the displayed time down one second per tick
				this.countdownTime -= 1000L;
				// While more than a second remains, the shown score is the score at the remaining
				// time minus the score at the full time. Less time scores higher, so the shown
				// score rises each tick. At the last step the true score replaces it.
				if (this.countdownTime > 1000L) {
					if (this.countdownTime >= 1000L) {
						this.score = this.computeScore(this.countdownTime) - this.computeScore(this.elapsedTime);
					}

					keepRunning = false;
					continue;
				}

				this.score = this.computeScore(this.elapsedTime);
				this.countdownTime = 0L;
				state = 23;
				keepRunning = true;
				continue;
			case 23:
				keepRunning = false;
				continue;
			case 24:
				// Takes the head of the queue and shows it, then moves to state 25 in the same
				// tick to wait for the player to dismiss it.
				this.locked = false;
				this.achievementId = (Integer) this.achievementQueue.elementAt(0);
				this.achievementQueue.removeElementAt(0);
				this.showAchievement();
				state = 25;
				keepRunning = true;
				continue;
			case 25:
				keepRunning = false;
				continue;
			case 26:
				this.updateStatusBar();
				this.updateArrow();
				break;
			case 27:
				this.updateStatusBar();
				this.updateArrow();
				// Tutorial steps 27 and 28 blink the value they explain by flipping its show flag
				// on every third status-bar update.
				if (this.blinkCounter % 3 == 0) {
					this.showTime = !this.showTime;
				}

				keepRunning = false;
				continue;
			case 28:
				this.updateStatusBar();
				this.updateArrow();
				if (this.blinkCounter % 3 == 0) {
					this.showHits = !this.showHits;
				}

				keepRunning = false;
				continue;
			case 29:
				this.updateStatusBar();
				this.updateArrow();
				break;
			case 30:
				this.updateStatusBar();
				this.updateArrow();
				break;
			case 31:
				this.updateStatusBar();
				this.updateArrow();
				// States 31 and 32 show their tutorial text again on every tick.
				this.tutorialBox.show(GameCanvas.texts[109], null, 1, GameCanvas.font, null, 1);
				break;
			case 32:
				this.updateStatusBar();
				this.updateArrow();
				this.tutorialBox.show(GameCanvas.texts[110], null, 1, GameCanvas.font, null, 1);
				break;
			case 33:
				this.updateStatusBar();
				this.updateArrow();
				break;
			case 34:
				this.updateStatusBar();
				this.updateArrow();
				break;
			case 35:
				keepRunning = false;
				continue;
			case 36:
				keepRunning = false;
				continue;
			case 37:
				keepRunning = false;
				continue;
			default:
				break;
			}

			keepRunning = false;
		}
	}

	/**
	 * Score from the given time and the current counters. Less time and a higher hit to miss ratio
	 * score more. The level adds one to the time multiplier for every four levels, counted from
	 * one.
	 */
	private long computeScore(long time) {
		int shots = this.player.getShotsLeft();
		int ratio = 100;
		// With no misses the ratio is fixed at 100. Otherwise integer division truncates: 2 hits
		// and 3 misses give 66.
		if (this.missCount != 0) {
			ratio = this.hitCount * 100 / this.missCount;
		}

		// Below one second, time / 1000 would be 0. The second return covers that case by fixing
		// the time term at 1000000 + 1500. Example: level 3, 50 s, 10 hits, 5 misses, 10 shots
		// left, 2 awards. Multiplier 1 + 4 / 4 = 2, time term 2 * (1500 + 20000) = 43000, ratio
		// 200 * 20000 = 4000000, shots 200000, awards 5000. The total 4248000 / 5 gives 849600.
		if (time >= 1000L) {
			return ((1 + (this.level + 1) / 4) * (1500L + 1000000L / (time / 1000L)) + ratio * 20000 + shots * 20000
					+ 2500 * this.achievementCount) / 5L;
		}

		return ((1 + (this.level + 1) / 4) * 1001500 + ratio * 20000 + shots * 20000
				+ 2500 * this.achievementCount) / 5;
	}

	/**
	 * Keys are only stored here and handled by the next update(), so all state changes happen
	 * inside a tick. A single slot holds the key, so a second key before that tick replaces the
	 * first. 998877 is the empty marker and is refused. Every key is refused while locked, and
	 * only action == 0 is recorded.
	 */
	public final void queueKey(int key, int action) {
		if (key != 998877 && !this.locked) {
			if (action == 0) {
				this.keyPending = true;
				this.pendingKey = key;
			}
		}
	}

	/**
	 * Lets the dialog that the current state shows drop any pointer it is tracking; other states
	 * ignore the call.
	 */
	public final void pointerDown(int var1, int var2) {
		switch(state) {
		case 6:
		case 20:
		case 35:
			this.infoBox.clearPointer();
			return;
		case 24:
		case 25:
			this.achievementBox.clearPointer();
			return;
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 36:
			this.tutorialBox.clearPointer();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles a tap directly, not through the key queue. Button edges are excluded because the
	 * tests are strict. During placement button1 sends action 42 and button2 action 21, and taps
	 * elsewhere move the placement cursor. In state 4 button1 fires (action 21), and other taps go
	 * to the opponent board unless input is locked.
	 */
	public final void pointerPressed(int var1, int var2) {
		switch(state) {
		case 2:
			if (var1 > this.button1X && var1 < this.button1X + this.buttonSprite.getWidth()
					&& var2 > this.button1Y && var2 < this.button1Y + this.buttonSprite.getHeight()) {
				this.handleAction(42);
				return;
			}

			if (var1 > this.button2X && var1 < this.button2X + this.buttonSprite.getWidth()
					&& var2 > this.button2Y && var2 < this.button2Y + this.buttonSprite.getHeight()) {
				this.handleAction(21);
				return;
			}

			this.moveCursor(var1, var2);
			return;
		case 4:
			if (var1 > this.button1X && var1 < this.button1X + this.buttonSprite.getWidth()
					&& var2 > this.button1Y && var2 < this.button1Y + this.buttonSprite.getHeight()) {
				this.handleAction(21);
				return;
			}

			if (!this.locked) {
				this.opponent.pointerAt(var1, var2);
				return;
			}
			break;
		case 6:
		case 20:
		case 35:
			this.infoBox.pointerPressed(var1, var2);
			return;
		case 19:
			this.handleAction(21);
			return;
		case 24:
		case 25:
			this.achievementBox.pointerPressed(var1, var2);
			return;
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 36:
			this.tutorialBox.pointerPressed(var1, var2);
			break;
		default:
			break;
		}
	}

	public final void pointerReleased(int var1, int var2) {
		switch(state) {
		case 2:
			this.moveCursor(var1, var2);
			return;
		case 4:
			if (!this.locked) {
				this.opponent.pointerAt(var1, var2);
				return;
			}
			break;
		case 6:
		case 20:
		case 35:
			this.infoBox.pointerReleased(var1, var2);
			return;
		case 24:
		case 25:
			this.achievementBox.pointerReleased(var1, var2);
			return;
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 36:
			this.tutorialBox.pointerReleased(var1, var2);
			break;
		default:
			break;
		}
	}

	private void moveCursor(int var1, int var2) {
		this.player.moveCursorTo(var1, var2);
	}

	public final int getScore() {
		return (int) this.score;
	}

	/**
	 * True in the two states that end this screen: 10 ends the tutorial or leaves the store offer,
	 * and 37 is chosen from the store offer.
	 */
	public final boolean isResultState() {
		if (state != 10 && state != 37) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Adds one to the shared tally for every player-grid cell whose value is 1, 4 or 5, then saves
	 * the tally to slot 7. cellCounts must already exist (loadSlot(7, ...) creates it) and be at
	 * least as large as the grid.
	 */
	public final void recordVisits() {
		int var1;
		int var2;
		for (var1 = 0; var1 < this.player.grid.length; var1++) {
			for (var2 = 0; var2 < this.player.grid[var1].length; var2++) {
				if (this.player.grid[var1][var2] == 1
						|| this.player.grid[var1][var2] == 4
						|| this.player.grid[var1][var2] == 5) {
					cellCounts[var1][var2]++;
				}
			}
		}

		String var3 = "";

		for (var1 = 0; var1 < cellCounts.length; var1++) {
			for (var2 = 0; var2 < cellCounts[var1].length; var2++) {
				var3 = var3 + cellCounts[var2][var1] + " ";
			}

			var3 = var3 + "\n";
		}

		this.saveSlot(7, false);
	}

	/**
	 * Pausing is allowed in every state except the dialog, result, achievement and tutorial
	 * states.
	 */
	public final boolean canPause() {
		switch(state) {
		case 6:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
			return false;
		default:
			return true;
		}
	}

	public final int getSolvedCount(int world) {
		return this.solvedCount;
	}

	public final int getLevel() {
		return this.level;
	}

	/**
	 * Builds 20 level labels from text 141 and a number counted from one, such as "<text> 1" to
	 * "<text> 20".
	 */
	public final String[] buildLevelNames() {
		String[] names = new String[20];

		for (int i = 0; i < names.length; i++) {
			names[i] = GameCanvas.texts[141] + " " + (i + 1);
		}

		return names;
	}

	/**
	 * Resetting lastTickTime means the first state-4 tick after a pause adds no time, so the
	 * paused span stays out of elapsedTime.
	 */
	public final void setInputLocked(boolean paused) {
		this.paused = paused;
		this.resumeCounter = 0;
		this.lastTickTime = 0L;
	}

	/**
	 * Writes one saved value to its slot. Slot 1 holds solvedCount, 2 savedName, 3 unlockedStage,
	 * 7 the 100 cell tallies and 10 the play counter. With var2 true the value is reset before
	 * writing, and slot 7 then gets 100 zeros. Any other slot number is written as its own number
	 * in text.
	 */
	public final void saveSlot(int var1, boolean var2) {
		switch(var1) {
		case 1:
			if (var2) {
				this.solvedCount = 0;
			}

			GameCanvas.writeSlot("" + this.solvedCount, var1);
			return;
		case 2:
			if (var2) {
				savedName = "";
			}

			GameCanvas.writeSlot(savedName, var1);
			return;
		case 3:
			if (var2) {
				unlockedStage = 0;
			}

			GameCanvas.writeSlot("" + unlockedStage, var1);
			return;
		case 7: {
			String var3 = "";
			if (!var2 && cellCounts != null) {
				for (int var4 = 0; var4 < cellCounts.length; var4++) {
					for (int var5 = 0; var5 < cellCounts[var4].length; var5++) {
						// Cells are written row by row, each value followed by ";", for example
						// "3;0;1;...". loadSlot reads them back in the same order.
						var3 = var3 + cellCounts[var4][var5] + ";";
					}
				}
			} else {
				for (int var4 = 0; var4 < 100; var4++) {
					var3 = var3 + "0;";
				}
			}

			GameCanvas.writeSlot(var3, var1);
			return;
		}
		case 10:
			if (var2) {
				GameCanvas.writeSlot("0", 10);
				return;
			}

			GameCanvas.writeSlot(String.valueOf(GameCanvas.playCount), 10);
			return;
		default:
			GameCanvas.writeSlot(String.valueOf(var1), var1);
			return;
		}
	}

	/**
	 * The reverse of saveSlot: it reads each slot back into its field, and with var2 true it sets
	 * the default without reading. Slot 7 creates cellCounts anew every time, so the tally is
	 * zeros unless it is parsed from storage.
	 */
	public final void loadSlot(int var1, boolean var2) {
		switch(var1) {
		case 1:
			if (var2) {
				this.solvedCount = 0;
				return;
			}

			this.solvedCount = GameCanvas.readSlotInt(var1);
			return;
		case 2:
			if (var2) {
				savedName = "";
				return;
			}

			// A missing name slot leaves savedName as an empty string, not null.
			if ((savedName = GameCanvas.readSlot(var1)) == null) {
				savedName = "";
				return;
			}
			break;
		case 3:
			if (var2) {
				unlockedStage = 0;
				return;
			}

			unlockedStage = GameCanvas.readSlotInt(var1);
			break;
		case 7:
			try {
				cellCounts = new int[10][10];
				if (var2) {
					for (int var4 = 0; var4 < cellCounts.length; var4++) {
						for (int var5 = 0; var5 < cellCounts[var4].length; var5++) {
							cellCounts[var4][var5] = 0;
						}
					}
					break;
				}

				String var7;
				if ((var7 = GameCanvas.readSlot(var1)) == null) {
					for (int var4 = 0; var4 < cellCounts.length; var4++) {
						for (int var5 = 0; var5 < cellCounts[var4].length; var5++) {
							cellCounts[var4][var5] = 0;
						}
					}
					break;
				}

				// values are stored as "n;n;n;..."
				int var3 = -1;
				for (int var4 = 0; var4 < cellCounts.length; var4++) {
					for (int var5 = 0; var5 < cellCounts[var4].length; var5++) {
						// Each value runs from just after the previous semicolon up to the next
						// one. With "3;0;...", the first search from index 0 finds index 1, giving
						// "3". If there are too few values or a value is not a number, an
						// exception ends the parse and the cells not yet reached stay zero.
						int var6 = var7.indexOf(";", var3 + 1);
						cellCounts[var4][var5] = Integer.parseInt(var7.substring(var3 + 1, var6));
						var3 = var6;
					}
				}
				return;
			} catch (Exception var8) {
				var8.printStackTrace();
				return;
			}
		case 10:
			if (var2) {
				GameCanvas.playCount = 0;
				return;
			}

			try {
				String var9;
				// If slot 10 is missing it is created as "0", so later reads find a value.
				if ((var9 = GameCanvas.readSlot(10)) == null) {
					GameCanvas.writeSlot("0", 10);
					GameCanvas.playCount = 0;
					break;
				}

				GameCanvas.playCount = Integer.parseInt(var9);
				return;
			} catch (Exception var10) {
				var10.printStackTrace();
				GameCanvas.playCount = 0;
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Sets one flag per sprite id, common ids plus the current world's set, and stores them under
	 * flag slot 7. world must be 0, 1 or 2; any other value leaves worldSprites null.
	 */
	private void registerSprites() {
		boolean[] flags = new boolean[GameCanvas.achievementFlags.length];

		for (int i = 0; i < this.commonSprites.length; i++) {
			GameCanvas.setFlag(flags, this.commonSprites[i]);
		}

		short[] worldSprites = null;
		switch(world) {
		case 0:
			worldSprites = this.world0Sprites;
			break;
		case 1:
			worldSprites = this.world1Sprites;
			break;
		case 2:
			worldSprites = this.world2Sprites;
			break;
		default:
			break;
		}

		for (int i = 0; i < worldSprites.length; i++) {
			GameCanvas.setFlag(flags, worldSprites[i]);
		}

		GameCanvas.storeFlags(7, flags);
	}

	/**
	 * Loads every sprite and dialog the match needs for the current world, then picks the opening
	 * state. characterSprite must be loaded before infoBox because the box's size and position
	 * depend on it. The boards' own sprites load after the world's scenery.
	 */
	private void loadScene() {
		this.player.setAltSkin(true);
		this.opponent.setAltSkin(false);
		this.okSprite = GameCanvas.loadSprite(26);
		this.statusBar = GameCanvas.loadSprite(28);
		this.statusBarHeight = this.statusBar.getHeight();
		switch(world) {
		case 0:
			this.characterSprite = GameCanvas.loadSprite(23);
			this.characterSprite.setPosition(GameCanvas.screenWidth - GameCanvas.screenWidth / 10
					- this.characterSprite.getWidth(), GameCanvas.screenHeight / 15);
			this.sideSprites = new Sprite[2];
			this.sideSprites[0] = GameCanvas.loadSprite(59);
			this.sideSprites[1] = GameCanvas.loadSprite(60);
			this.topSprites = new Sprite[2];
			this.topSprites[0] = GameCanvas.loadSprite(57);
			this.topSprites[1] = GameCanvas.loadSprite(58);
			this.stairSprites = new Sprite[2];
			this.stairSprites[0] = GameCanvas.loadSprite(87);
			this.stairSprites[1] = GameCanvas.loadSprite(86);
			this.decorSprite = GameCanvas.loadSprite(77);
			this.bgImage = GameCanvas.loadSprite(44);
			this.edgeSprite = GameCanvas.loadSprite(85);
			this.blockSprite = GameCanvas.loadSprite(94);
			GameCanvas.loadProgress += 3;
			break;
		case 1:
			this.characterSprite = GameCanvas.loadSprite(22);
			this.characterSprite.setPosition(GameCanvas.screenWidth - GameCanvas.screenWidth / 10
					- this.characterSprite.getWidth(), GameCanvas.screenHeight / 15);
			this.stairSprites = null;
			this.sideSprites = new Sprite[4];
			this.sideSprites[0] = GameCanvas.loadSprite(56);
			this.sideSprites[1] = GameCanvas.loadSprite(55);
			this.sideSprites[2] = GameCanvas.loadSprite(56);
			this.sideSprites[3] = GameCanvas.loadSprite(54);
			this.topSprites = new Sprite[5];
			this.topSprites[0] = GameCanvas.loadSprite(64);
			this.topSprites[1] = GameCanvas.loadSprite(63);
			this.topSprites[2] = GameCanvas.loadSprite(62);
			this.topSprites[3] = GameCanvas.loadSprite(95);
			this.topSprites[4] = GameCanvas.loadSprite(61);
			this.blockSprite = GameCanvas.loadSprite(92);
			this.edgeSprite = GameCanvas.loadSprite(91);
			this.decorSprite = GameCanvas.loadSprite(141);
			this.bgImage = GameCanvas.loadSprite(40);
			GameCanvas.loadProgress += 3;
			break;
		case 2: {
			this.characterSprite = GameCanvas.loadSprite(24);
			this.characterSprite.setPosition(GameCanvas.screenWidth - GameCanvas.screenWidth / 10
					- this.characterSprite.getWidth(), GameCanvas.screenHeight / 15);
			this.farSprite = GameCanvas.loadSprite(27);
			this.nearSprite = GameCanvas.loadSprite(50);
			this.frontSprite = GameCanvas.loadSprite(97);
			this.starSprites = new Sprite[3];
			this.starSprites[0] = GameCanvas.loadSprite(146);
			this.starSprites[1] = GameCanvas.loadSprite(148);
			this.starSprites[2] = GameCanvas.loadSprite(147);
			GameCanvas.loadProgress += 2;
			this.farX = GameCanvas.screenWidth - this.farSprite.getWidth() + 12;
			this.farY = GameCanvas.screenHeight - this.farSprite.getHeight() + 12;
			this.nearX = GameCanvas.screenWidth / 18;
			this.nearY = GameCanvas.screenHeight / 20;
			Vector var4 = new Vector();

			// World 2 lists all 900 cells of a 30 by 30 grid. The three pickCells calls draw 10,
			// 15 and 20 of them as small, medium and large star positions.
			for (int var2 = 0; var2 < 30; var2++) {
				for (int var3 = 0; var3 < 30; var3++) {
					var4.addElement(new int[]{var2, var3});
				}
			}

			int[][] var5 = Pathing.pickCells(var4, 10, 1);
			int[][] var6 = Pathing.pickCells(var4, 15, 1);
			int[][] var7 = Pathing.pickCells(var4, 20, 1);
			this.starsSmall = scaleCoords(var5, 30, 30);
			this.starsMedium = scaleCoords(var6, 30, 30);
			this.starsLarge = scaleCoords(var7, 30, 30);
			GameCanvas.loadProgress++;
			break;
		}
		default:
			break;
		}

		this.player.loadSprites();
		GameCanvas.loadProgress += 3;
		this.opponent.loadSprites();
		GameCanvas.loadProgress += 3;
		this.bubbleSprites = new Sprite[spriteCount];

		// Bubble i sits in column (i / 2) % 3, 176 pixels apart, and row i / 6, 160 pixels apart,
		// at the offset pair i % 2. About half start visible.
		for (int var1 = 0; var1 < this.bubbleSprites.length; var1++) {
			this.bubbleSprites[var1] = GameCanvas.loadSprite(45);
			this.bubbleSprites[var1].setVisible(this.random.nextInt() % 2 == 0);
			this.bubbleSprites[var1].setPosition(originX + var1 / (offsets.length / 2) % 3 * 176
					+ offsets[2 * (var1 % (offsets.length / 2))],
					originY + var1 / (offsets.length / 2) / 3 * 160
					+ offsets[2 * (var1 % (offsets.length / 2)) + 1]);
		}

		GameCanvas.loadProgress++;
		this.timeIcon = GameCanvas.loadSprite(125);
		this.hitsIcon = GameCanvas.loadSprite(126);
		this.opponentIcon = GameCanvas.loadSprite(99);
		this.playerIcon = GameCanvas.loadSprite(105);
		GameCanvas.loadProgress++;
		this.infoBox = new TextBox((GameCanvas.screenWidth << 2) / 5,
				GameCanvas.screenHeight - this.characterSprite.getY() - this.characterSprite.getHeight()
						- this.statusBarHeight - this.statusBarHeight / 2 + 4);
		this.infoBox.setPosition(GameCanvas.screenWidth / 10,
				this.characterSprite.getY() + this.characterSprite.getHeight());
		// The intro text for level 0 differs from the one for later levels.
		this.infoBox.show(GameCanvas.texts[this.level == 0 ? 100 : 107], null, 1, GameCanvas.font, null, 1);
		this.achievementBox = new TextBox((GameCanvas.screenWidth << 2) / 5,
				(GameCanvas.screenHeight - this.statusBarHeight << 2) / 5);
		MenuItem[] var8 = new MenuItem[1];
		MenuOption[] var9 = new MenuOption[1];
		var9[0] = new TextOption("", 1, GameCanvas.font, null, 100);
		var9[0].setStyle(1);
		// The achievement box has a title item (index 0) and a body item. showAchievement replaces
		// the title and adds a new body for each popup.
		var8[0] = new MenuItem(this.achievementBox.getContentWidth(), var9);
		this.achievementBox.setItems(var8, 3);
		MenuOption[] var10 = new MenuOption[1];
		var10[0] = new TextOption("", 1, GameCanvas.font, null, 100);
		var10[0].setStyle(1);
		MenuItem var11 = new MenuItem(this.achievementBox.getWidth(), var10);
		this.achievementBox.addItem(var11);
		// The minimum height leaves room for the OK sprite that paint draws under the content
		// area.
		this.achievementBox.setMinHeight(this.okSprite.getHeight() + 10);
		this.achievementBox.setPosition((GameCanvas.screenWidth - this.achievementBox.getWidth()) / 2,
				(GameCanvas.screenHeight - this.achievementBox.getHeight() - this.statusBarHeight) / 2);
		this.achievementBox.setShown(true);
		this.arrowSprite = GameCanvas.loadSprite(49);
		this.tutorialBox = new TextBox((GameCanvas.screenWidth << 2) / 5,
				(GameCanvas.screenHeight - this.statusBarHeight) * 3 / 5);
		// Tutorial mode (mode 2) opens in tutorial state 26; other modes open on the intro dialog
		// (state 6).
		if (this.mode == 2) {
			this.tutorialBox.show(GameCanvas.texts[102], null, 1, GameCanvas.font, null, 1);
			state = 26;
		} else {
			state = 6;
		}

		this.markerSprite = GameCanvas.loadSprite(82);
		this.markerTopSprite = GameCanvas.loadSprite(70);
		GameCanvas.loadProgress += 2;
		this.buttonSprite = GameCanvas.loadSprite(43);
	}

	public static int getState() {
		return state;
	}

	/**
	 * Draws everything behind the boards. The positions come from the board offsets, so the
	 * scenery scrolls with the pans. World 2 has no bubbles or damaged-ship layer.
	 */
	private void paintScene(Graphics var1) {
		paintBackground(var1);
		if (world != 2) {
			this.opponent.paintDamagedShips(var1);
			this.player.paintDamagedShips(var1);
			for (int var2 = 0; var2 < this.bubbleSprites.length; var2++) {
				this.bubbleSprites[var2].paint(var1);
			}
		}

		switch(world) {
		case 0: {
			int var12 = this.opponent.offsetX - 33;
			int var14 = this.opponent.offsetY - 90;
			int var5 = var12;
			int var6 = var14;

			for (int var2 = 0; var2 < 1; var2++) {
				// World 0: a row of top sprites, then two rows of side sprites, each sprite
				// stepping right by its width and down by half its height. Each side sprite has a
				// stack of blocks one taller than the last: the second sprite of the second row
				// gets 3 blocks.
				for (int var4 = 0; var4 < this.topSprites.length; var4++) {
					this.topSprites[var4].setPosition(var5, var6);
					this.topSprites[var4].paint(var1);
					var5 += this.topSprites[var4].getWidth();
				}
			}

			var6 += this.sideSprites[0].getHeight() / 2;

			for (int var16 = 0; var16 < 2; var16++) {
				for (int var15 = 0; var15 < this.sideSprites.length; var15++) {
					this.sideSprites[var15].setPosition(var5, var6);
					this.sideSprites[var15].paint(var1);

					for (int var17 = 1; var17 <= var16 + var15 + 1; var17++) {
						this.blockSprite.setPosition(var5, var6 - var17 * this.blockSprite.getHeight());
						this.blockSprite.paint(var1);
					}

					var5 += this.sideSprites[var15].getWidth();
					var6 += this.sideSprites[var15].getHeight() / 2;
				}
			}

			this.markerSprite.setPosition(this.opponent.offsetX + 225, this.opponent.offsetY - 40);
			this.markerTopSprite.setPosition(this.markerSprite.getX() - this.markerTopSprite.getWidth() / 2,
					this.markerSprite.getY() - 10);
			this.markerSprite.paint(var1);
			this.markerTopSprite.paint(var1);
			this.decorSprite.setPosition(var12 + 55, var14 + 40);
			this.decorSprite.paint(var1);
			this.bgImage.setPosition(this.player.offsetX + 69, this.player.offsetY - 43);
			this.bgImage.paint(var1);
			int var4 = this.player.offsetX + 170;
			int var17 = this.player.offsetY + 254;
			Sprite var22 = this.stairSprites[0];
			Sprite var24 = this.stairSprites[1];

			// Ten stair sprites, each 28 pixels right of and one sprite height above the last,
			// with two edge sprites to the right of each one. A second stair sprite caps the top.
			for (int var2 = 0; var2 < 10; var2++) {
				var22.setPosition(var4, var17);
				var22.paint(var1);

				for (int var3 = 1; var3 <= 2; var3++) {
					this.edgeSprite.setPosition(var22.getX() + var3 * this.edgeSprite.getWidth(), var22.getY());
					this.edgeSprite.paint(var1);
				}

				var4 += 28;
				var17 -= var22.getHeight();
			}

			var24.setPosition(var22.getX() + 28, var22.getY() - var24.getHeight());
			var24.paint(var1);
			return;
		}
		case 1: {
			// World 1: five top sprites are chained, each placed from the previous one's position.
			// Then three passes over the side sprites step left by half a width and down a full
			// height, each with a block and two edge sprites to its left.
			int var15 = this.opponent.offsetX + 107;
			int var17 = this.opponent.offsetY - 77 - 25;
			Sprite[] var22 = this.topSprites;
			var22[0].setPosition(var15, var17);
			var22[0].paint(var1);
			var22[1].setPosition(var15 + var22[0].getWidth(), var17 + var22[1].getHeight() / 2);
			var22[1].paint(var1);
			var22[2].setPosition(var22[1].getX() + var22[1].getWidth(),
					var22[1].getY() + var22[2].getHeight() / 2);
			var22[2].paint(var1);
			var22[3].setPosition(var22[2].getX(), var22[2].getY() - var22[3].getHeight());
			var22[3].paint(var1);
			var22[4].setPosition(var22[3].getX() + var22[3].getWidth(), var22[3].getY());
			var22[4].paint(var1);
			int var10 = this.opponent.offsetX + 40;
			int var4 = this.opponent.offsetY - 57;
			Sprite[] var8 = this.sideSprites;
			Sprite var7 = this.blockSprite;
			Sprite var9 = this.edgeSprite;

			for (int var5 = 0; var5 < 3; var5++) {
				for (int var12 = 0; var12 < var8.length; var12++) {
					var8[var12].setPosition(var10, var4);
					var8[var12].paint(var1);
					var7.setPosition(var8[var12].getX() - var7.getWidth(), var8[var12].getY());
					var7.paint(var1);

					for (int var14 = 1; var14 < 3; var14++) {
						var9.setPosition(var7.getX() - var14 * var9.getWidth(), var7.getY());
						var9.paint(var1);
					}

					var10 -= var8[var12].getWidth() / 2;
					var4 += var8[var12].getHeight();
				}
			}

			this.decorSprite.setPosition(this.player.offsetX + 137, this.player.offsetY - 40);
			this.decorSprite.paint(var1);
			this.bgImage.setPosition(this.player.offsetX + 178, this.player.offsetY - 55);
			this.bgImage.paint(var1);
			return;
		}
		case 2: {
			// The same three star sprites are moved and drawn once for each stored position.
			for (int var19 = 0; var19 < this.starsSmall.length; var19++) {
				this.starSprites[0].setPosition(this.starsSmall[var19][0], this.starsSmall[var19][1]);
				this.starSprites[0].paint(var1);
			}

			for (int var20 = 0; var20 < this.starsMedium.length; var20++) {
				this.starSprites[1].setPosition(this.starsMedium[var20][0], this.starsMedium[var20][1]);
				this.starSprites[1].paint(var1);
			}

			for (int var20 = 0; var20 < this.starsLarge.length; var20++) {
				this.starSprites[2].setPosition(this.starsLarge[var20][0], this.starsLarge[var20][1]);
				this.starSprites[2].paint(var1);
			}

			// parallax offsets follow the player board
			int var15 = this.farX + this.player.offsetX * 12 / 180;
			// The far layer moves 12/180 of the board's x offset and the near layer 20/180.
			// Example: offsetX 90 moves the far layer 6 pixels and the near layer 10.
			int var16 = this.farY + this.player.offsetY * 12 / 320;
			int var17 = this.nearX + this.player.offsetX * 20 / 180;
			int var18 = this.nearY + this.player.offsetY * 40 / 320;
			this.farSprite.setPosition(var15, var16);
			this.farSprite.paint(var1);
			this.nearSprite.setPosition(var17, var18);
			this.nearSprite.paint(var1);
			this.frontSprite.setPosition(this.player.offsetX + 185, this.player.offsetY - 50);
			this.frontSprite.paint(var1);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Clears the screen for the current world: flat colours for worlds 0 and 1, and a full-screen
	 * GameCanvas.drawPanel for world 2.
	 */
	public static void paintBackground(Graphics g) {
		switch(world) {
		case 0:
			g.setColor(24483);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return;
		case 1:
			g.setColor(40447);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			return;
		case 2:
			GameCanvas.drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 4919223,
					1574222, 20, 20, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the bar and its four icons, with each value centred over its icon on the bottom text
	 * line. The values are hidden while paused, and the tutorial blinks them through the show
	 * flags.
	 */
	private void paintStatusBar(Graphics g) {
		this.statusBar.paint(g);
		this.timeIcon.paint(g);
		this.hitsIcon.paint(g);
		this.opponentIcon.paint(g);
		this.playerIcon.paint(g);
		int textY = GameCanvas.screenHeight - GameCanvas.boldFont.getLineHeight();
		if (!this.paused) {
			if (this.showTime) {
				GameCanvas.boldFont.drawString(g, this.timeText,
						this.timeIcon.getX() + this.timeIcon.getWidth() / 2, textY, 17);
			}

			if (this.showHits) {
				GameCanvas.boldFont.drawString(g, "" + this.opponent.getHitPoints(),
						this.hitsIcon.getX() + this.hitsIcon.getWidth() / 2, textY, 17);
			}

			if (this.showPlayerShots) {
				GameCanvas.boldFont.drawString(g, "" + this.player.getShotsLeft(),
						this.playerIcon.getX() + this.playerIcon.getWidth() / 2, textY, 17);
			}

			if (this.showOpponentShots) {
				GameCanvas.boldFont.drawString(g, "" + this.opponent.getShotsLeft(),
						this.opponentIcon.getX() + this.opponentIcon.getWidth() / 2, textY, 17);
			}
		}
	}

	/**
	 * Keeps the icons on the bar at fixed fractions of the width: time 1/4, hits 1/2, player 2/3,
	 * opponent 5/6, each centred 14 pixels below the bar's top. When not paused it also updates
	 * the time text and, on every third call, animates the icon of the side whose turn is shown.
	 */
	private void updateStatusBar() {
		if (!this.paused) {
			// The bar is snapped back only when not paused, so the slide started in update()
			// carries on while paused.
			this.statusBar.setPosition(0, GameCanvas.screenHeight - this.statusBar.getHeight());
		}

		this.timeIcon.setPosition(GameCanvas.screenWidth / 4 - this.timeIcon.getWidth() * 3 / 4,
				this.statusBar.getY() + 14 - this.timeIcon.getHeight() / 2);
		this.hitsIcon.setPosition(GameCanvas.screenWidth / 2 - this.hitsIcon.getWidth() * 3 / 4,
				this.statusBar.getY() + 14 - this.hitsIcon.getHeight() / 2);
		this.opponentIcon.setPosition(GameCanvas.screenWidth * 5 / 6 - this.opponentIcon.getWidth() / 2,
				this.statusBar.getY() + 14 - this.opponentIcon.getHeight() / 2);
		this.playerIcon.setPosition((GameCanvas.screenWidth << 1) / 3 - this.playerIcon.getWidth() / 2,
				this.statusBar.getY() + 14 - this.playerIcon.getHeight() / 2);
		if (this.paused) {
			return;
		}

		this.timeText = formatTime(this.elapsedTime);
		this.blinkCounter++;
		switch(state) {
		// These states skip straight to the player-icon animation at the end.
		case 2:
		case 4:
		case 9:
		case 12:
		case 14:
		case 16:
		case 18:
			break;
		case 30:
			if (this.blinkCounter % 3 == 0) {
				this.showOpponentShots = !this.showOpponentShots;
			}
			// falls through
		case 3:
		case 5:
		case 8:
		case 11:
		case 13:
		case 15:
		case 17:
			if (this.blinkCounter % 3 != 0) {
				return;
			}

			this.opponentIcon.nextFrame();
			this.playerIcon.setFrame(0);
			return;
		case 7:
			if (this.blinkCounter % 3 == 0) {
				if (this.playerTurn) {
					this.playerIcon.nextFrame();
					this.opponentIcon.setFrame(0);
					return;
				}

				this.opponentIcon.nextFrame();
				this.playerIcon.setFrame(0);
				return;
			}
			return;
		case 29:
			if (this.blinkCounter % 3 == 0) {
				this.showPlayerShots = !this.showPlayerShots;
			}
			break;
		default:
			return;
		}

		if (this.blinkCounter % 3 == 0) {
			this.playerIcon.nextFrame();
			this.opponentIcon.setFrame(0);
		}
	}

	private void recenterPlayerBoard() {
		int oldX = this.player.offsetX;
		int oldY = this.player.offsetY;
		this.player.offsetX = this.startX;
		this.player.offsetY = this.startY;
		// During placement, while ships remain, scrollToFit gets true; otherwise false.
		if (state == 2 && this.player.currentShipIndex < this.player.ships.length) {
			this.player.scrollToFit(true);
		} else {
			this.player.scrollToFit(false);
		}

		// The opponent board is moved by the same delta, so the gap between the boards is kept.
		this.opponent.offsetX = this.opponent.offsetX + (this.player.offsetX - oldX);
		this.opponent.offsetY = this.opponent.offsetY + (this.player.offsetY - oldY);
	}

	/**
	 * Applies one key or button action to the current state. Queued keys reach it from update()
	 * and taps from pointerPressed. In state 4 it moves a cursor or fires; in the dialog states it
	 * advances or forwards the key to the open box.
	 */
	private void handleAction(int var1) {
		switch(state) {
		case 2:
			this.blinkTicks = 0;
			this.player.onKey(var1);
			// After each placement key the cursor jumps to the start cell of the ship now being
			// placed.
			if (this.player.currentShipIndex < this.player.ships.length) {
				this.player.cursorX = this.player.ships[this.player.currentShipIndex].getStartX();
				this.player.cursorY = this.player.ships[this.player.currentShipIndex].getStartY();
			}

			this.recenterPlayerBoard();
			return;
		case 4:
			if (!this.inputBusy) {
				switch(var1) {
				case 15:
				case 50:
					if (this.playerTurn) {
						// Each direction answers to two codes. Cursors stay inside 0 to 9 on both
						// axes, and a key at the edge does nothing.
						if (this.player.cursorY != 0) {
							this.player.cursorY--;
							return;
						}
						break;
					}

					if (this.opponent.cursorY != 0) {
						this.opponent.cursorY--;
						return;
					}
					break;
				case 16:
				case 54:
					if (this.playerTurn) {
						if (this.player.cursorX < 9) {
							this.player.cursorX++;
							return;
						}
						break;
					}

					if (this.opponent.cursorX < 9) {
						this.opponent.cursorX++;
						return;
					}
					break;
				case 17:
				case 56:
					if (this.playerTurn) {
						if (this.player.cursorY < 9) {
							this.player.cursorY++;
							return;
						}
						break;
					}

					if (this.opponent.cursorY < 9) {
						this.opponent.cursorY++;
						return;
					}
					break;
				case 18:
				case 52:
					if (this.playerTurn) {
						if (this.player.cursorX != 0) {
							this.player.cursorX--;
							return;
						}
						break;
					}

					if (this.opponent.cursorX != 0) {
						this.opponent.cursorX--;
						return;
					}
					break;
				case 21:
				case 53:
					// Fires only at a cell the opponent board accepts. locked then blocks further
					// keys and taps until a later state clears it.
					if (this.opponent.canShootAt(this.opponent.cursorX, this.opponent.cursorY)) {
						this.locked = true;
						this.previousResult = this.currentCell;
						this.lastShotResult = this.opponent.shootAt(this.opponent.cursorX, this.opponent.cursorY);
						this.currentCell = this.lastShotResult;
						this.shotCount++;
						if (this.lastShotResult == 3) {
							this.missCount++;
						} else if (this.lastShotResult == 4 || this.lastShotResult == 5) {
							this.hitCount++;
						}

						this.achievementPending = false;
						if (this.lastShotResult == 3) {
							this.sinkStreak = 0;
						}

						// Builds a new award list for this shot. Award 1 is for a hit with the
						// very first shot, award 2 for a hit right after a result of 5, awards 3
						// to 6 by sink streak, and award 10 for sinking a ship after the computer
						// has sunk one.
						Vector var2 = new Vector();
						if (this.shotCount == 1 && this.hitCount == 1) {
							this.achievementCount++;
							var2.addElement(new Integer(1));
							this.achievementPending = true;
						}

						if (this.previousResult == 5 && (this.lastShotResult == 4 || this.lastShotResult == 5)) {
							this.achievementCount++;
							var2.addElement(new Integer(2));
							this.achievementPending = true;
						}

						boolean sank = false;
						if (this.opponent.isSunkAt(this.opponent.cursorX, this.opponent.cursorY)) {
							this.sinkStreak++;
							sank = true;
						}

						if (sank) {
							switch(this.sinkStreak) {
							case 1:
								this.achievementCount++;
								var2.addElement(new Integer(3));
								this.achievementPending = true;
								break;
							case 2:
								this.achievementCount++;
								var2.addElement(new Integer(4));
								this.achievementPending = true;
								break;
							case 3:
								this.achievementCount++;
								var2.addElement(new Integer(5));
								this.achievementPending = true;
								break;
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
								this.achievementCount++;
								var2.addElement(new Integer(6));
								this.achievementPending = true;
								break;
							default:
								break;
							}
						}

						if (this.computerSankShip
								&& this.opponent.isSunkAt(this.opponent.cursorX, this.opponent.cursorY)) {
							this.computerSankShip = false;
							this.achievementCount++;
							var2.addElement(new Integer(10));
							this.achievementPending = true;
						}

						// Replacing the queue drops any ids left from an earlier shot. The first
						// new id is shown now, and states 24 and 25 remove ids from the queue
						// later.
						this.achievementQueue = var2;
						if (this.achievementQueue.size() > 0) {
							this.achievementId = (Integer) this.achievementQueue.elementAt(0);
							this.showAchievement();
						}

						// State 18 plays the fire animation on the opponent board before state 4
						// handles the result.
						state = 18;
						return;
					}
					break;
				case 51:
					if (GameCanvas.unlockAll) {
						state = 20;
						this.showEndMessage();
						return;
					}
					break;
				case 55:
					if (GameCanvas.unlockAll) {
						// hintShown is the same flag a defeat sets, so this path gives the losing
						// end message and result title.
						this.hintShown = true;
						state = 20;
						this.showEndMessage();
					}
					break;
				default:
					break;
				}
			}
			break;
		case 5:
			if (this.inputBusy) {
				return;
			}
			break;
		case 6:
			// Because of && binding tighter than ||, keys 19, 21 and 53 always confirm, while 17
			// and 56 confirm only while the box is active. Any other key scrolls the box.
			if (this.infoBox.isActive() && (var1 == 17 || var1 == 56) || var1 == 19
					|| var1 == 21 || var1 == 53) {
				// Confirming the intro starts placement: the first ship is placed horizontally at
				// cell 5,5, and the two buttons are centred in the left and right halves above the
				// back sprite.
				this.player.setShowShips(true);
				this.player.currentShipIndex = 0;
				this.player.ships[this.player.currentShipIndex].setPlaced(true);
				this.player.ships[this.player.currentShipIndex].setHorizontal(true);
				this.player.ships[this.player.currentShipIndex].setStartX(5);
				this.player.ships[this.player.currentShipIndex].setStartY(5);
				this.player.showHintMarker(true);
				this.player.refreshShips();
				state = 2;
				this.button1X = (GameCanvas.centerX - this.buttonSprite.getWidth()) / 2;
				this.button1Y = GameCanvas.screenHeight - GameCanvas.backSprite.getHeight()
						- this.buttonSprite.getHeight();
				this.button2X = GameCanvas.centerX + (GameCanvas.centerX - this.buttonSprite.getWidth()) / 2;
				this.button2Y = GameCanvas.screenHeight - GameCanvas.backSprite.getHeight()
						- this.buttonSprite.getHeight();
				return;
			}

			this.infoBox.handleKey(var1);
			return;
		case 7:
		case 8:
		case 9:
			return;
		case 19:
			state = 20;
			this.showEndMessage();
			return;
		case 20:
			if (this.infoBox.isActive() && (var1 == 17 || var1 == 56) || var1 == 19
					|| var1 == 21 || var1 == 53) {
				if (this.mode == 0 && !this.hintShown) {
					// The level-number title is used only in mode 0 when hintShown is false;
					// otherwise text 157 is used.
					this.resultTitle = GameCanvas.replaceTag(GameCanvas.texts[93], "[X]", "" + (this.level + 1));
				} else {
					this.resultTitle = GameCanvas.texts[157];
				}

				if (this.isLevelUnlocked() && !this.hintShown) {
					// The stage name comes from a text index counted down from 154 by level. Level
					// 3 uses 154 - 2 - 1 = 151.
					String var5 = GameCanvas.replaceTag(GameCanvas.texts[154], "[ST]",
							GameCanvas.texts[154 - (this.level + 1) / 2 - 1]);
					this.characterSprite.setFrame(2);
					this.infoBox.show(var5, null, 1, GameCanvas.font, GameCanvas.boldFont, 1);
					state = 35;
					return;
				}

				state = 21;
				return;
			}

			this.infoBox.handleKey(var1);
			return;
		case 21:
			// A key during the countdown skips it and shows the final score at once.
			this.score = this.computeScore(this.elapsedTime);
			this.countdownTime = 0L;
			state = 23;
			return;
		case 22:
			this.score = this.computeScore(this.elapsedTime);
			this.countdownTime = 0L;
			state = 23;
			return;
		case 23: {
			String var4 = GameCanvas.levelStore.getCost() + " " + GameCanvas.levelStore.getCurrency();
			// texts[210] is overwritten only long enough for show() to use it, then restored, so
			// the [Cost] tag stays in the template for the next call.
			String var3 = GameCanvas.texts[210];
			GameCanvas.texts[210] = GameCanvas.replaceTag(GameCanvas.texts[210], "[Cost]", var4);
			this.tutorialBox.show(GameCanvas.texts[158] + "\n" + GameCanvas.texts[210], null, 1, GameCanvas.font,
					GameCanvas.boldFont, 17);
			state = 36;
			GameCanvas.texts[210] = var3;
			return;
		}
		case 24:
			this.achievementPending = false;
			if (!this.achievementBox.isActive() && var1 != 19 && var1 != 21 && var1 != 53
					|| this.achievementBox.isLocked() && (var1 == 15 || var1 == 17 || var1 == 50 || var1 == 56)) {
				this.achievementBox.handleKey(var1);
				return;
			}

			// A non-empty queue moves to state 25, where the next id is shown.
			if (this.achievementQueue.size() > 0) {
				state = 25;
				return;
			}

			// Ids 7 and 8 are given when the opponent's last ship sinks, so after them the game
			// goes to the end message instead of back to play.
			if (this.achievementId != 7 && this.achievementId != 8) {
				this.buttonSprite.setVisible(true);
				state = 4;
			} else {
				state = 20;
				this.showEndMessage();
			}

			this.achievementId = -1;
			return;
		case 25:
			if (!this.achievementBox.isActive() && var1 != 19 && var1 != 21 && var1 != 53
					|| this.achievementBox.isLocked() && (var1 == 15 || var1 == 17 || var1 == 50 || var1 == 56)) {
				this.achievementBox.handleKey(var1);
				return;
			}

			if (this.achievementQueue.size() > 0) {
				this.achievementId = (Integer) this.achievementQueue.elementAt(0);
				this.achievementQueue.removeElementAt(0);
				this.showAchievement();
				return;
			}

			if (this.achievementId != 7 && this.achievementId != 8) {
				this.buttonSprite.setVisible(true);
				state = 4;
			} else {
				state = 20;
				this.showEndMessage();
			}

			this.achievementId = -1;
			return;
		// Each tutorial step shows its next text and turns the value it explains back on. Steps 27
		// to 30 had been blinking that value.
		case 26:
			if (this.tutorialKey(var1)) {
				this.tutorialBox.show(GameCanvas.texts[103], null, 1, GameCanvas.font, GameCanvas.boldFont, 1);
				state = 27;
				return;
			}
			break;
		case 27:
			if (this.tutorialKey(var1)) {
				this.tutorialBox.show(GameCanvas.texts[104], null, 1, GameCanvas.font, GameCanvas.boldFont, 1);
				state = 28;
				this.showTime = true;
				return;
			}
			break;
		case 28:
			if (this.tutorialKey(var1)) {
				this.tutorialBox.show(GameCanvas.texts[105], null, 1, GameCanvas.font, GameCanvas.boldFont, 1);
				state = 29;
				this.showHits = true;
				return;
			}
			break;
		case 29:
			if (this.tutorialKey(var1)) {
				this.tutorialBox.show(GameCanvas.texts[106], null, 1, GameCanvas.font, GameCanvas.boldFont, 1);
				state = 30;
				this.showPlayerShots = true;
				return;
			}
			break;
		case 30:
			if (this.tutorialKey(var1)) {
				this.tutorialBox.show(GameCanvas.texts[105], null, 1, GameCanvas.font, GameCanvas.boldFont, 1);
				state = 10;
				this.showOpponentShots = true;
				return;
			}
			break;
		case 33:
			if (this.tutorialKey(var1)) {
				// Tutorial mode reaches here after placement, and state 3 then starts the shooting
				// phase.
				state = 3;
				return;
			}
			break;
		case 34:
			if (this.tutorialKey(var1)) {
				state = 10;
				this.showOpponentShots = true;
				return;
			}
			break;
		case 35:
			if (this.infoBox.isActive() && (var1 == 17 || var1 == 56) || var1 == 19
					|| var1 == 21 || var1 == 53) {
				if (this.mode == 0 && !this.hintShown) {
					this.resultTitle = GameCanvas.replaceTag(GameCanvas.texts[93], "[X]", "" + (this.level + 1));
				} else {
					this.resultTitle = GameCanvas.texts[157];
				}

				state = 21;
				return;
			}

			this.infoBox.handleKey(var1);
			return;
		case 36:
			// On the store offer, the scroll keys move the box text, 19 leads to state 37 and 20
			// leads to state 10. Both end the screen.
			switch(var1) {
			case 15:
			case 17:
			case 50:
			case 56:
				this.tutorialBox.handleKey(var1);
				return;
			case 19:
				state = 37;
				return;
			case 20:
				state = 10;
				break;
			default:
				break;
			}
			return;
		case 37:
			return;
		default:
			break;
		}
	}

	/**
	 * Returns true when the key should move the tutorial on. An unlocked box moves on with any
	 * key. A locked box moves on with 19, 21 or 53, or with any key except 15 while active; any
	 * other key scrolls the box instead.
	 */
	private boolean tutorialKey(int key) {
		if (this.tutorialBox.isLocked()) {
			if (this.tutorialBox.isActive() && key != 15 || key == 19 || key == 21 || key == 53) {
				return true;
			}

			this.tutorialBox.handleKey(key);
			return false;
		}

		return true;
	}

	/**
	 * Formats milliseconds by size: under an hour as "mm:ss", under a day as hours "." zero-padded
	 * minutes, and otherwise as zero-padded days "," hours. For example, 125000 gives "02:05" and
	 * 3780000 gives "1.03".
	 */
	private static String formatTime(long ms) {
		String text;
		if (ms < 3600000L) {
			long seconds = ms % 60000L / 1000L;
			long minutes = ms / 60000L;
			text = (minutes < 10L ? "0" + minutes : "" + minutes) + ":"
					+ (seconds < 10L ? "0" + seconds : "" + seconds);
		} else if (ms < 86400000L) {
			long minutes = ms % 3600000L / 60000L;
			long hours = ms / 3600000L;
			text = (hours < 0L ? "0" + hours : "" + hours) + "."
					+ (minutes < 10L ? "0" + minutes : "" + minutes);
		} else {
			long hours = ms % 86400000L / 3600000L;
			long days = ms / 86400000L;
			text = (days < 10L ? "0" + days : "" + days) + ","
					+ (hours < 0L ? "0" + hours : "" + hours);
		}

		return text;
	}

	/**
	 * Puts the title for achievementId (text 128 + id) into item 0 and adds its body (text 116 +
	 * id). For example, id 3 uses texts 131 and 119.
	 */
	private void showAchievement() {
		MenuItem[] items = this.achievementBox.getItems();
		MenuOption[] titleOptions = new MenuOption[1];
		titleOptions[0] = new TextOption(GameCanvas.texts[128 + this.achievementId], 1, GameCanvas.font,
				GameCanvas.boldFont, 100);
		titleOptions[0].setStyle(1);
		items[0] = new MenuItem(this.achievementBox.getContentWidth(), titleOptions);
		this.achievementBox.setItems(items, 3);
		MenuOption[] bodyOptions = new MenuOption[1];
		bodyOptions[0] = new TextOption(GameCanvas.texts[116 + this.achievementId], 1, GameCanvas.font,
				GameCanvas.boldFont, 100);
		bodyOptions[0].setStyle(1);
		MenuItem bodyItem = new MenuItem(this.achievementBox.getWidth(), bodyOptions);
		this.achievementBox.addItem(bodyItem);
	}

	/**
	 * Moves the arrow 2 pixels a tick and turns it around once it passes either bound, so it can
	 * go up to 2 pixels past them. It is centred over the icon explained in states 27 to 30 and
	 * hidden in any other state.
	 */
	private void updateArrow() {
		this.arrowSprite.setFrame(3);
		int arrowX = 0;
		if (this.arrowMovingDown) {
			this.arrowY += 2;
			if (this.arrowY > this.arrowMaxY) {
				this.arrowMovingDown = false;
			}
		} else {
			this.arrowY -= 2;
			if (this.arrowY < this.arrowMinY) {
				this.arrowMovingDown = true;
			}
		}

		this.arrowSprite.setVisible(true);
		// the arrow points at the status bar icon the tutorial step explains
		if (state == 27) {
			arrowX = this.timeIcon.getX() + this.timeIcon.getWidth() / 2 - this.arrowSprite.getWidth() / 2;
		} else if (state == 28) {
			arrowX = this.hitsIcon.getX() + this.hitsIcon.getWidth() / 2 - this.arrowSprite.getWidth() / 2;
		} else if (state == 30) {
			arrowX = this.opponentIcon.getX() + this.opponentIcon.getWidth() / 2 - this.arrowSprite.getWidth() / 2;
		} else if (state == 29) {
			arrowX = this.playerIcon.getX() + this.playerIcon.getWidth() / 2 - this.arrowSprite.getWidth() / 2;
		} else {
			this.arrowSprite.setVisible(false);
		}

		this.arrowSprite.setFrame(3);
		this.arrowSprite.setPosition(arrowX, this.arrowY);
	}

	/**
	 * True when the player has solved exactly level + 1 levels, the level is odd and below 19. It
	 * then also sets unlockedStage, so calling it changes state: level 3 with 4 solved sets stage
	 * 2.
	 */
	public final boolean isLevelUnlocked() {
		if (this.solvedCount == this.level + 1 && this.level % 2 == 1 && this.level < 19) {
			unlockedStage = (this.level + 1) / 2;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks the end-of-game text and character frame from the mode and hintShown. Mode 0 uses
	 * texts 109 and 110, and other modes use 155 and 156. When hintShown is set, frame 1 and the
	 * second text of the pair are used.
	 */
	private void showEndMessage() {
		if (this.mode == 0) {
			if (this.hintShown) {
				this.characterSprite.setFrame(1);
				this.infoBox.show(GameCanvas.texts[110], null, 1, GameCanvas.font, null, 1);
				return;
			}

			this.characterSprite.setFrame(2);
			this.infoBox.show(GameCanvas.texts[109], null, 1, GameCanvas.font, null, 1);
			return;
		}

		if (this.hintShown) {
			this.characterSprite.setFrame(1);
			this.infoBox.show(GameCanvas.texts[156], null, 1, GameCanvas.font, null, 1);
			return;
		}

		this.characterSprite.setFrame(2);
		this.infoBox.show(GameCanvas.texts[155], null, 1, GameCanvas.font, null, 1);
	}
}
