/*
 * Describes one store item: its title, type, icon, preview image, file, action and folder numbers,
 * and a flag named vsco, on top of the fields of StoreModel. It can be passed between Android
 * components as a Parcel. writeToParcel and the Parcel constructor handle the parent's data first
 * and then these fields in one fixed order. equals and hashCode compare by value, building on the
 * parent's versions.
 */
package com.welrovik.ultralabtools.models;

import android.os.Parcel;
import android.os.Parcelable;

public class StoreDetailModel extends StoreModel implements Parcelable {
    private int actionId;
    private String title;
    private String itemType;
    private String itemIcon;
    private String itemPreview;
    private String file;
    private int folderApplication;

    private boolean vsco = false;

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getItemIcon() {
        return itemIcon;
    }

    public void setItemIcon(String itemIcon) {
        this.itemIcon = itemIcon;
    }

    public String getItemPreview() {
        return itemPreview;
    }

    public void setItemPreview(String itemPreview) {
        this.itemPreview = itemPreview;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setVsco(boolean vsco) {
        this.vsco = vsco;
    }

    public boolean isVsco()
    {
        return vsco;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("StoreDetailModel{");
        sb.append("actionId=").append(actionId);
        sb.append(", title='").append(title).append('\'');
        sb.append(", itemType='").append(itemType).append('\'');
        sb.append(", file='").append(file).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public int getFolderApplication() {
        return folderApplication;
    }

    public void setFolderApplication(int folderApplication) {
        this.folderApplication = folderApplication;
    }

    public StoreDetailModel() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent writes its data first, and the Parcel constructor reads it back with
        // super(in) first. Both sides must keep the same order and types, or every later field is
        // read from the wrong place.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.actionId);
        dest.writeString(this.title);
        dest.writeString(this.itemType);
        dest.writeString(this.itemIcon);
        dest.writeString(this.itemPreview);
        dest.writeString(this.file);
        dest.writeInt(this.folderApplication);
        // The flag is written as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte(vsco ? (byte) 1 : (byte) 0);
    }

    /**
     * Protected, so unparceling goes through CREATOR or subclasses. It reads in exactly the order
     * writeToParcel wrote.
     */
    protected StoreDetailModel(Parcel in) {
        super(in);
        this.actionId = in.readInt();
        this.title = in.readString();
        this.itemType = in.readString();
        this.itemIcon = in.readString();
        this.itemPreview = in.readString();
        this.file = in.readString();
        this.folderApplication = in.readInt();
        this.vsco = in.readByte() != 0;
    }

    /**
     * Android uses CREATOR to rebuild single objects and arrays of this type from a Parcel.
     */
    public static final Creator<StoreDetailModel> CREATOR = new Creator<StoreDetailModel>() {
        @Override
        public StoreDetailModel createFromParcel(Parcel source) {
            return new StoreDetailModel(source);
        }

        @Override
        public StoreDetailModel[] newArray(int size) {
            return new StoreDetailModel[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Parent fields must match first. folderApplication is never compared, so two items that
        // differ only in it count as equal.
        if (!super.equals(o)) return false;

        StoreDetailModel that = (StoreDetailModel) o;

        if (actionId != that.actionId) return false;
        if (vsco != that.vsco) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (itemType != null ? !itemType.equals(that.itemType) : that.itemType != null)
            return false;
        if (itemIcon != null ? !itemIcon.equals(that.itemIcon) : that.itemIcon != null)
            return false;
        if (itemPreview != null ? !itemPreview.equals(that.itemPreview) : that.itemPreview != null)
            return false;
        return file != null ? file.equals(that.file) : that.file == null;

    }

    @Override
    public int hashCode() {
        // Starts from the parent hash and folds in each field with 31. Only fields that equals
        // also compares are used, and vsco and folderApplication are left out. With a parent hash
        // of 1, actionId 2 and all strings null, the result is 33 times 31 five times, which is
        // 944761983.
        int result = super.hashCode();
        result = 31 * result + actionId;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (itemType != null ? itemType.hashCode() : 0);
        result = 31 * result + (itemIcon != null ? itemIcon.hashCode() : 0);
        result = 31 * result + (itemPreview != null ? itemPreview.hashCode() : 0);
        result = 31 * result + (file != null ? file.hashCode() : 0);
        return result;
    }
}
