package com.elnovik.fragments;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs; subclasses inject themselves through the AppComponent.
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
