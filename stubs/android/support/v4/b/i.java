/*
 * Bridge for the obfuscated name android.support.v4.b.i: a loader of the support library
 * (support-v4 23.1.1), as a_2 implements it.
 */
package android.support.v4.b;

public interface i<D> {
    /** forceLoad */
    void l();

    /** stopLoading */
    void o();
}
