// Scene vertex shader. DefaultShader.createPrefix adds the flags of the mesh, material and
// environment in front of this text.
#if defined(diffuseTextureFlag) || defined(specularTextureFlag)
#define textureFlag
#endif

#if defined(lightingFlag) && defined(normalFlag)
#define litFlag
#endif

attribute vec3 a_position;
uniform mat4 u_projViewTrans;
uniform mat4 u_worldTrans;

#ifdef normalFlag
attribute vec3 a_normal;
uniform mat3 u_normalMatrix;
varying vec3 v_normal;
#endif

#ifdef colorFlag
attribute vec4 a_color;
varying vec4 v_color;
#endif

#ifdef textureFlag
attribute vec2 a_texCoord0;
varying vec2 v_texCoord0;
#endif

#ifdef diffuseTextureFlag
uniform vec4 u_diffuseUVTransform;
// x: scale of the texture, y: rotation in radians
uniform vec4 u_diffuseTextureTransform;
#endif

#ifdef litFlag
varying vec3 v_lightAmbient;
varying vec3 v_lightDirectional;
#ifdef ambientCubemapFlag
uniform vec3 u_ambientCubemap[6];
#endif
#if defined(numDirectionalLights) && (numDirectionalLights > 0)
struct DirectionalLight {
	vec3 color;
	vec3 direction;
};
uniform DirectionalLight u_dirLights[numDirectionalLights];
#endif
#endif

#ifdef shadowMapFlag
uniform mat4 u_shadowMapProjViewTrans;
varying vec3 v_shadowMapUv;
#endif

#ifdef environmentCubemapFlag
uniform vec4 u_cameraPosition;
varying vec3 v_reflect;
#endif

void main() {
	vec4 position = u_worldTrans * vec4(a_position, 1.0);
	gl_Position = u_projViewTrans * position;

#ifdef colorFlag
	v_color = a_color;
#endif

#ifdef textureFlag
	vec2 uv = a_texCoord0;
#ifdef diffuseTextureFlag
	float scale = u_diffuseTextureTransform.x > 0.0 ? u_diffuseTextureTransform.x : 1.0;
	float s = sin(u_diffuseTextureTransform.y);
	float c = cos(u_diffuseTextureTransform.y);
	uv = mat2(c, s, -s, c) * uv / scale;
	uv = u_diffuseUVTransform.xy + uv * u_diffuseUVTransform.zw;
#endif
	v_texCoord0 = uv;
#endif

#ifdef normalFlag
	v_normal = normalize(u_normalMatrix * a_normal);
#endif

#ifdef litFlag
	vec3 normal = v_normal;
	v_lightAmbient = vec3(0.0);
#ifdef ambientCubemapFlag
	vec3 squaredNormal = normal * normal;
	vec3 isPositive = step(0.0, normal);
	v_lightAmbient = squaredNormal.x * mix(u_ambientCubemap[0], u_ambientCubemap[1], isPositive.x)
		+ squaredNormal.y * mix(u_ambientCubemap[2], u_ambientCubemap[3], isPositive.y)
		+ squaredNormal.z * mix(u_ambientCubemap[4], u_ambientCubemap[5], isPositive.z);
#endif
	v_lightDirectional = vec3(0.0);
#if defined(numDirectionalLights) && (numDirectionalLights > 0)
	for (int i = 0; i < numDirectionalLights; i++) {
		float lambert = clamp(dot(normal, -u_dirLights[i].direction), 0.0, 1.0);
		v_lightDirectional += u_dirLights[i].color * lambert;
	}
#endif
#endif

#ifdef shadowMapFlag
	vec4 shadowPosition = u_shadowMapProjViewTrans * position;
	v_shadowMapUv = (shadowPosition.xyz / shadowPosition.w) * 0.5 + 0.5;
#endif

#ifdef environmentCubemapFlag
	v_reflect = reflect(normalize(position.xyz - u_cameraPosition.xyz), v_normal);
#endif
}
