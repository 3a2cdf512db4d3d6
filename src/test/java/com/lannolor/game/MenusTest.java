/*
 * Drives a headless game through its menus with key codes and checks engine fields, read by
 * reflection, after each step. Each test starts a HeadlessGame and goes to the main menu. The
 * @After hook stops whichever instance the field holds last, so a test that restarts part-way
 * through (reusing game.rms) has only the new instance to stop. The keys helper sends codes and
 * then blocks until state 6 with the given sub-state. The menu and row helpers read the engine's
 * mainMenu, whose rows keep their text as child 0.
 */
package com.lannolor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Options (operator, sound, help, reset), kept progress, the ranks ladder, the cheat and exit. */
public class MenusTest {
	/**
	 * Replaced when a test restarts the game, so stop() always reaches the running instance.
	 */
	private HeadlessGame game;

	@After
	public void stop() throws Exception {
		// Stays null if HeadlessGame.start threw before the assignment.
		if (game != null) {
			game.stop();
		}
	}

	/** Presses the keys, then waits for the menu state 6/sub. */
	private void keys(int sub, int... codes) throws Exception {
		for (int code : codes) {
			game.key(code);
		}
		// The failure message carries the state and sub-state actually reached, so a wrong path
		// shows where the menu ended up rather than just a timeout.
		assertTrue("no 6/" + sub + ", at " + game.state() + "/" + game.subState(), game.waitFor(6, sub, 5000));
	}

	private Object menu() throws Exception {
		return game.get(game.engine(), "mainMenu");
	}

	private String row(int i) throws Exception {
		// String.valueOf turns a null child into "null" instead of throwing.
		return String.valueOf(game.call(game.call(menu(), "getRow", i), "getChild", 0));
	}

	@Test
	public void optionsOperatorSoundHelpAndReset() throws Exception {
		game = HeadlessGame.start();
		game.toMainMenu();
		Object board = game.get(game.engine(), "game");
		// Progress is seeded before the options menu opens (level 5, 3 bonuses), so the reset
		// below has values to keep on "no" and clear on "yes".
		game.set(board, "unlockedLevel", 5);
		game.set("BoardGame", "bonusCount", 3);
		// From Play, two presses of 17 reach the third main-menu row (Options, by StartTest's
		// list), and 53 opens it as sub-state 33, where each later step returns.
		keys(33, 17, 17, 53);
		// Operator: Austria, Germany -> Net One, Net Two
		keys(207, 17, 17, 53);
		keys(208, 17, 53);
		keys(33, 17, 53);
		// Picking the second operator of the second list yields id de2.
		assertEquals("de2", game.get(game.get(game.engine(), "currentOperator"), "id"));
		// The choice is written to record 0 at once; the index must be greater than 0 because the
		// saved XML does not begin with that tag.
		assertTrue(new String((byte[]) game.call("GameCanvas", "loadRecord", 0), "UTF-8").indexOf("<operatorid>de2<") > 0);
		// Help has three texts
		keys(23, 17, 17, 17, 53);
		assertEquals(3, ((Object[]) game.call(menu(), "getRows")).length);
		// Code 20 leaves help and returns to the options menu.
		keys(33, 20);
		// Reset asks; no keeps the progress, yes clears it
		keys(33, 15, 15, 15);
		game.key(53);
		assertTrue(game.waitFor(3, 112, 5000));
		// Code 20 answers the question with no, so level 5 must still be there.
		keys(33, 20);
		assertEquals(5, game.get(board, "unlockedLevel"));
		game.key(53);
		assertTrue(game.waitFor(3, 112, 5000));
		// Code 19 answers yes: the level and bonus count drop to 0, and saved string 3 becomes
		// "0", so the cleared progress also survives a restart.
		keys(33, 19);
		assertEquals(0, game.get(board, "unlockedLevel"));
		assertEquals(0, game.get("BoardGame", "bonusCount"));
		assertEquals("0", game.call("GameCanvas", "loadString", 3));
		// Sound toggles in place (last: starting the music may hold the frame loop)
		String[] s = (String[]) game.get("GameCanvas", "strings");
		keys(33, 17, 53);
		assertEquals(Boolean.TRUE, game.get("GameCanvas", "soundEnabled"));
		// The sound row is relabelled in place from table strings 3 and 16, and the menu stays at
		// sub-state 33 instead of being rebuilt elsewhere.
		assertEquals(s[3] + " " + s[16], row(1));
	}

