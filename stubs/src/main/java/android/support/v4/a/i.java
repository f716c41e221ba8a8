// Stand-in for the support Fragment under its obfuscated name android.support.v4.a.i: hands on to
// android.support.v4.app.Fragment. Each obfuscated member is the real one: the real lifecycle hooks call
// the obfuscated ones, and these call the real ones in the superclass, so overriding either name works.
package android.support.v4.a;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class i extends Fragment {

    // Lifecycle hooks: real name -> obfuscated name -> super of the real name.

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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        a(view, savedInstanceState);
    }

    public void a(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        d(savedInstanceState);
    }

    public void d(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        d();
    }

    public void d() {
        super.onStart();
    }

    @Override
    public void onResume() {
        s();
    }

    public void s() {
        super.onResume();
    }

    @Override
    public void onPause() {
        t();
    }

    public void t() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        e(outState);
    }

    public void e(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        f();
    }

    public void f() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        u();
    }

    public void u() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        a(menu, inflater);
    }

    public void a(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    public boolean a(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    public void a(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Accessors and actions under their obfuscated names.

    public Bundle h() {
        return getArguments();
    }

    public Context j() {
        return getContext();
    }

    public FragmentActivity k() {
        return getActivity();
    }

    public Resources l() {
        return getResources();
    }

    public boolean p() {
        return isAdded();
    }

    public View r() {
        return getView();
    }

    public String a(int resId) {
        return getString(resId);
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    public void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public void d(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }
}
