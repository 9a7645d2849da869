// Stands in for Blockly's generator core (blockly_compressed.js as Blockly for Android runs it): a small
// own core with the block wrapper and the generator objects Blockly.JavaScript, Blockly.Python, Blockly.Task.
var Blockly = {};

// Wraps a model block (com.google.blockly.model.Block via Rhino, or any object with its getters).
Blockly.Block = function(b) {
	this.b_ = b;
	this.type = String(b.getType());
	this.id = String(b.getId());
	this.disabled = !!b.isDisabled();
};
Blockly.Block.wrap = function(b) { return b == null ? null : new Blockly.Block(b); };
Blockly.Block.prototype.getFieldValue = function(name) {
	var f = this.b_.getFieldByName(name), v = f == null ? null : f.getSerializedValue();
	return f == null ? null : v == null ? '' : String(v);
};
Blockly.Block.prototype.getInputTargetBlock = function(name) {
	var input = this.b_.getInputByName(name);
	return input == null ? null : Blockly.Block.wrap(input.getConnectedBlock());
};
Blockly.Block.prototype.getNextBlock = function() { return Blockly.Block.wrap(this.b_.getNextBlock()); };

Blockly.Workspace = function(roots) {
	this.roots_ = [];
	for (var i = 0; i < roots.length; i++) this.roots_.push(Blockly.Block.wrap(roots[i]));
};
Blockly.Workspace.prototype.getTopBlocks = function() { return this.roots_; };

Blockly.Generator = function(name, reserved) {
	this.name_ = name;
	this.INDENT = '  ';
	this.STATEMENT_PREFIX = null; // '%1' stands for the block id
	this.RESERVED_WORDS_ = ',' + reserved + ',';
	this.ORDER_ATOMIC = 0; this.ORDER_FUNCTION_CALL = 2; this.ORDER_UNARY_PREFIX = 4.3;
	this.ORDER_LOGICAL_NOT = 4.4; this.ORDER_MULTIPLICATION = 5.1; this.ORDER_DIVISION = 5.2;
	this.ORDER_SUBTRACTION = 6.1; this.ORDER_ADDITION = 6.2; this.ORDER_RELATIONAL = 8;
	this.ORDER_EQUALITY = 9; this.ORDER_LOGICAL_AND = 13; this.ORDER_LOGICAL_OR = 14; this.ORDER_NONE = 99;
	this['start_block'] = function() { return ''; };
};
var G_ = Blockly.Generator.prototype;
// Main part: '//START BLOCK\n' + each start_block stack; then '//SUB BLOCKS\n' + each procedure
// definition. Other root stacks and disabled roots are left out.
G_.workspaceToCode = function(workspace) {
	this.variables_ = {};
	this.names_ = {};
	var roots = workspace.getTopBlocks(), main = [], subs = '', code = '', i;
	for (i = 0; i < roots.length; i++) {
		if (roots[i].disabled) continue;
		if (roots[i].type == 'start_block') main.push(this.blockToCode(roots[i]));
		else if (roots[i].type == 'procedures_defnoreturn') subs += '//SUB BLOCKS\n' + this.blockToCode(roots[i]);
	}
	for (i = 0; i < main.length; i++) code += '//START BLOCK\n' + this.finish(main[i]);
	return code + subs;
};
// Statement: its code followed by the code of the blocks below it. Value: [code, order].
G_.blockToCode = function(block) {
	if (!block) return '';
	if (block.disabled) return this.blockToCode(block.getNextBlock());
	var func = this[block.type];
	if (typeof func != 'function')
		throw Error(this.name_ + ' generator does not know block type "' + block.type + '"');
	var code = func.call(block, block, this);
	if (Array.isArray(code)) return code;
	if (code == null) return '';
	if (this.STATEMENT_PREFIX && block.type != 'start_block' && block.type != 'procedures_defnoreturn')
		code = this.STATEMENT_PREFIX.replace(/%1/g, block.id) + code;
	return code + this.blockToCode(block.getNextBlock());
};
G_.valueToCode = function(block, name, outerOrder) {
	var tuple = this.blockToCode(block.getInputTargetBlock(name));
	if (tuple === '') return '';
	if (!Array.isArray(tuple)) throw Error('Input "' + name + '" of "' + block.type + '" expects a value block');
	var code = tuple[0], inner = Math.floor(tuple[1]), outer = Math.floor(outerOrder);
	if (!code) return '';
	if (outer <= inner && !(outer == inner && (outer == 0 || outer == 99))) code = '(' + code + ')';
	return code;
};
G_.statementToCode = function(block, name) {
	var code = this.blockToCode(block.getInputTargetBlock(name));
	if (typeof code != 'string') throw Error('Input "' + name + '" of "' + block.type + '" expects statement blocks');
	return code ? this.prefixLines(code, this.INDENT) : '';
};
G_.prefixLines = function(text, prefix) {
	return prefix + text.replace(/(?!\n$)\n/g, '\n' + prefix);
};
G_.safeName_ = function(name) {
	name = encodeURI(String(name).replace(/ /g, '_')).replace(/[^\w]/g, '_');
	if (!name) name = 'unnamed';
	if (/^\d/.test(name)) name = 'my_' + name;
	return this.RESERVED_WORDS_.indexOf(',' + name + ',') >= 0 ? name + '2' : name;
};
G_.variableName = function(name) {
	name = this.safeName_(name);
	this.variables_[name] = true;
	return name;
};
G_.procedureName = function(name) { return this.safeName_(name); };
// A name not handed out before in this generation: base, base2, base3, ...
G_.distinctName = function(base) {
	var n = this.names_[base] = (this.names_[base] || 0) + 1;
	return n == 1 ? base : base + n;
};
G_.quote_ = function(s) {
	return "'" + String(s).replace(/\\/g, '\\\\').replace(/\n/g, '\\n').replace(/'/g, "\\'") + "'";
};
// Applied to each start stack after the whole workspace is generated.
G_.finish = function(code) { return code; };

Blockly.JavaScript = new Blockly.Generator('JavaScript', 'break,case,catch,class,const,continue,debugger,' +
	'default,delete,do,else,export,extends,finally,for,function,if,import,in,instanceof,let,new,return,' +
	'super,switch,this,throw,try,typeof,var,void,while,with,yield,enum,await,null,true,false,undefined,' +
	'NaN,Infinity,eval,arguments,Math,Number,String,window,HybridApp,highlightBlock');
Blockly.JavaScript.STATEMENT_PREFIX = "//ID:%1\nhighlightBlock('%1');\n";
Blockly.JavaScript.finish = function(code) {
	var names = Object.keys(this.variables_);
	return (names.length ? 'var ' + names.join(', ') + ';\n' : '') + code;
};

Blockly.Python = new Blockly.Generator('Python', 'False,None,True,and,as,assert,async,await,break,class,' +
	'continue,def,del,elif,else,except,finally,for,from,global,if,import,in,is,lambda,nonlocal,not,or,' +
	'pass,raise,return,try,while,with,yield,print,range,int');
(function(P) {
	P.ORDER_FUNCTION_CALL = 2.2; P.ORDER_UNARY_PREFIX = 4; P.ORDER_MULTIPLICATION = 5;
	P.ORDER_DIVISION = 5; P.ORDER_SUBTRACTION = 6; P.ORDER_ADDITION = 6; P.ORDER_RELATIONAL = 11;
	P.ORDER_EQUALITY = 11; P.ORDER_LOGICAL_NOT = 12;
	P.PASS = P.INDENT + 'pass\n';
})(Blockly.Python);

Blockly.Task = new Blockly.Generator('Task', '');
