package core.vpn.common.model;

/**
 * A product for sale; id is the store's product id, price is in dollars.
 */
public class ProductInfo {
    private String id;
    private String title;
    private double price;
    private String description;

    public ProductInfo() {
    }

    public ProductInfo(String id, String title, double price, String description) {
        this.id = id;
        this.title = title;
        this.price = price;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public double getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
