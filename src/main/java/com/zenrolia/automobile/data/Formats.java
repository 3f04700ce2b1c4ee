package com.zenrolia.automobile.data;

import com.zenrolia.automobile.Main;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;

/**
 * Number, date and currency formats.
 */
public class Formats {
    /**
     * The value, a space, then the unit.
     */
    private static final String FORMATVALUEANDUNIT = "%s %s";

    /**
     * Formats the mileage value to up to one fractional digit.
     * Trims trailing zeros.
     * Uses decimal separator ONLY for output.
     */
    public static String formatMileage(double d) {
        return format(convertMileageToDisplay(d), 1);
    }

    /**
     * Formats the mileage value to zero fractional digits.
     */
    public static String formatMileageRounded(double d) {
        return format(convertMileageToDisplay(d), 0);
    }

    /**
     * Formats the mileage value up to one fractional digit and adds the distance unit.
     * Uses decimal separator ONLY for output.
     */
    public static String formatMileageWithUnit(double d) {
        return String.format(FORMATVALUEANDUNIT, formatMileage(d), Main.prefs.getDistanceUnit());
    }

    /**
     * Formats the mileage value to zero fractional digits and adds the distance unit.
     */
    public static String formatMileageRoundedWithUnit(double d) {
        return String.format(FORMATVALUEANDUNIT, formatMileageRounded(d), Main.prefs.getDistanceUnit());
    }

    /**
     * Formats the numeric part of the currency value.
     * Uses the fraction digits of the currency currently in use.
     */
    public static String formatCurrency(double d) {
        return formatFixedFractionalDigits(d, Main.prefs.getDefaultCurrency().getDefaultFractionDigits());
    }

    /**
     * Formats the numeric part of the currency value to zero fractional digits.
     */
    public static String formatCurrencyRounded(double d) {
        // Unlike formatCurrency, this ignores the currency's fraction digits and trims to a whole
        // number.
        return format(d, 0);
    }

    /**
     * Formats the numeric part of the currency value.
     * Adds one additional fraction to the currency's fraction digits of the currency currently in use.
     */
    public static String formatCurrencyExtraAccuracy(double d) {
        Currency currency = Main.prefs.getDefaultCurrency();
        // A currency with no fraction digits stays at 0 instead of gaining one. With 2 digits it
        // shows 3, e.g. 1.459.
        if (currency.getDefaultFractionDigits() == 0) {
            return format(d, 0);
        } else {
            return formatFixedFractionalDigits(d, currency.getDefaultFractionDigits() + 1);
        }
    }

    /**
     * Formats the currency value by using locale specific currency formatting.
     */
    public static String formatCurrencyWithUnit(double d) {
        // The symbol and its position follow the default locale, while the currency itself comes
        // from the preferences.
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        Currency currency = Main.prefs.getDefaultCurrency();
        numberFormat.setCurrency(currency);
        int fractionDigits = currency.getDefaultFractionDigits();
        numberFormat.setMinimumFractionDigits(fractionDigits);
        numberFormat.setMaximumFractionDigits(fractionDigits);
        return numberFormat.format(d);
    }

    public static String getCurrencySymbol() {
        return Main.prefs.getDefaultCurrency().getSymbol();
    }

    /**
     * Formats the currency value by using locale specific currency formatting.
     * Uses extra accuracy and appends one additional fraction to the currency's fraction digits.
     */
    public static String formatCurrencyExtraAccuracyWithUnit(double d) {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        Currency currency = Main.prefs.getDefaultCurrency();
        numberFormat.setCurrency(currency);
        int fractionDigits = currency.getDefaultFractionDigits();
        fractionDigits = fractionDigits == 0 ? fractionDigits : fractionDigits + 1;
        numberFormat.setMinimumFractionDigits(fractionDigits);
        numberFormat.setMaximumFractionDigits(fractionDigits);
        return numberFormat.format(d);
    }


    /**
     * Formats the currency value by using locale specific currency formatting and zero as number of fraction digits
     */
    public static String formatCurrencyRoundedWithUnit(double d) {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setCurrency(Main.prefs.getDefaultCurrency());
        // Lowering the maximum to 0 also lowers the minimum to 0, so no ".00" part is printed.
        numberFormat.setMaximumFractionDigits(0);
        return numberFormat.format(d);
    }

    /**
     * Formats the refill value up to 2 fractional digits (e.g. to show amounts like 47.53l).
     * Uses decimal separator ONLY for output.
     */
    public static String formatRefill(double d) {
        return format(convertRefillToDisplay(d), 2);
    }

