// Stand-in for libGDX's Android backend (the patched engine's form is not served): a GL20 that
// draws nothing; no GL runs here. It answers as a working GL would, so that the engine above it can
// run: new names are numbered from 1, shaders compile and link, frame buffers are complete, and
// there are 16 texture units.
package com.badlogic.gdx.backends.android;

import com.badlogic.gdx.graphics.GL20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class AndroidGL20 implements GL20 {
	/**
	 * One counter serves every kind of name, so textures, buffers, shaders, programs and
	 * framebuffers share one sequence, where a real GL numbers each kind on its own.
	 */
	private int names = 0;

	private synchronized int name () {
		return ++names;
	}

	private void names (int n, IntBuffer buffer) {
		for (int i = 0; i < n; i++) buffer.put(buffer.position() + i, name());
	}

	@Override
	public void glActiveTexture (int arg0) {
	}

	@Override
	public void glBindTexture (int arg0, int arg1) {
	}

	@Override
	public void glBlendFunc (int arg0, int arg1) {
	}

	@Override
	public void glClear (int arg0) {
	}

	@Override
	public void glClearColor (float arg0, float arg1, float arg2, float arg3) {
	}

	@Override
	public void glClearDepthf (float arg0) {
	}

	@Override
	public void glClearStencil (int arg0) {
	}

	@Override
	public void glColorMask (boolean arg0, boolean arg1, boolean arg2, boolean arg3) {
	}

	@Override
	public void glCompressedTexImage2D (int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, Buffer arg7) {
	}

	@Override
	public void glCompressedTexSubImage2D (int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, Buffer arg8) {
	}

	@Override
	public void glCopyTexImage2D (int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
	}

	@Override
	public void glCopyTexSubImage2D (int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
	}

	@Override
	public void glCullFace (int arg0) {
	}

	@Override
	public void glDeleteTextures (int arg0, IntBuffer arg1) {
	}

	@Override
	public void glDeleteTexture (int arg0) {
	}

	@Override
	public void glDepthFunc (int arg0) {
	}

	@Override
	public void glDepthMask (boolean arg0) {
	}

	@Override
	public void glDepthRangef (float arg0, float arg1) {
	}

	@Override
	public void glDisable (int arg0) {
	}

	/**
	 * Draw calls do nothing and produce no pixels.
	 */
	@Override
	public void glDrawArrays (int arg0, int arg1, int arg2) {
	}

	@Override
	public void glDrawElements (int arg0, int arg1, int arg2, Buffer arg3) {
	}

	@Override
	public void glEnable (int arg0) {
	}

	@Override
	public void glFinish () {
	}

	@Override
	public void glFlush () {
	}

	@Override
	public void glFrontFace (int arg0) {
	}

	@Override
	public void glGenTextures (int arg0, IntBuffer arg1) {
		names(arg0, arg1);
	}

	@Override
	public int glGenTexture () {
		return name();
	}

	@Override
	public int glGetError () {
		// Always 0 (GL_NO_ERROR) here, while a real context reports errors from earlier calls.
		return 0;
	}

	@Override
	public void glGetIntegerv (int arg0, IntBuffer arg1) {
		// Only the two texture unit limits read 16, and every other query writes 0, unlike a real
		// context that reports its own limits.
		arg1.put(arg1.position(), arg0 == GL_MAX_TEXTURE_IMAGE_UNITS || arg0 == GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS ? 16 : 0);
	}

	@Override
	public String glGetString (int arg0) {
		// Version, vendor, renderer and extension strings all come back empty instead of the
		// driver's text.
		return "";
	}

	@Override
	public void glHint (int arg0, int arg1) {
	}

	@Override
	public void glLineWidth (float arg0) {
	}

	@Override
	public void glPixelStorei (int arg0, int arg1) {
	}

	@Override
	public void glPolygonOffset (float arg0, float arg1) {
	}

	/**
	 * Leaves the target buffer untouched, where a real context fills it with pixels.
	 */
	@Override
	public void glReadPixels (int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, Buffer arg6) {
	}

	@Override
	public void glScissor (int arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void glStencilFunc (int arg0, int arg1, int arg2) {
	}

	@Override
	public void glStencilMask (int arg0) {
	}

	@Override
	public void glStencilOp (int arg0, int arg1, int arg2) {
	}

	@Override
	public void glTexImage2D (int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, Buffer arg8) {
	}

	@Override
	public void glTexParameterf (int arg0, int arg1, float arg2) {
	}

	@Override
	public void glTexSubImage2D (int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, Buffer arg8) {
	}

	@Override
	public void glViewport (int arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void glAttachShader (int arg0, int arg1) {
	}

	@Override
	public void glBindAttribLocation (int arg0, int arg1, String arg2) {
	}

	@Override
	public void glBindBuffer (int arg0, int arg1) {
	}

	@Override
	public void glBindFramebuffer (int arg0, int arg1) {
	}

	@Override
	public void glBindRenderbuffer (int arg0, int arg1) {
	}

	@Override
	public void glBlendColor (float arg0, float arg1, float arg2, float arg3) {
	}

	@Override
	public void glBlendEquation (int arg0) {
	}

	@Override
	public void glBlendEquationSeparate (int arg0, int arg1) {
	}

	@Override
	public void glBlendFuncSeparate (int arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void glBufferData (int arg0, int arg1, Buffer arg2, int arg3) {
	}

	@Override
	public void glBufferSubData (int arg0, int arg1, int arg2, Buffer arg3) {
	}

	@Override
	public int glCheckFramebufferStatus (int arg0) {
		// Every framebuffer reads as complete, whatever is attached to it.
		return GL_FRAMEBUFFER_COMPLETE;
	}

	@Override
	public void glCompileShader (int arg0) {
	}

	@Override
	public int glCreateProgram () {
		return name();
	}

	@Override
	public int glCreateShader (int arg0) {
		return name();
	}

	@Override
	public void glDeleteBuffer (int arg0) {
	}

	@Override
	public void glDeleteBuffers (int arg0, IntBuffer arg1) {
	}

	@Override
	public void glDeleteFramebuffer (int arg0) {
	}

	@Override
	public void glDeleteFramebuffers (int arg0, IntBuffer arg1) {
	}

	@Override
	public void glDeleteProgram (int arg0) {
	}

	@Override
	public void glDeleteRenderbuffer (int arg0) {
	}

	@Override
	public void glDeleteRenderbuffers (int arg0, IntBuffer arg1) {
	}

	@Override
	public void glDeleteShader (int arg0) {
	}

	@Override
	public void glDetachShader (int arg0, int arg1) {
	}

	@Override
	public void glDisableVertexAttribArray (int arg0) {
	}

	@Override
	public void glDrawElements (int arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void glEnableVertexAttribArray (int arg0) {
	}

	@Override
	public void glFramebufferRenderbuffer (int arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void glFramebufferTexture2D (int arg0, int arg1, int arg2, int arg3, int arg4) {
	}

	@Override
	public int glGenBuffer () {
		return name();
	}

	@Override
	public void glGenBuffers (int arg0, IntBuffer arg1) {
		names(arg0, arg1);
	}

	@Override
	public void glGenerateMipmap (int arg0) {
	}

	@Override
	public int glGenFramebuffer () {
		return name();
	}

	@Override
	public void glGenFramebuffers (int arg0, IntBuffer arg1) {
		names(arg0, arg1);
	}

	@Override
	public int glGenRenderbuffer () {
		return name();
	}

	@Override
	public void glGenRenderbuffers (int arg0, IntBuffer arg1) {
		names(arg0, arg1);
	}

	@Override
	public String glGetActiveAttrib (int arg0, int arg1, IntBuffer arg2, IntBuffer arg3) {
		// No attribute or uniform names come back, where a real context returns the name at that
		// index.
		return null;
	}

	@Override
	public String glGetActiveUniform (int arg0, int arg1, IntBuffer arg2, IntBuffer arg3) {
		return null;
	}

	@Override
	public void glGetAttachedShaders (int arg0, int arg1, Buffer arg2, IntBuffer arg3) {
	}

	@Override
	public int glGetAttribLocation (int arg0, String arg1) {
		// Every name gets location 0, where a real context gives -1 for a name the program lacks.
		return 0;
	}

	@Override
	public void glGetBooleanv (int arg0, Buffer arg1) {
	}

	@Override
	public void glGetBufferParameteriv (int arg0, int arg1, IntBuffer arg2) {
	}

	@Override
	public void glGetFloatv (int arg0, FloatBuffer arg1) {
	}

	@Override
	public void glGetFramebufferAttachmentParameteriv (int arg0, int arg1, int arg2, IntBuffer arg3) {
	}

	@Override
	public void glGetProgramiv (int arg0, int arg1, IntBuffer arg2) {
		// Only GL_LINK_STATUS reads 1 (linked), and any other parameter, such as the active
		// attribute or uniform counts, reads 0.
		arg2.put(arg2.position(), arg1 == GL_LINK_STATUS ? 1 : 0);
	}

	@Override
	public String glGetProgramInfoLog (int arg0) {
		// Logs are always empty, since nothing is compiled or linked.
		return "";
	}

	@Override
	public void glGetRenderbufferParameteriv (int arg0, int arg1, IntBuffer arg2) {
	}

	@Override
	public void glGetShaderiv (int arg0, int arg1, IntBuffer arg2) {
		// Only GL_COMPILE_STATUS reads 1, so every shader compiles, and other parameters read 0.
		arg2.put(arg2.position(), arg1 == GL_COMPILE_STATUS ? 1 : 0);
	}

	@Override
	public String glGetShaderInfoLog (int arg0) {
		return "";
	}

	@Override
	public void glGetShaderPrecisionFormat (int arg0, int arg1, IntBuffer arg2, IntBuffer arg3) {
	}

	@Override
	public void glGetTexParameterfv (int arg0, int arg1, FloatBuffer arg2) {
	}

	@Override
	public void glGetTexParameteriv (int arg0, int arg1, IntBuffer arg2) {
	}

	@Override
	public void glGetUniformfv (int arg0, int arg1, FloatBuffer arg2) {
	}

	@Override
	public void glGetUniformiv (int arg0, int arg1, IntBuffer arg2) {
	}

	@Override
	public int glGetUniformLocation (int arg0, String arg1) {
		// As with attributes, any uniform name maps to 0 rather than -1 when it is missing.
		return 0;
	}

	@Override
	public void glGetVertexAttribfv (int arg0, int arg1, FloatBuffer arg2) {
	}

	@Override
	public void glGetVertexAttribiv (int arg0, int arg1, IntBuffer arg2) {
	}

	@Override
	public void glGetVertexAttribPointerv (int arg0, int arg1, Buffer arg2) {
	}

	@Override
	public boolean glIsBuffer (int arg0) {
		// These glIs checks answer false even for names this stub handed out.
		return false;
	}

	@Override
	public boolean glIsEnabled (int arg0) {
		return false;
	}

	@Override
	public boolean glIsFramebuffer (int arg0) {
		return false;
	}

	@Override
	public boolean glIsProgram (int arg0) {
		return false;
	}

	@Override
	public boolean glIsRenderbuffer (int arg0) {
		return false;
	}

	@Override
	public boolean glIsShader (int arg0) {
		return false;
	}

	@Override
	public boolean glIsTexture (int arg0) {
		return false;
	}

	@Override
	public void glLinkProgram (int arg0) {
	}

	@Override
	public void glReleaseShaderCompiler () {
	}

	@Override
	public void glRenderbufferStorage (int arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void glSampleCoverage (float arg0, boolean arg1) {
	}

	@Override
	public void glShaderBinary (int arg0, IntBuffer arg1, int arg2, Buffer arg3, int arg4) {
	}

	@Override
	public void glShaderSource (int arg0, String arg1) {
	}

	@Override
	public void glStencilFuncSeparate (int arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void glStencilMaskSeparate (int arg0, int arg1) {
	}

	@Override
	public void glStencilOpSeparate (int arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void glTexParameterfv (int arg0, int arg1, FloatBuffer arg2) {
	}

	@Override
	public void glTexParameteri (int arg0, int arg1, int arg2) {
	}

	@Override
	public void glTexParameteriv (int arg0, int arg1, IntBuffer arg2) {
	}

	@Override
	public void glUniform1f (int arg0, float arg1) {
	}

	@Override
	public void glUniform1fv (int arg0, int arg1, FloatBuffer arg2) {
	}

	@Override
	public void glUniform1fv (int arg0, int arg1, float[] arg2, int arg3) {
	}

	@Override
	public void glUniform1i (int arg0, int arg1) {
	}

	@Override
	public void glUniform1iv (int arg0, int arg1, IntBuffer arg2) {
	}

	@Override
	public void glUniform1iv (int arg0, int arg1, int[] arg2, int arg3) {
	}

	@Override
	public void glUniform2f (int arg0, float arg1, float arg2) {
	}

	@Override
	public void glUniform2fv (int arg0, int arg1, FloatBuffer arg2) {
	}

	@Override
	public void glUniform2fv (int arg0, int arg1, float[] arg2, int arg3) {
	}

	@Override
	public void glUniform2i (int arg0, int arg1, int arg2) {
	}

	@Override
	public void glUniform2iv (int arg0, int arg1, IntBuffer arg2) {
	}

	@Override
	public void glUniform2iv (int arg0, int arg1, int[] arg2, int arg3) {
	}

	@Override
	public void glUniform3f (int arg0, float arg1, float arg2, float arg3) {
	}

	@Override
	public void glUniform3fv (int arg0, int arg1, FloatBuffer arg2) {
	}

	@Override
	public void glUniform3fv (int arg0, int arg1, float[] arg2, int arg3) {
	}

	@Override
	public void glUniform3i (int arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void glUniform3iv (int arg0, int arg1, IntBuffer arg2) {
	}

	@Override
	public void glUniform3iv (int arg0, int arg1, int[] arg2, int arg3) {
	}

	@Override
	public void glUniform4f (int arg0, float arg1, float arg2, float arg3, float arg4) {
	}

	@Override
	public void glUniform4fv (int arg0, int arg1, FloatBuffer arg2) {
	}

	@Override
	public void glUniform4fv (int arg0, int arg1, float[] arg2, int arg3) {
	}

	@Override
	public void glUniform4i (int arg0, int arg1, int arg2, int arg3, int arg4) {
	}

	@Override
	public void glUniform4iv (int arg0, int arg1, IntBuffer arg2) {
	}

	@Override
	public void glUniform4iv (int arg0, int arg1, int[] arg2, int arg3) {
	}

	@Override
	public void glUniformMatrix2fv (int arg0, int arg1, boolean arg2, FloatBuffer arg3) {
	}

	@Override
	public void glUniformMatrix2fv (int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {
	}

	@Override
	public void glUniformMatrix3fv (int arg0, int arg1, boolean arg2, FloatBuffer arg3) {
	}

	@Override
	public void glUniformMatrix3fv (int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {
	}

	@Override
	public void glUniformMatrix4fv (int arg0, int arg1, boolean arg2, FloatBuffer arg3) {
	}

	@Override
	public void glUniformMatrix4fv (int arg0, int arg1, boolean arg2, float[] arg3, int arg4) {
	}

	@Override
	public void glUseProgram (int arg0) {
	}

	@Override
	public void glValidateProgram (int arg0) {
	}

	@Override
	public void glVertexAttrib1f (int arg0, float arg1) {
	}

	@Override
	public void glVertexAttrib1fv (int arg0, FloatBuffer arg1) {
	}

	@Override
	public void glVertexAttrib2f (int arg0, float arg1, float arg2) {
	}

	@Override
	public void glVertexAttrib2fv (int arg0, FloatBuffer arg1) {
	}

	@Override
	public void glVertexAttrib3f (int arg0, float arg1, float arg2, float arg3) {
	}

	@Override
	public void glVertexAttrib3fv (int arg0, FloatBuffer arg1) {
	}

	@Override
	public void glVertexAttrib4f (int arg0, float arg1, float arg2, float arg3, float arg4) {
	}

	@Override
	public void glVertexAttrib4fv (int arg0, FloatBuffer arg1) {
	}

	@Override
	public void glVertexAttribPointer (int arg0, int arg1, int arg2, boolean arg3, int arg4, Buffer arg5) {
	}

	@Override
	public void glVertexAttribPointer (int arg0, int arg1, int arg2, boolean arg3, int arg4, int arg5) {
	}
}
