/*
 * Holds the state of the one loaded script and the routines that fill and query it.
 * makeSrcTree(InputStream) reads the header lines into the version, cm_version and platform
 * statics, turns each statement line into an Element in srcList (upgrading parameter formats of
 * older files), then calls makeSrcTree(ArrayList) to nest them into srcTree. srcTreeToString,
 * getFunctionList, getLabelList and getVarList then walk srcTree, so they reflect whatever tree it
 * holds at the time. The list builders use checkName to filter the names they collect.
 */
package com.prinotra.sourcecontrol;

import static com.prinotra.sourcecontrol.TSKCommand.canHaveBlock;

import android.graphics.Color;

import com.prinotra.sourcecontrol.TSKCommand.COMMAND;
import com.prinotra.sourcecontrol.TSKCommand.LINESTATE;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

public class TSKCommon
{
	/**
	 * Thrown as exception messages by makeSrcTree(InputStream), so a caller can tell a malformed
	 * header from a file in a newer format.
	 */
	public static final String INVALID_TSK_FILE = "INVALID_TSK_FILE";
	public static final String VERSION_MISMATCH = "VERSION_MISMATCH";
	public static final int MaxLineCount = 1200;
	/**
	 * Files declaring a version above this are rejected, files below it have their parameters
	 * upgraded on load, and files at it get only the custom-parameter rewrite.
	 */
	public static final float DocVersion = 10;
	
	public static String cm_version = "1.0"; // default
	public static String platform = ""; // default
	public static float textSize = 14.0F;
	public static float version = DocVersion;
	public static TreeNode srcTree = new TreeNode(new Element());
	public static ArrayList<Element> srcList = new ArrayList<Element>();
	
	// RGB Color
	public static int keywordColor  = Color.rgb( 50,  50, 255); // keyword color : BLUE
	public static int commentColor  = Color.rgb( 50, 150,  50); // comment color : GREEN
	public static int disableColor  = Color.rgb(211, 211, 211); // disable line color : GRAY
	public static int functionColor = Color.rgb(255, 134,   0); // function color : ORANGE
	public static int labelColor    = Color.rgb(150, 100, 150); // label color : PURPLE
	public static int variableColor = Color.rgb(255,  50,  50); // variable color : RED
	public static int constColor    = Color.rgb(  0, 137, 174); // constant color
	public static int itemBackColor = Color.rgb(255, 251, 193); // instruction panel background color
	public static int itemColor     = Color.rgb(  0,   0,   0); // instruction panel button color : BLACK
	public static int selectedColor = Color.rgb(145, 205, 208); // selected item color

	/**
	 * Long.parseLong takes an optional sign, so "-5" and "+5" count as numbers while "1.5", " 5"
	 * and values beyond the long range do not.
	 */
	public static boolean isNumber( String str )
	{
		if( str.length() == 0 ) return false;
		try { Long.parseLong(str); return true; } catch( NumberFormatException e ) { return false; }
	}

	/**
	 * A valid name is non-empty, has no listed punctuation and no space, and does not start with a
	 * digit: "motor1" and "_x" pass, "1motor" and "a-b" fail. Any character not in these lists is
	 * allowed.
	 */
	public static boolean checkName( String name )
	{
		final char[] InvalidChars = {
			'`', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '-', '+', '=',
			'{', '}', '[', ']', ':', ';', '\'', '"', '<', '>', ',', '.', '?', '/', '|', '\\' };
		
		final char[] Digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
		
		int i;
		
		if( name.length() == 0 ) return false;
		for( i=0; i < InvalidChars.length; i++ ) if( name.indexOf( InvalidChars[ i ] ) >= 0 ) return false;
		for( i=0; i < Digits.length; i++ ) if( name.charAt( 0 ) == Digits[ i ] ) return false;
		if( name.indexOf( ' ' ) >= 0 ) return false;
		
		return true;
	}

