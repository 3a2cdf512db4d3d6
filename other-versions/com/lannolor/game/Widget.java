/*
 * Base for items laid out in a menu row: it stores position, size, anchor flags, a kind code and
 * visibility, and leaves painting and updating to subclasses. fitToOwner needs owner to be set
 * before it is called.
 */
package com.lannolor.game;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	private int		x, y;
	private int		width, height;
	private int		flags;
	private int		kind;
	private boolean			visible;

	public MenuRow				owner;

	public boolean				selected	= false;

	public Widget(int kind) {
		this.kind = kind;

		visible = true;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}
	
	public final int getKind() {
		return kind;
	}

	public final int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		// When GameScreen.languageIndex is 8, a left anchor keeps only its vertical bits and
		// becomes a right anchor.
		if(GameScreen.languageIndex == 8 && (flags & Graphics.LEFT) != 0) {
			flags &= Graphics.BOTTOM | Graphics.TOP | Graphics.VCENTER;
			
			flags |= Graphics.RIGHT;
		}
		
		this.flags = flags;
	}
	
	/**
	 * A non-positive value leaves that dimension unchanged, so -1 means keep.
	 */
	public void setSize(int width, int height) {
		if(width > 0) {
			this.width = width;
		}
		if(height > 0) {
			this.height = height;
		}
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	public final boolean isVisible() {
		return visible;
	}
	
	public final void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public abstract void paint(Graphics g);
	public abstract void update(Object param);
	
	protected final void fitToOwner() {
		// Only grows the owner's height to fit this widget; it never shrinks it.
		if(height > owner.getHeight()) {
			owner.setSize(-1, height);
			
			owner.content.setSize(-1, -1);			
		}
	}	
}
