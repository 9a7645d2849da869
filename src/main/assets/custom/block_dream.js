// Generators of the DREAM product blocks: JavaScript calls the page's bridge HybridApp, Python mirrors it.

Blockly.JavaScript['start_block'] = function(block) {
	return '';
};
Blockly.JavaScript['dream_level_00_move_forward'] = function(block) {
	return 'HybridApp.dream_level_00_move_forward(' + block.getFieldValue('VALUE') + ');\n';
};
Blockly.JavaScript['dream_level_00_move_backward'] = function(block) {
	return 'HybridApp.dream_level_00_move_backward(' + block.getFieldValue('VALUE') + ');\n';
};
Blockly.JavaScript['dream_level_00_move_left'] = function(block) {
	return 'HybridApp.dream_level_00_move_left(' + block.getFieldValue('VALUE') + ');\n';
};
Blockly.JavaScript['dream_level_00_move_right'] = function(block) {
	return 'HybridApp.dream_level_00_move_right(' + block.getFieldValue('VALUE') + ');\n';
};
Blockly.JavaScript['dream_level_01_move_stop'] = function(block) {
	return 'HybridApp.dream_level_01_move_stop();\n';
};
Blockly.JavaScript['dream_level_00_port_motor_speed'] = function(block) {
	return 'HybridApp.dream_level_00_port_motor_speed(' + block.getFieldValue('PORT') + ', ' + block.getFieldValue('ROTATION') + ', ' + block.getFieldValue('VALUE') + ');\n';
};
Blockly.JavaScript['dream_level_00_port_motor_speed_simple'] = function(block) {
	return 'HybridApp.dream_level_00_port_motor_speed_simple(' + block.getFieldValue('NUMBER') + ', ' + block.getFieldValue('SPEED') + ');\n';
};
Blockly.JavaScript['dream_level_00_port_servo_speed'] = function(block) {
	return 'HybridApp.dream_level_00_port_servo_speed(' + block.getFieldValue('PORT') + ', ' + block.getFieldValue('ROTATION') + ', ' + block.getFieldValue('VALUE') + ');\n';
};
Blockly.JavaScript['dream_level_00_port_servo_position'] = function(block) {
	return 'HybridApp.dream_level_00_port_servo_position(' + block.getFieldValue('PORT') + ', ' + block.getFieldValue('POSITION') + ', ' + block.getFieldValue('SPEED') + ');\n';
};
Blockly.JavaScript['dream_level_00_controller_sound'] = function(block) {
	return 'HybridApp.dream_level_00_controller_sound(' + block.getFieldValue('NUMBER') + ', ' + block.getFieldValue('DURATION_MS') + ');\n';
};
Blockly.JavaScript['dream_level_00_controller_melody'] = function(block) {
	return 'HybridApp.dream_level_00_controller_melody(' + block.getFieldValue('NUMBER') + ');\n';
};
Blockly.JavaScript['controller_sound_reset'] = function(block) {
	return 'HybridApp.controller_sound_reset();\n';
};
Blockly.JavaScript['dream_level_00_controller_led'] = function(block) {
	return 'HybridApp.dream_level_00_controller_led(' + block.getFieldValue('ON_OFF') + ', ' + block.getFieldValue('NUMBER') + ');\n';
};
Blockly.JavaScript['dream_level_00_port_led'] = function(block) {
	return 'HybridApp.dream_level_00_port_led(' + block.getFieldValue('PORT') + ', ' + block.getFieldValue('VALUE') + ');\n';
};
Blockly.JavaScript['dream_level_00_controller_sensor'] = function(block) {
	return ['HybridApp.dream_level_00_controller_sensor(' + block.getFieldValue('TYPE') + ')', Blockly.JavaScript.ORDER_ATOMIC];
};
Blockly.JavaScript['dream_level_00_port_sensor'] = function(block) {
	return ['HybridApp.dream_level_00_port_sensor(' + block.getFieldValue('MODE') + ', ' + block.getFieldValue('NUMBER') + ')', Blockly.JavaScript.ORDER_ATOMIC];
};
Blockly.JavaScript['dream_level_01_port_sensor'] = function(block) {
	return ['HybridApp.dream_level_01_port_sensor(' + block.getFieldValue('MODE') + ', ' + block.getFieldValue('NUMBER') + ')', Blockly.JavaScript.ORDER_ATOMIC];
};

