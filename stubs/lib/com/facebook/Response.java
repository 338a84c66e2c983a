// Stand-in for the Facebook Android SDK 3.x Response: what a stand-in Request answered, or why it failed.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    final GraphObject graphObject;
    final String error;

    Response(GraphObject graphObject, String error) {
        this.graphObject = graphObject;
        this.error = error;
    }
}
