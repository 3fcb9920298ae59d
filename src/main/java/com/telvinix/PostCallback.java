/*
 * Declares two hooks, each taking a Runnable, for the main thread or the game thread.
 */
package com.telvinix;

public interface PostCallback {

    void postToMainThread(Runnable r);

    void postToGameThread(Runnable r);
}