Blockly.Python['start_block'] = function(block) {
	return '';
};
Blockly.Python['dream_level_00_move_forward'] = function(block) {
	return 'dream_level_00_move_forward(' + block.getFieldValue('VALUE') + ')\n';
};
Blockly.Python['dream_level_00_move_backward'] = function(block) {
	return 'dream_level_00_move_backward(' + block.getFieldValue('VALUE') + ')\n';
};
Blockly.Python['dream_level_00_move_left'] = function(block) {
	return 'dream_level_00_move_left(' + block.getFieldValue('VALUE') + ')\n';
};
Blockly.Python['dream_level_00_move_right'] = function(block) {
	return 'dream_level_00_move_right(' + block.getFieldValue('VALUE') + ')\n';
};
Blockly.Python['dream_level_01_move_stop'] = function(block) {
	return 'dream_level_01_move_stop()\n';
};
Blockly.Python['dream_level_00_port_motor_speed'] = function(block) {
	return 'dream_level_00_port_motor_speed(' + block.getFieldValue('PORT') + ', ' + block.getFieldValue('ROTATION') + ', ' + block.getFieldValue('VALUE') + ')\n';
};
Blockly.Python['dream_level_00_port_motor_speed_simple'] = function(block) {
	return 'dream_level_00_port_motor_speed_simple(' + block.getFieldValue('NUMBER') + ', ' + block.getFieldValue('SPEED') + ')\n';
};
Blockly.Python['dream_level_00_port_servo_speed'] = function(block) {
	return 'dream_level_00_port_servo_speed(' + block.getFieldValue('PORT') + ', ' + block.getFieldValue('ROTATION') + ', ' + block.getFieldValue('VALUE') + ')\n';
};
Blockly.Python['dream_level_00_port_servo_position'] = function(block) {
	return 'dream_level_00_port_servo_position(' + block.getFieldValue('PORT') + ', ' + block.getFieldValue('POSITION') + ', ' + block.getFieldValue('SPEED') + ')\n';
};
Blockly.Python['dream_level_00_controller_sound'] = function(block) {
	return 'dream_level_00_controller_sound(' + block.getFieldValue('NUMBER') + ', ' + block.getFieldValue('DURATION_MS') + ')\n';
};
Blockly.Python['dream_level_00_controller_melody'] = function(block) {
	return 'dream_level_00_controller_melody(' + block.getFieldValue('NUMBER') + ')\n';
};
Blockly.Python['controller_sound_reset'] = function(block) {
	return 'controller_sound_reset()\n';
};
Blockly.Python['dream_level_00_controller_led'] = function(block) {
	return 'dream_level_00_controller_led(' + block.getFieldValue('ON_OFF') + ', ' + block.getFieldValue('NUMBER') + ')\n';
};
Blockly.Python['dream_level_00_port_led'] = function(block) {
	return 'dream_level_00_port_led(' + block.getFieldValue('PORT') + ', ' + block.getFieldValue('VALUE') + ')\n';
};
Blockly.Python['dream_level_00_controller_sensor'] = function(block) {
	return ['dream_level_00_controller_sensor(' + block.getFieldValue('TYPE') + ')', Blockly.Python.ORDER_ATOMIC];
};
Blockly.Python['dream_level_00_port_sensor'] = function(block) {
	return ['dream_level_00_port_sensor(' + block.getFieldValue('MODE') + ', ' + block.getFieldValue('NUMBER') + ')', Blockly.Python.ORDER_ATOMIC];
};
Blockly.Python['dream_level_01_port_sensor'] = function(block) {
	return ['dream_level_01_port_sensor(' + block.getFieldValue('MODE') + ', ' + block.getFieldValue('NUMBER') + ')', Blockly.Python.ORDER_ATOMIC];
};

