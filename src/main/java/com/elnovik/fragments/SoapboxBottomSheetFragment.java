/*
 * Shows a bottom-sheet dialog of actions for one soapbox entry and closes it once an action is
 * taken or the sheet is hidden. onCreate fetches the SoapboxManager from the application
 * component, which setupDialog needs later. setupDialog inflates and tints the sheet and hooks the
 * hide callback. If the host activity or parent fragment provides a listener, it lets the manager
 * configure the sheet with a wrapper listener. Block, delete, report and edit are forwarded to the
 * host's listener and then dismiss the sheet; the other callbacks do nothing here.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxActionListenerProvider;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.utilities.UIUtils;

public class SoapboxBottomSheetFragment extends BottomSheetDialogFragment {
    public static final String TAG = "com.elnovik.fragments.SoapboxBottomSheetFragment";

    /**
     * Reaching STATE_HIDDEN, for example after a swipe down, dismisses the fragment so it does not
     * outlive its invisible sheet. Slide offsets are ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback()
    {

        @Override
        public void onStateChanged(View bottomSheet, int newState)
        {
            if(newState == BottomSheetBehavior.STATE_HIDDEN)
            {
                dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset)
        {

        }
    };

    private SoapboxManager soapboxManager;

    public static SoapboxBottomSheetFragment newInstance(SoapboxEntry entry) {
        Bundle args = new Bundle();
        // The entry travels as a Parcelable under "entry" and is read back in setupDialog.
        args.putParcelable("entry", entry);

        SoapboxBottomSheetFragment fragment = new SoapboxBottomSheetFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ElnoVikApplication app = ElnoVikApplication.getApp(getContext());
        // Must be set before setupDialog runs, since setupDialog calls
        // updateBottomSheetVisibilities on it.
        soapboxManager = app.getAppComponent().provideManagersProvider().getSoapboxManager();
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        final SoapboxEntry soapboxEntry = getArguments().getParcelable("entry");

        super.setupDialog(dialog, style);
        View view = View.inflate(getContext(), R.layout.soapbox_bottom_sheet, null);
        dialog.setContentView(view);
        final LinearLayout bottomSheetLayout = view.findViewById(R.id.bottom_sheet);
        UIUtils.tintAllTextViews(bottomSheetLayout, ContextCompat.getColor(getContext(), R.color.comment_actions_default));

        // Dismiss the fragment once the bottom sheet gets hidden
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View)view.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        // The hide callback is attached only when the behavior really is a BottomSheetBehavior; a
        // null behavior fails the instanceof check too.
        if ( behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        final SoapboxActionListener listener = getListener();
        // With no listener, updateBottomSheetVisibilities is never called and the sheet stays
        // exactly as inflated.
        if (listener != null) {
            soapboxManager.updateBottomSheetVisibilities(bottomSheetLayout, soapboxEntry, new SoapboxActionListener() {
                @Override
                public void onEntryBlockPressed(SoapboxEntry entry) {
                    if (listener != null) listener.onEntryBlockPressed(entry);
                    // Dismissal follows forwarding, so the sheet closes after each of these four
                    // actions.
                    dismiss();
                }

                @Override
                public void onEntryDeletePressed(SoapboxEntry entry) {
                    if (listener != null) listener.onEntryDeletePressed(entry);
                    dismiss();
                }

                @Override
                public void onEntryReportPressed(SoapboxEntry entry) {
                    if (listener != null) listener.onEntryReportPressed(entry);
                    dismiss();
                }

                @Override
                public void onEntryEditPressed(SoapboxEntry entry) {
                    if (listener != null) listener.onEntryEditPressed(entry);
                    dismiss();
                }

                @Override
                public void onSoapboxEntryPressed(SoapboxEntry entry) {

                }

                @Override
                public void onSoapboxEntryActionExpand(SoapboxEntry entry) {

                }

                @Override
                public void onQuestionCustomActionPressed(SoapboxEntry entry) {

                }

                @Override
                public void onBestAnswerPressed(SoapboxAnswer entry, long questionID) {

                }

                @Override
                public void onSoapboxEntryVotePressed(SoapboxEntry entry, boolean vote) {

                }

                @Override
                public void onPollOptionPressed(SoapboxPoll entry, String pollAnswerKey) {

                }

                @Override
                public void onAutoAnswerStateChanged(SoapboxAnswer entry, boolean isAutoAnswer) {

                }

                @Override
                public void onCommentsPressed(SoapboxEntry entry) {

                }
            });
        }
    }

    /**
     * The activity is asked first, then the parent fragment. If neither implements
     * SoapboxActionListenerProvider, the result is null.
     */
    private SoapboxActionListener getListener() {

        if (getActivity() instanceof SoapboxActionListenerProvider) {
            return ((SoapboxActionListenerProvider) getActivity()).providerSoapboxListener();
        } else if (getParentFragment() instanceof SoapboxActionListenerProvider) {
            return ((SoapboxActionListenerProvider) getParentFragment()).providerSoapboxListener();
        } else {
            return null;
        }
    }
}
