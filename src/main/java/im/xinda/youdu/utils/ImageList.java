/*
 * Holds an album name and its images in the order they were added. getCover() returns whatever
 * sits at index 0, which is the newest image only if sort() has run since the last add().
 */
package im.xinda.youdu.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A named album of media-store images.
 */
public class ImageList {
    private String name;
    private final List<Image> images = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void add(Image image) {
        images.add(image);
    }

    public Image get(int index) {
        return images.get(index);
    }

    public int size() {
        return images.size();
    }

    public List<Image> getImages() {
        // Returns the live list rather than a copy, so a caller's changes alter the album itself.
        return images;
    }

    /**
     * The first image after sorting, the newest; null for an empty album.
     */
    public Image getCover() {
        return images.isEmpty() ? null : images.get(0);
    }

    /**
     * Newest first.
     */
    public void sort() {
        Collections.sort(images, new Comparator<Image>() {
            @Override
            public int compare(Image a, Image b) {
                // Swapping the arguments gives descending time, so a larger time sorts earlier.
                return Long.compare(b.time, a.time);
            }
        });
    }
}
