/*
 * Checks start-up: reaching the main menu, what later starts read back from the record store, and
 * how operator tables are parsed, matched and listed. A restart passes game.rms to a new
 * HeadlessGame so records carry over. @After stops the last instance and clears the SMSC property
 * that one test sets, so it cannot leak into other tests. The two operator tests wait for state
 * 204/205 and then swap in their own table through the operators helper.
 */
package com.lannolor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	private HeadlessGame game;

	@After
	public void stop() throws Exception {
		System.clearProperty("wireless.messaging.sms.smsc");
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void startReachesMainMenu() throws Exception {
		game = HeadlessGame.start();
		game.toMainMenu();
		// Play, Ranks, Options, Check for updates, Exit
		assertEquals(5, ((Object[]) game.call(game.get(game.engine(), "mainMenu"), "getRows")).length);
		// The operator answered at first start puts its price in the SMS cost text.
		String cost = game.get(game.get(game.engine(), "currentOperator"), "price") + " "
				+ game.get(game.get(game.engine(), "currentGroup"), "currency");
		// Table string 210 is the SMS cost text; its [Cost] placeholder must have been replaced by
		// price, a space and the currency.
		String text = ((String[]) game.get("GameCanvas", "strings"))[210];
		assertTrue(text, text.contains(cost) && text.indexOf("[Cost]") < 0);
	}

	@Test
	public void secondStartReadsSaveSlots() throws Exception {
		game = HeadlessGame.start();
		game.toMainMenu();
		assertEquals(1, game.get(game.engine(), "playCount"));
		// Writes "3" to record 1; the next start reads it back as unlockedLevel 3.
		game.call(game.engine(), "saveString", "3", 1);
		game.stop();
		game = HeadlessGame.start(game.rms);
		game.toMainMenu();
		assertEquals(2, game.get(game.engine(), "playCount"));
		// Record 9 follows the start count: "2" after the second start here, and "1" after the
		// start-over below.
		assertEquals("2", game.call(game.engine(), "loadString", 9));
		assertEquals(3, game.get(game.get(game.engine(), "game"), "unlockedLevel"));
		game.stop();

		// A build whose config carries another gsid (and its nick) starts over: every slot is
		// written afresh.
		File config = new File(StartTest.class.getResource("/config.cfg").toURI());
		// The bundled bytes are kept so that the finally block restores the classpath file, which
		// is edited in place, even if the start fails.
		byte[] bundled = Files.readAllBytes(config.toPath());
		try {
			Files.write(config.toPath(), new String(bundled, "UTF-8").replace("<gsid></gsid>", "<gsid>7</gsid><nick>Bo</nick>").getBytes("UTF-8"));
			game = HeadlessGame.start(game.rms);
			game.toMainMenu();
		} finally {
			Files.write(config.toPath(), bundled);
		}
		assertEquals(0, game.get(game.get(game.engine(), "game"), "unlockedLevel"));
		// The start-over rewrites the slots: unlocked level 0, record 8 "1;0;0;", record 9 "1",
		// and the nick taken from the config into settings.
		assertEquals("1;0;0;", game.call(game.engine(), "loadString", 8));
		assertEquals("1", game.call(game.engine(), "loadString", 9));
		assertEquals("Bo", ((Hashtable) game.get(game.engine(), "settings")).get("nick"));
	}

	@Test
	public void operatorMatchedByLongestPrefix() throws Exception {
		game = HeadlessGame.start();
		assertTrue(game.waitFor(204, 205, 10000));
		// Tried against SMSC +4917650000: prefixes 4, 4917 (A), 49176, 491 (B), 49 and 491765 (C)
		// all match its digits, and 4918 (D) does not. C wins with 491765, six digits, although A
		// and B appear first.
		operators("<c n=\"Land\" curr=\"EUR\" k=\"K\">"
				+ "<o n=\"A\" id=\"a\" sc=\"1\" pr=\"1\"><p>4</p><p>4917</p></o>"
				+ "<o n=\"B\" id=\"b\" sc=\"2\" pr=\"1\"><p>49176</p><p>491</p></o>"
				+ "<o n=\"C\" id=\"c\" sc=\"3\" pr=\"1\"><p>49</p><p>491765</p></o>"
				+ "<o n=\"D\" id=\"d\" sc=\"4\" pr=\"1\"><p>4918</p></o></c>");
		System.setProperty("wireless.messaging.sms.smsc", "+4917650000");
		assertEquals(Boolean.TRUE, game.call(game.engine(), "matchOperatorBySmsc"));
		assertEquals("c", game.get(game.get(game.engine(), "currentOperator"), "id"));
	}

	@Test
	public void countryListAToZ() throws Exception {
		game = HeadlessGame.start();
		assertTrue(game.waitFor(204, 205, 10000));
		// The countries are listed out of order on purpose; showMenu(205) must list them from A to
		// Z.
		String[] names = { "Norway", "Austria", "Zambia", "Germany", "Chile", "Brazil" };
		String xml = "";
		for (String name : names) {
			xml += "<c n=\"" + name + "\" curr=\"EUR\" k=\"K\"><o n=\"O\" id=\"o\" sc=\"1\" pr=\"1\"><p>1</p></o></c>";
		}
		operators(xml);
		game.call(game.engine(), "showMenu", 205);
		Object[] rows = (Object[]) game.call(game.get(game.engine(), "mainMenu"), "getRows");
		String list = "";
		for (Object row : rows) {
			list += game.call(row, "getChild", 0) + ",";
		}
		assertEquals("Austria,Brazil,Chile,Germany,Norway,Zambia,", list);
	}

	/** Replaces the engine's operator table with the countries in xml (the layout of config.cfg's bd). */
	private void operators(String xml) throws Exception {
		// The parser class is taken through game.cls, and the text is wrapped in bd as config.cfg
		// does.
		Object bd = game.call(game.cls("unnamed.XmlParser").newInstance(), "parse", new StringReader("<bd>" + xml + "</bd>"));
		((Hashtable) game.get(game.engine(), "operatorGroups")).clear();
		game.call(game.engine(), "parseOperators", bd);
	}
}
