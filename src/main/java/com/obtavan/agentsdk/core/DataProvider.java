/*
 * The concrete public provider type; it adds nothing to BaseDataProvider.
 */
package com.obtavan.agentsdk.core;

import android.content.Context;

public class DataProvider extends BaseDataProvider {
    DataProvider(Context context) {
        super(context);
    }

}