	/**
	 * Nests the flat list into a tree. Outside block mode, BEGIN descends into the header just
	 * added and END climbs back to its parent; other lines stay at the current level, and an
	 * enabled canHaveBlock header turns block mode on. In block mode the next line becomes that
	 * header's body: BEGIN opens a normal block, a nested header keeps the mode on, and a
	 * disabled, blank or comment line is attached without ending the wait. Any other line is a
	 * one-statement body, for which an END is added.
	 */
	public static TreeNode makeSrcTree( ArrayList<Element> list )
	{
		// cur is the node receiving new children; the root is returned whatever level the loop
		// stops at.
		TreeNode cur = new TreeNode(new Element()); // root node
		boolean isBeginBlock = false;

		try
		{
			for( int i=0; i < list.size(); i++ )
			{
				Element cur_data = list.get( i );

				if( isBeginBlock )
				{
					// The pending header is the last child of cur, so this descends into it before
					// the body line is attached.
					if( cur.hasChild() ) cur = cur.getLastChild();
					if( cur_data.command == COMMAND.BEGIN )
					{
						cur.addChild( cur_data );
						isBeginBlock = false;
					}
					else
					{
						cur.addChild( cur_data );
						
						// Example: "o if", "x compute", "o compute" puts both computes under the
						// if and then an implicit END; the disabled line sends cur back up, so the
						// next pass descends into the same if again.
						if( cur_data.lineState == LINESTATE.ENABLE &&
							canHaveBlock( cur_data.command ) ) isBeginBlock = true;
						else if( cur_data.lineState == LINESTATE.DISABLE ||
								 cur_data.lineState == LINESTATE.BLANK ||
								 cur_data.command == COMMAND.COMMENT )
						{
							// the block body is still pending, so stay in block mode
							if( !cur.isRoot() ) cur = cur.getParent();
						}
						else
						{
							// a single statement body gets an implicit end
							cur.addChild( new Element( -1, "o " + TSKCommand.getCommandString( COMMAND.END ) ) );
							// For "o if", "o while", "o compute", the compute gets an END under
							// the while, and since the if's only body was the while, the loop
							// below adds a second END under the if before reaching the outer
							// level.
							if( !cur.isRoot() ) cur = cur.getParent();
							// A header whose body was this header ends with it.
							while( isOpenHeader( cur ) ) { cur.addChild( new Element( -1, "o " + TSKCommand.getCommandString( COMMAND.END ) ) ); cur = cur.getParent(); }
							isBeginBlock = false;
						}
					}
				}
				else
				{
					if( cur_data.command == COMMAND.BEGIN )
					{
						// The BEGIN belongs to the header just added, the last child of cur, and
						// the lines after it go under that header.
						if( cur.hasChild() ) cur = cur.getLastChild();
						cur.addChild( cur_data );
					}
					else
					{
						if( cur_data.command == COMMAND.END )
						{
							// The END is kept as the block's last child, so an explicit block sits
							// between its BEGIN and END under the header.
							cur.addChild( cur_data );
							if( !cur.isRoot() ) cur = cur.getParent();
							// A header whose body was this block ends with it.
							while( isOpenHeader( cur ) ) { cur.addChild( new Element( -1, "o " + TSKCommand.getCommandString( COMMAND.END ) ) ); cur = cur.getParent(); }
						}
						else
						{
							cur.addChild( cur_data );
							if( cur_data.lineState == LINESTATE.ENABLE &&
								canHaveBlock( cur_data.command ) ) isBeginBlock = true;
						}
					}
				}
			}
		}
		catch( Exception e )
		{
			// A failure stops nesting where it is, and the partly built tree is still returned
			// from its root.
			e.printStackTrace();
		}
		
		return cur.getRoot();
	}

	/**
	 * A header with no begin of its own: its body is the one statement or block under it.
	 */
	private static boolean isOpenHeader( TreeNode node )
	{
		if( !canHaveBlock( node.getElement().command ) ) return false;
		for( int i=0; i < node.sizeOfChildren(); i++ )
			if( node.getChildAt( i ).getElement().command == COMMAND.BEGIN ) return false;
		return true;
	}