// ---- Task ----
// Task: the bridge's writes as loads into the CM-150 items of config/ (cm:<item>, aux:<port>:<item>);
// sensors read the items the bridge's table keeps, scaled as the bridge scales them.
(function(T) {
var f = function(block, name) { return parseInt(block.getFieldValue(name), 10) || 0; };
var w = function(item, v) { return T.load('param_src:' + item, T.num(v)); };
var port = function(block, item) { return 'aux:' + (f(block, 'PORT') + 1) + ':' + item; };
var speed = function(rot, v) { return rot == 0 ? Math.min(v + 1024, 2047) : Math.min(v, 1023); };
var clamp = function(v) { return v < 1 ? 0 : Math.min(v, 1023); };
var M1 = 'aux:1:22', M2 = 'aux:2:22'; // servo speed words 136, 138
T['dream_level_00_move_forward'] = function(block) { var v = f(block, 'VALUE'); return w(M1, v) + w(M2, v + 1024); };
T['dream_level_00_move_backward'] = function(block) { var v = f(block, 'VALUE'); return w(M1, v + 1024) + w(M2, v); };
T['dream_level_00_move_left'] = function(block) { return w(M1, 0) + w(M2, f(block, 'VALUE') + 1024); };
T['dream_level_00_move_right'] = function(block) { return w(M1, f(block, 'VALUE')) + w(M2, 0); };
T['dream_level_01_move_stop'] = function(block) { return w(M1, 0) + w(M2, 0); };
T['dream_level_00_port_motor_speed'] = function(block) {
	return w(port(block, 20), speed(f(block, 'ROTATION'), f(block, 'VALUE')));
};
T['dream_level_00_port_motor_speed_simple'] = function(block) { return ''; }; // the bridge sends nothing
T['dream_level_00_port_servo_speed'] = function(block) {
	return w(port(block, 21), 0) + w(port(block, 22), speed(f(block, 'ROTATION'), f(block, 'VALUE')));
};
T['dream_level_00_port_servo_position'] = function(block) {
	return w(port(block, 21), 1) + w(port(block, 22), clamp(f(block, 'SPEED'))) + w(port(block, 23), clamp(f(block, 'POSITION')));
};
T['dream_level_00_controller_sound'] = function(block) {
	return w('cm:4', Math.min(f(block, 'DURATION_MS') * 10, 50)) + w('cm:3', f(block, 'NUMBER'));
};
T['dream_level_00_controller_melody'] = function(block) { return w('cm:4', 255) + w('cm:3', f(block, 'NUMBER')); };
T['controller_sound_reset'] = function(block) { return w('cm:5', 0); };
T['dream_level_00_controller_led'] = function(block) {
	var c = f(block, 'ON_OFF'), b = f(block, 'NUMBER');
	return c == 0 || c == 1 ? w('cm:' + (c + 1), b) : c == 2 ? w('cm:1', b) + w('cm:2', b) : '';
};
T['dream_level_00_port_led'] = function(block) { return w(port(block, 24), f(block, 'VALUE')); };
T['dream_level_00_controller_sensor'] = function(block) {
	var t = f(block, 'TYPE'), item = ['cm:10', 'cm:11', 'cm:13', 'cm:14', 'cm:12'][t];
	return [!item ? T.num(-1) : t >= 2 ? T.scale('param_src:' + item, 100, 500) : 'param_src:' + item, T.ORDER_ATOMIC];
};
var portSensor = function(block, level) {
	var n = f(block, 'NUMBER'), src = 'param_src:aux:' + (f(block, 'MODE') == 1 ? 2 : 1) + ':' + (30 + n);
	if (n < 0 || n > 11) return [T.num(-1), T.ORDER_ATOMIC];
	return [n == 1 ? T.scale(src, 100, 600) : n == 0 && level == 1 ? T.scale(src, 300, 1023) : src, T.ORDER_ATOMIC];
};
T['dream_level_00_port_sensor'] = function(block) { return portSensor(block, 0); };
T['dream_level_01_port_sensor'] = function(block) { return portSensor(block, 1); };
})(Blockly.Task);
