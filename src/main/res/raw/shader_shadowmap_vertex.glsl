// Shadow map vertex shader: light-space position, with the depth in 0..1 for the fragment shader.
attribute vec3 a_position;
uniform mat4 u_projViewWorldTrans;
varying float v_depth;

void main() {
	gl_Position = u_projViewWorldTrans * vec4(a_position, 1.0);
	v_depth = (gl_Position.z / gl_Position.w) * 0.5 + 0.5;
}
