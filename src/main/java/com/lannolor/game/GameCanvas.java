/*
 * Runs a numbered screen-state machine for a phone game: loading, intro, logo, splash, menus,
 * play, interruption, network results, name entry and operator choice. Key events outside play and
 * all transitions are queued and applied by update(). update() calls changeState, which either
 * runs performTransition inline or hands it to a loader thread; performTransition calls
 * leaveState, reenterState and enterState for the old and new state and sub-state. paint() draws
 * from the same static screenState and screenSubState. Settings live in a Hashtable stored as XML
 * in record 1 of the RMS_DATA record store, beside indexed string records, and feed the news
 * request and the statistics SMS sent to the matched operator.
 */
package com.lannolor.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Checksum;
import unnamed.Comparator;
import unnamed.HttpClient;
import unnamed.Operator;
import unnamed.OperatorGroup;
import unnamed.StringUtil;
import unnamed.XmlNode;
import unnamed.XmlParser;

/**
 * Runnable is the body of the loader thread used for threaded transitions, CommandListener
 * receives the OK and BACK commands of the nick form, and PlayerListener receives events from the
 * music player.
 */
public final class GameCanvas implements Runnable, CommandListener, PlayerListener {

	// Language whose strings are currently loaded
	private static int cachedLanguage;

	// Language names for the language menu
	private Vector languageNames = new Vector();
	/**
	 * Maps a language name to its Integer id. selectLanguage unboxes the entry for the chosen menu
	 * text, so every name shown in the language menu needs an entry here.
	 */
	private Hashtable langIndexes = new Hashtable();
	/**
	 * Its values are joined with commas, in enumeration order, into the lang parameter of the news
	 * request built in enterState(202).
	 */
	private Hashtable selectedLangs = new Hashtable();

	// Default in-game menu size
	private int pauseMenuWidth = screenWidth - 10;
	/**
	 * Both pause menu sizes are field initialisers, so they read the static screen size as it
	 * stands when the object is built, before the constructor body runs. The height is half the
	 * screen, e.g. 160 * 3 / 6 = 80; enterState(7) applies the pair to the menu.
	 */
	private int pauseMenuHeight = screenHeight * 3 / 6;

	//--------- State parameters ----------

	public static int screenState = 10;
	/**
	 * The sub-state is -1 until the first transition commits one; state 10, the start value, is
	 * left for state 1 by update() once frameCount turns positive.
	 */
	public static int screenSubState = -1;
	/**
	 * previousState and the pending values below are filled by changeState for the length of one
	 * transition, so the leave, reenter and enter hooks can see both ends; they are reset to -1
	 * afterwards.
	 */
	private static int previousState = -1;
	private static int previousSubState = -1;
	public static int pendingState = -1;
	public static int pendingSubState = -1;
	/**
	 * Carries the third argument of changeState. Its meaning depends on the hook: for menus 2
	 * marks a step back, for intro screen 111 it picks sound on (1) or off, for preview 61 it is a
	 * slot index or -1, and for error screen 69 it tells which send failed.
	 */
	private static int pendingParam = -1;

	// State saved while the game is interrupted
	private int savedState;
	/**
	 * Filled by pauseGame and copied back by the key handler of state 8, which also restarts
	 * savedTrack when sound is on.
	 */
	private int savedSubState;
	private int savedTrack;

	// Delayed transitions
	private boolean hasQueuedTransition;
	/**
	 * Only one transition can be queued: queueState overwrites these fields, and update() applies
	 * them through changeState on its next call instead of running the current state's own tick.
	 */
	private int queuedState;
	private int queuedSubState;
	private int queuedParam;
	private boolean queuedRepeat;

	/**
	 * Set when the record store has no first record; leaveState(1) then writes every default slot
	 * instead of loading saved ones.
	 */
	private boolean firstRun;

	//--------- Public parameters ----------

	// Canvas width and height
	public static int screenWidth;
	public static int screenHeight;

	public static int centerX;
	public static int centerY;

	/**
	 * Off by default; leaving intro sub-state 111 sets it from the param, and setSound toggles it
	 * from the menus.
	 */
	public static boolean soundEnabled = false;

	// Music volume
	public static int volume = 100;

	// Vibration setting
	public static boolean vibrationEnabled = true;

	// Menu tree: parent id => child ids, child id => parent id
	private Hashtable menuChildren;
	/**
	 * Filled by buildMenuTree: child lists are int arrays keyed by the parent's Integer id, and
	 * each child's Integer id maps back to its parent.
	 */
	private Hashtable menuParents;

	/**
	 * mainMenu serves every menu, text screen, result screen and the pause menu, so the enter
	 * hooks reset its items, size or position each time. dialogMenu holds the update-result
	 * overlay, and infoMenu is sized from the layout height computed in leaveState(1).
	 */
	private DialogBox mainMenu;
	private DialogBox infoMenu;

	// Index of selected menu item
	private int selectedIndex;

	// Main menu layout parameters
	private static int offsetX;
	private static int offsetY;
	private static int bottomY;
	private static int layoutHeight;

	// Game board
	private BoardGame game;

	// Localized strings
	public static String[] strings = null;

	public static long frameCount;

	/**
	 * Wrapped lines of the current information screen, set in enterState for sub-states 111 to
	 * 114, 130 and 131, and drawn one font height apart by paint state 3.
	 */
	private String[] textLines;

	/**
	 * The row chosen in the game type menu. In update() mode 0 advances through levels and unlocks
	 * them, mode 1 returns to the main menu at game over, and mode 2 returns to the game type menu
	 * without recording a result.
	 */
	private int gameMode;
	/**
	 * Zero-based level passed to startGame. reenterState and the network result paths add one, and
	 * reaching 20 shows end screen 129 instead of another level.
	 */
	private int levelIndex;
	/**
	 * Slot index passed to startGame and releaseLevelSprites; enterState(61) assigns a slot number
	 * to BoardGame.theme, so slots and themes share numbering.
	 */
	private int selectedSlot;

	// Loading progress indicator
	public static volatile int loadProgress;

	// Loading thread
	private Thread loaderThread = null;

	/**
	 * hasAnswer and isLoading are set by onResult; network sub-states 63 and 68 of state 15 poll
	 * isLoading on each update and then branch on hasAnswer. isHit, set on entering error screen
	 * 69 from its param, tells the key handler whether the failure came from a purchase.
	 */
	private boolean hasAnswer;
	private boolean isHit;
	private boolean isLoading;

	// Music playing parameters
	private static Player musicPlayer;
	/**
	 * Track 0 plays in menus and on the splash; a level plays track BoardGame.theme + 1, so the
	 * array needs one entry per theme after the menu track.
	 */
	private static String[] musicTracks = new String[] { "/com/lannolor/game/menu.mid", "/com/lannolor/game/russian.mid",
		"/com/lannolor/game/pirates.mid", "/com/lannolor/game/scifi.mid" };
	/**
	 * Index of the playing track, or -1 when stopped; startMusic tries to stop a player only while
	 * this is not -1.
	 */
	private static int trackNo = 0;
	private static boolean musicStarting;
	/**
	 * Set from the player listener and consumed by update(), which turns it into pauseGame(8) on
	 * the game's own update path.
	 */
	private static boolean audioDeviceChanged;

	// Keys received outside of the game state are processed on the next update
	private static int queuedKeyPressed;
	/**
	 * The value 998877 means no key is waiting; update() resets each slot to it after use, and
	 * handleKey ignores it wherever a real key is needed.
	 */
	private static int queuedKeyReleased;
	private static int queuedKeyRepeated;
	/**
	 * Set by any key event outside state 7; only the last key of each kind since the previous
	 * update survives.
	 */
	private boolean hasQueuedKey;

	public static Font font;

	private Sprite splashSprite;
	public static Sprite barSprite;

	private ProgressBar loadingBar;
	private ProgressBar sendingBar;
	public static SpriteFont textStyle;

	// Raw image data read from the graphics pack
	public static byte[][] spriteData;

	// Logo animation
	private int blinkCounter;
	/**
	 * Curtain progress of the logo screen, 0 to 100, advanced by update() over 1000 ms once
	 * animIntervalMs have passed since lastAnimTime.
	 */
	private int animPercent;
	private long animStartTime;
	private boolean animRunning;
	private long lastAnimTime;
	private int animIntervalMs;
	private Sprite logoSprite;
	/**
	 * Toggled every fifth update on the splash screen to alternate the text colour.
	 */
	private boolean blinkOn;

	private Host canvasHost;
	/**
	 * One and a half bar sprite heights, reserved at the bottom of the screen when leaveState(1)
	 * lays out the menus.
	 */
	private int bottomBarHeight;

	// Key buffer for the cheat code
	private String inputBuffer = "";
	/**
	 * Set once the key sequence typed on text screen 24 contains 8776; every level and both locked
	 * slots are then opened.
	 */
	public static boolean cheatUnlocked = false;

	/**
	 * Row of the achievement ladder that holds the player's name; paint highlights it and draws
	 * arrowSprite at both ends.
	 */
	private int playerRow;
	private Sprite arrowSprite;

	/**
	 * Which of the three slots may be played; slot 0 starts open. Stored in record 9 as a ';'
	 * terminated list such as 1;0;0; and read back in leaveState(1).
	 */
	private boolean[] enabledSlots = new boolean[] { true, false, false };

	/**
	 * playCount is loaded, incremented and stored once per launch after the first. cycleIndex
	 * counts game-type selections modulo 3, so the preview of a locked slot is offered on every
	 * third pick once the game has been launched more than once.
	 */
	private int playCount = 1;
	private int cycleIndex = 0;
	/**
	 * Slot shown in preview sub-state 61 and reported in the purchase SMS as chosenSlot + 1;
	 * leaving sub-state 68 unlocks it unless the send failed.
	 */
	private int chosenSlot;

	/**
	 * Screen that the preview and the purchase result return to, on success or on back.
	 */
	private int returnState;
	private int returnSubState;
	/**
	 * Theme active before the preview, put back by leaveState(61).
	 */
	private int savedTheme;

	private DialogBox dialogMenu;

	/**
	 * Keys of the settings table. buildSettingsXml writes each key as an element name, so they
	 * must stay valid XML names; Hashtable lookups use equals, so these copies and string literals
	 * reach the same entries.
	 */
	private static String versionKey = new String("version");
	private static String updateLinkKey = new String("updatelink");
	private static String altUpdateLinkKey = new String("altupdatelink");
	private static String langKey = new String("lang");
	private static String nickKey = new String("nick");
	private static String updateNickKey = new String("updatenick");
	private static String handsetKey = new String("handset");
	private static String bdKey = new String("bd");
	private static String countryKey = new String("locationcountry");
	private static String operatorKey = new String("operatorid");
	private static String timestampKey = new String("timestamp");
	private static String tqmHostKey = new String("tqmhost");
	private static String sidKey = new String("sid");
	private static String gsidKey = new String("gsid");
	private static String lastUpdateKey = new String("lastupdate");
	private static String readDefaultsKey = new String("readdefaults");
	private static String forceOperatorKey = new String("forceoperator");
	private static String smsSuccessKey = new String("smssuccess");

	//--------------------- HTTP client ---------------------

	private int progressDone;
	/**
	 * Progress reported by the HTTP client; paint shows done * 100 / total, so enterState(202)
	 * starts total at 1.
	 */
	private int progressTotal;

	//--------------------- Application settings ---------------------

	private Hashtable settings;

	/**
	 * Created on the first menu entry with this object as listener, so setProgress,
	 * onUpdateReceived and onResult are called here.
	 */
	private HttpClient httpClient;

	// Indicates that network activity is being performed
	private boolean isUpdating;

	/**
	 * While set, handleKey sends every key to the update dialog and paint draws the dialog over
	 * the screen; dialogHasYes adds the second choice that opens the update link.
	 */
	private boolean showDialog;

	private boolean dialogHasYes;

	//--------------------- Operators info ---------------------

	private Hashtable operatorGroups;

	/**
	 * True once currentGroup and currentOperator are known, from saved settings, an SMSC prefix or
	 * a selection screen; without it the update dialog and start-up lead to operator choice.
	 */
	private boolean hasOperator;

	private OperatorGroup currentGroup;
	private Operator currentOperator;

	/**
	 * Country picked in the list while its operator list is open; it becomes currentGroup only
	 * when an operator is chosen.
	 */
	private OperatorGroup pendingGroup;

	/**
	 * Requests a settings save at the end of the next enterState, so several changes cost one
	 * record write.
	 */
	private boolean needsSettingsSave;

	/**
	 * Where state 1 continues once configuration ends: country list 204/205 or intro 111.
	 * enterState(204) then changes it to the screen that follows the operator choice.
	 */
	private int nextState;
	private int nextSubState;

	/**
	 * Sent as GP in the statistics SMS and as gp in the news request; reset to 0 after a positive
	 * send result or a received update.
	 */
	public static int gpCode = -1;

	private Form nickForm;
	private TextField nickField;
	private TextInput nameInput;
	private Command okCommand;
	private Command cancelCommand;
	/**
	 * Last code passed to onResult, shown on error screen 69.
	 */
	private int lastResult;

	// Index of the current language
	private static int languageId = 0;

	/**
	 * Group sizes for loadSprites; the table has five entries, so the group branch there, which
	 * needs an eighth entry, is never taken.
	 */
	private static int[] spriteGroupSizes = new int[] { 0, 2, 0, 120, 0 };

	/**
	 * Position in this list is the sprite index used by createSprite, markSprite and spriteData;
	 * each name matches an entry of the packed graphics file once .png is appended.
	 */
	public static String[] spriteNames = new String[] {
		"s_splash_120x130", "s_logo_100x83", "g_explo4_28x20", "g_explo1_28x20", "g_font_8x8",
		"g_fontd_8x8", "g_upbar_160x24", "g_earth_64x56", "g_miss_12x15", "g_fontgrid3_11x9",
		"g_fontgrid2_11x9", "g_fontgrid1_11x9", "g_explo3_19x17", "g_ship3h4_40x38", "g_ship2h4_40x38",
		"g_ship1h4_40x38", "g_isle4_48x31", "g_icons_16x17", "g_markerselect_16x16", "g_tutstrz_17x17",
		"g_ship3v4_24x47", "g_ship2v4_24x47", "g_ship1v4_24x47", "g_isle2_47x24", "g_ship3h3_30x35",
		"g_ship2h3_30x35", "g_ship1h3_30x35", "g_moon_32x32", "g_envik9_32x32", "g_envik8_32x32",
		"g_envik7_32x32", "g_envik4_32x32", "g_envik3_32x32", "g_envik2_32x32", "g_envik1_32x32",
		"g_envik14_32x32", "g_envik12_32x32", "g_envik11_32x32", "g_envik10_32x32", "g_explo2_13x11",
		"g_arrowrotate_15x15", "g_wreck1v4_24x37", "g_wreck3v4_24x36", "g_wreck2v4_24x36", "g_lighthouse_28x29",
		"g_wreck3h4_35x23", "g_wreck2h4_35x23", "g_wreck1h4_35x23", "g_ship3v3_20x40", "g_ship2v3_20x40",
		"g_isle1_33x23", "g_wreck1h3_32x23", "g_ship1v3_19x38", "g_fire3b_8x10", "g_shade_13x18",
		"g_wreck3v3_22x29", "g_wreck2v3_22x29", "g_water3_25x3", "g_wreck1v3_21x28", "g_city_29x20",
		"g_grass2_17x32", "g_envik6_17x32", "g_envik5_17x32", "g_wreck3h3_27x20", "g_wreck2h3_27x20",
		"g_water2_19x3", "g_trees2_16x32", "g_trees1_16x32", "g_miss2_8x8", "g_iconai_16x16", "g_grass1_32x16",
		"g_envik13_32x16", "g_arrowset_11x11", "g_satellite_23x19", "g_iconplayer_14x14", "g_fire3a_7x8",
		"g_ship3h2_22x17", "g_ship2h2_22x17", "g_ship1h2_22x17", "g_markerconflict_16x23", "g_water1_12x3",
		"g_wreck3h2_20x17", "g_wreck2h2_20x17", "g_wreck1h2_20x17", "g_fire4_5x5", "g_ship3v2_13x22",
		"g_ship2v2_13x22", "g_ship1v2_13x22", "g_wreck3v2_13x21", "g_wreck2v2_13x21", "g_wreck1v2_13x20",
		"g_markerhit_16x16", "g_markerblank3_16x16", "g_markerblank2_16x16", "g_markerblank1_16x16",
		"g_rocketsmoke_7x6", "g_rocket_6x6", "g_water4_13x2", "g_icontime_14x14", "g_strz_9x7",
		"g_iconpoint_13x13", "g_ship3h1_13x12", "g_ship2h1_13x12", "g_ship1h1_13x12", "g_ship3v1_11x14",
		"g_ship2v1_11x14", "g_ship1v1_11x14", "g_goldstar_11x12", "g_wreck3v1_11x11", "g_wreck2v1_11x11",
		"g_wreck1v1_11x11", "g_isle3_15x7", "g_wreck3h1_11x9", "g_wreck2h1_11x9", "g_wreck1h1_11x9",
		"g_missilepath_4x4", "g_markerblock_8x9", "g_missile_4x4", "g_cannonball_4x4", "g_star3_2x2",
		"g_star2_2x2", "g_star1_2x2"
	};

