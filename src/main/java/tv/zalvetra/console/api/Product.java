package tv.zalvetra.console.api;

/**
 * A product of the store's catalogue. The billing service keeps one per outstanding purchase
 * request, of which only the identifier is read.
 */
public class Product {
    private final String identifier;
    private final String name;
    private final int priceInCents;
    private final double price;
    private final String description;

    public Product(String identifier, String name, int priceInCents, double price, String description) {
        this.identifier = identifier;
        this.name = name;
        this.priceInCents = priceInCents;
        this.price = price;
        this.description = description;
    }

    /** The store's product identifier. */
    public String getIdentifier() {
        return identifier;
    }
}
