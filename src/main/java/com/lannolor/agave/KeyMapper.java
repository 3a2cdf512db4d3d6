/*
 * Translates the ten digit key codes into other values and forwards each result to a KeyTarget.
 * handleKey looks the code up in keyCodes, picks a value by its position, and passes any unlisted
 * code through unchanged. getCurrentKey supplies the code that Main.setView feeds in.
 */
package com.lannolor.agave;

import javax.microedition.lcdui.Canvas;

public final class KeyMapper {

                // positions in the source key table
                private static final int    KEY_0        = 0;
                private static final int    KEY_1        = 1;
                private static final int    KEY_2        = 2;
                private static final int    KEY_3        = 3;
                private static final int    KEY_4        = 4;
                private static final int    KEY_5        = 5;
                private static final int    KEY_6        = 6;
                private static final int    KEY_7        = 7;
                private static final int    KEY_8        = 8;
                private static final int    KEY_9        = 9;
                
		/**
		 * Set by startThread and replaced on each call.
		 */
		private Thread thread;

                // the source key table: the digit keys, in KEY_0 to KEY_9 order
                private final int[] keyCodes = { Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
                                Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9 };

                // where the mapped keys are passed on
                private final KeyTarget target = new KeyTarget() { };

                /**
                 * Always returns 0, which is not a digit key code, so handleKey forwards it
                 * unchanged.
                 */
                public final int getCurrentKey() {
                    return 0;
                }
                
                public final void handleKey(int keyCode) {
                    int mappedKey;

                    // Stays at Integer.MAX_VALUE when keyCode is not a digit key, which sends it
                    // to the default case.
                    int slot = Integer.MAX_VALUE;
                    for (int i = 0; i < 10; ++i) {
                        if (keyCodes[i] == keyCode) {
                            slot = i;
                            break;
                        }
                    }

                    // e.g. Canvas.KEY_NUM4 is found at index 4 and sends 91, while any non-digit
                    // code is sent as it came.
                    switch(slot) {
                        case KEY_0:         mappedKey = 88;         break;
                        case KEY_1:         mappedKey = 85;         break;
                        case KEY_2:         mappedKey = 86;         break;
                        case KEY_3:         mappedKey = 87;         break;
                        case KEY_4:         mappedKey = 91;         break;
                        case KEY_5:         mappedKey = 89;         break;
                        case KEY_6:         mappedKey = 90;         break;
                        case KEY_7:         mappedKey = 92;         break;
                        case KEY_8:         mappedKey = 95;         break;
                        case KEY_9:         mappedKey = 96;         break;
                        default:            mappedKey = keyCode;
                    }
                    // The forward goes to the anonymous KeyTarget, whose handleKey is final and
                    // cannot be overridden.
                    target.handleKey(mappedKey);
                }

                public final void startThread() {
                    thread = new Thread((Runnable) null);
                    thread.start();
                }
        }
