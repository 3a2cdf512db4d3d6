/*
 * Stands a local HTTP server in for the update link, points the engine's settings at it, and
 * triggers "Check for updates" from the main menu. The handler records each query pair in a map
 * and answers with a fixed settings XML. The test then checks the request fields, the merge of
 * settings and operator table, the saved record, and, once the server is stopped, the failure
 * dialog. @After stops the server only if the test has not already stopped it and set the field to
 * null.
 */
package com.lannolor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class UpdateCheckTest {
	private HeadlessGame game;
	private HttpServer server;

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop(0);
		}
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void replyMergedIntoSettingsAndFailureShowsCode() throws Exception {
		final Map<String, String> query = new HashMap<String, String>();
		final byte[] reply = ("<update><settings><version>9.9</version><bd><country n=\"Testland\" curr=\"EUR\" k=\"K\">"
				+ "<operator n=\"T\" id=\"t1\" sc=\"1\" pr=\"1\"><prefix>99</prefix></operator></country></bd></settings></update>")
				.getBytes(StandardCharsets.UTF_8);
		// Port 0 gets a free port from the system; the link is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			for (String pair : exchange.getRequestURI().getQuery().split("&")) {
				// Each pair is split at its first '=', so a value may itself contain '='.
				query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		String link = "http://localhost:" + server.getAddress().getPort() + "/update";

		game = HeadlessGame.start();
		game.toMainMenu();
		Hashtable settings = (Hashtable) game.get(game.engine(), "settings");
		// Set after start-up so that the request goes to the local server instead of the
		// configured link.
		settings.put("updatelink", link);
		checkForUpdates();

		assertEquals("news", query.get("req"));
		assertEquals("1.1", query.get("ver"));
		assertEquals("1000-0001", query.get("si"));
		assertEquals("1.67.5", query.get("gv"));
		assertEquals("9.9", settings.get("version"));
		// The reply's table replaces the whole table, so only Testland remains.
		assertEquals("[Testland]", ((Hashtable) game.get(game.engine(), "operatorGroups")).keySet().toString());
		assertEquals(Boolean.TRUE, game.get(game.engine(), "dialogHasYes"));
		// No: the update cleared the operator, so the choice comes first; leaving it saves the settings.
		game.key(20);
		assertTrue(game.waitFor(204, 205, 5000));
		game.key(53);
		assertTrue(game.waitFor(6, 20, 5000));
		String saved = (String) game.call(game.engine(), "loadString", 0);
		// Record 0 now holds the merged settings, with the new version and table and without the
		// old Germany entry.
		assertTrue(saved, saved.contains("<version>9.9</version>") && saved.contains("Testland") && !saved.contains("Germany"));

		server.stop(0);
		server = null;
		// With the server gone the request fails: the dialog shows code -1 and has no yes option,
		// and 19 closes it.
		checkForUpdates();
		String text = "";
		for (Object row : (Object[]) game.call(game.get(game.engine(), "dialogMenu"), "getRows")) {
			text += game.call(row, "getChild", 0) + " ";
		}
		assertTrue(text, text.contains("code: -1"));
		assertEquals(Boolean.FALSE, game.get(game.engine(), "dialogHasYes"));
		// OK returns to the main menu: the operator picked in this run is still known.
		game.key(19);
		assertTrue(game.waitFor(6, 20, 5000));
		assertEquals(Boolean.FALSE, game.get(game.engine(), "showDialog"));
	}

	/** Main menu item 4, "Check for updates", then waits for the dialog. */
	private void checkForUpdates() throws Exception {
		for (int i = 0; i < 3; i++) {
			game.key(17);
		}
		game.key(53);
		// Polls showDialog every 50 ms for up to 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (!((Boolean) game.get(game.engine(), "showDialog")).booleanValue()) {
			assertTrue("no dialog", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
