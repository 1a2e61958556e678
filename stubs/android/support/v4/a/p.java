/*
 * Bridge for the obfuscated name android.support.v4.a.p: the support library's Fragment
 * (support-v4 23.1.1). Each framework callback calls its short name, whose default hands back to
 * the real one; the other short names call the support Fragment's methods.
 */
package android.support.v4.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class p extends Fragment {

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        a(requestCode, permissions, grantResults);
    }

    public void a(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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

    public final FragmentActivity j() {
        return getActivity();
    }

    public final FragmentManager l() {
        return getFragmentManager();
    }

    public final ac q() {
        return new ac(getLoaderManager());
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    public final void a(String[] permissions, int requestCode) {
        requestPermissions(permissions, requestCode);
    }

    public final void d(boolean retain) {
        setRetainInstance(retain);
    }
}
