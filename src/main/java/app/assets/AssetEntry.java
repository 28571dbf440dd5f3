package app.assets;

/**
 * One entry of the assets that AssetStreamLoader reads.
 */
public final class AssetEntry {
}
