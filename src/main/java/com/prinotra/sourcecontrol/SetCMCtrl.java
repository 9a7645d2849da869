/*
 * Describes a controller control item as a label, an icon id and a dev_cc parameter string whose
 * address is taken directly from the controller document.
 */
package com.prinotra.sourcecontrol;

import android.content.Context;

import org.w3c.dom.Node;

public class SetCMCtrl {
	
	public static String toString(String itemidx, Context c) {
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
	 * Items unknown to controlItem fall back to the motor icon.
	 */
	public static int getImage(String itemidx) {
   		HWProperty.ControlItem item = HWProperty.controlItem.get(itemidx);
    	
    	if (item != null)
    		return HWProperty.imageFileMap.get(item.icon);
    	else
    		return HWProperty.imageFileMap.get("motor");
	}
	
	/**
	 * Returns something like "dev_cc w 200 " plus the address attribute, or null when no element
	 * has this itemidx; unlike SetAuxCtrl, no per-port offset is added.
	 */
	public static String toASMParam(String itemidx) {
		String ret = "dev_cc ";
		int length = 1;
		
		Node node = HWProperty.getCMSingleNode("itemidx", itemidx);
		if (node != null) {
			// Version 1.0 always uses w; otherwise a length of 1, 2 or any other value selects b,
			// w or dw.
			if (TSKCommon.cm_version.equals("1.0")) {
				ret += "w 200 ";
				length = 1;
			}
			else {
				length = Integer.parseInt(node.getAttributes().getNamedItem("length").getTextContent());
				if (length == 1)
					ret += "b 200 ";
				else if (length == 2)
					ret += "w 200 ";
				
				else
					ret += "dw 200 ";
			}
				
			int address = Integer.parseInt(node.getAttributes().getNamedItem("address").getTextContent());
			ret += address;
		}
		else
			ret = null;
		
		return ret;
	}
}
