package de.calvavio.norcamps.testutil;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * On a device a spinner reports a selection only when it changes; Robolectric's reports every
 * setSelection call, so two spinners that set each other (DialogHelper.linkSpinners) never stop.
 */
@Implements(AbsSpinner.class)
public class ChangeOnlySpinnerShadow extends ShadowAbsSpinner {
	@RealObject
	private AbsSpinner spinner;

	@Implementation
	@Override
	protected void setSelection(int position) {
		if (spinner.getSelectedItemPosition() != position) {
			// this method stands in for AbsSpinner's own, which moves the selection; the super call only reports it
			reflector(AbsSpinnerReflector.class, spinner).setSelection(position);
			super.setSelection(position);
		}
	}

	@ForType(AbsSpinner.class)
	interface AbsSpinnerReflector {
		@Direct
		void setSelection(int position);
	}
}
