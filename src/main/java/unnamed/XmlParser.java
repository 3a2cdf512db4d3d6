package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * A small XML reader for the settings XML (/config.cfg, the settings record, the update reply).
 * It skips the <?xml ...?> declaration, comments and doctype, and resolves the five predefined
 * entities; an '&' that starts none of them stays as it is, because older settings records hold
 * their values without escaping.
 */
public class XmlParser {

	/** Reads the whole document and returns its root element. */
	public XmlNode parse(Reader reader) throws IOException {
		final StringBuffer buffer = new StringBuffer();
		final char[] chunk = new char[512];
		int count;
		while ((count = reader.read(chunk, 0, chunk.length)) != -1) {
			buffer.append(chunk, 0, count);
		}
		final String xml = buffer.toString();

		XmlNode root = null;
		final Vector open = new Vector();
		int pos = 0;
		while (pos < xml.length()) {
			int start = xml.indexOf('<', pos);
			if (start < 0) {
				start = xml.length();
			}
			if (!open.isEmpty()) {
				((XmlNode) open.lastElement()).text.append(unescape(xml.substring(pos, start)));
			}
			if (start == xml.length()) {
				break;
			}
			final int end = xml.indexOf('>', start);
			if (end < 0) {
				throw new IOException("Unterminated tag at " + start);
			}
			final char kind = xml.charAt(start + 1);
			if (kind == '/') {
				if (!open.isEmpty()) {
					open.removeElementAt(open.size() - 1);
				}
			} else if (kind != '?' && kind != '!') {
				final boolean empty = xml.charAt(end - 1) == '/';
				final XmlNode node = parseTag(xml.substring(start + 1, empty ? end - 1 : end));
				if (open.isEmpty()) {
					if (root == null) {
						root = node;
					}
				} else {
					((XmlNode) open.lastElement()).children.addElement(node);
				}
				if (!empty && (root == node || !open.isEmpty())) {
					open.addElement(node);
				}
			}
			pos = end + 1;
		}
		if (root == null) {
			throw new IOException("No element");
		}
		return root;
	}

	/** Builds an element from a start tag's content: name, then name="value" pairs. */
	private static XmlNode parseTag(String tag) {
		int pos = 0;
		while (pos < tag.length() && tag.charAt(pos) > ' ') {
			pos++;
		}
		final XmlNode node = new XmlNode(tag.substring(0, pos));
		while (true) {
			final int equals = tag.indexOf('=', pos);
			if (equals < 0) {
				break;
			}
			final String attributeName = tag.substring(pos, equals).trim();
			int quote = equals + 1;
			while (quote < tag.length() && tag.charAt(quote) != '"' && tag.charAt(quote) != '\'') {
				quote++;
			}
			if (quote >= tag.length()) {
				break;
			}
			int close = tag.indexOf(tag.charAt(quote), quote + 1);
			if (close < 0) {
				close = tag.length();
			}
			node.attributes.put(attributeName, unescape(tag.substring(quote + 1, close)));
			pos = close + 1;
		}
		return node;
	}

	private static final String[] ENTITIES = { "&lt;", "&gt;", "&amp;", "&quot;", "&apos;" };
	private static final String CHARACTERS = "<>&\"'";

	private static String unescape(String value) {
		int amp = value.indexOf('&');
		if (amp < 0) {
			return value;
		}
		final StringBuffer result = new StringBuffer();
		int pos = 0;
		while (amp >= 0) {
			result.append(value.substring(pos, amp));
			pos = amp + 1;
			result.append('&');
			for (int i = 0; i < ENTITIES.length; i++) {
				if (value.startsWith(ENTITIES[i], amp)) {
					result.setCharAt(result.length() - 1, CHARACTERS.charAt(i));
					pos = amp + ENTITIES[i].length();
					break;
				}
			}
			amp = value.indexOf('&', pos);
		}
		result.append(value.substring(pos));
		return result.toString();
	}
}
