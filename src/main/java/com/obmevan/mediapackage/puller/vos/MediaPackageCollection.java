/*
 * Holds one page of media packages with its paging counters: the current page number, the number
 * of pages and the total count. The four values are set once in the constructor and read back
 * through getters. Equality, hashing and the string form all use the same four values.
 */
package com.obmevan.mediapackage.puller.vos;

import com.obmevan.share.processor.data_provider.media_package.MediaPackage;

import java.beans.ConstructorProperties;
import java.util.List;

public class MediaPackageCollection {

    private final List<MediaPackage> _mediaPackages;

    private final int _page;

    private final int _pages;

    private final int _total;

    /**
     * Names the constructor parameters so bean-aware tools can build instances by property name.
     */
    @ConstructorProperties({"mediaPackages", "page", "pages", "total"})
    public MediaPackageCollection(List<MediaPackage> mediaPackages, int page, int pages, int total) {
        // The list reference is stored as passed, so later changes to the caller's list show
        // through getMediaPackages.
        _mediaPackages = mediaPackages;
        _page = page;
        _pages = pages;
        _total = total;
    }

    public List<MediaPackage> getMediaPackages() {
        return _mediaPackages;
    }

    public int getPage() {
        return _page;
    }

    public int getPages() {
        return _pages;
    }

    public int getTotal() {
        return _total;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MediaPackageCollection)) {
            return false;
        }
        MediaPackageCollection other = (MediaPackageCollection) o;
        // The reverse canEqual check lets a subclass that overrides canEqual refuse equality with
        // a plain instance, so a.equals(b) and b.equals(a) agree.
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisMediaPackages = getMediaPackages();
        Object otherMediaPackages = other.getMediaPackages();
        if (thisMediaPackages == null ? otherMediaPackages != null
                : !thisMediaPackages.equals(otherMediaPackages)) {
            return false;
        }
        if (getPage() != other.getPage()) {
            return false;
        }
        if (getPages() != other.getPages()) {
            return false;
        }
        return getTotal() == other.getTotal();
    }

    protected boolean canEqual(Object other) {
        return other instanceof MediaPackageCollection;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object mediaPackages = getMediaPackages();
        // A null list adds the constant 43 in place of a hash, which fits equals treating two null
        // lists as equal. For example, a null list with page 1, pages 2 and total 3 gives 102,
        // then 6019, then 355123, and finally 20952260.
        result = result * PRIME + (mediaPackages == null ? 43 : mediaPackages.hashCode());
        result = result * PRIME + getPage();
        result = result * PRIME + getPages();
        result = result * PRIME + getTotal();
        return result;
    }

    @Override
    public String toString() {
        return "MediaPackageCollection(_mediaPackages=" + getMediaPackages() + ", _page=" + getPage() + ", _pages="
                + getPages() + ", _total=" + getTotal() + ")";
    }
}
