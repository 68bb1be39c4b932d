package observable;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.operators.observable.ObservableRefCount;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * The plugin hook on refCount may swap in another Observable; with no hook registered, the new
 * ObservableRefCount is returned as is.
 */
public abstract class ConnectableObservable<T> extends io.reactivex.observables.ConnectableObservable<T> {

    /**
     * Connects this observable; the given consumer receives the connection's {@link Disposable}.
     *
     * @param observer the consumer of the connection
     */

    public abstract void connect(Consumer<? super Disposable> observer);

    /**
     * Wraps this {@code ConnectableObservable} in an {@link ObservableRefCount}, passed through
     * the assembly hook of {@link RxJavaPlugins}.
     *
     * @return the wrapping {@link Observable}
     */
    public Observable<T> refCount() {
        return RxJavaPlugins.onAssembly(new ObservableRefCount<T>(this));
    }
}
