/*
 * Turns libGDX key and touch input, Android generic motion events and a trigger callback into one
 * movement request (direction, speed, once flag) that a consumer polls through consumeMoving. The
 * directional handlers' listener sets one-shot moves, touch sets a lasting forward move until
 * release, and the trigger toggles forward. All access to the request is locked on the shared
 * MovingState.
 */
package com.obrera.library.widget.editor.editor3dcardboard;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.widget.event.directional.DirectionalEventHandlers;
import com.obrera.library.widget.event.directional.OnDirectionalEventListener;

public class CardboardController implements InputProcessor, View.OnGenericMotionListener {
	private final Object lockHandler = new Object();
	private final MovingState state = new MovingState();
	private final DirectionalEventHandlers handlers = new DirectionalEventHandlers(new OnDirectionalEventListener() {
		@Override
		public void onDirectionalEvent(Vector2 directionalVec, Vector2 directionalVecPrev) {
			// A zero vector is replaced by the previous one, so the move keeps the last direction
			// and speed for one more step.
			if (directionalVec.isZero()) {
				directionalVec.set(directionalVecPrev);
			}

			Integer direction = null;

			// x is tested before y, so (-0.5, -0.8) gives MOVING_LEFT; negative y means forward,
			// and a zero vector leaves direction null.
			if (!directionalVec.isZero()) {
				if (directionalVec.x < 0) direction = MovingState.MOVING_LEFT;
				else if (directionalVec.x > 0) direction = MovingState.MOVING_RIGHT;
				else if (directionalVec.y < 0) direction = MovingState.MOVING_FORWARD;
				else if (directionalVec.y > 0) direction = MovingState.MOVING_BACKWARD;
			}

			setMoving(direction, getSpeedFromDelta(directionalVec), true);
		}

		private float getSpeedFromDelta(Vector2 delta) {
			// Takes the larger-magnitude component: (0.2, -0.6) gives 0.6, and 0.6 times 1.5 is
			// 0.9.
			float speed = Math.abs((Math.abs(delta.x) > Math.abs(delta.y)) ? delta.x : delta.y);

			return speed * 1.5f;
		}
	});

	/**
	 * Copies the request into the caller's object; a once request has its direction cleared after
	 * this read, so it moves for a single step.
	 */
	void consumeMoving(MovingState state) {
		synchronized (this.state) {
			this.state.get(state);

			if (state.once) {
				this.state.direction = null;
			}
		}
	}

	private void setMoving(Integer direction, float speed, boolean once) {
		synchronized (state) {
			this.state.direction = direction;
			this.state.speed = speed;
			this.state.once = once;
		}
	}

	@Override
	public boolean keyDown(int keycode) {
		handlers.onKey(null, keycode, new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
		return false;
	}

	@Override
	public boolean onGenericMotion(View v, MotionEvent event) {
		synchronized (lockHandler) {
			return handlers.onGenericMotion(v, event);
		}
	}

	@Override
	public boolean keyUp(int keycode) {
		handlers.onKey(null, keycode, new KeyEvent(KeyEvent.ACTION_UP, keycode));
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// once is false, so forward movement survives each consumeMoving until touchUp.
		setMoving(MovingState.MOVING_FORWARD, 1f, false);
		return true;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		setMoving(null, 1f, false);
		return true;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}

	void onCardboardTrigger() {
		synchronized (state) {
			// Holding the lock across both the read and setMoving makes the toggle atomic; Java
			// monitors are reentrant, so setMoving can lock again. The null check comes first
			// because comparing a null Integer to an int would throw.
			setMoving(state.direction != null && state.direction == MovingState.MOVING_FORWARD ? null : MovingState.MOVING_FORWARD, 1f, false);
		}
	}

	static class MovingState {
		static final int MOVING_FORWARD = 1;
		static final int MOVING_BACKWARD = 2;
		static final int MOVING_LEFT = 3;
		static final int MOVING_RIGHT = 4;

		public Integer direction = null;
		float speed = 1f;
		private boolean once = true;

		public void get(MovingState state) {
			state.speed = speed;
			state.direction = direction;
			state.once = once;
		}
	}
}
