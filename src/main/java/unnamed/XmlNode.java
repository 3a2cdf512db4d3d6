package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An element read by XmlParser: its name, attributes, text and element children.
 */
public class XmlNode {
	final String name;
	final Hashtable attributes = new Hashtable();
	final StringBuffer text = new StringBuffer();
	final Vector children = new Vector();

	XmlNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The element's own character data, entities resolved; "" for an empty element. */
	public String getText() {
		return text.toString();
	}

	/** The attribute's value, or null when the element has no such attribute. */
	public String getAttribute(String attributeName) {
		return (String) attributes.get(attributeName);
	}

	/** Element children in document order. */
	public Vector getChildren() {
		return children;
	}

	/** Element children with the given name, in document order; empty when there is none. */
	public Vector getChildrenByName(String childName) {
		final Vector result = new Vector();
		for (int i = 0; i < children.size(); i++) {
			final XmlNode child = (XmlNode) children.elementAt(i);
			if (child.name.equals(childName)) {
				result.addElement(child);
			}
		}
		return result;
	}
}
