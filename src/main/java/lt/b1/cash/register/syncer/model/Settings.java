/*
 * Holds the syncer's configuration as JavaFX observable properties, so UI controls can bind to
 * each value while JAXB reads and writes the same values through the XmlElement-annotated setters
 * and their matching getters. The no-argument constructor supplies defaults by delegating to the
 * full constructor, and JAXB needs it to create an instance before it calls the setters. Each
 * setting has a plain getter, a setter and an accessor that returns the live property, so a change
 * made through any one of them is seen by the other two. A few methods derive values from several
 * settings: a PostgreSQL JDBC URL, an upper-cased locale string and a map from VAT rate to
 * configured code.
 */
package lt.b1.cash.register.syncer.model;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB derives the root element name from the class name, so by default the stored document's root
 * element is "settings", and renaming the class changes that name.
 */
@XmlRootElement
public class Settings {

    /**
     * All property fields are final, so the property objects are never replaced and only their
     * values change. This keeps any binding made through an xxxProperty accessor attached across
     * setter calls and across JAXB loading.
     */
    private final StringProperty language;
    private final StringProperty b1Address;
    private final StringProperty b1ApiKey;
    private final StringProperty b1PrivateKey;
    /**
     * Holds seconds, as the constructor's b1SyncIntervalInSeconds parameter states; the default is
     * 3.
     */
    private final IntegerProperty b1SyncInterval;
    /**
     * Kept as text in "yyyy-MM-dd HH:mm:ss" form rather than as a date type, so nothing here
     * checks that a stored value parses.
     */
    private final StringProperty b1LatestSyncDateTime;
    private final StringProperty registerDbAddress;
    private final IntegerProperty registerDbPort;
    private final StringProperty registerDbName;
    private final StringProperty registerDbUser;
    private final StringProperty registerDbPassword;
    private final IntegerProperty registerSaleSyncInterval;
    private final IntegerProperty registerProductSyncInterval;
    private final StringProperty registerProductSyncWithAttributes;
    private final BooleanProperty syncBeforeClose;
    private final BooleanProperty debug;
    /**
     * Unlike b1LatestSyncDateTime, this has no constructor parameter. It always starts at the
     * fixed 1990 value and changes only through its setter, which is also how JAXB restores a
     * saved value.
     */
    private final StringProperty registerLatestSyncSaleDateTime;
    private final BooleanProperty connectOnRun;
    private final BooleanProperty isLocked;
    /**
     * These four hold the codes that getRegisterVatMap pairs with the VAT rates 21, 9, 5 and 0.
     */
    private final IntegerProperty registerVat21Map;
    private final IntegerProperty registerVat9Map;
    private final IntegerProperty registerVat5Map;
    private final IntegerProperty registerVat0Map;

    /**
     * JAXB requires this constructor. Values present in a loaded file overwrite these defaults
     * through the setters, and elements missing from the file keep them.
     */
    public Settings() {
        this(
                "lt",                    // String language,
                "https://www.b1.lt",     // String b1Address,
                "",                      // String b1ApiKey,
                "",                      // String b1PrivateKey,
                3,                       // Integer b1SyncInterval,
                "1990-01-01 00:00:00",   // String b1LatestSyncDateTime
                "127.0.0.1",             // String registerDbAddress,
                5432,                    // Integer registerDbPort,
                "sqlpos",                // String registerDbName,
                "postgres",              // String registerDbUser,
                "<register-db-password>", // String registerDbPassword,
                3, // Integer registerSaleSyncInterval,
                86400, // Integer registerProductSyncInterval,
                "", // String registerProductSyncWithAttributes,
                false, // Boolean syncBeforeClose,
                true, // Boolean debug
                false, // Boolean connectOnRun
                false, // Boolean isLocked
                1, // VAT 21% for B1
                2, // VAT 9% for B1
                3, // VAT 5% for B1
                4  // VAT 0% for B1
        );
    }

