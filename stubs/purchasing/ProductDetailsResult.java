// Stand-in for Google Play Billing's answer to a product-details query.
package purchasing;

import java.util.List;

public final class ProductDetailsResult {

    public final List<ProductDetails> productDetailsList;

    public ProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }
}
