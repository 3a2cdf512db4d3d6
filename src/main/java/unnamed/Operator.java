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

	public Operator(String n, String id, String sc, String pr) {
		this.name = n;
		this.id = id;
		this.shortCode = sc;
		this.price = pr;
	}

	public void addPrefix(String prefix) {
		prefixes.addElement(prefix);
	}

	/** The SMSC prefixes (Strings) in the order added. */
	public Enumeration getPrefixes() {
		return prefixes.elements();
	}
}
