/*
 * Returns the build flavor name as the channel ID.
 */
package org.cocos2dx.core.functions;

import com.raltatro.nineke.BuildConfig;

public class GetChannelIdFunction {
    public static String apply() {
        return BuildConfig.FLAVOR;
    }
}
