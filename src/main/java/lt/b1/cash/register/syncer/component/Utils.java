/*
 * Static conversions between decimal values, the integer hundredths used by the models, and the
 * strings sent to the API, plus VAT mapping, flag mapping and length trimming.
 */
package lt.b1.cash.register.syncer.component;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;

public class Utils {

    /**
     * Trims and URL-encodes as UTF-8, so a space becomes "+"; null gives "".
     */
    public static String encodeString(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value.trim(), "UTF-8" );
        } catch (UnsupportedEncodingException ex) {
            return value;
        }
    }

    /**
     * Cuts to at most maxLength characters; null and shorter values are returned unchanged.
     */
    public static String trim(String value, Integer maxLength) {
        if (value == null) return null;
        if (value.length() > maxLength) {
            return value.substring(0, maxLength);
        }
        return value;
    }

    /**
     * Divides hundredths by 100 and truncates toward zero, so 2150 gives "21"; a null value
     * throws.
     */
    public static String deflateToString(Integer value) {
        value = intToNumeric(value).intValue();
        return value.toString();
    }

    // Converts a decimal amount to hundredths (two decimal places, separators stripped)
    public static Integer numericToInt(Double value) {
        if (value == null) return null;
        NumberFormat formatter = new DecimalFormat("#0.00");
        BigDecimal amount = new BigDecimal(value);
        String result = formatter.format(amount)
                .replaceAll("[^0-9-]+", "");
        if (result.trim().equals("")) return null;
        return Integer.valueOf(result);
    }

    /**
     * Formats to two decimals and keeps only digits and minus, so "12.5" becomes "12.50" and then
     * 1250, whatever decimal separator the locale uses. If the input starts with '-' but the
     * formatted text does not, a minus is put back.
     */
    public static Integer numericToInt(String valueStr) {
        if (valueStr == null || valueStr.trim().equals("")) return null;
        valueStr = valueStr.trim();
        NumberFormat formatter = new DecimalFormat("#0.00");
        BigDecimal amount = new BigDecimal(valueStr);
        String result = formatter.format(amount)
                .replaceAll("[^0-9-]+", "");
        if (result.trim().equals("")) return null;
        if (valueStr.charAt(0) == '-'
                && result.charAt(0) != '-') {
            result = "-" + result;
        }
        return Integer.valueOf(result);
    }

    public static String intToString(Integer value) {
        return value.toString();
    }

    /**
     * 1250 becomes 12.5.
     */
    public static Double intToNumeric(Integer value) {
        if (value == null) return null;
        return value / 100.0;
    }

    /**
     * Looks the register rate up in the configured map; a rate with no entry gives 0.
     */
    public static Integer convertVat(Integer value, Map<Integer, Integer> vatMap) {
        Integer b1Vat = vatMap.get(value);
        if (b1Vat == null) return 0;
        return b1Vat;
    }

    /**
     * Only 1 maps to 1; null and every other value give 0.
     */
    public static Integer convertCanBeWeighed(Integer value) {
        if (value == null) return 0;
        if (value == 1) return 1;
        return 0;
    }

}
