/*
 * Converts between the text form of a script line and enum values: a line-state marker and a
 * command keyword, each with a lookup and a reverse lookup that agree for every named constant.
 * The block rules (canHaveBlock, mustHaveBlock) and the default-statement builder makeStmt all
 * pass string input through getCommand first, so an unknown keyword behaves as DUMMY everywhere.
 */
package com.prinotra.sourcecontrol;

import android.content.Context;

import com.prinotra.rblock.R;

public class TSKCommand
{
	/**
	 * The states match the first-token markers "o", "x" and "-" handled by the two converters
	 * below.
	 */
	public static enum LINESTATE { ENABLE, DISABLE, BLANK };
	/**
	 * WHILE_1_ is the keyword "while(1)", which getCommand keeps apart from plain "while"; DUMMY
	 * is the result for any unknown keyword.
	 */
	public static enum COMMAND { DUMMY, MAIN, EXIT, BEGIN, END, COMMENT, COMPUTE, LOAD, LABEL, JUMP,
		IF, ELSEIF, ELSE, WHILE_1_, WHILE, FOR, BREAK, WAIT, CALLBACK, FUNCTION, CALL, RETURN };
	
	/**
	 * Comparing against the literal lets a null state fall through to BLANK instead of throwing;
	 * any other string, such as "-", is also BLANK.
	 */
	public static LINESTATE getLineState( String state )
	{
		if( "o".equals( state ) ) return LINESTATE.ENABLE;
		else if( "x".equals( state ) ) return LINESTATE.DISABLE;
		else return LINESTATE.BLANK;
	}
	
	/**
	 * BLANK and null both give "-", so getLineState(getLineStateString(s)) gives back s for every
	 * state.
	 */
	public static String getLineStateString( LINESTATE lineState )
	{
		if( LINESTATE.ENABLE == lineState ) return "o";
		else if( LINESTATE.DISABLE == lineState ) return "x";
		else return "-";
	}
	
	/**
	 * Matching is exact and case-sensitive, so "Main" yields DUMMY.
	 */
	public static COMMAND getCommand( String cmd )
	{
		if( "main".equals( cmd ) ) return COMMAND.MAIN;
		else if( "exit".equals( cmd ) ) return COMMAND.EXIT;
		else if( "begin".equals( cmd ) ) return COMMAND.BEGIN;
		else if( "end".equals( cmd ) ) return COMMAND.END;
		else if( "//".equals( cmd ) ) return COMMAND.COMMENT;
		else if( "compute".equals( cmd ) ) return COMMAND.COMPUTE;
		else if( "load".equals( cmd ) ) return COMMAND.LOAD;
		else if( "label".equals( cmd ) ) return COMMAND.LABEL;
		else if( "jump".equals( cmd ) ) return COMMAND.JUMP;
		else if( "if".equals( cmd ) ) return COMMAND.IF;
		else if( "elseif".equals( cmd ) ) return COMMAND.ELSEIF;
		else if( "else".equals( cmd ) ) return COMMAND.ELSE;
		else if( "while(1)".equals( cmd ) ) return COMMAND.WHILE_1_;
		else if( "while".equals( cmd ) ) return COMMAND.WHILE;
		else if( "for".equals( cmd ) ) return COMMAND.FOR;
		else if( "break".equals( cmd ) ) return COMMAND.BREAK;
		else if( "wait".equals( cmd ) ) return COMMAND.WAIT;
		else if( "callback".equals( cmd ) ) return COMMAND.CALLBACK;
		else if( "function".equals( cmd ) ) return COMMAND.FUNCTION;
		else if( "call".equals( cmd ) ) return COMMAND.CALL;
		else if( "return".equals( cmd ) ) return COMMAND.RETURN;
		else return COMMAND.DUMMY;
	}
	
