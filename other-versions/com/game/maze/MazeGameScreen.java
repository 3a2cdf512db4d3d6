/*
 * Runs one round of a turn-based game on two 10x10 boards held by two MazeActor objects: one is
 * shot at from the player's cursor, the other from cursor cells a MazeSolver picks. The round
 * includes camera pans, hit, miss and sink animations, reward pop-ups, a tutorial and a final
 * score sheet. All control lives in the static state number. onKey only stores one pending key;
 * update() consumes it through a per-state switch and then runs a loop in which transient states
 * chain several steps in one frame; paintScene() draws what the current state needs. start() must
 * run before update or paint because it builds the actors, the solver, the sprites and the dialog
 * boxes, and unloadLevel() releases them per stage. Rewards are queued as ids in optionList and
 * shown one at a time in resultBox, time is counted only while the game waits for input, and
 * settings plus a per-cell count grid are stored as text records through GameUtil.
 */
package com.game.maze;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.SaveRecord;

/** 游戏主界面 */
public final class MazeGameScreen {
	/**
	 * Incremented by both update() and tick(); the background code uses it modulo 3 to move
	 * sprites and modulo 2 to advance their frames.
	 */
	private int frameCount;// 控制动画计算帧率
	private int level;// 当前关数
	/**
	 * Value 2 sends the round through the tutorial states, and value 0 chooses the numbered-level
	 * header and result texts.
	 */
	private int mode;// 模式保存
	/**
	 * Static so the static paintBackground can read it; 0, 1 and 2 pick the scenery, sprite masks
	 * and close-button ids.
	 */
	public static int stage;// 当前场景
	private boolean paused = false;// 暂停标志
	/**
	 * Ping-pong sequence of 12 entries, so looping with nextFrame runs 0 up to 6 and back down
	 * without a jump.
	 */
	private static int[] walkFrames = {0,1,2,3,4,5,6,5,4,3,2,1};
	/**
	 * Top-left origin of the scatter field; initSprites resets both values before placing sprites
	 * relative to them.
	 */
	private static int scrollX = -GameUtil.screenWidth/10;// 背景随机点起始坐标
	private static int scrollY = -GameUtil.screenHeight;
	/**
	 * Holds 33 x,y pairs. initSprites repeats the whole set in a 3-column by 4-row block of tiles,
	 * each tile 176 wide and 160 tall, and multiplies every y by 4.
	 */
	private static int[] spawnCoords = { // 随机点坐标列表
		4,3, 37,3, 102,7, 125,4, 157,4, 21,27, -3,42, 43,42,
		127,34, 155,37, 170,30, 138,52, 16,70, 41,70, 50,70,
		60,70, 105,70, 155,80, 168,82, 75,88, 63,94, 35,105,
		88,105, 116,105, 6,130, 45,130, 117,127, 133,124, 145,127,
		48,155, 63,155, 95,155, 150,155
	};
	/**
	 * Precedence makes this (33 * 3) << 2 = 396 sprites placed from the pairs (33 per tile, 12
	 * tiles), plus 20 placed at random, 416 in total.
	 */
	private static int spriteTotal = (spawnCoords.length/2 * 3 << 2) + 20;// 主显示随机点数（含20个完全随机的点）
	private static int[] spawnOffsets = {24,68, 122,122};// 副随机点坐标列表
	/**
	 * Two pairs repeated over the same 12 tiles give 2 * 3 << 2 = 24 dot sprites.
	 */
	private static int spriteCountB = spawnOffsets.length/2 * 3 << 2;// 副显示随机点数
	/**
	 * A 10x10 grid of counts loaded by loadSetting(7); saveProgress adds one to each cell where
	 * the enemy board holds 1, 4 or 5, then persists it.
	 */
	public static int[][] hitGrid;// 踩踏计数
	public boolean hintUsed;
	public static int bonusCount;
	public static String message = null;
	public int score;
	/**
	 * The board that the player's fire keys shoot at; its cursor follows the arrow keys when
	 * playerTurn is false.
	 */
	private MazeActor player;
	/**
	 * The board that fires at cells taken from solver.nextShot(); layoutScroll and most camera
	 * math are centred on it.
	 */
	private MazeActor enemy;
	/**
	 * Grows only in state 4 while it waits for input, so animations, pans, dialogs and pauses are
	 * left out of the time shown and scored.
	 */
	private long elapsedMs = 0L;// 经过的时间
	private long lastTickMs = 0L;
	private long startMs = 0L;
	/**
	 * Toggled at the end of each camera pan; it picks which cursor the arrow keys move and which
	 * pan branch state 7 runs.
	 */
	private boolean playerTurn;// 轮次开关
	/**
	 * The four home positions are captured in start() before anything moves; later centring code
	 * temporarily puts a board back home to compute a target.
	 */
	private int enemyHomeX;
	private int enemyHomeY;
	private int playerHomeX;
	private int playerHomeY;
	private int stepCount;
	/**
	 * Target of the current camera pan, set in states 8 and 9; state 7 stops and snaps both boards
	 * once this point is reached or passed.
	 */
	private int limitX;
	private int limitY;
	/**
	 * Static state number read by paintScene, update, layoutHud, isBoardActive and isPlaying; key
	 * states include 2 ship placement, 4 waiting for the player, 5 enemy phase, 7 pan, 20 to 23
	 * result sheet, 24 and 25 reward pop-up, 26 to 34 tutorial and 36 purchase prompt.
	 */
	public static int state;// 当前游戏状态
	private MazeSolver solver;
	private boolean enemyActive;
	/**
	 * Set at the top of every state 4 pass and cleared when that pass settles, so arrow and fire
	 * keys are ignored while state 4 is resolving.
	 */
	private boolean processing;
	/**
	 * Result code returned by shoot(): 3 counts as a miss, 4 or 5 as a hit, and -1 means no fresh
	 * result is waiting.
	 */
	private short lastTile;// 最后一次的结果
	/**
	 * Rising background sprites; entries are never null after initSprites, but the loops still
	 * stop at or skip null entries.
	 */
	private Sprite[] scatterSprites;// 背景随机点
	private Sprite[] dotSprites;
	private Sprite hudIcon;
	private Random random = null;
	/**
	 * True during the player's phase of state 4; a player miss hands the phase to the enemy by
	 * clearing this and setting enemyActive.
	 */
	private boolean playerActive;
	/**
	 * Set after a hit or sink animation so the next state 4 or 5 pass marks the cell on the board
	 * before going on.
	 */
	private boolean pendingMove;
	/**
	 * While set, onKey drops every key; it is raised when the player fires and lowered again in
	 * states 9, 14 and 24 and when the player's board is all sunk.
	 */
	private boolean moveFlag;// 动画进行中，不接受按键
	private boolean inputPending;
	/**
	 * Holds the sentinel 998877 when no key is waiting; onKey never stores that value.
	 */
	private int pendingKey;
	/**
	 * Set when the enemy shot animation finishes so the next state 5 pass branches on lastTile
	 * into the miss or hit animation.
	 */
	private boolean justArrived;
	private Sprite[] markerSprites;
	private Sprite[] rowSpritesA;
	private Sprite[] rowSpritesB;
	private Sprite[] rowSpritesC;
	private Sprite gapSprite;
	private Sprite wallSprite;
	private Sprite treeSprite;
	private Sprite bushSprite;
	private Sprite gateSprite;
	private Sprite roofSprite;
	private Sprite doorSprite;
	private Sprite barSprite;// 底部状态栏背景
	private int hudHeight;
	private Sprite labelSprite1;
	private Sprite labelSprite2;
	private Sprite labelSprite3;
	private Sprite labelSprite4;
	private Sprite tileSprite;
	private Sprite closeButton;
	/**
	 * Set in state 5 when an enemy shot lands on a cell holding 5 and enemy.allSunk() is true;
	 * state 4 then goes straight to state 19.
	 */
	private boolean reachedGoal;
	private int waitTicks;
	/**
	 * Incremented once per layoutHud call while not paused, and every blink or label animation
	 * tests it modulo 3.
	 */
	private int hintTicks;
	private InfoBox infoBox;// 信息框
	private InfoBox resultBox;// 奖励框
	private InfoBox choiceBox;// 教程框
	private Sprite cursorSprite;
	private String timeString;// 时间字符串
	/**
	 * Score shown on the sheet and returned by getElapsed; during the countdown it holds the
	 * difference between two elapsedScore values.
	 */
	private long scoreTime;
	/**
	 * Countdown value for the score sheet: state 21 loads it from elapsedMs and state 22 lowers it
	 * by 1000 per frame.
	 */
	private long remainingMs;
	private int moveCount;// 步数
	private int playerHits;
	private int playerMisses;
	private int enemyHits;
	private int enemyMisses;
	private int bonusPoints;
	/**
	 * Copy of lastCell taken just before the player's new shot, so reward 2 can test the result of
	 * the previous shot.
	 */
	private short lastStep;
	/**
	 * Counts player shots that sink something; it restarts only on a miss, and its value picks
	 * reward 3, 4, 5 or 6.
	 */
	private int sinkStreak;
	private short lastCell;
	/**
	 * Becomes true after an enemy shot that sinks something and stays true until the player's next
	 * sinking shot claims reward 10.
	 */
	private boolean extraTurn;
	private short lastTileType;
	/**
	 * Id of the reward currently shown; refreshOptions reads texts 128 + id and 116 + id, and ids
	 * 7 and 8 end the round after the pop-up.
	 */
	private int currentOption;
	private boolean bonusEarned;
	/**
	 * Vector of Integer reward ids; each player shot replaces it, and state 4 appends the meet,
	 * pass, line and all-sunk rewards to it.
	 */
	private Vector optionList;// 待显示的奖励队列
	/**
	 * The meetBonus, passBonus and lineBonus flags make their rewards fire at most once per round;
	 * start() clears them.
	 */
	private boolean meetBonus;
	private boolean passBonus;
	private boolean lineBonus;
	private Sprite titleSprite;
	/**
	 * Each flag gates one number in paintHud; the tutorial states toggle them to blink the number
	 * they explain.
	 */
	private boolean showLabel1;// 底部状态栏显示开关
	private boolean showLabel2;
	private boolean showLabel3;
	private boolean showLabel4;
	/**
	 * Vertical range in which updateCursor bobs the tutorial arrow; cursorMin is the upper,
	 * smaller y.
	 */
	private int cursorMin;
	private int cursorMax;
	private int cursorY;
	private boolean cursorMovingDown;
	private Sprite flagSprite;
	private Sprite poleSprite;
	private String dialogText;
	/**
	 * Screen positions for the three stage 2 marker sprites, built from 30x30 grid points by
	 * scaleCoords.
	 */
	private int[][] coinsA;
	private int[][] coinsB;
	private int[][] coinsC;
	/**
	 * Base offsets for the stage 2 gate and roof sprites, which paintBoard shifts by a fraction of
	 * the enemy board position.
	 */
	private int mapX;
	private int mapY;
	private int mapStepX;
	private int mapStepY;
	private int tickCounter = 0;
	/**
	 * Sprite ids marked as kept in every stage by buildMask; maskA, maskB and maskC add the ids
	 * for stages 0, 1 and 2.
	 */
	private short[] commonSpriteIds = {27,25,26,76,42,123,124,97,106,81,71,52,35,102,41,108,34,118,140,64,91,107};
	private short[] maskA = {22,59,58,57,56,87,86,94,85,74,46,121,30,33,115,117,20,127,101,51,38,130,111,77,45,138,105,75,70,135,114,82,65,98,90};
	private short[] maskB = {21,55,54,53,63,62,61,95,60,93,92,139,39,120,30,32,143,20,126,100,50,37,129,110,73,44,137,104,89,69,134,113,80,67,98,90};
	private short[] maskC = {23,28,48,96,144,146,145,119,84,31,142,141,19,125,99,49,36,128,109,72,43,136,103,88,68,133,112,79,66,98,90};

	/** 释放当前场景的关闭按钮 */
	public final void releaseSprites(int stageId) {
		// Uses the same stage-to-id pairing as loadSprites and buildLevel (22, 21, 23), so each
		// release matches the sprite that was loaded.
		switch (stageId) {
			case 0:
				GameUtil.releaseSprite(22);
				closeButton = null;
				return;
			case 1:
				GameUtil.releaseSprite(21);
				closeButton = null;
				return;
			case 2:
				GameUtil.releaseSprite(23);
				closeButton = null;
				break;
			default:
				break;
		}
	}

