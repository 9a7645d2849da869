// Stands in for Blockly's python_compressed.js: Python generators of the default blocks.
(function(G) {
	var CMP = {EQ: '==', NEQ: '!=', LT: '<', LTE: '<=', GT: '>', GTE: '>='};
	var ARITH = {ADD: [' + ', 'ADDITION'], MINUS: [' - ', 'SUBTRACTION'],
		MULTIPLY: [' * ', 'MULTIPLICATION'], DIVIDE: [' / ', 'DIVISION']};

	G['controls_repeat_ext'] = function(block) {
		var times = G.valueToCode(block, 'TIMES', G.ORDER_NONE) || '0';
		var branch = G.statementToCode(block, 'DO') || G.PASS;
		if (!/^-?\d+$/.test(times)) times = 'int(' + times + ')';
		return 'for ' + G.distinctName('count') + ' in range(' + times + '):\n' + branch;
	};
	G['controls_whileUntil'] = function(block) {
		var until = block.getFieldValue('MODE') == 'UNTIL';
		var cond = G.valueToCode(block, 'BOOL', until ? G.ORDER_LOGICAL_NOT : G.ORDER_NONE) || 'False';
		return 'while ' + (until ? 'not ' : '') + cond + ':\n' + (G.statementToCode(block, 'DO') || G.PASS);
	};
	G['controls_if'] = G['controls_ifelse'] = function(block) {
		var code = 'if ' + (G.valueToCode(block, 'IF0', G.ORDER_NONE) || 'False') + ':\n' +
			(G.statementToCode(block, 'DO0') || G.PASS);
		if (block.type == 'controls_ifelse') code += 'else:\n' + (G.statementToCode(block, 'ELSE') || G.PASS);
		return code;
	};
	G['logic_compare'] = function(block) {
		var op = block.getFieldValue('OP'), order = G.ORDER_RELATIONAL;
		return [(G.valueToCode(block, 'A', order) || '0') + ' ' + CMP[op] + ' ' +
			(G.valueToCode(block, 'B', order) || '0'), order];
	};
	G['logic_operation'] = function(block) {
		var and = block.getFieldValue('OP') == 'AND', order = and ? G.ORDER_LOGICAL_AND : G.ORDER_LOGICAL_OR;
		var a = G.valueToCode(block, 'A', order), b = G.valueToCode(block, 'B', order);
		var d = !a && !b ? 'False' : and ? 'True' : 'False';
		return [(a || d) + (and ? ' and ' : ' or ') + (b || d), order];
	};
	G['logic_negate'] = function(block) {
		return ['not ' + (G.valueToCode(block, 'BOOL', G.ORDER_LOGICAL_NOT) || 'True'), G.ORDER_LOGICAL_NOT];
	};
	G['logic_boolean'] = function(block) {
		return [block.getFieldValue('BOOL') == 'TRUE' ? 'True' : 'False', G.ORDER_ATOMIC];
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
			(G.valueToCode(block, 'VALUE', G.ORDER_NONE) || '0') + '\n';
	};
	// Variables the body uses are declared global, as they are in the JavaScript.
	G['procedures_defnoreturn'] = function(block) {
		var outer = G.variables_;
		G.variables_ = {};
		var body = G.statementToCode(block, 'STACK') || G.PASS, used = Object.keys(G.variables_);
		for (var i = 0; i < used.length; i++) outer[used[i]] = true;
		G.variables_ = outer;
		return 'def ' + G.procedureName(block.getFieldValue('NAME')) + '():\n' +
			(used.length ? G.INDENT + 'global ' + used.join(', ') + '\n' : '') + body;
	};
	G['procedures_callnoreturn'] = function(block) {
		return G.procedureName(block.getFieldValue('NAME')) + '()\n';
	};
	G['text'] = function(block) {
		return [G.quote_(block.getFieldValue('TEXT')), G.ORDER_ATOMIC];
	};
	G['text_print'] = function(block) {
		return 'print(' + (G.valueToCode(block, 'TEXT', G.ORDER_NONE) || "''") + ')\n';
	};
	G['colour_picker'] = function(block) {
		return [G.quote_(block.getFieldValue('COLOUR')), G.ORDER_ATOMIC];
	};
})(Blockly.Python);
