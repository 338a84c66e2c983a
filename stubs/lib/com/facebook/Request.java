// Stand-in for the Facebook Android SDK 3.x Request: answers from the stand-in Session's store (the
// signed-in user; a post is kept there and gets an id). Needs an open session.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final GraphUserCallback userCallback;
    private final Callback callback;

    private Request(Session session, String graphPath, GraphUserCallback userCallback, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.userCallback = userCallback;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, null, callback, null);
    }

    /**
     * graphObject is ignored here, unlike the SDK, which posts it to graphPath.
     */
    public static Request newPostRequest(Session session, String graphPath, GraphObject graphObject, Callback callback) {
        return new Request(session, graphPath, null, callback);
    }

    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        RequestAsyncTask task = new RequestAsyncTask(requests);
        // Runs the batch on the main thread, not on a background thread as the SDK does.
        new Handler(Looper.getMainLooper()).post(task);
        return task;
    }

    void execute() {
        GraphObject result = null;
        String error = null;
        if (session == null || !session.isOpened()) {
            error = "Session is not open";
        } else if (graphPath == null) {
            final String id = session.getUserId(), name = session.getUserName();
            result = new GraphUser() {
                public String getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }
            };
        } else {
            final String postId = Session.keep(session.getContext(), "post", graphPath);
            result = new GraphObject() {
                @Override
                public String toString() {
                    return postId;
                }
            };
        }
        Response response = new Response(result, error);
        if (userCallback != null)
            userCallback.onCompleted((GraphUser) result, response);
        if (callback != null)
            callback.onCompleted(response);
    }
}
