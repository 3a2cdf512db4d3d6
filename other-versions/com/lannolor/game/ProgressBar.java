/*
 * Draws a boxed progress indicator: a text label with a cycling ellipsis, above a bar that is
 * either filled by percentage or crossed by a bouncing thumb. The constructor measures the label
 * through applyFont and grows the box to fit it, and setAlignment turns the anchor into drawing
 * offsets. start2 launches run on its own thread, which animates the dots until setProgress
 * reaches 100. Callers place it with setPosition2 and call moveThumb each frame in thumb style,
 * while paint2 reads the shared fields, so font metrics must be remeasured whenever the text
 * changes.
 */
package com.lannolor.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class ProgressBar implements Runnable {

	private int						type;
	private int				x, y, width, height;
	public int				style;

	private int				thumbWidth;
	private int				thumbX;

	private int				thumbDirection;

	private int				textColor			= 0xff000000;
	private int				borderColor			= 0xff000000;
	private int				fillColor			= 0x0017A9E7;

	private Font						font;
	private BitmapFont					textRenderer;
	private int				fontMode;

	private int				offsetX, offsetY, alignment;

	private StringBuffer				text;

	private int				padding				= 5;

	/**
	 * Percentage from 0 to 100, read by the dot thread; volatile so run sees values stored by
	 * setProgress and stops once it reaches 100.
	 */
	private volatile int		progress;

	/**
	 * Number of dots drawn after the label, cycling 0 to 3.
	 */
	private int				dotCount;

	private long					lastDotTime;

	private int				textWidth;
	private int				ellipsisWidth;
	private int				dotWidth;
	private int				lineHeight;

	public ProgressBar(int width, int height, String text, int type, int style) {
		this.width = width;
		this.height = height;

		this.style = style;

		// Type is set to 1 whatever is passed, so paint2 takes its first case and start2 always
		// launches the dot thread.
		this.type = 1;

		this.text = new StringBuffer(text);

		applyFont(1);

		setAlignment(Graphics.TOP | Graphics.LEFT);

		// Grows the box to hold the label plus an ellipsis with padding on both sides, and two
		// text lines with three paddings; e.g. textWidth 60, ellipsisWidth 12 and padding 5 give a
		// minimum width of 82, and lineHeight 14 gives a minimum height of 43.
		if(this.width < textWidth + ellipsisWidth + 2 * padding || this.height < 3 * padding + 2 * lineHeight) {
			this.width = Math.max(this.width, textWidth + ellipsisWidth + 2 * padding);
			this.height = Math.max(this.height, 3 * padding + 2 * lineHeight);

			// Offsets depend on width and height, so they are recomputed after growth, and the
			// thumb is placed again from the stored position.
			setAlignment(alignment);

			setPosition2(x, y);
		}

		// Uses the width passed in, not the grown one.
		thumbWidth = width / 6;
		thumbDirection = 1;
	}

	public final void start2() {
		progress = 0;

		if(type == 1) {
			new Thread(this).start();
		}
	}

	public final void resetThumb() {
		// Puts the thumb's centre half a thumb inside the bar's left inner edge, with x taken as
		// the box centre.
		thumbX = x - width / 2 + padding + thumbWidth / 2;
		thumbDirection = 1;
	}

	/**
	 * Caches the label, ellipsis and single-dot widths and the line height for the chosen
	 * renderer; mode 1 uses the device small font and any other value builds a BitmapFont, and
	 * both the constructor's sizing and paint2 rely on these values.
	 */
	private void applyFont(int type) {
		fontMode = type;

		if(fontMode == 1) {
			font = GameScreen.getSmallFont();

			textWidth = font.stringWidth(text.toString());
			ellipsisWidth = font.stringWidth("...");
			dotWidth = font.stringWidth(".");

			lineHeight = font.getHeight();
		} else {
			textRenderer = new BitmapFont(25,
					GameScreen.getLanguageFontSize(), 0xffffffff);

			textWidth = textRenderer.textWidth(text.toString());
			ellipsisWidth = textRenderer.textWidth("...");
			dotWidth = textRenderer.textWidth(".");

			lineHeight = textRenderer.getGlyphHeight();
		}
	}

	public final void setPosition2(int x, int y) {
		this.x = x;
		this.y = y;

		thumbX = this.x - width / 2 + padding + thumbWidth / 2;
	}

	public final void setAlignment(int alignment) {
		offsetX = offsetY = 0;

		if((alignment & Graphics.HCENTER) != 0) {
			// e.g. width 100 gives offsetX -50 for HCENTER and -100 for RIGHT; HCENTER wins when
			// both bits are set.
			offsetX = -(width >> 1);
		} else if((alignment & Graphics.RIGHT) != 0) {
			offsetX = -width;
		}
		if((alignment & Graphics.VCENTER) != 0) {
			offsetY = -(height >> 1);
		} else if((alignment & Graphics.BOTTOM) != 0) {
			offsetY = -height;
		}

		this.alignment = alignment;
	}

	/**
	 * Replaces and remeasures the label only when text is non-null, then stores progress; it
	 * returns false on every path.
	 */
	public final boolean setProgress(int progress, String text) {
		if(text != null) {
			this.text.delete(0, this.text.length());

			this.text = new StringBuffer(text);

			if(type == 1) {
				applyFont(fontMode);
			}
		}

		this.progress = progress; 
		
		return false;
	}

	public final void moveThumb() {
		// The thumb bounces between limits 3 pixels inside the padding; e.g. x 0, width 120 and
		// padding 5 give -52 and 52, so a 20-wide thumb moving right is stopped at 42 and
		// reverses.
		int leftLimit = x - width / 2 + padding + 3;
		int rightLimit = x + width / 2 - padding - 3;

		thumbX += thumbDirection * 6;

		if(thumbDirection > 0) {
			if(thumbX + thumbWidth / 2 > rightLimit) {
				thumbX = rightLimit - thumbWidth / 2;

				thumbDirection = -thumbDirection;
			}
		} else {
			if(thumbX - thumbWidth / 2 < leftLimit) {
				thumbX = leftLimit + thumbWidth / 2;

				thumbDirection = -thumbDirection;
			}
		}
	}

	public final void paint2(Graphics g) {
		int start;
		switch(type) {
			case 1:
				g.setColor(0xffffffff);
				g.fillRect(x + offsetX + 1, y + offsetY + 1, width - 1, height - 1);

				g.setFont(font);
				g.setColor(textColor);

				// Centres the label and a full ellipsis together, so the text does not shift as
				// dots appear.
				start = (width - textWidth - ellipsisWidth) / 2;

				drawText(g, text.toString(), x + offsetX + start, y + offsetY +  padding, 0, fontMode);

				start += textWidth;

				// Dots follow the label one dotWidth apart, as many as run has counted.
				for(int i = 0; i < dotCount; ++i) {
					drawText(g, ".", x + offsetX + start + i * dotWidth, y + offsetY + padding, 0, fontMode);
				}

				int barWidth = width - 2 * padding;
				int barYPosition = y + offsetY + 2 * padding + lineHeight;

				g.setColor(borderColor);
				g.drawRect(x + offsetX + padding, barYPosition, barWidth, lineHeight);

				if(style == 1) {
					g.setColor(fillColor);
					// The fill scales the bar's inner width by the percentage; e.g. barWidth 110
					// and progress 50 give 107 * 50 / 100 = 53 pixels.
					g.fillRect(x + offsetX + padding + 2, barYPosition + 2, (barWidth - 3) * progress / 100, lineHeight - 3);
				} else {
					// thumbX is kept with x as the bar's centre, so the alignment offset moves it
					// onto the bar; with a centred alignment it adds nothing.
					g.setColor(fillColor);
					g.fillRect(thumbX + offsetX + width / 2 - thumbWidth / 2, barYPosition + 2, thumbWidth, lineHeight - 3);
				}

				break;
			case 2:
				start = width - ((Layer) null).getWidth() >> 1;
				int start2 = height - ((Layer) null).getHeight() >> 1;

				((Layer) null).setPosition(x + offsetX + start, y + offsetY + start2);

				((Sprite) null).paint(g);

				g.setColor(borderColor);
				g.drawRect(x + offsetX + start - 1, y + offsetY + start2 - 1, ((Layer) null).getWidth() + 1, ((Layer) null).getHeight() + 1);

				final int offset = progress * ((Layer) null).getWidth() / 100;

				g.setColor(fillColor);
				g.fillRect(x + offsetX + start + offset, y + offsetY + start2, ((Layer) null).getWidth() - offset, ((Layer) null).getHeight());

				drawText(g, text.toString(), ((Layer) null).getX() + (((Layer) null).getWidth() >> 1), ((Layer) null).getY() + (((Layer) null).getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER, 2);
				break;
		}
	}

	/**
	 * Type 2 draws with the bitmap font and type 1 with the device font; any other value draws
	 * nothing.
	 */
	private void drawText(Graphics g, String text, int x, int y, int anchor, int type) {
		if(type == 2) {
			textRenderer.drawString(g, text, x, y, anchor);
		} else if(type == 1) {
			g.setFont(font);

			g.drawString(text, x, y, anchor);
		}
	}

	public final void run() {
		// Loops until progress reaches 100, advancing dotCount each time more than 333 ms have
		// passed, so paint2 shows zero to three dots in turn.
		while (progress < 100) {
			if (System.currentTimeMillis() - lastDotTime > 333) {
				dotCount = (dotCount + 1) % 4;

				lastDotTime = System.currentTimeMillis();
			}
		}
	}
}