	/**
	 * A null stream leaves the loaded script alone and returns the current srcTree. Otherwise the
	 * header must come in order: a version line, a cm_version line only when the version is above
	 * 2.06, then a platform line; each is split on single spaces and recognised by its first
	 * token, and a mismatch throws INVALID_TSK_FILE. Only IOException is caught, logged and
	 * rethrown; other exceptions reach the caller directly.
	 */
	public static TreeNode makeSrcTree( InputStream is ) throws Exception
	{
		if( is == null ) return srcTree;
		
		srcTree.clear();

		InputStreamReader isr = new InputStreamReader( is );
		BufferedReader br = new BufferedReader( isr );
		
		String[] arr = null;
		int line_no = 1;
		
		try
		{
			arr = br.readLine().split( " " );
			
			if( arr[0].indexOf( "version" ) == -1 ) throw new Exception( INVALID_TSK_FILE );
			else
			{
				// A decimal comma is accepted: "version 2,05" parses as 2.05.
				version = Float.parseFloat( arr[1].replace( ',', '.' ) );
				if( version > DocVersion ) throw new Exception( VERSION_MISMATCH );
				
				if( version > 2.06f )
				{
					arr = br.readLine().split( " " );
					if( arr[0].indexOf( "cm_version" ) == -1 ) throw new Exception( INVALID_TSK_FILE );
					else
					{
						cm_version = arr[1];
					}
				}
				else cm_version = "1.0";
				
				arr = br.readLine().split( " " );
				if( arr[0].indexOf( "platform" ) == -1 ) throw new Exception( INVALID_TSK_FILE );
				else
				{
					// Some platform tokens are renamed on load; any other token is stored as
					// given.
					if( arr[1].equals( "ollo" ) ) platform = "CM-100";
					else if( arr[1].equals( "bioloid" ) ) platform = "CM-5";
					else if( arr[1].equals( "bioloid2" ) ) platform = "CM-510";
					else platform = arr[1];
					
					// These two platforms set cm_version to "2.0" whatever the file declared.
					if( platform.equals( "CM-200" ) || platform.equals( "CM-50" ) ) cm_version = "2.0";
				}
				
				// Lines not starting with "-", "o" or "x" are skipped without advancing line_no,
				// so numbering counts statement lines only.
				srcList.clear();
				
				while( true )
				{
					String line = br.readLine();
					if( line == null ) break;

					if( line.startsWith( "-" ) ||
						line.startsWith( "o" ) ||
						line.startsWith( "x" ) )
					{
						Element data = new Element( line_no, line );
						
						// Each parameter is split on ':' and rewritten by the first version branch
						// that matches, so one parameter gets one upgrade, not a chain. For
						// example, in a version 2.0 file "param_src:custom:a:b" becomes
						// "param_src:custom:w:a:b".
						if( version < DocVersion )
						{
							int nparam = data.paramList.size();
							
							for( int j=0; j < nparam; j++ )
							{
								String[] tok = data.paramList.get( j ).split( ":" );
								
								if( version < 2.01f && tok.length == 4 && tok[1].equals( "custom" ) )
								{
									data.paramList.set( j, tok[0] + ":" + tok[1] + ":w:" + tok[2] + ":" + tok[3] );
								}
								else if( version < 2.03f && tok.length == 4 && tok[1].equals( "balance" ) )
								{
									String new_param;
									if( tok[3].equals( "38" ) || tok[3].equals( "40" ) || tok[3].equals( "46" ) )
										new_param = tok[0] + ":custom:w:" + tok[2] + ":" + tok[3];
									else new_param = tok[0] + ":custom:b:" + tok[2] + ":" + tok[3];
									data.paramList.set( j, new_param );
								}
								else if( version < 2.04f && tok[1].equals( "cm_custom" ) )
								{
									// Keeps the address, drops the rest and adds the "w" field as
									// the upgrade below does for later files.
									data.paramList.set( j, tok[0] + ":" + tok[1] + ":w:" + tok[2] );
								}
								else if( version < 2.05f && tok.length == 4 && tok[1].equals( "motor3" ) )
								{
									data.paramList.set( j, tok[0] + ":" + tok[1] + ":" + tok[2] + ":" +
											( tok[3].equals( "26" ) ? "28" : "26" ) );
								}
								else if( version < 3.0f )
								{
									if( tok[1].equals( "cm" ) )
									{
										// With no node for the address, the parameter falls back
										// to a cm_custom entry keeping the raw address; otherwise
										// the address is replaced by the node's itemidx attribute.
										Node node = HWProperty.getCMSingleNode( "address", tok[2] );
										if( node == null ) data.paramList.set( j, tok[0] + ":cm_custom:w:" + tok[2] );
										else data.paramList.set( j, tok[0] + ":" + tok[1] + ":" +
												node.getAttributes().getNamedItem( "itemidx" ).getTextContent() );
									}
									else if( tok[1].equals( "cm_custom" ) )
									{
										data.paramList.set( j, tok[0] + ":" + tok[1] + ":w:" + tok[2] );
									}
									else if( tok[1].equals( "motion" ) )
									{
										Node offsetNode = HWProperty.getCMSingleNode( "type", "offset" );
										Node node = HWProperty.getCMSingleNode( "address", tok[2] );
										if( offsetNode == null || node == null )
											data.paramList.set( j, tok[0] + ":cm_custom:w:" + tok[2] );
										else
										{
											// The address becomes a slot counted from the offset
											// node: with offset 100, length 20 and address 145,
											// (145 - 100) / 20 gives 2 by integer division;
											// addresses below the offset use slot 1.
											int offset =
												Integer.parseInt( offsetNode.getAttributes().getNamedItem( "address" ).getTextContent() );
											int idx = Integer.parseInt( tok[2] );
											
											if( offset <= idx )
											{
												int len =
													Integer.parseInt( offsetNode.getAttributes().getNamedItem( "length" ).getTextContent() );
												data.paramList.set( j,
													tok[0] + ":" + tok[1] + ":" + ( (idx - offset) / len ) + ":" +
													node.getAttributes().getNamedItem( "itemidx" ).getTextContent() );
											}
											else
												data.paramList.set( j,
													tok[0] + ":" + tok[1] + ":" + 1 + ":" +
													node.getAttributes().getNamedItem( "itemidx" ).getTextContent() );
										}
									}
									else if( tok[1].equals( "motor" ) ||
											 tok[1].equals( "motor2" ) ||
											 tok[1].equals( "motor3" ) ||
											 tok[1].equals( "s1" ) ||
											 tok[1].equals( "ir_array" ) ||
											 tok[1].equals( "matrix" ) ||
											 tok[1].equals( "smart" ) )
									{
										// Device parameters look up their fourth field by device
										// type; without a match they become custom parameters in
										// the "w" form that keep both fields.
										Node node = HWProperty.getDXLSingleNode( tok[1], "address", tok[3] );
										if( node == null ) data.paramList.set( j, tok[0] + ":custom:w:" + tok[2] + ":" + tok[3] );
										else data.paramList.set( j, tok[0] + ":" + tok[1] + ":" + tok[2] + ":" +
												node.getAttributes().getNamedItem( "itemidx" ).getTextContent() );
									}
									else if( tok[1].startsWith( "aux" ) )
									{
										Node node = HWProperty.getCMSingleNode( "key", tok[1] );
										if( node == null )
										{
											String new_param = tok[0] + ":cm_custom:w:";
											if( tok[3].equals( "0" ) ) new_param += "66";
											else if( tok[3].equals( "1" ) ) new_param += "60";
											else if( tok[3].equals( "2" ) ) new_param += "72";
											data.paramList.set( j, new_param );
										}
										else
										{
											// Known aux keys are merged into one "aux" kind;
											// aux_servo picks its item from the fourth field, the
											// others take the node's itemidx.
											String new_param = tok[0] + ":aux:" + tok[2] + ":";
											
											if( tok[1].equals( "aux_servo" ) )
											{
												if( tok[3].equals( "0" ) ) new_param += "61";
												else if( tok[3].equals( "1" ) ) new_param += "60";
												else if( tok[3].equals( "2" ) ) new_param += "62";
											}
											else
											{
												new_param += node.getAttributes().getNamedItem( "itemidx" ).getTextContent();
											}
											data.paramList.set( j, new_param );
										}
									}
								}
							}
						}
						else
						{
							// Current-version files still get "w" inserted into four-token custom
							// parameters, the same rewrite as the oldest upgrade above.
							int nparam = data.paramList.size();
							
							for( int j=0; j < nparam; j++ )
							{
								String[] tok = data.paramList.get( j ).split( ":" );
								
								if( tok.length == 4 && tok[1].equals( "custom" ) )
								{
									data.paramList.set( j, tok[0] + ":" + tok[1] + ":w:" + tok[2] + ":" + tok[3] );
								}
							}
						}

						srcList.add( data );
						line_no++;
					}
				}
				
				// srcTree is assigned the new tree only after every line has been read.
				srcTree = makeSrcTree( srcList );
			}
		}
		catch( IOException e )
		{
			e.printStackTrace();
			throw e;
		}
		
		return srcTree;
	}
	
