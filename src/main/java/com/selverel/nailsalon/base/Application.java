/*
 * Application subclass whose creation runs the GreenDroid base setup, initializes ACRA crash
 * reporting through AppKeys, then loads the MemoryManager memory multiplier.
 */
package com.selverel.nailsalon.base;

import com.selverel.utils.AppKeys;

import greendroid.app.GDApplication;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class Application extends GDApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // The following line triggers the initialization of ACRA
        AppKeys.initACRA(this);
        com.selverel.nailsalon.base.utils.MemoryManager.loadMemoryMultiplier();
    }
}
