/*
 * Abstract page source for a pager. Subclasses implement the abstract methods to create, release
 * and match page objects and to save and restore state. The base class keeps a list of registered
 * observers plus one separately set observer, and calling d() after the data changes informs both.
 */
package c.y.a;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base adapter that supplies pages to a pager view.
 */
public abstract class a {
    public final DataSetObservable a = new DataSetObservable();

    /**
     * Notifies the single observer set through b(DataSetObserver) first, under the instance lock,
     * then every observer registered through a(DataSetObserver).
     */
    public void d() {
        synchronized (this) {
            if (b != null) {
                b.onChanged();
            }
        }
        a.notifyChanged();
    }

    public void a(DataSetObserver observer) {
        a.registerObserver(observer);
    }

    public void c(DataSetObserver observer) {
        a.unregisterObserver(observer);
    }

    /**
     * @param observer The new observer to set
     */
    public void b(DataSetObserver observer) {
        synchronized (this) {
            this.b = observer;
        }
    }

    /**
     * Public, so a direct write here bypasses the lock that b(DataSetObserver) and d() take.
     */
    public DataSetObserver b;

    public abstract Object a(ViewGroup container, int position);

    public abstract void a(ViewGroup container, int position, Object object);

    public abstract void b(ViewGroup container, int position, Object object);

    public abstract void a(ViewGroup container);

    public abstract void b(ViewGroup container);

    public abstract int a();

    public abstract boolean a(View view, Object object);

    public float c() {
        return 1.0F;
    }

    public int b() {
        return -1;
    }

    public CharSequence a(int position) {
        return null;
    }

    public abstract Parcelable e();

    public abstract void a(Parcelable state, ClassLoader loader);
}
