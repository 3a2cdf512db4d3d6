/*
 * Checks the XML side of the settings. The bundled /config.cfg parses into the child order and
 * attributes the game reads. An operator table written by OperatorGroup.toXml survives parsing and
 * rebuilding, special characters included. StringUtil.encode percent-encodes everything but
 * letters and digits. settingsOf asserts the root is update and returns its first settings child.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

public class SettingsXmlTest {

	private static XmlNode settingsOf(XmlNode root) {
		assertEquals("update", root.getName());
		// elementAt(0) throws if there is no settings child, so a missing one fails the test.
		return (XmlNode) root.getChildrenByName("settings").elementAt(0);
	}

	@Test
	public void configParsesIntoTheNodesGameCanvasReads() throws Exception {
		XmlNode settings = settingsOf(new XmlParser().parse(
				new InputStreamReader(getClass().getResourceAsStream("/config.cfg"), "UTF-8")));
		StringBuffer names = new StringBuffer();
		XmlNode bd = null;
		for (int i = 0; i < settings.getChildren().size(); i++) {
			XmlNode child = (XmlNode) settings.getChildren().elementAt(i);
			names.append(child.getName()).append(' ');
			if (child.getName().equals("bd")) bd = child;
		}
		// Order matters: the names are joined in document order, and the bd child is picked out
		// along the way.
		assertEquals("version gsid handset sid updatelink bd ", names.toString());
		// The bundled gsid is empty; StartTest swaps in a non-empty one to force a start-over.
		assertEquals("", ((XmlNode) settings.getChildrenByName("gsid").elementAt(0)).getText());
		assertEquals("http://localhost:8765/update",
				((XmlNode) settings.getChildrenByName("updatelink").elementAt(0)).getText());

		assertEquals(2, bd.getChildren().size());
		XmlNode country = (XmlNode) bd.getChildren().elementAt(0);
		assertEquals("Germany", country.getAttribute("n"));
		assertEquals("EUR", country.getAttribute("curr"));
		assertEquals("BSHIP", country.getAttribute("k"));
		assertEquals(2, country.getChildren().size());
		XmlNode operator = (XmlNode) country.getChildren().elementAt(0);
		assertEquals("de1", operator.getAttribute("id"));
		assertEquals("12345", operator.getAttribute("sc"));
		assertEquals("0.99", operator.getAttribute("pr"));
		assertEquals(2, operator.getChildren().size());
		assertEquals("4917", ((XmlNode) operator.getChildren().elementAt(0)).getText());
	}

	@Test
	public void operatorTableRoundTripsThroughToXml() throws Exception {
		// The name, keyword and operator name carry &, <, > and " so that toXml's escaping is
		// exercised.
		OperatorGroup group = new OperatorGroup("Trinidad & <Tobago>", "TTD", "K\"1");
		Operator first = new Operator("One & Co", "t1", "123", "1.00");
		first.addPrefix("1868");
		first.addPrefix("186862");
		group.addOperator(first);
		// A null price must come back as null after the round trip.
		group.addOperator(new Operator("Two", "t2", "456", null));

		// The layout buildSettingsXml writes; its setting values are not escaped.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update><settings>"
				+ "<updatelink>http://h/u?a=1&b=2</updatelink><nick></nick><bd>" + group.toXml()
				+ "</bd></settings></update>";
		XmlNode settings = settingsOf(new XmlParser().parse(new StringReader(xml)));
		// The raw & in the setting value is read back unchanged.
		assertEquals("http://h/u?a=1&b=2", ((XmlNode) settings.getChildren().elementAt(0)).getText());
		assertEquals("", ((XmlNode) settings.getChildren().elementAt(1)).getText());

		// Read back as GameCanvas.parseOperators does.
		XmlNode countryNode = (XmlNode) ((XmlNode) settings.getChildren().elementAt(2)).getChildren().elementAt(0);
		OperatorGroup read = new OperatorGroup(countryNode.getAttribute("n"), countryNode.getAttribute("curr"),
				countryNode.getAttribute("k"));
		Vector operatorNodes = countryNode.getChildren();
		for (int i = 0; i < operatorNodes.size(); i++) {
			XmlNode node = (XmlNode) operatorNodes.elementAt(i);
			Operator op = new Operator(node.getAttribute("n"), node.getAttribute("id"), node.getAttribute("sc"),
					node.getAttribute("pr"));
			for (int j = 0; j < node.getChildren().size(); j++) {
				op.addPrefix(((XmlNode) node.getChildren().elementAt(j)).getText());
			}
			read.addOperator(op);
		}

		assertEquals("Trinidad & <Tobago>", read.name);
		assertEquals("K\"1", read.keyword);
		assertEquals(group.getOperatorNames(), read.getOperatorNames());
		Operator readFirst = read.findByName("One & Co");
		// addOperator ties each operator to its group.
		assertEquals(read, readFirst.group);
		assertEquals("123", readFirst.shortCode);
		Enumeration prefixes = readFirst.getPrefixes();
		// Prefixes come back in the order they were added.
		assertEquals("1868", prefixes.nextElement());
		assertEquals("186862", prefixes.nextElement());
		assertNull(read.findById("t2").price);
		// Writing the rebuilt table yields exactly the original XML.
		assertEquals(group.toXml(), read.toXml());
	}

	@Test
	public void encodeKeepsLettersAndDigitsAndEscapesTheRest() {
		// The space becomes %20, % becomes %25, and ä becomes its two UTF-8 bytes, %C3%A4; null
		// gives an empty string.
		assertEquals("aZ9%20%25%C3%A4", StringUtil.encode("aZ9 %\u00e4"));
		assertEquals("", StringUtil.encode(null));
	}
}
