// Stand-in for Google Play Billing's product of a product-details query: its id and type.
package purchasing;

public final class ProductParam {

    public final String productId;
    public final String productType;

    public ProductParam(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }
}