	/** 载入场景的关闭按钮与信息框 */
	public final void loadSprites(int stageId) {
		// stageId must be 0, 1 or 2; any other value leaves closeButton unset, and the infoBox
		// sizing below reads it.
		switch (stageId) {
			case 0:
				closeButton = GameUtil.loadSprite(22);
				closeButton.setPosition(GameUtil.screenWidth-GameUtil.screenWidth/10-closeButton.getWidth(), GameUtil.screenHeight/15);
				break;
			case 1:
				closeButton = GameUtil.loadSprite(21);
				closeButton.setPosition(GameUtil.screenWidth-GameUtil.screenWidth/10-closeButton.getWidth(), GameUtil.screenHeight/15);
				break;
			case 2: {
				closeButton = GameUtil.loadSprite(23);
				closeButton.setPosition(GameUtil.screenWidth-GameUtil.screenWidth/10-closeButton.getWidth(), GameUtil.screenHeight/15);
				markerSprites = new Sprite[3];
				markerSprites[0] = GameUtil.loadSprite(144);
				markerSprites[1] = GameUtil.loadSprite(146);
				markerSprites[2] = GameUtil.loadSprite(145);
				// Lists every cell of a 30x30 grid as int pairs, and three point sets are taken
				// from it for the three marker sprites.
				Vector totalPositions = new Vector();
				for (int x=0; x<30; x++)
					for (int y=0; y<30; y++) totalPositions.addElement(new int[]{x,y});
				int[][] evenCoins = Bresenham.pickSpacedPoints(totalPositions, 10, 1);
				int[][] odd9Coins = Bresenham.pickSpacedPoints(totalPositions, 15, 1);
				int[][] odd5Coins = Bresenham.pickSpacedPoints(totalPositions, 20, 1);
				// scaleCoords turns the grid points into pixel positions for paintCoins and the
				// stage 2 branch of paintBoard.
				coinsA = scaleCoords(evenCoins, 30, 30);
				coinsB = scaleCoords(odd9Coins, 30, 30);
				coinsC = scaleCoords(odd5Coins, 30, 30);
				break;
			}
			default:
				break;
		}
		// Reads the table height of sprite 26, the id buildLevel loads as barSprite, so the box
		// can be sized without the bar being loaded.
		hudHeight = GameUtil.spriteSizes[26][1];
		// Width is 4/5 of the screen; height runs from just under the close button down to one and
		// a half HUD heights above the bottom, plus 4. Example: screen 320 tall, close button
		// ending at 40, HUD 30 gives 320 - 40 - 30 - 15 + 4 = 239.
		infoBox = new InfoBox((GameUtil.screenWidth << 2) / 5,
				GameUtil.screenHeight-closeButton.getY()-closeButton.getHeight()-hudHeight-hudHeight/2 + 4);
		infoBox.setPosition(GameUtil.screenWidth/10, closeButton.getY() + closeButton.getHeight());
	}

	/** 显示购买信息 */
	public final void showPurchaseInfo(int item) {
		// Item 1 selects one text and title pair; any other value selects the second pair.
		String text = item == 1 ? GameUtil.texts[184] : GameUtil.texts[185];
		String title = GameUtil.texts[176] + " " + (item == 1 ? GameUtil.texts[173] : GameUtil.texts[174]);
		SaveRecord[] items = GameUtil.shop.getItems();
		String price = "";
		for (int i=0; i<items.length; i++) {
			// Matches by parsing each record id as an int, so every id in the shop list has to be
			// numeric.
			if (Integer.parseInt(items[i].getId()) == item) {
				price = GameUtil.shop.getPrice(items[i].getId()) + " " + GameUtil.shop.getCurrency();
				break;
			}
		}
		// 没有对应价格时使用第一项
		if (price != null && price.length() == 0) {
			// When no id matches, the price of the first record is used, which needs at least one
			// record in the list.
			price = GameUtil.shop.getPrice(items[0].getId()) + " " + GameUtil.shop.getCurrency();
		}
		// Fills the [Cost] placeholder of text 210 with the price string in a new string, leaving
		// the template untouched.
		infoBox.setText(text + "\n" + GameUtil.replace(GameUtil.texts[210], "[Cost]", price), title, 1,
				GameUtil.font, null, 1);
	}

	/** 卸载层次游戏数据 */
	public final void unloadLevel(int stageId) {
		// Both actors release their own stage sprites first; the shared HUD sprites follow, then
		// the per-stage scenery in the same groups buildLevel loaded.
		enemy.release(stageId);
		player.release(stageId);
		GameUtil.releaseSprite(27);
		hudIcon = null;
		GameUtil.releaseSprite(25);
		titleSprite = null;
		GameUtil.releaseSprite(26);
		barSprite = null;
		GameUtil.releaseSprite(76);
		tileSprite = null;
		switch (stageId) {
			case 0:
				GameUtil.releaseSprite(87); GameUtil.releaseSprite(86);
				rowSpritesA[0] = null;
				rowSpritesA[1] = null;
				rowSpritesA = null;
				GameUtil.releaseSprite(57); GameUtil.releaseSprite(56);
				rowSpritesB[0] = null;
				rowSpritesB[1] = null;
				rowSpritesB = null;
				GameUtil.releaseSprite(59); GameUtil.releaseSprite(58);
				rowSpritesC[0] = null;
				rowSpritesC[1] = null;
				rowSpritesC = null;
				GameUtil.releaseSprite(94); GameUtil.releaseSprite(85);
				gapSprite = null;
				wallSprite = null;
				GameUtil.releaseSprite(74); GameUtil.releaseSprite(46);
				treeSprite = null;
				bushSprite = null;
				GameUtil.releaseSprite(22);
				closeButton = null;
				break;
			case 1:
				rowSpritesA = null;
				// Stage 1 never builds rowSpritesA, so only the reference is cleared here.
				GameUtil.releaseSprite(63); GameUtil.releaseSprite(62); GameUtil.releaseSprite(61); GameUtil.releaseSprite(95); GameUtil.releaseSprite(60);
				rowSpritesB[0] = null;
				rowSpritesB[1] = null;
				rowSpritesB[2] = null;
				rowSpritesB[3] = null;
				rowSpritesB[4] = null;
				rowSpritesB = null;
				// Id 55 is released twice because buildLevel loads it twice, into rowSpritesC[0]
				// and rowSpritesC[2].
				GameUtil.releaseSprite(55); GameUtil.releaseSprite(54); GameUtil.releaseSprite(55); GameUtil.releaseSprite(53);
				rowSpritesC[0] = null;
				rowSpritesC[1] = null;
				rowSpritesC[2] = null;
				rowSpritesC[3] = null;
				rowSpritesC = null;
				GameUtil.releaseSprite(93); GameUtil.releaseSprite(92);
				gapSprite = null;
				wallSprite = null;
				GameUtil.releaseSprite(139); GameUtil.releaseSprite(39);
				treeSprite = null;
				bushSprite = null;
				GameUtil.releaseSprite(21);
				closeButton = null;
				break;
			case 2:
				GameUtil.releaseSprite(28); GameUtil.releaseSprite(48); GameUtil.releaseSprite(96);
				gateSprite = null;
				roofSprite = null;
				doorSprite = null;
				GameUtil.releaseSprite(144); GameUtil.releaseSprite(146); GameUtil.releaseSprite(145);
				markerSprites[0] = null;
				markerSprites[1] = null;
				markerSprites[2] = null;
				markerSprites = null;
				GameUtil.releaseSprite(23);
				closeButton = null;
				break;
			default:
				break;
		}
		GameUtil.releaseSprite(123);
		labelSprite1 = null;
		GameUtil.releaseSprite(124);
		labelSprite2 = null;
		GameUtil.releaseSprite(97);
		labelSprite3 = null;
		GameUtil.releaseSprite(106);
		labelSprite4 = null;
		GameUtil.releaseSprite(81);
		flagSprite = null;
		GameUtil.releaseSprite(71);
		poleSprite = null;
	}

	/** 游戏控制初始化 */
	public final void start(int mode, int stageId, int levelIdx) {
		this.mode = mode;
		this.level = levelIdx;
		stage = stageId;
		this.paused = false;
		// The Random is created once and kept across rounds; initSprites and buildLevel also use
		// it.
		if (null == random) random = new Random();
		playerTurn = true;
		if (this.mode == 1) {
			Math.abs(random.nextInt());
		}
		// Every start counts as a played game, and saveSetting(10, false) writes the new total at
		// once.
		GameUtil.gamesPlayed++;
		saveSetting(10, false);
		enemy = new MazeActor();
		GameUtil.loadProgress += 3;
		player = new MazeActor();
		GameUtil.loadProgress += 3;
		enemy.boardX = 80;
		enemy.boardY = 20;
		// The player board sits two offsetX to the right of the enemy board and two offsetY above
		// it; these starting spots become the home positions.
		player.boardX = enemy.boardX + (player.offsetX << 1);
		player.boardY = enemy.boardY - (player.offsetY << 1);
		enemyHomeX = enemy.boardX;
		enemyHomeY = enemy.boardY;
		playerHomeX = player.boardX;
		playerHomeY = player.boardY;
		stepCount = 0;
		// buildMask reads stage, so stage has to be assigned before this call; it also runs before
		// buildLevel loads this stage's sprites.
		buildMask();
		// buildLevel also loads cursorSprite, which the cursor range below uses, and sets state to
		// 26 in mode 2 or to 6 otherwise.
		buildLevel();
		// The enemy viewport is inset one eighth of the width and 36 px from the top, and leaves
		// 27 + 72 px below.
		enemy.setViewport(GameUtil.screenWidth / 8, 36,
				GameUtil.screenWidth * 3/4, GameUtil.screenHeight - 27 - 72);
		GameUtil.loadProgress++;
		player.setViewport(
				(player.offsetX << 1) + GameUtil.screenWidth / 8,
				(-player.offsetY << 1) + GameUtil.screenHeight / 8,
				GameUtil.screenWidth * 3/4, GameUtil.screenHeight * 3/4);
		GameUtil.loadProgress++;
		enemy.setRevealed(false);
		player.setRevealed(false);
		enemy.setCursorVisible(false);
		player.setCursorVisible(true);
		solver = new MazeSolver();
		GameUtil.loadProgress += 2;
		solver.setLevel(level);
		// Starting with lastTile at -1 makes the first state 4 pass treat the round as waiting for
		// input.
		lastTile = -1;
		playerActive = true;
		moveFlag = false;
		justArrived = false;
		waitTicks = 0;
		reachedGoal = false;
		hintTicks = 0;
		hintUsed = false;
		timeString = "";
		scoreTime = 0L;
		moveCount = 0;
		elapsedMs = 0L;
		startMs = 0L;
		lastTickMs = 0L;
		playerMisses = 0;
		playerHits = 0;
		bonusPoints = 0;
		lastStep = 0;
		sinkStreak = 0;
		enemyHits = 0;
		enemyMisses = 0;
		lastCell = 0;
		extraTurn = false;
		currentOption = 0;
		bonusEarned = false;
		meetBonus = false;
		passBonus = false;
		lineBonus = false;
		showLabel1 = true;
		showLabel2 = true;
		showLabel3 = true;
		showLabel4 = true;
		GameUtil.loadProgress++;
		resetInput();
		// The arrow bobs between one and a half and one and an eighth cursor heights above the
		// HUD. Example: screen 320, HUD 30, cursor 16 gives cursorMin 266 and cursorMax 272.
		cursorMin = GameUtil.screenHeight - hudHeight - cursorSprite.getHeight() - cursorSprite.getHeight()/2;
		cursorMax = GameUtil.screenHeight - hudHeight - cursorSprite.getHeight() - cursorSprite.getHeight()/8;
		cursorY = cursorMin;
		cursorMovingDown = true;
	}

	/** 网格坐标换算为屏幕坐标 */
	private static int[][] scaleCoords(int[][] ref, int w, int h) {
		// The w and h arguments are not read; the grid is always taken as 30x30.
		int[][] retArr = new int[ref.length][2];
		for (int i=0; i<ref.length; i++) {
			// Multiplying before dividing keeps precision. Example: screen width 240 and grid x 15
			// give 15 * 240 / 30 = 120, and x 29 gives 232.
			int newX = ref[i][0] * GameUtil.screenWidth/30;
			int newY = ref[i][1] * GameUtil.screenHeight/30;
			retArr[i] = new int[]{newX,newY};
		}
		return retArr;
	}

	/**
	 * Tiles the whole screen with tileSprite; the +1 per axis covers a partial last tile. Example:
	 * width 240 and tile 32 give 7 + 1 = 8 columns reaching 256.
	 */
	private void paintTiles(Graphics g) {
		for (int i=0; i<GameUtil.screenWidth/tileSprite.getWidth()+1; i++)
			for (int j=0; j<GameUtil.screenHeight/tileSprite.getHeight()+1; j++) {
				tileSprite.setPosition(i*tileSprite.getWidth(), j*tileSprite.getHeight());
				tileSprite.paint(g);
			}
	}

	/** 气泡 */
	public final void paintDialog(Graphics g) {
		// The panel starts 20 px above the box, leaving a strip for the title, and reaches 2 px
		// past each of the other sides.
		GameUtil.drawPanel(g, infoBox.getX()-2, infoBox.getY()-20, infoBox.getWidth()+4, infoBox.getHeight()+20+2,
				16508586, 16764006, 10, 10, true);
		g.setColor(14389033);
		g.drawRect(infoBox.getX()-2, infoBox.getY()-20, infoBox.getWidth()+4, infoBox.getHeight()+20+2);
		infoBox.setPosition(infoBox.getX(), infoBox.getY());
		infoBox.paint(g);
		closeButton.paint(g);// 关闭按钮
	}

	public final void handleInfoKey(int code) {
		infoBox.handleKey(code);
	}

