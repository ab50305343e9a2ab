package de.calvavio.norcamps.testutil;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;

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
			super.setSelection(position);
		}
	}
}
