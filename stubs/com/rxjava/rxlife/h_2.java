// Stand-in for RxLife's entry point (com.rxjava.rxlife.h_2): c(owner) is the converter given to
// Observable.as(..); it ties the subscription to the owner's lifecycle (see f_2).
package com.rxjava.rxlife;

import androidx.lifecycle.LifecycleOwner;

import io.reactivex.ObservableConverter;

public final class h_2 {
    private h_2() {
    }

    public static <T> ObservableConverter<T, f_2<T>> c(LifecycleOwner owner) {
        return upstream -> new f_2<>(upstream, owner);
    }
}