    /**
     * The Integer and Boolean arguments are auto-unboxed when passed to the Simple*Property
     * constructors, so a null for any of them throws NullPointerException. A null String is
     * accepted and stored as is.
     */
    public Settings(
            String language,
            String b1Address,
            String b1ApiKey,
            String b1PrivateKey,
            Integer b1SyncIntervalInSeconds,
            String b1LatestSyncDateTime,
            String registerDbAddress,
            Integer registerDbPort,
            String registerDbName,
            String registerDbUser,
            String registerDbPassword,
            Integer registerSaleSyncIntervalInSeconds,
            Integer registerProductSyncIntervalInSeconds,
            String registerProductSyncWithAttributes,
            Boolean syncBeforeClose,
            Boolean debug,
            Boolean connectOnRun,
            Boolean isLocked,
            Integer registerVat21Map,
            Integer registerVat9Map,
            Integer registerVat5Map,
            Integer registerVat0Map
    ) {
        this.language = new SimpleStringProperty(language);

        this.b1Address = new SimpleStringProperty(b1Address);
        this.b1ApiKey = new SimpleStringProperty(b1ApiKey);
        this.b1PrivateKey = new SimpleStringProperty(b1PrivateKey);
        this.b1SyncInterval = new SimpleIntegerProperty(b1SyncIntervalInSeconds);
        this.b1LatestSyncDateTime = new SimpleStringProperty(b1LatestSyncDateTime);

        this.registerDbAddress = new SimpleStringProperty(registerDbAddress);
        this.registerDbPort = new SimpleIntegerProperty(registerDbPort);
        this.registerDbName = new SimpleStringProperty(registerDbName);
        this.registerDbUser = new SimpleStringProperty(registerDbUser);
        this.registerDbPassword = new SimpleStringProperty(registerDbPassword);
        this.registerSaleSyncInterval = new SimpleIntegerProperty(registerSaleSyncIntervalInSeconds);
        this.registerProductSyncInterval = new SimpleIntegerProperty(registerProductSyncIntervalInSeconds);
        this.registerProductSyncWithAttributes = new SimpleStringProperty(registerProductSyncWithAttributes);
        this.syncBeforeClose = new SimpleBooleanProperty(syncBeforeClose);
        this.debug = new SimpleBooleanProperty(debug);
        this.connectOnRun = new SimpleBooleanProperty(connectOnRun);
        this.isLocked = new SimpleBooleanProperty(isLocked);
        // This is always the fixed initial value, whatever the other arguments are.
        this.registerLatestSyncSaleDateTime = new SimpleStringProperty("1990-01-01 00:00:00");

        this.registerVat21Map = new SimpleIntegerProperty(registerVat21Map);
        this.registerVat9Map = new SimpleIntegerProperty(registerVat9Map);
        this.registerVat5Map = new SimpleIntegerProperty(registerVat5Map);
        this.registerVat0Map = new SimpleIntegerProperty(registerVat0Map);
    }

    public String getRegisterUrl() {
        return "jdbc:postgresql://"
                + registerDbAddress.get()
                + ":"
                + registerDbPort.get()
                + "/"
                + registerDbName.get();
    }

    /**
     * Upper-cases the stored language code with the JVM's default locale, so the default "lt"
     * becomes "LT". A null language throws NullPointerException here, while getLanguage simply
     * returns null.
     */
    public String getLocale() {
        return this.language.get().toUpperCase();
    }

    public String getLanguage() {
        return this.language.get();
    }

    /**
     * Annotating the setter makes JAXB map the getLanguage/setLanguage pair as one element named
     * after the bean property. Renaming either method changes the element name, so values in
     * previously saved files would no longer be read into this field.
     */
    @XmlElement
    public void setLanguage(String language) {
        this.language.set(language);
    }

    /**
     * Returns the same property object every time rather than a copy, so listeners and bindings
     * attached to it see every later setter call and JAXB load.
     */
    public StringProperty languageProperty() {
        return this.language;
    }

    public String getB1Address() {
        return this.b1Address.get();
    }

    @XmlElement
    public void setB1Address(String b1Address) {
        this.b1Address.set(b1Address);
    }

    public StringProperty b1AddressProperty() {
        return this.b1Address;
    }

    public String getB1ApiKey() {
        return this.b1ApiKey.get();
    }

    @XmlElement
    public void setB1ApiKey(String b1ApiKey) {
        this.b1ApiKey.set(b1ApiKey);
    }

