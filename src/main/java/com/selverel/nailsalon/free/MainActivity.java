/*
 * Free edition of the main activity, which always reports itself as not premium.
 */
package com.selverel.nailsalon.free;

public class MainActivity extends com.selverel.nailsalon.base.MainActivity {
    @Override
        public boolean isPremium(){
        return false;
    }
}
