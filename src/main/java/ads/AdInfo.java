/*
 * Read-only description of an ad, passed to AdContentListener's onShown and onAdRevenuePaid.
 */
package ads;

public interface AdInfo {
    AdType getAdType();
    String getNetwork();
    String getIdentifier();
    String getCreativeIdentifier();
    int getPriceAccuracy();
    int getImpressionDepth();
    double getCpm();
    double getLifetimeRevenue();
    String getVersionInfo();
}
