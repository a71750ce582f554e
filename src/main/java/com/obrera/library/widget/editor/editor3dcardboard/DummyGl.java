/*
 * Implements the fixed-function GL10 interface with bodies that do nothing, except three methods:
 * glViewport forwards to GLES20, while glGetError and glGetString return fixed values. Code handed
 * this object can make GL10 calls without changing any GL state except the viewport of the current
 * context. Calls that fill an output buffer or array, such as glGenTextures, glGetIntegerv and
 * glReadPixels, leave it unchanged, so callers read back whatever it held before the call.
 */
package com.obrera.library.widget.editor.editor3dcardboard;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

class DummyGl implements GL10 {
	@Override
	public void glViewport(int x, int y, int width, int height) {
		// GLES20 acts on the context current on the calling thread, so the viewport changes only
		// when this runs on a thread with a current GL context.
		GLES20.glViewport(x, y, width, height);
	}

	/**
	 * The active texture unit is not switched; the GLES20 active unit stays as it was.
	 */
	@Override
	public void glActiveTexture(int arg0) {
	}

	@Override
	public void glAlphaFunc(int arg0, float arg1) {
	}

	@Override
	public void glAlphaFuncx(int arg0, int arg1) {
	}

	@Override
	public void glBindTexture(int arg0, int arg1) {
	}

	@Override
	public void glBlendFunc(int arg0, int arg1) {
	}

	/**
	 * Nothing is cleared, so the framebuffer keeps whatever GLES20 calls last left in it.
	 */
	@Override
	public void glClear(int arg0) {
	}

	/**
	 * The clear colour is not recorded, so there is no stored value for any later clear to use.
	 */
	@Override
	public void glClearColor(float arg0, float arg1, float arg2, float arg3) {
	}

