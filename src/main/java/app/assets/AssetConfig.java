package app.assets;

import java.io.Serializable;

/**
 * The listener of AssetStreamLoader.
 */
public interface AssetConfig {

    // an asset is stored compressed and cannot be opened as a stream of the file
    void onCompressedAsset();

    // what dispatch hands on, on the loader's executor
    void onDispatch(int what, Serializable value);
}
