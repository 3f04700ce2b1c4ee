package com.zenrolia.automobile.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * The class PalmDatabase represents a collection of records.
 */

public class PalmDatabase {

    private String name; /* max 32 bytes */
    private short flags; /* flags to define state of the database */
    private short version; /* database version */
    private Date creationtime;
    private Date modificationtime;
    private Date backuptime;
    private String type; /* length 4 */
    private String creator; /* length 4 */

    private static final int APPINFOSIZE = 282;
    private static final int PI_HDR_SIZE = 78;
    private static final int PI_RECORD_ENT_SIZE = 8;
    private final Vector<PalmRecord> records = new Vector<>();
    byte[] appinfo; /* category info */

    /**
     * Empty default constructor.
     */
    public PalmDatabase() {
    }

    /**
     * Constructor with the necessary information for the PDB header.
     */

    public PalmDatabase(String name, String creator, String type) {
        this.name = name;
        this.creator = creator;
        this.type = type;
        flags = 0x08;
        creationtime = new Date();
        backuptime = modificationtime = creationtime;
        version = 0;
    }

    /**
     * Creates a new byte array of APPINFOSIZE length.
     */
    private void initAppInfo() {
        appinfo = new byte[APPINFOSIZE];
        addCategoryToAppInfo("Unfiled");
    }

    /**
     * Adds a category to the first unused slot of the appinfo and gives it a
     * unique id one higher than the highest id of the preceding slots
     * (at least 128).
     *
     * @param category The category to be added.
     * @return The position the category was added at, or -1 if all slots are used.
     */
    public int addCategoryToAppInfo(String category) {
        int i = -1;
        for (i = 0; i < PalmRecord.dmRecNumCategories; i++) {
            if (appinfo[2 + i * PalmRecord.dmCategoryLength] == 0) {
                int pos = 2 + i * PalmRecord.dmCategoryLength;
                byte[] catbytes = stringToBytes(category);

                for (int j = 0; j < PalmRecord.dmCategoryLength && j < catbytes.length; j++) {
                    appinfo[pos + j] = catbytes[j];
                }
                break;
            }
        }
        if (i >= PalmRecord.dmRecNumCategories) {
            return -1;
        }
        int maxid = 127;
        for (int j = 0; j < i; j++) {
            if (abs(appinfo[256 + 2 + j]) > maxid) {
                maxid = abs(appinfo[256 + 2 + j]);
            }
        }
        maxid++;
        appinfo[256 + 2 + i] = (byte) maxid;
        return i;
    }

    /**
     * Returns the amount of records in the palmDB.
     *
     * @return The amount of records in the palmDB.
     */

    public int size() {
        return records.size();
    }

    /**
     * Returns a PalmRecord with index given by the parameter index.
     *
     * @param index the index of the PalmRecord to be returned
     * @return a PalmRecord with index given by the parameter index.
     */

    public PalmRecord getPalmRecord(int index) {
        return records.elementAt(index);
    }

    /**
     * Adds a PalmRecord to the collection.
     *
     * @param record the PalmRecord to be added to the collection.
     */
    public void addPalmRecord(PalmRecord record) {
        if ((record.getCategory() != null)
                && (record.getCategory().length() != 0)) {
            if (appinfo == null) {
                initAppInfo();
            }
            record.storeCategoryToAppInfo(this);
        }

        records.add(record);
    }

    /**
     * Initiates the loading of the records from the pdb file.
     */
    public void readIn(DataInputStream dis, long size) throws IOException {
        if (size < 0 || size > Integer.MAX_VALUE) {
            throw new IOException("Invalid database size " + size);
        }
        byte[] content = new byte[(int) size];
        try {
            dis.readFully(content);
        } catch (EOFException ex) {
            // end load the rest as it is...
        }
        load(content);
    }

    public boolean load(byte[] content) {
        return load(content, false);
    }

