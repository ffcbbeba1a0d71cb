/*
 * Holds one content tile: colors, texts, a link, image references and a visibility window read
 * from JSON by TileDeserializer, plus an id and two transient flags that callers set afterwards.
 * isVisible tests a date against the window. The single-line getters strip "- " from headline and
 * title. equals and hashCode rest on the id alone, while hasEqualState compares content.
 */
package de.galnora.a7nord.services;

import java.util.Date;
import java.util.List;

public class Tile {

    private int backgroundColor;

    /**
     * Transient, so Java serialization and Gson's reflective mapping skip it; TileDeserializer
     * never sets it.
     */
    private transient boolean isNewToUser;

    private boolean fixed;

    /**
     * Transient like isNewToUser and set only by callers, yet hasEqualState still compares it.
     */
    private transient boolean isConfigured;

    private int foregroundColor;

    private String type;

    private String label;

    private String headline;

    private String title;

    private String url;

    private List<String> images;

    /**
     * Transient and absent from the JSON that TileDeserializer reads, so it stays null until setId
     * is called, although equals and hashCode depend on it.
     */
    private transient String id;
    
    /**
     * TileDeserializer fills this with the epoch when the JSON gives no start.
     */
    private Date visibleFrom;

    /**
     * Defaults to new Date(Long.MAX_VALUE), so a tile without an end stays visible.
     */
    private Date visibleTo;

    public void setId(final String id) {
        this.id = id;
    }

    public void setNewToUser(final boolean isNewToUser) {
        this.isNewToUser = isNewToUser;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getHeadline() {
        return headline;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getImages() {
        return images;
    }

    public boolean isFixed() {
        return fixed;
    }

    public Date getVisibleFrom() {
        return visibleFrom;
    }
    
    public Date getVisibleTo() {
        return visibleTo;
    }

    public String getId() {
        return id;
    }

    public boolean isNewToUser() {
        return isNewToUser;
    }

    public void setBackgroundColor(final int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setForegroundColor(final int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setHeadline(final String headline) {
        this.headline = headline;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setImages(final List<String> images) {
        this.images = images;
    }

    public void setFixed(final boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isConfigured() {
        return isConfigured;
    }

    public void setConfigured(final boolean isConfigured) {
        this.isConfigured = isConfigured;
    }
    
    public void setVisibleFrom(Date visibleFrom) {
        this.visibleFrom = visibleFrom;
    }
    
    public void setVisibleTo(Date visibleTo) {
        this.visibleTo = visibleTo;
    }

    /**
     * Both bounds are inclusive: a date equal to visibleFrom or visibleTo counts as visible.
     */
    public boolean isVisible(Date date) {
        return !date.before(visibleFrom) && !date.after(visibleTo); 
    }
    
    public String getHeadlineAsSingleLine() {
        return asSingleLine(getHeadline());
    }

    public String getTitleAsSingleLine() {
        return asSingleLine(getTitle());
    }

    /**
     * Deletes every "- " pair, so "Rast- platz" becomes "Rastplatz", while a hyphen without a
     * trailing space, as in "A-7", stays; null passes through as null.
     */
    private static String asSingleLine(final String value) {
        return value == null ? null : value.replace("- ", "");
    }

    /**
     * Two tiles with the same id are equal even when their content differs; use hasEqualState to
     * compare content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Tile tile = (Tile) o;

        if (!id.equals(tile.id))
            return false;

        return true;
    }

    /**
     * Hashes only the id, to match equals.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Compares every field except id, including the transient flags; reference fields use a
     * null-aware check in which two nulls count as equal.
     */
    public boolean hasEqualState(Tile other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        if (getBackgroundColor() != other.getBackgroundColor()) {
            return false;
        }
        if (isFixed() != other.isFixed()) {
            return false;
        }
        if (getForegroundColor() != other.getForegroundColor()) {
            return false;
        }
        if (isConfigured() != other.isConfigured()) {
            return false;
        }
        if (isNewToUser() != other.isNewToUser()) {
            return false;
        }
        // Each of these tests is true when exactly one side is null, or when both are non-null and
        // unequal.
        if (getHeadline() != null ? !getHeadline().equals(other.getHeadline()) : other.getHeadline() != null) {
            return false;
        }
        if (getImages() != null ? !getImages().equals(other.getImages()) : other.getImages() != null) {
            return false;
        }
        if (getLabel() != null ? !getLabel().equals(other.getLabel()) : other.getLabel() != null) {
            return false;
        }
        if (getTitle() != null ? !getTitle().equals(other.getTitle()) : other.getTitle() != null) {
            return false;
        }
        if (getType() != null ? !getType().equals(other.getType()) : other.getType() != null) {
            return false;
        }
        if (getUrl() != null ? !getUrl().equals(other.getUrl()) : other.getUrl() != null) {
            return false;
        }
        if (getVisibleFrom() != null ? !getVisibleFrom().equals(other.getVisibleFrom()) : other.getVisibleFrom() != null) {
            return false;
        }
        if (getVisibleTo() != null ? !getVisibleTo().equals(other.getVisibleTo()) : other.getVisibleTo() != null) {
            return false;
        }
        
        return true;
    }
}
