/*
 * Keeps loaded images in a static Vector keyed by name, so each file is read once. load looks the
 * name up with find and reads and stores the image on a miss, and getImage returns the cached
 * Image. release drops the entry, so a later load reads the file again.
 */
package com.lannolor.game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Caches images by name, loaded from "/com/lannolor/game/<name>.png". For example, "logo" loads
 * "/com/lannolor/game/logo.png".
 */
public final class ImageCache {
        private static Vector		cache	= new Vector();

	private Image				image;

	private String		name;

	private ImageCache(String name, Image image) {
		this.name = name;
		
		this.image = image;
	}

	public static boolean release(String name) {
		// When the name is not cached, find returns null, nothing is removed and false is
		// returned.
		return cache.removeElement(find(name));
	}

	private static ImageCache find(String name) {

                ImageCache item;
		
		Enumeration enumeration = cache.elements();
		
		synchronized(cache) {
			while(enumeration.hasMoreElements()) {
                                item = (ImageCache)enumeration.nextElement();
				
				// Names match through compareTo, so the comparison is exact and case-sensitive.
				if(item.name.compareTo(name) == 0) {
					return item;
				}
			}		
		}
		
		return null;
	}

	public static Image getImage(String name) {
		ImageCache item = load(name);

		return (item.image);
	}

	public static ImageCache load(String name) {
                ImageCache item = find(name);
		
		if(item == null) {
			try {				StringBuffer temp = new StringBuffer("/");
				temp.append("com/lannolor/game").append("/");
				temp.append(name);
				temp.append(".png");
				
				String file = temp.toString();

				Image image = Image.createImage(file);

				item = new ImageCache(name, image);
				
				cache.addElement(item);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return item;
	}
}
