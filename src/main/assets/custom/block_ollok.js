// Generators of the OLLO K product blocks: JavaScript calls the page's bridge HybridApp, Python mirrors it.

Blockly.JavaScript['start_block'] = function(block) {
	return '';
};
Blockly.JavaScript['ollok_level_00_move_forward'] = function(block) {
	return 'HybridApp.ollok_level_00_move_forward(' + block.getFieldValue('VALUE') + ');\n';
};
Blockly.JavaScript['ollok_level_00_move_backward'] = function(block) {
	return 'HybridApp.ollok_level_00_move_backward(' + block.getFieldValue('VALUE') + ');\n';
};
Blockly.JavaScript['ollok_level_00_move_left'] = function(block) {
	return 'HybridApp.ollok_level_00_move_left(' + block.getFieldValue('VALUE') + ');\n';
};
Blockly.JavaScript['ollok_level_00_move_right'] = function(block) {
	return 'HybridApp.ollok_level_00_move_right(' + block.getFieldValue('VALUE') + ');\n';
};
Blockly.JavaScript['ollok_level_01_move_stop'] = function(block) {
	return 'HybridApp.ollok_level_01_move_stop();\n';
};
Blockly.JavaScript['ollok_level_00_port_mortor_speed'] = function(block) {
	return 'HybridApp.ollok_level_00_port_mortor_speed(' + block.getFieldValue('BLOCK') + ', ' + block.getFieldValue('DIR') + ', ' + block.getFieldValue('SPEED') + ');\n';
};
Blockly.JavaScript['ollok_level_00_port_motor_speed_simple'] = function(block) {
	return 'HybridApp.ollok_level_00_port_motor_speed_simple(' + block.getFieldValue('DIR') + ', ' + block.getFieldValue('SPEED') + ');\n';
};
Blockly.JavaScript['ollok_level_00_controller_sound'] = function(block) {
	return 'HybridApp.ollok_level_00_controller_sound(' + block.getFieldValue('COLOR') + ', ' + block.getFieldValue('BRIGHTNESS') + ');\n';
};
Blockly.JavaScript['ollok_level_00_controller_melody'] = function(block) {
	return 'HybridApp.ollok_level_00_controller_melody(' + block.getFieldValue('INDEX') + ');\n';
};
Blockly.JavaScript['controller_sound_reset'] = function(block) {
	return 'HybridApp.controller_sound_reset();\n';
};
Blockly.JavaScript['ollok_level_00_controller_led'] = function(block) {
	return 'HybridApp.ollok_level_00_controller_led(' + block.getFieldValue('COLOR') + ', ' + block.getFieldValue('BRIGHTNESS') + ');\n';
};
Blockly.JavaScript['ollok_level_00_controller_sensor'] = function(block) {
	return ['HybridApp.ollok_level_00_controller_sensor(' + block.getFieldValue('BLOCK') + ')', Blockly.JavaScript.ORDER_ATOMIC];
};

