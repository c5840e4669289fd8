package com.alneza.blen.utils.secure;

import java.util.Arrays;

/**
 * A shared key as stored: encData is the key's hex text encrypted under the keystore key named
 * alias, and encIV is the IV of that encryption. Kept as JSON by SMManager.
 */
public class SKData {
    public String alias;
    public byte[] encData;
    public byte[] encIV;

    public SKData() {
    }

    @Override
    public String toString() {
        return "SKData [alias=" + alias + ", encData=" + Arrays.toString(encData) + ", encIV=" + Arrays.toString(encIV) + "]";
    }
}
