/*
 * Bridge for the obfuscated name android.support.v4.b.a_2: the support library's AsyncTaskLoader
 * (support-v4 23.1.1); d() is loadInBackground.
 */
package android.support.v4.b;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class a_2<D> extends AsyncTaskLoader<D> implements i<D> {

    public a_2(Context context) {
        super(context);
    }

    public abstract D d();

    @Override
    public D loadInBackground() {
        return d();
    }

    @Override
    public void l() {
        forceLoad();
    }

    @Override
    public void o() {
        stopLoading();
    }
}
