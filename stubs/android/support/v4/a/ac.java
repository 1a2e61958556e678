/*
 * Bridge for the obfuscated name android.support.v4.a.ac: the support library's LoaderManager
 * (support-v4 23.1.1); ac.a_2 stands for its LoaderCallbacks.
 */
package android.support.v4.a;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.b.i;
import android.support.v4.content.Loader;

public class ac {

    public interface a_2<D> {
        i<D> a(int id, Bundle args);

        void a(i<D> loader, D data);

        void a(i<D> loader);
    }

    private final LoaderManager manager;

    ac(LoaderManager manager) {
        this.manager = manager;
    }

    @SuppressWarnings("unchecked")
    public <D> i<D> a(int id, Bundle args, final a_2<D> callbacks) {
        return (i<D>) manager.initLoader(id, args, new LoaderManager.LoaderCallbacks<D>() {
            @Override
            public Loader<D> onCreateLoader(int id, Bundle args) {
                return (Loader<D>) callbacks.a(id, args);
            }

            @Override
            public void onLoadFinished(Loader<D> loader, D data) {
                callbacks.a((i<D>) loader, data);
            }

            @Override
            public void onLoaderReset(Loader<D> loader) {
                callbacks.a((i<D>) loader);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <D> i<D> a(int id) {
        return (i<D>) manager.getLoader(id);
    }
}
