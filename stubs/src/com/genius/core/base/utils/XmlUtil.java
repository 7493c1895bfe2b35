// Stand-in for the maker's base library: only the members this project calls.
package com.genius.core.base.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class XmlUtil {
	// the root's child elements, name to text
	public static Map<String, String> parseXmlToMap(String xml) {
		Map<String, String> map = new HashMap<>();
		try {
			Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					map.put(n.getNodeName(), n.getTextContent());
				}
			}
		} catch (Exception e) {
			return null;
		}
		return map;
	}
}
