// Stand-in for agents-flex: the Doubao image model.
package com.agentsflex.image.doubao;

import com.agentsflex.core.image.BaseImageModel;

public class DoubaoImageModel extends BaseImageModel<DoubaoImageModelConfig> {

    public DoubaoImageModel(DoubaoImageModelConfig config) {
        super(config);
    }
}