	/**
	 * A static accumulator, because the anonymous callback below cannot assign to a local of the
	 * enclosing method.
	 */
	private static String srcString = "";
	/**
	 * Writes each node in walk order, one per line, skipping nodes whose lineNumber is negative;
	 * makeSrcTree creates its implicit ends with -1, while read lines get line_no counting from 1.
	 */
	public static String srcTreeToString()
	{
		srcString = "";
		
		srcTree.walkTree( new TreeNodeCallback() {
			@Override
			public int handleTreeNode( TreeNode node ) { if( node.getElement().lineNumber >= 0 ) srcString += node.getElement() + "\n"; return CONTINUE; }
		});
		
		return srcString;
	}
	
	private static ArrayList<String> funcArray = new ArrayList<String>();
	/**
	 * Collects each distinct function name that passes checkName from enabled FUNCTION lines,
	 * taken as the text after the first ':' of the first parameter, and returns them sorted;
	 * funcArray is cleared at the start of each call.
	 */
	public static String[] getFunctionList()
	{
		funcArray.clear();
		
		srcTree.walkTree( new TreeNodeCallback() {
			@Override
			public int handleTreeNode( TreeNode node )
			{
				if( node.getElement().lineState != LINESTATE.ENABLE ) return CONTINUE;
				
				if( node.getElement().command == COMMAND.FUNCTION )
				{
					String[] tok = node.getElement().paramList.get( 0 ).split( ":" );
					if( checkName( tok[1] ) && !funcArray.contains( tok[1] ) )
						funcArray.add( tok[1] );
				}
				
				return CONTINUE;
			}
		});
		
		Collections.sort( funcArray );
		return funcArray.toArray( new String[0] );
	}
	