    /**
     * Formats a Date according to locale specific format.
     */
    public static String formatDate(Date date) {
        // Uses the same SHORT style as parseDate, so a formatted date parses back in the same
        // locale.
        return SimpleDateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    /**
     * Parses a Date according to the locale specific format.
     */
    public static Date parseDate(String str) {
        Date date;
        try {
            date = SimpleDateFormat.getDateInstance(DateFormat.SHORT).parse(str);
        } catch (ParseException e) {
            // Unparseable text gives null, which callers must check for.
            date = null;
        }
        return date;
    }

    /**
     * Parses a mileage value according to locale specific format.
     */
    public static double parseMileage(String strValue) {
        double d = parse(strValue);
        return convertMileageFromInput(d);
    }

    /**
     * Parses a currency value according to locale specific format.
     */
    public static double parseCurrency(String strValue) {
        return parse(strValue);
    }

    /**
     * Parses a fuel price value according to locale specific format.
     */
    public static double parseFuelPrice(String strValue) {
        double d = parse(strValue);
        return convertFuelPriceFromInput(d);
    }

    /**
     * Parses the refill value according to locale specific format.
     */
    public static double parseRefill(String strValue) {
        double d = parse(strValue);
        return convertRefillFromInput(d);
    }

    /**
     * Formats the consumption value to up to 2 fractional digits.
     * Uses decimal separator ONLY for output.
     *
     * @param d consumption value in internal units, converted to the units selected in settings
     */
    public static String formatConsumption(double d) {
        return format(convertConsumptionToDisplay(d), 2);
    }

    /**
     * Formats the consumption value to up to 2 fractional digits and adds the refill unit
     *
     * @param d consumption value in internal units, converted to the units selected in settings
     */
    public static String formatConsumptionWithUnit(double d) {
        return String.format(FORMATVALUEANDUNIT, formatConsumption(d), Main.prefs.getRefillUnit());
    }

    /**
     * Formats the fuel economy value to up to one fractional digit.
     * Uses decimal separator ONLY for output.
     *
     * @param d fuel economy value in internal units, converted to the units selected in settings
     */
    public static String formatFuelEconomy(double d) {
        return format(convertFuelEconomyToDisplay(d), 1);
    }

    /**
     * Formats the fuel economy value to up to one fractional digit and adds (distanceunit/refillunit) to the end.
     *
     * @param d fuel economy value in internal units, converted to the units selected in settings
     */
    public static String formatFuelEconomyWithUnit(double d) {
        return String.format("%s %s/%s", formatFuelEconomy(d), Main.prefs.getDistanceUnit(), Main.prefs.getRefillUnit());
    }

    /**
     * Formats the fuel price value with one fractional digit more than the currency uses.
     * Uses decimal separator ONLY for output.
     *
     * @param d fuel price value in internal units, converted to the units selected in settings
     */
    public static String formatFuelPrice(double d) {
        return formatCurrencyExtraAccuracy(convertFuelPriceToDisplay(d));
    }


    /**
     * Formats the fuel price value by using locale specific currency formatting with extra accuracy.
     *
     * @param d fuel price value in internal units, converted to the units selected in settings
     */
    public static String formatFuelPriceWithUnit(double d) {
        return formatCurrencyExtraAccuracyWithUnit(convertFuelPriceToDisplay(d));
    }

    /**
     * Rounds-up the mileage value to the nearest integer
     */
    public static double roundMileage(double d) {
        // Rounds up in the display unit and then converts back, so the result is whole in the
        // user's unit. For example, 10 km with miles becomes 6.215, then 7 mi, then 11.263 km.
        return convertMileageFromInput(Math.ceil(convertMileageToDisplay(d)));
    }

    /**
     * Rounds-up the currency value to the nearest integer
     */
    public static double roundCurrency(double d) {
        return Math.ceil(d);
    }

    /**
     * Rounds-up the fuel price value to the nearest integer
     */
    public static double roundFuelPrice(double d) {
        return convertFuelPriceFromInput(Math.ceil(convertFuelPriceToDisplay(d)));
    }

    /**
     * Rounds-up the consumption value to the nearest integer
     */
    public static double roundConsumption(double d) {
        return convertConsumptionFromInput(Math.ceil(convertConsumptionToDisplay(d)));
    }

    /**
     * Rounds-up the fuel economy value to the nearest integer
     */
    public static double roundFuelEconomy(double d) {
        return convertFuelEconomyFromInput(Math.ceil(convertFuelEconomyToDisplay(d)));
    }

    private static String format(double d, int decdigits) {
        DecimalFormat fmt = new DecimalFormat();
        // A minimum of 0 trims trailing zeros: 12.50 with 2 digits gives "12.5", and 3.0 with 1
        // digit gives "3". Separators and grouping follow the default locale.
        fmt.setMinimumFractionDigits(0);
        fmt.setMaximumFractionDigits(decdigits);
        return fmt.format(d);
    }

    public static String formatFixedFractionalDigits(double d, int fractionDigits) {
        DecimalFormat fmt = new DecimalFormat();
        // Always prints exactly fractionDigits digits: 3 with 2 gives "3.00".
        fmt.setMinimumFractionDigits(fractionDigits);
        fmt.setMaximumFractionDigits(fractionDigits);
        return fmt.format(d);
    }

    private static double parse(String s) {
        DecimalFormat fmt = new DecimalFormat();
        try {
            // Reads the leading number and ignores any trailing text, so "12abc" gives 12.
            return fmt.parse(s).doubleValue();
        } catch (ParseException e) {
            // Unparseable input yields 0.0, which cannot be told apart from an entered zero.
            return 0.0;
        }
    }

    public static double convertMileageFromInput(double d) {
        // Only the exact string "mi" converts; any other unit is treated as km and passed through
        // unchanged.
        return Main.prefs.getDistanceUnit().equals(Prefs.MI) ? convertMiToKm(d) : d;
    }

    public static double convertMileageToDisplay(double d) {
        return Main.prefs.getDistanceUnit().equals(Prefs.MI) ? convertKmToMi(d) : d;
    }

    public static double convertRefillFromInput(double d) {
        // Only the exact string "gal" converts; any other unit is treated as litres.
        return Main.prefs.getRefillUnit().equals(Prefs.GAL) ? convertGalToL(d) : d;
    }

    public static double convertRefillToDisplay(double d) {
        return Main.prefs.getRefillUnit().equals(Prefs.GAL) ? convertLToGal(d) : d;
    }

    private static double convertConsumptionToDisplay(double d) {
        // Volume per distance: the volume is turned into gallons and then divided by miles per km,
        // so 8 becomes 8 / 3.785 × 1.609 ≈ 3.40.
        double v = Main.prefs.getRefillUnit().equals(Prefs.GAL) ? convertLToGal(d) : d;
        v = Main.prefs.getDistanceUnit().equals(Prefs.MI) ? v / convertKmToMi(1) : v;
        return v;
    }

    private static double convertConsumptionFromInput(double d) {
        // This is the inverse of convertConsumptionToDisplay: 3.40 becomes 3.40 × 3.785 / 1.609 ≈
        // 8.
        double v = Main.prefs.getRefillUnit().equals(Prefs.GAL) ? convertGalToL(d) : d;
        v = Main.prefs.getDistanceUnit().equals(Prefs.MI) ? v / convertMiToKm(1) : v;
        return v;
    }

    private static double convertFuelEconomyToDisplay(double d) {
        // Distance per volume: 15 becomes 15 / 1.609 × 3.785 ≈ 35.3.
        double v = Main.prefs.getDistanceUnit().equals(Prefs.MI) ? convertKmToMi(d) : d;
        v = Main.prefs.getRefillUnit().equals(Prefs.GAL) ? v / convertLToGal(1) : v;
        return v;
    }

    private static double convertFuelEconomyFromInput(double d) {
        double v = Main.prefs.getDistanceUnit().equals(Prefs.MI) ? convertMiToKm(d) : d;
        v = Main.prefs.getRefillUnit().equals(Prefs.GAL) ? v / convertGalToL(1) : v;
        return v;
    }

    private static double convertFuelPriceToDisplay(double d) {
        // Price per volume: dividing by gallons per litre multiplies by 3.785, so 1.50 per litre
        // shows as about 5.68 per gallon.
        double v = Main.prefs.getRefillUnit().equals(Prefs.GAL) ? d / convertLToGal(1) : d;
        return v;
    }

    private static double convertFuelPriceFromInput(double d) {
        // This is the inverse of convertFuelPriceToDisplay: 5.68 per gallon becomes about 1.50 per
        // litre.
        double v = Main.prefs.getRefillUnit().equals(Prefs.GAL) ? d / convertGalToL(1) : d;
        return v;
    }

    private static double convertKmToMi(double kilometers) {
        // Derived from convertMiToKm so both directions share one constant and convert back to the
        // same value.
        return kilometers / convertMiToKm(1);
    }

    private static double convertLToGal(double l) {
        return l / convertGalToL(1);
    }

    public static boolean usesCommaAsFractionalSeparator() {
        // Reflects the default locale, which is the same one the DecimalFormat in format and parse
        // uses.
        return new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator() == ',';
    }

    /**
     * Unit conversions. Distances are stored internally in km and volumes in l;
     * they are converted to mi and gal for display when those units are selected in settings.
     */
    private static double convertGalToL(double c) {
        return c * 3.785;
    }

    private static double convertMiToKm(double c) {
        return c * 1.609;
    }

}
