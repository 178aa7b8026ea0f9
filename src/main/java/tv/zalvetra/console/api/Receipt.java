package tv.zalvetra.console.api;

/**
 * One purchase the store has recorded for the user: the product identifier and the price paid,
 * in cents.
 */
public class Receipt {
    private final String identifier;
    private final int priceInCents;

    public Receipt(String identifier, int priceInCents) {
        this.identifier = identifier;
        this.priceInCents = priceInCents;
    }

    /** The store's product identifier. */
    public String getIdentifier() {
        return identifier;
    }

    /** The price paid, in cents. */
    public int getPriceInCents() {
        return priceInCents;
    }
}