    public StringProperty b1ApiKeyProperty() {
        return this.b1ApiKey;
    }

    public String getB1PrivateKey() {
        return this.b1PrivateKey.get();
    }

    @XmlElement
    public void setB1PrivateKey(String b1PrivateKey) {
        this.b1PrivateKey.set(b1PrivateKey);
    }

    public StringProperty b1PrivateKeyProperty() {
        return this.b1PrivateKey;
    }

    /**
     * Boxes the int held by the property, so the result is never null even if the XML element was
     * absent.
     */
    public Integer getB1SyncInterval() {
        return this.b1SyncInterval.get();
    }

    @XmlElement
    public void setB1SyncInterval(Integer b1SyncInterval) {
        this.b1SyncInterval.set(b1SyncInterval);
    }

    public IntegerProperty b1SyncIntervalProperty() {
        return this.b1SyncInterval;
    }

    public String getB1LatestSyncDateTime() {
        return this.b1LatestSyncDateTime.get();
    }

    @XmlElement
    public void setB1LatestSyncDateTime(String b1LatestSyncDateTime) {
        this.b1LatestSyncDateTime.set(b1LatestSyncDateTime);
    }

    public StringProperty b1LatestSyncDateTimeProperty() {
        return this.b1LatestSyncDateTime;
    }

    public String getRegisterDbAddress() {
        return this.registerDbAddress.get();
    }

    @XmlElement
    public void setRegisterDbAddress(String registerDbAddress) {
        this.registerDbAddress.set(registerDbAddress);
    }

    public StringProperty registerDbAddressProperty() {
        return this.registerDbAddress;
    }

    public Integer getRegisterDbPort() {
        return this.registerDbPort.get();
    }

    @XmlElement
    public void setRegisterDbPort(Integer registerDbPort) {
        // Integer and Boolean setters like this one unbox their argument before storing it, so
        // passing null throws NullPointerException instead of clearing the value.
        this.registerDbPort.set(registerDbPort);
    }

    public IntegerProperty registerDbPortProperty() {
        return this.registerDbPort;
    }

    public String getRegisterDbName() {
        return this.registerDbName.get();
    }

    @XmlElement
    public void setRegisterDbName(String registerDbName) {
        this.registerDbName.set(registerDbName);
    }

    public StringProperty registerDbNameProperty() {
        return this.registerDbName;
    }

    public String getRegisterDbUser() {
        return this.registerDbUser.get();
    }

    @XmlElement
    public void setRegisterDbUser(String registerDbUser) {
        this.registerDbUser.set(registerDbUser);
    }

    public StringProperty registerDbUserProperty() {
        return this.registerDbUser;
    }

    public String getRegisterDbPassword() {
        return this.registerDbPassword.get();
    }

    @XmlElement
    public void setRegisterDbPassword(String registerDbPassword) {
        this.registerDbPassword.set(registerDbPassword);
    }

    public StringProperty registerDbPasswordProperty() {
        return this.registerDbPassword;
    }

    public Boolean getSyncBeforeClose() {
        return this.syncBeforeClose.get();
    }

    @XmlElement
    public void setSyncBeforeClose(Boolean syncBeforeClose) {
        this.syncBeforeClose.set(syncBeforeClose);
    }

    public BooleanProperty syncBeforeCloseProperty() {
        return this.syncBeforeClose;
    }

    public Boolean getDebug() {
        return this.debug.get();
    }

    @XmlElement
    public void setDebug(Boolean debug) {
        this.debug.set(debug);
    }

    public BooleanProperty debugProperty() {
        return this.debug;
    }

    public Boolean getConnectOnRun() {
        return this.connectOnRun.get();
    }

    @XmlElement
    public void setConnectOnRun(Boolean connectOnRun) {
        this.connectOnRun.set(connectOnRun);
    }

    public BooleanProperty connectOnRunProperty() {
        return this.connectOnRun;
    }

    /**
     * The getter carries the "is" prefix inside its name, so the bean property, and therefore the
     * XML element, is named "isLocked" and not "locked".
     */
    public Boolean getIsLocked() {
        return this.isLocked.get();
    }

