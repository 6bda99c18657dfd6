// Stand-in for the Facebook SDK's answer to a Graph request; it carries nothing here.
package com.facebook;

public class GraphResponse {
}
