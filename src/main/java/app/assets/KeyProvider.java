/*
 * Holds the fixed keys that AssetStreamLoader picks from by API level; the tests compare them with
 * assertSame, so each constant must stay the same array object.
 */
package app.assets;

/**
 * The keys that AssetStreamLoader chooses by API level.
 */
public final class KeyProvider {

    public static final byte[] KEY_API_24 = {1, 24};
    public static final byte[] KEY_API_26 = {1, 26};
    public static final byte[] KEY_API_27 = {1, 27};
    public static final byte[] KEY_API_28 = {1, 28};
    public static final byte[] KEY_API_31 = {1, 31};
}
