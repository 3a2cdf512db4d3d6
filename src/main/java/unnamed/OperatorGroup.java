package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A country with its currency, its SMS keyword and its operators.
 */
public class OperatorGroup {
	public String name;
	public String currency;
	public String keyword;

	private final Vector operators = new Vector();

	public OperatorGroup(String name, String currency, String keyword) {
		this.name = name;
		this.currency = currency;
		this.keyword = keyword;
	}

	public void addOperator(Operator operator) {
		operator.group = this;
		operators.addElement(operator);
	}

	public Enumeration getOperators() {
		return operators.elements();
	}

	/** The operator names in the order added. */
	public Vector getOperatorNames() {
		final Vector names = new Vector();
		for (int i = 0; i < operators.size(); i++) {
			names.addElement(((Operator) operators.elementAt(i)).name);
		}
		return names;
	}

	/** The operator with this id, or null. */
	public Operator findById(String id) {
		for (int i = 0; i < operators.size(); i++) {
			final Operator operator = (Operator) operators.elementAt(i);
			if (operator.id != null && operator.id.equals(id)) {
				return operator;
			}
		}
		return null;
	}

	/** The operator with this name, or null. */
	public Operator findByName(String operatorName) {
		for (int i = 0; i < operators.size(); i++) {
			final Operator operator = (Operator) operators.elementAt(i);
			if (operator.name != null && operator.name.equals(operatorName)) {
				return operator;
			}
		}
		return null;
	}

	/**
	 * The group as one element of the settings' bd: attributes n, curr, k; one child per operator
	 * with attributes n, id, sc, pr; one child per prefix holding it as text. Null values are left
	 * out.
	 */
	public String toXml() {
		final StringBuffer xml = new StringBuffer("<country");
		appendAttribute(xml, "n", name);
		appendAttribute(xml, "curr", currency);
		appendAttribute(xml, "k", keyword);
		xml.append('>');
		for (int i = 0; i < operators.size(); i++) {
			final Operator operator = (Operator) operators.elementAt(i);
			xml.append("<operator");
			appendAttribute(xml, "n", operator.name);
			appendAttribute(xml, "id", operator.id);
			appendAttribute(xml, "sc", operator.shortCode);
			appendAttribute(xml, "pr", operator.price);
			xml.append('>');
			final Enumeration prefixes = operator.getPrefixes();
			while (prefixes.hasMoreElements()) {
				xml.append("<prefix>").append(escape((String) prefixes.nextElement())).append("</prefix>");
			}
			xml.append("</operator>");
		}
		xml.append("</country>");
		return xml.toString();
	}

	private static void appendAttribute(StringBuffer xml, String attributeName, String value) {
		if (value != null) {
			xml.append(' ').append(attributeName).append("=\"").append(escape(value)).append('"');
		}
	}

	public static String escape(String value) {
		final StringBuffer result = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if (c == '&') {
				result.append("&amp;");
			} else if (c == '<') {
				result.append("&lt;");
			} else if (c == '>') {
				result.append("&gt;");
			} else if (c == '"') {
				result.append("&quot;");
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
