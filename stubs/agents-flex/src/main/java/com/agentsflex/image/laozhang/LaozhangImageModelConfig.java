// Stand-in for agents-flex: settings of the Laozhang image model.
package com.agentsflex.image.laozhang;

import com.agentsflex.core.image.BaseImageModelConfig;

public class LaozhangImageModelConfig extends BaseImageModelConfig {

    public LaozhangImageModelConfig() {
        super("gpt-image-1");
    }
}
