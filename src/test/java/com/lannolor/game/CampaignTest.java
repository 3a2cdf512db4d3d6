package com.lannolor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/**
 * Campaign, quick battle, tutorial and the name form (tqmhost "0": Play shows Continue / New game),
 * walked with engine keys. A level is played to its end with the game's cheat keys ('1' places the
 * fleet, '3' wins, '7' loses), so GameCanvas runs its own end-of-game handling.
 */
public class CampaignTest {
	private HeadlessGame game;

	@After
	public void stop() throws Exception {
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void campaignWinUnlocksNextLevelAndLevel20EndsIt() throws Exception {
		start();
		game.key(53);                           // Play
		expect(6, 21);
		game.key(53);                           // New game (no name yet)
		nameForm("okCommand", "Ann");
		expect(6, 19);
		game.key(53);                           // Campaign
		expect(6, 30);
		game.key(53);                           // first theme
		expect(6, 126);
		game.key(53);                           // New game (no progress: no question)
		expect(6, 127);
		game.key(53);                           // Level 1
		expect(7, 81);
		Object bg = game.get(game.engine(), "game");

		finish(true);
		expect(7, 81); // the next level follows at once
		assertEquals(1, game.call(bg, "getLevel"));
		assertEquals(2, game.get(bg, "unlockedLevel"));
		assertEquals("2", game.call("GameCanvas", "loadString", 1));
		assertEquals("0", game.call("GameCanvas", "loadString", 3));

		finish(true);                           // level 2 promotes the rank
		expect(7, 81);
		assertEquals(3, game.get(bg, "unlockedLevel"));
		assertEquals("1", game.call("GameCanvas", "loadString", 3));

		finish(false);                          // a loss: back to the level list, nothing unlocked
		expect(6, 127);
		assertEquals(3, game.get(bg, "unlockedLevel"));
		assertEquals(2, game.call(game.get(game.engine(), "mainMenu"), "getSelectedIndex"));
		game.key(20);                           // Back keeps the theme, not the focused level row
		expect(6, 126);
		assertEquals(0, game.get(game.engine(), "selectedSlot"));

		game.set(bg, "unlockedLevel", 20);
		game.key(53);                           // Continue
		expect(6, 127);
		game.call(game.get(game.engine(), "mainMenu"), "setFocus", 19);
		game.key(53);                           // Level 20
		expect(7, 81);
		assertEquals(0, game.get("BoardGame", "theme"));
		finish(true);
		expect(6, 129);
		game.key(20);
		expect(6, 20);
	}

	@Test
	public void quickBattleAndTutorialReturnToTheirMenus() throws Exception {
		start();
		game.set("BoardGame", "savedData", "Bo"); // a name, so Continue is open
		game.key(53);                           // Play
		expect(6, 21);
		game.key(53);                           // Continue
		expect(6, 19);
		game.key(17);
		game.key(53);                           // Quick battle
		expect(7, 81);
		assertEquals(1, game.get(game.get(game.engine(), "game"), "mode"));
		finish(false);
		expect(6, 20);

		game.key(53);
		expect(6, 21);
		game.key(53);
		expect(6, 19);
		game.key(17);
		game.key(17);
		game.key(53);                           // Tutorial
		expect(7, 81);
		assertEquals(2, game.get(game.get(game.engine(), "game"), "mode"));
		finish(false);
		expect(6, 21);
		assertEquals("0", game.call("GameCanvas", "loadString", 1));
	}

	@Test
	public void nameFormBackKeepsProgressAndOkSavesTheName() throws Exception {
		start();
		Object bg = game.get(game.engine(), "game");
		game.set(bg, "unlockedLevel", 5);
		game.call(bg, "saveSlot", 1, false);
		game.key(53);                           // Play
		expect(6, 21);
		game.key(53);                           // New game: progress exists, so a question first
		expect(3, 131);
		game.key(19);
		nameForm("cancelCommand", "");
		expect(6, 21);
		assertEquals(5, game.get(bg, "unlockedLevel"));
		assertEquals("5", game.call("GameCanvas", "loadString", 1));

		game.key(53);
		expect(3, 131);
		game.key(19);
		nameForm("okCommand", " A&<n> ");
		expect(6, 19);
		assertEquals("A&<n>", game.call("GameCanvas", "loadString", 2));
		assertEquals("0", game.call("GameCanvas", "loadString", 1)); // a new game starts over
		// The saved settings read back as the next start reads them, nick and all.
		Hashtable settings = (Hashtable) game.get(game.engine(), "settings");
		settings.clear();
		game.call(game.engine(), "loadSettings", game.call("GameCanvas", "loadRecord", 0));
		assertEquals("A&<n>", settings.get("nick"));
		assertEquals(game.get(game.get(game.engine(), "currentOperator"), "id"), settings.get("operatorid"));
	}

	private void expect(int state, int subState) throws Exception {
		assertTrue("at " + game.state() + "/" + game.subState(), game.waitFor(state, subState, 10000));
	}

	private void start() throws Exception {
		game = HeadlessGame.start();
		game.toMainMenu();
	}

	/** Waits for the name Form, types text and chooses the command as the LCDUI would. */
	private void nameForm(String command, String text) throws Exception {
		expect(18, 128);
		Thread.sleep(300);                      // the Form's show events
		assertEquals(18, game.state());
		game.call(game.get(game.engine(), "nickField"), "setString", text);
		game.call(game.engine(), "commandAction", game.get(game.engine(), command), game.get(game.engine(), "nickForm"));
	}

	/** Plays the running level to its end with the cheat keys and declines sending the score. */
	private void finish(boolean win) throws Exception {
		game.set("GameCanvas", "cheatUnlocked", Boolean.TRUE);
		for (int i = 0; i < 40 && game.state() == 7; i++) {
			int s = ((Integer) game.call("BoardGame", "getState")).intValue();
			game.key(s == 2 ? 49 : s == 4 ? (win ? 51 : 55) : s == 36 ? 20 : 53);
		}
	}
}