	@Override
	public void glClearColorx(int arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void glClearDepthf(float arg0) {
	}

	@Override
	public void glClearDepthx(int arg0) {
	}

	@Override
	public void glClearStencil(int arg0) {
	}

	@Override
	public void glClientActiveTexture(int arg0) {
	}

	@Override
	public void glColor4f(float arg0, float arg1, float arg2, float arg3) {
	}

	@Override
	public void glColor4x(int arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void glColorMask(boolean arg0, boolean arg1, boolean arg2,
	                        boolean arg3) {
	}

	@Override
	public void glColorPointer(int arg0, int arg1, int arg2, Buffer arg3) {
	}

	@Override
	public void glCompressedTexImage2D(int arg0, int arg1, int arg2, int arg3,
	                                   int arg4, int arg5, int arg6, Buffer arg7) {
	}

	@Override
	public void glCompressedTexSubImage2D(int arg0, int arg1, int arg2,
	                                      int arg3, int arg4, int arg5, int arg6, int arg7, Buffer arg8) {
	}

	@Override
	public void glCopyTexImage2D(int arg0, int arg1, int arg2, int arg3,
	                             int arg4, int arg5, int arg6, int arg7) {
	}

	@Override
	public void glCopyTexSubImage2D(int arg0, int arg1, int arg2, int arg3,
	                                int arg4, int arg5, int arg6, int arg7) {
	}

	@Override
	public void glCullFace(int arg0) {
	}

	/**
	 * Texture names passed in are not released.
	 */
	@Override
	public void glDeleteTextures(int arg0, IntBuffer arg1) {
	}

	@Override
	public void glDeleteTextures(int arg0, int[] arg1, int arg2) {
	}

	@Override
	public void glDepthFunc(int arg0) {
	}

	@Override
	public void glDepthMask(boolean arg0) {
	}

	@Override
	public void glDepthRangef(float arg0, float arg1) {
	}

	@Override
	public void glDepthRangex(int arg0, int arg1) {
	}

	@Override
	public void glDisable(int arg0) {
	}

	@Override
	public void glDisableClientState(int arg0) {
	}

	/**
	 * Draw calls render nothing and read none of the arrays set earlier through glVertexPointer
	 * and the other pointer calls.
	 */
	@Override
	public void glDrawArrays(int arg0, int arg1, int arg2) {
	}

	@Override
	public void glDrawElements(int arg0, int arg1, int arg2, Buffer arg3) {
	}

	/**
	 * Capabilities such as depth test or blending are neither enabled here nor disabled in
	 * glDisable, so GLES20 state stays as last set directly.
	 */
	@Override
	public void glEnable(int arg0) {
	}

	@Override
	public void glEnableClientState(int arg0) {
	}

	@Override
	public void glFinish() {
	}

	@Override
	public void glFlush() {
	}

	@Override
	public void glFogf(int arg0, float arg1) {
	}

	@Override
	public void glFogfv(int arg0, FloatBuffer arg1) {
	}

	@Override
	public void glFogfv(int arg0, float[] arg1, int arg2) {
	}

	@Override
	public void glFogx(int arg0, int arg1) {
	}

	@Override
	public void glFogxv(int arg0, IntBuffer arg1) {
	}

	@Override
	public void glFogxv(int arg0, int[] arg1, int arg2) {
	}

	@Override
	public void glFrontFace(int arg0) {
	}

	@Override
	public void glFrustumf(float arg0, float arg1, float arg2, float arg3, float arg4, float arg5) {
	}

	@Override
	public void glFrustumx(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
	}

	/**
	 * The IntBuffer is not written; a caller reading a name from a freshly allocated buffer gets
	 * 0.
	 */
	@Override
	public void glGenTextures(int arg0, IntBuffer arg1) {
	}

	/**
	 * The offset arg2 is ignored and arg1 keeps its values, so a new int[1] still holds 0
	 * afterwards.
	 */
	@Override
	public void glGenTextures(int arg0, int[] arg1, int arg2) {
	}

	@Override
	public int glGetError() {
		// 0 equals GL10.GL_NO_ERROR, so an error check after any call through this object reports
		// no error.
		return 0;
	}

	/**
	 * Queries write nothing; a caller asking for GL_MAX_TEXTURE_SIZE into a new int[1] reads 0.
	 */
	@Override
	public void glGetIntegerv(int arg0, IntBuffer arg1) {
	}

	@Override
	public void glGetIntegerv(int arg0, int[] arg1, int arg2) {
	}

	@Override
	public String glGetString(int arg0) {
		// Callers asking for GL_VENDOR, GL_RENDERER, GL_VERSION or GL_EXTENSIONS get null, so
		// string operations on the result need a null check first.
		return null;
	}

	@Override
	public void glHint(int arg0, int arg1) {
	}

	@Override
	public void glLightModelf(int arg0, float arg1) {
	}

	@Override
	public void glLightModelfv(int arg0, FloatBuffer arg1) {
	}

	@Override
	public void glLightModelfv(int arg0, float[] arg1, int arg2) {
	}

	@Override
	public void glLightModelx(int arg0, int arg1) {
	}

	@Override
	public void glLightModelxv(int arg0, IntBuffer arg1) {
	}

	@Override
	public void glLightModelxv(int arg0, int[] arg1, int arg2) {
	}

	@Override
	public void glLightf(int arg0, int arg1, float arg2) {
	}

	@Override
	public void glLightfv(int arg0, int arg1, FloatBuffer arg2) {
	}

	@Override
	public void glLightfv(int arg0, int arg1, float[] arg2, int arg3) {
	}

	@Override
	public void glLightx(int arg0, int arg1, int arg2) {
	}

	@Override
	public void glLightxv(int arg0, int arg1, IntBuffer arg2) {
	}

	@Override
	public void glLightxv(int arg0, int arg1, int[] arg2, int arg3) {
	}

	@Override
	public void glLineWidth(float arg0) {
	}

	@Override
	public void glLineWidthx(int arg0) {
	}

	/**
	 * Matrix calls keep no matrix, so loads, multiplications, rotations and translations have no
	 * effect on later drawing.
	 */
	@Override
	public void glLoadIdentity() {
	}

	@Override
	public void glLoadMatrixf(FloatBuffer arg0) {
	}

	@Override
	public void glLoadMatrixf(float[] arg0, int arg1) {
	}

	@Override
	public void glLoadMatrixx(IntBuffer arg0) {
	}

	@Override
	public void glLoadMatrixx(int[] arg0, int arg1) {
	}

	@Override
	public void glLogicOp(int arg0) {
	}

	@Override
	public void glMaterialf(int arg0, int arg1, float arg2) {
	}

	@Override
	public void glMaterialfv(int arg0, int arg1, FloatBuffer arg2) {
	}

	@Override
	public void glMaterialfv(int arg0, int arg1, float[] arg2, int arg3) {
	}

	@Override
	public void glMaterialx(int arg0, int arg1, int arg2) {
	}

	@Override
	public void glMaterialxv(int arg0, int arg1, IntBuffer arg2) {
	}

	@Override
	public void glMaterialxv(int arg0, int arg1, int[] arg2, int arg3) {
	}

	/**
	 * The selected matrix mode is not tracked.
	 */
	@Override
	public void glMatrixMode(int arg0) {
	}

	@Override
	public void glMultMatrixf(FloatBuffer arg0) {
	}

	@Override
	public void glMultMatrixf(float[] arg0, int arg1) {
	}

	@Override
	public void glMultMatrixx(IntBuffer arg0) {
	}

	@Override
	public void glMultMatrixx(int[] arg0, int arg1) {
	}

	@Override
	public void glMultiTexCoord4f(int arg0, float arg1, float arg2,
	                              float arg3, float arg4) {
	}

	@Override
	public void glMultiTexCoord4x(int arg0, int arg1, int arg2, int arg3,
	                              int arg4) {
	}

	@Override
	public void glNormal3f(float arg0, float arg1, float arg2) {
	}

	@Override
	public void glNormal3x(int arg0, int arg1, int arg2) {
	}

	@Override
	public void glNormalPointer(int arg0, int arg1, Buffer arg2) {
	}

	@Override
	public void glOrthof(float arg0, float arg1, float arg2, float arg3, float arg4, float arg5) {
	}

	@Override
	public void glOrthox(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
	}

	@Override
	public void glPixelStorei(int arg0, int arg1) {
	}

	@Override
	public void glPointSize(float arg0) {
	}

	@Override
	public void glPointSizex(int arg0) {
	}

	@Override
	public void glPolygonOffset(float arg0, float arg1) {
	}

	@Override
	public void glPolygonOffsetx(int arg0, int arg1) {
	}

	/**
	 * No stack is kept, so push and pop need not be balanced, and popping more than was pushed
	 * still leaves glGetError at 0.
	 */
	@Override
	public void glPopMatrix() {
	}

	@Override
	public void glPushMatrix() {
	}

	/**
	 * Pixels are not read; arg6 keeps its position and contents.
	 */
	@Override
	public void glReadPixels(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, Buffer arg6) {
	}

	@Override
	public void glRotatef(float arg0, float arg1, float arg2, float arg3) {
	}

	@Override
	public void glRotatex(int arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void glSampleCoverage(float arg0, boolean arg1) {
	}

	@Override
	public void glSampleCoveragex(int arg0, boolean arg1) {
	}

	@Override
	public void glScalef(float arg0, float arg1, float arg2) {
	}

	@Override
	public void glScalex(int arg0, int arg1, int arg2) {
	}

	@Override
	public void glScissor(int arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void glShadeModel(int arg0) {
	}

	@Override
	public void glStencilFunc(int arg0, int arg1, int arg2) {
	}

	@Override
	public void glStencilMask(int arg0) {
	}

	@Override
	public void glStencilOp(int arg0, int arg1, int arg2) {
	}

	@Override
	public void glTexCoordPointer(int arg0, int arg1, int arg2, Buffer arg3) {
	}

	@Override
	public void glTexEnvf(int arg0, int arg1, float arg2) {
	}

	@Override
	public void glTexEnvfv(int arg0, int arg1, FloatBuffer arg2) {
	}

	@Override
	public void glTexEnvfv(int arg0, int arg1, float[] arg2, int arg3) {
	}

	@Override
	public void glTexEnvx(int arg0, int arg1, int arg2) {
	}

	@Override
	public void glTexEnvxv(int arg0, int arg1, IntBuffer arg2) {
	}

	@Override
	public void glTexEnvxv(int arg0, int arg1, int[] arg2, int arg3) {
	}

	/**
	 * Pixel data in arg8 is neither uploaded nor read.
	 */
	@Override
	public void glTexImage2D(int arg0, int arg1, int arg2, int arg3, int arg4,
	                         int arg5, int arg6, int arg7, Buffer arg8) {
	}

	@Override
	public void glTexParameterf(int arg0, int arg1, float arg2) {
	}

	@Override
	public void glTexParameterx(int arg0, int arg1, int arg2) {
	}

	@Override
	public void glTexSubImage2D(int arg0, int arg1, int arg2, int arg3,
	                            int arg4, int arg5, int arg6, int arg7, Buffer arg8) {
	}

	@Override
	public void glTranslatef(float arg0, float arg1, float arg2) {
	}

	@Override
	public void glTranslatex(int arg0, int arg1, int arg2) {
	}

	/**
	 * The Buffer is not retained, so reusing or changing it after the call has no effect on later
	 * draws.
	 */
	@Override
	public void glVertexPointer(int arg0, int arg1, int arg2, Buffer arg3) {
	}
}
