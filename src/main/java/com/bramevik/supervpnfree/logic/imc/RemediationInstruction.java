/*
 * Parses the daemon's remediation XML into instruction objects, keeping document order. fromXml
 * builds a DOM and handles each instruction element in turn. For each one it reads the first
 * title, description and header text through childText, plus the trimmed text of every item.
 */
package com.bramevik.supervpnfree.logic.imc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A remediation instruction sent by the daemon, parsed from XML such as
 * &lt;instruction&gt;&lt;title/&gt;&lt;description/&gt;&lt;header/&gt;&lt;item/&gt;...&lt;/instruction&gt;.
 */
public class RemediationInstruction {
	private String mTitle;
	private String mDescription;
	private String mHeader;
	private final List<String> mItems = new ArrayList<>();

	/**
	 * Returns one instruction per instruction element; malformed XML gives an empty list.
	 */
	public static List<RemediationInstruction> fromXml(String xml) {
		// This list is returned even when parsing throws, so the result is never null. It may be
		// empty, or may hold the instructions added before the failure.
		List<RemediationInstruction> instructions = new ArrayList<>();
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			NodeList nodes = document.getElementsByTagName("instruction");
			for (int i = 0; i < nodes.getLength(); i++) {
				// getElementsByTagName matches at any depth, so nested instruction elements are
				// returned as well.
				Element element = (Element) nodes.item(i);
				RemediationInstruction instruction = new RemediationInstruction();
				instruction.mTitle = childText(element, "title");
				instruction.mDescription = childText(element, "description");
				instruction.mHeader = childText(element, "header");
				// Items are collected at any depth under this instruction, in document order.
				NodeList items = element.getElementsByTagName("item");
				for (int j = 0; j < items.getLength(); j++) {
					instruction.mItems.add(items.item(j).getTextContent().trim());
				}
				instructions.add(instruction);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instructions;
	}

	private static String childText(Element element, String name) {
		NodeList nodes = element.getElementsByTagName(name);
		// A missing child gives null rather than an empty string. When several children match,
		// only the first counts; with two title elements, the first is kept.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}
}