Blockly.Python['start_block'] = function(block) {
	return '';
};
Blockly.Python['ollok_level_00_move_forward'] = function(block) {
	return 'ollok_level_00_move_forward(' + block.getFieldValue('VALUE') + ')\n';
};
Blockly.Python['ollok_level_00_move_backward'] = function(block) {
	return 'ollok_level_00_move_backward(' + block.getFieldValue('VALUE') + ')\n';
};
Blockly.Python['ollok_level_00_move_left'] = function(block) {
	return 'ollok_level_00_move_left(' + block.getFieldValue('VALUE') + ')\n';
};
Blockly.Python['ollok_level_00_move_right'] = function(block) {
	return 'ollok_level_00_move_right(' + block.getFieldValue('VALUE') + ')\n';
};
Blockly.Python['ollok_level_01_move_stop'] = function(block) {
	return 'ollok_level_01_move_stop()\n';
};
Blockly.Python['ollok_level_00_port_mortor_speed'] = function(block) {
	return 'ollok_level_00_port_mortor_speed(' + block.getFieldValue('BLOCK') + ', ' + block.getFieldValue('DIR') + ', ' + block.getFieldValue('SPEED') + ')\n';
};
Blockly.Python['ollok_level_00_port_motor_speed_simple'] = function(block) {
	return 'ollok_level_00_port_motor_speed_simple(' + block.getFieldValue('DIR') + ', ' + block.getFieldValue('SPEED') + ')\n';
};
Blockly.Python['ollok_level_00_controller_sound'] = function(block) {
	return 'ollok_level_00_controller_sound(' + block.getFieldValue('COLOR') + ', ' + block.getFieldValue('BRIGHTNESS') + ')\n';
};
Blockly.Python['ollok_level_00_controller_melody'] = function(block) {
	return 'ollok_level_00_controller_melody(' + block.getFieldValue('INDEX') + ')\n';
};
Blockly.Python['controller_sound_reset'] = function(block) {
	return 'controller_sound_reset()\n';
};
Blockly.Python['ollok_level_00_controller_led'] = function(block) {
	return 'ollok_level_00_controller_led(' + block.getFieldValue('COLOR') + ', ' + block.getFieldValue('BRIGHTNESS') + ')\n';
};
Blockly.Python['ollok_level_00_controller_sensor'] = function(block) {
	return ['ollok_level_00_controller_sensor(' + block.getFieldValue('BLOCK') + ')', Blockly.Python.ORDER_ATOMIC];
};

// ---- Task ----
// Task: the bridge's writes as loads into the CM-50 items of config/ (cm:<item>, aux:<port>:<item>).
(function(T) {
var f = function(block, name) { return parseInt(block.getFieldValue(name), 10) || 0; };
var w = function(item, v) { return T.load('param_src:' + item, T.num(v)); };
var M1 = 'aux:1:20', M2 = 'aux:2:20'; // motor speed words 136, 138
T['ollok_level_00_move_forward'] = function(block) { var v = f(block, 'VALUE'); return w(M2, v) + w(M1, v + 1024); };
T['ollok_level_00_move_backward'] = function(block) { var v = f(block, 'VALUE'); return w(M1, v) + w(M2, v + 1024); };
T['ollok_level_00_move_left'] = function(block) { return w(M1, f(block, 'VALUE') + 1024) + w(M2, 0); };
T['ollok_level_00_move_right'] = function(block) { return w(M1, 0) + w(M2, f(block, 'VALUE')); };
T['ollok_level_01_move_stop'] = function(block) { return w(M1, 0) + w(M2, 0); };
T['ollok_level_00_port_mortor_speed'] = function(block) {
	var s = f(block, 'SPEED');
	return w('aux:' + (f(block, 'BLOCK') + 1) + ':20', f(block, 'DIR') == 0 ? Math.min(s + 1024, 2047) : Math.min(s, 1023));
};
T['ollok_level_00_port_motor_speed_simple'] = function(block) { return ''; }; // the bridge sends nothing
T['ollok_level_00_controller_sound'] = function(block) {
	return w('cm:4', Math.min(f(block, 'BRIGHTNESS') * 10, 50)) + w('cm:3', f(block, 'COLOR'));
};
T['ollok_level_00_controller_melody'] = function(block) { return w('cm:4', 255) + w('cm:3', f(block, 'INDEX')); };
T['controller_sound_reset'] = function(block) { return w('cm:5', 0); };
T['ollok_level_00_controller_led'] = function(block) {
	var c = f(block, 'COLOR'), b = f(block, 'BRIGHTNESS');
	return c == 0 || c == 1 ? w('cm:' + (c + 1), b) : c == 2 ? w('cm:1', b) + w('cm:2', b) : '';
};
T['ollok_level_00_controller_sensor'] = function(block) {
	var item = ['cm:5', 'cm:6', 'cm:7', 'cm:8', 'cm:9'][f(block, 'BLOCK')];
	return [item ? 'param_src:' + item : T.num(-1), T.ORDER_ATOMIC];
};
})(Blockly.Task);