    @XmlElement
    public void setIsLocked(Boolean isLocked) {
        this.isLocked.set(isLocked);
    }

    public BooleanProperty isLockedProperty() {
        return this.isLocked;
    }

    public Integer getRegisterSaleSyncInterval() {
        return this.registerSaleSyncInterval.get();
    }

    @XmlElement
    public void setRegisterSaleSyncInterval(Integer syncInterval) {
        this.registerSaleSyncInterval.set(syncInterval);
    }

    public IntegerProperty registerSaleSyncIntervalProperty() {
        return this.registerSaleSyncInterval;
    }

    public Integer getRegisterProductSyncInterval() {
        return this.registerProductSyncInterval.get();
    }

    @XmlElement
    public void setRegisterProductSyncInterval(Integer syncInterval) {
        this.registerProductSyncInterval.set(syncInterval);
    }

    public IntegerProperty registerProductSyncIntervalProperty() {
        return this.registerProductSyncInterval;
    }

    /**
     * Defaults to an empty string and is kept as free text. Nothing in this class splits or
     * validates it.
     */
    public String getRegisterProductSyncWithAttributes() {
        return this.registerProductSyncWithAttributes.get();
    }

    @XmlElement
    public void setRegisterProductSyncWithAttributes(String attributes) {
        this.registerProductSyncWithAttributes.set(attributes);
    }

    public StringProperty registerProductSyncWithAttributesProperty() {
        return this.registerProductSyncWithAttributes;
    }

    public String getRegisterLatestSyncSaleDateTime() {
        return this.registerLatestSyncSaleDateTime.get();
    }

    @XmlElement
    public void setRegisterLatestSyncSaleDateTime(String value) {
        this.registerLatestSyncSaleDateTime.set(value);
    }

    public StringProperty registerLatestSyncSaleDateTimeProperty() {
        return this.registerLatestSyncSaleDateTime;
    }

    public Integer getRegisterVat21Map() {
        return this.registerVat21Map.get();
    }

    @XmlElement
    public void setRegisterVat21Map(Integer vat21Map) {
        this.registerVat21Map.set(vat21Map);
    }

    public IntegerProperty registerVat21MapProperty() {
        return this.registerVat21Map;
    }

    public Integer getRegisterVat9Map() {
        return this.registerVat9Map.get();
    }

    @XmlElement
    public void setRegisterVat9Map(Integer vat9Map) {
        this.registerVat9Map.set(vat9Map);
    }

    public IntegerProperty registerVat9MapProperty() {
        return this.registerVat9Map;
    }

    public Integer getRegisterVat5Map() {
        return this.registerVat5Map.get();
    }

    @XmlElement
    public void setRegisterVat5Map(Integer vat5Map) {
        this.registerVat5Map.set(vat5Map);
    }

    public IntegerProperty registerVat5MapProperty() {
        return this.registerVat5Map;
    }

    public Integer getRegisterVat0Map() {
        return this.registerVat0Map.get();
    }

    @XmlElement
    public void setRegisterVat0Map(Integer vat0Map) {
        this.registerVat0Map.set(vat0Map);
    }

    public IntegerProperty registerVat0MapProperty() {
        return this.registerVat0Map;
    }

    /**
     * The keys are VAT percentages (21, 9, 5, 0) and the values are the configured B1 codes. With
     * the defaults the map is {21=1, 9=2, 5=3, 0=4}. A new map is built on each call, so changing
     * it does not affect these settings. Two rates may map to the same code, because nothing
     * checks for duplicates.
     */
    public Map<Integer, Integer> getRegisterVatMap() {
        // A HashMap gives no iteration order, so callers must look codes up by rate key rather
        // than rely on the order of entries.
        Map<Integer, Integer> map = new HashMap<>();
        // The rate keys are literals fixed in code. Adding a rate needs a new field, its
        // accessors, a constructor parameter and a put here, or the new rate would be missing from
        // the map.
        map.put(21, this.registerVat21Map.get());
        map.put(9,  this.registerVat9Map.get());
        map.put(5,  this.registerVat5Map.get());
        map.put(0,  this.registerVat0Map.get());
        return map;
    }
}
