// Stand-in for agents-flex: the Laozhang image model.
package com.agentsflex.image.laozhang;

import com.agentsflex.core.image.BaseImageModel;

public class LaozhangImageModel extends BaseImageModel<LaozhangImageModelConfig> {

    public LaozhangImageModel(LaozhangImageModelConfig config) {
        super(config);
    }
}