	private static ArrayList<String> labelArray = new ArrayList<String>();
	/**
	 * Same walk as getFunctionList, applied to LABEL lines.
	 */
	public static String[] getLabelList()
	{
		labelArray.clear();
		
		srcTree.walkTree( new TreeNodeCallback() {
			@Override
			public int handleTreeNode( TreeNode node )
			{
				if( node.getElement().lineState != LINESTATE.ENABLE ) return CONTINUE;
				
				if( node.getElement().command == COMMAND.LABEL )
				{
					String[] tok = node.getElement().paramList.get( 0 ).split( ":" );
					if( checkName( tok[1] ) && !labelArray.contains( tok[1] ) )
						labelArray.add( tok[1] );
				}
				
				return CONTINUE;
			}
		});
		
		Collections.sort( labelArray );
		return labelArray.toArray( new String[0] );
	}
	
	private static ArrayList<String> varArray = new ArrayList<String>();
	/**
	 * Collects names from enabled lines: a "var" source or destination contributes its third
	 * field, a "custom" one its fourth and fifth (the fields after "w" once loading has inserted
	 * it), and param_var its second. Each name must pass checkName and appears once in the sorted
	 * result.
	 */
	public static String[] getVarList()
	{
		varArray.clear();
		
		srcTree.walkTree( new TreeNodeCallback() {
			@Override
			public int handleTreeNode( TreeNode node )
			{
				if( node.getElement().lineState != LINESTATE.ENABLE ) return CONTINUE;
				
				if( node.getElement().paramList.size() > 0 )
				{
					for( int i=0; i < node.getElement().paramList.size(); i++ )
					{
						String[] tok = node.getElement().paramList.get( i ).split( ":" );
		
						if( tok[0].equals( "param_src" ) || tok[0].equals( "param_dest" ) )
						{
							if( tok[1].equals( "custom" ) )
							{
								if( checkName( tok[3] ) && !varArray.contains( tok[3] ) ) varArray.add( tok[3] );
								if( checkName( tok[4] ) && !varArray.contains( tok[4] ) ) varArray.add( tok[4] );
							}
							else if( tok[1].equals( "var" ) )
							{
								if( checkName( tok[2] ) && !varArray.contains( tok[2] ) ) varArray.add( tok[2] );
							}
						}
						else if( tok[0].equals( "param_var" ) )
						{
							if( checkName( tok[1] ) && !varArray.contains( tok[1] ) ) varArray.add( tok[1] );
						}
					}
				}
				
				return CONTINUE;
			}
		});
		
		Collections.sort( varArray );
		return varArray.toArray( new String[0] );
	}
}
