/*
 * Plain stand-in for the obfuscated name android.support.v7.a.d, the app-compat activity base:
 * the support library's FragmentActivity (support-v4 23.1.1), with no members of its own.
 */
package android.support.v7.a;

import android.support.v4.app.FragmentActivity;

public class d extends FragmentActivity {
}
