/*
 * Pools heap ByteBuffers, where the value passed to lock() is the minimum byte count needed.
 */
package com.obrera.library.services.bitmaploader.buffers;

import java.nio.ByteBuffer;

public class ByteBufferManager extends BufferManager<ByteBufferManager.ByteBufferContainer, Integer> {

	public static class ByteBufferContainer {

		public final ByteBuffer buffer;

		ByteBufferContainer(ByteBuffer buffer) {
			this.buffer = buffer;
		}
	}

	public ByteBufferManager(int totalBuffers) {
		super(totalBuffers);
	}

	@Override
	protected ByteBufferContainer create(ByteBufferContainer buffer, Integer size) {
		// Example: a free buffer with limit 4096 asked for 8192 yields a new 8192-byte buffer, and
		// the base class drops the old one.
		return buffer == null || buffer.buffer.limit() < size ? new ByteBufferContainer(ByteBuffer.allocate(size)) : buffer;
	}

	@Override
	protected void destroy(ByteBufferContainer buffer) {
	}
}
