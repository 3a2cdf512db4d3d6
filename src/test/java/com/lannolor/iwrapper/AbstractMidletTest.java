/*
 * Checks that AbstractMidlet passes its calls on to the IManager given through
 * setIManagerReference. RecordingManager appends a token for each call to one buffer, so comparing
 * the buffer checks both which manager methods ran and in what order. Game is the smallest
 * concrete subclass. The expected string shows that a declined website request records only the
 * request, while an accepted one is followed by switchApp(null, true).
 */
package com.lannolor.iwrapper;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class AbstractMidletTest {

	/** Records every call it receives, in order. */
	static class RecordingManager implements IManager {
		/**
		 * Tokens end with ';', so the whole call sequence can be compared as one string.
		 */
		final StringBuffer calls = new StringBuffer();
		/**
		 * The result myPlatformRequest gives; false until the test sets it.
		 */
		boolean acceptPlatformRequest;

		public void startApp() { }
		public void pauseApp() { }
		public void destroyApp(boolean unconditional) { }
		public Display getDisplay() { return null; }
		public void notifyLanguageChange(int languageCode) { calls.append("lang ").append(languageCode).append(';'); }
		public void notifyAudioChange(boolean audioStatus) { calls.append("audio ").append(audioStatus).append(';'); }
		public IData getIData(String childId) { return null; }
		public void switchApp(String id, boolean needStart) { calls.append("switch ").append(id).append(' ').append(needStart).append(';'); }
		/**
		 * Returns a value derived from the key, which shows that the midlet hands the manager's
		 * result back.
		 */
		public String getAppProperty(String key) { calls.append("property ").append(key).append(';'); return "value of " + key; }
		public boolean myPlatformRequest(String qqLink) { calls.append("request ").append(qqLink).append(';'); return acceptPlatformRequest; }
		public void sendSms(String number, String message, String port) { calls.append("sms ").append(number).append(' ').append(message).append(' ').append(port).append(';'); }
		public void cancelSms() { calls.append("cancel;"); }
		public boolean setSmsPort(String key) { calls.append("port ").append(key).append(';'); return true; }
	}

	static class Game extends AbstractMidlet {
		public void startApp() { }
		public void pauseApp() { }
		public void destroyApp(boolean unconditional) { }
		public IData getIData() { return null; }
		public void invoke() { }
	}

	@Test
	public void forwardsCallsToItsManager() {
		RecordingManager manager = new RecordingManager();
		Game game = new Game();
		game.setIManagerReference(manager);

		assertEquals("value of MIDlet-Version", game.getAppProperty("MIDlet-Version"));
		game.sendSms("1234", "SCORE 100", "5000");
		game.goToWebsite("http://localhost/declined");
		manager.acceptPlatformRequest = true;
		game.goToWebsite("http://localhost/accepted");

		assertEquals("property MIDlet-Version;sms 1234 SCORE 100 5000;"
				+ "request http://localhost/declined;"
				+ "request http://localhost/accepted;switch null true;", manager.calls.toString());
	}
}
