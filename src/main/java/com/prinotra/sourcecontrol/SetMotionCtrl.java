/*
 * Describes motion control items against the controller document. The item that the document marks
 * with type="offset" is handled per motor ID: its label gets an ID prefix and its dev_cc address
 * is shifted by the ID.
 */
package com.prinotra.sourcecontrol;

import org.w3c.dom.Node;

public class SetMotionCtrl {
	
	public static String toString(String id, String itemidx) {
		HWProperty.ControlItem item = HWProperty.controlItem.get(itemidx);
		
		if (item == null)
			return "UNKNOWN";
		else {
			// Finds the first element with type="offset"; the ID prefix is added only when that
			// element's itemidx equals this item.
			Node node = HWProperty.getCMSingleNode("type", "offset");
			if (node != null && node.getAttributes().getNamedItem("itemidx").getTextContent().equals(itemidx))
				return "ID[" + id + "]: " + item.name;
			else
				return item.name;
		}
	}
	
	public static int getImage(String itemidx) {
   		HWProperty.ControlItem item = HWProperty.controlItem.get(itemidx);
    	
    	if (item != null)
    		return HWProperty.imageFileMap.get(item.icon);
    	else
    		return HWProperty.imageFileMap.get("motor");
	}
	
	/**
	 * Both lookups must succeed; if either node is missing the result is null.
	 */
	public static String toASMParam(String id, String itemidx) {
		Node itemNode = HWProperty.getCMSingleNode("itemidx", itemidx);
		Node offsetNode = HWProperty.getCMSingleNode("type", "offset");
		
		String ret = null;
		
		if (itemNode != null && offsetNode != null) {
			// Length is read even for version 1.0, so the item element needs a length attribute in
			// both versions.
			int length = Integer.parseInt(itemNode.getAttributes().getNamedItem("length").getTextContent());
			if (TSKCommon.cm_version.equals("1.0"))
				ret = "dev_cc " + "w 200 ";
			else {
				if (length == 1)
					ret = "dev_cc " + "b 200 ";
				else if (length == 2)
					ret = "dev_cc " + "w 200 ";
				else
					ret = "dev_cc " + "dw 200 ";
			}
			
			// Offset items are addressed per motor ID
			if (offsetNode.getAttributes().getNamedItem("itemidx").getTextContent().equals(itemidx)) {
				int idValue = Integer.parseInt(id);
				// Example: address 500, length 2 and id "3" give 500 + 3*2 = 506; unlike
				// SetAuxCtrl, the id is not reduced by one.
				ret += (Integer.parseInt(itemNode.getAttributes().getNamedItem("address").getTextContent()) + idValue * length);
			}
			else {
				ret += itemNode.getAttributes().getNamedItem("address").getTextContent();
			}
		}
		
		return ret;
	}

}
