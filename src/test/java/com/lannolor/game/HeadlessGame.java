package com.lannolor.game;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: starts the MIDlet com.lannolor.game.Main headless in the test JVM, set up as
 * org.microemu.app.Headless does (default device, in-memory RMS). The game classes are loaded by
 * MicroEmulator's MIDlet class loader, so tests reach them only through this class: by class name
 * ("GameCanvas", "unnamed.XmlParser") and field or method name.
 */
public final class HeadlessGame {
	/** The record stores; pass them to start() again to start a second time with the saved data. */
	public final RecordStoreManager rms;
	private final ClassLoader loader;

	private HeadlessGame(RecordStoreManager rms, ClassLoader loader) {
		this.rms = rms;
		this.loader = loader;
	}

	public static HeadlessGame start() throws Exception {
		return start(new MemoryRecordStoreManager());
	}

	public static HeadlessGame start(RecordStoreManager rms) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(new Headless());
		List params = new ArrayList();
		params.add("com.lannolor.game.Main");
		emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.setRecordStoreManager(rms);
		emulator.initMIDlet(true);
		MIDlet midlet = MIDletBridge.getMIDletContext().getMIDlet();
		return new HeadlessGame(rms, midlet.getClass().getClassLoader());
	}

	/** Ends the game loop the way the game quits (Host.stopRequested) and waits for it. */
	public void stop() throws Exception {
		set("Host", "stopRequested", Boolean.TRUE);
		((Thread) get(get("Main", "mc"), "thread")).join(5000);
	}

	/** The engine, GameCanvas. */
	public Object engine() throws Exception {
		return get(get("Main", "mc"), "engine");
	}

	public int state() throws Exception {
		return ((Integer) get("GameCanvas", "screenState")).intValue();
	}

	public int subState() throws Exception {
		return ((Integer) get("GameCanvas", "screenSubState")).intValue();
	}

	/** Waits until the engine shows state/subState (subState -1: any); false on timeout. */
	public boolean waitFor(int state, int subState, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (state() == state && (subState < 0 || subState() == subState)
					&& !((Boolean) get(engine(), "hasQueuedTransition")).booleanValue()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * Presses and releases an engine key code (Host.mapKeyCode: 15 up, 16 right, 17 down, 18 left,
	 * 21 fire, 19 left soft, 20 right soft, digits 48..57), leaving frames for the game to take each.
	 */
	public void key(int code) throws Exception {
		call(engine(), "keyPressed", code);
		Thread.sleep(150);
		call(engine(), "keyReleased", code);
		Thread.sleep(150);
	}

	/**
	 * From the start to the main menu (6/20): picks the first country and operator when asked,
	 * answers the sound question with no and leaves the splash.
	 */
	public void toMainMenu() throws Exception {
		while (!waitFor(3, 111, 10000)) {
			if (state() != 204) {
				throw new AssertionError("no sound question, state " + state() + "/" + subState());
			}
			key(53);
		}
		key(20);
		if (!waitFor(5, 0, 10000)) {
			throw new AssertionError("no splash, state " + state() + "/" + subState());
		}
		key(53);
		if (!waitFor(6, 20, 10000)) {
			throw new AssertionError("no main menu, state " + state() + "/" + subState());
		}
	}

	/** A game class by name; names without a package are in com.lannolor.game. */
	public Class cls(String name) throws Exception {
		return loader.loadClass(name.indexOf('.') < 0 ? "com.lannolor.game." + name : name);
	}

	/** A field of an object; target may also be a class name for a static field. */
	public Object get(Object target, String name) throws Exception {
		return field(target, name).get(target instanceof String ? null : target);
	}

	public void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof String ? null : target, value);
	}

	/** Calls a method (any access) by name and argument count; target may be a class name. */
	public Object call(Object target, String name, Object... args) throws Exception {
		for (Class c = type(target); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					// Method.invoke, from its 16th call on, makes an accessor class that the MIDlet
					// class loader cannot link; a method handle makes none.
					MethodHandle h = MethodHandles.lookup().unreflect(m);
					try {
						return (Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(target)).invokeWithArguments(args);
					} catch (Exception | Error e) {
						throw e;
					} catch (Throwable t) {
						throw new RuntimeException(t);
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Field field(Object target, String name) throws Exception {
		for (Class c = type(target); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	private Class type(Object target) throws Exception {
		return target instanceof String ? cls((String) target) : target.getClass();
	}
}
