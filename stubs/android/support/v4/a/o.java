/*
 * Bridge for the obfuscated name android.support.v4.a.o: the support library's DialogFragment
 * (support-v4 23.1.1), with the lifecycle bridges its subclasses override, as in p.
 */
package android.support.v4.a;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class o extends DialogFragment {

    @Override
    public void onAttach(Activity activity) {
        a(activity);
    }

    public void a(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        a(savedInstanceState);
    }

    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDetach() {
        d();
    }

    public void d() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        s();
    }

    public void s() {
        super.onStart();
    }

    @Override
    public void onStop() {
        t();
    }

    public void t() {
        super.onStop();
    }

    public final void a() {
        dismiss();
    }

    public final Dialog b() {
        return getDialog();
    }

    public final void g(Bundle args) {
        setArguments(args);
    }

    public final Bundle i() {
        return getArguments();
    }

    public final FragmentActivity j() {
        return getActivity();
    }

    public final void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }
}
