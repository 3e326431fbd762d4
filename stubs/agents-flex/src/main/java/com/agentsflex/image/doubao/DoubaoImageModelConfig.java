// Stand-in for agents-flex: settings of the Doubao image model.
package com.agentsflex.image.doubao;

import com.agentsflex.core.image.BaseImageModelConfig;

public class DoubaoImageModelConfig extends BaseImageModelConfig {

    public DoubaoImageModelConfig() {
        super("doubao-seedream-4-0-250828");
    }
}
