/*
 * Sets up the emulator's default device once with in-memory record stores and takes the small
 * plain system font. It then checks DialogBox and ProgressBar with no running game: focus over a
 * disabled row, scrolling text taller than its box, wrapText line breaking, and where a progress
 * bar paints for two anchors.
 */
package com.lannolor.game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class DialogBoxTest {
	private static Font font;

	/** lcdui fonts need the emulator's device: set it up as org.microemu.app.Headless does. */
	@BeforeClass
	public static void setUpDevice() throws Exception {
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		List args = new ArrayList();
		args.add("--rms");
		args.add("memory");
		((Common) emulator.get(new Headless())).initParams(args,
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	@Test
	public void focusSkipsDisabledRows() {
		DialogBox menu = new DialogBox(200, 200);
		menu.setMargin(10);
		String[] items = { "Play", "Options", "Help", "Exit" };
		menu.setItems(items, "Menu", 1, font, null, 65);
		menu.setRowEnabled(1, false);
		// Down moves focus to index 2, past the disabled row 1.
		menu.handleKey(17);
		assertEquals(2, menu.getSelectedIndex());
		assertEquals("Help", menu.getSelectedText());
		menu.handleKey(56);
		assertEquals("Exit", menu.getSelectedText());
		// Down on the last row leaves focus at 3: the list does not wrap.
		menu.handleKey(17);
		assertEquals(3, menu.getSelectedIndex());
		// From 3, up goes to 2, then '2' (50) goes up again, skipping row 1 to land on 0.
		menu.handleKey(15);
		menu.handleKey(50);
		assertEquals(0, menu.getSelectedIndex());
		assertEquals("Play", menu.getSelectedText());
	}

	@Test
	public void longTextScrollsUntilFinished() {
		// Three font lines high, so forty words cannot fit at 100 pixels wide.
		DialogBox box = new DialogBox(100, 3 * font.getHeight());
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++) {
			text.append("word ").append(i).append(' ');
		}
		box.setText(text.toString(), null, 1, font, null, 1);
		assertTrue(box.isScrollable());
		assertFalse(box.isFinished());
		int keys = 0;
		while (!box.isFinished() && keys < 500) {
			box.handleKey(17);
			keys++;
		}
		assertTrue(box.isFinished());
		assertTrue(keys > 1);
		// Scrolling down moves the text up, so scrollY ends below zero.
		assertTrue(box.scrollY < 0);
		box.handleKey(15);
		assertFalse(box.isFinished());

		// Text that fits is finished at once and needs no scrolling.
		box.setText("Short", null, 1, font, null, 1);
		assertTrue(box.isFinished());
		assertFalse(box.isScrollable());
	}

	@Test
	public void wrapTextJoinsBackAndIsNeverEmpty() {
		// A double space, a very long word and a trailing newline test the edges of wrapping.
		String text = "A fleet of ten ships\nwaits  for orders. Supercalifragilisticexpialidocious!\n";
		String[] lines = DialogBox.wrapText(text, 60, font);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], lines[i].length() > 0);
			assertTrue(lines[i], font.stringWidth(lines[i].trim()) <= 60);
			assertTrue(lines[i], lines[i].indexOf('\n') < 0 || lines[i].indexOf('\n') == lines[i].length() - 1);
			joined.append(lines[i]);
		}
		// Lines keep their spaces and newlines, so joined they give back the input exactly.
		assertEquals(text, joined.toString());
		assertTrue(lines.length > 3);
		// Empty input yields one empty line, not an empty array.
		assertArrayEquals(new String[] { "" }, DialogBox.wrapText("", 60, font));
	}

	@Test
	public void progressBarPaintsInsideItsAnchoredBox() {
		Image image = Image.createImage(200, 120);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 200, 120);
		// Centred on its origin, as the loading screen sets it: the box spans (40, 30)-(160, 90).
		ProgressBar centred = new ProgressBar(120, 60, "Wait", 1, 2);
		centred.setAnchor(3);
		centred.setOrigin(100, 60);
		centred.paint(g);
		assertEquals(0xFFFFFF, pixel(image, 42, 32));
		// Top left at its origin: the thumb starts at the bar's left inner edge.
		ProgressBar topLeft = new ProgressBar(120, 60, "Wait", 1, 2);
		topLeft.setOrigin(0, 0);
		topLeft.paint(g);
		assertEquals(0x17A9E7, pixel(image, 6, 2 * 5 + font.getHeight() + 3));
	}

	/**
	 * getRGB returns ARGB; the mask drops alpha so colours compare as 0xRRGGBB.
	 */
	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
