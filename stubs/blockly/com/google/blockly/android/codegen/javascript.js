// Stands in for Blockly's javascript_compressed.js: JavaScript generators of the default blocks.
(function(G) {
	var CMP = {EQ: '==', NEQ: '!=', LT: '<', LTE: '<=', GT: '>', GTE: '>='};
	var ARITH = {ADD: [' + ', 'ADDITION'], MINUS: [' - ', 'SUBTRACTION'],
		MULTIPLY: [' * ', 'MULTIPLICATION'], DIVIDE: [' / ', 'DIVISION']};

	G['controls_repeat_ext'] = function(block) {
		var times = G.valueToCode(block, 'TIMES', G.ORDER_NONE) || '0', code = '';
		var branch = G.statementToCode(block, 'DO'), i = G.distinctName('count');
		if (!/^\w+$/.test(times)) {
			var end = G.distinctName('count_end');
			code = 'var ' + end + ' = ' + times + ';\n';
			times = end;
		}
		return code + 'for (var ' + i + ' = 0; ' + i + ' < ' + times + '; ' + i + '++) {\n' + branch + '}\n';
	};
	G['controls_whileUntil'] = function(block) {
		var until = block.getFieldValue('MODE') == 'UNTIL';
		var cond = G.valueToCode(block, 'BOOL', until ? G.ORDER_LOGICAL_NOT : G.ORDER_NONE) || 'false';
		return 'while (' + (until ? '!' : '') + cond + ') {\n' + G.statementToCode(block, 'DO') + '}\n';
	};
	G['controls_if'] = G['controls_ifelse'] = function(block) {
		var code = 'if (' + (G.valueToCode(block, 'IF0', G.ORDER_NONE) || 'false') + ') {\n' +
			G.statementToCode(block, 'DO0') + '}';
		if (block.type == 'controls_ifelse') code += ' else {\n' + G.statementToCode(block, 'ELSE') + '}';
		return code + '\n';
	};
	G['logic_compare'] = function(block) {
		var op = block.getFieldValue('OP');
		var order = op == 'EQ' || op == 'NEQ' ? G.ORDER_EQUALITY : G.ORDER_RELATIONAL;
		return [(G.valueToCode(block, 'A', order) || '0') + ' ' + CMP[op] + ' ' +
			(G.valueToCode(block, 'B', order) || '0'), order];
	};
	G['logic_operation'] = function(block) {
		var and = block.getFieldValue('OP') == 'AND', order = and ? G.ORDER_LOGICAL_AND : G.ORDER_LOGICAL_OR;
		var a = G.valueToCode(block, 'A', order), b = G.valueToCode(block, 'B', order);
		var d = !a && !b ? 'false' : String(and);
		return [(a || d) + (and ? ' && ' : ' || ') + (b || d), order];
	};
	G['logic_negate'] = function(block) {
		return ['!' + (G.valueToCode(block, 'BOOL', G.ORDER_LOGICAL_NOT) || 'true'), G.ORDER_LOGICAL_NOT];
	};
	G['logic_boolean'] = function(block) {
		return [block.getFieldValue('BOOL') == 'TRUE' ? 'true' : 'false', G.ORDER_ATOMIC];
	};
	G['math_number'] = function(block) {
		var n = Number(block.getFieldValue('NUM'));
		return [String(n), n < 0 ? G.ORDER_UNARY_PREFIX : G.ORDER_ATOMIC];
	};
	G['math_arithmetic'] = function(block) {
		var t = ARITH[block.getFieldValue('OP')], order = G['ORDER_' + t[1]];
		return [(G.valueToCode(block, 'A', order) || '0') + t[0] + (G.valueToCode(block, 'B', order) || '0'), order];
	};
	G['variables_get'] = function(block) {
		return [G.variableName(block.getFieldValue('VAR')), G.ORDER_ATOMIC];
	};
	G['variables_set'] = function(block) {
		return G.variableName(block.getFieldValue('VAR')) + ' = ' +
			(G.valueToCode(block, 'VALUE', G.ORDER_NONE) || '0') + ';\n';
	};
	G['procedures_defnoreturn'] = function(block) {
		return 'function ' + G.procedureName(block.getFieldValue('NAME')) + '() {\n' +
			G.statementToCode(block, 'STACK') + '}\n';
	};
	G['procedures_callnoreturn'] = function(block) {
		return G.procedureName(block.getFieldValue('NAME')) + '();\n';
	};
	G['text'] = function(block) {
		return [G.quote_(block.getFieldValue('TEXT')), G.ORDER_ATOMIC];
	};
	G['text_print'] = function(block) {
		return 'window.alert(' + (G.valueToCode(block, 'TEXT', G.ORDER_NONE) || "''") + ');\n';
	};
	G['colour_picker'] = function(block) {
		return [G.quote_(block.getFieldValue('COLOUR')), G.ORDER_ATOMIC];
	};
})(Blockly.JavaScript);
