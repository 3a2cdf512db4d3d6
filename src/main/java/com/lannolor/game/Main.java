/*
 * Starts the game: reads tuning properties from the application descriptor, creates the Host
 * canvas once, then shows it and pauses the game on every start or resume. Static fields expose
 * the display, this MIDlet and the Host. sendSms reports its outcome back to the Host's engine
 * from its own thread.
 */
package com.lannolor.game;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Main extends MIDlet {
	public static String	version				= "1.67.5";
	private boolean		started				= false;

	public static Display	display;
	public static Main	main;
	
	public static Host mc;

	public Main() {
		super();
	}
	
	public void setView(Displayable view){
            // Sends the back key's release to the Host before the screen changes.
            mc.keyReleased(Host.getBackKey());
		display.setCurrent(view);
	}
	public Displayable getMainView(){
		return mc;
	}
	public void startApp() {
		String temp = getAppProperty("MIDlet-Version");
		if (null != temp) {
			version = temp;
		}

		temp = getAppProperty("Sound-Volume-Percentage");
		if(null != temp) {
			try {
				int value = Integer.parseInt(temp.toLowerCase());

				// Clamps the value to 10 to 90; e.g. 5 becomes 10 and 95 becomes 90, while a
				// non-number falls to 50 in the catch.
				if(value <= 10) {
					value = 10;
				} else if(value >= 90) {
					value = 90;
				}

				GameCanvas.volume = value;
			} catch(Exception e) {
				GameCanvas.volume = 50;
				e.printStackTrace();
			}
		}

		temp = getAppProperty("Vibration");
		if(temp != null) {
			// Case is ignored, so "ON" also enables vibration.
			GameCanvas.vibrationEnabled = (temp.toLowerCase().compareTo("on") == 0);
		}

		if (!started) {
			main = this;
			display = Display.getDisplay(this);
			
			mc = new Host();
			
			started = true;
		} else {
			// On a resume, a new game thread is started only when Host asked for a restart; the
			// flag is cleared first so this happens once per request.
			if(Host.restartPending) {
				Host.restartPending = false;
			    mc.thread = new Thread(mc);
			    mc.thread.start();
			}
		}

		display.setCurrent(mc);

		mc.pauseGame();
	}

	public void pauseApp() {
		mc.pauseGame();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void exitMidlet() {
		destroyApp(true);
	}

	/**
	 * Sends text as an SMS to number (and port, when not null) on a thread of its own, then reports
	 * to the engine: 0 when sent, -1 when not.
	 */
	public void sendSms(final String text, final String number, final String port) {
		new Thread() {
			public void run() {
				int result;
				try {
					MessageConnection connection = (MessageConnection) Connector.open("sms://" + number + (port != null ? ":" + port : ""));
					TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
					message.setPayloadText(text);
					connection.send(message);
					connection.close();
					result = 0;
				} catch (Exception e) {
					e.printStackTrace();
					result = -1;
				}
				// Called on the sending thread, not the UI thread.
				mc.engine.onResult(result);
			}
		}.start();
	}
}
