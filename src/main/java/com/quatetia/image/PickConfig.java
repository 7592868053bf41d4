package com.quatetia.image;

/**
 * What to pick. The type is the value the web page passes to WebPageDialog.uploadImages
 * (the index of the image slot on the page); it is kept for the caller and logging only.
 * One image is picked, since only the first picked image is uploaded.
 */
public class PickConfig {

    private final int type;
    private final int maxCount;

    public PickConfig(int type) {
        this.type = type;
        this.maxCount = 1;
    }

    public int getType() {
        return type;
    }

    /**
     * How many images may be picked at once; more than one allows a multiple selection.
     */
    public int getMaxCount() {
        return maxCount;
    }
}
