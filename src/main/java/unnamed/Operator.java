package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A mobile operator of a country: its SMS short code, the price of a message and the SMSC
 * prefixes that identify it.
 */
public class Operator {
	public String name;
	public String id;
	public String shortCode;
	public String price;
	/** Set by OperatorGroup.addOperator. */
	public OperatorGroup group;

	private final Vector prefixes = new Vector();

	public Operator(String name, String id, String shortCode, String price) {
		this.name = name;
		this.id = id;
		this.shortCode = shortCode;
		this.price = price;
	}

	public void addPrefix(String prefix) {
		prefixes.addElement(prefix);
	}

	/** The SMSC prefixes (Strings) in the order added. */
	public Enumeration getPrefixes() {
		return prefixes.elements();
	}
}
