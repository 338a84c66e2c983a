// Stand-in for the Facebook Android SDK 3.x RequestAsyncTask: runs a batch of stand-in Requests on the
// main thread after the caller returns.
package com.facebook;

public class RequestAsyncTask implements Runnable {
    private final Request[] requests;

    RequestAsyncTask(Request[] requests) {
        this.requests = requests;
    }

    @Override
    public void run() {
        for (Request request : requests)
            request.execute();
    }
}
