package com.quadara.yogrt.android.dialog;

import com.quadara.yogrt.android.fragment.BaseDialogFragment;

/**
 * A dialog button's action; the dialog passes itself.
 */
public interface DialogCallback {
	void onClick(BaseDialogFragment dialog);
}
