// Stand-in for agents-flex: the Zenmux image model.
package com.agentsflex.image.zenmux;

import com.agentsflex.core.image.BaseImageModel;

public class ZenmuxImageModel extends BaseImageModel<ZenmuxImageModelConfig> {

    public ZenmuxImageModel(ZenmuxImageModelConfig config) {
        super(config);
    }
}
