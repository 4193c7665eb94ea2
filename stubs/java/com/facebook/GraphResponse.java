// Plain stand-in for the Facebook SDK's GraphResponse, written for this project (not the real SDK).
package com.facebook;

public class GraphResponse {
}