	/**
	 * Frame width and height for each entry of spriteNames at the same index, passed to the Sprite
	 * constructor; the two arrays must keep the same length and order.
	 */
	public static int[][] spriteSizes = new int[][] { {120, 130}, {100, 83}, {28, 20}, {28, 20}, {8, 8}, {8, 8},
		{160, 24}, {64, 56}, {12, 15}, {11, 9}, {11, 9}, {11, 9}, {19, 17}, {40, 38}, {40, 38}, {40, 38},
		{48, 31}, {16, 17}, {16, 16}, {17, 17}, {24, 47}, {24, 47}, {24, 47}, {47, 24}, {30, 35}, {30, 35},
		{30, 35}, {32, 32}, {32, 32}, {32, 32}, {32, 32}, {32, 32}, {32, 32}, {32, 32}, {32, 32}, {32, 32},
		{32, 32}, {32, 32}, {32, 32}, {13, 11}, {15, 15}, {24, 37}, {24, 36}, {24, 36}, {28, 29}, {35, 23},
		{35, 23}, {35, 23}, {20, 40}, {20, 40}, {33, 23}, {32, 23}, {19, 38}, {8, 10}, {13, 18}, {22, 29},
		{22, 29}, {25, 3}, {21, 28}, {29, 20}, {17, 32}, {17, 32}, {17, 32}, {27, 20}, {27, 20}, {19, 3},
		{16, 32}, {16, 32}, {8, 8}, {16, 16}, {32, 16}, {32, 16}, {11, 11}, {23, 19}, {14, 14}, {7, 8},
		{22, 17}, {22, 17}, {22, 17}, {16, 23}, {12, 3}, {20, 17}, {20, 17}, {20, 17}, {5, 5}, {13, 22},
		{13, 22}, {13, 22}, {13, 21}, {13, 21}, {13, 20}, {16, 16}, {16, 16}, {16, 16}, {16, 16}, {7, 6},
		{6, 6}, {13, 2}, {14, 14}, {9, 7}, {13, 13}, {13, 12}, {13, 12}, {13, 12}, {11, 14}, {11, 14},
		{11, 14}, {11, 12}, {11, 11}, {11, 11}, {11, 11}, {15, 7}, {11, 9}, {11, 9}, {11, 9}, {4, 4}, {8, 9},
		{4, 4}, {4, 4}, {2, 2}, {2, 2}, {2, 2} };

