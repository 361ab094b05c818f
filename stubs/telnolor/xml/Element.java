/*
 * Stand-in for the XMPP server's telnolor.xml.Element: a named XML element
 * with text and child elements, printed as XML.
 */
package telnolor.xml;

import java.util.ArrayList;
import java.util.List;

public class Element {

	private final String name;
	private final String cdata;
	private final List<Element> children = new ArrayList<Element>();

	public Element(String name) {
		this(name, null);
	}

	public Element(String name, String cdata) {
		this.name = name;
		this.cdata = cdata;
	}

	public void addChild(Element child) {
		children.add(child);
	}

	/**
	 * @return the element as XML, its text escaped.
	 */
	@Override
	public String toString() {
		if (cdata == null && children.isEmpty()) {
			return "<" + name + "/>";
		}
		StringBuilder sb = new StringBuilder("<" + name + ">");
		if (cdata != null) {
			sb.append(cdata.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		for (Element child : children) {
			sb.append(child);
		}
		return sb.append("</").append(name).append('>').toString();
	}
}
