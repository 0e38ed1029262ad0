/*
 * Persists a named pack of filters, with a preview photo, in the Packs table. It hands out its
 * filters with that preview path attached to each one.
 */
package com.welrovik.ultralabtools.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

@Table(name = "Packs")
public class FiltersPackModel extends Model {
    /**
     * Not a column; filled from the database on first use or set directly.
     */
    private List<FilterModel> filters;

    @Column(name = "packName")
    private String packName;

    @Column(name = "previewPhoto")
    private String previewPhoto;

    @Column(name = "fromAssets")
    private boolean fromAssets = false;

    /**
     * Selection state lives only in memory and is not saved with the pack.
     */
    private boolean isSelected = false;

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public boolean isFromAssets() {
        return fromAssets;
    }

    public void setFromAssets(boolean fromAssets) {
        this.fromAssets = fromAssets;
    }

    public List<FilterModel> getFilters() {
        if (filters == null) {
            // Loads the FilterModel rows whose FiltersPackModel column points at this pack. The
            // list is kept, so rows saved later for the pack stay hidden until setFilters(null)
            // forces a reload.
            filters = getMany(FilterModel.class, "FiltersPackModel");
        }

        // Runs on every call, so a changed preview photo reaches filters that were already loaded.
        for (FilterModel f : filters) {
            f.setPreviewPhotoPath(getPreviewPhoto());
        }

        return filters;
    }

    public void setFilters(List<FilterModel> filters) {
        this.filters = filters;
    }

    public void setPreviewPhoto(String previewPhoto) {
        this.previewPhoto = previewPhoto;
    }

    public String getPreviewPhoto() {
        return previewPhoto;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FiltersPackModel{");
        sb.append("packName='").append(packName).append('\'');
        sb.append(", fromAssets=").append(fromAssets);
        sb.append('}');
        return sb.toString();
    }
}
