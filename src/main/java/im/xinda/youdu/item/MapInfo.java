/*
 * Holds a meeting message's title, address and picture URL in mutable fields. The fields start
 * null and are read and written only through the plain getters and setters.
 */
package im.xinda.youdu.item;

/**
 * A meeting message: title, place and picture.
 */
public class MapInfo {
    private String title;
    private String address;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