	/**
	 * Creates new board manager
	 * 
	 * @param canvasHost
	 */
	public GameCanvas(Host canvasHost) {
		// The host is kept for screen size updates, the key map and returning from the nick form.
		this.canvasHost = canvasHost;

		// Main menu position setup
		offsetX = screenWidth / 12;
		// Margins are a twelfth of the screen, e.g. 176 / 12 = 14; leaveState(1) recomputes them
		// after the bar sprite is loaded.
		offsetY = screenHeight / 12;
		bottomY = screenHeight - screenHeight / 12;

		// No key is pending at start.
		queuedKeyPressed = 998877;

		textLines = null;

		screenState = 10;

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	//----------- Callback methods ----------------------------

	public final void onResult(final int result) {
		// Called by the HTTP client when a send finishes; clearing isLoading ends the wait in
		// state 15 on the next update.
		isLoading = false;
		lastResult = result;

		// A non-negative result counts as delivered: gpCode is reset to 0 and slot 10 saved. A
		// negative one leaves hasAnswer false, which sends state 15 to error screen 69.
		if (result >= 0) {
			hasAnswer = true;
			gpCode = 0;
			game.saveSlot(10, false);
			return;
		}
		hasAnswer = false;
	}

	/**
	 * Checks if the TQM host is disabled in the settings.
	 * 
	 * @return true if the host is disabled
	 */
	private boolean isHostDisabled() {
		// Only the exact value "0" disables the host; a missing key counts as enabled.
		// loadConfiguration stores either "0" or "1" whenever it builds fresh settings.
		final String tqmHost = (String) settings.get(tqmHostKey);
		if (tqmHost != null && tqmHost.equals("0")) {
			return true;
		} else {
			return false;
		}
	}

	private byte[] buildSettingsXml() {
		// Produces the same update/settings/bd layout that loadSettings parses, so stored settings
		// round-trip through the record store.
		final StringBuffer resultBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

		resultBuffer.append("<update>");
		resultBuffer.append("<settings>");

		Enumeration keys = settings.keys();
		while (keys.hasMoreElements()) {
			final String name = (String) keys.nextElement();
			final String value = (String) settings.get(name);
			// Element names are written as they are, while values go through OperatorGroup.escape.
			resultBuffer.append("<").append(name).append(">").append(OperatorGroup.escape(value)).append("</").append(name).append(">");
		}

		// Adding operator descriptions
		keys = operatorGroups.elements();
		// Operator groups are nested under the bd element, which loadSettings routes to
		// parseOperators instead of the settings table.
		resultBuffer.append("<bd>");
		while (keys.hasMoreElements()) {
			final OperatorGroup group = (OperatorGroup) keys.nextElement();
			resultBuffer.append(group.toXml());
		}
		resultBuffer.append("</bd>");

		resultBuffer.append("</settings>");
		resultBuffer.append("</update>");

		byte[] result = null;
		try {
			result = resultBuffer.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null if the UTF-8 encoding threw.
		return result;
	}

	private static String[] keysOf(final Hashtable table) {

		// Keys come out in Hashtable enumeration order, which has no defined sequence, so callers
		// sort the result.
		final String[] result = new String[table.size()];
		final Enumeration keys = table.keys();

		int index = 0;
		while (keys.hasMoreElements()) {
			result[index++] = (String) keys.nextElement();
		}

		return result;
	}

	/**
	 * Insertion sort
	 * 
	 * @param items
	 * @param comparer
	 */
	private static void insertionSort(Object[] items, Comparator comparer) {

		// Stable insertion sort that shifts each element left past every predecessor comparing
		// below it, leaving the array in descending comparator order. For a comparator returning a
		// - b on integers, {1, 3, 2} becomes {3, 2, 1}: 3 moves to the front, then 2 moves past 1
		// and stops at 3.
		for (int k = 1; k < items.length; ++k) {
			int m = k;
			Object tmp = items[k];
			while (m > 0 && comparer.compare(items[m - 1], tmp) < 0) {
				items[m] = items[m - 1];
				--m;
			}
			items[m] = tmp;
		}
	}

	/**
	 * Matches a mobile operator based on SMSC address.
	 * 
	 * @return true if the operator was found
	 */
	private boolean matchOperatorBySmsc() {
		// Reads the SMSC address property and keeps only what follows the first '+', so a value
		// such as " +123 " becomes "123"; no property leaves an empty string and no match.
		final String smscAddress = System.getProperty("wireless.messaging.sms.smsc");
		String smscAddressValue = "";
		if (smscAddress != null) {
			smscAddressValue = smscAddress.trim();
			final int uriIndex = smscAddressValue.indexOf("+");
			if (uriIndex >= 0) {
				smscAddressValue = smscAddressValue.substring(uriIndex + 1);
			}
		}

		if (smscAddressValue != null && smscAddressValue.length() > 0) {
			// Creating collection of prefixes
			final Hashtable operatorsByPrefix = new Hashtable();
			// Every prefix of every operator of every group is indexed; a prefix listed twice
			// keeps the operator seen last.
			Enumeration groupValues = operatorGroups.elements();
			while (groupValues.hasMoreElements()) {
				final OperatorGroup group = (OperatorGroup) groupValues.nextElement();
				Enumeration opValues = group.getOperators();
				while (opValues.hasMoreElements()) {
					final Operator op = (Operator) opValues.nextElement();
					Enumeration prefixes = op.getPrefixes();
					while (prefixes.hasMoreElements()) {
						final String prefix = (String) prefixes.nextElement();
						operatorsByPrefix.put(prefix, op);
					}
				}
			}

			// Sorting prefixes to match best prefixes first
			String[] smscPrefixes = keysOf(operatorsByPrefix);
			// The comparator fixes the order in which prefixes are tried, so the first startsWith
			// hit below is the one used.
			insertionSort(smscPrefixes, new OperatorComparator(this));

			for (int i = 0; i < smscPrefixes.length; i++) {

				// Empty prefixes are skipped because every address starts with an empty string.
				if (smscPrefixes[i].length() > 0 && smscAddressValue.startsWith(smscPrefixes[i])) {
					final Operator operator = (Operator) operatorsByPrefix.get(smscPrefixes[i]);

					// A detected operator is stored with the force flag "0", which update handling
					// treats as replaceable.
					settings.put(countryKey, operator.group.name);
					settings.put(operatorKey, operator.id);
					settings.put(forceOperatorKey, "0");

					currentGroup = operator.group;
					currentOperator = operator;
					return true;
				}
			}
		}

		return false;
	}

	private void restoreOperator() {
		// Looks up the saved country, then the saved operator id within it. If either is missing,
		// the force and SMS flags are reset to "0" and the SMSC match decides instead.
		currentGroup = (OperatorGroup) operatorGroups.get(settings.get(countryKey));
		if (currentGroup != null) currentOperator = currentGroup.findById((String) settings.get(operatorKey));
		if (currentGroup != null && currentOperator != null) {
			hasOperator = true;
		} else {
			settings.put(forceOperatorKey, "0");
			settings.put(smsSuccessKey, "0");
			hasOperator = matchOperatorBySmsc();
		}
	}

	private void parseOperators(final XmlNode operators) {
		// Expects country elements with n, curr and k attributes, each holding operator elements
		// with n, id, sc and pr attributes, each of those holding prefix elements whose text is
		// one prefix.
		if (operators != null && operators.getChildren() != null) {
			final Enumeration countryNodes = operators.getChildren().elements();
			while (countryNodes.hasMoreElements()) {
				final XmlNode countryNode = (XmlNode) countryNodes.nextElement();

				final OperatorGroup newGroup = new OperatorGroup(
						countryNode.getAttribute("n"),
						countryNode.getAttribute("curr"),
						countryNode.getAttribute("k"));

				if (countryNode.getChildren() != null) {
					final Enumeration operatorNodes = countryNode.getChildren().elements();

					while (operatorNodes.hasMoreElements()) {
						final XmlNode operatorNode = (XmlNode) operatorNodes.nextElement();

						// Now processing operator information
						final Operator newOperator = new Operator(
								operatorNode.getAttribute("n"),
								operatorNode.getAttribute("id"),
								operatorNode.getAttribute("sc"),
								operatorNode.getAttribute("pr"));

						if (operatorNode.getChildren() != null) {
							final Enumeration prefixNodes = operatorNode.getChildren().elements();

							while (prefixNodes.hasMoreElements()) {
								final XmlNode prefixNode = (XmlNode) prefixNodes.nextElement();
								newOperator.addPrefix(prefixNode.getText());
							}
						}

						newGroup.addOperator(newOperator);
					}

				}

				// Groups are keyed by name, so a later country with the same n replaces an earlier
				// one.
				operatorGroups.put(newGroup.name, newGroup);
			}

		}
	}

	private void loadSettings(byte[] settingsData) {
		try {
			// Settings are merged: each child of the first settings element overwrites its key,
			// keys absent from the data keep their values, and a bd child clears and rebuilds the
			// operator groups. Any failure, including null data, is printed and keeps whatever was
			// applied before it.
			final ByteArrayInputStream bais = new ByteArrayInputStream(settingsData);

			// Creating stream reader
			final InputStreamReader updateReader = new InputStreamReader(bais, "UTF-8");

			final XmlParser mainParser = new XmlParser();
			final XmlNode rootNode = mainParser.parse(updateReader);

			// Only the first settings element is read.
			final Vector childrenNodes = rootNode.getChildrenByName("settings");

			XmlNode settingsNode = null;
			if (childrenNodes.size() > 0) {
				settingsNode = (XmlNode) childrenNodes.elementAt(0);
			}

			if (settingsNode != null) {
				for (int i = 0; i < settingsNode.getChildren().size(); i++) {
					final XmlNode curNode = (XmlNode) settingsNode.getChildren().elementAt(i);

					// Operator descriptions are kept separately
					if (curNode.getName().equals(bdKey)) {
						operatorGroups.clear();
						parseOperators(curNode);
					} else {
						settings.put(curNode.getName(), curNode.getText());
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Called for displaying current update progress
	 */
	public final void setProgress(final int done, final int total) {
		progressDone = done;
		progressTotal = total;
	}

	/**
	 * Called to update the UI for the new update information.
	 * 
	 * @param updateData
	 *            update data.
	 */
	public final void onUpdateReceived(final byte[] updateData) {
		if (updateData != null && updateData.length > 0) {
			// The old version is taken before the merge so it can be compared with the received
			// one.
			final String oldVersion = (String) settings.get(versionKey);
			isUpdating = false;

			loadSettings(updateData);

			// Saving last update time
			final String newVersion = (String) settings.get(versionKey);
			// Time in milliseconds, kept as text.
			settings.put(lastUpdateKey, String.valueOf(new Date().getTime()));

			// Writes "0" as record 11 of the store.
			saveString("0", 10);
			gpCode = 0;

			// Reading force op and sms success flags
			final String forceOp = (String) settings.get(forceOperatorKey);
			final String smsSuccessfull = (String) settings.get(smsSuccessKey);

			// The operator survives only when both the force flag and the SMS success flag are
			// present and not "0"; otherwise country and operator are cleared and matched again
			// from the SMSC.
			if (forceOp == null || forceOp.equals("0") || smsSuccessfull == null || smsSuccessfull.equals("0")) {
				settings.put(smsSuccessKey, "0");
				settings.put(countryKey, "");
				settings.put(operatorKey, "");
				settings.put(forceOperatorKey, "0");
				hasOperator = matchOperatorBySmsc();
			} else {
				restoreOperator();
			}

			// Rebuilt because the merged tqmhost value decides the shape of menu 21.
			buildMenuTree();

			// An unchanged version gives a plain notice with only continue; a new version makes
			// the dialog offer the update link on key 19.
			if (oldVersion.equals(newVersion)) {
				dialogMenu.setText(strings[204], null, 1, font, textStyle, 17);
				dialogHasYes = false;
			} else {
				dialogMenu.setText(strings[207], null, 1, font, textStyle, 17);
				dialogHasYes = true;
			}
			showDialog = true;
		} else {

			// No data means the request failed; the HTTP response code is appended to the message.
			dialogMenu.setText(strings[188] + " / code: " + httpClient.responseCode, null, 1, font, textStyle, 17);
			showDialog = true;

			dialogHasYes = false;
		}
	}

	private static void saveRecord(final byte[] data, int keyIdx) {
		// Writes the whole settings XML as record 1, the same record loadString(0) reads to detect
		// a first run; an empty store gets it appended as its first record.
		RecordStore rs = null;
		try {

			rs = RecordStore.openRecordStore("RMS_DATA", true);

			if (1 > rs.getNumRecords()) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}

			rs.closeRecordStore();

		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	private static byte[] loadRecord(int keyIdx) {
		// Returns record 1, or null when the store is empty or cannot be read.
		RecordStore rs = null;
		byte[] result = null;

		try {

			rs = RecordStore.openRecordStore("RMS_DATA", true);

			if (1 <= rs.getNumRecords()) {
				result = rs.getRecord(1);
			}

			rs.closeRecordStore();

		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} catch (Exception iex) {
			iex.printStackTrace();
		}
		return result;
	}

	/**
	 * Selects a set element randomly
	 * 
	 * @param flags
	 * @param inverted
	 * @return index of the selected element
	 */
	private int pickRandomSet(final boolean[] flags, boolean inverted) {

		// Creating parallel array
		boolean[] parallelArray = new boolean[flags.length];
		// Builds the inverse of flags so pickRandomUnset chooses among the set entries; with
		// {true, false, false} it returns 0.
		for (int i = 0; i < parallelArray.length; i++) {
			parallelArray[i] = !flags[i];
		}

		return pickRandomUnset(parallelArray);
	}

	/**
	 * Selects an unset element randomly
	 * 
	 * @param flags
	 *            currently set elements
	 * @return selected random unset element, or -1
	 */
	private static int pickRandomUnset(final boolean[] flags) {
		// Counts the unset entries, draws one of them and returns its index; for {true, false,
		// false} the count is 2 and the result is 1 or 2. Callers need at least one unset entry,
		// because the draw below takes the remainder by that count.
		int unsetCount = 0;

		for (int i = 0; i < flags.length; i++) {

			if (!flags[i]) {
				unsetCount++;
			}
		}

		// A new generator seeded with the current time is made on each call.
		final Random randomGen = new Random(System.currentTimeMillis());

		// A single candidate skips the random draw.
		int idx = unsetCount == 1 ? 0 : Math.abs(randomGen.nextInt()) % unsetCount;

		int counter = 0;
		for (int i = 0; i < flags.length; i++) {

			if (!flags[i]) {

				if (counter == idx) {
					return i;
				}
				counter++;
			}
		}

		return -1;
	}

	/**
	 * Checks if the table contains any unset elements.
	 * 
	 * @param flags
	 *            elements to check
	 * @return true if there are any unset elements
	 */
	private static boolean hasUnset(boolean[] flags) {

		for (int i = 0; i < flags.length; i++) {

			if (!flags[i]) {
				return true;
			}
		}

		return false;
	}

	public static Font getDefaultFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	private void buildMenuTree() {
		// Both tables are recreated, so this runs again after an update changes tqmhost. Child ids
		// double as title ids in getMenuTitle, screen ids in showMenu and action ids in handleKey.
		menuChildren = new Hashtable();
		menuParents = new Hashtable();

		// Main menu
		registerMenu(20, new int[] { 21, 22, 33, 202, 34 });

		// Game type menu
		if (isHostDisabled()) {
			// With the host disabled, menu 21 gets entries 19 and 18, and the game type entries 30
			// to 32 hang under 19 instead.
			registerMenu(21, new int[] { 19, 18 });
			registerMenu(19, new int[] { 30, 31, 32 });
		} else {
			registerMenu(21, new int[] { 30, 31, 32 });
		}
		// The nested menus follow the same pattern; the back key walks up through menuParents.
		registerMenu(30, new int[] { 123, 124, 125 });
		registerMenu(33, new int[] { 35, 37, 207, 23, 24 });
		registerMenu(23, new int[] { 27, 25, 26 });

		// Pause menu
		registerMenu(90, new int[] { 91, 92, 93, 94 });

		registerMenu(40, new int[] { 41, 42 });
		registerMenu(43, new int[] { 46, 49, 44, 48, 51 });
	}

	private String getMenuTitle(final int state) {
		// Maps a menu or screen id to its label from the loaded strings, or to fixed English text
		// for ids 40 to 51 and 120; unknown ids give null. Ids 37 and 93 append the on or off word
		// for soundEnabled, and 124 and 125 show a locked label while their slot is disabled.
		switch (state) {
		case 19:
			return strings[0];
		case 20:
			return strings[12];
		case 21:
			return strings[0];
		case 22:
			return strings[1];
		case 23:
			return strings[5];
		case 24:
			return strings[6];
		case 25:
			return strings[47];
		case 26:
			return strings[48];
		case 27:
			return strings[32];
		case 28:
			return strings[47];
		case 29:
			return strings[48];
		case 30:
			return strings[47];
		case 31:
			return strings[48];
		case 32:
			return strings[182];
		case 33:
			return strings[14];
		case 34:
			return strings[7];
		case 35:
			return strings[13];
		case 36:
			return strings[4];
		case 37:
			return strings[3] + " " + (soundEnabled ? strings[16] : strings[17]);
		case 40:
			return "Choose user";
		case 41:
			return "Register user";
		case 42:
			return "Play as a guest";
		case 43:
			return "Game Lobby";
		case 44:
			return "Rate this game";
		case 46:
			return "View Leaderboards";
		case 48:
			return "Recommend Game";
		case 49:
			return "My Stats";
		case 51:
			return "Visit Game Lobby";
		case 54:
			return strings[196];
		case 90:
			return strings[15];
		case 91:
			return strings[10];
		case 92:
			return strings[11];
		case 93:
			return strings[3] + " " + (soundEnabled ? strings[16] : strings[17]);
		case 94:
			return strings[12];
		case 120:
			return "_choose skin_";
		case 121:
			return strings[10];
		case 122:
			return strings[143];
		case 123:
			return strings[176] + " " + strings[172];
		case 124:
			if (enabledSlots[1]) {
				return strings[176] + " " + strings[173];
			}
			return strings[179];
		case 125:
			if (enabledSlots[2]) {
				return strings[176] + " " + strings[174];
			}
			return strings[180];
		case 126:
			return strings[47];
		case 127:
			return strings[141];
		case 202:
			return strings[202];
		case 207:
			return strings[208];
		default:
			return null;
		}
	}

	private void showMenu(int state) {
		switch (state) {
		case 19:
		case 20:
		case 23:
		case 33:
		case 40:
		case 43:
		case 90:
		case 120:
			// Plain tree menus: the labels come from the child ids registered for this state.
			mainMenu.setItems(getMenuLabels(state), getMenuTitle(state), 1, font, textStyle, 65);
			return;
		case 21:
			if (isHostDisabled()) {
				// With the host disabled the game type menu has two fixed rows; the first is
				// disabled and focus moves to the second when no saved name exists.
				mainMenu.setItems(new String[] { strings[10], strings[193] }, strings[0], 1, font, textStyle, 65);
				if (BoardGame.savedData != null && BoardGame.savedData.length() != 0) {
					selectedIndex = 0;
					return;
				}
				mainMenu.setRowEnabled(0, false);
				selectedIndex = 1;
				return;
			}
			mainMenu.setItems(getMenuLabels(state), getMenuTitle(state), 1, font, textStyle, 65);
			return;
		case 22: {
			// Achievement ladder with the player's rank highlighted
			arrowSprite = createSprite(107);

			// Builds the achievement ladder. With p = 9 - bonusCount, entries before p are rank
			// strings from 144, entry p holds the saved name, and later ranks shift down one
			// place; entry p + 1 stays empty because rank string 144 + p goes under the name
			// instead. For bonusCount 3, p is 6: strings 144 to 149, then name plus strings[150],
			// then 151 to 153. bonusCount must lie between 0 and 9.
			final String[] infoLines = new String[11];
			for (int i = 0; i < infoLines.length - 1; i++) {

				// Adding player info on its correct place
				if (i == 10 - BoardGame.bonusCount - 1) {
					infoLines[i] = BoardGame.savedData;
				} else if (i < 10 - BoardGame.bonusCount - 1) {
					infoLines[i] = strings[i + 144];
				} else {
					infoLines[i + 1] = strings[i + 144];
				}
			}
			// The last entry is always strings[153]; when bonusCount is 0 the player takes index 9
			// and the loop never reaches index 10.
			infoLines[infoLines.length - 1] = strings[144 + infoLines.length - 2];

			String linesBefore = "";
			for (int i = 0; i < 10 - BoardGame.bonusCount - 1; i++) {
				linesBefore = linesBefore + infoLines[i] + "\n";
			}

			// Drops the trailing newline so the label has no empty last line.
			if (linesBefore.endsWith("\n")) {
				linesBefore = linesBefore.substring(0, linesBefore.lastIndexOf('\n'));
			}

			String yourAchLines = infoLines[10 - BoardGame.bonusCount - 1]
				+ "\n" + strings[154 - BoardGame.bonusCount - 1];

			String linesAfter = "";

			// Starts two past the player's entry, skipping the empty p + 1 slot.
			for (int i = 10 - BoardGame.bonusCount + 1; i < infoLines.length; i++) {
				linesAfter = linesAfter + infoLines[i] + "\n";
			}

			if (linesAfter.endsWith("\n")) {
				linesAfter = linesAfter.substring(0, linesAfter.lastIndexOf('\n'));
			}

			// Top rank (bonusCount 9): nothing above, so the player row is row 0 and the row below
			// is disabled, keeping focus on the player.
			if (linesBefore.equals("")) {
				ComponentRow[] rows = new ComponentRow[2];
				Component[] first = new Component[] { new TextLabel(yourAchLines, 1, font, textStyle, 100) };
				first[0].setAlign(1);
				rows[0] = new ComponentRow(mainMenu.getContentWidth(), first);
				Component[] second = new Component[] { new TextLabel(linesAfter, 1, font, textStyle, 100) };
				second[0].setAlign(1);
				rows[1] = new ComponentRow(mainMenu.getContentWidth(), second);

				mainMenu.setRows(rows, 3);

				mainMenu.setRowEnabled(1, false);
				playerRow = 0;
				mainMenu.setFocus(playerRow);
			} else if (linesAfter.equals("")) {
				// Lowest rank: nothing below, so the player row is row 1 and the row above is
				// disabled.
				ComponentRow[] rows = new ComponentRow[2];
				Component[] first = new Component[] { new TextLabel(linesBefore, 1, font, textStyle, 100) };
				first[0].setAlign(1);
				rows[0] = new ComponentRow(mainMenu.getContentWidth(), first);
				Component[] second = new Component[] { new TextLabel(yourAchLines, 1, font, textStyle, 100) };
				second[0].setAlign(1);
				rows[1] = new ComponentRow(mainMenu.getContentWidth(), second);

				mainMenu.setRows(rows, 3);

				mainMenu.setRowEnabled(0, false);
				playerRow = 1;
				mainMenu.setFocus(playerRow);
			} else {
				// Middle ranks: three rows, the player's in the middle, both neighbours disabled.
				ComponentRow[] rows = new ComponentRow[3];
				Component[] first = new Component[] { new TextLabel(linesBefore, 1, font, textStyle, 100) };
				first[0].setAlign(1);
				rows[0] = new ComponentRow(mainMenu.getContentWidth(), first);
				Component[] second = new Component[] { new TextLabel(yourAchLines, 1, font, textStyle, 100) };
				second[0].setAlign(1);
				rows[1] = new ComponentRow(mainMenu.getContentWidth(), second);
				Component[] third = new Component[] { new TextLabel(linesAfter, 1, font, textStyle, 100) };
				third[0].setAlign(1);
				rows[2] = new ComponentRow(mainMenu.getContentWidth(), third);

				mainMenu.setRows(rows, 3);

				mainMenu.setRowEnabled(0, false);
				mainMenu.setRowEnabled(2, false);
				playerRow = 1;
				mainMenu.setFocus(playerRow);
			}

			final TextLabel heading = new TextLabel(getMenuTitle(state), 1, font, textStyle, 100);
			heading.setAlign(1);

			// The title row spans the full menu width, while content rows use the content width.
			mainMenu.setTitle(new ComponentRow(mainMenu.getWidth(), new Component[] { heading }));

			mainMenu.setPosition(offsetX, offsetY);
			return;
		}
		case 24:
			// Text pages share mainMenu through setText; strings[34] has [Ver] filled in by
			// loadStrings.
			mainMenu.setText(strings[34], getMenuTitle(state), 1, font, textStyle, 68);
			return;
		case 25:
			mainMenu.setText(strings[160], getMenuTitle(state), 1, font, textStyle, 68);
			return;
		case 26:
			mainMenu.setText(strings[161], getMenuTitle(state), 1, font, textStyle, 68);
			return;
		case 27:
			mainMenu.setText(strings[159], getMenuTitle(state), 1, font, textStyle, 68);
			return;
		case 28:
		case 29:
			return;
		case 30:
			mainMenu.setItems(getMenuLabels(state), strings[183], 1, font, textStyle, 65);
			return;
		case 36: {
			String[] items = new String[languageNames.size()];
			for (int i = 0; i < languageNames.size(); i++) {
				items[i] = (String) languageNames.elementAt(i);
			}
			// The language list follows languageNames in order; leaveState(2) or leaveState(36)
			// applies the chosen name.
			mainMenu.setItems(items, null, 1, font, textStyle, 65);
			if (screenState == 1) {
				return;
			}
			break;
		}
		case 54:
			mainMenu.setText(strings[197], getMenuTitle(state), 1, font, textStyle, 68);
			return;
		case 69: {
			// Error screen
			mainMenu.setText(strings[191] + " / code: " + lastResult, null, 1, font, textStyle, 1);
			break;
		}
		case 126:
			// Slot menu: its title names the slot chosen in menu 30. The first row is disabled and
			// focus moves to the second while no level is unlocked.
			mainMenu.setItems(new String[] { getMenuTitle(121), getMenuTitle(122) },
					getMenuTitle(123 + selectedSlot), 1, font, textStyle, 65);
			if (game.unlockedLevel == 0) {
				mainMenu.setRowEnabled(0, false);
				selectedIndex = 1;
				return;
			}
			break;
		case 127: {
			// Level selection
			mainMenu.setItems(game.buildLevelList(), getMenuTitle(127), 1, font, textStyle, 65);

			// Only the first getUnlockedLevel(0) rows stay visible, capped at the row count. With
			// 5 unlocked of 20, rows 0 to 4 show and focus lands on row 4; when every row is
			// unlocked focus falls back to row 0.
			ComponentRow[] rows = mainMenu.getRows();
			int curLevel = game.getUnlockedLevel(0);
			if (curLevel > rows.length) {
				curLevel = rows.length;
			}

			// Locks-unlocks levels
			for (int i = 0; i < curLevel; i++) {
				rows[i].setVisible(true);
			}

			for (int i = curLevel; i < rows.length; i++) {
				rows[i].setVisible(false);
			}

			// Focusing to the last available level
			if (curLevel > 0 && curLevel < rows.length) {
				mainMenu.setFocus(curLevel - 1);
				return;
			}
			mainMenu.setFocus(0);
			return;
		}
		case 129:
			mainMenu.setText(strings[162], strings[163], 1, font, textStyle, 65);
			return;
		case 205:
		case 207: {
			// Country list
			Enumeration countries = operatorGroups.keys();
			// Country names come from the operator group keys and are sorted with
			// ReverseComparator before display.
			String[] items = new String[operatorGroups.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = (String) countries.nextElement();
			}
			insertionSort(items, new ReverseComparator(this));
			mainMenu.setItems(items, strings[209], 1, font, textStyle, 65);
			return;
		}
		case 206:
		case 208: {
			// Operator list of the chosen country
			Vector names = pendingGroup.getOperatorNames();
			// Operators of the country still pending selection.
			String[] items = new String[names.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = (String) names.elementAt(i);
			}
			mainMenu.setItems(items, strings[209], 1, font, textStyle, 65);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Adjusts menu position for most appropriate look
	 * 
	 * @return menu height and top position
	 */
	private static int[] layoutMenu(int y0, final int rowHeight, int vertAdjust, final int verticalLocation, int vertOffset, int verticalGap) {
		// Returns {height, top} for a menu block. Placement 0 anchors at y0 and keeps the optimal
		// height if it fits above the reserved bottom strip vertOffset, otherwise raises the
		// block, and as a last resort uses all height down from 5 pixels; placement 1 centres the
		// block. Any other placement throws.
		int height;
		int result;

		switch (verticalLocation) {

		case 0: {
			// Anchored at y0, needing rowHeight*7+10 pixels. With 12 that is 94. Screen 160,
			// vertOffset 36 and y0 16 leave 108, so the top stays at 16.
			int optimalHeight = rowHeight * 7 + 10;
			height = screenHeight - vertOffset - y0;
			result = y0;

			// Check for space availability
			if (optimalHeight > height) {
				// If the block fits once raised, its bottom meets the reserved strip. Otherwise it
				// takes everything between 5 pixels from the top and the strip: with a 100 pixel
				// screen, vertOffset 36 and row height 12, optimal 94 does not fit and the result
				// is height 59 at top 5.
				if (screenHeight - vertOffset - 5 >= optimalHeight) {
					result = screenHeight - vertOffset - optimalHeight;
					break;
				}
				height = screenHeight - vertOffset - 5;
				result = screenHeight - vertOffset - height;
			}
			break;
		}
		case 1: {
			// Centred block of rowHeight*5+10 pixels. For 12 that is 70, and on a 160-pixel screen
			// the top is 45.
			int optimalHeight = rowHeight * 5 + 10;
			height = optimalHeight;

			// Centering element
			result = screenHeight / 2 - height / 2;

			// Check for space availability
			if (screenHeight - optimalHeight < vertOffset * 2) {
				// Fallback for a short screen: with 100 pixels, vertOffset 36 and row height 12,
				// optimal 70 exceeds 59, so rowCount is 37 / 12 = 3, height 58 and top 6.
				if (screenHeight - vertOffset - 5 >= optimalHeight) {
					result = screenHeight - vertOffset - optimalHeight;
					break;
				}
				// Fitting as many rows as possible
				int rowCount = (screenHeight - vertOffset - 5 - 10 - rowHeight) / rowHeight;
				// Height is cut to a whole number of rowHeight steps plus 10+rowHeight pixels.
				height = rowCount * rowHeight + 10 + rowHeight;
				result = screenHeight - vertOffset - height;
			}
			break;
		}
		default:
			throw new IllegalArgumentException("adjustMenu: wrong position");
		}

		return new int[] { height, result };
	}

	/**
	 * Processes key events
	 * 
	 * @param keyCode
	 *            source key code
	 * @param action
	 *            key action type: 0 pressed, 1 released, 2 repeated
	 */
	private void handleKey(final int keyCode, final int action) {

		// While the update dialog is shown every key goes to it and nothing reaches the current
		// screen.
		if (showDialog) {
			// Processing update dialog response
			if (dialogHasYes) {
				// With the yes choice, only presses of 19 and 20 act; everything else is dropped.
				if (keyCode != 19 || action != 0) {
					// Closing leads to the country list first when no operator is known, otherwise
					// to the main menu.
					if (keyCode == 20 && action == 0) {
						showDialog = false;
						if (!hasOperator) {
							queueState(204, 205, 1, false);
							return;
						}
						queueState(6, 20, 1, false);
					}
					return;
				}
				// Opening the update page in the browser
				try {
					// The readdefaults flag is stored before leaving so the next start takes the
					// bundled version (see loadConfiguration). The alternative link wins over the
					// default one, and the query carries gsid when present, otherwise sid and the
					// handset value; Host.stopRequested is then set.
					settings.put(readDefaultsKey, "yes");
					saveRecord(buildSettingsXml(), 0);

					String updateLink = (String) settings.get(altUpdateLinkKey);
					if (updateLink == null || updateLink.length() == 0) {
						updateLink = (String) settings.get(updateLinkKey);
					}
					String gsid = (String) settings.get(gsidKey);
					if (gsid != null && gsid.length() > 0) {
						Main.main.platformRequest(updateLink + "?gsid=" + gsid + "&req=update");
					} else {
						final String sid = (String) settings.get(sidKey);
						final String cf = (String) settings.get(handsetKey);

						Main.main.platformRequest(updateLink + "?sid=" + sid + "&cf=" + cf + "&req=update");
					}
					Host.stopRequested = true;
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
					// If the platform request fails, the flag is withdrawn, the settings saved
					// again and the main menu shown directly.
					settings.remove(readDefaultsKey);
					saveRecord(buildSettingsXml(), 0);
					changeState(6, 20, 1, false);
				}
			} else {
				// Processing 'continue'
				if (keyCode != 19 || action != 0) {
					// Without the yes choice only a press of 19 continues.
					return;
				}
				if (!hasOperator) {
					queueState(204, 205, 1, false);
				} else {
					queueState(6, 20, 1, false);
				}
			}

			showDialog = false;
			return;
		}

		// Dispatch by main state; each branch decides which of press (0), release (1) and repeat
		// (2) it handles.
		switch (screenState) {

		// Information screens
		case 3:
			// Information screens react to presses only.
			if (action != 0) {
				return;
			}

			switch (screenSubState) {
			case 61:
				switch (keyCode) {
				// Navigation keys move the preview dialog. 19 starts the purchase: isLoading is
				// set and sub-state 68 sends the SMS, so state 15 waits for onResult. 20 returns
				// to the screen that opened the preview.
				case 15:
				case 17:
				case 50:
				case 56:
					game.updateDialog(keyCode);
					break;
				case 19:
					isLoading = true;
					queueState(15, 68, 1, false);
					break;
				case 20:
					queueState(returnState, returnSubState, 1, false);
					break;
				default:
					break;
				}
				break;
			case 111:
				// Intro screen 111: the param tells leaveState(111) whether sound goes on (1) or
				// off (2); both lead to the logo on the loader thread.
				switch (keyCode) {
				case 19:
				case 21:
				case 53:
					queueState(4, 86, 1, true);
					break;
				case 20:
					queueState(4, 86, 2, true);
					break;
				default:
					break;
				}
				break;
			case 112:
				// A param of 1 makes leaveState(112) wipe and re-create the saved data; 20 passes
				// 2 and only returns.
				switch (keyCode) {
				case 19:
					queueState(6, 33, 1, false);
					break;
				case 20:
					queueState(6, 33, 2, false);
					break;
				default:
					break;
				}
				break;
			case 113:
				switch (keyCode) {
				// 19 goes to state 9, whose entry sets Host.stopRequested.
				case 19:
					queueState(9, 0, 1, false);
					break;
				case 20:
					queueState(6, 20, 2, false);
					break;
				default:
					break;
				}
				break;
			case 130:
				switch (keyCode) {
				case 19:
					// Confirmed restart: slot 1 is loaded with true and stored back before the
					// level list opens.
					game.loadSlot(1, true);
					game.saveSlot(1, false);
					queueState(6, 127, 1, false);
					break;
				case 20:
					queueState(6, 126, 2, false);
					break;
				default:
					break;
				}
				break;
			case 131:
				switch (keyCode) {
				// 19 moves on to nick entry; 20 returns to the game type menu.
				case 19:
					queueState(18, 128, 1, false);
					break;
				case 20:
					queueState(6, 21, 2, false);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return;

		// Splash screen
		case 5:
			// Any real press leaves the splash; the no-key value does not.
			if (action == 0 && keyCode != 998877) {
				queueState(6, 20, 1, true);
				return;
			}
			break;

		// Menus
		case 6:
			// Menus ignore releases; repeats still scroll but do not select.
			if (action == 1) {
				return;
			}

			// Processing cheat code
			if (screenSubState == 24 && keyCode != 998877) {
				// On screen 24 every non-release key adds one digit: keys 54, 55 and 56 add 6, 7
				// and 8, any other key adds 0. The buffer is cleared only on a match.
				switch (keyCode) {
				case 54:
					inputBuffer = inputBuffer + "6";
					break;
				case 55:
					inputBuffer = inputBuffer + "7";
					break;
				case 56:
					inputBuffer = inputBuffer + "8";
					break;
				default:
					inputBuffer = inputBuffer + "0";
					break;
				}

				if (inputBuffer.indexOf("8776") >= 0) {
					cheatUnlocked = true;
					inputBuffer = "";

					// Unlocking all levels
					game.unlockedLevel = 19;
					// Unlocks up to level 19, sets the bonus count to 9 and stores both slots.
					game.saveSlot(1, false);

					BoardGame.bonusCount = 9;
					game.saveSlot(3, false);

					// Opening both slots
					enabledSlots[1] = true;
					enabledSlots[2] = true;
				}
			}

			switch (keyCode) {
			case 15:
			case 17:
			case 50:
			case 56:
				mainMenu.handleKey(keyCode);
				break;

			case 19:
			case 21:
			case 53:
				// Selection acts only on a press and only when the first component of the selected
				// row is visible.
				if (action == 0 && mainMenu.getRow(mainMenu.getSelectedIndex()).getChild(0).isVisible()) {

					// Processing menu items according to item tag
					int menuAction = getMenuItemAt(screenSubState, mainMenu.getSelectedIndex());

					// A child id from the menu tree drives the action; -1 means the screen is not
					// a tree menu and falls to the standalone switch below.
					if (menuAction != -1) {
						switch (menuAction) {
						case 18:
							// New game from the host-disabled menu asks for confirmation when
							// progress exists, otherwise goes straight to nick entry.
							if (game.unlockedLevel != 0) {
								queueState(3, 131, 1, false);
								break;
							}
							queueState(18, 128, 1, false);
							break;
						case 19:
							// When the game has been launched more than once and a slot is still
							// locked, each selection made while cycleIndex is 0 first shows a
							// random locked slot in preview 61. cycleIndex advances on every
							// selection, so the first, fourth and seventh picks show it.
							if (playCount > 1 && hasUnset(enabledSlots) && cycleIndex == 0) {
								returnState = screenState;
								returnSubState = menuAction;
								queueState(3, 61, -1, false);
							} else {
								queueState(6, menuAction, 1, false);
							}
							cycleIndex = (cycleIndex + 1) % 3;
							break;
						case 21:
							if (isHostDisabled()) {
								queueState(6, menuAction, 1, false);
								break;
							}
							if (playCount > 1 && hasUnset(enabledSlots) && cycleIndex == 0) {
								returnState = screenState;
								returnSubState = menuAction;
								queueState(3, 61, -1, false);
							} else {
								queueState(6, menuAction, 1, false);
							}
							cycleIndex = (cycleIndex + 1) % 3;
							break;
						case 28:
						case 29:
							break;
						case 31:
							// gameMode is the row index; a random enabled slot is picked and the
							// game starts on the loader thread.
							gameMode = mainMenu.getSelectedIndex();
							selectedSlot = pickRandomSet(enabledSlots, false);
							queueState(7, 81, 2, true);
							break;
						case 32:
							gameMode = mainMenu.getSelectedIndex();
							queueState(7, 81, 1, true);
							break;
						case 34:
							queueState(3, 113, 1, false);
							break;
						case 35:
							queueState(3, 112, 1, false);
							break;
						case 37:
							// Toggles sound and relabels the selected row in place.
							setSound(!soundEnabled, mainMenu.getSelectedIndex());
							break;
						case 41:
							queueState(14, 0, 1, false);
							break;
						case 42:
							queueState(6, 20, 1, false);
							break;
						case 123:
						case 124:
						case 125:
							// Slot rows: an open slot leads to slot menu 126; a locked one opens
							// its preview with the row index as param, returning here afterwards.
							gameMode = 0;
							if (enabledSlots[mainMenu.getSelectedIndex()]) {
								queueState(6, 126, 1, false);
								break;
							}
							returnState = screenState;
							returnSubState = screenSubState;
							queueState(3, 61, mainMenu.getSelectedIndex(), false);
							break;
						default:
							queueState(6, menuAction, 1, false);
							break;
						}
						break;
					}

					// Processing standalone (not in list) items
					switch (screenSubState) {
					// Selecting a row of the language list applies it through leaveState(36) and
					// returns to menu 33.
					case 36:
						queueState(6, 33, 1, false);
						break;
					case 126:
						// Row 0 continues the campaign only when a level is unlocked. Row 1 starts
						// over, through confirmation 130 when progress exists, otherwise straight
						// to the level list with param 1, which resets the unlocked level to 1.
						if (mainMenu.getSelectedIndex() == 0) {
							if (game.unlockedLevel != 0) {
								queueState(6, 127, 2, false);
							}
							break;
						}
						if (game.unlockedLevel != 0) {
							queueState(3, 130, 1, false);
							break;
						}
						queueState(6, 127, 1, false);
						break;
					case 127:
						// Only indexes below the unlocked level start a game; the index is kept
						// for startGame.
						levelIndex = mainMenu.getSelectedIndex();
						if (levelIndex < game.getUnlockedLevel(0)) {
							queueState(7, 81, 2, true);
						}
						break;
					case 207:
						// A country with several operators opens its operator list; a single
						// operator is taken at once. The force flag "1" keeps the manual choice
						// through updates, strings are reloaded to fill in the price, and the
						// settings are saved on the next enterState.
						pendingGroup = (OperatorGroup) operatorGroups.get(mainMenu.getSelectedText());
						if (pendingGroup.getOperatorNames().size() > 1) {
							queueState(6, 208, 1, false);
							break;
						}
						currentGroup = pendingGroup;
						currentOperator = (Operator) currentGroup.getOperators().nextElement();
						settings.put(countryKey, currentGroup.name);
						settings.put(operatorKey, currentOperator.id);
						settings.put(forceOperatorKey, "1");
						loadStrings();
						needsSettingsSave = true;
						queueState(6, 33, 1, false);
						break;
					case 208:
						currentGroup = pendingGroup;
						currentOperator = currentGroup.findByName(mainMenu.getSelectedText());
						settings.put(countryKey, currentGroup.name);
						settings.put(operatorKey, currentOperator.id);
						settings.put(forceOperatorKey, "1");
						loadStrings();
						needsSettingsSave = true;
						queueState(6, 33, 1, false);
						break;
					default:
						break;
					}
				}
				break;

			case 20: {
				if (action != 0) {
					return;
				}
				// Going back to the parent menu
				int parentMenu = getParentMenu(screenSubState);
				// Back follows the menu tree with param 2, so the parent restores focus on the
				// entry that led here; screens outside the tree use the fixed targets below.
				if (parentMenu != -1) {
					queueState(6, parentMenu, 2, false);
					break;
				}
				switch (screenSubState) {
				case 45:
					queueState(6, 44, 2, false);
					break;
				case 47:
					queueState(6, 46, 2, false);
					break;
				case 50:
					queueState(6, 49, 2, false);
					break;
				case 126:
					queueState(6, 30, 2, false);
					break;
				case 127:
					queueState(6, 126, 2, false);
					break;
				case 129:
					queueState(6, 20, 1, false);
					break;
				case 207:
					queueState(6, 33, 1, false);
					break;
				case 208:
					queueState(6, 207, 1, false);
					break;
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
			return;

		// Game
		case 7:
			switch (screenSubState) {
			case 81:
				// While the board accepts input, a press of 19 opens the pause menu unless the
				// board is in state 6; every key is passed on to the board as well.
				if (game.acceptsInput()) {
					if (keyCode == 19 && action == 0 && BoardGame.getState() != 6) {
						queueState(7, 82, 1, false);
					}
				}
				game.setPendingKey(keyCode, action);
				break;
			case 82:
				if (action == 1) {
					return;
				}
				switch (keyCode) {
				case 15:
				case 17:
				case 50:
				case 56:
					mainMenu.handleKey(keyCode);
					break;
				case 19:
				case 21:
				case 53:
					if (action != 0) {
						return;
					}
					// Pause menu
					switch (getMenuItemAt(90, mainMenu.getSelectedIndex())) {
					// Pause entries by child id of menu 90: 91 resumes, 92 resumes with param 2 so
					// leaveState(82) restarts the level, 93 toggles sound, 94 returns to the main
					// menu through the loader thread.
					case 91:
						queueState(7, 81, 1, false);
						break;
					case 92:
						queueState(7, 81, 2, false);
						break;
					case 93:
						setSound(!soundEnabled, mainMenu.getSelectedIndex());
						break;
					case 94:
						selectedIndex = 0;
						queueState(6, 20, 1, true);
						break;
					default:
						break;
					}
					break;
				case 20:
					queueState(7, 81, 1, false);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return;

		// Interrupted game
		case 8:
			if (action != 0) {
				return;
			}
			// A press of 19 resumes: the saved state is written straight back without running
			// hooks, the saved track restarts, and the nick form is shown again if it was on
			// screen.
			if (keyCode == 19) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				screenState = savedState;
				screenSubState = savedSubState;
				trackNo = savedTrack;

				if (soundEnabled) {
					startMusic(trackNo);
				}

				if (screenState == 18 && screenSubState == 128) {
					Main.display.setCurrent(nickForm);
				}

				setGamePaused(false);
			}
			return;

		case 9:
			return;

		// Network result screens
		case 15:
			if (action == 1) {
				return;
			}
			switch (keyCode) {
			case 15:
			case 17:
				mainMenu.handleKey(keyCode);
				break;
			case 19:
				if (action == 2) {
					return;
				}
				// isHit separates a failed purchase, which returns to where the preview was
				// opened, from a failed score send, which carries on as a successful send would.
				if (screenSubState == 69) {
					if (isHit) {
						queueState(returnState, returnSubState, 1, false);
						break;
					}
					if (gameMode == 0 && game.playerLost) {
						changeState(6, 127, 2, true);
						break;
					}
					levelIndex++;
					// Once the incremented index reaches 20, end screen 129 is shown instead of
					// another level.
					if (levelIndex >= 20) {
						changeState(6, 129, 1, true);
						break;
					}
					changeState(7, 81, 1, true);
				}
				break;
			default:
				break;
			}
			return;

		// Name input
		case 18:
			if (screenSubState == 128) {
				// A press of 19 accepts a non-empty name, resets the unlocked level to 0 and opens
				// menu 19; with an empty name it does nothing.
				if (keyCode == 19 && action == 0) {
					if (nameInput.text.length() > 0) {
						BoardGame.savedData = nameInput.text.toString();
						game.unlockedLevel = 0;
						queueState(6, 19, 1, false);
					}
					return;
				}
				if (keyCode != 998877) {
					if (action == 0) {
						// 20 on an empty name backs out to the game type menu; other presses and
						// all releases edit the text.
						if (keyCode == 20 && nameInput.text.length() == 0) {
							queueState(6, 21, 2, false);
							return;
						}
						nameInput.handleKey(keyCode);
						return;
					}
					if (action == 1) {
						nameInput.handleKeyRelease(keyCode);
					}
				}
			}
			break;

		// Country and operator selection
		case 204:
			if (action == 0) {
				// Operator selection at start: the scroll keys move the list, and picking works
				// like the menu version but continues to nextState on the loader thread;
				// leaveState(204) then stores the force flag.
				switch (keyCode) {
				case 15:
				case 50:
					mainMenu.scrollUp();
					break;
				case 17:
				case 56:
					mainMenu.scrollDown();
					break;
				case 19:
				case 21:
				case 53:
					switch (screenSubState) {
					case 205:
						pendingGroup = (OperatorGroup) operatorGroups.get(mainMenu.getSelectedText());
						if (pendingGroup.getOperatorNames().size() > 1) {
							queueState(204, 206, 1, false);
							return;
						}
						currentGroup = pendingGroup;
						currentOperator = (Operator) currentGroup.getOperators().nextElement();
						settings.put(countryKey, currentGroup.name);
						settings.put(operatorKey, currentOperator.id);
						queueState(nextState, nextSubState, 1, true);
						return;
					case 206:
						currentGroup = pendingGroup;
						currentOperator = currentGroup.findByName(mainMenu.getSelectedText());
						settings.put(countryKey, currentGroup.name);
						settings.put(operatorKey, currentOperator.id);
						queueState(nextState, nextSubState, 1, true);
						break;
					default:
						break;
					}
					break;
				case 20:
					// Back exists only on the operator list and returns to the countries.
					if (screenSubState == 206) {
						queueState(204, 205, 1, false);
					}
					break;
				default:
					break;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sends statistics by SMS to the registration operator
	 */
	private void sendStatsSms(final Hashtable stats) {
		// Builds one space-separated SMS: country keyword, G with gsid or sid plus TS timestamp,
		// NI nick when needed, each stat as key then value, LN language, TR price, GP code, NR
		// checksum and, if room remains, SM with the SMSC digits. It is upper-cased and sent to
		// the operator's short code, so currentGroup and currentOperator must be set.
		String gsid = (String) settings.get(gsidKey);

		final StringBuffer smsInfo = new StringBuffer(currentGroup.keyword);

		// Adding authorization data
		if (gsid != null && gsid.length() > 0) {

			// Dashes are removed one at a time, e.g. ab-cd-1 becomes abcd1.
			for (int i = gsid.indexOf("-"); i >= 0; i = gsid.indexOf("-")) {
				gsid = gsid.substring(0, i) + gsid.substring(i + 1);
			}
			smsInfo.append(" G " + gsid);
		} else {
			String sid = (String) settings.get(sidKey);
			String timestamp = (String) settings.get(timestampKey);

			for (int i = sid.indexOf("-"); i >= 0; i = sid.indexOf("-")) {
				sid = sid.substring(0, i) + sid.substring(i + 1);
			}
			// Without a gsid, the dash-free sid and the stored timestamp are sent.
			smsInfo.append(" G " + sid + " TS" + timestamp);
		}

		String updateNick = (String) settings.get(updateNickKey);

		// Adding nick info
		if (gsid == null || gsid.length() <= 0 || (updateNick != null && updateNick.equals("1"))) {
			// The nick goes along when there is no gsid or a nick change is flagged; the flag is
			// cleared once added.
			String nick = (String) settings.get(nickKey);

			smsInfo.append(" NI" + StringUtil.encode(nick));
			settings.remove(updateNickKey);
		}

		// Adding all other info
		Enumeration statsKeys = stats.keys();
		// Stat pairs follow Hashtable enumeration order.
		while (statsKeys.hasMoreElements()) {
			String key = (String) statsKeys.nextElement();
			String value = (String) stats.get(key);
			smsInfo.append(" " + key + value);
		}

		// Adding language abbreviation
		smsInfo.append(" LN");

		// Language ids without an entry here fall back to EN.
		switch (languageId) {
		case 1: smsInfo.append("DE");
			break;
		case 5: smsInfo.append("ES");
			break;
		case 7: smsInfo.append("EN");
			break;
		case 8: smsInfo.append("AR");
			break;
		case 9: smsInfo.append("FR");
			break;
		case 13: smsInfo.append("NL");
			break;
		case 14: smsInfo.append("PT");
			break;
		case 15: smsInfo.append("VI");
			break;
		case 16: smsInfo.append("ID");
			break;
		case 17: smsInfo.append("MS");
			break;
		default: smsInfo.append("EN");
			break;
		}

		smsInfo.append(" TR" + StringUtil.encode(currentOperator.price));

		smsInfo.append(" GP" + gpCode);

		// Creating checksum for data integrity
		final String alphabet = "72y42XdFbko8Gz2ImQkdD2MFjfbZVdUXuu6KIEb5tjLKmixsLHFDINZ5xLZTYZ";

		// The checksum covers the upper-cased message as built so far, before the NR and SM parts.
		String crc = smsInfo.toString().toUpperCase();

		final Checksum checksumGen = new Checksum();

		byte[] crcBytes = crc.getBytes();
		int crc16 = checksumGen.compute(crcBytes, 0, crcBytes.length, 0);
		// Masking with 0xffffffffL yields the checksum's unsigned value as a long, so both
		// remainders are non-negative; the second character uses that value shifted right by 9.
		// Each remainder picks one character of the alphabet.
		int firstChar = (int) (Math.abs(crc16 & 0xffffffffL) % alphabet.length());
		int secondChar = (int) ((Math.abs(crc16 & 0xffffffffL) >> 9) % alphabet.length());

		final String crcStr = new String(new char[] { alphabet.charAt(firstChar), alphabet.charAt(secondChar) });

		smsInfo.append(" NR" + StringUtil.encode(crcStr));

		// Adding info about SMSC
		final String smscAddress = System.getProperty("wireless.messaging.sms.smsc");
		String smscAddressValue = "";
		if (smscAddress != null) {
			smscAddressValue = smscAddress.trim();
			final int uriIndex = smscAddressValue.indexOf("+");
			if (uriIndex >= 0) {
				smscAddressValue = smscAddressValue.substring(uriIndex + 1);
			}
		}

		// The SM part is added only while the message is shorter than 116 minus the SMSC length:
		// with a 12-digit SMSC it must be under 104 characters, and the part adds 16 more.
		if (smsInfo.length() < 116 - smscAddressValue.length()) {
			smsInfo.append(" SM" + smscAddressValue + "A");
		}
		// The final text is upper-cased again, which also covers the SM part.
		String message = smsInfo.toString().toUpperCase();

		String smsPort = currentOperator.shortCode;

		Main.main.sendSms(message, smsPort, null);
	}

	/**
	 * Loads settings, operator data and strings
	 */
	private void loadConfiguration() {
		// Refreshes screen size and key map, rebuilds settings and operator tables from the stored
		// record or the bundled /config.cfg, settles the operator, loads strings and creates the
		// progress bars. It also sets nextState, where state 1 continues.
		canvasHost.updateScreenSize();
		canvasHost.buildKeyMap(System.getProperty("microedition.platform"), true, true);

		// Language tables, settings and operator groups are cleared, so a second call starts from
		// nothing.
		languageNames.removeAllElements();
		langIndexes.clear();
		selectedLangs.clear();

		settings = new Hashtable();

		this.operatorGroups = new Hashtable();
		hasOperator = false;
		needsSettingsSave = false;

		// Reading default settings from file
		final String fileName = new String("/config.cfg");
		int ch;

		byte[] defaultSettings = null;
		try {
			// The path is absolute, so the class used for the lookup does not matter.
			final InputStream settingsIS = fileName.getClass().getResourceAsStream(fileName);
			final ByteArrayOutputStream settingsBOS = new ByteArrayOutputStream();

			// Copies the config byte by byte; if the resource is missing the exception leaves
			// defaultSettings null.
			while ((ch = settingsIS.read()) != -1) {
				settingsBOS.write(ch);
			}
			settingsIS.close();
			defaultSettings = settingsBOS.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// No record 1 means nothing was stored yet: first run.
		if (loadString(0) == null) {
			firstRun = true;

			// Language -1 marks that none was chosen; the timestamp is sent later as TS in the SMS
			// and ts in the news request.
			cachedLanguage = -1;
			languageId = -1;
			settings.put(langKey, String.valueOf(languageId));
			settings.put(smsSuccessKey, "0");
			settings.put(lastUpdateKey, "");
			settings.put(countryKey, "");
			settings.put(operatorKey, "");
			settings.put(timestampKey, String.valueOf(System.currentTimeMillis()));

			// The bundled defaults overwrite the seeds above where they share keys.
			loadSettings(defaultSettings);

			hasOperator = matchOperatorBySmsc();

			final String tqmHost = (String) settings.get(tqmHostKey);
			// The tqmhost flag is normalised to "1" or "0".
			if (tqmHost != null && tqmHost.equals("1")) {
				settings.put(tqmHostKey, "1");
			} else {
				settings.put(tqmHostKey, "0");
			}

			// Without an operator the first screen after loading is the country list, otherwise
			// intro screen 111.
			if (!hasOperator) {
				nextState = 204;
				nextSubState = 205;
			} else {
				nextState = 3;
				nextSubState = 111;
			}
		} else {
			firstRun = false;
			final Hashtable lastSettings = new Hashtable();
			// Stored settings are loaded first; the bundled config is used only for comparison or
			// as the fallback below.
			loadSettings(loadRecord(0));

			// Settings of an old format are replaced by the defaults
			if (settings.get("operators") != null) {

				// An operators key marks settings in an older layout: everything is discarded and
				// rebuilt from the defaults with the current languageId, and the operator is
				// matched again from the SMSC.
				settings.clear();
				operatorGroups.clear();

				settings.put(langKey, String.valueOf(languageId));
				settings.put(lastUpdateKey, "");
				settings.put(smsSuccessKey, "0");
				settings.put(countryKey, "");
				settings.put(operatorKey, "");
				settings.put(timestampKey, String.valueOf(System.currentTimeMillis()));

				loadSettings(defaultSettings);

				final String tqmHost = (String) settings.get(tqmHostKey);
				if (tqmHost != null && tqmHost.equals("1")) {
					settings.put(tqmHostKey, "1");
				} else {
					settings.put(tqmHostKey, "0");
				}

				hasOperator = matchOperatorBySmsc();
			} else {

				// Reading default values
				try {
					// The bundled settings go into lastSettings only, not merged, so their gsid,
					// handset, nick and version can be compared with the stored ones.
					final ByteArrayInputStream bais = new ByteArrayInputStream(defaultSettings);

					InputStreamReader updateReader = new InputStreamReader(bais);

					final XmlParser mainParser = new XmlParser();
					final XmlNode rootNode = mainParser.parse(updateReader);

					final Vector childrenNodes = rootNode.getChildrenByName("settings");

					XmlNode settingsNode = null;
					if (childrenNodes.size() > 0) {
						settingsNode = (XmlNode) childrenNodes.elementAt(0);
					}

					if (settingsNode != null) {
						for (int i = 0; i < settingsNode.getChildren().size(); i++) {
							final XmlNode curNode = (XmlNode) settingsNode.getChildren().elementAt(i);
							lastSettings.put(curNode.getName(), curNode.getText());
						}
					}
					bais.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Reading force operator and sms success flags
				final String forceOp = (String) settings.get(forceOperatorKey);
				final String smsSuccessfull = (String) settings.get(smsSuccessKey);

				// As written, the condition holds whenever the force flag is present and not "0",
				// whatever the SMS flag says; then the saved operator is restored, otherwise the
				// SMSC decides.
				if (forceOp != null && !forceOp.equals("0")
						&& (smsSuccessfull != null && !smsSuccessfull.equals("0") || !forceOp.equals("0"))) {
					restoreOperator();
				} else {
					hasOperator = matchOperatorBySmsc();
				}

				// Checking if defaults should be read
				final String readDefaults = (String) settings.get(readDefaultsKey);

				final String gsid = (String) settings.get(gsidKey);
				final String oldGsid = (String) lastSettings.get(gsidKey);
				final String oldCF = (String) lastSettings.get(handsetKey);

				// After the update link was opened, the bundled version replaces the stored one
				// and the flag is removed. The operator stays only if an SMS was confirmed;
				// otherwise it is cleared, the handset value comes from the bundle and the SMSC
				// match runs again. The result is saved at once.
				if (readDefaults != null && readDefaults.equals("yes")) {

					settings.put(versionKey, lastSettings.get(versionKey));
					settings.remove(readDefaultsKey);

					if (smsSuccessfull != null && !smsSuccessfull.equals("0")) {
						restoreOperator();
					} else {
						settings.put(smsSuccessKey, "0");
						settings.put(countryKey, "");
						settings.put(operatorKey, "");
						settings.put(forceOperatorKey, "0");

						settings.put(handsetKey, oldCF);

						hasOperator = matchOperatorBySmsc();
					}

					saveRecord(buildSettingsXml(), 0);

				} else if (oldGsid.length() > 0 && !oldGsid.equals(gsid)) {
					// When the bundled config carries a non-empty gsid different from the stored
					// one, its gsid, nick and version replace the stored ones. The record store is
					// deleted and then rewritten: the settings here, every save slot as on a first
					// run.
					settings.put(gsidKey, lastSettings.get(gsidKey));
					settings.put(nickKey, lastSettings.get(nickKey));

					settings.put(versionKey, lastSettings.get(versionKey));

					try {
						RecordStore.deleteRecordStore("RMS_DATA");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					firstRun = true;

					if (smsSuccessfull != null && !smsSuccessfull.equals("0")) {
						restoreOperator();
					} else {
						settings.put(smsSuccessKey, "0");
						settings.put(countryKey, "");
						settings.put(operatorKey, "");
						settings.put(forceOperatorKey, "0");

						settings.put(handsetKey, oldCF);

						hasOperator = matchOperatorBySmsc();
					}

					saveRecord(buildSettingsXml(), 0);
				}

				// The stored language id decides which strings load. When it differs from the
				// cached one, labels are refreshed and the id saved; loadingBar and sendingBar are
				// skipped while null, as they are until the end of the first call.
				languageId = Integer.parseInt((String) settings.get(langKey));
				// Setting new language

				if (languageId != cachedLanguage) {
					cachedLanguage = languageId;

					loadStrings();
					textStyle = new SpriteFont(4, 4, 0);

					// Updating loading labels
					if (loadingBar != null) {
						loadingBar.setProgressText(0, strings[19]);
					}

					if (sendingBar != null) {
						sendingBar.setProgressText(0, strings[190]);
					}

					saveLanguage();
				}

				// nextState is chosen as in the first-run branch.
				if (!hasOperator) {
					nextState = 204;
					nextSubState = 205;
				} else {
					nextState = 3;
					nextSubState = 111;
				}
			}

			cachedLanguage = languageId;
		}

		// Strings are loaded again after the operator is settled, so the [Cost] placeholder gets
		// the current price.
		loadStrings();
		textStyle = new SpriteFont(4, 4, 0);

		// Both progress bars are centred on the screen; the loading bar shows loadProgress and the
		// sending bar animates while a send is waiting.
		loadingBar = new ProgressBar(screenWidth >> 1, screenHeight >> 1, strings[19], 1, 1);
		loadingBar.fillMode = 1;
		loadingBar.setAnchor(3);

		sendingBar = new ProgressBar(screenWidth >> 1, screenHeight >> 1, strings[190], 1, 2);
		sendingBar.setOrigin(screenWidth >> 1, screenHeight >> 1);
		sendingBar.fillMode = 2;
		sendingBar.setAnchor(3);
	}

	/**
	 * Enters the given state
	 * 
	 * @param state
	 *            state type
	 */
	private void enterState(int state) {
		// Both the main state and the sub-state pass through this switch, in that order (see
		// performTransition), so the two number ranges share one set of cases. Any pending
		// settings change is saved at the end.
		switch (state) {

		case 1:
			loadConfiguration();
			break;

		case 2:
			showMenu(36);
			break;

		case 5:
			if (soundEnabled) {
				startMusic(0);
			}
			break;

		case 6:
			try {
				// For menus the sub-state is shown here and again by enterState(pendingSubState),
				// which also restores focus. The HTTP client is created on the first menu entry.
				showMenu(pendingSubState);
				mainMenu.setLayout(2);
				if (httpClient == null) {
					httpClient = new HttpClient();
					httpClient.setListener(this);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;

		case 7:
			// The level starts before the pause menu is prepared; the pause menu gets its own size
			// and is centred, and leaveState(7) restores the full size.
			game.startGame(gameMode, selectedSlot, levelIndex);
			mainMenu.setSize(pauseMenuWidth, pauseMenuHeight);
			mainMenu.setPosition((screenWidth - mainMenu.getWidth()) / 2,
					(screenHeight - mainMenu.getHeight()) / 2);

			try {
				showMenu(90);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			loadProgress += 2;

			// Starting level music
			if (soundEnabled) {
				// Level music is the theme's track, one past the menu track.
				startMusic(BoardGame.theme + 1);
			}
			break;

		case 9:
			Host.stopRequested = true;
			break;

		case 15: {
			// Result screen: full width minus margins and four fifths of the height above the bar,
			// e.g. (160 - 24) * 4 / 5 = 108, centred one bar height above the screen centre.
			int menuWidth = screenWidth - 2 * offsetX;
			int menuHeight = (screenHeight - barSprite.getHeight() << 2) / 5;
			mainMenu.setSize(menuWidth, menuHeight);

			mainMenu.setPosition(centerX - menuWidth / 2,
					centerY - barSprite.getHeight() - menuHeight / 2);
			break;
		}

		// Nick input form
		case 18:
			switch (pendingSubState) {
			case 128:
				// Nick entry builds a canvas text input and a native form; the form is shown, and
				// its commands come back through commandAction.
				nameInput = new TextInput(10, centerY - 10, screenWidth - 20, 20, 10, font, textStyle);
				nickField = new TextField(strings[96], "", 10, TextField.ANY);
				okCommand = new Command(strings[212], Command.OK, 1);
				cancelCommand = new Command(strings[211], Command.BACK, 1);

				nickForm = new Form("");
				nickForm.append(nickField);
				nickForm.addCommand(okCommand);
				nickForm.addCommand(cancelCommand);
				nickForm.setCommandListener(this);

				Main.display.setCurrent(nickForm);
				break;
			default:
				break;
			}
			break;

		// The ladder keeps the focus showMenu puts on the player's row.
		case 22:
			showMenu(22);
			break;

		case 19:
		case 20:
		case 21:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 33:
		case 36:
		case 40:
		case 43:
		case 44:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 54:
		case 120:
		case 126:
		case 207:
		case 208:
			// Remembers the slot chosen in menu 30 before the slot menu replaces it. Coming back
			// (param 2) keeps it.
			if (state == 126 && pendingParam == 1) {
				selectedSlot = mainMenu.getSelectedIndex();
			}
			// Shows the menu and puts focus where leaveState left selectedIndex.
			showMenu(pendingSubState);
			mainMenu.setFocus(selectedIndex);
			break;

		// Theme preview
		case 61:
			// Param -1 previews a random locked slot, any other value that slot. The current theme
			// is saved for leaveState(61) and replaced by the previewed one.
			if (pendingParam == -1) {
				chosenSlot = pickRandomUnset(enabledSlots);
			} else {
				chosenSlot = pendingParam;
			}
			selectedIndex = mainMenu.getSelectedIndex();
			savedTheme = BoardGame.theme;
			BoardGame.theme = chosenSlot;
			game.initDialog(chosenSlot);
			game.showResult(chosenSlot);
			break;

		// Sending score
		case 63: {
			Hashtable stats = new Hashtable();
			int score = game.getScore();
			// Rank is half the level rounded up: level 4 gives (4 + 1) / 2 = 2.
			int rank = (game.getLevel() + 1) / 2;
			stats.put(new String("HS"), String.valueOf(score));
			stats.put(new String("RK"), String.valueOf(rank));
			sendStatsSms(stats);
			break;
		}

		// Buying a skin
		case 68: {
			Hashtable stats = new Hashtable();
			// The skin number is one-based, so slot 0 is sent as 1.
			int skin = chosenSlot + 1;
			stats.put(new String("SK"), String.valueOf(skin));
			sendStatsSms(stats);
			break;
		}

		case 69:
			// Param 1 comes from a failed purchase, 2 from a failed score send; handleKey routes
			// differently on it.
			if (pendingParam == 1) {
				isHit = true;
			} else {
				isHit = false;
			}
			showMenu(pendingSubState);
			break;

		case 81:
			game.setPaused(false);
			break;

		case 82:
			game.setPaused(true);
			mainMenu.setFocus(0);
			break;

		// Logo animation
		case 86:
			logoSprite = createSprite(1);
			// The logo is fully visible at 0 percent and stays so for 2000 ms before update()
			// starts covering it.
			animPercent = 0;
			animRunning = false;
			lastAnimTime = System.currentTimeMillis();
			animIntervalMs = 2000;
			break;

		case 111:
			// Text screens wrap their string to the screen width once on entry.
			textLines = DialogBox.wrapText(strings[23], screenWidth, font);
			break;

		case 112:
		case 130:
		case 131:
			textLines = DialogBox.wrapText(strings[36], screenWidth, font);
			break;

		case 113:
			textLines = DialogBox.wrapText(strings[38], screenWidth, font);
			break;

		case 114:
			textLines = DialogBox.wrapText(strings[22], screenWidth, font);
			break;

		case 127:
			// Param 1 comes from starting over: the campaign restarts with one unlocked level,
			// stored at once, and focus on the first level.
			if (pendingParam == 1) {
				game.unlockedLevel = 1;
				game.saveSlot(1, false);
				showMenu(pendingSubState);
				mainMenu.setFocus(0);
				break;
			}
			showMenu(pendingSubState);
			break;

		case 129:
			showMenu(pendingSubState);
			break;

		// Requesting news and updates
		case 202: {
			// Starts the news and update request; total 1 keeps the progress text from dividing by
			// zero.
			progressDone = 0;
			progressTotal = 1;
			isUpdating = true;

			Hashtable params = new Hashtable();
			String gsid = (String) settings.get(gsidKey);
			String sid = (String) settings.get(sidKey);
			String timestamp = (String) settings.get(timestampKey);
			String nick = (String) settings.get(nickKey);
			String handset = (String) settings.get(handsetKey);
			String version = (String) settings.get(versionKey);

			// With a gsid, only it and a flagged nick change are sent; without one, nick, sid,
			// timestamp, handset and version identify the client.
			if (gsid != null && gsid.length() > 0) {
				params.put(gsidKey, gsid);
				String updateNick = (String) settings.get(updateNickKey);
				if (updateNick != null && updateNick.equals("1")) {
					params.put("ni", nick);
					settings.remove(updateNickKey);
				}
			} else {
				if (nick != null && nick.length() > 0) {
					params.put("ni", nick);
				}
				params.put("si", sid);
				params.put("ts", timestamp);
				params.put("cf", handset);
				params.put("gv", version);
			}
			params.put("req", "news");

			// Languages are joined as a,b,c with no trailing comma.
			StringBuffer langs = new StringBuffer("");
			Enumeration langValues = selectedLangs.elements();
			while (langValues.hasMoreElements()) {
				langs.append(langValues.nextElement());
				if (langValues.hasMoreElements()) {
					langs.append(",");
				}
			}
			params.put("lang", langs.toString());
			params.put("img", String.valueOf(false));
			params.put("gp", String.valueOf(gpCode));

			final String smscAddress = System.getProperty("wireless.messaging.sms.smsc");
			String smscAddressValue;
			if (smscAddress != null) {
				smscAddressValue = smscAddress.trim();
				final int uriIndex = smscAddressValue.indexOf("+");
				if (uriIndex >= 0) {
					smscAddressValue = smscAddressValue.substring(uriIndex + 1);
				}
			} else {
				smscAddressValue = "";
			}
			params.put("smsc", smscAddressValue);
			params.put("ver", "1.1");

			// The response arrives through onUpdateReceived on this object.
			httpClient.request((String) settings.get(updateLinkKey), params, 0);
			break;
		}

		case 204:
			// Operator choice entered from the menus returns to the main menu; at start it
			// continues to the intro.
			if (previousState == 6) {
				nextState = 6;
				nextSubState = 20;
				break;
			}
			nextState = 3;
			nextSubState = 111;
			break;

		case 205:
		case 206:
			showMenu(state);
			break;

		default:
			break;
		}

		// Flushes settings changes queued by the menus, commandAction or leaving state 202.
		if (needsSettingsSave) {
			saveRecord(buildSettingsXml(), 0);
			needsSettingsSave = false;
		}
	}

	/**
	 * Leaves the given state
	 * 
	 * @param state
	 *            state type
	 */
	private void leaveState(int state) {
		// Runs for the old sub-state first and then the old main state. Many branches set
		// selectedIndex for the menu about to be shown, read pendingParam, or persist data.
		switch (state) {
		case 1: {
			// State 1 finishes loading on the loader thread: sprites, the board, saved slots and
			// the menu layout, raising loadProgress as it goes.
			loadProgress += 2;
			splashSprite = createSprite(0);
			// A splash taller than the screen is bottom-aligned, otherwise centred.
			if (splashSprite.getHeight() > screenHeight) {
				splashSprite.setPosition(centerX - splashSprite.getWidth() / 2, screenHeight - splashSprite.getHeight());
			} else {
				splashSprite.setPosition(centerX - splashSprite.getWidth() / 2, centerY - splashSprite.getHeight() / 2);
			}
			loadProgress += 2;
			(BoardGame.backgroundTile = createSprite(54)).setFrame(2);
			barSprite = createSprite(17);
			loadProgress++;
			game = new BoardGame();
			loadProgress += 2;

			// A first run writes the defaults and then loads them back; later runs load slots 1 to
			// 7, the slot flags, the play count and slot 10.
			if (firstRun) {
				saveInitialData();
				resetGameData();
			} else {
				game.loadSlot(1, false);
				loadProgress++;
				game.loadSlot(2, false);
				loadProgress++;
				game.loadSlot(3, false);
				loadProgress += 2;
				game.loadSlot(4, false);
				loadProgress += 2;
				game.loadSlot(5, false);
				loadProgress += 2;
				game.loadSlot(6, false);
				loadProgress += 2;
				game.loadSlot(7, false);
				loadProgress += 2;

				// Reading the ';' separated slot flags
				String slotData = loadString(8);
				// Splits the ';' terminated flag list: "1;0;0;" yields 1, 0 and 0, and after the
				// last separator start equals the length, which ends the loop.
				String separator = ";";
				Vector slotValues = new Vector();
				int start = 0;
				int end = slotData.indexOf(separator);
				while (end >= 0 && start < slotData.length()) {
					slotValues.addElement(slotData.substring(start, end));
					start = end + 1;
					if ((end = slotData.indexOf(separator, start)) == -1) {
						end = slotData.length();
					}
				}
				for (int i = 0; i < slotValues.size(); i++) {
					String value = (String) slotValues.elementAt(i);
					// Only the value 1 opens a slot.
					enabledSlots[i] = Integer.parseInt(value) == 1;
				}

				// Each launch counts once: the count is read, incremented and stored.
				playCount = loadInt(9);
				game.loadSlot(10, false);
				playCount++;
				savePlayCount();
			}
			buildMenuTree();

			// Menu layout
			bottomBarHeight = barSprite.getHeight() + barSprite.getHeight() / 2;
			// Final layout: no side margin, top a tenth of the screen, bottom above one and a half
			// bar heights, e.g. 24 + 12 = 36 pixels.
			offsetX = 0;
			offsetY = screenHeight / 10;
			bottomY = screenHeight - bottomBarHeight;
			// font height is passed as the row height. The result holds [height, top].
			int[] layout = layoutMenu(offsetY, font.getHeight(), 10, 0, bottomBarHeight, 5);
			// layoutMenu returns {height, top}; the main menu spans from that top to bottomY.
			layoutHeight = layout[0];
			offsetY = layout[1];
			mainMenu = new DialogBox(screenWidth - 2 * offsetX, bottomY - offsetY);
			mainMenu.setMargin(10);
			loadProgress += 2;
			dialogMenu = new DialogBox(screenWidth, (screenHeight << 1) / 4);
			dialogMenu.setMargin(10);
			loadProgress += 2;
			// This second result is dropped; infoMenu is sized from the first call's height.
			layoutMenu(screenHeight / 2, font.getHeight(), 10, 1, bottomBarHeight, 5);
			infoMenu = new DialogBox(screenWidth - 2 * offsetX, layoutHeight);
			infoMenu.setMargin(10);
			loadProgress += 2;
			return;
		}
		case 2:
			// Leaving the start-up language list applies the chosen name.
			selectLanguage(mainMenu.getSelectedText());
			return;
		case 3:
		case 4:
			return;
		case 5:
			releaseSprite(0);
			splashSprite = null;
			return;
		case 6:
			return;
		case 7:
			// Restores the full menu size changed for the pause menu and frees the level's
			// sprites; menu music resumes when sound is on.
			mainMenu.setSize(screenWidth - 2 * offsetX, bottomY - offsetY);
			game.releaseLevelSprites(selectedSlot);
			if (soundEnabled) {
				startMusic(0);
				return;
			}
			break;
		case 18:
			// Unless the user backed out with param 2, the new name in slot 2 is saved and slot 1
			// is loaded with true and stored back.
			if (pendingParam != 2) {
				game.saveSlot(2, false);
				loadProgress += 2;
				game.loadSlot(1, true);
				game.saveSlot(1, false);
				loadProgress += 2;
				return;
			}
			break;
		case 19:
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
		case 33:
		case 36:
		case 43:
		case 44:
		case 46:
		case 48:
		case 49:
		case 54:
		case 120:
		case 126:
		case 127:
		case 129:
			// Forward exit from the language list applies its choice, and leaving menu 19 records
			// the chosen row as gameMode.
			if (state == 36 && pendingParam == 1) {
				selectLanguage(mainMenu.getSelectedText());
			} else if (state == 19) {
				gameMode = mainMenu.getSelectedIndex();
			}
			// Restoring focus when going back
			if (pendingParam == 2) {
				selectedIndex = getIndexInParent(screenSubState);
			} else {
				selectedIndex = 0;
			}
			// Starting a level keeps the level row focused, and the slot menu hands back the slot
			// index.
			if (state == 127 && pendingSubState == 81) {
				selectedIndex = mainMenu.getSelectedIndex();
			}
			if (state == 126) {
				selectedIndex = selectedSlot;
				return;
			}
			break;
		case 61:
			// Undoes the preview's theme change.
			BoardGame.theme = savedTheme;
			return;
		case 68:
			// Unless the send failed into error screen 69, the purchased slot opens and the flags
			// are stored.
			if (pendingSubState != 69) {
				enabledSlots[chosenSlot] = true;
				saveEnabledSlots();
			}
			break;
		case 82:
			// Restart from the pause menu starts the level again on leaving.
			if (pendingParam == 2) {
				game.startGame(gameMode, selectedSlot, levelIndex);
				return;
			}
			break;
		case 86:
			releaseSprite(1);
			logoSprite = null;
			return;
		case 111:
			// The intro's exit param switches sound on for 1 and off for anything else.
			if (pendingParam == 1) {
				soundEnabled = true;
				return;
			}
			soundEnabled = false;
			return;
		case 112:
			// Focus returns to entry 35 in its parent; param 1 wipes and re-creates all saved
			// data.
			selectedIndex = getIndexInParent(35);
			if (pendingParam == 1) {
				saveInitialData();
				resetGameData();
				return;
			}
			break;
		case 113:
			// Focus returns to entry 34 of the main menu, its last row.
			selectedIndex = getIndexInParent(34);
			return;
		case 114:
			break;
		case 202:
			// Records the request time and asks for a settings save.
			settings.put(lastUpdateKey, String.valueOf(new Date().getTime()));
			needsSettingsSave = true;
			return;
		case 204:
			// Once an operator has been picked, the force flag is stored so later updates keep the
			// choice, and the strings reload so the cost text shows its price.
			settings.put(forceOperatorKey, "1");
			hasOperator = true;
			loadStrings();
			saveRecord(buildSettingsXml(), 0);
			return;
		default:
			break;
		}
	}

	/**
	 * Enters the state that is already active again
	 */
	private void reenterState(int state) {
		// Any re-entry closes the update dialog. Moving from play sub-state 81 to 81 again is the
		// next level: levelIndex advances, the board restarts and slot 1 is saved.
		dialogHasYes = false;
		showDialog = false;
		if (state == 81 && pendingSubState == 81) {
			levelIndex++;
			game.startGame(gameMode, selectedSlot, levelIndex);
			loadProgress += 4;
			game.saveSlot(1, false);
		}
	}

	/**
	 * Draws the current state; exceptions are caught so the update dialog below is still drawn
	 * over it.
	 */
	public final void paint(Graphics graphics) {
		try {
			switch (screenState) {
			// Loading
			case 0:
				graphics.setColor(-1);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				// While a send is waiting the loading screen shows the animated sending bar;
				// otherwise the loading bar with loadProgress as its value.
				if (isLoading) {
					sendingBar.stepThumb();
					sendingBar.paint(graphics);
					break;
				}
				loadingBar.setOrigin(screenWidth >> 1, screenHeight >> 1);
				loadingBar.setProgressText(loadProgress, null);
				loadingBar.paint(graphics);
				break;
			case 1:
			case 10:
				graphics.setColor(-1);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				break;
			case 2:
				graphics.setColor(-1);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				mainMenu.setPosition(offsetX, offsetY);
				mainMenu.paint(graphics);
				barSprite.setFrame(0);
				barSprite.setPosition(0, screenHeight - barSprite.getHeight());
				barSprite.paint(graphics);
				break;
			// Information screens
			case 3:
				switch (screenSubState) {
				case 61:
					BoardGame.paintBackdrop(graphics);
					break;
				case 111:
				case 114:
					graphics.setColor(-1);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.setColor(-16777216);
					break;
				case 112:
				case 113:
				case 130:
				case 131:
					graphics.setColor(-1);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.setColor(-16777216);
					break;
				default:
					break;
				}
				if (screenSubState == 61) {
					game.paintDialog(graphics);
				} else {
					for (int i = 0; i < textLines.length; i++) {
						graphics.setFont(font);
						graphics.drawString(textLines[i].trim(), centerX, screenHeight / 3 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
					}
				}
				barSprite.setFrame(0);
				barSprite.setPosition(0, screenHeight - barSprite.getHeight());
				barSprite.paint(graphics);
				barSprite.setFrame(1);
				barSprite.setPosition(screenWidth - barSprite.getWidth(), screenHeight - barSprite.getHeight());
				barSprite.paint(graphics);
				break;
			// Logo with a curtain effect
			case 4: {
				graphics.setColor(-1);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				logoSprite.setFrame(0);
				logoSprite.setPosition(screenWidth - logoSprite.getWidth() >> 1,
						(screenHeight - logoSprite.getHeight()) / 3);
				logoSprite.paint(graphics);
				graphics.setColor(-1);
				// Curtain: stripes a twentieth of the screen tall, each filled to animPercent of
				// its height; with 160 pixels and 50 percent each 8 pixel stripe covers 4. The
				// 21st stripe covers what the integer division leaves at the bottom.
				int stripeHeight = screenHeight / 20;
				for (int i = 0; i < 21; i++) {
					graphics.fillRect(0, i * stripeHeight, screenWidth, stripeHeight * animPercent / 100);
				}
				break;
			}
			// Splash
			case 5:
				graphics.setColor(3604480);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				splashSprite.paint(graphics);
				if (blinkOn) {
					graphics.setColor(-256);
				} else {
					graphics.setColor(-16777216);
				}
				// The blinking text starts a twentieth of the height from the top.
				drawText(graphics, strings[26], screenWidth / 2, (screenHeight << 1) / 40, Graphics.TOP | Graphics.HCENTER, 1);
				break;
			// Menus
			case 6:
				BoardGame.paintBackdrop(graphics);
				mainMenu.setPosition(offsetX, offsetY);
				// The menu frame reaches 3 pixels above and below the menu.
				drawGradient(graphics, mainMenu.getX(), mainMenu.getY() - 3, mainMenu.getWidth(), mainMenu.getHeight() + 6,
						16508586, 16764006, 10, 10, true);
				graphics.setColor(14389033);
				graphics.drawRect(mainMenu.getX(), mainMenu.getY() - 3, mainMenu.getWidth(), mainMenu.getHeight() + 6);
				if (screenSubState == 22) {
					// Highlighting the player's row
					int rowX = mainMenu.getRow(playerRow).getOriginX();
					// The player's row is offset by the menu scroll; the clip is narrowed to the
					// content area while the highlight and arrows are drawn and restored before
					// the menu paints on top.
					int rowY = mainMenu.scrollY + mainMenu.getRow(playerRow).getOriginY() - 2;
					int rowWidth = mainMenu.getRow(playerRow).getWidth();
					int rowHeight = mainMenu.getRow(playerRow).getHeight();
					int clipX = graphics.getClipX();
					int clipY = graphics.getClipY();
					int clipWidth = graphics.getClipWidth();
					int clipHeight = graphics.getClipHeight();
					graphics.setClip(mainMenu.getContentX(), mainMenu.getContentY(),
							mainMenu.getContentWidth() + 1, mainMenu.getContentHeight() + 1);
					drawGradient(graphics, rowX, rowY, rowWidth, rowHeight, 16766025, 14921799, 10, 10, true);
					drawGradient(graphics, rowX, rowY, rowWidth, rowHeight / 2 + 1, 15252786, 14265137, 10, 10, true);
					graphics.setColor(9659137);
					graphics.drawRect(rowX, rowY, rowWidth, rowHeight);
					arrowSprite.setPosition(rowX + 3, rowY + 1);
					arrowSprite.paint(graphics);
					arrowSprite.setPosition(rowX + rowWidth - arrowSprite.getWidth() - 3, rowY + 1);
					arrowSprite.paint(graphics);
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					mainMenu.paint(graphics);
					barSprite.setPosition(screenWidth - barSprite.getWidth(), screenHeight - barSprite.getHeight());
					barSprite.setFrame(2);
					barSprite.paint(graphics);
					break;
				}
				if (screenSubState == 202) {
					// Update progress
					graphics.setColor(-16777216);
					graphics.setFont(font);
					graphics.drawString(strings[205], screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
					// Percent of the update transfer, e.g. 3 of 4 gives 75.
					graphics.drawString(progressDone * 100 / progressTotal + "%", screenWidth >> 1,
							(screenHeight >> 1) + (font.getHeight() + 1), Graphics.BASELINE | Graphics.HCENTER);
					if (isUpdating) {
						barSprite.setFrame(1);
						barSprite.setPosition(screenWidth - barSprite.getWidth() - 1, screenHeight - barSprite.getHeight());
						barSprite.paint(graphics);
					}
					break;
				}
				mainMenu.paint(graphics);
				switch (screenSubState) {
				case 28:
				case 29:
					infoMenu.setPosition(offsetX, offsetY);
					infoMenu.paint(graphics);
					break;
				default:
					break;
				}
				switch (screenSubState) {
				case 19:
				case 20:
				case 21:
				case 23:
				case 30:
				case 31:
				case 32:
				case 33:
				case 36:
				case 40:
				case 43:
				case 44:
				case 46:
				case 49:
				case 120:
				case 126:
				case 127:
				case 207:
				case 208:
					barSprite.setPosition(0, screenHeight - barSprite.getHeight());
					barSprite.setFrame(0);
					barSprite.paint(graphics);
					break;
				default:
					break;
				}
				// The right-hand bar frame is shown on every menu except 20 and 40.
				if (screenSubState != 20 && screenSubState != 40) {
					barSprite.setPosition(screenWidth - barSprite.getWidth(), screenHeight - barSprite.getHeight());
					barSprite.setFrame(2);
					barSprite.paint(graphics);
				}
				break;
			// Game
			case 7:
				game.paint(graphics);
				switch (screenSubState) {
				case 81:
					// Bar frame 3 is shown while the board accepts input, frame 0 otherwise.
					if (game.acceptsInput()) {
						barSprite.setPosition(0, screenHeight - barSprite.getHeight());
						barSprite.setFrame(3);
						barSprite.paint(graphics);
						break;
					}
					barSprite.setPosition(0, screenHeight - barSprite.getHeight());
					barSprite.setFrame(0);
					barSprite.paint(graphics);
					break;
				case 82:
					mainMenu.setPosition((screenWidth - mainMenu.getWidth()) / 2, (screenHeight - mainMenu.getHeight()) / 2);
					drawGradient(graphics, mainMenu.getX(), mainMenu.getY() - 3, mainMenu.getWidth(), mainMenu.getHeight() + 6,
							16508586, 16764006, 10, 10, true);
					graphics.setColor(14389033);
					graphics.drawRect(mainMenu.getX(), mainMenu.getY() - 3, mainMenu.getWidth(), mainMenu.getHeight() + 6);
					mainMenu.paint(graphics);
					barSprite.setPosition(0, screenHeight - barSprite.getHeight());
					barSprite.setFrame(0);
					barSprite.paint(graphics);
					barSprite.setPosition(screenWidth - barSprite.getWidth(), screenHeight - barSprite.getHeight());
					barSprite.setFrame(2);
					barSprite.paint(graphics);
					break;
				default:
					break;
				}
				break;
			// Interrupted game
			case 8:
				graphics.setColor(-1);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(-16777216);
				drawText(graphics, strings[10], centerX, screenHeight / 3, Graphics.TOP | Graphics.HCENTER, 1);
				barSprite.setFrame(0);
				barSprite.setPosition(1, screenHeight - barSprite.getHeight() - 1);
				barSprite.paint(graphics);
				break;
			case 9:
				graphics.setColor(-16777216);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				break;
			case 15:
				graphics.setColor(-1);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				switch (screenSubState) {
				case 63:
				case 68:
					sendingBar.stepThumb();
					sendingBar.paint(graphics);
					break;
				case 69:
					mainMenu.paint(graphics);
					barSprite.setFrame(0);
					barSprite.setPosition(0, screenHeight - barSprite.getHeight());
					barSprite.paint(graphics);
					break;
				default:
					break;
				}
				break;
			case 18:
				BoardGame.paintBackdrop(graphics);
				mainMenu.paint(graphics);
				nameInput.paint(graphics);
				break;
			case 204:
				BoardGame.paintBackdrop(graphics);
				mainMenu.setPosition(offsetX, offsetY);
				drawGradient(graphics, mainMenu.getX(), mainMenu.getY() - 3, mainMenu.getWidth(), mainMenu.getHeight() + 6,
						16508586, 16764006, 10, 10, true);
				graphics.setColor(14389033);
				graphics.drawRect(mainMenu.getX(), mainMenu.getY() - 3, mainMenu.getWidth(), mainMenu.getHeight() + 6);
				mainMenu.paint(graphics);
				barSprite.setPosition(0, screenHeight - barSprite.getHeight());
				barSprite.setFrame(0);
				barSprite.paint(graphics);
				if (screenSubState != 205) {
					barSprite.setFrame(2);
					barSprite.setPosition(screenWidth - barSprite.getWidth(), screenHeight - barSprite.getHeight());
					barSprite.paint(graphics);
				}
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Update dialog on top of the screen
		if (showDialog) {
			// The board background is tiled under the dialog once the board exists.
			if (game != null) {
				BoardGame.tileBackground(graphics);
			}
			drawGradient(graphics, 0, screenHeight / 4, screenWidth, screenHeight * 3 / 4, 16508586, 16764006, 10, 10, true);
			graphics.setColor(14389033);
			graphics.drawRect(0, screenHeight / 4, screenWidth - 1, screenHeight * 3 / 4 - 1);
			dialogMenu.setPosition((screenWidth - dialogMenu.getWidth()) / 2, screenHeight / 4 + 10);
			dialogMenu.paint(graphics);
			barSprite.setFrame(0);
			barSprite.setPosition(0, screenHeight - barSprite.getHeight());
			barSprite.paint(graphics);
			if (showDialog && dialogHasYes) {
				barSprite.setFrame(1);
				barSprite.setPosition(screenWidth - barSprite.getWidth(), screenHeight - barSprite.getHeight());
				barSprite.paint(graphics);
			}
		}
	}

	public final void keyPressed(int keyCode) {
		// During play keys go straight to handleKey on the event thread; in other states only the
		// latest code is kept and handled by update().
		switch (screenState) {
		case 7:
			hasQueuedKey = false;
			handleKey(keyCode, 0);
			return;
		default:
			hasQueuedKey = true;
			queuedKeyPressed = keyCode;
			return;
		}
	}

	public final void keyReleased(int keyCode) {
		// Same routing as keyPressed, as action 1.
		switch (screenState) {
		case 7:
			hasQueuedKey = false;
			handleKey(keyCode, 1);
			return;
		default:
			hasQueuedKey = true;
			queuedKeyReleased = keyCode;
			return;
		}
	}

	public final void keyRepeated(int keyCode) {
		// Same routing as keyPressed, as action 2.
		switch (screenState) {
		case 7:
			hasQueuedKey = false;
			handleKey(keyCode, 2);
			return;
		default:
			hasQueuedKey = true;
			queuedKeyRepeated = keyCode;
			return;
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// BACK returns to the canvas and the game type menu with param 2, which makes
		// leaveState(18) skip saving.
		if (command.getCommandType() == Command.BACK) {
			Main.display.setCurrent(canvasHost);
			canvasHost.setFullScreenMode(true);
			queueState(6, 21, 2, false);
			return;
		}
		// OK with a non-empty trimmed nick stores it in slot 2 and the settings, then opens menu
		// 19; an empty nick leaves the form open.
		if (command.getCommandType() == Command.OK && nickField.getString() != null && nickField.getString().trim().length() > 0) {
			BoardGame.savedData = nickField.getString().trim();
			game.saveSlot(2, false);
			Main.display.setCurrent(canvasHost);
			settings.put(nickKey, BoardGame.savedData);
			needsSettingsSave = true;
			canvasHost.setFullScreenMode(true);
			queueState(6, 19, 1, false);
		}
	}

	private void resetGameData() {
		// Loads slots 1 to 7 and 10 with true; loadProgress rises by 12 along the way.
		game.loadSlot(1, true);
		loadProgress++;
		game.loadSlot(2, true);
		loadProgress++;
		game.loadSlot(3, true);
		loadProgress += 2;
		game.loadSlot(4, true);
		loadProgress += 2;
		game.loadSlot(5, true);
		loadProgress += 2;
		game.loadSlot(6, true);
		loadProgress += 2;
		game.loadSlot(7, true);
		loadProgress += 2;
		game.loadSlot(10, true);
	}

	private void saveInitialData() {
		// Writes the settings record first, then slots 1 to 7, the slot flags (record 9), the play
		// count (record 10) and slot 10, in that order.
		saveLanguage();
		game.saveSlot(1, true);
		loadProgress++;
		game.saveSlot(2, true);
		loadProgress++;
		game.saveSlot(3, true);
		loadProgress += 2;
		game.saveSlot(4, true);
		loadProgress += 2;
		game.saveSlot(5, true);
		loadProgress += 2;
		game.saveSlot(6, true);
		loadProgress += 2;
		game.saveSlot(7, true);
		loadProgress += 2;
		saveEnabledSlots();
		savePlayCount();
		game.saveSlot(10, true);
	}

	private void saveLanguage() {
		// Stores the language in the settings record and counts one step of progress.
		settings.put(langKey, String.valueOf(languageId));
		saveRecord(buildSettingsXml(), 0);
		loadProgress++;
	}

	private void saveEnabledSlots() {
		// Three slots give text such as 1;0;0; with a ';' after every flag, matching the parser in
		// leaveState(1).
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < enabledSlots.length; i++) {
			buffer.append(enabledSlots[i] ? "1" : "0");
			buffer.append(";");
		}
		saveString(buffer.toString(), 8);
	}

	private void savePlayCount() {
		saveString(String.valueOf(playCount), 9);
	}

	private void setGamePaused(boolean paused) {
		if (game != null) {
			game.setPaused(paused);
		}
	}

	private void selectLanguage(String name) {
		// The name must be in langIndexes. Nothing changes when that language is already loaded;
		// otherwise strings reload, the bar labels update and the choice is saved.
		int id = ((Integer) langIndexes.get(name)).intValue();
		if (id != cachedLanguage) {
			cachedLanguage = id;
			languageId = id;
			loadStrings();
			textStyle = new SpriteFont(4, 4, 0);
			loadingBar.setProgressText(0, strings[19]);
			sendingBar.setProgressText(0, strings[190]);
			saveLanguage();
		}
	}

	/**
	 * Switches the music and updates the label of the music menu item
	 */
	private void setSound(boolean enabled, int index) {
		// The new label goes into the given row only when that row exists and has a component.
		// Music restarts with the menu track in state 6 and the theme track elsewhere, or stops
		// when sound is off.
		soundEnabled = enabled;
		String label = getMenuTitle(37);
		if (index >= 0 && index < mainMenu.getRows().length) {
			ComponentRow row = mainMenu.getRow(index);
			if (0 < row.getChildren().length) {
				row.getChild(0).setValue(label);
			}
		}
		if (soundEnabled) {
			if (screenState == 6) {
				startMusic(0);
				return;
			}
			startMusic(BoardGame.theme + 1);
			return;
		}
		startMusic(-1);
	}

	private String[] getMenuLabels(int menuId) {
		// The menu id must be registered; each child's title is resolved through getMenuTitle.
		int[] itemIds = (int[]) menuChildren.get(new Integer(menuId));
		String[] labels = new String[itemIds.length];
		for (int i = 0; i < itemIds.length; i++) {
			labels[i] = getMenuTitle(itemIds[i]);
		}
		return labels;
	}

	private int getMenuItemAt(final int mainMenuId, final int itemIdx) {
		// Returns -1 for ids without children, which handleKey reads as not a tree menu.
		int[] itemIds = (int[]) menuChildren.get(new Integer(mainMenuId));
		if (itemIds == null) {
			return -1;
		}
		return itemIds[itemIdx];
	}

	private int getParentMenu(final int menuId) {
		final Integer parent = (Integer) menuParents.get(new Integer(menuId));
		if (parent == null) {
			return -1;
		}
		return parent.intValue();
	}

	private int getIndexInParent(int menuId) {
		// Position of a menu among its parent's children: 0 when it has no parent, -1 if the
		// parent does not list it.
		int parentMenu = getParentMenu(menuId);
		if (parentMenu == -1) {
			return 0;
		}
		int[] itemIds = (int[]) menuChildren.get(new Integer(parentMenu));
		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] == menuId) {
				return i;
			}
		}
		return -1;
	}

	private void registerMenu(int parentId, int[] itemIds) {
		// Registering replaces the child list, and each child's parent link points to the last
		// parent that listed it.
		Integer parentKey = new Integer(parentId);
		if (menuChildren.containsKey(parentKey)) {
			menuChildren.remove(parentKey);
		}
		menuChildren.put(new Integer(parentId), itemIds);
		for (int i = 0; i < itemIds.length; i++) {
			Integer itemKey = new Integer(itemIds[i]);
			if (menuParents.containsKey(itemKey)) {
				menuParents.remove(itemKey);
			}
			menuParents.put(new Integer(itemIds[i]), new Integer(parentId));
		}
	}

	/**
	 * Processes queued keys, transitions and timed events
	 */
	public final void update() {
		// Queued keys are handled first, in press, release, repeat order, each reset to 998877
		// afterwards.
		if (hasQueuedKey) {
			if (queuedKeyPressed != 998877) {
				handleKey(queuedKeyPressed, 0);
				queuedKeyPressed = 998877;
			}
			if (queuedKeyReleased != 998877) {
				handleKey(queuedKeyReleased, 1);
				queuedKeyReleased = 998877;
			}
			if (queuedKeyRepeated != 998877) {
				handleKey(queuedKeyRepeated, 2);
				queuedKeyRepeated = 998877;
			}
		}
		// A queued transition takes this update's turn; the state's own tick runs only when none
		// is pending.
		if (hasQueuedTransition) {
			changeState(queuedState, queuedSubState, queuedParam, queuedRepeat);
		} else {
			switch (screenState) {
			case 1:
				// Configuration is done; the next state is entered on the loader thread.
				changeState(nextState, nextSubState, 1, true);
				break;
			case 4:
				// Logo: after animIntervalMs the curtain runs for 1000 ms and the splash follows;
				// at 500 ms animPercent is 500 * 100 / 1000 = 50.
				if (animRunning) {
					if (System.currentTimeMillis() - animStartTime > 1000L) {
						changeState(5, 0, 1, false);
						break;
					}
					animPercent = (int) ((System.currentTimeMillis() - animStartTime) * 100L) / 1000;
					break;
				}
				if (System.currentTimeMillis() - lastAnimTime > animIntervalMs) {
					animStartTime = System.currentTimeMillis();
					animRunning = true;
				}
				break;
			case 5:
				// The blink phase flips every five updates.
				blinkCounter++;
				if (blinkCounter >= 5) {
					blinkCounter = 0;
					blinkOn = !blinkOn;
				}
				break;
			case 6:
				mainMenu.update();
				break;
			case 7:
				switch (screenSubState) {
				case 81:
					game.update();
					if (game.isGameOver()) {
						// gameMode is the position chosen in the game type menu. Position 2
						// returns to that menu without recording a result.
						if (gameMode == 2) {
							changeState(6, 21, 1, true);
						} else {
							// Campaign games may unlock bonuses and the next level; the next level
							// unlocks only when the finished one was the highest unlocked.
							game.recordCellCounts();
							if (gameMode == 0 && !game.playerLost) {
								if (game.checkLevelUnlock()) {
									game.saveSlot(3, false);
									game.loadSlot(3, false);
								}
								// Unlocking the next level
								if (game.getLevel() + 1 == game.unlockedLevel) {
									game.unlockedLevel++;
									game.saveSlot(1, false);
								}
							}
							// Board state 37 sends the score by SMS first; sub-state 63 then picks
							// the next screen the same way as below.
							if (BoardGame.getState() == 37) {
								isLoading = true;
								queueState(15, 63, 1, false);
							} else if (gameMode == 1) {
								changeState(6, 20, 1, true);
							} else if (gameMode == 0 && game.playerLost) {
								changeState(6, 127, 2, true);
							} else if (gameMode == 0 && !game.playerLost) {
								// levelIndex is the level passed to startLevel. Reaching 20 shows
								// screen 129 instead of the next level; for example 19 + 1 >= 20.
								if (levelIndex + 1 >= 20) {
									changeState(6, 129, 1, true);
								} else {
									changeState(7, 81, 1, true);
								}
							}
						}
					}
					break;
				case 82:
					game.update();
					break;
				default:
					break;
				}
				break;
			case 10:
				// State 10 waits until frameCount becomes positive before loading starts.
				if (frameCount > 0L) {
					changeState(1, 0, 1, false);
				}
				break;
			case 15:
				switch (screenSubState) {
				case 63:
					// Waits until onResult clears isLoading; a delivered score continues like a
					// finished level, a failure shows error 69 with param 2.
					if (!isLoading) {
						if (hasAnswer) {
							if (gameMode == 0 && game.playerLost) {
								changeState(6, 127, 2, true);
							} else {
								levelIndex++;
								if (levelIndex >= 20) {
									changeState(6, 129, 1, true);
								} else {
									changeState(7, 81, 1, true);
								}
							}
						} else {
							changeState(15, 69, 2, false);
						}
					}
					break;
				case 68:
					if (!isLoading) {
						// A delivered purchase returns to the screen that opened the preview; a
						// failure shows error 69 with param 1.
						if (hasAnswer) {
							changeState(returnState, returnSubState, 1, false);
						} else {
							changeState(15, 69, 1, false);
						}
					}
					break;
				default:
					break;
				}
				break;
			case 18:
				nameInput.update();
				break;
			default:
				break;
			}
		}
		// A change of audio device pauses into state 8 from this update.
		if (audioDeviceChanged) {
			pauseGame(8);
			audioDeviceChanged = false;
		}
	}

	private void queueState(int state, int subState, int param, boolean repeat) {
		// A later call before the next update replaces the earlier one.
		hasQueuedTransition = true;
		this.queuedState = state;
		this.queuedSubState = subState;
		this.queuedParam = param;
		this.queuedRepeat = repeat;
	}

	/**
	 * Switches to the new state, either directly or in a loading thread
	 */
	private void changeState(int state, int subState, int param, boolean threaded) {
		// Inline: the hooks run now and the new state is committed afterwards, so hooks still see
		// the old screenState and screenSubState. Threaded: loading screen 0 is shown with
		// progress reset, and run() commits the state when the loader thread finishes.
		if (!threaded) {
			pendingState = state;
			previousState = screenState;
			pendingSubState = subState;
			previousSubState = screenSubState;
			pendingParam = param;
			performTransition();
			screenState = pendingState;
			screenSubState = subState;
			pendingState = -1;
			previousState = -1;
			pendingSubState = -1;
			previousSubState = -1;
			pendingParam = -1;
		} else {
			loadProgress = 0;
			previousState = screenState;
			// screenState is 0 during the load, but screenSubState keeps the old value until run()
			// ends.
			screenState = 0;
			pendingState = state;
			pendingSubState = subState;
			previousSubState = screenSubState;
			pendingParam = param;
			loaderThread = new Thread(this);
			loaderThread.start();
		}
		// Clears the queue flag, since update() has already applied the queued values.
		hasQueuedTransition = false;
	}

	private void performTransition() {
		// Reads the packed graphics file: an int count, then per entry a UTF name, a long byte
		// length and the raw bytes, stored at the index whose name plus .png matches.
		// DataInputStream adds no buffer, so reading the bytes through resourceStream keeps both
		// streams in step.
		String fileName = "/com/lannolor/game/graph.raw";
		spriteData = new byte[spriteNames.length][];
		try {
			InputStream resourceStream = fileName.getClass().getResourceAsStream(fileName);
			DataInputStream stream = new DataInputStream(resourceStream);
			for (int count = stream.readInt(); count > 0; count--) {
				String name = stream.readUTF();
				byte[] data = new byte[(int) stream.readLong()];
				int offset = 0;
				int read;
				do {
					// read may return fewer bytes than asked, so it repeats until the entry is
					// full or the stream ends.
					read = resourceStream.read(data, offset, data.length - offset);
					offset += read;
				} while (read != -1 && offset < data.length);
				for (int i = 0; i < spriteNames.length; i++) {
					if ((spriteNames[i] + ".png").equals(name)) {
						spriteData[i] = data;
					}
				}
			}
			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Same sub-state again: only reenterState runs. Same main state: the old sub-state is left
		// and re-entered and the new one entered. Otherwise old sub-state and state are left and
		// new state and sub-state entered, e.g. menu 6/20 to game 7/81 runs leave 20, leave 6,
		// reenter 6, enter 7, enter 81. A threaded change has screenState 0, so it takes the first
		// or last case.
		if (screenSubState != 0 && screenSubState == pendingSubState) {
			reenterState(previousSubState);
		} else if (screenState == pendingState) {
			leaveState(previousSubState);
			reenterState(previousSubState);
			enterState(pendingSubState);
		} else {
			leaveState(previousSubState);
			leaveState(previousState);
			reenterState(previousState);
			enterState(pendingState);
			enterState(pendingSubState);
		}
		// The raw bytes are dropped once the hooks have built what they need.
		freeSpriteData();
	}

	public final void run() {
		// Loader thread: after the hooks, the bar shows 100 for 600 ms before the new state is
		// committed and the pending values cleared.
		performTransition();
		loadProgress = 100;
		try {
			Thread.sleep(600L);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		screenState = pendingState;
		screenSubState = pendingSubState;
		loaderThread = null;
		pendingState = -1;
		previousState = -1;
		pendingSubState = -1;
		previousSubState = -1;
		pendingParam = -1;
	}

	public final void pauseGame(int reason) {
		// Remembers the screen and track, stops music, drops any queued transition and shows state
		// 8, whose key handler restores them.
		savedState = screenState;
		savedSubState = screenSubState;
		savedTrack = trackNo;
		if (soundEnabled) {
			startMusic(-1);
		}
		hasQueuedTransition = false;
		screenState = 8;
		setGamePaused(true);
	}

	public static void saveString(String value, int index) {
		// Record ids start at 1, so index n lives in record n + 1. A missing record is appended
		// with the next free id, which equals index + 1 only when every lower record exists, so
		// records must be created in index order. Text is stored in the platform's default
		// encoding.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("RMS_DATA", true);
			int numRecords = store.getNumRecords();
			byte[] bytes = value.getBytes();
			if (index + 1 > numRecords) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(index + 1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String loadString(int index) {
		// Returns the record as text, or null when the record is missing or the store fails.
		String result = null;
		try {
			RecordStore store = RecordStore.openRecordStore("RMS_DATA", true);
			byte[] record;
			if (index + 1 <= store.getNumRecords() && (record = store.getRecord(index + 1)) != null) {
				result = new String(record);
			}
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static int loadInt(int index) {
		// A missing or non-numeric record reads as 0.
		String value = loadString(index);
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	public static void drawGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor,
			int steps, int bands, boolean vertical) {
		// Splits both colours into channels and fills bands from top to bottom, blending linearly
		// by band index over steps: red 100 to 200 with 10 steps gives 130 in band 3.
		int fromRed = fromColor >> 16 & 0xff;
		int fromGreen = fromColor >> 8 & 0xff;
		int fromBlue = fromColor & 0xff;
		int toRed = toColor >> 16 & 0xff;
		int toGreen = toColor >> 8 & 0xff;
		int toBlue = toColor & 0xff;
		// Fixed point values with 10 fraction bits
		int stepsFixed = steps << 10;
		// Positions keep 10 fraction bits so rounding does not build up; each band is drawn one
		// pixel taller to avoid gaps. With height 46 and 10 steps a band is 4.6 pixels, starting
		// at offsets 0, 4, 9, 13 and so on, each 5 pixels tall.
		int yFixed = y << 10;
		int bandHeight = (height << 10) / steps;
		// Only the first bands of the steps bands are drawn; every caller shown passes 10 for
		// both, filling the whole height.
		for (int i = 0; i < bands; i++) {
			graphics.setColor(fromRed + (i * (toRed - fromRed) << 10) / stepsFixed,
					fromGreen + (i * (toGreen - fromGreen) << 10) / stepsFixed,
					fromBlue + (i * (toBlue - fromBlue) << 10) / stepsFixed);
			graphics.fillRect(x, yFixed >> 10, width, (bandHeight >> 10) + 1);
			yFixed += bandHeight;
		}
	}

	public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int style) {
		// Wraps to the screen width minus 4 and draws one line per font height downward from y.
		graphics.setFont(font);
		String[] lines = DialogBox.wrapText(text, screenWidth - 4, font);
		int length = lines.length;
		for (int i = 0; i < length; i++) {
			graphics.drawString(lines[i].trim(), x, y + i * font.getHeight(), anchor);
		}
	}

	public static void markSprite(boolean[] flags, int index) {
		// Indexes past the name list are ignored.
		if (index < spriteNames.length) {
			flags[index] = true;
		}
	}

	public static void loadSprites(int group, boolean[] flags) {
		// With the five-entry group table this test fails, so the loop over every name runs; it
		// sets loadProgress to i * 30 / 100, e.g. 30 at the hundredth name.
		if (7 < spriteGroupSizes.length) {
			int start = 0;
			for (int i = 0; i <= 7; i++) {
				start += spriteGroupSizes[i];
			}
			for (int i = start; i < start + spriteGroupSizes[7]; i++) {
				if (flags[i - start]) {
					ImageCache.load(spriteNames[i]);
				}
			}
			return;
		}
		for (int i = 0; i < spriteNames.length; i++) {
			if (flags[i]) {
				ImageCache.load(spriteNames[i]);
			}
			loadProgress = i * 30 / 100;
		}
	}

	private static void freeSpriteData() {
		// Needs spriteData allocated, as performTransition does before calling it.
		for (int i = 0; i < spriteData.length; i++) {
			spriteData[i] = null;
		}
		spriteData = null;
	}

	/**
	 * Stops the current music and starts the given track; -1 only stops
	 */
	public static void startMusic(int track) {
		try {
			// Any player is stopped, deallocated and closed before a new track starts; -1 only
			// records that nothing plays. A new track is created only while sound is on, loops
			// without end and gets the volume setting.
			if (trackNo != -1) {
				try {
					if (musicPlayer != null) {
						musicPlayer.stop();
						musicPlayer.deallocate();
						musicPlayer.close();
						musicPlayer = null;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (track == -1) {
				trackNo = -1;
			} else {
				Thread.sleep(50L);
				trackNo = track;
				if (soundEnabled) {
					try {
						InputStream trackStream = musicTracks.getClass().getResourceAsStream(musicTracks[track]);
						musicPlayer = Manager.createPlayer(trackStream, "audio/midi");
						musicPlayer.addPlayerListener(Main.mc.engine);
						musicPlayer.realize();
						musicPlayer.prefetch();
						musicPlayer.setLoopCount(-1);
						VolumeControl control = (VolumeControl) musicPlayer.getControl("VolumeControl");
						control.setLevel(volume);
						musicPlayer.start();
					} catch (MediaException ex) {
						ex.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			musicStarting = false;
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// Both device events set the flag that update() turns into a pause; stopped events are
		// ignored.
		if (event == "stopped") {
			return;
		}
		try {
			if (event == "deviceUnavailable") {
				audioDeviceChanged = true;
			}
			if (event == "deviceAvailable") {
				audioDeviceChanged = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadStrings() {
		// Reads an int count and that many UTF strings from the bundled string file; the new array
		// replaces strings only once fully read, so a failed read keeps the previous language. The
		// version then goes into strings[34] and, once a country is known, the operator's price
		// and currency into strings[210].
		try {
			String fileName = "/com/lannolor/game/strings.mas";
			InputStream resourceStream = fileName.getClass().getResourceAsStream(fileName);
			DataInputStream stream = new DataInputStream(resourceStream);
			int count = stream.readInt();
			String[] loaded = new String[count];
			for (int i = 0; i < count; i++) {
				loaded[i] = stream.readUTF();
			}
			stream.close();
			strings = loaded;
			strings[34] = replace(strings[34], "[Ver]", Main.version);

			// Inserting the SMS cost of the current operator
			String cost = null;
			if (currentGroup != null) {
				cost = currentOperator.price + " " + currentGroup.currency;
			}
			if (cost != null) {
				strings[210] = replace(strings[210], "[Cost]", cost);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static Sprite createSprite(int index) {
		// Frame size comes from spriteSizes; the reference pixel is set to the frame centre.
		Sprite sprite = new Sprite(ImageCache.getImage(spriteNames[index]), spriteSizes[index][0], spriteSizes[index][1]);
		sprite.setRefPixelPosition(sprite.getWidth() / 2, sprite.getHeight() / 2);
		return sprite;
	}

	public static void releaseSprite(int index) {
		ImageCache.release(spriteNames[index]);
	}

	/**
	 * Replaces the first occurrence of a placeholder
	 */
	public static String replace(String text, String placeholder, String value) {
		// Only the first occurrence is replaced: replace("a[X]b[X]", "[X]", "1") gives "a1b[X]";
		// text without the placeholder comes back unchanged.
		int index = text.indexOf(placeholder);
		StringBuffer buffer = new StringBuffer(text);
		if (index != -1) {
			buffer.delete(index, index + placeholder.length());
			buffer.insert(index, value);
		}
		return buffer.toString();
	}
}
