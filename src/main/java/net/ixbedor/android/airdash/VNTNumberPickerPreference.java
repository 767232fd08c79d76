/*
 * Stores an integer preference that the user picks with a NumberPicker in a dialog. The bounds
 * come from the minValuePicker and maxValuePicker XML attributes, or 0 and 100 when those are
 * absent. The framework first calls onGetDefaultValue, then onSetInitialValue to seed
 * mSelectedValue, then onPrepareDialogBuilder each time the dialog opens, and onDialogClosed when
 * it is dismissed.
 */
package net.ixbedor.android.airdash;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class VNTNumberPickerPreference extends DialogPreference {

	private static final int MIN_VALUE = 0;
	private static final int MAX_VALUE = 100;

	private final int mMinValue;
	private final int mMaxValue;
	private NumberPicker mNumberPicker;

	int mSelectedValue;

	public VNTNumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.VNTNumberPickerPreference);
		this.mMinValue = a.getInt(R.styleable.VNTNumberPickerPreference_minValuePicker,
				MIN_VALUE);
		this.mMaxValue = a.getInt(R.styleable.VNTNumberPickerPreference_maxValuePicker,
				MAX_VALUE);
		a.recycle();

	}

	@Override
	protected void onSetInitialValue(boolean restoreValue,
			Object defaultValue) {
		// When restoring, the stored int is used, or 0 if nothing was persisted. Otherwise the
		// value comes from onGetDefaultValue.
		mSelectedValue = restoreValue ? getPersistedInt(0) : (Integer) defaultValue;
		updateSummary();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInteger(index, 0);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// A new picker is built on each dialog open, and onDialogClosed reads this instance. The
		// bounds are set before setValue so the shown value falls within them; for example, a
		// stored 150 with a maximum of 100 displays as 100.
		mNumberPicker = new NumberPicker(getContext());
		mNumberPicker.setMinValue(mMinValue);
		mNumberPicker.setMaxValue(mMaxValue);
		mNumberPicker.setValue(mSelectedValue);
		mNumberPicker.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.addView(mNumberPicker);

		builder.setView(linearLayout);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// A cancelled dialog, or a preference that does not persist, leaves mSelectedValue and the
		// summary unchanged.
		if (positiveResult && shouldPersist()) {
			mSelectedValue = mNumberPicker.getValue();
			persistInt(mSelectedValue);
			updateSummary();
		}
	}

	private void updateSummary() {
		// Concatenating a space turns the int into text, so the CharSequence overload is used
		// rather than a resource-id lookup. For example, 42 shows as "42 ".
		super.setSummary(mSelectedValue + " ");
	}

	// Shows the number itself as summary, not a string resource
	@Override
	public void setSummary(int summary) {
		super.setSummary(summary + " ");
	}

	/**
	 * Only updates the field; it neither persists the value nor refreshes the summary.
	 */
	public void setValue(int value) {
		mSelectedValue = value;
	}
}
