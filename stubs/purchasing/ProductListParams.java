// Stand-in for Google Play Billing's product-details query: the products asked for.
package purchasing;

import java.util.List;

public final class ProductListParams {

    public List<ProductParam> productList;
}
