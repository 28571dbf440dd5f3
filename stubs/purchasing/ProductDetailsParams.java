// Stand-in for Google Play Billing's product of a purchase flow: its details and the chosen offer.
package purchasing;

import androidx.emoji2.text.r_2;

public final class ProductDetailsParams {

    public final ProductDetails productDetails;
    public final String offerToken;

    public ProductDetailsParams(r_2 builder) {
        this.productDetails = (ProductDetails) builder.d;
        this.offerToken = builder.e;
    }
}
