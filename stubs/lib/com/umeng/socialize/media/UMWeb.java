// Stand-in for Umeng share (com.umeng.socialize), whose vendor servers can't be had.
// A link to share, with its preview title, description and thumbnail.
package com.umeng.socialize.media;

public class UMWeb {
    public UMWeb(String url) {
    }

    public void setTitle(String title) {
    }

    public void setDescription(String description) {
    }

    public void setThumb(UMImage thumb) {
    }
}
