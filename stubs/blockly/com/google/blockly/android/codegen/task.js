// Stands in for Blockly's per-language generator file: Blockly.Task, the .tskx lines of the default
// blocks that TSKCommon parses and TSKCompiler compiles. A value is its set-up lines, then one
// operand ("param_src:const:5", "param_src:var:x", "param_src:cm:7", ...) or a condition
// ("<operand> lop:<cmp> <operand>", joined by "lop:&&"/"lop:||") on the last line.
(function(T) {
T.INDENT = ''; // the parser only takes lines that start with their state ("o")
T.CMP = {EQ: '==', NEQ: '!=', LT: '<', LTE: '<=', GT: '>', GTE: '>='};
T.NOT = {'==': '!=', '!=': '==', '<': '>=', '<=': '>', '>': '<=', '>=': '<'};
T.TRUE = 'param_src:const:1 lop:!= param_src:const:0';

T.name = function(s) {
	s = String(s).replace(/[\s`~!@#$%^&*()\-+={}\[\]:;'"<>,.?\/|\\]/g, '_');
	return (s == '' || /^[0-9]/.test(s)) ? '_' + s : s;
};
T.temp = function() { return 'param_src:var:' + T.distinctName('_t'); };
T.num = function(n) { return 'param_src:const:' + n; };
T.load = function(dest, src) { return 'o load ' + dest.replace(/^param_src:/, 'param_dest:') + ' ' + src + '\n'; };
T.block = function(head, body) { return head + '\no begin\n' + body + 'o end\n'; };
T.split = function(code) {
	var i = code.lastIndexOf('\n');
	return {pre: code.substring(0, i + 1), op: code.substring(i + 1)};
};
// A statement input; a body the compiler would reject as empty gets a line that changes nothing.
T.body = function(block, name) {
	var code = T.statementToCode(block, name);
	return /^o (?!\/\/)/m.test(code) ? code : code + T.load('param_src:var:_nop', T.num(0));
};
// Turns a condition into a variable holding 1 or 0.
T.toVar = function(v) {
	var t = T.temp();
	return {pre: v.pre + T.load(t, T.num(0)) + T.block('o if ' + v.op + ' rop:then', T.load(t, T.num(1))), op: t};
};
T.value = function(block, name) {
	var v = T.split(T.valueToCode(block, name, T.ORDER_NONE) || T.num(0));
	return v.op.indexOf(' ') < 0 ? v : T.toVar(v);
};
T.cond = function(block, name) {
	var v = T.split(T.valueToCode(block, name, T.ORDER_NONE) || T.num(0));
	if (v.op.indexOf(' ') < 0) v.op += ' lop:!= ' + T.num(0);
	return v;
};
T.not = function(v) {
	var p = v.op.split(' ');
	if (p.length == 3) return {pre: v.pre, op: p[0] + ' lop:' + T.NOT[p[1].substring(4)] + ' ' + p[2]};
	v = T.toVar(v);
	return {pre: v.pre, op: v.op + ' lop:== ' + T.num(0)};
};
// v * mul / div, integer division as the bridges do it.
T.scale = function(src, mul, div) {
	var t = T.temp(), d = t.replace(/^param_src:/, 'param_dest:');
	return 'o compute ' + d + ' ' + src + ' aop:* ' + T.num(mul) + '\n' +
		'o compute ' + d + ' ' + t + ' aop:/ ' + T.num(div) + '\n' + t;
};

T['math_number'] = function(block) {
	var n = Math.round(Number(block.getFieldValue('NUM'))) || 0; // the controller keeps 32 bits
	return [T.num(Math.max(-2147483648, Math.min(2147483647, n))), T.ORDER_ATOMIC];
};
T['math_arithmetic'] = function(block) {
	var ops = {ADD: '+', MINUS: '-', MULTIPLY: '*', DIVIDE: '/'};
	var a = T.value(block, 'A'), b = T.value(block, 'B'), t = T.temp();
	return [a.pre + b.pre + 'o compute ' + t.replace(/^param_src:/, 'param_dest:') + ' ' + a.op +
		' aop:' + ops[block.getFieldValue('OP')] + ' ' + b.op + '\n' + t, T.ORDER_ATOMIC];
};
T['colour_picker'] = function(block) {
	return [T.num(parseInt(String(block.getFieldValue('COLOUR')).substring(1), 16) || 0), T.ORDER_ATOMIC];
};
// The language has no text: a whole number is kept, other text reads as 0.
T['text'] = function(block) {
	var s = String(block.getFieldValue('TEXT'));
	return [T.num(/^-?[0-9]{1,9}$/.test(s) ? Number(s) : 0), T.ORDER_ATOMIC];
};
// The controller cannot print; the line stays in the task file as a comment.
T['text_print'] = function(block) {
	var t = block.getInputTargetBlock('TEXT');
	var s = !t ? '' : t.type == 'text' ? t.getFieldValue('TEXT') : T.split(T.valueToCode(block, 'TEXT', T.ORDER_NONE)).op;
	return 'o // print ' + String(s).replace(/[\r\n]+/g, ' ') + '\n';
};
T['variables_get'] = function(block) {
	return ['param_src:var:' + T.name(block.getFieldValue('VAR')), T.ORDER_ATOMIC];
};
T['variables_set'] = function(block) {
	var v = T.value(block, 'VALUE');
	return v.pre + T.load('param_src:var:' + T.name(block.getFieldValue('VAR')), v.op);
};
T['logic_boolean'] = function(block) {
	return [T.num(block.getFieldValue('BOOL') == 'TRUE' ? 1 : 0), T.ORDER_ATOMIC];
};
T['logic_compare'] = function(block) {
	var a = T.value(block, 'A'), b = T.value(block, 'B');
	return [a.pre + b.pre + a.op + ' lop:' + T.CMP[block.getFieldValue('OP')] + ' ' + b.op, T.ORDER_ATOMIC];
};
// A flat chain with one joiner; a side joined the other way is first held in a variable.
T['logic_operation'] = function(block) {
	var j = block.getFieldValue('OP') == 'AND' ? '&&' : '||', other = j == '&&' ? 'lop:||' : 'lop:&&';
	var side = function(name) {
		var v = T.cond(block, name);
		if (v.op.indexOf(other) < 0) return v;
		v = T.toVar(v);
		return {pre: v.pre, op: v.op + ' lop:== ' + T.num(1)};
	};
	var a = side('A'), b = side('B');
	return [a.pre + b.pre + a.op + ' lop:' + j + ' ' + b.op, T.ORDER_ATOMIC];
};
T['logic_negate'] = function(block) {
	var v = T.not(T.cond(block, 'BOOL'));
	return [v.pre + v.op, T.ORDER_ATOMIC];
};
T['controls_if'] = function(block) {
	var v = T.cond(block, 'IF0');
	return v.pre + T.block('o if ' + v.op + ' rop:then', T.body(block, 'DO0'));
};
T['controls_ifelse'] = function(block) {
	return T['controls_if'](block) + T.block('o else', T.body(block, 'ELSE'));
};
T['controls_repeat_ext'] = function(block) {
	var v = T.value(block, 'TIMES'), i = T.temp(), pre = v.pre, n = v.op;
	if (!/^param_src:(const:|var:_t[0-9]*$)/.test(n)) { // the bound is read on every turn
		n = T.temp();
		pre += T.load(n, v.op);
	}
	return pre + T.block('o for ' + i.replace(/^param_src:var:/, 'param_var:') + ' ' + T.num(1) + ' ' + n,
		T.body(block, 'DO'));
};
T['controls_whileUntil'] = function(block) {
	var until = block.getFieldValue('MODE') == 'UNTIL', v = T.cond(block, 'BOOL'), body = T.body(block, 'DO');
	if (!until && !v.pre)
		return T.block(v.op == T.TRUE ? 'o while(1)' : 'o while ' + v.op + ' rop:then', body);
	// set-up lines must run on every turn: test inside an endless loop
	if (!until) v = T.not(v);
	return T.block('o while(1)', v.pre + T.block('o if ' + v.op + ' rop:then', 'o break\n') + body);
};
T['procedures_defnoreturn'] = function(block) {
	return 'o function faddr_src:' + T.name(block.getFieldValue('NAME')) + '\no begin\n' +
		T.statementToCode(block, 'STACK') + 'o end\n';
};
T['procedures_callnoreturn'] = function(block) {
	return 'o call faddr_dest:' + T.name(block.getFieldValue('NAME')) + '\n';
};
})(Blockly.Task);
