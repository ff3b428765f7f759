// Stand-in for RxLife's entry point (com.rxjava.rxlife): as(owner) is the converter given to
// Observable.as(..); it ties the subscription to the owner's lifecycle (see ObservableLife).
package com.rxjava.rxlife;

import androidx.lifecycle.LifecycleOwner;

import io.reactivex.ObservableConverter;

public final class RxLife {
    private RxLife() {
    }

    public static <T> ObservableConverter<T, ObservableLife<T>> as(LifecycleOwner owner) {
        return upstream -> new ObservableLife<>(upstream, owner);
    }
}