	/** 显示效果逻辑 */
	public final void paintScene(Graphics g) {
		// Every branch paints the scenery first and the HUD near the end; what lies between
		// depends on the state, and the actor paint order changes in states 19 and 26 to 34.
		switch (state) {
			case 0:
			case 5:
			case 7:
			case 8:
			case 9:
				paintBoard(g);
				enemy.paint(g);
				player.paint(g);
				paintHud(g);
				// State 2 also draws enemy.paintPlacement, showing the ship being placed.
				break;
			case 2:
				paintBoard(g);
				enemy.paint(g);
				player.paint(g);
				enemy.paintPlacement(g);
				paintHud(g);
				break;
			case 3:
				paintBoard(g);
				enemy.paint(g);
				player.paint(g);
				paintHud(g);
				break;
			case 4:
				paintBoard(g);
				enemy.paint(g);
				player.paint(g);
				paintHud(g);
				break;
			case 6:
				paintBoard(g);
				enemy.paint(g);
				player.paint(g);
				paintHud(g);
				paintDialog(g);
				break;
			// States 11 to 18 add one overlay on top of the boards: miss, hit, sinking and shot,
			// for the enemy in odd states and for the player in even ones.
			case 11:
				paintBoard(g);
				enemy.paintMiss(g);
				enemy.paint(g);
				player.paint(g);
				paintHud(g);
				break;
			case 12:
				paintBoard(g);
				enemy.paint(g);
				player.paintMiss(g);
				player.paint(g);
				paintHud(g);
				break;
			case 13:
				paintBoard(g);
				enemy.paint(g);
				player.paint(g);
				enemy.paintHit(g);
				paintHud(g);
				break;
			case 14:
				paintBoard(g);
				enemy.paint(g);
				player.paint(g);
				player.paintHit(g);
				paintHud(g);
				break;
			case 15:
				paintBoard(g);
				enemy.paint(g);
				player.paint(g);
				enemy.paintSinking(g);
				paintHud(g);
				break;
			case 16:
				paintBoard(g);
				enemy.paint(g);
				player.paint(g);
				player.paintSinking(g);
				paintHud(g);
				break;
			case 17:
				paintBoard(g);
				enemy.paint(g);
				player.paint(g);
				enemy.paintShot(g);
				paintHud(g);
				break;
			case 18:
				paintBoard(g);
				enemy.paint(g);
				player.paint(g);
				player.paintShot(g);
				paintHud(g);
				break;
			case 19:
				paintBoard(g);
				player.paint(g);
				enemy.paint(g);
				player.paintDefeat(g);
				paintHud(g);
				break;
			case 20:
			case 35:
				paintBoard(g);
				enemy.paint(g);
				player.paint(g);
				paintHud(g);
				paintDialog(g);
				break;
			case 21:
			case 22:
			// Score sheet shared by the countdown states 21 and 22 and the final state 23; the
			// time row shows remainingMs, so it counts down while state 22 runs.
			case 23: {// 成绩单
				paintBoard(g);
				int fontHeight = GameUtil.font.getHeight();
				g.setColor(14389033);
				GameUtil.drawPanel(g, 10, 10, GameUtil.screenWidth-20, GameUtil.screenHeight-hudHeight-20,
						16508586, 16764006, 10, 10, true);
				g.setColor(14389033);
				g.drawRect(10, 10, GameUtil.screenWidth-20, GameUtil.screenHeight-hudHeight-20);
				int strW = GameUtil.font.stringWidth(dialogText);
				g.setColor(14521391);
				// A header box sized to the text width plus 5 px padding on each side, centred
				// horizontally.
				g.fillRect((GameUtil.screenWidth-strW)/2-5, 20, strW+10, fontHeight+10);
				g.setColor(13789970);
				g.drawRect((GameUtil.screenWidth-strW)/2-5, 20, strW+10, fontHeight+10);
				g.setColor(-16777216);
				GameUtil.drawText(g, dialogText, GameUtil.centerX, 25, 17, 1);
				// Rows start one and a half font heights below the header; the inner panel is
				// sized for seven rows.
				int top = 25 + GameUtil.font.getHeight() * 3/2;
				hudIcon.setPosition(GameUtil.centerX-hudIcon.getWidth()/2,
						GameUtil.screenHeight-hudHeight-10-hudIcon.getHeight()-1);
				hudIcon.paint(g);
				g.setColor(14921544);
				g.fillRect(20, top, GameUtil.screenWidth-40, 7*GameUtil.font.getHeight()+2);
				g.setColor(13144356);
				g.drawRect(20, top, GameUtil.screenWidth-40, 7*GameUtil.font.getHeight()+2);
				top += 5;
				g.setColor(-16777216);
				// 语言8时左右对调
				if (GameUtil.languageId == 8) {
					GameUtil.drawText(g, GameUtil.texts[90], GameUtil.screenWidth-25, top, 24, 1);
					GameUtil.drawText(g, "" + formatTime(remainingMs), 25, top, 20, 1);
				} else {
					GameUtil.drawText(g, GameUtil.texts[90], 25, top, 20, 1);
					GameUtil.drawText(g, "" + formatTime(remainingMs), GameUtil.screenWidth-25, top, 24, 1);
				}
				top += GameUtil.font.getHeight();
				if (GameUtil.languageId == 8) {
					GameUtil.drawText(g, GameUtil.texts[111], GameUtil.screenWidth-25, top, 24, 1);
					GameUtil.drawText(g, "" + moveCount, 25, top, 20, 1);
				} else {
					GameUtil.drawText(g, GameUtil.texts[111], 25, top, 20, 1);
					GameUtil.drawText(g, "" + moveCount, GameUtil.screenWidth-25, top, 24, 1);
				}
				top += GameUtil.font.getHeight();
				if (GameUtil.languageId == 8) {
					GameUtil.drawText(g, GameUtil.texts[113], GameUtil.screenWidth-25, top, 24, 1);
					GameUtil.drawText(g, "" + (20-enemy.getLostCells()), 25, top, 20, 1);
				} else {
					GameUtil.drawText(g, GameUtil.texts[113], 25, top, 20, 1);
					GameUtil.drawText(g, "" + (20-enemy.getLostCells()), GameUtil.screenWidth-25, top, 24, 1);
				}
				top += GameUtil.font.getHeight();
				if (GameUtil.languageId == 8) {
					GameUtil.drawText(g, GameUtil.texts[114], GameUtil.screenWidth-25, top, 24, 1);
					GameUtil.drawText(g, "" + bonusPoints, 25, top, 20, 1);
				} else {
					GameUtil.drawText(g, GameUtil.texts[114], 25, top, 20, 1);
					GameUtil.drawText(g, "" + bonusPoints, GameUtil.screenWidth-25, top, 24, 1);
				}
				// Advancing two font heights leaves a blank row before the final score line.
				top += GameUtil.font.getHeight() << 1;
				if (GameUtil.languageId == 8) {
					GameUtil.drawText(g, GameUtil.texts[92], GameUtil.screenWidth-25, top, 24, 1);
					GameUtil.drawText(g, "" + scoreTime, 25, top, 20, 1);
				} else {
					GameUtil.drawText(g, GameUtil.texts[92], 25, top, 20, 1);
					GameUtil.drawText(g, "" + scoreTime, GameUtil.screenWidth-25, top, 24, 1);
				}
				paintHud(g);
				break;
			}
			case 24:
			case 25:
				paintBoard(g);
				enemy.paint(g);
				player.paint(g);
				paintHud(g);
				// paintTiles draws the tileSprite overlay over the boards, and advanceAnim steps
				// it toward its last frame while the reward box is shown.
				paintTiles(g);
				resultBox.setPosition((GameUtil.screenWidth-resultBox.getWidth())/2,
						(GameUtil.screenHeight-resultBox.getHeight()-hudHeight)/2);
				GameUtil.drawPanel(g, resultBox.getX()-2, resultBox.getY()-10, resultBox.getWidth()+4, resultBox.getHeight()+20,
						16508586, 16764006, 10, 10, true);
				g.setColor(14389033);
				g.drawRect(resultBox.getX()-2, resultBox.getY()-10, resultBox.getWidth()+4, resultBox.getHeight()+20);
				resultBox.paint(g);
				// The title sprite sits 5 px below the last row of the reward box; buildLevel
				// reserved space for it through setFooterHeight.
				titleSprite.setPosition(GameUtil.centerX-titleSprite.getWidth()/2,
						resultBox.getLastRow().getY()+resultBox.getLastRow().getHeight()+5);
				titleSprite.paint(g);
				break;
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
				paintBoard(g);
				player.paint(g);
				enemy.paint(g);
				choiceBox.setPosition(GameUtil.centerX-choiceBox.getWidth()/2,
						(GameUtil.screenHeight-hudHeight-choiceBox.getHeight())/2);
				GameUtil.drawPanel(g, choiceBox.getX()-2, choiceBox.getY()-20, choiceBox.getWidth()+4, choiceBox.getHeight()+20+2,
						16508586, 16764006, 10, 10, true);
				g.setColor(14389033);
				g.drawRect(choiceBox.getX()-2, choiceBox.getY()-20, choiceBox.getWidth()+4, choiceBox.getHeight()+20+2);
				choiceBox.paint(g);
				cursorSprite.paint(g);
				paintHud(g);
				break;
			// Purchase prompt: the boards and actors are left out, and the soft-key sprite in
			// frame 1 is drawn in the bottom-right corner.
			case 36:
				paintBoard(g);
				choiceBox.setPosition(GameUtil.centerX-choiceBox.getWidth()/2,
						(GameUtil.screenHeight-hudHeight-choiceBox.getHeight())/2);
				GameUtil.drawPanel(g, choiceBox.getX()-2, choiceBox.getY()-20, choiceBox.getWidth()+4, choiceBox.getHeight()+20+2,
						16508586, 16764006, 10, 10, true);
				g.setColor(14389033);
				g.drawRect(choiceBox.getX()-2, choiceBox.getY()-20, choiceBox.getWidth()+4, choiceBox.getHeight()+20+2);
				choiceBox.paint(g);
				GameUtil.softkeySprite.setFrame(1);
				GameUtil.softkeySprite.setPosition(GameUtil.screenWidth-GameUtil.softkeySprite.getWidth(),
						GameUtil.screenHeight-GameUtil.softkeySprite.getHeight());
				GameUtil.softkeySprite.paint(g);
				break;
			default:
				break;
		}
		// The pause overlay is painted last so it covers whatever the state drew.
		if (paused) {
			paintTiles(g);
		}
	}

	private void advanceAnim() {// 推进暂停动画至最后一帧
		// Sprite.nextFrame wraps to frame 0 after the last frame, so this check stops the
		// animation on its final frame instead of looping.
		if (tileSprite.getFrame() != tileSprite.getFrameSequenceLength()-1) {
			tileSprite.nextFrame();
		}
	}

	/** 清除待处理按键 */
	private void resetInput() {
		inputPending = false;
		// 998877 is the no-key sentinel; onKey refuses it, so it never reaches the state switch as
		// a real key.
		this.pendingKey = 998877;
	}

