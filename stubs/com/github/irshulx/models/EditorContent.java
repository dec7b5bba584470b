// Stand-in for the content model of the "android-editor" library (com.github.irshulx).
// This is a small stand-in written for this app, not the library itself.
package com.github.irshulx.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Content of a page in the old editor format: a list of nodes, in page order.
 */
public class EditorContent {

    public final List<Node> nodes = new ArrayList<>();

    /**
     * One block of the old format, e.g. a text paragraph ("INPUT"), an image ("IMG"),
     * a horizontal rule ("hr") or a list ("ol" / "ul").
     */
    public static class Node {
        public String type = "";
        public final List<String> content = new ArrayList<>();
        public final List<String> contentStyles = new ArrayList<>();
    }
}
