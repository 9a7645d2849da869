package com.prinotra.sourcecontrol;

import java.util.ArrayList;
import java.util.List;

/**
 * A single parsed source line: line state, command and parameters.
 */
public class Element {
	public int level = 0;
	public int lineNumber = -1;
	public TSKCommand.LINESTATE lineState = TSKCommand.LINESTATE.BLANK;
	public TSKCommand.COMMAND command = TSKCommand.COMMAND.DUMMY;
	public List<String> paramList = new ArrayList<String>();
	
	public Element() {
		
	}
	
	public Element(String text) {
		fromString(text);
	}
	
	public Element(int lineNumber, String text){
		this.lineNumber = lineNumber;
		fromString(text);
	}
	
	/**
	 * Tokens are the line state, then the command, then parameters. Splitting on a single space
	 * keeps empty tokens where spaces repeat. split never yields a null entry.
	 */
	public void fromString(String line) {
		// Splits the string according to the spaces
		String keys[] = line.split(" ");
		
		if (keys[0] != null) {
			lineState = TSKCommand.getLineState(keys[0]);
		}
		if (keys.length > 1) {
			command = TSKCommand.getCommand(keys[1]);
		}
		
		// Throws if a comment line is shorter than five characters.
		if (command == TSKCommand.COMMAND.COMMENT) {
			// A comment keeps the rest of the line as its only parameter
			paramList.add(line.substring(5));
		} else if (keys.length > 2) {
			for (int i = 2; i < keys.length; i++){
				paramList.add(keys[i]);
			}
		}
	}
	
	/**
	 * Rebuilds the line in the same token order that fromString reads.
	 */
	@Override
	public String toString() {
		String result = "";
		
		result = TSKCommand.getLineStateString(lineState) + " ";
		result += TSKCommand.getCommandString(command);
		if (paramList.size() > 0) {
			for (int i = 0; i < paramList.size(); i++){
				result += " " + paramList.get(i);
			}
		}
		
		return result;
	}
	
}
