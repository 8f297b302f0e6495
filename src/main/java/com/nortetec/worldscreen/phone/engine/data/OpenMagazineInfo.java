package com.nortetec.worldscreen.phone.engine.data;

/**
 * Plain holder; the setters assign the public fields directly, so there are no checks on any
 * value.
 */
public class OpenMagazineInfo {
    public int itemId;
    public String magazineName;
    public int chapterId;
    public long openTime;

    /**
     * @return the ItemId
     */
    public int getItemId() {
        return itemId;
    }

    /**
     * @param ItemId the ItemId to set
     */
    public void setItemId(int ItemId) {
        this.itemId = ItemId;
    }

    /**
     * @return the MagazineName
     */
    public String getMagazineName() {
        return magazineName;
    }

    /**
     * @param MagazineName the MagazineName to set
     */
    public void setMagazineName(String MagazineName) {
        this.magazineName = MagazineName;
    }

    /**
     * @return the ChapterId
     */
    public int getChapterId() {
        return chapterId;
    }

    /**
     * @param ChapterId the ChapterId to set
     */
    public void setChapterId(int ChapterId) {
        this.chapterId = ChapterId;
    }

    /**
     * @return the OpenTime
     */
    public long getOpenTime() {
        return openTime;
    }

    /**
     * @param OpenTime the OpenTime to set
     */
    public void setOpenTime(long OpenTime) {
        this.openTime = OpenTime;
    }

}
