/*
 * Compiles the enabled source lines in TSKCommon.srcList into assembly text (asmList) and then
 * into a list of encoded values (binList), recording problems in errorList as "line::resourceId"
 * strings. compile() runs three stages in order, and each later stage runs only while errorList is
 * still empty. checkBasicRule walks the source tree to check block structure, names and callback
 * limits, and fills funcList, labelTable and callbackTree. makeASMList walks the tree again and
 * writes one assembly line per instruction, using labels built from element line numbers.
 * makeBinary reads asmList twice: once to resolve label addresses and collect variable names, once
 * to emit the values.
 */
package com.prinotra.sourcecontrol;

import static com.prinotra.sourcecontrol.TSKCommand.canHaveBlock;
import static com.prinotra.sourcecontrol.TSKCommand.getCommandString;
import static com.prinotra.sourcecontrol.TSKCommand.mustHaveBlock;
import static com.prinotra.sourcecontrol.TSKCommon.isNumber;

import com.prinotra.rblock.R;
import com.prinotra.sourcecontrol.TSKCommand.COMMAND;
import com.prinotra.sourcecontrol.TSKCommand.LINESTATE;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TSKCompiler {
  /**
   * Assembly output, one instruction per string. makeBinary splits each string on single spaces,
   * so no token may contain a space. makeASMList clears and refills it on each run.
   */
  public static List<String> asmList = new ArrayList<String>();
  /**
   * Encoded program written by makeBinary. Multi-byte numbers are appended low byte first.
   */
  public static List<Integer> binList = new ArrayList<Integer>();
  /**
   * Each entry is "line::resourceId". compile() checks its size between stages to stop early.
   */
  public static List<String> errorList = new ArrayList<String>();

  /**
   * Names of main, callback and each function seen in the first walk. main and callback are stored
   * under their getCommandString text, and functions under field 1 of their first parameter.
   */
  private static ArrayList<String> funcList = new ArrayList<String>();
  /**
   * Maps each name in funcList to the labels declared inside that definition. It is used to reject
   * duplicate labels and to check that a jump targets a label in the same definition.
   */
  private static Hashtable<String, ArrayList<String>> labelTable = new Hashtable<String, ArrayList<String>>();
  /**
   * Stays -1 when there is no callback block. Otherwise it is the running total built in the third
   * walk of checkBasicRule.
   */
  private static int callbackSize;
  /**
   * Counts param_src operands inside the callback that read a motor, s1, ir_array, matrix or
   * custom device.
   */
  private static int callbackReadCount;
  /**
   * Set to the CALLBACK node found during the second walk, or null when there is none.
   */
  private static TreeNode callbackTree;

  public enum ERROR {
    NOT_AVAILABLE
  }

  /**
   * Only the three stages run here. Each stage writes the shared static lists that the next stage
   * reads.
   */
  public static void compile() {
    ArrayList<Element> l = new ArrayList<Element>();

    errorList.clear();

    // Disabled lines and comments never reach the tree, so every later stage sees only active
    // commands.
    for (int i = 0; i < TSKCommon.srcList.size(); i++) {
      if (TSKCommon.srcList.get(i).lineState == LINESTATE.ENABLE && TSKCommon.srcList.get(i).command != COMMAND.COMMENT)
        l.add(TSKCommon.srcList.get(i));
    }

    TreeNode tree = TSKCommon.makeSrcTree(l);

    checkBasicRule(tree);

    // Assembly is built only from a tree that passed every structural check.
    if (errorList.size() > 0)
      return;

    makeASMList(tree);

    if (errorList.size() > 0)
      return;

    makeBinary();
  }

  private static void addError(int num, int errNum) {
    if (num < 0) // in case of no line number
      num = 0;
    errorList.add(Integer.toString(num) + "::" + Integer.toString(errNum));
  }

  /**
   * Returns the operand length that checkBasicRule adds to callbackSize. The string is split on
   * ':': field 0 is the operand kind and field 1 the device. For example, "param_var:x" gives 2
   * and "param_src:var:x" gives 2. Kinds not matched here keep the default of 1.
   */
  private static int getParamLength(String param) {
    String[] paramSplit = param.split(":");
    int len = 1;

    // The device branches index fields 3 and 4, so those param strings must carry that many fields
    // or split() yields too few entries.
    if (param.split(":")[0].equals("param_dest") || param.split(":")[0].equals("param_src")) {
      if (paramSplit[1].equals("cm") || paramSplit[1].equals("motion") || paramSplit[1].equals("motor")
          || paramSplit[1].equals("motor2") || paramSplit[1].equals("motor3") || paramSplit[1].equals("motor4")
          || paramSplit[1].equals("s1") || paramSplit[1].equals("ir_array") || paramSplit[1].equals("matrix")
          || paramSplit[1].equals("aux") || paramSplit[1].equals("smart")) {
        len = 4;
      } else if (paramSplit[1].equals("cm_custom")) {
        // A numeric field 3 gives 4 and a variable one gives 3.
        if (TSKCommon.isNumber(paramSplit[3])) {
          len = 4;
        } else {
          len = 3;
        }
      } else if (paramSplit[1].equals("custom") || paramSplit[1].equals("rcustom")) {
        // These four cases reduce to one rule: a numeric field 4 gives 4, anything else gives 3,
        // and field 3 does not change the result. For example, "param_src:custom:b:5:x" gives 3.
        if (TSKCommon.isNumber(paramSplit[3]) && TSKCommon.isNumber(paramSplit[4])) {
          len = 4;
        } else if (!TSKCommon.isNumber(paramSplit[3]) && TSKCommon.isNumber(paramSplit[4])) {
          len = 4;
        } else if (TSKCommon.isNumber(paramSplit[3]) && !TSKCommon.isNumber(paramSplit[4])) {
          len = 3;
        } else if (!TSKCommon.isNumber(paramSplit[3]) && !TSKCommon.isNumber(paramSplit[4])) {
          len = 3;
        }
      } else if (paramSplit[1].equals("var")) {
        len = 2;
      } else {
        // Any other device name, which toASMParam turns into a "const" operand, counts as 5.
        len = 5;
      }
    } else if (param.split(":")[0].equals("param_var")) {
      len = 2;
    } else if (param.split(":")[0].equals("aop") || param.split(":")[0].equals("lop") || param.split(":")[0].equals("rop")) {
      len = 1;
    }

    return len;
  }

  /**
   * Runs three passes. The first walk checks each node and registers definitions and labels. The
   * second walk, which needs the complete labelTable, checks jump and call targets and finds the
   * callback. The last pass walks only the callback's children to reject commands and devices and
   * to total callbackSize.
   */
  private static void checkBasicRule(TreeNode tree) {
    // An empty tree is reported once as a missing main, and every other check is skipped.
    if (!tree.getRoot().hasChild()) {
      addError(0, R.string.err_main_not_found);
      return;
    }

    // Both collections are static, so they are cleared to drop names left over from an earlier
    // compile.
    funcList.clear();
    labelTable.clear();
    tree.getRoot().walkTree(new TreeNodeCallback() {
      public int handleTreeNode(TreeNode node) {
        Element e = node.getElement();
        Element tmp = new Element();
        TreeNode prev;

        // Any '?' in the element's text is reported as an undefined parameter.
        if (e.toString().indexOf("?") >= 0)
          addError(e.lineNumber, R.string.err_not_def_param);

        // check begin end pair
        if (mustHaveBlock(e.command)) {
          // When the node has no child, getFirstChild throws. The error is logged against the
          // following line, and tmp keeps the blank Element created above, which is then compared
          // with BEGIN.
          try {
            tmp = node.getFirstChild().getElement();
          } catch (Exception ex) {
            addError(e.lineNumber + 1, R.string.err_no_subline);
            ex.printStackTrace();
          }

          if (tmp.command != COMMAND.BEGIN)
            addError(tmp.lineNumber, R.string.err_no_begin);
        }
        // A command that may take a block can instead take a single line. That line must not be a
        // block command or a label.
        if (canHaveBlock(e.command)) {
          try {
            tmp = node.getFirstChild().getElement();
          } catch (Exception ex) {
            addError(e.lineNumber + 1, R.string.err_no_subline);
            ex.printStackTrace();
          }

          if (tmp.command != COMMAND.BEGIN)
            if (canHaveBlock(tmp.command) || mustHaveBlock(tmp.command) || tmp.command == COMMAND.LABEL)
              addError(tmp.lineNumber, R.string.err_must_within_block);
        }

        // if other scope, 'main', 'callback', function, label must not exist
        if (e.command == COMMAND.MAIN) {
          // main is keyed by its command string. The empty label list registered here is filled
          // later by LABEL nodes inside main.
          if (funcList.contains(getCommandString(e.command)))
            addError(e.lineNumber, R.string.err_main_duplicate);
          else {
            funcList.add(getCommandString(e.command));
            labelTable.put(getCommandString(e.command), new ArrayList<String>());
          }
          // Level 1 is a direct child of the root, so definitions are accepted only at the top
          // level.
          if (node.getLevel() > 1) {
            addError(e.lineNumber, R.string.err_main_within_block);
          }
        } else if (e.command == COMMAND.CALLBACK) {
          if (funcList.contains(getCommandString(e.command)))
            addError(e.lineNumber, R.string.err_callback_duplicate);
          else {
            funcList.add(getCommandString(e.command));
            labelTable.put(getCommandString(e.command), new ArrayList<String>());
          }
          if (node.getLevel() > 1) {
            addError(e.lineNumber, R.string.err_callback_within_block);
          }
        } else if (e.command == COMMAND.FUNCTION) {
          // A function is identified by field 1 of its first parameter.
          if (funcList.contains(e.paramList.get(0).split(":")[1]))
            addError(e.lineNumber, R.string.err_function_duplicate);
          else {
            String funcName = e.paramList.get(0).split(":")[1];

            funcList.add(funcName);
            labelTable.put(funcName, new ArrayList<String>());
          }
          if (node.getLevel() > 1) {
            addError(e.lineNumber, R.string.err_function_within_block);
          }
        } else if (e.command == COMMAND.BEGIN) {
          // A BEGIN is accepted only when its parent command takes a block. It must also be
          // matched by an END as the last child of that parent.
          tmp = node.getParent().getElement();

          if (!canHaveBlock(tmp.command) && !mustHaveBlock(tmp.command))
            addError(node.getElement().lineNumber, R.string.err_no_block_command);

          try {
            if (node.getParent().getLastChild().getElement().command != COMMAND.END)
              addError(e.lineNumber, R.string.err_start_end_pair);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        } else if (e.command == COMMAND.END) {
          // END elements with line number -1 skip the BEGIN pairing check.
          if (e.lineNumber != -1) {
            try {
              if (node.getParent().getFirstChild().getElement().command != COMMAND.BEGIN)
                addError(e.lineNumber, R.string.err_start_end_pair);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        } else {
          // other commands must be inside a block
          if (node.getLevel() == 1)
            addError(e.lineNumber, R.string.err_must_be_in_block);
          // getTop returns the enclosing top-level definition, so a RETURN anywhere inside main is
          // rejected.
          if (e.command == COMMAND.RETURN) {
            try {
              if (node.getTop().getElement().command == COMMAND.MAIN)
                addError(e.lineNumber, R.string.err_main_return);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          } else if (e.command == COMMAND.LABEL) {
            // Labels are scoped to the enclosing definition. The same name may appear in two
            // functions but not twice in one.
            try {
              tmp = node.getTop().getElement();

              if (tmp.command == COMMAND.FUNCTION) {
                ArrayList<String> l = labelTable.get(tmp.paramList.get(0).split(":")[1]);

                if (l.contains(e.paramList.get(0).split(":")[1])) {
                  addError(e.lineNumber, R.string.err_label_duplicate);
                } else {
                  labelTable.get(tmp.paramList.get(0).split(":")[1]).add(e.paramList.get(0).split(":")[1]);
                }
              } else if (tmp.command == COMMAND.MAIN || tmp.command == COMMAND.CALLBACK) {
                ArrayList<String> l = labelTable.get(getCommandString(tmp.command));

                if (l.contains(e.paramList.get(0).split(":")[1])) {
                  addError(e.lineNumber, R.string.err_label_duplicate);
                } else {
                  labelTable.get(getCommandString(tmp.command)).add(e.paramList.get(0).split(":")[1]);
                }
              }
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          } else if (e.command == COMMAND.CALL) {
            // Only direct self-calls are caught. The whole first parameter string of the CALL is
            // compared with the enclosing definition's first parameter.
            try {
              if (e.paramList.get(0).equals(node.getTop().getElement().paramList.get(0)))
                addError(e.lineNumber, R.string.err_recursion);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          } else if (e.command == COMMAND.BREAK) {
            // Climbs through the ancestors below the top level, looking for a WHILE_1_, WHILE or
            // FOR. A BREAK with no such ancestor is an error.
            boolean finished = false;
            TreeNode parent = node.getParent();

            while (parent.getLevel() > 1) {
              if (parent.getElement().command == COMMAND.WHILE_1_ || parent.getElement().command == COMMAND.WHILE
                  || parent.getElement().command == COMMAND.FOR) {
                finished = true;
                break;
              } else
                parent = parent.getParent();
            }
            if (!finished)
              addError(e.lineNumber, R.string.err_no_loop);
          } else if (e.command == COMMAND.IF || e.command == COMMAND.ELSEIF || e.command == COMMAND.ELSE
              || e.command == COMMAND.WHILE_1_ || e.command == COMMAND.WHILE || e.command == COMMAND.FOR) {
            // A trailing child with line number -1 is left out of the count. For example, children
            // [BEGIN, x, END(-1)] count as 2, while a lone END child means the body is empty.
            int cnt = node.sizeOfChildren();

            if (cnt > 0) {
              try {
                if (node.getLastChild().getElement().lineNumber == -1)
                  cnt--;
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            }
            if (cnt == 0 || (cnt == 1 && node.getChildAt(0).getElement().command == COMMAND.END)) {
              addError(e.lineNumber, R.string.err_need_subline);
            }
            if (cnt == 1 && node.getChildAt(0).getElement().command == COMMAND.LABEL)
              addError(e.lineNumber, R.string.err_subline_only_label);
            // check rule for 'elseif' and 'else'
            if (e.command == COMMAND.ELSEIF || e.command == COMMAND.ELSE) {
              // Walks back over preceding siblings and skips any run of ELSEIF until an IF is
              // found. For example, with siblings IF, ELSEIF, ELSE, the ELSE steps back past
              // ELSEIF to IF and is paired, while any other sibling stops the search unpaired.
              boolean paired = false;

              try {
                prev = node.getPrev();
              } catch (Exception ex) {
                // If getPrev throws, a blank Element stands in, and its command is compared like
                // any other sibling.
                prev = new TreeNode(new Element());
                ex.printStackTrace();
              }
              while (prev != null) {
                if (prev.getElement().command == COMMAND.IF) {
                  paired = true;
                  break;
                } else if (prev.getElement().command == COMMAND.ELSEIF) {
                  try {
                    prev = prev.getPrev();
                  } catch (Exception ex) {
                    prev = null;
                    ex.printStackTrace();
                  }
                } else
                  break;
              }
              if (!paired) {
                addError(e.lineNumber, R.string.err_wrong_usage_else);
              }
            }
          }
        }

        return CONTINUE;
      }
    });

    // Checked only after the full walk, so main may appear anywhere among the top-level
    // definitions.
    if (!funcList.contains(getCommandString(COMMAND.MAIN))) // check existence of
                                                            // 'main()'
      addError(0, R.string.err_main_not_found);

    // This second walk runs after labelTable is complete, so a jump may target a label declared
    // later in the same definition.
    callbackTree = null;
    tree.getRoot().walkTree(new TreeNodeCallback() {
      public int handleTreeNode(TreeNode node) {
        Element e = node.getElement();
        Element tmp;

        if (e.command == COMMAND.JUMP) {
          try {
            tmp = node.getTop().getElement();
          } catch (Exception ex) {
            tmp = new Element();
            ex.printStackTrace();
          }

          // The jump target is looked up only in the labels of the enclosing definition, so a
          // label declared in another function is reported as not found.
          if (tmp.command == COMMAND.FUNCTION) {
            ArrayList<String> l = labelTable.get(tmp.paramList.get(0).split(":")[1]);
            if (!l.contains(e.paramList.get(0).split(":")[1]))
              addError(e.lineNumber, R.string.err_label_not_found);
          } else if (tmp.command == COMMAND.MAIN || tmp.command == COMMAND.CALLBACK) {
            ArrayList<String> l = labelTable.get(getCommandString(tmp.command));
            if (!l.contains(e.paramList.get(0).split(":")[1]))
              addError(e.lineNumber, R.string.err_label_not_found);
          }
        } else if (e.command == COMMAND.CALL) {
          if (!funcList.contains(e.paramList.get(0).split(":")[1]))
            addError(e.lineNumber, R.string.err_func_not_found);
        }

        if (e.command == COMMAND.CALLBACK) {
          callbackTree = node;
        }

        return CONTINUE;
      }
    });

    // Reset on every compile so that no count carries over from an earlier source.
    callbackSize = -1;
    callbackReadCount = 0;
    if (callbackTree != null) {
      // A callback is reported when TSKCommon.platform equals this platform string, but its size
      // is still totalled below.
      if (TSKCommon.platform.equals("CM-100")) {
        addError(callbackTree.getElement().lineNumber, R.string.err_not_support_command);
      }

      // The total starts at 1, and each visited node adds at least 1.
      callbackSize = 1;
      callbackTree.walkChildren(new TreeNodeCallback() {
        public int handleTreeNode(TreeNode node) {
          Element e = node.getElement();

          // Loops, waits, labels, jumps, calls, break, return and exit are all refused inside the
          // callback.
          if (e.command == COMMAND.WHILE_1_ || e.command == COMMAND.WHILE || e.command == COMMAND.WAIT || e.command == COMMAND.FOR
              || e.command == COMMAND.LABEL || e.command == COMMAND.JUMP || e.command == COMMAND.CALL || e.command == COMMAND.BREAK
              || e.command == COMMAND.RETURN || e.command == COMMAND.EXIT) {
            addError(e.lineNumber, R.string.err_callback_unable_command);
          } else if (e.command == COMMAND.IF || e.command == COMMAND.ELSEIF) {
            // Adds 1 for the command plus one amount per four-parameter group (left operand,
            // operator, right operand, connector). For example, with cm_version other than "1.0",
            // a group of "param_var:a", an operator and a "param_src:cm:..." operand adds 2+1+4+1
            // = 8, so the condition grows the total by 9.
            callbackSize++;
            for (int i = 0; i < e.paramList.size(); i = i + 4) {
              if (TSKCommon.cm_version.equals("1.0"))
                callbackSize = callbackSize + 1 + 7;
              else
                callbackSize = callbackSize + getParamLength(e.paramList.get(i)) + 1 + getParamLength(e.paramList.get(i + 2)) + 1;

              if (checkCallbackParam(e.paramList.get(i)) == false)
                addError(e.lineNumber, R.string.err_callback_unable_device);
              if (checkCallbackParam(e.paramList.get(i + 2)) == false)
                addError(e.lineNumber, R.string.err_callback_unable_device);
            }
          } else if (e.command == COMMAND.LOAD) {
            // Adds the destination length, 1, and the source length. With cm_version "1.0" the
            // fixed total is 7.
            if (TSKCommon.cm_version.equals("1.0"))
              callbackSize = callbackSize + 2 + 5;
            else
              callbackSize = callbackSize + getParamLength(e.paramList.get(0)) + 1 + getParamLength(e.paramList.get(1));

            if (checkCallbackParam(e.paramList.get(0)) == false)
              addError(e.lineNumber, R.string.err_callback_unable_device);
            if (checkCallbackParam(e.paramList.get(1)) == false)
              addError(e.lineNumber, R.string.err_callback_unable_device);
          } else if (e.command == COMMAND.COMPUTE) {
            // Parameter 2 is the operator, so only parameters 0, 1 and 3 are measured and checked.
            if (TSKCommon.cm_version.equals("1.0"))
              callbackSize = callbackSize + 2 + 1 + 5 + 3;
            else
              callbackSize = callbackSize + getParamLength(e.paramList.get(0)) + 1 + getParamLength(e.paramList.get(1)) + 1
                  + getParamLength(e.paramList.get(3));

            if (checkCallbackParam(e.paramList.get(0)) == false)
              addError(e.lineNumber, R.string.err_callback_unable_device);
            if (checkCallbackParam(e.paramList.get(1)) == false)
              addError(e.lineNumber, R.string.err_callback_unable_device);
            if (checkCallbackParam(e.paramList.get(3)) == false)
              addError(e.lineNumber, R.string.err_callback_unable_device);
          } else
            callbackSize++;

          return CONTINUE;
        }

        // Writing to a motor, s1, ir_array, matrix or custom device inside the callback returns
        // false. Reading one only increments callbackReadCount.
        private boolean checkCallbackParam(String s) {
          String[] ss = s.split(":");
          boolean ret = true;

          if (ss[0].equals("param_dest")) {
            if (ss[1].equals("motor") || ss[1].equals("motor2") || ss[1].equals("motor3") || ss[1].equals("motor4") || ss[1].equals("s1")
                || ss[1].equals("ir_array") || ss[1].equals("matrix") || ss[1].equals("custom")) {
              ret = false;
            }
          } else if (ss[0].equals("param_src")) {
            if (ss[1].equals("motor") || ss[1].equals("motor2") || ss[1].equals("motor3") || ss[1].equals("motor4") || ss[1].equals("s1")
                || ss[1].equals("ir_array") || ss[1].equals("matrix") || ss[1].equals("custom")) {
              callbackReadCount++;
            }
          }

          return ret;
        }
      });
    }
  }

  /**
   * Gives the name under which labels are scoped: main and callback use their command string, and
   * a function uses field 1 of its first parameter. Any exception from getTop reaches the caller.
   */
  private static String getFunctionName(TreeNode node) throws Exception {
    Element tmp = node.getTop().getElement();
    String funcName;

    if (tmp.command == COMMAND.MAIN || tmp.command == COMMAND.CALLBACK)
      funcName = getCommandString(tmp.command);
    else
      funcName = tmp.paramList.get(0).split(":")[1];

    return funcName;
  }

  /**
   * Splits a condition into groups of four parameters, producing one assembly line per group. The
   * first line starts with "if " or "elseif ", and each later line starts with "contif ". For
   * example, the params a > 1 && b < 2 then give "if var a > const 1 &&" and "contif var b < const
   * 2 then". The caller appends a jump to the last line.
   */
  private static String[] toASMCondition(TreeNode node) {
    String prefix = "";
    String line;
    List<String> list = new ArrayList<String>();
    int i = 0;

    if (node.getElement().command == COMMAND.IF || node.getElement().command == COMMAND.WHILE || node.getElement().command == COMMAND.WAIT)
      prefix = "if ";
    else if (node.getElement().command == COMMAND.ELSEIF)
      prefix = "elseif ";

    while (true) {
      line = prefix + toASMParam(node, i++) + " ";
      line += toASMParam(node, i++) + " ";
      line += toASMParam(node, i++) + " ";
      line += toASMParam(node, i);

      // The loop stops at a group whose connector is "rop:then" or "rop:?". The list must contain
      // one, or get(i) runs past the end.
      if (node.getElement().paramList.get(i).equals("rop:then") || node.getElement().paramList.get(i).equals("rop:?"))
        break;

      list.add(line);

      i++;
      prefix = "contif ";
    }

    // The last group is added after the loop because the break skips the add inside it.
    list.add(line);

    return list.toArray(new String[list.size()]);
  }

  /**
   * Turns one parameter string into assembly tokens. Unsupported devices and out-of-range ids or
   * addresses are reported through addError, and the text is still returned.
   */
  private static String toASMParam(TreeNode node, int idx) {
    String ret = "";
    String[] paramSplit = node.getElement().paramList.get(idx).split(":");

    if (paramSplit[0].equals("param_var")) {
      ret = "var " + paramSplit[1];
    } else if (paramSplit[0].equals("aop") || paramSplit[0].equals("lop") || paramSplit[0].equals("rop")) {
      ret = paramSplit[1];

      if (TSKCommon.cm_version.equals("1.0") && ret.equals("%"))
        addError(node.getElement().lineNumber, R.string.err_not_support_operator);
    } else if (paramSplit[0].equals("laddr_src") || paramSplit[0].equals("laddr_dest")) {
      try {
        // Labels are prefixed with the enclosing definition's name, so equal label names in two
        // functions become distinct assembly labels. If getTop throws, ret stays empty.
        ret = "0label_" + getFunctionName(node) + "_" + paramSplit[1];
      } catch (Exception ex) {
      }
    } else if (paramSplit[0].equals("faddr_src") || paramSplit[0].equals("faddr_dest")) {
      ret = "0function_" + paramSplit[1];
    } else if (paramSplit[0].equals("param_src") || paramSplit[0].equals("param_dest")) {
      if (paramSplit[1].equals("cm")) {
        ret = SetCMCtrl.toASMParam(paramSplit[2]);

        if (ret == null)
          addError(node.getElement().lineNumber, R.string.err_not_support_device);
      } else if (paramSplit[1].equals("motion")) {
        ret = SetMotionCtrl.toASMParam(paramSplit[2], paramSplit[3]);

        if (ret == null)
          addError(node.getElement().lineNumber, R.string.err_not_support_device);
      } else if (paramSplit[1].equals("motor") || paramSplit[1].equals("motor2") || paramSplit[1].equals("motor3")
          || paramSplit[1].equals("motor4") || paramSplit[1].equals("s1") || paramSplit[1].equals("ir_array")
          || paramSplit[1].equals("matrix")) {
        ret = SetDXLCtrl.toASMParam(paramSplit[1], paramSplit[2], paramSplit[3]);

        if (ret == null)
          addError(node.getElement().lineNumber, R.string.err_not_support_device);
      } else if (paramSplit[1].equals("smart")) {
        ret = SetSmartCtrl.toASMParam(paramSplit[1], paramSplit[2], paramSplit[3]);

        if (ret == null)
          addError(node.getElement().lineNumber, R.string.err_not_support_device);
      } else if (paramSplit[1].equals("cm_custom")) {
        // A numeric field 3 gives the constant-address form, and a variable gives "dev_cv". With
        // cm_version "1.0" the width is forced to "w" and the address must be 0..255; otherwise
        // the address may be 0..65535. The fixed token 200 fills the id position.
        if (isNumber(paramSplit[3])) {
          int address = Integer.parseInt(paramSplit[3]);

          if (TSKCommon.cm_version.equals("1.0")) {
            if ((address < 0) || (address > 255)) {
              addError(node.getElement().lineNumber, R.string.err_id_addr_na);
            }

            ret = "dev_cc " + "w" + " " + "200 " + paramSplit[3];
          } else {
            if ((address < 0) || (address > 65535)) {
              addError(node.getElement().lineNumber, R.string.err_addr_na);
            }

            ret = "dev_cc " + paramSplit[2] + " " + "200 " + paramSplit[3];
          }
        } else {
          if (TSKCommon.cm_version.equals("1.0"))
            ret = "dev_cv " + "w" + " " + "200 " + paramSplit[3];
          else
            ret = "dev_cv " + paramSplit[2] + " " + "200 " + paramSplit[3];
        }
      } else if (paramSplit[1].equals("custom") || paramSplit[1].equals("rcustom")) {
        // The form is chosen by which of the id (field 3) and the address (field 4) are numbers:
        // the first letter after the underscore is for the id and the second for the address, with
        // c for a number and v for a variable. For example, "param_src:custom:b:5:x" becomes
        // "dev_cv b 5 x", and the rcustom device gets the same forms with an "r" prefix.
        if (HWProperty.getCMSingleNode("key", paramSplit[1]) == null)
          addError(node.getElement().lineNumber, R.string.err_not_support_device);

        if (isNumber(paramSplit[3]) && isNumber(paramSplit[4])) {
          int id = Integer.parseInt(paramSplit[3]);

          if ((id < 0) || (id > 255)) {
            addError(node.getElement().lineNumber, R.string.err_id_addr_na);
          }

          int address = Integer.parseInt(paramSplit[4]);

          if (TSKCommon.cm_version.equals("1.0")) {
            if ((address < 0) || (address > 255)) {
              addError(node.getElement().lineNumber, R.string.err_id_addr_na);
            }
          } else {
            if ((address < 0) || (address > 65535)) {
              addError(node.getElement().lineNumber, R.string.err_addr_na);
            }
          }

          if (paramSplit[1].equals("custom"))
            ret = "dev_cc ";
          else
            ret = "rdev_cc ";
        } else if (isNumber(paramSplit[3]) == false && isNumber(paramSplit[4]) == true) {
          int address = Integer.parseInt(paramSplit[4]);

          if (TSKCommon.cm_version.equals("1.0")) {
            if ((address < 0) || (address > 255)) {
              addError(node.getElement().lineNumber, R.string.err_id_addr_na);
            }
          } else {
            if ((address < 0) || (address > 65535)) {
              addError(node.getElement().lineNumber, R.string.err_addr_na);
            }
          }

          if (paramSplit[1].equals("custom"))
            ret = "dev_vc ";
          else
            ret = "rdev_vc ";
        } else if (isNumber(paramSplit[3]) == true && isNumber(paramSplit[4]) == false) {

          int id = Integer.parseInt(paramSplit[3]);

          if ((id < 0) || (id > 255)) {
            addError(node.getElement().lineNumber, R.string.err_id_addr_na);
          }

          if (paramSplit[1].equals("custom"))
            ret = "dev_cv ";
          else
            ret = "rdev_cv ";
        } else if (isNumber(paramSplit[3]) == false && isNumber(paramSplit[4]) == false) {

          if (paramSplit[1].equals("custom"))
            ret = "dev_vv ";
          else
            ret = "rdev_vv ";
        }

        // With cm_version "1.0" the width "dw" is written as "w".
        if (TSKCommon.cm_version.equals("1.0") && paramSplit[2].equals("dw"))
          paramSplit[2] = "w";

        ret += paramSplit[2] + " " + paramSplit[3] + " " + paramSplit[4];
      } else if (paramSplit[1].equals("aux")) {
        ret = SetAuxCtrl.toASMParam(paramSplit[2], paramSplit[3]);

        if (ret == null)
          addError(node.getElement().lineNumber, R.string.err_not_support_device);
      } else if (paramSplit[1].equals("var")) {
        ret = "var " + paramSplit[2];
      } else {
        // With cm_version "1.0" a constant is cut to 16 bits, so "-1" becomes "const 65535".
        // Otherwise the all-ones 64-bit mask keeps the parsed long as it is.
        if (TSKCommon.cm_version.equals("1.0"))
          ret = "const " + (Integer.parseInt(paramSplit[2]) & 0x0000FFFF);
        else
          ret = "const " + (Long.parseLong(paramSplit[2]) & 0xFFFFFFFFFFFFFFFFL);
      }
    }

    return ret;
  }

  private static void makeASMList(TreeNode tree) {
    if (!tree.getRoot().hasChild()) {
      return;
    }

    asmList.clear();
    asmList.add("start");
    asmList.add("jump #main");

    tree.getRoot().walkTree(new TreeNodeCallback() {
      public int handleTreeNode(TreeNode node) {
        TreeNode tnode = node;
        Element e = node.getElement();
        Element tmp;

        // The IF handler marks the first sibling after an if/elseif/else chain. When the walk
        // reaches that node, its end_block label is written before its own code, so every branch
        // lands just before it.
        if (node.getChecked()) {
          node.setChecked(false);
          asmList.add("label " + Integer.toString(e.lineNumber) + "end_block");
        }

        // The tree was built from filtered lines, so this check only matters when a disabled or
        // comment element is present.
        if (e.lineState != LINESTATE.ENABLE || e.command == COMMAND.COMMENT)
          return CONTINUE;

        if (e.command == COMMAND.MAIN) {
          asmList.add("label #main");
        } else if (e.command == COMMAND.EXIT) {
          asmList.add("end");
        } else if (e.command == COMMAND.CALLBACK || e.command == COMMAND.RETURN) {
          asmList.add(getCommandString(e.command));
        } else if (e.command == COMMAND.FUNCTION || e.command == COMMAND.LABEL) {
          asmList.add("label " + toASMParam(node, 0));
        } else if (e.command == COMMAND.LOAD) {
          asmList.add("load " + toASMParam(node, 0) + " " + toASMParam(node, 1));
        } else if (e.command == COMMAND.COMPUTE) {
          asmList.add("compute " + toASMParam(node, 0) + " " + toASMParam(node, 1) + " " + toASMParam(node, 2) + " " + toASMParam(node, 3));
        } else if (e.command == COMMAND.JUMP || e.command == COMMAND.CALL) {
          asmList.add(getCommandString(e.command) + " " + toASMParam(node, 0));
        } else if (e.command == COMMAND.WHILE_1_) {
          // An endless loop needs only a start label. Its END writes the jump back and the
          // end_loop label.
          asmList.add("label " + Integer.toString(e.lineNumber) + "start_loop");
        } else if (e.command == COMMAND.WHILE) {
          String l[];

          // Layout: the condition label, then condition lines whose last line ends "then jump
          // Nstart_loop". If the condition fails, control falls through to "jump Nend_loop", after
          // which the start label and the body follow. END adds "jump Ncondition_loop" and the
          // end_loop label.
          asmList.add("label " + Integer.toString(e.lineNumber) + "condition_loop");
          l = toASMCondition(node);
          l[l.length -
              1] += " jump " + Integer.toString(e.lineNumber) + "start_loop";
          for (int i = 0; i < l.length; i++)
            asmList.add(l[i]);
          asmList.add("jump " + Integer.toString(e.lineNumber) + "end_loop");
          asmList.add("label " + Integer.toString(e.lineNumber) + "start_loop");
        } else if (e.command == COMMAND.WAIT) {
          String l[];

          // Jumps back to its own condition label while the condition holds. Execution continues
          // past it once the condition is false.
          asmList.add("label " + Integer.toString(e.lineNumber) + "condition_loop");
          l = toASMCondition(node);
          l[l.length -
              1] += " jump " + Integer.toString(e.lineNumber) + "condition_loop";
          for (int i = 0; i < l.length; i++)
            asmList.add(l[i]);
        } else if (e.command == COMMAND.FOR) {
          // Parameter 0 is the counter, 1 the start value and 2 the inclusive limit. END adds
          // counter + 1 and jumps back. For example, a loop from 1 to 3 runs the body with 1, 2
          // and 3.
          asmList.add("load " + toASMParam(node, 0) + " " + toASMParam(node, 1));
          asmList.add("label " + Integer.toString(e.lineNumber) + "condition_loop");
          asmList.add("if " + toASMParam(node, 0) + " <= " + toASMParam(node, 2) + " then jump " +
                              Integer.toString(e.lineNumber) + "start_loop");
          asmList.add("jump " + Integer.toString(e.lineNumber) + "end_loop");
          asmList.add("label " + Integer.toString(e.lineNumber) + "start_loop");
        } else if (e.command == COMMAND.BREAK) {
          // Climbs to the nearest loop ancestor, stopping at the top-level definition.
          // checkBasicRule has already ensured that a loop exists, so the jump targets that loop's
          // end_loop.
          TreeNode parent = node.getParent();

          while (!((parent.getElement().command == COMMAND.WHILE_1_ || parent.getElement().command == COMMAND.WHILE
              || parent.getElement().command == COMMAND.FOR) || parent.getParent().isRoot())) {
            parent = parent.getParent();
          }
          asmList.add("jump " + Integer.toString(parent.getElement().lineNumber) + "end_loop");
        } else if (e.command == COMMAND.IF) {
          String l[];

          l = toASMCondition(node);
          l[l.length -
              1] += " jump " + Integer.toString(e.lineNumber) + "start_block";
          for (int i = 0; i < l.length; i++)
            asmList.add(l[i]);

          while (tnode.hasNext()) {
            try {
              tnode = tnode.getNext();
            } catch (Exception ex) {
              ex.printStackTrace();
            }
            tmp = tnode.getElement();
            if (tmp.command == COMMAND.ELSEIF) {
              l = toASMCondition(tnode);
              l[l.length -
                  1] += " jump " + Integer.toString(tnode.getElement().lineNumber) + "start_block";
              for (int i = 0; i < l.length; i++)
                asmList.add(l[i]);
            } else if (tmp.command == COMMAND.ELSE) {
              asmList.add("else jump " + Integer.toString(tnode.getElement().lineNumber) + "start_block");
            } else {
              // Marks the first node after the chain, so that its end_block label is written when
              // the walk reaches it.
              tnode.setChecked(true);
              break;
            }
          }
          asmList.add("jump " + Integer.toString(tnode.getElement().lineNumber) + "end_block");
          asmList.add("label " + Integer.toString(e.lineNumber) + "start_block");
        } else if (e.command == COMMAND.ELSEIF || e.command == COMMAND.ELSE) {
          // Their conditions were already written with the IF, so only the branch's entry label is
          // needed.
          asmList.add("label " + Integer.toString(e.lineNumber) + "start_block");
        } else if (e.command == COMMAND.END) {
          tmp = node.getParent().getElement();
          if (tmp.command == COMMAND.MAIN) {
            if (TSKCommon.platform.equals("CM-100")) {
              // Before the final "end", main gets a label that jumps to itself when the platform
              // string matches.
              asmList.add("label #cm100");
              asmList.add("jump #cm100");
            }
            asmList.add("end");
          } else if (tmp.command == COMMAND.CALLBACK)
            asmList.add("callback_return");
          else if (tmp.command == COMMAND.FUNCTION)
            asmList.add("return");
          else if (tmp.command == COMMAND.WHILE) {
            asmList.add("jump " + Integer.toString(tmp.lineNumber) + "condition_loop");
            asmList.add("label " + Integer.toString(tmp.lineNumber) + "end_loop");
          } else if (tmp.command == COMMAND.WHILE_1_) {
            asmList.add("jump " + Integer.toString(tmp.lineNumber) + "start_loop");
            asmList.add("label " + Integer.toString(tmp.lineNumber) + "end_loop");
          } else if (tmp.command == COMMAND.FOR) {
            // The counter's step is hard-coded as +1.
            asmList.add("compute " + toASMParam(node.getParent(), 0) + " " + toASMParam(node.getParent(), 0) + " + const 1");
            asmList.add("jump " + Integer.toString(tmp.lineNumber) + "condition_loop");
            asmList.add("label " + Integer.toString(tmp.lineNumber) + "end_loop");
          } else if (tmp.command == COMMAND.IF || tmp.command == COMMAND.ELSEIF || tmp.command == COMMAND.ELSE) {
            // Skips the ELSEIF/ELSE siblings after this branch and jumps to the end_block of the
            // first other sibling. That is the same node the IF handler marked, so the label
            // exists.
            TreeNode parent = node.getParent();

            while (parent.hasNext()) {
              try {
                parent = parent.getNext();
              } catch (Exception ex) {
                ex.printStackTrace();
              }

              Element eNext = parent.getElement();

              if (!(eNext.command == COMMAND.ELSEIF || eNext.command == COMMAND.ELSE)) {
                break;
              }
            }
            asmList.add("jump " + Integer.toString(parent.getElement().lineNumber) + "end_block");
          }
        }

        // When this is the last child of a parent still marked checked, the parent's end_block
        // label is written after this node and the flag is cleared, so the label appears only
        // once.
        if (!node.getParent().hasNext()) {
          if (node.getParent().getChecked()) {
            node.getParent().setChecked(false);
            asmList.add("label " + Integer.toString(node.getParent().getElement().lineNumber) + "end_block");
          }
        }

        return CONTINUE;
      }
    });
    asmList.add("code_end");
  }

  /**
   * Pass one assigns every label the address of the next instruction and builds varNames, whose
   * positions become variable indices. Pass two emits values using those tables. The sizes counted
   * in pass one must match the counts pass two emits, or every later jump address shifts.
   */
  private static void makeBinary() {
    Hashtable<String, String> labels = new Hashtable<String, String>();
    List<String> varNames = new ArrayList<String>();
    binList.clear();

    int addr = 0;
    String[] param;

    // get label addr
    for (int i = 0; i < asmList.size(); i++) {
      // A label line takes no space; it only records the current address.
      param = asmList.get(i).split(" ");
      if (param[0].equals("label"))
        labels.put(param[1], Integer.toString(addr));
      else {

        // Each token adds its encoded size, and the index is advanced past the operands already
        // counted. For example, "jump X" is 4 with cm_version "1.0" (opcode, extra value, two
        // address bytes) and 3 otherwise. "const" is 3 or 5, and a plain opcode or operator token
        // is 1.
        for (int j = 0; j < param.length; j++) {
          if (param[j].equals("jump") || param[j].equals("call")) {
            if (TSKCommon.cm_version.equals("1.0"))
              addr += 4;
            else
              addr += 3;
            j++;
          } else if (param[j].equals("dev_cc") || param[j].equals("rdev_cc")) {
            j += 3;
            if (TSKCommon.cm_version.equals("1.0"))
              addr += 3;
            else
              addr += 4;
          } else if (param[j].equals("dev_cv") || param[j].equals("rdev_cv")) {
            addr += 3;
            j += 3;
            if (varNames.indexOf(param[j]) == -1) // check overlap
              varNames.add(param[j]);
          } else if (param[j].equals("dev_vc") || param[j].equals("rdev_vc")) {
            if (TSKCommon.cm_version.equals("1.0"))
              addr += 3;
            else
              addr += 4;
            j++;
            if (varNames.indexOf(param[j]) == -1) // check overlap
              varNames.add(param[j]);
            j += 2;
          } else if (param[j].equals("dev_vv") || param[j].equals("rdev_vv")) {
            addr += 3;
            j++;
            if (varNames.indexOf(param[j]) == -1) // check overlap
              varNames.add(param[j]);
            j += 2;
            if (varNames.indexOf(param[j]) == -1) // check overlap
              varNames.add(param[j]);
          } else if (param[j].equals("var")) {
            if (TSKCommon.cm_version.equals("1.0"))
              addr += 3;
            else
              addr += 2;
            j++;
            if (varNames.indexOf(param[j]) == -1) // check overlap
              varNames.add(param[j]);
          } else if (param[j].equals("const")) {
            if (TSKCommon.cm_version.equals("1.0"))
              addr += 3;
            else
              addr += 5;
            j++;
          } else
            addr++;
        }
      }
    }

    // make binary
    for (int i = 0; i < asmList.size(); i++) {
      param = asmList.get(i).split(" ");
      if (param[0].equals("label"))
        continue;

      for (int j = 0; j < param.length; j++) {
        // Opcodes and operators are single values. Some values repeat across groups: "then", "=="
        // and "+" all emit 0.
        if (param[j].equals("start"))
          binList.add(4);
        else if (param[j].equals("end"))
          binList.add(5);
        else if (param[j].equals("return"))
          binList.add(7);
        else if (param[j].equals("callback"))
          binList.add(8);
        else if (param[j].equals("code_end"))
          binList.add(9);
        else if (param[j].equals("callback_return"))
          binList.add(10);
        else if (param[j].equals("load"))
          binList.add(2);
        else if (param[j].equals("compute"))
          binList.add(3);
        else if (param[j].equals("if"))
          binList.add(0x80);
        else if (param[j].equals("elseif"))
          binList.add(0x81);
        else if (param[j].equals("else"))
          binList.add(0x82);
        else if (param[j].equals("contif"))
          binList.add(0x83);
        else if (param[j].equals("then"))
          binList.add(0);
        else if (param[j].equals("&&"))
          binList.add(1);
        else if (param[j].equals("||"))
          binList.add(2);
        else if (param[j].equals("=="))
          binList.add(0);
        else if (param[j].equals("!="))
          binList.add(5);
        else if (param[j].equals(">"))
          binList.add(1);
        else if (param[j].equals(">="))
          binList.add(2);
        else if (param[j].equals("<"))
          binList.add(3);
        else if (param[j].equals("<="))
          binList.add(4);
        else if (param[j].equals("+"))
          binList.add(0);
        else if (param[j].equals("-"))
          binList.add(1);
        else if (param[j].equals("*"))
          binList.add(2);
        else if (param[j].equals("/"))
          binList.add(3);
        else if (param[j].equals("%"))
          binList.add(4);
        else if (param[j].equals("&"))
          binList.add(0x10);
        else if (param[j].equals("|"))
          binList.add(0x11);
        else if (param[j].equals("jump")) {
          // The target is written as 16 bits, low byte first; for example, address 300 gives 44
          // then 1. A label missing from the table makes parseInt(null) throw a
          // NumberFormatException, which is reported, and address 0 is written.
          int addrTmp = 0;
          binList.add(1);
          if (TSKCommon.cm_version.equals("1.0"))
            binList.add(4);
          j++;
          try {
            addrTmp = Integer.parseInt(labels.get(param[j]));
          } catch (NumberFormatException ex) {
            addError(0, R.string.err_unknown);
          }
          binList.add(addrTmp & 0xFF);
          binList.add((addrTmp & 0xFF00) >> 8);
        } else if (param[j].equals("call")) {
          int addrTmp = 0;
          binList.add(6);
          if (TSKCommon.cm_version.equals("1.0"))
            binList.add(4);
          j++;
          try {
            addrTmp = Integer.parseInt(labels.get(param[j]));
          } catch (NumberFormatException ex) {
            addError(0, R.string.err_unknown);
          }
          binList.add(addrTmp & 0xFF);
          binList.add((addrTmp & 0xFF00) >> 8);
        } else if (param[j].equals("dev_cc") || param[j].equals("rdev_cc")) {
          // The mode value is chosen by width ("w", "b" or any other) and by the "r" prefix. A
          // non-numeric id is written as 0xFE.
          j++;
          if (param[j].equals("w"))
            binList.add(param[j - 1].equals("dev_cc") ? 0x00 : 0x80);
          else if (param[j].equals("b"))
            binList.add(param[j - 1].equals("dev_cc") ? 0x10 : 0x90);
          else
            binList.add(param[j - 1].equals("dev_cc") ? 0x20 : 0xA0);
          try {
            j++;
            binList.add(Integer.parseInt(param[j]));
          } catch (Exception ex) {
            binList.add(0xFE);
          }

          // With cm_version "1.0" the address is one value, range-checked to 0..255 in toASMParam.
          // Otherwise it is two bytes, low byte first.
          if (TSKCommon.cm_version.equals("1.0")) {
            j++;
            binList.add(Integer.parseInt(param[j]));
          } else {
            j++;
            long l = Long.parseLong(param[j]);

            binList.add((int) (l & 0xFF));
            binList.add((int) ((l & 0xFF00) >> 8));
          }
        } else if (param[j].equals("dev_cv") || param[j].equals("rdev_cv")) {
          j++;
          if (param[j].equals("w"))
            binList.add(param[j - 1].equals("dev_cv") ? 0x01 : 0x81);
          else if (param[j].equals("b"))
            binList.add(param[j - 1].equals("dev_cv") ? 0x11 : 0x91);
          else
            binList.add(param[j - 1].equals("dev_cv") ? 0x21 : 0xA1);
          j++;
          binList.add(Integer.parseInt(param[j]));
          j++;
          // Variables are written as their position in varNames from pass one.
          binList.add(varNames.indexOf(param[j]));
        } else if (param[j].equals("dev_vc") || param[j].equals("rdev_vc")) {
          j++;
          if (param[j].equals("w"))
            binList.add(param[j - 1].equals("dev_vc") ? 0x02 : 0x82);
          else if (param[j].equals("b"))
            binList.add(param[j - 1].equals("dev_vc") ? 0x12 : 0x92);
          else
            binList.add(param[j - 1].equals("dev_vc") ? 0x22 : 0xA2);
          j++;
          binList.add(varNames.indexOf(param[j]));
          if (TSKCommon.cm_version.equals("1.0")) {
            j++;
            binList.add(Integer.parseInt(param[j]));
          } else {
            j++;
            long l = Long.parseLong(param[j]);

            binList.add((int) (l & 0xFF));
            binList.add((int) ((l & 0xFF00) >> 8));
          }
        } else if (param[j].equals("dev_vv") || param[j].equals("rdev_vv")) {
          j++;
          if (param[j].equals("w"))
            binList.add(param[j - 1].equals("dev_vv") ? 0x03 : 0x83);
          else if (param[j].equals("b"))
            binList.add(param[j - 1].equals("dev_vv") ? 0x13 : 0x93);
          else
            binList.add(param[j - 1].equals("dev_vv") ? 0x23 : 0xA3);
          j++;
          binList.add(varNames.indexOf(param[j]));
          j++;
          binList.add(varNames.indexOf(param[j]));
        } else if (param[j].equals("var")) {
          // With cm_version "1.0" the variable index takes two bytes; otherwise it takes one.
          binList.add(5);
          if (TSKCommon.cm_version.equals("1.0")) {
            j++;
            int iTmp = varNames.indexOf(param[j]);

            binList.add(iTmp & 0xFF);
            binList.add((iTmp & 0xFF00) >> 8);
          } else {
            j++;
            binList.add(varNames.indexOf(param[j]));
          }
        } else if (param[j].equals("const")) {
          binList.add(4);
          // With cm_version "1.0" the constant is two bytes, already cut to 16 bits by toASMParam.
          // Otherwise the low 32 bits are written as four bytes, low first. For example, 70000
          // gives 112, 17, 1, 0.
          if (TSKCommon.cm_version.equals("1.0")) {
            j++;
            int iTmp = Integer.parseInt(param[j]);

            binList.add(iTmp & 0xFF);
            binList.add((iTmp & 0xFF00) >> 8);
          } else {
            j++;
            long l = Long.parseLong(param[j]);
            int i1 = 0, i2 = 0;

            i1 = (int) (l & 0xFFFF);
            binList.add(i1 & 0xFF);
            binList.add((i1 & 0xFF00) >> 8);
            // The int mask 0xFFFF0000 widens to a long that keeps all upper bits. After the shift,
            // the cast and the byte masks still keep only bits 16..31.
            i2 = (int) ((l & 0xFFFF0000) >> 16);
            binList.add(i2 & 0xFF);
            binList.add((i2 & 0xFF00) >> 8);
          }
        }
      }
    }
  }
}
