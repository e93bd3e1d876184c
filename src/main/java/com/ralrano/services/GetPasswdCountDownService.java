/*
 * Started service that runs one countdown at a time and publishes progress through a static
 * Observable. Screens subscribe with addObserver and must call deleteObserver to stop receiving
 * updates. The static isCountDowning flag stops a second start from creating another timer. The
 * flag is cleared both when the timer finishes and when the service is destroyed. Observers get a
 * String on each tick and an Integer at the end, so they must check the argument type.
 */
package com.ralrano.services;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import java.util.Observable;
import java.util.Observer;

/**
 * 找回密码获取验证码的 60 秒倒计时；每秒通知剩余毫秒（String），结束时通知 Integer 4
 */
public class GetPasswdCountDownService extends Service {
    /**
     * Public and static so screens can check whether a countdown is already running.
     */
    public static boolean isCountDowning = false;
    /**
     * Static so observers can register before or between service runs; Observable keeps them until
     * deleteObserver is called.
     */
    private static CountDownObservable sObservable = new CountDownObservable();
    private CountDownTimer mTimer;

    public static class CountDownObservable extends Observable {
        void notifyData(Object data) {
            // notifyObservers does nothing unless setChanged was called first, and it clears the
            // flag again afterwards.
            setChanged();
            notifyObservers(data);
        }
    }

    public static void addObserver(Observer observer) {
        sObservable.addObserver(observer);
    }

    public static void deleteObserver(Observer observer) {
        sObservable.deleteObserver(observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start during a running countdown only returns, so the remaining time is not reset.
        if (!isCountDowning) {
            isCountDowning = true;
            // Total 60000 ms with a 1000 ms interval; the last tick can arrive with less than a
            // second left before onFinish.
            mTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    sObservable.notifyData(String.valueOf(millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    isCountDowning = false;
                    sObservable.notifyData(Integer.valueOf(4));
                    // Stops the service so onDestroy runs; the flag was already cleared above.
                    stopSelf();
                }
            }.start();
        }
        // The system does not restart the service if it is killed, so an observer then never gets
        // the final notification.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Cleared here as well, so an early stop, e.g. through stopService, lets the next start
        // begin a fresh countdown.
        isCountDowning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
