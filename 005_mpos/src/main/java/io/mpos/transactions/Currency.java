package io.mpos.transactions;

/**
 * The enumeration defining all supported ISO currencies of the SDK.
 * Please be aware, that the actual acceptance of the currency for a payment method is
 * decided by the payment service provider. This provided list contains all potentially available currencies.
 */
public enum Currency {

    /**
     * An unknown currency to fulfill the contract if there is no known ISO currency matching.
     */
    UNKNOWN,
    /**
     * UAE Dirham
     */
    AED,
    /**
     * Afghan Afghani
     */
    AFN,
    /**
     * Albanian Lek
     */
    ALL,
    /**
     * Armenian Dram
     */
    AMD,
    /**
     * Argentine Peso
     */
    ARS,
    /**
     * Australian Dollar
     */
    AUD,
    /**
     * Azerbaijani Manat
     */
    AZN,
    /**
     * Barbados Dollar
     */
    BBD,
    /**
     * Bangladeshi Taka
     */
    BDT,
    /**
     * Bulgarian Lev
     */
    BGN,
    /**
     * Bahraini Dinar
     */
    BHD,
    /**
     * Bermudan Dollar
     */
    BMD,
    /**
     * Brunei Dollar
     */
    BND,
    /**
     * Bolivian Boliviano
     */
    BOB,
    /**
     * Brazilian Real
     */
    BRL,
    /**
     * Bahamian Dollar
     */
    BSD,
    /**
     * Botswanan Pula
     */
    BWP,
    /**
     * Belize Dollar
     */
    BZD,
    /**
     * Canadian Dollar
     */
    CAD,
    /**
     * Swiss Franc
     */
    CHF,
    /**
     * Chilean Peso
     */
    CLP,
    /**
     * Chinese Yuan
     */
    CNY,
    /**
     * Colombian Peso
     */
    COP,
    /**
     * Costa Rican Colon
     */
    CRC,
    /**
     * Czech Koruna
     */
    CZK,
    /**
     * Danish Krone
     */
    DKK,
    /**
     * Dominican Peso
     */
    DOP,
    /**
     * Algerian Dinar
     */
    DZD,
    /**
     * Egyptian Pound
     */
    EGP,
    /**
     * Euro
     */
    EUR,
    /**
     * British Pound Sterling
     */
    GBP,
    /**
     * Ghanaian Cedi
     */
    GHS,
    /**
     * Guatemalan Quetzal
     */
    GTQ,
    /**
     * Hong Kong Dollar
     */
    HKD,
    /**
     * Honduran Lempira
     */
    HNL,
    /**
     * Croatian Kuna
     */
    HRK,
    /**
     * Hungarian Forint
     */
    HUF,
    /**
     * Indonesian Rupiah
     */
    IDR,
    /**
     * Israeli Sheqel
     */
    ILS,
    /**
     * Indian Rupee
     */
    INR,
    /**
     * Japanese Yen
     */
    JPY,
    /**
     * Jamaican Dollar
     */
    JMD,
    /**
     * Jordanian Dinar
     */
    JOD,
    /**
     * Kenyan Shilling
     */
    KES,
    /**
     * South Korean Won
     */
    KRW,
    /**
     * Kuwaiti Dinar
     */
    KWD,
    /**
     * Kazakhstani Tenge
     */
    KZT,
    /**
     * Lebanese Pound
     */
    LBP,
    /**
     * Sri Lanka Rupee
     */
    LKR,
    /**
     * Liberian Dollar
     */
    LRD,
    /**
     * Moroccan Dirham
     */
    MAD,
    /**
     * Macau Pataca
     */
    MOP,
    /**
     * Mauritian Rupee
     */
    MUR,
    /**
     * Mexican Peso
     */
    MXN,
    /**
     * Malaysian Ringgit
     */
    MYR,
    /**
     * Nigerian Naira
     */
    NGN,
    /**
     * Norwegian Krone
     */
    NOK,
    /**
     * New Zealand Dollar
     */
    NZD,
    /**
     * Omani Rial
     */
    OMR,
    /**
     * Panamanian Balboa
     */
    PAB,
    /**
     * Peruvian Nuevo Sol
     */
    PEN,
    /**
     * Philippine Peso
     */
    PHP,
    /**
     * Pakistani Rupee
     */
    PKR,
    /**
     * Poland Zloty
     */
    PLN,
    /**
     * Qatari Rial
     */
    QAR,
    /**
     * Romanian New Leu
     */
    RON,
    /**
     * Serbian Dinar
     */
    RSD,
    /**
     * Russian Rouble
     */
    RUB,
    /**
     * Saudi Riyal
     */
    SAR,
    /**
     * Seychelles Rupee
     */
    SCR,
    /**
     * Swedish Krona
     */
    SEK,
    /**
     * Singapore Dollar
     */
    SGD,
    /**
     * Slovak Koruna
     */
    SKK,
    /**
     * Salvadoran Colon
     */
    SLV,
    /**
     * Thailand Baht
     */
    THB,
    /**
     * Tunisian Dinar
     */
    TND,
    /**
     * Turkish Lira
     */
    TRY,
    /**
     * Trinidad Dollar
     */
    TTD,
    /**
     * Taiwan Dollar
     */
    TWD,
    /**
     * Ukrainian Hryvnia
     */
    UAH,
    /**
     * U.S. Dollar
     */
    USD,
    /**
     * Vietnamese Dong
     */
    VND,
    /**
     * East Caribbean Dollar
     */
    XCD,
    /**
     * Yemen Rial
     */
    YER,
    /**
     * South African Rand
     */
    ZAR;

    /**
     * Determines the currency enum based on a String i.e. USD.
     *
     * @param str The currency string to parse.
     * @return The currency enum, or {@link #UNKNOWN} if the string is null or not a known currency.
     */
    public static Currency fromString(String str) {
        // Enum valueOf throws NullPointerException for a null name, so null is mapped to UNKNOWN
        // before the lookup.
        if (str == null) {
            return UNKNOWN;
        }

        // valueOf matches constant names exactly and is case-sensitive, so "usd", " USD" or an
        // empty string all fall through to UNKNOWN. The string "UNKNOWN" also returns UNKNOWN, so
        // callers cannot tell a literal unknown from an unparseable code. For example, "EUR" gives
        // EUR, while "eur" gives UNKNOWN.
        try {
            return Currency.valueOf(str);
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}