	/** 逻辑处理 */
	public final void update() {
		// While paused, the bar slides down by a fifth of its height each frame; layoutHud does
		// not reset the bar during a pause, so it keeps moving and the labels follow it. The early
		// return also freezes frameCount and the background.
		if (paused) {
			advanceAnim();
			int delta = hudHeight/5;
			barSprite.setPosition(barSprite.getX(), barSprite.getY() + delta);
			layoutHud();
			return;
		}
		frameCount++;
		// Only the last key stored since the previous frame is handled; onKey overwrites
		// pendingKey, so a faster earlier key is lost.
		if (inputPending) {
			int code = pendingKey;
			switch (state) {
				case 2:
					tickCounter = 0;
					enemy.handleKey(code);
					// The last key of placement can finish it, so the cursor is copied from the
					// current ship only while ships remain.
					if (enemy.placeIndex < enemy.ships.length) {
						enemy.cursorX = enemy.ships[enemy.placeIndex].getX();
						enemy.cursorY = enemy.ships[enemy.placeIndex].getY();
					}
					layoutScroll();
					break;
				case 4:
					if (!processing) {
						switch (code) {
							// 50, 52, 54, 56 and 53 are the MIDP number keys 2, 4, 6, 8 and 5,
							// paired here with the codes 15 to 18 and 21.
							case 15:// 上
							case 50:
								// When playerTurn is set, the arrows move the enemy board's
								// cursor, otherwise the player board's; both stay within 0 to 9 on
								// each axis.
								if (playerTurn) {
									if (enemy.cursorY != 0)
										enemy.cursorY--;
									break;
								}
								if (player.cursorY != 0)
									player.cursorY--;
								break;
							case 16:// 右
							case 54:
								if (playerTurn) {
									if (enemy.cursorX < 9)
										enemy.cursorX++;
									break;
								}
								if (player.cursorX < 9)
									player.cursorX++;
								break;
							case 17:// 下
							case 56:
								if (playerTurn) {
									if (enemy.cursorY < 9)
										enemy.cursorY++;
									break;
								}
								if (player.cursorY < 9)
									player.cursorY++;
								break;
							case 18:// 左
							case 52:
								if (playerTurn) {
									if (enemy.cursorX != 0)
										enemy.cursorX--;
									break;
								}
								if (player.cursorX != 0)
									player.cursorX--;
								break;
							case 21:// 确定
							case 53:
								// The shot is checked and fired at the player board's cursor cell,
								// and nothing changes when canShoot refuses the cell.
								if (player.canShoot(player.cursorX, player.cursorY)) {
									moveFlag = true;
									lastStep = lastCell;
									lastTile = player.shoot(player.cursorX, player.cursorY);
									lastCell = lastTile;
									moveCount++;
									// Only code 3 counts as a miss and only 4 or 5 as a hit; any
									// other code leaves both counters alone.
									if (lastTile == 3) {
										playerMisses++;
									} else if (lastTile == 4 || lastTile == 5) {
										playerHits++;
									}
									bonusEarned = false;
									// Only a miss restarts the sink streak, so hits that do not
									// sink keep it alive.
									if (lastTile == 3) sinkStreak = 0;
									// 收集本次获得的奖励
									Vector shotRewards = new Vector();
									// Reward 1: the very first shot of the game is counted in
									// playerHits.
									if (moveCount == 1 && playerHits == 1) {
										bonusPoints++;
										shotRewards.addElement(new Integer(1));
										bonusEarned = true;
									}
									// Reward 2: the previous shot ended on code 5 and this one is
									// a hit as well.
									if (lastStep == 5 && (lastTile == 4 || lastTile == 5)) {
										bonusPoints++;
										shotRewards.addElement(new Integer(2));
										bonusEarned = true;
									}
									boolean pointEarned = false;
									if (player.isSunkAt(player.cursorX, player.cursorY)) {
										sinkStreak++;
										pointEarned = true;
									}
									if (pointEarned) {
										// Reward id by streak: first sink 3, second 4, third 5,
										// fourth to tenth 6, and nothing beyond ten. Example:
										// three sinking shots with no miss between them give
										// reward 5 on the third.
										switch (sinkStreak) {
											case 1:
												bonusPoints++;
												shotRewards.addElement(new Integer(3));
												bonusEarned = true;
												break;
											case 2:
												bonusPoints++;
												shotRewards.addElement(new Integer(4));
												bonusEarned = true;
												break;
											case 3:
												bonusPoints++;
												shotRewards.addElement(new Integer(5));
												bonusEarned = true;
												break;
											case 4:
											case 5:
											case 6:
											case 7:
											case 8:
											case 9:
											case 10:
												bonusPoints++;
												shotRewards.addElement(new Integer(6));
												bonusEarned = true;
												break;
											default:
												break;
										}
									}
									// Reward 10 needs extraTurn, raised by an enemy sinking shot,
									// and a sinking shot by the player, which uses it up.
									if (extraTurn && player.isSunkAt(player.cursorX, player.cursorY)) {
										extraTurn = false;
										bonusPoints++;
										shotRewards.addElement(new Integer(10));
										bonusEarned = true;
									}
									// This shot's list replaces the queue; state 24 removes the
									// first id and shows it.
									optionList = shotRewards;
									if (optionList.size() > 0) {
										currentOption = ((Integer)optionList.elementAt(0)).intValue();
										refreshOptions();
									}
									// State 18 plays the shot animation and then returns to state
									// 4, which branches on lastTile to the miss or hit animation.
									state = 18;
								}
								break;
							// Keys 51 and 55 (number keys 3 and 7) end the round straight away
							// when options are enabled; key 55 also sets hintUsed, which picks the
							// other result text and close-button frame.
							case 51:
								if (GameUtil.optionsEnabled) {
									state = 20;
									showResult();
								}
								break;
							case 55:
								if (GameUtil.optionsEnabled) {
									hintUsed = true;
									state = 20;
									showResult();
								}
								break;
							default:
								break;
						}
					}
					break;
				case 6:
					// && binds tighter than ||: keys 19, 21 and 53 always close the intro, while
					// down (17 or 56) closes it only once the text is scrolled to the end.
					if (infoBox.isAtEnd() && (code == 17 || code == 56)
							|| code == 19 || code == 21 || code == 53) {
						enemy.setCursorVisible(true);
						// Placement starts with the first ship visible, selected and set at cell
						// (5,5).
						enemy.placeIndex = 0;
						enemy.ships[enemy.placeIndex].setVisible(true);
						enemy.ships[enemy.placeIndex].setSelected(true);
						enemy.ships[enemy.placeIndex].setX(5);
						enemy.ships[enemy.placeIndex].setY(5);
						enemy.setPlacing(true);
						enemy.refreshShips();
						state = 2;
						break;
					}
					infoBox.handleKey(code);
					break;
				case 19:
					state = 20;
					showResult();
					break;
				case 20:
					if (infoBox.isAtEnd() && (code == 17 || code == 56)
							|| code == 19 || code == 21 || code == 53) {
						// Without a hint in mode 0 the header names the level number as level + 1;
						// otherwise a general header is used.
						if (mode == 0 && !hintUsed) {
							dialogText = GameUtil.replace(GameUtil.texts[93], "[X]", "" + (level+1));
						} else {
							dialogText = GameUtil.texts[157];
						}
						// A level that earns the bonus first shows one more message in state 35.
						// The text index is 154 - (level + 1) / 2 - 1; for example level 3 uses
						// text 151.
						if (isLevelDone() && !hintUsed) {
							String str = GameUtil.replace(GameUtil.texts[154], "[ST]", GameUtil.texts[154-(level+1)/2-1]);
							closeButton.setFrame(2);
							infoBox.setText(str, null, 1, GameUtil.font, GameUtil.numberFont, 1);
							state = 35;
							break;
						}
						state = 21;
						break;
					}
					infoBox.handleKey(code);
					break;
				case 21:
					// A key during the countdown skips it and sets the final score at once.
					scoreTime = elapsedScore(elapsedMs);
					this.remainingMs = 0L;
					state = 23;
					break;
				case 22:
					scoreTime = elapsedScore(elapsedMs);
					this.remainingMs = 0L;
					state = 23;
					break;
				case 23: {
					// Text 210 is overwritten only long enough to build the prompt and is then
					// restored, so the [Cost] placeholder survives for the next use.
					String price = GameUtil.shop.getDefaultPrice() + " " + GameUtil.shop.getCurrency();
					String temp = GameUtil.texts[210];
					GameUtil.texts[210] = GameUtil.replace(GameUtil.texts[210], "[Cost]", price);
					choiceBox.setText(GameUtil.texts[158] + "\n" + GameUtil.texts[210],
							null, 1, GameUtil.font, GameUtil.numberFont, 17);
					state = 36;
					GameUtil.texts[210] = temp;// 还原模板
					break;
				}
				case 24:
					bonusEarned = false;
					// Keys go to the reward box while it is not at its end and the key is not 19,
					// 21 or 53, or when it scrolls and the key is up or down; only other keys
					// close the pop-up.
					if (!resultBox.isAtEnd() && code != 19 && code != 21 && code != 53
							|| resultBox.isScrollable() && (code == 15 || code == 17 || code == 50 || code == 56)) {
						resultBox.handleKey(code);
						break;
					}
					// From state 24, a non-empty queue goes on to state 25, which shows the next
					// id. An empty queue after reward 7 or 8 ends the round; any other reward
					// resumes play in state 4.
					if (optionList.size() > 0) {
						state = 25;
						break;
					}
					if (currentOption != 7 && currentOption != 8) {
						state = 4;
					} else {
						state = 20;
						showResult();
					}
					currentOption = -1;
					break;
				case 25:
					if (!resultBox.isAtEnd() && code != 19 && code != 21 && code != 53
							|| resultBox.isScrollable() && (code == 15 || code == 17 || code == 50 || code == 56)) {
						resultBox.handleKey(code);
						break;
					}
					if (optionList.size() > 0) {// 队列还没空
						// Shows the next queued reward and removes it, so each id is shown once,
						// in queue order.
						currentOption = ((Integer)optionList.elementAt(0)).intValue();
						optionList.removeElementAt(0);
						refreshOptions();
						break;
					}
					if (currentOption != 7 && currentOption != 8) {
						state = 4;
					} else {
						state = 20;
						showResult();
					}
					currentOption = -1;
					break;
				// The tutorial moves one text per confirmed key, 26 to 27 to 28 to 29 to 30 and on
				// to 10; each step turns on the HUD number that the previous step blinked.
				case 26:
					if (isKeyAllowed(code)) {
						choiceBox.setText(GameUtil.texts[103], null, 1, GameUtil.font, GameUtil.numberFont, 1);
						state = 27;
					}
					break;
				case 27:
					if (isKeyAllowed(code)) {
						choiceBox.setText(GameUtil.texts[104], null, 1, GameUtil.font, GameUtil.numberFont, 1);
						state = 28;
						showLabel1 = true;
					}
					break;
				case 28:
					if (isKeyAllowed(code)) {
						choiceBox.setText(GameUtil.texts[105], null, 1, GameUtil.font, GameUtil.numberFont, 1);
						state = 29;
						showLabel2 = true;
					}
					break;
				case 29:
					if (isKeyAllowed(code)) {
						choiceBox.setText(GameUtil.texts[106], null, 1, GameUtil.font, GameUtil.numberFont, 1);
						state = 30;
						showLabel3 = true;
					}
					break;
				case 30:
					if (isKeyAllowed(code)) {
						choiceBox.setText(GameUtil.texts[105], null, 1, GameUtil.font, GameUtil.numberFont, 1);
						state = 10;
						showLabel4 = true;
					}
					break;
				// State 33 follows ship placement in mode 2 and resumes normal play through state
				// 3.
				case 33:
					if (isKeyAllowed(code)) {
						state = 3;
					}
					break;
				case 34:
					if (isKeyAllowed(code)) {
						state = 10;
						showLabel4 = true;
					}
					break;
				case 35:
					if (infoBox.isAtEnd() && (code == 17 || code == 56)
							|| code == 19 || code == 21 || code == 53) {
						if (mode == 0 && !hintUsed) {
							dialogText = GameUtil.replace(GameUtil.texts[93], "[X]", "" + (level+1));
						} else {
							dialogText = GameUtil.texts[157];
						}
						state = 21;
						break;
					}
					infoBox.handleKey(code);
					break;
				// In the purchase prompt, 19 moves to state 37 and 20 to state 10; isPlaying
				// reports true for both.
				case 36:
					switch (code) {
						case 15:
						case 17:
						case 50:
						case 56:
							choiceBox.handleKey(code);
							break;
						case 19:
							state = 37;
							break;
						case 20:
							state = 10;
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			// Clearing the key here means the state loop below never sees it.
			resetInput();// 输入完毕后清除
		}
		// The background moves every frame, before any state logic runs.
		scrollView();
		boolean chunk = true;
		// 可连续处理多个状态
		while (chunk) {
			switch (state) {
				case 0:
				case 10:
					chunk = false;
					continue;
				case 1:
					chunk = false;
					continue;
				case 2:
					tickCounter++;
					if (tickCounter == 10) {
						tickCounter = 0;
						enemy.cursorBlink = !enemy.cursorBlink;
					}
					// Placement is finished once placeIndex reaches the number of ships.
					if (enemy.placeIndex == enemy.ships.length) {
						if (mode == 2) {
							choiceBox.setText(GameUtil.texts[101], null, 1, GameUtil.font, null, 1);
							state = 33;
						} else {
							state = 3;
						}
					}
					layoutScroll();
					enemy.update();
					player.update();
					layoutHud();
					break;
				case 3:
					enemy.update();
					player.update();
					// The solver is given the player board as its target and the enemy board as
					// its own before prepare(); then state 8 pans toward the player board.
					solver.setTargetBoard(player);
					solver.setOwnBoard(enemy);
					solver.prepare();
					lastTile = -1;
					state = 8;
					layoutHud();
					break;
				case 4:
					processing = true;
					// A round the enemy has finished goes to state 19, which paints the player's
					// defeat and waits for a key.
					if (reachedGoal) {
						startMs = 0L;
						processing = false;
						state = 19;
						chunk = true;
						continue;
					}
					layoutHud();
					// After a hit or sink animation, the shot cell is marked and lastCell keeps
					// its new value for the next shot's reward 2 check.
					if (pendingMove) {
						player.markCell(player.cursorX, player.cursorY);
						lastCell = player.grid[player.cursorX][player.cursorY];
					}
					pendingMove = false;
					// With exactly one ship left on each side, reward 11 is given when both have
					// the same number of live cells and reward 12 when the enemy has fewer, each
					// once per round.
					if (enemy.getAliveShips() == player.getAliveShips() && enemy.getAliveShips() == 1) {
						if (!meetBonus && enemy.getAliveCells() == player.getAliveCells()) {
							meetBonus = true;
							bonusPoints++;
							optionList.addElement(new Integer(11));
							currentOption = ((Integer)optionList.elementAt(0)).intValue();
							refreshOptions();
							resetAnim();
							state = 24;
							processing = false;
							continue;
						}
						if (!passBonus && enemy.getAliveCells() < player.getAliveCells()) {
							passBonus = true;
							bonusPoints++;
							optionList.addElement(new Integer(12));
							currentOption = ((Integer)optionList.elementAt(0)).intValue();
							refreshOptions();
							resetAnim();
							state = 24;
							processing = false;
							continue;
						}
					}
					// Reward 9 needs exactly 10 misses on each side and no hit by either.
					if (playerMisses == 10 && enemyMisses == 10 && playerHits == 0 && enemyHits == 0 && !lineBonus) {
						lineBonus = true;
						bonusPoints++;
						optionList.addElement(new Integer(9));
						currentOption = ((Integer)optionList.elementAt(0)).intValue();
						refreshOptions();
						resetAnim();
						state = 24;
						processing = false;
						continue;
					}
					if (playerActive) {
						// When the player board is all sunk, reward 7 is given if the enemy still
						// has 20 ship cells and reward 8 if it has 19; both lead to the result
						// dialog after the pop-up, and any other count goes there at once.
						if (player.allSunk()) {
							moveFlag = false;
							pendingMove = false;
							hintUsed = false;
							bonusEarned = false;
							if (enemy.getShipCellsLeft() == 20) {
								bonusPoints++;
								optionList.addElement(new Integer(7));
								currentOption = ((Integer)optionList.elementAt(0)).intValue();
								refreshOptions();
								resetAnim();
								chunk = true;
								state = 24;
								processing = false;
								continue;
							}
							if (enemy.getShipCellsLeft() == 19) {
								bonusPoints++;
								optionList.addElement(new Integer(8));
								currentOption = ((Integer)optionList.elementAt(0)).intValue();
								refreshOptions();
								resetAnim();
								chunk = true;
								state = 24;
								processing = false;
								continue;
							}
							startMs = 0L;
							state = 20;
							showResult();
							continue;
						}
						// On the player's turn the camera centres on the enemy board; otherwise
						// the player board is set to the enemy home, centred, and the enemy board
						// moved by the same shift.
						if (playerTurn) {
							layoutScroll();
						} else {
							player.setViewport(GameUtil.screenWidth / 8, 36,
									GameUtil.screenWidth * 3/4, GameUtil.screenHeight - 27 - 72);
							int oldX = player.boardX;
							int oldY = player.boardY;
							player.boardX = enemyHomeX;
							player.boardY = enemyHomeY;
							player.centerView(false);
							enemy.boardX += player.boardX - oldX;
							enemy.boardY += player.boardY - oldY;
						}
						enemy.update();
						player.update();
						// A player miss plays the miss animation in state 12 and hands the next
						// phase to the enemy.
						if (lastTile == 3) {
							player.missSprite.setFrame(0);
							startMs = 0L;
							state = 12;
							enemyActive = true;
							playerActive = false;
							continue;
						}
						// No fresh result means the game is waiting for a key, so the time since
						// the last stamp is added. startMs of 0 marks the first waiting frame,
						// which only takes a stamp; every state change resets it, so animation
						// time is not counted. Example: stamps 1000 and 1040 add 40 ms.
						if (lastTile != 4 && lastTile != 5) {
							// 累计游戏时间
							lastTickMs = System.currentTimeMillis();
							if (startMs != 0L) {
								elapsedMs += lastTickMs - startMs;
							}
							startMs = lastTickMs;
							chunk = false;
							processing = false;
							continue;
						}
						player.hitSprite.setFrame(0);
						startMs = 0L;
						state = 14;
						break;
					}
					// Outside the player's phase, the last player cell is marked, the enemy cursor
					// reset, and state 9 plans the pan to the enemy board.
					player.markCell(player.cursorX, player.cursorY);
					lastCell = player.grid[player.cursorX][player.cursorY];
					enemy.resetCursor();
					startMs = 0L;
					processing = false;
					state = 9;
					break;
				case 5:
					enemy.update();
					player.update();
					layoutHud();
					// Set when the enemy shot animation ends: a miss returns control to the player
					// and reports the cell to the solver, and a hit plays the hit animation. Both
					// return, ending this update.
					if (justArrived) {
						justArrived = false;
						if (lastTile == 3) {
							enemy.missSprite.setFrame(0);
							state = 11;
							enemyActive = false;
							playerActive = true;
							solver.reportMiss(enemy.cursorX, enemy.cursorY);
							return;
						}
						enemy.hitSprite.setFrame(0);
						state = 13;
						return;
					}
					if (pendingMove) {
						enemy.markCell(enemy.cursorX, enemy.cursorY);
						// A hit on a cell holding 5 that leaves enemy.allSunk() true ends the
						// round: reachedGoal is set and the camera pans back first.
						if (enemy.grid[enemy.cursorX][enemy.cursorY] == 5 && enemy.allSunk()) {
							pendingMove = false;
							reachedGoal = true;
							hintUsed = true;
							state = 8;
							continue;
						}
						// A hit that does not end the round is reported to the solver, and its
						// next choice becomes the enemy cursor.
						solver.reportHit(new Cell(enemy.cursorX, enemy.cursorY));
						Cell nc = solver.nextShot();
						enemy.cursorX = nc.getX();
						enemy.cursorY = nc.getY();
					}
					pendingMove = false;
					if (enemyActive) {
						enemy.setAiming(false);
						lastTile = enemy.shoot(enemy.cursorX, enemy.cursorY);
						lastTileType = lastTile;
						if (lastTile == 3) {
							enemyMisses++;
						} else if (lastTile == 5 || lastTile == 4) {
							enemyHits++;
						}
						// extraTurn ends false only when this shot did not sink anything and it
						// was already false; otherwise it ends true.
						if (!enemy.isSunkAt(enemy.cursorX, enemy.cursorY) && !extraTurn) extraTurn = false;
						else extraTurn = true;
						layoutScroll();
						state = 17;
					} else {
						// When the enemy phase is over, its last cell is marked, the player cursor
						// reset, and state 8 pans back to the player board.
						enemy.markCell(enemy.cursorX, enemy.cursorY);
						lastTile = -1;
						player.resetCursor();
						state = 8;
					}
					chunk = false;
					continue;
				case 6:
					layoutHud();
					break;
				case 7: {// 镜头在两块棋盘间移动
					player.waterSprite.nextFrame();
					if (playerTurn) {
						// Bresenham.step(20) returns the next point on the line set in state 8 or
						// 9; the moving board jumps there and the other board moves by the same
						// delta, keeping the gap fixed.
						int[] point = Bresenham.step(20);
						int dx = point[0] - player.boardX;
						int dy = point[1] - player.boardY;
						player.boardX = point[0];
						player.boardY = point[1];
						enemy.moveBy(dx, dy);
						int fixX = 0;
						int fixY = 0;
						stepCount++;
						// Assumes this pan runs left and down. Once the target is reached or
						// passed, both boards are pulled back by the overshoot; example: limitX 40
						// and point x 35 give fixX 5.
						if (player.boardX <= limitX || player.boardY >= limitY) {
							fixX = limitX - player.boardX;
							fixY = limitY - player.boardY;
							enemy.moveBy(fixX, fixY);
							player.moveBy(fixX, fixY);
							stepCount = 0;
							// A reward earned by the last shot is shown when the pan ends, before
							// play resumes.
							if (bonusEarned) {
								resetAnim();
								state = 24;
							} else {
								state = 4;
							}
							playerTurn = !playerTurn;
						}
						int moveX = dx + fixX;
						int moveY = dy + fixY;
						// Background sprites move by the step plus any snap-back, so they stay
						// fixed relative to the boards.
						if (moveX != 0 || moveY != 0) {
							for (int i=0; i<scatterSprites.length; i++) {
								if (scatterSprites[i] != null) {
									scatterSprites[i].move(moveX, moveY);
								}
							}
							for (int i=0; i<dotSprites.length; i++) {
								dotSprites[i].move(moveX, moveY);
							}
						}
					} else {
						int[] point = Bresenham.step(20);
						int dx = point[0] - enemy.boardX;
						int dy = point[1] - enemy.boardY;
						enemy.boardX = point[0];
						enemy.boardY = point[1];
						player.moveBy(dx, dy);
						int fixX = 0;
						int fixY = 0;
						stepCount++;
						// This pan runs the other way: it stops once the enemy board is at or
						// right of limitX, or at or above limitY, and then hands over to the enemy
						// phase in state 5.
						if (enemy.boardX >= limitX || enemy.boardY <= limitY) {
							fixX = limitX - enemy.boardX;
							fixY = limitY - enemy.boardY;
							enemy.moveBy(fixX, fixY);
							player.moveBy(fixX, fixY);
							stepCount = 0;
							state = 5;
							playerTurn = !playerTurn;
						}
						int moveX = dx + fixX;
						int moveY = dy + fixY;
						if (moveX != 0 || moveY != 0) {
							for (int i=0; i<scatterSprites.length; i++) {
								if (scatterSprites[i] != null) {
									scatterSprites[i].move(moveX, moveY);
								}
							}
							for (int i=0; i<dotSprites.length; i++) {
								dotSprites[i].move(moveX, moveY);
							}
						}
					}
					enemy.update();
					player.update();
					layoutHud();
					break;
				}
				case 8: {// 计算镜头移向玩家棋盘的路线
					player.setViewport((player.offsetX << 1) + GameUtil.screenWidth / 8, (-player.offsetY << 1) + 36,
							GameUtil.screenWidth * 3/4, GameUtil.screenHeight - 27 - 72);
					// The player board is placed at its home (playerHomeX, playerHomeY) just long enough for
					// centerView to choose a position, then put back. Only the computed target is
					// kept for the pan.
					int oldX = player.boardX;
					int oldY = player.boardY;
					player.boardX = playerHomeX;
					player.boardY = playerHomeY;
					player.centerView(false);
					// The target subtracts the fixed gap between the two home positions from where
					// centerView put the player board.
					int targetX = player.boardX - (playerHomeX - enemyHomeX);
					int targetY = player.boardY - (playerHomeY - enemyHomeY);
					player.boardX = oldX;
					player.boardY = oldY;
					Bresenham.setLine(oldX, oldY, targetX, targetY);
					limitX = targetX;
					limitY = targetY;
					player.setAiming(true);
					state = 7;
					layoutHud();
					chunk = true;
					continue;
				}
				case 9: {// 计算镜头移向敌方棋盘的路线
					int oldX = enemy.boardX;
					int oldY = enemy.boardY;
					enemy.boardX = enemyHomeX;
					enemy.boardY = enemyHomeY;
					// The solver's next shot is set as the enemy cursor before centerView(false)
					// runs on the enemy board at its home position.
					Cell nc = solver.nextShot();
					enemy.cursorX = nc.getX();
					enemy.cursorY = nc.getY();
					enemy.centerView(false);
					int targetX = enemy.boardX;
					int targetY = enemy.boardY;
					enemy.boardX = oldX;
					enemy.boardY = oldY;
					Bresenham.setLine(oldX, oldY, targetX, targetY);
					limitX = targetX;
					limitY = targetY;
					enemy.setAiming(false);
					state = 7;
					layoutHud();
					moveFlag = false;
					chunk = true;
					continue;
				}
				case 11:
					enemy.update();
					player.update();
					// The miss animation plays once and ends on its last frame; then state 5
					// continues the enemy phase with enemyActive cleared.
					if (enemy.missSprite.getFrame() == enemy.missSprite.getFrameSequenceLength()-1) {
						state = 5;
					} else {
						enemy.missSprite.nextFrame();
					}
					layoutHud();
					break;
				case 12:
					enemy.update();
					player.update();
					if (player.missSprite.getFrame() == player.missSprite.getFrameSequenceLength()-1) {
						lastTile = -1;
						if (bonusEarned) {
							state = 24;
						} else {
							state = 4;
						}
					} else {
						player.missSprite.nextFrame();
					}
					layoutHud();
					break;
				case 13:
					enemy.update();
					player.update();
					// After the hit animation, a sinking hit starts the sink animation in state
					// 15; otherwise pendingMove is set and, because chunk stays true, state 5 runs
					// in the same frame.
					if (!enemy.isHitAnimating()) {
						if (enemy.isSunkAt(enemy.cursorX, enemy.cursorY)) {
							enemy.startSinking(enemy.cursorX, enemy.cursorY);
							state = 15;
						} else {
							pendingMove = true;
							state = 5;
							chunk = true;
						}
						enemy.setHitShown(true);
					} else {
						enemy.hitSprite.nextFrame();
						chunk = false;
					}
					layoutHud();
					continue;
				case 14:
					moveFlag = false;
					enemy.update();
					player.update();
					if (!player.isHitAnimating()) {
						if (player.isSunkAt(player.cursorX, player.cursorY)) {
							player.startSinking(player.cursorX, player.cursorY);
							state = 16;
							lastTile = -1;
						} else {
							pendingMove = true;
							lastTile = -1;
							if (bonusEarned) {
								resetAnim();
								state = 24;
							} else {
								state = 4;
							}
							chunk = true;
						}
						player.setHitShown(true);
					} else {
						player.hitSprite.nextFrame();
						chunk = false;
					}
					layoutHud();
					continue;
				case 15:
					enemy.animateSinking();
					if (enemy.isSinkingDone()) {
						pendingMove = true;
						// When the sink animation ends, the ship is marked sunk, the cell set to 4
						// and marked, and the fleet display refreshed before the enemy phase
						// resumes.
						enemy.ships[enemy.sunkIndex].setSunk(true);
						enemy.grid[enemy.cursorX][enemy.cursorY] = 4;
						enemy.markCell(enemy.cursorX, enemy.cursorY);
						enemy.refreshShips();
						enemy.updateFleet();
						enemy.finishSinking();
						state = 5;
					}
					layoutHud();
					break;
				case 16:
					player.animateSinking();
					if (player.isSinkingDone()) {
						pendingMove = true;
						lastTile = -1;
						player.ships[player.sunkIndex].setSunk(true);
						player.grid[player.cursorX][player.cursorY] = 4;
						player.markCell(player.cursorX, player.cursorY);
						lastCell = player.grid[player.cursorX][player.cursorY];
						player.refreshShips();
						player.updateFleet();
						player.finishSinking();
						if (bonusEarned) {
							resetAnim();
							state = 24;
						} else {
							state = 4;
						}
					}
					layoutHud();
					break;
				case 17:
					enemy.shotSprite.nextFrame();
					enemy.animateShot();
					if (enemy.isShotDone()) {
						state = 5;
						justArrived = true;
					}
					layoutHud();
					break;
				case 18:
					player.waterSprite.nextFrame();
					player.shotSprite.nextFrame();
					player.animateShot();
					if (player.isShotDone()) {
						state = 4;
					}
					layoutHud();
					break;
				case 19:
					player.setAiming(false);
					player.update();
					enemy.update();
					player.showDefeat();
					break;
				case 20:
					chunk = false;
					continue;
				case 21:
					// The countdown starts from the counted play time.
					this.remainingMs = elapsedMs;
					state = 22;
					break;
				case 22:// 倒数计分
					// Each frame takes 1000 ms off, and the shown score is the gain over the real
					// time's score. Example at level 0 with 5000 ms: the first frame leaves 4000,
					// and (1500 + 250000) - (1500 + 200000) over 5 adds 10000 to the fixed parts,
					// which cancel. At 1000 ms or less the real score is set and the sheet stays.
					this.remainingMs -= 1000L;
					if (this.remainingMs > 1000L) {
						long left = this.remainingMs;
						if (left >= 1000L) {
							scoreTime = elapsedScore(left) - elapsedScore(elapsedMs);
						}
						chunk = false;
						continue;
					}
					scoreTime = elapsedScore(elapsedMs);
					this.remainingMs = 0L;
					state = 23;
					chunk = true;
					continue;
				case 23:
					chunk = false;
					continue;
				case 24:
					moveFlag = false;
					// Removes the first queued reward, shows it, and moves on to state 25 in the
					// same frame.
					currentOption = ((Integer)optionList.elementAt(0)).intValue();
					optionList.removeElementAt(0);
					refreshOptions();
					state = 25;
					chunk = true;
					continue;
				case 25:
					advanceAnim();
					break;
				case 26:
					layoutHud();
					updateCursor();
					break;
				case 27:
					layoutHud();
					updateCursor();
					// Blinks the number the tutorial step explains on every third layoutHud call;
					// layoutHud raises hintTicks first.
					if (hintTicks % 3 == 0) {
						showLabel1 = !showLabel1;
					}
					chunk = false;
					continue;
				case 28:
					layoutHud();
					updateCursor();
					if (hintTicks % 3 == 0) {
						showLabel2 = !showLabel2;
					}
					chunk = false;
					continue;
				case 29:
					layoutHud();
					updateCursor();
					break;
				case 30:
					layoutHud();
					updateCursor();
					break;
				case 31:
					layoutHud();
					updateCursor();
					choiceBox.setText(GameUtil.texts[109], null, 1, GameUtil.font, null, 1);
					break;
				case 32:
					layoutHud();
					updateCursor();
					choiceBox.setText(GameUtil.texts[110], null, 1, GameUtil.font, null, 1);
					break;
				case 33:
					layoutHud();
					updateCursor();
					break;
				case 34:
					layoutHud();
					updateCursor();
					break;
				case 35:
					chunk = false;
					continue;
				case 36:
					chunk = false;
					continue;
				case 37:
					chunk = false;
					continue;
				default:
					break;
			}
			chunk = false;
		}
	}

	/** 成绩计算 */
	private long elapsedScore(long millis) {
		// The remaining enemy ship cells add 20000 each before the final division by 5.
		int cellsLeft = enemy.getShipCellsLeft();
		int accuracy = 100;
		if (playerMisses != 0) {
			// This is a ratio, not a capped percentage. 15 against 5 gives 300. With playerMisses 0 it
			// stays at 100.
			accuracy = playerHits * 100 / playerMisses;
		}
		// Example: level 0, 50 000 ms, playerHits 8, playerMisses 10, 20 cells left, 3 bonus points.
		// That gives 1*(1500+1000000/50) = 21 500, plus 80*20000, plus 20*20000, plus 7500, all
		// divided by 5, which is 405 800.
		if (millis >= 1000L) {
			return ((1 + (level + 1)/4) * (1500L + 1000000L / (millis/1000L)) + accuracy * 20000 + cellsLeft * 20000 + 2500 * bonusPoints) / 5L;
		}
		// Below one second the time term uses 1001500, the value one full second would give (1500
		// + 1000000 / 1). The level factor is 1 + (level + 1) / 4, so levels 0 to 2 use 1 and
		// levels 3 to 6 use 2.
		return ((1 + (level + 1)/4) * 1001500 + accuracy * 20000 + cellsLeft * 20000 + 2500 * bonusPoints) / 5;
	}

	/** 按键接口 */
	public final void onKey(int code, int mode) {
		// Keys are only stored in mode 0 and while no shot animation holds moveFlag; a key already
		// pending is overwritten.
		if (code != 998877 && !moveFlag) {
			if (mode == 0) {
				inputPending = true;
				this.pendingKey = code;
			}
		}
	}

	/** 返回成绩 */
	public final int getElapsed() {return (int)scoreTime;}

	/** 是否已结束 */
	public final boolean isPlaying() {
		// Returns true only in states 10 and 37, the states the tutorial end and the purchase
		// prompt lead to.
		if (state != 10 && state != 37) return false;
		return true;
	}

	/** 保存游戏进度 */
	public final void saveProgress() {
		// hitGrid has to be loaded first through loadSetting(7); it is 10x10, so the enemy grid
		// must be no larger than that.
		for (int i=0; i<enemy.grid.length; i++)
			for (int j=0; j<enemy.grid[i].length; j++)
				if (enemy.grid[i][j] == 1 ||
					enemy.grid[i][j] == 4 ||
					enemy.grid[i][j] == 5)
					hitGrid[i][j]++;// 记录踩踏计数
		String str = "";
		for (int i=0; i<hitGrid.length; i++) {
			for (int j=0; j<hitGrid[i].length; j++)
				str += hitGrid[j][i] + " ";
			str += "\n";
		}
		// Persists the updated counts through saveSetting(7), which writes them row by row.
		saveSetting(7, false);
	}

	/** 是否处于棋盘操作状态（非弹框） */
	public final boolean isBoardActive() {
		// False for the dialog, reward, tutorial, score sheet and purchase states; true for the
		// board states, including any state number not listed.
		switch (state) {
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

	public final int getScore(int mode) {return score;}

	public final int getLevel() {return level;}

	/** 返回关卡名称 */
	public final String[] getLevelNames() {
		// Builds 20 names from text 141 followed by 1 to 20.
		String[] retArr = new String[20];
		for (int i=0; i<retArr.length; i++)
			retArr[i] = GameUtil.texts[141] + " " + (i+1);
		return retArr;
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
		if (tileSprite != null) {
			// Restarting the overlay lets advanceAnim play it from frame 0 after each pause
			// change.
			tileSprite.setFrame(0);// 重置动画
		}
		waitTicks = 0;
		// Clearing startMs keeps the paused time out of elapsedMs, because the next waiting frame
		// only takes a fresh stamp.
		startMs = 0L;
	}

	/** 保存数据 */
	public final void saveSetting(int id, boolean clean) {
		// Record ids: 1 holds score, 2 message, 3 bonusCount, 7 the hit grid and 10 the
		// games-played count; clean resets the value before writing, and any other id stores its
		// own number as text.
		switch (id) {
			case 1:
				if (clean) score = 0;
				GameUtil.saveRecord("" + score, id);
				return;
			case 2:
				if (clean) message = "";
				GameUtil.saveRecord(message, id);
				return;
			case 3:
				if (clean) bonusCount = 0;
				GameUtil.saveRecord("" + bonusCount, id);
				return;
			case 7: {
				String str = "";
				// Each value is followed by ';' in row-major order; with clean set or no grid
				// loaded, 100 zeros are written so the record still fits a 10x10 grid.
				if (!clean && hitGrid != null) {
					for (int i=0; i<hitGrid.length; i++)
						for (int j=0; j<hitGrid[i].length; j++)
							str += hitGrid[i][j] + ";";
				} else {
					for (int i=0; i<100; i++)
						str += "0;";
				}
				GameUtil.saveRecord(str, id);
				return;
			}
			case 10:
				if (clean) {
					GameUtil.saveRecord("0", 10);
					return;
				}
				GameUtil.saveRecord(String.valueOf(GameUtil.gamesPlayed), 10);
				return;
			default:
				GameUtil.saveRecord(String.valueOf(id), id);
				return;
		}
	}

	/** 调入保存数据 */
	public final void loadSetting(int id, boolean clean) {
		switch (id) {
			case 1:
				if (clean) {
					score = 0;
					return;
				}
				score = GameUtil.loadInt(id);
				return;
			case 2:
				if (clean) {
					message = "";
					return;
				}
				if ((message = GameUtil.loadString(id)) == null) {
					message = "";
					return;
				}
				break;
			case 3:
				if (clean) {
					bonusCount = 0;
					return;
				}
				bonusCount = GameUtil.loadInt(id);
				break;
			case 7:
				try {
					// The grid is rebuilt as 10x10 zeros on every load, so a clean load, a missing
					// record or a parse error leaves zeros in every cell not yet read.
					hitGrid = new int[10][10];
					if (clean) {
						for (int i=0; i<hitGrid.length; i++)
							for (int j=0; j<hitGrid[i].length; j++)
								hitGrid[i][j] = 0;
						break;
					}
					String str = GameUtil.loadString(id);
					if (null == str) {
						for (int i=0; i<hitGrid.length; i++)
							for (int j=0; j<hitGrid[i].length; j++)
								hitGrid[i][j] = 0;
						break;
					}
					// Each value runs from just after the previous ';' to the next one, starting
					// at index 0. Example: "3;0;..." gives hitGrid[0][0] = 3. A string with fewer
					// than 100 values makes indexOf return -1, and the exception is caught.
					int startPt = -1;
					for (int i=0; i<hitGrid.length; i++)
						for (int j=0; j<hitGrid[i].length; j++) {// 以分号分隔
							int endPt = str.indexOf(";", startPt+1);
							hitGrid[i][j] = Integer.parseInt(str.substring(startPt+1, endPt));
							startPt = endPt;
						}
					return;
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			case 10:
				if (clean) {
					GameUtil.gamesPlayed = 0;
					return;
				}
				try {
					String str = GameUtil.loadString(10);
					// A missing count record is created as "0" so later loads find it.
					if (null == str) {
						GameUtil.saveRecord("0", 10);
						GameUtil.gamesPlayed = 0;
						break;
					}
					GameUtil.gamesPlayed = Integer.parseInt(str);
					return;
				} catch (Exception e) {
					e.printStackTrace();
					GameUtil.gamesPlayed = 0;
					return;
				}
			default:
				break;
		}
	}

	/** 初始化背景随机点 */
	public final void initSprites() {
		scrollX = -GameUtil.screenWidth/10;
		scrollY = -GameUtil.screenHeight;
		// The scatter sprites are built only once and kept across rounds; later calls only reset
		// the static origin.
		if (null == scatterSprites) {
			if (null == random) random = new Random();
			scatterSprites = new Sprite[spriteTotal];
			int scatterIndex = spawnCoords.length/2*3<<2;
			int numSprites = 0;
			for (int i=0; i<scatterIndex; i++) {
				scatterSprites[numSprites] = GameUtil.loadSprite(132);
				scatterSprites[numSprites].setFrameSequence(walkFrames);
				scatterSprites[numSprites].setFrame(
					Math.abs(random.nextInt()) %
					scatterSprites[numSprites].getFrameSequenceLength()
				);
				// Sprite i uses pair i % 33 inside tile i / 33, with column tile % 3 and row tile
				// / 3. Example: i 40 gives pair 7 (43,42) in column 1, so x = scrollX + 176 + 43
				// and y = scrollY + 168.
				scatterSprites[numSprites].setPosition(
						scrollX + i/(spawnCoords.length/2)%3 * 176 + spawnCoords[2*(i%(spawnCoords.length/2))], // 横向
						scrollY + i/(spawnCoords.length/2)/3 * 160 + 4*spawnCoords[2*(i%(spawnCoords.length/2))+1]); // 纵向
				numSprites++;
			}
			for (int i=scatterIndex; i<scatterSprites.length; i++) {// 其余完全随机
				scatterSprites[i] = GameUtil.loadSprite(132);
				scatterSprites[i].setFrameSequence(walkFrames);
				scatterSprites[i].setFrame(
					Math.abs(random.nextInt()) %
					scatterSprites[i].getFrameSequenceLength()
				);
				// The 20 random sprites fall inside 528 by 640 px, the same area as the 3 by 4
				// tiles of 176 by 160.
				scatterSprites[i].setPosition(
					scrollX + Math.abs(random.nextInt()) % 528,
					scrollY + Math.abs(random.nextInt()) % 640
				);
			}
		}
	}

	/** 保存本场景需要保留的图片列表 */
	private void buildMask() {
		boolean[] bitMask = new boolean[GameUtil.spriteCache.length];
		for (int i=0; i<commonSpriteIds.length; i++)
			GameUtil.markSprite(bitMask, commonSpriteIds[i]);
		short[] localFilterList = null;
		// stage has to be 0, 1 or 2 here, because the chosen list is read right after.
		switch (stage) {// 根据场景选择不同列表
			case 0: localFilterList = maskA; break;
			case 1: localFilterList = maskB; break;
			case 2: localFilterList = maskC; break;
			default: break;
		}
		for (int i=0; i<localFilterList.length; i++)
			GameUtil.markSprite(bitMask, localFilterList[i]);
		// Hands the marked ids to GameUtil under mask number 7.
		GameUtil.setSpriteMask(7, bitMask);
	}

	/** 构建关卡所需的sprites */
	private void buildLevel() {
		enemy.setOwnBoard(true);
		player.setOwnBoard(false);
		hudIcon = GameUtil.loadSprite(27);
		titleSprite = GameUtil.loadSprite(25);
		barSprite = GameUtil.loadSprite(26);
		// hudHeight has to be set here, before the info, reward and tutorial boxes below are sized
		// from it.
		hudHeight = barSprite.getHeight();// 底部高度
		tileSprite = GameUtil.loadSprite(76);
		GameUtil.loadProgress++;
		// Also resets scrollX and scrollY, which the dot sprites below are placed against.
		initSprites();// 初始化随机上升点动画
		GameUtil.loadProgress += 2;
		switch (stage) {
			case 0:
				closeButton = GameUtil.loadSprite(22);
				closeButton.setPosition(GameUtil.screenWidth-GameUtil.screenWidth/10-closeButton.getWidth(), GameUtil.screenHeight/15);
				rowSpritesC = new Sprite[2];
				rowSpritesC[0] = GameUtil.loadSprite(58);
				rowSpritesC[1] = GameUtil.loadSprite(59);
				rowSpritesB = new Sprite[2];
				rowSpritesB[0] = GameUtil.loadSprite(56);
				rowSpritesB[1] = GameUtil.loadSprite(57);
				rowSpritesA = new Sprite[2];
				rowSpritesA[0] = GameUtil.loadSprite(87);
				rowSpritesA[1] = GameUtil.loadSprite(86);
				treeSprite = GameUtil.loadSprite(74);
				bushSprite = GameUtil.loadSprite(46);
				wallSprite = GameUtil.loadSprite(85);
				gapSprite = GameUtil.loadSprite(94);
				GameUtil.loadProgress += 3;
				break;
			case 1:
				closeButton = GameUtil.loadSprite(21);
				closeButton.setPosition(GameUtil.screenWidth-GameUtil.screenWidth/10-closeButton.getWidth(), GameUtil.screenHeight/15);
				rowSpritesA = null;
				rowSpritesC = new Sprite[4];
				rowSpritesC[0] = GameUtil.loadSprite(55);
				rowSpritesC[1] = GameUtil.loadSprite(54);
				rowSpritesC[2] = GameUtil.loadSprite(55);
				rowSpritesC[3] = GameUtil.loadSprite(53);
				rowSpritesB = new Sprite[5];
				rowSpritesB[0] = GameUtil.loadSprite(63);
				rowSpritesB[1] = GameUtil.loadSprite(62);
				rowSpritesB[2] = GameUtil.loadSprite(61);
				rowSpritesB[3] = GameUtil.loadSprite(95);
				rowSpritesB[4] = GameUtil.loadSprite(60);
				gapSprite = GameUtil.loadSprite(93);
				wallSprite = GameUtil.loadSprite(92);
				treeSprite = GameUtil.loadSprite(139);
				bushSprite = GameUtil.loadSprite(39);
				GameUtil.loadProgress += 3;
				break;
			case 2: {
				closeButton = GameUtil.loadSprite(23);
				closeButton.setPosition(GameUtil.screenWidth-GameUtil.screenWidth/10-closeButton.getWidth(), GameUtil.screenHeight/15);
				gateSprite = GameUtil.loadSprite(28);
				roofSprite = GameUtil.loadSprite(48);
				doorSprite = GameUtil.loadSprite(96);
				markerSprites = new Sprite[3];
				markerSprites[0] = GameUtil.loadSprite(144);
				markerSprites[1] = GameUtil.loadSprite(146);
				markerSprites[2] = GameUtil.loadSprite(145);
				GameUtil.loadProgress += 2;
				mapX = GameUtil.screenWidth-gateSprite.getWidth() + 12;
				mapY = GameUtil.screenHeight-gateSprite.getHeight() + 12;
				mapStepX = GameUtil.screenWidth/18;
				mapStepY = GameUtil.screenHeight/20;
				Vector totalPositions = new Vector();
				for (int x=0; x<30; x++)
					for (int y=0; y<30; y++) totalPositions.addElement(new int[]{x,y});
				int[][] evenCoins = Bresenham.pickSpacedPoints(totalPositions, 10, 1);
				int[][] odd9Coins = Bresenham.pickSpacedPoints(totalPositions, 15, 1);
				int[][] odd5Coins = Bresenham.pickSpacedPoints(totalPositions, 20, 1);
				coinsA = scaleCoords(evenCoins, 30, 30);
				coinsB = scaleCoords(odd9Coins, 30, 30);
				coinsC = scaleCoords(odd5Coins, 30, 30);
				GameUtil.loadProgress++;
				break;
			}
			default:
				break;
		}
		enemy.loadSprites();
		GameUtil.loadProgress += 3;
		player.loadSprites();
		GameUtil.loadProgress += 3;
		dotSprites = new Sprite[spriteCountB];
		for (int i=0; i<dotSprites.length; i++) {// 构建副随机点
			dotSprites[i] = GameUtil.loadSprite(42);
			// Each dot starts visible when nextInt() % 2 is 0, so about half start hidden;
			// scrollView later shows hidden dots again at random.
			dotSprites[i].setVisible(random.nextInt()%2 == 0);
			// Same tiling as the scatter sprites, with two pairs per tile. Example: i 5 gives pair
			// 1 (122,122) in column 2, at scrollX + 352 + 122.
			dotSprites[i].setPosition(
					scrollX + i/(spawnOffsets.length/2)%3 * 176 + spawnOffsets[2*(i%(spawnOffsets.length/2))],
					scrollY + i/(spawnOffsets.length/2)/3 * 160 + spawnOffsets[2*(i%(spawnOffsets.length/2))+1]);
		}
		GameUtil.loadProgress++;
		labelSprite1 = GameUtil.loadSprite(123);
		labelSprite2 = GameUtil.loadSprite(124);
		labelSprite3 = GameUtil.loadSprite(97);
		labelSprite4 = GameUtil.loadSprite(106);
		GameUtil.loadProgress++;
		// Needs closeButton from the stage switch above; level 0 shows intro text 100 and later
		// levels text 107.
		infoBox = new InfoBox((GameUtil.screenWidth << 2) / 5,
				GameUtil.screenHeight-closeButton.getY()-closeButton.getHeight()-hudHeight-hudHeight/2 + 4);
		infoBox.setPosition(GameUtil.screenWidth/10, closeButton.getY() + closeButton.getHeight());
		infoBox.setText(GameUtil.texts[level == 0 ? 100 : 107], null, 1, GameUtil.font, null, 1);
		/** 奖励框 */
		resultBox = new InfoBox((GameUtil.screenWidth << 2) / 5,
				(GameUtil.screenHeight-hudHeight << 2) / 5);
		OptionRow[] rows = new OptionRow[1];
		MenuOption[] cells = new MenuOption[1];
		cells[0] = new TextLabel("", 1, GameUtil.font, null, 100);
		cells[0].setAlign(1);
		rows[0] = new OptionRow(resultBox.getContentWidth(), cells);
		// Row 0 and the footer start empty; refreshOptions replaces them with the texts for each
		// reward shown.
		resultBox.setRows(rows, 3);
		cells = new MenuOption[1];
		cells[0] = new TextLabel("", 1, GameUtil.font, null, 100);
		cells[0].setAlign(1);
		OptionRow footer = new OptionRow(resultBox.getWidth(), cells);
		resultBox.setFooter(footer);
		// The footer is made tall enough for the title sprite, which paintScene draws 5 px below
		// the last row.
		resultBox.setFooterHeight(titleSprite.getHeight() + 10);
		resultBox.setPosition((GameUtil.screenWidth-resultBox.getWidth())/2, (GameUtil.screenHeight-resultBox.getHeight()-hudHeight)/2);
		resultBox.setCentered(true);
		/** 教程框 */
		cursorSprite = GameUtil.loadSprite(47);
		choiceBox = new InfoBox((GameUtil.screenWidth << 2) / 5, (GameUtil.screenHeight-hudHeight) * 3 / 5);
		// The tutorial starts in state 26; other modes start in the intro dialog, state 6.
		if (mode == 2) {
			choiceBox.setText(GameUtil.texts[102], null, 1, GameUtil.font, null, 1);
			state = 26;
		} else {
			state = 6;
		}
		flagSprite = GameUtil.loadSprite(81);
		poleSprite = GameUtil.loadSprite(71);
		GameUtil.loadProgress += 2;
	}

	public final void paintSprites(Graphics g) {
		// Paints every scatter sprite with no null check; initSprites fills every slot.
		if (null != this.scatterSprites) for (int i=0; i<this.scatterSprites.length; i++) this.scatterSprites[i].paint(g);
	}

	/** 返回当前状态 */
	public static int getState() {return state;}

	/** 绘制地面硬币 */
	public final void paintCoins(Graphics g) {
		for (int i=0; i<coinsA.length; i++) {
			markerSprites[0].setPosition(coinsA[i][0], coinsA[i][1]);
			markerSprites[0].paint(g);
		}
		for (int i=0; i<coinsB.length; i++) {
			markerSprites[1].setPosition(coinsB[i][0], coinsB[i][1]);
			markerSprites[1].paint(g);
		}
		for (int i=0; i<coinsC.length; i++) {
			markerSprites[2].setPosition(coinsC[i][0], coinsC[i][1]);
			markerSprites[2].paint(g);
		}
	}

	/** 绘制背景与场景装饰 */
	private void paintBoard(Graphics g) {
		// Stage 2 shows only its markers and scenery; the other stages also draw the rising
		// sprites, both actor backdrops and the dots.
		paintBackground(g);
		if (stage != 2) {
			paintSprites(g);
			player.paintBackdrop(g);
			enemy.paintBackdrop(g);
			for (int i=0; i<dotSprites.length; i++) dotSprites[i].paint(g);
		}
		switch (stage) {
			case 0: {
				// All stage 0 scenery is placed relative to the board positions, so it pans with
				// the camera.
				int baseX = player.boardX - 25 + 20;
				int baseY = player.boardY - 67 - 10;
				Sprite[] dirChunk = rowSpritesB;
				Sprite[] wideChunk = rowSpritesC;
				Sprite depthChunk = gapSprite;
				int x = baseX;
				// One row of rowSpritesB from left to right; the next group starts where this row
				// ends.
				for (int i=0; i<1; i++) {
					for (int j=0; j<dirChunk.length; j++) {
						dirChunk[j].setPosition(x, baseY);
						dirChunk[j].paint(g);
						x += dirChunk[j].getWidth();
					}
				}
				int y = baseY + wideChunk[0].getHeight()/2;
				// Two passes of rowSpritesC step down half a tile per piece, each piece topped by
				// a stack of i + j + 1 gap sprites: 1 and 2 on the first pass, 2 and 3 on the
				// second.
				for (int i=0; i<2; i++) {
					for (int j=0; j<wideChunk.length; j++) {
						wideChunk[j].setPosition(x, y);
						wideChunk[j].paint(g);
						for (int k=1; k<=i+j+1; k++) {// 侧面
							depthChunk.setPosition(x, y-k*depthChunk.getHeight());
							depthChunk.paint(g);
						}
						x += wideChunk[j].getWidth();
						y += wideChunk[j].getHeight()/2;
					}
				}
				flagSprite.setPosition(player.boardX + 225 + 20, player.boardY - 40 - 10);
				poleSprite.setPosition(flagSprite.getX()-poleSprite.getWidth()/2 + 20,
						flagSprite.getY()-10-10);
				flagSprite.paint(g);
				poleSprite.paint(g);
				treeSprite.setPosition(baseX + 31 + 20, baseY + 40 - 10);
				treeSprite.paint(g);
				bushSprite.setPosition(enemy.boardX + 69, enemy.boardY - 43);
				bushSprite.paint(g);
				int cx = enemy.boardX + 135 + 40;
				int cy = enemy.boardY + 190;
				Sprite step = rowSpritesA[0];
				Sprite top = rowSpritesA[1];
				Sprite wall = wallSprite;
				// Ten steps, each 22 px right of and one step height above the one before, each
				// with two wall pieces beside it; the top piece caps the last step.
				for (int i=0; i<10; i++) {// 台阶
					step.setPosition(cx, cy);
					step.paint(g);
					for (int j=1; j<=2; j++) {
						wall.setPosition(step.getX() + j*wall.getWidth(), step.getY());
						wall.paint(g);
					}
					cx += 22;
					cy -= step.getHeight();
				}
				top.setPosition(step.getX() + 22, step.getY() - top.getHeight());
				top.paint(g);
				return;
			}
			case 1: {
				int cx = player.boardX + 107 - 20;
				int cy = player.boardY - 77 - 25 + 40;
				Sprite[] dirChunk = rowSpritesB;
				// Five rowSpritesB pieces chained by position: the second and third step down and
				// right, the fourth sits on top of the third, and the fifth sits beside the
				// fourth.
				dirChunk[0].setPosition(cx, cy);
				dirChunk[0].paint(g);
				dirChunk[1].setPosition(cx + dirChunk[0].getWidth(), cy + dirChunk[1].getHeight()/2);
				dirChunk[1].paint(g);
				dirChunk[2].setPosition(dirChunk[1].getX() + dirChunk[1].getWidth(), dirChunk[1].getY() + dirChunk[2].getHeight()/2);
				dirChunk[2].paint(g);
				dirChunk[3].setPosition(dirChunk[2].getX(), dirChunk[2].getY() - dirChunk[3].getHeight());
				dirChunk[3].paint(g);
				dirChunk[4].setPosition(dirChunk[3].getX() + dirChunk[3].getWidth(), dirChunk[3].getY());
				dirChunk[4].paint(g);
				int x = player.boardX + 40 - 60;
				int y = player.boardY - 57;
				Sprite[] chunk = rowSpritesC;
				Sprite gap = gapSprite;
				Sprite depth = wallSprite;
				// Three passes over rowSpritesC move half a tile left and one tile down per piece;
				// each piece gets a gap sprite to its left and two depth sprites beyond that.
				for (int i=0; i<3; i++) {
					for (int j=0; j<chunk.length; j++) {
						chunk[j].setPosition(x, y);
						chunk[j].paint(g);
						gap.setPosition(chunk[j].getX() - gap.getWidth(), chunk[j].getY());
						gap.paint(g);
						for (int k=1; k<3; k++) {
							depth.setPosition(gap.getX() - k*depth.getWidth(), gap.getY());
							depth.paint(g);
						}
						x -= chunk[j].getWidth()/2;
						y += chunk[j].getHeight();
					}
				}
				treeSprite.setPosition(enemy.boardX + 137, enemy.boardY - 40);
				treeSprite.paint(g);
				bushSprite.setPosition(enemy.boardX + 178, enemy.boardY - 55);
				bushSprite.paint(g);
				return;
			}
			case 2: {
				for (int i=0; i<coinsA.length; i++) {
					markerSprites[0].setPosition(coinsA[i][0], coinsA[i][1]);
					markerSprites[0].paint(g);
				}
				for (int i=0; i<coinsB.length; i++) {
					markerSprites[1].setPosition(coinsB[i][0], coinsB[i][1]);
					markerSprites[1].paint(g);
				}
				for (int i=0; i<coinsC.length; i++) {
					markerSprites[2].setPosition(coinsC[i][0], coinsC[i][1]);
					markerSprites[2].paint(g);
				}
				// The gate and roof move by a fraction of the enemy board's movement. Example:
				// enemy.boardX 130 moves the gate 12 px and the roof 20 px.
				int dx = mapX + enemy.boardX*12/130;
				int dy = mapY + enemy.boardY*12/240;
				int dx2 = mapStepX + enemy.boardX*20/130;
				int dy2 = mapStepY + enemy.boardY*40/240;
				gateSprite.setPosition(dx, dy);
				gateSprite.paint(g);
				roofSprite.setPosition(dx2, dy2);
				roofSprite.paint(g);
				doorSprite.setPosition(enemy.boardX + 135, enemy.boardY - 50);
				doorSprite.paint(g);
				break;
			}
			default:
				break;
		}
	}

	public static void paintBackground(Graphics g) {
		switch (stage) {
			case 0:
				g.setColor(24483);
				g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				return;
			case 1:
				g.setColor(40447);
				g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				return;
			case 2:
				GameUtil.drawPanel(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight,
						4919223, 1574222, 20, 20, true);
				break;
			default:
				break;
		}
	}

	/** 绘制底部状态栏 */
	private void paintHud(Graphics g) {
		barSprite.paint(g);// 底部框
		labelSprite1.paint(g);
		labelSprite2.paint(g);
		labelSprite3.paint(g);
		labelSprite4.paint(g);
		// The numbers sit on the bottom line of the number font, centred on their labels; the
		// enemy's ship cells go under labelSprite4 and the player's under labelSprite3.
		int strY = GameUtil.screenHeight-GameUtil.numberFont.getHeight();
		if (!paused) {
			if (showLabel1) GameUtil.numberFont.drawString(g, timeString,
					labelSprite1.getX()+labelSprite1.getWidth()/2, strY, 17);
			if (showLabel2) GameUtil.numberFont.drawString(g, "" + player.getShots(),
					labelSprite2.getX()+labelSprite2.getWidth()/2, strY, 17);
			if (showLabel3) GameUtil.numberFont.drawString(g, "" + enemy.getShipCellsLeft(),
					labelSprite4.getX()+labelSprite4.getWidth()/2, strY, 17);
			if (showLabel4) GameUtil.numberFont.drawString(g, "" + player.getShipCellsLeft(),
					labelSprite3.getX()+labelSprite3.getWidth()/2, strY, 17);
		}
	}

	/** 底部状态栏排版与动画 */
	private void layoutHud() {
		if (!paused) barSprite.setPosition(0, GameUtil.screenHeight-barSprite.getHeight());
		// The labels are placed relative to the bar's current y, so they slide down with it during
		// a pause.
		labelSprite1.setPosition(GameUtil.screenWidth/4-labelSprite1.getWidth()*3/4,
				barSprite.getY()+10-labelSprite1.getHeight()/2);
		labelSprite2.setPosition(GameUtil.screenWidth/2-labelSprite2.getWidth()*3/4,
				barSprite.getY()+10-labelSprite2.getHeight()/2);
		labelSprite3.setPosition(GameUtil.screenWidth*5/6-labelSprite3.getWidth()/2,
				barSprite.getY()+10-labelSprite3.getHeight()/2);
		labelSprite4.setPosition((GameUtil.screenWidth << 1)/3-labelSprite4.getWidth()/2,
				barSprite.getY()+10-labelSprite4.getHeight()/2);
		if (paused) return;
		timeString = formatTime(elapsedMs);
		// Counts calls, not frames; several calls in one update all advance the blink timing.
		hintTicks++;
		switch (state) {
			case 2:
			case 4:
			case 9:
			case 12:
			case 14:
			case 16:
			case 18:
				break;
			// Falls through with no break: state 30 blinks the fourth number and then animates
			// labelSprite3 like the states below it.
			case 30:
				if (hintTicks % 3 == 0) showLabel4 = !showLabel4;
			case 3:
			case 5:
			case 8:
			case 11:
			case 13:
			case 15:
			case 17:
				// These states animate labelSprite3 and reset labelSprite4 on every third call.
				if (hintTicks % 3 != 0) return;
				labelSprite3.nextFrame();
				labelSprite4.setFrame(0);
				return;
			// During a pan the animated label follows the board the camera is heading to:
			// labelSprite4 on the player's turn, labelSprite3 otherwise.
			case 7:
				if (hintTicks % 3 == 0) {
					if (playerTurn) {
						labelSprite4.nextFrame();
						labelSprite3.setFrame(0);
						return;
					}
					labelSprite3.nextFrame();
					labelSprite4.setFrame(0);
					return;
				}
				return;
			case 29:
				if (hintTicks % 3 == 0) {
					showLabel3 = !showLabel3;
				}
				break;
			default:
				return;
		}
		// Reached by the player-side states and by state 29: labelSprite4 animates and
		// labelSprite3 resets.
		if (hintTicks % 3 == 0) {
			labelSprite4.nextFrame();
			labelSprite3.setFrame(0);
		}
	}

	/** 背景动画 */
	public final void tick() {
		frameCount++;
		if (null != scatterSprites) {
			// Stops at the first null slot; after initSprites every slot is filled.
			for (int scatterIndex=0; scatterIndex<scatterSprites.length && null != scatterSprites[scatterIndex]; scatterIndex++) {
				if (frameCount % 3 == 0) scatterSprites[scatterIndex].move(0, -1);
				if (frameCount % 2 == 0) scatterSprites[scatterIndex].nextFrame();
				int topY = GameUtil.screenHeight/5-GameUtil.screenHeight;
				// A sprite that has risen fully above 70 px over the top bound moves down 640 px,
				// the height of the scatter field, so the field loops.
				if (scatterSprites[scatterIndex].getY()+scatterSprites[scatterIndex].getHeight()<(topY-70)) {
					scatterSprites[scatterIndex].setPosition(scatterSprites[scatterIndex].getX(), topY-70+640);
				}
			}
		}
	}

	/** 游戏中的背景动画 */
	private void scrollView() {
		// Same loop as tick, but the wrap line follows player.boardY, so the wrap moves with the
		// camera.
		for (int i=0; i<scatterSprites.length && null != scatterSprites[i]; i++) {
			if (frameCount % 3 == 0) scatterSprites[i].move(0, -1);
			if (frameCount % 2 == 0) scatterSprites[i].nextFrame();
			if (scatterSprites[i].getY()+scatterSprites[i].getHeight()<(player.boardY-70))
				scatterSprites[i].setPosition(scatterSprites[i].getX(), player.boardY-70+640);
		}
		for (int i=0; i<dotSprites.length; i++) {
			if (frameCount % 3 == 0) dotSprites[i].move(0, -1);
			if (dotSprites[i].getY()+dotSprites[i].getHeight()<(player.boardY-70))
				dotSprites[i].setPosition(dotSprites[i].getX(), player.boardY-70+640);
			// 播放完后隐藏，随机再次出现
			if (dotSprites[i].isVisible()) {
				if (dotSprites[i].getFrame() == dotSprites[i].getFrameSequenceLength()-1) {
					dotSprites[i].setVisible(false);
				} else if (frameCount % 2 == 0) {
					dotSprites[i].nextFrame();
				}
			} else if (Math.abs(random.nextInt())%40 == 8) {
				dotSprites[i].setVisible(true);
				dotSprites[i].setFrame(0);
			}
		}
	}

	/** 镜头对准敌方棋盘，其它物体随之平移 */
	private void layoutScroll() {
		// Centres the enemy board from its home position and shifts the player board and every
		// background sprite by the same amount, so the scene keeps its layout.
		int oldX = enemy.boardX;
		int oldY = enemy.boardY;
		enemy.boardX = enemyHomeX;
		enemy.boardY = enemyHomeY;
		// centerView(true) is used only while ships are still being placed.
		if (state == 2 && enemy.placeIndex < enemy.ships.length) {
			enemy.centerView(true);
		} else {
			enemy.centerView(false);
		}
		player.boardX += (enemy.boardX-oldX);
		player.boardY += (enemy.boardY-oldY);
		int deltaX = enemy.boardX - oldX;
		int deltaY = enemy.boardY - oldY;
		if (deltaX != 0 || deltaY != 0) {
			for (int i=0; i<scatterSprites.length; i++) {
				if (null == scatterSprites[i]) continue;
				scatterSprites[i].move(deltaX, deltaY);
			}
			for (int i=0; i<dotSprites.length; i++) {
				dotSprites[i].move(deltaX, deltaY);
			}
		}
	}

	/** 教程框按键处理，返回是否进入下一步 */
	private boolean isKeyAllowed(int key) {
		// A box that does not scroll advances on any key. A scrolling box advances at its end on
		// any key except 15, or at any point on 19, 21 or 53; other keys scroll it.
		if (choiceBox.isScrollable()) {
			if (choiceBox.isAtEnd() && key != 15 || key == 19 || key == 21 || key == 53) {
				return true;
			}
			choiceBox.handleKey(key);
			return false;
		}
		return true;
	}

	/** 时间格式化 */
	private static String formatTime(long ms) {
		long min, sec, hour, day;
		String timeStr = null;
		// Under an hour: mm:ss, e.g. 125000 gives "02:05". Under a day: hours unpadded, then '.',
		// then minutes, e.g. 3900000 gives "1.05". Longer: days padded, ',' and unpadded hours,
		// e.g. 90000000 gives "01,1".
		if (ms<3600000L) {
			sec = (ms%60000L)/1000L;
			min = ms/60000L;
			timeStr = (min<10L?"0"+min:min+"") + ":" + (sec<10L?"0"+sec:sec+"");
		} else if (ms<86400000L) {
			min = (ms%3600000L)/60000L;
			hour = ms/3600000L;
			timeStr = (hour<0L?"0"+hour:hour+"") + "." + (min<10L?"0"+min:min+"");
		} else {
			hour = (ms%86400000L)/3600000L;
			day = ms/86400000L;
			timeStr = (day<10L?"0"+day:day+"") + "," + (hour<0L?"0"+hour:hour+"");
		}
		return timeStr;
	}

	/** 按当前奖励刷新奖励框 */
	private void refreshOptions() {
		// Reuses the box's row array and replaces only row 0. Body text is 128 + id and footer
		// text 116 + id; for example reward 3 uses texts 131 and 119.
		OptionRow[] cells = resultBox.getRows();
		MenuOption[] options = new MenuOption[1];
		options[0] = new TextLabel(GameUtil.texts[128 + currentOption],
				1, GameUtil.font, GameUtil.numberFont, 100);
		options[0].setAlign(1);
		cells[0] = new OptionRow(resultBox.getContentWidth(), options);
		resultBox.setRows(cells, 3);
		options = new MenuOption[1];
		options[0] = new TextLabel(GameUtil.texts[116 + currentOption],
				1, GameUtil.font, GameUtil.numberFont, 100);
		options[0].setAlign(1);
		OptionRow footer = new OptionRow(resultBox.getWidth(), options);
		resultBox.setFooter(footer);
	}

	/** 复位暂停动画 */
	private void resetAnim() {
		if (null != tileSprite) {
			tileSprite.setFrame(0);
		}
	}

	/** 教程光标移动 */
	private void updateCursor() {
		cursorSprite.setFrame(3);
		int x = 0;
		// The arrow moves 2 px per call and turns once it passes a bound, so it can overshoot
		// either bound by up to 2 px.
		if (cursorMovingDown) {
			cursorY += 2;
			if (cursorY>cursorMax) cursorMovingDown = false;
		} else {
			cursorY -= 2;
			if (cursorY<cursorMin) cursorMovingDown = true;
		}
		cursorSprite.setVisible(true);
		// Each tutorial step points at the label under the number it blinks: state 29 blinks the
		// enemy count drawn under labelSprite4, and state 30 blinks the player count drawn under
		// labelSprite3; other states hide the arrow.
		if (state == 27) {
			x = labelSprite1.getX()+labelSprite1.getWidth()/2 - cursorSprite.getWidth()/2;
		} else if (state == 28) {
			x = labelSprite2.getX()+labelSprite2.getWidth()/2 - cursorSprite.getWidth()/2;
		} else if (state == 30) {
			x = labelSprite3.getX()+labelSprite3.getWidth()/2 - cursorSprite.getWidth()/2;
		} else if (state == 29) {
			x = labelSprite4.getX()+labelSprite4.getWidth()/2 - cursorSprite.getWidth()/2;
		} else {
			cursorSprite.setVisible(false);
		}
		cursorSprite.setFrame(3);
		cursorSprite.setPosition(x, cursorY);
	}

	/** 是否达到本层通关奖励 */
	public final boolean isLevelDone() {
		// True only when score equals level + 1 and level is odd and below 19; it also sets the
		// static bonusCount. Example: level 3 with score 4 sets bonusCount 2.
		if (score == level+1) {
			if (level%2 == 1 && level < 19) {
				bonusCount = (level + 1)/2;
				return true;
			} else return false;
		} else return false;
	}

	/** 显示结果 */
	private void showResult() {
		// Mode 0 uses texts 109 and 110 and other modes 155 and 156; with hintUsed set the close
		// button shows frame 1, otherwise frame 2.
		if (mode == 0) {
			if (hintUsed) {
				closeButton.setFrame(1);
				infoBox.setText(GameUtil.texts[110], null, 1, GameUtil.font, null, 1);
				return;
			}
			closeButton.setFrame(2);
			infoBox.setText(GameUtil.texts[109], null, 1, GameUtil.font, null, 1);
			return;
		}
		if (hintUsed) {
			closeButton.setFrame(1);
			infoBox.setText(GameUtil.texts[156], null, 1, GameUtil.font, null, 1);
			return;
		}
		closeButton.setFrame(2);
		infoBox.setText(GameUtil.texts[155], null, 1, GameUtil.font, null, 1);
	}
}
