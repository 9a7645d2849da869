/*
 * Describes a dynamixel control item as an icon id, an ID label, an item name and a dev_cc
 * parameter string read from the model's control table document.
 */
package com.prinotra.sourcecontrol;

import android.content.Context;

import com.prinotra.rblock.R;

import org.w3c.dom.Node;

public class SetDXLCtrl {
	
	public static int getImage(String itemidx) {
   		HWProperty.ControlItem item = HWProperty.controlItem.get(itemidx);
    	
    	if (item != null)
    		return HWProperty.imageFileMap.get(item.icon);
    	else
    		return HWProperty.imageFileMap.get("motor");
	}

	/**
	 * ID 254 is shown with the localized broadcast label; the result ends with "]: " so the item
	 * name can follow it.
	 */
	public static String toIDString(Context c, String id) {
		String ret = "";
    		
		if (id.equals("254"))
			ret += "ID[" + c.getResources().getString(R.string.broadcastID);
		else
			ret += "ID[" + id;
		
		ret += "]: ";
    		
		return ret;
	}
	
	public static String toItemString(String itemidx) {
		HWProperty.ControlItem item = HWProperty.controlItem.get(itemidx);
		String ret = "";
		
		if (item == null)
			ret = "UNKNOWN";
		else {
			ret = item.name;
		}
		
		return ret;
	}
    	
	/**
	 * Looks the item up in the control table for model under the current version, and puts the id
	 * where the controller builders put 200. Example: length 2, id "1" and address "30" give
	 * "dev_cc w 1 30". Returns null when the item is absent.
	 */
	public static String toASMParam(String model, String id, String itemidx) {
		String ret = null;
    		
		Node node = HWProperty.getDXLSingleNode(model, "itemidx", itemidx);
		if (node != null) {
			int length = Integer.parseInt(node.getAttributes().getNamedItem("length").getTextContent());
			if (length == 1)
				ret = "dev_cc " + "b ";
			else if (length == 2)
				ret = "dev_cc " + "w ";
			else
				ret = "dev_cc " + "dw ";
				
			ret += id + " " + node.getAttributes().getNamedItem("address").getTextContent();
		}
    		
		return ret;
	}

}
