// Stand-in for the Facebook Android SDK 3.x GraphObject: an object of the stand-in's graph.
package com.facebook.model;

public interface GraphObject {
}