	/**
	 * DUMMY and null give an empty string, which getCommand maps back to DUMMY.
	 */
	public static String getCommandString( COMMAND command )
	{
		if( command == COMMAND.MAIN ) return "main";
		else if( command == COMMAND.EXIT ) return "exit";
		else if( command == COMMAND.BEGIN ) return "begin";
		else if( command == COMMAND.END ) return "end";
		else if( command == COMMAND.COMMENT ) return "//";
		else if( command == COMMAND.COMPUTE ) return "compute";
		else if( command == COMMAND.LOAD ) return "load";
		else if( command == COMMAND.LABEL ) return "label";
		else if( command == COMMAND.JUMP ) return "jump";
		else if( command == COMMAND.IF ) return "if";
		else if( command == COMMAND.ELSEIF ) return "elseif";
		else if( command == COMMAND.ELSE ) return "else";
		else if( command == COMMAND.WHILE_1_ ) return "while(1)";
		else if( command == COMMAND.WHILE ) return "while";
		else if( command == COMMAND.FOR ) return "for";
		else if( command == COMMAND.BREAK ) return "break";
		else if( command == COMMAND.WAIT ) return "wait";
		else if( command == COMMAND.CALLBACK ) return "callback";
		else if( command == COMMAND.FUNCTION ) return "function";
		else if( command == COMMAND.CALL ) return "call";
		else if( command == COMMAND.RETURN ) return "return";
		else return "";
	}
	
	public static boolean canHaveBlock( String cmd ) { return canHaveBlock( getCommand(cmd) ); }
	/**
	 * These are the headers makeSrcTree treats as taking either a begin/end block or a single
	 * following statement as their body.
	 */
	public static boolean canHaveBlock( COMMAND command )
	{
		return ( command == COMMAND.IF ||
				 command == COMMAND.ELSEIF ||
				 command == COMMAND.ELSE ||
				 command == COMMAND.WHILE_1_ ||
				 command == COMMAND.WHILE ||
				 command == COMMAND.FOR );
	}
	
	public static boolean mustHaveBlock( String cmd ) { return mustHaveBlock( getCommand(cmd) ); }
	/**
	 * None of these is in canHaveBlock's set, so makeSrcTree never waits for a one-statement body
	 * after them.
	 */
	public static boolean mustHaveBlock( COMMAND command )
	{
		return ( command == COMMAND.MAIN ||
				 command == COMMAND.FUNCTION ||
				 command == COMMAND.CALLBACK );
	}

	public static String makeStmt( Context context, String cmd ) { return makeStmt( context, getCommand( cmd ) ); }
	/**
	 * Builds a new enabled line from "o", the keyword and placeholder parameters whose values are
	 * "?". For example LOAD gives "o load param_dest:? param_src:?", and LABEL appends the
	 * default_name resource string. DUMMY matches no branch and comes back as "o " with a trailing
	 * space.
	 */
	public static String makeStmt( Context context, COMMAND command )
	{
		String ret = "o " + getCommandString(command);
		
		// These keywords take no parameters, so the bare line is returned at once.
		if( command == COMMAND.MAIN ||
			command == COMMAND.EXIT ||
			command == COMMAND.BEGIN ||
			command == COMMAND.END ||
			command == COMMAND.ELSE ||
			command == COMMAND.WHILE_1_ ||
			command == COMMAND.BREAK ||
			command == COMMAND.CALLBACK ||
			command == COMMAND.RETURN ) return ret;
		else if( command == COMMAND.COMMENT ) ret += " param_text:" + context.getString(R.string.default_comment);
		else if( command == COMMAND.COMPUTE ) ret += " param_dest:? param_src:? aop:+ param_src:?";
		else if( command == COMMAND.LOAD ) ret += " param_dest:? param_src:?";
		else if( command == COMMAND.LABEL ) ret += " laddr_src:" + context.getString(R.string.default_name);
		else if( command == COMMAND.JUMP ) ret += " laddr_dest:" + context.getString(R.string.default_name);
		else if( command == COMMAND.IF ||
				 command == COMMAND.ELSEIF ||
				 command == COMMAND.WHILE ||
				 command == COMMAND.WAIT ) ret += " param_src:? lop:== param_src:? rop:then";
		else if( command == COMMAND.FOR ) ret += " param_var:? param_src:? param_src:?";
		else if( command == COMMAND.FUNCTION ) ret += " faddr_src:" + context.getString(R.string.default_name);
		else if( command == COMMAND.CALL ) ret += " faddr_dest:" + context.getString(R.string.default_name);

		return ret;
	}
}
