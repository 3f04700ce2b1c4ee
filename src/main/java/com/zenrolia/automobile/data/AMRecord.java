/*
 * Holds one fuel or expense entry: date, odometer reading, cost, refill amount, category, note and
 * a flags bitmask. The same fields convert to and from a seven-column CSV row and a packed Palm
 * byte record. Formats parses, formats and converts the numbers, and PalmDatabase packs and
 * unpacks the bytes. The refill flags drive both the CSV marker column and the Palm flag byte.
 */
package com.zenrolia.automobile.data;

import android.content.Context;
import android.util.Log;

import com.zenrolia.automobile.R;
import com.zenrolia.automobile.util.PalmDatabase;
import com.zenrolia.automobile.util.PalmRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AMRecord {
	/**
	 * Markers written to and read from the CSV flag column. They are matched case-insensitively on
	 * load.
	 */
	private static final String FORGOTTENREFILL_MARKER = "m";
	private static final String PARTIALREFILL_MARKER = "p";
	/**
	 * Bit values within flags: partial is bit 1, forgotten is bit 2 and electric is bit 4.
	 */
	private static final int FORGOTTENREFILL = 2;
	private static final int PARTIALREFILL = 1;
	public static final int ELECTRIC =4;// Add electric flag
	
	public int id;
	public Date date =new Date();

	public double mileage;
	public double cost;				
	public double refill;	
	public String category;
	public String note;
	
	/**
	 * Bitmask of the refill bits plus ELECTRIC. It is read through isPartialRefill and
	 * isForgottenRefill.
	 */
	private int flags;			// partial refill + flags...

	private static final String EMPTY="";
	
	@Override
	public boolean equals(Object obj) {

		if (obj==null)return false;
		if (!(obj instanceof AMRecord)) return false;
		AMRecord other = (AMRecord)obj;

		// The id is not compared. Note and category go through their getters, so a null value
		// equals an empty string.
		return
		  (date.equals(other.date) &&
		   mileage == other.mileage &&
		   cost==other.cost &&
		   refill==other.refill &&
		   flags==other.flags &&
		   getNote().equals(other.getNote()) &&		   
		   getCategory().equals(other.getCategory()));
	}
	
	public String getNote(){
		return note==null?EMPTY: note;
	}
	
	public String getCategory(){
		return category!=null?category:EMPTY;
	}
	
	public boolean matchCategory(String category){
		// A null or empty filter matches every record.
		if (category==null || category.length()==0) return true;
		return getCategory().equals(category);
	}
	
	protected void setFlags(int f){
		flags=f;
	}

	protected int getFlags(){
		return flags;
	}
	
	public boolean isPartialRefill(){
		return (flags & PARTIALREFILL) != 0;
	}
	
	public boolean isForgottenRefill(){
		return (flags & FORGOTTENREFILL) != 0;
	}
	
	public void setPartialRefill(){
		// Assignment replaces all bits, including ELECTRIC, so setElectric must come afterwards to
		// keep both bits.
		flags=PARTIALREFILL;
	}
	
	public void setForgottenRefill(){
		flags=FORGOTTENREFILL;
	}
	
	public void setFullRefill(){
		flags=0;
	}
	
	public void setElectric(){
		flags|=ELECTRIC;
	}
	/**
	 * @return Returns true if the record only consists of date/mileage, no refill data
	 */
	public boolean isEmpty()
	{
		// Any set flag, including ELECTRIC, makes the record count as non-empty.
		return refill==0 && cost==0 && flags==0 && getNote().length()==0;
	}	
	
	public void loadFromCSV(String[] strings) {
		// The column order is date, odometer, cost, refill, flag, category, note. Trailing columns
		// may be missing, and each field is read only while i is still within the array, so an
		// absent field keeps its current value.
		int i=0;
		if (strings.length>0){
			date=Formats.parseDate(strings[i++]);
		}
		if (i<strings.length){
			mileage=Formats.parseMileage(strings[i++]);
		}
		if (i<strings.length){
			cost=Formats.parseCurrency(strings[i++]);
		}
		if (i<strings.length){
			refill=Formats.parseRefill(strings[i++]);
		}
		if (i<strings.length){
			String flag=strings[i++];
			// An unrecognised or empty marker leaves flags unchanged.
			if (flag.equalsIgnoreCase(PARTIALREFILL_MARKER)){
				flags=PARTIALREFILL;
			}else if (flag.equalsIgnoreCase(FORGOTTENREFILL_MARKER)){
				flags=FORGOTTENREFILL;
			}
		}
		if (i<strings.length){
			category=strings[i++];
		}
		if (i<strings.length){
			note=strings[i++];
		}
	}

	public String[] saveToCSV() {
		List<String> fields = new ArrayList<String>();
		fields.add(Formats.formatDate(date));
		fields.add(Formats.formatMileage(mileage));
		fields.add(Formats.formatCurrency(cost));
		fields.add(Formats.formatRefill(refill));
		// If both bits are set, only the partial marker is written. A full refill writes an empty
		// column.
		if (isPartialRefill()){
			fields.add(PARTIALREFILL_MARKER);
		}else if (isForgottenRefill()){
			fields.add(FORGOTTENREFILL_MARKER);
		} else {
			fields.add(EMPTY);
		}
		fields.add(getCategory());
		fields.add(getNote());
		return fields.toArray(new String[fields.size()]);
	}
		
	public static String[] getCSVHeaders(Context context) {
		// The header order matches the columns produced by saveToCSV.
		return new String[]{context.getString(R.string.Date),context.getString(R.string.Odometer),context.getString(R.string.Cost),
				context.getString(R.string.Refill),context.getString(R.string.Flag),
				context.getString(R.string.Category),context.getString(R.string.Note)};
	}
	
	public void loadFromPalm(PalmRecord palmRecord) {
		byte[] data =palmRecord.getData();
		// The layout is a date at offset 0, a flag byte at 2, ints at 4, 8 and 12, and the note
		// from 16 to the end.
		date=PalmDatabase.palmdateFromBytes(data , 0);
		int flg=PalmDatabase.abs(data[2]);
		boolean neg=false;
		// Partial takes precedence when both bits 0x40 and 0x20 are set. Bit 0x10 marks a negative
		// cost.
		if ((flg & 0x40)!=0) setPartialRefill();
		else if ((flg & 0x20)!=0) setForgottenRefill();
		if ((flg & 0x10)!=0) neg=true;// Flag2
		// The odometer is stored in tenths: 123456 becomes 12345.6 before conversion.
		mileage=Formats.convertMileageFromInput( ((double) PalmDatabase.intFromBytes(data,4))/10);
		// Only the low 28 bits hold the cost in cents. For example, 1250 gives 12.50, or -12.50
		// when the 0x10 flag is set.
		long c=PalmDatabase.intFromBytes(data,8)&0x0fffffff;
		if (neg)cost=((double)-c)/100; else cost=((double)c)/100;
		// eventual high bit = thousandth precision instead of hundredth...
		long r=PalmDatabase.intFromBytes(data,12);
		// With the high bit set, the value is in thousandths (0x80000000|12345 gives 12.345).
		// Otherwise it is in hundredths (4500 gives 45.00).
		if ((r & 0x80000000l)!=0) refill=Formats.convertRefillFromInput(((double)(r&~0x80000000l))/1000);
		else refill=Formats.convertRefillFromInput(((double)r)/100);
		note=PalmDatabase.stringFromBytes(data,16,data.length-16);
		category=palmRecord.getCategory();
	}
	
	/**
	 * toString
	 * @return a string representation of this fillup
	 */
	public String toString()
	{
		return new StringBuffer().append(Formats.formatDate(date)).append(" ").append(Formats.formatMileage(mileage))
		.append(" ").append(getCategory()).toString();
	}	

	/** 
	 * getFuelPrice
	 * @return gas price per unit
	 */
	public double getFuelPrice()
	{
		// For example, a cost of 60 and a refill of 40 give 1.5. A zero refill returns 0 instead
		// of dividing.
		return refill!=0? cost/refill:0;
	}

	/**
	 * toPalmRecord
	 * @return a PalmRecord representation of this record
	 */
	public PalmRecord toPalmRecord()
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try
		{
			b.write(PalmDatabase.palmdateToBytes(date));
			// The same flag bits that loadFromPalm reads: 0x40 partial, 0x20 forgotten, 0x10
			// negative cost.
			int flg=0x00;
			if (isPartialRefill())
				flg|=0x40;
			if (isForgottenRefill())
				flg|=0x20;
			if (cost<0)
				flg|=0x10;
			b.write(flg);
			// A zero byte keeps the odometer at offset 4, where loadFromPalm expects it.
			b.write(0);					// more flags
			b.write(PalmDatabase.intToBytes((long)(Formats.convertMileageToDisplay(mileage)*10)));
			// The magnitude is stored, and the sign travels in flag bit 0x10.
			b.write(PalmDatabase.intToBytes((long)(Math.abs(cost)*100)));
			// Refill is always written in hundredths, the form loadFromPalm reads when the high
			// bit is clear.
			b.write(PalmDatabase.intToBytes((long)(Formats.convertRefillToDisplay(refill)*100)));
			b.write(PalmDatabase.stringToBytes(note));			
			b.write(0);					// end string			
		}catch (IOException ex)
		{
			// The error is only logged, and whatever bytes were written are still wrapped into the
			// returned record.
			Log.v("AutoMobile.AMRecord","Error saving in Palm format");
		}
		PalmRecord pr = new PalmRecord();
		pr.setData(b.toByteArray());
		pr.setCategory(category);
		return pr;
	}	
}
