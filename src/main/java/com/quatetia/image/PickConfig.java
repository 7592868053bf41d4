package com.quatetia.image;

/**
 * What to pick. The type is the value the web page passes to WebPageDialog.uploadImages (the
 * index of the image slot on the page); it is only logged. One image is picked, since only the
 * first picked image is uploaded.
 */
public class PickConfig {

    private final int type;

    public PickConfig(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
