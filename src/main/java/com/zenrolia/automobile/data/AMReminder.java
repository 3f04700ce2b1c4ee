/*
 * Reminds about an event by date, by odometer reading, or both, and can repeat. The flags bitmask
 * selects the active modes. isDue checks them against the current time and the database's highest
 * mileage, and advance moves a repeating reminder's targets forward from now. The reminder also
 * reads and writes a fixed-size Palm byte block.
 */
package com.zenrolia.automobile.data;

import android.util.Log;

import com.zenrolia.automobile.util.PalmDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class AMReminder {
	public int id;
	public Date date;
	public int intervaldays;
	public double mileage;
	public double intervalmileage;
	public String category;
	public String note;
	/**
	 * Bit values for flags: 1 is days, 2 is mileage and 4 is repeat.
	 */
	private static int FLAG_DAYS = 1;
	private static int FLAG_MILEAGE = 2;
	private static int FLAG_REPEAT = 4;

	/**
	 * A new reminder is a date-only reminder.
	 */
	public int flags = FLAG_DAYS;

	public AMReminder() {
		Calendar cal = Calendar.getInstance();
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		// The first assignment is overwritten, so the date ends as today's midnight plus one year.
		// The intervals default to 30 days and 1000 distance units.
		date = cal.getTime();
		cal.add(Calendar.YEAR, 1);
		date = cal.getTime();
		intervaldays = 30;
		intervalmileage = 1000;
	}

	public boolean isDaysReminder() {
		return (flags & FLAG_DAYS) != 0;

	}

	public boolean isMileageReminder() {
		return (flags & FLAG_MILEAGE) != 0;

	}

	public boolean isRepeat() {
		return (flags & FLAG_REPEAT) != 0;
	}

	public void setDaysReminder(boolean set) {
		if (set)
			flags |= FLAG_DAYS;
		else
			flags &= ~FLAG_DAYS;

	}

	public void setMileageReminder(boolean set) {
		if (set)
			flags |= FLAG_MILEAGE;
		else
			flags &= ~FLAG_MILEAGE;
	}

	public void setRepeat(boolean set) {
		if (set)
			flags |= FLAG_REPEAT;
		else
			flags &= ~FLAG_REPEAT;
	}

	/**
	 * isDue
	 * @param database
	 * @return true, if reminder is due in mileage and/or days
	 */
	public boolean isDue(AutoMobilDB database) {
		Date cur = new Date(); // now
		if (isMileageReminder()) {
			// Due once the highest mileage recorded up to now reaches the target.
			double maxmil = database.getHighestMileageForDate(cur);
			if (maxmil >= mileage)
				return true;
		}
		if (isDaysReminder()) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(cur);
			// Any target date before this time tomorrow counts as due.
			cal.add(Calendar.DATE, 1); // until tomorrow
			Date until = cal.getTime();
			if (date.before(until)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * advance reminder with repeat flag set to new values
	 * @param db
	 */
	public void advance(AutoMobilDB db) {
		// New targets are measured from now, not from the old targets. For example, a highest
		// mileage of 52000 with an interval of 1000 gives 53000, and the date becomes now plus
		// intervaldays.
		Date currentDate = new Date();
		if (isMileageReminder()) {
			double maxmil = db.getHighestMileageForDate(currentDate);
			mileage =maxmil+intervalmileage;
		}
		if (isDaysReminder()) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(currentDate);
			cal.add(Calendar.DATE, intervaldays);
			date = cal.getTime();
		}
	}

	/**
	 * Reads one 58-byte block (2+2+4+4+4+42 bytes) and returns the offset just past it, so
	 * consecutive reminders can be read in a row. The flag short's top bits 0x8000, 0x4000 and
	 * 0x2000 map to days, mileage and repeat.
	 */
	public int loadFromPalmData(byte[] data, int off) {
		int flags = PalmDatabase.shortFromBytes(data, off);
		off += 2;
		setDaysReminder((flags & 0x8000) != 0);
		setMileageReminder((flags & 0x4000) != 0);
		setRepeat((flags & 0x2000) != 0);
		// The date is read only for day reminders, but its 2 bytes are always skipped to keep the
		// offsets aligned.
		if (isDaysReminder()) {
			date = PalmDatabase.palmdateFromBytes(data, off);
		}
		off += 2;
		long miles = PalmDatabase.intFromBytes(data, off);
		off += 4;
		mileage = Formats.convertMileageFromInput(miles);

		intervaldays = (int) PalmDatabase.intFromBytes(data, off);
		off += 4;
		long imiles = PalmDatabase.intFromBytes(data, off);
		off += 4;
		intervalmileage = Formats.convertMileageFromInput(imiles);
		// At most 41 bytes of the note are read, but the offset advances by the full 42-byte
		// field.
		note = PalmDatabase.stringFromBytes(data, off, 41);
		off += 42; // the complete length of the note field
		return off;
	}

	/**
	 * toString
	 * @return string representation
	 */
	public String toString() {
		// The format is the date, then "/" and the rounded mileage if both modes are set, then "
		// (R)" for repeats, then the note.
		StringBuffer b = new StringBuffer();
		if (isDaysReminder()) {
			b.append(Formats.formatDate(date));

		}
		if (isMileageReminder()) {
			if (b.length() != 0)
				b.append("/");
			b.append(Formats.formatMileageRounded(mileage));
		}
		if (isRepeat()) {
			b.append(" (R)");
		}
		return b.append(" ").append(note).toString();
	}

	/**
	 * save to palm representation
	 * @return
	 */
	public byte[] saveToPalmData() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			int f = 0;
			// Sets the same high bits of the flag short that loadFromPalmData reads.
			if (isDaysReminder())
				f |= 0x8000;
			if (isMileageReminder())
				f |= 0x4000;
			if (isRepeat())
				f |= 0x2000;
			b.write(PalmDatabase.shortToBytes(f));
			b.write(PalmDatabase.palmdateToBytes(date));
			// The mileage is converted to display units and its fraction is dropped by the long
			// cast.
			b.write(PalmDatabase.intToBytes((long) Formats.convertMileageToDisplay(mileage)));
			b.write(PalmDatabase.intToBytes(intervaldays));
			b.write(PalmDatabase.intToBytes((long) Formats.convertMileageToDisplay(intervalmileage)));

			String n = note;
			// The note is cut to 40 characters before being written into the fixed 42-byte field.
			if (n.length() > 40)
				n = n.substring(0, 40);
			b.write(PalmDatabase.stringToBytes(n, 42));
		} catch (IOException ex) {
			Log.v("AutoMobile.Reminder", "Cannot write to byte array for reminder " + this);
		}
		return b.toByteArray();
	}
}
