/*
 * Fetches a value from memory first and from the network second, passing each network result to
 * cache(). memory() reads getFromCache when subscribed and filters out the empty sentinel, so a
 * miss or forceNetwork gives an empty stream. Network work is subscribed on the io scheduler and
 * delivered on the Android main thread.
 */
package com.elnovik.data;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public abstract class CacheableApi<T, R extends ApiRequest> {
    protected final Context context;
    /**
     * Sentinel for "nothing cached", compared with equals, so a real value equal to it is dropped
     * as a miss.
     */
    final T empty;

    public CacheableApi(Context context, T emptyValue) {
        this.context = context;
        this.empty = emptyValue;
    }

    public Single<T> get(final R request) {
        // concat subscribes to network only if memory completes empty; firstOrError fails if both
        // emit nothing.
        return Observable.concat(memory(request), network(request)).firstOrError();
    }

    public Observable<T> getAsMerge(final R request) {
        // Subscribes to both sources at once, so a cached value and a fresh one may both arrive.
        return Observable.merge(memory(request), network(request));
    }

    protected Observable<T> memory(final R request) {
        return Observable.fromCallable(() -> {
            if (request.forceNetwork) {
                return empty;
            }

            T t = getFromCache(request);
            if (t != null) {
                return t;
            }

            return empty;
        }).filter(t -> ! empty.equals(t));
    }

    protected Observable<T> network(final R request) {
        return getFromNetwork(request)
                .subscribeOn(Schedulers.io())
                .doOnNext(t -> cache(t, request))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Called for each network item before it moves to the main thread.
     */
    protected abstract void cache(T t, R request);

    protected abstract T getFromCache(R request);

    protected abstract Observable<T> getFromNetwork(R request);
}
