/*
 * Runs the game on a full-screen MIDP canvas: the constructor copies the screen size into
 * GameCanvas's static fields, creates the engine and starts a thread whose run loop fires key
 * repeats, calls engine.update, repaints and sleeps so each pass takes at least 62 ms. Device key
 * events pass through mapKeyCode, which turns codes stored in keyMap into the engine's own codes;
 * buildKeyMap fills keyMap by probing candidate codes with getGameAction and getKeyName, then with
 * model-based defaults. showNotify and hideNotify pause the engine unless GameCanvas's screen
 * states rule it out, and setting stopRequested ends the loop and exits the MIDlet.
 */
package com.lannolor.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class Host extends javax.microedition.lcdui.game.GameCanvas
implements Runnable, CommandListener {
    /**
     * Checked at the top of each loop pass in run; once true the loop ends, and run then calls
     * startMusic if sound is on and exits the MIDlet.
     */
    public static boolean stopRequested = false;
    public static boolean restartPending = false;
    public GameCanvas engine;
    /**
     * Work time of the last frame in milliseconds as measured by run, replaced by 62 when a frame
     * took over 500 ms or when run sleeps to fill out the frame.
     */
    private static int frameTime = 0;
    
    public Thread thread;
    private boolean paused = false;
    
    /**
     * Key-repeat state shared between the event callbacks and the run thread: keyPressed sets all
     * four fields, keyReleased clears keyHeld, and run reads them to fire keyRepeated.
     */
    private int lastKeyCode;
    private long lastKeyTime;
    private boolean keyHeld;
    /**
     * True from a press until its first repeat, so the first repeat waits repeatDelay and later
     * ones wait repeatInterval.
     */
    private boolean repeatPending;
    /**
     * Delays in milliseconds, checked once per loop pass with a strict greater-than, so the real
     * spacing rounds up to whole passes: with 62 ms passes the first repeat comes after about 9
     * passes (558 ms) and later ones about every 2 passes (124 ms).
     */
    private static int repeatDelay = 500;
    private static int repeatInterval = 100;
    /**
     * Ten slots of device key codes, with Integer.MAX_VALUE meaning unset; the slot where a code
     * sits decides what mapKeyCode returns: slot 0 gives 18, 1 gives 15, 2 gives 16, 3 gives 17, 4
     * gives 21, 5 gives 19, 6 gives 20, 7 gives 22, 8 gives 31 and 9 gives 32.
     */
    private final int[] keyMap = new int[10];
    
    private final int[][] keyTable = new int[20][3];
    private final int[] keyCounts = new int[20];

    public Host() {
        // False keeps key events flowing to keyPressed and keyReleased instead of suppressing
        // them.
        super(false);
        setFullScreenMode(true);
        // The engine's field initialisers read the screen size, so it is set first.
        updateScreenSize();
        this.engine = new GameCanvas(this);
        // The thread starts at once and its loop calls engine.update, so engine has to be assigned
        // before this line.
        this.thread = new Thread(this);
        this.thread.start();
    }
    
    /**
     * Device code of the back (right soft) key, the one mapKeyCode turns into 20.
     */
    public static int getBackKey() {
        return Main.mc.keyMap[6];
    }

    /**
     * Integer halves give the centre, so an odd width such as 175 gives centerX 87.
     */
    public final void updateScreenSize() {
        GameCanvas.screenWidth = this.getWidth();
        GameCanvas.screenHeight = this.getHeight();
        GameCanvas.centerX = GameCanvas.screenWidth / 2;
        GameCanvas.centerY = GameCanvas.screenHeight / 2;
    }
    
    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * The platform passes the new size as arguments; it is stored the same way as in
     * updateScreenSize.
     */
    protected final void sizeChanged(int newWidth, int newHeight) {
        GameCanvas.screenWidth = newWidth;
        GameCanvas.screenHeight = newHeight;
        GameCanvas.centerX = newWidth / 2;
        GameCanvas.centerY = newHeight / 2;
    }

    public final void run() {
        while (!stopRequested) {
            int keyCode = this.lastKeyCode;
            if (this.keyHeld) {
                long currentTime = System.currentTimeMillis();
                // The first repeat after a press waits repeatDelay and later ones wait
                // repeatInterval, each measured from lastKeyTime, which moves forward on every
                // repeat.
                if (this.repeatPending) {
                    if (currentTime - this.lastKeyTime > Host.repeatDelay) {
                        this.repeatPending = false;
                        this.lastKeyTime = currentTime;
                        this.engine.keyRepeated(this.mapKeyCode(keyCode));
                    }
                } else if (currentTime - this.lastKeyTime > Host.repeatInterval) {
                    this.lastKeyTime = currentTime;
                    this.engine.keyRepeated(this.mapKeyCode(keyCode));
                }
            }
            // Timing starts after repeat handling, so time spent in keyRepeated is not counted in
            // the frame time.
            long start = System.currentTimeMillis();
            // An exception from update is printed and the loop goes on, so one failing frame does
            // not end the thread, and frameCount still advances.
            try {
                this.engine.update();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            GameCanvas.frameCount += 1L;
            repaint();
            // serviceRepaints waits until paint has run, so the measured frame time covers both
            // update and drawing.
            serviceRepaints();
            int frameTime = (int)(System.currentTimeMillis() - start);
            // A frame over 500 ms counts as exactly 62 and gets no sleep; a frame from 62 to 500
            // ms gets none either, since rest is then zero or negative.
            if (frameTime > 500) {
                Host.frameTime = 62;
            } else {
                Host.frameTime = frameTime;
            }
            long rest;
            // Pads each pass to 62 ms: a 20 ms pass leaves rest 42 and sleeps 42 ms, giving about
            // 16 passes per second.
            if ((rest = 62 - Host.frameTime) > 0L) {
                Host.frameTime = 62;
                try {
                    Thread.sleep(rest);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Runs once, after the loop has ended.
        if (GameCanvas.soundEnabled) {
            GameCanvas.startMusic(-1);
        }
        Main.main.exitMidlet();
    }
    
    public final void paint(Graphics g) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        // The whole screen is cleared to black (colour 0) under a full clip before the engine
        // draws, and paint exceptions are printed so the next frame still paints.
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        try {
            this.engine.paint(g);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void keyPressed(int keyCode) {
        // Recording the key here starts the repeat timer in run, and repeatPending makes the first
        // repeat wait repeatDelay.
        this.lastKeyCode = keyCode;
        this.keyHeld = true;
        this.repeatPending = true;
        this.lastKeyTime = System.currentTimeMillis();
        this.engine.keyPressed(this.mapKeyCode(keyCode));
    }

    public final void keyReleased(int keyCode) {
        // Only releasing the most recently pressed key stops the repeats, so releasing an earlier
        // key while a later one is held leaves them going.
        if (keyCode == this.lastKeyCode) {
            this.keyHeld = false;
        }
        this.engine.keyReleased(this.mapKeyCode(keyCode));
    }

    public final void pauseGame() {
        // No pause is requested while the current or pending screen state or sub state is one of
        // the listed values. Otherwise the engine is paused with 8. For the name form (18) the
        // pending state is read first: its hideNotify arrives while changeState is finishing.
        if (!(GameCanvas.screenState == 8 || GameCanvas.screenState == 10 || GameCanvas.screenState == 1 || GameCanvas.screenState == 0 || GameCanvas.screenState == 15 || GameCanvas.pendingState == 15 || GameCanvas.pendingState == 18 || GameCanvas.screenState == 18 || GameCanvas.screenSubState == 202 || GameCanvas.pendingSubState == 202)) {
            // pauseGame does nothing while engine is still null.
            if (this.engine != null) {
                this.engine.pauseGame(8);
            }
        }
    }
    
    public final void showNotify() {
        this.pauseGame();
    }

    public final void hideNotify() {
        this.pauseGame();
    }

    /**
     * Searches slots 0 to 9 in order and stops at the first match, so a code stored in two slots
     * maps by the lower slot; a code found in no slot leaves index at Integer.MAX_VALUE, matches
     * no case and comes back unchanged.
     */
    private int mapKeyCode(int keyCode) {
        int index = Integer.MAX_VALUE;
        int i = 0;
        while (i < 10) {
            if (this.keyMap[i] == keyCode) {
                index = i;
                break;
            }
            ++i;
        }
        switch (index) {
            case 0: {
                keyCode = 18;
                break;
            }
            case 1: {
                keyCode = 15;
                break;
            }
            case 2: {
                keyCode = 16;
                break;
            }
            case 3: {
                keyCode = 17;
                break;
            }
            case 4: {
                keyCode = 21;
                break;
            }
            case 5: {
                keyCode = 19;
                break;
            }
            case 6: {
                keyCode = 20;
                break;
            }
            case 7: {
                keyCode = 22;
                break;
            }
            case 8: {
                keyCode = 31;
                break;
            }
            case 9: {
                keyCode = 32;
            }
        }
        return keyCode;
    }
    
    /**
     * Fills keyMap in three steps, and each step fills only slots that are still unset, so earlier
     * matches win: it probes the fixed list of candidate codes by game action and by key name,
     * swaps slots 5 and 6 in one case, then fills the gaps from defaults chosen by the device
     * model. With every slot unset, mapKeyCode passes all codes through unchanged.
     */
    public final void buildKeyMap(String model, boolean logKeys, boolean isSony) {
        // All ten slots start unset, so calling this again rebuilds the map from scratch.
        int i = 0;
        while (i < 10) {
            this.keyMap[i] = Integer.MAX_VALUE;
            ++i;
        }
        i = 0;
        while (i < 20) {
            int j = 0;
            while (j < 3) {
                this.keyTable[i][j] = Integer.MAX_VALUE;
                ++j;
            }
            ++i;
        }
        i = 0;
        while (i < 20) {
            this.keyCounts[i] = 0;
            ++i;
        }
        // Candidates are probed in this order, and each slot keeps the first code assigned to it,
        // so codes earlier in the list take precedence.
        int[] keyCodes = new int[]{'z', 'P', 30, 29, 28, 27, 26, 25, 24, 23, 22,
                21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5,
                4, 3, 2, 1, 0, - 1, - 4, - 2, - 3, - 5, - 6, - 7, - 8, - 9,
                - 10, - 16, - 11, - 12, - 13, - 14, - 15, - 17, - 18, - 19, - 20, - 21, 
                - 22, - 23, - 24, - 25, - 26, - 27, - 28, - 29, - 30, - 59, - 60, - 61, - 62,
                - 202, - 203, - 204};
        i = 0;
        while (i < keyCodes.length) {
            // multiple stays true throughout, so a clear or delete key found below fills slot 9.
            boolean multiple = true;
            int keyCode = keyCodes[i];
            int gameAction = Integer.MAX_VALUE;
            String keyText = "n/a";
            boolean actionOk = false;
            boolean nameOk = false;
            // getGameAction and getKeyName throw for codes the device lacks; the exception is
            // ignored and the matching flag stays false, so that probe has no effect for this
            // code.
            try {
                gameAction = this.getGameAction(keyCode);
                actionOk = true;
            }
            catch (Exception ex) {
            }
            try {
                keyText = this.getKeyName(keyCode).toLowerCase();
                nameOk = true;
            }
            catch (Exception ex) {
            }
            // Game-action pass, skipped for digit, star and pound codes: the MIDP constants UP
            // (1), LEFT (2), DOWN (6), RIGHT (5) and FIRE (8) fill slots 1, 0, 3, 2 and 4, which
            // mapKeyCode turns into 15, 18, 17, 16 and 21. Direction keys whose name contains
            // selection or wybor, or whose name could not be read and so stays n/a, are skipped,
            // as are fire keys named soft, call, send, confirm or space.
            if (actionOk && gameAction != Integer.MAX_VALUE && !Host.isNumericKey(keyCode)) {
                switch (gameAction) {
                    case 1: {
                        if (this.isKeySet(1) || Host.contains(keyText, "selection") || Host.contains(keyText, "wybor") || Host.contains(keyText, "n/a")) break;
                        this.keyMap[1] = keyCode;
                        break;
                    }
                    case 2: {
                        if (this.isKeySet(0) || Host.contains(keyText, "selection") || Host.contains(keyText, "wybor") || Host.contains(keyText, "n/a")) break;
                        this.keyMap[0] = keyCode;
                        break;
                    }
                    case 6: {
                        if (this.isKeySet(3) || Host.contains(keyText, "selection") || Host.contains(keyText, "wybor") || Host.contains(keyText, "n/a")) break;
                        this.keyMap[3] = keyCode;
                        break;
                    }
                    case 5: {
                        if (this.isKeySet(2) || Host.contains(keyText, "selection") || Host.contains(keyText, "wybor") || Host.contains(keyText, "n/a")) break;
                        this.keyMap[2] = keyCode;
                        break;
                    }
                    case 8: {
                        if (this.isKeySet(4) || Host.contains(keyText, "soft") || Host.contains(keyText, "call") || Host.contains(keyText, "send") || Host.contains(keyText, "confirm") || Host.contains(keyText, "space")) break;
                        this.keyMap[4] = keyCode;
                    }
                }
            }
            // Name pass on the lower-cased key name; exactly one of three branches applies: names
            // with soft, names without selection or wybor, and names with selection or wybor.
            if (nameOk && keyText != null && !keyText.equals("n/a") && !isNumericKey(keyCode)) {
                // Soft keys: a name with 1 or left fills slot 5; a name with 2, 4 or right fills
                // slot 6; a name with 3 fills slot 7, except code -8, which fills slot 8 instead.
                if (Host.contains(keyText, "soft")) {
                    if (!this.isKeySet(5)) {
                        if (Host.contains(keyText, "1")) { this.keyMap[5] = keyCode; }
                        else if (Host.contains(keyText, "left")) { this.keyMap[5] = keyCode; }
                    }
                    if (!this.isKeySet(6)) {
                        if (Host.contains(keyText, "2")) { this.keyMap[6] = keyCode; }
                        else if (Host.contains(keyText, "4")) { this.keyMap[6] = keyCode; }
                        else if (Host.contains(keyText, "right")) { this.keyMap[6] = keyCode; }
                    }
                    if (this.isKeySet(7)) {} else if (Host.contains(keyText, "3") && keyCode != -8) { this.keyMap[7] = keyCode; }
                    if (!this.isKeySet(8)) {
                        if (Host.contains(keyText, "3") && keyCode == -8) { this.keyMap[8] = keyCode; }
                    }
                } else if (!Host.contains(keyText, "selection") && !Host.contains(keyText, "wybor")) {
                    // Only the first matching branch of this chain applies, so a name containing
                    // action is never tried as a plain left or right arrow.
                    if (Host.contains(keyText, "action")) {
                        if (!this.isKeySet(5)) {
                            if (Host.contains(keyText, "left")) { this.keyMap[5] = keyCode; }
                        }
                        if (!this.isKeySet(6)) {
                            if (Host.contains(keyText, "right")) { this.keyMap[6] = keyCode; }
                        }
                    } else if (Host.contains(keyText, "game")) {
                        if (!this.isKeySet(5)) {
                            // Searching from index 4 skips the letters of game when the name
                            // starts with it: for game a, the a at index 1 is passed over and the
                            // one at index 5 fills slot 5, while game b has no a from index 4 on
                            // and fills only slot 6.
                            if (Host.containsFrom(keyText, "a", 4)) { this.keyMap[5] = keyCode; }
                        }
                        if (!this.isKeySet(6)) {
                            if (Host.containsFrom(keyText, "b", 4)) { this.keyMap[6] = keyCode; }
                        }
                    } else if (Host.contains(keyText, "z")) {
                        if (!this.isKeySet(7)) {
                            this.keyMap[7] = keyCode;
                        }
                    } else if (!this.isKeySet(4) && (Host.contains(keyText, "navi-center") || Host.contains(keyText, "center") || Host.contains(keyText, "select"))) {
                        this.keyMap[4] = keyCode;
                    } else if (!this.isKeySet(0) && Host.contains(keyText, "left") && !Host.contains(keyText, "action")) {
                        this.keyMap[0] = keyCode;
                    } else if (!this.isKeySet(2) && Host.contains(keyText, "right") && !Host.contains(keyText, "action")) {
                        this.keyMap[2] = keyCode;
                    } else if (!this.isKeySet(1) && Host.contains(keyText, "up") && !Host.contains(keyText, "side") && !Host.contains(keyText, "scroll") && !Host.contains(keyText, "vol") && !Host.contains(keyText, "flip")) {
                        this.keyMap[1] = keyCode;
                    } else if (!this.isKeySet(3) && Host.contains(keyText, "down") && !Host.contains(keyText, "side") && !Host.contains(keyText, "scroll") && !Host.contains(keyText, "vol") && !Host.contains(keyText, "flip")) {
                        this.keyMap[3] = keyCode;
                    } else if (!this.isKeySet(8) && (Host.contains(keyText, "end") || Host.contains(keyText, "on/off") || Host.contains(keyText, "back") || Host.contains(keyText, "call"))) {
                        this.keyMap[8] = keyCode;
                    } else if ((multiple && !this.isKeySet(9) || !multiple && !this.isKeySet(8)) && (Host.contains(keyText, "clear") || Host.contains(keyText, "del") || keyText.equals("c") && gameAction == 0)) {
                        if (multiple) {
                            this.keyMap[9] = keyCode;
                        } else {
                            this.keyMap[8] = keyCode;
                            this.keyMap[9] = keyCode;
                        }
                    }
                } else {
                    // Names containing selection or wybor fill only slots 5 and 6: left or lewo
                    // gives slot 5, right or prawo gives slot 6.
                    if (!(this.isKeySet(5) || !Host.contains(keyText, "left") && !Host.contains(keyText, "lewo"))) { this.keyMap[5] = keyCode; }
                    if (!this.isKeySet(6) && (Host.contains(keyText, "right") || Host.contains(keyText, "prawo"))) { this.keyMap[6] = keyCode; }
                }
            }
            ++i;
        }
        // Fallback type is 1 when the lower-cased model contains sony or ericsson, 2 when it
        // contains nokia, and 0 otherwise, including a null model.
        int type = 0;
        if (model != null) {
            String loModel = model.toLowerCase();
            if (Host.contains(loModel, "sony") || Host.contains(loModel, "ericsson")) {
                type = 1;
            } else if (Host.contains(loModel, "nokia")) {
                type = 2;
            }
        }
        // When probing put exactly -6 in slot 5 and -7 in slot 6 and left slots 7 to 9 empty, the
        // two are swapped, so -6 maps to 20 and -7 maps to 19.
        if (this.keyMap[7] == Integer.MAX_VALUE && this.keyMap[8] == Integer.MAX_VALUE && this.keyMap[9] == Integer.MAX_VALUE && this.keyMap[5] == -6 && this.keyMap[6] == -7) {
            int swap = this.keyMap[5];
            this.keyMap[5] = this.keyMap[6];
            this.keyMap[6] = swap;
        }
        // Only unset slots are filled. Types 1 and 2 give slots 0 to 6 the same defaults, type 1
        // also gives slot 8 the code -11, type 0 fills nothing, and slots 7 and 9 get no default.
        int slot = 0;
        while (slot < this.keyMap.length) {
            if (!this.isKeySet(slot)) {
                int key = Integer.MAX_VALUE;
                switch (type) {
                    case 1: {
                        switch (slot) {
                            case 0: {
                                key = -3;
                                break;
                            }
                            case 2: {
                                key = -4;
                                break;
                            }
                            case 1: {
                                key = -1;
                                break;
                            }
                            case 3: {
                                key = -2;
                                break;
                            }
                            case 6: {
                                key = -7;
                                break;
                            }
                            case 5: {
                                key = -6;
                                break;
                            }
                            case 4: {
                                key = -5;
                            }
                        }
                        if (!this.isKeySet(8)) {
                            // This break leaves the type switch with key already set by the slot
                            // switch; only slot 8 goes on to the -11 assignment.
                            if (slot != 8) break;
                            key = -11;
                        }
                        break;
                    }
                    case 2: {
                        switch (slot) {
                            case 0: {
                                key = -3;
                                break;
                            }
                            case 2: {
                                key = -4;
                                break;
                            }
                            case 1: {
                                key = -1;
                                break;
                            }
                            case 3: {
                                key = -2;
                                break;
                            }
                            case 6: {
                                key = -7;
                                break;
                            }
                            case 5: {
                                key = -6;
                                break;
                            }
                            case 4: {
                                key = -5;
                            }
                        }
                        break;
                    }
                }
                if (key != Integer.MAX_VALUE) {
                    this.keyMap[slot] = key;
                }
            }
            ++slot;
        }
    }
    
    /**
     * Matches 48 to 57 plus 42 and 35, the MIDP codes for the number keys, star and pound.
     */
    private static boolean isNumericKey(int key) {
        if (key >= 48 && key <= 57 || key == 42 || key == 35) {
            return true;
        }
        return false;
    }

    /**
     * Case-sensitive substring test; callers pass lower-cased names, so every needle is lower
     * case.
     */
    private static boolean contains(String s, String toFind) {
        return s.indexOf(toFind) != -1;
    }

    private static boolean containsFrom(String s, String toFind, int start) {
        return s.indexOf(toFind, start) != -1;
    }

    /**
     * slot is a keyMap slot index from 0 to 9, not a key code.
     */
    private boolean isKeySet(int slot) {
        if (this.keyMap[slot] != Integer.MAX_VALUE) {
            return true;
        }
        return false;
    }
}
