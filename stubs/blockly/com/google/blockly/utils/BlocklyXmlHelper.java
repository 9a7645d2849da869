// Stands in for Blockly for Android's BlocklyXmlHelper: workspace XML (.rpb files) and toolbox XML.
package com.google.blockly.utils;

import com.google.blockly.model.Block;
import com.google.blockly.model.BlockFactory;
import com.google.blockly.model.BlocklyCategory;
import com.google.blockly.model.Field;
import com.google.blockly.model.Input;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class BlocklyXmlHelper {
	private static final String[] INFO = {"product", "controller", "toolbox_file"};

	/** Filled from the product/controller/toolbox_file attributes of the last loaded file. */
	public static String mProductTitle, mControllerTitle, mToolboxFile;
	private static final Map<String, String> sBlockInfo = new HashMap<>();

	/** The product, controller and toolbox_file written into the next saved workspace. */
	public static synchronized void setBlockInfo(HashMap<String, String> info) {
		sBlockInfo.clear();
		sBlockInfo.putAll(info);
	}

	public static synchronized String writeToXml(List<Block> roots, boolean withInfo) {
		StringBuilder sb = new StringBuilder("<xml xmlns=\"https://developers.google.com/blockly/xml\"");
		for (String key : INFO) {
			if (withInfo && sBlockInfo.get(key) != null) sb.append(' ').append(key).append("=\"").append(escape(sBlockInfo.get(key))).append('"');
		}
		sb.append(">\n");
		for (Block b : roots) writeBlock(sb, b, true);
		return sb.append("</xml>\n").toString();
	}

	private static void writeBlock(StringBuilder sb, Block b, boolean root) {
		sb.append("<block type=\"").append(escape(b.getType())).append("\" id=\"").append(escape(b.getId())).append('"');
		if (root) sb.append(" x=\"").append(Math.round(b.getPosition().x)).append("\" y=\"").append(Math.round(b.getPosition().y)).append('"');
		if (b.isDisabled()) sb.append(" disabled=\"true\"");
		sb.append('>');
		for (Input in : b.getInputs()) {
			for (Field f : in.getFields()) {
				if (f.getName().length() > 0) sb.append("<field name=\"").append(escape(f.getName())).append("\">").append(escape(f.getSerializedValue())).append("</field>");
			}
			if (in.getConnectedBlock() != null) {
				String tag = in.getType() == Input.TYPE_STATEMENT ? "statement" : "value";
				sb.append('<').append(tag).append(" name=\"").append(escape(in.getName())).append("\">");
				writeBlock(sb, in.getConnectedBlock(), false);
				sb.append("</").append(tag).append('>');
			}
		}
		if (b.getNextBlock() != null) {
			sb.append("<next>");
			writeBlock(sb, b.getNextBlock(), false);
			sb.append("</next>");
		}
		sb.append("</block>\n");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The root blocks of a workspace file; with readInfo the static product fields are set from it. */
	public static List<Block> loadFromXml(InputStream in, BlockFactory factory, boolean readInfo) throws Exception {
		Element xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		List<Block> roots = new ArrayList<>();
		for (Element e : children(xml, "block")) roots.add(parseBlock(e, factory));
		if (readInfo) {
			mProductTitle = attr(xml, INFO[0]);
			mControllerTitle = attr(xml, INFO[1]);
			mToolboxFile = attr(xml, INFO[2]);
		}
		return roots;
	}

	/** The categories of a toolbox file; nested categories are listed after their parent. */
	public static List<BlocklyCategory> loadToolbox(InputStream in, BlockFactory factory) throws Exception {
		List<BlocklyCategory> out = new ArrayList<>();
		addCategories(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), factory, out);
		return out;
	}

	private static void addCategories(Element parent, BlockFactory factory, List<BlocklyCategory> out) throws Exception {
		for (Element e : children(parent, "category")) {
			BlocklyCategory cat = new BlocklyCategory(e.getAttribute("name"), BlockFactory.parseColor(e.getAttribute("colour")));
			for (Element b : children(e, "block")) cat.getBlocks().add(parseBlock(b, factory));
			out.add(cat);
			// The categories come out as one flat list, each nested category after its parent;
			// Blockly for Android keeps nested categories as subcategories of their parent.
			addCategories(e, factory, out);
		}
	}

	private static Block parseBlock(Element e, BlockFactory factory) throws Exception {
		Block b = factory.obtainBlock(e.getAttribute("type"), attr(e, "id"));
		if (e.hasAttribute("x") || e.hasAttribute("y")) b.setPosition(number(e, "x"), number(e, "y"));
		b.setDisabled("true".equals(e.getAttribute("disabled")));
		for (Element c : children(e, null)) {
			String tag = c.getTagName();
			if ("field".equals(tag)) {
				Field f = b.getFieldByName(c.getAttribute("name"));
				if (f != null) f.setFromString(c.getTextContent());
			} else if ("value".equals(tag) || "statement".equals(tag) || "next".equals(tag)) {
				Element child = first(c);
				if (child == null) continue;
				Block cb = parseBlock(child, factory);
				if ("next".equals(tag)) {
					if (b.getNextConnection() != null && cb.getPreviousConnection() != null) b.getNextConnection().connect(cb.getPreviousConnection());
				} else {
					Input in = b.getInputByName(c.getAttribute("name"));
					boolean value = in != null && in.getType() == Input.TYPE_VALUE;
					if (in != null && in.getConnection() != null) {
						if (value && cb.getOutputConnection() != null) in.getConnection().connect(cb.getOutputConnection());
						else if (!value && cb.getPreviousConnection() != null) in.getConnection().connect(cb.getPreviousConnection());
					}
				}
			}
		}
		return b;
	}

	/** The block child of a value/statement/next element, a shadow only when there is no block. */
	private static Element first(Element parent) {
		// A shadow element is parsed and connected here as an ordinary block, and writeBlock never
		// writes shadow elements; Blockly for Android keeps such blocks as shadow blocks.
		List<Element> blocks = children(parent, "block");
		if (!blocks.isEmpty()) return blocks.get(0);
		List<Element> shadows = children(parent, "shadow");
		return shadows.isEmpty() ? null : shadows.get(0);
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> out = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) out.add((Element) n);
		}
		return out;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static float number(Element e, String name) {
		try {
			return Float.parseFloat(e.getAttribute(name));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
