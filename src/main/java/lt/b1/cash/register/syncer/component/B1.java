/*
 * Talks to a remote JSON-over-HTTP API: it pulls pages of products and posts completed sales. Both
 * public paths build a Gson JsonObject and hand it to makeRequestToApi, which POSTs it with key,
 * time and version headers. It signs the request with signRequest and parses the reply into a
 * JsonObject, which the caller maps with Gson into a response model. The scheme and the
 * host-plus-/api/ string are fixed at construction from the configured address, and each request
 * creates its own HTTP client. Any failure during a request is logged and yields null, and Gson
 * turns that into a null response.
 */
package lt.b1.cash.register.syncer.component;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lt.b1.cash.register.syncer.logger.Logger;
import lt.b1.cash.register.syncer.model.B1ProductListResponse;
import lt.b1.cash.register.syncer.model.B1SaleAddResponse;
import lt.b1.cash.register.syncer.model.Product;
import lt.b1.cash.register.syncer.model.Sale;
import lt.b1.cash.register.syncer.model.SaleItem;
import lt.b1.cash.register.syncer.model.Settings;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class B1 {

    /**
     * Sent as the B1-Version header on every request.
     */
    public static final String VERSION         = "2.0.10";
    public static final String PLATFORM        = "B1 Cash Register";
    /**
     * Paging and sort settings for product listing, sent as strings: 500 rows per page, ascending
     * by id, so successive page numbers walk the catalogue in id order.
     */
    public static final String ROWS_PER_PAGE   = "500";
    public static final String SORT_DIRECTION  = "asc";
    public static final String SORT_ATTRIBUTE  = "id";

    private final String         scheme;
    private final String         baseApiUrl;
    private final String         apiUri      = "/api/";
    private final String         apiKey;
    private final String         privateKey;
    private final Logger         logger;
    /**
     * Comma-separated attribute ids used to filter product listing; the second constructor leaves
     * it empty, so no filter rule is sent.
     */
    private       String         syncWithAttributes    = "";

    public B1(Settings settings, Logger logger) {
        this.apiKey            = settings.getB1ApiKey();
        this.privateKey        = settings.getB1PrivateKey();
        // The scheme is https whenever the address contains "https" anywhere, otherwise http.
        this.scheme            = settings.getB1Address().contains("https") ? "https" : "http";
        this.baseApiUrl        = settings.getB1Address().replaceFirst("^(http://|https://)", "") + apiUri;
        this.syncWithAttributes = settings.getRegisterProductSyncWithAttributes();
        this.logger            = logger;
    }

    /**
     * Builds a client from explicit credentials and URL, with the same scheme and host handling as
     * the settings constructor.
     */
    public B1(String apiKey, String privateKey, String apiUrl, Logger logger) {
        this.apiKey     = apiKey;
        this.privateKey = privateKey;
        this.scheme     = apiUrl.contains("https") ? "https" : "http";
        this.baseApiUrl = apiUrl.replaceFirst("^(http://|https://)", "") + apiUri;
        this.logger     = logger;
    }

    /**
     * Reuses the first-page product fetch as a connection check.
     */
    public B1ProductListResponse testConnectionProducts() {
        return fetchCashRegisterProducts(1);
    }

    /**
     * Requests one page from reference-book/items/list, starting at page 1, and maps each Product
     * through B1ProductResponseDeserializer; the result is null if the request failed.
     */
    public B1ProductListResponse fetchCashRegisterProducts(Integer pageNumber) {
        JsonObject parameters = buildFetchParameters(pageNumber);
        JsonObject result     = makeRequestToApi("reference-book/items/list", parameters);

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Product.class, new B1ProductResponseDeserializer());
        Gson gson           = builder.create();

        return gson.fromJson(result, B1ProductListResponse.class);
    }

    /**
     * The request carries the page number as a string, the rows/sord/sidx constants, and a filters
     * object joined with AND whose rules array is present even when empty.
     */
    private JsonObject buildFetchParameters(Integer pageNumber) {

        JsonObject parameters = new JsonObject();
        parameters.addProperty("page", pageNumber.toString());
        parameters.addProperty("rows", B1.ROWS_PER_PAGE);
        parameters.addProperty("sord", B1.SORT_DIRECTION);
        parameters.addProperty("sidx", B1.SORT_ATTRIBUTE);

        JsonObject filters  = new JsonObject();
        filters.addProperty("groupOp", "AND");

        JsonArray rules = new JsonArray();

        // For "3,7" the rule becomes {field: attributeId, op: in, data: ["3","7"]}; parts are not
        // trimmed, so "3, 7" yields " 7".
        if (syncWithAttributes.length() > 0) {
            List<String> attributes  = Arrays.asList(syncWithAttributes.split(","));
            JsonArray   attributeIds = new JsonArray();
            for (String val : attributes) {
                attributeIds.add(val);
            }
            JsonObject  rule = new JsonObject();
            rule.addProperty("field", "attributeId");
            rule.addProperty("op", "in");
            rule.add("data", attributeIds);
            rules.add(rule);
        }

        filters.add("rules", rules);

        parameters.add("filters", filters);

        return parameters;

    }

    /**
     * Sends one receipt with all its lines to register/sale/add. Text fields pass through
     * Utils.encodeString, which trims them, URL-encodes them and turns null into an empty string.
     * Amounts pass through intToString, so they must be non-null.
     */
    public B1SaleAddResponse sendSale(Sale sale, List<SaleItem> saleItems) {

        JsonObject parameters = new JsonObject();
        parameters.addProperty("receiptId",             Utils.encodeString(sale.getReceiptId().toString()));
        parameters.addProperty("receiptNumber",         Utils.encodeString(sale.getReceiptNumber()));
        parameters.addProperty("receiptDate",           Utils.encodeString(sale.getReceiptDate().toString()));
        parameters.addProperty("customReceiptNumber",   Utils.encodeString(sale.getCustomReceiptNumber()));
        parameters.addProperty("paidWithMoney",         Utils.intToString(sale.getPaidWithMoney()));
        parameters.addProperty("paidWithOther",         Utils.intToString(sale.getPaidWithOther()));
        parameters.addProperty("paidWithCard",          Utils.intToString(sale.getPaidWithCard()));
        parameters.addProperty("total",                 Utils.intToString(sale.getTotal()));
        parameters.addProperty("vat",                   Utils.intToString(sale.getVat()));
        parameters.addProperty("discount",              Utils.intToString(sale.getDiscount()));
        parameters.addProperty("loyaltyCardNumber",     Utils.encodeString(sale.getLoyaltyCardNumber()));
        parameters.addProperty("cashRegisterNumber",    Utils.encodeString(sale.getCashRegisterNumber()));
        parameters.addProperty("cashierFullName",       Utils.encodeString(sale.getCashierFullName()));

        JsonArray items = new JsonArray();

        for (SaleItem item : saleItems) {
            JsonObject i = new JsonObject();
            i.addProperty("name",          Utils.encodeString(item.getName()));
            i.addProperty("code",          Utils.encodeString(item.getCode()));
            i.addProperty("barcode",       Utils.encodeString(item.getBarcode()));
            i.addProperty("quantity",      Utils.intToString(item.getQuantity()));
            i.addProperty("price",         Utils.intToString(item.getPrice()));
            i.addProperty("discount",      Utils.intToString(item.getDiscount()));
            // Rates are held in hundredths, so deflateToString sends 2100 as "21", truncating any
            // fraction.
            i.addProperty("discountRate",  Utils.deflateToString(item.getDiscountRate()));
            i.addProperty("vat",           Utils.intToString(item.getVat()));
            i.addProperty("vatRate",       Utils.deflateToString(item.getVatRate()));
            i.addProperty("total",         Utils.intToString(item.getTotal()));

            items.add(i);
        }

        parameters.add("items", items);

        // A failed request gives null here, and the returned response is then null too.
        JsonObject result = makeRequestToApi("register/sale/add", parameters);

        Gson gson = new GsonBuilder().create();

        return gson.fromJson(result, B1SaleAddResponse.class);

    }

    /**
     * POSTs the JSON body to the endpoint and returns the reply parsed as an object. Every
     * exception is caught, logged under "b1" and turned into null, including an empty body,
     * non-JSON text or a reply that is not an object.
     */
    private JsonObject makeRequestToApi(String uri, JsonObject data) {
        try {
            CloseableHttpClient httpClient = HttpClients.createDefault();

            // The endpoint path is combined with baseApiUrl, which already carries the /api/
            // segment and is set as the host.
            URI requestUri = new URIBuilder().setScheme(scheme).setHost(baseApiUrl).setPath(uri).build();
            HttpPost httpPost = new HttpPost(requestUri);

            StringEntity params = new StringEntity(data.toString());
            httpPost.setEntity(params);

            // All headers must be set before signRequest, which reads them in insertion order;
            // B1-Signature is added afterwards, so it is not itself signed.
            httpPost.setHeader("B1-Api-Key", apiKey);
            httpPost.setHeader("B1-Signature-Version", "2");
            // Current Unix time in seconds.
            long unixTime = Instant.now().getEpochSecond();
            httpPost.setHeader("B1-Time", String.valueOf(unixTime));
            httpPost.setHeader("B1-Version", VERSION);
            httpPost.setHeader("Platform", PLATFORM);
            httpPost.setHeader("Content-Type", "application/json");
            String signature = signRequest(httpPost);
            httpPost.setHeader("B1-Signature", signature);

            // The HTTP status code is not checked; any returned body goes on to parsing.
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity he = response.getEntity();
            if (he == null) {
                throw new ClientProtocolException("Response contains no content");
            }

            String result = EntityUtils.toString(he);

            // Logs the raw reply text under "b1" at debug level.
            logger.debug(result, "b1");

            httpClient.close();

            JsonParser parser = new JsonParser();

            return (JsonObject) parser.parse(result);

        } catch (Exception ex) {

            logger.error(ex.getMessage(), ex.getStackTrace(), "b1");

            return null;
        }
    }

    // HMAC-SHA512 over the lower-cased headers (content length inserted before Content-Type) and the body, hex encoded
    private String signRequest(HttpPost httpPost) throws Exception {

        String headersString = "";

        // Each header is written as its lower-cased name followed directly by its unchanged value,
        // with no separators. The content-length pair comes just before content-type, giving
        // "...platform" + platform value + "content-length42content-typeapplication/json".
        for (Header header : httpPost.getAllHeaders()) {
            if (header.getName().equals("Content-Type")) {
                headersString += "Content-Length".toLowerCase() + Long.toString(httpPost.getEntity().getContentLength());
            }
            headersString += header.getName().toLowerCase() + header.getValue();
        }

        // The body follows the headers; StringEntity is repeatable, so reading it here does not
        // stop it from being sent.
        headersString += EntityUtils.toString(httpPost.getEntity(), "UTF-8");

        // The configured private key, as UTF-8 bytes, is the HMAC key.
        SecretKeySpec secretKey = new SecretKeySpec(privateKey.getBytes("UTF-8"), "HmacSHA512");
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(secretKey);
        byte[] crypt = mac.doFinal(headersString.getBytes("UTF-8"));
        Hex hex = new Hex();
        // The 64-byte digest becomes 128 lower-case hex characters.
        byte[] base16Bytes = hex.encode(crypt);

        // Hex output is ASCII, so ISO-8859-1 maps each byte to one character.
        return new String(base16Bytes, "ISO-8859-1");
    }

}