    public boolean load(byte[] content, boolean headeronly) {
        if (content.length < PI_HDR_SIZE) {
            return false;
        }

        records.removeAllElements();

        int pos = 0;
        name = stringFromBytes(content, pos, 32);

        pos += 32;
        flags = shortFromBytes(content, pos);

        pos += 2;
        version = shortFromBytes(content, pos);

        pos += 2;
        creationtime = dateFromBytes(content, pos);

        pos += 4;
        modificationtime = dateFromBytes(content, pos);

        pos += 4;
        backuptime = dateFromBytes(content, pos);

        pos += 4 + 4 + 4 + 4; // skip modification number, appinfo and sortinfo offsets
        type = stringFromBytes(content, pos, 4);
        pos += 4;
        creator = stringFromBytes(content, pos, 4);

        pos += 4 + 4 + 4; // skip unique id seed and next record list id

        int reclstlen = shortFromBytes(content, pos) & 0xFFFF;

        pos += 2;

        if (reclstlen == 0) {
            return true;
        }

        if (content.length < PI_HDR_SIZE + reclstlen * PI_RECORD_ENT_SIZE) {
            return false;
        }

        int appistart = PI_HDR_SIZE + reclstlen * PI_RECORD_ENT_SIZE;

        int firstrecpos = 0;
        int prevrecpos = 0;
        for (int i = 0; i < reclstlen; i++) {
            PalmRecord rec = new PalmRecord();

            long recoffset = intFromBytes(content, pos);
            int minpos = (i == 0) ? appistart : prevrecpos;
            if (recoffset < minpos || recoffset > content.length) {
                records.removeAllElements();
                return false;
            }
            int recpos = (int) recoffset;

            pos += 4;
            rec.setAttr(content[pos++]);

            // skip the unique ID field
            pos += 3;

            records.addElement(rec);
            if (i == 0) {
                firstrecpos = recpos;
            } else {
                records.elementAt(i - 1).setLength(
                        recpos - prevrecpos);
            }
            prevrecpos = recpos;
        }

        int appisize = firstrecpos - appistart;

        if (appisize > 2) {
            appinfo = new byte[appisize - 2]; // skip the 2 padding bytes
            System.arraycopy(content, pos + 2, appinfo, 0, appisize - 2);
        } else {
            appinfo = null;
        }
        pos += appisize;
        for (int i = 0; i < reclstlen - 1; i++) {
            PalmRecord rec = records.elementAt(i);

            rec.setData(content, pos);

            pos += rec.getLength();
            if (appinfo != null) {
                rec.setCategoryFromAppInfo(appinfo);
            }
            if (headeronly) {
                return true;
            }

        }

        PalmRecord rec = records.elementAt(reclstlen - 1);
        rec.setLength(content.length - pos);
        rec.setData(content, pos);
        if (appinfo != null) {
            rec.setCategoryFromAppInfo(appinfo);
        }

        return true;
    }

