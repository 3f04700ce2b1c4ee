package com.zenrolia.automobile.util;

import android.util.Log;

/**
 * A class to store a record in a PalmDatabase.
 */

public class PalmRecord {

    private static final byte dlpRecAttrDeleted = (byte) 0x80;
    private static final byte dlpRecAttrDirty = (byte) 0x40;
    private static final byte dlpRecAttrBusy = (byte) 0x20;
    private static final byte dlpRecAttrSecret = (byte) 0x10;
    private static final byte dlpRecAttrArchived = (byte) 0x08;
    private static final int dmRecAttrCategoryMask = 0x000f;
    public static final int dmRecNumCategories = 16;
    public static final int dmCategoryLength = 16;

    private int uid;
    private byte attr; // record attributes
    private int length;
    private byte[] data;
    private String category;

    /**
     * Stores data from a byte array beginning at the int pos with length
     * length to the local variable data.
     *
     * @param buffer the byte array holding the data
     * @param pos    the position to start scanning for the data.
     */
    public void setData(byte[] buffer, int pos) {
        data = new byte[getLength()];
        System.arraycopy(buffer, pos, data, 0, getLength());

    }

    /**
     * Sets the data of the PalmRecord and its length.
     *
     * @param buffer the byte array holding the data
     */
    public void setData(byte[] buffer) {
        length = buffer.length;
        data = buffer;
    }

    /**
     * Returns the bytedata of the PalmRecord
     *
     * @return the bytedata of the PalmRecord
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Sets the length of the PalmRecord.
     *
     * @param length the length to set
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Returns the length of the PalmRecord.
     *
     * @return the length of the PalmRecord.
     */
    public int getLength() {
        return length;
    }

    /**
     * Sets the uid of the PalmRecord.
     *
     * @param uid the uid to set
     */
    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Returns the uid of the PalmRecord.
     *
     * @return the uid of the PalmRecord.
     */
    public int getUid() {
        return uid;
    }

    /**
     * Sets the attr of the PalmRecord.
     *
     * @param attr the attr to set
     */
    public void setAttr(byte attr) {
        this.attr = attr;
    }

    /**
     * Returns the attr of the PalmRecord.
     *
     * @return the attr of the PalmRecord.
     */
    public byte getAttr() {
        return attr;
    }

    /**
     * Checks if the local variable attr marks the PalmRecord as deleted.
     *
     * @return true if the record is deleted.
     */
    public boolean isDeleted() {
        return ((attr & dlpRecAttrDeleted) != 0);
    }

    public void setCategoryFromAppInfo(byte[] appinfo) {
        int searchpos = 2 + dmCategoryLength
                * (attr & dmRecAttrCategoryMask);

        if ((attr & dmRecAttrCategoryMask) >= dmRecNumCategories) {
            return;

        }
        category = PalmDatabase.stringFromBytes(appinfo, searchpos,
                dmCategoryLength);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String categorystring) {
        this.category = categorystring;
    }

    // This method updates the one part of attr which defines the position
    // of this record's category in appinfo
    public void storeCategoryToAppInfo(PalmDatabase pdb) {
        int pos;
        for (pos = 0; pos < PalmRecord.dmRecNumCategories; pos++) {
            if (pdb.appinfo[2 + pos * dmCategoryLength] == 0) {
                continue;
            }
            if (PalmDatabase.stringFromBytes(pdb.appinfo, 2 + pos * dmCategoryLength,
                    PalmRecord.dmCategoryLength).equalsIgnoreCase(
                    category)) {
                break;
            }
        }
        if ((category.length() == 0)
                || (category.equalsIgnoreCase("Unfiled"))) {
            pos = 0;
        }
        if (pos >= PalmRecord.dmRecNumCategories) {
            pos = pdb.addCategoryToAppInfo(this.category);
            if (pos < 0) {
                Log.v("AutoMobile.PalmRecord", "Cannot add category " + this.category);
                return;
            }
        }
        attr &= ~PalmRecord.dmRecAttrCategoryMask;
        attr |= pos;
    }
}
