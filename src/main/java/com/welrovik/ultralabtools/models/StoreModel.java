/*
 * Holds one store pack entry as a mutable bean: identity and version, display texts, icon and
 * preview references, a price shown as text plus a numeric price, a Type enum, a downloaded flag,
 * and texts for an action dialog and an offer. Values arrive through setters or through the Parcel
 * constructor, and writeToParcel emits them in a fixed sequence that the Parcel constructor reads
 * back in the same sequence, which lets instances cross Android component boundaries through
 * CREATOR. equals and hashCode cover the same subset of fields, so the two stay consistent, and
 * toString prints a shorter subset for logging.
 */
package com.welrovik.ultralabtools.models;

import android.os.Parcel;
import android.os.Parcelable;

public class StoreModel implements Parcelable {

    /**
     * Subclasses can read and write these protected fields directly; the private ones further down
     * are reachable only through the accessors.
     */
    protected int packId;
    protected int packVersion;
    protected String packTitle;
    protected String packDescription;
    protected String productId;
    protected String packIcon;
    protected String packPreview;
    /**
     * Defaults to PAID for objects built with the no-arg constructor; the Parcel constructor
     * overwrites it and leaves it null when -1 was written.
     */
    protected Type type = Type.PAID;
    protected String displayPackPrice;
    /**
     * The numeric price is parcelled and printed by toString but not compared by equals or
     * hashCode, so two models that differ only here are equal.
     */
    protected float packPrice;
    protected String downloadButtonTitle;
    /**
     * Starts false; like packPrice it is parcelled but ignored by equals and hashCode.
     */
    protected boolean isDownloaded = false;
    private String packAuthor;
    private String size;
    /**
     * A plain int kept apart from the Type enum; it is parcelled but is not part of equals,
     * hashCode or toString.
     */
    private int packType;
    private String actionTitle;
    private String actionMessage;
    private String actionSubmitButtonTitle;
    private String actionCancelButtonTitle;
    private String actionUrl;
    /**
     * The three offer fields are parcelled but excluded from equals, hashCode and toString.
     */
    private String offerProductId;
    private String offerTitle;
    private String offerDescription;

    public int getPackId() {
        return packId;
    }

    public void setPackId(int packId) {
        this.packId = packId;
    }

    public int getPackVersion() {
        return packVersion;
    }

    public void setPackVersion(int packVersion) {
        this.packVersion = packVersion;
    }

    public String getPackTitle() {
        return packTitle;
    }

    public void setPackTitle(String packTitle) {
        this.packTitle = packTitle;
    }

    public String getPackDescription() {
        return packDescription;
    }

