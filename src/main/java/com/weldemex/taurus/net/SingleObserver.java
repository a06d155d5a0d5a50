package com.weldemex.taurus.net;

import com.blankj.utilcode.util.LogUtils;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/** The Observer the screen subscribes with: onNext is the caller's; an error is only logged. */
public abstract class SingleObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(@NonNull Disposable d) {
    }

    @Override
    public void onError(@NonNull Throwable e) {
        LogUtils.e("SingleObserver", e.getMessage());
    }

    @Override
    public void onComplete() {
    }
}
