/*
 * Gives fragments the host activity, a ConnectionDetector and the shared Utility once attached,
 * plus a short toast helper. All three fields stay null until onAttach runs, so subclasses must
 * not use them before then.
 */
package plobalapps.android.baselib;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import plobalapps.android.baselib.utils.ConnectionDetector;
import plobalapps.android.baselib.utils.Utility;

/**
 * Base of the app's screens shown as fragments: holds the host activity, a connection checker
 * and the analytics helper, all set when the fragment is attached (before its view is made).
 */
public class BaseFragment extends Fragment {

    protected Activity activity;
    protected ConnectionDetector connectionDetector;
    protected Utility analytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read after super.onAttach, so getActivity already returns the host.
        activity = getActivity();
        connectionDetector = new ConnectionDetector(activity);
        analytics = Utility.getInstance(activity);
    }

    public void showMessage(String message) {
        // Uses activity, so it works only while the fragment is attached.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
