/*
 * Starts the app headless on the emulator's default device, checks that a Form given to setView
 * becomes the Display's current screen, then starts the app again and sends one key through a new
 * KeyMapper.
 */
package com.lannolor.agave;

import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class MainTest {

	static class App extends Main {
	}

	@Test
	public void startsSetsViewsAndMapsKeys() throws Exception {
		// Display needs the emulator's device, so the private emulator of a new Headless is set up
		// first with the default device.
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		((Common) emulator.get(new Headless())).initParams(new ArrayList(),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		App app = new App();
		app.startApp();
		Form view = new Form("view");
		app.setView(view);
		for (int i = 0; i < 100 && Display.getDisplay(app).getCurrent() != view; i++) {
			Thread.sleep(20);                   // the display shows it on its event thread
		}
		assertSame(view, Display.getDisplay(app).getCurrent());
		app.startApp();
		new KeyMapper().handleKey(Canvas.KEY_NUM4);
	}
}
