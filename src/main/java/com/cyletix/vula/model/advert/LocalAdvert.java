package com.cyletix.vula.model.advert;

public class LocalAdvert {

    // Local model holding an advert tag and whether it has expired.

    private String tag;
    /**
     * A stored flag, not recomputed from any date; it changes only through setExpired.
     */
    private boolean expired;

    public LocalAdvert(String tag, boolean expired) {
        this.tag = tag;
        this.expired = expired;
    }

    public String getTag() {
        return tag;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
