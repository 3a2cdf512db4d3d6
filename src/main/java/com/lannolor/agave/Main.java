/*
 * Abstract MIDlet holding a single instance, the Display and a KeyMapper. The first startApp
 * fetches the Display and starts the mapper's thread. setView forwards the mapper's current key
 * before switching screens, so startApp must have run first. The static has* checks and
 * getImageType report fixed values.
 */
package com.lannolor.agave;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public abstract class Main extends MIDlet {
	public static final int	IMAGE_MIDP20			= 1;
	public static final int	IMAGE_MIDP10			= 2;
	public static final int	IMAGE_NOKIA				= 3;
	
	public static final int	CANVAS					= 1;
	public static final int	GAMECANVAS				= 2;
	public static final int	FULLGAMECANVAS			= 3;
	public static final int	NOKIACANVAS				= 4;

	/**
	 * Set by the constructor, so getInstance returns the most recently constructed Main.
	 */
	private static Main		instance;
	
        
    /**
     * Separates the first startApp from later resumes.
     */
    private boolean started=false;    
	private static Display	display;
	private final KeyMapper	keyMapper				= new KeyMapper();

        
	public Main() {
		instance = this;
	}

	public static Main getInstance() {
		return instance;
	}

	public void startApp() {
		if(!started) {
                    started = true;
                    display = Display.getDisplay(this);
                    keyMapper.startThread();
		} else {
                    // On a resume, clears the current screen.
                    display.setCurrent(null);
		}
	}

	public void pauseApp() {
		
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void exitMidlet() {
		destroyApp(true);
	}

	public void setView(Displayable view) {
		keyMapper.handleKey(keyMapper.getCurrentKey());
		display.setCurrent(view);
	}
	
	public Displayable getMainView() {
		return null;
	}

	public static final boolean hasServiceRepaintsSupport() { return false; }

	public static final boolean hasLandscapeSupport() { return false; }

	public static final boolean hasCommandsSupport() { return false; }
	
	public static final boolean hasTouchScreenSupport() { return false; }

	public static final boolean hasExtendedKeyboardSupport() { return false; }
	
	public static final boolean hasManualInterruptionSupport() { return false; }

	public static final boolean hasBackBufferSupport() { return false; }
	
	public static final boolean hasClipRectFix() { return false; }
	
	public static final boolean hasImageSizeFix() { return false; }
	
	public static final boolean hasGarbageCollectorFix() { return false; }
	
	/**
	 * Returns 0, which matches none of the IMAGE_ constants.
	 */
	public static final int getImageType() { return 0; }
        
}