    /**
     * Returns the palmDB as a byte array.
     *
     * @return The palmDB as a byte array.
     */
    public byte[] save() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(PI_HDR_SIZE);
        try {
            bos.write(stringToBytes(this.name, 32));

            bos.write(shortToBytes(flags));
            bos.write(shortToBytes(version));
            bos.write(dateToBytes(creationtime));
            bos.write(dateToBytes(modificationtime));
            bos.write(dateToBytes(backuptime));
            bos.write(new byte[4]);

            // Offset of appinfo: header, record list and 2 padding bytes
            int firstoffset = size() * PI_RECORD_ENT_SIZE + PI_HDR_SIZE + 2;
            if (appinfo != null) {
                bos.write(intToBytes(firstoffset));
            } else {
                bos.write(new byte[4]);
            }

            bos.write(new byte[4]);
            bos.write(stringToBytes(this.type));
            bos.write(stringToBytes(this.creator));
            bos.write(new byte[4]);
            bos.write(new byte[4]);
            bos.write(shortToBytes(records.size())); // 2

            firstoffset += appinfo != null ? appinfo.length : 0;
            int offsetcount = firstoffset;
            for (int i = 0; i < records.size(); i++) {
                PalmRecord rec = records.elementAt(i);
                bos.write(intToBytes(offsetcount));
                bos.write(rec.getAttr());
                bos.write(new byte[3]);
                offsetcount += rec.getData().length;
            }
            bos.write(0);
            bos.write(0);
            if (appinfo != null) {
                bos.write(appinfo);
            }

            for (int i = 0; i < records.size(); i++) {
                PalmRecord rec = records.elementAt(i);

                bos.write(rec.getData());
            }
        } catch (IOException e) {
            Log.v("PalmDatabase", "IOException writing data to bytes", e);
        }
        return bos.toByteArray();
    }

    // Helper methods

    public static short shortFromBytes(byte[] content, int pos) {
        int s = abs(content[pos]);
        s = s << 8;

        s += abs(content[pos + 1]);

        return (short) s;
    }

    public static long intFromBytes(byte[] content, int pos) {
        long res = abs(content[pos++]);
        res = res << 8;
        res |= abs(content[pos++]);
        res = res << 8;
        res |= abs(content[pos++]);
        res = res << 8;
        res |= abs(content[pos++]);
        return res;
    }

    public static String stringFromBytes(byte[] content, int pos, int len) {
        StringBuffer name = new StringBuffer();
        byte[] tmp = new byte[1];
        for (int i = 0; i < len && pos + i < content.length; i++) {
            tmp[0] = content[pos + i];
            if (tmp[0] == 0) {
                break;
            }

            try {
                name.append(new String(tmp, "ISO8859_1"));
            } catch (UnsupportedEncodingException e) {
                Log.v("PalmDatabase", "Windows encoding not found", e);
                name.append(new String(tmp));
            }
        }

        return name.toString();
    }

    public static byte[] stringToBytes(String s) {
        byte[] b;
        try {
            b = s.getBytes("ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            Log.v("PalmDatabase", "Windows encoding not found", e);
            b = s.getBytes();
        }
        return b;
    }

    public static byte[] stringToBytes(String s, int len) {
        byte[] result = new byte[len];
        byte[] b = stringToBytes(s);

        for (int i = 0; i < len; i++) {
            if (i < b.length) {
                result[i] = b[i];
            } else {
                break;
            }
        }

        return result;
    }

    /**
     * Returns a date object from the number of seconds starting from
     * 01Jan1970.
     *
     * @return a date object from the number of seconds starting from
     * 01Jan1970.
     */
    public static Date dateFromBytes(byte[] buf, int pos) {
        long time = intFromBytes(buf, pos);
        return new Date(time * 1000L);
    }

    public static byte[] dateToBytes(Date d) {

        // Get the number of seconds starting from 1Jan1970
        long ms = d.getTime() / 1000;
        return intToBytes(ms);
    }

    public static Date palmdateFromBytes(byte[] buf, int pos) {
        int date = abs(buf[pos]);
        date = date << 8;
        date += abs(buf[pos + 1]);
        if (date == 0) {
            return null;
        }
        Calendar cld = Calendar.getInstance();
        cld.clear();
        cld.set((date >> 9) + 1904, ((date & 0x01E0) >> 5) - 1, date & 0x1F);
        return cld.getTime();
    }

    public static byte[] palmdateToBytes(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR) - 1904;
        int palmdate = (year << 9) | (month << 5) | day;
        return shortToBytes(palmdate);
    }

    /**
     * Returns a positive int form of an incoming byte parameter.
     * Java doesn't handle unsigned bytes elegantly so abs is used
     * to communicate in (0..255) rather than (-128..127).
     *
     * @param b the byte of parameter
     * @return a positive int form of an incoming byte parameter.
     */
    public static int abs(final byte b) {
        int bc = b;
        if (bc < 0) {
            bc += 256;
        }
        return bc;
    }

    public static byte[] intToBytes(long id) {
        byte[] result = new byte[4];
        result[0] = (byte) (id >> 24);
        result[1] = (byte) ((id >> 16) & 0xFF);
        result[2] = (byte) ((id >> 8) & 0xFF);
        result[3] = (byte) ((id) & 0xFF);
        return result;
    }

    public static byte[] shortToBytes(int s) {
        byte[] result = new byte[2];
        result[0] = (byte) (s >> 8);
        result[1] = (byte) (s & 0xFF);
        return result;
    }

}
