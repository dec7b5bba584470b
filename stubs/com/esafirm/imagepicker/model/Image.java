// Small stand-in for the android-image-picker library (com.esafirm.imagepicker), not part of the
// app. It has only the members the app calls.
package com.esafirm.imagepicker.model;

/**
 * A picked image: its name and the path of a local file.
 */
public class Image {

    private String name;
    private String path;

    public Image(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
