package cn.brisatix.upay.widget.togglebtn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch for layouts; each tap flips it and reports the new state to the listener.
 */
public class ToggleButton extends android.widget.ToggleButton {

	public interface OnToggleChanged {
		void onToggle(boolean state);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnToggleChanged(final OnToggleChanged onToggleChanged) {
		setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onToggleChanged.onToggle(isChecked);
			}
		});
	}
}
