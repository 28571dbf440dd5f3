// Stand-in for Google Play Billing's product of a purchase flow: its details and the chosen offer.
package purchasing;

import androidx.emoji2.text.BillingHelper;

public final class ProductDetailsParams {

    public final ProductDetails productDetails;
    public final String offerToken;

    public ProductDetailsParams(BillingHelper builder) {
        this.productDetails = (ProductDetails) builder.product;
        this.offerToken = builder.variant;
    }
}
