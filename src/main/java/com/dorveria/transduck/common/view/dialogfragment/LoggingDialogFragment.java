/*
 * Base dialog fragment that writes a debug log line for construction and for each lifecycle
 * callback, prefixed with the concrete subclass name. It also forwards view creation, resume,
 * hidden changes and user-visibility changes to the analytics auto-track helper. show is final and
 * does nothing once the FragmentManager has saved its state.
 */
package com.dorveria.transduck.common.view.dialogfragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.dorveria.transduck.common.Logger;

public abstract class LoggingDialogFragment extends DialogFragment {

    private static final String TAG = "LoggingDialogFragment";

    private static final String CONNECTOR = ": ";

    public LoggingDialogFragment() {
        // getClass() already returns the subclass while this constructor runs, so even this first
        // line names the concrete dialog.
        log("constructor");
    }

    private void log(String message) {
        // Each line reads as the simple class name, a colon and the callback, for example
        // "MyDialog: onStart" for a subclass named MyDialog.
        Logger.debug(TAG, getClass().getSimpleName() + CONNECTOR + message);
    }

    @Override
    public void onAttach(Context context) {
        log("onAttach");
        super.onAttach(context);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        log("onAttachFragment");
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        log("onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log("onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // The helper receives the same view and state bundle that the framework passed in, after
        // the framework callback has run.
        SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        log("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        log("onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        log("onResume");
        super.onResume();
        // Resume tracking is reported after the framework's onResume returns.
        SensorsDataAutoTrackHelper.trackFragmentResume(this);

    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        log("onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        log("onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        log("onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        log("onDetach");
        super.onDetach();
    }

    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        log("onHiddenChanged");
        super.onHiddenChanged(hidden);
        // The hidden flag is forwarded as received, after the framework has handled the change.
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void show(FragmentManager manager, String tag) {
        // show is skipped when the manager's check isStateSaved() returns true, and it is final so subclasses
        // cannot bypass that check.
        if (!manager.isStateSaved()) {
            super.show(manager, tag);
        }
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // After super, getUserVisibleHint already returns the new value when the helper is told of
        // it.
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }

}
