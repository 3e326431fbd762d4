package com.telletro.infra.harness.llm.service;

import com.telletro.infra.harness.adapter.dto.FileAttachmentDto;

/**
 * 附件内容读取服务接口
 */
public interface IAttachmentReaderService {

    /**
     * 读取单个附件内容
     *
     * @param attachment 附件对象
     * @return 提取的文本内容
     */
    String readAttachment(FileAttachmentDto attachment);
}
