/*
 * Turns an auxiliary-device control item into an icon id, a port-labelled name and a dev_cc
 * parameter string, using HWProperty's maps and the current controller document.
 */
package com.prinotra.sourcecontrol;

import org.w3c.dom.Node;

public class SetAuxCtrl {

	/**
	 * Items unknown to controlItem fall back to the aux_custom icon.
	 */
	public static int getImage(String itemidx) {
   		HWProperty.ControlItem item = HWProperty.controlItem.get(itemidx);
    	
    	if (item != null)
    		return HWProperty.imageFileMap.get(item.icon);
    	else
    		return HWProperty.imageFileMap.get("aux_custom");
	}
	
	public static String toString(String deviceID, String itemidx) {
		HWProperty.ControlItem item = HWProperty.controlItem.get(itemidx);
		String ret = "";
		
		if (item == null)
			ret = "UNKNOWN";
		else {
			ret = "PORT[" + deviceID + "]:" + item.name;
		}
		
		return ret;
	}
	
	/**
	 * Returns null when the controller document has no element with this itemidx.
	 */
	public static String toASMParam(String deviceID, String itemidx) {
		String ret = "dev_cc ";
		int length = 1;
		
		Node node = HWProperty.getCMSingleNode("itemidx", itemidx);
		if (node != null) {
			// Version 1.0 always uses a word access with stride 1; otherwise the length attribute
			// selects b, w or dw and also sets the stride between ports.
			if ("1.0".equals(TSKCommon.cm_version)) {
				ret += "w 200 ";
				length = 1;
			}
			else {
				length =  Integer.parseInt(node.getAttributes().getNamedItem("length").getTextContent());
				if (length == 1)
					ret += "b 200 ";
				else if (length == 2)
					ret += "w 200 ";
				else
					ret += "dw 200 ";
			}
				
			// Port addresses run up or down from the base address depending on "increase"
			int address = Integer.parseInt(node.getAttributes().getNamedItem("address").getTextContent());
			// Example: with address 100, length 2 and deviceID "3", increase "-" gives 100 - 2*2 =
			// 96, and any other value gives 104.
			if ("-".equals(node.getAttributes().getNamedItem("increase").getTextContent()))
				ret += address - (Integer.parseInt(deviceID) - 1) * length;
			else
				ret += address + (Integer.parseInt(deviceID) - 1) * length;
		}
		else
			ret = null;
		
		return ret;
	}

}
