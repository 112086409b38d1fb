/*
 * Immutable pair of bucket id and name; BrowserActivity builds one for the popup and reads it back
 * when the popup is tapped.
 */
package com.tencent.qpaint.browser;

/**
 * The bucket a picture lies in, as AlbumPopupWindow offers it: tapping the popup opens it.
 */
class Album {
    private final String id;
    private final String name;

    Album(String id, String name) {
        this.id = id;
        this.name = name;
    }

    String getId() {
        return id;
    }

    String getName() {
        return name;
    }
}
