/*
 * Loads hardware configuration from the app's assets into static maps and answers attribute
 * lookups against it. initialize must run before any lookup: it maps each drawable name to its
 * resource id and reads the controller list into version 1.0 and 2.0 lists. It then parses the
 * control item XML into items keyed by itemidx, and parses one control table document per listed
 * controller and per file in each dynamixel control table folder. Every asset path goes through a
 * locale fallback chain before it is opened. Lookup methods pick the 1.0 or 2.0 map by version
 * string, defaulting to TSKCommon's current version and platform, and run an XPath attribute match
 * on the chosen document.
 */
package com.prinotra.sourcecontrol;

import android.content.Context;
import android.content.res.AssetManager;

import com.prinotra.rblock.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HWProperty {
	
	// drawable name --> resource id
	public static HashMap<String, Integer> imageFileMap = new HashMap<String, Integer>();
	
	/**
	 * One row of the controller list, holding its second and third semicolon-separated fields.
	 */
	public static class ControllerListItem {
		public String name, product;
	}
	
	/**
	 * Attributes of one Item element from the control item XML; constant holds the const
	 * attribute.
	 */
	public static class ControlItem {
		public String itemidx, rw, icon, name, constant;
	}
	
	/**
	 * Filled by initialize from list.ini rows whose first field is exactly "1.0"; rows with any
	 * other version string go to cm_2_0_list.
	 */
	public static ArrayList<ControllerListItem> cm_1_0_list = new ArrayList<HWProperty.ControllerListItem>();
	public static ArrayList<ControllerListItem> cm_2_0_list = new ArrayList<HWProperty.ControllerListItem>();
	public static HashMap<String, ControlItem> controlItem = new HashMap<String, ControlItem>();
	
	/**
	 * Keyed by controller name from the lists; a value is null when that document could not be
	 * opened or parsed, because getDocumentFromAsset returns null then.
	 */
	public static HashMap<String, Document> cm_1_0_documents = new HashMap<String, Document>();   
	public static HashMap<String, Document> cm_2_0_documents = new HashMap<String, Document>();   
	
	/**
	 * Keyed by asset file name up to its first dot, so "x.en.xml" is stored under "x".
	 */
	public static HashMap<String, Document> dxl_1_0_documents = new HashMap<String, Document>();   
	public static HashMap<String, Document> dxl_2_0_documents = new HashMap<String, Document>();   
	
	/**
	 * Splits at the last slash, so the path must contain one; otherwise lastIndexOf returns -1 and
	 * substring throws.
	 */
	public static String getFilePathFromAsset(Context c, String filepath) {
		return getFilePathFromAsset(c, filepath.substring(0, filepath.lastIndexOf("/")), filepath.substring(filepath.lastIndexOf("/")+1));
	}
	
	public static String getFilePathFromAsset(Context c, String folder, String filename) {
		String retPath = null;
		AssetManager assetManager = c.getResources().getAssets();
		
		if (folder.endsWith("/") == false)
			folder += "/";
		
		// Insert the locale language before the last extension
		String names[] = filename.split("\\.");
		// Example with language "de": "a.b.xml" becomes "a.b.de.xml", "list.ini" becomes
		// "list.de.ini", and a dotless name such as "controlitem" becomes "controlitem.de.xml".
		if (names.length > 2) {
			retPath = folder + names[0];
			for (int i = 1; i < names.length; i++) {
				if (i == names.length - 1)
					retPath += "." + c.getResources().getConfiguration().locale.getLanguage() + "." + names[i];
				else
					retPath += "." + names[i];
			}
		}
		else if (names.length == 2) {
			retPath = folder + names[0] + "." + c.getResources().getConfiguration().locale.getLanguage() + "." + names[1];
		}
		else
			retPath = folder + names[0] + "." + c.getResources().getConfiguration().locale.getLanguage() + ".xml";
	
		// Fall back to the English file, then to the file without language
		try {
			// Opening and closing the asset only tests that it exists; any IOException starts the
			// fallback.
			assetManager.open(retPath).close();
		} catch(IOException e) {
			// Only the first ".lang." is replaced, so "list.de.ini" becomes "list.en.ini"; when
			// the language is already en the path is unchanged.
			retPath = retPath.replaceFirst("\\." + c.getResources().getConfiguration().locale.getLanguage() + "\\.", ".en.");
			
			try {
				assetManager.open(retPath).close();
			}
			catch(IOException e2) {
				// If the English file is missing too, the language part is dropped, giving
				// "list.ini"; this last path is returned without checking it, so a missing asset
				// shows up as an IOException where the caller opens it.
				retPath = retPath.replaceFirst("\\.en\\.", ".");
			}
		}
		
		return retPath;
	}
	
	public static Document getDocumentFromAsset(Context c, String filepath) {
		return getDocumentFromAsset(c, filepath.substring(0, filepath.lastIndexOf("/")), filepath.substring(filepath.lastIndexOf("/")+1));
	}
	
	/**
	 * Returns null when the asset cannot be opened or parsed; the exceptions are printed and not
	 * rethrown.
	 */
	public static Document getDocumentFromAsset(Context c, String folder, String filename) {
		Document doc = null;
		String filepath = getFilePathFromAsset(c, folder, filename);
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			doc = db.parse(c.getResources().getAssets().open(filepath));
		}
		catch(SAXException e) {
			e.printStackTrace();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		catch(ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		return doc;
	}
	
	/**
	 * Each call clears and rebuilds every static map. The controller lists must be read before the
	 * control table loops, which iterate over them. IOException escapes from reading list.ini and
	 * from listing asset folders.
	 */
	public static void initialize(Context c) throws IOException {
		imageFileMap.clear();
		
		// Reflects over the generated drawable class so that icon names in the XML can be turned
		// into resource ids.
		Field[] fields = R.drawable.class.getFields();
		for(Field field : fields) {
			imageFileMap.put(field.getName(), c.getResources().getIdentifier(field.getName(), "drawable", c.getPackageName()));
		}
		
		cm_1_0_list.clear();
		cm_2_0_list.clear();
		String cm_list_filepath = getFilePathFromAsset(c, "config/controller/list.ini");
		// try-with-resources closes the reader even when reading a line throws.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getResources().getAssets().open(cm_list_filepath), "UTF-8"))) {
		
			boolean first = true;
			String str = null;
			while((str = br.readLine()) != null) {
				// Strip the byte order mark from the first line
				if (first) {
					// Without this, a UTF-8 byte order mark would stay in front of the first
					// version token and "1.0" would not match.
					str = str.replace("\ufeff", "");
					first = false;
				}
			
				// Rows need at least three fields (version;name;product); shorter rows, such as
				// blank lines, are skipped.
				String tokens[] = str.split("\\;");
				if (tokens.length > 2) {
					ControllerListItem item = new ControllerListItem();
					{
						item.name = tokens[1];
						item.product = tokens[2];
					}
				
					if ("1.0".equals(tokens[0]))
						cm_1_0_list.add(item);
					else
						cm_2_0_list.add(item);
				}
			}
		}
		
		controlItem.clear();
		// The filename has no extension, so the path resolves to controlitem.<lang>.xml, then the
		// .en and plain fallbacks.
		Document doc = getDocumentFromAsset(c, "config", "controlitem");
	    NodeList nodeList = doc.getElementsByTagName("Item");
	    for(int i = 0; i < nodeList.getLength(); i++) {
	    	ControlItem item = new ControlItem();
	    	{
	    		NamedNodeMap nodeMap = nodeList.item(i).getAttributes();
	    		// Each Item must carry all five attributes; if one is missing, getNamedItem
	    		// returns null and this call throws.
	    		item.itemidx = nodeMap.getNamedItem("itemidx").getNodeValue();
	    		item.rw = nodeMap.getNamedItem("rw").getNodeValue();
	    		item.icon = nodeMap.getNamedItem("icon").getNodeValue();
	    		item.name = nodeMap.getNamedItem("name").getNodeValue();
	    		item.constant = nodeMap.getNamedItem("const").getNodeValue();
	    	}
	    	
	    	// A duplicate itemidx replaces the earlier item.
	    	controlItem.put(item.itemidx, item);
	    }
	    
	    cm_1_0_documents.clear();
	    cm_2_0_documents.clear();
    	for(int i = 0; i < cm_1_0_list.size(); i++) {
	    	// The one-argument overload splits this path at its last slash before resolving the
	    	// locale.
	    	doc = getDocumentFromAsset(c, "config/controller/controltable/1.0/" + cm_1_0_list.get(i).name + ".xml");
	    	cm_1_0_documents.put(cm_1_0_list.get(i).name, doc);
	    }
    	for(int i = 0; i < cm_2_0_list.size(); i++) {
	    	doc = getDocumentFromAsset(c, "config/controller/controltable/2.0/" + cm_2_0_list.get(i).name + ".xml");
	    	cm_2_0_documents.put(cm_2_0_list.get(i).name, doc);
	    }
    	
	    dxl_1_0_documents.clear();
	    dxl_2_0_documents.clear();
	    String fileNames[] = c.getResources().getAssets().list("config/dynamixel/controltable/1.0");
	    for(String filename : fileNames) {
	    	doc = getDocumentFromAsset(c, "config/dynamixel/controltable/1.0", filename);
	    	// The file name needs a dot or substring throws; two files with the same prefix before
	    	// the first dot share a key, and the one listed later wins.
	    	dxl_1_0_documents.put(filename.substring(0, filename.indexOf(".")), doc);
	    }
	    fileNames = c.getResources().getAssets().list("config/dynamixel/controltable/2.0");
	    for(String filename : fileNames) {
	    	doc = getDocumentFromAsset(c, "config/dynamixel/controltable/2.0", filename);
	    	dxl_2_0_documents.put(filename.substring(0, filename.indexOf(".")), doc);
	    }
	}
	
	public static Document getCMDocument() {
		return getCMDocument(TSKCommon.cm_version);
	}
	
	/**
	 * Any version other than "1.0" selects the 2.0 map; an unknown platform yields null.
	 */
	public static Document getCMDocument(String version) {
		if (version.equals("1.0"))
			return cm_1_0_documents.get(TSKCommon.platform);
		else
			return cm_2_0_documents.get(TSKCommon.platform);
	}
	
	public static Document getDXLDocument(String model) {
		return getDXLDocument(TSKCommon.cm_version, model);
	}
	
	public static Document getDXLDocument(String version, String model) {
		if (version.equals("1.0"))
			return dxl_1_0_documents.get(model);
		else
			return dxl_2_0_documents.get(model);
	}
	
	public static Node getDXLSingleNode(String model, String key, String value) {
		return getDXLSingleNode(TSKCommon.cm_version, model, key, value);
	}
	
	public static Node getDXLSingleNode(String version, String model, String key, String value) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		Node node = null;
		try {
			if (version.equals("1.0"))
				node = (Node)xpath.evaluate("//*[@" + key + "='" + value + "']", dxl_1_0_documents.get(model), XPathConstants.NODE);
			else
				node = (Node)xpath.evaluate("//*[@" + key + "='" + value + "']", dxl_2_0_documents.get(model), XPathConstants.NODE);
		}
		catch(XPathExpressionException e) {
			e.printStackTrace();
		}
		
		return node;
	}
	
	public static Node getCMSingleNode(String key, String value) {
		return getCMSingleNode(TSKCommon.cm_version, TSKCommon.platform, key, value);
	}
	
	/**
	 * Runs the same query as getDXLSingleNode, but on the controller document for the given
	 * platform.
	 */
	public static Node getCMSingleNode(String version, String platform, String key, String value) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		Node node = null;
		try {
			if (version.equals("1.0"))
				node = (Node)xpath.evaluate("//*[@" + key + "='" + value + "']", cm_1_0_documents.get(platform), XPathConstants.NODE);
			else
				node = (Node)xpath.evaluate("//*[@" + key + "='" + value + "']", cm_2_0_documents.get(platform), XPathConstants.NODE);
		}
		catch(XPathExpressionException e) {
			e.printStackTrace();
		}
		
		return node;
	}
}
