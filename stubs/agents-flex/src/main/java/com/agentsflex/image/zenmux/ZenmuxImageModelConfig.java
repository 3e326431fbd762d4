// Stand-in for agents-flex: settings of the Zenmux image model.
package com.agentsflex.image.zenmux;

import com.agentsflex.core.image.BaseImageModelConfig;

public class ZenmuxImageModelConfig extends BaseImageModelConfig {

    public ZenmuxImageModelConfig() {
        super("google/gemini-2.5-flash-image");
    }
}
