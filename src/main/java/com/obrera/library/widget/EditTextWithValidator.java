/*
 * Text field that reruns an optional validator after every edit and shows or hides the soft
 * keyboard as focus changes. It colours its text to show an error state and can refuse drops. The
 * validator's boolean result is ignored here, so showing any error is up to the validator, for
 * instance by calling setError.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.widget.EditText;

import com.obrera.library.services.Keyboard;

public class EditTextWithValidator extends EditText {

	private Validated validated = null;
	private boolean dragEnabled = true;

	public EditTextWithValidator(Context context){
		super(context);
		initialize();
	}

	public EditTextWithValidator(Context context, AttributeSet attrs){
		super(context, attrs);
		initialize();
	}

	public EditTextWithValidator(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize(){
		addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
			}

			@Override
			public void afterTextChanged(Editable s){
				if(validated != null){
					validated.validate();
				}
			}
		});
		setOnFocusChangeListener((v, hasFocus) -> {
			if(hasFocus){
				Keyboard.INSTANCE.setVisible(this, true);
			}else if(!(v.findFocus() instanceof EditText)){
				Keyboard.INSTANCE.setVisible(this, false);
			}
		});
	}

	public void setError(final boolean hasError){
		// Without an explicit colour, the non-error text colour is black, which replaces any
		// colour set elsewhere.
		setError(hasError, Color.BLACK);
	}

	public void setError(final boolean hasError, int color){
		setTextColor(hasError ? Color.RED : color);
	}

	public EditTextWithValidator setValidated(Validated validated){
		this.validated = validated;
		return this;
	}

	public void setDragEnabled(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		// While drag is disabled, every drag event reports unhandled, so the field accepts no
		// drops.
		return dragEnabled && super.onDragEvent(event);
	}

	public interface Validated {
		boolean validate();
	}
}
