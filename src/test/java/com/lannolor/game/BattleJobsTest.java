package com.lannolor.game;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * Battle, its pause menu and interruption screen, and the SMS jobs (score, theme purchase), walked
 * with engine keys through GameCanvas. Battle keys are short taps: the release follows the press
 * before the next frame, as a quick click does on a phone.
 */
public class BattleJobsTest {
	private HeadlessGame game;
	private Object bg;

	@After
	public void stop() throws Exception {
		Connection.sending = false;
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void battlePlayedByKeysEndsInTheResultAndTheMenu() throws Exception {
		quickBattle();
		assertTrue(waitBoard(2));               // the intro closes
		// Ships start at (5, 5) along x; this walk puts the fleet apart on the left and bottom.
		taps(53, 15, 15, 53, 18, 18, 18, 18, 18, 15, 15, 15, 15, 15, 53, 18, 18, 18, 18, 18, 15, 15, 15, 53,
				18, 18, 18, 18, 18, 15, 53, 18, 18, 18, 18, 18, 17, 53, 18, 18, 18, 18, 18, 17, 17, 17, 53,
				18, 18, 18, 17, 17, 17, 53, 18, 17, 17, 17, 53, 16, 16, 16, 16, 17, 17, 17, 17, 53);
		Object player = game.get(bg, "player"), computer = game.get(bg, "opponent");
		assertEquals(10, game.get(player, "currentShipIndex"));
		assertTrue(waitBoard(4));

		short[][] grid = (short[][]) game.get(computer, "grid");
		short[][] own = (short[][]) game.get(player, "grid");
		int mx = 0;
		while (grid[mx][5] == 1) mx++;          // a miss first
		int[] shot = { 5, 5 };
		assertTrue(fire(shot, mx, 5));
		assertEquals(3, grid[mx][5]);
		assertTrue(shotCells(own) > 0);         // the turn passed: the computer has fired back
		Object ship = ((Object[]) game.get(computer, "ships"))[9]; // one cell
		int x = (Integer) game.call(ship, "getStartX"), y = (Integer) game.call(ship, "getStartY");
		int before = shotCells(own);
		assertTrue(fire(shot, x, y));
		assertEquals(5, grid[x][y]);            // sunk, and the player fires again:
		assertEquals(before, shotCells(own));   // the computer has not shot meanwhile
		game.set("GameCanvas", "cheatUnlocked", Boolean.TRUE);
		taps(51);                               // '3' wins the rest
		assertFalse(game.get(bg, "playerLost") == Boolean.TRUE);
		assertTrue((Integer) game.get(bg, "awardCount") > 0);
		toScoreQuestion();                      // win text, summary with its countdown
		assertTrue((Integer) game.call(bg, "getScore") > 0);
		game.key(20);                           // no score SMS
		expect(6, 20);
	}

	@Test
	public void pauseMenuAndInterruption() throws Exception {
		quickBattle();
		assertTrue(waitBoard(2));               // the intro closes
		game.key(19);
		expect(7, 82);
		assertTrue(game.get(bg, "paused") == Boolean.TRUE);
		// the in-game menu size: the screen less 10 pixels, centred
		assertEquals(game.get("GameCanvas", "screenWidth"), 10 + ((Integer) game.call(game.get(game.engine(), "mainMenu"), "getWidth")).intValue());
		boolean sound = game.get("GameCanvas", "soundEnabled") == Boolean.TRUE;
		game.key(17);
		game.key(17);
		game.key(53);                           // Sound toggles in place
		assertEquals(!sound, game.get("GameCanvas", "soundEnabled"));
		game.key(15);
		game.key(15);
		game.key(53);                           // Continue
		expect(7, 81);
		assertFalse(game.get(bg, "paused") == Boolean.TRUE);

		taps(53);                               // place a ship, then restart
		assertEquals(1, game.get(game.get(bg, "player"), "currentShipIndex"));
		game.key(19);
		expect(7, 82);
		game.key(17);
		game.key(53);                           // Restart
		expect(7, 81);
		bg = game.get(game.engine(), "game");
		assertEquals(0, game.get(game.get(bg, "player"), "currentShipIndex"));

		game.call(game.get("Main", "mc"), "hideNotify");
		expect(8, -1);
		game.call(game.get("Main", "mc"), "showNotify");
		assertEquals(8, game.state());
		game.key(19);
		expect(7, 81);
		assertFalse(game.get(bg, "paused") == Boolean.TRUE);

		assertTrue(waitBoard(2));
		game.key(19);
		expect(7, 82);
		game.key(17);
		game.key(17);
		game.key(17);
		game.key(53);                           // Main menu
		expect(6, 20);
	}

	@Test
	public void themePurchaseAndScoreSmsEndOnTheErrorScreen() throws Exception {
		start();
		game.key(53);                           // Play
		expect(6, 21);
		game.key(53);                           // Continue
		expect(6, 19);
		game.key(53);                           // Campaign
		expect(6, 30);
		game.key(17);
		game.key(53);                           // Pirates (locked)
		expect(3, 61);
		game.key(19);                           // buy
		expect(15, 69);
		String text = "" + game.call(game.call(game.get(game.engine(), "mainMenu"), "getRow", 0), "getChild", 0);
		assertTrue(text, text.endsWith(" / code: -1"));
		game.key(19);
		expect(6, 30);
		assertFalse(((boolean[]) game.get(game.engine(), "enabledSlots"))[1]);
		assertEquals("1;0;0;", game.call("GameCanvas", "loadString", 8));

		game.key(20);
		expect(6, 19);
		game.key(17);
		game.key(53);                           // Quick battle
		expect(7, 81);
		bg = game.get(game.engine(), "game");
		game.set("GameCanvas", "cheatUnlocked", Boolean.TRUE);
		taps(53, 49);                           // intro; '1' places the fleet
		assertTrue(waitBoard(4));
		taps(51);                               // '3' wins
		toScoreQuestion();
		game.key(19);                           // send the score
		expect(15, 69);
		assertEquals("1", game.call("GameCanvas", "loadString", 10)); // games not yet reported
		game.key(19);                           // goes on as after a sent score: the next battle
		expect(7, 81);
		assertEquals(1, game.get(game.engine(), "levelIndex"));
	}

	@Test
	public void themeBoughtBySmsUnlocksAndTheTextCarriesItsCheck() throws Exception {
		start();
		game.key(53);                           // Play, Continue, Campaign, Pirates (locked)
		expect(6, 21);
		game.key(53);
		expect(6, 19);
		game.key(53);
		expect(6, 30);
		game.key(17);
		game.key(53);
		expect(3, 61);
		Connection.sending = true;
		game.key(19);                           // buy: the send succeeds
		expect(6, 30);
		assertTrue(((boolean[]) game.get(game.engine(), "enabledSlots"))[1]);
		assertEquals("1;1;0;", game.call("GameCanvas", "loadString", 8));

		Object engine = game.engine();
		assertEquals("sms://" + game.get(game.get(engine, "currentOperator"), "shortCode"), Connection.address);
		String sms = Connection.text, keyword = (String) game.get(game.get(engine, "currentGroup"), "keyword");
		assertTrue(sms, sms.startsWith(keyword.toUpperCase() + " ") && sms.contains(" SK2 "));
		int nr = sms.indexOf(" NR");
		byte[] checked = sms.substring(0, nr).getBytes();
		int crc = (Integer) game.call(game.cls("unnamed.Checksum").newInstance(), "compute", checked, 0, checked.length, 0);
		String alphabet = "72y42XdFbko8Gz2ImQkdD2MFjfbZVdUXuu6KIEb5tjLKmixsLHFDINZ5xLZTYZ";
		String check = "" + alphabet.charAt((int) ((crc & 0xffffffffL) % 62)) + alphabet.charAt((int) (((crc & 0xffffffffL) >> 9) % 62));
		assertEquals(sms, " NR" + check.toUpperCase(), sms.substring(nr, nr + 5));
	}

	private void start() throws Exception {
		game = HeadlessGame.start();
		game.toMainMenu();
		game.set("BoardGame", "savedData", "Bo"); // a name, so Play's Continue is open
	}

	private void quickBattle() throws Exception {
		start();
		game.key(53);
		expect(6, 21);
		game.key(53);
		expect(6, 19);
		game.key(17);
		game.key(53);
		expect(7, 81);
		bg = game.get(game.engine(), "game");
	}

	/**
	 * Short taps: press and release at once, then wait until the board has taken the key. A key
	 * still pending (19 opening the pause menu also reaches the board) is taken first, since the
	 * frame that reads a key clears the pending one when it ends.
	 */
	private void taps(int... codes) throws Exception {
		for (int code : codes) {
			for (int i = 0; i < 2; i++) {
				for (int n = 0; n < 50 && game.get(bg, "keyPending") == Boolean.TRUE; n++) {
					Thread.sleep(10);
				}
				if (i == 0) {
					game.call(game.engine(), "keyPressed", code);
					game.call(game.engine(), "keyReleased", code);
				}
			}
		}
	}

	/** Moves the computer board's cursor from at to (x, y) with the arrows and fires; false at the end. */
	private boolean fire(int[] at, int x, int y) throws Exception {
		for (; at[0] < x; at[0]++) taps(16);
		for (; at[0] > x; at[0]--) taps(18);
		for (; at[1] < y; at[1]++) taps(17);
		for (; at[1] > y; at[1]--) taps(15);
		taps(53);
		return waitBoard(4);
	}

	private void toScoreQuestion() throws Exception {
		for (int i = 0; i < 100 && ((Integer) game.call("BoardGame", "getState")).intValue() != 36; i++) {
			taps(53);
			Thread.sleep(20);
		}
		assertEquals(36, game.call("BoardGame", "getState"));
	}

	/** Waits for the board state, closing award dialogs (25) on the way; false at the game's end. */
	private boolean waitBoard(int state) throws Exception {
		for (int i = 0; i < 600; i++) {
			int s = ((Integer) game.call("BoardGame", "getState")).intValue();
			if (s == state && game.get(bg, "shotInProgress") == Boolean.FALSE) {
				return true;                    // a shot is over once the board takes keys again
			}
			if (s == 20) {
				return false;
			}
			if (s == 25 || s == 6) {
				taps(53);
			}
			Thread.sleep(20);
		}
		return false;
	}

	private static int shotCells(short[][] grid) {
		int n = 0;
		for (short[] column : grid) {
			for (short cell : column) {
				n += cell >= 3 ? 1 : 0;
			}
		}
		return n;
	}

	private void expect(int state, int subState) throws Exception {
		assertTrue("at " + game.state() + "/" + game.subState(), game.waitFor(state, subState, 10000));
	}
}