    public void setPackDescription(String packDescription) {
        this.packDescription = packDescription;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPackIcon() {
        return packIcon;
    }

    public void setPackIcon(String packIcon) {
        this.packIcon = packIcon;
    }

    public String getPackPreview() {
        return packPreview;
    }

    public void setPackPreview(String packPreview) {
        this.packPreview = packPreview;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type productType) {
        this.type = productType;
    }

    public String getDisplayPackPrice() {
        return displayPackPrice;
    }

    public void setDisplayPackPrice(String packLocalizedPrice) {
        this.displayPackPrice = packLocalizedPrice;
    }

    public float getPackPrice() {
        return packPrice;
    }

    public void setPackPrice(float packPrice) {
        this.packPrice = packPrice;
    }

    public String getDownloadButtonTitle() {
        return downloadButtonTitle;
    }

    public void setDownloadButtonTitle(String downloadButtonTitle) {
        this.downloadButtonTitle = downloadButtonTitle;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public void setActionTitle(String actionTitle) {
        this.actionTitle = actionTitle;
    }

    public String getActionMessage() {
        return actionMessage;
    }

    public void setActionMessage(String actionMessage) {
        this.actionMessage = actionMessage;
    }

    public String getActionSubmitButtonTitle() {
        return actionSubmitButtonTitle;
    }

    public void setActionSubmitButtonTitle(String actionSubmitButtonTitle) {
        this.actionSubmitButtonTitle = actionSubmitButtonTitle;
    }

    public String getActionCancelButtonTitle() {
        return actionCancelButtonTitle;
    }

    public void setActionCancelButtonTitle(String actionCancelButtonTitle) {
        this.actionCancelButtonTitle = actionCancelButtonTitle;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getPackAuthor() {
        return packAuthor;
    }

    public void setPackAuthor(String packAuthor) {
        this.packAuthor = packAuthor;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public String getOfferProductId() {
        return offerProductId;
    }

    public void setOfferProductId(String offerProductId) {
        this.offerProductId = offerProductId;
    }

    public String getOfferTitle() {
        return offerTitle;
    }

    public void setOfferTitle(String offerTitle) {
        this.offerTitle = offerTitle;
    }

    public String getOfferDescription() {
        return offerDescription;
    }

    public void setOfferDescription(String offerDescription) {
        this.offerDescription = offerDescription;
    }

    public int getPackType() {
        return packType;
    }

    public void setPackType(int packType) {
        this.packType = packType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StoreModel that = (StoreModel) o;

        if (packId != that.packId) return false;
        if (packVersion != that.packVersion) return false;
        if (packTitle != null ? !packTitle.equals(that.packTitle) : that.packTitle != null)
            return false;
        if (packDescription != null ? !packDescription.equals(that.packDescription) : that.packDescription != null)
            return false;
        if (productId != null ? !productId.equals(that.productId) : that.productId != null)
            return false;
        if (packIcon != null ? !packIcon.equals(that.packIcon) : that.packIcon != null)
            return false;
        if (packPreview != null ? !packPreview.equals(that.packPreview) : that.packPreview != null)
            return false;
        if (type != that.type) return false;
        if (displayPackPrice != null ? !displayPackPrice.equals(that.displayPackPrice) : that.displayPackPrice != null)
            return false;
        if (downloadButtonTitle != null ? !downloadButtonTitle.equals(that.downloadButtonTitle) : that.downloadButtonTitle != null)
            return false;
        if (actionTitle != null ? !actionTitle.equals(that.actionTitle) : that.actionTitle != null)
            return false;
        if (actionMessage != null ? !actionMessage.equals(that.actionMessage) : that.actionMessage != null)
            return false;
        if (actionSubmitButtonTitle != null ? !actionSubmitButtonTitle.equals(that.actionSubmitButtonTitle) : that.actionSubmitButtonTitle != null)
            return false;
        if (actionCancelButtonTitle != null ? !actionCancelButtonTitle.equals(that.actionCancelButtonTitle) : that.actionCancelButtonTitle != null)
            return false;
        if (actionUrl != null ? !actionUrl.equals(that.actionUrl) : that.actionUrl != null)
            return false;
        if (packAuthor != null ? !packAuthor.equals(that.packAuthor) : that.packAuthor != null)
            return false;
        // Same null-safe string test as the ones above, negated so that the method returns true
        // when size matches.
        return !(size != null ? !size.equals(that.size) : that.size != null);

    }

    @Override
    public int hashCode() {
        int result = packId + 31;
        result = 31 * result + packVersion;
        result = 31 * result + (packTitle != null ? packTitle.hashCode() : 0);
        result = 31 * result + (packDescription != null ? packDescription.hashCode() : 0);
        result = 31 * result + (productId != null ? productId.hashCode() : 0);
        result = 31 * result + (packIcon != null ? packIcon.hashCode() : 0);
        result = 31 * result + (packPreview != null ? packPreview.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (displayPackPrice != null ? displayPackPrice.hashCode() : 0);
        result = 31 * result + (downloadButtonTitle != null ? downloadButtonTitle.hashCode() : 0);
        result = 31 * result + (actionTitle != null ? actionTitle.hashCode() : 0);
        result = 31 * result + (actionMessage != null ? actionMessage.hashCode() : 0);
        result = 31 * result + (actionSubmitButtonTitle != null ? actionSubmitButtonTitle.hashCode() : 0);
        result = 31 * result + (actionCancelButtonTitle != null ? actionCancelButtonTitle.hashCode() : 0);
        result = 31 * result + (actionUrl != null ? actionUrl.hashCode() : 0);
        result = 31 * result + (packAuthor != null ? packAuthor.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StoreModel{" +
                "packId=" + packId +
                ", packTitle='" + packTitle + '\'' +
                ", displayPackPrice='" + displayPackPrice + '\'' +
                ", type=" + type +
                ", packPrice=" + packPrice +
                ", isDownloaded=" + isDownloaded +
                ", productId='" + productId + "\'" +
                '}';
    }

    /**
     * Leaves every field at its Java default except type, which is PAID, and isDownloaded, which
     * is explicitly false.
     */
    public StoreModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.packId);
        dest.writeInt(this.packVersion);
        dest.writeString(this.packTitle);
        dest.writeString(this.packDescription);
        dest.writeString(this.productId);
        dest.writeString(this.packIcon);
        dest.writeString(this.packPreview);
        // The enum is stored by ordinal, with -1 for null. FREE is written as 1 and read back as
        // Type.values()[1], so reordering the constants or inserting one before another changes
        // what older parcels decode to.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.displayPackPrice);
        dest.writeFloat(this.packPrice);
        dest.writeString(this.downloadButtonTitle);
        // The boolean is stored as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte(this.isDownloaded ? (byte) 1 : (byte) 0);
        dest.writeInt(this.packType);
        dest.writeString(this.actionTitle);
        dest.writeString(this.actionMessage);
        dest.writeString(this.actionSubmitButtonTitle);
        dest.writeString(this.actionCancelButtonTitle);
        dest.writeString(this.actionUrl);
        dest.writeString(this.packAuthor);
        dest.writeString(this.size);
        // The offer strings are written as description, product id, title, which differs from
        // their declaration order; the reader follows this sequence, not the field order.
        dest.writeString(this.offerDescription);
        dest.writeString(this.offerProductId);
        dest.writeString(this.offerTitle);
    }

    /**
     * Used by CREATOR. Each read consumes the next value, so the order here must match
     * writeToParcel exactly.
     */
    protected StoreModel(Parcel in) {
        this.packId = in.readInt();
        this.packVersion = in.readInt();
        this.packTitle = in.readString();
        this.packDescription = in.readString();
        this.productId = in.readString();
        this.packIcon = in.readString();
        this.packPreview = in.readString();
        int tmpType = in.readInt();
        // -1 restores null. Any other value indexes values() directly, so an ordinal beyond the
        // enum's size throws ArrayIndexOutOfBoundsException.
        this.type = tmpType == -1 ? null : Type.values()[tmpType];
        this.displayPackPrice = in.readString();
        this.packPrice = in.readFloat();
        this.downloadButtonTitle = in.readString();
        // read in the same order as written in writeToParcel
        this.isDownloaded = in.readByte() != 0;
        this.packType = in.readInt();
        this.actionTitle = in.readString();
        this.actionMessage = in.readString();
        this.actionSubmitButtonTitle = in.readString();
        this.actionCancelButtonTitle = in.readString();
        this.actionUrl = in.readString();
        this.packAuthor = in.readString();
        this.size = in.readString();
        this.offerDescription = in.readString();
        this.offerProductId = in.readString();
        this.offerTitle = in.readString();
    }

    /**
     * Constant order matters because writeToParcel stores ordinals.
     */
    public enum Type {
        PAID, FREE, ACTION, PURCHASED
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances from a Parcel
     * and to create typed arrays; newArray returns an array filled with nulls.
     */
    public static final Parcelable.Creator<StoreModel> CREATOR = new Parcelable.Creator<StoreModel>() {
        @Override
        public StoreModel createFromParcel(Parcel source) {
            return new StoreModel(source);
        }

        @Override
        public StoreModel[] newArray(int size) {
            return new StoreModel[size];
        }
    };
}
