// Shadow map fragment shader: the depth packed into RGBA, or with VSM defined the depth and its
// square packed into RG and BA, as the scene fragment shader reads them.
#ifdef GL_ES
precision highp float;
#endif

varying float v_depth;

vec4 packDepth(float depth) {
	vec4 result = fract(depth * vec4(1.0, 255.0, 65025.0, 16581375.0));
	result -= result.yzww * vec4(1.0 / 255.0, 1.0 / 255.0, 1.0 / 255.0, 0.0);
	return result;
}

vec2 pack16(float value) {
	vec2 result = fract(value * vec2(1.0, 255.0));
	result.x -= result.y / 255.0;
	return result;
}

void main() {
	float depth = clamp(v_depth, 0.0, 1.0);
#ifdef VSM
	gl_FragColor = vec4(pack16(depth), pack16(depth * depth));
#else
	gl_FragColor = packDepth(depth);
#endif
}
