package buildconfig;

import com.facebook.react.common.build.ReactBuildConfig;

public final class BuildFlags {
    public static final boolean DEBUG = ReactBuildConfig.DEBUG;
    public static final boolean INTERNAL = ReactBuildConfig.IS_INTERNAL_BUILD;
}
