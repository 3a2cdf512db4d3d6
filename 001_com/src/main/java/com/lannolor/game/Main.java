package com.lannolor.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	public static String	version				= "1.67.5";
	private boolean		started				= false;

	public static Display	display;
	public static Main	main;
	
	public static GameDisplay mc;

	public Main() {
		super();
	}
	
	public void setView(Displayable view){
            // The back key is released on the game display before the view switches.
            mc.keyReleased(GameDisplay.getBackKey());
		display.setCurrent(view);
	}
	public Displayable getMainView(){
		return mc;
	}
	public void startApp() {
		// Application properties are reread on every startApp, resumes included, and override the
		// defaults.
		String temp = getAppProperty("MIDlet-Version");
		if (null != temp) {
			version = temp;
		}

		temp = getAppProperty("Sound-Volume-Percentage");
		if(null != temp) {
			try {
				int value = Integer.parseInt(temp.toLowerCase());

				// Volume is clamped to 10..90, so 5 becomes 10 and 95 becomes 90. A non-numeric
				// value sets 50.
				if(value <= 10) {
					value = 10;
				} else if(value >= 90) {
					value = 90;
				}

				GameScreen.volume = value;
			} catch(Exception e) {
				GameScreen.volume = 50;
				e.printStackTrace();
			}
		}

		temp = getAppProperty("Vibration");
		if(temp != null) {
			// Only "on", in any letter case, enables it. Any other value disables it.
			GameScreen.musicLoop = (temp.toLowerCase().compareTo("on") == 0);
		}

		if (!started) {
			main = this;
			display = Display.getDisplay(this);
			
			mc = new GameDisplay();
			
			started = true;
		} else {
			// On resume a new game thread starts only when a restart is pending. The flag is
			// cleared first, so the thread starts once.
			if(GameDisplay.restartPending) {
				GameDisplay.restartPending = false;
			    mc.thread = new Thread(mc);
			    mc.thread.start();
			}
		}

		display.setCurrent(mc);

		mc.refresh();
	}

	public void pauseApp() {
		mc.refresh();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void exitMidlet() {
		destroyApp(true);
	}
}