	@Test
	public void ladderCheatAndProgressKeptAcrossRestart() throws Exception {
		game = HeadlessGame.start();
		game.toMainMenu();
		Object board = game.get(game.engine(), "game");
		game.set("BoardGame", "savedData", "Ann");
		// Slot 2 persists savedData ("Ann"), and slot 7 persists cellCounts after [2][3] is set to
		// 4; both are checked after the restart.
		game.call(board, "saveSlot", 2, false);
		((int[][]) game.get("BoardGame", "cellCounts"))[2][3] = 4;
		game.call(board, "saveSlot", 7, false);
		// Rank 0: the player's row is last, focused and in view
		keys(22, 17, 53);
		// At rank 0 the player's row is index 1 and shows the name over table string 153.
		assertLadderRow(1, "Ann\n" + ((String[]) game.get("GameCanvas", "strings"))[153]);
		// About, then 8776
		keys(20, 20);
		keys(33, 17, 53);
		keys(24, 17, 17, 17, 17, 53);
		// On the about screen (sub-state 24) the [Ver] placeholder has already been replaced.
		assertFalse(row(0).indexOf("[Ver]") >= 0);
		// The digits typed stay on sub-state 24 and set cheatUnlocked.
		keys(24, 56, 55, 55, 54);
		assertEquals(Boolean.TRUE, game.get("GameCanvas", "cheatUnlocked"));
		// The enabled-slot flags are saved before stopping, and the restart reuses the same rms
		// store, so every value asserted below comes from records.
		game.call(game.engine(), "saveEnabledSlots");
		game.stop();

		game = HeadlessGame.start(game.rms);
		game.toMainMenu();
		board = game.get(game.engine(), "game");
		// After the restart the game holds level 19 and 9 bonuses, the name, cellCounts[2][3] = 4
		// and enabledSlots[2] = true.
		assertEquals(19, game.get(board, "unlockedLevel"));
		assertEquals(9, game.get("BoardGame", "bonusCount"));
		assertEquals("Ann", game.get("BoardGame", "savedData"));
		assertEquals(4, ((int[][]) game.get("BoardGame", "cellCounts"))[2][3]);
		assertEquals(true, ((boolean[]) game.get(game.engine(), "enabledSlots"))[2]);
		// Rank 9: the player's row is first
		keys(22, 17, 53);
		assertLadderRow(0, "Ann\n" + ((String[]) game.get("GameCanvas", "strings"))[144]);
	}

	/**
	 * Checks the selection, the row text, and that the row lies wholly inside the content area.
	 * Example: originY 40 and scrollY -20 give top 20; with contentY 10, contentHeight 100 and a
	 * row height of 30, 20 >= 10 and 50 <= 110 both pass.
	 */
	private void assertLadderRow(int index, String text) throws Exception {
		Object menu = menu();
		assertEquals(index, game.call(menu, "getSelectedIndex"));
		assertEquals(text, row(index));
		Object row = game.call(menu, "getRow", index);
		int top = (Integer) game.call(row, "getOriginY") + (Integer) game.get(menu, "scrollY");
		int contentY = (Integer) game.call(menu, "getContentY");
		assertTrue(top >= contentY && top + (Integer) game.call(row, "getHeight") <= contentY + (Integer) game.call(menu, "getContentHeight"));
	}

	@Test
	public void exitAsksThenQuits() throws Exception {
		game = HeadlessGame.start();
		game.toMainMenu();
		// Four presses of 17 from Play reach the fifth row, Exit, and 53 opens its question, state
		// 3/113.
		game.key(17);
		game.key(17);
		game.key(17);
		game.key(17);
		game.key(53);
		assertTrue(game.waitFor(3, 113, 5000));
		// Declining returns to the main menu with Exit, index 4, still selected, so a second 53
		// asks again.
		keys(20, 20);
		assertEquals(4, game.call(menu(), "getSelectedIndex"));
		game.key(53);
		assertTrue(game.waitFor(3, 113, 5000));
		// Code 19 confirms: Main.mc's thread must end within 5 s, and Host.stopRequested must be
		// set.
		game.key(19);
		Thread thread = (Thread) game.get(game.get("Main", "mc"), "thread");
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertEquals(Boolean.TRUE, game.get("Host", "stopRequested"));
	}
}
