/*
 * Gson adapter that builds a Product from one item of a product-list reply, reading each field by
 * name. Any field that is missing, JSON null or of the wrong type becomes null in the Product. The
 * price arrives as a decimal and is converted to integer hundredths, while the other numeric
 * fields are read as plain integers.
 */
package lt.b1.cash.register.syncer.component;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import lt.b1.cash.register.syncer.model.Product;

public class B1ProductResponseDeserializer implements JsonDeserializer<Product> {

    @Override
    public Product deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonObject jsonObject = json.getAsJsonObject();

        return new Product(
                getInt(jsonObject,       "id"),
                getString(jsonObject,    "code"),
                getString(jsonObject,    "barcode"),
                getString(jsonObject,    "name"),
                getNumeric(jsonObject,   "priceWithVat"),
                getInt(jsonObject,       "vatRate"),
                getInt(jsonObject,       "freePrice"),
                getInt(jsonObject,       "measurementUnitCanBeWeighed"),
                getInt(jsonObject,       "groupId"),
                getString(jsonObject,    "groupName"),
                getBoolean(jsonObject,   "isActive")
        );

    }

    /**
     * Each helper swallows every exception, so a missing key, where get returns null, or a
     * non-numeric value gives null instead of failing the whole list.
     */
    private Integer getInt(JsonObject jsonObject, String key) {

        try { return jsonObject.get(key).getAsInt(); } catch (Exception ex) { return null; }

    }

    private Integer getNumeric(JsonObject jsonObject, String key) {

        // priceWithVat "12.5" becomes 1250 via Utils.numericToInt.
        try { return Utils.numericToInt(jsonObject.get(key).getAsString()); } catch (Exception ex) { return null; }

    }

    private String getString(JsonObject jsonObject, String key) {

        try { return jsonObject.get(key).getAsString(); } catch (Exception ex) { return null; }

    }

    private Boolean getBoolean(JsonObject jsonObject, String key) {

        try { return jsonObject.get(key).getAsBoolean(); } catch (Exception ex) { return null; }

    }

}
