package com.prinotra.sourcecontrol;

import android.content.Context;

import com.prinotra.rblock.R;
import com.prinotra.sourcecontrol.TSKCommand.COMMAND;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class TSKCompilerTest {
	/**
	 * The current header; callers append only the platform name.
	 */
	private static final String HEADER = "version 4.00\ncm_version 2.0\nplatform ";
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		HWProperty.initialize(app);
	}

	@Test
	public void headerIsCheckedAndOlderFilesAreUpgraded() throws Exception {
		// A rejection is an exception whose message is the matching TSKCommon constant.
		assertRejected("hello 4.00\ncm_version 2.0\nplatform CM-50", TSKCommon.INVALID_TSK_FILE);
		assertRejected("version 4.00\nplatform CM-50", TSKCommon.INVALID_TSK_FILE); // cm_version missing
		// 10.5 fails the version check, not the header check.
		assertRejected("version 10.5\ncm_version 2.0\nplatform CM-50", TSKCommon.VERSION_MISMATCH);

		// A comma is read as the decimal point, the platform name ollo becomes CM-100, and a
		// missing cm_version defaults to 1.0.
		parse("version 2,05\nplatform ollo");
		assertEquals(2.05f, TSKCommon.version, 0.001f);
		assertEquals("CM-100", TSKCommon.platform);
		assertEquals("1.0", TSKCommon.cm_version);

		// Version 2.00: a custom item without a width gains w.
		assertEquals("o load param_dest:custom:w:1:30 param_src:const:5\n",
				parse("version 2.00\nplatform CM-50", "o load param_dest:custom:1:30 param_src:const:5"));
		// Version 2.02: balance items become custom items, the destination as a word and the
		// source as a byte, keeping ID and address.
		assertEquals("o load param_dest:custom:w:1:38 param_src:custom:b:1:12\n",
				parse("version 2.02\nplatform CM-50", "o load param_dest:balance:1:38 param_src:balance:1:12"));
		// Version 2.04: the motor3 addresses 26 and 28 trade places.
		assertEquals("o load param_dest:motor3:1:28 param_src:motor3:1:26\n",
				parse("version 2.04\nplatform CM-50", "o load param_dest:motor3:1:26 param_src:motor3:1:28"));
		// before 3.0 controller items were addresses: a known one becomes its item, others cm_custom
		assertEquals("o load param_dest:cm:1 param_src:cm_custom:w:200\n"
						+ "o load param_dest:aux:2:20 param_src:cm_custom:w:120\n",
				parse("version 2.50\ncm_version 2.0\nplatform CM-50", "o load param_dest:cm:79 param_src:cm:200",
						"o load param_dest:aux_motor:2:0 param_src:cm_custom:120"));
		// a motor item with no table entry becomes custom, and cm_custom gets its width, as above
		assertEquals("o load param_dest:custom:w:1:99 param_src:cm_custom:w:60\n",
				parse("version 2.03\nplatform CM-50", "o load param_dest:motor:1:99 param_src:cm_custom:60"));
		// "version 10" passes the header check, unlike 10.5, and the custom item still gains w.
		assertEquals("o load param_dest:custom:w:1:30 param_src:const:5\n",
				parse("version 10\ncm_version 2.0\nplatform CM-50", "o load param_dest:custom:1:30 param_src:const:5"));
	}

	@Test
	public void treeTextAndListsComeFromEnabledLines() throws Exception {
		String[] lines = {"o main", "o begin", "o label laddr_src:b", "o label laddr_src:a",
				"o if param_src:var:x lop:== param_src:const:1 rop:then", "o load param_dest:var:y param_src:var:x",
				"x load param_dest:var:hidden param_src:const:0", "o // note",
				"o for param_var:i param_src:const:1 param_src:cm_custom:w:n", "o call faddr_dest:g", "o end",
				"o function faddr_src:g", "o begin", "o label laddr_src:a", "o return", "o end",
				"x function faddr_src:off", "o function faddr_src:1bad"};
		// The disabled x load, the disabled function and the function named 1bad are all printed
		// as written.
		String text = parse(HEADER + "CM-50", lines);
		assertEquals(String.join("\n", lines) + "\n", text); // single-line bodies add no end
		// Printing the reparsed text yields the same text.
		assertEquals(text, parse(HEADER + "CM-50", text.split("\n")));
		// Only g: off is on a disabled line and 1bad is left out.
		assertArrayEquals(new String[] {"g"}, TSKCommon.getFunctionList());
		// Sorted and unique: a is a label in both main and g but is listed once.
		assertArrayEquals(new String[] {"a", "b"}, TSKCommon.getLabelList());
		// Sorted: i comes from for, x and y from if and load; hidden is on a disabled line, and n
		// names a cm_custom address, not a variable.
		assertArrayEquals(new String[] {"i", "x", "y"}, TSKCommon.getVarList());
	}

	@Test
	public void newStatementsMarkWhatIsStillToFill() throws Exception {
		String name = app.getString(R.string.default_name);
		// Parameters still to fill show ?, while if and for keep their fixed lop and rop parts.
		assertEquals("o load param_dest:? param_src:?", TSKCommand.makeStmt(app, "load"));
		assertEquals("o if param_src:? lop:== param_src:? rop:then", TSKCommand.makeStmt(app, COMMAND.IF));
		assertEquals("o for param_var:? param_src:? param_src:?", TSKCommand.makeStmt(app, COMMAND.FOR));
		assertEquals("o call faddr_dest:" + name, TSKCommand.makeStmt(app, COMMAND.CALL));
		assertEquals("o // param_text:" + app.getString(R.string.default_comment), TSKCommand.makeStmt(app, COMMAND.COMMENT));
		assertEquals("o else", TSKCommand.makeStmt(app, "else"));
		assertEquals(Arrays.asList(e(3, R.string.err_not_def_param)), compile("CM-50", main(TSKCommand.makeStmt(app, "load"))));
	}

	@Test
	public void controllerItemsGiveAddressesNamesAndIcons() throws Exception {
		compile("CM-50", main("o load param_dest:cm:10 param_src:const:1")); // sound level: CM-150 only
		assertEquals(Arrays.asList(e(3, R.string.err_not_support_device)), TSKCompiler.errorList);
		// After a CM-50 compile, cm item 7 and aux port 2 item 20 give dev_cc word operands, while
		// SetDXLCtrl and SetMotionCtrl give null.
		assertEquals("dev_cc w 200 91", SetCMCtrl.toASMParam("7"));
		assertEquals("dev_cc w 200 138", SetAuxCtrl.toASMParam("2", "20"));
		assertNull(SetDXLCtrl.toASMParam("motor", "1", "20"));
		assertNull(SetMotionCtrl.toASMParam("1", "20"));
		compile("CM-150", main("o load param_dest:cm:10 param_src:const:1"));
		assertEquals(new ArrayList<String>(), TSKCompiler.errorList);
		// After the CM-150 compile, aux item 24 comes back as a byte operand.
		assertEquals("dev_cc b 200 213", SetAuxCtrl.toASMParam("2", "24"));

		assertEquals("LED Left", SetCMCtrl.toString("1", app));
		// Unknown CM items are named UNKNOWN.
		assertEquals("UNKNOWN", SetCMCtrl.toString("99", app));
		assertEquals("PORT[2]:Motor Speed", SetAuxCtrl.toString("2", "20"));
		assertEquals("Servo Position", SetMotionCtrl.toString("1", "23"));
		// ID 254 is shown with the broadcastID string and no item text.
		assertEquals("ID[" + app.getString(R.string.broadcastID) + "]: ", SetDXLCtrl.toIDString(app, "254"));
		assertEquals("ID[3]: Light", SetDXLCtrl.toIDString(app, "3") + SetDXLCtrl.toItemString("11"));
		assertEquals("SMART: Touch Sensor", SetSmartCtrl.toIDString("5") + SetSmartCtrl.toItemString("31"));

		assertEquals(R.drawable.motor, SetCMCtrl.getImage("1"));
		assertEquals(R.drawable.aux_custom, SetAuxCtrl.getImage("20"));
		// Unknown items fall back by kind: aux_custom for aux, motor for SetDXLCtrl and
		// SetMotionCtrl, smart for SetSmartCtrl.
		assertEquals(R.drawable.aux_custom, SetAuxCtrl.getImage("99"));
		assertEquals(R.drawable.motor, SetDXLCtrl.getImage("99"));
		assertEquals(R.drawable.motor, SetMotionCtrl.getImage("99"));
		assertEquals(R.drawable.smart, SetSmartCtrl.getImage("99"));
	}

	@Test
	public void parameterLengthsPlaceEveryJumpAndCall() throws Exception {
		// Both routines define a label top, and each jump must resolve within its own routine.
		assertEquals(new ArrayList<String>(), compile("CM-50", "o main", "o begin", "o label laddr_src:top",
				"o load param_dest:cm:1 param_src:const:70000",
				"o compute param_dest:var:a param_src:var:a aop:+ param_src:cm_custom:w:x",
				"o call faddr_dest:f", "o jump laddr_dest:top", "o end",
				"o function faddr_src:f", "o begin", "o label laddr_src:top", "o jump laddr_dest:top", "o end"));
		// Targets are two bytes, low byte first, counted from the start of binList. main's marker
		// sits at index 4, and main's top resolves there too, so both jumps hold 4, 0. The marker
		// and load take indices 4 to 13, the compute 14 to 22, and call, jump and end 23 to 29,
		// which puts f at 30, the target of both call f and f's jump top. A wrong operand length,
		// such as const 70000 taking other than four bytes, would move f off 30.
		assertEquals(Arrays.asList(4, 1, 4, 0, // start, jump #main
				2, 0x10, 200, 79, 0, 4, 0x70, 0x11, 0x01, 0x00, // main, top: load dev_cc b 200 79, const 70000
				3, 5, 0, 5, 0, 0, 0x01, 200, 1, // compute var a = var a + dev_cv w 200 x
				6, 30, 0, 1, 4, 0, 5, // call f, jump top (main's), end
				1, 30, 0, 7, 9), TSKCompiler.binList); // f, top: jump top (f's), return; code_end
	}

	@Test
	public void beginAndEndPair() throws Exception {
		// An unclosed begin is reported at the begin's own line.
		assertHas(compile("CM-50", "o main", "o begin", "o load param_dest:var:a param_src:const:1"),
				e(2, R.string.err_start_end_pair));
		// A surplus end is reported at its own line.
		assertHas(compile("CM-50", "o main", "o begin", "o end", "o end"), e(4, R.string.err_start_end_pair));
		// A begin/end that follows a statement which opens no block is flagged at the begin.
		assertHas(compile("CM-50", main("o load param_dest:var:a param_src:const:1", "o begin", "o end")),
				e(4, R.string.err_no_block_command));
		assertHas(compile("CM-50", "o main", "o load param_dest:var:a param_src:const:1"),
				e(2, R.string.err_no_subline), e(2, R.string.err_must_be_in_block));
	}

	@Test
	public void blocksNeedABodyOfCommands() throws Exception {
		String cond = " param_src:var:a lop:== param_src:const:1 rop:then";
		// an explicit empty begin/end passes; a missing body takes the routine's end
		assertEquals(new ArrayList<String>(), compile("CM-50", main("o if" + cond, "o begin", "o end")));
		assertHas(compile("CM-50", main("o if" + cond)), e(3, R.string.err_need_subline), e(2, R.string.err_start_end_pair));
		assertHas(compile("CM-50", main("o while" + cond, "o label laddr_src:x")),
				e(3, R.string.err_subline_only_label), e(4, R.string.err_must_within_block));
		assertHas(compile("CM-50", main("o if" + cond, "o while(1)", "o break")), e(4, R.string.err_must_within_block));
		// a header whose body is another header ends with that header's line or block
		assertEquals(Arrays.asList(e(4, R.string.err_must_within_block), e(7, R.string.err_must_within_block)), compile("CM-50",
				main("o if" + cond, "o while(1)", "o break", "o if" + cond, "o while(1)", "o begin", "o break", "o end")));
		assertHas(compile("CM-50", main("o load param_dest:var:a param_src:const:1"), "o function faddr_src:f"),
				e(6, R.string.err_no_subline));
	}

	@Test
	public void elseFollowsAnIfOrElseif() throws Exception {
		String cond = " param_src:var:a lop:== param_src:const:1 rop:then", set = "o load param_dest:var:b param_src:const:1";
		// An if, elseif, else chain with one-line bodies compiles without errors.
		assertEquals(new ArrayList<String>(), compile("CM-50", main("o if" + cond, set, "o elseif" + cond, set, "o else", set)));
		assertEquals(Arrays.asList(e(4, R.string.err_wrong_usage_else), e(10, R.string.err_wrong_usage_else)),
				compile("CM-50", main(set, "o else", set, "o if" + cond, set, "o else", set, "o elseif" + cond, set)));
	}

	@Test
	public void labelsAndJumpsStayInTheirRoutine() throws Exception {
		assertEquals(Arrays.asList(e(5, R.string.err_label_duplicate), e(6, R.string.err_label_not_found)),
				compile("CM-50", "o main", "o begin", "o jump laddr_dest:later", "o label laddr_src:later",
						"o label laddr_src:later", "o jump laddr_dest:inF", "o end",
						"o function faddr_src:f", "o begin", "o label laddr_src:later", "o label laddr_src:inF", "o end"));
	}

	@Test
	public void breakNeedsALoopInItsOwnRoutine() throws Exception {
		String cond = " param_src:var:a lop:== param_src:const:1 rop:then";
		// A break inside an if inside a while's block counts as inside a loop.
		assertEquals(new ArrayList<String>(), compile("CM-50", main("o while(1)", "o begin", "o if" + cond, "o break", "o end")));
		assertEquals(Arrays.asList(e(4, R.string.err_no_loop), e(10, R.string.err_no_loop)),
				compile("CM-50", "o main", "o begin", "o if" + cond, "o break", "o while(1)", "o call faddr_dest:f", "o end",
						"o function faddr_src:f", "o begin", "o break", "o end"));
	}

	@Test
	public void routinesMainOnceNoReturnInMainNoSelfCall() throws Exception {
		assertEquals(Arrays.asList(e(0, R.string.err_main_not_found)), compile("CM-50"));
		assertEquals(Arrays.asList(e(0, R.string.err_main_not_found)),
				compile("CM-50", "o function faddr_src:f", "o begin", "o return", "o end"));
		assertEquals(Arrays.asList(e(4, R.string.err_main_duplicate), e(10, R.string.err_function_duplicate)),
				compile("CM-50", main(), main(), "o function faddr_src:f", "o begin", "o end",
						"o function faddr_src:f", "o begin", "o end"));
		assertEquals(Arrays.asList(e(3, R.string.err_main_return)), compile("CM-50", main("o return")));
		// only a call written with the function's own parameter counts as a self-call
		assertEquals(Arrays.asList(e(7, R.string.err_recursion)), compile("CM-50", main("o call faddr_dest:f"),
				"o function faddr_src:f", "o begin", "o call faddr_src:f", "o call faddr_dest:f", "o end"));
	}

	@Test
	public void callbackMayOnlyLoadComputeAndBranch() throws Exception {
		String[] callback = {"o callback", "o begin", "o load param_dest:var:a param_src:custom:w:1:36",
				"o if param_src:var:a lop:> param_src:const:1 rop:then", "o load param_dest:cm:1 param_src:const:1",
				"o while(1)", "o load param_dest:custom:w:1:30 param_src:var:a", "o end"};
		List<String> errors = compile("CM-50", main(), callback);
		assertEquals(Arrays.asList(e(9, R.string.err_callback_unable_command), e(10, R.string.err_callback_unable_device)),
				errors);
		assertHas(compile("CM-50", main(), callback, callback), e(12, R.string.err_callback_duplicate));
		assertHas(compile("CM-100", main(), "o callback", "o begin", "o end"), e(4, R.string.err_not_support_command));
	}

	private static String parse(String header, String... lines) throws Exception {
		// The header and the lines are joined with newlines; error line numbers do not count the
		// header lines.
		String text = header + "\n" + String.join("\n", lines);
		TSKCommon.makeSrcTree(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		return TSKCommon.srcTreeToString();
	}

	/** Parses and compiles the lines (Strings or String arrays) for the platform; the errors. */
	private static List<String> compile(String platform, Object... lines) throws Exception {
		// Returns TSKCompiler.errorList as this compile left it.
		parse(HEADER + platform, flat(lines));
		TSKCompiler.compile();
		return TSKCompiler.errorList;
	}

	/** "o main", "o begin" (lines 1, 2), body from line 3, "o end". */
	private static String[] main(String... body) {
		return flat("o main", "o begin", body, "o end");
	}

	/**
	 * Accepts only String and String[] parts; any other type fails the cast.
	 */
	private static String[] flat(Object... parts) {
		List<String> all = new ArrayList<String>();
		for (Object part : parts)
			all.addAll(part instanceof String[] ? Arrays.asList((String[]) part) : Arrays.asList((String) part));
		return all.toArray(new String[0]);
	}

	private static String e(int line, int message) {
		// Same "line::message id" format as the compiler's error entries.
		return line + "::" + message;
	}

	private static void assertHas(List<String> errors, String... expected) {
		// Containment only, so other errors may also be present; the full list serves as the
		// failure message.
		assertTrue(errors.toString(), errors.containsAll(Arrays.asList(expected)));
	}

	private static void assertRejected(String text, String message) {
		// fail throws an AssertionError, which catch (Exception) does not catch, so text that is
		// accepted still fails the test; an exception must carry exactly the expected message.
		try {
			TSKCommon.makeSrcTree(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
			fail("accepted: " + text);
		} catch (Exception ex) {
			assertEquals(message, ex.getMessage());
		}
	}
}
