// Scene fragment shader. Scene3DShaderProvider puts SHADOW_<type> and TEXEL_SIZE in front when the
// scene has shadows, and DefaultShader.createPrefix the flags of the mesh, material and
// environment. The shadow map holds depth packed in RGBA, or for VSM the depth and its square
// packed in RG and BA.
#ifdef GL_ES
precision mediump float;
#endif

#if defined(diffuseTextureFlag) || defined(specularTextureFlag)
#define textureFlag
#endif

#if defined(lightingFlag) && defined(normalFlag)
#define litFlag
#endif

#ifdef normalFlag
varying vec3 v_normal;
#endif

#ifdef colorFlag
varying vec4 v_color;
#endif

#ifdef textureFlag
varying vec2 v_texCoord0;
#endif

#ifdef diffuseTextureFlag
uniform sampler2D u_diffuseTexture;
#endif

#ifdef diffuseColorFlag
uniform vec4 u_diffuseColor;
#endif

#ifdef blendedFlag
uniform float u_opacity;
#endif

#ifdef alphaTestFlag
uniform float u_alphaTest;
#endif

#ifdef litFlag
varying vec3 v_lightAmbient;
varying vec3 v_lightDirectional;
#endif

#ifdef environmentCubemapFlag
uniform samplerCube u_environmentCubemap;
varying vec3 v_reflect;
#endif

#if defined(shadowMapFlag) && (defined(SHADOW_SIMPLE) || defined(SHADOW_SIMPLE_SOFT) || defined(SHADOW_VSM_SOFT_1) || defined(SHADOW_VSM_SOFT_2) || defined(SHADOW_VSM_HARD))
#define shadowFlag
#endif

#ifdef shadowFlag
uniform sampler2D u_shadowTexture;
uniform vec3 u_shadowCameraDirection;
varying vec3 v_shadowMapUv;

#ifndef TEXEL_SIZE
#define TEXEL_SIZE 1.0 / 1024.0
#endif

float unpackDepth(vec4 rgba) {
	return dot(rgba, vec4(1.0, 1.0 / 255.0, 1.0 / 65025.0, 1.0 / 16581375.0));
}

float unpack16(vec2 rg) {
	return dot(rg, vec2(1.0, 1.0 / 255.0));
}

float getBias() {
#ifdef normalFlag
	float cosine = clamp(dot(v_normal, -u_shadowCameraDirection), 0.0, 1.0);
	return clamp(0.002 * tan(acos(cosine)), 0.0005, 0.01);
#else
	return 0.002;
#endif
}

#if defined(SHADOW_VSM_SOFT_1) || defined(SHADOW_VSM_SOFT_2) || defined(SHADOW_VSM_HARD)
float getShadowSample(vec2 offset, float depth) {
	vec4 texel = texture2D(u_shadowTexture, v_shadowMapUv.xy + offset);
	float moment1 = unpack16(texel.rg);
	float moment2 = unpack16(texel.ba);
	if (depth <= moment1) {
		return 1.0;
	}
	float variance = max(moment2 - moment1 * moment1, 0.00002);
	float delta = depth - moment1;
	float probability = variance / (variance + delta * delta);
#ifdef SHADOW_VSM_HARD
	return smoothstep(0.4, 1.0, probability);
#else
	return probability;
#endif
}
#else
float getShadowSample(vec2 offset, float depth) {
	return step(depth, unpackDepth(texture2D(u_shadowTexture, v_shadowMapUv.xy + offset)));
}
#endif

float getShadow() {
	if (v_shadowMapUv.x < 0.0 || v_shadowMapUv.x > 1.0 || v_shadowMapUv.y < 0.0 || v_shadowMapUv.y > 1.0 || v_shadowMapUv.z > 1.0) {
		return 1.0;
	}
	float depth = v_shadowMapUv.z - getBias();
#if defined(SHADOW_SIMPLE_SOFT) || defined(SHADOW_VSM_SOFT_2)
	float offset = TEXEL_SIZE;
	return (getShadowSample(vec2(-offset, -offset), depth)
		+ getShadowSample(vec2(offset, -offset), depth)
		+ getShadowSample(vec2(-offset, offset), depth)
		+ getShadowSample(vec2(offset, offset), depth)) * 0.25;
#else
	return getShadowSample(vec2(0.0), depth);
#endif
}
#endif

void main() {
	vec4 diffuse = vec4(1.0);
#ifdef diffuseTextureFlag
	diffuse *= texture2D(u_diffuseTexture, v_texCoord0);
#endif
#ifdef diffuseColorFlag
	diffuse *= u_diffuseColor;
#endif
#ifdef colorFlag
	diffuse *= v_color;
#endif

	vec3 color = diffuse.rgb;

#ifdef litFlag
#ifdef shadowFlag
	color *= v_lightAmbient + v_lightDirectional * (0.4 + 0.6 * getShadow());
#else
	color *= v_lightAmbient + v_lightDirectional;
#endif
#endif

#ifdef environmentCubemapFlag
	color = mix(color, textureCube(u_environmentCubemap, v_reflect).rgb, 0.5);
#endif

	gl_FragColor.rgb = color;

#ifdef blendedFlag
	gl_FragColor.a = diffuse.a * u_opacity;
#ifdef alphaTestFlag
	if (gl_FragColor.a <= u_alphaTest) {
		discard;
	}
#endif
#else
#ifdef alphaTestFlag
	if (diffuse.a <= u_alphaTest) {
		discard;
	}
#endif
	gl_FragColor.a = 1.0;
#endif
}
