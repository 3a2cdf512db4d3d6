/*
 * Runs one match between two GameBoard objects as a numbered state machine held in the static
 * field state. startGame builds both boards, loads the theme sprites and picks the first state.
 * After that, setPendingKey stores input, each update call advances one frame, and paint draws the
 * current frame. update first applies at most one stored key for the current state. It then steps
 * through states that can chain within the same frame: it walks the view between the boards, plays
 * shot animations and queues award events for resultDialog. Counters, score and play time are
 * shared by update, paint and computeScore, and saveSlot and loadSlot persist progress through
 * GameCanvas.
 */
package com.lannolor.game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class BoardGame
{
    /**
     * Counts unpaused update calls. updateWaves moves ambient sprites when tick % 3 is 0 and
     * advances their frames when tick % 2 is 0.
     */
    private int tick = 0;
    /**
     * Zero-based level set by startGame. Texts show level + 1, computeScore multiplies by 1 +
     * (level+1)/4, and checkLevelUnlock compares it with unlockedLevel.
     */
    private int level = 0;
    /**
     * Set by startGame. Mode 2 starts with the walkthrough messages in state 26 instead of state
     * 6, and goes to state 33 after ship placement. Mode 0 selects the level texts in
     * showRetryMessage and in states 20 and 35.
     */
    private int mode = 0;
    /**
     * Static so that the static paintBackdrop can read it. Values 0, 1 and 2 each select a sprite
     * set, scenery and backdrop in markLevelSprites, initSprites, paintBoard and
     * releaseLevelSprites.
     */
    public static int theme = 0;
    /**
     * While true, update only slides the HUD bar down and steps the banner frame, and paint
     * finishes by covering the scene with tileBackground.
     */
    private boolean paused = false;
    /**
     * Static initializers read the screen size once, when the class is first initialized, so
     * GameCanvas.screenWidth and screenHeight must be set before then.
     */
    private static int startX = -GameCanvas.screenWidth / 10;
    /**
     * Ambient sprites start one full screen height above the top edge; initSprites adds block and
     * pair offsets to this origin and to startX.
     */
    private static int startY = -GameCanvas.screenHeight;
    /**
     * Two x,y pairs: entry 2*(i%2) is the x offset and the next entry the y offset inside a block,
     * so even- and odd-numbered ambient sprites sit at different spots of the same block.
     */
    private static int[] tileOffsets = { 24, 68, 122, 122 };
    /**
     * Shift binds looser than the arithmetic, so this is ((4/2)*3) << 2 = 24 ambient sprites: 2
     * per block, 3 blocks across and 4 rows down.
     */
    private static int spriteCount = tileOffsets.length / 2 * 3 << 2;
    /**
     * 10 by 10 tally allocated by loadSlot(7). It must exist before recordCellCounts runs; that
     * method adds 1 to every cell whose player grid value is 1, 4 or 5, and saveSlot(7) writes it
     * as 100 "n;" entries.
     */
    public static int[][] cellCounts;
    /**
     * True when the player's board is all sunk (state 5) or after cheat key 55. It selects the
     * loss texts in showRetryMessage and in states 20 and 35, and blocks the promotion path.
     */
    public boolean playerLost;
    /**
     * Written by checkLevelUnlock as (level+1)/2 and persisted as a decimal string in slot 3.
     */
    public static int bonusCount;
    /**
     * Slot 2 string; loadSlot turns a missing value into an empty string so it is never left null
     * after loading.
     */
    public static String savedData = null;
    /**
     * Slot 1 value. checkLevelUnlock needs it to equal level + 1 before it reports an unlock.
     */
    public int unlockedLevel;
    /**
     * Board that stored keys aim at in state 4. States 12, 14, 16 and 18 animate on it, and
     * paintBoard places the scenery on this side from its offsets.
     */
    private GameBoard opponent;
    /**
     * Board on which TurnManager picks cells (state 3 hands it to turnManager as the opponent).
     * Its ships are placed in state 2, and states 11, 13, 15 and 17 animate on it.
     */
    private GameBoard player;
    /**
     * Play time in milliseconds. It grows only when state 4 settles to wait for a key: each such
     * frame adds the time since segmentStart. Walks, animations and pauses zero segmentStart so
     * their time is not counted.
     */
    private long elapsedMillis = 0L;
    /**
     * Time read at the latest state 4 settle; it becomes the next segmentStart.
     */
    private long lastMillis = 0L;
    /**
     * Zero means no running segment, so the next settle in state 4 only starts timing and adds
     * nothing.
     */
    private long segmentStart = 0L;
    /**
     * Chooses which board the direction keys move in state 4 and which branch state 7 walks. State
     * 7 flips it when each walk ends, so it alternates between handovers.
     */
    private boolean playerTurn;
    /**
     * Board offsets recorded right after startGame places the boards. alignOpponent and states 4,
     * 8 and 9 reset offsets to these before scrollToFit, so each fit starts from the same base.
     */
    private int playerStartX;
    private int playerStartY;
    private int opponentStartX;
    private int opponentStartY;
    /**
     * Steps taken in the current state 7 walk; it is reset to 0 when the walk reaches its limit.
     */
    private int moveSteps;
    /**
     * Target offset of the running walk, set by state 8 or 9. State 7 ends the walk once the
     * moving board passes it, then snaps both boards onto it.
     */
    private int limitX;
    private int limitY;
    /**
     * Current state number. It is static so getState can report it without an instance, and
     * isGameOver treats 10 and 37 as finished.
     */
    private static int state;
    /**
     * Created per match by startGame; it plans and supplies the cells picked on the player board
     * and is told of each hit and miss in state 5.
     */
    private TurnManager turnManager;
    /**
     * True while the TurnManager's turn continues on the player board. A miss clears it in state
     * 5, and the next state 5 pass then fires and hands the turn back through state 8.
     */
    private boolean movingForward;
    /**
     * Key handling in state 4 ignores keys while this is set. Each state 4 pass sets it and clears
     * it on every handoff or settle, except the path to state 14.
     */
    private boolean inputLocked;
    /**
     * Type of the latest pick as returned by cellState. 3 is treated as a miss, 4 and 5 as hits,
     * and -1 marks no pick to resolve.
     */
    private short lastCellType;
    /**
     * spriteCount copies of sprite 57, placed in initSprites and drifted, hidden and shown again
     * by updateWaves.
     */
    private Sprite[] ambientSprites;
    private Random random = null;
    /**
     * True while state 4 should wait for a pick from the keys. A player miss clears it, so the
     * following state 4 pass hands the turn to TurnManager through state 9.
     */
    private boolean waitingForMove;
    /**
     * Tells the next state 4 or 5 pass to call fireAt at the cursor; set after an explosion or
     * splash sequence finishes.
     */
    private boolean actionPending;
    /**
     * Set when the fire key accepts a pick; setPendingKey drops keys until state 9, 14 or 24
     * clears it.
     */
    private boolean shotInProgress;
    /**
     * keyPending and pendingKey hold one press from setPendingKey until the next update applies
     * it; resetKeyState clears them.
     */
    private boolean keyPending;
    private int pendingKey;
    /**
     * Set by state 17 once the fire animation on the player board ends, so the next state 5 pass
     * resolves the landed pick.
     */
    private boolean landed;
    private Sprite[] playerBodySprites;
    private Sprite[] opponentBodySprites;
    private Sprite[] opponentSprites;
    private Sprite linkSprite;
    private Sprite tileSprite;
    private Sprite opponentIcon;
    private Sprite playerIcon;
    private Sprite backgroundSprite;
    private Sprite midSprite;
    private Sprite frontSprite;
    private Sprite hudBar;
    private int hudHeight;
    private Sprite clockLabel;
    private Sprite pointsLabel;
    private Sprite opponentShipsLabel;
    private Sprite playerShipsLabel;
    public static Sprite backgroundTile;
    /**
     * Set by state 5 when the player's board is all sunk; the next state 4 pass then diverts to
     * state 19.
     */
    private boolean fleetLost;
    private int animTick;
    /**
     * Incremented by updateHud on each unpaused call. Remainders of 3 pace label animation and the
     * show-flag blinking in the walkthrough states.
     */
    private int frameCounter;
    /**
     * Full-width dialog used for the intro (state 6), the end-of-match text (state 20) and the
     * promotion text (state 35).
     */
    private DialogBox dialog;
    /**
     * Shows one award event at a time; setEventMessage rebuilds its title row and footer for each
     * eventId.
     */
    private DialogBox resultDialog;
    /**
     * Narrower dialog for walkthrough states 26 to 34, the placement message in mode 2, and the
     * final message in state 36.
     */
    private DialogBox messageDialog;
    /**
     * Sprite 19, bobbed vertically by updateIndicator over the HUD label being explained in states
     * 27 to 30.
     */
    private Sprite indicator;
    /**
     * elapsedMillis formatted by updateHud on each unpaused frame and drawn under clockLabel.
     */
    private String timeText;
    /**
     * Final score from computeScore, or the running difference while state 22 counts down.
     */
    private long score;
    /**
     * Counts down from elapsedMillis by 1000 per frame in state 22 and is shown as the time row of
     * the summary.
     */
    private long countdownMillis;
    /**
     * Number of picks accepted by the fire key in state 4.
     */
    private int shotCount;
    /**
     * hitCount and missCount count the player's picks (types 4 or 5, and type 3). The computer
     * pair counts the same types for picks made in state 5.
     */
    private int hitCount;
    private int missCount;
    private int computerHitCount;
    private int computerMissCount;
    /**
     * One per award event. computeScore adds 2500 per award before dividing by 5, and the summary
     * shows the count.
     */
    private int awardCount;
    /**
     * Type of the pick before the current one; award 2 needs it to be 5 while the new pick is 4 or
     * 5.
     */
    private short prevCellType;
    /**
     * Consecutive successes counted when findShipAt is true for the picked cell, reset by a type 3
     * pick. The value selects award 3, 4, 5 or 6.
     */
    private int streak;
    private short currentCellType;
    /**
     * Set by state 5 when findShipAt succeeds on the player board, and spent as award 10 on the
     * next player pick for which findShipAt also succeeds.
     */
    private boolean revengeDue;
    /**
     * Copy of the type of the TurnManager's latest pick, written in state 5.
     */
    private short lastMoveType;
    /**
     * Current award id. setEventMessage reads strings[128+eventId] and strings[116+eventId]. Ids 7
     * and 8 end the match after display, and -1 marks none.
     */
    private int eventId;
    /**
     * True when the current pick queued at least one award. The state that finishes the pick's
     * animation then goes to 24 instead of 4.
     */
    private boolean eventPending;
    /**
     * Ids waiting to be shown. The fire key replaces it with a fresh Vector for each pick, and
     * states 4 and 24 add to and remove from it.
     */
    private Vector eventQueue;
    /**
     * Each of these three awards is given at most once per match; startGame clears them.
     */
    private boolean duelAwarded;
    private boolean davidAndGoliathAwarded;
    private boolean fogOfWarAwarded;
    /**
     * The walkthrough toggles these to blink one HUD value at a time; paintHud draws a value only
     * while its flag is true.
     */
    private boolean showTime;
    private boolean showPoints;
    private boolean showPlayerShips;
    private boolean showOpponentShips;
    /**
     * Vertical bounce range and current position of the indicator, computed in startGame from the
     * screen, HUD and indicator heights.
     */
    private int bobMin;
    private int bobMax;
    private int bobY;
    private boolean bobDown;
    private Sprite citySprite;
    private Sprite lighthouseSprite;
    private String messageText;
    /**
     * Base positions of the theme 2 back and middle layers; paintBoard adds a fraction of the
     * player offset to them.
     */
    private int mapX;
    private int mapY;
    private int stepX;
    private int stepY;
    /**
     * Frames since the last blink toggle in state 2; every 10th frame flips player.blinkOn.
     */
    private int idleTicks = 0;
    /**
     * Sprite indices that markLevelSprites marks for every theme.
     */
    private short[] reservedSprites = { 6, 54, 57, 98, 100, 69, 74, 59, 44, 39, 12, 75, 53, 79, 18, 91, 116, 40, 72, 84 };
    /**
     * Extra sprite indices for themes 0, 1 and 2 (A, B and C), chosen by markLevelSprites from
     * theme.
     */
    private short[] themeSpritesA = { 34, 33, 32, 31, 62, 61, 70, 60, 50, 23, 94, 8, 11, 95, 96, 3, 103, 78, 26, 15, 106, 87, 52, 22, 114, 83, 51, 47, 110, 90, 58, 41, 80, 65 };
    private short[] themeSpritesB = { 30, 29, 28, 38, 37, 36, 71, 35, 67, 66, 111, 16, 93, 8, 10, 118, 3, 102, 77, 25, 14, 105, 86, 49, 21, 113, 82, 64, 46, 109, 89, 56, 43, 80, 65 };
    private short[] themeSpritesC = { 7, 27, 73, 121, 120, 119, 92, 68, 9, 117, 115, 2, 101, 76, 24, 13, 104, 85, 48, 20, 112, 81, 63, 45, 108, 88, 55, 42, 80, 65 };

    /**
     * Sizes dialog to the full screen width and four fifths of the space above the HUD, then
     * centres it in that space.
     */
    public final void initDialog(int mode)
    {
        // Reads the HUD height from the size table, so it works before initSprites has created
        // hudBar.
        this.hudHeight = GameCanvas.spriteSizes[6][1];
        // The shift binds after the subtraction, so the height is ((screenHeight - hudHeight) * 4)
        // / 5. Example: screen height 320 and HUD 20 give 240, and the centring on the next line
        // puts the dialog at y 30.
        this.dialog = new DialogBox(GameCanvas.screenWidth, (GameCanvas.screenHeight - this.hudHeight << 2) / 5);
        this.dialog.setPosition(0, (GameCanvas.screenHeight - this.hudHeight - this.dialog.getHeight()) / 2);
    }

    /**
     * Fills dialog for the result: winner 1 takes strings 184 and 173, any other value takes 185
     * and 174. The main text gets strings[210] on a second line.
     */
    public final void showResult(int winner)
    {
        String dialogText1 = winner == 1 ? GameCanvas.strings[184] : GameCanvas.strings[185];
        // Second text for setText: strings[176], a space, and the winner-specific string.
        String dialogText2 = new StringBuffer().append(GameCanvas.strings[176]).append(" ").append(winner == 1 ? GameCanvas.strings[173] : GameCanvas.strings[174]).toString();
        String dialogText3 = dialogText1 + "\n" + GameCanvas.strings[210];
        this.dialog.setText(dialogText3, dialogText2, 1, GameCanvas.font, null, 1);
    }

    /**
     * Drops the references created by initSprites and asks GameCanvas to release the sprite
     * indices for the given theme. It must receive the theme the match was started with, and it
     * needs player and opponent from startGame.
     */
    public final void releaseLevelSprites(int theme)
    {
        // Both boards release their own sprites first, then the HUD bar index 6.
        this.player.releaseSprites(theme);
        this.opponent.releaseSprites(theme);
        GameCanvas.releaseSprite(6);
        this.hudBar = null;
        // Each case releases the indices its initSprites branch created and nulls the matching
        // arrays and fields.
        switch (theme) {
            case 0:
                GameCanvas.releaseSprite(62);
                GameCanvas.releaseSprite(61);
                this.playerBodySprites[0] = null;
                this.playerBodySprites[1] = null;
                this.playerBodySprites = null;
                GameCanvas.releaseSprite(32);
                GameCanvas.releaseSprite(31);
                this.opponentBodySprites[0] = null;
                this.opponentBodySprites[1] = null;
                this.opponentBodySprites = null;
                GameCanvas.releaseSprite(34);
                GameCanvas.releaseSprite(33);
                this.opponentSprites[0] = null;
                this.opponentSprites[1] = null;
                this.opponentSprites = null;
                GameCanvas.releaseSprite(70);
                GameCanvas.releaseSprite(60);
                // The chained assignment nulls tileSprite and then linkSprite.
                this.linkSprite = (this.tileSprite = null);
                GameCanvas.releaseSprite(50);
                GameCanvas.releaseSprite(23);
                this.opponentIcon = null;
                this.playerIcon = null;
                break;
            case 1:
                // Theme 1 never fills playerBodySprites, so only the field is cleared.
                this.playerBodySprites = null;
                GameCanvas.releaseSprite(38);
                GameCanvas.releaseSprite(37);
                GameCanvas.releaseSprite(36);
                GameCanvas.releaseSprite(71);
                GameCanvas.releaseSprite(35);
                this.opponentBodySprites[0] = null;
                this.opponentBodySprites[1] = null;
                this.opponentBodySprites[2] = null;
                this.opponentBodySprites[3] = null;
                this.opponentBodySprites[4] = null;
                this.opponentBodySprites = null;
                GameCanvas.releaseSprite(30);
                GameCanvas.releaseSprite(29);
                GameCanvas.releaseSprite(30);
                GameCanvas.releaseSprite(28);
                this.opponentSprites[0] = null;
                this.opponentSprites[1] = null;
                this.opponentSprites[2] = null;
                this.opponentSprites[3] = null;
                this.opponentSprites = null;
                GameCanvas.releaseSprite(67);
                GameCanvas.releaseSprite(66);
                this.linkSprite = (this.tileSprite = null);
                GameCanvas.releaseSprite(111);
                GameCanvas.releaseSprite(16);
                this.opponentIcon = null;
                this.playerIcon = null;
                break;
            // Theme 2 created only the three parallax layers.
            case 2:
                GameCanvas.releaseSprite(7);
                GameCanvas.releaseSprite(27);
                GameCanvas.releaseSprite(73);
                this.backgroundSprite = null;
                this.midSprite = null;
                this.frontSprite = null;
                break;
            default:
                break;
        }

        // Labels and scenery from initSprites that every theme shares.
        GameCanvas.releaseSprite(98);
        this.clockLabel = null;
        GameCanvas.releaseSprite(100);
        this.pointsLabel = null;
        GameCanvas.releaseSprite(69);
        this.opponentShipsLabel = null;
        GameCanvas.releaseSprite(74);
        this.playerShipsLabel = null;
        GameCanvas.releaseSprite(59);
        this.citySprite = null;
        GameCanvas.releaseSprite(44);
        this.lighthouseSprite = null;
    }

    /**
     * Starts a new match. It resets every counter and flag, creates both boards and the
     * TurnManager, and loads sprites; initSprites also sets the first state. It must run before
     * update, paint or releaseLevelSprites, because they use the boards and sprites it creates.
     */
    public final void startGame(int mode, int theme, int level)
    {
        this.mode = mode;
        this.level = level;
        BoardGame.theme = theme;
        this.paused = false;
        // One Random is kept across matches; initSprites and updateWaves need it set before they
        // run.
        if (this.random == null) {
            this.random = new Random();
        }

        // The first walk in state 7 takes the playerTurn branch, then flips the flag when it
        // arrives.
        this.playerTurn = true;

        if (this.mode == 1) {
            Math.abs(this.random.nextInt());
        }

        // gpCode grows by one per started match and is persisted at once through slot 10.
        GameCanvas.gpCode += 1;

        saveSlot(10, false);

        // Each board creation and loading step advances GameCanvas.loadProgress.
        this.player = new GameBoard();
        GameCanvas.loadProgress += 3;
        this.opponent = new GameBoard();
        GameCanvas.loadProgress += 3;

        // The player board starts at (-10,-10). The opponent starts 2*cellSpanY right and
        // 2*cellSpanX up from it; with cellSpanY 20 and cellSpanX 16 that is (30,-42).
        this.player.offsetX = -10;
        this.player.offsetY = -10;

        this.opponent.offsetX = (this.player.offsetX + (this.opponent.cellSpanY << 1));
        this.opponent.offsetY = (this.player.offsetY - (this.opponent.cellSpanX << 1));

        // These offsets become the fixed bases used by alignOpponent and states 4, 8 and 9.
        this.playerStartX = this.player.offsetX;
        this.playerStartY = this.player.offsetY;
        this.opponentStartX = this.opponent.offsetX;
        this.opponentStartY = this.opponent.offsetY;
        this.moveSteps = 0;

        // markLevelSprites marks and loads the index set first; initSprites then creates sprites
        // from those indices and sets state to 6 or 26.
        markLevelSprites();

        initSprites();

        // Player viewport: x at one eighth of the width, y 20, three quarters of the width, and
        // the height minus 64. A 240 by 320 screen gives (30, 20, 180, 256).
        this.player.setViewport(GameCanvas.screenWidth / 8, 20, GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight - 24 - 40);
        GameCanvas.loadProgress += 1;
        // The opponent viewport is shifted by the same 2*cellSpanY, -2*cellSpanX gap as its start
        // offset.
        this.opponent.setViewport((this.opponent.cellSpanY << 1) + GameCanvas.screenWidth / 8, (-this.opponent.cellSpanX << 1) + GameCanvas.screenHeight / 8, GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight * 3 / 4);
        GameCanvas.loadProgress += 1;

        // Player ships stay hidden until state 6 turns them on for placement.
        this.player.hideCursor(false);
        this.opponent.hideCursor(false);
        this.player.setShowShips(false);
        this.opponent.setShowShips(true);

        // turnManager is rebuilt per match and given the level before any planning in state 3.
        this.turnManager = new TurnManager();
        GameCanvas.loadProgress += 2;

        this.turnManager.setLevel(this.level);
        this.lastCellType = -1;

        // waitingForMove starts true so the first state 4 pass waits for a pick from the keys.
        this.waitingForMove = true;
        this.shotInProgress = false;
        this.landed = false;
        this.animTick = 0;
        this.fleetLost = false;
        this.frameCounter = 0;
        this.playerLost = false;
        this.timeText = "";
        this.score = 0L;
        this.shotCount = 0;
        this.elapsedMillis = 0L;
        this.segmentStart = 0L;
        this.lastMillis = 0L;
        this.missCount = 0;
        this.hitCount = 0;
        this.awardCount = 0;
        this.prevCellType = 0;
        this.streak = 0;
        this.computerHitCount = 0;
        this.computerMissCount = 0;
        this.currentCellType = 0;
        this.revengeDue = false;
        this.eventId = 0;
        this.eventPending = false;
        this.duelAwarded = false;
        this.davidAndGoliathAwarded = false;
        this.fogOfWarAwarded = false;
        // All four HUD values start visible; only the walkthrough blinks them.
        this.showTime = true;
        this.showPoints = true;
        this.showPlayerShips = true;
        this.showOpponentShips = true;

        GameCanvas.loadProgress += 1;

        // Keys pressed while the match was loading are dropped.
        resetKeyState();

        // bobMin and bobMax depend on indicator, which initSprites creates, so this must stay
        // after initSprites. Example: screen 320, HUD 20, indicator 16 give bobMin 276 and bobMax
        // 282.
        this.bobMin = (GameCanvas.screenHeight - this.hudHeight - this.indicator.getHeight() - this.indicator.getHeight() / 2);
        this.bobMax = (GameCanvas.screenHeight - this.hudHeight - this.indicator.getHeight() - this.indicator.getHeight() / 8);
        this.bobY = this.bobMin;
        this.bobDown = true;
    }

    /**
     * Scales grid points from a 30 by 30 grid to the screen and returns a new array.
     */
    private static int[][] scalePoints(int[][] points, int designWidth, int designHeight)
    {
        int[][] result = new int[points.length][2];
        for (int i = 0; i < points.length; i++) {
            // Example: on a 240-wide screen, x 15 maps to 15 * 240 / 30 = 120.
            int scaledX = points[i][0] * GameCanvas.screenWidth / 30;
            int scaledY = points[i][1] * GameCanvas.screenHeight / 30;
            result[i] = new int[] { scaledX, scaledY };
        }
        return result;
    }

    /**
     * Covers the screen with backgroundTile repeated edge to edge; backgroundTile must have been
     * created by initSprites.
     */
    public static void tileBackground(Graphics g)
    {
        // The +1 adds a partly visible column and row. With a 240-wide screen and 50-wide tiles
        // there are 5 columns covering 250 px.
        for (int col = 0; col < GameCanvas.screenWidth / backgroundTile.getWidth() + 1; col++)
            for (int row = 0; row < GameCanvas.screenHeight / backgroundTile.getHeight() + 1; row++) {
                backgroundTile.setPosition(col * backgroundTile.getWidth(), row * backgroundTile.getHeight());
                backgroundTile.paint(g);
            }
    }

    /**
     * Draws a framed gradient 2 px wider than dialog on each side, 20 px taller above it and 2 px
     * below, then paints dialog inside it.
     */
    public final void paintDialog(Graphics g)
    {
        GameCanvas.drawGradient(g, this.dialog.getX() - 2, this.dialog.getY() - 20, this.dialog.getWidth() + 4, this.dialog.getHeight() + 20 + 2, 16508586, 16764006, 10, 10, true);

        g.setColor(14389033);
        g.drawRect(this.dialog.getX() - 2, this.dialog.getY() - 20, this.dialog.getWidth() + 4, this.dialog.getHeight() + 20 + 2);
        this.dialog.setPosition(this.dialog.getX(), this.dialog.getY());
        this.dialog.paint(g);
    }

    public final void updateDialog(int key)
    {
        this.dialog.handleKey(key);
    }

    /**
     * Draws the frame for the current state. Later calls draw over earlier ones, so the effect
     * layers after the boards sit on top and the dialogs sit last.
     */
    public final void paint(Graphics g)
    {
        // Most states share the backdrop, both boards and the HUD. The cases differ in the overlay
        // and in which board is drawn last.
        switch (state)
        {
            case 0:
            case 5:
            case 7:
            case 8:
            case 9:
                paintBoard(g);
                this.player.paint(g);
                this.opponent.paint(g);
                paintHud(g);
                break;
            // During ship placement the player board also draws its highlights.
            case 2:
                paintBoard(g);
                this.player.paint(g);
                this.opponent.paint(g);
                this.player.paintHighlights(g);
                paintHud(g);
                break;
            case 3:
                paintBoard(g);
                this.player.paint(g);
                this.opponent.paint(g);
                paintHud(g);
                break;
            case 4:
                paintBoard(g);
                this.player.paint(g);
                this.opponent.paint(g);
                paintHud(g);
                break;
            case 6:
                paintBoard(g);
                this.player.paint(g);
                this.opponent.paint(g);
                paintHud(g);
                paintDialog(g);
                break;
            case 11:
                paintBoard(g);
                // Miss splashes are painted before their board, so the board covers them.
                // Explosions, splashes and fire in the following cases are painted after both
                // boards.
                this.player.paintMissSplash(g);
                this.player.paint(g);
                this.opponent.paint(g);
                paintHud(g);
                break;
            case 12:
                paintBoard(g);
                this.player.paint(g);
                this.opponent.paintMissSplash(g);
                this.opponent.paint(g);
                paintHud(g);
                break;
            case 13:
                paintBoard(g);
                this.player.paint(g);
                this.opponent.paint(g);
                this.player.paintExplosion(g);
                paintHud(g);
                break;
            case 14:
                paintBoard(g);
                this.player.paint(g);
                this.opponent.paint(g);
                this.opponent.paintExplosion(g);
                paintHud(g);
                break;
            case 15:
                paintBoard(g);
                this.player.paint(g);
                this.opponent.paint(g);
                this.player.paintSplashes(g);
                paintHud(g);
                break;
            case 16:
                paintBoard(g);
                this.player.paint(g);
                this.opponent.paint(g);
                this.opponent.paintSplashes(g);
                paintHud(g);
                break;
            case 17:
                paintBoard(g);
                this.player.paint(g);
                this.opponent.paint(g);
                this.player.paintFire(g);
                paintHud(g);
                break;
            case 18:
                paintBoard(g);
                this.player.paint(g);
                this.opponent.paint(g);
                this.opponent.paintFire(g);
                paintHud(g);
                break;
            // The player board is drawn over the opponent here, and the opponent's ships still
            // afloat are painted on top.
            case 19:
                paintBoard(g);
                this.opponent.paint(g);
                this.player.paint(g);
                this.opponent.paintAfloatShips(g);
                paintHud(g);
                break;
            // States 20 and 35 show dialog over the board scene.
            case 20:
            case 35:
                paintBoard(g);
                this.player.paint(g);
                this.opponent.paint(g);
                paintHud(g);
                paintDialog(g);
                break;
            // States 21 to 23 draw the end summary: a wrapped message box, then a seven-line table
            // of time, picks, 20 minus player.getCellsHit(), awards and score.
            case 21:
            case 22:
            case 23:
            {
                paintBoard(g);
                g.setColor(14389033);
                GameCanvas.drawGradient(g, 0, 5, GameCanvas.screenWidth, GameCanvas.screenHeight - this.hudHeight - 10, 16508586, 16764006, 10, 10, true);

                g.setColor(14389033);
                g.drawRect(0, 5, GameCanvas.screenWidth, GameCanvas.screenHeight - this.hudHeight - 10);

                // The box width comes from the unwrapped message width plus 6, centred; its height
                // is the wrapped line count times the glyph height plus 6.
                int textWidth = GameCanvas.textStyle.measure(this.messageText);
                String[] lines = DialogBox.wrapText(this.messageText, GameCanvas.screenWidth, GameCanvas.textStyle);
                g.setColor(14521391);
                g.fillRect((GameCanvas.screenWidth - textWidth) / 2 - 3, 10, textWidth + 6, lines.length * GameCanvas.textStyle.getGlyphHeight() + 6);

                g.setColor(13789970);
                g.drawRect((GameCanvas.screenWidth - textWidth) / 2 - 3, 10, textWidth + 6, lines.length * GameCanvas.textStyle.getGlyphHeight() + 6);

                // The first line starts 3 px inside the box top at y 10.
                int textY = 13;
                for (int i = 0; i < lines.length; i++) {
                    GameCanvas.textStyle.drawText(g, lines[i], GameCanvas.centerX, textY, 17);
                    // Line spacing is added only between lines, so textY ends at the top of the
                    // last line.
                    if (i < lines.length - 1) {
                        textY += GameCanvas.textStyle.getGlyphHeight() + 2;
                    }
                }

                // Leaves one and a half font heights below the message before the table box, which
                // is 7 font heights plus 2 tall.
                textY += GameCanvas.font.getHeight() * 3 / 2;
                g.setColor(14921544);
                g.fillRect(0, textY, GameCanvas.screenWidth, 7 * GameCanvas.font.getHeight() + 2);

                g.setColor(13144356);
                g.drawRect(0, textY, GameCanvas.screenWidth, 7 * GameCanvas.font.getHeight() + 2);
                textY += 3;

                g.setColor(-16777216);
                // Labels are drawn at x 3 and values at screenWidth - 3, one font height apart.
                GameCanvas.drawText(g, GameCanvas.strings[90], 3, textY, 20, 1);
                GameCanvas.drawText(g, new StringBuffer().append("").append(formatTime(this.countdownMillis)).toString(), GameCanvas.screenWidth - 3, textY, 24, 1);

                textY += GameCanvas.font.getHeight();
                GameCanvas.drawText(g, GameCanvas.strings[111], 3, textY, 20, 1);
                GameCanvas.drawText(g, new StringBuffer().append("").append(this.shotCount).toString(), GameCanvas.screenWidth - 3, textY, 24, 1);

                textY += GameCanvas.font.getHeight();
                GameCanvas.drawText(g, GameCanvas.strings[113], 3, textY, 20, 1);
                GameCanvas.drawText(g, new StringBuffer().append("").append(20 - this.player.getCellsHit()).toString(), GameCanvas.screenWidth - 3, textY, 24, 1);

                textY += GameCanvas.font.getHeight();
                GameCanvas.drawText(g, GameCanvas.strings[114], 3, textY, 20, 1);
                GameCanvas.drawText(g, new StringBuffer().append("").append(this.awardCount).toString(), GameCanvas.screenWidth - 3, textY, 24, 1);

                // Two font heights separate the score row from the rows above it.
                textY += GameCanvas.font.getHeight() << 1;
                GameCanvas.drawText(g, GameCanvas.strings[92], 3, textY, 20, 1);
                GameCanvas.drawText(g, new StringBuffer().append("").append(this.score).toString(), GameCanvas.screenWidth - 3, textY, 24, 1);

                paintHud(g);
                break;
            }
            // The board scene is covered by tileBackground, then resultDialog is re-centred above
            // the HUD inside a frame 10 px above it and 10 px below.
            case 24:
            case 25:
                paintBoard(g);
                this.player.paint(g);
                this.opponent.paint(g);
                paintHud(g);
                tileBackground(g);
                this.resultDialog.setPosition((GameCanvas.screenWidth - this.resultDialog.getWidth()) / 2, (GameCanvas.screenHeight - this.resultDialog.getHeight() - this.hudHeight) / 2);

                GameCanvas.drawGradient(g, this.resultDialog.getX() - 2, this.resultDialog.getY() - 10, this.resultDialog.getWidth() + 4, this.resultDialog.getHeight() + 20, 16508586, 16764006, 10, 10, true);

                g.setColor(14389033);
                g.drawRect(this.resultDialog.getX() - 2, this.resultDialog.getY() - 10, this.resultDialog.getWidth() + 4, this.resultDialog.getHeight() + 20);

                this.resultDialog.paint(g);
                break;
            // Walkthrough states: opponent drawn first, then the player board, the framed
            // messageDialog and the indicator. The HUD goes last so the labels the indicator
            // points at stay visible.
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
                this.opponent.paint(g);
                this.player.paint(g);
                this.messageDialog.setPosition(GameCanvas.centerX - this.messageDialog.getWidth() / 2, (GameCanvas.screenHeight - this.hudHeight - this.messageDialog.getHeight()) / 2);

                GameCanvas.drawGradient(g, this.messageDialog.getX() - 2, this.messageDialog.getY() - 20, this.messageDialog.getWidth() + 4, this.messageDialog.getHeight() + 20 + 2, 16508586, 16764006, 10, 10, true);

                g.setColor(14389033);
                g.drawRect(this.messageDialog.getX() - 2, this.messageDialog.getY() - 20, this.messageDialog.getWidth() + 4, this.messageDialog.getHeight() + 20 + 2);

                this.messageDialog.paint(g);
                this.indicator.paint(g);
                paintHud(g);
                break;
            // Final message: no boards or HUD, just the framed messageDialog and barSprite frame 1
            // in the bottom-right corner.
            case 36:
                paintBoard(g);
                this.messageDialog.setPosition(GameCanvas.centerX - this.messageDialog.getWidth() / 2, (GameCanvas.screenHeight - this.hudHeight - this.messageDialog.getHeight()) / 2);

                GameCanvas.drawGradient(g, this.messageDialog.getX() - 2, this.messageDialog.getY() - 20, this.messageDialog.getWidth() + 4, this.messageDialog.getHeight() + 20 + 2, 16508586, 16764006, 10, 10, true);

                g.setColor(14389033);
                g.drawRect(this.messageDialog.getX() - 2, this.messageDialog.getY() - 20, this.messageDialog.getWidth() + 4, this.messageDialog.getHeight() + 20 + 2);

                this.messageDialog.paint(g);
                GameCanvas.barSprite.setFrame(1);
                GameCanvas.barSprite.setPosition(GameCanvas.screenWidth - GameCanvas.barSprite.getWidth(), GameCanvas.screenHeight - GameCanvas.barSprite.getHeight());

                GameCanvas.barSprite.paint(g);
                break;
            default:
                break;
        }
        // While paused the whole frame is covered, whatever the state drew.
        if (this.paused) {
            tileBackground(g);
        }
    }

    /**
     * Steps backgroundTile once per call and holds it on its last frame, so the banner plays once
     * until resetBannerFrame or setPaused rewinds it.
     */
    private static void advanceBannerFrame()
    {
        if (backgroundTile.getFrame() != backgroundTile.getFrameSequenceLength() - 1)
            backgroundTile.nextFrame();
    }

    // 998877 marks "no key pending"
    private void resetKeyState()
    {
        // Called after each applied key and at match start, so a stored key acts in one frame
        // only.
        this.keyPending = false;
        this.pendingKey = 998877;
    }

    /**
     * Advances one frame. It first applies the stored key for the current state, then updates the
     * ambient sprites, then runs the state loop.
     */
    public final void update() {
        // While paused the HUD bar slides down by a fifth of its height each frame, because
        // updateHud does not reposition it while paused. A 20 px bar moves 4 px per frame, and the
        // labels follow since they are placed relative to it.
        if (this.paused) {
            advanceBannerFrame();
            int offset = this.hudHeight / 5;
            this.hudBar.setPosition(this.hudBar.getX(), this.hudBar.getY() + offset);
            updateHud();
            return;
        }

        this.tick += 1;

        // A key changes state here before the loop, so the loop below runs the new state in the
        // same frame.
        if (this.keyPending)
        {
            int key = this.pendingKey;

            switch (state) {
                // Ship placement: player.onKey handles the key, and the cursor then snaps to the
                // current ship's start cell before the view is re-fitted.
                case 2:
                    this.idleTicks = 0;
                    this.player.onKey(key);
                    // currentShipIndex equals ships.length once every ship is placed, so this
                    // guard stops an index past the end.
                    if (this.player.currentShipIndex < this.player.ships.length) {
                        this.player.cursorX = this.player.ships[this.player.currentShipIndex].getStartX();
                        this.player.cursorY = this.player.ships[this.player.currentShipIndex].getStartY();
                    }
                    alignOpponent();
                    break;
                case 4:
                    // Keys count only after state 4 has settled and cleared inputLocked in an
                    // earlier frame.
                    if (!this.inputLocked) {
                        // Direction keys move the cursor of the player board while playerTurn is
                        // true and the opponent board otherwise, clamped to 0..9. For example, key
                        // 16 at cursorX 9 leaves it at 9.
                        switch (key) {
                            case 15:
                            case 50:
                                if (this.playerTurn) {
                                    if (this.player.cursorY != 0) this.player.cursorY -= 1;
                                }
                                else if (this.opponent.cursorY != 0) this.opponent.cursorY -= 1;
                                break;
                            case 16:
                            case 54:
                                if (this.playerTurn) {
                                    if (this.player.cursorX < 9) this.player.cursorX += 1;
                                }
                                else if (this.opponent.cursorX < 9) this.opponent.cursorX += 1;
                                break;
                            case 17:
                            case 56:
                                if (this.playerTurn) {
                                    if (this.player.cursorY < 9) this.player.cursorY += 1;
                                }
                                else if (this.opponent.cursorY < 9) this.opponent.cursorY += 1;
                                break;
                            case 18:
                            case 52:
                                if (this.playerTurn) {
                                    if (this.player.cursorX != 0) this.player.cursorX -= 1;
                                }
                                else if (this.opponent.cursorX != 0) this.opponent.cursorX -= 1;
                                break;
                            // The fire key always uses the opponent cursor and is ignored unless
                            // opponent.isWaterCell is true for that cell.
                            case 21:
                            case 53:
                                if (this.opponent.isWaterCell(this.opponent.cursorX, this.opponent.cursorY)) {
                                    this.shotInProgress = true;
                                    // The order matters: the old currentCellType moves to
                                    // prevCellType before the new pick overwrites it, because
                                    // award 2 compares the two.
                                    this.prevCellType = this.currentCellType;
                                    this.lastCellType = this.opponent.cellState(this.opponent.cursorX, this.opponent.cursorY);
                                    this.currentCellType = this.lastCellType;
                                    this.shotCount += 1;
                                    // Type 3 counts as a miss and types 4 or 5 as a hit; other
                                    // types change neither counter.
                                    if (this.lastCellType == 3) {
                                        this.missCount += 1;
                                    } else if ((this.lastCellType == 4) || (this.lastCellType == 5)) {
                                        this.hitCount += 1;
                                    }
                                    // Each award below sets eventPending again, so the animation
                                    // that follows can route to state 24.
                                    this.eventPending = false;
                                    if (this.lastCellType == 3) {
                                        this.streak = 0;
                                    }
                                    Vector eventList = new Vector();
                                    // Award 1 needs the very first pick of the match to be a hit
                                    // (1 pick, 1 hit).
                                    if ((this.shotCount == 1) && (this.hitCount == 1)) {
                                        this.awardCount += 1;
                                        eventList.addElement(new Integer(1));
                                        this.eventPending = true;
                                    }
                                    // Award 2: the previous pick was type 5 and this one is type 4
                                    // or 5.
                                    if ((this.prevCellType == 5) && ((this.lastCellType == 4) || (this.lastCellType == 5))) {
                                        this.awardCount += 1;
                                        eventList.addElement(new Integer(2));
                                        this.eventPending = true;
                                    }
                                    // findShipAt on the picked cell raises the streak. The new
                                    // value picks the award: 1 gives 3, 2 gives 4, 3 gives 5, 4 to
                                    // 10 give 6, and above 10 gives none.
                                    boolean sankShip = false;
                                    if (this.opponent.findShipAt(this.opponent.cursorX, this.opponent.cursorY)) {
                                        this.streak += 1;
                                        sankShip = true;
                                    }
                                    if (sankShip) {
                                        switch (this.streak) {
                                            case 1:
                                                this.awardCount += 1;
                                                eventList.addElement(new Integer(3));
                                                this.eventPending = true;
                                                break;
                                            case 2:
                                                this.awardCount += 1;
                                                eventList.addElement(new Integer(4));
                                                this.eventPending = true;
                                                break;
                                            case 3:
                                                this.awardCount += 1;
                                                eventList.addElement(new Integer(5));
                                                this.eventPending = true;
                                                break;
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                            case 8:
                                            case 9:
                                            case 10:
                                                this.awardCount += 1;
                                                eventList.addElement(new Integer(6));
                                                this.eventPending = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // revengeDue is set in state 5 when the player lands on a
                                    // bonus cell, and it is spent here when the opponent's pick is
                                    // also a bonus cell.
                                    if ((this.revengeDue) && (this.opponent.findShipAt(this.opponent.cursorX, this.opponent.cursorY))) {
                                        this.revengeDue = false;
                                        this.awardCount += 1;
                                        eventList.addElement(new Integer(10));
                                        this.eventPending = true;
                                    }
                                    // Only the first id is read here for setEventMessage; it stays
                                    // queued, and state 24 removes and shows it later.
                                    this.eventQueue = eventList;
                                    if (this.eventQueue.size() > 0) {
                                        this.eventId = ((Integer)this.eventQueue.elementAt(0)).intValue();
                                        setEventMessage();
                                    }
                                    // State 18 plays the fire animation on the opponent board and
                                    // returns to state 4, which reads lastCellType: 3 goes to the
                                    // miss splash, 4 or 5 to the explosion, and any other type
                                    // settles again.
                                    state = 18;
                                }
                                break;
                            case 51:
                                // Keys 51 and 55 act only when GameCanvas.cheatUnlocked is set.
                                // They end the match directly, and 55 also marks it lost.
                                if (GameCanvas.cheatUnlocked) {
                                    state = 20;
                                    showRetryMessage();
                                }
                                break;
                            case 55:
                                if (GameCanvas.cheatUnlocked) {
                                    this.playerLost = true;
                                    state = 20;
                                    showRetryMessage();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 6:
                    // By operator precedence this is (finished and key 17 or 56) or key 19, 21 or
                    // 53. The last three always leave the intro; other keys go to the dialog.
                    // Placement then starts with the first ship vertical at cell (5,5).
                    if ((this.dialog.isFinished()) && ((key == 17) || (key == 56)) || (key == 19) || (key == 21) || (key == 53)) {
                        this.player.setShowShips(true);
                        this.player.currentShipIndex = 0;
                        this.player.ships[this.player.currentShipIndex].setShown(true);
                        this.player.ships[this.player.currentShipIndex].setVertical(true);
                        this.player.ships[this.player.currentShipIndex].setStartX(5);
                        this.player.ships[this.player.currentShipIndex].setStartY(5);
                        this.player.showHintMarker(true);
                        this.player.rebuildVisibleShips();
                        state = 2;
                        break;
                    }
                    this.dialog.handleKey(key);
                    break;
                // Any key leaves the reveal state 19 for the end dialog.
                case 19:
                    state = 20;
                    showRetryMessage();
                    break;
                // Same key rule as state 6. messageText becomes strings[93] with [X] replaced by
                // level + 1 for a mode 0 win, otherwise strings[157].
                case 20:
                    if ((this.dialog.isFinished()) && ((key == 17) || (key == 56)) || (key == 19) || (key == 21) || (key == 53))
                    {
                        if ((this.mode == 0) && (!this.playerLost))
                            this.messageText = GameCanvas.replace(GameCanvas.strings[93], "[X]", new StringBuffer().append("").append(this.level + 1).toString());
                        else {
                            this.messageText = GameCanvas.strings[157];
                        }
                        // A promotion shows only on a win when checkLevelUnlock succeeds (it also
                        // sets bonusCount). Play then goes through state 35 before the summary.
                        if ((checkLevelUnlock()) && (!this.playerLost)) {
                            String promotionText = GameCanvas.strings[154];
                            // The rank string index falls as the level rises. Level 1 gives 154 -
                            // 1 - 1 = 152 and level 3 gives 151; only odd levels get here.
                            String rankName = GameCanvas.strings[(154 - (this.level + 1) / 2 - 1)];
                            promotionText = GameCanvas.replace(promotionText, "[ST]", rankName);
                            this.dialog.setText(promotionText, null, 1, GameCanvas.font, GameCanvas.textStyle, 1);
                            state = 35;
                            break;
                        }
                        state = 21;
                        break;
                    }
                    this.dialog.handleKey(key);
                    break;
                // A key during the tally skips the countdown: the final score is set at once and
                // the summary moves to state 23.
                case 21:
                    this.score = computeScore(this.elapsedMillis);
                    this.countdownMillis = 0L;
                    state = 23;
                    break;
                case 22:
                    this.score = computeScore(this.elapsedMillis);
                    this.countdownMillis = 0L;
                    state = 23;
                    break;
                // State 23 loads the closing message, strings[158] with strings[210] on a new
                // line, and shows it in state 36.
                case 23:
                {
                    String msg = GameCanvas.strings[158] + "\n" + GameCanvas.strings[210];
                    this.messageDialog.setText(msg, null, 1, GameCanvas.font, GameCanvas.textStyle, 17);
                    state = 36;
                    break;
                }
                // Keys go to resultDialog while it is unfinished (except 19, 21 and 53), or while
                // it can scroll and the key is 15, 17, 50 or 56. Any other key dismisses the
                // banner.
                case 24:
                    this.eventPending = false;
                    if (!this.resultDialog.isFinished() && (key != 19) && (key != 21) && (key != 53)
                            || this.resultDialog.isScrollable() && ((key == 15) || (key == 17) || (key == 50) || (key == 56))) {
                        this.resultDialog.handleKey(key);
                        break;
                    }
                    // More queued events: state 25 waits for the next dismissing key, which then
                    // pops and shows the next id.
                    if (this.eventQueue.size() > 0) {
                        state = 25;
                        break;
                    }
                    // Events 7 and 8 come from a won match, so after them play goes to the end
                    // dialog instead of back to state 4.
                    if ((this.eventId != 7) && (this.eventId != 8)) {
                        state = 4;
                    } else {
                        state = 20;
                        showRetryMessage();
                    }
                    // -1 marks that no event is on show.
                    this.eventId = -1;
                    break;
                // Same key rule as state 24, but here a dismissing key pops the next queued id and
                // shows it at once.
                case 25:
                    if (!this.resultDialog.isFinished() && (key != 19) && (key != 21) && (key != 53)
                            || this.resultDialog.isScrollable() && ((key == 15) || (key == 17) || (key == 50) || (key == 56))) {
                        this.resultDialog.handleKey(key);
                        break;
                    }
                    if (this.eventQueue.size() > 0) {
                        this.eventId = ((Integer)this.eventQueue.elementAt(0)).intValue();
                        this.eventQueue.removeElementAt(0);
                        setEventMessage();
                        break;
                    }
                    if ((this.eventId != 7) && (this.eventId != 8)) {
                        state = 4;
                    } else {
                        state = 20;
                        showRetryMessage();
                    }
                    this.eventId = -1;
                    break;
                // Walkthrough chain: each key that consumeMessageKey accepts loads the next text
                // and state, 26 through 30, then 10. Each step also sets the flag of the value
                // that blinked in the step before, so it is left visible.
                case 26:
                    if (consumeMessageKey(key)) {
                        this.messageDialog.setText(GameCanvas.strings[103], null, 1, GameCanvas.font, GameCanvas.textStyle, 1);
                        state = 27;
                    }
                    break;
                case 27:
                    if (consumeMessageKey(key)) {
                        this.messageDialog.setText(GameCanvas.strings[104], null, 1, GameCanvas.font, GameCanvas.textStyle, 1);
                        state = 28;
                        this.showTime = true;
                    }
                    break;
                case 28:
                    if (consumeMessageKey(key)) {
                        this.messageDialog.setText(GameCanvas.strings[105], null, 1, GameCanvas.font, GameCanvas.textStyle, 1);
                        state = 29;
                        this.showPoints = true;
                    }
                    break;
                case 29:
                    if (consumeMessageKey(key)) {
                        this.messageDialog.setText(GameCanvas.strings[106], null, 1, GameCanvas.font, GameCanvas.textStyle, 1);
                        state = 30;
                        this.showPlayerShips = true;
                    }
                    break;
                case 30:
                    if (consumeMessageKey(key)) {
                        this.messageDialog.setText(GameCanvas.strings[105], null, 1, GameCanvas.font, GameCanvas.textStyle, 1);
                        // Leaving state 30 goes to state 10, which isGameOver reports as finished.
                        state = 10;
                        this.showOpponentShips = true;
                    }
                    break;
                // State 33 follows placement in mode 2 and hands over to state 3 to start
                // TurnManager planning.
                case 33:
                    if (consumeMessageKey(key)) {
                        state = 3;
                    }
                    break;
                case 34:
                    if (consumeMessageKey(key)) {
                        state = 10;
                        this.showOpponentShips = true;
                    }
                    break;
                case 35:
                    if ((this.dialog.isFinished()) && ((key == 17) || (key == 56)) || (key == 19) || (key == 21) || (key == 53)) {
                        if ((this.mode == 0) && (!this.playerLost))
                            this.messageText = GameCanvas.replace(GameCanvas.strings[93], "[X]", new StringBuffer().append("").append(this.level + 1).toString());
                        else {
                            this.messageText = GameCanvas.strings[157];
                        }
                        state = 21;
                        break;
                    }
                    this.dialog.handleKey(key);
                    break;
                // Final message: keys 15, 17, 50 and 56 scroll it, key 19 goes to 37 and key 20 to
                // 10, both of which isGameOver reports as finished.
                case 36:
                    switch (key) {
                        case 15:
                        case 17:
                        case 50:
                        case 56:
                            this.messageDialog.handleKey(key);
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
            // The key is cleared whether or not the current state used it.
            resetKeyState();
        }

        // Ambient sprites move every unpaused frame, whatever the state.
        updateWaves();

        // runs the state machine until a state settles for this frame
        boolean keepRunning = true;
        // Each pass sets keepRunning false at the bottom. A case that uses continue skips that
        // line and runs the new state in the same frame, while a case that breaks out of the
        // switch ends the frame. Cases that set keepRunning false before continue also end it.
        while (keepRunning) {
            switch (state) {
                // States 0, 1, 10, 20, 23 and 35 to 37 do nothing per frame and wait for keys or
                // for the host.
                case 0:
                case 10:
                    break;
                case 1:
                    break;
                // Placement: the cursor blinks every 10 frames. Once all ships are placed, mode 2
                // shows strings[101] in state 33 and other modes go straight to state 3.
                case 2:
                    this.idleTicks += 1;
                    if (this.idleTicks == 10) {
                        this.idleTicks = 0;
                        this.player.blinkOn = (!this.player.blinkOn);
                    }
                    if (this.player.currentShipIndex == this.player.ships.length) {
                        if (this.mode == 2) {
                            this.messageDialog.setText(GameCanvas.strings[101], null, 1, GameCanvas.font, null, 1);
                            state = 33;
                        } else {
                            state = 3;
                        }
                    }
                    alignOpponent();
                    this.player.update();
                    this.opponent.update();
                    updateHud();
                    break;
                // TurnManager receives the opponent board as its player and the player board as
                // its opponent, plans once, and state 8 starts the first walk.
                case 3:
                    this.player.update();
                    this.opponent.update();

                    this.turnManager.setPlayer(this.opponent);
                    this.turnManager.setOpponent(this.player);
                    this.turnManager.plan();

                    this.lastCellType = -1;
                    state = 8;

                    updateHud();
                    break;
                // Order in state 4: end of play, pending fireAt, the one-award-per-match checks,
                // then either resolving the player's pick or handing over. Each early exit clears
                // inputLocked.
                case 4:
                    this.inputLocked = true;

                    // Once state 5 sets fleetLost, the next pass through state 4 ends play via
                    // state 19.
                    if (this.fleetLost) {
                        this.segmentStart = 0L;
                        this.inputLocked = false;
                        state = 19;
                        continue;
                    }

                    // The HUD is updated only when play continues; the fleetLost path skips it.
                    updateHud();

                    // actionPending comes from state 14 or 16 after a hit on the opponent board;
                    // the shot is applied here and its new cell value kept.
                    if (this.actionPending) {
                        this.opponent.fireAt(this.opponent.cursorX, this.opponent.cursorY);
                        this.currentCellType = this.opponent.grid[this.opponent.cursorX][this.opponent.cursorY];
                    }
                    this.actionPending = false;

                    // Checks run when each side has exactly one ship afloat. Equal first-afloat
                    // lengths give award 11, and a shorter player ship gives award 12; each is
                    // given once.
                    if ((this.player.countAfloatShips() == this.opponent.countAfloatShips()) && (this.player.countAfloatShips() == 1)) {
                        if ((!this.duelAwarded) && (this.player.firstAfloatLength() == this.opponent.firstAfloatLength())) {
                            this.duelAwarded = true;
                            this.awardCount += 1;
                            this.eventQueue.addElement(new Integer(11));
                            this.eventId = ((Integer)this.eventQueue.elementAt(0)).intValue();
                            setEventMessage();
                            resetBannerFrame();
                            state = 24;
                            this.inputLocked = false;
                            continue;
                        }
                        // Both award branches append to eventQueue but show elementAt(0), then
                        // state 24 pops and shows from the front.
                        if ((!this.davidAndGoliathAwarded) && (this.player.firstAfloatLength() < this.opponent.firstAfloatLength())) {
                            this.davidAndGoliathAwarded = true;
                            this.awardCount += 1;
                            this.eventQueue.addElement(new Integer(12));
                            this.eventId = ((Integer)this.eventQueue.elementAt(0)).intValue();
                            setEventMessage();
                            resetBannerFrame();
                            state = 24;
                            this.inputLocked = false;
                            continue;
                        }
                    }
                    // Award 9 needs exactly 10 misses and no hits on each side.
                    if ((this.missCount == 10) && (this.computerMissCount == 10) && (this.hitCount == 0) && (this.computerHitCount == 0) && (!this.fogOfWarAwarded)) {
                        this.fogOfWarAwarded = true;
                        this.awardCount += 1;
                        this.eventQueue.addElement(new Integer(9));
                        this.eventId = ((Integer)this.eventQueue.elementAt(0)).intValue();
                        setEventMessage();
                        resetBannerFrame();
                        state = 24;
                        this.inputLocked = false;
                        continue;
                    }

                    // While the player is picking, an all-sunk opponent ends the match as a win.
                    // With 20 shots left the win is award 7, with 19 it is award 8, and otherwise
                    // play goes straight to state 20.
                    if (this.waitingForMove) {
                        if (this.opponent.allSunk())
                        {
                            this.shotInProgress = false;
                            this.actionPending = false;
                            this.playerLost = false;
                            this.eventPending = false;
                            if (this.player.getShotsLeft() == 20) {
                                this.awardCount += 1;
                                this.eventQueue.addElement(new Integer(7));
                                this.eventId = ((Integer)this.eventQueue.elementAt(0)).intValue();
                                setEventMessage();
                                resetBannerFrame();
                                state = 24;
                                this.inputLocked = false;
                                continue;
                            }
                            if (this.player.getShotsLeft() == 19) {
                                this.awardCount += 1;
                                this.eventQueue.addElement(new Integer(8));
                                this.eventId = ((Integer)this.eventQueue.elementAt(0)).intValue();
                                setEventMessage();
                                resetBannerFrame();
                                state = 24;
                                this.inputLocked = false;
                                continue;
                            }
                            this.segmentStart = 0L;
                            state = 20;
                            showRetryMessage();
                            continue;
                        }

                        // The view re-fits while waiting. On the other branch the opponent board
                        // takes the player viewport and the player's start as its base, and the
                        // player board moves by the same shift.
                        if (this.playerTurn)
                            alignOpponent();
                        else {
                            this.opponent.setViewport(GameCanvas.screenWidth / 8, 20, GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight - 24 - 40);
                            int oldOX = this.opponent.offsetX;
                            int oldOY = this.opponent.offsetY;
                            this.opponent.offsetX = this.playerStartX;
                            this.opponent.offsetY = this.playerStartY;
                            this.opponent.scrollToFit(false);
                            this.player.offsetX += this.opponent.offsetX - oldOX;
                            this.player.offsetY += this.opponent.offsetY - oldOY;
                        }

                        this.player.update();
                        this.opponent.update();

                        // A type 3 pick starts the opponent miss splash and sets the flags so
                        // that, after state 12 returns here, the handover branch below runs.
                        if (this.lastCellType == 3) {
                            this.opponent.missSplash.setFrame(0);
                            this.segmentStart = 0L;
                            state = 12;
                            this.movingForward = true;
                            this.waitingForMove = false;
                            continue;
                        }
                        // With no pick to resolve, the frame settles and play time grows by now
                        // minus segmentStart. Example: segmentStart 1000 and now 1040 add 40 ms; a
                        // zero segmentStart only starts timing.
                        if ((this.lastCellType != 4) && (this.lastCellType != 5)) {
                            this.lastMillis = System.currentTimeMillis();
                            if (this.segmentStart != 0L) {
                                this.elapsedMillis += this.lastMillis - this.segmentStart;
                            }
                            this.segmentStart = this.lastMillis;
                            keepRunning = false;
                            this.inputLocked = false;
                            continue;
                        }
                        // Types 4 and 5 start the opponent explosion; the break ends this frame.
                        this.opponent.explosion.setFrame(0);
                        this.segmentStart = 0L;
                        state = 14;
                        break;
                    }

                    // Handover after the player's miss: fire at the opponent cursor, clear the
                    // player board's shot history, and walk to the TurnManager's next cell via
                    // state 9.
                    this.opponent.fireAt(this.opponent.cursorX, this.opponent.cursorY);
                    this.currentCellType = this.opponent.grid[this.opponent.cursorX][this.opponent.cursorY];
                    this.player.clearShotHistory();
                    this.segmentStart = 0L;
                    this.inputLocked = false;
                    state = 9;
                    break;
                // The TurnManager's turn on the player board. A landed pick branches to splash or
                // explosion, a resolved hit fires and asks for the next cell, and then the next
                // pick is read or the turn is handed back.
                case 5:
                    this.player.update();
                    this.opponent.update();

                    updateHud();

                    // Returning here leaves update at once. The miss is recorded with turnManager,
                    // and waitingForMove is set so the player picks next time.
                    if (this.landed) {
                        this.landed = false;
                        if (this.lastCellType == 3) {
                            this.player.missSplash.setFrame(0);
                            state = 11;
                            this.movingForward = false;
                            this.waitingForMove = true;
                            this.turnManager.recordMiss(this.player.cursorX, this.player.cursorY);
                            return;
                        }
                        this.player.explosion.setFrame(0);
                        state = 13;
                        return;
                    }

                    if (this.actionPending) {
                        this.player.fireAt(this.player.cursorX, this.player.cursorY);

                        // A type 5 cell reached after arrival ends the game. fleetLost and
                        // playerLost are set, and the final walk starts in state 8.
                        if ((this.player.grid[this.player.cursorX][this.player.cursorY] == 5) && (this.player.allSunk())) {
                            this.actionPending = false;
                            this.fleetLost = true;
                            this.playerLost = true;
                            state = 8;
                            continue;
                        }

                        // After a hit the TurnManager is told the cell, and its next cell becomes
                        // the cursor for the pick read below.
                        this.turnManager.recordHit(new Cell(this.player.cursorX, this.player.cursorY));
                        Cell nextCell = this.turnManager.nextCell();
                        this.player.cursorX = nextCell.getRow();
                        this.player.cursorY = nextCell.getColumn();
                    }
                    this.actionPending = false;

                    // A continuing turn reads the new cell type, updates the computer counters and
                    // revengeDue, and plays the fire animation in state 17.
                    if (this.movingForward) {
                        this.player.showCursor(false);
                        this.lastCellType = this.player.cellState(this.player.cursorX, this.player.cursorY);
                        this.lastMoveType = this.lastCellType;

                        if (this.lastCellType == 3) {
                            this.computerMissCount += 1;
                        }
                        else if ((this.lastCellType == 5) || (this.lastCellType == 4)) {
                            this.computerHitCount += 1;
                        }
                        // revengeDue becomes true on a bonus cell and, once true, stays true until
                        // event 10 clears it.
                        if (!this.player.findShipAt(this.player.cursorX, this.player.cursorY) && !this.revengeDue) {
                            this.revengeDue = false;
                        } else {
                            this.revengeDue = true;
                        }

                        alignOpponent();
                        state = 17;
                    }
                    else {
                        this.player.fireAt(this.player.cursorX, this.player.cursorY);
                        this.lastCellType = -1;

                        this.opponent.clearShotHistory();
                        state = 8;
                    }
                    // State 5 always ends the frame here.
                    keepRunning = false;
                    continue;
                case 6:
                    updateHud();
                    break;
                // One walk step per frame: BresenhamLine.step gives the moving board's next
                // offset, and the other board is shifted by the same delta so both stay together.
                case 7:
                {
                    // The opponent cursor animates while the view moves.
                    this.opponent.cursor.nextFrame();

                    if (this.playerTurn) {
                        int[] point = BresenhamLine.step(400);
                        int deltaX = point[0] - this.opponent.offsetX;
                        int deltaY = point[1] - this.opponent.offsetY;
                        this.opponent.offsetX = point[0];
                        this.opponent.offsetY = point[1];

                        this.player.scrollBy(deltaX, deltaY);
                        this.moveSteps += 1;

                        // The end test uses <= on x and >= on y, so this walk stops once x reaches
                        // limitX from above or y reaches limitY from below. Any overshoot is then
                        // undone on both boards.
                        if ((this.opponent.offsetX <= this.limitX) || (this.opponent.offsetY >= this.limitY)) {
                            // Example: limitX 50 and an offset of 45 give restX 5, which moves
                            // both boards back to exactly 50.
                            int restX = this.limitX - this.opponent.offsetX;
                            int restY = this.limitY - this.opponent.offsetY;

                            this.player.scrollBy(restX, restY);
                            this.opponent.scrollBy(restX, restY);

                            this.moveSteps = 0;
                            if (this.eventPending) {
                                resetBannerFrame();
                                state = 24;
                            }
                            else {
                                state = 4;
                            }
                            // Every completed walk flips playerTurn, so the next walk runs the
                            // other branch.
                            this.playerTurn = (!this.playerTurn);
                        }
                    } else {
                        int[] point = BresenhamLine.step(400);
                        int deltaX = point[0] - this.player.offsetX;
                        int deltaY = point[1] - this.player.offsetY;
                        this.player.offsetX = point[0];
                        this.player.offsetY = point[1];
                        this.opponent.scrollBy(deltaX, deltaY);
                        this.moveSteps += 1;

                        // Mirror test for the walk toward the player board, which stops when x
                        // rises to limitX or y falls to limitY.
                        if ((this.player.offsetX >= this.limitX) || (this.player.offsetY <= this.limitY)) {
                            int restX = this.limitX - this.player.offsetX;
                            int restY = this.limitY - this.player.offsetY;

                            this.player.scrollBy(restX, restY);
                            this.opponent.scrollBy(restX, restY);

                            this.moveSteps = 0;
                            // Arrival on the player board hands control to state 5 to read the
                            // TurnManager's pick.
                            state = 5;
                            this.playerTurn = (!this.playerTurn);
                        }
                    }

                    this.player.update();
                    this.opponent.update();

                    updateHud();
                    break;
                }
                case 8:
                {
                    // The opponent viewport takes the player viewport's vertical placement,
                    // shifted by the start gap.
                    this.opponent.setViewport((this.opponent.cellSpanY << 1) + GameCanvas.screenWidth / 8, (-this.opponent.cellSpanX << 1) + 20, GameCanvas.screenWidth * 3 / 4, GameCanvas.screenHeight - 24 - 40);

                    // The opponent is moved to its start, and scrollToFit(false) is called only to
                    // read the resulting position. The start-to-start gap is then subtracted to
                    // get the target, and the old position is restored so the walk begins where
                    // the piece really is.
                    int oldX = this.opponent.offsetX;
                    int oldY = this.opponent.offsetY;

                    this.opponent.offsetX = this.opponentStartX;
                    this.opponent.offsetY = this.opponentStartY;
                    this.opponent.scrollToFit(false);

                    // Example: a fitted position of (100,-40) with starts of (30,-42) and
                    // (-10,-10) gives a gap of (40,-32), so the target is (60,-8).
                    int targetX = this.opponent.offsetX - (this.opponentStartX - this.playerStartX);
                    int targetY = this.opponent.offsetY - (this.opponentStartY - this.playerStartY);

                    this.opponent.offsetX = oldX;
                    this.opponent.offsetY = oldY;

                    // The walk is set up and state 7 takes its first step in this same frame
                    // through continue.
                    BresenhamLine.start(oldX, oldY, targetX, targetY);
                    this.limitX = targetX;
                    this.limitY = targetY;

                    this.opponent.showCursor(true);
                    state = 7;
                    updateHud();
                    continue;
                }
                case 9:
                {
                    int oldPX = this.player.offsetX;
                    int oldPY = this.player.offsetY;

                    this.player.offsetX = this.playerStartX;
                    this.player.offsetY = this.playerStartY;

                    // The grid position is updated before scrollToFit(false), and the position
                    // that call leaves is the walk target.
                    Cell nextCell = this.turnManager.nextCell();
                    this.player.cursorX = nextCell.getRow();
                    this.player.cursorY = nextCell.getColumn();
                    this.player.scrollToFit(false);

                    int targetX = this.player.offsetX;
                    int targetY = this.player.offsetY;

                    this.player.offsetX = oldPX;
                    this.player.offsetY = oldPY;

                    // As in state 8, state 7 takes the first step toward the player board this
                    // frame.
                    BresenhamLine.start(oldPX, oldPY, targetX, targetY);
                    this.limitX = targetX;
                    this.limitY = targetY;

                    this.player.showCursor(false);
                    state = 7;
                    updateHud();
                    // Clearing shotInProgress lets setPendingKey accept keys again.
                    this.shotInProgress = false;
                    continue;
                }
                // The player miss splash advances one frame per update; on its last frame state 5
                // resolves the rest of the turn.
                case 11:
                    this.player.update();
                    this.opponent.update();

                    if (this.player.missSplash.getFrame() == this.player.missSplash.getFrameSequenceLength() - 1)
                        state = 5;
                    else {
                        this.player.missSplash.nextFrame();
                    }
                    updateHud();
                    break;
                // Opponent miss splash. On its last frame the pick is cleared and play returns to
                // state 4, or to 24 when an award is queued.
                case 12:
                    this.player.update();
                    this.opponent.update();

                    if (this.opponent.missSplash.getFrame() == this.opponent.missSplash.getFrameSequenceLength() - 1) {
                        this.lastCellType = -1;
                        if (this.eventPending) {
                            state = 24;
                        }
                        else {
                            state = 4;
                        }
                    }
                    else {
                        this.opponent.missSplash.nextFrame();
                    }
                    updateHud();
                    break;
                // While the explosion runs it steps once per frame and the loop stops. When it
                // ends, findShipAt decides between the splash sequence (state 15) and an immediate
                // fire in state 5, which runs in this same frame because keepRunning stays true.
                case 13:
                    this.player.update();
                    this.opponent.update();

                    if (!this.player.isExplosionActive()) {
                        if (this.player.findShipAt(this.player.cursorX, this.player.cursorY)) {
                            this.player.markHit(this.player.cursorX, this.player.cursorY);
                            state = 15;
                        }
                        else {
                            this.actionPending = true;
                            state = 5;
                            keepRunning = true;
                        }
                        // The explosion is restarted with startExplosion(true) on either branch.
                        this.player.startExplosion(true);
                    }
                    else {
                        this.player.explosion.nextFrame();
                        keepRunning = false;
                    }

                    updateHud();
                    continue;
                // Same as state 13 on the opponent board. shotInProgress is cleared on entry so
                // keys are accepted again after a hit.
                case 14:
                    this.shotInProgress = false;
                    this.player.update();
                    this.opponent.update();

                    if (!this.opponent.isExplosionActive()) {
                        if (this.opponent.findShipAt(this.opponent.cursorX, this.opponent.cursorY)) {
                            this.opponent.markHit(this.opponent.cursorX, this.opponent.cursorY);
                            state = 16;
                            this.lastCellType = -1;
                        }
                        else {
                            this.actionPending = true;
                            this.lastCellType = -1;
                            if (this.eventPending) {
                                resetBannerFrame();
                                state = 24;
                            }
                            else {
                                state = 4;
                            }
                            keepRunning = true;
                        }
                        this.opponent.startExplosion(true);
                    }
                    else {
                        this.opponent.explosion.nextFrame();
                        keepRunning = false;
                    }

                    updateHud();
                    continue;
                // When the splashes finish, the ship at hitShipIndex is marked sunk, the cell is
                // set to 4 and fired at, and the board rebuilds its ship view and area marks
                // before state 5 continues the turn.
                case 15:
                    this.player.updateSplashes();

                    if (this.player.isSplashDone()) {
                        this.actionPending = true;
                        this.player.ships[this.player.hitShipIndex].markSunk(true);
                        this.player.grid[this.player.cursorX][this.player.cursorY] = 4;

                        this.player.fireAt(this.player.cursorX, this.player.cursorY);
                        this.player.rebuildVisibleShips();
                        this.player.dumpArea();
                        this.player.markSunkHalo();
                        state = 5;
                    }
                    updateHud();
                    break;
                // The opponent version also records the cell's new value in currentCellType and
                // then returns to state 4, or to 24 when an award is queued.
                case 16:
                    this.opponent.updateSplashes();

                    if (this.opponent.isSplashDone()) {
                        this.actionPending = true;
                        this.lastCellType = -1;
                        this.opponent.ships[this.opponent.hitShipIndex].markSunk(true);
                        this.opponent.grid[this.opponent.cursorX][this.opponent.cursorY] = 4;

                        this.opponent.fireAt(this.opponent.cursorX, this.opponent.cursorY);
                        this.currentCellType = this.opponent.grid[this.opponent.cursorX][this.opponent.cursorY];
                        this.opponent.rebuildVisibleShips();
                        this.opponent.dumpArea();
                        this.opponent.markSunkHalo();
                        if (this.eventPending) {
                            resetBannerFrame();
                            state = 24;
                        }
                        else {
                            state = 4;
                        }
                    }
                    updateHud();
                    break;
                // Fire animation on the player board; when it is done, landed tells state 5 to
                // resolve the pick.
                case 17:
                    this.player.fireSprite.nextFrame();
                    this.player.advanceFire();

                    if (this.player.isFireDone()) {
                        state = 5;
                        this.landed = true;
                    }
                    updateHud();
                    break;
                // Fire animation on the opponent board, then back to state 4, which resolves the
                // pick from lastCellType.
                case 18:
                    this.opponent.cursor.nextFrame();
                    this.opponent.fireSprite.nextFrame();
                    this.opponent.advanceFire();

                    if (this.opponent.isFireDone()) {
                        state = 4;
                    }
                    updateHud();
                    break;
                // The opponent's remaining ships are revealed and animated until a key moves play
                // to the end dialog.
                case 19:
                    this.opponent.showCursor(false);
                    this.opponent.update();
                    this.player.update();
                    this.opponent.advanceTick();
                    break;
                case 20:
                    break;
                // The tally starts from the full play time; state 22 counts it down.
                case 21:
                    this.countdownMillis = this.elapsedMillis;
                    state = 22;
                    break;
                // Each frame removes 1000 ms and shows computeScore(countdown) minus
                // computeScore(elapsed). With the computeScore example at 60000 ms, 30000 left
                // gives 406966 - 403633 = 3333.
                case 22:
                    this.countdownMillis -= 1000L;

                    if (this.countdownMillis > 1000L) {
                        if (this.countdownMillis >= 1000L) {
                            this.score = (computeScore(this.countdownMillis) - computeScore(this.elapsedMillis));
                        }
                        keepRunning = false;
                        continue;
                    }
                    // At 1000 ms or less the final score replaces the running value and the
                    // summary moves on.
                    this.score = computeScore(this.elapsedMillis);
                    this.countdownMillis = 0L;
                    state = 23;
                    continue;
                case 23:
                    break;
                // Pops the front event id, fills resultDialog, and moves to state 25 in the same
                // frame.
                case 24:
                    this.shotInProgress = false;
                    this.eventId = ((Integer)this.eventQueue.elementAt(0)).intValue();
                    this.eventQueue.removeElementAt(0);
                    setEventMessage();
                    state = 25;
                    continue;
                // While an event is shown, only the banner frame advances; keys decide what comes
                // next.
                case 25:
                    advanceBannerFrame();
                    break;
                // In walkthrough states the HUD stays in place and the indicator bounces. States
                // 27 and 28 blink the time and points values every third frame, and states 31 and
                // 32 reload their text each frame.
                case 26:
                    updateHud();
                    updateIndicator();
                    break;
                case 27:
                    updateHud();
                    updateIndicator();
                    if (this.frameCounter % 3 == 0) {
                        this.showTime = (!this.showTime);
                    }
                    break;
                case 28:
                    updateHud();
                    updateIndicator();
                    if (this.frameCounter % 3 == 0) {
                        this.showPoints = (!this.showPoints);
                    }
                    break;
                case 29:
                    updateHud();
                    updateIndicator();
                    break;
                case 30:
                    updateHud();
                    updateIndicator();
                    break;
                case 31:
                    updateHud();
                    updateIndicator();
                    this.messageDialog.setText(GameCanvas.strings[109], null, 1, GameCanvas.font, null, 1);
                    break;
                case 32:
                    updateHud();
                    updateIndicator();
                    this.messageDialog.setText(GameCanvas.strings[110], null, 1, GameCanvas.font, null, 1);
                    break;
                case 33:
                    updateHud();
                    updateIndicator();
                    break;
                case 34:
                    updateHud();
                    updateIndicator();
                    break;
                case 35:
                case 36:
                case 37:
                    break;
                default:
                    break;
            }
            // Reached only by cases that break out of the switch; it ends the loop for this frame.
            keepRunning = false;
        }
    }

    /**
     * The score combines a level multiplier times a time term, the hit-to-miss ratio, the player
     * bonus and the award count, all divided by 5. The multiplier is 1 + (level+1)/4: levels 0 to
     * 2 give 1, levels 3 to 6 give 2, levels 7 to 10 give 3. The time term is 1500 + 1000000 /
     * whole seconds, so a faster finish scores more. Example: level 0, 60000 ms, no misses, bonus
     * 0, no awards gives (1500 + 16666) + 100*20000 = 2018166, and /5 = 403633.
     */
    private long computeScore(long ms)
    {
        // Each shot left adds 20000 before the division by 5.
        int playerBonus = this.player.getShotsLeft();
        int efficiency = 100;
        if (this.missCount != 0) {
            // This is an integer percentage; with no type 3 picks the ratio counts as 100. For
            // example, 3 hits and 4 misses give 75.
            efficiency = this.hitCount * 100 / this.missCount;
        }
        if (ms >= 1000L)
            return ((1 + (this.level + 1) / 4) * (1500L + 1000000L / (ms / 1000L)) + efficiency * 20000 + playerBonus * 20000 + 2500 * this.awardCount) / 5L;

        // Below 1000 ms the whole-second count would be 0 and the division would throw, so the
        // time term is fixed at 1500 + 1000000, the value for one second.
        return ((1 + (this.level + 1) / 4) * 1001500 + efficiency * 20000 + playerBonus * 20000 + 2500 * this.awardCount) / 5;
    }

    public final void setPendingKey(int key, int mode)
    {
        // Keys are dropped while a pick is being resolved (shotInProgress), so a second pick
        // cannot start until state 4, 9, 14 or 24 clears the flag. Only the latest key is kept; an
        // earlier unread one is overwritten.
        if ((key == 998877) || (this.shotInProgress)) {
            return;
        }
        // Only presses (mode 0) are stored; a release before the next frame keeps the press.
        if (mode == 0) {
            this.keyPending = true;
            this.pendingKey = key;
        }
    }

    /**
     * The long score is narrowed to int.
     */
    public final int getScore()
    {
        return (int)this.score;
    }

    /**
     * States 10 and 37 are the two final states, reached from the walkthrough end or the last
     * message.
     */
    public final boolean isGameOver() {
        return (state == 10) || (state == 37);
    }

    /**
     * Adds 1 to cellCounts for every player grid cell with value 1, 4 or 5, then saves slot 7.
     * cellCounts must have been created by loadSlot(7) first, and its size must cover the grid.
     */
    public final void recordCellCounts() {
        for (int r = 0; r < this.player.grid.length; r++) {
            for (int c = 0; c < this.player.grid[r].length; c++) {
                if ((this.player.grid[r][c] == 1) || (this.player.grid[r][c] == 4) || (this.player.grid[r][c] == 5)) {
                    cellCounts[r][c] += 1;
                }
            }
        }
        saveSlot(7, false);
    }

    /**
     * False in states that show dialogs, banners, the summary or the walkthrough; true in all
     * others.
     */
    public final boolean acceptsInput()
    {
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

    public final int getUnlockedLevel(int planet)
    {
        return this.unlockedLevel;
    }

    public final int getLevel()
    {
        return this.level;
    }

    /**
     * Twenty entries, strings[141] followed by 1 to 20.
     */
    public final String[] buildLevelList() {
        String[] levels = new String[20];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new StringBuffer().append(GameCanvas.strings[141]).append(" ").append(i + 1).toString();
        }
        return levels;
    }

    /**
     * Rewinds the banner, resets animTick and clears segmentStart, so time spent paused is never
     * added to elapsedMillis.
     */
    public final void setPaused(boolean on)
    {
        this.paused = on;
        if (backgroundTile != null) {
            backgroundTile.setFrame(0);
        }
        this.animTick = 0;
        this.segmentStart = 0L;
    }

    /**
     * Writes one persisted value through GameCanvas.saveString. With reset true, slots 1 to 3
     * clear their value first and slots 7 and 10 write zeros.
     */
    public final void saveSlot(int index, boolean reset)
    {
        switch (index) {
            case 1:
                if (reset) {
                    this.unlockedLevel = 0;
                }
                GameCanvas.saveString(new StringBuffer().append("").append(this.unlockedLevel).toString(), index);
                return;
            case 2:
                if (reset) {
                    savedData = "";
                }
                GameCanvas.saveString(savedData, index);
                return;
            case 3:
                if (reset) {
                    bonusCount = 0;
                }
                GameCanvas.saveString(new StringBuffer().append("").append(bonusCount).toString(), index);
                return;
            // Slot 7 is cellCounts flattened row by row as "n;" entries. Without counts, or on
            // reset, it writes 100 zero entries, for example "0;0;...".
            case 7:
            {
                String data = "";
                if (!reset && cellCounts != null) {
                    for (int rr = 0; rr < cellCounts.length; rr++) {
                        for (int cc = 0; cc < cellCounts[rr].length; cc++) {
                            data = new StringBuffer().append(data).append(cellCounts[rr][cc]).append(";").toString();
                        }
                    }
                }
                else {
                    for (int i = 0; i < 100; i++) {
                        data = new StringBuffer().append(data).append("0;").toString();
                    }
                }
                GameCanvas.saveString(data, index);
                return;
            }
            // Slot 10 stores gpCode as a decimal string, or "0" on reset.
            case 10:
                if (reset) {
                    GameCanvas.saveString("0", 10);
                    return;
                }
                GameCanvas.saveString(String.valueOf(GameCanvas.gpCode), 10);
                return;
            // Any other index stores its own number as text.
            default:
                GameCanvas.saveString(String.valueOf(index), index);
                return;
        }
    }

    /**
     * Reads one persisted value back. With reset true, slots 1, 2, 3 and 10 set their in-memory
     * default and read nothing. Missing data gives an empty string, zeros or 0, and parse failures
     * are caught.
     */
    public final void loadSlot(int index, boolean reset)
    {
        switch (index) {
            case 1:
                if (reset) {
                    this.unlockedLevel = 0;
                    return;
                }
                this.unlockedLevel = GameCanvas.loadInt(index);
                return;
            case 2:
                if (reset) {
                    savedData = "";
                    return;
                }
                savedData = GameCanvas.loadString(index);
                if (savedData == null) {
                    savedData = "";
                    return;
                }
                break;
            case 3:
                if (reset) {
                    bonusCount = 0;
                    return;
                }
                bonusCount = GameCanvas.loadInt(index);
                break;
            case 7:
                try {
                    // cellCounts is allocated on every load path of slot 7, so recordCellCounts
                    // can run after any load.
                    cellCounts = new int[10][10];
                    if (reset) {
                        for (int r = 0; r < cellCounts.length; r++) {
                            for (int c = 0; c < cellCounts[r].length; c++) {
                                cellCounts[r][c] = 0;
                            }
                        }
                        break;
                    }
                    String data = GameCanvas.loadString(index);
                    if (data == null) {
                        for (int r = 0; r < cellCounts.length; r++) {
                            for (int c = 0; c < cellCounts[r].length; c++) {
                                cellCounts[r][c] = 0;
                            }
                        }
                        break;
                    }
                    // entries are stored as "n;n;n;..."
                    int start = -1;
                    for (int r = 0; r < cellCounts.length; r++) {
                        for (int c = 0; c < cellCounts[r].length; c++) {
                            // Each entry runs from just after the previous ';' to the next one.
                            // For "3;0;...", the first read is substring(0,1) = "3". A missing ';'
                            // or a bad number throws, which keeps the entries read so far and
                            // leaves zeros after them.
                            int pos = data.indexOf(";", start + 1);
                            cellCounts[r][c] = Integer.parseInt(data.substring(start + 1, pos));
                            start = pos;
                        }
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 10:
                if (reset) {
                    GameCanvas.gpCode = 0;
                    return;
                }
                try {
                    String data = GameCanvas.loadString(10);
                    // A missing slot 10 is written as "0" so later loads find a value.
                    if (data == null) {
                        GameCanvas.saveString("0", 10);
                        GameCanvas.gpCode = 0;
                        break;
                    }
                    GameCanvas.gpCode = Integer.parseInt(data);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    GameCanvas.gpCode = 0;
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Builds a flag per sprite name, marks the shared indices and the current theme's indices, and
     * asks GameCanvas to load them with loadSprites(7, map).
     */
    private void markLevelSprites()
    {
        boolean[] map = new boolean[GameCanvas.spriteNames.length];

        for (int i = 0; i < this.reservedSprites.length; i++) {
            GameCanvas.markSprite(map, this.reservedSprites[i]);
        }

        short[] indices = null;
        switch (theme) {
            case 0:
                indices = this.themeSpritesA;
                break;
            case 1:
                indices = this.themeSpritesB;
                break;
            case 2:
                indices = this.themeSpritesC;
                break;
            default:
                break;
        }

        for (int i = 0; i < indices.length; i++) {
            GameCanvas.markSprite(map, indices[i]);
        }

        GameCanvas.loadSprites(7, map);
    }

    /**
     * Creates every sprite and dialog the match uses, in an order that matters. hudBar comes first
     * because the dialog sizes use its height, and the boards' own sprites load before the ambient
     * sprites and labels. The first state is chosen last.
     */
    private void initSprites()
    {
        this.player.setAltSkin(true);
        this.opponent.setAltSkin(false);
        this.hudBar = GameCanvas.createSprite(6);
        this.hudHeight = this.hudBar.getHeight();

        // backgroundTile is static, so tileBackground and the banner helpers can use it from
        // static code.
        backgroundTile = GameCanvas.createSprite(54);
        GameCanvas.loadProgress += 1;

        switch (theme) {
            case 0:
                this.opponentSprites = new Sprite[2];
                this.opponentSprites[0] = GameCanvas.createSprite(33);
                this.opponentSprites[1] = GameCanvas.createSprite(34);

                this.opponentBodySprites = new Sprite[2];
                this.opponentBodySprites[0] = GameCanvas.createSprite(31);
                this.opponentBodySprites[1] = GameCanvas.createSprite(32);

                this.playerBodySprites = new Sprite[2];
                this.playerBodySprites[0] = GameCanvas.createSprite(62);
                this.playerBodySprites[1] = GameCanvas.createSprite(61);

                this.opponentIcon = GameCanvas.createSprite(50);
                this.playerIcon = GameCanvas.createSprite(23);

                this.tileSprite = GameCanvas.createSprite(60);
                this.linkSprite = GameCanvas.createSprite(70);
                GameCanvas.loadProgress += 3;
                break;
            case 1:
                this.playerBodySprites = null;

                this.opponentSprites = new Sprite[4];
                this.opponentSprites[0] = GameCanvas.createSprite(30);
                this.opponentSprites[1] = GameCanvas.createSprite(29);
                this.opponentSprites[2] = GameCanvas.createSprite(30);
                this.opponentSprites[3] = GameCanvas.createSprite(28);

                this.opponentBodySprites = new Sprite[5];
                this.opponentBodySprites[0] = GameCanvas.createSprite(38);
                this.opponentBodySprites[1] = GameCanvas.createSprite(37);
                this.opponentBodySprites[2] = GameCanvas.createSprite(36);
                this.opponentBodySprites[3] = GameCanvas.createSprite(71);
                this.opponentBodySprites[4] = GameCanvas.createSprite(35);

                this.linkSprite = GameCanvas.createSprite(67);
                this.tileSprite = GameCanvas.createSprite(66);

                this.opponentIcon = GameCanvas.createSprite(111);
                this.playerIcon = GameCanvas.createSprite(16);
                GameCanvas.loadProgress += 3;
                break;
            case 2:
            {
                this.backgroundSprite = GameCanvas.createSprite(7);
                this.midSprite = GameCanvas.createSprite(27);
                this.frontSprite = GameCanvas.createSprite(73);
                GameCanvas.loadProgress += 2;

                // The theme 2 back layer starts 12 px past its fit on the screen. Example: a
                // 240-wide screen and a 300-wide sprite give mapX -48.
                this.mapX = (GameCanvas.screenWidth - this.backgroundSprite.getWidth() + 12);
                this.mapY = (GameCanvas.screenHeight - this.backgroundSprite.getHeight() + 12);
                this.stepX = (GameCanvas.screenWidth / 18);
                this.stepY = (GameCanvas.screenHeight / 20);

                // A pool of all 900 points of a 30 by 30 grid, from which BresenhamLine.pickSpread
                // draws 10, 15 and 20 points.
                Vector pool = new Vector();
                for (int x = 0; x < 30; x++) {
                    for (int y = 0; y < 30; y++) {
                        pool.addElement(new int[] { x, y });
                    }
                }
                int[][] bigPoints = BresenhamLine.pickSpread(pool, 10, 1);
                int[][] midPoints = BresenhamLine.pickSpread(pool, 15, 1);
                int[][] smallPoints = BresenhamLine.pickSpread(pool, 20, 1);

                scalePoints(bigPoints, 30, 30);
                scalePoints(midPoints, 30, 30);
                scalePoints(smallPoints, 30, 30);

                GameCanvas.loadProgress += 1;
                break;
            }
            default:
                break;
        }

        this.player.loadSprites();
        GameCanvas.loadProgress += 3;
        this.opponent.loadSprites();
        GameCanvas.loadProgress += 3;

        // Sprite i sits in block i/2, with column (i/2)%3 at 176 px spacing and row (i/2)/3 at 160
        // px. Pair i%2 gives the offset inside the block; for example, i=5 lands at startX+352+122
        // and startY+122.
        this.ambientSprites = new Sprite[spriteCount];
        for (int i = 0; i < this.ambientSprites.length; i++) {
            this.ambientSprites[i] = GameCanvas.createSprite(57);
            // About half start visible, and updateWaves later shows hidden ones at random.
            this.ambientSprites[i].setVisible(this.random.nextInt() % 2 == 0);
            this.ambientSprites[i].setPosition(startX + i / (tileOffsets.length / 2) % 3 * 176 + tileOffsets[(2 * (i % (tileOffsets.length / 2)))], startY + i / (tileOffsets.length / 2) / 3 * 160 + tileOffsets[(2 * (i % (tileOffsets.length / 2)) + 1)]);
        }

        GameCanvas.loadProgress += 1;

        this.clockLabel = GameCanvas.createSprite(98);
        this.pointsLabel = GameCanvas.createSprite(100);
        this.opponentShipsLabel = GameCanvas.createSprite(69);
        this.playerShipsLabel = GameCanvas.createSprite(74);
        GameCanvas.loadProgress += 1;

        this.dialog = new DialogBox(GameCanvas.screenWidth, (GameCanvas.screenHeight - this.hudHeight << 2) / 5);
        this.dialog.setPosition(0, (GameCanvas.screenHeight - this.hudHeight - this.dialog.getHeight()) / 2);
        // Level 0 uses intro text strings[100], and every other level uses strings[107].
        this.dialog.setText(GameCanvas.strings[(this.level == 0 ? 100 : 107)], null, 1, GameCanvas.font, null, 1);

        // resultDialog gets one empty title row and an empty footer here; setEventMessage replaces
        // both for each event.
        this.resultDialog = new DialogBox(GameCanvas.screenWidth, (GameCanvas.screenHeight - this.hudHeight << 2) / 5);

        ComponentRow[] rows = new ComponentRow[1];
        Component[] titleComponents = new Component[1];
        titleComponents[0] = new TextLabel("", 1, GameCanvas.font, null, 100);
        titleComponents[0].setAlign(1);
        rows[0] = new ComponentRow(this.resultDialog.getContentWidth(), titleComponents);
        this.resultDialog.setRows(rows, 3);

        Component[] bodyComponents = new Component[1];
        bodyComponents[0] = new TextLabel("", 1, GameCanvas.font, null, 100);
        bodyComponents[0].setAlign(1);
        ComponentRow row = new ComponentRow(this.resultDialog.getWidth(), bodyComponents);
        this.resultDialog.setFooter(row);
        this.resultDialog.setPosition((GameCanvas.screenWidth - this.resultDialog.getWidth()) / 2, (GameCanvas.screenHeight - this.resultDialog.getHeight() - this.hudHeight) / 2);

        this.resultDialog.setCentered(true);

        this.indicator = GameCanvas.createSprite(19);
        // Four fifths of the screen width and three fifths of the space above the HUD.
        this.messageDialog = new DialogBox((GameCanvas.screenWidth << 2) / 5, (GameCanvas.screenHeight - this.hudHeight) * 3 / 5);

        // Mode 2 begins with the walkthrough text in state 26; other modes begin with the intro
        // dialog in state 6.
        if (this.mode == 2) {
            this.messageDialog.setText(GameCanvas.strings[102], null, 1, GameCanvas.font, null, 1);
            state = 26;
        }
        else {
            state = 6;
        }

        this.citySprite = GameCanvas.createSprite(59);
        this.lighthouseSprite = GameCanvas.createSprite(44);
        GameCanvas.loadProgress += 2;
    }

    public static int getState() {
        return state;
    }

    /**
     * Paints the backdrop, the ambient sprites (except in theme 2), and the theme scenery. All
     * positions are derived from the boards' current offsets, so the scenery scrolls with them.
     */
    private void paintBoard(Graphics g)
    {
        paintBackdrop(g);

        if (theme != 2) {
            for (int i = 0; i < this.ambientSprites.length; i++) {
                this.ambientSprites[i].paint(g);
            }
        }

        switch (theme) {
            case 0:
            {
                // Theme 0 scenery on the opponent side: a row of body sprites, then a stair of
                // head sprites with link sprites stacked above each.
                int backX = this.opponent.offsetX - 25;
                int backY = this.opponent.offsetY - 67;

                Sprite[] body = this.opponentBodySprites;
                Sprite[] head = this.opponentSprites;
                Sprite link = this.linkSprite;

                int cursorY = backY;
                int cursorX = backX;
                for (int c = 0; c < 1; c++) {
                    for (int k = 0; k < body.length; k++) {
                        body[k].setPosition(cursorX, cursorY);
                        body[k].paint(g);
                        cursorX += body[k].getWidth();
                    }
                }

                // Heads start half a head lower and step right by their width and down by half
                // their height.
                cursorY += head[0].getHeight() / 2;
                for (int c = 0; c < 2; c++) {
                    for (int k = 0; k < head.length; k++) {
                        head[k].setPosition(cursorX, cursorY);
                        head[k].paint(g);

                        // Link stack heights follow c + k + 1: 1, 2, 2 and then 3 for the four
                        // heads drawn.
                        for (int l = 1; l <= c + k + 1; l++) {
                            link.setPosition(cursorX, cursorY - l * link.getHeight());
                            link.paint(g);
                        }

                        cursorX += head[k].getWidth();
                        cursorY += head[k].getHeight() / 2;
                    }
                }

                this.citySprite.setPosition(this.opponent.offsetX + 225, this.opponent.offsetY - 40);
                this.lighthouseSprite.setPosition(this.citySprite.getX() - this.lighthouseSprite.getWidth() / 2, this.citySprite.getY() - 10);

                this.citySprite.paint(g);
                this.lighthouseSprite.paint(g);

                this.opponentIcon.setPosition(backX + 31, backY + 40);
                this.opponentIcon.paint(g);

                this.playerIcon.setPosition(this.player.offsetX + 69, this.player.offsetY - 43);
                this.playerIcon.paint(g);

                // Player-side theme 0 scenery: 10 steps that move 16 px right and one sprite
                // height up, each with two tile sprites to its right, topped by the second body
                // sprite.
                Sprite firstBody = this.playerBodySprites[0];
                Sprite lastBody = this.playerBodySprites[1];
                Sprite line = this.tileSprite;

                cursorY = this.player.offsetY + 140;
                cursorX = this.player.offsetX + 115;

                for (int i = 0; i < 10; i++) {
                    firstBody.setPosition(cursorX, cursorY);
                    firstBody.paint(g);

                    for (int j = 1; j <= 2; j++) {
                        line.setPosition(firstBody.getX() + j * line.getWidth(), firstBody.getY());
                        line.paint(g);
                    }

                    cursorX += 16;
                    cursorY -= firstBody.getHeight();
                }

                lastBody.setPosition(firstBody.getX() + 16, firstBody.getY() - lastBody.getHeight());
                lastBody.paint(g);
                return;
            }
            case 1:
            {
                // Theme 1: five body sprites chained right and up from a base on the opponent
                // side, then three rounds of head sprites.
                int backX = this.opponent.offsetX + 107;
                int backY = this.opponent.offsetY - 77 - 25;

                Sprite[] body = this.opponentBodySprites;

                body[0].setPosition(backX, backY);
                body[0].paint(g);

                body[1].setPosition(backX + body[0].getWidth(), backY + body[1].getHeight() / 2);
                body[1].paint(g);

                body[2].setPosition(body[1].getX() + body[1].getWidth(), body[1].getY() + body[2].getHeight() / 2);
                body[2].paint(g);

                body[3].setPosition(body[2].getX(), body[2].getY() - body[3].getHeight());
                body[3].paint(g);

                body[4].setPosition(body[3].getX() + body[3].getWidth(), body[3].getY());
                body[4].paint(g);

                Sprite[] head = this.opponentSprites;
                Sprite link = this.linkSprite;
                Sprite line = this.tileSprite;

                int cursorX = this.opponent.offsetX + 40;
                int cursorY = this.opponent.offsetY - 57;

                for (int c = 0; c < 3; c++) {
                    for (int k = 0; k < head.length; k++) {
                        head[k].setPosition(cursorX, cursorY);
                        head[k].paint(g);

                        link.setPosition(head[k].getX() - link.getWidth(), head[k].getY());
                        link.paint(g);

                        for (int l = 1; l < 3; l++) {
                            line.setPosition(link.getX() - l * line.getWidth(), link.getY());
                            line.paint(g);
                        }

                        // Each head steps left by half its width and down by its full height, with
                        // a link and two tile sprites extending to its left.
                        cursorX -= head[k].getWidth() / 2;
                        cursorY += head[k].getHeight();
                    }
                }

                this.opponentIcon.setPosition(this.player.offsetX + 137, this.player.offsetY - 40);
                this.opponentIcon.paint(g);

                this.playerIcon.setPosition(this.player.offsetX + 178, this.player.offsetY - 55);
                this.playerIcon.paint(g);
                return;
            }
            case 2:
            {
                // parallax layers follow the player's position
                int backLayerX = this.mapX + this.player.offsetX * 12 / 90;
                int backLayerY = this.mapY + this.player.offsetY * 12 / 180;

                // Parallax factors: the back layer moves 12/90 of the player's x and the middle
                // layer 20/90. An offsetX of -90 moves them 12 and 20 px left of their bases.
                int midLayerX = this.stepX + this.player.offsetX * 20 / 90;
                int midLayerY = this.stepY + this.player.offsetY * 40 / 180;

                this.backgroundSprite.setPosition(backLayerX, backLayerY);
                this.backgroundSprite.paint(g);

                this.midSprite.setPosition(midLayerX, midLayerY);
                this.midSprite.paint(g);

                // The front layer is fixed to the player board.
                this.frontSprite.setPosition(this.player.offsetX + 135, this.player.offsetY - 50);
                this.frontSprite.paint(g);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Theme 0 and 1 fill the screen with one colour and theme 2 draws a gradient; other values
     * draw nothing.
     */
    public static void paintBackdrop(Graphics g)
    {
        switch (theme) {
            case 0:
                g.setColor(24483);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                return;
            case 1:
                g.setColor(40447);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                return;
            case 2:
                GameCanvas.drawGradient(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 4919223, 1574222, 20, 20, true);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the bar, the four labels and, unless paused, each visible value centred under its
     * label one glyph height above the bottom. The points label shows opponent.getHitPoints, and
     * the ship labels show each board's getShotsLeft.
     */
    private void paintHud(Graphics g)
    {
        this.hudBar.paint(g);

        this.clockLabel.paint(g);
        this.pointsLabel.paint(g);
        this.opponentShipsLabel.paint(g);
        this.playerShipsLabel.paint(g);

        int textY = GameCanvas.screenHeight - GameCanvas.textStyle.getGlyphHeight();

        if (!this.paused) {
            if (this.showTime)
                GameCanvas.textStyle.drawText(g, this.timeText, this.clockLabel.getX() + this.clockLabel.getWidth() / 2, textY, 17);
            if (this.showPoints)
                GameCanvas.textStyle.drawText(g, new StringBuffer().append("").append(this.opponent.getHitPoints()).toString(), this.pointsLabel.getX() + this.pointsLabel.getWidth() / 2, textY, 17);
            if (this.showPlayerShips)
                GameCanvas.textStyle.drawText(g, new StringBuffer().append("").append(this.player.getShotsLeft()).toString(), this.playerShipsLabel.getX() + this.playerShipsLabel.getWidth() / 2, textY, 17);
            if (this.showOpponentShips)
                GameCanvas.textStyle.drawText(g, new StringBuffer().append("").append(this.opponent.getShotsLeft()).toString(), this.opponentShipsLabel.getX() + this.opponentShipsLabel.getWidth() / 2, textY, 17);
        }
    }

    /**
     * Keeps hudBar at the bottom unless paused, places each label relative to the bar's current y,
     * refreshes the time text, and animates labels by state.
     */
    private void updateHud()
    {
        if (!this.paused) {
            this.hudBar.setPosition(0, GameCanvas.screenHeight - this.hudBar.getHeight());
        }

        this.clockLabel.setPosition(GameCanvas.barSprite.getWidth() + (this.clockLabel.getWidth() << 2) / 5 + 1, this.hudBar.getY() + 9 - this.clockLabel.getHeight() / 2);

        this.pointsLabel.setPosition(GameCanvas.screenWidth / 2, this.hudBar.getY() + 9 - 1 - this.pointsLabel.getHeight() / 2);

        this.playerShipsLabel.setPosition(GameCanvas.screenWidth * 3 / 4 - this.playerShipsLabel.getWidth() / 2, this.hudBar.getY() + 9 - this.playerShipsLabel.getHeight() / 2);

        this.opponentShipsLabel.setPosition(GameCanvas.screenWidth - this.opponentShipsLabel.getWidth() / 2 - GameCanvas.textStyle.getAdvance() - 2, this.hudBar.getY() + 9 - this.opponentShipsLabel.getHeight() / 2);

        if (this.paused) {
            return;
        }

        this.timeText = formatTime(this.elapsedMillis);
        // Label animation runs every third frame. States 2, 4, 9, 12, 14, 16, 18 and 29 reach the
        // tail and animate the player ships label. States 3, 5, 8, 11, 13, 15, 17 and 30 animate the
        // opponent ships label. State 7 animates whichever side has the turn, and other states return
        // without animating.
        this.frameCounter += 1;
        switch (state) {
            case 2:
            case 4:
            case 9:
            case 12:
            case 14:
            case 16:
            case 18:
                break;
            // State 30 blinks the opponent value and then shares the animation of the states below
            // it.
            case 30:
                if (this.frameCounter % 3 == 0) {
                    this.showOpponentShips = (!this.showOpponentShips);
                }
                // falls through
            case 3:
            case 5:
            case 8:
            case 11:
            case 13:
            case 15:
            case 17:
                if (this.frameCounter % 3 != 0) {
                    return;
                }
                this.opponentShipsLabel.nextFrame();
                this.playerShipsLabel.setFrame(0);
                return;
            case 7:
                if (this.frameCounter % 3 == 0) {
                    if (this.playerTurn) {
                        this.playerShipsLabel.nextFrame();
                        this.opponentShipsLabel.setFrame(0);
                        return;
                    }
                    this.opponentShipsLabel.nextFrame();
                    this.playerShipsLabel.setFrame(0);
                    return;
                }
                return;
            // State 29 blinks the player value and then uses the player-label animation at the
            // end.
            case 29:
                if (this.frameCounter % 3 == 0) {
                    this.showPlayerShips = (!this.showPlayerShips);
                }
                break;
            default:
                return;
        }
        if (this.frameCounter % 3 == 0) {
            this.playerShipsLabel.nextFrame();
            this.opponentShipsLabel.setFrame(0);
        }
    }

    /**
     * Each ambient sprite moves up 1 px every third tick. Once fully above 70 px over the opponent
     * board, it jumps to 640 px below that line; with opponent.offsetY -42 the limit is -112 and
     * the new y is 528.
     */
    private void updateWaves()
    {
        for (int i = 0; i < this.ambientSprites.length; i++) {
            if (this.tick % 3 == 0) {
                this.ambientSprites[i].move(0, -1);
            }
            if (this.ambientSprites[i].getY() + this.ambientSprites[i].getHeight() < this.opponent.offsetY - 70) {
                int offset = this.opponent.offsetY - 70 + 640;
                this.ambientSprites[i].setPosition(this.ambientSprites[i].getX(), offset);
            }

            // A visible sprite steps a frame every second tick and hides on its last frame. A
            // hidden one reappears from frame 0 when a random draw % 40 equals 8.
            if (this.ambientSprites[i].isVisible()) {
                if (this.ambientSprites[i].getFrame() == this.ambientSprites[i].getFrameSequenceLength() - 1) {
                    this.ambientSprites[i].setVisible(false);
                } else if (this.tick % 2 == 0) {
                    this.ambientSprites[i].nextFrame();
                }
            }
            else if (Math.abs(this.random.nextInt()) % 40 == 8) {
                this.ambientSprites[i].setVisible(true);
                this.ambientSprites[i].setFrame(0);
            }
        }
    }

    /**
     * Puts the player back at its start position, applies scrollToFit, then moves the opponent by
     * the player's net shift, so the two pieces keep their relative offset. Example: with the
     * player at (5,-10), start (-10,-10) and no change from scrollToFit, both pieces move 15 px
     * left.
     */
    private void alignOpponent()
    {
        int oldX = this.player.offsetX;
        int oldY = this.player.offsetY;

        this.player.offsetX = this.playerStartX;
        this.player.offsetY = this.playerStartY;

        // During placement, while ships remain, scrollToFit receives true; in every other case it
        // receives false.
        if ((state == 2) && (this.player.currentShipIndex < this.player.ships.length))
            this.player.scrollToFit(true);
        else {
            this.player.scrollToFit(false);
        }
        this.opponent.offsetX += this.player.offsetX - oldX;
        this.opponent.offsetY += this.player.offsetY - oldY;
    }

    /**
     * Returns true when messageDialog should move to its next text. A dialog that cannot scroll
     * accepts any key. A scrollable one needs key 19, 21 or 53, or any key but 15 once finished;
     * other keys scroll it and return false.
     */
    private boolean consumeMessageKey(int key)
    {
        if (this.messageDialog.isScrollable()) {
            if ((this.messageDialog.isFinished()) && (key != 15) || (key == 19) || (key == 21) || (key == 53)) {
                return true;
            }
            this.messageDialog.handleKey(key);
            return false;
        }
        return true;
    }

    /**
     * Formats a duration three ways. Under an hour it is "mm:ss", so 75000 gives "01:15". Under a
     * day it is hours "." two-digit minutes, so 3900000 gives "1.05". Beyond that it is two-digit
     * days "," hours, so 90000000 gives "01,1".
     */
    private static String formatTime(long ms)
    {
        String display;
        if (ms < 3600000L)
        {
            long seconds = ms % 60000L / 1000L;
            long minutes = ms / 60000L;

            String m = minutes < 10L ? new StringBuffer().append("0").append(minutes).toString() : new StringBuffer().append("").append(minutes).toString();

            String s = seconds < 10L ? new StringBuffer().append("0").append(seconds).toString() : new StringBuffer().append("").append(seconds).toString();

            display = new StringBuffer().append(m).append(":").append(s).toString();
        } else if (ms < 86400000L) {
            long minutes = ms % 3600000L / 60000L;
            long hours = ms / 3600000L;
            String h = hours < 0L ? new StringBuffer().append("0").append(hours).toString() : new StringBuffer().append("").append(hours).toString();

            String m = minutes < 10L ? new StringBuffer().append("0").append(minutes).toString() : new StringBuffer().append("").append(minutes).toString();
            display = new StringBuffer().append(h).append(".").append(m).toString();
        } else {
            long hours = ms % 86400000L / 3600000L;
            long days = ms / 86400000L;
            String d = days < 10L ? new StringBuffer().append("0").append(days).toString() : new StringBuffer().append("").append(days).toString();

            String h = hours < 0L ? new StringBuffer().append("0").append(hours).toString() : new StringBuffer().append("").append(hours).toString();

            display = new StringBuffer().append(d).append(",").append(h).toString();
        }

        return display;
    }

    /**
     * Rebuilds resultDialog for eventId: title strings[128+eventId] in the first row and body
     * strings[116+eventId] as the footer. Event 3, for example, uses 131 and 119.
     */
    private void setEventMessage() {
        ComponentRow[] rows = this.resultDialog.getRows();

        Component[] titleComponents = new Component[1];
        titleComponents[0] = new TextLabel(GameCanvas.strings[(128 + this.eventId)], 1, GameCanvas.font, GameCanvas.textStyle, 100);
        titleComponents[0].setAlign(1);

        // Only row 0 of the array from getRows is replaced, and the array is passed back with
        // setRows.
        rows[0] = new ComponentRow(this.resultDialog.getContentWidth(), titleComponents);
        this.resultDialog.setRows(rows, 3);

        Component[] bodyComponents = new Component[1];
        bodyComponents[0] = new TextLabel(GameCanvas.strings[(116 + this.eventId)], 1, GameCanvas.font, GameCanvas.textStyle, 100);
        bodyComponents[0].setAlign(1);

        ComponentRow row = new ComponentRow(this.resultDialog.getWidth(), bodyComponents);

        this.resultDialog.setFooter(row);
    }

    /**
     * Rewinds the banner so state 25 plays it from frame 0; it does nothing before backgroundTile
     * exists.
     */
    private static void resetBannerFrame() {
        if (backgroundTile != null)
            backgroundTile.setFrame(0);
    }

    /**
     * Moves the indicator 2 px per frame and reverses past each bound, so it can pass a bound by
     * up to 2 px. With bounds 276 and 282 it travels 274 to 284. It is centred over the label for
     * states 27 to 30 and hidden in any other state.
     */
    private void updateIndicator()
    {
        this.indicator.setFrame(3);
        int offsetX = 0;

        // bob the indicator up and down between bobMin and bobMax
        if (this.bobDown) {
            this.bobY += 2;
            if (this.bobY > this.bobMax)
                this.bobDown = false;
        }
        else {
            this.bobY -= 2;
            if (this.bobY < this.bobMin) {
                this.bobDown = true;
            }
        }

        this.indicator.setVisible(true);

        if (state == 27) {
            offsetX = this.clockLabel.getX() + this.clockLabel.getWidth() / 2 - this.indicator.getWidth() / 2;
        } else if (state == 28) {
            offsetX = this.pointsLabel.getX() + this.pointsLabel.getWidth() / 2 - this.indicator.getWidth() / 2;
        } else if (state == 30) {
            offsetX = this.opponentShipsLabel.getX() + this.opponentShipsLabel.getWidth() / 2 - this.indicator.getWidth() / 2;
        } else if (state == 29) {
            offsetX = this.playerShipsLabel.getX() + this.playerShipsLabel.getWidth() / 2 - this.indicator.getWidth() / 2;
        } else {
            this.indicator.setVisible(false);
        }
        this.indicator.setFrame(3);
        this.indicator.setPosition(offsetX, this.bobY);
    }

    /**
     * True only when unlockedLevel equals level + 1, the level is odd and below 19. It then sets
     * bonusCount to (level+1)/2; for example, level 3 with unlockedLevel 4 gives 2.
     */
    public final boolean checkLevelUnlock()
    {
        if ((this.unlockedLevel == this.level + 1) && (this.level % 2 == 1) && (this.level < 19))
        {
            bonusCount = (this.level + 1) / 2;
            return true;
        }
        return false;
    }

    /**
     * Picks the end text by mode and result. Mode 0 uses strings[109] for a win and 110 for a
     * loss; other modes use 155 and 156.
     */
    private void showRetryMessage() {
        if (this.mode == 0) {
            if (this.playerLost) {
                this.dialog.setText(GameCanvas.strings[110], null, 1, GameCanvas.font, null, 1);
                return;
            }
            this.dialog.setText(GameCanvas.strings[109], null, 1, GameCanvas.font, null, 1);
            return;
        }
        if (this.playerLost) {
            this.dialog.setText(GameCanvas.strings[156], null, 1, GameCanvas.font, null, 1);
            return;
        }
        this.dialog.setText(GameCanvas.strings[155], null, 1, GameCanvas.font, null, 1);
    }
}
