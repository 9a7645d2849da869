/*
 * Describes smart-device control items with the smart icon as fallback, a fixed "SMART: " label
 * prefix, and an rdev_cc parameter string built from the given model's dynamixel control table.
 */
package com.prinotra.sourcecontrol;

import org.w3c.dom.Node;

public class SetSmartCtrl {
	
	public static int getImage(String itemidx) {
   		HWProperty.ControlItem item = HWProperty.controlItem.get(itemidx);
    	
    	if (item != null)
    		return HWProperty.imageFileMap.get(item.icon);
    	else
    		return HWProperty.imageFileMap.get("smart");
	}
    
    public static String toIDString(String id) {
  		return "SMART: ";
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
     * Follows SetDXLCtrl.toASMParam but uses the rdev_cc prefix. Example: length 4, id "100" and
     * address "50" give "rdev_cc dw 100 50". Returns null when the item is absent.
     */
    public static String toASMParam(String model, String id, String itemidx) {
    	String ret = null;
    		
    	Node node = HWProperty.getDXLSingleNode(model, "itemidx", itemidx);
    	if (node != null) {
    		int length = Integer.parseInt(node.getAttributes().getNamedItem("length").getTextContent());
    		if (length == 1)
    			ret = "rdev_cc " + "b ";
    		else if (length == 2)
    			ret = "rdev_cc " + "w ";
    		else
    			ret = "rdev_cc " + "dw ";
    				
    		ret += id + " " + node.getAttributes().getNamedItem("address").getTextContent();
    	}
    		
    	return ret;
    }

}
