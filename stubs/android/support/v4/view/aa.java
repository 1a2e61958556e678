/*
 * Bridge for the obfuscated name android.support.v4.view.aa: the support library's PagerAdapter
 * (support-v4 23.1.1), each callback handed to its short name.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class aa extends PagerAdapter {

    public abstract Object a(ViewGroup container, int position);

    public abstract void a(ViewGroup container, int position, Object object);

    public abstract boolean a(View view, Object object);

    public abstract int b();

    public abstract CharSequence c(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return a(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        a(container, position, object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return a(view, object);
    }

    @Override
    public int getCount() {
        return b();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return c(position);
    }
}
