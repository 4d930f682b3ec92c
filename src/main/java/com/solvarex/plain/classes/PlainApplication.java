/*
 * Application class that, on creation, stores itself in a static field for getInstance and
 * registers Parse with itself as context.
 */
package com.solvarex.plain.classes;

import com.orm.SugarApp;
import com.solvarex.plain.utils.ParseUtils;

public class PlainApplication extends SugarApp {

    private static PlainApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        ParseUtils.registerParse(this);
    }

    public static synchronized PlainApplication getInstance() {
        return mInstance;
    }
}
